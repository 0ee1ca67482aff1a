/*
 * Runs one scheduled rollover task that records a certificate's alias as a device type's partner
 * value, stored under "drive.default.alias2". The details string "uuid&deviceTypeName" is split at
 * the first '&'. The certificate is found by UUID and must exist, not be destroyed, and pass
 * isActive. Its device group must match the target or be UNKNOWN/CONFLICTED before the alias is
 * written. isActive is package-visible and is also used by the default rollover handler. Each
 * outcome is traced and audited, exceptions are absorbed, and the data store bean is removed in
 * finally.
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
import java.util.Date;

import javax.ejb.EJBException;
import javax.ejb.RemoveException;

/**
 * This is TaskHandler that performs JAG_SYSTEM_PARTNER_ROLLOVER operations.
 */

class JAG_SYSTEM_PARTNER_ROLLOVERTaskHandler implements IDelegatedTaskHandler {
    /**
     * Attribute key for the partner alias; kept separate from the default handler's key so both
     * values can coexist on one device type.
     */
    public static final String PROPERTY_NAME_JAG_SYSTEM_PARTNER_ROLLOVER_ALIAS = "drive.default.alias2";
    private static final String CLASS_NAME = JAG_SYSTEM_PARTNER_ROLLOVERTaskHandler.class.getName();
    private static KMSDebug debug = KMSDebug.getDebug();

    /**
     * Constructor
     */
    public JAG_SYSTEM_PARTNER_ROLLOVERTaskHandler() {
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
        debug.entry("scheduler", CLASS_NAME, methodName, new Object[]{taskID,
                                                                      taskName, taskType, taskDetails});

        // Pipe-joined task fields, appended to trace messages.
        String messageString = "Task details: " + taskID + "|" + taskName
                               + "|" + taskType + "|" + taskDetails;

        // Declared outside the try so the finally block can reach it.
        DataStoreLocal dataStore = null;
        try {

            // The variable is always null here, so the lookup always runs.
            if (dataStore == null) {
                dataStore = APIUtil.getDataStore();
            }

            // The UUID is the text before the first '&', e.g. "abc" from "abc&LTO"; a string
            // without '&' makes substring throw, and the catch audits it.
            String uuid = taskDetails.substring(0, taskDetails.indexOf('&'));

            KLMCertificate criteria = new KLMCertificate();
            criteria.setUUID(uuid);
            Collection hits = dataStore.searchCertificatesMeta(criteria);
            KLMCertificate certificate = null;
            // Only the first matching certificate is considered.
            if (hits != null && hits.size() > 0) {
                certificate = (KLMCertificate) hits.iterator().next();
            }
            // A missing or destroyed certificate ends the task with a failure audit instead of
            // writing a value.
            if ((certificate == null) ||
                (certificate.getState() == KeyState.DESTROYED ||
                 certificate.getState() == KeyState.DESTROYED_COMPROMISED)) {
                // cert_state = deleted
                debug.trace("scheduler", CLASS_NAME,
                            methodName, "Active certificate with uuid "
                                        + uuid + " does not exist - new rollover value will not be set, " + messageString);
                APIUtil.auditResourceMgmtEventFailure(this, "execute",
                                                      "Rollover scheduler task id: " + taskID, "Active certificate with uuid "
                                                                                               + uuid + " does not exist - new rollover value is not set");
                return;
            }

            // Rejects certificates that are expired, not yet activated or not in ACTIVE state; see
            // isActive.
            if (!isActive(certificate)) { //certificate is not active
                debug.trace("scheduler", CLASS_NAME,
                            methodName, "Certificate with alias " + certificate.getAlias()
                                        + " is not active - new rollover value is not set. " + messageString);
                APIUtil.auditResourceMgmtEventFailure(this, "execute",
                                                      "Rollover scheduler task id: " + taskID, "Certificate with alias "
                                                                                               + certificate.getAlias() + " is not active - new rollover value is not set");
                return;
            }

            String alias = certificate.getAlias();
            // Text after the first '&' names the device type, e.g. "LTO".
            String deviceTypeName = taskDetails.substring(taskDetails.indexOf('&') + 1);
            KLMDeviceType deviceType = dataStore.lookupDeviceType(deviceTypeName);
            int certDeviceType = certificate.getDeviceType();
            // A null device type from the lookup would throw here and be caught below.
            int requiredDeviceType = deviceType.getInstanceId();

            // Refuses only when the certificate belongs to another specific group. Cert group 4
            // with required 2 is refused; a cert group equal to the UNKNOWN or CONFLICTED ordinal
            // is accepted and the alias is written.
            if ((certDeviceType != requiredDeviceType) &&
                certDeviceType != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal() &&
                certDeviceType != KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal()) {
                debug.trace("scheduler", CLASS_NAME,
                            methodName, "Certificate with alias " + certificate.getAlias()
                                        + "currently belongs to device group (" + certDeviceType
                                        + "), which is not equal to the device group at the time this rollover task was scheduled ("
                                        + requiredDeviceType + ") - rollover value is not set. " + messageString);
                APIUtil.auditResourceMgmtEventFailure(this, "execute",
                                                      "Rollover scheduler task id: " + taskID, "Certificate with alias "
                                                                                               + certificate.getAlias() + "currently belongs to device group (" + certDeviceType
                                                                                               + "), which is not equal to the device group (" + requiredDeviceType
                                                                                               + ") at the time this rollover task was scheduled - rollover value is not set. ");
            } else {
                // Writes the alias against the group chosen when the task was scheduled.
                dataStore.addDeviceTypeAttribute(requiredDeviceType, PROPERTY_NAME_JAG_SYSTEM_PARTNER_ROLLOVER_ALIAS, alias);
                debug.trace("scheduler", CLASS_NAME,
                            methodName, "Executed task: " + messageString);
                APIUtil.auditResourceMgmtEventSuccess(this, "execute",
                                                      "Rollover scheduler task id: " + taskID + ", Certificate alias: " + alias + ", Device type: " + deviceTypeName);
            }
        } catch (Throwable e) {
            // Every Throwable is traced and audited here and not rethrown, so process returns
            // normally even on failure.
            debug.trace("scheduler", CLASS_NAME,
                        methodName, "Exception: " + e.getMessage(), e);
            APIUtil.auditResourceMgmtEventFailure(this, "execute",
                                                  "Rollover scheduler task id: " + taskID, e);
        } finally {
            // Removal errors are printed and swallowed so they cannot mask the task's result.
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
        // Reached after success, a group mismatch or a caught exception; the early returns skip
        // it.
        debug.exit("scheduler", CLASS_NAME,
                   methodName);
    }

    /**
     * Returns true only when now falls in [activation, deactivation) and the state is ACTIVE. With
     * now = 1000 ms, a deactivation at 1000 gives false and an activation at 1000 passes. A null
     * date would throw, which process catches.
     */
    static boolean isActive(KLMCertificate certificate) throws KLMException {
        Date now = new Date();
        // The boundary counts as expired: deactivation equal to now is rejected.
        if (certificate.getDeactivationDate().getTime() <= now.getTime()) { //expired
            debug.trace("scheduler", CLASS_NAME,
                        "isActive", "Certificate is expired");
            return false;
        }
        // Activation equal to now counts as already activated.
        if (certificate.getActivationDate().getTime() > now.getTime()) { //not activated yet
            debug.trace("scheduler", CLASS_NAME,
                        "isActive", "Certificate is not activated yet");
            return false;
        }
        // Checked after the dates, so an in-range certificate in any other state is still refused.
        if (certificate.getState() != KeyState.ACTIVE) {
            return false;
        }
        return true;
    }

}
