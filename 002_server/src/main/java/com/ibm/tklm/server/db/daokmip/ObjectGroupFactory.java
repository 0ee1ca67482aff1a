/*
 * Inserts the values of an object group attribute for one member object into the object group
 * table, giving each value a free slot index below a configured limit. create works through the
 * group's values in a loop: each pass runs a fresh descending search of the member's indexes,
 * picks a free slot and inserts. When the member has no rows, all values are inserted in one pass.
 * A value whose insert fails with a duplicate key is kept and tried again on the next pass, until
 * a shared retry count runs out. The limits are read once from the data store configuration when
 * the class loads.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.db.dao.TooManyValuesException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.server.db.DataStoreConfig;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

class ObjectGroupFactory {

    private static ObjectGroupFactory factory = null;

    private static final String className = ObjectGroupFactory.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();

    /**
     * Number of duplicate-key failures accepted across the whole create call before rethrowing;
     * the count is shared by all values of the group.
     */
    private static int retryLimit;
    private static final int RETRYLIMITDEFAULT = 4;
    
    /**
     * Upper bound on slot indexes per member object: slots run from 0 to maxMultiValues-1 (32 by
     * default).
     */
    private static int maxMultiValues;
    private static final int MAX_MULTI_VALUES = 32;
    private final static int INVALID_INDEX = -1;
    
    static {
        // The default below can be overridden in the data store configuration
        // by setting mv.attribute.retry.constraint
        String constraintLimit = null;

        // A failure to get the configuration, a missing key or a non-numeric value leaves the
        // default of 4 retries.
        try {
            DataStoreConfig config = DataStoreConfig.getInstance();

            constraintLimit = (String) config.get("mv.attribute.retry.constraint");
        } catch (TklmDataStoreException dsE) {
            //no-op
        }

        if (constraintLimit == null) {
            retryLimit = RETRYLIMITDEFAULT;
        } else {
            try {
                retryLimit = Integer.parseInt(constraintLimit);
            } catch (NumberFormatException nfE) {
                retryLimit = RETRYLIMITDEFAULT;
            }
        }
        
        // Same fallback rules as above, applied to the key for the value limit, with a default of
        // 32.
        String maxValues = null;
        try {
            DataStoreConfig config = DataStoreConfig.getInstance();
            maxValues = (String) config.get("mv.attribute.max.values");
        } catch (TklmDataStoreException dsE) {
        }

        if (maxValues == null) {
            maxMultiValues = MAX_MULTI_VALUES;
        } else {
            try {
                maxMultiValues = Integer.parseInt(maxValues);
            } catch (NumberFormatException nfE) {
                maxMultiValues = MAX_MULTI_VALUES;
            }
        }
    }

    /**
     * Creates the shared instance on the first call and returns the same one on every later call.
     */
    public static ObjectGroupFactory getInstance() {
        if (factory == null) {
            factory = new ObjectGroupFactory();
        }
        return factory;
    }
    
    /**
    * creates an Object_Group  attribute for the specified parent uuid
    * 
    * @param parentUuid -- of the parent managed object
    * @param group -- the object group attribute
    * @return the created object group attribute, or null if group is null
    * @throws TklmDataStoreException
    */
    ObjectGroup create(String parentUuid, ObjectGroup group)
        throws TklmDataStoreException {
        if(group == null) return null;
        String methodName = "create(String, ObjectGroup)";
        debug.entry("klmstoreapi", className, methodName, new Object[]{parentUuid, group.toString()});

        // The result carries the slot indexes assigned here; any indexes on the incoming entries
        // are ignored.
        ObjectGroup retStruct = new ObjectGroup();
        NamedParameters objectUuidParams = null;

        objectUuidParams = getQueryNamedParametersMap(parentUuid);

        String[] order = {ObjectGroupEntity.COLUMN_INDEX, " DESC "};
        
        ResultSet rs = null;
        int numExceptions = 0;
        
        // Stays true only while no pass has found existing rows, which lets the inner loop insert
        // the whole group at consecutive slots.
        boolean firstSeries = true;
        Iterator it = group.getIterator();
        int indexStart = INVALID_INDEX;
        int indexEnd = maxMultiValues;
        int nextIndex = -1;
        // Holds a value whose insert has not yet succeeded, so that after a duplicate-key retry
        // the same value is inserted again instead of the next one.
        IndexedAttributeValue pending = null;
        while (it.hasNext() || pending != null) {

            // The finally block below nulls rs at the end of every pass, so each pass searches
            // afresh. A failed search is only traced and is then treated like an empty table,
            // which starts at slot 0.
            if (rs == null) {
                try {
                    rs = new Search().searchByANDFilter(ObjectGroupEntity.TABLE_NAME, null, objectUuidParams, order, 0);
                } catch (TklmDataStoreException e) {
                    debug.trace("klmstoreapi", className, methodName, e);
                    rs = null;
                }
                
                indexStart = INVALID_INDEX;
                indexEnd = maxMultiValues;
                nextIndex = -1;
            }

            try {

                boolean hasData = false;
                try {
                    if (rs != null && rs.next()) {
                        hasData = true;
                    }
                } catch (SQLException sE) {
                    //no op
                }

                if (hasData) {
                    
                    firstSeries = false;

                    boolean doLoop = true;
                    // Same downward gap scan as the name factory. Example with limit 32 and rows 1
                    // and 0: 32-1 is 31, so slot 2 is chosen; rows 31 and 30 alone end the scan
                    // with indexEnd 30, so slot 0 is chosen.
                    do {
                        int nextStartIndex = rs.getInt(ObjectGroupEntity.COLUMN_INDEX);
                        if (indexEnd - nextStartIndex > 1) {
                            indexStart = nextStartIndex + 1;
                            break;
                        } else {
                            indexEnd = nextStartIndex;
                            if (rs.next()) {
                                // keep looping
                            } else {
                                doLoop = false;
                                if (indexEnd > 0) {
                                    indexStart = 0;
                                }
                            }
                        }
                    } while (doLoop);
                    // The scan reached the lowest row without finding room above or below it.
                    if (indexStart == INVALID_INDEX) {
                      //Cant insert any more values.
                      throw new TooManyValuesException("CTGKM1531E");
                    }
                    
                    
                } else {
                    // No rows exist for this member, so numbering starts at slot 0.
                    indexStart = 0;
                }
                
                NamedParameters nestedValueParams = new NamedParameters();
                nestedValueParams.addParam(ObjectGroupEntity.COLUMN_MANAGED_OBJECT_UUID, parentUuid);
                
                // Without existing values all entries are inserted in sequence;
                // otherwise one entry is inserted per search for a free index.
                do {
                    
                    // Needed because the consecutive run on an empty table can grow past the
                    // limit: a 40-value group fills slots 0 to 31 and then fails here when
                    // indexStart reaches 32.
                    if (indexStart >= maxMultiValues) {
                        //Cant insert any more values.
                        throw new TooManyValuesException("CTGKM1531E");
                    }
                    IndexedAttributeValue iAV = (pending != null) ? pending : (IndexedAttributeValue) it.next();
                    // The value is kept pending until its insert succeeds; pending is cleared only
                    // after the insert returns.
                    pending = iAV;
                    
                    nestedValueParams.addParam(ObjectGroupEntity.COLUMN_ATTR_NAME, ((ObjectGroup.ObjectGroupValue) iAV.getAVI()).getValue());
                    
                    nextIndex = indexStart;
                    nestedValueParams.addParam(ObjectGroupEntity.COLUMN_INDEX, nextIndex);

                    new Insert().execute(ObjectGroupEntity.TABLE_NAME,
                                         "", nestedValueParams);

                    // Records the value under the slot just used, and then moves indexStart up for
                    // the next value in a first-series run.
                    retStruct.addEntry(new IndexedAttributeValue(indexStart++, iAV.getAVI()));
                    pending = null;

                    // Example: a three-value group on an empty table gets slots 0, 1 and 2 in one
                    // pass; when rows already exist, each pass inserts one value and the next pass
                    // searches again.
                    if (!(it.hasNext() && firstSeries)) {
                        break;
                    }
                } while (true);

            } catch (SQLException sE) {
                String stateStr = sE.getSQLState();
                
                System.err.println("SQLState = " + stateStr);
                sE.printStackTrace();
                
                // Non-duplicate states always go to the handler; duplicate states are retried
                // until the shared counter reaches retryLimit.
                if (!"23505".equals(stateStr) || ++numExceptions >= retryLimit) {
                    Utils.defaultSqlExceptionHandler(ObjectGroupFactory.class.getName(), methodName, sE);
                }

                // The pending value, if any, is tried again on the next pass.
                continue;
            } catch (TklmDataStoreException dsE) {
                
                Throwable cause = dsE.getCause();
                if (cause != null && cause instanceof SQLException) {
                    SQLException sE = (SQLException) cause;

                    String sqlStateStr = sE.getSQLState();

                    // A duplicate key means another writer took the slot; the pass repeats with a
                    // fresh search until numExceptions reaches retryLimit.
                    if ("23505".equals(sqlStateStr)) {
                        
                        numExceptions++;
                        if (numExceptions < retryLimit) {
                            // Retry
                            continue;
                        } else {
                            throw dsE;
                        }
                    } else {
                        throw dsE;
                    }
                } else {
                    throw dsE;
                }
                
                
            } finally {
                // Releases this pass's statement and result set, so the next pass can run its own
                // search; errors while closing are ignored.
                try {
                    if (rs != null) {
                        rs.getStatement().close();
                        rs.close();
                        rs = null;
                    }
                }
                catch (SQLException sE) {
                }
                rs = null;
            }

        } 

        debug.exit("klmstoreapi", className, methodName, retStruct == null ? null : retStruct.toString());

        return retStruct;
    }
    
    /**
     * Builds the filter that matches every row of one member object; create builds it once and
     * reuses it on each pass.
     */
    private NamedParameters getQueryNamedParametersMap(String objectUuid) {
        
        debug.entry("klmstoreapi", className, "getQueryNamedParametersMap(String)");
        NamedParameters parentParams = new NamedParameters();
        parentParams.addParam(ObjectGroupEntity.COLUMN_MANAGED_OBJECT_UUID, objectUuid);
        return parentParams;
    }
    
    
}
