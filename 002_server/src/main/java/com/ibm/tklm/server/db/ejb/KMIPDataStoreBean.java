/*
 * Session bean that fronts the KMIP persistence layer for templates, certificates, keys, secret
 * data, attributes and searches. Most business methods fetch a singleton DAO through getInstance
 * and pass the call through. When that DAO throws TklmDataStoreException, the method marks the
 * current transaction rollback-only through the stored SessionContext and then rethrows. The
 * container must call setSessionContext before any business method, because every catch block
 * dereferences mySessionCtx. Object-level operations pick the DAO by pairing the KMIP object type
 * with the UUID prefix, and act on nothing when no pair matches. reKey calls addAttribute,
 * modifyAttribute, createKey and getKey directly on this instance, so their rollback marks fall on
 * the same transaction as the rotation.
 */
package com.ibm.tklm.server.db.ejb;

import com.ibm.security.keystoreski.SKIDefinition;
import com.ibm.security.keystoreski.SKIDefinitionFactory;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.DuplicateNameException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate;
import com.ibm.tklm.common.vobjects.kmip.enums.LinkType;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.dao.GroupEntity;
import com.ibm.tklm.server.db.daokmip.KmipAttributeModify;
import com.ibm.tklm.server.db.daokmip.KmipCertificateEntity;
import com.ibm.tklm.server.db.daokmip.KmipEntityInterface;
import com.ibm.tklm.server.db.daokmip.KmipEntitySearch;
import com.ibm.tklm.server.db.daokmip.KmipKeyEntity;
import com.ibm.tklm.server.db.daokmip.KmipSecretDataEntity;
import com.ibm.tklm.server.db.daokmip.KmipTemplateEntity;
import com.ibm.tklm.server.db.daokmip.NameInstanceEntity;
import com.ibm.tklm.server.db.daokmip.ObjectNameEntity;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * The container drives the instance lifecycle through the SessionBean callbacks below. No DAO
 * reference is cached in a field, since each method fetches the DAO it needs on every call.
 */
public class KMIPDataStoreBean implements SessionBean {

	/**
	 * SessionBean is Serializable, so this fixed value keeps serialized instances compatible while
	 * the class shape stays the same.
	 */
	static final long serialVersionUID = 3206093459760846163L;

	/** The SessionContext object provides an instance with access to the 
	instance's context within the container. */
	private SessionContext mySessionCtx = null;

	/**
	 *	Standard constructor
	 */
	public KMIPDataStoreBean()  { }

	/**
	 *	Retrieve the application context of the running instance
	 *	
	 *	@return A SessionContext object
	 */
	public SessionContext getSessionContext() { return mySessionCtx; }

	/**
	 *	Setup the instance with the application context information 
	 * 	provided by the container.
	 *  
	 *	@param value 			An instance of SessionContext
	 */
	public void setSessionContext(SessionContext value)  { mySessionCtx = value; }

	/**
	 * These lifecycle hooks are empty because the only per-instance state is the session context,
	 * which the container supplies through setSessionContext.
	 */
	public void ejbCreate() throws CreateException { }
	public void ejbActivate() { }
	public void ejbPassivate() { }
	public void ejbRemove() { }

	/**
	 * Echoes its argument back without touching the data store.
	 */
	public String test(String testString){
		return testString;
	}
	
	/****************************************************************************************************************************/
	/**                                         CREATE TEMPLATE Bean Methods  */                                            
	/****************************************************************************************************************************/             	
	/**
	 * Creates a new template entity.
	 * @param attributes - an array of template creation attributes
	 * @return <CODE>KMIPTemplate</CODE>
	 * @throws TklmDataStoreException
	 */
	public KMIPTemplate createTemplate(Attribute[] attributes) throws TklmDataStoreException {
		KMIPTemplate persistedTemplate = null;
		try{
			// Template creation from raw attributes is left entirely to the template DAO, which
			// builds and persists the object and returns it.
			persistedTemplate = KmipTemplateEntity.getInstance().create(attributes);
		}
		catch (TklmDataStoreException e) {
			// setRollbackOnly marks the surrounding container transaction so nothing written
			// earlier in it commits. The original exception is then rethrown unchanged. Every
			// data-store method below repeats this pattern.
			mySessionCtx.setRollbackOnly();
			throw e;
		}
		return persistedTemplate;
	}

	/**
	 * Creates a new template entity.
	 * @param template - the template object to be created
	 * @return <CODE>KMIPTemplate</CODE>
	 * @throws TklmDataStoreException
	 */
	public KMIPTemplate createTemplate(KMIPTemplate template) throws TklmDataStoreException {
		KMIPTemplate persistedTemplate = null;
		try {
			// This overload persists an already-built template object instead of an attribute
			// array, and returns what the DAO returns.
			persistedTemplate = KmipTemplateEntity.getInstance().create(template);
		}
		catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
		return persistedTemplate;
	}

	/****************************************************************************************************************************/
	/**                                         LOOKUP TEMPLATE Bean Methods  */                                            
	/****************************************************************************************************************************/                 
	/**
	 * Returns a template if one is found matching the search criteria.
	 * 
	 * @param lookupValue    a lookupValue value
	 * @param lookupType     a lookupType value
	 * @return KMIPTemplate
	 * @throws TklmDataStoreException
	 */
	public KMIPTemplate getTemplate(String lookupValue, String lookupType) throws TklmDataStoreException {
		KMIPTemplate aTemplate = null;
		try{
			// lookupType is a string naming how lookupValue is matched. reKey shows the form in
			// use, passing KmipEntityInterface.LOOKUP_TYPE.UUID.name() with a UUID value.
			aTemplate = KmipTemplateEntity.getInstance().lookup(lookupValue, lookupType);
		}
		catch (TklmDataStoreException e) {
			// A failed read also marks rollback, so a lookup error inside a larger transaction
			// discards that transaction's earlier writes.
			mySessionCtx.setRollbackOnly();
			throw e;
		}
		return aTemplate;
	}
	
	/**
	 * Returns a template if one is found matching the search criteria.
	 * 
	 * @param name - the name of the template to be looked up
	 * @return KMIPTemplate
	 * @throws TklmDataStoreException
	 */
	public KMIPTemplate getTemplate(Name name) throws TklmDataStoreException {
		KMIPTemplate aTemplate = null;
		try {
			// This lookup matches on a KMIP Name attribute rather than a lookup value and type
			// pair.
			aTemplate = KmipTemplateEntity.getInstance().lookupByName(name);
		}
		catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
		return aTemplate;
	}

	/****************************************************************************************************************************/  
	/**                                                  CREATE CERTIFICATE Bean Methods */                      
	/**
	 * Creates a certificate and then its public and private keys. The keys are
	 * marked pending when the created certificate is pending.
	 *
	 * @param aCert    A KLMCertificate entity
	 * @param publicKey    the public key, may be null
	 * @param privateKey   the private key, may be null
	 * @return the UUID of the certificate
	 * @throws TklmDataStoreException
	 */

	public String createCertificate(KLMCertificate aCert, KLMKey publicKey, KLMKey privateKey) throws TklmDataStoreException {

		try {

			// These locals are overwritten only when certificate material exists. Without material
			// the SKI setters below are never called, so aCert and publicKey keep whatever
			// identifiers they already carry.
			String sha1PublicKeySKI = "";
			String x509ExtensionSKI = "";

			if (aCert.getCertificateMaterial() != null) {
				// Two identifiers are derived from the same X.509 material, one by the SHA-1
				// public-key definition and one by the X.509 extension definition, and both are
				// stored on the certificate.
				sha1PublicKeySKI = this.aSKIDefSHA1.getSubjectKeyIdentifier(aCert.getCertificateMaterial());
				x509ExtensionSKI = this.aSKIDefX509.getSubjectKeyIdentifier(aCert.getCertificateMaterial());
				aCert.setSha1PubKeySKI(sha1PublicKeySKI);
				aCert.setX509ExtSKI(x509ExtensionSKI);
		
				// Only the public key receives the certificate's identifiers. The private key is
				// persisted with whatever SKI values it already holds.
				if (publicKey != null) {
					publicKey.setSha1PubKeySKI(sha1PublicKeySKI);
					publicKey.setX509ExtSKI(x509ExtensionSKI);
				}
			} 

			KmipCertificateEntity kmipCertDao = KmipCertificateEntity.getInstance();
			// The certificate is persisted before either key so that its stored pending flag can
			// decide the keys' pending state.
			KLMCertificate cert = kmipCertDao.create(aCert);

			KmipKeyEntity keyDAO = KmipKeyEntity.getInstance();
			// Pending status is read from the persisted result cert, not from aCert. A value of 1
			// marks each supplied key pending before it is created, and any other value leaves the
			// key's own flag untouched.
			int pendingStatus = cert.getPending();

			if (publicKey != null) {
				if (pendingStatus == 1)
					publicKey.setPending(true);
				// Both keys are created in the same transaction as the certificate, so a key
				// failure rolls the certificate back too.
				keyDAO.create(publicKey);
			}

			if (privateKey != null) {
				if (pendingStatus == 1)
					privateKey.setPending(true);
				keyDAO.create(privateKey);
			}
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
		// The returned UUID is read from aCert, the object passed in, rather than from the cert
		// returned by create.
		if (aCert != null)
			return aCert.getUUID();
		else
			return null;
	}
	
	/**
	 * Both SKI definitions are static and shared by every bean instance and both createCertificate
	 * variants. One derives the identifier from the X.509 extension, the other from a SHA-1 hash
	 * of the public key.
	 */
	private static final SKIDefinition aSKIDefX509    = SKIDefinitionFactory.newX509ExtensionSKIDefinition();
	private static final SKIDefinition aSKIDefSHA1    = SKIDefinitionFactory.newSHA1PublicKeySKIDefinition();	

	/**
	 * Creates a new certificate entity.
	 * @param aCert  KLMCertificate - new certificate to be created
	 * @return KLMCertificate
	 * @throws TklmDataStoreException
	 */
	public KLMCertificate createCertificate(KLMCertificate aCert) throws TklmDataStoreException {
		KLMCertificate persisted = null;
		try{

			String sha1PublicKeySKI = "";
			String x509ExtensionSKI = "";
			X509Certificate x509Cert = null;

			// A KLMClientCertificate supplies its X509Certificate through getCertificate, so that
			// accessor is used for it. Every other KLMCertificate uses getCertificateMaterial.
			if (aCert instanceof KLMClientCertificate)
				x509Cert = ((KLMClientCertificate)aCert).getCertificate();
			else x509Cert = aCert.getCertificateMaterial();
			
			// When no X509Certificate is available, no identifiers are computed and the SKI
			// setters are skipped before persisting.
			if (x509Cert != null) {
				sha1PublicKeySKI = this.aSKIDefSHA1.getSubjectKeyIdentifier(x509Cert);
				x509ExtensionSKI = this.aSKIDefX509.getSubjectKeyIdentifier(x509Cert);

				aCert.setSha1PubKeySKI(sha1PublicKeySKI);
				aCert.setX509ExtSKI(x509ExtensionSKI);
			}
			
			KmipCertificateEntity kmipCertDao = KmipCertificateEntity.getInstance();
			// The result is whatever the certificate DAO returns after persisting the possibly
			// enriched aCert.
			persisted = kmipCertDao.create(aCert);

		}
		catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
		return persisted;
	}

	/**
	 * 
	 * @param attributes - an array of the certificate creation attributes
	 * @return <CODE>KLMCertificate</CODE> - the newly created certificate entity
	 * @throws TklmDataStoreException
	 */
	public KLMCertificate createCertificate(Attribute[] attributes) throws TklmDataStoreException {
		KLMCertificate aNewCert = null;
		try {
			// This attribute-driven path computes no SKIs here; any such handling belongs to the
			// certificate DAO.
			aNewCert = KmipCertificateEntity.getInstance().create(attributes);
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
		return aNewCert;
	}

	/****************************************************************************************************************************/
	/**                                                  UPDATE CERTIFICATE  Bean Methods**/                                            
	/****************************************************************************************************************************/                  
	public KLMCertificate updateCertificate(KLMCertificate aCert) throws TklmDataStoreException {
		KLMCertificate cert = null;
		try {
			// Updates go straight to the certificate DAO with no SKI recomputation, even if the
			// certificate material has changed.
			cert =  KmipCertificateEntity.getInstance().update(aCert);
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
		return cert;
	}

	/****************************************************************************************************************************/
	/**                                        Lookup Certificate  Bean Methods**/                                            
	/****************************************************************************************************************************/       
	/**
	 * Returns a certificate if one is found matching the search criteria.
	 * 
	 * @param lookupValue    a lookupValue value
	 * @param lookupType     a lookupType value
	 * @return KLMCertificate
	 * @throws TklmDataStoreException
	 */
	public KLMCertificate getCertificate(String lookupValue, String lookupType) throws TklmDataStoreException {
		KLMCertificate aCert = null;
		try {
			// Same lookup contract as getTemplate(String, String), applied to certificates.
			aCert = KmipCertificateEntity.getInstance().lookup(lookupValue, lookupType);
		}
		catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
		return aCert;
	}


	/****************************************************************************************************************************/
	/**                                        CREATE KEY Bean Methods**/                                            
	/****************************************************************************************************************************/               	
	public KLMKey createKey(KLMKey aKey) throws TklmDataStoreException {	
		KLMKey persistedKey = null;
		try {
			// Persists a single prepared key object without touching group membership. createKeys
			// handles groups separately.
			persistedKey = KmipKeyEntity.getInstance().create(aKey);
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
		return persistedKey;
	}

	/**
	 * An implementation method of the createKey interface method.  This creates a key instance
	 * and persist it to the database.
	 * 
	 * @param attributes - An array of Attribute objects each is an instance of one of the 
	 * Attribute Classes given during the Key Creation request from the KMIP client
	 * @return KLMKey - the key object persisted in the database
	 * @throws TklmDataStoreException
	 */
	public KLMKey createKey(Attribute[] attributes) throws TklmDataStoreException {
		KLMKey newKeyObj = null;
		try {
			// The key DAO builds the key from client-supplied creation attributes and returns the
			// persisted object.
			newKeyObj = KmipKeyEntity.getInstance().create(attributes);
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
		return newKeyObj;
	}
	
	/**
	 * An implementation method of the createKeys interface method.  This creates a key instance
	 * for each given key, persists it to the database and adds it to the key's groups.
	 * @param keys - an array of KLMKey objects defining the keys to be created
	 * @return <CODE>KLMKey[]</CODE>
	 * @throws TklmDataStoreException
	 */
	public KLMKey[] createKeys(KLMKey[] keys) throws TklmDataStoreException {
		// The result array is index-aligned with keys: kmipKeys[i] holds what create returned for
		// keys[i].
		KLMKey[] kmipKeys = new KLMKey[keys.length];
		try {
			for (int i = 0; i < keys.length; i++) {
				KLMKey persistedKey = keys[i];
				// create receives the caller's object. The group step below reads the UUID from
				// that same input object, not from kmipKeys[i].
				kmipKeys[i] = KmipKeyEntity.getInstance().create(persistedKey);
				Collection<String> groups = keys[i].getKeyGroupIDs();
				// A null or empty group collection skips membership. Otherwise the key is added to
				// each group in turn with a fresh one-element list; for example, a key listing
				// groups G1 and G2 causes two addMembers calls.
				if (groups != null && groups.size() > 0) {
					for (String groupId : groups) {
						Collection <String> asset = new ArrayList <String> (); 
						asset.add(persistedKey.getUUID());
						GroupEntity.getInstance().addMembers(asset, groupId, KLMGroup.MEMBER_TYPE.KEY.getMemberType());
					}
				}
			}
		} catch (TklmDataStoreException e) {
			// All keys share one transaction, so a data-store failure on the third key also rolls
			// back the first two keys and their group memberships.
			mySessionCtx.setRollbackOnly();
			throw e;
		}
		return kmipKeys;
	}

	/****************************************************************************************************************************/
	/**                                                 ReKey KEY Bean Methods**/                                            
	/****************************************************************************************************************************/           
	public KLMKey[] reKey(KLMKey[] oldNewkeyPairs, boolean refreshIntoKeys)
			throws TklmDataStoreException {
		// oldNewkeyPairs alternates old and new keys (old1, new1, old2, new2, ...), so its length
		// must be even. The result keeps the same layout, with the persisted new key in each odd
		// slot.
		Collection<KLMKey> newKeys = new ArrayList<KLMKey>(oldNewkeyPairs.length);
		int i = 0;
		try {
			while(i<oldNewkeyPairs.length)
			{
				// Both reads advance i, so each pass consumes exactly one pair. For a length of 4
				// the loop runs twice, starting at i = 0 and then i = 2.
				KLMKey oldKey = oldNewkeyPairs[i++];
				KLMKey newKey = oldNewkeyPairs[i++];
				// The old key gets a replacement-object link to newKey's UUID. newKey must
				// therefore already carry its UUID before it is persisted further down.
				Link anAttr = new Link(LinkType.REPLACEMENT_OBJECT.toString(), newKey.getUUID());
				addAttribute(oldKey.getObjectType().getObjectType(), oldKey.getUUID(), anAttr);
				// When the old key has usage limits, it is rewritten with its third value equal to
				// its total. The new key later gets the same type and total with a third value of
				// zero; for example, type T and total 100 give old (T, 100, 100) and new (T, 100,
				// 0).
				UsageLimits usageLimits = oldKey.getUsageLimits();
				UsageLimits.UsageLimitsValue limitV = null;
				if (usageLimits != null)
				{
					limitV = (UsageLimits.UsageLimitsValue)usageLimits.getValue();
					modifyAttribute(oldKey.getObjectType().getObjectType(), oldKey.getUUID(), new UsageLimits(new UsageLimits.UsageLimitsValue(limitV.getType(), limitV.getTotal(), limitV.getTotal())));

				}
				// Names are moved from the old UUID to the new UUID through both name DAOs before
				// the new key is created. Afterwards the old key holds none of its former names.
				if (oldKey.getNames() != null)
					moveNames(new String[][]{{oldKey.getUUID(), newKey.getUUID()}});

				// The reverse replaced-object link is added to the in-memory new key, so createKey
				// persists it together with the key.
				newKey.addLink(new Link(LinkType.REPLACED_OBJECT.toString(), oldKey.getUUID()));
				if (usageLimits != null)
					newKey.setUsageLimits(new UsageLimits(new UsageLimits.UsageLimitsValue(limitV.getType(), limitV.getTotal(), Long.valueOf(0))));
				// createKey is invoked on this instance directly, so a failure there marks
				// rollback for the whole rotation before the catch below rethrows.
				KLMKey newKeyPersisted = createKey(newKey);

				// Membership moves group by group: the new key is added to each of the old key's
				// groups, and then the old key is removed from that group.
				Collection<String> groupIds = oldKey.getKeyGroupIDs();
				if (groupIds != null && groupIds.size() > 0) {
					Collection <String> fromAssets = new ArrayList<String>(1);
					fromAssets.add(oldKey.getUUID());
					Collection <String> toAssets = new ArrayList<String>(1);
					toAssets.add(newKeyPersisted.getUUID());
					GroupEntity groupDAO = GroupEntity.getInstance();
					for (String groupId : groupIds) {
						groupDAO.addMembers(toAssets, groupId, KLMGroup.MEMBER_TYPE.KEY.getMemberType());
						groupDAO.deleteMembers(fromAssets, groupId, KLMGroup.MEMBER_TYPE.KEY.getMemberType());
					}
				}
				// With refreshIntoKeys, both keys are reread by UUID so the returned objects
				// reflect the stored state after the link, limit and name changes above. Otherwise
				// the in-memory old key and the create result are returned as they are.
				if(refreshIntoKeys)
				{
					//Lazy load attributes and group IDs
					oldKey = getKey(oldKey.getUUID(), KmipEntityInterface.LOOKUP_TYPE.UUID.name());
					newKeyPersisted = getKey(newKeyPersisted.getUUID(), KmipEntityInterface.LOOKUP_TYPE.UUID.name());
				}
				// Old key first, then new key, mirroring the input pair layout.
				newKeys.add(oldKey);
				newKeys.add(newKeyPersisted);
			}
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
		return newKeys.toArray(new KLMKey[0]);
	}

	/**
	 * Each row is a {fromUUID, toUUID} pair. Every name and name instance held by fromUUID is
	 * reassigned to toUUID. In the shown code, only reKey calls this, passing a single pair.
	 */
	private void moveNames(String[][] fromAssetToAssetPair) throws TklmDataStoreException {
		ObjectNameEntity nameDao = ObjectNameEntity.getInstance();
		NameInstanceEntity nameInstDao = NameInstanceEntity.getInstance();
		for (int i = 0; i < fromAssetToAssetPair.length; i++) {
			String fromID = fromAssetToAssetPair[i][0];
			String toID = fromAssetToAssetPair[i][1];
			nameDao.moveFromUuidToUuid(fromID, toID);
			nameInstDao.moveFromUuidToUuid(fromID, toID);
		}
	}

	/****************************************************************************************************************************/
	/**                                                 UPDATE KEY Bean Methods**/                                            
	/****************************************************************************************************************************/    
	public KLMKey updateKey(KLMKey aKey) throws TklmDataStoreException {
		// Delegates with persist set to true.
		return updateKey(aKey, true);
	}

	public KLMKey updateKey(KLMKey aKey, boolean persist) throws TklmDataStoreException {
		KLMKey updated = null;
		try {
			// The persist flag is passed straight to the key DAO, which decides its effect.
			updated = KmipKeyEntity.getInstance().update(aKey, persist);
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
		return updated;
	}

	/****************************************************************************************************************************/
	/**                                                 LOOKUP KEY Bean Methods**/                                            
	/****************************************************************************************************************************/    
	public KLMKey getKey(String lookupValue, String lookupType) throws TklmDataStoreException {
		KLMKey aKey = null;
		try {
			// Same lookup contract as the template and certificate getters, applied to keys.
			aKey = KmipKeyEntity.getInstance().lookup(lookupValue, lookupType);
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
		return aKey;
	}
	/****************************************************************************************************************************/
	/**                                                 CREATE SECRET_DATA Bean Methods**/                                     
	/****************************************************************************************************************************/    
    public SecretData registerSecretData(Attribute[] attributes)
    		throws TklmDataStoreException {
    	throw new UnsupportedOperationException("Unimplemented method");
    }
    /****************************************************************************************************************************/
	/**                                                 REGISTER SECRET DATA Bean Methods**/                                     
	/****************************************************************************************************************************/ 
	public SecretData registerSecretData(SecretData data)
			throws TklmDataStoreException {
		SecretData sd = null;
		try {
			// Registration of a prepared SecretData object is handled entirely by the secret-data
			// DAO.
			sd = KmipSecretDataEntity.getInstance().register(data);
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
		return sd;
	}
	

	/****************************************************************************************************************************/
	/**                                                 LOOKUP SECRET DATA Bean Methods**/                                            
	/****************************************************************************************************************************/    
    public SecretData getSecretData(String lookupValue, String lookupType)
			throws TklmDataStoreException {
    	SecretData aSecretData = null;
    	try {
    		// Same lookup-value and lookup-type contract as the other getters, applied to secret
    		// data.
    		aSecretData = KmipSecretDataEntity.getInstance().lookup(lookupValue, lookupType);
    	} catch (TklmDataStoreException e) {
    		mySessionCtx.setRollbackOnly();
    		throw e;
    	}
    	return aSecretData;
    }

	/****************************************************************************************************************************/
	/**                                                 DELETE Object Bean Methods**/                                            
	/****************************************************************************************************************************/
	public void delete(ObjectType.ObjectTypes objectType, String uuid)
			throws TklmDataStoreException {

		try {
			// A DAO is chosen only when the object type and the UUID prefix agree, such as a
			// PUBLIC_KEY whose UUID starts with "KEY". A mismatch, or any other object type, falls
			// through every branch and the method returns without deleting anything.
			if (((objectType == ObjectType.ObjectTypes.SYMMETRIC_KEY)
					|| (objectType == ObjectType.ObjectTypes.PRIVATE_KEY)
					|| (objectType == ObjectType.ObjectTypes.PUBLIC_KEY))
					&& (uuid.startsWith("KEY"))) {
				KmipKeyEntity kmipKeyDao = KmipKeyEntity.getInstance();
				// The entity is loaded by UUID first because each DAO's delete takes the object
				// rather than its identifier.
				KLMKey object = kmipKeyDao.lookupByUuid(uuid);
				kmipKeyDao.delete(object);
			} else if ((objectType == ObjectType.ObjectTypes.CERTIFICATE)
					&& (uuid.startsWith("CERTIFICATE"))) {
				KmipCertificateEntity kmipCertDao = KmipCertificateEntity.getInstance();
				KLMCertificate object = kmipCertDao.lookupByUuid(uuid);
				kmipCertDao.delete(object);
			} else if ((objectType == ObjectType.ObjectTypes.SECRET_DATA)
					&& (uuid.startsWith("K_SEC_DATA"))) {
				KmipSecretDataEntity kmipSecretDataDao = KmipSecretDataEntity.getInstance();
				SecretData object = kmipSecretDataDao.lookupByUuid(uuid);
				kmipSecretDataDao.delete(object);
			} else if ((objectType == ObjectType.ObjectTypes.TEMPLATE)
					&& (uuid.startsWith("K_TEMPLATE"))) {
				KmipTemplateEntity kmipTemplateDao = KmipTemplateEntity.getInstance();
				KMIPTemplate object = kmipTemplateDao.lookupByUuid(uuid);
				kmipTemplateDao.delete(object);
			}
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
	}
	/****************************************************************************************************************************/
	/**                                                 DELETE Attribute Bean Methods**/                                            
	/****************************************************************************************************************************/    
	public Attribute deleteAttribute(ObjectType.ObjectTypes objectType, String uuid, Attribute.Types type, String name, int index)
			throws TklmDataStoreException {
		// Stays null when no type-and-prefix branch matches. Otherwise it holds what
		// KmipAttributeModify returns after deleting the attribute identified by type, name and
		// index.
		Attribute attr = null;
		try{
			KmipAttributeModify kmipAttrDeleteDao = KmipAttributeModify.getInstance();
			if (((objectType == ObjectType.ObjectTypes.SYMMETRIC_KEY) ||
					(objectType == ObjectType.ObjectTypes.PRIVATE_KEY) ||
					(objectType == ObjectType.ObjectTypes.PUBLIC_KEY)) && 
					(uuid.startsWith("KEY"))) {
				// The owning object is loaded so that KmipAttributeModify can act on its attribute
				// set.
				KMIPObject kmipObject = KmipKeyEntity.getInstance().lookupByUuid(uuid);
				attr = kmipAttrDeleteDao.deleteAttribute(kmipObject, type, name, index);
			} else if ((objectType == ObjectType.ObjectTypes.CERTIFICATE) &&
					(uuid.startsWith("CERTIFICATE"))) {
				KMIPObject kmipObject = KmipCertificateEntity.getInstance().lookupByUuid(uuid);
				attr = kmipAttrDeleteDao.deleteAttribute(kmipObject, type, name, index);
			} else if ((objectType == ObjectType.ObjectTypes.SECRET_DATA) &&
					(uuid.startsWith("K_SEC_DATA"))) {
				KMIPObject kmipObject = KmipSecretDataEntity.getInstance().lookupByUuid(uuid);
				attr = kmipAttrDeleteDao.deleteAttribute(kmipObject, type, name, index);
			} else if ((objectType == ObjectType.ObjectTypes.TEMPLATE) &&
					(uuid.startsWith("K_TEMPLATE"))) {
				KMIPObject kmipObject = KmipTemplateEntity.getInstance().lookupByUuid(uuid);
				attr = kmipAttrDeleteDao.deleteAttribute(kmipObject, type, name, index);
			}
		}catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
		return attr;
	}

	/**
	 * A server implementation of the addAttribute interface.  This would
	 * persist the added attribute to the db.
	 */
	public Attribute addAttribute(ObjectType.ObjectTypes objectType, String uuid, Attribute attr)
			throws TklmDataStoreException {
		// Uses the same type-and-prefix dispatch as delete. The matching object is loaded by UUID
		// and handed to KmipAttributeModify with the new attribute; on a mismatch, null is
		// returned.
		Attribute theAttr = null;
		try{
			KmipAttributeModify kmipAttrAdd = KmipAttributeModify.getInstance();
			if (((objectType == ObjectType.ObjectTypes.SYMMETRIC_KEY) ||
					(objectType == ObjectType.ObjectTypes.PRIVATE_KEY) ||
					(objectType == ObjectType.ObjectTypes.PUBLIC_KEY)) &&
					(uuid.startsWith("KEY"))) {
				KMIPObject kmipObject = KmipKeyEntity.getInstance().lookupByUuid(uuid);
				theAttr = kmipAttrAdd.addAttribute(kmipObject, attr);
			} else if ((objectType == ObjectType.ObjectTypes.CERTIFICATE) &&
					(uuid.startsWith("CERTIFICATE"))) {
				KMIPObject kmipObject = KmipCertificateEntity.getInstance().lookupByUuid(uuid);
				theAttr = kmipAttrAdd.addAttribute(kmipObject, attr);
			} else if ((objectType == ObjectType.ObjectTypes.SECRET_DATA) &&
					(uuid.startsWith("K_SEC_DATA"))) {
				KMIPObject kmipObject = KmipSecretDataEntity.getInstance().lookupByUuid(uuid);
				theAttr = kmipAttrAdd.addAttribute(kmipObject, attr);
			} else if ((objectType == ObjectType.ObjectTypes.TEMPLATE) &&
					(uuid.startsWith("K_TEMPLATE"))) {
				KMIPObject kmipObject = KmipTemplateEntity.getInstance().lookupByUuid(uuid);
				theAttr = kmipAttrAdd.addAttribute(kmipObject, attr);
			}
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
		return theAttr;
	}

	/****************************************************************************************************************************/
	/**                                                 MODIFY Attribute Bean Methods**/                                            
	/****************************************************************************************************************************/            

	/**
	 * A server implemenation of the modifyAttribute interface.  This would
	 * persist the modified attribute to the db.
	 */
	public Attribute modifyAttribute(ObjectType.ObjectTypes objectType, String uuid, Attribute attr)
			throws TklmDataStoreException {
		// Uses the same dispatch as addAttribute. On a mismatch the method returns null, and the
		// stored object is left unchanged.
		Attribute theAttr = null;
		try {

			KmipAttributeModify kmipAttrModify = KmipAttributeModify.getInstance();
			if(((objectType == ObjectType.ObjectTypes.SYMMETRIC_KEY) ||
					(objectType == ObjectType.ObjectTypes.PRIVATE_KEY) ||
					(objectType == ObjectType.ObjectTypes.PUBLIC_KEY)) &&
					(uuid.startsWith("KEY"))) {
				KMIPObject kmipObject =  KmipKeyEntity.getInstance().lookupByUuid(uuid);
				theAttr = kmipAttrModify.modifyAttribute(kmipObject, attr);
			} else if ((objectType == ObjectType.ObjectTypes.CERTIFICATE) &&
					(uuid.startsWith("CERTIFICATE"))) {
				KMIPObject kmipObject =  KmipCertificateEntity.getInstance().lookupByUuid(uuid);
				theAttr = kmipAttrModify.modifyAttribute(kmipObject, attr);
			} else if ((objectType == ObjectType.ObjectTypes.SECRET_DATA) &&
					(uuid.startsWith("K_SEC_DATA"))) {
				KMIPObject kmipObject =  KmipSecretDataEntity.getInstance().lookupByUuid(uuid);
				theAttr = kmipAttrModify.modifyAttribute(kmipObject, attr);
			} else if ((objectType == ObjectType.ObjectTypes.TEMPLATE) &&
					(uuid.startsWith("K_TEMPLATE"))) {
				KMIPObject kmipObject =  KmipTemplateEntity.getInstance().lookupByUuid(uuid);
				theAttr = kmipAttrModify.modifyAttribute(kmipObject, attr);
			}
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			// Before the generic rethrow, a failure caused by an SQLException is checked for the
			// unique-constraint state.
			Throwable cause = e.getCause();
			if(cause!= null && cause instanceof java.sql.SQLException)
			{
				String sqlState = ((java.sql.SQLException)cause).getSQLState();
				// 23505: unique constraint violation, i.e. the name is already in use
				if("23505".equals(sqlState))
				{
					// The conflict is reported as a DuplicateNameException. Its name comes from
					// the first indexed value of attr, cast to a Name value. Its object-type text
					// is the localized message of a KLMException built from a message key.
					DuplicateNameException dup = new DuplicateNameException();
					Name.NameValue nm_value = (Name.NameValue)((IndexedAttributeValue)attr.getIterator().next()).getAVI();
					KLMException kmipKLM = new KLMException("CTGKM0733I");
					dup.setObjectType(kmipKLM.getLocalizedMessage());
					dup.setObjectName(nm_value.getName());		
					throw dup;
				}
			}
			// Any other failure, including an SQL error with a different state, is rethrown
			// unchanged after the rollback mark.
			throw e;
		}
		return theAttr;
	}

	/****************************************************************************************************************************/ 
	/**   		                                        Get Attributes Bean Methods**/                                            
	/****************************************************************************************************************************/                
    /**
     * A server implementation of the getAttributes interface.  This would
     * be a look up of the db to retrieve the specific attributes.
     */
 	public Collection<Attribute> getAttributes(ObjectType.ObjectTypes objectType,
			                              String uuid,
			                              Set<Attribute.Types> types)
            throws TklmDataStoreException {
 		Collection<Attribute> attributes = null;
 		try {
 			// Unlike the type-dispatched methods, this passes the object type and UUID straight to
 			// the search DAO, which resolves them itself and returns only the requested types.
 			attributes = KmipEntitySearch.getInstance().getAttributes(objectType, uuid, types);
 		} catch (TklmDataStoreException e) {
 			mySessionCtx.setRollbackOnly();
 			throw e;
 		}
 		return attributes;
	}

 	public Collection<Attribute.Types> getAttributeList(ObjectType.ObjectTypes objectType,
													String uuid)
							            throws TklmDataStoreException {
 	 		// Returns null when no branch matches or the object has no attribute map. Otherwise it
 	 		// returns one type per map value, so an empty map yields an empty list.
 	 		Collection<Attribute.Types> attributeTypes = null;
 	 		KMIPObject object = null;
 	 	   	try {
				if(((objectType == ObjectType.ObjectTypes.SYMMETRIC_KEY) ||
						(objectType == ObjectType.ObjectTypes.PRIVATE_KEY) ||
						(objectType == ObjectType.ObjectTypes.PUBLIC_KEY)) &&
						(uuid.startsWith("KEY"))) {
					object = KmipKeyEntity.getInstance().lookupByUuid(uuid);
				} else if ((objectType == ObjectType.ObjectTypes.CERTIFICATE) &&
				  (uuid.startsWith("CERTIFICATE"))){
					object = KmipCertificateEntity.getInstance().lookupByUuid(uuid);
				} else if ((objectType == ObjectType.ObjectTypes.SECRET_DATA) &&
				  (uuid.startsWith("K_SEC_DATA"))){
					object = KmipSecretDataEntity.getInstance().lookupByUuid(uuid);
				} else if ((objectType == ObjectType.ObjectTypes.TEMPLATE) &&
				  (uuid.startsWith("K_TEMPLATE"))){
					object = KmipTemplateEntity.getInstance().lookupByUuid(uuid);
				}
				if (object != null) {
					Map<Attribute.Types, Attribute> attributeMap = object.getAttributeMap();
					if (attributeMap != null) {
						// The list is presized to the map size, since exactly one entry is added
						// per value.
						attributeTypes = new ArrayList<Attribute.Types>(attributeMap.size());
						for (Attribute attribute : attributeMap.values()) {
							attributeTypes.add(attribute.getType());
						}
					}
				}
 	 		} catch (TklmDataStoreException e) {
 	 			mySessionCtx.setRollbackOnly();
 	 			throw e;
 	 		}
 	 		return attributeTypes;
 	}

	/****************************************************************************************************************************/ 
	/**   		                                        Locate Entities Bean Methods**/                                            
	/****************************************************************************************************************************/ 
	/**
	 * Locates the entities where the specified attribute values match, at least one Attribute(s) in the
	 * collection with matching attributes. The unique identifiers of the entities are returned up
	 * to the number specified. 
	 * @param attributes - a simple list of attributes to match against
	 * @param collectionOfAttributes - a collection of attributes (at least one match is sufficient)
	 * @param maxItems - The number of items to return 
	 * @return <CODE>Collection&lt;KMIPObject&gt;</CODE>
	 */
	public Collection<KMIPObject> locate(Attribute[] attributes,
            Collection<Attribute[]> collectionOfAttributes,
			int maxItems) throws TklmDataStoreException {

		Collection<KMIPObject> objects = null;
		try {
			// All three arguments are forwarded unchanged. How maxItems and the alternative
			// attribute sets are applied is decided by the search DAO.
			objects = KmipEntitySearch.getInstance().locate( attributes,
					collectionOfAttributes,
					maxItems);
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
		return objects;
	}

	public Collection<KMIPObject> locate(Attribute[] attributes,
			Collection<Attribute[]> collectionOfAttributes, int maxItems,
			int pageSize, int offset, String orderBy,
			Map<String, String> options, boolean objectTypeRequested, CountHolder count)
			throws TklmDataStoreException {

		Collection<KMIPObject> objects = null;
		try {
			// The paging, ordering and option arguments, objectTypeRequested and the CountHolder
			// are all forwarded unchanged to the search DAO. This bean adds only the rollback
			// handling.
			objects = KmipEntitySearch.getInstance().locate(attributes,
					collectionOfAttributes, maxItems, pageSize, offset,
					orderBy, options, objectTypeRequested, count);
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
		return objects;
	}

}
