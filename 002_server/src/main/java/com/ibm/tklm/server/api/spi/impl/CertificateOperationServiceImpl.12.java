package com.ibm.tklm.server.api.spi.impl;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMConfigException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.DuplicateNameException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.kmip.InvalidFieldException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMCertificateTemplate;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.enums.LinkType;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.TemplateService;
import com.ibm.tklm.server.api.kmip.AliasHelper;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.spi.CertificateOperationServiceSpi;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

public class CertificateOperationServiceImpl extends CertificateOperationServiceSpi {
    private static final String CLASS_NAME = CertificateOperationServiceImpl.class.getName();
    private static KMSDebug debug = APIUtil.getDebug();
    private AuthorizationService authService = ServiceFactory.getAuthorizationService();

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

        // The permission check runs before the try, so a denial here is not audited by the outer
        // handler and does not reach the finally block that releases the locks.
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
            String enableClientCerts = "False";
            Config config = null;
            int maxPending;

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
            // The search object carries only the pending flag at this point, so this counts the
            // pending client certificates before any certificate details are added.
            Collection<KLMCertificate> pendingClientCerts = dataStore.searchClientCertificatesMeta(newClientKLMcert);
            if (pendingClientCerts != null && !pendingClientCerts.isEmpty()) {
                // The check rejects at the limit, not above it. With maxPending 100 and 100
                // certificates already pending, the new one is refused, so at most 100 are ever
                // pending.
                if (pendingClientCerts.size() >= maxPending) {
                    throw new KLMException("CTGKM2301E", new Object[] {});             	
                }
            }

            KLMKeyStore ks = null;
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
            
            newClientKLMcert.setSubjectName(x509Cert.getSubjectX500Principal()
                    .getName());
            newClientKLMcert.setIssuerName(x509Cert.getIssuerX500Principal()
                    .getName());
            newClientKLMcert.setSerialNumber(x509Cert.getSerialNumber());
            

            // The hash is SHA256 over the certificate's signature bytes, not over the whole
            // encoded certificate.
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
                dType = dataStore
                        .lookupDeviceType(KLMDeviceType.DefaultDeviceType.SSLClient
                                .getDeviceTypeName());
            } else {
                dType = dataStore.lookupDeviceType(cert.getDeviceType());
            }
            if (dType != null) {
               exists = true;
            } else {
            	// The error token is the default type name when none was given, and otherwise the
            	// numeric id that did not resolve.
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
                try {
                    // By now the search object also holds the subject, issuer, serial, hash and
                    // device type set above.
                    Collection<KLMCertificate> clientCerts = dataStore.searchClientCertificatesMeta(newClientKLMcert); 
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

            // This replaces newClientKLMcert with a new object built from the template. Everything
            // set on the old object is lost, which is why the device type, names, serial, hash and
            // trust state are set again below.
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

            // Activation and deactivation come from the certificate's validity period. The pending
            // date is the registration time.
            newClientKLMcert.setActivationDate(startDate);
            newClientKLMcert.setDeactivationDate(endDate);
            newClientKLMcert.setCertificateMaterial(x509Cert);
            newClientKLMcert.setPendingDate(registerDate);
            newClientKLMcert.setDigitalSignatureAlgorithm(x509Cert
                    .getSigAlgName());
            // Computing usage mask. This is derived from the x509Cert material
            UsageMask mask = TKLMUtil.computeUsageMask(x509Cert);

            if (mask != null) {
                newClientKLMcert.setUsageMask(mask);
            }

            KLMCertificate klmCert = null;

            try {
                // The stored length is the size in bytes of the certificate's encoded form.
                newClientKLMcert.setCertificateLength(Integer.valueOf(x509Cert
                        .getEncoded().length));
            } catch (CertificateEncodingException e) {
                debug.trace("klmapi", CLASS_NAME, METHOD_NAME, e);
                throw new KLMException(e);
            }

            klmCert = newClientKLMcert;

            debug.trace("KLMLOCKS", CLASS_NAME, METHOD_NAME, "acquire locks");
            // The backup/restore read lock and the key/cert write lock are held only around the
            // database insert. The finally block releases them in reverse order.
            KLMLock.tryLocks(new KLMLock[] { KLMLock.backupRestoreReadLock,
                    KLMLock.keyCertWriteLock });
            try {
                debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
                        "klmcert (incomplete) ="  + newClientKLMcert.getSubjectName());
                klmCert = APIUtil.getKMIPDataStore()
                        .createCertificate(klmCert);
                auditSuccess("createCertificateMetaData", x509Cert
                        .getSubjectX500Principal().getName(), null);
            } catch (KLMException e) {
                debug.trace("klmapi", CLASS_NAME, METHOD_NAME, e);
                auditFailure("createCertificateMetaData", x509Cert
                        .getSubjectX500Principal().getName(), null, e);
                throw e;
            }
            debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
                    "create certificate entry in database: "
                            + klmCert);
            
            // The result is null only when createCertificate itself returns null.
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
            KLMLock.unlock(new KLMLock[] { KLMLock.keyCertWriteLock,
                    KLMLock.backupRestoreReadLock });
        }
    }


	/**
	 * Returns an alias unused in the given key store. ks must be non-null. The first value of name
	 * is tried first. If it is taken, generated aliases are tried until a free one is found.
	 */
	private String chooseAnCertAlias(Name name, KLMUserSession klmUserSession, KLMKeyStore ks) throws KLMException {
		
		String alias = null;
		DuplicateNameException dupException = null;


		if (name != null) {
			
    		// Only the first value of the Name attribute is used, so name must contain at least
    		// one value.
    		IndexedAttributeValue iav = (IndexedAttributeValue) name.getIterator().next();
			alias = ((Name.NameValue) iav.getAVI()).getName();
            
			if(APIUtil.getDataStore().lookupCertificateByAlias(alias, ks.getKeyStoreName()) != null) {
				debug.trace(
							"klmapi",
							CLASS_NAME,
							"chooseAnCertAlias",
							"alias from Name " + alias + " in use already");
				// Every alias collision is audited as a failed addKeyStoreEntry. Only the first
				// DuplicateNameException is kept for reporting.
				dupException = createDNEAndAudit(alias, ks);
				alias = null;
			}
		}
		while (alias == null) {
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
	
	/**
	 * The object type text is the localized message CTGKM0733I. The exception is returned, not
	 * thrown, so the caller decides whether it is raised.
	 */
	private DuplicateNameException createDNEAndAudit(String alias, KLMKeyStore ks) {
		DuplicateNameException e = new DuplicateNameException();
        e.setObjectName(alias);
        e.setObjectType(new KLMException("CTGKM0733I").getLocalizedMessage());
		APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", alias,
				ks.getKeyStoreName(), e);
		return e;
	}

	/**
	 * Links the certificate and keys both ways. puKey and cert are required, and prvKey may be
	 * null. Missing UUIDs are generated first because each link stores the UUID of the object it
	 * points to.
	 */
	protected void linkObjects(KLMCertificate cert, KLMKey prvKey, KLMKey puKey) {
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

		// Without a private key, only the public key and the certificate are linked. The
		// certificate is never linked to the private key directly.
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
		puKey.addLink(pubKeyToCertLink);

		Link certToPubKeyLink = new Link((Integer) null, new Link.LinkValue(
				LinkType.PUBLIC_KEY.toString(), puKeyID));
		cert.addLink(certToPubKeyLink);
	}

	
}
