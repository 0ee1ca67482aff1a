// Stand-in for the maker's certificate screening: a certificate with an unsupported critical
// extension (or, when asked, outside its validity period) is rejected; the checks are the JDK's.
package com.ibm.security.certclient.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import com.ibm.security.certclient.base.PkNLSConstants;
import com.ibm.security.certclient.base.PkRejectionException;

public class PkCertUtils {
	public static void screenCert(X509Certificate cert, boolean checkValidity) throws PkRejectionException {
		try {
			if (cert.hasUnsupportedCriticalExtension()) {
				throw new CertificateException("unsupported critical extension");
			}
			if (checkValidity) {
				cert.checkValidity();
			}
		} catch (CertificateException e) {
			throw new PkRejectionException(PkNLSConstants.INVALID_CERTIFICATE, e);
		}
	}
}
