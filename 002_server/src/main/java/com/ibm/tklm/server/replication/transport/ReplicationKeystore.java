/*
 * Supplies SSL key managers, trust managers and Java KeyStore objects for the replication
 * transport. Store descriptors come from KeyStoreServiceImpl and settings from Config and
 * ReplicationConfig. loadKeyStore and loadTrustStore turn a target constant into configuration
 * property names, read the store name through initProp, and pass it to loadKeyStoreByName. That
 * method loads a URL/file, PKCS11 hardware or reflective-stream keystore and records a
 * resource-management audit event on success or failure. Loaded stores, their KLMKeyStore
 * descriptors and the managers handed out are held in static tables shared by every instance, so
 * setKeyStoreProps can later push new SSL settings into key managers that are already in use.
 */
package com.ibm.tklm.server.replication.transport;

import com.ibm.crypto.pkcs11impl.provider.IBMPKCS11Impl;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.ResourceMgmt_Event;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.keystore.KeyStoreLoaderInterface;
import com.ibm.tklm.common.keystore.TKLMKeyManager;
import com.ibm.tklm.common.keystore.TKLMTrustManager;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.api.CertificateOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.impl.KeyStoreServiceImpl;
import com.ibm.ws.security.core.ContextManagerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivilegedExceptionAction;
import java.security.Security;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.security.auth.Subject;

public class ReplicationKeystore implements KeyStoreLoaderInterface {

	/**
	 * Both are filled in the constructor, and each one has init() called on it before any lookup
	 * is made.
	 */
	ReplicationConfig replicationConfig = null;
	Config config = null;

	private KMSDebug dbg = null;

	/**
	 * Holds the ReplicationConfig key, not the alias itself; loadKeyManagers reads the certificate
	 * alias from ReplicationConfig under this key.
	 */
	private String SSL_CERT_ALIAS = null;

	/**
	 * KLMKeyStore descriptors, keyed by UUID in loadKeyStoreByName and by store name in
	 * loadTrustStore; static, so all instances see the same entries.
	 */
	private static Map klmKSMap = new Hashtable();
	private static Audit audit = Audit.getInstance();

	/**
	 * Target names that the loaders compare case-insensitively; only TapeKS is accepted by
	 * loadKeyStore.
	 */
	public final static String TAPEDRIVE_KEYSTORE = "TapeKS";
	public final static String ADMIN_KEYSTORE = "AdminKS";
	public final static String LISTENER_KEYSTORE = "ListKS";

	/**
	 * Property keys resolved through initProp, which retries each key without its first dotted
	 * segment when the full key has no value.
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

	final static String TAPE_KS_PROVIDER = "config.keystore.provider";
	final static String TAPE_KS_TYPE = "config.keystore.type";
	final static String TAPE_KS_FILE = "config.keystore.name";
	final static String TAPE_KS_PASSWORD = "config.keystore.password";

	/**
	 * ksMap and ksMapName map UUID and store name to loaded KeyStore objects; tmList and kmList
	 * map a target to the manager arrays handed out for it.
	 */
	private static Hashtable ksMap = new Hashtable(3);
	private static Hashtable ksMapName = new Hashtable(3);
	private static Hashtable tmList = new Hashtable(2);
	private static Hashtable kmList = new Hashtable(1);

	KeyStoreServiceImpl ksservice = null;

	/**
	 * A KLMException from either init is printed and swallowed, so any field assigned after the
	 * failing step keeps its null default.
	 */
	public ReplicationKeystore() {
		try {
			this.dbg = KMSDebug.getDebug();
			this.replicationConfig = ReplicationConfig.getInstance();
			if (this.replicationConfig != null)
				this.replicationConfig.init();
			this.config = Config.getInstance();
			if (this.config != null)
				this.config.init();

			this.SSL_CERT_ALIAS = "backup.TLSCertAlias";

			this.ksservice = new KeyStoreServiceImpl();
		} catch (KLMException e) {
			e.printStackTrace();
		}
	}

	/**
	 * If config.keystore.name is set, the caller's password is replaced by the stored password of
	 * that keystore, and a missing store or password fails. A null certificate alias returns null
	 * instead of throwing. The certificate search runs as the server subject, and an empty result
	 * raises CTGKS0071E. The outer catch rewraps every exception, including these KLMExceptions.
	 */
	public KeyManager[] loadKeyManagers(String target, char[] password)
			throws KLMException {
		String m = "loadKeyManagers";
		this.dbg.entry("replication", "ReplicationKeystore", m);
		try {
			// A local service object, separate from the field built in the constructor.
			final KeyStoreServiceImpl ksservice = new KeyStoreServiceImpl();
			KLMKeyStore ks = null;
			try {
				String configKSName = (String) this.config
						.get("config.keystore.name");
				if (configKSName != null) {
					ks = ksservice.getKeyStoreByName(configKSName);
					password = ks == null ? null : ks.getKeyStorePwd();
					if (ks == null || password == null) {
						this.dbg.entry("replication", "ReplicationKeystore",
								m + " ERROR: config KS password null");
						throw new KLMException("ReplicationKeystore.0");
					}
				}
			} catch (Exception e) {
				this.dbg.entry("replication", "ReplicationKeystore" + m,
						" Error obtaining keystore");
				throw new KLMException(e);
			}

			String certAlias = (String) this.replicationConfig
					.get(this.SSL_CERT_ALIAS);

			this.dbg.trace("replication", "ReplicationKeystore", m,
					"ssl certAlias " + certAlias);

			// A missing alias is reported only as a trace, and callers receive null rather than a
			// key manager array.
			if (certAlias == null) {
				this.dbg.trace("replication", "ReplicationKeystore", m,
						"Error: No SSL cert alias defined in the config");
				return null;
			}

			final CertificateOperationService certService = ServiceFactory
					.getCertOperationService();
			final KLMCertificate klmCert = new KLMCertificate();
			klmCert.setAlias(certAlias);
			klmCert.setDeviceType(KLMDeviceType.DefaultDeviceType.SSL.ordinal());

			// get server subject
			Subject serverSubject = ContextManagerFactory
					.getInstance().getServerSubject();

			// invoke CertificateOperationService.searchCertificates with server subject
			@SuppressWarnings({ "rawtypes", "unchecked" })
			Collection certs = (Collection) ContextManagerFactory.getInstance()
					.runAsSpecified(serverSubject,
							new PrivilegedExceptionAction() {
								// Runs under the server subject passed to runAsSpecified, so the
								// certificate search has server rights rather than the caller's.
								public Object run() throws Exception {
									return certService.searchCertificates(null,
											klmCert);
								}
							});
			if (certs == null || certs.isEmpty()) {
				this.dbg.trace("replication", "ReplicationKeystore", m,
						"Error: No SSL server certificate defined with alias "
								+ certAlias);
				throw new KLMException("CTGKS0071E", new Object[] { certAlias });
			}
			this.dbg.trace("replication", "ReplicationKeystore", m, "loading "
					+ target);
			try {
				// Single-element arrays; setKeyStoreProps relies on the manager being at index 0.
				TKLMKeyManager[] keyManagers = new TKLMKeyManager[1];
				keyManagers[0] = new TKLMKeyManager(null, password, certAlias);
				// Each call replaces whatever was cached for the same target, so only the latest
				// managers get later SSL property updates.
				this.kmList.put(target, keyManagers);

				TKLMTrustManager[] trustManagers = new TKLMTrustManager[1];
				trustManagers[0] = new TKLMTrustManager(null);

				this.tmList.put(target, trustManagers);
				return keyManagers;
			} catch (Exception e) {
				this.dbg.trace("replication", "ReplicationKeystore", m, e);
				String msg = e.getLocalizedMessage();
				// Chooses the message-less constructor when the cause has no localized message,
				// keeping the cause attached in both cases.
				if (msg == null) {
					throw (KLMException) new KLMException().initCause(e);
				}
				throw (KLMException) new KLMException(msg).initCause(e);
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.dbg.trace("replication", "ReplicationKeystore", m, e);
			throw new KLMException(e);
		}
	}

	/**
	 * Hands new SSL settings to the key managers already given out.
	 */
	public void setKeyStoreProps(Properties props) {
		// Walks the static table, so the new settings reach key managers created by any instance,
		// but managers created later are not affected.
		for (Object keyManagers : kmList.values()) {
			((TKLMKeyManager[]) keyManagers)[0].setSSLConfig(props);
		}
	}

	/**
	 * Builds a new trust manager on every call without reading any keystore and replaces the
	 * cached entry for the target.
	 */
	public TrustManager[] loadTrustManagers(String target) throws KLMException {
		this.dbg.trace("replication", "ReplicationKeystore", "loadTrustManagers", "load "
				+ target);
		try {
			TKLMTrustManager[] trustManagers = new TKLMTrustManager[1];
			trustManagers[0] = new TKLMTrustManager(null);

			this.tmList.put(target, trustManagers);
			return trustManagers;
		} catch (Exception e) {
			this.dbg.trace("replication", "ReplicationKeystore", "loadTrustManagers", e);
			throw (KLMException) new KLMException().initCause(e);
		}
	}

	/**
	 * Only the TapeKS target is served; its store name comes from config.keystore.name, or
	 * keystore.name as a fallback.
	 */
	public KeyStore loadKeyStore(String target, char[] password,
			boolean reload_ks) throws KLMException {
		if (target.equalsIgnoreCase(TAPEDRIVE_KEYSTORE)) {
			String ksName = null;
			ksName = initProp(TAPE_KS_FILE);
			this.dbg.trace("replication", "ReplicationKeystore", "loadKeyStore", ksName);
			if (ksName == null) {
				throw new KLMException("Must specify key store name");
			} else {
				return this.loadKeyStoreByName(ksName, password, reload_ks);
			}
		} else {
			throw new KLMException("Unexpected target");
		}
	}

	/**
	 * Registers the PKCS11 provider only when no installed provider offers KeyStore.PKCS11IMPLKS
	 * (getProviders returns null in that case). The DLL path and password are passed to the
	 * provider through the Preferences node of its package. That node is then opened as a keystore
	 * with a null stream.
	 */
	private KeyStore loadHWKeyStore(String dll_path, char[] password)
			throws KLMException {
		Class pkcs11Impl = null;
		Preferences prefs = null;

		if (Security.getProviders("KeyStore.PKCS11IMPLKS") == null) {
			try {
				pkcs11Impl = Class
						.forName("com.ibm.crypto.pkcs11impl.provider.IBMPKCS11Impl");
			} catch (Exception e) {
				throw new KLMException(e.toString());
			}
			// The preference entries exist only while the provider is being constructed; the
			// finally block below removes them even if the constructor throws.
			prefs = Preferences.userNodeForPackage(pkcs11Impl);
			prefs.put("IBMPKCSImpl DLL", dll_path);
			prefs.put("IBMPKCSImpl password", new String(password));

			IBMPKCS11Impl pkcsImpl = null;
			try {
				pkcsImpl = new IBMPKCS11Impl();
			} finally {
				try {
					prefs.remove("IBMPKCSImpl DLL");
					prefs.remove("IBMPKCSImpl password");
				} catch (Exception e) {
					this.dbg.trace("replication", "ReplicationKeystore", "loadHWKeyStore",
							e);
				}
			}
			// Added at the lowest preference position, so later calls find it through getProviders
			// and skip this block.
			Security.addProvider(pkcsImpl);
		}

		KeyStore pkcsKS = null;

		try {
			pkcsKS = KeyStore.getInstance("PKCS11IMPLKS");
			pkcsKS.load(null, password);
			return pkcsKS;
		} catch (Exception e) {
			throw new KLMException(e.toString());
		}
	}

	/**
	 * Each target chooses a pair of property keys for the store name and type.
	 */
	public KeyStore loadTrustStore(String target) throws KLMException {
		if (target.equalsIgnoreCase(TAPEDRIVE_KEYSTORE)) {
			return this.loadTrustStore(TAPE_KS_FILE, TAPE_KS_TYPE);
		} else if (target.equalsIgnoreCase(ADMIN_KEYSTORE)) {
			return this.loadTrustStore(ADMIN_TS_NAME, ADMIN_TS_TYPE);
		} else if (target.equalsIgnoreCase(LISTENER_KEYSTORE)) {
			return this.loadTrustStore(TRANSPORT_TS_NAME, TRANSPORT_TS_TYPE);
		} else {
			throw new KLMException("Unexpected target");
		}
	}

	/**
	 * Resolves the store descriptor and caches it by name. If a KeyStore is already cached under
	 * the descriptor's UUID, that object is returned. Otherwise the store is loaded with its
	 * stored password, without forcing a reload.
	 */
	private KeyStore loadTrustStore(String ks_name, String ks_type)
			throws KLMException {
		this.dbg.entry("replication", "ReplicationKeystore", "loadTrustStore",
				new Object[] { ks_name });
		String ksName = null;
		String ksType = null;
		char[] password = null;
		KLMKeyStore ks = null;
		KLMKeyStore ks2 = null;

		ksName = initProp(ks_name);

		if (ksName == null)
			throw new KLMException("Must specify trust store name");

		ks = this.ksservice.getKeyStoreByName(ksName);
		if (ks == null) {

			throw new KLMException("CTGKS0078E");
		}
		this.klmKSMap.put(ksName, ks);

		ks2 = (KLMKeyStore) this.klmKSMap.get(ksName);
		if (ks2 == null) {

			throw new KLMException("CTGKS0078E uuid=" + ks.getKeyStoreUuid());

		}
		ksType = ks2.getKeyStoreType();

		KeyStore tKeyStore = (KeyStore) this.ksMap.get(ksName);
		// The cache check uses the UUID, the same key loadKeyStoreByName writes under.
		KeyStore ksv = (KeyStore) this.ksMap.get(ks.getKeyStoreUuid());
		if (ksv != null) {
			// A hardware keystore found in the cache is already loaded for other use, so it is
			// rejected instead of being shared.
			if (ksType.equalsIgnoreCase("PKCS11IMPLKS")) {
				throw new KLMException(
						"You can use hardware crypto keystore for client side SSL connection or "
								+ "server side SSL connection, but not both");
			}
			this.dbg.trace("replication", "ReplicationKeystore", "loadTrustStore", "found " + ksName
					+ " from trust store list");
			return ksv;

		} else {
			password = ks2.getKeyStorePwd();
			return loadKeyStoreByName(ksName, password, false);
		}
	}

	/**
	 * Returns the cached KeyStore when both the descriptor and the store are cached under the UUID
	 * and reload_ks is false. For example, a second call with false returns the same object, while
	 * true reads the store again and replaces the cache entries. Caches and the descriptor
	 * password change only after a successful load.
	 */
	private KeyStore loadKeyStoreByName(String ksName, char[] password,
			boolean reload_ks) throws KLMException {
		KLMKeyStore ks = null;
		KLMKeyStore ks2 = null;

		try {
			ks = this.ksservice.getKeyStoreByName(ksName);
			if (ks == null) {

				throw new KLMException("CTGKS0078E");
			}
		} catch (KLMException e2) {
			this.dbg.trace("replication", "ReplicationKeystore", "loadKeyStoreByName", e2);
			throw new KLMException(e2);
		}
		String uuid = ks.getKeyStoreUuid();

		ks2 = (KLMKeyStore) this.klmKSMap.get(uuid);

		String ksType = ks.getKeyStoreType();

		if (ks2 != null) {

			KeyStore ks_saved = (KeyStore) this.ksMap.get(uuid);
			if (!reload_ks && ks_saved != null) {
				this.dbg.trace("replication", "ReplicationKeystore", "loadKeyStoreByName", "found "
						+ ksName);
				return ks_saved;
			}

		}

		KeyStore tKeyStore = null;
		String keyStoreLocation = ks.getKeyStoreLocation();
		try {
			this.dbg.trace("replication", "ReplicationKeystore", "loadKeyStoreByName", "load "
					+ keyStoreLocation);

			if (ksType.equalsIgnoreCase("PKCS11IMPLKS")) {
				tKeyStore = this.loadHWKeyStore(keyStoreLocation, password);
			} else if (ksType.equalsIgnoreCase("JCECCARACFKS")
					|| ksType.equalsIgnoreCase("JCERACFKS")) {
				Class cls = null;

				// The stream class is chosen by type and built by reflection from (userId,
				// location, password), so it only needs to be present at run time.
				if (ksType.equalsIgnoreCase("JCECCARACFKS")) {
					cls = Class
							.forName("com.ibm.crypto.hdwrCCA.provider.RACFInputStream");

				} else {
					cls = Class
							.forName("com.ibm.crypto.provider.RACFInputStream");
				}

				Object[] constArgs = { ks.getUserId(), keyStoreLocation,
						password };

				Constructor ctor = cls.getConstructor(new Class[] {
						String.class, String.class, char[].class });

				Object obj = ctor.newInstance(constArgs);
				InputStream inputStream = (InputStream) obj;
				tKeyStore = KeyStore.getInstance(ksType);
				try {
					tKeyStore.load(inputStream, password);
				} finally {
					// Closed in finally so the stream is released even when load throws.
					inputStream.close();
				}
			} else {
				tKeyStore = KeyStore.getInstance(ksType);

				URL url = null;
				// The location is tried first as a URL. If it does not parse, it is treated as a
				// file path, which must exist and be writable, or a failure audit and CTGKM1303E
				// follow.
				try {
					url = new URL(keyStoreLocation);
				} catch (MalformedURLException e) {
					File f = new File(keyStoreLocation);

					if (f == null || !f.exists() | !f.canWrite()) {
						try {
							if (audit.isOn("resource_management", "failure")
									&& f != null) {
								ResourceMgmt_Event evt = new ResourceMgmt_Event(
										this, "retrieve", keyStoreLocation,
										"KMSAdmin", false);
								String errMsg = e.getMessage();
								if (errMsg != null) {
									evt.setAuditMsg(errMsg);
								}
								audit.record(evt);
							}
						} catch (KLMException e2) {
							this.dbg.trace("replication", "ReplicationKeystore",
									"loadKeyStoreByName", e2);
						}
						this.dbg.trace("replication", "ReplicationKeystore", "loadKeyStoreByName",
								"File does not exist = " + keyStoreLocation);
						throw new KLMException("CTGKM1303E",
								new Object[] { keyStoreLocation });
					}

					// The canonical path becomes a file: URL so both branches share the same
					// openStream and load steps.
					url = new URL("file:" + getCanonicalPath(f));
				}
				InputStream in = openStream(url);
				try {
					tKeyStore.load(in, password);
				} finally {
					in.close();
				}
			}
		} catch (Exception c) {
			// Any load failure lands here, including the CTGKM1303E from the file branch. A
			// failure event is recorded if auditing is on, and the exception is rewrapped with the
			// same message.
			try {
				if (audit.isOn("resource_management", "failure")) {
					ResourceMgmt_Event evt = new ResourceMgmt_Event(this,
							"retrieve", keyStoreLocation, "KMSAdmin", false);
					String errMsg = c.getMessage();
					if (errMsg != null) {
						evt.setAuditMsg(errMsg);
					}
					audit.record(evt);
				}
			} catch (KLMException e2) {
				this.dbg.trace("replication", "ReplicationKeystore", "loadKeyStoreByName", e2);
			}
			this.dbg.trace("replication", "ReplicationKeystore", "loadKeyStoreByName", c);
			throw (KLMException) new KLMException(c.getMessage()).initCause(c);
		}

		try {
			// Audit errors are only traced, so they never fail a load that has already succeeded.
			if (audit.isOn("resource_management", "success")) {
				ResourceMgmt_Event evt = new ResourceMgmt_Event(this,
						"retrieve", keyStoreLocation, "KMSAdmin", true);
				audit.record(evt);
			}
		} catch (KLMException e2) {
			this.dbg.trace("replication", "ReplicationKeystore", "loadKeyStoreByName", e2);
		}
		// The password is stored on the descriptor before caching, which lets loadTrustStore later
		// reload with ks2.getKeyStorePwd().
		ks.setKeyStorePwd(password);
		this.klmKSMap.put(uuid, ks);
		this.ksMap.put(uuid, tKeyStore);
		this.ksMapName.put(ksName, tKeyStore);
		this.dbg.trace("replication", "ReplicationKeystore", "loadKeyStoreByName", "ksMap=" + this.ksMap);
		this.dbg.trace("replication", "ReplicationKeystore", "loadKeyStoreByName", "klmKSMap="
				+ klmKSMap);
		return tKeyStore;
	}

	/**
	 * Tries the full key, then the part after the first dot, and any lookup exception counts as no
	 * value. For example, config.keystore.name falls back to keystore.name. A key without a dot
	 * gives indexOf -1, so substring(0) retries the same key.
	 */
	private String initProp(String propName) {
		String val = null;
		try {
			val = (String) this.config.get(propName);
		} catch (KLMException e) {
			e.printStackTrace();
		}
		if (val == null) {
			try {
				val = (String) this.config.get(propName.substring(propName
						.indexOf(".") + 1));
			} catch (KLMException e) {
				e.printStackTrace();
			}
		}
		return val;
	}

	/**
	 * Runs inside doPrivileged, so the path check uses this class's permissions rather than the
	 * caller's when a security manager is active.
	 */
	static String getCanonicalPath(final File f) throws Exception {
		return (String) AccessController
				.doPrivileged(new PrivilegedExceptionAction() {

					public Object run() throws IOException {
						return f.getCanonicalPath();
					}
				});
	}

	/**
	 * Opens the URL under doPrivileged for the same reason as getCanonicalPath, and the caller
	 * must close the stream.
	 */
	static InputStream openStream(final URL url) throws Exception {
		return (InputStream) AccessController
				.doPrivileged(new PrivilegedExceptionAction() {

					public Object run() throws IOException {
						return url.openStream();
					}
				});
	}
}
