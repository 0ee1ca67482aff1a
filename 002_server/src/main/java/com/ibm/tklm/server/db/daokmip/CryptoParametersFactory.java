/*
 * Inserts crypto parameters values for a managed object, giving each one a free INDEX_ID below the
 * configured maximum. Each pass of create reads the key's stored indexes in descending order,
 * finds a gap and inserts into it. It then closes the result set, so the next pass reads the table
 * again, including rows just added. Duplicate-key failures are retried with a fresh scan, up to a
 * retry limit shared by the whole call. Both limits are read once from DataStoreConfig when the
 * class loads.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.db.dao.TooManyValuesException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Hash;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Mode;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Padding;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.ParametersValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Role;
import com.ibm.tklm.server.db.DataStoreConfig;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

class CryptoParametersFactory {

	private static CryptoParametersFactory factory = null;
    
    private static final String className = CryptoParametersFactory.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();
    /**
     * Total duplicate-key retries allowed per create call. With the default 4, retries happen at
     * counts 1, 2 and 3, and the fourth duplicate is rethrown.
     */
    private static int retryLimit;
    private static final int RETRYLIMITDEFAULT = 4;
    /**
     * Exclusive upper bound on INDEX_ID: with the default 32, indexes 0 to 31 can be used.
     */
    private static int maxMultiValues;
    private static final int MAX_MULTI_VALUES = 32;
    /**
     * Marks that no free index has been found yet, or that none exists.
     */
    private static final int INVALID_INDEX = -1;

    static {
    
    	String configValue = null;
    	
    	try {
    		// A failed lookup, a missing key or a non-numeric value all fall back to the default.
    		// A parsed number is used without any range check.
    		configValue = (String) DataStoreConfig.getInstance().get("mv.attribute.retry.constraint");
    	} catch (TklmDataStoreException e) {
    		configValue = null;
    	}
    	
    	if (configValue == null) {
    		retryLimit = RETRYLIMITDEFAULT;
    	} else {
    		try {
    			retryLimit = Integer.parseInt(configValue) ;
    		} catch (NumberFormatException e) {
    			retryLimit = RETRYLIMITDEFAULT;
    		}
    	}
    	
    	configValue = null;
    	try {
    		// Follows the same fallback rules as the retry limit, with MAX_MULTI_VALUES as the
    		// default.
    		configValue = (String) DataStoreConfig.getInstance().get("mv.attribute.max.values");
    	} catch (TklmDataStoreException e) {
    		configValue = null;
    	}
    	
    	if (configValue == null) {
    		maxMultiValues = MAX_MULTI_VALUES;
    	} else {
    		try {
    			maxMultiValues = Integer.parseInt(configValue) ;
    		} catch (NumberFormatException e) {
    			maxMultiValues = MAX_MULTI_VALUES;
    		}
    	}
    }
	
	public static CryptoParametersFactory getInstance() {
        if (factory == null) {
            factory = new CryptoParametersFactory();
        }
        return factory;
    }

    Parameters create(String keyUuid, 
    		Parameters inputValue) throws TklmDataStoreException {
    	
    	Parameters returnValue = new Parameters(); 
    	
    	// A null input returns null before any trace entry or database work.
    	if(inputValue == null) {
    		return null;
    	}
    	
    	debug.entry("klmstoreapi", className, 
    			"create(String, Parameters)", new Object[]{keyUuid, inputValue.toString()});
	
    	Iterator<IndexedAttributeValue> iter = inputValue.getIterator();
    	NamedParameters filterParams = getQueryNamedParametersMap(keyUuid);
        // Descending order lets the gap scan start at the highest stored index and walk down.
        String[] orderby = {CryptoParametersEntity.COLUMN_INDEX, " DESC "};
        ResultSet rs;
        int endValue = maxMultiValues;
        int startValue = INVALID_INDEX;
        int retry = 0;
        boolean moreValues = true;

        rs = null;
        IndexedAttributeValue pending = null;
        // pending holds a value whose insert hit a duplicate key. The loop runs again for it even
        // after the iterator is used up.
        while (iter.hasNext() || pending != null) {

        	IndexedAttributeValue indexedEntry = null;
            // rs is null on the first pass and after every pass, because the finally block closes
            // and clears it, so each pass searches again. A failed search is only traced and
            // leaves rs null, which is then handled like an empty table with start index 0.
            if(rs == null) {
	            try {
					rs = new Search().searchByANDFilter(
							CryptoParametersEntity.TABLE_NAME, null, filterParams, orderby, 0);
				} catch (TklmDataStoreException desEx) {
					rs = null;
					debug.trace("klmstoreapi", className, 
			    			"create(String, Parameters)", desEx);
				}
	            // endValue is an exclusive bound that drops to each occupied index as the scan
	            // walks down.
	            endValue = maxMultiValues;
	            startValue = INVALID_INDEX;
            }

            try {
                
                boolean hasRows = false;
                try {
                    hasRows = (rs != null) && rs.next();
                } catch (SQLException nextSqlEx) {
                    // Treated as if there were no stored values.
                }

                if(hasRows) {
                    while(true) {
                        // Once stored rows exist, moreValues stays false for the rest of the call.
                        // The do-while below then inserts one value per pass, and the next pass
                        // rescans.
                        moreValues = false;
                        int nextIndex = rs.getInt( CryptoParametersEntity.COLUMN_INDEX);
                        // A gap exists when at least one slot lies between nextIndex and endValue.
                        // Example with max 32 and stored 31, 30, 5: 32-31=1 so endValue becomes
                        // 31; 31-30=1 so endValue becomes 30; 30-5=25, so the value goes to index
                        // 6.
                        int interval = endValue - nextIndex;
                        if(interval > 1) {
                            startValue = nextIndex + 1;
                            break;
                        } else {
                        	endValue = nextIndex; //Allows patching holes 
                            // When no row remains, endValue is the lowest stored index. Stored 31
                            // and 30 leave endValue at 30, so slot 0 is chosen. If index 0 itself
                            // is stored, endValue is 0 and no index is left.
                            if(rs.next()) {
                                continue; //Try again.
                            } else {
								// The scan ran out of rows without finding a gap above the lowest
								// stored index; slot 0 is used if free, otherwise the create is
								// refused below.
								startValue = endValue > 0 ? 0 : INVALID_INDEX;
								break;
                            }
                        } 
                    } 
                } else {
                    //This is the first value.
                    startValue = 0;
                }

				// Reached when the scan finds no free index below maxMultiValues.
				if(startValue == INVALID_INDEX) {
					throw new TooManyValuesException("CTGKM1531E");
				}
                
                NamedParameters parameterMap = new NamedParameters();
            	parameterMap.addParam(CryptoParametersEntity.COLUMN_MANAGED_OBJECT_UUID, keyUuid);

            	// On a pass with an empty table, values go to consecutive indexes 0, 1, 2 until
            	// the iterator ends or the maximum is reached. Any value left over starts a new
            	// pass, which rescans.
            	do {

	            	// A pending value is taken ahead of the iterator, so the value whose insert
	            	// failed is retried before any new one.
	            	indexedEntry = (pending != null) ? pending : iter.next();
	            	pending = null;
					Mode mode = ((ParametersValue)indexedEntry.getAVI()).getMode();
					Hash hash = ((ParametersValue)indexedEntry.getAVI()).getHash();
					Padding padding = ((ParametersValue)indexedEntry.getAVI()).getPadding();
					Role role = ((ParametersValue)indexedEntry.getAVI()).getRole();
						
	            	// -1 is written for an absent part and read back as null by
	            	// CryptoParametersSearch.
	            	parameterMap.addParam(CryptoParametersEntity.COLUMN_MODE, mode != null ? mode.getValue() : -1);
	            	parameterMap.addParam(CryptoParametersEntity.COLUMN_HASH, hash != null ? hash.getValue() : -1);
	            	parameterMap.addParam(CryptoParametersEntity.COLUMN_PADDING, padding != null ? padding.getValue() : -1);
	            	parameterMap.addParam(CryptoParametersEntity.COLUMN_ROLE, role != null ? role.getValue() : -1);
	            	parameterMap.addParam(CryptoParametersEntity.COLUMN_INDEX, startValue);                          		            		
	            	
	            	new Insert().execute(CryptoParametersEntity.TABLE_NAME, "", parameterMap);

		            // The returned entry carries the index actually stored, not any index the
		            // caller supplied.
		            returnValue.addEntry(new IndexedAttributeValue(startValue++, indexedEntry.getAVI()));
            	} while (iter.hasNext() && moreValues && startValue < maxMultiValues);
            	// Goes through the finally block, which clears rs so the next pass rescans.
            	continue;
            } catch (SQLException sqlex) {
            	 // 23505 is the SQL-standard state for a unique constraint violation. Within the
            	 // limit, nothing more is done here and the loop rescans. The retry counter is the
            	 // same one the wrapped-exception branch below uses.
            	 String sqlState = sqlex.getSQLState();

	               System.err.println("SQLState = " + sqlState);
	               sqlex.printStackTrace();
	               if ("23505".equals(sqlState) && ++retry < retryLimit) {

	                  // Duplicate key: retried until retryLimit, as below.
	               } else {
	                   // The default handler is called for every other SQL failure.
	                      Utils.defaultSqlExceptionHandler(className, 
	                    		  "create(String, Parameters)", sqlex);
	               }
            } catch (TklmDataStoreException desEx) {
            //Now we must check if this super exception was for a reason we can do something about
		        Throwable cause =  null; 
		        // A duplicate key reported inside a TklmDataStoreException puts the failed value
		        // back in pending, so the next pass gives it a new index. Any other cause is
		        // rethrown to the caller.
		        cause = desEx.getCause();
		        if ( cause != null && cause instanceof SQLException ) {
		            	
			        SQLException sqlCause = (SQLException)cause;
			        String sqlState = sqlCause.getSQLState();
						
			        if ("23505".equals(sqlState)) {
			            // Duplicate key: retry, but only up to retryLimit times.
			            	retry++;
			            	if (retry < retryLimit) {
			            		pending = indexedEntry;
			            		continue;
			            	}
			            	throw desEx;
			            } else {
			            	 throw desEx; // Different SQL exception
			            }	
	            	} else {
	            		  throw desEx;  // Not because of SQL
	            	} 
	            } finally {
	            	//Must close statements and result sets.
		            try {
		                   // The statement is closed before the result set. Close errors are
		                   // ignored, and rs is set to null in every case.
		                   if (rs != null) {
		                      rs.getStatement().close();
			              rs.close();
		                   }
		            } catch (SQLException closeSqlEx) {
		            } finally {
		               rs = null;
		            }
            }
        }
        
        debug.exit("klmstoreapi", className, 
    			"create(String, Parameters)", returnValue != null ? returnValue.toString() : null);
        return returnValue;
    }
    
    /**
     * The filter holds only the UUID, so the scan sees every stored index of the key.
     */
    private NamedParameters getQueryNamedParametersMap(String keyUuid) {
    	
		debug.entry("klmstoreapi", className, "getQueryNamedParametersMap(String)");
		
		NamedParameters lookupParameters = new NamedParameters();
		lookupParameters.addParam(CryptoParametersEntity.COLUMN_MANAGED_OBJECT_UUID, keyUuid);
		
		return lookupParameters;
	}
}
