package com.ibm.tklm.keyserver.ekm.logic;

import java.security.PrivilegedExceptionAction;
import java.util.Collection;

import com.ibm.tklm.common.vobjects.KLMCertificate;

/**
 * Looks up, as the server, whether the certificate (alias and hash of its signature) is stored;
 * the session checks the validity dates itself when evalExpiration is set.
 */
class CertificateAction implements PrivilegedExceptionAction {
	final EkmSessionThread owner;
	final KLMCertificate certificate;
	final boolean evalExpiration;

	CertificateAction(EkmSessionThread owner, KLMCertificate certificate, boolean evalExpiration) {
		this.owner = owner;
		this.certificate = certificate;
		this.evalExpiration = evalExpiration;
	}

	public Object run() throws Exception {
		Collection found = owner.certService.searchCertificates(null, certificate);
		return Boolean.valueOf(found != null && !found.isEmpty());
	}
}
