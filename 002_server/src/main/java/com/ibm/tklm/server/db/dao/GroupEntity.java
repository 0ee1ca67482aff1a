package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.EntityDeleteException;
import com.ibm.tklm.common.exception.db.dao.EntityExistsInOtherGroupsException;
import com.ibm.tklm.common.exception.db.dao.GroupDeleteException;
import com.ibm.tklm.common.exception.db.dao.KeyAttachedToDeviceException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.DataStoreConfig;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.vobjects.TklmGroupMember;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class GroupEntity extends TklmEntity {

	public static final String TABLE_NAME = "KMT_GROUP";

	public static final String COLUMN_GROUPTYPE = "GROUPTYPE";
	public static final String COLUMN_GROUP_NAME = "GROUPNAME";
	public static final String COLUMN_INITIALIZATIONDATE = "INITIALIZATIONDATE";
	public static final String COLUMN_ACTIVESTATEDURATION = "ACTIVESTATEDURATION";
	public static final String COLUMN_ACTIVATIONDATE = "ACTIVATIONDATE";
	public static final String COLUMN_LASTACTIVEMEMBER = "LASTACTIVEMEMBER";
	public static final String COLUMN_KEYCOUNT = "KEYCOUNT";
	public static final String COLUMN_KEYUNUSED = "KEYUNUSED";
	public static final String COLUMN_DEVICE_TYPE_ID = "DEVICE_TYPE_ID";

	private String KEYGROUP_DELETE_SIZE_PROP = "keygroup.delete.size";
	private String KEYGROUP_DELETE_PTIME_PROP = "keygroup.delete.processtime";

	
	/**
	 * These are defaults. Each call to delete may overwrite them from the data store
	 * configuration, and since this is a single shared instance the values carry over to later
	 * calls.
	 */
	int groupDeleteSize = 2000;
	int groupDeletePTime = 60;

	private static final String CLASS_NAME = GroupEntity.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	private static GroupEntity theInstance = null;

	private GroupEntity() {
	}

	/**
	 * A single shared instance is created on first use, and the delete batch settings live on it.
	 */
	public static GroupEntity getInstance() {
		if (theInstance == null)
			theInstance = new GroupEntity();
		return theInstance;
	}

	/**
	 * Creates a new group
	 * 
	 * @return KLMGroup
	 * @throws TklmDataStoreException
	 */
	public KLMGroup create(KLMGroup instance) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "create(group)", new Object[] { instance });
		KLMGroup result = com.ibm.tklm.server.db.dao.GroupFactory.getInstance().create(instance);
		debug.exit("klmstoreapi", CLASS_NAME, "create(group)", result);
		return result;
	}

	public Collection<String> addMembers(Collection<String> uuids, String uuid, int memberType)
			throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "addMembers(entityIds, groupId, memberType)",
				new Object[] { uuids, uuid, memberType });
		/*
		 * lookup the group in order to update the keycount and remaining
		 * keycount when keys are added
		 */
		Object obj = this.lookup(uuid, false);
		KLMKeyGroup group = (obj == null ) ? null : (KLMKeyGroup) obj;
		
		if(group == null) {
			ObjectDoesNotExistException odne = new ObjectDoesNotExistException();
			odne.setObjectType(TklmDataStoreException.OBJECT_TYPE.GROUP);
			odne.setObjectUUID(uuid);
			throw odne;
		}
		
		debug.trace("klmstoreapi", CLASS_NAME, "addMembers(entityIds, groupId, memberType)", "KLMGroup=" + group.toString());
		 
		Iterator<String> iter = uuids.iterator();
		Collection<String> attachedEntityIds = new ArrayList<String>(uuids.size());
		Object key = null;
		int membersAdded = 0; // need to keep track of the number of members
								// added
		while (iter.hasNext()) {
			String entityId = iter.next();
			/*
			 * If the new memberType is key or cert, verify that the id
			 * doesn't exist in additional groups
			 */

			if (memberType == KLMGroup.MEMBER_TYPE.CERTIFICATE.getMemberType()
					|| memberType == KLMGroup.MEMBER_TYPE.KEY.getMemberType()) {
				// A key or certificate may belong to only one group. The first conflict throws,
				// and members created earlier in this loop are kept.
				String existingGroupName = this.memberExistsInOtherGroups(entityId, uuid);
				if (existingGroupName != null) {
					Object[] args = { entityId, existingGroupName };
					EntityExistsInOtherGroupsException tdse = new EntityExistsInOtherGroupsException("CTGKM0852E",
							args);
					tdse.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEY);
					throw tdse;
				}
			}
			// This lookup matches on member id and group id only, so the same id is never added
			// twice whatever memberType is given. Existing members are traced and skipped.
			if (!this.memberExists(entityId, uuid, memberType)) {
				if (memberType == KLMGroup.MEMBER_TYPE.GROUP.getMemberType())
					;// group members need no extra handling

				/* create and add a new group member */
				TklmGroupMember instance = new TklmGroupMember();
				instance.setGroupId(uuid);
				instance.setMemberId(entityId);
				instance.setMemberType(memberType);
				key = com.ibm.tklm.server.db.dao.GroupMemberFactory.getInstance().create(instance).getUuid();
				// This collects the UUIDs of the new member records, not the entity ids passed in.
				attachedEntityIds.add((String) key);
				/* only need to increment for keys */
				if (memberType == KLMGroup.MEMBER_TYPE.KEY.getMemberType())
					membersAdded++;

			} else {
				if (debug.isOn("klmstoreapi")) {
					debug.trace("klmstoreapi", CLASS_NAME, "addMembers(entityIds, groupId, memberType)",
							"Member: " + entityId + "( " + KLMGroup.MEMBER_TYPE.getMemberTypeName(memberType)
									+ ") already exists in group: " + uuid);
				}
			}
		}
		debug.trace("klmstoreapi", CLASS_NAME, "addMembers(entityIds, groupId, memberType)", "membersAdded="
				+ membersAdded);
		 
	
		/* Only update the group if keys are being added */
		if (memberType == KLMGroup.MEMBER_TYPE.KEY.getMemberType()) {
			KLMKeyGroup updates = new KLMKeyGroup();
			// The version read at lookup goes along with the update.
			updates.setVersion(group.getVersion());
			// Both branches come to the stored count plus membersAdded. For example, 5 keys plus 3
			// new gives 8. Only members that were actually created are counted.
			if(group.getKeyCount() == 0) {
				updates.setKeyCount(membersAdded);
				debug.trace("klmstoreapi", CLASS_NAME, "addMembers(entityIds, groupId, memberType)"
						, "setKeyCount=" + membersAdded);
				
			}
			else { 
				updates.setKeyCount(group.getKeyCount() + membersAdded);debug.trace("klmstoreapi", CLASS_NAME, "addMembers(entityIds, groupId, memberType)"
						, "setKeyCount=" + (group.getKeyCount() + membersAdded));
				
			}
			if(group.getUnusedKeyCount() == 0) {
				updates.setUnusedKeyCount(membersAdded);
				debug.trace("klmstoreapi", CLASS_NAME, "addMembers(entityIds, groupId, memberType)"
						, "setReaminaingCount=" + membersAdded);
			}
			else {
				updates.setUnusedKeyCount(group.getUnusedKeyCount() + membersAdded);
				debug.trace("klmstoreapi", CLASS_NAME, "addMembers(entityIds, groupId, memberType)"
						, "setRemainingCount=" + (group.getUnusedKeyCount() + membersAdded));
			}

			this.update(uuid, updates);
		}
		debug.exit("klmstoreapi", CLASS_NAME, "addMembers(entityIds, groupId, memberType)", attachedEntityIds);
		return attachedEntityIds;
	}

	/**
	 * Deletes a group
	 * 
	 * @param uuid
	 * @throws TklmDataStoreException
	 */
	public Collection<Object> delete(String uuid) throws TklmDataStoreException {

		/*
		 * Set Query Parameters. Values defined in the data store configuration
		 * will be respected. Else defaults defined will be used.
		 */
		setGroupDeleteParamsSQL();

		/*
		 * Record start time
		 */
		long startTime = System.currentTimeMillis();
		long waitTime = startTime;
		// The time budget is given in seconds. For example, a process time of 60 gives endTime =
		// startTime + 60000 ms.
		long endTime = startTime + (groupDeletePTime * 1000);

		/*
		 * copy of the group to base key specific deletion on.
		 */
		KLMGroup group = this.lookup(uuid);
		Properties deviceProperties = DeviceTypeEntity.getInstance().getDeviceTypeAttributes(
				group.getDeviceType());
		String symKeySetAlias = deviceProperties.getProperty("symmetricKeySet");
		String driveDefaultAlias1 = deviceProperties.getProperty("drive.default.alias1");
		String driveDefaultAlias2 = deviceProperties.getProperty("drive.default.alias2");

		Collection<TklmGroupMember> members = null;
		Collection<KLMKey> keys = null;
		KeyMetaDataEntity keyMetaDataEntity = KeyMetaDataEntity.getInstance();
		CertificateMetaDataEntity.getInstance();
		debug.entry("klmstoreapi", CLASS_NAME, "delete(groupId)", new Object[] { uuid });
		// Only key groups are checked for attached devices. Other group types skip the check.
		if (group != null && group.getType() == KLMGroup.GROUP_TYPE.KEY.getGroupType()) {
			/* checking to see if the group is attached to a device */
			debug.trace("klmstoreapi", CLASS_NAME, "delete", "this is a key group");
			this.checkAttachedDevice(group);

		}

		/*
		 * Only fetch those members associated with this group. Also set a limit
		 * for number of records to delete
		 */
		Delete delete = new Delete();
		// At most groupDeleteSize members are fetched per call, so a large group is removed over
		// repeated calls rather than in one.
		members = GroupMemberSearch.getInstance().searchByGroupId(uuid, groupDeleteSize);

		if (members != null && members.size() != 0) {
			Iterator<TklmGroupMember> iter = members.iterator();

			Collection<String> deletedKeyIds = null;
			/*
			 * Get the device Type for key dereferencing. Only required for keys
			 */
			KLMDeviceType devType = DeviceTypeEntity.getInstance().lookup(group.getDeviceType());

			// The clock is read only after each member is handled, so the member in progress
			// always finishes and one pass can run slightly past endTime. Members left unprocessed
			// stay for the next call.
			while (iter.hasNext() && (waitTime < endTime)) {
				TklmGroupMember nextmem = iter.next();

				// Only key members are deleted and counted here. Other member types are passed
				// over.
				if (nextmem != null && nextmem.getMemberType() == KLMGroup.MEMBER_TYPE.KEY.getMemberType()) {
					KLMKey key = null;
					try {
						// A member whose key no longer exists is traced and passed over, leaving
						// key null.
						key = keyMetaDataEntity.lookup(nextmem.getMemberId());
					} catch (ObjectDoesNotExistException oDNE) {
						/*
						 * You will get an exception if the member does not
						 * exists Log this trace and then move on.
						 */
						debug.trace("klmstoreapi", CLASS_NAME, "delete(groupId)", oDNE);
					}

					if (key != null) {

						/*
						 * For LTO device groups, make sure the protected key
						 * and default keys are not deleted. If such a key is
						 * to be deleted, throw a TklmDataStoreException and
						 * block the delete of the whole group.
						 */

						if (devType.getBaseDeviceFamily() == Integer.valueOf(KLMDeviceType.DefaultDeviceType.LTO.ordinal()).intValue()) {
							String keyAlias = key.getAlias();
							if (keyAlias != null) {
								if (keyAlias.equals(symKeySetAlias)) {
									// A protected or default alias aborts the whole delete with an
									// error, not just the skip of this key.
									throw new TklmDataStoreException("CTGKM0434E", new Object[] { keyAlias });
								}
								if (keyAlias.equals(driveDefaultAlias1) || keyAlias.equals(driveDefaultAlias2)) {
									throw new TklmDataStoreException("CTGKM0761E", new Object[] { keyAlias });
								}
							}
						}

						// The key is added to the returned list before its delete is attempted.
						// Any failure is rethrown as EntityDeleteException carrying the key and
						// group ids, which stops the whole group delete.
						try {
							if (keys == null) {
								keys = new ArrayList<KLMKey>();
							}
							keys.add(key);
							keyMetaDataEntity.delete(key);
							if (deletedKeyIds == null) {
								deletedKeyIds = new ArrayList<String>(1);
							}
							deletedKeyIds.add(key.getUUID());
						} catch (Exception e) {
							EntityDeleteException e1 = new EntityDeleteException(e.getMessage(), false);
							e1.setEntityId(key.getUUID());
							e1.setGroupId(uuid);
							e1.setEx(e);
							throw e1;
						}

					}
				}
				waitTime = System.currentTimeMillis();
			}

			/*
			 * Cleanup TklmGroupMember objects which are part of group
			 */
			if (deletedKeyIds != null) {
				this.deleteMembers(deletedKeyIds, uuid, KLMGroup.MEMBER_TYPE.KEY.getMemberType());
			}
		} else {
			debug.trace("klmstoreapi", CLASS_NAME, "delete", "The group does not contain any members.");
		}

		/*
		 * Delete the group itself only when time remains and no member keys
		 * were deleted in this pass.
		 */
		if ((waitTime < endTime) && (keys == null)) {
			// Keys deleted in this pass leave the group row in place, so a group holding keys
			// needs several calls. For example, with 2500 key members and a batch size of 2000,
			// the first call deletes 2000 keys, the second deletes 500, and only the third, which
			// finds no members, removes the group row.
			int deletesuccess = 0;
			try {
				deletesuccess = delete.delete(com.ibm.tklm.server.db.dao.GroupEntity.TABLE_NAME
						, "", "UUID", uuid);
			} catch (Exception e) {
				GroupDeleteException e1 = new GroupDeleteException();
				e1.setGroupId(uuid);
				e1.setEx(e);
				throw e1;
			}
			/* if no group was deleted */
			if (deletesuccess == 0) {
				ObjectDoesNotExistException dne = new ObjectDoesNotExistException();
				dne.setObjectUUID(uuid);
				dne.setObjectType(TklmDataStoreException.OBJECT_TYPE.GROUP);
				throw dne;
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, "delete(groupId)");
		// This holds the keys deleted in this call. It is null when none were deleted, which is
		// also the case in which the group row itself was removed.
		return (Collection) keys;

	}

	/**
	 * Deletes members from the group
	 * 
	 * @param uuids
	 * @param groupId
	 * @param memberType
	 * @throws TklmDataStoreException
	 */
	public void deleteMembers(Collection<String> uuids, String groupId, int memberType) throws TklmDataStoreException {

		debug.entry("klmstoreapi", CLASS_NAME, "deleteMembers(entityIds, groupId, memberType)", new Object[] {
				uuids, groupId, memberType });

		Iterator<String> iter = uuids.iterator();
		Object key = null;
		GroupMember groupMember;
		// The subset lookup always yields a KLMKeyGroup. Its last active member and version feed
		// the count update below.
		Object obj = this.lookup(groupId, false);
		KLMKeyGroup group = (obj == null ) ? null : (KLMKeyGroup) obj;
		
		while (iter.hasNext()) {
			/*
			 * Delete works w/ either key or cert type
			 */
			String entityId = iter.next();
			groupMember = new GroupMember();
			groupMember.delete(entityId, groupId, memberType);

		}

		/*
		 * lets only update the keycount and remaining keycount for now, for
		 * keytypes
		 */
		if (memberType == KLMGroup.MEMBER_TYPE.KEY.getMemberType()) {
			GroupMemberSearch memberSearch = GroupMemberSearch.getInstance();
			// Counts are recomputed from the stored members rather than decremented. The unused
			// count is total minus used. For example, 10 members with 4 used gives 6 unused.
			int keyCountUsed = memberSearch.getUsedKeyCountInGroup(groupId, group.getLastActiveMember());
			int keyCount = memberSearch.getMemberCountInGroup(groupId);
			KLMKeyGroup updates = new KLMKeyGroup();
			updates.setKeyCount(keyCount);
			updates.setUnusedKeyCount(keyCount - keyCountUsed);
			debug.trace("klmstoreapi", CLASS_NAME, "deleteMembers(entityIds, groupId, memberType)",
					"Keycount=" + keyCount + " keyCountUsed=" + keyCountUsed + " remaining count="
							+ (keyCount - keyCountUsed));
			updates.setVersion(group.getVersion());
			this.update(groupId, updates);
		}

		debug.exit("klmstoreapi", CLASS_NAME, "deleteMembers(entityIds, groupId, memberType)");
		return;

	}

	/**
	 * Applies the given changes to the group
	 * 
	 * @param uuid
	 * @param group
	 * @throws TklmDataStoreException
	 */
	public void update(String uuid, KLMGroup group) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "update(uuid, changes)", new Object[] { group });
		Object result = null;
		GroupUpdate groupUpdate = GroupUpdate.getInstance();
		groupUpdate.update(uuid, group);
		debug.exit("klmstoreapi", CLASS_NAME, "update(uuid, changes)", result);
		return;
	}

	/**
	 * Returns a group from the database with the specified UUID
	 * 
	 * @throws TklmDataStoreException
	 */
	public KLMGroup lookup(String uuid) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "lookup(groupId)", new Object[] { uuid });
		KLMGroup result = GroupSearch.getInstance().lookup(uuid);
		debug.exit("klmstoreapi", CLASS_NAME, "lookup(groupId)", result);
		return result;
	}
	
	/**
	 * Returns a group from the database with the specified UUID
	 * @param uuid
	 * @param subset This flag indicates that only a subset of groups attributes will be retrieved.
	 * The return type will always be returned as a KLMKeyGroup.
	 * @throws TklmDataStoreException
	 */
	public KLMGroup lookup(String uuid, boolean subset) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "lookup(groupId, subset)", new Object[] { uuid });
		GroupSearch gSearch = GroupSearch.getInstance();
		// The result is always a KLMKeyGroup, even when only a subset of attributes is loaded.
		KLMKeyGroup result = gSearch.lookup(uuid, subset);
		debug.exit("klmstoreapi", CLASS_NAME, "lookup(groupId, subset)", result);
		return result;
	}

	/**
	 * Returns the groups matching the template
	 * 
	 * @throws TklmDataStoreException
	 */
	public Collection<KLMGroup> searchByTemplate(KLMGroup instance, boolean full, String[] fields)
			throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "searchByTemplate(group, populateMembers, deviceTypeNames)");
		Collection<KLMGroup> result = GroupSearch.getInstance().searchByTemplate(instance, full, fields);
		debug.exit("klmstoreapi", CLASS_NAME, "searchByTemplate(group, populateMembers, deviceTypeNames)", result);
		return result;
	}

	public Collection<KLMGroup> searchByTemplate(KLMGroup instance, boolean full, String[] fields,int offset, int limit)
			throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "searchByTemplate(group, populateMembers, deviceTypeNames)");
		Collection<KLMGroup> result = GroupSearch.getInstance().searchByTemplate(instance, full, fields
				, offset, limit);
		debug.exit("klmstoreapi", CLASS_NAME, "searchByTemplate(group, populateMembers, deviceTypeNames)", result);
		return result;
	}

	
	public Collection<KLMGroup> searchByTemplate(KLMGroup instance, boolean full,
			String[] fields, int offset, int limit, String orderBy,
			Map<String, String> filters,boolean flag,CountHolder count) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "searchByTemplate(group, populateMembers, deviceTypeNames)");
		Collection<KLMGroup> result = GroupSearch.getInstance().searchByTemplate(instance, full, fields
				, offset, limit, orderBy, filters, flag, count);
		debug.exit("klmstoreapi", CLASS_NAME, "searchByTemplate(group, populateMembers, deviceTypeNames)", result);
		return result;
	}
	
	/**
	 * Returns the groups matching the template, with members populated
	 * 
	 * @throws TklmDataStoreException
	 */
	public Collection<KLMGroup> searchByTemplate(KLMGroup instance) throws TklmDataStoreException {
		// This overload always populates members and applies no field list.
		return this.searchByTemplate(instance, true, null);
	}

	/**
	 * Returns a collection of members within this group
	 * 
	 * @param uuid
	 * @throws TklmDataStoreException
	 */
	public Collection<String> findAllMembers(String uuid) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "findAllMembers(groupId)");
		Collection<String> result = GroupMemberSearch.getInstance().findAllMembers(uuid);
		debug.exit("klmstoreapi", CLASS_NAME, "findAllMembers(groupId)", result);
		return result;
	}

	public List<String> findMembers(String uuid, int limit) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "findAllMembers(groupId, count)");
		List<String> result = GroupMemberSearch.getInstance().findAllMemberKeys(uuid, limit);
		debug.exit("klmstoreapi", CLASS_NAME, "findAllMembers(groupId, count)", result);
		return result;
	}

	/**
	 * @param groupId
	 * @return return the number of members associated with this group
	 * @throws TklmDataStoreException
	 */
	public int getMemberCountInGroup(String groupId) throws TklmDataStoreException {

		debug.entry("klmstoreapi", CLASS_NAME, "getMemberCountInGroup(groupId)");
		int intResult = 0;
		int result = GroupMemberSearch.getInstance().getMemberCountInGroup(groupId);
		debug.exit("klmstoreapi", CLASS_NAME, "getMemberCountInGroup(groupId)", result);
		return result;
	}

	public boolean memberExists(String uuid, String groupId, int memberType) throws TklmDataStoreException {
		// A member is found by member id and group id. memberType plays no part in the match.
		Object obj = GroupMemberSearch.getInstance().lookup(uuid, groupId);
		return (obj == null) ? false : true;
	}

	/**
	 * This method will search for, and return a group id for groups
	 * containing the passed in member.
	 * 
	 * @param uuid
	 * @param groupUUID
	 * @throws TklmDataStoreException
	 */
	public String memberExistsInOtherGroups(String uuid, String groupUUID) throws TklmDataStoreException {
		/* get the groups containing the passed in member, but not this group */
		String groupName = null;
		Collection<TklmGroupMember> groups = GroupMemberSearch.getInstance().searchByMemberId(uuid);
		if (groups != null && groups.size() > 0) {
			Iterator<TklmGroupMember> iter = groups.iterator();
			while (iter.hasNext()) {
				TklmGroupMember grpMem = iter.next();
				// The group the member is being added to does not count as another group.
				if (grpMem.getGroupId().equals(groupUUID))
					continue;
				// If the member is in several other groups, the id of the last one iterated is
				// returned. Null means it is in no other group.
				groupName = grpMem.getGroupId();

			}
		}
		return groupName;
	}

	private void checkAttachedDevice(KLMGroup group) throws KeyAttachedToDeviceException, TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "checkAttachedDevice");
		KLMDevice instance = new KLMDevice();
		/*
		 * sets search template to the symmetric alias, to search device to see
		 * if the group is attached to a device
		 */
		instance.setSymAlias(group.getGroupName());
		Collection<KLMDevice> devices = new DeviceMetaDataSearch().searchByTemplate(instance,
				null);
		if (devices != null && devices.size() > 0) {
			KeyAttachedToDeviceException ktdse = formatExceptionMessage(devices, group);
			throw ktdse;
		}
		debug.exit("klmstoreapi", CLASS_NAME, "checkAttachedDevice");
	}

	private KeyAttachedToDeviceException formatExceptionMessage(Collection<KLMDevice> devices, KLMGroup group) {
		/* construct a comma-separated list of serial numbers */
		String serialNumbers = null;
		boolean first = true;
		Iterator<KLMDevice> iter = devices.iterator();
		while (iter.hasNext()) {
			KLMDevice next = iter.next();

			if (first) {
				// Serial numbers are joined with commas and no spaces. For example, two devices
				// give "A1,B2".
				serialNumbers = next.getSerialNumber();
				first = false;
			} else
				serialNumbers = serialNumbers.concat("," + next.getSerialNumber());

		}
		Object[] args = { group.getUuid(), group.getGroupName(), serialNumbers };
		KeyAttachedToDeviceException ktdse = new KeyAttachedToDeviceException("CTGKM0855E", args);
		ktdse.setObjectType(TklmDataStoreException.OBJECT_TYPE.GROUP);
		ktdse.setObjectUUID(group.getUuid());
		ktdse.setDevicesAttached(devices);
		return ktdse;
	}

	/*
	 * Sets values associated with the properties
	 * keygroup.delete.size
	 * keygroup.delete.processtime
	 */
	private void setGroupDeleteParamsSQL() throws TklmDataStoreException {
		String keyLoad = (String) DataStoreConfig.getInstance().get(KEYGROUP_DELETE_SIZE_PROP);
		String pTime = (String) DataStoreConfig.getInstance().get(KEYGROUP_DELETE_PTIME_PROP);

		String methodName = "setGroupDeleteParamsSQL";

		try {
			// If either property is missing or not numeric, Integer.valueOf throws
			// NumberFormatException. If the size parses but the time does not, the new size is
			// kept, and the time keeps whatever value it last held on this instance.
			groupDeleteSize = Integer.valueOf(keyLoad);
			groupDeletePTime = Integer.valueOf(pTime);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, KEYGROUP_DELETE_SIZE_PROP + "=" + keyLoad);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, KEYGROUP_DELETE_PTIME_PROP + "=" + pTime);
		} catch (NumberFormatException e) {

			debug.trace("klmstoreapi", CLASS_NAME, methodName, "Exception encountered: " + e.toString());
			debug.trace("klmstoreapi", CLASS_NAME, methodName, "Using Defaults: " + KEYGROUP_DELETE_SIZE_PROP
					+ "=" + groupDeleteSize);
		}
	}
	
	/*
	 * Search for key groups that needs more keys
	 */
	public List<KLMKeyGroup> searchKeyGroups(int minThreshold,int[] deviceTypeIds) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "getUnusedKeyCountInGroup(percentage)");
		List<KLMKeyGroup> results = GroupSearch.getInstance().searchKeyGroups(minThreshold,deviceTypeIds);
		debug.exit("klmstoreapi", CLASS_NAME
				, "getUnusedKeyCountInGroup(percentage)", (results != null) ? results.size() : 0);
		return results;
	}
	
	/*
	 * Search for key groups that needs more keys, with paging, ordering and
	 * filtering
	 */
	public List<KLMKeyGroup> searchKeyGroups(int percentage, int[] deviceTypeIds
			, int offset, int limit, String orderBy, Map<String, String> filters
			, boolean applyLimit, CountHolder countHolder) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "getUnusedKeyCountInGroup(percentage)");
		List<KLMKeyGroup> results = GroupSearch.getInstance().searchKeyGroups(percentage, deviceTypeIds
				, offset, limit, orderBy, filters, applyLimit, countHolder);
		debug.exit("klmstoreapi", CLASS_NAME
				, "getUnusedKeyCountInGroup(percentage)", (results != null) ? results.size() : 0);
		return results;
	}

}
