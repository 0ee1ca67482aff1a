/*
 * A privileged action whose run writes the given certificate back through the certificate service,
 * keyed by the certificate's own alias, with null as the first argument. Its result is always
 * null, and service exceptions reach the caller.
 */
package com.ibm.tklm.keyserver.ekm.keygroups;

import java.security.PrivilegedExceptionAction;

import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.server.api.CertificateOperationService;

/**
 * Stores the changed certificate under its alias, as the server.
 */
class CertificateTypeUpdater implements PrivilegedExceptionAction {
	final KeyGroupManager owner;
	final CertificateOperationService service;
	final KLMCertificate value;

	CertificateTypeUpdater(KeyGroupManager owner, CertificateOperationService service, KLMCertificate value) {
		this.owner = owner;
		this.service = service;
		this.value = value;
	}

	public Object run() throws Exception {
		service.updateCertificate(null, value.getAlias(), value);
		return null;
	}
}
