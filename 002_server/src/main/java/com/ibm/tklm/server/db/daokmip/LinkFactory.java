package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.db.dao.TooManyValuesException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.server.db.DataStoreConfig;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

/**
 * LinkFactory provides object instances of type Link.
 */
class LinkFactory {
    
    private static LinkFactory factory = null;
    private static final String className = LinkFactory.class.getName();
    private final KMSDebug debug;
    
    /**
     * Both limits are read once when the class loads. They fall back to 4 and 32 when the setting
     * is absent, unreadable or not an integer. Parsed values are used as given, with no range
     * check.
     */
    private static int retryLimit;
    private static final int RETRYLIMITDEFAULT = 4;
    private static int maxMultiValues;
    private static final int MAX_MULTI_VALUES = 32;
    private static final int INVALID_INDEX = -1;
    
    /**
     * Get the one and only instance.
     * @return the one and only instance.
     */
    public static LinkFactory getInstance(){
        if (factory == null){
            factory = new LinkFactory();    
        }
        return factory;
    }

    static {
        String retry = null;
        try {
            retry = (String) DataStoreConfig.getInstance().get("mv.attribute.retry.constraint");
        } catch (TklmDataStoreException e1) {
            retry = null;
        }
        if (retry == null) {
            retryLimit = RETRYLIMITDEFAULT; // default to 4
        } else {
            try {
                retryLimit = Integer.parseInt(retry);
            } catch (NumberFormatException e) {
                retryLimit = RETRYLIMITDEFAULT; // default to 4
            }
        }

        String max = null;
        try {
            max = (String) DataStoreConfig.getInstance().get("mv.attribute.max.values");
        } catch (TklmDataStoreException e1) {
            max = null;
        }
        if (max == null) {
            maxMultiValues = MAX_MULTI_VALUES; // default to 32, max vals allowed
        } else {
            try {
                maxMultiValues = Integer.parseInt(max);
            } catch (NumberFormatException e) {
                maxMultiValues = MAX_MULTI_VALUES; // default to 32, max vals allowed
            }
        }
    }
    
    LinkFactory() {
        super();
        debug = KMSDebug.getDebug();
    }

    /**
     * Create a link entity
     * 
     * @param uuid a Universally Unique Identifier
     * @param value the detailed characteristics of the link entity.
     * @return object with link entity object, null if value is null.
     * @exception TklmDataStoreException
     */
    Link create(String uuid, Link value)
            throws TklmDataStoreException {
        Link returnLink = new Link();
        if (value == null) {
            return null;
        }
        debug.entry("klmstoreapi", className, "create(String, Link)", new Object[]{uuid, value.toString()});

        // build the query params
        NamedParameters whereParams = getQueryNamedParametersMap(uuid);

        // flesh out the order by, descending
        String[] criteria = { LinkEntity.COLUMN_INDEX, " DESC " };
        ResultSet rs = null;
        int attempts = 0;
        boolean repeat = true;

        Iterator iterator = value.getIterator();
        int maxValues = maxMultiValues;
        int nextIdx = INVALID_INDEX;
        IndexedAttributeValue pending = null;
        while (iterator.hasNext() || pending != null) {

            if (rs == null) {
                // read the existing indexes, highest first, to find a free index for the new values
                try {
                    Search search = new Search();
                    rs = search.searchByANDFilter(LinkEntity.TABLE_NAME, null, whereParams, criteria, 0);
                } catch (TklmDataStoreException exc) {
                    debug.trace("klmstoreapi", className, "create(String, Link)", exc);
                    rs = null;
                }
                // reset the limit and the next index for each search.
                maxValues = maxMultiValues;
                nextIdx = INVALID_INDEX;
            }

            // note: bail out if we exceed the maximum number of values a multi-value
            // attribute can contain
            try {
                boolean eValue = false;
                try {
                    if ((rs != null) && (rs.next() == true)) {
                        eValue = true;
                    }
                } catch(SQLException sqle) {
                    // a failed read is treated as no existing values
                }
                if (eValue == true) {
                    boolean cont = true;
                    while (cont == true) {
                        repeat = false; // once values exist, only one value is inserted
                        int idx = rs.getInt(LinkEntity.COLUMN_INDEX);
                        // take the index above this one if it is below the limit, otherwise
                        // lower the limit to this index and check the next one
                        if ((maxValues - idx) > 1) {
                            nextIdx = idx + 1;
                        } else {
                            maxValues = idx;
                            if (rs.next() == true) {
                                continue;
                            }
                            // no room above the lowest row: take index 0 if it is free
                            if (maxValues > 0) {
                                nextIdx = 0;
                            }
                        }
                        if (nextIdx == INVALID_INDEX) {
                            throw new TooManyValuesException("CTGKM1531E");
                        } else {
                            break;
                        }
                    }
                } else {
                    nextIdx = 0;
                }

                NamedParameters np = new NamedParameters();
                np.addParam(LinkEntity.COLUMN_MANAGED_OBJECT_UUID, uuid);

                do{
                    IndexedAttributeValue entry = (pending != null) ? pending : (IndexedAttributeValue)iterator.next();
                    pending = entry;
                    np.addParam(LinkEntity.COLUMN_TYPE, ((Link.LinkValue)entry.getAVI()).getLinkValue());
                    np.addParam(LinkEntity.COLUMN_TARGET_UUID, ((Link.LinkValue)entry.getAVI()).getUuidString());
                    np.addParam(LinkEntity.COLUMN_INDEX, nextIdx);
                    Insert inserter = new Insert();
                    inserter.execute(LinkEntity.TABLE_NAME, "", np);
                    returnLink.addEntry(new IndexedAttributeValue(nextIdx++, entry.getAVI()));
                    pending = null;
                } while(iterator.hasNext() && repeat == true && nextIdx < maxValues);
                // all values stored, stop here
                if (!iterator.hasNext()) {
                    break;
                }
            } catch (SQLException e) {
                String sqlState = e.getSQLState();
                System.err.println("SQLState = " + sqlState);
                e.printStackTrace();
                if (!"23505".equals(sqlState) || ++attempts >= retryLimit) {
                    Utils.defaultSqlExceptionHandler(LinkFactory.class.getName(), "create(String, Link)", e);
                }
            } catch (TklmDataStoreException exc) {
                // A duplicate-key failure (SQLState 23505) is retried until attempts reaches
                // retryLimit. This covers another writer taking the same index first. Any other
                // failure is rethrown at once.
                Throwable nested = exc.getCause();
                // validate the nested exception
                if ((nested != null) && (nested instanceof SQLException)) {
                    String sqlState = ((SQLException) nested).getSQLState();
                    // check for SQL error and if constraint reason is primary key violation (the column
                    // key already exists in the table)
                    if ("23505".equals(sqlState)) {
                        attempts += 1;
                        // only continue to retry if it makes sense to do so
                        if (attempts >= retryLimit)
                            throw exc;
                    } else
                        throw exc;
                } else
                    throw exc;
            } finally {
                // The result set is cleared on every pass, so a retry re-reads the indexes from
                // the store instead of reusing a stale cursor.
                try {
                    if (rs != null) {
                        rs.getStatement().close();
                        rs.close();
                    }
                } catch (SQLException e) {
                }
                rs = null;
            }
        }
        debug.exit("klmstoreapi", className, "create(String, Link)", (returnLink == null? null : returnLink.toString()) );
        return returnLink;
    }
    
    /**
     * Selects every link row of the object, whatever its index.
     */
    private NamedParameters getQueryNamedParametersMap(String uuid) {
        debug.entry("klmstoreapi", className, "getQueryNamedParametersMap(String)");
        
        NamedParameters np = new NamedParameters();
        np.addParam(LinkEntity.COLUMN_MANAGED_OBJECT_UUID, uuid);        
        return np;
    }
}
