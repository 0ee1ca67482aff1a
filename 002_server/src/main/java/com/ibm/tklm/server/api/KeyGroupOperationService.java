/*
 * Exposes key group management as a thin facade: each public method calls the same-named method of
 * the KeyGroupOperationServiceSpi held in spi, passing its arguments in the same order and
 * returning whatever the spi returns. The class keeps no other state, does no checking and catches
 * nothing, so every KLMException and runtime exception from the spi reaches the caller unchanged.
 * Most operations come as overload families: a form keyed by group name, a form taking a serviceID
 * first, and forms taking value objects or an extra type or alias string.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.server.api.spi.KeyGroupOperationServiceSpi;

import java.util.Collection;

public class KeyGroupOperationService implements KLMService{
	/**
	 * Set only by the constructor; if null was passed in, the first call to any method fails with
	 * a NullPointerException.
	 */
	private KeyGroupOperationServiceSpi spi = null;
	/**
	 * Package-private, so instances can only be built by code in com.ibm.tklm.server.api.
	 */
	KeyGroupOperationService(KeyGroupOperationServiceSpi keyOpSpi){
		this.spi = keyOpSpi;
	}
	
	/*
	 * Group Management
	 */
	public KLMKeyGroup generateKeyGroup(String groupName,
			String transExchangeId) throws KLMException {
		return spi.generateKeyGroup(groupName,transExchangeId);
	}	
	
	/**
	 * Unlike the two-argument form this returns a raw Collection; its element type is whatever the
	 * spi puts in it.
	 */
	public Collection generateKeyGroup(String groupName, String pExchangeId, Collection exchanges, Collection oldTrans  ) throws KLMException{
		return spi.generateKeyGroup(groupName,  pExchangeId, exchanges, oldTrans);

	}
	
	public Collection searchKeyGroups(String exchangeId) throws KLMException{
		return spi.searchKeyGroups(exchangeId);
	}
	
	public KLMKeyGroup searchKeyGroup(String transUUID)  throws KLMException{
		return spi.searchKeyGroup(transUUID);
	}

	/**
	 * Deletes by name; removeKeyGroup further down takes the group object instead and calls a
	 * different spi method.
	 */
	public void deleteKeyGroup(String groupName) throws KLMException{
		spi.deleteKeyGroup(groupName);
	}
	
	/**
	 * Scoped variant: serviceID comes first, ahead of the exchange id.
	 */
	public Collection searchKeyGroups(String serviceID, String exchangeId) throws KLMException{
		return spi.searchKeyGroups(serviceID, exchangeId);
	}
	
	public KLMKeyGroup searchKeyGroup(String serviceID, String transUUID)  throws KLMException{
		return spi.searchKeyGroup(serviceID, transUUID);
	}

	public void deleteKeyGroup(String serviceID, String groupName) throws KLMException {
		spi.deleteKeyGroup(serviceID, groupName);
	}

	public void addKey(String groupName, String keyName) throws KLMException {
		spi.addKey(groupName, keyName);
	}

	/**
	 * Object-based form of addKey; the key comes before the group here, while the name-based form
	 * puts the group name first.
	 */
	public void addKey(KLMKey key, KLMKeyGroup grp) throws KLMException {
		spi.addKey(key, grp);
	}

	public void addCertificate(String groupName, String keyName) throws KLMException {
		spi.addCertificate(groupName, keyName);
	}

	public void addCertificate(KLMCertificate cert, KLMKeyGroup grp) throws KLMException {
		spi.addCertificate(cert, grp);
	}

	/**
	 * The type string is forwarded as given; no default is supplied when it is null.
	 */
	public void addKey(String groupName, String keyName, String type) throws KLMException {
		spi.addKey(groupName, keyName,type);
	}

	public void addKey(KLMKey key, KLMKeyGroup grp, String type) throws KLMException {
		spi.addKey(key, grp,type);
	}

	public void addCertificate(String groupName, String keyName, String type) throws KLMException {
		spi.addCertificate(groupName, keyName,type);
	}

	public void addCertificate(KLMCertificate cert, KLMKeyGroup grp, String type) throws KLMException {
		spi.addCertificate(cert, grp,type);
	}

	public void removeKey(String groupName, String keyName) throws KLMException {
		spi.removeKey(groupName, keyName);
	}

	public void removeKey(KLMKey key, KLMKeyGroup grp) throws KLMException {
		spi.removeKey(key, grp);
	}

	public void removeCertificate(String groupName, String certName) throws KLMException {
		spi.removeCertificate(groupName, certName);
	}

	public void removeCertificate(KLMCertificate cert, KLMKeyGroup grp) throws KLMException {
		spi.removeCertificate(cert, grp);
	}

	public void removeKey(String groupName, String keyName, String keyType) throws KLMException {
		spi.removeKey(groupName,keyName,keyType);
	}

	public void removeKey(KLMKey key, KLMKeyGroup grp, String keyType) throws KLMException {
		spi.removeKey(key,grp,keyType);
	}

	/**
	 * The third argument here is an alias, whereas removeKey takes a key type in that position.
	 */
	public void removeCertificate(String groupName, String certName, String alias) throws KLMException {
		spi.removeCertificate(groupName, certName, alias);
	}

	public void removeCertificate(KLMCertificate cert, KLMKeyGroup grp, String alias) throws KLMException {
		spi.removeCertificate(cert, grp, alias);
	}


	/**
	 * Parent and child are forwarded in the same order, so swapping them at a call site inverts
	 * the relationship handed to the spi.
	 */
	public void addKeyGroup(KLMKeyGroup parent, KLMKeyGroup child) throws KLMException {
		spi.addKeyGroup(parent, child);
	}

	public void addKeyGroup(KLMKeyGroup parent, KLMKeyGroup child, String type) throws KLMException {
		spi.addKeyGroup(parent, child, type);
	}

	public void removeKeyGroup(KLMKeyGroup grp) throws KLMException {
		spi.removeKeyGroup(grp);
	}

	public Collection getChildrenGroups(String groupName) throws KLMException {
		return spi.getChildrenGroups(groupName);
	}

	public Collection getKeys(String groupName) throws KLMException {
		return spi.getKeys(groupName);
	}

	public Collection getCertificates(String groupName) throws KLMException {
		return spi.getCertificates(groupName);
	}

	/**
	 * This import takes a serviceID and a file path; the three-argument overload adds a group name
	 * between them.
	 */
	public void importKeyGroup(String serviceID, String filePath) throws KLMException {
		spi.importKeyGroup(serviceID, filePath);
	}

	public String getNextKey(String keyName) throws KLMException {
		return spi.getNextKey(keyName);
	}

	public void removeKeyGroup(KLMKeyGroup grp, String keyType) throws KLMException {
		spi.removeKeyGroup(grp, keyType);
	}

	public Collection getChildrenGroups(String serviceID, String groupName) throws KLMException {
		return spi.getChildrenGroups(serviceID, groupName);
	}

	public Collection getKeys(String serviceID, String groupName) throws KLMException {
		return spi.getKeys(serviceID, groupName);
	}

	public Collection getCertificates(String serviceID, String groupName) throws KLMException {
		return spi.getCertificates(serviceID, groupName);
	}

	public void importKeyGroup(String serviceID, String groupName, String fileName) throws KLMException {
		spi.importKeyGroup(serviceID, groupName, fileName);
	}

	/**
	 * The second argument goes to the spi as nextKeyURI, while the one-argument form passes a key
	 * name.
	 */
	public String getNextKey(String serviceID, String nextKeyURI) throws KLMException {
		return spi.getNextKey(serviceID, nextKeyURI);
	}


}
