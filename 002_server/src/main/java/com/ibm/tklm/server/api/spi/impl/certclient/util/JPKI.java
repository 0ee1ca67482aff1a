/*
 * Turns caller-supplied positional string arrays, keys, certificates and PKCS#10 requests into
 * PkAttrs maps keyed by dotted names such as x509.info.subject or cert.oper.PROVIDER, for initial,
 * subsequent and confirmation certificate requests and for revocation. Each public builder first
 * checks its arrays and rejects bad sizes or nulls with PkRejectionException, then adds attributes
 * one by one. Private helpers build the key usage, extended key usage and subject alternative name
 * extensions and the revocation passphrase block that several builders share. There is no instance
 * state; the only shared state is static: the tracer, the class name used in traces, the constant
 * one and the OID used to find extension requests. Wherever a builder adds an algorithm name, it
 * is SHA1withECDSA.
 */
package com.ibm.tklm.server.api.spi.impl.certclient.util;

import com.ibm.crypto.provider.PBMParameterSpec;
import com.ibm.security.certclient.PkEeFactory;
import com.ibm.security.certclient.base.PkAttrs;
import com.ibm.security.certclient.base.PkConstants;
import com.ibm.security.certclient.base.PkException;
import com.ibm.security.certclient.base.PkIoException;
import com.ibm.security.certclient.base.PkNLSConstants;
import com.ibm.security.certclient.base.PkRejectionException;
import com.ibm.security.certclient.util.PkBase64InputStream;
import com.ibm.security.certclient.util.PkCertUtils;
import com.ibm.security.certclient.util.PkNormalize;
import com.ibm.security.certclient.util.PkString;
import com.ibm.security.cmp.InfoTypeAndValue;
import com.ibm.security.cmp.PKIHeader;
import com.ibm.security.cmp.PKIMessage;
import com.ibm.security.cmp.RevPassphraseInfoValue;
import com.ibm.security.crmf.EncryptedValue;
import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.pkcs10.CertificationRequestInfo;
import com.ibm.security.pkcs9.PKCS9;
import com.ibm.security.pkcsutil.PKCSAttribute;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.BasicConstraintsExtension;
import com.ibm.security.x509.CertAttrSet;
import com.ibm.security.x509.CertificateExtensions;
import com.ibm.security.x509.DNSName;
import com.ibm.security.x509.ExtKeyUsageExtension;
import com.ibm.security.x509.Extension;
import com.ibm.security.x509.GeneralName;
import com.ibm.security.x509.GeneralNames;
import com.ibm.security.x509.IPAddressName;
import com.ibm.security.x509.KeyIdentifier;
import com.ibm.security.x509.KeyUsageExtension;
import com.ibm.security.x509.PKIXExtensions;
import com.ibm.security.x509.RFC822Name;
import com.ibm.security.x509.SubjectAlternativeNameExtension;
import com.ibm.security.x509.SubjectKeyIdentifierExtension;
import com.ibm.security.x509.URIName;
import com.ibm.security.x509.X500Name;
import com.ibm.security.x509.X509CertImpl;
import com.ibm.security.x509.X509Key;
import com.ibm.tklm.common.debug.KMSDebug;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidParameterSpecException;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * Builds the attribute sets used for certificate, confirmation and revocation requests.
 */
public class JPKI implements PkConstants
{
    /**
     * Tracer looked up once for the class; every trace call below is guarded by a null check, so
     * logging is simply skipped when the lookup yields null.
     */
    private static KMSDebug debug = KMSDebug.getInstance("tklm");
    /**
     * Fully qualified class name, passed as the source of every trace entry.
     */
    private static final String className = JPKI.class.getName();
    /**
     * Constant one, added as cert.oper.CMP_VERSION by each request builder and used as the header
     * version in getConfMessage.
     */
    private static BigInteger BIG_ONE = BigInteger.valueOf(1L);
    /**
     * Compared in getAttrs against each PKCS#10 attribute ID; an attribute that carries it is
     * decoded as a set of certificate extensions. It is built by getOID during class
     * initialisation, so if construction failed it is null and no attribute ever matches it.
     */
    private static final ObjectIdentifier EXT_OID = getOID();
    /**
     * Attribute flag that getAttrs passes for the subject and key; the static block sets it to 3,
     * the same literal the other builders pass for those keys.
     */
    private static int APPROVEDAPPLIED;

    static {
        APPROVEDAPPLIED = 3;
    }

    /**
     * Returns the OID for EXT_OID, or prints the stack trace and returns null if ObjectIdentifier
     * rejects the string.
     */
    private static final ObjectIdentifier getOID()
    {
        try {
            return new ObjectIdentifier("1.3.6.1.4.1.311.2.1.14");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Interface for Initial CertReq
     */

    public PkAttrs initialCertRequest(String[] subjectInfo, String[] extSubjectAltName, String[] keyUsage,
            PublicKey publicKey, PrivateKey privKey) throws Exception
    {
        // Delegates with no extended key usages, so the result never carries an ExtKeyUsage
        // extension.
        return initialCertRequest(subjectInfo, extSubjectAltName, keyUsage, null, publicKey, privKey);
    }


    /**
     * Interface for Initial CertReq
     */

    public PkAttrs initialCertRequest(String[] subjectInfo, String[] extSubjectAltName, String[] keyUsage,
            String[] extendedKeyUsage, PublicKey publicKey, PrivateKey privKey) throws Exception
    {

        // Positional layout: [0] common-name part of the subject, [1] organisational part, also
        // used on its own as the recipient DN, [2] certificate version that must parse to 3, [3]
        // optional sender key identifier, [4] optional initial password, [5] notBefore in
        // milliseconds since the epoch, [6] validity length in milliseconds. Elements past [6] are
        // only null-checked and traced.
        if (subjectInfo == null || subjectInfo.length < 7) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_ARRAY_SIZE_WRONG);
        }

        // Tracing happens before the null checks, so rejected input is still logged, with [4]
        // masked.
        if (debug != null) {
            for (int i = 0; i < subjectInfo.length; i++) {
                // subjectInfo[4] is the initial password and is not logged
                debug.trace("klmapi", className, "initialCertRequest", "Processing :"
                        + (i == 4 ? "********" : subjectInfo[i]));
            }
        }

        // Rejection here happens only when both [0] and [1] are null, and it reports index 0. A
        // single null is allowed because the subject can be formed from the other part; the
        // subject-building step below decides whether a usable subject remains.
        if (subjectInfo[0] == null && subjectInfo[1] == null) {
            if (subjectInfo[0] == null) {
                throw new PkRejectionException(0 + " " + PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
            }
            else if (subjectInfo[1] == null) {
                throw new PkRejectionException(1 + " " + PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
            }
        }

        // Index 2 and every index from 5 on must be present; [3] and [4] may be null and are then
        // simply not added.
        for (int i = 2; i < subjectInfo.length; i++) {
            if (subjectInfo[i] == null && i != 3 && i != 4) { // subjectInfo[3] is sender keyIdentifier and
                // subjectInfo[4] is password
                throw new PkRejectionException(i + " " + PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
            }
        }

        // A null key is rejected here; a key that is not an X509Key fails later with a
        // ClassCastException on the cast.
        if (publicKey == null) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
        }

        if (keyUsage != null) {
            for (int i = 0; i < keyUsage.length; i++) {
                if (debug != null) {
                    debug.trace("klmapi", className, "initialCertRequest", "Processing :" + keyUsage[i]);
                }
            }
        }
        if (extendedKeyUsage != null) {
            if (debug != null) {
                for (int i = 0; i < extendedKeyUsage.length; i++) {
                    debug.trace("klmapi", className, "initialCertRequest", "Processing :" + extendedKeyUsage[i]);
                }
            }
        }

        X509Key subPubl = (X509Key) publicKey;

        // The normalised OU text is used both inside the subject and, on its own, as the recipient
        // DN added further down.
        String ou = new PkNormalize().normalize(subjectInfo[1]);
        String subject = null;
        boolean hasCn = true;
        boolean hasOu = true;

        if (ou == null || ou.length() == 0) {
            hasOu = false;
        }
        if ((subjectInfo[0] == null) || (subjectInfo[0].length() == 0)) {
            hasCn = false;
        }
        // The subject is "[0], ou" when both parts are non-empty, otherwise whichever part is
        // non-empty. For example [0]="CN=kms" with ou normalising to "O=org" gives "CN=kms,
        // O=org"; with both parts empty or null the request fails with INVALID_SUBJECT_NAME.
        if ((hasCn == true) && (hasOu == true)) {
            subject = subjectInfo[0] + ", " + ou;
        }
        else if ((hasCn == true) && (hasOu == false)) {
            subject = subjectInfo[0];
        }
        else if ((hasCn == false) && (hasOu == true)) {
            subject = ou;
        }
        else {
            throw new PkException(PkNLSConstants.INVALID_SUBJECT_NAME);
        }

        // The version string must parse as an integer: a non-numeric value throws
        // NumberFormatException rather than a rejection, and any number other than 3 is rejected.
        if (new Integer(subjectInfo[2]).intValue() != 3) {
            throw new PkRejectionException(PkNLSConstants.X509_CERT_VERSION_MUST_BE3);
        }

        // CERT_VERSION_3 comes from PkConstants, which this class implements.
        Integer version = CERT_VERSION_3;

        PkAttrs targetAttrs = new PkAttrs();

        // Extended key usage is read whether or not keyUsage is given.
        ExtKeyUsageExtension extkeyUsageExt = null;
        if (extendedKeyUsage != null) {
            extkeyUsageExt = setextKeyUsageExt(extendedKeyUsage);

        }
        // An empty keyUsage array adds no KeyUsage extension here, unlike secnRequest, which adds
        // whatever setKeyUsageExt returns.
        if (keyUsage != null) {
            if (keyUsage != null && keyUsage.length > 0) {
                KeyUsageExtension keyUsageExt = setKeyUsageExt(keyUsage);
                targetAttrs.add("x509.info.extensions.KeyUsage", 3, keyUsageExt);
            }
        }
        // setextKeyUsageExt returns null when it reads no usage, so an empty extended key usage
        // array adds nothing.
        if (extkeyUsageExt != null) {
            targetAttrs.add("x509.info.extensions.ExtKeyUsage", 3, extkeyUsageExt);
        }
        targetAttrs.add("x509.info.version", 3, version);
        targetAttrs.add("cert.oper.CMP_VERSION", 1, BIG_ONE);
        // The certificate signature algorithm is fixed to SHA1withECDSA whatever type of key was
        // supplied.
        targetAttrs.add("x509.info.algorithmID", 3, new AlgorithmId(
                AlgorithmId.sha1WithECDSA_oid));
        targetAttrs.add("x509.info.algorithmName", 2, "SHA1withECDSA");

        targetAttrs.add("cert.oper.PROVIDER", 2, PkEeFactory.getProvider());
        // [5] is parsed as a long count of milliseconds since the epoch; a non-numeric value
        // throws NumberFormatException.
        long validity = new Long(subjectInfo[5]);
        Date before = new Date(validity);
        targetAttrs.add("x509.info.validity.notBefore", 3, before);
        // notAfter is notBefore plus [6] milliseconds: [5]="1000" and [6]="86400000" give a
        // notBefore 1000 ms after the epoch and a notAfter of 86401000 ms, one day later. A
        // negative [6] puts notAfter before notBefore, and no check here catches that.
        Date after = new Date();
        after.setTime(before.getTime());
        after.setTime(new Long(subjectInfo[6]) + after.getTime());
        if (debug != null) {
            debug.trace("klmapi", className, "initialCertRequest", "notAfter :" + after);
        }
        targetAttrs.add("x509.info.validity.notAfter", 3, after);

        // A subject string that X500Name cannot parse makes this constructor throw, and the
        // request fails.
        targetAttrs.add("x509.info.subject", 3, new X500Name(subject));
        targetAttrs.add("x509.info.key", 3, subPubl);

        // The sender key identifier is the raw bytes of the string in the platform default
        // charset.
        if (subjectInfo[3] != null) {
            targetAttrs.add("cert.oper.SenderKeyIdentifier", 2, new KeyIdentifier(subjectInfo[3]
                    .getBytes()));
        }
        if (subjectInfo[4] != null) {
            targetAttrs.add("x509.info.init_pwd", 2, subjectInfo[4]);
        }

        // The recipient DN is the OU part alone, without the common name.
        targetAttrs.add("cert.oper.RECIPIENT_DN", 2, new GeneralName(new X500Name(ou)));

        // SubjectAltName
        SubjectAlternativeNameExtension subjectAltName = createSubjectAltName(extSubjectAltName);
        // A null or all-null extSubjectAltName yields no extension. A non-null array must have at
        // least one element, because createSubjectAltName reads index 0 unconditionally.
        if (subjectAltName != null) {
            targetAttrs.add("x509.info.extensions.SubjectAlternativeName", 3, subjectAltName);
        }

        if (debug != null) {
            debug.trace("klmapi", className, "initialCertRequest", "process complete attrs :" + targetAttrs);
        }

        return targetAttrs;

    }

    /**
     * Interface for Initial CertReq from a base64 encoded PKCS#10 request
     */

    public PkAttrs initialCertRequest(byte[] CertReqByte, String[] SubjNamePlusDirSTR) throws Exception
    {
        // The bytes are read as base64 text through PkBase64InputStream. One DER value is taken
        // from the decoded stream, and its encoding is parsed as a PKCS#10 CertificationRequest.
        if (CertReqByte == null) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
        }

        CertificationRequest dsrCertReqObj = null;

        try {
            ByteArrayInputStream inStr = new ByteArrayInputStream(CertReqByte);
            DerValue PKCS8val = new DerValue(new PkBase64InputStream(inStr));
            dsrCertReqObj = new CertificationRequest(PKCS8val.toByteArray());
        }
        catch (IOException except) {
            throw except;
        }

        // The second array must follow the six-element layout checked by the PKCS#10 overload,
        // which also verifies the parsed request.
        return initialCertRequest(dsrCertReqObj, SubjNamePlusDirSTR);
    }

    /**
     * Interface for Initial CertReq from a PKCS#10 request
     */
    public PkAttrs initialCertRequest(CertificationRequest CertReqObj, String[] subjectInfo) throws Exception
    {

        if (CertReqObj == null) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
        }

        try {
            // The request is verified before anything else is read, so a request that fails
            // verification never produces attributes; the exception reaches the caller unchanged.
            CertReqObj.verify();
        }
        catch (IOException except) {
            throw except;
        }

        // Layout: [0] recipient DN, [1] version that must parse to 3, [2] sender key identifier,
        // [3] initial password. Every element is mandatory, including [4] and [5], although only
        // positions 0 to 3 feed attributes here.
        if (subjectInfo == null || subjectInfo.length < 6) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_ARRAY_SIZE_WRONG);
        }

        if (debug != null) {
            for (int i = 0; i < subjectInfo.length; i++) {
                // subjectInfo[3] is the initial password and is not logged
                debug.trace("klmapi", className, "initialCertRequest", "Processing :"
                        + (i == 3 ? "********" : subjectInfo[i]));
            }
        }

        for (int i = 0; i < subjectInfo.length; i++) {
            if (subjectInfo[i] == null) {
                throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
            }
        }

        String ou = new PkNormalize().normalize(subjectInfo[0]);
        // Subject, public key and the request's own attributes and extensions all come from the
        // PKCS#10 request through getAttrs; only protocol attributes are added below.
        PkAttrs targetAttrs = getAttrs(CertReqObj);

        if (new Integer(subjectInfo[1]).intValue() != 3) {
            throw new PkRejectionException(PkNLSConstants.X509_CERT_VERSION_MUST_BE3);
        }
        Integer version = CERT_VERSION_3;

        targetAttrs.add("x509.info.version", 3, version);
        targetAttrs.add("cert.oper.SenderKeyIdentifier", 2, new KeyIdentifier(subjectInfo[2]
                .getBytes()));
        targetAttrs.add("x509.info.init_pwd", 2, subjectInfo[3]);
        targetAttrs.add("cert.oper.RECIPIENT_DN", 2, new GeneralName(new X500Name(ou)));
        targetAttrs.add("cert.oper.PROVIDER", 2, PkEeFactory.getProvider());
        targetAttrs.add("cert.oper.CMP_VERSION", 1, BIG_ONE);

        return targetAttrs;

    }

    /**
     * Builds the confirmation attributes.
     * 
     * @param svrConfParms - initial alias, initial entry password, init_pwd, senderKId and optional revocation
     *            passphrase
     * @return the confirmation attributes
     */
    public PkAttrs confRequest(String[] svrConfParms)
    {
        // Layout: [0] initial keystore alias, [1] initial entry password, [2] initial CMP
        // password, [3] sender key identifier, optional [4] revocation passphrase. There is no
        // size or null check, so a null array, fewer than four elements or a null among [0] to [3]
        // end in a runtime exception rather than a rejection.
        if (debug != null) {
            for (int i = 0; i < svrConfParms.length; i++) {
                // svrConfParms[1], [2] and [4] are passwords or the passphrase and are not logged
                debug.trace("klmapi", className, "confRequest", "Processing :"
                        + ((i == 1 || i == 2 || i == 4) ? "********" : svrConfParms[i]));
            }
        }
        PkAttrs targetAttrs = new PkAttrs();
        // The version is added with flag 2 here, while the certificate request builders use flag
        // 3.
        targetAttrs.add("x509.info.version", 2, CERT_VERSION_3);
        targetAttrs.add("cert.oper.keyStore.initAlias", 2, svrConfParms[0]);
        // The entry password is stored as a char array and the initial CMP password as a String.
        targetAttrs.add("cert.oper.keyStore.initentryPwd", 2, svrConfParms[1]
                .toCharArray());
        targetAttrs.add("x509.info.init_pwd", 2, svrConfParms[2]);
        targetAttrs.add("cert.oper.SenderKeyIdentifier", 2, new KeyIdentifier(svrConfParms[3].getBytes()));
        // The passphrase is included only when it is present and not empty. Unlike the two-array
        // confRequest, this method sets no minimum length. If createRevoPassphrase fails, it
        // returns null and the attribute is left out without an error.
        if ((svrConfParms.length >= 5) && (svrConfParms[4] != null)
                && (!svrConfParms[4].equalsIgnoreCase(""))) {
            InfoTypeAndValue[] revoPassphrBlkITAV = createRevoPassphrase(svrConfParms[4]);
            if (revoPassphrBlkITAV != null) {
                targetAttrs.add("cert.oper.certRevocationPassphrase", 2, revoPassphrBlkITAV);
            }

        }

        if (debug != null) {
            debug.trace("klmapi", className, "confRequest", "Process Complete :" + targetAttrs);
        }
        return targetAttrs;
    }

    /**
     * @param args is tmpMsgHeader, String init_pwd, String senderKId, String revoPassphr
     * @param svrOprParms is the message protection private key and the X509CertImpl it belongs to
     * @return the confirmation attributes
     * @throws Exception
     */
    public PkAttrs confRequest(Object[] args, Object[] svrOprParms) throws Exception
    {
        // Tracing runs before validation, so even rejected arguments are logged, with [1] and [3]
        // masked.
        if (debug != null && args != null) {
            for (int i = 0; i < args.length; i++) {
                // args[1] and args[3] are the init password and the passphrase and are not logged
                debug.trace("klmapi", className, "confRequest", "Processing :"
                        + ((i == 1 || i == 3) ? "********" : args[i]));
            }
        }
        // args layout: [0] message header (required), [1] initial CMP password, [2] sender key
        // identifier, optional [3] revocation passphrase. [1] to [3] are cast to String, so any
        // other type throws ClassCastException.
        if (args == null || args.length < 3) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_ARRAY_SIZE_WRONG);
        }
        if (args[0] == null) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
        }

        PkAttrs targetAttrs = new PkAttrs();
        // The header object is stored as given under TMP_MSG_HDR, with no type check.
        targetAttrs.add("TMP_MSG_HDR", 2, args[0]);
        targetAttrs.add("x509.info.version", 2, CERT_VERSION_3);
        if (args[1] != null) {
            targetAttrs.add("x509.info.init_pwd", 2, (String) args[1]);
        }
        if (args[2] != null) {
            targetAttrs.add("cert.oper.SenderKeyIdentifier", 2, new KeyIdentifier(
                    ((String) args[2]).getBytes()));
        }
        char[] revoPassphr = null;
        // A non-empty passphrase shorter than 12 characters is rejected with REVO_PWD_TO_SHORT.
        // For example, "abcdefghijk" (11 characters) fails and "abcdefghijkl" (12) passes. A null
        // or empty passphrase is skipped.
        if (args.length >= 4) {
            String revoPasphraseStr = (String) args[3];
            if ((revoPasphraseStr != null) && (!revoPasphraseStr.equalsIgnoreCase(""))) {
                revoPassphr = revoPasphraseStr.toCharArray();
                if (revoPassphr.length < 12) {
                    throw new PkRejectionException(PkNLSConstants.REVO_PWD_TO_SHORT);
                }
                InfoTypeAndValue[] revoPassphrITAV = createRevoPassphrase(revoPasphraseStr);
                if (revoPassphrITAV != null) {
                    targetAttrs.add("cert.oper.certRevocationPassphrase", 2, revoPassphrITAV);
                }
            }

        }
        // Optional svrOprParms: [0] message protection private key, [1] the X509CertImpl it
        // belongs to. When the array is given it needs at least two elements, and every element,
        // including any past [1], must be non-null.
        if (svrOprParms != null) {
            if (svrOprParms.length < 2) {
                throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_ARRAY_SIZE_WRONG);
            }
            for (int i = 0; i < svrOprParms.length; i++) {
                if (svrOprParms[i] == null) {
                    throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
                }
            }
            targetAttrs.add("cert.oper.messageProtectionKey", 2, svrOprParms[0]);
            // The certificate must carry a subject key identifier extension; its key_id becomes
            // the sender key identifier.
            X509CertImpl x509cert = (X509CertImpl) svrOprParms[1];
            // sender key identifier is taken from the certificate's subject key identifier
            SubjectKeyIdentifierExtension s = (SubjectKeyIdentifierExtension) x509cert
                    .get("x509.info.extensions.SubjectKeyIdentifier");
            KeyIdentifier aKeyID = (KeyIdentifier) s.get("key_id");
            // This identifier is added after any one taken from args[2]; PkAttrs decides how two
            // values under the same key are resolved.
            targetAttrs.add("cert.oper.SenderKeyIdentifier", 2, aKeyID);

            PrivateKey pvtk = (PrivateKey) svrOprParms[0];
            pvtk.getAlgorithm();
            // The signing algorithm is fixed to SHA1withECDSA, and the provider attribute follows
            // it, only when protection parameters are supplied.
            AlgorithmId alg = new AlgorithmId(AlgorithmId.sha1WithECDSA_oid);
            targetAttrs.add("x509.info.algorithmID", 3, alg);
            targetAttrs.add("x509.info.algorithmName", 2, "SHA1withECDSA");

            targetAttrs.add("cert.oper.PROVIDER", 2, PkEeFactory.getProvider());
        }
        if (debug != null) {
            debug.trace("klmapi", className, "confRequest", "Process Complete :" + targetAttrs);
        }
        return targetAttrs;
    }

    /**
     * Interface for Secn CertReq
     */
    public PkAttrs secnRequest(String[] subjectInfo, String[] extSubjectAltName, String[] keyUsage,
            PublicKey publicKey, PrivateKey privKey, Object[] Ext2) throws Exception
    {
        // Delegates with no extended key usages, so no ExtKeyUsage extension is added.
        return secnRequest(subjectInfo, extSubjectAltName, keyUsage, null, publicKey, privKey, Ext2);
    }

    /**
     * Builds a subsequent request authenticated by a previously issued certificate. subjectInfo:
     * [0] common-name part, [1] OU part and recipient DN, [2] version, [3] notBefore in
     * milliseconds since the epoch, [4] validity length in milliseconds. Ext2: [0] message
     * protection key, [1] previous X509CertImpl. Every element of both arrays is mandatory.
     */
    public PkAttrs secnRequest(String[] subjectInfo, String[] extSubjectAltName, String[] keyUsage,
            String[] extendedKeyUsage, PublicKey publicKey, PrivateKey privKey, Object[] Ext2) throws Exception
    {

        if (subjectInfo == null || subjectInfo.length < 5) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_ARRAY_SIZE_WRONG);
        }

        for (int i = 0; i < subjectInfo.length; i++) {
            if (subjectInfo[i] == null) {
                throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
            }
        }

        if (publicKey == null) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
        }

        if (extendedKeyUsage != null) {
            if (debug != null) {
                for (int i = 0; i < extendedKeyUsage.length; i++) {
                    debug.trace("klmapi", className, "secnCertRequest", "Processing :" + extendedKeyUsage[i]);
                }
            }
        }

        // Ext2 needs at least two elements, and any further elements must also be non-null.
        if (Ext2 == null || Ext2.length < 2) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_ARRAY_SIZE_WRONG);
        }
        for (int i = 0; i < Ext2.length; i++) {
            if (Ext2[i] == null) {
                throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
            }
        }

        if (debug != null) {
            debug.trace("klmapi", className, "secnRequest", "Processing :", subjectInfo);
            debug.trace("klmapi", className, "secnRequest", "Processing :", keyUsage);
        }

        String ou = new PkNormalize().normalize(subjectInfo[1]);
        // Unlike initialCertRequest, both parts are always joined, so an empty [0] with ou "O=org"
        // gives the subject ", O=org".
        String subject = subjectInfo[0] + ", " + ou;

        if (new Integer(subjectInfo[2]).intValue() != 3) {
            throw new PkRejectionException(PkNLSConstants.X509_CERT_VERSION_MUST_BE3);
        }

        Integer version = CERT_VERSION_3;
        KeyUsageExtension keyUsageExt = null;

        // Support for KeyUsage extension.
        if (keyUsage != null) {
            // An empty array still yields an empty KeyUsage extension, which is added below;
            // initialCertRequest adds none for an empty array.
            keyUsageExt = setKeyUsageExt(keyUsage);
        }

        ExtKeyUsageExtension extkeyUsageExt = null;
        if (extendedKeyUsage != null) {
            extkeyUsageExt = setextKeyUsageExt(extendedKeyUsage);
        }

        PkAttrs targetAttrs = new PkAttrs();
        if (extkeyUsageExt != null) {
            targetAttrs.add("x509.info.extensions.ExtKeyUsage", 3, extkeyUsageExt);
        }
        if (keyUsageExt != null) {
            targetAttrs.add("x509.info.extensions.KeyUsage", 3, keyUsageExt);
        }
        targetAttrs.add("x509.info.version", 3, CERT_VERSION_3);
        targetAttrs.add("cert.oper.CMP_VERSION", 1, BIG_ONE);
        targetAttrs.add("x509.info.algorithmID", 3, new AlgorithmId(
                AlgorithmId.sha1WithECDSA_oid));
        targetAttrs.add("x509.info.algorithmName", 2, "SHA1withECDSA");

        // The message protection algorithm is recorded separately from the certificate signature
        // algorithm; here both are SHA1withECDSA.
        AlgorithmId MsgAlgo = new AlgorithmId(AlgorithmId.sha1WithECDSA_oid);
        String MsgAlgoStr = "SHA1withECDSA";

        targetAttrs.add("x509.info.messageProtectionAlgorithmID", 2, MsgAlgo);
        targetAttrs.add("x509.info.messageProtectionAlgorithmName", 2, MsgAlgoStr);

        targetAttrs.add("cert.oper.PROVIDER", 2, PkEeFactory.getProvider());
        // notBefore comes from [3] and notAfter is notBefore plus [4] milliseconds; for example
        // [3]="0" and [4]="3600000" give one hour of validity starting at the epoch. Non-numeric
        // text throws NumberFormatException.
        long validity = new Long(subjectInfo[3]);
        Date before = new Date(validity);

        targetAttrs.add("x509.info.validity.notBefore", 3, before);

        Date after = new Date();
        after.setTime(before.getTime());
        after.setTime(new Long(subjectInfo[4]) + after.getTime());

        targetAttrs.add("x509.info.validity.notAfter", 3, after);
        if (debug != null) {
            debug.trace("klmapi", className, "secnRequest", "notAfter :" + after);
        }

        targetAttrs.add("cert.oper.RECIPIENT_DN", 2, new GeneralName(new X500Name(ou)));
        targetAttrs.add("x509.info.key", 3, publicKey);
        // The new key pair's private key and the whole previous certificate are passed on together
        // with the protection key, so all three travel with the request.
        targetAttrs.add("cert.oper.messageProtectionKey", 2, Ext2[0]);
        targetAttrs.add("cert.oper.privateKey", 2, privKey);
        targetAttrs.add("CERT_X509", 2, Ext2[1]);
        X509CertImpl x509cert = (X509CertImpl) Ext2[1];

        // sender key identifier is taken from the previous certificate's subject key identifier
        SubjectKeyIdentifierExtension s = (SubjectKeyIdentifierExtension) x509cert
                .get("x509.info.extensions.SubjectKeyIdentifier");
        KeyIdentifier aKeyID = (KeyIdentifier) s.get("key_id");
        targetAttrs.add("cert.oper.SenderKeyIdentifier", 2, aKeyID);

        // extract subject name and match with subject name supplied in Initial Cert Req
        X509CertImpl lastX509Cert = (X509CertImpl) Ext2[1];
        // The new subject must equal the previous certificate's subject after both go through
        // PkNormalize, ignoring letter case. Any other difference throws
        // SUBJECT_MISMATCH_WITH_INIT_REQ, and because the subject is added only after this check,
        // a mismatched request is never built.
        String oldSubject = lastX509Cert.getSubjectDN().toString();
        String newSubject = subject;
        oldSubject = new PkNormalize().normalize(oldSubject);
        newSubject = new PkNormalize().normalize(newSubject);

        if (!oldSubject.equalsIgnoreCase(newSubject)) {
            if (debug != null) {
                debug.trace("klmapi", className, "secnRequest", "subject mismatch.old subject : " + oldSubject);
                debug.trace("klmapi", className, "secnRequest", "subject mismatch.new subject :" + newSubject);
            }
            throw new PkRejectionException(PkNLSConstants.SUBJECT_MISMATCH_WITH_INIT_REQ);
        }
        targetAttrs.add("x509.info.subject", 3, new X500Name(subject));

        // SubjectAltName
        SubjectAlternativeNameExtension subjectAltName = createSubjectAltName(extSubjectAltName);
        // As in initialCertRequest, the extension is added only when at least one alternative name
        // was given.
        if (subjectAltName != null) {
            targetAttrs.add("x509.info.extensions.SubjectAlternativeName", 3, subjectAltName);
        }
        if (debug != null) {
            debug.trace("klmapi", className, "secnRequest", "process complete attrs :" + targetAttrs);
        }

        return targetAttrs;
    }

    /**
     * Builds the attributes of a request for an existing certificate, taking subject name, EC public key and key
     * usage from that certificate.
     * 
     * @param subjectInfo - recipient DN, sender key identifier, cmp password, optional validity length and output
     *            filename
     * @param xCert the certificate to take the request values from
     * @return the request attributes
     * @throws Exception
     */
    private PkAttrs xCertRequest(String[] subjectInfo, X509Certificate xCert) throws Exception
    {
        // Layout: [0] recipient DN, [1] sender key identifier, [2] CMP password, [3] optional
        // validity length in milliseconds, [4] output file name. Only [3] may be null.
        if (subjectInfo == null || subjectInfo.length < 5) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_ARRAY_SIZE_WRONG);
        }

        if (debug != null) {
            for (int i = 0; i < subjectInfo.length; i++) {
                // subjectInfo[2] is the cmp password and is not logged
                debug.trace("klmapi", className, "xCertRequest", "Processing :"
                        + (i == 2 ? "********" : subjectInfo[i]));
            }
        }

        for (int i = 0; i < subjectInfo.length; i++) {
            if (subjectInfo[i] == null && i != 3) { // subjectInfo[3] is notafter
                throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
            }
        }

        if (xCert == null) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
        }

        if (debug != null) {
            debug.trace("klmapi", className, "xCertRequest", "Processing :", subjectInfo);
        }

        // screen the cert for proper extensions
        PkCertUtils.screenCert(xCert, true);

        PublicKey xKey = xCert.getPublicKey();
        // The certificate's public key goes through an EC KeyFactory from the configured provider,
        // so it must be a key that factory accepts; the result is then cast to X509Key.
        KeyFactory kf = KeyFactory.getInstance("EC", PkEeFactory.getProvider());
        X509Key publicKey = (X509Key) kf.translateKey(xKey);

        PkAttrs targetAttrs = new PkAttrs();
        targetAttrs.add("x509.info.version", 3, CERT_VERSION_3);
        targetAttrs.add("cert.oper.CMP_VERSION", 1, BIG_ONE);

        // The subject is copied from the certificate instead of coming from the caller.
        String subject = xCert.getSubjectDN().getName();
        targetAttrs.add("x509.info.subject", 3, new X500Name(subject));

        targetAttrs.add("cert.oper.PROVIDER", 2, PkEeFactory.getProvider());
        // notBefore is the time of the call, not a value from the caller.
        targetAttrs.add("x509.info.validity.notBefore", 3, new Date());

        // notAfter starts from the current time: [3]="86400000" makes it one day later, and a null
        // [3] adds notAfter as null.
        Date after = new GregorianCalendar().getTime();
        long start = after.getTime();
        if (subjectInfo[3] == null) {
            if (debug != null) {
                debug.trace("klmapi", className, "xCertRequest", "no supplied validity");
            }
            after = null;
        }
        else {
            after.setTime(new Long(subjectInfo[3]) + after.getTime());
        }
        if (debug != null && after != null) {
            debug.trace("klmapi", className, "xCertRequest", "notAfter :" + after);
        }

        targetAttrs.add("x509.info.validity.notAfter", 3, after);
        targetAttrs.add("x509.info.key", 3, publicKey);
        // Key usage is copied from the certificate's key usage bits.
        KeyUsageExtension ku = new KeyUsageExtension(xCert.getKeyUsage());
        targetAttrs.add("x509.info.extensions.KeyUsage", 3, ku);
        // A BasicConstraints extension built from true and 1 is always added, whatever the source
        // certificate holds.
        BasicConstraintsExtension bc = new BasicConstraintsExtension(true, 1);
        targetAttrs.add("x509.info.extensions.BasicConstraints", 3, bc);
        targetAttrs.add("cert.oper.SenderKeyIdentifier", 2, new KeyIdentifier(subjectInfo[1]
                .getBytes()));
        targetAttrs.add("x509.info.init_pwd", 2, subjectInfo[2]);
        targetAttrs.add("cert.oper.RECIPIENT_DN", 2, new GeneralName(new X500Name(new PkNormalize()
                .normalize(subjectInfo[0]))));
        // The output file name is passed through as an attribute; this method writes no file.
        targetAttrs.add("cert.oper.OutputFileName", 2, subjectInfo[4]);

        if (debug != null) {
            debug.trace("klmapi", className, "xCertRequest", "process complete attrs :" + targetAttrs);
        }
        return targetAttrs;
    }

    /**
     * Builds the CMP confirmation attributes for a cert request.
     * 
     * @param svrConfParms initial alias, initial entry password, alias and entry password
     * @param args message protection private key
     * @return PkAttrs object containing the attributes for the cmp confirmation
     * @throws Exception
     */

    public PkAttrs confRequestForCr(String[] svrConfParms, Object[] args) throws Exception
    {
        // svrConfParms layout: [0] initial alias, [1] initial entry password, [2] alias, [3] entry
        // password; args[0] is the message protection private key. Neither array is checked for
        // size or null, so missing entries end in runtime exceptions.
        PkAttrs targetAttrs = new PkAttrs();

        if (debug != null) {
            for (int i = 0; i < svrConfParms.length; i++) {
                // svrConfParms[1] and svrConfParms[3] are passwords and are not logged
                debug.trace("klmapi", className, "confRequestForCr", "Processing :"
                        + ((i == 1 || i == 3) ? "********" : svrConfParms[i]));
            }
            debug.trace("klmapi", className, "confRequestForCr", "Processing :", args);
        }

        targetAttrs.add("x509.info.version", 2, CERT_VERSION_3);

        targetAttrs.add("cert.oper.keyStore.initAlias", 2, svrConfParms[0]);
        targetAttrs.add("cert.oper.keyStore.initentryPwd", 2, svrConfParms[1]
                .toCharArray());
        targetAttrs.add("cert.oper.keyStore.alias", 2, svrConfParms[2]);
        // Both entry passwords are stored as char arrays, not as Strings.
        targetAttrs.add("cert.oper.keyStore.entryPwd", 2, svrConfParms[3].toCharArray());

        PrivateKey pvtk = (PrivateKey) args[0];
        pvtk.getAlgorithm();
        // The algorithm is looked up by name here rather than built from an OID as in the other
        // builders, but it is still SHA1withECDSA.
        AlgorithmId MsgAlgo = AlgorithmId.get("SHA1withECDSA");
        targetAttrs.add("x509.info.algorithmID", 3, MsgAlgo);
        targetAttrs.add("x509.info.algorithmName", 2, "SHA1withECDSA");
        targetAttrs.add("cert.oper.PROVIDER", 2, PkEeFactory.getProvider());

        // cmp conf
        targetAttrs.add("cert.oper.messageProtectionKey", 2, args[0]);
        // The sender key identifier is built from a constant string rather than from a caller
        // value.
        targetAttrs.add("cert.oper.SenderKeyIdentifier", 2, new KeyIdentifier("123456".getBytes()));
        if (debug != null) {
            debug.trace("klmapi", className, "confRequestForCr", "Process Complete :" + targetAttrs);
        }
        return targetAttrs;
    }

    /**
     * Layout: [0] X509CertImpl to revoke, [1] Integer reason code, [2] private key, optional [3]
     * revocation passphrase. The null loop allows only [2] and [3] to be null, so [1] and any
     * element past [3] are required.
     */
    public PkAttrs revoRequest(Object[] revoParms) throws Exception
    {
        if (debug != null) {
            debug.trace("klmapi", className, "revoRequest", "Processing :", revoParms);
        }
        if (revoParms == null || revoParms.length < 3) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_ARRAY_SIZE_WRONG);
        }

        for (int i = 0; i < revoParms.length; i++) {
            if ((revoParms[i] == null) && ((i != 2) && (i != 3))) { // revoParms[2] is
                // private key and
                // revoParms[3]
                // is passphrase
                throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
            }
        }

        // With exactly three elements the private key is required; with four, either the key or
        // the passphrase is enough. Arrays of five or more skip both of these checks.
        if (revoParms.length == 3) {
            if ((revoParms[2] == null)) { // revoParms[2] is private key
                throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
            }
        }
        if (revoParms.length == 4) {
            if ((revoParms[2] == null) && (revoParms[3] == null)) { // revoParms[2] is private key
                throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
            }
        }

        PkAttrs targetAttrs = new PkAttrs();

        BigInteger serNum = null;
        String issuerDN = null;
        KeyIdentifier sndrKeyId = null;
        Date identificationDate = null;

        X509CertImpl cert = (X509CertImpl) revoParms[0];
        // Serial number, subject and issuer are read from the certificate, and the issuer becomes
        // the recipient DN. The certificate must carry a subject key identifier extension, whose
        // key_id becomes the sender key identifier.
        serNum = (BigInteger) cert.getSerialNumber();
        issuerDN = cert.getIssuerDN().getName();
        SubjectKeyIdentifierExtension s = (SubjectKeyIdentifierExtension) cert
                .get("x509.info.extensions.SubjectKeyIdentifier");
        sndrKeyId = (KeyIdentifier) s.get("key_id");
        // The bad-since date is the moment the request is built, not a caller value.
        identificationDate = new Date();
        PublicKey ceryPK = cert.getPublicKey();

        targetAttrs.add("x509.info.serialNumber", 3, cert.getSerialNumber());
        targetAttrs.add("x509.info.subject", 3, cert.getSubjectDN());
        targetAttrs.add("cert.oper.RECIPIENT_DN", 2, new GeneralName(new X500Name(new String(issuerDN))));
        targetAttrs.add("CERT_X509", 2, revoParms[0]);
        targetAttrs.add("cert.oper.SenderKeyIdentifier", 2, sndrKeyId);
        targetAttrs.add("revo.badSinceDate", 2, identificationDate);
        if (revoParms[1] != null) {
            // Accepted reason codes are 0 to 6 and 8: for example 5 or 8 is added unchanged, while
            // 7 or -1 raises INCORRECT_REASON. A value that is not an Integer throws
            // ClassCastException.
            int rflag = ((Integer) revoParms[1]).intValue();
            if (((0 <= rflag) && (rflag < 7)) || (rflag == 8)) {
                targetAttrs.add("revo.reasonFlags", 2, revoParms[1]);
            }
            else {
                throw new PkRejectionException(PkNLSConstants.INCORRECT_REASON);
            }
        }
        // The private key is added even when null, which a four-element array carrying only a
        // passphrase allows.
        targetAttrs.add("cert.oper.privateKey", 2, revoParms[2]);
        targetAttrs.add("cert.oper.CMP_VERSION", 1, BIG_ONE);
        targetAttrs.add("x509.info.algorithmName", 2, "SHA1withECDSA");
        targetAttrs.add("cert.oper.PROVIDER", 2, PkEeFactory.getProvider());
        InfoTypeAndValue[] revoPassphrBlkITAV = null;
        // The passphrase block is added only for a non-empty String; a value of any other type
        // throws ClassCastException.
        if ((revoParms.length >= 4) && (revoParms[3] != null)
                && (!((String) revoParms[3]).equalsIgnoreCase(""))) {
            revoPassphrBlkITAV = createRevoPassphrase((String) revoParms[3]);
            if (revoPassphrBlkITAV != null) {
                targetAttrs.add("cert.oper.certRevocationPassphrase", 2, revoPassphrBlkITAV);
            }
        }

        if (debug != null) {
            debug.trace("klmapi", className, "revoRequest", "Process Complete :" + targetAttrs);
        }
        return targetAttrs;
    }

    /**
     * Builds revocation attributes that identify the certificate by serial number alone. revoExt2:
     * [0] Integer reason code, required by the null loop, [1] private key, optional [2]
     * passphrase; any elements after [2] must be non-null.
     */
    public PkAttrs revoRequest(BigInteger certSerialNumber, Object[] revoExt2) throws Exception
    {
        if (debug != null) {
            debug.trace("klmapi", className, "newrevoRequest", "certSerialNumber :" + certSerialNumber);
            // The array is concatenated to a string, so the trace shows the array reference, not
            // its contents.
            debug.trace("klmapi", className, "newrevoRequest", "Processing :" + revoExt2);
        }
        if (revoExt2 == null || revoExt2.length < 2) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_ARRAY_SIZE_WRONG);
        }
        for (int i = 0; i < revoExt2.length; i++) {
            if ((revoExt2[i] == null) && ((i != 1) && (i != 2))) { // revoExt2[1] is
                // private key and
                // revoExt2[2] is
                // passphrase
                throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
            }
        }

        // With exactly two elements the private key is required; with three, either the key or the
        // passphrase is enough.
        if (revoExt2.length == 2) {
            if ((revoExt2[1] == null)) { // revoExt2[1] is private key
                throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
            }
        }
        if (revoExt2.length == 3) {
            if ((revoExt2[1] == null) && (revoExt2[2] == null)) { // revoExt2[1] is private key
                throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
            }
        }

        PkAttrs targetAttrs = new PkAttrs();

        String subjectDN = null;
        String issuerDN = null;
        Date identificationDate = null;
        // Subject and recipient DN are fixed constant names; only the serial number and the
        // optional fields come from the caller. certSerialNumber itself is not null-checked.
        subjectDN = "CN=DSubject";
        issuerDN = "O=DIssuer";
        identificationDate = new Date();

        targetAttrs.add("x509.info.serialNumber", 3, certSerialNumber);
        targetAttrs.add("x509.info.subject", 3, new X500Name(subjectDN));
        targetAttrs.add("cert.oper.RECIPIENT_DN", 2, new GeneralName(new X500Name(new String(issuerDN))));
        targetAttrs.add("revo.badSinceDate", 2, identificationDate);
        if (revoExt2[0] != null) {
            int rflag = ((Integer) revoExt2[0]).intValue();
            // The reason code is checked as in the certificate overload: 0 to 6 and 8 pass,
            // anything else is rejected.
            if (((0 <= rflag) && (rflag < 7)) || (rflag == 8)) {
                targetAttrs.add("revo.reasonFlags", 2, revoExt2[0]);
            }
            else {
                throw new PkRejectionException(PkNLSConstants.INCORRECT_REASON);
            }
        }
        // The algorithm name is added only when a private key is given, and the value is cast to
        // PrivateKey, so another type throws ClassCastException.
        if (revoExt2[1] != null) {
            PrivateKey pvtk = (PrivateKey) revoExt2[1];
            targetAttrs.add("x509.info.algorithmName", 2, "SHA1withECDSA");
        }
        // Added even when null, which a three-element array carrying only a passphrase allows.
        targetAttrs.add("cert.oper.privateKey", 2, revoExt2[1]);
        targetAttrs.add("cert.oper.CMP_VERSION", 1, BIG_ONE);
        targetAttrs.add("cert.oper.PROVIDER", 2, PkEeFactory.getProvider());

        InfoTypeAndValue[] revoPassphrBlkITAV = null;
        if ((revoExt2.length >= 3) && (revoExt2[2] != null) && (!((String) revoExt2[2]).equalsIgnoreCase(""))) {
            revoPassphrBlkITAV = createRevoPassphrase((String) revoExt2[2]);
            if (revoPassphrBlkITAV != null) {
                targetAttrs.add("cert.oper.certRevocationPassphrase", 2, revoPassphrBlkITAV);
            }
        }

        if (debug != null) {
            debug.trace("klmapi", className, "revoRequest", "Process Complete :" + targetAttrs);
        }
        return targetAttrs;
    }

    /**
     * Same checks and attributes as the serial-number overload, except that the target certificate
     * is identified by its public key under x509.info.certrevopublickey and no serial number is
     * added.
     */
    public PkAttrs revoRequest(PublicKey certPublickey, Object[] revoExt2) throws Exception
    {
        if (debug != null) {
            debug.trace("klmapi", className, "newrevoRequest", "publicKey :" + certPublickey);
            debug.trace("klmapi", className, "newrevoRequest", "Processing :" + revoExt2);
        }
        if (revoExt2 == null || revoExt2.length < 2) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_ARRAY_SIZE_WRONG);
        }
        for (int i = 0; i < revoExt2.length; i++) {
            if ((revoExt2[i] == null) && ((i != 1) && (i != 2))) { // revoExt2[1] is
                // private key and
                // revoExt2[2] is
                // passphrase
                throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
            }
        }

        if (revoExt2.length == 2) {
            if ((revoExt2[1] == null)) { // revoExt2[1] is private key
                throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
            }
        }
        if (revoExt2.length == 3) {
            if ((revoExt2[1] == null) && (revoExt2[2] == null)) { // revoExt2[1] is private key
                throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
            }
        }

        PkAttrs targetAttrs = new PkAttrs();

        String subjectDN = null;
        String issuerDN = null;
        Date identificationDate = null;
        // Fixed constant names again; certPublickey is stored without a null check.
        subjectDN = "CN=DSubject";
        issuerDN = "O=DIssuer";
        identificationDate = new Date();

        targetAttrs.add("x509.info.subject", 3, new X500Name(subjectDN));
        targetAttrs.add("cert.oper.RECIPIENT_DN", 2, new GeneralName(new X500Name(new String(issuerDN))));
        targetAttrs.add("x509.info.certrevopublickey", 3, certPublickey);
        targetAttrs.add("revo.badSinceDate", 2, identificationDate);
        if (revoExt2[0] != null) {
            int rflag = ((Integer) revoExt2[0]).intValue();
            if (((0 <= rflag) && (rflag < 7)) || (rflag == 8)) {
                targetAttrs.add("revo.reasonFlags", 2, revoExt2[0]);
            }
            else {
                throw new PkRejectionException(PkNLSConstants.INCORRECT_REASON);
            }
        }
        // As in the other overloads, the algorithm name depends on the presence of a private key.
        if (revoExt2[1] != null) {
            PrivateKey pvtk = (PrivateKey) revoExt2[1];
            targetAttrs.add("x509.info.algorithmName", 2, "SHA1withECDSA");
        }
        targetAttrs.add("cert.oper.privateKey", 2, revoExt2[1]);
        targetAttrs.add("cert.oper.CMP_VERSION", 1, BIG_ONE);
        targetAttrs.add("cert.oper.PROVIDER", 2, PkEeFactory.getProvider());

        InfoTypeAndValue[] revoPassphrBlkITAV = null;
        // Passphrase handling matches the other revocation builders: only a non-empty String
        // produces the block.
        if ((revoExt2.length >= 3) && (revoExt2[2] != null) && (!((String) revoExt2[2]).equalsIgnoreCase(""))) {
            revoPassphrBlkITAV = createRevoPassphrase((String) revoExt2[2]);
            if (revoPassphrBlkITAV != null) {
                targetAttrs.add("cert.oper.certRevocationPassphrase", 2, revoPassphrBlkITAV);
            }
        }

        if (debug != null) {
            debug.trace("klmapi", className, "revoRequest", "Process Complete :" + targetAttrs);
        }
        return targetAttrs;
    }

    /**
     * private method to generate PKI Confirmation Message
     * 
     * @param header cert request header
     * @param senderKId sender KeyIdentifier
     * @param pwd password
     * @return PKIMessage object - protected with a password based MAC
     * @throws Exception
     */
    private PKIMessage getConfMessage(PKIHeader header, KeyIdentifier senderKId, String pwd) throws Exception
    {
        // Builds a reply header from a received one: sender and recipient are swapped, the
        // transaction ID and both nonces are copied unchanged, and there is no recipient key
        // identifier. The message is then protected with a password-based MAC keyed by pwd.
        GeneralName senderName = header.getRecipient();
        GeneralName recipientName = header.getSender();
        KeyIdentifier recipKId = null;
        byte[] recipNonce = header.getRecipNonce();
        byte[] senderNonce = header.getSenderNonce();
        byte[] transactionID = header.getTransactionID();

        PKIHeader hdr = null;
        PKIMessage msg = null;

        // Password-based MAC parameters: a fresh 16-byte random salt for each message, SHA-1 as
        // the one-way function, 1001 iterations and HMAC-SHA1 as the MAC. They are DER-encoded
        // into the protection AlgorithmId in the header so that the receiver can recompute the
        // MAC.
        byte[] senderSalt = new byte[16];
        new SecureRandom().nextBytes(senderSalt);
        AlgorithmId owf = new AlgorithmId(AlgorithmId.SHA_oid);
        int itCount = 1001;
        AlgorithmId mac = new AlgorithmId(AlgorithmId.HmacSHA1_oid);
        PBMParameterSpec pbmspec = new PBMParameterSpec(senderSalt, owf, itCount, mac);

        AlgorithmParameters params = null;
        try {
            // The lookup fails with NoSuchAlgorithmException or NoSuchProviderException when the
            // configured provider lacks PasswordBasedMac; each is traced and rethrown unchanged.
            params = AlgorithmParameters.getInstance("PasswordBasedMac", PkEeFactory.getProvider());
        }
        catch (NoSuchAlgorithmException e) {
            if (debug != null) {
                debug.trace("klmapi", className, "getConfMessage", "ERROR : : " + e);
            }
            throw e;
        }
        catch (NoSuchProviderException e) {
            if (debug != null) {
                debug.trace("klmapi", className, "getConfMessage", "ERROR : : " + e);
            }
            throw e;
        }
        try {
            params.init(pbmspec);
        }
        catch (InvalidParameterSpecException e) {
            if (debug != null) {
                debug.trace("klmapi", className, "getConfMessage", "ERROR : : " + e.toString());
            }
            throw e;
        }
        AlgorithmId prot = null;
        try {
            prot = new AlgorithmId(AlgorithmId.PasswordBasedMac_oid, params.getEncoded());
        }
        catch (Exception e) {
            if (debug != null) {
                debug.trace("klmapi", className, "getConfMessage", "ERROR : : " + e.toString());
            }
            throw e;
        }
        // The header version is BIG_ONE and its time is the moment of the call.
        hdr = new PKIHeader(BIG_ONE, senderName, recipientName, new Date(), prot, senderKId, recipKId, transactionID,
                recipNonce, senderNonce, null, null);
        // The message is created with body type code 19, and the remaining constructor arguments
        // are null.
        msg = new PKIMessage(hdr, 19, null, null, null);
        try {
            // pwd is converted to bytes in the platform default charset. A null pwd throws
            // NullPointerException inside the try, which is wrapped in PkException like any other
            // failure that is not already a PkException.
            msg = msg.protect(pwd.getBytes());
        }
        catch (Exception e) {
            if (e instanceof PkException) {
                throw (PkException) e;
            }
            else {
                throw new PkException(e);
            }
        }
        return msg;
    }

    /**
     * Passes the passphrase bytes, in the platform default charset, as the last argument of an
     * EncryptedValue whose other five arguments are null, then wraps that in a
     * RevPassphraseInfoValue and a one-element InfoTypeAndValue array. An IOException from those
     * constructors yields null, and every caller then leaves the passphrase attribute out.
     */
    private InfoTypeAndValue[] createRevoPassphrase(String revoPassphrString)
    {
        InfoTypeAndValue[] revoPassphrITAV = null;
        EncryptedValue symmAlgo = new EncryptedValue(null, null, null, null, null, revoPassphrString.getBytes());
        try {
            RevPassphraseInfoValue revoPassInfo = new RevPassphraseInfoValue(symmAlgo);
            InfoTypeAndValue infoTypePassword = new InfoTypeAndValue(revoPassInfo);
            revoPassphrITAV = new InfoTypeAndValue[1];
            revoPassphrITAV[0] = infoTypePassword;
        }
        catch (IOException e) {
            revoPassphrITAV = null;
        }
        return revoPassphrITAV;
    }

    private byte[] getIPAddress(String IPAddress)
    {
        String[] sNumber = PkString.split(IPAddress, ".");

        byte[] ipAddress = new byte[4];
        ipAddress[0] = (new Integer(sNumber[0])).byteValue();
        ipAddress[1] = (new Integer(sNumber[1])).byteValue();
        ipAddress[2] = (new Integer(sNumber[2])).byteValue();
        ipAddress[3] = (new Integer(sNumber[3])).byteValue();
        return ipAddress;

    }

    /**
     * Each position maps to one name type: [0] RFC 822 email, [1] DNS name, [2] URI, [3] IPv4
     * address through getIPAddress. Null positions and positions past the array end are skipped,
     * and elements after [3] are ignored. Returns null when no name was added, so callers add no
     * extension; a non-null but empty array throws ArrayIndexOutOfBoundsException at index 0.
     */
    private SubjectAlternativeNameExtension createSubjectAltName(String[] altNames) throws Exception
    {
        SubjectAlternativeNameExtension subjectAltName = null;
        if (altNames != null) {
            GeneralNames subjectAltNames = new GeneralNames();
            boolean populated = false;
            int i = altNames.length;
            if (altNames[0] != null) {
                subjectAltNames.addElement(new RFC822Name(altNames[0]));
                populated = true;
            }
            if ((i > 1) && (altNames[1] != null)) {
                subjectAltNames.addElement(new DNSName(altNames[1]));
                populated = true;
            }
            if ((i > 2) && (altNames[2] != null)) {
                subjectAltNames.addElement(new URIName(altNames[2]));
                populated = true;
            }
            if ((i > 3) && (altNames[3] != null)) {
                subjectAltNames.addElement(new IPAddressName(getIPAddress(altNames[3])));
                populated = true;
            }
            if (populated) {
                subjectAltName = new SubjectAlternativeNameExtension(subjectAltNames);
            }
        }
        return subjectAltName;
    }

    /**
     * Matches each entry, ignoring case, against seven key usage names and sets the matching bit.
     * Reading stops at the first null entry, so {"digital_signature", null, "key_agreement"} sets
     * only digital_signature. Any unrecognised name, including the empty string, is traced and
     * rejected with CERT_BAD_KEY_USAGE. A duplicate sets the same bit again, and an empty array
     * returns an extension with no bits set.
     */
    private KeyUsageExtension setKeyUsageExt(String[] input) throws IOException, PkRejectionException
    {
        KeyUsageExtension ku = new KeyUsageExtension();
        for (int i = 0; (input.length > i) && (input[i] != null); i++) {
            if (input[i].equalsIgnoreCase("digital_signature")) {
                ku.set("digital_signature", Boolean.TRUE);
                continue;
            }
            if (input[i].equalsIgnoreCase("data_encipherment")) {
                ku.set("data_encipherment", Boolean.TRUE);
                continue;
            }
            if (input[i].equalsIgnoreCase("encipher_only")) {
                ku.set("encipher_only", Boolean.TRUE);
                continue;
            }
            if (input[i].equalsIgnoreCase("decipher_only")) {
                ku.set("decipher_only", Boolean.TRUE);
                continue;
            }
            if (input[i].equalsIgnoreCase("non_repudiation")) {
                ku.set("non_repudiation", Boolean.TRUE);
                continue;
            }
            if (input[i].equalsIgnoreCase("key_encipherment")) {
                ku.set("key_encipherment", Boolean.TRUE);
                continue;
            }
            if (input[i].equalsIgnoreCase("key_agreement")) {
                ku.set("key_agreement", Boolean.TRUE);
                continue;
            }
            else {
                if (debug != null) {
                    debug.trace("klmapi", className, "setKeyUsageExt", "Key usage is not valid:" + input[i]);
                }
                PkRejectionException ex = new PkRejectionException(PkNLSConstants.CERT_BAD_KEY_USAGE);
                throw ex;
            }
        }
        return ku;
    }

    /**
     * Maps eight names, ignoring case, to PKIX extended key usage OIDs. Reading stops at the first
     * null entry, and any other name is traced and rejected with CERT_BAD_KEY_USAGE. Returns null
     * when nothing was read, for example for an empty array or one whose first entry is null.
     */
    private ExtKeyUsageExtension setextKeyUsageExt(String[] input) throws IOException, PkRejectionException
    {
        ExtKeyUsageExtension extku = null;
        int i = 0;
        Vector<ObjectIdentifier> v = new Vector<ObjectIdentifier>();
        while ((input.length > i) && (input[i] != null)) {
            if (input[i].equalsIgnoreCase("ServerAuth_Id")) {
                // add(i, ...) inserts at position i; the vector starts empty and i rises by one
                // after each add, so i always equals the current size and every branch appends. A
                // duplicate name adds the same OID twice.
                v.add(i, (ObjectIdentifier) PKIXExtensions.ServerAuth_Id);
                i++;
            }
            else if (input[i].equalsIgnoreCase("ClientAuth_Id")) {
                v.add(i, (ObjectIdentifier) PKIXExtensions.ClientAuth_Id);
                i++;
            }
            else if (input[i].equalsIgnoreCase("CodeSigning_Id")) {
                v.add(i, (ObjectIdentifier) PKIXExtensions.CodeSigning_Id);
                i++;
            }
            else if (input[i].equalsIgnoreCase("EmailProtection_Id")) {
                v.add(i, (ObjectIdentifier) PKIXExtensions.EmailProtection_Id);
                i++;
            }
            else if (input[i].equalsIgnoreCase("IPSecEndSystem_Id")) {
                v.add(i, (ObjectIdentifier) PKIXExtensions.IPSecEndSystem_Id);
                i++;
            }
            else if (input[i].equalsIgnoreCase("IPSecTunnel_Id")) {
                v.add(i, (ObjectIdentifier) PKIXExtensions.IPSecTunnel_Id);
                i++;
            }
            else if (input[i].equalsIgnoreCase("IPSecUser_Id")) {
                v.add(i, (ObjectIdentifier) PKIXExtensions.IPSecUser_Id);
                i++;
            }
            else if (input[i].equalsIgnoreCase("TimeStamping_Id")) {
                v.add(i, (ObjectIdentifier) PKIXExtensions.TimeStamping_Id);
                i++;
            }
            else {
                if (debug != null) {
                    debug.trace("klmapi", className, "extsetKeyUsageExt", "Key usage is not valid :" + input[i]);
                }
                PkRejectionException ex = new PkRejectionException(PkNLSConstants.CERT_BAD_KEY_USAGE);
                throw ex;
            }
        }
        // An extension is created only from a non-empty list; otherwise callers receive null.
        if (v.size() > 0) {
            extku = new ExtKeyUsageExtension(v);
        }
        return extku;
    }

    /**
     * Copies the subject and public key info from the request, then walks its attributes.
     * Attributes that PKCS9.getName recognises are added under that name with their value object
     * unchanged; one whose ID equals EXT_OID is split into individual extensions; all others are
     * dropped. An InvalidKeyException from reading the key is rethrown as PkIoException.
     */
    private PkAttrs getAttrs(CertificationRequest certReq) throws IOException
    {
        CertificationRequestInfo info = certReq.getCertRequestInfo();
        PkAttrs targetAttrs = new PkAttrs();
        targetAttrs.add("x509.info.subject", APPROVEDAPPLIED, info.getSubjectName());
        try {
            targetAttrs.add("x509.info.key", APPROVEDAPPLIED, info.getSubjectPublicKeyInfo());
        }
        catch (InvalidKeyException e) {
            throw new PkIoException(e);
        }
        PKCSAttribute[] pkcsa = info.getAttributes().getAttributes();
        for (int i = 0; i < pkcsa.length; i++) {

            ObjectIdentifier oid = pkcsa[i].getAttributeId();
            String id = PKCS9.getName(oid);

            if (id != null) {
                // Want to keep the same value (eg an Integer is a 'mandatory' attr
                // and setting this as a string will cause a type error downstream).
                Object value = pkcsa[i].getAttributeValue();
                targetAttrs.add(id, 1, value);
            }
            else if (oid.equals(EXT_OID)) {
                // extract the extension set and add the extensions individually
                byte[] encoded = (byte[]) pkcsa[i].getAttributeValue();
                // The attribute value is taken as DER bytes: the outer SET is read, and only its
                // first element is parsed again as the extension sequence.
                DerInputStream in = new DerInputStream(encoded);
                DerValue[] decoded = in.getSet(1); // see PKCS#10 spec
                in = new DerInputStream(decoded[0].toByteArray());
                CertificateExtensions exts = new CertificateExtensions(in);
                Enumeration<Object> e = exts.getElements();
                while (e.hasMoreElements()) {
                    Object o = e.nextElement();
                    String key;
                    // Extensions backed by a CertAttrSet are keyed as x509.info.extensions. plus
                    // their name, the same prefix the builders above use; all other extensions are
                    // keyed by their OID string.
                    if (!(o instanceof CertAttrSet)) {
                        key = ((Extension) o).getExtensionId().toString();
                    }
                    else {
                        key = "x509.info.extensions." + ((CertAttrSet) o).getName();
                    }
                    // Extension objects are added with flag 1, the same flag used for the PKCS#9
                    // values above.
                    targetAttrs.add(key, 1, o);
                }
            }
        }
        return targetAttrs;
    }
}
