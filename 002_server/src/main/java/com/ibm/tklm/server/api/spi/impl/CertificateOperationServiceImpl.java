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

/*
* CertificateOperationServiceImpl is the implementation of the certificate
* operation services.
*/
public class CertificateOperationServiceImpl extends
		CertificateOperationServiceSpi {

	private static final String EXCPT_INTERNAL_DB_ERROR = "CTGKM0506E";
	private static final String EXCPT_INVALID_PARAMETERS = "CTGKM0525E";

	private static final String CLASS_NAME = CertificateOperationServiceImpl.class
			.getName();
	private static KMSDebug debug = APIUtil.getDebug();
	private static Audit audit = APIUtil.getAudit();
	private static final APIUtil util = new APIUtil();
	private static PropertyResource pr = new PropertyResource(
			"com.ibm.tklm.messages.");
	private static PropertyResource pr2 = new PropertyResource(
			"i18n.admin.cli.");

	private AuthorizationService authService = ServiceFactory
			.getAuthorizationService();
	
	private static final String beginCert = "-----BEGIN CERTIFICATE-----";
	private static final String endCert = "-----END CERTIFICATE-----";

	private static final String GENERIC_DEVICE_GROUP = KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName();
	
	 private static final String SPIKE_KEY_ALGO = "EC";
	
	private static final long NUM_MILLISECS_IN_DAY = 1000 * 3600 * 24;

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
		String subjectDN = null;
		String subjectName=klmCert.getSubjectName();
		X500Name name = null;
		try {
			name = new X500Name(klmCert.getSubjectName());

			debug.trace("klmapi", CLASS_NAME, "generateCertRequestData",
					"X500name="+name.toString());

			// Only the common name stays in subjectName; the other RDNs go into subjectDN below.
			subjectName="CN="+name.getCommonName();			
			
			// The loop runs from index size()-2 down to 0, so the RDN at index size()-1, taken
			// here as the CN, never enters this string. The CN is passed separately as
			// subjectName.
			StringBuffer buffer = new StringBuffer(128);
			// disregard the CN component
			for (int i = name.size() - 2; i >= 0; i--) {


				String rdn = name.getRDN(i).toString();
				
				// Skip the POSTALCODE (zip code) component of the subject DN
				if (rdn.startsWith("POSTALCODE=")) {
					debug.trace("klmapi", CLASS_NAME, "generateCertRequestData",
							"Ignoring subject DN POSTALCODE/ZIPCODE component \""
									+ rdn + "\"");
				} else {
					buffer.append(rdn);
					// A comma is appended after every kept RDN except the one at index 0, giving
					// "OU=a,O=b,C=c" ordering from the loop.
					if (i != 0) {
						buffer.append(',');
					}
				}
			}
			debug.trace("klmapi", CLASS_NAME, "generateCertRequestData",
					"non-subject DN string="+buffer);

			subjectDN=buffer.toString();
		} catch (IOException e) {
			debug.trace("klmapi", CLASS_NAME, "getSubjectName",
					"Error converting subjectName \"" + subjectName
							+ "\" to DN", e);
			throw new KLMException("CTGKM0517E");

		}

		// A subject holding only a CN, or only a CN and a postal code, yields "" here. It is
		// turned into null so the request factory receives no DN at all instead of an empty one.
		if (subjectDN != null && subjectDN.length() == 0) {
			subjectDN = null;
		}

		int keyLength=publicKey.getLength();
	    // Integer division drops partial days: a deactivation 36 hours after notBefore gives 1
	    // day.
	    int numValidDays = (int)(( klmCert.getDeactivationDate().getTime() - notBefore.getTime() ) / NUM_MILLISECS_IN_DAY);
		boolean critical = false;
		List<String> kUsage = null;
		List<String> xkUsage = null;
		List<String> subjectAltName = null;
		String netscaler_pu = null;
		String netscaler_pr = null;

		// The flag picks the SHA-256 family of signature algorithms over SHA-1 in every branch.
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

			// Any algorithm name starting with "EC", including "ECDSA" set by setUpKeyValues,
			// takes the elliptic-curve path. Everything else is treated as RSA.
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
				// The provider is set before newCertRequest so the CCA request goes through
				// IBMJCECCA. Only this branch hands over the caller's keyPair.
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

			pkcs10CertReq = eeCertTxn.getPKCS10CertReq();
			// Both KLMKey objects get the generated key material before newSsCert runs, because
			// newSsCert builds its KeyPair from getKeyMaterial(). Calling newSsCert earlier would
			// sign whatever material the keys held before.
			publicKey.setKeyMaterial(eeCertTxn.getPublicKey());
			privateKey.setKeyMaterial(eeCertTxn.getPrivateKey());
			newSsCert(klmCert, publicKey, privateKey, useRSA,useCCA);
		} catch (PkException pe) {
			debug.trace("klmapi", CLASS_NAME, "generateCertRequestData", pe);
			throw new KLMException(  pr.getString("CTGKM0529E") + " " + pe.getLocalizedMessage(), pe);
		} catch (Exception ex){
			debug.trace("klmapi", CLASS_NAME, "generateCertRequestData", ex);
			throw new KLMException(  pr.getString("CTGKM0529E") + " " +  ex.getLocalizedMessage(), ex);
		}
		return pkcs10CertReq;
	}


	private void newSsCert(KLMCertificate klmCert, 
							KLMKey publicKey,
							KLMKey privateKey,
							boolean useRSA,
							boolean useCCA) throws KLMException
	{

		
		int keyLength=publicKey.getLength();

		 String subjectDN=klmCert.getSubjectName();

		Date notBefore = klmCert.getActivationDate();

 		// The count here starts at the activation date, not at the notBefore given to
 		// generateCertRequestData. The request and the self-signed certificate agree only when the
 		// two dates are equal, as setUpCertificateValues makes them.
 		int numValidDays = (int)(( klmCert.getDeactivationDate().getTime() - notBefore.getTime() ) / NUM_MILLISECS_IN_DAY);

		boolean critical = false;
		List<String> kUsage = null;
		List<String> xkUsage = null;
		List<String> subjectAltName = null;

		boolean useSHA2 = getUseSHA2Flag(); // use SHA-256 vs SHA-1 algorithm

		// IBMJCE is the default; CCA keys switch the self-signed certificate to IBMJCECCA.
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
			if(publicKey.getAlgorithm().startsWith(SPIKE_KEY_ALGO))
			{
				pkSsDigitalAlgo = useSHA2 ? "SHA256withECDSA": "SHA1withECDSA";
				// The casts require the stored key material to be a PublicKey and a PrivateKey;
				// anything else throws ClassCastException, which this method does not catch.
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

					klmCert.setCertificateMaterial(ssCert.getCertificate());
					klmCert.setDigitalSignatureAlgorithm(pkSsDigitalAlgo);
					
				try {
					// Stores the length of the DER encoding. An encoding failure is wrapped in
					// KLMException after the material and algorithm have already been set on
					// klmCert.
					klmCert.setCertificateLength(ssCert.getCertificate().getEncoded().length);
				} catch (CertificateEncodingException e) {					
					debug.trace("klmapi", CLASS_NAME, "newSsCert", e);
					throw new KLMException(e);
				}

		} catch (PkRejectionException e) {
			debug.trace("klmapi", CLASS_NAME, "newSsCert", e);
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
		KLMCertificate klmCert=null;
		TemplateService templateService = ServiceFactory.getTemplateService();
		KLMCertificateTemplate certificateTemplate = null;
		
		// SPIKE and SPIKEClient, compared without case, share the SPIKE template; every other
		// device type gets the defaults.
		if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName())||
				deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName())){
			certificateTemplate = (KLMCertificateTemplate) templateService.getTemplate("KLM_CERTIFICATE_METADATA_SPIKE");
		}else{
			certificateTemplate = (KLMCertificateTemplate) templateService.getTemplate("KLM_CERTIFICATE_METADATA_DEFAULTS");
		}
		// The creation and activation dates are both notBefore. For example, 365 days adds
		// 31,536,000,000 ms to give the deactivation date.
		klmCert = APIUtil.fillInWithCertTemplate(certificateTemplate, notBefore, notBefore,new Date(notBefore.getTime() + (validDays * 24 * 60 * 60 * 1000L)));
		// subjectPostalCode is passed on but getSubjectName never uses it.
		klmCert.setSubjectName(getSubjectName(subjectCN, subjectOrg, subjectOrgUnit, subjectLocality,subjectState, subjectPostalCode, subjectCountry).toString());

		return klmCert;
	}
	
	private KLMKey setUpKeyValues(String deviceType,KLMKeyStore keyStore,Date dateCreated,String owner,boolean isPrivate, int validDays, boolean createKeyForZOS,String algorithm) throws KLMException {
		KLMKey klmKey=null;
		TemplateService templateService = ServiceFactory.getTemplateService();
		KLMKeyTemplate keyTemplate= null;
				
		// "ECDSA" in any case picks the EC template whatever the device type.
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
		// The z/OS changes go into the template before it fills the key, so they reach the new
		// KLMKey.
		modifyKeyTemplateForZOS(keyStore, keyTemplate, createKeyForZOS);									     
		klmKey = APIUtil.fillInWithKeyTemplate(keyTemplate, dateCreated,dateCreated, new Date(dateCreated.getTime() + (validDays * 24 * 60 * 60 * 1000L)));
		String keyAlgo= klmKey.getAlgorithm();	
		// The template's algorithm is kept unless ECDSA was requested, which forces the ECDSA enum
		// name.
		if (algorithm.equalsIgnoreCase("ECDSA")){
			klmKey.setAlgorithm(AlgorithmType.ECDSA.name());
		}else{
			klmKey.setAlgorithm(keyAlgo);
		}
		klmKey.setType((isPrivate ? ObjectType.ObjectTypes.PRIVATE_KEY.name() : ObjectType.ObjectTypes.PUBLIC_KEY.name()));
		return klmKey;
	}
	
	private boolean getUseRSA(KLMKeyTemplate keyTemplate) 
	{
		return (keyTemplate.getKeyAlg().equalsIgnoreCase((AlgorithmType.RSA.name())) ? true : false);
	}




	/*
	 * Build the X.500 subject name from the given components; the postal code
	 * is not included.
	 */
	private X500Name getSubjectName(String subjectCN, String subjectOrg, String subjectOrgUnit, String subjectLocality, String subjectState,
									String subjectPostalCode, String subjectCountry) throws KLMException
	{

		StringBuffer subjectName=new StringBuffer(128);
		// CN always comes first, and a null component is left out. Values are appended as they
		// are, so a comma or equals sign inside one changes how X500Name splits the string.
		subjectName.append("cn="+subjectCN);
		if (subjectOrgUnit!=null) subjectName.append(",ou="+subjectOrgUnit);
		if (subjectOrg!=null) subjectName.append(",o="+subjectOrg);
		if (subjectLocality!=null) subjectName.append(",l="+subjectLocality);
		if (subjectState!=null) subjectName.append(",s="+subjectState);
		if (subjectCountry!=null) subjectName.append(",c="+subjectCountry);
		
		X500Name subject_DN;
		try {
			debug.trace("klmapi", CLASS_NAME, "getSubjectName",subjectName.toString());
			subject_DN = new X500Name(subjectName.toString());
			debug.trace("klmapi", CLASS_NAME, "getSubjectName",
					"X500name="+subject_DN.toString());

		} catch (IOException e) {
			debug.trace("klmapi", CLASS_NAME, "getSubjectName", e);
			// A string X500Name cannot parse gives CTGKM0517E, the same code
			// generateCertRequestData uses.
			throw new KLMException("CTGKM0517E");
		}
		return subject_DN;
	}



}
