/*
 * A client certificate: getCertificate returns the inherited certificate material, and
 * setClientPending writes through the inherited setPending. The pending date is kept in its own
 * field, and neither of these sets it.
 */
package com.ibm.tklm.common.vobjects;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A client certificate, pending until trusted.
 */
public class KLMClientCertificate extends KLMCertificate {
	private Date pendingDate;

	public X509Certificate getCertificate() {
		return getCertificateMaterial();
	}

	public void setClientPending(boolean clientPending) {
		setPending(clientPending);
	}

	public Date getPendingDate() {
		return pendingDate;
	}

	public void setPendingDate(Date pendingDate) {
		this.pendingDate = pendingDate;
	}
}
