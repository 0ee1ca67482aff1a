/*
 * Abstract base for a migration component. It holds string constants for keystores, transport
 * settings, files, status values and OS names, a shared Properties object, OS and log fields, and
 * per-instance device counters that subclasses update. Subclasses implement init, migrate,
 * dumpStat and rollback. Each constant is built at class load by passing its literal through
 * xorToChars and then xorToString, so both helpers must not rely on any static field that is
 * initialized later.
 */
package com.ibm.tklm.migration.ekm21;

import java.util.Properties;

abstract public class MigrateComp {
	
	public static final String TAPE_KS_PROVIDER		    = xorToString(xorToChars(""));
	public static final String TAPE_KS_TYPE		        = xorToString(xorToChars(""));
	public static final String TAPE_KS_FILE				= xorToString(xorToChars(""));
	public static final String TAPE_KS_PASSWORD			= xorToString(xorToChars(""));
	public static final String TRANSPORT_KS_PASSWORD	= xorToString(xorToChars(""));
	public static final String TAPE_KS_CLEAR_PASSWORD	= xorToString(xorToChars(""));
	public static final String TRANSPORT_KS_CLEAR_PASSWORD = xorToString(xorToChars(""));
	public static final String TRANSPORT_TCP_PORT		= xorToString(xorToChars(""));
	public static final String TRANSPORT_SSL_PORT		= xorToString(xorToChars(""));
	public static final String TYPE_PKCS11				= xorToString(xorToChars(""));
	public static final String DRIVETABLE_FILE			= xorToString(xorToChars(""));
	public static final String KG_XML_FILE				= xorToString(xorToChars(""));
	static final String METADATA_XML_FILE               = xorToString(xorToChars(""));
	public static final String TYPE_DB2					= xorToString(xorToChars(""));
	/**
	 * This field is neither final nor public, so code in the same package can reassign it at run
	 * time.
	 */
	static String DEFAULT_KS_NAME						= xorToString(xorToChars(""));
	public static final String KEYSTORE_ALIAS_DEFAULT = xorToString(xorToChars(""));
	
	public static final String TRANSPORT_TS_NAME		= xorToString(xorToChars(""));
	public static final String TRANSPORT_TS_TYPE		= xorToString(xorToChars(""));
	public static final String TRANSPORT_KS_NAME		= xorToString(xorToChars(""));
	public static final String TRANSPORT_KS_TYPE		= xorToString(xorToChars(""));
	public static final String CONF_DEBUG				= xorToString(xorToChars(""));
	public static final String CONF_DEBUG_OUTPUT_FILE	= xorToString(xorToChars(""));
	public static final String STATUS_CHECK_KEYSTORE	= xorToString(xorToChars(""));
	public static final String STATUS_SUCCESS	        = xorToString(xorToChars(""));
	public static final String SYMMETRIC_KEYSET			= xorToString(xorToChars(""));
	public static final String DEFAULT_MIGRATE_GROUP	= xorToString(xorToChars(""));
	
	public static final String OS_NAME_ZOS				= xorToString(xorToChars(""));
	public static final String OS_NAME_OS390			= xorToString(xorToChars(""));
	/**
	 * This starts as null and is not final, so any code that reads it must handle null until
	 * something assigns it.
	 */
	public static String CURRENT_OS						= null;
	
	public static final String EKM_WKG_DIR 				= xorToString(xorToChars(""));
	/**
	 * The reference is final but the contents can change, and every subclass and instance shares
	 * the same object.
	 */
	public static final Properties alternateProps 		= new Properties();

	public static final String OLD_EKM_PROPERTIES_FILE = xorToString(xorToChars(""));
	public static final String ACCEPT_UNKNOWN_DRIVES   = xorToString(xorToChars(""));
	public static final String DEFAULT_PRIMARY_CERTIFICATE   = xorToString(xorToChars(""));
	public static final String DEFAULT_SECONDARY_CERTIFICATE   = xorToString(xorToChars(""));
	
	public static final String CONFIG_KEYGROUP_XML_FILE = xorToString(xorToChars(""));
	public static final String AUDIT_METADATA_FILE_NAME = xorToString(xorToChars(""));
	
	/**
	 * These counters belong to each instance and start at zero.
	 */
	protected int countDevicesUnknown = 0;
	protected int countDevicesJag = 0;
	protected int countDevicesLTO = 0;
	protected int countDevicesConflicted = 0;

	abstract public void init() throws Exception;
	abstract public void migrate() throws Exception;
	abstract public void dumpStat() throws Exception;
	abstract public void rollback() throws Exception;
	
	protected String currentKeyStoreDefaultName;
	
	/**
	 * This stays null until some other code assigns it.
	 */
	public static String MIG_LOG = null;
	
	// First decoding step: a single-character constant gets its character masked with 2
	private static char[] xorToChars(String theString){
		char[] str = theString.toCharArray();
		// Only a one-character string is masked here. Index 0 is masked again with 43 in
		// xorToString, so that character ends up xored with 43^2 = 41.
		if (str.length == 1) {
			str[0]^=(char)2;
		}
		return str;
	}
	
	// Second decoding step: every character is xored with a repeating five-value key
	private static String xorToString(char[] str){
		String str2;
		final int len = str.length;
		for(int i = 0; i < len; i++) {
			// The key repeats every five characters. For example, i = 7 gives 7 % 5 = 2, so the
			// mask is 57.
			switch(i%5){
			case 0:
				str[i]^=(char)43;
				break;
			case 1:
				str[i]^=(char)89;
				break;
			case 2:
				str[i]^=(char)57;
				break;
			case 3:
				// The cast binds before the subtraction, so the mask is the int 123 - 2 = 121. The
				// compound assignment then narrows the result back to char.
				str[i]^=(char)123-2;
				break;
			case 4:
			// For a non-negative i, i % 5 is always 0 to 4, so default only shares case 4's body.
			default:
				str[i]^=(char)2;
				break;
			}
		}
		str2 = new String(str);
		// Interning returns the pooled instance, so constants with equal text share one reference.
		return str2.intern();
	}
}
