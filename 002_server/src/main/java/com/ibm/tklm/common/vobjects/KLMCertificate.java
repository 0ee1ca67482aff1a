package com.ibm.tklm.common.vobjects;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.CertificateLength;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.DigitalSignatureAlgorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject;
import com.ibm.tklm.common.vobjects.kmip.enums.DigitalSignatureAlgorithmType;

/**
 * A certificate: its material and meta data.
 */
public class KLMCertificate extends KLMManagedCryptoObjectBase {
	public static final Integer TRUSTED = 1;
	public static final Integer NOT_TRUSTED = 0;
	public static final Integer HAS_PRIVATE_KEY = 1;
	public static final Integer NO_PRIVATE_KEY = 0;
	/** The notify flag of certificates whose expiry is to be notified. */
	public static final Integer ToNotify = 1;

	{
		setObjectType(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.CERTIFICATE)));
	}

	private X509Certificate certificateMaterial;
	private PublicKey publicKey;
	private String digitalSignatureAlgorithm;
	private Integer notify;
	private int trusted = -1;
	private List hasPrivateKey;
	private List<String> certGroupIds;
	private Map<String, Object> auxiliaryAttributes = new HashMap<String, Object>();

	public X509Certificate getCertificateMaterial() {
		return certificateMaterial;
	}

	public void setCertificateMaterial(X509Certificate certificateMaterial) {
		this.certificateMaterial = certificateMaterial;
	}

	public void setPublicKey(PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	/** The name part of the KMIP Issuer attribute (the stored one). */
	public String getIssuerName() {
		return getIssuer() == null ? null : getIssuer().getValue().getIssuer();
	}

	public void setIssuerName(String issuerName) {
		Issuer issuer = getIssuer();
		setIssuer(new Issuer(new Issuer.IssuerValue(issuerName, issuer == null ? null : issuer.getValue().getSerialNumber(),
				issuer == null ? null : issuer.getValue().getIssuerANs())));
	}

	/** The DN of the KMIP Subject attribute (the stored one). */
	public String getSubjectName() {
		return getSubject() == null ? null : getSubject().getValue().getSubjectDN();
	}

	public void setSubjectName(String subjectName) {
		Subject subject = getSubject();
		setSubject(new Subject(new Subject.SubjectValue(subjectName, subject == null ? new ArrayList<String>(0) : subject.getValue().getSubjectANs())));
	}

	/** The subject name's parts by lower-case type (cn, ou, o, l, st, c); empty when it does not parse. */
	public Map<String, String> getSubjectNameComponents() {
		Map<String, String> components = new HashMap<String, String>();
		try {
			for (Rdn rdn : new LdapName(getSubjectName() == null ? "" : getSubjectName()).getRdns()) {
				components.put(rdn.getType().toLowerCase(), String.valueOf(rdn.getValue()));
			}
		} catch (InvalidNameException e) {
			// an unparsable name has no parts
		}
		return components;
	}

	/** The serial number part of the KMIP Issuer attribute (the stored one, decimal). */
	public BigInteger getSerialNumber() {
		String serialNumber = getIssuer() == null ? null : getIssuer().getValue().getSerialNumber();
		return serialNumber == null ? null : new BigInteger(serialNumber);
	}

	public void setSerialNumber(BigInteger serialNumber) {
		Issuer issuer = getIssuer();
		setIssuer(new Issuer(new Issuer.IssuerValue(issuer == null ? null : issuer.getValue().getIssuer(),
				serialNumber == null ? null : serialNumber.toString(), issuer == null ? null : issuer.getValue().getIssuerANs())));
	}

	/** The DigitalSignatureAlgorithmType name of the KMIP attribute (the stored one), else the name last set. */
	public String getDigitalSignatureAlgorithm() {
		DigitalSignatureAlgorithm attribute = getDigitalSignatureAlgorithm2();
		return attribute == null ? digitalSignatureAlgorithm : DigitalSignatureAlgorithmType.values()[attribute.getValue().getIntValue()].name();
	}

	public void setDigitalSignatureAlgorithm(String digitalSignatureAlgorithm) {
		this.digitalSignatureAlgorithm = digitalSignatureAlgorithm;
		DigitalSignatureAlgorithm attribute = null;
		for (DigitalSignatureAlgorithmType type : DigitalSignatureAlgorithmType.values()) {
			if (digitalSignatureAlgorithm != null && type.name().equals(digitalSignatureAlgorithm.toUpperCase())) {
				attribute = new DigitalSignatureAlgorithm(digitalSignatureAlgorithm);
			}
		}
		setDigitalSignatureAlgorithm(attribute);
	}

	/** Sets the KMIP attribute (the stored one). */
	public void setCertificateLength(Integer certificateLength) {
		setCertificateLength(certificateLength == null ? (CertificateLength) null : new CertificateLength(certificateLength));
	}

	/** Null when not set. */
	public Integer getNotify() {
		return notify;
	}

	public void setNotify(Integer notify) {
		this.notify = notify;
	}

	public int getTrusted() {
		return trusted;
	}

	public void setTrusted(int trusted) {
		this.trusted = trusted;
	}

	/** HAS_PRIVATE_KEY or NO_PRIVATE_KEY for each alias. */
	public List getHasPrivateKey() {
		return hasPrivateKey;
	}

	public void setHasPrivateKey(List hasPrivateKey) {
		this.hasPrivateKey = hasPrivateKey;
	}

	/** The flag of a certificate with one alias. */
	public void setHasPrivateKey(Integer hasPrivateKey) {
		this.hasPrivateKey = new ArrayList<Integer>();
		this.hasPrivateKey.add(hasPrivateKey);
	}

	public String getHasPrivateKeyString(Integer hasPrivateKey) {
		return String.valueOf(HAS_PRIVATE_KEY.equals(hasPrivateKey));
	}

	public List<String> getCertGroupIDs() {
		return certGroupIds;
	}

	public void setCertGroupIds(List<String> certGroupIds) {
		this.certGroupIds = certGroupIds;
	}

	/** Days from activation to deactivation; 0 when either is missing. */
	public int getValidityDays() {
		if (getActivationDate() == null || getDeactivationDate() == null) {
			return 0;
		}
		return (int) ((getDeactivationDate().getTime() - getActivationDate().getTime()) / (24L * 60 * 60 * 1000));
	}

	/** A value of a column a search selected beyond the certificate's own. */
	public void addAuxiliaryAttribute(String name, Object value) {
		auxiliaryAttributes.put(name, value);
	}
}
