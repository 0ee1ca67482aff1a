/*
 * Inserts one usage limit row for a managed object from a UsageLimits value. It encodes the type
 * one-based and the counts as BigDecimal, the same way UsageLimitEntity.update does.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;

import java.math.BigDecimal;

class UsageLimitFactory {

	private static UsageLimitFactory factory = null;

	private static final String className = UsageLimitFactory.class.getName();

	private final KMSDebug debug = KMSDebug.getDebug();

	public static UsageLimitFactory getInstance() {
		if (factory == null) {
			factory = new UsageLimitFactory();
		}

		return factory;
	}

	/**
	 * Returns null without touching the table when data is null. Otherwise it returns data itself
	 * once the insert succeeds, and insert failures propagate as the data-store exception.
	 */
	UsageLimits create(String moUUID, UsageLimits data) throws TklmDataStoreException {

		if (data == null) {
			return null;
		}

		debug.entry("klmstoreapi", className,"create(String, UsageLimits)", new Object[]{moUUID, data.toString()});

		NamedParameters columnsNParams = null;

		columnsNParams = new NamedParameters();
		columnsNParams.addParam(UsageLimitEntity.COLUMN_MANAGED_OBJECT_UUID, moUUID);
		UsageLimits.UsageLimitsValue value = (UsageLimits.UsageLimitsValue)data.getValue();
		// Stores ordinal plus one, so ordinal 0 is stored as 1; UsageLimitSearch reverses this.
		columnsNParams.addParam(UsageLimitEntity.COLUMN_USAGE_LIMIT_TYPE, value.getType().ordinal()+1);
		columnsNParams.addParam(UsageLimitEntity.COLUMN_USAGE_TOTAL, new BigDecimal(value.getTotal().longValue()));
		columnsNParams.addParam(UsageLimitEntity.COLUMN_USAGE_VALUE, new BigDecimal(value.getCurrent().longValue()));
		
		Insert ins = new Insert();

		ins.execute(UsageLimitEntity.TABLE_NAME, "", columnsNParams);

		debug.exit("klmstoreapi", className,"create(String, UsageLimits)", data == null ? null : data.toString());

		return data;
	}

}
