/*
 * Abstract archive calls that each report their outcome as a boolean; the key and certificate
 * forms take a raw Collection of device groups.
 */
package com.ibm.tklm.server.api.spi;


import java.util.Collection;

/*
 * Archive of keys, certificates, audit and configuration data.
 */
public abstract class ArchiveServiceSpi {
	public abstract boolean archiveAll();
	public abstract boolean archiveRetriedKeyCerts();
	public abstract boolean archiveKeys(Collection deviceGroupList);
	public abstract boolean archiveCerts(Collection deviceGroupList);
	public abstract boolean archiveAuditData();
	public abstract boolean archiveConfigData();
}
