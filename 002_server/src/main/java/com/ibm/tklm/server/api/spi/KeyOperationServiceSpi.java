/*
 * Declares key operations done for a user session: destroying, deleting, updating and adopting
 * keys, exporting and importing secret and private keys, generating single keys, batches and key
 * groups, and searching and counting keys in groups and stores. It also declares the KMIP calls
 * register, create, rekey and registerSecretData. Several reads come both unpaged and paged, with
 * a start index, a maximum and, in the fullest forms, sort settings and a CountHolder. Every
 * generate call and importSecretKey return a KeyOpStatus or KeyGroupGenStatus instead of a plain
 * value.
 */
package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.kmip.KMIPException;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMTemplate;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.KeyGroupGenStatus;
import com.ibm.tklm.common.vobjects.KeyOpStatus;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.server.api.rest.CountHolder;

import java.security.Key;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/*
 * Key generation, search, import, export and KMIP key operations.
 */
public abstract class KeyOperationServiceSpi {
	/**
	 * A key can be destroyed by uuid or by KLMKey; deletion is split the same way, into deletKey
	 * with a KLMKey and deleteKey with a uuid.
	 */
	public abstract void destroyKey(KLMUserSession sess, String _uuid) throws KLMException;
	public abstract void destroyKey(KLMUserSession sess, KLMKey klmKey) throws KLMException;
	public abstract void exportSecretKey(KLMUserSession sess, String _alias, String certAlias, KLMKeyStore srcKeyStore, String destKeyStoreFilename) throws KLMException;
	public abstract void exportPrivateKey(KLMUserSession session, String alias, KLMKeyStore store, String fileName, String password) throws KLMException;
	public abstract void importKey(KLMUserSession session, KLMKeyStore expKeystore, KLMKeyStore store, String alias, KLMKey key) throws KLMException;
	public abstract KeyOpStatus importSecretKey(KLMUserSession session, KLMKeyStore store, String masterKeyAlias, String fileName, String epassword, String newAlias, String deviceType) throws KLMException;
	/**
	 * importPrivateKey takes its password as a char array, while importSecretKey and
	 * exportPrivateKey take theirs as a String.
	 */
	public abstract void importPrivateKey(KLMUserSession session, KLMKeyStore newStore, String fileName, char[] epassword, String newAlias, String deviceType) throws KLMException;
	/**
	 * generateKeyGroup names the key store by a string, while generateKeys takes a KLMKeyStore and
	 * the uuid of an existing group.
	 */
	public abstract KeyGroupGenStatus generateKeyGroup(KLMUserSession session, String deviceType, String groupName, String aliasPrefix, int numKeys, String keyStoreName) throws KLMException;
	public abstract KeyOpStatus generateKeys(KLMUserSession session, String deviceType, String groupUuid, String aliasPrefix, int numKeys, KLMKeyStore requestedStore) throws KLMException;
	public abstract KLMKey searchKey(KLMUserSession session, String uuid) throws KLMException;
	public abstract Collection searchKeys(KLMUserSession session, String searchString, KLMKeyStore requestedStore) throws KLMException;
	public abstract Collection<KLMKey> searchKeys(KLMUserSession session, KLMKey klmKey) throws KLMException;
	public abstract Collection searchKeys(KLMUserSession userSession, String query) throws KLMException;
	public abstract void updateKey(KLMUserSession userSession, String oldKeyUUID, KLMKey key) throws KLMException;
	public abstract void adoptKey(KLMUserSession userSession, KLMKey key, KLMKey destKey) throws KLMException;
	public abstract void deletKey(KLMUserSession userSession, KLMKey key) throws KLMException;
	public abstract void deleteKey(KLMUserSession userSession, String keyUUID) throws KLMException;
	public abstract int getKeyCountInGroup(KLMUserSession session, String uuid, String prefix) throws KLMException;
	public abstract int getKeyCountInStore(KLMUserSession session, String keyStoreName, String keyType, Integer keyState, String prefix, String deviceType) throws KLMException;
	/**
	 * Key material arrives as a java.security.Key with its length, names and attributes, a target
	 * key store, a token id, a parameter list and a nonce byte array.
	 */
	public abstract KLMKey register(KLMUserSession ses, ObjectType.ObjectTypes objType, java.security.Key keyMaterial, int keyLength, Attribute[] attributes, Name[] names, KLMKeyStore ks_meta, String tokenId, ArrayList<Attribute> paramList, byte[] nonce) throws KLMException;
	public abstract KLMKey create(KLMUserSession session, Attribute[] templateAttributes, Name[] templateNames, KLMKeyStore keyStore, String keyOwnerIn, ArrayList<Attribute> allKeyAttributes) throws KLMException;
	/**
	 * Returns an array of keys. It is the only method here that declares KMIPException instead of
	 * KLMException.
	 */
	public abstract KLMKey[] rekey(KLMUserSession session, KLMKey keyIn, Integer offsetIn, Name[] nameIn, Attribute[] templateAtr, ArrayList<Attribute> allClientAtrs, boolean offloaded) throws KMIPException;
	public abstract void releaseKeys(KLMUserSession klmus) throws KLMException;
	/**
	 * getKeysInStore has three forms: skip-and-max paging, a form adding a sort field, a direction
	 * and a CountHolder, and a form further down that takes only a number of keys.
	 */
	public abstract java.util.List getKeysInStore(KLMUserSession klmus, String keyAliasPattern, String keyTypeIn, Integer keyStateIn, String keyStoreNameIn, int numberToSkip, int maxReturned, String clientVisibleDeviceTypeName) throws KLMException;
	public abstract List getKeysInStore(KLMUserSession session, String keyAlias, String keyType, Integer keyState, String label, int iStartIndex, int iMaxReturn, String deviceTypeName, String sortField, boolean ascendingOrder, CountHolder total) throws KLMException;
	public abstract Collection searchKeys(KLMUserSession session, KLMKey key, int iStartIndex, int iMaxReturn) throws KLMException;
	/**
	 * One generateKey takes a key spec and a KLMTemplate; the other takes a key type, a group id
	 * and an alias prefix.
	 */
	public abstract KeyOpStatus generateKey(KLMUserSession ks, String keySpec, KLMTemplate template, KLMKeyStore ksInfo) throws KLMException;
	public abstract KeyOpStatus generateKey(KLMUserSession ks, String keyType, String groupId, String aliasP, KLMKeyStore ksInfo) throws KLMException;
	public abstract List getKeysInGroup(KLMUserSession ks, String groupUUID, String prefix, int numOfKeys) throws KLMException;
	public abstract List getKeysInGroup(KLMUserSession ks, String groupUUID, String prefix, int startIndex, int numOfKeys, boolean isSortedByDateASC, CountHolder holder) throws KLMException;
	public abstract List getKeysInStore(KLMUserSession ks, String ksUUID, String keyType, Integer keyState, String prefix, int numOfKeys, String deviceType) throws KLMException;
	public abstract int countDevicesReferencingKey(KLMUserSession ks, KLMKey key) throws KLMException;
	public abstract KLMKey getKeyWithKeyMaterial(KLMUserSession ks, String uuid) throws KLMException;
	/**
	 * Takes raw secret bytes instead of a Key and returns a SecretData instead of a KLMKey.
	 */
	public abstract SecretData registerSecretData(KLMUserSession ses, byte[] secretData, Attribute[] attributes, Name[] names, KLMKeyStore ks_meta, String tokenId, Integer sType, ArrayList<Attribute> operationArgs) throws KLMException;
}
