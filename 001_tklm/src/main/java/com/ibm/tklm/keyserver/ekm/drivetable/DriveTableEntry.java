/*
 * Presents a drive table entry whose behaviour comes from another BaseDriveTableEntry created by
 * reflection. The constructor rejects a null Config or Audit, reads the implementation class name
 * from the Config under the key settings[2], falls back to settings[1] when that is absent, and
 * loads the class. Every overridden method then forwards its arguments and result unchanged to
 * that delegate. Apart from inherited members, this object holds only the delegate reference.
 */
package com.ibm.tklm.keyserver.ekm.drivetable;

import java.util.Date;

/**
 * Models a Drive Table entry by delegating to a dynamically loaded implementation.
 */
public class DriveTableEntry extends com.ibm.tklm.keyserver.ekm.drivetable.BaseDriveTableEntry {

	/**
	 * Set once in the constructor and never null after a successful construction, because
	 * loadClass either returns a new instance or throws.
	 */
	private BaseDriveTableEntry delegate = null;

	public DriveTableEntry(com.ibm.tklm.common.config.Config c, com.ibm.tklm.common.audit.Audit a) throws com.ibm.tklm.common.exception.KLMException {
		// Audit is only checked for null here; it is neither stored nor passed to the delegate.
		if (c == null)
			throw new com.ibm.tklm.common.exception.KLMException(settings[0]);
		else if (a == null)
			throw new com.ibm.tklm.common.exception.KLMException(settings[3]);
		else {
			// If the Config holds a non-String value under this key, the cast throws
			// ClassCastException, which is not wrapped in a KLMException.
			String entryClass = (String) c.get(settings[2]);
			if (entryClass == null)
				entryClass = settings[1];
			delegate = loadDriveTableEntry(entryClass);
		}
	}

	@Override
	public String toEntryString() throws com.ibm.tklm.common.exception.KLMException {
		return delegate.toEntryString();
	}

	@Override
	public String toEntryString(boolean tabSeparated) throws com.ibm.tklm.common.exception.KLMException {
		return delegate.toEntryString(tabSeparated);
	}

	@Override
	public void init(byte[] wwname, byte[] sn, java.util.Map keyVault) throws com.ibm.tklm.common.exception.KLMException {
		// This form passes a drive name, a serial number and a key vault; the other init passes a
		// single byte array entry.
		delegate.init(wwname, sn, keyVault);
	}

	@Override
	public void init(byte[] entry) throws com.ibm.tklm.common.exception.KLMException {
		delegate.init(entry);
	}

	private BaseDriveTableEntry loadDriveTableEntry(String dteClass) throws com.ibm.tklm.common.exception.KLMException {
		try {
			return loadClass(dteClass);
		} catch (Exception e) {
			// Reflection failures are rethrown as a KLMException that carries only the exception's
			// text.
			throw new com.ibm.tklm.common.exception.KLMException(e.toString());
		}
	}

	private BaseDriveTableEntry loadClass(String dteClass) throws Exception {
		BaseDriveTableEntry dteClassObject = null;

		Class dteClassLoaded = null;
		ClassLoader loader = null;

		if (loader == null) {
			// Class.forName uses this class's loader; the named class needs an accessible
			// no-argument constructor and must extend BaseDriveTableEntry, or the cast throws
			// ClassCastException.
			dteClassLoaded = Class.forName(dteClass);
		} else {
			dteClassLoaded = loader.loadClass(dteClass);
		}

		dteClassObject = (BaseDriveTableEntry) dteClassLoaded.newInstance();
		return dteClassObject;
	}

	@Override
	public byte[] getWWName() throws com.ibm.tklm.common.exception.KLMException {
		return delegate.getWWName();
	}

	@Override
	public void setWWName(byte[] wwn) throws com.ibm.tklm.common.exception.KLMException {
		delegate.setWWName(wwn);
	}

	@Override
	public byte[] getSN() throws com.ibm.tklm.common.exception.KLMException {
		return delegate.getSN();
	}

	@Override
	public void setSN(byte[] sn) throws com.ibm.tklm.common.exception.KLMException {
		delegate.setSN(sn);
	}

	@Override
	public boolean isUpdated() throws com.ibm.tklm.common.exception.KLMException {
		return delegate.isUpdated();
	}

	@Override
	public boolean isDeleted() throws com.ibm.tklm.common.exception.KLMException {
		return delegate.isDeleted();
	}

	//** Tombstone entry
	@Override
	public void setDeleted() throws com.ibm.tklm.common.exception.KLMException {
		delegate.setDeleted();
	}

	/**
	 * Return true if the value passed into this method matches the object
	 * represented by this drivetable entry attribute field
	 * 
	 * @param attribute
	 * @param value Represents the value passed in by the client
	 */
	@Override
	public boolean equalsEntry(String attribute, Object value) throws com.ibm.tklm.common.exception.KLMException {
		return delegate.equalsEntry(attribute, value);
	}

	@Override
	public Object getObject(String attribute) throws com.ibm.tklm.common.exception.KLMException {
		return delegate.getObject(attribute);
	}

	@Override
	public void setObject(String key, Object val) throws com.ibm.tklm.common.exception.KLMException {
		delegate.setObject(key, val);
	}

	@Override
	public void removeObject(String key) throws com.ibm.tklm.common.exception.KLMException {
		delegate.removeObject(key);
	}

	/**
	 * Return the time stamp of this DT entry.
	 */
	@Override
	public Date getTimeStamp() throws com.ibm.tklm.common.exception.KLMException {
		return delegate.getTimeStamp();
	}

	@Override
	public boolean isValidEntryType(String type) throws com.ibm.tklm.common.exception.KLMException {
		return delegate.isValidEntryType(type);
	}

	@Override
	public byte[] exportData() throws com.ibm.tklm.common.exception.KLMException {
		return delegate.exportData();
	}

	/**
	 * Marks this entry as updated.
	 */
	@Override
	public void setUpdated() throws com.ibm.tklm.common.exception.KLMException {
		delegate.setUpdated();
	}

	/**
	 * Four strings decoded at class load: the messages for a null Config (0) and a null Audit (3),
	 * the default entry class (1) and the Config key that names it (2).
	 */
	private static final String settings[];
	static {
		String[] decoded = new String[4];
		decoded[0] = decode("");
		decoded[1] = decode("");
		decoded[2] = decode("");
		decoded[3] = decode("");
		settings = decoded;
	}

	// Decodes an obfuscated string constant
	private static String decode(String s2) {
		// XORs each character with one of five key characters chosen by index mod 5 and interns
		// the result, so equal decoded strings share one instance.
		char ac[] = s2.toCharArray();
		int j2 = 0;
		for (int k2 = ac.length; j2 < k2; j2++) {
			char c2;
			switch (j2 % 5) {
			case 0:
				c2 = 'J';
				break;

			case 1:
				c2 = 'y';
				break;

			case 2:
				c2 = '+';
				break;

			case 3:
				c2 = ')';
				break;

			default:
				c2 = '-';
				break;
			}
			ac[j2] = (char) (ac[j2] ^ c2);
		}
		return (new String(ac)).intern();
	}

}
