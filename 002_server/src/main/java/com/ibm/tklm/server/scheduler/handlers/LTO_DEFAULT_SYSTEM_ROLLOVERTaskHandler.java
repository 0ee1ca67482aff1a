/*
 * Sets a device type's rollover attribute to the name of a key group, or to the alias of a single
 * key, but only if that target passes validity checks when the scheduled task runs. process parses
 * the task details and looks the UUID up first as a group, then as a key. It rejects destroyed or
 * missing keys, non-key groups, groups with any inactive or missing member, and device-type
 * mismatches, and audits each of those failures. For a group, checkGroup walks its keys,
 * certificates and nested subgroups through checkKeys, checkCerts and the recursive checkSubGroup,
 * which all share the atLeastOneValidKeyFound flag. Any failure or exception inside the try ends
 * in an audit record, and the data store session is removed in the finally block.
 */
package com.ibm.tklm.server.scheduler.handlers;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.RemoveException;

/**
 * This task will set new default rollover Symmetric key
 */

class LTO_DEFAULT_SYSTEM_ROLLOVERTaskHandler implements IDelegatedTaskHandler {
	/**
	 * Device type attribute that receives the chosen group name or key alias; it is written only
	 * on the success paths of process.
	 */
	public static final String PROPERTY_NAME_LTO_SYSTEM_DEFAULT_ROLLOVER_ALIAS = "symmetricKeySet";

	private static final String CLASS_NAME = LTO_DEFAULT_SYSTEM_ROLLOVERTaskHandler.class
			.getName();

	// Used to determine if the group contains Expired/Deactivated/Compromised
	// keys only.
	private boolean atLeastOneValidKeyFound = false;

	/**
	 * Shared static tracer; every trace in this class passes CLASS_NAME as its source.
	 */
	private static KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Default empty constructor 
	 */
	public LTO_DEFAULT_SYSTEM_ROLLOVERTaskHandler() {
		// The scheduler bean builds this handler with Class.newInstance, which needs this public
		// no-argument constructor.
		super();
	}

	/**
	 * This method will contain the main processing logic for the task
	 * 
	 * @param taskId
	 *            (id of scheduler task)
	 * @param taskType
	 *            (type of the scheduler task)
	 * @param taskName
	 *            (name of the scheduler task)
	 * @param taskDetails
	 *            (group or key UUID and device type name, separated by '&')
	 * 
	 * @exception KLMException
	 *                if there was an error the during processing
	 */

	@Override
	public void process(String taskId, String taskType, String taskName,
			String taskDetails) throws KLMException 
	{
	    // taskDetails has the form "<group or key UUID>&<device type name>", e.g. "abc-123&LTO"
	    // gives groupId "abc-123" and device type "LTO".
	    debug.entry("scheduler", CLASS_NAME, "process", new Object[]{ taskId, taskType, taskName, taskDetails});

	    // Appended to trace messages so each one shows which scheduled task produced it.
	    String taskInfo =  "Task details: " + taskId + "|" + taskType + "|" + taskName + "|" + taskDetails;

	    // This runs before the try block, so a details string with no '&' (indexOf returns -1) or
	    // a null one throws out of process without an audit record.
	    String groupId = taskDetails.substring(0, taskDetails.indexOf('&'));

	    KLMGroup group = null;
	    KLMKey key = null;
	    // Kept null until a session is obtained, so the finally block removes only a session that
	    // really exists.
	    DataStoreLocal dataStore = null;
	    try
	    {
            dataStore = APIUtil.getDataStore();

            // The UUID is tried as a group first; only when no group matches is it tried as a key.
            group = dataStore.lookupGroup(groupId);

            if (group == null)
            {
                // There are 2 possibilities in this case.
                // 1. There is no group with the passed in group id
                // 2. There is a key that has groupId as UUID
                
                // let's check if there is a key with such UUID 
                debug.trace("scheduler", CLASS_NAME, "process", "Group with uuid " + groupId + " does not exist." + taskInfo);

                KLMKey searchKey = new KLMKey();
                searchKey.setUUID(groupId);	        
                // A template key carrying only the UUID is used as the search filter, and only the
                // first match is taken.
                Collection keys = dataStore.searchKeysMeta(searchKey);
                if(keys != null && keys.size() > 0){
                    key = (KLMKey) keys.iterator().next();
                }
                
                // A destroyed key is treated as absent, so it gets the same "does not exist" audit
                // message as a UUID that matches nothing.
                if(key == null || key.getState() == KeyState.DESTROYED || key.getState() == KeyState.DESTROYED_COMPROMISED){
                    APIUtil
                            .auditResourceMgmtEventFailure(this, "execute",
                                    "Rollover scheduler task id: " + taskId,
                                    "Group with uuid " + groupId + " does not exist.");
                    return;
                }
            }
            
            // Reached only with a group, or with a key that is not destroyed, because the block
            // above returns in every other case.
            if ( group != null || key != null) 
            {
                // The device type name is everything after the first '&', so "abc&LTO&x" yields
                // "LTO&x".
                String deviceTypeName = taskDetails.substring(taskDetails.indexOf('&') + 1);
    
                // Obtaining DeviceType class instance by the name.
                KLMDeviceType deviceType = dataStore.lookupDeviceType(deviceTypeName);
                if(group != null)
                {
                    // A group's type decides whether it can hold keys; certificate groups stop
                    // here before any member checks run.
                    int groupType = group.getType();
                    
                    // Checking to make sure the group is key group.
                    // (certificate group can not be used for rollover).
                    if (groupType != KLMGroup.GROUP_TYPE.KEY.getGroupType()) {
                        debug.trace("scheduler", CLASS_NAME, "process",
                                "Not a key group: " + group.toString() + ". " + taskInfo);
                        APIUtil
                                .auditResourceMgmtEventFailure(this, "execute",
                                        "Rollover scheduler task id: "
                                                + taskId + ", Device type: " + deviceTypeName,
                                                "Group with name " + group.getGroupName() + " is not a key group - new rollover value is not set");
                        return;
                    }
                    
                    // Checking if the group is not expired/deactivated/compromised.
                    if (!checkGroup((KLMKeyGroup) group, dataStore)) {
                        
                        debug.trace("scheduler", CLASS_NAME, "process",
                                "Group is invalid for rollover: " + group.toString() + ". " + taskInfo);
                        APIUtil
                                .auditResourceMgmtEventFailure(this, "execute",
                                        "Rollover scheduler task id: "
                                                + taskId + ", Device type: " + deviceTypeName,
                                                "Group with name " + group.getGroupName() + " is invalid for rollover - new rollover value is not set");

                        return;
                    }
        
                    // The group's device type must equal the requested one, unless the group's
                    // type is UNKNOWN, which passes for any device type.
                    String name = group.getGroupName();
                    int gDevType  = group.getDeviceType();
                    int dDevType = deviceType.getInstanceId();
                    if(gDevType != dDevType && gDevType != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal())
                    {
                        debug.trace("scheduler", CLASS_NAME, "process", "Key Group with name:"+
                                "\n" + name +" is currenly in device group (" +
                                gDevType + "), which is not equal to the device group (" + dDevType +
                                ") at the time this rollover task was scheduled - rollover value is not set. " + taskInfo);

                        APIUtil
                        .auditResourceMgmtEventFailure(this, "execute",
                                "Rollover scheduler task id: "
                                        + taskId + ", Device type: " + deviceTypeName,
                                        "Key Group with name (" + name +
                                        ") is currenly in device group (" + gDevType +
                                        "), which is not equal to the device group (" + dDevType +
                                        ") at the time this rollover task was scheduled - rollover value is not set. ");
                    }
                    else
                    {
                        // Records the group name, not its UUID, as the rollover value for this
                        // device type.
                        dataStore.addDeviceTypeAttribute(deviceType.getInstanceId(),
                                PROPERTY_NAME_LTO_SYSTEM_DEFAULT_ROLLOVER_ALIAS,
                                name);
                        
                        debug.trace("scheduler", CLASS_NAME, "process", "Executed task: " + taskInfo);
                        APIUtil
                                .auditResourceMgmtEventSuccess(this, "execute",
                                        "Rollover scheduler task id: "
                                                + taskId + ", Key group name: " + group.getGroupName() + ", Device type: " + deviceTypeName);
                    }
                } 
                else
                {
                    // Single-key branch; it checks only this key, not any group.
                    if(key != null)
                    {
                        // Checking if the key is not expired/deactivated/compromised.
                        if (!isKeyActive(key)) {
                            
                            debug.trace("scheduler", CLASS_NAME, "process", "Key is not active. " + taskInfo);
                            APIUtil
                            .auditResourceMgmtEventFailure(this, "execute",
                                    "Rollover scheduler task id: "
                                            + taskId + ", Device type: " + deviceTypeName,
                                            "Key:\n" + key.getAlias() + 
                                            "\nKey is invalid for rollover - new rollover value is not set");
                        }
                        else
                        {
                            // Obtaining the key alias
                            String name = key.getAlias();
        
                            // Unlike the group branch, there is no UNKNOWN exemption here: the
                            // key's device type must match exactly.
                            int gDevType = key.getDeviceType();
                            int dDevType = deviceType.getInstanceId();
        
                            if(gDevType == dDevType)
                            {
                                // Adding the key alias to the "symmetricKeySet" device type attribute.
                                dataStore.addDeviceTypeAttribute (deviceType.getInstanceId(),
                                        PROPERTY_NAME_LTO_SYSTEM_DEFAULT_ROLLOVER_ALIAS,
                                        name);
                                
                                debug.trace("scheduler", CLASS_NAME, "process", "Executed task: " + taskInfo);
                                APIUtil
                                        .auditResourceMgmtEventSuccess(this, "execute",
                                                "Rollover scheduler task id: "
                                                        + taskId + ", Key alias: " + name + ", Device type: " + deviceTypeName);
                                
                            }else
                            {
                                debug.trace("scheduler", CLASS_NAME, "process", "Key with alias:"+
                                        "\n" + key.getAlias() +" is currenly in device group (" +
                                        gDevType + "), which is not equal to the device group (" + dDevType +
                                        ") at the time this rollover task was scheduled - rollover value is not set. " + taskInfo);
        
                                   APIUtil
                                   .auditResourceMgmtEventFailure(this, "execute",
                                           "Rollover scheduler task id: "
                                                   + taskId + ", Device type: " + deviceTypeName,
                                                   "Key with alias:\n" + key.getAlias() + 
                                                   " is currenly in device group (" + gDevType +
                                                   "), which is not equal to the device group (" + dDevType +
                                                   ") at the time this rollover task was scheduled - rollover value is not set. ");
                            }
                        }

                    }
                }                
            }
        } catch (Throwable t) {
            // Catching Throwable turns any failure, including runtime errors, into a trace and a
            // failure audit, so process returns normally to the dispatcher.
            debug.trace("scheduler", CLASS_NAME, "process", "Exception: " + t.getMessage(), t);
            APIUtil.auditResourceMgmtEventFailure(this, "execute",
                    "Rollover scheduler task id: "+taskId, t);
        }
        finally{
            // Removing the data-store session releases it whether or not the task succeeded; a
            // removal error is only printed and does not escape.
            try {
                if (dataStore != null) {
                    dataStore.remove();
                }
            } catch (EJBException e1) {
                e1.printStackTrace();
            } catch (RemoveException e1) {
                e1.printStackTrace();
            }
        }
	    // The early returns inside the try skip this exit trace, although the finally block still
	    // runs for them.
	    debug.exit("scheduler", CLASS_NAME, "process");
	}

    /**
     * Checker for the group to make sure the group is not expired/deactivated/compromised.
     */
    private boolean checkGroup(KLMKeyGroup group, DataStoreLocal dataStore) throws KLMException {
        // All three checks run before the results are combined. This lets keys found directly in
        // the group or in any of its subgroups set atLeastOneValidKeyFound.
        boolean keyCheck = checkKeys(group.getKeyIDs(), dataStore);
        boolean certCheck = checkCerts(group.getCertIDs(), dataStore);
        
        boolean subCheck = checkSubGroup(group.getSubGroups(), dataStore);
        
        // A group that holds only certificates, or only empty subgroups, leaves the flag false and
        // so fails even when every member is active.
        return keyCheck && subCheck && certCheck && atLeastOneValidKeyFound;
    }

    /**
     * Checker for the subgroup to make sure the group is not expired/deactivated/compromised.
     */
    private boolean checkSubGroup(Collection<String> subGroups,DataStoreLocal dataStore) throws KLMException {

        // A null subgroup collection means there is nothing to check, so it passes.
        if(subGroups != null){

            // One timestamp is used for every subgroup at this level, but each recursive call
            // takes its own.
            Date now = new Date(); 
            Iterator<String> it = subGroups.iterator();
            while(it.hasNext()){
                KLMKeyGroup currentGroup = null;
                // Subgroups are stored by id, so each one is loaded again from the data store.
                KLMGroup group = dataStore.lookupGroup(it.next());
                int	groupType = group.getType();

                // Checking if group is active
                if(group.getActivationDate().getTime() > now.getTime()){
                    debug.trace("scheduler", CLASS_NAME, "checkSubGroup", "Group is not activated yet:\n"  + group.toString());  
                    // A subgroup whose activation date is still in the future fails the whole
                    // parent group.
                    return false;
                }
                // Checking if group is key group
                if(groupType != KLMGroup.GROUP_TYPE.KEY.getGroupType()){
                    debug.trace("scheduler", CLASS_NAME, "checkSubGroup","Not a key group:"+
                            "\n" +group.toString());           

                    // Any nested non-key group makes the parent group invalid for rollover.
                    return false;
                }

                // Checking subgroups and Keys/certificates of the current group.
                if(!checkSubGroup(group.getSubGroups(),dataStore)){
                    return false;
                }
                else{
                    // The cast relies on the key-group type check above.
                    if(!checkKeys(((KLMKeyGroup) group).getKeyIDs(), dataStore)){
                        return false;
                    }

                    if(!checkCerts(((KLMKeyGroup) group).getCertIDs(), dataStore)){
                        return false;
                    }                           
                }
            }
        }

        // Reached when every subgroup at this level, and all of their descendants, passed.
        return true;
    }

    /**
     * Checker for the keys of the group to make sure the keys are not expired/deactivated/compromised.
     */
    private boolean checkKeys(List<String> keyIDs,DataStoreLocal dataStore) throws KLMException {
        KLMKey key = null;
        // A null or empty key list passes without setting atLeastOneValidKeyFound.
        if(keyIDs != null && keyIDs.size() > 0){
            Iterator<String>	it = keyIDs.iterator();
            while(it.hasNext()){
                // Clearing the key on each pass keeps the previous key from standing in for a UUID
                // that finds no match.
                key = null; // reset back to null;
                KLMKey keySearch = new KLMKey();
                keySearch.setUUID(it.next());                

                // Uses the same UUID-template search as process, and takes the first match.
                Collection keys = dataStore.searchKeysMeta(keySearch);
                if(keys != null && keys.size() > 0){
                    key = (KLMKey) keys.iterator().next();
                }                
                
                // A key id in the group that no longer matches any key fails the group.
                if(key == null){
                    debug.trace("scheduler", CLASS_NAME, "checkKeys","Key:" +
                            "\n" + key + "\nKey does not exist - new rollover value will not be set"); 
                    return false;
                }                                
                // The first inactive key ends the scan with false, so later keys in the list are
                // not checked.
                if(!isKeyActive(key)){
                	return false;
                }
                	
                // Key is not expired/deactivated/compromised.
                atLeastOneValidKeyFound = true;
            }
        }

        // Every listed key exists and is active; the flag has been set if the list was non-empty.
        return true;
    } 

    /**
     * Checker for the certificates of the group to make sure the certificates are not expired/deactivated/compromised.
     */
    private boolean checkCerts(List<String> certIDs,DataStoreLocal dataStore) throws KLMException {
        KLMCertificate certificate = null;
        // A null or empty certificate list passes; certificates never set atLeastOneValidKeyFound.
        if(certIDs !=null && certIDs.size() >0){
            Iterator<String>	it = certIDs.iterator(); 
            while(it.hasNext()){
                // Cleared on each pass so a missing certificate is not masked by the previous one.
                certificate = null; // reset back to null;
                KLMCertificate certificateSearch = new KLMCertificate();
                certificateSearch.setUUID(it.next());
                // Certificates are looked up by a UUID-only template, like keys, and the first
                // match is used.
                Collection certs =  dataStore.searchCertificatesMeta(certificateSearch);
                if(certs != null && certs.size() > 0)
                    certificate = (KLMCertificate) certs.iterator().next();
                else
                    certificate = null;

                // A certificate id that matches nothing fails the group.
                if(certificate == null){
                    debug.trace("scheduler", CLASS_NAME, "checkCerts","Key:" +
                            "\n" + certificate + "\nCertificate does not exist - new rollover value will not be set");
                    return false;
                }
                else{
                    // One inactive certificate makes the whole group invalid.
                    if(!isCertActive(certificate)){
                        return false;
                    }
                }
            }
        }

        // All listed certificates exist and are active.
        return true;
    } 
    
    /**
     * Checker for the key to make sure the key is not expired/deactivated/compromised.
     */
    static boolean isKeyActive(KLMKey key) throws KLMException{
        // A key counts as active only if its deactivation date, when set, is after now (equal to
        // now counts as expired), its activation date is not in the future, and its state is
        // ACTIVE. A key with a future deactivation date, a past activation date and state ACTIVE
        // returns true.
        boolean isActive = false;
        Date now = new Date();
        Date pastDeactivatedNoUpd = key.getDeactivationDate();
        Date pastDeactivated = key.getDeactivationDate();
        boolean hasDeactivated = (pastDeactivated != null ? true : false);

        // Checking to see if the key was already expired (past deactivated or destroyed at date)
        if(pastDeactivated != null && hasDeactivated && pastDeactivated.getTime() <= now.getTime()){
            // A deactivation time at or before the current instant ends the check.
            debug.trace("scheduler", CLASS_NAME, "isKeyActive", "Key is expired"); 
            return isActive;
        }

        // Checking if the key was already deactivated (deactivated with NU at date)
        hasDeactivated = (pastDeactivatedNoUpd != null ? true : false);
        if(pastDeactivatedNoUpd != null && hasDeactivated && pastDeactivatedNoUpd.getTime() <= now.getTime()){
            debug.trace("scheduler", CLASS_NAME, "isKeyActive", "Key is retired");
            return isActive;
        }

        // checking if the key activate in future 
        if(key.getActivationDate().getTime() > now.getTime()){
            // A key that becomes active only later cannot be used for rollover yet.
            debug.trace("scheduler", CLASS_NAME, "isKeyActive", "Key is not activated yet");
            return isActive;
        }

        // final check of key state.
        if(key.getState() == KeyState.ACTIVE )
            isActive = true;
        else
            isActive = false;

        return isActive;
    }

    /**
     * Checker for the certificate to make sure the certificate is not expired/deactivated/compromised.
     */
    static boolean isCertActive(KLMCertificate certificate) throws KLMException {
        // Same rule as for keys: the deactivation date must be after now, the activation date must
        // not be in the future, and the state must be ACTIVE.
        boolean isActive = false;
        Date now = new Date();

        // Checking if the certificate is expired/deactivated.
        if(certificate.getDeactivationDate().getTime() <= now.getTime())
        {
            // A deactivation time equal to now already counts as expired.
            debug.trace("scheduler", CLASS_NAME, "isCertActive", "Certificate is expired");
            return isActive;

        }

        // checking if the certificate active in future 
        if(certificate.getActivationDate().getTime() > now.getTime())
        {
            // A certificate with a future activation date fails the group it belongs to.
            debug.trace("scheduler", CLASS_NAME, "isCertActive","Certificate is not activated yet"); 
            return isActive;
        }

        // Final check of certificate state.
        if(certificate.getState() == KeyState.ACTIVE )
            isActive = true;
        else
            isActive = false;

        return isActive;
    }    
}
