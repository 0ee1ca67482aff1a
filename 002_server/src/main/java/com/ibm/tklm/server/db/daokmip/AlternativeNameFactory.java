/*
 * Inserts the values of an Alternative Name attribute for one managed object, giving each value an
 * INDEX_ID slot. Each pass reads the object's existing rows in descending index order, picks a
 * slot and inserts, then closes the result set so the next pass sees a fresh view. A duplicate-key
 * failure means the chosen index was already taken. In that case the pending value is kept and
 * tried again against a new read, up to a configured limit. The retry limit and the index ceiling
 * are read once from DataStoreConfig when the class loads.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.db.dao.TooManyValuesException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.AlternativeName;
import com.ibm.tklm.common.vobjects.kmip.attributes.AlternativeName.AlternativeNameValue;
import com.ibm.tklm.server.db.DataStoreConfig;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

class AlternativeNameFactory {

    private static AlternativeNameFactory factory = null;

    private static final String className = AlternativeNameFactory.class.getName();

    private final KMSDebug debug = KMSDebug.getDebug();

    /**
     * Count of errors create tolerates before rethrowing a duplicate-key failure; taken from
     * "mv.attribute.retry.constraint", else 4.
     */
    private static int retryLimit;

    private static final int RETRYLIMITDEFAULT = 4;

    /**
     * Upper bound for the slot search, taken from "mv.attribute.max.values", else 32: a slot just
     * above a stored index is taken only when it stays below this bound.
     */
    private static int maxMultiValues;

    private static final int MAX_MULTI_VALUES = 32;

    /**
     * Marks that the descending walk has not yet found a free slot.
     */
    private static final int INVALID_INDEX = -1;

    static {
        String temp = null;
        // A missing, unreadable or non-numeric setting falls back to the default instead of
        // failing the class load; the same applies to the second setting below.
        try {
            temp = (String)DataStoreConfig.getInstance().get("mv.attribute.retry.constraint");
        } catch (TklmDataStoreException e) {
            // Empty
        }
        if (temp == null) {
            retryLimit = RETRYLIMITDEFAULT;
        } else {
            try {
                retryLimit = Integer.parseInt(temp);
            } catch (NumberFormatException e) {
                retryLimit = RETRYLIMITDEFAULT;
            }
        }
        temp = null;
        try {
            temp = (String)DataStoreConfig.getInstance().get("mv.attribute.max.values");
        } catch (TklmDataStoreException e) {
            // Empty
        }
        if (temp == null) {
            maxMultiValues = MAX_MULTI_VALUES;
        } else {
            try {
                maxMultiValues = Integer.parseInt(temp);
            } catch (NumberFormatException e) {
                maxMultiValues = MAX_MULTI_VALUES;
            }
        }
    }

    public static AlternativeNameFactory getInstance() {
        if (factory == null) {
            factory = new AlternativeNameFactory();
        }
        return factory;
    }

    AlternativeName create(String uuid, AlternativeName alternativeName)
            throws TklmDataStoreException {
        // A null attribute returns before any logging or database access.
        if (alternativeName == null) {
            return null;
        }
        debug.entry("klmstoreapi",
                className,
                "create(String, AlternativeName)",
                new Object[]{uuid, alternativeName.toString()});
        AlternativeName retValue = new AlternativeName();
        boolean isDone = false;
        NamedParameters queryParamsMap = getQueryNamedParametersMap(uuid);
        // Descending order puts the highest stored index first, which the slot search below relies
        // on.
        String[] orderBy = new String[2];
        orderBy[0] = AlternativeNameEntity.COLUMN_INDEX;
        orderBy[1] = " DESC ";
        ResultSet rs = null;
        // Shared by both catch blocks, so SQL errors and wrapped errors count toward the same
        // limits.
        int errCount = 0;// used for controlling errors on multi-value attributes
        // Stays true only while no existing rows have been seen.
        boolean bContinue = true;
        // Holds a value taken from the iterator but not yet stored, so a failed insert retries the
        // same value instead of losing it; the loop runs while such a value or more input remains.
        IndexedAttributeValue iav = null;
        Iterator<IndexedAttributeValue> itr = alternativeName.getIterator();
        int maxIndex = maxMultiValues;
        int nextIndex = INVALID_INDEX;
        NamedParameters insertParamsMap;
        while (isDone == false && (iav != null || itr.hasNext() == true)) {
            /*
             * collect the current set of values
             */
            if (rs == null) {
                // A failed search leaves rs null, which the slot search treats as an object with
                // no values, so inserting starts at index 0.
                try {
                    rs = new Search().searchByANDFilter(
                            AlternativeNameEntity.TABLE_NAME, null, queryParamsMap, orderBy, 0);
                } catch (TklmDataStoreException ex) {
                    debug.trace("klmstoreapi",
                            className,
                            "create(String, AlternativeName)",
                            ex);
                    rs = null;
                }
                // Each fresh read restarts the walk from the ceiling with no slot chosen.
                maxIndex = maxMultiValues;
                nextIndex = INVALID_INDEX;
            }
            /*
             * first pass only, if any values exist, set nextIndex to last + 1
             */
            try {
                boolean isData;
                try {
                    isData = (rs != null && rs.next() == true);
                } catch (SQLException ex) {
                    isData = false;
                }
                if (isData == true) {
                    do {
                        bContinue = false;
                        int index = rs.getInt(AlternativeNameEntity.COLUMN_INDEX);
                        // Walks rows from the highest index down, and the first row with a gap
                        // between it and the row above (or the ceiling) gives nextIndex = index +
                        // 1. With ceiling 32 and rows 31, 30, 5, rows 31 and 30 leave no gap, so
                        // maxIndex drops to 30, then row 5 gives nextIndex 6.
                        if (maxIndex - index > 1) {
                            nextIndex = index + 1;
                        } else {
                            maxIndex = index;
                            if (rs.next() == true) {
                                continue;
                            }
                        }
                        // Reached when the rows ran out before any gap was found.
                        if (nextIndex == INVALID_INDEX) {
                            throw new TooManyValuesException("CTGKM1531E");
                        }
                        break;
                    } while (true);
                } else {
                    // No rows, or a failed search, means numbering starts at 0.
                    nextIndex = 0;
                }
                /*
                 * create and process the input values
                 */
                insertParamsMap = new NamedParameters();
                insertParamsMap.addParam(AlternativeNameEntity.COLUMN_MANAGED_OBJECT_UUID, uuid);
                // Stores values at consecutive indexes from nextIndex: with no existing rows this
                // loop stores all of them in one pass, otherwise it stores just one and then
                // rereads to find the next slot.
                do {
                    if (iav == null) {
                        iav = itr.next();
                    }
                    AlternativeNameValue anv = (AlternativeNameValue) iav.getAVI();
                    /*
                     * INSERT new value at index
                     */
                    insertParamsMap.addParam(AlternativeNameEntity.COLUMN_ATTR_NAME, anv.getValue());
                    insertParamsMap.addParam(AlternativeNameEntity.COLUMN_TYPE, anv.getType().ordinal());
                    insertParamsMap.addParam(AlternativeNameEntity.COLUMN_INDEX, nextIndex);

                    Insert ins = new Insert();
                    ins.execute(AlternativeNameEntity.TABLE_NAME, "", insertParamsMap);
                    // The returned attribute records the index each value was actually stored at,
                    // and iav is cleared only after its insert succeeded.
                    retValue.addEntry(new IndexedAttributeValue(nextIndex++, iav.getAVI()));
                    iav = null;
                } while (itr.hasNext() == true && bContinue == true);
                // Done once the input is exhausted; otherwise the finally block clears rs and the
                // next pass queries again.
                isDone = (itr.hasNext() == false);
                /*
                 * operation complete SQL exceptions as a result of potential index conflicts, need
                 * to be processed, so as to avoid hard exceptions
                 */
            } catch (SQLException ex) {
                String state = ex.getSQLState();
                System.err.println("SQLState = " + state);
                ex.printStackTrace();
                // 23505 is the standard SQLState for a unique-constraint violation. That state,
                // and any non-duplicate error after the first, fall through so the loop repeats
                // with a new read; only the first non-duplicate error reaches the default handler.
                boolean terminate = "23505".equals(state);
                if (terminate == false) {
                    if (++errCount < 2) {
                        Utils.defaultSqlExceptionHandler(AlternativeNameFactory.class.getName(),
                                "create(String, AlternativeName)", ex);
                    }
                }
                /* fall thru */
            } catch (TklmDataStoreException ex) {
                // A wrapped duplicate-key SQLException is retried while the shared count stays
                // below retryLimit; with 4 and no other errors, the fourth such failure is
                // rethrown. Every other exception is rethrown at once.
                Throwable th = ex.getCause();
                if (th != null && th instanceof SQLException) {
                    /*
                     * check for SQLException conditions
                     */
                    boolean retry = "23505".equals(((SQLException)th).getSQLState());
                    if (retry == true) {
                        if (++errCount < retryLimit) {
                            continue;/* if limit not reached, attempt retry with a new view of data */
                        }
                    }
                }
                throw ex;
            } finally {
                // Closing the statement as well as the result set frees both, and nulling rs
                // forces the next pass, including one started by continue, to query again.
                try {
                    if (rs != null) {
                        rs.getStatement().close();
                        rs.close();
                    }
                } catch (SQLException e) {}
                rs = null;
            }
        }
        debug.exit("klmstoreapi",
                className,
                "create(String, AlternativeName)",
                retValue == null ? null : retValue.toString());
        return retValue;
    }

    // ------------------------------------------------------------------------
    // -- Private member functions ----------------------------------------
    // ------------------------------------------------------------------------

    private NamedParameters getQueryNamedParametersMap(String uuid) {
        debug.entry("klmstoreapi",
                className,
                "getQueryNamedParametersMap(String)");
        NamedParameters retValue = new NamedParameters();
        retValue.addParam(AlternativeNameEntity.COLUMN_MANAGED_OBJECT_UUID, uuid);
        return retValue;
    }

}
