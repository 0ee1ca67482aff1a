/*
 * Inserts each entry of a Name into the global names table with a fresh NAME_UUID. It then records
 * an instance row through NameInstanceFactory and keeps the index that call returns. The result is
 * a new Name holding the same values with those stored indexes. A unique-key violation during
 * insert becomes a DuplicateNameException carrying the entry's name and type. Any other failure is
 * rethrown unchanged.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.DuplicateNameException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;

import java.sql.SQLException;
import java.util.Iterator;

class ObjectNameFactory {

	/**
	 * Created by getInstance on first use and shared by every later caller.
	 */
	private static ObjectNameFactory factory = null;

	private static final String className = ObjectNameFactory.class.getName();

	private final KMSDebug debug = KMSDebug.getDebug();

	public static ObjectNameFactory getInstance() {
		if (factory == null) {
			factory = new ObjectNameFactory();
		}

		return factory;
	}

	/**
	 * Returns null for null data. Otherwise it inserts one row per entry in iterator order and
	 * stops at the first failing insert; rows written for earlier entries are not removed here.
	 */
	Name create(String moUUID, Name data) throws TklmDataStoreException {

		if (data == null) {
			return null;
		}

		debug.entry("klmstoreapi", className,"create(Name)", new Object[]{data.toString()});

		Name ret = new Name();

		String nameUUID;
		
		Insert ins = new Insert();

		Iterator<IndexedAttributeValue<Name.AVI>> iter = data.getIterator();
		while (iter.hasNext()) {
			IndexedAttributeValue<Name.AVI> attribVal = iter.next();
			Name.NameValue attribAVI = (Name.NameValue)attribVal.getAVI();
			
			NamedParameters columnsNParams = null;

			columnsNParams = new NamedParameters();
			columnsNParams.addParam(ObjectNameEntity.COLUMN_MANAGED_OBJECT_UUID, moUUID);
			// New rows start at VERSION 0.
			columnsNParams.addParam("VERSION", 0);

			nameUUID = UUIDFactory.getInstance().createUUID("K_NAME");
			columnsNParams.addParam(ObjectNameEntity.COLUMN_NAME_UUID, nameUUID);
			columnsNParams.addParam(ObjectNameEntity.COLUMN_ATTR_NAME, attribAVI.getName());
			// The name type is stored as its enum ordinal, which lookupByTextName relies on when
			// it matches TEXT names.
			columnsNParams.addParam(ObjectNameEntity.COLUMN_TYPE, attribAVI.getType().ordinal());

			try {
				ins.execute(ObjectNameEntity.TABLE_NAME, "", columnsNParams);
			} catch (TklmDataStoreException dse) {
				Throwable throwable = dse;

				//check for SQL State 23505
				Throwable cause = dse.getCause();
				if (cause != null && cause instanceof java.sql.SQLException) {
					SQLException e = (SQLException) cause;
					String sqlState = e.getSQLState();
					// SQLSTATE 23505 is the standard code for a unique-constraint violation,
					// meaning a row with a clashing unique key already exists.
					if ("23505".equals(sqlState)) {
						// Duplicate
						DuplicateNameException rec = new DuplicateNameException();
						rec.setObjectType(attribAVI.getType().name());
						rec.setObjectName(attribAVI.getName());
						throwable = rec;
					}
				}
				// rethrow always throws, so this outer throw is never reached. It lets the checked
				// DuplicateNameException leave without a throws clause for it.
				throw ObjectNameFactory.<RuntimeException>rethrow(throwable);
			}

			// The instance row links moUUID to this NAME_UUID, and the index it returns is the one
			// stored with the returned entry.
			int indexId = NameInstanceFactory.getInstance().create(moUUID, nameUUID);

			ret.addEntry(new IndexedAttributeValue<Name.AVI>(indexId, attribAVI));			
		}
		
		debug.exit("klmstoreapi", className,"create(Name)", ret == null ? null : ret.toString());

		return ret;
	}

	// Throws the given throwable unchanged without declaring its type
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is erased at run time, so the exact exception object passed in is thrown as is.
		throw (T) thrown;
	}

}
