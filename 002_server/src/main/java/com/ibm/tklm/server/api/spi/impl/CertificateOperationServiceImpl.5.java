package com.ibm.tklm.server.api.spi.impl;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.kmip.InvalidFieldException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.DeviceMetadata;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.FreshSimulation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.OperationPolicyName;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.CertificateLength;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.DigitalSignatureAlgorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Type;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.X509CertificateIdentifier;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.LinkType;
import com.ibm.tklm.common.vobjects.kmip.enums.OperationType;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.KMIPResourceObject;
import com.ibm.tklm.server.api.KMIPUserSession;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.kmip.AttributeChecker;
import com.ibm.tklm.server.api.kmip.KmipApiUtil;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.spi.CertificateOperationServiceSpi;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;
import com.ibm.tklm.server.db.ejb.KMIPDataStoreLocal;
import com.ibm.websphere.security.WSSecurityException;
import com.ibm.ws.security.core.ContextManagerFactory;
import java.math.BigInteger;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.security.auth.Subject;

/**
 * Registers caller-supplied X.509 certificates as KMIP certificate objects and fills in the
 * attributes taken from the certificate itself.
 */
public class CertificateOperationServiceImpl extends CertificateOperationServiceSpi {
	/* default log header definition */
	private final static String CLASS_NAME = CertificateOperationServiceImpl.class.getName();

	/* debug mechanism definition */
	private static KMSDebug debug = APIUtil.getDebug();

	private static final APIUtil util = new APIUtil();
	private AuthorizationService authService = (AuthorizationService) ServiceFactory
	.getAuthorizationService();
	/**
	 * Device group name that qualifies a KMIP session for the "default" operation policy further
	 * down.
	 */
	private static final String GENERIC_DEVICE_GROUP = KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName();

	//Registers a new certificate object on the KMS based on the caller provided inputs.
	@Override
	public KLMCertificate registerCert(KLMUserSession session,
			X509Certificate certMaterial, Attribute[] attrs, Name[] templateNames,
			KLMKeyStore localKeyStore, String deviceSecretKeyUsage, ArrayList<Attribute> retAttributes)
	throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "registerCert", (Object[]) attrs);

		// guarantee the repository connection
		KMIPDataStoreLocal dataStore = (KMIPDataStoreLocal) APIUtil
		.getKMIPDataStore();
		KLMCertificate retCert = null;

		// The audit calls on these failure paths call localKeyStore.toString(), so localKeyStore
		// must be non-null even when the request is rejected.
		if (certMaterial == null) {
			KLMException klme = new KLMException("CTGKM0207E");
			APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", null,
					localKeyStore.toString(), klme);
			throw klme;
		}

		if (deviceSecretKeyUsage == null) {
			KLMException klme = new KLMException("CTGKM0514E");
			APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", null,
					localKeyStore.toString(), klme);
			throw klme;
		}

		// verify the device specific context configuration matches for
		// labelling
		KLMDeviceType devType = APIUtil
		.validateSecretKeyUsage(deviceSecretKeyUsage);

		APIUtil.SetAndList attrcoll = util
		.combineTemplatesAttrs(templateNames, attrs);

		TreeSet attrTreeSet = attrcoll.getTreeSet();

		// The allowed-attribute check runs before FreshSimulation is added below, so the
		// server-added attribute is never judged against the caller's allowed list.
		KmipApiUtil.checkAllowedAttributes(AttributeChecker.getAllowedAttributesList(OperationType.REGISTER.ordinal(), ObjectType.ObjectTypes.CERTIFICATE.ordinal()),
				attrTreeSet, ObjectType.ObjectTypes.CERTIFICATE.ordinal(), session);

		// Fresh simulation defaults to true when neither the templates nor the attributes give it.
		// Both the list and the name set are updated so they keep describing the same attributes.
		if (!attrTreeSet.contains(Attribute.Types.FRESH_SIMULATION.getName())) {
			attrcoll.getList().add(new FreshSimulation(true));
			attrcoll.getSet().add(Attribute.Types.FRESH_SIMULATION.getName());
		}

		// validate the template/attribute here
		KMIPObject kmipObj = (KMIPObject) KmipApiUtil.processKmipObject(ObjectType.ObjectTypes.CERTIFICATE.ordinal(),
				attrcoll.getList().toArray(new Attribute[0]));

		debug.trace("klmapi", CLASS_NAME, "registerCert",
		"starting object" + kmipObj);

		// The activation date is validated here, before it is copied into the certificate inside
		// the locked section.
		KmipApiUtil.setValidatedActivationDate(kmipObj);

		Name expName = (Name) kmipObj.getNames();
		KmipApiUtil.validateReservedChars(expName);
		KmipApiUtil.validateReservedChars(kmipObj.getObjectGroups());

		String linkedUuid = null;
		{
			// get the link attribute for this object;
			Link l = kmipObj.getLink();
			if (l != null) {
				// If several PUBLIC_KEY links are present, the last one seen is the one checked.
				for (Iterator<?> i = l.getIterator(); i.hasNext();) {
					IndexedAttributeValue iavs = (IndexedAttributeValue) i
					.next();
					Link.LinkValue linkVal = (Link.LinkValue) iavs
					.getAVI();
					if (linkVal.getLinkType() == LinkType.PUBLIC_KEY) {
						debug.trace("klmapi", CLASS_NAME, "registerCert",
						"link to the public key");
						linkedUuid = linkVal.getUuidString();
					}
				}

			}
		}

		PublicKey pub = certMaterial.getPublicKey();

		// With no public key in the certificate, the linked-key comparison is skipped entirely.
		if (pub == null) {
			debug.trace("KLMLOCKS", CLASS_NAME, "registerCert", "public key is null.");
		} else if (linkedUuid != null) {
			final String existingPubUUID = linkedUuid;
			KLMKey key1time = null;
			final KLMUserSession usr = session;
			try {
				Subject server = (Subject) ContextManagerFactory.getInstance()
				.getServerSubject();
				final KeyOperationService keyOpSrv = ServiceFactory
				.getKeyOperationService();
				// The linked key is read under the server Subject rather than the caller's
				// container identity, while the caller's session is still handed to the key
				// service.
				key1time = (KLMKey) ContextManagerFactory.getInstance()
				.runAsSpecified(server,
						new PrivilegedExceptionAction<KMIPObject>() {
					@Override
					public KMIPObject run() throws Exception {
						try {
							return keyOpSrv
							.getKeyWithKeyMaterial(usr,
									existingPubUUID);
						} catch (Exception e) {
							debug
							.trace("klmapi", CLASS_NAME,
							"registerCert", e);
							throw e;
						}

					}
				});
			} catch (PrivilegedActionException pae) {
				pae.printStackTrace();
				// A KLMException from the lookup is rethrown unchanged so its message reaches the
				// caller. Any other cause becomes a bare KLMException.
				Exception cause = pae.getException();
				if (cause instanceof KLMException) {
					throw (KLMException) cause;
				}
				throw new KLMException();
			} catch (WSSecurityException wse) {
				wse.printStackTrace();
				throw new KLMException();
			}
			
			// A linked UUID that finds no key only traces and registration continues. A key that
			// is found must match the certificate byte for byte in encoded form, or registration
			// fails.
			if (key1time == null) {
				debug.trace("KLMLOCKS", CLASS_NAME, "registerCert", "no link public key exist.");
			} else if (!Arrays.equals(key1time.getKeyMaterial().getEncoded(), pub.getEncoded())) {
				debug.trace("KLMLOCKS", CLASS_NAME, "registerCert", "link public key does not match with public key of certificate.");
				throw new KLMException();
			}
		}

		// Only String credentials become the owner. Credentials of any other type, such as
		// DeviceMetadata, leave the owner unset.
		Object ownerId = null;
		if (session != null) {
			ownerId = session.getCreds();
		}
		if (ownerId instanceof String)
			kmipObj.setOwner((String) ownerId);

		// The owner is set before the permission check so the resource object being authorized
		// carries it.
		authService.checkPermission(session, KLMOperation.KMIP_Register,
				new KMIPResourceObject(kmipObj));

		UsageMask tmpUM = kmipObj.getUsageMask();

		// A usage mask is mandatory for certificate registration.
		if (tmpUM == null)
			throw new InvalidFieldException("CTGKM1538E");

		String sigAlg = certMaterial.getSigAlgName();
		DigitalSignatureAlgorithm DSA = null;
		if (sigAlg != null) {
			DSA = new DigitalSignatureAlgorithm(sigAlg);
		}

		debug.trace("klmapi", CLASS_NAME, "registerCert",
		"Digital signature algorithm: " + DSA);

		// set certificate length
		byte[] certEncoded = new byte[0];
		try {
			certEncoded = certMaterial.getEncoded();
		} catch (CertificateEncodingException cee) {
			KLMException klme = new KLMException("CTGKM0207E");
			APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry",
					null, localKeyStore.toString(), klme);
			throw klme;
		}

		if (certEncoded == null) {
			KLMException klme = new KLMException("CTGKM0207E");
			APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", null,
					localKeyStore.toString(), klme);
			throw klme;
		}

		// The length is the byte count of the DER encoding. A 1024-byte encoding is stored as
		// length 1024.
		CertificateLength certLength = new CertificateLength(certEncoded.length);
		debug.trace("klmapi", CLASS_NAME, "registerCert",
		"Certificate Length: " + certLength.toString());

		// The serial is written as a decimal string, so serial 0x1F becomes "31".
		X509CertificateIdentifier x509CertId = new X509CertificateIdentifier(
				certMaterial.getIssuerDN().getName(),
				certMaterial.getSerialNumber().toString());

		Collection<List<?>> subjAltNames = null;
		try {
			subjAltNames = certMaterial.getIssuerAlternativeNames();
		} catch (CertificateParsingException cce) {
			KLMException klme = new KLMException("CTGKM0207E");
			APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry",
					null, localKeyStore.toString(), klme);
			throw klme;
		}

		ArrayList<String> altNames = new ArrayList<String>();
		if (subjAltNames != null) {
			Iterator<List<?>> itr = subjAltNames.iterator();
			while (itr.hasNext()) {
				List<?> subjAltName = itr.next();
				altNames = (ArrayList<String>) subjAltName;
			}
		}

		String issuerName = null;
		BigInteger issuerSerialNumber = null;
		issuerName = certMaterial.getIssuerDN().getName();
		issuerSerialNumber = certMaterial.getSerialNumber();		

		Issuer issuer = new Issuer(issuerName, issuerSerialNumber.toString(), altNames);

		BigInteger seriaNum = certMaterial.getSerialNumber();


		Collection<List<?>> altSubName = null;
		try {
			altSubName = certMaterial.getSubjectAlternativeNames();
		} catch (CertificateParsingException cce) {
			KLMException klme = new KLMException("CTGKM0207E");
			APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry",
					null, localKeyStore.toString(), klme);
			throw klme;
		}

		ArrayList<String> altSubNames = new ArrayList<String>();
		if (altSubName != null) {
			Iterator<List<?>> alt = altSubName.iterator();
			while (alt.hasNext()) {
				List<?> subjAltName = alt.next();
				altSubNames = (ArrayList<String>) subjAltName;
			}
		}
		String SubName = certMaterial.getSubjectDN().getName();
		com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject subject = new com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject(SubName, altSubNames);

		debug.trace("KLMLOCKS", CLASS_NAME, "registerCert",
		"acquire backupRestoreReadLock lock");
		KLMLock.backupRestoreReadLock.tryLock();
		try {

			String generatedUUID = UUIDFactory.getInstance().createUUID(
					"CERTIFICATE");
			//set certificate object
			retCert = new KLMCertificate();
			retCert.setUUID(generatedUUID);
			// Certificates registered here are always typed as X.509.
			Type certType = new Type(new Type.TypeValue(Type.CertificateType.X509.ordinal()));
			retCert.setCertificateType(certType);
			retCert.setCertificateMaterial(certMaterial);
			retCert.setCertificateLength(certEncoded.length);

			APIUtil.recordDigest(null, certEncoded, retCert, null,
					localKeyStore);

			retCert.setDigitalSignatureAlgorithm(sigAlg);
			retCert.setX509CertificateIdentifier(x509CertId);

			retCert.setUsageMask(tmpUM);

			retCert.setIssuer(issuer);
			retCert.setSubject(subject);
			retCert.setSerialNumber(seriaNum);
			retCert.setIssuerName(issuerName);
			retCert.setSubjectName(SubName);

			// set public key 
			retCert.setPublicKey(pub);

			// set the algorithem and key length, etc.
			TKLMUtil.setCertAlgAndLength(retCert, pub);

			// add the templates, if any.
			retCert.setOperationPolicyName(kmipObj.getOperationPolicyName());
			if (kmipObj.getLink() != null) {
				retCert.addLink(kmipObj.getLink());
			}
			if (kmipObj.getApplicationSpecificInformation() != null)
				retCert.addApplicationSpecificInformation(kmipObj.getApplicationSpecificInformation());
			if (kmipObj.getContactInformation() != null)
				retCert.setContactInformation(kmipObj.getContactInformation());

			retCert.setFresh(true);

			if (kmipObj.getOwner() != null) {
				retCert.setOwner(kmipObj.getOwner());
			}

			if (kmipObj.getActivation() != null)
				retCert.setActivationDate(((AttributeDate.AttributeDateValue) (Object) kmipObj
						.getActivation().getValue()).getDate());
			if (kmipObj.getOwner() != null
					&& kmipObj.getDeactivation() != null)
				retCert
				.setDeactivationDate(((AttributeDate.AttributeDateValue) (Object) kmipObj
						.getDeactivation().getValue())
						.getDate());

			retCert.setDeviceType(devType.getInstanceId());

			// A newly registered certificate starts at version 0.
			retCert.setVersion(0);


			// add names.
			retCert.addName(expName);

			Name names2 = retCert.getNames();

			HashMap cust = kmipObj.getCustoms();

			if (cust != null) {
				Collection<Custom> customs = cust.values();
				for (Custom c: customs) {
					retCert.addCustom(c);
				}
			}

			KLMKeyStore keyStore = APIUtil.getKeyStore(APIUtil.getDataStore(),
					localKeyStore);

			// The alias is chosen after the caller's name has been added, so a caller-given name
			// can shape the alias.
			String alias = chooseAnCertAlias(names2, session, keyStore);
			debug.trace("klmapi", CLASS_NAME, "registerCert",
			"object after choose alias" + retCert);
			retCert.setAlias(alias);

			// Non-generic device families that gave no name get a TEXT name equal to the alias. It
			// is echoed through retAttributes so the caller learns the name the server assigned.
			if (devType.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal()
					&& names2 == null) {
				Name nm = new Name(new Name.NameValue(Name.NameType.TEXT,
						alias));
				retCert.addName(nm);
				if (retAttributes != null)
					retAttributes.add(nm);
			}

			debug.trace("klmapi", CLASS_NAME, "registerCert",
			"object after setting alias" + retCert);

			retCert.setKeyStoreUuid(keyStore.getKeyStoreUuid());

			// KMIP (deviceGroup) use default policy only when server side at generic group has no policy
			if (session != null && session instanceof KMIPUserSession) {
				OperationPolicyName opname = retCert.getOperationPolicyName();
				String value = null;
				if (opname != null) {
					value = ((OperationPolicyName.OperationPolicyNameValue) (Object) opname.getValue()).getValue();
				}
				Object sessionCreds = session.getCreds();
				if ( (value == null || value.trim().length() == 0) &&
						(sessionCreds instanceof String || 
								(sessionCreds instanceof DeviceMetadata &&
										((DeviceMetadata)sessionCreds).getDeviceGroup().equalsIgnoreCase(GENERIC_DEVICE_GROUP)))) {
					retCert.setOperationPolicyName(new OperationPolicyName("default"));
					// The added policy is reported back through retAttributes, the same way as a
					// server-assigned name.
					if (retAttributes != null) 
						retAttributes.add(new OperationPolicyName("default"));
				}
			}

			// The object returned by the data store replaces retCert, so the caller receives the
			// persisted form.
			retCert = (KLMCertificate) dataStore.createCertificate(retCert);
			debug.trace("klmapi", CLASS_NAME, "registerCert",
			"created key with uuid= " + retCert.getUUID());

		} finally {
			debug.trace("KLMLOCKS", CLASS_NAME, "registerCert",
			"release backupRestoreReadLock lock");
			KLMLock.backupRestoreReadLock.unlock();
		}

		return retCert;

	}

}
