/*
 * Builds PKCS#10 certificate signing requests for an end entity. The static newCertRequest methods
 * validate their inputs into a PkEe state holder, wrap it in a CertRequestImpl and return that as
 * a PkEeCertReqTransaction. When getPKCS10CertReq runs, PkEe.getAttrs generates a key pair if none
 * was supplied, builds an attribute set through initialCertRequest and adds a subject key
 * identifier; CertRequestImpl then copies the extensions from that set into a signed, DER-encoded
 * request. PkEe must receive the key type before the key size and the signature algorithm, because
 * both are checked against it.
 */
package com.ibm.tklm.server.api.spi.impl.certclient.util;

import com.ibm.security.certclient.PkEeCertReqTransaction;
import com.ibm.security.certclient.PkEeFactory;
import com.ibm.security.certclient.base.PkAttrs;
import com.ibm.security.certclient.base.PkConstants;
import com.ibm.security.certclient.base.PkException;
import com.ibm.security.certclient.base.PkNLSConstants;
import com.ibm.security.certclient.base.PkRejectionException;
import com.ibm.security.certclient.util.PkCASetUp;
import com.ibm.security.certclient.util.PkNormalize;
import com.ibm.security.certclient.util.PkString;
import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.pkcs10.CertificationRequestInfo;
import com.ibm.security.pkcsutil.PKCSAttribute;
import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.CertificateExtensions;
import com.ibm.security.x509.DNSName;
import com.ibm.security.x509.ExtKeyUsageExtension;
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
import com.ibm.security.x509.X509Key;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.server.api.spi.impl.Crypto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * This PkEeCertReqFactory class has methods to implement a End-Entity utility that 
 * provides the following functionality:
 * <ul>
 * <li> 1. create a certificate request. e.g. PKCS10 format
 * </ul> 
 *
 * A typical example for using the API:
 * <pre>
 * {@code
 * PkEeCertReqTransaction trans = PkEeCertReqFactory.newCertRequest(
 *                    keySize,
 *					  subject,
 *					  validity,
 *					  keyType,
 *					  signature_algorithm,
 *                    kidform,
 *					  subject_alt_names,
 *					  key_usage,
 *					  extended_key_usage,
 *					  null,
 *					  null,
 *					  null);
 * // creating the PKCS#10 encoded data generates the key pair if none was given
 * byte[] encoded_pkcs10_csr = trans.getPKCS10CertReq();
 * PrivateKey pri = trans.getPrivateKey();
 * PublicKey pub = trans.getPublicKey();
 * trans = null; 
 * }
 * </pre>
 */
@SuppressWarnings("restriction")
public final class PkEeCertReqFactory extends PkEeFactory {

    /**
     * Throwing here, and not only making the constructor private, also stops instantiation through
     * reflection, so the class can be used only through its static methods.
     */
    private PkEeCertReqFactory() { 
    	throw new UnsupportedOperationException(); 
    }
    
    /**
     * Creates certificate request using the parameters provided.
     *
     *
     * @param keySize	   The RSA, DSA or EC key size 
     * @param subject
     * @param validity
     * @param keyTypeV3
     * @param signature_algorithm
     * @param kidform
     * @param subject_alt_names
     * @param key_usage
     * @param extended_key_usage
     * @param iafile
     * @param password
     * @param caDn
                        
     * @return the PkEeCertReqTransaction interface
     * @exception PkException
     */    
    public static PkEeCertReqTransaction newCertRequest(
            int keySize,
            String subject,
            int validity,
            String keyTypeV3,
            String signature_algorithm,
            boolean kidform,
            List<String> subject_alt_names, // used by EE 
            List<String> key_usage,
            List<String> extended_key_usage,
            String iafile,
            String password,
            String caDn)
            throws PkException {
        // Only validation and capture of state happen here; no key pair is generated until
        // getPKCS10CertReq asks PkEe for its attributes. A bad key size, validity or signature
        // algorithm surfaces right away as a PkRejectionException thrown from the CertRequestImpl
        // constructor.
        return new CertRequestImpl(
        		keySize,
				subject,
				validity,
				keyTypeV3,
				signature_algorithm,
                kidform,
				subject_alt_names,
				key_usage,
				extended_key_usage,
				iafile,
				password,
				caDn);
    }
    
    
    /**
     * Creates certificate request using the parameters provided.
     *
     *
     * @param keySize	   The RSA, DSA or EC key size 
     * @param subject
     * @param validity
     * @param keyTypeV3
     * @param signature_algorithm
     * @param kidform
     * @param subject_alt_names
     * @param key_usage
     * @param extended_key_usage
     * @param iafile
     * @param password
     * @param caDn
     * @param mykeyPair
                        
     * @return the PkEeCertReqTransaction interface
     * @exception PkException
     */
    public static PkEeCertReqTransaction newCertRequest(
            int keySize,
            String subject,
            int validity,
            String keyTypeV3,
            String signature_algorithm,
            boolean kidform,
            List<String> subject_alt_names, // used by EE 
            List<String> key_usage,
            List<String> extended_key_usage,
            String iafile,
            String password,
            String caDn,
            KeyPair mykeyPair)
            throws PkException {
        // A non-null mykeyPair is used as is: getAttrs then skips key generation, so keySize and
        // keyTypeV3 are still validated but do not shape the key. Unlike the other overload, this
        // path does not reject an empty subject together with an empty caDn; initialCertRequest
        // throws later only if neither a subject nor a normalized CA DN is left.
        return new CertRequestImpl(keySize,
				subject,
				validity,
				keyTypeV3,
				signature_algorithm,
                kidform,
				subject_alt_names,
				key_usage,
				extended_key_usage,
				iafile,
				password,
				caDn,
				mykeyPair);
    }
  
    
    
    /**
     * Internal class manages all the End-Entity work.
     */
    static final class PkEe implements PkConstants {
        /**
         * Subject DN that initialCertRequest puts first in the certificate subject; it may be null
         * or empty, in which case the CA DN alone forms the subject.
         */
        private String subject = null;
        /**
         * Reference number and pass phrase become slots 3 and 4 of the request array; both may be
         * null, and each is added to the attributes only when present.
         */
        private String refNumber = null;
        private String passPhrase = null;
        /**
         * Path of the file that readIAFile reads the reference number and pass phrase from.
         */
        private String iafile = null;
        private String revoPwd = null;
        private String CaDn = null; // like, o=ibm, c=US 
        /**
         * Port number kept for the CA; zero is replaced by the factory default in setCaPort.
         */
        private int caPort = 0;
        private String ca_Dn = null; // like, c=US, o=ibm

        /**
         * Keystore loaded or created by keyStore(); storeEntry writes into it, so keyStore must
         * run first or storeEntry fails on a null reference.
         */
        private KeyStore kstore = null;
        
        /**
         * Key size in bits, checked in setKeySize against the key type that is set at that moment.
         */
        private int keySize;
        /**
         * Validity in whole days, always positive after setValidity; getAttrs turns it into
         * milliseconds.
         */
        private int numValidDays;
        private String keyType;
        private String signatureAlgorithm;
        /**
         * Chooses the short or long form when PkCASetUp.computeKID derives the subject key
         * identifier.
         */
        private boolean iskIdShortForm;
        /**
         * Usage names such as "digital_signature" or "ServerAuth_Id" are kept as strings and only
         * turned into extensions inside initialCertRequest, so an unknown name is rejected when
         * the request is built, not when it is added.
         */
        private ArrayList<String> keyUsage = new ArrayList<String>(10);
        private ArrayList<String> extKeyUsage = new ArrayList<String>(10);
        /**
         * Positional list: index 0 is an email address, 1 a host name, 2 a URI and 3 an IPv4
         * address; null entries are skipped by createSubjectAltName.
         */
        private ArrayList<String> subjectAltNames = new ArrayList<String>(5);
        private Exception runException = null;
        private boolean runFailed = false;
        /**
         * keyPair is set only through setKeyPair; pubKey and priKey are what the request actually
         * uses and may be filled either from keyPair or by key generation in getAttrs.
         */
        private KeyPair keyPair = null;
        private PrivateKey priKey = null;
        private PublicKey pubKey = null;
        private PkAttrs attributes = null;
        /**
         * Certificate that storeEntry writes as the one-element chain of the key entry.
         */
        private X509Certificate signedCert = null;
        private X509Certificate[] certificateChain = null;

        
        private static final String RSA_KEY_TYPE = "RSA";
        private static final String DSA_KEY_TYPE = "DSA";
        private static final String EC_KEY_TYPE = "EC";
        
        // Provider used for key pair generation
        private static final String DEFAULT_PROVIDER = Crypto.getStaticProviderName();

        
        // ----------Standard Utility Constants
        private static KMSDebug debug      = KMSDebug.getInstance();
        
        /**
         * Identity string of this instance, used only to tag trace output.
         */
        private final String className = this.toString();


        // ----------Constructors

        /**
         * Basic constructor
         */

        protected PkEe() {
            // The shared debug instance may be null, so every trace call in this class is guarded.
            if (debug != null)
	            debug.trace( "klmapi", className.toString(),"PkEe", "Started End-Entity");
        }

        // -----------Getter/Setters

        protected boolean getRunFailed () {
            return runFailed;
        }

        protected Exception getRunException () {
            return runException;
        }

        protected void setSubject(String subject) throws PkException {
            // No check is made here; an empty or null subject is allowed as long as a CA DN fills
            // in for it later.
            this.subject = subject;
        }
        protected void setRevoPwd(String revoPwd) {
            this.revoPwd = revoPwd;
        }
        protected void setrefNumber(String refNumber) {
            this.refNumber = refNumber;
        }
        protected void setpassPhrase(String passPhrase) {
            this.passPhrase = passPhrase;
        }
        protected void setIafile(String iafile) throws PkException {

            this.iafile = iafile;
        }
        protected void setCa_Dn(String ca_Dn) {

            // An empty or null CA DN falls back to the factory-wide default, so the request always
            // carries some CA DN whenever that default is set.
            if(ca_Dn == null || ca_Dn.length() == 0 )
                this.ca_Dn = PkEeFactory.getCA_DN();
            else
                this.ca_Dn = ca_Dn;
        }
        protected void setCaDn (String dn) {
            // Like setCa_Dn but fills CaDn, which is only returned by getCaDn; the request itself
            // is built from ca_Dn.
            if(dn == null || dn.length() == 0 )
                CaDn = PkEeFactory.getCaDn();
            else
                CaDn = dn;

        }
        protected void setCaPort(int caPort) {
            // Zero means "not given" and selects the factory's static caPort.
            if(caPort == 0)
                this.caPort = PkEeCertReqFactory.caPort;
            else
                this.caPort = caPort;
        }

        protected void setKeySize(int keySize) throws PkException {

            // Rules depend on keyType, so setKeyType must come first. DSA accepts only 512, 1024
            // or 2048; EC only 192, 224, 256, 384 or 521; RSA anything from 512 up, so 4096 passes
            // and 256 is rejected. Any other key type, including null, skips the check and stores
            // the size unchanged.
            if(DSA_KEY_TYPE.equalsIgnoreCase(keyType)) {
                if(keySize != 512 && keySize != 1024 && keySize != 2048) {
                     throw new PkRejectionException(PkNLSConstants.INVALID_KEY_SIZE + keySize);
                }
            } else if (EC_KEY_TYPE.equalsIgnoreCase(keyType)) {
                if(keySize != 192 && keySize != 224 && keySize != 256 && keySize != 384 && keySize != 521) {
                     throw new PkRejectionException(PkNLSConstants.INVALID_KEY_SIZE + keySize);
                }        		
            } else if(RSA_KEY_TYPE.equalsIgnoreCase(keyType)) {
                if(keySize < 512) {
                     throw new PkRejectionException(PkNLSConstants.INVALID_KEY_SIZE + keySize);
                }
            }
            this.keySize = keySize;
        }
        
        
        protected void setValidity(int numValidDays) throws PkException {
            // Zero or negative days are rejected; the rejected value is appended to the message
            // for the log.
            if(numValidDays <= 0 ) {
                 throw new PkRejectionException(PkNLSConstants.CERT_BAD_CERT_VALIDITY+numValidDays);
            }
            this.numValidDays = numValidDays;
        }


        protected void setKeyType(String keyType) {
            // Stored as given: it picks the validation rules in setKeySize and
            // setSignatureAlgorithm and is the algorithm name passed to KeyPairGenerator and
            // KeyFactory in getAttrs.
            this.keyType = keyType;
        }

        protected void setSignatureAlgorithm(String signatureAlgorithm) throws PkException {

            // The algorithm name must contain the key type as a case-sensitive substring: with key
            // type RSA, "SHA256withRSA" is accepted and "SHA256withDSA" is rejected. Key types
            // other than RSA, DSA and EC skip the check altogether.
            boolean wrongKeyTypeAlgorithm = false;
            if(RSA_KEY_TYPE.equalsIgnoreCase(keyType)) {
                if(signatureAlgorithm.indexOf(RSA_KEY_TYPE) < 0) {
                	wrongKeyTypeAlgorithm = true;
                }
            } else if(DSA_KEY_TYPE.equalsIgnoreCase(keyType)) {
                if(signatureAlgorithm.indexOf(DSA_KEY_TYPE) < 0) {
                	wrongKeyTypeAlgorithm = true;
                }            	
            } else if(EC_KEY_TYPE.equalsIgnoreCase(keyType)) {
                if(signatureAlgorithm.indexOf(EC_KEY_TYPE) < 0) {
                	wrongKeyTypeAlgorithm = true;
                }            	
            } 

            if(wrongKeyTypeAlgorithm) {
                 throw new PkRejectionException(PkNLSConstants.INCORRECT_SIGNATURE_ALGORITHM+signatureAlgorithm);
            }
            this.signatureAlgorithm = signatureAlgorithm;

        }

        protected void setkIdform(boolean iskIdShortForm){
            this.iskIdShortForm = iskIdShortForm;
        }

        
        protected void setKeyUsage(List<String> keyUsage) {
            // Appends to the existing list, keeping duplicates; a null or empty argument leaves
            // the list unchanged.
            if(keyUsage != null && keyUsage.size() > 0)
                this.keyUsage.addAll(keyUsage);
        }
        protected void setKeyPair(KeyPair kp) {
            // A null pair is ignored, leaving keyPair null so that getAttrs generates keys of
            // keyType and keySize.
            if (kp != null) {
                this.keyPair = kp;
                this.pubKey = kp.getPublic();
                this.priKey = kp.getPrivate();
            }
        }

        protected void addKeyUsage(List<String> keyUsage){
        	
        	// Unlike setKeyUsage this skips names already present, including repeats inside the
        	// argument itself: with [digital_signature] held, adding [digital_signature,
        	// key_encipherment, key_encipherment] gives [digital_signature, key_encipherment].
        	String tmp=null;
            if(keyUsage != null && keyUsage.size() > 0) {
            	for (int i=0; i < keyUsage.size(); i++) {
            		tmp = (String)keyUsage.get(i);
            		if (!(this.keyUsage.contains(tmp)))
            			this.keyUsage.add(tmp); 
            	}
            }
        }

        protected void setExtKeyUsage(List<String> extKeyUsage) {
            if(extKeyUsage != null && extKeyUsage.size() > 0)
                this.extKeyUsage.addAll(extKeyUsage);
        }

        protected void addExtKeyUsage(List<String> extKeyUsage){
        	
        	// Same duplicate-skipping merge as addKeyUsage, applied to the extended key usage
        	// names.
        	String tmp=null;
            if(extKeyUsage != null && extKeyUsage.size() > 0) {            	
            	for (int i=0; i < extKeyUsage.size(); i++) {
            		tmp = (String)extKeyUsage.get(i);
            		if (!(this.extKeyUsage.contains(tmp)))
            			this.extKeyUsage.add(tmp); 
            	}
            }
        }

        protected void setSubjectAltNames(List<String> subjectAltNames) {
            // Replaces the list with a copy of the argument; a null or empty argument keeps the
            // previous names instead of clearing them.
            if(subjectAltNames != null && subjectAltNames.size() > 0)
                this.subjectAltNames = new ArrayList<String>(subjectAltNames);
        }

        protected void setSubjectAltNamesClear(List<String> subjectAltNames) {
            // Same as setSubjectAltNames except that a null or empty argument resets the list to
            // empty, which removes the SubjectAlternativeName extension from the request.
            if(subjectAltNames != null && subjectAltNames.size() > 0)
                this.subjectAltNames = new ArrayList<String>(subjectAltNames);
            else
                this.subjectAltNames =  new ArrayList<String>(4);
        }
        
        // ---------Getters

        protected String getKeyType() {
            return keyType;
        }

        protected String getSignatureAlgorithm() {
            return signatureAlgorithm;
        }

        protected KeyPair getKeyPair() {
            return keyPair;

        }
        protected PublicKey getPubKey() {
            return pubKey;
        }
        protected PrivateKey getPriKey() {
            return priKey;

        }
        protected X509Certificate getSignedCert() {
            return signedCert;
        }

        protected X509Certificate[] getCertificateChain() {
            return certificateChain;
        }

        protected PkAttrs getAttributes() throws PkRejectionException {
            // Rebuilds the attributes on every call and caches the result in the field; when no
            // key pair was supplied, each call also generates new keys.
            attributes = getAttrs();
            return attributes;
        }

        protected String getCa_Dn() {
            return this.ca_Dn;
        }

        protected int getCaPort() {
            return this.caPort;
        }
        
        protected String getCaDn() {
            return this.CaDn;
        }
        
        protected void storeEntry(String alias, String keyPassword) throws PkException {
            try {
            	// The entry is stored with a chain holding only signedCert, paired with the
            	// current priKey under the given alias.
            	X509Certificate[] chain = new X509Certificate[1];
            	chain[0]=this.signedCert;
            	
        	    kstore.setKeyEntry(alias,(PrivateKey)priKey, keyPassword.toCharArray(), chain);
        	    FileOutputStream fos = null;
        	    // The whole keystore is rewritten to the configured file with the configured
        	    // keystore password, not only the new entry.
        	    fos = new java.io.FileOutputStream(keystoreFilename);
        	    try {
        	        kstore.store(fos, keystorePwd);
        	    } finally {
        	        // Closing in finally releases the file even when store fails; that failure
        	        // still reaches the catch below.
        	        fos.close();
        	    }
            } catch(Exception e) {
                if (debug != null)
                    debug.trace( "klmapi", className, "storeEntry", e);
                // Every failure, including a null keyPassword or an unloaded keystore, is reported
                // as one configuration error with the cause attached.
                throw new PkException (PkNLSConstants.EE_INVALID_CONFIG_KEYSTORE, e);
            }
        }
        
        protected PkAttrs getAttrs() throws PkRejectionException {

            // Fields are copied into locals first so that the seven-slot array below is built from
            // one consistent snapshot.
            String subject = this.subject;
            String ca_dn = getCa_Dn();
            String refNumber = this.refNumber;
            String passPhrase = this.passPhrase;
            // The certificate start is "now" as milliseconds since the epoch, carried as a decimal
            // string in slot 5.
            String issuedCertStart = new Long(new java.util.Date().getTime()).toString();
            // Casting to long before multiplying avoids int overflow: 365 days gives 365 ×
            // 86,400,000 = 31,536,000,000 ms, well above the int maximum of 2,147,483,647.
            long l = (long)numValidDays *24*60*60*1000;
            String issuedCertValidity = new Long(l).toString();
            if (debug != null) debug.trace("klmapi", className,"makeCertReq","issuedCertValidity :"+issuedCertValidity);
            
            String[] initialPkReq = null;
            PkAttrs attrs = new PkAttrs();

            // Generation only runs when no pair was supplied through setKeyPair.
            if(keyPair == null) {
            	
                if(debug !=null) debug.trace("klmapi", className,"getAttrs", "keyPair is null");
            	
                 try{
                	 
                     KeyPairGenerator keyGen = null;
                     KeyFactory keyfactory = null;
                     keyGen = KeyPairGenerator.getInstance(keyType,DEFAULT_PROVIDER);
                     // keySize was validated against keyType earlier, but the provider may still
                     // refuse a size it does not support; that lands in the catch as
                     // KEY_PAIR_CREATION_FAILED.
                     keyGen.initialize(keySize);
                     KeyPair pair = keyGen.generateKeyPair();           	 
                	 keyfactory = KeyFactory.getInstance(keyType,DEFAULT_PROVIDER );

                     // Only pubKey and priKey are replaced; keyPair stays null, so the next call
                     // to getAttrs generates another pair and getKeyPair keeps returning null.
                     pubKey =  pair.getPublic();
                     priKey =  pair.getPrivate();
                                         	
                 }
                 catch(Exception e) {                     

                     if (debug != null)
                         debug.trace( "klmapi", className, "getAttrs", e);
                     throw new PkRejectionException(PkNLSConstants.KEY_PAIR_CREATION_FAILED, e);
                 }
            }
            // Slot layout expected by initialCertRequest: 0 subject, 1 CA DN, 2 X.509 version "3",
            // 3 reference number, 4 pass phrase, 5 start time in ms, 6 validity length in ms.
            initialPkReq = new String[] {(subject),(ca_dn),"3",refNumber,passPhrase,issuedCertStart,issuedCertValidity};
    
            try {

                String[] pSubjectAltNames = null;
                String[] pKeyUsage = null;
                String[] pExtKeyUsage = null;
                
                subjectAltNames.trimToSize();
                keyUsage.trimToSize();
                extKeyUsage.trimToSize();

                // Empty lists are passed as null so that initialCertRequest leaves out the
                // matching extension.
                if(subjectAltNames.size() > 0) pSubjectAltNames = subjectAltNames.toArray(new String[0]);
                if(keyUsage.size() > 0) pKeyUsage = keyUsage.toArray(new String[0]);
                if(extKeyUsage.size() > 0) pExtKeyUsage = extKeyUsage.toArray(new String[0]);

                // The request is built around this.pubKey, and getPKCS10CertReq later signs with
                // this.priKey, so the two must come from the same pair.
                attrs = this.initialCertRequest(initialPkReq, pSubjectAltNames, pKeyUsage, pExtKeyUsage, this.pubKey, this.priKey, this.signatureAlgorithm);

                byte subjectKeyId[] = null;
                // The subject key identifier is derived from the same public key that goes into
                // the request, in short or long form as set by setkIdform.
                subjectKeyId = PkCASetUp.computeKID(pubKey, iskIdShortForm);

                // repOrAdd replaces any SubjectKeyIdentifier already in the set, so the request
                // carries exactly one.
                attrs.repOrAdd("x509.info.extensions.SubjectKeyIdentifier",3,
                               new SubjectKeyIdentifierExtension (subjectKeyId));

            }    catch (Exception e) {
                if (debug != null){
                    debug.trace( "klmapi", className, "getAttrs", e);
                }
                // Any failure while building the attributes, such as an unknown usage name or a
                // key that is not an X509Key, is reported as CREATE_CERTREQ_FAILED with the cause
                // attached.
                throw new PkRejectionException(PkNLSConstants.CREATE_CERTREQ_FAILED, e);
            }
            return attrs;

        }

       
        protected void keyStore(String kstype, String stname, char[] passwd)
            throws PkException {
            	
            // Loads the keystore at stname if it exists, or creates, saves and keeps an empty one
            // if it does not; kstore is set only when this returns normally.
            FileInputStream fis = null;
            FileOutputStream fos = null;
            // Cleared first so that a failed load cannot leave an older keystore in place for
            // storeEntry.
            kstore = null;

            // Make sure a keystore password has been provided  
            if (passwd == null) {
            	// A null password is rejected before any file is touched.
            	if (debug != null)
            		debug.trace( "klmapi", className, "keyStore", "password cannot be null");
            	throw new PkException (PkNLSConstants.EE_INVALID_CONFIG_KEYSTORE);
            }
            
            try {
            	
            	//If keystore exists, we will load it. If it doesn't exist, we will create new one.
            	kstore = KeyStore.getInstance(kstype, PkEeFactory.getProvider());

            	// Only a missing file leads to creation; a wrong password or corrupt file fails in
            	// load and is wrapped as a PkException.
            	try {
            		//Load existing keystore
            		fis = new FileInputStream(stname);
            		kstore.load(fis, passwd);
            		fis.close();
            	}
            	catch (java.io.FileNotFoundException e){
            		
                	//Create new keystore
                	kstore.load(null, passwd);
                	
             	   	fos = new FileOutputStream(stname);
             	   	// Saving the empty keystore at once makes the file exist, so later loads take
             	   	// the first branch.
             	   	kstore.store(fos, passwd);
             	   	fos.close();            		
            	}
                
            }
            catch (GeneralSecurityException gse) {
                // Each failure type is wrapped in PkException, so callers only need to handle
                // PkException.
                if (debug != null)
                    debug.trace( "klmapi", className, "keyStore",gse);
                throw new PkException(gse);
            }
            catch (IOException ioe) {
                if (debug != null)
                    debug.trace( "klmapi", className, "keyStore", ioe);
               throw new PkException (ioe);
            }
            
            catch (Exception ex) {
                if (debug != null)
                    debug.trace( "klmapi", className, "keyStore", ex);
                throw new PkException(ex);
            }
            
        }
     


        private void readIAFile() throws PkException
        {
       	

            // Check for null
            String iaFileName = this.iafile;
            // A null file name is a format failure, the same message used when the file does not
            // exist.
            if (iaFileName == null) {
                if (debug != null)
                    debug.trace( "klmapi", className, "readIAFile", "iafile cannot be null");
                throw new PkException (PkNLSConstants.IA_FILE_FORMAT_FAILURE);
            }

            File iaFile = null;
            try {
            	iaFile = new File(iaFileName);

            }
            catch(java.lang.NullPointerException e)
            {
                if (debug != null)
                    debug.trace( "klmapi", className,"readIAFile", e);
                throw new PkException("",e);
            }

            // Does the file exist?
            if (iaFile.exists())
            {
            	try {

                    if (debug != null)
                        debug.trace( "klmapi", className,"makeCertReq", "file found now processing");

            		// The first line is the reference number and the second the pass phrase; a
            		// file with fewer lines makes new String(null) throw, which the catch reports
            		// as a PkException naming the file.
            		BufferedReader inReader = new BufferedReader(new FileReader(iaFileName));
            		String instr = inReader.readLine();
            		this.refNumber = new String(instr);
            		instr = inReader.readLine();
            		this.passPhrase = new String(instr);
            		inReader.close();
            	}
            	catch(Exception e)
            	{
                    if (debug != null)
                        debug.trace( "klmapi", className,"readIAFile:"+iaFileName, e);
            		throw new PkException (""+iaFileName, e);
            	}

            }
            else
            {
                // A path that does not exist is reported as an IA file format failure.
                if (debug != null)
                    debug.trace( "klmapi", className,"readIAFile", PkNLSConstants.IA_FILE_FORMAT_FAILURE);
            	throw new PkException (PkNLSConstants.IA_FILE_FORMAT_FAILURE);
            }

        }


        /**
         *  Create attrs for first pass in the PKCS#10 dialogue and also for CMP if it was used.
         *
         *
         */
        public PkAttrs initialCertRequest(String[] p, String[] subject_alt_names, String[] key_usage,
                                          String[] ext_key_usage, PublicKey pubKey, PrivateKey pri_key, String signing_algorithm)
            throws Exception {


            //par1: subjectDn, par2: caDn, par3: x509version, par4: init_value (reference number), par5: initpwd
            if (p == null || p.length <= 6)
                throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_ARRAY_SIZE_WRONG);

            // the initial password (p[4]) is not written to the trace
            if (debug != null) {
                // Every slot is traced before validation, so a rejected array still shows up in
                // the debug trace.
                for (int i = 0; i < p.length; i++)
                    debug.trace( "klmapi", className, "initialCertRequest", "Processing " + (i == 4 && p[i] != null ? "********" : p[i]));
            }

            // Rejects only when both subject and CA DN are null; since p[0] is then null, the
            // first check always fires and the message names slot 0.
            if (p[0] == null && p[1] == null) {
                if (p[0] == null)
                    throw new PkRejectionException("0 "+PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);

                if (p[1] == null)
                    throw new PkRejectionException("1 "+PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);

            }
            // Slots 2, 5 and 6 must be present; slots 3 and 4 may be null, as the reference number
            // and pass phrase are optional.
            for (int i = 2; i < p.length; i++)
                if (p[i] == null && i!= 3 && i!=4)
                    throw new PkRejectionException(""+i+" "+PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
            // A missing public key cannot be put into the request, so it is rejected before any
            // work is done.
            if (pubKey == null)
                throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);

            if (key_usage != null && debug != null) {
                for (int i = 0; i < key_usage.length; i++)
                    debug.trace( "klmapi", className, "initialCertRequest", "Processing " +key_usage[i]);

            }
            if (ext_key_usage != null && debug != null) {
                for (int i = 0; i < ext_key_usage.length; i++)
                    debug.trace( "klmapi", className, "initialCertRequest", "Processing " +ext_key_usage[i]);
            }

            // Determine whether the public key is an RSA key
            boolean isRsaKey = (pubKey instanceof RSAPublicKey);
            // The key must be an X509Key instance or this cast throws a ClassCastException, which
            // getAttrs wraps as CREATE_CERTREQ_FAILED.
            X509Key x509Key = (X509Key)pubKey;
            StringBuffer sb = null;

            PkNormalize normalize = new PkNormalize();
            // The CA DN is normalized before it is used in the subject and the recipient name.
            String caDn = normalize.normalize(p[1]);

            boolean cadn  = false;
            boolean subject = false;
            
            if(caDn != null && caDn.length() != 0)                                                               
                cadn = true;
            
            if(p[0] != null && p[0].length() != 0)   // subject DN is not null                       
                subject = true;

            // The subject name joins what is present: subject "cn=host" and normalized CA DN
            // "o=acme, c=US" give "cn=host, o=acme, c=US"; either one alone is used as is; with
            // neither, INVALID_SUBJECT_NAME is thrown.
            if(subject == true && cadn == true) { // Subject DN and CA_DN exist 
                sb = new StringBuffer();
                sb.append(p[0]);
                sb.append(", ");
                sb.append(caDn);                
                
            } else if(subject == true && cadn == false) { //Subject DN exist but not CA_DN                                                   
                sb = new StringBuffer();
                sb.append(p[0]);
           } else if(subject == false && cadn == true) { //Subject DN does not exist but CA_DN                       
               sb = new StringBuffer();
               sb.append(caDn);
           } else {
               throw new PkException(PkNLSConstants.INVALID_SUBJECT_NAME);
           }
           
            
            // Slot 2 must parse as an integer equal to 3; non-numeric text fails with a
            // NumberFormatException.
            int version = new Integer(p[2]).intValue();
            if(version != 3) {
                throw new PkRejectionException(PkNLSConstants.X509_CERT_VERSION_MUST_BE3);
            }

            Integer x509version = CERT_VERSION_3;
            PkAttrs certReqAttrs = new PkAttrs();
            int x509cri = 3;

            // Check the keyUsage
            if (key_usage != null && key_usage.length > 0) {

                // Unknown key usage names throw inside setKeyUsageExt before the key type check
                // below is reached.
                KeyUsageExtension KeyUsageExt = setKeyUsageExt(key_usage);

                // Test if Key Usage extension is correct.
                if (keyUsageWrong(isRsaKey, KeyUsageExt)) {
                    if (!isRsaKey && debug != null)
                        debug.trace( "klmapi", className, "initialCertRequest", "Key usage for DSA should be digitalSignature or nonRepudiation");
                    throw new PkRejectionException(PkNLSConstants.CERT_BAD_KEY_USAGE);
                }

                // Included in the list of Attributes
                certReqAttrs.add("x509.info.extensions.KeyUsage", x509cri,
                                 KeyUsageExt);
            }

            // Extended key usage is independent of key usage; an empty or null list leaves
            // extKeyUsageExt null and adds no extension.
            ExtKeyUsageExtension extKeyUsageExt = null;
            // Extended key usage is read whether or not key_usage is given.
            if(ext_key_usage != null)
                extKeyUsageExt = setextKeyUsageExt(ext_key_usage);

            if (extKeyUsageExt != null)
                certReqAttrs.add("x509.info.extensions.ExtKeyUsage", x509cri,
                             extKeyUsageExt);

            // The x509 version number
            certReqAttrs.add("x509.info.version", x509cri, x509version);

            // Attributes for CMP if it used
            certReqAttrs.add("cert.oper.CMP_VERSION",1, BIG_ONE);

            // The signing algorithm 
            AlgorithmId alg = AlgorithmId.get(signing_algorithm);
            // AlgorithmId.get fails for an unknown name; the name is also stored as text so that
            // later steps can sign with it.
            certReqAttrs.add("x509.info.algorithmID", x509cri, alg);
            certReqAttrs.add("x509.info.algorithmName",2, signing_algorithm);

            // The provider name is read back in getPKCS10CertReq to build and sign the request.
            certReqAttrs.add("cert.oper.PROVIDER",2, PkEeFactory.getProvider());

            // The start- and end times for the certificate.
            Date after = null;
            //setting the attributes for CMP message
            long issuedCertStart = new Long(p[5]).longValue();

            // Slot 5 is parsed back from the decimal string that getAttrs produced from the
            // current time.
            Date notBefore = new Date(issuedCertStart);
            certReqAttrs.add("x509.info.validity.notBefore", x509cri,
                             notBefore);


            after = new Date();

            // notAfter is notBefore plus slot 6: a start of 1,000,000 ms with one day of validity,
            // 86,400,000 ms, gives 87,400,000 ms.
            after.setTime(notBefore.getTime());
            long issuedCertValidity = new Long(p[6]).longValue();
            after.setTime(issuedCertValidity + after.getTime());

            if (debug != null){
            	debug.trace( "klmapi", className, "initialCertRequest", "notAfter " + after);
            }
            certReqAttrs.add("x509.info.validity.notAfter", x509cri,
                             after);

            // The other Attributes that need to be set.
            certReqAttrs.add("x509.info.subject", x509cri,
                             new X500Name(sb.toString()));

            certReqAttrs.add("x509.info.key", x509cri, x509Key);


            // The reference number's bytes in the platform default charset become the sender key
            // identifier.
            if (p[3] != null) {
                certReqAttrs.add("cert.oper.SenderKeyIdentifier",2, new KeyIdentifier(p[3].getBytes()));
            }
            if (p[4] != null)
            {
                certReqAttrs.add("x509.info.init_pwd",2, p[4]);
            }


            // The recipient is always built from the normalized CA DN, even when the subject alone
            // forms the subject name.
            GeneralName certAuthorityId = new GeneralName(new X500Name(caDn));

            certReqAttrs.add("cert.oper.RECIPIENT_DN",2, certAuthorityId);

            // Null when no alternative names were given or all entries are null; the extension is
            // then left out.
            SubjectAlternativeNameExtension subjAltName = createSubjectAltName(subject_alt_names);

            if(subjAltName != null ) {
                certReqAttrs.add("x509.info.extensions.SubjectAlternativeName", x509cri, subjAltName);
            }
            if (debug != null){
            	debug.trace( "klmapi", className, "initialCertRequest","process complete attrs "+ certReqAttrs);
            }
            return certReqAttrs;
        }


        // Set the properties of the KeyUsage extension according to the key_usage argument.
        private KeyUsageExtension setKeyUsageExt(String[] key_usage) throws IOException, PkRejectionException {


            // The loop stops at the first null entry, so names after a null are ignored; each
            // recognized name sets its bit, and any other name rejects the whole request.
            KeyUsageExtension keyUsageExtension = new KeyUsageExtension();
            for (int i = 0; i<key_usage.length && key_usage[i] != null; i++) {
                if (key_usage[i].equalsIgnoreCase("digital_signature"))
                    keyUsageExtension.set("digital_signature",
                                          Boolean.TRUE);
                else if (key_usage[i].equalsIgnoreCase("data_encipherment"))
                    keyUsageExtension.set("data_encipherment",
                                          Boolean.TRUE);                    
                else if (key_usage[i].equalsIgnoreCase("encipher_only"))
                    keyUsageExtension.set("encipher_only",
                                          Boolean.TRUE);
                else if (key_usage[i].equalsIgnoreCase("decipher_only"))
                    keyUsageExtension.set("decipher_only",
                                          Boolean.TRUE);                    
                else if (key_usage[i].equalsIgnoreCase("non_repudiation"))
                    keyUsageExtension.set("non_repudiation",
                                          Boolean.TRUE);
                else if (key_usage[i].equalsIgnoreCase("key_encipherment"))
                    keyUsageExtension.set("key_encipherment",
                                          Boolean.TRUE);
                else if (key_usage[i].equalsIgnoreCase("key_agreement"))
                    keyUsageExtension.set("key_agreement",
                                          Boolean.TRUE);
                else {

                    if (debug != null)
                        debug.trace( "klmapi", className, "setKeyUsageExt", "Key usage " + key_usage[i] + " is not valid");
                    throw new PkRejectionException(PkNLSConstants.CERT_BAD_KEY_USAGE);
                }
            }

            return keyUsageExtension;
        }


        // Set the properties of the ExtKeyUsage extension according to the ext_key_usage argument.
        private ExtKeyUsageExtension setextKeyUsageExt(String[] ext_key_usage) throws IOException, PkRejectionException {

        ExtKeyUsageExtension extKeyUsageExtension=null;
            Vector extKeyUsagelist = new Vector();
            // Each pass either appends or throws, so i always equals the vector's size and add(i,
            // ...) just appends in input order.
            for (int i = 0; i<ext_key_usage.length && ext_key_usage[i] != null; i++) {
                if (ext_key_usage[i].equalsIgnoreCase("ServerAuth_Id"))
                    extKeyUsagelist.add(i, PKIXExtensions.ServerAuth_Id);
                else if (ext_key_usage[i].equalsIgnoreCase("ClientAuth_Id")) 
                    extKeyUsagelist.add(i, PKIXExtensions.ClientAuth_Id);
                else if (ext_key_usage[i].equalsIgnoreCase("CodeSigning_Id")) 
                    extKeyUsagelist.add(i, PKIXExtensions.CodeSigning_Id);
                else if (ext_key_usage[i].equalsIgnoreCase("EmailProtection_Id")) 
                    extKeyUsagelist.add(i, PKIXExtensions.EmailProtection_Id);
                else if (ext_key_usage[i].equalsIgnoreCase("IPSecEndSystem_Id")) 
                    extKeyUsagelist.add(i, PKIXExtensions.IPSecEndSystem_Id);
                else if (ext_key_usage[i].equalsIgnoreCase("IPSecTunnel_Id")) 
                    extKeyUsagelist.add(i, PKIXExtensions.IPSecTunnel_Id);
                else if (ext_key_usage[i].equalsIgnoreCase("IPSecUser_Id")) 
                    extKeyUsagelist.add(i, PKIXExtensions.IPSecUser_Id);
                else if (ext_key_usage[i].equalsIgnoreCase("TimeStamping_Id")) 
                    extKeyUsagelist.add(i, PKIXExtensions.TimeStamping_Id);
                else {
                    if (debug != null)
                        debug.trace( "klmapi", className, "extsetKeyUsageExt", "Key usage " + ext_key_usage[i] + " is not valid");
                    throw new PkRejectionException(PkNLSConstants.CERT_BAD_KEY_USAGE);
                }
            }
            // Don't create the extended key usage extension if the list is empty.
            if(extKeyUsagelist.size()>0)
                extKeyUsageExtension = new ExtKeyUsageExtension(extKeyUsagelist);

            // Null when the array was empty or began with null, which tells initialCertRequest to
            // leave the extension out.
            return extKeyUsageExtension;
        }
        // Test if Key Usage extension is correct. keyUsageExt can not be null!
        private boolean keyUsageWrong(boolean isRsaKey, KeyUsageExtension keyUsageExt) throws Exception {

            // Bits follow the X.509 KeyUsage order, where 0 is digitalSignature, 1 nonRepudiation,
            // 5 keyCertSign and 6 cRLSign; the array is only as long as getBits makes it, hence
            // the length guards below.
            boolean ba[] = keyUsageExt.getBits();
            boolean wrongKeyUsage = false;  // Set default value

            if (isRsaKey) {
                for (int i=0; i<ba.length; i++)
                    if (debug != null)
                        debug.trace( "klmapi", className, "keyUsageWrong", "ba =" + new Boolean(ba[i]));

                // For RSA keys only bits 5 and 6, the certificate and CRL signing bits, count as
                // wrong; setKeyUsageExt never sets them, so for RSA this returns false.
                if (ba.length > 5) {
                    int end = 7;
                    if (ba.length < 7)
                        end = ba.length;

                    for (int i=5; i<end; i++) {
                        wrongKeyUsage = wrongKeyUsage || ba[i];
                    }
                }
            }
            else {
                for (int i=0; i<ba.length; i++)
                    if (debug != null)
                        debug.trace( "klmapi", className, "keyUsageWrong", "ba =" + new Boolean(ba[i]));

                // For any other key every bit from 2 up counts as wrong, so only digital_signature
                // and non_repudiation pass: [digital_signature, key_encipherment] is rejected for
                // a DSA key.
                if (ba.length > 2) {
                    for (int i=2; i<ba.length; i++) {
                        wrongKeyUsage = wrongKeyUsage || ba[i];
                    }
                }
            }

            return wrongKeyUsage;
        }


        // Get the SubjectAltNames, if any
        private SubjectAlternativeNameExtension createSubjectAltName(String[] extval) throws Exception {

            SubjectAlternativeNameExtension subjectAlternativeNameExt = null;

            // Positions in extval decide the name type; each one is read only when the array is
            // long enough and the entry is non-null, and entries past index 3 are ignored.
            if(extval != null) {
                boolean thereisSubjectAltName = false;

                GeneralNames gms = new GeneralNames();
                int numOfsubjAltNames = extval.length;

                // get the email
                if(extval[0] != null) {
                    thereisSubjectAltName = true;
                    RFC822Name certEmailAddr = new RFC822Name(extval[0]);
                    gms.addElement(certEmailAddr);

                }

                // get the hostname
                if(numOfsubjAltNames>1 && extval[1] != null) {
                    thereisSubjectAltName = true;
                    DNSName certHostName = new DNSName(extval[1]);
                    gms.addElement(certHostName);

                }

                // get the URI
                if(numOfsubjAltNames>2 && extval[2] != null) {
                    thereisSubjectAltName = true;
                    URIName certUri = new URIName(extval[2]);
                    gms.addElement(certUri);
                }

                // get the IP address
                if(numOfsubjAltNames>3 && extval[3] != null) {
                    thereisSubjectAltName = true;
                    // The IP address is turned into four raw bytes, so only the IPv4 form is
                    // accepted here.
                    IPAddressName certIpAddress = new IPAddressName(getIPAddress(extval[3]));
                    gms.addElement(certIpAddress);
                }

                if(thereisSubjectAltName) {
                    subjectAlternativeNameExt = new SubjectAlternativeNameExtension(gms);
                }

            }
            return subjectAlternativeNameExt;

        }

        // Converts a dotted IPv4 address into its four bytes
        private byte[] getIPAddress(String IP) {
            byte[] tmp = null;
            // Expects four dot-separated decimal parts; fewer than four parts throws
            // ArrayIndexOutOfBoundsException and any parts past the fourth are ignored.
            String[] IParr = PkString.split(IP, ".");
            tmp = new byte[4];
            tmp[0]= (new Integer(IParr[0])).byteValue();
            tmp[1]= (new Integer(IParr[1])).byteValue();
            tmp[2]= (new Integer(IParr[2])).byteValue();
            tmp[3]= (new Integer(IParr[3])).byteValue();
            return tmp;
        }
    }

    //-------------CertRequestImpl

    private final static class CertRequestImpl implements PkEeCertReqTransaction {

        // ----------Standard Utility Constants

        private static KMSDebug debug = KMSDebug.getInstance();
        /**
         * Identity string of this transaction, used to tag trace output.
         */
        private final String className = this.toString();

        // ----------Instance Variables

        // Reference to the PkEe class
        private PkEe ee;
        /**
         * Both constructors set this to false, so getSignedCert and getCertificateChain return
         * null and storeNewEntry rejects its call while it stays false.
         */
        private boolean eeRun = true;

        // ---------Construction

        CertRequestImpl(int keySize, String subject, int validity, String keyTypeV3,
                String signature_algorithm, boolean kidform, List<String> subject_alt_names, List<String> key_usage,
                List<String> extended_key_usage, String iafile, String password, String caDn) throws PkException {


            // Null is turned into an empty string so that the length checks below cannot throw.
            if(caDn == null) 
                caDn = new String(""); 
            
            if(subject == null)            
                subject = new String(""); 

            // Rejects only when both are empty; either one alone is enough to form a subject name.
            if(caDn.length()==0 && subject.length()==0) { 
                if (debug != null) 
                    debug.trace( "server", className, "CertRequestImpl", "BOTH subject and domain name cannot be null or empty string.");
                throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);        
            } 
        	
            // Set before any setter runs, so a transaction that fails validation never reports a
            // finished run.
            eeRun = false;
            ee = new PkEe();

            // Key type comes first because setKeySize and setSignatureAlgorithm validate against
            // it; any PkRejectionException from the setters aborts construction.
            ee.setKeyType(keyTypeV3);
            ee.setKeySize(keySize);
            ee.setSignatureAlgorithm(signature_algorithm);
            ee.setSubject(subject);
            ee.setValidity(validity);
            ee.setkIdform(kidform);
            ee.setSubjectAltNames(subject_alt_names);
            ee.setKeyUsage(key_usage);
            ee.setExtKeyUsage(extended_key_usage);
            ee.setIafile(iafile);
            ee.setRevoPwd(password);
            // An empty caDn falls back to the factory default here, so the request may still carry
            // a CA DN when the caller gave none.
            ee.setCa_Dn(caDn);
            ee.setCaPort(PkEeCertReqFactory.caPort);
            ee.setCaDn(PkEeCertReqFactory.caDn);

        }
        
        
        CertRequestImpl(int keySize, String subject, int validity, String keyTypeV3,
                String signature_algorithm, boolean kidform, List<String> subject_alt_names, List<String> key_usage,
                List<String> extended_key_usage, String iafile, String password, String caDn,KeyPair mykeyPair) throws PkException {

        	// Same setup as the other constructor without the empty subject and CA DN check; the
        	// supplied key pair is installed before the CA settings.
        	eeRun = false;
            ee = new PkEe();

            ee.setKeyType(keyTypeV3);
            ee.setKeySize(keySize);
            ee.setSignatureAlgorithm(signature_algorithm);
            ee.setSubject(subject);
            ee.setValidity(validity);
            ee.setkIdform(kidform);
            ee.setSubjectAltNames(subject_alt_names);
            ee.setKeyUsage(key_usage);
            ee.setExtKeyUsage(extended_key_usage);
            ee.setIafile(iafile);
            ee.setRevoPwd(password);
            // With a non-null pair, getAttrs uses these keys and no new ones are generated.
            ee.setKeyPair(mykeyPair);
            ee.setCa_Dn(caDn);
            ee.setCaPort(PkEeCertReqFactory.caPort);
            ee.setCaDn(PkEeCertReqFactory.caDn);
          
        }
        
        
        public void setKeyType(String keyType) {
            // Changing the key type after construction does not re-check the stored key size or
            // signature algorithm against it.
            ee.setKeyType(keyType);
        }
        
        
        public void setKeySize(int keySize) throws PkException {
            // Validated against whatever key type is set now, not the one used at construction.
            ee.setKeySize(keySize);
        }


        public void setValidity(int numValidDays) throws PkException {
            // Same positive-days rule as at construction.
            ee.setValidity(numValidDays);
        }



        public void setSubjectKeyIdShort(boolean shortForm) {
           // Takes effect the next time getPKCS10CertReq rebuilds the attributes.
           ee.setkIdform(shortForm);
         }

        // Replace the current list of subject alt names
        public void setSubjectAltNames(List<String> subjectAltNames) {
           // Unlike the constructor path, an empty or null list clears the names held so far.
           ee.setSubjectAltNamesClear(subjectAltNames);
        }

        // Add to the current list of key usage
        public void addKeyUsage(List<String> keyUsage){
          // Merges without duplicates; unknown names are rejected only when the request is built.
          ee.addKeyUsage(keyUsage);
        }


        // Add to the current list of extended key usage
        public void addExtKeyUsage(List<String> extKeyUsage){
           // Merges without duplicates, as addKeyUsage does.
           ee.addExtKeyUsage(extKeyUsage);
        }

        // No action is performed.
        public void actionRequest() throws PkException {

        		
        }

        @Override
        public PrivateKey getPrivateKey(){
        	
        	// Returns whatever PkEe holds: the supplied private key, or null until
        	// getPKCS10CertReq has generated one.
        	if (eeRun == false) {
	        	if (ee.getPriKey() == null) { 		
	        		return null;
	        	} else {
	        		return ee.getPriKey();
	        	}
        	} else {
        		return ee.getPriKey();
        	}
        }

        @Override
        public PublicKey getPublicKey(){
        	
        	// Null until a pair was supplied or getPKCS10CertReq generated one; with generated
        	// keys it changes on every call of getPKCS10CertReq.
        	if (eeRun == false) {
	        	if (ee.getPubKey() == null) { 		
	        		return null;
	        	} else {
	        		return ee.getPubKey();
	        	}
        	} else {
        		return ee.getPubKey();
        	}
        }
        
        public KeyPair getKeyPair(){
        	
        	if (eeRun == false) {
	        	// Non-null only when a pair was supplied to the constructor, since generated keys
	        	// are not stored as a KeyPair.
	        	if (ee.getKeyPair() == null) { 		
	        		return null;
	        	} else {
	        		return ee.getKeyPair();
	        	}
        	} else {
        		return ee.getKeyPair();
        	}
        }


        public X509Certificate getSignedCert(){
        	
        	// The signed certificate is offered only when eeRun is true.
        	if (eeRun == true) {
	        	return ee.getSignedCert();
        	} else {
        		return null;
        	}

        }

        public X509Certificate[] getCertificateChain() {
        	
        	// Follows the same eeRun rule as getSignedCert.
        	if (eeRun == true) {
	        	return ee.getCertificateChain();
        	} else {
        		return null;
        	}
        }

        
        public void storeNewEntry (String alias, String keyPassword) throws PkException {
        	

        	
        	// Loads or creates the configured keystore before writing the entry, as storeEntry
        	// needs kstore.
        	if (eeRun == true) {
                ee.keyStore(keyStoreType,keystoreFilename,keystorePwd);
                ee.storeEntry(alias,keyPassword);
       
            } else {
                // With no signed certificate there is nothing to store, so the call is rejected
                // with EE_MISSING_CERTIFICATE.
                if (debug != null)
                    debug.trace( "klmapi", className, "storeNewEntry", "Signed certificate not created");
                throw new PkRejectionException(PkNLSConstants.EE_MISSING_CERTIFICATE);
                
            }
        }
      
        

        @Override
        public byte[] getPKCS10CertReq() throws PkRejectionException {

            byte pEnc[] = null;
            CertificationRequest cr = null;
            X500Name certSubject = null;

            try {
                // Builds fresh attributes, which generates a new key pair on each call when none
                // was supplied, so two calls yield requests for different keys.
                PkAttrs attributes = ee.getAttributes();
    
                // Extract the necessary information
                certSubject = (X500Name) attributes.get("x509.info.subject").getValue();

                PublicKey publicKeyV = (PublicKey) attributes.get("x509.info.key").getValue();
              
                String providerName = (String) attributes.get("cert.oper.PROVIDER").getValue();
    
                CertificateExtensions certExts = new CertificateExtensions();
                // Only the four extensions known to this class are copied into the request; other
                // attributes such as validity and the init password stay out of the PKCS#10 data.
                if (attributes.has("x509.info.extensions.KeyUsage")) {
                    certExts.set("x509.info.extensions.KeyUsage",
                                        (KeyUsageExtension) attributes.get("x509.info.extensions.KeyUsage").getValue());
                }
                   
                if (attributes.has("x509.info.extensions.ExtKeyUsage")) {
                    certExts.set("x509.info.extensions.ExtKeyUsage",
                                        (ExtKeyUsageExtension) attributes.get("x509.info.extensions.ExtKeyUsage").getValue());
                }
                if (attributes.has("x509.info.extensions.SubjectAlternativeName")) {
                    certExts.set("x509.info.extensions.SubjectAlternativeName",
                                        (SubjectAlternativeNameExtension) attributes.get("x509.info.extensions.SubjectAlternativeName").getValue());
                }
                if (attributes.has("x509.info.extensions.SubjectKeyIdentifier")) {
                    certExts.set("x509.info.extensions.SubjectKeyIdentifier",
                                        (SubjectKeyIdentifierExtension) attributes.get("x509.info.extensions.SubjectKeyIdentifier").getValue());
                }
    
                DerOutputStream extensionsOS = new DerOutputStream();
    
                // Encoding first shows whether any extension exists; the extension request
                // attribute is added only when the encoding is non-empty.
                certExts.encode(extensionsOS, true);
                PKCSAttributes attrs = null;
                // With no extensions attrs stays null and the request carries no attributes.
                if (extensionsOS.size() > 0) {
                    PKCSAttribute extensions = new PKCSAttribute(PKCSOID.EXTENSION_REQUEST_OID, certExts);
                    attrs = new PKCSAttributes(new PKCSAttribute[] { extensions});
                }


                CertificationRequestInfo certRequestInfo =
                    new CertificationRequestInfo(certSubject, publicKeyV, attrs,providerName);
    
    
                // Signs with the private key and algorithm held by PkEe, which pair with the
                // public key placed in the attributes by the same getAttributes call.
                cr = new CertificationRequest(certRequestInfo, ee.getPriKey(), ee.getSignatureAlgorithm(), providerName);
                pEnc = cr.encode();
            }
            catch (IOException ioe) {
                // Each failure is reported as CREATE_PKCS10_FROM_CERTREQ_FAILED with its cause,
                // while rejections from getAttributes pass through unchanged.
                if (debug != null) {
                    debug.trace( "klmapi", className, "getPKCS10CertReq", ioe);
                }
                 throw new PkRejectionException(PkNLSConstants.CREATE_PKCS10_FROM_CERTREQ_FAILED, ioe);
            }
            catch (java.security.cert.CertificateException ee) {
                if (debug != null) {
                    debug.trace( "klmapi", className, "getPKCS10CertReq", ee);
                }
                 throw new PkRejectionException(PkNLSConstants.CREATE_PKCS10_FROM_CERTREQ_FAILED, ee);
            }
            catch (com.ibm.security.pkcsutil.PKCSException pe) {
                if (debug != null) {
                    debug.trace( "klmapi", className, "getPKCS10CertReq", pe);
                }
                 throw new PkRejectionException(PkNLSConstants.CREATE_PKCS10_FROM_CERTREQ_FAILED, pe);
            }
            catch (NoSuchAlgorithmException nsae) {
                if (debug != null) {
                    debug.trace( "klmapi", className, "getPKCS10CertReq", nsae);
                }
                 throw new PkRejectionException(PkNLSConstants.CREATE_PKCS10_FROM_CERTREQ_FAILED, nsae);
            }
            // The DER-encoded request, ready to send to a CA.
            return pEnc;
        }

        
    }
    
}
