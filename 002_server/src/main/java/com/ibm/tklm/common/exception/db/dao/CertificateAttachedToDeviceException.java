/*
 * A delete failure that may also hold the devices attached, set after construction; the collection
 * reference is kept as passed.
 */
package com.ibm.tklm.common.exception.db.dao;

import java.util.Collection;

import com.ibm.tklm.common.vobjects.KLMDevice;

public class CertificateAttachedToDeviceException extends EntityDeleteException {

	private static final long serialVersionUID = 1L;

	public CertificateAttachedToDeviceException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	private Collection<KLMDevice> devicesAttached;

	public void setDevicesAttached(Collection<KLMDevice> devicesAttached) {
		this.devicesAttached = devicesAttached;
	}
}
