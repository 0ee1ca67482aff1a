/*
 * Data-access entry point for the KMT_GROUP_MEMBERS table, holding the table and column names that
 * GroupMemberFactory also uses. Creation is delegated row by row to GroupMemberFactory, lookups go
 * to GroupMemberSearch, and delete builds its own filter on member and group ids.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.vobjects.TklmGroupMember;

import java.util.ArrayList;
import java.util.Collection;

public class GroupMember {

	public static final String TABLE_NAME = "KMT_GROUP_MEMBERS";

	public static final String COLUMN_GROUPID = "GROUPID";

	public static final String COLUMN_MEMBERID = "MEMBERID";

	public static final String COLUMN_MEMBERTYPE = "MEMBERTYPE";

	public static final String COLUMN_MEMSEQNO = "MEMSEQNO";
	
    private static final String CLASS_NAME = GroupMember.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	

	public GroupMember() {
	}
	
    public Collection<TklmGroupMember> create(Collection<TklmGroupMember> groupMembers) throws TklmDataStoreException
    {
        debug.entry("klmstoreapi", CLASS_NAME, "create(groupMembers)", new Object[] { groupMembers } );
        // A null collection fails here with NullPointerException; an empty one returns an empty
        // list.
        Collection<TklmGroupMember> outlist = new ArrayList<TklmGroupMember>(groupMembers.size()); 
        for(TklmGroupMember groupMember : groupMembers)
        {
        	// Results keep input order; a null element comes back from the factory as null and is
        	// added to the list as null.
        	outlist.add(GroupMemberFactory.getInstance().create(groupMember));
        }
        debug.exit("klmstoreapi", CLASS_NAME, "create(groupMembers)",outlist);
        return outlist;
    }


	public int delete(String memberId, String groupId, int memSeqNo) throws TklmDataStoreException {

        debug.entry("klmstoreapi", CLASS_NAME, "delete(memberId)", new Object[] { memberId } );
        Delete delete = new Delete();
        NamedParameters namedParameters = new NamedParameters();
        namedParameters.addParam(COLUMN_MEMBERID, memberId);
        namedParameters.addParam(COLUMN_GROUPID, groupId);
        // The filter ANDs MEMBERID and GROUPID, so a row is removed only when both match; the
        // count returned is the one the delete reports.
        int count = delete.deleteByANDFilter(TABLE_NAME, "", namedParameters);
        debug.exit("klmstoreapi", CLASS_NAME, "delete(memberId)", new Object[] { count } );
        return count;
	}
	
	public TklmGroupMember lookup(String memberId, String groupId) throws TklmDataStoreException{
        debug.entry("klmstoreapi", CLASS_NAME, "lookup(memberId, groupId)", new Object[] {memberId } );
        GroupMemberSearch groupMemberSearch = GroupMemberSearch.getInstance();
        TklmGroupMember returnVO=groupMemberSearch.lookup(memberId, groupId);
        debug.exit("klmstoreapi", CLASS_NAME, "lookup(memberId, groupId)", returnVO );
		return returnVO;
	}
	
	public Collection<TklmGroupMember> searchByGroupId(String groupId) throws TklmDataStoreException{
        debug.entry("klmstoreapi", CLASS_NAME, "searchByGroupId()" );
        GroupMemberSearch groupMemberSearch = GroupMemberSearch.getInstance();
        Collection<TklmGroupMember> groupMemberVOs=groupMemberSearch.searchByGroupId(groupId);
        debug.exit("klmstoreapi", CLASS_NAME, "searchByGroupId()", groupMemberVOs );
		return groupMemberVOs;
	}
}
