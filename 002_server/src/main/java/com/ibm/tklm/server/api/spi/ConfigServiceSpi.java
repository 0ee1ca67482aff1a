/*
 * Abstract configuration operations; every method takes the caller's KLMUserSession first. The
 * server configuration and the replication configuration each get list, get, update, delete, merge
 * and override calls. Gets, updates and deletes are scoped by a deviceType string on the server
 * side and by a securityCommand string on the replication side, and updates and deletes each have
 * a plain and a versionNum overload. Rollovers, licences and pending client certificates fill the
 * rest.
 */
package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMConfigException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMKeyRollOver;
import com.ibm.tklm.common.vobjects.KLMLicenseInfo;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.rest.CountHolder;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/*
 * Configuration properties, key rollovers, licences and pending client certificates.
 */
public abstract class ConfigServiceSpi {
	public abstract String listReplicationConfig(KLMUserSession user) throws KLMConfigException, KLMAuthorizationException;
	public abstract boolean updateReplicationConfig(KLMUserSession user, String attrName, Object value, String securityCommand) throws KLMException, KLMAuthorizationException;
	/**
	 * versionNum is an int passed before the name and value; the overload without it is the plain
	 * form of the same update.
	 */
	public abstract boolean updateReplicationConfig(KLMUserSession user, int versionNum, String attrName, Object value, String securityCommand) throws KLMException, KLMAuthorizationException;
	public abstract boolean deleteReplicationConfigEntry(KLMUserSession user, String attrName, String securityCommand) throws KLMException, KLMAuthorizationException;
	public abstract boolean deleteReplicationConfigEntry(KLMUserSession user, int versionNum, String attrName, String securityCommand) throws KLMException;
	/**
	 * getAttributeValue takes a securityCommand like the replication calls, not a deviceType like
	 * getConfigEntry.
	 */
	public abstract Object getAttributeValue(KLMUserSession user, String attrName, String securityCommand) throws KLMException, KLMAuthorizationException;
	public abstract Object getReplicationConfigEntry(KLMUserSession user, String attrName, String securityCommand) throws KLMException, KLMAuthorizationException;
	public abstract Map<String, String> getReplicationConfigEntries(KLMUserSession user, String securityCommand) throws KLMException, KLMAuthorizationException;
	public abstract boolean updateConfig(KLMUserSession user, String attrName, Object value, String deviceType) throws KLMException, KLMAuthorizationException;
	public abstract boolean updateConfig(KLMUserSession user, int versionNum, String attrName, Object value, String deviceType) throws KLMException, KLMAuthorizationException;
	public abstract Object getConfigEntry(KLMUserSession user, String attrName, String deviceType) throws KLMException, KLMAuthorizationException;
	public abstract boolean deleteConfigEntry(KLMUserSession user, String attrName, String deviceType) throws KLMException, KLMAuthorizationException;
	public abstract boolean deleteConfigEntry(KLMUserSession user, int versionNum, String attrName, String deviceType) throws KLMException, KLMAuthorizationException;
	/**
	 * Rollovers are passed whole as KLMKeyRollOver to add and delete, but are read back by alias,
	 * with a Date in getRollOver or a serial number in the second listRollOvers.
	 */
	public abstract void deleteRollOver(KLMUserSession user, KLMKeyRollOver rollover) throws KLMException, KLMAuthorizationException;
	public abstract void addRollOver(KLMUserSession user, KLMKeyRollOver rollover) throws KLMException, KLMAuthorizationException;
	public abstract void importLicense(KLMUserSession clientSession, String licenseName) throws KLMException;
	/**
	 * countLicense returns a collection of KLMLicenseInfo for a group, not a single number.
	 */
	public abstract Collection<KLMLicenseInfo> countLicense(KLMUserSession user, String group) throws KLMException;
	public abstract Collection<KLMClientCertificate> listPendingClientCertificates(KLMUserSession user, String ipAddress) throws KLMException;
	/**
	 * Pending client certificates are addressed by ipAddress; acceptance takes a deviceName and,
	 * in the second overload, a deviceSerial as well.
	 */
	public abstract void acceptPendingClientCert(KLMUserSession user, String ipAddress, String deviceName) throws KLMException;
	public abstract void acceptPendingClientCert(KLMUserSession user, String ipAddress, String deviceName, String deviceSerial) throws KLMException;
	public abstract void rejectPendingClientCert(KLMUserSession user, String ipAddress) throws KLMException;
	/**
	 * Returns the pending certificate itself, as an X509Certificate, for the given ipAddress.
	 */
	public abstract X509Certificate fetchClientX509Cert(KLMUserSession user, String ipAddress) throws KLMException;
	/**
	 * Paged form of listPendingClientCertificates: offset and limit select rows, sortField,
	 * sortAscending and filterBy shape them, and the total comes back through the CountHolder.
	 */
	public abstract Collection<KLMClientCertificate> listPendingClientCertificates(KLMUserSession user, String ipAddress, int offset, int limit, String sortField, Map<String, String> filterBy, boolean sortAscending, CountHolder totalRecords) throws KLMException;
	public abstract String listConfig(KLMUserSession user) throws KLMConfigException, KLMAuthorizationException;
	/**
	 * merge and override both take the configuration as raw bytes and return a boolean;
	 * Replicationmerge and Replicationoverride have the same shape for the replication
	 * configuration.
	 */
	public abstract boolean merge(KLMUserSession user, byte[] data) throws KLMException, KLMAuthorizationException;
	public abstract boolean override(KLMUserSession user, byte[] data) throws KLMException, KLMAuthorizationException;
	public abstract Map<String, String> getConfigEntries(KLMUserSession user, String deviceType) throws KLMException, KLMAuthorizationException;
	public abstract KLMKeyRollOver getRollOver(KLMUserSession user, String alias, Date date) throws KLMException, KLMAuthorizationException;
	public abstract List<KLMKeyRollOver> listRollOvers(KLMUserSession user, String alias) throws KLMException, KLMAuthorizationException;
	public abstract List<KLMKeyRollOver> listRollOvers(KLMUserSession user, String alias, String serialno) throws KLMException;
	public abstract boolean Replicationmerge(KLMUserSession user, byte[] data) throws KLMException, KLMAuthorizationException;
	public abstract boolean Replicationoverride(KLMUserSession user, byte[] data) throws KLMException, KLMAuthorizationException;
}
