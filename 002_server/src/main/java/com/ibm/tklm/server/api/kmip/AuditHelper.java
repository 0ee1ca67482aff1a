package com.ibm.tklm.server.api.kmip;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.AuditOutcomeType;
import com.ibm.tklm.common.audit.ResourceInfo;
import com.ibm.tklm.common.audit.ResourceMgmt_Event;
import com.ibm.tklm.common.audit.Runtime_Event;
import com.ibm.tklm.common.audit.UserInfo;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.DeviceMetadata;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.server.api.KMIPUserSession;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.util.Iterator;

/**
 * This class provides service that is used to help build and
 * call the Audit Service. It knows about the KMIP API and so it
 * can build events that are too specific to the KMIP API to be
 * provided by the normal TKLM audit service.
 */
public class AuditHelper {
	/**
	 * Resolved once at class load; when audit is null every audit method returns without recording
	 * anything.
	 */
	private static KMSDebug debug = APIUtil.getDebug();
	private static Audit audit = APIUtil.getAudit();
	private static final String CLASS_NAME = AuditHelper.class.getSimpleName();
	
    /**
     * In auditThis, objects whose type string equals this are audited as resource management
     * events.
     */
    private static final String TEMPLATE_NAME = KMIPObject.ATTRIBUTE_OBJECT_TYPE_TEMPLATE.getTypeAsString();
	/**
	 * Recorded as the index of attribute values that carry none.
	 */
	private static Integer zeroInt = new Integer(0);
	
	/**
	 * Prevent instance creation of this class. Only used
	 * static calls.
	 */
	private AuditHelper(){
		
	}


	/**
	 * This method is used for key-related audit events. Template objects
	 * are recorded as resource management events, all others as runtime
	 * events; a missing result type counts as success.
	 * 
	 */
    public static void auditThis(Object klmResourceMgmt, KMIPObject obj,
            String eventType, AuditOutcomeType resultType,
            ResourceInfo resourceInfo, KLMUserSession klmSession ) {
        String resultCode = "success";	// ok, this must be lowercase
        if( audit== null ) {
            return;
        }

        try {
			String username = null;
			// The username comes from the caller id when there is no session, else from String
			// credentials, else from the session's user name.
			if (klmSession==null) {
				username = APIUtil.getCallerId();
			} else {
				Object creds = klmSession.getCreds();
				if (creds instanceof String) {
					username = (String)creds;
				} else {
					username = klmSession.getUsername();
				}
			}

			// A null outcome is recorded as success.
			if (resultType == null) {
				resultType = new AuditOutcomeType(true);
			} else if (!resultType.getResult()) {
				resultCode = "failure";
			}

        	// A missing object or type only switches the filter code to "failure"; the recorded
        	// outcome still comes from resultType.
        	if (obj == null || obj.getObjectType() == null) {
				resultCode = "failure";
			}
			
            if (obj != null && obj.getObjectType() != null && TEMPLATE_NAME.equals(obj.getObjectType().getTypeAsString())) {
                // resultCode only decides whether this category is enabled; the event is built
                // only when it is.
                if( audit.isOn( "resource_management", resultCode ) ) {
                    ResourceMgmt_Event audEvent = null;
                    UserInfo userInfo = new UserInfo(username);
            		audEvent = new ResourceMgmt_Event( klmResourceMgmt, 
            				eventType, 
            				resourceInfo,
            				userInfo,
            				resultType);
            		audit.record( audEvent );
                }
            } else {
                if( audit.isOn( "runtime", resultCode ) ) {
                    Runtime_Event audEvent = null;
            		audEvent = new Runtime_Event( klmResourceMgmt, 
            				eventType, 
            				new UserInfo(username),
            				resourceInfo,
            				resultType);
            		audit.record( audEvent );
                }
            }
		} catch (KLMException e) {
			// KLMExceptions from auditing are traced and swallowed, so they never reach the
			// caller.
			debug.trace( "klmapi", CLASS_NAME, "auditFailure", 
					"Error logging Audit Event: \n" + e.getMessage(), e );
		}
    }

    /**
     * This method is used for key-related audit events that are
     * always recorded as Runtime events.
     * 
     */
    public static void auditThisAsRuntime(Object klmResourceMgmt, KMIPObject obj,
            String eventType, AuditOutcomeType resultType,
            String msg, // can be null
            ResourceInfo resourceInfo, KLMUserSession klmSession ) {
        String resultCode = "success";	// ok, this must be lowercase
        if( audit== null ) {
            return;
        }

        try {
			String username = null;
			if (klmSession==null) {
				username = APIUtil.getCallerId();
			} else if (klmSession instanceof KMIPUserSession) {
				KMIPUserSession kmipUserSession = (KMIPUserSession)klmSession;
				DeviceMetadata deviceMetadata = kmipUserSession.getDeviceMetadata();
				if (deviceMetadata==null) {
					username = kmipUserSession.getCreds().toString();
				} else {
					username = deviceMetadata.getDeviceGroup();
				}
			} else {
				Object creds = klmSession.getCreds();
				if (creds instanceof String) {
					username = (String)creds;
				} else {
					username = klmSession.getUsername();
				}
			}

			if (resultType == null) {
				resultType = new AuditOutcomeType(true);
			} else if (!resultType.getResult()) {
				resultCode = "failure";
			}

        	if (obj == null || obj.getObjectType() == null) {
				resultCode = "failure";
			}
			
			// All should be runtime time type
            if( audit.isOn( "runtime", resultCode ) ) {
                Runtime_Event audEvent = null;
        		audEvent = new Runtime_Event( klmResourceMgmt, 
        				eventType, 
        				new UserInfo(username),
        				resourceInfo,
        				resultType);
        		if (msg!=null) {
        			audEvent.setAuditMsg(msg);
        		}
        		audit.record( audEvent );
            }
		} catch (KLMException e) {
			debug.trace( "klmapi", CLASS_NAME, "auditFailure", 
					"Error logging Audit Event: \n" + e.getMessage(), e );
		}
    }

	/**
	 * This method can be called to audit an attribute change.
	 * 
	 * <p> This is more specific than the method that accept 
	 * an arbitrary rightInfo object.
	 * 
	 * @param klmResourceMgmt the object doing the audit
	 * @param object the KMIPObject for which the attribute change is being audited.
	 * @param type is this an event for an audited success or failure case
	 * @param verb this is the verb that caused the attribute change or error, ex: add, delete, etc.
	 * @param uuid this is the UUID of the object that is being modified.
	 * @param attrib this is the attribute that is being modified.
	 * @param klmSession this is the session if known, otherwise, it can be null.
	 */
	public static void auditThisAttrChange(
			Object klmResourceMgmt,
			KMIPObject object,  
			AuditOutcomeType type,
            String verb,	// ex: "add", "delete' etc.
            String uuid,	// ex uuid of the object being modified 
			Attribute attrib, 
			KLMUserSession klmSession) {

		String typeName = "UNKNOWN";
		if (object != null && object.getObjectType() != null) {
			typeName = object.getObjectType().getTypeAsString();
		}

		ResourceInfo rightInfo = new ResourceInfo(typeName, "KMIP");
		if (verb!=null) rightInfo.setAttribute("Action", verb);
		if (uuid!=null) rightInfo.setAttribute("UUID", uuid);
		if (attrib!=null) {
			rightInfo.setAttribute("Attribute name", attrib.getAttributeName());
			// One "Index<n>" attribute per value, with n counting from 0. Example: values with
			// indices 3 and null give Index0=3 and Index1=0.
			int cntr = 0;
			for ( Iterator iterator = attrib.getIterator(); iterator.hasNext(); cntr++ ) {
				IndexedAttributeValue val = (IndexedAttributeValue) iterator.next();

				Integer index = val.getIndex();

				if (index==null) index = zeroInt;
				rightInfo.setAttribute("Index" + cntr, index.toString());
			}
		}
		// verb also serves as the event type.
		auditThis(klmResourceMgmt, object, verb, type, rightInfo, klmSession);
	}

	/**
	 * Single-index form: records one "Index" key instead of a numbered series.
	 */
	private static void auditThisAttrChange(
			Object klmResourceMgmt,
			KMIPObject object,  
			AuditOutcomeType type,
            String verb,	// ex: "add", "delete' etc.
            String uuid,	// ex uuid of the object being modified 
			String attribName, 
			Integer attrIndex,
			KLMUserSession klmSession ) {
		String typeName = "UNKNOWN";
		if (object != null && object.getObjectType() != null) {
			typeName = object.getObjectType().getTypeAsString();
		}

		ResourceInfo rightInfo = new ResourceInfo(typeName, "KMIP");
		if (verb!=null) rightInfo.setAttribute("Action", verb);
		if (uuid!=null) rightInfo.setAttribute("UUID", uuid);
		if (attribName!=null) rightInfo.setAttribute("Attribute name", attribName);
		if (attrIndex!=null) rightInfo.setAttribute("Index", attrIndex.toString());
		auditThis(klmResourceMgmt, object, verb, type, rightInfo, klmSession);
	}
	
	
	
	/**
	 * This method can be called to audit a failed attribute change.
	 * @param klmResourceMgmt the object doing the audit (usually "this")
	 * @param object the object that is being modified
	 * @param verbS the kind of attribute change, ex: add, delete
	 * @param uuidS the uuid of the object whose attribute is being changed.
	 * @param attr the attribute that is being changed.
	 * @param klmSession the session data, or it can be null if not known.
	 */
	public static void auditThisFailedAttrChange(Object klmResourceMgmt,
			KMIPObject object, 
			String verbS, 
			String uuidS, 
			Attribute attr, 
			KLMUserSession klmSession) {
		AuditHelper.auditThisAttrChange(klmResourceMgmt, 
				object, 
				new AuditOutcomeType(false), 
				verbS, uuidS, attr, klmSession);
	}
	
	public static void auditThisOkAttrChange(Object klmResourceMgmt,
			KMIPObject object, 
			String verbS, 
			String uuidS, 
			Attribute attr, 
			KLMUserSession klmSession) {
		AuditHelper.auditThisAttrChange(klmResourceMgmt, 
									object, 
									new AuditOutcomeType(true), 
									verbS, uuidS, attr, klmSession);
	}

	
	public static void auditThisFailedAttrChange(Object klmResourceMgmt,
			KMIPObject object, 
			String verbS, 
			String uuidS, 
			String attrName, 
			Integer attrIndex, 
			KLMUserSession klmSession) {
		AuditHelper.auditThisAttrChange(klmResourceMgmt, 
				object, 
				new AuditOutcomeType(false), 
				verbS, uuidS, attrName, attrIndex, klmSession);
	}

	
	public static void auditThisOkAttrChange(Object klmResourceMgmt,
			KMIPObject object, 
			String verbS, 
			String uuidS, 
			String attrName, 
			Integer attrIndex, 
			KLMUserSession klmSession) {
		AuditHelper.auditThisAttrChange(klmResourceMgmt, 
				object, 
				new AuditOutcomeType(true), 
				verbS, uuidS, attrName, attrIndex, klmSession);
	}

	/**
	 * attrName fills the verb slot, so it becomes both the Action attribute and the event type.
	 */
	public static void auditThisOkObjectChange(Object klmResourceMgmt,
			KMIPObject object, 
			String attrName, 
			String uuidS, 
			KLMUserSession klmSession) {
		AuditHelper.auditThisObjectChange(klmResourceMgmt, 
				object, 
				new AuditOutcomeType(true), 
				attrName, uuidS, klmSession);
	}
	
	public static void auditThisFailedObjectChange(Object klmResourceMgmt,
			KMIPObject object, 
			String verbS, 
			String uuidS, 
			KLMUserSession klmSession) {
			AuditHelper.auditThisObjectChange(klmResourceMgmt, 
				object, 
				new AuditOutcomeType(false), 
				verbS, uuidS, klmSession);
	}

	/**
	 * Object changes are always runtime events, even for templates, unlike attribute changes,
	 * which go through auditThis.
	 */
	private static void auditThisObjectChange(Object klmResourceMgmt,
			KMIPObject object, 
			AuditOutcomeType type, 
			String verb, 
			String uuid, 
			KLMUserSession klmSession) {

		String typeName = "UNKNOWN";
		if (object != null && object.getObjectType() != null) {
			typeName = object.getObjectType().getTypeAsString();
		}

		ResourceInfo rightInfo = new ResourceInfo(typeName, "KMIP");
		if (verb!=null) rightInfo.setAttribute("Action", verb);
		if (uuid!=null) rightInfo.setAttribute("UUID", uuid);
		auditThisAsRuntime(klmResourceMgmt, object, verb, type, null, rightInfo, klmSession);
	}

	
	/**
	 * Carries two audit strings; getMsg returns null unless a subclass supplies a message.
	 */
	public abstract static class AuditParms {
		public abstract String getFirst();
		public abstract String getSecond();
		public String getMsg() { return null; }
	}

	
	public static class SuccessParms extends AuditParms {
		private String firstS;
		private String secondS;
		public SuccessParms(String firstS, String secondS) {
			this.firstS = firstS;
			this.secondS = secondS;
		}
		public String getFirst() { return firstS; }
		public String getSecond() { return secondS; }
	}
	

	public static class FailureParms extends AuditParms {
		private String firstS;
		private String secondS;
		private String msgId;
		private String msg;
		private Exception exception;
		public FailureParms(String firstS, String secondS) {
			this.firstS = firstS;
			this.secondS = secondS;
		}
		public String getFirst() { return firstS; }
		public String getSecond() { return secondS; }
		public String getMsgId() { return msgId; }
		public String getMsg() { return msg; }
		
		public void setMsgId(String msgId) { this.msgId = msgId; }
		/**
		 * Setting a message clears any earlier message id; setMsgId does not clear msg.
		 */
		public void setMsg(String msg) { this.msgId = null; this.msg = msg; }
		
		public Exception getException() { return exception; }
		public void setException(Exception exception) { this.exception = exception;  }
	}

	
	public static void auditThisOkObjectGet(Object klmResourceMgmt,
			KMIPObject object, 
			String verb, 
			String uuid, 
			String l2AlgName,
			String username, // or can use the users deviceGroup 
			KLMUserSession klmSession) {
		
		// l2AlgName lands in the Alias attribute and username in the deviceSerial attribute of
		// auditThisObjectGet.
		AuditHelper.auditThisObjectGet(klmResourceMgmt, 
				object, 
				null,
				null, // no message, this is a succes
				new AuditOutcomeType(true),
				verb, uuid, l2AlgName, username, klmSession);
	}

	public static void auditThisFailedObjectGet(Object klmResourceMgmt,
			KMIPObject object, 
			String msgId, 
			String msg, 
			String verb, 
			String uuid, 
			String l2AlgName,
			String username, // or can use the users deviceGroup 
			KLMUserSession klmSession) {
			AuditHelper.auditThisObjectGet(klmResourceMgmt, 
				object, 
				msgId, 
				msg,
				new AuditOutcomeType(false),
				verb, uuid, l2AlgName, username, klmSession);
	}

	/**
	 * Unlike the other builders, this sets no Action attribute; msgId goes into the Error
	 * attribute, while msg becomes the event's audit message.
	 */
	private static void auditThisObjectGet(Object klmResourceMgmt,
			KMIPObject object, 
			String msgId, 
			String msg,
			AuditOutcomeType type, 
			String verb, 
			String uuid, 
			String keyAlias,
			String deviceSerial,
			KLMUserSession klmSession) {

		String typeName = "UNKNOWN";
		if (object != null && object.getObjectType() != null) {
			typeName = object.getObjectType().getTypeAsString();
		}

		ResourceInfo rightInfo = new ResourceInfo(typeName, "KMIP");
		if (uuid!=null) rightInfo.setAttribute("UUID", uuid);
		if (msgId!=null) rightInfo.setAttribute("Error", msgId);
		if (keyAlias!=null) rightInfo.setAttribute("Alias", keyAlias);
		if (deviceSerial!=null) rightInfo.setAttribute("deviceSerial", deviceSerial);
		// Gets are always recorded as runtime events.
		auditThisAsRuntime(klmResourceMgmt, object, verb, type, msg, rightInfo, klmSession);
	}

}
