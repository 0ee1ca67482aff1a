/*
 * Stores and reads the Alternative Name attribute values of managed objects in one table, with one
 * row per value keyed by the object's UUID and a per-object INDEX_ID. Inserts go through
 * AlternativeNameFactory, which chooses the free indexes. Reads go through AlternativeNameSearch,
 * which rebuilds the attribute in index order. Delete and update address a single row by pairing
 * the UUID with the index of the first entry of the supplied attribute, while deleteByUuid drops
 * every row of an object.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.AlternativeName;
import com.ibm.tklm.common.vobjects.kmip.attributes.AlternativeName.AlternativeNameValue;
import com.ibm.tklm.server.db.dao.TklmEntity;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

import java.util.Iterator;

/**
 * CRUD operations for the Alternative Name attribute.
 * 
 */
public class AlternativeNameEntity extends TklmEntity {

    /**
     * The table and column names are public so AlternativeNameFactory and AlternativeNameSearch
     * build their SQL from the same constants, and a rename here changes the queries of all three
     * classes.
     */
    public static final String TABLE_NAME = "KMT_KMIP_ATTR_ALTERNATIVE_NAME";
    public static final String COLUMN_INDEX = "INDEX_ID";
    public static final String COLUMN_ATTR_NAME = "ALTERNATIVE_NAME";
    public static final String COLUMN_MANAGED_OBJECT_UUID = "MANAGED_OBJECT_UUID";
    public static final String COLUMN_TYPE = "TYPE";

    private static final String CLASS_NAME = AlternativeNameEntity.class.getName();

    private final KMSDebug debug = KMSDebug.getDebug();

    private static AlternativeNameEntity theInstance = null;

    /**
     * default constructor
     */
    private AlternativeNameEntity() {
        // Empty
    }

    /**
     * Returns the one shared instance, built on the first call; the class keeps no per-call state,
     * so every caller goes through the same object.
     */
    public static AlternativeNameEntity getInstance() {
        if (theInstance == null) {
            theInstance = new AlternativeNameEntity();
        }
        return theInstance;
    }

    /**
     * Hands index selection and inserting to AlternativeNameFactory and returns its result, which
     * pairs each value with the index it was written at; a null attribute yields null.
     */
    public AlternativeName create(String uuid,
            AlternativeName alternativeName)
            throws TklmDataStoreException {
        debug.entry("klmstoreapi",
                CLASS_NAME, 
                "create(String, AlternativeName)", 
                new Object[]{uuid, alternativeName});

        AlternativeName result = AlternativeNameFactory.getInstance()
                .create(uuid, alternativeName);
        
        debug.exit("klmstoreapi",
                CLASS_NAME, 
                "create(String, AlternativeName)", 
                result);

        return result;
    }

    /**
     * Returns every stored value of the object in ascending index order, or null when the object
     * has none.
     */
    public AlternativeName lookup(String uuid)
            throws TklmDataStoreException {
        debug.entry("klmstoreapi",
                CLASS_NAME,
                "lookup(String)", 
                new Object[]{uuid});
        AlternativeName alternativeName = AlternativeNameSearch.getInstance()
                .lookup(uuid);
        debug.exit("klmstoreapi",
                CLASS_NAME,
                "lookup(String)", 
                alternativeName);
        return alternativeName;
    }

    public void delete(String uuid,
            AlternativeName alternativeName)
            throws TklmDataStoreException {
        debug.entry("klmstoreapi",
                CLASS_NAME, 
                "delete(String, ObjectGroup)", 
                new Object[]{uuid, alternativeName});
        // The AND filter matches only the row whose UUID and INDEX_ID both match, so one value is
        // removed rather than the whole attribute.
        new Delete().deleteByANDFilter(TABLE_NAME, null, getNamedParametersMap(uuid, alternativeName));
        debug.exit("klmstoreapi",
                CLASS_NAME, 
                "delete(String, ObjectGroup)");

    }

    /**
     * Replaces the text of one stored value: the row is chosen by UUID and the first entry's
     * index, and only the name column is written.
     */
    public AlternativeName update(String uuid,
            AlternativeName alternativeName)
            throws TklmDataStoreException {
        debug.entry("klmstoreapi",
                CLASS_NAME, 
                "update(String, AlternativeName)", 
                new Object[]{uuid, alternativeName});
        AlternativeName altName = null;
        NamedParameters updateParamsMap = new NamedParameters();
        // Only the first entry is read, so any further entries in the argument are ignored; the
        // attribute must hold at least one entry.
        IndexedAttributeValue iav = alternativeName.getEntryAt(0);
        AlternativeNameValue anv = (AlternativeNameValue) iav.getAVI();
        updateParamsMap.addParam(COLUMN_ATTR_NAME, anv.getValue());
        new Update().execute(TABLE_NAME, null, updateParamsMap, getNamedParametersMap(uuid, alternativeName));
        // Rereads the object after the write so the caller gets every stored value, not just the
        // changed row.
        altName = AlternativeNameSearch.getInstance().lookup(uuid);
        debug.exit("klmstoreapi",
                CLASS_NAME, 
                "update(String, AlternativeName)", 
                altName);
        return altName;
    }

    /**
     * The filter holds only the UUID, so rows at every index are removed.
     */
    public void deleteByUuid(String uuid) throws TklmDataStoreException {
        debug.entry("klmstoreapi",
                CLASS_NAME, 
                "deleteByUuid(String)", 
                new Object[]{uuid});
        NamedParameters deleteParamsMap = new NamedParameters();
        deleteParamsMap.addParam(COLUMN_MANAGED_OBJECT_UUID, uuid);


        new Delete().deleteByANDFilter(TABLE_NAME, null,
                deleteParamsMap);
        debug.exit("klmstoreapi",
                CLASS_NAME, 
                "deleteByUuid(String)", 
                uuid);
    }

    // ------------------------------------------------------------------------
    // -- Private member functions ----------------------------------------
    // ------------------------------------------------------------------------

    private NamedParameters getNamedParametersMap(String uuid, AlternativeName alternativeName) {
        debug.entry("klmstoreapi",
                CLASS_NAME,
                "getNamedParametersMap(String, ObjectGroup)");
        NamedParameters retValue = new NamedParameters();
        retValue.addParam(COLUMN_MANAGED_OBJECT_UUID, uuid);
        int index = 0;
        Iterator<IndexedAttributeValue> itr = alternativeName.getIterator();
        // Only the first entry's index picks the row; an entry with a null index filters on 0,
        // while one with index 3 filters on UUID plus INDEX_ID 3.
        IndexedAttributeValue iav = itr.next();
        Integer idx = iav.getIndex();
        if (idx != null) {
            index = idx.intValue();
        }
        retValue.addParam(COLUMN_INDEX, index);
        debug.exit("klmstoreapi",
                CLASS_NAME, 
                "getNamedParametersMap(String, ObjectGroup)");
        return retValue;
    }

}
