/*
 * Stores the link between a parent managed object and one name uuid in the name attribute table,
 * giving each link a free slot index below a configured limit. create searches the parent's
 * existing indexes from highest to lowest, picks a free slot, inserts the row and returns that
 * index. If another writer takes the same slot first and the insert fails with a duplicate key,
 * create searches again, up to a configured retry count. The limits are read once from the data
 * store configuration when the class loads, and getInstance hands out one lazily created shared
 * instance.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.db.dao.TooManyValuesException;
import com.ibm.tklm.server.db.DataStoreConfig;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

class NameInstanceFactory {

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static NameInstanceFactory factory = null;

    private static final String className = NameInstanceFactory.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();

    /**
     * Number of duplicate-key failures create accepts before rethrowing; with the default 4,
     * failures one to three are retried and the fourth is rethrown.
     */
    private static int retryLimit;
    private static final int RETRYLIMITDEFAULT = 4;
    
    /**
     * Upper bound on slot indexes per parent: valid slots run from 0 to maxNameValues-1, so the
     * default allows 32 names on one object.
     */
    private static int maxNameValues;
    private static final int MAX_NAME_VALUES = 32;
    /**
     * Signals that no slot was found; create also returns it when an argument is null.
     */
    private final static int INVALID_INDEX = -1;
    
    static {
        // The default below can be overridden in the data store configuration
        // by setting mv.attribute.retry.constraint
        String constraintLimit = null;

        // A failure to get the configuration, a missing key or a non-numeric value all leave the
        // default of 4 in force.
        try {
            DataStoreConfig config = DataStoreConfig.getInstance();

            constraintLimit = (String) config.get("mv.attribute.retry.constraint");
        } catch (TklmDataStoreException dsE) {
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
        
        // Same fallback rules as above, applied to the key for the name limit, with a default of
        // 32.
        String maxNamevalues = null;
        try {
            DataStoreConfig config = DataStoreConfig.getInstance();
            maxNamevalues = (String) config.get("object.name.max.values");
        } catch (TklmDataStoreException dsE) {}

        if (maxNamevalues == null) {
            maxNameValues = MAX_NAME_VALUES;
        } else {
            try {
                maxNameValues = Integer.parseInt(maxNamevalues);
            } catch (NumberFormatException nfE) {
                maxNameValues = MAX_NAME_VALUES;
            }
        }
    }

    /**
     * Creates the shared instance on the first call and returns the same one on every later call.
     */
    public static NameInstanceFactory getInstance() {

        if (factory == null) {
            factory = new NameInstanceFactory();
        }

        return factory;
    }

    /**
     * Returns the slot index given to the new row, or -1 without touching the store when
     * parentUuid or id is null.
     */
    int create(String parentUuid, String id)
        throws TklmDataStoreException {

        int retStruct = INVALID_INDEX;
        if (parentUuid == null || id == null) {
            return retStruct;
        }
        
        String methodName = "create(objectUuid, nameUuid)";
        debug.entry("klmstoreapi", className, methodName, new Object[]{parentUuid, id});

        // Descending order makes the scan below start from the highest used index.
        String[] order = {NameInstanceEntity.COLUMN_INDEX, " DESC "};
        
        ResultSet rs = null;
        int numExceptions = 0;
        int indexStart = INVALID_INDEX;
        int indexEnd = maxNameValues;
        int nextIndex = -1;
            
        NamedParameters objectUuidParams = getQueryNamedParametersMap(parentUuid);
            
        // The search runs again on every pass, so a retry after a duplicate key sees the rows that
        // other writers have inserted in the meantime.
        while(true) {
            indexStart = INVALID_INDEX;
            indexEnd = maxNameValues;
            rs = new Search().searchByANDFilter(NameInstanceEntity.TABLE_NAME, null, objectUuidParams, order, 0);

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

                    // Walks down the indexes, keeping indexEnd as the lowest index seen so far
                    // (starting at the limit); the first row with a gap above it sets indexStart.
                    // Example with limit 32 and rows 31 and 5: 32-31 is 1, so indexEnd becomes 31;
                    // then 31-5 is 26, so slot 6 is chosen.
                    boolean doLoop = true;
                    do {
                        int nextStartIndex = rs.getInt(NameInstanceEntity.COLUMN_INDEX);
                        if (indexEnd - nextStartIndex > 1) {
                            indexStart = nextStartIndex + 1;
                            break;
                        } else {
                            indexEnd = nextStartIndex;
                            if (rs.next()) {
                                // keep looping
                            } else {
                                doLoop = false;
                                // Reached only after the lowest row. If that row is above 0, slot
                                // 0 is free; for example, rows 31 and 30 alone end here with
                                // indexEnd 30, so slot 0 is chosen. If the lowest row is 0,
                                // indexStart stays invalid.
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
                    // No rows exist for this parent yet, so the first name takes slot 0.
                    indexStart = 0;
                }
                
            
                NamedParameters nestedValueParams = new NamedParameters();
                nestedValueParams.addParam(NameInstanceEntity.COLUMN_MANAGED_OBJECT_UUID, parentUuid);
                
                nextIndex = indexStart;
                nestedValueParams.addParam(NameInstanceEntity.COLUMN_NAME_UUID, id);
                nestedValueParams.addParam(NameInstanceEntity.COLUMN_INDEX, nextIndex);

                // If another writer has inserted the same slot first, this insert is expected to
                // fail with SQLState 23505, which the handler below retries.
                new Insert().execute(NameInstanceEntity.TABLE_NAME,
                                     "", nestedValueParams);

                retStruct = nextIndex;

                nextIndex++;
               
                break;

            } catch (SQLException sE) {
                
                // If the handler returns, the loop searches again; this path does not increase
                // numExceptions.
                Utils.defaultSqlExceptionHandler(ObjectNameFactory.class.getName(),
                                                 methodName, sE);
                // Retry
                
            } catch (TklmDataStoreException dsE) {
                
                Throwable cause = dsE.getCause();

                if (cause != null && cause instanceof SQLException) {
                    SQLException sE = (SQLException) cause;

                    String sqlStateStr = sE.getSQLState();

                    // 23505 is the standard SQL state for a unique constraint violation; only that
                    // failure is retried, and every other cause is rethrown at once.
                    if ("23505".equals(sqlStateStr)) {

                        numExceptions++;

                        if (numExceptions < retryLimit) {

                            // Retry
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
                // Closes this pass's statement and result set before a retry or return; errors
                // while closing are ignored.
                try {
                    if (rs != null) {
                        rs.getStatement().close();
                        rs.close();
                        rs = null;
                    }
                }
                catch (SQLException sE) {
                    //no op
                }
                rs = null;
            }
        }

        debug.exit("klmstoreapi", className, methodName);
        return retStruct;
        
    }
    
    /**
     * Builds the filter that matches every row of one parent object; create builds it once and
     * reuses it on each retry.
     */
    private NamedParameters getQueryNamedParametersMap(String objectUuid) {
        debug.entry("klmstoreapi", className, "getQueryNamedParametersMap(String)");
        NamedParameters parentParams = new NamedParameters();
        parentParams.addParam(NameInstanceEntity.COLUMN_MANAGED_OBJECT_UUID, objectUuid);
        return parentParams;
    }
    
    
}
