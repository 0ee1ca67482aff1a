/*
 * Persists the name attributes of a managed object in the global names table, keyed by the
 * object's UUID. Creation is handed to ObjectNameFactory and reads go through ObjectNameSearch.
 * Update, delete, move and bulk delete build their own Update or Delete calls from NamedParameters
 * column/value maps. Update and delete first find the one name row to touch by reading its
 * NAME_UUID from the KMT_KMIP_ATTR_NAME table, using the object UUID and the entry's index. Update
 * then re-reads the object's names, so the caller gets what the table now holds.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.server.db.dao.TklmEntity;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Update;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ObjectNameEntity extends TklmEntity {

	public static final String TABLE_NAME = "KMT_KMIP_GLOBAL_NAMES";

	public static final String COLUMN_ATTR_NAME = "NAME_VALUE";
	public static final String COLUMN_MANAGED_OBJECT_UUID = "MANAGED_OBJECT_UUID";
	public static final String COLUMN_TYPE = "NAME_TYPE";
	public static final String COLUMN_NAME_UUID = "NAME_UUID";

	private static final String CLASS_NAME = ObjectNameEntity.class.getName();

	private final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Created on the first getInstance call and reused for every later call.
	 */
	private static ObjectNameEntity theInstance = null;

	private ObjectNameEntity() {
	}

	public static ObjectNameEntity getInstance() {
		if (theInstance == null) {
			theInstance = new ObjectNameEntity();
		}

		return theInstance;
	}

	/**
	 * Delegates the inserts to ObjectNameFactory and returns its result, which carries the index
	 * assigned to each stored entry.
	 */
	public Name create(String moUUID, Name data) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME,"create(Name)", new Object[]{data});

		Name ret = ObjectNameFactory.getInstance().create(moUUID, data);

		debug.exit("klmstoreapi", CLASS_NAME,"create(Name)", ret);

		return ret;
	}
	
	/**
	 * Returns all name entries stored for the object UUID, or null when it has none.
	 */
	public Name lookup(String moUUID) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME,"lookup(String)", new Object[]{moUUID});

		Name ret = ObjectNameSearch.getInstance().lookupByUuid(moUUID);

		debug.exit("klmstoreapi", CLASS_NAME, "lookup(String)", ret);

		return ret;
	}

	/**
	 * Deletes only the name row whose NAME_UUID is resolved for the first entry of data. When no
	 * instance row matches, the filter value is null.
	 */
	public void delete(String moUUID, Name data) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME,"delete(Name)", new Object[]{data});

		Delete query = new Delete();

		query.deleteByANDFilter(TABLE_NAME, null, getNamedParametersMap(moUUID, data));

		debug.exit("klmstoreapi", CLASS_NAME,"delete(Name)");
	}

	public Name update(String moUUID, Name data) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME,"update(Name)", new Object[]{data});

		NamedParameters columnsNParams = null;

		columnsNParams = new NamedParameters();
		// Only the first entry of data is written. Its name goes to the name column and its value
		// to the type column.
		Name.NameValue attribAVI = (Name.NameValue)data.getEntryAt(0).getAVI();
		columnsNParams.addParam(ObjectNameEntity.COLUMN_ATTR_NAME,attribAVI.getName());
		columnsNParams.addParam(ObjectNameEntity.COLUMN_TYPE, attribAVI.getValue());		
			
		Update upd = new Update();

		// The WHERE filter comes from getNamedParametersMap, so only the one matching row is
		// updated, not every name of the object.
		upd.execute(TABLE_NAME, null, columnsNParams, getNamedParametersMap(moUUID, data));

		// Returns the freshly read names rather than data, so the indexes come from the stored
		// rows.
		Name ret = ObjectNameSearch.getInstance().lookupByUuid(moUUID);

		debug.exit("klmstoreapi", CLASS_NAME, "update(Name)", ret);

		return ret;
	}

	/**
	 * Points every name row of fromMoUUID at toMoUUID in one update. Each row keeps its NAME_UUID,
	 * and only this table is changed.
	 */
	public void moveFromUuidToUuid(String fromMoUUID, String toMoUUID) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME,"moveFromUuidToUuid(fromUuid,toUuid)", new Object[]{fromMoUUID, toMoUUID});

		NamedParameters columnsNParams = new NamedParameters();
		columnsNParams.addParam(COLUMN_MANAGED_OBJECT_UUID,toMoUUID);

		NamedParameters whereConditions = new NamedParameters();
		whereConditions.addParam(COLUMN_MANAGED_OBJECT_UUID,fromMoUUID);
		
		Update upd = new Update();
		upd.execute(ObjectNameEntity.TABLE_NAME, null, columnsNParams, whereConditions);

		debug.exit("klmstoreapi", CLASS_NAME,"moveFromUuidToUuid(fromUuid,toUuid)");
	}		

	/**
	 * Removes all name rows of the object in one delete, whatever their index.
	 */
	public void deleteByUuid(String uuid) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME,"deleteByUuid(String)", new Object[]{uuid});

		NamedParameters conditions = new NamedParameters();
		conditions.addParam(ObjectNameEntity.COLUMN_MANAGED_OBJECT_UUID,uuid);
		
		Delete query = new Delete();		
		query.deleteByANDFilter(ObjectNameEntity.TABLE_NAME, null, conditions);

		debug.exit("klmstoreapi", CLASS_NAME,"deleteByUuid(String)", uuid);
	}		
	
	/**
	 * Resolves which name row an object UUID and entry index refer to, and returns a filter on
	 * that row's NAME_UUID only.
	 */
	private NamedParameters getNamedParametersMap(String moUUID, Name data) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME,"getNamedParametersMap(Name)");

		NamedParameters whereParams = new NamedParameters();
		whereParams.addParam(COLUMN_MANAGED_OBJECT_UUID, moUUID);
	
		// Only the first entry of data is used. An empty Name makes next() throw, as the Iterator
		// contract requires.
		IndexedAttributeValue attribVal = (IndexedAttributeValue)data.getIterator().next();
		// A missing index is treated as 0, so an entry without an index matches the instance row
		// with INDEX_ID 0.
		int indexId = 0;
		Integer idx = attribVal.getIndex();
		if (idx != null) {
			indexId = idx.intValue();
		}
		
		whereParams.addParam("INDEX_ID", indexId);

		// Find the name UUID of the instance
		String nameUUID = null;
		
		Search src = new Search();

		// The instance table links an object UUID and index to a NAME_UUID. Only the first
		// returned row is used.
		ResultSet rs = src.searchByANDFilter("KMT_KMIP_ATTR_NAME", null, whereParams);

		try {
			if (rs.next()) {
				nameUUID = rs.getString(COLUMN_NAME_UUID);
			}
		} catch (SQLException e) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME,"getNamedParametersMap(Name)", e);
		} finally {
			try {
				if (rs != null) {
					// Under JDBC, closing the statement also closes its result set. Close failures
					// are swallowed so they cannot replace the lookup result.
					rs.getStatement().close();
					rs.close();
				}
			} catch (SQLException e) {
			}
			rs = null;
		}
		
		// The object UUID and INDEX_ID served only for the lookup. The returned filter holds
		// NAME_UUID alone, which is null when nothing matched.
		NamedParameters check = new NamedParameters();
		check.addParam(ObjectNameEntity.COLUMN_NAME_UUID, nameUUID);

		debug.exit("klmstoreapi", CLASS_NAME,"getNamedParametersMap(Name)");

		return check;
	}
}
