/*
 * Serves one device connection on its own thread and decides, message by message, whether the
 * requesting drive may be handed to a key-serving session. run() runs the work under the server
 * subject; processRequests() reads the first message, parses its key record, checks the algorithm
 * policy, then finds or creates the device entry and calls authorizeDevice(), which for the DS5K
 * family also links the device to a machine record. Authorized messages are queued on an
 * EkmSessionThread kept in the sessions table under the device alt name, and further messages are
 * read in a loop until running is cleared or the transport fails. Failures are answered through
 * sendError(), which rebuilds a reply from the request's own records. Static helpers convert
 * between bytes, hex text, ints, longs and 12-byte key labels.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.Runtime_Event;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.BadConnectionException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.keyserver.ekm.EkmServer;
import com.ibm.tklm.keyserver.ekm.drivetable.DeviceEntryHelper;
import com.ibm.tklm.keyserver.ekm.km.KeyStoreManager;
import com.ibm.tklm.keyserver.ekm.transport.MessageHeader;
import com.ibm.tklm.keyserver.ekm.transport.Transport;
import com.ibm.tklm.keyserver.ekm.transport.TransportMessage;
import com.ibm.ws.security.core.ContextManagerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

import javax.security.auth.Subject;

/**
 * One instance owns one Transport. The constructor must finish (it builds policy) before start().
 * shutdown() may be called from another thread to stop the sessions this handler created.
 */
public class RequestHandler extends Thread  {

	/**
	 * Taken from Audit.getInstance() in the constructor. Every audit record below is guarded by
	 * auditLog.isOn(...) so events are only built when that category is enabled.
	 */
	Audit auditLog = null;

	/**
	 * The connection read by processRequests(). The same object is passed to every
	 * EkmSessionThread this handler starts, which is why send() locks on it.
	 */
	Transport transport;
	EkmServer ekmContext;
	/**
	 * Maps the alt name built from the key record's unique id and iv to the EkmSessionThread
	 * serving that drive. A second message for the same alt name reuses the existing session
	 * instead of starting a new thread.
	 */
	Hashtable sessions = new Hashtable(10);
	/**
	 * Checked once per pass of the receive loop in processRequests(). Clearing it in shutdown()
	 * stops the loop only after the current receive() returns.
	 */
	boolean running = true;
	/**
	 * Set to null when the CryptoHelper constructor throws. processRequests() then answers the
	 * first message with error subcode 0x0F and returns, so such a handler never serves keys.
	 */
	CryptoHelper policy = null;
	
	private KMSDebug debug = KMSDebug.getInstance();

	/**
	 * Passed as the class identifier in every debug entry, exit and trace call of this class.
	 */
	private static String traceName = fromXorChars(toXorChars(""));

	/**
	 * Records the peer address and port in the trace before building the CryptoHelper from the
	 * server context.
	 */
	public RequestHandler(Transport transport, EkmServer ekm) {
		auditLog = Audit.getInstance();

		debug.entry(strings[3], traceName, strings[57]);

		this.transport = transport;
		ekmContext = ekm;

		debug.trace(strings[3], traceName, strings[60],
				strings[59] + this.transport.getInetAddress());
		debug.trace(strings[3], traceName, strings[60],
				strings[58] + this.transport.getPort());

		// A failure here is traced and swallowed so the handler can still be started; the null
		// policy is detected later in processRequests().
		try {
			policy = new CryptoHelper(ekm);
		} catch (Exception e) {
			debug.trace(strings[3], traceName, strings[57],
					e);
			policy = null;
			
		}
		
		debug.exit(strings[3], traceName, strings[57]);
	}

	@Override
	public void run() {
		// The action variable stays null and is only printed in the trace below.
		debug.entry(strings[3], traceName, strings[54] + this.getName());
		
		Runnable action = null;

		try {
			debug.trace(strings[3], traceName, strings[53], strings[55] + action);
			// runAsSpecified runs the RunAsTask built around this handler with the server subject
			// as the security identity. Any exception from either call is only traced, and run()
			// then exits, ending the thread.
			Subject serverSubject = ContextManagerFactory.getInstance().getServerSubject();
			RunAsTask task = new RunAsTask(this);
			ContextManagerFactory.getInstance().runAsSpecified(serverSubject, task);
			
		} catch (Exception e) {
			debug.trace(strings[3], traceName, strings[53], e);
		}
		
		debug.exit(strings[3], traceName, strings[54] + this.getName());

	}

	/**
	 * Tells every session in the table to shut down before clearing running. A receive() already
	 * blocked in processRequests() is not interrupted by this.
	 */
	public void shutdown() {
		debug.entry(strings[3], traceName, strings[56]);
		Enumeration e = sessions.elements();
		while (e.hasMoreElements()) {
			EkmSessionThread t = (EkmSessionThread) e.nextElement();
			t.shutdown();
		}
		running = false;
		debug.exit(strings[3], traceName, strings[56]);
	}

	/**
	 * Lookup table for hex conversion: toHexRange() reads a digit at each nibble value 0..15, and
	 * hexToBytes() maps a character back to its position in it.
	 */
	private static final String hexDigits = fromXorChars(toXorChars(""));
	private static final int highNibbleMask = 0xF0;
	private static final int lowNibbleMask = 0x0F;
	/**
	 * Divisor used to split a byte into its two nibbles and the radix passed to Character.digit().
	 */
	private static final int nibbleBase = 16;
	
	/**
	 * Converts the whole array by delegating to toHexRange() with start 0 and the full length.
	 */
	public static String toHex(byte b[]) {
		return toHexRange(b, 0, b.length);
	}
	
	/**
	 * Stops at the first non-zero byte and returns true; an all-zero array and an empty array both
	 * give false. processRequests() combines this with iv.length == 12 to spot a 12-byte all-zero
	 * iv.
	 */
	public static boolean hasNonZeroByte(byte[] bytes) {
		boolean zero = true;
		
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] != 0) {
				zero = false;
				break;
			}
		}
		
		if (zero) return false;
		
		return true;
	}

	/**
	 * Emits two characters per byte, high nibble first, from the hexDigits table. A null array
	 * gives null. len is first cut down so start + len cannot pass the array end. Example: byte
	 * 0xAB gives bb = 171, high = 171 / 16 = 10 and low = 171 % 16 = 11, so the characters at
	 * positions 10 and 11 of hexDigits are appended.
	 */
	public static String toHexRange(byte b[], int start, int len) {
		if (b == null) {
			return null;
		}

		String digits = hexDigits;
		StringBuffer hex = new StringBuffer();
		int high, low;
		char h, l;

		if (len > (b.length - start)) {
			len = b.length - start;
		}

		// the loop runs up to len, not start + len
		for (int j = start; j < len; j++) {
			// Masking with 0xff turns a negative byte such as -1 into 255, so the nibble indexes
			// stay within 0..15.
			int bb = b[j] & 0xff;// get the byte
			high = bb / nibbleBase;
			low = bb % nibbleBase; // Get the nibble
			h = digits.charAt(high);
			l = digits.charAt(low);
			hex.append(h);
			hex.append(l);
		}

		return hex.toString();
	}

	/**
	 * Writes n as a big-endian value right-aligned in a zero-filled array of exactly len bytes. It
	 * throws KLMException(2, 99) when n needs more than len bytes. Example: n = 0x1234 and len = 4
	 * give hex "1234", nBytes = 2, rndOffset = 2 and the result {0x00, 0x00, 0x12, 0x34}. A
	 * negative n is rendered by Integer.toHexString as 8 two's-complement digits and so needs all
	 * 4 bytes.
	 */
	public static byte[] intToPaddedBytes(int n, int len) throws KLMException {

		/*
		 * We need a byte array exactly this many bytes long
		 */
		byte[] bytes = new byte[len];

		/*
		 * Get string of hex digits of the "n" parameter
		 */
		String nAsString = Integer.toHexString(n);

		if ((nAsString.length() % 2) == 1) {
			nAsString = "" + (nAsString);
		}

		/*
		 * nBytes will be the number of bytes needed to represent n
		 */
		int nBytes = nAsString.length() / 2;

		/*
		 * If we have too many bytes represented by "n", we throw
		 */
		if (nBytes > len) {
			throw new KLMException(2, 99,
					RequestHandler.strings[0]);
		}

		// The number of leading zero bytes left before the value starts.
		int rndOffset = len - nBytes;

		/*
		 * Each pair of hex digits becomes one byte, right aligned in the
		 * result.
		 */
		for (int j = 0; j < nAsString.length(); j++) {
			// j / 2 is taken before the inner j++, so each loop pass reads two digits and fills
			// one byte. With rndOffset 2, digits 0-1 go to index 2 and digits 2-3 go to index 3.
			int index = rndOffset + (j / 2);
			int highBits = Character.digit(nAsString.charAt(j), nibbleBase) << 4;
			j++;
			bytes[index] = (byte) (highBits | Character.digit(nAsString.charAt(j), nibbleBase));
		}

		return bytes;
	}

	/**
	 * A null input gives an empty array. An odd-length input throws IllegalArgumentException.
	 * Otherwise each pair of characters becomes one byte: the first character's position in
	 * hexDigits is shifted left 4 and OR-ed with the second's.
	 */
	public static byte[] hexToBytes(String hexValue) {
		byte[] ba = null;

		if (hexValue != null) {
            if (hexValue.length() % 2 != 0) {
                    throw new IllegalArgumentException();
            }

            ba =  new byte[hexValue.length() / 2];
            for (int i = 0, b = 0; i < hexValue.length(); i += 2, b++) {
                    int l = hexDigits.indexOf(hexValue.charAt(i)) << 4;
                    int c = hexDigits.indexOf(hexValue.charAt(i + 1)) | l;
                    // byteValue() keeps only the low 8 bits of the combined value c.
                    ba[b] = new Integer(c).byteValue();
            }
		} else {
			ba = new byte[0];
		}

		return ba;
	}
	
	/**
	 * Builds a 12-byte label. Keys of at most 12 characters go through toPaddedBytes(). For longer
	 * keys, the first 3 characters are encoded with the charset named by strings[13], and the rest
	 * is parsed as hex by parseHexTail() and written right-aligned into 9 bytes. This is the
	 * reverse of decodeKey12() for labels that contain unprintable bytes. Example: a 3-character
	 * prefix followed by "0A0B" gives the prefix bytes, seven zero bytes, then 0x0A and 0x0B.
	 */
	public static byte[] encodeKey12(String key) throws KLMException {
		if (key.length() <= 12)
			return toPaddedBytes(key);

		byte[] rtnval = new byte[12];
		byte[] baKey12 = new byte[3];

		String start = key.substring(0, 3);

		// If encoding fails, baKey12 keeps its three zero bytes, so the label starts with zeros
		// instead of the prefix.
		try {
			baKey12 = start.getBytes(strings[13]);
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.arraycopy(baKey12, 0, rtnval, 0, baKey12.length);

		long long12;

		try {
			// longValue() keeps only the low 64 bits of the parsed tail; longToPaddedBytes() then
			// never needs more than 8 of its 9 bytes.
			long12 = parseHexTail(key).longValue();
		} catch (Exception e) {
			e.printStackTrace();
			throw new KLMException(e);
		}

		byte[] increment12 = null;

		try {
			increment12 = RequestHandler.longToPaddedBytes(long12, 9);
		} catch (Exception e) {
			e.printStackTrace();
			throw new KLMException(e);
		}

		System.arraycopy(increment12, 0, rtnval, 3, increment12.length);

		// Copying through the stream returns a new array with the same 12 bytes as rtnval.
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		buf.write(rtnval, 0, rtnval.length);
		return buf.toByteArray();
	}

	/**
	 * A null label throws KLMException. Labels shorter than 12 characters are left-padded with
	 * spaces (0x20) to 12 before encoding; "ABC" becomes nine spaces followed by "ABC". Exactly 12
	 * characters are encoded as they are. Longer labels return the initial empty array. If the
	 * named charset fails, the platform default encoding is used.
	 */
	public static byte[] toPaddedBytes(String key12) throws KLMException {
		byte[] rtnval = new byte[0];

		if (key12 == null) {
			throw new KLMException(RequestHandler.strings[18]);
		}

		if (key12.length() < 12) {
			StringBuffer s = new StringBuffer();
			for (int i = 0; i < 12 - key12.length(); i++) {
				s.append((char) 0x20);
			}
			s.append(key12);
			try {
				rtnval = s.toString().getBytes(strings[13]);
			} catch (Exception e) {
				rtnval = s.toString().getBytes();
			}
		} else if (key12.length() == 12) {
			try {
				rtnval = key12.getBytes(strings[13]);
			} catch (Exception e) {
				rtnval = key12.getBytes();
			}
		}
		return rtnval;
	}

	/**
	 * Parses everything after the first three characters as an unsigned base-16 number; "XYZ1F"
	 * gives 31. A key of 3 characters or fewer, or a tail that is not hex, raises an exception
	 * that is wrapped in KLMException.
	 */
	public static java.math.BigInteger parseHexTail(String key12)
	throws KLMException {
		java.math.BigInteger rtnval = null;
		try {
			String hexBytes = key12.substring(3, key12.length());
			rtnval = new java.math.BigInteger(hexBytes, 16);
		} catch (Exception e) {
			e.printStackTrace();
			throw new KLMException(e);
		}
		return rtnval;
	}

	/**
	 * Same right-aligned big-endian layout as intToPaddedBytes(), but for a long and with a plain
	 * Exception on overflow. Example: n = 255 and len = 9 give hex "ff", nBytes = 1, rndOffset =
	 * 8, so only the last byte is 0xFF.
	 */
	public static byte[] longToPaddedBytes(long n, int len) throws Exception {

		/*
		 * We need a byte array exactly this many bytes long
		 */
		byte[] bytes = new byte[len];

		/*
		 * Get string of hex digits of the "n" parameter
		 */
		String nAsString = Long.toHexString(n);

		if ((nAsString.length() % 2) == 1) {
			nAsString = "" + (nAsString);
		}

		/*
		 * nBytes will be the number of bytes needed to represent n
		 */
		int nBytes = nAsString.length() / 2;

		/*
		 * If we have too many bytes represented by "n", we throw
		 */
		if (nBytes > len) {
			throw new Exception(
					RequestHandler.strings[52]);
		}

		int rndOffset = len - nBytes;

		/*
		 * Each pair of hex digits becomes one byte, right aligned in the
		 * result.
		 */
		for (int j = 0; j < nAsString.length(); j++) {
			int index = rndOffset + (j / 2);
			int highBits = Character.digit(nAsString.charAt(j), nibbleBase) << 4;
			j++;
			bytes[index] = (byte) (highBits | Character.digit(nAsString.charAt(j), nibbleBase));
		}

		return bytes;
	}

	/**
	 * Accepts exactly 12 bytes, otherwise it throws with the actual length appended to the
	 * message. The bytes are decoded with the platform default charset. If every character is
	 * printable ASCII (0x20 to 0x7E), the text is trimmed, which removes toPaddedBytes() padding.
	 * Otherwise the first 3 characters are kept and the last 9 bytes are appended as 18 hex
	 * characters from toHex().
	 */
	public static String decodeKey12(byte[] b) throws KLMException {
		String rtnval = null;

		if (b.length != 12) {
			throw new KLMException(RequestHandler.strings[17]
					+ b.length);
		}
		boolean hasUnprintable = false;
		rtnval = new String(b);

		for (int i = 0; i < rtnval.length(); i++) {
			char c = rtnval.charAt(i);
			if (c < (char) 0x20 || c > (char) 0x7E) {
				hasUnprintable = true;
				break;
			}
		}

		if (!hasUnprintable)
			rtnval = rtnval.trim();
		else {
			String begin = rtnval.substring(0, 3);
			byte[] tail = new byte[b.length - 3];
			for (int i = 0; i < tail.length; i++) {
				tail[i] = b[i + 3];
			}
			String hexTail = toHex(tail);
			rtnval = begin + hexTail;
		}
		return rtnval;
	}

	/**
	 * Resolves the device type code and the device type name from the message's key envelope.
	 * Either call sends an error reply and throws if the envelope cannot be parsed. The method
	 * then reads the auto-validation attribute of that type and returns 0, 1 or 2 for
	 * processRequests() to choose a discovery branch. When both attribute comparisons match, the
	 * later one sets 2.
	 */
	public int resolveAction(byte[] msg, String driveId, String devAltName)
	throws KLMException {

		String thisMethod = RequestHandler.strings[23];
		int actionInt = 0;
		String deviceId, deviceTypeName = null;
		int deviceType = -1;

		deviceType = this.resolveDeviceType(msg, driveId, devAltName);
		deviceId = this.resolveDeviceId(msg, driveId, devAltName);

		debug.trace(strings[3], traceName, thisMethod,
				RequestHandler.strings[22] + deviceId);
		debug.trace(strings[3], traceName, thisMethod,
				RequestHandler.strings[21] + deviceType);

		KeyStoreManager ksm = KeyStoreManager.getInstance();

		// The attribute is looked up by the numeric type code taken from the certificate, not by
		// the type name.
		deviceTypeName = ksm.getDeviceTypeAttribute(autoValidationKey,
				deviceType);

		debug.trace(strings[3], traceName, thisMethod,
				RequestHandler.strings[20] + deviceTypeName);

		// For this device id, an audit failure is recorded and error -18 with subcode 3 is sent.
		// Sending the error does not end the method, so an action value is still computed and
		// returned.
		if (deviceId
				.equalsIgnoreCase(RequestHandler.strings[19])) {

			int eCode = 3;

			if (auditLog.isOn(strings[10], strings[2])) {
				Runtime_Event ev = new Runtime_Event(this,
						strings[12], RequestHandler.strings[11]
						                                               + driveId
						                                               + RequestHandler.strings[9]
						                                                                        + devAltName, false);
				ev.setAuditMsg(RequestHandler.strings[8]
				                                      + EkmSessionThread.byteToHex((byte) eCode));
				auditLog.record(ev);
			}

			debug.trace(strings[3], traceName, thisMethod,
					RequestHandler.strings[6]
					                       + EkmSessionThread.byteToHex((byte) eCode));

			this.sendError(msg, (byte) -18, (byte) eCode);

		}

		if (deviceTypeName != null
				&& deviceTypeName
				.equalsIgnoreCase("")) {
			actionInt = 1;
		}

		if (deviceTypeName != null
				&& deviceTypeName
				.equalsIgnoreCase("")) {
			actionInt = 2;
		}

		return actionInt;
	}
	
	/**
	 * Returns true at once for a request whose field at the reader offset is 0x21 followed by
	 * 0xFE, and for any device whose base family is not DS5K. For DS5K it finds or creates a
	 * machine named devAltName + driveWWN, then either associates the device with that machine or,
	 * on the discovery path, may refuse it. processRequests() passes the hex iv as driveId, the
	 * hex unique id as devAltName and the extracted response tag as driveWWN. A KLMException is
	 * traced and rethrown.
	 */
	public boolean authorizeDevice(byte[] msg, String deviceId, int deviceType, String driveId, 
			String devAltName, String driveWWN, boolean xcluArray, boolean doDeviceCreation) throws KLMException {
		
		String thisMethod = RequestHandler.strings[77];
		
		debug.trace(strings[3], traceName, thisMethod,
				RequestHandler.strings[22] + deviceId);
		debug.trace(strings[3], traceName, thisMethod,
				RequestHandler.strings[21] + deviceType);
		debug.trace(strings[3], traceName, thisMethod,
				RequestHandler.strings[80] + driveId);
		debug.trace(strings[3], traceName, thisMethod,
				RequestHandler.strings[83] + xcluArray);
		debug.trace(strings[3], traceName, thisMethod,
				RequestHandler.strings[63] + doDeviceCreation);
			
		// The reader is only used for its starting offset; no record is read from it here.
		ByteReader br = new ByteReader(msg);
		
		/*
		 * 1. Learn if this is just a key access request
		 */
		
		int fieldOffset = br.getOffset();

		if (msg[fieldOffset] == (byte) 0x21) {
			if (msg[fieldOffset + 1] == (byte) 0xFE) {
				debug.trace(strings[3], traceName, thisMethod,
						RequestHandler.strings[66] + msg[fieldOffset + 1]);
				
				return true;
			}
			debug.trace(strings[3], traceName, thisMethod,
					RequestHandler.strings[69] + msg[fieldOffset + 1]);
		} else {
			debug.trace(strings[3], traceName, thisMethod,
					RequestHandler.strings[69] + msg[fieldOffset] + msg[fieldOffset + 1]);
		}

		/*
		 * 2. detect if is of a device eligible for automatic machine->device association
		 */
		KLMDevice device = null;		
	
		KeyStoreManager ksm = KeyStoreManager.getInstance();
	
		int deviceTypeCode = -1;
		int baseDeviceType = -1;
		
		// A stored device found by driveId decides where the family and type code come from: the
		// stored device type, or the deviceType argument taken from the request.
		device = ksm.lookupDevice(driveId, (Map) null);

		if (device != null) {
			deviceTypeCode = device.getDeviceType();
			// For a known device, the family and instance id come from the type looked up by the
			// deviceId name, so the getDeviceType() value read just above is replaced.
			KLMDeviceType deviceTypeObj = ksm.getDeviceType(deviceId);
	
			baseDeviceType = deviceTypeObj.getBaseDeviceFamily();
			deviceTypeCode = deviceTypeObj.getInstanceId();
		}
		
		else {
			baseDeviceType = deviceType;
			deviceTypeCode = deviceType;
		}
		

		if (baseDeviceType != KLMDeviceType.DefaultDeviceType.DS5K.ordinal()) {
			/*
			 * not a DS5000; it doesn't need auto-association
			 */
			return true;
		}

		try {
			String autoDetection = ksm.getDeviceTypeAttribute(autoDiscoveryKey,
					deviceTypeCode);
	
			debug.trace(strings[3], traceName, thisMethod,
					RequestHandler.strings[72] + autoDetection);
			
			String m_devAltName = devAltName + driveWWN;
			
			debug.trace(strings[3], traceName, thisMethod,
					RequestHandler.strings[74] + m_devAltName);

			// A missing attribute counts as the association path. This path always ends in true:
			// it links devices where allowed but never refuses one.
			if (autoDetection == null || autoDetection.equalsIgnoreCase(RequestHandler.strings[76])) { // do auto-discovery

				debug.trace(strings[3], traceName, thisMethod,
						RequestHandler.strings[79] + deviceTypeCode);
				
				/*
				 * We need to lookup the machine
				 */

				KLMMachineIdentifier m = ksm.findMachine(m_devAltName, KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName());
		
				if (m == null) {
					
					debug.trace(strings[3], traceName, thisMethod,
							RequestHandler.strings[82]);
					
					ksm.addMachine(m_devAltName, KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName());
					m = ksm.findMachine(m_devAltName, KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName());
				}
				
				// Do auto-association
		
				device = ksm.lookupDevice(driveId, (Map) null);
		
				if (device != null) {
		
					boolean deviceNMachineMatch = ksm.isMachineAffinity(
							device.getDeviceUuid(), m.getMachineID(), null);
		
					debug.trace(strings[3], traceName, thisMethod,
							RequestHandler.strings[62] + deviceNMachineMatch);
					
					// An association is added only when the device is not yet linked to this
					// machine and the caller allows creation.
					if (!deviceNMachineMatch && doDeviceCreation) {
		
						debug.trace(strings[3], traceName, thisMethod,
								RequestHandler.strings[65]);
						
						ksm.addDeviceToMachine(device.getDeviceUuid(),
								m.getMachineID(), null, xcluArray);
		
					}
					
					return true;
								
				}
		
				// A device that is still only in the pending table is accepted either way without
				// changing any link.
				if (ksm.isPendingMachineDevice(driveId)) {
		
					KLMDevice tmp = ksm.findPendingDevice(driveId, deviceId);
		
					if (tmp != null) {
						boolean deviceNMachineMatch = ksm.isMachineAffinity(
								tmp.getDeviceUuid(), m.getMachineID(), null);
		
						debug.trace(strings[3], traceName, thisMethod,
								RequestHandler.strings[62] + deviceNMachineMatch);
						if (!deviceNMachineMatch && doDeviceCreation) {
				
							debug.trace(strings[3], traceName, thisMethod,
									RequestHandler.strings[68] + driveId);
							return true;
	
						}
					}
					return true;
		
				}

				/*
				 * Use the pending entry, if any, and associate it
				 */
				KLMDevice tmp = ksm.findPendingDevice(driveId, deviceId);
		
				if (tmp != null) {
					ksm.addDeviceToMachine(tmp.getDeviceUuid(), m
							.getMachineID(), null, xcluArray);
				}
		
				return true;
			}

			// we do discovery request

			debug.trace(strings[3], traceName, thisMethod,
					RequestHandler.strings[70] + deviceTypeCode);
			
			/*
			 * We need to lookup the machine
			 */
			KLMMachineIdentifier m = ksm.findMachine(m_devAltName, KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName());
	
			if (m == null) {
				
				debug.trace(strings[3], traceName, thisMethod,
						RequestHandler.strings[82]);
				
				ksm.addMachine(m_devAltName, KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName());
				m = ksm.findMachine(m_devAltName, KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName());
			}
	
			device = ksm.lookupDevice(driveId, (Map) null);
	
			if (device != null) {
	
				boolean deviceNMachineMatch = ksm.isMachineAffinity(
					device.getDeviceUuid(), m.getMachineID(), null);
				
				debug.trace(strings[3], traceName, thisMethod,
						RequestHandler.strings[62] + deviceNMachineMatch);
	
				// A known device without a link to this machine is refused when the caller does
				// not allow creation.
				if (!deviceNMachineMatch && doDeviceCreation) {
				
					debug.trace(strings[3], traceName, thisMethod,
							RequestHandler.strings[65]);
					
					ksm.addDeviceToMachine(device.getDeviceUuid(),
							m.getMachineID(), null, xcluArray);
				} else if (!deviceNMachineMatch) {
	
					return false; /* exit with defeat if adding a device isn't allowed */
		
				}
				/*
				 * now check if there's a pending relationship
				 */
	
				boolean selectConnectionState = ksm.isRelationshipPending(device.getDeviceUuid(), m.getMachineID(), null);
				
				debug.trace(strings[3], traceName, thisMethod,
						RequestHandler.strings[71] + selectConnectionState);
	
				if (selectConnectionState && doDeviceCreation) {
					
					debug.trace(strings[3], traceName, thisMethod,
							RequestHandler.strings[73]);
					
					boolean stillPending = ksm.isRelationshipPending(device.getDeviceUuid(), m.getMachineID(), null);					
					
					debug.trace(strings[3], traceName, thisMethod,
							RequestHandler.strings[75] + stillPending + RequestHandler.strings[78] + xcluArray);
					
					if (stillPending && !xcluArray) {
						
						debug.trace(strings[3], traceName, thisMethod,
								RequestHandler.strings[81]);
						
						int status = ksm.acceptPendingMachineDevice(device
								.getDeviceUuid(), m.getMachineID(), null);
						
						debug.trace(strings[3], traceName, thisMethod,
								RequestHandler.strings[61] + status);
						
						if (status != -1)
							return true;
						return false;
					}
					return false;
				}

				if (selectConnectionState) {
					return false;
				}
				return true;
			}

			// A device pending as a machine device is refused when no pending entry matches
			// driveId and deviceId.
			if (ksm.isPendingMachineDevice(driveId)) {
	
				KLMDevice tmp = ksm.findPendingDevice(driveId, deviceId);
	
				if (tmp == null) {
					return false;
				}

				boolean deviceNMachineMatch = ksm.isMachineAffinity(
						tmp.getDeviceUuid(), m.getMachineID(), null);
	
				debug.trace(strings[3], traceName, thisMethod,
						RequestHandler.strings[62] + deviceNMachineMatch);
				
				// Without an existing link, the device is linked only when its relationship is
				// pending and xcluArray is false; otherwise it is refused.
				if (!deviceNMachineMatch && doDeviceCreation) {
	
					// Check for pending relationship
					if (ksm.isRelationshipPending(tmp.getDeviceUuid(), m.getMachineID(), null) && !xcluArray) {
						ksm.addDeviceToMachine(tmp.getDeviceUuid(), m
								.getMachineID(), null, xcluArray);
				
						return true;
					}
					debug.trace(strings[3], traceName, thisMethod,
							RequestHandler.strings[68] + driveId);
					return false;
				}

				// With a link already present, a pending relationship is accepted when xcluArray
				// is false; a -1 status refuses it. All other combinations fall through to true.
				if (deviceNMachineMatch && doDeviceCreation) {
					
					debug.trace(strings[3], traceName, thisMethod,
							RequestHandler.strings[73]);
					
					boolean selectConnectionState = ksm.isRelationshipPending(tmp.getDeviceUuid(), m.getMachineID(), null);
					
					debug.trace(strings[3], traceName, thisMethod,
							RequestHandler.strings[75] + selectConnectionState + RequestHandler.strings[78] + xcluArray);

					if (selectConnectionState && !xcluArray) {
						
						debug.trace(strings[3], traceName, thisMethod,
								RequestHandler.strings[81]);
						
						if (ksm.acceptPendingMachineDevice(tmp
								.getDeviceUuid(), m.getMachineID(), null) != -1) {
							return true;
						}
						return false;
					}
				}
				return true;
			}

			/*
			 * We disallow if the device is unknown and no pending entry exists
			 */
	
			debug.trace(strings[3], traceName, thisMethod,
					RequestHandler.strings[64] + driveId);
			
			// A device that is neither stored nor pending as a machine device is allowed only if a
			// pending entry exists, and that entry is linked to the machine first.
			KLMDevice tmp = ksm.findPendingDevice(driveId, deviceId);
	
			if (tmp == null) {
				return false;
			}

			ksm.addDeviceToMachine(tmp.getDeviceUuid(), m
					.getMachineID(), null, xcluArray);
	
			return true;
		} catch (KLMException e) {
			e.printStackTrace();
			
			debug.trace(strings[3], traceName, thisMethod,
					RequestHandler.strings[67] + e.getMessage());
					
			throw e;
		}
	}	

	/**
	 * Parses the message into a KeyEnvelope with the current policy and returns the device type
	 * name from the certificate's first block. On a parse failure the KLMException minor code
	 * picks the reply subcode: 1 gives 45, 2 gives 41, 20 gives 46, 22 gives 3 and any other gives
	 * 35. The failure is audited, error -18 is sent, and the exception is rethrown, which in
	 * processRequests() ends the handler.
	 */
	public String resolveDeviceId(byte[] msg, String driveId, String devAltName)
	throws KLMException {

		debug.entry(strings[3], traceName, strings[84],
				new Object[] { driveId, devAltName });

		KeyEnvelope envelope = null;

		try {

			envelope = new KeyEnvelope(msg, policy);

		} catch (KLMException ke) {

			debug.trace(strings[3], traceName, strings[84],
					ke);

			int eCode;

			if (ke.getMinor() == 1) {
				eCode = 45;
			} else if (ke.getMinor() == 2) {
				eCode = 41;
			} else if (ke.getMinor() == 20) {
				eCode = 46;
			} else if (ke.getMinor() == 22) {
				eCode = 3;
			} else {
				eCode = 35;
			}

			if (auditLog.isOn(strings[10], strings[2])) {
				Runtime_Event ev = new Runtime_Event(this,
						strings[12], RequestHandler.strings[11]
						                                               + driveId
						                                               + RequestHandler.strings[9]
						                                                                        + devAltName, false);
				ev.setAuditMsg(RequestHandler.strings[8]
				                                      + EkmSessionThread.byteToHex((byte) eCode));
				auditLog.record(ev);
			}

			debug.trace(strings[3], traceName, strings[84],
					RequestHandler.strings[6]
					                       + EkmSessionThread.byteToHex((byte) eCode));

			sendError(msg, (byte) -18, (byte) eCode);
			throw ke;

		}

		debug
		.trace(strings[3], traceName,
				strings[84],
				RequestHandler.strings[7]
				                       + envelope.getCertificate().getFirstBlock()
				                       .getDeviceCode()
				                       + RequestHandler.strings[5]
				                                                + envelope.getCertificate().getFirstBlock()
				                                                .getDeviceModel());
		
		debug.exit(strings[3], traceName, strings[84]);

		return envelope.getCertificate().getFirstBlock()
				.getDeviceTypeName();

	}

	/**
	 * Same parsing and error mapping as resolveDeviceId(), but returns the device type code. Each
	 * call builds its own KeyEnvelope, so a message that reaches the new-device branch of
	 * processRequests() is parsed four times: twice inside resolveAction() and once in each direct
	 * call.
	 */
	public int resolveDeviceType(byte[] msg, String driveId, String devAltName)
	throws KLMException {

		debug.entry(strings[3], traceName, strings[4],
				new Object[] { driveId, devAltName });

		KeyEnvelope envelope = null;

		try {

			envelope = new KeyEnvelope(msg, policy);

		} catch (KLMException ke) {

			debug.trace(strings[3], traceName, strings[4],
					ke);

			int eCode;

			if (ke.getMinor() == 1) {
				eCode = 45;
			} else if (ke.getMinor() == 2) {
				eCode = 41;
			} else if (ke.getMinor() == 20) {
				eCode = 46;
			} else if (ke.getMinor() == 22) {
				eCode = 3;
			} else {
				eCode = 35;
			}

			if (auditLog.isOn(strings[10], strings[2])) {
				Runtime_Event ev = new Runtime_Event(this,
						strings[12], RequestHandler.strings[11]
						                                               + driveId
						                                               + RequestHandler.strings[9]
						                                                                        + devAltName, false);
				ev.setAuditMsg(RequestHandler.strings[8]
				                                      + EkmSessionThread.byteToHex((byte) eCode));
				auditLog.record(ev);
			}

			debug.trace(strings[3], traceName, strings[4],
					RequestHandler.strings[6]
					                       + EkmSessionThread.byteToHex((byte) eCode));

			sendError(msg, (byte) -18, (byte) eCode);
			throw ke;

		}

		debug
		.trace(strings[3], traceName,
				strings[4],
				RequestHandler.strings[7]
				                       + envelope.getCertificate().getFirstBlock()
				                       .getDeviceCode()
				                       + RequestHandler.strings[5]
				                                                + envelope.getCertificate().getFirstBlock()
				                                                .getDeviceModel());
		
		debug.exit(strings[3], traceName, strings[4]);

		return envelope.getCertificate().getFirstBlock()
		.getDeviceTypeCode();

	}

	/*
	 * Will Listen for a message, parse the key block and establish security
	 * context intended to be called directly from the run() method
	 */
	void processRequests() {
		// The method returns on every exit path. Any KLMException or IOException not caught inside
		// reaches the handlers at the end, which shut down all sessions and close the transport.
		debug.entry(strings[3], traceName, strings[39]);
		try {

			if (auditLog.isOn(strings[10], strings[44])) {
				Runtime_Event ev = new Runtime_Event(this,
						strings[47], RequestHandler.messages.getString(RequestHandler.strings[36]), true);

				auditLog.record(ev);
			}

			// Wait for a message

			TransportMessage msg = transport.receive();

			byte[] b = msg.getMessageBody();

			// The raw message bytes are dumped to the trace only when the debug component is
			// enabled.
			boolean v = debug.isOn(strings[3]);

			if (v) {
				debug.trace(strings[3], traceName, strings[39], b);
			}

			ByteReader br = new ByteReader(b);

			KeyRecord keyRec = null;

			/*
			 * No policy = fail
			 */
			if (policy == null) {
				if (auditLog.isOn(strings[10], strings[2])) {
					Runtime_Event ev = new Runtime_Event(this,
							strings[12], RequestHandler.messages.getString(RequestHandler.strings[45]), false);
					
					ev.setAuditMsg(RequestHandler.messages.getString(RequestHandler.strings[45]));

					auditLog.record(ev);
				}

				// Subcode 0x0F is the reply for every request handled while the CryptoHelper could
				// not be built.
				sendError(b, (byte) -18, (byte) 0x0F);

				return;
			}

			keyRec = br.readKeyRecord();

			byte[] uniqueId = keyRec.getUniqueId();

			byte[] iv = keyRec.getIv();

			// The alt name is the unique id followed by the iv, both decoded with the charset
			// named by strings[25]. It is the key into the sessions table.
			String devAltName = new String(uniqueId,
					strings[25]);

			devAltName += new String(iv, strings[25]);

			String driveId = null;

			try {

				// If the charset named by strings[13] is unavailable, the iv is decoded with the
				// platform default.
				driveId = new String(iv, RequestHandler.strings[13]);

			} catch (Exception e) {
				driveId = new String(iv);
			}

			// A disallowed algorithm gets error -18, subcode 2, and ends the handler before any
			// device lookup.
			if (!EkmServer.EkmFlags.isAlgorithmAllowed(keyRec.getAlgorithm(), null)) {
				if (auditLog.isOn(strings[10], strings[2])) {
					Runtime_Event ev = new Runtime_Event(this,
							strings[12], RequestHandler.messages.getString(RequestHandler.strings[36]), false);

					ev.setAuditMsg(RequestHandler.messages.getFormattedString(RequestHandler.strings[30],
							new Object[] { keyRec.getAlgorithm() }));
					auditLog.record(ev);
				}

				sendError(b, (byte) -18, (byte) 2);

				return;
			}

			/*
			 * If an existing mdd is not found...
			 */
			KLMDevice dev = (KLMDevice) DeviceEntryHelper.getDeviceEntry(iv, null);

			boolean authorized = false;

			// No stored device entry matches this iv, so the device is resolved from the request
			// itself and one of four discovery branches is chosen.
			if (dev == null) {

				// toHex(uniqueId) is used only as the alt name in audit text; resolveAction() may
				// already have sent an error reply for this request.
				int method_fts = resolveAction(b, driveId, toHex(uniqueId));
				String deviceId = resolveDeviceId(b, driveId, toHex(uniqueId));
				int deviceType = resolveDeviceType(b, driveId, toHex(uniqueId));

				if (method_fts == 1) {
					/*
					 * 1 attempt to auto-associate mdd with machine
					 */
					try { 
						// A 12-byte all-zero iv only rewrites devAltName with the strings[34]
						// suffix. No entry is created, authorized stays false, and the request is
						// refused later.
						if (iv.length == 12 && !hasNonZeroByte(iv)) {
							devAltName = new String(uniqueId, strings[25]) + RequestHandler.strings[34];

							debug.trace(strings[3], traceName, strings[40],
									RequestHandler.strings[51] + devAltName);
							
							if (auditLog.isOn(strings[10], strings[44])) {
								Runtime_Event ev = new Runtime_Event(this,
										strings[12], RequestHandler.messages.getString(RequestHandler.strings[36]) + " "
												+ RequestHandler.messages.getFormattedString(RequestHandler.strings[29],
														new Object[] { driveId, toHex(uniqueId) }), true);
								
								ev.setAuditMsg(strings[40]);
					
								auditLog.record(ev);
							}
							
						} else {
							// The response-record tag in hex becomes driveWWN for
							// authorizeDevice(); uid and iid are the hex forms of the unique id
							// and the iv.
							String deviceName = extractDeviceName(b, (byte) -17, (byte) 1);
							String uid = TKLMUtil.byteArrayToHexString(uniqueId);
							String iid = TKLMUtil.byteArrayToHexString(iv);
							
							KeyStoreManager ksm = KeyStoreManager.getInstance();
							/*
							 * Test if another device exists with this device alt name...
							 */
		
							dev = ksm.findPendingDevice(iid, deviceId);
	
							// A matching pending device is accepted and re-read from the device
							// table, so the entry used afterwards is the stored one rather than
							// the pending record.
							if (dev == null) {
								// create a tmp mdd entry
								dev = DeviceEntryHelper.createDeviceEntry(
										uniqueId, iv, null, deviceId);
							} else {
								ksm.acceptPendingDevice(dev.getDeviceUuid());
								dev = (KLMDevice) DeviceEntryHelper.getDeviceEntry(iv, null);
							}
							
							authorized = authorizeDevice(b, deviceId, deviceType, iid, uid, deviceName, false, true);

							if (auditLog.isOn(strings[10], strings[44])) {
								Runtime_Event ev = new Runtime_Event(this,
										strings[12], RequestHandler.messages.getString(RequestHandler.strings[36]) + " "
												+ RequestHandler.messages.getFormattedString(RequestHandler.strings[29],
														new Object[] { driveId, toHex(uniqueId) }), true);
								auditLog.record(ev);
							}
						}
						
					} catch (KLMException de) {
						
						debug.trace(strings[3], traceName,
								strings[39], RequestHandler.strings[33]);

					}

				}
				
				else if (method_fts  == 2) {
					/*
					 * 2 attempt to auto-associate mdd with machine, and adding device
					 */
					try { 
						if (iv.length == 12 && !hasNonZeroByte(iv)) {
							devAltName = new String(uniqueId, strings[25]) + RequestHandler.strings[34];

							debug.trace(strings[3], traceName, strings[40],
									RequestHandler.strings[51] + devAltName);
							
							if (auditLog.isOn(strings[10], strings[44])) {
								Runtime_Event ev = new Runtime_Event(this,
										strings[12], RequestHandler.messages.getString(RequestHandler.strings[36]) + " "
												+ RequestHandler.messages.getFormattedString(RequestHandler.strings[29],
														new Object[] { driveId, toHex(uniqueId) }), true);
								ev.setAuditMsg(strings[40]);
					
								auditLog.record(ev);
							}
							
						} else {
							String deviceName = extractDeviceName(b, (byte) -17, (byte) 1);
							String uid = TKLMUtil.byteArrayToHexString(uniqueId);
							String iid = TKLMUtil.byteArrayToHexString(iv);
							
							KeyStoreManager ksm = KeyStoreManager.getInstance();
							/*
							 * Test if another device exists with this device alt name...
							 */
		
							dev = ksm.findPendingDevice(iid, deviceId);
	
							if (dev == null) {
								/*
								 * Force create the entry
								 */
								Hashtable localOverride = new Hashtable();
								localOverride.put(RequestHandler.strings[38], RequestHandler.strings[42]);
								
								dev = DeviceEntryHelper.createDeviceEntry(
										uniqueId, iv, localOverride, deviceId);
							} 
							
							if (dev == null) {
								dev = ksm.findPendingDevice(iid, deviceId);
							}
		
							// Unlike action 1, this branch passes xcluArray as true to
							// authorizeDevice().
							authorized = authorizeDevice(b, deviceId, deviceType, iid, uid, deviceName, true, true);
							
							if (auditLog.isOn(strings[10], strings[44])) {
								Runtime_Event ev = new Runtime_Event(this,
										strings[12], RequestHandler.messages.getString(RequestHandler.strings[36]) + " "
												+ RequestHandler.messages.getFormattedString(RequestHandler.strings[29],
														new Object[] { driveId, toHex(uniqueId) }), true);
								auditLog.record(ev);
							}
						}
						
					} catch (KLMException de) {
						debug.trace(strings[3], traceName,
								strings[39], RequestHandler.strings[33]);

					}

				}
				/*
				 * 3. detected, but unknown device type
				 */
				else if (deviceId
						.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.UNKNOWN.getDeviceTypeName())) {
					try {
						if (iv.length == 12 && !hasNonZeroByte(iv)) {
							devAltName = new String(uniqueId, strings[25]) + RequestHandler.strings[34];

							debug.trace(strings[3], traceName, strings[40],
									RequestHandler.strings[51] + devAltName);
							
							if (auditLog.isOn(strings[10], strings[44])) {
								Runtime_Event ev = new Runtime_Event(this,
										strings[12], RequestHandler.messages.getString(RequestHandler.strings[36]) + " "
												+ RequestHandler.messages.getFormattedString(RequestHandler.strings[29],
														new Object[] { driveId, toHex(uniqueId) }), true);
								ev.setAuditMsg(strings[40]);
					
								auditLog.record(ev);
							}
							
						} else {
							String deviceName = extractDeviceName(b, (byte) -17, (byte) 1);
							String uid = TKLMUtil.byteArrayToHexString(uniqueId);
							String iid = TKLMUtil.byteArrayToHexString(iv);
						
							// For an unknown device type a new entry is always created, without
							// first searching the pending table.
							dev = DeviceEntryHelper.createDeviceEntry(uniqueId, iv, null, deviceId);
		
							authorized = authorizeDevice(b, deviceId, deviceType, iid, uid, deviceName, false, true);
							
							if (auditLog.isOn(strings[10], strings[44])) {
								Runtime_Event ev = new Runtime_Event(this,
										strings[12], RequestHandler.messages.getString(RequestHandler.strings[36]) + " "
												+ RequestHandler.messages.getFormattedString(RequestHandler.strings[29],
														new Object[] { driveId, toHex(uniqueId) }), true);
								auditLog.record(ev);
							}
						}
						
					} catch (KLMException de) {
						debug.trace(strings[3], traceName,
								strings[39], RequestHandler.strings[33]);

					}
					
				}
				else {
					/*
					 * else no discovery service available for this device
					 */
					String deviceName = extractDeviceName(b, (byte) -17, (byte) 1);
					String uid = TKLMUtil.byteArrayToHexString(uniqueId);
					
					authorized = authorizeDevice(b, deviceId, deviceType, TKLMUtil.byteArrayToHexString(iv), uid, deviceName, true, false);
										
				}
							
			} else { // dev !=  null: re-use existing authorization
				KeyStoreManager ksm = KeyStoreManager.getInstance();
				
				// The auto-validation attribute is read for the base family of the stored type,
				// whereas the new-device path reads it for the type code in the certificate.
				int myDevType = dev.getDeviceType();
				String myDTName = ksm.getDeviceTypeName(myDevType);
				int xDevType = ksm.getDeviceType(myDTName).getBaseDeviceFamily();

				String autoValidation = ksm
						.getDeviceTypeAttribute(
								autoValidationKey, xDevType);
				
				if (autoValidation != null && autoValidation.equalsIgnoreCase("")) {
		
					String deviceName = extractDeviceName(b, (byte) -17, (byte) 1);
					String uid = TKLMUtil.byteArrayToHexString(uniqueId);
						
					// The three branches differ only in the flags: false/true, true/true, or
					// true/false for xcluArray and doDeviceCreation.
					authorized = authorizeDevice(b, myDTName, myDevType, TKLMUtil.byteArrayToHexString(iv), uid, deviceName, false, true);
	
				} else if (autoValidation != null && autoValidation.equalsIgnoreCase("")) {
		
					String deviceName = extractDeviceName(b, (byte) -17, (byte) 1);
					String uid = TKLMUtil.byteArrayToHexString(uniqueId);
		
					authorized = authorizeDevice(b, myDTName, myDevType, TKLMUtil.byteArrayToHexString(iv), uid, deviceName, true, true);
	
				} else {
					String deviceName = extractDeviceName(b, (byte) -17, (byte) 1);
					String uid = TKLMUtil.byteArrayToHexString(uniqueId);
		
					authorized = authorizeDevice(b, myDTName, myDevType, TKLMUtil.byteArrayToHexString(iv), uid, deviceName, true, false);
					
				}

			}
			
			if (dev == null && iv.length == 12 && !hasNonZeroByte(iv)) {
				/*
				 * If this is just a unique key case...
				 */
				devAltName = new String(uniqueId,
						strings[25]) + RequestHandler.strings[34];

				debug.trace(strings[3], traceName, strings[40],
						RequestHandler.strings[51] + devAltName);
			}

			// Only a stored, non-pending device that passed authorizeDevice() gets a session;
			// every other case falls to the error reply and transport close at the end.
			if (dev != null && !dev.isPending() && authorized) {

				try {

					if (dev != null && uniqueId != null) {
						String legacy_wwn = dev.getWwn();

						// The stored WWN and the device entry's strings[37] object are both
						// refreshed from the unique id; failures are only traced and do not block
						// the request.
						if (legacy_wwn == null
								|| !legacy_wwn.equals(toHex(uniqueId))) {

							dev.setWwn(new String(uniqueId));
							DeviceEntryHelper.setObject(iv,
									strings[37], uniqueId);

						}
					}
				} catch (Exception e) {

					debug.trace(strings[3], traceName,
							strings[39], RequestHandler.strings[41] + e.getMessage());
				}

				/*
				 * All messages for one drive are handed to the session that
				 * owns it, keyed by the device alt name.
				 */

				// Lookup any sessions
				EkmSessionThread session = (EkmSessionThread) sessions
						.get(devAltName);
				// A new session shares this transport and handler and is started before the first
				// message is queued for it.
				if (session == null) {
					session = new EkmSessionThread(transport, ekmContext, this);
					sessions.put(devAltName, session);
					session.start();
				}

				// Notify now!
				LinkedList pending = session.getPending();
				// The lock on the list guards it against the session thread reading it at the same
				// time; the whole raw message body is queued.
				synchronized (pending) {
					pending.addLast(b);
				}

				if (auditLog.isOn(strings[10], strings[44])) {
					Runtime_Event ev = new Runtime_Event(this,
							strings[12], RequestHandler.messages.getString(RequestHandler.strings[36]),
							true);
					auditLog.record(ev);
				}

				// Each later message repeats the parsing, algorithm check and authorization, but
				// routes to the session chosen by its own alt name.
				while (running) {

					// Wait for a message.
					try {

						// A receive failure shuts down every session and closes the transport
						// before the method returns.
						b = transport.receive().getMessageBody();

					} catch (KLMException re) {

						/*
						 * Make sure that if we fail, we tell everyone involved
						 */

						Enumeration e = sessions.elements();
						while (e.hasMoreElements()) {
							EkmSessionThread t = (EkmSessionThread) e
							.nextElement();
							t.shutdown();
						}

						try {
							transport.close();
						}

						catch (IOException ie) {

							debug.exit(strings[3], traceName,
									strings[39],
									RequestHandler.strings[32]
									                       + ie.getMessage());
							
						}

						debug.exit(strings[3], traceName,
								strings[39],
								RequestHandler.strings[43]
								                       + re.getMessage());

						return;

					}

					br = new ByteReader(b);

					keyRec = br.readKeyRecord();

					uniqueId = keyRec.getUniqueId();

					iv = keyRec.getIv();

					devAltName = new String(uniqueId,
							strings[25]);

					devAltName += new String(iv,
							strings[25]);
							
					driveId = null;
					
					try {
						driveId = new String(iv, RequestHandler.strings[13]);

					} catch (Exception e) {
						driveId = new String(iv);
					}
											
					// oemChecked is static, so the algorithm-policy audit line is written once for
					// the whole class, not once per handler.
					if (!oemChecked) {

						if (EkmServer.EkmFlags.isAllAlgorithmsAllowed()) {
							try {
								if (auditLog.isOn(strings[10], strings[44])) {
									Runtime_Event ev = new Runtime_Event(
											this,
											strings[12],
											RequestHandler.oemMessages
											.getOemString(RequestHandler.strings[46])
											+ RequestHandler.messages
											.getString(RequestHandler.strings[48]),
											true);
									auditLog.record(ev);
								}
							} catch (KLMException audit) {

							}
						} else if (EkmServer.EkmFlags.isAlgorithmRestricted()) {
							try {
								if (auditLog.isOn(strings[10], strings[44])) {
									Runtime_Event ev = new Runtime_Event(
											this,
											strings[12],
											new String(
													RequestHandler.oemMessages
													.getOemString(RequestHandler.strings[46])
													+ RequestHandler.messages
													.getString(RequestHandler.strings[49])
													+ AlgorithmPolicy.allowedNames),
													true);
									auditLog.record(ev);
								}
							} catch (KLMException audit) {

							}
						}

						oemChecked = true; // logged only once
					}

					if (!EkmServer.EkmFlags.isAlgorithmAllowed(keyRec.getAlgorithm(), null)) {
						
						if (auditLog.isOn(strings[10], strings[2])) {
							Runtime_Event ev = new Runtime_Event(this,
									strings[12], RequestHandler.messages.getString(RequestHandler.strings[36]), false);

							ev.setAuditMsg(RequestHandler.messages.getFormattedString(RequestHandler.strings[30],
									new Object[] { keyRec.getAlgorithm() }));
							auditLog.record(ev);
						}
						
						sendError(b, (byte) -18, (byte) 2);

						// A disallowed algorithm in a later message also ends the handler after
						// its error reply.
						return;
					}
					
					/*
					 * If an existing mdd is not found...
					 */
					dev = (KLMDevice) DeviceEntryHelper.getDeviceEntry(iv, null);

					// For an unknown iv the loop branches directly on the auto-validation
					// attribute instead of calling resolveAction().
					if (dev == null) {
												
						KeyStoreManager ksm = KeyStoreManager.getInstance();
													
						/*
						 * Attempt to resolve deviceId to see if this device type is
						 * supported
						 */
						String deviceId;
						int deviceType = -1;
											
						deviceId = resolveDeviceId(b, driveId, toHex(uniqueId));
						deviceType = resolveDeviceType(b, driveId, toHex(uniqueId));
	
						String autoValidation = ksm
						.getDeviceTypeAttribute(autoValidationKey,
								deviceType);
									
						if (autoValidation != null && autoValidation.equalsIgnoreCase("")) {
							
							debug.trace(strings[3], traceName, strings[39],
									RequestHandler.strings[24] + autoValidation);
							
							try { 
								String deviceName = extractDeviceName(b, (byte) -17, (byte) 1);
								String uid = TKLMUtil.byteArrayToHexString(uniqueId);
								String iid = TKLMUtil.byteArrayToHexString(iv);
								
								/*
								 * Test if another device exists with this device alt name...
								 */
			
								dev = ksm.findPendingDevice(iid, deviceId);
			
								if (dev == null) {
									// create a tmp mdd entry
									dev = DeviceEntryHelper.createDeviceEntry(
											uniqueId, iv, null, deviceId);
								} else {
									ksm.acceptPendingDevice(dev.getDeviceUuid());
									dev = (KLMDevice) DeviceEntryHelper.getDeviceEntry(iv, null);
								}
								
								authorized = authorizeDevice(b, deviceId, deviceType, iid, uid, deviceName, false, true);
								
								if (auditLog.isOn(strings[10], strings[44])) {
									Runtime_Event ev = new Runtime_Event(this,
											strings[12], RequestHandler.messages.getString(RequestHandler.strings[36]) + " "
													+ RequestHandler.messages.getFormattedString(RequestHandler.strings[29],
															new Object[] { driveId, toHex(uniqueId) }), true);
									auditLog.record(ev);
								}
								
							} catch (KLMException de) {
								debug.trace(strings[3], traceName,
										strings[39], RequestHandler.strings[33]);
	
							}
	
						} else if (autoValidation != null && autoValidation.equalsIgnoreCase("")) {
							
							debug.trace(strings[3], traceName, strings[39],
									RequestHandler.strings[24] + autoValidation);
							
							try { 
								String deviceName = extractDeviceName(b, (byte) -17, (byte) 1);
								String uid = TKLMUtil.byteArrayToHexString(uniqueId);
								String iid = TKLMUtil.byteArrayToHexString(iv);
								
								/*
								 * Test if another device exists with this device alt name...
								 */
			
								dev = ksm.findPendingDevice(iid, deviceId);
			
								if (dev == null) {
									/*
									 * Force create the entry
									 */
									Hashtable localOverride = new Hashtable();
									localOverride.put(RequestHandler.strings[38], RequestHandler.strings[42]);

									dev = DeviceEntryHelper.createDeviceEntry(
											uniqueId, iv, localOverride, deviceId);
								} 
								
								if (dev == null) {
									dev = ksm.findPendingDevice(iid, deviceId);
								}
								
								authorized = authorizeDevice(b, deviceId, deviceType, iid, uid, deviceName, true, true);
								
								if (auditLog.isOn(strings[10], strings[44])) {
									Runtime_Event ev = new Runtime_Event(this,
											strings[12], RequestHandler.messages.getString(RequestHandler.strings[36]) + " "
													+ RequestHandler.messages.getFormattedString(RequestHandler.strings[29],
															new Object[] { driveId, toHex(uniqueId) }), true);
									auditLog.record(ev);
								}
								
							} catch (KLMException de) {
								debug.trace(strings[3], traceName,
										strings[39], RequestHandler.strings[33]);
	
							}
	
						}						
						/*
						 * detected, but unknown device type
						 */
						else if (deviceId
								.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.UNKNOWN.getDeviceTypeName())) {
							try {
								if (iv.length == 12 && !hasNonZeroByte(iv)) {
									devAltName = new String(uniqueId, strings[25]) + RequestHandler.strings[34];

									debug.trace(strings[3], traceName, strings[40],
											RequestHandler.strings[51] + devAltName);
									
									if (auditLog.isOn(strings[10], strings[44])) {
										Runtime_Event ev = new Runtime_Event(this,
												strings[12], RequestHandler.messages.getString(RequestHandler.strings[36]) + " "
														+ RequestHandler.messages.getFormattedString(RequestHandler.strings[29],
																new Object[] { driveId, toHex(uniqueId) }), true);
										ev.setAuditMsg(strings[40]);
										
										auditLog.record(ev);
									}
									
								} else {
									String deviceName = extractDeviceName(b, (byte) -17, (byte) 1);
									String uid = TKLMUtil.byteArrayToHexString(uniqueId);
									String iid = TKLMUtil.byteArrayToHexString(iv);

									dev = DeviceEntryHelper.createDeviceEntry(uniqueId, iv, null, deviceId);
				
									authorized = authorizeDevice(b, deviceId, deviceType, iid, uid, deviceName, false, true);
									
									if (auditLog.isOn(strings[10], strings[44])) {
										Runtime_Event ev = new Runtime_Event(this,
												strings[12], RequestHandler.messages.getString(RequestHandler.strings[36]) + " "
														+ RequestHandler.messages.getFormattedString(RequestHandler.strings[29],
																new Object[] { driveId, toHex(uniqueId) }), true);
										auditLog.record(ev);
									}
									
								}
							} catch (KLMException de) {
								debug.trace(strings[3], traceName,
										strings[39], RequestHandler.strings[33]);
		
							}
							
						}
						/*
						 * else no discovery service available for this device
						 */
						else {
							String deviceName = extractDeviceName(b, (byte) -17, (byte) 1);
							String uid = TKLMUtil.byteArrayToHexString(uniqueId);
										
							authorized = authorizeDevice(b, deviceId, deviceType, TKLMUtil.byteArrayToHexString(iv), uid, deviceName, true, false);
						}
											
					} else { // dev !=  null: re-use existing authorization
						KeyStoreManager ksm = KeyStoreManager.getInstance();
						
						int myDevType = dev.getDeviceType();
						String myDTName = ksm.getDeviceTypeName(myDevType);
						int xDevType = ksm.getDeviceType(myDTName).getBaseDeviceFamily();
						
						String autoValidation = ksm
								.getDeviceTypeAttribute(
										autoValidationKey, xDevType);
			
						if (autoValidation != null && autoValidation.equalsIgnoreCase("")) {
		
							String deviceName = extractDeviceName(b, (byte) -17, (byte) 1);
							String uid = TKLMUtil.byteArrayToHexString(uniqueId);
							
							authorized = authorizeDevice(b, myDTName, myDevType, TKLMUtil.byteArrayToHexString(iv), uid, deviceName, false, true);
							
						} else if (autoValidation != null && autoValidation.equalsIgnoreCase("")) {
							
							String deviceName = extractDeviceName(b, (byte) -17, (byte) 1);
							String uid = TKLMUtil.byteArrayToHexString(uniqueId);
								
							authorized = authorizeDevice(b, myDTName, myDevType, TKLMUtil.byteArrayToHexString(iv), uid, deviceName, true, true);
			
						} 
						else {
							String deviceName = extractDeviceName(b, (byte) -17, (byte) 1);
							String uid = TKLMUtil.byteArrayToHexString(uniqueId);
								
							authorized = authorizeDevice(b, myDTName, myDevType, TKLMUtil.byteArrayToHexString(iv), uid, deviceName, true, false);
							
						}						
					}
									
					// Here the WWN is only filled in when none is stored, unlike the first
					// message, which also rewrites a differing value.
					if (dev != null && !dev.isPending() && authorized) {

						try {

							String legacy_wwn = dev.getWwn();

							if (legacy_wwn == null) {
								dev.setWwn(new String(uniqueId));

							}

						} catch (Exception e) {

							debug.trace(strings[3], traceName, strings[39], RequestHandler.strings[41] + e.getMessage());

						}

						// Lookup any existing sessions
						session = (EkmSessionThread) sessions
						.get(devAltName);
						if (session == null) {
							session = new EkmSessionThread(transport,
									ekmContext, this);
							sessions.put(devAltName, session);
							session.start();
						}
						// Notify now!
						pending = session.getPending();
						synchronized (pending) {
							pending.addLast(b);
						}

						if (auditLog.isOn(strings[10], strings[44])) {
							Runtime_Event ev = new Runtime_Event(this,
									strings[12], RequestHandler.messages.getString(RequestHandler.strings[36]),
									true);
							auditLog.record(ev);
						}
						// Skips the refusal below and waits for the next message.
						continue;
					}

					// A refused later message is audited and answered with error -17, subcode 1,
					// but the connection stays open and the loop continues.
					if (dev != null) {
						debug.trace(strings[3], traceName,
								strings[39], RequestHandler.strings[50] + dev.getDeviceType());
					}

					debug
					.trace(strings[3], traceName,
							strings[39],
							RequestHandler.strings[26]);

					try {
						if (auditLog.isOn(strings[10], strings[2])) {
							Runtime_Event ev = new Runtime_Event(
									this,
									strings[12],
									messages
									.getString(RequestHandler.strings[36])
									+ " "
									+ messages
									.getFormattedString(
											RequestHandler.strings[28],
											new Object[] {
													driveId,
													toHex(uniqueId) }), false);
							auditLog.record(ev);
						}
					} catch (KLMException auditException) {
						// Cannot log audit so squash
					}

					sendError(b, (byte) -17,
							(byte) 0x1);
				}
			} else {

				// A refused first message is answered with error -17, subcode 1, and the transport
				// is closed; the method then reaches its normal exit.
				if (dev != null) {
					debug.trace(strings[3], traceName, strings[39],
							RequestHandler.strings[50] + dev.getDeviceType());
				}

				debug.trace(strings[3], traceName, strings[39],
						RequestHandler.strings[26]);

				if (auditLog.isOn(strings[10], strings[2])) {
					Runtime_Event ev = new Runtime_Event(this,
							strings[12], RequestHandler.messages.getString(RequestHandler.strings[36])
							+ " "
							+ RequestHandler.messages.getFormattedString(RequestHandler.strings[28],
									new Object[] { driveId,
									toHex(uniqueId) }), false);
					auditLog.record(ev);
				}

				sendError(b, (byte) -17, (byte) 0x1);

				try {
					transport.close();
				}

				catch (IOException ie) {

					debug.trace(strings[3], traceName,
							strings[39], RequestHandler.strings[32]
							                                          + ie.getMessage());

				}
			}

		} catch (KLMException re) {

			// Every session is stopped first so that none keeps using the transport that is closed
			// below.
			Enumeration e = sessions.elements();
			while (e.hasMoreElements()) {
				EkmSessionThread t = (EkmSessionThread) e.nextElement();
				t.shutdown();
			}

			try {
				if (auditLog.isOn(strings[10], strings[2])) {
					// For a database connection failure, the audit text names the data source; any
					// other KLMException gets the generic message.
					if (re instanceof BadConnectionException) {
						BadConnectionException be = (BadConnectionException) re;
						Runtime_Event ev = new Runtime_Event(
								this,
								strings[12],
								messages
								.getFormattedString(
										RequestHandler.strings[27],
										new Object[] { be
												.getDataSourceName() }), false);
						auditLog.record(ev);
					} else {
						Runtime_Event ev = new Runtime_Event(
								this,
								strings[12],
								RequestHandler.messages
								.getString(RequestHandler.strings[31]), false);
						auditLog.record(ev);
					}
				}
			} catch (KLMException auditException) {
				// Cannot log audit so squash
			}

			try {
				transport.close();
			}

			catch (IOException ie) {

				debug.exit(strings[3], traceName,
						strings[39], RequestHandler.strings[32]
						                                          + ie.getMessage());
				
			}

			debug.exit(strings[3], traceName,
					strings[39],
					RequestHandler.strings[43]
					                       + re.getMessage());

			return;

		} catch (IOException io) {
			// Connection lost to the device

			Enumeration e = sessions.elements();
			// An IOException means the device connection was lost; sessions are stopped, the event
			// is audited and the transport is closed.
			while (e.hasMoreElements()) {
				EkmSessionThread t = (EkmSessionThread) e.nextElement();
				t.shutdown();
			}

			try {
				if (auditLog.isOn(strings[10], strings[2])) {
					Runtime_Event ev = new Runtime_Event(this, 
							strings[47],
							RequestHandler.messages
							.getString(RequestHandler.strings[31]), true);
					auditLog.record(ev);

				}
			} catch (KLMException auditException) {
				// Cannot log audit so squash
			}

			try {
				transport.close();
			}

			catch (IOException ie) {

				debug.trace(strings[3], traceName,
						strings[39], RequestHandler.strings[32]
						                                          + ie.getMessage());

			}
			debug.exit(strings[3], traceName,
					strings[39],
					RequestHandler.strings[35]
					                       + io.getMessage());

			return;

		}
		
		debug.exit(strings[3], traceName, strings[39]);	

	}

	/**
	 * Rebuilds enough of the request to address a reply: the key record, then optional blocks
	 * skipped by their tag bytes, then a fixed 12 bytes, the device record and the response
	 * record. Example: if the key record ends at 40, a 0x21 0x00 tag moves ptr to 52 and a 0x21
	 * 0xFE tag to 56; with no 0x20 0x20 tag, adding 12 starts the device record at 68. If parsing
	 * or writer construction fails, the failure is traced and no reply is sent.
	 */
	void sendError(byte[] b, byte code, byte subcode) {

		debug.entry(strings[3], traceName, strings[16]);

		KeyRecord keyRec = null;
		DeviceRecord devRec = null;
		ResponseRecord respRec = null;

		try {
			ByteReader br = new ByteReader(b);

			keyRec = br.readKeyRecord();

			int ptr = br.getOffset();

			// skip the optional control blocks
			if (b[ptr] == (byte) 0x21 & b[ptr + 1] == (byte) 0x00) {
				ptr += 12;
			}

			if (b[ptr] == (byte) 0x21 & b[ptr + 1] == (byte) 0xFE) {
				ptr += 4;
			}

			if (b[ptr] == (byte) 0x20 & b[ptr + 1] == (byte) 0x20) {
				ptr += 0x20;
			}

			// These 12 bytes are always skipped between the optional blocks and the device record.
			ptr += 12;

			devRec = new DeviceRecord(b, ptr);

			ptr += devRec.getLength();

			respRec = new ResponseRecord(b, ptr);

		}

		catch (Exception e) {

			debug.trace(strings[3], traceName, strings[16],
					RequestHandler.strings[15] + e.getMessage());

			debug.exit(strings[3], traceName, strings[16],
					RequestHandler.strings[14]);

			return;
		}
		KeyBlobWriter writer;
		try {
			// The reply carries fixed values 0xFE, 0x70 and 5 together with the caller's code and
			// subcode, and is built with the current policy.
			writer = new KeyBlobWriter(keyRec, devRec, respRec, (byte) 0xFE,
					(byte) 0x70, (byte) 5, code, subcode, policy);
		} catch (KLMException e) {
			debug.trace(strings[3], traceName, strings[16],
					RequestHandler.strings[15] + e.getMessage());
			debug.exit(strings[3], traceName, strings[16],
					RequestHandler.strings[14]);

			return;
		}
		
		send(writer.getBytes());

		debug.exit(strings[3], traceName, strings[16]);

	}

	/**
	 * Walks the same block layout as sendError() and returns the response record's tag in hex. The
	 * code and subcode arguments are not read. Any failure, including a read past the array end,
	 * is traced and gives null, which callers still pass to authorizeDevice() as driveWWN.
	 */
	String extractDeviceName(byte[] b, byte code, byte subcode) {
		
		debug.entry(strings[3], traceName, strings[86]);

		try {
			ByteReader br = new ByteReader(b);

			br.readKeyRecord();

			int ptr = br.getOffset();

			// skip the optional control blocks
			if (b[ptr] == (byte) 0x21 & b[ptr + 1] == (byte) 0x00) {
				ptr += 12;
			}

			if (b[ptr] == (byte) 0x21 & b[ptr + 1] == (byte) 0xFE) {
				ptr += 4;
			}

			if (b[ptr] == (byte) 0x20 & b[ptr + 1] == (byte) 0x20) {
				ptr += 0x20;
			}

			ptr += 12;

			DeviceRecord devRec = new DeviceRecord(b, ptr);

			ptr += devRec.getLength();

			String rtnString = toHex(new ResponseRecord(b, ptr).getTag());

			debug.exit(strings[3], traceName, strings[86]);

			return rtnString;
		}

		catch (Exception e) {

			debug.trace(strings[3], traceName, strings[86],
					RequestHandler.strings[15] + e.getMessage());

			debug.exit(strings[3], traceName, strings[86],
					RequestHandler.strings[85]);

			return null;
		}
	}

	/**
	 * Wraps the payload in a header (1, 1, 0) and sends it while holding the transport lock, so
	 * replies from this handler and its session threads do not interleave. An IOException is
	 * traced and the message is dropped.
	 */
	void send(byte[] b) {
		debug.entry(strings[3], traceName, strings[87]);

		MessageHeader msgHeader = new MessageHeader((byte) 1, (short) 1,
				(short) 0);

		TransportMessage msg = new TransportMessage(msgHeader, b);

		synchronized (transport) {

			try {
				transport.send(msg);
			} catch (IOException ie) {

				debug.exit(strings[3], traceName, strings[87],
						ie.getMessage());
				return;
			}
		}
		debug.exit(strings[3], traceName, strings[87]);

	}

	/**
	 * Combines up to 4 bytes big-endian into an int; more than 4 throws. Example: {0x01, 0x02}
	 * gives (1 << 8) | 2 = 258, and an empty array gives 0. Four bytes with the top bit set give a
	 * negative int.
	 */
	public static int bytesToInt(byte[] b) throws Exception {
		if (b.length > 4) {
			throw new Exception(RequestHandler.strings[1]
			                                               + b.length + ""); //$NON-NLS-1$
		}
		int rtnval = 0;
		for (int j = 0; j < b.length; j++) {
			rtnval = (rtnval << 8) | (0xFF & b[j]);
		}

		return rtnval;
	}

	/**
	 * Writes the 4 bytes of i big-endian, lowest byte last. Example: 258 gives {0x00, 0x00, 0x01,
	 * 0x02}.
	 */
	public static byte[] intToBytes(int i) {
		byte[] rtnval = new byte[4];
		for (int j = 0; j < 4; j++) {
			rtnval[3 - j] = (byte) (i & 0xFF);
			i = i >> 8;
		}

		return rtnval;

	}

	/**
	 * Gives the magnitude bytes of bi, left-padded with zeros to size. A size below 0 returns them
	 * unpadded, and a value that needs more than size bytes returns null. Example: 255 has
	 * toByteArray() {0x00, 0xFF} and bitLength 8, so the sign byte is dropped, and size 4 gives
	 * {0x00, 0x00, 0x00, 0xFF}. Zero has bitLength 0, so it becomes an empty array before padding.
	 */
	public static byte[] toFixedBytes(java.math.BigInteger bi,
			int size) {
		byte[] rtnval = bi.toByteArray();

		// When the bit length is a multiple of 8, toByteArray() adds a leading sign byte for a
		// non-negative value, and that byte is removed here.
		if (bi.bitLength() % 8 == 0) // drop the sign byte
		{

			byte[] b2 = new byte[bi.bitLength() / 8];

			System.arraycopy(rtnval, 1, b2, 0, b2.length);

			rtnval = b2;
		}

		if (size < 0) {
			return rtnval;
		}

		if (rtnval.length > size) {
			return null;
		}

		if (rtnval.length == size) {
			return rtnval;
		}

		byte[] r2 = new byte[size];
		System.arraycopy(rtnval, 0, r2, r2.length - rtnval.length,
				rtnval.length);
		return r2;

	}

	/**
	 * Same sign-byte removal as toFixedBytes() without any sizing: 255 becomes the single byte
	 * 0xFF.
	 */
	public static byte[] toUnsignedBytes(java.math.BigInteger bi) {
		byte[] rtnval = bi.toByteArray();

		if (bi.bitLength() % 8 == 0) // drop the sign byte
		{
			byte[] b2 = new byte[bi.bitLength() / 8];
			System.arraycopy(rtnval, 1, b2, 0, b2.length);
			rtnval = b2;
		}

		return rtnval;

	}
	
	/**
	 * The long form of bytesToInt(): up to 8 bytes big-endian, with more than 8 throwing. Example:
	 * {0x01, 0x00} gives 256.
	 */
	public static long bytesToLong(byte[] lb) throws Exception {
		if (lb.length > 8) {
			throw new Exception(RequestHandler.strings[1]
					+ lb.length + "");
		}
		long rtnval = 0;
		for (int j = 0; j < lb.length; j++) {
			rtnval = (rtnval << 8) | (0xFF & lb[j]);
		}
		return rtnval;
	}

	/**
	 * The long form of intToBytes(): 8 bytes big-endian, so 1L gives seven zero bytes followed by
	 * 0x01.
	 */
	public static byte[] longToBytes(long i) {
		byte[] rtnval = new byte[8];
		for (int j = 0; j < 8; j++) {
			rtnval[7 - j] = (byte) (i & 0xFF);
			i = i >> 8;
		}
		
		return rtnval;
	}
	
	/**
	 * An array of two or more characters is returned unchanged; a single character is XOR-ed once
	 * with a fixed value before it is returned.
	 */
	private static char[] toXorChars(String str) {
		char[] chars = str.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length >= 2) {
				return chars;
			}
		} while (length == 0);
	
		chars[0] ^= 59;
	
		return chars;
	}
	
	/**
	 * XORs each character in place with one of five keys chosen by its index modulo 5, then
	 * interns the result so equal strings share one instance.
	 */
	private static String fromXorChars(char[] chars) {
		for (int idx=0; idx<chars.length; idx++) {
			int key;
			switch (idx % 5) {
				case 0:  key = 1; break;
				case 1:  key = 93; break;
				case 2:  key = 23; break;
				case 3:  key = 104; break;
				default: key = 59; break;
			}
			chars[idx] ^= key;
		}

		return new String(chars).intern();
	}

	/**
	 * Attribute name passed to getDeviceTypeAttribute() in authorizeDevice() to pick the
	 * association or discovery path.
	 */
	private static final String autoDiscoveryKey = fromXorChars(toXorChars(""));

	/**
	 * Attribute name read in resolveAction() and processRequests() to choose between the discovery
	 * branches.
	 */
	private static final String autoValidationKey = fromXorChars(toXorChars(""));
	
	/**
	 * Read only by position. The entries serve as trace method names, audit categories, charset
	 * names, resource keys and message prefixes, so reordering them changes every caller.
	 */
	private static final String[] strings = {
		// 0
		fromXorChars(toXorChars("")),
		// 1
		fromXorChars(toXorChars("")),
		// 2
		fromXorChars(toXorChars("")),
		// 3
		fromXorChars(toXorChars("")),
		// 4
		fromXorChars(toXorChars("")),
		// 5
		fromXorChars(toXorChars("")),
		// 6
		fromXorChars(toXorChars("")),
		// 7
		fromXorChars(toXorChars("")),
		// 8
		fromXorChars(toXorChars("")),
		// 9
		fromXorChars(toXorChars("")),
		// 10
		fromXorChars(toXorChars("")),
		// 11
		fromXorChars(toXorChars("")),
		// 12
		fromXorChars(toXorChars("")),
		// 13
		fromXorChars(toXorChars("")),
		// 14
		fromXorChars(toXorChars("")),
		// 15
		fromXorChars(toXorChars("")),
		// 16
		fromXorChars(toXorChars("")),
		// 17
		fromXorChars(toXorChars("")),
		// 18
		fromXorChars(toXorChars("")),
		// 19
		fromXorChars(toXorChars("")),
		// 20
		fromXorChars(toXorChars("")),
		// 21
		fromXorChars(toXorChars("")),
		// 22
		fromXorChars(toXorChars("")),
		// 23
		fromXorChars(toXorChars("")),
		// 24
		fromXorChars(toXorChars("")),
		// 25
		fromXorChars(toXorChars("")),
		// 26
		fromXorChars(toXorChars("")),
		// 27
		fromXorChars(toXorChars("")),
		// 28
		fromXorChars(toXorChars("")),
		// 29
		fromXorChars(toXorChars("")),
		// 30
		fromXorChars(toXorChars("")),
		// 31
		fromXorChars(toXorChars("")),
		// 32
		fromXorChars(toXorChars("")),
		// 33
		fromXorChars(toXorChars("")),
		// 34
		fromXorChars(toXorChars("")),
		// 35
		fromXorChars(toXorChars("")),
		// 36
		fromXorChars(toXorChars("")),
		// 37
		fromXorChars(toXorChars("")),
		// 38
		fromXorChars(toXorChars("")),
		// 39
		fromXorChars(toXorChars("")),
		// 40
		fromXorChars(toXorChars("")),
		// 41
		fromXorChars(toXorChars("")),
		// 42
		fromXorChars(toXorChars("")),
		// 43
		fromXorChars(toXorChars("")),
		// 44
		fromXorChars(toXorChars("")),
		// 45
		fromXorChars(toXorChars("")),
		// 46
		fromXorChars(toXorChars("")),
		// 47
		fromXorChars(toXorChars("")),
		// 48
		fromXorChars(toXorChars("")),
		// 49
		fromXorChars(toXorChars("")),
		// 50
		fromXorChars(toXorChars("")),
		// 51
		fromXorChars(toXorChars("")),
		// 52
		fromXorChars(toXorChars("")),
		// 53
		fromXorChars(toXorChars("")),
		// 54
		fromXorChars(toXorChars("")),
		// 55
		fromXorChars(toXorChars("")),
		// 56
		fromXorChars(toXorChars("")),
		// 57
		fromXorChars(toXorChars("")),
		// 58
		fromXorChars(toXorChars("")),
		// 59
		fromXorChars(toXorChars("")),
		// 60
		fromXorChars(toXorChars("")),
		// 61
		fromXorChars(toXorChars("")),
		// 62
		fromXorChars(toXorChars("")),
		// 63
		fromXorChars(toXorChars("")),
		// 64
		fromXorChars(toXorChars("")),
		// 65
		fromXorChars(toXorChars("")),
		// 66
		fromXorChars(toXorChars("")),
		// 67
		fromXorChars(toXorChars("")),
		// 68
		fromXorChars(toXorChars("")),
		// 69
		fromXorChars(toXorChars("")),
		// 70
		fromXorChars(toXorChars("")),
		// 71
		fromXorChars(toXorChars("")),
		// 72
		fromXorChars(toXorChars("")),
		// 73
		fromXorChars(toXorChars("")),
		// 74
		fromXorChars(toXorChars("")),
		// 75
		fromXorChars(toXorChars("")),
		// 76
		fromXorChars(toXorChars("")),
		// 77
		fromXorChars(toXorChars("")),
		// 78
		fromXorChars(toXorChars("")),
		// 79
		fromXorChars(toXorChars("")),
		// 80
		fromXorChars(toXorChars("")),
		// 81
		fromXorChars(toXorChars("")),
		// 82
		fromXorChars(toXorChars("")),
		// 83
		fromXorChars(toXorChars("")),
		// 84
		fromXorChars(toXorChars("")),
		// 85
		fromXorChars(toXorChars("")),
		// 86
		fromXorChars(toXorChars("")),
		// 87
		fromXorChars(toXorChars("")),
		// 88
		fromXorChars(toXorChars("")),
		// 89
		fromXorChars(toXorChars("")),
	};

	/**
	 * Static, so it is shared by all handlers and set once after the first policy audit.
	 */
	private static boolean oemChecked = false;
	/**
	 * These are built during class initialization from entries of strings, so they must stay
	 * declared after that array.
	 */
	private static PropertyResource oemMessages = new PropertyResource(strings[89]);
	private static PropertyResource messages = new PropertyResource(strings[88]);
	
}
