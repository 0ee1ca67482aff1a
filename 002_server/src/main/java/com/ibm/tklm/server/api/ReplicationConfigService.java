package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMKeyRollOver;
import com.ibm.tklm.common.vobjects.KLMLicenseInfo;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.spi.ConfigServiceSpi;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Facade over ConfigServiceSpi for the replication configuration, key rollovers, licenses and
 * client replica certificates. Every method delegates unchanged.
 */
public class ReplicationConfigService implements KLMService
{
  private ConfigServiceSpi spi = null;

  /**
   * Package-private, so instances come only from code in this package, such as
   * ReplicationServiceFactory.getReplicationConfigService.
   */
  ReplicationConfigService(ConfigServiceSpi spi)
  {
    this.spi = spi;
  }

  /**
   * Lists the replication configuration.
   * 
   * @return the replication configuration description.
   * @throws KLMException
   */
  public String listReplicationConfig(KLMUserSession session) throws KLMException
  {
    return spi.listReplicationConfig(session);
  }
  /**
   * Merge and override both take the raw file bytes. How the contents combine with the current
   * configuration is decided by the SPI.
   */
  public boolean Replicationmerge(KLMUserSession session, byte[] filedata) throws KLMException
  {
	  return spi.Replicationmerge(session, filedata);
  }
public boolean Replicationoverride(KLMUserSession session, byte[] filedata) throws KLMException
  {
	  return spi.Replicationoverride(session, filedata);
  }
  public boolean updateReplicationConfig(KLMUserSession session, String section, Object key, String value) throws KLMException
  {
    return spi.updateReplicationConfig(session, section, key, value);
  }
  /**
   * The priorityPosition overload lets the SPI address one entry among several with the same
   * section and key. The other overload omits it.
   */
  public boolean updateReplicationConfig(KLMUserSession session, int priorityPosition, String section, Object key, String value) throws KLMException
  {
    return spi.updateReplicationConfig(session, priorityPosition, section, key, value);
  }
  /**
   * Returns Object because the entry's type depends on the section. Callers must cast.
   */
  public Object getReplicationConfigEntry(KLMUserSession session, String section, 
                                String entry) throws KLMException
  {
    return spi.getReplicationConfigEntry(session, section, entry);
  }

  public Map<String, String> getReplicationConfigEntries (KLMUserSession session, 
                                String section) throws KLMException
  {
    return spi.getReplicationConfigEntries(session, section);
  }

  public boolean deleteReplicationConfigEntry(KLMUserSession session, String section, 
                                               String entry) throws KLMException
  {
    return spi.deleteReplicationConfigEntry(session, section, entry);
  }
  
  /**
   * Positional counterpart of the three-argument delete, matching the positional update overload.
   */
  public boolean deleteReplicationConfigEntry(KLMUserSession session, int priorityPostion, String section,
		  String entry) throws KLMException {
	return spi.deleteReplicationConfigEntry(session, priorityPostion, section, entry);
}

public KLMKeyRollOver getRollOver(KLMUserSession session, String peerKeyName, Date oldCreateDate) throws KLMException {
    return spi.getRollOver(session, peerKeyName, oldCreateDate);
	
}

public List<KLMKeyRollOver> listRollOvers(KLMUserSession session, String keyGroup) throws KLMException {
	return spi.listRollOvers(session, keyGroup );
}

public List<KLMKeyRollOver> listRollOvers(KLMUserSession session, String peerKeyName, String certBase64) throws KLMException {
	return spi.listRollOvers(session, peerKeyName, certBase64);
	
}

public void deleteRollOver(KLMUserSession session, KLMKeyRollOver keyRollOver) throws KLMException {
	spi.deleteRollOver(session, keyRollOver);
	
}

public void addRollOver(KLMUserSession session, KLMKeyRollOver keyRollOver) throws KLMException {
	spi.addRollOver(session, keyRollOver);
	
}

public void importLicense(KLMUserSession session,String licensefilecontents) throws KLMException {
  spi.importLicense(session, licensefilecontents);
}

/**
 * endDate is passed as a string. Its format is whatever the SPI parses.
 */
public Collection<KLMLicenseInfo> countLicense(KLMUserSession session,String endDate) throws KLMException {
	return spi.countLicense(session, endDate);
}

//client replica certificate management
/**
 * list the disabled client replica certificates that are not authorized to allow usage of a certificate by filter
 * 
 * @return Collection of KLMClientCertificate
 * @throws KLMException
*/
public Collection<KLMClientCertificate> listPendingClientCertificates(KLMUserSession session, String filter)
   throws KLMException {
   return spi.listPendingClientCertificates(session, filter);
}

/**
* Accept a pending client replica certificate from listPendingClientCertificates
* @param session
*            the KLMUser session
* @param fingerPrint
*            client certificate fingerprint
* @param certificate
*            base64 encoded of the PEM formatted certificate
* @throws KLMException
*/
public void acceptPendingClientCert(KLMUserSession session, String fingerPrint, String certificate) throws KLMException {
   spi.acceptPendingClientCert(session, fingerPrint, certificate);
}

/**
 * Reject a pending client replica certificate
 * 
 * @param session
 *            the KLMUser session
 * @param fingerPrint
 *            client certificate fingerprint
 * @throws KLMException
 */
public void rejectPendingClientCert(KLMUserSession session, String fingerPrint) throws KLMException {
	spi.rejectPendingClientCert(session, fingerPrint);
}

/**
 * Fetch client certificate
 * 
 * @param session
 *            the KLMUser session
 * @param certBase64
 *            certificate in base64 PEM format
 * @throws KLMException
 */
public X509Certificate fetchClientX509Cert(KLMUserSession session, String certBase64) throws KLMException {
	return spi.fetchClientX509Cert(session, certBase64);
}

}
