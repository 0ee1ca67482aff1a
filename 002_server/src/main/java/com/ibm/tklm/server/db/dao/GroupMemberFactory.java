/*
 * Inserts one KMT_GROUP_MEMBERS row for each TklmGroupMember it is given, mapping member id,
 * member type and group id to the columns named in GroupMember. A single instance is created on
 * the first getInstance call and shared.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.vobjects.TklmGroupMember;

public class GroupMemberFactory
{
    private final KMSDebug debug = KMSDebug.getDebug();
    
    private static final String CLASS_NAME = GroupMemberFactory.class.getName();
    
    private static GroupMemberFactory factory = null;

    public static GroupMemberFactory getInstance()
    {
        if (factory == null){
        	factory = new GroupMemberFactory();
        }
        return factory;
    }
    
    public TklmGroupMember create(TklmGroupMember groupMember) throws TklmDataStoreException
    {
        debug.entry("klmstoreapi", CLASS_NAME, "create(TklmGroupMember)", new Object[] {groupMember } );
        // Null input returns null with no insert, which GroupMember.create then places in its
        // result list.
        if(groupMember == null){
            debug.exit("klmstoreapi", CLASS_NAME, "create(TklmGroupMember)", "Null Usage Relation");
            return null;
        }
        Insert insert = new Insert();
        NamedParameters params =  getNamedParametersMap(groupMember);
        insert.execute(GroupMember.TABLE_NAME, "", params);
        debug.exit("klmstoreapi", CLASS_NAME, "create(TklmGroupMember)" );
        // Returns the same object passed in; nothing produced by the insert is copied onto it.
        return groupMember;
    }


    private NamedParameters getNamedParametersMap(TklmGroupMember groupMember)
    {
        debug.entry("klmstoreapi", CLASS_NAME, "getNamedParametersMap (groupMember)",  new Object[] { groupMember } );
        NamedParameters params = new NamedParameters();
        // Only these three columns are supplied; MEMSEQNO is not set here.
        params.addParam(GroupMember.COLUMN_MEMBERID, groupMember.getMemberId());
        params.addParam(GroupMember.COLUMN_MEMBERTYPE, groupMember.getMemberType());
        params.addParam(GroupMember.COLUMN_GROUPID, groupMember.getGroupId());
        debug.exit("klmstoreapi", CLASS_NAME, "getNamedParametersMap (groupMember)", (params == null ? null : params.toString()));
        return params;
    }
    

    
}
