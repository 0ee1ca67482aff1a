/*
 * Builds a self-signed X.509 version 3 certificate together with its key pair, and can store both
 * in a caller's KeyStore. newSsCert passes every argument to the private PkSsCertImpl constructor.
 * That constructor parses the subject DN, takes the supplied key pair or generates one, computes a
 * subject key identifier, assembles the certificate fields and extensions, and then signs the
 * certificate with the private key. The steps share instance fields (key pair, certificate,
 * notBefore, key identifier), so the key pair must exist before the identifier is computed, and
 * notBefore must be stored before the certificate body is built. Each failure becomes a
 * PkRejectionException carrying a message constant, so a constructed object always holds a signed
 * certificate.
 */
package com.ibm.tklm.server.api.spi.impl.certclient;

import com.ibm.crypto.fips.provider.IBMJCEFIPS;
import com.ibm.security.certclient.base.PkConstants;
import com.ibm.security.certclient.base.PkException;
import com.ibm.security.certclient.base.PkNLSConstants;
import com.ibm.security.certclient.base.PkRejectionException;
import com.ibm.security.certclient.util.PkCASetUp;
import com.ibm.security.certclient.util.PkSsCertificate;
import com.ibm.security.certclient.util.PkString;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.BasicConstraintsExtension;
import com.ibm.security.x509.CertificateAlgorithmId;
import com.ibm.security.x509.CertificateExtensions;
import com.ibm.security.x509.CertificateIssuerName;
import com.ibm.security.x509.CertificateSerialNumber;
import com.ibm.security.x509.CertificateSubjectName;
import com.ibm.security.x509.CertificateValidity;
import com.ibm.security.x509.CertificateVersion;
import com.ibm.security.x509.CertificateX509Key;
import com.ibm.security.x509.DNSName;
import com.ibm.security.x509.ExtKeyUsageExtension;
import com.ibm.security.x509.GeneralNames;
import com.ibm.security.x509.IPAddressName;
import com.ibm.security.x509.KeyUsageExtension;
import com.ibm.security.x509.PKIXExtensions;
import com.ibm.security.x509.RFC822Name;
import com.ibm.security.x509.SubjectAlternativeNameExtension;
import com.ibm.security.x509.SubjectKeyIdentifierExtension;
import com.ibm.security.x509.URIName;
import com.ibm.security.x509.X500Name;
import com.ibm.security.x509.X509CertImpl;
import com.ibm.security.x509.X509CertInfo;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.server.api.spi.impl.Crypto;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Static-only factory: the private constructor throws, so even a reflective call cannot produce an
 * instance.
 */
public final class PkSsCertFactory {
    
    private PkSsCertFactory() {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Returns a fully built and signed certificate holder or throws PkRejectionException; it never
     * returns a half-built one. When keyPair is non-null, no key is generated, so keyType and
     * keySize have no effect, while provider is still used for the algorithm lookup, certificate
     * creation and signing.
     */
    public static PkSsCertificate newSsCert(final int keySize,
            final String keyType,
            final String signAlg,
            final String subject,
            final int validityDays,
            final Date notBefore,
            final boolean kidFlag,
            final List<String> subjectAltNames,
            final List<String> keyUsages,
            final List<String> extKeyUsages,
            final String provider,
            final KeyPair keyPair,
            final boolean ca) throws PkRejectionException{
        return new PkSsCertImpl(keySize,
                keyType,
                signAlg,
                subject,
                validityDays,
                notBefore,
                kidFlag,
                subjectAltNames,
                keyUsages,
                extKeyUsages,
                provider,
                keyPair,
                ca);
    }

    /**
     * All work happens in the constructor; afterwards the object is only read through the getters
     * and setToKeyStore.
     */
    static private final class PkSsCertImpl implements PkSsCertificate, PkConstants {
        /**
         * Assigned once in generateKeyPairNCert and read by signing and by every key getter, so it
         * is non-null in any instance whose construction finished.
         */
        private KeyPair ssKey = null;
        /**
         * Built unsigned by generateSsCertificate, then signed in place by ssCertSign, which casts
         * it back to X509CertImpl.
         */
        private java.security.cert.X509Certificate ssCert = null;
        /**
         * generateSsCertificate reads this field rather than a parameter, so it has to be assigned
         * before that call; null means validity starts at the current time.
         */
        private Date notBefore = null;
        /**
         * Set only when a key identifier was actually placed in the certificate; otherwise it
         * stays null, and so does getSubjectKeyIdentifier's result.
         */
        private byte[] ssKeyIdentifier = null;
        //  Static List of object identifiers of allowed signature algorithms
        private static List<ObjectIdentifier> algList = new ArrayList<ObjectIdentifier> (6) ;
        /**
         * Substituted wherever a null or empty provider name is passed, both for key generation
         * and for building the certificate body.
         */
        private static final String DEFAULT_PROVIDER = Crypto.getStaticProviderName();
        private static final String DEFAULT_RNG = "IBMSecureRandom";
        private static final String RSA_KEY_TYPE = "RSA";
        /**
         * Used only when the caller passes 0; any other value goes to the generator unchanged, and
         * one it rejects surfaces as INVALID_KEY_SIZE.
         */
        public static final int DEFAULT_KEY_SIZE = 1024;
        /**
         * May be null; each trace call checks for that first.
         */
        private static KMSDebug debug = KMSDebug.getInstance();
        private static String className = PkSsCertImpl.class.getName();
        static {
            //Initialising list of object identifiers of signature algorithms
            algList.add(AlgorithmId.md2WithRSAEncryption_oid);
            // The list ends up with fifteen OIDs (seven RSA, three DSA, five ECDSA);
            // generateSsCertificate rejects any signature algorithm whose resolved OID is not
            // here. The initial capacity of 6 only sizes the backing array, which grows as entries
            // are added.
            algList.add(AlgorithmId.md5WithRSAEncryption_oid);
            algList.add(AlgorithmId.sha1WithRSAEncryption_oid);
            algList.add(AlgorithmId.sha1WithRSAEncryption_OIW_oid);
            algList.add(AlgorithmId.sha256WithRSAEncryption_oid);
            algList.add(AlgorithmId.sha384WithRSAEncryption_oid);
            algList.add(AlgorithmId.sha512WithRSAEncryption_oid);
            algList.add(AlgorithmId.sha1WithDSA_oid);
            algList.add(AlgorithmId.sha1WithDSA_OIW_oid); // allow the client to call this as SHA1/DSA not as SHA/DSA
            algList.add(AlgorithmId.shaWithDSA_OIW_oid);  // allow the client to call this as SHA/DSA
            algList.add(AlgorithmId.sha1WithECDSA_oid);
            algList.add(AlgorithmId.sha224WithECDSA_oid);
            algList.add(AlgorithmId.sha256WithECDSA_oid);
            algList.add(AlgorithmId.sha384WithECDSA_oid);
            algList.add(AlgorithmId.sha512WithECDSA_oid);
        }

        PkSsCertImpl(final int keySize,
                final String keyType,
                final String signAlg,
                final String subject,
                final int validityDays,
                final Date notBefore,
                final boolean kidFlag,
                final List<String> subjectAltNames,
                final List<String> keyUsages,
                final List<String> extKeyUsages,
                final String provider,
                final KeyPair keyPair,
                final boolean ca) throws PkRejectionException {
            // Any exception from generateKeyPairNCert aborts construction, so no partly built
            // object escapes.
            generateKeyPairNCert(keySize,
                    keyType,
                    signAlg,
                    subject,
                    validityDays,
                    notBefore,
                    kidFlag,
                    subjectAltNames,
                    keyUsages,
                    extKeyUsages,
                    provider,
                    keyPair,
                    ca);
        }

        /**
         * Order matters here: the DN is parsed first, so a bad subject fails before any key is
         * generated; notBefore is stored before the certificate is built; ssKey is set before
         * generateKID runs, since that happens while evaluating the arguments of
         * generateSsCertificate and it hashes ssKey's public key; signing comes last and needs
         * both ssKey and the built ssCert.
         */
        void generateKeyPairNCert(final int keySize,
                final String keyType,
                final String signAlg,
                final String subject,
                final int validityDays,
                final Date notBefore,
                final boolean kidFlag,
                final List<String> subjectAltNames,
                final List<String> keyUsages,
                final List<String> extKeyUsages,
                final String provider,
                final KeyPair keyPair,
                final boolean ca) throws PkRejectionException {
            final X500Name ssSubject;

            // Validate subject name
            ssSubject = validSubject(subject);
            this.notBefore = notBefore;
            // Generate SelfSigned key pair
            ssKey = keyPair != null ? keyPair : generateLocalKey(keyType, keySize, DEFAULT_RNG, provider);

            // Build Self Signed Certificate
            ssCert = generateSsCertificate(2, signAlg, ssSubject,
                    ssKey.getPublic(), validityDays, generateKID(kidFlag), subjectAltNames, keyUsages, extKeyUsages, provider, ca);

            // Sign the self signed certificate
            ssCertSign(signAlg, provider);
        }

        /**
         * Delegates to PkCASetUp.computeKID with the public key and the caller's flag, whose
         * meaning lives in that library; a missing digest algorithm is reported as
         * NO_SUCH_ALGORITHM_EXCEPTION.
         */
        private byte[] generateKID(boolean flag)
                throws PkRejectionException {
            byte[] computedKID;
            try {
                computedKID = PkCASetUp.computeKID(
                        ssKey.getPublic(),flag);
                if (debug != null) {
                    debug.trace( "klmapi", className, "generateKID", "Subject Key Identifier is :"+computedKID);
                }
                return computedKID;
            } catch (NoSuchAlgorithmException nsae) {
                throw new PkRejectionException(PkNLSConstants.NO_SUCH_ALGORITHM_EXCEPTION,
                        nsae);
            }
        }

        /**
         * A string such as CN=host,OU=unit parses into a two-RDN name; anything X500Name cannot
         * parse throws IOException and is rejected as INVALID_SUBJECT_NAME.
         */
        private X500Name validSubject(final String subject)
                throws PkRejectionException {
            final X500Name subjectName;
            try {
                subjectName = new X500Name(subject);
                if (debug != null) {
                    debug.trace( "klmapi", className, "validSubject", "X500Name is :"+subjectName);
                }
                return subjectName;
            } catch (IOException ioe) {
                throw new PkRejectionException(PkNLSConstants.INVALID_SUBJECT_NAME, ioe);
            }
        }

        /**
         * Fills defaults before generating: a null or empty keyType gives RSA, a null or empty
         * provider gives DEFAULT_PROVIDER, and keySize 0 gives 1024. For example, (null, 0, rng,
         * "") yields a 1024-bit RSA key pair from the default provider.
         */
        private KeyPair generateLocalKey(final String keyType, final int keySize, final String rngName, final String provider)
                throws PkRejectionException {
        	SecureRandom rng = null;
            final String kType = (keyType != null && keyType.length() != 0) ? keyType
                    : RSA_KEY_TYPE;
            final String prov = (provider == null || provider.length() == 0) ? DEFAULT_PROVIDER
                    : provider;
            final int size = keySize == 0 ? DEFAULT_KEY_SIZE : keySize;
            if (debug != null) {
                debug.trace( "klmapi", className, "generateLocalKey", "Keytype is "+kType);
                debug.trace( "klmapi", className, "generateLocalKey", "Provider is "+prov);
                debug.trace( "klmapi", className, "generateLocalKey", "KeySize is " + size);
            }
            try {
                // The generator comes from the chosen provider, but the random source below is
                // always taken from the FIPS provider, whichever provider was requested.
                KeyPairGenerator kpgen = KeyPairGenerator.getInstance(kType, prov);

                // Security.addProvider registers the FIPS provider for the whole JVM the first
                // time it is absent, so the lookup by name on the next line succeeds; later calls
                // reuse the registered instance.
                if (Security.getProvider("IBMJCEFIPS") == null) {
                    Security.addProvider(new IBMJCEFIPS());
                }
                // A failing lookup here lands in the same NoSuchAlgorithm or NoSuchProvider
                // handlers as the generator lookup above.
                rng = SecureRandom.getInstance("SHA2DRBG", "IBMJCEFIPS");
                if (debug != null) {
                    if (rng != null) {
                        debug.trace( "klmapi", className, "generateLocalKey", "RNG is " + rng + "RNG Algorithm - " + rng.getAlgorithm());
                    }
                }
                // initialize checks the size against the key type; an unsupported size throws
                // InvalidParameterException, which is caught below.
                kpgen.initialize(size, rng);
                return kpgen.generateKeyPair();
            } catch (NoSuchAlgorithmException nsae) {
                throw new PkRejectionException(PkNLSConstants.NO_SUCH_ALGORITHM_EXCEPTION,
                        nsae);
            } catch (NoSuchProviderException nspe) {
                throw new PkRejectionException(PkNLSConstants.INVALID_PROVIDER, nspe);
            } catch (InvalidParameterException ipe) {
                // The message gets the keySize argument as passed, before the 0-to-1024 default
                // was applied.
                throw new PkRejectionException(PkNLSConstants.INVALID_KEY_SIZE + keySize, ipe);
            }
        }

        /**
         * Builds the unsigned certificate body. It checks version, validity days and signature
         * algorithm first, then fills version, serial, algorithm, subject and issuer (the same
         * name), public key, validity and the optional extensions. Finally it wraps them in an
         * X509CertImpl for the chosen provider. The start date comes from the notBefore field.
         */
        private X509Certificate generateSsCertificate(final int version,
                final String signAlg,
                final X500Name name,
                final PublicKey pubKey,
                final int validityDays,
                final byte[] ssKeyIdentifier,
                final List<String> subjectAltNames,
                final List<String> keyUsages,
                final List<String> extKeyUsages,
                final String provider,
                final boolean isCA) throws PkRejectionException {
            // info stays empty until every check below has passed.
            final X509CertInfo info = new X509CertInfo();
            if (debug != null) {
                debug.trace( "klmapi", className, "generateSsCertificate", "Version is :"+new Integer(version));
            }
            // The X.509 version field is zero-based, so 2 encodes a version 3 certificate, the
            // version that can carry extensions; the only caller passes 2.
            if (version != 2) {  // check X.509 version
                throw new PkRejectionException(PkNLSConstants.X509_CERT_VERSION_INVALID);
            }
            if (debug != null) {
                debug.trace( "klmapi", className, "generateSsCertificate", "Validity Period is:" + new Integer(validityDays));
            }
            // Zero or negative validity is rejected before any other work; no upper bound is
            // applied.
            if (validityDays <= 0) {
            	// Validate validity period
                throw new PkRejectionException(PkNLSConstants.VALIDITY_PERIOD_NOT_ALLOWED);
            }
            // if no provider is given, then use the default provider.
            final String prov = (provider == null || provider.length() == 0) ? DEFAULT_PROVIDER
                    : provider;
            if (debug != null) {
                debug.trace( "klmapi", className, "createSubjectAltName", "Signing algorithm is :"+signAlg);
                debug.trace( "klmapi", className, "createSubjectAltName", "Provider is :"+prov);
            }
            AlgorithmId algId = null;
            //  check Signature Algorithm
            try {
                // Resolves a name such as SHA256withRSA to an AlgorithmId through the provider; an
                // unknown name fails here, before the allow-list check.
                algId = AlgorithmId.get(signAlg, prov);
            } catch (NoSuchAlgorithmException nsae) {
                throw new PkRejectionException(PkNLSConstants.NO_SUCH_ALGORITHM_EXCEPTION,
                        nsae);
            }
            final com.ibm.security.util.ObjectIdentifier sigOid = algId
            .getOID();
            if (!algList.contains(sigOid)) {
                //Input signature algorithm not among the allowed ones
                throw new PkRejectionException(PkNLSConstants.INCORRECT_SIGNATURE_ALGORITHM);
            }
            // Both dates start at the current time and move to notBefore only when one was given.
            final Date from = new Date();
            final Date to = new Date();
            if (notBefore != null) {
            	/**
            	 * Allow notBefore to be at most 3 days before the current time.
            	 */
            	final Date utcDateWithOffset = new Date();
            	// Three days is 259,200,000 ms, which fits in an int. A notBefore exactly three
            	// days back passes, one millisecond earlier fails, and any future notBefore is
            	// accepted.
            	if(notBefore.getTime() < utcDateWithOffset.getTime() - (3*24*60*60*1000)){
            		throw new PkRejectionException("notBefore Time cannot exceed more than 3 days prior to the UTC time");
            	}
            	// Validity is counted from notBefore rather than from now. For example, a
            	// notBefore two days ago with validityDays 30 gives a certificate that expires 28
            	// days from now.
            	from.setTime(notBefore.getTime());
    			to.setTime(notBefore.getTime());
            }
            // calculate the certificate validity period
            to.setTime(to.getTime() + (long) (validityDays) * 24 * 60 * 60 * 1000);
            if (debug != null) {
                debug.trace( "klmapi", className, "createSubjectAltName", "Start date:"+from);
                debug.trace( "klmapi", className, "createSubjectAltName", "End date:"+to);
            }
            // The end date was computed in long arithmetic because the cast applies to
            // validityDays before multiplying. In int, 25 days of milliseconds (2,160,000,000)
            // would already overflow; 365 days adds 31,536,000,000 ms.
            final CertificateValidity interval = new CertificateValidity(from, to);

            // Extensions are collected here and attached to info only after all optional ones have
            // been added.
            CertificateExtensions exts = new CertificateExtensions();
            if (debug != null) {
                debug.trace( "klmapi", className, "createBasicConstraints", "Want CA :"+isCA);
            }
            BigInteger serialNum = null;
            //  fill in the X509CertInfo object for the certificate
            //Set up common fields
            try {
                info.set(X509CertInfo.VERSION,     // set the version
                        new CertificateVersion(version));

                // The serial is the System.nanoTime() value read once at this point; the same
                // value appears in the trace after the try block.
                serialNum = BigInteger.valueOf(System.nanoTime());// set the serial number for the certificate
                info.set(X509CertInfo.SERIAL_NUMBER,
                        new CertificateSerialNumber(serialNum));
                info.set(X509CertInfo.ALGORITHM_ID,// set the algorithm id
                        new CertificateAlgorithmId(algId));
                // Subject = Issuer in case of Self Signed certificate
                info.set(X509CertInfo.SUBJECT, // set the subject name
                        new CertificateSubjectName(name));
                info.set(X509CertInfo.ISSUER,  // set the issuer name
                        new CertificateIssuerName(name));
                // This must be the public half of ssKey, because ssCertSign signs with the
                // matching private half.
                info.set(X509CertInfo.KEY,               // set the public key
                        new CertificateX509Key(pubKey));
                info.set(X509CertInfo.VALIDITY, interval);// set validity period
                //Alternative name extension handling starts
                if ((subjectAltNames != null) && (subjectAltNames.size() > 0)) {
                    // Reached only with a non-empty list, which is read by position; see
                    // createSubjectAltName.
                    exts.set("x509.info.extensions.SubjectAlternativeName", createSubjectAltName(subjectAltNames));
                }
                //Extension handling for subject key identifier in client certificate
                if (ssKeyIdentifier != null) {
                    // Recorded on the instance only when present; this is the value
                    // getSubjectKeyIdentifier returns.
                    this.ssKeyIdentifier = ssKeyIdentifier;
                    exts.set("x509.info.extensions.SubjectKeyIdentifier",
                            new SubjectKeyIdentifierExtension(ssKeyIdentifier));
                }
                //Set KeyUsage
                if(keyUsages != null && !keyUsages.isEmpty()){
                    // An unknown usage name aborts the whole build inside setKeyUsageExt.
                    exts.set("x509.info.extensions.KeyUsage",setKeyUsageExt(keyUsages));
                }
                //	set BasicConstraint
                if (isCA) {
                    // cA is set to true and -1 leaves the path length unconstrained; a non-CA
                    // certificate gets no BasicConstraints extension at all.
                    exts.set("x509.info.extensions.BasicConstraints",
                            new BasicConstraintsExtension(true, -1));
                }
                //	set extended key usage extension
                if(extKeyUsages != null && !extKeyUsages.isEmpty()){
                    // Reached only with a non-empty list, so the helper's null result cannot occur
                    // here.
                    exts.set("x509.info.extensions.ExtKeyUsage",setextKeyUsageExt(extKeyUsages));
                }
                //	Write finished extension info into certificate object
                info.set(X509CertInfo.EXTENSIONS, exts);
            } catch (CertificateException ce) {
                throw new PkRejectionException(PkNLSConstants.INVALID_ATTRIBUTE, ce);
            } catch (IOException ioe) {
                throw new PkRejectionException(PkNLSConstants.INVALID_ATTRIBUTE, ioe);
            } catch (Exception e) {
                // Also catches what the helpers throw, including failures from
                // createSubjectAltName and the usage-name checks, and reports them all as
                // INVALID_ATTRIBUTE with the original as cause.
                throw new PkRejectionException(PkNLSConstants.INVALID_ATTRIBUTE, e);
            }
            if (debug != null) {
                debug.trace( "klmapi", className, "createSubjectAltName", "Raw certificate request created with serial :"+serialNum);
            }

            try {
                // Produces an unsigned certificate object; the signature is added separately by
                // ssCertSign.
                return new X509CertImpl(info, prov);
            } catch (CertificateParsingException cpe) {
                throw new PkRejectionException(PkNLSConstants.INVALID_CERTIFICATE, cpe);
            } catch (CertificateEncodingException cee) {
                throw new PkRejectionException(PkNLSConstants.INVALID_CERTIFICATE, cee);
            }
        }

        // Set key usage
        private KeyUsageExtension setKeyUsageExt(final List<String> keyUsages)
        throws IOException, PkRejectionException {
            // Key usage extension support
            final KeyUsageExtension keyUsageTemp = new KeyUsageExtension();
            String val = null;
            String keyUsageTempStr = null;
            // Each name is matched case-insensitively against seven usages and sets that bit; a
            // repeated name sets the same bit again. Any other name, including one with
            // surrounding spaces, throws CERT_BAD_KEY_USAGE, and a null element throws
            // NullPointerException, which the caller reports as INVALID_ATTRIBUTE. For example,
            // ["Digital_Signature", "key_encipherment"] yields an extension with those two bits
            // set.
            for(String keyUsage : keyUsages){
                val = keyUsage;
                // Key usage names are matched case insensitively
                if (debug != null) {
                    debug.trace( "klmapi", className, "setKeyUsageExt", "Processing :"+val);
                }
                if (val.equalsIgnoreCase("digital_signature") ) {
                    keyUsageTempStr = KeyUsageExtension.DIGITAL_SIGNATURE;
                    keyUsageTemp.set(keyUsageTempStr, Boolean.TRUE);
                } else if (val.equalsIgnoreCase("data_encipherment")) {
                    keyUsageTempStr = KeyUsageExtension.DATA_ENCIPHERMENT;
                    keyUsageTemp.set(keyUsageTempStr, Boolean.TRUE);
                } else if (val.equalsIgnoreCase("encipher_only")) {
                    keyUsageTempStr = KeyUsageExtension.ENCIPHER_ONLY;
                    keyUsageTemp.set(keyUsageTempStr, Boolean.TRUE);
                } else if (val.equalsIgnoreCase("decipher_only")) {
                    keyUsageTempStr = KeyUsageExtension.DECIPHER_ONLY;
                    keyUsageTemp.set(keyUsageTempStr, Boolean.TRUE);
                } else if (val.equalsIgnoreCase("non_repudiation")) {
                    keyUsageTempStr = KeyUsageExtension.NON_REPUDIATION;
                    keyUsageTemp.set(keyUsageTempStr, Boolean.TRUE);
                } else if (val.equalsIgnoreCase("key_encipherment")) {
                    keyUsageTempStr = KeyUsageExtension.KEY_ENCIPHERMENT;
                    keyUsageTemp.set(keyUsageTempStr, Boolean.TRUE);
                } else if (val.equalsIgnoreCase("key_agreement")) {
                    keyUsageTempStr = KeyUsageExtension.KEY_AGREEMENT;
                    keyUsageTemp.set(keyUsageTempStr, Boolean.TRUE);
                } else {
                    // Validate key usage
                    throw new PkRejectionException(PkNLSConstants.CERT_BAD_KEY_USAGE);
                }
            }
            return keyUsageTemp;
        }

        /**
         * Maps eight case-insensitive names to extended key usage OIDs, in list order. Repeated
         * names are kept, so ["ServerAuth_Id", "serverauth_id"] adds the same OID twice. An
         * unknown name throws CERT_BAD_KEY_USAGE, the same constant used for plain key usages.
         */
        private ExtKeyUsageExtension setextKeyUsageExt(final List<String> extKeyUsages)
        throws IOException, PkRejectionException {
            // Support for extended key usage extension
            ExtKeyUsageExtension extKeyUsage = null;
            String val = null;
            ObjectIdentifier extKeyUsageObjectId = null;
            final Vector<ObjectIdentifier> extKeyUsages2 =
                new Vector<ObjectIdentifier>();
            for(String extKeyUsage2 : extKeyUsages){
                val=extKeyUsage2;
                if (debug != null) {
                    debug.trace( "klmapi", className, "setextKeyUsageExt", "Processing :"+val);
                }
                if (val.equalsIgnoreCase("ServerAuth_Id")) {
                    extKeyUsageObjectId = PKIXExtensions.ServerAuth_Id;
                    extKeyUsages2.add(extKeyUsageObjectId);
                } else if (val.equalsIgnoreCase("ClientAuth_Id")) {
                    extKeyUsageObjectId = PKIXExtensions.ClientAuth_Id;
                    extKeyUsages2.add(extKeyUsageObjectId);
                } else if (val.equalsIgnoreCase("CodeSigning_Id")) {
                    extKeyUsageObjectId = PKIXExtensions.CodeSigning_Id;
                    extKeyUsages2.add(extKeyUsageObjectId);
                } else if (val.equalsIgnoreCase("EmailProtection_Id")) {
                    extKeyUsageObjectId = PKIXExtensions.EmailProtection_Id;
                    extKeyUsages2.add(extKeyUsageObjectId);
                } else if (val.equalsIgnoreCase("IPSecEndSystem_Id")) {
                    extKeyUsageObjectId = PKIXExtensions.IPSecEndSystem_Id;
                    extKeyUsages2.add(extKeyUsageObjectId);
                } else if (val.equalsIgnoreCase("IPSecTunnel_Id")) {
                    extKeyUsageObjectId = PKIXExtensions.IPSecTunnel_Id;
                    extKeyUsages2.add(extKeyUsageObjectId);
                } else if (val.equalsIgnoreCase("IPSecUser_Id")) {
                    extKeyUsageObjectId = PKIXExtensions.IPSecUser_Id;
                    extKeyUsages2.add(extKeyUsageObjectId);
                } else if (val.equalsIgnoreCase("TimeStamping_Id")) {
                    extKeyUsageObjectId = PKIXExtensions.TimeStamping_Id;
                    extKeyUsages2.add(extKeyUsageObjectId);
                } else {
                    // Validate key usage
                    throw new PkRejectionException(PkNLSConstants.CERT_BAD_KEY_USAGE);
                }
            }
            // The vector is empty only for an empty input list; in that case null is returned
            // instead of an empty extension.
            if (extKeyUsages2.size() > 0) {
                extKeyUsage = new ExtKeyUsageExtension(extKeyUsages2);
            }

            return extKeyUsage;
        }

        private byte[] getIPAddress(String ipStr) {
            final String[] sAddress = PkString.split(ipStr, ".");
            final byte[] baIPAdd = new byte[4];
            baIPAdd[0] = new Integer(sAddress[0]).byteValue();
            baIPAdd[1] = new Integer(sAddress[1]).byteValue();
            baIPAdd[2] = new Integer(sAddress[2]).byteValue();
            baIPAdd[3] = new Integer(sAddress[3]).byteValue();

            return baIPAdd;
        }

        /**
         * The list is read by position, not by content: index 0 becomes an email (RFC822) name, 1
         * a DNS name, 2 a URI and 3 an IPv4 address. Null entries are skipped and entries after
         * index 3 are ignored, so [null, "kms.example.com"] adds only a DNS name. Index 0 is read
         * without a size check, which the caller covers by passing only non-empty lists. If every
         * read entry is null, null is returned instead of an empty extension.
         */
        private SubjectAlternativeNameExtension createSubjectAltName(List<String> subAltNames)
        throws Exception {
            SubjectAlternativeNameExtension san = null;
            if (subAltNames != null) {
                boolean flag = false;
                final GeneralNames gname = new GeneralNames();
                final int size1 = subAltNames.size();
                if (subAltNames.get(0) != null) {
                    flag = true;
                    if (debug != null) {
                        debug.trace( "klmapi", className, "createSubjectAltName", "Processing :"+subAltNames.get(0));
                    }
                    gname.addElement(new RFC822Name(subAltNames.get(0)));
                }
                if ((size1 > 1) && (subAltNames.get(1) != null)) {
                    flag = true;
                    if (debug != null) {
                        debug.trace( "klmapi", className, "createSubjectAltName", "Processing :"+subAltNames.get(1));
                    }
                    gname.addElement(new DNSName(subAltNames.get(1)));
                }
                if ((size1 > 2) && (subAltNames.get(2) != null)) {
                    flag = true;
                    if (debug != null) {
                        debug.trace( "klmapi", className, "createSubjectAltName", "Processing :"+subAltNames.get(2));
                    }
                    gname.addElement(new URIName(subAltNames.get(2)));
                }
                if ((size1 > 3) && (subAltNames.get(3) != null)) {
                    flag = true;
                    if (debug != null) {
                        debug.trace( "klmapi", className, "createSubjectAltName", "Processing :"+subAltNames.get(3));
                    }
                    gname
                    .addElement(new IPAddressName(getIPAddress(subAltNames.get(3))));
                }
                if (flag) {
                    san = new SubjectAlternativeNameExtension(gname);
                }
            } else {
                if (debug != null) {
                    debug.trace( "klmapi", className, "createSubjectAltName", "No subject Alt Names provided");
                }
            }
            return san;
        }

        /**
         * Signs ssCert in place with ssKey's private key, so signAlg must suit the key type, for
         * example an RSA algorithm for an RSA key; a key the signature engine refuses raises
         * InvalidKeyException, reported as CERT_BAD_KEY_USAGE. The provider is passed exactly as
         * given, without the DEFAULT_PROVIDER substitution used in the earlier steps.
         */
        private void ssCertSign(final String signAlg,
                final String provider) throws PkRejectionException {
            if (debug != null) {
                debug.trace( "klmapi", className, "ssCertSign", "Signing with :"+signAlg);
            }
            try {
                ((X509CertImpl) ssCert).sign(ssKey.getPrivate(), signAlg,
                        provider);
            } catch (NoSuchAlgorithmException nsae) {
                throw new PkRejectionException(PkNLSConstants.NO_SUCH_ALGORITHM_EXCEPTION,
                        nsae);
            } catch (InvalidKeyException ike) {
                throw new PkRejectionException(PkNLSConstants.CERT_BAD_KEY_USAGE, ike);
            } catch (NoSuchProviderException nspe) {
                throw new PkRejectionException(PkNLSConstants.INVALID_PROVIDER, nspe);
            } catch (SignatureException se) {
                throw new PkRejectionException(PkNLSConstants.BAD_SS_CERT_SIGNATURE, se);
            } catch (CertificateException ce) {
                throw new PkRejectionException(PkNLSConstants.INVALID_CERTIFICATE, ce);
            }

            if (debug != null) {
                debug.trace( "klmapi", className, "ssCertSign", "Signed OK by provider :"+provider);
            }
        }

        // All the getters follow:
        @Override
        public PrivateKey getKey() {
            // ssKey is set during construction, so this getter and getPublicKey never see a null
            // key on a constructed instance.
            return ssKey.getPrivate();
        }

        @Override
        public X509Certificate getCertificate() {
            return ssCert;
        }

        @Override
        public PublicKey getPublicKey() {
            return ssKey.getPublic();
        }

        public String getSubjectName() {
            // Read back from the signed certificate rather than from the subject string originally
            // passed in.
            return ssCert.getSubjectDN().getName();
        }

        public String getSigAlg() {
            // Reports the algorithm name recorded in the signed certificate.
            return ssCert.getSigAlgName();
        }

        public byte[] getSubjectKeyIdentifier() {
            // Returns the field itself, so any change a caller makes to the array is seen by later
            // calls.
            return ssKeyIdentifier;
        }

        /**
         * Checks run in the order alias, keyStore, password, so a call missing several reports
         * only the first. The private key is stored under alias, protected by the password, and an
         * existing entry with the same alias is overwritten by setKeyEntry.
         */
        public void setToKeyStore(final String alias, final String password,
                final KeyStore keyStore) throws PkException {
            if (alias == null || alias.length() == 0)
                throw new PkException(PkNLSConstants.HTTP_BAD_OR_MISSING_ALIAS);
            if (keyStore == null)
                throw new PkException(PkNLSConstants.MISSING_KEYSTORE);
            if (password == null || password.length() == 0)
                throw new PkException(PkNLSConstants.TUI_INVALIDPWD);

            // A self-signed certificate forms its own chain, so one element is enough.
            X509Certificate[] certChain = new X509Certificate[1];
            certChain[0] = ssCert;
            try {
                keyStore.setKeyEntry(alias, ssKey.getPrivate(), password
                        .toCharArray(), certChain);

            } catch (KeyStoreException e) {
                // Any KeyStoreException, for example from a keystore that was never loaded,
                // becomes EE_INVALID_CONFIG_KEYSTORE.
                throw new PkException(PkNLSConstants.EE_INVALID_CONFIG_KEYSTORE);
            }
        }
    }
}
