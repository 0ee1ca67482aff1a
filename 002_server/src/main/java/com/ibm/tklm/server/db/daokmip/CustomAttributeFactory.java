package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.db.dao.TooManyValuesException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.CustomClient;
import com.ibm.tklm.common.vobjects.kmip.attributes.CustomServer;
import com.ibm.tklm.server.db.DataStoreConfig;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

/**
 * Stores each value of a custom attribute as a row of KMT_KMIP_ATTR_CUSTOM, keyed by object uuid,
 * attribute name and INDEX_ID.
 */
class CustomAttributeFactory {
	private static CustomAttributeFactory factory = null;

	private static final String className = CustomAttributeFactory.class
			.getName();

	private final KMSDebug debug = KMSDebug.getDebug();

	private static int retryLimit = 0;

	private static final int RETRYLIMITDEFAULT = 4;

	private static int maxCustomValues = 32;

	private static final int MAXCUSTOMVALUES = 32;

	private static final int INVALID_INDEX = -1;

	/* Initialize allowed number of retries for insert */
	static {
		// Each setting falls back to its default when the key is absent, not numeric, or the
		// config cannot be read. In that last case the empty string fails to parse.
		String newconstraint = null;
		try {
			DataStoreConfig config = DataStoreConfig.getInstance();
			newconstraint = (String) config.get("mv.attribute.retry.constraint");
		} catch (TklmDataStoreException e1) {
			// set to empty string to allow drop through to default setup
			newconstraint = "";
		}
		if (newconstraint == null) {
			retryLimit = RETRYLIMITDEFAULT;
		} else {
			try {
				retryLimit = Integer.parseInt(newconstraint);
			} catch (NumberFormatException nfe) {
				retryLimit = RETRYLIMITDEFAULT;
			}
		}
		String newMaxMulti = null;
		try {
			DataStoreConfig config = DataStoreConfig.getInstance();
			newMaxMulti = (String) config.get("custom.attribute.max.values");
		} catch (TklmDataStoreException e1) {
			// set to empty string to allow drop through to default setup
			newMaxMulti = "";
		}
		if (newMaxMulti == null) {
			maxCustomValues = MAXCUSTOMVALUES;
		} else {
			try {
				maxCustomValues = Integer.parseInt(newMaxMulti);
			} catch (NumberFormatException nfe) {
				maxCustomValues = MAXCUSTOMVALUES;
			}
		}
	}

	public static CustomAttributeFactory getInstance() {
		if (factory == null) {
			factory = new CustomAttributeFactory();
		}
		return factory;
	}

	/*
	 * Create multi-valued attribute for KMIP
	 */
	Custom create(String uuid, Custom custom) throws TklmDataStoreException {
		// sanity check
		if (custom == null) {
			return null;
		}

		debug.entry("klmstoreapi", className, "create(String,Custom)",
				new Object[] { uuid, custom.toString() });

		// The result keeps the input's kind. It holds only the entries inserted, with the indexes
		// they were given.
		Custom newCustom;
		if (custom instanceof CustomServer) {
			newCustom = new CustomServer(custom.getAttributeName());
		} else {
			newCustom = new CustomClient(custom.getAttributeName());
		}

		// get named parameters
		NamedParameters namedParameters = getQueryNamedParametersMap(uuid,
				custom);

		// get order by clause
		String[] orderBy = new String[] { "INDEX_ID",
				" DESC " };
		// initialize result value
		ResultSet rs = null;
		// initial exception error count
		int ecount = 0;
		// initialize limit
		boolean oklimit = true;
		// Rows come highest INDEX_ID first, and maxindex starts at the cap. The first row more
		// than one below the bound gives nextIndex = row + 1. With cap 32 and rows 31 and 5: 32-31
		// is 1, so the bound becomes 31; 31-5 is 26, so the value gets 6.
		int nextIndex = INVALID_INDEX;
		int currentIndex = 0;
		int maxindex = 0;
		// iterate through the values of the custom attribute
		Iterator<IndexedAttributeValue> iter = custom.getIterator();
		// value taken from the iterator whose insert has not yet succeeded
		IndexedAttributeValue pending = null;
		maxindex = maxCustomValues;
		nextIndex = INVALID_INDEX;			
		while (iter.hasNext() || pending != null) {
			nextIndex = INVALID_INDEX;
			// perform query if not yet done
			if (rs == null) {
				try {
					rs = new Search().searchByANDFilter(
							"KMT_KMIP_ATTR_CUSTOM", null,
							namedParameters, orderBy, 0);
				} catch (TklmDataStoreException e) {
					debug.trace("klmstoreapi", className,
							"create(String,Custom)", e);
					// A failed query counts as an empty table, so numbering starts at 0.
					rs = null;
				}
				maxindex = maxCustomValues;
			}
			try {
				boolean found = false;
				try {
					if (rs != null) {
						found = rs.next();
					}
				} catch (SQLException e1) {
					// found = false;
				}
				// process result set
				if (found) {
					// with existing rows only one value is stored per pass
					oklimit = false;
					do {
						// read index of the current row, highest first
						currentIndex = rs
								.getInt("INDEX_ID");
						// use gap in numbers if possible
						if ((maxindex - currentIndex) > 1) {
							nextIndex = currentIndex + 1;
							break;
						} else {
							// maxindex must be current index
							maxindex = currentIndex;
							// move to the next row
							found = rs.next();
						}
					} while (found);
					// no room above the lowest row: take index 0 if it is free
					if (nextIndex == INVALID_INDEX && maxindex > 0) {
						nextIndex = 0;
					}
				} else {
					// table is empty
					nextIndex = INVALID_INDEX + 1;
				}
				// test if max is reached
				if (nextIndex == INVALID_INDEX) {
					throw new TooManyValuesException(
							"CTGKM1531E");
				}
				// add value at next index
				NamedParameters nps = new NamedParameters();
				nps.addParam("MANAGED_OBJECT_UUID", uuid);
				nps.addParam("ATTR_NAME", custom.getAttributeName());
				do {
					// get element value, reusing one whose insert did not succeed
					Object cvo = (pending != null) ? pending : iter.next();
					IndexedAttributeValue eiav = (IndexedAttributeValue) cvo;
					pending = eiav;
					Object po = eiav.getAVI();
					Custom.CustomValue pvo = (Custom.CustomValue) po;
					// add display name value
					nps.addParam("ATTR_VALUE", pvo.getValueAsString());
					nps.addParam("TYPE", pvo.getValueType());
					// increment index
					nps.addParam("INDEX_ID", nextIndex++);
					debug.trace("klmstoreapi", className, "create(String,Custom)" ,"******* uuid = " + uuid + ", name = " + custom.getAttributeName() + ", index = "+ (nextIndex-1));

					//persist
					new Insert().execute(
							"KMT_KMIP_ATTR_CUSTOM", "", nps);
					pending = null;
					// nextIndex was advanced when the parameter was added, so nextIndex - 1 is the
					// index just inserted.
					newCustom.addEntry(new IndexedAttributeValue(
							(nextIndex - 1), pvo));
				} while (iter.hasNext() && oklimit && nextIndex < maxCustomValues);
				// all values stored, leave the loop
				if (!iter.hasNext()) {
					break;
				}

			} catch (SQLException sqle) {
				String sqlState = sqle.getSQLState();

				System.err.println("SQLState = " + sqlState);
				sqle.printStackTrace();

				// Retry if duplicated key exception
				if ("23505".equals(sqlState) && ++ecount < retryLimit) {
					// 23505 is the SQL state for a unique key violation. Such failures are retried
					// with a fresh query until retryLimit.
					continue;
				} else {
					// log exception thrown
					Utils.defaultSqlExceptionHandler(
							CustomAttributeFactory.class.getName(),
							"create(String,Custom)", sqle);
				}
			} catch (TklmDataStoreException tklme) {
				// retry on duplicate key until the retry limit is reached,
				// otherwise rethrow
				final Throwable t = tklme.getCause();
				if (t != null && t instanceof SQLException
						&& "23505".equals(((SQLException) t).getSQLState())
						&& ++ecount < retryLimit) {
					// ecount is shared with the SQL branch. With retryLimit 4, three duplicate
					// keys are retried and the fourth is rethrown; a limit of 1 or less never
					// retries.
					continue;
				}
				throw tklme;
			} finally {
				try {
					if (rs != null) {
						rs.getStatement().close();
						rs.close();
					}
				} catch (SQLException sqle) {
					// do nothing
				}
				// Clearing rs forces a new query on the next pass, so a retry sees rows inserted
				// meanwhile.
				rs = null;
			}
		}

		debug.exit("klmstoreapi", className, "create(String,Custom)",
				newCustom == null ? null : newCustom.toString());

		return newCustom;
	}

	/**
	 * Filters by uuid and name, so each attribute has its own index sequence.
	 */
	private NamedParameters getQueryNamedParametersMap(String uuid,
			Custom custom) {

		debug.entry("klmstoreapi", className,
				"getQueryNamedParametersMap(Custom)");
		NamedParameters nps = new NamedParameters();
		nps.addParam("MANAGED_OBJECT_UUID",
				uuid);
		nps.addParam("ATTR_NAME",
				custom.getAttributeName());
		return nps;
	}

}
