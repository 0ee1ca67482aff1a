/*
 * Validates and applies changes to the server's global configuration and to per-device-type
 * attributes, and keeps key rollovers as scheduler tasks. Global entries are read through the
 * static Config and written through KSConfigInterface while holding backupRestoreReadLock and
 * configWriteLock. Device-type attributes go to the DataStoreLocal while holding deviceWriteLock.
 * The session-taking entry points check permission with the AuthorizationService first. Updates
 * made with update set to true pass through validateConfigParamValue, whose switch picks a per-key
 * check from the index that ConfigParams.paramNames gives the key. Outcomes are recorded as
 * configuration_management audit events, and many interface operations only throw CTGKM0600E.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.ConfigMgmt_Event;
import com.ibm.tklm.common.audit.SecurityEventHandlerSpi;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMConfigException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.ksinterface.KSConfigInterface;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMKeyRollOver;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMLicenseInfo;
import com.ibm.tklm.common.vobjects.KLMSchedulerTask;
import com.ibm.tklm.common.vobjects.KLMSchedulerTaskStatus;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMConfig;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.ConfigServiceSpi;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Both statics below are filled by the first constructor that finds config unset, and every later
 * instance shares them.
 */
public class ConfigServiceImpl extends ConfigServiceSpi
{
	
	/**
	 * Implementation class name handed to Config.getInstance on first construction.
	 */
	private static final String CONFIG_IMPL_CLASS = "com.ibm.tklm.common.config.ConfigImpl";

	//Status codes returned by updateConfig method of KSConfigInterface.

	final int KSCONFIG_STATUS_FAIL              = 1 ;
	/**
	 * Status 1 from updateConfiguration or deleteConfiguration becomes a thrown exception. Status
	 * 2 still counts as success, and the public updateConfig reports it by returning true.
	 */
	final int KSCONFIG_STATUS_RESTART_APP       = 2 ;
	
	/**
	 * deleteConfiguration returns this for a default property, and deleteConfigEntry answers it
	 * with CTGKM0555E.
	 */
	public static final int KSCONFIG_STATUS_NO_DELETE_DEFAULT_PROP = 3 ;

	private static Config config = null;
	/**
	 * Fetched only in the same first-time branch as config. If Config init throws first, this
	 * stays null and updates end with status KSCONFIG_STATUS_FAIL.
	 */
	private static KSConfigInterface ksConfig = null;
	private static final String CLASS_NAME = ConfigServiceImpl.class.getName();
	/**
	 * Config key that validateProperties reads. Only the text "true", in any case, turns on the
	 * validity-period check for drive certificates.
	 */
	private static final String CERTVALIDATE = "cert.valiDATE";
	private static KMSDebug debug = APIUtil.getDebug();
	/**
	 * May be null. Both audit helpers then return without recording anything.
	 */
	private static Audit audit = APIUtil.getAudit();
	/**
	 * Permission checks in the public operations go through this object.
	 */
	private AuthorizationService authService;
	private DataStoreLocal dataStore;
	/**
	 * Config and KSConfigInterface failures are only traced and audited as a "register" failure,
	 * so construction goes on. A data store failure is rethrown and construction fails.
	 */
	public ConfigServiceImpl() throws KLMException {

		if (config == null) {
			try {
				// getInstance must come before init. Once the field is non-null, later
				// constructors skip this whole block.
				config = Config.getInstance(CONFIG_IMPL_CLASS);
				config.init();
				if (ksConfig == null) {
					ksConfig = KSConfigInterface.getInstance();
				}
			} catch (KLMException ex) {
				trace(Level.WARNING, CLASS_NAME, "ctor Exception: " + ex.getMessage(), ex);
				auditFailure("register", CLASS_NAME, ex);
			}
		}
		try {
			try {
				// A failure here is printed and swallowed, so the service is still built.
				this.authService = ServiceFactory.getAuthorizationService();
			} catch (Exception e) {
				e.printStackTrace();
			}
			dataStore = APIUtil.getDataStore();
		} catch (KLMException ex) {
			debug.trace("klmapi", CLASS_NAME, "ConfigServiceImpl()", ex);
			throw ex;
		}
	}

	/**
	 * Hands back the value's toString() or null, never the raw object, which lets callers cast the
	 * result to String. The trace masks secrets through getNonPasswordValue.
	 */
	public Object getAttributeValue(String key) throws KLMConfigException {

		try {
			Object value = config.get(key);

			trace(Level.FINE, "getAttributeValue", key + " = " +
					getNonPasswordValue(key, value));

			return value == null ? null : value.toString();
		} catch (KLMException ex) {
			trace(Level.FINE, "getAttributeValue", "Config.get(\"" + key +
					"\") error: \n" + ex.getMessage());
			auditFailure("retrieve", "getAttributeValue", ex);
			// A message ID from below is kept, with its tokens. Only an exception without one
			// becomes CTGKM0602E with the key as token.
			if (ex.getMessageID() != null) {
				trace(Level.WARNING, "getAttributeValue(String)", "internal " + "exception has message ID");
			    throw new KLMConfigException(ex.getMessageID(), ex.getTokens());
			}
			throw new KLMConfigException("CTGKM0602E", new Object[]{key}, ex);
		}
	}
	/**
	 * validate cipher suite before we update the config
	 * 
	 * @param ciphersuite
	 * @throws Exception
	 */
	private void validateCipherSuite(String ciphersuite) throws Exception{
		// Builds a real SSLContext from the configured keystore's key and trust managers. It then
		// requires every listed suite to be among that context's default cipher suites, so a bad
		// keystore or protocol rejects the value even for JSSE_ALL.
		debug.entry("klmapi", "ConfigUpdateEntry", "validateCipherSuite");
		
		KeyManager[] km = null;
		TrustManager[] tm = null;
		try {

			debug.trace("klmapi", "ConfigUpdateEntry", "validateCipherSuite", "Loading key managers");
			KeyStoreLoader ksl = 
				KeyStoreLoader.getInstance();
			com.ibm.tklm.server.api.spi.impl.KeyStoreServiceImpl ksImpl = 
				new com.ibm.tklm.server.api.spi.impl.KeyStoreServiceImpl();
			// The keystore name is required. CTGKM3078E passes through the KLMConfigException
			// catch below unchanged.
			String keystoreName = (String)this.getAttributeValue("config.keystore.name");
			if (keystoreName == null) {
				throw new KLMConfigException("CTGKM3078E");
			}
			KLMKeyStore ks = ksImpl.getKeyStoreByName(keystoreName);
			// A null result is only traced, and init further down is then given null managers.
			km = ksl.loadKeyManagers("TapeKS", ks.getKeyStorePwd());
			if(km!=null){
				debug.trace("klmapi", "ConfigUpdateEntry", "validateCipherSuite", "found key managers");
			}
			else{
				debug.trace("klmapi", "ConfigUpdateEntry", "validateCipherSuite", "ERROR key managers cann not be loaded");
			}

			debug.trace("klmapi", "ConfigUpdateEntry", "validateCipherSuite", "Loading trust managers");
			tm = ksl.loadTrustManagers("TapeKS");
			if(tm!=null){
				debug.trace("klmapi", "ConfigUpdateEntry", "validateCipherSuite", "found trust managers");
			}
			else{
				debug.trace("klmapi", "ConfigUpdateEntry", "validateCipherSuite", "trust managers cannot be loaded");
			}
			
		} catch (KLMConfigException ce){
			throw ce; 
		}catch (KLMException ex) {
			debug.trace("klmapi", "ConfigUpdateEntry", "init", ex);
			throw new KLMConfigException(ex.getMessageID());
		}
		
		SSLContext sslContext = null;
		// Only "SSL" or "TLS", in any case, is used as the protocol as written. Null or anything
		// else, "SSL_TLS" and "TLSv1.2" included, falls back to "SSL_TLS".
		String sslproperty = (String)this.getAttributeValue("TransportListener.ssl.protocols");
		if ( sslproperty == null ) {
			sslproperty = "SSL_TLS";
		}else{
			if ( sslproperty.equalsIgnoreCase("SSL") || sslproperty.equalsIgnoreCase("TLS") ) {
				
			}else{
				sslproperty = "SSL_TLS";
			}
		}
		try {			
			// Any failure to get or initialise the context from the named JSSE provider becomes
			// CTGKM3080E.
			sslContext = SSLContext.getInstance(sslproperty, "IBMJSSE2");
			sslContext.init(km, tm, null);
			
		}catch(Exception e){
			debug.trace("klmapi", "ConfigServiceImpl", "validateCipherSuite", e);
			throw new KLMConfigException("CTGKM3080E");
		}
		
		StringTokenizer st = null;
		String delimiter = ",";
		
		// Skips the per-suite comparison entirely. The checks above have still run.
		if(ciphersuite.equalsIgnoreCase("JSSE_ALL")){
			//this is JSSE_ALL, no need to check
			debug.exit("klmapi", "ConfigUpdateEntry", "validateCipherSuite");
			return;
		}
		
		// ";" is the separator only when it appears after the first character, otherwise ",". So
		// "A;B,C" splits into "A" and "B,C", and "B,C" then has to match as one suite name.
		if(ciphersuite.indexOf(";")>0){
			delimiter = ";";
		}
		st = new StringTokenizer(ciphersuite, delimiter);
		// The tokens are counted first so that the array is exactly as long as the list.
		String[] ciphersuites = new String[st.countTokens()];
		int i = 0;
		while(st.hasMoreTokens()) {
			ciphersuites[i++] = st.nextToken();
		}

		
		int ciphCount = 0;

		String[] defaultCipherSuites = sslContext.getSocketFactory().getDefaultCipherSuites();
        
        for(int decount=0; decount<ciphersuites.length;decount++){
        	//loop
        	boolean ciphFound = false;
        	String c = ciphersuites[decount];
    		// A requested name starting with TLS is compared in its SSL form. For example
    		// "TLS_RSA_WITH_AES_128_CBC_SHA" is looked up as "SSL_RSA_WITH_AES_128_CBC_SHA", and
    		// the comparison ignores case.
    		if (c.startsWith("TLS")) {
    			// replace TLS Strings by SSL
    			// in order to validate SSL/TLS cipher suites
    			// by accepting both
    			c = "SSL" + c.substring(3);
    		}
        	// The loop stops at the first hit, so each requested suite adds at most one to
        	// ciphCount.
        	for(int cfcount = 0; cfcount<defaultCipherSuites.length && !ciphFound;cfcount++){
        		if (c.equalsIgnoreCase(defaultCipherSuites[cfcount])){
        			ciphFound = true;
        			ciphCount++;
        			debug.trace("klmapi", "ConfigUpdateEntry", "validateCipherSuite", "cipher suite match!");
        		}
        	}

        	
        }
		// Every token must have matched. For "A,B" where only A is a default suite, ciphCount is 1
		// against a length of 2, so CTGKM3081E is thrown with the whole input as token.
		if(ciphCount!=ciphersuites.length){
			debug.trace("klmapi", "ConfigUpdateEntry", "validateCipherSuite", "One or more cipher suites did not match");
			throw new KLMConfigException("CTGKM3081E", new Object[]{ciphersuite});
		}
        	
        
		
		debug.exit("klmapi", "ConfigUpdateEntry", "validateCipherSuite");
		
	}
	
	/**
	 * Accepts a single "success" or "failure", or a list of them in any case. For example
	 * "success;failure" passes, while "success,oops" fails on "oops".
	 */
	private void validateSuccessFailure(String ParamaterName, String ParameterValue) throws KLMConfigException{
		if(ParameterValue.equalsIgnoreCase("success") == true||
				ParameterValue.equalsIgnoreCase("failure")==true){
			//this is success or failure, no need to check
			return;
		}
		StringTokenizer st = null;

		if(ParameterValue.indexOf(';')>0){
			st = new StringTokenizer(ParameterValue, ";");
		}else if(ParameterValue.indexOf(',')>0){
			st = new StringTokenizer(ParameterValue, ",");
		}
		// A single value other than success or failure has no separator past position 0, and
		// neither does a value such as ";success". It ends here with CTGKM3077E.
		if(st == null){
			throw new KLMConfigException("CTGKM3077E",  new Object[]{ParamaterName});
		}
		while(st.hasMoreElements()){
			String stvalue = st.nextToken();
			debug.trace("klmapi", "ConfigUpdateEntry", "validateSuccessFailure","a token is " + stvalue);
			if(stvalue.equalsIgnoreCase("success")==false &&
					stvalue.equalsIgnoreCase("failure")==false){
				throw new KLMConfigException("CTGKM3077E", new Object[]{ParamaterName});
			}
		}	
	}

	/**
	 * Could be comma or semi-colon separated
	 * or one single string.
	 * 
	 * @param PropertyValue
	 * @throws KLMConfigException
	 */
	private void validateEventTypes(String PropertyValue) throws KLMConfigException {
		
		// Lowercasing first makes every comparison case-insensitive. It also means error tokens
		// are reported in lower case.
		String value =  PropertyValue.toLowerCase();
		
		//If there are more than one items, then you can not have none
		StringTokenizer st = null;
		if(value.indexOf(';')>0){
			st = new StringTokenizer(value, ";");
		}else if(value.indexOf(',')>0){
			st = new StringTokenizer(value, ",");
		}
		
		if(st!=null){
			//There are more than one item
			int count = st.countTokens();
			while(st.hasMoreElements()){
				String stvalue = st.nextToken();
				debug.trace("klmapi", "ConfigUpdateEntry", "validateEventTypes","a token is " + stvalue);
				if(stvalue.equals("authentication")||
						stvalue.equals("all")||
						stvalue.equals("authorization")||
						stvalue.equals("runtime")||
						stvalue.equals("audit_management")||
						stvalue.equals("configuration_management")||
						stvalue.equals("resource_management")||
						stvalue.equals("key_management")||
						stvalue.equals("authorization_terminate")){
					
					//this is a valid value
				}else if(stvalue.equals("none")){
					//can not have it return error
					if(count>1){
						throw new KLMConfigException("CTGKM3076E", new Object[]{value});
					}
					//this is a valid value
				}else{
					throw new KLMConfigException("CTGKM3076E",  new Object[]{stvalue});
				}
			}	
		}else{
			// Without a separator the whole value must be one of the ten names. "none" is accepted
			// here.
			if(!value.equals("authentication")&&
					!value.equals("all")&&
					!value.equals("authorization")&&
					!value.equals("runtime")&&
					!value.equals("audit_management")&&
					!value.equals("configuration_management")&&
					!value.equals("resource_management")&&
					!value.equals("key_management")&&
					!value.equals("none")&&
					!value.equals("authorization_terminate")){
				throw new KLMConfigException("CTGKM3076E", new Object[]{value});
			}
		}
	}
	/**
	 * validate the audit class
	 */
	private void validateAuditClass(String PropertyValue) throws KLMConfigException {
		// The class must load by name (else CTGKM3073E) and build through its no-argument
		// constructor (else CTGKM3074E). The result must be a SecurityEventHandlerSpi (else
		// CTGKM3075E). The instance is made only for the check, so its constructor runs during
		// validation.
		Class defaultauditClass = null;
		try{
			defaultauditClass = java.lang.Class.forName(PropertyValue);
		}catch(ClassNotFoundException cnfe){
			throw new KLMConfigException("CTGKM3073E", new Object[]{PropertyValue});
		}
		
		Object handler;
		try {
			handler = defaultauditClass.newInstance();
		} catch (InstantiationException ie) {
			throw new KLMConfigException("CTGKM3074E", new Object[]{PropertyValue});
		} catch (IllegalAccessException iae) {
			throw new KLMConfigException("CTGKM3074E", new Object[]{PropertyValue});
		}
		
		if (handler instanceof SecurityEventHandlerSpi == false) {
			throw new KLMConfigException("CTGKM3075E", new Object[]{PropertyValue});
		}
		
	}
	/**
	 * Checks that a log file can be placed under TKLMUtil.TKLM_ROOT, creating directories on the
	 * way. KLMConfigException keeps its ID; any other failure becomes CTGKM3069E.
	 */
	private void validateFileName(String PropertyValue) throws KLMConfigException{
		debug.entry("klmapi", "ConfigUpdateEntry", "validateFileName");
		
		try{
			String fileName = PropertyValue;
			// A leading "/" is removed so the path is always treated as relative. For example
			// "/logs/audit.log" becomes "logs/audit.log".
			if ( fileName.indexOf("/") == 0) {
				fileName = fileName.substring(1);
				debug.trace("klmapi", "ConfigUpdateEntry", "validateFileName", "audit fileName=" + fileName);
			}
			File dir;			
			
			// This File is resolved against the process working directory, not TKLM_ROOT. Its
			// missing parent is created there.
			File f = new File(fileName);
			if(!f.exists()) {//Check if the file already exist
				debug.trace("klmapi", "ConfigUpdateEntry", "validateFileName", "file does not exist" + fileName);
				//create the parent directory for the file if not already available
				File parent = f.getParentFile();
				if(parent!=null && !parent.exists()){
					debug.trace("klmapi", "ConfigUpdateEntry", "validateFileName", "parent does not exist " + parent);
					parent.mkdirs();					
				}
			}
		
			String parentPath = f.getParent();
			String fileNameOnly = f.getName();
			dir = null;
			// For "logs/audit.log" the directory becomes TKLM_ROOT + "/logs". A name with no
			// parent, such as "audit.log", uses TKLM_ROOT itself.
			if (parentPath != null) {
				parentPath = TKLMUtil.TKLM_ROOT + "/" + parentPath;
				dir = new File(parentPath);
				if (!dir.exists()) {
					boolean created = dir.mkdirs();
					if (!created) {
						// This is a plain KLMException, so the generic catch below reports it as
						// CTGKM3069E.
						throw new KLMException("CTGKM3067E", new Object[]{dir});
					}
				}
			} else {
				parentPath = TKLMUtil.TKLM_ROOT;
				dir = new File(parentPath);
			}

			// When the file is missing it is created and then deleted again, which proves the
			// location is writable without leaving a file behind. An existing directory of that
			// name is refused.
			File alogFile = new File(dir, fileNameOnly);
	
			if(!alogFile.exists()) {//Check if the file already exist
				boolean couldCreateFile = false;
				try {
					couldCreateFile = alogFile.createNewFile();
				} catch (Exception e) {
					debug.trace("klmapi", "ConfigUpdateEntry", "validateFileName", e);
					throw new KLMConfigException("CTGKM3068E", new Object[]{f.getAbsolutePath()});
				}

				if (!couldCreateFile) {
					throw new KLMConfigException("CTGKM3068E", new Object[]{f.getAbsolutePath()});
				}

				boolean deleted = alogFile.delete();
				debug.trace("klmapi", "ConfigUpdateEntry", "validateFileName", "delete the file?" + deleted);
			} else if (alogFile.isDirectory()) {
				// file already exists, but it is a directory
				debug.trace("klmapi", "ConfigUpdateEntry", "validateFileName", "config file should not be a directory.");
				throw new KLMConfigException("CTGKM3068E", new Object[]{alogFile.getAbsolutePath()});
			}
		}catch (KLMConfigException ce){
			debug.trace("klmapi", "ConfigUpdateEntry", "validateFileName", ce);
			throw ce;
		} catch (Exception ke) {
			debug.trace("klmapi", "ConfigUpdateEntry", "validateFileName", ke);
			throw new KLMConfigException("CTGKM3069E");
		}
		
		debug.exit("klmapi", "ConfigUpdateEntry", "validateFileName");
	}

	/**
	 * Errors from building the service or reading the keystore name are only traced, so they
	 * surface as CTGKM3071E. A failed search likewise surfaces as CTGKM0567E. The certificate must
	 * belong to the given device type or be CONFLICTED, and must not be past its deactivation
	 * date.
	 */
	private void validateCert(String alias, int devicetype) throws KLMConfigException{
		String keystorename = null;
		CertificateOperationServiceImpl impl = null;
		try{
			impl = new CertificateOperationServiceImpl();
			keystorename = (String)this.getAttributeValue("config.keystore.name");
		}catch(KLMException re){
			debug.trace("klmapi", "ConfigServiceImpl", "validateCert", re);
		}
		if(keystorename == null){
			throw new KLMConfigException("CTGKM3071E");
		}
		KLMKeyStore kstore = new KLMKeyStore();
		kstore.setKeyStoreName(keystorename);
		KLMCertificate cert = null;
		try{
			cert = impl.searchCertificate(alias,kstore);
		}catch(KLMException klme){
			debug.trace("klmapi", "ConfigServiceImpl", "validateCert", klme);
		}
		if(cert==null){
			throw new KLMConfigException("CTGKM0567E", new Object[]{alias});
		}
		// CONFLICTED certificates are accepted for any device type.
		if(cert.getDeviceType()==KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal() ||
				cert.getDeviceType() == devicetype){
			//no need to do this
		}else{
			throw new KLMConfigException("CTGKM3072E");
		}
		
		if(cert.getDeactivationDate().before(new Date())){
			throw new KLMConfigException("CTGKM3098E");
		}
		
	}

	/**
	 * validate the properties configured
	 * 
	 * @param propertyName
	 * @param propertyValue
	 * @throws KLMException
	 */
	private void validateProperties(int deviceType, String propertyName, String propertyValue) throws KLMException{
		if(propertyName.equalsIgnoreCase("symmetricKeySet")){
			KLMGroup group = new KLMGroup();
			group.setGroupName(propertyValue);
			Collection<KLMGroup> groupCollection = null;
			KLMGroup kGroup = null;

			// When the search returns a collection, its first element is used as the group.
			groupCollection = (Collection<KLMGroup>) APIUtil.getDataStore().searchGroups(group, true);
			if(groupCollection!=null){
				kGroup = groupCollection.iterator().next();
			}
			KLMKey key = new KLMKey();
			key.setAlias(propertyValue);
			key.setDeviceType(deviceType);
			
			Collection<KLMKey> keys = APIUtil.getDataStore().searchKeysMeta(key);

			// Neither a group nor a key of that name gives CTGKM1107E. A group of another device
			// type gives CTGKM1108E, and a key of another device type gives CTGKM1109E.
			if(kGroup==null&&keys.isEmpty()){
				throw new KLMException("CTGKM1107E",new Object[] {propertyName, propertyValue});
			}
			if((kGroup != null && kGroup.getDeviceType()!=deviceType)){
				throw new KLMException("CTGKM1108E", new Object[]{propertyName, propertyValue});
			}else if(!keys.isEmpty()){
				//There must be only one key
				KLMKey tempkey = keys.iterator().next();
				if(tempkey.getDeviceType()!=deviceType){
					throw new KLMException("CTGKM1109E", new Object[]{propertyName, propertyValue});
				}
			}
			
			//check that the group holds a key in a non-compromised state
			if(kGroup != null){
				String keyGrpId = kGroup.getUuid();
				debug.trace("klmapi", "ConfigServiceImpl", "validateProperties", "group uuid is " + keyGrpId);
				// A group needs at least one key (else CTGKM1137E), and one of them must be in a
				// non-compromised state (else CTGKM1301E).
				int keyCountInGrp = APIUtil.getDataStore().getKeyCountInGroup(keyGrpId, null);
				if (keyCountInGrp < 1) {
					debug.trace("klmapi", "ConfigServiceImpl", "validateProperties", "no keys in key group, error:CTGKM1137E");
					throw new KLMException("CTGKM1137E");
				}
				
				if (!APIUtil.getDataStore().isOneKeyInNonCompromisedState(keyGrpId, keyCountInGrp)) {
					throw new KLMException("CTGKM1301E", new Object[]{propertyValue});
				}
			}
		}else if(propertyName.equalsIgnoreCase("drive.default.alias1")||
				propertyName.equalsIgnoreCase("drive.default.alias2")){
			
			KLMCertificate cert = new KLMCertificate();
			
			debug.trace("klmapi", CLASS_NAME, "validateProperties", 
		    		"Alias name: " + propertyValue);
			cert.setAlias(propertyValue);
			
			debug.trace("klmapi", CLASS_NAME, "validateProperties", 
		    		"Device Type name: " + deviceType);
			cert.setDeviceType(deviceType);
			
			 // When the certificate carries a device-type list, APIUtil converts it before the
			 // data store search.
			 List<Integer> deviceTypes = cert.getDeviceTypes();
			
			if (deviceTypes != null) {
				List<Integer> devTypes = APIUtil.getDeviceTypeIntList(deviceTypes);
				cert.setDeviceTypes(devTypes);
			}
			
			Collection<KLMCertificate> certList = APIUtil.getDataStore().searchCertificatesMeta(cert);
			if(certList.isEmpty()){
				throw new KLMException("CTGKM1110E",new Object[]{propertyValue});
			}
			
			if ( !certList.isEmpty() ) {
				KLMCertificate certificate = certList.iterator().next();				
			    // UNKNOWN and CONFLICTED certificates are accepted for any device type. Otherwise
			    // the device type must equal the one being configured, or CTGKM1111E is thrown.
			    if (( certificate.getDeviceType() != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal() ) &&
			    		( certificate.getDeviceType() != KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal() ) &&
			    		( certificate.getDeviceType() != deviceType )) {
			    	throw new KLMException("CTGKM1111E", new Object[]{propertyName, propertyValue});			    	
			    }
			    
			    if(( certificate.getState() == KeyState.COMPROMISED ) ||
			    		( certificate.getState() == KeyState.DESTROYED_COMPROMISED ) ) {
				    throw new KLMException("CTGKM0933E", new Object[]{propertyValue});			    	
			    }
			    
			    String validate = (String)this.getAttributeValue(CERTVALIDATE);
				boolean validcert = "true".equalsIgnoreCase(validate);
				//Confirm cert is within its validity period when validation is on
				if(((new Date()).after(certificate.getDeactivationDate()) ||
					(new Date()).before(certificate.getActivationDate())) && validcert) {
						throw new KLMException("CTGKM1145E");
				}
			    
			    // The certificate is bound to the configuring device type and saved now. This
			    // happens before the caller stores the attribute, so it stays even if that store
			    // later fails.
			    if ( certificate.getDeviceType() == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal() ) {
			    	certificate.setDeviceType(dataStore.lookupDeviceType(deviceType).getInstanceId());
			    	APIUtil.updateCertificate(certificate.getUUID(), certificate);
			    }

			}
		
			
		}
	}

	/**
	 * Both trace helpers write to the "config" debug component under this class name.
	 */
	private static void trace(Level level, String function, String msg) {
		debug.trace("config", CLASS_NAME, function, msg);
	}

	private static void trace(Level level, String function, String msg, Throwable t) {
		debug.trace("config", CLASS_NAME, function, msg, t);
	}
	
	 // audit methods
    private void auditSuccess(String tag, String eventDetailedDesc)
    {
    	if(audit == null){
    		return;
    	}
        try {
            if (audit.isOn("configuration_management", "success")) {
        		ConfigMgmt_Event event = new ConfigMgmt_Event(this, tag, APIUtil.getCallerId(), true);
        		event.setAuditMsg(eventDetailedDesc);
        		audit.record(event);
            }
        } catch (KLMException e) {
        	trace(Level.FINE, "auditSuccess", "Error logging Audit Event: \n" +
                    e.getMessage(), e);
        }
    }
    
    /**
     * The exception's message becomes the audit text, or null when there is no exception. As with
     * success events, audit errors are only traced.
     */
    private void auditFailure(String tag, String eventDetailedDesc, Exception e)
    {
    	if(audit == null){
    		return;
    	}
    	try {
            if (audit.isOn("configuration_management", "failure")) {
        		ConfigMgmt_Event event = new ConfigMgmt_Event(this, tag, APIUtil.getCallerId(), false);
        		event.setAuditMsg(e != null ? e.getMessage() : null);
        		audit.record(event);
            }
        } catch (KLMException ex) {
        	trace(Level.FINE, "auditFailure", "Error logging Audit Event: \n" +
                    ex.getMessage(), ex);
        }
    }
    
    /**
     * Hides the value when the key contains "password" or ".pin" in any case. For example
     * "pkcs11.pin" shows as "******" while "config.keystore.name" shows its value; a null key
     * gives "".
     */
    private Object getNonPasswordValue(String key, Object value) {
		return key == null ? "" : 
			key.toLowerCase().indexOf("password") == -1 && 
			key.toLowerCase().indexOf(".pin") == -1 ? value : "******";
	}
    
    /**
     * Keys missing from ConfigParams.paramNames get -1 and go to the default branch, so they are
     * accepted unchecked. The caller has already trimmed the value.
     */
    private void validateConfigParamValue(String key, String value) throws Exception {
		
    	debug.entry("klmapi", "ConfigUpdateEntry", 
				"validateConfigParamValue");
		
		//Check whether the config data is acceptable.
		Integer tempi = (Integer)ConfigParams.paramNames.get(key);
		
		int keyInteger;
		if (tempi == null) {
			keyInteger = -1;
		} else {
			keyInteger = tempi.intValue();
		}
		
		// case values are the parameter indexes held in ConfigParams.paramNames
		switch(keyInteger) {
		
		// Audit event outcome: success or failure, alone or as a list.
		case 0:{
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "Audit_even_outcome");
			//If one is success or failure, then everything else must be success or failure
			//Check to see there is a comma in between values. It should be one or the other.
			this.validateSuccessFailure(key, value);
			break;
		}
		// Audit event queue maximum: a non-negative integer. "-1" and "abc" both give CTGKM3045E.
		// The KLMConfigException thrown inside the try is not a NumberFormatException, so it
		// passes the catch unchanged.
		case 1 :{
		    debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "Audit_eventQueue_max");
		    try {
				int propsInt = new Integer(value).intValue();
				if(propsInt<0){
					throw new KLMConfigException("CTGKM3045E");
				}
			}catch(NumberFormatException cnfe){
				//The input value is not a number
				throw new KLMConfigException("CTGKM3045E");
			}		
			break;
			}
		// Audit event types.
		case 2: {
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "Audit_event_types");
			this.validateEventTypes(value);
			break;
		}
		// Audit handler file name, checked for writability under TKLM_ROOT.
		case 3:{
			
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "Audit_handler_file_name");
			this.validateFileName(value);
			break;
		}
		// Audit handler class.
		case 4:{
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "Audit_handler_class");
			this.validateAuditClass(value);
			break;
		}
		// Audit file size: a non-negative integer, else CTGKM3046E.
		case 5:{
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "Audit_handler_file_size");
			try{
				int auditsize = new Integer(value).intValue();
				if(auditsize<0){
					throw new KLMConfigException("CTGKM3046E");
				}
			}catch(NumberFormatException nfe){
				//The value was not an integer
				throw new KLMConfigException("CTGKM3046E");
			}
			break;
		}
		// Audit file thread lifespan: a non-negative integer, else CTGKM3047E.
		case 6:{
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "Audit_handler_file_threadlifespan");
			try{
				int threadLifeSpan = new Integer(value).intValue();
				if(threadLifeSpan<0){
					throw new KLMConfigException("CTGKM3047E");
				}
			}catch(NumberFormatException nfe){
				//The value was not an integer
				throw new KLMConfigException("CTGKM3047E");
			}
			
			break;
		}
		// Audit file multithreads: "true" or "false" in any case.
		case 7:{
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "Audit_handler_file_multithreads");
			if(value.equalsIgnoreCase("true")||value.equalsIgnoreCase("false")){
				//this is a valid value
			}else{
				throw new KLMConfigException("CTGKM3048E");
			}
			break;
		}
		// Backup directory: any value is rejected with CTGKM3049E.
		case 8:{
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "tklm_backup_dir");
			//read only, this should not be changed
			throw new KLMConfigException("CTGKM3049E");
		}
		// Certificate validation flag: "true" or "false".
		case 9:{
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "cert_valiDATE");
			if(value.equalsIgnoreCase("true")||value.equalsIgnoreCase("false")){
				//valid value					
			}else{
				throw new KLMConfigException("CTGKM3050E");
			}
			break;
		}
		// Keystore name: always rejected here. The server sets it through updateConfig(key,
		// value), which skips validation.
		case 10:{
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "config_keystore_name");
			//read only, this should not be changed
			throw new KLMConfigException("CTGKM3051E");
		}
		// SSL certificate alias: must name a usable certificate of the SSL device type.
		case 11:{
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "config_keystore_ssl_certalias");
			
			//case does not matter for this parameter
			String alias = value.toLowerCase();
			// The alias is lowercased before the lookup.
			this.validateCert(alias, KLMDeviceType.DefaultDeviceType.SSL.ordinal());
			
			break;
		}
		case 12:{
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "disableDatabaseBackup");
			if(value.equalsIgnoreCase("true")||value.equalsIgnoreCase("false")){
				//valid value					
			}else{
				throw new KLMConfigException("CTGKM3052E");
			}
			break;
		}
		// FIPS: only "on" or "off", in any case. An accepted value is printed to standard output.
		case 13:{
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "fips");
			if(value.equalsIgnoreCase("on")||value.equalsIgnoreCase("off")){
				System.out.println("Value is :"+value);
				//valid value					
			}else{
				throw new KLMConfigException("CTGKM3053E");
			}
			
			break;
		}
		// Hardware protection for symmetric keys: "true" or "false".
		case 14:{
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", 
					"requireHardwareProtectionForSymmetricKeys");
			if(value.equalsIgnoreCase("true")||value.equalsIgnoreCase("false")){
				//valid value					
			}else{
				throw new KLMConfigException("CTGKM3054E");
			}

			break;
		}
		// Database backup directory: any value is rejected with CTGKM3055E.
		case 15:{
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "tklm_backup_db2_dir");
			//read only, this should not be changed
			throw new KLMConfigException("CTGKM3055E");
		}
		// PBE algorithm: only the one named algorithm is accepted, in any case.
		case 16:{
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "tklm_encryption_pbe_algorithm");
			if(value.equalsIgnoreCase("PBEWithMD5AndTripleDES")){
				
			}else{
				throw new KLMConfigException("CTGKM3056E");
			}
			break;
		}
		// Cipher suites. Any non-config exception from the check reaches updateConfig, which
		// reports CTGKM0601E.
		case 17:{
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "TransportListener_ssl_ciphersuites");
			this.validateCipherSuite(value);
			break;
		}
		// Client authentication: an integer from 0 to 2.
		case 18:{
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "TransportListener_ssl_clientauthentication");
			try{
				Integer testClientAuth = new Integer(value);
				if(testClientAuth.intValue()<0 ||
						testClientAuth.intValue()>2){
					throw new KLMConfigException("CTGKM3057E");
				}
			}catch(NumberFormatException nfe){
				//The value was not an integer
				throw new KLMConfigException("CTGKM3057E");
			}
			break;
		}
		// Transport SSL port: 1 to 65535 and not equal to the TCP port or the KMIP SSL port.
		case 19:{
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "TransportListener_ssl_port");
			try{
				Integer iport = new java.lang.Integer(Integer.parseInt(value));
				int portNumber = iport.intValue();
				if((portNumber < 1)||(portNumber > 65535)){
					//Invalid port #
					throw new KLMConfigException("CTGKM3058E");
				} else { // make sure not same as TCP port
					String tcpPortKey = "TransportListener.tcp.port";
					Object tcpPortValue = config.get(tcpPortKey);
					// The comparison is on the parsed number's string form. With the TCP port
					// stored as "443", an input of "0443" parses to 443 and is refused with
					// CTGKM3102E.
					if ( tcpPortValue != null && iport.toString().equals(tcpPortValue.toString())) {
						throw new KLMConfigException("CTGKM3102E", new Object[]{"TransportListener.ssl.port", tcpPortKey});
					}
					// make sure not same as KMIP ssl port
					String kmipPortKey = "KMIPListener.ssl.port";
					Object kmipPortValue = config.get(kmipPortKey);
					if ( kmipPortValue != null && iport.toString().equals(kmipPortValue.toString())) {
						throw new KLMConfigException("CTGKM3102E", new Object[]{"TransportListener.ssl.port", kmipPortKey});
					}
				}
			}catch(NumberFormatException nfe){
				//The input value is not a number
				throw new KLMConfigException("CTGKM3058E");
			}
			break;
		}
		// Transport protocol: "SSL_TLS", "SSL" or "TLS" in any case. validateCipherSuite maps
		// "SSL_TLS" to the same context protocol.
		case 20:{
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "TransportListener_ssl_protocols");
			if(value.equalsIgnoreCase("SSL_TLS")||
					value.equalsIgnoreCase("SSL")||
					value.equalsIgnoreCase("TLS")){
				//valid value
			}else{
				throw new KLMConfigException("CTGKM3059E");
			}
			break;
		}
		// Transport SSL timeout: 1 to 120, else CTGKM3060E.
		case 21:{
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "TransportListener_ssl_timeout");
			try{
				Integer timeout = new java.lang.Integer(Integer.parseInt(value));
				int iTimeout = timeout.intValue();
				if((iTimeout < 1)||(iTimeout > 120)){
					//Invalid	
					throw new KLMConfigException("CTGKM3060E");
				}
			}catch(NumberFormatException nfe){
				//The input value is not a number
				throw new KLMConfigException("CTGKM3060E");
			}
			break;
		}
		// Transport TCP port: 1 to 65535 and not equal to the transport SSL port or the KMIP SSL
		// port.
		case 22:{
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "TransportListener_tcp_port");
			try{
				Integer iport = new java.lang.Integer(Integer.parseInt(value));
				int portNumber = iport.intValue();
				if((portNumber < 1)||(portNumber > 65535)){
					//Invalid port #
					throw new KLMConfigException("CTGKM3061E");
				} else { // make sure not same as SSL port
					String sslPortKey = "TransportListener.ssl.port";
					Object sslPortValue = config.get(sslPortKey);
					if ( sslPortValue != null && iport.toString().equals(sslPortValue.toString())) {
						throw new KLMConfigException("CTGKM3102E", new Object[]{"TransportListener.tcp.port", sslPortKey});
					}
					// make sure not same as KMIP ssl port
					String kmipPortKey = "KMIPListener.ssl.port";
					Object kmipPortValue = config.get(kmipPortKey);
					if ( kmipPortValue != null && iport.toString().equals(kmipPortValue.toString())) {
						throw new KLMConfigException("CTGKM3102E", new Object[]{"TransportListener.tcp.port", kmipPortKey});
					}
				}
			}catch(NumberFormatException nfe){
				//The input value is not a number
				throw new KLMConfigException("CTGKM3061E");
			}
			break;
		}
		// Transport TCP timeout: 1 to 120, else CTGKM3062E.
		case 23:{
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "TransportListener_tcp_timeout");
			try{
				Integer timeout = new java.lang.Integer(Integer.parseInt(value));
				int iTimeout = timeout.intValue();
				if((iTimeout < 1)||(iTimeout > 120)){
					//Invalid	
					throw new KLMConfigException("CTGKM3062E");
				}
			}catch(NumberFormatException nfe){
				//The input value is not a number
				throw new KLMConfigException("CTGKM3062E");
			}
			break;
		}
		// Stop round-robin key groups: "true" or "false".
		case 24:{
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "stopRoundRobinKeyGrps");
			if(value.equalsIgnoreCase("true")||value.equalsIgnoreCase("false")){
				//valid value					
			}else{
				throw new KLMConfigException("CTGKM3063E");
			}
			break;
		}
		// Default labels flag: "true" or "false".
		case 25:{
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "useSKIDefaultLabels");
			if(value.equalsIgnoreCase("true")||value.equalsIgnoreCase("false")){
				//valid value					
			}else{
				throw new KLMConfigException("CTGKM3064E");
			}
			break;
		}
		// Compatibility flag: "true" or "false".
		case 26:{
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "zOSCompatibility");
			if(value.equalsIgnoreCase("true")||value.equalsIgnoreCase("false")){
				//valid value					
			}else{
				throw new KLMConfigException("CTGKM3065E");
			}
			break;
		}
		// Cache refresh interval: a positive integer; 0 and negatives give CTGKM3066E.
		case 27:{
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "pcache_refresh_interval");
			try{
				int propsnumber = new Integer(value).intValue();
				if(propsnumber<=0){
					//The input value <=0 is not allowed
					throw new KLMConfigException("CTGKM3066E");
				}
			}catch(NumberFormatException nef){
					
				//The input value is not a number
				throw new KLMConfigException("CTGKM3066E");
			}
			
			break;
		}
		// Debug output file, checked with the same file rules as the audit file.
		case 28: {
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "debug_output_file");
			this.validateFileName(value);
			break;
		}
		// Debug setting: either one key of ConfigParams.debugValues or a ";" or "," list of them.
		case 29: {
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "debug");
			// comma or semi-colon separated
			String valueTocompare = value.toLowerCase();
			// A whole value that is itself a debugValues key is accepted without tokenizing.
			Object valuetoCheck = ConfigParams.debugValues.get(valueTocompare);
			if(valuetoCheck!=null){
				//There is only one element
			}else{
				StringTokenizer st = null;
				if(valueTocompare.indexOf(';')>0){
					// List tokens come from the lowercased copy, so each token is matched
					// against the debugValues keys without regard to case. "none" is allowed only
					// alone.
					st = new StringTokenizer(valueTocompare, ";");
				}else if(valueTocompare.indexOf(',')>0){
					st = new StringTokenizer(valueTocompare, ",");
				}
				// A single unknown value without a separator ends here with CTGKM3070E. In a list,
				// "none" with other tokens is refused, for example "none,all".
				if(st!=null){
					int count = st.countTokens();
					while(st.hasMoreElements()){
						String stvalue = st.nextToken();
						debug.trace("klmapi", "ConfigUpdateEntry", "validateCofigParamValue","a token is " + stvalue);
						valuetoCheck = ConfigParams.debugValues.get(stvalue);
						if(valuetoCheck!=null){
							if(stvalue.equals("none")&&count>1){
								throw new KLMConfigException("CTGKM3070E");
							}
						}else{
							throw new KLMConfigException("CTGKM3070E");
						}
					}	
				}else{
					throw new KLMConfigException("CTGKM3070E");
				}
			}
			break;
		}
		// IKEv2 server certificate alias: a usable certificate of the SPIKE device type, looked up
		// by the lowercased alias.
		case 30: {
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "config.keystore.IKEV2SERVER.certalias");
			//case does not matter for this parameter
			String alias = value.toLowerCase();
			this.validateCert(alias, KLMDeviceType.DefaultDeviceType.SPIKE.ordinal());
			break;		
		}
		// Any value for this key is rejected with CTGKM3083E.
		case 31: {
			throw new KLMConfigException("CTGKM3083E");
		}
		// Number of keys: a positive integer, else CTGKM3084E.
		case 32: {
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "numberOfKeys");
			try {
				int i = new Integer(value).intValue();
				if ( i <= 0) {
					throw new KLMConfigException("CTGKM3084E");
				}
		
			} catch (NumberFormatException nef) {
				//The input value is not a valid number
				throw new KLMConfigException("CTGKM3084E");				
			}
			break;
		}
		// The provider class value only has to contain something other than digits.
		case 33: {
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "authorization.provider.class");
			// Values made only of digits are rejected. For example, "123" and "105" both
			// fail.
			if ( value.matches("[0-9]+") ) {
				throw new KLMConfigException("CTGKM0617E");
			}			
			break;
		}
		// SA timeout: a positive integer. The error carries the key as its token.
		case 34 : {
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "config.IKEV2SERVER.SATimeout");
			try {
				int i = new Integer(value).intValue();
				if ( i <= 0 ) {
					throw new KLMConfigException("CTGKM0618E", new Object[]{key});
				}						
			} catch (NumberFormatException nef) {
				throw new KLMConfigException("CTGKM0618E", new Object[]{key});						
			}			
			break;
		}
		// CCS timeout: a positive integer, with the same message as the SA timeout.
		case 35 : {
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "config.IKEV2SERVER.CCSTimeout");
			try {
				int i = new Integer(value).intValue();
				if ( i <= 0 ) {
					throw new KLMConfigException("CTGKM0618E", new Object[]{key});
				}
			} catch (NumberFormatException nef) {
				throw new KLMConfigException("CTGKM0618E", new Object[]{key});						
			}			
			break;
		}
		// Lock timeout: parsed as an int before widening, so "3000000000" fails to parse and gives
		// CTGKM3100E. Negative values are refused and 0 is accepted.
		case 36: {
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "lock.timeout");
		
			try {
				long l = new Integer(value).intValue();
				if ( l < 0 ) {
					throw new KLMConfigException("CTGKM3100E");
				} 
			} catch (NumberFormatException nef) {
				throw new KLMConfigException("CTGKM3100E");
			}
		
			break;
	    }
		// KMIP SSL port: 1 to 65535 and not equal to the transport TCP port or the transport SSL
		// port. Together with the two transport port cases, this keeps all three ports distinct.
		case 37:{
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "KMIPListener_ssl_port");
			try{
				Integer iport = new java.lang.Integer(Integer.parseInt(value));
				int portNumber = iport.intValue();
				if((portNumber < 1)||(portNumber > 65535)){
					//Invalid port #
					throw new KLMConfigException("CTGKM3103E");
				} else { // make sure not same as TCP port
					String tcpPortKey = "TransportListener.tcp.port";
					Object tcpPortValue = config.get(tcpPortKey);
					if ( tcpPortValue != null && iport.toString().equals(tcpPortValue.toString())) {
						throw new KLMConfigException("CTGKM3102E", new Object[]{"KMIPListener.ssl.port", tcpPortKey});
					}
					// make sure not same as non-kmip ssl port
					String sslPortKey = "TransportListener.ssl.port";
					Object sslPortValue = config.get(sslPortKey);
					if ( sslPortValue != null && iport.toString().equals(sslPortValue.toString())) {
						throw new KLMConfigException("CTGKM3102E", new Object[]{"KMIPListener.ssl.port", sslPortKey});
					}
				}
			}catch(NumberFormatException nfe){
				//The input value is not a number
				throw new KLMConfigException("CTGKM3103E");
			}
			break;
		}
		// Key/cert backup before serving: "true" or "false".
		case 38: {
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "backup.keycert.before.serving");
			if(value.equalsIgnoreCase("true")||value.equalsIgnoreCase("false")){
				//valid value					
			}else{
				throw new KLMConfigException("CTGKM3104E");
			}
			break;
		}
		// Client certificate push: "true" or "false".
		case 39: {
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "enableClientCertPush");
			if(value.equalsIgnoreCase("true")||value.equalsIgnoreCase("false")){
				//valid value					
			}else{
				throw new KLMConfigException("CTGKM2312E");
			}
			break;
		}
		// Maximum pending client certificates: 1 to 999.
		case 40: {
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "maxPendingClientCerts");
			try{
				Integer iport = new java.lang.Integer(Integer.parseInt(value));
				int maxPendingClientCerts = iport.intValue();
				if((maxPendingClientCerts < 1)||(maxPendingClientCerts > 999)){
					//Invalid  #
					throw new KLMConfigException("CTGKM2313E");
				} 
			}catch(NumberFormatException nfe){
				//The input value is not a number
				throw new KLMConfigException("CTGKM2313E");
			}
			break;
		}
		// Batch update size: parsed as a long and limited to 0 through 20000.
		case 41:{
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "config.keystore.batchUpdateSize");
				try{
					Long batchSize = new java.lang.Long(Long.parseLong(value));
	
					if((batchSize < 0)||(batchSize > 20000)){
						//Invalid size
						throw new KLMConfigException("CTGKM0525E");
					} 
				}catch(NumberFormatException nfe){
					//The input value is not a number
					throw new KLMConfigException("CTGKM0525E");
				}
			
			break;
		}
		// Batch update timer: 0 through 86400000, sharing CTGKM0525E with the batch size.
		case 42:{
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "config.keystore.batchUpdateTimer");
			try{
				Long batchTimer = new java.lang.Long(Long.parseLong(value));
	
				if((batchTimer < 0)||(batchTimer > 86400000)){
					//Invalid timer
					throw new KLMConfigException("CTGKM0525E");
				} 
			}catch(NumberFormatException nfe){
				//The input value is not a number
				throw new KLMConfigException("CTGKM0525E");
			}
				
			break;
		}
		// KMIP SSL timeout: 1 to 120. The error carries the key, the value and the allowed range.
		case 43:{
			
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "KMIPListener_ssl_timeout");
			try{
				Integer timeout = new java.lang.Integer(Integer.parseInt(value));
				int iTimeout = timeout.intValue();
				if((iTimeout < 1)||(iTimeout > 120)){
					//Invalid	
					throw new KLMConfigException("CTGKM0633E", new Object[]{key, value, "1-120"});
				}
			}catch(NumberFormatException nfe){
				//The input value is not a number
				throw new KLMConfigException("CTGKM0633E", new Object[]{key, value, "1-120"});
			}
			
			break;
		}
		// Key release flag: "true" or "false".
		case 44: {
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "enableKeyRelease");
			if ( value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")){
				//valid value					
			} else{
			    throw new KLMConfigException("CTGKM3110E");
			}
			break;
		}
		// Release date: refused with CTGKM1308E. The replication key release sets it through the
		// server's own path.
		case 45: {
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "release.date");
			throw new KLMConfigException("CTGKM1308E", new Object[]{key});
		}
		// Not checked, but getNonPasswordValue masks it in traces because the key contains ".pin".
		case 46: {
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "pkcs11.pin");
			// no need to validate
			break;
		}
		// Any value is rejected with CTGKM4000E.
		case 47: {
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "pkcs11.pin.obfuscated");
			// this is not modifiable, no need to validate
			throw new KLMConfigException("CTGKM4000E");
		}
		// The value must name an existing file, resolved against the process working directory.
		// Any failure here is reported as CTGKM4001E.
		case 48: {
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "pkcs11.config");
			
			try {
				String fileName = value;
				// check file is available or not
				
				File f = new File(fileName);
	
				if( f == null || !f.exists() ) {
					debug.trace("klmapi", "ConfigUpdateEntry", "validateFileName", "pkcs11 config file does not exist" + fileName);
					throw new KLMConfigException("CTGKM4001E");
				}
	
			} catch (Exception e) {
				debug.trace("klmapi", "ConfigUpdateEntry", 
						"validateConfigParamValue - pkcs11 config file validate", e);
				throw new KLMConfigException("CTGKM4001E");
			}
			
			break;
		}
		// SHA-2 signature requirement: "true" or "false".
		case 78: {
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "requireSHA2Signatures");
			if ( value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")){
				//valid value					
			} else{
			    throw new KLMConfigException("CTGKM3111E");
			}
			break;
		}
		// Maximum expiration period: a positive integer of years.
		case 83: {
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "maximum.keycert.expiration.period.in.years");
			try {
				int i = new Integer(value).intValue();
				if ( i <= 0) {
					throw new KLMConfigException("CTGKM0633E", new Object[] {key, value, "positive integer"});
				}
			} catch (NumberFormatException nef) {
				//The input value is not a valid number
				throw new KLMConfigException("CTGKM0633E", new Object[] {key, value, "positive integer"});				
			}
			break;
		}
        // Auto restart after restore: "true" or "false".
        case 84: {
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "autoRestartAfterRestore");
			if ( value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")){
				//valid value					
			} else{
			    throw new KLMConfigException("CTGKM3107E");
			}
			break;
		}

		default:{
			debug.trace("klmapi", "ConfigUpdateEntry", 
					"validateConfigParamValue", "not the one needs to be verified");
		}
		}
		
		debug.exit("klmapi", "ConfigUpdateEntry", 
				"validateConfigParamValue");
    }

    
	/**
	 * The update flag chooses whether values are validated. Null key or value is refused before
	 * the audited section. Return value: true only when KSConfigInterface answers status 2,
	 * meaning a restart is needed.
	 */
	private boolean updateConfig(String key, Object value, boolean update) throws KLMConfigException {
		trace(Level.FINE, "updateConfig", key + " = " + getNonPasswordValue(key, value));

		if (key == null || value == null) {
			trace(Level.WARNING, "updateConfig", "null value specified for attribute " + "name or value: " +
					key + " = " + getNonPasswordValue(key, value));
			throw new KLMConfigException("CTGKM0601E", new Object[]{key});
		}
		int status = -1;
		try {
			
			// The value is stored in its trimmed string form. For example " 443 " is validated and
			// saved as "443".
			String datavalue = value.toString().trim();
			if ( update ) {
				validateConfigParamValue(key, datavalue);
			}
				
	
			if (ksConfig != null) {
				Properties p = new Properties();
				p.setProperty(key, datavalue);
	
				debug.trace("KLMLOCKS", CLASS_NAME, "updateConfig", "acquire backupRestoreReadLock, configWriteLock locks");
				// Locks are taken in this order and released in reverse in the finally block, so
				// they are released even when updateConfiguration throws.
				KLMLock.tryLocks(new KLMLock[]{KLMLock.backupRestoreReadLock, KLMLock.configWriteLock});
				try {
					status = ksConfig.updateConfiguration(p);
				} finally {
					debug.trace("KLMLOCKS", CLASS_NAME, "updateConfig", "release configWriteLock, backupRestoreReadLock locks");
					KLMLock.unlock(new KLMLock[]{KLMLock.configWriteLock, KLMLock.backupRestoreReadLock});
				}
			} else {
				// ksConfig is null, cannot proceed
				trace(Level.WARNING, "updateConfig", "KeyServerInterface not available, " +
						"unable to update " + key);
				status = KSCONFIG_STATUS_FAIL;
			}
	
			// Status 1, including a missing ksConfig, fails the call. Any other status counts as
			// success, and only 2 makes the result true.
			if (status == KSCONFIG_STATUS_FAIL) {
				throw new KLMConfigException("CTGKM0601E", new Object[]{key});
			} else if (status == KSCONFIG_STATUS_RESTART_APP){
				trace(Level.FINE, "updateConfig", "TKLM Server restart required for " +
						"new setting of \"" + key + "\" to take effect");
			}
	
			auditSuccess("modify", "updateConfig");
			//Status of 2 means success and restart.
			return status == KSCONFIG_STATUS_RESTART_APP;
		} catch (KLMException ex) {
			trace(Level.FINE, "updateConfig", "updateConfig failed: \n" + ex.getMessage());
			auditFailure("modify", "updateConfig", ex);
			// Validation errors keep their own message IDs here. Other KLMExceptions keep theirs
			// when they have one; the rest become CTGKM0601E with the cause attached. Every path
			// is audited as a "modify" failure.
			if (ex instanceof KLMConfigException) {
			    throw (KLMConfigException) ex;
			}
			if (ex.getMessageID() != null) {
				trace(Level.WARNING, "updateConfig", "internal exception has message ID");
				throw new KLMConfigException(ex.getMessageID(), ex.getTokens());
			}
			throw new KLMConfigException("CTGKM0601E", new Object[]{key}, ex);
		} catch (Exception e) {
			trace(Level.FINE, "updateConfig", "updateConfig failed, Exception: \n" + e.getMessage());
			auditFailure("modify", "updateConfig", e);
			throw new KLMConfigException("CTGKM0601E", new Object[]{key}, e);
		}
	}
    
	/**
	 * A null device type means a global entry: Config permission, then the validated update,
	 * returning the restart flag. Otherwise the value is stored as a device-type attribute and the
	 * result says whether the store answered 1.
	 */
	public boolean updateConfig(KLMUserSession usession, String key, Object value, String deviceType) throws KLMException, KLMAuthorizationException {
		trace(Level.FINE, "updateConfig", key + " = " + getNonPasswordValue(key, value));
		if (deviceType == null) {
			this.authService.checkPermission(usession, KLMOperation.Config, new KLMConfig());
			return this.updateConfig(key, value, true);
		}
		
		if (key == null || value == null) {
			trace(Level.WARNING, "updateConfig", "null value specified for attribute " + "name or value: " +
        			key + " = " + getNonPasswordValue(key, value));
			throw new KLMConfigException("CTGKM0601E", new Object[]{key});
		}
		
		// Lookup, permission check, validation and store all run under deviceWriteLock, which the
		// finally block releases.
		debug.trace("KLMLOCKS", CLASS_NAME, "updateConfig", "acquire deviceWriteLock locks");
        KLMLock.tryLocks(new KLMLock[] {
    		KLMLock.deviceWriteLock
        });
        
        try {
        	int status;
			   DataStoreLocal ds = APIUtil.getDataStore();	
		        // The device type is looked up by name as given. The delete path upper-cases the
		        // name first.
		        KLMDeviceType deviceTypeObj = ds.lookupDeviceType(deviceType);
		        KLMDeviceTypeObject dtObj = new KLMDeviceTypeObject(deviceTypeObj);
		        this.authService.checkPermission(usession, KLMOperation.DeviceType_AttributeUpdate, dtObj);
		        int reqdeviceType=deviceTypeObj.getInstanceId();
		        //If the name of the property is symmetric_keyset, or alias, the value should be a keyset or key
		       //This has to be tested before the update because the information is needed in the validate routine
		           this.validateProperties(reqdeviceType, key, value.toString());
		        status = ds.addDeviceTypeAttribute(reqdeviceType, key, value.toString());
		        if(status !=1){
		        	return false;
		        }else{
		        	return true;
		        }
		} catch (KLMAuthorizationException ex) {
			throw ex;
		} catch (KLMException ex) {
			trace(Level.FINE, "updateConfig", "updateConfig failed: \n" + ex.getMessage());
			auditFailure("modify", "updateConfig", ex);
			throw ex;
		} catch (Exception e) {
			trace(Level.FINE, "updateConfig", "updateConfig failed, Exception: \n" + e.getMessage());
			auditFailure("modify", "updateConfig", e);
			throw new KLMConfigException("CTGKM0601E", new Object[]{key}, e);
			
		} finally {
			debug.trace("KLMLOCKS", CLASS_NAME, "updateConfig", "release deviceWriteLock");
	        KLMLock.unlock(new KLMLock[] {
	       		KLMLock.deviceWriteLock
	        });
		}
	}

	/**
	 * Existence is checked by reading the entry first. A read error counts as absent and gives an
	 * audited CTGKM0556E. The delete itself is requested as the key mapped to an empty string.
	 */
	public boolean deleteConfigEntry(String key) throws KLMConfigException {
		trace(Level.FINE, "deleteConfigEntry", key);
		Object value = null;
        
        try {
        	value = getAttributeValue(key);
        } catch (Exception e) {
        	trace(Level.FINE, "deleteConfigEntry", "Error: \n" + e.getMessage(), e);
        }
        
        if (value == null) {
        	KLMConfigException ce = new KLMConfigException("CTGKM0556E", new Object[]{key});
        	auditFailure("delete", "deleteConfigEntry", ce);
        	throw ce;
        }

		int status = KSCONFIG_STATUS_FAIL;
		try {
			if (ksConfig != null) {
				Properties p = new Properties();
				p.setProperty(key, "");
	
				debug.trace("KLMLOCKS", CLASS_NAME, "deleteConfigEntry", "acquire " +
						"backupRestoreReadLock, configWriteLock locks");
		        KLMLock.tryLocks(new KLMLock[] {
		        	KLMLock.backupRestoreReadLock, KLMLock.configWriteLock
		        });
		        try {
					status = ksConfig.deleteConfiguration(p);
				} finally {
					debug.trace("KLMLOCKS", CLASS_NAME, "deleteConfigEntry", "release " +
						"configWriteLock, backupRestoreReadLock locks");
			        KLMLock.unlock(new KLMLock[] {
			        	KLMLock.configWriteLock, KLMLock.backupRestoreReadLock
			        });
				}
			} else {
				// ksConfig is null, cannot proceed
				trace(Level.WARNING, "deleteConfigEntry", "KeyServerInterface not available, " +
						"unable to delete " + key);
				// Raised inside the try, so the catch below audits it before rethrowing.
				status = KSCONFIG_STATUS_FAIL;
				KLMConfigException ce = new KLMConfigException("CTGKM0603E", new Object[]{key});
				throw ce;
			}
	
			// Status 0 or 2 succeeds, returning true only for 2. Status 1 gives CTGKM0603E, 3
			// gives CTGKM0555E and 4 gives CTGKM1308E. Any other status throws with that literal
			// text as the message ID.
			switch(status) {
				case KSCONFIG_STATUS_RESTART_APP:
				case 0:  // updated successfully
					auditSuccess("delete", "deleteConfigEntry");
					return status == KSCONFIG_STATUS_RESTART_APP;
				case KSCONFIG_STATUS_FAIL:
					KLMConfigException ce = new KLMConfigException("CTGKM0603E", new Object[]{key});
					throw ce;					
				case KSCONFIG_STATUS_NO_DELETE_DEFAULT_PROP:
					trace(Level.WARNING, "deleteConfigEntry", "Default property cannot be deleted: " + key);
					ce = new KLMConfigException("CTGKM0555E", new Object[]{key});
					throw ce;

				case 4:  // read-only
					trace(Level.WARNING, "deleteConfigEntry", "Read-only property cannot be deleted: " + key);
					ce = new KLMConfigException("CTGKM1308E", new Object[]{key});
					throw ce;

				default:
					throw new KLMConfigException("unknown status returned from ksconfiginterface");
			}
		} catch (KLMException ex) {
			trace(Level.FINE, "deleteConfigEntry", "Error: \n" + ex.getMessage(), ex);
			auditFailure("delete", "deleteConfigEntry", ex);
			if (ex instanceof KLMConfigException) {
				throw (KLMConfigException) ex;
			}
			if (ex.getMessageID() != null) {
				trace(Level.WARNING, "deleteConfigEntry", "internal exception has message ID");
				throw new KLMConfigException(ex.getMessageID(), ex.getTokens());
			}
			throw new KLMConfigException("CTGKM0603E", new Object[]{key}, ex);
		}
	}
	
	/**
	 * A null device type deletes a global entry under Config permission. Otherwise the attribute
	 * is removed from the device type, and the result is true only when the store answers 1.
	 */
	public boolean deleteConfigEntry(KLMUserSession usession, String propertyName, String deviceType) throws KLMException, KLMAuthorizationException {
		if (deviceType == null) {
			this.authService.checkPermission(usession, KLMOperation.Config, new KLMConfig());
			return this.deleteConfigEntry(propertyName);
		}
		
		if (propertyName == null) {
			trace(Level.WARNING, "deleteConfigEntry", "null value specified for attribute " + "name or value: " + propertyName);
			throw new KLMConfigException("CTGKM0603E", new Object[]{propertyName});
		}
		
		debug.trace("KLMLOCKS", CLASS_NAME, "deleteConfigEntry", "acquire" + "deviceWriteLock");
        KLMLock.tryLocks(new KLMLock[] {KLMLock.deviceWriteLock});
        try {
        	DataStoreLocal ds = APIUtil.getDataStore();
    	        // The device type name is upper-cased before the lookup.
    	        KLMDeviceType deviceTypeObj =ds.lookupDeviceType(deviceType.toUpperCase());
    	        KLMDeviceTypeObject dtObj = new KLMDeviceTypeObject(deviceTypeObj);
    	        this.authService.checkPermission(usession, KLMOperation.DeviceType_AttributeDelete, dtObj);
    	        
    	        int status = ds.removeDeviceTypeAttribute(deviceTypeObj.getInstanceId(), propertyName);
    	        if(status !=1){
    	        	return false;
    	        }else{
    	        	return true;
    	        }
		} catch (KLMAuthorizationException ex) {
			throw ex;
		
	    } catch (KLMException ex) {
			trace(Level.FINE, "deleteConfigEntry", "deleteConfig failed: \n" + ex.getMessage());
			auditFailure("delete", "updateConfig", ex);
			if (ex instanceof KLMConfigException) {
				throw (KLMConfigException) ex;
			}
			if (ex.getMessageID() != null) {
				trace(Level.WARNING, "deleteConfigEntry", "internal exception has message ID");
				throw new KLMConfigException(ex.getMessageID(), ex.getTokens());
			}
			throw new KLMConfigException("CTGKM0603E", new Object[]{propertyName}, ex);
		} catch (Exception e) {
			trace(Level.FINE, "deleteConfigEntry", "deleteConfig failed, Exception: \n" + e.getMessage());
			auditFailure("delete", "updateConfig", e);
			throw new KLMConfigException("CTGKM0603E", new Object[]{propertyName}, e);
		} finally {
			debug.trace("KLMLOCKS", CLASS_NAME, "deleteConfigEntry", "release deviceWriteLock");
			KLMLock.unlock(new KLMLock[] {KLMLock.deviceWriteLock});
		}
	}

	/**
	 * getAttributeValue returns a string or null, so this cast holds.
	 */
	public String getConfigEntry(String key) throws KLMConfigException {
		return (String) getAttributeValue(key);
	}

	/**
	 * For the server's own settings (such as the keystore name): no permission check and no
	 * validation, which guards only what users change.
	 */
	public boolean updateConfig(String key, Object value) throws KLMConfigException {
		// Also trims the value and refuses a null key or value, like the validated path.
		return updateConfig(key, value, false);
	}

	/**
	 * A null device type reads a global entry under the Config_List permission. Otherwise the
	 * attribute is read from the named device type.
	 */
	@Override
	public Object getConfigEntry(KLMUserSession usession, String key, String deviceType) throws KLMException, KLMAuthorizationException {
		if (deviceType == null) {
			this.authService.checkPermission(usession, KLMOperation.Config_List, new KLMConfig());
			return getAttributeValue(key);
		}
		// The attribute is read from the device type's Properties. A key the device type does not
		// have yields null.
		KLMDeviceType deviceTypeObj = dataStore.lookupDeviceType(deviceType);
		this.authService.checkPermission(usession, KLMOperation.DeviceType_AttributeList, new KLMDeviceTypeObject(deviceTypeObj));
		return dataStore.getDeviceTypeAttributes(deviceTypeObj.getInstanceId()).getProperty(key);
	}

	@Override
	public Object getAttributeValue(KLMUserSession usession, String key, String deviceType) throws KLMException, KLMAuthorizationException {
		// Same behaviour and permissions as getConfigEntry with a session.
		return getConfigEntry(usession, key, deviceType);
	}

	/**
	 * Lists the config attributes, one "name=value" per line, with password values masked.
	 */
	@Override
	public String listConfig(KLMUserSession usession) throws KLMConfigException, KLMAuthorizationException {
		this.authService.checkPermission(usession, KLMOperation.Config_List, new KLMConfig());
		StringBuffer text = new StringBuffer(250);
		// Each listed key is read again through getAttributeValue. A key that fails to read
		// throws, and the listing is abandoned.
		Enumeration keys = config.list();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			text.append(key).append('=').append(getNonPasswordValue(key, getAttributeValue(key))).append('\n');
		}
		auditSuccess("show", "listConfig");
		return text.toString();
	}

	/**
	 * A rollover is a scheduler task named "|type|target name|target uuid&device type name", the
	 * form the rollover task handlers read.
	 */
	@Override
	public void addRollOver(KLMUserSession usession, KLMKeyRollOver rollover) throws KLMException, KLMAuthorizationException {
		// A type starting with "LTO" uses the LTO permissions and targets a key group. Any other
		// type uses the TS3592 permissions and targets a certificate. The permission is checked
		// before any lookup.
		boolean lto = rollover.getType().startsWith("LTO");
		checkRollOverPermission(usession, lto ? KLMOperation.RollOverLTO_Add : KLMOperation.RollOverTS3592_Add, rollover.getDeviceTypeName());
		String targetUuid = rollover.getTargetUuid();
		// Resolution by name happens only when no target uuid is supplied. A missing group gives
		// CTGKM0562E.
		if (targetUuid == null && lto) {
			KLMGroup group = new KLMKeyGroup();
			group.setGroupName(rollover.getTargetName());
			group = ServiceFactory.getGroupService().getGroup(usession, group);
			if (group == null) {
				throw new KLMConfigException("CTGKM0562E", new Object[] { rollover.getTargetName() });
			}
			targetUuid = group.getUuid();
		} else if (targetUuid == null) {
			// The certificate is searched in the keystore named by config.keystore.name. A missing
			// one gives CTGKM0567E.
			KLMKeyStore keyStore = new KLMKeyStore();
			keyStore.setKeyStoreName(getConfigEntry("config.keystore.name"));
			KLMCertificate cert = ServiceFactory.getCertOperationService().searchCertificate(usession, rollover.getTargetName(), keyStore);
			if (cert == null) {
				throw new KLMConfigException("CTGKM0567E", new Object[] { rollover.getTargetName() });
			}
			targetUuid = cert.getUUID();
		}
		KLMSchedulerTask task = new KLMSchedulerTask();
		task.setTaskType(rollover.getType());
		task.setName(rollover.getTargetName());
		// listRollOvers and deleteRollOver read the device type back from after the first "&". For
		// uuid "u1" and device type "DT" the details are "u1&DT".
		task.setDetails(targetUuid + "&" + rollover.getDeviceTypeName());
		task.setStartTime(rollover.getEffectiveDate());
		ServiceFactory.getTaskSchedulerService().submitTask(task);
		auditSuccess("add", "addRollOver");
	}

	@Override
	public List<KLMKeyRollOver> listRollOvers(KLMUserSession usession, String type, String deviceType) throws KLMException {
		// Only tasks whose type equals the requested one and whose details end with "&" plus the
		// device type are returned. For details "u1&DT" and device type "DT", the target uuid read
		// back is "u1".
		checkRollOverPermission(usession, type.startsWith("LTO") ? KLMOperation.RollOverLTO_List : KLMOperation.RollOverTS3592_List, deviceType);
		List<KLMKeyRollOver> list = new ArrayList<KLMKeyRollOver>();
		for (KLMSchedulerTaskStatus task : ServiceFactory.getTaskSchedulerService().listTasks(type)) {
			String details = task.getDetails();
			if (type.equals(task.getTaskType()) && details != null && details.endsWith("&" + deviceType)) {
				KLMKeyRollOver rollover = new KLMKeyRollOver();
				rollover.setUuid(task.getTaskId());
				rollover.setType(type);
				rollover.setTargetName(task.getName());
				rollover.setTargetUuid(details.substring(0, details.indexOf('&')));
				rollover.setDeviceTypeName(deviceType);
				rollover.setEffectiveDate(task.getStartTime());
				list.add(rollover);
			}
		}
		return list;
	}

	@Override
	public void deleteRollOver(KLMUserSession usession, KLMKeyRollOver rollover) throws KLMException, KLMAuthorizationException {
		// The permission is derived from the stored task: LTO or TS3592 from its type, and the
		// device type from the text after the first "&".
		KLMSchedulerTask task = ServiceFactory.getTaskSchedulerService().getTaskInfo(rollover.getUuid());
		String details = task.getDetails();
		checkRollOverPermission(usession, task.getTaskType().startsWith("LTO") ? KLMOperation.RollOverLTO_Delete : KLMOperation.RollOverTS3592_Delete, details.substring(details.indexOf('&') + 1));
		// The task is cancelled before it is purged.
		ServiceFactory.getTaskSchedulerService().cancelTask(rollover.getUuid(), false);
		ServiceFactory.getTaskSchedulerService().purgeTask(rollover.getUuid());
		auditSuccess("delete", "deleteRollOver");
	}

	/**
	 * True when a rollover of this type is scheduled for the key group or certificate uuid on the
	 * device type.
	 */
	public boolean isRollOver(String type, String uuid, String deviceType) throws KLMException {
		// Matches only when the details equal uuid + "&" + deviceType exactly. For "u1" and "DT"
		// that is "u1&DT".
		for (KLMSchedulerTaskStatus task : ServiceFactory.getTaskSchedulerService().listTasks(type)) {
			if (type.equals(task.getTaskType()) && (uuid + "&" + deviceType).equals(task.getDetails())) {
				return true;
			}
		}
		return false;
	}

	private void checkRollOverPermission(KLMUserSession usession, KLMOperation operation, String deviceType) throws KLMException {
		// The device type name is looked up and wrapped as the permission resource.
		this.authService.checkPermission(usession, operation, new KLMDeviceTypeObject(dataStore.lookupDeviceType(deviceType)));
	}

	@Override
	public Collection<KLMClientCertificate> listPendingClientCertificates(KLMUserSession usession, String uuid) throws KLMException {
		// Requires Config_List permission and searches with an empty client certificate template.
		this.authService.checkPermission(usession, KLMOperation.Config_List, new KLMConfig());
		return dataStore.searchClientCertificatesMeta(new KLMClientCertificate());
	}

	@Override
	public Collection<KLMClientCertificate> listPendingClientCertificates(KLMUserSession usession, String uuid, int offset, int limit, String sortField, Map<String, String> filterBy, boolean sortAscending, CountHolder totalRecords) throws KLMException {
		// The paged form passes offset, limit, sort and filter to the data store, together with
		// totalRecords to carry the full count.
		this.authService.checkPermission(usession, KLMOperation.Config_List, new KLMConfig());
		return dataStore.searchClientCertificatesMeta(new KLMClientCertificate(), offset, limit, sortField, filterBy, sortAscending, totalRecords);
	}

	// The operations below are not supported by this service. Each throws CTGKM0600E with the
	// operation name as token.
	@Override
	public KLMKeyRollOver getRollOver(KLMUserSession usession, String alias, Date date) throws KLMException, KLMAuthorizationException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "getRollOver" });
	}

	@Override
	public List<KLMKeyRollOver> listRollOvers(KLMUserSession usession, String alias) throws KLMException, KLMAuthorizationException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "listRollOvers" });
	}

	@Override
	public boolean merge(KLMUserSession usession, byte[] data) throws KLMException, KLMAuthorizationException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "merge" });
	}

	@Override
	public boolean override(KLMUserSession usession, byte[] data) throws KLMException, KLMAuthorizationException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "override" });
	}

	@Override
	public Map<String, String> getConfigEntries(KLMUserSession usession, String deviceType) throws KLMException, KLMAuthorizationException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "getConfigEntries" });
	}

	@Override
	public boolean updateConfig(KLMUserSession usession, int versionNum, String key, Object value, String deviceType) throws KLMException, KLMAuthorizationException {
		// This overload with a version number is rejected, while the overload without one performs
		// the update.
		throw new KLMConfigException("CTGKM0600E", new Object[] { "updateConfig" });
	}

	@Override
	public boolean deleteConfigEntry(KLMUserSession usession, int versionNum, String key, String deviceType) throws KLMException, KLMAuthorizationException {
		// This overload with a version number is rejected, while the overload without one performs
		// the delete.
		throw new KLMConfigException("CTGKM0600E", new Object[] { "deleteConfigEntry" });
	}

	@Override
	public Collection<KLMLicenseInfo> countLicense(KLMUserSession usession, String type) throws KLMException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "countLicense" });
	}

	@Override
	public void importLicense(KLMUserSession usession, String licenseName) throws KLMException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "importLicense" });
	}

	@Override
	public void acceptPendingClientCert(KLMUserSession usession, String uuid, String deviceName) throws KLMException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "acceptPendingClientCert" });
	}

	@Override
	public void acceptPendingClientCert(KLMUserSession usession, String uuid, String alias, String deviceName) throws KLMException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "acceptPendingClientCert" });
	}

	@Override
	public void rejectPendingClientCert(KLMUserSession usession, String uuid) throws KLMException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "rejectPendingClientCert" });
	}

	@Override
	public X509Certificate fetchClientX509Cert(KLMUserSession usession, String uuid) throws KLMException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "fetchClientX509Cert" });
	}

	@Override
	public String listReplicationConfig(KLMUserSession usession) throws KLMConfigException, KLMAuthorizationException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "listReplicationConfig" });
	}

	@Override
	public boolean Replicationmerge(KLMUserSession usession, byte[] data) throws KLMException, KLMAuthorizationException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "Replicationmerge" });
	}

	@Override
	public boolean Replicationoverride(KLMUserSession usession, byte[] data) throws KLMException, KLMAuthorizationException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "Replicationoverride" });
	}

	@Override
	public boolean updateReplicationConfig(KLMUserSession usession, String key, Object value, String securityCommand) throws KLMException, KLMAuthorizationException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "updateReplicationConfig" });
	}

	@Override
	public boolean updateReplicationConfig(KLMUserSession usession, int versionNum, String key, Object value, String securityCommand) throws KLMException, KLMAuthorizationException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "updateReplicationConfig" });
	}

	@Override
	public boolean deleteReplicationConfigEntry(KLMUserSession usession, String key, String securityCommand) throws KLMException, KLMAuthorizationException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "deleteReplicationConfigEntry" });
	}

	@Override
	public boolean deleteReplicationConfigEntry(KLMUserSession usession, int versionNum, String key, String securityCommand) throws KLMException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "deleteReplicationConfigEntry" });
	}

	@Override
	public Object getReplicationConfigEntry(KLMUserSession usession, String key, String securityCommand) throws KLMException, KLMAuthorizationException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "getReplicationConfigEntry" });
	}

	@Override
	public Map<String, String> getReplicationConfigEntries(KLMUserSession usession, String securityCommand) throws KLMException, KLMAuthorizationException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "getReplicationConfigEntries" });
	}
}
