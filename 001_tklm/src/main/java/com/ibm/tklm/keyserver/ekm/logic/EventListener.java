/*
 * Decides whether a device's X.509 certificate or chain is accepted, using only the
 * trusted-certificate entries of the server keystore. A certificate is accepted when it equals
 * such an entry or when its signature verifies under an entry whose subject is its issuer. Chain
 * checks build on that single-certificate test, and the same entries supply the CA names that can
 * be offered to peers.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.EkmServer;

/**
 * Decides whether a certificate presented by a device is accepted: it is a trusted certificate of
 * the server's keystore or is signed by one.
 */
public class EventListener {
	protected KMSDebug debugger = KMSDebug.getInstance();
	private EkmServer server;

	public EventListener(EkmServer server) throws KLMException {
		this.server = server;
	}

	/**
	 * With no keystore, nothing is trusted. Key entries are skipped. A failed signature check is
	 * only traced, and the loop goes on to the next alias, so several CAs with the same name can
	 * each be tried.
	 */
	public boolean isTrusted(X509Certificate cert) throws KLMException {
		KeyStore keyStore = server.getKeyStore();
		if (keyStore == null) {
			return false;
		}
		try {
			for (Enumeration aliases = keyStore.aliases(); aliases.hasMoreElements();) {
				String alias = (String) aliases.nextElement();
				if (!keyStore.isCertificateEntry(alias)) {
					continue;
				}
				X509Certificate trusted = (X509Certificate) keyStore.getCertificate(alias);
				if (trusted.equals(cert)) {
					return true;
				}
				// Comparing names first means verify is only tried against a certificate that
				// could be the issuer.
				if (cert.getIssuerX500Principal().equals(trusted.getSubjectX500Principal())) {
					try {
						cert.verify(trusted.getPublicKey());
						return true;
					} catch (Exception e) {
						debugger.trace(EventListener.class.getName(), EventListener.class.getName(), "isTrusted", e);
					}
				}
			}
		} catch (java.security.KeyStoreException e) {
			throw new KLMException(e);
		}
		return false;
	}

	/**
	 * Walks from index 0 and stops at the first certificate isTrusted accepts; each earlier link
	 * must be issued by the next one. Example: for leaf, intermediate, root with only root stored,
	 * the leaf and intermediate fail isTrusted but each is issued by the next, and root passes, so
	 * the result is true. Links after the accepted certificate are not checked, and an empty chain
	 * returns false.
	 */
	public boolean isChainTrusted(X509Certificate[] certChain) throws KLMException {
		for (int i = 0; i < certChain.length; i++) {
			if (i > 0 && !isIssuedBy(certChain[i - 1], certChain[i])) {
				return false;
			}
			if (isTrusted(certChain[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Requires both a matching issuer name and a signature that verifies under the issuer's public
	 * key. A verify failure is traced and returns false.
	 */
	protected boolean isIssuedBy(X509Certificate cert, X509Certificate issuer) {
		if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
			return false;
		}
		try {
			cert.verify(issuer.getPublicKey());
			return true;
		} catch (Exception e) {
			debugger.trace(EventListener.class.getName(), EventListener.class.getName(), "isIssuedBy", e);
			return false;
		}
	}

	/** The encoded subject names of the trusted certificates of the server's keystore. */
	public byte[][] getCertificateAuthorityNames() throws KLMException {
		java.util.ArrayList names = new java.util.ArrayList();
		KeyStore keyStore = server.getKeyStore();
		try {
			// A null keystore gives a null enumeration, so the loop never runs and an empty array
			// is returned.
			for (Enumeration aliases = keyStore == null ? null : keyStore.aliases(); aliases != null && aliases.hasMoreElements();) {
				String alias = (String) aliases.nextElement();
				if (keyStore.isCertificateEntry(alias)) {
					names.add(((X509Certificate) keyStore.getCertificate(alias)).getSubjectX500Principal().getEncoded());
				}
			}
		} catch (java.security.KeyStoreException e) {
			throw new KLMException(e);
		}
		// The names come out in the keystore's alias order, one DER-encoded subject per trusted
		// entry.
		return (byte[][]) names.toArray(new byte[names.size()][]);
	}
}
