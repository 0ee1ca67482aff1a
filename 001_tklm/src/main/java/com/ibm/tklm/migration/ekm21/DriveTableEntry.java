/*
 * Holds one drive record as a map of named fields, filled by parsing a DER-encoded SEQUENCE and
 * then read or changed through keyed getters and setters. init sets up the debug handle and hands
 * the bytes to importData, which reads the elements in a fixed order and stores each one through
 * setSN, setWWName or setObject. Every setter checks its key against isValidEntryType, rejects
 * null values, stamps TimeStamp and sets updated. init must run before any other instance method,
 * because both debug and entryMap are assigned only on that path.
 */
package com.ibm.tklm.migration.ekm21;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;

public class DriveTableEntry {
	public static final String TAPEDRIVE_SN;
	public static final String TAPEDRIVE_WWN;
	public static final String TAPEDRIVE_CALIAS;
	public static final String TAPEDRIVE_ADDR;
	public static final String TAPEDRIVE_ALIAS1;
	public static final String TAPEDRIVE_ALIAS2;
	public static final String TAPEDRIVE_DRIVECERT;
	public static final String TAPEDRIVE_SYMALIAS;
	public static final String TAPEDRIVE_DEVICE_TYPE_NAME;
	public static final String TAPEDRIVE_DAK;
	public static final String TAPEDRIVE_DSK;
	public static final String TAPEDRIVE_HMAC;
	public static final String TAPEDRIVE_HMAC_SECRET;
	public static final String TAPEDRIVE_EXTRA_INFO;
	/**
	 * Used only as the initial capacity of entryMap; the map grows past it if more keys are
	 * stored.
	 */
	public static final int TAPEDRIVE_SIZE = 12;
	/**
	 * Instance initializers run after the static block below, so lookupStrings is already filled
	 * when this is read.
	 */
	private String className = lookupStrings[ 20 ];
	/**
	 * Keys are the TAPEDRIVE_* constants; values are byte arrays, Strings or an X509Certificate,
	 * depending on the key.
	 */
	public HashMap entryMap;
	private KMSDebug debug;
	/**
	 * Set by every successful setter, so a freshly imported entry reads true unless element 19 of
	 * the record overwrites it.
	 */
	public boolean updated;
	public boolean deleted;
	/**
	 * Replaced with the current time by every setter call, and with the stored UTC time when the
	 * record carries element 18.
	 */
	public java.util.Date TimeStamp;

	/**
	 * Entry point that must precede all other calls; it assigns debug, and importData creates a
	 * new entryMap, replacing any earlier contents.
	 */
	public void init( byte[] drivedata) throws KLMException {
		debug = KMSDebug.getInstance();

		if ( drivedata == null ) {
			throw new KLMException( lookupStrings[ 19 ] );
		}

		importData( drivedata );

	}

	/**
	 * Returns the stored array itself rather than a copy, or null when the record had no element
	 * 1.
	 */
	public byte[] getWWName() throws KLMException {
		if (debug.isOn( lookupStrings[ 4 ] ) ) {
			debug.entry( lookupStrings[ 4 ], className, lookupStrings[ 5 ] );
		}

		if ( entryMap.containsKey( TAPEDRIVE_WWN )) {
			if (debug.isOn( lookupStrings[ 4 ]  ) ) {
				debug.exit( lookupStrings[ 4 ] , className, lookupStrings[ 5 ]);
			}
			return ((byte[])entryMap.get(TAPEDRIVE_WWN));
		}

		if (debug.isOn( lookupStrings[ 4 ] ) ) {
			debug.exit( lookupStrings[ 4 ] , className, lookupStrings[ 5 ]);
		}
		return null;
	}

	/**
	 * Unlike setObject this skips the key check, since TAPEDRIVE_WWN is a fixed key; a null
	 * argument throws instead of clearing the field.
	 */
	public void setWWName(byte[] wwname) throws KLMException {
		if (debug.isOn( lookupStrings[ 4 ] ) ) {
			debug.entry( lookupStrings[ 4 ] , className, lookupStrings[ 6 ] );
		}

		if ( wwname != null ) {
			entryMap.put(TAPEDRIVE_WWN, wwname);
			TimeStamp = new Date();
			updated = true;
		} else {
			throw new KLMException( lookupStrings[ 7 ] );
		}

		if (debug.isOn( lookupStrings[ 4 ] ) ) {
			debug.exit( lookupStrings[ 4 ] , className, lookupStrings[ 6 ] );
		}
	}

	/**
	 * Returns the stored array itself rather than a copy, or null if nothing has been set.
	 */
	public byte[] getSN() throws KLMException {
		if (debug.isOn( lookupStrings[ 4 ] ) ) {
			debug.entry( lookupStrings[ 4 ] , className, lookupStrings[ 23 ] );
		}

		if ( entryMap.containsKey( TAPEDRIVE_SN )) {
			if (debug.isOn( lookupStrings[ 4 ] ) ) {
				debug.exit( lookupStrings[ 4 ] , className, lookupStrings[ 23 ] );
			}
			return ((byte[])entryMap.get(TAPEDRIVE_SN));
		}

		if (debug.isOn( lookupStrings[ 4 ] ) ) {
			debug.exit( lookupStrings[ 4 ] , className, lookupStrings[ 23 ] );
		}
		return null;
	}

	public void setSN(byte[] serialnum) throws KLMException {
		if (debug.isOn( lookupStrings[ 4 ] ) ) {
			debug.entry( lookupStrings[ 4 ] , className, lookupStrings[ 22 ] );
		}

		if ( serialnum != null) {
			entryMap.put(TAPEDRIVE_SN, serialnum);
			TimeStamp = new Date();
			updated = true;
		} else {
			throw new KLMException( lookupStrings[ 21 ] );
		}

		if (debug.isOn( lookupStrings[ 4 ] ) ) {
			debug.exit( lookupStrings[ 4 ], className, lookupStrings[ 22 ] );
		}
	}

	/**
	 * Elements are consumed strictly in ascending tag order; each optional block runs only when
	 * the current tag matches and then advances to the next element, so an element that appears
	 * out of order is skipped.
	 */
	private void importData(byte dbData[]) throws KLMException {
		if (debug.isOn( lookupStrings[ 4 ] ) ) {
			debug.entry( lookupStrings[ 4 ] , className, lookupStrings[ 17 ] );
		}

		if ( dbData == null ) {
			throw new KLMException( lookupStrings[ 15 ] );
		}

		try {
			DerValue		derValue = null;
			DerValue		derData = new DerValue( dbData );
			// The outer value must be a SEQUENCE; its contents are then read element by element
			// from derData.getData().
			if ( derData.getTag() != DerValue.tag_Sequence) {
				throw new KLMException( lookupStrings[ 14 ] );
			}

			derValue = derData.getData().getDerValue();
			// Only the low five bits (the tag number) are checked, so a first element tagged 0xA0
			// passes because 0xA0 & 0x1F = 0.
			if ((derValue.getTag() & 0x1F) != 0) {
				throw new KLMException( lookupStrings[ 12 ] );
			}

			byte[] data = derValue.getData().getOctetString();
			if ( data == null ) {
				throw new KLMException( lookupStrings[ 13 ] );
			}

			// The map is created only here, after the mandatory first element has been read, so a
			// record rejected earlier leaves entryMap unset.
			entryMap = new HashMap( TAPEDRIVE_SIZE );
			setSN( data );

			/*
			 * Pull the next element and read its context-specific tag
			 */
			derValue = derData.getData().getDerValue();
			// The raw tag byte is kept; every test below masks it, for example 0xA1 & 0x1F = 1
			// selects the WWN block.
			byte nextTag = derValue.getTag();

			if (( ( nextTag & 0x1F) == 1) ) {
				byte[] wwname_data = derValue.getData().getOctetString();
				if ( wwname_data != null ) {
					setWWName( wwname_data );
				}
				derValue = derData.getData().getDerValue();
				nextTag = derValue.getTag();
			}

			if ( ( ( nextTag & 0x1F) == 2) ) {
				String callias_data = derValue.getData().getGeneralString();
				if ( callias_data != null ) {
					setObject(TAPEDRIVE_CALIAS, callias_data);
				}
				derValue = derData.getData().getDerValue();
				nextTag = derValue.getTag();
			}

			if ( ( ((nextTag ) & 0x1F) == 3)  ) {
				String addr_data = derValue.getData().getGeneralString();
				if ( addr_data != null ) {
					setObject(TAPEDRIVE_ADDR, addr_data);
				}
				derValue = derData.getData().getDerValue();
				nextTag = derValue.getTag();
			}

			if ( ( ( nextTag & 0x1F) == 4) ) {
				String alias1_data = derValue.getData().getGeneralString();
				if ( alias1_data != null ) {
					setObject(TAPEDRIVE_ALIAS1, alias1_data);
				}
				derValue = derData.getData().getDerValue();
				nextTag = derValue.getTag();
			}

			if ( ( ( nextTag & 0x1F) == 5) ) {
				String alias2_data = derValue.getData().getGeneralString();
				if ( alias2_data != null ) {
					setObject(TAPEDRIVE_ALIAS2, alias2_data);
				}
				derValue = derData.getData().getDerValue();
				nextTag = derValue.getTag();
			}

			if ( ( ( (nextTag) & 0x1F) == 6)  ) {
				byte[] cert_data = null;
				X509Certificate x509cert = null;
				// The inner value may be a DER NULL, tag 0x05, in place of the certificate bytes;
				// in that case no certificate is stored.
				if ((derValue.getData().peekByte() & 0x1F) == 5) {
					derValue.getData().getNull();
				} else {
					cert_data = derValue.getData().getOctetString();
				}

				if ( cert_data != null ) {
					X509Certificate certDKC = null;
					// The certificate type string comes from lookupStrings; the parsed object is
					// stored under TAPEDRIVE_DRIVECERT.
					CertificateFactory certFactory = CertificateFactory.getInstance( lookupStrings[ 16 ] );
					x509cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(cert_data));
					setObject(TAPEDRIVE_DRIVECERT, x509cert);
				}

				derValue = derData.getData().getDerValue();
				nextTag = derValue.getTag();
			}

			if ( ((( nextTag) & 0x1F) == 7) ) {
				byte[] dak_data = derValue.getData().getOctetString();
				if ( dak_data != null ) {
					setObject(TAPEDRIVE_DAK, dak_data);
				}
				derValue = derData.getData().getDerValue();
				nextTag = derValue.getTag();
			}

			if ( ((( nextTag) & 0x1F) == 8) ) {
				byte[] dsk_data = derValue.getData().getOctetString();
				if ( dsk_data != null ) {
					setObject(TAPEDRIVE_DSK, dsk_data);
				}
				derValue = derData.getData().getDerValue();
				nextTag = derValue.getTag();
			}

			if ( ((( nextTag) & 0x1F) == 9) ) {
				String hmac_data = derValue.getData().getGeneralString();
				if ( hmac_data != null ) {
					setObject(TAPEDRIVE_HMAC, hmac_data);
				}
				derValue = derData.getData().getDerValue();
				nextTag = derValue.getTag();
			}

			// Tag numbers jump from 9 to 16 here; 0xB0 & 0x1F = 16, for example, selects this
			// block.
			if ( ((( nextTag) & 0x1F) == 16) ) {
				byte[] hmac_secr = derValue.getData().getOctetString();
				if ( hmac_secr != null ) {
					setObject(TAPEDRIVE_HMAC_SECRET, hmac_secr);
				}
				derValue = derData.getData().getDerValue();
				nextTag = derValue.getTag();
			}


			if ( ((( nextTag) & 0x1F) == 17) ) {
				byte[] extra_data = derValue.getData().getOctetString();
				if ( extra_data != null ) {
					setObject(TAPEDRIVE_EXTRA_INFO, extra_data);
				}
				derValue = derData.getData().getDerValue();
				nextTag = derValue.getTag();

			}

			// This overwrites the TimeStamp set by the setters above with the stored time.
			if ( ( ( nextTag & 0x1F) == 18) ) {
				TimeStamp = derValue.getData().getUTCTime();
				derValue = derData.getData().getDerValue();
				nextTag = derValue.getTag();
			}

			if ( ( ( nextTag & 0x1F) == 19) ) {
				// The boolean is nested one level down, inside the tagged element, hence the extra
				// getDerValue.
				updated = (derValue.getData().getDerValue()).getBoolean();
				derValue = derData.getData().getDerValue();
				nextTag = derValue.getTag();
			}

			if ( ( ( nextTag & 0x1F) == 20) ) {
				deleted = (derValue.getData().getDerValue()).getBoolean();
				derValue = derData.getData().getDerValue();
				nextTag = derValue.getTag();
			}

			if ( ( ( nextTag & 0x1F) == 21) ) {
				String symAlias = null;
				DerInputStream symData = derValue.getData();
				int nullorstring = symData.peekByte();

				// Compares the full inner tag byte, not just its low five bits; the stream is
				// advanced to the next element only when a string was read.
				if ( nullorstring == DerValue.tag_Null) {
					symData.getNull();
				} else {
					symAlias = symData.getGeneralString();
					derValue = derData.getData().getDerValue();
					nextTag = derValue.getTag();
				}
				if ( symAlias != null ) {
					entryMap.put(TAPEDRIVE_SYMALIAS, symAlias);
				}
			}

			// The NULL content is consumed, and nothing is stored for this element.
			if ( ((( nextTag) & 0x1F) == 22) ) {
				derValue.getData().getNull();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			throw new KLMException(e);
		}

		if (debug.isOn( lookupStrings[ 4 ] ) ) {
			debug.exit( lookupStrings[ 4 ] , className, lookupStrings[ 17 ] );
		}
	}

	/**
	 * Unlike the other methods, the trace entry here is not guarded by debug.isOn.
	 */
	public Object getObject( String key ) throws KLMException {
		debug.entry( lookupStrings[ 4 ] , className, lookupStrings[ 2 ] + key );

		Object value = null;

		// A null key returns null instead of throwing; an unknown key throws, and a valid key with
		// no stored value returns null.
		if ( key == null ) 
		{
			return value;
		}

		if ( isValidEntryType( key ) ) 
		{
			if ( entryMap.containsKey( key )) 
			{
				value = entryMap.get( key );
				debug.exit( lookupStrings[ 4 ] , className, lookupStrings[ 3 ] );
			}
			else
			{
				debug.exit( lookupStrings[ 4 ] , className, lookupStrings[ 1 ] );
			}
		} 
		else 
		{
			throw new KLMException( lookupStrings[ 0 ] );
		}
		return value;
	}

	/**
	 * A key that is valid apart from letter case passes the check, but entryMap stores it exactly
	 * as given, so it becomes a separate map entry from the constant.
	 */
	public void setObject( String key, Object value ) throws KLMException {
		if (debug.isOn( lookupStrings[ 4 ]  ) ) 
		{
			debug.entry(lookupStrings[ 4 ] , className, lookupStrings[ 8 ] );
		}

		if ( key == null ) 
		{
			throw new KLMException( lookupStrings[ 11 ] );
		} 
		else 
		{
			if ( isValidEntryType( key ) ) 
			{
				if ( value != null ) 
				{
					entryMap.put(key, value);
					TimeStamp = new Date();
					updated = true;
				}
				else 
				{
					throw new KLMException( lookupStrings[ 10 ] );
				}
			}
			else 
			{
				throw new KLMException( lookupStrings[ 9 ] );
			}
		}

		if (debug.isOn( lookupStrings[ 4 ]  ) ) {
			debug.exit( lookupStrings[ 4 ] , className, lookupStrings[ 8 ] );
		}
	}

	/**
	 * The comparison ignores case, while entryMap lookups do not.
	 */
	public boolean isValidEntryType( String entryType ) {
		if (debug.isOn( lookupStrings[ 4 ] ) ) 
		{
			debug.entry( lookupStrings[ 4] , className, lookupStrings[ 18 ] );
		}

		if ( entryType != null ) 
		{
			if (debug.isOn( lookupStrings[ 4 ] ) ) 
			{
				debug.exit( lookupStrings[ 4 ] , className, lookupStrings[ 18 ] );
			}


			// Fourteen keys are accepted, including TAPEDRIVE_DEVICE_TYPE_NAME, which importData
			// never stores.
			return (entryType.equalsIgnoreCase( TAPEDRIVE_SN ) ||
					entryType.equalsIgnoreCase( TAPEDRIVE_WWN ) ||
					entryType.equalsIgnoreCase( TAPEDRIVE_CALIAS ) ||
					entryType.equalsIgnoreCase( TAPEDRIVE_ADDR ) ||
					entryType.equalsIgnoreCase( TAPEDRIVE_ALIAS1 ) ||
					entryType.equalsIgnoreCase( TAPEDRIVE_ALIAS2 ) ||
					entryType.equalsIgnoreCase( TAPEDRIVE_SYMALIAS ) ||
					entryType.equalsIgnoreCase( TAPEDRIVE_DRIVECERT ) ||
					entryType.equalsIgnoreCase( TAPEDRIVE_DAK ) ||
					entryType.equalsIgnoreCase( TAPEDRIVE_DSK ) ||
					entryType.equalsIgnoreCase( TAPEDRIVE_HMAC ) ||
					entryType.equalsIgnoreCase( TAPEDRIVE_HMAC_SECRET ) ||
					entryType.equalsIgnoreCase( TAPEDRIVE_EXTRA_INFO ) ||
					entryType.equalsIgnoreCase( TAPEDRIVE_DEVICE_TYPE_NAME ));
		}


		if (debug.isOn( lookupStrings[ 4 ] ) ) {
			debug.exit( lookupStrings[ 4 ] , className, lookupStrings[ 18 ] );
		}
		return false;
	}

	/*
	 * Reverses the positional XOR masking applied to the class's string constants.
	 */
	private static String decode( String encoded ) {
		// Each char is XORed with a mask chosen by its position modulo 5, so index 7 uses mask 37;
		// applying the same masks a second time restores the input.
		char[] chars = encoded.toCharArray();
		for ( int index = 0; index < chars.length; index++ ) {
			int mask;
			switch ( index % 5 ) {
			case 0: mask = 35; break;
			case 1: mask = 54; break;
			case 2: mask = 37; break;
			case 3: mask = 115; break;
			default: mask = 51; break;
			}
			chars[ index ] = (char) ( chars[ index ] ^ mask );
		}
		// Interning makes equal decoded results share one instance.
		return new String( chars ).intern();
	}

	/**
	 * Holds the decoded strings that every method uses for exception messages, debug component
	 * names and method names, addressed by fixed index.
	 */
	private static final String[] lookupStrings;
	static {
		// The key constants are decoded here because final static fields without initializers must
		// be assigned in the static block.
		TAPEDRIVE_SYMALIAS = decode( "" );
		TAPEDRIVE_SN = decode( "" );
		TAPEDRIVE_ALIAS2 = decode( "" );
		TAPEDRIVE_DRIVECERT = decode( "" );
		TAPEDRIVE_DAK = decode( "" );
		TAPEDRIVE_EXTRA_INFO = decode( "" );
		TAPEDRIVE_WWN = decode( "" );
		TAPEDRIVE_DEVICE_TYPE_NAME = decode( "" );
		TAPEDRIVE_CALIAS = decode( "" );
		TAPEDRIVE_HMAC = decode( "" );
		TAPEDRIVE_HMAC_SECRET = decode( "" );
		TAPEDRIVE_ADDR = decode( "" );
		TAPEDRIVE_ALIAS1 = decode( "" );
		TAPEDRIVE_DSK = decode( "Gen" );

		// Twenty-four entries, indexes 0 to 23; the methods above use indexes up to 23.
		String[] encoded = {
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", ""
		};
		String[] lookupArray = new String[ encoded.length ];
		// Each entry is decoded once at class load, so the instance methods never call decode.
		for ( int index = 0; index < encoded.length; index++ ) {
			lookupArray[ index ] = decode( encoded[ index ] );
		}

		lookupStrings = lookupArray;
	}
}
