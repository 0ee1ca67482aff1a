/*
 * Gives process-wide, synchronized access to drive table storage by forwarding each operation to a
 * DriveTableBackend, whose class is named by a decoded constant and created by reflection.
 * getInstance stores the Config and Audit in static fields before building the single instance,
 * and the constructor reads them to initialize the backend. Every public instance method is
 * synchronized, so calls made through this object reach the backend one at a time. shutdown closes
 * the backend and clears the singleton, so the next getInstance builds a new one with the Config
 * and Audit passed at that time.
 */
package com.ibm.tklm.keyserver.ekm.drivetable;

/**
 * Abstracts the operations of interacting with the Drive Table entries.
 */
public class DriveTable {

	/**
	 * Fully qualified name of the backend class, decoded at class load.
	 */
	private static final String className;
	static {
		className = decode("");
	}
	private DriveTableBackend delegate = null;

	/**
	 * Set by getInstance and read by the constructor and init(); refresh leaves them unchanged.
	 */
	private static com.ibm.tklm.common.config.Config conf = null;
	private static com.ibm.tklm.common.audit.Audit audit = null;
	private static DriveTable instance = null;

	private DriveTable(String dbClass) throws com.ibm.tklm.common.exception.KLMException {
		this.delegate = loadDriveTable(dbClass);
		// Runs after the backend is loaded; if loading or init throws, instance stays null and the
		// next getInstance tries again.
		this.init(conf, audit);
	}

	public synchronized static DriveTable getInstance(com.ibm.tklm.common.config.Config c, com.ibm.tklm.common.audit.Audit a, String configFileName)
			throws com.ibm.tklm.common.exception.KLMException {
		// After the first success, later calls return the same instance and their arguments are
		// not applied.
		if (instance != null)
			return instance;
		else {
			String dbClass = className;
			// These must be assigned before the constructor runs, because the constructor passes
			// them to init.
			conf = c;
			audit = a;
			instance = new DriveTable(dbClass);
			return instance;
		}
	}

	public synchronized void init() throws com.ibm.tklm.common.exception.KLMException {
		// Re-initializes the backend with the Config and Audit saved by getInstance.
		this.delegate.init(conf, audit);
	}

	public synchronized void init(com.ibm.tklm.common.config.Config c, com.ibm.tklm.common.audit.Audit a)
			throws com.ibm.tklm.common.exception.KLMException {
		this.delegate.init(c, a);
	}

	public synchronized DriveTableEntry createDriveEntry(byte[] wwname, byte[] sn, java.util.Map keyVault)
			throws com.ibm.tklm.common.exception.KLMException {
		return this.delegate.createEntry(wwname, sn, keyVault);
	}

	public synchronized DriveTableEntry createDriveEntry(byte[] entry) throws com.ibm.tklm.common.exception.KLMException {
		return this.delegate.createEntry(entry);
	}

	public synchronized java.util.Enumeration fetchAllDriveEntries() throws com.ibm.tklm.common.exception.KLMException {
		return delegate.fetchAll();
	}

	public synchronized void deleteDriveEntry(byte[] serialNumber) throws com.ibm.tklm.common.exception.KLMException {
		this.delegate.delete(serialNumber);
	}

	public synchronized byte[] export() throws com.ibm.tklm.common.exception.KLMException {
		return this.delegate.export();
	}

	public synchronized void mergeTable(byte[] inputTable) throws com.ibm.tklm.common.exception.KLMException {
		this.delegate.merge(inputTable);
	}

	public synchronized void overrideTable(byte[] inputTable) throws com.ibm.tklm.common.exception.KLMException {
		this.delegate.override(inputTable);
	}

	public synchronized void refresh(com.ibm.tklm.common.config.Config c, com.ibm.tklm.common.audit.Audit a)
			throws com.ibm.tklm.common.exception.KLMException {
		// The new Config and Audit go only to the backend; the static copies used by init() keep
		// their old values.
		this.delegate.refresh(c, a);
	}

	//** DB close - drive table release
	public synchronized void shutdown() throws com.ibm.tklm.common.exception.KLMException {
		this.delegate.shutdown();
		// Clearing the singleton after the backend shuts down lets getInstance create a fresh one.
		instance = null;
	}

	//******* Client convenience interfaces **********//

	public synchronized com.ibm.tklm.keyserver.ekm.drivetable.DriveTableEntry fetchDriveEntry(byte[] WW_NAME, java.util.Map keyVault)
			throws com.ibm.tklm.common.exception.KLMException {
		return this.delegate.fetch(WW_NAME, keyVault);
	}

	/**
	 * Saves an entry in the DriveTable.
	 */
	public synchronized void saveDriveEntry(DriveTableEntry entry) throws com.ibm.tklm.common.exception.KLMException {
		this.delegate.save(entry);
	}

	public synchronized boolean driveExists(byte[] WW_NAME, java.util.Map keyVault) throws com.ibm.tklm.common.exception.KLMException {
		return this.delegate.exists(WW_NAME, keyVault);
	}

	private DriveTableBackend loadDriveTable(String dbClass) throws com.ibm.tklm.common.exception.KLMException {
		try {
			return loadClass(dbClass);
		} catch (Exception e) {
			// Any reflection failure, such as a missing class or one that is not a
			// DriveTableBackend, is rethrown as a KLMException that carries only the exception's
			// text.
			throw new com.ibm.tklm.common.exception.KLMException(e.toString());
		}
	}

	public synchronized void modifyDriveEntry(byte[] attribute, byte[] value, java.util.Map keyVault)
			throws com.ibm.tklm.common.exception.KLMException {
		this.delegate.modify(attribute, value, keyVault);
	}

	public synchronized com.ibm.tklm.keyserver.ekm.drivetable.DriveTableEntry queryDriveEntry(java.util.Map keyVault)
			throws com.ibm.tklm.common.exception.KLMException {
		return this.delegate.query(keyVault);
	}

	private DriveTableBackend loadClass(String converterClass) throws Exception {
		DriveTableBackend converterClassObject = null;

		Class converterClassLoaded = null;
		ClassLoader loader = null;

		if (loader == null) {
			// Class.forName resolves the name through this class's loader, and newInstance needs
			// an accessible no-argument constructor.
			converterClassLoaded = Class.forName(converterClass);
		} else {
			converterClassLoaded = loader.loadClass(converterClass);
		}

		converterClassObject = (DriveTableBackend) converterClassLoaded.newInstance();
		return converterClassObject;
	}

	// Decodes an obfuscated string constant
	private static String decode(String s1) {
		// XORs each character with one of five key characters chosen by index mod 5, then returns
		// the interned string.
		char ac[] = s1.toCharArray();
		int i1 = 0;
		for (int j1 = ac.length; i1 < j1; i1++) {
			char c1;
			switch (i1 % 5) {
			case 0:
				c1 = '\005';
				break;

			case 1:
				c1 = '>';
				break;

			case 2:
				c1 = '\031';
				break;

			case 3:
				c1 = '\b';
				break;

			default:
				c1 = '\022';
				break;
			}
			ac[i1] = (char) (ac[i1] ^ c1);
		}
		return new String(ac).intern();
	}

}
