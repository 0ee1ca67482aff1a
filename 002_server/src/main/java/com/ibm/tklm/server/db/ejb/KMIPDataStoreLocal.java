package com.ibm.tklm.server.db.ejb;

import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate;
import com.ibm.tklm.server.api.rest.CountHolder;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBLocalObject;

/**
 * This is the local interface for Enterprise Bean: DataStoreBean
 */
public interface KMIPDataStoreLocal extends EJBLocalObject {

	/**
	 * Just a test method.
	 */
	java.lang.String test(java.lang.String a);
	
	/** 
	 * Create a new KMIP template.
	 *  
	 * @param request
	 * @return
	 * @throws TklmDataStoreException
	 */
	KMIPTemplate createTemplate(Attribute[] request) throws TklmDataStoreException;
	
	/** 
	 * Create a new KMIP template from a KMIPTemplate object. 
	 *  
	 * @param kmipTemplate
	 */
	KMIPTemplate createTemplate(KMIPTemplate kmipTemplate) throws TklmDataStoreException;

	/**
	 * Get a specific KMIP template by id and version.
	 */
	KMIPTemplate getTemplate(java.lang.String id, String version) throws TklmDataStoreException ;
	
	/**
	 * Get a KMIP template by name.
	 * 
	 * @param name
	 * @return an object of type <code> KMIPTemplate </code>.
	 * @throws TklmDataStoreException 
	 */
	KMIPTemplate getTemplate(Name name) throws TklmDataStoreException ;


	/** 
	 * Create a new certificate.
	 *  
	 * @param certificate
	 * @return
	 * @throws TklmDataStoreException
	 */
	String createCertificate(KLMCertificate certificate, KLMKey publicKey,
			KLMKey privateKey) throws TklmDataStoreException;

	/** 
	 * Create a new certificate.
	 *  
	 * @param certificate
	 * @return
	 */
	KLMCertificate createCertificate(KLMCertificate certificate)throws TklmDataStoreException;

	
	/** 
	 * Create a new certificate from the KMIP request payload.
	 *  
	 * @param attributes
	 * @return
	 */
	KLMCertificate createCertificate(Attribute[]  attributes) throws TklmDataStoreException;
	
	/**
	 * Update an existing certificate.
	 * 
	 * @param certificate
	 * @return
	 */
	KLMCertificate updateCertificate(KLMCertificate certificate) throws TklmDataStoreException;

	/**
	 * Get a specific certificate, given its id and version.
	 * 
	 * @param id
	 * @param version
	 * @return
	 */
	KLMCertificate getCertificate(String id, String version) throws TklmDataStoreException;
	
	/**
	 * Stores one key and returns the KLMKey the data store hands back; failures surface as
	 * TklmDataStoreException.
	 */
	public KLMKey createKey(KLMKey key) throws TklmDataStoreException;
	
	/**
	 * Builds a key from KMIP request attributes, as the Attribute[] createCertificate overload
	 * does for certificates.
	 */
	public KLMKey createKey(Attribute [] attribs) throws TklmDataStoreException;
	
	/**
	 * Array form of createKey: takes and returns an array of keys.
	 */
	public KLMKey [] createKeys(KLMKey [] keys) throws TklmDataStoreException;
	
	/**
	 * Key counterpart of updateCertificate.
	 */
	public KLMKey updateKey(KLMKey key) throws TklmDataStoreException;
	
	/**
	 * Looks up a key by String identifier and version, in the same shape as getCertificate and
	 * getTemplate.
	 */
	public KLMKey getKey(String key, String version) throws TklmDataStoreException;

	/**
	 * Registers secret data built from KMIP request attributes.
	 */
	SecretData registerSecretData(Attribute[] secretData) throws TklmDataStoreException;

	/**
	 * Registers secret data from an already built SecretData object, as
	 * createTemplate(KMIPTemplate) does for templates.
	 */
	SecretData registerSecretData(SecretData secretData) throws TklmDataStoreException;

	/**
	 * Looks up secret data by identifier and version.
	 */
	SecretData getSecretData(String id, String version) throws TklmDataStoreException;

	/**
	 *  Delete a KMIP object, given its type and (unique) identifier.
	 * @param objectType
	 * @param uid
	 * @throws TklmDataStoreException
	 */
	void delete(ObjectType.ObjectTypes objectType, String uid) throws TklmDataStoreException;

	/**
	 * Delete an attribute for a KMIP object.
	 * 
	 * @param objectType
	 * @param uid
	 * @param attType
	 * @param name
	 * @param index
	 * @return
	 * @throws TklmDataStoreException
	 */
	Attribute deleteAttribute(ObjectType.ObjectTypes objectType, String uid, Attribute.Types attType, String name, int index) throws TklmDataStoreException;

	/**
 	 * Add an attribute to a KMIP object.
	 * 
	 * @param objectType
	 * @param uid
	 * @param attribute
	 * @return
	 * @throws TklmDataStoreException
	 */
	Attribute addAttribute(ObjectType.ObjectTypes objectType, String uid, Attribute attribute) throws TklmDataStoreException;

	/**
	 * Modify an attribute for a KMIP object.
	 * 
	 * @param objectType
	 * @param uid
	 * @param attribute
	 * @return
	 * @throws TklmDataStoreException
	 */
	Attribute modifyAttribute(ObjectType.ObjectTypes objectType, String uid, Attribute attribute) throws TklmDataStoreException;

	/**
	 * Get the attributes of the given types for an object.
	 * 
	 * @param objectType
	 * @param uid
	 * @param types
	 * @return
	 * @throws TklmDataStoreException
	 */
	Collection<Attribute> getAttributes(ObjectType.ObjectTypes objectType, String uid, Set<Attribute.Types> types) throws TklmDataStoreException;

	/**
	 * Get a list of attribute names for a KMIP object.
	 * 
	 * @param objectType
	 * @param uid
	 * @return
	 * @throws TklmDataStoreException
	 */
	Collection<Attribute.Types> getAttributeList(ObjectType.ObjectTypes objectType, String uid) throws TklmDataStoreException;
	 
	 /**
	  * Short locate form: requested attributes, a collection of attribute sets and a maxItems
	  * limit.
	  */
	 Collection<KMIPObject> locate(Attribute[] requestedAttributes, Collection<Attribute[]> attributesSet, int maxItems) throws TklmDataStoreException;

	 /**
	  * Adds startAt, offset, tenant, a String-to-String mappings table, the flag b and a
	  * CountHolder to the short form. Local EJB calls pass arguments by reference, so the bean
	  * works on the caller's own mappings and CountHolder objects.
	  */
	 public Collection<KMIPObject> locate(Attribute[] requestedAttributes, Collection<Attribute[]> attributesSet, int maxItems, int startAt, int offset, String tenant, Map<String, String> mappings, boolean b, CountHolder ch) throws TklmDataStoreException;

	 /**
	  * Takes an array of keys plus the flag b and returns an array of keys.
	  */
	 KLMKey[] reKey(KLMKey[] keys, boolean b) throws TklmDataStoreException;
    
}
