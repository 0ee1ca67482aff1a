/*
 * Declares key group operations: generating, searching and deleting groups, adding and removing
 * keys, certificates and child groups, listing a group's contents, importing a group from a file,
 * and getting a next key. Most operations come as several overloads. One form names the group and
 * member by strings, and another passes KLMKey, KLMCertificate or KLMKeyGroup objects. Further
 * variants add a type, an alias or a serviceID argument. No method takes a user session, and
 * collections are returned without element types.
 */
package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;

import java.util.Collection;

/*
 * Key groups and their keys, certificates and child groups.
 */
public abstract class KeyGroupOperationServiceSpi {
	public abstract KLMKeyGroup generateKeyGroup(String groupName, String transExchangeId) throws KLMException;
	/**
	 * Unlike the form above, this generateKeyGroup returns a Collection, not one KLMKeyGroup, and
	 * also takes two collections, exchanges and oldTrans.
	 */
	public abstract Collection generateKeyGroup(String groupName, String pExchangeId, Collection exchanges, Collection oldTrans) throws KLMException;
	public abstract Collection searchKeyGroups(String exchangeId) throws KLMException;
	public abstract KLMKeyGroup searchKeyGroup(String transUUID) throws KLMException;
	public abstract void deleteKeyGroup(String groupName) throws KLMException;
	/**
	 * The serviceID overloads repeat the search and delete calls above with the service id as the
	 * first argument.
	 */
	public abstract Collection searchKeyGroups(String serviceID, String exchangeId) throws KLMException;
	public abstract KLMKeyGroup searchKeyGroup(String serviceID, String transUUID) throws KLMException;
	public abstract void deleteKeyGroup(String serviceID, String groupName) throws KLMException;
	public abstract void addKey(String groupName, String keyName) throws KLMException;
	public abstract void addKey(KLMKey key, KLMKeyGroup grp) throws KLMException;
	public abstract void addCertificate(String groupName, String keyName) throws KLMException;
	public abstract void addCertificate(KLMCertificate cert, KLMKeyGroup grp) throws KLMException;
	public abstract void addKey(String groupName, String keyName, String type) throws KLMException;
	public abstract void addKey(KLMKey key, KLMKeyGroup grp, String type) throws KLMException;
	public abstract void addCertificate(String groupName, String keyName, String type) throws KLMException;
	public abstract void addCertificate(KLMCertificate cert, KLMKeyGroup grp, String type) throws KLMException;
	public abstract void removeKey(String groupName, String keyName) throws KLMException;
	public abstract void removeKey(KLMKey key, KLMKeyGroup grp) throws KLMException;
	public abstract void removeCertificate(String groupName, String certName) throws KLMException;
	public abstract void removeCertificate(KLMCertificate cert, KLMKeyGroup grp) throws KLMException;
	public abstract void removeKey(String groupName, String keyName, String keyType) throws KLMException;
	public abstract void removeKey(KLMKey key, KLMKeyGroup grp, String keyType) throws KLMException;
	/**
	 * Where removeKey's third argument is a key type, removeCertificate's third argument is an
	 * alias.
	 */
	public abstract void removeCertificate(String groupName, String certName, String alias) throws KLMException;
	public abstract void removeCertificate(KLMCertificate cert, KLMKeyGroup grp, String alias) throws KLMException;
	public abstract void addKeyGroup(KLMKeyGroup parent, KLMKeyGroup child) throws KLMException;
	public abstract void addKeyGroup(KLMKeyGroup parent, KLMKeyGroup child, String type) throws KLMException;
	public abstract void removeKeyGroup(KLMKeyGroup grp) throws KLMException;
	public abstract Collection getChildrenGroups(String groupName) throws KLMException;
	public abstract Collection getKeys(String groupName) throws KLMException;
	public abstract Collection getCertificates(String groupName) throws KLMException;
	/**
	 * Both importKeyGroup forms take a serviceID; the second adds a group name and gives a file
	 * name instead of a file path.
	 */
	public abstract void importKeyGroup(String serviceID, String filePath) throws KLMException;
	/**
	 * getNextKey returns a String, not a KLMKey; the serviceID overload takes a URI in place of a
	 * key name.
	 */
	public abstract String getNextKey(String keyName) throws KLMException;
	public abstract void removeKeyGroup(KLMKeyGroup grp, String keyType) throws KLMException;
	public abstract Collection getChildrenGroups(String serviceID, String groupName) throws KLMException;
	public abstract Collection getKeys(String serviceID, String groupName) throws KLMException;
	public abstract Collection getCertificates(String serviceID, String groupName) throws KLMException;
	public abstract void importKeyGroup(String serviceID, String groupName, String fileName) throws KLMException;
	public abstract String getNextKey(String serviceID, String nextKeyURI) throws KLMException;
}
