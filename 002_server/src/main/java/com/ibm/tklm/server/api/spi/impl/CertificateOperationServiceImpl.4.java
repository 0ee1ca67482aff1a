package com.ibm.tklm.server.api.spi.impl;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.InvalidAlgorithmTypeException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.DuplicateKeyException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMCertificateTemplate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMDeviceType.BaseDeviceFamily;
import com.ibm.tklm.common.vobjects.KLMDeviceType.DefaultDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMKeyTemplate;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.TemplateService;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.spi.CertificateOperationServiceSpi;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAKey;
import java.util.Date;

public class CertificateOperationServiceImpl extends CertificateOperationServiceSpi  {
    private static final String CLASS_NAME = CertificateOperationServiceImpl.class.getName();

    private static KMSDebug debug = APIUtil.getDebug();

    private static PropertyResource pr = new PropertyResource("com.ibm.tklm.messages.");

    private static PropertyResource pr2 = new PropertyResource("i18n.admin.cli.");

    private AuthorizationService authService = ServiceFactory.getAuthorizationService();

	/**
	 * Imports an X.509 certificate file into a keystore under the certificate's trimmed alias. An
	 * existing alias entry without a serial number is completed in place, together with its key
	 * pair. Otherwise a new certificate and a public key entry are created. Returns the UUID of
	 * the stored entry.
	 */
	@Override
	public String importCertificate(KLMUserSession session,
			String certificateFile, String certificateType,
			KLMCertificate certificate,
			KLMKeyStore keyStore,
			String kmipDeviceType) throws KLMException {
		final String METHOD_NAME = "importCertificate";
		debug.entry("klmapi", CLASS_NAME, METHOD_NAME);
		
		String kslocation = "";
		
		KLMDeviceType certUsage = APIUtil.validateCertUsage(kmipDeviceType);
		KLMDeviceTypeObject auditable = new KLMDeviceTypeObject(certUsage);
		
        // The permission check runs before the try block, so a denied request is not recorded by
        // this method's failure audit.
        authService.checkPermission(session, KLMOperation.Certificate_Import, auditable);
		
		try {

			/*
			 * input parameter validation
			 */
			if (keyStore == null)
				throw new KLMException("CTGKM0523E");
			
			// The keystore name is preferred and the UUID is the fallback. The value is only used
			// in audit records.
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
				
			certAlias = certAlias.trim();

			validateAliasSlashAndSingleQuote(certAlias);
			
			KLMKeyStore ks = APIUtil.getKeyStore(APIUtil.getDataStore(), keyStore); 
			
			String ksName = ks.getKeyStoreName();
			
			certificateFile = APIUtil.getFileAbsolutePath(certificateFile);

			debug.trace("klmapi", CLASS_NAME, METHOD_NAME,  "Import file absolute path is "+certificateFile);

			InputStream is = null;
			boolean isBase64Data = false;
			InputStream base64Stream = null;
			
			// The first stream is used up by the Base64 check, so the file is opened a second time
			// to read it as DER. When the check returns a stream, that stream replaces the file
			// stream and the data is treated as Base64.
			try {
				is = new FileInputStream(certificateFile);
				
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
				// The open stream is closed before the read failure is wrapped, so the file handle
				// is not left open.
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException exx) {
					// ignore
				}
				
				throw new KLMException("CTGKM0543E", new Object[] {ex.getLocalizedMessage()}, ex);
			}
			
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "actual file format is "+ (isBase64Data?"Base64":"DER") + ", specified file format is "+certificateType);
			
			// The format argument is optional. When it is given, it must be Base64 or Der
			// (case-insensitive) and must also match the format detected in the file.
			if (certificateType != null) {
				if (!certificateType.equalsIgnoreCase("Base64") && !certificateType.equalsIgnoreCase("Der") ) {
					throw new KLMException("CTGKM0521E", new Object[]{certificateType});
				}
				if ((isBase64Data && !certificateType.equalsIgnoreCase("Base64")) || (!isBase64Data && !certificateType.equalsIgnoreCase("Der"))) {
					throw new KLMException("CTGKM0542E", new Object[] {certificateType});
				}
			}
		
			Object certObj = null;
				
			// The certificate is parsed with the provider of the target keystore's crypto, not the
			// default provider.
			Crypto crypto = new Crypto(ks);
			String provider = crypto.getProviderName();
			
			try {
				CertificateFactory cf = CertificateFactory.getInstance("X.509", provider);
				certObj = (X509Certificate) cf.generateCertificate(is);

				// SPIKE and SPIKEClient certificates must carry an EC key with a 521-bit field.
				// For the other usages, only the DS8K and TS3592 families are restricted, and they
				// require RSA. Every other usage accepts any key algorithm.
				if (!kmipDeviceType.equalsIgnoreCase(DefaultDeviceType.SPIKE.getDeviceTypeName()) && !kmipDeviceType.equalsIgnoreCase(DefaultDeviceType.SPIKEClient.getDeviceTypeName())) {
					if (certUsage.getBaseDeviceFamily() == BaseDeviceFamily.DS8K.ordinal() || certUsage.getBaseDeviceFamily() == BaseDeviceFamily.TS3592.ordinal()) {
						debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "The usage is one of ds8k or 3592 families, certificate algorithm is " + ((java.security.cert.X509Certificate ) certObj).getPublicKey().getAlgorithm());
						if (! ((java.security.cert.X509Certificate ) certObj).getPublicKey().getAlgorithm().equalsIgnoreCase("RSA"))
								throw new KLMException("CTGKM0252E", new Object [] { certUsage.getName() });
					} 
				} else {
					
	                if (!((java.security.cert.X509Certificate) certObj).getPublicKey().getAlgorithm().startsWith("EC")) {
	                    throw new com.ibm.tklm.common.exception.InvalidAlgorithmTypeException(new Object[] { kmipDeviceType });
	                }

	                // check if EC curve is P-521
	                int ecFieldSize = ((ECPublicKey) ((java.security.cert.X509Certificate) certObj).getPublicKey()).getParams().getCurve().getField().getFieldSize();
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
				
				existingCertificate = APIUtil.getDataStore().lookupCertificateByAlias(certAlias, ksName);
			} catch (TklmDataStoreException ex) {
				throw ex;
			}
			
			// this certificate is in keystore, we need update key material and metadata
			if (existingCertificate != null) {
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME,  "Found a matched keystore certificate, update key material with imported data. Keystore entry: " + existingCertificate);
				
				// An entry that already has a serial number already holds an issued certificate,
				// so importing under its alias is refused. Only an entry without a serial number
				// is completed from the imported certificate.
				if (existingCertificate.getSerialNumber() != null) {
					debug.trace("klmapi", CLASS_NAME, METHOD_NAME,  "Certificate with alias " + certAlias + " already exists");
					throw new KLMException("CTGKM0540E", new Object[] {certAlias});
				}				
				
				checkMatchingCert(existingCertificate, (java.security.cert.X509Certificate) certObj);
				
				// search for keypair with given alias
				
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME,  "Searching for asssociated keys");
				String keyAlias = certAlias;
				// Key pairs are looked up under the same alias as the certificate.
				KLMKey[] keys = APIUtil.getDataStore().lookupKeyByAlias(keyAlias, ks.getKeyStoreName());
				
				// With no key pair under the alias, nothing is written. The method still audits
				// success and returns the existing entry's UUID.
				if (keys == null) {
					debug.trace("klmapi", CLASS_NAME, METHOD_NAME,  "Keystore entry does not have a key pair!");
				} else {
					// The imported certificate must correspond to the stored keys before any
					// metadata is changed.
					boolean verified = verifyKeyCert(keys, (java.security.cert.X509Certificate) certObj);
					
					if (!verified) {
						throw new KLMException("CTGKM0584E");
					}
					
					// The certificate's validity window becomes the activation and deactivation
					// dates of both the certificate and its keys. The keys are also marked as no
					// longer pending.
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
					certificate.setSubjectName(((java.security.cert.X509Certificate) certObj).getSubjectX500Principal().getName());
					certificate.setIssuerName(((java.security.cert.X509Certificate) certObj).getIssuerX500Principal().getName());
					certificate.setSerialNumber(((java.security.cert.X509Certificate) certObj).getSerialNumber());
					certificate.setHashValue(crypto.calculateHashValue(((java.security.cert.X509Certificate) certObj).getSignature(), "SHA256"));
					
					// Client usages are always stored as not trusted.
					if (kmipDeviceType.equalsIgnoreCase(DefaultDeviceType.SPIKEClient.getDeviceTypeName()) ||
						kmipDeviceType.equalsIgnoreCase(DefaultDeviceType.SSLClient.getDeviceTypeName()))
						certificate.setTrusted(KLMCertificate.NOT_TRUSTED);
					
					KLMDeviceType deviceType = APIUtil.getDataStore().lookupDeviceType(kmipDeviceType);
					
					if (deviceType == null) {
						throw new KLMException("CTGKM0520E", new Object[] {kmipDeviceType});
					}

		            // The move check is skipped when the device type's instance id is -1.
		            if(deviceType.getInstanceId() != -1)
		            	validateCertMove(session, existingCertificate, deviceType.getInstanceId());
		            
					certificate.setDeviceType(deviceType.getInstanceId());
					
					certificate.setDigitalSignatureAlgorithm(((java.security.cert.X509Certificate) certObj).getSigAlgName());
					
					UsageMask usageMask = TKLMUtil.computeUsageMask((X509Certificate) certObj);
					
					if (usageMask != null) {
						certificate.setUsageMask(usageMask);
					}
					
					try {
						byte[] der = ((java.security.cert.X509Certificate) certObj).getEncoded();
						certificate.setCertificateLength(der.length);
						APIUtil.recordDigest(null, der, certificate, null, ks);
					} catch (CertificateEncodingException e1) {
						debug.trace("klmapi", CLASS_NAME, METHOD_NAME, e1);
						
						throw new KLMException(e1);
					}
					
					TKLMUtil.setCertAlgAndLength(certificate, ((java.security.cert.X509Certificate) certObj).getPublicKey());
					
					// update database
					debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "update certificate meta: " + certificate);
                    debug.trace("KLMLOCKS", CLASS_NAME, METHOD_NAME, "acquire locks");

					// The backup/restore read lock is taken before the key/cert write lock and
					// released in reverse order. Both are held across the certificate update and
					// every key update, so the entry and its keys change together.
					KLMLock.tryLocks(new KLMLock[] {
							KLMLock.backupRestoreReadLock,
	                        KLMLock.keyCertWriteLock});
					try {
						certificate.setCertificateMaterial((java.security.cert.X509Certificate) certObj);
						APIUtil.getDataStore().updateCertificateMeta(existingCertificate.getUUID(), certificate);
					
						// update keypair
						for (int i = 0; i <keys.length; i ++) { 
							debug.trace("klmapi", CLASS_NAME, METHOD_NAME,  "update key pair meta: " + " key uuid="+keys[i].getUUID() + ", new meta data " + keyMetaData);
							// One metadata object is shared across all keys. Only its version is
							// reset to each key's own version before that key is written.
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
				
				KLMDeviceType deviceType = APIUtil.validateCertUsage(kmipDeviceType);
				
				TemplateService ts = ServiceFactory.getTemplateService();
				KLMCertificateTemplate certTemplate; 
				KLMKeyTemplate keyTemplate; 
				// SPIKE usages take their defaults from the SPIKE templates; every other usage
				// uses the default templates.
				if (kmipDeviceType.equalsIgnoreCase(DefaultDeviceType.SPIKE.getDeviceTypeName()) || kmipDeviceType.equalsIgnoreCase(DefaultDeviceType.SPIKEClient.getDeviceTypeName())) {
					certTemplate = (KLMCertificateTemplate) ts.getTemplate("KLM_CERTIFICATE_METADATA_SPIKE");
					keyTemplate = (KLMKeyTemplate) ts.getTemplate("KLM_KEY_METADATA_SPIKE");
				} else {
					certTemplate = (KLMCertificateTemplate) ts.getTemplate("KLM_CERTIFICATE_METADATA_DEFAULTS");
					keyTemplate = (KLMKeyTemplate) ts.getTemplate("KLM_KEY_METADATA_DEFAULTS"); 
				}

				// The key template may be adjusted for the keystore and the CCA flag before new
				// keys are filled from it.
				modifyKeyTemplateForZOS(keyStore, keyTemplate, checkCCAFlag());

	            // A single timestamp is used so the new certificate and key share the same
	            // creation time.
	            Date now = new Date();
	            
	            KLMCertificate newCert = APIUtil.fillInWithCertTemplate(certTemplate, now, ((java.security.cert.X509Certificate) certObj).getNotBefore(), ((java.security.cert.X509Certificate) certObj).getNotAfter());
	           
	            KLMKey newKey = APIUtil.fillInWithKeyTemplate(keyTemplate, now, ((java.security.cert.X509Certificate) certObj).getNotBefore(), ((java.security.cert.X509Certificate) certObj).getNotAfter());
	            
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
                
                newCert.setHashValue(
                      crypto.calculateHashValue(((java.security.cert.X509Certificate ) certObj).getSignature(), "SHA256"));
                newKey.setHashValue(crypto.calculateHashValue(((java.security.cert.X509Certificate ) certObj).getPublicKey()));
                
                newCert.setSerialNumber(((java.security.cert.X509Certificate ) certObj).getSerialNumber());
                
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
				
                
                // Only the public key from the certificate is stored, in X509 format.
                newKey.setType(ObjectType.ObjectTypes.PUBLIC_KEY.name());
				String algo = ((java.security.cert.X509Certificate) certObj).getPublicKey().getAlgorithm();
				// The JCA name "EC" is stored as "ECDSA" on both the key and the certificate.
				// Other algorithm names are stored as reported.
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
				APIUtil.recordDigest(null, der, newCert, null, ks);
	            
				// The certificate and key are linked before they are created together in one store
				// call.
				linkObjects(newCert, null, newKey);

                // The stored length depends on the key type. For RSA it is the modulus bit length,
                // for example 2048. For DSA it is the bit length of the public value Y. For EC it
                // is the curve field size, for example 521. Other key types leave the length
                // unset.
                if (pubKey instanceof RSAKey) {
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
                
                if (kmipDeviceType.equalsIgnoreCase(DefaultDeviceType.SPIKE.getDeviceTypeName()) || kmipDeviceType.equalsIgnoreCase(DefaultDeviceType.SPIKEClient.getDeviceTypeName())) {
                    // SPIKE server/client certificates must carry an EC key
                    if (!((java.security.cert.X509Certificate) certObj).getPublicKey().getAlgorithm().startsWith("EC")) {
                        throw new com.ibm.tklm.common.exception.InvalidAlgorithmTypeException(new Object[] { kmipDeviceType });
                    }
                    
                }
				
                // and update the database
                debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "create certificate meta data: " + newCert);
				
                if (kmipDeviceType.equalsIgnoreCase(DefaultDeviceType.SSLClient.getDeviceTypeName()) ||
						kmipDeviceType.equalsIgnoreCase(DefaultDeviceType.SPIKEClient.getDeviceTypeName()))
                	newCert.setTrusted(KLMCertificate.NOT_TRUSTED);

                debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "create certificate meta data: " + newCert);
                
                debug.trace("KLMLOCKS", CLASS_NAME, METHOD_NAME, "acquire locks");

                // The locks are taken in the same order as on the update path and released in a
                // finally block, so a failed create does not leave them held.
                KLMLock.tryLocks(new KLMLock[] {KLMLock.backupRestoreReadLock,
                        KLMLock.keyCertWriteLock});

				try {
					APIUtil.getKMIPDataStore().createCertificate(newCert, null, newKey);
				} catch (DuplicateKeyException e) {
					debug.trace("klmapi", CLASS_NAME, METHOD_NAME, e);

	    			String location = ks.getKeyStoreLocation() == null ? ks.getKeyStoreName() : ks.getKeyStoreLocation();

	    			auditFailure("addKeyStoreEntry", pr2.getString("alias")
	    					+":"+certAlias,
	    					ksName,
	    					e.getLocalizedMessage());
	    			
	    			throw new KLMException("CTGKM0592E", new Object[] {certAlias});
				} finally {
					debug.trace("KLMLOCKS", CLASS_NAME, METHOD_NAME, "release locks");

					KLMLock.unlock(new KLMLock[] {
		                    KLMLock.keyCertWriteLock,
		                    KLMLock.backupRestoreReadLock});
				}
				
                KLMCertificate cert= null;
				// The entry is read back after the create to obtain its UUID. If the lookup finds
				// nothing, the method returns null instead of throwing.
				cert = APIUtil.getDataStore().lookupCertificateByAlias(certAlias, ks.getKeyStoreName());
				
				existingCertificate = cert; 
			}
			
            // Success is audited for both the update path and the create path.
            auditSuccess("addKeyStoreEntry", certificateFile, kslocation, pr.getString("CTGKM0504I")+certAlias);
            
            debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "create certificate entry in database: " + existingCertificate);
            if (existingCertificate == null) {
            	return null;
            } else {
            	debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "successfully imported certificate, uuid="+existingCertificate.getUUID());
                return existingCertificate.getUUID();
            	
            }
            
		} catch (KLMException ex) {
			// Every KLMException raised inside the try is audited as a failure with the file and
			// keystore, then rethrown unchanged.
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "Exception: "+ex.getMessage(), ex);
			auditFailure("addKeyStoreEntry", 
                    certificateFile, 
                    kslocation, 
                    ex.getLocalizedMessage());
            
			throw ex;
		}
		finally {
			debug.exit("klmapi", CLASS_NAME, METHOD_NAME);
		}
	}

}
