package com.ibm.tklm.server.api.spi.impl;

import com.ibm.security.util.DerInputStream;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.KLMLockException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMKeyTemplate;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.enums.AlgorithmType;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.spi.KeyOperationServiceSpi;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import com.ibm.tklm.server.db.ejb.KMIPDataStoreLocal;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

public class KeyOperationServiceImpl
        extends KeyOperationServiceSpi {

    private DataStoreLocal store = null;
    private KMIPDataStoreLocal kmipStore = null;
    private static String className = KeyOperationServiceImpl.class.getName();
    private static KMSDebug debug = APIUtil.getDebug();
    private AuthorizationService authService = null;

    /**
     * Reads an import file of consecutive records and decrypts each secret key with decryptingKey.
     * Each record is a 4-byte big-endian length followed by that many bytes. The first of those
     * bytes must equal getDerTag(), and the rest holds the alias, the algorithm name and the
     * encrypted key as DER values. Returns a map from alias, as spelled in the file, to the
     * decrypted key.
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
            DataLength = certFin.available();
            // A zero-length file is reported as CTGKM0414E rather than as a read error.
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
        }

        int index = 0;
        try {
            // Reading a length or body past the end of the buffer throws
            // IndexOutOfBoundsException, which the generic catch reports as CTGKM0588E.
            while (index < DataLength) {
                //length
                byte[] bLen = new byte[4];
                System.arraycopy(buffer, index, bLen, 0, 4);
                index = index + 4;
                // A negative length, from a first byte of 0x80 or more, makes the allocation below
                // throw. That is also reported as CTGKM0588E.
                int iLen = toIntFromByte4(bLen);

                byte[] derArray = null;
                if (iLen < 4096)
                    derArray = new byte[iLen];
                else {
                    // OutOfMemoryError is an Error and the catch of Exception below does not see
                    // it. A large declared length is therefore caught here and mapped to the same
                    // error code.
                    try {
                        derArray = new byte[iLen];
                    } catch (OutOfMemoryError oome) {
                        debug.trace("klmapi", className, "getSecretKey", oome);
                        throw new KLMException("CTGKM0588E", new Object[]{importFile});
                    }
                }
                System.arraycopy(buffer, index, derArray, 0, iLen);

                index = index + iLen;

                if (getDerTag() != derArray[0])
                    throw new Exception("import file are corrupted");

                // Skips the tag byte checked above and parses only the remaining iLen-1 bytes. The
                // field order is alias, algorithm, then key.
                DerInputStream dis = new DerInputStream(derArray, 1, iLen-1);
                String certAlias = dis.getGeneralString();

                String keyAlgorithm = dis.getGeneralString();
                debug.trace("klmapi", className, "getSecretKey", "Get the secret key alias " + certAlias
                        + ", secret key alg " + keyAlgorithm);

                byte[] encodedKey = dis.getOctetString();

                Crypto crypto = new Crypto(keyStore);
                // Every record is decrypted before its alias is compared, so a failing record
                // aborts the whole import even when keyId names a later one.
                SecretKey secKey = crypto.decryptSecretKey(encodedKey, keyAlgorithm, decryptingKey);

                // With keyId set, only the first alias that matches ignoring case is kept, and the
                // scan stops there. If nothing matches, the map is empty. With keyId null, every
                // record is kept, and a repeated alias keeps the last key read.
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
            // Rethrown unchanged so the code from the failing call survives instead of being
            // replaced by CTGKM0588E.
            throw ae;
        } catch (Exception e) {
            debug.trace("klmapi", className, "getSecretKey", e);
            throw new KLMException("CTGKM0588E", new Object[]{importFile});
        }
        debug.exit("klmapi", className, "getSecretKey");
        return keyList;
    }

    /**
     * Big-endian decode: bytes 00 00 01 02 give 258. b[0] is not masked, so its sign carries into
     * the result.
     */
    private final int toIntFromByte4(byte[] b) {
        return (((int) b[0]) << 24) | (((int) b[1] & 0xff) << 16) |
                (((int) b[2] & 0xff) << 8) | ((int) b[3] & 0xff);
    }

    /**
     * Stores secretKey as symmetric key metadata under aliasName, or under certId when aliasName
     * is null. Returns 0 when the key was created, 1 when a key or certificate in this key store
     * already uses the alias, and 2 on any lookup, template or store failure.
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
                // The template is chosen ignoring case. Any algorithm other than AES or DESede
                // reuses the DESede template with its algorithm and key type overridden, for
                // example "XYZ" and "XYZKey".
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

            // This mapping is case-sensitive: only "DESede" exactly becomes TRIPLE_DES, and names
            // starting with "EC" become ECDSA. Any other name is stored as given.
            String algorithm = secretKey.getAlgorithm();
            if(algorithm.equals("DESede")) {
                algorithm = AlgorithmType.TRIPLE_DES.name();
            } else if(algorithm.startsWith("EC")) {
                algorithm = AlgorithmType.ECDSA.name();
            }

            keyMetadata.setAlgorithm(algorithm);
            keyMetadata.setType(ObjectType.ObjectTypes.SYMMETRIC_KEY.name());
            // Length is in bits: a 32-byte encoded key gives 256.
            keyMetadata.setLength(secretKey.getEncoded().length * 8);

            keyMetadata.setAlias(certAlias);
            Name name = new Name(new Name.NameValue(Name.NameType.TEXT, certAlias));
            keyMetadata.addName(name);
            keyMetadata.setKeyStoreName(keyStore.getKeyStoreName());
            keyMetadata.setKeyStoreUuid(keyStore.getKeyStoreUuid());

            keyMetadata.setKeyFormat(KeyFormat.RAW);

            Crypto crypto = new Crypto(keyStore);
            String hashValue = crypto.calculateHashValue(secretKey);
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
     * Same contract and return codes as the overload without deviceType. It also records the
     * device type, sets the key material, and creates the key under the backup/restore read lock
     * and the key/cert write lock.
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

            // -1 marks "no device type", and the key is then stored without one. An unknown device
            // type name returns 2 before anything is written.
            int deviceTypeId = -1;
            try {
                if (deviceType != null) {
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
                // Uses the mapped algorithm name, such as TRIPLE_DES, not the key's own algorithm.
                // If the factory rejects it, the metadata is stored without key material.
                SecretKeyFactory secKeyFact = SecretKeyFactory.getInstance(algorithm);
                SecretKey key = secKeyFact.generateSecret(new SecretKeySpec(secretKey.getEncoded(), algorithm));
                keyMetadata.setKeyMaterial(key);
            } catch (InvalidKeySpecException ie) {
                ie.printStackTrace();
            } catch (NoSuchAlgorithmException ne) {
                ne.printStackTrace();
            }

            keyMetadata.setKeyFormat(KeyFormat.RAW);
            if (deviceTypeId != -1)
                keyMetadata.setDeviceType(deviceTypeId);

            Crypto crypto = new Crypto(keyStore);
            String hashValue = crypto.calculateHashValue(secretKey);
            keyMetadata.setHashValue(hashValue);
            APIUtil.recordDigest(secretKey, null, keyMetadata, null, keyStore);

            try {
                debug.trace("KLMLOCKS", className, "internalImportSecretKey", "acquire backupRestoreReadLock and keyCertWriteLock");
                // Both locks are taken together before the write. If either cannot be taken, 2 is
                // returned and nothing is created.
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
                // Released in the reverse of acquisition order, in finally, so a store failure
                // cannot leave the locks held.
                KLMLock.unlock(new KLMLock[]{KLMLock.keyCertWriteLock, KLMLock.backupRestoreReadLock});
            }
        }
        debug.exit("klmapi", className, "internalImportSecretKey");
        return ret;
    }

    /**
     * Removes the key from every group listed in its group IDs. If the key is a group's last
     * active member, the group is also updated, carrying the version that was read.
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
                    // The last-active marker is cleared when that member is first in the group's
                    // list or the group has only one member. Otherwise the same value is written
                    // back.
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
                // The membership row is deleted before the group's last-active marker is updated.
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
     * Returns the DESede defaults template only when zOSCompatibility is "true", ignoring case. A
     * missing or any other value gives the AES defaults template.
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

    @Override
    public int getKeyCountInGroup(KLMUserSession session, String uuid, String prefix) throws KLMException {
        debug.entry("klmapi", className, "getKeyCountInGroup");

        // Permission is checked against the device type of the group itself, so the caller needs
        // Key_List on that type before anything is counted.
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

    @Override
    public int getKeyCountInStore(KLMUserSession session, String keyStoreName, String keyType, Integer keyState, String prefix, String deviceType)
            throws KLMException {
        debug.entry("klmapi", className, "getKeyCountInStore(KLMUserSession, String, String, String, String, String"
                + ", key type=" + keyType + ", key state="
                + keyState + ", prefix=" + prefix + ", device type=" + deviceType
        );
        // With an explicit device type, permission for that type alone is checked. Without one,
        // the count covers every device type the session may list keys for.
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
                // A session with no accessible device types gets 0 without querying the store.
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
        // A null or negative key state means no state filter.
        if (keyState != null && keyState.intValue() > -1) {
            keyStates = new int[1];
            keyStates[0] = keyState.intValue();
        }

        String[] keyTypes = null;
        // A null key type means no type filter. Only "secretkey" and "privatekey", matched
        // ignoring case, are accepted; anything else fails with CTGKM0742E.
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
        String[] deviceTypeArray = (String[]) APIUtil.getDeviceTypeList(deviceTypeColl).toArray(new String[0]);
        int keyCount = store.getKeyCountInKeyStore(keyStoreName, prefix, keyStates, keyTypes, deviceTypeArray);

        debug.exit("klmapi", className, "getKeyCountInStore(KLMUserSession, String, String, String, String, String)");

        return keyCount;
    }

}
