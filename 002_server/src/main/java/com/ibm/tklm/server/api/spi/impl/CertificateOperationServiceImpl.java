/*
 * Provides the server's certificate operations. It generates self-signed certificates and PKCS#10
 * requests together with new key pairs, imports certificates from files or from KMIP Register,
 * Certify and Re-certify requests, and searches, updates, exports and destroys certificate
 * metadata; it also keeps a separate trust store. Most public methods follow the same sequence:
 * check the session's permission for the relevant device type through the shared
 * AuthorizationService, validate the inputs, and build KLMCertificate and KLMKey objects from
 * metadata templates. They then write through the data store while holding KLMLock locks, and
 * record an audit success or failure event. Private helpers read configuration flags, build
 * subject names, link certificates to their keys by UUID and choose unused aliases.
 */
package com.ibm.tklm.server.api.spi.impl;
import com.ibm.security.certclient.PkEeCertReqTransaction;
import com.ibm.security.certclient.PkEeFactory;
import com.ibm.security.certclient.base.PkException;
import com.ibm.security.certclient.base.PkRejectionException;
import com.ibm.security.certclient.util.PkSsCertificate;
import com.ibm.security.x509.X500Name;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMCertificateTemplate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMKeyTemplate;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.enums.AlgorithmType;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.TemplateService;
import com.ibm.tklm.server.api.spi.CertificateOperationServiceSpi;
import com.ibm.tklm.server.api.spi.impl.certclient.PkSsCertFactory;
import com.ibm.tklm.server.api.spi.impl.certclient.util.PkEeCertReqFactory;
import java.io.IOException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.util.Date;
import java.util.List;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.db.dao.CertificateAttachedToDeviceException;
import com.ibm.tklm.common.exception.db.dao.KeyAttachedToDeviceException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.db.daokmip.KmipEntityInterface;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.server.api.rest.CountHolder;
import java.util.Map;
import com.ibm.tklm.common.exception.InvalidAlgorithmTypeException;
import com.ibm.tklm.common.exception.db.dao.DuplicateKeyException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMDeviceType.BaseDeviceFamily;
import com.ibm.tklm.common.vobjects.KLMDeviceType.DefaultDeviceType;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAKey;
import com.ibm.tklm.common.exception.kmip.InvalidFieldException;
import com.ibm.tklm.common.vobjects.kmip.DeviceMetadata;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.FreshSimulation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.OperationPolicyName;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.CertificateLength;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.DigitalSignatureAlgorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Type;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.X509CertificateIdentifier;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.LinkType;
import com.ibm.tklm.common.vobjects.kmip.enums.OperationType;
import com.ibm.tklm.server.api.KMIPResourceObject;
import com.ibm.tklm.server.api.KMIPUserSession;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.kmip.AttributeChecker;
import com.ibm.tklm.server.api.kmip.KmipApiUtil;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;
import com.ibm.tklm.server.db.ejb.KMIPDataStoreLocal;
import com.ibm.websphere.security.WSSecurityException;
import com.ibm.ws.security.core.ContextManagerFactory;
import java.math.BigInteger;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.CertificateParsingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeSet;
import javax.security.auth.Subject;
import com.ibm.tklm.common.exception.kmip.AuthorizationException;
import com.ibm.tklm.common.exception.kmip.GeneralFailureException;
import com.ibm.tklm.common.exception.kmip.IllegalOperationException;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Activation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Deactivation;
import java.io.ByteArrayInputStream;
import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.pkcs10.CertificationRequestInfo;
import com.ibm.tklm.server.api.TrustStore;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import com.ibm.misc.BASE64Encoder;
import com.ibm.security.x509.RDN;
import com.ibm.tklm.common.audit.MgmtKey_Event;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.Writer;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.server.api.KLMResource;
import com.ibm.tklm.common.vobjects.KLMTemplate;
import com.ibm.tklm.common.vobjects.TklmSearchParameters;
import com.ibm.tklm.common.exception.KLMConfigException;
import com.ibm.tklm.common.exception.db.dao.DuplicateNameException;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.server.api.kmip.AliasHelper;

/*
* CertificateOperationServiceImpl is the implementation of the certificate
* operation services.
*/
public class CertificateOperationServiceImpl extends
		CertificateOperationServiceSpi {

	private static final String EXCPT_INTERNAL_DB_ERROR = "CTGKM0506E";
	private static final String EXCPT_INVALID_PARAMETERS = "CTGKM0525E";

	/**
	 * Class name passed to every debug entry, exit and trace call in this class, so that log lines
	 * can be attributed to this service.
	 */
	private static final String CLASS_NAME = CertificateOperationServiceImpl.class
			.getName();
	/**
	 * Debug and audit handles are static and shared by all instances; the audit helpers at the
	 * bottom of the class check audit for null and record nothing when it is absent.
	 */
	private static KMSDebug debug = APIUtil.getDebug();
	private static Audit audit = APIUtil.getAudit();
	/**
	 * Single APIUtil instance, needed because combineTemplatesAttrs is an instance method; the
	 * register, recertify and certify paths use it to merge template names with explicit
	 * attributes.
	 */
	private static final APIUtil util = new APIUtil();
	/**
	 * pr resolves server message IDs into text for exception messages and audit reasons. pr2
	 * resolves command-line labels such as "alias", and the parameter-error fragments that
	 * generateSelfSignedCertificate collects.
	 */
	private static PropertyResource pr = new PropertyResource(
			"com.ibm.tklm.messages.");
	private static PropertyResource pr2 = new PropertyResource(
			"i18n.admin.cli.");

	/**
	 * Authorization service fetched once per instance. Public methods route permission checks
	 * through it: checkPermission for a specific device type or resource, and
	 * getAccessibleResources to list the device types a session may use.
	 */
	private AuthorizationService authService = ServiceFactory
			.getAuthorizationService();
	
	/**
	 * PEM armor lines for Base64 output; writeCertificate writes the same text around the encoded
	 * certificate.
	 */
	private static final String beginCert = "-----BEGIN CERTIFICATE-----";
	private static final String endCert = "-----END CERTIFICATE-----";

	/**
	 * Name of the generic device type. registerCert compares a KMIP session's device group against
	 * it to decide whether to apply the "default" operation policy.
	 */
	private static final String GENERIC_DEVICE_GROUP = KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName();
	
	 /**
	  * Prefix that selects the ECDSA signing path in the generators: a key algorithm starting with
	  * "EC", such as "EC" or "ECDSA", takes that branch.
	  */
	 private static final String SPIKE_KEY_ALGO = "EC";
	
	/**
	 * Milliseconds per day: 1000 * 3600 * 24 = 86,400,000, which still fits in an int before it
	 * widens to long. Divides a span between two dates into whole days; any remainder is
	 * truncated.
	 */
	private static final long NUM_MILLISECS_IN_DAY = 1000 * 3600 * 24;

	/**
	 * Keeps no state of its own; all collaborators are static fields or the authorization service
	 * set by the field initializer.
	 */
	public CertificateOperationServiceImpl() throws KLMException {
	}


	/*
	 * Generate a PKCS#10 Certificate Signing Request (CSR) for a new key pair
	 * and a self-signed certificate for that key pair.
	 */
	private byte[] generateCertRequestData(KLMCertificate klmCert,
											 KLMKey publicKey,
											 KLMKey privateKey,
											 Date notBefore,
											 boolean useRSA,
											 boolean useCCA,
											 KeyPair keyPair)
			throws KLMException {
		// subjectName ends up holding only "CN=<common name>", and subjectDN holds every other
		// RDN. The request factory receives the two separately.
		String subjectDN = null;
		String subjectName=klmCert.getSubjectName();
		X500Name name = null;
		try {
			// X500Name throws IOException for a string it can't parse; the catch below turns that
			// into a KLMException.
			name = new X500Name(klmCert.getSubjectName());

			debug.trace("klmapi", CLASS_NAME, "generateCertRequestData",
					"X500name="+name.toString());

			// Replaces the full subject string read above with just the common name taken from the
			// parsed X500Name.
			subjectName="CN="+name.getCommonName();			
			
			StringBuffer buffer = new StringBuffer(128);
			// disregard the CN component
			for (int i = name.size() - 2; i >= 0; i--) {


				// Walks the RDN indexes from size()-2 down to 0 and leaves out index size()-1,
				// which the comment above treats as the CN. Each kept RDN gets a trailing comma
				// unless it is at index 0. Example: a name with four RDNs contributes indexes 2, 1
				// and 0, joined as "rdn2,rdn1,rdn0".
				String rdn = name.getRDN(i).toString();
				
				// Skip the POSTALCODE (zip code) component of the subject DN
				if (rdn.startsWith("POSTALCODE=")) {
					debug.trace("klmapi", CLASS_NAME, "generateCertRequestData",
							"Ignoring subject DN POSTALCODE/ZIPCODE component \""
									+ rdn + "\"");
				} else {
					// Only RDNs that don't start with "POSTALCODE=" reach the buffer, so a postal
					// code given in the subject never appears in the request DN.
					buffer.append(rdn);
					if (i != 0) {
						buffer.append(',');
					}
				}
			}
			debug.trace("klmapi", CLASS_NAME, "generateCertRequestData",
					"non-subject DN string="+buffer);

			// The buffer becomes subjectDN only on a successful parse; a parse failure leaves the
			// method through the catch below.
			subjectDN=buffer.toString();
		} catch (IOException e) {
			debug.trace("klmapi", CLASS_NAME, "getSubjectName",
					"Error converting subjectName \"" + subjectName
							+ "\" to DN", e);
			// Every parse failure surfaces as KLMException CTGKM0517E, the same ID getSubjectName
			// uses; the IOException itself is only traced.
			throw new KLMException("CTGKM0517E");

		}

		// An empty buffer is turned into null, so the factory gets no extra DN components. This
		// happens when the subject holds only a CN, or a CN plus a postal code.
		if (subjectDN != null && subjectDN.length() == 0) {
			subjectDN = null;
		}

		// Key length comes from the public key metadata, which setUpKeyValues filled from the
		// chosen template after any z/OS adjustment.
		int keyLength=publicKey.getLength();
	    // Validity in whole days from notBefore to the certificate's deactivation date, truncated.
	    // Example: a deactivation 365 days and 6 hours later gives (31,536,000,000 + 21,600,000) /
	    // 86,400,000 = 365. The certificate's deactivation date must already be set;
	    // generateCertRequest sets it before calling.
	    int numValidDays = (int)(( klmCert.getDeactivationDate().getTime() - notBefore.getTime() ) / NUM_MILLISECS_IN_DAY);
		// The request asks for no key usage, extended key usage or subject alternative names, and
		// no extension is marked critical; both netscaler values also stay null.
		boolean critical = false;
		List<String> kUsage = null;
		List<String> xkUsage = null;
		List<String> subjectAltName = null;
		String netscaler_pu = null;
		String netscaler_pr = null;

		// Reads requireSHA2Signatures from the configuration file on each call. SHA-256 is used
		// unless that key is present with a value other than "true".
		boolean useSHA2Flag = getUseSHA2Flag();

		debug.trace("klmapi", CLASS_NAME, "generateCertRequestData",
				"Subject CN = " + subjectName + "\n Subject DN (non-CN) = "
						+ subjectDN + "\n keySize = " + keyLength
						+ "\n useRSA = " + useRSA + "\n numValidDays = "
						+ numValidDays + "\n keyUsage = " + kUsage);

		PkEeCertReqTransaction eeCertTxn = null;
		byte[] pkcs10CertReq = null;
		try {

			debug.trace("klmapi", CLASS_NAME, "generateCertRequestData",
					"subject is " + subjectName + ", dn is " + subjectDN);

			// Three branches choose the request parameters. EC-prefixed keys sign with ECDSA. With
			// CCA enabled, RSA keys go through the IBMJCECCA provider using the key pair generated
			// beforehand. Otherwise the factory generates an RSA key pair itself.
			if (publicKey.getAlgorithm().startsWith(SPIKE_KEY_ALGO)) {
				String digitalSignatureAlgorithm = useSHA2Flag ? "SHA256withECDSA"
						: "SHA1withECDSA";
				eeCertTxn = PkEeCertReqFactory.newCertRequest(keyLength,
						subjectName, numValidDays, "EC",
						digitalSignatureAlgorithm, critical, xkUsage,
						kUsage, subjectAltName, netscaler_pu, netscaler_pr,
						subjectDN);
			} else if (useCCA) {
				// CCA keys are handled through the IBMJCECCA provider
				String digitalSignatureAlgorithm = useSHA2Flag ? "SHA256withRSA"
						: "SHA1withRSA";
				// The CCA branch is the only one that hands keyPair to the factory; the other two
				// branches leave key generation to newCertRequest.
				PkEeFactory.setProvider("IBMJCECCA");					
				
				eeCertTxn = PkEeCertReqFactory.newCertRequest(keyLength,
						subjectName, numValidDays, "RSA",
						digitalSignatureAlgorithm, critical, xkUsage,
						kUsage, subjectAltName, netscaler_pu, netscaler_pr,
						subjectDN,keyPair);

			} else {
				String digitalSignatureAlgorithm = useSHA2Flag ? "SHA256withRSA"
						: "SHA1withRSA";
				eeCertTxn = PkEeCertReqFactory.newCertRequest(keyLength,
						subjectName, numValidDays, "RSA",
						digitalSignatureAlgorithm, critical, xkUsage,
						kUsage, subjectAltName, netscaler_pu, netscaler_pr,
						subjectDN);
			}

			// The DER request bytes are the return value. The transaction's key material is copied
			// into both KLMKeys, which the caller then hashes and stores. newSsCert must run after
			// this copy, because it builds the self-signed certificate from that same material.
			pkcs10CertReq = eeCertTxn.getPKCS10CertReq();
			publicKey.setKeyMaterial(eeCertTxn.getPublicKey());
			privateKey.setKeyMaterial(eeCertTxn.getPrivateKey());
			newSsCert(klmCert, publicKey, privateKey, useRSA,useCCA);
		} catch (PkException pe) {
			debug.trace("klmapi", CLASS_NAME, "generateCertRequestData", pe);
			// PkException and any other exception are both wrapped in a KLMException. Its text is
			// the CTGKM0529E message followed by the cause's localized message, and the cause
			// stays attached.
			throw new KLMException(  pr.getString("CTGKM0529E") + " " + pe.getLocalizedMessage(), pe);
		} catch (Exception ex){
			debug.trace("klmapi", CLASS_NAME, "generateCertRequestData", ex);
			throw new KLMException(  pr.getString("CTGKM0529E") + " " +  ex.getLocalizedMessage(), ex);
		}
		return pkcs10CertReq;
	}


	/**
	 * Creates a self-signed certificate for the key pair already stored in publicKey and
	 * privateKey. It writes the certificate, its signature algorithm name and its DER length into
	 * klmCert. Both KLMKeys must already carry key material, so it runs only after the request
	 * transaction produced them.
	 */
	private void newSsCert(KLMCertificate klmCert, 
							KLMKey publicKey,
							KLMKey privateKey,
							boolean useRSA,
							boolean useCCA) throws KLMException
	{

		
		int keyLength=publicKey.getLength();

		 // Uses the full subject string, CN included, unlike the split form that
		 // generateCertRequestData builds for the request.
		 String subjectDN=klmCert.getSubjectName();

		// The validity window runs from the certificate's activation date, which
		// setUpCertificateValues sets to the same instant as the request's notBefore.
		Date notBefore = klmCert.getActivationDate();

 		// Same whole-day truncation as in generateCertRequestData, measured from the activation
 		// date; both values come out equal when activation and notBefore match.
 		int numValidDays = (int)(( klmCert.getDeactivationDate().getTime() - notBefore.getTime() ) / NUM_MILLISECS_IN_DAY);

		boolean critical = false;
		List<String> kUsage = null;
		List<String> xkUsage = null;
		List<String> subjectAltName = null;

		boolean useSHA2 = getUseSHA2Flag(); // use SHA-256 vs SHA-1 algorithm

		// The provider defaults to IBMJCE; useCCA switches it to IBMJCECCA. useRSA only appears in
		// the trace: the key algorithm prefix decides between EC and RSA.
		String provider = "IBMJCE";
		if (useCCA == true) {
			provider = "IBMJCECCA"; // set the provider string value for CCA
		}

		debug.trace("klmapi", CLASS_NAME, "newSsCert","keySize = " + keyLength + "\n subjectDN = " + subjectDN
				+ "\n validDays = " + numValidDays + "\n notBefore = "
				+ notBefore + "\n useRSA = " + useRSA + "\n kUsage = "
				+ kUsage);
		PkSsCertificate ssCert = null;
		try {
			String pkSsDigitalAlgo;
			// The EC branch signs with SHA256withECDSA or SHA1withECDSA depending on the
			// configuration flag; the RSA branch does the same with SHA256withRSA or SHA1withRSA.
			if(publicKey.getAlgorithm().startsWith(SPIKE_KEY_ALGO))
			{
				pkSsDigitalAlgo = useSHA2 ? "SHA256withECDSA": "SHA1withECDSA";
				ssCert = PkSsCertFactory.newSsCert(keyLength, "EC",pkSsDigitalAlgo , subjectDN,
								   numValidDays, notBefore, critical, xkUsage,
									kUsage, subjectAltName, provider, (new KeyPair((PublicKey)publicKey.getKeyMaterial(), (PrivateKey)privateKey.getKeyMaterial())), false);
			}
			else{
			
				pkSsDigitalAlgo = useSHA2 ? "SHA256withRSA": "SHA1withRSA";
				ssCert = PkSsCertFactory.newSsCert(keyLength, "RSA",pkSsDigitalAlgo , subjectDN,
								   numValidDays, notBefore, critical, xkUsage,
									kUsage, subjectAltName, provider, (new KeyPair((PublicKey)publicKey.getKeyMaterial(), (PrivateKey)privateKey.getKeyMaterial())), false);
			}

					// klmCert changes only after the factory succeeds, so a rejection leaves the
					// certificate metadata as it was.
					klmCert.setCertificateMaterial(ssCert.getCertificate());
					klmCert.setDigitalSignatureAlgorithm(pkSsDigitalAlgo);
					
				try {
					// The certificate length is the size of the DER encoding in bytes; an encoding
					// failure is wrapped in a KLMException.
					klmCert.setCertificateLength(ssCert.getCertificate().getEncoded().length);
				} catch (CertificateEncodingException e) {					
					debug.trace("klmapi", CLASS_NAME, "newSsCert", e);
					throw new KLMException(e);
				}

		} catch (PkRejectionException e) {
			debug.trace("klmapi", CLASS_NAME, "newSsCert", e);
			// A rejection from the certificate factory is wrapped unchanged in a KLMException; the
			// caller's catch-all then adds the CTGKM0529E prefix.
			throw new KLMException(e);
		}
	}
	
	private static final String[] acceptableExtUse = { "ServerAuth_Id",
			"ClientAuth_Id", "CodeSigning_Id", "EmailProtection_Id",
			"IPSecEndSystem_Id", "IPSecTunnel_Id", "IPSecUser_Id",
			"TimeStamping_Id" };



	/*
	 * Collect values for certificate object
	 */
	private KLMCertificate setUpCertificateValues(String deviceType,Date notBefore, String subjectCN,
			String subjectOrgUnit, String subjectOrg, String subjectLocality,
			String subjectState, String subjectPostalCode,
			String subjectCountry, int validDays) throws KLMException {
		// Builds certificate metadata for generateCertRequest. deviceType names SPIKE or
		// SPIKEClient, ignoring case, select the SPIKE template; any other name selects the
		// default template.
		KLMCertificate klmCert=null;
		TemplateService templateService = ServiceFactory.getTemplateService();
		KLMCertificateTemplate certificateTemplate = null;
		
		if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName())||
				deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName())){
			certificateTemplate = (KLMCertificateTemplate) templateService.getTemplate("KLM_CERTIFICATE_METADATA_SPIKE");
		}else{
			certificateTemplate = (KLMCertificateTemplate) templateService.getTemplate("KLM_CERTIFICATE_METADATA_DEFAULTS");
		}
		// Creation and activation are both notBefore, and deactivation is validDays later. For
		// validDays 30 that is notBefore plus 2,592,000,000 ms.
		klmCert = APIUtil.fillInWithCertTemplate(certificateTemplate, notBefore, notBefore,new Date(notBefore.getTime() + (validDays * 24 * 60 * 60 * 1000L)));
		// The subject comes from getSubjectName, so the subjectPostalCode argument never reaches
		// the certificate.
		klmCert.setSubjectName(getSubjectName(subjectCN, subjectOrg, subjectOrgUnit, subjectLocality,subjectState, subjectPostalCode, subjectCountry).toString());

		return klmCert;
	}
	
	private KLMKey setUpKeyValues(String deviceType,KLMKeyStore keyStore,Date dateCreated,String owner,boolean isPrivate, int validDays, boolean createKeyForZOS,String algorithm) throws KLMException {
		KLMKey klmKey=null;
		TemplateService templateService = ServiceFactory.getTemplateService();
		KLMKeyTemplate keyTemplate= null;
				
		// Chooses a key template: an ECDSA request takes the EC template, SPIKE device types take
		// the SPIKE template, and everything else takes the default template.
		if (algorithm.equalsIgnoreCase("ECDSA")){
			keyTemplate = (KLMKeyTemplate) templateService.getTemplate("KLM_EC_KEY_METADATA_DEFAULTS");
		}else{
			if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName())||
					deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName())){
				keyTemplate = (KLMKeyTemplate) templateService.getTemplate("KLM_KEY_METADATA_SPIKE");
			}else{
				keyTemplate = (KLMKeyTemplate) templateService.getTemplate("KLM_KEY_METADATA_DEFAULTS");
			}
		}
		// The z/OS check may lower the template's key size before the key is filled in; the
		// template object is changed in place.
		modifyKeyTemplateForZOS(keyStore, keyTemplate, createKeyForZOS);									     
		// Creation and activation are both dateCreated, and deactivation is validDays later,
		// computed the same way as for the certificate.
		klmKey = APIUtil.fillInWithKeyTemplate(keyTemplate, dateCreated,dateCreated, new Date(dateCreated.getTime() + (validDays * 24 * 60 * 60 * 1000L)));
		// The template's algorithm is kept unless ECDSA was requested; then the name of
		// AlgorithmType.ECDSA replaces it.
		String keyAlgo= klmKey.getAlgorithm();	
		if (algorithm.equalsIgnoreCase("ECDSA")){
			klmKey.setAlgorithm(AlgorithmType.ECDSA.name());
		}else{
			klmKey.setAlgorithm(keyAlgo);
		}
		// isPrivate decides whether this KLMKey describes the private or the public half;
		// generateCertRequest calls this method once for each.
		klmKey.setType((isPrivate ? ObjectType.ObjectTypes.PRIVATE_KEY.name() : ObjectType.ObjectTypes.PUBLIC_KEY.name()));
		return klmKey;
	}
	
	private boolean getUseRSA(KLMKeyTemplate keyTemplate) 
	{
		// True only when the template's key algorithm equals the name RSA, ignoring case.
		// Downstream, the value is only written to debug traces.
		return (keyTemplate.getKeyAlg().equalsIgnoreCase((AlgorithmType.RSA.name())) ? true : false);
	}




	/*
	 * Build the X.500 subject name from the given components; the postal code
	 * is not included.
	 */
	private X500Name getSubjectName(String subjectCN, String subjectOrg, String subjectOrgUnit, String subjectLocality, String subjectState,
									String subjectPostalCode, String subjectCountry) throws KLMException
	{

		// Joins the components as lowercase attribute tags in the fixed order cn, ou, o, l, s, c
		// and skips nulls. Example: cn "host", o "Org", c "US" give "cn=host,o=Org,c=US". Values
		// are appended as given, without escaping.
		StringBuffer subjectName=new StringBuffer(128);
		subjectName.append("cn="+subjectCN);
		if (subjectOrgUnit!=null) subjectName.append(",ou="+subjectOrgUnit);
		if (subjectOrg!=null) subjectName.append(",o="+subjectOrg);
		if (subjectLocality!=null) subjectName.append(",l="+subjectLocality);
		if (subjectState!=null) subjectName.append(",s="+subjectState);
		if (subjectCountry!=null) subjectName.append(",c="+subjectCountry);
		
		X500Name subject_DN;
		try {
			debug.trace("klmapi", CLASS_NAME, "getSubjectName",subjectName.toString());
			// An unparsable string raises KLMException CTGKM0517E; the IOException is only traced.
			subject_DN = new X500Name(subjectName.toString());
			debug.trace("klmapi", CLASS_NAME, "getSubjectName",
					"X500name="+subject_DN.toString());

		} catch (IOException e) {
			debug.trace("klmapi", CLASS_NAME, "getSubjectName", e);
			throw new KLMException("CTGKM0517E");
		}
		return subject_DN;
	}





		
	@Override
	public void destroyCertificate(KLMUserSession session, KLMCertificate klmCertificate) throws KLMException {
		// Deletes a certificate entry identified by alias and key store. The order is: permission,
		// refusal of default and rollover certificates, then under locks the certificate metadata,
		// the key metadata and material under the same alias, group entries, and finally the
		// certificate material. Each failing step records an audit failure and rethrows. Success
		// is audited only after the locks are released.
		debug.entry("klmapi", CLASS_NAME,"destroyCertificate(KLMCertificate)" + " + " + klmCertificate);
		String alias = klmCertificate.getAlias();
		String keyStoreName = klmCertificate.getKeyStoreName();
		// A missing alias or key store name is audited and rejected before any lookup.
		if (alias == null || keyStoreName == null) {
			KLMException exception = new KLMException("CTGKM0580E");
			auditFailure("removeKeyStoreEntry", alias, keyStoreName, pr.getString("CTGKM0580E"));
			throw exception;
		}
		// The lookups, the permission match and the protected-alias comparisons below all use the
		// lowercased alias.
		alias = alias.toLowerCase();
		KLMCertificate klmCertificateMeta = APIUtil.getDataStore().lookupCertificateByAlias(alias, keyStoreName);
		APIUtil.getDataStore().getKeyStoreMeta(keyStoreName);
		if (klmCertificateMeta == null) {
			debug.trace("klmapi", CLASS_NAME,
					"destroyCertificate", "Cannot find the certificate to be destroyed in database");
			// The not-found path still calls getAccessibleResources for Certificate_Delete before
			// throwing; its return value is discarded.
			authService.getAccessibleResources(session, KLMOperation.Certificate_Delete);
			KLMException exception = new KLMException("CTGKM0567E", new Object[] {alias});
			auditFailure("removeKeyStoreEntry", alias, keyStoreName, pr.getString("CTGKM0567E"));
			throw exception;
		}
		List<Integer> deviceType = klmCertificateMeta.getDeviceTypes();
		// check whether user can destroy the certificate for the device type of the alias
		KLMDeviceType kdt = new KLMDeviceType();
		// Device types and aliases are parallel lists: the permission is checked only for the
		// device type at the first index whose alias equals the lowercased alias. If the lists are
		// empty or no alias matches, the certificate's own device type is checked.
		if (deviceType.size() != 1) {
			boolean checked = false;
			for (int i = 0; i < deviceType.size(); i++) {
				// getAliases is indexed in parallel with getDeviceTypes, so the two lists must
				// have the same length and order.
				if (klmCertificateMeta.getAliases().get(i).equals(alias)) {
					kdt.setInstanceId(deviceType.get(i));
					KLMDeviceTypeObject kdto = new KLMDeviceTypeObject(kdt);
					authService.checkPermission(session, KLMOperation.Certificate_Delete, kdto);
					checked = true;
					break;
				}
			}
			// Fallback when no alias matched, or when the device type list was empty: check the
			// certificate's own primary device type.
			if (!checked) {
				kdt.setInstanceId(klmCertificateMeta.getDeviceType());
				KLMDeviceTypeObject kdto = new KLMDeviceTypeObject(kdt);
				authService.checkPermission(session, KLMOperation.Certificate_Delete, kdto);
			}
		} else {
			// Exactly one device type: its permission is checked directly, without consulting the
			// alias list.
			kdt.setInstanceId(deviceType.get(0));
			KLMDeviceTypeObject kdto = new KLMDeviceTypeObject(kdt);
			authService.checkPermission(session, KLMOperation.Certificate_Delete, kdto);
		}
		debug.trace("KLMLOCKS", CLASS_NAME, "destroyCertificate", "acquire locks");
		// Locks are acquired in the order backup/restore read, config read, device read, key/cert
		// write, and released in reverse in the finally block. The other methods here acquire
		// their subsets in the same relative order.
		KLMLock[] locksToAcquire = new KLMLock[] { KLMLock.backupRestoreReadLock, KLMLock.configReadLock,
				KLMLock.deviceReadLock, KLMLock.keyCertWriteLock };
		KLMLock.tryLocks(locksToAcquire);
		try {
			// The certificate's device type properties supply the two default drive aliases, and
			// the configuration supplies the SSL and IKEv2 server certificate aliases. A
			// certificate under any of these aliases can't be destroyed.
			Properties props = APIUtil.getDataStore().getDeviceTypeAttributes(klmCertificateMeta.getDeviceType());
			ConfigServiceImpl configServiceImpl = new ConfigServiceImpl();
			String driveAlias1 = (String)props.getProperty("drive.default.alias1");
			String driveAlias2 = (String)props.getProperty("drive.default.alias2");
			String drivekeystoreSSLAlias = (String)configServiceImpl.getConfigEntry("config.keystore.ssl.certalias");
			String drivekeystoreVPNAlias = (String)configServiceImpl.getConfigEntry("config.keystore.IKEV2SERVER.certalias");
			
			// equalsIgnoreCase returns false for a null argument, so an absent property or config
			// entry doesn't block the deletion.
			if (alias.equalsIgnoreCase(driveAlias1) || alias.equalsIgnoreCase(driveAlias2)) {
				KLMException exception = new KLMException("CTGKM0760E", new Object[] {alias});
				throw  exception;
			}
			if (alias.equalsIgnoreCase(drivekeystoreSSLAlias) || alias.equalsIgnoreCase(drivekeystoreVPNAlias)) {
				KLMException exception = new KLMException("CTGKM0758E", new Object[] {alias});
				throw  exception;
			}

			KLMDeviceType klmDeviceType = APIUtil.getDataStore().lookupDeviceType(klmCertificateMeta.getDeviceType());
			boolean isTS3592 = false;
			// TS3592-family certificates get an extra check: the certificate can't be destroyed if
			// either rollover setting names its UUID for this device type name.
			if (klmDeviceType.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()) {
				isTS3592 = true;
			}
			if (isTS3592) {
				ConfigServiceImpl config = new ConfigServiceImpl();
				String certUUID = klmCertificateMeta.getUUID();
				String drivesVpdVersion = klmDeviceType.getName();
				
				if (config.isRollOver("JAG_SYSTEM_DEFAULT_ROLLOVER", certUUID, drivesVpdVersion)
						|| config.isRollOver("JAG_SYSTEM_PARTNER_ROLLOVER", certUUID, drivesVpdVersion)) {
					KLMException exception = new KLMException("CTGKM1706E", new Object[] {klmCertificateMeta.getAlias()});
					throw exception;
				}
			}
			
			try {
				debug.trace("klmapi", CLASS_NAME, "destroyCertificate",
						"try to delete cert metadata, cert alias = " + alias + ", key store name = " + keyStoreName);
				// Metadata is deleted first. If the certificate or a key is attached to a device,
				// the data store throws, and the method leaves before any key or material is
				// touched.
				APIUtil.getDataStore().deleteCertificateMeta(alias, keyStoreName); // delete certificate metadata
			} catch (CertificateAttachedToDeviceException ex) {
				debug.trace("klmapi", CLASS_NAME, "destroyCertificate", ex);
				auditFailure("removeKeyStoreEntry", alias, keyStoreName, ex.getLocalizedMessage());
				throw ex;
			} catch (KeyAttachedToDeviceException ex) {
				debug.trace("klmapi", CLASS_NAME, "destroyCertificate", ex);
				APIUtil.auditKeyMgmtEventFailure(this, "removeKeyStoreEntry", alias, keyStoreName, ex.getLocalizedMessage());
				throw ex;
			} catch (TklmDataStoreException ex) {
				debug.trace("klmapi", CLASS_NAME,"destroyCertificate",ex);
				auditFailure("removeKeyStoreEntry", alias, keyStoreName, ex.getLocalizedMessage());
				throw ex;
			}
			
			try {
				// Keys stored under the same alias in the same key store are removed with the
				// certificate; the generators in this class store the key pair under the
				// certificate's alias.
				KLMKey[] klmKeys = APIUtil.getDataStore().lookupKeyByAlias(alias, keyStoreName);
				if (klmKeys != null && klmKeys.length > 0) {
					debug.trace("klmapi", CLASS_NAME, "destroyCertificate","try to delete key metadata, key alias = " + alias + ", key store name = " + keyStoreName);
					// Key metadata is deleted once by alias; the material is then removed per key
					// by UUID, so every key in the pair loses its material.
					APIUtil.getDataStore().deleteKeyMeta(alias, keyStoreName); // delete key metadata
					DataStoreLocal dataStoreLocal = APIUtil.getDataStore();
					for (int i = 0; i < klmKeys.length; i++) {
						// delete key material from keystore
						dataStoreLocal.removeKeyMaterial(klmKeys[i].getUUID());
					}
				}
			} catch (KeyAttachedToDeviceException ex) {
				debug.trace("klmapi", CLASS_NAME, "destroyCertificate", ex);
				APIUtil.auditKeyMgmtEventFailure(this, "removeKeyStoreEntry", alias, keyStoreName, ex.getLocalizedMessage());
				throw ex;
			} catch (TklmDataStoreException ex) {
				debug.trace("klmapi", CLASS_NAME,"destroyCertificate",ex);
				auditFailure("removeKeyStoreEntry", alias, keyStoreName, ex.getLocalizedMessage());
				throw ex;
			}
			try {
				// Removes the certificate from every key group it belongs to; a group failure is
				// audited and stops the deletion before the certificate material is removed.
				deleteKeyGroupEntry(klmCertificateMeta);
			} catch (KLMException ex) {
				debug.trace("klmapi", CLASS_NAME,"destroyCertificate(KLMCertificate)", ex);
				auditFailure("removeKeyStoreEntry", alias, keyStoreName, ex.getLocalizedMessage());
				throw ex;
			}
			try {
				debug.trace("klmapi", CLASS_NAME, "destroyCertificate","delete the certificate material from keystore");
				// The certificate material goes last, by UUID. A data store failure is rethrown as
				// is; any other KLMException is wrapped as CTGKM0581E, audited and thrown.
				APIUtil.getDataStore().removeCertificateMaterial(klmCertificateMeta.getUUID());
			} catch (TklmDataStoreException ex) {
				debug.trace("klmapi", CLASS_NAME, "destroyCertificate", ex);
				auditFailure("removeKeyStoreEntry", alias, keyStoreName, ex.getLocalizedMessage());
				throw ex;
			} catch (KLMException ex) {
				debug.trace("klmapi", CLASS_NAME, "destroyCertificate", ex);
				KLMException e = new KLMException("CTGKM0581E", ex);
				auditFailure("removeKeyStoreEntry", alias, keyStoreName, e.getLocalizedMessage());
				throw e;
			}
		}
    	finally {
    		debug.trace("KLMLOCKS", CLASS_NAME, "destroyCertificate", "release locks");
       		KLMLock[] locksToRelease = new KLMLock[] { KLMLock.keyCertWriteLock, KLMLock.deviceReadLock, 
       				KLMLock.configReadLock, KLMLock.backupRestoreReadLock};
       		KLMLock.unlock(locksToRelease);
    	}
		// Reached only when every step succeeded. Audit and exit logging happen outside the locked
		// region.
		auditSuccess("removeKeyStoreEntry", alias, keyStoreName);
		debug.exit("klmapi", CLASS_NAME,"destroyCertificate(KLMCertificate)" + " " + klmCertificate);
	}
		
	public KLMCertificate searchCertificate(String uuid) throws KLMException {
		
		debug.entry("klmapi", CLASS_NAME,"searchCertificate", new Object[]{uuid});
		try {
			// Lookup by UUID with no authorization check; updateCertificate, updateCert and
			// recertify use it internally. A null or blank UUID is rejected with CTGKM0525E.
			if (uuid == null || uuid.trim().length() == 0) {
				throw new KLMException("CTGKM0525E");
			}
			KLMCertificate cert = APIUtil.getKMIPDataStore().getCertificate(uuid, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
			// Both branches return cert; a missing certificate only adds a trace line and comes
			// back as null.
			if (cert != null) {
				return cert;
			} else {
				debug.trace("klmapi", CLASS_NAME, "searchCertificate","No matches for uuid="+uuid);
				return cert;
			}
		} catch (TklmDataStoreException ex) {
			debug.trace("klmapi", CLASS_NAME,"searchCertificate",ex);
			throw ex;
		}
		finally { 
			debug.exit("klmapi", CLASS_NAME,"searchCertificate"); 
		} 
	}

	@Override
 	public KLMCertificate searchCertificate(KLMUserSession session, String uuid) throws KLMException {
 		debug.entry("klmapi", CLASS_NAME,"searchCertificate", new Object[]{uuid});
 		KLMCertificate cert = null;
 		try {
 			if (uuid == null || uuid.trim().length() == 0) {
 				throw new KLMException("CTGKM0525E");
 			}
			// Authorized lookup by UUID. If nothing is found, getAccessibleResources for
			// Certificate_List is called and null is returned.
			cert = APIUtil.getKMIPDataStore().getCertificate(uuid, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
 			if (cert == null) {
 				debug.trace("klmapi", CLASS_NAME, "searchCertificate","No matches for uuid="+uuid);
 				authService.getAccessibleResources(session, KLMOperation.Certificate_List);
 				return cert;
 			}
 			// The one-element list and iterator yield the same object as cert; resultCert and cert
 			// are identical.
 			List<KLMCertificate> resultList = new ArrayList<KLMCertificate>();
 			resultList.add(cert);
 			Iterator<KLMCertificate> resultIt = resultList.iterator();
 			KLMCertificate resultCert = (KLMCertificate)resultIt.next();
 			List<Integer> deviceTypes = resultCert.getDeviceTypes();
 			// A certificate with no device types passes only if the session may list destroyed
 			// objects; the checkPermission call throws otherwise.
 			if (deviceTypes == null || deviceTypes.isEmpty()) {
 				//check whether user can access destroyed objects
 				authService.checkPermission(session, KLMOperation.DestroyedObj_List, null);
 				return resultCert;
 			}
 			
 			// A single device type needs list permission on that type; an authorization failure
 			// propagates to the caller unchanged.
 			if (deviceTypes.size() == 1) {
 				KLMDeviceType certdt = new KLMDeviceType();
 				certdt.setInstanceId(deviceTypes.get(0));
 				KLMDeviceTypeObject opdobj = new KLMDeviceTypeObject(certdt);
 				authService.checkPermission(session, KLMOperation.Certificate_List, opdobj);
 			} else {// keep only the entries whose device type the user may list
 				// Several device types: the session keeps only the entries it may list. Aliases,
 				// key store names and key store UUIDs are filtered with the same index so they
 				// stay aligned. Example: device types [5, 7] with only 7 allowed leave each list
 				// holding just its second entry.
 				KLMAuthorizationException exception = null;
 				
 				List<String> cAliases = resultCert.getAliases();
 				List<String> cKeyStoreNames = resultCert.getKeyStoreNames();
 				List<String> cKeyStoreUuids = resultCert.getKeyStoreUuids();
				List<Integer> cDeviceTypes = new ArrayList<Integer>();
 				List<String> cAliases2 = new ArrayList<String>();
 				List<String> cKeyStoreNames2 = new ArrayList<String>();
 				List<String> cKeyStoreUuids2 = new ArrayList<String>();
 				for (int i = 0; i < deviceTypes.size(); i++) {
 					try {
 						int deviceType = deviceTypes.get(i);
 	 					KLMDeviceType kdt = new KLMDeviceType();
 	 					kdt.setInstanceId(deviceType);
 	 					KLMDeviceTypeObject kdto = new KLMDeviceTypeObject(kdt);
 	 					authService.checkPermission(session, KLMOperation.Certificate_List, kdto);
 	 					cDeviceTypes.add(deviceType);
 	 					cAliases2.add(cAliases.get(i));
 	 					cKeyStoreNames2.add(cKeyStoreNames.get(i));
 	 					cKeyStoreUuids2.add(cKeyStoreUuids.get(i));
 					} catch (KLMAuthorizationException ae) {
 						debug.trace("klmapi", CLASS_NAME,"searchCertificate(KLMUserSession, String)",ae);
 						exception = ae;
 					}
 				}
 				// If no entry survived, the last authorization exception caught in the loop is
 				// rethrown.
 				if (cDeviceTypes.isEmpty()) {// not accessible
 					throw exception;
 				} else {// readjust cert
 					// The returned certificate object is trimmed in place to the visible entries.
 					resultCert.setAliases(cAliases2);
 					resultCert.setDeviceTypes(cDeviceTypes);
 					resultCert.setKeyStoreNames(cKeyStoreNames2);
 					resultCert.setKeyStoreUuids(cKeyStoreUuids2);
 				}
 			}
 			return resultCert;
 		} catch (KLMAuthorizationException ke) {
 			throw ke;
 		} catch (TklmDataStoreException ex) {
 			// Data store failures call getAccessibleResources for Certificate_List before
 			// rethrowing; authorization failures pass through untouched.
 			debug.trace("klmapi", CLASS_NAME,"searchCertificate",ex);
 			// check whether user can list certificates
 			authService.getAccessibleResources(session, KLMOperation.Certificate_List);
 			throw ex;
 		}
 		finally { debug.exit("klmapi", CLASS_NAME,"searchCertificate"); } 
 	}

	public KLMCertificate searchCertificate(String alias, KLMKeyStore keyStore) throws KLMException {
		// Lookup by alias with no authorization check. The key store is resolved first, and an
		// unresolved store throws CTGKM0558E before the debug entry is written.
		KLMKeyStore foundKeyStore = APIUtil.getKeyStore(APIUtil.getDataStore(), keyStore);
		if (foundKeyStore == null) {
			throw new KLMException("CTGKM0558E", new Object[] {keyStore.getKeyStoreName()});
		}
		String keyStoreName = foundKeyStore.getKeyStoreName();
		debug.entry("klmapi", CLASS_NAME,"searchCertificate", new Object[]{alias, keyStoreName});
		try {
			// Both the alias and the resolved key store name must be non-blank, otherwise
			// CTGKM0525E is thrown.
			if (alias == null || alias.trim().length() == 0 || keyStoreName == null || keyStoreName.trim().length() == 0) {
				throw new KLMException("CTGKM0525E");
			}
			// Returns null, with a trace line, when the key store has no certificate under this
			// alias.
			KLMCertificate cert = APIUtil.getDataStore().lookupCertificateByAlias(alias,keyStoreName);
			
			if (cert == null) {
				debug.trace("klmapi", CLASS_NAME, "searchCertificate","No matches for alias="+alias+", keyStoreName="+keyStoreName); 
			}
			
			return cert;
		} catch (TklmDataStoreException ex) {
			debug.trace("klmapi", CLASS_NAME,"searchCertificate",ex);
			throw ex;
		}
		finally {
			debug.exit("klmapi", CLASS_NAME,"searchCertificate"); 
		}
	}

	@Override
 	public KLMCertificate searchCertificate(KLMUserSession session, String alias, KLMKeyStore keyStore) throws KLMException {
 		// Authorized lookup by alias. Key store resolution happens first, as in the
 		// unauthenticated overload.
 		KLMKeyStore foundKeyStore = APIUtil.getKeyStore(APIUtil.getDataStore(), keyStore);
 		if (foundKeyStore == null) {
			throw new KLMException("CTGKM0558E", new Object[] {keyStore.getKeyStoreName()});
 		}
 		String keyStoreName = foundKeyStore.getKeyStoreName();
 		debug.entry("klmapi", CLASS_NAME,"searchCertificate", new Object[]{alias, keyStoreName});
 		try {
 			if (alias == null || alias.trim().length() == 0 || keyStoreName == null || keyStoreName.trim().length() == 0) {
 				throw new KLMException("CTGKM0525E");
 			}
 			// With no match, getAccessibleResources is called and null is returned.
 			KLMCertificate cert = APIUtil.getDataStore().lookupCertificateByAlias(alias,keyStoreName);
 			
 			if (cert == null) {
 				debug.trace("klmapi", CLASS_NAME, "searchCertificate","No matches for alias="+alias+", keyStoreName="+keyStoreName);
 				// check whether user can list certificates
 				authService.getAccessibleResources(session, KLMOperation.Certificate_List);
 			}
 			
 			// check permission for the certificate's device type
 			if (cert != null) {
 				// Only the certificate's primary device type is checked here, not the full device
 				// type list used by the UUID lookup.
 				int deviceType = cert.getDeviceType();
 				KLMDeviceType kdt = new KLMDeviceType();
 				kdt.setInstanceId(deviceType);
 				KLMDeviceTypeObject kdto = new KLMDeviceTypeObject(kdt);
 				authService.checkPermission(session, KLMOperation.Certificate_List, kdto);
 			}
 			
 			return cert;
 		} catch (TklmDataStoreException ex) {
 			debug.trace("klmapi", CLASS_NAME,"searchCertificate",ex);
 			// check whether user can list certificates
 			authService.getAccessibleResources(session, KLMOperation.Certificate_List);
 			throw ex;
 		}
 		finally {
 			debug.exit("klmapi", CLASS_NAME,"searchCertificate"); 
 		}
 	}
	 
	public Collection<KLMCertificate> searchCertificates(KLMCertificate certTemplate) throws KLMException {
		debug.entry("klmapi", CLASS_NAME,"searchCertificates");
		try {
			// Search without authorization. A device type list in the template is normalized
			// through getDeviceTypeIntList, and the template is modified in place.
			List deviceTypes = certTemplate.getDeviceTypes();
			if (deviceTypes!=null) {
				certTemplate.setDeviceTypes(APIUtil.getDeviceTypeIntList(deviceTypes));
			}
			Collection<KLMCertificate> cols = APIUtil.getDataStore().searchCertificatesMeta(certTemplate);
			// The caller always gets a collection, never null, from this overload.
			if (cols == null) {
				cols = new ArrayList<KLMCertificate>(0);
			}
			return cols;
		}  catch (TklmDataStoreException ex) {
			debug.trace("klmapi", CLASS_NAME,"searchCertificates",ex);
			throw ex;
		}
		finally {
			debug.exit("klmapi", CLASS_NAME,"searchCertificates"); 
		}
	}

	@Override
 	public Collection<KLMCertificate> searchCertificates(KLMUserSession session, KLMCertificate certTemplate) throws KLMException {
 		debug.entry("klmapi", CLASS_NAME,"searchCertificates");
 		try {
 			List deviceTypes = certTemplate.getDeviceTypes();
 			// Every explicit device type in the template needs list permission; null entries are
 			// skipped. The first refusal ends the search with an authorization exception.
 			if (deviceTypes != null && !deviceTypes.isEmpty()) {
 				Iterator<Integer> it = (Iterator<Integer>)deviceTypes.iterator();
 				while (it.hasNext()) {
 					Integer deviceTypeId = it.next();
 					debug.trace("klmapi", CLASS_NAME,"searchCertificates", "get device type id=" + deviceTypeId);
 					if (deviceTypeId != null) {
 						KLMDeviceType kdt = new KLMDeviceType();
 						kdt.setInstanceId(deviceTypeId.intValue());
 						KLMDeviceTypeObject opdobj = new KLMDeviceTypeObject(kdt);
 						authService.checkPermission(session, KLMOperation.Certificate_List, opdobj);
 					}
 				}
 			} else {
 				// With no device types given, the template is filled with every device type the
 				// session may list.
 				Collection<KLMDeviceTypeObject> accessibles = (Collection<KLMDeviceTypeObject>) authService.getAccessibleResources(session, KLMOperation.Certificate_List);
 				if (accessibles == null || accessibles.isEmpty()) {
 					// No accessible device types returns null, not an empty collection; callers
 					// must handle both.
 					return null;
 				} 
 				debug.trace("klmapi", CLASS_NAME,"searchCertificates", "accessible resources:");
 				Iterator<KLMDeviceTypeObject> it = accessibles.iterator();
 				while (it.hasNext()) {
 					KLMDeviceTypeObject kdto = it.next();
 					KLMDeviceType kdt = kdto.getDeviceType();
 					debug.trace("klmapi", CLASS_NAME,"searchCertificates", kdt.toString());
 					// deviceTypes is either null or the template's own empty list here. Only null
 					// gets a new list; an empty list is appended to directly.
 					if (deviceTypes == null) {
 						deviceTypes = new ArrayList<Integer>();
 					}
 					deviceTypes.add(Integer.valueOf(kdt.getInstanceId()));
 				}
 			}
 			
 			// The template's device types are replaced with the normalized list before searching,
 			// so the caller's template object changes.
 			certTemplate.setDeviceTypes(APIUtil.getDeviceTypeIntList(deviceTypes));
 			debug.trace("klmapi", CLASS_NAME,"searchCertificates","call searchCertificatesMeta with "+certTemplate+", device types in template is "+certTemplate.getDeviceTypes());
 			// The null second argument is passed through to searchCertificatesMeta unchanged.
 			Collection<KLMCertificate> cols = APIUtil.getDataStore().searchCertificatesMeta(certTemplate, null);
 			if (cols == null) {
 				cols = new ArrayList<KLMCertificate>(0);
 			}
 			return cols;
 		}  catch (TklmDataStoreException ex) {
 			debug.trace("klmapi", CLASS_NAME,"searchCertificates",ex);
 			throw ex;
 		}
 		finally {
 			debug.exit("klmapi", CLASS_NAME,"searchCertificates"); 
 		}
 	}

	/* (non-Javadoc)
	 * @see com.ibm.tklm.server.api.spi.CertificateOperationServiceSpi#searchCertificates(com.ibm.tklm.common.vobjects.KLMUserSession, com.ibm.tklm.common.vobjects.KLMCertificate, int, int)
	 */
	@Override
	public Collection<KLMCertificate> searchCertificates(KLMUserSession userSession,
	    KLMCertificate certAttrs, int beginIndex, int endIndex)
	    throws KLMException
	{
		debug.entry("klmapi", CLASS_NAME, "searchCertificates");
		try {
			// Same authorization and template filling as the unpaged search. beginIndex and
			// endIndex go to the data store unchanged, and their meaning is defined there.
			List<Integer> certDeviceList = certAttrs.getDeviceTypes();
			if (certDeviceList != null && !certDeviceList.isEmpty()) {
				for (Integer devId: certDeviceList) {
					debug.trace("klmapi", CLASS_NAME, "searchCertificates", "get device type id="+devId);
					if (devId != null) {
						KLMDeviceType dt = new KLMDeviceType();
						dt.setInstanceId(devId);
						KLMDeviceTypeObject dto = new KLMDeviceTypeObject(dt);
						authService.checkPermission(userSession, KLMOperation.Certificate_List, dto);
					}
				}
			} else {
				// find all accessible device types
				Collection<KLMDeviceTypeObject> dtoCol = authService.getAccessibleResources(userSession, KLMOperation.Certificate_List);
				// No accessible device types returns null, not an empty page.
				if (dtoCol == null || dtoCol.isEmpty()) {
					// no access permission
					return null;
				}
				debug.trace("klmapi", CLASS_NAME, "searchCertificates", "accessible resources:");
				for (KLMDeviceTypeObject dto : dtoCol) {
					KLMDeviceType dt = dto.getDeviceType();
					debug.trace("klmapi", CLASS_NAME, "searchCertificates", dt.toString());
					// certDeviceList is either null or the template's empty list here; only null
					// needs a new list.
					if (certDeviceList == null) {
						certDeviceList = new ArrayList<Integer>();
					}
					certDeviceList.add(dt.getInstanceId());
				}				
			}
			// The device types in the template are either checked above or filled with
			// the accessible ones; pass them down to the metadata search.
			certAttrs.setDeviceTypes(APIUtil.getDeviceTypeIntList(certDeviceList));
			debug.trace("klmapi", CLASS_NAME, "searchCertificates", "call searchCertificatesMeta with " + certAttrs+", device types in template is "+certAttrs.getDeviceTypes());
			// A null result from the data store becomes an empty list.
			Collection<KLMCertificate> certCol = APIUtil.getDataStore()
					.searchCertificatesMeta(certAttrs, null, beginIndex, endIndex);
			if (certCol == null) {
				certCol = new ArrayList<KLMCertificate>(0);
			}
			return certCol;
		} catch (TklmDataStoreException e) {
			debug.trace("klmapi", CLASS_NAME, "searchCertificates", e);
			throw e;
		} finally {
			debug.exit("klmapi", CLASS_NAME, "searchCertificates");
		}
		
	}


	@Override
	public Collection<KLMCertificate> searchCertificates(
			KLMUserSession userSession, KLMCertificate certAttrs, int beginIndex, int endIndex,
			String sortKey, Map<String, String> filterMap, boolean computeTotal, CountHolder ch)
			throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "searchCertificates");
		try {
			// Adds sorting, a filter map and an optional total count to the paged search. The
			// CountHolder and computeTotal are passed through to the data store together.
			List<Integer> certDeviceList = certAttrs.getDeviceTypes();
			if (certDeviceList != null && !certDeviceList.isEmpty()) {
				for (Integer devId: certDeviceList) {
					debug.trace("klmapi", CLASS_NAME, "searchCertificates", "get device type id="+devId);
					if (devId != null) {
						KLMDeviceType dt = new KLMDeviceType();
						dt.setInstanceId(devId);
						KLMDeviceTypeObject dto = new KLMDeviceTypeObject(dt);
						authService.checkPermission(userSession, KLMOperation.Certificate_List, dto);
					}
				}
			} else {
				// find all accessible device types
				Collection<KLMDeviceTypeObject> dtoCol = authService.getAccessibleResources(userSession, KLMOperation.Certificate_List);
				if (dtoCol == null || dtoCol.isEmpty()) {
					// no access permission
					return null;
				}
				debug.trace("klmapi", CLASS_NAME, "searchCertificates", "accessible resources:");
				for (KLMDeviceTypeObject dto : dtoCol) {
					KLMDeviceType dt = dto.getDeviceType();
					debug.trace("klmapi", CLASS_NAME, "searchCertificates", dt.toString());
					if (certDeviceList == null) {
						certDeviceList = new ArrayList<Integer>();
					}
					certDeviceList.add(dt.getInstanceId());
				}				
			}
			// The device types in the template are either checked above or filled with
			// the accessible ones; pass them down to the metadata search.
			certAttrs.setDeviceTypes(APIUtil.getDeviceTypeIntList(certDeviceList));
			debug.trace("klmapi", CLASS_NAME, "searchCertificates", "call searchCertificatesMeta with " + certAttrs+", device types in template is "+certAttrs.getDeviceTypes());
			// sortKey and filterMap are not checked here; they are handed to
			// searchCertificatesMeta as received.
			Collection<KLMCertificate> certCol = APIUtil.getDataStore()
					.searchCertificatesMeta(certAttrs, null, beginIndex, endIndex, sortKey, filterMap, computeTotal, ch);
			if (certCol == null) {
				certCol = new ArrayList<KLMCertificate>(0);
			}
			return certCol;
		} catch (TklmDataStoreException e) {
			debug.trace("klmapi", CLASS_NAME, "searchCertificates", e);
			throw e;
		} finally {
			debug.exit("klmapi", CLASS_NAME, "searchCertificates");
		}
	}

	@Override
	public void updateCertificate(KLMUserSession userSession,
		    String certUuid, KLMCertificate certAttrs)
	    throws KLMException
	{
		// Applies a partial update: only fields set in certAttrs are copied into a fresh
		// KLMCertificate, which is validated against the stored record and then written through
		// updateCert. Unset values are -1 for version and device type and null for dates and
		// description. Order: lookup, permission on the current device types, permission on any
		// new device type, date checks, trust-state check, then under locks a move check and the
		// write.
		debug.entry("klmapi", CLASS_NAME, "updateCertificate(KLMUserSession, String, certAttrs)");
		KLMException ke;
		KLMCertificate cert = null;
		// A null certAttrs returns at once, with no lookup and no audit.
		if ( certAttrs == null ) {
			return;
		}		
		try {
			// A lookup error calls getAccessibleResources for Certificate_List before rethrowing.
			cert = searchCertificate(certUuid);
		} catch (KLMException e) {
			authService.getAccessibleResources(userSession, KLMOperation.Certificate_List);			
			throw e;			
		}
		// The certificate must exist and must not be destroyed.
		if (cert == null 
			||
			cert.getState() == KeyState.DESTROYED 
			|| 
            cert.getState() == KeyState.DESTROYED_COMPROMISED
			) {
			ke = new KLMException(pr.getString("CTGKM0530E"));;
			this.auditFailure("modifyCertificateMetaData", certUuid, null, ke);
			throw ke;
		}
		debug.trace("klmapi", CLASS_NAME, "updateCertificate", "Found a certificate in database: " + cert);
		// devIds must be non-null, since size() is called on it directly.
		List<Integer> devIds = cert.getDeviceTypes();
		//check authorization
		if (devIds.size() == 1) {
			KLMDeviceType devType = new KLMDeviceType();
			devType.setInstanceId(devIds.get(0));
			KLMDeviceTypeObject dto = new KLMDeviceTypeObject(devType);		
			authService.checkPermission(userSession, KLMOperation.Certificate_Update, dto);			
		} else { // the permission on any one of the certificate's device types is sufficient
			// With several device types, update permission on any one of them is enough. If none
			// passes, the last authorization exception is thrown.
			boolean sufficient = false;
			 KLMAuthorizationException authorizationException = null;
			for (int i=0; i<devIds.size(); i++) {
				try {
					KLMDeviceType devType = new KLMDeviceType();
					devType.setInstanceId(devIds.get(i));
					KLMDeviceTypeObject dto = new KLMDeviceTypeObject(devType);		
					authService.checkPermission(userSession, KLMOperation.Certificate_Update, dto);
					sufficient = true;
					break;
				} catch (KLMAuthorizationException e) {
					authorizationException = e;
					continue;
				}
			}
			
			if (!sufficient) {
				throw authorizationException;
				
			}
		}
		// -1 means no device type change was requested. Any other value also needs update
		// permission on the target device type.
		if (certAttrs.getDeviceType() != -1) { 
			//need to check authority on the specified device type		   
		    debug.trace("klmapi", CLASS_NAME, "updateCertificate(KLMUserSession, String, KLMCertificate)", "update device type of the certificate to be "+certAttrs.getDeviceTypes());	   
		   KLMDeviceType devType = new KLMDeviceType();
			devType.setInstanceId(certAttrs.getDeviceType());
			KLMDeviceTypeObject dto = new KLMDeviceTypeObject(devType);		
			authService.checkPermission(userSession, KLMOperation.Certificate_Update, dto);
		}
		// Holds only the attributes to be updated
		KLMCertificate kc = new KLMCertificate();
		// Use the version passed in if there is one, else the stored one
		if ( certAttrs.getVersion() != -1 )
		{
			debug.trace("klmapi", CLASS_NAME, "updateCertificate(KLMUserSession, String, KLMCertificate)", "get certAttrs version not -1");
			kc.setVersion(certAttrs.getVersion());
		} else 
		{ // have to set the version
			kc.setVersion(cert.getVersion());
		}
		if (certAttrs.getDescription() != null) {
			kc.setDescription(certAttrs.getDescription());
		}

		Date currentDate = new Date();
		boolean changeAffectsState = false;

		// The trusted value is read now but applied to kc only after the merge and the state check
		// below.
		int trusted = certAttrs.getTrusted();
		Date compromisedDate = certAttrs.getCompromiseDate();	
		
		// A compromise date later than now is rejected with CTGKM0532E. A past or present one is
		// stored and sets changeAffectsState.
		if ( compromisedDate != null)
		{
			if ( compromisedDate.after(currentDate) )
			{
				ke = new KLMException(pr.getString("CTGKM0532E"));
				throw ke;
			}			
			kc.setCompromiseDate(compromisedDate);
			changeAffectsState = true;
		}
		else if ( cert.getCompromiseDate() != null )
		{
			// An existing stored compromise date also sets changeAffectsState, even when the
			// request carries none.
			changeAffectsState = true;
		}

		// The check flags record which dates the request supplied. The working date variables fall
		// back to the stored values, so the ordering check sees a complete timeline.
		boolean checkActivationDate = false;
		boolean checkDeactivationDate = false;
		boolean checkDestroyDate = false;
		Date activationDate = null;
		Date oldDeactivationDate = null;
		Date newDeactivationDate = null;
		Date destroyDate = null;

		// Use the new activation date if one is given, else the stored one.
		activationDate = certAttrs.getActivationDate();		
		// A supplied activation date goes into kc; otherwise the stored date is used only for
		// validation.
		if ( activationDate != null )
		{
			kc.setActivationDate(activationDate);
			checkActivationDate = true;
		}
		else
		{
			activationDate = cert.getActivationDate();
		}

		// The stored deactivation date is kept separately so the ordering check can compare old
		// and new.
		oldDeactivationDate = cert.getDeactivationDate();
		newDeactivationDate = certAttrs.getDeactivationDate();
		if ( newDeactivationDate != null )
		{
			kc.setDeactivationDate(newDeactivationDate);
			checkDeactivationDate = true;
		}
		else
		{
			newDeactivationDate = cert.getDeactivationDate();
		}

		// Use the new destroy date if one is given, else the stored one.
		destroyDate = certAttrs.getDestroyDate();
		// A supplied destroy date goes into kc; otherwise the stored one is used only for
		// comparison.
		if ( destroyDate != null )
		{
			kc.setDestroyDate(destroyDate);
			checkDestroyDate = true;
		}
		else
		{
			destroyDate = cert.getDestroyDate();
		}

		// Ordering is checked only when at least one date was supplied. The old deactivation date
		// fills the expiration slot only when a new one was supplied, so datesInOrder then needs
		// activation < old deactivation < new deactivation < destroy. Example: old deactivation on
		// day 10 and new on day 5 fails, because day 10 is not before day 5.
		if ( ( checkActivationDate ) || 
			( checkDeactivationDate ) ||
			( checkDestroyDate ) )
		{
			// The Dates must be in order.
			if ( !datesInOrder ( 
				activationDate,
				checkDeactivationDate ? oldDeactivationDate : null,
				newDeactivationDate,
				destroyDate ) )
			{
				debug.trace("klmapi", CLASS_NAME, "updateCertificate(KLMUserSession, String, KLMCertificate)", "dates are not in order");
				ke = new KLMException(pr.getString("CTGKM0533E"));
				throw ke;
			}			
			debug.trace("klmapi", CLASS_NAME, "updateCertificate(KLMUserSession, String, KLMCertificate)", "dates are in order");

			// An activation Date that is already in the past can't be changed.
			if ( ( checkActivationDate ) && 
				(cert.getActivationDate() != null) &&
				( cert.getActivationDate().before(currentDate) ) )
			{
				// These three checks compare the stored date, not the requested one, against now.
				// A stored activation in the past blocks any change, even one to a future date.
				ke = new KLMException(pr.getString("CTGKM0534E") + " " + cert.getActivationDate());
				throw ke;
			}

			// A deactivation Date that is already in the past can't be changed.
			if ( ( checkDeactivationDate ) && 
				(cert.getDeactivationDate() != null) &&
				( cert.getDeactivationDate().before(currentDate) ) )
			{
				ke = new KLMException(pr.getString("CTGKM0535E") + " " + cert.getDeactivationDate());
				throw ke;
			}

			// A destroy Date that is already in the past can't be changed.
			if ( ( checkDestroyDate ) &&
				(cert.getDestroyDate() != null) &&
				( cert.getDestroyDate().before(currentDate) ) )
			{
				ke = new KLMException(pr.getString("CTGKM0536E") + " " + cert.getDestroyDate());
				throw ke;
			}
		}

		// notify is copied unconditionally, so kc always carries the request's value, default or
		// not.
		kc.setNotify(certAttrs.getNotify());
		
		// A supplied device type list replaces the stored one in kc; null leaves it unchanged.
		if (certAttrs.getDeviceTypes() != null) {
			kc.setDeviceTypes(certAttrs.getDeviceTypes());
		}
		// Only update the value in the database - not the one that we were
		// given!
		cert.merge ( kc );
		
		// The state is read from the merged record. Making a certificate trusted is refused unless
		// that state is ACTIVE or PREACTIVE; untrusting is allowed in any state.
		int state = cert.getState();
		if (state != KeyState.ACTIVE && state != KeyState.PREACTIVE) {
			if (trusted == KLMCertificate.TRUSTED) {
				// A certificate can be made trusted only in ACTIVE or PREACTIVE state.
				throw new KLMException("CTGKM0753E");
			}
		}
		// trusted is set on kc after the merge, so updateCert writes it even though the merged
		// copy in cert doesn't hold it.
		kc.setTrusted(trusted);

		// Device type IDs used to decide whether validateCertMove runs: only when the request sets
		// one that differs from the value read here.
		int oldDevId = cert.getDeviceType();
		int newDevId = certAttrs.getDeviceType();
		// validate a device type change and update under the locks
		debug.trace("KLMLOCKS", CLASS_NAME, "updateCertificate", "acquire locks");
		// Backup/restore read, device read, key/cert write, taken in that order and released in
		// reverse; the move check and the write both happen inside.
		KLMLock.tryLocks(new KLMLock[]{KLMLock.backupRestoreReadLock, KLMLock.deviceReadLock, KLMLock.keyCertWriteLock});
		try {
			if (newDevId != -1 && oldDevId != newDevId) {
				validateCertMove(userSession,cert, newDevId);
			}
		
			
			try {
				// A failed write is audited with the certificate's alias and key store and then
				// rethrown; the locks are still released by the finally block.
				updateCert(certUuid, kc);
				
			} catch ( KLMException e) {
				auditFailure("modifyCertificateMetaData", cert.getAlias(), cert.getKeyStoreName(), e);
				throw e;
			}			
		}
		finally
		{
			debug.trace("KLMLOCKS", CLASS_NAME, "updateCertificate", "release locks");
			KLMLock.unlock(new KLMLock[]{KLMLock.keyCertWriteLock, KLMLock.deviceReadLock, KLMLock.backupRestoreReadLock});
		}
		
		// Success is audited after the locks are released, with the alias and key store of the
		// merged record.
		auditSuccess("modifyCertificateMetaData", cert.getAlias(), cert.getKeyStoreName());
		
		debug.exit("klmapi", CLASS_NAME, "updateCertificate(KLMUserSession, String, KLMCertificate)");
	}
	
	private void validateCertMove( KLMUserSession session, KLMCertificate cert, int toDevId) throws KLMException
	{
		// Throws if cert can't be moved from its current device type to toDevId, and returns
		// normally otherwise. Rules in order: both types must exist; the same instance ID is a
		// no-op; CONFLICTED sources are refused; UNKNOWN sources may only go to the DS8K or TS3592
		// families or to SSL; SSL, SSLClient, SPIKE and SPIKEClient sources are refused; other
		// sources must stay in their family.
		debug.entry("klmapi", CLASS_NAME, "validateCertMove");

		KLMException ke;
		// The source is the certificate's primary device type, not its full list.
		int fromDevId = cert.getDeviceType();
		DataStoreLocal ds = APIUtil.getDataStore();
		KLMDeviceType fromDevType = ds.lookupDeviceType(fromDevId);
		debug.trace("klmapi", CLASS_NAME, "validateCertMove", "Source Devtype:"+(fromDevType != null ? fromDevType.getName() : null));
		KLMDeviceType toDevType = ds.lookupDeviceType(toDevId);
		debug.trace("klmapi", CLASS_NAME, "validateCertMove", "Target Devtype:"+(toDevType != null ? toDevType.getName() : null));

		int fromDevFamily = -1;
		int toDevFamily = -1;

		if ((fromDevType != null) && (toDevType != null))
		{
			fromDevFamily = fromDevType.getBaseDeviceFamily();
			fromDevType.getInstanceId();
			toDevFamily = toDevType.getBaseDeviceFamily();			
		}
		else
		{
			// A missing source or target type raises CTGKM0630E, with the looked-up target,
			// possibly null, as a token.
			ke = new KLMException("CTGKM0630E", new Object[] {"deviceType", toDevType} );
			throw ke;
		}
		
		// A move to the same instance ID needs no validation.
		if ( fromDevType.getInstanceId() == toDevType.getInstanceId() ) {
			// same device type, nothing to validate
			
			return;
		}
		
		 
				
		
		// A cert of a conflicted device type can't be moved.
		if (fromDevType.getInstanceId() == KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal())
		{
			ke = new KLMException("CTGKM1158E", new Object[]{cert.getAlias()});
			throw ke;
		}
		
		
		// An UNKNOWN source may move across families, but only to a DS8K-family type, a
		// TS3592-family type, or the SSL device type.
		if (fromDevType.getInstanceId() == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
			/*
			 * From (Old)			To(New)
			 * UNKNOWN			DS8K device type
			 * UNKNOWN			TS3592 device type
			 * UNKNOWN			SSL
			 */
			
			if ( (toDevType.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.DS8K.ordinal()) &&
				 (toDevType.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()) &&
				 (toDevType.getInstanceId()!= KLMDeviceType.DefaultDeviceType.SSL.ordinal()))
			{
				ke = new KLMException("CTGKM1159E",new Object[]{KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName(),KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName(), KLMDeviceType.DefaultDeviceType.SSL.getDeviceTypeName()} );
				throw ke;
			}
							
		}
		// A cert of an SSL or SPIKE (client) device type can't be moved
		if (fromDevType.getInstanceId() == KLMDeviceType.DefaultDeviceType.SSL.ordinal() ||
		fromDevType.getInstanceId() == KLMDeviceType.DefaultDeviceType.SSLClient.ordinal() ||
		fromDevType.getInstanceId() == KLMDeviceType.DefaultDeviceType.SPIKE.ordinal() ||
		fromDevType.getInstanceId() == KLMDeviceType.DefaultDeviceType.SPIKEClient.ordinal()){
			// These four source types can't be moved anywhere, whatever the target.
			ke = new KLMException("CTGKM1152E");
			throw ke;
		}
		
		// The old/new device families are different and the old device type is not "Unknown". Must be in the same family. 	
		if (( fromDevFamily != toDevFamily ) && (fromDevType.getInstanceId() != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal())) {
			ke = new KLMException("CTGKM1129E");
			throw ke;
		}	
		
		// no further checks for DS8K certs
		if (fromDevFamily == KLMDeviceType.BaseDeviceFamily.DS8K.ordinal()) {
			// DS8K, LTO and DS5K sources need nothing beyond the family match.
			return;
		}
		
		// no further checks for LTO certs
		if (fromDevFamily == KLMDeviceType.BaseDeviceFamily.LTO.ordinal()) {
			return;
		}

		// no further checks for DS5K certs
		if (fromDevFamily == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
			return;
		}

		
		// TS3592 sources get three more checks. A certificate is refused if it is one of the
		// type's two default certificates, if any device references it, or if it appears in either
		// rollover setting.
		if (fromDevFamily == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()) {
			debug.trace("klmapi", CLASS_NAME, "validateCertMove", "Validating 3592 type cert move");
			
			KLMDeviceType devType = fromDevType;
			debug.trace("klmapi", CLASS_NAME, "validateCertMove", "DevType: "+devType.toString());
			
			// the extended properties hold the aliases of the two default certificates
			Properties extdProps = devType.getExtendedProperties();
			
	       String defaultAlias1 = null;
	       String defaultAlias2 = null;
			// The default aliases come from the source type's extended properties; with none, the
			// alias checks are skipped.
			if (extdProps!=null && !extdProps.isEmpty())
			{
				defaultAlias1 = extdProps.getProperty("drive.default.alias1");
				debug.trace("klmapi", CLASS_NAME, "validateCertMove", "drive.default.alias1:"+defaultAlias1);
				defaultAlias2 = extdProps.getProperty("drive.default.alias2");
				debug.trace("klmapi", CLASS_NAME, "validateCertMove", "drive.default.alias2:"+defaultAlias2);
	       } else
	       {
	    	   debug.trace("klmapi", CLASS_NAME, "validateCertMove", "extended properties are null");
	       }
	       
			// Don't allow certificate move if its one of the default keys.
		    if ((defaultAlias1 != null) && (defaultAlias1.equalsIgnoreCase(cert.getAlias()))) {
				// The two default aliases have separate message IDs, so the error tells which
				// default was matched.
				ke = new KLMException("CTGKM1125E");
				throw ke;		    	
		    } else if ((defaultAlias2 != null) && (defaultAlias2.equalsIgnoreCase(cert.getAlias()))){
				ke = new KLMException("CTGKM1126E");
				throw ke;	
		    }

		    
		    // A certificate can't be moved while devices reference it.
			debug.trace("klmapi", CLASS_NAME, "validateCertMove", "Checking number of associated devices.");
			// countDevicesReferencingCert uses the certificate's alias as its lookup key and runs
			// its own CountReference permission check for this session.
			int count = this.countDevicesReferencingCert(session, cert);
			if ( count > 0){
				debug.trace("klmapi", CLASS_NAME, "validateCertMove", "Number of associated devices: " + count);
				ke = new KLMException("CTGKM1127E");
				throw ke;	
			}

			// a certificate used by a rollover of the source device type can't be moved
			ConfigServiceImpl config = new ConfigServiceImpl();
			// The rollover checks mirror those in destroyCertificate: UUID plus the source type's
			// name, default rollover first, then partner rollover.
			String uuid = cert.getUUID();
			String deviceTypeName = fromDevType.getName();
			boolean rollover = config.isRollOver("JAG_SYSTEM_DEFAULT_ROLLOVER", uuid, deviceTypeName);
			if (!rollover) {
				rollover = config.isRollOver("JAG_SYSTEM_PARTNER_ROLLOVER", uuid, deviceTypeName);
			}
			
			if (rollover) {
				ke = new KLMException("CTGKM1706E", new Object[]{cert.getAlias()});
				throw ke;
			}
			    
		} 
		

	 
		
		debug.exit("klmapi", CLASS_NAME, "validateCertMove");
	}
	
	private void updateCert(String certUuid, KLMCertificate kc) throws KLMException
	{
		debug.entry("klmapi", CLASS_NAME, "updateCertificate", new Object[] { certUuid });
		// Writes the partial metadata kc to the certificate with certUuid. It then copies the same
		// fields onto every key stored under that certificate's alias in its key store. A null
		// UUID or kc raises CTGKM0541E.
		if ((certUuid == null) || 
			( kc == null )) {
			KLMException ke = new KLMException(pr.getString("CTGKM0541E"));
			throw ke;
		}

		try {
			debug.trace("klmapi", CLASS_NAME, "updateCertificate", "uuid=" + certUuid + ", fields to be updated:" + kc);
			APIUtil.getDataStore().updateCertificateMeta(certUuid, kc);
			// Also update metadata of keys associated with this certificate.
			DataStoreLocal ds = APIUtil.getDataStore();
			KLMKey key = null;	
			// The certificate is re-read after the write to learn its alias and key store name for
			// the key search.
			KLMCertificate cert = searchCertificate(certUuid);
			Collection<KLMKey> keyList = ds.searchKeysInKeyStore(cert.getKeyStoreName(), cert.getAlias(), -1);
			KLMKey keyToUpdate;
			String keyUuid;
			
			Iterator<KLMKey> keysToUpdate = keyList.iterator();
			while (keysToUpdate.hasNext()) {
				keyToUpdate = keysToUpdate.next();
				keyUuid = keyToUpdate.getUUID();
				key = new KLMKey();
				// Each key receives a fresh KLMKey merged with kc, so only the fields set in kc
				// reach the key. The device type is copied explicitly from kc.
				key.merge(kc);
				key.setDeviceType ( kc.getDeviceType() );
				// Each key update carries that key's own stored version, not the certificate's.
				key.setVersion(keyToUpdate.getVersion());
				ds.updateKeyMeta(keyUuid, key);
			}
		} catch (TklmDataStoreException e) {
			debug.trace("klmapi", CLASS_NAME, "updateCertificate", e);
			throw e;
		}
	
		debug.exit("klmapi", CLASS_NAME, "updateCertificate");
	}
	


	@Override
	public String importCertificate(KLMUserSession session,
			String certificateFile, String certificateType,
			KLMCertificate certificate,
			KLMKeyStore keyStore,
			String kmipDeviceType) throws KLMException {
		// Imports an X.509 certificate file into a key store under the given alias. If the alias
		// already has a certificate entry without a serial number, that entry is completed.
		// Otherwise new certificate and public key records are built from templates and created
		// together. Any KLMException is audited as a failure and rethrown, and the input stream is
		// closed in finally.
		final String METHOD_NAME = "importCertificate";
		debug.entry("klmapi", CLASS_NAME, METHOD_NAME);
		
		String kslocation = "";
		
		// Import permission is checked on the validated usage's device type before any parameter
		// validation.
		KLMDeviceType certUsage = APIUtil.validateCertUsage(kmipDeviceType);
		KLMDeviceTypeObject auditable = new KLMDeviceTypeObject(certUsage);
		
        authService.checkPermission(session, KLMOperation.Certificate_Import, auditable);
		InputStream is = null;
		
		try {

			/*
			 * input parameter validation
			 */
			if (keyStore == null)
				throw new KLMException("CTGKM0523E");
			
			// kslocation is used only as an audit label: the key store name, falling back to its
			// UUID.
			kslocation = keyStore.getKeyStoreName();

			if (kslocation==null) {
				kslocation = keyStore.getKeyStoreUuid();
			}
			
			if (kslocation == null)
				throw new KLMException ("CTGKM0523E");
			
			if (certificateFile == null)
				throw new KLMException ("CTGKM0526E");
			
			if (certificate == null)
				throw new KLMException ("CTGKM0522E");
			
			String certAlias = certificate.getAlias();
			
			if (certAlias == null) 
				throw new KLMException ("CTGKM0515E");
				
			// The trimmed alias is used for all lookups and for storage.
			certAlias = certAlias.trim();

			// Rejects a backslash, forward slash or single quote with CTGKM0928E.
			validateAliasSlashAndSingleQuote(certAlias);
			
			KLMKeyStore ks = APIUtil.getKeyStore(APIUtil.getDataStore(), keyStore); 
			
			String ksName = ks.getKeyStoreName();
			
			// Relative paths are resolved to an absolute path, which is also what the audit
			// records.
			certificateFile = APIUtil.getFileAbsolutePath(certificateFile);

			debug.trace("klmapi", CLASS_NAME, METHOD_NAME,  "Import file absolute path is "+certificateFile);

			boolean isBase64Data = false;
			InputStream base64Stream = null;
			
			try {
				is = new FileInputStream(certificateFile);
				
				// getBase64Data returns a decoded stream when the file holds Base64 data, or null.
				// On null the file is reopened so it can be read as DER. The first stream is
				// closed in both cases.
				base64Stream = APIUtil.getBase64Data(is);
				is.close();
				
				if (base64Stream != null) {
					is = base64Stream;
					isBase64Data = true;
				} else {
					is = new FileInputStream(certificateFile);
				}
			}
			catch (IOException ex) {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException exx) {
					// ignore
				}
				
				// An open or read failure closes whatever stream is open and raises CTGKM0543E
				// with the I/O message.
				throw new KLMException("CTGKM0543E", new Object[] {ex.getLocalizedMessage()}, ex);
			}
			
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "actual file format is "+ (isBase64Data?"Base64":"DER") + ", specified file format is "+certificateType);
			
			// A given certificateType must be "Base64" or "Der", ignoring case, and must agree
			// with the detected format. null skips both checks.
			if (certificateType != null) {
				if (!certificateType.equalsIgnoreCase("Base64") && !certificateType.equalsIgnoreCase("Der") ) {
					throw new KLMException("CTGKM0521E", new Object[]{certificateType});
				}
				if ((isBase64Data && !certificateType.equalsIgnoreCase("Base64")) || (!isBase64Data && !certificateType.equalsIgnoreCase("Der"))) {
					throw new KLMException("CTGKM0542E", new Object[] {certificateType});
				}
			}
		
			Object certObj = null;
				
			// The CertificateFactory uses the key store's crypto provider, so parsing follows the
			// same provider as the store.
			Crypto crypto = new Crypto(ks);
			String provider = crypto.getProviderName();
			
			try {
				CertificateFactory cf = CertificateFactory.getInstance("X.509", provider);
				certObj = (X509Certificate) cf.generateCertificate(is);

				// For usages other than SPIKE and SPIKEClient, only the DS8K and TS3592 families
				// are restricted, to RSA public keys; every other family accepts any key
				// algorithm.
				if (!kmipDeviceType.equalsIgnoreCase(DefaultDeviceType.SPIKE.getDeviceTypeName()) && !kmipDeviceType.equalsIgnoreCase(DefaultDeviceType.SPIKEClient.getDeviceTypeName())) {
					if (certUsage.getBaseDeviceFamily() == BaseDeviceFamily.DS8K.ordinal() || certUsage.getBaseDeviceFamily() == BaseDeviceFamily.TS3592.ordinal()) {
						debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "The usage is one of ds8k or 3592 families, certificate algorithm is " + ((java.security.cert.X509Certificate ) certObj).getPublicKey().getAlgorithm());
						if (! ((java.security.cert.X509Certificate ) certObj).getPublicKey().getAlgorithm().equalsIgnoreCase("RSA"))
								throw new KLMException("CTGKM0252E", new Object [] { certUsage.getName() });
					} 
				} else {
					
	                // SPIKE and SPIKEClient require an EC key.
	                if (!((java.security.cert.X509Certificate) certObj).getPublicKey().getAlgorithm().startsWith("EC")) {
	                    throw new com.ibm.tklm.common.exception.InvalidAlgorithmTypeException(new Object[] { kmipDeviceType });
	                }

	                // check if EC curve is P-521
	                int ecFieldSize = ((ECPublicKey) ((java.security.cert.X509Certificate) certObj).getPublicKey()).getParams().getCurve().getField().getFieldSize();
	                // The key's curve must have a 521-bit field; for example, a key on a 256-bit
	                // curve is rejected with 256 as the message token.
	                if (ecFieldSize != 521) {
	                    throw new KLMException(pr.getFormattedString("CTGKM0256E", new Object[] {ecFieldSize}));
	                }
				}
                
			} catch (InvalidAlgorithmTypeException e) {
                debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "Error:Wrong algorith type for SPIKE server/client", e);
                throw e;
            } catch (KLMException e) {
                debug.trace("klmapi", CLASS_NAME, METHOD_NAME, e);
                throw e;
            }
			catch (Exception ex) {
				// Any other parse failure becomes CTGKM0542E, naming the detected format, Base64
				// or DER.
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "Error loading certificate data from file", ex);
				if (isBase64Data) {
					throw new KLMException("CTGKM0542E", new Object[] {"Base64"}, ex);
				}
				else {
					throw new KLMException("CTGKM0542E", new Object[] {"DER"}, ex);
				}
			}
			
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME,  "Certificate to import: \n"+certObj.toString());

			// check if certificate with given alias is already in keystore
			KLMCertificate existingCertificate = null;
			try {
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "search " + certAlias + " in key store " + ks);
				
				// The alias is looked up in the resolved key store's name to decide between
				// completing an existing entry and creating a new one.
				existingCertificate = APIUtil.getDataStore().lookupCertificateByAlias(certAlias, ksName);
			} catch (TklmDataStoreException ex) {
				throw ex;
			}
			
			// this certificate is in keystore, we need update key material and metadata
			if (existingCertificate != null) {
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME,  "Found a matched keystore certificate, update key material with imported data. Keystore entry: " + existingCertificate);
				
				// Only an existing entry with no serial number can be completed by an import; one
				// that has a serial raises CTGKM0540E.
				if (existingCertificate.getSerialNumber() != null) {
					debug.trace("klmapi", CLASS_NAME, METHOD_NAME,  "Certificate with alias " + certAlias + " already exists");
					throw new KLMException("CTGKM0540E", new Object[] {certAlias});
				}				
				
				// The certificate's subject must match the stored subject in at least one of the
				// forms checkMatchingCert compares.
				checkMatchingCert(existingCertificate, (java.security.cert.X509Certificate) certObj);
				
				// search for keypair with given alias
				
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME,  "Searching for asssociated keys");
				String keyAlias = certAlias;
				// The key lookup uses the certificate alias, matching how the generators store the
				// pair.
				KLMKey[] keys = APIUtil.getDataStore().lookupKeyByAlias(keyAlias, ks.getKeyStoreName());
				
				// When no keys are found, nothing is updated, yet success is still audited and the
				// existing UUID is returned.
				if (keys == null) {
					debug.trace("klmapi", CLASS_NAME, METHOD_NAME,  "Keystore entry does not have a key pair!");
				} else {
					// At least one stored private key must pair with the certificate's public key,
					// otherwise CTGKM0584E is thrown.
					boolean verified = verifyKeyCert(keys, (java.security.cert.X509Certificate) certObj);
					
					if (!verified) {
						throw new KLMException("CTGKM0584E");
					}
					
					// The validity period of the imported certificate replaces the stored
					// activation and deactivation dates on both the certificate and its keys.
					Date activationDate = ((java.security.cert.X509Certificate) certObj).getNotBefore();
					
					Date deactivationDate = ((java.security.cert.X509Certificate) certObj).getNotAfter();
						
					KLMKey keyMetaData = new KLMKey();
					
					certificate.setActivationDate(activationDate);
					keyMetaData.setActivationDate(activationDate);
					certificate.setDeactivationDate(deactivationDate);
					keyMetaData.setDeactivationDate(deactivationDate);
					keyMetaData.setPending(false);

					// update new meta data 
				    certificate.setVersion(existingCertificate.getVersion());
					// Subject, issuer, serial and signature hash are taken from the imported
					// certificate; the write carries the stored version.
					certificate.setSubjectName(((java.security.cert.X509Certificate) certObj).getSubjectX500Principal().getName());
					certificate.setIssuerName(((java.security.cert.X509Certificate) certObj).getIssuerX500Principal().getName());
					certificate.setSerialNumber(((java.security.cert.X509Certificate) certObj).getSerialNumber());
					certificate.setHashValue(crypto.calculateHashValue(((java.security.cert.X509Certificate) certObj).getSignature(), "SHA256"));
					
					// Client usages are stored as NOT_TRUSTED.
					if (kmipDeviceType.equalsIgnoreCase(DefaultDeviceType.SPIKEClient.getDeviceTypeName()) ||
						kmipDeviceType.equalsIgnoreCase(DefaultDeviceType.SSLClient.getDeviceTypeName()))
						certificate.setTrusted(KLMCertificate.NOT_TRUSTED);
					
					KLMDeviceType deviceType = APIUtil.getDataStore().lookupDeviceType(kmipDeviceType);
					
					if (deviceType == null) {
						throw new KLMException("CTGKM0520E", new Object[] {kmipDeviceType});
					}

		            // The existing entry goes through the same move rules as updateCertificate; an
		            // instance ID of -1 skips the check.
		            if(deviceType.getInstanceId() != -1)
		            	validateCertMove(session, existingCertificate, deviceType.getInstanceId());
		            
					certificate.setDeviceType(deviceType.getInstanceId());
					
					certificate.setDigitalSignatureAlgorithm(((java.security.cert.X509Certificate) certObj).getSigAlgName());
					
					// The usage mask is derived from the certificate's own extensions; null leaves
					// the caller's mask as it was.
					UsageMask usageMask = TKLMUtil.computeUsageMask((X509Certificate) certObj);
					
					if (usageMask != null) {
						certificate.setUsageMask(usageMask);
					}
					
					try {
						// The DER length and digest are recorded before the write; an encoding
						// failure is wrapped in a KLMException.
						byte[] der = ((java.security.cert.X509Certificate) certObj).getEncoded();
						certificate.setCertificateLength(der.length);
						APIUtil.recordDigest(null, der, certificate, null, ks);
					} catch (CertificateEncodingException e1) {
						debug.trace("klmapi", CLASS_NAME, METHOD_NAME, e1);
						
						throw new KLMException(e1);
					}
					
					// Algorithm and key length are set from the certificate's public key.
					TKLMUtil.setCertAlgAndLength(certificate, ((java.security.cert.X509Certificate) certObj).getPublicKey());
					
					// update database
					debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "update certificate meta: " + certificate);
                    debug.trace("KLMLOCKS", CLASS_NAME, METHOD_NAME, "acquire locks");

					// Locks cover only the data store writes: backup/restore read, then key/cert
					// write, released in reverse.
					KLMLock.tryLocks(new KLMLock[] {
							KLMLock.backupRestoreReadLock,
	                        KLMLock.keyCertWriteLock});
					try {
						certificate.setCertificateMaterial((java.security.cert.X509Certificate) certObj);
						APIUtil.getDataStore().updateCertificateMeta(existingCertificate.getUUID(), certificate);
					
						// update keypair
						for (int i = 0; i <keys.length; i ++) { 
							debug.trace("klmapi", CLASS_NAME, METHOD_NAME,  "update key pair meta: " + " key uuid="+keys[i].getUUID() + ", new meta data " + keyMetaData);
							// Each key update carries that key's current version.
							keyMetaData.setVersion(keys[i].getVersion());
							APIUtil.getDataStore().updateKeyMeta(keys[i].getUUID(), keyMetaData);
						}
					} finally {
						debug.trace("KLMLOCKS", CLASS_NAME, METHOD_NAME, "release locks");

						KLMLock.unlock(new KLMLock[] {
								KLMLock.keyCertWriteLock,
								KLMLock.backupRestoreReadLock});
					}
				}	
			} else {
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "No matched keystore certificate, this is a new certificate to import");
				
				// we cannot get any key object without device type
				if (kmipDeviceType == null) {
						throw new KLMException("CTGKM0514E");
				}
				
				// Validates the usage again to get the device type object used for the new
				// records.
				KLMDeviceType deviceType = APIUtil.validateCertUsage(kmipDeviceType);
				
				TemplateService ts = ServiceFactory.getTemplateService();
				KLMCertificateTemplate certTemplate; 
				KLMKeyTemplate keyTemplate; 
				// SPIKE and SPIKEClient take the SPIKE certificate and key templates; all other
				// usages take the defaults.
				if (kmipDeviceType.equalsIgnoreCase(DefaultDeviceType.SPIKE.getDeviceTypeName()) || kmipDeviceType.equalsIgnoreCase(DefaultDeviceType.SPIKEClient.getDeviceTypeName())) {
					certTemplate = (KLMCertificateTemplate) ts.getTemplate("KLM_CERTIFICATE_METADATA_SPIKE");
					keyTemplate = (KLMKeyTemplate) ts.getTemplate("KLM_KEY_METADATA_SPIKE");
				} else {
					certTemplate = (KLMCertificateTemplate) ts.getTemplate("KLM_CERTIFICATE_METADATA_DEFAULTS");
					keyTemplate = (KLMKeyTemplate) ts.getTemplate("KLM_KEY_METADATA_DEFAULTS"); 
				}

				// checkCCAFlag supplies the CCA argument for the z/OS key-size adjustment of the
				// key template.
				modifyKeyTemplateForZOS(keyStore, keyTemplate, checkCCAFlag());

	            Date now = new Date();
	            
	            // The templates give the defaults. Creation is now; activation and deactivation
	            // come from the certificate's notBefore and notAfter.
	            KLMCertificate newCert = APIUtil.fillInWithCertTemplate(certTemplate, now, ((java.security.cert.X509Certificate) certObj).getNotBefore(), ((java.security.cert.X509Certificate) certObj).getNotAfter());
	           
	            KLMKey newKey = APIUtil.fillInWithKeyTemplate(keyTemplate, now, ((java.security.cert.X509Certificate) certObj).getNotBefore(), ((java.security.cert.X509Certificate) certObj).getNotAfter());
	            
	            // The certificate and the public key record share the alias and key store UUID, as
	            // the generated pairs do.
	            newCert.setAlias(certAlias);
	            newKey.setAlias(certAlias);
	            
	            newCert.setKeyStoreUuid(ks.getKeyStoreUuid());
	            newKey.setKeyStoreUuid(ks.getKeyStoreUuid());

	            newCert.setDeactivationDate(((java.security.cert.X509Certificate) certObj).getNotAfter());
				newCert.setIssuerName(((java.security.cert.X509Certificate) certObj).getIssuerX500Principal().getName());
				newCert.setSubjectName(((java.security.cert.X509Certificate) certObj).getSubjectX500Principal().getName());
	            
				newCert.setKeyStoreName(ks.getKeyStoreName());
                newCert.setDeviceType(deviceType.getInstanceId());

                newKey.setKeyStoreName(ks.getKeyStoreName());
                
                newKey.setDeviceType(deviceType.getInstanceId());
                
                // The certificate hash is SHA-256 over the signature bytes; the key hash is
                // computed from the public key by the crypto helper.
                newCert.setHashValue(
                      crypto.calculateHashValue(((java.security.cert.X509Certificate ) certObj).getSignature(), "SHA256"));
                newKey.setHashValue(crypto.calculateHashValue(((java.security.cert.X509Certificate ) certObj).getPublicKey()));
                
                newCert.setSerialNumber(((java.security.cert.X509Certificate ) certObj).getSerialNumber());
                
                // The parsed certificate is stored as the material; its DER encoding is computed
                // next for the length and digest.
                newCert.setCertificateMaterial((java.security.cert.X509Certificate) certObj);
                
                newCert.setDigitalSignatureAlgorithm(((java.security.cert.X509Certificate) certObj).getSigAlgName());
				
				UsageMask usageMask = TKLMUtil.computeUsageMask((X509Certificate) certObj);
				
				if (usageMask != null) {
					newCert.setUsageMask(usageMask);
				}
				
				byte[] der = null;

				try {
					der = ((java.security.cert.X509Certificate) certObj).getEncoded();
					newCert.setCertificateLength(der.length);
				} catch (CertificateEncodingException e1) {
					debug.trace("klmapi", CLASS_NAME, METHOD_NAME, e1);
					
					throw new KLMException(e1);
				}
				
                
                // Only a public key record is created; no private key exists for an imported
                // certificate.
                newKey.setType(ObjectType.ObjectTypes.PUBLIC_KEY.name());
				// Java names EC keys "EC"; they are stored as "ECDSA", the name setUpKeyValues
				// also uses.
				String algo = ((java.security.cert.X509Certificate) certObj).getPublicKey().getAlgorithm();
				if ("EC".equals(algo)) {
				    algo = "ECDSA";
				}
                newKey.setAlgorithm(algo);
                
                newCert.setAlgorithm(algo);
                
                PublicKey pubKey = ((java.security.cert.X509Certificate) certObj).getPublicKey();
                
                newKey.setKeyMaterial(pubKey);
                
                newKey.setKeyFormat(KeyFormat.X509);
                
			
				// record digests of the public key and the encoded certificate
				APIUtil.recordDigest(pubKey, null, newKey, null, ks);
				// Digests are recorded from the public key for the key record and from the DER
				// bytes for the certificate.
				APIUtil.recordDigest(null, der, newCert, null, ks);
	            
				// The null private key means only the public key and certificate links are added,
				// and UUIDs are assigned if missing.
				linkObjects(newCert, null, newKey);

                if (pubKey instanceof RSAKey) {
                    // Key length by key type: RSA modulus bits, bit length of the DSA public value
                    // y, or EC field size. For example, an EC key on a 256-bit curve stores 256.
                    // Other types keep the template length.
                    int modulusBitLen = ((RSAKey) pubKey).getModulus().bitLength();
                    debug.trace("klmapi", CLASS_NAME, METHOD_NAME,  "Is RSA public key, bit len="+modulusBitLen);
                    
                    newKey.setLength(modulusBitLen);
                    newCert.setLength(Integer.valueOf(modulusBitLen));

                } else if (pubKey instanceof DSAKey) {
                    int modulusBitLen = ((DSAPublicKey)pubKey).getY().bitLength();
                    debug.trace("klmapi", CLASS_NAME, METHOD_NAME,  "Is DSA public key, bit len="+modulusBitLen);
                    
                    newKey.setLength(modulusBitLen);
                    newCert.setLength(Integer.valueOf(modulusBitLen));

                }
                else if (pubKey instanceof ECPublicKey) {
                    int fldSize = ((ECPublicKey) pubKey).getParams().getCurve().getField().getFieldSize();
                    debug.trace("klmapi", CLASS_NAME, METHOD_NAME,  "Is EC public key, bit len="+fldSize);
                    
                    newKey.setLength(fldSize);
                    newCert.setLength(Integer.valueOf(fldSize));
                }
  
                APIUtil.getDataStore();

      			if (deviceType == null) {
    				throw new KLMException("CTGKM0520E", new Object[] {kmipDeviceType});
    			}
      			
				// set deviceType to certificate
                newCert.setDeviceType(deviceType.getInstanceId());
                
                // SPIKE usages require an EC key here as well, the same rule the parsing step
                // applied.
                if (kmipDeviceType.equalsIgnoreCase(DefaultDeviceType.SPIKE.getDeviceTypeName()) || kmipDeviceType.equalsIgnoreCase(DefaultDeviceType.SPIKEClient.getDeviceTypeName())) {
                    // SPIKE server/client certificates must carry an EC key
                    if (!((java.security.cert.X509Certificate) certObj).getPublicKey().getAlgorithm().startsWith("EC")) {
                        throw new com.ibm.tklm.common.exception.InvalidAlgorithmTypeException(new Object[] { kmipDeviceType });
                    }
                    
                }
				
                // and update the database
                debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "create certificate meta data: " + newCert);
				
                // SSLClient and SPIKEClient certificates are created NOT_TRUSTED.
                if (kmipDeviceType.equalsIgnoreCase(DefaultDeviceType.SSLClient.getDeviceTypeName()) ||
						kmipDeviceType.equalsIgnoreCase(DefaultDeviceType.SPIKEClient.getDeviceTypeName()))
                	newCert.setTrusted(KLMCertificate.NOT_TRUSTED);

                debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "create certificate meta data: " + newCert);
                
                debug.trace("KLMLOCKS", CLASS_NAME, METHOD_NAME, "acquire locks");

                // Creation happens under backup/restore read and key/cert write locks, released in
                // reverse in finally.
                KLMLock.tryLocks(new KLMLock[] {KLMLock.backupRestoreReadLock,
                        KLMLock.keyCertWriteLock});

				try {
					// Certificate and public key are created in one call with no private key.
					APIUtil.getKMIPDataStore().createCertificate(newCert, null, newKey);
				} catch (DuplicateKeyException e) {
					debug.trace("klmapi", CLASS_NAME, METHOD_NAME, e);

	    			String location = ks.getKeyStoreLocation() == null ? ks.getKeyStoreName() : ks.getKeyStoreLocation();

	    			auditFailure("addKeyStoreEntry", pr2.getString("alias")
	    					+":"+certAlias,
	    					ksName,
	    					e.getLocalizedMessage());
	    			
	    			// A duplicate is audited with the alias label from pr2 and becomes CTGKM0592E
	    			// naming the alias.
	    			throw new KLMException("CTGKM0592E", new Object[] {certAlias});
				} finally {
					debug.trace("KLMLOCKS", CLASS_NAME, METHOD_NAME, "release locks");

					KLMLock.unlock(new KLMLock[] {
		                    KLMLock.keyCertWriteLock,
		                    KLMLock.backupRestoreReadLock});
				}
				
                KLMCertificate cert= null;
				// The created certificate is re-read by alias so that its UUID can be returned.
				cert = APIUtil.getDataStore().lookupCertificateByAlias(certAlias, ks.getKeyStoreName());
				
				existingCertificate = cert; 
			}
			
            // The success audit names the import file and key store, with message CTGKM0504I
            // followed by the alias as the reason.
            auditSuccess("addKeyStoreEntry", certificateFile, kslocation, pr.getString("CTGKM0504I")+certAlias);
            
            debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "create certificate entry in database: " + existingCertificate);
            // null is returned only if the re-read found no certificate.
            if (existingCertificate == null) {
            	return null;
            } else {
            	debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "successfully imported certificate, uuid="+existingCertificate.getUUID());
                return existingCertificate.getUUID();
            	
            }
            
		} catch (KLMException ex) {
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "Exception: "+ex.getMessage(), ex);
			// The failure audit names the import file and the key store label chosen at the start.
			auditFailure("addKeyStoreEntry", 
                    certificateFile, 
                    kslocation, 
                    ex.getLocalizedMessage());
            
			throw ex;
		}
		finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException exx) {
					// ignore
				}
			}
			debug.exit("klmapi", CLASS_NAME, METHOD_NAME);
		}
	}




	//Registers a new certificate object on the KMS based on the caller provided inputs.
	@Override
	public KLMCertificate registerCert(KLMUserSession session,
			X509Certificate certMaterial, Attribute[] attrs, Name[] templateNames,
			KLMKeyStore localKeyStore, String deviceSecretKeyUsage, ArrayList<Attribute> retAttributes)
	throws KLMException {
		// KMIP Register for a certificate supplied by the caller. Steps: merge and validate
		// attributes, check that any linked public key matches, check register permission, then
		// build a KLMCertificate from the certificate fields and store it under the backup/restore
		// read lock. Names and the default policy added here also go into retAttributes when that
		// list is given.
		debug.entry("klmapi", CLASS_NAME, "registerCert", (Object[]) attrs);

		// guarantee the repository connection
		KMIPDataStoreLocal dataStore = (KMIPDataStoreLocal) APIUtil
		.getKMIPDataStore();
		KLMCertificate retCert = null;

		// Missing certificate material is audited as an addKeyStoreEntry failure and raised as
		// CTGKM0207E.
		if (certMaterial == null) {
			KLMException klme = new KLMException("CTGKM0207E");
			APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", null,
					localKeyStore.toString(), klme);
			throw klme;
		}

		// A usage is required; validateSecretKeyUsage then turns it into the device type for the
		// new object.
		if (deviceSecretKeyUsage == null) {
			KLMException klme = new KLMException("CTGKM0514E");
			APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", null,
					localKeyStore.toString(), klme);
			throw klme;
		}

		// verify the device specific context configuration matches for
		// labelling
		KLMDeviceType devType = APIUtil
		.validateSecretKeyUsage(deviceSecretKeyUsage);

		// Attributes named by templates are merged with the explicit ones; the tree set holds the
		// attribute names for the allowed-attribute check.
		APIUtil.SetAndList attrcoll = util
		.combineTemplatesAttrs(templateNames, attrs);

		TreeSet attrTreeSet = attrcoll.getTreeSet();

		// Only attributes permitted for a Register of a certificate object pass this check.
		KmipApiUtil.checkAllowedAttributes(AttributeChecker.getAllowedAttributesList(OperationType.REGISTER.ordinal(), ObjectType.ObjectTypes.CERTIFICATE.ordinal()),
				attrTreeSet, ObjectType.ObjectTypes.CERTIFICATE.ordinal(), session);

		// FreshSimulation(true) is added unless the request already set it; both the list and the
		// name set are updated.
		if (!attrTreeSet.contains(Attribute.Types.FRESH_SIMULATION.getName())) {
			attrcoll.getList().add(new FreshSimulation(true));
			attrcoll.getSet().add(Attribute.Types.FRESH_SIMULATION.getName());
		}

		// validate the template/attribute here
		KMIPObject kmipObj = (KMIPObject) KmipApiUtil.processKmipObject(ObjectType.ObjectTypes.CERTIFICATE.ordinal(),
				attrcoll.getList().toArray(new Attribute[0]));

		debug.trace("klmapi", CLASS_NAME, "registerCert",
		"starting object" + kmipObj);

		// Validates the activation date on the processed object before any other use.
		KmipApiUtil.setValidatedActivationDate(kmipObj);

		// The names and object groups are checked for reserved characters before they can become
		// aliases.
		Name expName = (Name) kmipObj.getNames();
		KmipApiUtil.validateReservedChars(expName);
		KmipApiUtil.validateReservedChars(kmipObj.getObjectGroups());

		String linkedUuid = null;
		{
			// get the link attribute for this object;
			Link l = kmipObj.getLink();
			// Walks all links; if several PUBLIC_KEY links are present, the last one wins.
			if (l != null) {
				for (Iterator<?> i = l.getIterator(); i.hasNext();) {
					IndexedAttributeValue iavs = (IndexedAttributeValue) i
					.next();
					Link.LinkValue linkVal = (Link.LinkValue) iavs
					.getAVI();
					if (linkVal.getLinkType() == LinkType.PUBLIC_KEY) {
						debug.trace("klmapi", CLASS_NAME, "registerCert",
						"link to the public key");
						linkedUuid = linkVal.getUuidString();
					}
				}

			}
		}

		// A certificate without a public key skips the linked-key comparison.
		PublicKey pub = certMaterial.getPublicKey();

		if (pub == null) {
			debug.trace("KLMLOCKS", CLASS_NAME, "registerCert", "public key is null.");
		} else if (linkedUuid != null) {
			// The linked key is fetched as the server subject through runAsSpecified, passing the
			// caller's session to getKeyWithKeyMaterial.
			final String existingPubUUID = linkedUuid;
			KLMKey key1time = null;
			final KLMUserSession usr = session;
			try {
				Subject server = (Subject) ContextManagerFactory.getInstance()
				.getServerSubject();
				final KeyOperationService keyOpSrv = ServiceFactory
				.getKeyOperationService();
				key1time = (KLMKey) ContextManagerFactory.getInstance()
				.runAsSpecified(server,
						new PrivilegedExceptionAction<KMIPObject>() {
					@Override
					public KMIPObject run() throws Exception {
						try {
							return keyOpSrv
							.getKeyWithKeyMaterial(usr,
									existingPubUUID);
						} catch (Exception e) {
							debug
							.trace("klmapi", CLASS_NAME,
							"registerCert", e);
							throw e;
						}

					}
				});
			} catch (PrivilegedActionException pae) {
				pae.printStackTrace();
				Exception cause = pae.getException();
				// A KLMException cause is unwrapped and rethrown. Other causes and WebSphere
				// security errors become a KLMException with no message ID.
				if (cause instanceof KLMException) {
					throw (KLMException) cause;
				}
				throw new KLMException();
			} catch (WSSecurityException wse) {
				wse.printStackTrace();
				throw new KLMException();
			}
			
			// A missing linked key is tolerated; a present one must have the same encoded bytes as
			// the certificate's public key.
			if (key1time == null) {
				debug.trace("KLMLOCKS", CLASS_NAME, "registerCert", "no link public key exist.");
			} else if (!Arrays.equals(key1time.getKeyMaterial().getEncoded(), pub.getEncoded())) {
				debug.trace("KLMLOCKS", CLASS_NAME, "registerCert", "link public key does not match with public key of certificate.");
				throw new KLMException();
			}
		}

		Object ownerId = null;
		// A String credential becomes the owner, which the permission check below sees on the KMIP
		// object.
		if (session != null) {
			ownerId = session.getCreds();
		}
		if (ownerId instanceof String)
			kmipObj.setOwner((String) ownerId);

		authService.checkPermission(session, KLMOperation.KMIP_Register,
				new KMIPResourceObject(kmipObj));

		// A usage mask is mandatory; its absence raises InvalidFieldException CTGKM1538E.
		UsageMask tmpUM = kmipObj.getUsageMask();

		if (tmpUM == null)
			throw new InvalidFieldException("CTGKM1538E");

		// The signature algorithm name comes from the certificate and is recorded as given.
		String sigAlg = certMaterial.getSigAlgName();
		DigitalSignatureAlgorithm DSA = null;
		if (sigAlg != null) {
			DSA = new DigitalSignatureAlgorithm(sigAlg);
		}

		debug.trace("klmapi", CLASS_NAME, "registerCert",
		"Digital signature algorithm: " + DSA);

		// set certificate length
		byte[] certEncoded = new byte[0];
		// The DER encoding feeds both the certificate length and the digest; an encoding failure
		// is audited as CTGKM0207E.
		try {
			certEncoded = certMaterial.getEncoded();
		} catch (CertificateEncodingException cee) {
			KLMException klme = new KLMException("CTGKM0207E");
			APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry",
					null, localKeyStore.toString(), klme);
			throw klme;
		}

		if (certEncoded == null) {
			KLMException klme = new KLMException("CTGKM0207E");
			APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", null,
					localKeyStore.toString(), klme);
			throw klme;
		}

		CertificateLength certLength = new CertificateLength(certEncoded.length);
		debug.trace("klmapi", CLASS_NAME, "registerCert",
		"Certificate Length: " + certLength.toString());

		// The X.509 identifier is the issuer DN plus the serial number as a decimal string.
		X509CertificateIdentifier x509CertId = new X509CertificateIdentifier(
				certMaterial.getIssuerDN().getName(),
				certMaterial.getSerialNumber().toString());

		Collection<List<?>> subjAltNames = null;
		try {
			subjAltNames = certMaterial.getIssuerAlternativeNames();
		} catch (CertificateParsingException cce) {
			KLMException klme = new KLMException("CTGKM0207E");
			APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry",
					null, localKeyStore.toString(), klme);
			throw klme;
		}

		ArrayList<String> altNames = new ArrayList<String>();
		if (subjAltNames != null) {
			Iterator<List<?>> itr = subjAltNames.iterator();
			while (itr.hasNext()) {
				List<?> subjAltName = itr.next();
				altNames = (ArrayList<String>) subjAltName;
			}
		}

		String issuerName = null;
		BigInteger issuerSerialNumber = null;
		issuerName = certMaterial.getIssuerDN().getName();
		issuerSerialNumber = certMaterial.getSerialNumber();		

		// The Issuer attribute combines the issuer DN, the decimal serial and the alternative
		// names collected above.
		Issuer issuer = new Issuer(issuerName, issuerSerialNumber.toString(), altNames);

		BigInteger seriaNum = certMaterial.getSerialNumber();


		Collection<List<?>> altSubName = null;
		try {
			altSubName = certMaterial.getSubjectAlternativeNames();
		} catch (CertificateParsingException cce) {
			KLMException klme = new KLMException("CTGKM0207E");
			APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry",
					null, localKeyStore.toString(), klme);
			throw klme;
		}

		ArrayList<String> altSubNames = new ArrayList<String>();
		if (altSubName != null) {
			Iterator<List<?>> alt = altSubName.iterator();
			while (alt.hasNext()) {
				List<?> subjAltName = alt.next();
				altSubNames = (ArrayList<String>) subjAltName;
			}
		}
		// The Subject attribute combines the subject DN with the subject alternative names.
		String SubName = certMaterial.getSubjectDN().getName();
		com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject subject = new com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject(SubName, altSubNames);

		debug.trace("KLMLOCKS", CLASS_NAME, "registerCert",
		"acquire backupRestoreReadLock lock");
		// Only the backup/restore read lock is held here, not the key/cert write lock that the
		// file-based paths take.
		KLMLock.backupRestoreReadLock.tryLock();
		try {

			// The UUID is generated here, before creation, so the stored object keeps it.
			String generatedUUID = UUIDFactory.getInstance().createUUID(
					"CERTIFICATE");
			//set certificate object
			retCert = new KLMCertificate();
			retCert.setUUID(generatedUUID);
			Type certType = new Type(new Type.TypeValue(Type.CertificateType.X509.ordinal()));
			retCert.setCertificateType(certType);
			retCert.setCertificateMaterial(certMaterial);
			retCert.setCertificateLength(certEncoded.length);

			// The digest is recorded from the DER bytes against the caller's key store.
			APIUtil.recordDigest(null, certEncoded, retCert, null,
					localKeyStore);

			retCert.setDigitalSignatureAlgorithm(sigAlg);
			retCert.setX509CertificateIdentifier(x509CertId);

			retCert.setUsageMask(tmpUM);

			retCert.setIssuer(issuer);
			retCert.setSubject(subject);
			retCert.setSerialNumber(seriaNum);
			retCert.setIssuerName(issuerName);
			retCert.setSubjectName(SubName);

			// set public key 
			retCert.setPublicKey(pub);

			// set the algorithem and key length, etc.
			TKLMUtil.setCertAlgAndLength(retCert, pub);

			// add the templates, if any.
			retCert.setOperationPolicyName(kmipObj.getOperationPolicyName());
			// A link from the request, such as the public key link checked above, is carried onto
			// the stored certificate.
			if (kmipObj.getLink() != null) {
				retCert.addLink(kmipObj.getLink());
			}
			if (kmipObj.getApplicationSpecificInformation() != null)
				retCert.addApplicationSpecificInformation(kmipObj.getApplicationSpecificInformation());
			if (kmipObj.getContactInformation() != null)
				retCert.setContactInformation(kmipObj.getContactInformation());

			// New objects are marked fresh.
			retCert.setFresh(true);

			if (kmipObj.getOwner() != null) {
				retCert.setOwner(kmipObj.getOwner());
			}

			if (kmipObj.getActivation() != null)
				retCert.setActivationDate(((AttributeDate.AttributeDateValue) kmipObj
						.getActivation().getValue()).getDate());
			if (kmipObj.getOwner() != null
					&& kmipObj.getDeactivation() != null)
				retCert
				.setDeactivationDate(((AttributeDate.AttributeDateValue) kmipObj
						.getDeactivation().getValue())
						.getDate());

			// The device type comes from the validated usage, not from the attributes.
			retCert.setDeviceType(devType.getInstanceId());

			retCert.setVersion(0);


			// add names.
			retCert.addName(expName);

			// The full name set after adding the requested names; null means the request carried
			// no Name.
			Name names2 = retCert.getNames();

			HashMap cust = kmipObj.getCustoms();

			if (cust != null) {
				Collection<Custom> customs = cust.values();
				for (Custom c: customs) {
					retCert.addCustom(c);
				}
			}

			// The key store is resolved here because alias uniqueness is judged within it.
			KLMKeyStore keyStore = APIUtil.getKeyStore(APIUtil.getDataStore(),
					localKeyStore);

			// The alias is the first requested name if it is unused, otherwise a generated alias.
			String alias = chooseAnCertAlias(names2, session, keyStore);
			debug.trace("klmapi", CLASS_NAME, "registerCert",
			"object after choose alias" + retCert);
			retCert.setAlias(alias);

			// For non-generic families with no requested name, a TEXT name equal to the alias is
			// added and reported back.
			if (devType.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal()
					&& names2 == null) {
				Name nm = new Name(new Name.NameValue(Name.NameType.TEXT,
						alias));
				retCert.addName(nm);
				if (retAttributes != null)
					retAttributes.add(nm);
			}

			debug.trace("klmapi", CLASS_NAME, "registerCert",
			"object after setting alias" + retCert);

			retCert.setKeyStoreUuid(keyStore.getKeyStoreUuid());

			// KMIP (deviceGroup) use default policy only when server side at generic group has no policy
			if (session != null && session instanceof KMIPUserSession) {
				// For KMIP sessions, an absent or blank operation policy becomes "default" when
				// the credentials are a plain String, or device metadata whose group is the
				// generic one.
				OperationPolicyName opname = retCert.getOperationPolicyName();
				String value = null;
				if (opname != null) {
					value = ((OperationPolicyName.OperationPolicyNameValue) opname.getValue()).getValue();
				}
				Object sessionCreds = session.getCreds();
				if ( (value == null || value.trim().length() == 0) &&
						(sessionCreds instanceof String || 
								(sessionCreds instanceof DeviceMetadata &&
										((DeviceMetadata)sessionCreds).getDeviceGroup().equalsIgnoreCase(GENERIC_DEVICE_GROUP)))) {
					retCert.setOperationPolicyName(new OperationPolicyName("default"));
					if (retAttributes != null) 
						retAttributes.add(new OperationPolicyName("default"));
				}
			}

			// The stored object returned by the data store replaces retCert and becomes the return
			// value.
			retCert = (KLMCertificate) dataStore.createCertificate(retCert);
			debug.trace("klmapi", CLASS_NAME, "registerCert",
			"created key with uuid= " + retCert.getUUID());

		} finally {
			debug.trace("KLMLOCKS", CLASS_NAME, "registerCert",
			"release backupRestoreReadLock lock");
			// The lock is released whether creation succeeds or fails.
			KLMLock.backupRestoreReadLock.unlock();
		}

		return retCert;

	}



    @Override
    public KMIPObject recertify(String uniqueId, int offsetInSecInt, Integer requestOffset, Name[] requestAttributes, Attribute[] requestTemplateAttribute, byte[] certBytes, ArrayList<Attribute> uniqueAttrList,
            KLMUserSession userSession) throws KLMException {

        // KMIP Re-certify. Without certBytes, the existing material is re-recorded under the same
        // UUID with new dates and names, and updated in place. With certBytes, the supplied
        // certificate becomes a new object with a new UUID, linked to the old one as the replaced
        // object; the old one gains a replacement link. An object that already has a replacement
        // link is refused.
        debug.entry("klmapi", CLASS_NAME, "recertify", requestTemplateAttribute);

        // redo becomes true only when certBytes are supplied; it then selects creation of a new
        // object instead of an in-place update.
        boolean redo = false;
        String workingUniqueId = uniqueId;
        KLMCertificate oldCertObj = null;

        try {
            KLMCertificate certObj = new KLMCertificate();
            KLMCertificate existingCertObject = null;

            // The existing certificate is looked up by UUID without authorization; the KMIP
            // permission check follows later.
            existingCertObject = searchCertificate(workingUniqueId);
            if (existingCertObject == null) {
                throw new KLMException("CTGKM0530E");
            }
            X509Certificate x509Certificate = existingCertObject.getCertificateMaterial();

            // a new certificate was supplied: it replaces the existing object
            if (certBytes != null) {
                debug.trace("klmapi", CLASS_NAME, "recertify", "New certificate object byte array not null");
                CertificateFactory cf;
                try {
                    oldCertObj = existingCertObject;
                    String provider = null;
                    redo = true;
                    provider = new Crypto().getProviderName();
                    cf = CertificateFactory.getInstance("X.509", provider);
                    // The new certificate is parsed with the default Crypto provider; any failure
                    // is wrapped in a KLMException.
                    x509Certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBytes));
                } catch (Exception t) {
                    debug.trace("klmapi", CLASS_NAME, "recertify", "Dana ERROR!!! new cert object registered "+ t.getMessage());
                    t.printStackTrace();
                    throw new KLMException(t);
                }
            }
            // With no new bytes, the existing material is reused; it must be present.
            if (x509Certificate == null) {
                KLMException klme = new KLMException("CTGKM0207E");
                debug.trace("klmapi", CLASS_NAME, "recertify", "bad input");
                throw klme;
            }

            // combine the request names and template attributes
            APIUtil.SetAndList list = util.combineTemplatesAttrs(requestAttributes,requestTemplateAttribute);

            // mark the certificate as Fresh Simulation unless the client
            // has set it in the template
            if (!list.getTreeSet().contains(Attribute.Types.FRESH_SIMULATION.getName())) {
                list.getList().add(new FreshSimulation(true));
                list.getSet().add(Attribute.Types.FRESH_SIMULATION.getName());
            }

            // Validates the merged request attributes for a certificate object before any value is
            // taken from them.
            KMIPObject kmipObject = KmipApiUtil.processKmipObject(
                    ObjectType.ObjectTypes.CERTIFICATE.ordinal(), list.getList().toArray(new Attribute[]{}));

            debug.trace("klmapi", CLASS_NAME, "recertify", "starting object" + kmipObject);

            final Object owner;
            if (userSession != null) {
                owner = userSession.getCreds();
            } else {
                owner = null;
            }
            if (owner instanceof String) {
                kmipObject.setOwner((String) owner);
            }

            // Re-certify permission is checked against the existing object, not the new
            // attributes.
            authService.checkPermission(userSession,
                    KLMOperation.KMIP_Recertify,
                    new KMIPResourceObject(existingCertObject));

            // reject objects that were already recertified and remember the linked public key
            Link linkAttr = existingCertObject.getLink();
            String relatedUuid = null;
            if (linkAttr != null) {
                Iterator it = linkAttr.getIterator();
                while (it.hasNext()) {
                    IndexedAttributeValue ilv = (IndexedAttributeValue) it.next();
                    Link.LinkValue lv = (Link.LinkValue) ilv.getAVI();
                    // A REPLACEMENT_OBJECT link means the object was already recertified; an
                    // AuthorizationException is raised.
                    if (lv.getLinkType() == LinkType.REPLACEMENT_OBJECT) {
                        debug.trace("klmapi", CLASS_NAME, "recertify", "bad input to recertify...object was already recertified" );
                        throw (new AuthorizationException());
                    }
                    // The linked public key UUID is remembered so that the new object and the key
                    // can be linked later.
                    if (lv.getLinkType() == LinkType.PUBLIC_KEY) {
                        relatedUuid = lv.getUuidString();
                    }

                }
            }

            // encoded form of the certificate
            byte copyCertificate[] = new byte[0];
            try {
                // The DER encoding provides the length; an encoding failure raises CTGKM0207E.
                copyCertificate = x509Certificate.getEncoded();
            } catch (CertificateEncodingException e2) {
                throw new KLMException("CTGKM0207E");
            }
            if (copyCertificate != null) {
                int certLength = copyCertificate.length;
                CertificateLength certLengthAttr = new CertificateLength(certLength);
                debug.trace("klmapi", CLASS_NAME, "recertify", "Certificate Length: " + certLengthAttr.toString());

                Collection<List<?>> issuerAltNameC = null;
                // The identifier combines the issuer DN and the decimal serial of the certificate
                // in use, old or new.
                X509CertificateIdentifier x509CertificateIdAttr = new X509CertificateIdentifier(x509Certificate.getIssuerDN().getName(), x509Certificate.getSerialNumber().toString());
                Issuer issuerAttr = null;
                try {
                    issuerAltNameC = x509Certificate.getIssuerAlternativeNames();
                } catch (CertificateParsingException e1) {
                    throw new KLMException("CTGKM0207E");
                }
                java.util.Iterator<List<?>> it = null;
                ArrayList<List<?>> issuerAltListC = new ArrayList<List<?>>();
                List<?> ialist = null;

                // it is not required field so we will not throw exception
                if (issuerAltNameC != null) {
                    it = issuerAltNameC.iterator();
                    while (it.hasNext()) {
                        ialist = it.next();
                        issuerAltListC = (ArrayList<List<?>>) ialist;
                    }
                }
                Collection<List<?>> subjectAltNameC = null;
                String issuerName = null;
                BigInteger serialNumber = null;
                issuerName = x509Certificate.getIssuerDN().getName();
                serialNumber = x509Certificate.getSerialNumber();
                issuerAttr = new Issuer(issuerName, serialNumber.toString(),
                        issuerAltListC);
                String subject = x509Certificate.getSubjectDN().getName();
                com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject subjectAttr = null;
                try {
                    subjectAltNameC = x509Certificate.getSubjectAlternativeNames();
                    ArrayList<List<?>> subjectAltListC = new ArrayList<List<?>>();
                    if (subjectAltNameC != null) {
                        it = subjectAltNameC.iterator();
                        while (it.hasNext()) {
                            ialist = it.next();
                            subjectAltListC = (ArrayList<List<?>>) ialist;
                        }
                    }
                    subjectAttr = new com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject(subject, subjectAltListC);
                } catch (CertificateParsingException e) {
                    throw new KLMException("CTGKM0207E");
                }

                certObj = new KLMCertificate();

                Activation activationDateAttr = null;
                Deactivation deactivationDateAttr = null;

                // Activation and Deactivation attributes in the request are found by their type.
                Attribute[] tempAttr = list.thisList.toArray(new Attribute[]{});
                for (int i = 0; i < tempAttr.length; i ++) {
                    if (tempAttr[i] instanceof Activation) {
                        activationDateAttr = (Activation) tempAttr[i];
                    } else if (tempAttr[i] instanceof Deactivation) {
                        deactivationDateAttr = (Deactivation) tempAttr[i];
                    }
                }

                Activation activationDateAttrTmp = null;
                if (x509Certificate.getNotBefore() != null) {
                    activationDateAttrTmp = new Activation(x509Certificate.getNotBefore());
                }
                // One timestamp serves as now for the initial, activation and last-changed dates,
                // so they agree exactly.
                long currentTime = new java.util.Date().getTime();
                // With an offset, activation becomes now plus requestOffset, and deactivation
                // shifts by the same amount activation moved. Example: old notBefore T, now T+1000
                // ms and offset 500 give activation T+1500 and deactivation notAfter+1500.
                // requestOffset is added as milliseconds.
                if (requestOffset != null) { //Offset...so fix up both Activation and Deactivation
                    String invalidAttrMsg = "";
                    if (activationDateAttr != null)
                        invalidAttrMsg = invalidAttrMsg + (Attribute.Types.ACTIVATION_DATE + " ");
                    if (deactivationDateAttr != null)
                        invalidAttrMsg = invalidAttrMsg + (Attribute.Types.DEACTIVATION_DATE + " ");
                    // An offset needs the certificate's notBefore; without it
                    // IllegalOperationException is thrown.
                    if (activationDateAttrTmp == null) {
                        debug.trace("klmapi", CLASS_NAME, "recertify", "bad input...recertify with offset, but original key did NOT have an ActivationDate");
                        throw new IllegalOperationException();
                    }
                    long oldActivationDate = ((AttributeDate.AttributeDateValue) activationDateAttrTmp.getValue()).getDate().getTime();
                    certObj.setInitial(new com.ibm.tklm.common.vobjects.kmip.attributes.dates.Initial(new Date(currentTime)));
                    long newActivationTime = currentTime + requestOffset.intValue();
                    long offsetWithOldActivationDate = newActivationTime - oldActivationDate ;
                    certObj.setActivation(new Activation(new Date(newActivationTime)));
                    Deactivation deactivationDateAttrTmp = null;
                    if (x509Certificate.getNotAfter() != null) {
                        deactivationDateAttrTmp = new Deactivation(x509Certificate.getNotAfter());
                    }
                    if (deactivationDateAttrTmp != null) { //have to add offset value to old deactivation date
                        long oldDeactivationDate = ((AttributeDate.AttributeDateValue) deactivationDateAttrTmp.getValue()).getDate().getTime();
                        certObj.setDeactivation(new Deactivation(new Date(oldDeactivationDate + offsetWithOldActivationDate)));
                    }
                } else {  //not offset - take the dates from the request attributes
                    // Without an offset, the dates come from the request; deactivation is taken
                    // only when an owner is set.
                    if (kmipObject.getActivation() != null) {
                        certObj.setActivationDate(((AttributeDate.AttributeDateValue) kmipObject.getActivation().getValue()).getDate());
                    }
                    if ((kmipObject.getOwner() != null) && (kmipObject.getDeactivation() != null)){
                        certObj.setDeactivationDate(((AttributeDate.AttributeDateValue) kmipObject.getDeactivation().getValue()).getDate());
                    }
                }

                // Only a new object gets an initial date here.
                if (redo)
                    certObj.setInitialDate(new java.util.Date(currentTime));

                Name nameAttribute = kmipObject.getNames();

                // An in-place update keeps the existing UUID; a new object gets its UUID further
                // down.
                if (!redo)
                    certObj.setUUID(existingCertObject.getUUID());
                certObj.setCertificateType(new Type(new Type.TypeValue(Type.CertificateType.X509.ordinal())));
                certObj.setCertificateMaterial(x509Certificate);
                certObj.setCertificateLength(Integer.valueOf(copyCertificate.length));
                certObj.setDigitalSignatureAlgorithm(x509Certificate.getSigAlgName());
                certObj.setX509CertificateIdentifier(x509CertificateIdAttr);
                certObj.setIssuer(issuerAttr);
                certObj.setSubject(subjectAttr);
                certObj.setSerialNumber(serialNumber);
                certObj.setIssuerName(issuerName);
                certObj.setSubjectName(subject);
                certObj.setPublicKey(x509Certificate.getPublicKey());

                // Custom attributes from the request are carried over one by one.
                HashMap<String, Custom> customs = kmipObject.getCustoms();
                if (customs != null) {
                    Collection<Custom> coll = customs.values();
                    Iterator<Custom> itCust = coll.iterator();
                    while (itCust.hasNext()) {
                        Custom custom = itCust.next();
                        certObj.addCustom(custom);
                    }
                }
                // A usage mask is required, as in registerCert.
                UsageMask usageMaskAttr = kmipObject.getUsageMask();
                if (usageMaskAttr == null)
                    throw new InvalidFieldException("CTGKM1538E");
                certObj.setUsageMask(usageMaskAttr);
                TKLMUtil.setCertAlgAndLength(certObj, x509Certificate.getPublicKey());

                // For in-place updates, the existing contact information and owner win; new
                // objects take the request's values.
                if (!redo && existingCertObject.getContactInformation() != null)
                    certObj.setContactInformation(existingCertObject.getContactInformation());
                else
                    certObj.setContactInformation(kmipObject.getContactInformation());
                if (!redo && existingCertObject.getOwner() != null)
                    certObj.setOwner(existingCertObject.getOwner());
                else
                    certObj.setOwner(kmipObject.getOwner());

                // In-place updates keep the old names and add the requested ones; new objects
                // carry only the requested names.
                if (!redo)  // have to add name of old object to the new object
                    certObj.addName(existingCertObject.getNames());  //first add the name and the set the alias for the new object
                certObj.addName(nameAttribute);
                Name fullNameAttr = certObj.getNames();

                certObj.setDigitalSignatureAlgorithm(x509Certificate.getSigAlgName());

                certObj.setLastChanged(new com.ibm.tklm.common.vobjects.kmip.attributes.dates.LastChanged(new Date(currentTime)));
                certObj.setVersion(1);

                // The new alias is chosen within the existing object's key store, identified by
                // name only.
                String keyStoreString = existingCertObject.getKeyStoreName();
                KLMKeyStore keystore = new KLMKeyStore();
                keystore.setKeyStoreName(keyStoreString);

                // The existing digest is carried over.
                if (existingCertObject.getDigest()!=null)
                    certObj.addDigest(existingCertObject.getDigest());

                String newAliasString = chooseAnCertAlias(fullNameAttr, userSession, keystore);
                debug.trace("klmapi", CLASS_NAME, "recertify", "object after choose alias" + certObj);

                certObj.setAlias(newAliasString);
                certObj.setKeyStoreName(keyStoreString);
                certObj.setKeyStoreUuid(existingCertObject.getKeyStoreUuid());

                //OK, so does the new certificate have a Name?  If not, add in the new alias for the "Name"
                if (fullNameAttr == null) {
                    // If no name exists at all, the chosen alias becomes a TEXT name and is
                    // reported through uniqueAttrList.
                    Name alias = new Name(new Name.NameValue(Name.NameType.TEXT, newAliasString));
                    certObj.addName(alias);
                    if (uniqueAttrList != null) {
                        uniqueAttrList.add(alias); //if the new object ends up with an alias(name) , it needs to be added to the uniqueAttrList
                    }
                }
                KMIPDataStoreLocal datastore = APIUtil.getKMIPDataStore();

                KLMCertificate updatedCertObj = null;

                if (redo && (certBytes != null)) {
                    debug.trace("klmapi", CLASS_NAME, "recertify", "New certificate object byte array not null");
                    try {
                        // The new object gets a fresh UUID and a REPLACED_OBJECT link back to the
                        // original UUID.
                        workingUniqueId = UUIDFactory.getInstance().createUUID("CERTIFICATE");
                        certObj.setUUID(workingUniqueId);
                        certObj.addLink(new Link((Integer) null,
                                new Link.LinkValue(LinkType.REPLACED_OBJECT.toString(), uniqueId)));
                        KLMKey oldKey = null;
                        // When the old object had a public key link, the new object gets the same
                        // link and the key gains a CERTIFICATE link to the new UUID.
                        if (relatedUuid != null){
                            certObj.addLink(new Link((Integer) null,
                                    new Link.LinkValue(LinkType.PUBLIC_KEY.toString(), relatedUuid)));
                            oldKey = datastore.getKey(relatedUuid, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
                            if (oldKey != null) { //add the link on the public key side
                                oldKey.addLink(new Link((Integer) null,
                                        new Link.LinkValue(LinkType.CERTIFICATE.toString(), workingUniqueId)));
                                datastore.updateKey(oldKey);
                                debug.trace("klmapi", CLASS_NAME, "recertify", "Public key updated with new link");
                            }
                        }
                        // The new object is created before the old one is updated, so the
                        // replacement link can point to the stored UUID.
                        updatedCertObj = datastore.createCertificate(certObj);
                        debug.trace("klmapi", CLASS_NAME, "recertify", "New certificate object created uuid : "+ updatedCertObj.getUUID());
                        // The REPLACEMENT_OBJECT link added here is the one that makes a later
                        // recertify of the old object fail.
                        oldCertObj.addLink(new Link((Integer) null,
                                new Link.LinkValue(LinkType.REPLACEMENT_OBJECT.toString(), updatedCertObj.getUUID())));
                        datastore.updateCertificate(oldCertObj);
                        debug.trace("klmapi", CLASS_NAME, "recertify", "Updated old cert object registered uuid : "+ uniqueId);
                    } catch (Exception t) {
                        debug.trace("klmapi", CLASS_NAME, "recertify", "ERROR!!! new cert object registered "+ t.getMessage());
                        t.printStackTrace();
                        throw new KLMException(t);
                    }
                } else {
                    // An in-place update writes the rebuilt object over the existing UUID.
                    updatedCertObj = datastore.updateCertificate(certObj);
                }
                debug.trace("klmapi", CLASS_NAME, "recertify", "Certificate Updated: " + certObj);
                return updatedCertObj;
            } else {
                KLMException klme = new KLMException("CTGKM0207E");
                throw klme;
            }
        } catch (KLMException e) {
            if (e instanceof KLMException)
                throw e;
            else if (e instanceof KLMAuthorizationException) {
                KLMAuthorizationException ksae = (KLMAuthorizationException) e;
                throw new AuthorizationException(ksae.getMessageID(),
                        ksae.getTokens());
            } else {
                throw new GeneralFailureException(e.getMessageID(),
                        e.getTokens());
            }
        }
    }


	@Override
	public KMIPObject certify(String uniqueIdentifier, int certificationType,
			Name[] names, Attribute[] moreAttributes, byte[] certAuthRequest, 
			ArrayList<Attribute> outTemplateAttrs, KLMUserSession session) throws KLMException {
		// KMIP Certify: signs a certificate for the public key uniqueIdentifier from the PKCS#10
		// request in certAuthRequest, using the private key linked from that public key. The
		// self-signed factory uses the request's signature algorithm and subject, expireDay as
		// validity starting now, and the key pair rebuilt from stored material. The result is
		// stored as a new object linked to the public key.
		final String  publicKeyUUID;
		KLMCertificate cert = new KLMCertificate();
		try {
			ContextManagerFactory cmf = ContextManagerFactory.getInstance();
			Subject serverSubject = cmf.getServerSubject();
			final KeyOperationService keyOpSrv = ServiceFactory.getKeyOperationService();

			
			publicKeyUUID = uniqueIdentifier;

			// The public key is fetched as the server subject with a null session; the caller's
			// permission is checked right after.
			KLMKey keyI = (KLMKey)ContextManagerFactory.getInstance().runAsSpecified(serverSubject, new PrivilegedExceptionAction<KMIPObject>(){
				@Override
				public KMIPObject run() throws Exception {
					try{
						 return   keyOpSrv.getKeyWithKeyMaterial(null, publicKeyUUID);
					}catch(Exception e1){
						debug.trace("klmapi", CLASS_NAME, "certify", e1);
						throw e1;
				}
				}
			});
			

			authService.checkPermission(session, KLMOperation.KMIP_Certify, new KMIPResourceObject(keyI));
			KeyStoreServiceImpl keyStoreSrv = new KeyStoreServiceImpl();
			// The certificate is stored in the public key's key store; a missing store raises
			// CTGKM0558E.
			KLMKeyStore keyStore = keyStoreSrv.getKeyStoreByUuid(keyI.getKeyStoreUuid());
			if (keyStore == null){
				debug.trace("klmapi", CLASS_NAME, "certify", "couldn't find a keystore reference in the input KLMKey");
				throw new KLMException("CTGKM0558E",new Object[]{keyStore});
			}
			String privKeyUUID = null;
			Link links = keyI.getLink();
			if (links != null) {
				Iterator iter = links.getIterator();
				while (iter.hasNext()) {
					IndexedAttributeValue iav = (IndexedAttributeValue) iter.next();
					Link.LinkValue lv = (Link.LinkValue) iav.getAVI();
					// A public key that already has a CERTIFICATE link was certified before and is
					// refused.
					if (lv.getLinkType() == LinkType.CERTIFICATE) {
						debug.trace("klmapi", CLASS_NAME, "certify", "bad input to certified...object was already referred to in certify operation");
						throw new AuthorizationException();
					}
					// The PRIVATE_KEY link gives the UUID of the key that signs.
					if (lv.getLinkType() == LinkType.PRIVATE_KEY) {
						debug.trace("klmapi", CLASS_NAME, "certify", "link to the private key");
						privKeyUUID = lv.getUuidString();
					}
				}
			}
			final String privIdentifier = privKeyUUID;
			
			KLMKey keyO = (KLMKey)ContextManagerFactory.getInstance().runAsSpecified(serverSubject, new PrivilegedExceptionAction<KMIPObject>(){
				@Override
				public KMIPObject run() throws Exception {
					try{
						 return   keyOpSrv.getKeyWithKeyMaterial(null, privIdentifier);
					}catch(Exception e1){
						debug.trace("klmapi", CLASS_NAME, "certify", e1);
						throw e1;
				}
				}
			});
			Key private_key = keyO.getKeyMaterial();
			Key publ_key = keyI.getKeyMaterial();
			PrivateKey privKey=null;
			PublicKey pubKey=null;

		
			try {
				// The stored keys are decoded again through KeyFactory under their own algorithm
				// names: PKCS#8 for the private key, X.509 SubjectPublicKeyInfo for the public
				// key.
				KeyFactory fact = KeyFactory.getInstance(keyO.getAlgorithm());
				privKey = fact.generatePrivate(new PKCS8EncodedKeySpec(private_key.getEncoded()));
				
				fact= KeyFactory.getInstance(keyI.getAlgorithm());
				pubKey = fact.generatePublic(new X509EncodedKeySpec(publ_key.getEncoded()));
				
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				throw new KLMException (e);
			} catch (InvalidKeySpecException e) {
				e.printStackTrace();
				throw new KLMException(e);
			}
			// The rebuilt pair is passed to the factory, so the certificate carries the existing
			// public key rather than a new one.
			KeyPair kp = new KeyPair(pubKey,privKey);
			X509Certificate return_certificate=null;	//of type java.security.cert.X509Certificate
			
			String type = null;
			String version = null;
			String alias = null;
			Date now = null;
			long nowDate = new Date().getTime();
			int expireDay = 999;
			List customEKU = null;
			List customKU = null;
			List customCriticalExt = null;
			
			 /* Sign the given PKCS#10 request */
		    if (certAuthRequest != null) {
		      try
		      {
		    	  CertificationRequest pkcs;
		    	  // The request is parsed only for its subject name and signature algorithm name;
		    	  // both go to the factory.
		    	  pkcs = new CertificationRequest(certAuthRequest);

		        CertificationRequestInfo reqInfo = pkcs.getCertRequestInfo();
		      
		        now = new Date(nowDate);
		        
		        // Key length and type come from the public key metadata; the provider is fixed to
		        // IBMJCE here.
		        PkSsCertificate factory = PkSsCertFactory.newSsCert(keyI.getLength(),keyI.getType(),pkcs.getSignatureAlgorithm().getName (),reqInfo.getSubjectName().getName(), expireDay, now, false, customEKU, customKU, customCriticalExt, "IBMJCE", kp,false);
		        return_certificate = factory.getCertificate();
		      }
		      catch (IOException ioe)
		      {
		    	ioe.printStackTrace();
		        throw new KLMException (ioe);
		      }
		      catch (PkRejectionException ex)
		      {
		    	ex.printStackTrace ();
		        throw new KLMException (ex);
		      }
		    }
			

  			// Collect Template and AttributeList
            APIUtil.SetAndList templateAttributes = util.combineTemplatesAttrs(names, moreAttributes);
			
			// Double check for FRESH_SIMULATION policy attribute
			if (!templateAttributes.getTreeSet().contains(Attribute.Types.FRESH_SIMULATION.getName())) {
				templateAttributes.getList().add(new FreshSimulation(true));
				templateAttributes.getSet().add(Attribute.Types.FRESH_SIMULATION.getName());
			}	
            
			// Build a public key object from the collected attributes
			KMIPObject obj = KmipApiUtil.processKmipObject(ObjectType.ObjectTypes.PUBLIC_KEY.ordinal(), 
					templateAttributes.getList().toArray(new Attribute[] {}));
			debug.trace("klmapi", CLASS_NAME, "certify", "starting object" + obj);
			// A String credential becomes the owner of the attribute object before the second
			// permission check.
			Object username = null;
			if(session != null)
			{
				username = session.getCreds();
			}
			if (username instanceof String)
			{
				obj.setOwner((String) username);
			}
			// Certify permission is checked a second time, now on the object built from the
			// request attributes.
			authService.checkPermission(session, KLMOperation.KMIP_Certify, new KMIPResourceObject(obj));
			
			   byte[] certEncode =null;
			   KLMException auditmessage = null;
			   try{
			     // The encoding supplies the length and the digest; a failure is audited as
			     // CTGKM0207E.
			     certEncode = return_certificate.getEncoded();
			   }catch (CertificateEncodingException e){
				e.printStackTrace();
			    auditmessage= new KLMException("CTGKM0207E");
			    APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", null, keyStore.toString(), auditmessage);
			     throw auditmessage;
			  }
			  PublicKey verifyKey = return_certificate.getPublicKey();
			  if(verifyKey.equals(keyI)){
			    auditmessage = new KLMException("CTGKS0512E");
			    APIUtil.auditKeyMgmtEventFailure(this, "createCertificateMetaData", null, keyStore.toString(), auditmessage);
			    throw auditmessage;
			  }
			  Collection returnedIssuerAltName = null;
			    try{
			      returnedIssuerAltName = return_certificate.getIssuerAlternativeNames();
			    }catch(CertificateParsingException e){
			      auditmessage= new KLMException("CTGKM0207E");
			      APIUtil.auditKeyMgmtEventFailure(this, "createCertificateMetaData", null, keyStore.toString(), auditmessage);
			      throw auditmessage;
			    }
			    ArrayList<String> issuerAltName = new ArrayList<String>();
			    Iterator<Collection> itr = null;
			    if(returnedIssuerAltName != null){
			    itr = returnedIssuerAltName.iterator();
			  
			      while (itr.hasNext()){
			        issuerAltName = (ArrayList)itr.next();
			      }
			    }
			    Iterator iter = null;
			
			    String issuer_str = return_certificate.getIssuerDN().getName();
			    BigInteger serial = return_certificate.getSerialNumber();
			   
			    Issuer issuer = null;
			    // The Issuer attribute uses the issuer DN, the decimal serial and the issuer
			    // alternative names.
			    issuer = new com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer(issuer_str, serial.toString(), issuerAltName); 
			    String subject_str = return_certificate.getSubjectDN().getName();
			   
			    Collection returnedSubjectName = null;
			    ArrayList<String> subjectName = null;
			    try{
			      returnedSubjectName = return_certificate.getSubjectAlternativeNames();
			      subjectName = new ArrayList<String>();
			      if(returnedSubjectName != null){
			        itr = returnedSubjectName.iterator();
			      
			        while (itr.hasNext()){
			          subjectName = (ArrayList)itr.next();
			        }
			      }
			    }catch(CertificateParsingException e){
			      auditmessage= new KLMException("CTGKM0207E");
			      APIUtil.auditKeyMgmtEventFailure(this, "createCertificateMetaData", null, keyStore.toString(), auditmessage);
			      throw auditmessage;
			    }
			    com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject subject = new com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject(subject_str , subjectName);
			
			    int deviceType = keyI.getDeviceType();
			    Name nameO = obj.getNames();
			
			    // Reserved characters in the requested names are rejected before they can become
			    // aliases.
			    KmipApiUtil.validateReservedChars(nameO);
			    
			    
			    cert.setCertificateMaterial(return_certificate);
			    cert.setCertificateType(new Type(new Type.TypeValue(Type.CertificateType.X509.ordinal())));
			    APIUtil.recordDigest(null, certEncode, cert, null, keyStore);
			    
			    // usage mask is mandatory. make sure its not null
			    UsageMask usageMask = obj.getUsageMask();
			    // A usage mask is required, as in the other KMIP paths.
			    if (usageMask == null) {
					throw new InvalidFieldException("CTGKM1538E");
			    }
			    cert.setUsageMask(usageMask);
			   
			    // The new UUID is generated before creation so the key-to-certificate link can
			    // name it.
			    String uuid_new = UUIDFactory.getInstance().createUUID("CERTIFICATE");
			   
			    cert.setUUID(uuid_new);
			    cert.setCertificateLength(certEncode.length);
			    cert.setDigitalSignatureAlgorithm(return_certificate.getSigAlgName());
			    // The X.509 identifier is copied from the public key object, not built from the
			    // new certificate.
			    cert.setX509CertificateIdentifier(keyI.getX509CertificateIdentifier());
			    cert.setIssuer(issuer);
			    cert.setSubject(subject);
			    cert.setSerialNumber(return_certificate.getSerialNumber());
			    cert.setIssuerName(return_certificate.getIssuerDN().getName());
			    cert.setSubjectName(return_certificate.getSubjectDN().getName());
			    cert.setPublicKey(pubKey); 
			    HashMap<String, Custom> customs = obj.getCustoms();
				if (customs != null)
					for (Custom cust : customs.values())
						cert.addCustom(cust);
			    TKLMUtil.setCertAlgAndLength(cert, pubKey);
			    cert.setInitialDate(new Date(nowDate));
			    // The lease time, application information and contact information are inherited
			    // from the public key.
			    cert.setLeaseTime(keyI.getLeaseTime());
			    if (keyI.getApplicationSpecificInformation() != null){
			      cert.addApplicationSpecificInformation(keyI.getApplicationSpecificInformation());
			    }
			    if (keyI.getContactInformation() != null){
			      cert.setContactInformation(keyI.getContactInformation());
			    }
			    if(keyI.getOwner() != null) {
			      cert.setOwner(obj.getOwner());
			    }
			    
			    // Activation and deactivation are taken from the request attributes when given.
			    if (obj.getActivation() != null) {
					cert.setActivationDate(obj.getActivation().getValue().getDate());
				}
				if (obj.getDeactivation() != null) {
					cert.setDeactivationDate(obj.getDeactivation().getValue().getDate());
				}
			    
			    cert.setDeviceType(deviceType);
			    cert.setKeyStoreUuid(keyStore.getKeyStoreUuid());
			    cert.setKeyStoreName(keyStore.getKeyStoreName());
			  
			    cert.addName(nameO);
			    
			    Name nameI = cert.getNames();
			    // The alias is the first requested name if unused in the key store, otherwise a
			    // generated one.
			    String certAlias = chooseAnCertAlias (nameI,session,keyStore);
	
			    debug.trace("klmapi", CLASS_NAME, "certify", "object after choose alias" + cert);
				
			    cert.setAlias(certAlias);
			    
				// The public key gains a CERTIFICATE link to the new UUID, and the certificate a
				// PUBLIC_KEY link back.
				keyI.addLink(new Link((Integer) null, new Link.LinkValue(LinkType.CERTIFICATE.toString(), uuid_new)));
				
				cert.addLink(new Link((Integer) null, new Link.LinkValue(LinkType.PUBLIC_KEY.toString(), keyI.getUUID())));
				
			    // Without any requested name, the alias becomes a TEXT name and is reported in
			    // outTemplateAttrs.
			    if (nameI==null) {
					Name nameT = new Name(new Name.NameValue(Name.NameType.TEXT, certAlias));
					cert.addName(nameT);
					if(outTemplateAttrs != null)
						outTemplateAttrs.add(nameT);
			    }
	    
			    cert = APIUtil.getKMIPDataStore().createCertificate(cert);

			}catch(KLMException e){
				if (e instanceof KLMException)
					throw e;				
			if (e instanceof KLMAuthorizationException) {
					KLMAuthorizationException e0 = (KLMAuthorizationException) e;
					throw new AuthorizationException(e0.getMessageID(), e0.getTokens());
				}
				throw new GeneralFailureException(e.getMessageID(), e.getTokens());
		}catch (WSSecurityException e1){
		e1.printStackTrace();
		throw new KLMException(e1);
	} catch (PrivilegedActionException e1) {
		e1.printStackTrace();
		// The cause of a PrivilegedActionException is rethrown directly when it is a KLMException,
		// otherwise wrapped.
		Exception cause = e1.getException();
		if (cause instanceof KLMException) {
			throw (KLMException) cause;
		}
		throw new KLMException(cause);
	}
			
		return cert;

}
	
	
	@Override
	public String importTrustedCertificate(String filePath,
			String certificateFileFormat, KLMCertificate cert)
			throws KLMException {
		// Adds a certificate file to the trust store under an alias. Permission is checked with a
		// null session, the format is detected as in importCertificate, and an alias already
		// present is rejected. Audits name the tklmTruststore.jceks store.
		String methodName = "importTrustedCertificate";

		debug.entry("klmapi", CLASS_NAME, methodName);
		try {

			X509Certificate certObj = null;
			KLMCertificate mzosCert = null;
			TrustStore trustStore = new TrustStore();

			// The TrustStore permission is checked with a null session, so no caller identity is
			// passed.
			authService.checkPermission(null, KLMOperation.TrustStore, trustStore);

			if (filePath == null)
				throw new KLMException("CTGKM0526E");
			
			if (cert == null)
				throw new KLMException("CTGKM0522E");
			
			String alias = cert.getAlias();
			if (alias == null)
				throw new KLMException("CTGKM0515E");
			
			// The trimmed alias is both the trust store key and the return value.
			alias = alias.trim();
			InputStream certInput = null;
			InputStream is = null;
			boolean isBase64File = false;
			String result = null;

			
			// Resolve the import file to an absolute path
			filePath = APIUtil.getFileAbsolutePath(filePath);
			debug.trace("klmapi", CLASS_NAME, methodName,
					"Import file absolute path is " + filePath);
			
			// Open the file to determine the actual encoding format
			try {
				// Same Base64 detection as importCertificate: use the decoded stream if there is
				// one, otherwise reopen the file as DER.
				certInput = new FileInputStream(filePath);
				is = APIUtil.getBase64Data(certInput);
				certInput.close();
				if(is != null){
					// this is a Base64_encoded file
					isBase64File = true;
					certInput = is;					
				}
				else{
					// this is a DER file
					certInput = new FileInputStream(filePath);
				}
			} catch (IOException e) {
				try{
					if(certInput != null)
						certInput.close();
				}catch(IOException e2)
				{};
				throw new KLMException("CTGKM0543E", 
							new Object[] { e.getLocalizedMessage() }, e);
			}
			
			debug.trace("klmapi", CLASS_NAME, methodName,
					"actual file format is " + (isBase64File?"Base64": "DER") + ", specified file format is " + certificateFileFormat);
			
			// Validate Certificate File Format if this parameter is specified
			if(certificateFileFormat != null){
				// A given format must be Base64 or Der, ignoring case, and must match the detected
				// format; null skips the check.
				if(!certificateFileFormat.equalsIgnoreCase("Base64") && !certificateFileFormat.equalsIgnoreCase("Der"))
					throw new KLMException("CTGKM0521E", new Object[] { certificateFileFormat } );
				else if((isBase64File && !certificateFileFormat.equalsIgnoreCase("Base64"))
						|| (!isBase64File && !certificateFileFormat.equalsIgnoreCase("Der")))
					throw new KLMException("CTGKM0542E", new Object[] { certificateFileFormat } );
			}
			

			CertificateFactory certFactory = null;
			try {
				// The certificate is parsed with the default Crypto provider, not a key store's.
				certFactory = CertificateFactory
						.getInstance("X.509",new Crypto().getProviderName());
				certObj = (X509Certificate) certFactory
						.generateCertificate(certInput);
			} catch (Exception e) {
				debug.trace("klmapi", CLASS_NAME, methodName,
						"Error loading certificate data from file", e);
				// The error IDs differ by format: Base64 parse failures give CTGKM0543E with the
				// message, DER failures give CTGKM0542E.
				if(isBase64File)
					throw new KLMException("CTGKM0543E", 
								new Object[] { e.getLocalizedMessage() }, e);
				else
					throw new KLMException("CTGKM0542E", 
								new Object[] { "DER" }, e);
			} finally {
				// The stream is closed whether parsing succeeds or not; close errors are ignored.
				try {
					certInput.close();
				} catch (IOException e2) {
				}
			}
			debug.trace("klmapi", CLASS_NAME, methodName,
					"Certificate to import: \n" + certObj.toString());

			debug.trace("klmapi", CLASS_NAME, methodName,
					"search " + alias + " in trust store " + trustStore);
			// An alias already in the trust store is never overwritten; CTGKM0540E is raised
			// instead.
			X509Certificate existingCert = trustStore.getCertificate(alias);
			if (existingCert != null) {					
				debug.trace("klmapi", CLASS_NAME, methodName,
						"Found a matched truststore certificate, do not import. Keystore entry: " + existingCert);
				throw new KLMException("CTGKM0540E", new Object[] { alias });
			} else {
				debug.trace("klmapi", CLASS_NAME, methodName,
						"No matched truststore certificate, this is a new certificate to import");
				
				// The certificate is written to the trust store before the success audit.
				trustStore.setCertificate(alias, certObj);
								
				auditSuccess("addTrustStoreEntry", filePath, "tklmTruststore.jceks", pr.getString("CTGKM0504I")+ alias);
				
				debug.trace("klmapi", CLASS_NAME, methodName,
						"create certificate entry in database: " + certObj);

				if (certObj == null) {
					return null;
				}						
			}
			debug.trace("klmapi", CLASS_NAME, methodName,
					"successfully imported trusted certificate, alias=" + alias);			

			result = alias;
			
			return result;
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, methodName,
					"Exception: " + e.getMessage(), e);
			// The audit reason falls back to the full stack trace when the exception has no
			// localized message.
			String description = e.getLocalizedMessage();
			if (description == null) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				description = sw.toString();
			}
			auditFailure("addTrustStoreEntry", filePath, "tklmTruststore.jceks", description);
			throw e;
		} finally {
			debug.exit("klmapi", CLASS_NAME, methodName);
		}
	}
	



    /**
     * Get trusted certificate(s) for a given alias. If the alias is null/blank,
     * all trusted certs are returned.
     * 
     * @param klmSession
     *            - for authorization check
     * @param alias
     *            - the alias of the certificate whose metadata is to be
     *            retrieved. If the alias is null or empty string, the metadata
     *            of all trusted certs are returned.
     * @return the <code>KLMCertificate</code> objects that contain metadata of
     *         the certificates.
     * @throws KLMException
     */
    @Override
    public Collection<KLMCertificate> searchTrustedCertificates(KLMUserSession klmSession, String alias) throws KLMException {
        final String METHOD_NAME = "searchTrustedCertificates";
        debug.entry("klmapi", CLASS_NAME, METHOD_NAME);

        try {
            // The TrustStore permission is checked with the caller's session.
            TrustStore table = new TrustStore();
            authService.checkPermission(klmSession, KLMOperation.TrustStore,
                    table);

            // A blank alias is treated as null, meaning all trusted certificates.
            if (alias != null) {
                alias = alias.trim(); // in case, just spaces are passed in
                if (alias.equals(""))
                    alias = null;
            }
            debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
                    "Certificate to display: "
                            + ((alias == null) ? "all" : alias) + "\n");
            Map<String, X509Certificate> displayCerts = new HashMap<String, X509Certificate>();

            if (alias == null) {
                //display all certificates in the truststore
                displayCerts = table.getCertificates();
            } else {
                // A single alias that isn't found yields an empty list.
                X509Certificate cert = table.getCertificate(alias);
                if (cert != null) {
                    displayCerts.put(alias, cert);
                }
            }
            // An empty result returns an empty list, never null.
            if (displayCerts.isEmpty()) {
                return new ArrayList<KLMCertificate>();
            }

            debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
                    "successfully retrieved trusted certificate, alias="
                            + ((alias == null) ? "all" : alias) + "\n");

            List<KLMCertificate> klmCerts = new ArrayList<KLMCertificate>();
            Iterator iter = displayCerts.entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String key = (String) entry.getKey();
                X509Certificate cert = (X509Certificate) entry.getValue();

                KLMCertificate klmCert = new KLMCertificate();

                // Each trust store entry becomes a KLMCertificate filled from the default
                // template, with creation now and the certificate's validity period.
                klmCert = APIUtil.fillInWithCertTemplate(
                        (KLMCertificateTemplate) ServiceFactory
                                .getTemplateService().getTemplate(
                                        "KLM_CERTIFICATE_METADATA_DEFAULTS"),
                        new Date(), cert.getNotBefore(), cert.getNotAfter());

                klmCert.setAlias(key);
                klmCert.setActivationDate(cert.getNotBefore());
                klmCert.setDeactivationDate(cert.getNotAfter());
                klmCert.setIssuerName(cert.getIssuerX500Principal().getName());
                klmCert.setSubjectName(cert.getSubjectX500Principal().getName());
                klmCert.setSerialNumber(cert.getSerialNumber());
                klmCert.setCertificateMaterial(cert);
                // The hash is SHA-256 over the signature, the same form stored for key store
                // certificates.
                klmCert.setHashValue(new Crypto().calculateHashValue(cert.getSignature(), "SHA256"));

                // Every certificate in the trust store is reported as TRUSTED.
                klmCert.setTrusted(KLMCertificate.TRUSTED);

                klmCerts.add(klmCert);
            }
            return klmCerts;
        } finally {
            debug.exit("klmapi", CLASS_NAME, METHOD_NAME);
        }
    }

    /**
     * Delete an entry in TrustStore identified by CA label.
     * 
     * @param caLabel
     *            is the certificate's alias
     * @throws KLMException
     */
    @Override
    public void deleteTrustedCertificate(String caLabel) throws KLMException {

        final String METHOD_NAME = "deleteTrustedCertificate";
        debug.entry("klmapi", CLASS_NAME, METHOD_NAME);

        try {
            TrustStore table = new TrustStore();

            /*
             * authorization check
             */
            authService.checkPermission(null, KLMOperation.TrustStore, table);

            // A null label raises CTGKM0515E; otherwise the trimmed label is deleted and audited.
            if (caLabel == null) {
                throw new KLMException("CTGKM0515E");
            }
            caLabel = caLabel.trim();
            debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
                    "Certificate to delete: " + caLabel + "\n");

            table.deleteCertificate(caLabel);

            auditSuccess("removeTrustStoreEntry", caLabel,
                    "tklmTruststore.jceks");

            return; // all good

        } catch (KLMException e) {

            debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "Exception: "
                    + e.getMessage(), e);

            // The audit reason falls back to the stack trace when the exception has no localized
            // message.
            String reason = e.getLocalizedMessage();
            if (reason == null) {
                Writer writer = new StringWriter();
                PrintWriter printWriter = new PrintWriter(writer);
                e.printStackTrace(printWriter);
                reason = writer.toString();
            }

            auditFailure("removeTrustStoreEntry", caLabel,
                    "tklmTruststore.jceks", reason);

            throw e;

        } finally {
            debug.exit("klmapi", CLASS_NAME, METHOD_NAME);
        }
    }

    @Override
    public void exportCertificate(KLMUserSession KLMUserSession,
            String exportFileName, String certFormat, String uuid)
            throws KLMException {

        final String METHOD = "exportCertificate";
        debug.entry("klmapi", CLASS_NAME, METHOD);

        String filename = null;
        KLMException ex = null;

        // Writes a certificate found by UUID to a new file, as Base64 with PEM armor by default or
        // as raw DER. The target must not exist, and the session needs export permission on at
        // least one of the certificate's device types.
        if (exportFileName == null) {
            ex = new KLMException("CTGKM0526E");
            auditFailure("exportKeyStoreEntry", uuid, null, ex);
            throw ex;
        }

        filename = APIUtil.getFileAbsolutePath(exportFileName); // create an absolute path
        File exportFile = new File(filename);

        // An existing target file is refused before the lookup; getAccessibleResources is called
        // before the error is raised.
        if (exportFile.exists()) {
            debug.trace("klmapi", CLASS_NAME, METHOD, filename
                    + " already exists");
            authService.getAccessibleResources(KLMUserSession,
                    KLMOperation.Certificate_Export);
            ex = new KLMException("CTGKM0571E",
                    new Object[] { filename });
            auditFailure("exportKeyStoreEntry", uuid, null, ex);
            throw ex;
        }

        // Certificate Format must be either Base64 or DER
        // If the file type is Base64 then the certificate is preceded by
        // -----BEGIN CERTIFICATE----- and is followed by -----END
        // CERTIFICATE-----
        boolean isBase64 = false;
        // A null format means Base64; any value other than Base64 or der, ignoring case, raises
        // CTGKM0521E.
        if (certFormat == null) {
            certFormat = "Base64";
            isBase64 = true;
        } else if (certFormat.equalsIgnoreCase("Base64"))
            isBase64 = true;
        else if (certFormat
                .equalsIgnoreCase("der"))
            isBase64 = false;
        else {
            authService.getAccessibleResources(KLMUserSession,
                    KLMOperation.Certificate_Export);
            ex = new KLMException("CTGKM0521E",
                    new Object[] { certFormat });
            auditFailure("exportKeyStoreEntry", uuid, null, ex);
            throw ex;
        }

        KLMCertificate klmcert = null;

        try {
            // A lookup error calls getAccessibleResources for Certificate_Export before
            // rethrowing.
            klmcert = APIUtil.getKMIPDataStore().getCertificate(uuid, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
        } catch (KLMException te) {
            authService.getAccessibleResources(KLMUserSession,
                    KLMOperation.Certificate_Export);
            throw te;
        }

        if (klmcert == null) {
            authService.getAccessibleResources(KLMUserSession,
                    KLMOperation.Certificate_Export);
            ex = new KLMException("CTGKM0530E");
            auditFailure("exportKeyStoreEntry", uuid, null, ex);
            throw ex;

        } else {

            List<Integer> deviceTypeIds = klmcert.getDeviceTypes();

            // With several device types, export permission on any one is enough; the last refusal
            // is thrown if none passes.
            if (deviceTypeIds.size() != 1) {
                boolean permission = false;
                KLMAuthorizationException authException = null;
                for (int i = 0; i < deviceTypeIds.size(); i++) {
                    KLMDeviceType modified = new KLMDeviceType();
                    modified.setInstanceId(deviceTypeIds.get(i));
                    KLMDeviceTypeObject wrapper = new KLMDeviceTypeObject(
                            modified);
                    try {
                        authService.checkPermission(KLMUserSession,
                                KLMOperation.Certificate_Export, wrapper);
                        permission = true;
                        break;

                    } catch (KLMAuthorizationException authex) {
                        authException = authex;
                    }
                }
                if (permission == false) {
                    throw authException;
                }

            } else {
                KLMDeviceType modified = new KLMDeviceType();
                modified.setInstanceId(deviceTypeIds.get(0));
                KLMDeviceTypeObject wrapper = new KLMDeviceTypeObject(modified);
                authService.checkPermission(KLMUserSession,
                        KLMOperation.Certificate_Export, wrapper);
            }

            String certAlias = klmcert.getAlias();
            String storeName = klmcert.getKeyStoreName();

            debug.trace("klmapi", CLASS_NAME, METHOD, "klmcert is "
                    + klmcert + ", storeName is " + storeName
                    + ", certAlias is " + certAlias);

            // The material is fetched by alias alone, while the metadata was found by UUID.
            X509Certificate cert = APIUtil.getDataStore()
                    .getCertificateMaterialByAlias(certAlias)
                    .getCertificateMaterial();

            if (cert == null) {
                ex = new KLMException("CTGKM0544E");
                auditFailure("exportKeyStoreEntry", uuid, null, ex);
                throw ex;
            }
            byte[] cEncoded = null;
            try {
                cEncoded = cert.getEncoded();
            } catch (CertificateEncodingException ce) {
                debug.trace("klmapi", CLASS_NAME, METHOD, ce);
                ex = new KLMException(
                        pr.getString("CTGKM0545E")
                                + ce.getLocalizedMessage(), ce);

                auditFailure("exportKeyStoreEntry", klmcert.getAlias(),
                        klmcert.getKeyStoreName(), ex);
                throw ex;
            }
            try {
                // Both I/O and other errors become a KLMException whose text is CTGKM0545E
                // followed by the cause's message.
                writeCertificate(filename, cEncoded, isBase64);
            } catch (IOException io) {
                debug.trace("klmapi", CLASS_NAME, METHOD, io);
                ex = new KLMException(
                        pr.getString("CTGKM0545E")
                                + io.getLocalizedMessage(), io);
                auditFailure("exportKeyStoreEntry", klmcert.getAlias(),
                        klmcert.getKeyStoreName(), ex);
                throw ex;
            } catch (Exception e) {
                debug.trace("klmapi", CLASS_NAME, METHOD, e);
                ex = new KLMException(
                        pr.getString("CTGKM0545E")
                                + e.getLocalizedMessage(), e);
                auditFailure("exportKeyStoreEntry", klmcert.getAlias(),
                        klmcert.getKeyStoreName(), ex);
                throw ex;
            }

            // SUCCESSFUL event
            auditSuccess("exportKeyStoreEntry", klmcert.getAlias(),
                    klmcert.getKeyStoreName());
        }
        debug.exit("klmapi", CLASS_NAME, METHOD);
    }

    private void writeCertificate(String location, byte[] cEncoded,
            boolean isBase64) throws IOException {
        final String METHOD = "writeCertificate";
        debug.entry("klmapi", CLASS_NAME, METHOD);

        // Base64 output is the BEGIN line with CRLF, the encoder's line-wrapped Base64 of the DER
        // bytes, then the END line with no trailing newline.
        if (isBase64) {
            FileOutputStream fileOutput = new FileOutputStream(location);
            PrintStream writer = new PrintStream(fileOutput);
            BASE64Encoder enc = new BASE64Encoder();
            try {

            try {
                // The armor bytes use the "8859_1" encoding, with the platform default charset as
                // fallback if that name is rejected.
                writer.write("-----BEGIN CERTIFICATE-----\r\n".getBytes("8859_1"));
            } catch (Exception e) {
                writer.write("-----BEGIN CERTIFICATE-----\r\n".getBytes());
            }
          
            enc.encodeBuffer(cEncoded, writer);
            try {
                writer.write("-----END CERTIFICATE-----".getBytes("8859_1"));
            } catch (Exception e) {
                writer.write("-----END CERTIFICATE-----".getBytes());
            }
            } finally {
                // Closing the PrintStream also closes the FileOutputStream it wraps.
                writer.close();
            }
        } else {
            FileOutputStream fileoutput = new FileOutputStream(location);
            try {
                // DER output is the encoded bytes written unchanged.
                fileoutput.write(cEncoded);
            } finally {
                fileoutput.close();
            }
        }

        debug.exit("klmapi", CLASS_NAME, METHOD);
    }

    private void auditSuccess(String event, String alias, String keyStoreName) {

        // Records a successful key management event only when auditing exists and the success
        // category is on; audit errors are only traced and never fail the operation.
        if (audit == null) {
            return;
        }

        try {
            if (audit.isOn("key_management", "success")) {

                Object component = this;

                MgmtKey_Event myEvent = new MgmtKey_Event(component, event,
                        APIUtil.getCallerId(), true, alias, keyStoreName);

                audit.record(myEvent);
            }

        } catch (KLMException e) {
            debug.trace(
                    "klmapi",
                    CLASS_NAME,
                    "auditSuccess",
                    "Error logging Audit Event: " + e.getMessage(),
                    e);
        }
    }

    private void auditSuccess(String event, String alias, String keyStoreName,
            String reason) {

        if (audit == null) {
            return;
        }

        try {
            if (audit.isOn("key_management", "success")) {

                Object component = this;

                MgmtKey_Event myEvent = new MgmtKey_Event(component, event,
                        APIUtil.getCallerId(), true, alias, keyStoreName);
                // Same as the three-argument form, with an audit message attached to the event.
                myEvent.setAuditMsg(reason);

                audit.record(myEvent);
            }

        } catch (KLMException e) {
            debug.trace(
                    "klmapi",
                    CLASS_NAME,
                    "auditSuccess",
                    "Error logging Audit Event: " + e.getMessage(),
                    e);
        }
    }

    private void auditFailure(String event, String alias, String keyStoreName,
            Throwable t) {

        String reason = null;
        Object[] variables = null;
        // A KLMException contributes its message ID as the reason and its tokens; any other
        // Throwable contributes its localized message.
        if (t instanceof KLMException) {
            reason = ((KLMException) t).getMessageID();
            variables = ((KLMException) t).getTokens();
        } else {
            reason = t.getLocalizedMessage();
        }

        auditFailure(event, alias, keyStoreName, reason, variables);
    }

    private void auditFailure(String event, String alias, String keyStoreName,
            String reason, Object[] variables) {

        if (audit == null) {
            return;
        }
        try {

            // Failure events are recorded only when the failure category is on; the reason becomes
            // the event's audit message.
            if (audit.isOn("key_management", "failure")) {
                Object component = this;

                MgmtKey_Event myEvent = new MgmtKey_Event(component, event,
                        APIUtil.getCallerId(), false, alias, keyStoreName);
                myEvent.setAuditMsg(reason);

                audit.record(myEvent);
            }

        } catch (KLMException e) {
            debug.trace(
                    "klmapi",
                    CLASS_NAME,
                    "auditFailure",
                    "Error logging Audit Event: \n" + e.getMessage(),
                    e);
        }
    }

    private void auditFailure(String event, String alias, String keyStoreName,
            String reason) {

        // Takes a plain reason string; audit errors are traced and swallowed.
        if (audit == null) {
            return;
        }
        try {
            if (audit.isOn("key_management", "failure")) {

                Object component = this;

                MgmtKey_Event myEvent = new MgmtKey_Event(component, event,
                        APIUtil.getCallerId(), false, alias, keyStoreName);
                myEvent.setAuditMsg(reason);

                audit.record(myEvent);
            }

        } catch (KLMException e) {
            debug.trace(
                    "klmapi",
                    CLASS_NAME,
                    "auditFailure",
                    "Error logging Audit Event: \n" + e.getMessage(),
                    e);
        }
    }

    /**
     * True when the non-null dates are in strictly increasing order of activation, expiration,
     * retire, destroy; nulls are skipped and equal dates fail. Example: activation day 1,
     * expiration null, retire day 5, destroy day 5 gives false, because retire is not before
     * destroy.
     */
    private boolean datesInOrder(Date activation, Date expiration,
            Date reqRetire, Date reqDestroy) {

        debug.trace("klmapi", CLASS_NAME, "datesInOrder"
                , "compare date time: " + "activation date="     + activation 
                                  + ", expiration date="     + expiration 
                                  + ", retirement date="     + reqRetire 
                                  + ", destroy date="        + reqDestroy); 
        
        // Activation must be strictly before every later non-null date.
        if (activation != null) {
            if (expiration != null && !activation.before(expiration)) {
                return false;
            } else if (reqRetire != null && !activation.before(reqRetire)) {
                return false;
            } else if (reqDestroy != null && !activation.before(reqDestroy)) {
                return false;
            }
        }

        if (expiration != null) {
            if (reqRetire != null && !expiration.before(reqRetire)) {
                return false;
            } else if (reqDestroy != null && !expiration.before(reqDestroy)) {
                return false;
            }
        }

        // The last pair: retire must be strictly before destroy.
        if (reqRetire != null && reqDestroy != null
                && !reqRetire.before(reqDestroy))
            return false;

        return true;
    }

    /**
     * Checks that a date lies after every non-null date in lstates and not
     * after any non-null date in rstates. Null arrays are skipped.
     * 
     * @param lstates
     * @param chkDate
     * @param rstates
     * @return true if the date lies within the range
     */
    private boolean isValidState(Date[] lstates, Date chkDate, Date[] rstates) {
        if (lstates != null) {
            for (int i = 0; i < lstates.length; i++) {

                if (lstates[i] == null)
                    continue;

                // A date equal to a left bound fails.
                if (!chkDate.after(lstates[i]))
                    return false;
            }
        }

        if (rstates != null) {
            for (int i = 0; i < rstates.length; i++) {

                if (rstates[i] == null)
                    continue;

                // A date equal to a right bound passes; only a later date fails.
                if (chkDate.after(rstates[i]))
                    return false;
            }
        }

        return true;
    }

    private void checkExpirationDate(Date expirationDate, KLMKey key, int version)
            throws KLMException {

        // Checks expirationDate against the key's own activation, deactivation and destroy dates;
        // version is only a message token.
        checkDate(expirationDate, key.getActivationDate(),
                key.getDeactivationDate(), key.getDestroyDate(), version);
    }

    private void checkExpirationDate(Date expirationDate,
            KLMCertificate certificate, int version) throws KLMException {

        // The same check against the certificate's own dates.
        checkDate(expirationDate, certificate.getActivationDate(),
                certificate.getDeactivationDate(), certificate.getDestroyDate(),
                version);
    }

    private void checkDate(Date expirationDate, Date activationDate,
            Date deactivationDate, Date destroyDate, int version) throws KLMException {

        // An expirationDate before activation fails; equal dates pass. expirationDate must be
        // non-null whenever a bound is set.
        if (activationDate != null) {
            if (expirationDate.before(activationDate)) {
                throw new KLMException("CTGKM0546E",
                        new Object[] { new Integer(version) });
            }
        }

        if (deactivationDate != null) {
            // An expirationDate after deactivation fails with CTGKM0547E.
            if (expirationDate.after(deactivationDate)) {
                throw new KLMException("CTGKM0547E",
                        new Object[] { new Integer(version) });
            }
        }

        if (destroyDate != null) {
            // An expirationDate after destroy fails with CTGKM0548E.
            if (expirationDate.after(destroyDate)) {
                throw new KLMException("CTGKM0548E",
                        new Object[] { new Integer(version) });
            }
        }
    }

    // for debugging only
    private void dumpDN(String original, String label) {

        try {
            // Logs the DN in several renderings, then rebuilds it from its RDNs in descending
            // index order to show how the rebuilt string renders. Parse errors are only traced.
            X500Name name = new X500Name(original);
            debug.trace("klmapi", CLASS_NAME, "dumpDN", label
                    + " = \"" + original + "\", X500name(..).toString="
                    + name.toString() + "\n X500Name(..).getRFC2253Name="
                    + name.getRFC2253Name()
                    + "\n X500Name(..).RFC2253CanonicalName="
                    + name.getRFC2253CanonicalName());

            StringBuffer converter = new StringBuffer(128);
            for (int i = name.size() - 1; i >= 0; i--) {
                RDN rdn = name.getRDN(i);

                debug.trace("klmapi", CLASS_NAME, "dumpDN", "RDN[" + i
                        + "] = toString = " + rdn.toString()
                        + ", toRFC1779String = " + rdn.toRFC1779String()
                        + ", toRFC2253String = " + rdn.toRFC2253String()
                        + ", toRFC2253String(true) = "
                        + rdn.toRFC2253String(true)
                        + ", toRFC2253String(false) = "
                        + rdn.toRFC2253String(false));

                // RDNs are joined with commas, with no comma after index 0.
                converter.append(rdn.toString());

                if (i != 0) {
                    converter.append(',');
                }

            }
            debug.trace("klmapi", CLASS_NAME, "dumpDN",
                    "converted DN string=" + converter
                    + "\n X500Name(converted).getRFC2253Name="
                    + new X500Name(converter.toString()).getRFC2253Name()
                    + "\n X500Name(converted).RFC2253CanonicalName="
                    + new X500Name(converter.toString())
                            .getRFC2253CanonicalName());

        } catch (IOException conversion) {

            debug.trace("klmapi", CLASS_NAME, "dumpDN",
                    "Error converting DN string \"" + original + "\" to DN",
                    conversion);
        }
    }

    /*
     * Checks that the subject name stored in the database matches the subject
     * name of the given certificate, comparing in several forms.
     */
    private void checkMatchingCert(KLMCertificate keyMgmtCert,
            X509Certificate caCert) throws KLMException {

        final String METHOD = "checkMatchingCert";
        debug.entry("klmapi", CLASS_NAME, METHOD);

        String dbSubjectName = keyMgmtCert.getSubjectName();
        String caSubjectName = caCert.getSubjectX500Principal().getName();
        
        // Both subject names are dumped to the trace before the comparison.
        dumpDN( dbSubjectName, "KLMCertificate.getSubjectName()"); 
        dumpDN( caSubjectName, "X509Certificate.getSubjectX500Principal().getName()"); 

        X500Name dbSubject = null;
        X500Name caSubject = null;
        try {
            // Either name failing to parse raises CTGKM0517E.
            dbSubject = new X500Name(dbSubjectName);
            caSubject = new X500Name(caSubjectName);
        } catch (IOException e1) {
            debug.trace("klmapi", CLASS_NAME, METHOD, e1);
            throw new KLMException("CTGKM0517E");
        }
        
        // DIAG
        boolean equals1 = dbSubject.equals( caSubject );
        boolean equals2 = dbSubject.toString().equalsIgnoreCase(caSubject.toString());
        
        // Four forms are compared: X500Name equality, case-insensitive toString, the RFC 2253
        // string and the RFC 1779 string; a match in any one passes.
        String dbSubject_RFC2253Name = dbSubject.getRFC2253Name(); 
        String caSubject_RFC2253Name = caSubject.getRFC2253Name(); 
        boolean equals3 = dbSubject_RFC2253Name.equals(caSubject_RFC2253Name);
        
        String dbSubject_RFC1779Name = dbSubject.getRFC1779Name(); 
        String caSubject_RFC1779Name = caSubject.getRFC1779Name(); 
        boolean equals4 = dbSubject_RFC1779Name.equals(caSubject_RFC1779Name);
        
        debug.trace("klmapi", CLASS_NAME, METHOD, 
                          "X500Name.equals: " + equals1 
                + "X500Name.toString.equals: " + equals2
                + "\n"
                + "rfc2253.equals: " + equals3 
                    + " (" + dbSubject_RFC2253Name + "; " + caSubject_RFC2253Name + ")"
                + "\n"
                + "rfc1779.equals: " + equals4 
                    + " (" + dbSubject_RFC1779Name + "; " + caSubject_RFC1779Name + ")"
        );
        
        // END DIAG
        

        
        if ( dbSubject.equals( caSubject ) ||                           // compare objects
                dbSubject.toString().equalsIgnoreCase(caSubject.toString()) || // compare strings
                dbSubject_RFC2253Name.equals(caSubject_RFC2253Name) || 
                dbSubject_RFC1779Name.equals(caSubject_RFC1779Name)
           ){
            
            // ok
            
        } else {

            // Only when all four comparisons fail is the mismatch traced and CTGKM0549E raised.
            debug.trace("klmapi", CLASS_NAME, METHOD,
                    "subject names do not match, name in cert:"
                            + caSubject.getRFC2253Name()
                            + ", name in database:"
                            + dbSubject.getRFC2253Name());

            throw new KLMException("CTGKM0549E");
        }

        debug.exit("klmapi", CLASS_NAME, METHOD);

    }



    private boolean verifyKeyCert(KLMKey[] keys, X509Certificate cert) throws KLMException {
        debug.entry("klmapi", CLASS_NAME, "verifyKeyCert");

        // Returns true as soon as one private key in keys pairs with the certificate's public key;
        // public key entries are skipped.
        PublicKey pubKey = cert.getPublicKey();
        boolean verified = false;

        for (int i = 0; i < keys.length; i++) {
            String keyType = keys[i].getType();
            debug.trace("klmapi", CLASS_NAME, "verifyKeyCert", "keys[" + i + "]:" + keys[i]);
            // A key is treated as private when its type string contains PRIVATE_KEY.
            if (keyType.contains(ObjectType.ObjectTypes.PRIVATE_KEY.name())) {
                Crypto crypto;
                PrivateKey privKey;
                try {
                    KLMKeyStore ks = APIUtil.getDataStore().getKeyStoreMeta(keys[i].getKeyStoreName());
                    debug.trace("klmapi", CLASS_NAME, "verifyKeyCert", "Get the keystore meta: " + ks);
                    crypto = new Crypto(ks);

                    // The private material is the first element returned for the alias; failing to
                    // load it raises CTGKM0585E.
                    privKey = (PrivateKey) APIUtil.getDataStore()
                            .getKeyMaterialByAlias(keys[i].getAlias(), ObjectType.ObjectTypes.PRIVATE_KEY)[0]
                            .getKeyMaterial();
                    debug.trace("klmapi", CLASS_NAME, "verifyKeyCert", "Get the private key material from keystore");
                } catch (Exception e) {
                    debug.trace("klmapi", CLASS_NAME, "verifyKeyCert", e);
                    throw new KLMException("CTGKM0585E", e);
                }
                try {
                    // An exception from the pair check counts as no match, and the loop moves on
                    // to the next key.
                    if (crypto.verifyKeyPair(privKey, pubKey)) {
                        verified = true;
                        break;
                    }
                } catch (Exception e) {
                    // a key pair that cannot be verified is treated as not matching
                }
            }
        }

        debug.exit("klmapi", CLASS_NAME, "verifyKeyCert");
        return verified;
    }

    private void deleteKeyGroupEntry(KLMCertificate cert) throws KLMException {
        // Removes the certificate from each key group whose UUID it lists; a null list is only
        // traced.
        GroupServiceImpl gimpl = new GroupServiceImpl();
        Collection groupIDs = cert.getCertGroupIDs();
        debug.trace("klmapi", CLASS_NAME, "deleteKeyGroupEntry", "get cert group ids");
        if (groupIDs != null) {
            for (String gid : (Collection<String>) groupIDs) {
                debug.trace("klmapi", CLASS_NAME, "deleteKeyGroupEntry", "get cert group id" + gid);
                KLMKeyGroup grp = new KLMKeyGroup();
                grp.setUuid(gid);
                // Each group UUID is wrapped in a KLMKeyGroup holding only that UUID.
                gimpl.deleteGroupEntry(cert, grp);
            }
        } else {
            debug.trace("klmapi", CLASS_NAME, "deleteKeyGrouspEntry", "this cert does not belong to any key group");
        }
    }

    /*
     * checkCCAFlag - this will read the configuration file and will determine if we
     * are CCA enabled or not.
     * Parameters: NONE
     * returns true if CCA is enabled, false otherwise.
     */
    private boolean checkCCAFlag() throws KLMException {
        debug.entry("klmapi", CLASS_NAME, "checkCCAFlag");

        String location = null;
        try {
            location = TKLMUtil.getConfigLocation();
        } catch (Exception e) {
            throw new KLMException(e.getMessage(), e);
        }

        String fname = TKLMUtil.CONFIG_FILE;
        // Path of the configuration file: the config location followed by TKLMUtil.CONFIG_FILE.
        String fullPath = location + fname;

        Config config = Config.getInstance("com.ibm.tklm.common.config.ConfigImpl");

        debug.trace("klmapi", CLASS_NAME, "checkCCAFlag", "Initializing configuration file: " + fullPath);
        // The file is read again on every call.
        config.init(fullPath);

        Object obj = config.get("requireHardwareProtectionForSymmetricKeys");
        if (obj == null) {
            debug.exit("klmapi", CLASS_NAME, "checkCCAFlag", false);
            return false;
        }

        // Only the value true, ignoring case, enables CCA; an absent key or any other value
        // disables it.
        if (obj.toString().equalsIgnoreCase("true") == true) {
            debug.exit("klmapi", CLASS_NAME, "checkCCAFlag", true);
            return true;
        } else {
            debug.exit("klmapi", CLASS_NAME, "checkCCAFlag", false);
            return false;
        }
    }

    /*
     * getUseSHA2Flag - this will read the configuration file and will determine
     * whether SHA2 signatures are required.
     * Parameters: NONE
     * returns true if requireSHA2Signatures is unset or true, false otherwise.
     */
    private boolean getUseSHA2Flag() throws KLMException {
        debug.entry("klmapi", CLASS_NAME, "getUseSHA2Flag");

        String location = null;
        try {
            location = TKLMUtil.getConfigLocation();
        } catch (Exception e) {
            throw new KLMException(e.getMessage(), e);
        }

        String fname = TKLMUtil.CONFIG_FILE;
        String fullPath = location + fname;

        Config config = Config.getInstance("com.ibm.tklm.common.config.ConfigImpl");

        debug.trace("klmapi", CLASS_NAME, "getUseSHA2Flag", "Initializing configuration file: " + fullPath);
        config.init(fullPath);

        Object obj = config.get("requireSHA2Signatures");
        // An absent requireSHA2Signatures means SHA-256; only an explicit non-true value turns it
        // off.
        if (obj == null) {
            debug.exit("klmapi", CLASS_NAME, "getUseSHA2Flag", true);
            return true;
        }

        if (obj.toString().equalsIgnoreCase("true") == true) {
            debug.exit("klmapi", CLASS_NAME, "getUseSHA2Flag", true);
            return true;
        } else {
            debug.exit("klmapi", CLASS_NAME, "getUseSHA2Flag", false);
            return false;
        }
    }

    /*
     * modifyKeyTemplateForZOS checks to see if we need to use a different
     * key size
     */
    private void modifyKeyTemplateForZOS(KLMKeyStore ks, KLMKeyTemplate template, boolean cca) throws KLMException {
        debug.entry("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS");

        // Lowers the template key size to 1024 only when os.name is z/OS, os.version is exactly
        // 01.09.00, and the key store type is JCERACFKS, or JCECCARACFKS with CCA off. All other
        // cases leave the template unchanged.
        String osVersion = System.getProperty("os.version");
        String osName = System.getProperty("os.name");

        debug.trace("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS", "OS Version: " + osVersion);
        debug.trace("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS", "OS Name: " + osName);

        // Any null input leaves the template untouched.
        if (osName == null || osVersion == null || template == null || ks == null) {
            debug.trace("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS", "Using default key size.");
            debug.exit("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS");
            return;
        }

        if (osVersion.equalsIgnoreCase("01.09.00") == true && osName.equalsIgnoreCase("z/OS") == true) {
            // On this z/OS level, check whether the keystore we are generating
            // this certificate for is RACF or CCARACF
            DataStoreLocal ds = APIUtil.getDataStore();
            String ksType = null;
            KLMKeyStore ksMeta = null;

            if (ks != null) {
                debug.trace("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS",
                        "Searching for metadata for keystore: " + ks.getKeyStoreName());
                // The key store type comes from stored metadata looked up by name.
                ksMeta = ds.getKeyStoreMeta(ks.getKeyStoreName());
                if (ksMeta != null) {
                    ksType = ksMeta.getKeyStoreType();
                } else {
                    debug.trace("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS", "Keystore metadata is null");
                }
            } else {
                debug.trace("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS", "Keystore is null");
            }

            debug.trace("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS", "useCCA: " + cca);
            debug.trace("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS", "Keystore type: " + ksType);

            // The template is changed in place, so the callers' keys filled from it afterwards use
            // 1024.
            if (ksType.equalsIgnoreCase("JCERACFKS") == true) {
                debug.trace("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS", "Using key size of 1024 scenerio 1");
                template.setKeysize(1024);
            } else if (ksType.equalsIgnoreCase("JCECCARACFKS") == true && cca == false) {
                debug.trace("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS", "Using key size of 1024 scenerio 2");
                template.setKeysize(1024);
            } else {
                debug.trace("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS",
                        "Using default key size of " + template.getKeysize());
            }

            debug.exit("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS");
        } else {
            debug.trace("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS",
                    "Using default key size of " + template.getKeysize());
            debug.exit("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS");
        }
    }

    @Override
    public byte[] generateCertRequest(KLMUserSession clientSession, String deviceType, String alias, String ksName,
            String commonName, String organizationName, String organizationUnitName, String localityName,
            String stateOrProvince, String countryName, String email, int validityPeriod, KLMKeyStore ks, String algorithm)
            throws KLMException {
        // action names the audit event for a failure; it switches to createCertificateMetaData if
        // the data store write fails.
        String action = "addKeyStoreEntry";
        byte[] csr = null;

        try {
            // Creates a key pair and a PKCS#10 request, plus a self-signed certificate, stores all
            // three together and returns the DER request. Usage and CertRequest_Create permission
            // are checked first.
            KLMDeviceType devType = APIUtil.validateCertUsage(deviceType);

            KLMDeviceTypeObject deviceTypeObj = new KLMDeviceTypeObject(devType);
            authService.checkPermission(clientSession, KLMOperation.CertRequest_Create, deviceTypeObj);

            // A common name is required and may be at most 256 characters.
            if ((commonName == null) || (commonName.trim().length() == 0)) {
                throw new KLMException("CTGKM0516E");
            }
            if (commonName.length() > 256)
                throw new KLMException("CTGKM0940E");

            if ((alias == null) || (alias.trim().length() == 0)) {
                throw new KLMException("CTGKM0515E");
            }

            if (deviceType == null) {
                throw new KLMException("CTGKM0514E");
            }

            // Rejects a backslash, forward slash or single quote in the alias.
            validateAliasSlashAndSingleQuote(alias);

            KLMDeviceType deviceTypeData = APIUtil.getDataStore().lookupDeviceType(deviceType);
            int iDeviceType = -1;
            // device family 3 is stored as the device type itself
            if (deviceTypeData.getBaseDeviceFamily() == 3) {
                iDeviceType = 3;
            } else {
                iDeviceType = deviceTypeData.getInstanceId();
            }

            // The validity must be at least one day.
            if (validityPeriod < 1) {
                throw new KLMException("CTGKM0527E", new Object[] { Integer.valueOf(validityPeriod) });
            }

            alias = alias.trim();

            TemplateService tsvc = ServiceFactory.getTemplateService();
            KLMKeyTemplate keyTemplate = null;

            // An ECDSA request takes the EC key template, SPIKE device types the SPIKE template,
            // and everything else the default template.
            if (algorithm.equalsIgnoreCase("ECDSA")) {
                keyTemplate = (KLMKeyTemplate) tsvc.getTemplate("KLM_EC_KEY_METADATA_DEFAULTS");
            } else if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName())
                    || deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName())) {
                keyTemplate = (KLMKeyTemplate) tsvc.getTemplate("KLM_KEY_METADATA_SPIKE");
            } else {
                keyTemplate = (KLMKeyTemplate) tsvc.getTemplate("KLM_KEY_METADATA_DEFAULTS");
            }

            boolean cca = false;
            // The CCA flag affects three steps: the z/OS key size, whether a hardware key pair is
            // generated, and the provider used for signing.
            cca = checkCCAFlag();

            modifyKeyTemplateForZOS(ks, keyTemplate, cca);

            boolean useRSA = getUseRSA(keyTemplate);
            String keyAlg = keyTemplate.getKeyType();

            Date now = new Date();

            // Public and private key metadata come from the same template and dates, differing
            // only in object type.
            KLMKey publicKey = setUpKeyValues(deviceType, ks, now, keyAlg, false, validityPeriod, cca, algorithm);
            KLMKey privateKey = setUpKeyValues(deviceType, ks, now, keyAlg, true, validityPeriod, cca, algorithm);

            // The certificate metadata leaves the postal code out.
            KLMCertificate cert = setUpCertificateValues(deviceType, now, commonName, organizationUnitName,
                    organizationName, localityName, stateOrProvince, null, countryName, validityPeriod);

            // update the deactivation date for key and certs.
            Date deactivationDate = new Date(now.getTime() + (validityPeriod * NUM_MILLISECS_IN_DAY));
            // Deactivation is recomputed from NUM_MILLISECS_IN_DAY. For 90 days that is now +
            // 7,776,000,000 ms, from which generateCertRequestData derives exactly 90 whole days.
            cert.setDeactivationDate(deactivationDate);
            publicKey.setDeactivationDate(deactivationDate);
            privateKey.setDeactivationDate(deactivationDate);

            // The device type set here applies to all three objects.
            if (iDeviceType != -1) {
                publicKey.setDeviceType(iDeviceType);
                privateKey.setDeviceType(iDeviceType);
                cert.setDeviceType(iDeviceType);
            }

            // The key store is resolved to its stored form, which supplies the Crypto provider,
            // UUID, name and password.
            KLMKeyStore ks2 = APIUtil.getKeyStore(APIUtil.getDataStore(), ks);
            Crypto crypto = new Crypto(ks2);

            // the private key is protected with the keystore password
            char[] password = (char[]) ks2.getKeyStorePwd().clone();

            publicKey.setAlias(alias);
            publicKey.setKeyStoreUuid(ks2.getKeyStoreUuid());
            publicKey.setKeyStoreName(ks2.getKeyStoreName());

            privateKey.setAlias(alias);
            privateKey.setKeyStoreUuid(ks2.getKeyStoreUuid());
            privateKey.setKeyStoreName(ks2.getKeyStoreName());
            // The private key is stored with a copy of the key store password.
            privateKey.setPassword(password);

            cert.setAlias(alias);
            cert.setKeyStoreUuid(ks2.getKeyStoreUuid());
            cert.setKeyStoreName(ks2.getKeyStoreName());
            // A default description is added only when the template gave none.
            if (cert.getDescription() == null)
                cert.setDescription("TKLM generateCertificateRequest");

            // With CCA enabled the key pair is generated by the hardware provider
            KeyPair kp = null;

            // With CCA enabled, the key pair is generated through the hardware provider before the
            // request is built.
            if (cca) {
                kp = crypto.generateIBMJCECCAKeyPair(publicKey.getLength());
            }

            // Fills the key material into both keys and builds the self-signed certificate, so the
            // hash, digest and link steps must follow it.
            csr = generateCertRequestData(cert, publicKey, privateKey, now, useRSA, cca, kp);

            publicKey.setHashValue(crypto.calculateHashValue(publicKey.getKeyMaterial()));
            privateKey.setHashValue(crypto.calculateHashValue(privateKey.getKeyMaterial()));

            // Public keys are stored in X509 format and private keys in PKCS8 format.
            publicKey.setKeyFormat(KeyFormat.X509);
            privateKey.setKeyFormat(KeyFormat.PKCS8);

            APIUtil.recordDigest(publicKey.getKeyMaterial(), null, publicKey, null, ks2);
            APIUtil.recordDigest(privateKey.getKeyMaterial(), null, privateKey, null, ks2);
            // Links the private key, public key and certificate, assigning UUIDs before creation.
            linkObjects(cert, privateKey, publicKey);

            // The certificate hash is SHA-256 over the signature of the self-signed certificate.
            cert.setHashValue(crypto.calculateHashValue(cert.getCertificateMaterial().getSignature(), "SHA256"));
            // SPIKE certificates are also marked NOT_TRUSTED; inside the locks, SSLClient and
            // SPIKEClient are marked the same way.
            if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName())
                    || deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName())) {
                cert.setTrusted(KLMCertificate.NOT_TRUSTED);
            }

            // lock out backup/restore while the certificate and keys are stored
            debug.trace("KLMLOCKS", CLASS_NAME, "generateCertRequest", "acquire locks");
            // Backup/restore read, then key/cert write, released in reverse in finally.
            KLMLock[] locks = new KLMLock[] { KLMLock.backupRestoreReadLock, KLMLock.keyCertWriteLock };
            KLMLock.tryLocks(locks);
            try {

                /*
                 * Marking the newly generated certificate as not trusted if the same is SSL
                 * Client or SPIKE Client certificate
                 */
                if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName())
                        || deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName())) {
                    cert.setTrusted(KLMCertificate.NOT_TRUSTED);
                }

                try {

                    debug.trace("klmapi", CLASS_NAME, "generateCertRequest", "klmcert (incomplete) =" + cert.toString() + "\n"
                            + " klm private key =" + privateKey.toString() + "\n" + " klm public key =" + publicKey.toString());
                    // Certificate, private key and public key are created in one data store call.
                    APIUtil.getKMIPDataStore().createCertificate(cert, privateKey, publicKey);
                    auditSuccess("addKeyStoreEntry", alias, ksName);
                    auditSuccess("createCertificateMetaData", alias, ksName);
                } catch (DuplicateKeyException e) {
                    debug.trace("klmapi", CLASS_NAME, "generateCertRequest", e);
                    // The audit label is the key store location, or its name when the location is
                    // null.
                    String ksLocName = ks2.getKeyStoreLocation();
                    if (ksLocName == null) {
                        ksLocName = ks2.getKeyStoreName();
                    }
                    auditFailure("addKeyStoreEntry", pr2.getString("alias") + ":" + alias, ksLocName, e.getLocalizedMessage());
                    throw new KLMException("CTGKM0592E", new Object[] { alias });
                } catch (KLMException e) {
                    debug.trace("klmapi", CLASS_NAME, "generateCertRequest", e);
                    action = "createCertificateMetaData";
                    throw e;
                }
            } finally {
                debug.trace("KLMLOCKS", CLASS_NAME, "generateCertRequest", "release locks");
                locks = new KLMLock[] { KLMLock.keyCertWriteLock, KLMLock.backupRestoreReadLock };
                KLMLock.unlock(locks);
            }

        } catch (KLMException e) {
            // The outer catch audits every KLMException under the current action and rethrows it.
            Throwable cause = e;
            // For CTGKM0506E, the audit records the wrapped cause instead of the wrapper.
            if ("CTGKM0506E".equals(e.getMessageID())) {
                cause = e.getCause();
            }

            debug.trace("klmapi", CLASS_NAME, "generateCertRequest",
                    "exit with error: Audit Failure: action=" + action + ", alias=" + alias + ", keyStoreName=" + ksName
                            + ", Exception: " + cause.toString());
            auditFailure(action, alias, ksName, cause);
            throw e;
        }

        return csr;
    }

    private void validateAliasSlashAndSingleQuote(String alias) throws KLMException {

        // The alias must be non-null. Each forbidden character raises the same CTGKM0928E.
        if (alias.indexOf("\\") != -1) { // alias SHOULD NOT contain single backslash "\"
            throw new KLMException("CTGKM0928E");
        }
        if (alias.indexOf('/') != -1) { // alias SHOULD NOT contain slash forward "/"
            throw new KLMException("CTGKM0928E");
        }
        if (alias.indexOf("'") != -1) { // alias SHOULD NOT contain single quote
            throw new KLMException("CTGKM0928E");
        }
    }




	@Override
	public void generateSelfSignedCertificate(KLMUserSession userSession, String deviceType, 
			String alias, String cn, String ou, String o, String locality, 
			String state, String zipcode, String country, int validity, KLMKeyStore keyStore, String keyAlgorithm) throws KLMException {

		// Creates a key pair and a self-signed certificate and stores all three under the alias.
		// Parameter problems are collected into one message and thrown together after an audit,
		// instead of stopping at the first one.
		debug.entry("klmapi", CLASS_NAME, "generateSelfSignedCertificate");
		// Each problem appends ", <text>"; the leading comma is removed before the message is
		// built. Example: a missing alias and validity 0 give "<alias text>, <validity label>=0".
		StringBuffer err = new StringBuffer();
		if (deviceType == null) {
			err.append(", " + pr2.getString("appUsageNotSpecified"));
		}
		KLMDeviceType deviceTypeObject = APIUtil.validateCertUsage(deviceType);

		// Check if the user has permission
		KLMResource resource = null;
		// KMIP sessions are checked against a KMIP resource with no object; other sessions against
		// the device type.
		if (userSession instanceof KMIPUserSession) {
			debug.trace("klmapi", CLASS_NAME, "generateSelfSignedCertificate","User is kmip user");
			resource = new KMIPResourceObject(null);
		} else {
			resource = new KLMDeviceTypeObject(deviceTypeObject);
		}
		authService.checkPermission(userSession, KLMOperation.Certificate_Create, resource);

		// Check if alias is specified
		if (alias == null) {
			err.append(", " + pr2.getString("certAliasNotSpecified"));
		} else {
			// Alias validation runs on the untrimmed value, then the alias is trimmed.
			validateAliasSlashAndSingleQuote(alias); // Reject alias containing '/' or "'"
			alias = alias.trim();
		}
		
		// Check if CN specified
		if (cn == null || cn.trim().length() == 0) {
			err.append(", " + pr2.getString("cnNotSpecified"));
		}else {
			// A common name longer than 256 characters adds a message fragment; it doesn't throw
			// on its own.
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
		// Unlike getSubjectName, this subject includes postalCode when a postal code is given.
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
			// A parse failure only adds the invalidX500 fragment; the collected message is thrown
			// further down.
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

		// The alias must be free in the key store; a taken alias adds the aliasExists fragment.
		if(keyStore != null) {
			keyStoreName = keyStore.getKeyStoreName();
			if (keyStoreName == null) {
				err.append(", " + pr2.getString("keyStoreNameNotSpecified"));
			} else{
				keystorekms = APIUtil.getKeyStore(APIUtil.getDataStore(), keyStore);
				// Check if alias exists for key store already
				KLMCertificate certificate = (alias == null) ? null : APIUtil.getDataStore().lookupCertificateByAlias(alias, keyStoreName);
				if (certificate != null) {
					err.append(", " + pr2.getString("aliasExists") + ":" + alias);
				}
			}
		}
		// Any collected problem is audited and thrown as CTGKM0525E text followed by the
		// fragments.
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
		if (klmDevice.getBaseDeviceFamily() == 3) {
			deviceTypeInstanceId = 3;
		} else {
			deviceTypeInstanceId = klmDevice.getInstanceId();
		} 

		TemplateService templateService = ServiceFactory.getTemplateService();

		KLMKeyTemplate keyTemplate = null;
		KLMCertificateTemplate certificateTemplate = null;

		// ECDSA takes the default certificate template with the EC key template; SPIKE types take
		// SPIKE templates; others the defaults.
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

		// The CCA flag decides the z/OS key size and the RSA branch below.
		boolean useCCA = checkCCAFlag();
		modifyKeyTemplateForZOS(keyStore, keyTemplate, useCCA);

		Date createDate = new Date();
		Date activateDate = createDate;

		// validity days after creation fills the deactivation slot of the template fill-in; it is
		// replaced later by the certificate's notAfter.
		Date destroyDate = new Date(createDate.getTime() + (validity * 24 * 60 * 60 * 1000L));
		KLMKey publicKey = APIUtil.fillInWithKeyTemplate(keyTemplate, createDate, activateDate, destroyDate);
		KLMKey privatekey = APIUtil.fillInWithKeyTemplate(keyTemplate, createDate, activateDate, destroyDate);
		KLMCertificate certificate = APIUtil.fillInWithCertTemplate(certificateTemplate, createDate, activateDate, destroyDate);

		if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName()) ||
				deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName() )) {
			certificate.setTrusted(KLMCertificate.NOT_TRUSTED);
		}

		// Call utility to generate certificate and private(key)
		PkSsCertificate PkSsCert=null;

		// The factory receives the RFC 2253 form of the subject.
		String x500str = x500.getRFC2253Name();
		int certvalidity = validity;
		Date startDate = createDate;
		// false goes into the argument position that other factory calls use for the critical
		// flag.
		boolean selfsign = false;
		Crypto crypto = null;

		String provider = "IBMJCE";
		// The key algorithm comes from the template for the IBMJCE provider, even on the CCA path.
		String keyAlgo = keyTemplate.getKeyAlg(provider);
		int keysize = keyTemplate.getKeysize();
		// keypair stays null except on the CCA path, so the factory generates the keys itself.
		KeyPair keypair = null;
		publicKey.setAlgorithm(keyAlgo);
		privatekey.setAlgorithm(keyAlgo);
		publicKey.setType(ObjectType.ObjectTypes.PUBLIC_KEY.name());
		privatekey.setType(ObjectType.ObjectTypes.PRIVATE_KEY.name());

		// The key length recorded is the template key size, after any z/OS adjustment.
		publicKey.setLength(keysize);
		privatekey.setLength(keysize);
		String keyType = null;
		boolean isSHA2 = getUseSHA2Flag();
		try {
			// EC algorithms sign with ECDSA; CCA uses RSA with a hardware key pair; otherwise the
			// factory generates an RSA pair. Each uses SHA-256 unless configured off.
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
				// The CCA path switches the provider and generates the key pair through the key
				// store's Crypto.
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

			// A factory rejection is audited with the key store location, or the name, and
			// wrapped.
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
		// The factory returns the private key, the public key and the certificate.
		PrivateKey key = PkSsCert.getKey();
		PublicKey pubKey = PkSsCert.getPublicKey();
		X509Certificate x509Cert = PkSsCert.getCertificate();

		crypto = new Crypto(keystorekms);
		debug.trace("klmapi", CLASS_NAME, "generateSelfSignedCertificate", 
				"generated certificate is  " + x509Cert.toString());
		char[] keyStorePwd = keystorekms.getKeyStorePwd();
		// All three objects take the certificate's notAfter as their deactivation date.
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
		// The private key is stored with the key store password.
		privatekey.setPassword(keyStorePwd);
		privatekey.setKeyMaterial(key);
		privatekey.setDeactivationDate(destroy); // Match cert's expiry date
		privatekey.setHashValue(crypto.calculateHashValue(key));
		privatekey.setKeyFormat(KeyFormat.PKCS8);

		
		certificate.setAlias(alias);
		certificate.setKeyStoreUuid(keystorekms.getKeyStoreUuid());
		certificate.setDeactivationDate(destroy);
		// The issuer and subject names come from the generated certificate's DN strings.
		certificate.setIssuerName(x509Cert.getIssuerDN().getName().toString());
		certificate.setSubjectName(x509Cert.getSubjectDN().getName().toString());
		certificate.setKeyStoreName(keystorekms.getKeyStoreName());
		certificate.setSerialNumber(x509Cert.getSerialNumber());
		certificate.setCertificateMaterial(x509Cert);

		Type type = new Type(new Type.TypeValue(Type.CertificateType.X509.ordinal()));
		certificate.setCertificateType(type);

		certificate.setDigitalSignatureAlgorithm(x509Cert.getSigAlgName());
		// The certificate records the template key algorithm and key size.
		certificate.setAlgorithm(keyAlgo);
		certificate.setLength(Integer.valueOf(keysize));
				// The hash is SHA-256 over the signature; digests follow for both keys and the DER
				// certificate.
				certificate.setHashValue(crypto.calculateHashValue(x509Cert.getSignature(),"SHA256"));

				APIUtil.recordDigest(publicKey.getKeyMaterial(), null, publicKey, null, keystorekms );
				APIUtil.recordDigest(privatekey.getKeyMaterial(), null, privatekey, null, keystorekms );
				try {
					byte[] certdigest = certificate.getCertificateMaterial().getEncoded();
					certificate.setCertificateLength(certdigest.length);
					APIUtil.recordDigest(null, certdigest, certificate, null, keystorekms);
				} catch (CertificateEncodingException e1) {
					debug.trace("klmapi", CLASS_NAME, "generateSelfSignedCertificate", e1);
					throw new KLMException(e1);
				}

				// UUIDs and links are set before the device type and before creation.
				linkObjects(certificate, privatekey, publicKey);
				if (deviceTypeInstanceId != -1) {
					publicKey.setDeviceType(deviceTypeInstanceId);
					privatekey.setDeviceType(deviceTypeInstanceId);
					certificate.setDeviceType(deviceTypeInstanceId);
				}
				debug.trace("KLMLOCKS", CLASS_NAME, "generateSelfSignedCertificate", "acquire locks");
				// Backup/restore read, then key/cert write, held only around the create call.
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

						// All three objects are created together; a duplicate becomes CTGKM0592E,
						// and other data store errors are wrapped.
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

				String keyStoreLocation = keystorekms.getKeyStoreLocation();
				if (keyStoreLocation == null) {
					keyStoreLocation = keystorekms.getKeyStoreName();
				}
				// The success audit uses the key store location, with message CTGKM0503I formatted
				// with the alias and key store name.
				auditSuccess("addKeyStoreEntry",
						pr2.getString("alias")+":"+alias,
						keyStoreLocation,
						pr.getFormattedString("CTGKM0503I", new Object[]{alias, keystorekms.getKeyStoreName()}));
				debug.exit("klmapi", CLASS_NAME, "generateSelfSignedCertificate"); 

	}


	@Override
	public List<KLMCertificate> getToBeExpiredCertificates(KLMUserSession userSession, int howManyDaysToExpire,
			String orderBy, Integer pageSize, String deviceType) throws KLMException {
		String methodName = "getToBeExpiredCertificates(KLMUserSession, int, String, Integer, String)";
		debug.entry("klmapi", CLASS_NAME, methodName);

		// Lists certificates expiring within howManyDaysToExpire days from now, for the device
		// types the session may list. A named device type needs list permission; otherwise every
		// accessible type is used, and null is returned when there are none.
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
		// The end of the window: now plus the given days. Example: 30 days gives now +
		// 2,592,000,000 ms.
		Date expiration = new Date(now.getTime() + (howManyDaysToExpire * 24 * 60 * 60 * 1000L));

		// Device type names are converted through getDeviceTypeList into the array the search
		// expects.
		String []devices = (String[]) APIUtil.getDeviceTypeList(allowedDeviceTypes).toArray(new String[0]);

		// The start date passed to the search is null.
		return APIUtil.getDataStore().searchToBeExpiredCertificates(null, expiration, orderBy, pageSize, 
				1000, devices);
	}

	@Override
	public List<KLMCertificate> getToBeExpiredCertificates(KLMUserSession userSession, int howManyDaysToExpire,
			String orderBy, Integer pageSize, String deviceType, int startIndex, int querySize,
			String sortField, Map<String, String> filterCriteria,
			boolean sortAscending, CountHolder pageTotal) throws KLMException {
		String methodName = "getToBeExpiredCertificates(KLMUserSession, int, String, Integer, String, int, String, Map, boolean, CountHolder )";
		debug.entry("klmapi", CLASS_NAME, methodName);

		// Same authorization as the unpaged variant; paging, sorting, filtering and the total
		// count are passed to the data store.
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
		// The same end date calculation: days times 86,400,000 ms after now.
		Date expiration = new Date(now.getTime() + (howManyDaysToExpire * 24 * 60 * 60 * 1000L));

		String []devices = (String[]) APIUtil.getDeviceTypeList(allowedDeviceTypes).toArray(new String[0]);

		return APIUtil.getDataStore().searchToBeExpiredCertificates(null, expiration, orderBy, pageSize, 
				querySize, devices, startIndex, sortField, filterCriteria, sortAscending, pageTotal);
	}
	

	/*
	 * Certificate operations: lookups of certificates that are about to expire,
	 * searches for certificates that have a private key, filtered searches,
	 * device reference counts and retrieval of private key templates.
	 */


	@Override
	public List<KLMCertificate> getToBeExpiredCertificates(
			KLMUserSession clientUserSession, int days, String deviceId,
			Integer instanceId, String passedDeviceTypes[]) throws KLMException {
		debug.entry("klmapi", CLASS_NAME,
				"getToBeExpiredCertificates(KLMUserSession, int, String, Integer, String)");

		// Variant that takes device type names as an array; each named type needs list permission
		// on its own.
		Collection<String> authorizedDevTypes = new ArrayList<String>();
		if (passedDeviceTypes != null) {
			for (int j = 0; j < passedDeviceTypes.length; j++) {
				// CHECK LIST PERMISSION:
				KLMDeviceType devType = new KLMDeviceType();
				devType.setName(passedDeviceTypes[j]);
				KLMDeviceTypeObject dto = new KLMDeviceTypeObject(devType);
				authService.checkPermission(clientUserSession,
						KLMOperation.Certificate_List, dto);
				authorizedDevTypes.add(passedDeviceTypes[j]);
				// [~ check for list permission]
			}
		} else {
			// CHECK LIST PERMISSION:
			Collection<KLMDeviceTypeObject> authorizedResources = authService
					.getAccessibleResources(clientUserSession,
							KLMOperation.Certificate_List);
			// No accessible device types returns null.
			if (authorizedResources == null || authorizedResources.isEmpty()) {
				return null;
			}
			for (Iterator<KLMDeviceTypeObject> iterator = authorizedResources
					.iterator(); iterator.hasNext();) {
				KLMDeviceTypeObject dto = iterator.next();
				authorizedDevTypes.add(dto.getDeviceType().getName());
			}
			// [~ check for list permission]
		}

		Date from = new Date();
		// The search window ends days after now; deviceId and instanceId are passed to the search
		// unchanged.
		Date to = new Date(from.getTime() + days * 24 * 60 * 60 * 1000L);
		String[] deviceTypes = (String[]) APIUtil.getDeviceTypeList(authorizedDevTypes)
				.toArray(new String[0]);
		List<KLMCertificate> searchToBeExpiredCertificates = APIUtil.getDataStore()
				.searchToBeExpiredCertificates(null, to, deviceId, instanceId,
						1000, deviceTypes);
		return searchToBeExpiredCertificates;
	}

	@Override
	public List<KLMCertificate> getToBeExpiredCertificates(
			KLMUserSession clientUserSession, int days, String deviceId,
			Integer instanceId, String passedDeviceTypes[], int start, int limit,
			String sort, Map<String, String> filterMap, boolean descending,
			CountHolder ch) throws KLMException {

		debug.entry("klmapi", CLASS_NAME,
				"getToBeExpiredCertificates(KLMUserSession, int, String, Integer, String)");

		// Paged variant of the array form; start, limit, sort, filter, order flag and CountHolder
		// go to the data store unchanged.
		Collection<String> authorizedDevTypes = new ArrayList<String>();
		if (passedDeviceTypes != null) {
			for (int j = 0; j < passedDeviceTypes.length; j++) {
				// CHECK LIST PERMISSION:
				KLMDeviceType devType = new KLMDeviceType();
				devType.setName(passedDeviceTypes[j]);
				KLMDeviceTypeObject dto = new KLMDeviceTypeObject(devType);
				authService.checkPermission(clientUserSession,
						KLMOperation.Certificate_List, dto);
				authorizedDevTypes.add(passedDeviceTypes[j]);
				// [~ check for list permission]
			}
		} else {
			// CHECK LIST PERMISSION:
			Collection<KLMDeviceTypeObject> authorizedResources = authService
					.getAccessibleResources(clientUserSession,
							KLMOperation.Certificate_List);
			if (authorizedResources == null || authorizedResources.isEmpty()) {
				return null;
			}
			for (Iterator<KLMDeviceTypeObject> iterator = authorizedResources
					.iterator(); iterator.hasNext();) {
				KLMDeviceTypeObject dto = iterator.next();
				authorizedDevTypes.add(dto.getDeviceType().getName());
			}
			// [~ check for list permission]
		}

		Date from = new Date();
		Date to = new Date(from.getTime() + days * 24 * 60 * 60 * 1000L);
		String[] deviceTypes = (String[]) APIUtil.getDeviceTypeList(authorizedDevTypes)
				.toArray(new String[0]);
		List<KLMCertificate> searchToBeExpiredCertificates = APIUtil.getDataStore()
				.searchToBeExpiredCertificates(null, to, deviceId, instanceId,
						limit, deviceTypes, start, sort, filterMap, descending,
						ch);
		return searchToBeExpiredCertificates;
	}

	@Override
	public Collection<KLMCertificate> searchCertificatesWithPrivateKey(
			KLMUserSession clientUserSession, KLMCertificate certTemplate)
			throws KLMException {
		debug.entry("klmapi", CLASS_NAME,
				"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)");
		// Without a UUID in the template, device types are authorized or filled as in the other
		// searches. With a UUID, the search runs first and list permission is checked on each
		// device type of the first result.
		if (certTemplate.getUUID() == null) {
			List<Integer> devId = certTemplate.getDeviceTypes();
			if (devId == null || devId.isEmpty()) {
				debug.trace("klmapi",
						CLASS_NAME,
						"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
						"device type is not set");
				Collection<KLMDeviceTypeObject> accessibleDevices = authService
						.getAccessibleResources(clientUserSession,
								KLMOperation.Certificate_List);
				debug.trace(
						"klmapi",
						CLASS_NAME,
						"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
						"get the list of accessible device types "
								+ accessibleDevices);
				// No accessible device types returns null.
				if (accessibleDevices == null || accessibleDevices.isEmpty()) {
					return null;
				}
				devId = new ArrayList<Integer>();

				for (KLMDeviceTypeObject dto : accessibleDevices) {
					devId.add(dto.getDeviceType().getInstanceId());
				}
				debug.trace(
						"klmapi",
						CLASS_NAME,
						"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
						"set device types in cert template " + devId);

			} else {
				for (Iterator<Integer> iterator = devId.iterator(); iterator
						.hasNext();) {
					Integer dt = iterator.next();
					KLMDeviceType devType = new KLMDeviceType();
					devType.setInstanceId(dt);
					KLMDeviceTypeObject dto = new KLMDeviceTypeObject(devType);
					authService.checkPermission(clientUserSession,
							KLMOperation.Certificate_List, dto);
				}
			}
			// The template's device types are replaced in place with the normalized list.
			certTemplate.setDeviceTypes(APIUtil.getDeviceTypeIntList(devId));
		}
		try {
			Collection<KLMCertificate> certs = APIUtil.getDataStore()
					.searchCertificatesMetaWithPrivateKey(certTemplate, null);
			if (certs == null) {
				certs = new ArrayList<KLMCertificate>(0);
			}
			// A UUID search with no result needs destroyed-object list permission; a first result
			// with no device types needs no check.
			if (certTemplate.getUUID() != null) {
				if (certs != null && !certs.isEmpty()) {
					KLMCertificate tmpCert = certs.iterator().next();
					List<Integer> devId = tmpCert.getDeviceTypes();
					if (devId != null && !devId.isEmpty()) {
						for (Iterator<Integer> iterator = devId.iterator(); iterator
								.hasNext();) {
							int dt = iterator.next();
							KLMDeviceType devType = new KLMDeviceType();
							devType.setInstanceId(dt);
							KLMDeviceTypeObject dto = new KLMDeviceTypeObject(
									devType);
							authService.checkPermission(clientUserSession,
									KLMOperation.Certificate_List, dto);
						}
					}
				} else {
					debug.trace("klmapi",
							CLASS_NAME,
							"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
							"this KLMCert has no device type");
					authService.checkPermission(clientUserSession,
							KLMOperation.DestroyedObj_List, null);
				}
			}
			return certs;
		} catch (TklmDataStoreException d) {
			debug.trace("klmapi", CLASS_NAME,
					"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
					d);
			throw d;
		} finally {
			debug.exit("klmapi", CLASS_NAME,
					"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)");
		}
	}

	@Override
	public Collection<KLMCertificate> searchCertificatesWithPrivateKey(
			KLMUserSession clientUserSession, KLMCertificate certTemplate, int begin, int limit)
			throws KLMException {
		debug.entry("klmapi", CLASS_NAME,
				"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)");
		// Paged form of the same logic; begin and limit go to the data store unchanged.
		if (certTemplate.getUUID() == null) {
			List<Integer> devId = certTemplate.getDeviceTypes();
			if (devId == null || devId.isEmpty()) {
				debug.trace("klmapi",
						CLASS_NAME,
						"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
						"device type is not set");
				Collection<KLMDeviceTypeObject> accessibleDevices = authService
						.getAccessibleResources(clientUserSession,
								KLMOperation.Certificate_List);
				debug.trace(
						"klmapi",
						CLASS_NAME,
						"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
						"get the list of accessible device types "
								+ accessibleDevices);
				if (accessibleDevices == null || accessibleDevices.isEmpty()) {
					return null;
				}
				devId = new ArrayList<Integer>();

				for (KLMDeviceTypeObject dto : accessibleDevices) {
					devId.add(dto.getDeviceType().getInstanceId());
				}
				debug.trace(
						"klmapi",
						CLASS_NAME,
						"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
						"set device types in cert template " + devId);

			} else {
				for (Iterator<Integer> iterator = devId.iterator(); iterator
						.hasNext();) {
					Integer dt = iterator.next();
					KLMDeviceType devType = new KLMDeviceType();
					devType.setInstanceId(dt);
					KLMDeviceTypeObject dto = new KLMDeviceTypeObject(devType);
					authService.checkPermission(clientUserSession,
							KLMOperation.Certificate_List, dto);
				}
			}
			certTemplate.setDeviceTypes(APIUtil.getDeviceTypeIntList(devId));
		}
		try {
			Collection<KLMCertificate> certs = APIUtil.getDataStore()
					.searchCertificatesMetaWithPrivateKey(certTemplate, null, begin, limit);
			if (certs == null) {
				certs = new ArrayList<KLMCertificate>(0);
			}
			if (certTemplate.getUUID() != null) {
				if (certs != null && !certs.isEmpty()) {
					KLMCertificate tmpCert = certs.iterator().next();
					List<Integer> devId = tmpCert.getDeviceTypes();
					if (devId != null && !devId.isEmpty()) {
						for (Iterator<Integer> iterator = devId.iterator(); iterator
								.hasNext();) {
							int dt = iterator.next();
							KLMDeviceType devType = new KLMDeviceType();
							devType.setInstanceId(dt);
							KLMDeviceTypeObject dto = new KLMDeviceTypeObject(
									devType);
							authService.checkPermission(clientUserSession,
									KLMOperation.Certificate_List, dto);
						}
					}
				} else {
					debug.trace("klmapi",
							CLASS_NAME,
							"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
							"this KLMCert has no device type");
					authService.checkPermission(clientUserSession,
							KLMOperation.DestroyedObj_List, null);
				}
			}
			return certs;
		} catch (TklmDataStoreException d) {
			debug.trace("klmapi", CLASS_NAME,
					"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
					d);
			throw d;
		} finally {
			debug.exit("klmapi", CLASS_NAME,
					"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)");
		}
	}

	@Override
	public Collection<KLMCertificate> searchCertificatesWithPrivateKey(
			KLMUserSession clientUserSession, KLMCertificate certTemplate, int begin, int count,
			String sort, Map<String, String> filter, boolean descending, CountHolder ch) throws KLMException {
		debug.entry("klmapi", CLASS_NAME,
				"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)");
		// Sorted, filtered and counted form of the same logic; authorization is unchanged.
		if (certTemplate.getUUID() == null) {
			List<Integer> devId = certTemplate.getDeviceTypes();
			if (devId == null || devId.isEmpty()) {
				debug.trace("klmapi",
						CLASS_NAME,
						"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
						"device type is not set");
				Collection<KLMDeviceTypeObject> accessibleDevices = authService
						.getAccessibleResources(clientUserSession,
								KLMOperation.Certificate_List);
				debug.trace(
						"klmapi",
						CLASS_NAME,
						"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
						"get the list of accessible device types "
								+ accessibleDevices);
				if (accessibleDevices == null || accessibleDevices.isEmpty()) {
					return null;
				}
				devId = new ArrayList<Integer>();

				for (KLMDeviceTypeObject dto : accessibleDevices) {
					devId.add(dto.getDeviceType().getInstanceId());
				}
				debug.trace(
						"klmapi",
						CLASS_NAME,
						"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
						"set device types in cert template " + devId);

			} else {
				for (Iterator<Integer> iterator = devId.iterator(); iterator
						.hasNext();) {
					Integer dt = iterator.next();
					KLMDeviceType devType = new KLMDeviceType();
					devType.setInstanceId(dt);
					KLMDeviceTypeObject dto = new KLMDeviceTypeObject(devType);
					authService.checkPermission(clientUserSession,
							KLMOperation.Certificate_List, dto);
				}
			}
			certTemplate.setDeviceTypes(APIUtil.getDeviceTypeIntList(devId));
		}
		try {
			Collection<KLMCertificate> certs = APIUtil.getDataStore()
					.searchCertificatesMetaWithPrivateKey(certTemplate, null, begin, count, sort, filter, descending, ch);
			if (certs == null) {
				certs = new ArrayList<KLMCertificate>(0);
			}
			if (certTemplate.getUUID() != null) {
				if (certs != null && !certs.isEmpty()) {
					KLMCertificate tmpCert = certs.iterator().next();
					List<Integer> devId = tmpCert.getDeviceTypes();
					if (devId != null && !devId.isEmpty()) {
						for (Iterator<Integer> iterator = devId.iterator(); iterator
								.hasNext();) {
							int dt = iterator.next();
							KLMDeviceType devType = new KLMDeviceType();
							devType.setInstanceId(dt);
							KLMDeviceTypeObject dto = new KLMDeviceTypeObject(
									devType);
							authService.checkPermission(clientUserSession,
									KLMOperation.Certificate_List, dto);
						}
					}
				} else {
					debug.trace("klmapi",
							CLASS_NAME,
							"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
							"this KLMCert has no device type");
					authService.checkPermission(clientUserSession,
							KLMOperation.DestroyedObj_List, null);
				}
			}
			return certs;
		} catch (TklmDataStoreException d) {
			debug.trace("klmapi", CLASS_NAME,
					"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
					d);
			throw d;
		} finally {
			debug.exit("klmapi", CLASS_NAME,
					"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)");
		}
	}

	@Override
	public Collection<KLMCertificate> searchByFilter(
			KLMUserSession clientUserSession, TklmSearchParameters filterObject)
			throws KLMException {
		debug.entry("klmapi", CLASS_NAME,
				"searchByFilter()");
		// List permission is checked with no device type, then the filter search result is
		// returned unchanged.
		authService.checkPermission(clientUserSession,
				KLMOperation.Certificate_List, null);
		try {
			return APIUtil.getDataStore().searchCertificatesByFilter(
					filterObject);
		} catch (KLMException klme) {
			debug.exit("klmapi", CLASS_NAME,
					"searchByFilter", "Error searching for certificates: "
							+ klme.getMessage());
			throw klme;
		} finally {
			debug.exit("klmapi", CLASS_NAME,
					"searchByFilter()");
		}
	}

	@Override
	public int countDevicesReferencingCert(KLMUserSession clientUserSession,
			KLMCertificate certTemplate) throws KLMException {
		debug.entry("klmapi", CLASS_NAME,
				"countDevicesReferencingCert()");
		// Needs CountReference permission.
		authService.checkPermission(clientUserSession,
				KLMOperation.CountReference, null);
		try {
			int searchResult = 0;
			// certUUID holds the template's alias; together with the primary device type it
			// identifies the certificate to count.
			String certUUID = certTemplate.getAlias();
			debug.trace("klmapi", CLASS_NAME,
					"countDevicesReferencingCert", "certUUID: " + certUUID);
			int devTypeID = certTemplate.getDeviceType();
			debug.trace("klmapi", CLASS_NAME,
					"countDevicesReferencingCert", "devTypeID: " + devTypeID);
			searchResult = APIUtil.getDataStore()
					.countDevicesReferencingCertificate(certUUID, devTypeID);
			debug.trace("klmapi", CLASS_NAME,
					"countDevicesReferencingCert", "result from DAO: "
							+ searchResult);
			return searchResult;
		} catch (KLMException klme) {
			debug.exit("klmapi", CLASS_NAME,
					"countDevicesReferencingCert",
					"Error searching devices for certificates: "
							+ klme.getMessage());
			throw klme;
		} finally {
			debug.exit("klmapi", CLASS_NAME,
					"countDevicesReferencingCert()");
		}
	}

	@Override
	public void createKeyStoreEntryMetaData(String fullKeystorePath,
			String strAlias, String strType, String strMetdaData)
			throws KLMException {
		debug.entry("klmapi", CLASS_NAME,
				"createKeyStoreEntryMetaData");
	}

	private KLMTemplate[] getPrivateKeyTemplates(String usage)
			throws KLMException {
		APIUtil.validatePrivateKeyUsage(usage);
		// Validates the private key usage, then returns the default key template at index 0 and
		// the default certificate template at index 1; the usage doesn't change the choice.
		KLMTemplate[] templates = new KLMTemplate[2];
		// Load the default key and certificate metadata templates
		KLMTemplate klmKeyTemplate;
		KLMTemplate klmCertTemplate;
		TemplateService ts = ServiceFactory.getTemplateService();

		klmKeyTemplate = (KLMKeyTemplate) ts
				.getTemplate("KLM_KEY_METADATA_DEFAULTS");
		templates[0] = klmKeyTemplate;

		klmCertTemplate = (KLMCertificateTemplate) ts
				.getTemplate("KLM_CERTIFICATE_METADATA_DEFAULTS");
		templates[1] = klmCertTemplate;

		return templates;
	}



    /**
     * Register a new pending KLMClientCertificate with the key store.
     *
     *
     * @param session  The KLMUserSession of the current operation
     * @param cert  The pending certificate
     *
     * @return The UUID of the certificate added or null if no certificate was added
     *
     * @exception KLMException if the certificate cannot be added
     */
    @Override 
    public String addPendingClientCert(KLMUserSession session, KLMClientCertificate cert)
            throws KLMException {
        final String METHOD_NAME = "addPendingClientCert";
        debug.entry("klmapi", CLASS_NAME, METHOD_NAME);

        // The usage is fixed to SSLClient, and the Config permission is checked against it.
        KLMDeviceType deviceType = APIUtil.validateCertUsage(KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName());
        KLMDeviceTypeObject dto = new KLMDeviceTypeObject(deviceType);
        this.authService.checkPermission(session, KLMOperation.Config, dto);

        try {
            if (cert == null) {
                throw new KLMException("CTGKM0522E");
            }

            KLMClientCertificate newClientKLMcert = new KLMClientCertificate();
            TemplateService templateService = ServiceFactory.getTemplateService();

            X509Certificate x509Cert = cert.getCertificate();
            String keyStoreName = null;
            // enableClientCertPush must be "true", ignoring case, for pending certificates to be
            // accepted.
            String enableClientCerts = "False";
            Config config = null;
            int maxPending;

            // Any configuration failure, including a maxPendingClientCerts value that isn't a
            // number, becomes KLMConfigException CTGKM0602E with the key store name token.
            try {
                config = Config.getInstance("com.ibm.tklm.common.config.ConfigImpl");
                config.init();
                keyStoreName = (String) config
                           .get("config.keystore.name");
                // get enableClientCertPush and maxPendingClientCerts.
                enableClientCerts = (String) config.get("enableClientCertPush");
                String maxPendingClientCerts = (String) config.get("maxPendingClientCerts");
                if (maxPendingClientCerts != null) {                								   
                	 maxPending = Integer.parseInt( maxPendingClientCerts);    // throws NFE
                }  else {
                  // The default limit is 100 pending certificates.
                  maxPending = 100;   // default value
                }                
               
            } catch (Exception e) {
            	String[] tokens = { "config.keystore.name"};
                throw new KLMConfigException("CTGKM0602E",
                        tokens, e);
            }
            
            // throw if enableClientCertPush disabled.
            if (enableClientCerts == null || !enableClientCerts.equalsIgnoreCase("true")) {
                throw new KLMException("CTGKM2300E", new Object[] {});         	
            }
            // reject maxPending outside 1..999.
            if (maxPending <= 0 || maxPending > 999) {
                throw new KLMException("CTGKM2311E", new Object[] {maxPending});
            }
            
                        
            DataStoreLocal dataStore = APIUtil.getDataStore();

            // count existing pending client certs.
            newClientKLMcert.setClientPending(true);
            // With the limit at 100, the request is refused once 100 pending certificates exist.
            Collection<? extends KLMCertificate> pendingClientCerts = dataStore.searchClientCertificatesMeta(newClientKLMcert);
            if (pendingClientCerts != null && !pendingClientCerts.isEmpty()) {
                if (pendingClientCerts.size() >= maxPending) {
                    throw new KLMException("CTGKM2301E", new Object[] {});             	
                }
            }

            KLMKeyStore ks = null;
         	// A missing key store name only causes a trace; the certificate is then stored without
         	// key store fields.
         	if (keyStoreName != null) {
        		ks = APIUtil.getDataStore().getKeyStoreMeta(keyStoreName);
         	} else {
		        debug.trace("klmapi", CLASS_NAME, METHOD_NAME,  "Keystore is null");
         	}            

            if (x509Cert == null) {
                throw new KLMException("CTGKM2302E", new Object[] {});             	
            }
            
            Date startDate = x509Cert.getNotBefore();
            Date endDate = x509Cert.getNotAfter();
            Date registerDate = new Date();
            
            // These fields make newClientKLMcert the template for the duplicate search below,
            // together with clientPending set earlier.
            newClientKLMcert.setSubjectName(x509Cert.getSubjectX500Principal()
                    .getName());
            newClientKLMcert.setIssuerName(x509Cert.getIssuerX500Principal()
                    .getName());
            newClientKLMcert.setSerialNumber(x509Cert.getSerialNumber());
            

            Crypto crypto = new Crypto();
            String hashAlg = "SHA256";
            byte[] hash = crypto.calculateHashValue(x509Cert.getSignature(),
                    hashAlg);

            newClientKLMcert.setHashValue(hash);

            newClientKLMcert.setTrusted(KLMCertificate.NOT_TRUSTED);
            boolean exists = false;
            KLMDeviceType dType = null;
            

            // set deviceType
            if (cert.getDeviceType() < 0) {
                // A negative device type in the request means the SSLClient device type.
                dType = dataStore
                        .lookupDeviceType(KLMDeviceType.DefaultDeviceType.SSLClient
                                .getDeviceTypeName());
            } else {
                dType = dataStore.lookupDeviceType(cert.getDeviceType());
            }
            // An unknown device type raises CTGKM0520E, naming either SSLClient or the requested
            // ID.
            if (dType != null) {
               exists = true;
            } else {
            	if (cert.getDeviceType() < 0) {
                    throw new KLMException("CTGKM0520E",
                            new Object[] { KLMDeviceType.DefaultDeviceType.SSLClient
                                    .getDeviceTypeName() });
                } else {
                    throw new KLMException("CTGKM0520E",
                            new Object[] { cert.getDeviceType() });
                }
            }
            if (exists && dType != null) {
                newClientKLMcert.setDeviceType(dType.getInstanceId());
            }

            // reject a certificate that is already pending
            if (exists && dType != null) {
                // A match on subject, issuer, serial, hash and device type means this certificate
                // is already pending; CTGKM2303E is raised.
                try {
                    Collection<? extends KLMCertificate> clientCerts = dataStore.searchClientCertificatesMeta(newClientKLMcert); 
                    if (clientCerts != null && !clientCerts.isEmpty()) {
                        throw new KLMException(
                                "CTGKM2303E",
                                new Object[] {});
                    }
                } catch (TklmDataStoreException te) {
                    debug
                            .trace("klmapi", CLASS_NAME, METHOD_NAME,
                                    te);
                    throw te;
                }
            }
 
            KLMCertificateTemplate template = (KLMCertificateTemplate) templateService
                    .getTemplate("KLM_CERTIFICATE_METADATA_DEFAULTS");

            // The search template is discarded; the stored object is rebuilt from the default
            // template, and every field is set again below.
            newClientKLMcert = APIUtil.fillInWithClientCertTemplate(template, registerDate, registerDate, endDate);

            if (dType == null) {
                throw new KLMException("CTGKM0520E",
                        new Object[] { KLMDeviceType.DefaultDeviceType.SSLClient
                                .getDeviceTypeName() });
            } else {
                newClientKLMcert.setDeviceType(dType.getInstanceId());
            }

            newClientKLMcert.setSubjectName(x509Cert.getSubjectX500Principal()
                    .getName());
            newClientKLMcert.setIssuerName(x509Cert.getIssuerX500Principal()
                    .getName());
            newClientKLMcert.setSerialNumber(x509Cert.getSerialNumber());
            newClientKLMcert.setHashValue((new Crypto()).calculateHashValue(x509Cert.getSignature(), "SHA256"));
            newClientKLMcert.setTrusted(KLMCertificate.NOT_TRUSTED);
            if (ks != null) {
                newClientKLMcert.setKeyStoreUuid(ks.getKeyStoreUuid());
                newClientKLMcert.setKeyStoreName(ks.getKeyStoreName());
            }

            debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
                    "Client Certificate to add pending: \n" + x509Cert.toString());

            // Activation and deactivation come from the certificate; the pending date is the
            // registration time.
            newClientKLMcert.setActivationDate(startDate);
            newClientKLMcert.setDeactivationDate(endDate);
            newClientKLMcert.setCertificateMaterial(x509Cert);
            newClientKLMcert.setPendingDate(registerDate);
            newClientKLMcert.setDigitalSignatureAlgorithm(x509Cert
                    .getSigAlgName());
            // Computing usage mask. This is derived from the x509Cert material
            UsageMask mask = TKLMUtil.computeUsageMask(x509Cert);

            // The usage mask is derived from the certificate's extensions when it has any.
            if (mask != null) {
                newClientKLMcert.setUsageMask(mask);
            }

            KLMCertificate klmCert = null;

            try {
                // The certificate length is the DER size; an encoding failure is wrapped.
                newClientKLMcert.setCertificateLength(Integer.valueOf(x509Cert
                        .getEncoded().length));
            } catch (CertificateEncodingException e) {
                debug.trace("klmapi", CLASS_NAME, METHOD_NAME, e);
                throw new KLMException(e);
            }

            klmCert = newClientKLMcert;

            debug.trace("KLMLOCKS", CLASS_NAME, METHOD_NAME, "acquire locks");
            // Backup/restore read, then key/cert write, around the create call.
            KLMLock.tryLocks(new KLMLock[] { KLMLock.backupRestoreReadLock,
                    KLMLock.keyCertWriteLock });
            try {
                debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
                        "klmcert (incomplete) ="  + newClientKLMcert.getSubjectName());
                // A creation failure is audited with the subject name and rethrown; the outer
                // catch audits it once more.
                klmCert = APIUtil.getKMIPDataStore()
                        .createCertificate(klmCert);
                auditSuccess("createCertificateMetaData", x509Cert
                        .getSubjectX500Principal().getName(), null);
            } catch (KLMException e) {
                debug.trace("klmapi", CLASS_NAME, METHOD_NAME, e);
                auditFailure("createCertificateMetaData", x509Cert
                        .getSubjectX500Principal().getName(), null, e);
                throw e;
            } finally {
                KLMLock.unlock(new KLMLock[] { KLMLock.keyCertWriteLock,
                        KLMLock.backupRestoreReadLock });
            }
            debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
                    "create certificate entry in database: "
                            + klmCert);
            
            // The UUID of the created certificate is returned; null only if creation returned
            // nothing.
            if (klmCert == null) {
                return null;
            } else {
                debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
                        "successfully imported certificate, uuid=" + klmCert.getUUID());
                return klmCert.getUUID();
            }
        } catch (KLMException e) {
            debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "Exception: " + e.getMessage(), e);
            auditFailure("createCertificateMetaData", null, null, e);
            throw e;
        } finally {
            debug.exit("klmapi", CLASS_NAME, METHOD_NAME);
        }
    }


	private String chooseAnCertAlias(Name name, KLMUserSession klmUserSession, KLMKeyStore ks) throws KLMException {
		
		// Picks an alias for a KMIP-created certificate: the first name value if no certificate in
		// ks uses it, otherwise aliases generated from the session by AliasHelper until one is
		// unused.
		String alias = null;
		DuplicateNameException dupException = null;


		if (name != null) {
			
    		// Only the first value of the name attribute is considered.
    		IndexedAttributeValue iav = (IndexedAttributeValue) name.getIterator().next();
			alias = ((Name.NameValue) iav.getAVI()).getName();
            
			// A requested name already in use is audited as a duplicate, then replaced by a
			// generated alias.
			if(APIUtil.getDataStore().lookupCertificateByAlias(alias, ks.getKeyStoreName()) != null) {
				debug.trace(
							"klmapi",
							CLASS_NAME,
							"chooseAnCertAlias",
							"alias from Name " + alias + " in use already");
				dupException = createDNEAndAudit(alias, ks);
				alias = null;
			}
		}
		while (alias == null) {
			// Each generated alias that collides is audited as well; the first duplicate exception
			// is kept for the error message.
			alias = AliasHelper.klmUserSessionToKeyAlias(klmUserSession, null);
            if(APIUtil.getDataStore().lookupCertificateByAlias(alias, ks.getKeyStoreName()) != null) {
    			debug.trace(
    						"klmapi",
    						CLASS_NAME,
    						"chooseAnCertAlias",
    						"random alias " + alias + " in use already");
	            DuplicateNameException de = createDNEAndAudit(alias, ks);
	            if (dupException == null)
	            	dupException = de;
	            alias = null;
            } else {
            	break;
            }
		}
		if (alias == null) {
			throw (new InvalidFieldException(dupException.getMessageID(), dupException.getTokens()));
		}
		
		return alias;
	}
	
	private DuplicateNameException createDNEAndAudit(String alias, KLMKeyStore ks) {
		// Builds a DuplicateNameException naming the alias, with the object type text from
		// CTGKM0733I, and audits it as an addKeyStoreEntry failure. The exception is returned to
		// the caller, not thrown.
		DuplicateNameException e = new DuplicateNameException();
        e.setObjectName(alias);
        e.setObjectType(new KLMException("CTGKM0733I").getLocalizedMessage());
		APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", alias,
				ks.getKeyStoreName(), e);
		return e;
	}

	protected void linkObjects(KLMCertificate cert, KLMKey prvKey, KLMKey puKey) {
		// Assigns missing UUIDs and adds links. Public and private keys link to each other when
		// prvKey is given, and the public key and certificate always link to each other. Runs
		// before the objects are stored, so the links carry the UUIDs they will be stored under.
		UUIDFactory uuidFactory = UUIDFactory.getInstance();

		String certID = null;
		String prvKeyID = null;
		String puKeyID = null;

		certID = cert.getUUID();
		if (certID == null) {
			certID = uuidFactory.createUUID("CERTIFICATE");
			cert.setUUID(certID);
		}
		puKeyID = puKey.getUUID();
		if (puKeyID == null) {
			puKeyID = uuidFactory.createUUID("KEY");
			puKey.setUUID(puKeyID);
		}

		// Without a private key, as in certificate import, only the certificate and public key are
		// linked.
		if (prvKey != null) {
			prvKeyID = prvKey.getUUID();
			if (prvKeyID == null) {
				prvKeyID = uuidFactory.createUUID("KEY");
				prvKey.setUUID(prvKeyID);
			}
			// set link between private and public key objects
			Link privToPubLink = new Link((Integer) null, new Link.LinkValue(
					LinkType.PRIVATE_KEY.toString(), prvKeyID));
			puKey.addLink(privToPubLink);

			Link pubToPrivLink = new Link((Integer) null, new Link.LinkValue(
					LinkType.PUBLIC_KEY.toString(), puKeyID));
			prvKey.addLink(pubToPrivLink);
		}
		// set link between key and cert objects
		Link pubKeyToCertLink = new Link((Integer) null, new Link.LinkValue(
				LinkType.CERTIFICATE.toString(), certID));
		// The certificate gets no direct link to the private key; the private key is reached
		// through the public key.
		puKey.addLink(pubKeyToCertLink);

		Link certToPubKeyLink = new Link((Integer) null, new Link.LinkValue(
				LinkType.PUBLIC_KEY.toString(), puKeyID));
		cert.addLink(certToPubKeyLink);
	}
}
