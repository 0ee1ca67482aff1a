/*
 * Reads rows of the KMT_GROUP_MEMBERS table and turns them into TklmGroupMember objects or into
 * plain lists of member ids. The searchByGroupId overloads, searchByMemberId and lookup each build
 * a NamedParameters filter and pass it to the Search helper. They then hand the returned ResultSet
 * to processResultSet, which builds the objects and closes the result set together with its
 * statement. findAllMembers and both findAllMemberKeys call a searchByGroupId overload and keep
 * only the member ids. The two count methods instead build SQL text through GroupMemberSQLFactory,
 * run it on a Statement from Utils, and read one integer.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;
import com.ibm.tklm.server.db.vobjects.TklmGroupMember;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GroupMemberSearch {
    private static final String CLASS_NAME = GroupMemberSearch.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();
    
    /**
     * Single shared instance, created on the first getInstance call; the class keeps no per-call
     * state, so every method builds its own Search and parameters.
     */
    private static GroupMemberSearch theInstance = null;
    
    private GroupMemberSearch(){
    }
    
    public static GroupMemberSearch getInstance() {
        if (theInstance == null) {
            theInstance = new GroupMemberSearch();
        }
        return theInstance;
    }
    
    /**
     * Returns every member of the group ordered by MEMSEQNO, with 200000 passed in the position
     * the other overloads fill with count. An empty match returns a new empty ArrayList instead of
     * the list built by processResultSet.
     */
    public Collection<TklmGroupMember> searchByGroupId (String groupId) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "searchByGroupId(groupId)");
        Search search = new Search();
        NamedParameters params = new NamedParameters();
        params.addParam("GROUPID", groupId);
        ResultSet rs = search.searchByANDFilter(
            "KMT_GROUP_MEMBERS", "", params, 
            new String[]{"MEMSEQNO"}, 200000);
        Collection<TklmGroupMember> value = processResultSet(rs);
        if(value == null || value.size() == 0){
            debug.exit("klmstoreapi", CLASS_NAME, "searchByGroupId(groupId)", "The search criteria does not match any group.");
            return new ArrayList<TklmGroupMember>(0);
        }else{
            debug.exit("klmstoreapi", CLASS_NAME, "searchByGroupId(groupId)", value);
            return value;
        }
    }
    
    /**
     * Uses the same group filter as the one-argument overload, but passes null where the other
     * overloads pass the MEMSEQNO ordering array, and passes the caller's count as the limit.
     */
    public Collection<TklmGroupMember> searchByGroupId (String groupId, int count) throws TklmDataStoreException{
        debug.entry("klmstoreapi", CLASS_NAME, "searchByGroupId(groupId, count)", new Object[]{groupId, count});
        Search search = new Search();
        NamedParameters params = new NamedParameters();
        params.addParam("GROUPID", groupId);
        ResultSet rs = search.searchByANDFilter(
            "KMT_GROUP_MEMBERS", "", params,null, count);
        Collection<TklmGroupMember> value = processResultSet(rs);
        if(value == null || value.size() == 0){
            debug.exit("klmstoreapi", CLASS_NAME, "searchByGroupId(groupId, count)", "The search criteria does not match any group.");
            return new ArrayList<TklmGroupMember>(0);
        }else{
            debug.exit("klmstoreapi", CLASS_NAME, "searchByGroupId(groupId, count)", value);
            return value;
        }
    }
    
    /**
     * Filters on both GROUPID and MEMBERTYPE, which lets findAllMemberKeys ask for key members
     * only; the MEMSEQNO order and the count limit go to the Search helper.
     */
    public List<TklmGroupMember> searchByGroupId (String groupId, int memberType, int  count) throws TklmDataStoreException {
        String[] order = { "MEMSEQNO" };
        
        debug.entry("klmstoreapi", CLASS_NAME, "searchByGroupId(groupId)");
        Search search = new Search();
        NamedParameters params = new NamedParameters();
        params.addParam("GROUPID", groupId);
        params.addParam("MEMBERTYPE", memberType);
        ResultSet rs = search.searchByANDFilter(
            "KMT_GROUP_MEMBERS", "", params, order, count);
        List<TklmGroupMember> value = processResultSet(rs);
        if(value == null || value.size() == 0){
            debug.exit("klmstoreapi", CLASS_NAME, "searchByGroupId(groupId)", "The search criteria does not match any group.");
            return new ArrayList<TklmGroupMember>(0);
        }else{
            debug.exit("klmstoreapi", CLASS_NAME, "searchByGroupId(groupId)", value);
            return value;
        }
    }
    
    /**
     * Paged form of the group-and-type search: start, count and ascending go to the Search helper
     * with MEMSEQNO as the order column, and the CountHolder is handed to that helper unchanged.
     */
    public List<TklmGroupMember> searchByGroupId (String groupId, int memberType, int  start, int count, boolean ascending, CountHolder ch) throws TklmDataStoreException {
        String[] order = { "MEMSEQNO" };
        
        debug.entry("klmstoreapi", CLASS_NAME, "searchByGroupId(groupId)");
        Search search = new Search();
        NamedParameters params = new NamedParameters();
        params.addParam("GROUPID", groupId);
        params.addParam("MEMBERTYPE", memberType);
        
        ResultSet rs = search.searchByANDFilter(
            "KMT_GROUP_MEMBERS", "", params, order, start, count, ascending, ch);
        List<TklmGroupMember> value = processResultSet(rs);
        if(value == null || value.size() == 0){
            debug.exit("klmstoreapi", CLASS_NAME, "searchByGroupId(groupId)", "The search criteria does not match any group.");
            return new ArrayList<TklmGroupMember>(0);
        }else{
            debug.exit("klmstoreapi", CLASS_NAME, "searchByGroupId(groupId)", value);
            return value;
        }
    }
    
    /**
     * Finds every group row that lists the given member id, across all groups; the three-argument
     * Search call passes no ordering and no limit.
     */
    public Collection<TklmGroupMember> searchByMemberId(String memberId) throws TklmDataStoreException{
        debug.entry("klmstoreapi", CLASS_NAME, "searchByMemberId(memberId)");
        
        Search search = new Search();
        NamedParameters params = new NamedParameters();
        params.addParam("MEMBERID", memberId);
        ResultSet rs = search.searchByANDFilter(
            "KMT_GROUP_MEMBERS", "", params);
        Collection<TklmGroupMember> value = processResultSet(rs);
        if(value == null || value.size() == 0){
            debug.exit("klmstoreapi", CLASS_NAME, "searchByMemberId(memberId)", "The search criteria does not match any member of the group.");
            return new ArrayList<TklmGroupMember>(0);
        }else{
            debug.exit("klmstoreapi", CLASS_NAME, "searchByMemberId(memberId)", value);
            return value;
        }
    }
    
    
    /**
     * Returns the membership row for this member and group pair, or null when there is none. If
     * several rows match, the first in result order wins. A null memberId returns null before any
     * query runs.
     */
    public TklmGroupMember lookup(String memberId, String groupId) throws TklmDataStoreException{
        debug.entry("klmstoreapi", CLASS_NAME, "lookup (memberId, groupId)", new Object[]{memberId, groupId});
        
        if(memberId == null){
            return null;
        }

        
        Search search = new Search();
        NamedParameters params = new NamedParameters();
        params.addParam("MEMBERID", memberId);
        params.addParam("GROUPID", groupId);
        ResultSet rs = search.searchByANDFilter(
            "KMT_GROUP_MEMBERS", "",params);
        Collection<TklmGroupMember> value = processResultSet(rs);
        TklmGroupMember groupMember = null;
        
        if(value.size() > 0){
            groupMember = value.iterator().next();
        }
        debug.exit("klmstoreapi", CLASS_NAME, "lookup (memberId, groupId)", groupMember);
        return groupMember;
    }
    
    
    /**
     * Collects only the member ids of the group, in MEMSEQNO order, using the one-argument search;
     * repeated rows in the table would show up as repeated ids in the list.
     */
    public Collection<String> findAllMembers(String groupId) throws TklmDataStoreException{
        Collection<String> value = new ArrayList<String>();
        Collection<TklmGroupMember> groupMembers = searchByGroupId(groupId);
        
        for(TklmGroupMember member : groupMembers){
            value.add(member.getMemberId());
        }
        return value;
    }
    
    /**
     * Restricts the group search to rows whose MEMBERTYPE equals the KEY member type from
     * KLMGroup, and returns their ids in MEMSEQNO order, at most count of them.
     */
    public List<String> findAllMemberKeys(String groupId, int count) throws TklmDataStoreException{
        List<String> value = new ArrayList<String>();
        List<TklmGroupMember> groupMembers = searchByGroupId(groupId, KLMGroup.MEMBER_TYPE.KEY.getMemberType(), count);

        for(TklmGroupMember member : groupMembers){
            value.add(member.getMemberId());
        }
        return value;
    }
    
    
    /**
     * Paged variant of the key-id listing; start, count, ascending and the CountHolder pass
     * straight through to the paged searchByGroupId.
     */
    public List<String> findAllMemberKeys(String groupId, int start, int count, boolean ascending, CountHolder ch) throws TklmDataStoreException{
        List<String> value = new ArrayList<String>();
        List<TklmGroupMember> groupMembers = searchByGroupId(groupId, KLMGroup.MEMBER_TYPE.KEY.getMemberType(), start, count, ascending, ch);

        for(TklmGroupMember member : groupMembers){
            value.add(member.getMemberId());
        }
        return value;
    }
    
    /**
     * Counts the group's members with SQL text from GroupMemberSQLFactory, with the group id
     * embedded as a literal by quoteLiteral. The result is the first column of the first row, and
     * a query that returns no rows leaves it at 0.
     */
    public int getMemberCountInGroup(String groupId) throws TklmDataStoreException {
        int result = 0;
        final String METHODNAME = "getMemberCountInGroup(String groupId)";
        String sqlCmd = GroupMemberSQLFactory.getInstance().generateGroupMemberCountSQL(quoteLiteral(groupId));
        debug.trace("klmstoreapi", CLASS_NAME, METHODNAME, "sqlCmd=" + sqlCmd );
        Statement stmt = null;        
        ResultSet rs = null;
        try {
            stmt = Utils.createStatement();
            rs = stmt.executeQuery(sqlCmd);
        } catch(SQLException sqle) {                        
            // The statement is closed here when the query fails, because rs then stays null and
            // the finally block below closes the statement only through rs.
            Utils.defaultSqlExceptionHandler(CLASS_NAME, METHODNAME, sqle);
            try {
            	if (stmt != null) {
            		stmt.close();
            	}
            }catch(SQLException e){
            	Utils.defaultSqlExceptionHandler(CLASS_NAME, METHODNAME, e);
            }                
        }
        try {
            // rs is still null only when executeQuery did not return a result, so 0 is reported as
            // the count.
            if(rs == null) {
                debug.exit("klmstoreapi", CLASS_NAME, METHODNAME, new Object[]{0});      
                return 0;                     
            }
            if(rs.next()) {
                result = rs.getInt(1);
            }                                                                                 
        } catch(SQLException sqle) {                        
            Utils.defaultSqlExceptionHandler(CLASS_NAME, METHODNAME, sqle);                 
        }finally {
            try {
                if(rs != null) {
                    // Closing through rs.getStatement() releases the Statement created above,
                    // which is not held in any other variable on the success path.
                    rs.getStatement().close();
                    rs.close();
                    rs = null;                      
                }
            }catch(SQLException sqle){
                Utils.defaultSqlExceptionHandler(CLASS_NAME, METHODNAME, sqle);     
            }      
        }
        debug.exit("klmstoreapi", CLASS_NAME, METHODNAME, "count=" + result);
        return result;
      }
    
    
    /**
     * Copies GROUPID, MEMBERTYPE and MEMBERID of each row into a new TklmGroupMember, keeping row
     * order. The finally block closes the result set and its statement, so callers must not read
     * rs afterwards. The list is created before the loop, so a query with no rows yields an empty
     * list, not null.
     */
    private List<TklmGroupMember> processResultSet(ResultSet rs) throws TklmDataStoreException{
        debug.entry("klmstoreapi", CLASS_NAME, "processResultSet(rs)");
    
        List<TklmGroupMember> value = new ArrayList<TklmGroupMember>();
        try {
            String groupId = null;
            int memberType = 0;
            String memberId = null;
            while(rs.next()) {
                TklmGroupMember groupMember = new TklmGroupMember();
                groupId = rs.getString("GROUPID");
                memberType = rs.getInt("MEMBERTYPE");
                memberId = rs.getString("MEMBERID");
                groupMember.setGroupId(groupId);
                groupMember.setMemberId(memberId);
                groupMember.setMemberType(memberType);
                value.add(groupMember);
            }//end while
        } catch(SQLException sqle) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME,"processResultSet(rs)", sqle);              
        }finally {
            try {
                if(rs != null) {
                    rs.getStatement().close();
                    rs.close();
                    rs = null;                      
                }
            }catch(SQLException sqle){
                Utils.defaultSqlExceptionHandler(CLASS_NAME, "processResultSet(rs)", sqle);      
            }      
        }
        debug.exit("klmstoreapi", CLASS_NAME, "processResultSet(rs)", "Number of group members found: " + value.size());
        return value;
    }
    
    /**
     * Runs the factory's used-key count SQL for the group, passing both the group id and the last
     * active member id as quoted literals; GroupUpdate uses the result to work out how many keys
     * remain unused. Error handling and cleanup follow getMemberCountInGroup step for step.
     */
    public int getUsedKeyCountInGroup(String groupId, String lastActiveMember) throws TklmDataStoreException {
        int result = 0;
        final String METHODNAME = "getUsedKeyCountInGroup(String groupId, String lastActive)";
        String sqlCmd = GroupMemberSQLFactory.getInstance().generateUsedKeyCountInGroupSQL(quoteLiteral(groupId), quoteLiteral(lastActiveMember));
        debug.trace("klmstoreapi", CLASS_NAME, METHODNAME, "sqlCmd=" + sqlCmd );
        Statement stmt = null;        
        ResultSet rs = null;
        try {
            stmt = Utils.createStatement();
            rs = stmt.executeQuery(sqlCmd);
        } catch(SQLException sqle) {                        
            Utils.defaultSqlExceptionHandler(CLASS_NAME, METHODNAME, sqle);
            try {
            	if (stmt != null) {
            		stmt.close();
            	}
            }catch(SQLException e){
            	Utils.defaultSqlExceptionHandler(CLASS_NAME, METHODNAME, e);
            }                
        }
        try {
            if(rs == null) {
                debug.exit("klmstoreapi", CLASS_NAME, METHODNAME, new Object[]{0});      
                return 0;                     
            }
            if(rs.next()) {
                result = rs.getInt(1);
            }                                                                                 
        } catch(SQLException sqle) {                        
            Utils.defaultSqlExceptionHandler(CLASS_NAME, METHODNAME, sqle);                 
        }finally {
            try {
                if(rs != null) {
                    rs.getStatement().close();
                    rs.close();
                    rs = null;                      
                }
            }catch(SQLException sqle){
                Utils.defaultSqlExceptionHandler(CLASS_NAME, METHODNAME, sqle);     
            }      
        }
        debug.exit("klmstoreapi", CLASS_NAME, METHODNAME, "used key count=" + result);
        return result;
      }
    
    // Quotes a value as an SQL string literal, doubling any embedded quotes.
    private static String quoteLiteral(String value) {
        // For example, it's becomes 'it''s'; a null value is concatenated as the text null, giving
        // 'null'.
        return "'" + (value == null ? null : value.replace("'", "''")) + "'";
    }
    
}
