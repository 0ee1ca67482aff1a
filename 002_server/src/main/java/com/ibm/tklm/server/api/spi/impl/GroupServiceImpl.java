/*
 * Creates, looks up, lists, updates and deletes key groups and device groups, manages the key and
 * certificate members of key groups, and serves keys from a key group in round-robin order.
 * Methods that take a KLMUserSession first resolve the group, then check the caller's permission
 * for the group's device type through AuthorizationService, and take KLMLock locks before they
 * change members. Overloads without a session do no authorization. All group data lives in the
 * DataStoreLocal and KMIP data store reached through APIUtil, and outcomes are written to the
 * resource-management audit through APIUtil. Many methods first resolve a group by uuid, or by
 * name and type, through getGroup(KLMGroup).
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.NoKeyToServeException;
import com.ibm.tklm.common.exception.db.dao.EntityDeleteException;
import com.ibm.tklm.common.exception.db.dao.GroupDeleteException;
import com.ibm.tklm.common.exception.db.dao.KeyAttachedToDeviceException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.ksinterface.KSKeyStoreInterface;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceGroup;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.GroupServiceSpi;
import com.ibm.tklm.server.db.daokmip.KmipEntityInterface;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The only instance state is the authorization service set at construction; everything else is
 * reread from the data stores on each call.
 */
public class GroupServiceImpl extends GroupServiceSpi {
	
	/**
	 * Passed as the source class to every debug entry, trace and exit call in this class.
	 */
	private final static String className = GroupServiceImpl.class.getName();
	/**
	 * Numeric codes for the two group kinds, read once from KLMGroup.GROUP_TYPE; listing methods
	 * reject any other type value with CTGKM0561E, and member methods compare a group's type
	 * against the key code.
	 */
	private final static int keyGroupType = KLMGroup.GROUP_TYPE.KEY.getGroupType();
	private final static int deviceGroupType = KLMGroup.GROUP_TYPE.DEVICE.getGroupType();
	private static KMSDebug debug = APIUtil.getDebug();
	/**
	 * Used only to fetch the labels CTGKM0515I to CTGKM0518I that are inserted into exception
	 * messages in deleteGroupEntry.
	 */
	private static PropertyResource pr = new PropertyResource("com.ibm.tklm.messages.");
	/**
	 * Set once in the constructor; every permission check and accessible-resource query in this
	 * class goes through it.
	 */
	private AuthorizationService authService;
	
	/**
	 * Because the authorization service is fetched here, a factory failure surfaces as a
	 * KLMException when the object is built, not on first use.
	 */
	public GroupServiceImpl() throws KLMException{
		debug.entry("klmapi", className, "GroupServiceImpl()");
		this.authService = ServiceFactory.getAuthorizationService();
		debug.exit("klmapi", className, "GroupServiceImpl()");
	}
	
	/**
	 * Validates the template, checks Group_Create for the template's device type, refuses a
	 * duplicate, fills in missing dates and stores the group. A null group, a null name or a type
	 * of -1 is audited as a failed create and rejected with CTGKM0559E before any permission
	 * check.
	 */
	@Override
	public void createGroup(KLMUserSession ksuser, KLMGroup group)
			throws KLMException {
		debug.entry("klmapi", className, "createGroup(KLMUserSession,KLMGroup)");
		debug.trace("klmapi", className, "createGroup(KLMUserSession,KLMGroup)", "create a group " + group);
		if (group == null || group.getGroupName() == null || group.getType() == -1) {
			KLMException ke = new KLMException("CTGKM0559E");
			APIUtil.auditResourceMgmtEventFailure(this, "create", String.valueOf(group), ke);
			throw ke;
		}
		
		// Authorization
		int deviceType = group.getDeviceType();
		// The permission rule is a KLMDeviceType carrying only the device type's instance id; the
		// other group-based checks in this class build their rule the same way.
		KLMDeviceType dt = new KLMDeviceType();
		dt.setInstanceId(deviceType);
		KLMDeviceTypeObject rule = new KLMDeviceTypeObject(dt);
		debug.trace("klmapi", className, "createGroup(KLMUserSession,KLMGroup)", "target resource: " + dt);
		authService.checkPermission(ksuser, KLMOperation.Group_Create, rule);
		
		try {
			// With a name and type but no uuid, getGroup searches by name and type. If that name
			// exists under another device type and the template's device type is positive,
			// getGroup throws CTGKM1129E instead. Example: key group G1 stored on type 3 and a new
			// G1 on type 5 gives CTGKM1129E, not CTGKM0583E.
			KLMGroup g0 = this.getGroup(group);
			if (g0 != null) {
				// This is a plain KLMException, so the TklmDataStoreException handler below does
				// not catch it and no failure audit is written for a duplicate.
				throw new KLMException("CTGKM0583E", new Object[]{group.getGroupName()});
			}
			
			//Automatically set the activation and initialization dates for the group if they are not set already.
			Date today = new Date();
			if (group.getActivationDate() == null)
				group.setActivationDate(today);
			if (group.getInitializationDate() == null)
				group.setInitializationDate(today);
			
			APIUtil.getDataStore().createGroup(group);
		} catch (TklmDataStoreException e) {
			debug.trace("klmapi", className, "createGroup(KLMUserSession, KLMGroup)", e);
			APIUtil.auditResourceMgmtEventFailure(this, "create", group.toString(), e);
			throw e;
		}
		// Reached only when the data store create returned normally; every failure path has
		// already thrown.
		APIUtil.auditResourceMgmtEventSuccess(this, "create", group.toString());
		
		debug.exit("klmapi", className, "createGroup(KLMUserSession, KLMGroup)");
	}


	/**
	 * Resolves a template to a stored group without authorization. A name with a type other than
	 * -1 and no uuid searches by name and type. A name and type together with a uuid, or a uuid
	 * alone, looks the group up by uuid. Any other template returns null. A retrieve success audit
	 * is written whenever no exception escapes, including when null is returned.
	 */
	public KLMGroup getGroup(KLMGroup groupTemplate) throws KLMException {
		debug.entry("klmapi", className, "getGroup");
		
		Collection<KLMGroup> groups = null;
		KLMGroup group = null;
		
		// A null template is rejected with CTGKM0560E, naming the parameter.
		if (groupTemplate == null) {
			throw new KLMException("CTGKM0560E", new Object[]{"groupTemplate"});
		}
		
		/* if group name and type are set, look the group up by uuid when one is given, otherwise by name;
		 * else if a uuid is given, look the group up by uuid,
		 * else no group is found
		 */
		if (groupTemplate.getGroupName() != null && groupTemplate.getType() != -1) {
			if (groupTemplate.getUuid() == null) {
				// The search template copies only the name and type, and its device type is set to
				// -1 rather than copied from the caller; the device type is compared after the
				// search instead.
				KLMGroup group0 = new KLMGroup();
				group0.setGroupName(groupTemplate.getGroupName());
				group0.setType(groupTemplate.getType());
				group0.setDeviceType(-1);
				
				groups = APIUtil.getDataStore().searchGroups(group0, true);
			
				if (groups != null) {
					// Only the first group returned is used. A positive template device type that
					// differs from the found group's gives CTGKM1129E; a template device type of 0
					// or -1 skips the comparison.
					group = groups.iterator().next();
					debug.trace("klmapi", className, "addGroupEntry", "Find the group " + group);
					if (groupTemplate.getDeviceType() > 0 && group.getDeviceType() != groupTemplate.getDeviceType())
						throw new KLMException("CTGKM1129E");
				} else {
					debug.trace("klmapi", className, "getGroup", "Cannot find a group " + groupTemplate);
				}
			} else {
				// In this branch a data store failure is audited as a failed retrieve before it is
				// rethrown.
				try {
					group = APIUtil.getDataStore().lookupGroup(groupTemplate.getUuid());
				} catch (TklmDataStoreException e) {
					debug.trace("klmapi", className, "getGroup", e);
					APIUtil.auditResourceMgmtEventFailure(this, "retrieve", groupTemplate.toString(), e);
					throw e;
				}
				if (group != null) {
					debug.trace("klmapi", className, "getGroup", "Find a group with uuid = " + groupTemplate.getUuid() + ", group is " + groupTemplate);
				} else {
					debug.trace("klmapi", className, "getGroup", "Cannot find a group with uuid = " + groupTemplate.getUuid());
				}
			}
		} else if (groupTemplate.getUuid() != null) {
			// Unlike the uuid lookup above, a data store failure here propagates without a failure
			// audit.
			group = APIUtil.getDataStore().lookupGroup(groupTemplate.getUuid());
			if (group != null) {
				debug.trace("klmapi", className, "getGroup", "Find a group with uuid = " + groupTemplate.getUuid() + ", group is " + groupTemplate);
			} else {
				debug.trace("klmapi", className, "getGroup", "Cannot find a group with uuid = " + groupTemplate.getUuid());
			}
		} else {
			debug.trace("klmapi", className, "getGroup", "Cannot identify the group " + groupTemplate);
		}
		
		debug.exit("klmapi", className, "getGroup");
		APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", groupTemplate.toString());
		return group;
	}
	
	
	/**
	 * Looks the group up first, then checks Group_List against the found group's device type. When
	 * nothing is found there is no device type to check, so getAccessibleResources for Group_List
	 * is called and its result is discarded before null is returned. Each call writes two retrieve
	 * success audits, one inside getGroup(KLMGroup) and one here.
	 */
	@Override
	public KLMGroup getGroup(KLMUserSession ksuser, KLMGroup groupTemplate) throws KLMException {
		debug.entry("klmapi", className, "getGroup");
		KLMGroup group = getGroup(groupTemplate);
		//authorization (group list)
		if (group != null) {
			int deviceType = group.getDeviceType();
			KLMDeviceType dt = new KLMDeviceType();
			dt.setInstanceId(deviceType);
			KLMDeviceTypeObject rule = new KLMDeviceTypeObject(dt);
			authService.checkPermission(ksuser, KLMOperation.Group_List, rule);
		} else{
			// Group == null
			authService.getAccessibleResources(ksuser, KLMOperation.Group_List);
		}
		debug.exit("klmapi", className, "getGroup");
		APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", groupTemplate.toString());
		return group;
	}
	
	
	/**
	 * Lists every group of one kind with no authorization and no device type filter. The empty
	 * typed template, KLMKeyGroup or KLMDeviceGroup, tells the data store which kind to search. A
	 * null result is returned as it is, with no success audit.
	 */
	public Collection<KLMGroup> getGroups(int type) throws KLMException {
		debug.entry("klmapi", className, "getGroups");
		KLMGroup group0 = null;
		Collection<KLMGroup> groups = null;
		
		if (type == keyGroupType) {
			group0 = new KLMKeyGroup();
		} else if (type == deviceGroupType) {
			group0 = new KLMDeviceGroup();
		} else {
			throw new KLMException("CTGKM0561E", new Object[]{type});
		}
		
		try {
			groups = APIUtil.getDataStore().searchGroups(group0, true);
		} catch (TklmDataStoreException e) {
			debug.trace("klmapi", className, "getGroups", e);
			APIUtil.auditResourceMgmtEventFailure(this, "retrieve", group0.toString(), e);
			throw e;
		}
		
		debug.exit("klmapi", className, "getGroups");
		if (groups != null)
			APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", group0.toString());
		return groups;
	}

	
	/**
	 * Lists groups of one kind, limited to device types the caller may list, and passes start and
	 * count through to the data store. Given a device type name, only that type is looked up and
	 * checked for Group_List. Given none, the filter is every device type that
	 * getAccessibleResources returns.
	 */
	@Override
	public Collection<KLMGroup> getGroups(KLMUserSession ksuser, int groupType, String deviceType, int start, int count) throws KLMException {
		debug.entry("klmapi", className, "getGroupsWithPagination");
		KLMGroup group0 = null;
		Collection<KLMGroup> groups = null;
		
		if (groupType == keyGroupType) {
			group0 = new KLMKeyGroup();
		} else if (groupType == deviceGroupType) {
			group0 = new KLMDeviceGroup();
		} else {
			throw new KLMException("CTGKM0561E", new Object[]{groupType});
		}
		
		// Authorization
		String[] deviceTypes = null;
		if (deviceType != null) {
			Collection<KLMDeviceTypeObject> deviceTypesColl;
			KLMDeviceType dt = null;
			try{
				// A failed device type lookup still goes through getAccessibleResources for
				// Group_List before the lookup exception is rethrown.
				dt = APIUtil.getDataStore().lookupDeviceType(deviceType);
			}catch(KLMException e){
				debug.trace("klmapi", className, "getGroups", e);
				deviceTypesColl = authService.getAccessibleResources(ksuser, KLMOperation.Group_List);
				throw e;
			}
			KLMDeviceTypeObject rule = new KLMDeviceTypeObject(dt);
			authService.checkPermission(ksuser, KLMOperation.Group_List, rule);
			// The single filter entry is the name on the looked-up device type, not the caller's
			// string.
			deviceTypes = new String[1];
			deviceTypes[0] = dt.getName();
		} else {
			Collection<KLMDeviceTypeObject> deviceTypesColl = authService.getAccessibleResources(ksuser, KLMOperation.Group_List);
			// A caller with no accessible device types gets null rather than an empty collection,
			// and the data store is not queried.
			if(deviceTypesColl == null || deviceTypesColl.isEmpty()){
				return null;
			}
			// Example: accessible types A and B give a two-element array holding A's and B's
			// names, in the collection's iteration order.
			deviceTypes = new String[deviceTypesColl.size()];
			int index = 0;
			for(KLMDeviceTypeObject dtObj:deviceTypesColl){
				deviceTypes[index] = dtObj.getDeviceType().getName();
				index ++;
			}
		}
		
		try {
			groups = APIUtil.getDataStore().searchGroups(group0, true, deviceTypes, start, count);
		} catch (TklmDataStoreException e) {
			debug.trace("klmapi", className, "getGroups", e);
			APIUtil.auditResourceMgmtEventFailure(this, "retrieve", group0.toString(), e);
			throw e;
		}
		debug.exit("klmapi", className, "getGroups");
		if (groups != null) {
			APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", group0.toString());
		}
		return groups;
	}
	
	/**
	 * Same authorization and filter building as the paginated overload, with the sort column,
	 * filter map, direction and CountHolder passed unchanged to the data store search.
	 */
	@Override
	public Collection<KLMGroup> getGroups(KLMUserSession ksuser, int groupType, String deviceType, int start, int count, String sortby, Map<String,String> filterMap, boolean ascending, CountHolder countHolder) throws KLMException {
		
		debug.entry("klmapi", className, "getGroupsWithPagination");
		KLMGroup group0 = null;
		Collection<KLMGroup> groups = null;
		
		if (groupType == keyGroupType) {
			group0 = new KLMKeyGroup();
		} else if (groupType == deviceGroupType) {
			group0 = new KLMDeviceGroup();
		} else {
			throw new KLMException("CTGKM0561E", new Object[]{groupType});
		}
		
		// Authorization
		String[] deviceTypes = null;
		if (deviceType != null) {
			Collection<KLMDeviceTypeObject> deviceTypesColl;
			KLMDeviceType dt = null;
			try{
				dt = APIUtil.getDataStore().lookupDeviceType(deviceType);
			}catch(KLMException e){
				debug.trace("klmapi", className, "getGroups", e);
				deviceTypesColl = authService.getAccessibleResources(ksuser, KLMOperation.Group_List);
				throw e;
			}
			KLMDeviceTypeObject rule = new KLMDeviceTypeObject(dt);
			authService.checkPermission(ksuser, KLMOperation.Group_List, rule);
			deviceTypes = new String[1];
			deviceTypes[0] = dt.getName();
		} else {
			Collection<KLMDeviceTypeObject> deviceTypesColl = authService.getAccessibleResources(ksuser, KLMOperation.Group_List);
			// Returning here skips the data store call, so countHolder is left exactly as the
			// caller passed it.
			if(deviceTypesColl == null || deviceTypesColl.isEmpty()){
				return null;
			}
			deviceTypes = new String[deviceTypesColl.size()];
			int index = 0;
			for(KLMDeviceTypeObject dtObj:deviceTypesColl){
				deviceTypes[index] = dtObj.getDeviceType().getName();
				index ++;
			}
		}
		
		try {
			groups = APIUtil.getDataStore().searchGroups(group0, true, deviceTypes, start, count, sortby, filterMap, ascending, countHolder);
		} catch (TklmDataStoreException e) {
			debug.trace("klmapi", className, "getGroups", e);
			APIUtil.auditResourceMgmtEventFailure(this, "retrieve", group0.toString(), e);
			throw e;
		}
		debug.exit("klmapi", className, "getGroups");
		if (groups != null) {
			APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", group0.toString());
		}
		return groups;
	}
	
	
	/**
	 * Adds one key or certificate to a key group with no authorization and no locks;
	 * updateGroupEntries calls it while holding its locks. An entry is found by uuid, or by alias
	 * plus keystore name when its uuid is null. Unlike the public overload, it does not check
	 * whether devices reference the key. On the alias path, keys on another device type are
	 * skipped instead of rejected.
	 */
	private void addGroupEntry(Object entry, KLMGroup groupTemplate) throws KLMException {
		debug.entry("klmapi", className, "addGroupEntry");
		KLMGroup group;
		KLMKey key;
		KLMKey keyLookup;
		KLMKey[] keys;
		KLMCertificate certificate;
		KLMCertificate certLookup;
		String uuid;
		Collection<String> uuidList = new ArrayList<String>();
		int type;
		
		// validate group
		group = this.getGroup(groupTemplate);
		// An unknown group gives CTGKM0562E with the template's name, and no failure audit is
		// written.
		if (group == null) {
			throw new KLMException("CTGKM0562E", new Object[]{groupTemplate.getGroupName()});
		}
		
		if (entry instanceof KLMKey) {
			// Add a key to a key group, identified by uuid or by alias and keystore name
			// check group type
			debug.trace("klmapi", className, "addGroupEntry", "Add a key entry");
			if (group.getType() != keyGroupType) {
				KLMException ke = new KLMException("CTGKM0563E");
				APIUtil.auditResourceMgmtEventFailure(this, "create", "[KLMKey: " + ((KLMKey) entry).getUUID() + ", " + groupTemplate.toString() + "]", ke);
				throw ke;
			}
			
			// check Key
			key = (KLMKey)entry;
			uuid = key.getUUID();
			if (uuid != null) {
				// try to get the key from the database with the unique key uuid
				try {
					keyLookup = APIUtil.getKMIPDataStore().getKey(uuid, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
				} catch (TklmDataStoreException e) {
					debug.trace("klmapi", className, "addGroupEntry", e);
					APIUtil.auditResourceMgmtEventFailure(this, "create", "[KLMKey: " + uuid + ", " + groupTemplate.toString() + "]", e);
					throw e;
				}
				// add the key from the database to the group
				if (keyLookup != null && group.getDeviceType() == keyLookup.getDeviceType()) {
					debug.trace("klmapi", className, "addGroupEntry", "find a key in database with uuid=" + uuid);
					uuidList.add(uuid);
					type = KLMGroup.MEMBER_TYPE.KEY.getMemberType();
				} else {
					// the key does not exist, or its device type does not match that of the group
					KLMException ke = new KLMException("CTGKM0565E", new Object[]{uuid});
					APIUtil.auditResourceMgmtEventFailure(this, "create", "[KLMKey: " + uuid + ", " + groupTemplate.toString() + "]", ke);
					throw ke;
				}
			} else {
				if (key.getKeyStoreName() != null && key.getAlias() != null) {
					//try to get key the key alias and keystore name
					try {
						keys = APIUtil.getDataStore().lookupKeyByAlias(key.getAlias(), key.getKeyStoreName());
					} catch (TklmDataStoreException e) {
						debug.trace("klmapi", className, "addGroupEntry", e);
						APIUtil.auditResourceMgmtEventFailure(this, "create", "[" + ((KLMKey) entry).toString(), e);
						throw e;
					}
					// add the key from the database to the group
					if (keys != null && keys.length > 0) {
						for (int i = 0; i < keys.length; i++) {
							if (keys[i].getDeviceType() == group.getDeviceType()) {
								uuidList.add(keys[i].getUUID());
							}
						}
						type = KLMGroup.MEMBER_TYPE.KEY.getMemberType();
					} else {
						// the key does not exist
						debug.trace("klmapi", className, "addGroupEntry", "Cannot find the key by alias and keystore name " + key);
						KLMException ke = new KLMException("CTGKM0565E", new Object[]{key.getAlias()});
						APIUtil.auditResourceMgmtEventFailure(this, "create", "[KLMKey: null, " + groupTemplate.toString() + "]", ke);
						throw ke;
					}
				} else {
					KLMException ke = new KLMException("CTGKM0564E", new Object[]{entry});
					APIUtil.auditResourceMgmtEventFailure(this, "create", "[KLMKey: null, " + groupTemplate.toString() + "]", ke);
					throw ke;
				}
			}
			
		} else if (entry instanceof KLMCertificate) {
			// Add a certificate to a key group, identified by uuid or by alias and keystore name
			// check group type
			debug.trace("klmapi", className, "addGroupEntry", "Add a certificate to a key group");
			if (group.getType() != keyGroupType) {
				KLMException ke = new KLMException("CTGKM0566E");
				APIUtil.auditResourceMgmtEventFailure(this, "create", "[" + entry.toString() + ", " + groupTemplate.toString() + "]", ke);
				throw ke;
			}
			
			// check certificate
			certificate = (KLMCertificate)entry;
			uuid = certificate.getUUID();
			if (uuid != null) {
			    // certificate is replaced by the stored copy, while uuid keeps the caller's value,
			    // which is the one added to the member list.
			    certificate = APIUtil.getKMIPDataStore().getCertificate(certificate.getUUID(), KmipEntityInterface.LOOKUP_TYPE.UUID.name());
				if (certificate != null && group.getDeviceType() == certificate.getDeviceType()) {
					debug.trace("klmapi", className, "addGroupEntry", "find a certificate: " + uuid);
					uuidList.add(uuid);
					type = KLMGroup.MEMBER_TYPE.CERTIFICATE.getMemberType();
				} else {
					KLMException ke = new KLMException("CTGKM0567E", new Object[]{uuid});
					APIUtil.auditResourceMgmtEventFailure(this, "create", "[" + entry.toString() + ", " + groupTemplate.toString() + "]", ke);
					throw ke;
				}
			} else {
				if (certificate.getKeyStoreName() != null && certificate.getAlias() != null) {
					//try to get the certificate by the key alias and keystore name
					certLookup = APIUtil.getDataStore().lookupCertificateByAlias(certificate.getAlias(), certificate.getKeyStoreName());
					// add the certificate from the database to the group
					if (certLookup != null && group.getDeviceType() == certLookup.getDeviceType()) {
						uuidList.add(certLookup.getUUID());
						type = KLMGroup.MEMBER_TYPE.CERTIFICATE.getMemberType();
					} else {
						// the certificate does not exist, or its device type does not match that of the group
						debug.trace("klmapi", className, "addGroupEntry", "Cannot find the certificate by alias and keystore name " + certificate);
						KLMException ke = new KLMException("CTGKM0567E", new Object[]{certificate.getAlias()});
						APIUtil.auditResourceMgmtEventFailure(this, "create", "[" + entry.toString() + ", " + groupTemplate.toString() + "]", ke);
						throw ke;
					}
				} else {
					KLMException ke = new KLMException("CTGKM0564E", new Object[]{entry});
					APIUtil.auditResourceMgmtEventFailure(this, "create", "[" + entry.toString() + ", " + groupTemplate.toString() + "]", ke);
					throw ke;
				}
			}
			
		} else {
			// Any other entry type, including null (instanceof is false for null), ends here with
			// CTGKM0570E.
			debug.trace("klmapi", className, "addGroupEntry", "entry is not KLMKey, or KLMCertificate, or KLMDevice: " + entry);
			KLMException ke = new KLMException("CTGKM0570E");
			APIUtil.auditResourceMgmtEventFailure(this, "create", "[" + entry + ", " + groupTemplate.toString() + "]", ke);
			throw ke;
		}
		
		try {
			
			// type is assigned on every path that reaches this call, because each other branch
			// above throws.
			APIUtil.getDataStore().addGroupMembers(uuidList, group.getUuid(), type);
		} catch (TklmDataStoreException e) {
			debug.trace("klmapi", className, "addGroupEntry", e);
			APIUtil.auditResourceMgmtEventFailure(this, "create", "[" + entry.toString() + ", " + groupTemplate.toString() + "]", e);
			throw e;
		}
		APIUtil.auditResourceMgmtEventSuccess(this, "create", "[" + entry.toString() + ", " + groupTemplate.toString() + "]");
		debug.exit("klmapi", className, "addGroupEntry");
	}
	
	

	/**
	 * Session-checked variant. It resolves the group, checks Group_AddEntry for the group's device
	 * type, then validates and adds the entry under the device read, group write and
	 * key/certificate read locks. For keys it is stricter than the private overload: a key
	 * referenced by any device is refused with CTGKM3039E, and a key on another device type gives
	 * CTGKM1109E naming the group's device type. Certificates are matched by uuid or alias with no
	 * device type comparison.
	 */
	@Override
	public void addGroupEntry(KLMUserSession ksuser, Object entry, KLMGroup groupTemplate) throws KLMException {
		debug.entry("klmapi", className, "addGroupEntry");
		KLMGroup group;
		KLMKey key;
		KLMKey keyLookup;
		KLMKey[] keys;
		KLMCertificate certificate;
		KLMCertificate certLookup;
		String uuid;
		Collection<String> uuidList = new ArrayList<String>();
		int type;
		
		
		//Auth
		try{
			// A lookup failure and a missing group both call getAccessibleResources for
			// Group_AddEntry first; the failure rethrows the original exception, and a missing
			// group gives CTGKM0562E.
			group = this.getGroup(groupTemplate);
		}catch(KLMException e){
			authService.getAccessibleResources(ksuser, KLMOperation.Group_AddEntry);
			throw e;
		}
		// validate group
		if (group == null) {
			authService.getAccessibleResources(ksuser, KLMOperation.Group_AddEntry);
			throw new KLMException("CTGKM0562E", new Object[]{groupTemplate.getGroupName()});
		}
		int deviceType = group.getDeviceType();
		KLMDeviceType dt = new KLMDeviceType();
		dt.setInstanceId(deviceType);
		KLMDeviceTypeObject rule = new KLMDeviceTypeObject(dt);
		authService.checkPermission(ksuser, KLMOperation.Group_AddEntry, rule);
		
		debug.trace("KLMLOCKS", className, "addGroupEntry", "acquire locks");
		// Locks are taken in the order device, group, key/certificate, the same relative order
		// every locking method in this class uses, and they are released in reverse order in the
		// finally block.
		KLMLock.tryLocks(new KLMLock[] {
				KLMLock.deviceReadLock,	
				KLMLock.groupWriteLock,
				KLMLock.keyCertReadLock
		});
		
		try {
		
			if (entry instanceof KLMKey) {
				// Add a key to a key group, identified by uuid or by alias and keystore name
				// check group type
				debug.trace("klmapi", className, "addGroupEntry", "Add a key entry");
				if (group.getType() != keyGroupType) {
					KLMException ke = new KLMException("CTGKM0563E");
					APIUtil.auditResourceMgmtEventFailure(this, "create", "[KLMKey: " + ((KLMKey) entry).getUUID() + ", " + groupTemplate.toString() + "]", ke);
					throw ke;
				}
				
				// check Key
				key = (KLMKey)entry;
				uuid = key.getUUID();
				
				if (uuid == null) {
					//try to get key the key alias and keystore name
					if (key.getKeyStoreName() != null && key.getAlias() != null) {
						try {
							keys = APIUtil.getDataStore().lookupKeyByAlias(key.getAlias(), key.getKeyStoreName());
						} catch (TklmDataStoreException e) {
							debug.trace("klmapi", className, "addGroupEntry", e);
							APIUtil.auditResourceMgmtEventFailure(this, "create", "[" + ((KLMKey) entry).toString(), e);
							throw e;
						}
						// add the key from the database to the group
						if (keys != null && keys.length > 0) {
							// Each key sharing the alias is checked in turn, and the first one
							// that is device-referenced or on another device type stops the call
							// before addGroupMembers, so nothing is added. Example: keys on types
							// 3 and 5 for a group on type 3 give CTGKM1109E at the second key.
							for (int i = 0; i < keys.length; i++) {
								// References are counted with the key's own device type, not the
								// group's.
								if(APIUtil.getDataStore().countDevicesReferencingKey(keys[i].getAlias(), keys[i].getDeviceType())>0){
									throw new KLMException("CTGKM3039E");
								}								
								if (keys[i].getDeviceType() == group.getDeviceType()) {
									uuidList.add(keys[i].getUUID());
								}  else {
									// The message shows the group's device type name, looked up
									// from its id.
									String deviceTypeName = APIUtil.getDataStore().lookupDeviceType(group.getDeviceType()).getName();
									throw new KLMException("CTGKM1109E", new Object[] {keys[i].getAlias(), deviceTypeName});
								}
							}
							type = KLMGroup.MEMBER_TYPE.KEY.getMemberType();
						} else {
							// the key does not exist
							debug.trace("klmapi", className, "addGroupEntry", "Cannot find the key by alias and keystore name " + key);
							KLMException ke = new KLMException("CTGKM0565E", new Object[]{key.getAlias()});
							APIUtil.auditResourceMgmtEventFailure(this, "create", "[KLMKey: null, " + groupTemplate.toString() + "]", ke);
							throw ke;
						}
					} else {
						KLMException ke = new KLMException("CTGKM0564E", new Object[]{entry});
						APIUtil.auditResourceMgmtEventFailure(this, "create", "[KLMKey: null, " + groupTemplate.toString() + "]", ke);
						throw ke;
					}
				} else {
				// try to get the key from the database with the unique key uuid
					try {
						keyLookup = APIUtil.getKMIPDataStore().getKey(uuid, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
					} catch (TklmDataStoreException e) {
						debug.trace("klmapi", className, "addGroupEntry", e);
						APIUtil.auditResourceMgmtEventFailure(this, "create", "[KLMKey: " + uuid + ", " + groupTemplate.toString() + "]", e);
						throw e;
					}
					// add the key from the database to the group
					if (keyLookup != null) {
						// The uuid path runs the same reference check before comparing device
						// types, so a referenced key gives CTGKM3039E even when its type matches.
						if(APIUtil.getDataStore().countDevicesReferencingKey(keyLookup.getAlias(), keyLookup.getDeviceType())>0){
							throw new KLMException("CTGKM3039E");
						}
						debug.trace("klmapi", className, "addGroupEntry", "find a key in database with uuid=" + uuid);
						if (keyLookup.getDeviceType() == group.getDeviceType()) {
							uuidList.add(uuid);
						} else {
							String deviceTypeName = APIUtil.getDataStore().lookupDeviceType(group.getDeviceType()).getName();
							throw new KLMException("CTGKM1109E", new Object[] {keyLookup.getAlias(), deviceTypeName});
						}
						type = KLMGroup.MEMBER_TYPE.KEY.getMemberType();
					} else {
						// the key does not exist
						KLMException ke = new KLMException("CTGKM0565E", new Object[]{uuid});
						APIUtil.auditResourceMgmtEventFailure(this, "create", "[KLMKey: " + uuid + ", " + groupTemplate.toString() + "]", ke);
						throw ke;
					}
				}
			} else if (entry instanceof KLMCertificate) {
				// Add a certificate to a key group, identified by uuid or by alias and keystore name
				// check group type
				debug.trace("klmapi", className, "addGroupEntry", "Add a certificate to a key group");
				if (group.getType() != keyGroupType) {
					KLMException ke = new KLMException("CTGKM0566E");
					APIUtil.auditResourceMgmtEventFailure(this, "create", "[" + entry.toString() + ", " + groupTemplate.toString() + "]", ke);
					throw ke;
				}
				
				// check certificate
				certificate = (KLMCertificate)entry;
				uuid = certificate.getUUID();
				// Certificates found by alias are checked only for existence; their device type is
				// not compared with the group's.
				if (uuid == null) {
					if (certificate.getKeyStoreName() != null && certificate.getAlias() != null) {
						//try to get the certificate by the key alias and keystore name
						certLookup = APIUtil.getDataStore().lookupCertificateByAlias(certificate.getAlias(), certificate.getKeyStoreName());
						// add the certificate from the database to the group
						if (certLookup != null) {
							uuidList.add(certLookup.getUUID());
							type = KLMGroup.MEMBER_TYPE.CERTIFICATE.getMemberType();
						} else {
							// the certificate does not exist
							debug.trace("klmapi", className, "addGroupEntry", "Cannot find the certificate by alias and keystore name " + certificate);
							KLMException ke = new KLMException("CTGKM0567E", new Object[]{certificate.getAlias()});
							APIUtil.auditResourceMgmtEventFailure(this, "create", "[" + entry.toString() + ", " + groupTemplate.toString() + "]", ke);
							throw ke;
						}
					} else {
						KLMException ke = new KLMException("CTGKM0564E", new Object[]{entry});
						APIUtil.auditResourceMgmtEventFailure(this, "create", "[" + entry.toString() + ", " + groupTemplate.toString() + "]", ke);
						throw ke;
					}
				} else {
   			        // The stored certificate serves only as an existence check, and the caller's
   			        // uuid is what goes into the member list.
   			        certLookup = APIUtil.getKMIPDataStore().getCertificate(certificate.getUUID(), KmipEntityInterface.LOOKUP_TYPE.UUID.name());
					if (certLookup != null) {
						debug.trace("klmapi", className, "addGroupEntry", "find a certificate: " + uuid);
						uuidList.add(uuid);
						type = KLMGroup.MEMBER_TYPE.CERTIFICATE.getMemberType();
					} else {
						KLMException ke = new KLMException("CTGKM0567E", new Object[]{uuid});
						APIUtil.auditResourceMgmtEventFailure(this, "create", "[" + entry.toString() + ", " + groupTemplate.toString() + "]", ke);
						throw ke;
					}
				}
				
			} else {
				debug.trace("klmapi", className, "addGroupEntry", "entry is not KLMKey, or KLMCertificate, or KLMDevice: " + entry);
				KLMException ke = new KLMException("CTGKM0570E");
				APIUtil.auditResourceMgmtEventFailure(this, "create", "[" + entry + ", " + groupTemplate.toString() + "]", ke);
				throw ke;
			}
			
			try {
				APIUtil.getDataStore().addGroupMembers(uuidList, group.getUuid(), type);
			} catch (TklmDataStoreException e) {
				debug.trace("klmapi", className, "addGroupEntry", e);
				APIUtil.auditResourceMgmtEventFailure(this, "create", "[" + entry.toString() + ", " + groupTemplate.toString() + "]", e);
				throw e;
			}
						
		} finally {
			debug.trace("KLMLOCKS", className, "addGroupEntry", "release locks");
			// Released even when validation throws; the success audit below runs only after
			// release, and only if no exception escaped.
			KLMLock.unlock(new KLMLock[] {KLMLock.keyCertReadLock, KLMLock.groupWriteLock,	KLMLock.deviceReadLock });
		}
		
		APIUtil.auditResourceMgmtEventSuccess(this, "create", "[" + entry.toString() + ", " + groupTemplate.toString() + "]");
		debug.exit("klmapi", className, "addGroupEntry");
	}
	
	
	/**
	 * Deletes a group by uuid with no authorization and no locks. A null uuid gives CTGKM0531E,
	 * and an unknown uuid gives a CTGKM0562E that is audited as a failure. The private overload
	 * does the guard checks and the member cleanup.
	 */
	public void deleteGroup(String groupUuid) throws KLMException {
		debug.entry("klmapi", className, "deleteGroup");
		KLMGroup group;
		
		if (groupUuid == null) {
			throw new KLMException("CTGKM0531E");
		}
		group = APIUtil.getDataStore().lookupGroup(groupUuid);
		if (group != null) {
			deleteGroup(groupUuid, group);
		} else {
			KLMException e = new KLMException("CTGKM0562E", new Object[]{groupUuid});
			APIUtil.auditResourceMgmtEventFailure(this, "delete", groupUuid, e);
			throw e;
		}
		APIUtil.auditResourceMgmtEventSuccess(this, "delete", groupUuid);
		debug.exit("klmapi", className, "deleteGroup");
	}
	/**
	 * Runs guard checks for key groups, then asks the data store to delete the group and removes
	 * the stored material of every key and certificate it reports as removed. The caller must pass
	 * the already looked-up group. Device groups skip the guards and go straight to the delete
	 * loop.
	 */
	private void deleteGroup(String groupUuid, KLMGroup group) throws KLMException {
		if (group.getType() == KLMGroup.GROUP_TYPE.KEY.getGroupType()) {
			debug.trace("klmapi", className, "deleteGroup", "Group type is key group, name is " + group.getGroupName() + ", try to get default group from config");
			DataStoreLocal dataStore = APIUtil.getDataStore();
				// get the default key group
			Properties configProp = dataStore.getDeviceTypeAttributes(group.getDeviceType());
			String defaultKeyGroup=configProp.getProperty("symmetricKeySet");
			String defaultKeyStoreAlias1 = configProp.getProperty("drive.default.alias1");
			String defaultKeyStoreAlias2 = configProp.getProperty("drive.default.alias2");
			
				
				// A key group still named by one or more devices of its device type cannot be
				// deleted and gives CTGKM0217E.
				if(dataStore.countDevicesReferencingKeyGroup(((KLMKeyGroup) group).getGroupName(), group.getDeviceType())>=1)
					throw new KLMException("CTGKM0217E");
				
			// A group whose name equals the configured symmetricKeySet, compared case-sensitively
			// here, is refused with CTGKM0428E; without that attribute the check is skipped.
			if (defaultKeyGroup != null) {
				debug.trace("klmapi", className, "deleteGroup", "get the symmetricKeySet=" + defaultKeyGroup + " from config");
				if (defaultKeyGroup.equals(group.getGroupName())) {
					// do not delete the default key group
					debug.trace("klmapi", className, "deleteGroup", "cannot delete the default key group");
					throw new KLMException("CTGKM0428E");
				}
			}
			
			KLMDeviceType deviceType = dataStore.lookupDeviceType(group.getDeviceType());
			// Only for device types in the LTO family: if isRollOver returns true for
			// LTO_DEFAULT_SYSTEM_ROLLOVER and this group, the delete is refused with CTGKM1707E.
			if(deviceType.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.LTO.ordinal()) {
				ConfigServiceImpl configService = new ConfigServiceImpl();
				String deviceTypeName = deviceType.getName();
				boolean isRollOver = configService.isRollOver("LTO_DEFAULT_SYSTEM_ROLLOVER",groupUuid, deviceTypeName);
				if(isRollOver){
					throw new KLMException("CTGKM1707E",new Object[]{group.getGroupName()});
				}
			}
		}
		
		
		// try to delete the members of the groups
		Collection<Object> removed = null;
		KLMKey removedKey = null;
		KLMCertificate removedCert = null;
		
		KLMKeyStore keyStore = null;
		int index = 0;
		
		KSKeyStoreInterface ksIntrf = KSKeyStoreInterface.getInstance();
		// The data store delete is called again after every non-null result, and the loop ends
		// only when it returns null. Each non-empty result has its material removed before the
		// next call.
		do {
			try {
				removed = APIUtil.getDataStore().deleteGroup(groupUuid);
			} catch (KeyAttachedToDeviceException e) {
				debug.trace("klmapi", className, "deleteGroup", e);
				APIUtil.auditResourceMgmtEventFailure(this, "delete", groupUuid, e);
				throw e;
			} catch (GroupDeleteException e) {
				debug.trace("klmapi", className, "deleteGroup", e);
				APIUtil.auditResourceMgmtEventFailure(this, "delete", groupUuid, e);
				throw new KLMException("CTGKM0436E");
			} catch (EntityDeleteException e) {
				debug.trace("klmapi", className, "deleteGroup", e);
				APIUtil.auditResourceMgmtEventFailure(this, "delete", groupUuid, e);
				throw new KLMException("CTGKM0437E");
			} catch (TklmDataStoreException e) {
				debug.trace("klmapi", className, "deleteGroup", e);
				APIUtil.auditResourceMgmtEventFailure(this, "delete", groupUuid, e);
				throw e;
			}
			
			// remove the material of the keys and certificates removed from the group
			if (removed != null && removed.size() > 0 ) {
				debug.trace("klmapi", className, "deleteGroup", "deleted one or more entries in the group");
		
				index = 1;
				for (Object object : removed) {
					if (object instanceof KLMKey) {
						removedKey = (KLMKey) object;
						
						debug.trace("klmapi", className, "deleteGroup", "deleted KLMKey=" + removedKey);
						// keyStore is shared by key and certificate entries. It is fetched for the
						// first entry and fetched again only when an entry's keystore name
						// differs, ignoring case, from the one already loaded.
						if (keyStore == null) {
							KLMKeyStore query = new KLMKeyStore();
							query.setKeyStoreName(removedKey.getKeyStoreName());
							keyStore = APIUtil.getKeyStore(APIUtil.getDataStore(), query);
						} else {
							if (!keyStore.getKeyStoreName().equalsIgnoreCase(removedKey.getKeyStoreName())) {
								KLMKeyStore query = new KLMKeyStore();
								query.setKeyStoreName(removedKey.getKeyStoreName());
								keyStore = APIUtil.getKeyStore(APIUtil.getDataStore(), query);
							}
						}
						debug.trace("klmapi", className, "deleteGroup", "key store is " + keyStore);
						// if a certificate shares the key's alias, delete the certificate metadata too
						KLMCertificate certLookup = APIUtil.getDataStore().lookupCertificateByAlias(removedKey.getAlias(), removedKey.getKeyStoreName());
						if (certLookup != null) {
							debug.trace("klmapi", className, "deletoneGroup", "this entry has certificate chain");
	                        try {
							    APIUtil.getDataStore().deleteCertificateMeta(removedKey.getAlias(),
									removedKey.getKeyStoreName());
						    } catch (KLMException ke) {
                                debug.trace("klmapi", className, "deleteGroup", ke);
                            }
						} else {
							debug.trace("klmapi", className, "deleteGroup", "this entry does not have certificate chain");
						}

						// When such a certificate exists, material is removed for the certificate
						// and for every key sharing the alias; otherwise only the removed key's
						// own material is removed.
						if (certLookup != null) {
							APIUtil.getDataStore().removeCertificateMaterial(certLookup.getUUID());
							//remove key material for each key in the set
							KLMKey[] keys = APIUtil.getDataStore().lookupKeyByAlias(removedKey.getAlias(), removedKey.getKeyStoreName());
							if(keys != null){
								for (int i=0; i < keys.length; i++) {
								    APIUtil.getDataStore().removeKeyMaterial(keys[i].getUUID());
								}
							}
						} else {
							APIUtil.getDataStore().removeKeyMaterial(removedKey.getUUID());
						}
						
					} else if (object instanceof KLMCertificate) {
						removedCert = (KLMCertificate) object;
						debug.trace("klmapi", className, "deleteGroup", "deleted KLMCertificate=" + removedCert);
						if (keyStore == null) {
							KLMKeyStore query = new KLMKeyStore();
							query.setKeyStoreName(removedCert.getKeyStoreName());
							keyStore = APIUtil.getKeyStore(APIUtil.getDataStore(), query);
						} else {
							if (!keyStore.getKeyStoreName().equalsIgnoreCase(removedCert.getKeyStoreName())) {
								KLMKeyStore query = new KLMKeyStore();
								query.setKeyStoreName(removedCert.getKeyStoreName());
								keyStore = APIUtil.getKeyStore(APIUtil.getDataStore(), query);
							}
						}
						debug.trace("klmapi", className, "deleteGroup", "key store is " + keyStore);

						// if keys share the certificate's alias, delete the key metadata too
						KLMKey[] keys = APIUtil.getDataStore().lookupKeyByAlias(removedCert.getAlias(), removedCert.getKeyStoreName());
						if ( keys!= null && keys.length > 0 ) {
							debug.trace("klmapi", className, "deleteGroup", "this entry has a private key");
							try {
                                APIUtil.getDataStore().deleteKeyMeta(removedCert.getAlias(), removedCert.getKeyStoreName());
                            } catch (KLMException ke) {
                                debug.trace("klmapi", className, "deleteGroup", ke);
                            }
						} else {
							debug.trace("klmapi", className, "deleteGroup", "this entry does not have private key");
						}

						// The certificate is read again by alias after the key metadata delete,
						// and its material removal is skipped if it is no longer found.
						removedCert = APIUtil.getDataStore().lookupCertificateByAlias(removedCert.getAlias(), removedCert.getKeyStoreName());
						if (removedCert != null) {
						    APIUtil.getDataStore().removeCertificateMaterial(removedCert.getUUID());
						}
						//remove key material for each key in the set
						if(keys != null){
							for (int i=0; i < keys.length; i++) {
							    APIUtil.getDataStore().removeKeyMaterial(keys[i].getUUID());
							}
						}
					}
				}
			}
		} while(removed != null);
	}

	
	/**
	 * Session-checked delete. It looks the group up by uuid, checks Group_Delete for its device
	 * type, then runs the private delete under the backup/restore read, device read, group write
	 * and key/certificate read locks.
	 */
	@Override
	public void deleteGroup(KLMUserSession ksuser, String groupUuid) throws KLMException {
		debug.entry("klmapi", className, "deleteGroup");
		KLMGroup group;
		
		if (groupUuid == null) {
			throw new KLMException("CTGKM0531E");
		}
		
		DataStoreLocal dataStore = APIUtil.getDataStore();
		//Auth
		try{
			group = dataStore.lookupGroup(groupUuid);
		}catch(KLMException e){
			authService.getAccessibleResources(ksuser, KLMOperation.Group_Delete);
			KLMException ke = new KLMException("CTGKM0562E", new Object[]{groupUuid});
			APIUtil.auditResourceMgmtEventFailure(this, "delete", groupUuid, e);
			throw e;
		}
		if(group!=null){
			int deviceType = group.getDeviceType();
			KLMDeviceType dt = new KLMDeviceType();
			dt.setInstanceId(deviceType);
			KLMDeviceTypeObject rule = new KLMDeviceTypeObject(dt);
			authService.checkPermission(ksuser, KLMOperation.Group_Delete, rule);
		}else{
			// An unknown uuid gives CTGKM0562E with no failure audit, unlike deleteGroup(String).
			authService.getAccessibleResources(ksuser, KLMOperation.Group_Delete);
			throw new KLMException("CTGKM0562E", new Object[]{groupUuid});
		}
		
		debug.trace("KLMLOCKS", className, "deleteGroup", "acquire locks");
		KLMLock.tryLocks(new KLMLock[] {
				KLMLock.backupRestoreReadLock,
				KLMLock.deviceReadLock,
				KLMLock.groupWriteLock,
				KLMLock.keyCertReadLock
		});
		
		try {
			// The group read before the locks were taken is passed on, so the guard checks see
			// that earlier state.
			deleteGroup(groupUuid, group);
		} finally {
			debug.trace("KLMLOCKS", className, "deleteGroup", "release locks");
			KLMLock.unlock(new KLMLock[] {
					KLMLock.keyCertReadLock,
					KLMLock.groupWriteLock,
					KLMLock.deviceReadLock,
					KLMLock.backupRestoreReadLock
			});
		}
		
		APIUtil.auditResourceMgmtEventSuccess(this, "delete", groupUuid);
		debug.exit("klmapi", className, "deleteGroup");
	}
	
	/**
	 * Resolves the template and removes one member with no authorization; the group type, uuid and
	 * membership checks are in the private overload.
	 */
	public void deleteGroupEntry(Object entry, KLMGroup groupTemplate) throws KLMException {
		debug.entry("klmapi", className, "deleteGroupEntry");
		KLMGroup group;
		
		// validate group
		group = this.getGroup(groupTemplate);
		if (group == null) {
			throw new KLMException("CTGKM0562E", new Object[]{groupTemplate.getGroupName()});
		}
		
		deleteGroupEntry(group, entry);
		debug.exit("klmapi", className, "deleteGroupEntry");
	}
	/**
	 * Removes one key or certificate, identified only by uuid, from a key group. The uuid must be
	 * in the group's own key or certificate id collection, else CTGKM0416E. The membership test
	 * uses contains, so the case must match exactly.
	 */
	private void deleteGroupEntry(KLMGroup group, Object entry) throws KLMException {
		KLMKey key;
		KLMCertificate cert;
		String uuid = null;
		Collection<String> uuidList0;
		ArrayList<String> uuidList;
		
		if (entry instanceof KLMKey) {
			// Delete a key from a key group, identified by its uuid
			// check group type
			debug.trace("klmapi", className, "deleteGroupEntry", "Delete a key entry from group");
			if (group.getType() != keyGroupType) {
				KLMException ke = new KLMException("Cannot delete a key from a device group");
				APIUtil.auditResourceMgmtEventFailure(this, "create", "[KLMKey: " + ((KLMKey) entry).getUUID() + ", " + group.toString() + "]", ke);
				throw ke;
				
			}
			
			// check Key, a single key only
			key = (KLMKey)entry;
			uuid = key.getUUID();
			if (uuid == null) {
				throw new KLMException("CTGKM0560E", new Object[]{pr.getString("CTGKM0515I")});
			}
			
			
			debug.trace("KLMLOCKS", className, "deleteGroupEntry", "acquire groupWriteLock");
			// Only the key path holds the group write lock; the certificate path below runs with
			// no lock.
			KLMLock.groupWriteLock.tryLock();
			try{
			    // The group is passed back to getGroup as a template to read it again under the
			    // lock, which gives the current last active member. Removing the key that is the
			    // last active member, compared ignoring case, is refused with CTGKM0255E.
			    String lastActiveMember = ((KLMKeyGroup)(KLMGroup)getGroup(group)).getLastActiveMember();
				debug.trace("klmapi", className, "deleteGroupEntry", "Last Active Member = "+lastActiveMember);
				debug.trace("klmapi", className, "deleteGroupEntry", "Key UUID = "+key.getUUID());

				if(key.getUUID().equalsIgnoreCase(lastActiveMember)) {
					throw new KLMException("CTGKM0255E");
				}
				
				ConfigServiceImpl configService = new ConfigServiceImpl();
				DataStoreLocal ds = APIUtil.getDataStore();
				KLMDeviceType deviceType = ds.lookupDeviceType(group.getDeviceType());
				String deviceTypeName = deviceType.getName();
				String grpUuid = group.getUuid();
				// When isRollOver is true for this group, removing its only key is refused with
				// CTGKM0440E; with two or more keys the removal goes ahead. Unlike deleteGroup,
				// this check is not limited to the LTO family.
				boolean isRollOver = configService.isRollOver("LTO_DEFAULT_SYSTEM_ROLLOVER",grpUuid, deviceTypeName);
				if(isRollOver ) {
					int keyCountInGroup = ds.getKeyCountInGroup(grpUuid, "");
					if(keyCountInGroup == 1){
						KLMException ke = new KLMException("CTGKM0440E", new Object[]{group.getGroupName()});
						throw ke;
					}					
				}
				
				
			// get the collection of key uuid from the group members
			uuidList0 = ((KLMKeyGroup)group).getKeyIDs();
			if (uuidList0 == null) {
				throw new KLMException("CTGKM0416E", new Object[]{pr.getString("CTGKM0517I")});
			}
			debug.trace("klmapi", className, "deleteGroupEntry", "get the key uuids in this key group " + uuidList0.toString());
			
			// try to find the uuid in the UUID list from the group
			if (uuidList0.contains(uuid)) {
				debug.trace("klmapi", className, "deleteGroupEntry", "found the uuid in this key group: " + uuid);
				uuidList = new ArrayList<String>();
				uuidList.add(uuid);
				
				APIUtil.getDataStore().removeGroupMembers(uuidList, group.getUuid(), KLMGroup.MEMBER_TYPE.KEY.getMemberType());
			} else {
				// cannot find the uuid in the UUID list from the group
				throw new KLMException("CTGKM0416E", new Object[]{pr.getString("CTGKM0517I")});
			}
			}finally{
				debug.trace("KLMLOCKS", className, "deleteGroupEntry", "release groupWriteLock");
				KLMLock.groupWriteLock.unlock();
			}
			
			
		} else if (entry instanceof KLMCertificate) {
			// Delete a certificate from a key group, identified by its uuid
			// check group type
			
			debug.trace("klmapi", className, "deleteGroupEntry", "Delete a certificate entry from group");
			if (group.getType() != keyGroupType) {
				KLMException ke = new KLMException("CTGKM0417E");
				APIUtil.auditResourceMgmtEventFailure(this, "create", "[KLMCertificate: " + ((KLMCertificate) entry).getUUID() + ", " + group.toString() + "]", ke);
				throw ke;
			}
			
			// check certificate
			cert = (KLMCertificate)entry;
			uuid = cert.getUUID();
			if (uuid == null) {
				throw new KLMException("CTGKM0560E", new Object[]{pr.getString("CTGKM0516I")});
			}
			
			// get the collection of certificate uuids from the group members
			uuidList0 = ((KLMKeyGroup)group).getCertIDs();
			if (uuidList0 == null) {
				throw new KLMException("CTGKM0416E", new Object[]{pr.getString("CTGKM0518I")});
			}
			debug.trace("klmapi", className, "deleteGroupEntry", "get the certificate uuids in this key group " + uuidList0.toString());
			
			// try to find the uuid in the UUID list from the group
			if (uuidList0.contains(uuid)) {
				debug.trace("klmapi", className, "deleteGroupEntry", "found the certificate uuid in this key group: " + uuid);
				uuidList = new ArrayList<String>();
				uuidList.add(uuid);
				
				APIUtil.getDataStore().removeGroupMembers(uuidList, group.getUuid(), KLMGroup.MEMBER_TYPE.CERTIFICATE.getMemberType());
			} else {
				// cannot find the uuid in the UUID list from the group
				throw new KLMException("CTGKM0416E", new Object[]{pr.getString("CTGKM0518I")});
			}
			
		} else {
			// Anything other than a key or a certificate, including null, gives CTGKM0419E.
			throw new KLMException("CTGKM0419E", new Object[]{entry});
		}
		
	}
	
	
	/**
	 * Unlike addGroupEntry, any lookup exception is only traced and is replaced by CTGKM0562E with
	 * the template's group name, after getAccessibleResources for Group_DeleteEntry.
	 */
	@Override
	public void deleteGroupEntry(KLMUserSession ksuser, Object entry, KLMGroup groupTemplate) throws KLMException {
		debug.entry("klmapi", className, "deleteGroupEntry");
		KLMGroup group;
		
		// validate group
		//Auth
		try{
			group = this.getGroup(groupTemplate);
		}catch(KLMException e){
			debug.trace("klmapi", className, "deleteGroupEntry", e);
			authService.getAccessibleResources(ksuser, KLMOperation.Group_DeleteEntry);
			throw new KLMException("CTGKM0562E", new Object[]{groupTemplate.getGroupName()});
		}
		
		if (group == null) {
			authService.getAccessibleResources(ksuser, KLMOperation.Group_DeleteEntry);
			throw new KLMException("CTGKM0562E", new Object[]{groupTemplate.getGroupName()});
		}
		
		int deviceType = group.getDeviceType();
		KLMDeviceType dt = new KLMDeviceType();
		dt.setInstanceId(deviceType);
		KLMDeviceTypeObject rule = new KLMDeviceTypeObject(dt);
		authService.checkPermission(ksuser, KLMOperation.Group_DeleteEntry, rule);
		
		// Runs after the Group_DeleteEntry check; the private overload takes the group write lock
		// only for keys.
		deleteGroupEntry(group, entry);
		debug.exit("klmapi", className, "deleteGroupEntry");
	}
	
	
	/**
	 * Serves the next key of a key group in round-robin order and records it as the group's last
	 * active member. With key ids [A, B, C]: last active B returns C. Last active C wraps to A,
	 * unless the stopRoundRobinKeyGrps setting is true (ignoring case), which throws
	 * NoKeyToServeException. A null last active member, or one no longer in the list, returns A.
	 */
	@Override
	public KLMKey getNextKey(KLMUserSession ksuser, KLMKeyGroup groupTemplate) throws NoKeyToServeException, KLMException {
		debug.entry("klmapi", className, "getNextKey in key group: " + groupTemplate);
		KLMGroup group;
		KLMKey key = null;
		KLMKeyGroup group0;
		ConfigServiceImpl configService;
		
		debug.trace("KLMLOCKS", className, "getNextKey", "acquire locks");
		// The locks are taken before the lookup and authorization, so reading the last active
		// member and writing the new one both happen under the same group write lock.
		KLMLock.tryLocks(new KLMLock[] {
				KLMLock.groupWriteLock,	
				KLMLock.keyCertReadLock
		});
		
		try {
		//Auth	
		try {
			group = this.getGroup(groupTemplate);
		} catch (KLMException ke) {
			authService.getAccessibleResources(ksuser, KLMOperation.Group_GetNextKey);
			debug.trace("klmapi", className, "getNextKey", ke);
			throw ke;
		}

		if (group == null) {
			authService.getAccessibleResources(ksuser, KLMOperation.Group_GetNextKey);
			throw new KLMException("CTGKM0562E", new Object[]{groupTemplate.getGroupName()});
		}
		
		// group0 carries only the stored version and the chosen last active member; it is the
		// object written back through updateGroupEntry.
		group0 = new KLMKeyGroup();
		group0.setVersion(((KLMKeyGroup)group).getVersion());
		
		int deviceType = group.getDeviceType();
		KLMDeviceType dt = new KLMDeviceType();
		dt.setInstanceId(deviceType);
		KLMDeviceTypeObject rule = new KLMDeviceTypeObject(dt);
		authService.checkPermission(ksuser, KLMOperation.Group_GetNextKey, rule);

		
		String lastActiveKey = ((KLMKeyGroup)group).getLastActiveMember();
		debug.trace("klmapi", className, "getNextKey", "last active key uuid= " + lastActiveKey);
		List<String> uuidList = ((KLMKeyGroup)group).getKeyIDs();
		// A null or empty key id list gives CTGKM0420E before any key is chosen.
		if (uuidList == null || uuidList.size() == 0) {
			// the key group has no keys
			throw new KLMException("CTGKM0420E");
		}
				
		// if the last active key is null or the last active key is the last one in the key group, next key is the first key in this key group
		if (lastActiveKey != null) {
			for (Iterator<String> iterator = uuidList.iterator(); iterator.hasNext();) {
				if (iterator.next().equals(lastActiveKey)) {
					if (iterator.hasNext()) {
						String uuidRet = iterator.next();
						group0.setLastActiveMember(uuidRet);
						
						// If this lookup returns null, key stays null, and the fallback after the
						// loop replaces both the chosen key and the recorded member with the first
						// key.
						try {
                            key = APIUtil.getKMIPDataStore().getKey(uuidRet, KmipEntityInterface.LOOKUP_TYPE.UUID.name());

						} catch (TklmDataStoreException e) {
							debug.trace("klmapi", className, "getNextKey", e);
							throw e;
						}
					} else {
						configService = new ConfigServiceImpl();
						// The setting is read as a String; only a value equal to true, ignoring
						// case, stops the wrap-around.
						String stopRoundRobinKeyGrps = (String)configService.getAttributeValue("stopRoundRobinKeyGrps");
						debug.trace("klmapi", className, "getNextKey", "stopRoundRobinKeyGrps=" + stopRoundRobinKeyGrps);
						
						if (stopRoundRobinKeyGrps != null && stopRoundRobinKeyGrps.equalsIgnoreCase("true")) {
							throw new NoKeyToServeException("CTGKM0435E"); 
						}

						String uuidRet = uuidList.get(0);
						group0.setLastActiveMember(uuidRet);
						
						try {
                            key = APIUtil.getKMIPDataStore().getKey(uuidRet, KmipEntityInterface.LOOKUP_TYPE.UUID.name());

						} catch (TklmDataStoreException e) {
							debug.trace("klmapi", className, "getNextKey", e);
							throw e;
						}
					}
					// Stops at the first id equal to the last active member, so a duplicated id is
					// handled at its first position.
					break;
				}
			}
			
			// key is still null when the last active member was not in the list, or when the
			// chosen key's lookup returned null.
			if (key == null) {
				// cannot find the uuid in the UUID list
				String uuidRet = uuidList.get(0);
				group0.setLastActiveMember(uuidRet);
				
				try {
                    key = APIUtil.getKMIPDataStore().getKey(uuidRet, KmipEntityInterface.LOOKUP_TYPE.UUID.name());

				} catch (TklmDataStoreException e) {
					debug.trace("klmapi", className, "getNextKey", e);
					throw e;
				}
			}
		} else {
			String uuidRet = uuidList.get(0);
			group0.setLastActiveMember(uuidRet);
			
			try {
                key = APIUtil.getKMIPDataStore().getKey(uuidRet, KmipEntityInterface.LOOKUP_TYPE.UUID.name());

			} catch (TklmDataStoreException e) {
				debug.trace("klmapi", className, "getNextKey", e);
				throw e;
			}
		}
		
		// update group meta in database
		this.updateGroupEntry(group.getUuid(), group0);
		}
		finally{
			debug.trace("KLMLOCKS", className, "getNextKey", "release locks");
			// Released in reverse of the order in which they were taken, even when selection or
			// the group update throws.
			KLMLock.unlock(new KLMLock[] {
                    KLMLock.keyCertReadLock,
                    KLMLock.groupWriteLock
            });
		}
		
		debug.exit("klmapi", className, "getNextKey");
		return key;
	}
	
	/**
	 * Reports which key getNextKey would serve, using the same selection rules, but records
	 * nothing, takes no locks, and checks Group_List instead of Group_GetNextKey. With
	 * stopRoundRobinKeyGrps true and the last active member at the end of the list, it throws the
	 * same NoKeyToServeException.
	 */
	@Override
	public KLMKey getToBeNextKey(KLMUserSession ksuser, KLMKeyGroup groupTemplate) throws NoKeyToServeException, KLMException {
		debug.entry("klmapi", className, "getToBeNextKey");
		KLMGroup group;
		KLMKey key = null;
		ConfigServiceImpl configService;
		//Auth
		try {
			group = this.getGroup(groupTemplate);
			
		} catch (KLMException ke) {
			authService.getAccessibleResources(ksuser, KLMOperation.Group_List);
			debug.trace("klmapi", className, "getToBeNextKey", ke);
			throw ke;
		}
				
		if (group == null) {
			authService.getAccessibleResources(ksuser, KLMOperation.Group_List);
			throw new KLMException("CTGKM0562E", new Object[]{groupTemplate.getGroupName()});
		}
		
		int deviceType = group.getDeviceType();
		KLMDeviceType dt = new KLMDeviceType();
		dt.setInstanceId(deviceType);
		KLMDeviceTypeObject rule = new KLMDeviceTypeObject(dt);
		authService.checkPermission(ksuser, KLMOperation.Group_List, rule);
		
		String lastActiveKey = ((KLMKeyGroup)group).getLastActiveMember();
		debug.trace("klmapi", className, "getToBeNextKey", "last active key uuid is " + lastActiveKey);
		List<String> uuidList = ((KLMKeyGroup)group).getKeyIDs();
		String uuidRet;
		if (uuidList == null || uuidList.size() == 0) {
			throw new KLMException("CTGKM0420E");
		}
				
		// if the last active key is null or the last active key is the last one in the key group, next key is the first key in this key group
		if (lastActiveKey != null) {
			for (Iterator<String> iterator = uuidList.iterator(); iterator.hasNext();) {
				if (iterator.next().equals(lastActiveKey)) {
					if (iterator.hasNext()) {
						uuidRet = iterator.next();
						
						try {
                            key = APIUtil.getKMIPDataStore().getKey(uuidRet, KmipEntityInterface.LOOKUP_TYPE.UUID.name());

						} catch (TklmDataStoreException e) {
							debug.trace("klmapi", className, "getToBeNextKey", e);
							throw e;
						}
					} else {
						// the next active key should be the first key in this key group, unless stopRoundRobinKeyGrps is true
						configService = new ConfigServiceImpl();
						String stopRoundRobinKeyGrps = (String)configService.getAttributeValue("stopRoundRobinKeyGrps");
						debug.trace("klmapi", className, "getNextKey", "stopRoundRobinKeyGrps=" + stopRoundRobinKeyGrps);
						
						if (stopRoundRobinKeyGrps != null && stopRoundRobinKeyGrps.equalsIgnoreCase("true")) {
							throw new NoKeyToServeException("CTGKM0435E"); 
						}
						
						uuidRet = uuidList.get(0);
						
						try {
                            key = APIUtil.getKMIPDataStore().getKey(uuidRet, KmipEntityInterface.LOOKUP_TYPE.UUID.name());

						} catch (TklmDataStoreException e) {
							debug.trace("klmapi", className, "getToBeNextKey", e);
							throw e;
						}
					}
					break;
				}
			}
			
			// The same fallback as getNextKey: a last active member that is missing from the list,
			// or a chosen key whose lookup returned null, leads to the first key.
			if (key == null) {
				// cannot find the uuid in the UUID list
				uuidRet = uuidList.get(0);
				
				try {
                    key = APIUtil.getKMIPDataStore().getKey(uuidRet, KmipEntityInterface.LOOKUP_TYPE.UUID.name());

				} catch (TklmDataStoreException e) {
					debug.trace("klmapi", className, "getToBeNextKey", e);
					throw e;
				}
			}
		} else {
			uuidRet = uuidList.get(0);
			
			try {
                 key = APIUtil.getKMIPDataStore().getKey(uuidRet, KmipEntityInterface.LOOKUP_TYPE.UUID.name());

            } catch (TklmDataStoreException e) {
                debug.trace("klmapi", className, "getToBeNextKey", e);
                throw e;
            }
   		}
		
		debug.exit("klmapi", className, "getToBeNextKey");
		return key;
	}

	/**
	 * Writes group attributes through the data store with no authorization and no locks;
	 * getNextKey calls it with the group's uuid while holding the group write lock. Given a uuid,
	 * the stored group must exist, and any name given must match it ignoring case, else
	 * CTGKM0706E. Without a uuid, the group is found by name and type.
	 */
	private void updateGroupEntry(String uuid, KLMGroup group) throws KLMException {
		debug.entry("klmapi", className, "updateGroupEntry");
		KLMGroup group0 = null;
		
		if (uuid == null) {
			if (group.getGroupName() == null) {
				throw new KLMException("CTGKM0705E", new Object[] {});
			}

			// try to get the group from db
			KLMGroup row0 = new KLMGroup();
			row0.setType(group.getType());
			row0.setGroupName(group.getGroupName());
			
			group0 = this.getGroup(row0);
			if (group0 == null) {
				throw new KLMException("CTGKM0562E", new Object[] {group.getGroupName()});
			}
		} else {
			try {
				group0 = APIUtil.getDataStore().lookupGroup(uuid);
				if ( group0 == null) {
					throw new KLMException("CTGKM0562E", new Object[] {uuid});
				} else {
					if (group.getGroupName() != null && !group0.getGroupName().equalsIgnoreCase(group.getGroupName())) {
						throw new KLMException("CTGKM0706E", new Object[] {group.getGroupName(), uuid});
					}
				}
			} catch (TklmDataStoreException e) {
				debug.trace("klmapi", className, "updateGroupEntry", e);
				throw e;
			}
		}
		
		// The stored version always overwrites whatever version the update object carried; the
		// public overload does this only when the version is -1.
		group.setVersion(group0.getVersion());
		try {
			debug.trace("klmapi", className, "updateGroupEntry", "update these group attributes: " + group);
			
			APIUtil.getDataStore().updateGroup(uuid, group);
		} catch (TklmDataStoreException e) {
			debug.trace("klmapi", className, "updateGroupEntry", e);
						
			throw e;
		}
		
		debug.exit("klmapi", className, "updateGroupEntry");
	}
	
	
	/**
	 * Updates group attributes and, when a new device type is given, moves the group and its keys
	 * to that device type. Group_UpdateEntry is required on the current device type and, when the
	 * request's device type is not -1, on the target as well. The changes run under the
	 * backup/restore, device, group and key/certificate locks.
	 */
	@Override
	public void updateGroupEntry(KLMUserSession ksuser, String uuid, KLMGroup group) throws KLMException {
		debug.entry("klmapi", className, "updateGroupEntry");
		KLMGroup group0 = null;
		//Auth
		if (uuid == null) {
			if (group.getGroupName() == null) {
				throw new KLMException("CTGKM0705E", new Object[] {});
			}

			// try to get the group from db
			KLMGroup row0 = new KLMGroup();
			row0.setType(group.getType());
			row0.setGroupName(group.getGroupName());
			// This path uses the session-checked getGroup, so Group_List permission on the group's
			// device type is also needed, and the resolved uuid is then used for the update.
			group0 = this.getGroup(ksuser, row0);
			if (group0 == null) {
				throw new KLMException("CTGKM0562E", new Object[] {group.getGroupName()});
			}
			uuid = group0.getUuid();
		} else {
			try {
				group0 = APIUtil.getDataStore().lookupGroup(uuid);
				if ( group0 == null) {
					// An unknown uuid and a failed lookup both call getAccessibleResources for
					// Group_UpdateEntry before throwing.
					authService.getAccessibleResources(ksuser, KLMOperation.Group_UpdateEntry);
					throw new KLMException("CTGKM0562E", new Object[] {uuid});
				} else {
					if (group.getGroupName() != null && !group0.getGroupName().equalsIgnoreCase(group.getGroupName())) {
						throw new KLMException("CTGKM0706E", new Object[] {group.getGroupName(), uuid});
					}
				}
			} catch (TklmDataStoreException e) {
				debug.trace("klmapi", className, "updateGroupEntry", e);
				authService.getAccessibleResources(ksuser, KLMOperation.Group_UpdateEntry);
				throw e;
			}
		}

		
		int deviceType = group0.getDeviceType();
		KLMDeviceType dt = new KLMDeviceType();
		dt.setInstanceId(deviceType);
		KLMDeviceTypeObject rule = new KLMDeviceTypeObject(dt);
		authService.checkPermission(ksuser, KLMOperation.Group_UpdateEntry, rule);
		
		// Example: a group on type 3 with target 7 needs permission on both 3 and 7; a target of
		// -1 leaves the device type unchanged and only type 3 is checked.
		if(group.getDeviceType()!=-1){
			debug.trace("klmapi", className, "updateGroupEntry", "update group device type to be " +group.getDeviceType() );
		int targetDeviceType = group.getDeviceType();
		KLMDeviceType targetDt = new KLMDeviceType();
		targetDt.setInstanceId(targetDeviceType);
		rule = new KLMDeviceTypeObject(targetDt);
		authService.checkPermission(ksuser, KLMOperation.Group_UpdateEntry, rule);
		}
		
		int currentDeviceType = group0.getDeviceType();
		int targetDeviceType = group.getDeviceType();

		debug.trace("KLMLOCKS", className, "updateGroupEntry", "acquire locks");
		KLMLock.tryLocks(new KLMLock[] {
				KLMLock.backupRestoreReadLock,
				KLMLock.deviceReadLock,
				KLMLock.groupWriteLock,
				KLMLock.keyCertReadLock
		});
		
		try {
			//group move validation
			if ((targetDeviceType != -1) && (currentDeviceType != targetDeviceType)) {
				
				// Validate group move
				validateGroupMove(ksuser, group0, targetDeviceType);
			
			}

			// A version of -1 in the request is replaced by the stored version; any other value is
			// passed through as given.
			if (group.getVersion() ==-1) {
				group.setVersion(group0.getVersion());
			}
			try {
				debug.trace("klmapi", className, "updateGroupEntry", "update these group attributes: " + group);
				APIUtil.getDataStore().updateGroup(uuid, group);
				
				// The keys follow the group: after the group row is updated, each key in it gets
				// the new device type through updateKeyMeta, using a fresh KLMKey that carries
				// only the key's version and the new type.
				if ((targetDeviceType != -1) && (currentDeviceType != targetDeviceType)) {
					//update keys under this group
					DataStoreLocal dataStore = APIUtil.getDataStore();
					List<KLMKey> keysInGroup = dataStore.searchKeysInGroup(uuid, null, -1);
					for (KLMKey tempKey : keysInGroup) {
						String keyId = tempKey.getUUID();
						KLMKey key = new KLMKey();
						key.setVersion(tempKey.getVersion());
						key.setDeviceType(targetDeviceType);
						dataStore.updateKeyMeta(keyId, key);
					}
				}
				
			} catch (TklmDataStoreException e) {
				debug.trace("klmapi", className, "updateGroupEntry", e);
				throw e;
			}
			
		} finally {
			debug.trace("KLMLOCKS", className, "updateGroupEntry", "release locks");
			KLMLock.unlock(new KLMLock[] {
					KLMLock.keyCertReadLock,
					KLMLock.groupWriteLock,
					KLMLock.deviceReadLock,
					KLMLock.backupRestoreReadLock
			});
		}
		
		debug.exit("klmapi", className, "updateGroupEntry");
	}
	
	/**
	 * Checks whether a group may move from its current device type to targetDeviceType, throwing
	 * on the first rule broken; a normal return allows the move. Both device types must exist, and
	 * the families must match unless the current family is UNKNOWN. The LTO and DS5K families add
	 * checks on device references, and the other families pass once the family rule holds.
	 */
	private void validateGroupMove(KLMUserSession ksuser, KLMGroup group, int targetDeviceType) throws KLMException { 
		debug.entry("klmapi", className, "validateGroupMove");
		
		int currentDeviceType = group.getDeviceType();
		DataStoreLocal dataStore = APIUtil.getDataStore();
		KLMDeviceType currentDeviceObj = dataStore.lookupDeviceType(currentDeviceType);
		KLMDeviceType targetDeviceObj = dataStore.lookupDeviceType(targetDeviceType);
		
		int currentBaseDeviceType = -1;
		int currentBaseDeviceVersion = -1;
		
		// When a device type is missing, CTGKM1703E names it, and the current one wins if both are
		// missing. Example: current 3 and target 7 both missing gives 3.
		if (currentDeviceObj == null || targetDeviceObj == null) {
			// Unexpected error.
			int deviceTypeId = targetDeviceType;
			if (currentDeviceObj == null)
				deviceTypeId = currentDeviceType;

			KLMException e = new KLMException("CTGKM1703E", new Object[] { deviceTypeId });
			throw e;
		}
		
		currentBaseDeviceType = currentDeviceObj.getBaseDeviceFamily();
		currentBaseDeviceVersion = currentDeviceObj.getInstanceId();

		//Check if it valid move
		if (currentDeviceObj.getBaseDeviceFamily() != targetDeviceObj.getBaseDeviceFamily() 
				&& currentDeviceObj.getBaseDeviceFamily() != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {	
			KLMException e = new KLMException("CTGKM1129E");
			throw e;
		}
		
		if( currentBaseDeviceType == KLMDeviceType.BaseDeviceFamily.DS8K.ordinal()) {
			//TO DO 
			//Check Key in the serial number is existed in RUNNING OR IN THE DEVICES
			debug.trace("klmapi", className, "validateGroupMove", "DS8K type valid");
			
		} else if( currentBaseDeviceType == KLMDeviceType.BaseDeviceFamily.LTO.ordinal()) {
			debug.trace("klmapi", className, "validateGroupMove", "LTO type valid");
			//check for device_default_symm_set_name
			Properties extDS = currentDeviceObj.getExtendedProperties();
			String symKeySet = null;
			// the default key group cannot be moved
			if(extDS != null) symKeySet = extDS.getProperty("symmetricKeySet");
			if (symKeySet != null && symKeySet.equalsIgnoreCase(group.getGroupName())) {
				throw new KLMException("CTGKM1120E");
			} 
			
			int instanceId = currentDeviceObj.getInstanceId();
			KLMKeyGroup group0 = (KLMKeyGroup)group;
			String grpUuid = group0.getUuid();
			
			
				DataStoreLocal ds = APIUtil.getDataStore();
				// References are counted against the current device type's instance id; one or
				// more devices naming the group give CTGKM1121E.
				int count = ds.countDevicesReferencingKeyGroup(group0.getGroupName(), instanceId);
				if(count>0){
					throw new KLMException("CTGKM1121E");
				}
				ConfigServiceImpl configService = new ConfigServiceImpl();
				
				String deviceTypeName = currentDeviceObj.getName();
				
				boolean isRollOver = configService.isRollOver("LTO_DEFAULT_SYSTEM_ROLLOVER",grpUuid, deviceTypeName);
				if(isRollOver ) {
					KLMException ke = new KLMException("CTGKM1707E", new Object[]{group0.getGroupName()});
					throw ke;
				}else{
					debug.trace("klmapi", className, "validateGroupMove", "group not in use");
					// The key count is used as the limit for searchKeysInGroup, and each key
					// returned is checked for device references; the first referenced key gives
					// CTGKM1122E.
					int keyCountInGroup = ds.getKeyCountInGroup(group0.getUuid(), null);
					List<KLMKey> keys = null;
					keys = ds.searchKeysInGroup(group0.getUuid(), null, keyCountInGroup);
					
					if (!keys.isEmpty()) {
						debug.trace("klmapi", className, "validateGroupMove", "LTO keys found");						
						for (KLMKey tempKey : keys) {
							count = ds.countDevicesReferencingKey(tempKey.getAlias(), instanceId);
							if(count>0){
								throw new KLMException("CTGKM1122E");
							}
						}							
					}
				} 
				
		} else if( currentBaseDeviceType == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()) {
			debug.trace("klmapi", className, "validateGroupMove", "TS3592 type valid");
			//TO DO
			//Check Key in the serial number is existed in RUNNING OR IN THE DEVICES
		} else if (currentBaseDeviceType == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
			debug.trace("klmapi", className, "validateGroupMove", "DS5000 type valid");
			DataStoreLocal ds = APIUtil.getDataStore();
			// currentBaseDeviceVersion holds the current instance id, so this is the same group
			// reference count as the LTO branch.
			int count = ds.countDevicesReferencingKeyGroup(((KLMKeyGroup)group).getGroupName(), currentBaseDeviceVersion);
			if(count>0){
				throw new KLMException("CTGKM1121E");
			}

		} 
		
	}
	
	
	/**
	 * Replaces the members of a group with the entries in c. For a key group it removes each
	 * current certificate id and key id through deleteGroupEntry(Object, KLMGroup), then adds each
	 * entry of c through the private addGroupEntry, all under the backup/restore, device, group
	 * and key/certificate locks. Group_UpdateEntry on the group's device type is required.
	 */
	@Override
	public void updateGroupEntries(KLMUserSession ksuser, Collection c, KLMGroup group) throws KLMException {
		debug.entry("klmapi", className, "updateGroupEntries");
		//Auth
		KLMGroup group0;
		try {
			group0 = this.getGroup(group);
			
		} catch (KLMException ke) {
			debug.trace("klmapi", className, "updateGroupEntries", ke);
			authService.getAccessibleResources(ksuser, KLMOperation.Group_UpdateEntry);
			throw ke;
		}
		
		if (group0 == null) {
			authService.getAccessibleResources(ksuser, KLMOperation.Group_UpdateEntry);
			throw new KLMException("CTGKM0562E", new Object[]{group.getGroupName()});
		}
		
		int deviceType = group0.getDeviceType();
		KLMDeviceType dt = new KLMDeviceType();
		dt.setInstanceId(deviceType);
		KLMDeviceTypeObject rule = new KLMDeviceTypeObject(dt);
		authService.checkPermission(ksuser, KLMOperation.Group_UpdateEntry, rule);
		
		
		if (group0 instanceof KLMKeyGroup) {
			KLMKeyGroup keyGroup = (KLMKeyGroup)group0;
			// The id collections come from the group read before the locks were taken; the
			// removals go by these ids.
			Collection<String> certIDs = ((KLMKeyGroup) keyGroup).getCertIDs();
			Collection<String> keyIDs = ((KLMKeyGroup) keyGroup).getKeyIDs();
			
			debug.trace("KLMLOCKS", className, "updateGroupEntries", "acquire locks");
			KLMLock.tryLocks(new KLMLock[] {
					KLMLock.backupRestoreReadLock,
					KLMLock.deviceReadLock,
					KLMLock.groupWriteLock,
					KLMLock.keyCertReadLock
			});
			try {
				// delete the cert ids and key ids from this key group, and add those in the collection to this group
				if (certIDs != null) {
					debug.trace("klmapi", className, "updateGroupEntries", "delete the cert ids from key group");
					KLMCertificate cTemplate = new KLMCertificate();
					// One template object is reused for every id, and each deleteGroupEntry call
					// looks group0 up again.
					for (Iterator<String> iterator = certIDs.iterator(); iterator.hasNext();) {
						cTemplate.setUUID(iterator.next());
						deleteGroupEntry(cTemplate, group0);
					}
				}
				
				if (keyIDs != null) {
					debug.trace("klmapi", className, "updateGroupEntries", "delete the key ids from key group");
					KLMKey kTemplate = new KLMKey();
					for (Iterator<String> iterator = keyIDs.iterator(); iterator.hasNext();) {
						// Each key removal runs the last-active and rollover checks, so reaching
						// the group's last active key throws CTGKM0255E and stops the replacement.
						kTemplate.setUUID(iterator.next());
						deleteGroupEntry(kTemplate, keyGroup);
					}
				}
				
				debug.trace("klmapi", className, "updateGroupEntries", "add new group entries");
				for (Iterator iterator = c.iterator(); iterator.hasNext();) {
					// Entries may be keys or certificates, given by uuid or by alias and keystore
					// name; any other object stops the loop with CTGKM0570E.
					addGroupEntry(iterator.next(), group0);
				}
				
			} finally {
				debug.trace("KLMLOCKS", className, "updateGroupEntries", "release locks");
				KLMLock.unlock(new KLMLock[] {
						KLMLock.keyCertReadLock,
						KLMLock.groupWriteLock,
						KLMLock.deviceReadLock,
						KLMLock.backupRestoreReadLock
				});
			}
		} else if (group0 instanceof KLMDeviceGroup) {
			// The device group branch takes no locks.
			KLMDeviceGroup deviceGroup = (KLMDeviceGroup)group0;
			Collection<String> uuids = deviceGroup.getDeviceIDs();
			
			// delete the device ids from this group, and add those in the collection to this group
			if (uuids != null) {
				KLMDevice device = new KLMDevice();
				debug.trace("klmapi", className, "uupdateGroupEntries", "delete device ids from device group");
				for (Iterator<String> iterator = uuids.iterator(); iterator.hasNext();) {
					device.setDeviceUuid(iterator.next());
					deleteGroupEntry(device, deviceGroup);
				}
			}
			
			debug.trace("klmapi", className, "updateGroupEntries", "add new group entries");
			for (Iterator iterator = c.iterator(); iterator.hasNext();) {
				addGroupEntry(iterator.next(), deviceGroup);
			}
		}
		
		debug.exit("klmapi", className, "updateGroupEntries");
	}
	
	
	/**
	 * Listing without paging, with the same authorization and device type filtering as the
	 * paginated overloads; a caller with no accessible device types gets null.
	 */
	@Override
	public Collection<KLMGroup> getGroups(KLMUserSession ksuser, int type, String deviceType) throws KLMException {
		debug.entry("klmapi", className, "getGroups");
		KLMGroup group0 = null;
		Collection<KLMGroup> groups = null;
		if (type == keyGroupType) {
			group0 = new KLMKeyGroup();
		} else if (type == deviceGroupType) {
			group0 = new KLMDeviceGroup();
		} else {
			throw new KLMException("CTGKM0561E", new Object[]{type});
		}
		
		//Authorization
		String[] deviceTypes = null;
		if(deviceType!=null){
			Collection<KLMDeviceTypeObject> deviceTypesColl;
			KLMDeviceType dt = null;
			try{
				dt = APIUtil.getDataStore().lookupDeviceType(deviceType);
			}catch(KLMException e){
				debug.trace("klmapi", className, "getGroups", e);
				deviceTypesColl = authService.getAccessibleResources(ksuser, KLMOperation.Group_List);
				throw e;
			}
			
			KLMDeviceTypeObject rule = new KLMDeviceTypeObject(dt);
			authService.checkPermission(ksuser, KLMOperation.Group_List, rule);
			
			deviceTypes = new String[1];
			deviceTypes[0] = dt.getName();
		}else{
			Collection<KLMDeviceTypeObject> deviceTypesColl = authService.getAccessibleResources(ksuser, KLMOperation.Group_List);
			if(deviceTypesColl == null || deviceTypesColl.isEmpty()){
				return null;
			}
			deviceTypes = new String[deviceTypesColl.size()];
			int index = 0;
			for(KLMDeviceTypeObject dtObj:deviceTypesColl){
				deviceTypes[index] = dtObj.getDeviceType().getName(); 
				index ++;
			}
		}	
		try {
			groups = APIUtil.getDataStore().searchGroups(group0, true, deviceTypes); 
					
		} catch (TklmDataStoreException e) {
			debug.trace("klmapi", className, "getGroups", e);
			APIUtil.auditResourceMgmtEventFailure(this, "retrieve", group0.toString(), e);
			throw e;
		}
		debug.exit("klmapi", className, "getGroups");
		if (groups != null) {
			APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", group0.toString());
		}
		return groups;
	}
	
	/**
	 * Differs from getGroups(ksuser, type, deviceType) in passing false instead of true as the
	 * second searchGroups argument, and in letting a failed device type lookup propagate without
	 * the accessible-resources call.
	 */
	@Override
	public Collection<KLMGroup> getGroupsWithoutMembers(KLMUserSession ksuser,	int type, String deviceType) throws KLMException {
		debug.entry("klmapi", className, "getGroupsWithoutMembers");
		KLMGroup group0 = null;
		Collection<KLMGroup> groups = null;
		
		if (type == keyGroupType) {
			group0 = new KLMKeyGroup();
		} else if (type == deviceGroupType) {
			group0 = new KLMDeviceGroup();
		} else {
			throw new KLMException("CTGKM0561E", new Object[]{type});
		}
		
		//Authorization
		String[] deviceTypes;
		if (deviceType != null) {
			KLMDeviceType dt = APIUtil.getDataStore().lookupDeviceType(deviceType);
			
			KLMDeviceTypeObject rule = new KLMDeviceTypeObject(dt);
			authService.checkPermission(ksuser, KLMOperation.Group_List, rule);
			
			deviceTypes = new String[1];
			deviceTypes[0] = dt.getName();
		} else {
			// Get all device types the user may list groups for.
			Collection<KLMDeviceTypeObject> deviceTypesColl = authService.getAccessibleResources(ksuser, KLMOperation.Group_List);
			// There is no emptiness check here, so an empty accessible set becomes a zero-length
			// name array passed to the search instead of a null return.
			deviceTypes = new String[deviceTypesColl.size()];
			int index = 0;
			for (KLMDeviceTypeObject dtObj : deviceTypesColl) {
				deviceTypes[index] = dtObj.getDeviceType().getName(); 
				index ++;
			}
		}	
		
		try {
			groups = APIUtil.getDataStore().searchGroups(group0, false, deviceTypes);
		} catch (TklmDataStoreException e) {
			debug.trace("klmapi", className, "getGroupsWithoutMembers", e);
			APIUtil.auditResourceMgmtEventFailure(this, "retrieve", group0.toString(), e);
			throw e;
		}
		debug.exit("klmapi", className, "getGroupsWithoutMembers");
		if (groups != null) {
			APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", group0.toString());
		}
		return groups;
	}
	
	/**
	 * Filters by device type instance ids instead of names, and passes type to searchKeyGroups
	 * without checking it against the group type codes; no audit is written.
	 */
	@Override
	public List<KLMKeyGroup> getKeyGroups(KLMUserSession ksuser, int type, String deviceType) throws KLMException {
		debug.entry("klmapi", className, "getKeyGroups");
		
		int[] deviceTypeIDs = null;
		List<KLMKeyGroup> results = null;
		
		if (deviceType != null) {
			KLMDeviceType dt = APIUtil.getDataStore().lookupDeviceType(deviceType);
			
			KLMDeviceTypeObject rule = new KLMDeviceTypeObject(dt);
			authService.checkPermission(ksuser, KLMOperation.Group_List, rule);
			
			deviceTypeIDs = new int[1];
			deviceTypeIDs[0] = dt.getInstanceId();
		} else {
			// Get all device types the user may list groups for.
			Collection<KLMDeviceTypeObject> deviceTypesColl = authService.getAccessibleResources(ksuser, KLMOperation.Group_List);
			if(deviceTypesColl == null || deviceTypesColl.isEmpty()){
				return null;
			}
			deviceTypeIDs = new int[deviceTypesColl.size()];
			int index = 0;
			for (KLMDeviceTypeObject dtObj : deviceTypesColl) {
				deviceTypeIDs[index] = dtObj.getDeviceType().getInstanceId(); 
				index ++;
			}
		}	
		results = APIUtil.getDataStore().searchKeyGroups(type, deviceTypeIDs);
		
		debug.exit("klmapi", className, "getKeyGroups");
		return results;
	}


	/**
	 * Same filtering as the overload above, with paging, sort column, filter map, direction and
	 * CountHolder passed through; the early null return leaves countHolder untouched.
	 */
	@Override
	public List<KLMKeyGroup> getKeyGroups(KLMUserSession ksuser, int type, String deviceType, int start, int count, String sortby, Map<String, String> filterMap, boolean ascending, CountHolder countHolder)
			throws KLMException {
		debug.entry("klmapi", className, "getKeyGroups");
		
		int[] deviceTypeIDs = null;
		List<KLMKeyGroup> results = null;
		
		if (deviceType != null) {
			KLMDeviceType dt = APIUtil.getDataStore().lookupDeviceType(deviceType);
			
			KLMDeviceTypeObject rule = new KLMDeviceTypeObject(dt);
			authService.checkPermission(ksuser, KLMOperation.Group_List, rule);
			
			deviceTypeIDs = new int[1];
			deviceTypeIDs[0] = dt.getInstanceId();
		} else {
			// Get all device types the user may list groups for.
			Collection<KLMDeviceTypeObject> deviceTypesColl = authService.getAccessibleResources(ksuser, KLMOperation.Group_List);
			if(deviceTypesColl == null || deviceTypesColl.isEmpty()){
				return null;
			}
			deviceTypeIDs = new int[deviceTypesColl.size()];
			int index = 0;
			for (KLMDeviceTypeObject dtObj : deviceTypesColl) {
				deviceTypeIDs[index] = dtObj.getDeviceType().getInstanceId(); 
				index ++;
			}
		}
		results = APIUtil.getDataStore().searchKeyGroups(type, deviceTypeIDs, start, count, sortby, filterMap, ascending, countHolder);
		
		debug.exit("klmapi", className, "getKeyGroups");
		return results;
	}

    /**
     * Checks CountReference with no resource rule, then counts the devices that name the group,
     * using the template's name and device type as given; the group is not looked up or validated
     * first.
     */
    @Override
	public int countDevicesReferencingKeyGroup(KLMUserSession ksuser, KLMGroup groupTemplate)
	        throws KLMException {

	    debug.entry("klmapi", className, "countDevicesReferencingKeyGroup()");

	    authService.checkPermission(ksuser, KLMOperation.CountReference, null);
	    int result = 0;
	    try {
	        String keyGroupName = groupTemplate.getGroupName();
	        int deviceType = groupTemplate.getDeviceType();

	        result = APIUtil.getDataStore().countDevicesReferencingKeyGroup(keyGroupName, deviceType);
	    } catch (KLMException e) {
	        debug.exit("klmapi", className, "countDevicesReferencingKeyGroup", "Error searching devices for Key Group: " + e.getMessage());
	        throw e;
	    } finally {
	        debug.exit("klmapi", className, "countDevicesReferencingKeyGroup()");
	    }

	    return result;

	}

    /**
     * Delegates directly to the data store with no authorization check.
     */
    @Override
    public boolean memberExists(String uuid, String certType) throws KLMException {
        return APIUtil.getDataStore().memberExists(uuid, certType);
    }
	

}
