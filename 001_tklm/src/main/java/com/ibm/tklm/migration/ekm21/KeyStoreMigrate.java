/*
 * Copies keys and certificates from up to three Java keystores (a tape drive store, an optional
 * listener keystore and an optional listener truststore, all named in the configuration
 * Properties) into database records through the key, certificate and device metadata entity
 * singletons. The constructor runs init, which resolves the main store type and location and
 * checks how the three store types combine, then loads the stores into static fields. migrate then
 * checks the store type, copies the main store, picks an SSL alias from the listener keystore,
 * copies the truststore's certificate entries and traces the counts. Keystores, passwords,
 * counters and the chosen SSL alias are static, so every instance and the static helper
 * addKeysForMultipleGroups share them, and that helper only works after a constructor has run.
 * migrateDeviceTypes later reassigns device types of the stored keys and certificates from the SSL
 * alias, two configured aliases and existing device rows.
 */
package com.ibm.tklm.migration.ekm21;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.migration.MigrateConfigException;
import com.ibm.tklm.common.exception.migration.MigrateHWKeystoreException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.tklm.common.util.SmudgedBytes;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMDeviceType.DefaultDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.LastChanged;
import com.ibm.tklm.common.vobjects.kmip.enums.HashAlgorithmType;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;
import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;
import com.ibm.tklm.server.api.spi.impl.Crypto;
import com.ibm.tklm.server.db.dao.CertificateMetaDataEntity;
import com.ibm.tklm.server.db.dao.DeviceMetaDataEntity;
import com.ibm.tklm.server.db.dao.KeyMetaDataEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.SecretKey;

/**
 * CURRENT_OS, DEFAULT_KS_NAME and alternateProps are not declared here and are used as members
 * inherited from MigrateComp; the overridden init, migrate, dumpStat and rollback form this
 * component's migration steps.
 */
public class  KeyStoreMigrate extends MigrateComp {
	/**
	 * Migration configuration properties.
	 */
	private Properties config;
	
	/**
	 * Database connection.
	 */
	private Connection conn; 
	
	/**
	 * Logger used to report keystore loading failures.
	 */
	private Logger traceLogger = Logger.getLogger(stringTable[14]);
	
	// Templates reused for each migrated object
	KLMCertificate klmCert = null;
	/**
	 * Instance templates, replaced by a fresh copy from MigrateUtil before each object is filled,
	 * so values from one migrated entry never carry over to the next.
	 */
	KLMKey klmPrivateKey = null;
	KLMKey klmPublicKey = null;
	/**
	 * Static so that the static addKeysForMultipleGroups can reuse it; each symmetric key record
	 * is built on a fresh template read into this field.
	 */
	static KLMKey klmSecretKey = null;
	/**
	 * Set by the constructor with a null KLMKeyStore and the migration config; every hash value
	 * and digest in this class is computed through it, so no migration method works before an
	 * instance exists.
	 */
	static Crypto crypto; 
	/**
	 * The CLASS variable contains the name of this class for tracing messages.
	 */
	private static final String CLASS = KeyStoreMigrate.class.getName();
	static final String RACF_USER;
	static final String RACF_KRING; 
	static final String TKLM_CONFIG_KEYSTORE_NAME; 
	static final String NEW_KEYS_PREFIX;
	/**
	 * Step added to suffix_long whenever a cloned alias is already taken, so the counter goes 0,
	 * 100, 200 and so on.
	 */
	static final long COUNT_INC = 100;
	static final String TYPE_JCEKS;
	public static final String LISTENER_KEYSTORE;
	
	public static final String LISTENER_TRUSTSTORE; 
	public static final String TAPEDRIVE_KEYSTORE;
	
	
	private static final String category;
	private static KMSDebug debug = KMSDebug.getInstance();
	/**
	 * Main store type from the configuration, defaulting to TYPE_JCEKS; set by init and tested by
	 * checkKeyStore.
	 */
	private static String ks_type;
	private static String ksLocn;
	/**
	 * Password of the main store, set while loading it; it is also attached to every migrated key
	 * record and used to protect entries added to configKs.
	 */
	private static char[] configPwd;
	/**
	 * The main store; migratePrivateKeyFromTransportKeystore, migrateTransportTruststore and
	 * addKeysForMultipleGroups add entries to it in memory, and later alias checks see those
	 * additions.
	 */
	private static KeyStore configKs;
	/**
	 * Null until migrateTransportKeystore chooses an alias; IdentifyDeviceType reads it, so device
	 * types must be computed after the transport keystore step.
	 */
	private static String sslCertAlias = null;
	/**
	 * Counters are static and never reset, so they accumulate across every instance created in the
	 * same class loader; dumpStat reports them.
	 */
	static int countCerts = 0;
	static int countPrivKeys = 0;
	static int countSecKeys = 0;
	static int countTrustCerts = 0;
	static final String SSL_CERT_ALIAS;
	/**
	 * Null when the listener store is not configured, when it points at the main store's location,
	 * or for the truststore, when its type is rejected.
	 */
	private static KeyStore transportTs;
	private static KeyStore transportKs;
	private static char[] transportPwd;
	/**
	 * suffix is the text appended to NEW_KEYS_PREFIX for cloned aliases; it is recomputed from
	 * suffix_long only when a candidate alias collides.
	 */
	static String suffix;
	static long suffix_long = 0;
	private static PropertyResource pr;
	/**
	 * Collects the properties passed to reportStatus; later puts overwrite earlier values with the
	 * same key.
	 */
	static Properties statusProps = new Properties();
	
	static final String KEYSTORE_UUID;
	static final String KEYSTORE_NAME;
	/**
	 * Messages, property keys, class names and method names used throughout the class, looked up
	 * by index.
	 */
	private static final String[] stringTable;
	static {
		// Constant values are stored encoded and decoded once when the class is loaded.
		RACF_KRING = xorToString(xorToChars(""));
		RACF_USER = xorToString(xorToChars(""));
		TKLM_CONFIG_KEYSTORE_NAME = xorToString(xorToChars(""));
		NEW_KEYS_PREFIX = xorToString(xorToChars(""));
		TYPE_JCEKS = xorToString(xorToChars(""));
		category = xorToString(xorToChars(""));
		SSL_CERT_ALIAS = xorToString(xorToChars(""));
		KEYSTORE_NAME = xorToString(xorToChars(""));
		KEYSTORE_UUID = xorToString(xorToChars(""));
		LISTENER_TRUSTSTORE = xorToString(xorToChars(""));
		LISTENER_KEYSTORE = xorToString(xorToChars(""));
		TAPEDRIVE_KEYSTORE = xorToString(xorToChars(""));
		// The table has nine rows of eighteen entries, 162 in all, so index 161 used below is its
		// last entry.
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = xorToString(xorToChars(encoded[i]));
		}
		// stringTable must be assigned before pr is built on the next lines, because the resource
		// name comes from the table.
		stringTable = decoded;
		suffix = xorToString(xorToChars(""));
		pr = new PropertyResource(stringTable[161]);
	}
	/**
	 * Reads the migration configuration and loads the keystores to migrate.
	 * @param conn database connection
	 * @param config Properties loaded from the migration configuration file.
	 * @throws Exception
	 */
	public KeyStoreMigrate(Connection conn, Properties config) throws Exception {
		// config must be stored first, because init and every loadKeyStore call read it.
		this.config = config;
		// Init. migration variables
		init();
		//Init. keystore variables
		configKs = loadKeyStore(TAPEDRIVE_KEYSTORE);
		transportKs = loadKeyStore(LISTENER_KEYSTORE);
		transportTs = loadKeyStore(LISTENER_TRUSTSTORE);
		crypto= new Crypto( (KLMKeyStore) null, this.config);
	}
	/**
	 * Passes only when ks_type differs, ignoring case, from stringTable[1] and neither substring
	 * stringTable[39] nor stringTable[38] occurs after index 0; a match at index 0 counts as
	 * absent because the test is indexOf <= 0. On success it records a status property, otherwise
	 * it throws MigrateHWKeystoreException naming the type.
	 */
	void checkKeyStore() throws Exception {
		final String mthd = stringTable[37];
		if (ks_type.equalsIgnoreCase(stringTable[1]) == false && ks_type.indexOf(stringTable[39]) <= 0 && ks_type.indexOf(stringTable[38]) <= 0) {
			Properties props = new Properties();
			props.setProperty(stringTable[36], stringTable[40]);
			reportStatus(props);
		} else {
			throw new MigrateHWKeystoreException(pr.getFormattedString(stringTable[0], new Object[] { ks_type }));
		}
	}
	@Override
	public void init () throws Exception {
		final String mthd = stringTable[35];
		CURRENT_OS = System.getProperty(stringTable[34]);
		debug.trace(category, CLASS, mthd, stringTable[33] + CURRENT_OS);
		// get the keystore type and location from the configuration
		ks_type = (String) config.get(stringTable[32]);
		if (ks_type == null){
			ks_type = TYPE_JCEKS;
		}
		ksLocn = (String) config.get(stringTable[31]);
		// Types other than the three compared here are file based; for those the location must
		// exist, either as given or relative to the directory in the system property
		// stringTable[4].
		boolean fileKs = ks_type.equalsIgnoreCase(stringTable[10]) == false && ks_type.equalsIgnoreCase(stringTable[8]) == false && ks_type.equalsIgnoreCase(stringTable[7]) == false;
		if (fileKs) {
			File ksFile = new File(ksLocn);
			if (ksFile.exists() == false) {
				String userDir = System.getProperty(stringTable[4]);
				if (userDir != null) {
					ksLocn = userDir + File.separator + ksLocn;
					ksFile = new File(ksLocn);
				}
			}
			if (ksFile.exists() == false) {
				throw new KLMException(stringTable[30] + ksLocn);
			}
		}
		debug.trace(category, CLASS, mthd, stringTable[29] + ksLocn);
		// The templates are read once here and again before each object, so any failure reading
		// them stops construction early.
		klmCert = MigrateUtil.readTemplates();
		klmPrivateKey = MigrateUtil.readKeyTemplates();
		klmPublicKey = MigrateUtil.readKeyTemplates();
		klmSecretKey = MigrateUtil.readSecretKeyTemplate();
		String tapeKSType  = (String) config.get(stringTable[32]); 
		String listnKSType = (String) config.get(stringTable[28]);
		String listnTSType = (String) config.get(stringTable[27]);
		tapeKSType  = (tapeKSType  == null)  ? TYPE_JCEKS : tapeKSType;
		listnKSType = (listnKSType == null)  ? TYPE_JCEKS : listnKSType;
		listnTSType = (listnTSType == null)  ? TYPE_JCEKS : listnTSType;
		// when the tape keystore has one of these types, both listener stores must have one of them too
		if (tapeKSType.equalsIgnoreCase(stringTable[26]) || tapeKSType.equalsIgnoreCase(stringTable[7])){
			if (!(listnKSType.equalsIgnoreCase(stringTable[26]) || listnKSType.equalsIgnoreCase(stringTable[7]))
					|| !(listnTSType.equalsIgnoreCase(stringTable[26]) || listnTSType.equalsIgnoreCase(stringTable[7]))){
				throw new Exception(pr.getString(stringTable[25]));
			}
		}		
		// For tape types stringTable[26], [24] or [23], a listener store of type [7], [10] or [8]
		// only prints a warning to standard output and does not stop the migration.
		if (tapeKSType.equalsIgnoreCase(stringTable[26]) || tapeKSType.equalsIgnoreCase(stringTable[24]) || tapeKSType.equalsIgnoreCase(stringTable[23])){
			if (listnKSType.equalsIgnoreCase(stringTable[7]) || listnTSType.equalsIgnoreCase(stringTable[7])
					|| listnKSType.equalsIgnoreCase(stringTable[10]) || listnTSType.equalsIgnoreCase(stringTable[10])
					|| listnKSType.equalsIgnoreCase(stringTable[8]) || listnTSType.equalsIgnoreCase(stringTable[8])){
				System.out.println(pr.getString(stringTable[22]));
			}
		}
		
		
		return;
	}
	
	@Override
	public void migrate() throws Exception {
		// The order of steps matters: the type check runs before any record is written, and the
		// main store is copied first, so that the listener steps can skip aliases already in
		// configKs and see entries added to it.
		debug.entry(category, CLASS, category);
		DEFAULT_KS_NAME = MigrateUtil.readDefaultKeyStoreName();
		try {
			checkKeyStore();
			migrateConfigKeyStore();
			migrateTransportKeystore();
			migrateTransportTruststore();
			dumpStat();
		} catch (Exception e) {
			// Exceptions are rethrown unchanged, so debug.exit is traced only when every step
			// succeeds.
			throw e;
		}
		debug.exit(category, CLASS, category);
	}

	
	/**
	 * Writes a certificate record and a public key record for one truststore entry and counts the
	 * pair once in countTrustCerts; a null alias or certificate returns without writing or
	 * counting anything.
	 */
	private void migrateCert(String alias, X509Certificate x509Cert, KeyStore ks) throws Exception {
		// Create  new certificate
		if (alias == null || x509Cert == null) {
			return;
		}

		debug.trace(category, CLASS, stringTable[101], stringTable[100] + alias);
		try {
			klmCert = MigrateUtil.readTemplates();
			klmCert.setAlias(alias);
			klmCert.setKeyStoreUuid(KEYSTORE_UUID);
			klmCert.setActivationDate(x509Cert.getNotBefore());
			klmCert.setDeactivationDate(x509Cert.getNotAfter());
			klmCert.setIssuerName(x509Cert.getIssuerDN().getName().toString());
			klmCert.setSubjectName(x509Cert.getSubjectDN().getName().toString());
			klmCert.setKeyStoreName(KEYSTORE_NAME);
			klmCert.setSerialNumber(x509Cert.getSerialNumber());
			
			klmCert.setCertificateMaterial(x509Cert);
			klmCert.setKeyStoreName(KEYSTORE_NAME);
			klmCert.setKeyStoreUuid(KEYSTORE_UUID);
			// The certificate's hash value is computed over its signature bytes, not over the
			// whole encoding, using the algorithm named by stringTable[99].
			klmCert.setHashValue(crypto.calculateHashValue(x509Cert.getSignature(), stringTable[99]));
			// Creation date comes from the store passed in, which is the truststore when
			// migrateTransportTruststore calls this.
			klmCert.setInitialDate(ks.getCreationDate(alias));
			LastChanged lc = new LastChanged(klmCert.getInitialDate()); 
			klmCert.setLastChanged(lc);
			klmCert.setDeviceType(KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal());
			klmCert.setNotify(1);
			klmCert.setDigitalSignatureAlgorithm(x509Cert.getSigAlgName());
			klmCert.setCertificateLength(x509Cert.getEncoded().length);
			CertificateMetaDataEntity certMDE = CertificateMetaDataEntity.getInstance();
			debug.trace(category, CLASS, stringTable[101], stringTable[98] + klmCert.toString());
			certMDE.create(klmCert);
			debug.trace(category, CLASS, stringTable[101], stringTable[97] + alias);
			debug.trace(category, CLASS, stringTable[101], stringTable[104] + alias);
			PublicKey pubKey = x509Cert.getPublicKey();
			klmPublicKey = MigrateUtil.readKeyTemplates();
			klmPublicKey.setType(ObjectTypes.PUBLIC_KEY.name());
			klmPublicKey.setAlgorithm(MigrateUtil.KeyToKMIPAlgorithm(pubKey.getAlgorithm()));
			klmPublicKey.setAlias(alias);
			klmPublicKey.setKeyMaterial(pubKey);
			klmPublicKey.setKeyStoreName(KEYSTORE_NAME);
			klmPublicKey.setKeyStoreUuid(KEYSTORE_UUID);
			klmPublicKey.setHashValue(crypto.calculateHashValue(pubKey.getEncoded(), stringTable[99]));
			klmPublicKey.setDeviceType(KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal());
			klmPublicKey.setLength(Crypto.keySize(pubKey));
			LastChanged pubKlc = new LastChanged(klmPublicKey.getInitialDate()); 
			klmPublicKey.setLastChanged(pubKlc);
			klmPublicKey.setKeyFormat(KeyFormat.X509);
			klmPublicKey.setKeyMaterial(pubKey);
			KeyMetaDataEntity publMDE = KeyMetaDataEntity.getInstance();
			debug.trace(category, CLASS, stringTable[101], stringTable[103] + klmPublicKey.toString());
			publMDE.create(klmPublicKey);
			countTrustCerts++;
			debug.trace(category, CLASS, stringTable[101], stringTable[102] + alias);
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Makes two passes over one store. The first pass visits each alias: a certificate entry
	 * becomes a certificate record plus a public key record, a private key entry becomes a private
	 * key record and queues its leaf certificate, and a secret key entry becomes a symmetric key
	 * record; other key types are skipped. The second pass writes records for each queued
	 * certificate that did not already appear as a certificate entry. Any failure is traced and
	 * rethrown as a KLMException carrying only the message.
	 */
	private void migrateKeyStore(KeyStore keystore, char []keystorePwd ) throws KLMException {
		try {			
			// Both tables are keyed by X509Certificate, whose equals compares encoded forms, so a
			// leaf certificate that is also stored as a certificate entry is recognised in the
			// second pass and not written twice.
			Hashtable<X509Certificate, String> potntlCAs = new Hashtable<X509Certificate, String>();			
			Hashtable<X509Certificate, String> processedCerts = new Hashtable<X509Certificate, String>();
			Enumeration<String> aliases = keystore.aliases();			
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				boolean isCertEntry = keystore.isCertificateEntry(alias);
				if (isCertEntry) {
					debug.trace(category, CLASS, stringTable[123],  stringTable[100] + alias);				
					X509Certificate x509Cert = (X509Certificate) keystore.getCertificate(alias);
					klmCert = MigrateUtil.readTemplates();
					klmCert.setAlias(alias);
					klmCert.setKeyStoreUuid(KEYSTORE_UUID);
					klmCert.setIssuerName(x509Cert.getIssuerDN().getName().toString());
					klmCert.setSubjectName(x509Cert.getSubjectDN().getName().toString());
					klmCert.setKeyStoreName(KEYSTORE_NAME);
					klmCert.setSerialNumber(x509Cert.getSerialNumber());
					klmCert.setCertificateMaterial(x509Cert);
					klmCert.setKeyStoreName(KEYSTORE_NAME);
					klmCert.setKeyStoreUuid(KEYSTORE_UUID);
					klmCert.setActivationDate(x509Cert.getNotBefore());
					klmCert.setDeactivationDate(x509Cert.getNotAfter());
					klmCert.setInitialDate(keystore.getCreationDate(alias));
					klmCert.setHashValue(crypto.calculateHashValue(x509Cert.getSignature(), stringTable[99]));
					klmCert.setDeviceType(KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal());
					LastChanged clc = new LastChanged(klmCert.getInitialDate()); 
					klmCert.setLastChanged(clc);
					klmCert.setNotify(1);
					klmCert.setDigitalSignatureAlgorithm(x509Cert.getSigAlgName());
					klmCert.setCertificateLength(x509Cert.getEncoded().length);
					CertificateMetaDataEntity certMDE = CertificateMetaDataEntity.getInstance();					
					debug.trace(category, CLASS, stringTable[123], stringTable[98] + klmCert.toString());
					certMDE.create(klmCert);
					debug.trace(category, CLASS, stringTable[123], stringTable[97] + alias);
					// Create the public key of the certificate.
					debug.trace(category, CLASS, stringTable[123],  stringTable[104] + alias);
					PublicKey pubKey = x509Cert.getPublicKey();
					klmPublicKey = MigrateUtil.readKeyTemplates();
					klmPublicKey.setType(ObjectTypes.PUBLIC_KEY.name());
					klmPublicKey.setAlgorithm(MigrateUtil.KeyToKMIPAlgorithm(pubKey.getAlgorithm()));
					klmPublicKey.setAlias(alias);
					klmPublicKey.setPassword(configPwd);
					klmPublicKey.setKeyMaterial(pubKey);					
					klmPublicKey.setKeyStoreName(KEYSTORE_NAME);						
					klmPublicKey.setKeyStoreUuid(KEYSTORE_UUID);					
					klmPublicKey.setLength(Crypto.keySize(pubKey));
					klmPublicKey.setActivationDate(x509Cert.getNotBefore());
					klmPublicKey.setInitialDate(keystore.getCreationDate(alias));					
					klmPublicKey.setDeactivationDate(x509Cert.getNotAfter());
					klmPublicKey.setHashValue(crypto.calculateHashValue(pubKey.getEncoded(), stringTable[99]));
					klmPublicKey.setDeviceType(KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal());
					LastChanged publclc = new LastChanged(klmPublicKey.getInitialDate()); 
					klmPublicKey.setLastChanged(publclc);				
					KeyMetaDataEntity publMDE = KeyMetaDataEntity.getInstance();
					debug.trace(category, CLASS, stringTable[123],  stringTable[103] + klmPublicKey.toString());
					klmPublicKey.setKeyMaterial(pubKey);
					klmPublicKey.setKeyFormat(KeyFormat.X509);
					publMDE.create(klmPublicKey);
					// Records the certificate as already written so the second pass can skip the
					// same certificate queued from a key entry's chain.
					processedCerts.put(x509Cert, alias);
					countCerts++;
					debug.trace(category, CLASS, stringTable[123], stringTable[102] + alias);
				}else{
					// key entry	
					Key key = keystore.getKey(alias, keystorePwd);
					if (key instanceof PrivateKey) {
						debug.trace(category, CLASS, stringTable[123],  stringTable[124] + alias);
						Certificate [] chain = keystore.getCertificateChain(alias);
						if(chain!=null && chain.length>0){							
							// The loop runs only for i = 0, so only the leaf certificate of each
							// chain is queued; if two key entries share that leaf, the later alias
							// replaces the earlier one.
							for (int i = 0; i < 1; i++) {
					          potntlCAs.put((X509Certificate)chain[i], alias);					          
					        }}
						klmPrivateKey = MigrateUtil.readKeyTemplates();
						klmPrivateKey.setType(ObjectTypes.PRIVATE_KEY.name());
						klmPrivateKey.setAlgorithm(MigrateUtil.KeyToKMIPAlgorithm(key.getAlgorithm()));
						klmPrivateKey.setAlias(alias);
						klmPrivateKey.setKeyMaterial(key);
						klmPrivateKey.setKeyStoreName(KEYSTORE_NAME);
						klmPrivateKey.setKeyStoreUuid(KEYSTORE_UUID);
						klmPrivateKey.setLength(Crypto.keySize(key));
						// Activation, initial and deactivation dates are taken only when the chain
						// has entries; otherwise the template values remain.
						if (chain.length != 0) {
							klmPrivateKey.setActivationDate(((X509Certificate)chain[0]).getNotBefore());
							klmPrivateKey.setInitialDate(keystore.getCreationDate(alias));
							klmPrivateKey.setDeactivationDate(((X509Certificate)chain[0]).getNotAfter());
						}
						klmPrivateKey.setHashValue(crypto.calculateHashValue(key.getEncoded(), stringTable[99]));
						klmPrivateKey.setDeviceType(KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal());
						klmPrivateKey.setPassword(configPwd);
						LastChanged clc = new LastChanged(klmPrivateKey.getInitialDate()); 
						klmPrivateKey.setLastChanged(clc);
						klmPrivateKey.setKeyFormat(KeyFormat.PKCS8);
						KeyMetaDataEntity privkMDE = KeyMetaDataEntity.getInstance();
						debug.trace(category, CLASS, stringTable[123],  stringTable[114] + klmPrivateKey.toString());
						privkMDE.create(klmPrivateKey);
						countPrivKeys++;
						debug.trace(category, CLASS, stringTable[123],  stringTable[113] + alias);										
					}else if (key instanceof SecretKey){
						debug.trace(category, CLASS, stringTable[123],  stringTable[120] + alias);
						klmSecretKey = MigrateUtil.readSecretKeyTemplate();		
						klmSecretKey.setAlgorithm(MigrateUtil.KeyToKMIPAlgorithm(key.getAlgorithm()));
						klmSecretKey.setAlias(alias);
						klmSecretKey.setKeyMaterial(key);	
						klmSecretKey.setPassword(configPwd);
						klmSecretKey.setKeyStoreName(KEYSTORE_NAME);
						klmSecretKey.setKeyStoreUuid(KEYSTORE_UUID);
						// Length in bits from the encoded key bytes, so a 32-byte key gives 32 * 8
						// = 256.
						klmSecretKey.setLength(key.getEncoded().length * 8);
						klmSecretKey.setType(ObjectTypes.SYMMETRIC_KEY.name());
						klmSecretKey.setInitialDate(keystore.getCreationDate(alias));
						klmSecretKey.setHashValue(crypto.calculateHashValue(key.getEncoded(), stringTable[99]));
						// Besides the hash value, a SHA256 digest of the raw key is attached;
						// IdentifyDeviceType later also assigns LTO to symmetric keys.
						Digest digest = new Digest(HashAlgorithmType.SHA256.name(), crypto.calculateHashValue(key), KeyFormat.RAW.ordinal());
						klmSecretKey.addDigest(digest);						
						klmSecretKey.setDeviceType(KLMDeviceType.DefaultDeviceType.LTO.ordinal());
						LastChanged scc = new LastChanged(klmSecretKey.getInitialDate()); 
						klmSecretKey.setLastChanged(scc);	
						klmSecretKey.setKeyFormat(KeyFormat.RAW);
						KeyMetaDataEntity secMDE = KeyMetaDataEntity.getInstance();
						debug.trace(category, CLASS, stringTable[123],  stringTable[46] + klmSecretKey.toString());
						secMDE.create(klmSecretKey);
						countSecKeys++;
						debug.trace(category, CLASS, stringTable[123],  stringTable[121] + alias);						
					}
				}
				debug.trace(category, CLASS, stringTable[123],  stringTable[122]);					
			}
			//Process CA and trusted certificates.
			for (X509Certificate c : potntlCAs.keySet()) {
				String key = potntlCAs.get(c);
				if (processedCerts.containsKey(c)) {
					debug.trace(category, CLASS, stringTable[123],  stringTable[112]  + key);
				} else {
					debug.trace(category, CLASS, stringTable[123], stringTable[111] + key);
					klmCert = MigrateUtil.readTemplates();
					klmCert.setAlias(key);
					klmCert.setKeyStoreUuid(KEYSTORE_UUID);
					klmCert.setDeactivationDate(c.getNotAfter());
					klmCert.setIssuerName(c.getIssuerDN().getName().toString());
					klmCert.setSubjectName(c.getSubjectDN().getName().toString());
					klmCert.setKeyStoreName(KEYSTORE_NAME);
					klmCert.setSerialNumber(c.getSerialNumber());  
					klmCert.setCertificateMaterial(c);
					klmCert.setKeyStoreName(KEYSTORE_NAME);
					klmCert.setKeyStoreUuid(KEYSTORE_UUID);
					klmCert.setActivationDate(c.getNotBefore());
					klmCert.setInitialDate(keystore.getCreationDate(key));
					klmCert.setHashValue(crypto.calculateHashValue(c.getSignature(), stringTable[99]));					
					klmCert.setNotify(1);
					klmCert.setDigitalSignatureAlgorithm(c.getSigAlgName());
					klmCert.setCertificateLength(c.getEncoded().length);
					LastChanged clc = new LastChanged(klmCert.getInitialDate());
					klmCert.setLastChanged(clc);
					CertificateMetaDataEntity certMDE = CertificateMetaDataEntity.getInstance();
					debug.trace(category, CLASS, stringTable[123], stringTable[98] + klmCert.toString());
					certMDE.create(klmCert);
					debug.trace(category, CLASS, stringTable[123], stringTable[110]  + key);
					debug.trace(category, CLASS, stringTable[123], stringTable[109] + key);
					PublicKey pubKey = c.getPublicKey();
					klmPublicKey = MigrateUtil.readKeyTemplates();
					klmPublicKey.setType(ObjectTypes.PUBLIC_KEY.name());
					klmPublicKey.setAlgorithm(MigrateUtil.KeyToKMIPAlgorithm(pubKey.getAlgorithm()));					
					klmPublicKey.setAlias(key);
					klmPublicKey.setKeyMaterial(pubKey);
					klmPublicKey.setKeyStoreName(KEYSTORE_NAME);
					klmPublicKey.setKeyStoreUuid(KEYSTORE_UUID);
					klmPublicKey.setActivationDate(c.getNotBefore());
					klmPublicKey.setDeactivationDate(c.getNotAfter());
					klmPublicKey.setInitialDate(keystore.getCreationDate(key));
					// Here the public key hash is computed from the key object, unlike the first
					// pass, which hashes the encoded bytes with stringTable[99].
					klmPublicKey.setHashValue(crypto.calculateHashValue(pubKey));
					klmPublicKey.setLength(Crypto.keySize(pubKey));
					klmPublicKey.setKeyFormat(KeyFormat.X509);
					LastChanged publclc = new LastChanged(klmPublicKey.getInitialDate()); 
					klmPublicKey.setLastChanged(publclc);
					KeyMetaDataEntity publMDE = KeyMetaDataEntity.getInstance();
					debug.trace(category, CLASS, stringTable[123],  stringTable[103] + klmPublicKey.toString());
					publMDE.create(klmPublicKey);
					countCerts++;
					debug.trace(category, CLASS, stringTable[123],  stringTable[125] + key);
				}
			}
		}  catch (Exception e) {				
			debug.trace(category, CLASS, stringTable[123], e);
			throw new KLMException(e.getMessage());
		}


	}
	
	/**
	 * Returns false when the alias holds no private key, or when configKs holds the alias with
	 * something other than a private key. Returns true without writing when configKs already has a
	 * private key under the alias whose leaf certificate passes MigrateUtil.validateCert.
	 * Otherwise it writes a private key record, then a certificate and public key record for the
	 * leaf, and copies the key entry into configKs.
	 */
	private boolean migratePrivateKeyFromTransportKeystore( String alias, char [] storePass) throws KLMException {
		String mthd = stringTable[108];
		debug.entry(category, CLASS, mthd, new Object[]{alias});
		try {
			Key key = transportKs.getKey(alias,storePass);			
			Hashtable<X509Certificate, String> potntlCAs = new Hashtable<X509Certificate, String>();
			if (key instanceof PrivateKey == false) {
				debug.exit(category, CLASS, mthd, stringTable[107]);
				return false;
			}
			// migrateTransportKeystore calls this only for aliases absent from configKs, so this
			// branch is reached only by other callers.
			if (configKs.containsAlias(alias)) {
				Key key2 = configKs.getKey(alias, storePass);
				if (key2 instanceof PrivateKey == false)
					return false;
				X509Certificate cert = (X509Certificate)configKs.getCertificateChain(alias)[0];
				if (MigrateUtil.validateCert(cert))
					return true; 
			} 
			Certificate [] chain = transportKs.getCertificateChain(alias);
			if(chain!=null && chain.length>0){				
				for (int i = 0; i < 1; i++) {
		          potntlCAs.put((X509Certificate)chain[i], alias);					          
		        }}
			// The private key record is written before the leaf certificate is examined, so a
			// failure in the certificate step leaves the key record in place and surfaces as a
			// KLMException.
			klmPrivateKey = MigrateUtil.readKeyTemplates();
			klmPrivateKey.setType(ObjectTypes.PRIVATE_KEY.name());
			klmPrivateKey.setAlgorithm(MigrateUtil.KeyToKMIPAlgorithm(key.getAlgorithm()));
			klmPrivateKey.setAlias(alias);
			klmPrivateKey.setKeyMaterial(key);
			klmPrivateKey.setKeyStoreName(KEYSTORE_NAME);
			klmPrivateKey.setKeyStoreUuid(KEYSTORE_UUID);
			klmPrivateKey.setHashValue(crypto.calculateHashValue(key.getEncoded(), stringTable[99]));
			klmPrivateKey.setLength(Crypto.keySize(key));
			
				// Activation and deactivation dates come from the leaf certificate of the listener
				// keystore's chain.
				klmPrivateKey.setActivationDate(((X509Certificate)chain[0]).getNotBefore());
				klmPrivateKey.setDeactivationDate(((X509Certificate)chain[0]).getNotAfter());
			
			klmPrivateKey.setInitialDate(transportKs.getCreationDate(alias));
			LastChanged clc = new LastChanged(klmPrivateKey.getInitialDate());
			klmPrivateKey.setLastChanged(clc);
			klmPrivateKey.setKeyFormat(KeyFormat.PKCS8);
			klmPrivateKey.setPassword(configPwd);
			KeyMetaDataEntity privkMDE = KeyMetaDataEntity.getInstance();
			debug.trace(category, CLASS, mthd, stringTable[114] + klmPrivateKey.toString());
			privkMDE.create(klmPrivateKey);
			debug.trace(category, CLASS, mthd, stringTable[113] + alias);
			for (X509Certificate c : potntlCAs.keySet()) {
				String key2 = potntlCAs.get(c);
				// The leaf is written only when configKs lacks its alias; this check runs before
				// the entry is added below, so each call writes at most one certificate.
				if (configKs.containsAlias(key2) == true) {					
					debug.trace(category, CLASS, mthd, stringTable[112] + key2);
				} else {
					debug.trace(category, CLASS, mthd, stringTable[111] + key2);
					klmCert = MigrateUtil.readTemplates();
					klmCert.setAlias(key2);
					klmCert.setKeyStoreUuid(KEYSTORE_UUID);
					klmCert.setActivationDate(c.getNotBefore());
					klmCert.setDeactivationDate(c.getNotAfter());
					klmCert.setIssuerName(c.getIssuerDN().getName().toString());
					klmCert.setSubjectName(c.getSubjectDN().getName().toString());
					klmCert.setKeyStoreName(KEYSTORE_NAME);
					klmCert.setSerialNumber(c.getSerialNumber());
					klmCert.setCertificateMaterial(c);
					klmCert.setKeyStoreName(KEYSTORE_NAME);
					klmCert.setKeyStoreUuid(KEYSTORE_UUID);
					klmCert.setInitialDate(transportKs.getCreationDate(key2));
					LastChanged clc1 = new LastChanged(klmCert.getInitialDate());
					klmCert.setLastChanged(clc1);
					klmCert.setHashValue(crypto.calculateHashValue(c.getSignature(), stringTable[99]));
					klmCert.setNotify(1);
					klmCert.setDigitalSignatureAlgorithm(c.getSigAlgName());
					klmCert.setCertificateLength(c.getEncoded().length);
					CertificateMetaDataEntity certMDE = CertificateMetaDataEntity.getInstance();
					debug.trace(category, CLASS, mthd, stringTable[98] + klmCert.toString());
					certMDE.create(klmCert);
					debug.trace(category, CLASS, mthd, stringTable[110] + key2);
					debug.trace(category, CLASS, mthd, stringTable[109] + key2);
					PublicKey pubKey = c.getPublicKey();
					klmPublicKey = MigrateUtil.readKeyTemplates();
					klmPublicKey.setType(ObjectTypes.PUBLIC_KEY.name());
					klmPublicKey.setActivationDate(c.getNotBefore());
					klmPublicKey.setDeactivationDate(c.getNotAfter());
					klmPublicKey.setInitialDate(transportKs.getCreationDate(key2));
					klmPublicKey.setAlgorithm(MigrateUtil.KeyToKMIPAlgorithm(pubKey.getAlgorithm()));	
					klmPublicKey.setAlias(key2);
					klmPublicKey.setKeyMaterial(pubKey);
					klmPublicKey.setKeyStoreName(KEYSTORE_NAME);
					klmPublicKey.setKeyStoreUuid(KEYSTORE_UUID);
					klmPublicKey.setHashValue(crypto.calculateHashValue(pubKey.getEncoded(), stringTable[99]));
					klmPublicKey.setPassword(configPwd);
					klmPublicKey.setLength(Crypto.keySize(pubKey));
					LastChanged publclc = new LastChanged(klmPublicKey.getInitialDate());
					klmPublicKey.setLastChanged(publclc);
					klmPublicKey.setKeyFormat(KeyFormat.X509);
					KeyMetaDataEntity publMDE = KeyMetaDataEntity.getInstance();
					debug.trace(category, CLASS, mthd, stringTable[103] + klmPublicKey.toString());
					publMDE.create(klmPublicKey);
					debug.trace(category, CLASS, mthd, stringTable[106] + key2);
					// The key, read with the listener password, is stored in memory in configKs
					// under configPwd with the full chain, so later alias checks against configKs
					// find it.
					configKs.setKeyEntry(key2, key, configPwd, chain);
					debug.trace(category, CLASS, mthd, stringTable[105] + key2);
				} 
			} 
		} catch (Exception e) {
			debug.trace(category, CLASS, mthd, e);
			throw new KLMException(e.getMessage());
		} 
		return true;
	}
	
	private void migrateConfigKeyStore()  throws Exception{
		migrateKeyStore(configKs, configPwd);
	}
	/**
	 * Chooses the SSL alias in two stages and writes it to the configuration file under
	 * SSL_CERT_ALIAS. First it looks in the listener keystore for a private key entry absent from
	 * configKs whose leaf certificate passes validateCert, migrates it and stops at the first
	 * match. If none is found, it looks for the first configKs private key entry with a valid leaf
	 * certificate. When neither yields an alias, only a trace is written.
	 */
	private void migrateTransportKeystore() throws KLMException {
		debug.entry(category, CLASS, stringTable[119]);
		if (transportKs == null) {
			debug.trace(category, CLASS, stringTable[119], stringTable[117]);
		}
		try{if (transportKs != null) {
			Enumeration<String> aliases = transportKs.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if ((transportKs.isKeyEntry(alias) == true) && (configKs.containsAlias(alias) == false)) {
					Key key = transportKs.getKey(alias, transportPwd);
					if (key instanceof PrivateKey) {
						debug.trace(category, CLASS, stringTable[119], stringTable[116] + alias);
						X509Certificate cert = (X509Certificate)transportKs.getCertificateChain(alias)[0];
						if (MigrateUtil.validateCert(cert)) {
							sslCertAlias = alias;
							// The boolean result is not checked; the alias is kept as the SSL
							// alias even when the helper returns false.
							migratePrivateKeyFromTransportKeystore(alias, transportPwd);
							break; 
						} 
					} 
				} 
			} 
		}
		if (sslCertAlias == null) {
			// When a listener keystore exists its aliases are walked but tested against configKs,
			// so only aliases present in both stores can be chosen here; without a listener
			// keystore every configKs alias is a candidate.
			Enumeration<String> aliases = null;
			if (transportKs != null) {
				aliases = transportKs.aliases();
			} else {
				aliases = configKs.aliases();
			} 
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (configKs.isKeyEntry(alias) == true) {
					Key key = null;
					key = configKs.getKey(alias, configPwd);
					if (key instanceof PrivateKey) {
						X509Certificate cert = (X509Certificate)configKs.getCertificateChain(alias)[0];
						if (MigrateUtil.validateCert(cert)) {
							sslCertAlias = alias;
							break;
						} 
					} 
				} 
			} 
		} 
		if (sslCertAlias != null) {
			debug.trace(category, CLASS, stringTable[119], stringTable[115] + sslCertAlias);
			Properties props = new Properties();
			props.put(SSL_CERT_ALIAS, sslCertAlias);
			MigrateUtil.writeToTKLMConfigFile(props);
		} else {
			debug.trace(category, CLASS, stringTable[119], stringTable[118]);
		} 
		debug.exit(category, CLASS, stringTable[119]);}
		catch (Exception e){
			debug.trace(category, CLASS, stringTable[119], e);
			throw new KLMException(e.getLocalizedMessage());
		}
	}
	/**
	 * Copies each certificate entry of the listener truststore whose alias is not already in
	 * configKs: a certificate record and a public key record are written, and the certificate is
	 * added to configKs in memory. A null truststore returns at once.
	 */
	private void migrateTransportTruststore() throws KLMException {
		debug.entry(category, CLASS, stringTable[83]);
		if (transportTs == null) {
			debug.trace(category, CLASS, stringTable[83], stringTable[81]);
			return;
		} 
		try{Enumeration<String> aliases = transportTs.aliases();
		debug.trace(category, CLASS, stringTable[83], stringTable[80]);
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			if (transportTs.isCertificateEntry(alias) == true) {
				X509Certificate certificate = (X509Certificate)transportTs.getCertificate(alias);
				// KeyStore.getCertificate also returns the first chain certificate of a key entry,
				// so an alias held by a private key entry in configKs is skipped as well.
				Certificate cert = configKs.getCertificate(alias);
				if (cert != null) {
					debug.exit(category, CLASS, stringTable[83], stringTable[85] + alias + 
							stringTable[84]);
				} else {					
					migrateCert(alias, certificate, transportTs);	
					configKs.setCertificateEntry(alias, certificate);
					debug.trace(category, CLASS, stringTable[83], stringTable[82] + alias);
				} 
			} 
		}
		debug.exit(category, CLASS, stringTable[83]);}
		catch (Exception e){
			debug.trace(category, CLASS, stringTable[83], e);
			throw new KLMException(e.getLocalizedMessage());
		}
		
	}


	/**
	 * Loads one of the three stores by identifier. The tape store identifier is compared ignoring
	 * case and the listener identifiers exactly; any other identifier throws KLMException. The
	 * tape store requires a password and a location. The listener keystore returns null when it
	 * has no location or shares the tape store's location, and the truststore returns null in
	 * those cases and for type stringTable[1].
	 */
	public KeyStore loadKeyStore(String ksId) throws KLMException{
		if (ksId.equalsIgnoreCase(TAPEDRIVE_KEYSTORE)) {
			String ksLocn = (String) config.get(stringTable[31]);
			String ksType = (String) config.get(stringTable[32]);
			String obfuscatedPW = (String) config.get(stringTable[148]);
			debug.trace(stringTable[11], CLASS,stringTable[153], stringTable[135] + ksLocn 
					+ stringTable[137] + ksType);
			// The hex password property is looked up first in config and then in alternateProps;
			// only when both lack it is the plain password property used, and missing both throws
			// MigrateConfigException.
			if (obfuscatedPW == null) {
				obfuscatedPW = alternateProps.getProperty(stringTable[148]);
			} 
			if (obfuscatedPW == null) {
				String ksPwd = (String) config.get(stringTable[139]);
				if (ksPwd == null) {
					throw new MigrateConfigException(pr.getFormattedString(stringTable[141], new Object[] { stringTable[148] }));
				}
				configPwd = ksPwd.toCharArray();
			} else {
				// The hex text is turned into bytes and passed to
				// SmudgedBytes.getClearTextPWstring to get the password text.
				String clearTextPWstring = SmudgedBytes.getClearTextPWstring(TKLMUtil.hexStringToByteArray(obfuscatedPW));
				// On the two operating systems named by stringTable[143] and [145], the text is
				// re-encoded: its bytes in the charset named by system property stringTable[147]
				// are decoded as charset stringTable[150]; if that fails, the text is used
				// unchanged.
				if (CURRENT_OS.equalsIgnoreCase(stringTable[143]) || CURRENT_OS.equalsIgnoreCase(stringTable[145])) {
					byte [] pwc = null;
					try {
						pwc = clearTextPWstring.getBytes(System.getProperty(stringTable[147]));
						configPwd = new String(pwc, stringTable[150]).toCharArray();
					} catch (Exception e) {
						configPwd = clearTextPWstring.toCharArray();
					}
				} else {
					configPwd = clearTextPWstring.toCharArray();
				} 
			} 
			if (ksType == null) {
				ksType = TYPE_JCEKS;
			}
			if (ksType.equals(stringTable[1])) {
				throw new MigrateHWKeystoreException(pr.getFormattedString(stringTable[0], new Object[] { stringTable[1] }));
			}
			if (ksLocn == null) {
				throw new KLMException(pr.getFormattedString(stringTable[141], new Object[] { stringTable[31] }));
			}
			return loadKeyStoreByName(ksLocn, ksType, configPwd);
		} else if (ksId.equals(LISTENER_KEYSTORE)) {
			String ksLocn = (String) config.get(stringTable[152]);
			String ksType = (String) config.get(stringTable[28]);
			debug.trace(stringTable[11], CLASS,stringTable[153], stringTable[134] + ksLocn + 
					stringTable[136] + ksType);
			if (ksType == null) {
				ksType = TYPE_JCEKS;
			}
			if (ksLocn == null) {
				return null;
			}
			if (ksType.equals(stringTable[1])) {
				throw new MigrateHWKeystoreException(pr.getFormattedString(stringTable[0], new Object[] { stringTable[1] }));
			}
			String configKsLocn = (String) config.get(stringTable[31]);
			// A listener keystore at the same location as the tape store returns null, so the same
			// store is not migrated twice.
			if (ksLocn.equals(configKsLocn)) {
				debug.trace(stringTable[11], CLASS,stringTable[153], stringTable[138]);
				return null;
			} 
			String obfuscatedPW = (String) config.get(stringTable[140]);
			if (obfuscatedPW == null) {
				obfuscatedPW = alternateProps.getProperty(stringTable[140]);
			} 
			if (obfuscatedPW == null) {
				String ksPwd = (String) config.get(stringTable[142]);
				if (ksPwd == null) {
					throw new MigrateConfigException(pr.getFormattedString(stringTable[141], new Object[] { stringTable[148] }));
				}
				// The listener password is kept in transportPwd, separate from configPwd, and is
				// used by migrateTransportKeystore to read its keys.
				transportPwd = ksPwd.toCharArray();
			} else {
				String clearTextPWstring = SmudgedBytes.getClearTextPWstring(TKLMUtil.hexStringToByteArray(obfuscatedPW));
				if (CURRENT_OS.equalsIgnoreCase(stringTable[143]) || CURRENT_OS.equalsIgnoreCase(stringTable[145])) {
					byte [] pwc = null;
					try {
						pwc = clearTextPWstring.getBytes(System.getProperty(stringTable[147]));
						transportPwd = new String(pwc, stringTable[150]).toCharArray();
					} catch (Exception e) {
						transportPwd = clearTextPWstring.toCharArray();
					} 
				} else {
					transportPwd = clearTextPWstring.toCharArray();
				} 
			} 
			return loadKeyStoreByName(ksLocn, ksType, transportPwd);
		} else if (ksId.equals(LISTENER_TRUSTSTORE)) {
			String tsLocn = (String) config.get(stringTable[144]);
			String tsType = (String) config.get(stringTable[27]);
			debug.trace(stringTable[11], CLASS,stringTable[153], stringTable[146] + tsLocn + 
					stringTable[149] + tsType);
			if (tsType == null) {
				tsType = TYPE_JCEKS;
			}
			if (tsType.equals(stringTable[1])) {
				return null;
			} 
			if (tsLocn == null) {
				return null;
			}
			String configKsLocn = (String) config.get(stringTable[31]);
			if (tsLocn.equals(configKsLocn)) {
				debug.trace(stringTable[11], CLASS,stringTable[153], stringTable[151]);
				return null;
			} 
			// The truststore needs no password; loadTrustStore opens it with a null password.
			return loadTrustStore(tsLocn, tsType);
		}
		throw new KLMException(stringTable[133]);
	}
	
	/**
	 * File-based types are opened as a file, falling back to a path relative to the directory in
	 * system property stringTable[4]. The other three types are read through an InputStream made
	 * by reflection from class stringTable[13] or [12], whose constructor takes the user and
	 * key-ring parts of the location and a null password. Every failure, including the type check,
	 * becomes a KLMException with the generic message stringTable[126] and no cause attached.
	 */
	private KeyStore loadTrustStore(String tsLocn, String tsType) throws KLMException{
		debug.entry(stringTable[11], CLASS, stringTable[129], new Object[] { tsLocn, tsType });
		try {
			if (tsType.equalsIgnoreCase(stringTable[1])) {
				throw new MigrateHWKeystoreException(pr.getFormattedString(stringTable[0], new Object[] { stringTable[1] }));
			} 
			KeyStore ts = null;
			Class kscls;
			if (tsType.equalsIgnoreCase(stringTable[10]) == false && tsType.equalsIgnoreCase(stringTable[8]) == false && tsType.equalsIgnoreCase(stringTable[7]) == false) {
				ts = KeyStore.getInstance(tsType);
				File ksFile = new File(tsLocn);
				if (ksFile.exists() == false) {
					String userDir =System.getProperty(stringTable[4]);
					debug.trace(stringTable[11], CLASS, stringTable[129], stringTable[128] + userDir);
					if (userDir != null) {
						// The fallback path is used only for the existence check and the load; the
						// error message still names the location as configured.
						String fullLocn = userDir + File.separator + tsLocn;
						ksFile = new File(fullLocn);
						debug.trace(stringTable[11], CLASS, stringTable[129], stringTable[127] + fullLocn);
					}
					if (ksFile.exists() == false) {
						throw new KLMException(pr.getFormattedString(stringTable[9], new Object[] { tsLocn }));
					}
				}
				ts.load(new FileInputStream(ksFile), null);
			} else {
				if (tsType.equalsIgnoreCase(stringTable[10]) || tsType.equalsIgnoreCase(stringTable[8])) {
					kscls = Class.forName(stringTable[13]);
				} else {
					kscls = Class.forName(stringTable[12]);
				} 
				String racfUser = parseRacfFileName(RACF_USER, tsLocn);
				String racfKring = parseRacfFileName(RACF_KRING, tsLocn);
				Object [] args = { racfUser, racfKring, null };
				Constructor racfc = kscls.getConstructor(String.class, String.class, char[].class);
				InputStream data = (InputStream)racfc.newInstance(args);
				ts = KeyStore.getInstance(tsType);
				ts.load(data, null); 
			}
			debug.exit(stringTable[11], CLASS, stringTable[129]);
			return ts;
		} catch (Exception e) {
			debug.trace(stringTable[11], CLASS, stringTable[129], e);
			throw new KLMException(pr.getString(stringTable[126]));
		}
	}
	/**
	 * Loads a password-protected store. For file-based types the name is first tried as a URL; if
	 * it is not a URL, it is resolved as a file, relative to the directory in system property
	 * stringTable[4] when needed, and turned into a URL from stringTable[3] plus its canonical
	 * path. The other types are read by reflection as in loadTrustStore, but with the password.
	 * Failures are logged at SEVERE through traceLogger and rethrown as a KLMException with the
	 * original cause.
	 */
	private KeyStore loadKeyStoreByName(String ksName, String ksType, char[] ksPwd) throws KLMException {
		Class kscls = null;
		InputStream is = null;
		URL ksUrl = null;
		try {
			debug.trace(stringTable[11], CLASS,stringTable[6], stringTable[5] + ksName);
			KeyStore ks = null;
			if (ksType.equalsIgnoreCase(stringTable[1])) {
				throw new MigrateHWKeystoreException(pr.getFormattedString(stringTable[0], new Object[] { stringTable[1] }));
			} 
			if (ksType.equalsIgnoreCase(stringTable[10]) == false && ksType.equalsIgnoreCase(stringTable[8]) == false && ksType.equalsIgnoreCase(stringTable[7]) == false) {
				ks = KeyStore.getInstance(ksType);
				try {
					ksUrl = new URL(ksName);
				} catch (MalformedURLException e) {
					File ksFile = new File(ksName);
					if (ksFile.exists() == false) {
						String userDir =System.getProperty(stringTable[4]);
						if (userDir != null) {
							String fullName = userDir + File.separator + ksName;
							ksFile = new File(fullName);
						}
						if (ksFile.exists() == false)
							throw new KLMException(pr.getFormattedString(stringTable[9], new Object[] { ksName }));
					} 
					ksUrl = new URL(stringTable[3] + getCanonicalPath(ksFile));
				} 
				is = openStream(ksUrl);
				ks.load(is, ksPwd);
			} else {
				if (ksType.equalsIgnoreCase(stringTable[10]) || ksType.equalsIgnoreCase(stringTable[8])) {
					kscls = Class.forName(stringTable[13]);
				} else {
					kscls = Class.forName(stringTable[12]);
				} 
				String racfUser = parseRacfFileName(RACF_USER, ksName);
				String racfKring = parseRacfFileName(RACF_KRING, ksName);
				Object [] args = { racfUser, racfKring, ksPwd };
				Constructor racfc = kscls.getConstructor(String.class, String.class, char[].class);
				InputStream data = (InputStream)racfc.newInstance(args);
				ks = KeyStore.getInstance(ksType);
				ks.load(data, ksPwd); 
			}
			return ks;
		} catch (Exception e) {
			traceLogger.logp(Level.SEVERE, CLASS, stringTable[6], stringTable[2], e);
			throw (KLMException) new KLMException(e.getLocalizedMessage()).initCause(e);
		}
	}
	/**
	 * Splits a location into two parts around the marker stringTable[132]: the user part runs from
	 * two characters after the marker up to fin, the index found by the second indexOf, and the
	 * key-ring part runs from fin + 1 to the end. For example, with the marker at index 5 and fin
	 * at 12, the user part is characters 7 to 11 and the key-ring part starts at character 13. A
	 * missing marker or end becomes a KLMException with message stringTable[126].
	 */
	static String parseRacfFileName(String suffix, String rkString) throws KLMException {
		debug.entry(stringTable[11], CLASS, stringTable[130]);
		try {
			int start = rkString.indexOf(stringTable[132]);
			if (start == -1)
				throw new Exception(stringTable[131]); 
			int fin = rkString.indexOf("", start + 2);
			if (fin == -1)
				throw new Exception(stringTable[131]); 
			char [] ret = new char[fin - start - 2];
			rkString.getChars(start + 2, fin, ret, 0);
			String retString = String.valueOf(ret);
			// Reference comparison: callers pass the RACF_USER constant itself, and xorToString
			// interns its results, so identical text decoded elsewhere also matches.
			if (suffix == RACF_USER)
				return retString; 
			ret = new char[rkString.length() - fin - 1];
			rkString.getChars(fin + 1, rkString.length(), ret, 0);
			retString = String.valueOf(ret);
			return retString;
		} catch (Exception e) {
			debug.trace(stringTable[11], CLASS, stringTable[130], e);
			throw new KLMException(pr.getString(stringTable[126]));
		}
	}
	/**
	 * Merges status entries into the shared statusProps, replacing any earlier value under the
	 * same key.
	 */
	static void reportStatus(Properties prop1) {
		statusProps.putAll(prop1);
	}
	/**
	 * Resolves the path in a privileged block; an IOException yields null instead of an exception,
	 * which the caller then appends to its URL text.
	 */
	static String getCanonicalPath(File file) throws Exception {
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				try {
					return file.getCanonicalPath();
				} catch (IOException e) {
					return null;
				} 
			}
		});
	}
	
	/**
	 * Any exception from openStream is thrown from run; AccessController wraps checked exceptions
	 * in PrivilegedActionException, so callers see that type.
	 */
	static InputStream openStream(URL ksUrl) throws Exception {
		return AccessController.doPrivileged(new PrivilegedExceptionAction<InputStream>() {
			public InputStream run() throws Exception {
				InputStream is = null;
				try {
					is = ksUrl.openStream();
				} catch (Exception e) {
					throw e;
				} 
				return is;
			}
		});
	}
	
	/**
	 * Checks existence inside a privileged block and unboxes the Boolean result.
	 */
	static boolean fileExists(File file) {
		Boolean _res = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			public Boolean run() {
				boolean _res = file.exists();
				return Boolean.valueOf(_res);
			} 
		});
		return _res.booleanValue();
	}
	
	@Override
	public void dumpStat() {
		// The counters are static, so the report shows totals across all instances; it goes to the
		// debug trace, not to standard output.
		final String EOL = System.getProperty(stringTable[15]);
		StringBuffer sb = new StringBuffer();
		sb.append(EOL + stringTable[20]);
		sb.append(EOL + stringTable[18] + countCerts + EOL);		
		sb.append(EOL + stringTable[17] + countPrivKeys + EOL); 
		sb.append(EOL + stringTable[16] + countSecKeys + EOL); 
		sb.append(EOL + stringTable[21] + countTrustCerts + EOL); 
		sb.append(stringTable[20] + EOL); 
		debug.trace(category, CLASS, stringTable[19], sb.toString());
	}

	@Override
	public void rollback() throws Exception {
		// Rollback only removes the file deleted below; database records created by the migrate
		// steps are not touched here.
		deleteTKLMEncryptionKeystore();
		
	}


	/**
	 * Deletes file stringTable[155] in EncryptionManager's keystore directory when it exists; the
	 * boolean result of delete is ignored, so only an exception produces the KLMException.
	 */
	static void deleteTKLMEncryptionKeystore() throws KLMException  {
		debug.entry(category, CLASS, stringTable[156]);
		try {
			String ksDir = EncryptionManager.getKeystoreDir();
			String ts = ksDir + File.separator + stringTable[155];
			File servicesKS = new File(ts);
			if (servicesKS.exists()) {
				debug.trace(category, CLASS, stringTable[156], stringTable[154]);
				servicesKS.delete();
			} 
		} catch (Exception e) {
			e.printStackTrace();
			throw new KLMException(pr.getFormattedString(stringTable[158], new Object[] { stringTable[157] }));
		} 
	}
	
	/**
	 * Clones the key under keyAlias in configKs to a new alias and writes a symmetric key record
	 * for the clone, returning the created record, or null when no free alias is found. The clone
	 * is stored with a null chain, which KeyStore.setKeyEntry rejects for private keys, so the
	 * alias must name a secret key. Because configKs, configPwd and crypto are static fields set
	 * during construction, an instance must exist first.
	 */
	static KLMKey addKeysForMultipleGroups (String keyAlias, String grp2Add) throws Exception {
		final String mthd = stringTable[52];
		debug.entry(stringTable[11], CLASS,mthd, new Object[]{keyAlias});
		try {
			Key sourceKey = configKs.getKey(keyAlias, configPwd);
			Certificate [] chain = configKs.getCertificateChain(keyAlias);
			boolean foundValidAlias = false;
			String clonedAlias = null;
			clonedAlias = NEW_KEYS_PREFIX + suffix;
			foundValidAlias = false;
			long tmpctr = suffix_long;
			debug.trace(stringTable[11], CLASS,mthd, stringTable[51] + foundValidAlias + stringTable[50] + tmpctr);
			// Probes candidate aliases: each collision adds COUNT_INC to suffix_long and rebuilds
			// suffix from its bytes through RequestHandler, so a taken first alias leads to a
			// candidate built from 100, then from 200. tmpctr tracks the same steps and bounds the
			// loop at Long.MAX_VALUE.
			while (foundValidAlias == false && tmpctr < Long.MAX_VALUE) {
				String newAlias = clonedAlias;
				debug.trace(stringTable[11], CLASS,mthd, stringTable[49] + newAlias);
				if (configKs.containsAlias(newAlias)) {
					suffix_long += COUNT_INC;
					suffix = RequestHandler.toHex(RequestHandler.longToBytes(suffix_long));
					clonedAlias = NEW_KEYS_PREFIX + suffix;
					tmpctr += COUNT_INC;
					continue;
				} 
				foundValidAlias = true;
				break;
			} 
			debug.trace(stringTable[11], CLASS,mthd, stringTable[48] + clonedAlias);
			if (foundValidAlias) {
				// The clone is added to configKs in memory and not removed afterwards, so the next
				// call finds this alias taken and advances the shared suffix.
				configKs.setKeyEntry(clonedAlias, sourceKey, configPwd, null);
				Key clonedKey = configKs.getKey(clonedAlias, configPwd);
				debug.trace(category, CLASS, mthd, stringTable[47] + keyAlias);
				klmSecretKey = MigrateUtil.readSecretKeyTemplate();		
				klmSecretKey.setAlgorithm(MigrateUtil.KeyToKMIPAlgorithm(clonedKey.getAlgorithm()));
				klmSecretKey.setAlias(clonedAlias);
				klmSecretKey.setKeyMaterial(clonedKey);	
				klmSecretKey.setPassword(configPwd);
				klmSecretKey.setKeyStoreName(KEYSTORE_NAME);
				klmSecretKey.setKeyStoreUuid(KEYSTORE_UUID);
				klmSecretKey.setType(ObjectTypes.SYMMETRIC_KEY.name());
				// Unlike migrateKeyStore, the hash value here is computed from the key object, the
				// same call that produces the digest below.
				klmSecretKey.setHashValue(crypto.calculateHashValue(clonedKey));
				LastChanged scc = new LastChanged(klmSecretKey.getInitialDate()); 
				klmSecretKey.setLastChanged(scc);
				Digest digest = new Digest(HashAlgorithmType.SHA256.name(), crypto.calculateHashValue(clonedKey), KeyFormat.RAW.ordinal());
				klmSecretKey.addDigest(digest);
				klmSecretKey.setKeyFormat(KeyFormat.RAW);
				klmSecretKey.setLength(clonedKey.getEncoded().length * 8);
				KeyMetaDataEntity secMDE = KeyMetaDataEntity.getInstance();
				debug.trace(category, CLASS, mthd, stringTable[46] + klmSecretKey.toString());
				KLMKey key = secMDE.create(klmSecretKey);
				debug.trace(stringTable[11], CLASS,mthd, 
						stringTable[45]  + grp2Add 
						+ stringTable[44] + keyAlias 
						+ stringTable[43] + clonedAlias
						+ stringTable[42] + key.getUUID());
				return key;
			} 
			debug.trace(stringTable[11], CLASS,mthd, stringTable[41] + keyAlias);
		} catch (Exception e) {
			debug.trace(stringTable[11], CLASS,mthd, e);
			throw e;
		} 
		return null;
	}
	
	/**
	 * Recomputes the device type of every key and certificate stored under KEYSTORE_NAME and
	 * updates each row with an object holding only its version and new type. It reads
	 * sslCertAlias, so it gives SSL types only after migrate has chosen that alias in the same
	 * class loader. A null search result is treated as an empty collection.
	 */
	public void migrateDeviceTypes () throws Exception {
		final String mthd = stringTable[94];
		debug.entry(category, CLASS, mthd);

		/*
		 * Step 1 - fetch all keys from the db and determine the device 
		 */

		KeyMetaDataEntity kmde = KeyMetaDataEntity.getInstance();
		
		debug.trace(category, CLASS, mthd, stringTable[93]);
		// The limit -1 is passed to the search for both keys and certificates.
		Collection<KLMKey> keys = kmde.searchKeysInKeyStore(KEYSTORE_NAME, null, -1);
		
		if (keys != null) {
			debug.trace(category, CLASS, mthd, stringTable[92] + keys.size());
		} else {
			debug.trace(category, CLASS, mthd, stringTable[91]);
			keys = Collections.emptyList();
		}
		for (KLMKey dbKey : keys) {
			IdentifyDeviceType(dbKey, this.config);
			KLMKey newKey = new KLMKey();
			newKey.setVersion(dbKey.getVersion());
			newKey.setDeviceType(dbKey.getDeviceType());
			debug.trace(category, CLASS, mthd, stringTable[90] + newKey.toString());
			kmde.update(dbKey.getUUID(), newKey);
		}
		
		CertificateMetaDataEntity cmde = CertificateMetaDataEntity.getInstance();
		Collection<KLMCertificate> certs= cmde.searchCertsInKeyStore(KEYSTORE_NAME, null, -1);
		if (certs != null) {
			debug.trace(category, CLASS, mthd, stringTable[89] + certs.size());
		} else {
			debug.trace(category, CLASS, mthd, stringTable[88]);
			certs = Collections.emptyList();
		}

		for (KLMCertificate dbCert : certs) {
			IdentifyDeviceType(dbCert, this.config);
			KLMCertificate newCert = new KLMCertificate();
			newCert.setVersion(dbCert.getVersion());
			newCert.setDeviceType(dbCert.getDeviceType());
			debug.trace(category, CLASS, mthd, stringTable[87] + newCert.toString());
			cmde.update(dbCert.getUUID(), newCert);
		}
	}

	/**
	 * Symmetric keys always become LTO; every other key goes through the alias and device-table
	 * rules in the private overload. The alias is read for tracing before the null test, so the
	 * key must not be null.
	 */
	public void IdentifyDeviceType(KLMKey key, Properties config)
			throws KLMException {
		final String mthd = stringTable[68];
		debug.entry(category, CLASS, mthd,
				new Object[] { key.getAlias() });
		if (key != null && key.getType().equals( ObjectTypes.SYMMETRIC_KEY.name())) {      
			key.setDeviceType(DefaultDeviceType.LTO.ordinal());	        	
			debug.exit(category, CLASS, mthd, stringTable[96]);
		} else {
			int type = IdentifyDeviceType(key.getDeviceType(), key.getAlias(),
					key.getUUID(), config);
			key.setDeviceType(type);
			debug.exit(category, CLASS, mthd, stringTable[95] + type);
		}
	}

	/**
	 * Certificates have no symmetric shortcut and always go through the alias and device-table
	 * rules.
	 */
	public void IdentifyDeviceType(KLMCertificate cert,
			Properties config) throws KLMException {
		int newDeviceType = IdentifyDeviceType(cert.getDeviceType(),
				cert.getAlias(), cert.getUUID(), config);
		cert.setDeviceType(newDeviceType);
	}

	/**
	 * Starts from the current type and applies rules in order: a match with sslCertAlias, ignoring
	 * case, gives SSL; a match with the tape alias from stringTable[55], ignoring case, turns
	 * UNKNOWN into TS3592 and SSL into CONFLICTED; an exact match with the alias from
	 * stringTable[58] keeps or sets TS3592 from UNKNOWN or TS3592 and otherwise gives CONFLICTED.
	 * CONFLICTED returns at once. For example, an alias that equals both sslCertAlias and the tape
	 * alias becomes SSL and then CONFLICTED.
	 */
	private int IdentifyDeviceType(int deviceType, String alias, String uuid,
			Properties config) throws KLMException {
		final String mthd = stringTable[68];
		debug.entry(category, CLASS, mthd, 
				new Object[] { stringTable[76],
				alias, stringTable[79], uuid });
		int newDeviceType = deviceType;
		String tape_alias = (String)config.get(stringTable[55]);
		String other_alias = (String)config.get(stringTable[58]);	
		debug.trace(category, CLASS, mthd, stringTable[61] + tape_alias);
		debug.trace(category, CLASS, mthd, stringTable[64] + other_alias);
		debug.trace(category, CLASS, mthd, stringTable[67] + sslCertAlias);
		String alias_ary[] = {tape_alias, other_alias};
		debug.trace(category, CLASS, mthd, stringTable[71], alias_ary);

		if (sslCertAlias != null && sslCertAlias.equalsIgnoreCase(alias)) {
			newDeviceType = DefaultDeviceType.SSL.ordinal();
			debug.trace(category, CLASS, mthd, stringTable[73]);			
		}

		if (tape_alias != null && tape_alias.equalsIgnoreCase(alias)) {
			if (newDeviceType == DefaultDeviceType.UNKNOWN.ordinal()) {
				newDeviceType = DefaultDeviceType.TS3592.ordinal();
				debug.trace(category, CLASS, mthd, stringTable[75]);
			} else if (newDeviceType == DefaultDeviceType.SSL.ordinal()) {
				debug.trace(category, CLASS, mthd, stringTable[78] + alias + stringTable[54]);
				newDeviceType = DefaultDeviceType.CONFLICTED.ordinal();
			}
		}

		if (other_alias != null && other_alias.equals(alias)){
			if (newDeviceType == DefaultDeviceType.UNKNOWN.ordinal() || newDeviceType == DefaultDeviceType.TS3592.ordinal()) {
				debug.trace(category, CLASS, mthd, stringTable[75]);
				newDeviceType = DefaultDeviceType.TS3592.ordinal();
			}else {				
				debug.trace(category, CLASS, mthd, stringTable[78] + alias + stringTable[54]);
				newDeviceType = DefaultDeviceType.CONFLICTED.ordinal();
				

			}
		}	


		if (newDeviceType == DefaultDeviceType.CONFLICTED.ordinal()) {
			debug.exit(category, CLASS, mthd, stringTable[57] + alias);
			return newDeviceType;
		}

		debug.trace(category, CLASS, mthd, stringTable[78] + alias + stringTable[60]);
		DeviceMetaDataEntity dbStore = DeviceMetaDataEntity.getInstance();
		// The template is searched first with the alias as keyAlias1 and then as keyAlias2.
		KLMDevice t = new KLMDevice();

		t.setKeyAlias1(alias);
		debug.trace(category, CLASS, mthd, stringTable[63] + t.toString());
		Collection<KLMDevice> searchResults = dbStore.searchByTemplate(t);		 
		KLMDevice result = null;
		if (searchResults != null) {
			for (final KLMDevice device : searchResults) {
				// A device with a different type is adopted when the current type is UNKNOWN;
				// otherwise the result is CONFLICTED and returned. So UNKNOWN plus devices of
				// types X and then Y gives X, then CONFLICTED.
				if(device.getDeviceType() != newDeviceType){
					if (newDeviceType == DefaultDeviceType.UNKNOWN.ordinal()){
						newDeviceType = device.getDeviceType();
						debug.trace(category, CLASS, mthd, stringTable[66] + alias + 
								stringTable[70] + newDeviceType);	
					} else {
						debug.trace(category, CLASS, mthd, stringTable[72] + newDeviceType 
								+ stringTable[74] + device.getDeviceType());
						newDeviceType = DefaultDeviceType.CONFLICTED.ordinal();
						debug.trace(category, CLASS, mthd, stringTable[66] + alias + 
								stringTable[70] + stringTable[77]);
						debug.exit(category, CLASS, mthd, stringTable[53] + 
								uuid+ stringTable[56] + newDeviceType);
						return newDeviceType;
					}
				}
			}
		}else {
			debug.trace(category, CLASS, mthd, stringTable[59]);
		}
		// keyAlias1 is cleared before the second search so that only the keyAlias2 match applies.
		t.setKeyAlias1(null);
		t.setKeyAlias2(alias);	
		debug.trace(category, CLASS, mthd, stringTable[63] + t.toString());
		searchResults = dbStore.searchByTemplate(t);		
		if (searchResults != null) {
			for (final KLMDevice device : searchResults) {				
				if (device.getDeviceType() != newDeviceType){
					if (newDeviceType == DefaultDeviceType.UNKNOWN.ordinal()){
						debug.trace(category, CLASS, mthd, stringTable[62] + 
								newDeviceType + stringTable[74] + device.getDeviceType());
						newDeviceType = device.getDeviceType();						
						debug.trace(category, CLASS, mthd, stringTable[66] + alias + stringTable[70] + newDeviceType);
					} else {
						debug.trace(category, CLASS, mthd, stringTable[65] + 
								newDeviceType + stringTable[74] + device.getDeviceType());
						newDeviceType = DefaultDeviceType.CONFLICTED.ordinal();
						debug.trace(category, CLASS, mthd, stringTable[66] + 
								alias + stringTable[70] + stringTable[77]);
						debug.exit(category, CLASS, mthd, stringTable[53] + 
								uuid + stringTable[56] + newDeviceType);
						return newDeviceType;
					}
				}
			}
		}else {
			debug.trace(category, CLASS, mthd, stringTable[69]);
		}

		debug.trace(category, CLASS, mthd, stringTable[53] + 
				uuid + stringTable[56] + newDeviceType);
		return newDeviceType;
	}

	/**
	 * Writes one migration log line with the serial number of each device whose type is UNKNOWN; a
	 * null search result writes nothing.
	 */
	public void listUnknownDevices() throws KLMException {
		KLMDevice keyTemplate = new KLMDevice();
		keyTemplate.setDeviceType(DefaultDeviceType.UNKNOWN.ordinal());		
		DeviceMetaDataEntity kmde = DeviceMetaDataEntity.getInstance();
		Collection<KLMDevice> keys = kmde.searchByTemplate(keyTemplate);

		if(keys == null) return;
		for(KLMDevice k: keys){
			MigrateUtil.writeMigrateLog(pr.getFormattedString(stringTable[86], new Object[] {k.getSerialNumber()}));
		}
	}

	/**
	 * Searches certificates of the given device type, but only CONFLICTED and UNKNOWN produce log
	 * lines, each with its own message and the certificate's alias; any other type searches and
	 * writes nothing.
	 */
	public void listCerts(int deviceType) throws KLMException {

		KLMCertificate certTemplate = new KLMCertificate();
		certTemplate.setDeviceType(deviceType);
		CertificateMetaDataEntity kmde = CertificateMetaDataEntity.getInstance();
		Collection<KLMCertificate> certs = kmde.searchCertificateByTemplate(certTemplate);
		if(certs == null) return ;
		for(KLMCertificate c: certs){
			if (deviceType == DefaultDeviceType.CONFLICTED.ordinal()){
				MigrateUtil.writeMigrateLog(pr.getFormattedString(stringTable[160], new Object[] {c.getAlias()}));
			} else if (deviceType == DefaultDeviceType.UNKNOWN.ordinal()){
				
				MigrateUtil.writeMigrateLog(pr.getFormattedString(stringTable[159], new Object[] {c.getAlias()}));
			}
		}
	}

	    /**
	     * Arrays of two or more characters are returned as they are; only a one-character array
	     * gets an extra mask before xorToString applies its positional masks.
	     */
	    private static char[] xorToChars (String s) {
		 final char[] ch = s.toCharArray();
		 int length;
		 do {
			 length = ch.length;
			 if (length >= 2) {
				 return ch;
			 }
		 } while (length == 0);
		 // single-character values also have their first character masked
		 ch[0] ^= 0x56;
		 return ch;
	}

		/**
		 * XORs each character with a mask chosen by its index modulo 5 from a five-value cycle, so
		 * index 7 uses the mask for 7 % 5 = 2, which is 24. The result is interned, which lets
		 * parseRacfFileName compare against RACF_USER by reference.
		 */
		private static String xorToString(char[] ch){
			int i = 0;
			do {
				int mask;
				switch (i % 5) {
				case 0:
					mask = 117;
					break;
				case 1:
					mask = 71;
					break;
				case 2:
					mask = 24;
					break;
				case 3:
					mask = 71;
					break;
				default:
					mask = 86;
					break;
				}
				ch[i] ^= mask;
				i++;
			} while (i < ch.length);
			return new String(ch).intern();
	}
       
	
}
