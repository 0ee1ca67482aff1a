/*
 * A privileged action whose run passes the template certificate to the certificate service's
 * search, with null as the first argument. It returns the result collection unchanged, and
 * exceptions propagate.
 */
package com.ibm.tklm.keyserver.ekm.keygroups;

import java.security.PrivilegedExceptionAction;

import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.server.api.CertificateOperationService;

/**
 * Searches the certificates that match the template, as the server.
 */
class ResponseBuilder implements PrivilegedExceptionAction {
	final KeyGroupManager owner;
	final CertificateOperationService service;
	final KLMCertificate value;

	ResponseBuilder(KeyGroupManager owner, CertificateOperationService service, KLMCertificate value) {
		this.owner = owner;
		this.service = service;
		this.value = value;
	}

	public Object run() throws Exception {
		return service.searchCertificates(null, value);
	}
}
