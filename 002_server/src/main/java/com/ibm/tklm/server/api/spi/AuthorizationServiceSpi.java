/*
 * Abstract authorization calls on a KLMUserSession, all declaring KLMAuthorizationException.
 * checkPermission returns void, so its outcome reaches the caller only by returning normally or by
 * throwing. The other calls list permissions, device type permissions or the resources open to an
 * operation, or answer whether a key is in policy.
 */
package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.vobjects.KLMPermission;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.KLMResource;

import java.util.Collection;

/*
 * Permission checks on resources for a user session.
 */
public abstract class AuthorizationServiceSpi {
	public abstract void checkPermission(KLMUserSession userSession, KLMOperation operation, KLMResource resource) throws KLMAuthorizationException;
	public abstract Collection<KLMPermission> getPermissions(KLMUserSession _uSession) throws KLMAuthorizationException;
	public abstract KLMPermission getPermission(KLMUserSession _uSession, String _deviceTypeName) throws KLMAuthorizationException;
	public abstract Collection getDeviceTypePermissions(KLMUserSession _uSession) throws KLMAuthorizationException;
	/**
	 * Resources are KLMResource values such as KLMConfig, whose name is the fixed string
	 * KLMConfig.
	 */
	public abstract Collection<KLMResource> getAccessibleResources(KLMUserSession _uSession, KLMOperation operation) throws KLMAuthorizationException;
	public abstract boolean isInPolicy(KLMUserSession userSession, String keyGroup, String keyStore, String keyID) throws KLMAuthorizationException;
}
