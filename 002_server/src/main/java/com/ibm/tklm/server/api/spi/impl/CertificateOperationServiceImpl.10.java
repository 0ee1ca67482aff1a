package com.ibm.tklm.server.api.spi.impl;
import com.ibm.security.certclient.base.PkRejectionException;
import com.ibm.security.certclient.util.PkSsCertificate;
import com.ibm.security.x509.X500Name;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.DuplicateKeyException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMCertificateTemplate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMKeyTemplate;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Type;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.KLMResource;
import com.ibm.tklm.server.api.KMIPResourceObject;
import com.ibm.tklm.server.api.KMIPUserSession;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.TemplateService;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.CertificateOperationServiceSpi;
import com.ibm.tklm.server.api.spi.impl.certclient.PkSsCertFactory;
import java.io.IOException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Certificate operations: self-signed certificate generation with its key pair, and lookups of
 * certificates nearing expiry, limited to the device types the caller may list.
 */
public class CertificateOperationServiceImpl extends CertificateOperationServiceSpi {
	private static final String CLASS_NAME = CertificateOperationServiceImpl.class.getName();

	private static KMSDebug debug = APIUtil.getDebug();

	/**
	 * pr resolves the CTGKM message codes; pr2 resolves the field names and validation texts used
	 * in error and audit messages.
	 */
	private static PropertyResource pr = new PropertyResource("com.ibm.tklm.messages.");
	private static PropertyResource pr2 = new PropertyResource("i18n.admin.cli.");

	private AuthorizationService authService = ServiceFactory.getAuthorizationService();

	/**
	 * Validates every input first and collects the problems into one message. Then it builds the
	 * key pair and certificate and stores all three objects together under the key/certificate
	 * locks. Each failure after the permission check is audited before it is thrown.
	 */
	@Override
	public void generateSelfSignedCertificate(KLMUserSession userSession, String deviceType, 
			String alias, String cn, String ou, String o, String locality, 
			String state, String zipcode, String country, int validity, KLMKeyStore keyStore, String keyAlgorithm) throws KLMException {

		debug.entry("klmapi", CLASS_NAME, "generateSelfSignedCertificate");
		// Each problem is appended as ", text". The leading comma is stripped at the end, so two
		// problems read " text1, text2" after the message prefix.
		StringBuffer err = new StringBuffer();
		if (deviceType == null) {
			err.append(", " + pr2.getString("appUsageNotSpecified"));
		}
		KLMDeviceType deviceTypeObject = APIUtil.validateCertUsage(deviceType);

		// Check if the user has permission
		KLMResource resource = null;
		// KMIP sessions are checked against a generic KMIP resource. Other sessions are checked
		// against the requested device type.
		if (userSession instanceof KMIPUserSession) {
			debug.trace("klmapi", CLASS_NAME, "generateSelfSignedCertificate","User is kmip user");
			resource = new KMIPResourceObject(null);
		} else {
			resource = new KLMDeviceTypeObject(deviceTypeObject);
		}
		// The permission check comes before parameter validation, so a caller without the right
		// gets that error, not a list of input errors.
		authService.checkPermission(userSession, KLMOperation.Certificate_Create, resource);

		// Check if alias is specified
		if (alias == null) {
			err.append(", " + pr2.getString("certAliasNotSpecified"));
		}
		validateAliasSlashAndSingleQuote(alias); // Reject alias containing '/' or "'"
		// The trimmed alias is used for the duplicate lookup and for every stored object.
		alias = alias.trim();
		
		// Check if CN specified
		if (cn == null || cn.trim().length() == 0) {
			err.append(", " + pr2.getString("certAliasNotSpecified"));
		}else {
			// The 256 limit applies to the untrimmed CN.
			if (cn.length() > 256){
				err.append(", " + pr.getString("CTGKM0941I"));
			}
		}

		// check if validity period is > 0
		if (validity <= 0) {
			err.append(", " + pr2.getString("validity") + "=" + validity);
		}
		
		// Check keystore
		if (keyStore == null) {
			err.append(", key store cannot be null");
		}

		// Check if x500 is valid
		X500Name x500 = null;
		// The DN is built in the order cn, ou, o, l, s, postalCode, c, skipping null parts only.
		// An empty string is still appended, e.g. ou="" gives ",ou=". Values are not escaped, so a
		// comma inside a value changes how the DN parses. Example: cn="a", o="b" gives "cn=a,o=b".
		StringBuffer sb = new StringBuffer();
		sb.append("cn=" + cn);
		if (ou != null) {
			sb.append(",ou=" + ou);
		}
		if (o != null) {
			sb.append(",o=" + o);
		}
		if (locality != null) {
			sb.append(",l=" + locality);
		}
		if (state != null) {
			sb.append(",s=" + state);
		}
		if (zipcode != null) {
			sb.append(",postalCode=" + zipcode);
		}
		if (country != null) {
			sb.append(",c=" + country);
		}

		try{
			debug.trace("klmapi", CLASS_NAME, "generateSelfSignedCertificate",
					", cn=" + cn + ", ou=" + ou + ", o=" + o + ", locality=" + locality + ", state=" + state + ", zipcode=" + zipcode + ", country ="  + country);
			// A parse failure is added to the error list and not thrown, so it is reported with
			// the other input problems.
			x500 = new X500Name(sb.toString());

			debug.trace("klmapi", CLASS_NAME, "generateSelfSignedCertificate", 
					"X500name=" + sb.toString());
		}catch(IOException e){
			debug.trace("klmapi", CLASS_NAME, "generateSelfSignedCertificate", e);
			e.printStackTrace();
			err.append(", " + pr2.getString("invalidX500"));
		}

		// Check if alias already exists in keystore
		String keyStoreName = null;
		KLMKeyStore keystorekms = null;

		if(keyStore != null) {
			keyStoreName = keyStore.getKeyStoreName();
			if (keyStoreName == null) {
				err.append(", " + pr2.getString("keyStoreNameNotSpecified"));
			} else{
				keystorekms = APIUtil.getKeyStore(APIUtil.getDataStore(), keyStore);
				// Check if alias exists for key store already
				KLMCertificate certificate = APIUtil.getDataStore().lookupCertificateByAlias(alias, keyStoreName);
				if (certificate != null) {
					err.append(", " + pr2.getString("aliasExists") + ":" + alias);
				}
			}
		}
		// Nothing has been generated or stored yet when this throws.
		if (err.length() > 0) {
			if(err.charAt(0) == ',') {
				err.deleteCharAt(0);
			}
			debug.trace("klmapi", CLASS_NAME, "generateSelfSignedCertificate","Invalid parameters: " + err);
			auditFailure("addKeyStoreEntry",
					pr2.getString("alias") + ":" + alias,
					keyStoreName, 
					pr.getString("CTGKM0525E") + err.toString());

			throw new KLMException(pr.getString("CTGKM0525E") + err.toString());
		}

		KLMDeviceType klmDevice = APIUtil.getDataStore().lookupDeviceType(deviceType);

		int deviceTypeInstanceId;
		// Base device family 3 always maps to instance id 3. Any other family uses the device
		// type's own instance id.
		if (klmDevice.getBaseDeviceFamily() == 3) {
			deviceTypeInstanceId = 3;
		} else {
			deviceTypeInstanceId = klmDevice.getInstanceId();
		} 

		TemplateService templateService = ServiceFactory.getTemplateService();

		KLMKeyTemplate keyTemplate = null;
		KLMCertificateTemplate certificateTemplate = null;

		// ECDSA (any case) selects the EC templates for every device type. SPIKE and SPIKEClient
		// get their own templates only for non-EC keys.
		if (keyAlgorithm.equalsIgnoreCase("ECDSA")) {
			certificateTemplate = (KLMCertificateTemplate) templateService.getTemplate("KLM_CERTIFICATE_METADATA_DEFAULTS");
			keyTemplate = (KLMKeyTemplate) templateService.getTemplate("KLM_EC_KEY_METADATA_DEFAULTS");
		} else {
			if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName()) ||
					deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName()))	{			
				certificateTemplate = (KLMCertificateTemplate) templateService.getTemplate("KLM_CERTIFICATE_METADATA_SPIKE");
				keyTemplate = (KLMKeyTemplate) templateService.getTemplate("KLM_KEY_METADATA_SPIKE");		
			} else {
				certificateTemplate = (KLMCertificateTemplate) templateService.getTemplate("KLM_CERTIFICATE_METADATA_DEFAULTS");
				keyTemplate = (KLMKeyTemplate) templateService.getTemplate("KLM_KEY_METADATA_DEFAULTS");
			}
		}

		boolean useCCA = checkCCAFlag();
		// This must run before the key algorithm and size are read from the template below.
		modifyKeyTemplateForZOS(keyStore, keyTemplate, useCCA);

		Date createDate = new Date();
		Date activateDate = createDate;

		// Example: validity 365 gives 365 * 86,400,000 = 31,536,000,000 ms after creation.
		Date destroyDate = new Date(createDate.getTime() + (validity * 24 * 60 * 60 * 1000L));
		KLMKey publicKey = APIUtil.fillInWithKeyTemplate(keyTemplate, createDate, activateDate, destroyDate);
		KLMKey privatekey = APIUtil.fillInWithKeyTemplate(keyTemplate, createDate, activateDate, destroyDate);
		KLMCertificate certificate = APIUtil.fillInWithCertTemplate(certificateTemplate, createDate, activateDate, destroyDate);

		// Client certificates (SSLClient, SPIKEClient) are stored as not trusted. The flag is set
		// again under the lock below.
		if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName()) ||
				deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName() )) {
			certificate.setTrusted(KLMCertificate.NOT_TRUSTED);
		}

		// Call utility to generate certificate and private(key)
		PkSsCertificate PkSsCert=null;

		String x500str = x500.getRFC2253Name();
		int certvalidity = validity;
		Date startDate = createDate;
		boolean selfsign = false;
		Crypto crypto = null;

		// The algorithm name is resolved through IBMJCE even when the CCA branch later switches
		// provider for generation.
		String provider = "IBMJCE";
		String keyAlgo = keyTemplate.getKeyAlg(provider);
		int keysize = keyTemplate.getKeysize();
		// This stays null except in the CCA branch, which generates the pair through Crypto before
		// building the certificate.
		KeyPair keypair = null;
		publicKey.setAlgorithm(keyAlgo);
		privatekey.setAlgorithm(keyAlgo);
		publicKey.setType(ObjectType.ObjectTypes.PUBLIC_KEY.name());
		privatekey.setType(ObjectType.ObjectTypes.PRIVATE_KEY.name());

		publicKey.setLength(keysize);
		privatekey.setLength(keysize);
		String keyType = null;
		// The SHA-2 flag switches every branch from SHA1 to SHA256 signing.
		boolean isSHA2 = getUseSHA2Flag();
		try {
			// The EC check comes first, so an EC template never takes the CCA path even when the
			// CCA flag is set.
			if (privatekey.getAlgorithm().startsWith("EC")) {
				String signAlgo = "SHA1withECDSA";
				keyType = "EC";
				if (isSHA2){
					signAlgo = "SHA256withECDSA";
				}
				PkSsCert = PkSsCertFactory.newSsCert(keysize, keyType, signAlgo, x500str, certvalidity, startDate, selfsign, null, null, null, provider, keypair, false) ;
			} else if (useCCA){
				String signAlgo = "SHA1withRSA";
				keyType = "RSA";
				if (isSHA2){
					signAlgo = "SHA256withRSA";
				}
				provider="IBMJCECCA";
				crypto = new Crypto(keystorekms);
				keypair = crypto.generateIBMJCECCAKeyPair(keysize);

				PkSsCert = PkSsCertFactory.newSsCert(keysize, keyType, signAlgo, x500str, certvalidity, startDate, selfsign, null, null, null, provider, keypair, false) ;
			} else {
				String signAlgo = "SHA1withRSA";
				keyType = "RSA";
				if (isSHA2){
					signAlgo = "SHA256withRSA";
				}
				PkSsCert = PkSsCertFactory.newSsCert(keysize, keyType, signAlgo, x500str, certvalidity, startDate, selfsign, null, null, null, provider, keypair, false) ;
			}
		} catch (PkRejectionException pre){
			debug.trace("klmapi", CLASS_NAME, "generateSelfSignedCertificate",pre);

			// The audit names the keystore location, falling back to its name when no location is
			// set. The other failure paths do the same.
			String keyStoreLocation = keystorekms.getKeyStoreLocation();
			if (keyStoreLocation == null) {
				keyStoreLocation = keystorekms.getKeyStoreName();
			}
			auditFailure("addKeyStoreEntry",
					pr2.getString("alias") + ":" + alias,
					keyStoreLocation,
					pre.getLocalizedMessage());
			throw new KLMException(pre);
		}
		PrivateKey key = PkSsCert.getKey();
		PublicKey pubKey = PkSsCert.getPublicKey();
		X509Certificate x509Cert = PkSsCert.getCertificate();

		crypto = new Crypto(keystorekms);
		debug.trace("klmapi", CLASS_NAME, "generateSelfSignedCertificate", 
				"generated certificate is  " + x509Cert.toString());
		char[] keyStorePwd = keystorekms.getKeyStorePwd();
		// The keys and certificate take the certificate's actual NotAfter as their deactivation
		// date, not the destroyDate computed above.
		Date destroy = x509Cert.getNotAfter();
		publicKey.setAlias(alias);
		publicKey.setKeyStoreUuid(keystorekms.getKeyStoreUuid());
		publicKey.setKeyStoreName(keystorekms.getKeyStoreName());
		publicKey.setDeactivationDate(destroy); // Match cert's expiry date
		publicKey.setHashValue(crypto.calculateHashValue(pubKey));
		publicKey.setKeyMaterial(pubKey);
		publicKey.setKeyFormat(KeyFormat.X509);

		privatekey.setAlias(alias);
		privatekey.setKeyStoreUuid(keystorekms.getKeyStoreUuid());
		privatekey.setKeyStoreName(keystorekms.getKeyStoreName());
		privatekey.setPassword(keyStorePwd);
		privatekey.setKeyMaterial(key);
		privatekey.setDeactivationDate(destroy); // Match cert's expiry date
		privatekey.setHashValue(crypto.calculateHashValue(key));
		privatekey.setKeyFormat(KeyFormat.PKCS8);

		
		certificate.setAlias(alias);
		certificate.setKeyStoreUuid(keystorekms.getKeyStoreUuid());
		certificate.setDeactivationDate(destroy);
		certificate.setIssuerName(x509Cert.getIssuerDN().getName().toString());
		certificate.setSubjectName(x509Cert.getSubjectDN().getName().toString());
		certificate.setKeyStoreName(keystorekms.getKeyStoreName());
		certificate.setSerialNumber(x509Cert.getSerialNumber());
		certificate.setCertificateMaterial(x509Cert);

		Type type = new Type(new Type.TypeValue(Type.CertificateType.X509.ordinal()));
		certificate.setCertificateType(type);

		certificate.setDigitalSignatureAlgorithm(x509Cert.getSigAlgName());
		certificate.setAlgorithm(keyAlgo);
		certificate.setLength(Integer.valueOf(keysize));
				// The stored certificate hash is a SHA256 hash over the signature bytes, not over
				// the whole encoding.
				certificate.setHashValue(crypto.calculateHashValue(x509Cert.getSignature(),"SHA256"));

				APIUtil.recordDigest(publicKey.getKeyMaterial(), null, publicKey, null, keystorekms );
				APIUtil.recordDigest(privatekey.getKeyMaterial(), null, privatekey, null, keystorekms );
				try {
					// The stored certificate length is the size of its encoded form.
					byte[] certdigest = certificate.getCertificateMaterial().getEncoded();
					certificate.setCertificateLength(certdigest.length);
					APIUtil.recordDigest(null, certdigest, certificate, null, keystorekms);
				} catch (CertificateEncodingException e1) {
					debug.trace("klmapi", CLASS_NAME, "generateSelfSignedCertificate", e1);
					throw new KLMException(e1);
				}

				// The objects are linked before insertion so that all three are stored with their
				// links.
				linkObjects(certificate, privatekey, publicKey);
				if (deviceTypeInstanceId != -1) {
					publicKey.setDeviceType(deviceTypeInstanceId);
					privatekey.setDeviceType(deviceTypeInstanceId);
					certificate.setDeviceType(deviceTypeInstanceId);
				}
				debug.trace("KLMLOCKS", CLASS_NAME, "generateSelfSignedCertificate", "acquire locks");
				// Both locks are taken before the try block and released in reverse order in
				// finally, so a failed insert still frees both.
				KLMLock.tryLocks(new KLMLock[]{KLMLock.backupRestoreReadLock, KLMLock.keyCertWriteLock});
				try {
					if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName()) ||
							deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName())) {
						certificate.setTrusted(KLMCertificate.NOT_TRUSTED);
					}

					// Insert certificate and key
					try {
						debug.trace("klmapi", CLASS_NAME, "generateSelfSignedCertificate",
								"klmcert =" + certificate.toString());
						debug.trace("klmapi", CLASS_NAME, "generateSelfSignedCertificate",
								"klm private key =" + privatekey.toString());
						debug.trace("klmapi", CLASS_NAME, "generateSelfSignedCertificate",
								"klm public key =" + publicKey.toString());

						// The certificate and both keys are stored in a single call.
						APIUtil.getKMIPDataStore().createCertificate(certificate, privatekey, publicKey);
					} catch (DuplicateKeyException dke) {
						debug.trace("klmapi", CLASS_NAME, "generateSelfSignedCertificate", dke);
						String keyStoreLocation = keystorekms.getKeyStoreLocation();
						if (keyStoreLocation == null) {
							keyStoreLocation = keystorekms.getKeyStoreName();
						}
						auditFailure("addKeyStoreEntry",
								pr2.getString("alias") + ":" + alias,
								keyStoreLocation,
								dke.getLocalizedMessage());

						// A duplicate found at insert time is reported with the alias, the same as
						// the earlier alias check.
						throw new KLMException("CTGKM0592E", new Object[]{alias});
					} catch (TklmDataStoreException klme) {
						debug.trace("klmapi", CLASS_NAME, "generateSelfSignedCertificate", klme);
						String keyStoreLocation = keystorekms.getKeyStoreLocation();
						if (keyStoreLocation == null) {
							keyStoreLocation = keystorekms.getKeyStoreName();
						}
						auditFailure("addKeyStoreEntry",
								pr2.getString("alias") + ":" + alias,
								keyStoreLocation,
								klme.getLocalizedMessage());

						throw new KLMException(klme);
					}
				} finally {
					debug.trace("KLMLOCKS", CLASS_NAME, "generateSelfSignedCertificate", "release locks");
					KLMLock.unlock(new KLMLock[]{KLMLock.keyCertWriteLock, KLMLock.backupRestoreReadLock});
				}

				// The success audit is written only after the insert succeeds and the locks are
				// released.
				String keyStoreLocation = keystorekms.getKeyStoreLocation();
				if (keyStoreLocation == null) {
					keyStoreLocation = keystorekms.getKeyStoreName();
				}
				auditSuccess("addKeyStoreEntry",
						pr2.getString("alias")+":"+alias,
						keyStoreLocation,
						pr.getFormattedString("CTGKM0503I", new Object[]{alias, keystorekms.getKeyStoreName()}));
				debug.exit("klmapi", CLASS_NAME, "generateSelfSignedCertificate"); 

	}


	/**
	 * Returns null, not an empty list, when the caller has no listable device types. A named
	 * device type must pass the permission check, and only that type is searched.
	 */
	@Override
	public List<KLMCertificate> getToBeExpiredCertificates(KLMUserSession userSession, int howManyDaysToExpire,
			String orderBy, Integer pageSize, String deviceType) throws KLMException {
		String methodName = "getToBeExpiredCertificates(KLMUserSession, int, String, Integer, String)";
		debug.entry("klmapi", CLASS_NAME, methodName);

		Collection<String> allowedDeviceTypes = new ArrayList<String>();
		if (deviceType != null) { 
			// Client wants only specific DeviceType
			String tempDT = deviceType;
			KLMDeviceType dt = new KLMDeviceType();
			dt.setName(tempDT);
			KLMDeviceTypeObject resource = new KLMDeviceTypeObject(dt);
			authService.checkPermission(userSession, KLMOperation.Certificate_List, resource);
			allowedDeviceTypes.add(tempDT);
		} else {			
			Collection<KLMDeviceTypeObject> deviceTypes = authService.getAccessibleResources(userSession, KLMOperation.Certificate_List);
			// Query certificates based on the device types
			if (deviceTypes == null || deviceTypes.isEmpty()) {
				return null;
			}
			Iterator<KLMDeviceTypeObject> it = deviceTypes.iterator();
			while (it.hasNext()) {
				allowedDeviceTypes.add(it.next().getDeviceType().getName());
			}
		}

		Date now = new Date();
		// Example: 30 days gives now + 2,592,000,000 ms. A negative count gives a date in the
		// past.
		Date expiration = new Date(now.getTime() + (howManyDaysToExpire * 24 * 60 * 60 * 1000L));

		String []devices = (String[]) APIUtil.getDeviceTypeList(allowedDeviceTypes).toArray(new String[0]);

		// This overload passes a fixed 1000 where the paged overload passes querySize.
		return APIUtil.getDataStore().searchToBeExpiredCertificates(null, expiration, orderBy, pageSize, 
				1000, devices);
	}

	/**
	 * Same rules as the overload above, with paging, sorting, filtering and a total count returned
	 * through pageTotal.
	 */
	@Override
	public List<KLMCertificate> getToBeExpiredCertificates(KLMUserSession userSession, int howManyDaysToExpire,
			String orderBy, Integer pageSize, String deviceType, int startIndex, int querySize,
			String sortField, Map<String, String> filterCriteria,
			boolean sortAscending, CountHolder pageTotal) throws KLMException {
		String methodName = "getToBeExpiredCertificates(KLMUserSession, int, String, Integer, String, int, String, Map, boolean, CountHolder )";
		debug.entry("klmapi", CLASS_NAME, methodName);

		Collection<String> allowedDeviceTypes = new ArrayList<String>();
		if (deviceType != null) { 
			// Client wants only specific DeviceType
			String tempDT = deviceType;
			KLMDeviceType dt = new KLMDeviceType();
			dt.setName(tempDT);
			KLMDeviceTypeObject resource = new KLMDeviceTypeObject(dt);
			authService.checkPermission(userSession, KLMOperation.Certificate_List, resource);
			allowedDeviceTypes.add(tempDT);
		} else {			
			Collection<KLMDeviceTypeObject> deviceTypes = authService.getAccessibleResources(userSession, KLMOperation.Certificate_List);
			// Query certificates based on the device types
			if (deviceTypes == null || deviceTypes.isEmpty()) {
				return null;
			}
			Iterator<KLMDeviceTypeObject> it = deviceTypes.iterator();
			while (it.hasNext()) {
				allowedDeviceTypes.add(it.next().getDeviceType().getName());
			}
		}

		Date now = new Date();
		Date expiration = new Date(now.getTime() + (howManyDaysToExpire * 24 * 60 * 60 * 1000L));

		String []devices = (String[]) APIUtil.getDeviceTypeList(allowedDeviceTypes).toArray(new String[0]);

		return APIUtil.getDataStore().searchToBeExpiredCertificates(null, expiration, orderBy, pageSize, 
				querySize, devices, startIndex, sortField, filterCriteria, sortAscending, pageTotal);
	}
	
}
