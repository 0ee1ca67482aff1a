/*
 * Assembles one parameterized SQL query that returns the UUIDs of stored KMIP objects matching a
 * set of locate criteria. Callers invoke the append methods, one per attribute. Each turns its
 * value array into a condition string with ? placeholders plus a matching parameter list, and adds
 * both to the ParameterizedSQL buffer of every table that holds that attribute. Conditions on the
 * same main object table are joined with AND, and conditions on the same attribute table with OR.
 * getSQL then adds object-type filters, joins main-table selects with UNION and attribute-table
 * selects with INTERSECT, and applies an optional row limit, leaving text and ordered parameters
 * in sqlBuffer. addObjectTypeToSearch must come before the append calls, because the main-table
 * helpers check the type set as each condition is added.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.vobjects.kmip.UsageSet;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest;
import com.ibm.tklm.common.vobjects.kmip.enums.AlgorithmType;
import com.ibm.tklm.common.vobjects.kmip.enums.DigitalSignatureAlgorithmType;

import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each instance gathers the criteria of one query in its own buffers, which nothing in the class
 * clears, while the fragment cache in sqlMap is static and shared by all instances.
 */
class KmipObjectLocateSQLBuilder {
	
	
	
	
	
	/**
	 * Each main-table prefix ends in WHERE so appendTableSQL can place the first condition
	 * straight after it; DISTINCT collapses repeated UUID rows from the same table.
	 */
	static final String SQL_TABLE_MAIN_KEY = "SELECT DISTINCT UUID FROM " + KmipEntityInterface.TableSchemaInfo.KEY.getTableName() + " WHERE ";
	
	
	static final String SQL_TABLE_MAIN_CERT = "SELECT DISTINCT UUID FROM " + KmipEntityInterface.TableSchemaInfo.CERTIFICATE.getTableName() + " WHERE ";
	
	
	static final String SQL_TABLE_MAIN_SECRET_DATA = "SELECT DISTINCT UUID FROM " + KmipEntityInterface.TableSchemaInfo.SECRET_DATA.getTableName() + " WHERE ";
	
	
	static final String SQL_TABLE_MAIN_OPAQUE_DATA = "SELECT DISTINCT UUID FROM " + KmipEntityInterface.TableSchemaInfo.OPAQUE_OBJECT.getTableName() + " WHERE ";
	
	
	static final String SQL_TABLE_MAIN_TEMPLATE = "SELECT DISTINCT UUID FROM " + KmipEntityInterface.TableSchemaInfo.TEMPLATE.getTableName() + " WHERE ";
	
	
	/**
	 * Attribute-table prefixes alias the owning object's column AS UUID, so every select in the
	 * combined query yields a single UUID column and can be joined to the main-table selects by
	 * UNION or INTERSECT.
	 */
	static final String SQL_TABLE_APP_SPECIFIC_INFO = "SELECT DISTINCT MANAGED_OBJECT_UUID AS UUID FROM KMT_KMIP_ATTR_APPINFO WHERE ";
	
	static final String SQL_TABLE_CERT_ALT_NAME = "SELECT CERT_UUID AS UUID FROM KMT_KMIP_ATTR_CERTSUBJECT WHERE ";

	
	static final String SQL_TABLE_CRYPTO_PARAMS = "SELECT DISTINCT MANAGED_OBJECT_UUID AS UUID FROM KMT_KMIP_ATTR_CRYPTOPARAMS WHERE ";
	
	
	static final String SQL_TABLE_CUSTOM_ATTRS = "SELECT DISTINCT MANAGED_OBJECT_UUID AS UUID FROM KMT_KMIP_ATTR_CUSTOM WHERE ";

	
	static final String SQL_TABLE_DIGEST = "SELECT DISTINCT MANAGED_OBJECT_UUID AS UUID FROM KMT_KMIP_ATTR_DIGEST WHERE ";
	
	
	/**
	 * Selects the source side of a link, so conditions on the link target return the objects that
	 * point at that target.
	 */
	static final String SQL_TABLE_LINK = "SELECT LINK_SOURCE_OBJECT_UUID AS UUID FROM KMT_KMIP_ATTR_LINK WHERE ";
	
	
	static final String SQL_TABLE_GLOBAL_NAME = "SELECT DISTINCT MANAGED_OBJECT_UUID AS UUID FROM KMT_KMIP_GLOBAL_NAMES WHERE ";
	
	
	static final String SQL_TABLE_OBJECT_GROUP = "SELECT DISTINCT MEMBER_OBJECT_UUID AS UUID FROM KMT_KMIP_ATTR_OBJECTGROUP WHERE ";

	
	/**
	 * Placed by getSQL only between the selects of the main object tables.
	 */
	static final String SQL_UNION     = " UNION ";
	
	/**
	 * Placed by getSQL before each non-empty attribute-table select when something already
	 * precedes it.
	 */
	static final String SQL_INTERSECT = " INTERSECT ";
	
	/**
	 * Entry count at which getAttributeParameterSQLFromCache empties the whole shared cache before
	 * storing a new entry.
	 */
	static final int MAX_SQL_CACHE_SIZE = 500;
	
	
	/**
	 * Chooses the operator getAttributeParameterSQL writes: EXACT gives = ?, RANGE gives a >= ?
	 * and/or <= ? pair from the first two values, and WILDCARD and BITSTRING_COMPARE both give
	 * LIKE ?.
	 */
	enum MatchType {
		EXACT,
		WILDCARD,
		RANGE,
		BITSTRING_COMPARE;
	}

	private static final String CLASS_NAME = KmipObjectLocateSQLBuilder.class.getName();

	private static final KMSDebug debug = KMSDebug.getDebug();
	
	
	/**
	 * Conditions for the key table; the other main-table buffers below work the same way, gaining
	 * their table prefix with the first condition and otherwise staying empty so getSQL leaves
	 * that table out.
	 */
	private ParameterizedSQL sqlKeyBuffer = new ParameterizedSQL();
	
	
	private ParameterizedSQL sqlCertificateBuffer = new ParameterizedSQL();
	
	
	private ParameterizedSQL sqlTemplateBuffer = new ParameterizedSQL();
	
	
	private ParameterizedSQL sqlSecretDataBuffer = new ParameterizedSQL();
	
	
	private ParameterizedSQL sqlOpaqueDataBuffer = new ParameterizedSQL();
	
	
	/**
	 * Attribute-table buffers like this one enter the query only if some criterion touched them,
	 * and each is then added through INTERSECT.
	 */
	private ParameterizedSQL sqlAppSpecificInfoBuffer = new ParameterizedSQL();
	
	
	private ParameterizedSQL sqlCertSubjectAltNameBuffer = new ParameterizedSQL();

	
	private ParameterizedSQL sqlCryptoParamsBuffer = new ParameterizedSQL();
	
	
	private ParameterizedSQL sqlCustomAttributeBuffer = new ParameterizedSQL();

	
	private ParameterizedSQL sqlDigestBuffer = new ParameterizedSQL();
	
	
	private ParameterizedSQL sqlLinkBuffer = new ParameterizedSQL();
	
	
	private ParameterizedSQL sqlObjectNameBuffer = new ParameterizedSQL();
	
	
	private ParameterizedSQL sqlObjectGroupBuffer = new ParameterizedSQL();
	
	
	/**
	 * Receives the assembled query in getSQL; its parameter list is what getParameterList returns,
	 * so it stays empty until getSQL runs.
	 */
	private ParameterizedSQL sqlBuffer = new ParameterizedSQL();
	
	
	/**
	 * Row limit for the FETCH FIRST clause; the default -1, and any value of zero or less, leaves
	 * the query without a limit.
	 */
	private int maxLimit = -1;
	
	/**
	 * Shared cache from a count-column-matchtype key to a condition string; writes are made while
	 * synchronized on the map.
	 */
	private static volatile Map<String, String> sqlMap = new HashMap<String, String>();
	
	/**
	 * Null means no type restriction, so every main-table helper accepts conditions; once a type
	 * is added, only the tables for the listed types receive them.
	 */
	private Set<ObjectType.ObjectTypes> objectTypesToSearch = null;
	
	
	/**
	 * MessageFormat pattern whose {0} getOwnerSQL replaces with a table name; the ? is left for
	 * the caller to bind a UUID.
	 */
	private static final String OWNER_SQL  = "SELECT OWNER FROM {0} WHERE UUID = ?";

		
	/**
	 * Adds a condition to the certificate table only when no type filter is set or the filter
	 * includes certificates; the key, secret data, opaque and template helpers below apply the
	 * same check for their own types.
	 */
	private void appendCertificateTableSQL(String attrSQL, List<Object> paramList) {	
	    if(objectTypesToSearch == null || objectTypesToSearch.contains(ObjectType.ObjectTypes.CERTIFICATE))	{    
	    	appendSVTableSQL(SQL_TABLE_MAIN_CERT, attrSQL, paramList, sqlCertificateBuffer);
	    }
	}
	
	/**
	 * The key table serves four types, so any one of symmetric, private, public or split key in
	 * the filter lets the condition through.
	 */
	private void appendKeyTableSQL(String attrSQL, List<Object> paramList) {
		if(objectTypesToSearch == null || objectTypesToSearch.contains(ObjectType.ObjectTypes.SYMMETRIC_KEY) || 
				objectTypesToSearch.contains(ObjectType.ObjectTypes.PRIVATE_KEY) || objectTypesToSearch.contains(ObjectType.ObjectTypes.PUBLIC_KEY) ||
				objectTypesToSearch.contains(ObjectType.ObjectTypes.SPLIT_KEY)) {
		    appendSVTableSQL(SQL_TABLE_MAIN_KEY, attrSQL, paramList, sqlKeyBuffer);
		}
	}
	
	private void appendSecretDataTableSQL(String attrSQL, List<Object> paramList) {
		if(objectTypesToSearch == null || objectTypesToSearch.contains(ObjectType.ObjectTypes.SECRET_DATA)) {
		    appendSVTableSQL(SQL_TABLE_MAIN_SECRET_DATA, attrSQL, paramList, sqlSecretDataBuffer);
	    }
    }
	
	private void appendOpaqueDataTableSQL(String attrSQL, List<Object> paramList) {
		if(objectTypesToSearch == null || objectTypesToSearch.contains(ObjectType.ObjectTypes.OPAQUE_OBJECT)) {
		    appendSVTableSQL(SQL_TABLE_MAIN_OPAQUE_DATA, attrSQL, paramList, sqlOpaqueDataBuffer);
	    }
    }
		
	private void appendTemplateTableSQL(String attrSQL, List<Object> paramList) {
		if(objectTypesToSearch == null || objectTypesToSearch.contains(ObjectType.ObjectTypes.TEMPLATE)) {
		   appendSVTableSQL(SQL_TABLE_MAIN_TEMPLATE, attrSQL, paramList, sqlTemplateBuffer);
	    }
	}

	/**
	 * Attribute-table helpers apply no type filter and join repeated conditions on their table
	 * with OR through appendMVTableSQL.
	 */
	private void appendAppSpecificInformationTableSQL(String attrSQL, List<Object> paramList) {
		appendMVTableSQL(SQL_TABLE_APP_SPECIFIC_INFO, attrSQL, paramList, sqlAppSpecificInfoBuffer);
	}
	
	private void appendObjectNameTableSQL(String attrSQL, List<Object> paramList) {
		appendMVTableSQL(SQL_TABLE_GLOBAL_NAME, attrSQL, paramList, sqlObjectNameBuffer);
	}

	private void appendObjectGroupTableSQL(String attrSQL, List<Object> paramList) {
		appendMVTableSQL(SQL_TABLE_OBJECT_GROUP, attrSQL, paramList, sqlObjectGroupBuffer);
	}

	private void appendCustomAttributeTableSQL(String attrSQL, List<Object> paramList) {
		appendMVTableSQL(SQL_TABLE_CUSTOM_ATTRS, attrSQL, paramList, sqlCustomAttributeBuffer);
	}

	private void appendLinkTableSQL(String attrSQL, List<Object> paramList) {
		appendMVTableSQL(SQL_TABLE_LINK, attrSQL, paramList, sqlLinkBuffer);
	}
	
	
	private void appendCryptoParametersTableSQL(String attrSQL, List<Object> paramList) {
		appendMVTableSQL(SQL_TABLE_CRYPTO_PARAMS, attrSQL, paramList, sqlCryptoParamsBuffer);
	}
	
	
	private void appendDigestTableSQL(String attrSQL, List<Object> paramList) {
		appendMVTableSQL(SQL_TABLE_DIGEST, attrSQL, paramList, sqlDigestBuffer);
	}

	private void appendCertSubjectAltNameTableSQL(String attrSQL, List<Object> paramList) {
		appendMVTableSQL(SQL_TABLE_CERT_ALT_NAME, attrSQL, paramList, sqlCertSubjectAltNameBuffer);
	}

	/**
	 * Routes the UUID condition by the prefix of each id, so ids all starting with KEY touch only
	 * the key table. Each id must be non-null, since startsWith is called on it.
	 */
	public void appendUniqueIndentifierSQL(String[] ids, MatchType matchType) {
		if (ids ==null || ids.length==0) return;
		boolean isKey = false;
		boolean isCert = false;
		boolean isTemplate = false;
		boolean isSecretData = false;
    	boolean hasOtherType = false;
		// The first id whose prefix matches none of the four stops the scan and sets hasOtherType.
		for (String id : ids) {
			if (id.startsWith("KEY")) {
				isKey=true;
			} else if (id.startsWith("CERTIFICATE")) {
				isCert=true;
			} else if (id.startsWith("K_TEMPLATE")) {
				isTemplate=true;
			}
			else if(id.startsWith("K_SEC_DATA"))	{
				isSecretData = true;
			}
    		else	{
    			hasOtherType = true;
    			break;
    		}
		}
	 	// The same condition and parameters go to every chosen table; ids KEY-1 and CERTIFICATE-2
	 	// with EXACT give (UUID = ? OR UUID = ?) on both the key and the certificate table, each
	 	// buffer holding its own copy of the two ids.
	 	List<Object> paramList = getParameters(ids, matchType);
	 	String attrSQL = getAttributeParameterSQL(ids, "UUID", matchType);
	 	int numberValues=0;
		if (!hasOtherType)	{
    	 	if (isKey) {
    	 		appendKeyTableSQL(attrSQL, paramList);
    	 		numberValues ++ ;
    	 	}
    	 	if (isCert) {
    	 		appendCertificateTableSQL(attrSQL, paramList);
    	 		numberValues ++ ;
    	 	}
    	 	if (isTemplate) {
    	 		appendTemplateTableSQL(attrSQL, paramList);
    	 		numberValues ++ ;		 
    	 	}
	    	if(isSecretData)	{
	    		appendSecretDataTableSQL(attrSQL, paramList);
	    		numberValues ++ ;
	    	}
    	}
		else	{
			// Once an id with another prefix is seen, the condition goes to all four tables listed
			// here instead of only the matched ones.
			appendKeyTableSQL(attrSQL, paramList);
			appendCertificateTableSQL(attrSQL, paramList);
			appendTemplateTableSQL(attrSQL, paramList);
			appendSecretDataTableSQL(attrSQL, paramList);
		}
	}
	

    /**
     * Key and certificate tables use the column name from ColumnMapper, looked up with the
     * symmetric key type, while secret data and template tables use the plain attribute name; the
     * other date methods that call ColumnMapper follow this split. A null or empty array makes
     * getAttributeParameterSQL return null, so every table skips the condition.
     */
    public  void appendActivationDateSQL(Timestamp[] value, MatchType matchType) {
	 	String columnName = KmipEntityInterface.ColumnMapper.getColumnName("ACTIVATIONDATE", ObjectType.ObjectTypes.SYMMETRIC_KEY);
	 	String attrSQL = getAttributeParameterSQL(value, columnName, matchType);
	 	List<Object> paramList = getParameters(value, matchType);
		appendCertificateTableSQL(attrSQL, paramList);
		appendKeyTableSQL(attrSQL, paramList);
				
	 	// One parameter list serves both spellings, since both produce the same placeholders for
	 	// the same values.
	 	String secretDataAttrSQL = getAttributeParameterSQL(value, "ACTIVATIONDATE", matchType);
	 	appendSecretDataTableSQL(secretDataAttrSQL, paramList);
	 	appendTemplateTableSQL(secretDataAttrSQL, paramList);
    }

    public  void appendDeactivationDateSQL(Timestamp[] value, MatchType matchType) {
	 	String columnName = KmipEntityInterface.ColumnMapper.getColumnName("DEACTIVATION_DATE", ObjectType.ObjectTypes.SYMMETRIC_KEY);
	 	String attrSQL = getAttributeParameterSQL(value, columnName, matchType);
	 	List<Object> paramList = getParameters(value, matchType);
		appendCertificateTableSQL(attrSQL, paramList);
		appendKeyTableSQL(attrSQL, paramList);
				
	 	String secretDataAttrSQL = getAttributeParameterSQL(value, "DEACTIVATION_DATE", matchType);
	 	appendSecretDataTableSQL(secretDataAttrSQL, paramList);
	 	appendTemplateTableSQL(secretDataAttrSQL, paramList);
    }

    public  void appendArchiveDateSQL(Timestamp[] value, MatchType matchType) {		
	 	String columnName = KmipEntityInterface.ColumnMapper.getColumnName("ARCHIVE_DATE", ObjectType.ObjectTypes.SYMMETRIC_KEY);
	 	String attrSQL = getAttributeParameterSQL(value, columnName, matchType);
	 	List<Object> paramList = getParameters(value, matchType);
		appendCertificateTableSQL(attrSQL, paramList);
		appendKeyTableSQL(attrSQL, paramList);
				
	 	String secretDataAttrSQL = getAttributeParameterSQL(value, "ARCHIVE_DATE", matchType);
	 	appendSecretDataTableSQL(secretDataAttrSQL, paramList);

	 }

    public  void appendInitialDateSQL(Timestamp[] value, MatchType matchType) {
	 	String columnName = KmipEntityInterface.ColumnMapper.getColumnName("INITIAL_DATE", ObjectType.ObjectTypes.SYMMETRIC_KEY);
	 	String attrSQL = getAttributeParameterSQL(value, columnName, matchType);
	 	List<Object> paramList = getParameters(value, matchType);
		appendCertificateTableSQL(attrSQL, paramList);
		appendKeyTableSQL(attrSQL, paramList);
				
	 	String secretDataAttrSQL = getAttributeParameterSQL(value, "INITIAL_DATE", matchType);
	 	appendSecretDataTableSQL(secretDataAttrSQL, paramList);

	 }
	
    public  void appendOriginalCreationDateSQL(Timestamp[] value, MatchType matchType) {
	 	String columnName = KmipEntityInterface.ColumnMapper.getColumnName("ORIGINAL_CREATION_DATE", ObjectType.ObjectTypes.SYMMETRIC_KEY);
	 	String attrSQL = getAttributeParameterSQL(value, columnName, matchType);
	 	List<Object> paramList = getParameters(value, matchType);
		appendCertificateTableSQL(attrSQL, paramList);
		appendKeyTableSQL(attrSQL, paramList);
				
	 	String secretDataAttrSQL = getAttributeParameterSQL(value, "ORIGINAL_CREATION_DATE", matchType);
	 	appendSecretDataTableSQL(secretDataAttrSQL, paramList);
    }

    /**
     * Uses one column name for all four main tables, so a single condition string serves each.
     */
    public  void appendProcessStartDateSQL(Timestamp[] value, MatchType matchType) {
	 	String columnName = "PROCESS_START_DATE";
	 	String attrSQL = getAttributeParameterSQL(value, columnName, matchType);
	 	List<Object> paramList = getParameters(value, matchType);
		appendCertificateTableSQL(attrSQL, paramList);
		appendKeyTableSQL(attrSQL, paramList);
		appendSecretDataTableSQL(attrSQL, paramList);
		appendTemplateTableSQL(attrSQL, paramList);
    }

    public  void appendProtectStopDateSQL(Timestamp[] value, MatchType matchType) {
	 	String columnName = "PROTECT_STOP_DATE";
	 	String attrSQL = getAttributeParameterSQL(value, columnName, matchType);
	 	List<Object> paramList = getParameters(value, matchType);
		appendCertificateTableSQL(attrSQL, paramList);
		appendKeyTableSQL(attrSQL, paramList);
		appendSecretDataTableSQL(attrSQL, paramList);
		appendTemplateTableSQL(attrSQL, paramList);	
    }

    public  void appendLastChangedDateSQL(Timestamp[] value, MatchType matchType) {
	 	String columnName = "LAST_CHANGED_DATE";
	 	String attrSQL = getAttributeParameterSQL(value, columnName, matchType);
	 	List<Object> paramList = getParameters(value, matchType);
		appendCertificateTableSQL(attrSQL, paramList);
		appendKeyTableSQL(attrSQL, paramList);
		appendSecretDataTableSQL(attrSQL, paramList);
		appendTemplateTableSQL(attrSQL, paramList);
    }

    public  void appendDestroyDateSQL(Timestamp[] value, MatchType matchType) {
	 	String columnName = KmipEntityInterface.ColumnMapper.getColumnName("DESTROYDATE", ObjectType.ObjectTypes.SYMMETRIC_KEY);
	 	String attrSQL = getAttributeParameterSQL(value, columnName, matchType);
	 	List<Object> paramList = getParameters(value, matchType);
		appendCertificateTableSQL(attrSQL, paramList);
		appendKeyTableSQL(attrSQL, paramList);
				
	 	String secretDataAttrSQL = getAttributeParameterSQL(value, "DESTROYDATE", matchType);
	 	appendSecretDataTableSQL(secretDataAttrSQL, paramList);

    }

    public  void appendCompromiseOccurrenceDateSQL(Timestamp[] value, MatchType matchType) {
	 	String columnName = "COMPROMISE_OCCURRENCE_DATE";
	 	String attrSQL = getAttributeParameterSQL(value, columnName, matchType);
	 	List<Object> paramList = getParameters(value, matchType);
		appendCertificateTableSQL(attrSQL, paramList);
		appendKeyTableSQL(attrSQL, paramList);
		appendSecretDataTableSQL(attrSQL, paramList);
    }

    public  void appendCompromiseDateSQL(Timestamp[] value, MatchType matchType) {
	 	String columnName = "COMPROMISEDATE";
	 	String attrSQL = getAttributeParameterSQL(value, columnName, matchType);
	 	List<Object> paramList = getParameters(value, matchType);
		appendCertificateTableSQL(attrSQL, paramList);
		appendKeyTableSQL(attrSQL, paramList);
		appendSecretDataTableSQL(attrSQL, paramList);
    }

    public  void appendRevokeReasonSQL(Integer[] value, MatchType matchType) {
	 	String columnName = "REVOKE_REASON_CODE";
	 	String attrSQL = getAttributeParameterSQL(value, columnName, matchType);
	 	List<Object> paramList = getParameters(value, matchType);
		appendCertificateTableSQL(attrSQL, paramList);

		appendKeyTableSQL(attrSQL, paramList);
		appendSecretDataTableSQL(attrSQL, paramList);
    }
	
    public  void appendRevokeMessageSQL(String[] value, MatchType matchType) {
	 	String columnName = "REVOKE_REASON_MESSAGE";
	 	String attrSQL = getAttributeParameterSQL(value, columnName, matchType);
	 	List<Object> paramList = getParameters(value, matchType);
		appendCertificateTableSQL(attrSQL, paramList);
		appendKeyTableSQL(attrSQL, paramList);
		appendSecretDataTableSQL(attrSQL, paramList);
    }

    public  void appendContactInfoSQL(String[] value, MatchType matchType) {
	 	String columnName = "CONTACT_INFO";
	 	String attrSQL = getAttributeParameterSQL(value, columnName, matchType);
	 	List<Object> paramList = getParameters(value, matchType);
		appendCertificateTableSQL(attrSQL, paramList);
		appendKeyTableSQL(attrSQL, paramList);
		appendSecretDataTableSQL(attrSQL, paramList);
		appendTemplateTableSQL(attrSQL, paramList);
    }
	
    /**
     * Key rows are matched on the algorithm name and template rows on its enum ordinal, through
     * the same ALGORITHM condition string. value must be non-null, because the conversion loop
     * reads its length.
     */
    public  void appendCryptoAlgorithmSQL(String[] value, MatchType matchType) {
	 	String columnName = "ALGORITHM";
	 	String attrSQL = getAttributeParameterSQL(value, columnName, matchType);
	 	List<Object> paramList = getParameters(value, matchType);	
		appendKeyTableSQL(attrSQL, paramList);
				
		// templates store the algorithm as its ordinal
		Integer[] intValues = new Integer[value.length];
		// AlgorithmType.valueOf throws IllegalArgumentException for a name it does not know, and
		// by then the key table condition has already been appended.
		for(int i=0; i<value.length; i++)
		{
			intValues[i]= new Integer(AlgorithmType.valueOf(value[i]).ordinal());
		}
	 	paramList = getParameters(intValues, matchType);	

		appendTemplateTableSQL(attrSQL, paramList);
	}

    /**
     * The key table uses the ColumnMapper name and the template table the plain CRYPTO_LENGTH
     * column, both bound to the same parameter list.
     */
    public  void appendCryptoLengthSQL(Integer[] value, MatchType matchType) {
	 	String columnName = KmipEntityInterface.ColumnMapper.getColumnName("CRYPTO_LENGTH", ObjectType.ObjectTypes.SYMMETRIC_KEY);
	 	String attrSQL = getAttributeParameterSQL(value, columnName, matchType);
	 	List<Object> paramList = getParameters(value, matchType);	
		appendKeyTableSQL(attrSQL, paramList);

	 	String templateAttrSQL = getAttributeParameterSQL(value, "CRYPTO_LENGTH", matchType);
		appendTemplateTableSQL(templateAttrSQL, paramList);

     }
	
    /**
     * Certificates are matched on the ordinal of each DigitalSignatureAlgorithmType name, so value
     * must be non-null and every entry a valid enum name, or valueOf throws.
     */
    public  void appendDigitalSignatureAlgorithmSQL(String[] value, MatchType matchType) {
	 	String columnName = "DIGITAL_SIGNATURE_ALGORITHM";
	 	String attrSQL = getAttributeParameterSQL(value, columnName, matchType);
	 	getParameters(value, matchType);
		Integer[] intValues = new Integer[value.length];
		for(int i=0; i<value.length; i++)
		{
			intValues[i]= new Integer(DigitalSignatureAlgorithmType.valueOf(value[i]).ordinal());
		}
	 	List paramList1 = getParameters(intValues, matchType);
		appendCertificateTableSQL(attrSQL, paramList1);
	 }

    /**
     * The column is looked up with the certificate type, since only the certificate table is
     * searched here.
     */
    public  void appendCertificateLengthSQL(Integer[] value, MatchType matchType) {
	 	String columnName = KmipEntityInterface.ColumnMapper.getColumnName("CERTIFICATE_LENGTH", ObjectType.ObjectTypes.CERTIFICATE);
	 	String attrSQL = getAttributeParameterSQL(value, columnName, matchType);
	 	List<Object> paramList = getParameters(value, matchType);
		appendCertificateTableSQL(attrSQL, paramList);
	 }
	
    /**
     * Usage limit criteria go to the certificate, key and template tables, all on the same column
     * name.
     */
    public  void appendUsageLimitValueSQL(BigInteger[] value, MatchType matchType) {
	 	String columnName = "USAGE_VALUE";
	 	String attrSQL = getAttributeParameterSQL(value, columnName, matchType);
	 	List<Object> paramList = getParameters(value, matchType);
		appendCertificateTableSQL(attrSQL, paramList);
		appendKeyTableSQL(attrSQL, paramList);
		appendTemplateTableSQL(attrSQL, paramList);
    }

    public  void appendUsageLimitTotalSQL(BigInteger[] value, MatchType matchType) {
	 	String columnName = "USAGE_TOTAL";
	 	String attrSQL = getAttributeParameterSQL(value, columnName, matchType);
	 	List<Object> paramList = getParameters(value, matchType);
		appendCertificateTableSQL(attrSQL, paramList);
		appendKeyTableSQL(attrSQL, paramList);
		appendTemplateTableSQL(attrSQL, paramList);
    }

    public  void appendUsageLimitTypeSQL(Integer[] value, MatchType matchType) {
	 	String columnName = "USAGE_LIMIT_TYPE";
	 	String attrSQL = getAttributeParameterSQL(value, columnName, matchType);
	 	List<Object> paramList = getParameters(value, matchType);
		appendCertificateTableSQL(attrSQL, paramList);
		appendKeyTableSQL(attrSQL, paramList);
		appendTemplateTableSQL(attrSQL, paramList);
    }

    /**
     * Each integer mask becomes a UsageSet string and then a LIKE pattern from
     * getUsageMaskParameterValue, matched against CRYPTO_USAGE in the key and template tables. The
     * pattern's wildcards act only when matchType is not EXACT, because EXACT writes = ?.
     */
    public  void appendUsageMaskSQL(Integer[] value, MatchType matchType) {
	 	String columnName = "CRYPTO_USAGE";
	 	String attrSQL = getAttributeParameterSQL(value, columnName, matchType);
	 	String[] stringValues = new String[value.length];
	 	for(int i=0; i<value.length; i++)
	 	{
	 		Integer intValue = value[i];
	 		// A null mask stays null so getParameters drops it, just as getAttributeParameterSQL
	 		// writes no placeholder for it.
	 		if(intValue!= null)	{
	 			UsageSet mask = new UsageSet(intValue.intValue());
	 			String usage = mask.toString();
		 		stringValues[i] = getUsageMaskParameterValue(usage);	 		
	 		}
	 		else	{
	 			stringValues[i] = null;
	 		}
	 	}
	 	
	 	List<Object> paramList = getParameters(stringValues, matchType);
		appendKeyTableSQL(attrSQL, paramList);
		appendTemplateTableSQL(attrSQL, paramList);
    }

    public  void appendLeaseTimeSQL(Integer[] value, MatchType matchType) {
	 	String columnName = "LEASE_TIME";
	 	String attrSQL = getAttributeParameterSQL(value, columnName, matchType);
	 	List<Object> paramList = getParameters(value, matchType);
		appendCertificateTableSQL(attrSQL, paramList);

		appendKeyTableSQL(attrSQL, paramList);
		appendSecretDataTableSQL(attrSQL, paramList);		
    }

    public  void appendOperationalPolicySQL(String[] value, MatchType matchType) {
	 	String columnName = "OPERATIONAL_POLICY";
	 	String attrSQL = getAttributeParameterSQL(value, columnName, matchType);
	 	List<Object> paramList = getParameters(value, matchType);
		appendCertificateTableSQL(attrSQL, paramList);
		appendKeyTableSQL(attrSQL, paramList);
		appendSecretDataTableSQL(attrSQL, paramList);
		appendTemplateTableSQL(attrSQL, paramList);
   }

    public  void appendCertificateSubjectSQL(String[] value, MatchType matchType) {
	 	String columnName = "SUBJECTNAME";
	 	String attrSQL = getAttributeParameterSQL(value, columnName, matchType);
	 	List<Object> paramList = getParameters(value, matchType);
		appendCertificateTableSQL(attrSQL, paramList);
	 }

    public  void appendCertificateTypeSQL(Integer[] value, MatchType matchType) {
	 	String columnName = "CERTIFICATE_TYPE";
	 	String attrSQL = getAttributeParameterSQL(value, columnName, matchType);
	 	List<Object> paramList = getParameters(value, matchType);
		appendCertificateTableSQL(attrSQL, paramList);
	 }
	
    /**
     * Issuer and serial conditions are joined with AND into one certificate condition; if both
     * arrays are null, or neither has entries, nothing is added.
     */
    public  void appendCertificateIssuerSQL(String[] issuerNames, String[] serialNumbers, MatchType matchType) {	
		if( issuerNames == null &&  serialNumbers == null ) {
	        return;
	    }
	    
		StringBuffer attrSQL = new StringBuffer();
		List<Object> paramList = new ArrayList<Object>(2);
		if (issuerNames != null && issuerNames.length > 0) {
			String subAttrSQL = getAttributeParameterSQL(issuerNames, "ISSUERNAME", matchType);
			
			attrSQL.append(subAttrSQL);
			paramList.add(issuerNames);
        }
        
		if (serialNumbers != null && serialNumbers.length > 0) {
			String subAttrSQL = getAttributeParameterSQL(serialNumbers, "SERIALNUMBER", matchType);
			
			if (attrSQL.length() > 0) {
				attrSQL.append(" AND ");
            }
			attrSQL.append(subAttrSQL);
			
			paramList.add(serialNumbers);
        }
		
        if( attrSQL.length() > 0 ) {
        	appendCertificateTableSQL(attrSQL.toString(), paramList);
        }
    }
	
    /**
     * Builds the same issuer-and-serial certificate condition as appendCertificateIssuerSQL.
     */
    public  void appendX509CertificateIdentifierSQL(String[] issuerNames, String[] serialNumbers, MatchType matchType) {
		if( issuerNames == null && serialNumbers == null ) {
	        return;
	    }
	    
		StringBuffer attrSQL = new StringBuffer();
		List<Object> paramList = new ArrayList<Object>(2);
		if (issuerNames != null && issuerNames.length > 0) {
			String subAttrSQL = getAttributeParameterSQL(issuerNames, "ISSUERNAME", matchType);
			
			attrSQL.append(subAttrSQL);
			paramList.add(issuerNames);				
        }
        
        if (serialNumbers != null && serialNumbers.length > 0) 
		{
			String subAttrSQL = getAttributeParameterSQL(serialNumbers, "SERIALNUMBER", matchType);
			if (attrSQL.length() > 0) {
				attrSQL.append(" AND ");
            }
			
			attrSQL.append(subAttrSQL);
			paramList.add(serialNumbers);
        }
		
		if( attrSQL.length() > 0 ) {
        	appendCertificateTableSQL(attrSQL.toString(), paramList);
        }
    }

    
    /**
     * State conditions come from KMIPSQLFactory.generateStateSQL for each table type with an empty
     * parameter list, so no parameters are added; matchType is not read and the template table is
     * not searched.
     */
    public  void appendStateSQL(Integer[] value, MatchType matchType) {		
		List<Object> paramList = new ArrayList<Object>(0);
		String attrSQL = KMIPSQLFactory.generateStateSQL(value, null, ObjectType.ObjectTypes.CERTIFICATE);
		appendCertificateTableSQL(attrSQL, paramList);
					
		attrSQL = KMIPSQLFactory.generateStateSQL(value, null, ObjectType.ObjectTypes.SYMMETRIC_KEY);
		appendKeyTableSQL(attrSQL, paramList);

		attrSQL = KMIPSQLFactory.generateStateSQL(value, null, ObjectType.ObjectTypes.SECRET_DATA);
		appendSecretDataTableSQL(attrSQL, paramList);
    }

    /**
     * Namespace and data conditions are joined as namespace AND (data), with parameters added in
     * that same order; one namespace and two data values with EXACT give APP_NAMESPACE = ? AND
     * ((APP_INFO = ? OR APP_INFO = ?)).
     */
    public  void appendAppSpecificInfoSQL(String[] namespaces, String[] data, MatchType matchType) {	
    	final String methodSignature = "appendAppSpecificInfoSQL(String[] namespaces, String[] infos, MatchType matchType)";
    	debug.entry("klmstoreapi", CLASS_NAME, methodSignature, new Object[] {
    		Arrays.toString(namespaces), Arrays.toString(data), matchType
    	});
    	
		if( namespaces == null && data == null ) {
	        return;
	    }
		
		List<Object> paramList = new ArrayList<Object>(namespaces != null ? namespaces.length * 2 : 2);
		StringBuffer attrSQL = new StringBuffer();
		if (namespaces != null && namespaces.length > 0) {	 	
	 		attrSQL.append(getAttributeParameterSQL(namespaces, "APP_NAMESPACE", matchType));
			
			paramList.addAll(getParameters(namespaces, matchType));
        }
		if (data != null && data.length > 0) {
			String tempAttrSQL = getAttributeParameterSQL(data, "APP_INFO", matchType);
			boolean hasParens = false;
			// A data array of all nulls yields an empty condition, which is left out so no
			// dangling AND is written.
			if(tempAttrSQL.trim().length() > 0) 
			{
				if (attrSQL.length() > 0) {
					attrSQL.append(" AND ");
					attrSQL.append("(");
					hasParens = true;
	        }
				attrSQL.append(tempAttrSQL);
				if(hasParens)	{
					attrSQL.append(")");					
				}
            }
			paramList.addAll(getParameters(data, matchType));
        }
		
		if( attrSQL.length() > 0 ) {
        	appendAppSpecificInformationTableSQL(attrSQL.toString(), paramList);
        }

		debug.exit("klmstoreapi", CLASS_NAME, methodSignature);

    }
	
    /**
     * Issuer alternative names are matched in the same table and ALTERNATIVE_NAME column as
     * subject alternative names; a null or empty array adds nothing.
     */
    public  void appendCertIssuerAltNameSQL(String[] value, MatchType matchType) {
    	final String methodSignature = "appendCertIssuerAltNameSQL(String[] certAltName, MatchType matchType)";
    	debug.entry("klmstoreapi", CLASS_NAME, methodSignature, new Object[] {	Arrays.toString(value), matchType.name()});    	
    	if(value==null || value.length==0) return;
 	 	String attrSQL = getAttributeParameterSQL(value, "ALTERNATIVE_NAME", matchType);
		appendCertSubjectAltNameTableSQL(attrSQL, getParameters(value, matchType));
		debug.exit("klmstoreapi", CLASS_NAME, methodSignature);

		
	}	

    public  void appendCertSubjectAltNameSQL(String[] value, MatchType matchType) {
    	final String methodSignature = "appendCertSubjectAltNameSQL(String[] certAltName, MatchType matchType)";
    	debug.entry("klmstoreapi", CLASS_NAME, methodSignature, new Object[] {	Arrays.toString(value), matchType.name()});    	
    	if(value==null || value.length==0) return;
 	 	String attrSQL = getAttributeParameterSQL(value, "ALTERNATIVE_NAME", matchType);
		
		appendCertSubjectAltNameTableSQL(attrSQL, getParameters(value, matchType));
		debug.exit("klmstoreapi", CLASS_NAME, methodSignature);

	}	

	
    /**
     * Builds mode AND (padding) AND (hash) AND (role) from whichever arrays are non-empty, adding
     * each array's parameters right after its condition so their order matches the placeholders.
     */
    public  void appendCryptoParamSQL(Integer[] hash, Integer[] mode, Integer[] padding, Integer[] role, MatchType matchType) {
    	final String methodSignature = "appendCryptoParamSQL(Integer[] hash, Integer[] mode, Integer[] padding, Integer[] role, MatchType matchType)";
    	debug.entry("klmstoreapi", CLASS_NAME, methodSignature, new Object[] {
    		Arrays.toString(hash), Arrays.toString(mode), Arrays.toString(padding), Arrays.toString(role), matchType.name()
    	});
    	
		if( hash == null && mode == null && padding == null && mode == role ) {
	        return;
	    }
		
		List<Object> paramList = new ArrayList<Object>(hash != null ? hash.length * 2 : 2);
		StringBuffer attrSQL = new StringBuffer();
		if (mode != null && mode.length > 0) {
			String tempAttrSQL = getAttributeParameterSQL(mode, "BLOCK_CIPHER_MODE", matchType);
			attrSQL.append(tempAttrSQL);

			paramList.addAll(getParameters(mode, matchType));
        }
		if (padding != null && padding.length > 0) {
			String tempAttrSQL = getAttributeParameterSQL(padding, "PADDING_METHOD", matchType);
			boolean hasParens = false;
			if (attrSQL.length() > 0) {
				attrSQL.append(" AND ");
				attrSQL.append("(");
				hasParens = true;
            }
			attrSQL.append(tempAttrSQL);
			if(hasParens)	{
				attrSQL.append(")");					
			}
			paramList.addAll(getParameters(padding, matchType));
        }
        
		if (hash != null && hash.length > 0) {
			String tempAttrSQL = getAttributeParameterSQL(hash, "HASHING_ALGORITHM", matchType);
			boolean hasParens = false;
			if (attrSQL.length() > 0) {
				attrSQL.append(" AND ");
				attrSQL.append("(");
				hasParens = true;
            }
			attrSQL.append(tempAttrSQL);
			if(hasParens)	{
				attrSQL.append(")");					
			}
			paramList.addAll(getParameters(hash, matchType));
        }
		if (role != null && role.length > 0) {
			String tempAttrSQL = getAttributeParameterSQL(role, "ROLE_TYPE", matchType);
			boolean hasParens = false;
			if (attrSQL.length() > 0) {
				attrSQL.append(" AND ");
				attrSQL.append("(");
				hasParens = true;
            }
			attrSQL.append(tempAttrSQL);
			if(hasParens)	{
				attrSQL.append(")");					
			}
			paramList.addAll(getParameters(role, matchType));
        }
		
		if( attrSQL.length() > 0 ) {
        	appendCryptoParametersTableSQL(attrSQL.toString(), paramList);
        }
		
		debug.exit("klmstoreapi", CLASS_NAME, methodSignature);

		
    }

    /**
     * Matches a custom attribute as ATTR_NAME AND (TYPE) AND (ATTR_VALUE), each part present only
     * when its input is given; the name is wrapped in a one-element array so it goes through the
     * same condition and parameter helpers as the arrays.
     */
    public void appendCustomAttributeSQL(String attrName, Object[] attrValues, Integer[] valueTypes, MatchType matchType) {
    	final String methodSignature = "appendCustomAttributeSQL(attrName, Object[] attrValues, Integer[] valueTypes, MatchType matchType)";
    	debug.entry("klmstoreapi", CLASS_NAME, methodSignature, new Object[] {
    		attrName, Arrays.toString(attrValues), Arrays.toString(valueTypes), matchType.name()
    	});
		if( attrName== null && attrValues == null && valueTypes == null ) {
	        return;
	    }
		
		List<Object> paramList = new ArrayList<Object>(attrValues != null ? attrValues.length * 2 : 2);
		StringBuffer attrSQL = new StringBuffer();
		if (attrName != null) {	 	
	 		attrSQL.append(getAttributeParameterSQL(new String[]{attrName}, "ATTR_NAME", matchType));
			
			paramList.addAll(getParameters(new Object[]{attrName}, matchType));
        }
		if (valueTypes != null && valueTypes.length > 0) {
			String tempAttrSQL = getAttributeParameterSQL(valueTypes, "TYPE", matchType);
			boolean hasParens = false;
			if (attrSQL.length() > 0) {
				attrSQL.append(" AND ");
				attrSQL.append("(");
				hasParens = true;
	        }
			attrSQL.append(tempAttrSQL);
			if(hasParens)	{
				attrSQL.append(")");					
			}
			paramList.addAll(getParameters(valueTypes, matchType));
        }
		if (attrValues != null && attrValues.length > 0) {
			String tempAttrSQL =  getAttributeParameterSQL(attrValues, "ATTR_VALUE", matchType);
			boolean hasParens = false;
			if (attrSQL.length() > 0) {
				attrSQL.append(" AND ");
				attrSQL.append("(");
				hasParens = true;
	        }
			attrSQL.append(tempAttrSQL);
			if(hasParens)	{
				attrSQL.append(")");					
			}
			paramList.addAll(getParameters(attrValues, matchType));
        }		
	 
		if( attrSQL.length() > 0 ) {
        	appendCustomAttributeTableSQL(attrSQL.toString(), paramList);
        }
		
		debug.exit("klmstoreapi", CLASS_NAME, methodSignature);

		
	}
	
    /**
     * Matches digest rows on algorithm and value; each byte array in digestValue is a single
     * Object element, so each becomes one bound parameter.
     */
    public void appendDigestSQL(Integer[] digestAlgorithm, byte[][] digestValue, MatchType matchType) {
    	final String methodSignature = "appendDigestSQL(Integer[] digestAlgorithm, String[] digestValue, MatchType matchType)";
    	// hex form of the digest values for the trace entry
    	StringBuffer debugValue = new StringBuffer();
		if(digestValue!=null&& digestValue.length>0){
			debugValue.append('[');
			// For two digests whose hex forms are 0A and FF the trace text is [[0A,][FF]].
			for(int i=0;i<digestValue.length; i++){
				debugValue.append('[');
				debugValue.append(Digest.byteArrayToHexString(digestValue[i]));
				if((i+1)<digestValue.length)
					debugValue.append(',');
				debugValue.append(']');
			}
			debugValue.append(']');
		}
    	debug.entry("klmstoreapi", CLASS_NAME, methodSignature, new Object[] {
    		Arrays.toString(digestAlgorithm), debugValue, matchType.name()
    	});
		if( digestAlgorithm == null && digestValue == null ) {
	        return;
	    }
		
		List<Object> paramList = new ArrayList<Object>(digestAlgorithm != null ? digestAlgorithm.length * 2 : 2);
		StringBuffer attrSQL = new StringBuffer();
		if (digestAlgorithm != null && digestAlgorithm.length > 0) {	 	
	 		attrSQL.append(getAttributeParameterSQL(digestAlgorithm, "HASHING_ALGORITHM", matchType));
			
			paramList.addAll(getParameters(digestAlgorithm, matchType));
        }
                
		if (digestValue != null && digestValue.length > 0) {
			String tempAttrSQL = getAttributeParameterSQL(digestValue, "DIGEST_VALUE", matchType);

			boolean hasParens = false;
			if (attrSQL.length() > 0) {
				attrSQL.append(" AND ");
				attrSQL.append("(");
				hasParens = true;
	        }
			attrSQL.append(tempAttrSQL);
			if(hasParens)	{
				attrSQL.append(")");					
			}
			paramList.addAll(getParameters(digestValue, matchType));
        }
		
		if( attrSQL.length() > 0 ) {
        	appendDigestTableSQL(attrSQL.toString(), paramList);
        }
		
		debug.exit("klmstoreapi", CLASS_NAME, methodSignature);
		
		
	}
	

    /**
     * Link target and link type conditions are joined with a plain AND; since the table select
     * returns LINK_SOURCE_OBJECT_UUID, the query finds the objects that link to the given targets.
     */
    public  void appendObjectLinkSQL(String[] linkedObjectUuid, Integer[] linkType, MatchType matchType) {	
    	final String methodSignature = "appendObjectLinkSQL(String[] linkedObjectUuid, Integer[] linkType, MatchType matchType)";
    	debug.entry("klmstoreapi", CLASS_NAME, methodSignature, new Object[] {
    		Arrays.toString(linkedObjectUuid), Arrays.toString(linkType), matchType.name()
    	});
    	
		if( linkType == null && linkedObjectUuid == null ) {
	        return;
	    }
		StringBuffer attrSQL = new StringBuffer();
		List<Object> paramList = new ArrayList<Object>(2);
	 	
		if (linkedObjectUuid != null && linkedObjectUuid.length > 0) {
			attrSQL.append(getAttributeParameterSQL(linkedObjectUuid, "LINK_TARGET_OBJECT_UUID", matchType));

			paramList.addAll(getParameters(linkedObjectUuid, matchType));
        }
            
		if (linkType != null && linkType.length > 0) {
			String tempAttrSQL = getAttributeParameterSQL(linkType, "LINK_TYPE", matchType);
			// AND is written only when both sides are non-empty, so an all-null link type array
			// adds no trailing operator.
			if(attrSQL.length() > 0 && tempAttrSQL.length() > 0) {
				attrSQL.append(" AND ");
            }
			attrSQL.append(tempAttrSQL);
			paramList.addAll(getParameters(linkType, matchType));
        }
		
		if( attrSQL.length() > 0 ) {
        	appendLinkTableSQL(attrSQL.toString(), paramList);
        }
		
		debug.exit("klmstoreapi", CLASS_NAME, methodSignature);

		
	}

	
    /**
     * Name value and name type are joined with a plain AND for the global names table; a repeated
     * call on this table is joined with OR by appendMVTableSQL.
     */
    public  void appendObjectNameSQL(String[] objectName, Integer[] nameType, MatchType matchType) {	
    	final String methodSignature = "appendObjectLinkSQL(String[] objectName, Integer[] nameType, MatchType matchType)";
    	debug.entry("klmstoreapi", CLASS_NAME, methodSignature, new Object[] {
    		Arrays.toString(objectName), Arrays.toString(nameType), matchType.name()
    	});
    	
		if( nameType == null && objectName == null ) {
	        return;
	    }
		StringBuffer attrSQL = new StringBuffer();
		List<Object> paramList = new ArrayList<Object>(2);
	 	
		if (objectName != null && objectName.length > 0) {
			attrSQL.append(getAttributeParameterSQL(objectName, "NAME_VALUE", matchType));

			paramList.addAll(getParameters(objectName, matchType));
        }
            
		if (nameType != null && nameType.length > 0) {
			String tempAttrSQL = getAttributeParameterSQL(nameType, "NAME_TYPE", matchType);
			if(attrSQL.length() > 0) {
				attrSQL.append(" AND ");
            }
			attrSQL.append(tempAttrSQL);
			paramList.addAll(getParameters(nameType, matchType));
        }
		
		if( attrSQL.length() > 0 ) {
        	appendObjectNameTableSQL(attrSQL.toString(), paramList);
        }
		
		debug.exit("klmstoreapi", CLASS_NAME, methodSignature);

		
	}
	
    /**
     * Group name conditions go to the object group table, whose select returns the member object
     * UUIDs.
     */
    public  void appendObjectGroupNameSQL(String[] value, MatchType matchType) {
    	final String methodSignature = "appendObjectGroupNameSQL(String[] groupNames, MatchType matchType)";
    	debug.entry("klmstoreapi", CLASS_NAME, methodSignature, new Object[] {
    		Arrays.toString(value), matchType.name()
    	});
    	if (value == null || value.length==0) return;
		StringBuffer attrSQL = new StringBuffer();
	 	String tempAttrSQL = getAttributeParameterSQL(value, "GROUP_NAME", matchType);
		
		attrSQL.append(tempAttrSQL);
	 	
		appendObjectGroupTableSQL(tempAttrSQL, getParameters(value, matchType));
		debug.exit("klmstoreapi", CLASS_NAME, methodSignature);

	}
	

    public void appendMaxNumberLimit(int maxLimit) {
     	this.maxLimit = maxLimit;
    }

	/**
	 * Assembles the final query in sqlBuffer and returns its text; the matching parameters are
	 * then read through getParameterList. Every append call must come first, since the buffers are
	 * read here, and the order of the blocks below also fixes the order of the parameters.
	 */
	public String getSQL() {
		
	    // Type filters go in first because they may seed the certificate, secret data and template
	    // buffers that the blocks below read.
	    appendObjectTypeSQL();
	    // Main tables are placed in the order certificate, key, secret data, opaque, template,
	    // with UNION written only between non-empty parts.
	    if(!sqlCertificateBuffer.isEmpty())	{
	    	sqlBuffer.append(sqlCertificateBuffer);
	    }

		if(!sqlKeyBuffer.isEmpty())	{
		    if(!sqlBuffer.isEmpty())	{
		        sqlBuffer.appendSQL(SQL_UNION);
		    }
	    	sqlBuffer.append(sqlKeyBuffer);
	    }

		if(!sqlSecretDataBuffer.isEmpty())	{
		    if(!sqlBuffer.isEmpty())	{
		        sqlBuffer.appendSQL(SQL_UNION);
		    }
	    	sqlBuffer.append(sqlSecretDataBuffer);
	    }

		if(!sqlOpaqueDataBuffer.isEmpty())	{
		    if(!sqlBuffer.isEmpty())	{
		        sqlBuffer.appendSQL(SQL_UNION);
		    }
	    	sqlBuffer.append(sqlOpaqueDataBuffer);
	    }

		if(!sqlTemplateBuffer.isEmpty())	{
		    if(!sqlBuffer.isEmpty())	{
		        sqlBuffer.appendSQL(SQL_UNION);
		    }
	    	sqlBuffer.append(sqlTemplateBuffer);
	    }
		
	    // Attribute-table selects follow in a fixed order, each joined with INTERSECT when
	    // something precedes it, or starting the query when no main table has a condition.
	    if(!sqlAppSpecificInfoBuffer.isEmpty())	{
		    if(!sqlBuffer.isEmpty())	{
		    	sqlBuffer.appendSQL(SQL_INTERSECT);
		    }
	    	sqlBuffer.append(sqlAppSpecificInfoBuffer);
	    }
	    
	    if(!sqlCryptoParamsBuffer.isEmpty())	{
		    if(!sqlBuffer.isEmpty())	{
		    	sqlBuffer.appendSQL(SQL_INTERSECT);
		    }
	    	sqlBuffer.append(sqlCryptoParamsBuffer);
	    }

	    if(!sqlCustomAttributeBuffer.isEmpty())	{
		    if(!sqlBuffer.isEmpty())	{
		    	sqlBuffer.appendSQL(SQL_INTERSECT);
		    }
	    	sqlBuffer.append(sqlCustomAttributeBuffer);
	    }

	    if(!sqlDigestBuffer.isEmpty())	{
		    if(!sqlBuffer.isEmpty())	{
		    	sqlBuffer.appendSQL(SQL_INTERSECT);
		    }
	    	sqlBuffer.append(sqlDigestBuffer);
	    }
	    if(!sqlLinkBuffer.isEmpty())	{
		    if(!sqlBuffer.isEmpty())	{
		    	sqlBuffer.appendSQL(SQL_INTERSECT);
		    }
	    	sqlBuffer.append(sqlLinkBuffer);
	    }
	    if(!sqlObjectNameBuffer.isEmpty())	{
		    if(!sqlBuffer.isEmpty())	{
		    	sqlBuffer.appendSQL(SQL_INTERSECT);
		    }
	    	sqlBuffer.append(sqlObjectNameBuffer);
	    }
	    if(!sqlObjectGroupBuffer.isEmpty())	{
		    if(!sqlBuffer.isEmpty())	{
		    	sqlBuffer.appendSQL(SQL_INTERSECT);
		    }
	    	sqlBuffer.append(sqlObjectGroupBuffer);
	    }
	    if(!sqlCertSubjectAltNameBuffer.isEmpty()) {
		    if(!sqlBuffer.isEmpty())	{
		    	sqlBuffer.appendSQL(SQL_INTERSECT);
		    }
	    	sqlBuffer.append(sqlCertSubjectAltNameBuffer);
	    }
	    
	    // The limit goes at the very end, after all UNION and INTERSECT parts; maxLimit 50 appends
	    // FETCH FIRST 50 ROWS ONLY.
	    if (maxLimit > 0)	{       
	    	sqlBuffer.appendSQL(" FETCH FIRST "+maxLimit+" ROWS ONLY");
	    }
		
		return sqlBuffer.getSQL();
		
	}
	
	/**
	 * Turns objectTypesToSearch into conditions: key types become a TYPE condition on the key
	 * table, while certificate, secret data and template types add a match-all UUID LIKE ? bound
	 * to % when their table has no condition yet, so that table still enters the UNION.
	 */
	private void appendObjectTypeSQL()	{
	    if(objectTypesToSearch != null)	{
	    	List<Object> list = null;
	    	
	    	for (Iterator<ObjectType.ObjectTypes> iterator = objectTypesToSearch.iterator(); iterator.hasNext();) {
				ObjectType.ObjectTypes type = iterator.next();
				// SPLIT_KEY is not listed here, so it lets conditions into the key table through
				// appendKeyTableSQL but adds no TYPE condition.
				if(type == ObjectType.ObjectTypes.SYMMETRIC_KEY || type == ObjectType.ObjectTypes.PUBLIC_KEY ||
						type == ObjectType.ObjectTypes.PRIVATE_KEY)	{
					if(list == null)	{
						list = new ArrayList<Object>(3);
					}
					list.add(type.name());
				}
		    	else if(type == ObjectType.ObjectTypes.CERTIFICATE)	{	    	    
		    	    // Only an empty buffer gets the match-all condition; a buffer that already has
		    	    // one already brings its table into the query.
		    	    if(sqlCertificateBuffer.isEmpty())	{	
		    	    	
		    	    	String attrSQL = getAttributeParameterSQL(new String[] {"%"}, "UUID", MatchType.WILDCARD);
		    	    	List<Object> paramList = new ArrayList<Object>(1);
		    	    	paramList.add("%");
		    	    	
						appendCertificateTableSQL(attrSQL, paramList);
		    	    }
		    	}
		    	else if(type == ObjectType.ObjectTypes.SECRET_DATA)	{	    	    
		    	    if(sqlSecretDataBuffer.isEmpty())	{
		    	    	
		    	    	String attrSQL = getAttributeParameterSQL(new String[] {"%"}, "UUID", MatchType.WILDCARD);
		    	    	List<Object> paramList = new ArrayList<Object>(1);
		    	    	paramList.add("%");
		    	    	
		    	    	appendSecretDataTableSQL(attrSQL, paramList);
				    }
		    	}
				else if(type == ObjectType.ObjectTypes.TEMPLATE)	{	    	    
		    	    if(sqlTemplateBuffer.isEmpty())	{	    	    	
		    	    	String attrSQL = getAttributeParameterSQL(new String[] {"%"}, "UUID", MatchType.WILDCARD);
		    	    	List<Object> paramList = new ArrayList<Object>(1);
		    	    	paramList.add("%");
		    	    	appendTemplateTableSQL(attrSQL, paramList);
		    	    }
				}
	    	}
	    	
	    	if(list != null)	{
				// The all-null array only sets the number of placeholders, because allowNulls
				// gives every slot one: two key types give (TYPE = ? OR TYPE = ?), bound to the
				// type names in the order the set was iterated.
				String attrSQL = getAttributeParameterSQL(new Object[list.size()], "TYPE", MatchType.EXACT, true);
		    	appendKeyTableSQL(attrSQL, list);
			}
	    }
	}
	
	/**
	 * Returns the list held by sqlBuffer, filled by getSQL, with values in placeholder order.
	 */
	public List<Object> getParameterList() {
		return sqlBuffer.parameters;
	}
	
	/**
	 * Reads sqlBuffer, so it is true before getSQL runs, and afterwards only when no condition was
	 * added and no row limit was written.
	 */
	public boolean isEmpty() {
		return sqlBuffer.isEmpty();
	}
	
	
	
	
	
	/**
	 * Builds the condition text for one column with one ? per value that will be bound. Returns
	 * null for a null or empty array and an empty string when every value is skipped; allowNulls
	 * gives null entries a placeholder too, for callers that bind values from a separate list.
	 */
	private String getAttributeParameterSQL(Object[] values, String column, MatchType matchType, boolean allowNulls) {
		
		if(values == null || values.length == 0)	{	
			return null;
		}
		StringBuffer valueBuffer = new StringBuffer();
		// RANGE reads only the first two entries as lower and upper bound: [t1, t2] gives COL >= ?
		// AND COL <= ?, and [null, t2] gives COL <= ?.
		if(matchType.equals(MatchType.RANGE)) {
			
			
			if(values[0] != null) {
				valueBuffer.append(column);
				valueBuffer.append(" >= ?");
			}
			
			if(values.length > 1 && values[1] != null) {
				if(values[0] != null || allowNulls) {
		        	valueBuffer.append(" AND ");
		        }
				
				valueBuffer.append(column);
        		valueBuffer.append(" <= ?");
			}
		}
		else	{
			// Other match types write one comparison per kept value, ORed and wrapped in
			// parentheses when the array has more than one entry: [a, b] with EXACT gives (COL = ?
			// OR COL = ?), and [a] with WILDCARD gives COL LIKE ?.
			boolean parentheses = false;
			for(int i = 0; i < values.length; i++)
			{
				if(values[i] != null || allowNulls)	{
				    if(!parentheses && values.length > 1) {
				        valueBuffer.append("(");
				        parentheses = true;
                    }
					if(i > 0)	{
						valueBuffer.append(" OR ");
					}
	
					valueBuffer.append(column);
		    		// Any type other than EXACT, including BITSTRING_COMPARE, is compared with
		    		// LIKE.
		    		if(matchType.equals(MatchType.EXACT)) {
		    			valueBuffer.append(" = ?");
		    		}
		    		else	{
		    			valueBuffer.append(" LIKE ?");
		    		}
				}
	        }
		    if(parentheses) {
                valueBuffer.append(")");
            }
		}		
		return valueBuffer.toString();
	}	

	
	/**
	 * Null entries are skipped, which keeps the placeholders in step with what getParameters
	 * returns for the same array.
	 */
	private String getAttributeParameterSQL(Object[] values, String column, MatchType matchType) {
		return getAttributeParameterSQL(values, column, matchType, false);
	}	
	
	/**
	 * A second condition on a main table narrows it: WHERE A = ? becomes WHERE A = ? AND (B = ?).
	 */
	private void appendSVTableSQL(String tableQuery, String attributeQuery, List<Object> paramList, ParameterizedSQL sqlBuff) {
		appendTableSQL(tableQuery, attributeQuery, paramList, sqlBuff, " AND ");
	}	
	
	/**
	 * A second condition on an attribute table widens it: WHERE A = ? becomes WHERE A = ? OR (B =
	 * ?).
	 */
	private void appendMVTableSQL(String tableQuery, String attributeQuery, List<Object> paramList, ParameterizedSQL sqlBuff) {
		appendTableSQL(tableQuery, attributeQuery, paramList, sqlBuff, " OR ");
	}
	
	// the first condition starts the table query; later ones are joined with the operator in parentheses
	private void appendTableSQL(String tableQuery, String attributeQuery, List<Object> paramList, 
	        ParameterizedSQL sqlBuff, String logicOperator) {
		// A null or empty condition adds nothing, not even the table prefix, so a table stays out
		// of the query until it has a real condition.
		if(attributeQuery == null || attributeQuery.length() == 0) {
			return;
		}
		boolean parentheses = true;
		// The first condition follows the table's WHERE directly; later ones are wrapped in
		// parentheses after the operator so any OR inside a condition stays grouped.
		if(sqlBuff.isEmpty())	{
			sqlBuff.appendSQL(tableQuery);
			parentheses = false;
		}
		if(parentheses) {
			sqlBuff.appendSQL(logicOperator);
            sqlBuff.appendSQL("(");
        }
		sqlBuff.appendSQL(attributeQuery);
		// Parameters are appended in the same step as the text, so each buffer's list stays in
		// placeholder order.
		sqlBuff.appendParameters(paramList);

		if(parentheses) {
            sqlBuff.appendSQL(")");
        }
	}
	
	
	/**
	 * Cache key is count, column and match type joined by dashes, so two values on UUID with EXACT
	 * use the key 2-UUID-EXACT.
	 */
	private String getAttributeParameterSQLFromCache(Object[] values, String column, MatchType matchType) {
		if(values == null || values.length == 0 || column == null) {
			return null;
		}
		
		StringBuffer keyBuff = new StringBuffer();
		keyBuff.append(values.length);
		keyBuff.append('-');
		keyBuff.append(column);
		keyBuff.append('-');
		keyBuff.append(matchType.name());
		String key = keyBuff.toString();

		String paramSQL = sqlMap.get(key);
		// A miss builds the string before taking the lock; only the clear-and-put step is
		// synchronized.
		if(paramSQL == null)	{
			paramSQL = getAttributeParameterSQL(values, column, matchType);
			synchronized(sqlMap)	{
			    
				// When the map reaches MAX_SQL_CACHE_SIZE entries it is emptied whole, not
				// trimmed.
				if(sqlMap.size() == MAX_SQL_CACHE_SIZE)	{
					sqlMap.clear();
				}
				sqlMap.put(key, paramSQL);
			}
		}
		
		return paramSQL;
	}
	
	
	/**
	 * Collects the values to bind, in the same order and with the same skipping rules as
	 * getAttributeParameterSQL without allowNulls. Returns null for a null or empty array, which
	 * appendParameters ignores.
	 */
	private List<Object> getParameters(Object[] values, MatchType matchType) {
		if(values == null || values.length == 0) {
			return null;
		}
		List<Object> list = new ArrayList<Object>();
		// RANGE keeps at most the first two entries and drops null bounds: [t1, null, t3] binds
		// only t1, matching the single COL >= ? written for it.
		if(matchType.equals(MatchType.RANGE)) {
    	    
		    if(values[0] != null) {
		        list.add(values[0]);
            }
    		
    		if(values.length > 1 && values[1] != null) {
    		    list.add(values[1]);
            }
		}
		else	{
		    
		    for(int i = 0; i < values.length; i++)
    		{
    			Object val = values[i];
    			if(val != null) {
    				list.add(val);
                }
    		}
		}
		return list;		
	}	
	
	/**
	 * Pairs SQL text with the ordered list of values for its ? placeholders; the builder appends
	 * to both in step so they stay aligned.
	 */
	static class ParameterizedSQL {
		
		
		StringBuffer sqlBuff = new StringBuffer();
		
		
		List<Object> parameters = new ArrayList<Object>();

		
		void appendSQL(String sql) {
			if(sql != null) {
				sqlBuff.append(sql);
			}
		}
		
		
		void appendSQL(StringBuffer sql) {
			if(sql != null) {
				sqlBuff.append(sql);
			}
		}
		
		/**
		 * Merges another buffer's text and parameters, keeping both in order.
		 */
		void append(ParameterizedSQL ps) {
			if(ps != null) {
				sqlBuff.append(ps.sqlBuff);
				parameters.addAll(ps.parameters);
			}
		}
		
		
		/**
		 * A null parameter is dropped, the same way getParameters drops null values.
		 */
		void appendParameter(Object param) {
			if(param != null) {
				parameters.add(param);
			}
		}
		
				
		void appendParameters(List<Object> params) {
			if(params != null) {
				parameters.addAll(params);
			}
		}


		
		/**
		 * Emptiness is judged on the text only, so a buffer holding parameters but no SQL still
		 * counts as empty.
		 */
		boolean isEmpty()	{
			return (sqlBuff.length() == 0);
		}
		
		public String getSQL()	{			
			return sqlBuff.toString();
		}
		
		public List<Object> getParameters()	{			
			return parameters;
		}
		
		@Override
		public String toString()	{
			
			return sqlBuff.toString();
		}
	}
	
	
	/**
	 * Adds a type to the filter read by the main-table helpers and appendObjectTypeSQL; a null
	 * type is ignored and a repeated one has no effect, since the set keeps one entry per type.
	 */
	public void addObjectTypeToSearch(ObjectType.ObjectTypes type) {
		if(type == null)	{
			return;
		}
		
		if(objectTypesToSearch == null)	{
			objectTypesToSearch = new HashSet<ObjectType.ObjectTypes>(6);
		}
			
		objectTypesToSearch.add(type);		
	}
	
	
	/**
	 * Fills the table name for the given type into OWNER_SQL, giving SELECT OWNER FROM that table
	 * WHERE UUID = ?.
	 */
	public static final String getOwnerSQL(ObjectType.ObjectTypes type)	{
		String tableName = KmipEntityInterface.TableSchemaInfo.getTableName(type);
		return MessageFormat.format( OWNER_SQL, tableName);
	}
	
	// builds a LIKE pattern where unset usage bits match any character
	private static final String getUsageMaskParameterValue(String mask)	{
		StringBuffer sb = new StringBuffer();
		char[] charArray = mask.toCharArray();
		// The leading % lets the pattern match at any offset; mask text 0110 gives %_11_, so under
		// LIKE set positions must hold 1 and clear positions match any single character.
		sb.append('%');
		for(int i=0; i<mask.length(); i++)	{
			if(charArray[i] == '0')	{
				sb.append('_');
			}
			else	{
				sb.append('1');
			}
		}
		return sb.toString();
	}
}
