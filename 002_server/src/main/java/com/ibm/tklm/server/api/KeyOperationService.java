/*
 * Delegates key operations (generation, search, counting, import, export, and KMIP-style create,
 * register and rekey) to the KeyOperationServiceSpi held in spi. Each public method calls the
 * same-named spi method with the session first and returns its result, so nothing is cached,
 * validated or caught here and every KLMException travels straight to the caller. The only state
 * is the spi reference set by the package-private constructor. The five-argument importSecretKey
 * is the one method that fills in arguments itself, passing null for key password and key size.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMTemplate;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.KeyGroupGenStatus;
import com.ibm.tklm.common.vobjects.KeyOpStatus;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.KeyOperationServiceSpi;

import java.security.Key;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class KeyOperationService implements KLMService{
	/**
	 * Assigned once by the constructor; a null here makes every call fail with a
	 * NullPointerException.
	 */
	private KeyOperationServiceSpi spi = null;
	
	KeyOperationService(KeyOperationServiceSpi keyOpSpi){
		this.spi = keyOpSpi;
	}

	public KeyOpStatus generateKey(KLMUserSession session, String transUUID, KLMTemplate pTemplate, KLMKeyStore ks, String transExchangUUID) throws KLMException {
		return spi.generateKey(session, transUUID,pTemplate, ks);
	}
	
	/**
	 * Algorithm, size and usage arrive as strings and are forwarded unparsed; interpreting them is
	 * left to the spi.
	 */
	public KeyOpStatus generateKey(KLMUserSession session, String keyAlg, String keySize, String keyUsage, KLMKeyStore ks) throws KLMException {
		return spi.generateKey(session, keyAlg, keySize, keyUsage, ks);
	}

	/**
	 * The count is forwarded as an int without any bounds check, so zero or negative values reach
	 * the spi as they are.
	 */
	public KeyGroupGenStatus generateKeyGroup(KLMUserSession session, String pExchangeID, String keyAlg, String keySize, int count, String transName) throws KLMException {
		return spi.generateKeyGroup(session, pExchangeID, keyAlg, keySize, count, transName);
	}


	
	public KeyOpStatus generateKeys(KLMUserSession session, String templateUUID, String keyUUID, String transDescription, int count, KLMKeyStore ks) throws KLMException{
		return spi.generateKeys(session, templateUUID, keyUUID, transDescription, count, ks);
	}
	
	/**
	 * Removes by UUID string; destroyKey below takes the key object and maps to a separate spi
	 * method.
	 */
	public void deleteKey(KLMUserSession session,String keyUUID) throws KLMException{
		spi.deleteKey(session, keyUUID);
	}

	public void destroyKey(KLMUserSession session,KLMKey key) throws KLMException{
		spi.destroyKey(session, key);
	}

	public KLMKey searchKey(KLMUserSession session, String transUUID) throws KLMException{
		return spi.searchKey(session, transUUID);
	}
	
	public Collection searchKeys(KLMUserSession session, String templateUUID, KLMKeyStore ks) throws KLMException{
		return spi.searchKeys(session, templateUUID, ks);
	}
	
	public Collection searchKeys(KLMUserSession session, KLMKey key) throws KLMException{
		return spi.searchKeys(session, key);
	}

	/**
	 * Paged form of the key-object search: offSet and limit are forwarded untouched, with no check
	 * that they are non-negative.
	 */
	public Collection searchKeys(KLMUserSession session, KLMKey key, int offSet, int limit) throws KLMException{
		return spi.searchKeys(session, key, offSet, limit);
	}


	/**
	 * Searches by description text rather than by template or key object.
	 */
	public Collection searchKeys(KLMUserSession session, String transDescription) throws KLMException{
		return spi.searchKeys(session, transDescription);
	}
		
	public void updateKey(KLMUserSession session, String name, KLMKey key) throws KLMException{
		spi.updateKey(session, name, key);
	}



	/*
	 * Key Management Functions
	 */
	
	public void exportSecretKey(KLMUserSession session, String keyName, String filePath, KLMKeyStore targetKS, String ksPassword) throws KLMException{
		// Argument order differs from exportPrivateKey: here the file path precedes the target
		// keystore, there it follows it.
		spi.exportSecretKey(session, keyName, filePath, targetKS, ksPassword);
	}

	public void exportPrivateKey(KLMUserSession session, String keyName, KLMKeyStore targetKS, String filePath, String ksPassword) throws KLMException{
		spi.exportPrivateKey(session, keyName, targetKS, filePath, ksPassword);
	}

	/*
	 * importKey
	 * Imports a key from source keystore to destination keystore and creates a KLMKey object that represents this key.
	 * @param session : KLMUserSession : Authenticated User Session
	 * @param dstKS : KLMKeyStore : The destination keystore where the key will be put into.
	 * @param srcKS : KLMKeyStore : The source keystore to read the key from
	 * @param alias : String : The new alias of the imported key
	 * @param srcKey : KLMKey : The KLMKey to search the source keystore for, thus retrieving SecretKey or PrivateKey
	 */
	public void importKey(KLMUserSession session, KLMKeyStore dstKS, KLMKeyStore srcKS, String alias, KLMKey srcKey) throws KLMException {
		spi.importKey(session, dstKS, srcKS, alias, srcKey);
	}
	
	public void importPrivateKey(KLMUserSession session, KLMKeyStore dstKS, String alias, char[] password, String filePath, String filePassword) throws KLMException{
		// The keystore password is a char array and the file password a String; the array is
		// passed by reference and neither copied nor cleared here.
		spi.importPrivateKey(session, dstKS, alias, password, filePath, filePassword);
	}

	public KeyOpStatus importSecretKey(KLMUserSession session, KLMKeyStore dstKS, String alias, String filePath, String password)throws KLMException {
		// Equivalent to the seven-argument overload called with null keyPassword and null keySize.
		return spi.importSecretKey(session,  dstKS, alias, filePath,null,null, password);
	}    
	public KeyOpStatus importSecretKey(KLMUserSession session, KLMKeyStore dstKS, String alias, String filePath, String keyPassword, String keySize, String password)throws KLMException {
		return spi.importSecretKey(session,  dstKS, alias, filePath,keyPassword,keySize,password);
	}

	
	public void adoptKey(KLMUserSession session, KLMKey orgKey, KLMKey destKey)
			throws KLMException {
		// orgKey and destKey are forwarded in this order; swapping them at a call site swaps their
		// roles in the spi.
		spi.adoptKey(session, orgKey, destKey);
	}

	
	public int getKeyCountInGroup(KLMUserSession session, String transUUID, String pKeyType) throws KLMException {
		return spi.getKeyCountInGroup(session, transUUID, pKeyType);
	}

	
	public int getKeyCountInStore(KLMUserSession session, String pLastExchangeId, String pKeyAlg,
			Integer pKeySize, String pKeyAlias, String pKeyTypeAttr)
	throws KLMException {
		// pKeySize is an Integer passed without unboxing, so a null size reaches the spi instead
		// of failing here.
		return spi.getKeyCountInStore(session, pLastExchangeId, pKeyAlg, pKeySize, pKeyAlias, pKeyTypeAttr);
	}




	public List getKeysInGroup(KLMUserSession session, String keyName,
			String transUUID, int total) throws KLMException {
		return spi.getKeysInGroup(session, keyName, transUUID, total);
	}


	public List getKeysInGroup(KLMUserSession session, String keyName,
			String transUUID, int iOffSet, int iLimit, boolean bSortBy,
			CountHolder totalObjects) throws KLMException {
		// Paged and sortable form; totalObjects is the same CountHolder instance the caller
		// supplied.
		return spi.getKeysInGroup(session, keyName, transUUID, iOffSet, iLimit, bSortBy, totalObjects);
	}

	
	public List getKeysInStore(KLMUserSession session, String transUUID, String keyName,
			Integer keySize, String keyAlias, int total, String exchangId)
	throws KLMException {
		// The last argument is an exchange id, while the next overload takes a limit and
		// description in its place.
		return spi.getKeysInStore(session, transUUID, keyName, keySize, keyAlias, total, exchangId);
	}

	
	public List getKeysInStore(KLMUserSession session, String transUUID, String keyName,
			Integer keySize, String keyAlias, int total, int limit,
			String description) throws KLMException {
		return spi.getKeysInStore(session, transUUID, keyName, keySize, keyAlias, total, limit, description);
	}


	public List getKeysInStore(KLMUserSession session,
			String transUUID, 
			String keyName,
			Integer keySize, 
			String keyAlias, 
			int total,
			int limit,
			String description, 
			String sortField, 
			boolean bSortBy,
			CountHolder totalObjects)
	throws KLMException {
		// Widest overload: adds sort field, sort direction flag and the caller's CountHolder to
		// the limit and description form.
		return spi.getKeysInStore(session, transUUID,keyName,keySize,keyAlias,total,limit,description, sortField, bSortBy, totalObjects);
	}

	
	public int countDevicesReferencingKey(KLMUserSession session, KLMKey key) throws KLMException {			
		return spi.countDevicesReferencingKey(session, key);
	}

	
	public KLMKey getKeyWithKeyMaterial(KLMUserSession session, String transUUID)
	throws KLMException {
		// Lookup by transUUID, kept separate from searchKey, which takes the same argument types
		// but calls a different spi method.
		return spi.getKeyWithKeyMaterial(session, transUUID);		
	}



	public KLMKey create(KLMUserSession session, Attribute[] pTemplateAttrs,
			Name[] privAtts, KLMKeyStore ks, String transExchangUUID,
			ArrayList<Attribute> theAtts) throws KLMException {			
		// The attribute arrays, name array and attribute list are forwarded as the same objects,
		// so any change the spi makes to them is visible to the caller.
		return spi.create(session, pTemplateAttrs, privAtts, ks, transExchangUUID, theAtts);
	}//End of create

	
	public KLMKey register(KLMUserSession session,
			ObjectType.ObjectTypes typeOfAuthentication, Key pKey, int pKeySize,
			Attribute[] pTemplateAttrs, Name[] privAtts, KLMKeyStore ks,
			String transExchangUUID, ArrayList<Attribute> theAtts,
			byte[] certificateDERices) throws KLMException {			
		// typeOfAuthentication is an ObjectType.ObjectTypes value and certificateDERices a raw
		// byte array; both are forwarded as given.
		return spi.register(session, typeOfAuthentication, pKey, pKeySize, pTemplateAttrs, privAtts, ks, transExchangUUID, theAtts, certificateDERices);
	}//End of register



	public SecretData registerSecretData(KLMUserSession session,
			byte[] pSecret, 
			Attribute[] pTemplateAttrs,
			Name[] privAtts, 
			KLMKeyStore ks, 
			String transExchangUUID,
			Integer keyVersion,
			ArrayList<Attribute> theAtts) throws KLMException {			
		// keyVersion is an Integer passed without unboxing, so null does not fail here.
		return spi.registerSecretData(session, pSecret, pTemplateAttrs, privAtts, ks, transExchangUUID, keyVersion, theAtts);
	}//End of registerSecretData

	
	public KLMKey[] rekey(KLMUserSession session, KLMKey pEncryptionKey, Integer offsetInt,
			Name[] privAtts, Attribute[] pTemplateAttrs,
			ArrayList<Attribute> theAtts, boolean rekeyServerSide)
	throws KLMException {
		// rekeyServerSide is forwarded as the last argument; offsetInt is an Integer passed
		// without unboxing.
		return spi.rekey(session, pEncryptionKey, offsetInt,privAtts, pTemplateAttrs, theAtts, rekeyServerSide);
	}


	
	public void releaseKeys(KLMUserSession session) throws KLMException {			
		// Only the session is passed, so which keys are released is decided by the spi from that
		// session.
		spi.releaseKeys(session);
	}	
}
