package com.ibm.tklm.server.api;

import com.ibm.tklm.server.api.spi.ArchiveServiceSpi;

import java.util.Collection;

/**
 * Thin facade: every method passes its arguments unchanged to the provider and returns the
 * provider's boolean as is.
 */
public class ArchiveService implements KLMService
{
    private ArchiveServiceSpi spi;

    /**
     * Package-private, so only code in this package can create the service; a null provider is not
     * rejected here and fails on the first call.
     */
    ArchiveService (ArchiveServiceSpi spi)
    {
        this.spi = spi;
    }

    /**
     * Archive all key/certs
     *
     * @return True if successful, otherwise false.
     */
    public boolean archiveAll()
    {
        return spi.archiveAll();
    }

    /**
     * Archive key/cert that need to be retried
     *
     * @return True if successful, otherwise false.
     */
    public boolean archiveRetriedKeyCerts()
    {
        return spi.archiveRetriedKeyCerts();
    }

    /**
     * Archive the keys of the given collection
     *
     * @return True if successful, otherwise false.
     */
    public boolean archiveKeys(Collection deviceGroupList)
    {
        return spi.archiveKeys(deviceGroupList);
    }

    /**
     * Archive the certificates of the given collection
     *
     * @return True if successful, otherwise false.
     */
    public boolean archiveCerts(Collection deviceGroupList)
    {
        return spi.archiveCerts(deviceGroupList);
    }

    /**
     * Archive the audit data
     *
     * @return True if successful, otherwise false.
     */
    public boolean archiveAuditData()
    {
        return spi.archiveAuditData();
    }

    /**
     * Archive the configuration data
     *
     * @return True if successful, otherwise false.
     */
    public boolean archiveConfigData()
    {
        return spi.archiveConfigData();
    }
}
