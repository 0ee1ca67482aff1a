package com.ibm.tklm.server.api.kmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.kmip.GeneralFailureException;
import com.ibm.tklm.common.exception.kmip.KMIPException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.DeviceMetadata;
import com.ibm.tklm.server.api.KMIPUserSession;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Hands out key aliases made of three equal letters plus 18 hex digits, e.g.
 * "ccc000000000000000001". Counters are cached per prefix in a static map; the database is read
 * only the first time a prefix is seen in this JVM.
 */
public class AliasHelper {

    /* 
     * Key aliases consist of a three-character prefix derived from the device
     * type followed by a hex-encoded counter.
     */
    public static final String DEFAULT_PREFIX = "aaa";

    /* 
     * Only the length of this value is used, as the expected length of a UUID string.
     */
    private static final String uuidTemplate = java.util.UUID.randomUUID().toString();

    private static final KMSDebug debug = APIUtil.getDebug();
    private static final String className = AliasHelper.class.getName();
    
    // mapping base device family to the corresponding three-letter prefix
    private static final char[] modulo26 = {
    	'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 
    	'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 
    	'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z' };
    /**
     * 26, so any base device family folds into a single letter a to z.
     */
    private static final int MODSIZE = modulo26.length;
    
    // last alias handed out per prefix
    private static Map<String, String> prefixToAlias = 
    	Collections.synchronizedMap(new HashMap<String, String>());
    
    
    private AliasHelper() {} // static helper, no instances

    
    /**
     * Used to convert a internally-generated UUID that uniquely 
     * references an object into an alias that can be used externally.
     * @param uuid the general UUID that uniquely identifies the object
     * @return the method returns the alias to use externally that
     * has a 1-1 relationship with the local uuid
     * @throws NullPointerException if the uuid <i>uuid</i> is <i>null</i>.
     */
    public static String uuid2Alias(UUID uuid) {
	if( uuid == null )
	    throw new NullPointerException("invalid uuid");
	return uuidStringToAlias(uuid.toString());
    }

    
    /**
     * Transforms the raw UUID-string-representation into an alias by keeping only the
     * trailing UUID-length characters and removing all '-' separators.
     * @param uuidS not <i>null</i> UUID-string-representation of a locally known UUID; 
     * @exception IllegalArgumentException if the uuid string representation is not valid (too short or <i>null</i>)
     */
    public static String uuidStringToAlias(String uuidS) {
	// UUID.toString is always 36 characters, so shorter input is rejected and longer input keeps
	// only its last 36.
	if( (uuidS == null) || (uuidS.length() < uuidTemplate.length()) )
	    throw new IllegalArgumentException();
	if( uuidS.length() > uuidTemplate.length() ) {
	    // drop extra chars in uuid-string representation.
	    uuidS = uuidS.substring( uuidS.length()-uuidTemplate.length());
	}
	// remove all '-' separators from uuid
	int idx = uuidS.indexOf( "-" );
	// Each pass removes the first '-'; a standard UUID string has four, so the result is 32 hex
	// digits.
	for( ; idx != -1; idx = uuidS.indexOf( "-" ) )
	    uuidS = uuidS.substring( 0, idx ) + uuidS.substring( idx+1 );
	return uuidS;
    }


    /**
     * Computes the next key alias for the device group of the session. Sessions that
     * are not KMIP sessions use the generic device type.
     * @param session the client session (optionally <i>null</i>).
     * @param dataStore the data store object to perform the DB lookup for the key-alias. If null, a DB object
     * will be created.
     * @return the string representation for the next key alias by adding one to the last computed value
     * @exception KMIPException if the key alias cannot be created.
     */
    public static String klmUserSessionToKeyAlias(KLMUserSession session,
    												DataStoreLocal dataStore) throws KMIPException {
    	DeviceMetadata deviceMetadata=null;
    	// Only KMIP sessions carry device metadata; any other session, or null, falls back to the
    	// generic device group.
    	if (session!=null && session instanceof KMIPUserSession) {
    		deviceMetadata = ((KMIPUserSession)session).getDeviceMetadata();
    	} 
    	return deviceMetadataToKeyAlias(deviceMetadata, dataStore);
    }
    
    
    
    /**
     * Computes the next key alias for the device group of the metadata. The prefix is
     * derived from the base device family of the device type; without a device group
     * the generic device type is used.
     * @param deviceMetadata the metadata associated with the owner of the keys (optionally <i>null</i>)
     * @param dataStore the data store object to perform the DB lookup for the key-alias. If null, a DB object
     * will be created.
     * @return the string representation for the next key alias by adding one to the last computed value
     * @exception KMIPException if the key alias cannot be created.
     */
    public static String deviceMetadataToKeyAlias(DeviceMetadata deviceMetadata,
    												DataStoreLocal dataStore) throws KMIPException {

    	debug.entry( "klmapi", className, "deviceMetadataToAlias" );

    	String alias = null, dgroup = null;
    	if( deviceMetadata != null ) {
    		dgroup = deviceMetadata.getDeviceGroup();
    	}
    	// Both missing metadata and metadata without a group use GENERIC.
    	if( dgroup == null ) {
    		dgroup = KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName();
    	}
    	try {
    		int hashValue;
    		if( dataStore == null )
    			dataStore = APIUtil.getDataStore();
    		// An unknown group raises CTGKM0520E, which is wrapped below as
    		// GeneralFailureException like every other KLMException here.
    		KLMDeviceType device = dataStore.lookupDeviceType(dgroup);
    		if (device==null) {
    			throw new KLMException("CTGKM0520E", new Object [] { dgroup });
			}
    		hashValue = device.getBaseDeviceFamily();
    		// Example: family 28 gives 28 % 26 = 2, so 'c' and prefix "ccc". A negative family
    		// gives a negative index and ArrayIndexOutOfBoundsException.
    		hashValue = hashValue % MODSIZE;
    		StringBuffer buf = new StringBuffer(3);
    		char c = modulo26[hashValue];
    		buf.append(c);
    		buf.append(c);
    		buf.append(c);
    		alias = getNextAlias(buf.toString(), dataStore);
    	} catch( KLMException e ) {
    		// The exit trace is not written on this path.
    		throw new GeneralFailureException( e );
    	}

    	debug.exit( "klmapi", className, "deviceMetadataToAlias" );
    	return alias;
    }


    /**
     * Used to convert a byte to a hex string, and append each digit (a char value) to
     * a string-buffer
     * @param b the byte value to be converted
     * @param buf the string buffer to where the converted value is appended
     */
    private static void byte2hex( byte b, StringBuffer buf) {
	char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7',
			    '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	// Masking before the shift keeps sign bits out: byte 0xAB (-85) gives high 10 and low 11, so
	// "ab".
	int high = (b & 0xf0) >> 4;
	int low = b & 0x0f;	
	buf.append(hexChars[high]);
	buf.append(hexChars[low]);
    }


    /**
     * First, take the last alias for the prefix from the memory cache, or load it
     * from the database.
     * <br/>
     * Second, calculate a new alias and cache it.
     * @param prefix the prefix to identify keys created within a device type.
     * @param dataStore the data store used to look up the last alias.
     * @return the next alias string.
     * @throws KMIPException if an error occurs from getting or 
     * calculating the next alias string.
     */
    private static String getNextAlias(String prefix, DataStoreLocal dataStore)
                                                                               throws KMIPException {
	String nextAlias = null;

	// The lock spans read, database lookup and write, so two callers for one prefix never compute
	// the same next alias. Callers for other prefixes also wait during a lookup.
	synchronized( prefixToAlias )
	    {
		// take the last key alias from the cache, else from the DB
		String lastAlias = prefixToAlias.get( prefix );
		// null from the database means the prefix has no alias yet; the counter then starts at
		// zero.
		if( lastAlias == null ) lastAlias = findLastAlias( prefix, dataStore );
		// calculate the next alias based on the last alias
		nextAlias = calculateNextOne( prefix, lastAlias );
		// cache the latest alias in the map
		prefixToAlias.put( prefix, nextAlias );
	    }

	return nextAlias;
    }


    /**
     * Find the last key alias for the device type prefix. 
     * @param prefix the prefix id to lookup a set of keys created within a device type group.
     * @throws KMIPException if an error occurs from looking up the alias.
     * @return lastAlias the last key alias string.
     */
    private static String findLastAlias( String prefix, DataStoreLocal dataStore )
                                                                                  throws KMIPException
    {
	String lastAlias = null;
	
	try {	
	    // find the alias with the Last index from the database
	    lastAlias = dataStore.getLastKeyAlias( prefix );
	} catch( KLMException e ) {
	    debug.trace( "klmapi", className, "addPrefix", e );
	    throw new GeneralFailureException( e );
	}
	
	return lastAlias;
    }
    

    /**
     * Add one to the last alias to get the next alias string, by using the last alias as a BigInteger.
     * @param prefix the prefix whose first three characters start the new alias.
     * @param lastAlias the last alias string to be incremented by one to create the next one.
     * @return alias the string value of the next alias.
     */
    private static String calculateNextOne( String prefix, String lastAlias )
    {
	debug.trace( "klmapi", className, "calculatePlusOne", 
		     "get last key alias = " + lastAlias );
	BigInteger big = null;
	if (lastAlias != null) {
	    // Index 5 skips the three prefix letters and the first byte's two hex digits, leaving the
	    // low 16 hex digits. Example: "ccc000000000000000001" gives "0000000000000001", so 1.
	    String lastAliasHex = lastAlias.substring(5);
	    debug.trace( "klmapi", className, "calculatePlusOne", 
			 "get last key alias hex = " + lastAliasHex );
	    big = new BigInteger(lastAliasHex, 16);
	    debug.trace( "klmapi", className, "calculatePlusOne", 
			 "convert to big integer = " + big.toString(16));  
	}
	// The first alias for a prefix gets counter 0; later ones get last plus 1.
	big = (big != null) ? big.add(BigInteger.ONE)
	                           : BigInteger.ZERO;

	// Nine bytes give a fixed width of 18 hex digits; a leading sign byte from toByteArray fits in
	// the ninth byte.
	final byte[] enchanced = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	// Only the first three characters of the prefix are used.
	StringBuffer nextAlias = new StringBuffer( prefix.substring(0, 3) );
	byte[] bigBytes = big.toByteArray();
	// The right-aligned copy pads with zeros on the left, e.g. 1 becomes {0,0,0,0,0,0,0,0,1}. A
	// counter needing more than 9 bytes makes the destination offset negative, and the copy
	// throws.
	System.arraycopy(bigBytes, 0, enchanced, 
			 enchanced.length - bigBytes.length, 
			 bigBytes.length);
	bytes2hex( enchanced, nextAlias );
	String pal = nextAlias.toString();
	debug.trace( "klmapi", className, "calculatePlusOne", 
		     "composed alias is " + pal);  
	return pal;
    }


    /**
     * Used to convert an array of bytes to an string of hex digits, and store that
     * into a string buffer passed in
     * @param buf the array of bytes to convert to hex characters
     * @param tgt the string buffer to where the converted values are appended
     */
    private static void bytes2hex( byte[] buf, StringBuffer tgt ) {
        for( byte b : buf )
            byte2hex( b, tgt );
    }
}
