/*
 * Resolves named key stores through KeyStoreManager records and opens them in one of three ways:
 * through a hardware provider, through a stream built by reflection, or from a file or URL. The
 * results go into static tables shared by every instance. Key and trust managers for TLS are built
 * and cached per name, and setKeyStoreProps later pushes SSL properties into them. Only
 * loadKeyStoreByName fills the key store tables, so trust-store lookups, reloadKeyStore,
 * storeKeyStore and getKLMKeyStore depend on an earlier load. Load and store outcomes go to the
 * audit service, whose own failures are only traced.
 */
package com.ibm.tklm.keyserver.ekm.keystore;

import com.ibm.crypto.pkcs11impl.provider.IBMPKCS11Impl;
import com.ibm.jsse2.IBMJSSEProvider2;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.ResourceMgmt_Event;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.keystore.KeyStoreLoaderInterface;
import com.ibm.tklm.common.keystore.TKLMKeyManager;
import com.ibm.tklm.common.keystore.TKLMTrustManager;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.keyserver.ekm.km.KeyStoreManager;
import com.ibm.tklm.server.api.CertificateOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.ws.security.core.ContextManagerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.Security;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.security.auth.Subject;

/**
 * Loads and caches key stores, key managers and trust managers.
 * 
 */
public class KeyStoreLoader implements KeyStoreLoaderInterface {

	/**
	 * Singleton set by getInstance(Config, KMSDebug) and cleared by removeAll; while it is null,
	 * the no-argument getInstance returns null.
	 */
	private static KeyStoreLoader instance;

	/**
	 * Static, so the debug object given to the first instance is used by all of them.
	 */
	private static KMSDebug dbg;

	/**
	 * Configuration source read by initProp and by loadKeyManagers for the SSL certificate alias.
	 */
	private static Config config;

	/**
	 * KeyStore objects keyed by key store UUID; written only at the end of a successful
	 * loadKeyStoreByName.
	 */
	private static Hashtable ksMap = new Hashtable(3);

	/**
	 * The same KeyStore objects keyed by key store name; getKeyStoreObj checks this table before
	 * asking KeyStoreManager for the UUID.
	 */
	private static Hashtable ksMapName = new Hashtable(3);

	/**
	 * TrustManager arrays keyed by key store name, filled by loadTrustManagers and also by
	 * loadKeyManagers.
	 */
	private static Hashtable tmList = new Hashtable(2);

	/**
	 * KeyManager arrays keyed by key store name; each array built here holds exactly one
	 * TKLMKeyManager.
	 */
	private static Hashtable kmList = new Hashtable(1);

	/**
	 * KLMKeyStore records keyed by UUID, saved with the password used to load them. removeAll
	 * leaves this table intact, so loadTrustStore can later reload a store with the saved password
	 * after the KeyStore tables were cleared.
	 */
	private static Map klmKSMap = new Hashtable();

	/**
	 * Re-fetched from KeyStoreManager.getInstance() before each lookup, so it always holds the
	 * latest manager.
	 */
	static KeyStoreManager kmgrImpl;

	/**
	 * Assigned in the static initializer; loadTrustStore compares names to it case-insensitively.
	 */
	public static final String ADMIN_KEYSTORE;
	public static final String LISTENER_KEYSTORE;

	private static Audit audit = Audit.getInstance();

	/**
	 * KeyStoreLoader - Cons of KeyStore loader object <br/>
	 * 
	 * @param config
	 *            - configuration object<br/>
	 * @param debugInstance
	 *            - debug object<br/>
	 */
	private KeyStoreLoader(Config config, KMSDebug debugInstance) {
		// Both targets are static fields, so this constructor changes shared state that every
		// instance sees.
		this.config = config;
		this.dbg = debugInstance;
	}

	public KeyStoreLoader() throws KLMException {
		// The object built by this constructor is not the singleton. It only makes sure the
		// singleton exists with the default configuration and debug objects, and it throws if
		// either of those is null.
		this.getInstance(TKLMUtil.getConfig(), TKLMUtil.getDebug());
	}

	/**
	 * Both arguments are checked even when the singleton already exists, but after the first
	 * successful call they are ignored and the existing instance is returned; synchronization
	 * keeps two threads from creating it twice.
	 */
	public synchronized static KeyStoreLoader getInstance(Config config, KMSDebug debugInstance) throws KLMException {

		if (config == null) {
			throw new KLMException(stringTable[10]);
		}

		if (debugInstance == null) {
			throw new KLMException(stringTable[10]);
		}

		if (instance != null)
			return instance;

		instance = new KeyStoreLoader(config, debugInstance);

		return instance;
	}

	/**
	 * Never creates an instance; callers get null until the two-argument form has run, or again
	 * after removeAll.
	 */
	public synchronized static KeyStoreLoader getInstance() throws KLMException {

		if (instance != null)
			return instance;

		return null;
	}

	/**
	 * Returns the cached key managers for a name, or builds a single TKLMKeyManager for the SSL
	 * alias found in the configuration. It returns null when no alias is configured. Every
	 * failure, including the missing-certificate case, is caught by the outer handler and rethrown
	 * wrapped in a new KLMException.
	 */
	public KeyManager[] loadKeyManagers(String keystoreName, char[] password) throws KLMException {
		final String traceLabel = stringTable[9];
		dbg.entry(stringTable[8], stringTable[7], traceLabel);
		try {
			KeyManager[] keyManagers = (KeyManager[]) kmList.get(keystoreName);

			if (keyManagers != null) {
				dbg.trace(stringTable[8], stringTable[7], traceLabel, stringTable[6] + keystoreName);

				return keyManagers;
			}

			// The alias is read from configuration each time, so a change there only takes effect
			// for names not yet in the cache.
			final String sslAlias = (String) config.get(stringTable[5]);
			dbg.trace(stringTable[8], stringTable[7], traceLabel, stringTable[4] + sslAlias);
			if (sslAlias == null) { // no certificate alias configured
				dbg.trace(stringTable[8], stringTable[7], traceLabel, stringTable[3]);
				return null;
			}

			final CertificateOperationService service = ServiceFactory.getCertOperationService();
			final KLMCertificate findVal = new KLMCertificate();
			findVal.setAlias(sslAlias);
			// The search is limited to certificates registered for the SSL device type with this
			// alias.
			findVal.setDeviceType(KLMDeviceType.DefaultDeviceType.SSL.ordinal());

			// The certificate service is called as the server subject, so the lookup does not
			// depend on the caller's identity.
			Subject subject = ContextManagerFactory.getInstance().getServerSubject();

			Collection<KLMCertificate> certs = (Collection<KLMCertificate>) ContextManagerFactory.getInstance()
					.runAsSpecified(subject, new PrivilegedAction() {
						public Object run() {
							try {
								return service.getCertificates(findVal);

							} catch (Exception e) {
								// Any service failure becomes null, which the check below treats
								// like an empty result.
								return null;
							}
						}
					});

			// An empty or null result means no SSL certificate carries the alias; the KLMException
			// thrown here reaches the outer catch and is wrapped again.
			if (certs == null || certs.isEmpty()) {
				dbg.trace(stringTable[8], stringTable[7], traceLabel, stringTable[2] + sslAlias);

				throw new KLMException(stringTable[1], new Object[] { sslAlias });
			}

			dbg.trace(stringTable[8], stringTable[7], traceLabel, stringTable[0] + keystoreName);
			try {

				// Security.addProvider returns -1 and changes nothing when a provider of the same
				// name is already installed, so repeated calls are harmless.
				Security.addProvider(new IBMJSSEProvider2());

		        keyManagers = new TKLMKeyManager[] { new TKLMKeyManager(null, password, sslAlias) };

				kmList.put(keystoreName, keyManagers);

		           // A trust manager is cached under the same name at this point, replacing any
		           // earlier entry, so a later loadTrustManagers call for this name returns it.
		           tmList.put(keystoreName, new com.ibm.tklm.common.keystore.TKLMTrustManager[] {
		            	  new com.ibm.tklm.common.keystore.TKLMTrustManager(null)});
			} catch (Exception e) {
				dbg.trace(stringTable[8], stringTable[7], traceLabel, e);

				String message = e.getLocalizedMessage();

				if (message == null) {
					throw (KLMException) new KLMException().initCause(e);
				}

				throw (KLMException) new KLMException(message).initCause(e);
			}

			return keyManagers;
		} catch (Exception e) {
			// The stack trace is printed in addition to the debug trace before the wrapped
			// exception is thrown.
			e.printStackTrace();
			dbg.trace(stringTable[8], stringTable[7], traceLabel, e);

			throw new KLMException(e);
		}
	}

	/**
	 * Returns the cached trust managers for a name or creates one. Names matching stringTable[15]
	 * get a TKLMKMIPTrustManager, and all other names get a TKLMTrustManager.
	 */
	public TrustManager[] loadTrustManagers(String keystoreName) throws KLMException {
		final String traceLabel = stringTable[12];
		TrustManager[] trustManagers = (TrustManager[]) tmList.get(keystoreName);

		if (trustManagers != null) {
			dbg.trace(stringTable[8], stringTable[7], traceLabel, stringTable[19] + keystoreName);

            // These two checks only trace which kind of array the cache holds; they do not change
            // the result.
            if( trustManagers instanceof  com.ibm.tklm.common.keystore.TKLMTrustManager[]) {
                dbg.trace(
                        stringTable[8],
                        stringTable[7],
                        stringTable[18],
                        stringTable[17]);
            }
            if( trustManagers instanceof  com.ibm.tklm.common.keystore.TKLMKMIPTrustManager[]) {
                dbg.trace(
                        stringTable[8],
                        stringTable[7],
                        stringTable[18],
                        stringTable[16]);
            }
			// The cast depends on the name, so the cached array must be of the type that the
			// name's branch creates, otherwise the cast throws ClassCastException.
			if (keystoreName.equals(stringTable[15]) )
				return (com.ibm.tklm.common.keystore.TKLMKMIPTrustManager[]) trustManagers;
			else
				return (com.ibm.tklm.common.keystore.TKLMTrustManager[]) trustManagers;
		}

		dbg.trace(stringTable[8], stringTable[7], traceLabel, stringTable[14] + keystoreName);

		// The same name test chooses the trust manager type when nothing is cached, keeping new
		// entries consistent with the cast above.
		if (keystoreName.equals(stringTable[15])) {
			try {
				trustManagers = new com.ibm.tklm.common.keystore.TKLMKMIPTrustManager[] { new com.ibm.tklm.common.keystore.TKLMKMIPTrustManager(
						null) };

				tmList.put(keystoreName, trustManagers);

				dbg.trace(stringTable[8], stringTable[7], traceLabel, stringTable[13]);

				return (com.ibm.tklm.common.keystore.TKLMKMIPTrustManager[]) trustManagers;
			} catch (Exception e) {
				dbg.trace(stringTable[8], stringTable[7], traceLabel, e);

				throw (KLMException) new KLMException().initCause(e);

			}
		} else {
			try {

				trustManagers = new com.ibm.tklm.common.keystore.TKLMTrustManager[] { new com.ibm.tklm.common.keystore.TKLMTrustManager(
						null) };

				tmList.put(keystoreName, trustManagers);

				return (com.ibm.tklm.common.keystore.TKLMTrustManager[]) trustManagers;
			} catch (Exception e) {
				dbg.trace(stringTable[8], stringTable[7], traceLabel, e);

				throw (KLMException) new KLMException().initCause(e);

			}
		}
	}

	/**
	 * Maps a logical name, compared case-insensitively, to the configuration property that names
	 * the trust store: the names stringTable[44] and stringTable[15] share one property, and the
	 * admin and listener names each have their own. Any other name throws.
	 */
	public KeyStore loadTrustStore(String keystoreName) throws KLMException {

		if (keystoreName.equalsIgnoreCase(stringTable[44])
				|| keystoreName.equalsIgnoreCase(stringTable[15])) {
			return loadTrustStore(TAPE_KS_FILE, TAPE_KS_TYPE);
		} else if (keystoreName.equalsIgnoreCase(ADMIN_KEYSTORE)) {
			return loadTrustStore(ADMIN_TS_NAME, ADMIN_TS_TYPE);
		} else if (keystoreName.equalsIgnoreCase(LISTENER_KEYSTORE)) {
			return loadTrustStore(TRANSPORT_TS_NAME, TRANSPORT_TS_TYPE);
		} else {
			throw new KLMException(stringTable[43]);
		}
	}

	/**
	 * Resolves the property to a key store name, finds its record, and requires cached metadata
	 * for that UUID, which exists only after loadKeyStoreByName has succeeded once for the store.
	 */
	private KeyStore loadTrustStore(String propertyName, String defaultType) throws KLMException {
		dbg.entry(stringTable[8], stringTable[7], stringTable[56], new Object[] { propertyName });

		KeyStore ts = null;

		String keystoreName = initProp(propertyName);
		String type = null;

		if (keystoreName == null)
			throw new KLMException(stringTable[55]);

		KLMKeyStore record = null;
		try {

			// Store names not known to KeyStoreManager throw, and the KLMException is wrapped once
			// more before leaving.
			kmgrImpl = KeyStoreManager.getInstance();

			record = kmgrImpl.getKeyStoreByName(keystoreName);
			if (record == null)
				throw new KLMException(stringTable[25]);

		} catch (KLMException e) {
			dbg.trace(stringTable[8], stringTable[7], stringTable[56], e);

			throw new KLMException(e);
		}

		KLMKeyStore krecord = (KLMKeyStore) KeyStoreLoader.klmKSMap.get(record.getKeyStoreUuid());

		if (krecord == null) {
			throw new KLMException(stringTable[54] + record.getKeyStoreUuid());
		}

		// The type comes from the cached record, so it is the type seen at the last load, not a
		// fresh lookup.
		type = krecord.getKeyStoreType();

		ts = (KeyStore) KeyStoreLoader.ksMap.get(record.getKeyStoreUuid());

		if (ts != null) {
			// A cached store of the type that loadKeyStoreByName sends to loadHWKeyStore is
			// refused here instead of being returned.
			if (type.equalsIgnoreCase(stringTable[22])) {
				throw new KLMException(stringTable[53]);
			}

			dbg.trace(stringTable[8], stringTable[7], stringTable[56],
					stringTable[19] + keystoreName + stringTable[52]);

			return ts;
		} else {
			// No cached KeyStore but cached metadata, as after removeAll, causes a reload with the
			// password saved in the record, without forcing.
			ts = loadKeyStoreByName(keystoreName, krecord.getKeyStorePwd(), false);
		}

		return ts;
	}

	/**
	 * Only the prefix stringTable[44] is accepted; the actual store name comes from the
	 * TAPE_KS_FILE configuration property.
	 */
	public KeyStore loadKeyStore(String filePrefix, char[] password, boolean forceLoad) throws KLMException {
		if (filePrefix.equalsIgnoreCase(stringTable[44])) {
			String keystoreName = initProp(TAPE_KS_FILE);

			dbg.trace(stringTable[8], stringTable[7], stringTable[45], keystoreName);

			if (keystoreName == null)
				throw new KLMException(stringTable[42]);

			return loadKeyStoreByName(keystoreName, password, forceLoad);
		} else {
			throw new KLMException(stringTable[43]);
		}
	}

	/**
	 * Opens a key store through a PKCS#11 provider. The provider is created and registered only
	 * when Security.getProviders finds none matching the filter; otherwise the installed provider
	 * is reused and the name and password are not used to set it up.
	 */
	private KeyStore loadHWKeyStore(String keystoreName, char[] password) throws KLMException {
		Class provClz = null;
		String prov = stringTable[41];
		String className = stringTable[40];

		IBMPKCS11Impl p = null;

		if (Security.getProviders(prov) == null) {
			try {
				provClz = Class.forName(className);
			} catch (Exception ex) {
				throw new KLMException(ex.toString());
			}

			// userNodeForPackage picks the preferences node of the loaded class's package, which
			// is where the two entries below are written.
			Preferences pref = Preferences.userNodeForPackage(provClz);

			// The name and password are written to user preferences just before the provider is
			// constructed, and the finally block removes them whether construction succeeds or
			// throws.
			pref.put(stringTable[39], keystoreName);

			pref.put(stringTable[38], new String(password));

			try {
				p = new IBMPKCS11Impl();
			} finally {
				// Clean up all saved preferences when initialization is done or has failed.
				try {
					pref.remove(stringTable[39]);
					pref.remove(stringTable[38]);
				} catch (Exception ex) {
					// A failure while removing the entries is only traced, so it cannot hide the
					// result of construction.
					dbg.trace(stringTable[8], stringTable[7], stringTable[37], ex);
				}
			}

			Security.addProvider(p);
		}

		KeyStore nks = null;

		try {
			nks = KeyStore.getInstance(stringTable[22]);

			// A null stream makes KeyStore.load initialize the store from the provider rather than
			// read any file, using only the password.
			nks.load(null, password);
		} catch (Exception ex) {
			throw new KLMException(ex.toString());
		}

		return nks;
	}

	/**
	 * Reads a configuration value and, if that fails or gives null, tries once more with a key
	 * derived from propName. Errors from both lookups are swallowed, so callers see null and must
	 * raise their own exception.
	 */
	private String initProp(String propName) {
		String propVal = null;
		try {
			propVal = (String) config.get(propName);
		} catch (KLMException klme) {
		}

		if (propVal == null) {
			try {
				propVal = (String) config.get(propName.substring(propName.indexOf("") + 1));

			} catch (KLMException klme) {
			}
		}
		return propVal;
	}

	/**
	 * Clears the KeyStore, key-manager and trust-manager caches and drops the singleton. The
	 * record table klmKSMap is kept, so the saved passwords stay available for later reloads.
	 */
	public void removeAll() {
		this.kmList.clear();

		this.tmList.clear();

		this.ksMap.clear();

		this.ksMapName.clear();

		this.instance = null;
	}

	/**
	 * Runs inside doPrivileged so that a security manager checks only this class's permissions,
	 * not those of every caller on the stack; the same holds for the two helpers below.
	 */
	static String getCanonicalPath(final File file) throws Exception {
		return AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {
			@Override
			public String run() throws IOException {
				return file.getCanonicalPath();
			}
		});
	}

	/**
	 * Any IOException from the stream comes out wrapped in PrivilegedActionException, which is why
	 * the method declares Exception.
	 */
	static InputStream openStream(final URL url) throws Exception {
		return AccessController.doPrivileged(new PrivilegedExceptionAction<InputStream>() {
			@Override
			public InputStream run() throws IOException {
				return url.openStream();
			}
		});
	}

	static boolean fileExists(final File file) {
		return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			@Override
			public Boolean run() {
				return file.exists();
			}
		});
	}

	/**
	 * Loads a store by name and caches it. Without forceLoad, a cached KeyStore is returned only
	 * if metadata for the UUID is also cached. With forceLoad, the store is read again and every
	 * cache entry, including the saved password, is replaced.
	 */
	private KeyStore loadKeyStoreByName(String keystoreName, char[] password, boolean forceLoad) throws KLMException {

		KeyStore nks = null;
		KLMKeyStore krecord = null;

		try {

			kmgrImpl = KeyStoreManager.getInstance();

			krecord = kmgrImpl.getKeyStoreByName(keystoreName);

			if (krecord == null)
				throw new KLMException(stringTable[25]);

		} catch (KLMException e) {
			dbg.trace(stringTable[8], stringTable[7], stringTable[46], e);
			throw new KLMException(e);
		}

		String keyStoreUuid = krecord.getKeyStoreUuid();

		KLMKeyStore metaInfo = (KLMKeyStore) KeyStoreLoader.klmKSMap.get(keyStoreUuid);

		// The type is taken from the fresh record, unlike storeKeyStoreByName, which uses the
		// cached one.
		String type = krecord.getKeyStoreType();

		String url = null;

		if (metaInfo != null) {
			nks = (KeyStore) KeyStoreLoader.ksMap.get(keyStoreUuid);

			if (!forceLoad) {
				if (nks != null) {
					dbg.trace(stringTable[8], stringTable[7], stringTable[46], stringTable[19] + keystoreName);

					return nks;
				}
			}
		}

		url = krecord.getKeyStoreLocation();

		try {
			InputStream io = null;

			dbg.trace(stringTable[8], stringTable[7], stringTable[46], stringTable[14] + url);

			if (type.equalsIgnoreCase(stringTable[22])) {
				nks = loadHWKeyStore(url, password);
			} else {

				// Two store types are read through stream classes created by reflection. Each
				// class needs a public constructor taking (String user ID, String location, char[]
				// password), and a missing constructor ends in the general catch below.
				if (type.equalsIgnoreCase(stringTable[36])
						|| type.equalsIgnoreCase(stringTable[35])) {
					Class io_class = null;

					if (type.equalsIgnoreCase(stringTable[36])) {
						io_class = Class.forName(stringTable[49]);
					} else {
						io_class = Class.forName(stringTable[51]);
					}

					Object[] argValues = new Object[] { krecord.getUserId(), url, password };

					Constructor co = io_class.getConstructor(new Class[] { String.class, String.class, char[].class });

					io = (InputStream) co.newInstance(argValues);

					nks = KeyStore.getInstance(type);

					nks.load(io, password);
				} else {
					nks = KeyStore.getInstance(type);
					URL fileurl;
					try {
						// The location is tried as a URL first; only when it cannot be parsed is
						// it treated as a file path.
						fileurl = new URL(url);
					} catch (MalformedURLException e) {
						File keystore = new File(url);
						// A path that is missing or not writable is audited as a failure and
						// rejected. The KLMException then reaches the outer catch, which audits a
						// second failure event before rethrowing.
						if (!fileExists(keystore) | !keystore.canWrite()) {
							try {
								if (audit.isOn(stringTable[34], stringTable[32])) {
									ResourceMgmt_Event event = new ResourceMgmt_Event(this,
											stringTable[31], url,
											stringTable[29], false);
									String msg = e.getMessage();
									if (msg != null)
										event.setAuditMsg(msg);

									audit.record(event);
								}
							} catch (KLMException klme) {
								dbg.trace(stringTable[8], stringTable[7], stringTable[46], klme);
							}
							dbg.trace(stringTable[8], stringTable[7], stringTable[46], stringTable[28] + url);

							throw new KLMException(stringTable[33], new Object[] { url });
						}
						// The canonical path is prefixed with stringTable[47] to build a URL, so
						// both branches load through openStream.
						String canonicalURL = stringTable[47] + getCanonicalPath(keystore);
						fileurl = new URL(canonicalURL);
					}

					// try-with-resources closes the file or URL stream even when load throws.
					try (InputStream keystoreInputStream = openStream(fileurl)) {
						nks.load(keystoreInputStream, password);
					}
				}
			}
		} catch (Exception ex) {
			// Audit errors are only traced so they never replace the load failure that is rethrown
			// below.
			try {
				if (audit.isOn(stringTable[34], stringTable[32])) {
					ResourceMgmt_Event event = new ResourceMgmt_Event(this, stringTable[31], url,
							stringTable[29], false);
					String msg = ex.getMessage();
					if (msg != null)
						event.setAuditMsg(msg);

					audit.record(event);
				}
			} catch (KLMException klme) {
				dbg.trace(stringTable[8], stringTable[7], stringTable[46], klme);
			}

			dbg.trace(stringTable[8], stringTable[7], stringTable[46], ex);

			// The new exception carries the original message and keeps the original exception as
			// its cause.
			throw (KLMException) new KLMException(ex.getMessage()).initCause(ex);
		}
		try {
			// The success event is recorded only after loading finished without an exception; a
			// failure to record it does not undo the load.
			if (audit.isOn(stringTable[34], stringTable[30])) {
				ResourceMgmt_Event event = new ResourceMgmt_Event(this, stringTable[31], url,
						stringTable[29], true);
				audit.record(event);
			}
		} catch (KLMException klme) {
			dbg.trace(stringTable[8], stringTable[7], stringTable[46], klme);
		}

		// The password is stored in the record before caching, which lets loadTrustStore reload
		// later without a password from the caller.
		krecord.setKeyStorePwd(password);

		KeyStoreLoader.klmKSMap.put(keyStoreUuid, krecord);

		KeyStoreLoader.ksMap.put(keyStoreUuid, nks);

		// The name table is filled alongside the UUID table so getKeyStoreObj can answer without a
		// KeyStoreManager lookup.
		KeyStoreLoader.ksMapName.put(keystoreName, nks);

		dbg.trace(stringTable[8], stringTable[7], stringTable[46], stringTable[48] + KeyStoreLoader.ksMap);

		dbg.trace(stringTable[8], stringTable[7], stringTable[46], stringTable[50] + KeyStoreLoader.klmKSMap);

		return nks;
	}

	/**
	 * Never loads anything: if neither table holds the store, the result is null even though the
	 * record exists.
	 */
	public KeyStore getKeyStoreObj(String keystoreName) throws Exception {

		if (KeyStoreLoader.ksMapName.containsKey(keystoreName)) {
			dbg.trace(stringTable[8], stringTable[7], stringTable[59], stringTable[58] + keystoreName);

			return (KeyStore) KeyStoreLoader.ksMapName.get(keystoreName);

		}

		kmgrImpl = KeyStoreManager.getInstance();

		KLMKeyStore krecord = kmgrImpl.getKeyStoreByName(keystoreName);

		if (krecord == null)
			throw new KLMException(stringTable[25]);

		dbg.trace(stringTable[8], stringTable[7], stringTable[59], stringTable[57] + krecord.getKeyStoreUuid());

		return (KeyStore) KeyStoreLoader.ksMap.get(krecord.getKeyStoreUuid());

	}

	/**
	 * Returns the record cached by the last load, with its saved password, or null if the store
	 * was never loaded.
	 */
	public KLMKeyStore getKLMKeyStore(String keystoreName) throws Exception {

		kmgrImpl = KeyStoreManager.getInstance();

		KLMKeyStore krecord = kmgrImpl.getKeyStoreByName(keystoreName);

		if (krecord == null)
			throw new KLMException(stringTable[25]);

		return (KLMKeyStore) KeyStoreLoader.klmKSMap.get(krecord.getKeyStoreUuid());
	}

	/**
	 * Requires a previous load; it then forces a fresh read with the new password, which also
	 * replaces the saved password and all cache entries.
	 */
	public void reloadKeyStore(String keystoreName, char[] password) throws KLMException {

		KLMKeyStore krecord = null;

		krecord = KeyStoreManager.getInstance().getKeyStoreByName(keystoreName);

		if (krecord == null)
			throw new KLMException(stringTable[25]);

		KLMKeyStore metaInfo = (KLMKeyStore) KeyStoreLoader.klmKSMap.get(krecord.getKeyStoreUuid());

		if (metaInfo == null)
			throw new KLMException(stringTable[25]);

		loadKeyStoreByName(keystoreName, password, true);
	}

	/**
	 * Writes a cached KeyStore back to its location. It needs both the cached record and the
	 * cached KeyStore and throws otherwise. The location and type are taken from the record saved
	 * at load time.
	 */
	private void storeKeyStoreByName(String keystoreName, char[] password) throws KLMException {

		KeyStore nks = null;

		KLMKeyStore krecord = null;

		try {

			kmgrImpl = KeyStoreManager.getInstance();

			krecord = kmgrImpl.getKeyStoreByName(keystoreName);

			if (krecord == null)
				throw new KLMException(stringTable[25]);

		} catch (KLMException e) {
			dbg.trace(stringTable[8], stringTable[7], stringTable[27], e);
			throw new KLMException(e);
		}

		KLMKeyStore metaInfo = (KLMKeyStore) KeyStoreLoader.klmKSMap.get(krecord.getKeyStoreUuid());

		nks = (KeyStore) KeyStoreLoader.ksMap.get(krecord.getKeyStoreUuid());

		if (metaInfo != null) {
			if (nks != null) {
				String type = metaInfo.getKeyStoreType();
				String url = metaInfo.getKeyStoreLocation();
				try {

					dbg.trace(stringTable[8], stringTable[7], stringTable[27], stringTable[14] + url);

					// Stores of the type handled by loadHWKeyStore cannot be written through this
					// method and always throw.
					if (type.equalsIgnoreCase(stringTable[22])) {
						throw new KLMException(stringTable[23]);
					} else if (type.equalsIgnoreCase(stringTable[36])
							|| type.equalsIgnoreCase(stringTable[35])) {
						OutputStream os = null;

						Class io_class = null;

						if (type.equalsIgnoreCase(stringTable[36])) {
							// The stream-based types use output classes found by reflection, with
							// the same constructor shape as the input classes used when loading.
							io_class = Class.forName(stringTable[21]);
						} else {
							io_class = Class.forName(stringTable[20]);
						}

						Object[] argValues = new Object[] { metaInfo.getUserId(), url, password };

						Constructor co = io_class.getConstructor(new Class[] { String.class, String.class, char[].class });

						os = (OutputStream) co.newInstance(argValues);

						nks.store(os, password);

						os.close();

						os = null;

					} else {
						try {
							File keystore = new File(url);
							// Writing needs an existing, writable file; unlike loading, no URL
							// form is tried here.
							if (!fileExists(keystore) || !keystore.canWrite()) {
								try {
									if (audit.isOn(stringTable[34], stringTable[32])) {
										ResourceMgmt_Event event = new ResourceMgmt_Event(this,
												stringTable[31], url,
												stringTable[29], false);
										audit.record(event);
									}
								} catch (KLMException klme) {
									dbg.trace(stringTable[8], stringTable[7], stringTable[27], klme);
								}
								dbg.trace(stringTable[8], stringTable[7], stringTable[27], stringTable[28] + url);

								throw new KLMException(stringTable[33], new Object[] { url });
							}
							FileOutputStream fos = new FileOutputStream(keystore);
							nks.store(fos, password);
							fos.close();
						} catch (Exception e) {
							dbg.trace(stringTable[8], stringTable[7], stringTable[27], stringTable[28] + url);

							throw new KLMException(e);
						}
					}
				} catch (Exception ex) {
					try {
						if (audit.isOn(stringTable[34], stringTable[32])) {
							ResourceMgmt_Event event = new ResourceMgmt_Event(this, stringTable[31], url,
									stringTable[29], false);
							String msg = ex.getMessage();
							if (msg != null)
								event.setAuditMsg(msg);
							audit.record(event);
						}
					} catch (KLMException klme) {
						dbg.trace(stringTable[8], stringTable[7], stringTable[27], klme);
					}
					dbg.trace(stringTable[8], stringTable[7], stringTable[27], ex);
					throw (KLMException) new KLMException(ex.getMessage()).initCause(ex);
				}
				// Success is audited only after the write returned; audit errors are traced and
				// ignored.
				try {
					if (audit.isOn(stringTable[34], stringTable[30])) {
						ResourceMgmt_Event event = new ResourceMgmt_Event(this, stringTable[31], url,
								stringTable[29], true);
						audit.record(event);
					}
				} catch (KLMException klme) {
					dbg.trace(stringTable[8], stringTable[7], stringTable[27], klme);
				}
				dbg.exit(stringTable[8], stringTable[7], stringTable[27]);

				return;
			}
		}

		// Reached when the store has not been loaded, since nothing has been cached for its UUID.
		throw new KLMException(stringTable[26] + keystoreName + stringTable[24] + krecord.getKeyStoreUuid());
	}

	public void storeKeyStore(String keystoreName, char[] password) throws KLMException {
		storeKeyStoreByName(keystoreName, password);
	}

	/**
	 * Acts only when property stringTable[11] is present, and then passes the full property set to
	 * the first element of every cached key-manager and trust-manager array. Each array must
	 * therefore hold at least one element, which is true of every array this class creates.
	 */
	@Override
	public void setKeyStoreProps(Properties props) {
		if (props.getProperty(stringTable[11]) != null) {
			Enumeration kmEnum = kmList.elements();
			while (kmEnum.hasMoreElements()) {
				TKLMKeyManager km = ((TKLMKeyManager[]) kmEnum.nextElement())[0];

				km.setSSLConfig(props);
			}

			Enumeration tmEnum = tmList.elements();
			while (tmEnum.hasMoreElements()) {
				TKLMTrustManager tm = ((TKLMTrustManager[]) tmEnum.nextElement())[0];

				tm.setSSLConfig(props);
			}
		}
	}

	/**
	 * Decodes an obfuscated string with a XOR cipher over a five-value key.
	 */
	private static String decode(String encoded) {
		// Each character is XORed with a value chosen by its index modulo five, so the pattern
		// repeats every five characters; applying the method twice returns the input.
		char[] arrayOfChar = encoded.toCharArray();
		for (int curridx = 0; curridx < arrayOfChar.length; curridx++) {
			int offset;
			switch (curridx % 5) {
				case 0: offset = 103; 	break;
				case 1: offset = 13;	break;
				case 2: offset = 4;		break;
				case 3: offset = 75; 	break;
				default:offset = 39;	break;
			}
			arrayOfChar[curridx] = (char) (arrayOfChar[curridx] ^ offset);
		}
		// intern() makes equal results share one String instance.
		return new String(arrayOfChar).intern();
	}

	static final String ADMIN_KS_NAME;
	static final String ADMIN_KS_TYPE;
	static final String ADMIN_KS_PASSWORD;
	static final String ADMIN_TS_NAME;
	static final String ADMIN_TS_TYPE;
	static final String TRANSPORT_KS_NAME;
	static final String TRANSPORT_KS_TYPE;
	static final String TRANSPORT_KS_PASSWORD;
	static final String TRANSPORT_TS_NAME;
	static final String TRANSPORT_TS_TYPE;
	static final String TAPE_KS_PROVIDER;
	static final String TAPE_KS_TYPE;
	static final String TAPE_KS_FILE;
	static final String TAPE_KS_PASSWORD;
	/**
	 * Holds the sixty messages, trace labels, property keys, type names and class names used
	 * throughout, indexed from 0 to 59.
	 */
	private static final String[] stringTable;
	static {
		// Static fields are initialized in textual order, so the caches and the audit instance
		// above already exist when this block builds the constants.
		TRANSPORT_KS_PASSWORD = decode("");
		TAPE_KS_PROVIDER = decode("");
		TAPE_KS_PASSWORD = decode("");
		TAPE_KS_FILE = decode("");
		TAPE_KS_TYPE = decode("");
		TRANSPORT_TS_TYPE = decode("");
		ADMIN_TS_TYPE = decode("");
		ADMIN_KS_PASSWORD = decode("");
		TRANSPORT_KS_NAME = decode("");
		TRANSPORT_KS_TYPE = decode("");
		ADMIN_KEYSTORE = decode("");
		ADMIN_TS_NAME = decode("");
		ADMIN_KS_NAME = decode("");
		ADMIN_KS_TYPE = decode("");
		TRANSPORT_TS_NAME = decode("");
		LISTENER_KEYSTORE = decode("");
		// The array is filled completely and only then published to stringTable.
		final String[] strings = new String[60];
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		strings[3] = decode("");
		strings[4] = decode("");
		strings[5] = decode("");
		strings[6] = decode("");
		strings[7] = decode("");
		strings[8] = decode("");
		strings[9] = decode("");
		strings[10] = decode("");
		strings[11] = decode("");
		strings[12] = decode("");
		strings[13] = decode("");
		strings[14] = decode("");
		strings[15] = decode("");
		strings[16] = decode("");
		strings[17] = decode("");
		strings[18] = decode("");
		strings[19] = decode("");
		strings[20] = decode("");
		strings[21] = decode("");
		strings[22] = decode("");
		strings[23] = decode("");
		strings[24] = decode("");
		strings[25] = decode("");
		strings[26] = decode("");
		strings[27] = decode("");
		strings[28] = decode("");
		strings[29] = decode("");
		strings[30] = decode("");
		strings[31] = decode("");
		strings[32] = decode("");
		strings[33] = decode("");
		strings[34] = decode("");
		strings[35] = decode("");
		strings[36] = decode("");
		strings[37] = decode("");
		strings[38] = decode("");
		strings[39] = decode("");
		strings[40] = decode("");
		strings[41] = decode("");
		strings[42] = decode("");
		strings[43] = decode("");
		strings[44] = decode("");
		strings[45] = decode("");
		strings[46] = decode("");
		strings[47] = decode("");
		strings[48] = decode("");
		strings[49] = decode("");
		strings[50] = decode("");
		strings[51] = decode("");
		strings[52] = decode("");
		strings[53] = decode("");
		strings[54] = decode("");
		strings[55] = decode("");
		strings[56] = decode("");
		strings[57] = decode("");
		strings[58] = decode("");
		strings[59] = decode("");
		stringTable = strings;
	}
};
