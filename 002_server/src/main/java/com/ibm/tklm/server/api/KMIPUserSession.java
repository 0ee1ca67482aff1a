/*
 * Extends KLMUserSession with a policy name and a typed view of the credentials: getDeviceMetadata
 * returns the credentials only when they are a DeviceMetadata, and null otherwise, including when
 * none are set.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.DeviceMetadata;

public class KMIPUserSession extends KLMUserSession {
	
	private String policyName;

	public KMIPUserSession(Object creds, String policyName) {
		super.setCreds(creds);
		this.setPolicyName(policyName);
	}
	
	public KMIPUserSession() {
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}
	
	public DeviceMetadata getDeviceMetadata() {
	    DeviceMetadata metadata = null;
	    if (super.getCreds() instanceof DeviceMetadata) {
	        metadata = (DeviceMetadata)super.getCreds();
	    }
	    return metadata;
	}
}
