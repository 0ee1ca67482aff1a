/*
 * Stores and reads Application Specific Information values of managed objects, one row per value
 * keyed by object UUID and INDEX_ID and holding a namespace and an identifier. Creation is handed
 * to ApplicationSpecificInformationFactory and lookup to ApplicationSpecificInformationSearch.
 * Delete and update address one row through the UUID plus the index of the attribute's first
 * entry, while deleteByUuid removes every row of the object. update rereads the whole attribute
 * after writing, so the caller gets every stored value back.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation.ApplicationSpecificInformationValue;
import com.ibm.tklm.server.db.dao.TklmEntity;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

import java.util.Iterator;

/**
 * CRUD operations for the Application Specific Information attribute.
 * 
 */
public class ApplicationSpecificInformationEntity extends TklmEntity {

    /**
     * APP_INFO receives the value's identifier and APP_NAMESPACE its namespace, as update writes
     * them.
     */
    public static final String TABLE_NAME = "KMT_KMIP_ATTR_APPINFO";
    public static final String COLUMN_MANAGED_OBJECT_UUID = "MANAGED_OBJECT_UUID";
    public static final String COLUMN_APP_NAMESPACE = "APP_NAMESPACE";
    public static final String COLUMN_APP_INFO = "APP_INFO";
    public static final String COLUMN_INDEX = "INDEX_ID";

    private static final String CLASS_NAME = ApplicationSpecificInformationEntity.class.getName();

    private final KMSDebug debug = KMSDebug.getDebug();

    private static ApplicationSpecificInformationEntity theInstance = null;

    /**
     * default constructor
     */
    private ApplicationSpecificInformationEntity() {
        // Empty
    }

    /**
     * Returns the one shared instance, built on the first call; callers hold no per-call state in
     * it.
     */
    public static ApplicationSpecificInformationEntity getInstance() {
        if (theInstance == null) {
            theInstance = new ApplicationSpecificInformationEntity();
        }
        return theInstance;
    }

    /**
     * Hands inserting to ApplicationSpecificInformationFactory and returns what it reports,
     * logging the call on entry and exit.
     */
    public ApplicationSpecificInformation create(String uuid,
            ApplicationSpecificInformation applicationSpecificInformation)
            throws TklmDataStoreException {
        debug.entry("klmstoreapi",
                CLASS_NAME,
                "create(String, ApplicationSpecificInformation)",
                new Object[]{uuid, applicationSpecificInformation});

        ApplicationSpecificInformation result = ApplicationSpecificInformationFactory.getInstance()
                .create(uuid, applicationSpecificInformation);
        debug.exit(
                "klmstoreapi",
                CLASS_NAME,
                "create(String, ApplicationSpecificInformation)",
                result);
        return result;
    }

    /**
     * Fetches all values stored for the object through ApplicationSpecificInformationSearch.
     */
    public ApplicationSpecificInformation lookup(String uuid)
            throws TklmDataStoreException {
        debug.entry("klmstoreapi",
                CLASS_NAME, 
                "lookup(String)", 
                new Object[]{uuid});
        ApplicationSpecificInformation retValue = ApplicationSpecificInformationSearch.getInstance()
                .lookup(uuid);
        debug.exit("klmstoreapi",
                CLASS_NAME, 
                "lookup(String)", 
                retValue);
        return retValue;
    }

    public void delete(String uuid,
            ApplicationSpecificInformation applicationSpecificInformation)
            throws TklmDataStoreException {
        debug.entry("klmstoreapi",
                CLASS_NAME, 
                "delete(String, ApplicationSpecificInformation)", 
                new Object[]{uuid, applicationSpecificInformation});
        // Removes only the row matching both the UUID and the first entry's index, which is 0 when
        // that index is null.
        new Delete().deleteByANDFilter(TABLE_NAME, null,
                getNamedParametersMap(uuid, applicationSpecificInformation));
        debug.exit("klmstoreapi",
                CLASS_NAME, 
                "delete(String, ApplicationSpecificInformation)");

    }

    public ApplicationSpecificInformation update(String uuid,
            ApplicationSpecificInformation applicationSpecificInformation)
            throws TklmDataStoreException {
        debug.entry("klmstoreapi",
                CLASS_NAME, 
                "update(String, ApplicationSpecificInformation)", 
                new Object[]{uuid, applicationSpecificInformation});
        ApplicationSpecificInformation info = null;
        NamedParameters updateParamsMap = new NamedParameters();
        // Only the first entry is used, both for the new column values and for choosing the row;
        // the attribute must hold at least one entry.
        IndexedAttributeValue iav = applicationSpecificInformation.getEntryAt(0);
        // Both columns are rewritten, so namespace and identifier change together; an entry at
        // index 2 updates only the row with INDEX_ID 2 for this UUID.
        updateParamsMap.addParam(COLUMN_APP_INFO, ((ApplicationSpecificInformationValue) iav.getAVI()).getIdentifier());
        updateParamsMap.addParam(COLUMN_APP_NAMESPACE, ((ApplicationSpecificInformationValue) iav.getAVI()).getNamespace());
        new Update().execute(TABLE_NAME, null, updateParamsMap,
                getNamedParametersMap(uuid, applicationSpecificInformation));
        // Rereads after the write, so the result holds every stored value of the object, not only
        // the changed one.
        info = ApplicationSpecificInformationSearch.getInstance().lookup(uuid);
        debug.exit("klmstoreapi",
                CLASS_NAME, 
                "update(String, ApplicationSpecificInformation)", 
                info);
        return info;
    }

    public void deleteByUuid(String uuid) throws TklmDataStoreException {
        debug.entry("klmstoreapi",
                CLASS_NAME, 
                "deleteByUuid(String)", 
                new Object[]{uuid});
        NamedParameters deleteParamsMap = new NamedParameters();
        deleteParamsMap.addParam(COLUMN_MANAGED_OBJECT_UUID, uuid);
        // The filter holds only the UUID, so rows at every index are removed.
        new Delete().deleteByANDFilter(TABLE_NAME, null, deleteParamsMap);

        debug.exit("klmstoreapi",
                CLASS_NAME, 
                "deleteByUuid(String)", 
                uuid);

    }

    // ------------------------------------------------------------------------
    // -- Private member functions ----------------------------------------
    // ------------------------------------------------------------------------

    private NamedParameters getNamedParametersMap(String uuid,
            ApplicationSpecificInformation applicationSpecificInformation) {
        debug.entry("klmstoreapi",
                CLASS_NAME,
                "getNamedParametersMap(String, ApplicationSpecificInformation)");
        NamedParameters retValue = new NamedParameters();
        retValue.addParam(COLUMN_MANAGED_OBJECT_UUID, uuid);
        int index = 0;
        Iterator<IndexedAttributeValue> itr = applicationSpecificInformation.getIterator();
        /*
         * only the index of the first value is needed
         */
        IndexedAttributeValue iav = itr.next();
        // A value without an index filters on 0, so it matches the row stored at index 0.
        Integer idx = iav.getIndex();
        if (idx != null) {
            index = idx.intValue();
        }
        retValue.addParam(COLUMN_INDEX, index);
        debug.exit("klmstoreapi",
                CLASS_NAME,
                "getNamedParametersMap(String, ApplicationSpecificInformation)");
        return retValue;
    }
}
