/*
 * Writes the Application Specific Information values of one managed object into
 * KMT_KMIP_ATTR_APPINFO, one row per value keyed by the object UUID and an INDEX_ID. create
 * searches the object's stored rows by descending INDEX_ID and picks an index: 0 upward when none
 * are stored, otherwise one free slot per pass. It then inserts and returns a new attribute
 * carrying the indexes written. Each pass closes its result set and searches again. Two limits
 * read once from DataStoreConfig bound the work: how many unique-key clashes are retried, and how
 * high INDEX_ID may go.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.db.dao.TooManyValuesException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.server.db.DataStoreConfig;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

// SQLState 23505 is a unique constraint violation; the insert is retried with a fresh index.

class ApplicationSpecificInformationFactory {

	private static ApplicationSpecificInformationFactory factory = null;
	private final static String className = ApplicationSpecificInformationFactory.class
			.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	/**
	 * Number of unique-key violations allowed per create call before the error is passed on; the
	 * raw and the wrapped exception branches share one counter.
	 */
	private static int retryLimit;
	private static final int RETRYLIMITDEFAULT = 4;
	/**
	 * Exclusive upper bound on INDEX_ID: the free-slot scan starts from this value, and a bulk
	 * insert stops before the next index would reach it.
	 */
	private static int maxMultiValues;
	private static final int MAX_MULTI_VALUES = 32;
	private static final int INVALID_INDEX = -1;

	static {
		// A missing setting, a failed config read or a non-numeric value each fall back to the
		// default, so the limits are 4 and 32 unless the config holds parseable integers.
		String retryConstraintSetting = null;
		try {
			retryConstraintSetting = (String) DataStoreConfig.getInstance().get(
					"mv.attribute.retry.constraint");
		} catch (TklmDataStoreException e1) {
			retryConstraintSetting = null;
		}
		if (retryConstraintSetting == null) {
			retryLimit = RETRYLIMITDEFAULT;
		} else {
			try {
				retryLimit = Integer.parseInt(retryConstraintSetting);
			} catch (NumberFormatException e) {
				retryLimit = RETRYLIMITDEFAULT;
			}
		}

		String maxValuesSetting = null;
		try {
			maxValuesSetting = (String) DataStoreConfig.getInstance().get(
					"mv.attribute.max.values");
		} catch (TklmDataStoreException e1) {
			maxValuesSetting = null;
		}
		if (maxValuesSetting == null) {
			maxMultiValues = MAX_MULTI_VALUES;
		} else {
			try {
				maxMultiValues = Integer.parseInt(maxValuesSetting);
			} catch (NumberFormatException e) {
				maxMultiValues = MAX_MULTI_VALUES;
			}
		}
	}

	public static ApplicationSpecificInformationFactory getInstance() {
		if (ApplicationSpecificInformationFactory.factory == null) {
			ApplicationSpecificInformationFactory.factory = new ApplicationSpecificInformationFactory();
		}
		return ApplicationSpecificInformationFactory.factory;
	}

	/**
	 * Stores the values of attr for the object and returns a new attribute whose entries carry the
	 * INDEX_ID actually written. With no stored rows, all values go in at 0, 1, 2 and so on.
	 * Otherwise each value takes a free index in a pass of its own.
	 */
	ApplicationSpecificInformation create(String managedObjectUuid, ApplicationSpecificInformation attr) throws TklmDataStoreException {
		ApplicationSpecificInformation retAttr = new ApplicationSpecificInformation();
		if (attr == null) {
			return null;
		}
		String methodName = "create(String, "
				+ "ApplicationSpecificInformation)";	
		debug.entry("klmstoreapi", ApplicationSpecificInformationFactory.className,
				methodName, new Object[] { managedObjectUuid, attr.toString() });

		NamedParameters queryNamedParametersMap = getQueryNamedParametersMap(managedObjectUuid);
		String[] orderBy = { "INDEX_ID" , " DESC "};
		ResultSet rs = null;
		Insert ins = null;
		int retryCount = 0;
		int indexVal = INVALID_INDEX;
		boolean retry = false;
		// Only true while no pass has seen stored rows; it is never reset, so once rows are found
		// every later pass inserts a single value.
		boolean insertAll = true;
		boolean continueLooping = true;
		Iterator<IndexedAttributeValue> itr = attr.getIterator();
		// Holds a value taken from the iterator until its insert succeeds, so a value whose insert
		// clashes is tried again in the next pass instead of being lost.
		IndexedAttributeValue pending = null;
		int usedIndexId = maxMultiValues;
		while ((pending != null || itr.hasNext()) && continueLooping) {
			if (rs == null){
				try{
					// search again on every retry of the insertion
				rs = new Search().searchByANDFilter("KMT_KMIP_ATTR_APPINFO",
				null, queryNamedParametersMap, orderBy, 0);
				}
				catch (TklmDataStoreException e){
					debug.trace("klmstoreapi", ApplicationSpecificInformationFactory.className,
							methodName, e);
					rs = null;
				}
				// Reset on every new search so the scan starts from the bound again; a failed
				// search leaves rs null and the pass behaves as if no rows were stored.
				indexVal = INVALID_INDEX;
				usedIndexId = maxMultiValues;
			}
			try {
				retry = false; // assume no need to retry
				boolean indexesInUse = false;
				try {
					// A SQLException from next() is ignored and treated as no stored rows, which
					// sends the pass to index 0.
					indexesInUse = (rs != null && rs.next());
				} catch (SQLException toIgnore) {
				}
				if (indexesInUse) {
					while (indexesInUse) {
						insertAll = false; // once indexes are in use only one value is inserted
						int tempId = rs.getInt("INDEX_ID");
						// Trace with bound 32 and rows 31, 30, 5: 32-31 and 31-30 are 1, so no
						// gap; 30-5 is 25, so indexVal becomes 6. With only rows 10 and 9, 32-10
						// is 22 and 11 is chosen.
						if (usedIndexId - tempId > 1) {
							indexVal = tempId + 1;
							break;
						}
						usedIndexId = tempId;
						indexesInUse = rs.next();
					}
					// No gap was found between the bound and the lowest stored index, so an index
					// below the lowest stored one is used when there is one.
					if (indexVal == INVALID_INDEX && usedIndexId > 0) {
						// For example, with bound 32 and only rows 31 and 30, the scan ends with
						// usedIndexId 30, so 29 is used.
						indexVal = usedIndexId - 1;
					}
					if (indexVal == INVALID_INDEX) {
						throw new TooManyValuesException("CTGKM1531E");
					}
				} else {
					indexVal = 0;
				}				
				// One map serves every insert of the pass; the UUID is set once, and the three
				// value columns are added again for each value.
				NamedParameters insertNamedParmMap = new NamedParameters();
				insertNamedParmMap.addParam("MANAGED_OBJECT_UUID", managedObjectUuid);		   
				do {
					IndexedAttributeValue current = (pending != null) ? pending : itr.next();
					pending = current;
					insertNamedParmMap.addParam("APP_INFO", ((ApplicationSpecificInformation.ApplicationSpecificInformationValue)current.getAVI()).getIdentifier());
					insertNamedParmMap.addParam("APP_NAMESPACE",((ApplicationSpecificInformation.ApplicationSpecificInformationValue)current.getAVI()).getNamespace());					
					insertNamedParmMap.addParam("INDEX_ID", indexVal);
					ins = new Insert();
					ins.execute("KMT_KMIP_ATTR_APPINFO","", insertNamedParmMap);					
					// The returned entry records the index really written; indexVal then advances
					// for the next value of a bulk pass.
					IndexedAttributeValue newEntry = new IndexedAttributeValue(indexVal++, current.getAVI());
					retAttr.addEntry(newEntry);
					pending = null;
				} while (itr.hasNext() && insertAll && indexVal < maxMultiValues);
				// Left unchanged when an exception is caught below, so a pass that ends in a
				// retried clash is followed by another pass.
				continueLooping = itr.hasNext();
			} catch (SQLException sqle) {
				// With retryLimit 4, the first three 23505 errors are retried and the fourth goes
				// to the default handler.
				String sqlState = sqle.getSQLState();
				System.err.println("SQLState = " + sqlState);
				sqle.printStackTrace();
				// A raw 23505 is retried until retryCount reaches retryLimit; other states always
				// reach the default handler.
				if (!"23505".equals(sqlState) || ++retryCount >= retryLimit) {
						// Use the default SQL Exception handler if not a
						// unique constraint violation
						Utils.defaultSqlExceptionHandler(
								ApplicationSpecificInformationFactory.class
										.getName(), "create(String, "
										+ "ApplicationSpecificInformation)",
								sqle);
				}
			} catch (TklmDataStoreException e) {
				// A 23505 wrapped as the cause is retried the same way; any other cause, or the
				// retryLimit-th violation, is rethrown.
				Throwable cause = e.getCause();
				if (cause != null && cause instanceof SQLException) {
					if ("23505".equals(((SQLException) cause).getSQLState())) {
						retry = true;
						retryCount++;
						if (retryCount >= ApplicationSpecificInformationFactory.retryLimit) {
							retry = false;
						}
					}
				}
				if (!retry) {
					throw e;
				}
			} finally {
				try {
					if (rs != null) {
						rs.getStatement().close();  //Also closes the result set.
						rs.close();
					}
				} catch (SQLException swallow) {
				}
				// Clearing rs makes the next pass search again, so its scan sees the row just
				// inserted or the one that clashed.
				rs = null;
			}
		}
		debug.exit("klmstoreapi",
				ApplicationSpecificInformationFactory.className, methodName,
				retAttr == null ? null : retAttr.toString());
		return retAttr;
	}

	/**
	 * The only filter is MANAGED_OBJECT_UUID, so each search in create returns all of the object's
	 * rows.
	 */
	private NamedParameters getQueryNamedParametersMap(String managedObjectUuid) {
		debug.entry("klmstoreapi",
				ApplicationSpecificInformationFactory.className,
				"getQueryNamedParametersMap(String)");
		NamedParameters queryNamedParametersMap = new NamedParameters();
		queryNamedParametersMap
				.addParam("MANAGED_OBJECT_UUID", managedObjectUuid);
		return queryNamedParametersMap;
	}

}
