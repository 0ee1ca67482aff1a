/*
 * Session bean facade over the data store for keys, certificates, key stores, groups, devices,
 * device types, audits, machines, licenses, clients and backups. Most methods fetch a singleton
 * entity, search or update object through getInstance and pass their arguments straight to it.
 * When a delegate throws TklmDataStoreException, most methods mark the container transaction
 * rollback-only through the stored SessionContext and then rethrow it. Short overloads fill
 * omitted arguments with null or fixed values and forward to a longer overload, so the longer
 * forms hold the behavior. Machine-device methods first turn a machine ID, or failing that a
 * client VM name, into a machine UUID and then act on the machine-device relation.
 */
package com.ibm.tklm.server.db.ejb;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMBackupDatabaseItem;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMClient;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceAudit;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMLicenseInfo;
import com.ibm.tklm.common.vobjects.KLMMachineDevice;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.common.vobjects.KLMTemplate;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.common.vobjects.TklmSearchParameters;
import com.ibm.tklm.common.vobjects.TklmStoreStatus;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.dao.CertificateMetaDataEntity;
import com.ibm.tklm.server.db.dao.ClientEntity;
import com.ibm.tklm.server.db.dao.ClientKeyCertRelation;
import com.ibm.tklm.server.db.dao.Db2Backup;
import com.ibm.tklm.server.db.dao.DeviceAuditMetaDataEntity;
import com.ibm.tklm.server.db.dao.DeviceMetaDataEntity;
import com.ibm.tklm.server.db.dao.DeviceTypeEntity;
import com.ibm.tklm.server.db.dao.GroupEntity;
import com.ibm.tklm.server.db.dao.KeyMetaDataEntity;
import com.ibm.tklm.server.db.dao.KeyStoreMetaDataEntity;
import com.ibm.tklm.server.db.dao.LicenseEntity;
import com.ibm.tklm.server.db.dao.LicenseMetaDataSearch;
import com.ibm.tklm.server.db.dao.MachineDeviceFactory;
import com.ibm.tklm.server.db.dao.MachineDeviceSearch;
import com.ibm.tklm.server.db.dao.MachineDeviceUpdate;
import com.ibm.tklm.server.db.dao.MachineMetaDataEntity;
import com.ibm.tklm.server.db.dao.MachineMetaDataSearch;
import com.ibm.tklm.server.db.dao.MachineMetaDataUpdate;
import com.ibm.tklm.server.db.dao.SchedulerTaskDataUpdate;
import com.ibm.tklm.server.db.dao.SystemInfoSearch;
import com.ibm.tklm.server.db.dao.TemplateMetaDataEntity;
import com.ibm.tklm.server.db.vobjects.KLMClientKeyCertRelation;
import com.ibm.tklm.server.db.vobjects.TklmTemplate;
import com.ibm.websphere.scheduler.TaskStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class DataStoreBean implements SessionBean {
	/**
	 * Canonical class name that identifies this bean in debug entry traces; it is read once per
	 * instance when the field initialises.
	 */
	private final String CLASS_NAME = getClass().getCanonicalName();
	/**
	 * Debug tracer held per instance; only the paged client-certificate search writes an entry
	 * trace through it.
	 */
	private KMSDebug debug = KMSDebug.getDebug();
	private static final long serialVersionUID = -5210773340843262141L;
	/**
	 * Context handed in by the container through setSessionContext. Every catch block calls
	 * setRollbackOnly on it, so it must be set before any business method runs, or a data store
	 * failure would turn into a NullPointerException inside the catch.
	 */
	private SessionContext mySessionCtx;


    /**
     * Adds all UUIDs in memberUuids to the group as members of the given type, in one delegate
     * call. On failure the enclosing transaction is marked rollback-only, so it cannot commit with
     * only part of the batch applied, and the original exception is rethrown.
     */
    public void addGroupMembers
        (Collection<String> memberUuids,
         String groupUuid,
         int groupType)
        throws TklmDataStoreException
    {
        try {
            GroupEntity.getInstance().addMembers( memberUuids,
                                                  groupUuid,
                                                  groupType );
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
    }


    /**
     * Runs a backup to the given path through the backup singleton and returns the item it
     * reports. A failure marks the transaction rollback-only before rethrowing, like the other
     * wrapped calls.
     */
    public KLMBackupDatabaseItem backup(String path)
        throws TklmDataStoreException
    {
        Db2Backup dbb = null;
        dbb = Db2Backup.getInstance();
        try {
            return dbb.backup(path);
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
    }


    /**
     * Returns the last key alias that the key metadata entity computes for the key store UUID;
     * this bean adds no logic of its own.
     */
    public String getLastKeyAlias(String keyStoreUuid)
        throws TklmDataStoreException
    {
        KeyMetaDataEntity keyMeta = null;
        keyMeta = KeyMetaDataEntity.getInstance();
        try {
            return keyMeta.getLastKeyAlias( keyStoreUuid );
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
    }


    /**
     * Persists the device and then returns the UUID the device object holds after create. A null
     * device gives null, provided create did not throw for it.
     */
    public String createDeviceMeta(KLMDevice device)
        throws TklmDataStoreException
    {
        try {
            DeviceMetaDataEntity.getInstance().create(device);
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        if (device != null) {
            return device.getDeviceUuid();
        }
        return null;
    }


    /**
     * Same shape as createDeviceMeta: create the group, then return the UUID read back from the
     * passed object, or null for a null group.
     */
    public String createGroup(KLMGroup group)
        throws TklmDataStoreException
    {
        try {
            GroupEntity.getInstance().create(group);
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        if (group != null) {
            return group.getUuid();
        }
        return null;
    }


    /**
     * Creates key store metadata and returns the key store UUID held by the passed object after
     * create, or null when the argument is null.
     */
    public String createKeyStoreMeta(KLMKeyStore keyStore)
        throws TklmDataStoreException
    {
        try {
            KeyStoreMetaDataEntity.getInstance().create(keyStore);
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        if (keyStore != null) {
            return keyStore.getKeyStoreUuid();
        }
        return null;
    }


    public String createTemplateMeta(KLMTemplate template)
        throws TklmDataStoreException
    {
        throw new UnsupportedOperationException("Unimplemented method");
    }


    /**
     * Deletes certificate metadata that matches both UUID and alias; the overload below deletes by
     * UUID alone.
     */
    public void deleteCertificateMeta(String uuid, String alias)
        throws TklmDataStoreException
    {
        try {
            CertificateMetaDataEntity.getInstance().delete( uuid, alias );
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
    }


    /**
     * Deletes certificate metadata by UUID only, with the same rollback marking on failure.
     */
    public void deleteCertificateMeta(String uuid)
        throws TklmDataStoreException
    {
        try {
            CertificateMetaDataEntity.getInstance().delete(uuid);
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
    }


    /**
     * Removes the device metadata row for the UUID through the device entity.
     */
    public void deleteDevice(String uuid)
        throws TklmDataStoreException
    {
        try {
            DeviceMetaDataEntity.getInstance().delete(uuid);
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
    }


    /**
     * Deletes the group and returns the collection that the entity's delete reports, unchanged.
     */
    public Collection<Object> deleteGroup(String uuid)
        throws TklmDataStoreException
    {
        Collection<Object> group = null;
        try {
            group = GroupEntity.getInstance().delete(uuid);
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return group;
    }


    /**
     * Deletes key metadata by UUID alone; the next two overloads add a client-key flag or an alias
     * and pass it on to the entity unchanged.
     */
    public void deleteKeyMeta(String uuid)
        throws TklmDataStoreException
    {
        try {
            KeyMetaDataEntity.getInstance().delete( uuid );
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
    }


    /**
     * The clientKey flag goes to the entity as given; this bean does not branch on it.
     */
    public void deleteKeyMeta(String uuid, boolean clientKey)
        throws TklmDataStoreException
    {
        try {
        	KeyMetaDataEntity.getInstance().delete( uuid, clientKey );
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
    }


    /**
     * Deletes key metadata that matches the UUID and alias pair.
     */
    public void deleteKeyMeta(String uuid, String alias)
        throws TklmDataStoreException
    {
        try {
            KeyMetaDataEntity.getInstance().delete( uuid, alias );
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
    }


    /**
     * Deletes key store metadata by its UUID.
     */
    public void deleteKeyStoreMeta(String keyStoreUuid)
        throws TklmDataStoreException
    {
        try {
            KeyStoreMetaDataEntity.getInstance().delete( keyStoreUuid );
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
    }


    /**
     * Container activation hook; the bean keeps no state that needs restoring.
     */
    public void ejbActivate() {
    }


    /**
     * Container creation hook. It prepares nothing, because each business method fetches its
     * singleton at the time of the call.
     */
    public void ejbCreate()
        throws CreateException, TklmDataStoreException
    {
    	 return; 
    }


    /**
     * Passivation hook with no work; the only held state is the session context and the debug
     * tracer.
     */
    public void ejbPassivate() {
    }


    /**
     * Removal hook with no resources to release.
     */
    public void ejbRemove() {
    }


    /**
     * Looks the key store up by name, not by UUID; lookupKeyStore below does the UUID lookup.
     */
    public KLMKeyStore getKeyStoreMeta(String keyStoreName)
        throws TklmDataStoreException
    {
        KLMKeyStore ks = null;
        try {
            ks = KeyStoreMetaDataEntity.getInstance().searchByName( keyStoreName );
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return ks;
    }


    /**
     * Exposes the context the container supplied; it is null until setSessionContext has run.
     */
    public SessionContext getSessionContext() {
        return mySessionCtx;
    }


    /**
     * Finds the certificate with this alias inside the given key store.
     */
    public KLMCertificate lookupCertificateByAlias
        (String keyStoreUuid,
         String alias)
        throws TklmDataStoreException
    {
        KLMCertificate ret = null;
        try {
            ret = CertificateMetaDataEntity.getInstance().lookupCertificateByAlias( keyStoreUuid, alias );
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return ret;
    }


    /**
     * includeSoftLinkedObj goes to the device entity unchanged; this bean does not interpret it.
     */
    public KLMDevice lookupDevice
        (String uuid,
         boolean includeSoftLinkedObj)
        throws TklmDataStoreException
    {
        KLMDevice ret = null;
        try {
            ret = DeviceMetaDataEntity.getInstance().lookup( uuid, includeSoftLinkedObj );
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return ret;
    }


    /**
     * Returns every key the entity matches for the alias in that key store, as an array rather
     * than a single key.
     */
    public KLMKey[] lookupKeyByAlias
        (String keyStoreUuid,
         String alias)
        throws TklmDataStoreException
    {
        KLMKey[] key = null;
        try {
            key = KeyMetaDataEntity.getInstance().lookupKeyByAlias( keyStoreUuid, alias );
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return key;
    }


    /**
     * Loads key store metadata by UUID; getKeyStoreMeta is the name-based counterpart.
     */
    public KLMKeyStore lookupKeyStore(String keyStoreUuid)
        throws TklmDataStoreException
    {
        KLMKeyStore keyStore = null;
        try {
            keyStore = KeyStoreMetaDataEntity.getInstance().lookup( keyStoreUuid );
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return keyStore;
    }


    /**
     * Removes the listed members from the group; groupType is passed through exactly as
     * addGroupMembers passes it.
     */
    public void removeGroupMembers
        (Collection<String> memberUuids,
         String groupUuid,
         int groupType)
        throws TklmDataStoreException
    {
        try {
            GroupEntity.getInstance().deleteMembers
                ( memberUuids, groupUuid, groupType );
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
    }


    /**
     * Returns all key stores as an array, taken straight from the entity.
     */
    public KLMKeyStore[] searchAllKeyStoreMeta()
        throws TklmDataStoreException
    {
        KLMKeyStore[] keyStores = null;
        try {
            keyStores = KeyStoreMetaDataEntity.getInstance().searchAll();
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return keyStores;
    }


    /**
     * Returns every device record known to the device entity.
     */
    public Collection<KLMDevice> searchAllDevices()
        throws TklmDataStoreException
    {
        Collection<KLMDevice> c = null;
        try {
            c = DeviceMetaDataEntity.getInstance().searchAll();
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return c;
    }


    /**
     * Forwards to the two-argument overload with no certificate UUID filter. That overload already
     * marks rollback, so the mark here only repeats the same flag.
     */
    public Collection<KLMDevice> searchDevicesMeta(KLMDevice deviceTemplate)
        throws TklmDataStoreException
    {
        Collection<KLMDevice> c = null;
        try {
            c = searchDevicesMeta( deviceTemplate, null );
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return c;
    }


    public KLMCertificate[] searchCertChainMeta(KLMKey keyTemplate)
        throws TklmDataStoreException
    {
        throw new UnsupportedOperationException( "Unimplemented method" );
    }


    public KLMCertificate[] searchCertChainMeta(String keyUuid)
        throws TklmDataStoreException
    {
        throw new UnsupportedOperationException( "Unimplemented method" );
    }


    public KLMCertificate searchCertificateMeta
        (String certUuid,
         KLMKeyStore keyStore)
        throws TklmDataStoreException
    {
        throw new UnsupportedOperationException( "Unimplemented method" );
    }


    public KLMCertificate[] searchCertificates(String signerKeyUuid)
        throws TklmDataStoreException
    {
        throw new UnsupportedOperationException( "Unimplemented method" );
    }


    /**
     * Delegates with a null key ID list, so only the certificate template narrows the search.
     */
    public Collection<KLMCertificate> searchCertificatesMeta(KLMCertificate certTemplate)
        throws TklmDataStoreException
    {
        Collection<KLMCertificate> c = null;
        try {
            c = searchCertificatesMeta( certTemplate, null );
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return c;
    }


    /**
     * Delegates with a null key ID array to the template search over client certificates.
     */
    public Collection<KLMClientCertificate> searchClientCertificatesMeta(KLMClientCertificate certTemplate)
        throws TklmDataStoreException
    {
        Collection<KLMClientCertificate> c = null;
        try {
            c = searchClientCertificatesMeta( certTemplate, null );
        } catch( TklmDataStoreException e ) {
            mySessionCtx.setRollbackOnly();
            throw e;
        }
        return c;
    }


    /**
     * Paged client-certificate search with no key ID filter. pageIndex comes before pageSize here,
     * while several overloads further down take pageSize first.
     */
    public Collection<KLMClientCertificate> searchClientCertificatesMeta(KLMClientCertificate certTemplate,
            int pageIndex, int pageSize, String sortKey, Map<String, String> filters,
            boolean ascending, CountHolder countHolder) throws TklmDataStoreException
    {
        Collection<KLMClientCertificate> c = null;
        try {
            c = searchClientCertificatesMeta( certTemplate, null, pageIndex, pageSize, sortKey, filters, ascending, countHolder );
        } catch( TklmDataStoreException e ) {
            mySessionCtx.setRollbackOnly();
            throw e;
        }
        return c;
    }


    public KLMCertificate[] searchCertificatesMeta(String signerKeyUuid)
        throws TklmDataStoreException
    {
        throw new UnsupportedOperationException( "Unimplemented method" );
    }


    /**
     * Searches keys in a key store by damage value and a single key state; all three arguments go
     * to the entity unchanged.
     */
    public Collection<KLMKey> searchKeysInKeyStore
        (String uuid,
         String damage,
         int keyState)
        throws TklmDataStoreException
    {
        Collection<KLMKey> c = null;
        try {
            c = KeyMetaDataEntity.getInstance().searchKeysInKeyStore( uuid, damage, keyState );
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return c;
    }


    /**
     * Fills the sixth entity argument with null and the final flag with false. The alias-pattern
     * overloads pass true for that same flag.
     */
    public List<KLMKey> searchKeysInKeyStore
        (String keyStoreUuid,
         String alias,
         int[] keyState,
         String[] keyType,
         int algorithm)
        throws TklmDataStoreException
    {
        List<KLMKey> l = null;
        try {
            l = KeyMetaDataEntity.getInstance().searchKeysInKeyStore
                    ( keyStoreUuid, alias, keyState, keyType, algorithm, null, false   );
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return l;
    }
    
    /**
     * Forwards with a null usedInApps array, so no application filter is applied.
     */
    public Collection<KLMCertificate> searchCertsInKeyStore
    (String keyStoreUuid,
     String damage,
     int certState)
throws TklmDataStoreException
{
    Collection<KLMCertificate> c = null;
    try {
        c = searchCertsInKeyStore( keyStoreUuid, damage, certState, null);
    } catch( TklmDataStoreException e ) {
    	mySessionCtx.setRollbackOnly();
        throw e;
    }
    return c;
 }


 /**
  * Template key search with no certificate UUID filter, reached through the two-argument overload.
  */
 public Collection<KLMKey> searchKeysMeta(KLMKey keyTemplate)
        throws TklmDataStoreException
    {
        Collection<KLMKey> c = null;
        try {
            c = searchKeysMeta( keyTemplate, null );
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return c;
    }
 
 /**
  * Adds offset and limit but still passes no certificate UUID filter.
  */
 public Collection<KLMKey> searchKeysMeta(KLMKey keyTemplate, 
		 int offset,
		 int limit)
	        throws TklmDataStoreException
	    {
	        Collection<KLMKey> c = null;
	        try {
	            c = searchKeysMeta( keyTemplate, null , offset, limit);
	        } catch( TklmDataStoreException e ) {
	        	mySessionCtx.setRollbackOnly();
	            throw e;
	        }
	        return c;
	    }

 /**
  * Full template search; certIDs, offset and limit go to searchKeyByTemplate together.
  */
 public Collection<KLMKey> searchKeysMeta
         (KLMKey keyTemplate,
          String[] certIDs,
          int offset,
          int limit)
        throws TklmDataStoreException
        {
            Collection<KLMKey> c = null;
            try {
            	c = KeyMetaDataEntity.getInstance().searchKeyByTemplate( keyTemplate,
                									certIDs,
                									offset,
                									limit);
            } catch( TklmDataStoreException e ) {
                mySessionCtx.setRollbackOnly();
                throw e;
            }
            return c;
        }
    

 /**
  * Group template search with a null certificate UUID filter; externalSearch is passed on
  * unchanged.
  */
 public Collection<KLMGroup> searchGroups
        (KLMGroup groupTemplate,
         boolean externalSearch)
        throws TklmDataStoreException
    {
        Collection<KLMGroup> c = null;
        try {
            c = GroupEntity.getInstance().searchByTemplate( groupTemplate, externalSearch, null );
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return c;
    }


    /**
     * Searches keys of a named group within a key store, filtered by a single key state.
     */
    public List<KLMKey> searchKeysInGroup
        (String keyStoreUuid,
         String groupname,
         int keyState)
        throws TklmDataStoreException
    {
        List<KLMKey> l = null;
        try {
            l = KeyMetaDataEntity.getInstance().searchKeysInGroup( keyStoreUuid,
                                                                   groupname,
                                                                   keyState );
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return l;
    }

    /**
     * Paged form of the group key search; pageSize, bracket and countHolder go to the entity
     * unchanged.
     */
    public List<KLMKey> searchKeysInGroup
    (String keyStoreUuid,
     String groupname,
     int keyState,
     int pageSize,
     boolean bracket,
     CountHolder countHolder)
throws TklmDataStoreException
{
    List<KLMKey> l = null;
    try {
        l = KeyMetaDataEntity.getInstance().searchKeysInGroup( keyStoreUuid,
                                                               groupname,
                                                               keyState,
                                                               pageSize,
                                                               bracket,
                                                               countHolder);
    } catch( TklmDataStoreException e ) {
    	mySessionCtx.setRollbackOnly();
        throw e;
    }
    return l;
}

    /**
     * Starts from Boolean.FALSE, but the entity's answer replaces it whenever the call returns, so
     * a null from the entity comes back as null.
     */
    public Boolean isOneKeyInNonCompromisedState
        (String groupName,
         int objType)
        throws TklmDataStoreException
    {
        Boolean b = Boolean.FALSE;
        try {
            b = KeyMetaDataEntity.getInstance().isOneKeyInNonCompromisedState
                    ( groupName, objType );
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return b;
    }


    /**
     * Returns the member UUIDs of the group.
     */
    public Collection<String> findGroupMembers(String groupUuid)
        throws TklmDataStoreException
    {
        Collection<String> c = null;
        try {
            c = GroupEntity.getInstance().findAllMembers( groupUuid );
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return c;
    }


    /**
     * Counts members of the group identified by groupUuid through the group entity's member count.
     */
    public int getKeyCountInGroup
        (String groupUuid,
         String groupName)
        throws TklmDataStoreException
    {
        int count = 0;
        try {
            count = GroupEntity.getInstance().getMemberCountInGroup( groupUuid );
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return count;
    }


    /**
     * Loads the group by UUID.
     */
    public KLMGroup lookupGroup(String uuid)
        throws TklmDataStoreException
    {
        KLMGroup retGroup = null;
        try {
            retGroup = GroupEntity.getInstance().lookup( uuid );
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return retGroup;
    }


    /**
     * Replaces the stored group identified by uuid with the data in newGroup.
     */
    public void updateGroup(String uuid, KLMGroup newGroup)
        throws TklmDataStoreException
    {
        try {
            GroupEntity.getInstance().update( uuid, newGroup );
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
    }


    public KLMTemplate[] searchTemplateMeta
        (String keyUuid,
         String signatureAlgorithm)
        throws TklmDataStoreException
    {
        throw new UnsupportedOperationException("Unimplemented method");
    }


    /**
     * Finds a template by name through the template entity.
     */
    public TklmTemplate searchTemplateMetaByName(String name)
        throws TklmDataStoreException
    {
        TklmTemplate template = null;
        try {
            template = TemplateMetaDataEntity.getInstance().searchByName( name );
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return template;
    }


    /**
     * The container calls this before ejbCreate; the stored reference is what all rollback marking
     * in this bean uses.
     */
    public void setSessionContext(SessionContext sessionCtx) {
        this.mySessionCtx = sessionCtx;
    }


    /**
     * Diagnostic echo that touches no store. It builds "testA: ", then the current time in
     * Date.toString form, then ", message: " and the input; a null input appends "null".
     */
    public String testA(String in) {
        return "testA: " + (new Date()).toString() + ", message: " + in;
    }


    /**
     * Same echo as testA with the prefix "testB: ".
     */
    public String testB(String in) {
        return "testB: " + (new Date()).toString() + ", message: " + in;
    }


    /**
     * Updates certificate metadata for certUuid with the fields carried by cert;
     * removeCertificateMaterial relies on this to clear material.
     */
    public void updateCertificateMeta
        (String certUuid,
         KLMCertificate cert)
        throws TklmDataStoreException
    {
        try {
            CertificateMetaDataEntity.getInstance().update( certUuid, cert );
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
    }


    public TklmStoreStatus[] updateCertificatesMeta
        (KLMCertificate srcMeta,
         KLMCertificate targetMeta)
    {
        
    	throw new UnsupportedOperationException("Unimplemented method");
    }


    /**
     * Updates key metadata for keyUuid; removeKeyMaterial passes a sparse key here that holds only
     * a version and the empty-key-data flag.
     */
    public void updateKeyMeta
        (String keyUuid,
         KLMKey key)
        throws TklmDataStoreException
    {
        try {
            KeyMetaDataEntity.getInstance().update( keyUuid, key );
        } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
    }


    /**
     * Writes new key store metadata under the given UUID.
     */
    public void updateKeyStoreMeta
        (String keyStoreUuid,
         KLMKeyStore keyStore)
        throws TklmDataStoreException
    {
        try {
            KeyStoreMetaDataEntity.getInstance().update
                ( keyStoreUuid, keyStore );
        } catch( TklmDataStoreException e ) {
            mySessionCtx.setRollbackOnly();
            throw e;
        }
    }


    /**
     * Writes new device metadata under the given UUID.
     */
    public void updateDeviceMeta
        (String deviceUuid,
         KLMDevice newDevice)
        throws TklmDataStoreException
    {
        try {
            DeviceMetaDataEntity.getInstance().update
                ( deviceUuid, newDevice );
        } catch( TklmDataStoreException e ) {
            mySessionCtx.setRollbackOnly();
            throw e;
        }
    }


    public void updateTemplateMeta(KLMTemplate keyTemplate)
        throws TklmDataStoreException
    {
        throw new UnsupportedOperationException("Unimplemented method");
    }


    /**
     * Creates the audit record and returns the UUID held by the passed audit object afterwards, or
     * null for a null argument.
     */
    public String createDeviceAuditMeta(KLMDeviceAudit auditTemplate)
        throws TklmDataStoreException
    {
        try {
            DeviceAuditMetaDataEntity.getInstance().create(auditTemplate);
        } catch( TklmDataStoreException e ) {
            mySessionCtx.setRollbackOnly();
            throw e;
        }
        if (auditTemplate != null) {
            return auditTemplate.getUuid();
        }
        return null;
    }


    /**
     * Loads one device audit record by UUID.
     */
    public KLMDeviceAudit lookupDeviceAuditMeta(String auditUuid)
    throws TklmDataStoreException
	{
	KLMDeviceAudit deviceAudit = null;
	try {
	    deviceAudit = DeviceAuditMetaDataEntity.getInstance().lookup( auditUuid );
	} catch( TklmDataStoreException e ) {
	    mySessionCtx.setRollbackOnly();
	    throw e;
	}
	return deviceAudit;
	}


    /**
     * Uses a default page size of 2000. It adds no catch of its own, because the overload it calls
     * marks rollback.
     */
    public Collection<KLMDeviceAudit> searchDeviceAuditMeta(KLMDeviceAudit auditTemplate)
    throws TklmDataStoreException
	{
	    return searchDeviceAuditMeta( auditTemplate, Integer.valueOf(2000));
	}

    /**
     * Template search over device audits with the given page size passed to the entity.
     */
    public Collection<KLMDeviceAudit> searchDeviceAuditMeta
	(KLMDeviceAudit auditTemplate,
	 Integer pageSize)
    throws TklmDataStoreException
	{
	Collection<KLMDeviceAudit> c = null;
	try {
	    c = DeviceAuditMetaDataEntity.getInstance().searchByTemplate( auditTemplate, pageSize );
	} catch( TklmDataStoreException e ) {
	    mySessionCtx.setRollbackOnly();
	    throw e;
	}
	return c;
	}


    /**
     * Deletes a device audit record by UUID.
     */
    public void deleteDeviceAuditMeta(String auditUuid)
    throws TklmDataStoreException
	{
	try { 
	    DeviceAuditMetaDataEntity.getInstance().delete( auditUuid );
	} catch( TklmDataStoreException e ) {
	    mySessionCtx.setRollbackOnly();
	    throw e;
	} 
	}


    /**
     * Returns the latest audit entries for a device, using the entity's getLatestKeyForDevice.
     */
    public Collection<KLMDeviceAudit> searchLatestDeviceAuditMetaForDevice
	    (String deviceUuid)
    throws TklmDataStoreException
	{
	Collection<KLMDeviceAudit> c = null;
	try {
	    c = DeviceAuditMetaDataEntity.getInstance().getLatestKeyForDevice( deviceUuid );
	} catch( TklmDataStoreException e ) {
	    mySessionCtx.setRollbackOnly();
	    throw e;
	}
	return c;
	}


	/**
	 * Forwards with a null usedSystem filter. The -1 default is never returned, because a failure
	 * is rethrown rather than swallowed.
	 */
	public int getKeyCountInKeyStore(String uuid, String damaged, int[] keyStates, String[] keyTypes) throws TklmDataStoreException {
		int ret = -1;
		try {
			ret = getKeyCountInKeyStore(uuid, damaged, keyStates, keyTypes, null);
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return ret;
	
	}

	/**
	 * Finds certificates expiring between fromDate and toDate for a single utilizing application
	 * name; a later overload takes an array of names.
	 */
	public List<KLMCertificate> searchToBeExpiredCertificates(Date fromDate,Date toDate,String serviceName, Integer certState,
         int pageSize,String utilizedApp) throws TklmDataStoreException {
		List<KLMCertificate> ret = null;
		try {
			ret = CertificateMetaDataEntity.getInstance().searchToBeExpiredCertificate(fromDate,toDate,serviceName,certState,pageSize,utilizedApp);
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return ret;
		}

	/**
	 * Forwards with no usage filter and relies on the two-argument overload for rollback marking.
	 */
	public List<KLMKeyGroup> searchKeyGroups(int keyState) throws TklmDataStoreException {
		
		return searchKeyGroups(keyState, null);
	}

	/**
	 * Adds a named attribute to a device family and returns the entity's int result as given.
	 */
	public int addDeviceTypeAttribute(int familyType, String attrName, String attrValue) throws TklmDataStoreException {
		int ret = -1;
		try {
			ret = DeviceTypeEntity.getInstance().addDeviceTypeAttribute(familyType, attrName,attrValue);
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return ret;
	}

	/**
	 * Same as the three-argument form but with an explicit attribute type.
	 */
	public int addDeviceTypeAttribute(int familyType, int attrType, String attrName, String attrValue) throws TklmDataStoreException {
		int ret = -1;
		try {
			ret = DeviceTypeEntity.getInstance().addDeviceTypeAttribute(familyType, attrType, attrName,attrValue);
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return ret;
	}

	/**
	 * Changes the value of an existing device family attribute.
	 */
	public void updateDeviceTypeAttribute(int familyType, String attrName, String attrValue) throws TklmDataStoreException {
		
		try {
			DeviceTypeEntity.getInstance().updateDeviceTypeAttribute(familyType, attrName,attrValue);
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
	}

	/**
	 * Removes the attribute by family and name and returns the entity's int result.
	 */
	public int removeDeviceTypeAttribute(int familyType, String attrName) throws TklmDataStoreException {
		int ret = -1;
		try {
			ret = DeviceTypeEntity.getInstance().removeDeviceTypeAttribute(familyType, attrName);
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return ret;
	}

	/**
	 * Removes an attribute selected by family, attribute type and name.
	 */
	public int removeDeviceTypeAttribute(int familyType, int attrType, String attrName) throws TklmDataStoreException {
		int ret = -1;
		try {
			ret = DeviceTypeEntity.getInstance().removeDeviceTypeAttribute(familyType, attrType, attrName);
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return ret;
	}

	/**
	 * Returns the family's attributes as a Properties object built by the device type entity.
	 */
	public Properties getDeviceTypeAttributes(int familyType) throws TklmDataStoreException {
		Properties props = null;
		try {
			props = DeviceTypeEntity.getInstance().getDeviceTypeAttributes(familyType);
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return props;
	}

	/**
	 * Returns the device type object produced by the entity's create, which may differ from the
	 * template that was passed in.
	 */
	public KLMDeviceType createDeviceType(KLMDeviceType deviceTemplate) throws TklmDataStoreException {
		KLMDeviceType dt = null;
		try {
			dt = DeviceTypeEntity.getInstance().create(deviceTemplate);
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return dt;	
	}

	/**
	 * Deletes a device type by its numeric family type.
	 */
	public void deleteDeviceType(int familyType) throws TklmDataStoreException {
		try {
			DeviceTypeEntity.getInstance().delete(familyType);
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
	}

	/**
	 * Looks up a device type by numeric family type; the next overload looks it up by name.
	 */
	public KLMDeviceType lookupDeviceType(int familyType) throws TklmDataStoreException {
		KLMDeviceType dt = null;
		try {
			dt = DeviceTypeEntity.getInstance().lookup(familyType);
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
		return dt;
	}

	/**
	 * Name-based device type lookup. updateMachine, listMachines and countLicense use the same
	 * entity lookup to turn a family name into an instance ID.
	 */
	public KLMDeviceType lookupDeviceType(String name) throws TklmDataStoreException {
		KLMDeviceType dt = null;
		try {
			dt = DeviceTypeEntity.getInstance().lookup(name);
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
		return dt;
	}

	/**
	 * Template search over device types with no paging.
	 */
	public Collection<KLMDeviceType> searchDeviceTypeByTemplate(KLMDeviceType deviceTemplate) throws TklmDataStoreException {
		Collection<KLMDeviceType> dt = null;
		try {
			dt = DeviceTypeEntity.getInstance().searchByTemplate(deviceTemplate);
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return dt;
	}

	/**
	 * Offset and limit are passed to the entity as given.
	 */
	public Collection<KLMDeviceType> searchDeviceTypeByTemplate(KLMDeviceType deviceTemplate, int offset, int limit) throws TklmDataStoreException {
		Collection<KLMDeviceType> dt = null;
		try {
			dt = DeviceTypeEntity.getInstance().searchByTemplate(deviceTemplate,offset,limit);
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return dt;
		}
 
 /**
  * Adds sort key, filters, direction and a count holder to the offset/limit search.
  */
 public Collection<KLMDeviceType> searchDeviceTypeByTemplate(KLMDeviceType deviceTemplate,
			                                                                                                                int offset,
												int limit,
												String sortKey,
												Map<String, String> filters,
												boolean ascending,
												CountHolder countHolder) throws TklmDataStoreException {
		Collection<KLMDeviceType> dt = null;
		try {
			dt = DeviceTypeEntity.getInstance().searchByTemplate(deviceTemplate,offset,limit,sortKey,filters,ascending,countHolder);
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return dt;
		}

	/**
	 * Finds certificates that have a private key, with no key ID filter.
	 */
	public Collection<KLMCertificate> searchCertificatesMetaWithPrivateKey(KLMCertificate certTemplate) throws TklmDataStoreException {
		Collection<KLMCertificate> c = null;
		try {
			c = CertificateMetaDataEntity.getInstance().searchCertificateWithPrivateKeyByTemplate( certTemplate,  null );
            
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return c;
	}
	

	/**
	 * Counts devices that reference the named certificate, for the given reference type; the count
	 * comes from the device type entity.
	 */
	public int countDevicesReferencingCertificate(String certificateName,int referenceType) throws TklmDataStoreException {
		
		int value = -1;
		try {
			value = DeviceTypeEntity.getInstance().countDevicesReferencingCertificate(certificateName, referenceType);
            
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        
		return value;
	}

	/**
	 * Counts devices that reference a key UUID, through the device type entity.
	 */
	public int countDevicesReferencingKey(String keyUUID,int referenceType) throws TklmDataStoreException {
		
		int value = -1;
		try {
			value = DeviceTypeEntity.getInstance().countDevicesReferencingKey(keyUUID, referenceType);
            
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        
		return value;
	}

	/**
	 * Counts devices that reference a key group UUID.
	 */
	public int countDevicesReferencingKeyGroup(String keyGroupUUID,int referenceType) throws TklmDataStoreException {
		
		int value = -1;
		try {
			value = DeviceTypeEntity.getInstance().countDevicesReferencingKeyGroup(keyGroupUUID, referenceType);
            
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return value;
	}

	/**
	 * Searches certificates with a parameter object; all filtering happens in the entity.
	 */
	public Collection<KLMCertificate> searchCertificatesByFilter(TklmSearchParameters parameters) throws TklmDataStoreException {
		Collection<KLMCertificate> c = null;
		try {
			c = CertificateMetaDataEntity.getInstance().searchByFilter( parameters);
            
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return c;
		
	}
	
	/**
	 * Searches certificates in a key store by damage value, state and an optional list of using
	 * applications.
	 */
	public Collection<KLMCertificate> searchCertsInKeyStore	(String keyStoreUuid, String damage,int certState, String[] usedInApps) throws TklmDataStoreException {
		Collection<KLMCertificate> c = null;
		try {
			c = CertificateMetaDataEntity.getInstance().searchCertsInKeyStore( keyStoreUuid,  damage, certState, usedInApps);
            
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return c;
   }

   /**
    * Template search over certificates, optionally narrowed to keyIDs.
    */
   public Collection<KLMCertificate> searchCertificatesMeta(KLMCertificate certTemplate,String[] keyIDs) throws TklmDataStoreException {
		Collection<KLMCertificate> c = null;
		try {
			c = CertificateMetaDataEntity.getInstance().searchCertificateByTemplate( certTemplate,  keyIDs);
            
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return c;
		
	}
   
   /**
    * Client-certificate template search, optionally narrowed to keyIDs.
    */
   public Collection<KLMClientCertificate> searchClientCertificatesMeta(KLMClientCertificate certTemplate, String[] keyIDs) throws TklmDataStoreException {
       Collection<KLMClientCertificate> c = null;
       try {
           c = CertificateMetaDataEntity.getInstance().searchClientCertificateByTemplate( certTemplate,  keyIDs);
           
       } catch( TklmDataStoreException e ) {
           mySessionCtx.setRollbackOnly();
           throw e;
       }
       return c;
       
   }
   
   /**
    * Paged client-certificate search. The entry trace records key IDs, page index, page size, sort
    * key and filters, but not the template or the sort direction.
    */
   public Collection<KLMClientCertificate> searchClientCertificatesMeta(KLMClientCertificate certTemplate, String[] keyIDs,
           int pageIndex, int pageSize, String sortKey, Map<String, String> filters,
           boolean ascending, CountHolder countHolder) throws TklmDataStoreException {
       Collection<KLMClientCertificate> c = null;
       debug.entry("klmapi", CLASS_NAME, "searchClientCertificatesMeta", new Object[]{keyIDs,pageIndex,pageSize,sortKey,filters});
       try {
           c = CertificateMetaDataEntity.getInstance().searchClientCertificateByTemplate( certTemplate,
                          keyIDs,
                          pageIndex,
                          pageSize,
                          sortKey,
                          filters,
                          ascending,
                          countHolder);
           
       } catch( TklmDataStoreException e ) {
           mySessionCtx.setRollbackOnly();
           throw e;
       }
       return c;
   }
 
   /**
    * Private-key certificate search narrowed by keyIDs, with no paging.
    */
   public Collection<KLMCertificate> searchCertificatesMetaWithPrivateKey(KLMCertificate certTemplate,String[] keyIDs) throws TklmDataStoreException {
		Collection<KLMCertificate> c = null;
		try {
			c = CertificateMetaDataEntity.getInstance().searchCertificateWithPrivateKeyByTemplate( certTemplate,  keyIDs);
            
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return c;
		
	}

   /**
    * Adds paging to the private-key search, taking pageIndex before pageSize.
    */
   public Collection<KLMCertificate> searchCertificatesMetaWithPrivateKey(KLMCertificate certTemplate,String[] keyIDs,int pageIndex,int pageSize) throws TklmDataStoreException {
		Collection<KLMCertificate> c = null;
		try {
			c = CertificateMetaDataEntity.getInstance().searchCertificateWithPrivateKeyByTemplate( certTemplate,  keyIDs, pageIndex, pageSize);
            
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return c;
		
	}

   /**
    * Full private-key search with sorting, filters and a count holder, all forwarded unchanged.
    */
   public Collection<KLMCertificate> searchCertificatesMetaWithPrivateKey(KLMCertificate certTemplate,String[] keyIDs,
           																					int pageIndex,
           																					int pageSize,
           																					String sortKey, 
           																					Map<String, String> filters, 
           																					boolean ascending, 
           																					CountHolder countHolder) throws TklmDataStoreException {
		Collection<KLMCertificate> c = null;
		try {
			c = CertificateMetaDataEntity.getInstance().searchCertificateWithPrivateKeyByTemplate( certTemplate,
																										keyIDs, 
																										pageIndex, 
																										pageSize,
																										sortKey,
																										filters,
																										ascending,
																										countHolder);
            
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return c;
		
	}

	/**
	 * Array form of the expiry search, so several utilizing applications can be matched at once.
	 */
	public List<KLMCertificate> searchToBeExpiredCertificates(Date fromDate,Date toDate,String serviceName, Integer certState,int pageSize,String[] utilizedApp) throws TklmDataStoreException {
		List<KLMCertificate> ret = null;
		try {
			ret = CertificateMetaDataEntity.getInstance().searchToBeExpiredCertificate(fromDate,toDate,serviceName,certState,pageSize,utilizedApp);
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return ret;
		}
	
	/**
	 * Paged and sorted expiry search; the arguments keep the caller's order apart from the
	 * utilizing-app array coming before pageIndex.
	 */
	public List<KLMCertificate> searchToBeExpiredCertificates(Date fromDate,Date toDate,String serviceName, Integer certState,int pageSize,String[] utilizedApp,int pageIndex,String sortKey,Map<String, String> filters,boolean ascending,CountHolder countHolder) throws TklmDataStoreException {
		List<KLMCertificate> ret = null;
		try {
			ret = CertificateMetaDataEntity.getInstance().searchToBeExpiredCertificate(fromDate,toDate,serviceName,certState,pageSize,utilizedApp,pageIndex, sortKey, filters, ascending, countHolder);
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return ret;
		}
	
	/**
	 * The damage value fills the same entity argument that carries the alias in the alias-pattern
	 * overloads. The final flag is false here and true there.
	 */
	public List<KLMKey> searchKeysInKeyStore(String keyStoreUuid,String damage,int[] keyState,String[] appUsages,int pageSize,String[] associatedCertUUIDs) throws TklmDataStoreException {
		List<KLMKey> ret = null;
		try {
			ret = KeyMetaDataEntity.getInstance().searchKeysInKeyStore( keyStoreUuid,  damage,  keyState, appUsages, pageSize, associatedCertUUIDs,false);
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return ret;
	}

	/**
	 * Alias-pattern key search: the alias fills the second argument and the final flag is true.
	 */
	public List<KLMKey> searchKeysInKeyStoreUsingAliasPattern(String keyStoreUuid,String alias,int[] keyState,String[] appUsages,int pageSize,String[] associatedCertUUIDs) throws TklmDataStoreException {
		List<KLMKey> ret = null;
		try {
			ret = KeyMetaDataEntity.getInstance().searchKeysInKeyStore( keyStoreUuid,  alias,  keyState, appUsages, pageSize, associatedCertUUIDs,true);
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        
         return ret;
	}
	
	/**
	 * Adds an offset after pageSize to the alias-pattern search.
	 */
	public List<KLMKey> searchKeysInKeyStoreUsingAliasPattern(String keyStoreUuid,String alias,int[] keyState,String[] appUsages,int pageSize,int offset,String[] associatedCertUUIDs) throws TklmDataStoreException {
		List<KLMKey> ret = null;
		try {
			ret = KeyMetaDataEntity.getInstance().searchKeysInKeyStore( keyStoreUuid,  alias,  keyState, appUsages, pageSize, offset, associatedCertUUIDs,true);
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        
         return ret;
	}
	
	/**
	 * Adds a sort key, sort direction and count holder to the offset-based alias-pattern search.
	 */
	public List<KLMKey> searchKeysInKeyStoreUsingAliasPattern(String keyStoreUuid, String alias, int[] keyState, String[] appUsages,
            int pageSize, int offset, String[] associatedCertUUIDs, String sortKey,
            boolean ascending, CountHolder countHolder) throws TklmDataStoreException {
        List<KLMKey> ret = null;
        try {
            ret = KeyMetaDataEntity.getInstance().searchKeysInKeyStore( keyStoreUuid,  alias,  keyState, appUsages, pageSize, offset, associatedCertUUIDs,true,sortKey,ascending, countHolder);
        } catch( TklmDataStoreException e ) {
            mySessionCtx.setRollbackOnly();
            throw e;
        }
        
         return ret;
    }
	
	/**
	 * Key template search filtered by certificate UUIDs; the one-argument searchKeysMeta ends here
	 * with a null array.
	 */
	public Collection<KLMKey> searchKeysMeta(KLMKey keyTemplate, String[] certificateUUIDs) throws TklmDataStoreException {
		Collection<KLMKey> c = null;
		try {
			c = KeyMetaDataEntity.getInstance().searchKeyByTemplate( keyTemplate,certificateUUIDs);
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        
        return c;
	}

	/**
	 * Searches key groups by state and an optional array of usages.
	 */
	public List<KLMKeyGroup> searchKeyGroups(int keyState, int[] usages) throws TklmDataStoreException {
		
		List<KLMKeyGroup> ret = null;
		try {
			ret = GroupEntity.getInstance().searchKeyGroups(keyState, usages);
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return ret;
	}

	/**
	 * Paged key group search; pageSize comes before pageIndex.
	 */
	public List<KLMKeyGroup> searchKeyGroups(int keyState,
			                                 int[] usages,
			                                 int pageSize,
			                                 int pageIndex,
			                                 String sortKey, 
			                                 Map<String, String> filters, 
			                                 boolean ascending, 
			                                 CountHolder countHolder) throws TklmDataStoreException {
		List<KLMKeyGroup> ret = null;
		try {
			ret = GroupEntity.getInstance().searchKeyGroups(keyState, usages, pageSize, pageIndex, sortKey, filters, ascending, countHolder);
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        return ret;
	}

	/**
	 * Group template search with a certificate UUID filter and no paging.
	 */
	public Collection<KLMGroup> searchGroups(KLMGroup groupTemplate, boolean externalSearch, String[] certificateUUIDs)throws TklmDataStoreException {
		Collection<KLMGroup> c = null;
		try {
			c = GroupEntity.getInstance().searchByTemplate( groupTemplate,externalSearch,certificateUUIDs);
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        
        return c;
	}

	/**
	 * Adds pageSize then pageIndex to the group search.
	 */
	public Collection<KLMGroup> searchGroups(KLMGroup groupTemplate, boolean externalSearch, String[] certificateUUIDs, int pageSize, int pageIndex)throws TklmDataStoreException {
		Collection<KLMGroup> c = null;
		try {
			c = GroupEntity.getInstance().searchByTemplate( groupTemplate,externalSearch,certificateUUIDs, pageSize, pageIndex);
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        
        return c;
	}
	
	/**
	 * Full group search with sorting, filters and a count holder.
	 */
	public Collection<KLMGroup> searchGroups(KLMGroup groupTemplate,
                                                                boolean externalSearch,
                                                                String[] certificateUUIDs,
                                                                int pageSize,
                                                                int pageIndex,
                                                                String sortKey,
                                                                Map<String, String> filters,
                                                                boolean ascending,
                                                                CountHolder countHolder)throws TklmDataStoreException {
		Collection<KLMGroup> c = null;
		try {
			c = GroupEntity.getInstance().searchByTemplate( groupTemplate,
					                                        externalSearch,
                                                             certificateUUIDs,
                                                             pageSize,
                                                             pageIndex,
                                                             sortKey,
                                                             filters,
					                                        ascending,
					                                        countHolder);
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        
        return c;
	}

	/**
	 * Device template search filtered by certificate UUIDs.
	 */
	public Collection<KLMDevice> searchDevicesMeta(KLMDevice deviceTemplate,String[] certificateUUIDs)throws TklmDataStoreException {
		Collection<KLMDevice> c = null;
		try {
			c = DeviceMetaDataEntity.getInstance().searchByTemplate( deviceTemplate,certificateUUIDs);
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        
        return c;
	}

	/**
	 * Adds pageSize then pageIndex to the device search.
	 */
	public Collection<KLMDevice> searchDevicesMeta(KLMDevice deviceTemplate,String[] certificateUUIDs,int pageSize,int pageIndex)throws TklmDataStoreException {
		Collection<KLMDevice> c = null;
		try {
			c = DeviceMetaDataEntity.getInstance().searchByTemplate( deviceTemplate,certificateUUIDs,pageSize,pageIndex);
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        
        return c;
	}
	
	/**
	 * Sorted, filtered device search. The filters map is raw-typed here, unlike the
	 * String-to-String maps in most other overloads.
	 */
	public Collection<KLMDevice> searchDevicesMeta(KLMDevice deviceTemplate,
			                                       String[] certificateUUIDs,
                                                    int pageSize,
                                                    int pageIndex,
                                                    String sortKey,
                                                    Map filters,
			                                        boolean ascending,
			                                        CountHolder countHolder)throws TklmDataStoreException {
		Collection<KLMDevice> c = null;
		try {
			c = DeviceMetaDataEntity.getInstance().searchByTemplate( deviceTemplate,
					                                                 certificateUUIDs,
                                                                      pageSize,
                                                                      pageIndex,
                                                                      sortKey,
                                                                      filters,
					                                                 ascending,
					                                                 countHolder);
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
        
        return c;
	}

   /**
    * The approvalRequired argument is passed on to the store as the last flag.
    */
   public Collection<KLMDevice> searchDevicesMeta(KLMDevice deviceTemplate,
                                                  String[] certificateUUIDs,
                                                  int pageSize,
                                                  int pageIndex,
                                                  String sortKey,
                                                  Map filters,
                                                  boolean ascending,
                                                  CountHolder countHolder,
                                                  boolean approvalRequired)throws TklmDataStoreException {
     Collection<KLMDevice> c = null;
     try {
         // the search runs with the last flag set to approvalRequired
         c = DeviceMetaDataEntity.getInstance().searchByTemplate( deviceTemplate,
                                                                   certificateUUIDs,
                                                                   pageSize,
                                                                   pageIndex,
                                                                   sortKey,
                                                                   filters,
                                                                   ascending,
                                                                   countHolder,
                                                                   approvalRequired );
     } catch( TklmDataStoreException e ) {
         mySessionCtx.setRollbackOnly();
           throw e;
       }
       
       return c;
}
	
	/**
	 * Counts keys in a key store by damage value, key states, key types and an optional usedSystem
	 * filter.
	 */
	public int getKeyCountInKeyStore(String uuid, String damaged, int[] keyStates, String[] keyTypes, String[] usedSystem) throws TklmDataStoreException {
		int ret = -1;
		try {
			ret = KeyMetaDataEntity.getInstance().getKeyCountInKeyStore(uuid, damaged, keyStates, keyTypes, usedSystem);
		} catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
		
		return ret;
	
	}
	
	/**
	 * Registers a machine with the given machine ID and client VM name as its text and family type
	 * 4; no check for an existing record happens here.
	 */
	public void addMachine(String machineID, String clientVMName, String tklmFamilyName) throws TklmDataStoreException {
	    
	    KLMMachineIdentifier template = new KLMMachineIdentifier();
	    
	    template.setMachineID(machineID);
	    template.setMachineText(clientVMName);
	 
	    template.setFamilyType(4);
	    try {
	        MachineMetaDataEntity entity = MachineMetaDataEntity.getInstance();
	        entity.create(template);
	        
	    } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
	}
	
	/**
	 * With a UUID, deletes that machine directly. Without one, it searches by client VM name and
	 * deletes only the first match; if nothing matches, nothing is deleted and no error is raised.
	 */
	public void deleteMachine(String machineUUID, String clientVMName) throws TklmDataStoreException {
	    MachineMetaDataEntity entity = MachineMetaDataEntity.getInstance();
	    
	    try {
	        if (machineUUID == null) {
	            KLMMachineIdentifier template = new KLMMachineIdentifier();
	            template.setMachineText(clientVMName);
	            MachineMetaDataSearch search = MachineMetaDataSearch.getInstance();
	            Collection<KLMMachineIdentifier> result = search.searchByTemplate(template);
	            if (result != null && !result.isEmpty()) {
	                // Only the first match is deleted, even when several machines share the same
	                // client VM name.
	                KLMMachineIdentifier r = result.iterator().next();
	                entity.delete(r.getUuid());
	            }
	        } else {
	            entity.delete(machineUUID);
	        }
	    } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
	    
	}

	/**
	 * Updates a machine in place, treating machineID as the record's UUID. Only non-null arguments
	 * are copied into the update object, so a null clientVMName or family name leaves that stored
	 * field alone.
	 */
	public void updateMachine(String machineID, String clientVMName, String tklmFamilyName) throws TklmDataStoreException {
	    MachineMetaDataUpdate upd = MachineMetaDataUpdate.getInstance();
	    
	    KLMMachineIdentifier newData = new KLMMachineIdentifier();
	    newData.setUuid(machineID);
        if (clientVMName != null) {
            newData.setMachineText(clientVMName);
        }
        if (tklmFamilyName != null) {
            // An unknown family name leaves the family type unset instead of failing. This lookup
            // and the one below run outside the try, so their failures are not marked
            // rollback-only.
            DeviceTypeEntity devTypeMgr = DeviceTypeEntity.getInstance();
            KLMDeviceType devType = devTypeMgr.lookup(tklmFamilyName);
            if (devType != null) {
                newData.setFamilyType(devType.getInstanceId());
            }
        }
        // If no machine exists for the UUID, the method returns without updating and without
        // signalling it.
        KLMMachineIdentifier oldData = MachineMetaDataSearch.getInstance().lookup(machineID);
	    try {
	        if (oldData != null) {    
                // The update carries the version read from the stored record.
                newData.setVersion(oldData.getVersion());
                upd.update(machineID, newData);
	        }
	    } catch( TklmDataStoreException e ) {
        	mySessionCtx.setRollbackOnly();
            throw e;
        }
	}
	
    /**
     * Records a machine-device relation. The machine is found by machine ID if one is given,
     * otherwise by client VM name, and the first match is used. For example, with ID "m1" and name
     * "vm" and no machine having ID "m1", the name is not tried, and the relation is created with
     * a null machine UUID.
     */
    public void addDevice(String deviceUUID, String machineID, String clientVMName, boolean pending) throws TklmDataStoreException {
        
        MachineDeviceFactory mgr = MachineDeviceFactory.getInstance();
        String machineUUID = null;
        MachineMetaDataSearch search = MachineMetaDataSearch.getInstance();
        
        if (machineID != null) {
            KLMMachineIdentifier template = new KLMMachineIdentifier();
            template.setMachineID(machineID);
            Collection<KLMMachineIdentifier> c = search.searchByTemplate(template);
            if (c != null && !c.isEmpty()) {
                machineUUID = c.iterator().next().getUuid();
            }
            
        } else if (clientVMName != null) {
            KLMMachineIdentifier template = new KLMMachineIdentifier();
            template.setMachineText(clientVMName);
            Collection<KLMMachineIdentifier> c = search.searchByTemplate(template);
            if (c != null && !c.isEmpty()) {
                machineUUID = c.iterator().next().getUuid();
            }
        }
        
        KLMMachineDevice template = new KLMMachineDevice();
        KLMDevice device = new KLMDevice();
        KLMMachineIdentifier machine = new KLMMachineIdentifier();
        device.setDeviceUuid(deviceUUID);
        machine.setUuid(machineUUID);
        template.setMachineID(machine);
        template.setDevice(device);
        // A pending relation is flagged and stamped with the current time as its pending date; a
        // non-pending one gets neither.
        if (pending) {
            template.setPending(true);
            Date date = new Date();
            template.setPendingDate(date);
        }
        if (pending) {
            Date date = new Date();
            template.setPendingDate(date);
        }
        try {
            mgr.create(template);
        } catch( TklmDataStoreException e ) {
            mySessionCtx.setRollbackOnly();
            throw e;
        }
    }
    
    /**
     * Resolves the machine the same way as addDevice, then deletes the relation. If no machine
     * resolves, nothing is deleted and no error is raised.
     */
    public void removeDevice(String deviceUUID, String machineID, String clientVMName) throws TklmDataStoreException {
        MachineDeviceFactory mgr = MachineDeviceFactory.getInstance();
        String machineUUID = null;
        MachineMetaDataSearch search = MachineMetaDataSearch.getInstance();
        if (machineID != null) {
            KLMMachineIdentifier template = new KLMMachineIdentifier();
            template.setMachineID(machineID);
            Collection<KLMMachineIdentifier> c = search.searchByTemplate(template);
            if (c != null && !c.isEmpty()) {
                machineUUID = c.iterator().next().getUuid();
            }
            
        } else if (clientVMName != null) {
            KLMMachineIdentifier template = new KLMMachineIdentifier();
            template.setMachineText(clientVMName);
            Collection<KLMMachineIdentifier> c = search.searchByTemplate(template);
            if (c != null && !c.isEmpty()) {
                machineUUID = c.iterator().next().getUuid();
            }
        }
        try {
            if (machineUUID != null) {
                KLMMachineDevice template = new KLMMachineDevice();
                KLMDevice device = new KLMDevice();
                KLMMachineIdentifier machine = new KLMMachineIdentifier();
                device.setDeviceUuid(deviceUUID);
                machine.setUuid(machineUUID);
                template.setMachineID(machine);
                template.setDevice(device);
                mgr.delete(template);
            }
            
        } catch( TklmDataStoreException e ) {
            mySessionCtx.setRollbackOnly();
            throw e;
        }
    }
    
    /**
     * Accepts a pending relation by clearing its pending flag. The machine lookup runs outside the
     * try, so a failure there is not marked rollback-only.
     */
    public void acceptDevice(String deviceUUID, String machineID, String clientVMName) throws TklmDataStoreException {
        MachineDeviceUpdate mgr = MachineDeviceUpdate.getInstance();
        String machineUUID = null;
        MachineMetaDataSearch search = MachineMetaDataSearch.getInstance();
        KLMMachineIdentifier machine = null;
        if (machineID != null) {
            KLMMachineIdentifier template = new KLMMachineIdentifier();
            template.setMachineID(machineID);
            Collection<KLMMachineIdentifier> c = search.searchByTemplate(template);
            if (c != null && !c.isEmpty()) {
                machine = c.iterator().next();
                machineUUID = machine.getUuid();
            }
            
        } else if (clientVMName != null) {
            KLMMachineIdentifier template = new KLMMachineIdentifier();
            template.setMachineText(clientVMName);
            Collection<KLMMachineIdentifier> c = search.searchByTemplate(template);
            if (c != null && !c.isEmpty()) {
                machine = c.iterator().next();
                machineUUID = machine.getUuid();
            }
        }
        try {
            if (machineUUID != null) {
                // The relation's new version is the matched machine record's version plus one; for
                // example, machine version 3 produces relation version 4.
                int version = machine.getVersion();
                KLMMachineDevice template = new KLMMachineDevice();
                
                template.setPending(false);
                template.setVersion(version + 1);
                
                mgr.update(machineUUID, deviceUUID, template);
            }
            
        } catch( TklmDataStoreException e ) {
            mySessionCtx.setRollbackOnly();
            throw e;
        }
    }
    
    /**
     * Returns true when a relation exists between the device and the resolved machine. If no
     * machine resolves, the lookup runs with a null machine UUID and the answer comes from how the
     * search handles that.
     */
    public boolean isMachineAffinity(String deviceUUID, String machineID, String clientVMName) throws TklmDataStoreException {
        MachineDeviceSearch mgr = MachineDeviceSearch.getInstance();
        String machineUUID = null;
        MachineMetaDataSearch search = MachineMetaDataSearch.getInstance();
        if (machineID != null) {
            KLMMachineIdentifier template = new KLMMachineIdentifier();
            template.setMachineID(machineID);
            Collection<KLMMachineIdentifier> c = search.searchByTemplate(template);
            if (c != null && !c.isEmpty()) {
                machineUUID = c.iterator().next().getUuid();
            }
            
        } else if (clientVMName != null) {
            KLMMachineIdentifier template = new KLMMachineIdentifier();
            template.setMachineText(clientVMName);
            Collection<KLMMachineIdentifier> c = search.searchByTemplate(template);
            if (c != null && !c.isEmpty()) {
                machineUUID = c.iterator().next().getUuid();
            }
        }
        String pair = machineUUID;
        KLMMachineDevice lookup = mgr.lookup(pair, deviceUUID);
        if (lookup != null) {
            return true;
        }
        return false;
    }

    /**
     * Lists every relation still flagged pending; failures are not marked rollback-only.
     */
    public Collection<KLMMachineDevice> listPendingMachineDevices() throws TklmDataStoreException {
        MachineDeviceSearch mgr = MachineDeviceSearch.getInstance();
        return mgr.searchByPending(true);
    }

    /**
     * True only when the relation exists and is still pending; a missing relation and an accepted
     * one both give false.
     */
    public boolean isRelationshipPending(String deviceUUID, String machineID, String clientVMName) throws TklmDataStoreException {
        MachineDeviceSearch mgr = MachineDeviceSearch.getInstance();
        String machineUUID = null;
        MachineMetaDataSearch search = MachineMetaDataSearch.getInstance();
        if (machineID != null) {
            KLMMachineIdentifier template = new KLMMachineIdentifier();
            template.setMachineID(machineID);
            Collection<KLMMachineIdentifier> c = search.searchByTemplate(template);
            if (c != null && !c.isEmpty()) {
                machineUUID = c.iterator().next().getUuid();
            }
            
        } else if (clientVMName != null) {
            KLMMachineIdentifier template = new KLMMachineIdentifier();
            template.setMachineText(clientVMName);
            Collection<KLMMachineIdentifier> c = search.searchByTemplate(template);
            if (c != null && !c.isEmpty()) {
                machineUUID = c.iterator().next().getUuid();
            }
        }
        String pair = machineUUID;
        KLMMachineDevice lookup = mgr.lookup(pair, deviceUUID);
        if (lookup != null) {
            if (lookup.isPending()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Builds a sparse template from the arguments. A negative familyType means no family filter,
     * and null or empty strings add no criterion, so with no criteria the result depends on how
     * the search treats an empty template.
     */
    public Collection<KLMMachineIdentifier> lookupMachines(String machineID, String clientVMName, int familyType) throws TklmDataStoreException {
        MachineMetaDataSearch search = MachineMetaDataSearch.getInstance();
        KLMMachineIdentifier template = new KLMMachineIdentifier();
        if (familyType >= 0) {
            template.setFamilyType(familyType);
        }
        
        if (machineID != null && !"".equals(machineID)) {
            template.setMachineID(machineID);
        }
        if (clientVMName != null && !"".equals(clientVMName)) {
            template.setMachineText(clientVMName);
        }
        return search.searchByTemplate(template);
    }
    
    /**
     * A non-empty family name is turned into its device type's instance ID first. An unknown name
     * returns null, not an empty collection; a null or empty name lists all machines.
     */
    public Collection<KLMMachineIdentifier> listMachines(String tklmFamilyName) throws TklmDataStoreException {
        MachineMetaDataSearch search = MachineMetaDataSearch.getInstance();
        if (tklmFamilyName != null && !"".equals(tklmFamilyName)) {
            DeviceTypeEntity mgr = DeviceTypeEntity.getInstance();
            KLMDeviceType devType = mgr.lookup(tklmFamilyName);
            if (devType != null) {
                KLMMachineIdentifier template = new KLMMachineIdentifier();
                
                template.setFamilyType(devType.getInstanceId());
                return search.searchByTemplate(template);
            }
            return null;
        }
        return search.searchAll();
    }
    
    /**
     * Direct lookup of one machine by UUID, with no rollback marking.
     */
    public KLMMachineIdentifier lookupMachine(String machineUUID) throws TklmDataStoreException {
        MachineMetaDataSearch search = MachineMetaDataSearch.getInstance();
        return search.lookup(machineUUID);
    }

    /**
     * Lists the machines related to a device.
     */
    public Collection<KLMMachineIdentifier> listMachinesAffinities(String deviceUUID) throws TklmDataStoreException {
        MachineDeviceSearch search = MachineDeviceSearch.getInstance();
        return search.findAllMachines(deviceUUID);
    }

	
	/**
	 * Paged and sorted form of the affinity listing, forwarded as given.
	 */
	public Collection<KLMMachineIdentifier> listMachinesAffinities(String deviceUUID, int pageSize, int pageIndex,
			String sortKey, Map<String, String> filters, boolean ascending, CountHolder countHolder) throws TklmDataStoreException {
		MachineDeviceSearch search = MachineDeviceSearch.getInstance();
        return search.findAllMachines(deviceUUID, pageSize, pageIndex,sortKey, filters, ascending, countHolder );
	}



    /**
     * Returns null when neither a machine ID nor a name is given. When a name or ID does not match
     * any machine, findAllDevices is called with a null machine UUID.
     */
    public Collection<KLMDevice> listDevices(String machineID, String clientVMName) throws TklmDataStoreException {
        MachineDeviceSearch mgr = MachineDeviceSearch.getInstance();
        String machineUUID = null;
        MachineMetaDataSearch search = MachineMetaDataSearch.getInstance();
        if (machineID != null) {
            KLMMachineIdentifier template = new KLMMachineIdentifier();
            template.setMachineID(machineID);
            Collection<KLMMachineIdentifier> c = search.searchByTemplate(template);
            if (c != null && !c.isEmpty()) {
                machineUUID = c.iterator().next().getUuid();
            }
            
        } else if (clientVMName != null) {
            KLMMachineIdentifier template = new KLMMachineIdentifier();
            template.setMachineText(clientVMName);
            Collection<KLMMachineIdentifier> c = search.searchByTemplate(template);
            if (c != null && !c.isEmpty()) {
                machineUUID = c.iterator().next().getUuid();
            }
        }
        else {
            return null;
        }
        return mgr.findAllDevices(machineUUID);
    }

	/**
	 * The entity's result is cast to ArrayList, so any other List type would throw
	 * ClassCastException; the empty list created first is always replaced when the call returns.
	 */
	public List<KLMDeviceType> getDeviceFamilyList( Integer familyType)
    throws TklmDataStoreException {
		
		List<KLMDeviceType> dt = new ArrayList<KLMDeviceType>();
		DeviceTypeEntity dte = DeviceTypeEntity.getInstance();

		try { 
			dt =(ArrayList)dte.getDeviceFamilyList( familyType);

		} catch( TklmDataStoreException e ) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
		return dt;
	}

	/**
	 * Paged form with site UUID and supported device and machine type filters; it keeps the same
	 * ArrayList cast requirement.
	 */
	public List<KLMDeviceType> getDeviceFamilyList( Integer familyType,
            										int pageIndex, 
            										int pageSize, 
            										String sortKey,
            										Map<String, String> filters, 
            										boolean ascending, 
            										CountHolder countHolder,
            										String siteUUID,
            										Collection supportedDeviceTypes,
            										Collection supportedMachineTypes)	throws TklmDataStoreException {
		
		List<KLMDeviceType> dt = new ArrayList<KLMDeviceType>();
		DeviceTypeEntity dte = DeviceTypeEntity.getInstance();

		try { 
			dt =(ArrayList)dte.getDeviceFamilyList(familyType,pageIndex, pageSize,sortKey,filters,ascending,countHolder,siteUUID,supportedDeviceTypes,supportedMachineTypes);

		} catch( TklmDataStoreException e ) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
		return dt;
	}



	/**
	 * Imports a license by passing it to the license entity's update.
	 */
	public void importLicense(KLMLicenseInfo lic) throws TklmDataStoreException {
		
		LicenseEntity l = LicenseEntity.getInstance();
		try {
			l.update(lic);
		} catch( TklmDataStoreException e ) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
		
	}

	/**
	 * With a family name, returns a one-element list holding that family's license, or null when
	 * the family or its license is unknown. Without a name, returns all licenses.
	 */
	public Collection<KLMLicenseInfo> countLicense(String familyName) throws TklmDataStoreException {
		LicenseMetaDataSearch  l = LicenseMetaDataSearch.getInstance();
		Collection<KLMLicenseInfo> c = null;
		KLMLicenseInfo klmlic = null;
		try {
			if (familyName != null) {
				DeviceTypeEntity dte = DeviceTypeEntity.getInstance();
				KLMDeviceType kdt = dte.lookup(familyName);
				if (kdt == null)
					return null;
				klmlic = l.lookup(kdt.getInstanceId());
				
				if (klmlic != null) {
				    c = new ArrayList<KLMLicenseInfo>();
				    c.add(klmlic);
				    return c;
				}
				return null;
			}
			return l.searchAll();
		} catch( TklmDataStoreException e ) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}

	}

	/**
	 * Reports whether any key lacks a backup, as determined by the key entity.
	 */
	public boolean existKeysWithNoBackup()throws TklmDataStoreException  {
		KeyMetaDataEntity k = KeyMetaDataEntity.getInstance();

		try {
			return k.existKeysWithNoBackup();
		} catch( TklmDataStoreException e ) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}

	}


	/**
	 * Certificate counterpart of existKeysWithNoBackup.
	 */
	public boolean existCertificatesWithNoBackup()throws TklmDataStoreException  {
		CertificateMetaDataEntity c = CertificateMetaDataEntity.getInstance();
		try {
			return c.existCertificatesWithNoBackup();
		} catch( TklmDataStoreException e ) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}

	}


	/**
	 * Reads the stored last-backup date from the backup singleton.
	 */
	public Date getLastBackupDate() throws TklmDataStoreException {
		Db2Backup dbb = Db2Backup.getInstance();
		try {
			return dbb.getLastBackupDate();
		} catch( TklmDataStoreException e ) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
	}

	/**
	 * Stores the given date as the last backup date.
	 */
	public void updateLastBackupDate(Date backupDate) throws TklmDataStoreException {
		Db2Backup dbb = Db2Backup.getInstance();
		try {
			dbb.updateLastBackupDate(backupDate);
		} catch( TklmDataStoreException e ) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
			
	}


	/**
	 * Passes only the status's task ID to the scheduler update; a failure propagates without
	 * rollback marking, and a null status throws NullPointerException.
	 */
	public void updateSchedulerTask(TaskStatus status) throws TklmDataStoreException {
		SchedulerTaskDataUpdate sch = SchedulerTaskDataUpdate.getInstance();
		sch.update(status.getTaskId());
	}
	
	/**
	 * Returns the database version string from the system info search, with no rollback marking.
	 */
	public String lookupDBVersion() throws TklmDataStoreException{
		
	        SystemInfoSearch si = SystemInfoSearch.getInstance();
 			return si.lookupDBVersion();
	}

	/**
	 * Fetches certificate material by alias alone, across all key stores.
	 */
	public KLMCertificate getCertificateMaterialByAlias(String alias)
			            throws TklmDataStoreException {
		
		CertificateMetaDataEntity c = CertificateMetaDataEntity.getInstance();
		try {
			return c.getCertificateMaterialByAlias( alias );
		} catch( TklmDataStoreException e ) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
		
	}

	/**
	 * Fetches key material by alias for the given object type; several keys may come back.
	 */
	public KLMKey[] getKeyMaterialByAlias(String alias, ObjectType.ObjectTypes key_type)
            			throws TklmDataStoreException {
		
		KeyMetaDataEntity k = KeyMetaDataEntity.getInstance();
		try {
			return k.getKeyMaterialByAlias( alias,  key_type);
		} catch( TklmDataStoreException e ) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
	}

	/**
	 * Clears stored key material. It first looks for the key in DESTROYED state and falls back to
	 * LIMITED_ACTIVE; keys in any other state are left unchanged.
	 */
	public void removeKeyMaterial(String keyuuid) throws TklmDataStoreException {
		
		KLMKey kc = new KLMKey();
		kc.setUUID( keyuuid );
		kc.setState( KeyState.DESTROYED );
		Collection<KLMKey> ck = searchKeysMeta(kc);
		KLMKey ks = null;
		if (!ck.isEmpty()) {
			ks = ck.iterator().next();
		} else {
			kc.setState( KeyState.LIMITED_ACTIVE );
			ck = searchKeysMeta(kc);
			if (!ck.isEmpty()){
				ks = ck.iterator().next();
			}
		}
		
		if (ks != null) {
			// The update object carries only the stored version and the empty-key-data flag, so
			// updateKeyMeta receives no other field values.
			KLMKey rk = new KLMKey();
			rk.setVersion( ks.getVersion());
			rk.setEmptyKeyData( true );
			updateKeyMeta(keyuuid, rk);
			
		}
		
	}

	/**
	 * Clears certificate material, but only for a certificate in DESTROYED state; a certificate in
	 * any other state is not updated.
	 */
	public void removeCertificateMaterial(String certuuid) throws TklmDataStoreException {
		KLMCertificate kc = new KLMCertificate();
		kc.setUUID( certuuid );
		kc.setState( KeyState.DESTROYED );

		Collection<KLMCertificate> c = searchCertificatesMeta(kc);
		KLMCertificate cs = c.isEmpty() ? null : c.iterator().next();
		
		if (cs != null) {
			KLMCertificate ck = new KLMCertificate();
			ck.setVersion( cs.getVersion()) ;
			ck.setEmptyKeyData( true );
			updateCertificateMeta(certuuid, ck);
			
		}
	}


	/**
	 * Paged form of listDevices, with the same machine resolution and the same null return when
	 * neither an ID nor a name is given.
	 */
	public Collection<KLMDevice> listDevices(String machineID, String clientVMName, int pageSize, int pageIndex) throws TklmDataStoreException {
        MachineDeviceSearch mgr = MachineDeviceSearch.getInstance();
        String machineUUID = null;
        MachineMetaDataSearch search = MachineMetaDataSearch.getInstance();
        if (machineID != null) {
            KLMMachineIdentifier template = new KLMMachineIdentifier();
            template.setMachineID(machineID);
            Collection<KLMMachineIdentifier> c = search.searchByTemplate(template);
            if (c != null && !c.isEmpty()) {
                machineUUID = c.iterator().next().getUuid();
            }
            
        } else if (clientVMName != null) {
            KLMMachineIdentifier template = new KLMMachineIdentifier();
            template.setMachineText(clientVMName);
            Collection<KLMMachineIdentifier> c = search.searchByTemplate(template);
            if (c != null && !c.isEmpty()) {
                machineUUID = c.iterator().next().getUuid();
            }
        }
        else {
            return null;
        }
        return mgr.findAllDevices(machineUUID, pageSize, pageIndex);
	}

	/**
	 * Looks up key material by the subject key identifier carried in the given key.
	 */
	public KLMKey getKeyMaterialBySKI(KLMKey key)
				throws TklmDataStoreException {
		KeyMetaDataEntity k = KeyMetaDataEntity.getInstance();
		try {
			return k.getKeyMaterialBySKI(key);
		} catch( TklmDataStoreException e ) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
		
	}

	/**
	 * Returns the alias of the key matched by the subject key identifier in the given key object.
	 */
	public String getAliasBySKI(KLMKey alias) throws TklmDataStoreException {

		KeyMetaDataEntity k = KeyMetaDataEntity.getInstance();
		try {
			return k.getAliasBySKI( alias );
		} catch( TklmDataStoreException e ) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
		
	}

	/**
	 * Certificate counterpart of getKeyMaterialBySKI, matched by the subject key identifier.
	 */
	public KLMCertificate geCertificateMaterialBySKI(KLMCertificate cert)
					throws TklmDataStoreException {

		CertificateMetaDataEntity k = CertificateMetaDataEntity.getInstance();
		try {
			return k.getCertificateMaterialBySKI(cert);
		} catch( TklmDataStoreException e ) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
	}

	
	/**
	 * The paging arguments apply only when a known family name filters the search; with no name,
	 * every machine comes from searchAll.
	 */
	public Collection<KLMMachineIdentifier> listMachines(String tklmFamilyName, int pageSize, int pageIndex) throws TklmDataStoreException {
        MachineMetaDataSearch search = MachineMetaDataSearch.getInstance();
        if (tklmFamilyName != null && !"".equals(tklmFamilyName)) {
            DeviceTypeEntity mgr = DeviceTypeEntity.getInstance();
            KLMDeviceType devType = mgr.lookup(tklmFamilyName);
            if (devType != null) {
                KLMMachineIdentifier template = new KLMMachineIdentifier();
                
                template.setFamilyType(devType.getInstanceId());
                return search.searchByTemplate(template, pageSize, pageIndex);
            }
            return null;
        }
        return search.searchAll();
    }

	/**
	 * Sorted, filtered form. As in the paged form, the extra arguments only reach the
	 * family-filtered search.
	 */
	public Collection<KLMMachineIdentifier> listMachines(String tklmFamilyName, int pageSize, int pageIndex, String sortKey,
			Map<String, String> filters, boolean ascending, CountHolder countHolder) throws TklmDataStoreException {
		MachineMetaDataSearch search = MachineMetaDataSearch.getInstance();
        if (tklmFamilyName != null && !"".equals(tklmFamilyName)) {
            DeviceTypeEntity mgr = DeviceTypeEntity.getInstance();
            KLMDeviceType devType = mgr.lookup(tklmFamilyName);
            if (devType != null) {
                KLMMachineIdentifier template = new KLMMachineIdentifier();
                
                template.setFamilyType(devType.getInstanceId());
                return search.searchByTemplate(template, pageSize, pageIndex, sortKey, filters, ascending, countHolder);
            }
            return null;
        }
        return search.searchAll();
	}
	
	
	
	 /**
	  * Passes a null certificate ID filter and returns the four-argument overload's result
	  * directly.
	  */
	 public Collection<KLMCertificate> searchCertificatesMeta(KLMCertificate certTemplate,
			 													int pageSize,
			 													int pageIndex) throws TklmDataStoreException {
	        Object obj = null;
	        try {
	            return searchCertificatesMeta( certTemplate, null, pageSize, pageIndex );
	        } catch( TklmDataStoreException e ) {
	            mySessionCtx.setRollbackOnly();
	            throw e;
	        }
	    }

	    /**
	     * The entity result is held as Object and cast back to a certificate collection; the cast
	     * is unchecked, so a wrong element type would only fail when the elements are used.
	     */
	    public Collection<KLMCertificate> searchCertificatesMeta(KLMCertificate certTemplate,
	                                                              String[] certIDs,
	                                                              int pageSize,
	                                                              int pageIndex)
	        throws TklmDataStoreException
	    {
	        Object obj = null;
	        try {
	            obj = CertificateMetaDataEntity.getInstance().
	                    searchCertificateByTemplate( certTemplate,
	                                                 certIDs, pageSize, pageIndex );
	        } catch( TklmDataStoreException e ) {
	            mySessionCtx.setRollbackOnly();
	            throw e;
	        }
	        return (Collection<KLMCertificate>)obj;
	    }
	    
	    /**
	     * Full certificate search; the count holder is passed as the last argument, named
	     * pageCount here.
	     */
	    public Collection<KLMCertificate> searchCertificatesMeta(KLMCertificate certTemplate,
	            String[] certIDs, int pageSize, int pageIndex, String sortKey,
	            Map<String, String> filters, boolean ascending, CountHolder pageCount)
	        throws TklmDataStoreException
	    {
	        Object obj = null;
	        try {
	            obj = CertificateMetaDataEntity.getInstance().
	                    searchCertificateByTemplate( certTemplate, certIDs, pageSize, pageIndex, sortKey, filters, ascending, pageCount );
	        } catch( TklmDataStoreException e ) {
	            mySessionCtx.setRollbackOnly();
	            throw e;
	        }
	        return (Collection<KLMCertificate>) obj;
	    }
	    
	    /**
	     * Looks up a client by name and type with no rollback marking.
	     */
	    public KLMClient getClient(String name, int type) throws TklmDataStoreException {
	    	ClientEntity cm = ClientEntity.getInstance();
	    	return cm.lookup(name, type);
		}
		
	    /**
	     * Returns all clients.
	     */
	    public Collection<KLMClient> getClientList()
	            throws TklmDataStoreException {
	    	
	    	ClientEntity c = ClientEntity.getInstance();
	    	return c.getAll();
	    }
	    
	    /**
	     * Paged client listing, taking pageSize before pageIndex.
	     */
	    public Collection<KLMClient> getClientList(int pageSize, int pageIndex)
	            throws TklmDataStoreException {
	    
	    	ClientEntity c = ClientEntity.getInstance();
	    	return c.getAll(pageSize,pageIndex);
	    }

	    /**
	     * Template search over clients.
	     */
	    public Collection<KLMClient> searchClient(KLMClient klmclient) throws TklmDataStoreException {
	        ClientEntity c = ClientEntity.getInstance();
	        return c.searchClient(klmclient);
	    }
	    
	    /**
	     * Creates the client and returns the object the entity produces.
	     */
	    public KLMClient addClient(KLMClient client) throws TklmDataStoreException {
	    	KLMClient c;
			try {
				c = ClientEntity.getInstance().create(client);
			} catch (TklmDataStoreException e) {
				mySessionCtx.setRollbackOnly();
				throw e;
			}			
			return c;
			
		}

		/**
		 * Deletes a client by UUID.
		 */
		public void deleteClient(String clientUUID) throws TklmDataStoreException {
			try {
				ClientEntity c = ClientEntity.getInstance();
				c.delete(clientUUID);
			} catch (TklmDataStoreException e) {
				mySessionCtx.setRollbackOnly();
				throw e;
			}
		}
	    
	    /**
	     * Creates a relation between a client and a key or certificate and returns the stored
	     * relation.
	     */
	    public KLMClientKeyCertRelation addClientKeyCertRelation(KLMClientKeyCertRelation cktemplate) throws TklmDataStoreException {
	    	KLMClientKeyCertRelation c;
			try {
				c = ClientKeyCertRelation.getInstance().create(cktemplate);
			} catch (TklmDataStoreException e) {
				mySessionCtx.setRollbackOnly();
				throw e;
			}
			return c;
			
		}
	    
	    /**
	     * Returns the relation count the entity reports for the client UUID.
	     */
	    public int getClientCount(String clientUUID) throws TklmDataStoreException {
	    	ClientKeyCertRelation c = ClientKeyCertRelation.getInstance();
	    	return c.getClientCount(clientUUID);
	    }
	    
	    /**
	     * Lists the key and certificate relations of a client.
	     */
	    public Collection<KLMClientKeyCertRelation> searchClientKeyCertRelationByClient(String clientUUID) throws TklmDataStoreException {
	    	ClientKeyCertRelation c = ClientKeyCertRelation.getInstance();
	    	return c.searchByClient(clientUUID);
	    }
	    
	    /**
	     * Lists the clients related to a key or certificate UUID.
	     */
	    public Collection<KLMClientKeyCertRelation> searchClientKeyCertRelationByKeyCert(String keyCertUUID) throws TklmDataStoreException {
	    	ClientKeyCertRelation c = ClientKeyCertRelation.getInstance();
	    	return c.searchByKeyCert(keyCertUUID);
	    }
	    
	    /**
	     * Template search over client relations.
	     */
	    public Collection<KLMClientKeyCertRelation> searchClientKeyCertRelation(KLMClientKeyCertRelation ckrcertemplate) throws TklmDataStoreException {
	    	ClientKeyCertRelation c = ClientKeyCertRelation.getInstance();
	    	return c.searchClientKeyCertRelation(ckrcertemplate);
	    }
	    
	    
	    /**
	     * Checks group membership for a key UUID with the group type argument fixed at 1; failures
	     * are not marked rollback-only.
	     */
	    public boolean memberExists(String groupUUID,
	    							String keyUUID) throws TklmDataStoreException {
	       
	        return GroupEntity.getInstance().memberExists(groupUUID, keyUUID,1);
	    }
}
