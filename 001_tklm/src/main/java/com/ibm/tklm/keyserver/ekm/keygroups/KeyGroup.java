package com.ibm.tklm.keyserver.ekm.keygroups;

import java.security.Key;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * One key of a key group as KeyGroupManager hands it out: the key, its certificate and chain, the
 * alias it is stored under and the nonce of the group.
 */
public class KeyGroup {
	private Certificate certificate;
	private Certificate[] chain;
	private String certificateAlias;
	private Key key;
	private Date creationDate;
	private String alias;
	private String nonce;

	public KeyGroup(Provider provider, Certificate certificate, Certificate[] chain, String certificateAlias,
			boolean secretKey, Key key, boolean trustedCertificate, boolean keyEntry, Date creationDate, String alias,
			String nonce) {
		this.certificate = certificate;
		this.chain = chain;
		this.certificateAlias = certificateAlias;
		this.key = key;
		this.creationDate = creationDate;
		this.alias = alias;
		this.nonce = nonce;
	}

	public Certificate getCertificate() {
		return certificate;
	}

	public String getCertificateAlias() {
		return certificateAlias;
	}

	public Key getKey() {
		return key;
	}

	public boolean hasPrivateKey() {
		return key instanceof PrivateKey;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public String getAlias() {
		return alias;
	}

	public String getNonce() {
		return nonce;
	}
}
