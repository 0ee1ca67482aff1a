/*
 * Inserts a new key store metadata row and writes the generated identifiers back into the caller's
 * object. create builds the column values through getNamedParametersMap and hands them to the
 * Insert helper for KeyStoreMetaDataEntity's table. It then copies the UUID and VERSION values out
 * of that same parameter set into the key store it returns.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;

class KeyStoreMetaDataFactory {

    private static KeyStoreMetaDataFactory factory = null;
    /**
     * Trace lines are logged under KeyStoreMetaDataEntity's class name, so the factory's entry and
     * exit lines appear alongside the entity's own.
     */
    private static final String CLASS_NAME = KeyStoreMetaDataEntity.class
            .getName();
    private final KMSDebug debug = KMSDebug.getDebug();

    public static KeyStoreMetaDataFactory getInstance() {
        if (factory == null) {
            factory = new KeyStoreMetaDataFactory();
        }
        return factory;
    }

    /**
     * A null key store returns null without an insert; otherwise the same object it was given is
     * returned, now holding the new UUID and version 0.
     */
    public KLMKeyStore create(KLMKeyStore keyStore) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME,
                "create(keyStore)", new Object[]{keyStore});
        if (keyStore == null) {
            debug.exit("klmstoreapi", CLASS_NAME,
                    "create(keyStore)", "Null Parameter. Return null");
            return null;
        }
        Insert dao = new Insert();
        NamedParameters params = getNamedParametersMap(keyStore);
        dao.execute(KeyStoreMetaDataEntity.TABLE_NAME, "",
                params);
        keyStore.setKeyStoreUuid((String) params.getParamValue("UUID"));
        keyStore.setVersion((Integer) params.getParamValue("VERSION"));
        debug.exit("klmstoreapi", CLASS_NAME,
                "create(keyStore)", keyStore);
        return keyStore;
    }

    private NamedParameters getNamedParametersMap(KLMKeyStore keyStore) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME,
                "getNamedParametersMap(keyStore)", new Object[]{keyStore});
        NamedParameters params = new NamedParameters();
        // A new UUID is generated on every call with the "KEYSTORE" argument, and create reads it
        // back from this parameter set after the insert.
        params.addParam("UUID", UUIDFactory.getInstance().createUUID("KEYSTORE"));
        params.addParam(KeyStoreMetaDataEntity.COLUMN_KEYSTORELOCATION,
                keyStore.getKeyStoreLocation());

        // A missing name falls back to the generated UUID, so every row has a name value that
        // delete by name can address.
        String paramValue = keyStore.getKeyStoreName();
        if (paramValue == null) {
            paramValue = (String) params
                    .getParamValue("UUID");
        }
        params.addParam(KeyStoreMetaDataEntity.COLUMN_KEYSTORENAME,
                paramValue);
        char[] pwd = keyStore.getKeyStorePwd();
        // The password column is set only when a password is given; it is stored as a String built
        // from the char array.
        if (pwd != null) {
            params.addParam(KeyStoreMetaDataEntity.COLUMN_KEYSTOREPWD, String.valueOf(pwd));
        }
        params.addParam(KeyStoreMetaDataEntity.COLUMN_KEYSTORETYPE,
                keyStore.getKeyStoreType());

        // The type is lower-cased before the case-sensitive RACF check, so it must not be null
        // here or toLowerCase throws NullPointerException. For non-RACF types USERID is written as
        // null, so any user ID on the object is not stored.
        if (KeyStoreMetaDataEntity.RACFKEYSTORES.contains(keyStore.getKeyStoreType().toLowerCase())) {
            params.addParam(KeyStoreMetaDataEntity.COLUMN_USERID,
                    keyStore.getUserId());
        } else {
            params.addParam(KeyStoreMetaDataEntity.COLUMN_USERID, (String) null);
        }
        // New rows start at version 0, and create then copies that value into the key store.
        params.addParam("VERSION", 0);

        debug.exit("klmstoreapi", CLASS_NAME,
                "getNamedParametersMap(keyStore)", params);
        return params;
    }

}
