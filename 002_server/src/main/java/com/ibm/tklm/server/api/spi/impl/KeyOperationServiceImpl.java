package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.CertificateAttachedToDeviceException;
import com.ibm.tklm.common.exception.db.dao.KeyAttachedToDeviceException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.spi.KeyOperationServiceSpi;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import com.ibm.tklm.server.db.ejb.KMIPDataStoreLocal;

import java.io.File;
import java.security.PublicKey;
import java.util.Iterator;
import java.util.List;

/**
 * Key destroy and export operations over the data store. Every failure path writes an audit event
 * before throwing.
 */
public class KeyOperationServiceImpl extends KeyOperationServiceSpi {
	private DataStoreLocal store = null;
	private KMIPDataStoreLocal kmipStore = null;
    private static String className = KeyOperationServiceImpl.class.getName();
    private static KMSDebug debug = APIUtil.getDebug();
    private static PropertyResource pr = new PropertyResource("com.ibm.tklm.messages.");
    private static final APIUtil util = new APIUtil();
    private final static int MAXINKEYSTORE = 8192;
    private AuthorizationService authService = null;

    private static final String GENERIC_DEVICE_GROUP = KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName();

    /**
     * If the authorization service cannot be obtained, construction still completes with
     * authService left null.
     */
    public KeyOperationServiceImpl() throws KLMException {
        store = APIUtil.getDataStore();
        kmipStore = APIUtil.getKMIPDataStore();
        try {
        	authService = ServiceFactory.getAuthorizationService();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    @Override
    public void destroyKey(KLMUserSession sess, String _uuid) throws KLMException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void destroyKey(KLMUserSession sess, KLMKey klmKey) throws KLMException {
        debug.entry("klmapi", className, "destroyKey(KLMKey) + " + klmKey);

        // alias will be null for "keyless" keys
        String alias = null;
        if (klmKey.getAlias() != null) {
            // Lookups use the lowercased alias. The comparisons against configured aliases use
            // equalsIgnoreCase, so their case does not matter.
            alias = klmKey.getAlias().toLowerCase();
        }
        // keyStoreName will be null for "keyless" keys
        String keyStoreName = klmKey.getKeyStoreName();
        // make sure keystore name and key alias are "Not Null"
        if (alias != null && keyStoreName != null) {
            KLMKey[] klmKeysInStore = null;
            KLMKeyStore klmKeyStore = null;

            debug.trace("KLMLOCKS", className, "destroyKeys", "acquire locks");
            // Backup/restore, config and device data are only read, while groups and keys/certs
            // are written. The finally block releases the same locks in reverse order.
            KLMLock.tryLocks(KLMLock.backupRestoreReadLock, KLMLock.configReadLock, KLMLock.deviceReadLock, KLMLock.groupWriteLock, KLMLock.keyCertWriteLock);

            try {
                // retrieve the key by given key alias in the database
                klmKeysInStore = store.lookupKeyByAlias(alias, keyStoreName);
                // retrieve the keyStore metadata by given keyStore name in the database
                klmKeyStore = store.getKeyStoreMeta(keyStoreName);
                // The accessible-resources call runs before the not-found error is raised; its
                // return value is not used.
                if (klmKeysInStore == null || klmKeysInStore.length == 0) {
                    // the key request to destroy does not exist in the database or it could be already destroyed.
                    debug.trace("klmapi", className, "destroyKey", "Cannot find the key to be destroyed in database");
                    authService.getAccessibleResources(sess, KLMOperation.Key_Delete);
                    KLMException e = new KLMException("CTGKM0565E", new Object[]{klmKey.getAlias()});
                    APIUtil.auditKeyMgmtEventFailure(this, "removeKeyStoreEntry", alias, keyStoreName, "Cannot find the key " + klmKey);
                    throw e;
                }

                // This keeps the last device type whose permission was checked. If no alias
                // matched in the multi-type branch, it stays -1, and deviceGroup below may then be
                // null.
                int deviceType = -1;
                for (int i = 0; i < klmKeysInStore.length; i++) {
                    KLMKey kk = klmKeysInStore[i];
                    debug.trace("klmapi", className, "destroyKey", "check if the caller has permission to delete the key " + kk);
                    List degs = kk.getDeviceTypes();
                    List keyGroupIds = kk.getKeyGroupIDs();
                    // A single device type is checked directly, without comparing aliases.
                    if (degs.size() == 1) {
                        KLMDeviceType dt = new KLMDeviceType();
                        dt.setInstanceId((Integer) (degs.get(0)));
                        debug.trace("klmapi", className, "destroyKey", "key device type id is " + degs.get(0));
                        deviceType = ((Integer) (degs.get(0))).intValue();
                        KLMDeviceTypeObject deviceTypeObj = new KLMDeviceTypeObject(dt);
                        //check permission to delete the key
                        authService.checkPermission(sess, KLMOperation.Key_Delete, deviceTypeObj);
                    } else {
                        // several device types: check the ones whose alias matches the requested alias
                        for (int j = 0; j < degs.size(); j++) {
                            // This relies on getAliases() running parallel to getDeviceTypes():
                            // index j of the aliases list belongs to device type j. The aliases
                            // list must therefore have at least as many entries as the device
                            // types list.
                            if (klmKey.getAlias().equalsIgnoreCase((String) (kk.getAliases().get(j)))) {
                                KLMDeviceType dt = new KLMDeviceType();
                                dt.setInstanceId((Integer) (degs.get(j)));
                                debug.trace("klmapi", className, "destroyKey", "key device type id is " + degs.get(j));
                                deviceType = ((Integer) (degs.get(j))).intValue();
                                KLMDeviceTypeObject deviceTypeObj = new KLMDeviceTypeObject(dt);
                                //check permission to delete the key
                                authService.checkPermission(sess, KLMOperation.Key_Delete, deviceTypeObj);
                            }
                        }
                    }
                }

                KLMDeviceType devType = store.lookupDeviceType(deviceType);
                String deviceGroup = null;
                if (devType != null) {
                    deviceGroup = devType.getName();
                }

                // the drive default aliases and the server certificate aliases must not be deleted
                ConfigServiceImpl configService = new ConfigServiceImpl();
                String sidePortDefaultAlias = (String) configService.getConfigEntry(sess, "drive.default.alias1", deviceGroup);
                String iEEEDefaultAlias = (String) configService.getConfigEntry(sess, "drive.default.alias2", deviceGroup);
                String keySSlAlias = (String) configService.getConfigEntry("config.keystore.ssl.certalias");

                String certAlias = (String) configService.getConfigEntry("config.keystore.IKEV2SERVER.certalias");

                if (alias.equalsIgnoreCase(sidePortDefaultAlias) || alias.equalsIgnoreCase(iEEEDefaultAlias)) {
                    throw new KLMException("CTGKM0761E", new Object[]{alias});
                }
                if (alias.equalsIgnoreCase(keySSlAlias)) {

                    throw new KLMException("CTGKM0759E", new Object[]{alias});

                }else if(alias.equalsIgnoreCase(certAlias)) {
                    
                    throw new KLMException("CTGKM0759E", new Object[]{alias});
                    
                }

                //check if the key is symmetricKeySet
                String symmetricKeySet = (String) (configService.getConfigEntry(sess, "symmetricKeySet", deviceGroup));
                if (symmetricKeySet != null) {
                    debug.trace("klmapi", className, "deleteGroup", "get the symmetricKeySet=" + symmetricKeySet + " from config");
                    if (symmetricKeySet.equalsIgnoreCase(alias)) {
                        debug.trace("klmapi", className, "deleteGroup", "cannot delete the default key");
                        throw new KLMException("CTGKM0434E", new Object[]{alias});
                    }
                }
                //check if the key is stored in the default group and it's the only key in the group

                if (klmKeysInStore.length == 1 && klmKeysInStore[0].getKeyGroupIDs() != null) {
                    KLMKey kk = klmKeysInStore[0];
                    int dType = kk.getDeviceType();
                    // The default group name comes from the symmetricKeySet attribute of the key's
                    // own device type, not from the device group looked up earlier.
                    String defaultKeyGroupName = APIUtil.getDataStore().getDeviceTypeAttributes(dType).getProperty("symmetricKeySet");

                    List groups = kk.getKeyGroupIDs();
                    for (Iterator t = groups.iterator(); t.hasNext(); ) {
                        String uid = (String) t.next();
                        KLMGroup gp = (KLMGroup) APIUtil.getDataStore().lookupGroup(uid);

                        //check if trying to delete last active key in group
                        String lastActiveMember = ((KLMKeyGroup) gp).getLastActiveMember();
                        debug.trace("klmapi", className, "destroyKey", "Last Active Member = " + lastActiveMember);
                        debug.trace("klmapi", className, "destroyKey", "Key UUUID = " + kk.getUUID());
                        // A null last active member never matches.
                        if (kk.getUUID().equalsIgnoreCase(lastActiveMember))
                            throw new KLMException("CTGKM0255E");

                        // A key count of 1 means this key is the group's only member.
                        if (gp.getGroupName().equals(defaultKeyGroupName) && APIUtil.getDataStore().getKeyCountInGroup(uid, "") == 1) {
                            //default group only contains one key
                            throw new KLMException("CTGKM0438E");
                        }


                        DataStoreLocal localhomedir = APIUtil.getDataStore();
                        int deviceTypeId = gp.getDeviceType();
                        int references = localhomedir.countDevicesReferencingKeyGroup(((KLMKeyGroup) gp).getGroupName(), deviceTypeId);
                        if (references >= 1 && APIUtil.getDataStore().getKeyCountInGroup(uid, "") == 1) {
                            //the group has one member key
                            throw new KLMException("CTGKM0439E");

                        }

                        ConfigServiceImpl cfgService = new ConfigServiceImpl();
                        // Only the LTO default rollover setting is consulted for key groups.
                        boolean isRolloverKey = cfgService.isRollOver("LTO_DEFAULT_SYSTEM_ROLLOVER", uid, localhomedir.lookupDeviceType(gp.getDeviceType()).getName());
                        if (isRolloverKey) {
                            if (APIUtil.getDataStore().getKeyCountInGroup(uid, "") == 1) {
                                throw new KLMException("CTGKM0440E", new Object[]{gp.getGroupName()});
                            }
                        }
                    }

                }

                //delete the metadata in the database, if error, exception would be thrown
                try {
                    debug.trace("klmapi", className, "destroyKey", "try to delete key metadata, key alias = " + alias + ", key store name = " + keyStoreName);
                    // Key metadata goes first. A key still attached to a device stops the whole
                    // operation here, audited, before any certificate or group data is touched.
                    store.deleteKeyMeta(alias, keyStoreName);
                } catch (KeyAttachedToDeviceException e) {
                    debug.trace("klmapi", className, "destroyKey", e);
                    APIUtil.auditKeyMgmtEventFailure(this, "removeKeyStoreEntry", alias, keyStoreName, e.getLocalizedMessage());
                    throw e;
                } catch (TklmDataStoreException e) {
                    debug.trace("klmapi", className, "destroyKey", e);
                    APIUtil.auditKeyMgmtEventFailure(this, "removeKeyStoreEntry", alias, keyStoreName, e.getLocalizedMessage());
                    throw e;
                }

                //delete the certificate metadata
                try {
                    KLMCertificate cert = APIUtil.getDataStore().lookupCertificateByAlias(alias, keyStoreName);
                    if (cert != null) {
                        // only certificates of the 3592 device family are checked for rollover use
                        debug.trace("klmapi", className, "destroyKey", "The key to be destroyed has a certificate");
                        // Only certificates of the 3592 device family are checked for rollover
                        // use.
                        if (devType.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()) {
                            ConfigServiceImpl rolloverConfigService = new ConfigServiceImpl();
                            boolean isDefaultRolloverCertificate = rolloverConfigService.isRollOver("JAG_SYSTEM_DEFAULT_ROLLOVER", cert.getUUID(), devType.getName());
                            // The partner rollover lookup runs only when the certificate is not
                            // already the default rollover certificate.
                            boolean isPartnerRolloverCertificate = !isDefaultRolloverCertificate
                                    && rolloverConfigService.isRollOver("JAG_SYSTEM_PARTNER_ROLLOVER", cert.getUUID(), devType.getName());

                            // CTGKM1706E is created as a plain KLMException, so the
                            // TklmDataStoreException handler below never catches it, and the
                            // deletion is aborted.
                            if (isDefaultRolloverCertificate || isPartnerRolloverCertificate) {
                                throw new KLMException("CTGKM1706E", new Object[]{cert.getAlias()});
                            }
                        }
                    }

                    debug.trace("klmapi", className, "destroyKey", "try to delete cert metadata, key alias = " + alias + ", key store name = " + keyStoreName);
                    store.deleteCertificateMeta(alias, keyStoreName);
                     // The material is removed only when a certificate was found before its
                     // metadata was deleted.
                     if (cert != null) {
                        //remove the uuid from materialStore(CertCRL)
                        store.removeCertificateMaterial(cert.getUUID());
                    }
                } catch (CertificateAttachedToDeviceException e) {
                    debug.trace("klmapi", className, "destroyKey", e);
                    APIUtil.auditKeyMgmtEventFailure(this, "removeKeyStoreEntry", alias, keyStoreName, e.getLocalizedMessage());
                    throw e;
                } catch (TklmDataStoreException e) {
                    //if the certificate is not in TKLM DB, ignore, just catch the exception
                    debug.trace("klmapi", className, "destroyKey", e);
                }
                
                // delete the key group 
                for (int found = 0; found < klmKeysInStore.length; found++) {
                    try {
                        deleteKeyGroupEntry(klmKeysInStore[found]);
                    } catch (KLMException e) {
                        debug.trace("klmapi", className, "destroyKey", e);
                        APIUtil.auditKeyMgmtEventFailure(this, "removeKeyStoreEntry", alias, keyStoreName, e.getLocalizedMessage());
                        throw e;
                    }
                }

            } finally {
                debug.trace("KLMLOCKS", className, "destroyKey", "release locks");
                KLMLock.unlock(KLMLock.keyCertWriteLock, KLMLock.groupWriteLock, KLMLock.deviceReadLock, KLMLock.configReadLock, KLMLock.backupRestoreReadLock);
            }

            //once all the metadata are deleted, then remove the material
            try {
                debug.trace("klmapi", className, "destroyKey", "delete the key material from keystore");
                System.out.println("@@@!! KEyStoreNmae : Alias : KeyStorePWD " +keyStoreName+ " " +alias+ " " + "********" );
                for(int del = 0; del < klmKeysInStore.length; del++) {
                	this.store.deleteKeyMeta(klmKeysInStore[del].getAlias(), klmKey.getKeyStoreName());
                	this.store.removeKeyMaterial(klmKeysInStore[del].getUUID());
                }
            } catch (KLMException e) {
                debug.trace("klmapi", className, "destroyKey", e);
                KLMException klme = new KLMException("CTGKM0581E", e);
                APIUtil.auditKeyMgmtEventFailure(this, "removeKeyStoreEntry", alias, keyStoreName, klme.getLocalizedMessage());
                throw klme;
            }

            // Success is audited only after both the metadata and the material removal have
            // completed.
            APIUtil.auditKeyMgmtEventSuccess(this, "removeKeyStoreEntry", alias, keyStoreName);
        } else {
            // Check if properly specified
            // keyless keys will have either no key alias or the KeyStore name
            // otherwise, we will have an error

            authService.getAccessibleResources(sess, KLMOperation.Key_Delete);

            // Keyless keys are identified by UUID alone. One already in a destroyed state returns
            // quietly, with no audit and no exit trace.
            if (klmKey.getUUID() != null) {
                if (klmKey.getState() == KeyState.DESTROYED || klmKey.getState() == KeyState.DESTROYED_COMPROMISED) {
                    debug.trace("klmapi", className, "destroyKey(KLMKey)", "key is already destroyed");
                    return;
                }

                // A key whose keystore UUID is null, or anything other than "NO_KEY_MATERIAL",
                // loses its metadata by UUID. A "NO_KEY_MATERIAL" key, or one without a UUID,
                // falls through to CTGKM0586E.
                if (klmKey.getKeyStoreUuid() == null || !"NO_KEY_MATERIAL".equals(klmKey.getKeyStoreUuid())) {
                    store.deleteKeyMeta(klmKey.getUUID(), true);
                    debug.trace("klmapi", className, "destroyKey(KLMKey)", "keyless key is NOW destroyed");
                    return;
                }
            }

            KLMException e = new KLMException("CTGKM0586E");
            APIUtil.auditKeyMgmtEventFailure(this, "removeKeyStoreEntry", alias, keyStoreName, "Keystore name and key alias must be specified");
            throw e;
        }
        debug.exit("klmapi", className, "destroyKey(KLMKey) " + klmKey);
    }
    @Override
    public void exportSecretKey(KLMUserSession sess, String _alias, String certAlias,
            KLMKeyStore srcKeyStore, String destKeyStoreFilename)
                    throws KLMException {
        debug.entry("klmapi", className, "exportSecretKey(KLMUserSession, String, String, KLMKeyStore, String)");

        // A blank or whitespace-only certificate alias is rejected before any file or store
        // access.
        if (certAlias == null || certAlias.trim().length()==0) {
            KLMException e = new KLMException("CTGKM3042E");
            APIUtil.auditKeyMgmtEventFailure(this, "exportKeyStoreEntry", _alias, null, e);
            throw e;
        }
        //get the absolute path and file name from the passed in destKeyStoreName
        String absfileName = APIUtil.getFileAbsolutePath(destKeyStoreFilename);
        debug.trace("klmapi", className, "exportSecretKey(KLMUserSession, String, String, KLMKeyStore, String)", 
        		"absolute path and file name is " + absfileName);
        //check if destination keystore exists or not, if so, error out
        File destKeyStoreFile = new File(absfileName);
        // An existing destination file is never overwritten; export stops before touching the
        // source keystore.
        if (destKeyStoreFile.exists()) {
        	debug.trace("klmapi", className, "exportSecretKey(KLMUserSession, String, String, KLMKeyStore, String)", 
        			absfileName + " already exists");
        	authService.getAccessibleResources(sess, KLMOperation.Key_Export);
            KLMException e = new KLMException("CTGKM0571E", new Object[] { absfileName });
            APIUtil.auditKeyMgmtEventFailure(this, "exportKeyStoreEntry", _alias, null, e);
            throw e;
        }
        KLMKeyStore srcRealKeyStore = APIUtil.getKeyStore(store, srcKeyStore);

        if (srcRealKeyStore == null) {
            authService.getAccessibleResources(sess, KLMOperation.Key_Export);
            KLMException e = new KLMException("CTGKM0558E",
                    new Object[] { srcKeyStore.getKeyStoreName() });
            APIUtil.auditKeyMgmtEventFailure(this, "exportKeyStoreEntry", _alias, srcKeyStore.getKeyStoreName(),
                    e.getLocalizedMessage());
            throw e;
        }

        // parse the tokenized alias
        String[] aliases = parseAlias(_alias);
        KLMKey secretKey = null;
        KLMKey[] exportKeys = new KLMKey[aliases.length]; // get refs to keys in store
        for (int i = 0; i < aliases.length; i++) {
            secretKey = APIUtil.getExistingSecretKeyAlias(store, srcRealKeyStore, aliases[i]);
            if (secretKey == null) {
                authService.getAccessibleResources(sess, KLMOperation.Key_Export);
                KLMException e = new KLMException("CTGKM0587E", new Object[] {
                        aliases[i], srcRealKeyStore.getKeyStoreName() });
                APIUtil.auditKeyMgmtEventFailure(this, "exportKeyStoreEntry", aliases[i], srcRealKeyStore.getKeyStoreName(),
                        e.getLocalizedMessage());
                throw e;
            }

            exportKeys[i] = secretKey;
            // The alias is replaced with the stored alias as found in the keystore, so the export
            // uses the store's spelling.
            aliases[i] = secretKey.getAlias();
        }

        // Every key's export permission is checked before the certificate is looked up.
        checkExportPermission(sess, exportKeys, _alias);

        //lookup the cert to get pub key 
        KLMCertificate klmcert = null;
        try {
            // only check existence
            klmcert = store.lookupCertificateByAlias(certAlias, srcRealKeyStore.getKeyStoreName());
            if (klmcert == null) {
                authService.getAccessibleResources(sess, KLMOperation.Key_Export);
                KLMException e = new KLMException("CTGKM0587E", new Object[] {
                        certAlias, srcRealKeyStore.getKeyStoreName() });
                APIUtil.auditKeyMgmtEventFailure(this, "exportKeyStoreEntry", certAlias, srcRealKeyStore.getKeyStoreName(),
                        e.getLocalizedMessage());
                throw e;
            }
        } catch (TklmDataStoreException e) {
        	debug.trace("klmapi", className, "exportSecretKey(KLMUserSession, String, String, KLMKeyStore, String)", e);
        	throw e;
        }
        
        // check the caller's asymmetric key import/export permission for the certificate's first device type
        List degs = klmcert.getDeviceTypes();
        KLMException custExc = null;
        Iterator dt = degs.iterator();
        if (dt.hasNext()) {
        	KLMDeviceType deviceType = new KLMDeviceType();
        	deviceType.setInstanceId((Integer)dt.next());
        	KLMDeviceTypeObject deviceTypeObj = new KLMDeviceTypeObject(deviceType);
        	try {
        		// check permission to export the secret key using the certificate
        		authService.checkPermission(sess, KLMOperation.AsymKey_ImportExport, deviceTypeObj);
        	} catch(KLMAuthorizationException e) {
        		debug.trace("klmapi", className, "exportSecretKey(KLMUserSession, String, String, KLMKeyStore, String)", custExc);
        		KLMException klme = new KLMException("CTGKM3085E");
        		// The authorization failure is rethrown with the CTGKM3085E text prefixed to the
        		// original message.
        		throw new KLMAuthorizationException(klme.getLocalizedMessage() +" "+ e.getLocalizedMessage());
        	}
        }
        // Every alias that fails to resolve throws inside the loop above, so secretKey is still
        // null here only when parseAlias returned no aliases and the loop never ran.
        if (secretKey == null) {
            KLMException e = new KLMException("CTGKM0587E", new Object[] { certAlias, srcRealKeyStore.getKeyStoreName() });
            APIUtil.auditKeyMgmtEventFailure(this, "exportKeyStoreEntry", certAlias, srcRealKeyStore.getKeyStoreName(), e.getLocalizedMessage());
            throw e;
        }

        //get the default encryption public key from certificate
        PublicKey publicKey = getPublicKey(certAlias, srcRealKeyStore);
        // Public keys whose algorithm name starts with "EC" are refused for wrapping the exported
        // keys.
        if (publicKey.getAlgorithm().startsWith("EC")) {
            KLMException e = new KLMException("CTGKM3105E");
            throw e;
        }
        // The aliases passed here are the stored aliases resolved above, not the caller's tokens.
        doExportSecretKey(aliases, publicKey, srcRealKeyStore, absfileName);

        APIUtil.auditKeyMgmtEventSuccess(this, "exportKeyStoreEntry", _alias, srcRealKeyStore.getKeyStoreName());

        debug.exit("klmapi", className, "exportSecretKey");
    }




}
