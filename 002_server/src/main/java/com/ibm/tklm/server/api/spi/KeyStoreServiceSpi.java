/*
 * Declares key store operations for a user session: adding, generating and importing a store from
 * a location and a type, looking one up by name or uuid, and listing stores. It also covers
 * refreshing, saving, renaming, deleting or removing a store, changing its password, and listing
 * and checking store types. Several calls have a short overload and a longer one that also takes a
 * store name; addKeyStore's longer form adds a user id as well.
 */
package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;

import java.util.Collection;
import java.util.Set;

/*
 * Key stores: add, generate, import, list and passwords.
 */
public abstract class KeyStoreServiceSpi {
	/**
	 * Every password parameter in this contract is a char array, never a String.
	 */
	public abstract KLMKeyStore addKeyStore(KLMUserSession session, String keyStoreLocation, String keyStoreType, char[] keyStorePWD) throws KLMException;
	public abstract KLMKeyStore addKeyStore(KLMUserSession session, String keyStoreLocation, String keyStoreType, char[] keyStorePWD, String keyStoreName, String userID) throws KLMException;
	public abstract KLMKeyStore generateKeyStore(KLMUserSession session, String keyStorePath, String keyStoreType, char[] keyStorePass) throws KLMException;
	public abstract KLMKeyStore generateKeyStore(KLMUserSession session, String keyStorePath, String keyStoreType, char[] keyStorePass, String keyStoreName) throws KLMException;
	public abstract Collection<KLMKeyStore> listKeyStores(KLMUserSession session) throws KLMException;
	public abstract Collection<KLMKeyStore> getKeyStoresInfo(KLMUserSession session) throws KLMException;
	public abstract KLMKeyStore getKeyStoreByName(KLMUserSession session, String name) throws KLMException;
	public abstract KLMKeyStore getKeyStoreByUuid(KLMUserSession session, String uuid) throws KLMException;
	/**
	 * deleteKeyStore and removeKeyStore have identical parameters and both return a boolean.
	 */
	public abstract boolean deleteKeyStore(KLMUserSession session, KLMKeyStore keyStore) throws KLMException;
	public abstract void refreshKeyStore(KLMUserSession session, KLMKeyStore keyStore) throws KLMException;
	public abstract void saveKeyStore(KLMUserSession session, KLMKeyStore keyStore) throws KLMException;
	public abstract void renameKeyStore(KLMUserSession session, String oldKeyStoreName, String newKeyStoreName) throws KLMException;
	public abstract void changePassword(KLMUserSession session, String keyStoreName, char[] oldPwd, char[] newPwd) throws KLMException;
	public abstract void changePassword(KLMUserSession session, KLMKeyStore keyStore, char[] oldKeyStorePWD, char[] newKeyStorePWD) throws KLMException;
	public abstract void importKeyStore(KLMUserSession session, String keyStoreLocation, String keyStoreType, char[] keyStorePWD) throws KLMException;
	public abstract void importKeyStore(KLMUserSession session, String keyStoreLocation, String keyStoreType, char[] keyStorePWD, String keyStoreName) throws KLMException;
	public abstract boolean removeKeyStore(KLMUserSession session, KLMKeyStore keyStore) throws KLMException;
	/**
	 * This is the one method here that declares no checked exception. validateKeyStoreType returns
	 * nothing, so its only outcome is whether it throws.
	 */
	public abstract Set<String> getValidKeyStoreTypes(KLMUserSession session);
	public abstract void validateKeyStoreType(KLMUserSession session, String type, String location, String user) throws KLMException;
}
