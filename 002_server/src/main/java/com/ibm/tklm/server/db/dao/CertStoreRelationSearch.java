/*
 * Reads certificate-to-key-store relation rows from the KMT_CERTSTR_RN table and returns them as
 * TklmCertStoreRelation objects. Each public lookup builds an AND filter of column values and runs
 * it through Search. It then walks the ResultSet, converting each row with processRow. The lookups
 * differ only in their filter columns and in how they shape the result: a single object or null, a
 * collection, or an array or null. Every lookup closes the statement and result set in a finally
 * block and passes any SQLException to Utils.defaultSqlExceptionHandler.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.db.dao.UnexpectedNumberOfCertificatesFoundException;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;
import com.ibm.tklm.server.db.vobjects.TklmCertStoreRelation;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

class CertStoreRelationSearch {
    private static final String className = CertStoreRelationSearch.class
            .getName();
    private final KMSDebug debug = KMSDebug.getDebug();
    /**
     * Shared instance, created by the first getInstance call and returned on every later call.
     */
    private static CertStoreRelationSearch theInstance = null;

    /**
     * Private so that instances come only from getInstance.
     */
    private CertStoreRelationSearch() {
    }

    public static CertStoreRelationSearch getInstance() {
        if (theInstance == null) {
            theInstance = new CertStoreRelationSearch();
        }

        return theInstance;
    }

    /**
     * Returns the single relation whose ALIAS and KEYSTOREID columns equal the two arguments, or
     * null when no row matches; the second argument is compared with the KEYSTOREID column
     * whatever its name suggests.
     */
    public TklmCertStoreRelation searchByAlias(String alias, String tklmKeyStorename)
            throws TklmDataStoreException {
        debug.entry("klmstoreapi", className,
                "searchByAlias (String, String)",
                new Object[] { alias, tklmKeyStorename });

        Search search = new Search();
        NamedParameters parameters = new NamedParameters();
        parameters.addParam("ALIAS", alias);
        parameters.addParam("KEYSTOREID", tklmKeyStorename);

        ResultSet rs = search.searchByANDFilter(
                "KMT_CERTSTR_RN", "",
                parameters);

        // One-element holder; retval[0] stays null unless exactly one row is found.
        TklmCertStoreRelation[] retval = new TklmCertStoreRelation[1];
        try {
            // A capacity of two is enough, because any second row already triggers the exception
            // below.
            Collection<TklmCertStoreRelation> col = new ArrayList<TklmCertStoreRelation>(2);
            while (rs.next()) {
                col.add(processRow(rs));
            }
            // A duplicate match is an error rather than a pick: with 2 matching rows the exception
            // reports 1 expected and 2 found, and the finally block still closes the cursor.
            if (col.size() > 1) {
                UnexpectedNumberOfCertificatesFoundException exp = new UnexpectedNumberOfCertificatesFoundException();
                exp.setCertificatesExpected(1);
                exp.setCertificatesFound(col.size());
                throw (exp);
            }
            if (col.size() > 0) {
                retval[0] = col.iterator().next(); // has to be the only entry in
                // the collection
            }

        } catch (SQLException e) {
            Utils.defaultSqlExceptionHandler(className,
                    "searchByAlias (String, String)", e);
        } finally {
            try {
                if (rs != null) {
                    // The statement is closed before the result set; closing a JDBC statement also
                    // closes its current result set, and doing both in finally releases them even
                    // when the loop throws.
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException e) {
                Utils.defaultSqlExceptionHandler(className,
                        "searchByAlias (String, String)", e);
            }
        }
        debug.exit("klmstoreapi", className, "searchByAlias (String, String)",
                new Object[] { retval[0] });
        return retval[0];
    }

    /**
     * Returns every relation with the given device type id in the given key store, or an empty
     * collection when none match.
     */
    public Collection<TklmCertStoreRelation> searchByDeviceType(int device_type_id, String keyStoreUuid)
            throws TklmDataStoreException {
        debug.entry("klmstoreapi", className,
                "searchByDeviceType (deviceType, keyStoreUuid)",
                new Object[] { Integer.valueOf(device_type_id), keyStoreUuid });

        Search search = new Search();
        NamedParameters parameters = new NamedParameters();
        parameters.addParam("DEVICE_TYPE_ID", device_type_id);
        parameters.addParam("KEYSTOREID", keyStoreUuid);

        ResultSet rs = search.searchByANDFilter(
                "KMT_CERTSTR_RN", "",
                parameters);

        Collection<TklmCertStoreRelation> col = new ArrayList<TklmCertStoreRelation>();
        try {


            while (rs.next()) {
                col.add(processRow(rs));
            }

        } catch (SQLException e) {
            Utils.defaultSqlExceptionHandler(className, "searchByDeviceType "
                    + "(deviceType, keyStoreUuid)", e);
        } finally {
            try {
                if (rs != null) {
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException e) {
                Utils.defaultSqlExceptionHandler(className,
                        "searchByDeviceType (deviceType, keyStoreUuid)", e);
            }
        }
        debug.exit("klmstoreapi", className,
                "searchByDeviceType (deviceType, keyStoreUuid)");
        return col;
    }

    /**
     * Search for all cert store relations containing this certificate id
     *
     * @param uuid id of certificate
     * @return an array of all cert store relations containing this certificate id
     * @throws TklmDataStoreException
     */
    public TklmCertStoreRelation[] searchByCertId(String uuid)
            throws TklmDataStoreException {
        debug.entry("klmstoreapi", className,
                "searchByCertId (String)",
                new Object[] { uuid });

        Search search = new Search();
        NamedParameters parameters = new NamedParameters();
        parameters.addParam("UUID", uuid);
        ResultSet rs = search.searchByANDFilter(
                "KMT_CERTSTR_RN", "",
                parameters);

        // Stays null when nothing matches, so callers must check for null rather than for an empty
        // array.
        TklmCertStoreRelation[] retval = null;
        try {
            Collection<TklmCertStoreRelation> col = new ArrayList<TklmCertStoreRelation>();
            while (rs.next()) {
                col.add(processRow(rs));
            }
            if (col.size() > 0) {
                // Copies the rows into the array in the order the result set returned them.
                retval = new TklmCertStoreRelation[col.size()];
                Iterator<TklmCertStoreRelation> iter = col.iterator();
                int index=0;
                while (iter.hasNext()) {
                    retval[index] = iter.next();
                    index++;
                }
            }

        } catch (SQLException e) {
            Utils.defaultSqlExceptionHandler(className,
                    "searchByCertId (String)", e);
        } finally {
            try {
                if (rs != null) {
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException e) {
                Utils.defaultSqlExceptionHandler(className,
                        "searchByCertId (String)", e);
            }
        }
        debug.exit("klmstoreapi", className, "searchByCertId (String)",
                new Object[] { retval });
        return retval;
    }

    /**
     * Maps the row at the current cursor position onto a new value object; it does not advance the
     * cursor, so the caller must already have called next(). Only these four columns are read.
     */
    private TklmCertStoreRelation processRow(ResultSet rs)
            throws SQLException {
        debug.entry("klmstoreapi", className, "processRow(ResultSet)");

        TklmCertStoreRelation vo = new TklmCertStoreRelation();

        vo.setDeviceType(rs.getInt("DEVICE_TYPE_ID"));

        vo.setAlias(rs.getString("ALIAS"));

        vo.setKeyStoreId(rs.getString("KEYSTOREID"));

        vo.setUuid(rs.getString("UUID"));

        debug.exit("klmstoreapi", className, "processRow(ResultSet)",
                new Object[] { vo });

        return vo;
    }

}
