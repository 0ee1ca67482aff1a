/*
 * Runs one scheduled rollover task that records a certificate's alias as a device type's default.
 * The task details string has the form "uuid&deviceTypeName". The handler finds the certificate by
 * UUID and checks that it exists, is not destroyed and passes the partner handler's isActive
 * check. It also checks that the certificate's device group matches the target or is
 * UNKNOWN/CONFLICTED, then writes the alias under the "drive.default.alias1" attribute. Every
 * outcome is traced and audited, no exception escapes process, and the data store bean is removed
 * in finally.
 */
package com.ibm.tklm.server.scheduler.handlers;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.RemoveException;

/**
 * This is TaskHandler that performs JAG_SYSTEM_DEFAULT_ROLLOVER operations.
 */

class JAG_SYSTEM_DEFAULT_ROLLOVERTaskHandler implements IDelegatedTaskHandler {
	/**
	 * Attribute key that receives the certificate alias on the device type; the partner handler
	 * writes its own key, so the two values are kept apart.
	 */
	public static final String PROPERTY_NAME_JAG_SYSTEM_DEFAULT_ROLLOVER_ALIAS = "drive.default.alias1";
	private static final String CLASS_NAME = JAG_SYSTEM_DEFAULT_ROLLOVERTaskHandler.class.getName();
	private static KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Constructor
	 */
	public JAG_SYSTEM_DEFAULT_ROLLOVERTaskHandler() {
	}
	
		
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.tklm.server.scheduler.handlers.IDelegatedTaskHandler#process(java.lang.String,
	 *      java.lang.String, java.lang.String, java.lang.String)
	 */
	public void process(String taskID, String taskName, String taskType,
			String taskDetails) throws KLMException {
		
		final String methodName = "process";
		debug.entry("scheduler", CLASS_NAME, methodName, new Object[] { taskID,
				taskName, taskType, taskDetails });

		// Pipe-joined task fields, appended to trace messages so each log line names the task.
		String messageString = "Task details: " + taskID + "|" + taskName
				+ "|" + taskType + "|" + taskDetails;
				        
		// Declared outside the try so the finally block can remove the bean even when a later step
		// throws.
		DataStoreLocal dataStore = null;
		try {
			//
			// uuid&deviceTypeName
			//
			dataStore = APIUtil.getDataStore();
			
            // Text before the first '&' is the UUID, e.g. "abc&LTO" gives "abc"; with no '&'
            // indexOf returns -1, substring throws, and the catch below audits the failure.
            String uuid = taskDetails.substring(0, taskDetails.indexOf('&'));
            
            KLMCertificate criteria = new KLMCertificate();
            criteria.setUUID(uuid);
			Collection hits = dataStore.searchCertificatesMeta(criteria);
			KLMCertificate certificate = null;
			// Only the first hit is used when several certificates match the UUID.
			if (hits != null && hits.size() > 0) {
				certificate = (KLMCertificate) hits.iterator().next();
			}
            // A missing or destroyed certificate ends the task with a failure audit; the early
            // return still runs the finally block.
            if ((certificate == null) ||
                    (certificate.getState() == KeyState.DESTROYED ||
                    certificate.getState() == KeyState.DESTROYED_COMPROMISED)) {
                // cert_state = deleted
                debug.trace("scheduler", CLASS_NAME,
						methodName, "Active certificate with uuid " 
						+ uuid + " does not exist - new rollover value will not be set. "+messageString);
                APIUtil.auditResourceMgmtEventFailure(this, "execute",
                        "Rollover scheduler task id: " + taskID, "Active certificate with uuid "
                         + uuid + " does not exist - new rollover value is not set");
                return;
            }
            
            // Reuses the partner handler's check of activation and deactivation dates and ACTIVE
            // state.
            if(!JAG_SYSTEM_PARTNER_ROLLOVERTaskHandler.isActive(certificate)) { //certificate is not active 
                debug.trace("scheduler", CLASS_NAME,
						methodName, "Certificate with alias " + certificate.getAlias() 
						+ " is not active - new rollover value is not set"+messageString);
                APIUtil.auditResourceMgmtEventFailure(this, "execute",
                        "Rollover scheduler task id: " + taskID, "Certificate with alias " 
                        + certificate.getAlias() + " is not active - new rollover value is not set");                
                return ;
            }
            
			String alias = certificate.getAlias();
            // Everything after the first '&', e.g. "LTO" from "abc&LTO".
            String deviceTypeName = taskDetails.substring(taskDetails.indexOf('&') + 1);
			KLMDeviceType deviceType = dataStore.lookupDeviceType(deviceTypeName);
			int certDeviceType = certificate.getDeviceType();
			// A null result from lookupDeviceType would throw here and be handled by the catch.
			int requiredDeviceType = deviceType.getInstanceId();
			
			// Skips only when the certificate is tied to a different, specific group: cert group 5
			// with required 3 is refused, while a cert whose group equals the UNKNOWN or
			// CONFLICTED ordinal proceeds.
			if ((certDeviceType !=  requiredDeviceType) &&
					certDeviceType!=KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal() && 
					certDeviceType!=KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal()) {
		            debug.trace("scheduler", CLASS_NAME,
							methodName, "Certificate with alias " + certificate.getAlias() 
							+ "currently belongs to device group (" + certDeviceType 
							+ "), which is not equal to the device group ("+requiredDeviceType
							+ ") at the time this rollover task was scheduled - rollover value is not set. "+messageString);
	                APIUtil.auditResourceMgmtEventFailure(this, "execute",
	                        "Rollover scheduler task id: " + taskID, "Certificate with alias " 
	                        + certificate.getAlias() + "currently belongs to device group (" + certDeviceType 
							+ "), which is not equal to the device group at the time this rollover task was scheduled ("+requiredDeviceType
							+ ") - rollover value is not set. ");
			} else {
	            // Records the alias against the group fixed at scheduling time, not against the
	            // certificate's own group.
	            dataStore.addDeviceTypeAttribute(requiredDeviceType, JAG_SYSTEM_DEFAULT_ROLLOVERTaskHandler.PROPERTY_NAME_JAG_SYSTEM_DEFAULT_ROLLOVER_ALIAS, alias);
	            debug.trace("scheduler", CLASS_NAME,
						methodName, "Executed task: " + messageString);
	            APIUtil.auditResourceMgmtEventSuccess(this, "execute",
	                    "Rollover scheduler task id: " + taskID + ", Certificate alias: " + alias + ", Device type: " + deviceTypeName);
			}
		} catch (Throwable e) {
			// Any Throwable, including parse and null-pointer errors, is traced and audited but
			// not rethrown, so the caller sees a normal return.
			debug.trace("scheduler", CLASS_NAME,
					methodName, "Exception: " + e.getMessage(), e);
			APIUtil.auditResourceMgmtEventFailure(this, "execute",
					"Rollover scheduler task id: " + taskID, e);
		} finally {
			// Errors while removing the bean are only printed, so they cannot replace the task's
			// outcome.
			try {
				if (dataStore != null) {
					dataStore.remove();
				}
			} catch (EJBException e) {
				e.printStackTrace();
			} catch (RemoveException e) {
				e.printStackTrace();
			}
		}
		// The two early returns leave the method before this exit trace.
		debug.exit("scheduler", CLASS_NAME,
				methodName);
	}

}
