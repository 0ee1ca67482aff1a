package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.db.dao.TooManyValuesException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest;
import com.ibm.tklm.server.db.DataStoreConfig;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

/**
 * Stores digest values as rows of KMT_KMIP_ATTR_DIGEST, choosing INDEX_ID the same way as
 * CustomAttributeFactory.
 */
class DigestFactory {
	private static DigestFactory factory = null;

	private static final String className = DigestFactory.class.getName();

	private final KMSDebug debug = KMSDebug.getDebug();

	private static int retryLimit = 0;

	private static final int RETRYLIMITDEFAULT = 4;

	private static int maxMultiValues = 0;

	private static final int MAX_MULTI_VALUES = 32;

	private static final int INVALID_INDEX = -1;

	static {
		// Defaults are 4 retries and 32 values. They apply when a key is absent, not numeric, or
		// the config cannot be read.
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
			newMaxMulti = (String) config.get("mv.attribute.max.values");
		} catch (TklmDataStoreException e1) {
			// set to empty string to allow drop through to default setup
			newMaxMulti = "";
		}
		if (newMaxMulti == null) {
			maxMultiValues = MAX_MULTI_VALUES;
		} else {
			try {
				maxMultiValues = Integer.parseInt(newMaxMulti);
			} catch (NumberFormatException nfe) {
				maxMultiValues = MAX_MULTI_VALUES;
			}
		}
	}

	public static DigestFactory getInstance() {
		if (factory == null) {
			factory = new DigestFactory();
		}
		return factory;
	}

	Digest create(String uuid, Digest digest) throws TklmDataStoreException {
		Digest newDigest = new Digest();

		// sanity check
		if (digest == null) {
			// A null digest returns null, not the empty newDigest.
			return null;
		}

		debug.entry("klmstoreapi", className,
				"create(String, Digest)", new Object[] { uuid, digest.toString() });

		// get named parameters
		NamedParameters namedParameters = getQueryNamedParametersMap(uuid);
		// get order by clause
		String[] orderBy = new String[] { "INDEX_ID",
				" DESC " };
		// initialize result value
		ResultSet rs = null;
		// initial exception error count
		int ecount = 0;
		// initialize limit
		boolean oklimit = true;
		int next_INDEX_ID = INVALID_INDEX;
		int current_INDEX_ID = 0;
		int max_INDEX_ID = 0;
		// iterate through the values of the digest
		Iterator<IndexedAttributeValue> iter = digest.getIterator();
		max_INDEX_ID = maxMultiValues;
		next_INDEX_ID = INVALID_INDEX;			
		IndexedAttributeValue pendingValue = null;
		while (pendingValue != null || iter.hasNext()) {
			// perform query if not yet done
			if (rs == null) {
				try {
					rs = new Search().searchByANDFilter(
							"KMT_KMIP_ATTR_DIGEST", null,
							namedParameters, orderBy, 0);
				} catch (TklmDataStoreException e) {
					debug.trace("klmstoreapi", className,
							"create(String, Digest)", e);
					throw e;
				}
				max_INDEX_ID = maxMultiValues;
				// Both bounds are reset with each fresh query, so values left by a failed pass are
				// not reused.
				next_INDEX_ID = INVALID_INDEX;
			}
			try {
				boolean found = false;
				try {
					if (rs != null) {
						found = rs.next();
					}
				} catch (SQLException e1) {
					throw e1;
				}
				// process result set
				if (found) {
					// with existing rows only one value is stored per pass
					oklimit = false;
					do {
						// read index of the current row, highest first
						current_INDEX_ID = rs
								.getInt("INDEX_ID");
						// use gap in numbers if possible
						if ((max_INDEX_ID - current_INDEX_ID) > 1) {
							next_INDEX_ID = current_INDEX_ID + 1;
							break;
						} else {
							// max_INDEX_ID must be current index
							max_INDEX_ID = current_INDEX_ID;
							// move to the next row
							found = rs.next();
						}
					} while (found);
					// no room above the lowest row: take index 0 if it is free
					if (next_INDEX_ID == INVALID_INDEX && max_INDEX_ID > 0) {
						next_INDEX_ID = 0;
					}
				} else {
					// table is empty
					next_INDEX_ID = INVALID_INDEX + 1;
				}
				// test if max is reached
				if (next_INDEX_ID == INVALID_INDEX) {
					throw new TooManyValuesException(
							"CTGKM1531E");
				}
				// add value at next index
				NamedParameters nps = new NamedParameters();
				nps.addParam("MANAGED_OBJECT_UUID", uuid);
				do {
					// get element value, keeping one whose insert failed
					if (pendingValue == null) {
						pendingValue = iter.next();
					}
					IndexedAttributeValue eiav = pendingValue;
					Object po = eiav.getAVI();
					// add values to named parameter map					
					nps.addParam("DIGEST_VALUE", Digest.toHexString(((Digest.DigestValue)po).getDigest()));
					nps.addParam("HASHING_ALGORITHM", ((Digest.DigestValue)po).getValue());
					// The row gets the current index. The post-increment when the entry is added
					// gives the result that same index and moves on for the next value.
					nps.addParam("INDEX_ID", next_INDEX_ID);
					nps.addParam("KEY_FORMAT", ((Digest.DigestValue)po).getFormat());
					// insert a row for next_INDEX_ID into the table
					new Insert().execute("KMT_KMIP_ATTR_DIGEST", "", nps);

					// increment index
					newDigest.addEntry(new IndexedAttributeValue(
							(next_INDEX_ID++), ((Digest.DigestValue)po)));
					pendingValue = null;
				} while (iter.hasNext() && oklimit && next_INDEX_ID < maxMultiValues);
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
					// 23505 is the SQL state for a unique key violation. The finally block drops
					// rs, so the next pass re-queries, up to retryLimit.
					continue;
				} else {
					// log exception thrown
					Utils.defaultSqlExceptionHandler(
							DigestFactory.class.getName(),
							"create(String, Digest)", sqle);
				}

			} catch (TklmDataStoreException tklme) {
				// retry on duplicate key until the retry limit is reached,
				// otherwise rethrow
				final Throwable t = tklme.getCause();
				if (t != null && t instanceof SQLException
						&& "23505".equals(((SQLException) t).getSQLState())
						&& ++ecount < retryLimit) {
					// ecount is shared with the SQL branch. With retryLimit 4, three duplicate
					// keys are retried and the fourth is rethrown.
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
				rs = null;
			}
		}

		debug.exit("klmstoreapi", className, "create(String, Digest)",
				newDigest == null ? null : newDigest.toString());

		return newDigest;
	}

	/**
	 * Filters by uuid only, so all digests of an object share one index sequence. Custom
	 * attributes are also split by name.
	 */
	private NamedParameters getQueryNamedParametersMap(String uuid) {

		debug.entry("klmstoreapi", className,
				"getQueryNamedParametersMap(String)");
		NamedParameters nps = new NamedParameters();
		nps.addParam("MANAGED_OBJECT_UUID", uuid);
		return nps;
	}

}
