package com.ibm.tklm.server.api.spi.impl;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.KLMLockException;
import com.ibm.tklm.common.exception.db.dao.DuplicateKeyException;
import com.ibm.tklm.common.exception.db.dao.DuplicateNameException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.KeyGroupGenStatus;
import com.ibm.tklm.common.vobjects.KeyOpStatus;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.spi.KeyOperationServiceSpi;
import com.ibm.tklm.server.db.daokmip.KmipEntityInterface;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import com.ibm.tklm.server.db.ejb.KMIPDataStoreLocal;
import java.math.BigInteger;
import java.security.Key;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.crypto.SecretKey;

/**
 * Implementation of the key operation service API
 *
 */
public class KeyOperationServiceImpl extends KeyOperationServiceSpi
{
    private DataStoreLocal store = null;
    private KMIPDataStoreLocal kmipStore = null;
    private static String className = KeyOperationServiceImpl.class.getName();
    private static KMSDebug debug = APIUtil.getDebug();

    private static PropertyResource pr =
            new PropertyResource("com.ibm.tklm.messages.");

    private AuthorizationService authService = null;

    /**
     * Generates numKeys secret keys for the device type and stores them, adding each one to the
     * group when groupUuid is given. No permission is checked here, so callers check Group_Create
     * or Key_Create first. Input errors found before any key is stored are audited under
     * addKeyStoreEntry and then thrown.
     */
    private KeyOpStatus generateKeys(String deviceType, String groupUuid,
                                     String aliasPrefix, int numKeys,
                                     KLMKeyStore requestedStore)
            throws KLMException
    {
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
        
        // This runs before the alias prefix checks, so an unusable device type is reported before
        // a bad prefix.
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
            // The accepted range is 1 to 9999 inclusive. A count of 0, a negative count or 10000
            // is refused before the store is touched.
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
        // This stays null when no stored key uses the prefix.
        BigInteger lastSerial = null;

        // The serial is read as hex from everything after the first five characters of the stored
        // alias. substring throws if the alias is shorter than five characters, and new BigInteger
        // throws NumberFormatException if that tail is not hex. A tail of "1f" gives lastSerial
        // 31.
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
        // Every key in the batch is generated with the algorithm and length of the first
        // constructed key. The loop below reads secretKeys[j] for each klmKeys[j], so the batch
        // must return at least as many secret keys as there are aliases.
        KLMKey[] klmKeys = constructKLMKeys(aliases, keyStore,
                                            type.getInstanceId());

        // generate secret keys in one batch call
        SecretKey[] secretKeys =
            doGenBatchSecretKey(numKeys, klmKeys[0].getAlgorithm(),
                                klmKeys[0].getLength(), keyStore);

        debug.trace("klmapi",  className,  "generateKeys",
                    "num of  klm keys: " + klmKeys.length +
                    ", num of secret keys: " + secretKeys.length);
   
        Crypto crypto = new Crypto(keyStore);
         // This holds at most the target group's uuid, and the same list instance is set on every
         // key.
         ArrayList groupIds = new ArrayList();

        if (groupUuid != null)
        {
            groupIds.add(groupUuid);
        }

        // set the key material and hash value in the klm key object
        for (int j = 0; j < klmKeys.length; j++)
        {
            klmKeys[j].setKeyMaterial(secretKeys[j]);

            String hash =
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

        // Locks are taken only after the key material exists, so generation runs without them.
        // With a group, backupRestoreReadLock is taken before groupReadLock, and the finally block
        // releases them in reverse order. The lock calls sit outside the try, so a lock failure
        // throws without reaching the unlock calls.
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
   
                // A uuid that matches no group is not an error here. The device type and count
                // checks are skipped, and the keys are still stored with that uuid.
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

                    // The limit falls back to 12 when numberOfKeys is unset or below 1. A
                    // non-numeric value makes parseInt throw NumberFormatException.
                    Integer maxKeys = 12;

                    if (configEntry != null)
                    {
                        maxKeys = Integer.parseInt(configEntry);

                        if (maxKeys == null || maxKeys < 1)
                        {
                            maxKeys = 12;
                        }
                    }

                    // The cap applies only to the DS5K base family and is the smaller of maxKeys
                    // and 100. With numberOfKeys unset the cap is 12; with numberOfKeys set to 200
                    // the cap is 100.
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

            // genKeys runs while the read locks are held and takes keyCertWriteLock once per key.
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
        // Only Group_Create is checked. The five-argument generateKeys called below does no
        // Key_Create check.
        authService.checkPermission(session, KLMOperation.Group_Create, object);
        // Create the group
        GroupServiceImpl groupService = new GroupServiceImpl();
        KLMKeyGroup keyGroup = new KLMKeyGroup();
        keyGroup.setGroupName(groupName);
        keyGroup.setDeviceType(type.getInstanceId());

        // The group is created before any lock is taken, so every later failure path tries to
        // delete it again before rethrowing.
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

        // If the locks cannot be taken, the new group is looked up and deleted. Errors from the
        // lookup or the delete are only traced, so the original KLMLockException reaches the
        // caller.
        try
        {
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
                // The group is read back to get the uuid it was given at creation.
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
                // This is called while both read locks are held, and generateKeys takes the same
                // two locks again before storing keys.
                keyStatus = generateKeys(deviceType, group.getUuid(),
                                         aliasPrefix, numKeys, keyStore);
            }
            catch (KLMException e)
            {
                // Any exception from generateKeys removes the new group, including a device type
                // mismatch or a DS5K count over the cap. A failed delete is only traced, so the
                // original error is the one thrown.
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

        // This runs after the locks are released. Only recorded exceptions lead to the empty-group
        // check. Duplicated aliases are not recorded as exceptions, so a run where every alias was
        // a duplicate keeps the group and reports status 1.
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
        // The group returned by getGroup must be a KLMKeyGroup, or this cast throws
        // ClassCastException.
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
        // Permission is checked against the device type only, after validateSecretKeyUsage has
        // accepted it. The group uuid plays no part in the check.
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
        debug.entry("klmapi",  className,  "genKeys");
        KeyOpStatus result = new KeyOpStatus();

        // keyCertWriteLock is taken and released once for each key, not held across the whole
        // batch. The finally block releases it on success, on continue and on rethrow. A failure
        // from tryLock escapes the loop, and the status gathered so far is lost.
        for (int i = 0; i < keys.length; i++)
        {            
            debug.trace("KLMLOCKS",  className,  "genKeys",  "acquire keyCertWriteLock");
            KLMLock.keyCertWriteLock.tryLock();

            try
            {
                keys[i].setKeyStoreUuid(keyStore.getKeyStoreUuid());
                debug.trace("klmapi",  className,  "genKeys",  "Set key meta data for klmkey="
                            + keys[i]);

                // A key without a name gets a text name equal to its alias.
                if(keys[i].getNames() == null)
                {
                     // Only a null name list gets this default; an empty list is left as it is.
                     Name n = new Name(new Name.NameValue(Name.NameType.TEXT, keys[i].getAlias()));
                     keys[i].addName(n);
                }
                Key keyMaterial = keys[i].getKeyMaterial();
                // The format is set to RAW before recordDigest reads the key. A key without
                // material is stored with no digest recorded.
                keys[i].setKeyFormat(KeyFormat.RAW);
                if(keyMaterial != null)
                    APIUtil.recordDigest(keyMaterial, null, keys[i], null, keyStore);
                KLMKey genKey = kmipStore.createKey(keys[i]);
                String newKeyUuid = genKey.getUUID () ;
                debug.trace("klmapi",  className,  "genKeys",  "returned generated key's uuid="
                            + newKeyUuid);
                // Group membership is a separate store call made after createKey. A
                // TklmDataStoreException from it is handled like a create failure, even though the
                // key already exists.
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
                // Duplicates are recorded and skipped with no failure audit and no exception added
                // to the status.
                if (e instanceof DuplicateKeyException ||
                    e instanceof DuplicateNameException)
                {
                    debug.trace("klmapi",  className,  "genKeys", 
                                "The exception is DuplicateNameException or DuplicateKeyException");
                    result.addDuplicatedAlias(keys[i].getAlias());
                    continue;
                }

                // For a single-key request, other data store errors are audited and rethrown. In a
                // batch they are recorded, audited and added as exceptions, and the loop moves on
                // to the next key.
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

            // This is reached only when the try block completed. Both continue paths skip the
            // success audit and the successful alias.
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

        // A key that was not found skips the permission check and is returned as null.
        if (result != null)
        {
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

            if (result != null && !result.isEmpty())
            {
                // Check the permission
                ArrayList temp = new ArrayList();
                // Keys the session may not see are dropped. If none remain, the last
                // KLMAuthorizationException caught is thrown.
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

            // This list grows with each accessible resource, and the search runs again on every
            // pass. Each search covers all device types seen so far, and its results are appended
            // to result.
            List deviceTypes = new ArrayList();

            for (Iterator i = resources.iterator(); i.hasNext(); )
            {
                KLMDeviceTypeObject obj = (KLMDeviceTypeObject) i.next();
                deviceTypes.add(obj.getDeviceType().getInstanceId());

                key.setDeviceTypes(deviceTypes);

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
            // A null or empty list, or -1 as the first entry, means every device type the session
            // may list keys for. When -1 was given it stays in the list, and the accessible ids
            // are appended after it, directly onto the list returned by getDeviceTypes.
            Collection resources =
                authService.getAccessibleResources(session,
                    KLMOperation.Key_List);

            if (resources == null || resources.isEmpty())
            {
                // When no device type is accessible the result is null, not an empty collection.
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
            type.setInstanceId(deviceType);

            KLMDeviceTypeObject deviceTypeObject =
                new KLMDeviceTypeObject(type);
            // klmKey's own device type and every listed device type must pass. The first one
            // refused throws, and nothing is searched.
            authService.checkPermission(session,
                KLMOperation.Certificate_List, deviceTypeObject);

            // Check the permission for each device type that is searched
            for (Iterator i = deviceTypes.iterator(); i.hasNext(); )
            {
                KLMDeviceType listedType = new KLMDeviceType();
                listedType.setInstanceId(((Integer) i.next()).intValue());

                authService.checkPermission(session,
                    KLMOperation.Certificate_List,
                    new KLMDeviceTypeObject(listedType));
            }
        }

        // The converted list is written back into the caller's klmKey before the search.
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
}
