package com.ibm.tklm.common.vobjects;

import java.util.Collection;

/**
 * A template: the day counts and policies new objects are made with, and the application it is
 * for.
 */
public class KLMTemplate {
	private int activationDays;
	private int expirationDays;
	private int compromiseDays;
	private int retirementDays;
	private Collection<String> policies;
	private String applicationName;

	public KLMTemplate() {
	}

	/** retirementDays: days from activation to retirement. */
	public KLMTemplate(int activationDays, int expirationDays, int compromiseDays, int retirementDays,
			Collection<String> policies, String applicationName) {
		this.activationDays = activationDays;
		this.expirationDays = expirationDays;
		this.compromiseDays = compromiseDays;
		this.retirementDays = retirementDays;
		this.policies = policies;
		this.applicationName = applicationName;
	}

	public int getActivationDays() {
		return activationDays;
	}

	public int getRetirementDays() {
		return retirementDays;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
}
