/*
 * Holds a KeyDistributionKeyServingServiceSpi supplied through a package-private constructor, so
 * only classes in this package can create it, and exposes key serving and distribution methods
 * under the KLMService type.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.server.api.spi.KeyDistributionKeyServingServiceSpi;

import java.util.Collection;

/**
 *  KeyDistributionKeyServingService provides access to 
 * control the key serving functions of the EKM Server.
 * 
 * @ibm-api
 */
public class KeyDistributionKeyServingService implements KLMService
{	
	private KeyDistributionKeyServingServiceSpi spi;
	
	/**
	 * The spi is stored without a null check and is not replaced afterwards.
	 */
	KeyDistributionKeyServingService(KeyDistributionKeyServingServiceSpi spi)
	{
		this.spi = spi;
	}
	
	public void startEKM() {}
	public void stopEKM() {}
	public int getEKMStatus() {return -1;}
	public void distributeKey(Collection targets, KLMKey key) {}
	public void distributeKeys(Collection targets, Collection keys) {}
	public void distributeCertificate(Collection targets, KLMCertificate cert) {}
	public void distributeCertificates(Collection targets, Collection certs) {}
	public void distributeKeyGroup(Collection targets, KLMKeyGroup keyGroup) {}
	public void distributeKeyGroups(Collection targets, Collection keyGroups) {}
}
