/*
 * Reports the key server's status to callers of the KeyServerServiceSpi API. Each status method
 * first checks the KeyServerStatus permission through the shared AuthorizationService. It then
 * runs a privileged action under a WebSphere Subject, which by default is the server subject taken
 * in the constructor. The action reads keystore and transport start-up flags, per-device status
 * and transport and KMIP properties from the singleton KSStatusInterface and packs them into one
 * TklmKeyServerStatus. A checked exception from the action is unwrapped: a KLMException passes
 * through unchanged, anything else is wrapped. getSubject is separate and performs a JAAS login
 * for a user name and password.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.ksinterface.KSStatusInterface;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.TklmKeyServerStatus;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.KeyServerServiceSpi;
import com.ibm.websphere.security.WSSecurityException;
import com.ibm.websphere.security.auth.callback.WSCallbackHandlerImpl;
import com.ibm.ws.security.core.ContextManagerFactory;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

/**
 * @see com.ibm.tklm.server.api.spi.KeyServerServiceSpi
 * @see com.ibm.tklm.common.vobjects.TklmKeyServerStatus
 */
public class KeyServerServiceImpl extends KeyServerServiceSpi {
	
	private KMSDebug debug = APIUtil.getDebug();
	private static String CLASS_NAME = KeyServerServiceImpl.class.getName();
	/**
	 * Every status read in the privileged actions goes through this one shared status instance.
	 */
	private KSStatusInterface ksStat = KSStatusInterface.getInstance();
	private AuthorizationService authService = ServiceFactory.getAuthorizationService();
	/**
	 * Server identity captured once in the constructor; the actions run under it unless a
	 * caller-supplied subject replaces it.
	 */
	private Subject subject;
	
	/**
	 * Construction fails with a KLMException wrapping the WSSecurityException when the server
	 * subject cannot be obtained, so an instance always starts with that lookup having succeeded.
	 */
	public KeyServerServiceImpl() throws KLMException {
		try {
			subject = ContextManagerFactory.getInstance().getServerSubject();
		} catch (WSSecurityException e) {
			debug.trace("klmapi", "KeyServerServiceImpl", "constructor", e.getMessage());
			throw new KLMException(e);
		}
		
	}
	
	@Override
	public TklmKeyServerStatus getKeyServerStatus() throws KLMException {
		
		// The permission check comes before any status is read, so a check that throws leaves the
		// status source untouched; this overload passes no user session.
		authService.checkPermission(null, KLMOperation.KeyServerStatus, null);
	
		TklmKeyServerStatus keyServerStatus = null;

		// Wrapping the reads in an action lets runAsSpecified run them under the chosen subject
		// instead of the caller's identity.
		PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
			public Object run() throws Exception
			{
				boolean keystoresInitialized = ksStat.getKeyStoresInitializedState();
				boolean tcpTransportsInitialized = ksStat.getTCPTransportsInitializedState();
				boolean sslTransportsInitialized = ksStat.getSSLTransportsInitializedState();
				Map devices = new HashMap(3);
				// A device type is added only when its name is neither null nor empty; for
				// example, if the LTO type name were "", the map would have no DeviceType_LTO key
				// and callers would see no LTO entry at all.
				if (KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName() != null && !KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName().equals("")) {
						devices.put(KLMDevice.DeviceType_JAG, ksStat.getJagStatus());
				}
				if (KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName() != null && !KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName().equals("")) {
					devices.put(KLMDevice.DeviceType_LTO, ksStat.getLTOStatus());
				}
				if (KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName() != null && !KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName().equals("")) {					
					devices.put(KLMDevice.DeviceType_DS5K, ksStat.getDS5KStatus());
				}
				if (KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName() != null && !KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName().equals("")) {					
					// DS8K status is stored under the DeviceType_DISK key, not a DS8K-specific
					// key.
					devices.put(KLMDevice.DeviceType_DISK, ksStat.getDs8kStatus());
				}
				Properties transportProperties = ksStat.getTransportProperties();
				Properties spikeProperties = ksStat.getSPIKEStatus();
				Properties kmipProperties = ksStat.getKMIPProperties();
				// The KMIP status is read last, directly in the constructor call, after the three
				// property sets.
				return new TklmKeyServerStatus(keystoresInitialized, tcpTransportsInitialized, sslTransportsInitialized, devices, transportProperties,spikeProperties,kmipProperties,ksStat.getKMIPStatus());
			}
		};

		try {
			// runAsSpecified reports a checked exception from run() as a
			// PrivilegedActionException, which the catch below unwraps.
			keyServerStatus = (TklmKeyServerStatus) ContextManagerFactory.getInstance().runAsSpecified(subject, action);
		} catch (PrivilegedActionException e) {
			debug.trace("klmapi", CLASS_NAME, "getKeyServerStatus", e);
			Exception exception = e.getException();
			// A KLMException thrown inside the action is rethrown as-is so callers keep its
			// original details; any other cause is wrapped in a new KLMException.
			if( exception instanceof KLMException) {
				throw (KLMException) exception;
			} else {
				throw new KLMException(e);
			}
		}
		
		// The status text is built only when klmapi tracing is on, which avoids the toString cost
		// otherwise.
		if (this.debug.isOn("klmapi")) {
			this.debug.trace("klmapi", CLASS_NAME, "getKeyServerStatus", "Returning Key Server status:\n "+(keyServerStatus == null ? "status is null":keyServerStatus.toString()));
		}
		return keyServerStatus;
	}

	@Override
	public TklmKeyServerStatus getKeyServerStatus(KLMUserSession session, HttpSession httpSession) throws KLMException {
		// Unlike the no-argument overload, the caller's session is passed to the permission check.
		authService.checkPermission(session, KLMOperation.KeyServerStatus, null);
		TklmKeyServerStatus keyServerStatus = null;
		Subject runSubject = subject;
		// When an HTTP session is given, whatever it holds under the JAAS subject attribute, even
		// null, replaces the server subject for this call.
		if (httpSession !=null) {
			runSubject = (Subject)httpSession.getAttribute("javax.security.auth.subject");
		}
		PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
			public Object run() throws Exception
			{
				boolean keystoresInitialized = ksStat.getKeyStoresInitializedState();
				boolean tcpTransportsInitialized = ksStat.getTCPTransportsInitializedState();
				boolean sslTransportsInitialized = ksStat.getSSLTransportsInitializedState();
				Map devices = new HashMap(3);
				if (KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName() != null && !KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName().equals("")) {
						// These device getters take the user session, unlike the ones in the
						// no-argument overload.
						devices.put(KLMDevice.DeviceType_JAG, ksStat.getJagStatus(session));
				}
				if (KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName() != null && !KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName().equals("")) {
					devices.put(KLMDevice.DeviceType_LTO, ksStat.getLTOStatus(session));
				}
				if (KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName() != null && !KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName().equals("")) {					
					devices.put(KLMDevice.DeviceType_DS5K, ksStat.getDS5KStatus(session));
				}
				if (KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName() != null && !KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName().equals("")) {					
					devices.put(KLMDevice.DeviceType_DISK, ksStat.getDs8kStatus(session));
				}
				Properties transportProperties = ksStat.getTransportProperties();
				Properties spikeProperties = ksStat.getSPIKEStatus();
				Properties kmipProperties = ksStat.getKMIPProperties();				
				return new TklmKeyServerStatus(keystoresInitialized, tcpTransportsInitialized, sslTransportsInitialized, devices, transportProperties,spikeProperties,kmipProperties,ksStat.getKMIPStatus());
			}
		};
		try {
			keyServerStatus = (TklmKeyServerStatus) ContextManagerFactory.getInstance().runAsSpecified(runSubject, action);
		} catch (PrivilegedActionException e) {
			debug.trace("klmapi", CLASS_NAME, "getKeyServerStatus", e);
			Exception exception = e.getException();
			if( exception instanceof KLMException) {
				throw (KLMException) exception;
			} else {
				throw new KLMException(e);
			}
		}
		
		if (this.debug.isOn("klmapi")) {
			this.debug.trace("klmapi", CLASS_NAME, "getKeyServerStatus", "Returning Key Server status:\n "+(keyServerStatus == null ? "status is null":keyServerStatus.toString()));
		}
		return keyServerStatus;
	}
	
	/**
	 * @param klmu klmUser to verify
	 * @param klmp Password to verify
	 * @return Subject user subject
	 */
	public Subject   getSubject(String klmu,String klmp)  throws KLMException
	{
		Subject reqSubject= null ;
		try {
			// Logs in through the WSLogin JAAS configuration, with a callback handler that
			// supplies the user name, the fixed realm string and the password.
			LoginContext loginContext = new LoginContext("WSLogin", new WSCallbackHandlerImpl(klmu,"target_realm_name",klmp));
			loginContext.login();
			reqSubject = loginContext.getSubject();
		} catch ( LoginException e ) {
			// The login failure is converted to a KLMException that keeps both its message and its
			// cause.
			throw new KLMException(e.getMessage(), e);
		}
		// Returned only after a successful login; a failed login always throws before this point.
		return reqSubject;
	}
	
	
	@Override
	public TklmKeyServerStatus   getKeyServerStatusForUI() throws KLMException {
		authService.checkPermission(null, KLMOperation.KeyServerStatus, null);
		
		TklmKeyServerStatus keyServerStatus = null;
		PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
			public Object run() throws Exception
			{
				boolean keystoresInitialized = ksStat.getKeyStoresInitializedState();
				boolean tcpTransportsInitialized = ksStat.getTCPTransportsInitializedState();
				boolean sslTransportsInitialized = ksStat.getSSLTransportsInitializedState();
				Properties transportProperties = ksStat.getTransportProperties();
				Properties kmipProperties = ksStat.getKMIPProperties();
				// The UI variant skips device and SPIKE reads, so the result always carries an
				// empty device map and null SPIKE properties.
				return new TklmKeyServerStatus(keystoresInitialized, tcpTransportsInitialized, sslTransportsInitialized, new HashMap<>(), transportProperties,null,kmipProperties,ksStat.getKMIPStatus());
			}
		};
		try {
			// Runs under the server subject only; this variant has no way to supply a session
			// subject.
			keyServerStatus = (TklmKeyServerStatus) ContextManagerFactory.getInstance().runAsSpecified(subject, action);
		} catch (PrivilegedActionException e) {
			debug.trace("klmapi", CLASS_NAME, "getKeyServerStatus", e);
			Exception exception = e.getException();
			if( exception instanceof KLMException) {
				throw (KLMException) exception;
			} else {
				throw new KLMException(e);
			}
		}
		if (this.debug.isOn("klmapi")) {
			this.debug.trace("klmapi", CLASS_NAME, "getKeyServerStatus", "Returning Key Server status:\n "+(keyServerStatus == null ? "status is null":keyServerStatus.toString()));
		}
		return keyServerStatus;
	}
}
