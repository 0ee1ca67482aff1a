/*
 * Writes changes to a row of KMT_GROUP with optimistic versioning. update first checks the
 * caller's version against the stored group found through GroupSearch. For key groups it then
 * recomputes the unused-key count from GroupMemberSearch. Next, detectChanges turns the set fields
 * into column values, which are written with the next version number. The new version is copied
 * back into the caller's group object.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ConcurrentUpdateException;
import com.ibm.tklm.common.exception.db.dao.InvalidVersionException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

import java.sql.Timestamp;

class GroupUpdate {
    private static final String CLASS_NAME = GroupUpdate.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();
    
    private static GroupUpdate theInstance = null;
    
    private GroupUpdate(){
    }
    
    public static GroupUpdate getInstance() {
        if (theInstance == null) {
            theInstance = new GroupUpdate();
        }
        return theInstance;
    }

    
    /**
     * The group passed in is changed in place: for key groups its key counts may be overwritten,
     * and after a successful write its version is set to the new value.
     */
    public void update(String groupId, KLMGroup theGroup) throws TklmDataStoreException {
        final String METHODNAME = "update(String, KLMGroup)";
        // Null arguments return quietly, so nothing is written and no exception is raised.
        if(theGroup == null || groupId == null){
            debug.entry("klmstoreapi", CLASS_NAME, METHODNAME, new Object[]{"Null parameters"});
            debug.exit("klmstoreapi", CLASS_NAME, METHODNAME);
            return;
        }
        debug.entry("klmstoreapi", CLASS_NAME, METHODNAME, new Object[]{groupId, theGroup.toString()});
        
        int versionInRequest = theGroup.getVersion();
        if(versionInRequest < 0){
            InvalidVersionException ivex = new InvalidVersionException();
            ivex.setVersion(versionInRequest);
            throw ivex;
        }
        
        KLMGroup groupToUpdate = this.lookupGroupForUpdate(groupId);
        if(groupToUpdate == null){
            ObjectDoesNotExistException odneex = new ObjectDoesNotExistException();
            odneex.setObjectType(TklmDataStoreException.OBJECT_TYPE.DEVICE);
            odneex.setObjectUUID(groupId);
            throw odneex;
        }
        
        int versionInStore = groupToUpdate.getVersion();
       
        // A request may carry the stored version or a higher one; only an older version is
        // refused. For example, with store 5, request 4 throws, while request 5 writes version 6.
        if(versionInStore > versionInRequest){
            ConcurrentUpdateException cuex = new ConcurrentUpdateException();
            cuex.setVersionInStore(versionInStore);
            cuex.setVersionInUpdateRequest(versionInRequest);
            throw cuex;
        }
        
        NamedParameters where = new NamedParameters();
        where.addParam("UUID", groupId);
        

        // When a key group names a last active member, the unused count is the stored key count
        // minus the used-key count from GroupMemberSearch, never below zero: 10 keys with 3 used
        // gives 7, and 10 with 12 used gives 0. The stored key count also replaces the request's,
        // so this path leaves KEYCOUNT as stored.
        if (theGroup instanceof KLMKeyGroup) {
        	String lastActive = ((KLMKeyGroup)theGroup).getLastActiveMember();
        	if (lastActive != null) {
        		int usedKeyCount = GroupMemberSearch.getInstance().getUsedKeyCountInGroup(groupId, lastActive);
        		int unusedCount = ((KLMKeyGroup)groupToUpdate).getKeyCount()- usedKeyCount;
        		if (unusedCount < 0) unusedCount = 0;
        		((KLMKeyGroup)theGroup).setUnusedKeyCount(unusedCount);
        		((KLMKeyGroup)theGroup).setKeyCount(((KLMKeyGroup)groupToUpdate).getKeyCount());       		
        	}
        }        
        
        NamedParameters changes = detectChanges(theGroup);

       
        
        // increment version in update
        int newVersion = versionInStore +1;
        // The version is derived from the stored value, not the request's, so a request ahead of
        // the store still advances it by exactly one.
        changes.addParam("VERSION", newVersion);
        new Update().execute(
                "KMT_GROUP", "", changes, where);
        
        //update the version in the reference passed in by the client.
        theGroup.setVersion(newVersion);
        
        debug.exit("klmstoreapi", CLASS_NAME, METHODNAME);
    }

    /**
     * Only fields that carry a value become SET columns: null objects, -1 for duration and device
     * type, and negative key counts leave their columns unchanged. An empty last active member
     * (equalsIgnoreCase with "" matches only the empty string) sets LASTACTIVEMEMBER to NULL.
     */
    private NamedParameters detectChanges(KLMGroup theGroup)
            throws TklmDataStoreException {
        final String METHODNAME = "detectChanges(KLMGroup)";
        debug.entry("klmstoreapi", CLASS_NAME, METHODNAME, new Object[]{theGroup != null?theGroup.toString():null});

        debug.trace("klmstoreapi", CLASS_NAME, METHODNAME, "changes=" + theGroup.toString());
        NamedParameters value = new NamedParameters();

        
        if(theGroup.getGroupName() != null) {
            value.addParam("GROUPNAME", theGroup.getGroupName());
        }
        
        if(theGroup.getActivationDate() != null) {
            value.addParam("ACTIVATIONDATE", new Timestamp(theGroup.getActivationDate().getTime()));
        }
        if(theGroup.getActiveStateDuration() != -1) {
            value.addParam("ACTIVESTATEDURATION", theGroup.getActiveStateDuration());
        }
        
        if(theGroup.getInitializationDate() != null) {
            value.addParam("INITIALIZATIONDATE", new Timestamp(theGroup.getInitializationDate().getTime()));
        }
        

        
     // persist last active member
        if (theGroup instanceof KLMKeyGroup) {
            String lastActiveMember = ((KLMKeyGroup)theGroup).getLastActiveMember();
            if (lastActiveMember != null ) {
            	if (lastActiveMember.equalsIgnoreCase("")) {
            		value.addParam("LASTACTIVEMEMBER", (String)null);
            	} else {
            		value.addParam("LASTACTIVEMEMBER", lastActiveMember);
            	}
        	}
        }
        if (theGroup instanceof KLMKeyGroup) {
            int count = ((KLMKeyGroup)theGroup).getKeyCount();
            if (count >= 0)                 
                value.addParam("KEYCOUNT", count);
        }  
        if (theGroup instanceof KLMKeyGroup) {
            int unused = ((KLMKeyGroup)theGroup).getUnusedKeyCount();
            if (unused >= 0)
                value.addParam("KEYUNUSED", unused);
        }
        
        if (theGroup.getDeviceType() != -1) {
            value.addParam("DEVICE_TYPE_ID", theGroup.getDeviceType());
        }
       
                
        debug.exit("klmstoreapi", CLASS_NAME, METHODNAME);
        return value;
    }

    /**
     * Returns null when GroupSearch finds no group with this id, which update reports as
     * ObjectDoesNotExistException.
     */
    private KLMGroup lookupGroupForUpdate(String groupId) throws TklmDataStoreException {
        final String METHODNAME = "lookupGroupForUpdate(uuid)";
        debug.entry("klmstoreapi", CLASS_NAME, METHODNAME, new Object[]{groupId});
        KLMGroup group = GroupSearch.getInstance().lookupForUpdate(groupId);
        debug.exit("klmstoreapi", CLASS_NAME, METHODNAME, group == null?null:"Group = " + group.toString());
        return group;
    }

}
