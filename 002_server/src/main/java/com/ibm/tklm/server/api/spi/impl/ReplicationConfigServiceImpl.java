/*
 * Serves reads, updates and deletions of the replication settings held in a shared
 * ReplicationConfig, and rejects most of the general configuration, rollover, license and
 * client-certificate operations with CTGKM0600E. Methods that take a session check a permission
 * through authService and then call the matching session-less method. Updates pass through
 * validateConfigParamValue, which checks the value's range or format and compares ports and
 * prerequisites against both the replication settings and the main server Config. The write then
 * runs config.replace or config.delete followed by sync while two locks are held. Both
 * configuration objects are static, are set up by the first constructor call and are shared by
 * every instance. Every success or failure is audited twice, as a general event and as a
 * replication event.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.config.ReplicationConfigValidator;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMConfigException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKeyRollOver;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMLicenseInfo;
import com.ibm.tklm.common.vobjects.KLMSchedulerTaskStatus;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMConfig;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.ReplicationServiceFactory;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.ConfigServiceSpi;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.io.File;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Configuration service for the replication settings. The general
 * configuration operations are not supported here.
 */
public class ReplicationConfigServiceImpl extends ConfigServiceSpi {

    /**
     * Class name passed to ReplicationConfig.getInstance in the constructor to obtain the store
     * that holds the replication settings read and written by this class.
     */
    private final static String CONFIG_IMPL_CLASS = "com.ibm.tklm.common.config.ReplicationConfigImpl";
    /**
     * Class name passed to Config.getInstance to obtain the main server configuration; this class
     * only reads it, to check replication values against listener ports, the key-release switch
     * and the keystore name.
     */
    private final static String TKLM_CONFIG_IMPL_CLASS = "com.ibm.tklm.common.config.ConfigImpl";

    /**
     * Status codes compared with the int returned by config.replace and config.delete. 0 is
     * success, 1 is failure and is turned into an exception, and 2 is success that needs a server
     * restart; 2 is the only status for which the update and delete methods return true.
     */
    final int CONFIG_STATUS_SUCCEED = 0;
    final int CONFIG_STATUS_FAIL = 1;
    final int CONFIG_STATUS_RESTART_APP = 2;

    /**
     * Static, so the first constructed instance loads both configurations and every later instance
     * reuses them. A null value means that loading found no config or failed, and the operations
     * check for that before using it.
     */
    private static ReplicationConfig config = null;
    private static Config tklmconfig = null;

    private static final String CLASS_NAME = ReplicationConfigServiceImpl.class.getName();
    private static KMSDebug debug = APIUtil.getDebug();
    /**
     * Every audited outcome in this class goes through this one collector and is recorded twice:
     * once as a config-management event and once as a replication config-management event.
     */
    private static ReplicationAuditCollector auditObject = new ReplicationAuditCollector();

    /**
     * Both are resolved at the end of the constructor. A KLMException from either lookup is only
     * traced, which leaves the field null.
     */
    private AuthorizationService authService;
    private DataStoreLocal dataStore;

    private static PropertyResource pr2 = new PropertyResource(
            "i18n.admin.cli.");

    private static final String CERTVALIDATE = "cert.valiDATE";

    /**
     * CTOR. Make sure the SPI support is loaded.
     */
    public ReplicationConfigServiceImpl() {
        debug.entry("replication", CLASS_NAME,
                "ReplicationConfigServiceImpl()");

        // Loads the replication store only while the shared field is still null. getInstance can
        // return null when no replication config file exists; that case is only traced, and the
        // read, list and update paths later react to the null field.
        if (config == null) {
            try {
                config = ReplicationConfig
                        .getInstance(CONFIG_IMPL_CLASS);
                if (config == null) {
                    debug.trace("replication", CLASS_NAME,
                            "ReplicationConfigServiceImpl()",
                            "Replication config file doesn't exist.");
                } else {
                    config.init();
                }
            } catch (KLMException ke) {
                // A load or init failure is traced and audited but not rethrown, so construction
                // always continues to the main configuration and the service lookups.
                debug.trace("replication", CLASS_NAME,
                        "ReplicationConfigServiceImpl()", "ctor Exception: "
                                + ke.getMessage(), ke);
                auditObject.auditFailure_ConfigMng(this, "register",
                        "ReplicationConfigServiceImpl(). ", CLASS_NAME, ke);
                auditObject.auditFailure_Replication_ConfigMng(this,
                        "register", "ReplicationConfigServiceImpl(). ",
                        CLASS_NAME, ke);
            }
        }
        debug.trace(
                "replication",
                CLASS_NAME,
                "ReplicationConfigServiceImpl()",
                " Getting the TKLM config file which is used to validation of the replication config parameters.");
        // The main configuration is loaded once in the same way. validateConfigParamValue and
        // validateCert read port values, enableKeyRelease and config.keystore.name from it.
        if (tklmconfig == null) {
            try {
                tklmconfig = Config.getInstance(TKLM_CONFIG_IMPL_CLASS);
                if (tklmconfig == null) {
                    debug.trace("replication", CLASS_NAME,
                            "ReplicationConfigServiceImpl()",
                            "TKLM config file doesn't exist.");
                } else {
                    tklmconfig.init();
                }
            } catch (KLMException ke) {
                debug.trace("replication", CLASS_NAME,
                        "ReplicationConfigServiceImpl()",
                        "Exception : " + ke.getMessage(), ke);
                auditObject.auditFailure_ConfigMng(this, "register",
                        "ReplicationConfigServiceImpl(). ", CLASS_NAME, ke);
                auditObject.auditFailure_Replication_ConfigMng(this,
                        "register", "ReplicationConfigServiceImpl(). ",
                        CLASS_NAME, ke);
            }
        }
        try {
            // Fetched per instance rather than shared. If the factory or APIUtil throws, the
            // exception is only traced and the constructor still completes.
            authService = ReplicationServiceFactory
                    .getAuthorizationService();
            dataStore = APIUtil
                    .getDataStore();
        } catch (KLMException e) {
            debug.trace("replication", CLASS_NAME,
                    "ReplicationConfigServiceImpl()", e);
        }
        debug.exit("replication", CLASS_NAME,
                "ReplicationConfigServiceImpl()");
    }

    /**
     * Lists replication config attributes, one "name=value" per line,
     * with password values masked.
     */
    @Override
    public String listReplicationConfig(KLMUserSession user)
            throws KLMConfigException, KLMAuthorizationException {
        debug.entry("replication", CLASS_NAME,
                "listReplicationConfig()");

        // Listing needs the Config_List permission, the same one the read methods check. The check
        // comes before the null test, so an unauthorized caller gets the authorization failure
        // whether or not the store is loaded.
        authService.checkPermission(user, KLMOperation.Config_List,
                new com.ibm.tklm.server.api.KLMConfig());
        StringBuffer text = new StringBuffer(250);
        if (config == null) {
            debug.trace("replication", CLASS_NAME, "listReplicationConfig",
                    "KeyServerInterface not available, unable to list the replication config");
            // With no replication store there is nothing to list, so the call fails with
            // CTGKM0602E and the method name as its token.
            throw new KLMConfigException("CTGKM0602E",
                    new Object[] { "listReplicationConfig" });
        }
        // Walks every key from config.list() and writes it as key=value followed by a newline. For
        // example, a key named backup.EncryptionPassword is written as
        // backup.EncryptionPassword=******, because its name contains "password" when lowercased.
        Enumeration keys = config.list();

        while (keys.hasMoreElements()) {
            String key = keys.nextElement().toString();
            text.append(key).append('=');
            try {
                // The value goes through getNonPasswordValue, so any key whose name contains
                // "password" in any case shows the mask instead of the stored value.
                text.append(getNonPasswordValue(key, config.get(key)))
                        .append('\n');
            } catch (KLMException ke) {
                debug.trace("replication", CLASS_NAME,
                        "listReplicationConfig", "got Exception getting key \""
                                + key + "\": " + ke.getMessage());
                auditObject.auditFailure_ConfigMng(this, "retrieve",
                        "ReplicationConfigServiceImpl(). ",
                        "listReplicationConfig", ke);
                auditObject.auditFailure_Replication_ConfigMng(this,
                        "retrieve", "ReplicationConfigServiceImpl(). ",
                        "listReplicationConfig", ke);
                // A failure on one key does not stop the listing: it is traced and audited, and
                // the exception's localized text is written where the value would have been, so
                // the remaining keys are still listed.
                text.append(ke.getLocalizedMessage()); // Internal
                                                       // error...
            }
        }
        debug.trace("replication", CLASS_NAME,
                "listReplicationConfig", "Returning: \n" + text);
        // The success events are written once, after the loop, even when some keys produced error
        // text above.
        auditObject.auditSuccess_ConfigMng(this, "show",
                "ReplicationConfigServiceImpl(). ", "listRplicationConfig");
        auditObject.auditSuccess_Replication_ConfigMng(this, "show",
                "ReplicationConfigServiceImpl(). ", "listRplicationConfig");
        debug.exit("replication", CLASS_NAME,
                "listReplicationConfig()");
        return text.toString();
    }

    /**
     * Session-less entry point. It passes true, so the value is always checked by
     * validateConfigParamValue before it is stored. The result is true only when the store reports
     * that a server restart is needed.
     */
    public boolean updateReplicationConfig(String attrName,
            Object value) throws KLMConfigException {
        return updateReplicationConfig(attrName, value, true);
    }

    /**
     * Core update. When retainPropErrors is false, validateConfigParamValue is skipped and the
     * trimmed value is written without any range, format or collision check.
     */
    private boolean updateReplicationConfig(String attrName,
            Object value, boolean retainPropErrors)
            throws KLMConfigException {

        debug.entry("replication", CLASS_NAME,
                "updateReplicationConfig()");

        // A null name or a null value is refused with CTGKM0601E, with the attribute name as its
        // token. The trace line masks the value when the name contains "password".
        if ((attrName == null) || (value == null)) {
            debug.trace(
                    "replication",
                    CLASS_NAME,
                    "updateReplicationConfig",
                    "null value specified for attribute name or value: "
                            + attrName + " = "
                            + getNonPasswordValue(attrName, value));
            throw new KLMConfigException("CTGKM0601E",
                    new Object[] { attrName });
        }

        // Starts as failure so that, when the store is null and nothing is written, the status
        // check below turns the call into CTGKM0601E.
        int status = CONFIG_STATUS_FAIL;

        try {
            // The value is converted with toString and trimmed once, and the same string is both
            // validated and stored. For example, an Integer 8080 or the text " 8080 " both become
            // "8080".
            String valString = value.toString().trim();
            // validate configuration parameter value
            if (retainPropErrors) {
                validateConfigParamValue(attrName, valString);
            }
            if (config != null) {

                ReplicationConfigValidator cv = new ReplicationConfigValidator();
                // When the replication config file is missing, a default file is created and then
                // loaded into the shared store and synced, so the replace below works on the
                // settings just read from that new file.
                if( cv.existsConfigFile() ) {
                } else {
                    debug.trace("replication", CLASS_NAME, "updateReplicationConfig",
                            "Replication config file does not exist. It will be created.");
                    cv.createDefaultReplicationConfigFile();
                    debug.trace("replication", CLASS_NAME, "updateReplicationConfig",
                            "Replication config file has been created." ); 	

                    File repConfigFile = new File(TKLMUtil.getReplicationConfigFile());
                    config.load(repConfigFile);
                    config.sync();
                    debug.trace("replication", CLASS_NAME, "updateReplicationConfig",
                            "Loaded the replication config file." );
                }
                Properties props = new Properties();
                debug.trace("replication", CLASS_NAME, "updateReplicationConfig",
                        "acquire backupRestoreReadLock, configWriteLock locks");

                // The backup/restore read lock is taken before the config write lock. Both are
                // released in reverse order in the finally block, so a failing replace or sync
                // still frees them. The delete path uses the same order.
                KLMLock[] locks = new KLMLock[] {
                        KLMLock.backupRestoreReadLock,
                        KLMLock.configWriteLock };
                KLMLock.tryLocks(locks);

                try {
                    // replace returns one of the status codes. sync runs inside the same locked
                    // region, so nothing else holding these locks can interleave between the
                    // change and the sync.
                    status = this.config.replace(attrName, valString);

                    this.config.sync();
                } finally {
                    debug.trace("replication", CLASS_NAME, "updateReplicationConfig",
                            "release configWriteLock, backupRestoreReadLock locks");
                    locks = new KLMLock[] {
                            KLMLock.configWriteLock,
                            KLMLock.backupRestoreReadLock };
                    KLMLock.unlock(locks);
                }
            } else {
                debug.trace("replication", CLASS_NAME, "updateReplicationConfig",
                        "KeyServerInterface not available, unable to update "
                                + attrName);
            }
            // A failed replace becomes CTGKM0601E. The KLMException handler below catches it,
            // audits it and rethrows it unchanged.
            if (status == CONFIG_STATUS_FAIL) {
                throw new KLMConfigException("CTGKM0601E",
                        new Object[] { attrName });
            }
            // A restart-required result is only traced here; the caller learns of it through the
            // true return value.
            if (status == CONFIG_STATUS_RESTART_APP) {
                debug.trace("replication", CLASS_NAME, "updateReplicationConfig",
                        "TKLM Server restart required for new setting of \"" + attrName +
                                "\" to take effect");
            }
            auditObject.auditSuccess_ConfigMng(this, "modify",
                    "ReplicationConfigServiceImpl(). ", "updateReplicationConfig");
            auditObject
            .auditSuccess_Replication_ConfigMng(
                    this,
                    "modify",
                    "ReplicationConfigServiceImpl(). ",
                    "updateReplicationConfig");
            debug.exit("replication", CLASS_NAME,
                    "updateReplicationConfig()");
            return status == CONFIG_STATUS_RESTART_APP;
        } catch (KLMException ke) {
            debug.trace("replication", CLASS_NAME, "updateReplicationConfig",
                    "updateConfig failed: \n" + ke.getMessage());
            auditObject.auditFailure_ConfigMng(this, "modify",
                    "ReplicationConfigServiceImpl().", "updateConfig", ke);
            auditObject.auditFailure_Replication_ConfigMng(this,
                    "modify", "ReplicationConfigServiceImpl().",
                    "updateConfig", ke);
            debug.exit("replication", CLASS_NAME,
                    "updateReplicationConfig()");

            // Config exceptions, including the ones from validation, are rethrown as they are.
            // Other KLMExceptions keep their message ID and tokens when they have an ID.
            // Everything else is wrapped in CTGKM0601E with the original exception as its cause.
            if (ke instanceof KLMConfigException) {
                throw (KLMConfigException) ke;
            } else if (ke.getMessageID() != null) {
                debug.trace("replication", CLASS_NAME,
                        "updateReplicationConfig",
                        "internal exception has message ID");
                throw new KLMConfigException(ke.getMessageID(),
                        ke.getTokens());
            }

            throw new KLMConfigException("CTGKM0601E",
                    new Object[] { attrName }, ke);
        } catch (Exception e) {
            // Any non-KLM exception, for example a runtime error during file creation or loading,
            // is audited the same way and wrapped in CTGKM0601E with the attribute name and the
            // cause.
            debug.trace("replication", CLASS_NAME, "updateReplicationConfig",
                    "updateConfig failed, Exception: \n" + e.getMessage());
            auditObject.auditFailure_ConfigMng(this, "modify",
                    "ReplicationConfigServiceImpl(). ", "updateConfig", e);
            auditObject.auditFailure_Replication_ConfigMng(this,
                    "modify", "ReplicationConfigServiceImpl(). ",
                    "updateConfig", e);
            debug.exit("replication", CLASS_NAME,
                    "updateReplicationConfig()");
            throw new KLMConfigException("CTGKM0601E",
                    new Object[] { attrName }, e);
        }
    }

    @Override
    public boolean updateReplicationConfig(KLMUserSession user, String attrName, Object value,  String securityCommand)
            throws KLMException, KLMAuthorizationException {
        debug.entry("replication", CLASS_NAME, "updateReplicationConfig");

        Object value1 = null;
        
        // Updating needs the Config permission, which is stricter than the Config_List permission
        // checked by the read paths. The value is then validated and written; securityCommand is
        // not used.
        authService.checkPermission(user, KLMOperation.Config,
                new KLMConfig());
        debug.exit("replication", CLASS_NAME, "updateReplicationConfig");
        return updateReplicationConfig(attrName, value, true);
    }

    @Override
    public boolean updateReplicationConfig(KLMUserSession user, int versionNum, String attrName, Object value,  String securityCommand)
            throws KLMException, KLMAuthorizationException {
        debug.entry("replication", CLASS_NAME, "updateReplicationConfig(KLMUserSession user, int versionNum, String attrType, Object attrValue, String deviceType)");

        Object value1 = null;
        
        debug.exit("replication", CLASS_NAME, "updateReplicationConfig(KLMUserSession user, int versionNum, String attrType, Object attrValue, String deviceType)");
        // The versioned form accepts no calls: it throws CTGKM3027E without a permission check and
        // without touching the store.
        throw new KLMException("CTGKM3027E");
    }
    
    
    /**
     * Deletes one replication setting and returns true only when the store reports that a restart
     * is needed. The attribute must currently have a value, or the call fails with CTGKM0556E
     * before any lock is taken.
     */
    public boolean deleteReplicationConfigEntry(String attrName)
            throws KLMConfigException {
        debug.entry("replication", CLASS_NAME,
                "deleteReplicationConfigEntry");
        Object value = null;
        try {
            // Any exception from the lookup is swallowed, including CTGKM0602E when the store is
            // not loaded. A missing attribute and a failed lookup therefore both end as CTGKM0556E
            // below.
            value = getAttributeValue(attrName);
        } catch (Exception e) {
            debug.trace("replication", "deleteReplicationConfigEntry",
                    "Error: \n" + e.getMessage(), e);
        }
        if (value == null) {
            KLMConfigException ce = new KLMConfigException("CTGKM0556E",
                    new Object[] { attrName });
            auditObject.auditFailure_ConfigMng(this, "delete",
                    "ReplicationConfigServiceImpl().", "deleteConfigEntry",
                    ce);
            auditObject.auditFailure_Replication_ConfigMng(this, "delete",
                    "ReplicationConfigServiceImpl(). ", "deleteConfigEntry",
                    ce);
            debug.exit("replication", CLASS_NAME,
                    "deleteReplicationConfigEntry");
            throw ce;
        }

        try {

            int status = CONFIG_STATUS_FAIL;

            // With no store nothing can be deleted: the failure is audited and CTGKM0603E is
            // thrown, then rethrown unchanged by the handler below.
            if (config == null) {
                debug.trace(
                        "replication",
                        CLASS_NAME,
                        "deleteReplicationConfigEntry",
                        "KeyServerInterface not available, unable to delete "
                                + attrName);
                status = CONFIG_STATUS_FAIL;

                KLMConfigException ce = new KLMConfigException("CTGKM0603E",
                        new Object[] { attrName });

                debug.exit("replication", CLASS_NAME,
                        "deleteReplicationConfigEntry");
                auditObject.auditFailure_ConfigMng(this, "delete",
                        "ReplicationConfigServiceImpl(). ",
                        "deleteConfigEntry", ce);
                auditObject.auditFailure_Replication_ConfigMng(this, "delete",
                        "ReplicationConfigServiceImpl(). ",
                        "deleteConfigEntry", ce);
                throw ce;
            }

            Properties props = new Properties();
            props.setProperty(attrName, "");
            debug.trace("replication", CLASS_NAME,
                    "ReplicationConfigServiceImpl",
                    "acquire backupRestoreReadLock, configWriteLock locks");

            // Same lock order as the update path: the backup/restore read lock first, then the
            // config write lock, released in reverse order in finally so that a failing delete or
            // sync still frees them.
            KLMLock[] locks = new KLMLock[] { KLMLock.backupRestoreReadLock,
                    KLMLock.configWriteLock };
            KLMLock.tryLocks(locks);

            try {
                // delete returns a status code, and sync runs while both locks are still held.
                status = this.config.delete(attrName);
                this.config.sync();
            } finally {
                debug.trace("replication", CLASS_NAME,
                        "ReplicationConfigServiceImpl",
                        "release configWriteLock, backupRestoreReadLock locks");
                locks = new KLMLock[] { KLMLock.configWriteLock,
                        KLMLock.backupRestoreReadLock };
                KLMLock.unlock(locks);
            }

            // A failed delete becomes CTGKM0603E. It is caught below, audited again and rethrown
            // unchanged.
            if (status == CONFIG_STATUS_FAIL) {
                throw new KLMConfigException("CTGKM0603E",
                        new Object[] { attrName });
            }

            auditObject.auditSuccess_ConfigMng(this, "delete",
                    "ReplicationConfigServiceImpl(). ", "deleteConfigEntry");
            auditObject.auditSuccess_Replication_ConfigMng(this, "delete",
                    "ReplicationConfigServiceImpl(). ", "deleteConfigEntry");
            debug.exit("replication", CLASS_NAME,
                    "deleteReplicationConfigEntry");
            // Only CONFIG_STATUS_RESTART_APP yields true. CONFIG_STATUS_FAIL is reported above as
            // CTGKM0603E; any other status returns false.
            return (status == CONFIG_STATUS_RESTART_APP);
        } catch (KLMException e) {
            debug.trace("replication", CLASS_NAME,
                    "deleteReplicationConfigEntry", "Error: \n" + e.getMessage(),
                    e);
            auditObject.auditFailure_ConfigMng(this, "delete",
                    "ReplicationConfigServiceImpl(). ", "deleteConfigEntry", e);
            auditObject.auditFailure_Replication_ConfigMng(this, "delete",
                    "ReplicationConfigServiceImpl(). ", "deleteConfigEntry", e);
            debug.exit("replication", CLASS_NAME,
                    "deleteReplicationConfigEntry");
            // Uses the same exception mapping as the update path, but the fallback wraps the cause
            // in CTGKM0603E.
            if (e instanceof KLMConfigException) {
                throw (KLMConfigException) e;
            } else if (e.getMessageID() != null) {
                debug.trace("replication", CLASS_NAME,
                        "deleteReplicationConfigEntry",
                        "internal exception has message ID");
                throw new KLMConfigException(e.getMessageID(), e.getTokens());
            }
            throw new KLMConfigException("CTGKM0603E",
                    new Object[] { attrName }, e);
        }
    }

    @Override
    public boolean deleteReplicationConfigEntry(KLMUserSession user, String attrName, String securityCommand)
            throws KLMException, KLMAuthorizationException {
        debug.entry("replication", CLASS_NAME,
                "deleteReplicationConfigEntry(KLMUserSession user, String attrType, String deviceType)");
        Object value = null;
        
        // Deleting needs the Config permission. After the check, the call goes to the session-less
        // delete, which also audits; securityCommand is not used.
        authService.checkPermission(user, KLMOperation.Config,
                new KLMConfig());
        debug.exit("replication", CLASS_NAME,
                "deleteReplicationConfigEntry(KLMUserSession user, String attrType, String deviceType)");
        return deleteReplicationConfigEntry(attrName);
    }

    @Override
    public boolean deleteReplicationConfigEntry(KLMUserSession user, int versionNum, String attrName, String securityCommand)
            throws KLMException {
        debug.entry("replication", CLASS_NAME,
                "deleteReplicationConfigEntry(KLMUserSession user,int versionNum, String attrType, String deviceType)");
        Object value = null;
        
        debug.exit("replication", CLASS_NAME,
                "deleteReplicationConfigEntry(KLMUserSession user,int versionNum, String attrType, String deviceType)");
        // The versioned delete is always refused with CTGKM3027E, before any permission check.
        throw new KLMException("CTGKM3027E");
    }

    /**
     * Returns the stored value as a String, or null when the store has no value for the name. With
     * no store loaded it throws CTGKM0602E.
     */
    public Object getAttributeValue(String attrName)
            throws KLMConfigException {
        debug.entry("replication", CLASS_NAME, "getAttributeValue");
        if (config == null) {
            debug.exit("replication", CLASS_NAME, "getAttributeValue");
            throw new KLMConfigException("CTGKM0602E",
                    new Object[] { attrName });
        }
        try {
            // The trace line masks the value when the attribute name contains "password", so
            // secrets do not appear in the debug output.
            Object value = config.get(attrName);
            debug.trace("replication", CLASS_NAME, "getAttributeValue",
                    attrName + " = " + getNonPasswordValue(attrName, value));
            debug.exit("replication", CLASS_NAME, "getAttributeValue");
            return value == null ? null : value.toString();
        } catch (KLMException e) {
            debug.trace("replication", CLASS_NAME, "getAttributeValue",
                    "Config.get(\"" + attrName + "\") error: \n"
                            + e.getMessage());
            auditObject.auditFailure_ConfigMng(this, "retrieve",
                    "ReplicationConfigServiceImpl(). ", "getAttributeValue", e);
            auditObject.auditFailure_Replication_ConfigMng(this, "retrieve",
                    "ReplicationConfigServiceImpl(). ", "getAttributeValue", e);
            // A lookup failure keeps its message ID and tokens when it has an ID; otherwise it is
            // wrapped in CTGKM0602E with the attribute name and the cause.
            if (e.getMessageID() != null) {
                debug.trace("replication", CLASS_NAME,
                        "getAttributeValue", "internal exception has message ID");
                debug.exit("replication", CLASS_NAME, "getAttributeValue");
                throw new KLMConfigException(e.getMessageID(), e.getTokens());
            }
            debug.exit("replication", CLASS_NAME, "getAttributeValue");
            throw new KLMConfigException("CTGKM0602E",
                    new Object[] { attrName }, e);
        }
    }

    @Override
    public Object getAttributeValue(KLMUserSession user, String attrName, String securityCommand)
            throws KLMException, KLMAuthorizationException {
        debug.entry("replication", CLASS_NAME,
                "getAttributeValue(KLMUserSession user, String attrType, String deviceType)");
        Object value = null;
        
        // Reading one value needs only the Config_List permission. deleteReplicationConfigEntry
        // does not pass through this overload, so it does not depend on this check.
        authService.checkPermission(user, KLMOperation.Config_List,
                new KLMConfig());
        debug.exit("replication", CLASS_NAME,
                "getAttributeValue(KLMUserSession user, String attrType, String deviceType)");
        return getAttributeValue(attrName);
    }

    /**
     * Returns the value unchanged unless the lowercased attribute name contains "password", in
     * which case it returns a fixed mask. For example, restore.TipadminPassword is masked and
     * backup.ClientPort1 is not. A null name gives an empty string whatever the value is.
     */
    private Object getNonPasswordValue(String attr, Object val) {
        debug.entry("replication", "ReplicationConfigServiceImpl",
                "getNonPasswordValue");
        debug.exit("replication", "ReplicationConfigServiceImpl",
                "getNonPasswordValue");
        if (attr == null) {
            return "";
        }
        return (attr.toLowerCase().indexOf("password") == -1) ? val : "******";
    }

    @Override
    public Object getReplicationConfigEntry(KLMUserSession user, String attrName, String securityCommand)
            throws KLMException, KLMAuthorizationException {
        debug.entry("replication", CLASS_NAME,
                "getReplicationConfigEntry)");
        
        debug.exit("replication", CLASS_NAME,
                "getReplicationConfigEntry)");
        
        // Delegates to the session overload of getAttributeValue, which performs the Config_List
        // check, so this method adds no check of its own.
        return getAttributeValue(user, attrName, securityCommand);
    }

    /**
     * Session-less read with no permission check; it returns the same string or null as
     * getAttributeValue.
     */
    public Object getReplicationConfigEntry(String attrName) throws KLMConfigException {
        debug.entry("replication", CLASS_NAME, "getReplicationConfigEntry)");
        debug.entry("replication", CLASS_NAME,
                "getReplicationConfigEntry)");
        return getAttributeValue(attrName);
    }

    @Override
    public Map<String, String> getReplicationConfigEntries(KLMUserSession user, String securityCommand)
            throws KLMException, KLMAuthorizationException {
        debug.entry("replication", CLASS_NAME,
                "getReplicationConfigEntries(KLMUserSession user, String deviceType)");
        Object value = null;
        
        // Bulk reads need the Config_List permission, and a missing store fails with CTGKM0602E,
        // the same as a single read.
        authService.checkPermission(user, KLMOperation.Config_List,
                new KLMConfig());
        if (config == null) {
            throw new KLMConfigException("CTGKM0602E",
                    new Object[] { "getReplicationConfigEntries" });
        }
        // Copies every entry of the Hashtable returned by config.get() into a new HashMap. Keys
        // are cast to String, values are stored as their toString, and entries whose value is null
        // are skipped. Unlike listReplicationConfig, the values here are not masked.
        Hashtable retval = this.config.get();
        Map<String, String> retMap = new HashMap<String,String>(retval.size());
        Object property = null;
        for (String key : (Set<String>) retval.keySet()) {
            property = retval.get(key);
            if (property != null) {
                retMap.put(key, property.toString());
            }
        }

        debug.trace("replication", CLASS_NAME,
                "getReplicationConfigEntries", "Returning " + retMap.size()
                        + " attributes");
        // Only the successful bulk read is audited; authorization and missing-store failures leave
        // the method before this point.
        auditObject.auditSuccess_ConfigMng(this, "retrieve",
                "ReplicationConfigServiceImpl(). ", "getAttributes");
        auditObject.auditSuccess_Replication_ConfigMng(this, "retrieve",
                "ReplicationConfigServiceImpl(). ", "getAttributes");
        debug.exit("replication", CLASS_NAME,
                "getReplicationConfigEntries(KLMUserSession, String");
        return retMap;
    }

    /**
     * Looks up the parameter's number in ConfigParams.paramNames and runs that parameter's check.
     * Each branch throws its own message ID when the value is out of range or badly formed, so the
     * caller's update never reaches the store.
     */
    private void validateConfigParamValue(String parameterName,
            String parameterValue) throws KLMConfigException, KLMException {
        debug.entry("replication", "ReplicationConfigServiceImpl",
                "validateConfigParamValue");

        // A name that is not in the table becomes -1 and falls to the default branch, so unknown
        // parameters are accepted without any check.
        Integer paramValue = ConfigParams.paramNames.get(parameterName);
        if (paramValue == null) {
            paramValue = -1;
        }
        switch (paramValue) {
        case 49:
            debug.trace("replication",
                    "ReplicationConfigServiceImpl",
                    "validateConfigParamValue",
                    "replication.MaxLogFileSize");
            Integer logFileSize;
            try {
                logFileSize = new Integer(parameterValue);

                // The branch traced as replication.MaxLogFileSize accepts 100 to 500000 inclusive.
                // "99", "500001" and "12a" all give CTGKM2103E; the last one arrives through the
                // NumberFormatException catch.
                if ((logFileSize < 100) || (logFileSize > 500000)) {
                    throw new KLMConfigException("CTGKM2103E");
                }
            } catch (NumberFormatException nfe) {
                throw new KLMConfigException("CTGKM2103E");
            }
            break;
        case 50:
            debug.trace("replication",
                    "ReplicationConfigServiceImpl",
                    "validateConfigParamValue",
                    "replication.MaxLogFileNum");
            Integer fileNum;
            try {
                fileNum = new Integer(parameterValue);
                // The branch traced as replication.MaxLogFileNum accepts 2 to 100 inclusive. "1"
                // or "abc" gives CTGKM2104E.
                if ((fileNum < 2) || (fileNum > 100)) {
                    throw new KLMConfigException("CTGKM2104E");
                }
            } catch (NumberFormatException nfe) {
                throw new KLMConfigException("CTGKM2104E");
            }
            break;
        case 51:
            debug.trace("replication",
                    "ReplicationConfigServiceImpl",
                    "validateConfigParamValue",
                    "replication.MaxBackupNum");
            Integer fileNum2;
            try {
                fileNum2 = new Integer(parameterValue);
                // The branch traced as replication.MaxBackupNum accepts 2 to 10 inclusive. "11"
                // gives CTGKM2105E.
                if ((fileNum2 < 2) || (fileNum2 > 10)) {
                    throw new KLMConfigException("CTGKM2105E");
                }
            } catch (NumberFormatException nfe) {
                throw new KLMConfigException("CTGKM2105E");
            }
            break;
        case 52:
            debug.trace("replication",
                    "ReplicationConfigServiceImpl",
                    "validateConfigParamValue",
                    "replication.MasterListenPort");
            try {
                // The branch traced as replication.MasterListenPort first checks the range 1 to
                // 65535 (CTGKM2106E). It then compares the value with every other known listener
                // or client port and reports the first match by its key with CTGKM2107E.
                int maxPortNum = Integer.parseInt(parameterValue);

                if (maxPortNum < 1 || maxPortNum > 65535) {
                    throw new KLMConfigException("CTGKM2106E");
                } 
                // the port must not collide with any other configured listener or client port
                String tcpPort = "TransportListener.tcp.port";
                // The TCP, SSL and KMIP ports come from the main configuration, while
                // restore.ListenPort and the client ports come from the replication store. A key
                // that has no value there is skipped.
                String tcpPortValue = (String) tklmconfig.get(tcpPort);

                if ((tcpPortValue != null)
                        && (maxPortNum == Integer.parseInt(tcpPortValue))) {
                    throw new KLMConfigException("CTGKM2107E",
                            new Object[] {
                            "replication.MasterListenPort",
                            tcpPort });
                }

                String sslPort = "TransportListener.ssl.port";
                String sslPortValue = (String) tklmconfig.get(sslPort);

                if ((sslPortValue != null)
                        && (maxPortNum == Integer.parseInt(sslPortValue))) {
                    throw new KLMConfigException("CTGKM2107E",
                            new Object[] {
                            "replication.MasterListenPort",
                            sslPort });
                }

                String backupPort = "restore.ListenPort";
                String backupListenPortValue = (String) config
                        .get(backupPort);

                if ((backupListenPortValue != null)
                        && (maxPortNum == Integer
                        .parseInt(backupListenPortValue))) {
                    throw new KLMConfigException("CTGKM2107E",
                            new Object[] {
                            "replication.MasterListenPort",
                            backupPort });
                }

                String kmipPort = "KMIPListener.ssl.port";
                String kmipsslPortValue = (String) tklmconfig
                        .get(kmipPort);
                if ((kmipsslPortValue != null)
                        && (maxPortNum == Integer.parseInt(kmipsslPortValue))) {
                    throw new KLMConfigException("CTGKM2107E",
                            new Object[] {
                            "replication.MasterListenPort",
                            kmipPort });
                }

                String backupClientPort = "";
                String backupClientPortValue = null;
                String[] ports = {
                        "backup.ClientPort1",
                        "backup.ClientPort2",
                        "backup.ClientPort3",
                        "backup.ClientPort4",
                        "backup.ClientPort5",
                        "backup.ClientPort6",
                        "backup.ClientPort7",
                        "backup.ClientPort8",
                        "backup.ClientPort9",
                        "backup.ClientPort10" };
                // Checks backup.ClientPort1 through backup.ClientPort10 in order. For example, if
                // backup.ClientPort3 holds 2222 and the new value is 2222, CTGKM2107E names
                // backup.ClientPort3.
                for (int i = 0; i < ports.length; i++) {
                    backupClientPort = ports[i];
                    backupClientPortValue = (String) config
                            .get(backupClientPort);
                    if ((backupClientPortValue != null)
                            && (maxPortNum == Integer
                            .parseInt(backupClientPortValue))) {
                        throw new KLMConfigException("CTGKM2107E",
                                new Object[] {
                                "replication.MasterListenPort",
                                backupClientPort });
                    }
                }
            } catch (NumberFormatException nfe) {
                // A non-numeric input lands here. So does a non-numeric value already stored under
                // one of the compared keys, which is then reported with the same CTGKM2106E.
                throw new KLMConfigException("CTGKM2106E");
            }

            break;
        case 53:
            debug.trace("replication",
                    "ReplicationConfigServiceImpl",
                    "validateConfigParamValue",
                    "backup.CheckFrequency");

            Integer freq;
            try {
                // The check frequency and a daily start time exclude each other. If
                // backup.DailyStartReplicationBackupTime holds any non-empty value, for example
                // "02:00", every frequency is refused with CTGKM2109E before the new value is even
                // parsed.
                String dsv = (String) config
                        .get("backup.DailyStartReplicationBackupTime");
                if ((dsv != null) && (!dsv.equalsIgnoreCase(""))) {
                    throw new KLMConfigException("CTGKM2109E");
                }
                String paramValueTemp = parameterValue;
                freq = new Integer(paramValueTemp);

                // Any whole number from 1 upward is accepted, with no upper limit. "0" or "x"
                // gives CTGKM2108E.
                if (freq < 1) {
                    throw new KLMConfigException("CTGKM2108E");
                }
            } catch (NumberFormatException nfe) {
                throw new KLMConfigException("CTGKM2108E");
            }
            break;

        case 54:
            debug.trace(
                    "replication",
                    "ReplicationConfigServiceImpl",
                    "validateConfigParamValue",
                    "backup.DailyStartReplicationBackupTime");

            // The first test allows only digits and colons. The second requires H:MM or HH:MM on a
            // 24-hour clock. "7:05" and "23:59" pass, while "24:00", "07:5" and an empty string
            // fail, all with CTGKM2110E.
            if (!(parameterValue.matches("[:0-9]*"))) {
                throw new KLMConfigException("CTGKM2110E");
            } else {
                if (!Pattern
                        .compile("([01]?[0-9]|2[0-3]):[0-5][0-9]")
                        .matcher(parameterValue).matches()) {
                    throw new KLMConfigException("CTGKM2110E");
                }
            }
            break;

        case 55:
            debug.trace("replication",
                    "ReplicationConfigServiceImpl",
                    "validateConfigParamValue",
                    "backup.SerializeRestores");

            // Accepts only true or false, in any letter case. "TRUE" passes and "yes" gives
            // CTGKM2111E.
            if ((!parameterValue.equalsIgnoreCase("true"))
                    && (!parameterValue.equalsIgnoreCase("false"))) {
                throw new KLMConfigException("CTGKM2111E");
            }
            break;

        case 56:
            debug.trace("replication",
                    "ReplicationConfigServiceImpl",
                    "validateConfigParamValue",
                    "backup.BackupDescriptionText");

            // The description may be at most 100 characters; 101 or more gives CTGKM2112E.
            if (parameterValue.length() >= 101) {
                throw new KLMConfigException("CTGKM2112E");
            }
            break;
        case 57:
            debug.trace("replication",
                    "ReplicationConfigServiceImpl",
                    "validateConfigParamValue",
                    "backup.ReleaseKeys");

            // backup.ReleaseKeys can only be set when enableKeyRelease is "true" (any case) in the
            // main configuration; if it is absent or anything else, the call fails with CTGKM2114E
            // before the value is looked at.
            String bKeyRelease = (String) tklmconfig
                    .get("enableKeyRelease");

            if ((bKeyRelease == null)
                    || (!bKeyRelease
                    .equalsIgnoreCase("true"))) {
                throw new KLMConfigException("CTGKM2114E");
            } else if ((!parameterValue
                    .equalsIgnoreCase("BACKUP"))
                    && (!parameterValue
                    .equalsIgnoreCase("RESTORE"))
                    && (!parameterValue
                    .equalsIgnoreCase("OFF"))) {
                throw new KLMConfigException("CTGKM2113E");
            }
            break;

        case 58:
            debug.trace("replication",
                    "ReplicationConfigServiceImpl",
                    "validateConfigParamValue",
                    "restore.ListenPort");
            try {
                // The branch traced as restore.ListenPort mirrors the master-port branch. Its
                // range failure is CTGKM2115E and a collision is CTGKM2116E, and it compares
                // against replication.MasterListenPort instead of against itself.
                int maxPortNum = Integer.parseInt(parameterValue);
                if (maxPortNum < 1 || maxPortNum > 65535) {
                    throw new KLMConfigException("CTGKM2115E");
                }
                String tcpPort = "TransportListener.tcp.port";
                String tcpPortValue = (String) tklmconfig.get(tcpPort);

                if ((tcpPortValue != null)
                        && (maxPortNum == Integer.parseInt(tcpPortValue))) {
                    throw new KLMConfigException("CTGKM2116E",
                            new Object[] {
                            "restore.ListenPort",
                            tcpPort });
                }

                String sslPort = "TransportListener.ssl.port";

                String sslPortValue = (String) tklmconfig.get(sslPort);

                if ((sslPortValue != null)
                        && (maxPortNum == Integer.parseInt(sslPortValue))) {
                    throw new KLMConfigException("CTGKM2116E",
                            new Object[] {
                            "restore.ListenPort",
                            sslPort });
                }

                String masterListenPort = "replication.MasterListenPort";
                String masterListernePortValue = (String) config
                        .get(masterListenPort);
                if ((masterListernePortValue != null)
                        && (maxPortNum == Integer
                        .parseInt(masterListernePortValue))) {
                    throw new KLMConfigException("CTGKM2116E",
                            new Object[] {
                            "restore.ListenPort",
                            masterListenPort });
                }

                String kmipPort = "KMIPListener.ssl.port";
                String kmipsslPortValue = (String) tklmconfig
                        .get(kmipPort);
                if ((kmipsslPortValue != null)
                        && (maxPortNum == Integer.parseInt(kmipsslPortValue))) {
                    throw new KLMConfigException("CTGKM2116E",
                            new Object[] {
                            "restore.ListenPort",
                            kmipPort });
                }

                String backupClientPort = "";
                String backupClientPortValue = null;
                String[] ports = {
                        "backup.ClientPort1",
                        "backup.ClientPort2",
                        "backup.ClientPort3",
                        "backup.ClientPort4",
                        "backup.ClientPort5",
                        "backup.ClientPort6",
                        "backup.ClientPort7",
                        "backup.ClientPort8",
                        "backup.ClientPort9",
                        "backup.ClientPort10" };
                // Same scan over the ten client ports, naming the first key that holds the same
                // number.
                for (int i = 0; i < ports.length; i++) {
                    backupClientPort = ports[i];
                    backupClientPortValue = (String) config
                            .get(backupClientPort);
                    if ((backupClientPortValue != null)
                            && (maxPortNum == Integer
                            .parseInt(backupClientPortValue))) {
                        throw new KLMConfigException("CTGKM2116E",
                                new Object[] {
                                "restore.ListenPort",
                                backupClientPort });
                    }
                }
            } catch (NumberFormatException nfe) {
                // As in the master-port branch, a non-numeric input or a non-numeric stored port
                // value ends here as CTGKM2115E.
                throw new KLMConfigException("CTGKM2115E");
            }

            break;

        case 59:
            debug.trace(
                    "replication",
                    "ReplicationConfigServiceImpl",
                    "validateConfigParamValue",
                    "restore.DailyStartReplicationRestoreTime");

            // Same two-stage H:MM check as the daily backup time, reported as CTGKM2117E. For
            // example, "1:30" passes and "25:00" fails.
            if (!(parameterValue.matches("[:0-9]*"))) {
                throw new KLMConfigException("CTGKM2117E");
            } else {
                if (!Pattern
                        .compile("([01]?[0-9]|2[0-3]):[0-5][0-9]")
                        .matcher(parameterValue).matches()) {
                    throw new KLMConfigException("CTGKM2117E");
                }
            }
            break;

        case 60:
            debug.trace(
                    "replication",
                    "ReplicationConfigServiceImpl",
                    "validateConfigParamValue",
                    "restore.NumAttemptRetryFailedRestore ");

            Integer rLog;
            try {
                // The retry count accepts 0, 1 or 2 only; "3" or "-1" gives CTGKM2118E.
                rLog = new Integer(parameterValue);
                if ((rLog < 0) || (rLog > 2)) {
                    throw new KLMConfigException("CTGKM2118E");
                }
            } catch (NumberFormatException nfe) {
                throw new KLMConfigException("CTGKM2118E");
            }
            break;

        case 61:
            debug.trace(
                    "replication",
                    "ReplicationConfigServiceImpl",
                    "validateConfigParamValue",
                    "restore.RevertToPeviousBackupOnFailure");

            // Accepts only true or false, in any letter case; anything else gives CTGKM2119E.
            if ((!parameterValue.equalsIgnoreCase("true"))
                    && (!parameterValue.equalsIgnoreCase("false"))) {
                throw new KLMConfigException("CTGKM2119E");
            }
            break;

        case 62:
            debug.trace("replication",
                    "ReplicationConfigServiceImpl",
                    "validateConfigParamValue", "backup.TLSCertAlias");

            // The alias is lowercased before the lookup, and validateCert requires a certificate
            // of the SSL device type.
            String certAlias = parameterValue.toLowerCase();
            validateCert(certAlias,
                    KLMDeviceType.DefaultDeviceType.SSL.ordinal());
            break;

        case 63:
            debug.trace("replication",
                    "ReplicationConfigServiceImpl",
                    "validateConfigParamValue", "backup.ClientPort1");
            // Each of the ten client-port branches checks only the 1 to 65535 range through
            // validateClientPorts; they do not compare the port against the listener ports.
            validateClientPorts(parameterValue);
            break;
        case 64:
            debug.trace("replication",
                    "ReplicationConfigServiceImpl",
                    "validateConfigParamValue", "backup.ClientPort2");
            validateClientPorts(parameterValue);
            break;
        case 65:
            debug.trace("replication",
                    "ReplicationConfigServiceImpl",
                    "validateConfigParamValue", "backup.ClientPort3");
            validateClientPorts(parameterValue);
            break;
        case 66:
            debug.trace("replication",
                    "ReplicationConfigServiceImpl",
                    "validateConfigParamValue", "backup.ClientPort4");
            validateClientPorts(parameterValue);
            break;
        case 67:
            debug.trace("replication",
                    "ReplicationConfigServiceImpl",
                    "validateConfigParamValue", "backup.ClientPort5");
            validateClientPorts(parameterValue);
            break;
        case 68:
            debug.trace("replication",
                    "ReplicationConfigServiceImpl",
                    "validateConfigParamValue", "backup.ClientPort6");
            validateClientPorts(parameterValue);
            break;
        case 69:
            debug.trace("replication",
                    "ReplicationConfigServiceImpl",
                    "validateConfigParamValue", "backup.ClientPort7");
            validateClientPorts(parameterValue);
            break;
        case 70:
            debug.trace("replication",
                    "ReplicationConfigServiceImpl",
                    "validateConfigParamValue", "backup.ClientPort8");
            validateClientPorts(parameterValue);
            break;
        case 71:
            debug.trace("replication",
                    "ReplicationConfigServiceImpl",
                    "validateConfigParamValue", "backup.ClientPort9");
            validateClientPorts(parameterValue);
            break;
        case 72:
            debug.trace("replication",
                    "ReplicationConfigServiceImpl",
                    "validateConfigParamValue", "backup.ClientPort10");
            validateClientPorts(parameterValue);
            break;

        case 73:
            debug.trace("replication",
                    "ReplicationConfigServiceImpl",
                    "validateConfigParamValue",
                    "backup.EncryptionPassword");

            // The encryption password must have at least 7 characters and fewer than 175 bytes in
            // the platform default charset. "secret" (6 characters) gives CTGKM2122E, while
            // "secret1" passes.
            if ((parameterValue.getBytes().length >= 175)
                    || (parameterValue.length() <= 6)
                    || (parameterValue == null)) {
                throw new KLMConfigException("CTGKM2122E");
            }
            break;

        case 77:
            debug.trace("replication", "ConfigUpdateEntry",
                    "validateConfigParamValue",
                    "backup.ObfuscatedEncryptionPassword");
            throw new KLMConfigException("CTGKM2123E");
        case 74:
            debug.trace("replication", "ConfigUpdateEntry",
                    "validateConfigParamValue",
                    "replication.role");

            // The role must be clone or master, in any letter case; anything else gives
            // CTGKM2100E.
            if ((!parameterValue.equalsIgnoreCase("clone"))
                    && (!parameterValue.equalsIgnoreCase("master"))) {
                throw new KLMConfigException("CTGKM2100E");
            }
            break;
        case 75:
            debug.trace("replication", "ConfigUpdateEntry",
                    "validateConfigParamValue",
                    "replication.BackupDestDir");

            // Accepts the value only when it names an existing directory whose path consists of
            // letters, digits and the characters . \ / :. For example, an existing "C:/my dir"
            // fails because of the space, and a path that does not exist fails as well, both with
            // CTGKM2101E.
            boolean bdirectory = (new File(parameterValue)).exists();
            File f = new File(parameterValue);

            if ((bdirectory == true)
                    && (!(parameterValue.matches("[\\p{Alnum}[\\.[\\\\[\\/[\\:]]]]]*")))
                    || (parameterValue == null)
                    || (f.isDirectory() != true)) {

                throw new KLMConfigException("CTGKM2101E");

            }
            break;
        case 76:
            debug.trace("replication", "ConfigUpdateEntry",
                    "validateConfigParamValue",
                    "Replication.auditLogName");
            // The audit log name must be creatable below the server root; validateFileName checks
            // this by creating and deleting a probe file.
            validateFileName(parameterValue);
            break;
        case 80:
            debug.trace("replication",
                    "ReplicationConfigServiceImpl",
                    "validateConfigParamValue",
                    "restore.TipadminPassword");
            // The password is accepted when it is null or blank, or when it has at least 7
            // characters and fewer than 20 bytes. "" and "abcdefg" pass, while "abc" gives
            // CTGKM2125E.
            if (!((parameterValue == null)
                    || (parameterValue.trim().length() <= 0)
                    || ((parameterValue.getBytes().length < 20) && (parameterValue
                    .length() > 6)))) {
                throw new KLMConfigException("CTGKM2125E");
            }
            break;
        case 81:
            debug.trace("replication", "ConfigUpdateEntry",
                    "validateConfigParamValue",
                    "restore.ObfuscatedTipadminPassword");
            throw new KLMConfigException("CTGKM2126E");
        case 82:
            debug.trace("replication", "ConfigUpdateEntry",
                    "validateConfigParamValue",
                    "lastSuccessfulReplicationDate");
            // The last successful replication date cannot be set by a caller; every value is
            // refused with CTGKM2244E, with the parameter name as its token.
            throw new KLMConfigException("CTGKM2244E",
                    new Object[] { parameterName });
        default:
            debug.trace("replication", "ConfigUpdateEntry",
                    "validateConfigParamValue",
                    "parameter does not need to be verified");
            break;
        }

        debug.exit("replication",
                "ReplicationConfigServiceImpl",
                "validateConfigParamValue");
    }

    /**
     * Checks that the given file can be created below the TKLM root.
     * 
     * @param fName file name, relative to the TKLM root
     * @throws KLMConfigException
     */
    private void validateFileName(String fName) throws KLMConfigException {
        debug.entry("replication",
                "ReplicationConfigServiceImp", "validateFileName");

        try {

            String fileName = fName;
            // Only one leading slash is removed, so "/logs/audit.log" becomes "logs/audit.log" and
            // is treated as relative to the server root, while "//x" becomes "/x".
            if (fileName.indexOf("/") == 0) {
                fileName = fileName.substring(1); // ck for "/"
                debug.trace("replication",
                        "ReplicationConfigServiceImp",
                        "validateFileName", "audit fileName=" + fileName);
            }
            // This file is resolved against the process working directory, while a missing parent
            // is created under TKLMUtil.TKLM_ROOT. The probe further down resolves the same
            // relative path under TKLMUtil.TKLM_ROOT.
            java.io.File file = new File(fileName);
            if (!file.exists()) {
                debug.trace("replication",
                        "ReplicationConfigServiceImp",
                        "validateFileName", "file does not exist" + fileName);
                java.io.File parentDir = new File(TKLMUtil.TKLM_ROOT, fileName).getParentFile();
                if (parentDir != null && !parentDir.exists()) {
                    debug.trace("replication",
                            "ReplicationConfigServiceImp",
                            "validateFileName", "parent does not exist "
                                    + parentDir);
                    parentDir.mkdirs();
                }
            }

            // The relative path is split into its parent and its name. "logs/audit.log" gives the
            // probe TKLM_ROOT/logs/audit.log; a bare "audit.log" has no parent and is probed
            // directly under the root.
            String relativePath = file.getParent();
            String childName = file.getName();
            File dirPath = null;

            String path = null;
            if (relativePath != null) {
                path = TKLMUtil.TKLM_ROOT + "/" + relativePath;
                dirPath = new File(path);
                if (!dirPath.exists()) {
                    // If the directory cannot be created, a plain KLMException is thrown. Because
                    // it is not a KLMConfigException, the generic handler below reports it as
                    // CTGKM3069E.
                    boolean isSuccess = dirPath.mkdirs();
                    if (!isSuccess) {
                        throw new KLMException("CTGKM3067E",
                                new Object[] { dirPath });
                    }
                }
            } else {
                path = TKLMUtil.TKLM_ROOT;
                dirPath = new File(path);
            }
            File conf = new File(dirPath, childName);
            boolean valid = false;
            // When the target is absent, the probe file is created and then deleted again. Any
            // exception during creation, or a false result, gives CTGKM3068E. Directories created
            // above are not removed.
            if (!conf.exists()) {
                boolean ret = false;
                try {
                    ret = conf.createNewFile();
                } catch (Exception e) {
                    debug.trace("replication",
                            "ReplicationConfigServiceImp",
                            "validateFileName", e);
                    throw new KLMConfigException("CTGKM3068E",
                            new Object[] { file.getAbsolutePath() });
                }
                if (!ret) {
                    throw new KLMConfigException("CTGKM3068E",
                            new Object[] { file.getAbsolutePath() });
                }
                boolean is = conf.delete();
                debug.trace("replication",
                        "ReplicationConfigServiceImp",
                        "validateFileName", "delete the file?" + is);

            } else if (conf.isDirectory()) {
                // An existing entry with that name is accepted without a probe when it is a
                // regular file; only an existing directory is refused.
                debug.trace("replication",
                        "ReplicationConfigServiceImp",
                        "validateFileName",
                        "config file should not be a directory.");
                throw new KLMConfigException("CTGKM3068E",
                        new Object[] { conf.getAbsolutePath() });
            }

        } catch (KLMConfigException e) {
            debug.trace("replication",
                    "ReplicationConfigServiceImp", "validateFileName", e);
            // Config exceptions pass through unchanged, and any other failure, such as a security
            // or I/O error, becomes CTGKM3069E.
            throw e;
        } catch (Exception ex) {
            debug.trace("replication",
                    "ReplicationConfigServiceImp", "validateFileName", ex);
            throw new KLMConfigException("CTGKM3069E");
        }

        debug.exit("replication",
                "ReplicationConfigServiceImp", "validateFileName");

    }

    private void validateCert(String certAlias, int deviceType)
            throws KLMConfigException {
        debug.entry("replication", "ReplicationConfigServiceImp", "validateCert");

        String keystoreName = null;

        CertificateOperationServiceImpl certificate_service = null;

        try {
            certificate_service = new CertificateOperationServiceImpl();
            // If building the certificate service throws, keystoreName is still null, so
            // CTGKM3071E is thrown before the service is used.
            keystoreName = (String) tklmconfig.get("config.keystore.name");
        } catch (KLMException e) {
            debug.trace("replication", "ReplicationConfigServiceImpl", "validateCert", e);
        }

        if (keystoreName == null) {
            throw new KLMConfigException("CTGKM3071E");
        }

        KLMKeyStore keystore = new KLMKeyStore();
        keystore.setKeyStoreName(keystoreName);

        KLMCertificate cert = null;
        try {
            // A lookup failure is only traced and treated like a missing alias, so both give
            // CTGKM0567E with the alias.
            cert = certificate_service.searchCertificate(certAlias, keystore);
        } catch (KLMException e) {
            debug.trace("replication", "ReplicationConfigServiceImpl", "validateCert", e);
        }
        if (cert == null) {
            throw new KLMConfigException("CTGKM0567E",
                    new Object[] { certAlias });
        }

        // The certificate's device type must be the requested one or CONFLICTED, otherwise
        // CTGKM3072E. Only then is the deactivation date checked: a date before now gives
        // CTGKM3098E, so a type mismatch is reported before an expired certificate.
        if ((cert.getDeviceType() != KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal())
                && (cert.getDeviceType() != deviceType)) {
            throw new KLMConfigException("CTGKM3072E");
        } else if ((cert.getDeactivationDate()).before(new Date())) {
            throw new KLMConfigException("CTGKM3098E");
        } else {
            // do nothing;
        }
        debug.exit("replication", "ReplicationConfigServiceImp", "validateCert");
    }

    private static void validateClientPorts(String portValue)
            throws KLMConfigException {
        debug.entry("replication",
                "ReplicationConfigServiceImp", "validateClientPorts");

        try {

            debug.trace("replication", "ReplicationConfigServiceImpl",
                    "validateClientPorts",
                    "Get the backup.Clientport from the config file: "
                            + portValue);
            // Only the numeric range is checked. "0", "65536" and "http" all give CTGKM2120E; "0"
            // and "65536" fail the range test, while "http" fails in the NumberFormatException
            // catch.
            int port = Integer.parseInt(portValue);

            debug.trace("replication", "ReplicationConfigServiceImpl",
                    "validateClientPorts",
                    "Checking the port number is digit only: " + port);
            if ((port < 1) || (port > 65535)) {
                throw new KLMConfigException("CTGKM2120E");
            }
        } catch (NumberFormatException e) {
            debug.trace("replication", "ReplicationConfigServiceImpl",
                    "validateClientPorts",
                    "The backup.ClientPort is not a valid port number. The exception is:  "
                            + e);
            throw new KLMConfigException("CTGKM2120E");
        }
        debug.exit("replication", "ReplicationConfigServiceImp",
                "validateClientPorts");
    }

    /**
     * The general configuration listing is not offered here. This method and most of the methods
     * below throw CTGKM0600E with an operation name as their token.
     */
    public String listConfig(KLMUserSession user) throws KLMConfigException,
    KLMAuthorizationException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "listConfig" });
    }

    /**
     * The location lookups for audit, configuration, drive table and log data are all refused with
     * CTGKM0600E.
     */
    public String getAuditDataLocation() throws KLMConfigException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "getAuditDataLocation" });
    }

    public String getReplicationAuditDataLocation() throws KLMConfigException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "getReplicationAuditDataLocation" });
    }

    public String getConfigDataLocation() throws KLMConfigException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "getConfigDataLocation" });
    }
    
    public String getReplicationConfigDataLocation() throws KLMConfigException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "getConfigDataLocation" });
    }

    public String getDriveTableLocation() throws KLMConfigException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "getDriveTableLocation" });
    }

    public String getLogDataLocation() throws KLMConfigException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "getLogDataLocation" });
    }

    /**
     * Private rollover helpers follow the same pattern and throw CTGKM0600E if they are called.
     */
    private KLMKeyRollOver getRollOver(String alias, Date date)
            throws KLMException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "getRollOver" });
    }

    public KLMKeyRollOver getRollOver(KLMUserSession user, String alias,
            Date date) throws KLMException, KLMAuthorizationException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "getRollOver" });
    }

    public List<KLMKeyRollOver> listRollOvers(KLMUserSession user, String alias)
            throws KLMException, KLMAuthorizationException {
        // This overload throws the unchecked UnsupportedOperationException rather than a
        // KLMConfigException with a message ID.
        throw new UnsupportedOperationException();
    }

    private List<KLMKeyRollOver> listRollOvers(String alias, String serialno)
            throws KLMException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "listRollOvers" });
    }

    public List<KLMKeyRollOver> listRollOvers(KLMUserSession user,
            String alias, String serialno) throws KLMException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "listRollOvers" });
    }

    public boolean isRollOver(String alias, String serialno, String date)
            throws KLMException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "isRollOver" });
    }

    private void deleteRollOver(KLMKeyRollOver rollover) throws KLMException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "deleteRollOver" });
    }

    private void addRollOver(KLMKeyRollOver rollover) throws KLMException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "addRollOver" });
    }

    /**
     * Merging or overriding a configuration from raw bytes, for either the general or the
     * replication settings, is refused with CTGKM0600E.
     */
    public boolean merge(KLMUserSession user, byte[] data)
            throws KLMException, KLMAuthorizationException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "merge(KLMUserSession user, byte[] otherConfig)" });
    }
    
    public boolean Replicationmerge(KLMUserSession user, byte[] data)
            throws KLMException, KLMAuthorizationException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "Replicationmerge(KLMUserSession user, byte[] otherConfig)" });
    }

    public boolean override(KLMUserSession user, byte[] data)
            throws KLMException, KLMAuthorizationException {
        throw new KLMConfigException(
                "CTGKM0600E",
                new Object[] { "override(KLMUserSession user, byte[] otherConfig)" });
    }
    
    public boolean Replicationoverride(KLMUserSession user, byte[] data)
            throws KLMException, KLMAuthorizationException {
        throw new KLMConfigException(
                "CTGKM0600E",
                new Object[] { "Replicationoverride(KLMUserSession user, byte[] otherConfig" });
    }

    /**
     * General configuration updates are refused here; replication settings are changed through
     * updateReplicationConfig, which validates and locks.
     */
    @Override
    public boolean updateConfig(KLMUserSession user, String attrName,
            Object value, String deviceType) throws KLMException,
            KLMAuthorizationException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "updateConfig" });
    }

    @Override
    public boolean updateConfig(KLMUserSession user, int versionNum,
            String attrName, Object value, String deviceType)
            throws KLMException, KLMAuthorizationException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "updateConfig" });
    }

    /**
     * General configuration reads are refused, whether or not a session is given; replication
     * values are read through getAttributeValue.
     */
    public Object getConfigEntry(String attrName) throws KLMConfigException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "getConfigEntry" });
    }

    @Override
    public Object getConfigEntry(KLMUserSession user, String attrName,
            String deviceType) throws KLMException, KLMAuthorizationException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "getConfigEntry" });
    }

    public Map<String, String> getConfigEntries(KLMUserSession user,
            String deviceType) throws KLMException, KLMAuthorizationException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "getConfigEntries" });
    }

    /**
     * General configuration deletes are refused; replication entries are removed through
     * deleteReplicationConfigEntry.
     */
    @Override
    public boolean deleteConfigEntry(KLMUserSession user, String attrName,
            String deviceType) throws KLMException, KLMAuthorizationException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "deleteConfigEntry" });
    }

    @Override
    public boolean deleteConfigEntry(KLMUserSession user, int versionNum,
            String attrName, String deviceType) throws KLMException,
            KLMAuthorizationException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "deleteConfigEntry" });
    }

    /**
     * Rollover deletion is refused with CTGKM0600E, without a permission check.
     */
    @Override
    public void deleteRollOver(KLMUserSession user, KLMKeyRollOver rollover)
            throws KLMException, KLMAuthorizationException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "addRollOver" });
    }

    @Override
    public void addRollOver(KLMUserSession user, KLMKeyRollOver rollover)
            throws KLMException, KLMAuthorizationException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "addRollOver" });
    }

    private boolean isRolloverAfterCertExpiration(Date date,
            Date certificateExpirationDate) throws KLMConfigException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "isRolloverAfterCertExpiration" });
    }

    private static String getDeviceTypeName(KLMSchedulerTaskStatus registeredDrive)
            throws KLMException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "getDeviceTypeName" });
    }

    /**
     * License import is refused with CTGKM0600E.
     */
    @Override
    public void importLicense(KLMUserSession clientSession, String licenseName)
            throws KLMException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "importLicense" });
    }

    /**
     * Unlike the surrounding methods, this returns null without a permission check or any lookup,
     * instead of throwing.
     */
    @Override
    public Collection<KLMLicenseInfo> countLicense(KLMUserSession user,
            String group) throws KLMException {
        return null;
    }

    /**
     * Private device-type, cipher-suite, audit and license helpers all throw CTGKM0600E when
     * called.
     */
    private int getDeviceTypeId(String device)
            throws TklmDataStoreException, KLMConfigException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "getDeviceTypeId" });
    }

    private void validateCipherSuite(String cipherSuite)
            throws KLMConfigException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "validateCipherSuite" });
    }

    private void validateSuccessFailure(String success, String failure)
            throws KLMConfigException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "validateSuccessFailure" });
    }

    private void validateEventTypes(String valString)
            throws KLMConfigException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "validateEventTypes" });
    }

    private void validateAuditClass(String valString)
            throws KLMConfigException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "validateAuditClass" });

    }

    private byte[] parseLicenseFile(InputStream licenseFile)
            throws KLMException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "parseLicenseFile" });
    }

    private KLMLicenseInfo getLicenseInfo(byte[] licContent)
            throws KLMException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "getLicenseInfo" });

    }

    private KLMDeviceType validateLicenseGroup(String licGroup)
            throws KLMException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "validateLicenseGroup" });
    }

    /**
     * Pending client-certificate listing, accepting, rejecting and fetching are all refused with
     * CTGKM0600E.
     */
    @Override
    public Collection<KLMClientCertificate> listPendingClientCertificates(
            KLMUserSession user, String ipAddress) throws KLMException {

        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "ollection<KLMClientCertificate>" });

    }

    @Override
    public void acceptPendingClientCert(KLMUserSession user, String ipAddress,
            String deviceName) throws KLMException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "acceptPendingClientCert" });
    }

    @Override
    public void acceptPendingClientCert(KLMUserSession user, String ipAddress,
            String deviceName, String deviceSerial) throws KLMException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "acceptPendingClientCert" });
    }

    @Override
    public void rejectPendingClientCert(KLMUserSession user, String ipAddress)
            throws KLMException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "rejectPendingClientCert" });
    }

    @Override
    public X509Certificate fetchClientX509Cert(KLMUserSession user,
            String ipAddress) throws KLMException {
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "fetchClientX509Cert" });
    }

    @Override
    public Collection<KLMClientCertificate> listPendingClientCertificates(
            KLMUserSession user, String ipAddress, int offset, int limit,
            String sortField, Map<String, String> filterBy,
            boolean sortAscending, CountHolder totalRecords) throws KLMException {
        // The paged and filtered listing is refused as well; the paging, sort and filter arguments
        // and totalRecords are not used.
        throw new KLMConfigException("CTGKM0600E",
                new Object[] { "listPendingClientCertificates" });
    }    
}
