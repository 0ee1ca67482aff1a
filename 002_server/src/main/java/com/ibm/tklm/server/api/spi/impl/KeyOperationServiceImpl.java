/*
 * Implements the server's key operations over two data stores: the metadata store held in store
 * and the KMIP store held in kmipStore. Each operation is checked by authService against the
 * device types involved. Most public methods follow one sequence: validate input, resolve the key
 * store through APIUtil.getKeyStore, check permission, take KLMLock locks inside try/finally, then
 * audit success or failure through APIUtil. Locks are taken in a fixed order
 * (backupRestoreReadLock first, keyCertWriteLock last) and released in reverse. Generation and
 * import end in genKeys, internalImportSecretKey or internalImportPrivateKey, which persist
 * through kmipStore.createKey or createCertificate. Exported secret keys are written as
 * length-prefixed DER records, and the file-reading getSecretKey parses that same layout.
 */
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
import com.ibm.tklm.common.exception.InvalidAlgorithmTypeException;
import com.ibm.tklm.common.vobjects.KLMTemplate;
import com.ibm.tklm.common.vobjects.KeyOpStatus;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;
import javax.crypto.SecretKey;
import com.ibm.tklm.common.exception.KLMLockException;
import com.ibm.tklm.common.exception.db.dao.DuplicateKeyException;
import com.ibm.tklm.common.exception.db.dao.DuplicateNameException;
import com.ibm.tklm.common.vobjects.KeyGroupGenStatus;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;
import com.ibm.tklm.server.db.daokmip.KmipEntityInterface;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.tklm.common.vobjects.KLMCertificateTemplate;
import com.ibm.tklm.common.vobjects.KLMKeyTemplate;
import com.ibm.tklm.server.api.TemplateService;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.enums.AlgorithmType;
import java.lang.reflect.Constructor;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAKey;
import com.ibm.security.util.DerInputStream;
import java.io.FileNotFoundException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;
import com.ibm.tklm.common.exception.kmip.ItemNotFoundException;
import com.ibm.tklm.common.kmip.keys.SecretDataSecretKey;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.attributes.CustomServer;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.OperationType;
import com.ibm.tklm.server.api.KMIPUserSession;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.common.exception.kmip.InvalidFieldException;
import com.ibm.tklm.common.exception.kmip.InvalidKeyGroupNameException;
import com.ibm.tklm.common.exception.kmip.ItemTooLargeException;
import com.ibm.tklm.common.vobjects.KLMDeviceType.BaseDeviceFamily;
import com.ibm.tklm.common.vobjects.KLMGroup.GROUP_TYPE;
import com.ibm.tklm.common.vobjects.KLMGroup.MEMBER_TYPE;
import com.ibm.tklm.common.vobjects.kmip.DeviceMetadata;
import com.ibm.tklm.common.vobjects.kmip.attributes.FreshSimulation;
import com.ibm.tklm.common.vobjects.kmip.attributes.KeyValuePresentSimulation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name.NameType;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name.NameValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.common.vobjects.kmip.attributes.OperationPolicyName;
import com.ibm.tklm.common.vobjects.kmip.attributes.OperationPolicyName.OperationPolicyNameValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm.AlgorithmValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length.LengthValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Initial;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.OriginalCreation;
import com.ibm.tklm.server.api.KMIPResourceObject;
import com.ibm.tklm.server.api.kmip.AliasHelper;
import com.ibm.tklm.server.api.kmip.AttributeChecker;
import com.ibm.tklm.server.api.kmip.KmipApiUtil;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;
import java.util.Arrays;
import java.util.TreeSet;
import com.ibm.tklm.common.exception.db.dao.TooManyValuesException;
import com.ibm.tklm.common.exception.kmip.AuthorizationException;
import com.ibm.tklm.common.exception.kmip.GeneralFailureException;
import com.ibm.tklm.common.exception.kmip.IllegalOperationException;
import com.ibm.tklm.common.exception.kmip.InvalidMessageException;
import com.ibm.tklm.common.exception.kmip.KMIPException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.common.vobjects.kmip.attributes.UniqueIdentifier;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Activation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Deactivation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProcessStart;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProtectStop;
import com.ibm.tklm.common.vobjects.kmip.enums.LinkType;

public class KeyOperationServiceImpl extends KeyOperationServiceSpi {
	/**
	 * Metadata store used for alias lookups, deletions, group membership and counts. It is fetched
	 * once in the constructor and shared by every method of this instance.
	 */
	private DataStoreLocal store = null;
	/**
	 * KMIP store used for createKey, createCertificate, getKey by UUID, reKey, modifyAttribute and
	 * registerSecretData; the metadata store is used for everything else.
	 */
	private KMIPDataStoreLocal kmipStore = null;
    private static String className = KeyOperationServiceImpl.class.getName();
    private static KMSDebug debug = APIUtil.getDebug();
    /**
     * Resolves message keys such as CTGKM0512I into text, which is then passed as a token to
     * another KLMException.
     */
    private static PropertyResource pr = new PropertyResource("com.ibm.tklm.messages.");
    /**
     * Shared helper instance; this class uses it only to merge template names with attribute
     * arrays (combineTemplatesAttrs).
     */
    private static final APIUtil util = new APIUtil();
    private final static int MAXINKEYSTORE = 8192;
    /**
     * Assigned in the constructor. Every permission check and accessible-resource query in this
     * class goes through this field.
     */
    private AuthorizationService authService = null;

    /**
     * Compared case-insensitively with the device group of a DeviceMetadata session in
     * createRegisterCryptoObject, to decide whether a new key gets the "default" operation policy
     * name.
     */
    private static final String GENERIC_DEVICE_GROUP = KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName();

    /**
     * Both stores come from APIUtil. A failure to get the authorization service is printed and not
     * rethrown, so construction still succeeds in that case with authService left null.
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

    /**
     * Deletes a key in two phases. Under the locks, it checks Key_Delete permission, refuses
     * protected aliases and keys that a group, device or rollover setting still needs, and then
     * removes the key metadata, certificate metadata and group membership. After the locks are
     * released, it deletes metadata and material for every record found under the alias. A key
     * without an alias or without a key store name takes the keyless branch at the end instead.
     */
    @Override
    public void destroyKey(KLMUserSession sess, KLMKey klmKey) throws KLMException {
        debug.entry("klmapi", className, "destroyKey(KLMKey) + " + klmKey);

        // alias will be null for "keyless" keys
        String alias = null;
        if (klmKey.getAlias() != null) {
            // Lowercased once here. The later comparisons with configured aliases also ignore
            // case, so "Key01" and "key01" refer to the same entry.
            alias = klmKey.getAlias().toLowerCase();
        }
        // keyStoreName will be null for "keyless" keys
        String keyStoreName = klmKey.getKeyStoreName();
        // make sure keystore name and key alias are "Not Null"
        if (alias != null && keyStoreName != null) {
            KLMKey[] klmKeysInStore = null;
            KLMKeyStore klmKeyStore = null;

            debug.trace("KLMLOCKS", className, "destroyKeys", "acquire locks");
            // Locks are acquired in this order and released in exactly the reverse order in the
            // finally block below, so every exit from the try releases them.
            KLMLock.tryLocks(KLMLock.backupRestoreReadLock, KLMLock.configReadLock, KLMLock.deviceReadLock, KLMLock.groupWriteLock, KLMLock.keyCertWriteLock);

            try {
                // retrieve the key by given key alias in the database
                klmKeysInStore = store.lookupKeyByAlias(alias, keyStoreName);
                // retrieve the keyStore metadata by given keyStore name in the database
                klmKeyStore = store.getKeyStoreMeta(keyStoreName);
                // Asking for accessible resources before throwing follows the pattern noted in
                // searchKey. A caller with no delete rights receives the authorization error
                // rather than the not-found error.
                if (klmKeysInStore == null || klmKeysInStore.length == 0) {
                    // the key request to destroy does not exist in the database or it could be already destroyed.
                    debug.trace("klmapi", className, "destroyKey", "Cannot find the key to be destroyed in database");
                    authService.getAccessibleResources(sess, KLMOperation.Key_Delete);
                    KLMException e = new KLMException("CTGKM0565E", new Object[]{klmKey.getAlias()});
                    APIUtil.auditKeyMgmtEventFailure(this, "removeKeyStoreEntry", alias, keyStoreName, "Cannot find the key " + klmKey);
                    throw e;
                }

                // Holds the device type id of the last record that passed the permission check. It
                // stays -1 when no alias matched, and is then used to look up the device group for
                // the config entries below.
                int deviceType = -1;
                for (int i = 0; i < klmKeysInStore.length; i++) {
                    KLMKey kk = klmKeysInStore[i];
                    debug.trace("klmapi", className, "destroyKey", "check if the caller has permission to delete the key " + kk);
                    List degs = kk.getDeviceTypes();
                    List keyGroupIds = kk.getKeyGroupIDs();
                    // A record with one device type is checked directly. With several,
                    // getAliases() and getDeviceTypes() are parallel lists indexed by j, and only
                    // types whose alias equals the requested alias are checked. For example,
                    // aliases [k1, k2] with types [3, 7] and a request for k2 check only type 7.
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

                // The device group name selects per-group config values. If the id has no device
                // type, deviceGroup stays null and the lookups run with a null group.
                KLMDeviceType devType = store.lookupDeviceType(deviceType);
                String deviceGroup = null;
                if (devType != null) {
                    deviceGroup = devType.getName();
                }

                // the drive default aliases and the server certificate aliases must not be deleted
                ConfigServiceImpl configService = new ConfigServiceImpl();
                // Both drive default aliases of this device group are protected. Deleting either
                // one throws CTGKM0761E before anything is changed.
                String sidePortDefaultAlias = (String) configService.getConfigEntry(sess, "drive.default.alias1", deviceGroup);
                String iEEEDefaultAlias = (String) configService.getConfigEntry(sess, "drive.default.alias2", deviceGroup);
                String keySSlAlias = (String) configService.getConfigEntry("config.keystore.ssl.certalias");

                String certAlias = (String) configService.getConfigEntry("config.keystore.IKEV2SERVER.certalias");

                // The three config values may be null; equalsIgnoreCase then returns false, so a
                // missing entry protects nothing.
                if (alias.equalsIgnoreCase(sidePortDefaultAlias) || alias.equalsIgnoreCase(iEEEDefaultAlias)) {
                    throw new KLMException("CTGKM0761E", new Object[]{alias});
                }
                // The SSL certificate alias and the IKEV2SERVER certificate alias share message
                // CTGKM0759E and also block the deletion.
                if (alias.equalsIgnoreCase(keySSlAlias)) {

                    throw new KLMException("CTGKM0759E", new Object[]{alias});

                }else if(alias.equalsIgnoreCase(certAlias)) {
                    
                    throw new KLMException("CTGKM0759E", new Object[]{alias});
                    
                }

                //check if the key is symmetricKeySet
                String symmetricKeySet = (String) (configService.getConfigEntry(sess, "symmetricKeySet", deviceGroup));
                // The device group's configured symmetricKeySet may not be deleted here; the
                // comparison ignores case.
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
                    // The default key group name comes from the key's own device type attributes,
                    // which can differ from the config value read above for the device group.
                    String defaultKeyGroupName = APIUtil.getDataStore().getDeviceTypeAttributes(dType).getProperty("symmetricKeySet");

                    List groups = kk.getKeyGroupIDs();
                    for (Iterator t = groups.iterator(); t.hasNext(); ) {
                        String uid = (String) t.next();
                        KLMGroup gp = (KLMGroup) APIUtil.getDataStore().lookupGroup(uid);

                        //check if trying to delete last active key in group
                        String lastActiveMember = ((KLMKeyGroup) gp).getLastActiveMember();
                        debug.trace("klmapi", className, "destroyKey", "Last Active Member = " + lastActiveMember);
                        debug.trace("klmapi", className, "destroyKey", "Key UUUID = " + kk.getUUID());
                        // The group's last active member is stored as a UUID and compared with the
                        // key's UUID ignoring case. A match blocks the deletion with CTGKM0255E.
                        if (kk.getUUID().equalsIgnoreCase(lastActiveMember))
                            throw new KLMException("CTGKM0255E");

                        // Both this rule and the two below count group members with an empty
                        // prefix filter. Each blocks removal of the only key left in a group that
                        // is the default group, is referenced by devices, or is a rollover group.
                        if (gp.getGroupName().equals(defaultKeyGroupName) && APIUtil.getDataStore().getKeyCountInGroup(uid, "") == 1) {
                            //default group only contains one key
                            throw new KLMException("CTGKM0438E");
                        }


                        DataStoreLocal localhomedir = APIUtil.getDataStore();
                        int deviceTypeId = gp.getDeviceType();
                        // Counts the devices that name this group for the group's device type. At
                        // least one reference together with a one-key group blocks the deletion.
                        int references = localhomedir.countDevicesReferencingKeyGroup(((KLMKeyGroup) gp).getGroupName(), deviceTypeId);
                        if (references >= 1 && APIUtil.getDataStore().getKeyCountInGroup(uid, "") == 1) {
                            //the group has one member key
                            throw new KLMException("CTGKM0439E");

                        }

                        ConfigServiceImpl cfgService = new ConfigServiceImpl();
                        // Checks whether the group is the LTO_DEFAULT_SYSTEM_ROLLOVER setting of
                        // its device type. A rollover group must keep at least one key.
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
                    // Metadata is removed first. A key still attached to a device raises
                    // KeyAttachedToDeviceException, which is audited and rethrown, so the material
                    // stays in place.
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
                    // A certificate sharing the alias in this key store is deleted together with
                    // the key. Only the TS3592 family checks whether that certificate is a
                    // rollover certificate.
                    KLMCertificate cert = APIUtil.getDataStore().lookupCertificateByAlias(alias, keyStoreName);
                    if (cert != null) {
                        // only certificates of the 3592 device family are checked for rollover use
                        debug.trace("klmapi", className, "destroyKey", "The key to be destroyed has a certificate");
                        if (devType.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()) {
                            ConfigServiceImpl rolloverConfigService = new ConfigServiceImpl();
                            boolean isDefaultRolloverCertificate = rolloverConfigService.isRollOver("JAG_SYSTEM_DEFAULT_ROLLOVER", cert.getUUID(), devType.getName());
                            // The partner rollover check runs only when the default check is
                            // false. Either setting pointing at this certificate blocks the
                            // deletion with CTGKM1706E.
                            boolean isPartnerRolloverCertificate = !isDefaultRolloverCertificate
                                    && rolloverConfigService.isRollOver("JAG_SYSTEM_PARTNER_ROLLOVER", cert.getUUID(), devType.getName());

                            if (isDefaultRolloverCertificate || isPartnerRolloverCertificate) {
                                throw new KLMException("CTGKM1706E", new Object[]{cert.getAlias()});
                            }
                        }
                    }

                    debug.trace("klmapi", className, "destroyKey", "try to delete cert metadata, key alias = " + alias + ", key store name = " + keyStoreName);
                    // Certificate metadata is deleted first. The material entry is then removed by
                    // the certificate's UUID, and only if a certificate was found.
                    store.deleteCertificateMeta(alias, keyStoreName);
                     if (cert != null) {
                        //remove the uuid from materialStore(CertCRL)
                        store.removeCertificateMaterial(cert.getUUID());
                    }
                } catch (CertificateAttachedToDeviceException e) {
                    // A certificate still attached to a device aborts the deletion. Key metadata
                    // removed above is not restored here.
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
                // Released in reverse order of acquisition; this runs on every path out of the
                // try, including the protected-alias rejections.
                KLMLock.unlock(KLMLock.keyCertWriteLock, KLMLock.groupWriteLock, KLMLock.deviceReadLock, KLMLock.configReadLock, KLMLock.backupRestoreReadLock);
            }

            //once all the metadata are deleted, then remove the material
            try {
                debug.trace("klmapi", className, "destroyKey", "delete the key material from keystore");
                System.out.println("@@@!! KEyStoreNmae : Alias : KeyStorePWD " +keyStoreName+ " " +alias+ " " + "********" );
                // Runs outside the locks. For each record, metadata is deleted by alias in the
                // request's key store, and its material is removed by UUID. Any KLMException here
                // is wrapped as CTGKM0581E with the original as its cause.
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

            APIUtil.auditKeyMgmtEventSuccess(this, "removeKeyStoreEntry", alias, keyStoreName);
        } else {
            // Check if properly specified
            // keyless keys will have either no key alias or the KeyStore name
            // otherwise, we will have an error

            authService.getAccessibleResources(sess, KLMOperation.Key_Delete);

            if (klmKey.getUUID() != null) {
                // A key already in a destroyed state is accepted silently, so repeated destroy
                // requests succeed.
                if (klmKey.getState() == KeyState.DESTROYED || klmKey.getState() == KeyState.DESTROYED_COMPROMISED) {
                    debug.trace("klmapi", className, "destroyKey(KLMKey)", "key is already destroyed");
                    return;
                }

                // Metadata is deleted by UUID with the flag set to true whenever the key store
                // UUID is null or differs from the NO_KEY_MATERIAL marker that
                // createRegisterCryptoObject and rekey set. A key carrying the marker, or one with
                // no UUID, reaches CTGKM0586E.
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
    /**
     * Writes one or more secret keys, each wrapped with the public key of certAlias's certificate,
     * into a new file. The steps are: validate the certificate alias and target file, resolve the
     * key store, expand the alias or alias range, check Key_Export on the keys and
     * AsymKey_ImportExport on the certificate, then write the records through doExportSecretKey.
     */
    @Override
    public void exportSecretKey(KLMUserSession sess, String _alias, String certAlias,
            KLMKeyStore srcKeyStore, String destKeyStoreFilename)
                    throws KLMException {
        debug.entry("klmapi", className, "exportSecretKey(KLMUserSession, String, String, KLMKeyStore, String)");

        // The certificate alias is required because its public key encrypts every exported key; an
        // empty or blank value fails with CTGKM3042E.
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
        // An existing file is never overwritten. The check runs before any lookup, so the error
        // names the resolved absolute path.
        if (destKeyStoreFile.exists()) {
        	debug.trace("klmapi", className, "exportSecretKey(KLMUserSession, String, String, KLMKeyStore, String)", 
        			absfileName + " already exists");
        	authService.getAccessibleResources(sess, KLMOperation.Key_Export);
            KLMException e = new KLMException("CTGKM0571E", new Object[] { absfileName });
            APIUtil.auditKeyMgmtEventFailure(this, "exportKeyStoreEntry", _alias, null, e);
            throw e;
        }
        // Resolves the caller's key store description into the stored key store record. The rest
        // of the method uses only that record's name.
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
            // Each alias must name an existing secret key in the key store. The stored alias then
            // replaces the requested spelling, so the file records carry it.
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
            aliases[i] = secretKey.getAlias();
        }

        // The third argument is matched against each key's aliases inside checkPermission, which
        // selects the device types of multi-type keys. Single-type keys are checked on their only
        // type.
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
        		throw new KLMAuthorizationException(klme.getLocalizedMessage() +" "+ e.getLocalizedMessage());
        	}
        }
        if (secretKey == null) {
            KLMException e = new KLMException("CTGKM0587E", new Object[] { certAlias, srcRealKeyStore.getKeyStoreName() });
            APIUtil.auditKeyMgmtEventFailure(this, "exportKeyStoreEntry", certAlias, srcRealKeyStore.getKeyStoreName(), e.getLocalizedMessage());
            throw e;
        }

        //get the default encryption public key from certificate
        PublicKey publicKey = getPublicKey(certAlias, srcRealKeyStore);
        if (publicKey.getAlgorithm().startsWith("EC")) {
            KLMException e = new KLMException("CTGKM3105E");
            throw e;
        }
        // Creates the file and appends one record per alias, in the order produced by parseAlias.
        doExportSecretKey(aliases, publicKey, srcRealKeyStore, absfileName);

        APIUtil.auditKeyMgmtEventSuccess(this, "exportKeyStoreEntry", _alias, srcRealKeyStore.getKeyStoreName());

        debug.exit("klmapi", className, "exportSecretKey");
    }







	
	
	/**
	 * Exports a private key and its certificate to a new PKCS#12 file protected by password. The
	 * checks run in this order: file must not exist, key store must exist, private key alias must
	 * exist, caller must hold Key_Export; doExportCertToPkcs12 then writes the data.
	 */
	@Override
	public void exportPrivateKey(KLMUserSession session, String alias, KLMKeyStore store,
			String fileName, String password) throws KLMException {
		debug.entry("klmapi", className, "exportPrivateKey");
		
		String absoluteFileName = APIUtil.getFileAbsolutePath(fileName);
		debug.trace("klmapi", className, "exportPrivateKey", "absolute file path and name is " + absoluteFileName);
		File exportFile = new File(absoluteFileName);
		// Refuses an existing target file before any other check, so an export never replaces a
		// file.
		if (exportFile.exists()) {
			debug.trace("klmapi", className, "exportPrivateKey", absoluteFileName + " already exists");
			this.authService.getAccessibleResources(session, KLMOperation.Key_Export);

			KLMException exception = new KLMException("CTGKM0571E", new Object[] { absoluteFileName});
			APIUtil.auditKeyMgmtEventFailure(this, "exportKeyStoreEntry", alias, store.toString(), exception);		

			throw exception;
		}
			
		// check if key store exists
		KLMKeyStore exStore = APIUtil.getKeyStore(this.store, store);				
		if (exStore == null) {
			this.authService.getAccessibleResources(session, KLMOperation.Key_Export);
			KLMException exception = new KLMException("CTGKM0558E", new Object[] {store.getKeyStoreName()});			
			APIUtil.auditKeyMgmtEventFailure(this, "exportKeyStoreEntry", alias, null, exception);			
			throw exception;
		}
		
		//check if private key alias exists
		if (APIUtil.getExistingPrivateKeyAlias(this.store, exStore, alias) == null) {
			this.authService.getAccessibleResources(session, KLMOperation.Key_Export);
			KLMException  exception = new KLMException("CTGKM0587E", new Object[] { alias, exStore.getKeyStoreName()});
			APIUtil.auditKeyMgmtEventFailure(this, "exportKeyStoreEntry", alias, exStore.getKeyStoreName(), exception);
			throw exception;
		}
		
		//check if caller has permission to export the private key. 
		checkExportPermission(session,this.store.lookupKeyByAlias(alias, exStore.getKeyStoreName()), alias);
		
		FileOutputStream fos = null;
		PrintStream printStream = null;
		
		try {
			// The PrintStream wraps the FileOutputStream. Both are closed after a successful
			// write, and the PrintStream is closed on a KLMException from the encoder.
			fos = new FileOutputStream(absoluteFileName);
			printStream = new PrintStream(fos);
		} catch (IOException ioe) {
			debug.trace("klmapi", className, "exportPrivateKey", ioe);
			KLMException exception = new KLMException("CTGKM0409E", new Object[] { absoluteFileName});
			APIUtil.auditKeyMgmtEventFailure(this, "exportKeyStoreEntry", alias, exStore.getKeyStoreName(), exception);
			throw exception;
		}
		
		try {
			// Fails with CTGKM0748E when password is null or empty, and fails before that if the
			// key or certificate cannot be read.
			doExportCertToPkcs12(alias, exStore, printStream, password);
		} catch (KLMException e) {
			printStream.close();
			throw e;
		}
		
		try {
			fos.close();
			printStream.close();
		} catch (IOException e ){
			debug.trace("klmapi", className, "exportPrivateKey", e);
			throw new KLMException(e);
		}
		APIUtil.auditKeyMgmtEventSuccess(this, "exportKeyStoreEntry", alias, exStore.getKeyStoreName());
		debug.exit("klmapi", className, "exportPrivateKey");
	}
	
	@Override 
	public void importKey(KLMUserSession session, KLMKeyStore expKeystore, KLMKeyStore store
			,String alias, KLMKey key) throws KLMException {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Imports secret keys from a file made by exportSecretKey. The private key under
	 * masterKeyAlias decrypts each record, and every record is stored as a symmetric key. The
	 * result lists aliases as imported, duplicated or failed, and success is audited even when
	 * some records failed.
	 */
	@Override
	public KeyOpStatus importSecretKey(KLMUserSession session, KLMKeyStore store, String masterKeyAlias
			, String fileName, String epassword, String newAlias, String deviceType) throws KLMException {
		debug.entry("klmapi", className, "importSecretKey");
		
		KLMException tklmException = null;
		
		KLMDeviceType kmsDeviceType = null;
		
		try {
			 // Checks that the device type may hold secret keys. The returned type is the resource
			 // for the Key_Import check that follows.
			 kmsDeviceType = APIUtil.validateSecretKeyUsage(deviceType);
		} catch (KLMException kke) {
			tklmException = kke;
			APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry", fileName, store.getKeyStoreName(), tklmException);
			throw tklmException;
		}
		KLMDeviceTypeObject deviceTypeObject = new KLMDeviceTypeObject(kmsDeviceType);
		this.authService.checkPermission(session, KLMOperation.Key_Import, deviceTypeObject);
		
		
		KeyOpStatus opStatus = new KeyOpStatus();
		
		KLMKeyStore exStore = APIUtil.getKeyStore(this.store, store);
		if (exStore == null){
			tklmException = new KLMException( "CTGKM0558E", new Object[] { store.getKeyStoreName()} );
			APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry",fileName, null, tklmException );
			throw tklmException;
		}
		
		// The master key alias names the private key that unwraps each record; without it nothing
		// can be decrypted.
		if (masterKeyAlias == null) {
			tklmException = new KLMException( "CTGKM0560E", new Object[] { pr.getString("CTGKM0512I")} );
            APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry", fileName, exStore.getKeyStoreName(), tklmException );
			throw tklmException;
		} 
		
		String absoluteFileName = APIUtil.getFileAbsolutePath(fileName); 
		debug.trace("klmapi", className, "importSecretKey", "get the absolute path is " + absoluteFileName );
		
		KLMKey[] klmKeys = null;
		try {
			// A data store failure is audited against the file name and rethrown unchanged.
			klmKeys = this.store.lookupKeyByAlias(masterKeyAlias, exStore.getKeyStoreName());
		} catch (TklmDataStoreException e){
			debug.trace("klmapi", className, "importSecretKey", e);
			APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry", fileName, exStore.getKeyStoreName(), e );
			throw e;
		}
		if (klmKeys == null || klmKeys.length==0 ){
			debug.trace("klmapi", className, "importSecretKey", "klmKeys is null or empty");
			tklmException = new KLMException( "CTGKM0565E", new Object[] { masterKeyAlias } );
			APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry", fileName, exStore.getKeyStoreName(), tklmException );		
			throw tklmException;
		} 
		
		boolean findPrivateKeyAlias = false;
		for (int i=0; i<klmKeys.length; i++ ){
			// Type containment accepts any record whose type string includes PRIVATE_KEY. Only
			// that first record's first device type is checked for AsymKey_ImportExport, and a
			// denial is rethrown with the CTGKM3086E text in front.
			if (klmKeys[i].getType().contains(ObjectType.ObjectTypes.PRIVATE_KEY.name())) {
				findPrivateKeyAlias = true;
				
				//check permission to reference the key object (first device type only)
				List<Integer> kds = klmKeys[i].getDeviceTypes();
				Iterator<Integer> it = kds.iterator();
				tklmException = null;
				if(it.hasNext()){
					KLMDeviceType dt = new KLMDeviceType();
					dt.setInstanceId(it.next());
					KLMDeviceTypeObject dto = new KLMDeviceTypeObject(dt);
					try {
						authService.checkPermission(session, KLMOperation.AsymKey_ImportExport, dto);
					} catch (KLMAuthorizationException ae){	
						debug.trace("klmapi", className, "importSecretKey", ae);
						tklmException = new KLMException("CTGKM3086E");
						throw new KLMAuthorizationException(tklmException.getLocalizedMessage() + " " + ae.getLocalizedMessage());
					}
				}
				if ( tklmException != null ) throw tklmException;

				debug.trace("klmapi", className, "importSecretKey", "found the private key in database" + klmKeys[i]);
				break; 
			} 
		}
		
		if (!findPrivateKeyAlias) {
			debug.trace("klmapi", className, "importSecretKey", "Cannot find the private key in database " + masterKeyAlias);
			tklmException = new KLMException( "CTGKM0565E", new Object[] { masterKeyAlias } );				
			APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry", fileName, exStore.getKeyStoreName(), tklmException );		
			throw tklmException;
		}
		
		KLMKey klmKey = null;
		PrivateKey privateKey = null;
		try {
			klmKeys = null;
			// The second lookup matches the type exactly, not by containment. It scans every
			// entry and keeps the last match. For example, types [PRIVATE_KEY, CERTIFICATE]
			// select entry 0, and [CERTIFICATE, PRIVATE_KEY] select entry 1.
			klmKeys = this.store.lookupKeyByAlias(masterKeyAlias, exStore.getKeyStoreName());
			
			klmKey = null;
			for (int i=0; klmKeys!=null && i< klmKeys.length; i++){
				if ( klmKeys[i].getType().equals("PRIVATE_KEY")){
					klmKey = klmKeys[i];
				}
			}
			
			if (klmKey == null){
				debug.trace("klmapi", className, "importSecretKey", "Cannot find the private key in the keystore file");
				tklmException = new KLMException( "CTGKM0565E", new Object[] { masterKeyAlias } );				
				APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry", fileName, exStore.getKeyStoreName(), tklmException);		
				throw tklmException;
			}
			
			// The first fetch feeds only the algorithm and format traces; the second is cast to
			// PrivateKey. Any failure in this block, including a missing entry or a failed cast,
			// becomes CTGKM0589E.
			Key key = (this.store.getKeyMaterialByAlias(klmKey.getAlias(), ObjectType.ObjectTypes.PRIVATE_KEY))[0].getKeyMaterial();
			debug.trace("klmapi", className, "importSecretKey", key.getAlgorithm());
			debug.trace("klmapi", className, "importSecretKey", key.getFormat());
			
			privateKey = (PrivateKey)(this.store.getKeyMaterialByAlias(klmKey.getAlias(), ObjectType.ObjectTypes.PRIVATE_KEY))[0].getKeyMaterial();
						
		} catch (Exception e) {
			debug.trace("klmapi", className, "importSecretKey", e);
			tklmException = new KLMException( "CTGKM0589E", new Object[] { masterKeyAlias , exStore.getKeyStoreName()});
			APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry", fileName, exStore.getKeyStoreName(), tklmException);		
			throw tklmException;
		}
		
		HashMap<String, SecretKey> secretKeys = new HashMap<String, SecretKey>();		
		// The third argument of the file reader is an alias filter. When epassword is non-null,
		// only the first record whose alias equals it, ignoring case, is returned; when it is
		// null, every record is returned.
		secretKeys = getSecretKey(absoluteFileName, privateKey, epassword, exStore);
		
		// No matching record means nothing was imported, and the failure names epassword as the
		// missing key.
		if (secretKeys.isEmpty()){
			debug.trace("klmapi", className, "importSecretKey", "Cannot find the secret key in the file " + absoluteFileName);
			tklmException = new KLMException( "CTGKM0565E", new Object[] { epassword } );				
			APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry", fileName
					, exStore.getKeyStoreName(), tklmException);		
			throw tklmException;
		}
		
		debug.trace("klmapi", className, "importSecretKey", "how much secret keys to be imported? "
				+ secretKeys.size());
		Set<String> set = secretKeys.keySet();
		Iterator it = set.iterator();
		String key_alias = null;
		int retVal  = 0;
		List<String> failed = new ArrayList<String>();		
		List<String> success = new ArrayList<String>();
		List<String> duplicated = new ArrayList<String> ();
		// Each record is stored under newAlias when given, otherwise under its own alias. With
		// newAlias set and three records in the file, the first is imported (0) and the other two
		// find the alias taken (1), so they are listed as duplicates of newAlias.
		while(it.hasNext()){
			key_alias = (String)it.next();
			debug.trace("klmapi", className, "importSecretKey", "Get secret key alias from import file " + key_alias);			
			retVal = internalImportSecretKey(key_alias, secretKeys.get(key_alias), exStore, newAlias, deviceType);
			
			// Return codes from internalImportSecretKey: 0 stored, 1 alias already used by a key
			// or certificate, 2 lookup, template, device type, factory, lock or store failure.
			switch (retVal) {
			case 0: // imported
				if (newAlias != null) {
					success.add(newAlias);
				} else {
					success.add(key_alias);
				}
				break;
			case 1: // alias already exists
				if (newAlias != null) {
					duplicated.add(newAlias);
				} else {
					duplicated.add(key_alias);
				}
				break;				
			case 2: // import failed
				if (newAlias != null) {
					failed.add(newAlias);
				} else {
					failed.add(key_alias);
				}
				break;
			}
		} 
		
		opStatus.setDuplicatedAliasList(duplicated);
		opStatus.setSuccessfulAliasList(success);
		opStatus.setFailedAliasList(failed);
		debug.exit("klmapi", className, "importSecretKey");		
		// Audited as a success once the loop finishes, whatever the three lists contain.
		APIUtil.auditKeyMgmtEventSuccess( this, "addKeyStoreEntry", fileName, exStore.getKeyStoreName());		
		return opStatus;
		
	}
	
	/**
	 * Imports one private key entry, its certificate chain and a public key record from a PKCS#12
	 * file. The first alias that holds a PrivateKeyEntry and passes the checks is imported, and
	 * the loop stops there. No usable entry ends in CTGKM0594E.
	 */
	@Override
	public void importPrivateKey(KLMUserSession session, KLMKeyStore newStore, String fileName
			, char[] epassword, String newAlias, String deviceType) throws KLMException {
		
		debug.entry("klmapi", className, "importPrivateKey");
		
		// The key store is resolved and the device type validated before the Key_Import check. A
		// missing key store is reported only after permission is granted.
		KLMKeyStore store = APIUtil.getKeyStore(this.store, newStore);		
		KLMDeviceType kmsDeviceType = APIUtil.validatePrivateKeyUsage(deviceType);
		KLMDeviceTypeObject deviceTypeObject = new KLMDeviceTypeObject(kmsDeviceType);
		
		this.authService.checkPermission(session, KLMOperation.Key_Import, deviceTypeObject);
		
		KLMException tklmException = null;
		if (store == null){
			tklmException = new KLMException( "CTGKM0558E", new Object[] { newStore.getKeyStoreName()} );
			APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry", fileName, newStore.toString(), tklmException );
			throw tklmException;
		}
		
		String absoluteFileName = APIUtil.getFileAbsolutePath(fileName); 
		debug.trace("klmapi", className, "importPrivateKey", "get the absolute path is " + absoluteFileName );
		
		KeyStore ks = null;
		try {
			// Loads the file with the IBMJCE PKCS#12 provider and epassword. The stream is closed
			// in the inner finally, and any failure, such as a wrong password or unreadable file,
			// becomes CTGKM3043E.
			ks = KeyStore.getInstance("pkcs12", "IBMJCE");
			 FileInputStream p12In = new FileInputStream(absoluteFileName);
			 try {
				 ks.load(p12In, epassword);
			 } finally {
				 p12In.close();
			 }
		} catch (Exception e){
			debug.trace("klmapi", className, "importPrivateKey", e);
			tklmException = new KLMException( "CTGKM3043E", new Object[] { absoluteFileName } );
			APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry", fileName, store.getKeyStoreName(), tklmException );
			throw tklmException;
		} 
		
		try {
			if ( ks.size() == 0 ){
				tklmException = new KLMException( "CTGKM0590E"); 
				APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry", fileName, store.getKeyStoreName(), tklmException );
				throw tklmException;
			} 
		} catch (Exception e) {
			debug.trace("klmapi", className, "importPrivateKey", e);
			tklmException = new KLMException( "CTGKM0588E", new Object[] { absoluteFileName } );
			APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry", fileName, store.getKeyStoreName(), tklmException );
			throw tklmException;
		}

		// Template index 0 supplies key metadata defaults and index 1 certificate defaults; SPIKE
		// device types get their own pair.
		KLMTemplate[] templates = getPrivateKeyTemplates(deviceType);

		KeyStore.PrivateKeyEntry pke = null;
		Enumeration enu = null;
		try {
			enu = ks.aliases();
		} catch (Exception e) {
			debug.trace("klmapi", className, "importPrivateKey", e);
			tklmException = new KLMException( "CTGKM0588E", new Object[] { absoluteFileName } );
			APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry", fileName, store.getKeyStoreName(), tklmException );
			throw tklmException;
		}
		
		if (enu != null) {
			String alias = null;
			KLMKey[] klmKeys = null;
			KLMCertificate klmCerts = null;
			KeyStore.Entry entry = null;
			boolean importStatus = false;
			while (enu.hasMoreElements()) {
				alias = (String) enu.nextElement();
				// The same password that opened the file is used for every entry.
				KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(epassword);
				pke = null;

				try {					
					if ( ks.isKeyEntry(alias) ){
						debug.trace("klmapi", className, "importPrivateKey", "try to get the entry from pkcs12 file");
						entry = ks.getEntry(alias, pp);
						// Key entries that are not private key entries, such as secret key
						// entries, are skipped without error.
						if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
							continue;
						}
						klmKeys = null;
						String checkAlias = null;
						// newAlias replaces the alias found in the file, both for the duplicate
						// check and for the stored records.
						if (newAlias != null) {
							checkAlias = newAlias;
						} else {
							checkAlias = alias;
						}

						try {
							klmKeys = this.store.lookupKeyByAlias(checkAlias, store.getKeyStoreName());
							klmCerts = this.store.lookupCertificateByAlias(checkAlias, store.getKeyStoreName());							
						} catch (TklmDataStoreException e) {
							debug.trace("klmapi", className, "importPrivateKey", e);
							APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry", fileName, store.getKeyStoreName(), e );
							throw e;
						}
						// The alias must be unused both as a key and as a certificate in the
						// target key store. Any existing use aborts the whole import with
						// CTGKM0592E rather than trying the next entry.
						if ((klmKeys == null || klmKeys.length==0) && klmCerts == null) {
				
							pke = (KeyStore.PrivateKeyEntry) entry;
						} else {
							debug.trace("klmapi", className, "importPrivateKey", "found existing alias in database, cannot import");
							tklmException = new KLMException( "CTGKM0592E", new Object[] { checkAlias } );
							APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry", fileName, store.getKeyStoreName(), tklmException );
							throw tklmException;
						} 
						
						// SPIKE and SPIKEClient require an EC private key whose curve field size
						// is 521 bits. A 256-bit EC key fails with CTGKM0256E, and an RSA key
						// fails with InvalidAlgorithmTypeException.
						if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName()) || 
								deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName())) {
							if(pke.getPrivateKey().getAlgorithm().startsWith("EC")){
								ECPrivateKey key = (ECPrivateKey) pke.getPrivateKey();
								int keySize = key.getParams().getCurve().getField().getFieldSize();
								if (keySize != 521) {
									throw new KLMException(pr.getFormattedString("CTGKM0256E", new Object[] { keySize }));
								}
							} else {
								throw new InvalidAlgorithmTypeException(new Object[]{deviceType});
							}
						} 
					
						debug.trace("klmapi", className, "importPrivateKey", "no existing alias in database, try to import it");
						// Calls the overload that takes the device type name; it adds a public key
						// record and sets the device type on all records.
						internalImportPrivateKey(checkAlias, (KeyStore.PrivateKeyEntry) entry, store, templates, deviceType); 
						
						importStatus = true;
						break;
					}
				} catch (KeyStoreException e) {
					debug.trace("klmapi", className, "importPrivateKey", e);
					continue;
				} catch (KLMException e) {
					debug.trace("klmapi", className, "importPrivateKey", e);
					throw e;
				} catch (Exception e) {
					debug.trace("klmapi", className, "importPrivateKey", e);	
					continue;
				} 
			}
			
			if (!importStatus){
				tklmException = new KLMException( "CTGKM0594E", new Object[] { fileName } );
				APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry", fileName, store.getKeyStoreName(), tklmException );
				throw tklmException;
			} else {
				APIUtil.auditKeyMgmtEventSuccess( this, "addKeyStoreEntry", fileName, store.getKeyStoreName());
			}
			 
			debug.exit("klmapi", className, "importPrivateKey");
		} else {
			tklmException = new KLMException( "CTGKM0594E", new Object[] { fileName } );
			APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry", fileName, store.getKeyStoreName(), tklmException );
			throw tklmException;
		}
	}	
    

	/*
	 * Implementation of the key operation service API
	 *
	 */


    private KeyOpStatus generateKeys(String deviceType, String groupUuid,
                                     String aliasPrefix, int numKeys,
                                     KLMKeyStore requestedStore)
            throws KLMException
    {
        // Internal body of secret key generation, shared by the public generateKeys and
        // generateKeyGroup, with no permission check of its own. New aliases continue numbering
        // after the last alias with the same prefix, all material is made in one batch, and
        // genKeys persists the keys under the group lock when a group is given.
        debug.entry("klmapi", className, "generateKeys");
        
        // Check the device type
        if (deviceType == null)
        {
            KLMException e = new KLMException("CTGKM0514E");
            APIUtil.auditKeyMgmtEventFailure(this,
                "addKeyStoreEntry", aliasPrefix,
                requestedStore.toString(), e);
            throw e;
        }
        
        // Rejects device types that cannot hold secret keys, and returns the type whose instance
        // id the new keys receive.
        KLMDeviceType type = APIUtil.validateSecretKeyUsage(deviceType);
     
        // Check the alias prefix
        if (aliasPrefix == null)
        {
            KLMException e = new KLMException("CTGKM0560E", 
                    new Object[] {pr.getString("CTGKM0513I")});
            APIUtil.auditKeyMgmtEventFailure(this, 
                    "addKeyStoreEntry", aliasPrefix,
                    requestedStore.toString(), e);
            throw e;
        }
        
        // Check the number of key entries
        if (numKeys < 1 || numKeys > 9999)
        {
            KLMException e = new KLMException("CTGKM0598E");
            APIUtil.auditKeyMgmtEventFailure(this,
                "addKeyStoreEntry", aliasPrefix,
                requestedStore.toString(), e);
            throw e;
        }

        // Check the validity of the alias prefix
        APIUtil.validateKeyAliasPrefix(aliasPrefix);

        // Get the key store
        KLMKeyStore keyStore = APIUtil.getKeyStore(store, requestedStore);

        // Check if there is any existing key referencing this prefix
        // If so, append the alias for this key
        String lastKeyAlias =
                    store.getLastKeyAlias(aliasPrefix);
        debug.trace("klmapi",  className,
                    "generateKeys",  "get last key alias = "
                    + lastKeyAlias);
        BigInteger lastSerial = null;

        // The characters from index 5 onward are parsed as a hex serial. For example, a tail of
        // 00000000000000000A gives 10, so the next alias takes serial 11 (0B).
        if (lastKeyAlias != null)
        {
            // Get the hex string for the serial number
            String lastKeyAliasHex =
                    lastKeyAlias.substring(5);
            debug.trace("klmapi",  className,
                        "generateKeys", "get last key alias hex = "
                        + lastKeyAliasHex);
   
            // Convert hex string to big integer
            lastSerial = new BigInteger(lastKeyAliasHex, 16);
            debug.trace("klmapi", className,
                        "generateKeys",
                        "convert to big integer = "
                        + lastSerial.toString(16));
        }

        // Compose an array of all the aliases to be generated
        String[] aliases =  composeAliases(aliasPrefix,
                                           lastSerial, numKeys - 1);

        for (int j = 0; j < aliases.length; j++)
        {
            debug.trace("klmapi",  className,  "generateKeys",
                        "composed alias is " + aliases[j]);
        }
        // Every key receives the same symmetric template values, so the algorithm and length of
        // element 0 describe the whole batch.
        KLMKey[] klmKeys = constructKLMKeys(aliases, keyStore,
                                            type.getInstanceId());

        // generate secret keys in one batch call
        SecretKey[] secretKeys =
            doGenBatchSecretKey(numKeys, klmKeys[0].getAlgorithm(),
                                klmKeys[0].getLength(), keyStore);

        debug.trace("klmapi",  className,  "generateKeys",
                    "num of  klm keys: " + klmKeys.length +
                    ", num of secret keys: " + secretKeys.length);
   
        // One Crypto instance per call computes the hash of each key's material. The hash is
        // stored with the key metadata.
        Crypto crypto = new Crypto(keyStore);
         // One list instance is shared by every generated key, so all keys report the same single
         // group id, or an empty list when there is no group.
         ArrayList groupIds = new ArrayList();

        if (groupUuid != null)
        {
            groupIds.add(groupUuid);
        }

        // set the key material and hash value in the klm key object
        for (int j = 0; j < klmKeys.length; j++)
        {
            klmKeys[j].setKeyMaterial(secretKeys[j]);

            byte[] hash =
                    crypto.calculateHashValue(secretKeys[j]);
            klmKeys[j].setHashValue(hash);
            klmKeys[j].setKeyGroupIDs(groupIds);

            debug.trace("klmapi",  className,  "generateKeys",
                        "generate key metadata is " + klmKeys[j]);
        }

        KeyOpStatus result = null;
        KLMGroup group = null;

        debug.trace("KLMLOCKS", className,
                    "generateKeys",
                    "acquire locks");

        // The group read lock is added only when keys go into a group. The release in the finally
        // block mirrors the same choice.
        if (groupUuid != null)
        {
            KLMLock.tryLocks(new KLMLock[] {KLMLock.backupRestoreReadLock,
                                            KLMLock.groupReadLock});
        }
        else
        {
            KLMLock.backupRestoreReadLock.tryLock();
        }

        try
        {
            if (groupUuid != null)
            {
                GroupServiceImpl groupService = new GroupServiceImpl();
                ConfigServiceImpl configService = new ConfigServiceImpl();
                KLMKeyGroup keyGroup = new KLMKeyGroup();
                keyGroup.setUuid(groupUuid);
   
                group = groupService.getGroup(keyGroup);
   
                if (group != null)
                {
                    debug.trace("klmapi",  className,  "generateKeys",
                                "found the group " + group);
                    int deviceTypeId = group.getDeviceType();

                    // The group's device type must match the requested one
                    if (!store.lookupDeviceType(deviceTypeId).
                                    getName().equalsIgnoreCase(deviceType))
                    {
                        throw new KLMException("CTGKM1136E");
                    }

                    String configEntry =
                            (String)configService.
                                    getConfigEntry(
                                            "numberOfKeys");

                    // The limit defaults to 12. A configured value below 1 also falls back to 12,
                    // while a non-numeric value makes parseInt throw NumberFormatException.
                    Integer maxKeys = 12;

                    if (configEntry != null)
                    {
                        maxKeys = Integer.parseInt(configEntry);

                        if (maxKeys == null || maxKeys < 1)
                        {
                            maxKeys = 12;
                        }
                    }

                    // Applies only to the DS5K family and only when a group is given. For example,
                    // with the default of 12, a request for 13 keys fails, and no setting allows
                    // more than 100.
                    if (type.getBaseDeviceFamily() == KLMDeviceType.
                                 BaseDeviceFamily.DS5K.ordinal() &&
                        (numKeys > maxKeys
                         || numKeys > 100))
                    {
                        // If the device type is DS5k, the number of keys cannot be
                        // larger than configured value 'numberOfKeys' (default value 12)
                        // and also cannot be larger than 100.
                        throw new KLMException("CTGKM1702E");
                    }
                }
            }

            // Persists the keys while the locks are still held; genKeys takes keyCertWriteLock
            // itself for each key.
            result = genKeys(klmKeys, keyStore, groupUuid);
        }
        finally
        {

            debug.trace("KLMLOCKS", className,
                        "generateKeys",
                        "release locks");

            if (groupUuid != null)
            {
                KLMLock.unlock(
                    new KLMLock[] { KLMLock.groupReadLock,
                                    KLMLock.backupRestoreReadLock });
            }
            else
            {
                KLMLock.backupRestoreReadLock.unlock();
            }
        }

        debug.exit("klmapi",  className,  "generateKeys");
        return result;
    }

    /**
     * Generate keys and a key group.
     *
     * @param   session the user session
     *   
     * @param   deviceType the device type of the keys and the group
     * 
     * @param   groupName the name of group 
     *  
     * @param   aliasPrefix the prefix used to created the key entry aliases.
     *  
     * @param   numKeys the number of keys to be generated.
     *  
     * @param   keyStoreName The name of key store 
     * 
     * @return  The KeyGroupGenStatus object  
     *  
     * @exception com.ibm.tklm.common.exception.KLMException
     *                If any error occurs.
     */
    @Override
    public KeyGroupGenStatus generateKeyGroup(KLMUserSession session,
                                            String deviceType,
                                            String groupName,
                                            String aliasPrefix, int numKeys,
                                            String keyStoreName)
            throws KLMException
    {
        // Creates the group before taking any lock, so each failure afterwards deletes it again.
        // That cleanup happens when the locks cannot be taken, when generateKeys throws, and when
        // every key failed.
        debug.entry("klmapi",  className,  "generateKeyGroup");

        // Check the device type
        if (deviceType == null)
        {
            KLMException e = new KLMException("CTGKM0514E");
            APIUtil.auditKeyMgmtEventFailure(this, 
                "addKeyStoreEntry", aliasPrefix,
                keyStoreName, e);
            throw e;
        }

        // Validate usage of the device type
        KLMDeviceType type =
            APIUtil.validateSecretKeyUsage(deviceType);
        KLMDeviceTypeObject object =
            new KLMDeviceTypeObject(type);
        // Group_Create permission is checked on the validated device type; Key_Create is not
        // checked on this path, because the internal generateKeys is called.
        authService.checkPermission(session, KLMOperation.Group_Create, object);
        // Create the group
        GroupServiceImpl groupService = new GroupServiceImpl();
        KLMKeyGroup keyGroup = new KLMKeyGroup();
        keyGroup.setGroupName(groupName);
        keyGroup.setDeviceType(type.getInstanceId());

        // The group is created with only a name and device type; its UUID is read back from the
        // group service below.
        groupService.createGroup(session, keyGroup);

        KLMGroup foundGroup = null;

        // Generate the keys in this group
        KeyGroupGenStatus keyGroupGenStatus = null;
        KLMGroup group = null;
        KeyOpStatus keyStatus = null;
        boolean emptyGroupRemoved = false;

        debug.trace("KLMLOCKS", className,
                    "generateKeyGroup",
                    "acquire locks");

        try
        {
            // Lock failure happens after the group exists. The group is found again by its name
            // and type and deleted, and cleanup errors are only traced before the lock error is
            // rethrown.
            KLMLock.tryLocks(new KLMLock[] {KLMLock.backupRestoreReadLock,
                                            KLMLock.groupReadLock});
        }
        catch(KLMLockException le)
        {
            debug.trace("klmapi", className, "generateKeyGroup", le);
            // try to delete the generated group
            debug.trace("klmapi",  className,  "generateKeyGroup",  "try to delete the generated empty key group");           

            try
            {
                foundGroup = groupService.getGroup(keyGroup);
            }
            catch(KLMException ke)
            {
                debug.trace("klmapi", className, "generateKeyGroup", ke);
            }

            if (foundGroup != null)
            {
                try
                {
                    groupService.deleteGroup(foundGroup.getUuid());
                }
                catch(KLMException ke)
                {
                    debug.trace("klmapi", className, "generateKeyGroup", ke);
                }
            }

            throw le;
        }

        try
        {
            try
            {
                group = groupService.getGroup(keyGroup);
            }
            catch (KLMException e)
            {
                throw e;
            }

            debug.trace("klmapi",  className,  "generateKeyGroup",
                        "get the generated key group: " + group);

            KLMKeyStore keyStore = new KLMKeyStore();

            keyStore.setKeyStoreName(keyStoreName);

            try
            {
                // Keys go into the new group. Any KLMException deletes the group and is rethrown;
                // a failed delete is only traced.
                keyStatus = generateKeys(deviceType, group.getUuid(),
                                         aliasPrefix, numKeys, keyStore);
            }
            catch (KLMException e)
            {
                debug.trace("klmapi", className, "generateKeyGroup", e);
                debug.trace("klmapi",  className,  "generateKeyGroup",  "delete the new group");
                try
                {
                    groupService.deleteGroup(group.getUuid());
                }
                catch(KLMException ke)
                {
                    debug.trace("klmapi", className, "generateKeyGroup", ke);
                }

                throw e;
            }
        }
        finally
        {
            debug.trace("KLMLOCKS", className,
                        "generateKeyGroup",
                        "release locks");

            KLMLock.unlock(new KLMLock[] { KLMLock.groupReadLock,
                                           KLMLock.backupRestoreReadLock });
        }

        // Exceptions recorded by genKeys mean some keys failed. If the group ended up with no keys
        // at all, it is deleted and CTGKM3037E is thrown after the locks are released.
        List exceptions = keyStatus.getExceptions();

        if (exceptions != null && !exceptions.isEmpty())
        {
            int keyCountInGroup = store.getKeyCountInGroup(group.getUuid(), null);

            if (keyCountInGroup == 0)
            {
                try
                {
                    groupService.deleteGroup(group.getUuid());
                }
                catch(Exception e)
                {
                    debug.trace("klmapi", className, "generateKeyGroup", e);
                }

                emptyGroupRemoved = true;
            }
        }

        if (emptyGroupRemoved)
        {
            // The group was not kept because none of its keys could be created.
            throw new KLMException("CTGKM3037E", new Object[] { groupName, aliasPrefix });
        }

        keyGroupGenStatus = new KeyGroupGenStatus();
        keyGroupGenStatus.setKeyGroup((KLMKeyGroup)group);
        keyGroupGenStatus.setKeyStatus(keyStatus);

        // 2: partly successful, 1: successful
        if (keyStatus.getExceptions() != null
                && !keyStatus.getExceptions().isEmpty())
        {
            keyGroupGenStatus.setStatus(2);
        }
        else
        {
            keyGroupGenStatus.setStatus(1);
        }

        return keyGroupGenStatus;
    }

    /**
     * Generate one or a batch of keys and store into the specified key store.
     *
     * @param   session the user session
     *  
     * @param   deviceType the device type of the keys
     *  
     * @param   groupUuid the uuid of the group where the generated key entries
     *                    are to be added to (optional).
     *  
     * @param   aliasPrefix   the key entry alias prefix.
     *   
     * @param   numKeys      the number of keys to be generated.
     *  
     * @param   requestedStore the key store issued this operation.
     *  
     * @return  The key generation status
     *  
     * @exception com.ibm.tklm.common.exception.KLMException
     *                If any error occurs.
     */
    @Override
    public KeyOpStatus generateKeys(KLMUserSession session, String deviceType,
                                    String groupUuid, String aliasPrefix,
                                    int numKeys, KLMKeyStore requestedStore)
        throws KLMException
    {
        // Public entry: checks Key_Create on the validated device type, then runs the internal
        // generateKeys, which validates the device type again.
        debug.entry("klmapi",  className, "generateKeys");
        
        // Check the device type
        if (deviceType == null)
        {
            KLMException e = new KLMException("CTGKM0514E");
            APIUtil.auditKeyMgmtEventFailure(this,
                "addKeyStoreEntry", aliasPrefix,
                requestedStore.toString(), e);
            throw e;
        }
        
        // validate usage of the device type
        KLMDeviceType type =
            APIUtil.validateSecretKeyUsage(deviceType);

        KLMDeviceTypeObject object =
            new KLMDeviceTypeObject(type);
        authService.checkPermission(session, KLMOperation.Key_Create, object);
        return generateKeys(deviceType, groupUuid, aliasPrefix, numKeys,
                            requestedStore);
    }

    /**
     * Add the specified keys with meta data in a key store. Duplicate keys
     * are recorded and skipped; when more than one key is added, other data
     * store failures are recorded and the process continues.
     * 
     * @param   keys   The key entries to be added.
     *   
     * @return  The status with the successful, duplicated and failed aliases.
     *  
     * @exception com.ibm.tklm.common.exception.KLMException
     *                If any error occurs.
     */
    private KeyOpStatus genKeys(KLMKey[] keys, KLMKeyStore keyStore,
                                String groupUuid) throws KLMException
    {
        // Persists each prepared key through the KMIP store. Duplicates are recorded and skipped.
        // When more than one key is given, other data store failures are also recorded and the
        // loop continues; with a single key they are rethrown.
        debug.entry("klmapi",  className,  "genKeys");
        KeyOpStatus result = new KeyOpStatus();

        for (int i = 0; i < keys.length; i++)
        {            
            debug.trace("KLMLOCKS",  className,  "genKeys",  "acquire keyCertWriteLock");
            // keyCertWriteLock is taken and released per key, so other writers can run between
            // keys of a large batch. The finally block releases it even on the continue paths.
            KLMLock.keyCertWriteLock.tryLock();

            try
            {
                keys[i].setKeyStoreUuid(keyStore.getKeyStoreUuid());
                debug.trace("klmapi",  className,  "genKeys",  "Set key meta data for klmkey="
                            + keys[i]);

                // A key without a name gets a text name equal to its alias.
                if(keys[i].getNames() == null)
                {
                     Name n = new Name(new Name.NameValue(Name.NameType.TEXT, keys[i].getAlias()));
                     keys[i].addName(n);
                }
                Key keyMaterial = keys[i].getKeyMaterial();
                // Secret keys are stored in RAW format. A digest is recorded only when material
                // exists.
                keys[i].setKeyFormat(KeyFormat.RAW);
                if(keyMaterial != null)
                    APIUtil.recordDigest(keyMaterial, null, keys[i], null, keyStore);
                // The returned key carries the UUID assigned by the store; group membership is
                // then written under that UUID.
                KLMKey genKey = kmipStore.createKey(keys[i]);
                String newKeyUuid = genKey.getUUID () ;
                debug.trace("klmapi",  className,  "genKeys",  "returned generated key's uuid="
                            + newKeyUuid);
                if (groupUuid != null) {
                    Collection groupMembers = new ArrayList ();
                    groupMembers.add(newKeyUuid);
                    debug.trace("klmapi",  className,  "genKeys",  "add this key to be member of group "
                                + groupUuid);
                    store.addGroupMembers(groupMembers, groupUuid,
                                          KLMGroup.MEMBER_TYPE.KEY.getMemberType());
                }

                System.out.println ( "@@@ KEyStoreNmae : Alias " + keyStore.getKeyStoreName()+ " " + keys[i].getAlias());
            }
            catch (TklmDataStoreException e)
            {
                 debug.trace("klmapi",  className,  "genKeys",  "catch TklmDataStoreException"
                            + e);
                // A duplicate key or name does not count as a failure. It is listed as duplicated,
                // not audited, and the loop moves on.
                if (e instanceof DuplicateKeyException ||
                    e instanceof DuplicateNameException)
                {
                    debug.trace("klmapi",  className,  "genKeys", 
                                "The exception is DuplicateNameException or DuplicateKeyException");
                    result.addDuplicatedAlias(keys[i].getAlias());
                    continue;
                }

                // A single requested key propagates the error to the caller. For batches, the
                // alias is listed as failed and the exception kept in the status.
                if (keys.length == 1)
                {
                    APIUtil.auditKeyMgmtEventFailure(this,
                        "addKeyStoreEntry", keys[i].getAlias(),
                        keyStore.getKeyStoreName(), e);
                    throw (e);
                }

                result.addFailedAlias(keys[i].getAlias());
                APIUtil.auditKeyMgmtEventFailure(this,
                    "addKeyStoreEntry", keys[i].getAlias(),
                    keyStore.getKeyStoreName(), e);
                result.addException(e);
                continue;
            }
            finally
            {
                debug.trace("KLMLOCKS",  className,  "genKeys",  "release keyCertWriteLock");
                KLMLock.keyCertWriteLock.unlock();                
            }

            // Reached only when the try completed, because both catch paths continue or throw
            // before this point.
            APIUtil.auditKeyMgmtEventSuccess(this,
                "addKeyStoreEntry", keys[i].getAlias(),
                keyStore.getKeyStoreName());
            result.addSuccessfulAlias(keys[i].getAlias());
        }

        debug.exit("klmapi",  className,  "genKeys");
        return (result);
    }

    /**
     * Perform a search key operation on local store given uuid.
     *
     * @param 	  uuid  key uuid used in search key
     * @return    the key found
     *  
     * @exception com.ibm.tklm.common.exception.KLMException
     *                If any error occurs.
     */
    public KLMKey searchKey(String uuid) throws KLMException
    {
        // Looks a key up by UUID in the KMIP store with no permission check. The session overload
        // below adds the check.
        debug.entry("klmapi",  className, "searchKey(String)");

        KLMKey result = null;

        try
        {
            result = kmipStore.getKey(uuid, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
        }
        catch (TklmDataStoreException e)
        {
            debug.trace("klmapi",  className, "searchKey",  e);
            throw e;
        }

        debug.exit("klmapi",  className, "searchKey(String)");
        return result;
    }

    /**
     * Perform a search key operation on local store given uuid.
     *
     * @param   session     the user session
     *  
     * @param   uuid  key uuid used in search key
     * 
     * @return    the key found
     *  
     * @exception com.ibm.tklm.common.exception.KLMException
     *                If any error occurs.
     */
    @Override
    public KLMKey searchKey(KLMUserSession session, String uuid)
        throws KLMException
    {
        debug.entry("klmapi",  className,  "searchKey(String)");

        KLMKey result = null;

        try
        {
            result = searchKey(uuid);        
        }
        catch (TklmDataStoreException e)
        {
            debug.trace("klmapi", className, "searchKey(String)", e);
            // if user does not have permission -- either access to key or key store
            // this throws exception before exeption
            authService.getAccessibleResources(session, KLMOperation.Key_List);
            throw e;
        }

        if (result != null)
        {
            // May narrow a multi-type key to the aliases and device types the caller may list, or
            // throw when none are allowed.
            result = checkSearchPermission(session, result);
        }

        debug.exit("klmapi",  className,  "searchKey(String)");
        return result;
    }

    /**
     * Perform a search key operation on local store given alias.
     *
     * @param   session     the user session
     *  
     * @param   searchString  string used in search key
     * 
     * @param   requestedStore the key store from which the key is
     *                       searched.
     *  
     * @return    A Collection of matched key objects 
     *  
     * @exception com.ibm.tklm.common.exception.KLMException
     *                If any error occurs.
     */
    @Override
    public Collection searchKeys(KLMUserSession session,
                                 String searchString,
                                 KLMKeyStore requestedStore)
        throws KLMException
    {
        // Two modes. With a search string, keys in the named store that match it are filtered by
        // permission. Without one, all keys in the store are listed for the caller's accessible
        // device types.
        debug.entry("klmapi",  className,  "searchKeys(KLMUserSession, String, KLMKeyStore)");

        Collection result = null;
        KLMKeyStore keyStore = null;

        // Get the key store
        if (requestedStore.getKeyStoreName() != null)
        {
            keyStore = APIUtil.getKeyStore(store, requestedStore);

            if (keyStore == null)
            {

                // If user does not have permission -- either access to key
                // or key store this throws exception before exception.
                authService.getAccessibleResources(session,
                    KLMOperation.Key_List);

                throw new KLMException("CTGKM0558E", new Object[] {
                    requestedStore.getKeyStoreName()
                });
            }
        }

        if (searchString != null)
        {
            try
            {
                result = store.searchKeysInKeyStore(
                    keyStore.getKeyStoreName(),
                    searchString, -1);
            }
            catch (TklmDataStoreException e)
            {
                debug.trace("klmapi",  className,  "searchKeys(KLMUserSession, String, KLMKeyStore)",
                            e);

                // If user does not have permission -- either access to key
                // or key store this throws exception before exception.
                authService.getAccessibleResources(session,
                    KLMOperation.Key_List);

                throw e;
            }

            // Keys the caller cannot list are dropped. If every key was dropped, the last
            // authorization error is thrown, so an empty but non-null result is never returned
            // here.
            if (result != null && !result.isEmpty())
            {
                // Check the permission
                ArrayList temp = new ArrayList();
                KLMAuthorizationException ae = null;

                for (Iterator i = result.iterator(); i.hasNext(); )
                {
                    KLMKey searchedKey = (KLMKey) i.next();

                    try
                    {
                        KLMKey checkedKey =
                            checkSearchPermission(session, searchedKey);

                        if (checkedKey != null)
                        {
                            temp.add(checkedKey);
                        }
                    }
                    catch (KLMAuthorizationException e)
                    {
                        debug.trace("klmapi",  className,  "searchKeys(KLMUserSession, String, KLMKeyStore)",
                                    e);
                        ae = e;
                    }
                }

                // Return the collection
                if (temp.isEmpty())
                {
                    debug.exit("klmapi",  className, 
                                "searchKeys(KLMUserSession, String, KLMKeyStore)", ae);
                    throw ae;
                }

                result = temp;
            }
        }
        else
        {
            // Get the key meta data
            KLMKey key = new KLMKey();

            key.setKeyStoreName(keyStore.getKeyStoreName());

            // Get accessible resources
            Collection resources =
                authService.getAccessibleResources(session,
                    KLMOperation.Key_List);

            // Get the keys
            result = new ArrayList();

            // This list collects every accessible device type, and one search then covers them
            // all, with its results appended to result.
            List deviceTypes = new ArrayList();

            for (Iterator i = resources.iterator(); i.hasNext(); )
            {
                KLMDeviceTypeObject obj = (KLMDeviceTypeObject) i.next();
                deviceTypes.add(obj.getDeviceType().getInstanceId());
            }

            if (!deviceTypes.isEmpty())
            {
                key.setDeviceTypes(deviceTypes);

                // A single metadata search with the collected device type list returns keys of any
                // of those types in this key store.
                Collection members = searchKeys(key);
                result.addAll(members);
            }
        }

        debug.exit("klmapi",  className, "searchKeys(KLMUserSession, String, KLMKeyStore)");
        return result;
    }

    private Collection searchKeys(KLMKey searchKey)
        throws KLMException
    {
        debug.entry("klmapi",  className, "searchKeys " + searchKey);
        Collection result = null;

        try
        {
            // The second argument is passed as null; the other searchKeys overloads use the
            // one-argument and paged forms instead.
            result = store.searchKeysMeta(searchKey, null);
        }
        catch (TklmDataStoreException e)
        {
            debug.trace("klmapi",  className,  "searchKeys",  e);
            throw e;
        }

        debug.exit("klmapi",  className,  "searchKeys");
        return result;
    }

    /**
     *  Perform a search key operation on server store based on key meta data.
     *
      * @param   session   user session
      * 
     * @param   klmKey KLM key object containing searchable attributes.
     *  
     * @return  Collection of keys matching search criteria
     *  
     * @exception com.ibm.tklm.common.exception.KLMException
     *                If any error occurs.
     */
    @Override
    public Collection<KLMKey> searchKeys(KLMUserSession session, KLMKey klmKey)
        throws KLMException
    {
        // Searches key metadata by the fields set in klmKey. Device type scoping comes from the
        // caller's rights when no type is given, and from explicit checks when types are given.
        debug.entry("klmapi",  className,
                    "searchKeys(KLMUserSession, KLMKey) " + klmKey);
        Collection result = null;

        int deviceType = klmKey.getDeviceType();
        List deviceTypes = klmKey.getDeviceTypes();

        // Without a specific device type, search all accessible device types
        if (deviceTypes == null
                || deviceTypes.isEmpty()
                || ((Integer) deviceTypes.iterator().next()).intValue() == -1)
        {
            Collection resources =
                authService.getAccessibleResources(session,
                    KLMOperation.Key_List);

            // No accessible resources returns null, not an empty collection.
            if (resources == null || resources.isEmpty())
            {
                return null;
            }

            // Construct device type list
            debug.trace("klmapi",  className,  "searchKeys",  "accessible resources:");

            for (Iterator i = resources.iterator(); i.hasNext(); )
            {
                KLMDeviceTypeObject dt = (KLMDeviceTypeObject) i.next();

                KLMDeviceType deviceType2 = dt.getDeviceType();

                debug.trace("klmapi",  className,  "searchKeys",  deviceType2.toString());

                if (deviceTypes == null)
                {
                    deviceTypes = new ArrayList();
                }

                deviceTypes.add(deviceType2.getInstanceId());
             }
        }
        else
        {
            // Check the permission
            KLMDeviceType type = new KLMDeviceType();
            // Explicit searches check klmKey's own device type and every listed type; any denial
            // throws.
            type.setInstanceId(deviceType);

            KLMDeviceTypeObject deviceTypeObject =
                new KLMDeviceTypeObject(type);
            authService.checkPermission(session,
                KLMOperation.Key_List, deviceTypeObject);

            // Check the permission for each device type that is searched
            for (Iterator i = deviceTypes.iterator(); i.hasNext(); )
            {
                KLMDeviceType listedType = new KLMDeviceType();
                listedType.setInstanceId(((Integer) i.next()).intValue());

                authService.checkPermission(session,
                    KLMOperation.Key_List,
                    new KLMDeviceTypeObject(listedType));
            }
        }

        // The list is converted by APIUtil before searching, and the converted list replaces the
        // one on klmKey.
        klmKey.setDeviceTypes(APIUtil.getDeviceTypeIntList(deviceTypes));

        try
        {
            result = store.searchKeysMeta(klmKey);
        }
        catch (TklmDataStoreException e)
        {
            debug.trace("klmapi",  className,  "searchKeys(KLMUserSession, KLMKey)",  e);
            throw e;
        }

        debug.exit("klmapi",  className,  "searchKeys(KLMUserSession, KLMKey)");
        return result;
    }


	@Override
	public Collection searchKeys(KLMUserSession userSession, String query)
			throws KLMException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateKey(KLMUserSession userSession, String oldKeyUUID,
			KLMKey key) throws KLMException {
		// Updates a key's stored attributes from the fields set on key. A device type change
		// checks both the old and the new type. A group change moves the key between groups and
		// takes the group's device type. When the device type changes, a certificate and other
		// keys sharing the alias are moved along.
		final String mName = "updateKey(KLMUserSession, String, KLMKey)";

		debug.entry("klmapi", className, mName);
		debug.trace("klmapi", className, mName, "these attriutes will be updated: "+key);

		// validate user input

		if (oldKeyUUID == null || key == null)
		{
			// Missing arguments fail with CTGKM0400E after the accessible-resources query, like a
			// missing key would.
			authService.getAccessibleResources(userSession, KLMOperation.Key_Update);

			throw new KLMException("CTGKM0400E", new Object[] { pr.getString("CTGKM0514I") });
		}

		KLMKey oldKey = null;
		try {
			oldKey = kmipStore.getKey(oldKeyUUID, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
		}
		catch (TklmDataStoreException e) {
			debug.trace("klmapi", className, mName, e);
			authService.getAccessibleResources(userSession, KLMOperation.Key_Update);

			APIUtil.auditKeyMgmtEventFailure(this, "modifyKeyStoreEntry", oldKeyUUID, "", e);
			throw e;
		}

		// Missing and destroyed keys fail the same way, so a destroyed key cannot be updated.
		if (oldKey == null || oldKey.getState() == KeyState.DESTROYED) {
			authService.getAccessibleResources(userSession, KLMOperation.Key_Update);

			KLMException exception = new KLMException("CTGKM0565E", new Object[] { oldKeyUUID });
			APIUtil.auditKeyMgmtEventFailure(this, "modifyKeyStoreEntry", oldKeyUUID, "", exception);
			throw exception;
		}

		if (oldKey.getState() == KeyState.DESTROYED_COMPROMISED) {
			KLMException exception = new KLMException("CTGKM0565E", new Object[] { oldKeyUUID });
			APIUtil.auditKeyMgmtEventFailure(this, "modifyKeyStoreEntry", oldKeyUUID, "", exception);
			throw exception;
		}

		// check key device type
		List existingKeyDevType = oldKey.getDeviceTypes();
		// A key with several device types can be updated when the caller holds Key_Update on any
		// one of them. The loop stops at the first allowed type, and the last denial is thrown
		// when none is allowed.
		if (oldKey.getState() != KeyState.DESTROYED && oldKey.getState() !=  KeyState.DESTROYED_COMPROMISED && existingKeyDevType.size() != 1) { // more than one device types associated with this key
			// means the key is conflicted, if the user don't have the permission on any one of its device type, a permission exception will be thrown
			debug.trace("klmapi", className, mName, "more than one device type with this key");

			int found = 0;
			KLMAuthorizationException lastException = null;
			for (int i = 0; i < existingKeyDevType.size(); i++) {
				KLMDeviceType dtt = new KLMDeviceType();
				dtt.setInstanceId((Integer)(existingKeyDevType.get(i)));
				KLMDeviceTypeObject dto = new KLMDeviceTypeObject(dtt);
				try {
					authService.checkPermission(userSession, KLMOperation.Key_Update, dto);
					found = 1;
					break;
				} catch (KLMAuthorizationException e) {
					lastException = e;					
				}					
			}			
			if (found == 0) { // none of the key's device type is permitted
				throw lastException;
			}
			// the user also needs permission on the device type the key is moved to
			if (key.getDeviceType()!=-1) {
				KLMDeviceType targetDt = new KLMDeviceType();
				targetDt.setInstanceId(key.getDeviceType());
				KLMDeviceTypeObject targetDto = new KLMDeviceTypeObject(targetDt);
				authService.checkPermission(userSession, KLMOperation.Key_Update, targetDto);
			}
		}
		else { // existing  key has only one device type
			KLMDeviceType dt = new KLMDeviceType();
			dt.setInstanceId((Integer)(existingKeyDevType.get(0)));
			KLMDeviceTypeObject dto = new KLMDeviceTypeObject(dt);
			authService.checkPermission(userSession, KLMOperation.Key_Update, dto);
			// the user also needs permission on the device type the key is moved to
			if (key.getDeviceType()!=-1) {
				// check the permission of the device type
				dt = new KLMDeviceType();
				dt.setInstanceId(key.getDeviceType());
				dto = new KLMDeviceTypeObject(dt);
				authService.checkPermission(userSession, KLMOperation.Key_Update, dto);
			}			
		}

		int newDeviceType = key.getDeviceType();
		if (newDeviceType != -1) {
			debug.trace("klmapi", className, mName, "update the key's device type to " + newDeviceType);
			KLMDeviceType dt = new KLMDeviceType();
			dt.setInstanceId((Integer)(existingKeyDevType.get(0)));
			KLMDeviceTypeObject dto = new KLMDeviceTypeObject(dt);
			authService.checkPermission(userSession, KLMOperation.Key_Update, dto);
		}

		// get reference to keygroup
		Collection groupIDs = key.getKeyGroupIDs();

		String newKeyGroupUUID = null;

		if (groupIDs != null && !groupIDs.isEmpty()) {
			Iterator iter = groupIDs.iterator();

			newKeyGroupUUID = (String) iter.next();
		}

		KLMGroup keyGroup = null;
		DataStoreLocal dataStore = null;

		// the locks taken depend on whether the group membership or the device type changes
		boolean containsGroupLock = false; // indicate whether we acquired keyGroupLock for writing to group
		boolean containsDeviceReadLock = false;  // indicate whether we acquired deviceReadLock for reading for device type
		debug.trace("KLMLOCKS", className, mName, "acquire backupRestoreRead lock");

		// Moving a grouped key to another device type also changes group data, so it takes the
		// group lock even without a target group.
		if ((groupIDs != null && !groupIDs.isEmpty()) || (newDeviceType != -1 && oldKey.getKeyGroupIDs() != null && !oldKey.getKeyGroupIDs().isEmpty())) {
			// set group lock if we are going to add the key to the other group or move the key cross device type
			debug.trace("KLMLOCKS", className, "updateKey(KLMUserSession, String, KLMKey", "acquire backupRestoreRead, deviceRead, groupWrite and keyCertWrite locks");
			KLMLock.tryLocks(new KLMLock[] { KLMLock.backupRestoreReadLock, KLMLock.deviceReadLock, KLMLock.groupWriteLock, KLMLock.keyCertWriteLock });

			containsGroupLock = true;
			containsDeviceReadLock = true;
		}
		else if(newDeviceType != -1) { // move device type
			// do not need groupWriteLock or groupReadLock
			debug.trace("KLMLOCKS", className, "updateKey(KLMUserSession, String, KLMKey", "acquire backupRestoreRead, deviceRead, keyCertWriteLock");
			KLMLock.tryLocks(new KLMLock[]{KLMLock.backupRestoreReadLock,KLMLock.deviceReadLock, KLMLock.keyCertWriteLock});

			containsDeviceReadLock = true;
		}
		else
		{
			debug.trace("KLMLOCKS", className, "updateKey(KLMUserSession, String, KLMKey", "acquire backupRestoreReadLock");
			KLMLock.tryLocks(new KLMLock[]{KLMLock.backupRestoreReadLock, KLMLock.keyCertWriteLock});
		}

		try {
			// User must have update permission in new group target to move into
			// target group
			if (groupIDs != null && !groupIDs.isEmpty()) { // update group membership
				Iterator iter = groupIDs.iterator();
				String targetGroupUUID = (String) iter.next();
				debug.trace("klmapi", className, mName, "change key's gorup membership, new group uuid= "+targetGroupUUID);

				if (dataStore == null)
				{
					dataStore = APIUtil.getDataStore();
				}
				keyGroup = dataStore.lookupGroup(targetGroupUUID);
				if (keyGroup != null) {
					// The target group's device type needs Key_Update when the key is not yet in
					// that group and its type differs from the group's type. The DS5K family value
					// is excluded from this check.
					if (!(oldKey.getKeyGroupIDs() != null && oldKey.getKeyGroupIDs().contains(targetGroupUUID)) // groups are different
							&& oldKey.getDeviceType() != KLMDeviceType.BaseDeviceFamily.DS5K.ordinal() // old device type is not ds5000 
							&& oldKey.getDeviceType() != keyGroup.getDeviceType()) { // old key is moved from different device type

						KLMDeviceType targetDt = new KLMDeviceType();
						targetDt.setInstanceId(keyGroup.getDeviceType());
						KLMDeviceTypeObject targetDto = new KLMDeviceTypeObject(targetDt);

						authService.checkPermission(userSession, KLMOperation.Key_Update, targetDto);
					}
					// A key may not leave its device type's default symmetric key set if it is the
					// only key there; CTGKM0438E is thrown before any change.
					if (oldKey.getKeyGroupIDs() != null) { // the last key of the device type's default symmetric key set can't be moved out of it
						int devicType = oldKey.getDeviceType();
						String symmetricKeySet = APIUtil.getDataStore().getDeviceTypeAttributes(devicType).getProperty("symmetricKeySet");
						Collection oldkeyGroups = oldKey.getKeyGroupIDs();
						Iterator it = oldkeyGroups.iterator();
						while(it.hasNext()) {
							String oldGuuid = (String) it.next();
							String oldGN = APIUtil.getDataStore().lookupGroup(oldGuuid).getGroupName();
							if ( oldGN.equals(symmetricKeySet) && APIUtil.getDataStore().getKeyCountInGroup(oldGuuid, "") == 1) {
								throw new KLMException("CTGKM0438E");
							}
						}
					}	
						
				}
			}

			if (keyGroup != null) {
				// reject the move if devices reference the key
				int keyReferenceCount = countDevicesReferencingKey(userSession, oldKey);
				debug.trace("klmapi", className, mName, "device reference key count="+keyReferenceCount);
				if (keyReferenceCount > 0) {
					throw new KLMException("CTGKM3039E");
				}
				
				// look the key up again when the reference count could not be determined
				if (keyReferenceCount == -1)
				{
					try {
						kmipStore.getKey(oldKeyUUID, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
					}
					catch (TklmDataStoreException e) {
						debug.trace("klmapi", className, mName, e);
						APIUtil.auditKeyMgmtEventFailure(this, "modifyKeyStoreEntry", oldKeyUUID, "", e);
						throw e;
					}
				}
				
				Collection oldGroupIDs = oldKey.getKeyGroupIDs();
				KLMDeviceType keyGroupDeviceType = (dataStore.lookupDeviceType(oldKey.getDeviceType()));
				// DS5K keys cannot change groups. The target must be the key's current first
				// group, otherwise CTGKM3038E is thrown.
				if (keyGroupDeviceType != null && keyGroupDeviceType.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
					String oldTargetGroupUUID = "";
					if (oldGroupIDs != null && !oldGroupIDs.isEmpty()) {
						Iterator iter = oldGroupIDs.iterator();
						oldTargetGroupUUID = (String) iter.next();
					}
					if (!keyGroup.getUuid().equals(oldTargetGroupUUID)) {
						throw new KLMException("CTGKM3038E");
					}

				}
				else {
					// update the target group
					debug.trace("klmapi", className, mName, "update the key's device type to match the target group's device type");
					// Outside DS5K the key takes the target group's device type. If that differs
					// from the current type, validateKeyMove applies the cross-type rules before
					// membership changes.
					key.setDeviceType(keyGroup.getDeviceType());

					newDeviceType = oldKey.getDeviceType();

					// Verify the new device type is valid
					int newDevice = key.getDeviceType();
					if (newDevice != -1 && newDeviceType != newDevice) {
						validateKeyMove(userSession, oldKey, newDevice);
					}

					int type = KLMGroup.MEMBER_TYPE.KEY.getMemberType();
					// The key is removed only from its first current group and then added to the
					// target group.
					if (oldGroupIDs != null && !oldGroupIDs.isEmpty()) {
						Iterator iter = oldGroupIDs.iterator();
						String oldTargetGroupUUID = (String) iter.next();
						debug.trace("klmapi", className, mName, "the key belongs to group:" +oldTargetGroupUUID +", we will remove it from this group");

						ArrayList uuids = new ArrayList();
						uuids.add(oldKeyUUID);
						dataStore.removeGroupMembers(uuids, oldTargetGroupUUID, type);
					}
					debug.trace("klmapi", className, mName, "add the key to target group");

					// add members to group
					ArrayList uuids = new ArrayList();
					uuids.add(oldKeyUUID);
					dataStore.addGroupMembers(uuids, keyGroup.getUuid(), type);
				}
			}

			// All checks are good make the update call
			Date currentDate = new Date();
			Date key_comp_date = key.getCompromiseDate();

			// Compares the stored type with the requested one again. A change still pending here,
			// including one set from the target group above, is validated once more before
			// storing.
			newDeviceType = oldKey.getDeviceType();

			// Verify the new device type is valid
			int newDevType = key.getDeviceType();
			if (newDevType != -1 && newDeviceType != newDevType) {
				validateKeyMove(userSession, oldKey, newDevType);
			}
			
			boolean isCertFound = false;
			
			debug.trace("klmapi", className, mName, "uuid="+oldKeyUUID+", fields to be updated:"+key);
			// Also update the associated certificate
			String alias = oldKey.getAlias();
			String ksName = oldKey.getKeyStoreName();
			String newUuid = oldKeyUUID;

			// A version of -1 on the update object means "not given"; the stored version is copied
			// so the update is made against the current version.
			if (key.getVersion() == -1)
			{
				key.setVersion(oldKey.getVersion());
			}

			// Only a key with an alias and key store whose device type changes can drag a
			// certificate along; other updates go straight to updateKeyMeta.
			if (alias != null && ksName != null && key.getDeviceType() != -1) {  // need movement check
				KLMCertificate cert = null;
				
				try {
					// A failed certificate lookup is treated like no certificate, so the key is
					// still updated on its own.
					cert = store.lookupCertificateByAlias(alias, ksName);
				} catch (KLMException e) {
					debug.trace("klmapi", className, mName, e);
					cert = null;
				}
					
				if (cert != null ) {
				// get the device type info for certificate
				String certUUID = cert.getUUID();
				int certDeviceType = cert.getDeviceType();
				int certVersion = cert.getVersion();

					KLMCertificate certItem = new KLMCertificate();
				// move certificate to new device type
					if(key.getDeviceType() != certDeviceType )
					{
						isCertFound = true;
						debug.trace("KLMLOCKS", className, mName, "acquire keyCertWriteLock");
						// newUuid is actually oldKeyUUID 
						store.updateKeyMeta(newUuid, key);
						certItem.setDeviceType(key.getDeviceType());
						certItem.setVersion(certVersion);
						store.updateCertificateMeta(certUUID, certItem);

						// also go through the keys with this alias in this keystore and update the device type
						Collection<KLMKey> keys = null;
						keys = store.searchKeysInKeyStore(ksName, alias, -1);
						KLMKey keyItem = null; 
						// Every other key record with the same alias in this key store gets the
						// new device type too, each updated with its own version. The record being
						// updated is skipped because it was written above.
						for ( KLMKey ki :keys)
						{
							certVersion = ki.getVersion();
							String rkey_uuid = ki.getUUID();
							keyItem = new KLMKey(); 
							// Version is needed
							if (!rkey_uuid.equals(newUuid)) {
								keyItem.setVersion(certVersion);
								keyItem.setDeviceType(key.getDeviceType());
								store.updateKeyMeta(rkey_uuid, keyItem);
							}
						}

					}
				} // end of if(cert !=null)

				if (isCertFound == false) {
					// the certificate was not updated together with the key
					store.updateKeyMeta(newUuid, key);
				}
			} else {
				store.updateKeyMeta(newUuid, key);
			}
		}
		finally
		{
			debug.trace("KLMLOCKS", className, mName, "release locks");

			// Releases the same set that was acquired, chosen by the flags, in reverse order.
			if (containsGroupLock)
			{
				KLMLock.unlock(new KLMLock[] { KLMLock.keyCertWriteLock, KLMLock.groupWriteLock, KLMLock.deviceReadLock, KLMLock.backupRestoreReadLock });
			}
			else if (containsDeviceReadLock)
			{
				KLMLock.unlock(new KLMLock[] { KLMLock.keyCertWriteLock, KLMLock.deviceReadLock, KLMLock.backupRestoreReadLock });
			}
			else
			{
				KLMLock.unlock(new KLMLock[] { KLMLock.keyCertWriteLock, KLMLock.backupRestoreReadLock });
			}
		}

		APIUtil.auditKeyMgmtEventSuccess(this, "modifyKeyStoreEntry", oldKeyUUID, oldKey.getKeyStoreName());
		debug.exit("klmapi", className, mName);

	}

	/**
	 * Decides whether keyItem may move to deviceTypeId. Both types must exist. Grouped keys,
	 * CONFLICTED keys and family changes are refused, except that UNKNOWN keys may go to DS8K,
	 * TS3592 or the SSL type. LTO keys have extra rules.
	 */
	private void validateKeyMove(KLMUserSession userSession, KLMKey keyItem, int deviceTypeId) throws KLMException {
		final String mName = "validateKeyMove";

		debug.entry("klmapi", className, mName);

		int currentDeviceType = keyItem.getDeviceType();

		DataStoreLocal dataStore = APIUtil.getDataStore();

		// check if the current Device Type exists
		KLMDeviceType curTargetObj = dataStore.lookupDeviceType(currentDeviceType);
		// Check if the new Device Type exists
		KLMDeviceType newTargetObj = dataStore.lookupDeviceType(deviceTypeId);

		int newTargetFamilyId = -1;
		int currentTargetFamilyId = -1;
		// Either type missing fails with CTGKM0630E, naming the looked-up target type object.
		if (curTargetObj !=null && newTargetObj !=null)
		{
		newTargetFamilyId = newTargetObj.getBaseDeviceFamily();
		currentTargetFamilyId = curTargetObj.getBaseDeviceFamily();
		}
		else
		{
			throw new KLMException("CTGKM0630E", new Object[] { "deviceType", newTargetObj });
		}

		// a key that belongs to a group can't be moved
		if (keyItem.getKeyGroupIDs() != null && !keyItem.getKeyGroupIDs().isEmpty()) {
			throw new KLMException("CTGKM1163E", new Object[] {keyItem.getAlias()});
		}
		if (keyItem.getKeyGroupIDs() != null && !keyItem.getKeyGroupIDs().isEmpty()) {
			throw new KLMException("CTGKM1163E", new Object[] {keyItem.getAlias()});
		}

		// Conflicted and Unknown device type are allowed to move with some limits

		if(curTargetObj.getInstanceId() == KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal()){
			throw new KLMException("CTGKM1156E", new Object[] {keyItem.getAlias()});	
		}
		// From UNKNOWN the only allowed targets are the DS8K and TS3592 families and the SSL
		// instance; any other target fails with CTGKM1157E listing those three names.
		if (curTargetObj.getInstanceId() == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
			if ((newTargetObj.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.DS8K.ordinal())
					|| (newTargetObj.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal())
					|| (newTargetObj.getInstanceId() == KLMDeviceType.DefaultDeviceType.SSL.ordinal())) {
				// unknown keys may move to DS8K, TS3592 or SSL
			} else {
				throw new KLMException("CTGKM1157E", new Object[] { 
						KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName(),
						KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName(),
						KLMDeviceType.DefaultDeviceType.SSL.getDeviceTypeName()}); 
			}
		}

		// Families may differ only when the key's current type is UNKNOWN; for example, a DS8K key
		// moving to an LTO type fails with CTGKM1129E.
		if (currentTargetFamilyId!=newTargetFamilyId){
		// only keys of an unknown device type may change the device family
			
			if (curTargetObj.getInstanceId() == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
				// we log message for unknown device instance
				debug.trace("klmapi", className, mName, "Is an unknown device");
			}
			else {
				debug.trace("klmapi", className, mName, "Not an unknown device");
				throw new KLMException("CTGKM1129E");
			}
		}

		// checks that only applies to ds8000 device type
		if (currentTargetFamilyId == KLMDeviceType.BaseDeviceFamily.DS8K.ordinal()) {
			debug.trace("klmapi", className, mName, "DS8K type valid");
			return;
		}

		// checks that only applies to tape LTO device type
		if (currentTargetFamilyId == KLMDeviceType.BaseDeviceFamily.LTO.ordinal()) {
			debug.trace("klmapi", className, mName, "LTO type valid");

			String symmetricKeySet = null;	
			Properties extendedProperties = curTargetObj.getExtendedProperties();	
			if (extendedProperties != null){
				symmetricKeySet = extendedProperties.getProperty("symmetricKeySet");
			}	
			if (symmetricKeySet != null && symmetricKeySet.equalsIgnoreCase(keyItem.getAlias())) { 
				debug.trace("klmapi", className, mName, "default symmetricKeySet:"+symmetricKeySet);
				throw new KLMException("CTGKM1123E");
			}

			String fn = "validateCertMove";
			debug.trace("klmapi", className, fn , "Checking number of Devices used");

			int nbrReferences = countDevicesReferencingKey(userSession, keyItem);

			if (nbrReferences > 0) {
				debug.trace("klmapi", className, fn , "Numenumber of Devices used" + nbrReferences);
				throw new KLMException("CTGKM1124E");
			}
			return;
		}

		// checks that only applies to TS3592 tape device type
		if (currentTargetFamilyId == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()) {
			debug.trace("klmapi", className, mName, "TS3592 type valid");
			return;
		}
		// TS3592 and DS5K pass without further checks, and families not listed here also return
		// normally.
		if (currentTargetFamilyId == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
			debug.trace("klmapi", className, mName, "DS5000 type valid");
			return;
		}
	}

	@Override
	public void adoptKey(KLMUserSession userSession, KLMKey key,
			KLMKey destKey) throws KLMException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void deletKey(KLMUserSession userSession, KLMKey key)
			throws KLMException {
		throw new UnsupportedOperationException();
	}


	@Override
	public void deleteKey(KLMUserSession userSession, String keyUUID)
			throws KLMException {
		throw new UnsupportedOperationException();

	}


	/**
	 * A value containing '-' is a range, as parsed by parseAliasRange; anything else is a single
	 * alias.
	 */
	private boolean isAlias (String keyID) {
		int aliasLen = keyID.length();
		
		final String mName = "isAlias";
		debug.trace("klmapi", className, mName, "check if this is an alias or alias range: "+keyID);
		// a range contains a '-'
		if (keyID.contains("-")) {
			return false;
		}
		return true;
	}


	/**
	 * Returns the single alias unchanged, or every alias of a validated range. For example,
	 * "abc0A-0C" becomes abc00000000000000000A through abc00000000000000000C.
	 */
	private String[] parseAlias(String alias) throws KLMException {
		String[] aliasDecodes = null;
		if (isAlias(alias)) {
			aliasDecodes = new String[1];
			aliasDecodes[0] = alias;
		} else {
			// try to parse the alias into 3 parts: 3 chararcter alias prefix,
			// start and end of alias range
			debug.trace("klmapi", className, "parseAlias",
					"try to parse as an alias range: " + alias);
			String[] strings = parseAliasRange(alias);
			BigInteger[] bigInts = validatePrefixRange(strings[0], strings[1],
					strings[2]);
			aliasDecodes = composeAliases(strings[0], bigInts[0], bigInts[1]);
		}
		return aliasDecodes;
	}
	
	/**
	 * Builds one metadata object per alias from the symmetric key template, with a shared initial
	 * date. Each gets its alias as a text name and the given device type; material is added by the
	 * callers.
	 */
	private KLMKey[] constructKLMKeys(String[] keyAliasDecodes,
			KLMKeyStore cryptoAccess, int deviceType) throws KLMException {
		 TemplateService templateService = ServiceFactory.getTemplateService();
		// The template is AES or DESede depending on the zOSCompatibility setting, see
		// getSymKeyTemplate.
		KLMKeyTemplate secretKeyTemplate = getSymKeyTemplate();
		KLMKey[] klmKeys = new KLMKey[keyAliasDecodes.length];
		
		Date initialDate = new Date();
		long currTime = initialDate.getTime();
	
		
		for (int i = 0; i < klmKeys.length; i++) {
			klmKeys[i] = fillInWithSecretKeyTemplate(secretKeyTemplate, initialDate, currTime);
		
			klmKeys[i].setAlias(keyAliasDecodes[i]);
			Name n = new Name(new Name.NameValue(Name.NameType.TEXT,
					keyAliasDecodes[i]));
			klmKeys[i].addName(n);
			// set device type
			
			klmKeys[i].setDeviceType(deviceType);
		}

		return klmKeys;
	}
	
	/**
	 * Turns a last serial and a count into an inclusive serial range. Null start gives 0..length.
	 * Otherwise it gives start+1 through start+1+length. For example, start 10 and length 2 give
	 * serials 11, 12 and 13, and the caller passes numKeys - 1 as length.
	 */
	private String[] composeAliases(String prefix, BigInteger start, int length) {
		String[] aliases = new String[length];

		BigInteger[] startAndEnd = new BigInteger[2];

		// modify the return start key number by plus one to get new start value
		// if it is the first one, keep it as zero
		if (start == null) {
			startAndEnd[0] = new BigInteger("0");
		}
		else {
			startAndEnd[0] = start.add(BigInteger.ONE);
		}
		debug
				.trace("klmapi", className, "composeAliases",
						"get the new start big int = "
								+ startAndEnd[0].toString(16));
		startAndEnd[1] = new BigInteger((new Integer(length)).toString());
		// add new start number here also to get the correct end value
		if (start != null)
			startAndEnd[1] = startAndEnd[1].add(startAndEnd[0]);
		
		debug
				.trace("klmapi", className, "composeAliases",
						"get the new end big int = "
								+ startAndEnd[1].toString(16));
		
		return composeAliases(prefix, startAndEnd[0], startAndEnd[1]);
	}
	
	/**
	 * Dates are computed from currTime. Activation is after actDays days when positive, otherwise
	 * the initial date. Deactivation is after actDays + retDays days when that sum is positive,
	 * otherwise none. For example, 0 and 30 give activation now and deactivation 2,592,000,000 ms
	 * later.
	 */
	private KLMKey fillInWithSecretKeyTemplate(KLMKeyTemplate secretKeyTemplate, Date initialDate, long currTime) {
		debug.entry("klmapi",
				className, "fillInWithSecretKeyTemplate");
		KLMKey key = new KLMKey();

		int actDays = secretKeyTemplate.getActivationDays();
		int retDays = secretKeyTemplate.getRetirementDays();
		int totalDays = actDays + retDays;
		Date activationDate = null;
		Date deactivationDate = null;

		if (actDays > 0) {
			activationDate = new Date(currTime + actDays * 24 * 60
					* 60 * 1000L);
		} else {
			activationDate = initialDate;
		}
		if (totalDays > 0) {
			deactivationDate = new Date(currTime + totalDays * 24 * 60
					* 60 * 1000L);
		}
		// The algorithm name is requested for the IBMJCE provider, and the template's key size and
		// type are copied as they are.
		String algorithm = secretKeyTemplate.getKeyAlg("IBMJCE");
		int keysize = secretKeyTemplate.getKeysize();

		
		
		key.setActivationDate(activationDate);
		key.setAlgorithm(algorithm);
		key.setInitialDate(initialDate);
		key.setLength(keysize);
		key.setDeactivationDate(deactivationDate);
		key.setType(secretKeyTemplate.getKeyType());
	
		// New keys start marked fresh.
		key.setFresh(true);

		debug.exit("klmapi",
				className, "fillInWithSecretKeyTemplate" 
					+ ", return klmkey: " + key);
		return key;
	}

	/**
	 * Emits one alias per serial from start to end inclusive. Each serial is right-aligned into 9
	 * bytes and printed as 18 uppercase hex digits after the prefix. For example, serial 255 gives
	 * prefix + 0000000000000000FF.
	 */
	private String[] composeAliases(String prefix, BigInteger start,
			BigInteger end) {
		ArrayList list = new ArrayList();
		BigInteger cur = start;
		while (cur.compareTo(end) <= 0) {
			final byte[] aliasDecodes = { 0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, 0x00, 0x00,	0x00 };
			StringBuffer strb = new StringBuffer(prefix);
			// toByteArray may include a leading sign byte; values validated by validatePrefixRange
			// always fit the 9-byte buffer.
			byte[] bytes = cur.toByteArray();
			System.arraycopy(bytes, 0, aliasDecodes, aliasDecodes.length
					- bytes.length, bytes.length);
			bytes2hex(aliasDecodes, strb);
			String element = strb.toString();
			debug.trace("klmapi", className, "composeAliases", "get key alias="
					+ element);
			list.add(element);
			cur = cur.add(BigInteger.ONE);
		}

		return (String[]) list.toArray(new String[list.size()]);
	}
	
	private void byte2hex(byte b, StringBuffer buf) {
		char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F' };
		// The mask keeps the high nibble positive for negative bytes. For example, (byte) 0xC3
		// gives 12 and 3, so "C3" is appended.
		int high = ((b & 0xf0) >> 4);
		int low = (b & 0x0f);
		buf.append(hexChars[high]);
		buf.append(hexChars[low]);
	}

	private void bytes2hex(byte[] bytes, StringBuffer buf) {
		for (byte bt : bytes) {
			byte2hex(bt, buf);
		}
	}
	
	/**
	 * The parameter named batchAlias receives the algorithm name from every caller; one Crypto
	 * call returns size keys of that algorithm and length.
	 */
	private SecretKey[] doGenBatchSecretKey(int size, String batchAlias,
			int keyLenth, KLMKeyStore cryptoAccess) throws KLMException {

		Crypto crypto = new Crypto(cryptoAccess);
		SecretKey[] keys = crypto.generateSecretKeys(batchAlias,keyLenth, size);
		return keys;
	}

	/**
	 * Splits on '-' into prefix, start and end. The first token gives its first three characters
	 * as the prefix and the rest as the start, and the second token is the end. For example,
	 * "abc01-0F" gives "abc", "01", "0F". A first token shorter than three characters makes
	 * substring throw StringIndexOutOfBoundsException.
	 */
	private String[] parseAliasRange(String multiKeyName) {
		String[] aliasRange = { "", "", "" };
		String start = "";
		String SEPERATOR = "-";

		StringTokenizer st = new StringTokenizer(multiKeyName, SEPERATOR);
		if (st.hasMoreTokens())
			start = st.nextToken();

		if (st.hasMoreTokens())
			aliasRange[2] = st.nextToken();

		if (start != null) {
			aliasRange[0] = start.substring(0, 3);
			aliasRange[1] = start.substring(3);
		}
		debug.trace("klmapi", className, "parseAliasRange",
				"after parsing, get alias in three parts: "
						+ aliasRange[0] + " " + aliasRange[1] + " "
						+ aliasRange[2]);
		return aliasRange;
	}

	/**
	 * Checks a parsed range. The prefix must be alphabetic, both bounds non-empty hex, the end not
	 * below the start, and each bound at most 16 hex digits of value. It returns the two bounds as
	 * BigIntegers.
	 */
	private BigInteger[] validatePrefixRange(String prefix,
			String aliasRangeStart, String aliasRangeEnd) throws KLMException {
		BigInteger[] startAndEnd = new BigInteger[2];
		startAndEnd[0] = null;
		startAndEnd[1] = null;
		if (!APIUtil.isAlphabetic(prefix)) {
			
			throw new KLMException("CTGKM0401E", new Object[] { prefix });
		}

		if (aliasRangeStart == null || aliasRangeStart.equals("")
				|| aliasRangeEnd == null || aliasRangeEnd.equals("")) {
			throw new KLMException("CTGKM0402E", new Object[] {
					aliasRangeStart, aliasRangeEnd });
		}

		final byte[] byteStart = { 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00,	0x00 };
		final byte[] byteEnd = { 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00 };

		// Uppercasing lets lowercase hex pass; the original strings are still parsed with radix
		// 16, which accepts both cases.
		isStringHex(aliasRangeStart.toUpperCase());
		isStringHex(aliasRangeEnd.toUpperCase());

		startAndEnd[0] = new BigInteger(aliasRangeStart, 16);
		byte[] bytes = startAndEnd[0].toByteArray();
		startAndEnd[1] = new BigInteger(aliasRangeEnd, 16);
		byte[] end = startAndEnd[1].toByteArray();

		// Values needing more than 9 bytes fail with CTGKM0404E. For example, 2^72 needs 10.
		if (bytes.length > byteStart.length || end.length > byteEnd.length) {
			throw new KLMException("CTGKM0404E");
		}

		if (startAndEnd[1].compareTo(startAndEnd[0]) < 0) {
			throw new KLMException("CTGKM0405E");
		}
		
		// the most significant of the 9 bytes must stay zero
		System.arraycopy(bytes, 0, byteStart, byteStart.length - bytes.length,
				bytes.length);
		System.arraycopy(end, 0, byteEnd, byteEnd.length - end.length,
				end.length);
		// After right-aligning, the top byte must be zero. So 0xFFFFFFFFFFFFFFFF (bytes 00
		// FF...FF) passes, while 2^64 (bytes 01 00...00) fails with CTGKM0406E.
		if (byteStart[0] != (byte) 0x00 || byteEnd[0] != (byte) 0x00) {
			throw new KLMException("CTGKM0406E");
		}

		return startAndEnd;
	}

	/**
	 * Accepts only 0-9 and uppercase A-F; callers uppercase first. The first other character fails
	 * with CTGKM0407E.
	 */
	private void isStringHex(String strg) throws KLMException {
		for (int i = 0; i < strg.length(); i++) {
			if (!isCharHex(strg.charAt(i))) {
				throw new KLMException("CTGKM0407E");
							}
		}
	}

	private boolean isCharHex(char ch) {
		char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F' };
		for (int i = 0; i < hexChars.length; i++) {
			if (ch == hexChars[i])
				return true;
		}
		return false;
	}
	

	/**
	 * Reads the certificate material by alias alone; the key store is used only in the trace.
	 * Every failure, including a missing certificate, leaves as CTGKM0581E with the cause
	 * attached.
	 */
	private PublicKey getPublicKey(String alias, KLMKeyStore cryptoAccess)
			throws KLMException {
		debug.entry("klmapi", className, "getPublicKey");

		PublicKey pubKey = null;
		try {

debug.trace("klmapi",className, "getPublicKey", "Call meta data to get certificate material, keystore name is " +  cryptoAccess.getKeyStoreName() + "key alias is " + alias);
			
			
			KLMCertificate cert = this.store.getCertificateMaterialByAlias(alias);
				
			if (cert == null) {
				throw new KLMException("CTGKM0408E", new Object[]{alias});
			}
			
			pubKey = cert.getCertificateMaterial().getPublicKey();

		} catch (Exception e) {
			debug.trace("klmapi", className, "getPublicKey", e);
			throw new KLMException("CTGKM0581E", e);
		}

		debug.exit("klmapi", className, "getPublicKey");
		return pubKey;
	}

	/**
	 * Opens the target file once and appends one record per alias in order. The stream is closed
	 * in finally, and close errors are ignored.
	 */
	private void doExportSecretKey(String[] batchAliases, PublicKey pubKey,
			KLMKeyStore cryptoAccess, String exportFileAbsoluteName)
			throws KLMException {
		FileOutputStream exportFile = null;
		try {
			exportFile = new FileOutputStream(exportFileAbsoluteName);
		} catch (IOException e) {
			debug.trace("klmapi", className, "doExportSecretKey", e);
			throw new KLMException("CTGKM0409E", new Object[]{exportFileAbsoluteName});
		}

		Crypto crypto = new Crypto(cryptoAccess);

		try {
			for (String batchAlias : batchAliases) {
				exportSecretKeyToOutputStream(batchAlias, pubKey, cryptoAccess,
						exportFile, crypto);
			}
		} finally {
			try {
				exportFile.close();
			} catch (IOException ioexception) {
			}
		}
	}

	/**
	 * Record layout: a 4-byte big-endian length N, one tag byte, then a DER body of alias,
	 * algorithm name and encrypted key. N counts the tag plus body. For example, a 40-byte body is
	 * written as 00 00 00 29, the tag, then the body.
	 */
	private void exportSecretKeyToOutputStream(String keyAlias,
			PublicKey pubKey, KLMKeyStore cryptoAccess,
			OutputStream outputStream, Crypto crypto) throws KLMException {
		SecretKey secKey = getSecretKey(keyAlias, cryptoAccess);
		if (secKey == null) {
			throw new KLMException("CTGKM0565E", new Object[]{keyAlias});
		}
		// Encrypts the secret key with the certificate's public key; the file-reading getSecretKey
		// reverses this with the matching private key.
		byte[] encryptedSecKey = crypto.encryptKey(pubKey, secKey);
		DerOutputStream dos = new DerOutputStream();
		try {
			dos.putGeneralString(keyAlias);
			dos.putGeneralString(secKey.getAlgorithm());
			dos.putOctetString(encryptedSecKey);
			int structLen = 1 + dos.toByteArray().length;
			byte derTag = getDerTag();

			outputStream.write(toByte4FromInt(structLen));
			outputStream.write(derTag);
			outputStream.write(dos.toByteArray());
		} catch (IOException e) {
			debug.trace("klmapi", className, "exportSecretKeyToOutputStream", e);
			throw new KLMException("CTGKM0410E");
		}
	}

	/**
	 * Big-endian: 300 becomes 00 00 01 2C, the order toIntFromByte4 reads back.
	 */
	private final byte[] toByte4FromInt(int l) {
		return new byte[] { (byte) (l >> 24), (byte) (l >> 16), (byte) (l >> 8),
				(byte) l };
	}

	/**
	 * One fixed tag byte written before each record and compared with the first byte of every
	 * record on import.
	 */
	private byte getDerTag() {
		return DerValue
				.createTag((byte) Byte.MIN_VALUE, true, (byte) 0);
	}
	
	/**
	 * Takes the first record stored under the alias with no object type filter. Lookup errors
	 * become CTGKM0581E, a missing record CTGKM0565E, and material that is not a SecretKey
	 * CTGKM0411E.
	 */
	private SecretKey getSecretKey(String key, KLMKeyStore cryptoAccess)
			throws KLMException {
		debug.entry("klmapi", className, "getSecretKey");

		SecretKey secKey = null;
		KLMKey klmKey = null;
		try {
			KLMKey[] klmKeys = this.store.getKeyMaterialByAlias(key, null);
			if (klmKeys != null && klmKeys.length > 0) {
				klmKey = klmKeys[0];
			}
			
		} catch (Exception e) {
			debug.trace("klmapi", className, "getSecretKey", e);
			throw new KLMException("CTGKM0581E", e);
		}
		if (klmKey == null) {
			throw new KLMException("CTGKM0565E", new Object[]{key});
		}

		try {
			secKey = (SecretKey) klmKey.getKeyMaterial();
		} catch (ClassCastException cce) {
			debug.trace("klmapi", className, "getSecretKey", cce);
			throw new KLMException("CTGKM0411E", new Object[]{key});
		}

		debug.exit("klmapi", className, "getSecretKey");
		return secKey;
	}

	/**
	 * Collects the private key material and a one-entry certificate chain for the alias, and
	 * writes them PKCS#12-encoded with the password. Lookup failures inside the try, including a
	 * missing certificate, leave as CTGKM0581E.
	 */
	private void doExportCertToPkcs12(String certAlias,
			KLMKeyStore cryptoAccess, PrintStream pkcs12File, String password)
			throws KLMException {
		debug.entry("klmapi", className, "doExportCertToPkcs12");

		KLMKey certObj = null;
		KLMCertificate[] certs = null;
		
		try {
			KLMKey[] certs1 = this.store.getKeyMaterialByAlias(certAlias, ObjectType.ObjectTypes.PRIVATE_KEY);
			if (certs1 != null && certs1.length > 0) {
				certObj = certs1[0];
			}
			try {

				
debug.trace("klmapi",className, "getPublicKey", "Call meta data to get certificate, keystore name is " +  cryptoAccess.getKeyStoreName() + "key alias is " + certAlias);
				// Certificate metadata comes from the key store; its material is filled in by a
				// second lookup by alias only.
				KLMCertificate cert = this.store.lookupCertificateByAlias(certAlias,  cryptoAccess.getKeyStoreName());
					
				if (cert == null) {
					throw new KLMException("CTGKM0408E", new Object[]{certAlias});
				}
				certs = new KLMCertificate[1];
				certs[0] = cert;
				KLMCertificate certMaterial = this.store.getCertificateMaterialByAlias(certAlias);
				if (certMaterial != null) {
					certs[0].setCertificateMaterial(certMaterial.getCertificateMaterial());
				}
				
			} catch (Exception e) {
				debug.trace("klmapi", className, "getPublicKey", e);
				throw new KLMException("CTGKM0581E", e);
			}
			
		} catch (Exception e) {
			debug.trace("klmapi", className, "doExportCertToPkcs12", e);
			throw new KLMException("CTGKM0581E", e);
		}

		// Missing private key material fails with CTGKM0565E before the password is examined.
		if (certObj == null) {
			throw new KLMException("CTGKM0565E", new Object[]{certAlias});
		}

		if (certs == null || certs.length == 0) {
			throw new KLMException("CTGKM0408E", new Object[]{certAlias});
		}

		PrivateKey secKey = null;
		// The chain holds only the single certificate found for the alias, so the PKCS#12 data
		// carries no issuer certificates.
		X509Certificate[] certChain = new X509Certificate[certs.length];
		try {
			secKey = (PrivateKey) certObj.getKeyMaterial();
		} catch (ClassCastException cce) {
			throw new KLMException("CTGKM0412E", new Object[]{certAlias});
		}

		for (int i = 0; i < certChain.length; i++) {
			certChain[i] = ((X509Certificate) certs[i].getCertificateMaterial());
		}

		Crypto crypto = new Crypto(cryptoAccess);

		byte[] encodedPkcs12 = null;

		if (password == null || password.equals("")) {
			throw new KLMException("CTGKM0748E");
		}
		encodedPkcs12 = crypto.pkcs12Encode(secKey, certChain, certAlias,
				password.toCharArray());
		try {
			pkcs12File.write(encodedPkcs12);
		} catch (IOException ioe) {
			debug.trace("klmapi", className, "doExportCertToPkcs12", ioe);
			throw new KLMException("CTGKM0410E");
		}

		debug.exit("klmapi", className, "doExportCertToPkcs12");
	}
	
	/**
	 * Validates the usage, then returns index 0 key template and index 1 certificate template.
	 * SPIKE and SPIKEClient get the SPIKE pair, and every other usage gets the defaults pair.
	 */
	private KLMTemplate[] getPrivateKeyTemplates(String usage) throws KLMException {

		APIUtil.validatePrivateKeyUsage(usage);
		KLMTemplate[] templates = new KLMTemplate[2];
		TemplateService ts = ServiceFactory.getTemplateService();
		if ((usage.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName())) || (usage.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName()))) {
	
			templates[0] = (KLMKeyTemplate) ts.getTemplate("KLM_KEY_METADATA_SPIKE");
			templates[1] = (KLMCertificateTemplate) ts.getTemplate("KLM_CERTIFICATE_METADATA_SPIKE");
		}
		else {
			templates[0] = (KLMKeyTemplate) ts.getTemplate("KLM_KEY_METADATA_DEFAULTS");
			templates[1] = (KLMCertificateTemplate) ts.getTemplate("KLM_CERTIFICATE_METADATA_DEFAULTS");
		}
		
		return templates;
	}



    /**
     * Stores a private key entry and its whole certificate chain for a resolved device type. The
     * DS8K and TS3592 families must use RSA. Unlike the String overload, it writes no public key
     * record and sets no device type on the records.
     */
    private void internalImportPrivateKey(String alias, KeyStore.PrivateKeyEntry privateKeyEntry, KLMKeyStore keystore,
            KLMTemplate[] klmVersionTemplate, KLMDeviceType deviceFamilyType) throws KLMException {
        debug.entry("klmapi", className, "internalImportPrivateKey" + ", alias is " + alias);

        Date currentTime = new Date();

        Key key = null;
        Certificate[] certificateChain = null;
        Crypto crypto = new Crypto(keystore);
        boolean isCCAUsed = crypto.checkCCAFlag();
        Object[] args = null;
        // When the key store's CCA flag is on, the private key is wrapped in a hardware-provider
        // key. The provider classes are loaded by name through reflection, so they are needed only
        // at run time on that path, and any failure becomes CTGKM0599E.
        if (isCCAUsed) {
            debug.trace("klmapi", className, "internalImportPrivateKey",
                    "ICSF Protection flag turned on. Key will be imported into PKDS.");
            try {
                Class<?> rsaKeyHWAttrClass = Class
                        .forName("com.ibm.crypto.hdwrCCA.provider.RSAKeyHWAttributes");
                Constructor<?> constructor = rsaKeyHWAttrClass.getConstructor(byte.class, byte.class);
                Object rsaKeyHWAttributes = constructor.newInstance(
                        (byte) 0, (byte) 4);
                Class<?> wrapperClass = Class
                        .forName("com.ibm.crypto.hdwrCCA.provider.WrapperKey");
                Class<?> ivwKeyKWAttrClass = Class
                        .forName("com.ibm.crypto.hdwrCCA.provider.KeyHWAttributes");
                constructor = wrapperClass.getConstructor(PrivateKey.class, ivwKeyKWAttrClass);
                key = (Key) constructor.newInstance(privateKeyEntry.getPrivateKey(), rsaKeyHWAttributes);
            } catch (Exception e) {
                debug.trace("klmapi", className, "internalImportPrivateKey",
                        "Exception occured during setup for import of private key into the PKDS.");
                debug.trace("klmapi", className, "internalImportPrivateKey", e);
                throw new KLMException("CTGKM0599E", e);
            }
        } else {
            key = privateKeyEntry.getPrivateKey();
        }
        certificateChain = privateKeyEntry.getCertificateChain();

        debug.trace("klmapi", className, "internalImportPrivateKey", "first cert in cert chain is "
                + certificateChain[0]);
        Date notBefore = ((X509Certificate) certificateChain[0]).getNotBefore();
        Date notAfter = ((X509Certificate) certificateChain[0]).getNotAfter();

        long milli = notAfter.getTime() - notBefore.getTime();
        // Whole days between notBefore and notAfter of the first certificate, used only for
        // tracing; for example, a 365-day certificate gives 365.
        long validity = milli / (24 * 60 * 60 * 1000);
        debug.trace("klmapi", className, "internalImportPrivateKey",
                "get the validity from first certificate " + validity);

        // get the private key first
        KLMKey klmKey = APIUtil.fillInWithKeyTemplate((KLMKeyTemplate) klmVersionTemplate[0], currentTime,
                notBefore, notAfter);

        String keyAlgorithm = key.getAlgorithm();
        if (deviceFamilyType.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.DS8K.ordinal()
                || deviceFamilyType.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()) {
            debug.trace("klmapi", className, "internalImportPrivateKey",
                    "The usage is one of ds8k or 3592 families, key algorithm is " + keyAlgorithm);
            if (!keyAlgorithm.equalsIgnoreCase("RSA")) {
                args = new Object[] { deviceFamilyType.getName() };
                throw new KLMException("CTGKM0252E", args);
            }
        }

        // JDK uses "DESede", we are using "TripleDES" @see AlgorithmType enum
        if (keyAlgorithm.equals("DESede")) {
            keyAlgorithm = AlgorithmType.TRIPLE_DES.name();
        }
        // This is to resolve the case when the algorithm has dynamic curve
        // name, e.g. secp160r2.
        // We use EC to represent the algorithm @see AlgorithmType enum
        else if (keyAlgorithm.startsWith("EC")) {
            keyAlgorithm = AlgorithmType.ECDSA.name();
        }
        klmKey.setAlgorithm(keyAlgorithm);
        klmKey.setType(ObjectType.ObjectTypes.PRIVATE_KEY.name());
        klmKey.setKeyMaterial(key);
        klmKey.setKeyFormat(KeyFormat.PKCS8);
        klmKey.setAlias(alias);

        klmKey.setKeyStoreName(keystore.getKeyStoreName());
        klmKey.setKeyStoreUuid(keystore.getKeyStoreUuid());

        // This is to calculate hash value
        klmKey.setHashValue(crypto.calculateHashValue(key));

        APIUtil.recordDigest(key, null, klmKey, null, keystore);
        debug.trace("klmapi", className, "internalImportPrivateKey",
                "private key metadata is " + klmKey.toString());

        // Every certificate in the chain becomes a certificate record under the same alias, with
        // dates taken from that certificate and a SHA256 hash of its signature.
        KLMCertificate[] klmCerts = new KLMCertificate[certificateChain.length];
        // This is to import all certificates.
        for (int i = 0; i < certificateChain.length; i++) {
            notBefore = ((X509Certificate) certificateChain[i]).getNotBefore();
            notAfter = ((X509Certificate) certificateChain[i]).getNotAfter();
            KLMCertificate klmCert = APIUtil.fillInWithCertTemplate(
                    (KLMCertificateTemplate) klmVersionTemplate[1], currentTime, notBefore, notAfter);

            klmCert.setAlias(alias);
            klmCerts[i] = klmCert;
            klmCerts[i].setKeyStoreName(keystore.getKeyStoreName());
            klmCerts[i].setKeyStoreUuid(keystore.getKeyStoreUuid());
            klmCerts[i].setCertificateMaterial((X509Certificate) certificateChain[i]);
            // This is to calculate the hash of the digital signature
            byte[] hashed_signatureBytes = crypto.calculateHashValue(((X509Certificate) certificateChain[i])
                    .getSignature(), "SHA256");
            klmCerts[i].setHashValue(hashed_signatureBytes);

            klmCerts[i].setIssuerName(((X509Certificate) certificateChain[i]).getIssuerDN().getName().toString());
            klmCerts[i].setSubjectName(((X509Certificate) certificateChain[i]).getSubjectDN().getName().toString());
            klmCerts[i].setSerialNumber(((X509Certificate) certificateChain[i]).getSerialNumber());
            klmCerts[i].setDigitalSignatureAlgorithm(((X509Certificate) certificateChain[i]).getSigAlgName());
            TKLMUtil.setCertAlgAndLength(klmCerts[i], certificateChain[i].getPublicKey());

            debug.trace("klmapi", className, "internalImportPrivateKey", "certificate metadata is "
                    + klmCerts[i]);
        }

        debug.trace("KLMLOCKS", className, "internalImportPrivateKey", "acquire locks");
        // Only the first certificate is stored with the private key; later chain entries are
        // stored on their own.
        KLMLock.tryLocks(new KLMLock[] { KLMLock.backupRestoreReadLock, KLMLock.keyCertWriteLock });
        try {
            // The first certificate in the array should be the one signing the
            // private key.
            debug.trace("klmapi", className, "internalImportPrivateKey", "klmcert is " + klmCerts[0]
                    + ", klmkey is " + klmKey);
            kmipStore.createCertificate(klmCerts[0], klmKey, null);

            // This is to import all the rest certs chained to the signature
            // certificate.
            // There is no private key associated with these certificates
            if (klmCerts.length > 1) {
                for (int i = 1; i < klmCerts.length; i++) {
                    debug.trace("klmapi", className, "internalImportPrivateKey", "klmcerts[" + i
                            + "]" + " is " + klmCerts[i]);
                    kmipStore.createCertificate(klmCerts[i], null, null);
                }
            }
        } catch (TklmDataStoreException dex) {
            debug.trace("klmapi", className, "internalImportPrivateKey", dex);
            throw dex;
        } finally {
            debug.trace("KLMLOCKS", className, "internalImportPrivateKey", "release keyCertWriteLock");
            KLMLock.unlock(new KLMLock[] { KLMLock.keyCertWriteLock, KLMLock.backupRestoreReadLock });
        }

        debug.exit("klmapi", className, "internalImportPrivateKey");
    }

    /*
     * Imports the private key entry, its public key and the corresponding
     * certificate chain into the database.
     */
    private void internalImportPrivateKey(String alias, KeyStore.PrivateKeyEntry privateKeyEntry, KLMKeyStore keystore,
            KLMTemplate[] klmVersionTemplate, String deviceType) throws KLMException {
    	debug.entry("klmapi", className, "internalImportPrivateKey"
                + ", alias is " + alias);
    	// -1 means no device type. A null deviceType leaves the records without a type and skips
    	// the family algorithm check.
    	int deviceInstanceId = -1;
    	KLMDeviceType deviceFamilyType = null;
    	try {
	    	if (deviceType != null) {
		    	// A name with no matching device type, or a lookup error, becomes CTGKM0599E.
		    	deviceFamilyType = APIUtil.getDataStore().lookupDeviceType(deviceType);
		    	deviceInstanceId = deviceFamilyType.getInstanceId();
	    	}
    	} catch (KLMException e) {
            debug.trace("klmapi", className, "internalImportPrivateKey",
                    "Exception occured during setup for import of private key into the PKDS.");
            debug.trace("klmapi", className, "internalImportPrivateKey", e);
            throw new KLMException("CTGKM0599E", e);
    	}

        Date currentTime = new Date();

        Key key = null;
        Certificate[] certificateChain = null;
        Crypto crypto = new Crypto(keystore);
        boolean isCCAUsed = crypto.checkCCAFlag();
        Object[] args = null;
        if (isCCAUsed) {
            debug.trace("klmapi", className, "internalImportPrivateKey",
                    "ICSF Protection flag turned on. Key will be imported into PKDS.");
            try {
                Class<?> rsaKeyHWAttrClass = Class.forName("com.ibm.crypto.hdwrCCA.provider.RSAKeyHWAttributes");
                Constructor<?> constructor = rsaKeyHWAttrClass.getConstructor(byte.class, byte.class);
                Object rsaKeyHWAttributes = constructor.newInstance((byte) 0, (byte) 4);
                Class<?> wrapperClass = Class.forName("com.ibm.crypto.hdwrCCA.provider.WrapperKey");
                Class<?> ivwKeyKWAttrClass = Class.forName("com.ibm.crypto.hdwrCCA.provider.KeyHWAttributes");
                constructor = wrapperClass.getConstructor(PrivateKey.class, ivwKeyKWAttrClass);
                key = (Key) constructor.newInstance(privateKeyEntry.getPrivateKey(), rsaKeyHWAttributes);
            } catch (Exception e) {
                debug.trace("klmapi", className, "internalImportPrivateKey",
                        "Exception occured during setup for import of private key into the PKDS.");
                debug.trace("klmapi", className, "internalImportPrivateKey", e);
                throw new KLMException("CTGKM0599E", e);
            }
        } else {
            key = privateKeyEntry.getPrivateKey();
        }
        certificateChain = privateKeyEntry.getCertificateChain();

        debug.trace("klmapi", className, "internalImportPrivateKey", "first cert in cert chain is " + certificateChain[0]);

        Date notBefore = ((X509Certificate) certificateChain[0]).getNotBefore();
        Date notAfter = ((X509Certificate) certificateChain[0]).getNotAfter();
        // The first certificate's public key becomes a separate PUBLIC_KEY record under the same
        // alias, in X509 format.
        PublicKey publicKey = certificateChain[0].getPublicKey();

        long milli = notAfter.getTime() - notBefore.getTime();
        long validity = milli / (24 * 60 * 60 * 1000);
        debug.trace("klmapi", className, "internalImportPrivateKey", "get the validity from first certificate " + validity);

        // get the private key first
        KLMKey klmKey = APIUtil.fillInWithKeyTemplate((KLMKeyTemplate) klmVersionTemplate[0], currentTime, notBefore, notAfter);
        // Both records start from the same key template, so they share dates and defaults before
        // their types and formats are set.
        KLMKey klmPubKey = APIUtil.fillInWithKeyTemplate((KLMKeyTemplate) klmVersionTemplate[0], currentTime, notBefore, notAfter);

        String keyAlgorithm = key.getAlgorithm();
        // JDK uses "DESede", we are using "TripleDES" @see AlgorithmType enum
        if (keyAlgorithm.equals("DESede")) {
            keyAlgorithm = AlgorithmType.TRIPLE_DES.name();
        }
        // This is to resolve the case when the algorithm has dynamic curve
        // name, e.g. secp160r2.
        // We use EC to represent the algorithm @see AlgorithmType enum
        else if (keyAlgorithm.startsWith("EC")) {
            keyAlgorithm = AlgorithmType.ECDSA.name();
        }
        klmKey.setAlgorithm(keyAlgorithm);
        klmKey.setType(ObjectType.ObjectTypes.PRIVATE_KEY.name());
        klmPubKey.setType(ObjectType.ObjectTypes.PUBLIC_KEY.name());
        klmKey.setKeyMaterial(key);
        klmKey.setAlias(alias);
        klmPubKey.setAlias(alias);

        klmKey.setKeyStoreName(keystore.getKeyStoreName());

        klmPubKey.setKeyStoreName(keystore.getKeyStoreName());
        klmKey.setKeyStoreUuid(keystore.getKeyStoreUuid());
        klmPubKey.setKeyStoreUuid(keystore.getKeyStoreUuid());

        // This is to calculate hash value
        klmKey.setHashValue(crypto.calculateHashValue(key));

        klmPubKey.setHashValue(crypto.calculateHashValue(((X509Certificate) certificateChain[0]).getPublicKey()));
        klmPubKey.setKeyMaterial(publicKey);

        klmKey.setKeyFormat(KeyFormat.PKCS8);
        klmPubKey.setKeyFormat(KeyFormat.X509);

        APIUtil.recordDigest(key, null, klmKey, null, keystore);
        APIUtil.recordDigest(((X509Certificate) certificateChain[0]).getPublicKey(), null, klmPubKey, null, keystore);

        // For the DS8K and TS3592 families only RSA keys are accepted, after the algorithm names
        // have been mapped; other algorithms fail with CTGKM0252E naming the device type.
        if (deviceFamilyType != null
                && (deviceFamilyType.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.DS8K.ordinal()
                || 	
            deviceFamilyType.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()
            )) {
        	debug.trace("klmapi", className, "internalImportPrivateKey", "The usage is one of ds8k or 3592 families, key algorithm is " + keyAlgorithm);
            if (!keyAlgorithm.equalsIgnoreCase("RSA")) {
                args = new Object[] { deviceFamilyType.getName() };
                throw new KLMException("CTGKM0252E", args);
            }
        }

        // Public key length in bits: RSA modulus size, DSA y size, or EC field size. For example,
        // a 2048-bit RSA key records 2048 and a P-256 key records 256.
        if (publicKey instanceof RSAKey) {
            klmPubKey.setLength(((RSAKey) publicKey).getModulus().bitLength());
        } else if (publicKey instanceof DSAKey) {
            klmPubKey.setLength(((DSAPublicKey) publicKey).getY().bitLength());
        } else if (publicKey instanceof ECPublicKey) {
            klmPubKey.setLength(((ECPublicKey) publicKey).getParams().getCurve().getField().getFieldSize());
        }

        // For the private key, a DSA length is the size of its encoding in bits; RSA and EC use
        // the same measures as the public key.
        if (key instanceof RSAKey) {
            klmKey.setLength(((RSAKey) key).getModulus().bitLength());
        } else if (key instanceof DSAKey) {
            klmKey.setLength(key.getEncoded().length * 8);
        } else if (key instanceof ECKey) {
            klmKey.setLength(((ECPrivateKey) key).getParams().getCurve().getField().getFieldSize());
        }
        
        // Only the first certificate is joined to the key records; each later chain certificate is
        // stored without a key.
        if (deviceInstanceId != -1) {
        	klmKey.setDeviceType(deviceInstanceId);
        	klmPubKey.setDeviceType(deviceInstanceId);
        }

        debug.trace("klmapi", className, "internalImportPrivateKey", "private key metadata is " + klmKey.toString()
                + ", public key metadata is " + klmPubKey.toString());

        KLMCertificate[] klmCerts = new KLMCertificate[certificateChain.length];
        // This is to import all certificates.
        for (int i = 0; i < certificateChain.length; i++) {
            notBefore = ((X509Certificate) certificateChain[i]).getNotBefore();
            notAfter = ((X509Certificate) certificateChain[i]).getNotAfter();
            KLMCertificate klmCert = APIUtil.fillInWithCertTemplate((KLMCertificateTemplate) klmVersionTemplate[1], currentTime, notBefore, notAfter);

            klmCert.setAlias(alias);
            klmCerts[i] = klmCert;
            klmCerts[i].setKeyStoreName(keystore.getKeyStoreName());
            klmCerts[i].setKeyStoreUuid(keystore.getKeyStoreUuid());
            klmCerts[i].setCertificateMaterial((X509Certificate) certificateChain[i]);
            // This is to calculate the hash of the digital signature
            byte[] hashed_signatureBytes = crypto.calculateHashValue(((X509Certificate) certificateChain[i]).getSignature(), "SHA256");
            klmCerts[i].setHashValue(hashed_signatureBytes);

            klmCerts[i].setIssuerName(((X509Certificate) certificateChain[i]).getIssuerDN().getName().toString());
            klmCerts[i].setSubjectName(((X509Certificate) certificateChain[i]).getSubjectDN().getName().toString());
            klmCerts[i].setSerialNumber(((X509Certificate) certificateChain[i]).getSerialNumber());
            
            if (deviceInstanceId != -1) klmCerts[i].setDeviceType(deviceInstanceId);
            
            // A certificate whose notAfter is not later than now is stored as not trusted.
            if (!notAfter.after(currentTime)) {
                klmCerts[i].setTrusted(KLMCertificate.NOT_TRUSTED);
            }
            
            klmCerts[i].setDigitalSignatureAlgorithm(((X509Certificate) certificateChain[i]).getSigAlgName());
            
            TKLMUtil.setCertAlgAndLength(klmCerts[i], certificateChain[i].getPublicKey());
            // The usage mask is derived from the certificate, and set only when one could be
            // computed.
            UsageMask usageMask = TKLMUtil.computeUsageMask((X509Certificate) certificateChain[i]);
            if (usageMask != null) klmCerts[i].setUsageMask(usageMask);
            
            byte[] encodedCert = null;
            try {
                encodedCert = ((X509Certificate) certificateChain[i]).getEncoded();
                // The DER length of the certificate is stored; an encoding failure aborts the
                // whole import.
                klmCerts[i].setCertificateLength(encodedCert.length);
            } catch (CertificateEncodingException e) {
                debug.trace("klmapi", className, "internalImportPrivateKey", e);
                throw new KLMException(e);
            }
            debug.trace("klmapi", className, "internalImportPrivateKey", "certificate metadata is " + klmCerts[i]);
        }

        debug.trace("KLMLOCKS", className, "internalImportPrivateKey", "acquire locks");
        KLMLock.tryLocks(new KLMLock[] { KLMLock.backupRestoreReadLock, KLMLock.keyCertWriteLock });
        try {
            // The first certificate in the array should be the one signing the private key.
            // This is to update klmkey with the public key.
            debug.trace("klmapi", className, "internalImportPrivateKey", "klmcert is " + klmCerts[0] + ", klmkey is " + klmKey);
            // The first certificate is stored with both key records. Later chain entries are
            // stored without keys, all under the same locks.
            kmipStore.createCertificate(klmCerts[0], klmKey, klmPubKey);

            // This is to import all the rest certs chained to the signature certificate.
            // There is no private key associated with these certificates
            if (klmCerts.length > 1) {
                for (int i = 1; i < klmCerts.length; i++) {
                    debug.trace("klmapi", className, "internalImportPrivateKey", "klmcerts[" + i + "]" + " is " + klmCerts[i]);
                    kmipStore.createCertificate(klmCerts[i], null, null);
                }
            }
        } catch (TklmDataStoreException dex) {
            debug.trace("klmapi", className, "internalImportPrivateKey", dex);
            throw dex;
        } finally {
            debug.trace("KLMLOCKS", className, "internalImportPrivateKey", "release locks");
            KLMLock.unlock(new KLMLock[] { KLMLock.keyCertWriteLock, KLMLock.backupRestoreReadLock });
        }

        debug.exit("klmapi", className, "internalImportPrivateKey");
    }



    /**
     * Reads an export file into memory and decodes its records in the layout that
     * exportSecretKeyToOutputStream writes, unwrapping each key with decryptingKey. With keyId
     * set, it returns only the first record whose alias equals keyId ignoring case; otherwise
     * every record, keyed by alias, so a repeated alias keeps the later one.
     */
    private HashMap getSecretKey(String importFile,
                                 PrivateKey decryptingKey,
                                 String keyId,
                                 KLMKeyStore keyStore) throws KLMException {
        debug.entry("klmapi", className, "getSecretKey");
        HashMap keyList = new HashMap();

        FileInputStream certFin = null;
        byte[] buffer = null;
        int DataLength = 0;

        try {
            certFin = new FileInputStream(importFile);
            // The size comes from available() before one read into a buffer of that size; an empty
            // file fails with CTGKM0414E.
            DataLength = certFin.available();
            if (DataLength == 0)
                throw new KLMException("CTGKM0414E");
            buffer = new byte[DataLength];
            certFin.read(buffer);
        } catch (FileNotFoundException fe) {
            debug.trace("klmapi", className, "getSecretKey", fe);
            throw new KLMException("CTGKM0415E", new Object[]{importFile});
        } catch (IOException ie) {
            debug.trace("klmapi", className, "getSecretKey", ie);
            throw new KLMException("CTGKM0588E", new Object[]{importFile});
        } finally {
            if (certFin != null) {
                try {
                    certFin.close();
                } catch (IOException ce) {
                    debug.trace("klmapi", className, "getSecretKey", ce);
                }
            }
        }

        int index = 0;
        try {
            // Each pass consumes 4 length bytes plus iLen record bytes. A negative length, a
            // length beyond the buffer, or a short tail raises an exception that the outer handler
            // turns into CTGKM0588E.
            while (index < DataLength) {
                //length
                byte[] bLen = new byte[4];
                System.arraycopy(buffer, index, bLen, 0, 4);
                index = index + 4;
                int iLen = toIntFromByte4(bLen);

                byte[] derArray = null;
                if (iLen < 4096)
                    derArray = new byte[iLen];
                else {
                    // A large length is allocated inside a guard, so an allocation that runs out
                    // of memory becomes CTGKM0588E instead of an error.
                    try {
                        derArray = new byte[iLen];
                    } catch (OutOfMemoryError oome) {
                        debug.trace("klmapi", className, "getSecretKey", oome);
                        throw new KLMException("CTGKM0588E", new Object[]{importFile});
                    }
                }
                System.arraycopy(buffer, index, derArray, 0, iLen);

                index = index + iLen;

                // The first record byte must be the export tag; otherwise the record is rejected
                // and the file reported as CTGKM0588E.
                if (getDerTag() != derArray[0])
                    throw new Exception("import file are corrupted");

                // The DER body starts after the tag byte, so it spans iLen - 1 bytes from offset
                // 1.
                DerInputStream dis = new DerInputStream(derArray, 1, iLen-1);
                String certAlias = dis.getGeneralString();

                String keyAlgorithm = dis.getGeneralString();
                debug.trace("klmapi", className, "getSecretKey", "Get the secret key alias " + certAlias
                        + ", secret key alg " + keyAlgorithm);

                byte[] encodedKey = dis.getOctetString();

                Crypto crypto = new Crypto(keyStore);
                // Uses the algorithm name written in the record to rebuild the decrypted key.
                SecretKey secKey = crypto.decryptSecretKey(encodedKey, keyAlgorithm, decryptingKey);

                if (keyId != null) {
                    if (certAlias.equalsIgnoreCase(keyId)) {
                        keyList.put(certAlias, secKey);
                        break;
                    }
                } else {
                    keyList.put(certAlias, secKey);
                }
            }
        } catch (KLMException ae) {
            throw ae;
        } catch (Exception e) {
            debug.trace("klmapi", className, "getSecretKey", e);
            throw new KLMException("CTGKM0588E", new Object[]{importFile});
        }
        debug.exit("klmapi", className, "getSecretKey");
        return keyList;
    }

    /**
     * Big-endian decode matching toByte4FromInt; for example, 00 00 01 2C gives 300.
     */
    private final int toIntFromByte4(byte[] b) {
        return (((int) b[0]) << 24) | (((int) b[1] & 0xff) << 16) |
                (((int) b[2] & 0xff) << 8) | ((int) b[3] & 0xff);
    }

    /**
     * Four-argument variant with no device type. It returns 0 when stored, 1 when the alias is
     * already used by a key or certificate, and 2 on any failure, and it writes without taking
     * locks.
     */
    private int internalImportSecretKey(String certId,
                                        SecretKey secretKey,
                                        KLMKeyStore keyStore,
                                        String aliasName) throws KLMException {
        debug.entry("klmapi", className, "internalImportSecretKey(String, SecretKey, KLMKeyStore, String)");

        int ret = 0;
        KLMKey keyMetadata = null;
        String certAlias = null;

        if (aliasName != null)
            certAlias = aliasName;
        else
            certAlias = certId;

        try {
            // An alias is free only if no key and no certificate use it in this key store.
            KLMKey[] keys = store.lookupKeyByAlias(certAlias, keyStore.getKeyStoreName());
            KLMCertificate cert = store.lookupCertificateByAlias(certAlias, keyStore.getKeyStoreName());
            if (keys == null || keys.length == 0) {
                if (cert == null)
                    ret = 0;
                else
                    ret = 1;
            } else {
                ret = 1;
            }
        } catch (TklmDataStoreException tde) {
            debug.trace("klmapi", className, "internalImportSecretKey", tde);
            ret = 2;
        }

        if (ret == 0) {
            TemplateServiceImpl template = new TemplateServiceImpl();
            KLMKeyTemplate symKeyTemplate = null;

            try {
                // AES and DESede have their own templates. Any other algorithm starts from the
                // DESede template with the algorithm name set and the key type set to the
                // algorithm followed by "Key".
                if (secretKey.getAlgorithm().equalsIgnoreCase("AES"))
                    symKeyTemplate = (KLMKeyTemplate) template.getTemplate("KLM_SYMMETRICKEY_AES_METADATA_DEFAULTS");
                else if (secretKey.getAlgorithm().equalsIgnoreCase("DESede"))
                    symKeyTemplate = (KLMKeyTemplate) template.getTemplate("KLM_SYMMETRICKEY_DESede_METADATA_DEFAULTS");
                else {
                    debug.trace("klmapi", className, "internalImportSecretKey", "secret key algorithm=" + secretKey.getAlgorithm());
                    symKeyTemplate = (KLMKeyTemplate) template.getTemplate("KLM_SYMMETRICKEY_DESede_METADATA_DEFAULTS");
                    symKeyTemplate.setKeyAlg(secretKey.getAlgorithm());
                    symKeyTemplate.setKeyType(secretKey.getAlgorithm() + "Key");
                }
            } catch (KLMException ue) {
                debug.trace("klmapi", className, "internalImportSecretKey", ue);
                ret = 2;
                return ret;
            }

            if (symKeyTemplate == null) {
                debug.trace("klmapi", className, "internalImportSecretKey", "Cannot get the symmetric key template from database");
                ret = 2;
                return ret;
            }

            Date now = new Date();

            keyMetadata = fillInWithSecretKeyTemplate(symKeyTemplate, now, now.getTime());

            String algorithm = secretKey.getAlgorithm();
            if(algorithm.equals("DESede")) {
                algorithm = AlgorithmType.TRIPLE_DES.name();
            } else if(algorithm.startsWith("EC")) {
                algorithm = AlgorithmType.ECDSA.name();
            }

            keyMetadata.setAlgorithm(algorithm);
            keyMetadata.setType(ObjectType.ObjectTypes.SYMMETRIC_KEY.name());
            // Length in bits from the encoded key; for example, a 32-byte AES key is 256.
            keyMetadata.setLength(secretKey.getEncoded().length * 8);

            keyMetadata.setAlias(certAlias);
            Name name = new Name(new Name.NameValue(Name.NameType.TEXT, certAlias));
            keyMetadata.addName(name);
            keyMetadata.setKeyStoreName(keyStore.getKeyStoreName());
            keyMetadata.setKeyStoreUuid(keyStore.getKeyStoreUuid());

            keyMetadata.setKeyFormat(KeyFormat.RAW);

            Crypto crypto = new Crypto(keyStore);
            byte[] hashValue = crypto.calculateHashValue(secretKey);
            keyMetadata.setHashValue(hashValue);
            APIUtil.recordDigest(secretKey, null, keyMetadata, null, keyStore);

            debug.trace("klmapi", className, "internalImportSecretKey", "secret key metadata is " + keyMetadata);
            try {
                kmipStore.createKey(keyMetadata);
                ret = 0;
            } catch (TklmDataStoreException ke) {
                debug.trace("klmapi", className, "internalImportSecretKey", ke);
                ret = 2;
            }
        }
        debug.exit("klmapi", className, "internalImportSecretKey");
        return ret;
    }

    /**
     * Stores one decrypted secret key under aliasName or its own alias, with the device type id
     * when one is named. It returns 0 when stored, 1 when the alias is taken, and 2 on any
     * failure; importSecretKey sorts aliases by this code.
     */
    private int internalImportSecretKey(String certId,
                                        SecretKey secretKey,
                                        KLMKeyStore keyStore,
                                        String aliasName,
                                        String deviceType)
            throws KLMException {
        debug.entry("klmapi", className, "internalImportSecretKey(String , SecretKey, KLMKeyStore, String, String)");

        int ret = 0;
        KLMKey keyMetadata = null;
        String certAlias = null;

        if (aliasName != null) {
            certAlias = aliasName;
        } else
            certAlias = certId;

        try {
            KLMKey[] keys = store.lookupKeyByAlias(certAlias, keyStore.getKeyStoreName());
            KLMCertificate cert = this.store.lookupCertificateByAlias(certAlias, keyStore.getKeyStoreName());
            if (keys == null || keys.length == 0) {
                if (cert == null) {
                    ret = 0;
                } else
                    ret = 1;
            } else
                ret = 1;
        } catch (TklmDataStoreException tde) {
            debug.trace("klmapi", className, "internalImportSecretKey", tde);
            ret = 2;
        }

        if (ret == 0) {
            TemplateServiceImpl template = new TemplateServiceImpl();
            KLMKeyTemplate symKeyTemplate = null;

            try {
                if (secretKey.getAlgorithm().equalsIgnoreCase("AES"))
                    symKeyTemplate = (KLMKeyTemplate) template.getTemplate("KLM_SYMMETRICKEY_AES_METADATA_DEFAULTS");
                else if (secretKey.getAlgorithm().equalsIgnoreCase("DESede"))
                    symKeyTemplate = (KLMKeyTemplate) template.getTemplate("KLM_SYMMETRICKEY_DESede_METADATA_DEFAULTS");
                else {
                    debug.trace("klmapi", className, "internalImportSecretKey", "secret key algorithm="
                            + secretKey.getAlgorithm());
                    symKeyTemplate = (KLMKeyTemplate) template.getTemplate("KLM_SYMMETRICKEY_DESede_METADATA_DEFAULTS");
                    symKeyTemplate.setKeyAlg(secretKey.getAlgorithm());
                    symKeyTemplate.setKeyType(secretKey.getAlgorithm() + "Key");
                }
            } catch (KLMException ue) {
                debug.trace("klmapi", className, "internalImportSecretKey", ue);
                ret = 2;
                return ret;
            }

            if (symKeyTemplate == null) {
                debug.trace("klmapi", className, "internalImportSecretKey", "Cannot get the symmetric key template from database");
                ret = 2;
                return ret;
            }

            int deviceTypeId = -1;
            try {
                if (deviceType != null) {
                    // An unknown device type name ends with code 2 rather than an exception.
                    deviceTypeId = APIUtil.getDataStore().lookupDeviceType(deviceType).getInstanceId();
                }
            } catch (KLMException de) {
                debug.trace("klmapi", className, "internalImportSecretKey", de);
                ret = 2;
                return ret;
            }

            Date now = new Date();

            keyMetadata = fillInWithSecretKeyTemplate(symKeyTemplate, now, now.getTime());

            String algorithm = secretKey.getAlgorithm();
            if(algorithm.equals("DESede")) {
                algorithm = AlgorithmType.TRIPLE_DES.name();
            } else if(algorithm.startsWith("EC")) {
                algorithm = AlgorithmType.ECDSA.name();
            }

            keyMetadata.setAlgorithm(algorithm);
            keyMetadata.setType(ObjectType.ObjectTypes.SYMMETRIC_KEY.name());
            keyMetadata.setLength(secretKey.getEncoded().length * 8);

            keyMetadata.setAlias(certAlias);
            Name name = new Name(new Name.NameValue(Name.NameType.TEXT, certAlias));
            keyMetadata.addName(name);

            keyMetadata.setKeyStoreName(keyStore.getKeyStoreName());
            keyMetadata.setKeyStoreUuid(keyStore.getKeyStoreUuid());

            try {
                // Uses the key's own algorithm, not the mapped name such as TRIPLE_DES.
                // If the factory rejects it, 2 is returned and nothing is stored.
                SecretKeyFactory secKeyFact = SecretKeyFactory.getInstance(secretKey.getAlgorithm());
                // The material is rebuilt from its encoded bytes through a SecretKeyFactory of the
                // key's own algorithm. An algorithm the factory does not support returns 2 and
                // stores nothing.
                SecretKey key = secKeyFact.generateSecret(new SecretKeySpec(secretKey.getEncoded(), secretKey.getAlgorithm()));
                keyMetadata.setKeyMaterial(key);
            } catch (InvalidKeySpecException ie) {
                ie.printStackTrace();
                ret = 2;
                return ret;
            } catch (NoSuchAlgorithmException ne) {
                ne.printStackTrace();
                ret = 2;
                return ret;
            }

            keyMetadata.setKeyFormat(KeyFormat.RAW);
            // -1 means no device type was named, and the template default is kept.
            if (deviceTypeId != -1)
                keyMetadata.setDeviceType(deviceTypeId);

            Crypto crypto = new Crypto(keyStore);
            byte[] hashValue = crypto.calculateHashValue(secretKey);
            keyMetadata.setHashValue(hashValue);
            APIUtil.recordDigest(secretKey, null, keyMetadata, null, keyStore);

            try {
                debug.trace("KLMLOCKS", className, "internalImportSecretKey", "acquire backupRestoreReadLock and keyCertWriteLock");
                // Locks are held only around the store call. A lock failure returns 2, so the
                // caller lists the alias as failed.
                KLMLock.tryLocks(new KLMLock[]{KLMLock.backupRestoreReadLock, KLMLock.keyCertWriteLock});
            } catch (KLMLockException kle) {
                debug.trace("KLMLOCKS", className, "internalImportSecretKey", kle);
                ret = 2;
                return ret;
            }
            try {
                debug.trace("klmapi", className, "internalImportSecretKey", "secret key metadata is " + keyMetadata);
                try {
                    kmipStore.createKey(keyMetadata);
                    ret = 0;
                } catch (TklmDataStoreException ke) {
                    debug.trace("klmapi", className, "internalImportSecretKey", ke);
                    ret = 2;
                }
            } finally {
                debug.trace("KLMLOCKS", className, "internalImportSecretKey", "release locks");
                KLMLock.unlock(new KLMLock[]{KLMLock.keyCertWriteLock, KLMLock.backupRestoreReadLock});
            }
        }
        debug.exit("klmapi", className, "internalImportSecretKey");
        return ret;
    }

    /**
     * Removes the key from each group it belongs to. When the group's last active member equals
     * the key's alias, the group is then updated with a new value: it is cleared to "" if the
     * first member equals it or the group has one member, and otherwise keeps the same value. The
     * group version is passed along with the update.
     */
    private void deleteKeyGroupEntry(KLMKey key) throws KLMException {
        GroupServiceImpl service = new GroupServiceImpl();
        Collection groupids = key.getKeyGroupIDs();
        debug.trace("klmapi", className, "deleteKeyGroupEntry", "get key group ids");

        if (groupids != null && groupids.size() > 0) {
            Iterator groupidIter = groupids.iterator();
            while (groupidIter.hasNext()) {
                String id = (String) groupidIter.next();
                debug.trace("klmapi", className, "deleteKeyGroupEntry", "get key group id" + id);
                KLMKeyGroup keyGroup = new KLMKeyGroup();
                keyGroup.setUuid(id);
                KLMKeyGroup group = (KLMKeyGroup) service.getGroup(keyGroup);
                debug.trace("klmapi", className, "deleteKeyGroupEntry", "get the group fromd database " + group);
                String lastActveMember = group.getLastActiveMember();
                List members = group.getKeyIDs();
                KLMKeyGroup newGroup = null;

                if (lastActveMember != null && lastActveMember.equals(key.getAlias())) {
                    if (members.get(0).equals(lastActveMember)) {
                        debug.trace("klmapi", className, "deleteKeyGroupEntry",
                                "last active key is the first key in group");
                        newGroup = new KLMKeyGroup();
                        newGroup.setLastActiveMember("");
                        newGroup.setVersion(group.getVersion());
                    } else if (members.size() == 1) {
                        newGroup = new KLMKeyGroup();
                        newGroup.setLastActiveMember("");
                        newGroup.setVersion(group.getVersion());
                    } else {
                        newGroup = new KLMKeyGroup();
                        newGroup.setLastActiveMember(lastActveMember);
                        newGroup.setVersion(group.getVersion());
                    }
                }
                // Membership is removed before the group update; the update uses the version read
                // before the removal.
                service.deleteGroupEntry(key, keyGroup);
                if (newGroup != null) {
                    debug.trace("klmapi", className, "deleteKeyGroupEntry", "update group " + newGroup);
                    this.store.updateGroup(group.getUuid(), newGroup);
                }
            }
        } else {
            debug.trace("klmapi", className, "deleteKeyGrouspEntry", "this key does not belong to any key group");
        }
    }

    /**
     * zOSCompatibility set to "true", ignoring case, selects the DESede template; any other value,
     * or no value, selects AES.
     */
    private KLMKeyTemplate getSymKeyTemplate() throws KLMException {
        ConfigServiceImpl srv = new ConfigServiceImpl();
        String value = (String) srv.getAttributeValue("zOSCompatibility");
        int uuid = 1;
        if (value != null) {
            if (value.equalsIgnoreCase("true")) {
                debug.trace("klmapi", className, "getSymKeyTemplate", "zOSCompatibility is set to true");
                uuid = 0;
            } else
                uuid = 1;
        } else {
            debug.trace("klmapi", className, "getSymKeyTemplate", "zOSCompatibility is not in config file");
        }

        TemplateServiceImpl impl = new TemplateServiceImpl();

        if (uuid == 0)
            return (KLMKeyTemplate) impl.getTemplate("KLM_SYMMETRICKEY_DESede_METADATA_DEFAULTS");
        else
            return (KLMKeyTemplate) impl.getTemplate("KLM_SYMMETRICKEY_AES_METADATA_DEFAULTS");
    }

    /**
     * Counts keys in a group matching prefix. The caller needs Key_List on the group's device
     * type, read from the group before the count.
     */
    @Override
    public int getKeyCountInGroup(KLMUserSession session, String uuid, String prefix) throws KLMException {
        debug.entry("klmapi", className, "getKeyCountInGroup");

        int deviceTypeId = APIUtil.getDataStore().lookupGroup(uuid).getDeviceType();
        KLMDeviceType deviceType = new KLMDeviceType();
        deviceType.setInstanceId(deviceTypeId);
        KLMDeviceTypeObject deviceTypeObj = new KLMDeviceTypeObject(deviceType);

        authService.checkPermission(session,
                KLMOperation.Key_List, deviceTypeObj);

        debug.trace("klmapi", className, "getKeyCountInGroup", "groupUuid=" + uuid + ", prefix=" + prefix);
        int cnt = store.getKeyCountInGroup(uuid, prefix);

        debug.exit("klmapi", className, "getKeyCountInGroup");

        return cnt;
    }

    /**
     * Counts keys in a key store, filtered by prefix, state, key type and device types. With a
     * device type name, Key_List is checked on that name. Without one, all accessible types are
     * used, and no accessible type gives 0.
     */
    @Override
    public int getKeyCountInStore(KLMUserSession session, String keyStoreName, String keyType, Integer keyState, String prefix, String deviceType)
            throws KLMException {
        debug.entry("klmapi", className, "getKeyCountInStore(KLMUserSession, String, String, String, String, String"
                + ", key type=" + keyType + ", key state="
                + keyState + ", prefix=" + prefix + ", device type=" + deviceType
        );
        Collection deviceTypeColl = new ArrayList();
        if (deviceType != null) {
            KLMDeviceType dDeviceType = new KLMDeviceType();
            dDeviceType.setName(deviceType);
            KLMDeviceTypeObject deviceTypeObj = new KLMDeviceTypeObject(dDeviceType);
            authService.checkPermission(session, KLMOperation.Key_List, deviceTypeObj);
            deviceTypeColl.add(deviceType);
        } else {
            Collection accessibleResources = authService.getAccessibleResources(session, KLMOperation.Key_List);
            if (accessibleResources == null || accessibleResources.isEmpty()) {
                return 0;
            } else {
                Iterator it = accessibleResources.iterator(); //device type lists
                while (it.hasNext()) {
                    KLMDeviceTypeObject deviceTypeObj = (KLMDeviceTypeObject) it.next();
                    deviceTypeColl.add(deviceTypeObj.getDeviceType().getName());
                }
                debug.trace("klmapi", className, "getKeyCountInStore(KLMUserSession, String, String, String, String, String)"
                        , "accessible keys' device types are" + deviceTypeColl);
            }
        }

        int[] keyStates = null;
        // A null or negative state means no state filter.
        if (keyState != null && keyState.intValue() > -1) {
            keyStates = new int[1];
            keyStates[0] = keyState.intValue();
        }

        String[] keyTypes = null;
        // Only "secretkey" and "privatekey" are accepted, ignoring case; they map to SYMMETRIC_KEY
        // and PRIVATE_KEY. Any other value fails with CTGKM0742E.
        if (keyType != null) {
            if (keyType.equalsIgnoreCase("secretkey")) {
                keyTypes = new String[1];
                keyTypes[0] = ObjectType.ObjectTypes.SYMMETRIC_KEY.name();
            } else if (keyType.equalsIgnoreCase("privatekey")) {
                keyTypes = new String[1];
                keyTypes[0] = ObjectType.ObjectTypes.PRIVATE_KEY.name();
            } else {
                throw new KLMException("CTGKM0742E", new Object[]{keyType});
            }
        }

        debug.trace("klmapi", className, "getKeyCountInStore", "calls store.getKeyCountInKeyStore(storeName, prefix, keyStates, keyTypes, new String[] {deviceType});");
        // Device type names are converted by APIUtil before the count; the converted list is what
        // the store filters on.
        String[] deviceTypeArray = (String[]) APIUtil.getDeviceTypeList(deviceTypeColl).toArray(new String[0]);
        int keyCount = store.getKeyCountInKeyStore(keyStoreName, prefix, keyStates, keyTypes, deviceTypeArray);

        debug.exit("klmapi", className, "getKeyCountInStore(KLMUserSession, String, String, String, String, String)");

        return keyCount;
    }



    /**
     * Permission is checked on the group's device type before the count is examined, so a request
     * for 0 keys still needs Key_List and returns an empty list without a store query.
     */
    public List getKeysInGroup(KLMUserSession ks,String groupUUID, String prefix, int numOfKeys) throws KLMException {
        debug.trace("klmapi", className, "getKeysInGroup", "group uuid=" + groupUUID + ", prefix=" + prefix + ", num of keys=" + Integer.toString(numOfKeys));
        //check the permission
        int deviceType=APIUtil.getDataStore().lookupGroup(groupUUID).getDeviceType();
        KLMDeviceType devType=new KLMDeviceType();
        devType.setInstanceId(deviceType);
    	KLMDeviceTypeObject devTypObj=new KLMDeviceTypeObject(devType);
        authService.checkPermission(ks, KLMOperation.Key_List,devTypObj);

        if (numOfKeys == 0) {
            return new ArrayList(0);
        }

        return store.searchKeysInGroup(groupUUID, prefix, numOfKeys);
    }

    /**
     * Paged variant: startIndex and numOfKeys select the window, the sort flag orders by date, and
     * holder receives the total count from the store.
     */
    public List getKeysInGroup(KLMUserSession ks,String groupUUID, String prefix, int startIndex,int numOfKeys, boolean isSortedByDateASC, CountHolder holder) throws KLMException {
        debug.trace("klmapi", className, "getKeysInGroup", "group uuid=" + groupUUID +
                ", prefix=" + prefix + ", num of keys=" + Integer.toString(numOfKeys));
        //check the permission
        int deviceType=APIUtil.getDataStore().lookupGroup(groupUUID).getDeviceType();
        KLMDeviceType devType=new KLMDeviceType();
        devType.setInstanceId(deviceType);
    	KLMDeviceTypeObject devTypObj=new KLMDeviceTypeObject(devType);
        authService.checkPermission(ks, KLMOperation.Key_List,devTypObj);
        if (numOfKeys == 0) {
            return new ArrayList(0);
        }


        return store.searchKeysInGroup(groupUUID, prefix, startIndex, numOfKeys, isSortedByDateASC, holder);
    }

    public KeyOpStatus generateKey(KLMUserSession ks, String keySpec, KLMTemplate template, KLMKeyStore ksInfo)
            throws KLMException {
        throw new UnsupportedOperationException();
    }

    /**
     * Generates secret keys under a single alias or an alias range. Every alias must be free
     * before any material is made, and the group, when given, must exist. The keys are then
     * persisted by genKeys under the backup lock, plus the group read lock for a group.
     */
    public KeyOpStatus generateKey(KLMUserSession ks, String keyType, String groupId, String aliasP, KLMKeyStore ksInfo)
            throws KLMException {
        debug.entry("klmapi", className, "generateKey");

        if (keyType == null) {
            KLMException ex = new KLMException("CTGKM0514E");
            APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", aliasP, ksInfo.toString(), ex);
            throw ex;
        }

        // The device type name is uppercased before it is validated and looked up.
        keyType = keyType.toUpperCase();

        APIUtil.validateSecretKeyUsage(keyType);
        KLMDeviceType keyType_ = APIUtil.getDataStore().lookupDeviceType(keyType);
        int type=keyType_.getInstanceId();
        //check the permission
        KLMDeviceTypeObject devTypObj=new KLMDeviceTypeObject(keyType_);
        // Key_Create is checked on the device type found by name; validateSecretKeyUsage is then
        // called again to get the type used for the key metadata.
        authService.checkPermission(ks, KLMOperation.Key_Create,devTypObj);

        KLMDeviceType ktype = APIUtil.validateSecretKeyUsage(keyType);

        if (aliasP == null) {
            KLMException ex = new KLMException("CTGKM0560E", new Object[]{pr.getString("CTGKM0512I")});
            APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", aliasP, ksInfo.toString(), ex);
            throw ex;
        }

        String[] _aliasArray = parseAlias(aliasP);
        for (int i=0; i<_aliasArray.length; i++) {
            debug.trace("klmapi", className, "generateKey", "get alias[" + i + "] = " + _aliasArray[i]);
        }

        // A single alias longer than 12 characters fails with CTGKM0595E; expanded range aliases
        // are not length-checked here.
        if (isAlias(aliasP) && _aliasArray[0].length() > 12) {
            // a single alias cannot be more than 12 characters
            KLMException ex = new KLMException("CTGKM0595E");
            APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", aliasP, ksInfo.toString(), ex);
            throw ex;
        }

        KLMKeyStore _keyStore = APIUtil.getKeyStore(store, ksInfo);

        // The first alias already used in the key store aborts the whole request with CTGKM0596E,
        // so no key of the batch is created.
        for (int s=0; s<_aliasArray.length; s++) {
            String existAlias = APIUtil.getExistingAlias(store, _keyStore , _aliasArray[s]);
            if (existAlias != null) {
                // a duplicate alias
                KLMException ex = new KLMException("CTGKM0596E",
                        new Object[]{existAlias, _keyStore.getKeyStoreName()});
                APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", aliasP, _keyStore.getKeyStoreName(), ex);
                throw ex;
            }
        }

        KLMKey[] keys = constructKLMKeys(_aliasArray, _keyStore , ktype.getInstanceId());

        int keyLen = keys[0].getLength();
        String alg = keys[0].getAlgorithm();
        // All material comes from one batch call sized to the alias count, using the template's
        // algorithm and length.
        SecretKey[] keyMaterials = doGenBatchSecretKey(keys.length, alg, keyLen, _keyStore);

        KeyOpStatus keyStatus = null;

        debug.trace("KLMLOCKS", className, "generateKey", "acquire locks");
        if (groupId == null)
            KLMLock.backupRestoreReadLock.tryLock();
        else {
            //groupId != null is a user defined group. Let's take a group read lock.
            KLMLock.tryLocks(new KLMLock[] {KLMLock.backupRestoreReadLock, KLMLock.groupReadLock});
        }
        try {
            if (groupId != null) {
                GroupServiceImpl gs = new GroupServiceImpl();
                KLMKeyGroup group_ = new KLMKeyGroup();
                group_.setUuid(groupId);
                KLMGroup keyGroup = gs.getGroup(group_);
                // A group UUID that resolves to no group fails with CTGKM0562E while the locks are
                // held; the finally block still releases them.
                if (keyGroup == null) {
                    KLMException ex = new KLMException("CTGKM0562E", new Object[]{groupId});
                    APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", aliasP, ksInfo.toString(), ex);
                    throw ex;
                }
                debug.trace("klmapi", className, "generateKey", "found the group " + keyGroup);
            }
            for (int i = 0; i < keys.length; i++) {
                keys[i].setKeyMaterial(keyMaterials[i]);
                if (groupId != null) {
                    ArrayList groups = new ArrayList();
                    groups.add(groupId);
                    keys[i].setKeyGroupIDs(groups);
                }
                if(type!=-1)
                	keys[i].setDeviceType(type);

            }

            keyStatus = genKeys(keys, _keyStore , groupId);

        } finally {
            debug.trace("KLMLOCKS", className, "generateKey", "release locks");
            if (groupId == null)
                KLMLock.backupRestoreReadLock.unlock();
            else
                KLMLock.unlock(new KLMLock[] { KLMLock.groupReadLock, KLMLock.backupRestoreReadLock});
        }
        debug.exit("klmapi", className, "generateKey");
        return keyStatus;
    }

    /**
     * Lists up to numOfKeys keys of a key store, filtered by prefix, state, type and device types.
     * Permission is resolved first. No accessible type returns null, and numOfKeys 0 returns an
     * empty list.
     */
    public List getKeysInStore(KLMUserSession ks, String ksUUID, String keyType,  Integer keyState, String prefix,int numOfKeys, String deviceType) throws KLMException {
         debug.entry("klmapi", className, "getKeysInStore key type=" + keyType + ", key state=" + keyState + ", prefix=" + prefix + "numOfKeys=" + numOfKeys+" device type="+deviceType);

        int[] state = null;
        if (keyState != null)
            if (keyState > -1) {
                state = new int[1];
                state[0] = keyState;
            }

        String []objectTypes =null;

        Collection deviceTypes=new ArrayList();
        if(deviceType != null){//if user explicitly mentions the devicetype, checkpermissions
        	KLMDeviceType devType=new KLMDeviceType();
        	devType.setName(deviceType);
        	KLMDeviceTypeObject devTypObj=new KLMDeviceTypeObject(devType);
    		authService.checkPermission(ks, KLMOperation.Key_List,devTypObj);
    		deviceTypes.add(deviceType);
        }
        else{ //if devicetype param is not passed then populate the device types that user has permissions to.)
        	Collection accessibleDeviceTypes=authService.getAccessibleResources(ks, KLMOperation.Key_List);
        	if(accessibleDeviceTypes ==null || accessibleDeviceTypes.isEmpty())
        		return null;
        	for(Object obj_: accessibleDeviceTypes){
        		KLMDeviceTypeObject dtobj=(KLMDeviceTypeObject)obj_;
        		deviceTypes.add(dtobj.getDeviceType().getName());
        	}
        }

        if (numOfKeys == 0) {
            return new ArrayList(0);
        }

        if(keyType!=null){
	        if(keyType.equalsIgnoreCase("secretkey")){
	    		objectTypes =new String[1];
	    		objectTypes[0]=ObjectType.ObjectTypes.SYMMETRIC_KEY.name();
	    	}else if(keyType.equalsIgnoreCase("privatekey")){
	    		objectTypes =new String[1];
	    		objectTypes[0]=ObjectType.ObjectTypes.PRIVATE_KEY.name();
	    	}else{
	    		throw new KLMException("CTGKM0742E", new Object[]{keyType});
	    	}
        }

		Collection deviceTypeList=APIUtil.getDeviceTypeList(deviceTypes);
		debug.trace("klmapi", className, "getKeysInStore(KLMUserSession, String, String, String, String, String)", "accessible keys' device types are"+deviceTypeList);
		String[]deviceTypeArray=(String[]) deviceTypeList.toArray(new String[0]);
        List result = store.searchKeysInKeyStoreUsingAliasPattern(ksUUID, prefix, state, objectTypes,numOfKeys,deviceTypeArray);

        debug.exit("klmapi", className, "getKeysInStore");

        return result;
    }

    /**
     * Checks op for each key, checking each device type id at most once per call. A multi-type key
     * is checked only on the types whose parallel alias equals the third argument. For example,
     * aliases [a1, a2] with types [5, 7] and "a2" check only type 7.
     */
    private void checkPermission(KLMUserSession ks, KLMKey[] keys, String keyStoreName, KLMOperation op)
    throws KLMAuthorizationException {
    	//let's keep track of the deviceTypes that have been authenticated
    	ArrayList authenticatedDeviceTypes=new ArrayList();
    	for (int i=0; i<keys.length; i++) {
    		List keyDeviceTypes = keys[i].getDeviceTypes();
    		if(keyDeviceTypes.size() == 1){
    			KLMDeviceType dType=new KLMDeviceType();
    			Integer typInstanceId=(Integer)keyDeviceTypes.get(0);
    			dType.setInstanceId(typInstanceId);
    			KLMDeviceTypeObject obj=new KLMDeviceTypeObject(dType);
    			// The list of already-checked ids prevents a repeat check when several keys share
    			// a type; a denial throws immediately.
    			if(authenticatedDeviceTypes.indexOf(typInstanceId)<0){
    				this.authService.checkPermission(ks, op,obj);
    				authenticatedDeviceTypes.add(typInstanceId);
    			}
    		} else{	// keys with more than one device type
    			for(int j=0;j<keyDeviceTypes.size();j++){
    				if(keyStoreName.equalsIgnoreCase((String) keys[i].getAliases().get(j))){
    					KLMDeviceType dType=new KLMDeviceType();
    					Integer typInstanceId=(Integer)keyDeviceTypes.get(j);
    					dType.setInstanceId(typInstanceId);
    					KLMDeviceTypeObject obj=new KLMDeviceTypeObject(dType);
    					if(authenticatedDeviceTypes.indexOf(typInstanceId)<0){
    						this.authService.checkPermission(ks, op,obj);
    						authenticatedDeviceTypes.add(typInstanceId);
    					}
    				}
    			}
    		}
    	}
    }

    private void checkImportPermission(KLMUserSession ks, KLMKey[] keys, String keyStoreName)
    		throws KLMAuthorizationException {
    	checkPermission(ks, keys, keyStoreName, KLMOperation.Key_Import);
    }

    /**
     * Export variant used by both export methods; the third argument is the requested alias.
     */
    private void checkExportPermission(KLMUserSession ks, KLMKey[] keys, String keyStoreName)
    		throws KLMAuthorizationException {
    	checkPermission(ks, keys, keyStoreName, KLMOperation.Key_Export);
    }

    // check KLMOperation  Key_List

	private KLMKey checkSearchPermission(KLMUserSession ks,	KLMKey keyFound) throws KLMAuthorizationException {
		// Checks Key_List for a found key and may narrow it. A key with no device types needs
		// DestroyedObj_List. A single type must be allowed. For several types, only the allowed
		// aliases, types and key store UUIDs are kept, and the same object is modified and
		// returned.
		debug.entry("klmapi", className, "checkSearchPermission, key is"+keyFound);
		List keyDeviceTypes=keyFound.getDeviceTypes();
		debug.trace("klmapi", className, "checkSearchPermission", "key device types are"+keyDeviceTypes);
		debug.trace("klmapi", className, "checkSearchPermission", "key aliases are"+keyFound.getAliases());
		debug.trace("klmapi", className, "checkSearchPermission", "keystore names are"+keyFound.getKeyStoreNames());
		if( (keyDeviceTypes ==null ) || (keyDeviceTypes.isEmpty())){
			this.authService.checkPermission(ks, KLMOperation.DestroyedObj_List, null);
			return keyFound;
		}

		if(keyDeviceTypes.size() == 1){
			KLMDeviceType dType=new KLMDeviceType();
			dType.setInstanceId((Integer) keyDeviceTypes.get(0));
			KLMDeviceTypeObject obj=new KLMDeviceTypeObject(dType);
			this.authService.checkPermission(ks, KLMOperation.Key_List,obj);
		} else{	// keys with more than one device type

			KLMAuthorizationException lastException = null;
			ArrayList<String> aliasList = new ArrayList<String>();
			ArrayList<Integer> deviceTypesList = new ArrayList<Integer>();
			ArrayList<String> keyStoreNamesList = new ArrayList<String>();
			ArrayList<String> keyStoreUuidsList = new ArrayList<String>();
			// The lists stay parallel by index. For example, types [3, 9] with only 9 allowed keep
			// alias 1 and type 9. The key store name taken is always element 0.
			for(int j=0;j<keyDeviceTypes.size();j++){
				KLMDeviceType dType=new KLMDeviceType();
				dType.setInstanceId((Integer) keyDeviceTypes.get(j));
				KLMDeviceTypeObject obj=new KLMDeviceTypeObject(dType);
				try {
					this.authService.checkPermission(ks, KLMOperation.Key_List,obj);
					aliasList.add((String)keyFound.getAliases().get(j));
					keyStoreNamesList.add((String) keyFound.getKeyStoreNames().get(0));
					keyStoreUuidsList.add((String) keyFound.getKeyStoreUuids().get(j));
					deviceTypesList.add((Integer) keyFound.getDeviceTypes().get(j));
				} catch (KLMAuthorizationException kaEx) {
					lastException = kaEx;
				}
			}
			// No allowed type throws the last authorization error rather than returning an empty
			// key.
			if (aliasList.isEmpty()) {
				debug.exit("klmapi", className, "checkSearchPermission, key is"+keyFound);
				throw lastException;
			}
			keyFound.setAliases(aliasList);
			keyFound.setKeyStoreNames(keyStoreNamesList);
			keyFound.setDeviceTypes(deviceTypesList);
			keyFound.setKeyStoreUuids(keyStoreUuidsList);
		}
		debug.exit("klmapi", className, "checkSearchPermission, key is"+keyFound);
		return keyFound;
	}

	/**
	 * Counts devices referencing the key by its alias and device type; a count of -1 is treated by
	 * updateKey as undetermined.
	 */
	public int countDevicesReferencingKey(KLMUserSession ks, KLMKey key) throws KLMException {
	  	debug.entry("klmapi", className,"countDevicesReferencingKey()");
	  	try {
	       int rc = 0;
	       String keyId = key.getAlias();
	       int kmipDeviceType = key.getDeviceType();
	       return APIUtil.getDataStore().countDevicesReferencingKey(keyId, kmipDeviceType);
	     } catch (KLMException kex) {
	       debug.exit("klmapi", className,"countDevicesReferencingKey","Error searching devices for key: "+kex.getMessage());
	       throw kex;
	     } finally {
	        debug.exit("klmapi", className,"countDevicesReferencingKey()");
	    }
	  }

	/**
	 * Returns a key with its material. Permission is checked before the material is read.
	 * Destroyed keys come back without material. A key with no key store name, or no material,
	 * fails as ItemNotFoundException CTGKM3040E.
	 */
	public KLMKey getKeyWithKeyMaterial(KLMUserSession ks, String uuid) throws KLMException {
        debug.entry("klmapi", className, "getKeyWithKeyMaterial");

        KLMKey keyFound = null;
        try {
        	keyFound=kmipStore.getKey(uuid, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
        } catch (TklmDataStoreException searchEx) {
        	debug.trace("klmapi", className, "searchKey(String)", searchEx);
        	authService.getAccessibleResources(ks,KLMOperation.Key_List);
			throw searchEx;
		}
		if(keyFound != null ){
			// check for permissions before the key material is retrieved
			debug.trace("klmapi", className, "getKeyWithKeyMaterial(KLMUserSession user, String UUID)", keyFound.toString());
			// May narrow a multi-type key or throw before any material is read.
			keyFound=checkSearchPermission(ks,keyFound);
        	int ks_state = keyFound.getState();
			if(ks_state == KeyState.DESTROYED || ks_state==KeyState.DESTROYED_COMPROMISED)
				return keyFound;
		}
		String ks_name_ = keyFound == null ? null : keyFound.getKeyStoreName();

		if(ks_name_ == null)
 			throw new ItemNotFoundException("CTGKM3040E", new Object[] {uuid});

		this.store.getKeyStoreMeta(ks_name_);

		// Material is read by alias and the key's object type, and the first match is taken.
		KLMKey[] outKey = this.store.getKeyMaterialByAlias(keyFound.getAlias(), keyFound.getObjectType().getObjectType());

		KLMKey keyWithKeyMaterial = null;
		if (outKey != null && outKey.length > 0)
			keyWithKeyMaterial = outKey[0];

		if(keyWithKeyMaterial == null)
			throw new ItemNotFoundException("CTGKM3040E", new Object[] {uuid});

			keyFound.setKeyMaterial(keyWithKeyMaterial.getKeyMaterial());
		//logic only for PKCS#11 interface
		//dont reset Fresh_simulation attribute if get call is from KMIP interface or if a key is not fresh in PKCS#11 interface.
			if(!(ks instanceof KMIPUserSession) && keyFound.getFreshYesNo()){
				// Only the stored attribute is reset; the returned object still reports the value
				// it had when read.
				CustomServer attr = new CustomServer(Attribute.Types.FRESH_SIMULATION.getName(), "false");
				kmipStore.modifyAttribute(keyFound.getObjectType().getObjectType(), uuid, attr);
			}
        debug.exit("klmapi", className, "getKeyWithKeyMaterial");
        return keyFound;
	}

	 /**
	  * Registers caller-supplied key material as a new KMIP object. keyLength is passed into the
	  * parameter that selects the key format, where -1 means the format follows the object type.
	  */
	 @Override
	    public KLMKey register(KLMUserSession ses, ObjectType.ObjectTypes objType, java.security.Key keyMaterial, int keyLength,  Attribute[] attributes,
	                                 Name[] names, KLMKeyStore ks_meta, String tokenId, ArrayList<Attribute> paramList, byte[] nonce)
	    	                  throws KLMException {
	        debug.entry("klmapi", className, "register(KLMUserSession, Key, Attribute[], String[], KLMKeyStore, String)");
	        KLMKey k = (KLMKey) createRegisterCryptoObject(ses,keyMaterial, keyLength,attributes, names, ks_meta, tokenId, OperationType.REGISTER.ordinal(),objType, paramList, nonce);
	        debug.exit("klmapi", className, "register(KLMUserSession, Key, Attribute[], String[], KLMKeyStore, String)");
	        return k;
	    }

	 public SecretData registerSecretData(KLMUserSession ses, byte[] secretData, Attribute[] attributes,
             Name[] names, KLMKeyStore ks_meta, String tokenId,
             Integer sType, ArrayList<Attribute> operationArgs) throws KLMException {

		 debug.entry("klmapi", className, "registerSecretData(KLMUserSession, byte[], Attribute[], String[], KLMKeyStore, String, Integer)");
		 SecretDataSecretKey sdsKey=null;
		 // Null secret data registers an object without a value. With data, the bytes are wrapped
		 // as key material of subtype sType.
		 if ( secretData != null) {  // secret data may be null; no key material is wrapped then
			 sdsKey= new SecretDataSecretKey(sType, secretData);
		 }
		 SecretData k = (SecretData) createRegisterCryptoObject(ses,sdsKey, attributes, names, ks_meta, tokenId, OperationType.REGISTER.ordinal(),ObjectType.ObjectTypes.SECRET_DATA, operationArgs, null);
         debug.exit("klmapi", className, "registerSecretData(KLMUserSession, byte[], Attribute[], String[], KLMKeyStore, String, Integer)");
	     return k;
    }

	private KMIPObject createRegisterCryptoObject(KLMUserSession ses, Object k, Attribute[] attributes,
            Name[] names, KLMKeyStore ks_meta, String tokenId, int operationType, ObjectType.ObjectTypes objType, ArrayList<Attribute> operationArgs, byte[] nonce) throws KLMException {
		// Passes -1 as the key format, so the format is chosen from the object type.
		return createRegisterCryptoObject(ses, k, -1, attributes, names, ks_meta, tokenId, operationType, objType, operationArgs, nonce);
	}

	
	/**
	 * Builds and stores a KMIP object for CREATE or REGISTER. It merges template names and
	 * attributes, applies default simulation flags, checks attributes and permission, and fixes
	 * the algorithm and length. It then persists a key, with alias, group and policy defaults, or
	 * a secret data object under backupRestoreReadLock.
	 */
	private KMIPObject createRegisterCryptoObject(KLMUserSession userSession, Object key,
			int keyFormatType, Attribute[] attrs,
			Name[] templateNames, KLMKeyStore keyStore,
			String alias, int usageEntry, ObjectTypes keyType,
			ArrayList<Attribute> attributes, byte[] secretKeyDigest) throws KLMException {
			
			SecretKey secretKey = null;
			SecretDataSecretKey secretData = null;
			byte[] encryptedSecretKey = null;
			
		debug.entry("klmapi", className,
				"createRegisterCryptoObject(Key, Attribute[], String[], KLMKeyStore, String, int, ObjectTypes, Integer)",
				(Object[])attrs);

		// The alias argument is required. For key object types it is also passed to
		// validateSecretKeyUsage, and the returned device type is stored on the key; the stored
		// alias is chosen later by chooseAnAlias.
		if (alias == null) {
			KLMException e = new KLMException("CTGKM0514E");
			APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", null,
					keyStore.toString(), e);
			throw e;
		}
		
		boolean isGroup = false;
		String keygroupName = null;
		KLMKeyGroup keyGroup = null;
		KLMDeviceType deviceType = null;
		
		if (keyType == ObjectTypes.PRIVATE_KEY
				|| keyType == ObjectTypes.PUBLIC_KEY
				|| keyType == ObjectTypes.SYMMETRIC_KEY) {
			// Key types read an optional key group name from the attributes, which requires the
			// session to be a KMIPUserSession.
			keygroupName = KmipApiUtil.getKeyGroupName(attrs,  (KMIPUserSession)userSession);
			debug.trace("klmapi", className,
					"createRegisterCryptoObject(Key, Attribute[], String[], KLMKeyStore, String, int, ObjectTypes, Integer)",
					"KeygroupName= "+ keygroupName);
			
			if (isGroup = (keygroupName != null)) {
				KLMKeyGroup newG = new KLMKeyGroup();
				newG.setType(GROUP_TYPE.KEY.getGroupType());
				newG.setGroupName(keygroupName);
				// The group is looked up by name within the device type of the session's device
				// group; an unknown device group looks the group up with device type -1.
				KLMDeviceType dT =  ServiceFactory.getDeviceService().lookupDeviceType(userSession, ((DeviceMetadata) userSession.getCreds()).getDeviceGroup());
				if(dT == null ){
					newG.setDeviceType(-1);
				} else {
					newG.setDeviceType(dT.getInstanceId());
				}
				keyGroup = (KLMKeyGroup) ServiceFactory.getGroupService().getGroup(userSession, newG);
				if ((keyGroup == null)) {
					InvalidKeyGroupNameException e1 = new InvalidKeyGroupNameException(
							keygroupName);
					throw e1;
				}

				// Registering into a group without key material fails with CTGKM1562E.
				if (usageEntry == OperationType.REGISTER.ordinal() && key == null && isGroup) {
					InvalidFieldException e1 = new InvalidFieldException(
							"CTGKM1562E");
					throw e1;
				}				
			}
			deviceType = APIUtil.validateSecretKeyUsage(alias);
		}
		APIUtil.SetAndList templateAttrs = util.combineTemplatesAttrs(templateNames, attrs);
		
		TreeSet attrSet = templateAttrs.getTreeSet();
		
		// Rejects attributes not allowed for this operation and object type before any object is
		// built.
		KmipApiUtil.checkAllowedAttributes(AttributeChecker.getAllowedAttributesList(usageEntry, keyType.ordinal()), attrSet, usageEntry, userSession);
		
		// Objects default to fresh unless the caller supplied the attribute.
		if(!attrSet.contains(Attribute.Types.FRESH_SIMULATION.getName())) {
			templateAttrs.getList().add(new FreshSimulation(true));
			templateAttrs.getSet().add(Attribute.Types.FRESH_SIMULATION.getName());
		}

		// A REGISTER of a key or secret data without a value gets key-value-present false unless
		// the caller supplied the attribute.
		if ((keyType == ObjectTypes.PRIVATE_KEY
				|| keyType == ObjectTypes.SECRET_DATA
				|| keyType == ObjectTypes.PUBLIC_KEY || keyType == ObjectTypes.SYMMETRIC_KEY)
				&& !attrSet.contains(Attribute.Types.KEY_VALUE_PRESENT_SIMULATION.getName()) 
				&& key == null && usageEntry == OperationType.REGISTER.ordinal()) {								
			templateAttrs.getList().add(new KeyValuePresentSimulation(false));
			templateAttrs.getSet().add(Attribute.Types.KEY_VALUE_PRESENT_SIMULATION.getName());
		}
		
		KMIPObject object = KmipApiUtil.processKmipObject(keyType.ordinal(),
				templateAttrs.getList().toArray(new Attribute[0]));
			
		debug.trace("klmapi", className,
				"createRegisterCryptoObject(Key, Attribute[], String[], KLMKeyStore, String, int, ObjectTypes, Integer)",
				"starting object"+object);
		
		// The activation date is validated on the built object before names and groups are
		// checked.
		KmipApiUtil.setValidatedActivationDate(object);
		
		KmipApiUtil.validateReservedChars(object.getNames());
		KmipApiUtil.validateReservedChars(object.getObjectGroups());
		
		
		Object userCreds = null;
		if (userSession != null) {
			userCreds = userSession.getCreds();
		}
		// String credentials become the owner; other credential types leave the owner unset.
		if(userCreds instanceof String){
			object.setOwner((String)userCreds);
		}

		KLMOperation op = usageEntry == OperationType.CREATE.ordinal() ? KLMOperation.KMIP_Create : KLMOperation.KMIP_Register;		
		// The device type is set before the permission check, so authorization sees the key's
		// device type.
		if (keyType == ObjectTypes.PRIVATE_KEY
				|| keyType == ObjectTypes.PUBLIC_KEY || keyType == ObjectTypes.SYMMETRIC_KEY) {			
			((KLMKey)object).setDeviceType(deviceType.getInstanceId());			
		}
		
		authService.checkPermission(userSession, op, new KMIPResourceObject(
				object));

		// Keys without a usage mask fail with CTGKM1538E.
		if ((keyType == ObjectTypes.PRIVATE_KEY ||
				keyType == ObjectTypes.PUBLIC_KEY || keyType == ObjectTypes.SYMMETRIC_KEY) && object.getUsageMask() == null) {
			throw new InvalidFieldException("CTGKM1538E");
		}
		
		Algorithm algorithm = object.getAlgorithm2();
		Length length = object.getLength2();
		UsageLimits ul = object.getUsageLimits();
		// The current usage limit is reset to the total, so a new object starts with its full
		// allowance.
		if (ul != null) {
			UsageLimits.UsageLimitsValue ulv = (UsageLimits.UsageLimitsValue) ul.getValue();
			ulv.setCurrent(ulv.getTotal());
			object.setUsageLimits(new UsageLimits(ulv));
		}

		KLMKeyStore kls = APIUtil.getKeyStore(store, keyStore);			
		
		if (kls == null) {
			throw new KLMException("CTGKM0558E", new Object[] { kls });
		}		
		Date d = new Date();
		object.setInitial(new Initial(d));
		
		// CREATE generates material. The algorithm defaults to AES, and only TRIPLE_DES and AES
		// are allowed. TRIPLE_DES must be 168 bits and AES 128, 192 or 256, for example 256 for
		// AES. A missing length takes the configured default, which must also pass these rules.
		if (usageEntry == OperationType.CREATE.ordinal()) {
			object.setOriginalCreation(new OriginalCreation(d));
			
			if (algorithm == null) {
				// set default AES
				algorithm = new Algorithm(new AlgorithmValue(
						AlgorithmType.AES.ordinal()));
				object.setAlgorithm(algorithm);
				if (attributes != null) {
					attributes.add(algorithm);
				}
			}
			
			AlgorithmValue av = (AlgorithmValue) algorithm.getValue();
			if (AlgorithmType.TRIPLE_DES.name().equals(av.getValue()) || AlgorithmType.AES.name().equals(av.getValue())) {
					
			} else {
				throw new InvalidFieldException("CTGKM1539E", new Object[] {av.getValue()});
			}
			
			//check length
			LengthValue lengthValue = null;
			if (length != null) {
				lengthValue = (LengthValue)length.getValue();
				if(AlgorithmType.TRIPLE_DES.name().equals(av.getValue())) {
					if (lengthValue.getValue() != 168) {
						throw new InvalidFieldException("CTGKM1540E", new Object[] {lengthValue.getValue(), av.getValue()});
					}
				} else if (AlgorithmType.AES.name().equals(av.getValue())) {
					if (lengthValue.getValue() != 128 && lengthValue.getValue() != 192 && lengthValue.getValue() != 256) {
						throw new InvalidFieldException("CTGKM1540E", new Object[] {lengthValue.getValue(), av.getValue()});
					}
				}
			} else {
				//set default length
				if (AlgorithmType.TRIPLE_DES.name().equals(av.getValue())) {
					int defaultAlgorithmLength = KmipApiUtil.getDefaultTripleDESAlgorithmLength();
					lengthValue = new LengthValue(defaultAlgorithmLength);
					if (lengthValue.getValue() != 168) {
						throw new InvalidFieldException("CTGKM1540E", new Object[] {lengthValue.getValue(), av.getValue()});
					}
				} else if (AlgorithmType.AES.name().equals(av.getValue())) {
					int defaultAlgorithmLength = KmipApiUtil.getDefaultAESAlgorithmLength();
					lengthValue = new LengthValue(defaultAlgorithmLength);
					if (lengthValue.getValue() != 128 && lengthValue.getValue() != 192 && lengthValue.getValue() != 256) {
						throw new InvalidFieldException("CTGKM1540E", new Object[] {lengthValue.getValue(), av.getValue()});
					}
				}
				
				length = new Length(lengthValue);
				object.setLength(length);
				if (attributes != null) {
					attributes.add(length);
				}
			}
			// One key of the validated algorithm and length is generated with the resolved key
			// store.
			SecretKey[] secretKeys = doGenBatchSecretKey(1, av.getValue(), lengthValue.getValue(), kls);
			secretKey = secretKeys[0];
			
		} else {
			// REGISTER accepts only SecretKey material; other key types fail with CTGKM1541E.
			if (key != null) {
				if(key instanceof SecretKey){
					secretKey = (SecretKey)key;
					if (secretKey instanceof SecretDataSecretKey){
						secretData = (SecretDataSecretKey)secretKey;
					}
				} else {
					InvalidFieldException inv = new InvalidFieldException("CTGKM1541E");
					throw inv;
				}
				try {
					encryptedSecretKey = ((SecretKey) key).getEncoded();
					// Encoded values over 8192 bytes fail with ItemTooLargeException naming the
					// object type.
					if(encryptedSecretKey.length > 8192){
						ItemTooLargeException ite = new ItemTooLargeException(new Object[]{keyType.name()});
						throw ite;
					}
					if(keyType == ObjectTypes.SYMMETRIC_KEY){
						AlgorithmValue av = (AlgorithmValue) algorithm.getValue();
						if (AlgorithmType.TRIPLE_DES.name().equals(av.getValue()) || AlgorithmType.AES.name().equals(av.getValue())) {
								
						} else {
							throw new InvalidFieldException("CTGKM1539E", new Object[] {av.getValue()});
						}
						
						// A symmetric key without a length gets one from its encoded size; for
						// example, 16 bytes give 16 << 3 = 128 bits.
						if (length == null) {
							int length_in_bits = encryptedSecretKey.length << 3;
							length = new Length(new LengthValue(length_in_bits));
							object.setLength(length);
							if (attributes != null) {
								attributes.add(length);
							}
						}
					}
				}
				finally {
					if (encryptedSecretKey != null) {
						// Zero out the value before throwing it away
						Arrays.fill(encryptedSecretKey, (byte) 0);
					}
				}
			}
		}
		
		String kmipAliasName  = null;
		debug.trace("KLMLOCKS", className, "createRegisterCryptoObject", "acquire backupRestoreReadLock lock");
		// Only the backup read lock is held while the key or secret data is written.
		KLMLock.backupRestoreReadLock.tryLock();	
		try{	
			if (keyType == ObjectTypes.SYMMETRIC_KEY || keyType == ObjectTypes.PRIVATE_KEY || keyType == ObjectTypes.PUBLIC_KEY ) {
				String uuid = UUIDFactory.getInstance().createUUID("KEY");

				KLMKey ktmpl = (KLMKey) object;
				ktmpl.setUUID(uuid);
				// When no format was given: RAW for symmetric keys, PKCS8 for private keys, X509
				// for public keys.
				if (keyFormatType == -1) {
					if (keyType == ObjectTypes.SYMMETRIC_KEY) {
						keyFormatType = KeyFormat.RAW.ordinal();
					} else {
						if (keyType == ObjectTypes.PRIVATE_KEY) {
							keyFormatType = KeyFormat.PKCS8.ordinal();
						} else {
							keyFormatType = KeyFormat.X509.ordinal();
						}
					}
				}

				ktmpl.setKeyFormat(KeyFormat.values()[keyFormatType]);

				Name name = ktmpl.getNames();
				// Takes the object's first name as alias when free, otherwise a generated alias;
				// the lookup below then rejects a taken alias as InvalidFieldException.
				alias = chooseAnAlias(name, userSession, kls);

				debug.trace("klmapi", className,
						"createRegisterCryptoObject(Key, Attribute[], String[], KLMKeyStore, String, int, ObjectTypes, Integer)",
						"object after choose alias" + ktmpl);

				KLMKey[] kk = store.lookupKeyByAlias(alias,
						kls.getKeyStoreName());
				boolean isDupName = false;
				if (kk != null && kk.length > 0) {
					isDupName = true;
				}
				if (isDupName) {
					DuplicateNameException e = new DuplicateNameException();
					e.setObjectName(alias);
					e.setObjectType(new KLMException("CTGKM0733I")
							.getLocalizedMessage());
					APIUtil.auditKeyMgmtEventFailure(this,
							"addKeyStoreEntry",
							alias, kls.getKeyStoreName(), e);
					throw new InvalidFieldException(e.getMessageID(), e.getTokens());
				}

				ktmpl.setAlias(alias);
				
				//key name
				if((deviceType.getBaseDeviceFamily() != BaseDeviceFamily.GENERIC.ordinal()) && (name == null)) {
					// create name attr based on the alias						
					Name _name = new Name(
							new NameValue(
									NameType.TEXT,
									alias));
					ktmpl.addName(_name);
					if (attributes != null) {
						attributes.add(_name);
					}					
				}
				debug.trace("klmapi", className,
						"createRegisterCryptoObject(Key, Attribute[], String[], KLMKeyStore, String, int, ObjectTypes, Integer)",
						"object after setting alias" + ktmpl);
				debug.trace("klmapi", className,
						"createRegisterCryptoObject(Key, Attribute[], String[], KLMKeyStore, String, int, ObjectTypes, Integer)",
						"isGroup="+isGroup+" KeygroupName= "+ keygroupName);
				if ((keygroupName != null) && isGroup) {
					ArrayList keyGroupIds = new ArrayList(1);
					keyGroupIds.add(keyGroup.getUuid());
					ktmpl.setKeyGroupIDs(keyGroupIds);
				}
				
				// Without material the key store UUID is set to the NO_KEY_MATERIAL marker, which
				// destroyKey and the rekey path check; with material its digest is recorded.
				if (secretKey == null) {
					ktmpl.setKeyStoreUuid("NO_KEY_MATERIAL");
				} else {
					ktmpl.setKeyMaterial(secretKey);
					ktmpl.setKeyStoreUuid(kls.getKeyStoreUuid());
					APIUtil.recordDigest(secretKey, secretKeyDigest, ktmpl, attributes, kls);
				}
								
				if(userSession != null && userSession instanceof KMIPUserSession) {
					OperationPolicyName opName = ktmpl.getOperationPolicyName();										
					String name1 = null;
					if (opName != null) {
						name1 = ((OperationPolicyNameValue)opName.getValue()).getValue();
					}
					Object creds = userSession.getCreds();
					// A KMIP session with no policy name gets "default" when its credentials are a
					// String or belong to the generic device group.
					if( (name1==null || name1.trim().length() == 0) && ( creds instanceof String || 
							(creds instanceof DeviceMetadata && ((DeviceMetadata)creds).getDeviceGroup().equalsIgnoreCase(GENERIC_DEVICE_GROUP)))) {															
						ktmpl.setOperationPolicyName(new OperationPolicyName("default"));
						if (attributes != null) {
							attributes.add(new OperationPolicyName("default"));
						}
					}
				}
				
				object = kmipStore.createKey(ktmpl);
				debug.trace("klmapi", className,
						"createRegisterCryptoObject(Key, Attribute[], String[], KLMKeyStore, String, int, ObjectTypes, Integer)",
						"created key with uuid= "+ object.getUUID());
				// If adding the new key to its group fails, the key's metadata and material are
				// deleted, errors during that cleanup are ignored, and a KLMException with the
				// original message is thrown.
				try {					
					if ((keygroupName != null) && isGroup) {						
						Collection<String> collMembers = new ArrayList<String>();
						collMembers.add(object.getUUID());						
						debug.trace("klmapi", className,
								"createRegisterCryptoObject(Key, Attribute[], String[], KLMKeyStore, String, int, ObjectTypes, Integer)",
								"add key to the group "+keygroupName);
						store.addGroupMembers(collMembers, keyGroup.getUuid(), MEMBER_TYPE.KEY.getMemberType());
					}																		
				} catch (Exception ex) {
					// rollback in case of error 
					debug.trace("klmapi", className,
							"createRegisterCryptoObject(Key, Attribute[], String[], KLMKeyStore, String, int, ObjectTypes, Integer)",
						ex);
					try {
						store.deleteKeyMeta(object.getUUID());
						store.removeKeyMaterial(object.getUUID());
					} catch (Throwable t) {
					
					}
					throw new KLMException(ex.getLocalizedMessage());
				}
			} else { 
				// Secret data gets its own UUID kind and an alias derived from that UUID.
				String autoGenUUID = UUIDFactory.getInstance().createUUID("K_SEC_DATA");
				kmipAliasName = AliasHelper.uuidStringToAlias(autoGenUUID);
				
				SecretData secretObj = (SecretData)object;
				
				//create klmkey to hold the keymaterial
				if (secretData != null) {										
					//set some values to the key
					KLMKey keyTmpl = new KLMKey();
					keyTmpl.setUUID(autoGenUUID);
					keyTmpl.setAlias(kmipAliasName);
					keyTmpl.setKeyMaterial(secretData);
					keyTmpl.setKeyStoreUuid(kls.getKeyStoreUuid());
				}
				
				secretObj.setUUID(autoGenUUID);						
				secretObj.setKeyStoreId(kls.getKeyStoreUuid());
				
				// With data, the object carries the alias, subtype and digest, and the encoded
				// bytes as its password string. Without data, it is stored as type PASSWORD with
				// alias NOT_AN_ALIAS and no value.
				if (secretData != null) {
					secretObj.setAlias(kmipAliasName);
					secretObj.setType(secretData.getType());						
					APIUtil.recordDigest(secretData, null, secretObj, attributes, kls);
					secretObj.setKeyPassword(new String(secretData.getEncoded()));
					secretObj.setKeyValuePresent(true);
				} else {
					secretObj.setAlias("NOT_AN_ALIAS");
					secretObj.setType(SecretData.Type.PASSWORD.ordinal());
					secretObj.setKeyValuePresent(false);
				}		
				object = (KMIPObject)kmipStore.registerSecretData((SecretData)secretObj);
			}
		}finally{
			debug.trace("KLMLOCKS", className, "createRegisterCryptoObject", "release backupRestoreReadLock lock");
			KLMLock.backupRestoreReadLock.unlock();
		}
		return object;
	}

	

	
    /**
     * Creates a new symmetric key with no supplied material, so createRegisterCryptoObject runs
     * its CREATE branch and generates it.
     */
    @Override
    public KLMKey create(KLMUserSession session, Attribute[] templateAttributes, Name[] templateNames, KLMKeyStore keyStore, String keyOwnerIn, ArrayList<Attribute> allKeyAttributes) throws KLMException
    {
    	final String methodName = "create(KLMUserSession, Attribute[], String[], KLMKeyStore, String)";
    	debug.entry("klmapi", className, methodName);
    	
    	KLMKey key = (KLMKey)createRegisterCryptoObject(session, null, templateAttributes, templateNames, keyStore, keyOwnerIn, OperationType.CREATE.ordinal(), ObjectType.ObjectTypes.SYMMETRIC_KEY, allKeyAttributes, null);

    	debug.exit("klmapi", className, methodName);
    	return key;
    }
    
    /**
     * Replaces a symmetric key with a new one that copies its attributes, gets new dates, a new
     * UUID, new material and a new alias. Both keys go to kmipStore.reKey, and every KLMException
     * is mapped to a KMIP exception type.
     */
    @Override
    public KLMKey[] rekey(KLMUserSession session, KLMKey keyIn, Integer offsetIn, Name[] nameIn, 
    		Attribute[] templateAtr, ArrayList<Attribute> allClientAtrs, boolean offloaded) 
    		throws KMIPException {
        final String methodName = "rekey(String, Integer, Name[], Attribute[], ArrayList<Attribute>, KLMUserSession)";

        debug.entry("klmapi", className, methodName);

        KLMKey[] ret = null;
        Iterator iter = null;
        KLMKey originalKey = keyIn;
        KLMKey newKey = new KLMKey();
		try {
			debug.trace("KLMLOCKS", className, "rekey", "acquire backupRestoreReadLock lock");
            // Acquire back up restore read lock
            KLMLock.backupRestoreReadLock.tryLock();

            // Verify in the input
            if (originalKey.getObjectType().getObjectType() == ObjectType.ObjectTypes.SYMMETRIC_KEY) {
            	
                KeyStoreServiceImpl kssi = new KeyStoreServiceImpl();
                KLMKeyStore keyStore = kssi.getKeyStoreByUuid(originalKey.getKeyStoreUuid());
                
                if (keyStore != null) {
                    authService.checkPermission(session, KLMOperation.KMIP_Rekey, new KMIPResourceObject(originalKey));

                    // Translate inputs
                    Link originalLink = originalKey.getLink();
                    // A key that already has a REPLACEMENT_OBJECT link was rekeyed before and is
                    // refused.
                    if (originalLink != null) {
                        iter = originalLink.getIterator();
                        while (iter.hasNext()) {
                            IndexedAttributeValue iav = (IndexedAttributeValue) iter.next();
                            Link.LinkValue lv = (Link.LinkValue) iav.getAVI();
                            if (lv.getLinkType() == LinkType.REPLACEMENT_OBJECT) {
                                debug.trace("klmapi", className, methodName, "bad input to rekey...object was already rekeyed");
                                throw new AuthorizationException();
                            }
                        }
                    }

                    debug.trace("klmapi", className, methodName, "Passed Link check");
                    
                    // Essentially we will build up a new key by merging attributes now
                    // two main sources are the original key and the new atrs
                    // rekey update all fields from above into the new reked key
                    rekeyMerge(newKey, originalKey);

                    Activation oldActivation = originalKey.getActivation();
                    // Only the four date attributes may be supplied; any other attribute fails
                    // with InvalidFieldException.
                    Attribute[] inputAttrs = util.combineTemplatesAttrs(nameIn, templateAtr).thisList.toArray(new Attribute[0]);
                    Date ad = null;
                    Activation activation = null;
                    Deactivation deactivation = null; 
                    ProcessStart processStart = null; 
                    ProtectStop protectStop = null;
                    
                    // Only the date attributes may be supplied for a rekey
                    for (int i = 0; i < inputAttrs.length; i++) {
                        if (inputAttrs[i] instanceof Activation) { // activation,
                            activation = (Activation) inputAttrs[i];
                        } else if (inputAttrs[i] instanceof Deactivation) { // deactivation
                            deactivation = (Deactivation) inputAttrs[i];
                        } else if (inputAttrs[i] instanceof ProcessStart) { // process
                            processStart = (ProcessStart) inputAttrs[i];
                        } else if (inputAttrs[i] instanceof ProtectStop) { // protect stop
                            protectStop = (ProtectStop) inputAttrs[i];
                        } else { // bad!
                            debug.trace("klmapi", className, methodName, "bad input...rekey with this illegal attribute..." + inputAttrs[i].getAttributeName());
                            throw new InvalidFieldException();
                        }
                    }
                    
                    ad = new Date();
                    long millis2 = ad.getTime();
                    newKey.setInitial(new Initial(ad));
                    newKey.setOriginalCreation(new OriginalCreation(ad));

                    // Use OFFSET to figure out the other attributes or use the
                    // provided values
                    if (offsetIn != null) {
                        // bad input - offset and other attributes
                        String message = "";
                        if (activation != null) {
                            message += (Attribute.Types.ACTIVATION_DATE + " ");
                        }
                        if (deactivation != null) {
                            message += (Attribute.Types.DEACTIVATION_DATE + " ");
                        }
                        if (processStart != null) {
                            message += (Attribute.Types.PROCESS_START_DATE + " ");
                        }
                        if (protectStop != null) {
                            message += (Attribute.Types.PROTECT_STOP_DATE + " ");
                        }
                        if (!"".equals(message)) {
                            debug.trace("klmapi", className, methodName, "bad input...rekey with offset AND these attributes..." + message);
                            throw new InvalidMessageException();
                        }

                        // offset
                        if (oldActivation == null) {
                            // bad input - ACTIVATION is needed if OFFSET is in
                            // use
                            debug.trace("klmapi", className, methodName, "bad input...rekey with offset, but original key did NOT have an ActivationDate");
                            throw new IllegalOperationException();
                        }

                        long oldActivationMillis = ((AttributeDate.AttributeDateValue) oldActivation.getValue())
                                .getDate().getTime();
                        long newActivationTime = millis2 + offsetIn.intValue(); // new
                                                                                // date

                        long deltaMillis = newActivationTime - oldActivationMillis;
                        activation = new Activation(new Date(newActivationTime));
                        newKey.setActivation(activation);

                        // for the other ADs, how far are they from their old??
                        // then we can add that same diff to the new AD
                        ProcessStart originalProcessStart = originalKey.getProcessStart();
                        if (originalProcessStart != null) {
                            Date originalProcessStartDate = ((AttributeDate.AttributeDateValue) originalProcessStart.getValue()).getDate();
                            long oldProcessStartTime = originalProcessStartDate.getTime();
                            long newProcessStartTime = oldProcessStartTime + deltaMillis;
                            processStart = new ProcessStart(new Date(newProcessStartTime));
                            newKey.setProcessStart(processStart);
                        }

                        ProtectStop originalProtectStop = originalKey.getProtectStop();
                        if (originalProtectStop != null) {
                            Date originalProtectStopDate = ((AttributeDate.AttributeDateValue) originalProtectStop.getValue()).getDate();
                            long oldProtectStopTime = originalProtectStopDate.getTime();
                            long newProtectStopTime = oldProtectStopTime + deltaMillis;
                            protectStop = new ProtectStop(new Date(newProtectStopTime));
                            newKey.setProtectStop(protectStop);
                        }

                        Deactivation originalDeactivation = originalKey.getDeactivation();
                        if (originalDeactivation != null) {
                            Date originalDeactivationDate = ((AttributeDate.AttributeDateValue) originalDeactivation.getValue()).getDate();
                            long oldDeactivationTime = originalDeactivationDate.getTime();
                            long newDeactivationTime = oldDeactivationTime + deltaMillis;
                            deactivation = new Deactivation(new Date(newDeactivationTime));
                            newKey.setDeactivation(deactivation);
                        }

                    }
                    else { 
	            		// Without an offset, each date is the supplied value or the original key's
	            		// value.
	            		if (activation == null) {
	            			activation = oldActivation;
	            		}
	            		newKey.setActivation(activation);
                    	
                    	if (deactivation == null) {
                    		deactivation = originalKey.getDeactivation();
                    	}
                    	newKey.setDeactivation(deactivation);
                    	
                    	if (processStart == null) {
                    		processStart = originalKey.getProcessStart();
                    	}
                    	newKey.setProcessStart(processStart);
              
                    	if (protectStop == null) {
                    		protectStop = originalKey.getProtectStop();
                    	}
                    	newKey.setProtectStop(protectStop);
                    }

                    // to proceed we need to set the new key with the following:
                    newKey.setUUID(UUIDFactory.getInstance().createUUID("KEY"));
                    newKey.setUniqueIdentifier(new UniqueIdentifier(newKey.getUUID()));

                    // if original KLMKey's keymaterial is null, don't regenerate keymaterial.
                    if (originalKey.getKeyMaterial() == null) {
                    	newKey.setKeyStoreUuid("NO_KEY_MATERIAL");
                    } else {
	                    // Generate new key material for the rekeyed key
	                    // instead of reusing the one from the original
	                    SecretKey rekeyedKeyMaterial = doGenBatchSecretKey(1, originalKey.getAlgorithm(), originalKey.getLength(), keyStore)[0];
	
	                    newKey.setKeyMaterial(rekeyedKeyMaterial);
	
	    				APIUtil.recordDigest(rekeyedKeyMaterial, null, newKey, allClientAtrs, keyStore);

	                    String alias = chooseAnAlias(null, session, keyStore);
	                    newKey.setAlias(alias);
	                    debug.trace("klmapi", className, methodName, "key with uuid= " + newKey.getUUID()+ " will have alias = " + newKey.getAlias());
                    }
                    
                    // update original Key and add replacement link and save in database
                    // will also add link for parent key (newKey)
                    ret = kmipStore.reKey(new KLMKey[] { originalKey, newKey }, offloaded);
                    debug.trace("klmapi", className, methodName, "key with uuid= " + originalKey.getUUID()  + " rekeyed with uuid= " + newKey.getUUID());
                }
                else {
                    debug.trace("klmapi", className, methodName, "couldn't find a keystore reference in the input KLMKey");
                    throw new KLMException("CTGKM0558E", new Object[] {keyStore});
                }
            }
            else {
                debug.trace("klmapi", className, methodName, "bad input to rekey...object isn't a SYMMETRIC_KEY");
                throw new AuthorizationException();
            }

        } catch (KLMException e) {
            debug.trace("klmapi", className, methodName, e);
            if (e instanceof KMIPException) 
            	throw (KMIPException)e;
            else if (e instanceof KLMAuthorizationException) {
            	KLMAuthorizationException e2 = (KLMAuthorizationException)e;
            	throw new AuthorizationException(e2.getMessageID(), e2.getTokens());
            }
            else if (e instanceof DuplicateNameException) {
            	throw new InvalidFieldException(e.getMessageID(), e.getTokens());
            }
            else if (e instanceof TooManyValuesException) {
            	throw new com.ibm.tklm.common.exception.kmip.TooManyValuesException(e.getMessageID(), e.getTokens());
            }
            else {
            	throw new GeneralFailureException(e.getMessageID(), e.getTokens());
            }
        } finally {
            // Release back up restore read lock
            debug.trace("KLMLOCKS", className, "rekey", "release backupRestoreReadLock lock");
            KLMLock.backupRestoreReadLock.unlock();
        }

        debug.exit("klmapi", className, methodName);
        return ret;
    }
    
    /**
     * Builds a minimal update object carrying the rekeyed key's link, usage limits when present,
     * UUID and version.
     */
    private KLMKey rekeyUpdate(KLMKey rekeyed) {
    	KLMKey retVal = new KLMKey();
    	retVal.addLink(rekeyed.getLink());
    	
    	// reinsert the usage limits object if not null else skip it
    	UsageLimits usageLimits = rekeyed.getUsageLimits();
        if (usageLimits != null) {
        	retVal.setUsageLimits(usageLimits);
        }
        
    	// unique id for the UPDATED parent after a rekey
    	retVal.setUUID(rekeyed.getUUID());
    	retVal.setVersion(rekeyed.getVersion());
    	return retVal;
    }
    
    /**
     * 
     * @param destination keys in this param get merged with the keys of the source param
     * @param source input which could be of object types PublicKey, PrivateKey or SecretKey
     */
    private void rekeyMerge(KLMKey destination, KLMKey source) {

    	// Simple strings, etc. Basically the easy / simple attributes
        destination.setUsageMask(source.getUsageMask());
        // Copies usage, algorithm, length, type, information, customs, groups, parameters, owner,
        // password, fresh flag and key store lists. Dates, UUID, alias and material are not
        // copied, because rekey sets them itself.
        destination.setAlgorithm(source.getAlgorithm());
        destination.setLength(source.getLength());
        destination.setObjectType(source.getObjectType());

        // complex attrs
        ApplicationSpecificInformation af = source.getApplicationSpecificInformation();
        if (af != null) {
            destination.addApplicationSpecificInformation(af);
        }

        HashMap<String, Custom> customs = source.getCustoms();
        if (customs != null) {
            Iterator<Custom> cs = customs.values().iterator();
            while (cs.hasNext()) {
                destination.addCustom(cs.next());
            }
        }

        ObjectGroup og = source.getObjectGroups();
        if (og != null) {
            destination.addObjectGroup(og);
        }

        Parameters p = source.getParameters();
        if (p != null) {
            destination.addParameters(p);
        }

        // misc extra KLMKey fields
        destination.setOwner(source.getOwner());
        Collection keyGroupIDs = source.getKeyGroupIDs();
        if (keyGroupIDs != null) {
            destination.setKeyGroupIDs(keyGroupIDs);
        }
        destination.setPassword(source.getPassword());
        destination.setFresh(source.getFreshYesNo());
        destination.setKeyStoreNames(source.getKeyStoreNames());
        destination.setKeyStoreUuids(source.getKeyStoreUuids());
    }
    
    /**
     * Picks a free alias in the key store. The first value of name is used when not taken;
     * otherwise generated aliases are drawn from the session until one is free. Each collision is
     * audited through createDNEAndAudit.
     */
    private String chooseAnAlias(Name name, KLMUserSession klmus, KLMKeyStore keyStore) throws KLMException {
        String methodName = "chooseAnAlias";
        String candidateAlias = null;
        DuplicateNameException dne = null;
        int attempt = 1;
        if (name != null) {
            Iterator iter = name.getIterator();
            IndexedAttributeValue iav = (IndexedAttributeValue) iter.next();
            Name.NameValue nv = (Name.NameValue) iav.getAVI();
            String nameValue = nv.getName();
            candidateAlias = nameValue;
            //See if the alias is in use now
            KLMKey[] keys = store.lookupKeyByAlias(candidateAlias, keyStore.getKeyStoreName());
            boolean isDupNameUsed = (keys != null && keys.length > 0);
            if (isDupNameUsed) {
            	debug.trace("klmapi", className, methodName, "alias from Name "+candidateAlias+" in use already");
                dne = createDNEAndAudit(candidateAlias, keyStore);
                candidateAlias = null;
            }
            // Good - let the alias be the name unless we exit the loop and this is null
        }

        // If a good alias was not found from the Name, keep trying random aliases until one is free
        while (candidateAlias == null) {
            candidateAlias = AliasHelper.klmUserSessionToKeyAlias(klmus, null);
            KLMKey[] keys = store.lookupKeyByAlias(candidateAlias, keyStore.getKeyStoreName());
            boolean isAliasInUse = (keys != null && keys.length > 0);
            if (isAliasInUse) {
            	debug.trace("klmapi", className, methodName, "random alias "+candidateAlias+" in use already");
                DuplicateNameException dneTryAgain = createDNEAndAudit(candidateAlias, keyStore);
                if (dne == null) {
                    dne = dneTryAgain;
                }
                candidateAlias = null; // try again
            } else {
                break; // out of this while loop
            }
        }

        if (candidateAlias == null) { 
            // must have failed
            throw new InvalidFieldException(dne.getMessageID(), dne.getTokens());
        }

        // alias is good to go...
        return candidateAlias;
    }
    
    /**
     * Builds a duplicate-name exception for the alias, with the CTGKM0733I text as object type,
     * and records a failed addKeyStoreEntry audit for it.
     */
    private DuplicateNameException createDNEAndAudit(String alias, KLMKeyStore keystore) {
        DuplicateNameException d = new DuplicateNameException();
        d.setObjectName(alias);
        KLMException e = new KLMException("CTGKM0733I");
        d.setObjectType(e.getLocalizedMessage());

        APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", alias, keystore.getKeyStoreName(), d);
        return d;
    }
    
    /**
     * Records the last backup date as release.date. A null session skips the Key_Release check,
     * and no backup date fails with CTGKM1307E.
     */
    @Override
    public void releaseKeys(KLMUserSession klmus) throws KLMException
    {
    	debug.entry("klmapi",className, "releaseKeys(KLMUserSession)" );
    	if (klmus != null) {
    		debug.trace("klmapi",className, "releaseKeys(KLMUserSession)" ,"Cheking if the user is permitted to do the operation of the ReleaseKeys.");
    		authService.checkPermission(klmus, KLMOperation.Key_Release, null);
    	}
    	debug.trace("klmapi",className, "releaseKeys(KLMUserSession)" ,"Release the keys.");
    	Date lastBackUpDate = store.getLastBackupDate();
    	if (lastBackUpDate != null) {
    		debug.trace("klmapi",className, "releaseKeys(KLMUserSession)" ,"Set the release date.");
    		ConfigServiceImpl csi = new ConfigServiceImpl();
    		csi.updateConfig("release.date", lastBackUpDate);
    	} else {
    		debug.exit("klmapi",className, "releaseKeys(KLMUserSession)");
    		throw new KLMException("CTGKM1307E");
    	}
        debug.exit("klmapi",className, "releaseKeys(KLMUserSession)");
    }
    
    /**
     * Lists keys of a key store by alias pattern, state, type and device types, skipping
     * numberToSkip and returning at most maxReturned. No accessible type returns null, and
     * maxReturned 0 returns an empty list.
     */
    @Override
    public java.util.List getKeysInStore(KLMUserSession klmus, String keyAliasPattern, String keyTypeIn, Integer keyStateIn, 
    		String keyStoreNameIn, int numberToSkip, int maxReturned, String clientVisibleDeviceTypeName) throws KLMException
    {
    	String methodName = "getKeysInStore";
    	
    	debug.entry("klmapi",className, methodName+" key type=" + keyTypeIn + ", key state=" + keyStateIn
    			+ ", prefix=" + keyStoreNameIn + "offSet=" + numberToSkip + "numOfKeys=" + maxReturned 
    			+ " device type=" + clientVisibleDeviceTypeName);
    	int[] kmipStates = null;
    	if (keyStateIn != null && keyStateIn > -1) {
    		kmipStates = new int[1];
    		kmipStates[0] = keyStateIn;
    	}
    	String[] klmObjectTypes = null;
    	Collection<String> accessibleDeviceTypes = new ArrayList<String>();
    	if (clientVisibleDeviceTypeName != null) {
    		KLMDeviceType klmDeviceType = new KLMDeviceType();
    		klmDeviceType.setName(clientVisibleDeviceTypeName);
    		KLMDeviceTypeObject deviceTypeObject = new KLMDeviceTypeObject(klmDeviceType);
    		authService.checkPermission(klmus, KLMOperation.Key_List, deviceTypeObject);
    		accessibleDeviceTypes.add(clientVisibleDeviceTypeName);
    	}
    	else {
    		Collection<KLMDeviceTypeObject> accessibleDeviceTypeObjects = authService.getAccessibleResources(klmus, KLMOperation.Key_List);
    		if (accessibleDeviceTypeObjects == null || accessibleDeviceTypeObjects.isEmpty()) {
    			return null;
    		}
    		else {
    			for(KLMDeviceTypeObject o : accessibleDeviceTypeObjects)
    				accessibleDeviceTypes.add(o.getDeviceType().getName());
    		}
    	}
		
    	if (maxReturned == 0) {
    		return new ArrayList(0);
    	}
    	
    	if (keyTypeIn != null) {
    		if (keyTypeIn.equalsIgnoreCase("secretkey")) {
    			klmObjectTypes = new String[1];
    			klmObjectTypes[0] = ObjectType.ObjectTypes.SYMMETRIC_KEY.name();
    		}
    		else if (keyTypeIn.equalsIgnoreCase("privatekey")) {
    			klmObjectTypes = new String[1];
    			klmObjectTypes[0] = ObjectType.ObjectTypes.PRIVATE_KEY.name();
    		}
    		else {
    			throw new KLMException("CTGKM0742E", new Object[] {keyTypeIn});
    		}
    	}
    	List keys;
    	
    	//Convert accessible device type names to deviceTypeList
        Collection deviceTypeList = APIUtil.getDeviceTypeList(accessibleDeviceTypes);
        debug.trace("klmapi", className, "getKeysInStore(KLMUserSession, String, String, String, String, String)", "accessible keys' device types are" + deviceTypeList);
        String[] accessibleDeviceType = (String[])deviceTypeList.toArray(new String[0]);

    	keys = store.searchKeysInKeyStoreUsingAliasPattern(keyAliasPattern, keyStoreNameIn, kmipStates, klmObjectTypes, numberToSkip, maxReturned, accessibleDeviceType);
    	
    	debug.exit("klmapi",className, methodName);
    	return keys;
    }

	/*
	 * Key listing and key search operations, which check permissions for the
	 * caller, resolve the accessible device types and query the key store.
	 */

	

    @Override
    public List getKeysInStore(KLMUserSession session, String keyAlias, String keyType, Integer keyState, String label, int iStartIndex,
            int iMaxReturn, String deviceTypeName, String sortField, boolean ascendingOrder, CountHolder total)
            throws KLMException {
    	
        // Paged and sorted listing. Permission resolution and filters match the other
        // getKeysInStore variants, and total receives the full match count from the store.
        debug.entry("klmapi", className, "getKeysInStore key type=" + keyType + ", key state=" + keyState + ", prefix="
                + label + "offSet=" + iStartIndex + "numOfKeys=" + iMaxReturn + " device type=" + deviceTypeName);
        int[] dbKeyState = null;
        if (keyState != null && keyState.intValue() > -1) {
            dbKeyState = new int[1];
            dbKeyState[0] = keyState;
        }
        String[] objectType = null;

        Collection keyDeviceTypes = new ArrayList();
        if (deviceTypeName != null) {
            KLMDeviceType type = new KLMDeviceType();
            type.setName(deviceTypeName);
            KLMDeviceTypeObject deviceTypeObject = new KLMDeviceTypeObject(type);
            authService.checkPermission(session, KLMOperation.Key_List, deviceTypeObject);
            keyDeviceTypes.add(deviceTypeName);

        }
        else {

            Collection resourcesCol = authService.getAccessibleResources(session, KLMOperation.Key_List);
            if ((resourcesCol == null) || resourcesCol.isEmpty()) {
                return null;
            }

            KLMDeviceTypeObject deviceTypeObject = null;
            Iterator iter = resourcesCol.iterator();
            while (iter.hasNext()) {
                deviceTypeObject = (KLMDeviceTypeObject) iter.next();
                KLMDeviceType deviceType = deviceTypeObject.getDeviceType();
                keyDeviceTypes.add(deviceType.getName());
            }
        }

        if (iMaxReturn == 0) {
            return new ArrayList(0);
        }

        if (keyType != null) {
            if (keyType.equalsIgnoreCase("secretkey")) {
                objectType = new String[1];
                objectType[0] = ObjectType.ObjectTypes.SYMMETRIC_KEY.name();
            } else if (keyType.equalsIgnoreCase("privatekey")) {
                objectType = new String[1];
                objectType[0] = ObjectType.ObjectTypes.PRIVATE_KEY.name();
            } else {
                throw new KLMException("CTGKM0742E", new Object[] { keyType });
            }
        }

        Collection keyDeviceTypeIds = APIUtil.getDeviceTypeList(keyDeviceTypes);

        debug.trace("klmapi", className, "getKeysInStore(KLMUserSession, String, String, String, String, String)",
                "accessible keys' device types are" + keyDeviceTypeIds);
        String[] keyDeviceTypesArray = (String[]) keyDeviceTypeIds.toArray(new String[] {});
        List keys = store.searchKeysInKeyStoreUsingAliasPattern(keyAlias, label, dbKeyState, objectType, iStartIndex,
                iMaxReturn, keyDeviceTypesArray, sortField, ascendingOrder, total);

        debug.exit("klmapi", className, "getKeysInStore");
        return keys;
    }

    @Override
    public Collection searchKeys(KLMUserSession session, KLMKey key, int iStartIndex, int iMaxReturn) throws KLMException {
        debug.entry("klmapi", className, "searchKeys(KLMUserSession, KLMKey) " + key);

        // Three cases. A first type of -1 is replaced by [-1] plus every accessible type. An
        // explicit list checks the key's own type and each listed one. No list uses every
        // accessible type. No accessible type returns null.
        int deviceTypeId = key.getDeviceType();
        List deviceTypes = key.getDeviceTypes();
        if ((deviceTypes != null) && (!deviceTypes.isEmpty())) {
            Integer deviceInt = (Integer) deviceTypes.iterator().next();
            if (deviceInt.intValue() == -1) {
                Collection resourcesCol = authService.getAccessibleResources(session, KLMOperation.Key_List);

                if ((resourcesCol == null) || resourcesCol.isEmpty()) {
                    return null;
                }

                debug.trace("klmapi", className, "searchKeys", "accessible resources:");
                deviceTypes = new ArrayList();
                deviceTypes.add(deviceInt);
                KLMDeviceTypeObject deviceTypeObject = null;
                Iterator iter = resourcesCol.iterator();
                while (iter.hasNext()) {
                    deviceTypeObject = (KLMDeviceTypeObject) iter.next();
                    KLMDeviceType deviceType = deviceTypeObject.getDeviceType();
                    debug.trace("klmapi", className, "searchKeys", deviceType.toString());

                    deviceTypes.add(deviceType.getInstanceId());
                }
            }

            else {
                checkKeyListPermission(session, deviceTypeId);
                Iterator iter = deviceTypes.iterator();
                while (iter.hasNext()) {
                    checkKeyListPermission(session, ((Integer) iter.next()).intValue());
                }
            }
        } else {
            Collection resourcesCol = authService.getAccessibleResources(session, KLMOperation.Key_List);

            if ((resourcesCol == null) || resourcesCol.isEmpty()) {
                return null;
            }

            debug.trace("klmapi", className, "searchKeys", "accessible resources:");
            KLMDeviceTypeObject deviceTypeObject = null;
            Iterator iter = resourcesCol.iterator();
            while (iter.hasNext()) {
                deviceTypeObject = (KLMDeviceTypeObject) iter.next();
                KLMDeviceType deviceType = deviceTypeObject.getDeviceType();
                debug.trace("klmapi", className, "searchKeys", deviceType.toString());

                if (deviceTypes == null) {
                    deviceTypes = new ArrayList();
                }
                deviceTypes.add(deviceType.getInstanceId());
            }
        }

        key.setDeviceTypes(APIUtil.getDeviceTypeIntList(deviceTypes));

        Collection keys = null;
        try {
            keys = store.searchKeysMeta(key, iStartIndex, iMaxReturn);
        } catch (com.ibm.tklm.common.exception.db.dao.TklmDataStoreException e) {
            debug.trace("klmapi", className, "searchKeys(KLMUserSession, KLMKey)", e);
            throw e;
        }

        debug.exit("klmapi", className, "searchKeys(KLMUserSession, KLMKey)");
        return keys;
    }

    /**
     * Throws when the caller lacks Key_List on the device type id.
     */
    private void checkKeyListPermission(KLMUserSession session, int deviceTypeId) throws KLMException {
        KLMDeviceType deviceType = new KLMDeviceType();
        deviceType.setInstanceId(deviceTypeId);
        KLMDeviceTypeObject deviceTypeObject = new KLMDeviceTypeObject(deviceType);
        authService.checkPermission(session, KLMOperation.Key_List, deviceTypeObject);
    }
}
