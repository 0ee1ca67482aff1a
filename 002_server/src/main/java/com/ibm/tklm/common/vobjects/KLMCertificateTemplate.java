/*
 * A certificate template: the constructor passes its four day counts, policies and application
 * name to KLMTemplate unchanged and adds nothing else.
 */
package com.ibm.tklm.common.vobjects;

import java.util.Collection;

/**
 * The template certificates are made with.
 */
public class KLMCertificateTemplate extends KLMTemplate {

	public KLMCertificateTemplate(int activationDays, int expirationDays, int compromiseDays, int retirementDays,
			Collection<String> policies, String applicationName) {
		super(activationDays, expirationDays, compromiseDays, retirementDays, policies, applicationName);
	}
}
