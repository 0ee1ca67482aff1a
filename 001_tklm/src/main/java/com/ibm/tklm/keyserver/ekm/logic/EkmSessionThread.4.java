package com.ibm.tklm.keyserver.ekm.logic;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.Runtime_Event;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.keyserver.ekm.EkmServer;
import com.ibm.ws.security.core.ContextManagerFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Properties;
import javax.security.auth.Subject;

class EkmSessionThread extends Thread {

	//  Fields
	EkmServer       config		= null;
	RequestHandler  connector   = null; // reference to the handler
	
	Audit 			audit		= null;
	
	boolean     running     = true;
	
	ProcessorContext    deviceCertificateHolder= null;

	SpikeWorker  dataStore      = null;
	
	DeviceRecord        deviceInfo              = null;

	RSAPublicKey        primaryRsaKey           = null;
	RSAPublicKey        backupPublicKey         = null;
	
	CryptoHelper        cryptoHelper            = null;

	private KMSDebug    debug           = KMSDebug.getInstance();
	private static String className;

	int   fullMask        = 0xff;
	int   busyCode        = 0xdf;
	int   currentMask     = fullMask;
	
	String   deviceId         = null;
	String   deviceName       = null;
	String   deviceModel      = null;
	String[] aliases          = null;

	String   keyGroupName     = null;
	String   keyAlias         = null;
	String   clientName       = MESSAGE_KEYS[3];

	final static int FIELD_TAG_9  = 9;
	final static int FIELD_TAG_10 = 10;
	final static int FIELD_TAG_12 = 12;
	final static int FIELD_TAG_14 = 14;
	final static int FIELD_TAG_19 = 19;
	int keyVersionState = 0;
	final static String LABEL_L;
	final static String LABEL_M;
	final static String LABEL_N;
	private static final String[] MESSAGE_KEYS;

	byte[] decodeRequest( byte[] payload, byte model, byte mask_ ) {

		final String methodName = MESSAGE_KEYS[2];

		ProcessorContext ctx          = deviceCertificateHolder;
		SpikeWorker   ds          = dataStore;
		DeviceRecord dr          = deviceInfo;
		byte            useQosLevel  = 5;

		// Each call consumes the cached handshake state, so a later call without newly cached
		// state parses everything from the payload again.
		deviceCertificateHolder = null;
		dataStore      = null;
		deviceInfo     = null;
		deviceId       = null;
		deviceName     = null;
		deviceModel    = null;
		aliases        = null;

		// set masks
		currentMask = fullMask;

		// If any one of the three cached parts is missing, all three are rebuilt from the payload
		// and the cached ones are dropped.
		if ( ctx == null || ds == null || dr == null ) {

			debug.trace( methodName, className, MESSAGE_KEYS[260], MESSAGE_KEYS[258]);
			
			try { 
				
				ByteReader buf = new ByteReader(payload);
				ds = buf.getWorker();

				int offset = buf.getOffset();
				// Optional headers shift the start of the device record: a 0x21 0x00 header skips
				// 12 bytes and a 0x20 0x20 header skips 32, then 12 more are always skipped. With
				// both headers present the record begins 12 + 32 + 12 = 56 bytes past the worker's
				// offset.
				int field1a = payload[offset], field1b = payload[offset+1];
				if ( field1a == (byte)0x21 & field1b == (byte)0x00 ) {
					offset += 12;
				}
				int field2a = payload[offset], field2b = payload[offset+1];
				if ( field2a == (byte)0x21 & field2b == 0xfe ) {
					offset += 4;
				}
				int field3a = payload[offset], field3b = payload[offset+1];
				if ( field3a == (byte)0x20 &  field3b == (byte)0x20 ) {
					offset += 32;
				}
				offset += 12;

				// The processor context starts directly after the device record, so the record's
				// own length decides where it begins.
				dr = new DeviceRecord( payload, offset );
				offset += dr.getLength();

				ctx = new ProcessorContext( payload, offset );

			}
			catch( Exception x ) {

				debug.trace( methodName, className, MESSAGE_KEYS[260], x);
				debug.exit( methodName, className, MESSAGE_KEYS[260], MESSAGE_KEYS[256]); 			

				return null; // can not process it without certificates
			} 	
		}
		else if ( mask_ == 45 ) {
			// take the request parameters from the message itself
			try {
				RoutingInfo request = new RoutingInfo(payload, cryptoHelper);
				useQosLevel = ((RequestParameters) request.getHeader().getContent()).getQosLevel();
				model = ((RequestParameters) request.getHeader().getContent()).getModel();
				mask_ = ((RequestParameters) request.getHeader().getContent()).getMask();
			}
			catch( Exception ignore ) {
			}
		}

		RoutingInfo rd = null;
		try {

			// These checks only trace which part is missing. Construction still goes ahead and may
			// throw.
			if ( ds == null ) {
				debug.trace( methodName, className, MESSAGE_KEYS[254], MESSAGE_KEYS[261]);
			}
			if ( dr == null ) {
				debug.trace( methodName, className, MESSAGE_KEYS[254], MESSAGE_KEYS[259]);
			}
			if ( ctx == null ) {
				debug.trace( methodName, className, MESSAGE_KEYS[254], MESSAGE_KEYS[257]);
			}
			if ( cryptoHelper == null ) {
				debug.trace( methodName, className, MESSAGE_KEYS[254], MESSAGE_KEYS[255]);
			}

			rd = new RoutingInfo(ds, dr, ctx, (byte)0xfe, (byte)0x70, useQosLevel, model, mask_, cryptoHelper);
		}
		catch (KLMException x) {
			debug.trace( methodName, className, MESSAGE_KEYS[260], x);
			debug.exit( methodName, className, MESSAGE_KEYS[260], MESSAGE_KEYS[256]);
			return null;
		}

		// rd is non-null here because a failed construction has already returned.
		return rd.toBytes();

	}

	void shutdown() {

		final String methodName = MESSAGE_KEYS[2];
		debug.entry( methodName, className, MESSAGE_KEYS[272]);

		try {
			// notify() throws IllegalMonitorStateException unless the caller holds this thread's
			// monitor. Catching it lets the running flag still be cleared.
			notify();
		}
		catch( Exception  ignore ) {
		}
		catch( Error ignore ) {
		}

		// Set the flag to shutdown the thread
		running = false;
		debug.exit( methodName, className, MESSAGE_KEYS[272]);
	}

	/**
	 * Gives two characters per byte, high nibble first. For example, -1 masks to 255, which gives
	 * indexes 15 and 15. The digit string needs at least 16 characters.
	 */
	private static String bytesToHex(byte[] bytes) {

		if ( bytes == null ) {
			return null;
		}
        String digits        = MESSAGE_KEYS[270];
		
        int c1, c2, b;
        char c3, c4;
        StringBuffer buf = new StringBuffer();
        
        for (int i = 0; i < bytes.length; i++) {
            
        	// Masking turns a negative byte into 0..255, so both indexes stay in 0..15.
        	b = bytes[i] & 0xff;
        	c1 = b / 16; c2 = b % 16;
                    
        	c3 = digits.charAt(c1); c4 = digits.charAt(c2);
            
        	buf.append(c3);
            buf.append(c4);
            
        }

        return (buf.toString());

	}

	void recordAuditEvent(String message, byte result_code) {

        String traceLabel         = MESSAGE_KEYS[16];

        String alias_message = "";
        try {

			// A null message is logged as empty rather than as the text "null".
			if ( message == null ) { message = ""; }

			// When aliases are present they replace keyAlias in the text. Null entries are
			// skipped, but the remaining entries keep their array index.
			if ( aliases != null ) {
				for( int i=0; i<aliases.length; i++ ) {
					if ( aliases[i] != null ) {
						alias_message += MESSAGE_KEYS[15] + i + MESSAGE_KEYS[14] + aliases[i];
					}
				}
			}
			else {
				if ( keyAlias != null ) {
					alias_message += MESSAGE_KEYS[12] +  keyAlias;
				}
			}
			if ( audit.isOn(MESSAGE_KEYS[8], MESSAGE_KEYS[7]) ){
				Runtime_Event rtEvent = new Runtime_Event( this, MESSAGE_KEYS[17], MESSAGE_KEYS[11] + deviceId + MESSAGE_KEYS[10] + deviceName + alias_message, false);
				rtEvent.setAuditMsg( message + MESSAGE_KEYS[9] + byteToHex(result_code) );
				audit.record(rtEvent);
			}
		} catch (KLMException x) {
			debug.trace( MESSAGE_KEYS[2], className, traceLabel, MESSAGE_KEYS[13] + x.getMessage());
		}
	}

    /**
     * status chooses the event type, and keyVersionState 1 to 3 chooses a label prefix. Any other
     * state value gives no prefix.
     */
    public void recordAuditState(boolean status)
    {
    	String methodName = MESSAGE_KEYS[215];
        String Audit_Event  = MESSAGE_KEYS[17];
        if (status) Audit_Event = MESSAGE_KEYS[214];

        String alias_message = "";
        
        try {
        	
			if ( aliases != null ) {
				for( int i=0; i<aliases.length; i++ ) {
					if ( aliases[i] != null ) {
						alias_message += MESSAGE_KEYS[15] + i + MESSAGE_KEYS[14] + aliases[i];
					}
				}
			}
			else {
				if ( keyAlias != null ) {
					alias_message += MESSAGE_KEYS[12] +  keyAlias;
				}
			}        
        
	        String msg = "";
	        if ( keyVersionState == 1 ) {
	        	msg = LABEL_L;
	        }
	        if ( keyVersionState == 2 ) {
	        	msg = LABEL_M;
	        }
	        if ( keyVersionState == 3 ) {
	        	msg = LABEL_N;
	        }

			if ( audit.isOn(MESSAGE_KEYS[8], MESSAGE_KEYS[213])) {
				Runtime_Event aEvent = new Runtime_Event( this, Audit_Event, msg + MESSAGE_KEYS[212] + deviceId + MESSAGE_KEYS[10] + deviceName + MESSAGE_KEYS[211] + deviceModel + alias_message, true);
				audit.record(aEvent);
			}

		} catch (KLMException x) {
			debug.trace( MESSAGE_KEYS[2], className, methodName, MESSAGE_KEYS[13] + x.getMessage());
		}
	}
	
    public static String byteToHex(byte b) {
        // Returns hex String representation of byte b

    	try {
           StringBuffer buf = new StringBuffer();
           // The byte is sign-extended before the shift, and the 0x0f mask keeps only the high
           // nibble. For example, (byte)0xA5 gives 'A' then '5'.
           buf.append(hexDigit((b >>> 4) & 0x0f));
           buf.append(hexDigit(b & 0x0f));
           return buf.toString();

    	}
    	catch( Exception x ) {
    		return Integer.toString(b);
    	}
    }

    /**
     * Maps 0..9 to '0'..'9' and 10..15 to 'A'..'F'. Callers must pass a value already masked to
     * 0..15.
     */
    public static char hexDigit(int x) {
        if ( 0 <= x && x <= 9 ) {
           return (char)('0' + x);
        }
        else return (char)('A' + (x-10));
     }

	private Properties buildProperties(boolean hasKeyGroup) {

        Properties properties = new Properties();
        
        if ( deviceName != null ) { 
        	properties.setProperty(MESSAGE_KEYS[268], deviceName);
        }
		
        if ( deviceId != null ) { 
        	properties.setProperty(MESSAGE_KEYS[266], deviceId);
        }
        
        if ( deviceModel != null ) { 
        	properties.setProperty(MESSAGE_KEYS[264], deviceModel);
        }
        
        // The timestamp records when the properties are built, not when the request arrived.
        Date d              = new Date();
        Timestamp ts        = new Timestamp(d.getTime());

        properties.put(MESSAGE_KEYS[262], ts);
		properties.put(MESSAGE_KEYS[269], clientName);
		
		// Reading indexes 0 and 1 requires aliases to hold at least two entries.
		if ( aliases != null && aliases[0] != null ) {
			properties.setProperty(MESSAGE_KEYS[267], aliases[0]);
		}
		if ( aliases != null && aliases[1] != null ) {
			properties.setProperty(MESSAGE_KEYS[265], aliases[1]);
		}
		// Properties.setProperty throws on a null value, so keyGroupName and keyAlias must be set
		// when hasKeyGroup is true. keyAlias then overwrites the value that came from aliases[0].
		if ( hasKeyGroup ) {
			properties.setProperty(MESSAGE_KEYS[263], keyGroupName);
			properties.setProperty(MESSAGE_KEYS[267], keyAlias);
		}

		return properties;
	}

	private boolean validateCertificate( X509Certificate cert, String certificateChaining ) {

		Object validationCode = null;
		String effectivePeriod = null;

		boolean evalExpiration = false;
		
		try {
			// A failure to read the setting is treated the same as the setting being absent, so
			// expiration is not checked.
			effectivePeriod = (String)config.getProperties().get(MESSAGE_KEYS[226]);
		}
		catch( Exception x ) {
			debug.trace( MESSAGE_KEYS[2], className, MESSAGE_KEYS[225], x.toString());
			effectivePeriod = null;
		}
		
		evalExpiration = ( effectivePeriod != null && effectivePeriod.equalsIgnoreCase(MESSAGE_KEYS[66]) );
		
		try {
			KLMCertificate aCert = new KLMCertificate();
			aCert.setAlias(certificateChaining);
			byte[] signatureData = cert.getSignature();
			// The certificate is identified by a hash of its signature bytes. The lookup then runs
			// as the server subject.
			aCert.setHashValue(cryptoHelper.computeHash(MESSAGE_KEYS[224], signatureData, 0, signatureData.length));
			
			Subject mySubject = ContextManagerFactory.getInstance().getServerSubject();				
			validationCode = ContextManagerFactory.getInstance().runAsSpecified(mySubject, new CertificateAction( this, aCert, evalExpiration) );
			
			if ( !((Boolean)validationCode).booleanValue() ) {
				return false;
			}
		}
		catch( Exception x ) {
			debug.trace( MESSAGE_KEYS[2], className, MESSAGE_KEYS[225], x);
			return false;			
		}

		if ( evalExpiration ) {

			Date currentDate    = new Date();
			Date comparisonDate = cert.getNotAfter();
			Date initialDate    = cert.getNotBefore();
			// A certificate is accepted on the exact instants of notBefore and notAfter. Only a
			// time strictly outside that window rejects it.
			if ( initialDate.compareTo(currentDate) > 0 ) {
				return false;
			}

			if ( comparisonDate.compareTo(currentDate) < 0 ) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Must map codes the same way as deviceTypeOrdinal so the name and the ordinal agree.
	 * Unmatched codes fall back to LTO when forceLto is set and to TS3592 otherwise.
	 */
	private String deviceTypeName( boolean forceLto ) {

		String deviceModel = KLMDeviceType.DefaultDeviceType.UNKNOWN.getDeviceTypeName();
		if ( deviceInfo != null ) {

			byte family_code = deviceInfo.getFamilyCode();
			byte model_code  = deviceInfo.getModelCode();

			if ( family_code == 0x10 ) {
				if ( model_code == 0x10 || model_code == 0x11 ) {
					deviceModel = KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName();
				}
				else if ( model_code == 0x20 || model_code == 0x21 ) {
					deviceModel = KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName();
				}
			}
			else if ( family_code == 0x20 || family_code == 0x10 ) {
				deviceModel = KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName();
			}
			else if ( family_code == 0x20 || family_code == 0x20 ) {
				deviceModel = KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName();
			}
		}

		if ( deviceModel == KLMDeviceType.DefaultDeviceType.UNKNOWN.getDeviceTypeName() ) {
			if ( forceLto ) {
				deviceModel = KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName();	
			}
			else {
				deviceModel = KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName();
			}
		}
		return deviceModel;
	}
	
	private int deviceTypeOrdinal( boolean forceLto ) {

		int  deviceModelOrdinal = KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal();

		if ( deviceInfo != null ) {

			byte family_code = deviceInfo.getFamilyCode();
			byte model_code  = deviceInfo.getModelCode();

			if ( family_code == 0x10 ) {
				if ( model_code == 0x10 || model_code == 0x11 ) {
					deviceModelOrdinal = KLMDeviceType.DefaultDeviceType.TS3592.ordinal();
				}
				else if ( model_code == 0x20 || model_code == 0x21 ) {
					deviceModelOrdinal = KLMDeviceType.DefaultDeviceType.LTO.ordinal();
				}
			}
			else if ( family_code == 0x20 || family_code == 0x10 ) {
				deviceModelOrdinal = KLMDeviceType.DefaultDeviceType.DS8K.ordinal();
			}
			else if ( family_code == 0x20 || family_code == 0x20 ) {
				deviceModelOrdinal = KLMDeviceType.DefaultDeviceType.DS5K.ordinal();
			}
		}

		// The result is never the UNKNOWN ordinal, because an unmatched code is replaced by the
		// fallback.
		if ( deviceModelOrdinal == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal() ) {
			if ( forceLto ) {
				deviceModelOrdinal = KLMDeviceType.DefaultDeviceType.LTO.ordinal();	
			}
			else {
				deviceModelOrdinal = KLMDeviceType.DefaultDeviceType.TS3592.ordinal();
			}
		}
		
		return deviceModelOrdinal;
	}

	private boolean isKnownDevice() {

		boolean status = false;
		final String methodName = MESSAGE_KEYS[2];

		if ( deviceInfo != null ) {

			byte family_code = deviceInfo.getFamilyCode();
			byte model_code  = deviceInfo.getModelCode();

			// Only family 0x20 with model 0x10 counts as known.
			if ( family_code == 0x20 && model_code == 0x10 ) {
				status = true;
			}
		}

		debug.exit( methodName, className, MESSAGE_KEYS[251], status ? MESSAGE_KEYS[66] : MESSAGE_KEYS[138]);
		return status;
	}
}
