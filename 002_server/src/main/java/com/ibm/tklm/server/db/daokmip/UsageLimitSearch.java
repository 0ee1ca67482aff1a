/*
 * Reads a managed object's usage limits back from the usage limit table. It turns the stored
 * one-based type and BigDecimal counts into a UsageLimits value, or returns null when the object
 * has no row.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

class UsageLimitSearch {

	private static final String CLASS_NAME = UsageLimitSearch.class.getName();

	private final KMSDebug debug = KMSDebug.getDebug();

	private static UsageLimitSearch theInstance = null;

	private UsageLimitSearch() {
	}

	public static UsageLimitSearch getInstance() {
		if (theInstance == null) {
			theInstance = new UsageLimitSearch();
		}

		return theInstance;
	}

	public UsageLimits lookup(String uuid)
			throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME,"lookup(String)", new Object[]{uuid});

		UsageLimits ret = null;

		Search search = new Search(); 
		ResultSet rs = search.lookup(UsageLimitEntity.TABLE_NAME, null, UsageLimitEntity.COLUMN_MANAGED_OBJECT_UUID, uuid);

		try {
			// If several rows match, each replaces ret, so the last row read wins.
			while (rs.next()) {
				int type = rs.getInt(UsageLimitEntity.COLUMN_USAGE_LIMIT_TYPE);
				BigDecimal total = rs.getBigDecimal(UsageLimitEntity.COLUMN_USAGE_TOTAL);				
				BigDecimal currentValue = rs.getBigDecimal(UsageLimitEntity.COLUMN_USAGE_VALUE);
				// The --type undoes the plus one applied on write, so a stored 2 selects
				// values()[1]. A stored 0 would give index -1 and throw.
				ret = new UsageLimits(new UsageLimits.UsageLimitsValue(UsageLimits.Type.values()[--type], Long.valueOf(total.longValue()), Long.valueOf(currentValue.longValue())));
			}

		} catch (SQLException e) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, "lookup(String)", e);
		} finally {
			try {
				if (rs != null) {
					// The statement and result set are closed even after a SQL error, and failures
					// while closing are ignored.
					rs.getStatement().close();
					rs.close();
				}
			} catch (SQLException e) {
			}
			rs = null;
		}

		debug.exit("klmstoreapi", CLASS_NAME, "lookup(String)", ret);

		return ret;
	}	

}
