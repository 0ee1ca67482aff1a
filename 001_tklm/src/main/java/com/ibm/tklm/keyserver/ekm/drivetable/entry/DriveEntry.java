/*
 * Holds one drive table record as a map of named attributes, plus a timestamp and updated and
 * deleted flags, and converts it to and from a DER sequence. An entry is filled in one of two
 * ways: init with a serial number, optional wwName and a map of further values, or init with
 * bytes, which parseDer reads back in the same tag order that exportData writes. The attribute
 * setters check keys through isValidEntryType, then reset the timestamp and set updated on every
 * change. One of the init methods must run before anything else, because only they assign the
 * debug tracer, and only they or parseDer create the attribute map that the other methods use.
 */
package com.ibm.tklm.keyserver.ekm.drivetable.entry;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.drivetable.BaseDriveTableEntry;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DriveEntry extends BaseDriveTableEntry {
	/**
	 * Attribute values keyed by the key constants below: byte arrays for serial number, wwName,
	 * binary and data keys, Strings for the string, text and label keys, and an X509Certificate
	 * for the certificate key. exportData casts by key, so a value of the wrong type fails there.
	 */
	public HashMap attributes;
	public Date timeStamp;
	/**
	 * Set by every attribute change and by setUpdated. Cleared only at the end of the first init,
	 * or restored from tag 19 in parseDer.
	 */
	public boolean updated;
	/**
	 * Set only by setDeleted or by tag 20 in parseDer. Nothing here clears it once it is set.
	 */
	public boolean deleted;

	public static final String wwNameKey;
	public static final String serialNumberKey;
	public static final String certificateKey;
	public static final String labelKey;
	public static final String extraKey;
	public static final String textKey;
	public static final String dataKey;
	public static final String dataKey2;
	public static final String binaryKey;
	public static final String binaryKey2;
	public static final String stringKey2;
	public static final String stringKey3;
	public static final String stringKey4;
	public static final String stringKey5;
	public static final int INITIAL_CAPACITY = 12;

	/**
	 * Only the timestamp is set here. The attribute map and debug stay null until an init method
	 * runs.
	 */
	public DriveEntry() {
		timeStamp = new Date();
	}

	@Override
	public void init(byte[] wwName, byte[] sn, Map entries) throws KLMException {
		debug = KMSDebug.getInstance();
		// The serial number is mandatory. Without it no map is created and the entry is rejected.
		if (sn != null) {
			attributes = new HashMap(INITIAL_CAPACITY);
			setSN(sn);
			if (wwName != null) {
				setWWName(wwName);
			}
			// This runs after setSN and setWWName, so a map entry under the same key replaces the
			// value given as an argument.
			if (entries != null) {
				loadEntries(entries);
			}

			// The setters above all set updated, so it is cleared here so that a newly built entry
			// does not count as changed. The timestamp they set is kept.
			updated = false;

		} else {
			throw new KLMException(stringTable[13]);
		}
	}
	
	
	@Override
	public void init(byte[] eData) throws KLMException {
		// debug must be assigned before parseDer, which traces through it.
		debug = KMSDebug.getInstance();
		if (eData == null) {
			throw new KLMException (stringTable[17]); 
		}
		
		parseDer(eData);
	}


	/**
	 * Copies only the keys that isValidEntryType accepts and silently ignores the rest. Each
	 * accepted key resets the timestamp and marks the entry updated.
	 */
	public void loadEntries(Map entries) throws KLMException {
		if (debug.isOn(stringTable[8])) {
			debug.entry(stringTable[8], logName, stringTable[12]);
		}

		if (entries == null) {
			throw new KLMException(stringTable[11]);
		}

		String key = null;

		Set s = entries.keySet();

		Iterator i = s.iterator();

		while (i.hasNext()) {
			try {
				key = (String) i.next();
			} catch (Exception e) {
			}
			// The check ignores case, but the value is stored under the caller's spelling, and
			// lookups in the map are exact.
			if (isValidEntryType(key)) {
				Object value = entries.get(key);

				attributes.put(key, value);

				timeStamp = new Date();

				updated = true;
			}
		}

		if (debug.isOn(stringTable[8])) {
			debug.exit(stringTable[8], logName, stringTable[12]);
		}
	}

	@Override
	public byte[] getWWName() throws KLMException {

		if (debug.isOn(stringTable[8])) {
			debug.entry(stringTable[8], logName, stringTable[31]);
		}

		// Returns the stored array itself, not a copy, so changes the caller makes to it also
		// change this entry.
		if (attributes.containsKey(wwNameKey)) {
			if (debug.isOn(stringTable[8])) {
				debug.exit(stringTable[8], logName, stringTable[31]);
			}
			return (byte[]) attributes.get(wwNameKey);
		}

		if (debug.isOn(stringTable[8])) {
			debug.exit(stringTable[8], logName, stringTable[31]);
		}
		return null;
	}

	@Override
	public void setWWName(byte[] wwName) throws KLMException {

		if (debug.isOn(stringTable[8])) {
			debug.entry(stringTable[8], logName, stringTable[37]);
		}

		// A null value is rejected rather than removing the key, so removeObject is the only way
		// to drop an attribute.
		if (wwName != null) {
			attributes.put(wwNameKey, wwName);

			timeStamp = new Date();

			updated = true;

		} else {
			throw new KLMException(stringTable[36]);
		}

		if (debug.isOn(stringTable[8])) {
			debug.exit(stringTable[8], logName, stringTable[37]);
		}
	}

	@Override
	public byte[] getSN() throws KLMException {

		if (debug.isOn(stringTable[8])) {
			debug.entry(stringTable[8], logName, stringTable[35]);
		}

		if (attributes.containsKey(serialNumberKey)) {
			if (debug.isOn(stringTable[8])) {
				debug.exit(stringTable[8], logName, stringTable[35]);
			}
			return (byte[]) attributes.get(serialNumberKey);
		}

		if (debug.isOn(stringTable[8])) {
			debug.exit(stringTable[8], logName, stringTable[35]);
		}
		return null;
	}

	@Override
	public void setSN(byte[] sn) throws KLMException {

		if (debug.isOn(stringTable[8])) {
			debug.entry(stringTable[8], logName, stringTable[15]);
		}

		if (sn != null) {
			attributes.put(serialNumberKey, sn);

			timeStamp = new Date();

			updated = true;

		} else {
			throw new KLMException(stringTable[14]);
		}

		if (debug.isOn(stringTable[8])) {
			debug.exit(stringTable[8], logName, stringTable[15]);
		}
	}

	@Override
	public boolean isUpdated() throws KLMException {

		if (debug.isOn(stringTable[8])) {
			debug.entry(stringTable[8], logName, stringTable[25]);
		}

		if (debug.isOn(stringTable[8])) {
			debug.exit(stringTable[8], logName, stringTable[25]);
		}

		return updated;
	}

	@Override
	public boolean isDeleted() throws KLMException {

		if (debug.isOn(stringTable[8])) {
			debug.entry(stringTable[8], logName, stringTable[9]);
		}

		if (debug.isOn(stringTable[8])) {
			debug.exit(stringTable[8], logName, stringTable[9]);
		}

		return deleted;
	}

	@Override
	public void setDeleted() throws KLMException {
		if (debug.isOn(stringTable[8])) {
			debug.entry(stringTable[8], logName, stringTable[16]);
		}
		if (debug.isOn(stringTable[8])) {
			debug.exit(stringTable[8], logName, stringTable[16]);
		}
		// Unlike the attribute setters, this leaves the timestamp and the updated flag unchanged.
		deleted = true;
	}

	@Override
	public void setUpdated() throws KLMException {

		if (debug.isOn(stringTable[8])) {
			debug.entry(stringTable[8], logName, stringTable[24]);
		}

		if (debug.isOn(stringTable[8])) {
			debug.exit(stringTable[8], logName, stringTable[24]);
		}

		// Lets a caller mark the entry changed without touching any attribute.
		timeStamp = new Date();
		updated = true;
	}

	@Override
	public boolean equalsEntry(String driveEntryType, Object value)
			throws KLMException {

		if (debug.isOn(stringTable[8])) {
			debug.entry(stringTable[8], logName, stringTable[32]);
		}

		// Both arguments null gives false before any lookup.
		if ((driveEntryType == null) && (value == null)) {
			return false;
		}

		// Keys outside the accepted set give false here rather than an exception, unlike
		// getObject.
		if (isValidEntryType(driveEntryType)) {
			if (attributes.containsKey(driveEntryType)) {
				if (debug.isOn(stringTable[8])) {
					debug.exit(stringTable[8], logName, stringTable[32]);
				}
				return attributes.containsValue(value);
			}
			if (debug.isOn(stringTable[8])) {
				debug.exit(stringTable[8], logName, stringTable[32]);
			}
			return false;
		}

		if (debug.isOn(stringTable[8])) {
			debug.exit(stringTable[8], logName, stringTable[32]);
		}
		return false;
	}

	@Override
	public Object getObject(String key) throws KLMException {

		if (debug.isOn(stringTable[8])) {
			debug.entry(stringTable[8], logName, stringTable[23]);
		}

		// A null key returns null, while a non-null key that is not accepted throws below.
		if (key == null) {
			if (debug.isOn(stringTable[8])) {
				debug.exit(stringTable[8], logName, stringTable[23]);
			}
			return null;
		}

		if (isValidEntryType(key)) {
			// An accepted key that has never been set returns null, just as a null key does.
			if (attributes.containsKey(key)) {
				if (debug.isOn(stringTable[8])) {
					debug.exit(stringTable[8], logName, stringTable[23]);
				}
				return attributes.get(key);
			}

			if (debug.isOn(stringTable[8])) {
				debug.exit(stringTable[8], logName, stringTable[23]);
			}
			return null;
		}

		throw new KLMException(stringTable[22]);
	}

	@Override
	public void setObject(String key, Object value) throws KLMException {

		if (debug.isOn(stringTable[8])) {
			debug.entry(stringTable[8], logName, stringTable[18]);
		}

		// A null key and an unaccepted key each throw, each with its own message, so callers can
		// tell the two cases apart.
		if (key == null) {
			throw new KLMException(stringTable[20]);
		}

		if (isValidEntryType(key)) {
			if (value != null) {
				attributes.put(key, value);

				timeStamp = new Date();

				updated = true;
			} else {
				throw new KLMException(stringTable[40]);
			}
		} else {
			throw new KLMException(stringTable[19]);
		}

		if (debug.isOn(stringTable[8])) {
			debug.exit(stringTable[8], logName, stringTable[18]);
		}
	}

	@Override
	public void removeObject(String key) throws KLMException {
		if (debug.isOn(stringTable[8])) {
			debug.entry(stringTable[8], logName, stringTable[18]);
		}

		if (key == null) {
			throw new KLMException(stringTable[20]);
		}

		// The removal is recorded as an update even when the key was not present.
		if (isValidEntryType(key)) {
			attributes.remove(key);

			timeStamp = new Date();

			updated = true;

		} else {
			throw new KLMException(stringTable[19]);
		}

		if (debug.isOn(stringTable[8])) {
			debug.exit(stringTable[8], logName, stringTable[18]);
		}
	}

	@Override
	public Date getTimeStamp() throws KLMException {

		if (debug.isOn(stringTable[8])) {
			debug.entry(stringTable[8], logName, stringTable[38]);
		}

		if (debug.isOn(stringTable[8])) {
			debug.exit(stringTable[8], logName, stringTable[38]);
		}

		return timeStamp;
	}

	@Override
	public String toEntryString() {
		return toEntryString(false);
	}

	@Override
	public String toEntryString(boolean cntrlChar) {

		String info = "";
		boolean control = cntrlChar;

		if (debug.isOn(stringTable[8])) {
			debug.entry(stringTable[8], logName, stringTable[7]);
		}

		// In control mode the output is framed by header text at both ends and gets a line per
		// attribute. Without it, only the serial number entry is printed.
		if (control) {
			info = stringTable[6];
		}

		// The map is a HashMap, so the order of attributes in the output is not fixed.
		Iterator iterator = attributes.keySet().iterator();

		while (iterator.hasNext()) {

			if (control) {
				info += "\n";
			}

			boolean process = false;

			String entryKey = iterator.next().toString();

			// Outside control mode every key except the serial number is skipped. The result is
			// then just the key, the separator and the value, with no line breaks.
			if (control == false) {
				if (entryKey.equals(serialNumberKey)) {
					info += entryKey + stringTable[5];
					process = true;
				}
			} else {
				info += stringTable[4] + entryKey + stringTable[5];
				process = true;
			}

			if (process) {
				Object subvalue = attributes.get(entryKey);
				String printableValue;

				// Certificates print through their own toString. Byte arrays print as hex for the
				// wwName and as decoded text otherwise, and any other value is cast to String.
				if (subvalue instanceof X509Certificate) {
					printableValue = ((X509Certificate) subvalue).toString();
				} else if (subvalue instanceof byte[]) {
					if (entryKey.equals(wwNameKey)) {
						printableValue = toHex((byte[]) subvalue);
					} else {
						// Uses the charset named in the string table, and falls back to the
						// platform default if decoding throws.
						try {
							printableValue = new String((byte[]) subvalue,
									stringTable[3]);
						} catch (Exception e) {
							printableValue = new String((byte[]) subvalue);
						}
					}
				} else {
					printableValue = (String) subvalue;
				}
				info += printableValue;
				if (control) {
					info += "\n";
				}
				process = false;
			}
		}

		// isDeleted, isUpdated and getTimeStamp declare KLMException, so the trailer lines are
		// skipped if any of them throws.
		try {
			if (control) {

				info += stringTable[2] + isDeleted() + "\n";

				info += stringTable[1] + isUpdated() + "\n";

				info += stringTable[0] + getTimeStamp() + "\n";
			}
		} catch (Exception e) {
		}

		if (control) {
			info += "\n";
			info += stringTable[6];
		}

		if (debug.isOn(stringTable[8])) {
			debug.exit(stringTable[8], logName, stringTable[7]);
		}
		return info;
	}

	@Override
	public boolean isValidEntryType(String key) {
		if (debug.isOn(stringTable[8])) {
			debug.entry(stringTable[8], logName, stringTable[10]);
		}

		// Accepts, ignoring case, exactly thirteen keys. extraKey is not among them, so setObject,
		// getObject and removeObject all refuse it. A null key is refused.
		if (key != null) {

			if (debug.isOn(stringTable[8])) {
				debug.exit(stringTable[8], logName, stringTable[10]);
			}
			return ((key.equalsIgnoreCase(serialNumberKey))
					|| (key.equalsIgnoreCase(wwNameKey))
					|| (key.equalsIgnoreCase(stringKey2))
					|| (key.equalsIgnoreCase(stringKey3))
					|| (key.equalsIgnoreCase(stringKey4))
					|| (key.equalsIgnoreCase(stringKey5))
 					|| (key.equalsIgnoreCase(labelKey))
					|| (key.equalsIgnoreCase(certificateKey))
					|| (key.equalsIgnoreCase(binaryKey))
					|| (key.equalsIgnoreCase(binaryKey2))
					|| (key.equalsIgnoreCase(textKey))
					|| (key.equalsIgnoreCase(dataKey))
					|| (key.equalsIgnoreCase(dataKey2))
			);
		}
		if (debug.isOn(stringTable[8])) {
			debug.exit(stringTable[8], logName, stringTable[10]);
		}

		return false;
	}

	/**
	 * Reads the sequence that exportData writes: a serial number at context tag 0, optional fields
	 * at tags 1 to 9 and 16 and 17, then timestamp, updated and deleted at 18 to 20, and a label
	 * or null at 21, with a null at 22 after a label. Each optional field is checked only in that
	 * order, so a field that arrives out of order is not read.
	 */
	private void parseDer(byte[] der) throws KLMException {
		if (debug.isOn(stringTable[8])) {
			debug.entry(stringTable[8], logName, stringTable[30]);
		}

		if (der == null) {
			throw new KLMException(stringTable[29]);
		}
		
		try {
			DerValue outerSeq = new DerValue(der);
			// Anything but a SEQUENCE at the top level is rejected before any field is read.
			if (outerSeq.getTag() != DerValue.tag_Sequence) {
				throw new KLMException(stringTable[28]);
			}
			// check SN
			DerValue derValue = outerSeq.getData().getDerValue();
			// Masking with 0x1f keeps the tag number and drops the class and constructed bits. For
			// example, a context-specific constructed tag 0 is 0xA0, which gives 0, and tag 6 is
			// 0xA6, which gives 6.
			if ((derValue.getTag() & 0x1f) != 0) {
				throw new KLMException(stringTable[27]);
			}
			byte[] sn = derValue.getData().getOctetString();
			if (sn == null) {
				throw new KLMException(stringTable[13]);
			}
			// The map is created only after the serial number is read, so a failure before this
			// point leaves attributes unset.
			attributes = new HashMap(INITIAL_CAPACITY);
			// setSN and the later setObject calls reset the timestamp and set updated. Tags 18 and
			// 19 are read afterwards, so the stored values replace those side effects.
			setSN(sn);
			
			// optional fields follow in ascending tag order
			derValue = outerSeq.getData().getDerValue();
			byte bt = derValue.getTag();
			if ((bt & 0x1f) == 1) {
				// check wwName
				byte[] wwName = derValue.getData().getOctetString();
				if (wwName != null) {
					setWWName(wwName);
				}
				//read next
				derValue = outerSeq.getData().getDerValue();
				bt = derValue.getTag();
			}
			if ((bt & 0x1f) == 2) {
				// check String2 
				String str2 = derValue.getData().getGeneralString();
				if (str2 != null)  {
					setObject(stringKey2, str2);
				}
				//read next
				derValue = outerSeq.getData().getDerValue();
				bt = derValue.getTag();
			}
			if ((bt & 0x1f) == 3) {
				// check String3 
				String str3 = derValue.getData().getGeneralString();
				if (str3 != null)  {
					setObject(stringKey3, str3);
				}
				//read next
				derValue = outerSeq.getData().getDerValue();
				bt = derValue.getTag();
			}
			if ((bt & 0x1f) == 4) {
				// check String4 
				String str4 = derValue.getData().getGeneralString();
				if (str4 != null)  {
					setObject(stringKey4, str4);
				}
				//read next
				derValue = outerSeq.getData().getDerValue();
				bt = derValue.getTag();
			}
			if ((bt & 0x1f) == 5) {
				// check String5 
				String str5 = derValue.getData().getGeneralString();
				if (str5 != null)  {
					setObject(stringKey5, str5);
				}
				//read next
				derValue = outerSeq.getData().getDerValue();
				bt = derValue.getTag();
			}
			// The octet string holds an encoded certificate, which is rebuilt through a
			// CertificateFactory whose type comes from the string table.
			if ((bt & 0x1f) == 6) {
				// check cert
				X509Certificate cert = null;
				byte[] certDer = null;
				if ((derValue.getTag() & 0x1f) == DerValue.tag_Null) {
					derValue.getData().getNull();
				}
				else {
					certDer = derValue.getData().getOctetString();
				}
				if (certDer != null) {
					CertificateFactory certFactory = CertificateFactory
							.getInstance(stringTable[26]);

					cert = (X509Certificate) certFactory
							.generateCertificate(new ByteArrayInputStream(
									certDer));
					setObject(certificateKey, cert);
				}
				//read next
				derValue = outerSeq.getData().getDerValue();
				bt = derValue.getTag();
			}
			if ((bt & 0x1f) == 7) {
				// check binaryKey 
				byte[] binaryDer = derValue.getData().getOctetString();
				if (binaryDer != null)  {
					setObject(binaryKey, binaryDer);
				}
				//read next
				derValue = outerSeq.getData().getDerValue();
				bt = derValue.getTag();
			}
			if ((bt & 0x1f) == 8) {
				// check binaryKey2 
				byte[] binaryDer2 = derValue.getData().getOctetString();
				if (binaryDer2 != null)  {
					setObject(binaryKey2, binaryDer2);
				}
				//read next
				derValue = outerSeq.getData().getDerValue();
				bt = derValue.getTag();
			}
			if ((bt & 0x1f) == 9) {
				// check textKey 
				String txt = derValue.getData().getGeneralString();
				if (txt != null)  {
					setObject(textKey, txt);
				}
				//read next
				derValue = outerSeq.getData().getDerValue();
				bt = derValue.getTag();
			}
			// Tag numbers 10 to 15 are not used on either side, so numbering resumes at 16 for the
			// data keys.
			if ((bt & 0x1f) == 16) {
				// check dataKey 
				byte[] dataDer = derValue.getData().getOctetString();
				if (dataDer != null)  {
					setObject(dataKey, dataDer);
				}
				//read next
				derValue = outerSeq.getData().getDerValue();
				bt = derValue.getTag();
			}
			if ((bt & 0x1f) == 17) {
				// check dataKey2 
				byte[] dataDer2 = derValue.getData().getOctetString();
				if (dataDer2 != null)  {
					setObject(dataKey2, dataDer2);
				}
				//read next
				derValue = outerSeq.getData().getDerValue();
				bt = derValue.getTag();
			}
			// This replaces the timestamp that setSN and setObject stamped during parsing with the
			// one that was stored.
			if ((bt & 0x1f) == 18) {
				// check timestamp 
				timeStamp = derValue.getData().getUTCTime();
				//read next
				derValue = outerSeq.getData().getDerValue();
				bt = derValue.getTag();
			}
			if ((bt & 0x1f) == 19) {
				// check if updated 
				updated = derValue.getData().getDerValue().getBoolean();
				//read next
				derValue = outerSeq.getData().getDerValue();
				bt = derValue.getTag();
			}
			if ((bt & 0x1f) == 20) {
				// check if deleted  
				deleted = derValue.getData().getDerValue().getBoolean();
				derValue = outerSeq.getData().getDerValue();
				bt = derValue.getTag();
			}
			// exportData writes tag 21 either as a label followed by tag 22, or as a bare null
			// with nothing after it.
			if ((bt & 0x1f) == 21) {
				//check if label 
				String label = null;
				DerInputStream derIn = derValue.getData();
				
				// For a null label no further element is read, so bt stays 21, the tag 22 check
				// below fails and parsing ends.
				if (derIn.peekByte() == DerValue.tag_Null) {
					derIn.getNull();
				}
				else {
					label = derIn.getGeneralString();
					derValue = outerSeq.getData().getDerValue(); 
					bt = derValue.getTag();
				}
				if (label != null) {
					setObject(labelKey, label);
				}
			}	
			if ((bt & 0x1f) == 22) {
				// trailing null marker
				derValue.getData().getNull();
			}	
		} catch (Throwable e) {
				// Any failure is wrapped, including a KLMException raised above and a past-the-end
				// read when the bytes stop early.
				e.printStackTrace();
				throw new KLMException(e);
		}
		
		if (debug.isOn(stringTable[8])) {
			debug.exit(stringTable[8], logName, stringTable[30]);
		}
	}
	
	/**
	 * Builds each field into its own inner stream and wraps it in a constructed context tag. All
	 * tagged fields are gathered in temp1, and temp1 is wrapped in one outer SEQUENCE.
	 */
	@Override
	public byte[] exportData () throws KLMException {
		if (debug.isOn(stringTable[8])) {
			debug.entry(stringTable[8], logName, stringTable[34]);
		}

		try {
			DerOutputStream out = new DerOutputStream();
			DerOutputStream temp1 = new DerOutputStream();
			
			DerOutputStream temp2 = new DerOutputStream();
			
			// There is no default for the serial number: an entry without one cannot be exported.
			if (attributes.containsKey(serialNumberKey)) {
				temp2.putOctetString((byte[])attributes
						.get(serialNumberKey));
			}
			else {
				throw new KLMException (stringTable[33]);
			}
			
			// createTag with the context class, constructed and number 0 gives 0xA0, the same
			// value parseDer masks back to 0.
			temp1.write( 
		                DerValue.createTag(DerValue.TAG_CONTEXT,true,(byte)0), 
		                temp2); 
			
			if (attributes.containsKey(wwNameKey)) {
				temp2 = new DerOutputStream();
				temp2.putOctetString((byte[])attributes
						.get(wwNameKey));
				temp1.write( 
						DerValue.createTag (DerValue.TAG_CONTEXT, true, (byte)1),	
						temp2);
			}
			
			if (attributes.containsKey(stringKey2)) {
				temp2 = new DerOutputStream();
				temp2.putGeneralString((String)attributes
						.get(stringKey2));
				temp1.write( 
						DerValue.createTag (DerValue.TAG_CONTEXT, true, (byte)2),	
						temp2);
			}
			
			if (attributes.containsKey(stringKey3)) {
				temp2 = new DerOutputStream();
				temp2.putGeneralString((String)attributes
						.get(stringKey3));
				temp1.write( 
						DerValue.createTag (DerValue.TAG_CONTEXT, true, (byte)3),	
						temp2);
			}
			
			if (attributes.containsKey(stringKey4)) {
				temp2 = new DerOutputStream();
				temp2.putGeneralString((String)attributes
						.get(stringKey4));
				temp1.write( 
						DerValue.createTag (DerValue.TAG_CONTEXT, true, (byte)4),	
						temp2);
			}
			
			if (attributes.containsKey(stringKey5)) {
				temp2 = new DerOutputStream();
				temp2.putGeneralString((String)attributes
						.get(stringKey5));
				temp1.write( 
						DerValue.createTag (DerValue.TAG_CONTEXT, true, (byte)5),	
						temp2);
			}
			
			X509Certificate cert;
			// The certificate is stored as its DER encoding inside an octet string. A null entry
			// is written as a DER null instead.
			if (attributes.containsKey(certificateKey)) {
				temp2 = new DerOutputStream();
				cert = (X509Certificate)attributes.get(certificateKey);
				
				if  (cert == null) {
					temp2.putNull();
				}
				else {
					temp2.putOctetString(cert.getEncoded());
				}
				temp1.write( 
						DerValue.createTag (DerValue.TAG_CONTEXT, true, (byte)6),	
						temp2);
			}
			if (attributes.containsKey(binaryKey)) {
				temp2 = new DerOutputStream();
				temp2.putOctetString((byte[])attributes
						.get(binaryKey));
				temp1.write( 
						DerValue.createTag (DerValue.TAG_CONTEXT, true, (byte)7),	
						temp2);
			}
			if (attributes.containsKey(binaryKey2)) {
				temp2 = new DerOutputStream();
				temp2.putOctetString((byte[])attributes
						.get(binaryKey2));
				temp1.write( 
						DerValue.createTag (DerValue.TAG_CONTEXT, true, (byte)8),	
						temp2);
			}
			if (attributes.containsKey(textKey)) {
				temp2 = new DerOutputStream();
				temp2.putGeneralString((String)attributes
						.get(textKey));
				temp1.write( 
						DerValue.createTag (DerValue.TAG_CONTEXT, true, (byte)9),	
						temp2);
			}
			if (attributes.containsKey(dataKey)) {
				temp2 = new DerOutputStream();
				temp2.putOctetString((byte[])attributes
						.get(dataKey));
				// Tag 16 becomes 0xB0, and 0xB0 masked with 0x1f is 16 again in parseDer.
				temp1.write( 
						DerValue.createTag (DerValue.TAG_CONTEXT, true, (byte)16),	
						temp2);
			}
			if (attributes.containsKey(dataKey2)) {
				temp2 = new DerOutputStream();
				temp2.putOctetString((byte[])attributes
						.get(dataKey2));
				temp1.write( 
						DerValue.createTag (DerValue.TAG_CONTEXT, true, (byte)17),	
						temp2);
			}
			
			// The timestamp, updated and deleted fields are written unconditionally, so the
			// next-element reads in parseDer always find something after the optional fields.
			temp2 = new DerOutputStream();
			temp2.putUTCTime(timeStamp);
			temp1.write( 
					DerValue.createTag (DerValue.TAG_CONTEXT, true, (byte)18),	
					temp2);
			
			temp2 = new DerOutputStream();
			temp2.putBoolean(updated);
			temp1.write( 
					DerValue.createTag (DerValue.TAG_CONTEXT, true, (byte)19),	
					temp2);
			
			temp2 = new DerOutputStream();
			temp2.putBoolean(deleted);
			temp1.write( 
					DerValue.createTag (DerValue.TAG_CONTEXT, true, (byte)20),	
					temp2);
			
			// The label is followed by a null at tag 22, which parseDer reads only on the label
			// branch.
			if (attributes.containsKey(labelKey)) {
				temp2 = new DerOutputStream();
				temp2.putGeneralString((String)(attributes.get(labelKey)));
				temp1.write( 
						DerValue.createTag (DerValue.TAG_CONTEXT, true, (byte)21),	
						temp2);
				
				// trailing null marker after the label
				temp2 = new DerOutputStream();
				temp2.putNull();
				temp1.write( 
						DerValue.createTag (DerValue.TAG_CONTEXT, true, (byte)22),	
						temp2);
	
				out.write (DerValue.tag_Sequence, temp1);
			}
			else {
				// Without a label, tag 21 carries a bare null and the sequence ends there.
				temp2 = new DerOutputStream();
				temp2.putNull();
				temp1.write( 
						DerValue.createTag (DerValue.TAG_CONTEXT, true, (byte)21),	
						temp2);
	
				out.write (DerValue.tag_Sequence, temp1);
			}
			
			if (debug.isOn(stringTable[8])) {
				debug.exit(stringTable[8], logName, stringTable[34]);
			}
			
			return out.toByteArray();
		}
		catch (Exception e) {
			// A value of the wrong type under a key fails its cast here and comes out as a
			// KLMException.
			throw new KLMException (e);
		}
	}
	
	/**
	 * Builds two characters per byte from a 16-character table, so the output is twice as long as
	 * the input. A null input gives null.
	 */
	private static String toHex (byte[] ba) {
		if (ba == null) return null;
		String hex = stringTable[39];
		StringBuffer buff=new StringBuffer();
			for ( int x=0; x<ba.length; x++ ) {
				// Masking with 0xff turns the signed byte into 0 to 255. For example, byte 0x3C is
				// 60, giving table positions 60/16 = 3 and 60%16 = 12.
				int b=ba[x] & 0xff;
				char char1=hex.charAt(b/16);
				char char2=hex.charAt(b%16);
				buff.append(char1);
				buff.append(char2);
			}
		return buff.toString();
	}

	/**
	 * Instance fields are set up after the static block has filled stringTable, so this lookup
	 * always sees the full table.
	 */
	private String logName = stringTable[21];
	private KMSDebug debug;

	private static final String[] stringTable;

	// XOR-decodes one entry of the obfuscated string table
	private static String decode(String s) {
		char[] crs = s.toCharArray();
		// The key depends on position modulo 5, so for example position 7 uses the same value as
		// position 2. The result is interned, so equal decoded strings are the same instance.
		int pos = 0;
		do {
			int key;
			switch (pos % 5) {
			case 0:
				key = 38;
				break;
			case 1:
				key = 54;
				break;
			case 2:
				key = 117;
				break;
			case 3:
				key = 123;
				break;
			default:
				key = 24;
				break;
			}
			crs[pos] = (char) (crs[pos] ^ key);
			pos++;
		} while (pos < crs.length);
		return new String(crs).intern();
	}

	static {
		certificateKey = decode("");
		stringKey5 = decode("");
		labelKey = decode("");
		dataKey2 = decode("");
		wwNameKey = decode("");
		binaryKey = decode("");
		dataKey = decode("");
		binaryKey2 = decode("");
		stringKey4 = decode("");
		extraKey = decode("");
		serialNumberKey = decode("");
		stringKey2 = decode("");
		stringKey3 = decode("");
		textKey = decode("");

		// The table holds 41 entries, indexed 0 to 40, and is assigned once to the final field
		// after every entry is filled.
		String[] strs = new String[41];
		strs[0] = decode("");
		strs[1] = decode("");
		strs[2] = decode("");
		strs[3] = decode("");
		strs[4] = decode("");
		strs[5] = decode("");
		strs[6] = decode("");
		strs[7] = decode("");
		strs[8] = decode("");
		strs[9] = decode("");
		strs[10] = decode("");
		strs[11] = decode("");
		strs[12] = decode("");
		strs[13] = decode("");
		strs[14] = decode("");
		strs[15] = decode("");
		strs[16] = decode("");
		strs[17] = decode("");
		strs[18] = decode("");
		strs[19] = decode("");
		strs[20] = decode("");
		strs[21] = decode("");
		strs[22] = decode("");
		strs[23] = decode("");
		strs[24] = decode("");
		strs[25] = decode("");
		strs[26] = decode("");
		strs[27] = decode("");
		strs[28] = decode("");
		strs[29] = decode("");
		strs[30] = decode("");
		strs[31] = decode("");
		strs[32] = decode("");
		strs[33] = decode("");
		strs[34] = decode("");
		strs[35] = decode("");
		strs[36] = decode("");
		strs[37] = decode("");
		strs[38] = decode("");
		strs[39] = decode("");
		strs[40] = decode("");
		stringTable = strs;
	}
}
