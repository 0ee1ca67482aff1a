/*
 * Loads Java KeyStore objects described by keystore records from the key store service, and builds
 * SSL key and trust managers from them. Everything is cached in static tables, so repeated calls
 * for the same target or keystore reuse earlier results. A target type (tape, admin or listener)
 * selects configuration property names, and initProp resolves those to a keystore name.
 * loadKeyStoreByName then fetches the record, opens the keystore according to its type (PKCS#11
 * hardware, RACF stream, or URL/file) and caches it under both its UUID and its name.
 * loadKeyManagers needs a password on its first call for a target and also fills the trust manager
 * cache for that target; reloadKeyStore works only on a keystore that was already loaded.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.crypto.pkcs11impl.provider.IBMPKCS11Impl;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.keystore.TKLMKeyManager;
import com.ibm.tklm.common.keystore.TKLMTrustManager;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKeyStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.Security;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

public class KeyStoreLoader {
	private static KMSDebug debug = APIUtil.getDebug();

	/**
	 * Created lazily by getInstance and reset to null by removeAll; the caches below are static,
	 * so they outlive any one instance.
	 */
	private static KeyStoreLoader instance = null;
	/**
	 * Loaded KeyStore objects keyed by the keystore record's UUID; filled by loadKeyStoreByName
	 * and read by loadTrustStore, getKeyStoreObj and storeKeyStoreByName.
	 */
	static private Hashtable ksMap = new Hashtable(3);
	/**
	 * The same KeyStore objects keyed by the name passed to loadKeyStoreByName, so getKeyStoreObj
	 * can find them without a service lookup.
	 */
	static private Hashtable ksMapName = new Hashtable(3);
	/**
	 * Trust manager arrays keyed by target type; filled by loadTrustManagers and also, as a side
	 * effect, by loadKeyManagers.
	 */
	static private Hashtable tmList = new Hashtable(1);
	/**
	 * Key manager arrays keyed by target type; an entry is added only after the SSL certificate
	 * alias was found and the keystore loaded.
	 */
	static private Hashtable kmList = new Hashtable(1);

	private ConfigServiceImpl configService = new ConfigServiceImpl();
	private KeyStoreServiceImpl keyStoreService = new KeyStoreServiceImpl();

	/**
	 * loadKeyStoreByName stores records here by UUID together with the password that opened them,
	 * and loadTrustStore also stores the record under the trust store name; a UUID entry marks a
	 * keystore as loaded for reloadKeyStore, getKLMKeyStore and storeKeyStoreByName.
	 */
	private static Map klmKSMap = new Hashtable(); // <KeyStoreUUID, KLMKeyStore obj>


	/**
	 * Target type names; every comparison against them ignores case.
	 */
	static final public String ADMIN_KEYSTORE = "AdminKS";
	static final public String LISTENER_KEYSTORE = "ListKS";
	static final public String TAPEDRIVE_KEYSTORE = "TapeKS";
	


	/**
	 * Configuration property names; initProp retries each one without its first dotted prefix, so
	 * "Admin.ssl.keystore.name" falls back to "ssl.keystore.name".
	 */
	final static String ADMIN_KS_NAME = "Admin.ssl.keystore.name";
	final static String ADMIN_KS_TYPE = "Admin.ssl.keystore.type";
	final static String ADMIN_KS_PASSWORD = "Admin.ssl.keystore.password";
	final static String ADMIN_TS_NAME = "Admin.ssl.truststore.name";
	final static String ADMIN_TS_TYPE = "Admin.ssl.truststore.type";
	final static String TRANSPORT_KS_NAME = "TransportListener.ssl.keystore.name";
	final static String TRANSPORT_KS_TYPE = "TransportListener.ssl.keystore.type";
	final static String TRANSPORT_KS_PASSWORD = "TransportListener.ssl.keystore.password";
	final static String TRANSPORT_TS_NAME = "TransportListener.ssl.truststore.name";
	final static String TRANSPORT_TS_TYPE = "TransportListener.ssl.truststore.type";
	final static String TAPE_KS_PROVIDER= "config.keystore.provider";
	final static String TAPE_KS_TYPE = "config.keystore.type";
	final static String TAPE_KS_FILE = "config.keystore.name";
	final static String TAPE_KS_PASSWORD = "config.keystore.password";
	final static String SSL_CERT_ALIAS = "config.keystore.ssl.certalias";
	private static String className = KeyStoreLoader.class.getName();

	private KeyStoreLoader() throws KLMException {
	}

	static public KeyStoreLoader getInstance() throws KLMException {
		if (instance != null)
			return instance;
		instance = new KeyStoreLoader();
		return instance;
	}

	/**
	 * Returns cached key managers for the target if present. Otherwise a password is required, and
	 * the configured SSL alias must match at least one certificate before the keystore is loaded.
	 */
	public KeyManager[] loadKeyManagers(String trgetType, char[] paswd)
			throws KLMException {

		String methodName = "loadKeyManagers";
		debug.entry("klmapi", className, methodName);

		try {
			// check to see if we have already loaded the keymanagers
			Object obj = kmList.get(trgetType);
			if (obj != null) {
				debug.trace("klmapi", className, methodName,"found in list " + trgetType);
				KeyManager[] keymanager = (KeyManager[]) obj;
				return keymanager;

			} else if (paswd == null) {
				// cannot be done without password
				debug.trace("klmapi", className, methodName, "Error: No paswd to load KeyManagers");
				// A null return, not an exception, tells the caller that nothing is cached and no
				// password was given.
				return null;

			}
			// get configured SSL Certificate alias
			String certAlias = (String)configService.getAttributeValue(SSL_CERT_ALIAS);
			debug.trace("klmapi", className, methodName, "ssl certAlias "
					+ certAlias);
			if (certAlias == null) {
				debug.trace("klmapi", className, methodName, "Error: No SSL cert alias defined in the config file");
				throw new KLMException("CTGKM3082E");
			}
			debug.trace("klmapi", className, "loadKeymanagers", "certAlias is not null");
			CertificateOperationServiceImpl certService = new CertificateOperationServiceImpl();
			KLMCertificate klmCert = new KLMCertificate();
			klmCert.setAlias(certAlias);
			// The search template combines the alias with the SSL device type, so a certificate
			// with this alias held for another device type does not count.
			klmCert.setDeviceType(KLMDeviceType.DefaultDeviceType.SSL.ordinal());
			Collection<KLMCertificate> certificates =  certService.searchCertificates(klmCert);
			// Check whether certificate is found with the configured cert alias and configured for SSL
			if (certificates == null || certificates.isEmpty()) {
				debug.trace("klmapi", className, methodName, "Error: No SSL server certificate defined with alias "+certAlias);
				throw new KLMException("CTGKS0071E", new Object[] {certAlias});
			}
			debug.trace("klmapi", className,methodName, "loading " + trgetType);
			KeyStore ks = null;
			try {
				// load the keystore for the specified target type
				ks = loadKeyStore(trgetType, paswd, false);

				TKLMKeyManager tkmList[] = new TKLMKeyManager[1];

				// The key manager and the trust manager are built from the same keystore and
				// cached under the target type. A later loadTrustManagers call for this target
				// therefore returns this trust manager instead of reading a separate trust store.
				tkmList[0] = new TKLMKeyManager(ks, paswd, certAlias);
				kmList.put(trgetType, tkmList);
				TKLMTrustManager tmArr[] = new TKLMTrustManager[1];
				tmArr[0] = new TKLMTrustManager(ks);
				tmList.put(trgetType, tmArr);

				return tkmList;

			} catch (Exception e) {
				debug.trace("klmapi", className, methodName, e);

				// Keeps the original exception as the cause and reuses its message when it has
				// one.
				String msg = e.getLocalizedMessage();
				if (msg == null)
					throw (KLMException) new KLMException().initCause(e);

				throw (KLMException) new KLMException(msg).initCause(e);
			}
		} catch (KLMException e) {
			// KLMExceptions from the checks above pass through unchanged rather than being wrapped
			// again by the general handler.
			throw e;

		} catch (Exception e) {
			e.printStackTrace();
			debug.trace("klmapi", className, methodName, e);
			throw new KLMException(e);
		}

	}

	public TrustManager[] loadTrustManagers(String trgetType) throws KLMException {

		Object obj = tmList.get(trgetType);
		if (obj != null) {
			debug.trace("klmapi", className , "loadTrustManagers", "found " + trgetType);
			TrustManager[] tm = (TrustManager[]) obj;
			return tm;

		}
		debug.trace("klmapi", className , "loadTrustManagers", "load " + trgetType);

		// An unknown target throws here before anything is cached.
		KeyStore ks = loadTrustStore(trgetType);
		TKLMTrustManager tmArr[] = null;
		try {
			tmArr = new TKLMTrustManager[1];
			tmArr[0] = new TKLMTrustManager(ks);
			tmList.put(trgetType, tmArr);
		} catch (Exception e) {
			debug.trace("klmapi", className , "loadTrustManagers", e);
			throw (KLMException) new KLMException().initCause(e);
		}
		return tmArr;

	}

	/**
	 * Maps the target type to the properties naming its trust store. The tape target uses the same
	 * name property as its keystore, so its trust store is that keystore itself.
	 */
	public KeyStore loadTrustStore(String targetType) throws KLMException {

		KeyStore trust = null;
		if (targetType.equalsIgnoreCase(TAPEDRIVE_KEYSTORE)) {
			trust = loadTrustStore(TAPE_KS_FILE, TAPE_KS_TYPE);

		} else if (targetType.equalsIgnoreCase(ADMIN_KEYSTORE)) {
			trust = loadTrustStore(ADMIN_TS_NAME, ADMIN_TS_TYPE);

		} else if (targetType.equalsIgnoreCase(LISTENER_KEYSTORE)) {
			trust = loadTrustStore(TRANSPORT_TS_NAME, TRANSPORT_TS_TYPE);

		} else
			throw new KLMException("Unexpected target");
		return trust;
	}

	private KeyStore loadTrustStore(String propName, String propTypeName)
			throws KLMException {
		debug.entry("klmapi", className , "loadTrustStore", new Object[] { propName });
		String trustFile = null;
		// get trust store name from the configuration
		trustFile = initProp(propName);
		
		if (trustFile == null)
			throw new KLMException("Must specify trust store name");
		String trustFileType = null;
		KLMKeyStore ks = null;
		try {
			// The record is read from the service on every call, then stored in klmKSMap under the
			// trust store name.
			ks = keyStoreService.getKeyStoreByName(trustFile);
			if(ks == null)
				throw new KLMException("No KeyStore found in DB");
			klmKSMap.put(trustFile, ks);
			
		} catch (KLMException e) {
			debug.trace("klmapi", className , "loadTrustStore", e);
			throw new KLMException(e);

		}

		KLMKeyStore ksObj = (KLMKeyStore) klmKSMap.get(trustFile);
		trustFileType = ksObj.getKeyStoreType();
		// Whether the store is already open is decided by the record's UUID in ksMap.
		KeyStore trustStore =  (KeyStore) ksMap.get(ks.getKeyStoreUuid());
		if (trustStore != null){
			// A PKCS11IMPLKS keystore already in ksMap is refused with an exception rather than
			// reused.
			if(trustFileType.equalsIgnoreCase("PKCS11IMPLKS")){
				throw new KLMException("You can use hardware crypto keystore for client side SSL connection or server side SSL connection, but not both");
			}else{
				debug.trace("klmapi", className , "loadTrustStore", "found " + trustFile + " from trust store list");
				return trustStore;
			}
		}else{
			// When not yet loaded, the store is opened with the password kept on the record, not
			// one from the caller.
			trustStore = loadKeyStoreByName(trustFile, ksObj.getKeyStorePwd(), false);
			
		}
		
		return trustStore;

	}

	/*
	 * loadKeyStore opens key store, reads it
	 */
	public KeyStore loadKeyStore(String targetType, char[] paswd, boolean reload)
			throws KLMException {

		String keyStoreFile = null;
		// get keystore File name from config.keystore.name
		if (targetType.equalsIgnoreCase(TAPEDRIVE_KEYSTORE)) {
			keyStoreFile = initProp(TAPE_KS_FILE);

			debug.trace("klmapi", className , "loadKeyStore", keyStoreFile);
			if (keyStoreFile == null)
				throw new KLMException("Must specify key store name");

			return loadKeyStoreByName(keyStoreFile, paswd, reload);
		} else {
			throw new KLMException("Unexpected target");
		}

	}


	private KeyStore loadHWKeyStore(String dllModuleName, char[] paswd)
	throws KLMException {

		IBMPKCS11Impl ibmP11;

		KeyStore ks = null;

		// Security.getProviders returns null when no installed provider offers a PKCS11IMPLKS
		// keystore. Only then is the provider built and registered, so later calls reuse the first
		// provider and their module name is not applied.
		if (Security.getProviders("KeyStore.PKCS11IMPLKS") == null) {

			Class thisClass = null;
			try {
				thisClass = Class
				.forName("com.ibm.crypto.pkcs11impl.provider.IBMPKCS11Impl");

			} catch (Exception e) {
				throw new KLMException(e.toString());
			}

			// The module path and password are written to the Preferences node of the provider's
			// package just before the provider is constructed.
			Preferences root = Preferences.userNodeForPackage(thisClass);
			root.put("IBMPKCSImpl DLL", dllModuleName);
			root.put("IBMPKCSImpl password", new String(paswd));
			try {
				ibmP11 = new IBMPKCS11Impl();
			} finally {
				try {
					root.remove("IBMPKCSImpl password");
					root.remove("IBMPKCSImpl DLL");

				} catch (Exception ee) {
					debug.trace("klmapi", className , "loadHWKeyStore", ee);
				}
			}
			Security.addProvider(ibmP11);
		}

		try {
			ks = KeyStore.getInstance("PKCS11IMPLKS");
			// A PKCS#11 keystore has no input stream; load(null, password) opens it with the
			// password alone.
			ks.load(null, paswd);
			return ks;

		} catch (Exception e) {
			throw new KLMException(e.toString());
		}

	}


	/**
	 * Resolves a configuration entry, swallowing service exceptions so that null means neither
	 * name is set. Example: "TransportListener.ssl.truststore.name" is retried as
	 * "ssl.truststore.name". For a name with no dot, indexOf gives -1, substring(0) is the whole
	 * name, and the retry repeats the same lookup.
	 */
	private String initProp(String propName) {

		String retName = null;
		try{
			retName = (String)configService.getConfigEntry(propName);
		}catch(KLMException e){
		}
		// If not found by propName, try again with the first prefix removed from the property name
		if(retName == null){
			try{
				retName = (String)configService.getConfigEntry(propName.substring(propName.indexOf(".") + 1));
			}catch(KLMException e){
			}

		}
		return retName;

	}

	/**
	 * klmKSMap is not cleared. The next loadKeyStoreByName call finds the record but no KeyStore
	 * in ksMap, so it reads the store again.
	 */
	public void removeAll() {

		kmList.clear();
		tmList.clear();
		ksMap.clear();
		ksMapName.clear();
		
		instance = null;
	}
	// The following are the utility methods to access the file system. The
	// access is run as privileged actions.
	static String getCanonicalPath(final File file) throws Exception {
		// Inside doPrivileged, under a security manager, the file access is checked against this
		// class's permissions rather than its callers'. Checked exceptions arrive wrapped in
		// PrivilegedActionException, hence the throws Exception.
		return (String) AccessController
				.doPrivileged(new PrivilegedExceptionAction() {
					public Object run() throws IOException {
						return (file.getCanonicalPath());
					}
				});
	}

	static InputStream openStream(final URL url) throws Exception {
		return (InputStream) AccessController
				.doPrivileged(new PrivilegedExceptionAction() {
					public Object run() throws IOException {
						return (url.openStream());
					}
				});
	}

	/**
	 * Same privileged wrapping for the existence check; it has no checked exceptions, so it uses a
	 * plain PrivilegedAction.
	 */
	static boolean fileExists(final File file) {
		return ((Boolean) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				if (file.exists()) {
					return new Boolean(true);
				} else {
					return new Boolean(false);
				}
			}
		})).booleanValue();
	}


	/*
	 * Loads existing keystore given keystore name
	 */
	private KeyStore loadKeyStoreByName(String keyStoreFile, char[] paswd,
			boolean reload) throws KLMException {

		KeyStore keyStore = null;
		KLMKeyStore klm = null;
		
		try {				
			// The record is always read from the service by name first, because its UUID is the
			// key for every cache.
			klm = keyStoreService.getKeyStoreByName(keyStoreFile);
			if(klm == null)
				throw new KLMException("No KeyStore found in DB");
			
		} catch (KLMException e) {
			debug.trace("klmapi", className , "loadKeyStoreByName", e);
			throw new KLMException(e);
		}
		
		String uuid = klm.getKeyStoreUuid();
		
		// A cached record means this keystore was loaded before. With reload false and the
		// KeyStore still in ksMap, that object is returned without reading the store.
		KLMKeyStore ksObj = (KLMKeyStore) klmKSMap.get(uuid);
		
		String  keyStoreFileType = klm.getKeyStoreType();
		String keyStoreLocation = klm.getKeyStoreLocation();
		
		URL url = null;
		// reuse the cached keystore unless a reload is requested
		if(ksObj != null){
			keyStore = (KeyStore)ksMap.get(uuid);
			if (!reload && keyStore != null) {
				debug.trace("klmapi", className , "loadKeyStoreByName",
						"found " + keyStoreFile);
				return keyStore;
			}
		}
				
		try {

			debug.trace("klmapi", className , "loadKeyStoreByName", "load " + keyStoreLocation);

			if (keyStoreFileType.equalsIgnoreCase("PKCS11IMPLKS")) {
				// For hardware keystores, the record's location is the PKCS#11 module name.
				keyStore = loadHWKeyStore(keyStoreLocation, paswd);

			}else if (keyStoreFileType.equalsIgnoreCase("JCECCARACFKS") || keyStoreFileType.equalsIgnoreCase("JCERACFKS")) {

				@SuppressWarnings("unused")
				Class thisClass = null;
				if (keyStoreFileType.equalsIgnoreCase("JCECCARACFKS")){
					thisClass = Class.forName( "com.ibm.crypto.hdwrCCA.provider.RACFInputStream");
				}
				else{
					thisClass = Class.forName( "com.ibm.crypto.provider.RACFInputStream" );
				}
				// The RACF stream class is found by name at run time and built with (user id,
				// location, password); the CCA type uses the class from the hdwrCCA package.
				Class[] p1 = new Class[]{ String.class, String.class, char[].class };
				Object[] p2 = new Object[] { klm.getUserId(), keyStoreLocation, paswd };

				Object obj = thisClass.getConstructor( p1 ).newInstance( p2 );

				keyStore = KeyStore.getInstance( keyStoreFileType );
				try {
					// The stream is closed in finally even when load fails.
					keyStore.load((InputStream) obj, paswd);
				} finally {
					((InputStream) obj).close();
				}

			} else {
				keyStore = KeyStore.getInstance(keyStoreFileType);
				try {
					// The location may be a URL. Example: "/var/ks/tape.jks" has no protocol, so
					// MalformedURLException is thrown; the file must then exist, and the URL
					// becomes "file:" plus its canonical path, e.g. "file:/var/ks/tape.jks".
					url = new URL(keyStoreLocation);

				} catch (MalformedURLException e) {
					File keystoreFile = new File(keyStoreLocation);
					if (!fileExists(keystoreFile)) {
						debug.trace("klmapi", className , "loadKeyStoreByName", "File does not exist = " + keyStoreLocation);
						throw new KLMException("CTGKM1303E", new Object[] {keyStoreLocation});
					}
					url = new URL("file:" + getCanonicalPath(keystoreFile));
				}

				InputStream in = openStream(url);
				try {
					keyStore.load(in, paswd);
				} finally {
					in.close();
				}

			}

		} catch (Exception e) {

			debug.trace("klmapi", className, "loadKeyStoreByName", e);

			// Every failure, including the KLMException for a missing file, is rewrapped with the
			// same message and the original as its cause.
			throw (KLMException) new KLMException(e.getMessage()).initCause(e);

		}
		// Reached only after a successful load. The password that worked is kept on the record, so
		// loadTrustStore can reopen the store later. The store is then cached under its UUID and
		// its name, replacing any earlier entries on reload.
		klm.setKeyStorePwd(paswd);
		klmKSMap.put(uuid, klm);
		ksMap.put(uuid, keyStore);
		ksMapName.put(keyStoreFile, keyStore);
		debug.trace("klmapi", className , "loadKeyStoreByName", "ksMap=" + ksMap);
		debug.trace("klmapi", className , "loadKeyStoreByName", "klmKSMap="+ klmKSMap);
		return keyStore;

	}
	
	/**
	 * The argument is tried first as a key in ksMapName, i.e. a name used when loading. Otherwise
	 * it is resolved through the service by name and its UUID looked up in ksMap. Returns null if
	 * the keystore exists but was never loaded; throws if the service has no record.
	 */
	public KeyStore getKeyStoreObj(String uuid) throws Exception{
		KeyStore ksObj =  null;
		if (ksMapName.containsKey(uuid)){
			debug.trace("keystore", "KeyStoreLoader" , "getKeyStoreObj", "ks name=" + uuid);
			ksObj = (KeyStore)ksMapName.get(uuid);
		}else{
			KLMKeyStore ks = keyStoreService.getKeyStoreByName(uuid);
				if(ks == null)
					throw new KLMException("No KeyStore found in DB");
			debug.trace("klmapi", className , "getKeyStoreObj", "ks uuid=" + ks.getKeyStoreUuid());
			
			ksObj = (KeyStore)ksMap.get(ks.getKeyStoreUuid());
		}
		return ksObj;
	}
	
	/**
	 * Returns the cached record with its stored password, or null if it was never loaded through
	 * loadKeyStoreByName.
	 */
	public KLMKeyStore getKLMKeyStore(String uuid) throws Exception{
		KLMKeyStore ks = keyStoreService.getKeyStoreByName(uuid);
		if(ks == null)
			throw new KLMException("No KeyStore found in DB");
		
		return  (KLMKeyStore)klmKSMap.get(ks.getKeyStoreUuid());
	}
	
	/**
	 * Only a keystore loaded earlier can be reloaded. The forced reload replaces the cached
	 * KeyStore and stored password using the new password, but leaves kmList and tmList unchanged.
	 */
	public void reloadKeyStore(String uuid, char[] password) throws KLMException {
		KLMKeyStore ks = keyStoreService.getKeyStoreByName(uuid);
		if(ks == null){
			throw new KLMException("No KeyStore found in DB");
		}
		KLMKeyStore klmks = (KLMKeyStore)klmKSMap.get(ks.getKeyStoreUuid());
		
		if (klmks == null){
			throw new KLMException("Keystore with uuid" + ks.getKeyStoreUuid() + " not found");
		}else{
			loadKeyStoreByName(uuid, password, true);
		}

	}
	
	/*
	 * Stores keystore content, given keystore name
	 */
	@SuppressWarnings({ "deprecation", "unused" })
	private void storeKeyStoreByName(String keyStoreFile, char[] paswd) throws KLMException {

		// Writes the cached KeyStore back to its location; both the record and the KeyStore must
		// already be cached by an earlier load, or it throws.
		KLMKeyStore ks = null;
		try {			
			ks = keyStoreService.getKeyStoreByName(keyStoreFile);	
			if(ks == null)
				throw new KLMException("No KeyStore found in DB");
			
		} catch (KLMException e) {
			debug.trace("klmapi", className , "storeKeyStoreByName", e);
			throw new KLMException(e);

		}
		KLMKeyStore ksObj = (KLMKeyStore) klmKSMap.get(ks.getKeyStoreUuid());
		KeyStore keyStore = (KeyStore)ksMap.get(ks.getKeyStoreUuid());

		if (ksObj == null || keyStore == null) {
			throw new KLMException("No KeyStore found with name="+keyStoreFile + "uuid=" + ks.getKeyStoreUuid());
			
		}
		String keyStoreFileType= ksObj.getKeyStoreType();
		String keyStoreLocation = ksObj.getKeyStoreLocation();
		try {

			debug.trace("klmapi", className , "storeKeyStoreByName", "load " + keyStoreLocation);

			// Hardware keystores cannot be written back through this method.
			if (keyStoreFileType.equalsIgnoreCase("PKCS11IMPLKS")) {
				throw new KLMException("KeyStore type not supported: PKCS11IMPLKS");

			}else if (keyStoreFileType.equalsIgnoreCase("JCECCARACFKS") || keyStoreFileType.equalsIgnoreCase("JCERACFKS")) {
				@SuppressWarnings("unused")
				Class thisClass = null;
				if (keyStoreFileType.equalsIgnoreCase("JCECCARACFKS"))
					thisClass = Class.forName( "com.ibm.crypto.hdwrCCA.provider.RACFOutputStream");
				else
					thisClass = Class.forName( "com.ibm.crypto.provider.RACFOutputStream" );

				Class[] p1 = new Class[]{ String.class, String.class, char[].class };
				Object[] p2 = new Object[] { ksObj.getUserId(), keyStoreLocation, paswd };

				// The RACF output stream is built the same way as the input stream used for
				// loading: user id, location, password.
				Object obj = thisClass.getConstructor( p1 ).newInstance( p2 );
				keyStore.store((OutputStream)obj, paswd);
				
				((OutputStream)obj).close();
				

			}else{
				// Only an existing file is written. FileOutputStream truncates it before store
				// writes the new contents, and any failure here is reported with the same message
				// code as a missing file.
				try {
					File keyStoreFObj = new File(keyStoreLocation); 
					if (!fileExists(keyStoreFObj)) {
						debug.trace("klmapi", className , "storeKeyStoreByName", "File does not exist = " + keyStoreLocation);
						throw new KLMException("CTGKM1303E", new Object[] {keyStoreLocation});
					}
					FileOutputStream out = new FileOutputStream(keyStoreFObj);
					keyStore.store(out, paswd);

					out.close();
				} catch (Exception e) {
					debug.trace("klmapi", className , "storeKeyStoreByName", "File does not exist = " + keyStoreLocation);
					throw new KLMException("CTGKM1303E", new Object[] {keyStoreLocation});
				}
			}
		}catch (Exception e) {
			debug.trace("klmapi", className, "storeKeyStoreByName", e);

			// Failures, including KLMExceptions from the branches above, are rewrapped with their
			// message and the original as the cause.
			throw (KLMException) new KLMException(e.getMessage()).initCause(e);
		}
		// The exit trace is written only when the store succeeds.
		debug.exit("klmapi", className, "storeKeyStoreByName");
	}
	

}
