/*
 * Reads certificate rows from the KMT_CERT table and turns them into certificate value objects for
 * the rest of the data-access layer. Each query path builds SQL text from factory fragments,
 * quoted filters or named parameters, and runs it. It converts each row with processRow or
 * processClientRow, and most paths then attach key store relations and group ids through the two
 * append helpers before closing the statement. SQL errors go to Utils.defaultSqlExceptionHandler,
 * so several methods check for a null ResultSet afterwards and return null or an empty collection.
 * Paged variants wrap the query in a ROWNUMBER() OVER() window and keep only rows past an offset.
 * One shared instance is handed out, together with a lazily filled KMT_CERT column set used by
 * searchByFilter.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.util.EncryptionException;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.common.vobjects.TklmSearchParameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.dao.jdbc.DataBaseMetaData;
import com.ibm.tklm.server.db.dao.jdbc.FilterSQLFactory;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;
import com.ibm.tklm.server.db.dao.jdbc.impl.Table;
import com.ibm.tklm.server.db.dao.jdbc.impl.TableColumn;
import com.ibm.tklm.server.db.daokmip.KMIPSQLFactory;
import com.ibm.tklm.server.db.daokmip.KmipEntityUtils;
import com.ibm.tklm.server.db.vobjects.TklmCertStoreRelation;
import com.ibm.tklm.server.db.vobjects.TklmGroupMember;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Package-private and reached only through getInstance, because the constructor is private; every
 * method builds its own statements, so the only instance state is the debug handle and the cached
 * column set.
 */
class CertificateMetaDataSearch {

    /**
     * Passed as the class argument to every debug entry, exit and trace call and to every SQL
     * exception handler call, so log lines name this class.
     */
    private static final String CLASS_NAME = CertificateMetaDataSearch.class.getName();
    private KMSDebug debug = KMSDebug.getDebug();

    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static CertificateMetaDataSearch theInstance = null;

    /**
     * Used as the FETCH FIRST row count when a caller passes a negative numOfCerts to
     * searchToBeExpiredCertificate, so a negative value reads as "no practical limit" rather than
     * being placed in the SQL.
     */
    private static final String LARGE_NUMBEROF_CERTS = "1000000";

    /**
     * Used by existCertificatesWithNoBackup. A row qualifies when the certificate is not
     * destroyed, is not pending trust, and either no last backup date is recorded or it was
     * created after that date. Only the existence of one row matters, so FETCH FIRST ROW ONLY
     * stops the scan at the first match.
     */
    private static final String EXIST_CERTIFICATES_WITH_NO_BACKUP_SQL_TEMPLATE = "SELECT KMT_CERT.UUID FROM KMT_CERT, KMT_BACKUP WHERE KMT_CERT.DESTROYDATE IS NULL AND ((KMT_BACKUP.LASTBACKUPDATE IS NULL) OR (KMT_CERT.CREATIONDATE > KMT_BACKUP.LASTBACKUPDATE)) AND KMT_CERT.PENDING_TRUST = 0 FETCH FIRST ROW ONLY";

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static CertificateMetaDataSearch getInstance() {
        if (theInstance == null) {
            theInstance = new CertificateMetaDataSearch();
        }

        return theInstance;
    }

    /**
     * KMT_CERT column metadata, loaded on the first searchByFilter call and kept for the life of
     * the instance. searchByFilter consults it to decide which custom-select names are copied as
     * auxiliary attributes.
     */
    private Set<TableColumn> s_tableColumns = null;

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private CertificateMetaDataSearch() {

    }

    /**
     * This method will attempt to lookup the underlying KLMCertificate object
     * from the UUID. If no certificate matches, an ObjectDoesNotExistException
     * is thrown, so the caller must expect it.
     *
     * @param uuid - The UUID search
     */
    public KLMCertificate lookup(String uuid) throws TklmDataStoreException {
        String methodName = "lookup (String)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{uuid});

        Search search = new Search();

        // Search.lookup selects from KMT_CERT by the UUID column. The returned ResultSet keeps its
        // statement open, and the finally block below closes both.
        ResultSet rs = search.lookup("KMT_CERT", "", "UUID", uuid);

        KLMCertificate klmCertificate = null;
        try {
            // Only the first row is read, because an equality match on UUID is expected to give at
            // most one row.
            if (rs.next()) {
                klmCertificate = processRow(rs);
            } else {
                // The exit trace is written here because the throw below skips the exit trace at
                // the end of the method.
                debug.exit("klmstoreapi", CLASS_NAME, methodName, "Certificate=null");
                ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
                odnee.setObjectUUID(uuid);
                odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.CERTIFICATE);
                // Only SQLException is caught, so this exception leaves the method, but the
                // finally block still closes the statement first.
                throw odnee;
            }
        } catch (SQLException e) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, e);
        } finally {
            try {
                if (rs != null) {
                    // The statement is closed through the result set before the result set itself.
                    // Under JDBC, closing a statement also closes its current result set, so both
                    // resources are released even though no separate statement variable is kept.
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException e) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, e);
            }
        }

        // Key store relations and group membership come from other tables. They are attached only
        // after this method's statement is closed, and each helper issues its own queries keyed by
        // the certificate UUID.
        appendCertKeystoreRelationAttributes(klmCertificate);
        appendGroupAttributes(klmCertificate);

        debug.exit("klmstoreapi", CLASS_NAME, methodName,
                klmCertificate == null ? null : klmCertificate.toString());

        return klmCertificate;
    }

    /**
     * Returns a lightweight certificate holding only UUID and VERSION, read by processForUpdateRow
     * from Search.lookupForUpdate. It has no relation or group data. A null uuid gives null, and
     * an unknown uuid throws ObjectDoesNotExistException.
     */
    public KLMCertificate lookupForUpdate(String uuid) throws TklmDataStoreException {
        String methodName = "lookupForUpdate (String)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{uuid});

        // A null uuid returns before any query is built; in that case the entry trace has no
        // matching exit trace.
        if (uuid == null) {
            return null;
        }

        Search search = new Search();

        ResultSet rs = search.lookupForUpdate("KMT_CERT", "", uuid);

        KLMCertificate klmCertificate = null;
        try {
            if (rs.next()) {
                // processForUpdateRow reads UUID and VERSION unconditionally, so the row returned
                // by lookupForUpdate must contain both columns.
                klmCertificate = processForUpdateRow(rs);
            } else {
                debug.exit("klmstoreapi", CLASS_NAME, methodName, "Certificate with uuid " + uuid + "does not exist.");
                ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
                odnee.setObjectUUID(uuid);
                odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.CERTIFICATE);
                throw odnee;
            }
        } catch (SQLException e) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, e);
        } finally {
            try {
                if (rs != null) {
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException e) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, e);
            }
        }

        debug.exit("klmstoreapi", CLASS_NAME, methodName, klmCertificate.toString());
        return klmCertificate;
    }

    /**
     * This method will attempt to lookup the underlying KLMCertificate object
     * from the alias and the keystore name.
     *
     * @param alias
     * @param keyStoreName
     * @return the certificate, or null if the key store or the alias does not exist
     * @throws TklmDataStoreException
     */
    public KLMCertificate lookupCertificateByAlias(String alias, String keyStoreName) throws TklmDataStoreException {
        String methodName = "lookupCertificateByAlias (String, String)";
        KLMCertificate klmCertificate = null;
        KLMKeyStore keyStore = null;
        TklmCertStoreRelation certKeystoreRelation = null;
        KLMCertificate rrt = null;

        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{alias, keyStoreName});

        // The key store name is resolved first because the relation search is keyed by the store's
        // UUID, not its name.
        keyStore = KeyStoreMetaDataSearch.getInstance().searchByName(keyStoreName);
        if (keyStore != null) {
            String storeUuid = keyStore.getKeyStoreUuid();
            // The alias is lower-cased before searching, so "MyCert" and "mycert" both search for
            // "mycert". A null alias is passed to the relation search unchanged.
            if (alias != null) {
                alias = alias.toLowerCase();
            }
            certKeystoreRelation = CertStoreRelationSearch.getInstance().searchByAlias(alias, storeUuid);
            if (certKeystoreRelation != null) {
                // lookup throws ObjectDoesNotExistException if the relation names a UUID with no
                // certificate row, and that exception leaves this method as well.
                rrt = lookup(certKeystoreRelation.getUuid());
                if (rrt != null) {
                    // lookup fills per-store lists of aliases and device types. The single alias
                    // and device type set here are taken from the relation in the store the caller
                    // named.
                    rrt.setAlias(certKeystoreRelation.getAlias());
                    rrt.setDeviceType(certKeystoreRelation.getDeviceType());
                }

                appendGroupAttributes(rrt);

                // The key store name recorded is the one the caller passed, matching the store the
                // relation was found in.
                rrt.setKeyStoreName(keyStoreName);
                debug.exit("klmstoreapi", CLASS_NAME, methodName,
                        rrt == null ? null : rrt.toString());
                return rrt;
            } else {
                debug.exit("klmstoreapi", CLASS_NAME, methodName, "The alias " + alias + "does not exist in the key store " + keyStoreName);
                // klmCertificate is still null here, so an unknown alias in a known store returns
                // null rather than throwing.
                return klmCertificate;
            }
        } else {
            debug.exit("klmstoreapi", CLASS_NAME, methodName, "The key store name " + keyStoreName + " does not exit.");
            return klmCertificate;
        }

    }

    /**
     * Returns the certificates in the named key store whose relation carries the given device
     * type. Each one is decorated with that relation's alias and device type and the store name.
     * An unknown store or no matching relation gives null, never an empty collection.
     */
    public Collection<KLMCertificate> searchCertificatesByDeviceType(int deviceType, String keyStoreName) throws TklmDataStoreException {
        String methodName = "searchCertificatesByDeviceType (deviceType, keyStoreName)";
        KLMCertificate klmCertificate = null;
        KLMKeyStore keyStore = null;
        Collection<KLMCertificate> certificates = null;

        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{Integer.valueOf(deviceType), keyStoreName});

        keyStore = KeyStoreMetaDataSearch.getInstance().searchByName(keyStoreName);
        if (keyStore != null) {
            String storeUuid = keyStore.getKeyStoreUuid();
            // The relation table is searched by device type and store UUID; each relation found
            // yields one certificate below.
            Collection<TklmCertStoreRelation> coll = CertStoreRelationSearch.getInstance().searchByDeviceType(deviceType, storeUuid);
            // Both a null and an empty relation collection map to a null return, so callers must
            // test for null rather than for isEmpty.
            if (coll == null || coll.size() == 0) {
                return null;
            } else {
                // Presized to the relation count, because the loop adds exactly one certificate
                // per relation.
                certificates = new ArrayList<KLMCertificate>(coll.size());
                for (TklmCertStoreRelation kty : coll) {
                    // One lookup per relation, and each lookup runs its own relation and group
                    // queries. If any relation names a missing certificate, lookup throws and the
                    // whole search ends with no partial result.
                    klmCertificate = lookup(kty.getUuid());
                    if (klmCertificate != null) {
                        klmCertificate.setAlias(kty.getAlias());
                        klmCertificate.setDeviceType(kty.getDeviceType());
                    }

                    klmCertificate.setKeyStoreName(keyStoreName);
                    // Group ids are rebuilt after the alias and store fields are set; the list is
                    // replaced each time it is set.
                    appendGroupAttributes(klmCertificate);
                    certificates.add(klmCertificate);
                }

                debug.exit("klmstoreapi", CLASS_NAME, methodName,
                        certificates == null ? null : "certificates found: " + certificates.size());

                return certificates;
            }
        } else {
            debug.exit("klmstoreapi", CLASS_NAME, methodName, "The key store name " + keyStoreName + " does not exit.");
            return null;
        }

    }

    /**
     * This method returns a list of the certificates that are about to expire
     * based on the end date. Destroyed certificates are not returned.
     *
     * @param startDate
     * @param endDate
     * @param owner
     * @param notify
     * @param numOfCerts
     * @param deviceTypeName
     * @return a list of the certificates that are about to expire, or null if
     * numOfCerts is 0 or the query could not be run.
     * @throws TklmDataStoreException
     */
    public List<KLMCertificate> searchToBeExpiredCertificate(Date startDate, Date endDate, String owner, Integer notify, int numOfCerts, String deviceTypeName) throws TklmDataStoreException {

        // Wraps the single device type name in a one-element array so that both overloads share
        // one SQL builder.
        return searchToBeExpiredCertificate(startDate, endDate, owner, notify, numOfCerts,
                new String[]{deviceTypeName});
    }

    /**
     * This method returns a list of the certificates about to expire based on
     * the end date. Destroyed certificates are not returned.
     *
     * @param startDate
     * @param endDate
     * @param owner
     * @param notify
     * @param numOfCerts
     * @param deviceTypeNames
     * @return a list of the certificates that are about to expire, or null if
     * numOfCerts is 0 or the query could not be run.
     * @throws TklmDataStoreException
     */
    public List<KLMCertificate> searchToBeExpiredCertificate(Date startDate, Date endDate, String owner, Integer notify, int numOfCerts, String[] deviceTypeNames) throws TklmDataStoreException {

        debug.entry("klmstoreapi", CLASS_NAME, "searchCertsToBeExpiredCertificate(startDate, endDate,owner, notify, numOfCerts, deviceTypeName)", new Object[]{startDate, endDate, owner, notify, Integer.valueOf(numOfCerts), deviceTypeNames});

        List<KLMCertificate> listOfCertificates = null;

        SQLFactoryUtil sqlfactoryutil = new SQLFactoryUtil();

        // A zero limit returns null before any SQL is built. A negative limit selects
        // LARGE_NUMBEROF_CERTS, and a positive limit is used as given.
        if (numOfCerts == 0) {
            debug.exit("klmstoreapi", CLASS_NAME, "searchCertsToBeExpiredCertificate(startDate, endDate,owner, notify, numOfCerts, deviceTypeName)", "returning null");
            return null;
        }
        String numberOfCertsOnPage = null;
        // For example, numOfCerts=50 gives " FETCH FIRST 50 ROWS ONLY", and numOfCerts=-1 gives "
        // FETCH FIRST 1000000 ROWS ONLY".
        if (numOfCerts < 0) {
            numberOfCertsOnPage = LARGE_NUMBEROF_CERTS;
        } else {
            numberOfCertsOnPage = Integer.toString(numOfCerts);
        }

        String fetchFirstClause = " FETCH FIRST " + numberOfCertsOnPage + " ROWS ONLY";

        String sTmpEndDate = null;

        String sOwnerFilter = "";
        if (owner != null) {
            // The owner is embedded as a SQL string literal, and each single quote is doubled so
            // the value stays inside it; O'Neil becomes 'O''Neil'.
            sOwnerFilter = " AND T1.OWNER='" + owner.replace("'", "''") + "'";
        }

        String sNotifyFilter = "";
        if (notify != null) {
            // notify is an Integer, so its text is a plain number and is appended without quotes;
            // a null leaves the notify column unfiltered.
            sNotifyFilter = " AND T1.NOTIFY=" + notify;
        }

        // Certificates pending trust are always left out of expiry results, whatever the other
        // arguments are.
        String sPendingTrustFilter = " AND T1.PENDING_TRUST=0";

        if (endDate != null) {
            // The expiration bound is written as a quoted timestamp literal. When endDate is null,
            // sTmpEndDate stays null and the concatenation below produces the text
            // "T1.EXPIRATIONDATE <= null".
            sTmpEndDate = "'" + sqlfactoryutil.convertToTimestamp(endDate) + "'";
        }
        String currentFilter = " AND T1.EXPIRATIONDATE <= " + sTmpEndDate;

        DeviceTypeSQLFactory dtSqlFactory = DeviceTypeSQLFactory.getInstance();

        // The device type fragment targets table alias T4, and the other fragments target T1, so
        // they fit only base SQL from CertificateMetaDataSQLFactory that defines those aliases.
        String dbDeviceType = dtSqlFactory.getDeviceTypeFilter(deviceTypeNames, "T4");

        // The order matters: every locally built fragment starts with " AND " so it can follow the
        // base query's own conditions, and the FETCH FIRST clause must come last.
        String filterClause = currentFilter + sNotifyFilter + sOwnerFilter + sPendingTrustFilter + dbDeviceType + fetchFirstClause;

        CertificateMetaDataSQLFactory sqlFactory = CertificateMetaDataSQLFactory.getInstance();
        String selectCmd = sqlFactory.generateSQL(filterClause);

        ResultSet resultSet = null;
        Statement stmt = null;
        KLMCertificate certificate = null;
        try {
            stmt = Utils.createStatement();
            resultSet = stmt.executeQuery(selectCmd);
        } catch (SQLException sqle) {
            if (stmt != null) {
                try {
                    // The statement is closed here because executeQuery failed and no result set
                    // exists, so the finally block below, which closes through
                    // resultSet.getStatement(), cannot reach it.
                    stmt.close();
                } catch (SQLException e) {
                    // ignore, the query error is reported below
                }
            }
            Utils.defaultSqlExceptionHandler(CLASS_NAME, "searchCertsToBeExpiredCertificate(startDate, endDate,owner, notify, numOfCerts, deviceTypeName)", sqle);
        }

        try {

            // A null result set means the query failed and the handler returned instead of
            // throwing; the caller then gets null, not an empty list.
            if (resultSet == null) {
                return null;
            }

            listOfCertificates = new ArrayList<KLMCertificate>();

            while (resultSet.next()) {
                // Destroyed states are removed in Java after FETCH FIRST has already capped the
                // rows. A page can therefore hold fewer than numOfCerts entries: with
                // numOfCerts=10 and 3 destroyed rows among the first 10, 7 are returned.
                certificate = processRow(resultSet);

                // Omit destroyed certificates.
                if (certificate.getState() == KeyState.DESTROYED_COMPROMISED
                        || certificate.getState() == KeyState.DESTROYED) {
                    continue;
                }

                listOfCertificates.add(certificate);
            }
        } catch (SQLException sqle) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, "searchCertsToBeExpiredCertificate(startDate, endDate,owner, notify, numOfCerts, deviceTypeName)", sqle);

        } finally {
            try {
                if (resultSet != null) {
                    resultSet.getStatement().close();
                    resultSet.close();
                    resultSet = null;
                }
            } catch (SQLException e) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, "searchCertsToBeExpiredCertificate(startDate, endDate,owner, notify, numOfCerts, deviceTypeName)", e);
            }
        }

        // Runs after the finally block has closed this search's statement, so each certificate's
        // relation and group queries are issued with no cursor from this method left open.
        for (KLMCertificate x : listOfCertificates) {
            appendCertKeystoreRelationAttributes(x);
            appendGroupAttributes(x);
        }

        debug.exit("klmstoreapi", CLASS_NAME, "searchCertsToBeExpiredCertificate(startDate, endDate,owner, notify, numOfCerts, deviceTypeName)", "certs matched=" + listOfCertificates.size());
        return listOfCertificates;
    }
    
    /**
     * A pageable, sortable and filterable form of the expiry search. Its paging, filter map, sort
     * column and count holder are applied to the same base SQL that the previous overload builds.
     */
    public List<KLMCertificate> searchToBeExpiredCertificate(Date startDate, Date endDate, String owner, Integer notify, int numOfCerts, String[] deviceTypeNames, int offset, String sortCol, Map<String, String> filters, boolean flag, CountHolder countHolder) throws TklmDataStoreException {

        debug.entry("klmstoreapi", CLASS_NAME, "searchCertsToBeExpiredCertificate(startDate, endDate,owner, notify, numOfCerts, deviceTypeName)", new Object[]{startDate, endDate, owner, notify, Integer.valueOf(numOfCerts), deviceTypeNames});

        List<KLMCertificate> listOfCertificates = null;

        SQLFactoryUtil sqlfactoryutil = new SQLFactoryUtil();

        if (numOfCerts == 0) {
            debug.exit("klmstoreapi", CLASS_NAME, "searchCertsToBeExpiredCertificate(startDate, endDate,owner, notify, numOfCerts, deviceTypeName)", "returning null");
            return null;
        }
        
        // offset counts rows to skip, not pages; offset=20 starts the result at the 21st row of
        // the ordered, limited query.
        int iOffset = offset;

        String numberOfCertsOnPage = null;
        if (numOfCerts < 0) {
            numberOfCertsOnPage = LARGE_NUMBEROF_CERTS;
        } else {
            numberOfCertsOnPage = Integer.toString(numOfCerts);
        }

        String fetchFirstClause = " FETCH FIRST " + numberOfCertsOnPage + " ROWS ONLY";

        String sTmpEndDate = null;

        String sOwnerFilter = "";
        if (owner != null) {
            sOwnerFilter = " AND T1.OWNER='" + owner.replace("'", "''") + "'";
        }

        String sNotifyFilter = "";
        if (notify != null) {
            sNotifyFilter = " AND T1.NOTIFY=" + notify;
        }

        String sPendingTrustFilter = " AND T1.PENDING_TRUST=0";

        if (endDate != null) {
            sTmpEndDate = "'" + sqlfactoryutil.convertToTimestamp(endDate) + "'";
        }
        String currentFilter = " AND T1.EXPIRATIONDATE <= " + sTmpEndDate;

        DeviceTypeSQLFactory dtSqlFactory = DeviceTypeSQLFactory.getInstance();

        String dbDeviceType = dtSqlFactory.getDeviceTypeFilter(deviceTypeNames, "T4");

        // Unlike the previous overload, the FETCH FIRST clause is held back here so that the map
        // filters and the ORDER BY can be placed before it.
        String filterClause = currentFilter + sNotifyFilter + sOwnerFilter + sPendingTrustFilter + dbDeviceType;

        CertificateMetaDataSQLFactory sqlFactory = CertificateMetaDataSQLFactory.getInstance();
        String selectCmd = sqlFactory.generateSQL(filterClause);

        FilterSQLFactory filterFactory = FilterSQLFactory.getInstance();

        // filters must be non-null because isEmpty is called on it directly; an empty map adds no
        // conditions.
        if (!filters.isEmpty()) {
            String filterSQL = filterFactory.generateANDFilter(filters, true);
            selectCmd = selectCmd + filterSQL;
        }

        // The count is taken from the filtered query before ORDER BY and FETCH FIRST are added.
        // countHolder therefore receives the total number of matches across all pages, not the
        // size of this page.
        if (flag) {
            Search.getRecordCount(selectCmd, countHolder, null);
        }

        if (sortCol != null) {
            // sortCol is inserted as written as the ORDER BY expression, for example
            // "T1.EXPIRATIONDATE DESC".
            selectCmd = selectCmd + " ORDER BY " + sortCol;
        }
        
        // numOfCerts here acts as an end index rather than a page size. With numOfCerts=10 and
        // offset=5, the inner query yields 10 rows, the outer query keeps ROW_NUM 6 to 10, and 5
        // rows come back.
        selectCmd = selectCmd + fetchFirstClause;

        // ROWNUMBER() OVER() numbers the inner rows in the order the inner query delivers them, so
        // the offset follows the ORDER BY when sortCol is given.
        String newSearchCmd = "SELECT * FROM (SELECT ROWNUMBER() OVER() AS ROW_NUM, INNER_TABLE.* FROM("
                + selectCmd + ") AS INNER_TABLE) AS OUTER_TABLE WHERE OUTER_TABLE.ROW_NUM > "
                + String.valueOf(iOffset);

        ResultSet resultSet = null;
        Statement stmt = null;
        KLMCertificate certificate = null;
        try {
            stmt = Utils.createStatement();
            resultSet = stmt.executeQuery(newSearchCmd);
        } catch (SQLException sqle) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, "searchCertsToBeExpiredCertificate(startDate, endDate,owner, notify, numOfCerts, deviceTypeName)", sqle);
        }

        try {

            // Null here means the statement failed to run and the handler returned; the method
            // then returns null rather than an empty page.
            if (resultSet == null) {
                return null;
            }

            listOfCertificates = new ArrayList<KLMCertificate>();

            while (resultSet.next()) {
                // Destroyed rows are dropped after the database has applied the offset and the
                // limit, so a page may come back shorter than the window it was cut from.
                certificate = processRow(resultSet);

                // Omit destroyed certificates.
                if (certificate.getState() == KeyState.DESTROYED_COMPROMISED
                        || certificate.getState() == KeyState.DESTROYED) {
                    continue;
                }

                listOfCertificates.add(certificate);
            }
        } catch (SQLException sqle) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, "searchCertsToBeExpiredCertificate(startDate, endDate,owner, notify, numOfCerts, deviceTypeName)", sqle);

        } finally {
            try {
                if (resultSet != null) {
                    resultSet.getStatement().close();
                    resultSet.close();
                    resultSet = null;
                }
            } catch (SQLException e) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, "searchCertsToBeExpiredCertificate(startDate, endDate,owner, notify, numOfCerts, deviceTypeName)", e);
            }
        }

        // Relation and group data are attached only to the rows kept, after the statement has been
        // closed.
        for (KLMCertificate x : listOfCertificates) {
            appendCertKeystoreRelationAttributes(x);
            appendGroupAttributes(x);
        }

        debug.exit("klmstoreapi", CLASS_NAME, "searchCertsToBeExpiredCertificate(startDate, endDate,owner, notify, numOfCerts, deviceTypeName)", "certs matched=" + listOfCertificates.size());
        return listOfCertificates;
    }

    /**
     * This method searches all of the certificates that are in a keystore with
     * an alias that matches certAlias based on the entered certState key state.
     *
     * @param keyStoreName
     * @param certAlias
     * @param certState
     * @return a list of the certificates that are in the keystore with the
     * attributes. If there are no matching certificates, the collection is
     * empty.
     * @throws TklmDataStoreException
     */
    public Collection<KLMCertificate> searchCertsInKeyStore(String keyStoreName, String certAlias, int certState) throws TklmDataStoreException {

        // Passes null device type names, so the device type fragment is whatever
        // getDeviceTypeFilter builds for a null array.
        return searchCertsInKeyStore(keyStoreName, certAlias, certState, null);

    }

    /**
     * This method searches all of the certificates that are in a keystore with
     * an alias that matches certAlias based on the entered certState key state.
     *
     * @param keyStoreName
     * @param certAlias
     * @param certState
     * @param deviceTypeNames
     * @return a list of the certificates that are in the keystore with the
     * attributes. If there are no matching certificates, the collection is
     * empty.
     * @throws TklmDataStoreException
     */
    public Collection<KLMCertificate> searchCertsInKeyStore(String keyStoreName, String certAlias, int certState, String[] deviceTypeNames) throws TklmDataStoreException {

        debug.entry("klmstoreapi", CLASS_NAME, "searchCertsInKeyStore (keyStoreName, certAlias, certState, deviceTypeNames)", new Object[]{keyStoreName, certAlias, Integer.valueOf(certState), deviceTypeNames});

        Collection<KLMCertificate> certificates = null;

        boolean isDestroyed = false;
        boolean isDestroyedCompromised = false;

        // Convert the certAlias to lower case.
        if (certAlias != null) {
            // The alias is compared against T3.ALIAS in lower case, so a mixed-case argument still
            // matches the same entry.
            certAlias = certAlias.toLowerCase();
        }

        // Generate the filter part of the query.
        String filterClause = null;
        StringBuffer filterClauseStringBuffer = new StringBuffer();
        if (keyStoreName != null) {
            // The key store name is matched on alias T2 and the certificate alias on alias T3.
            // Each value is quoted with its single quotes doubled.
            filterClauseStringBuffer.append(" AND T2.KEYSTORENAME = '" + keyStoreName.replace("'", "''") + "' ");
        }

        if (certAlias != null) {
            filterClauseStringBuffer.append(" AND T3.ALIAS = '" + certAlias.replace("'", "''") + "'");
        }

        // The two destroyed states select the simpler query further below instead of the
        // factory-generated join.
        if (certState == KeyState.DESTROYED) {
            isDestroyed = true;
        } else if (certState == KeyState.DESTROYED_COMPROMISED) {
            isDestroyedCompromised = true;
        }

        // Generate the key state SQL based on the current key state.
        String keyStateSql = "";
        // A certState of -1 or lower means any state, and no state condition is added. Destroyed
        // rows are still dropped in the loop below unless a destroyed state was requested.
        if (certState > -1) {
            // The single requested state becomes SQL on alias T1 for the certificate object type.
            keyStateSql = KMIPSQLFactory.generateStateSQL(new Integer[]{certState}, "T1", ObjectType.ObjectTypes.CERTIFICATE);
            if (certState == KeyState.ACTIVE) {
                // An ACTIVE search also requires a serial number, so active rows without one are
                // excluded.
                keyStateSql += " AND T1.SERIALNUMBER IS NOT NULL ";
            }

            // The state SQL is appended only when the factory produced text, which avoids a
            // dangling " AND ".
            if (keyStateSql.length() > 0) {

                filterClauseStringBuffer.append(" AND " + keyStateSql);
            }
        }

        DeviceTypeSQLFactory dtSqlFactory = DeviceTypeSQLFactory.getInstance();
        filterClauseStringBuffer.append(dtSqlFactory.getDeviceTypeFilter(deviceTypeNames, "T4"));

        filterClause = filterClauseStringBuffer.toString();

        String selectCmd = null;
        // For DESTROYED or DESTROYED_COMPROMISED, only KMT_CERT is queried, using the state
        // condition alone. The key store, alias and device type fragments built above are not part
        // of that query, so searching store "ks1" for DESTROYED returns destroyed certificates
        // regardless of store.
        if (isDestroyed || isDestroyedCompromised) {
            selectCmd = "SELECT * FROM KMT_CERT T1 WHERE " + keyStateSql;
        } else {
            CertificateMetaDataSQLFactory sqlFactory = CertificateMetaDataSQLFactory.getInstance();
            selectCmd = sqlFactory.generateSQL(filterClause);
        }

        Statement stmtQuery = null;
        ResultSet resultSet = null;
        try {
            stmtQuery = Utils.createStatement();
            debug.trace("klmstoreapi", CLASS_NAME, "searchCertsInKeyStore (keyStoreName, certAlias, certState, deviceTypeNames)", "selectCmd=" + selectCmd);
            resultSet = stmtQuery.executeQuery(selectCmd);
        } catch (SQLException sqle) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, "searchCertsInKeyStore (keyStoreName, certAlias, certState, deviceTypeNames)", sqle);
        }

        KLMCertificate certificate = null;
        certificates = new ArrayList<KLMCertificate>();
        try {
            // A failed query returns the empty list created above, so this method never returns
            // null, as its contract states.
            if (resultSet == null) {
                return certificates;
            } else {
                while (resultSet.next()) {
                    certificate = processRow(resultSet);

                    // If we are searching for destroyed or destroyed
                    // compromised then we will take no prisoners.
                    if (certState == KeyState.DESTROYED || certState == KeyState.DESTROYED_COMPROMISED) {
                        // Do nothing
                    } // If we are not searching for it and the current key is
                    // destroyed or destroyed compromised, we will eliminate it.
                    else if (certificate.getState() == KeyState.DESTROYED_COMPROMISED
                            || certificate.getState() == KeyState.DESTROYED) {
                        continue;
                    }

                    // Unlike the expiry searches, these appends run inside the loop, issuing
                    // further queries while this result set is still open.
                    appendCertKeystoreRelationAttributes(certificate);
                    appendGroupAttributes(certificate);
                    debug.trace("klmstoreapi", CLASS_NAME, "searchCertsInKeyStore (keyStoreName, certAlias, certState, deviceTypeNames)", "Cert=" + certificate.toString());
                    certificates.add(certificate);
                }
            }

        } catch (SQLException sqle) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, "searchCertsInKeyStore (keyStoreName, certAlias, certState, deviceTypeNames)", sqle);
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.getStatement().close();
                    resultSet.close();
                    resultSet = null;
                }
            } catch (SQLException e) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, "searchCertsInKeyStore (keyStoreName, certAlias, certState, deviceTypeNames)", e);
            }
        }
        debug.exit("klmstoreapi", CLASS_NAME, "searchCertsInKeyStore (keyStoreName, certAlias, certState, deviceTypeNames)", "certs matched=" + certificates.size());
        return certificates;
    }

    /**
     * It searches certificates UUIDs with private keys.
     *
     * @param certUuids certificate UUIDs
     * @return the aliases of private keys
     * @throws TklmDataStoreException
     */
    public Collection<String> searchCertificatesWithPrivateKey(Collection<String> certUuids) throws TklmDataStoreException {
        String methodName = "searchCertificatesWithPrivateKey (klm)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{certUuids});

        // A HashSet, so an alias reached through several certificates appears once, and the result
        // has no defined order.
        Collection<String> certKeyAliases = new HashSet<String>();

        // Create a select command
        CertificateMetaDataSQLFactory sqlFactory = CertificateMetaDataSQLFactory.getInstance();
        // The factory builds SQL with placeholders for the UUIDs. They are bound below in the
        // collection's iteration order, starting at index 1, so the factory must emit exactly one
        // ? per UUID in that same order.
        String selectCmd = sqlFactory.generateSearchCertsWithPrivateKeySQL(certUuids);

        ResultSet resultSet = null;
        PreparedStatement pstmt = null;

        try {

            pstmt = Utils.createPreparedStatement(selectCmd);

            // With a null collection nothing is bound, so the generated SQL must contain no
            // placeholders for that case.
            if (certUuids != null) {
                int i = 1;
                Iterator<String> itr = certUuids.iterator();
                while (itr.hasNext()) {
                    String uuid = itr.next();
                    pstmt.setString(i++, uuid);
                }
            }
            resultSet = pstmt.executeQuery();

        } catch (SQLException sqle) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqle);
        }
        try {
            if (resultSet != null) {
                while (resultSet.next()) {
                    try {
                        // Only the ALIAS column is read; a null alias is skipped, so certificates
                        // without an aliased key add nothing.
                        String alias = resultSet.getString("ALIAS");
                        if (alias != null) {
                            debug.trace("klmstoreapi", CLASS_NAME, methodName, "Get a key alias " + alias);
                            certKeyAliases.add(alias);
                        }
                    } catch (SQLException sqle) {
                        // A failure reading one row's alias is handled inside the loop, so the
                        // remaining rows are still read if the handler returns.
                        Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqle);
                    }
                }
            }
        } catch (SQLException sqle) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqle);
        } finally {
            try {
                if (resultSet != null) {
                    // Here the result set and the prepared statement are closed separately,
                    // because the statement is held in its own variable rather than reached
                    // through getStatement().
                    resultSet.close();
                    resultSet = null;
                }
                if (pstmt != null) {
                    pstmt.close();
                    pstmt = null;
                }
            } catch (SQLException e) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, e);
            }
        }

        // The exit trace logs the input UUIDs, not the aliases found.
        debug.exit("klmstoreapi", CLASS_NAME, methodName, new Object[]{certUuids});
        return certKeyAliases;

    }

    /**
     * Finds certificates matching a template. A hash value wins over a UUID, and either one is
     * matched exactly through named parameters. When neither is set, SQL is built from the
     * template's attributes, state, pending flag and device types. Destroyed rows are dropped
     * unless a destroyed state is requested.
     */
    protected Collection<KLMCertificate> searchCertificateByTemplate(KLMCertificate klmCertificateTemplate, boolean caseSensitive, String[] deviceTypeNames) throws TklmDataStoreException {
        String methodName = "searchCertificateByTemplate (klmCertificateTemplate, returnAll, deviceTypeNames)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{klmCertificateTemplate, Boolean.valueOf(caseSensitive), deviceTypeNames});

        Collection<KLMCertificate> certificates = null;
        boolean isDestroyed = false;
        boolean isDestroyedCompromised = false;
        String sFilterResult = null;
        String selectCmd = null;

        // When either identifier is present, the whole filter-building block is skipped and
        // selectCmd stays null; it is used only by the attribute-template branch below.
        String uuid = klmCertificateTemplate.getUUID();
        byte[] hashValue = klmCertificateTemplate.getHashValue();

        if (uuid == null && hashValue == null) {
            // Device types carried on the template replace the deviceTypeNames argument when they
            // resolve to at least one name.
            String[] deviceTypes = DeviceTypeEntity.getDeviceTypeNames(klmCertificateTemplate.getDeviceTypes());
            if (deviceTypes != null && deviceTypes.length > 0) {
                deviceTypeNames = deviceTypes;
            }

            int isPendingTemplate = klmCertificateTemplate.getPending();
            // A pending template has its state set to PREACTIVE on the caller's own object, and
            // the state condition is then omitted. The change is visible to the caller after the
            // call returns.
            if (isPendingTemplate == 1) {
                klmCertificateTemplate.setState(KeyState.PREACTIVE);
            }

            int certState = klmCertificateTemplate.getState();

            if (certState == KeyState.DESTROYED) {
                isDestroyed = true;
            } else if (certState == KeyState.DESTROYED_COMPROMISED) {
                isDestroyedCompromised = true;
            }

            String keyStateSql = "";
            // No state condition is built for a negative state or for a pending template, so a
            // pending search does not narrow by key state in SQL.
            if (certState > -1 && isPendingTemplate != 1) {
                keyStateSql = KMIPSQLFactory.generateStateSQL(new Integer[]{certState}, "T1", ObjectType.ObjectTypes.CERTIFICATE);
            }

            // Get the certificate state filter.
            StringBuffer buffer = new StringBuffer();

            if (isDestroyed || isDestroyedCompromised) {
                // The destroyed branch queries KMT_CERT alone. The template filter is built with
                // false and placed directly after WHERE without a leading " AND ", and device
                // types are not applied.
                sFilterResult = CertificateMetaDataSQLFactory.getInstance().generateSearchByTemplateFilterSQL(klmCertificateTemplate, false);
                if (sFilterResult.length() > 0) {
                    buffer.append(sFilterResult);
                }

                if (keyStateSql.length() > 0) {
                    if (buffer.length() > 0) {
                        buffer.append(" AND ");
                    }
                    buffer.append(keyStateSql);
                }

                selectCmd = "SELECT * FROM KMT_CERT T1 WHERE " + buffer;
            } else {

                // The non-destroyed branch builds the filter with true and prefixes it with " AND
                // ", because generateSQL appends it after its own join conditions.
                sFilterResult = CertificateMetaDataSQLFactory.getInstance().generateSearchByTemplateFilterSQL(klmCertificateTemplate, true);
                if (sFilterResult.length() > 0) {
                    buffer.append(" AND " + sFilterResult);
                }

                sFilterResult = DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(deviceTypeNames, "T4");
                if (sFilterResult.length() > 0) {
                    buffer.append(sFilterResult);
                }

                if (keyStateSql.length() > 0) {
                    if (buffer.length() > 0) {
                        buffer.append(" AND ");
                    }
                    buffer.append(keyStateSql);

                    // As in searchCertsInKeyStore, an ACTIVE search additionally requires a serial
                    // number.
                    if (certState == KeyState.ACTIVE) {
                        buffer.append(" AND T1.SERIALNUMBER IS NOT NULL ");
                    }
                }

                // Build the SQL.
                selectCmd = CertificateMetaDataSQLFactory.getInstance().generateSQL(buffer.toString());
            }
        }

        ResultSet rs = null;
        Statement stmtQuery = null;
        KLMCertificate klmCertificate = null;
        certificates = new ArrayList<KLMCertificate>();

        try {
            // Both exact-match branches pass a single named parameter to Search.searchByANDFilter.
            // The hash is checked first, so a template carrying both a hash and a UUID is matched
            // by hash alone.
            if (hashValue != null) {
                NamedParameters params = new NamedParameters();
                params.addParam("HASHVALUE", klmCertificateTemplate.getHashValue());
                rs = new Search().searchByANDFilter("KMT_CERT", "", params);
            } else if (uuid != null) {
                NamedParameters params = new NamedParameters();
                params.addParam("UUID", klmCertificateTemplate.getUUID());
                rs = new Search().searchByANDFilter("KMT_CERT", "", params);
            } else {
                stmtQuery = Utils.createStatement();
                debug.trace("klmstoreapi", CLASS_NAME, methodName, "selectCmd=" + selectCmd);
                rs = stmtQuery.executeQuery(selectCmd);
            }

            if (rs == null) {
                return certificates;
            } else {
                while (rs.next()) {
                    klmCertificate = processRow(rs);

                    // The state is read from the template, which may already have been switched to
                    // PREACTIVE above, so a pending search keeps destroyed rows out.
                    int state = klmCertificateTemplate.getState();
                    // If we are searching for destroyed or destroyed
                    // compromised then we will take no prisoners.
                    if (state == KeyState.DESTROYED || state == KeyState.DESTROYED_COMPROMISED) {
                        // Do nothing
                    } // If we are not searching for it and the current key is
                    // destroyed or destroyed compromised, we will eliminate it.
                    else if (klmCertificate.getState() == KeyState.DESTROYED_COMPROMISED
                            || klmCertificate.getState() == KeyState.DESTROYED) {
                        continue;
                    }

                    // Relation and group data are attached while this cursor is still open, one
                    // pair of lookups per kept row.
                    appendCertKeystoreRelationAttributes(klmCertificate);
                    appendGroupAttributes(klmCertificate);
                    debug.trace("klmstoreapi", CLASS_NAME, methodName, "Cert=" + klmCertificate.toString());

                    certificates.add(klmCertificate);
                }
            }

        } catch (SQLException sqle) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqle);
        } finally {
            try {
                if (rs != null) {
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException e) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, e);
            }
        }
        debug.exit("klmstoreapi", CLASS_NAME, methodName, "certs matched=" + certificates.size());
        return certificates;
    }

    /**
     * A page-numbered form of the template search. Paging applies only to the attribute-template
     * path; the hash and UUID paths return every match.
     */
    protected Collection<KLMCertificate> searchCertificateByTemplate(KLMCertificate klmCertificateTemplate, boolean caseSensitive, String[] deviceTypeNames, int offset, int count) throws TklmDataStoreException {
        String methodName = "searchCertificateByTemplate (klmCertificateTemplate, returnAll, deviceTypeNames,offset,numRecords)";

        // offset is a 1-based page number and count the page size
        int iOffset = (offset - 1) * count;
        // offset is read as a 1-based page number and count as the page size. With offset=3 and
        // count=10, iOffset=20 and endIndex=30, so rows 21 to 30 are returned.
        int endIndex = offset * count;

        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{klmCertificateTemplate, Boolean.valueOf(caseSensitive), deviceTypeNames});

        Collection<KLMCertificate> certificates = null;
        boolean isDestroyed = false;
        boolean isDestroyedCompromised = false;
        String sFilterResult = null;
        String selectCmd = null;
        String uuid = klmCertificateTemplate.getUUID();
        byte[] hashValue = klmCertificateTemplate.getHashValue();

        if (uuid == null && hashValue == null) {
            String[] deviceTypes = DeviceTypeEntity.getDeviceTypeNames(klmCertificateTemplate.getDeviceTypes());
            if (deviceTypes != null && deviceTypes.length > 0) {
                deviceTypeNames = deviceTypes;
            }

            int isPendingTemplate = klmCertificateTemplate.getPending();
            if (isPendingTemplate == 1) {
                klmCertificateTemplate.setState(KeyState.PREACTIVE);
            }

            int certState = klmCertificateTemplate.getState();

            if (certState == KeyState.DESTROYED) {
                isDestroyed = true;
            } else if (certState == KeyState.DESTROYED_COMPROMISED) {
                isDestroyedCompromised = true;
            }

            String keyStateSql = "";
            if (certState > -1 && isPendingTemplate != 1) {
                keyStateSql = KMIPSQLFactory.generateStateSQL(new Integer[]{certState}, "T1", ObjectType.ObjectTypes.CERTIFICATE);
            }

            // Get the certificate state filter.
            StringBuffer buffer = new StringBuffer();

            if (isDestroyed || isDestroyedCompromised) {
                sFilterResult = CertificateMetaDataSQLFactory.getInstance().generateSearchByTemplateFilterSQL(klmCertificateTemplate, false);
                if (sFilterResult.length() > 0) {
                    buffer.append(sFilterResult);
                }

                if (keyStateSql.length() > 0) {
                    if (buffer.length() > 0) {
                        buffer.append(" AND ");
                    }
                    buffer.append(keyStateSql);
                }

                selectCmd = "SELECT * FROM KMT_CERT T1 WHERE " + buffer;
            } else {

                sFilterResult = CertificateMetaDataSQLFactory.getInstance().generateSearchByTemplateFilterSQL(klmCertificateTemplate, true);
                if (sFilterResult.length() > 0) {
                    buffer.append(" AND " + sFilterResult);
                }

                sFilterResult = DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(deviceTypeNames, "T4");
                if (sFilterResult.length() > 0) {
                    buffer.append(sFilterResult);
                }

                if (keyStateSql.length() > 0) {
                    if (buffer.length() > 0) {
                        buffer.append(" AND ");
                    }
                    buffer.append(keyStateSql);

                    if (certState == KeyState.ACTIVE) {
                        buffer.append(" AND T1.SERIALNUMBER IS NOT NULL ");
                    }
                }

                // Build the SQL.
                selectCmd = CertificateMetaDataSQLFactory.getInstance().generateSQL(buffer.toString());
            }
        }

        ResultSet rs = null;
        Statement stmtQuery = null;
        KLMCertificate klmCertificate = null;
        certificates = new ArrayList<KLMCertificate>();

        try {
            if (hashValue != null) {
                NamedParameters params = new NamedParameters();
                params.addParam("HASHVALUE", klmCertificateTemplate.getHashValue());
                rs = new Search().searchByANDFilter("KMT_CERT", "", params);
            } else if (uuid != null) {
                NamedParameters params = new NamedParameters();
                params.addParam("UUID", klmCertificateTemplate.getUUID());
                rs = new Search().searchByANDFilter("KMT_CERT", "", params);
            } else {
                stmtQuery = Utils.createStatement();

                // The inner query is capped at endIndex rows and the outer query drops the first
                // iOffset rows by ROW_NUM, leaving at most count rows before destroyed rows are
                // filtered.
                String newSearchCmd = "SELECT * FROM (SELECT ROWNUMBER() OVER() AS ROW_NUM, INNER_TABLE.* FROM("
                        + selectCmd + "  FETCH FIRST " + String.valueOf(endIndex) + " ROWS ONLY" + ") "
                        + "AS INNER_TABLE) AS OUTER_TABLE WHERE OUTER_TABLE.ROW_NUM > "
                        + String.valueOf(iOffset);

                debug.trace("klmstoreapi", CLASS_NAME, methodName, "selectCmd=" + newSearchCmd);
                rs = stmtQuery.executeQuery(newSearchCmd);
            }

            if (rs == null) {
                return certificates;
            } else {
                while (rs.next()) {
                    klmCertificate = processRow(rs);

                    // Destroyed rows are removed after paging, so a page can hold fewer than count
                    // certificates.
                    int state = klmCertificateTemplate.getState();
                    // If we are searching for destroyed or destroyed
                    // compromised then we will take no prisoners.
                    if (state == KeyState.DESTROYED || state == KeyState.DESTROYED_COMPROMISED) {
                        // Do nothing
                    } // If we are not searching for it and the current key is
                    // destroyed or destroyed compromised, we will eliminate it.
                    else if (klmCertificate.getState() == KeyState.DESTROYED_COMPROMISED
                            || klmCertificate.getState() == KeyState.DESTROYED) {
                        continue;
                    }

                    appendCertKeystoreRelationAttributes(klmCertificate);
                    appendGroupAttributes(klmCertificate);
                    debug.trace("klmstoreapi", CLASS_NAME, methodName, "Cert=" + klmCertificate.toString());
                    certificates.add(klmCertificate);
                }
            }
        } catch (SQLException sqle) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqle);
        } finally {
            try {
                if (rs != null) {
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException e) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, e);
            }
        }

        debug.exit("klmstoreapi", CLASS_NAME, methodName, "certs matched=" + certificates.size());
        return certificates;
    }

    /**
     * The template search with sorting, filter map and total count. Here offset is a number of
     * rows to skip, not a page number, unlike the previous overload. The hash and UUID paths
     * ignore sortCol, filters, flag and countHolder.
     */
    protected Collection<KLMCertificate> searchCertificateByTemplate(KLMCertificate klmCertificateTemplate, boolean caseSensitive, String[] deviceTypeNames, int offset, int count, String sortCol, Map<String, String> filters, boolean flag, CountHolder countHolder) throws TklmDataStoreException {
        String methodName = "searchCertificateByTemplate (klmCertificateTemplate, returnAll, deviceTypeNames,offset,numRecords, sortCol, filters)";
        
        int iOffset = offset;
        // count is used as the FETCH FIRST limit of the inner query, so it behaves as an end
        // index. With offset=20 and count=30, rows 21 to 30 are returned.
        int iCount = count;

        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{klmCertificateTemplate, Boolean.valueOf(caseSensitive), deviceTypeNames, Integer.valueOf(offset), Integer.valueOf(count), sortCol, filters});

        Collection<KLMCertificate> certificates = null;
        boolean isDestroyed = false;
        boolean isDestroyedCompromised = false;
        String sFilterResult = null;
        String selectCmd = null;
        String uuid = klmCertificateTemplate.getUUID();
        byte[] hashValue = klmCertificateTemplate.getHashValue();

        if (uuid == null && hashValue == null) {
            String[] deviceTypes = DeviceTypeEntity.getDeviceTypeNames(klmCertificateTemplate.getDeviceTypes());
            if (deviceTypes != null && deviceTypes.length > 0) {
                deviceTypeNames = deviceTypes;
            }

            int isPendingTemplate = klmCertificateTemplate.getPending();
            if (isPendingTemplate == 1) {
                klmCertificateTemplate.setState(KeyState.PREACTIVE);
            }

            int certState = klmCertificateTemplate.getState();

            if (certState == KeyState.DESTROYED) {
                isDestroyed = true;
            } else if (certState == KeyState.DESTROYED_COMPROMISED) {
                isDestroyedCompromised = true;
            }

            String keyStateSql = "";
            if (certState > -1 && isPendingTemplate != 1) {
                keyStateSql = KMIPSQLFactory.generateStateSQL(new Integer[]{certState}, "T1", ObjectType.ObjectTypes.CERTIFICATE);
            }

            // Get the certificate state filter.
            StringBuffer buffer = new StringBuffer();

            if (isDestroyed || isDestroyedCompromised) {
                sFilterResult = CertificateMetaDataSQLFactory.getInstance().generateSearchByTemplateFilterSQL(klmCertificateTemplate, false);
                if (sFilterResult.length() > 0) {
                    buffer.append(sFilterResult);
                }

                if (keyStateSql.length() > 0) {
                    if (buffer.length() > 0) {
                        buffer.append(" AND ");
                    }
                    buffer.append(keyStateSql);
                }

                selectCmd = "SELECT * FROM KMT_CERT T1 WHERE " + buffer;
            } else {

                sFilterResult = CertificateMetaDataSQLFactory.getInstance().generateSearchByTemplateFilterSQL(klmCertificateTemplate, true);
                if (sFilterResult.length() > 0) {
                    buffer.append(" AND " + sFilterResult);
                }

                sFilterResult = DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(deviceTypeNames, "T4");
                if (sFilterResult.length() > 0) {
                    buffer.append(sFilterResult);
                }

                if (keyStateSql.length() > 0) {
                    if (buffer.length() > 0) {
                        buffer.append(" AND ");
                    }
                    buffer.append(keyStateSql);

                    if (certState == KeyState.ACTIVE) {
                        buffer.append(" AND T1.SERIALNUMBER IS NOT NULL ");
                    }
                }

                // Build the SQL.
                selectCmd = CertificateMetaDataSQLFactory.getInstance().generateSQL(buffer.toString());
            }
        }

        ResultSet rs = null;
        Statement stmtQuery = null;
        KLMCertificate klmCertificate = null;
        certificates = new ArrayList<KLMCertificate>();

        try {
            if (hashValue != null) {
                NamedParameters params = new NamedParameters();
                params.addParam("HASHVALUE", klmCertificateTemplate.getHashValue());
                rs = new Search().searchByANDFilter("KMT_CERT", "", params);
            } else if (uuid != null) {
                NamedParameters params = new NamedParameters();
                params.addParam("UUID", klmCertificateTemplate.getUUID());
                rs = new Search().searchByANDFilter("KMT_CERT", "", params);
            } else {
                FilterSQLFactory filterFactory = FilterSQLFactory.getInstance();

                // filters must be non-null, as isEmpty is called on it; an empty map adds nothing
                // to the template SQL.
                if (!filters.isEmpty()) {
                    String filterSQL = filterFactory.generateANDFilter(filters, true);
                    selectCmd = selectCmd + filterSQL;
                }

                if (flag) {
                    // Counting happens before ORDER BY and paging, so countHolder holds the total
                    // of all filtered matches.
                    Search.getRecordCount(selectCmd, countHolder, null);
                }

                if (sortCol != null) {
                    // sortCol is appended as given, for example "T1.ALIAS ASC", and ROWNUMBER()
                    // then follows that order.
                    selectCmd = selectCmd + " ORDER BY " + sortCol;
                }

                stmtQuery = Utils.createStatement();

                // The inner FETCH FIRST caps the rows at iCount, and the outer condition ROW_NUM >
                // iOffset drops the earlier ones.
                String newSearchCmd = "SELECT * FROM (SELECT ROWNUMBER() OVER() AS ROW_NUM, INNER_TABLE.* FROM("
                        + selectCmd + "  FETCH FIRST " + String.valueOf(iCount) + " ROWS ONLY) "
                        + "AS INNER_TABLE) AS OUTER_TABLE WHERE OUTER_TABLE.ROW_NUM > "
                        + String.valueOf(iOffset);

                debug.trace("klmstoreapi", CLASS_NAME, methodName, "selectCmd=" + newSearchCmd);
                rs = stmtQuery.executeQuery(newSearchCmd);
            }

            if (rs == null) {
                return certificates;
            } else {
                while (rs.next()) {
                    klmCertificate = processRow(rs);

                    // This filter runs after the database has paged the rows, so a destroyed row
                    // inside the window shortens the page rather than being replaced.
                    int state = klmCertificateTemplate.getState();
                    // If we are searching for destroyed or destroyed
                    // compromised then we will take no prisoners.
                    if (state == KeyState.DESTROYED || state == KeyState.DESTROYED_COMPROMISED) {
                        // Do nothing
                    } // If we are not searching for it and the current key is
                    // destroyed or destroyed compromised, we will eliminate it.
                    else if (klmCertificate.getState() == KeyState.DESTROYED_COMPROMISED
                            || klmCertificate.getState() == KeyState.DESTROYED) {
                        continue;
                    }

                    appendCertKeystoreRelationAttributes(klmCertificate);
                    appendGroupAttributes(klmCertificate);
                    debug.trace("klmstoreapi", CLASS_NAME, methodName, "Cert=" + klmCertificate.toString());
                    certificates.add(klmCertificate);
                }
            }
        } catch (SQLException sqle) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqle);
        } finally {
            try {
                if (rs != null) {
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException e) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, e);
            }
        }
        
        debug.exit("klmstoreapi", CLASS_NAME, methodName, "certs matched=" + certificates.size());
        return certificates;
    }

    /**
     * A client certificate search built the same way as the unpaged template search. It converts
     * rows with processClientRow and keeps only certificates flagged pending; it has no separate
     * destroyed-state filter.
     */
    protected Collection<KLMClientCertificate> searchClientCertificateByTemplate(KLMClientCertificate klmCertificateTemplate, boolean caseSensitive, String[] deviceTypeNames) throws TklmDataStoreException {
        String methodName = "searchCertificateByTemplate (klmCertificateTemplate, returnAll, deviceTypeNames)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{klmCertificateTemplate, Boolean.valueOf(caseSensitive), deviceTypeNames});

        Collection<KLMClientCertificate> certificates = null;
        boolean isDestroyed = false;
        boolean isDestroyedCompromised = false;
        String sFilterResult = null;
        String selectCmd = null;
        String uuid = klmCertificateTemplate.getUUID();
        byte[] hashValue = klmCertificateTemplate.getHashValue();
        if (uuid == null && hashValue == null) {
            String[] deviceTypes = DeviceTypeEntity.getDeviceTypeNames(klmCertificateTemplate.getDeviceTypes());
            if (deviceTypes != null && deviceTypes.length > 0) {
                deviceTypeNames = deviceTypes;
            }

            int isPendingTemplate = klmCertificateTemplate.getPending();
            if (isPendingTemplate == 1) {
                klmCertificateTemplate.setState(KeyState.PREACTIVE);
            }

            int certState = klmCertificateTemplate.getState();

            if (certState == KeyState.DESTROYED) {
                isDestroyed = true;
            } else if (certState == KeyState.DESTROYED_COMPROMISED) {
                isDestroyedCompromised = true;
            }

            String keyStateSql = "";
            if (certState > -1 && isPendingTemplate != 1) {
                // This state SQL is still built with the CERTIFICATE object type, the same as for
                // the other template searches.
                keyStateSql = KMIPSQLFactory.generateStateSQL(new Integer[]{certState}, "T1", ObjectType.ObjectTypes.CERTIFICATE);
            }

            // Get the certificate state filter.
            StringBuffer buffer = new StringBuffer();

            if (isDestroyed || isDestroyedCompromised) {
                sFilterResult = CertificateMetaDataSQLFactory.getInstance().generateSearchByTemplateFilterSQL(klmCertificateTemplate, false);
                if (sFilterResult.length() > 0) {
                    buffer.append(sFilterResult);
                }

                if (keyStateSql.length() > 0) {
                    if (buffer.length() > 0) {
                        buffer.append(" AND ");
                    }
                    buffer.append(keyStateSql);
                }

                selectCmd = "SELECT * FROM KMT_CERT T1 WHERE " + buffer;
            } else {

                sFilterResult = CertificateMetaDataSQLFactory.getInstance().generateSearchByTemplateFilterSQL(klmCertificateTemplate, true);
                if (sFilterResult.length() > 0) {
                    buffer.append(" AND " + sFilterResult);
                }

                sFilterResult = DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(deviceTypeNames, "T4");
                if (sFilterResult.length() > 0) {
                    buffer.append(sFilterResult);
                }

                if (keyStateSql.length() > 0) {
                    if (buffer.length() > 0) {
                        buffer.append(" AND ");
                    }
                    buffer.append(keyStateSql);

                    if (certState == KeyState.ACTIVE) {
                        buffer.append(" AND T1.SERIALNUMBER IS NOT NULL ");
                    }
                }

                // Build the SQL.
                selectCmd = CertificateMetaDataSQLFactory.getInstance().generateSQL(buffer.toString());
            }
        }

        ResultSet rs = null;
        Statement stmtQuery = null;
        KLMClientCertificate certificate = null;
        certificates = new ArrayList<KLMClientCertificate>();

        try {
            if (hashValue != null) {
                NamedParameters params = new NamedParameters();
                params.addParam("HASHVALUE", klmCertificateTemplate.getHashValue());
                rs = new Search().searchByANDFilter("KMT_CERT", "", params);
            } else if (uuid != null) {
                NamedParameters params = new NamedParameters();
                params.addParam("UUID", klmCertificateTemplate.getUUID());
                rs = new Search().searchByANDFilter("KMT_CERT", "", params);
            } else {
                stmtQuery = Utils.createStatement();
                // Unlike the certificate template search, this path does not trace the SQL before
                // running it.
                rs = stmtQuery.executeQuery(selectCmd);
            }

            if (rs == null) {
                return certificates;
            } else {
                while (rs.next()) {
                    // processClientRow also decrypts and parses KEY_DATA, so a bad stored
                    // certificate raises TklmDataStoreException and ends the whole search.
                    certificate = processClientRow(rs);
                    debug.trace("klmstoreapi", CLASS_NAME, methodName, "isPending=" + certificate.isPending());

                    // Only rows whose PENDING_TRUST column is 1 pass; all other rows are dropped
                    // without relation or group lookups.
                    if(certificate.isPending()){

                    appendCertKeystoreRelationAttributes(certificate);
                    appendGroupAttributes(certificate);
                    debug.trace("klmstoreapi", CLASS_NAME, methodName, "Cert=" + certificate.toString());
                    certificates.add(certificate);
                    }
                }
            }
        } catch (SQLException sqle) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqle);
        } finally {
            try {
                if (rs != null) {
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException e) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, e);
            }
        }
        debug.exit("klmstoreapi", CLASS_NAME, methodName, "certs matched=" + certificates.size());
        return certificates;
    }

    /**
     * The paged client certificate search. Its offset counts rows to skip and its count acts as an
     * end index, the same as the sortable template search. Here the hash and UUID paths also
     * forward the paging, sort, filter and count arguments to Search.searchByANDFilter.
     */
    protected Collection<KLMClientCertificate> searchClientCertificateByTemplate(KLMClientCertificate klmCertificateTemplate, boolean caseSensitive, String[] deviceTypeNames, int offset, int count, String sortCol, Map<String, String> filters, boolean flag, CountHolder countHolder) throws TklmDataStoreException {
        String methodName = "searchCertificateByTemplate (klmCertificateTemplate, returnAll, deviceTypeNames, offset, count, sortCol, filters)";

        int iOffset = offset;
        int iCount = count;

        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{klmCertificateTemplate, Boolean.valueOf(caseSensitive), deviceTypeNames, Integer.valueOf(offset), Integer.valueOf(count), sortCol, filters});

        Collection<KLMClientCertificate> certificates = null;
        boolean isDestroyed = false;
        boolean isDestroyedCompromised = false;
        String sFilterResult = null;
        String selectCmd = null;
        String uuid = klmCertificateTemplate.getUUID();
        byte[] hashValue = klmCertificateTemplate.getHashValue();
        if (uuid == null && hashValue == null) {
            String[] deviceTypes = DeviceTypeEntity.getDeviceTypeNames(klmCertificateTemplate.getDeviceTypes());
            if (deviceTypes != null && deviceTypes.length > 0) {
                deviceTypeNames = deviceTypes;
            }

            int isPendingTemplate = klmCertificateTemplate.getPending();
            if (isPendingTemplate == 1) {
                klmCertificateTemplate.setState(KeyState.PREACTIVE);
            }

            int certState = klmCertificateTemplate.getState();

            if (certState == KeyState.DESTROYED) {
                isDestroyed = true;
            } else if (certState == KeyState.DESTROYED_COMPROMISED) {
                isDestroyedCompromised = true;
            }

            String keyStateSql = "";
            if (certState > -1 && isPendingTemplate != 1) {
                keyStateSql = KMIPSQLFactory.generateStateSQL(new Integer[]{certState}, "T1", ObjectType.ObjectTypes.CERTIFICATE);
            }

            // Get the certificate state filter.
            StringBuffer buffer = new StringBuffer();

            if (isDestroyed || isDestroyedCompromised) {
                sFilterResult = CertificateMetaDataSQLFactory.getInstance().generateSearchByTemplateFilterSQL(klmCertificateTemplate, false);
                if (sFilterResult.length() > 0) {
                    buffer.append(sFilterResult);
                }

                if (keyStateSql.length() > 0) {
                    if (buffer.length() > 0) {
                        buffer.append(" AND ");
                    }
                    buffer.append(keyStateSql);
                }

                selectCmd = "SELECT * FROM KMT_CERT T1 WHERE " + buffer;
            } else {

                sFilterResult = CertificateMetaDataSQLFactory.getInstance().generateSearchByTemplateFilterSQL(klmCertificateTemplate, true);
                if (sFilterResult.length() > 0) {
                    buffer.append(" AND " + sFilterResult);
                }

                sFilterResult = DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(deviceTypeNames, "T4");
                if (sFilterResult.length() > 0) {
                    buffer.append(sFilterResult);
                }

                if (keyStateSql.length() > 0) {
                    if (buffer.length() > 0) {
                        buffer.append(" AND ");
                    }
                    buffer.append(keyStateSql);

                    if (certState == KeyState.ACTIVE) {
                        buffer.append(" AND T1.SERIALNUMBER IS NOT NULL ");
                    }
                }

                // Build the SQL.
                selectCmd = CertificateMetaDataSQLFactory.getInstance().generateSQL(buffer.toString());
            }
        }

        ResultSet rs = null;
        Statement stmtQuery = null;
        KLMClientCertificate certificate = null;
        certificates = new ArrayList<KLMClientCertificate>();

        try {
            if (hashValue != null) {
                NamedParameters params = new NamedParameters();
                params.addParam("HASHVALUE", klmCertificateTemplate.getHashValue());
                // This Search overload receives the paging, sorting, filter and count arguments,
                // so an exact hash match is paged and counted the same way as the template path.
                rs = new Search().searchByANDFilter("KMT_CERT", "", params, offset, count, sortCol, filters, flag, countHolder);
            } else if (uuid != null) {
                NamedParameters params = new NamedParameters();
                params.addParam("UUID", klmCertificateTemplate.getUUID());
                rs = new Search().searchByANDFilter("KMT_CERT", "", params, offset, count, sortCol, filters, flag, countHolder);
            } else {
                FilterSQLFactory filterFactory = FilterSQLFactory.getInstance();

                if (!filters.isEmpty()) {
                    String filterSQL = filterFactory.generateANDFilter(filters, true);
                    selectCmd = selectCmd + filterSQL;
                }

                if (flag) {
                    // The total goes into countHolder before ORDER BY and paging, counting every
                    // row including those not pending, because the pending check runs later in
                    // Java.
                    Search.getRecordCount(selectCmd, countHolder, null);
                }

                if (sortCol != null) {
                    selectCmd = selectCmd + " ORDER BY " + sortCol;
                }

                stmtQuery = Utils.createStatement();

                // With offset=0 and count=25, the inner query returns up to 25 rows and all of
                // them pass the ROW_NUM > 0 test.
                String newSearchCmd = "SELECT * FROM (SELECT ROWNUMBER() OVER() AS ROW_NUM, INNER_TABLE.* FROM("
                        + selectCmd + "  FETCH FIRST " + String.valueOf(iCount) + " ROWS ONLY) "
                        + "AS INNER_TABLE) AS OUTER_TABLE WHERE OUTER_TABLE.ROW_NUM > "
                        + String.valueOf(iOffset);

                debug.trace("klmstoreapi", CLASS_NAME, methodName, "selectCmd=" + newSearchCmd);
                rs = stmtQuery.executeQuery(newSearchCmd);
            }

            if (rs == null) {
                return certificates;
            } else {
                while (rs.next()) {
                    certificate = processClientRow(rs);
                    debug.trace("klmstoreapi", CLASS_NAME, methodName, "isPending=" + certificate.isPending());

                    // Non-pending rows are dropped after paging, so a page can contain fewer
                    // certificates than count even when more pending ones exist.
                    if(certificate.isPending()){

                    appendCertKeystoreRelationAttributes(certificate);
                    appendGroupAttributes(certificate);
                    debug.trace("klmstoreapi", CLASS_NAME, methodName, "Cert=" + certificate.toString());
                    certificates.add(certificate);
                    }
                }
            }
        } catch (SQLException sqle) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqle);
        } finally {
            try {
                if (rs != null) {
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException e) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, e);
            }
        }

        debug.exit("klmstoreapi", CLASS_NAME, methodName, "certs matched=" + certificates.size());
        return certificates;
    }

    /**
     * This method will process a row fetched from the ResultSet and return a
     * KLMCertificate (internal representation) object based on the attributes
     *
     * @param rs
     * @return
     * @throws TklmDataStoreException
     * @throws SQLException
     */
    private KLMCertificate processRow(ResultSet rs) throws TklmDataStoreException, SQLException {
        String methodName = "processRow(ResultSet, processJoinedTableColumns)";

        debug.entry("klmstoreapi", CLASS_NAME, methodName);

        KLMCertificate klmCertificate = new KLMCertificate();

        // The column set decides which optional columns are read. Callers pass result sets from
        // plain KMT_CERT selects, factory joins and ROW_NUM wrappers, and a column absent from a
        // given query simply leaves its field unset.
        Set<String> columnNameSet = Utils.getColumnNameSet(rs);

        try {
            if (columnNameSet.contains("HASHVALUE")) {
                klmCertificate.setHashValue(rs.getBytes("HASHVALUE"));
            }

            if (columnNameSet.contains("DEVICE_TYPE_ID")) {
                // DEVICE_TYPE_ID and the columns below appear only in queries that join other
                // tables, which is why each read is guarded by the column check.
                klmCertificate.setDeviceType(rs.getInt("DEVICE_TYPE_ID"));
            }

            if (columnNameSet.contains("ALIAS")) {
                klmCertificate.setAlias(rs.getString("ALIAS"));
            }

            if (columnNameSet.contains("KEYSTORENAME")) {
                klmCertificate.setKeyStoreName(rs.getString("KEYSTORENAME"));
            }

            if (columnNameSet.contains("VERSION")) {
                klmCertificate.setVersion(rs.getInt("VERSION"));
            }

            if (columnNameSet.contains("TRUSTED")) {
                klmCertificate.setTrusted(rs.getInt("TRUSTED"));
            }

            if (columnNameSet.contains("DESCRIPTION")) {
                klmCertificate.setDescription(rs.getString("DESCRIPTION"));
            }

            if (columnNameSet.contains("PREVSTATE")) {
                klmCertificate.setPreviousState(rs.getInt("PREVSTATE"));
            }

        } catch (SQLException sqle) {
            // A read error on one column is reported through the handler; if the handler returns,
            // the remaining attributes below are still filled from the row.
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqle);
        }

        // Every remaining single-valued attribute is copied from the same row using the column
        // set. The multi-valued step takes no ResultSet, so it reads no further columns from this
        // row.
        KmipEntityUtils.appendSinglevaluedAttributes(rs, klmCertificate, columnNameSet);
        KmipEntityUtils.appendMultivaluedAttributes(klmCertificate);

        debug.exit("klmstoreapi", CLASS_NAME, methodName,
                klmCertificate != null ? klmCertificate.toString() : null);

        return klmCertificate;
    }

    private KLMClientCertificate processClientRow(ResultSet rs) throws TklmDataStoreException, SQLException {
        String methodName = "processClientRow(ResultSet, processJoinedTableColumns)";

        debug.entry("klmstoreapi", CLASS_NAME, methodName);

        KLMClientCertificate klmCertificate = new KLMClientCertificate();

        Set<String> columnNameSet = Utils.getColumnNameSet(rs);

        try {
            if (columnNameSet.contains("HASHVALUE")) {
                klmCertificate.setHashValue(rs.getBytes("HASHVALUE"));
            }

            if (columnNameSet.contains("DEVICE_TYPE_ID")) {
                klmCertificate.setDeviceType(rs.getInt("DEVICE_TYPE_ID"));
            }

            if (columnNameSet.contains("ALIAS")) {
                klmCertificate.setAlias(rs.getString("ALIAS"));
            }

            if (columnNameSet.contains("KEYSTORENAME")) {
                klmCertificate.setKeyStoreName(rs.getString("KEYSTORENAME"));
            }

            if (columnNameSet.contains("VERSION")) {
                klmCertificate.setVersion(rs.getInt("VERSION"));
            }

            if (columnNameSet.contains("TRUSTED")) {
                klmCertificate.setTrusted(rs.getInt("TRUSTED"));
            }

            if (columnNameSet.contains("DESCRIPTION")) {
                klmCertificate.setDescription(rs.getString("DESCRIPTION"));
            }

            if (columnNameSet.contains("PREVSTATE")) {
                klmCertificate.setPreviousState(rs.getInt("PREVSTATE"));
            }
            
            // A PENDING_TRUST value of 1 marks the certificate pending, and any other value clears
            // the flag. Without the column, the flag keeps the object's default.
            if (columnNameSet.contains("PENDING_TRUST")) {
                if (rs.getInt("PENDING_TRUST") == 1) {
                    klmCertificate.setClientPending(true);
                } else {
                    klmCertificate.setClientPending(false);
                }
            }
            debug.trace("klmstoreapi", CLASS_NAME, methodName, "isPendingTemplate=" + klmCertificate.isPending());

            if (columnNameSet.contains("PENDING_TRUST_DATE")) {
                // convertToDate maps a null timestamp to null, so a certificate never placed in
                // pending trust has no pending date.
                klmCertificate.setPendingDate(convertToDate(rs.getTimestamp("PENDING_TRUST_DATE")));
            }
            
            if (columnNameSet.contains("KEY_DATA")) {
                // KEY_DATA is stored encrypted. It is decrypted through EncryptionManager and the
                // clear bytes are parsed as an X.509 certificate; a null column leaves the
                // certificate material unset.
                byte[] certData = rs.getBytes("KEY_DATA");
                if (certData != null) {
                    byte[] clearData = null;
                    try {
                        clearData = EncryptionManager.getInstance().decrypt(certData);
                    } catch (EncryptionException e) {
                        debug.trace("klmstoreapi", CLASS_NAME, methodName, e);
                        // A decryption failure is turned into TklmDataStoreException, which is not
                        // caught below, so the search that asked for this row fails.
                        throw new TklmDataStoreException(e);
                    }
                    CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                    X509Certificate certificate = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(clearData));
                    klmCertificate.setCertificateMaterial(certificate);
                }
            }

        } catch (SQLException sqle) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqle);
        } catch (CertificateException e) {
            e.printStackTrace();
            // Parse errors are also rethrown as TklmDataStoreException, so an unreadable
            // certificate stops the calling search rather than being skipped.
            throw new TklmDataStoreException(e);
        }

        KmipEntityUtils.appendSinglevaluedAttributes(rs, klmCertificate, columnNameSet);
        KmipEntityUtils.appendMultivaluedAttributes(klmCertificate);

        debug.exit("klmstoreapi", CLASS_NAME, methodName,
                klmCertificate != null ? klmCertificate.toString() : null);

        return klmCertificate;
    }
    /**
     * This method will return an object built from the current "row" of the
     * result set, holding only the UUID and version. It is used to process
     * the information that will be "FOR UPDATE"
     *
     * @param rs
     * @return
     * @throws SQLException
     */

    private KLMCertificate processForUpdateRow(ResultSet rs) throws SQLException {
        // Reads only UUID and VERSION, with no column check, so any other columns in the row are
        // ignored.
        String methodName = "processForUpdateRow(ResultSet)";

        KLMCertificate klmCertificate = new KLMCertificate();

        klmCertificate.setUUID(rs.getString("UUID"));
        klmCertificate.setVersion(rs.getInt("VERSION"));
        debug.exit("klmstoreapi", CLASS_NAME, methodName,
                "UUID=" + klmCertificate.getUUID() + ",Version=" + klmCertificate.getVersion());

        return klmCertificate;
    }

    /**
     * Builds four parallel lists from the certificate's store relations, where index i of each
     * list describes the same relation. For relations to stores ks1 as alias "a" and ks2 as alias
     * "b", the aliases are [a, b] and the store names are [ks1, ks2]. The certificate must be
     * non-null because its UUID is read first.
     */
    private void appendCertKeystoreRelationAttributes(KLMCertificate klmCertificate)
            throws TklmDataStoreException {
        String methodName = "appendCertKeystoreRelationAttributes(klmCertificate)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName);

        CertStoreRelationSearch crs = CertStoreRelationSearch.getInstance();
        KeyStoreMetaDataSearch kystore = KeyStoreMetaDataSearch.getInstance();

        String certId = klmCertificate.getUUID();
        TklmCertStoreRelation[] certRelations = null;
        String keystoreName = null;
        List<String> values = new ArrayList<String>();
        List<String> keystoreNames = new ArrayList<String>();
        List<Integer> devTypes = new ArrayList<Integer>();
        List<String> keystoreUuids = new ArrayList<String>();
        KLMKeyStore kluKey = null;

        certRelations = crs.searchByCertId(certId);

        // For each relation found, collect the key store, alias and device
        // type of the certificate.
        for (int x = 0; certRelations != null && x < certRelations.length; x++) {
            if (certRelations[x] != null) {
                // One key store lookup per relation. If the store no longer resolves, its name is
                // recorded as null while its UUID is still added, which keeps the lists aligned.
                kluKey = kystore.lookup(certRelations[x].getKeyStoreId());
                keystoreName = ((kluKey != null) ? kluKey.getKeyStoreName() : null);
                debug.trace("klmstoreapi", CLASS_NAME, methodName, "keystore name= " + keystoreName);
                keystoreUuids.add(certRelations[x].getKeyStoreId());
                values.add(certRelations[x].getAlias());
                devTypes.add(certRelations[x].getDeviceType());
                keystoreNames.add(keystoreName);
            }
        }

        // All four lists are always set, empty when there are no relations, replacing whatever the
        // certificate held before.
        klmCertificate.setAliases(values);
        klmCertificate.setDeviceTypes(devTypes);
        klmCertificate.setKeyStoreNames(keystoreNames);
        klmCertificate.setKeyStoreUuids(keystoreUuids);

        debug.exit("klmstoreapi", CLASS_NAME, methodName);
    }

    /**
     * Collects the ids of every group the certificate belongs to, skipping null members. The list
     * is set even when it is empty, so calling this twice yields the same content rather than
     * duplicates.
     */
    private void appendGroupAttributes(KLMCertificate klmCertificate)
            throws TklmDataStoreException {
        String methodName = "appendUsageAttributes(klmCertificate)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName);

        GroupMemberSearch grs = GroupMemberSearch.getInstance();

        TklmGroupMember tGroup = null;
        String grouId = null;

        String certId = klmCertificate.getUUID();
        Collection<TklmGroupMember> groupRelations = null;
        List<String> groupIds = new ArrayList<String>();

        // Group membership is found by member id, which is the certificate UUID.
        groupRelations = grs.searchByMemberId(certId);

        // For each relation found, set the group attributes of the
        // certificate.
        if (groupRelations != null) {
            for (Iterator<TklmGroupMember> iter = groupRelations.iterator(); iter.hasNext();) {
                tGroup = iter.next();
                if (tGroup != null) {
                    grouId = tGroup.getGroupId();
                    groupIds.add(grouId);
                }
            }
        }

        klmCertificate.setCertGroupIds(groupIds);
    }

    /**
     * Runs the full SQL that the caller's search parameters produce, after installing the key
     * store predefined filter on that same parameter object. Rows are converted with processRow
     * but get no relation or group data. Null is returned when the statement fails to run.
     */
    @SuppressWarnings("deprecation")
    public Collection<KLMCertificate> searchByFilter(TklmSearchParameters searchParams)
            throws TklmDataStoreException {
        String methodName = "search(searchParams)";

        debug.entry("klmstoreapi", CLASS_NAME, methodName);

        // Changes the caller's searchParams in place, so the predefined filter remains set on that
        // object after this method returns.
        searchParams.setPredefinedFilter(CertificateMetaDataSQLFactory.getInstance().getSQL("cert.query.KeyStoreSelect"));

        // getSQL returns the complete statement, not a fragment, and it is executed as is.
        String filterClause = searchParams.getSQL();

        Statement stmtQuery = null;
        ResultSet rs = null;
        try {
            stmtQuery = Utils.createStatement();
            rs = stmtQuery.executeQuery(filterClause);
        } catch (SQLException sqle) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqle);
        }

        // The first call loads the KMT_CERT columns from DataBaseMetaData and keeps them for all
        // later calls.
        if (s_tableColumns == null) {
            DataBaseMetaData metaData = DataBaseMetaData.getInstance();

            Table table = (Table) metaData.getTableMap().get("KMT_CERT");
            s_tableColumns = new HashSet<TableColumn>(table.getColumns());
        }

        KLMCertificate certificate = null;
        Collection<KLMCertificate> certificates = null;
        Set<String> customSelectAttributeNames = searchParams.getCustomSelectAttributeNames();
        try {
            if (rs == null) {
                return null;
            } else {
                certificates = new ArrayList<KLMCertificate>();
                while (rs.next()) {
                    certificate = processRow(rs);

                    // For custom selects, each extra selected name is read with getObject and
                    // stored as an auxiliary attribute under that same name; names found in the
                    // cached column set are skipped.
                    if (searchParams.hasCustomSelect()) {
                        if (certificate == null) {
                            certificate = new KLMCertificate();
                        }
                        for (String caname : customSelectAttributeNames) {
                            if (s_tableColumns.contains(caname)) {
                                continue;
                            }

                            certificate.addAuxiliaryAttribute(caname, rs.getObject(caname));
                        }
                    }

                    certificates.add(certificate);
                }
            }
        } catch (SQLException sqle) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqle);
        } finally {
            try {
                if (rs != null) {
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException e) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, e);
            }
        }

        debug.exit("klmstoreapi", CLASS_NAME, methodName,
                "certs matched=" + certificates.size());

        return certificates;
    }

    /**
     * Returns true when at least one live, non-pending certificate was created after the last
     * backup or no backup date exists. A query that fails to run gives false.
     */
    public boolean existCertificatesWithNoBackup() throws TklmDataStoreException {
        String methodName = "existCertificatesWithNoBackup()";

        debug.entry("klmstoreapi", CLASS_NAME, methodName);

        boolean exist = false;

        // The query has no placeholders, so an empty parameter set is passed.
        ResultSet rollRS = new Search().executeSQL(EXIST_CERTIFICATES_WITH_NO_BACKUP_SQL_TEMPLATE, new NamedParameters());
        if (rollRS == null) {
            return false;
        }

        try {
            // Only the existence of a first row is checked; the selected UUID is never read.
            exist = rollRS.next();
        } catch (SQLException e) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, e);
        } finally {
            try {
                if (rollRS != null) {
                    rollRS.getStatement().close();
                    rollRS.close();
                    rollRS = null;
                }
            } catch (SQLException e) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, e);
            }
        }

        return exist;
    }

    /**
     * Static so it can be used without the instance, which is why it obtains its own debug handle
     * instead of using the instance field. The conversion keeps milliseconds only, so nanoseconds
     * beyond the millisecond are dropped.
     */
    protected static Date convertToDate(Timestamp tstamp) {
        Date converted = null;
        KMSDebug debug = KMSDebug.getDebug();
        final String METHODNAME = "convertToDate (Timestamp)";

        debug.entry("klmapi", CLASS_NAME, METHODNAME, new Object[]{tstamp});

        if (tstamp != null) {
            converted = new Date(tstamp.getTime());
        }

        debug.exit("klmapi", CLASS_NAME, METHODNAME, converted == null ? null : converted.toString());

        return converted;
    }

    /**
     * Finds a certificate by alias across every key store by joining KMT_CERT with KMT_CERTSTR_RN
     * on UUID. Only the decrypted certificate material is filled in. The alias is not lower-cased
     * here, unlike lookupCertificateByAlias, so the match is on the exact text.
     */
    public KLMCertificate searchCertificateByAlias(String alias) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "selectCertificateByAlias(String)", new Object[]{alias});
        String selectCmd = "select "
        	+ "ALIAS" + ", " + "KEY_DATA";
        selectCmd += " from " + "KMT_CERT" + ", " + "KMT_CERTSTR_RN";
        // String.valueOf turns a null alias into the text "null", which is then searched for as a
        // literal; single quotes are doubled to keep the value inside the SQL literal.
        selectCmd += " where " + "ALIAS" + " = '" + String.valueOf(alias).replace("'", "''") + "'";
        selectCmd += " and " + "KMT_CERT" + "." + "UUID" + "=" + "KMT_CERTSTR_RN" + "."
            + "UUID";

        debug.trace("klmstoreapi", CLASS_NAME, "selectCertificateByAlias(String)",
            "selectCmd=" + selectCmd);

        Statement stmtQuery = null;
        ResultSet resultSet = null;
        try {
            stmtQuery = Utils.createStatement();
            debug.trace("klmstoreapi", CLASS_NAME, "selectCertificateByAlias(String)",
                "selectCmd=" + selectCmd);
            resultSet = stmtQuery.executeQuery(selectCmd);
        } catch (SQLException sqle) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, "selectCertificateByAlias(String)", sqle);

            if (stmtQuery != null) {
                try {
                    // On failure the statement is closed here, because no result set exists
                    // through which the later finally block could reach it.
                    stmtQuery.close();
                } catch (SQLException e) {
                    Utils.defaultSqlExceptionHandler(CLASS_NAME, "selectCertificateByAlias(String)", e);
                }
            }
        }
        if (resultSet == null) {
            debug.exit("klmstoreapi", CLASS_NAME, "selectCertificateByAlias(String)",
                new Object[]{Integer.valueOf(0)});
            return null;
        }

        KLMCertificate klmCertificate = null;
        try {
            // Each row replaces the previous object, so when the alias exists in several stores
            // the last row wins; the SQL has no ORDER BY, so which row that is depends on the
            // database. No rows leaves null.
            while (resultSet.next()) {
                klmCertificate = processCertificateRow(resultSet);
            }
        } catch (SQLException sqle) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, "selectCertificateByAlias(String)", sqle);
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.getStatement().close();
                    resultSet.close();
                    resultSet = null;
                }
            } catch (SQLException e) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, "selectCertificateByAlias(String)", e);
            }
        }

        debug.exit("klmstoreapi", CLASS_NAME, "selectCertificateByAlias(String)",
            "keys matched=");
        return klmCertificate;
    }

    /**
     * Reads only KEY_DATA, decrypts it and parses it as X.509. A decryption failure throws
     * TklmDataStoreException. A parse failure is printed and an object without certificate
     * material is returned, and a null KEY_DATA gives an empty object.
     */
    private KLMCertificate processCertificateRow(ResultSet resultSet)
            throws TklmDataStoreException, SQLException {
        debug.entry("klmstoreapi", CLASS_NAME, "processCertificateRow(ResultSet)");

        KLMCertificate klmCertificate = new KLMCertificate();

        try {

            byte[] certData = resultSet.getBytes("KEY_DATA");
            if (certData != null) {
                byte[] clearData = null;
                try {
                    clearData = EncryptionManager.getInstance().decrypt(certData);
                } catch (EncryptionException e) {
                    debug.trace("klmstoreapi", CLASS_NAME, "processCertificateRow(ResultSet)", e);
                    throw new TklmDataStoreException(e);
                }
                CertificateFactory certFactory;
                try {
                    certFactory = CertificateFactory.getInstance("X.509");
                    X509Certificate certificate = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(clearData));
                    klmCertificate.setCertificateMaterial(certificate);
                } catch (CertificateException e) {
                    e.printStackTrace();
                }
            }
        } catch (SQLException sqle) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, "processCertificateRow(ResultSet)", sqle);
        }
        debug.exit("klmstoreapi", CLASS_NAME, "processCertificateRow(ResultSet)",
            klmCertificate.toString());

        return klmCertificate;
    }
    
    /**
     * Looks up stored certificate material by subject key identifier. The SHA-1 public key
     * identifier is used when present, otherwise the X.509 extension identifier. The value is
     * bound as the single ? parameter. If neither is set, selectCmd stays empty and nothing is
     * bound.
     */
    public KLMCertificate searchCertificateMaterialBySKI(KLMCertificate cert)
            throws TklmDataStoreException {

        String methodName = "searchCertificateMaterialBySKI";
        String selectCmd = "";
        String skiValue = null;
        if (cert.getSha1PubKeySKI() != null) {
            selectCmd = "select KEY_DATA from KMT_CERT, KMT_CERTSTR_RN where SHA1PUBKEY_SKI = ? and "
                    + "KMT_CERT" + "." + "UUID" + "=" + "KMT_CERTSTR_RN" + "." + "UUID";
            // String.valueOf converts the identifier to the text that is compared against the
            // SHA1PUBKEY_SKI column.
            skiValue = String.valueOf(cert.getSha1PubKeySKI());
        } else if (cert.getX509ExtSKI() != null){
            selectCmd = "select KEY_DATA from KMT_CERT, KMT_CERTSTR_RN where X509EXT_SKI = ? and "
                    + "KMT_CERT" + "." + "UUID" + "=" + "KMT_CERTSTR_RN" + "." + "UUID";
            skiValue = String.valueOf(cert.getX509ExtSKI());
        }
        debug.trace("klmstoreapi", CLASS_NAME, methodName, "selectCmd=" + selectCmd);

        PreparedStatement stmtQuery = null;
        ResultSet resultSet = null;
        try {
            stmtQuery = Utils.createPreparedStatement(selectCmd);
            debug.trace("klmstoreapi", CLASS_NAME, methodName, "selectCmd=" + selectCmd);
            // The parameter is bound only when an identifier was chosen, which is always the case
            // whenever selectCmd holds a query.
            if (skiValue != null) {
                stmtQuery.setString(1, skiValue);
            }
            resultSet = stmtQuery.executeQuery();
        } catch (SQLException sqle) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqle);

            if (stmtQuery != null) {
                try {
                    stmtQuery.close();
                } catch (SQLException e) {
                    Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, e);
                }
            }
        }
        if (resultSet == null) {
            debug.exit("klmstoreapi", CLASS_NAME, methodName,
                    new Object[]{Integer.valueOf(0)});
            return null;
        }

        // result is created before reading rows, so a query that ran but matched nothing returns a
        // certificate object with no material, not null.
        KLMCertificate result = new KLMCertificate();
        CertificateFactory certFactory;
        
        try {
            // Each row overwrites the material, so with several matching rows the last decodable
            // one is kept.
            while (resultSet.next()) {
                byte[] certData = resultSet.getBytes("KEY_DATA");
                if (certData != null) {
                    byte[] clearData = null;
                    try {
                        clearData = EncryptionManager.getInstance().decrypt(certData);
                    } catch (EncryptionException e) {
                        debug.trace("klmstoreapi", CLASS_NAME, methodName, e);
                        // Decryption errors abort the lookup, whereas certificate parse errors
                        // below only print and leave the previous material in place.
                        throw new TklmDataStoreException(e);
                    }
                    try {
                        certFactory = CertificateFactory.getInstance("X.509");
                        X509Certificate certificate = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(clearData));
                        result.setCertificateMaterial(certificate);
                    } catch (CertificateException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (SQLException sqle) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqle);
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.getStatement().close();
                    resultSet.close();
                    resultSet = null;
                }
            } catch (SQLException e) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, e);
            }
        }
        // result is never null here, so the branch depends only on whether any material was
        // decoded.
        if (result != null && result.getCertificateMaterial() != null){
        	debug.exit("klmstoreapi", CLASS_NAME, methodName,
                    "Certificate: " + result.getCertificateMaterial().toString());
        } else {
        	debug.exit("klmstoreapi", CLASS_NAME, methodName,
                    "Certificate: " + "null");
        	
        }

        return result;
    }

}
