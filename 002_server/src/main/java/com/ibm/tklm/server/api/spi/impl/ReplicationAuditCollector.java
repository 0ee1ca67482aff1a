/*
 * Records replication-related audit events on two channels: a general audit object from APIUtil
 * and a replication-specific audit object built from the replication configuration. Both are held
 * in static fields set during class initialisation, and the instance methods only read them. Every
 * record method follows the same path: return quietly if its channel is null, ask that channel
 * whether the category and outcome are switched on, build a config or resource event carrying the
 * caller id and success flag, set its message by plain string concatenation, and record it. A
 * KLMException raised while auditing is traced and swallowed, so it never reaches the caller.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.ConfigMgmt_Event;
import com.ibm.tklm.common.audit.ReplicationAudit;
import com.ibm.tklm.common.audit.ReplicationConfigMgmt_Event;
import com.ibm.tklm.common.audit.Replication_ResourceMgmt_Event;
import com.ibm.tklm.common.audit.ResourceMgmt_Event;
import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

public class ReplicationAuditCollector {

	/**
	 * Must stay declared before replicationaudit, because that field's initialiser calls
	 * getReplicationAudit, which traces through debug; declared later, debug would still be null
	 * at that point.
	 */
	private static KMSDebug debug = KMSDebug.getDebug();
	/**
	 * Declared before replicationaudit so its null initialiser runs first and
	 * getReplicationConfig, called from the replicationaudit initialiser, can then fill it;
	 * declared after, the explicit null assignment would run later and wipe the loaded config.
	 */
	private static ReplicationConfig config = null;
	/**
	 * Built during class initialisation; if ReplicationAudit.getInstance returns null the field
	 * stays null, and each method with Replication in its name then returns at once.
	 */
	private static ReplicationAudit replicationaudit = getReplicationAudit();
	/**
	 * General audit channel; when null, each method without Replication in its name returns
	 * without recording anything.
	 */
	private static Audit audit = APIUtil.getAudit();
	
	/**
	 * Lazily creates the replication audit object: it loads the config first so init can receive
	 * it, stores the instance before calling init, and keeps that instance even when init throws,
	 * since the exception is only traced. Later calls return the cached value and do not retry
	 * init; only a null from getInstance leaves the field null so the next call tries again.
	 */
	public static ReplicationAudit getReplicationAudit() {
		debug.entry("replicationaudit", "ReplicationAuditCollector", "ReplicationAudit()");
		if (replicationaudit == null) {
			// Must run before init below, which is passed the config field as this call leaves it,
			// which is null when getInstance failed.
			getReplicationConfig();
			replicationaudit = ReplicationAudit.getInstance();
			if (replicationaudit != null) {
				debug.trace("replicationaudit", "ReplicationAuditCollector","ReplicationAudit", "replicationaudit is not null, the replication config will be initialised");
				try {
					replicationaudit.init(config);
				} catch (Exception e) {
					debug.trace("replicationaudit", "ReplicationAuditCollector","ReplicationAudit", "Exception when running replicationaudit.init()");
					debug.trace("replicationaudit", "ReplicationAuditCollector","ReplicationAudit", e.getMessage());
				}
			}
			else {
				System.out.println("UpdateReplicationConfigEntry.getReplicationAudit, replicationaudit null");
			}
			debug.trace("replicationaudit", "ReplicationAuditCollector","ReplicationAudit", "replicationaudit is null");
		}	
		debug.exit("replicationaudit", "ReplicationAuditCollector","getReplicationConfig()");		
		return replicationaudit;
	}

	/**
	 * Loads the replication config at most once per successful getInstance. The config is assigned
	 * before init runs, so if init throws, the partly initialised object is kept and not reloaded;
	 * only a failure in getInstance leaves the field null and lets a later call retry.
	 */
	public static void getReplicationConfig() {
		debug.entry("replicationaudit", "ReplicationAuditCollector","getReplicationConfig()");
		if (config == null) {
			try {
				config = ReplicationConfig.getInstance("com.ibm.tklm.common.config.ReplicationConfigImpl");
				config.init();
			} catch (Exception e) {
				// configuration errors are traced here and not rethrown
				debug.trace("replicationaudit", "ReplicationAuditCollector","getReplicationConfig()", "Exception when loading or initialising the replication config");
				debug.trace("replicationaudit", "ReplicationAuditCollector","getReplicationConfig()", String.valueOf(e));
			}
		}
		debug.exit("replicationaudit", "ReplicationAuditCollector","getReplicationConfig()");
	}
	
	/**
	 * Records a successful config change on the general channel when replication success auditing
	 * is on; the message is auditMsg followed directly by success_msg, so "Saved " and "ok" give
	 * "Saved ok". Only KLMException is caught, so other runtime exceptions reach the caller.
	 */
	public void auditSuccess_ConfigMng(Object cmo, String action, String auditMsg, String success_msg) {
		debug.entry("replicationaudit", "ReplicationAuditCollector","auditSuccess_ConfigMng()");
		if (audit == null)
			return;
		try {
			if (audit.isOn("replication", "success")) {
				ConfigMgmt_Event evt = new ConfigMgmt_Event(cmo, action, APIUtil.getCallerId(), true);
				evt.setAuditMsg(auditMsg + success_msg);
				audit.record(evt);
			}
		} catch (KLMException e) {
			debug.trace("replicationaudit", "ReplicationAuditCollector","auditSuccess_ConfigMng()", "Error logging Audit Event: \n" + e.getMessage(), e);
		}
		debug.exit("replicationaudit", "ReplicationAuditCollector","auditSuccess_ConfigMng()");
	}
	
	/**
	 * Counterpart of auditSuccess_ConfigMng on the replication channel, recording a
	 * ReplicationConfigMgmt_Event and gated by the configuration_management category rather than
	 * replication.
	 */
	public void auditSuccess_Replication_ConfigMng(Object cmo, String action, String auditMsg, String success_msg) {
		debug.entry("replicationaudit", "ReplicationAuditCollector","auditSuccess_Replication_ConfigMng()");
		if (replicationaudit == null)
			return;
		try {
			if (replicationaudit.isOn("configuration_management", "success")) {			
				ReplicationConfigMgmt_Event evt = new ReplicationConfigMgmt_Event(cmo, action, APIUtil.getCallerId(), true);
				evt.setAuditMsg(auditMsg + success_msg);
				replicationaudit.record(evt);
			}
		} catch (KLMException e) {
			debug.trace("replicationaudit", "ReplicationAuditCollector","auditSuccess_Replication_ConfigMng()", "Error logging Audit Event: \n" + e.getMessage(), e);
		}
		debug.exit("replicationaudit", "ReplicationAuditCollector","auditSuccess_Replication_ConfigMng()");
	}

		/**
		 * Records a failed config change on the general channel; the message is auditMsg2 followed
		 * by the exception message.
		 */
		public void auditFailure_ConfigMng(Object cmo, String action, String auditMsg, String auditMsg2, Exception exc) {
			debug.entry("replicationaudit", "ReplicationAuditCollector","auditFailure_ConfigMng()");
			if (audit == null)
				return;
			try {
				if (audit.isOn("replication", "failure")) {
					ConfigMgmt_Event evt = new ConfigMgmt_Event(cmo, action, APIUtil.getCallerId(), false);
					// With exc null, or an exception whose message is null, concatenation appends
					// the text null, so "Failed: " becomes "Failed: null".
					String auditMsg3 = exc != null ? exc.getMessage() : null;
					evt.setAuditMsg(auditMsg2 + auditMsg3);
					audit.record(evt);
				}
			} catch (KLMException e) {
				debug.trace("replicationaudit", "ReplicationAuditCollector","auditFailure_ConfigMng()", "Error logging Audit Event: \n" + e.getMessage(), e);
			}
			debug.exit("replicationaudit", "ReplicationAuditCollector","auditFailure_ConfigMng()");
		}
		
		/**
		 * Replication-channel counterpart of auditFailure_ConfigMng, gated by
		 * configuration_management failure, with the message built the same way from auditMsg2 and
		 * the exception message.
		 */
		public void auditFailure_Replication_ConfigMng(Object cmo, String action, String auditMsg, String auditMsg2, Exception exc) {
			debug.entry("replicationaudit", "ReplicationAuditCollector","auditFailure_Replication_ConfigMng()");
			if (replicationaudit == null)
				return;
			try {
				if (replicationaudit.isOn("configuration_management", "failure")) {			
					ReplicationConfigMgmt_Event evt = new ReplicationConfigMgmt_Event(cmo, action, APIUtil.getCallerId(), false);
					String auditMsg3 = exc != null ? exc.getMessage() : null;
					evt.setAuditMsg(auditMsg2 + auditMsg3);
					replicationaudit.record(evt);
				}
			} catch (KLMException e) {
				debug.trace("replicationaudit", "ReplicationAuditCollector","auditFailure_Replication_ConfigMng()", "Error logging Audit Event: \n" + e.getMessage(), e);
			}
			debug.exit("replicationaudit", "ReplicationAuditCollector","auditFailure_Replication_ConfigMng()");
		}
		
	/**
	 * Records a successful resource operation as a ResourceMgmt_Event, passing the fixed string
	 * application as an extra constructor argument; the message is detail then resource, so "Added
	 * " and "replica1" give "Added replica1".
	 */
	public void auditSuccess_ResourceMng(Object cmo, String action,	String detail, String resource) {

		debug.entry("replicationaudit", "ReplicationAuditCollector","auditSuccess_ResourceMng()");

		if (audit == null)
			return;

		try {
			if (audit.isOn("replication","success")) {
				ResourceMgmt_Event evt = new ResourceMgmt_Event( cmo, action,
						"application", APIUtil.getCallerId(), true);
				evt.setAuditMsg(detail + resource);
				audit.record(evt);
			}
		} catch (KLMException e) {
			debug.trace("replicationaudit", "ReplicationAuditCollector","auditSuccess_ResourceMng()", "Error logging Audit Event: \n"	+ e.getMessage(), e);
		}

		debug.exit("replicationaudit", "ReplicationAuditCollector","auditSuccess_ResourceMng()");
	}
	
	/**
	 * Replication-channel counterpart; Replication_ResourceMgmt_Event takes no application
	 * argument, and the gate is the replication category of the replication channel, not
	 * configuration_management.
	 */
	public void auditSuccess_Replication_ResourceMng(Object cmo, String action,	String detail, String resource) {

		debug.entry("replicationaudit", "ReplicationAuditCollector","auditSuccess_Replication_ResourceMng()");

		if (replicationaudit == null)
			return;

		try {
			if (replicationaudit.isOn("replication","success")) {
				Replication_ResourceMgmt_Event evt = new Replication_ResourceMgmt_Event( cmo, action,
						APIUtil.getCallerId(), true);
				evt.setAuditMsg(detail + resource);
				replicationaudit.record(evt);
			}
		} catch (KLMException e) {
			debug.trace("replicationaudit", "ReplicationAuditCollector","auditSuccess_Replication_ResourceMng()", "Error logging Audit Event: \n"	+ e.getMessage(), e);
		}

		debug.exit("replicationaudit", "ReplicationAuditCollector","auditSuccess_Replication_ResourceMng()");
	}

	/**
	 * Failure overload that also takes an exception: the message is detail, resource and the
	 * exception message joined with no separator, so "Remove ", "replica1" and an exception
	 * reading "denied" give "Remove replica1denied".
	 */
	public void auditFailure_ResourceMng(Object cmo, String action, String detail, String resource, Exception exc) {

		debug.entry("replicationaudit", "ReplicationAuditCollector","auditFailure_ResourceMng()");

		if (audit == null)
			return;

		try {
			if (audit.isOn("replication", "failure")) {
				ResourceMgmt_Event evt = new ResourceMgmt_Event(cmo, action,
						 "application", APIUtil.getCallerId(), false);
				String auditMsg = exc != null ? exc.getMessage() : null;
				evt.setAuditMsg(detail + resource + auditMsg);
				audit.record(evt);
			}

		} catch (KLMException e) {
			debug.trace("replicationaudit", "ReplicationAuditCollector","auditFailure_ResourceMng()",
							"Error logging Audit Event: \n" + e.getMessage(), e);
		}

		debug.exit("replicationaudit", "ReplicationAuditCollector","auditFailure_ResourceMng()");
	}	
	
	/**
	 * Replication-channel counterpart of the previous method, building the same three-part
	 * message.
	 */
	public void auditFailure_Replication_ResourceMng(Object cmo, String action, String detail, String resource, Exception exc) {

		debug.entry("replicationaudit", "ReplicationAuditCollector","auditFailure_Replication_ResourceMng()");

		if (replicationaudit == null)
			return;

		try {
			if (replicationaudit.isOn("replication", "failure")) {
				Replication_ResourceMgmt_Event evt = new Replication_ResourceMgmt_Event(cmo, action,
						APIUtil.getCallerId(), false);
				String auditMsg = exc != null ? exc.getMessage() : null;
				evt.setAuditMsg(detail + resource + auditMsg);
				replicationaudit.record(evt);
			}

		} catch (KLMException e) {
			debug.trace("replicationaudit", "ReplicationAuditCollector","auditFailure_Replication_ResourceMng()",
							"Error logging Audit Event: \n" + e.getMessage(), e);
		}

		debug.exit("replicationaudit", "ReplicationAuditCollector","auditFailure_Replication_ResourceMng()");
	}
	
	/**
	 * Overload without an exception; the message is only detail followed by resource.
	 */
	public void auditFailure_ResourceMng(Object cmo, String action,	String detail, String resource) {

		debug.entry("replicationaudit", "ReplicationAuditCollector","auditFailure_ResourceMng()");

		if (audit == null)
			return;

		try {
			if (audit.isOn("replication", "failure")) {
				ResourceMgmt_Event evt = new ResourceMgmt_Event(cmo, action,
						"application", APIUtil.getCallerId(), false);
				evt.setAuditMsg(detail + resource);
				audit.record(evt);
			}

		} catch (KLMException e) {
			debug.trace("replicationaudit", "ReplicationAuditCollector","auditFailure_ResourceMng()",
							"Error logging Audit Event: \n" + e.getMessage(), e);
		}

		debug.exit("replicationaudit", "ReplicationAuditCollector","auditFailure_ResourceMng()");
	}
	
	/**
	 * Replication-channel counterpart of the previous overload, gated by the replication
	 * category's failure outcome.
	 */
	public void auditFailure_Replication_ResourceMng(Object cmo, String action,	String detail, String resource) {

		debug.entry("replicationaudit", "ReplicationAuditCollector","auditFailure_Replication_ResourceMng()");

		if (replicationaudit == null)
			return;

		try {
			if (replicationaudit.isOn("replication", "failure")) {
				Replication_ResourceMgmt_Event evt = new Replication_ResourceMgmt_Event(cmo, action,
						APIUtil.getCallerId(), false);
				evt.setAuditMsg(detail + resource);
				replicationaudit.record(evt);
			}

		} catch (KLMException e) {
			debug.trace("replicationaudit", "ReplicationAuditCollector","auditFailure_Replication_ResourceMng()",
							"Error logging Audit Event: \n" + e.getMessage(), e);
		}

		debug.exit("replicationaudit", "ReplicationAuditCollector","auditFailure_Replication_ResourceMng()");
	}
	
	/**
	 * Config failure overload without an exception, recording detail followed by resource under
	 * the replication failure gate of the general channel.
	 */
	public void auditFailure_ConfigMng(Object cmo, String action, String detail, String resource) {

		debug.entry("replicationaudit", "ReplicationAuditCollector","auditFailure_ConfigMng()");

		if (audit == null)
			return;

		try {
			if (audit.isOn("replication", "failure")) {
				ConfigMgmt_Event evt = new ConfigMgmt_Event(cmo, action,
						APIUtil.getCallerId(), false);
				evt.setAuditMsg(detail  + resource);
				audit.record(evt);
			}
		} catch (KLMException e) {
			debug.trace("replicationaudit", "ReplicationAuditCollector","auditFailure_ConfigMng()",
							"Error logging Audit Event: \n" + e.getMessage(), e);
		}

		debug.exit("replicationaudit", "ReplicationAuditCollector","auditFailure_ConfigMng()");
	}
	
	/**
	 * Replication-channel version of the previous overload, gated by configuration_management
	 * failure like the other replication config methods.
	 */
	public void auditFailure_Replication_ConfigMng(Object cmo, String action, String detail, String resource) {

		debug.entry("replicationaudit", "ReplicationAuditCollector","auditFailure_Replication_ConfigMng()");

		if (replicationaudit == null)
			return;

		try {
			if (replicationaudit.isOn("configuration_management", "failure")) {
				ReplicationConfigMgmt_Event evt = new ReplicationConfigMgmt_Event(cmo, action,
						APIUtil.getCallerId(), false);
				evt.setAuditMsg(detail  + resource);
				replicationaudit.record(evt);
			}
		} catch (KLMException e) {
			debug.trace("replicationaudit", "ReplicationAuditCollector","auditFailure_Replication_ConfigMng()",
							"Error logging Audit Event: \n" + e.getMessage(), e);
		}

		debug.exit("replicationaudit", "ReplicationAuditCollector","auditFailure_Replication_ConfigMng()");
	}
	
}
