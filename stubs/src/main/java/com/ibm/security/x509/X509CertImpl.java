// Stand-in for the maker's JDK certificate implementation: sign() builds the certificate from an
// X509CertInfo with BouncyCastle's JcaX509v3CertificateBuilder and JcaContentSignerBuilder; the
// signed certificate is the JDK's X.509 certificate, to which every other method hands on.
package com.ibm.security.x509;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class X509CertImpl extends X509Certificate {
	private static final long serialVersionUID = 1L;
	private final transient X509CertInfo info;
	/**
	 * This stays null until sign() succeeds, and every other method here dereferences it. Before
	 * signing they throw NullPointerException, and toString gives "null". The library class
	 * instead throws a checked exception or answers from the unsigned info.
	 */
	private X509Certificate cert;

	public X509CertImpl(X509CertInfo info, String provider)
			throws CertificateParsingException, CertificateEncodingException {
		this.info = info;
	}

	/**
	 * A second call builds and replaces the certificate, unlike the library class, which refuses
	 * to sign again with a CertificateEncodingException.
	 */
	public void sign(PrivateKey key, String algorithm, String provider) throws CertificateException,
			NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		JcaContentSignerBuilder signer;
		try {
			signer = new JcaContentSignerBuilder(algorithm);
		} catch (IllegalArgumentException e) {
			throw new NoSuchAlgorithmException(algorithm, e);
		}
		try {
			CertificateValidity validity = (CertificateValidity) info.fields.get(X509CertInfo.VALIDITY);
			BigInteger serial = ((CertificateSerialNumber) info.fields.get(X509CertInfo.SERIAL_NUMBER)).serial;
			// The VERSION and ALGORITHM_ID entries of the info are never read. The builder always
			// makes a version 3 certificate, and the signer alone sets the signature algorithm.
			X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
					((CertificateIssuerName) info.fields.get(X509CertInfo.ISSUER)).name.asX500Principal(), serial,
					validity.notBefore, validity.notAfter,
					((CertificateSubjectName) info.fields.get(X509CertInfo.SUBJECT)).name.asX500Principal(),
					((CertificateX509Key) info.fields.get(X509CertInfo.KEY)).key);
			CertificateExtensions exts = (CertificateExtensions) info.fields.get(X509CertInfo.EXTENSIONS);
			if (exts != null) {
				for (Extension e : exts.map.values()) {
					builder.addExtension(e.toBC());
				}
			}
			if (provider != null && provider.length() != 0) {
				signer.setProvider(provider);
			}
			byte[] encoded = builder.build(signer.build(key)).getEncoded();
			cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(encoded));
		} catch (OperatorCreationException e) {
			Throwable cause = e.getCause();
			if (cause instanceof NoSuchProviderException) {
				throw (NoSuchProviderException) cause;
			}
			if (cause instanceof NoSuchAlgorithmException) {
				throw (NoSuchAlgorithmException) cause;
			}
			if (cause instanceof InvalidKeyException) {
				throw (InvalidKeyException) cause;
			}
			throw new SignatureException(e.getMessage(), cause instanceof GeneralSecurityException ? cause : e);
		} catch (IOException e) {
			throw new CertificateEncodingException(e.getMessage(), e);
		}
	}

	/** Only the subject key identifier extension is read back by name. */
	public Object get(String name) throws CertificateParsingException {
		if (!name.equals("x509.info.extensions.SubjectKeyIdentifier")) {
			throw new CertificateParsingException("not readable by name: " + name);
		}
		byte[] ext = cert.getExtensionValue(PKIXExtensions.SubjectKey_Id.toString());
		return ext == null ? null : new SubjectKeyIdentifierExtension(
				SubjectKeyIdentifier.getInstance(ASN1OctetString.getInstance(ext).getOctets()).getKeyIdentifier());
	}

	public byte[] getEncoded() throws CertificateEncodingException {
		return cert.getEncoded();
	}

	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		cert.verify(key);
	}

	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		cert.verify(key, sigProvider);
	}

	public String toString() {
		return String.valueOf(cert);
	}

	public PublicKey getPublicKey() {
		return cert.getPublicKey();
	}

	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		cert.checkValidity();
	}

	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		cert.checkValidity(date);
	}

	public int getVersion() {
		return cert.getVersion();
	}

	public BigInteger getSerialNumber() {
		return cert.getSerialNumber();
	}

	public Principal getIssuerDN() {
		return cert.getIssuerDN();
	}

	public Principal getSubjectDN() {
		return cert.getSubjectDN();
	}

	public Date getNotBefore() {
		return cert.getNotBefore();
	}

	public Date getNotAfter() {
		return cert.getNotAfter();
	}

	public byte[] getTBSCertificate() throws CertificateEncodingException {
		return cert.getTBSCertificate();
	}

	public byte[] getSignature() {
		return cert.getSignature();
	}

	public String getSigAlgName() {
		return cert.getSigAlgName();
	}

	public String getSigAlgOID() {
		return cert.getSigAlgOID();
	}

	public byte[] getSigAlgParams() {
		return cert.getSigAlgParams();
	}

	public boolean[] getIssuerUniqueID() {
		return cert.getIssuerUniqueID();
	}

	public boolean[] getSubjectUniqueID() {
		return cert.getSubjectUniqueID();
	}

	public boolean[] getKeyUsage() {
		return cert.getKeyUsage();
	}

	public int getBasicConstraints() {
		return cert.getBasicConstraints();
	}

	public boolean hasUnsupportedCriticalExtension() {
		return cert.hasUnsupportedCriticalExtension();
	}

	public Set<String> getCriticalExtensionOIDs() {
		return cert.getCriticalExtensionOIDs();
	}

	public Set<String> getNonCriticalExtensionOIDs() {
		return cert.getNonCriticalExtensionOIDs();
	}

	public byte[] getExtensionValue(String oid) {
		return cert.getExtensionValue(oid);
	}
}
