/*
 * Forwards configuration tasks to the ConfigServiceSpi captured when the object is built: listing,
 * archive merge and override, namespace key-value edits, key rollover records, licences and
 * pending client certificates. Each method passes its arguments in the order received and returns
 * the SPI result. The class holds no state beyond that reference and performs no checks of its
 * own. Two operations come in pairs, one without and one with an explicit int serverID.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMKeyRollOver;
import com.ibm.tklm.common.vobjects.KLMLicenseInfo;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.ConfigServiceSpi;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ConfigService implements KLMService
{
    /**
     * Assigned only in the constructor. With no null check there, a null value surfaces as
     * NullPointerException on the first method call.
     */
    private ConfigServiceSpi spi;

    /**
     * Package-private, so instances can only be created from within com.ibm.tklm.server.api.
     */
    ConfigService (ConfigServiceSpi spi)
    {
        this.spi = spi;
    }

    /**
     * Lists out the configuration.
     *
     * @throws KLMException
     */
    public String listConfig(KLMUserSession session) throws KLMException
    {
        return spi.listConfig(session);
    }

    /**
     * Imports config archive data and merges the data with this system
     *
     * @param fileData config archive data
     * @throws KLMException
     */
    public boolean merge(KLMUserSession session, byte [] fileData) throws KLMException
    {
        // The whole config archive arrives as one byte array held in memory. merge and override
        // differ only in which SPI method receives it.
        return spi.merge(session, fileData);
    }

    /**
     * Import config archive data and overrides the existing data in this system
     *
     * @param fileData config archive data
     * @throws KLMException
     */
    public boolean override(KLMUserSession session, byte [] fileData) throws KLMException
    {
        return spi.override(session, fileData);
    }

    /**
     * Updates the key-value pair of a given namespace.
     */
    public boolean updateConfig(KLMUserSession session, String namespace, Object key, String value) throws KLMException
    {
        // The key is an Object here but a String in getConfigEntry and deleteConfigEntry, and this
        // class converts neither. The value is always a String.
        return spi.updateConfig(session, namespace, key, value);
    }
    public boolean updateConfig(KLMUserSession session, int serverID, String namespace, Object key, String value) throws KLMException
    {
        // Same as above with an int serverID inserted after the session. This form does not choose
        // a server itself; it calls a different SPI overload.
        return spi.updateConfig(session, serverID, namespace, key, value);
    }

    /**
     * Returns value for a key in a given namespace
     */
    public Object getConfigEntry(KLMUserSession session, String namespace, String key) throws KLMException
    {
        // Returns Object, so the caller casts the result to the type it expects.
        return spi.getConfigEntry(session, namespace, key);
    }
    
    /**
     * Returns all values for the given namespace
     */
    public Map<String, String> getConfigEntries(KLMUserSession session, String namespace) throws KLMException
    {
        return spi.getConfigEntries(session, namespace);
    }
    
    public boolean deleteConfigEntry(KLMUserSession session, String namespace, String key) throws KLMException
    {
        return spi.deleteConfigEntry(session, namespace, key);
    }
    public boolean deleteConfigEntry(KLMUserSession session, int serverID, String namespace, String key) throws KLMException
    {
        // Mirrors the serverID form of updateConfig, with serverID placed right after the session.
        return spi.deleteConfigEntry(session, serverID, namespace, key);
    }

    /**
     * Get rollover entry
     * @param keyLabel
     * @param rolloverStartDate
     *
     * return - KLMKeyRollOver
     * @throws KLMException
     */
    public KLMKeyRollOver getRollOver(KLMUserSession session, String keyLabel, Date rolloverStartDate) throws KLMException
    {
        // The rollover is identified by key label plus start date, both forwarded as given.
        return spi.getRollOver(session, keyLabel, rolloverStartDate);
    }

    /**
     * Get rollover entry given keyLabel
     * @param keyLabel
     *
     * @throws KLMException
     */
    public List<KLMKeyRollOver> listRollOvers(KLMUserSession session, String keyLabel) throws KLMException
    {
        return spi.listRollOvers(session, keyLabel);
    }

    /**
     * Get rollover entry given type and params
     *
     * @throws KLMException
     */
    public List<KLMKeyRollOver> listRollOvers(KLMUserSession session, String type, String params) throws KLMException
    {
        // The type and params Strings are forwarded as given. This overload and the keyLabel one
        // differ only in argument count: two Strings versus one.
        return spi.listRollOvers(session, type, params);
    }

    /**
     * delete rollover entry given a KLMKeyRollOver bean
     * @param oldBean - oldBean.rolloverFromAlias
     *                  oldBean.rolloverStartDate
     * @throws KLMException
     */
    public void deleteRollOver(KLMUserSession session, KLMKeyRollOver oldBean) throws KLMException
    {
        spi.deleteRollOver(session, oldBean);
    }

    /**
     * API to add a rollover entry
     * @param bean
     * @throws KLMException
     */
    public void addRollOver(KLMUserSession session, KLMKeyRollOver bean) throws KLMException
    {
        spi.addRollOver(session, bean);
    }
    
    public void importLicense(KLMUserSession session, String filePath) throws KLMException
    {
        spi.importLicense(session, filePath);
    }
    
    public Collection<KLMLicenseInfo> countLicense(KLMUserSession session, String type) throws KLMException
    {
        // Despite its name, this returns a collection of KLMLicenseInfo rather than a number.
        return spi.countLicense(session, type);
    }
    
    public Collection<KLMClientCertificate> listPendingClientCertificates(KLMUserSession session, String startDate) throws KLMException
    {
        return spi.listPendingClientCertificates(session, startDate);
    }
    
    public Collection<KLMClientCertificate> listPendingClientCertificates(KLMUserSession session,
                                                                          String startDate,
                                                                          int offset,
                                                                          int limit,
                                                                          String orderBy,
                                                                          Map<String, String> displaySequence,
                                                                          boolean ascending,
                                                                          CountHolder pageSet) throws KLMException
    {
        // In this paged form, offset, limit, ordering and the CountHolder go to the SPI untouched,
        // and startDate stays a String, not a Date.
        return spi.listPendingClientCertificates(session, startDate, offset, limit, orderBy, displaySequence, ascending, pageSet);
    }

    public void acceptPendingClientCert(KLMUserSession session, String clientCertId, String key) throws KLMException
    {
        spi.acceptPendingClientCert(session, clientCertId, key);
    }
    
    public void acceptPendingClientCert(KLMUserSession session, String clientCertId, String alias, String key) throws KLMException
    {
        // Adds an alias between clientCertId and key, so key stays last in both overloads. alias
        // and key are both Strings, so swapping them compiles.
        spi.acceptPendingClientCert(session, clientCertId, alias, key);
    }
    
    public void rejectPendingClientCert(KLMUserSession session, String clientCertId) throws KLMException
    {
        spi.rejectPendingClientCert(session, clientCertId);
    }
    
    public X509Certificate fetchClientX509Cert(KLMUserSession session, String clientCertId) throws KLMException
    {
        // Returns the SPI's X509Certificate for the pending client certificate id without checking
        // it.
        return spi.fetchClientX509Cert(session, clientCertId);
    }
}
