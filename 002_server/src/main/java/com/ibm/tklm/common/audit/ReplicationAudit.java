package com.ibm.tklm.common.audit;

import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.exception.KLMException;

/** The audit log of replication, set by the audit keys of the replication config. */
public class ReplicationAudit extends Audit {

	private static final ReplicationAudit instance = new ReplicationAudit();

	private ReplicationAudit() {
		super("logs/audit/replication_audit.log");
	}

	public static ReplicationAudit getInstance() {
		return instance;
	}

	public void init(ReplicationConfig config) throws KLMException {
		init(config.get("Audit.event.types"), config.get("Audit.event.outcome"), config.get("Audit.handler.file.name"));
	}
}
