package com.ibm.tklm.server.api.spi.impl;
import com.ibm.security.certclient.base.PkRejectionException;
import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.pkcs10.CertificationRequestInfo;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.kmip.AuthorizationException;
import com.ibm.tklm.common.exception.kmip.GeneralFailureException;
import com.ibm.tklm.common.exception.kmip.InvalidFieldException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.FreshSimulation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Type;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.LinkType;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.KMIPResourceObject;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.TrustStore;
import com.ibm.tklm.server.api.kmip.KmipApiUtil;
import com.ibm.tklm.server.api.spi.CertificateOperationServiceSpi;
import com.ibm.tklm.server.api.spi.impl.certclient.PkSsCertFactory;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;
import com.ibm.websphere.security.WSSecurityException;
import com.ibm.ws.security.core.ContextManagerFactory;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.Subject;

public class CertificateOperationServiceImpl extends CertificateOperationServiceSpi{
	private final static String		CLASS_NAME = CertificateOperationServiceImpl.class.getName();
	private static KMSDebug debug = APIUtil.getDebug();
	private static final APIUtil util = new APIUtil(); 
		

	private static PropertyResource pr = new PropertyResource("com.ibm.tklm.messages."); 

	private AuthorizationService authService = ServiceFactory.getAuthorizationService();

	@Override
	public KMIPObject certify(String uniqueIdentifier, int certificationType,
			Name[] names, Attribute[] moreAttributes, byte[] certAuthRequest, 
			ArrayList<Attribute> outTemplateAttrs, KLMUserSession session) throws KLMException {
		final String  publicKeyUUID;
		KLMCertificate cert = new KLMCertificate();
		try {
			ContextManagerFactory cmf = ContextManagerFactory.getInstance();
			Subject serverSubject = cmf.getServerSubject();
			final KeyOperationService keyOpSrv = ServiceFactory.getKeyOperationService();

			
			publicKeyUUID = uniqueIdentifier;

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
			

			KeyStoreServiceImpl keyStoreSrv = new KeyStoreServiceImpl();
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
					if (lv.getLinkType() == LinkType.CERTIFICATE) {
						debug.trace("klmapi", CLASS_NAME, "certify", "bad input to certified...object was already referred to in certify operation");
						throw new AuthorizationException();
					}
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
		    	  pkcs = new CertificationRequest(certAuthRequest);

		        CertificationRequestInfo reqInfo = pkcs.getCertRequestInfo();
		      
		        now = new Date(nowDate);
		        
		        PkSsCertFactory factory = PkSsCertFactory.newSsCert(keyI.getLength(),keyI.getType(),pkcs.getSignatureAlgorithm().getName (),reqInfo.getSubjectName().getName(), expireDay, now, false, customEKU, customKU, customCriticalExt, "IBMJCE", kp,false);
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
			Object username = null;
			if(session != null)
			{
				username = session.getCreds();
			}
			if (username instanceof String)
			{
				obj.setOwner((String) username);
			}
			authService.checkPermission(session, KLMOperation.KMIP_Certify, new KMIPResourceObject(obj));
			
			   byte[] certEncode =null;
			   KLMException auditmessage = null;
			   try{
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
			
			    KmipApiUtil.validateReservedChars(nameO);
			    
			    
			    cert.setCertificateMaterial(return_certificate);
			    cert.setCertificateType(new Type(new Type.TypeValue(Type.CertificateType.X509.ordinal())));
			    APIUtil.recordDigest(null, certEncode, cert, null, keyStore);
			    
			    // usage mask is mandatory. make sure its not null
			    UsageMask usageMask = obj.getUsageMask();
			    if (usageMask == null) {
					throw new InvalidFieldException("CTGKM1538E");
			    }
			    cert.setUsageMask(usageMask);
			   
			    String uuid_new = UUIDFactory.getInstance().createUUID("CERTIFICATE");
			   
			    cert.setUUID(uuid_new);
			    cert.setCertificateLength(certEncode.length);
			    cert.setDigitalSignatureAlgorithm(return_certificate.getSigAlgName());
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
			    
			    if (obj.getActivation() != null) {
					cert.setActivationDate(obj.getActivation().getValue().getDate());
				}
				if (obj.getDeactivation() != null) {
					cert.setDeactivationDate(obj.getDeactivation().getValue().getDate());
				}
			    
			    cert.setDeviceType(deviceType);
			    cert.setKeyStoreUuid(keyStore.getKeyStoreUuid());
			    cert.setKeyStoreName("defaultKeyStore"); 
			  
			    cert.addName(nameO);
			    
			    Name nameI = cert.getNames();
			    String certAlias = chooseAnCertAlias (nameI,session,keyStore);
	
			    debug.trace("klmapi", CLASS_NAME, "certify", "object after choose alias" + cert);
				
			    cert.setAlias(certAlias);
			    
				keyI.addLink(new Link((Integer) null, new Link.LinkValue(LinkType.CERTIFICATE.toString(), uuid_new)));
				
				cert.addLink(new Link((Integer) null, new Link.LinkValue(LinkType.PUBLIC_KEY.toString(), keyI.getUUID())));
				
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
	} catch (PrivilegedActionException e1) {
		e1.printStackTrace();
	}
			
		return cert;

}
	
	
	@Override
	public String importTrustedCertificate(String filePath,
			String certificateFileFormat, KLMCertificate cert)
			throws KLMException {
		String methodName = "importTrustedCertificate";

		debug.entry("klmapi", CLASS_NAME, methodName);
		try {

			X509Certificate certObj = null;
			KLMCertificate mzosCert = null;
			TrustStore trustStore = new TrustStore();

			authService.checkPermission(null, KLMOperation.TrustStore, trustStore);

			if (filePath == null)
				throw new KLMException("CTGKM0526E");
			
			if (cert == null)
				throw new KLMException("CTGKM0522E");
			
			String alias = cert.getAlias();
			if (alias == null)
				throw new KLMException("CTGKM0515E");
			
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
				if(!certificateFileFormat.equalsIgnoreCase("Base64") && !certificateFileFormat.equalsIgnoreCase("Der"))
					throw new KLMException("CTGKM0521E", new Object[] { certificateFileFormat } );
				else if((isBase64File && !certificateFileFormat.equalsIgnoreCase("Base64"))
						|| (!isBase64File && !certificateFileFormat.equalsIgnoreCase("Der")))
					throw new KLMException("CTGKM0542E", new Object[] { certificateFileFormat } );
			}
			

			CertificateFactory certFactory = null;
			try {
				certFactory = CertificateFactory
						.getInstance("X.509",new Crypto().getProviderName());
				certObj = (X509Certificate) certFactory
						.generateCertificate(certInput);
			} catch (Exception e) {
				debug.trace("klmapi", CLASS_NAME, methodName,
						"Error loading certificate data from file", e);
				if(isBase64File)
					throw new KLMException("CTGKM0543E", 
								new Object[] { e.getLocalizedMessage() }, e);
				else
					throw new KLMException("CTGKM0542E", 
								new Object[] { "DER" }, e);
			}
			debug.trace("klmapi", CLASS_NAME, methodName,
					"Certificate to import: \n" + certObj.toString());

			debug.trace("klmapi", CLASS_NAME, methodName,
					"search " + alias + " in trust store " + trustStore);
			X509Certificate existingCert = trustStore.getCertificate(alias);
			if (existingCert != null) {					
				debug.trace("klmapi", CLASS_NAME, methodName,
						"Found a matched truststore certificate, do not import. Keystore entry: " + existingCert);
				throw new KLMException("CTGKM0540E", new Object[] { alias });
			} else {
				debug.trace("klmapi", CLASS_NAME, methodName,
						"No matched truststore certificate, this is a new certificate to import");
				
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
	
}
