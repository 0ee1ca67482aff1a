/*
 * Manages keystores through the KeyStoreServiceSpi held in spi: adding, generating, listing,
 * looking up, removing, deleting, saving, renaming, importing and validating. Each method calls
 * the same-named spi method with the session first and returns its result. The class holds no
 * state besides spi and performs no checks, so exceptions from the spi reach the caller unchanged.
 * The four-argument addKeyStore is the only method that supplies values itself, passing null for
 * ksUser and ksHost.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.spi.KeyStoreServiceSpi;

import java.util.Collection;
import java.util.Set;

public class KeyStoreService implements KLMService{
	/**
	 * Set once by the package-private constructor.
	 */
	private KeyStoreServiceSpi spi = null;
	
	KeyStoreService(KeyStoreServiceSpi keySerSpi){
		this.spi = keySerSpi;
	}

	/**
	 * Add the Keystore to the container
	 */
	public KLMKeyStore addKeyStore(KLMUserSession session, String exchangeId, String keyStoreLocation, char[] password) throws KLMException {
		// Same as the six-argument overload called with null ksUser and null ksHost.
		return spi.addKeyStore(session, exchangeId, keyStoreLocation, password, null, null);
	}
	
	
	/**
	 * Add the Keystore to the container
	 */
	public KLMKeyStore addKeyStore(KLMUserSession session, String exchangeId, String keyStoreLocation, char[] password, String ksUser, String ksHost) throws KLMException {
		return spi.addKeyStore(session, exchangeId, keyStoreLocation, password, ksUser, ksHost);
	}

	/**
	 * Create a new Keystore based on the properties provided
	 */
	public KLMKeyStore generateKeyStore(KLMUserSession session, String ksName,	String ksType, char[] password) throws KLMException{
		return spi.generateKeyStore(session, ksName,ksType,password);
	}
	
	/**
	 * Create a new Keystore based on the properties provided
	 */
	public KLMKeyStore generateKeyStore(KLMUserSession session, String ksName,	String ksType, char[] password, String location) throws KLMException{
		// Adds an explicit location to the four-argument form; where the store goes without it is
		// up to the spi.
		return spi.generateKeyStore(session, ksName,ksType,password, location);
	}
	
	/**
	 * Fetch all the Keystores from the container
	 */
	public Collection<KLMKeyStore> listKeyStores(KLMUserSession session) throws KLMException{
		return spi.listKeyStores(session);
	}
	
	public Collection<KLMKeyStore> getKeyStoresInfo(KLMUserSession session) throws KLMException{
		return spi.getKeyStoresInfo(session);
	}
	
	/**
	 * Return the specific Keystore
	 */
	public KLMKeyStore getKeyStoreByName(KLMUserSession session, String transUUID) throws KLMException{
		// Forwards its string to the spi's by-name lookup; getKeyStoreByUuid takes the same types
		// but calls the by-UUID lookup.
		return spi.getKeyStoreByName(session, transUUID);
	}
	
	public KLMKeyStore getKeyStoreByUuid(KLMUserSession session, String transUUID) throws KLMException{
		return spi.getKeyStoreByUuid(session, transUUID);
	}
	
	/**
	 * Remove the Keystore
	 */
	public boolean removeKeyStore(KLMUserSession session,KLMKeyStore ks) throws KLMException{
		// Returns the spi's boolean unchanged; deleteKeyStore below maps to a separate spi method.
		return spi.removeKeyStore(session, ks);
	}

	public boolean deleteKeyStore(KLMUserSession session, KLMKeyStore pKs) throws KLMException{
		return spi.deleteKeyStore(session, pKs);
	}

	public void refreshKeyStore(KLMUserSession piSession, KLMKeyStore ks) throws KLMException {
		// refreshKeyStore and saveKeyStore take the same arguments but call different spi methods.
		spi.refreshKeyStore(piSession, ks);
	} 

	public void saveKeyStore(KLMUserSession piSession, KLMKeyStore ks) throws KLMException {
		spi.saveKeyStore(piSession, ks);
	}

	public void renameKeyStore(KLMUserSession piSession, String ksName, String newName) throws KLMException{
		spi.renameKeyStore(piSession, ksName, newName);
	}


	public void changePassword(KLMUserSession ksession, String ksName,char[] oldPassword, char[] newPassword) throws KLMException{
		// Both password arrays are passed by reference; this method neither copies nor clears
		// them.
		spi.changePassword(ksession, ksName, oldPassword, newPassword);
	}
	
	public void importKeyStore(KLMUserSession piSession, String keyFile, String ksPassword, char[] ksType) throws KLMException{
		// ksType is a char array and the password a String here, the reverse of addKeyStore and
		// generateKeyStore, which take the password as a char array.
		spi.importKeyStore(piSession, keyFile, ksPassword, ksType);
	}
	
	public void importKeyStore(
			KLMUserSession piSession, 
			String keyFile, 
			String ksPassword, 
			char[] ksType,
			String keyStoreName) throws KLMException{
		// Same as the four-argument importKeyStore, but also forwards keyStoreName.
		spi.importKeyStore(piSession, keyFile, ksPassword, ksType, keyStoreName);
	}
	
	public Set<String> getValidKeyStoreTypes(KLMUserSession piSession) {
		// Declares no KLMException, unlike the other methods in this class.
		return spi.getValidKeyStoreTypes(piSession);
	}
	
	public void validateKeyStoreType(KLMUserSession piSession, String ksType, String ksPassword, String piFileName) throws KLMException {
		// Returns nothing, so any failure reaches the caller only as an exception from the spi.
		spi.validateKeyStoreType(piSession, ksType, ksPassword, piFileName);
	}

	

}
