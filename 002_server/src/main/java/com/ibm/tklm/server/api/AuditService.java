/*
 * Only classes in its package can build it, handing over the AuditServiceSpi it keeps.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.server.api.spi.AuditServiceSpi;

/**
 * Facade over AuditServiceSpi.
 */
public class AuditService implements KLMService {
	private AuditServiceSpi spi = null;

	AuditService(AuditServiceSpi auditSpi) {
		this.spi = auditSpi;
	}
}
