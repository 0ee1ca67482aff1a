// Stand-in for the maker's PKCS#10 certification request: built and signed with BouncyCastle's
// JcaPKCS10CertificationRequestBuilder and JcaContentSignerBuilder, parsed with
// PKCS10CertificationRequest.
package com.ibm.security.pkcs10;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import com.ibm.security.pkcsutil.PKCSAttribute;
import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.X500Name;

public class CertificationRequest {
	private final PKCS10CertificationRequest request;
	private CertificationRequestInfo info;

	public CertificationRequest(CertificationRequestInfo info, PrivateKey key, String algorithm, String provider)
			throws NoSuchAlgorithmException, PKCSException {
		this.info = info;
		JcaContentSignerBuilder signer;
		try {
			signer = new JcaContentSignerBuilder(algorithm);
		} catch (IllegalArgumentException e) {
			throw new NoSuchAlgorithmException(algorithm, e);
		}
		try {
			PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(
					info.subject.asX500Principal(), info.key);
			if (info.attributes != null) {
				for (PKCSAttribute a : info.attributes.getAttributes()) {
					Attribute attr = Attribute.getInstance(ASN1Primitive.fromByteArray(a.encode()));
					builder.addAttribute(attr.getAttrType(), attr.getAttributeValues());
				}
			}
			if (provider != null && provider.length() != 0) {
				signer.setProvider(provider);
			}
			request = builder.build(signer.build(key));
		} catch (OperatorCreationException | IOException e) {
			throw new PKCSException(e.getMessage(), e);
		}
	}

	public CertificationRequest(byte[] encoded) throws IOException {
		request = new PKCS10CertificationRequest(encoded);
	}

	public byte[] encode() throws IOException {
		return request.getEncoded();
	}

	/** For a parsed request, each attribute's value is the DER of its value SET. */
	public CertificationRequestInfo getCertRequestInfo() throws IOException {
		if (info == null) {
			try {
				Attribute[] attrs = request.getAttributes();
				PKCSAttribute[] values = new PKCSAttribute[attrs.length];
				for (int i = 0; i < attrs.length; i++) {
					values[i] = new PKCSAttribute(new ObjectIdentifier(attrs[i].getAttrType().getId()),
							attrs[i].getAttrValues().getEncoded("DER"));
				}
				info = new CertificationRequestInfo(
						new X500Name(new X500Principal(request.getSubject().getEncoded()).getName()),
						new JcaPKCS10CertificationRequest(request).getPublicKey(), new PKCSAttributes(values), null);
			} catch (GeneralSecurityException | PKCSException e) {
				throw new IOException(e.getMessage(), e);
			}
		}
		return info;
	}

	public void verify() throws IOException, GeneralSecurityException {
		try {
			if (!request.isSignatureValid(
					new JcaContentVerifierProviderBuilder().build(request.getSubjectPublicKeyInfo()))) {
				throw new SignatureException("PKCS#10 request signature does not verify");
			}
		} catch (OperatorCreationException | org.bouncycastle.pkcs.PKCSException e) {
			throw new SignatureException(e.getMessage(), e);
		}
	}

	public AlgorithmId getSignatureAlgorithm() throws IOException {
		return new AlgorithmId(new ObjectIdentifier(
				request.getSignatureAlgorithm().getAlgorithm().getId()));
	}
}
