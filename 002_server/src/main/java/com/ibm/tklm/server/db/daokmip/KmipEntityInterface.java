/*
 * Declares the column and table names used by the key datastore code, plus the lookup contract
 * that entity classes implement. ColumnMapper turns a column key into the legacy column name of
 * the key and certificate tables. It falls back to the key itself for other object types or for
 * keys it has no entry for. TableSchemaInfo maps each object type to the table that stores it, and
 * the private, public, split and symmetric key types all map to KMT_KEY. Implementations resolve a
 * text name to a UUID through lookupUuid and then fetch by UUID, and lookup picks one of the two
 * paths from a string naming a LOOKUP_TYPE constant.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;

import java.util.HashMap;
import java.util.Map;

/*************************************************************
 *
 * Interface to define the table schemas in the key lifecycle manager datastore
 *
 *************************************************************/
public interface KmipEntityInterface {
	/**
	 * The spellings are not uniform: ACTIVATIONDATE has no underscore while ARCHIVE_DATE has one.
	 * Copy each value as written rather than deriving it from the constant name.
	 */
	static final String COLUMN_UUID = "UUID";
	static final String COLUMN_ACTIVATION_DATE = "ACTIVATIONDATE";
	static final String COLUMN_COMPROMISE_DATE = "COMPROMISEDATE";
	static final String COLUMN_ALGORITHM = "ALGORITHM";

	static final String COLUMN_ARCHIVE_DATE = "ARCHIVE_DATE";
	static final String COLUMN_CRYPTO_LENGTH = "CRYPTO_LENGTH";
	static final String COLUMN_CRYPTO_USAGE = "CRYPTO_USAGE";
	static final String COLUMN_DEACTIVATION_DATE = "DEACTIVATION_DATE";
	static final String COLUMN_DESTROY_DATE = "DESTROYDATE";
	static final String COLUMN_INITIAL_DATE = "INITIAL_DATE";
	static final String COLUMN_LAST_CHANGED_DATE = "LAST_CHANGED_DATE";
	static final String COLUMN_PROCESS_START_DATE = "PROCESS_START_DATE";
	static final String COLUMN_PROTECT_STOP_DATE = "PROTECT_STOP_DATE";
	static final String COLUMN_CONTACT_INFO = "CONTACT_INFO";
	static final String COLUMN_OPERATIONAL_POLICY = "OPERATIONAL_POLICY";
	static final String COLUMN_LEASE_TIME = "LEASE_TIME";
	static final String COLUMN_COMPROMISE_OCCURRENCE_DATE = "COMPROMISE_OCCURRENCE_DATE";
	static final String COLUMN_REVOKE_REASON_CODE = "REVOKE_REASON_CODE";
	static final String COLUMN_REVOKE_REASON_MESSAGE = "REVOKE_REASON_MESSAGE";
	static final String COLUMN_USAGE_VALUE = "USAGE_VALUE";
	static final String COLUMN_USAGE_TOTAL = "USAGE_TOTAL";
	static final String COLUMN_USAGE_LIMIT_TYPE = "USAGE_LIMIT_TYPE";

	static final String COLUMN_OWNER = "OWNER";
	static final String COLUMN_CERT_SUBJECT_DN = "SUBJECTNAME";
	static final String COLUMN_CERT_ISSUER = "ISSUERNAME";
	static final String COLUMN_CERT_TYPE = "CERTIFICATE_TYPE";
	static final String COLUMN_CERT_SERIAL_NUMBER = "SERIALNUMBER";
	static final String COLUMN_KEY_TYPE = "TYPE";

	/*
	 * Maps the column names used in the SQL statements to the actual legacy
	 * column names of the key and certificate tables at runtime.
	 */
	enum ColumnMapper {
		/**
		 * Each constant carries a new-style column key, but only four of the five keys have a
		 * legacy entry below, so ORIGINAL_CREATION_DATE always resolves to itself.
		 */
		INITIAL_DATE("INITIAL_DATE"),
		ORIGINAL_CREATION_DATE("ORIGINAL_CREATION_DATE"),
		CRYPTOGRAPHIC_LENGTH("CRYPTO_LENGTH"),
		ARCHIVE_DATE("ARCHIVE_DATE"),
		DEACTIVATION_DATE("DEACTIVATION_DATE")
		;

		private String columnName = null;
		/**
		 * Keyed by the new-style column string, not by constant name. For example,
		 * CRYPTOGRAPHIC_LENGTH carries CRYPTO_LENGTH, which maps to LENGTH.
		 */
		private static Map<String, String> keyCertLegacyColumnMap = new HashMap<String, String>();

		static {
			keyCertLegacyColumnMap.put("CRYPTO_LENGTH", "LENGTH");
			keyCertLegacyColumnMap.put("INITIAL_DATE", "CREATIONDATE");
			keyCertLegacyColumnMap.put("ARCHIVE_DATE", "ARCHIVETIME");
			keyCertLegacyColumnMap.put("DEACTIVATION_DATE", "EXPIRATIONDATE");
		}


		private ColumnMapper(String columnName) {
			this.columnName = columnName;
		}
		
		public String getColumnName() {
			return this.columnName;
		}

		/**
		 * Legacy names apply only when objectType is null or is a symmetric, private or public key
		 * or a certificate. ("CRYPTO_LENGTH", SYMMETRIC_KEY) gives LENGTH, while ("CRYPTO_LENGTH",
		 * SECRET_DATA) and ("ORIGINAL_CREATION_DATE", CERTIFICATE) return the key unchanged.
		 * SPLIT_KEY is not in the list, so it also gets the key unchanged.
		 */
		static String getColumnName(String columnKey, ObjectTypes objectType) {
			String columnName = null;
			if (objectType == null || objectType == ObjectTypes.SYMMETRIC_KEY || objectType == ObjectTypes.PRIVATE_KEY ||
					objectType == ObjectTypes.PUBLIC_KEY || objectType == ObjectTypes.CERTIFICATE) {
				columnName = keyCertLegacyColumnMap .get(columnKey);
			}
			// This fallback covers both unlisted types and keys without a legacy entry, so the
			// result is null only when columnKey itself is null.
			if (columnName == null) {
				columnName = columnKey;
			}
			return columnName;
		}
	}

	/*
	 * Associates the object types with their table names.
	 */
	enum TableSchemaInfo {
		/**
		 * getTableName() returns the constant's own table name, while the static map below repeats
		 * the same strings per object type, so a renamed table has to change in both places.
		 */
		CERTIFICATE("KMT_CERT"), 
		KEY("KMT_KEY"),
		// KMIP persistence objects
		TEMPLATE("KMT_KMIP_OBJECT_TEMPLATE"),
		SECRET_DATA("KMT_KMIP_OBJECT_SECRET_DATA"),
		OPAQUE_OBJECT("KMT_KMIP_OPAQUE_OBJECT");

		private String tableName = null;
		
		/**
		 * getTableName(ObjectTypes) returns null for any type not put into this map below.
		 */
		static Map<ObjectTypes,String> tableNameMap = new HashMap<ObjectTypes,String>(ObjectTypes.values().length);
		
		static {
			tableNameMap.put(ObjectType.ObjectTypes.CERTIFICATE, "KMT_CERT");
			tableNameMap.put(ObjectType.ObjectTypes.SECRET_DATA, "KMT_KMIP_OBJECT_SECRET_DATA");
			tableNameMap.put(ObjectType.ObjectTypes.OPAQUE_OBJECT, "KMT_KMIP_OPAQUE_OBJECT");
			tableNameMap.put(ObjectType.ObjectTypes.PRIVATE_KEY, "KMT_KEY");
			tableNameMap.put(ObjectType.ObjectTypes.PUBLIC_KEY, "KMT_KEY");
			tableNameMap.put(ObjectType.ObjectTypes.SPLIT_KEY, "KMT_KEY");
			tableNameMap.put(ObjectType.ObjectTypes.SYMMETRIC_KEY, "KMT_KEY");
			tableNameMap.put(ObjectType.ObjectTypes.TEMPLATE, "KMT_KMIP_OBJECT_TEMPLATE");
		}

		private TableSchemaInfo(String tableName) {
			this.tableName = tableName;
		}
		
		public String getTableName() {
			return this.tableName;
		}
		
		static String getTableName(ObjectTypes objectType) {
			return tableNameMap.get(objectType);
		}
	}

	/**
	 * lookup(identifier, lookupType) parses these constant names with valueOf, so renaming a
	 * constant changes which strings select a lookup.
	 */
	enum LOOKUP_TYPE {
		NAME,
		UUID
	};

	static final String COLUMN_PENDING = "PENDING";
	static final String COLUMN_FORMAT = "FORMAT";
	static final String COLUMN_DIGITAL_SIGNATURE_ALGORITHM = "DIGITAL_SIGNATURE_ALGORITHM";
	
	static final String COLUMN_CERTIFICATE_LENGTH = "CERTIFICATE_LENGTH";
	static final String COLUMN_ORIGINAL_CREATION_DATE = "ORIGINAL_CREATION_DATE";

	/**
	 * lookupType is the string name of a LOOKUP_TYPE constant, not the enum value itself.
	 */
	Object lookup(String identifier, String lookupType) throws TklmDataStoreException;

	Object lookupByName(String name) throws TklmDataStoreException;

	Object lookupByUuid(String uuid) throws TklmDataStoreException;

	/**
	 * In the key entity, a name that resolves to a UUID not starting with KEY gives null.
	 */
	String lookupUuid(String name) throws TklmDataStoreException;


}
