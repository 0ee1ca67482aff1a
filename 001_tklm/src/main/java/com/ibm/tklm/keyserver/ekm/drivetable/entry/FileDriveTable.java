/*
 * Keeps an in-memory drive table keyed by serial number and persists it as a sequence of
 * length-prefixed records, each a 4-byte big-endian length followed by the bytes from
 * DriveTableEntry.exportData. Every instance shares one static Hashtable of entries, filled by
 * loadData (replace) or importAll (merge) and read or edited through the get, has, add, update and
 * delete methods. Deletion is a soft mark kept in the table, so exportAll and importAll can carry
 * deletions across, while saveToFile leaves deleted records out. start must run first, because it
 * sets the debug instance that nearly every other method calls before doing any work.
 */
package com.ibm.tklm.keyserver.ekm.drivetable.entry;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.drivetable.DriveTableBackend;
import com.ibm.tklm.keyserver.ekm.drivetable.DriveTableEntry;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.security.AccessController;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

public class FileDriveTable extends DriveTableBackend {

	private static Vector entryList;
	/**
	 * Shared by all instances and keyed by the serial number decoded to a String, using the
	 * charset named by strings[13] or the platform default if that fails; soft-deleted entries
	 * stay in it.
	 */
	private static Hashtable entries;
	/**
	 * Holds the last value read from config under strings[1] by getFilePath; it is overwritten on
	 * every call.
	 */
	private static String configuredPath;
	/**
	 * Static and set only by start, so the most recent non-null config passed to any instance is
	 * used by getFilePath and by every entry this class creates.
	 */
	private static Config config;
	private Audit audit;
	/**
	 * Stays null until start assigns it, so calling any traced method before start fails on the
	 * first debug.isOn check.
	 */
	private KMSDebug debug;
	/**
	 * Assigned from the first decoded value in the static block, before the strings table is
	 * filled.
	 */
	public static final String TYPE_NAME;


	/**
	 * A 49-slot table of decoded text used for trace tags, method names, exception messages,
	 * config keys and file paths; code refers to it only by index.
	 */
	private static final String[] strings;

	static {
		// Each pass of the loop below decodes one string, then the switch stores it and moves to
		// the next slot: i starts at -1 for TYPE_NAME and then runs 0 to 48.
		String[] strings2 = new String[49];
		String typeName = null;
		int i = -1;
		String string = "";
		// The loop ends only through the labelled break in the default case, which is reached once
		// i is 48 and the last slot has been stored.
		decrypt: for (;;) {
			int i2 = 0;
			char[] cs = string.toCharArray();
			// each character is XORed with a five-value repeating key
			do {
				int key;
				switch (i2 % 5) {
				case 0:
					key = 0x30;
					break;
				case 1:
					key = 0x4a;
					break;
				case 2:
					key = 0x73;
					break;
				case 3:
					key = 0x48;
					break;
				default:
					key = 0xf;
					break;
				}
				cs[i2] = (char) (cs[i2] ^ key);
				i2++;
			} while (i2 < cs.length);
			String string2 = new String(cs).intern();
			// Every numbered case stores the decoded value at index i and moves i forward by one;
			// index 48 falls to default, which stores the final value and leaves the loop.
			switch (i) {
			default:
				strings2[i] = string2;
				break decrypt;
			case 6:
				strings2[i] = string2;
				string = "";
				i = 7;
				break;
			case 7:
				strings2[i] = string2;
				string = "";
				i = 8;
				break;
			case 8:
				strings2[i] = string2;
				string = "";
				i = 9;
				break;
			case 9:
				strings2[i] = string2;
				string = "";
				i = 10;
				break;
			case 5:
				strings2[i] = string2;
				string = "";
				i = 6;
				break;
			case 4:
				strings2[i] = string2;
				string = "";
				i = 5;
				break;
			case 3:
				strings2[i] = string2;
				string = "";
				i = 4;
				break;
			case 2:
				strings2[i] = string2;
				string = "";
				i = 3;
				break;
			case 1:
				strings2[i] = string2;
				string = "";
				i = 2;
				break;
			case 0:
				strings2[i] = string2;
				string = "";
				i = 1;
				break;
			case 10:
				strings2[i] = string2;
				string = "";
				i = 11;
				break;
			case 11:
				strings2[i] = string2;
				string = "";
				i = 12;
				break;
			case 12:
				strings2[i] = string2;
				string = "";
				i = 13;
				break;
			case 13:
				strings2[i] = string2;
				string = "";
				i = 14;
				break;
			case 14:
				strings2[i] = string2;
				string = "";
				i = 15;
				break;
			case 15:
				strings2[i] = string2;
				string = "";
				i = 16;
				break;
			case 16:
				strings2[i] = string2;
				string = "";
				i = 17;
				break;
			case 17:
				strings2[i] = string2;
				string = "";
				i = 18;
				break;
			case 18:
				strings2[i] = string2;
				string = "";
				i = 19;
				break;
			case 19:
				strings2[i] = string2;
				string = "";
				i = 20;
				break;
			case 20:
				strings2[i] = string2;
				string = "";
				i = 21;
				break;
			case 21:
				strings2[i] = string2;
				string = "";
				i = 22;
				break;
			case 22:
				strings2[i] = string2;
				string = "";
				i = 23;
				break;
			case 23:
				strings2[i] = string2;
				string = "";
				i = 24;
				break;
			case 24:
				strings2[i] = string2;
				string = "";
				i = 25;
				break;
			case 25:
				strings2[i] = string2;
				string = "";
				i = 26;
				break;
			case 26:
				strings2[i] = string2;
				string = "";
				i = 27;
				break;
			case 27:
				strings2[i] = string2;
				string = "";
				i = 28;
				break;
			case 28:
				strings2[i] = string2;
				string = "";
				i = 29;
				break;
			case 29:
				strings2[i] = string2;
				string = "";
				i = 30;
				break;
			case 30:
				strings2[i] = string2;
				string = "";
				i = 31;
				break;
			case 31:
				strings2[i] = string2;
				string = "";
				i = 32;
				break;
			case 32:
				strings2[i] = string2;
				string = "";
				i = 33;
				break;
			case 33:
				strings2[i] = string2;
				string = "";
				i = 34;
				break;
			case 34:
				strings2[i] = string2;
				string = "";
				i = 35;
				break;
			case 35:
				strings2[i] = string2;
				string = "";
				i = 36;
				break;
			case 36:
				strings2[i] = string2;
				string = "";
				i = 37;
				break;
			case 37:
				strings2[i] = string2;
				string = "";
				i = 38;
				break;
			case 38:
				strings2[i] = string2;
				string = "";
				i = 39;
				break;
			case 39:
				strings2[i] = string2;
				string = "";
				i = 40;
				break;
			case 40:
				strings2[i] = string2;
				string = "";
				i = 41;
				break;
			case 41:
				strings2[i] = string2;
				string = "";
				i = 42;
				break;
			case 42:
				strings2[i] = string2;
				string = "";
				i = 43;
				break;
			case 43:
				strings2[i] = string2;
				string = "";
				i = 44;
				break;
			case 44:
				strings2[i] = string2;
				string = "";
				i = 45;
				break;
			case 45:
				strings2[i] = string2;
				string = "";
				i = 46;
				break;
			case 46:
				strings2[i] = string2;
				string = "";
				i = 47;
				break;
			case 47:
				strings2[i] = string2;
				string = "";
				i = 48;
				break;
			// The first decoded value is kept for TYPE_NAME rather than the table, and decoding
			// continues at index 0.
			case -1:
				typeName = string2;
				string = "";
				i = 0;
				break;
			}
		}
		TYPE_NAME = typeName;
		strings = strings2;
	}

/**
 * Instance initializers run after the static block, so strings is already filled when this is
 * read.
 */
private String className=strings[30];

	/**
	 * Does nothing; configuration and the audit object reach this class only through start.
	 */
	@Override
	public void initialize(Config config, Audit audit) throws KLMException {}

	/**
	 * Builds a new entry bound to the shared config and this instance's audit without adding it to
	 * the table; the caller must pass it to addEntry to store it.
	 */
	@Override
	public DriveTableEntry createEntry(byte[] wwName, byte[] serialNum, Map attributes) throws KLMException {
if (debug.isOn(strings[4]))
	debug.entry(strings[4],className,strings[16]);
			DriveTableEntry entry = new DriveTableEntry(config, audit);
			entry.init(wwName, serialNum, attributes);
if (debug.isOn(strings[4]))
	debug.exit(strings[4],className,strings[16]);
			return entry;
	}

	/**
	 * Turns one record's bytes, as produced by exportData, back into an entry; used by loadData,
	 * importAll and readFromFile for each length-prefixed record.
	 */
	@Override
	public DriveTableEntry parseEntry(byte[] data) throws KLMException {
if (debug.isOn(strings[4]))
	debug.entry(strings[4],className,strings[16]);
		DriveTableEntry driveTable = new DriveTableEntry(config, audit);
		driveTable.init(data);
if (debug.isOn(strings[4]))
	debug.exit(strings[4],className,strings[16]);
		return driveTable;

	}

	/**
	 * Edits a stored entry in place: a non-null wwName replaces the stored one, and each attribute
	 * whose key passes isValidEntryType is set, or removed if its value is null; other keys are
	 * skipped without error.
	 */
	@Override
	public void updateEntry(byte[] wwName, byte[] serialNum, Map attributes) throws KLMException {
if (debug.isOn(strings[4]))
	debug.entry(strings[4],className,strings[33]);
		if (serialNum == null)
			throw new KLMException(strings[14]);

		// Same key derivation as in every other lookup here, so a serial number stored by addEntry
		// matches the one given here byte for byte.
		String key = null;
		try {
			key = new String(serialNum, strings[13]);
		} catch (Exception e) {
			key = new String(serialNum);
		}

		// A missing key throws strings[12], and a soft-deleted entry throws strings[34], so
		// updates cannot bring a deleted entry back; addEntry is the way to do that.
		if (entries.containsKey(key)) {
			DriveTableEntry dte = (DriveTableEntry) entries.get(key);
			if (dte.isDeleted())
				throw new KLMException(strings[34]);
			if (wwName != null)
				dte.setWWName(wwName);

			if (attributes != null) {
				Iterator iter = attributes.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry en = (Map.Entry) iter.next();
					if (dte.isValidEntryType((String) en.getKey())) {
						if (en.getValue() != null)
							dte.setObject((String) en.getKey(), en.getValue());
						else
							dte.removeObject((String) en.getKey());
					}
				}
			}
			// Removing and re-putting the same object leaves the table contents as they were; the
			// entry was already changed through dte above.
			entries.remove(key);
			entries.put(key, dte);
		} else
			throw new KLMException(strings[12]);
if (debug.isOn(strings[4]))
	debug.exit(strings[4],className,strings[33]);
	}

	/**
	 * Returns the stored entry for the serial number, or null when the key is absent or the
	 * attribute filter does not match; a null serial number throws strings[14].
	 */
	@Override
	public DriveTableEntry getEntry(byte[] serialNum, Map attributes) throws KLMException {
if (debug.isOn(strings[4]))
	debug.entry(strings[4],className,strings[15]);
		if (serialNum == null)
			throw new KLMException(strings[14]);

		String key = null;
		try {
			key = new String(serialNum, strings[13]);
		} catch (Exception e) {
			key = new String(serialNum);
		}

		if (entries.containsKey(key)) {
			boolean found = false;
			DriveTableEntry driveTable = (DriveTableEntry) entries.get(key);
			// Filter rule: keys that fail isValidEntryType are skipped, and every valid key must
			// match the stored value. A map with no valid keys, including an empty one, leaves
			// found false, so the result is null; a null map skips filtering.
			if (attributes != null) {
				Iterator iter = attributes.entrySet().iterator();
				found = false;
				while (iter.hasNext()) {
					Map.Entry en = (Map.Entry) iter.next();
					if (driveTable.isValidEntryType((String) en.getKey())) {
						// deepEquals compares array contents, so a byte[] attribute matches a
						// stored byte[] with the same bytes even when the two arrays are different
						// objects.
						if (Objects.deepEquals(en.getValue(), driveTable.getObject((String) en.getKey()))) {
							found = true;
							continue;
						}
						found = false;
						break;
					}
				}
				if (found == true)
					return driveTable;
				else
					return null;
			} else
			if (debug.isOn(strings[4]))
				debug.exit(strings[4],className,strings[15]);
			return driveTable;
		} else {
			return null;
		}
	}

	/**
	 * Stores a new entry under its serial number; a null entry throws strings[28] and a null
	 * serial number throws strings[27].
	 */
	@Override
	public void addEntry(DriveTableEntry entry) throws KLMException {
if (debug.isOn(strings[4]))
	debug.entry(strings[4],className,strings[29]);
		if (entry == null)
			throw new KLMException(strings[28]);
		if (entry.getSN() != null) {

			String key = null;
			try {
				key = new String(entry.getSN(), strings[13]);
			} catch (Exception e) {
				key = new String(entry.getSN());
			}

			// A live entry already stored under the key throws strings[26]. A soft-deleted one is
			// replaced, and the new entry is marked updated so that a later importAll elsewhere
			// can compare its timestamp with the stored entry's timestamp.
			if (entries.containsKey(key)) {
				DriveTableEntry temp = (DriveTableEntry) entries.get(key);
				if (temp.isDeleted()) {
					entries.remove(key);
					entry.setUpdated();
					entries.put(key, entry);
				} else {
					throw new KLMException(strings[26]);
				}
			} else {
				entries.put(key, entry);
			}

		} else
			throw new KLMException(strings[27]);
if (debug.isOn(strings[4]))
	debug.exit(strings[4],className,strings[29]);
	}

	/**
	 * Same matching rules as getEntry but returns a boolean; a null serial number gives false
	 * instead of throwing.
	 */
	@Override
	public boolean hasEntry(byte[] serialNum, Map attributes) throws KLMException {
if (debug.isOn(strings[4]))
	debug.entry(strings[4],className,strings[18]);
		if (serialNum == null)
			return false;

		String key = null;
		try {
			key = new String(serialNum, strings[13]);
		} catch (Exception e) {
			key = new String(serialNum);
		}

		if (entries.containsKey(key)) {
			boolean found = false;
			DriveTableEntry driveTable = (DriveTableEntry) entries.get(key);
			// As in getEntry, a non-null map with no keys valid for the entry leaves found false,
			// so the result is false.
			if (attributes != null) {
				Iterator iter = attributes.entrySet().iterator();
				found = false;
				while (iter.hasNext()) {
					Map.Entry en = (Map.Entry) iter.next();
					if (driveTable.isValidEntryType((String) en.getKey())) {
						if (Objects.deepEquals(en.getValue(), driveTable.getObject((String) en.getKey()))) {
							found = true;
							continue;
						}
						found = false;
						break;
					}
				}

				if (found == true)
					return true;
				else
					return false;
			} else
			if (debug.isOn(strings[4]))
				debug.exit(strings[4],className,strings[18]);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Attribute-only search is not done here; it returns null for any input.
	 */
	@Override
	public DriveTableEntry findEntry(Map attributes) throws KLMException {

		return null;
	}

	/**
	 * The enumeration walks the live shared table, including soft-deleted entries.
	 */
	@Override
	public Enumeration getEntries() throws KLMException {
if (debug.isOn(strings[4]))
	debug.entry(strings[4],className,strings[17]);
		if (entries != null) {
		if (debug.isOn(strings[4]))
			debug.exit(strings[4],className,strings[17]);
			return entries.elements();
		} else {
		if (debug.isOn(strings[4]))
			debug.exit(strings[4],className,strings[17]);
			return null;
		}
	}

	/**
	 * Soft delete: the entry is marked and kept under its key, so importAll can pass the deletion
	 * on and addEntry can later reuse the key; a null serial number returns quietly.
	 */
	@Override
	public void deleteEntry(byte[] serialNum) throws KLMException {
if (debug.isOn(strings[4]))
	debug.entry(strings[4],className,strings[11]);
		if (serialNum == null)
			return;

		String key = null;
		try {
			key = new String(serialNum, strings[13]);
		} catch (Exception e) {
			key = new String(serialNum);
		}

		// Absent keys throw strings[12], while deleting an entry that is already marked simply
		// marks it again.
		if (entries.containsKey(key)) {
			DriveTableEntry temp = (DriveTableEntry) entries.get(key);
			temp.setDeleted();
			entries.remove(key);
			entries.put(key, temp);
		} else
			throw new KLMException(strings[12]);
if (debug.isOn(strings[4]))
	debug.exit(strings[4],className,strings[11]);
	}

	/**
	 * Writes every entry, deleted ones included, as a 4-byte length from intToBytes followed by
	 * its exportData bytes; a 300-byte record starts with 00 00 01 2C. Any failure is wrapped in
	 * KLMException.
	 */
	@Override
	public byte[] exportAll() throws KLMException {
if (debug.isOn(strings[4]))
	debug.entry(strings[4],className,strings[32]);
		try {
			byte[] b;
			ByteArrayOutputStream ba_outstrm = new ByteArrayOutputStream();
			Enumeration e = entries.elements();
			while (e.hasMoreElements()) {
				DriveTableEntry dte = (DriveTableEntry) e.nextElement();
				b = dte.exportData();
				int l = b.length;
				byte[] len = intToBytes(l, 4);
				ba_outstrm.write(len);
				ba_outstrm.write(b);
			}
			if (debug.isOn(strings[4]))
				debug.exit(strings[4],className,strings[32]);
			return ba_outstrm.toByteArray();
		} catch (Exception e) {
			throw new KLMException(e);
		}
	}

	/**
	 * Merges records in the exportAll format into the shared table instead of replacing it; null
	 * data throws strings[9].
	 */
	@Override
	public void importAll(byte[] data) throws KLMException {
if (debug.isOn(strings[4]))
	debug.entry(strings[4],className,strings[44]);
		Hashtable temp;
		if (data == null)
			throw new KLMException(strings[9]);

		try {
			ByteArrayInputStream ba_instrm = new ByteArrayInputStream(data);
			byte[] b = null;
			Vector v = new Vector();
			// Reads a 4-byte length and then that many bytes per record. BigInteger reads the
			// prefix as signed big-endian, matching intToBytes for lengths that are not negative.
			while (ba_instrm.available() > 0) {
				byte[] temp1 = new byte[4];
				int n;
				ba_instrm.read(temp1, 0, temp1.length);
				n = (new BigInteger(temp1)).intValue();

				// A length larger than the whole buffer stops the import before any merge, so
				// nothing from this data reaches the table.
				if (n > data.length) {
		debug.trace(strings[4],className,strings[43],strings[42]);
					return;
				}

				b = new byte[n];
				ba_instrm.read(b);
				DriveTableEntry dte = parseEntry(b);
	if (debug.isOn(strings[4]))
		debug.trace(strings[4],className,strings[43],strings[41]+dte.toEntryString());
				v.add(dte);

			}
			temp = toHashtable(v);
		} catch (Exception e) {
			throw new KLMException(e);
		}

		// Merge rules per key: a new key is added unless it arrives deleted; an incoming deletion
		// marks the stored entry; an incoming updated entry replaces the stored one only when its
		// timestamp is later; in every other case the stored entry stays.
		if (temp != null) {
	if (debug.isOn(strings[4]))
		debug.trace(strings[4],className,strings[43],strings[40]);

			Enumeration keys = temp.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
	if (debug.isOn(strings[4]))
		debug.trace(strings[4],className,strings[43],strings[39]+key);
				if (!entries.containsKey(key)) {
					DriveTableEntry imported = (DriveTableEntry) temp.get(key);
					if (!imported.isDeleted())
						entries.put(key, imported);

				} else {
					DriveTableEntry imported = (DriveTableEntry) temp.get(key);
					DriveTableEntry old = (DriveTableEntry) entries.get(key);
					// The stored object is marked deleted in place rather than replaced, so its
					// other fields stay as they were locally.
					if (imported.isDeleted()) {
	if (debug.isOn(strings[4]))
		debug.trace(strings[4],className,strings[43],strings[38]);
						DriveTableEntry old1 = (DriveTableEntry) entries.get(key);
						old1.setDeleted();
						entries.remove(key);
						entries.put(key, old1);
					} else if (imported.isUpdated()) {
	if (debug.isOn(strings[4])) {
		debug.trace(strings[4],className,strings[43],strings[37]);
		debug.trace(strings[4],className,strings[43],strings[36]+old.getTimeStamp());
		debug.trace(strings[4],className,strings[43],strings[35]+imported.getTimeStamp());
	}
						if (imported.getTimeStamp().after(old.getTimeStamp())) {
							// replace the stored entry if the imported one is newer.
							entries.remove(key);
							entries.put(key, imported);
						}
					}
				}
			}
		}
if (debug.isOn(strings[4]))
	debug.exit(strings[4],className,strings[44]);

	}

	/**
	 * Parses records in the same format as importAll and swaps the whole shared table for the
	 * result, dropping what was there; as in importAll, a length prefix larger than the buffer
	 * returns early and leaves the table unchanged.
	 */
	@Override
	public void loadData(byte[] data) throws KLMException {
if (debug.isOn(strings[4]))
	debug.entry(strings[4],className,strings[8]);
		Hashtable temp;

		if (data == null)
			throw new KLMException(strings[9]);

		try {

			ByteArrayInputStream ba_instrm = new ByteArrayInputStream(data);
			byte[] b = null;
			Vector v = new Vector();
			while (ba_instrm.available() > 0) {
				byte[] temp1 = new byte[4];
				int n;
				ba_instrm.read(temp1, 0, temp1.length);
				n = (new BigInteger(temp1)).intValue();

				if (n > data.length) {
			debug.trace(strings[4],className,strings[7],strings[10]);
					return;
				}

				b = new byte[n];
				ba_instrm.read(b);
				v.add(parseEntry(b));
			}
			temp = toHashtable(v);
		} catch (Exception e) {
			throw new KLMException(e);
		}

		// toHashtable never returns null, so a successful parse replaces the table even when the
		// data yields no records.
		if (temp != null) {
			entries = temp;
		}
if (debug.isOn(strings[4]))
	debug.exit(strings[4],className,strings[8]);
	}

	/**
	 * Must be called before any other method: it sets debug and the shared config, then writes the
	 * table to disk if it holds at least one entry, so an empty table never overwrites the file.
	 */
	@Override
	public void start(Config config, Audit audit) throws KLMException {
		debug = KMSDebug.getInstance();

if (debug.isOn(strings[4]))
	debug.entry(strings[4],className,strings[24]);
		if (config != null)
			FileDriveTable.config = config;

		if (audit != null)
			this.audit = audit;

		try {
			// entries is never initialised in this class, so start relies on loadData having set
			// it first; otherwise the size check fails and the error is rethrown as KLMException.
			if (entries.size() >= 1) {
				saveToFile();
			}
		} catch (Exception e) {
			throw new KLMException(e.toString());
		}
if (debug.isOn(strings[4]))
	debug.exit(strings[4],className,strings[24]);
	}

	/**
	 * Persists the shared table through saveToFile when it holds at least one entry, with the same
	 * empty-table rule as start.
	 */
	@Override
	public void flush() throws KLMException {
if (debug.isOn(strings[4]))
	debug.entry(strings[4],className,strings[25]);
		try {
			if (entries.size() >= 1) {
				saveToFile();
			}
		} catch (Exception e) {
			throw new KLMException(e.toString());
		}
if (debug.isOn(strings[4]))
	debug.exit(strings[4],className,strings[25]);
	}

	/**
	 * Reads the file named by getFilePath as records of a 4-byte length, written by
	 * DataOutputStream.writeInt, followed by the entry bytes; returns null if the path is empty or
	 * the file is absent.
	 */
	private Vector readFromFile() throws KLMException {
if (debug.isOn(strings[4]))
	debug.entry(strings[4],className,strings[48]);
		try {
			String file = getFilePath();
			FileInputStream fis = null;

			File f = new File(file);
			if (!f.exists())
				return null;

			if (!file.equals("")) {
				fis = (FileInputStream) AccessController.doPrivileged(new FileInputAction(this, file));
			}

			if (fis == null)
				return null;

			DataInputStream dis = new DataInputStream(fis);
			byte[] temp = null;
			Vector v = new Vector();
			// available() here counts bytes left in the file, so the loop stops at end of file;
			// each readInt consumes the 4-byte big-endian prefix written by saveToFile.
			while (dis.available() >= 1) {
				int n = dis.readInt();
				temp = new byte[n];
				dis.read(temp);
				DriveTableEntry de = this.parseEntry(temp);
				v.add(de);
			}
			fis.close();
		if (debug.isOn(strings[4]))
			debug.exit(strings[4],className,strings[48]);
			return v;
		} catch (Exception e) {
			throw new KLMException(e.toString());
		}
	}

	/**
	 * Synchronized on this instance only, so two instances can still write at once. It writes live
	 * entries to the path plus strings[21], then deletes the target file and renames the new file
	 * onto it.
	 */
	private synchronized void saveToFile() throws KLMException {
if (debug.isOn(strings[4]))
	debug.entry(strings[4],className,strings[22]);
		try {
			String file = getFilePath();
			BufferedOutputStream fos = null;

			File tfile = null;
			File dfile = new File(file);

			tfile = new File(file + strings[21]);

            // If the temp file cannot be created and its parent directory is missing, the
            // directories are created and creation is tried once more; if the directory already
            // exists, the IOException is wrapped at once.
            if(!tfile.exists()) {
              try {
                tfile.createNewFile();
              } catch (IOException e) {
                File jtableDir = tfile.getAbsoluteFile().getParentFile();

                if (jtableDir.exists()) {
                   throw (KLMException) new KLMException().initCause(e);
                } else {
                  boolean jtableDirCreated = jtableDir.mkdirs();
                  if (!jtableDirCreated){
                      throw new KLMException(strings[20]+file+strings[19]);
                  }
                  try {
                    tfile.createNewFile();
                  } catch (IOException e1){
                     throw (KLMException) new KLMException().initCause(e1);
                  }
                }
              }
            }


			// The output stream comes from FileOutputAction under doPrivileged, so the file opens
			// with this code's own permissions rather than its callers'.
			fos = new BufferedOutputStream((FileOutputStream) AccessController.doPrivileged(new FileOutputAction(this, tfile.getPath())));
			Enumeration e = entries.elements();
			while (e.hasMoreElements()) {
				try {
					ByteArrayOutputStream ba_outstrm = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(ba_outstrm);
					DriveTableEntry dte = (DriveTableEntry) e.nextElement();
					// Deleted entries write no bytes, so soft deletes are dropped from disk while
					// they stay in memory.
					if (!dte.isDeleted()) {
						byte[] b = dte.exportData();
						dos.writeInt(b.length);
						dos.write(b);
					}
					fos.write(ba_outstrm.toByteArray());
					fos.flush();
				} catch (Exception ekm) {
					throw new KLMException(ekm);
				}
			}
			fos.close();
			// The old file is deleted before the rename because File.renameTo may fail when the
			// target exists on some platforms.
			if (dfile.exists()) {
				dfile.delete();
			}
			tfile.renameTo(dfile);

		} catch (Exception e) {
 		     	  throw new KLMException(strings[23]);
		}
if (debug.isOn(strings[4]))
	debug.exit(strings[4],className,strings[22]);
	}

	/**
	 * A configured value under strings[1] is parsed as a URL and its file part is returned, so a
	 * malformed URL returns null instead of falling back. With no configured value, the OS name
	 * from PathLookupAction chooses strings[6] when it starts with strings[0], and strings[2]
	 * otherwise.
	 */
	private String getFilePath() throws Exception {

if (debug.isOn(strings[4]))
	debug.entry(strings[4],className,strings[3]);

		String filePath;

		try {
			String path = null;
			// check the config file to get the file path.
			configuredPath = (String) config.get(strings[1]);
			if (configuredPath != null) {
				try {
					URL url = new URL(configuredPath);
					path = url.getFile();
					return path;
				} catch (Exception e) {
					return null;
				}
			}
			if (path != null) {
				File f = new File(path);
				if (f.exists()) {
					return path;
				}
			}

			// The system lookup runs under doPrivileged so that callers without permission can
			// still reach it.
			String osName = (String) AccessController.doPrivileged(new PathLookupAction(this));
			if (osName.startsWith(strings[0]))
				path = strings[6];
			else if (osName.startsWith(strings[5]))
				path = strings[2];
			else
				path = strings[2];

			filePath = path;
		} catch (Exception e) {
			throw e;
		}
if (debug.isOn(strings[4]))
	debug.exit(strings[4],className,strings[3]);
		return filePath;
	}

	/**
	 * Keys each entry by its decoded serial number. Duplicate serial numbers keep only the last
	 * entry in the Vector, and a null Vector gives an empty table.
	 */
	private Hashtable toHashtable(Vector v) throws KLMException {
if (debug.isOn(strings[4]))
	debug.entry(strings[4],className,strings[45]);
		Hashtable h = new Hashtable();

		if (v == null)
			return h;

		for (int i = 0; i < v.size(); i++) {
			DriveTableEntry e = (DriveTableEntry) v.elementAt(i);

			String key = null;
			try {
				key = new String(e.getSN(), strings[13]);
			} catch (Exception ex) {
				key = new String(e.getSN());
			}
if (debug.isOn(strings[4]))
	debug.trace(strings[4],className,strings[47],strings[46]+key);

			h.put(key, e);
		}

if (debug.isOn(strings[4]))
	debug.exit(strings[4],className,strings[45]);
		return h;
	}

	/**
	 * Writes i as an unsigned big-endian value into length bytes, padded with leading zeros; a
	 * value needing more bytes throws strings[31]. A negative int has eight hex digits, so it
	 * fills all four bytes when length is 4.
	 */
	static byte[] intToBytes(int i, int length) throws KLMException {
		byte[] b = new byte[length];
		int left = 0, right = 0;

		String s = Integer.toHexString(i);

		// Hex digits are taken in pairs, so an odd count gets a leading zero: 300 is "12c", which
		// becomes "012c", or two bytes.
		if (s.length() % 2 == 1)
			s = "0" + s;

		if (s.length() / 2 > length)
			throw new KLMException(strings[31]);

		// Right-aligns the bytes: with length 4 and two bytes of hex, writing starts at index 2.
		int index = length - (s.length() / 2);

		// j moves two digits per pass, so j / 2 is the byte offset. For "012c" the first pass
		// stores 0x01 at b[2], the second stores 0x2C at b[3], giving 00 00 01 2C.
		for (int j = 0; j < s.length(); j++) {
			left = Character.digit(s.charAt(j), 16) << 4;
			j++;
			right = Character.digit(s.charAt(j), 16);
			b[index + j / 2] = (byte) (left | right);
		}
		return b;
	}
}
