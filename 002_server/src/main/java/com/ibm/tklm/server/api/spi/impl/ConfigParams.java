/*
 * Defines the string names of server configuration properties as constants, along with some fixed
 * value words and numeric upper limits. A static initializer runs once, when the class is first
 * initialized, and fills two shared maps. paramNames gives each property-name constant a distinct
 * integer from 0 to 84. debugValues maps debug category words to integers from 0 to 24. The class
 * has no methods, so code that needs a property's number reads paramNames directly; both maps are
 * protected and static, so subclasses and classes in this package all share the same two
 * instances.
 */
package com.ibm.tklm.server.api.spi.impl;

import java.util.HashMap;

/**
 * Holds only static members, so nothing here needs an instance; the implicit public constructor
 * makes one that carries no state.
 */
public class ConfigParams {

    /**
     * Each constant from here down to config_keystore_batchTimer, and each from pkcs11_pin to the
     * end of the list, is a property key with an entry in paramNames; HashMap compares keys with
     * String.equals, so a lookup must match case and punctuation exactly.
     */
    public static final String Audit_event_outcome = "Audit.event.outcome";
    public static final String Audit_eventQueue_max = "Audit.eventQueue.max";
    public static final String Audit_event_types = "Audit.event.types";
    public static final String Audit_handler_file_name = "Audit.handler.file.name";
    public static final String Audit_handler_class = "Audit.handler.class";
    public static final String Audit__handler_file_size = "Audit.handler.file.size";
    public static final String Audit_handler_file_threadlifespan = "Audit.handler.file.threadlifespan";
    public static final String Audit_handler_file_multithreads = "Audit.handler.file.multithreads";
    public static final String tklm_backup_dir = "tklm.backup.dir";
    public static final String backup_keycert_before_serving = "backup.keycert.before.serving";
    /**
     * The key text keeps its mixed case, so a lookup with "cert.validate" finds no entry in
     * paramNames and get returns null rather than 9.
     */
    public static final String cert_valiDATE = "cert.valiDATE";
    public static final String config_keystore_name = "config.keystore.name";
    public static final String config_keystore_ssl_certalias = "config.keystore.ssl.certalias";
    /**
     * Registered at 30 in paramNames, not beside config_keystore_name (10) and
     * config_keystore_ssl_certalias (11), because codes follow the put calls rather than field
     * order.
     */
    public static final String config_keystore_spike_certalias = "config.keystore.IKEV2SERVER.certalias";
    public static final String disableDatabaseBackup = "disableDatabaseBackup";
    public static final String enableKeyRelease = "enableKeyRelease";
    public static final String fips = "fips";
    public static final String release_date = "release.date";
    public static final String requireHardwareProtectionForSymmetricKeys = "requireHardwareProtectionForSymmetricKeys";
    public static final String tklm_backup_db2_dir = "tklm.backup.db2.dir";
    public static final String tklm_encryption_pbe_algorithm = "tklm.encryption.pbe.algorithm";
    public static final String TransportListener_ssl_ciphersuites = "TransportListener.ssl.ciphersuites";
    public static final String TransportListener_ssl_clientauthentication = "TransportListener.ssl.clientauthentication";
    public static final String TransportListener_ssl_port = "TransportListener.ssl.port";
    public static final String TransportListener_ssl_protocols = "TransportListener.ssl.protocols";
    public static final String TransportListener_ssl_timeout = "TransportListener.ssl.timeout";
    public static final String TransportListener_tcp_port = "TransportListener.tcp.port";
    public static final String TransportListener_tcp_timeout = "TransportListener.tcp.timeout";
    public static final String KMIPListener_ssl_port = "KMIPListener.ssl.port";
    public static final String KMIPListener_ssl_timeout = "KMIPListener.ssl.timeout";
    public static final String stopRoundRobinKeyGrps = "stopRoundRobinKeyGrps";
    public static final String useSKIDefaultLabels = "useSKIDefaultLabels";
    public static final String zOSCompatibility = "zOSCompatibility";
    public static final String pcache_refresh_interval = "pcache.refresh.interval";
    public static final String debug_output_file = "debug.output.file";
    public static final String debug = "debug";
    public static final String encryption_pwd = "tklm.encryption.password";
    public static final String numberOfKeys = "numberOfKeys";
    public static final String authorization_provider_class = "authorization.provider.class";
    public static final String config_spike_SATimeout = "config.IKEV2SERVER.SATimeout";
    public static final String config_spike_CCSTimeout = "config.IKEV2SERVER.CCSTimeout";
    public static final String lock_timeout = "lock.timeout";
    public static final String enableClientCertPush = "enableClientCertPush";
    public static final String maxPendingClientCerts = "maxPendingClientCerts";
    public static final String config_keystore_batchSize = "config.keystore.batchUpdateSize";
    public static final String config_keystore_batchTimer = "config.keystore.batchUpdateTimer";
    /**
     * From SSL_TLS down to JSSE_ALL the strings are values, not keys: none of them is put into
     * paramNames, so looking one up there returns null.
     */
    public static final String SSL_TLS = "SSL_TLS";
    public static final String success = "success";
    public static final String failure = "failure";
    /**
     * Of these audit type words, only "all" and "none" appear elsewhere in this class, as the
     * first two keys of debugValues with codes 0 and 1.
     */
    public static final String audit_type_all = "all";
    public static final String audit_type_authentication = "authentication";
    public static final String audit_type_authorization = "authorization";
    public static final String audit_type_authorization_terminate = "authorization_terminate";
    public static final String audit_type_runtime = "runtime";
    public static final String audit_type_audit_mgmt = "audit_management";
    public static final String audit_type_config_mgmt = "configuration_management";
    public static final String audit_type_res_mgmt = "resource_management";
    public static final String audit_type_key_mgmt = "key_management";
    public static final String audit_type_none = "none";
    public static final String on = "on";
    public static final String off = "off";
    public static final String PBEWithMD5AndTripleDES = "PBEWithMD5AndTripleDES";
    public static final String JSSE_ALL = "JSSE_ALL";
    /**
     * The integer limits below are plain constants; this class itself compares nothing against
     * them.
     */
    public static final int MAX_Timeout = 120;
    /**
     * 65535 is the largest value a 16-bit TCP port number can hold.
     */
    public static final int MAX_Port = 65535;
    public static final int MAX_Pending_Client = 999;
    public static final int MAX_config_keystore_batch_size = 20000;
    /**
     * 24 * 60 * 60 * 1000 is computed in int arithmetic as 86,400,000, the milliseconds in one
     * day, which fits under Integer.MAX_VALUE before being widened to long; a larger product would
     * need a long operand to avoid wrapping.
     */
    public static final long MAX_config_keystore_batch_timer = (24 * 60 * 60 * 1000); // 1 Day

    /**
     * Keys from here to the end of the list take codes from 46 upward, but not in declaration
     * order: replication_role, for example, is declared first yet gets 74.
     */
    public static final String pkcs11_pin = "pkcs11.pin";
    public static final String pkcs11_pin_obfuscated = "pkcs11.pin.obfuscated";
    public static final String pkcs11_config = "pkcs11.config";
    public static final String replication_role = "replication.role";
    public static final String replication_BackupDestDir = "replication.BackupDestDir";
    public static final String replication_AuditLogName = "replication.auditLogName";
    public static final String replication_MaxLogFileSize = "replication.MaxLogFileSize";
    public static final String replication_MaxLogFileNum = "replication.MaxLogFileNum";
    public static final String replication_MaxBackupNum = "replication.MaxBackupNum";
    public static final String replication_MasterListenPort = "replication.MasterListenPort";
    public static final String backup_CheckFrequency = "backup.CheckFrequency";
    public static final String backup_DailyStartReplicationBackupTime = "backup.DailyStartReplicationBackupTime";
    public static final String backup_SerializeRestores = "backup.SerializeRestores";
    public static final String backup_BackupDescriptionText = "backup.BackupDescriptionText";
    public static final String backup_ReleaseKeys = "backup.ReleaseKeys";
    public static final String restore_ListenPort = "restore.ListenPort"; 
    public static final String restore_DailyStartReplicationRestoreTime = "restore.DailyStartReplicationRestoreTime";
    public static final String restore_RevertToPeviousBackupOnFailure = "restore.RevertToPeviousBackupOnFailure";
    public static final String restore_NumAttemptRetryFailedRestore = "restore.NumAttemptRetryFailedRestore";
    public static final String backup_TLSCertAlias = "backup.TLSCertAlias";
    /**
     * The ten client port keys take consecutive codes, so backup_ClientPortN maps to 62 + N;
     * backup_ClientPort5, for example, is 67 and backup_ClientPort10 is 72.
     */
    public static final String backup_ClientPort1 = "backup.ClientPort1";
    public static final String backup_ClientPort2 = "backup.ClientPort2";
    public static final String backup_ClientPort3 = "backup.ClientPort3";
    public static final String backup_ClientPort4 = "backup.ClientPort4";
    public static final String backup_ClientPort5 = "backup.ClientPort5";
    public static final String backup_ClientPort6 = "backup.ClientPort6";
    public static final String backup_ClientPort7 = "backup.ClientPort7";
    public static final String backup_ClientPort8 = "backup.ClientPort8";
    public static final String backup_ClientPort9 = "backup.ClientPort9";
    public static final String backup_ClientPort10 = "backup.ClientPort10";
    public static final String backup_EncryptionPassword = "backup.EncryptionPassword";
    public static final String backup_ObfuscatedEncryptionPassword = "backup.ObfuscatedEncryptionPassword";
    public static final String requireSHA2Signatures = "requireSHA2Signatures";
    public static final String restore_TipadminUsername = "restore.TipadminUsername";
    public static final String restore_TipadminPassword = "restore.TipadminPassword";
    public static final String restore_ObfuscatedTipadminPassword = "restore.ObfuscatedTipadminPassword";
    /**
     * The key text is the single word lastSuccessfulReplicationDate, not a dotted path like most
     * keys above.
     */
    public static final String last_Successful_Replication_Date = "lastSuccessfulReplicationDate";
    public static final String maximum_Keycert_Expiration_Period_In_Years = "maximum.keycert.expiration.period.in.years";
    public static final String auto_Restart_After_Restore = "autoRestartAfterRestore";

    
    // key-value pair
    protected static HashMap<String, Integer> paramNames = new HashMap<String, Integer>();
    /**
     * Apart from "all" and "none", every debug word in this map is a literal written in place,
     * with no matching constant.
     */
    protected static HashMap<String, Integer> debugValues = new HashMap<String, Integer>();

    static {
        // Runs once during class initialization, before any other code can read either map; each
        // number comes from the put call order here, not from where the field is declared.
        paramNames.put(Audit_event_outcome, 0);
        paramNames.put(Audit_eventQueue_max, 1);
        paramNames.put(Audit_event_types, 2);
        paramNames.put(Audit_handler_file_name, 3);
        paramNames.put(Audit_handler_class, 4);
        paramNames.put(Audit__handler_file_size, 5);
        paramNames.put(Audit_handler_file_threadlifespan, 6);
        paramNames.put(Audit_handler_file_multithreads, 7);
        paramNames.put(tklm_backup_dir, 8);
        paramNames.put(cert_valiDATE, 9);
        paramNames.put(config_keystore_name, 10);
        paramNames.put(config_keystore_ssl_certalias, 11);
        paramNames.put(disableDatabaseBackup, 12);
        paramNames.put(fips, 13);
        paramNames.put(requireHardwareProtectionForSymmetricKeys, 14);
        paramNames.put(tklm_backup_db2_dir, 15);
        paramNames.put(tklm_encryption_pbe_algorithm, 16);
        paramNames.put(TransportListener_ssl_ciphersuites, 17);
        paramNames.put(TransportListener_ssl_clientauthentication, 18);
        paramNames.put(TransportListener_ssl_port, 19);
        paramNames.put(TransportListener_ssl_protocols, 20);
        paramNames.put(TransportListener_ssl_timeout, 21);
        paramNames.put(TransportListener_tcp_port, 22);
        paramNames.put(TransportListener_tcp_timeout, 23);
        paramNames.put(stopRoundRobinKeyGrps, 24);
        paramNames.put(useSKIDefaultLabels, 25);
        paramNames.put(zOSCompatibility, 26);
        paramNames.put(pcache_refresh_interval, 27);
        paramNames.put(debug_output_file, 28);
        paramNames.put(debug, 29);
        paramNames.put(config_keystore_spike_certalias, 30);
        paramNames.put(encryption_pwd, 31);
        paramNames.put(numberOfKeys, 32);
        paramNames.put(authorization_provider_class, 33);
        paramNames.put(config_spike_SATimeout, 34);
        paramNames.put(config_spike_CCSTimeout, 35);
        paramNames.put(lock_timeout, 36);
        // KMIPListener_ssl_port gets 37 and KMIPListener_ssl_timeout gets 43, far from the
        // TransportListener keys at 17 to 23 that they are declared beside.
        paramNames.put(KMIPListener_ssl_port, 37);
        paramNames.put(backup_keycert_before_serving, 38);
        paramNames.put(enableClientCertPush, 39);
        paramNames.put(maxPendingClientCerts, 40);
        paramNames.put(config_keystore_batchSize, 41);
        paramNames.put(config_keystore_batchTimer, 42);
        paramNames.put(KMIPListener_ssl_timeout, 43);
        paramNames.put(enableKeyRelease, 44);
        paramNames.put(release_date, 45);
        paramNames.put(pkcs11_pin, 46);
        paramNames.put(pkcs11_pin_obfuscated, 47);
        paramNames.put(pkcs11_config, 48);
        // The replication log and backup counts take 49 to 51 and the master listen port 52, while
        // replication_role, replication_BackupDestDir and replication_AuditLogName come later at
        // 74 to 76.
        paramNames.put(replication_MaxLogFileSize, 49);
        paramNames.put(replication_MaxLogFileNum, 50);
        paramNames.put(replication_MaxBackupNum, 51);
        paramNames.put(replication_MasterListenPort, 52);
        paramNames.put(backup_CheckFrequency, 53);
        paramNames.put(backup_DailyStartReplicationBackupTime, 54);
        paramNames.put(backup_SerializeRestores, 55);
        paramNames.put(backup_BackupDescriptionText, 56);
        paramNames.put(backup_ReleaseKeys, 57);
        paramNames.put(restore_ListenPort, 58); 
        paramNames.put(restore_DailyStartReplicationRestoreTime, 59);
        // The retry count gets 60 and the revert flag 61, the reverse of their declaration order,
        // so a code cannot be worked out from field position.
        paramNames.put(restore_NumAttemptRetryFailedRestore, 60);
        paramNames.put(restore_RevertToPeviousBackupOnFailure, 61);
        paramNames.put(backup_TLSCertAlias, 62);
        paramNames.put(backup_ClientPort1, 63);
        paramNames.put(backup_ClientPort2, 64);
        paramNames.put(backup_ClientPort3, 65);
        paramNames.put(backup_ClientPort4, 66);
        paramNames.put(backup_ClientPort5, 67);
        paramNames.put(backup_ClientPort6, 68);
        paramNames.put(backup_ClientPort7, 69);
        paramNames.put(backup_ClientPort8, 70);
        paramNames.put(backup_ClientPort9, 71);
        paramNames.put(backup_ClientPort10, 72);
        paramNames.put(backup_EncryptionPassword, 73);
        paramNames.put(replication_role, 74);
        paramNames.put(replication_BackupDestDir, 75);
        paramNames.put(replication_AuditLogName, 76);
        paramNames.put(backup_ObfuscatedEncryptionPassword, 77);
        paramNames.put(requireSHA2Signatures, 78);
        paramNames.put(restore_TipadminUsername, 79);
        paramNames.put(restore_TipadminPassword, 80);
        paramNames.put(restore_ObfuscatedTipadminPassword, 81);
        paramNames.put(last_Successful_Replication_Date, 82);
        paramNames.put(maximum_Keycert_Expiration_Period_In_Years, 83);
        // 84 is the highest code in use, so the next key added must take 85 to keep codes unique
        // and gap-free.
        paramNames.put(auto_Restart_After_Restore, 84);
        
        
        // These codes form a separate numbering that starts again at 0, so a number alone does not
        // show which map it came from.
        debugValues.put(audit_type_all, 0);
        debugValues.put(audit_type_none, 1);
        debugValues.put("audit", 2);
        debugValues.put("server", 3);
        debugValues.put("drivetable", 4);
        debugValues.put("config", 5);
        debugValues.put("admin", 6);
        debugValues.put("transport", 7);
        debugValues.put("logic", 8);
        debugValues.put("spike", 9);
        debugValues.put("keystore", 10);
        debugValues.put("klmapi", 11);
        debugValues.put("klmmbean", 12);
        debugValues.put("klmcli", 13);
        debugValues.put("klmstoreapi", 14);
        debugValues.put("migrate", 15);
        debugValues.put("scheduler", 16);
        debugValues.put("kmip", 17);
        debugValues.put("klmlocks", 18);
        debugValues.put("console", 19);
        debugValues.put("kmipserver", 20);
        debugValues.put("klmlocks", 21);
        debugValues.put("replication", 22);
        debugValues.put("replicationaudit", 23);
        // kmipmessage takes 24, the highest debug code.
        debugValues.put("kmipmessage", 24);
        
       
    }
}
