package com.ibm.tklm.common.audit;

/** Outcome of an audited operation. */
public class AuditOutcomeType {

	private final boolean result;

	public AuditOutcomeType(boolean result) {
		this.result = result;
	}

	public boolean getResult() {
		return result;
	}
}
