package com.ibm.tklm.server.api.spi.impl;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.kmip.AuthorizationException;
import com.ibm.tklm.common.exception.kmip.GeneralFailureException;
import com.ibm.tklm.common.exception.kmip.IllegalOperationException;
import com.ibm.tklm.common.exception.kmip.InvalidFieldException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.FreshSimulation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.CertificateLength;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Type;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.X509CertificateIdentifier;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Activation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Deactivation;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.LinkType;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.KMIPResourceObject;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.kmip.KmipApiUtil;
import com.ibm.tklm.server.api.spi.CertificateOperationServiceSpi;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;
import com.ibm.tklm.server.db.daokmip.KmipEntityInterface;
import com.ibm.tklm.server.db.ejb.KMIPDataStoreLocal;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CertificateOperationServiceImpl extends CertificateOperationServiceSpi {
    private static final String CLASS_NAME = CertificateOperationServiceImpl.class.getName();
    private static KMSDebug debug = APIUtil.getDebug();
    private final static APIUtil util = new APIUtil();
    private AuthorizationService authService = ServiceFactory.getAuthorizationService();

    /**
     * Recertifies the certificate stored under uniqueId. With certBytes, the parsed certificate
     * becomes a new object under a new UUID, linked both ways to the old one. Without certBytes,
     * the stored certificate is rebuilt from its own material and the request attributes, and
     * updated in place under the same UUID. Any object that already carries a REPLACEMENT_OBJECT
     * link is rejected, so each certificate can be recertified only once.
     */
    @Override
    public KMIPObject recertify(String uniqueId, int offsetInSecInt, Integer requestOffset, Name[] requestAttributes, Attribute[] requestTemplateAttribute, byte[] certBytes, ArrayList<Attribute> uniqueAttrList,
            KLMUserSession userSession) throws KLMException {

        debug.entry("klmapi", CLASS_NAME, "recertify", requestTemplateAttribute);

        boolean redo = false;
        String workingUniqueId = uniqueId;
        KLMCertificate oldCertObj = null;

        try {
            KLMCertificate certObj = new KLMCertificate();
            KLMCertificate existingCertObject = null;

            existingCertObject = searchCertificate(workingUniqueId);
            X509Certificate x509Certificate = existingCertObject.getCertificateMaterial();

            // a new certificate was supplied: it replaces the existing object
            if (certBytes != null) {
                debug.trace("klmapi", CLASS_NAME, "recertify", "New certificate object byte array not null");
                CertificateFactory cf;
                try {
                    // Kept so the old object can receive its REPLACEMENT_OBJECT link after the new
                    // one is stored.
                    oldCertObj = existingCertObject;
                    String provider = null;
                    // redo selects the path for a new object everywhere below: new UUID, fresh
                    // Initial date, and no names, owner or contact information taken from the old
                    // object.
                    redo = true;
                    provider = new Crypto().getProviderName();
                    cf = CertificateFactory.getInstance("X.509", provider);
                    x509Certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBytes));
                } catch (Exception t) {
                    debug.trace("klmapi", CLASS_NAME, "recertify", "Dana ERROR!!! new cert object registered "+ t.getMessage());
                    t.printStackTrace();
                    throw new KLMException(t);
                }
            }
            // Reached when the stored object has no material and no certBytes were given.
            if (x509Certificate == null) {
                KLMException klme = new KLMException("CTGKM0207E");
                debug.trace("klmapi", CLASS_NAME, "recertify", "bad input");
                throw klme;
            }

            // combine the request names and template attributes
            APIUtil.SetAndList list = util.combineTemplatesAttrs(requestAttributes,requestTemplateAttribute);

            // mark the certificate as Fresh Simulation unless the client
            // has set it in the template
            if (!list.getTreeSet().contains(Attribute.Types.FRESH_SIMULATION.getName())) {
                list.getList().add(new FreshSimulation(true));
                list.getSet().add(Attribute.Types.FRESH_SIMULATION.getName());
            }

            KMIPObject kmipObject = KmipApiUtil.processKmipObject(
                    ObjectType.ObjectTypes.CERTIFICATE.ordinal(), list.getList().toArray(new Attribute[]{}));

            debug.trace("klmapi", CLASS_NAME, "recertify", "starting object" + kmipObject);

            final Object owner;
            if (userSession != null) {
                owner = userSession.getCreds();
            } else {
                owner = null;
            }
            // The owner is copied only when the session credentials are a String; otherwise the
            // object keeps no owner from the session.
            if (owner instanceof String) {
                kmipObject.setOwner((String) owner);
            }

            // Permission is checked against the existing object, not the new certificate. A denial
            // throws before anything is written.
            authService.checkPermission(userSession,
                    KLMOperation.KMIP_Recertify,
                    new KMIPResourceObject(existingCertObject));

            // reject objects that were already recertified and remember the linked public key
            Link linkAttr = existingCertObject.getLink();
            String relatedUuid = null;
            if (linkAttr != null) {
                Iterator it = linkAttr.getIterator();
                while (it.hasNext()) {
                    IndexedAttributeValue ilv = (IndexedAttributeValue) it.next();
                    Link.LinkValue lv = (Link.LinkValue) ilv.getAVI();
                    // The old object gets this link once it is replaced, so a second recertify of
                    // the same UUID fails here.
                    if (lv.getLinkType() == LinkType.REPLACEMENT_OBJECT) {
                        debug.trace("klmapi", CLASS_NAME, "recertify", "bad input to recertify...object was already recertified" );
                        throw (new AuthorizationException());
                    }
                    // Remembered so the new certificate can be linked to the same public key, and
                    // the key back to it.
                    if (lv.getLinkType() == LinkType.PUBLIC_KEY) {
                        relatedUuid = lv.getUuidString();
                    }

                }
            }

            // encoded form of the certificate
            byte copyCertificate[] = new byte[0];
            try {
                copyCertificate = x509Certificate.getEncoded();
            } catch (CertificateEncodingException e2) {
                throw new KLMException("CTGKM0207E");
            }
            if (copyCertificate != null) {
                int certLength = copyCertificate.length;
                CertificateLength certLengthAttr = new CertificateLength(certLength);
                debug.trace("klmapi", CLASS_NAME, "recertify", "Certificate Length: " + certLengthAttr.toString());

                Collection<List<?>> issuerAltNameC = null;
                X509CertificateIdentifier x509CertificateIdAttr = new X509CertificateIdentifier(x509Certificate.getIssuerDN().getName(), x509Certificate.getSerialNumber().toString());
                Issuer issuerAttr = null;
                try {
                    issuerAltNameC = x509Certificate.getIssuerAlternativeNames();
                } catch (CertificateParsingException e1) {
                    throw new KLMException("CTGKM0207E");
                }
                java.util.Iterator<List<?>> it = null;
                ArrayList<List<?>> issuerAltListC = new ArrayList<List<?>>();
                List<?> ialist = null;

                // it is not required field so we will not throw exception
                if (issuerAltNameC != null) {
                    it = issuerAltNameC.iterator();
                    while (it.hasNext()) {
                        ialist = it.next();
                        issuerAltListC = (ArrayList<List<?>>) ialist;
                    }
                }
                Collection<List<?>> subjectAltNameC = null;
                String issuerName = null;
                BigInteger serialNumber = null;
                issuerName = x509Certificate.getIssuerDN().getName();
                serialNumber = x509Certificate.getSerialNumber();
                issuerAttr = new Issuer(issuerName, serialNumber.toString(),
                        issuerAltListC);
                String subject = x509Certificate.getSubjectDN().getName();
                Subject subjectAttr = null;
                try {
                    subjectAltNameC = x509Certificate.getSubjectAlternativeNames();
                    ArrayList<List<?>> subjectAltListC = new ArrayList<List<?>>();
                    if (subjectAltNameC != null) {
                        it = subjectAltNameC.iterator();
                        while (it.hasNext()) {
                            ialist = it.next();
                            subjectAltListC = (ArrayList<List<?>>) ialist;
                        }
                    }
                    subjectAttr = new Subject(subject, subjectAltListC);
                } catch (CertificateParsingException e) {
                    throw new KLMException("CTGKM0207E");
                }

                certObj = new KLMCertificate();

                Activation activationDateAttr = null;
                Deactivation deactivationDateAttr = null;

                Attribute[] tempAttr = list.thisList.toArray(new Attribute[]{});
                for (int i = 0; i < tempAttr.length; i ++) {
                    if (tempAttr[i] instanceof Activation) {
                        activationDateAttr = (Activation) tempAttr[i];
                    } else if (tempAttr[i] instanceof Deactivation) {
                        deactivationDateAttr = (Deactivation) tempAttr[i];
                    }
                }

                Activation activationDateAttrTmp = null;
                if (x509Certificate.getNotBefore() != null) {
                    activationDateAttrTmp = new Activation(x509Certificate.getNotBefore());
                }
                long currentTime = new java.util.Date().getTime();
                // requestOffset is added directly to the millisecond clock. The certificate's
                // validity window is then shifted by the same amount, which keeps its length.
                // Example: now 1,000,000 and offset 5,000 give activation 1,005,000. A notBefore
                // of 900,000 gives a shift of 105,000, so a notAfter of 2,000,000 becomes a
                // deactivation of 2,105,000.
                if (requestOffset != null) { //Offset...so fix up both Activation and Deactivation
                    String invalidAttrMsg = "";
                    if (activationDateAttr != null)
                        invalidAttrMsg = invalidAttrMsg + (Attribute.Types.ACTIVATION_DATE + " ");
                    if (deactivationDateAttr != null)
                        invalidAttrMsg = invalidAttrMsg + (Attribute.Types.DEACTIVATION_DATE + " ");
                    // An offset needs the certificate's notBefore as a base; without it the
                    // request is illegal.
                    if (activationDateAttrTmp == null) {
                        debug.trace("klmapi", CLASS_NAME, "recertify", "bad input...recertify with offset, but original key did NOT have an ActivationDate");
                        throw new IllegalOperationException();
                    }
                    long oldActivationDate = ((AttributeDate.AttributeDateValue) activationDateAttrTmp.getValue()).getDate().getTime();
                    certObj.setInitial(new com.ibm.tklm.common.vobjects.kmip.attributes.dates.Initial(new Date(currentTime)));
                    long newActivationTime = currentTime + requestOffset.intValue();
                    long offsetWithOldActivationDate = newActivationTime - oldActivationDate ;
                    certObj.setActivation(new Activation(new Date(newActivationTime)));
                    Deactivation deactivationDateAttrTmp = null;
                    if (x509Certificate.getNotAfter() != null) {
                        deactivationDateAttrTmp = new Deactivation(x509Certificate.getNotAfter());
                    }
                    if (deactivationDateAttrTmp != null) { //have to add offset value to old deactivation date
                        long oldDeactivationDate = ((AttributeDate.AttributeDateValue) deactivationDateAttrTmp.getValue()).getDate().getTime();
                        certObj.setDeactivation(new Deactivation(new Date(oldDeactivationDate + offsetWithOldActivationDate)));
                    }
                } else {  //not offset - take the dates from the request attributes
                    if (kmipObject.getActivation() != null) {
                        certObj.setActivationDate(((AttributeDate.AttributeDateValue) kmipObject.getActivation().getValue()).getDate());
                    }
                    if ((kmipObject.getOwner() != null) && (kmipObject.getDeactivation() != null)){
                        certObj.setDeactivationDate(((AttributeDate.AttributeDateValue) kmipObject.getDeactivation().getValue()).getDate());
                    }
                }

                if (redo)
                    certObj.setInitialDate(new java.util.Date(currentTime));

                Name nameAttribute = kmipObject.getNames();

                // Only the in-place update keeps the old UUID. A new object gets its UUID just
                // before it is stored.
                if (!redo)
                    certObj.setUUID(existingCertObject.getUUID());
                certObj.setCertificateType(new Type(new Type.TypeValue(Type.CertificateType.X509.ordinal())));
                certObj.setCertificateMaterial(x509Certificate);
                certObj.setCertificateLength(Integer.valueOf(copyCertificate.length));
                certObj.setDigitalSignatureAlgorithm(x509Certificate.getSigAlgName());
                certObj.setX509CertificateIdentifier(x509CertificateIdAttr);
                certObj.setIssuer(issuerAttr);
                certObj.setSubject(subjectAttr);
                certObj.setSerialNumber(serialNumber);
                certObj.setIssuerName(issuerName);
                certObj.setSubjectName(subject);
                certObj.setPublicKey(x509Certificate.getPublicKey());

                HashMap<String, Custom> customs = kmipObject.getCustoms();
                if (customs != null) {
                    Collection<Custom> coll = customs.values();
                    Iterator<Custom> itCust = coll.iterator();
                    while (itCust.hasNext()) {
                        Custom custom = itCust.next();
                        certObj.addCustom(custom);
                    }
                }
                UsageMask usageMaskAttr = kmipObject.getUsageMask();
                // A usage mask is required from the request attributes; without one nothing is
                // stored.
                if (usageMaskAttr == null)
                    throw new InvalidFieldException("CTGKM1538E");
                certObj.setUsageMask(usageMaskAttr);
                TKLMUtil.setCertAlgAndLength(certObj, x509Certificate.getPublicKey());

                // In-place updates keep the stored contact information and owner when present,
                // falling back to the request values. New objects take only the request values.
                if (!redo && existingCertObject.getContactInformation() != null)
                    certObj.setContactInformation(existingCertObject.getContactInformation());
                else
                    certObj.setContactInformation(kmipObject.getContactInformation());
                if (!redo && existingCertObject.getOwner() != null)
                    certObj.setOwner(existingCertObject.getOwner());
                else
                    certObj.setOwner(kmipObject.getOwner());

                // For in-place updates the old names come first, then the request names, so the
                // alias is chosen from the full set.
                if (!redo)  // have to add name of old object to the new object
                    certObj.addName(existingCertObject.getNames());  //first add the name and the set the alias for the new object
                certObj.addName(nameAttribute);
                Name fullNameAttr = certObj.getNames();

                certObj.setDigitalSignatureAlgorithm(x509Certificate.getSigAlgName());

                certObj.setLastChanged(new com.ibm.tklm.common.vobjects.kmip.attributes.dates.LastChanged(new Date(currentTime)));
                // The version restarts at 1 on both paths.
                certObj.setVersion(1);

                String keyStoreString = existingCertObject.getKeyStoreName();
                KLMKeyStore keystore = new KLMKeyStore();
                keystore.setKeyStoreName(keyStoreString);

                if (existingCertObject.getDigest()!=null)
                    certObj.addDigest(existingCertObject.getDigest());

                // The alias is chosen from the combined names within the old object's keystore.
                // The new object stays in that same keystore.
                String newAliasString = chooseAnCertAlias(fullNameAttr, userSession, keystore);
                debug.trace("klmapi", CLASS_NAME, "recertify", "object after choose alias" + certObj);

                certObj.setAlias(newAliasString);
                certObj.setKeyStoreName(keyStoreString);
                certObj.setKeyStoreUuid(existingCertObject.getKeyStoreUuid());

                //OK, so does the new certificate have a Name?  If not, add in the new alias for the "Name"
                if (fullNameAttr == null) {
                    Name alias = new Name(new Name.NameValue(Name.NameType.TEXT, newAliasString));
                    certObj.addName(alias);
                    if (uniqueAttrList != null) {
                        // The caller's uniqueness list must see this added name too.
                        uniqueAttrList.add(alias); //if the new object ends up with an alias(name) , it needs to be added to the uniqueAttrList
                    }
                }
                KMIPDataStoreLocal datastore = APIUtil.getKMIPDataStore();

                KLMCertificate updatedCertObj = null;

                // Order matters here. The new UUID is created first, so the public key's
                // CERTIFICATE link can point at it before the certificate exists. The old
                // certificate is linked only after createCertificate succeeds, using the stored
                // UUID. Any failure in this block is wrapped in a KLMException.
                if (redo && (certBytes != null)) {
                    debug.trace("klmapi", CLASS_NAME, "recertify", "New certificate object byte array not null");
                    try {
                        workingUniqueId = UUIDFactory.getInstance().createUUID("CERTIFICATE");
                        certObj.setUUID(workingUniqueId);
                        // The new object points back at the one it replaces.
                        certObj.addLink(new Link((Integer) null,
                                new Link.LinkValue(LinkType.REPLACED_OBJECT.toString(), uniqueId)));
                        KLMKey oldKey = null;
                        if (relatedUuid != null){
                            certObj.addLink(new Link((Integer) null,
                                    new Link.LinkValue(LinkType.PUBLIC_KEY.toString(), relatedUuid)));
                            oldKey = datastore.getKey(relatedUuid, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
                            // A linked key that can no longer be found is skipped, and only the
                            // new certificate gets the PUBLIC_KEY link.
                            if (oldKey != null) { //add the link on the public key side
                                oldKey.addLink(new Link((Integer) null,
                                        new Link.LinkValue(LinkType.CERTIFICATE.toString(), workingUniqueId)));
                                datastore.updateKey(oldKey);
                                debug.trace("klmapi", CLASS_NAME, "recertify", "Public key updated with new link");
                            }
                        }
                        updatedCertObj = datastore.createCertificate(certObj);
                        debug.trace("klmapi", CLASS_NAME, "recertify", "New certificate object created uuid : "+ updatedCertObj.getUUID());
                        oldCertObj.addLink(new Link((Integer) null,
                                new Link.LinkValue(LinkType.REPLACEMENT_OBJECT.toString(), updatedCertObj.getUUID())));
                        datastore.updateCertificate(oldCertObj);
                        debug.trace("klmapi", CLASS_NAME, "recertify", "Updated old cert object registered uuid : "+ uniqueId);
                    } catch (Exception t) {
                        debug.trace("klmapi", CLASS_NAME, "recertify", "ERROR!!! new cert object registered "+ t.getMessage());
                        t.printStackTrace();
                        throw new KLMException(t);
                    }
                } else {
                    updatedCertObj = datastore.updateCertificate(certObj);
                }
                debug.trace("klmapi", CLASS_NAME, "recertify", "Certificate Updated: " + certObj);
                return updatedCertObj;
            } else {
                KLMException klme = new KLMException("CTGKM0207E");
                throw klme;
            }
        } catch (KLMException e) {
            if (e instanceof KLMException)
                throw e;
            else if (e instanceof KLMAuthorizationException) {
                KLMAuthorizationException ksae = (KLMAuthorizationException) e;
                throw new AuthorizationException(ksae.getMessageID(),
                        ksae.getTokens());
            } else {
                throw new GeneralFailureException(e.getMessageID(),
                        e.getTokens());
            }
        }
    }
}
