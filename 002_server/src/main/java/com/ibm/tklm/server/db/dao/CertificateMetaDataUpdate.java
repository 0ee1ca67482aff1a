/*
 * Applies a changed KLMCertificate to its stored row under an optimistic version check. update
 * validates the request version, reads the stored certificate and refuses requests older than it.
 * For client or typed certificates it refreshes the keystore relation. It then writes only the
 * fields detectChanges finds, together with an incremented VERSION. Multi-valued KMIP attributes
 * are updated last, whether or not any column changed.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ConcurrentUpdateException;
import com.ibm.tklm.common.exception.db.dao.InvalidVersionException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;
import com.ibm.tklm.server.db.daokmip.KmipEntityUtils;
import com.ibm.tklm.server.db.vobjects.TklmCertStoreRelation;

import java.security.cert.CertificateException;

class CertificateMetaDataUpdate {
    private KMSDebug debug = KMSDebug.getDebug();
    public final static String className = CertificateMetaDataUpdate.class.getName();	
	
    private static CertificateMetaDataUpdate theInstance = null;
	
	private CertificateMetaDataUpdate(){
		
	}
	
    public static CertificateMetaDataUpdate getInstance() {
    	if(theInstance == null) {
    		theInstance = new CertificateMetaDataUpdate();
    	}
    	return theInstance;
    }
	
	public void update(String uuid, KLMCertificate certificate) throws TklmDataStoreException{
		String methodName = "update(String, KLMCertificate)";
		// A null UUID or certificate means nothing to do, and the method returns without error or
		// write.
		if (certificate == null || uuid == null) {
			debug.entry("klmstoreapi", className,
					methodName, new Object[] { "Null parameters" });
			debug.exit("klmstoreapi", className, methodName);
			return;
		}
		debug.entry("klmstoreapi", className, methodName, new Object[] { uuid, certificate.toString() });
		//Send back an exception if the version is less than 0
		int version = certificate.getVersion();
		if (version < 0) {
			InvalidVersionException ive = new InvalidVersionException();
			ive.setVersion(version);
			throw ive;
		}
		
		// Look up the stored certificate for update
		KLMCertificate certInDB = lookupCertificateForUpdate(uuid);
		
		if (certInDB == null) {
			ObjectDoesNotExistException odee = new ObjectDoesNotExistException();
			odee.setObjectType(TklmDataStoreException.OBJECT_TYPE.CERTIFICATE);
			odee.setObjectName(certificate.getAlias());
			odee.setObjectUUID(uuid);
			throw odee;
		}
		
		int certVersion = certInDB.getVersion();
		// A stored version higher than the request's means the request was built from an older
		// copy. Equal versions pass, and so does a lower stored version. Example: stored 4 with
		// request 3 throws, while stored 4 with request 4 proceeds.
		if (certVersion > version) {
			ConcurrentUpdateException cue = new ConcurrentUpdateException();
			cue.setVersionInStore(certVersion);
			cue.setVersionInUpdateRequest(version);
			throw cue;
		}
		int clientDeviceType = certificate.getDeviceType();	
		// For client certificates, or any with a device type of 0 or more, the keystore relation
		// is rewritten. A second, plain lookup supplies the stored alias and keystore UUID, used
		// when the request leaves those null.
		if (clientDeviceType >= 0 || certificate instanceof KLMClientCertificate){	
			KLMCertificate cert = CertificateMetaDataSearch.getInstance().lookup(uuid);
			String alias = null;		
			if(cert.getAlias() != null) {
				alias = cert.getAlias().toLowerCase();
			}
			String keyStoreUUID = cert.getKeyStoreUuid();
			TklmCertStoreRelation rel = new TklmCertStoreRelation();
			if (certificate.getAlias() != null ){
				rel.setAlias(certificate.getAlias().toLowerCase());
			} else {
				rel.setAlias(alias);	
			}
			if (certificate.getKeyStoreUuid() != null ){
				rel.setKeyStoreId(certificate.getKeyStoreUuid());
			} else {
				rel.setKeyStoreId(keyStoreUUID);
			}						
			rel.setUuid(uuid);
			rel.setDeviceType(clientDeviceType);
			// Update the certificate's keystore relation, falling back to the stored alias and keystore.

			CertStoreRelationUpdate.getInstance().update(rel);
		}				
		certificate.setUUID(uuid);
		NamedParameters np = detectChanges(certificate);			
	    // Only update if we have at least 1 changed value.
  		if (np != null && np.size() > 0) {
			int currentVersion = certVersion;
			// The new version is one past the stored version, not the request's: with stored 4 the
			// row gets VERSION 5 and the caller's object is set to 5. When nothing changed, no row
			// update runs and the version stays as it was.
			int nextVersion = currentVersion + 1;
			np.addParam("VERSION", nextVersion);
			NamedParameters whereParams = new NamedParameters();
			whereParams.addParam("UUID", uuid);			
			Update u = new Update();
			u.execute("KMT_CERT", "", np, whereParams);
			certificate.setVersion(nextVersion);
		}

		KmipEntityUtils.updateMultivaluedAttributes(certificate);		
		
		debug.exit("klmstoreapi", className, methodName);
	}
	
	/**
	 * Collects only what the request sets: non-null values, trusted of 0 or more, and a previous
	 * state other than -1. The empty-key-data flag wins and writes KEY_DATA as NULL; otherwise the
	 * encoded certificate is stored. An encoding failure is wrapped in TklmDataStoreException.
	 */
	private NamedParameters detectChanges(KLMCertificate cert) throws TklmDataStoreException{
   		String methodName = "detectChanges(KLMCertificate)";
		debug.entry("klmstoreapi", className, methodName, new Object[] { cert.toString() });
		NamedParameters np = new NamedParameters();
		if (cert.getHashValue() != null) {
			np.addParam("HASHVALUE", cert.getHashValue());
		}
		if (cert.getNotify() != null) {
			np.addParam("NOTIFY", cert.getNotify().intValue());
		}
		if (cert.getTrusted() >= 0) {
			np.addParam("TRUSTED", cert.getTrusted());
		}
		if (cert.getDescription() != null) {
			np.addParam("DESCRIPTION", cert.getDescription());
		}
		if ( cert.getEmptyKeyData()) {
			np.addNullParam("KEY_DATA");
		} else if (cert.getCertificateMaterial() != null) {
	        try {
				np.addParam("KEY_DATA", cert.getCertificateMaterial().getEncoded());
			} catch (CertificateException e) {
				throw new TklmDataStoreException(e);
			}
		} 
		if (cert.getPreviousState() != -1) {
			np.addParam("PREVSTATE", cert.getPreviousState());
		}		
		
		// PENDING_TRUST is written only for client certificates, so a plain certificate update
		// leaves it unchanged.
		if (cert instanceof KLMClientCertificate) {
			if (((KLMClientCertificate) cert).isPending()) {
				np.addParam("PENDING_TRUST", 1);
			} else {
				np.addParam("PENDING_TRUST", 0);
			}
		} 
		
		KmipEntityUtils.appendSinglevaluedAttributes(np, cert);		   	
		
		debug.exit("klmstoreapi", className, methodName);
		return np;
	}
	
	/**
	 * Returns null when no row exists, and update turns that null into
	 * ObjectDoesNotExistException.
	 */
	private KLMCertificate lookupCertificateForUpdate(String uuid) throws TklmDataStoreException{
		String methodName = "lookupCertificateForUpdate(String)";
		debug.entry("klmstoreapi", className, methodName, new Object[] { uuid });
		KLMCertificate c = CertificateMetaDataSearch.getInstance().lookupForUpdate(uuid);
		debug.exit("klmstoreapi", className, methodName, c == null? null: "Certificate = " + c.toString());

		return c;
	}

}
