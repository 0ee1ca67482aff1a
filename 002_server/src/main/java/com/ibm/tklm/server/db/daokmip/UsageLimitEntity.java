/*
 * Stores a managed object's usage limits as a row in the usage limit table, keyed by the object
 * UUID. create and lookup hand off to UsageLimitFactory and UsageLimitSearch, while update and
 * deleteByUuid build their own Update and Delete filters. The limit type is saved as its enum
 * ordinal plus one. The total and current counts are saved as BigDecimal built from long values,
 * matching what UsageLimitSearch decodes.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.server.db.dao.TklmEntity;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

import java.math.BigDecimal;

public class UsageLimitEntity extends TklmEntity {

	public static final String TABLE_NAME = "KMT_KMIP_ATTR_USAGELIMIT";

	public static final String COLUMN_USAGE_VALUE = "USAGE_VALUE";
	public static final String COLUMN_USAGE_TOTAL = "USAGE_TOTAL";
	public static final String COLUMN_USAGE_LIMIT_TYPE = "USAGE_LIMIT_TYPE";
	public static final String COLUMN_MANAGED_OBJECT_UUID = "MANAGED_OBJECT_UUID";

	private static final String CLASS_NAME = UsageLimitEntity.class.getName();

	private final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static UsageLimitEntity theInstance = null;

	private UsageLimitEntity() {
	}

	public static UsageLimitEntity getInstance() {
		if (theInstance == null) {
			theInstance = new UsageLimitEntity();
		}

		return theInstance;
	}

	/**
	 * Returns what UsageLimitFactory returns, which is the value passed in, not a re-read row.
	 */
	public UsageLimits create(String moUUID, UsageLimits data) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME,"create(String, UsageLimits)", new Object[]{moUUID, data});

		UsageLimits ret = UsageLimitFactory.getInstance().create(moUUID, data);

		debug.exit("klmstoreapi", CLASS_NAME,"create(String, UsageLimits)", ret);

		return ret;
	}
	
	public UsageLimits lookup(String moUUID) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME,"lookup(String)", new Object[]{moUUID});

		UsageLimits ret = UsageLimitSearch.getInstance().lookup(moUUID);

		debug.exit("klmstoreapi", CLASS_NAME, "lookup(String)", ret);

		return ret;
	}

	/**
	 * Overwrites the type, total and current value of every row for the object. It then re-reads
	 * the row, so the caller sees what was actually stored.
	 */
	public UsageLimits update(String moUUID, UsageLimits data) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME,"update(String, UsageLimits)", new Object[]{moUUID, data});

		NamedParameters columnsNParams = null;

		columnsNParams = new NamedParameters();
		UsageLimits.UsageLimitsValue value = (UsageLimits.UsageLimitsValue)data.getValue();
		// The stored type is one-based: ordinal 0 is written as 1 and ordinal 1 as 2.
		// UsageLimitSearch subtracts one when reading it back.
		columnsNParams.addParam(UsageLimitEntity.COLUMN_USAGE_LIMIT_TYPE,value.getType().ordinal()+1);
		// Counts pass through long, so a total of 500 is stored as BigDecimal 500.
		columnsNParams.addParam(UsageLimitEntity.COLUMN_USAGE_TOTAL,new BigDecimal(value.getTotal().longValue()));
		columnsNParams.addParam(UsageLimitEntity.COLUMN_USAGE_VALUE,new BigDecimal(value.getCurrent().longValue()));
				
		NamedParameters whereConditions = new NamedParameters();

		whereConditions.addParam(UsageLimitEntity.COLUMN_MANAGED_OBJECT_UUID, moUUID);

		Update upd = new Update();

		upd.execute(UsageLimitEntity.TABLE_NAME, null, columnsNParams, whereConditions);

		UsageLimits ret = UsageLimitSearch.getInstance().lookup(moUUID);

		debug.exit("klmstoreapi", CLASS_NAME, "update(String, UsageLimits)", ret);

		return ret;
	}	


	/**
	 * Removes every usage limit row of the object.
	 */
	public void deleteByUuid(String uuid) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME,"deleteByUuid(String)", new Object[]{uuid});

		NamedParameters conditions = new NamedParameters();
		conditions.addParam(UsageLimitEntity.COLUMN_MANAGED_OBJECT_UUID,uuid);
		
		Delete query = new Delete();		
		query.deleteByANDFilter(UsageLimitEntity.TABLE_NAME, null, conditions);

		debug.exit("klmstoreapi", CLASS_NAME,"deleteByUuid(String)", uuid);
	}		
	
}
