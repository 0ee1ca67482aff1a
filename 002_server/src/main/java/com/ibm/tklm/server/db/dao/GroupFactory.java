/*
 * Stores a group row in KMT_GROUP and then one KMT_GROUP_MEMBERS row per key, certificate, device
 * or subgroup id it holds. create refuses a key-type group whose lower-cased name matches an
 * existing key alias, builds the column values in getNamedParametersMap, inserts them, and copies
 * the UUID and VERSION back onto the group. createGroupMembers then uses that UUID as the group id
 * of every member row it passes to GroupMemberFactory. Key and certificate ids are rejected if
 * another group already holds them, while device and subgroup ids get no such check.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.EntityExistsInOtherGroupsException;
import com.ibm.tklm.common.exception.db.dao.KeyGroupCannotBeKeyAliasException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDeviceGroup;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;
import com.ibm.tklm.server.db.vobjects.TklmGroupMember;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;

class GroupFactory
{
    /**
     * Created lazily by getInstance on first call and reused afterwards.
     */
    private static GroupFactory factory = null;
    private static final String className = GroupFactory.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();

    /**
     * returns the object of the GroupFactory class
     * @return object of GroupFactory class
     */
    public static GroupFactory getInstance()
    {
        if (factory == null)
        {
            factory = new GroupFactory();
        }
        return factory;
    }

    /**
     * creates the group entry in the database
     * @param group group information to be stored in database
     */
    KLMGroup create(KLMGroup group) throws TklmDataStoreException
    {
        // A null group returns null without touching the database or logging.
        if(group == null)
            return group;
        debug.entry("klmstoreapi", className, "create(KLMGroup)", new Object[] { group.toString() });
        // Uses the numeric type code rather than the subclass, so a group whose type is KEY gets
        // the alias check whatever object carries it.
        if(group.getType() == KLMGroup.GROUP_TYPE.KEY.getGroupType())
        {
            debug.trace("klmstoreapi", className, "create(KLMGroup)", "Key Group Type");
            KeyStoreRelation keyRel = new KeyStoreRelation();
            // Both the alias check and the error message use the lower-cased name, so a group
            // named "Tape1" is checked and reported as "tape1"; the stored GROUPNAME keeps its
            // original case.
            String groupName = group.getGroupName().toLowerCase();
            int count = keyRel.getCountByAlias(groupName);
            debug.trace("klmstoreapi", className, "create(KLMGroup)", "count=" + count);
            if(count > 0)
            {
                Object[] errMsgInserts = { groupName };
        	    throw new KeyGroupCannotBeKeyAliasException(errMsgInserts);
            }
        }
        Insert insert = new Insert();
        NamedParameters params =  getNamedParametersMap(group);
        insert.execute("KMT_GROUP", "", params);
        // Both values are read back from the parameter map handed to the insert, so the group gets
        // the UUID generated in getNamedParametersMap and the VERSION held there, which
        // getNamedParametersMap sets to 0.
        group.setUuid((String)params.getParamValue("UUID"));
        group.setVersion((Integer) params.getParamValue("VERSION"));
        debug.exit("klmstoreapi", className, "create(KLMGroup)", (group == null ? null : group.toString()));
        // Runs only after the UUID is set, because each member row uses it as its group id.
        createGroupMembers(group);
        return group;
    }


    private NamedParameters getNamedParametersMap(KLMGroup group)
    {
        debug.entry("klmstoreapi", className, "getNamedParametersMap(KLMCertificate)");
        NamedParameters params = new NamedParameters();
        // The argument passed to createUUID depends on the subclass: "KEYGROUP" for key groups,
        // "GROUP" for any other group.
        if (group instanceof KLMKeyGroup)
        {
            params.addParam("UUID", UUIDFactory.getInstance().createUUID("KEYGROUP"));
        }
        else
        {
            params.addParam("UUID", UUIDFactory.getInstance().createUUID("GROUP"));
        }

        params.addParam("ACTIVESTATEDURATION", group.getActiveStateDuration());
        params.addParam("ACTIVATIONDATE", convertToTimestamp(group.getActivationDate()));
        params.addParam("GROUPNAME", group.getGroupName());
        params.addParam("GROUPTYPE", group.getType());
        params.addParam("INITIALIZATIONDATE", convertToTimestamp(group.getInitializationDate()));
        if (group instanceof KLMKeyGroup)
        {
            // Only key groups supply LASTACTIVEMEMBER; other groups leave that column out of the
            // insert.
            params.addParam("LASTACTIVEMEMBER", ((KLMKeyGroup)group).getLastActiveMember());
        }
        int deviceType=group.getDeviceType();
        // -1 is replaced before storing, so a group with device type -1 is written with
        // DEVICE_TYPE_ID set to UNKNOWN's ordinal, while any other value is stored unchanged.
        if (deviceType == -1)
        {
        	deviceType= KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal();
        }
        params.addParam("DEVICE_TYPE_ID", deviceType);
        params.addParam("VERSION",0);
        debug.exit("klmstoreapi", className, "getNamedParametersMap(KLMCertificate)");
        return params;
    }


    /**
     * Returns null for a null date, otherwise a Timestamp with the same millisecond value, so
     * absent dates are stored as null columns.
     */
    private Timestamp convertToTimestamp(Date date)
    {
        Timestamp ts = null;
        debug.entry("klmstoreapi", className, "convertToTimeStamp (Date)", new Object[] {date } );
        if(date != null)
            ts = new Timestamp(date.getTime());

        debug.exit("klmstoreapi", className, "convertToTimeStamp (Date)",(date == null ? null : ts.toString()));
        return ts;
    }

    private void createGroupMembers(KLMGroup group) throws TklmDataStoreException
    {
    	String groupId = group.getUuid();
    	// Filled by either the key-group or the device-group branch; for any other subclass it
    	// stays null and no member rows are written.
    	Collection<String> subgroups=null;
    	GroupMemberFactory memberFactory=GroupMemberFactory.getInstance();
        if (group instanceof KLMKeyGroup)
        {
            KLMKeyGroup kgroup = (KLMKeyGroup)group;
            Collection<String> keyids = null;
            Collection<String> certids = null;
            keyids = kgroup.getKeyIDs();
            certids = kgroup.getCertIDs();
            subgroups = kgroup.getSubGroups();
            // A null id collection is skipped; an empty one writes nothing.
            if ( keyids != null )
            {
                for (String m : keyids)
                {
                    //if the id exists in some other group, it cannot be added to this group
                    String oldGroupUuid = GroupEntity.getInstance().memberExistsInOtherGroups(m, groupId);
                    if ( oldGroupUuid != null )
                    {
                        Object[] errMsgInserts = { m, oldGroupUuid };
                        EntityExistsInOtherGroupsException eeiogEx = new EntityExistsInOtherGroupsException("CTGKM0851E", errMsgInserts);
                        // Tags the exception as KEY so the caller can tell which kind of member
                        // clashed; the certificate loop below tags it CERTIFICATE instead.
                        eeiogEx.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEY);
                        throw eeiogEx;
                    }
                    TklmGroupMember member = new TklmGroupMember();
                    member.setGroupId(groupId);
                    member.setMemberId(m);
                    member.setMemberType((KLMGroup.MEMBER_TYPE.KEY).getMemberType());
                    memberFactory.create(member);
                }
            }
            if ( certids != null )
            {
                for (String m : certids)
                {
                	//if the id exists in some other group, it cannot be added to this group
                	String oldGroupUuid = GroupEntity.getInstance().memberExistsInOtherGroups(m, groupId);
                	if ( oldGroupUuid != null )
                	{
                		Object[] errMsgInserts = { m, oldGroupUuid };
                		EntityExistsInOtherGroupsException eeiogEx = new EntityExistsInOtherGroupsException("CTGKM0851E", errMsgInserts);
                        eeiogEx.setObjectType(TklmDataStoreException.OBJECT_TYPE.CERTIFICATE);
                		throw eeiogEx;
                	}
                    TklmGroupMember member = new TklmGroupMember();
                    member.setGroupId(groupId);
                    member.setMemberId(m);
                    member.setMemberType((KLMGroup.MEMBER_TYPE.CERTIFICATE).getMemberType());
                    memberFactory.create(member);
                }
            }
        }
        else if (group instanceof KLMDeviceGroup)
        {
            KLMDeviceGroup dgroup = (KLMDeviceGroup)group;
            Collection<String> deviceIds = null;
            deviceIds = dgroup.getDeviceIDs();
            subgroups = dgroup.getSubGroups();
            if ( deviceIds != null )
            {
                // Device ids are inserted directly, without the other-group check applied to keys
                // and certificates.
                for (String m : deviceIds)
                {
                    TklmGroupMember member = new TklmGroupMember();
                    member.setGroupId(groupId);
                    member.setMemberId(m);
                    member.setMemberType(KLMGroup.MEMBER_TYPE.DEVICE.getMemberType());
                    memberFactory.create(member);
                }
            }
        }
        
        // Subgroup ids of both key and device groups become member rows of type GROUP, written
        // after all other members and without an other-group check.
        if (subgroups != null) {
			for (String m : subgroups) {
				TklmGroupMember member = new TklmGroupMember();
				member.setGroupId(groupId);
				member.setMemberId(m);
				member.setMemberType(KLMGroup.MEMBER_TYPE.GROUP.getMemberType());
				memberFactory.create(member);
			}
        }
    }

}
