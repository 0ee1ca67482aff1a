package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.AuditOutcomeType;
import com.ibm.tklm.common.audit.MgmtKey_Event;
import com.ibm.tklm.common.audit.ResourceInfo;
import com.ibm.tklm.common.audit.ResourceMgmt_Event;
import com.ibm.tklm.common.audit.UserInfo;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.DeviceNotFoundException;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.KLMTemplateException;
import com.ibm.tklm.common.exception.db.dao.DuplicateNameException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.kmip.IllegalOperationException;
import com.ibm.tklm.common.exception.kmip.InvalidFieldException;
import com.ibm.tklm.common.exception.kmip.InvalidMessageException;
import com.ibm.tklm.common.exception.kmip.ItemNotFoundException;
import com.ibm.tklm.common.kmip.keys.OpaqueSecretKey;
import com.ibm.tklm.common.kmip.keys.RawSecretKey;
import com.ibm.tklm.common.kmip.keys.SecretDataSecretKey;
import com.ibm.tklm.common.kmip.keys.TransparentSecretKey;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMCertificateTemplate;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMDeviceType.BaseDeviceFamily;
import com.ibm.tklm.common.vobjects.KLMDeviceType.DefaultDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMKeyTemplate;
import com.ibm.tklm.common.vobjects.KLMMachineDevice;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Initial;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.OriginalCreation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Activation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Deactivation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProcessStart;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProtectStop;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute.Types;
import com.ibm.tklm.common.vobjects.kmip.enums.HashAlgorithmType;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;
import com.ibm.tklm.common.vobjects.kmip.enums.StateType;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.MachineIdentityService;
import com.ibm.tklm.server.api.PendingAutoService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.kmip.AliasHelper;
import com.ibm.tklm.server.db.ejb.DataStoreBeanUtil;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import com.ibm.tklm.server.db.ejb.KMIPDataStoreBeanUtil;
import com.ibm.tklm.server.db.ejb.KMIPDataStoreLocal;
import com.ibm.websphere.security.WSSecurityException;
import com.ibm.websphere.security.auth.WSSubject;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.Key;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.SecretKey;
import javax.ejb.CreateException;
import javax.naming.NamingException;
import javax.security.auth.Subject;

public class APIUtil {
	private static KMSDebug debug = KMSDebug.getInstance();
	/**
	 * This runs during class initialisation, before the config initializer on the next line.
	 * getAudit loads config through getConfig, and the "= null" initializer then runs and clears
	 * it, so the next getConfig call loads and inits config again. Keep the declaration order in
	 * mind when moving these fields.
	 */
	private static Audit audit = getAudit();
	private static Config config = null;
	private static String CLASS_NAME = "com.ibm.tklm.server.api.spi.impl.APIUtil";
	private static PropertyResource pr = new PropertyResource("com.ibm.tklm.messages.");

    private static final String DEV_AutoPendAutoDisc = "device.AutoPendingAutoDiscovery";
    private static final String DS5K_MACHINEAFF = "device.enableMachineAffinity";
    public static final String DEV_MANUAL_ACCEPT = "0";
    public static final String DEV_ACCEPT_ALL = "1";
    public static final String DEV_PENDING = "2";

    public static final int RET_DEV_OK = 0;
    public static final int RET_DEV_NOT_OK = 1;
    public static final int RET_DEV_EXCEPTION = 2;
    public static final int RET_DEV_INVALID_DSN = 3;
    public static final int RET_DEV_INVALID_TYPE = 4;

    public static final String PENDING_AUTO = "autoPending";
    public static final String DEVICE_WWN = "WorldWideName";
    public static final String DEVICE_TEXT = "DeviceText";

	public static final String RSA_ALGO = "RSA";

	public static DataStoreLocal getDataStore() throws KLMException{
		try {
			// Every call asks the home for a new bean. Naming, create and data store failures are
			// all wrapped in KLMTemplateException.
			return DataStoreBeanUtil.getLocalHome().create();
		} catch (NamingException e) {
			debug.trace(CLASS_NAME, "getDataStore", "Exception: " + e.toString(), e);
			throw new KLMTemplateException(e);
		} catch (CreateException e) {
			debug.trace(CLASS_NAME, "getDataStore", "Exception: " + e.toString(), e);
			throw new KLMTemplateException(e);
		} catch (TklmDataStoreException e) {
			debug.trace(CLASS_NAME, "getDataStore", "Exception: " + e.toString(), e);
			throw new KLMTemplateException(e);
		}
	}

	public static KMIPDataStoreLocal getKMIPDataStore() throws KLMException{
		try {
			// Every failure, checked or not, is wrapped in KLMTemplateException.
			return KMIPDataStoreBeanUtil.getLocalHome().create();
		} catch (Exception e) {
			debug.trace(CLASS_NAME, "getDataStore", "Exception: " + e.toString(), e);
			throw new KLMTemplateException(e);
		}
	}		

	public static void validateKeyAliasPrefix(String prefix) throws KLMException{
		// Exactly 3 ASCII letters in either case. For example "AbC" passes, "ab" fails with
		// CTGKM0425E and "ab1" fails with CTGKM0401E.
		if (prefix.length() != 3){
			throw new KLMException("CTGKM0425E");
		}
		if (!isAlphabetic(prefix)){
			throw new KLMException("CTGKM0401E", new Object[] {prefix});
		}
	}

	public static boolean isAlphabetic(String prefix) {
		for (int i=0; i< prefix.length(); i++){
			// Only a to z after lowercasing counts as a letter. An empty string returns true.
			char c = prefix.toLowerCase().charAt(i);
			if (c < 'a' || c > 'z'){
				return false;
			}
		}
		return true;
	}

	/**
	 * Validate the device type for certificate usage. Only device types with a baseDeviceFamily of
	 * TS3592, DS8K, INTERNAL, GENERIC or MANY_DEVICES_TO_MANY_KEYS are accepted.
	 */
	public static KLMDeviceType validateCertUsage (String dtName) throws KLMException{
		DataStoreLocal dataStore = APIUtil.getDataStore();
		KLMDeviceType dType = dataStore.lookupDeviceType(dtName);

		if (dType == null){
			throw new KLMException("CTGKM0520E", new Object[] {dtName});
		}

		// Families are compared by ordinal, so the stored family number must match the current
		// order of BaseDeviceFamily.
		if (dType.getBaseDeviceFamily() == BaseDeviceFamily.TS3592.ordinal() 
				|| dType.getBaseDeviceFamily() == BaseDeviceFamily.DS8K.ordinal()
				|| dType.getBaseDeviceFamily() == BaseDeviceFamily.INTERNAL.ordinal()
				|| dType.getBaseDeviceFamily() == BaseDeviceFamily.GENERIC.ordinal()
				|| dType.getBaseDeviceFamily() == BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal())
			return dType;

		throw new KLMException("CTGKM0520E", new Object[] {dtName});
	}

	public static void validateKeyUsage (String dtName) throws KLMException{
		DataStoreLocal dataStore = APIUtil.getDataStore();
		KLMDeviceType dType = dataStore.lookupDeviceType(dtName);
		if (dType == null){
			throw new KLMException("CTGKM0520E", new Object[] {dtName});
		}

		// Unlike certificate and private key usage, this check also accepts LTO.
		if (dType.getBaseDeviceFamily() == BaseDeviceFamily.LTO.ordinal()
				|| dType.getBaseDeviceFamily() == BaseDeviceFamily.TS3592.ordinal()
				|| dType.getBaseDeviceFamily() == BaseDeviceFamily.DS8K.ordinal()
				|| dType.getBaseDeviceFamily() == BaseDeviceFamily.INTERNAL.ordinal()
				|| dType.getBaseDeviceFamily() == BaseDeviceFamily.GENERIC.ordinal()
				|| dType.getBaseDeviceFamily() == BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal())
			return;
		throw new KLMException("CTGKM0520E", new Object[] {dtName});
	}

	/**
	 * Validate the device type for generating a key pair. Only device types with a baseDeviceFamily of
	 * TS3592, DS8K, INTERNAL, GENERIC or MANY_DEVICES_TO_MANY_KEYS are accepted.
	 */
	public static KLMDeviceType validatePrivateKeyUsage (String dtName) throws KLMException{
		DataStoreLocal dataStore = APIUtil.getDataStore();
		KLMDeviceType dType = dataStore.lookupDeviceType(dtName);

		if (dType == null){
			throw new KLMException("CTGKM0520E", new Object[] {dtName});
		}

		if (dType.getBaseDeviceFamily() == BaseDeviceFamily.TS3592.ordinal() 
				|| dType.getBaseDeviceFamily() == BaseDeviceFamily.DS8K.ordinal()
				|| dType.getBaseDeviceFamily() == BaseDeviceFamily.INTERNAL.ordinal()
				|| dType.getBaseDeviceFamily() == BaseDeviceFamily.GENERIC.ordinal()
				|| dType.getBaseDeviceFamily() == BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal())
			return dType;

		throw new KLMException("CTGKM0520E", new Object[] {dtName});
	}

	/**
	 * Validate the device type for generating a secret key. Only device types with a baseDeviceFamily of
	 * LTO, GENERIC, DS5K or MANY_DEVICES_TO_MANY_KEYS are accepted.
	 */

	public static KLMDeviceType validateSecretKeyUsage (String dtName) throws KLMException{
		DataStoreLocal dataStore = APIUtil.getDataStore();
		KLMDeviceType dType = dataStore.lookupDeviceType(dtName);

		if (dType == null){
			throw new KLMException("CTGKM0520E", new Object[] {dtName});
		}

		// Accepts LTO, GENERIC, DS5K and MANY_DEVICES_TO_MANY_KEYS; an unknown type name gives the
		// same CTGKM0520E.
		if (dType.getBaseDeviceFamily() == BaseDeviceFamily.LTO.ordinal()
				|| dType.getBaseDeviceFamily() == BaseDeviceFamily.GENERIC.ordinal() 
				|| dType.getBaseDeviceFamily()== BaseDeviceFamily.DS5K.ordinal()
				|| dType.getBaseDeviceFamily() == BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal())
			return dType;
		throw new KLMException("CTGKM0520E", new Object[] {dtName});
	}

	public static void validateKeyStorePassword(char[] password) throws KLMException{
		// Requires at least 6 characters; a 5-character password is rejected.
		if (password.length < 6){
			throw new KLMException (pr.getString("CTGKM0509E"));
		}
	}

	/**
	 * Enforce the use of well defined keystore types.
	 * @param storeType
	 * @param password
	 * @param passwordFile
	 * @throws KLMException
	 */
	public static void validateKeyStoreType (String storeType, String password, String passwordFile) throws KLMException{
		// Store types are matched ignoring case, and every type in this list requires a non-empty
		// password.
		if (storeType.equalsIgnoreCase("jks") || storeType.equalsIgnoreCase("jceks") || storeType.equalsIgnoreCase("pkcs12") || storeType.equalsIgnoreCase("jceccaks")|| storeType.equalsIgnoreCase("ibmjceccai5osks")){
			if (password == null || password.length()==0){
				throw new KLMException (pr.getString("CTGKM0510E")); //Exception to set password to protect password based keystore types
			}
		}
		else if (storeType.equalsIgnoreCase("jceccaracfks")||storeType.equalsIgnoreCase("jceracfks")){
			if (passwordFile == null || passwordFile.length()==0){
				throw new KLMException(pr.getString("CTGKM0511E"));// Exception for ICSF based keystore types
			}
		}
		else {
			throw new KLMException("CTGKM0512E", new Object[] {storeType});
		}

	}//end validateKeyStoreType




	/**
	 * Gets the caller subject from the JAAS Subject contained in the WSCredential on the thread.  If the caller subject
	 * is null it gets the runas subject from WSSubject, if that is null, there is no subject and neither WebSphere nor
	 * WSPrincipal can help us.
	 * @return the caller id, if there is one.
	 * @throws KLMException
	 */
	public static String getCallerId() throws KLMException {


		// Runs privileged so the subject lookups are not limited by the caller's permissions. The
		// caller subject is tried first and the run-as subject is the fallback. Null is returned
		// when neither exists or the lookup throws WSSecurityException.
		String callid = (String) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() 
			{ 

				try {
					Subject caller = WSSubject.getCallerSubject();
					if (caller == null) {
						debug.trace("klmapi", CLASS_NAME, "getCallerId", "getCallerSubject is null"); //$NON-NLS-1$ //$NON-NLS-2$
						Subject runas= WSSubject.getRunAsSubject();
						if (runas == null)
						{
							debug.trace("klmapi", CLASS_NAME, "getCallerId", "getRunAsSubject is null"); //$NON-NLS-1$ //$NON-NLS-2$	
							return null;	
						}
						Set principalsrunas = runas.getPrincipals();	
						if (principalsrunas == null) 	return null;
						StringBuffer callerIdrunas = new StringBuffer();
						for (Iterator iter = principalsrunas.iterator(); iter.hasNext();) {
							debug.trace("klmapi", CLASS_NAME, "getCallerId", "get the runas user name from Subject: " + callerIdrunas.toString()); //$NON-NLS-1$ //$NON-NLS-2$
							Principal principal = (Principal) iter.next();
							// Principal names are joined with no separator in the set's iteration
							// order. For example, principals "a" and "b" give "ab" or "ba".
							callerIdrunas.append(principal.getName());
						}
						debug = getDebug();				
						debug.trace("klmapi", CLASS_NAME, "getCallerId", "get the runas user name total from Subject: " + callerIdrunas.toString()); //$NON-NLS-1$ //$NON-NLS-2$
						return callerIdrunas.toString();					
					}
					Set principals = caller.getPrincipals();

					if (principals != null) {			
						StringBuffer callerId = new StringBuffer();
						for (Iterator iter = principals.iterator(); iter.hasNext();) {
							Principal principal = (Principal) iter.next();
							callerId.append(principal.getName());
						}
						debug = getDebug();				
						debug.trace("klmapi", CLASS_NAME, "getCallerId", "get the user name from Subject: " + callerId.toString()); //$NON-NLS-1$ //$NON-NLS-2$
						return callerId.toString();
					}
				} catch (WSSecurityException e) {
					// Cannot determine the caller
					debug = getDebug();
					debug.trace("klmapi", CLASS_NAME, "getCallerId", e); //$NON-NLS-1$ //$NON-NLS-2$
				}
				return null;

			}
		});
		return callid;
	}

	public static KMSDebug getDebug(){
		// Lazily creates and inits the debug instance. An init failure is swallowed, and the
		// instance is returned anyway.
		if(debug == null){
			getConfig();  // make sure config is up to date...
			debug = KMSDebug.getInstance();
			if (config != null){
				try {
					debug.init(config);
				} catch (Exception e) {
				}
			} else {
				System.out.println("APIUtil.getDebug, config null!");
			}
		}
		return debug;
	}

	public static Audit getAudit(){
		// Lazily creates the audit instance. Init failures are swallowed, and null is returned if
		// no instance is available.
		if (audit == null){
			getConfig();  // make sure config is up to date...
			audit = Audit.getInstance();
			if (audit != null){
				try {
					audit.init(config);
				} catch (Exception e) {
				}
			} else {
				System.out.println("APIUtil.getAudit, audit null");
			}
		}
		return audit;
	}

	private static void getConfig(){
		// Loads config once. On failure config may stay null and the error is not reported.
		if (config == null){
			try {
				config = Config.getInstance("com.ibm.tklm.common.config.ConfigImpl");
				config.init();

			} catch (Exception e) {
			}
		}
	}

	public static String getState(int i) {
		// Maps a StateType ordinal to its name. Negative or out-of-range values give "UNDEFINED".
		if (i >= 0 && i < StateType.values().length) {
			return StateType.values()[i].name();
		}
		return "UNDEFINED";
	}

	/**
	 * Use this object to audit key management event with success.
	 *
	 * @param actor The object that invoked the operation
	 * @param kmipOperation The name of the kmip operation or whatever flavor works
	 * @param targetUuid The uuid of the target
	 * @param keyStoreName The keystore relating to this operation
	 */
	public static void auditKeyMgmtEventSuccess(Object actor, String kmipOperation, String targetUuid, String keyStoreName) {
		// Audit never throws to the caller: with no audit instance, or with the category switched
		// off, nothing is recorded, and recording errors are only traced.
		if (audit == null) return;
		try {
			if (audit.isOn("key_management", "success")) { //$NON-NLS-1$
				MgmtKey_Event auditEvent = new MgmtKey_Event(actor, kmipOperation, APIUtil.getCallerId(), true, targetUuid, keyStoreName);

				audit.record(auditEvent);
			}
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, "auditSuccess", "Error logging Audit Event: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	/**
	 * Use this object to audit key management event with success and message id.
	 *
	 * @param actor The object that invoked the operation
	 * @param kmipOperation The name of the kmip operation or whatever flavor works
	 * @param targetUuid The uuid of the target
	 * @param keyStoreName The keystore relating to this operation 
	 * @param message The key lifecycle message ID for this operation
	 */ 
	public static void auditKeyMgmtEventSuccess(Object actor, String kmipOperation, String targetUuid, String keyStoreName, String message) {
		if (audit == null) return;
		try {
			if (audit.isOn("key_management", "success")) { //$NON-NLS-1$
				MgmtKey_Event auditEvent = new MgmtKey_Event(actor, kmipOperation, APIUtil.getCallerId(), true, targetUuid, keyStoreName);
				auditEvent.setAuditMsg(message);
				audit.record(auditEvent);
			}
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, "auditSuccess", "Error logging Audit Event: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}	

	/**
	 * Use this object to audit key management event with failure.
	 *
	 * @param actor The object that invoked the operation
	 * @param kmipOperation The name of the kmip operation or whatever flavor works
	 * @param targetUuid The uuid of the target
	 * @param keyStoreName The keystore relating to this operation
	 * @param exception The exception that caused the failure
	 */ 
	public static void auditKeyMgmtEventFailure(Object actor, String kmipOperation, String targetUuid, String keyStoreName, Throwable exception) {

		// For a KLMException the message ID is audited; for other throwables the localized message
		// is used.
		String message = exception instanceof KLMException ? ((KLMException)exception).getMessageID() : exception.getLocalizedMessage();
		Object[] tokens = exception instanceof KLMException ? ((KLMException)exception).getTokens() : null;

		auditKeyMgmtEventFailure(actor, kmipOperation, targetUuid, keyStoreName, message, tokens);

		return;
	}

	/**
	 * Use this object to audit key management event with failure and message id.
	 *
	 * @param actor The object that invoked the operation
	 * @param kmipOperation The name of the kmip operation or whatever flavor works
	 * @param targetUuid The uuid of the target
	 * @param keyStoreName The keystore relating to this operation
	 * @param message The key lifecycle message ID for this operation
	 */
	public static void auditKeyMgmtEventFailure(Object actor, String kmipOperation, String targetUuid, String keyStoreName, String message, Object[] tokens) {
		if (audit == null) return;
		try {
			if (audit.isOn("key_management", "failure")) { //$NON-NLS-1$
				MgmtKey_Event auditEvent = new MgmtKey_Event(actor, kmipOperation, APIUtil.getCallerId(), false, targetUuid, keyStoreName);
				auditEvent.setAuditMsg(message);
				audit.record(auditEvent);
			}
		} catch (KLMException e){
			debug.trace("klmapi", CLASS_NAME, "auditFailure", "Error logging Audit Event: \n" + e.getMessage(), e); //$NON-NLS-1$

		}
	}

	/**
	 * Use this object to audit key management event with failure and message id.
	 *
	 * @param actor The object that invoked the operation
	 * @param kmipOperation The name of the kmip operation or whatever flavor works
	 * @param targetUuid The uuid of the target
	 * @param keyStoreName The keystore relating to this operation
	 * @param message The key lifecycle message ID for this operation
	 */	
	public static void auditKeyMgmtEventFailure(Object actor, String kmipOperation, String targetUuid, String keyStoreName, String message) {
		if (audit == null) return;
		try {
			if (audit.isOn("key_management", "failure")) { //$NON-NLS-1$
				MgmtKey_Event auditEvent = new MgmtKey_Event(actor, kmipOperation, APIUtil.getCallerId(), false, targetUuid, keyStoreName);
				auditEvent.setAuditMsg(message);
				audit.record(auditEvent);
			}
		} catch (KLMException e){
			debug.trace("klmapi", CLASS_NAME, "auditFailure", "Error logging Audit Event: \n" + e.getMessage(), e); //$NON-NLS-1$

		}
	}

	public static void auditResourceMgmtEventSuccess(Object actor, String kmipOperation, String keyStoreName) {
		if (audit == null) return;
		try {
			if (audit.isOn("resource_management", "success")) { //$NON-NLS-1$
				ResourceMgmt_Event auditEvent = new ResourceMgmt_Event(actor, kmipOperation, new ResourceInfo(keyStoreName, "application"), new UserInfo(getCallerId()), new AuditOutcomeType(true));
				audit.record(auditEvent);
			}
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, "auditSuccess", "Error logging Audit Event: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}
	public static void auditResourceMgmtEventSuccess2(Object actor, String kmipOperation, ResourceInfo resource) {
		if (audit == null) return;
		try {
			if (audit.isOn("resource_management", "success")) { //$NON-NLS-1$
				ResourceMgmt_Event auditEvent = new ResourceMgmt_Event(actor, kmipOperation, resource, new UserInfo(getCallerId()), new AuditOutcomeType(true));
				audit.record(auditEvent);
			}
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, "auditSuccess", "Error logging Audit Event: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}	

	public static void auditResourceMgmtEventSuccess(Object actor, String kmipOperation, String keyStoreName, String message) {
		if (audit == null) return;
		try {
			if (audit.isOn("resource_management", "success")) { //$NON-NLS-1$
				ResourceMgmt_Event auditEvent = new ResourceMgmt_Event(actor, kmipOperation, new ResourceInfo(keyStoreName, "application"), new UserInfo(getCallerId()), new AuditOutcomeType(true));
				auditEvent.setAuditMsg(message);
				audit.record(auditEvent);
			}
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, "auditSuccess", "Error logging Audit Event: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}	

	public static void auditResourceMgmtEventFailure(Object actor, String kmipOperation, String keyStoreName, Throwable exception) {

		String message = exception instanceof KLMException ? ((KLMException)exception).getMessageID() : exception.getLocalizedMessage();
		Object[] tokens = exception instanceof KLMException ? ((KLMException)exception).getTokens() : null;

		auditResourceMgmtEventFailure(actor, kmipOperation, keyStoreName, message, tokens);

		return;
	}
	public static void auditResourceMgmtEventFailure2(Object actor, String kmipOperation, ResourceInfo resource, Throwable exception) {

		String message = exception instanceof KLMException ? ((KLMException)exception).getMessageID() : exception.getLocalizedMessage();
		Object[] tokens = exception instanceof KLMException ? ((KLMException)exception).getTokens() : null;

		auditResourceMgmtEventFailure2(actor, kmipOperation, resource, message, tokens);

		return;
	}

	public static void auditResourceMgmtEventFailure(Object actor, String kmipOperation, String keyStoreName, String message, Object[] tokens) {
		if (audit == null) return;
		try {
			if (audit.isOn("resource_management", "failure")) { //$NON-NLS-1$
				ResourceMgmt_Event auditEvent = new ResourceMgmt_Event(actor, kmipOperation, new ResourceInfo(keyStoreName, "application"), new UserInfo(getCallerId()), new AuditOutcomeType(false));
				auditEvent.setAuditMsg(message);
				audit.record(auditEvent);
			}
		} catch (KLMException e){
			debug.trace("klmapi", CLASS_NAME, "auditFailure", "Error logging Audit Event: \n" + e.getMessage(), e); //$NON-NLS-1$

		}
	}
	public static void auditResourceMgmtEventFailure2(Object actor, String kmipOperation, ResourceInfo resource, String message, Object[] tokens) {
		if (audit == null) return;
		try {
			if (audit.isOn("resource_management", "failure")) { //$NON-NLS-1$
				ResourceMgmt_Event auditEvent = new ResourceMgmt_Event(actor, kmipOperation, resource, new UserInfo(getCallerId()), new AuditOutcomeType(false));
				auditEvent.setAuditMsg(message);
				audit.record(auditEvent);
			}
		} catch (KLMException e){
			debug.trace("klmapi", CLASS_NAME, "auditFailure", "Error logging Audit Event: \n" + e.getMessage(), e); //$NON-NLS-1$

		}
	}	
	public static void auditResourceMgmtEventFailure(Object actor, String kmipOperation, String keyStoreName, String message) {
		if (audit == null) return;
		try {
			if (audit.isOn("resource_management", "failure")) { //$NON-NLS-1$
				ResourceMgmt_Event auditEvent = new ResourceMgmt_Event(actor, kmipOperation, new ResourceInfo(keyStoreName, "application"), new UserInfo(getCallerId()), new AuditOutcomeType(false));
				auditEvent.setAuditMsg(message);
				audit.record(auditEvent);
			}
		} catch (KLMException e){
			debug.trace("klmapi", CLASS_NAME, "auditFailure", "Error logging Audit Event: \n" + e.getMessage(), e); //$NON-NLS-1$

		}
	}

	/**
	 * Return keystore from the database. If one does not exist, an exception is thrown.
	 * @param dataStore
	 * @param properties
	 * @return
	 * @throws KLMException
	 */
	public static KLMKeyStore getKeyStore(DataStoreLocal dataStore, KLMKeyStore properties) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "getKeyStore");

		KLMKeyStore keyStore = null;
		// The lookup is by name when one is set, otherwise by uuid. A missing name and uuid ends in
		// CTGKM0502E, and an unknown store ends in CTGKM0558E.
		if (properties.getKeyStoreName() != null) {
			try {
				keyStore = dataStore.getKeyStoreMeta(properties.getKeyStoreName());
			} catch (TklmDataStoreException e) {
				debug.trace("klmapi", CLASS_NAME, "generateKey", e);
				throw e;
			}

		}
		else if (properties.getKeyStoreUuid() != null){			
			try {				
				keyStore = dataStore.lookupKeyStore (properties.getKeyStoreUuid());
			} catch (TklmDataStoreException e) {
				debug.trace("klmapi", CLASS_NAME, "getKeyStore", e);
				throw e;
			}
		}
		if (properties.getKeyStoreName() == null && properties.getKeyStoreUuid() == null) {
			throw new KLMException("CTGKM0502E");
		}


		if (keyStore == null) {
			throw new KLMException("CTGKM0558E", new Object[] {properties.getKeyStoreName()});
		}

		debug.exit("klmapi", CLASS_NAME, "getKeyStore");
		return keyStore;
	}

	/**
	 * Return alias from the database. If one does not exist, return null.
	 * @param dataStore
	 * @param keyStore
	 * @param alias
	 * @return
	 * @throws KLMException
	 */
	public static String getExistingAlias(DataStoreLocal dataStore, KLMKeyStore keyStore, String alias) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "getExistingAlias");

		try {
			KLMCertificate certs = dataStore.lookupCertificateByAlias(alias, keyStore.getKeyStoreName());
			KLMKey[] keys = dataStore.lookupKeyByAlias(alias, keyStore.getKeyStoreName());

			// An alias counts as taken when a certificate or any key in the store uses it.
			if (certs == null && (keys == null || keys.length == 0)){
				// Alias does not exist in the key store yet.
				debug.exit("klmapi", CLASS_NAME, "getExistingAlias");
				return null;
			}

			debug.exit("klmapi", CLASS_NAME, "getExistingAlias");
			return alias;
		} catch (TklmDataStoreException e) {
			debug.trace("klmapi", CLASS_NAME, "getExistingAlias", e);
			throw e;
		}
	}

	/**
	 * Check if this is existing privatekey alias. It will return alias if the alias one exists.
	 * @param dataStore
	 * @param keyStore
	 * @param alias
	 * @return
	 * @throws KLMException
	 */
	public static String getExistingPrivateKeyAlias(DataStoreLocal dataStore, KLMKeyStore keyStore, String alias) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "getExistingPrivateKeyAlias");

		try {
			KLMKey[] keys = dataStore.lookupKeyByAlias(alias, keyStore.getKeyStoreName());

			if (keys == null || keys.length == 0){
				// Alias does not exist in the key store yet.
				debug.exit("klmapi", CLASS_NAME, "getExistingPrivateKeyAlias");
				return null;
			}
			for (int i=0; i< keys.length; i++){
				// The alias counts only if at least one key under it is a private key. If the
				// alias exists but holds no private key, CTGKM0412E is thrown instead of returning
				// null.
				if (!(keys[i].getType().contains(ObjectTypes.PRIVATE_KEY.name())))
					continue;

				debug.exit("klmapi", CLASS_NAME, "getExistingPrivateKeyAlias");
				return alias;
			}
			debug.trace("klmapi", CLASS_NAME, "getExistingPrivateKeyAlias", "did not found the alias to be private key " + alias);
			throw new KLMException("CTGKM0412E", new Object[] { alias });
		} catch (TklmDataStoreException e) {
			debug.trace("klmapi", CLASS_NAME, "getExistingPrivateKeyAlias", e);
			throw e;
		}
	}

	/**
	 * Get the existing secret key alias
	 *
	 * @param dataStore The current datastore session
	 * @param keyStore The keystore that holds the entry
	 * @param alias The alias of the secret key to fetch
	 * @return the existing secret key or null if there is none
	 * @throws KLMException
	 */
	public static KLMKey getExistingSecretKeyAlias(DataStoreLocal dataStore, KLMKeyStore keyStore, String alias) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "getExistingSecretKeyAlias");

		try {
			KLMKey[] keys = dataStore.lookupKeyByAlias(alias, keyStore.getKeyStoreName());

			if (keys == null || keys.length == 0){
				// Alias does not exist in the key store yet.
				debug.exit("klmapi", CLASS_NAME, "getExistingSecretKeyAlias");
				return null;
			}
			// Returns the first key under the alias that is neither a private nor a public key. If
			// the alias holds only those, CTGKM0411E is thrown.
			for (int i=0; i< keys.length; i++){
				if ((keys[i].getType().contains(ObjectTypes.PRIVATE_KEY.name())))
					continue;
				if ((keys[i].getType().contains(ObjectTypes.PUBLIC_KEY.name())))
					continue;

				debug.exit("klmapi", CLASS_NAME, "getExistingSecretKeyAlias");
				return keys[i];
			}

			debug.trace("klmapi", CLASS_NAME, "getExistingSecretKeyAlias", "did not found the alias to be secret key " + alias);
			throw new KLMException("CTGKM0411E", new Object[] { alias });

		} catch (TklmDataStoreException e) {
			debug.trace("klmapi", CLASS_NAME, "getExistingSecretKeyAlias", e);
			throw e;
		}
	}

	public static String getExistingAlias(DataStoreLocal dataStore, KLMKeyStore keyStore, String[] aliases) throws KLMException {
		// Returns the first alias that exists, in array order; an empty array returns null.
		for (int i = 0; i < aliases.length; i++){

			String alias = getExistingAlias(dataStore, keyStore, aliases[i]);
			if (alias != null){
				return alias;
			}
		}
		return null;
	}

	/**
	 * Check if the data contains a "-----BEGIN" header
	 * @param in
	 * @return
	 */
	public static boolean isBase64(InputStream in) {
		String base64Header = "-----BEGIN";
		try {

			byte[] base64HeaderBytes = base64Header.getBytes("ISO8859_1");

			// The whole stream is consumed here; callers that need the data again must supply a
			// fresh stream.
			byte[] fulldata = getTotalBytes(new BufferedInputStream(in));	
			int cont = 0, i =0;
			// The loop bound stops the match window at the last full 10-byte position. Input
			// shorter than the 10-byte header is never scanned and yields false. Unlike
			// getBase64Data, the header may appear anywhere, not only at a line start.
			for (i = 0; i <= (fulldata.length-base64HeaderBytes.length); i++){
				for (cont = 0; cont < base64HeaderBytes.length; cont ++){
					if (fulldata[i+cont] != base64HeaderBytes[cont]){
						break;
					}
				}
				if (cont == base64HeaderBytes.length){
					// We found the BASE64 encoding data
					return true;
				}
			}
		} catch (IOException e) {
			debug.trace("klmapi", CLASS_NAME, "isBase64", e);
			debug.trace("klmapi", CLASS_NAME, "isBase64", "Cannot determine encoding format");
			// we cannot recognize this input stream. we just return false from here.
			return false;
		}
		return false;
	}

	/** Get base64-encoded data from an input stream declared to contain
	 * encoded data in Base64 format (NOT HEX).
	 * The returned data starts at the "-----BEGIN" line and ends with the end of the "-----END" line.
     *
	 * @param inputstream inputstream that may contain Base64 data
	 * @returns If data found in stream,  returns a InputStream containing the Base64 block
	 *  If no data found in stream, returns null.
	 */
	public static InputStream getBase64Data(InputStream inputstream) {
		// The input stream is read to its end in every case. Null is returned when BEGIN or END is
		// not found or reading fails.
		final String methodName = "getBase64Data";
		InputStream retval = null;

		try {
			int iBeginScanIdx = 0;
			int iFoundBeginIdx = -1;   // Offset to start of data found
			int iFoundEndIdx= -1;  // Offset to end of data found
			byte[] base64TrailerBytes = null;

			// First read the data from the inputstream into a byte array

			byte[] fulldata = getTotalBytes(new BufferedInputStream(inputstream));
			// The "-----BEGIN" token must be at the start of the data or at the start of a line
			String base64Header = "-----BEGIN";
			byte[] base64HeaderBytes = base64Header.getBytes("ISO8859_1");
			if(isMatch(fulldata, base64HeaderBytes, 0)) {
				iFoundBeginIdx = 0;
			}
			// Scan for the BEGIN until found or until reach end of buffer
			iBeginScanIdx = 1;
			// Scanning starts at index 1 so that fulldata[iBeginScanIdx - 1] is always in range. A
			// BEGIN token is accepted only at offset 0 (checked above) or right after a 0x0A line
			// feed.
			while ( (iFoundBeginIdx == -1) && (iBeginScanIdx <= (fulldata.length-base64HeaderBytes.length)) ) {
				if(fulldata[iBeginScanIdx - 1] == (byte)(0x0A) && isMatch(fulldata, base64HeaderBytes, iBeginScanIdx)) {
					// Found BEGIN header
					iFoundBeginIdx = iBeginScanIdx;
					break;
				}
				else {
					// Have not found a match yet. Set the search index so we can continue searching
					iBeginScanIdx++;
				}
			} // end of search loop for BASE64 header

			if(iFoundBeginIdx != -1) {
				// We found the "begin" text, so now look for the "end" text at the start of a line
				// after the header text
				iBeginScanIdx = iFoundBeginIdx + base64HeaderBytes.length;
				String base64Trailer = "-----END";
				base64TrailerBytes = base64Trailer.getBytes("ISO8859_1");
				// The END search starts right after the header bytes, so the previous-byte check
				// stays in range. Like BEGIN, END is accepted only at the start of a line.
				while ( (iFoundEndIdx == -1) && (iBeginScanIdx <= (fulldata.length-base64TrailerBytes.length)) ) {
					if(fulldata[iBeginScanIdx - 1] == (byte)(0x0A) && isMatch(fulldata, base64TrailerBytes, iBeginScanIdx)) {
						// Found the END trailer
						iFoundEndIdx = iBeginScanIdx;
						break;
					}
					else {
						// Have not found a match yet. Set the search index so we can continue searching
						iBeginScanIdx++;
					}
				} // end of search loop for BASE64 trailer
				if(iFoundEndIdx == -1) {
					debug.trace("klmapi", CLASS_NAME, methodName, "Base64 trailer text not found \"-----END\"");
				}
			}// end of processing for valid BEGIN header text in front of data
			else {
				debug.trace("klmapi", CLASS_NAME, methodName, "Base64 header text not found \"-----BEGIN\"");
			}

			// If we found begin and end, return the buffer from the begin text through
			// the EOL that ends the "-----END" line.
			if((iFoundBeginIdx != -1)  && (iFoundEndIdx != -1)) {
				int iFoundEndPos = fulldata.length - 1;  // start by assuming we ran out of buffer
				// Scan for EOL at end of the trailer line
				iBeginScanIdx = iFoundEndIdx;
				iBeginScanIdx += base64TrailerBytes.length;
				// If no line feed follows the END token, iFoundEndPos keeps its initial value and
				// the block runs to the last byte of the buffer.
				while(iBeginScanIdx < fulldata.length)
				{
					// End of line is 0x0A
					if(fulldata[iBeginScanIdx ] == (byte)(0x0A)) {
						// Found a plain old EOL
						iFoundEndPos = iBeginScanIdx;
						break;
					}
					iBeginScanIdx++;
				}
				// Now return the data
				int iDataLen = (iFoundEndPos - iFoundBeginIdx) + 1;
				debug.trace("klmapi", CLASS_NAME, "getBase64Data", " Returning data from offset " + iFoundBeginIdx + ", length " + iDataLen);
				// Worked example: BEGIN at offset 2 and the line feed ending the END line at
				// offset 40 give a length of 40 - 2 + 1 = 39, so the returned stream includes that
				// line feed.
				retval = new ByteArrayInputStream(fulldata, iFoundBeginIdx, iDataLen);
			}
		} catch (IOException e) {
			debug.trace("klmapi", CLASS_NAME, "getBase64Data", e);
		}
		if (retval == null) {
			debug.trace("klmapi", CLASS_NAME, "getBase64Data", "Cannot determine encoding format");				
		}
		return retval;
	} // end of getBase64Data method


	private static boolean isMatch(byte[] base, byte[] baseCompare, int iStartIdx) {
		int k =0;
		// Returns false when fewer bytes remain than baseCompare needs, so the loop below never
		// indexes past the end of base.
		if( (base.length - iStartIdx)  < baseCompare.length) {
			return false;  // no room left in base to match later part of baseCompare
		}
		for (k = 0; k < baseCompare.length; k ++){
			if (base[(iStartIdx + k)] != baseCompare[k]){
				return false; // no match
			}
		}
		// if we get here then our baseCompare was found in base.
		return true;
	}
	private static byte[] getTotalBytes(InputStream dataStream) throws IOException {
		byte[] buf = new byte[64 * 128];
		int c = -1;
		// Starts with a 2048-byte buffer that grows as needed. Reads in 8192-byte chunks (64 *
		// 128) until end of stream, so the whole input is held in memory and the stream is left
		// fully consumed.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(currentPageSize);

		bos.reset();
		while ((c = dataStream.read(buf, 0, buf.length)) != -1)
			bos.write(buf, 0, c);
		return bos.toByteArray();
	}
	/**
	 * This is a compile-time constant, so its value is inlined into getTotalBytes even though it
	 * is declared after that method.
	 */
	private static final int currentPageSize = 2048;

	/**
	 * Return the file absolute path if file is relative name
	 * @param filePath
	 * @return
	 */
	public static String getFileAbsolutePath(String filePath){
		String path = null;		
		File file = new File (filePath);

		// A relative path is resolved against TKLMUtil.TKLM_ROOT; for example "keys/a.jks" becomes
		// that root plus "keys/a.jks". An absolute path is returned unchanged.
		if (!file.isAbsolute()){
			String currentDir = TKLMUtil.TKLM_ROOT;
			debug.trace("klmapi", CLASS_NAME, "getFileAbsolutePath", "file is not absolute, we base it on tklm home directory, which is " + currentDir);
			File absoluteFile = new File (currentDir, filePath);
			path = absoluteFile.getAbsolutePath();
			debug.trace("klmapi", CLASS_NAME, "getFileAbsolutePath", "file absolute path is " + path);
		} else {
			path = filePath;
		}
		return path;
	}	

	public static KLMKey fillInWithKeyTemplate(KLMKeyTemplate t, Date now, Date activationDate, Date retirementDate) {
		KLMKey p = new KLMKey();
		int retirementDateDays = t.getRetirementDays();
		Date deactiveDate = null;
		// For example, 30 retirement days add 2,592,000,000 ms to the retirement date.
		if (retirementDateDays > 0){
			deactiveDate = new Date (retirementDate.getTime() + (retirementDateDays * 24 * 60 * 60 * 1000L));
		}

		// Activation in the future gives PREACTIVE. Otherwise, retirement in the future gives
		// ACTIVE, and anything else gives LIMITED_ACTIVE. The retirement date becomes the
		// deactivation date.
		if (activationDate.after(now)){
			p.setState(KeyState.PREACTIVE);
		} else if (retirementDate.after(now)){
			p.setState(KeyState.ACTIVE);
		} else {
			p.setState(KeyState.LIMITED_ACTIVE);
		}
		p.setActivationDate(activationDate);
		p.setInitialDate(now);
		p.setDeactivationDate(retirementDate);

		String keyAlg = t.getKeyAlg();
		int keysize = t.getKeysize();
		p.setAlgorithm(keyAlg);
		p.setLength(keysize);

		debug.trace("klmapi", CLASS_NAME, "fillInWithKeyTemplate", "current date=" + now + ", activation date = " + activationDate + ", retirement date = " + deactiveDate);

		return p;
	}

	public static KLMCertificate fillInWithCertTemplate(KLMCertificateTemplate t, Date now, Date activationDate, Date retirementDate) {
		KLMCertificate p = new KLMCertificate();
		int retirementDateDays = t.getRetirementDays();
		Date deactiveDate = null;
		if (retirementDateDays > 0){
			deactiveDate = new Date (retirementDate.getTime() + (retirementDateDays * 24 * 60 * 60 * 1000L));
		}

		// The same state rules as fillInWithKeyTemplate apply; no algorithm or key size is set on
		// a certificate.
		if (activationDate.after(now)){
			p.setState(KeyState.PREACTIVE);
		}
		else if (retirementDate.after(now)){
			p.setState(KeyState.ACTIVE);
		} else {
			p.setState(KeyState.LIMITED_ACTIVE);
		}
		p.setActivationDate(activationDate);
		p.setInitialDate(now);
		p.setDeactivationDate(retirementDate);

		debug.trace("klmapi", CLASS_NAME, "fillInWithCertTemplate", "current date=" + now + ", activation date = " + activationDate + ", retirement date = " + deactiveDate);

		return p;
	}
	public static KLMClientCertificate fillInWithClientCertTemplate(KLMCertificateTemplate t, Date now, Date activationDate, Date retirementDate) {
		KLMClientCertificate p = new KLMClientCertificate();
		int retirementDateDays = t.getRetirementDays();
		Date deactiveDate = null;
		if (retirementDateDays > 0){
			deactiveDate = new Date (retirementDate.getTime() + (retirementDateDays * 24 * 60 * 60 * 1000L));
		}

		// The same state rules as fillInWithKeyTemplate apply, producing a client certificate.
		if (activationDate.after(now)){
			p.setState(KeyState.PREACTIVE);
		} 
		else if (retirementDate.after(now)){
			p.setState(KeyState.ACTIVE);
		} else {
			p.setState(KeyState.LIMITED_ACTIVE);
		}
		p.setActivationDate(activationDate);
		p.setInitialDate(now);
		p.setDeactivationDate(retirementDate);

		debug.trace("klmapi", CLASS_NAME, "fillInWithCertTemplate", "current date=" + now + ", activation date = " + activationDate + ", retirement date = " + deactiveDate);

		return p;
	}

	/**
	 * Decide whether keys may be served to the given device, adding it to the device
	 * or pending list depending on the device type's auto discovery setting.
	 *
	 * @return one of the RET_DEV_* status codes
	 */
	public static int getKeyServingStatus(KLMUserSession session,
			Object subject,
			String deviceType,
			String deviceSerial,
			String worldWideName,
			String deviceText,
			String machineId,
			String machineType) {

		final String METHOD = "getKeyServingStatus";
		// The starting value is returned if no branch below sets another status.
		int iRetStatus = RET_DEV_NOT_OK;

		KLMDevice devEntry = null;
		KLMDeviceType devType;
		boolean acceptAll = false;
		boolean devicePending = false;
		debug = KMSDebug.getInstance();

		// Devices of the GPFS family are always served
		try {
			debug.trace("logic", CLASS_NAME, METHOD, "Determining if deviceType - " + deviceType + " belongs to GPFS family");
			// The family check runs before the null checks on serial and type. Devices of this
			// family are served without any device entry, pending list or machine affinity
			// handling, and a lookup failure returns RET_DEV_EXCEPTION.
			int baseFamilyType = ServiceFactory.getDeviceService().lookupDeviceType(session,deviceType).getBaseDeviceFamily();
			if(baseFamilyType == KLMDeviceType.BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal()){
				debug.trace("logic", CLASS_NAME, METHOD, "deviceType - " + deviceType + " belongs to GPFS family. Returning DEV_OK...");
				return RET_DEV_OK;
			}
		}
		catch (KLMException e) {
			e.printStackTrace();
			debug.trace("logic", CLASS_NAME, METHOD, "Exception Caught while determining if devtype belongs to GPFS group:" + e.getMessage());
			return RET_DEV_EXCEPTION;
		}

		if(deviceSerial == null || deviceType == null) return RET_DEV_NOT_OK;
		debug.trace("logic", CLASS_NAME, METHOD, "Device Type String =" + deviceType + "Device DSN=" + deviceSerial + " wwn=" + worldWideName
				);

		// deviceKeys and deviceValues are parallel arrays. Index 2 pairs PENDING_AUTO with its
		// value, and the pending branch below overwrites deviceValues[2] by position, so the order
		// of the two arrays must stay in step.
		String[] deviceKeys = { DEVICE_WWN, DEVICE_TEXT, PENDING_AUTO};
		Object[] deviceValues = {worldWideName, deviceText, Boolean.FALSE};

		try {

			DeviceService devService = ServiceFactory.getDeviceService();
			PendingAutoService pendingService = ServiceFactory.getPendingAutoService();
			MachineIdentityService machineService = ServiceFactory.getMachineIdentityService();
			KLMDevice pendingDev = null;

			try {
				devEntry = (KLMDevice)devService.getDeviceEntry(session, deviceSerial);
			}
			catch (DeviceNotFoundException dnf) {
				// A new device leaves devEntry null, which the acceptance branches below treat as
				// unknown. Any other lookup failure stops with RET_DEV_EXCEPTION.
				debug.trace("logic", CLASS_NAME, METHOD, "Seems like we have a New device: proceeding with this exception: "  + dnf);
				// do nothing for now and allow flow to continue
			} catch (Exception e1) {
				debug.trace("logic", CLASS_NAME, METHOD, e1);
				return RET_DEV_EXCEPTION;
			}


				devType = devService.lookupDeviceType(session,deviceType);
				int baseDeviceType = devType.getInstanceId();
				int baseDevFamily = devType.getBaseDeviceFamily();
				debug.trace("logic", CLASS_NAME, METHOD, "Base DeviceType=" +baseDevFamily);   //return BaseDeviceFamily type

				// The attribute is looked up by the device type's instance id. A null value is
				// treated the same as manual accept.
				String accProp = getDeviceTypeProperty(session, DEV_AutoPendAutoDisc, baseDeviceType);
				// Under manual accept, an unknown device or a pending one is refused and audited
				// as a failure.
				if(accProp == null || accProp.equalsIgnoreCase(DEV_MANUAL_ACCEPT)) {
					//The configuration is set for manual accept.
					//Only a known device that is not pending is served.
					if(devEntry == null || devEntry.isPending()) {
						debug.trace("logic", CLASS_NAME, METHOD, "Drive NOT found");
						TKLMUtil.writeAuditRuntimeFailEvent(subject, pr.getFormattedString("CTGKS0039E", new Object[] {deviceSerial, worldWideName}), null);
						return RET_DEV_NOT_OK;
					}
					if(!devEntry.isPending()) {
						iRetStatus = RET_DEV_OK;
					}
					else {
						iRetStatus = RET_DEV_NOT_OK;
					}
				}
				else if(accProp.equalsIgnoreCase(DEV_ACCEPT_ALL)) {
					debug.trace("logic", CLASS_NAME, METHOD, "ACCEPT_ALL is set");
					acceptAll = true;

					// Under ACCEPT_ALL, an unknown device is accepted from the pending list if it
					// is there, and otherwise added directly as not pending. It is fetched again
					// so the affinity code below sees its entry.
					if(devEntry == null) {
						debug.trace("logic", CLASS_NAME, METHOD, "searching pending list");
						KLMDevice acceptDev = getPendingDevice(session, deviceSerial, deviceType);

						if(acceptDev != null) {
							if(acceptDev.isPending())
							{
								//remove from pending list and add to main list
								pendingService.acceptPendingDevice(session, acceptDev.getDeviceUuid(), null, null);
							}
							iRetStatus = RET_DEV_OK;
						}
						else {
							// Add the drive
							devService.addDevice(session, deviceSerial, deviceType, deviceKeys, deviceValues);

						}
						// re-get device to proceed further
						devEntry = (KLMDevice)devService.getDeviceEntry(session, deviceSerial);
						String theMsgTxt = pr.getFormattedString("CTGKS0007I" , new Object[] {deviceSerial, worldWideName});
						TKLMUtil.writeAuditRuntimeSuccessEvent(subject, theMsgTxt);
					}
					// Under ACCEPT_ALL the status is OK whether or not the device was known.
					iRetStatus = RET_DEV_OK;
				}
				else if(accProp.equalsIgnoreCase(DEV_PENDING)) {
					//The device of that type has been put into pending automatic.
					//So, need to first, check if its a known device, or one in pending.
					debug.trace("logic", CLASS_NAME, METHOD, "DEVICE PENDING is set");
					devicePending = true;
					if(devEntry != null) { //its a known device
						debug.trace("logic", CLASS_NAME, METHOD, "KNOWN DEVICE");
						if(devEntry.isPending()) {
							iRetStatus = RET_DEV_NOT_OK;

						}
						else {
							iRetStatus = RET_DEV_OK;
						}
					}
					else { // its an unknown device
							// An unknown device is added to the pending list on first contact and
							// stays refused until it is accepted. If it cannot be found there even
							// after adding, the status is RET_DEV_EXCEPTION.
							pendingDev = getPendingDevice(session, deviceSerial, deviceType);

							if(pendingDev == null) {
								//add drive in pending state
								debug.trace("logic", CLASS_NAME, METHOD, "Device not in pending list, addint to pending list");
								// Index 2 is the PENDING_AUTO slot in deviceKeys. Setting it to
								// TRUE adds the device in pending state rather than as a served
								// device.
								deviceValues[2] = Boolean.TRUE;
								devService.addDevice(session, deviceSerial, deviceType, deviceKeys, deviceValues);

								pendingDev = getPendingDevice(session, deviceSerial, deviceType);

								if(pendingDev != null)
								{
									String theMsgTxt = pr.getString("CTGKS0011I") + " Drive Serial Number:" + deviceSerial + " WWN: " + worldWideName;
									debug.trace("logic", CLASS_NAME, METHOD, "Drive in pending. Will not process Message");
									TKLMUtil.writeAuditRuntimeFailEvent(subject, theMsgTxt, null);
								}

							}
							if(pendingDev == null) {
								debug.trace("logic", CLASS_NAME, METHOD, "Error:Device could not be added to pending list");
								iRetStatus = RET_DEV_EXCEPTION;
							}
							else {
								iRetStatus = RET_DEV_NOT_OK;
							}

					}  //end else if(devEntry != null)
				} // end else if(accProp.equalsIgnoreCase(DEV_PENDING))
				else {
				//something is wrong. Cannot decide device decision
				String theMsgTxt = pr.getString("CTGKS0011I") + " Drive Serial Number:" + deviceSerial + " WWN: " + worldWideName;
				// An auto-discovery value other than 0, 1 or 2 gives RET_DEV_EXCEPTION and a
				// failure audit entry.
				debug.trace("logic", CLASS_NAME, METHOD, "Unable to get ACCEPT string property for this device:assuming false");
				TKLMUtil.writeAuditRuntimeFailEvent(subject, theMsgTxt, null);
				return RET_DEV_EXCEPTION;
				}
				//
				// Machine affinity handling for DS5K devices
				//
				if(baseDevFamily == KLMDeviceType.DefaultDeviceType.DS5K.ordinal() ) {
					String machIdProp;

					try {
						machIdProp = getDeviceTypeProperty(session, DS5K_MACHINEAFF, baseDeviceType);
						debug.trace("logic", CLASS_NAME, METHOD, DS5K_MACHINEAFF + ":" + machIdProp + "  " + " MachineID: " + machineId );

						// Affinity handling needs a machine id; without one the request fails with
						// RET_DEV_EXCEPTION.
						if(machineId == null) {
							debug.trace("logic", CLASS_NAME, METHOD, "Error:machine Id null");
							return RET_DEV_EXCEPTION;
						}
						// lookup machine id. If not found, create it
						KLMMachineIdentifier theMachineID = fetchMachineID(session, machineId, KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName());
						// A machine seen for the first time is registered before any affinity is
						// checked.
						if(theMachineID == null) {
							debug.trace("logic", CLASS_NAME, METHOD, "Creating the machine ID");
							machineService.addMachine(session, machineId, machineType, deviceType);
							theMachineID = fetchMachineID(session, machineId, KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName());

						}
						// A missing or "false" affinity setting means affinity is off. A known
						// device is then served whether or not an affinity exists, and an unknown
						// device is refused.
						if(machIdProp == null || machIdProp.equalsIgnoreCase("false"))
						{
							//check MA setting.
							debug.trace("logic", CLASS_NAME, METHOD, "Machine Affinity is turned off for dev type:" + baseDeviceType);
							if(devEntry != null) {
								boolean isAffinity = machineService.isMachineAffinity( session, devEntry.getDeviceUuid(), theMachineID.getMachineID(), machineType);
								debug.trace("logic", CLASS_NAME, METHOD, "Machine Affinity related:" + isAffinity);
								if(isAffinity == false) {
									debug.trace("logic", CLASS_NAME, METHOD, "MA OFF:will not create machine affinity:");
								}
								iRetStatus = RET_DEV_OK;  //allow after checking MA
							}
							else {
								debug.trace("logic", CLASS_NAME, METHOD, "MA OFF:unknown device" );
								iRetStatus = RET_DEV_NOT_OK;
							}
						}

						else { //MA ON
							debug.trace("logic", CLASS_NAME, METHOD, "Machine Affinity is turned ON for dev type:" +baseDeviceType );
							if(devEntry != null) {
								//This is a known device: either pending or not pending
								//there may or may not be machine affinity
								boolean isAffinity = machineService.isMachineAffinity( session, devEntry.getDeviceUuid(), theMachineID.getMachineID(), machineType);
								debug.trace("logic", CLASS_NAME, METHOD, "Machine Affinity related:" + isAffinity);
								// With affinity on, a known device that has no affinity gets one
								// created, except under manual accept. Under the pending setting
								// the new affinity is created as pending.
								if(isAffinity == false) {
									// no affinity yet: create one unless devices are accepted manually
									if(accProp != null && !accProp.equalsIgnoreCase(DEV_MANUAL_ACCEPT)) {
										debug.trace("logic", CLASS_NAME, METHOD, "Creating machine affinity :" + "devicePending=" + devicePending );
										createMachineAffinity(session, devEntry.getDeviceUuid(), theMachineID.getMachineID(), machineType, devicePending);
									}
								}
								// isAffinity holds the value read before createMachineAffinity
								// ran. A device whose affinity was created just now is therefore
								// not served on this request unless ACCEPT_ALL is set; under
								// ACCEPT_ALL it is served whether or not the affinity already
								// existed.
								if(isAffinity == false && !acceptAll) {
									iRetStatus = RET_DEV_NOT_OK;
								}
								else {
									iRetStatus = RET_DEV_OK;
								}
							}
							else { //devEntry = null: which means device does not exist
								// An unknown device that is not in the pending list gets no
								// affinity.
								if(pendingDev == null) {
									debug.trace("logic", CLASS_NAME, METHOD, "no pending device found:not creating machine affinity:");
									iRetStatus = RET_DEV_NOT_OK;
								}
								else {
									// An unknown device that is in the pending list gets at most
									// one machine affinity per serial number. Whether or not one
									// is created, the request is still refused.
									if(hasMachineAffinites(session, deviceSerial) == false) {
										debug.trace("logic", CLASS_NAME, METHOD, "pending device found: creating machine affinity as pending:");
										createMachineAffinity(session, pendingDev.getDeviceUuid(), theMachineID.getMachineID(), machineType, devicePending);
									}
									else {
										debug.trace("logic", CLASS_NAME, METHOD, "Pending Device cannot create another affintity:" + deviceSerial);
									}

									iRetStatus = RET_DEV_NOT_OK;
								}
							}

						}
					} catch (KLMException k) {
						k.printStackTrace();
						debug.trace("logic", CLASS_NAME, METHOD, "Exception Caught:" + k.getMessage());
						return RET_DEV_EXCEPTION;
					}
				}

		} // try
		catch (KLMAuthorizationException kae) {
			// Only message ID CTGKM3020E is mapped to RET_DEV_INVALID_TYPE. Any other
			// authorization exception gives RET_DEV_EXCEPTION.
			if(kae.getMessageID().equalsIgnoreCase("CTGKM3020E") ) {
				//Device entry with type in NOT_DEFINED group
				debug.trace("logic", CLASS_NAME, METHOD, kae);
				TKLMUtil.writeAuditRuntimeFailEvent(subject, "CTGKS0040E", kae);
				return RET_DEV_INVALID_TYPE;
			}
			debug.trace("logic", CLASS_NAME, METHOD, kae);
			TKLMUtil.writeAuditRuntimeFailEvent(subject, "CTGKS0040E", kae);
			return RET_DEV_EXCEPTION;
		}
		catch (KLMException e) {
			debug.trace("logic", CLASS_NAME, METHOD, e);
			TKLMUtil.writeAuditRuntimeFailEvent(subject, "CTGKS0040E", e);
			return RET_DEV_EXCEPTION;
		}

		// Returns one of the RET_DEV_* codes.
		debug.exit("logic", CLASS_NAME, METHOD, iRetStatus);
		return iRetStatus;
	}

	/**
	 * isDSNValid()
	 *
	 * The only invalid DSN is one which is all zero
	 *
	 */
	public static boolean isDSNValid(byte[] DSN){
		boolean valid = true;
		boolean isZero = true;
		int i = 0;
		// Only an all-zero DSN is invalid. For example {0,0,0} is invalid and {0,1} is valid; an
		// empty array is also invalid because isZero stays true.
		while (i < DSN.length) {
			if (DSN[i] != 0) {
				isZero = false;
				break;
			}
			else {
				i++;
			}
		}
		if (isZero) {
			valid = false;
		}
		return valid;
	}

	public static String getDeviceTypeProperty(KLMUserSession session, String property, int devType) throws KLMException{
		String attrString = null;
		int baseDeviceType = devType;
		// Returns null when the type has no attributes or the property is unset. Callers treat
		// null as the default setting.
		Properties attrs = APIUtil.getDataStore().getDeviceTypeAttributes(baseDeviceType);
		if (attrs != null) {
			attrString = (String)attrs.getProperty(property);
		}

		return attrString;
	}

	/**
	 * getPendingDevice()
	 *
	 * Looks up a device in the pending list given its serial number and type
	 *
	 * @param deviceSN String, device serial number
	 * @param deviceType String, device type name
	 */
	public static KLMDevice getPendingDevice(KLMUserSession creds, String deviceSN, String deviceType) throws KLMException {
		final String METHOD = "getPendingDevice(String deviceSN, String deviceType)";
		debug = KMSDebug.getInstance();
		debug.entry("server", CLASS_NAME, METHOD, new Object[] {deviceSN, deviceType});

		ServiceFactory.getDeviceService();
		PendingAutoService paSvc = ServiceFactory.getPendingAutoService();

		// A null serial number throws CTGKM1401E; null is returned only when no pending device
		// matches.
		if (deviceSN == null) {
			debug.exit("server", CLASS_NAME, METHOD, "devcieSN is null");
			throw new KLMException("CTGKM1401E");
		}

		Collection<KLMDevice> listPend = paSvc.listPendingDevices(creds, deviceType);
		if (listPend != null && !listPend.isEmpty())
		{
			debug.trace("server", CLASS_NAME, METHOD, "found pending devices");
			for (KLMDevice currentLog : listPend)
			{
				// Serial numbers are compared ignoring case. The list is already limited to
				// deviceType, and the first match is returned.
				boolean rightDSN =  currentLog.getSerialNumber().equalsIgnoreCase(deviceSN);
				if(rightDSN) // deviceType is string name, not integer
				{
					return currentLog;
				}
			}
		}
		return null;
	}


	public static KLMMachineIdentifier fetchMachineID(KLMUserSession session,  String machineID, String deviceType) throws KLMException {

		final String METHOD = "fetchMachineID(String machineID, String deviceType)";
		debug = KMSDebug.getInstance();
		try {
			ServiceFactory.getMachineIdentityService();
			debug.entry("server", CLASS_NAME, METHOD, new Object[] {machineID, deviceType});

			if (machineID == null) {
				debug.exit("server", CLASS_NAME, METHOD, "Mahcine ID is null");
				throw new KLMException("CTGKS0014E");
			}

			Collection<KLMMachineIdentifier> machs = getDataStore().listMachines(deviceType);
			if (machs != null && !machs.isEmpty())
			{
				for (KLMMachineIdentifier currentMach : machs)
				{
					debug.trace("server", CLASS_NAME, METHOD, "Machine ID in fetch:" +currentMach.getMachineID() + ":" + machineID );
					// Machine ids are compared ignoring case. Returns null when the id is not
					// listed for this device type.
					if(currentMach.getMachineID().equalsIgnoreCase(machineID)) {
						debug.trace("server", CLASS_NAME, METHOD, "Machine ID in fetch found:"+ currentMach.getMachineID() + ":" + machineID );
						return currentMach;
					}
				}
			}

			debug.exit("server", METHOD, CLASS_NAME, "null");
			return null;
		}
		catch (KLMException k) {
			debug.trace("server", CLASS_NAME, METHOD, k);
			throw k;
		}
	}

	public static void createMachineAffinity(KLMUserSession session, String devIdString, String machineID, String machineType, boolean setPending) throws KLMException {
		final String METHOD = "createMachineAffinity";
		debug = KMSDebug.getInstance();
		MachineIdentityService machSvc = ServiceFactory.getMachineIdentityService();

		debug.entry("server", CLASS_NAME, METHOD);

		// A device uuid is required, plus at least one of machineID and machineType.
		if (devIdString == null || (machineID == null && machineType == null) ) {
			debug.exit("server", CLASS_NAME, METHOD, "parameters are null");
			throw new KLMException("CTGKM1401E");
		}

		debug.trace("server", CLASS_NAME, METHOD, machineID);
		// An affinity is added only when none exists yet, so repeated calls do not add the same
		// pairing twice.
		if(machSvc.isMachineAffinity(session, devIdString,machineID, machineType) == false)
				machSvc.addDevice(session, devIdString, machineID, machineType, setPending, true); // true: MA typically ON before we get here
		return;
	}

	/**
	 * Determine whether a pending machine affinity exists for the device with the given serial number
	 * @param session
	 * @param deviceSerial
	 * @return
	 * @throws KLMException
	 */

	public static boolean hasMachineAffinites(KLMUserSession session, String deviceSerial) throws KLMException {

		// Throws CTGKM1401E when deviceSerial is null.
		final String METHOD = "hasMachineAffinites(String deviceSN)";
		debug = KMSDebug.getInstance();
		debug.entry("server", CLASS_NAME, METHOD);
		KLMMachineDevice mets1 = null;

		if (deviceSerial == null) {
			debug.exit("server", CLASS_NAME, METHOD, "options are null");
			throw new KLMException("CTGKM1401E");
		}
		ServiceFactory.getPendingAutoService();

		debug.trace("server", CLASS_NAME, METHOD, deviceSerial);

		DataStoreLocal dataStore = getDataStore();
		Collection <KLMMachineDevice> metsList = new ArrayList <KLMMachineDevice>(0);
		Collection <KLMMachineDevice> mets = dataStore.listPendingMachineDevices();
		if (mets != null && !mets.isEmpty()) {
			for (Iterator <KLMMachineDevice> iter = mets.iterator();iter.hasNext();) {
				mets1 = iter.next();
				if(mets1.isPending()) {
					KLMDevice dev = mets1.getDevice();
					KLMMachineIdentifier mi = mets1.getMachineID();
					String dvc = dev.getDeviceUuid();
					String mui = mi.getUuid();
					// Pending machine-device entries get a composite uuid of device uuid, "#" and
					// machine uuid, for example "d1#m1".
					mets1.setMachineDeviceUuid(dvc + "#" + mui);
					metsList.add(mets1);
				}

			}
		}
		// add pending devices that have no machine device entry yet
		KLMDevice dev = new KLMDevice();
		dev.setPending(true);
		dev.setSerialNumber(deviceSerial);
		Collection<KLMDevice> devPend = dataStore.searchDevicesMeta(dev);
		if (devPend != null && !devPend.isEmpty()) {
			for (Iterator <KLMDevice> iter = devPend.iterator();iter.hasNext();) {
				KLMDevice devE1 = iter.next();

				KLMMachineDevice mdE = new KLMMachineDevice();
				if(devE1.isPending()) {
					boolean isUnique = true;
					// A pending device that already appears through a machine-device entry is not
					// listed a second time.
					for (KLMMachineDevice mdX : metsList) {

						if(mdX.getDevice() == null) continue;
						if(mdX.getDevice().getDeviceUuid().equalsIgnoreCase(devE1.getDeviceUuid())) {
							isUnique = false;
						}
					}
					// Entries added here carry a device but no machine identifier.
					if(isUnique) {
						mdE.setDevice(devE1);
						mdE.setMachineDeviceUuid(devE1.getDeviceUuid());
						mdE.setPendingDate(devE1.getPendingDate());
						metsList.add(mdE);
					}


				}

			}
		}


		debug.trace("klmapi", CLASS_NAME, METHOD, "searchAllDevices found " +metsList.size()+" devices");

		if(metsList != null && !metsList.isEmpty()) {

			for (Iterator<KLMMachineDevice> iter = metsList.iterator();iter.hasNext();) {
				mets1 = iter.next();
				KLMDevice devE = mets1.getDevice();
				KLMMachineIdentifier miE = mets1.getMachineID();
				if(mets1.getDevice() == null) continue;
				// Only entries that carry both a device and a machine identifier count, and the
				// serial number is compared ignoring case.
				if (devE != null && miE != null ) {
					if ( devE.getSerialNumber().equalsIgnoreCase(deviceSerial) ){
						return true;
					}
				}
			}
		}
		return false;

	}

	public static void updateCertificate(String keyUuid, KLMCertificate updateThisKey) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "updateCertificate", new Object[] {keyUuid});

		if (keyUuid == null || updateThisKey == null)
			throw new KLMException(pr.getString("CTGKM0541E"));

		try {
			debug.trace("klmapi", CLASS_NAME, "updateCertificate", "uuid=" + keyUuid + ", fields to be updated:" + updateThisKey);
			getDataStore().updateCertificateMeta(keyUuid, updateThisKey);
			DataStoreLocal dataStore = getDataStore();
			// Every key sharing the certificate's keystore and alias is updated to match.
			Collection<KLMKey> logCol = dataStore.searchKeysInKeyStore(updateThisKey.getKeyStoreName(), updateThisKey.getAlias(), -1);

			for (Iterator<KLMKey> iter = logCol.iterator();iter.hasNext();) {
				KLMKey curr =  iter.next();
				String uuid = curr.getUUID();

				//only update a few fields
				KLMKey u = new KLMKey();
				u.merge(updateThisKey);
				u.setDeviceType(updateThisKey.getDeviceType());
				// Each related key keeps its own stored version, while the other fields are taken
				// from the updated certificate.
				u.setVersion(curr.getVersion());

				dataStore.updateKeyMeta(uuid, u);
			}
		} catch (TklmDataStoreException e) {
			debug.trace("klmapi", CLASS_NAME, "updateCertificate", e);
			throw e;
		}

		debug.exit("klmapi", CLASS_NAME, "updateCertificate");
		return;
	}


	public static Collection<String> getDeviceTypeList(Collection<String> generalSubgroup) throws KLMException{
		if (generalSubgroup != null) {
			for (Iterator<String> i = generalSubgroup.iterator(); i.hasNext();) {
				String deviceTypeName = i.next();

				//if CONFLICTED and UNKNOWN device types not added in then add
				if (DefaultDeviceType.DS8K.getDeviceTypeName().equalsIgnoreCase(deviceTypeName) || DefaultDeviceType.SSL.getDeviceTypeName().equalsIgnoreCase(deviceTypeName)) {
					// Returns immediately after adding, so the iterator over the collection that
					// was just modified is never advanced again. The caller's collection is
					// modified in place.
					generalSubgroup.add(DefaultDeviceType.CONFLICTED.getDeviceTypeName());
					generalSubgroup.add(DefaultDeviceType.UNKNOWN.getDeviceTypeName());
					return generalSubgroup;
				}
				else {
					// then search for the possibility it is a TS35XX group device type
					KLMDeviceType dType = APIUtil.getDataStore().lookupDeviceType(deviceTypeName);
					if(dType != null && BaseDeviceFamily.TS3592.getFamilyName().equalsIgnoreCase(dType.getBaseDeviceFamilyName())){
						generalSubgroup.add(DefaultDeviceType.CONFLICTED.getDeviceTypeName());
						generalSubgroup.add(DefaultDeviceType.UNKNOWN.getDeviceTypeName());
						return generalSubgroup;
					}
				}
			}
		}
		return generalSubgroup;
	}

	public static List<Integer> getDeviceTypeIntList(List<Integer> deviceTypes) throws KLMException{
		if (deviceTypes != null) {
			for (Iterator<Integer> i = deviceTypes.iterator(); i.hasNext();) {
				Integer deviceTypeId = i.next();

				//if CONFLICTED and UNKNOWN device types not added in then add
				if (DefaultDeviceType.DS8K.ordinal() == deviceTypeId || DefaultDeviceType.SSL.ordinal() == deviceTypeId) {
					// Returns immediately after adding, so iteration never continues over the list
					// that was just modified. The caller's list is modified in place.
					deviceTypes.add(DefaultDeviceType.CONFLICTED.ordinal());
					deviceTypes.add(DefaultDeviceType.UNKNOWN.ordinal());
					return deviceTypes;
				}
				else {
					// then search for the possibility it is a TS35XX group device type
					KLMDeviceType dType = APIUtil.getDataStore().lookupDeviceType(deviceTypeId.intValue());
					if(dType != null && BaseDeviceFamily.TS3592.getFamilyName().equalsIgnoreCase(dType.getBaseDeviceFamilyName())){
						deviceTypes.add(DefaultDeviceType.CONFLICTED.ordinal());
						deviceTypes.add(DefaultDeviceType.UNKNOWN.ordinal());
						return deviceTypes;
					}
				}
			}
		}
		return deviceTypes;
	}

	public static void putToSleep(){
		final String METHOD = "putToSleep";
		debug.entry("KLMLOCKS", CLASS_NAME, METHOD);

		long sleepTime = 0;
		if (config == null){
			debug.trace("KLMLOCKS", CLASS_NAME, METHOD, "getConfig");
			getConfig();
		}
		if (config != null){
			String sleep = null;
			try {
				// sleep.time is given in seconds. A missing, non-numeric or negative value gives
				// 0, which makes the sleep return at once; for example "5" sleeps 5000 ms.
				sleep = (String)config.get("sleep.time");
			} catch (KLMException e) {
				debug.trace("KLMLOCKS", CLASS_NAME, METHOD, e);
			}
			if (sleep != null){
				debug.trace("KLMLOCKS", CLASS_NAME, METHOD, "sleep.time value is " + sleepTime + " seconds");
				try {
					sleepTime = Long.parseLong(sleep);
				} catch (NumberFormatException nfex) {
					debug.trace("KLMLOCKS", CLASS_NAME, "putToSleep()", nfex);
					sleepTime = 0;
				}
				if (sleepTime < 0) {
					sleepTime = 0;
				}
			}
		}
		try{
			debug.trace("KLMLOCKS", CLASS_NAME, METHOD, "call sleep");
			Thread.sleep(sleepTime * 1000);
			debug.trace("KLMLOCKS", CLASS_NAME, METHOD, "wake up");
		} catch (Exception e){
			// Any exception from the sleep, including an interruption, is only traced.
			debug.trace("KLMLOCKS", CLASS_NAME, METHOD, e);		
		}
		debug.exit("KLMLOCKS", CLASS_NAME, METHOD);
	}	


	/**
	 * Copy the rekey relevant fields of curr into updateThisKey
	 *
	 */
	public static void  rekeyMerge(KLMKey updateThisKey, KLMKey curr) {
		// Usage mask, algorithm, length, object type, owner, device types, password, fresh flag
		// and keystore names and uuids are always overwritten, even with null. The optional
		// attributes below are added only when curr has them.
		updateThisKey.setUsageMask(curr.getUsageMask());
		updateThisKey.setAlgorithm(curr.getAlgorithm());
		updateThisKey.setLength(curr.getLength());
		updateThisKey.setObjectType(curr.getObjectType());

		ApplicationSpecificInformation asi = curr.getApplicationSpecificInformation();
		if (asi != null){
			updateThisKey.addApplicationSpecificInformation(asi);
		}

		HashMap<String, Custom> customs = curr.getCustoms();
		if (customs != null){
			for (Iterator<Custom> iter = customs.values().iterator();iter.hasNext();){
				Custom cus = iter.next();
				updateThisKey.addCustom(cus);
			}
		}

		ObjectGroup og = curr.getObjectGroups();
		if (og != null){
			updateThisKey.addObjectGroup(og);
		}
		Parameters ap = curr.getParameters();
		if (ap != null){
			updateThisKey.addParameters(ap);
		}
		UsageLimits ul = curr.getUsageLimits();
		if (ul != null){
			updateThisKey.setUsageLimits(ul);
		}

		updateThisKey.setOwner(curr.getOwner());
		Collection clc = curr.getKeyGroupIDs();
		if (clc != null){
			updateThisKey.setKeyGroupIDs(clc);
		}

		updateThisKey.setDeviceTypes(curr.getDeviceTypes());
		updateThisKey.setPassword(curr.getPassword());
		updateThisKey.setFresh(curr.getFreshYesNo());

		updateThisKey.setKeyStoreNames(curr.getKeyStoreNames());
		updateThisKey.setKeyStoreUuids(curr.getKeyStoreUuids());

	}


	/**
	 * Holds the ActivationDate, DeactivationDate, ProcessStartDate and
	 * ProtectStopDate attributes of a rekey request
	 *
	 */
	public static class OkRekeyAttrs {
		/**
		 * A null field means the attribute was not supplied.
		 */
		private Activation activation;
		private Deactivation deactivation;
		private ProcessStart processStart;
		private ProtectStop protectStop;

		void addActivation(Activation activation) {
			this.activation = activation;
		}
		void addDeactivation(Deactivation deactivation) {
			this.deactivation = deactivation;
		}
		void addProcessStart(ProcessStart processStart) {
			this.processStart = processStart;
		}
		void addProtectStop(ProtectStop protectStop) {
			this.protectStop = protectStop;
		}
		public Activation getActivation() {
			return activation;
		}
		public Deactivation getDectivation() {
			return deactivation;
		}
		public ProcessStart getProcessStart() {
			return processStart;
		}
		public ProtectStop getProtectStop() {
			return protectStop;
		}
	}

	/**
	 * Collects ActivationDate, DeactivationDate, ProcessStartDate and
	 * ProtectStopDate; any other attribute is rejected
	 *
	 */
	public static OkRekeyAttrs  rekeyFilterAndFind(Integer epochOffset, Attribute[] array) throws KLMException  {
		// Offset-based rekey and explicit dates are mutually exclusive: any of the four date
		// attributes together with a non-null epochOffset gives InvalidMessageException. Any other
		// attribute type gives InvalidFieldException. A later duplicate of the same date replaces
		// the earlier one, and an empty array returns an object whose four fields are all null.
		OkRekeyAttrs retObj = new OkRekeyAttrs();
		for (int i = 0; i < array.length; i++) {
			if (array[i] instanceof Activation) {
				if (epochOffset != null){
					debug.trace("klmapi", CLASS_NAME, "rekeyFilterAndFind",
							"bad input...rekey with offset AND these attributes..." + array[i]);
					throw new InvalidMessageException() ;
				}
				Activation ac = (Activation) array[i];
				retObj.addActivation(ac);
			} else if (array[i] instanceof Deactivation) {
				if (epochOffset != null){
					debug.trace("klmapi", CLASS_NAME, "rekeyFilterAndFind",
							"bad input...rekey with offset AND these attributes..." + array[i]);
					throw new InvalidMessageException() ;
				}
				Deactivation o = (Deactivation) array[i];
				retObj.addDeactivation(o);
			} else if (array[i] instanceof ProcessStart) {
				if (epochOffset != null){
					debug.trace("klmapi", CLASS_NAME, "rekeyFilterAndFind",
							"bad input...rekey with offset AND these attributes..." + array[i]);
					throw new InvalidMessageException() ;
				}
				ProcessStart ps = (ProcessStart) array[i];
				retObj.addProcessStart(ps);
			} else if (array[i] instanceof ProtectStop) {
				if (epochOffset != null){
					debug.trace("klmapi", CLASS_NAME, "rekeyFilterAndFind",
							"bad input...rekey with offset AND these attributes..." + array[i]);
					throw new InvalidMessageException() ;
				}
				ProtectStop ps = (ProtectStop) array[i];
				retObj.addProtectStop(ps);
			} else {

				debug.trace("klmapi", CLASS_NAME, "rekeyFilterAndFind",
						"bad input...rekey with this illegal attribute..." + array[i].getAttributeName());
				throw new InvalidFieldException();

			}
		}
		return retObj;
	}

	/**
	 * Per field, the value from newOne wins and oldOne only fills gaps. A field that is null in
	 * both stays null.
	 */
	public static OkRekeyAttrs merge(OkRekeyAttrs newOne, OkRekeyAttrs oldOne) {
		OkRekeyAttrs results = new OkRekeyAttrs() ;

		Activation a = newOne.getActivation();
		if (a == null) {
			a = oldOne.getActivation();
		}
		Deactivation d = newOne.getDectivation();
		if (d == null) {
			d = oldOne.getDectivation();
		}
		ProcessStart p = newOne.getProcessStart();
		if (p == null) {
			p = oldOne.getProcessStart();
		}
		ProtectStop q = newOne.getProtectStop();
		if (q == null) {
			q = oldOne.getProtectStop();
		}

		results.addActivation(a);
		results.addDeactivation(d);
		results.addProcessStart(p);
		results.addProtectStop(q);

		return results;
	}


	public static void setDeltaRekey(KLMKey old, KLMKey newKey, long newTimeC, long offset) throws KLMException {

		// An offset rekey needs the old ActivationDate as its anchor. Without one, the request
		// fails with IllegalOperationException before the new key is touched.
		Activation a = old.getActivation();
		if (a == null) {

			debug.trace("klmapi", CLASS_NAME, "setDeltaRekey",
					"bad input...rekey with offset, but original key did NOT have an ActivationDate");
			throw new IllegalOperationException() ;
		}
		AttributeDate.AttributeDateValue dt = (AttributeDate.AttributeDateValue)  a.getValue();
		long oldTimeA = dt.getDate().getTime();


		// Initial and OriginalCreation both take newTimeC itself; only the activation date gets
		// the offset added.
		long oldTimeC = newTimeC;
		newKey.setInitial(new Initial (new Date(oldTimeC)));
		newKey.setOriginalCreation(new OriginalCreation(new Date(oldTimeC)));

		// Worked example in milliseconds: old activation 1000, newTimeC 5000, offset 200. The new
		// activation is 5200 and delta is 4200. An old deactivation of 3000 becomes 7200, and an
		// old process start of 1500 becomes 5700, so the gaps between the dates are preserved.
		oldTimeC = newTimeC + offset;
		// shift the other dates by the same amount as the activation date
		long delta = oldTimeC - oldTimeA;
		newKey.setActivation(new Activation(new Date(oldTimeC)));
		ProcessStart ps = old.getProcessStart();
		if (ps != null) {
			dt = (AttributeDate.AttributeDateValue)  ps.getValue();
			oldTimeA = dt.getDate().getTime() + delta;
			newKey.setProcessStart(new ProcessStart(new Date(oldTimeA)));
		}
		ProtectStop ps2 = old.getProtectStop();
		if (ps2 != null) {
			dt = (AttributeDate.AttributeDateValue)  ps2.getValue();
			oldTimeA = dt.getDate().getTime() + delta;
			newKey.setProtectStop(new ProtectStop(new Date(oldTimeA)));
		}
		Deactivation d = old.getDeactivation();
		if (d != null) {
			dt = (AttributeDate.AttributeDateValue)  d.getValue();
			oldTimeA = dt.getDate().getTime() + delta;
			newKey.setDeactivation(new Deactivation(new Date(oldTimeA)));
		}

	}

	public static void setDeltaRekey(KLMKey old, KLMKey newKey, OkRekeyAttrs thisone) throws KLMException {
		// For each date, the explicitly requested value wins and otherwise the old key's value is
		// used. The same attribute objects are set on newKey, and a date missing from both sources is
		// set to null.
		Activation a = thisone.getActivation();

		if (a == null) {
			a = old.getActivation();
		}
		newKey.setActivation(a);
		Deactivation d = thisone.getDectivation();
		if (d == null) {
			d = old.getDeactivation();
		}
		newKey.setDeactivation(d);
		ProcessStart ps = thisone.getProcessStart();
		if (ps == null) {
			ps = old.getProcessStart();
		}
		newKey.setProcessStart(ps);
		ProtectStop ps2 = thisone.getProtectStop() ;
		if (ps2 == null) {
			ps2 = old.getProtectStop();
		}
		newKey.setProtectStop(ps2);

	}

	static class SetAndList {

		TreeSet<String> thisTree = new TreeSet<String>();
		List<Attribute> thisList;

		SetAndList(Set<String> tree, List<Attribute> list) {
			// The inputs are copied, so later changes to the caller's set or list do not affect
			// this holder. getSet and getTreeSet return the same live TreeSet, which keeps
			// attribute names in sorted order.
			thisTree.addAll(tree);
			thisList = new ArrayList<Attribute>();
			thisList.addAll(list);
		}
		Set<String> getSet() {
			return thisTree;
		}

		TreeSet<String> getTreeSet() {
			return thisTree;
		}
		List<Attribute> getList() {
			return thisList;
		}

	}

	/**
	 * combineTemplatesAttrs(templateNames, attributes)
	 * returns a Set (Treeset) and List
	 *
	 */
	public SetAndList combineTemplatesAttrs(Name[] templateNames, Attribute[] attributes)
	throws ItemNotFoundException , TklmDataStoreException  {

		final String METHOD = "combineTemplatesAttrs(Name[], Attribute[])";
				TreeSet<String> newTree = new TreeSet<String>();
				List<Attribute> newList = new ArrayList<Attribute>();

				KMIPObject retO = null ;

				if (templateNames != null) {
					for (int i = 0; i < templateNames.length; i++) {
						KMIPObject thisObj = null ;
						try {
							thisObj = this.getKMIPDataStore().getTemplate(templateNames[i]);
							debug.trace("klmapi", CLASS_NAME, METHOD, "template looks like " + thisObj);
						} catch (ObjectDoesNotExistException odn) {
							// This maps a missing template to ItemNotFoundException. Any other
							// KLMException is only traced and leaves thisObj null, and the null
							// check below turns that case into the same ItemNotFoundException.
							throw new ItemNotFoundException(
									"CTGKM1503E", new Object[] {templateNames[i]})  ;
						} catch (KLMException k) {
							debug.trace("klmapi", CLASS_NAME, METHOD, k);
						}
						if (thisObj == null) {
							throw new ItemNotFoundException(
									"CTGKM1503E", new Object[] {templateNames[i]})  ;
						}
						// we merge.....
						if (retO != null) {
							retO.merge(thisObj);
						} else {
							// Templates are folded together in array order. The object returned
							// for the first template becomes the accumulator that the later ones
							// are merged into.
							retO = thisObj;
						}
					}
				}
				KMIPObject retO1 = new KMIPObject();
				if (retO != null) {
					Set<Entry<Integer,Attribute>> sab = retO.getAttributeMap().entrySet();	 // Attribute
					for (Iterator<Entry<Integer,Attribute>> iter = sab.iterator();iter.hasNext();){
						Entry<Integer,Attribute> _curr =  iter.next();
						Attribute  _attr = (Attribute) _curr.getValue();
						// Identity and lifecycle attributes, including Name, are never taken from
						// a template. Only the remaining template attributes are copied into
						// retO1.
						if ( 	(_attr.getAttributeName().equals(Types.UNIQUE_IDENTIFIER.getName())) ||
								(_attr.getAttributeName().equals(Types.NAME.getName())) ||
								(_attr.getAttributeName().equals(Types.OBJECT_TYPE.getName())) ||
								(_attr.getAttributeName().equals(Types.STATE.getName())) ||
								(_attr.getAttributeName().equals(Types.INITIAL_DATE.getName())) ||
								(_attr.getAttributeName().equals(Types.ORIGINAL_CREATION_DATE.getName())) ||
								(_attr.getAttributeName().equals(Types.ARCHIVE_DATE.getName())) ||
								(_attr.getAttributeName().equals(Types.KEY_VALUE_LOCATION.getName())) ||
								(_attr.getAttributeName().equals(Types.LAST_CHANGED_DATE.getName())) 
								) {  // not a template based attribute. should not be set
							continue;  // for template: these are illegal
						} else {
							retO1.merge(new Attribute[] { _attr });
						}
					}
				}
				debug.trace("klmapi", CLASS_NAME, METHOD, "merged templates to " + retO1);
				if (attributes != null) {
					// Request attributes are merged after the template attributes, so they are
					// applied on top of what the templates supplied.
					retO1.merge(attributes);
				}

				debug.trace("klmapi", CLASS_NAME, METHOD, "merged templates and attributes to " + retO1);


				Set<Entry<Integer,Attribute>> sab = retO1.getAttributeMap().entrySet();	 // Attribute
	    		
	    		for (Iterator<Entry<Integer,Attribute>> iter = sab.iterator();iter.hasNext();){
		    		Entry<Integer,Attribute> _curr =  iter.next();
		    		Attribute  _attr = (Attribute) _curr.getValue();
		    		// This second filter omits NAME. Template Names were already dropped in the
		    		// first pass, so a Name that survives here can only have come from the request
		    		// attributes.
		    		if ((_attr.getAttributeName().equals(Types.UNIQUE_IDENTIFIER.getName())) ||
		    				(_attr.getAttributeName().equals(Types.OBJECT_TYPE.getName())) ||
		    				(_attr.getAttributeName().equals(Types.STATE.getName())) ||
		    				(_attr.getAttributeName().equals(Types.INITIAL_DATE.getName())) ||
		    				(_attr.getAttributeName().equals(Types.ORIGINAL_CREATION_DATE.getName())) ||
		    				(_attr.getAttributeName().equals(Types.ARCHIVE_DATE.getName())) ||
		    				(_attr.getAttributeName().equals(Types.KEY_VALUE_LOCATION.getName())) ||
		    				(_attr.getAttributeName().equals(Types.LAST_CHANGED_DATE.getName()))
		    				) {  // not a template based attribute. should not be set
		    			continue;
		    		} else {
		    			newTree.add(_attr.getAttributeName());
		    			newList.add(_attr);
		    		}

	    		}

				return new SetAndList(newTree, newList);


			}
	/**
	 * chooseAnAlias utility
	 * @param name the optional Name object for specifying name. May be null
	 * @param credentials the session credentials (for autogenerating the alias)
	 * @param store the KLMKeyStore
	 * @return alias (non-null); a generated alias if there is no Name or the given name is already in use
	 * @throws {@link InvalidFieldException} if no alias found
	 */

	public static String chooseAnAlias(Name name, KLMUserSession credentials, KLMKeyStore store) throws KLMException {
		final String METHOD = "chooseAnAlias";

				String thisName = null;
				DuplicateNameException foundDuplicateNameException = null;
				if (name != null) {
					// Only the first indexed value of the Name is used as the alias.
					IndexedAttributeValue indexedValue = (IndexedAttributeValue) name.getIterator().next();
					Name.NameValue nv = (Name.NameValue)  indexedValue.getAVI();
					thisName = nv.getName();
					KLMKey[] exist2 = getDataStore().lookupKeyByAlias(thisName, store.getKeyStoreName());
					boolean exists2 = (exist2!=null && exist2.length>0);
					if (exists2) {
						debug.trace("klmapi", CLASS_NAME, METHOD, "alias from Name " + thisName + " in use already");
						// A Name already in use is audited as a failure, and an alias is then
						// generated instead of failing the request.
						foundDuplicateNameException = createDNEAndAudit(APIUtil.class, thisName, store);
						thisName = null;
					}
				}

				if (thisName != null) {
						return thisName;
					}
				// there was no Name, or the Name was in use: generate a new alias
				KLMKey[] exist2;
				boolean exists2;
				// Generated aliases are retried until one is unused, and every collision is
				// audited.
				do {
					thisName = AliasHelper.klmUserSessionToKeyAlias(credentials, null);

					exist2 = getDataStore().lookupKeyByAlias(thisName, store.getKeyStoreName());
					exists2 = (exist2!=null && exist2.length>0);	
					if (exists2) {
						debug.trace("klmapi", CLASS_NAME, METHOD, "random alias " + thisName + " in use already");
						DuplicateNameException dExc = createDNEAndAudit(APIUtil.class, thisName, store);
						if (foundDuplicateNameException == null) {
							foundDuplicateNameException = dExc;
						}
					}
				} while (exists2);

				if (thisName == null) {
					throw new InvalidFieldException(foundDuplicateNameException.getMessageID() , foundDuplicateNameException.getTokens() );
				}
				return thisName;
			}

	/**
	 * Creates a DuplicateNameException for the given alias and audits the failure
	 * @return the created exception
	 */
	public static DuplicateNameException createDNEAndAudit(Object theSubj, String thisName, KLMKeyStore store) {
		DuplicateNameException x = new DuplicateNameException();
		x.setObjectName (thisName);
		x.setObjectType (new KLMException("CTGKM0733I").getLocalizedMessage() );
		// The failure is audited as "addKeyStoreEntry" for the given store; the exception is
		// returned to the caller, not thrown.
		APIUtil.auditKeyMgmtEventFailure(theSubj, "addKeyStoreEntry", thisName, store.getKeyStoreName(), x);
		return x;
	}



	/**
	 * A way to batch generate keys ... with the same algorithm and keysize
	 * @param n Number of keys to generate. should not be 0 but can be
	 * @param alg
	 * @param keysz
	 * @return array of keys
	 * @throws KLMException
	 */
	public static SecretKey[] doGenBatchSecretKey(int  n, String alg,
									int keysz, KLMKeyStore keyStore) throws KLMException{
		Crypto srv = new Crypto(keyStore);
		// All n keys share the same algorithm and key size and are generated with the given
		// keystore.
		SecretKey [] array = srv.generateSecretKeys(alg, keysz, n);
		return array;

	}


	public static void recordDigest(Key public1OrSecret, byte[] rawhash, KMIPObject aK, ArrayList<Attribute> attributes, KLMKeyStore keyStore) throws KLMException {

		Key newRawK = public1OrSecret;
		// When rawhash is given, the SHA-256 digest is computed over those bytes wrapped as a raw
		// key instead of over public1OrSecret.
		if (rawhash != null) {
			newRawK = new RawSecretKey(rawhash);
		}
		Crypto crypto = new Crypto(keyStore);
		byte[] hash = crypto.computeDigest(newRawK, HashAlgorithmType.SHA256.name());
		// A format is derived only when none is set and the object type is known. SECRET_DATA is
		// always OPAQUE. Other types get PKCS8, X509 or RAW from the class of the key, and only
		// when aK is a KLMKey and a key was given.
		if ( (aK.getKeyFormat() == null) && (aK.getObjectType() != null)) {
			if (aK.getObjectType().getObjectType() == ObjectType.ObjectTypes.SECRET_DATA) {
				aK.setKeyFormat(KeyFormat.OPAQUE);
			} else {
				if ( (aK instanceof KLMKey) && (public1OrSecret != null)) {
					if (public1OrSecret instanceof PrivateKey) {
						aK.setKeyFormat(KeyFormat.PKCS8);
					} else if (public1OrSecret instanceof PublicKey) {
						aK.setKeyFormat(KeyFormat.X509);
					} else {
						aK.setKeyFormat(KeyFormat.RAW);
					}
				}

			}
		}

		KeyFormat whichFormat = aK.getKeyFormat();
		// With no format known, the digest records the ordinal of KeyFormat.UNUSED.
		if (whichFormat == null) {
			whichFormat = KeyFormat.UNUSED;
		}
		Digest dg = new Digest(HashAlgorithmType.SHA256.name(), hash, whichFormat.ordinal());
		aK.addDigest(dg);
		if (attributes != null) {
			// A separate Digest instance is created for attributes, so aK and the list never share
			// one object.
			attributes.add(new Digest(HashAlgorithmType.SHA256.name(), hash, whichFormat.ordinal()));
		}
	}

	/**
	 * Sets the key format of aK from the type of the given secret key
	 * @param public1OrSecret a Key object with encoding
	 * @param aK the key whose format is set
	 * @raises KLMException . You may wish to parse the error
	 */
	public static void recordFormat(Key public1OrSecret, KLMKey aK) throws KLMException {
		KeyFormat whichFormat = KeyFormat.UNUSED;
		// Only secret keys get a format here. The specific key classes are tested before
		// getFormat, so they take precedence over a "RAW" encoding report. For anything else aK
		// keeps its current format.
		if (public1OrSecret instanceof SecretKey) {
			if (public1OrSecret instanceof OpaqueSecretKey) {
				whichFormat = KeyFormat.OPAQUE;
				} else if (public1OrSecret instanceof SecretDataSecretKey) {
					whichFormat = KeyFormat.OPAQUE;
				} else if (public1OrSecret instanceof TransparentSecretKey) {
					whichFormat  =  KeyFormat.TRANSPARENT_SYMMETRIC;
				} else if ("RAW".equalsIgnoreCase(public1OrSecret.getFormat())){

					whichFormat = KeyFormat.RAW;
				}
		}
		if (whichFormat != KeyFormat.UNUSED) {
			aK.setKeyFormat(whichFormat);
		}
	}

}
