/*
 * Decides whether a client certificate is trusted when the inherited check rejects it. It looks it
 * up against the active, trusted certificates stored for the SPIKE client device type. Those
 * records are fetched through CertificateSearchAction under the system identity, and their X.509
 * bodies are read from the key store of the server passed to the constructor. A certificate passes
 * if one stored certificate verifies its signature as issuer, or if it equals a stored certificate
 * with the same subject. isChainTrusted applies the same test along a chain that must link by
 * issuer.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.keyserver.ekm.EkmServer;
import com.ibm.tklm.keyserver.ekm.km.KeyStoreManager;
import com.ibm.tklm.keyserver.ekm.logic.EventListener;
import com.ibm.tklm.server.api.CertificateOperationService;
import com.ibm.ws.security.core.ContextManagerFactory;

import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

public class SpikeCertValidator extends EventListener {
	
	/**
	 * Static, so each new instance replaces the server whose key store every instance reads.
	 */
	private static EkmServer keyStoreSource = null;
	protected static CertificateOperationService certOperationService = null;
	private static String className = SpikeCertValidator.class.getName();
	private static final String[] strings;

	// Unmasks the text constants used for tracing
	static {
		String[] masked = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		strings = new String[masked.length];
		for (int n = 0; n < masked.length; n++) {
			strings[n] = unmask(masked[n]);
		}
	}

	/**
	 * Records the server for key store lookups and takes the certificate service from
	 * ServiceFactory.
	 */
	public SpikeCertValidator(EkmServer s) throws KLMException {
		super(s);
		debugger.entry(strings[1], className, strings[0]);
		keyStoreSource = s;
		certOperationService = com.ibm.tklm.server.api.ServiceFactory.getCertOperationService();
		debugger.exit(strings[1], className, strings[0]);
	}
	
	@Override
	public boolean isTrusted(X509Certificate cert) throws KLMException {
		// The inherited check runs first, and the stored-certificate search below only runs when
		// it fails.
		boolean result = super.isTrusted(cert);		
		if (result == true) {
			debugger.exit(strings[1], className, strings[17], result);
			return result;
		}
		debugger.trace(strings[1], className, strings[16], strings[15]);
		debugger.trace(strings[1], className, strings[14], cert.getIssuerDN().toString());
		try {
			KeyStoreManager.getInstance();
			// Search template: only active, trusted certificates of the SPIKE client device type
			// match.
			KLMCertificate nestedQuery = new KLMCertificate();
			KeyStore keystore = keyStoreSource.getKeyStore(); 
			if (keystore != null) {
				nestedQuery.setDeviceType(KLMDeviceType.DefaultDeviceType.SPIKEClient.ordinal());
				nestedQuery.setTrusted(KLMCertificate.TRUSTED);
				nestedQuery.setState(KeyState.ACTIVE);	
				CertificateSearchAction fetcher = new CertificateSearchAction(this, nestedQuery);
				// The search runs as the system identity, and its result is treated as a
				// collection of KLMCertificate.
				Collection certitems = (Collection) ContextManagerFactory.getInstance().runAsSystem(fetcher);

				if ((certitems != null) && (!certitems.isEmpty())) {
					debugger.trace(strings[1], className, strings[16], strings[12] + certitems.size());
					Iterator iterator = certitems.iterator();
					while(iterator.hasNext()) { 
						KLMCertificate klmcert = (KLMCertificate)iterator.next();
						debugger.trace(strings[1], className, strings[11], strings[10] + klmcert.getAlias() + strings[9] + klmcert.getIssuer());
						// The search gives aliases, and the certificate itself comes from the key
						// store; an alias missing there is traced and skipped.
						X509Certificate ClientCert = (X509Certificate) keystore.getCertificate(klmcert.getAlias());
						if (ClientCert == null) {
							debugger.trace(strings[1], className, strings[16], strings[8] + klmcert.getAlias() + strings[7]);
							continue;
						}			
						// The stored certificate may be the issuer: its subject must equal the
						// candidate's issuer, and its public key must then verify the candidate's
						// signature.
						if (cert.getIssuerX500Principal().equals(ClientCert.getSubjectX500Principal())) {
							debugger.trace(strings[1], className, strings[6], strings[5] + klmcert.getAlias());
							PublicKey klmSecondCertPublickKey = ClientCert.getPublicKey();						
							try {
								cert.verify(klmSecondCertPublickKey);
								result = true;
								debugger.exit(strings[1], className, strings[4], result);
								return (result);
							} catch (Exception e) {
								debugger.trace(strings[1], className, strings[4], e);
							}
						} else if (cert.getSubjectX500Principal().equals(ClientCert.getSubjectX500Principal())) {
							debugger.trace(strings[1], className, strings[6], strings[3] + klmcert.getAlias());
							if (ClientCert.equals(cert)) {
								result = true;
								debugger.exit(strings[1], className, strings[2], result);
								return(result);
							}
						}
					}					
				} else {
					debugger.trace(strings[1], className, strings[16], strings[13]);
					// No matching stored certificates means the candidate is untrusted.
					return false;
				}
			}
		} catch (Exception e) {
			debugger.trace(strings[1], className, strings[4], e);					
			e.printStackTrace();
			throw new KLMException(e);
		} 	
		// Reached when the key store is null or no stored certificate matched.
		debugger.exit(strings[1], className, strings[16], false);
		return false;	
	}
	
	@Override
	public boolean isChainTrusted(X509Certificate [] certChain)throws KLMException {
		for (int i = 0; i < certChain.length; i++) {
			if (isTrusted (certChain[i])) {
				return true;
			}
			if (i + 1 < certChain.length && !isIssuedBy(certChain[i], certChain[i + 1])) {
				return false;
			}
		}
		return false;
	}

	static String getClassName() {
		return className;
	}
	
	/**
	 * Lets other classes in this package reach an instance's debugger.
	 */
	static KMSDebug getDebugger(SpikeCertValidator me) {
		return me.debugger;
	}

	/**
	 * XORs each character with a key picked by its position modulo 5; index 7 gives 7 % 5 = 2 and
	 * key 115.
	 */
	private static String unmask(String masked) {
		char[] chars = masked.toCharArray();
		for (int n = 0; n < chars.length; n++) {
			int mask;
			switch (n % 5) {
				case 0:
					mask = 32;
					break;
				case 1:
					mask = 77;
					break;
				case 2:
					mask = 115;
					break;
				case 3:
					mask = 5;
					break;
				default:
					mask = 19;
					break;
			}
			chars[n] = (char) (chars[n] ^ mask);
		}
		return new String(chars).intern();
	}
}
