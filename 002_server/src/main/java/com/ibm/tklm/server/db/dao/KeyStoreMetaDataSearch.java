/*
 * Reads key store metadata rows into KLMKeyStore objects for the entity class. Each query method
 * asks the Search helper for a ResultSet on the key store table. processResultSet then turns the
 * rows into a fixed array of 200 slots, filled from the front and null after the last row, and
 * closes the statement and the result set. searchByName and lookup take slot zero, searchAll trims
 * the array to its filled prefix, and lookupForUpdate reads only UUID and VERSION from a single
 * row.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

class KeyStoreMetaDataSearch {

    /**
     * Upper bound on the rows that processResultSet reads. With 250 matching rows, only the first
     * 200 are returned and the rest are never read.
     */
    private static final int MAX_KEYSTORE_COUNT = 200;
    private static final String CLASS_NAME = KeyStoreMetaDataSearch.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();

    private static KeyStoreMetaDataSearch theInstance = null;

    private KeyStoreMetaDataSearch() {

    }

    public static KeyStoreMetaDataSearch getInstance() {
        if (theInstance == null) {
            theInstance = new KeyStoreMetaDataSearch();
        }
        return theInstance;
    }

    public KLMKeyStore searchByName(String name)
            throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME,
                "searchByName (keyStoreName)", new Object[]{name});
        // A null name returns null without a query and without the exit trace.
        if (name == null) {
            return null;
        }
        Search search = new Search();
        ResultSet rs = search.searchByName(
                KeyStoreMetaDataEntity.TABLE_NAME, "",
                KeyStoreMetaDataEntity.COLUMN_KEYSTORENAME, name);
        // Only the first matching row is returned. If no row has the name, slot zero is still null
        // and null is returned rather than an exception.
        KLMKeyStore[] keyStores = processResultSet(rs);
        debug.exit("klmstoreapi", CLASS_NAME,
                "searchByName (keyStoreName)", keyStores[0]);
        return keyStores[0];
    }

    public KLMKeyStore lookup(String id)
            throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME,
                "searchById (keyStoreId)", new Object[]{id});
        if (id == null) {
            return null;
        }
        Search search = new Search();
        // The name search helper is reused with "UUID" as the column, so this matches on the UUID
        // column.
        ResultSet rs = search.searchByName(
                KeyStoreMetaDataEntity.TABLE_NAME, "",
                "UUID", id);
        KLMKeyStore[] keyStores = processResultSet(rs);
        // Unlike searchByName, a missing row here becomes ObjectDoesNotExistException carrying the
        // UUID.
        if (keyStores != null && keyStores[0] != null) {
            debug.exit("klmstoreapi", CLASS_NAME,
                    "searchById (keyStoreId)", keyStores[0]);
            return keyStores[0];
        }
        ObjectDoesNotExistException e = new ObjectDoesNotExistException();
        e.setObjectUUID(id);
        e.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEYSTORE);
        throw e;
    }

    public KLMKeyStore[] searchByType(String type) {
        throw new UnsupportedOperationException();
    }

    public KLMKeyStore[] searchAll() throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME,
                "searchAll()");
        KLMKeyStore[] keyStores = null;
        Search search = new Search();
        ResultSet rs = search.searchAll(KeyStoreMetaDataEntity.TABLE_NAME, "");
        int count = 0;
        KLMKeyStore[] resultKeyStores = processResultSet(rs);
        // Counting stops at the first null slot, which marks the end because rows are stored from
        // index zero without gaps. With 3 rows, count is 3 and a 3-element array is copied.
        for (int i = 0; i < resultKeyStores.length; i++) {
            if (resultKeyStores[i] != null) {
                count++;
            } else {
                break;
            }
        }
        // With no rows, count stays 0 and keyStores stays null, so callers get null rather than an
        // empty array.
        if (count > 0) {
            keyStores = new KLMKeyStore[count];

            for (int i = 0; i < count; i++) {
                keyStores[i] = resultKeyStores[i];
            }
        }
        debug.exit("klmstoreapi", CLASS_NAME,
                "searchAll()", keyStores);
        return keyStores;
    }

    /**
     * A helper method to get key Store data from the result set
     *
     * @param rs - ResultSet to read the key stores from
     * @return Array of keyStores meta data
     */
    private KLMKeyStore[] processResultSet(ResultSet rs)
            throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "processResultSet(rs)");

        // Every slot starts as null; callers rely on the first null slot to mark the end of the
        // rows.
        KLMKeyStore[] keyStore = new KLMKeyStore[MAX_KEYSTORE_COUNT];

        //Initialize.
        for (int i = 0; i < keyStore.length; i++) {
            keyStore[i] = null;
        }

        try {
            int i = 0;
            while (rs.next()) {
                keyStore[i] = new KLMKeyStore();
                keyStore[i].setKeyStoreUuid(rs.getString("UUID"));
                keyStore[i].setKeyStoreName(rs.getString(KeyStoreMetaDataEntity.COLUMN_KEYSTORENAME));
                keyStore[i].setKeyStoreLocation(rs.getString(KeyStoreMetaDataEntity.COLUMN_KEYSTORELOCATION));
                String strPwd = rs.getString(KeyStoreMetaDataEntity.COLUMN_KEYSTOREPWD);
                if (strPwd != null) {
                    keyStore[i].setKeyStorePwd(strPwd.toCharArray());
                } else {
                    keyStore[i].setKeyStorePwd((char[]) null);
                }
                String strStoreType = rs.getString(KeyStoreMetaDataEntity.COLUMN_KEYSTORETYPE);
                keyStore[i].setKeyStoreType(strStoreType);
                // The stored type is lower-cased for the RACF check, so a row with a null type
                // would throw NullPointerException here. The user ID is read only for RACF types
                // and is left unset otherwise.
                if (KeyStoreMetaDataEntity.RACFKEYSTORES.contains(strStoreType.toLowerCase())) {
                    keyStore[i].setUserId(rs.getString(KeyStoreMetaDataEntity.COLUMN_USERID));
                }
                keyStore[i].setVersion(rs.getInt("VERSION"));
                i++;
                // Stops after the 200th row, so the index never runs past the end of the array.
                if (i == MAX_KEYSTORE_COUNT) {
                    break;
                }
            }
        } catch (SQLException ex) {
            // SQL errors go to the shared handler; if that handler returns normally, the array
            // filled so far is still returned.
            Utils.defaultSqlExceptionHandler(CLASS_NAME, "processResultSet(rs)", ex);
        } finally {
            try {
                if (rs != null) {
                    // This runs in the finally block, so the statement and then the result set are
                    // closed whether or not reading failed.
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException ex) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, "processResultSet(rs)", ex);
            }
        }
        debug.exit("klmstoreapi", CLASS_NAME, "processResultSet(rs)", keyStore);
        return keyStore;
    }

    /**
     * Uses the Search helper's lookupForUpdate for the given UUID and reads only the first row.
     * With no row it throws ObjectDoesNotExistException; that is not an SQLException, so it passes
     * the catch and leaves the method after the finally block has closed the statement.
     */
    public KLMKeyStore lookupForUpdate(String uuid) throws TklmDataStoreException {
        String methodName = "lookupForUpdate (String)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{uuid});

        Search search = new Search();
        ResultSet rs = search.lookupForUpdate(
                KeyStoreMetaDataEntity.TABLE_NAME, "", uuid);
        KLMKeyStore keyStore = null;
        try {
            if (rs.next()) {
                keyStore = processForUpdateRow(rs);
            } else {
                debug.exit("klmstoreapi", CLASS_NAME,
                        methodName, "KeyStore with uuid " + uuid + "does not exist.");
                ObjectDoesNotExistException ex = new ObjectDoesNotExistException();
                ex.setObjectUUID(uuid);
                ex.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEYSTORE);
                throw ex;
            }
        } catch (SQLException ex) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, ex);
        } finally {
            try {
                if (rs != null) {
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException ex) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, ex);
            }
        }
        debug.exit("klmstoreapi", CLASS_NAME, methodName, keyStore.toString());
        return keyStore;
    }

    /**
     * Copies only UUID and VERSION from the current row and leaves every other field of the
     * returned key store unset; the caller must already have moved the cursor onto a row.
     */
    private KLMKeyStore processForUpdateRow(ResultSet rs) throws SQLException {
        String methodName = "processForUpdateRow(ResultSet)";

        // Read the result for update set
        KLMKeyStore co = new KLMKeyStore();
        co.setKeyStoreUuid(rs
                .getString("UUID"));
        co.setVersion(rs.getInt("VERSION"));
        debug.exit("klmstoreapi", CLASS_NAME, methodName,
                "UUID=" + co.getKeyStoreUuid() + ",Version=" + co.getVersion());
        return co;
    }
}
