/*
 * Keeps the key store metadata table behind one shared instance that other data-access code calls
 * into. Creation goes to KeyStoreMetaDataFactory, lookups and listing go to
 * KeyStoreMetaDataSearch, and field updates go to KeyStoreMetaDataUpdate. This class adds
 * null-argument short cuts and entry and exit tracing around each of those calls. Deleting a key
 * store is done here directly: it first issues deletes against many related tables, then resets
 * device aliases through the device classes, and only then removes the key store row, reporting an
 * unknown name as ObjectDoesNotExistException.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class KeyStoreMetaDataEntity extends TklmEntity {

    private static final String CLASS_NAME = KeyStoreMetaDataEntity.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();

    /**
     * Table holding one row per key store; the column names below, plus the UUID and VERSION
     * columns, are written by the factory and read by the search class.
     */
    public static final String TABLE_NAME = "KMT_KEYSTR";

    public static final String COLUMN_KEYSTORELOCATION = "KEYSTORELOCATION";
    public static final String COLUMN_KEYSTOREPWD = "KEYSTOREPWD";
    public static final String COLUMN_KEYSTORETYPE = "KEYSTORETYPE";
    public static final String COLUMN_KEYSTORENAME = "KEYSTORENAME";
    public static final String COLUMN_USERID = "USERID";

    /**
     * Column used to pick the row when a key store is deleted by name.
     */
    public static final String NAME_COLUMN = COLUMN_KEYSTORENAME;

    /**
     * Key store types for which the user ID column is stored and read back; every other type is
     * written with a null user ID and has it left unset when read.
     */
    public static enum RACFKEYSTORES {
        JCERACFKS("jceracfks"), JCECCARACFKS("jceccaracfks");

        private final String name;

        /**
         * Filled once by the static block from each constant's lowercase name. The check is
         * case-sensitive, so callers lower-case the type first, for example "JCERACFKS" becomes
         * "jceracfks", which matches.
         */
        private static Set<String> ksnames = null;

        private RACFKEYSTORES(String str) {
            this.name = str;
        }

        static {
            ksnames = new HashSet<String>();
            RACFKEYSTORES[] keyStores = values();
            for (RACFKEYSTORES keyStore : keyStores) {
                String name = keyStore.name;
                ksnames.add(name);
            }
        }

        public static boolean contains(String name) {
            return ksnames.contains(name);
        }
    };

    /**
     * Created on the first getInstance call and returned to every later caller; the constructor is
     * private, so getInstance is the only way to obtain it.
     */
    private static KeyStoreMetaDataEntity theInstance = null;

    private KeyStoreMetaDataEntity() {

    }

    public static KeyStoreMetaDataEntity getInstance() {
        if (theInstance == null) {
            theInstance = new KeyStoreMetaDataEntity();
        }
        return theInstance;
    }

    @Override
    public KLMKeyStore create(KLMKeyStore keyStore) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME,
                "create(keyStore)", new Object[]{keyStore});

        KLMKeyStore keyStoreMetaData = null;

        /**
         * Create key store meta data from the provided
         * key store object.
         */
        keyStoreMetaData = KeyStoreMetaDataFactory.getInstance()
                .create(keyStore);

        debug.exit("klmstoreapi", CLASS_NAME,
                "create(keyStore)", keyStoreMetaData);

        return keyStoreMetaData;
    }

    public void delete(final String keyStoreName)
            throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME,
                "delete(keyStoreName)", new Object[]{keyStoreName});
        NamedParameters params = new NamedParameters();
        // A null name returns before any table is touched, so no dependent rows are removed and no
        // exception is raised.
        if (keyStoreName == null) {
            debug.exit("klmstoreapi", CLASS_NAME,
                    "delete(keyStoreName)", "Null Parameters");
            return;
        }


        Delete dao = new Delete();
        // These first two deletes run while the parameter set is still empty; MEMBERTYPE is only
        // added to it afterwards, so these calls carry no filter values.
        dao.deleteByANDFilter("KMT_KEY", "", params);
        dao.deleteByANDFilter("KMT_CERT", "", params);
        params.addParam("MEMBERTYPE", 1);
        dao.deleteByANDFilter("KMT_GROUP_MEMBERS", "", params);
        // A fresh parameter set means the second group-member delete filters on MEMBERTYPE 2
        // alone, rather than having it added onto the set that already holds MEMBERTYPE 1.
        NamedParameters params2 = new NamedParameters();
        params2.addParam("MEMBERTYPE", 2);
        dao.deleteByANDFilter("KMT_GROUP_MEMBERS", "", params2);
        // One empty parameter set is shared by all of the KMIP attribute and object table deletes
        // that follow.
        NamedParameters params3 = new NamedParameters();
        dao.deleteByANDFilter("KMT_KMIP_ATTR_APPINFO", "", params3);
        dao.deleteByANDFilter("KMT_KMIP_ATTR_CERTISSUER", "", params3);
        dao.deleteByANDFilter("KMT_KMIP_ATTR_CERTSUBJECT", "", params3);
        dao.deleteByANDFilter("KMT_KMIP_ATTR_CRYPTOPARAMS", "", params3);
        dao.deleteByANDFilter("KMT_KMIP_ATTR_CUSTOM", "", params3);
        dao.deleteByANDFilter("KMT_KMIP_ATTR_DIGEST", "", params3);
        dao.deleteByANDFilter("KMT_KMIP_OBJECT_SECRET_DATA", "", params3);
        dao.deleteByANDFilter("KMT_KMIP_OBJECT_TEMPLATE", "", params3);
        dao.deleteByANDFilter("KMT_KMIP_ATTR_LINK", "", params3);
        dao.deleteByANDFilter("KMT_KMIP_GLOBAL_NAMES", "", params3);
        dao.deleteByANDFilter("KMT_KMIP_ATTR_NAME", "", params3);
        dao.deleteByANDFilter("KMT_KMIP_ATTR_OBJECTGROUP", "", params3);
        // Delete the attributes in the DeviceTypeAttributes table
        NamedParameters aliasparams1 = new NamedParameters();
        // Each attribute name gets its own parameter set, so every delete below filters on a
        // single ATTR_NAME value.
        aliasparams1.addParam("ATTR_NAME", "drive.default.alias1");
        NamedParameters aliasparams2 = new NamedParameters();
        aliasparams2.addParam("ATTR_NAME", "drive.default.alias2");
        NamedParameters SymmetricKeyParams = new NamedParameters();
        SymmetricKeyParams.addParam("ATTR_NAME", "symmetricKeySet");
        dao.deleteByANDFilter("KMT_DEVICE_TYPE_ATTRIBUTES", "", aliasparams1);
        dao.deleteByANDFilter("KMT_DEVICE_TYPE_ATTRIBUTES", "", aliasparams2);
        dao.deleteByANDFilter("KMT_DEVICE_TYPE_ATTRIBUTES", "", SymmetricKeyParams);

        // Reset the aliases of every device
        DeviceMetaDataEntity deviceMetaData = DeviceMetaDataEntity.getInstance();
        DeviceMetaDataUpdate deviceUpd = DeviceMetaDataUpdate.getInstance();
        Collection allDevices = deviceMetaData.searchAll();
        if (allDevices != null && allDevices.size() > 0) {
            Iterator iter = allDevices.iterator();
            while (iter.hasNext()) {
                // Each device is given a new, otherwise blank device object that carries only its
                // current version; updateAliases receives it together with the device UUID.
                KLMDevice device = (KLMDevice) iter.next();
                KLMDevice theDevice = new KLMDevice();
                theDevice.setVersion(device.getVersion());
                deviceUpd.updateAliases(device.getDeviceUuid(), theDevice);
            }
        }
        
        // Delete the keystore meta data from database using the DAO Module
        int count = dao.delete(TABLE_NAME, "", NAME_COLUMN,
                keyStoreName);

        // The key store row is removed last, after the dependent tables and device aliases. Zero
        // deleted rows means no key store had that name, and this is reported as
        // ObjectDoesNotExistException carrying the name, although the earlier deletes and alias
        // resets have already run by then.
        if (count == 0) {
            ObjectDoesNotExistException e = new ObjectDoesNotExistException();
            e.setObjectName(keyStoreName);
            e.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEYSTORE);
            throw e;
        }
        debug.exit("klmstoreapi", CLASS_NAME,
                "delete(keyStoreName)");
        return;
    }

    @Override
    public KLMKeyStore update(KLMKeyStore keyStore)
            throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME,
                "delete(keyStoreName)", new Object[]{keyStore});
        if (keyStore == null) {
            debug.exit("klmstoreapi", CLASS_NAME,
                    "delete(keyStoreName)", "Null parameters");
            return keyStore;
        }
        KLMKeyStore updatedKeyStore = new KLMKeyStore();
        debug.exit("klmstoreapi", CLASS_NAME,
                "delete(keyStoreName)", updatedKeyStore);
        return updatedKeyStore;
    }

    /**
     * Returns null for a null UUID without querying; otherwise the search class throws
     * ObjectDoesNotExistException when no row has that UUID.
     */
    @Override
    public KLMKeyStore lookup(String uuid) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME,
                "lookup(keyStoreId)", new Object[]{uuid});
        if (uuid == null) {
            debug.exit("klmstoreapi", CLASS_NAME,
                    "lookup(keyStoreId)", "Null parameters");
            return null;
        }
        KLMKeyStore keyStore = KeyStoreMetaDataSearch.getInstance()
                .lookup(uuid);
        debug.exit("klmstoreapi", CLASS_NAME,
                "lookup(keyStoreId)", keyStore);
        return keyStore;
    }

    /**
     * A null name gives null at once. An unknown name also gives null, because the search class
     * returns slot zero of its result array, and that slot stays null when no row matched.
     */
    @Override
    public KLMKeyStore searchByName(String name) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME,
                "searchByName(keyStoreName)", new Object[]{name});
        if (name == null) {
            debug.exit("klmstoreapi", CLASS_NAME,
                    "searchByName(keyStoreName)", "Null parameters");
            return null;
        }
        KLMKeyStore keyStore = KeyStoreMetaDataSearch.getInstance()
                .searchByName(name);
        debug.exit("klmstoreapi", CLASS_NAME,
                "searchByName(keyStoreName)", keyStore);
        return keyStore;
    }

    /**
     * Returns null rather than an empty array when the table has no rows, and returns at most 200
     * key stores.
     */
    @Override
    public KLMKeyStore[] searchAll() throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME,
                "searchAll()");
        KLMKeyStore[] allKeyStores = KeyStoreMetaDataSearch.getInstance()
                .searchAll();
        debug.exit("klmstoreapi", CLASS_NAME,
                "searchAll()", allKeyStores);
        return allKeyStores;
    }

    /**
     * Passes the UUID and the new values to KeyStoreMetaDataUpdate; if either argument is null, it
     * returns without updating anything and without an error.
     */
    public void update(String uuid, KLMKeyStore roContainer) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME,
                "update (String, KLMCertificate)", new Object[]{uuid, roContainer});
        if (uuid == null || roContainer == null) {
            debug.exit("klmstoreapi", CLASS_NAME,
                    "update (String, KLMCertificate)", "Null Parameters");
            return;
        }
        KeyStoreMetaDataUpdate.getInstance().update(uuid, roContainer);
        debug.exit("klmstoreapi", CLASS_NAME,
                "update (String, KLMCertificate)");
    }
}
