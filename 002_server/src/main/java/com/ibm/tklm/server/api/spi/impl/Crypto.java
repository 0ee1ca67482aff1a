/*
 * Picks a JCA provider name and uses it for key generation, hashing, key wrapping, signing checks
 * and key encoding. Each constructor reads the "fips" setting; "ON" selects IBMJCEFIPS and
 * registers it, otherwise the key store type chooses IBMJCE4758, IBMJCECCA or IBMJCE. Every later
 * operation passes the stored providerName to the JCA getInstance calls, so the constructor must
 * run first and fixes the provider for the object's lifetime. A nested holder caches one Crypto
 * built from the fips setting alone so that static callers can ask for its provider name.
 * Symmetric key generation on IBMJCECCA additionally consults a configuration flag to decide
 * whether to pass a hardware parameter spec.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.crypto.fips.provider.IBMJCEFIPS;
import com.ibm.security.pkcs12.CertBag;
import com.ibm.security.pkcs12.PKCS12PFX;
import com.ibm.security.pkcs12.SafeBag;
import com.ibm.security.pkcs12.ShroudedKeyBag;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcsutil.PKCSAttribute;
import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.kmip.enums.AlgorithmType;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class Crypto {	
	/**
	 * JCA provider name given to every getInstance call in this class; set once by the constructor
	 * and read through getProviderName.
	 */
	private String providerName = null;
	private KMSDebug debug = KMSDebug.getInstance();
	private String className = Crypto.class.getName();
	/**
	 * Signature algorithm used in place of the bare "EC" key algorithm name, which verifyKeyPair
	 * cannot pass to Signature directly.
	 */
	private static String SHA1_ECDSA = "SHA1WithECDSA";
	
	/**
	 * Lazily holds one Crypto built with the no-argument constructor, so its provider reflects
	 * only the fips setting and ignores any key store.
	 */
	private static class CryptoSingeton {
		private Crypto crypto = null;
		private KMSDebug debug = KMSDebug.getInstance();
		private String className = CryptoSingeton.class.getName();
		
		public Crypto getCrypto() throws KLMException {
			debug.entry("klmapi", className, "getCrypto()");
			// If construction throws, crypto stays null and the next call tries again, re-reading
			// the fips setting.
			if (null == crypto) {
				crypto = new Crypto();
			}
			debug.exit("klmapi", className, "getCrypto()");
			return crypto;
		}
		
		public String getStaticProviderName() {
			debug.entry("klmapi", className, "getStaticProviderName()");
			try {
				String providerName = this.getCrypto().getProviderName();
				debug.exit("klmapi", className, "getStaticProviderName()");
				debug.trace("klmapi", className, "getStaticProviderName() result provider is", providerName);
				return providerName;
			} catch (Exception e) {
				debug.trace("klmapi", className, "getStaticProviderName()", e);
				debug.exit("klmapi", className, "getStaticProviderName()");
				return "IBMJCE";
			}
		}
	}
	
	/**
	 * Created when the class initializes; the Crypto inside it is only built on the first
	 * getStaticProviderName call.
	 */
	private static CryptoSingeton crypto = new CryptoSingeton();
	
	public static String getStaticProviderName() {
		return crypto.getStaticProviderName();
	}

    /**
     * Chooses IBMJCEFIPS when the fips setting is "ON" in any letter case, otherwise IBMJCE,
     * without looking at any key store.
     */
    public Crypto() throws KLMException {
	debug.entry("klmapi", className, "Crypto()");
	ConfigServiceImpl cs = new ConfigServiceImpl();
	String fipsString = null;
	try {
		fipsString  = (String)cs.getAttributeValue("fips");
	    debug.trace("klmapi", className, "Crypto(String)", "FIPSString=" + fipsString);	
	} catch (KLMException e) {
		// An unreadable setting leaves fipsString null, which is treated the same as FIPS being
		// off.
		debug.trace("klmapi", className, "Crypto()", e);
	}
	if ((null != fipsString) && (0 == fipsString.compareToIgnoreCase("ON") ))
	{
        providerName = "IBMJCEFIPS";
		debug.trace("klmapi", className, "Crypto()", "use crypto provider " + providerName);
        // Security.addProvider returns -1 and adds nothing when a provider of that name is already
        // installed, so repeated construction does not register duplicates.
        Security.addProvider(new IBMJCEFIPS());
	}
	else {
		providerName = "IBMJCE";
    	debug.trace("klmapi", className, "Crypto()", "use crypto provider " +
			providerName);
	}
	debug.exit("klmapi", className, "Crypto()");
    }

    /**
     * Same FIPS rule, but when FIPS is off the provider comes from the type of the key store
     * looked up by this name.
     */
    public Crypto(String keyStoreName) throws KLMException {
	debug.entry("klmapi", className, "Crypto(String)");
	ConfigServiceImpl cs = new ConfigServiceImpl();
    	String fipsString = null;
    	try {
		fipsString  = (String)cs.getAttributeValue("fips");
    	} catch (KLMException e) {
		debug.trace("klmapi", className, "Crypto(KLMKeyStore)", e);
    	}
	if ((null != fipsString) && (0 == fipsString.compareToIgnoreCase("ON") ))
	{
        providerName = "IBMJCEFIPS";
        Security.addProvider(new IBMJCEFIPS());
		debug.trace("klmapi", className, "Crypto()", "use crypto provider " +
			providerName);
	}
	else {
		try {
			// A KLMException from the lookup falls into the catch below and selects IBMJCE, so an
			// unknown name still yields a usable object.
			KLMKeyStore keyStore = APIUtil.getDataStore().lookupKeyStore(keyStoreName);
			String type = keyStore.getKeyStoreType();
			debug.trace("klmapi", className, "Crypto(String)", "Get key store type = " + type);
	
			// Type matching ignores case, so "jce4758ks" also selects IBMJCE4758; any type not
			// listed here falls through to IBMJCE.
			if ((0 == type.compareToIgnoreCase("JCE4758KS"))
				|| (0 == type.compareToIgnoreCase("JCE4758RACFKS"))) {
				providerName = "IBMJCE4758";
				debug.trace("klmapi", className, "Crypto(String)", "use crypto provider "
					+ providerName);
			}
			else if ((0 == type.compareToIgnoreCase("JCECCAKS"))
				|| (0 == type.compareToIgnoreCase("JCECCARACFKS"))) {
				providerName = "IBMJCECCA";
				debug.trace("klmapi", className, "Crypto(String)", "use crypto provider " +
				providerName);
			}
			else {
				providerName = "IBMJCE";
				debug.trace("klmapi", className, "Crypto(String)", "use crypto provider " +
				providerName);
			}
		} catch (KLMException e) {
			debug.trace("klmapi", className, "Crypto(KLMKeyStore)", e);
			providerName = "IBMJCE";
			debug.trace("klmapi", className, "Crypto(String)", "use crypto provider " +
			providerName);
		}
	}
	debug.exit("klmapi", className, "Crypto(String)");
    }

    // For keystores known only by settings (the migration's file keystores): the provider
    // Crypto(KLMKeyStore) picks for them.
    public Crypto(KLMKeyStore keyStore, java.util.Properties config) {
	providerName = "IBMJCE";
    }

    // The key's size in bits: RSA modulus, DSA prime or EC field size, else the encoded length
    public static int keySize(Key key) {
	if (key instanceof java.security.interfaces.RSAKey) {
	    return ((java.security.interfaces.RSAKey) key).getModulus().bitLength();
	} else if (key instanceof java.security.interfaces.DSAKey) {
	    return ((java.security.interfaces.DSAKey) key).getParams().getP().bitLength();
	} else if (key instanceof java.security.interfaces.ECKey) {
	    return ((java.security.interfaces.ECKey) key).getParams().getCurve().getField().getFieldSize();
	}
	return key.getEncoded().length * 8;
    }

    /**
     * Same rules as the name-based constructor, minus the lookup; with FIPS off, keyStore and its
     * type must be non-null or a NullPointerException escapes.
     */
    public Crypto(KLMKeyStore keyStore) throws KLMException {
	debug.entry("klmapi", className, "Crypto(KLMKeyStore)");
	ConfigServiceImpl cs = new ConfigServiceImpl();
    	String fipsString = null;
    	try {
		fipsString  = (String)cs.getAttributeValue("fips");
	    debug.trace("klmapi", className, "Crypto(KLMKeyStore)", "FIPSString=" + fipsString);		
    	} catch (KLMException e) {
		debug.trace("klmapi", className, "Crypto(KLMKeyStore)", e);
    	}
	if ((null != fipsString) && (0 == fipsString.compareToIgnoreCase("ON") ))
	{
        providerName = "IBMJCEFIPS";
        Security.addProvider(new IBMJCEFIPS());
		debug.trace("klmapi", className, "Crypto(KLMKeyStore)", "use crypto provider " +
			providerName);
	}
	else {
		String type = keyStore.getKeyStoreType();
		debug.trace("klmapi", className, "Crypto(KLMKeyStore)", "Get key store type = " + type);
	
		if ((0 == type.compareToIgnoreCase("JCE4758KS"))
			|| (0 == type.compareToIgnoreCase("JCE4758RACFKS"))) {
			providerName = "IBMJCE4758";
			debug.trace("klmapi", className, "Crypto(KLMKeyStore)", "use crypto provider "
				+ providerName);
		}
		else if ((0 == type.compareToIgnoreCase("JCECCAKS"))
			|| (0 == type.compareToIgnoreCase("JCECCARACFKS"))) {
			providerName = "IBMJCECCA";
			debug.trace("klmapi", className, "Crypto(KLMKeyStore)", "use crypto provider " +
				providerName);
		}
		else {
			providerName = "IBMJCE";
			debug.trace("klmapi", className, "Crypto(KLMKeyStore)", "use crypto provider " +
				providerName);
		}
    }
	debug.exit("klmapi", className, "Crypto(KLMKeyStore)");
    }

    public String getProviderName() {
	return providerName;
    }

    /**
     * Returns the SHA256 digest of the key's encoded form, or null if the digest cannot be created
     * or the key encoding fails; callers must check for null.
     */
    public byte[] calculateHashValue(Key key) {
	debug.entry("klmapi", className, "claculateHashValue");
	byte[] hashValue = null;
	try {
	    MessageDigest digest = 
		MessageDigest.getInstance("SHA256", providerName);
	    byte[] encodedKey = key.getEncoded();
	    hashValue = digest.digest(encodedKey);
	} catch (Exception e) {
	    debug.trace("klmapi", className, "claculateHashValue", e);
	}
	debug.exit("klmapi", className, "claculateHashValue");
	return hashValue;
    }

    /**
     * Builds numberKeys keys with one KeyGenerator; keysize -1 means "use the algorithm's
     * default", which exists only for DES and DESede.
     */
    public SecretKey[] generateSecretKeys(String algorithm, int keysize, 
	    int numberKeys) throws KLMException {
	debug.trace("klmapi", className, "generateSecretKeys", "key alg = " + algorithm + ", keysize = " + keysize + ", num of keys = " + numberKeys);

	// Allocated outside the try, so a negative numberKeys throws NegativeArraySizeException
	// unwrapped, while zero returns an empty array.
	SecretKey[] keys = new SecretKey[numberKeys];
	
	KeyGenerator keyGenerator = null;
	try {
		// Map the KMIP TripleDES name to the JCE algorithm name
		if( (AlgorithmType.TRIPLE_DES.name()).equals(algorithm) ) {
			algorithm = "DESede";
		}
		
	    // Must follow the TripleDES mapping above, since the provider only knows the JCE name
	    // DESede.
	    keyGenerator = KeyGenerator.getInstance(algorithm, providerName);
	    if (keysize != -1) {
	    	// checkCCAFlag is reached only for IBMJCECCA because of the short-circuit, so other
	    	// providers never read the configuration file.
	    	if ((providerName.compareToIgnoreCase("IBMJCECCA")==0) && checkCCAFlag()) {
			//Use CCA hardware
			debug.trace("klmapi", className, "generateSecretKeys()", "Generate a symmetric key in the CKDS 1.");

			//Also generate a symmetric key in the CKDS.
			Class c = null;
			// The hardware parameter class is loaded by name at run time, so this class links
			// without it; if it is absent, the ClassNotFoundException is wrapped below.
			c = Class.forName("com.ibm.crypto.hdwrCCA.provider.CCAAlgorithmParameterSpec");
			// The integer is the requested key size; the byte argument is passed as it stands to
			// the provider's spec constructor.
			Object[] args = new Object[] {
				keysize, Byte.valueOf((byte) 0) };
			java.lang.reflect.Constructor cc;
			cc = c.getConstructor(new Class[] {
				Integer.TYPE, Byte.TYPE});
			AlgorithmParameterSpec apd =  (AlgorithmParameterSpec) cc
				.newInstance(args);

			keyGenerator.init(apd,null);

		} else {
			keyGenerator.init(keysize);
		}
	    }
	    else if ("DES".equalsIgnoreCase(algorithm)) {
	    	if ((providerName.compareToIgnoreCase("IBMJCECCA")==0) && checkCCAFlag()) {
			//Use CCA hardware
			debug.trace("klmapi", className, "generateSecretKeys()", "Generate a symmetric key in the CKDS 2.");

			//Also generate a symmetric key in the CKDS.
			Class c = null;
			c = Class.forName("com.ibm.crypto.hdwrCCA.provider.CCAAlgorithmParameterSpec");
			Object[] args = new Object[] {
				56, Byte.valueOf((byte) 0) };
			java.lang.reflect.Constructor cc;
			cc = c.getConstructor(new Class[] {
				Integer.TYPE, Byte.TYPE});
			AlgorithmParameterSpec apd =  (AlgorithmParameterSpec) cc
				.newInstance(args);

			keyGenerator.init(apd,null);	
		} else {
			keyGenerator.init(56);
		}
	    }
	    else if ("DESede".equalsIgnoreCase(algorithm)) {
	    	if ((providerName.compareToIgnoreCase("IBMJCECCA")==0) && checkCCAFlag()) {
			//Use CCA hardware
			debug.trace("klmapi", className, "generateSecretKeys()", "Generate a symmetric key in the CKDS 3.");

			//Also generate a symmetric key in the CKDS.
			Class c = null;
			c = Class.forName("com.ibm.crypto.hdwrCCA.provider.CCAAlgorithmParameterSpec");
			Object[] args = new Object[] {
				168, Byte.valueOf((byte) 0) };
			java.lang.reflect.Constructor cc;
			cc = c.getConstructor(new Class[] {
				Integer.TYPE, Byte.TYPE});
			AlgorithmParameterSpec apd =  (AlgorithmParameterSpec) cc
				.newInstance(args);

			keyGenerator.init(apd,null);		
		} else {
			keyGenerator.init(168);
		}
	    }
	    else {
		// Thrown inside the try, so the caller sees it as KLMException CTGKM0597E with this
		// message as the cause.
		Exception e = 
		    new Exception("Please provide -keysize for secret key generation");
		throw e;
	    }

	    for (int ii = 0; ii < numberKeys; ii++) {
		SecretKey key = keyGenerator.generateKey();
		keys[ii] = key;
	    }
	} catch (Exception e) {
		debug.trace("klmapi", className, "generateSecretKeys", e);
		throw new KLMException("CTGKM0597E", e);
	}
	return keys;
    }

    /**
     * Wraps secretKey under publicKey, using the public key's algorithm name, for example "RSA",
     * as the cipher transformation with the provider's default mode and padding.
     */
    public byte[] encryptKey(PublicKey publicKey, SecretKey secretKey) 
	    throws KLMException {
	debug.entry("klmapi", className, "encryptKey");
	byte[] encryptedKey = { 0 };
	String algorithm = publicKey.getAlgorithm();
	try {
	    Cipher cipher = null;
	    // A null providerName lets the JCA search all installed providers in preference order.
	    if (providerName == null) {
			cipher = Cipher.getInstance(algorithm);
	    }
	    else {
		cipher = Cipher.getInstance(algorithm, providerName);
	    }
	    cipher.init(Cipher.WRAP_MODE, publicKey);
	    encryptedKey = cipher.wrap(secretKey);
	} catch (Exception e) {
	    // The cause is only traced; the thrown KLMException carries just the message code.
	    debug.trace("klmapi", className, "encryptKey", e);
	    throw new KLMException("CTGKM0421E");
	}
	debug.exit("klmapi", className, "encryptKey");
	return encryptedKey;
    }

    /**
     * Returns the key's own encoding, which for these JCA private key types is PKCS#8; other key
     * types are rejected rather than encoded.
     */
    public byte[] producePKCS8Bytes(PrivateKey privateKey) 
	    throws InvalidKeyException {
	byte[] encodedBytes = null;
	if ( privateKey instanceof RSAPrivateKey) {
		encodedBytes = ((RSAPrivateKey)privateKey).getEncoded();
    } else if (privateKey instanceof DSAPrivateKey) {
    	encodedBytes = ((DSAPrivateKey)privateKey).getEncoded(); 
    } else if (privateKey instanceof ECPrivateKey) {
    	encodedBytes = ((ECPrivateKey)privateKey).getEncoded(); 
	} else {
		throw new InvalidKeyException(
			"unexpected key type..." + privateKey.getClass().getCanonicalName());
    }
	return encodedBytes;
    }

	/**
	 * Returns the X.509 encoding of a public key.
	 */

	public byte[] produceX509Bytes(PublicKey publicKey)
			throws InvalidKeyException {

		byte[] encodedBytes = null;
		if (publicKey instanceof RSAPublicKey) {
			encodedBytes = ((RSAPublicKey) publicKey).getEncoded();
		} else if (publicKey instanceof DSAPublicKey) {
			encodedBytes = ((DSAPublicKey) publicKey).getEncoded();
		} else if (publicKey instanceof ECPublicKey) {
			encodedBytes = ((ECPublicKey) publicKey).getEncoded();
		} else {
			// Only RSA, DSA and EC public keys are accepted; any other type is reported with its
			// class name.
			throw new InvalidKeyException("unexpected key type..."
					+ publicKey.getClass().getCanonicalName());
		}
		return encodedBytes;
	}
    
    
    /*
     * ASN1 rules for encoding PKCS1 private key.
     */
    
    public byte[] producePKCS1Bytes(PrivateKey privateKey)
							throws InvalidKeyException {
		// PKCS#1 covers RSA only, so DSA and EC keys are rejected here.
		if ( !(privateKey instanceof RSAPrivateKey) ) {
			throw new InvalidKeyException("only handle RSAPrivateKey");
		}
		DerOutputStream out = new DerOutputStream();
		DerValue[] result = null;
		// A CRT key yields the full nine-field RSAPrivateKey sequence: version, n, e, d, p, q, d
		// mod (p-1), d mod (q-1) and the CRT coefficient.
		if ( privateKey instanceof RSAPrivateCrtKey) {
			RSAPrivateCrtKey rsaKey = (RSAPrivateCrtKey)privateKey;
			result = new DerValue[9];
			// BigInteger.toByteArray is two's complement, so a value with its top bit set gains a
			// leading zero byte. For example, a 2048-bit modulus becomes 257 bytes, which keeps
			// the DER INTEGER positive.
			result[0] = new DerValue(DerValue.tag_Integer,
				BigInteger.ZERO.toByteArray()); // we just need to set version 0
			result[1] = new DerValue(DerValue.tag_Integer,
				rsaKey.getModulus().toByteArray());
			result[2] = new DerValue(DerValue.tag_Integer,
				rsaKey.getPublicExponent().toByteArray());
			result[3] = new DerValue(DerValue.tag_Integer,
				rsaKey.getPrivateExponent().toByteArray());
			result[4] = new DerValue(DerValue.tag_Integer,
				rsaKey.getPrimeP().toByteArray());
			result[5] = new DerValue(DerValue.tag_Integer,
				rsaKey.getPrimeQ().toByteArray());
			result[6] = new DerValue(DerValue.tag_Integer,
				rsaKey.getPrimeExponentP().toByteArray());
			result[7] = new DerValue(DerValue.tag_Integer,
				rsaKey.getPrimeExponentQ().toByteArray());
			result[8] = new DerValue(DerValue.tag_Integer,
				rsaKey.getCrtCoefficient().toByteArray());
		} else {
			// Without CRT values, only version, modulus and private exponent are written, which
			// gives a three-element sequence rather than the full nine.
			RSAPrivateKey rsaKey = (RSAPrivateKey)privateKey;
			result = new DerValue [3];
			result[0] = new DerValue(DerValue.tag_Integer,
				BigInteger.ZERO.toByteArray()); // we just need to set version 0
			result[1] = new DerValue(DerValue.tag_Integer,
				rsaKey.getModulus().toByteArray());
			result[2] = new DerValue(DerValue.tag_Integer,
				rsaKey.getPrivateExponent().toByteArray());
		}
		try {
			out.putSequence(result);
		} catch (IOException e) {
			throw new InvalidKeyException(e);
		}
		return out.toByteArray();
    }

    /**
     * Encodes the RSAPublicKey sequence of modulus and public exponent. For example, exponent
     * 65537 encodes as the three bytes 01 00 01.
     */
    public byte[] producePKCS1Bytes(PublicKey publicKey) 
	    throws InvalidKeyException {

	if ( !(publicKey instanceof RSAPublicKey) ) {
	    throw new InvalidKeyException("only handle RSAPublicKey");
	}
	DerOutputStream out = new DerOutputStream();

	RSAPublicKey rsaKey = (RSAPublicKey) publicKey;
	DerValue[] result = new DerValue[2];
	result[0] = new DerValue(DerValue.tag_Integer,
	    rsaKey.getModulus().toByteArray());
	result[1] = new DerValue(DerValue.tag_Integer,
	    rsaKey.getPublicExponent().toByteArray());

	try {
	    out.putSequence(result);
	} catch (IOException e) {
	    throw new InvalidKeyException(e);
	}

	return out.toByteArray();
    }

    /**
     * Builds a PKCS#12 blob holding the password-encrypted private key and the certificate chain,
     * protected by a MAC under the same password.
     */
    public byte[] pkcs12Encode(PrivateKey privateKey, X509Certificate[] x509chain,
	    String alias, char[] pass) throws KLMException {
	debug.entry("klmapi", className, "pkcs12Encode");
	byte[] pkcs12Bytes = null;
	try {
	    PKCS12PFX pfx = new PKCS12PFX();
	    // The chain's first entry must hold the matching public key; an empty chain throws an
	    // index error, which surfaces as CTGKM0422E.
	    byte[] publicKeyEncoded = x509chain[0].getPublicKey().getEncoded();
	    MessageDigest digest = null;
	     // Only IBMJCE and IBMJCEFIPS are handled here; hardware providers reach the CTGKM0441E
	     // throw.
	     if(providerName.equalsIgnoreCase("IBMJCE"))
    	 {
	    	digest = MessageDigest.getInstance("SHA1", "IBMJCE");
	    	digest.update(publicKeyEncoded);
    	 } else if(providerName.equalsIgnoreCase("IBMJCEFIPS")) {    		   
                digest = MessageDigest.getInstance("SHA1", "IBMJCEFIPS");
                digest.update(publicKeyEncoded);	
	}else {
          		//Non-supported providers
		throw new KLMException("CTGKM0441E");
	}
	    byte[] keyId = digest.digest();
	    String friendlyName = alias;
	    // The SHA-1 key ID is attached to the key bag and to every certificate bag, together with
	    // the same friendly name, linking the key to its certificates.
	    PKCSAttribute lkid = new PKCSAttribute(PKCSOID.LOCAL_KEY_ID_OID, keyId);
	    PKCSAttribute[] valuesKeyAttr = new PKCSAttribute[]
		{ lkid };
	    PKCSAttributes attributesKey =
		new PKCSAttributes(valuesKeyAttr).addAttribute(
		    new PKCSAttribute(PKCSOID.FRIENDLY_NAME_OID,friendlyName));

            ShroudedKeyBag skb = null;
    	    debug.trace("klmapi", className, "pkcs12Encode", "use 3key triple des");
    	
    	    	// The key is encrypted with SHA and 3-key triple DES under pass, using the same
    	    	// provider choice as the digest above.
    	    	if(providerName.equalsIgnoreCase("IBMJCE"))
        	    {
        	skb = new ShroudedKeyBag(new EncryptedPrivateKeyInfo(pass,
				new com.ibm.security.pkcs8.
				PrivateKeyInfo(privateKey.getEncoded()),
    				"SHA","3KeyTripleDES","IBMJCE"));
        	    } else if(providerName.equalsIgnoreCase("IBMJCEFIPS")) {    	
            	    skb = new ShroudedKeyBag(new EncryptedPrivateKeyInfo(pass,
                				new com.ibm.security.pkcs8.
                				PrivateKeyInfo(privateKey.getEncoded()),
                				"SHA","3KeyTripleDES","IBMJCEFIPS"));
				} else
				{
        	     //Non-supported providers
		    throw new KLMException("CTGKM0441E");
	    }


	    SafeBag keyCert = new SafeBag(skb, attributesKey);




	    SafeBag[] saKey = new SafeBag[]
		{ keyCert };
	    pfx.addSafeBags(saKey);

	    // One bag per chain entry, in chain order.
	    SafeBag[] certBags = new SafeBag[x509chain.length]; 
	    for (int ii = 0; ii < x509chain.length; ii++) {
		PKCSAttribute[] attrValue = new PKCSAttribute[]
		    { lkid };
		PKCSAttributes pkcs12Attributes =
		    new PKCSAttributes(attrValue).addAttribute(
			new PKCSAttribute(PKCSOID.FRIENDLY_NAME_OID,friendlyName));

		CertBag cb = new CertBag(x509chain[ii]);
		certBags[ii] = new SafeBag(cb, pkcs12Attributes);
	    }

	    // Certificates go into a password-privacy safe encrypted with 128-bit RC4, separate from
	    // the key bag's own encryption.
	    pfx.addSafeBagsWithPasswordPrivacy(certBags, "128BitRC4", pass);
	    // The MAC is applied after both safes are added, so it is computed over the finished
	    // content before encoding.
	    pfx.applyMac(pass);
	    pkcs12Bytes = pfx.encode();
	} catch (Exception e) {
	    debug.trace("klmapi", className, "pkcs12Encode", e);
	    throw new KLMException("CTGKM0422E");
	}
	debug.exit("klmapi", className, "pkcs12Encode");
	return pkcs12Bytes;
    }

    /**
     * Signs a fixed message with privateKey and verifies it with publicKey. A false result means
     * they do not match; an error such as incompatible key types throws CTGKM0423E instead.
     */
    public boolean verifyKeyPair(PrivateKey privateKey, PublicKey publicKey)
	    throws KLMException {
	debug.entry("klmapi", className, "verifyKeyPair");

	// Encoded with the platform charset; the same bytes feed both signing and verifying, so the
	// charset does not affect the result.
	byte[] someBytes = "a dummy short text message".getBytes();
	
	boolean matchKey = false;
	byte[] signature = null;
	try {
	    String sigAlg = publicKey.getAlgorithm();
	    // For other keys, the key algorithm name itself, such as "RSA" or "DSA", is passed to
	    // Signature.getInstance.
	    if ( publicKey.getAlgorithm().equalsIgnoreCase("EC") ) {
	    	sigAlg = SHA1_ECDSA;
	    }
	    Signature sig = null;
	    if (providerName == null) {
			sig = Signature.getInstance(sigAlg);
	    }
	    else {
		sig = Signature.getInstance(sigAlg, providerName);
	    }
	    sig.initSign(privateKey);
	    sig.update(someBytes);
	    signature = sig.sign();

	    // Re-initializing the same Signature object for verification resets its state, so the
	    // message must be fed again.
	    sig.initVerify(publicKey);
	    sig.update(someBytes);
	    if (sig.verify(signature)) {
		    debug.trace("klmapi", className, "verifyKeyCert",
				"find the matched private key");
		    matchKey = true;
	    }
	} catch (Exception e) {
	    debug.trace("klmapi", className, "verifyKeyPair", e);
	    throw new KLMException("CTGKM0423E");
	}
	debug.exit("klmapi", className, "verifyKeyPair");
	return matchKey;
    }
    
    /**
     * Reverses encryptKey: unwraps with the private key's algorithm, and wrapKeyAlgorithm names
     * the algorithm of the recovered key, for example "AES".
     */
    public SecretKey decryptSecretKey(byte[] encryptedKey, String wrapKeyAlgorithm,
	    PrivateKey privateKey) throws KLMException {
	debug.entry("klmapi", className, "decryptSecretKey");
	SecretKey key = null;	
	String algorithm = privateKey.getAlgorithm();

	try {
	    Cipher cipher = null;
	    if (providerName == null) {
		cipher = Cipher.getInstance(algorithm);
	    }
	    else {
		cipher = Cipher.getInstance(algorithm, providerName);
	    }
	    
	    cipher.init(Cipher.UNWRAP_MODE, privateKey);
	    
	    // The cast holds because SECRET_KEY asks unwrap for a secret key.
	    key = (SecretKey) cipher.unwrap(encryptedKey, wrapKeyAlgorithm,
	    		Cipher.SECRET_KEY);
	} catch (Exception e) {
	    debug.trace("klmapi", className, "decryptSecretKey", e);
	    throw new KLMException("CTGKM0424E");
	}
	debug.exit("klmapi", className, "decryptSecretKey");
	return key;
    }

	/**
	 * Generates an RSA pair on the IBMJCECCA provider through a spec built by reflection; every
	 * failure, including a missing spec class, becomes one KLMException.
	 */
	protected KeyPair generateIBMJCECCAKeyPair(int keysize) throws KLMException {
		KeyPair keyPair = null;
		try {
		    debug.entry("klmapi", className, "generateIBMJCECCAKeyPair(" + keysize + ")");
		    debug.trace("klmapi", className, "generateIBMJCECCAKeyPair", "Getting an instance of a KeyPairGenerator in " + "IBMJCECCA");
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "IBMJCECCA");
			debug.trace("klmapi", className, "generateIBMJCECCAKeyPair", "Generating a PKDS key pair");
			Class<?> c = null;
			c = Class.forName("com.ibm.crypto.hdwrCCA.provider.RSAKeyParameterSpec");
			// The key size is passed through; the two byte values are given to the spec
			// constructor as they stand.
			Object[] args2 = new Object[] { keysize, (byte) 0, (byte) 4 };
			java.lang.reflect.Constructor<?> ccl;
			ccl = c.getConstructor(new Class[] { Integer.TYPE, Byte.TYPE, Byte.TYPE });
			AlgorithmParameterSpec aps2 = (AlgorithmParameterSpec) ccl.newInstance(args2);
			kpg.initialize(aps2);
			keyPair = kpg.generateKeyPair();
		    debug.exit("klmapi", className, "generateIBMJCECCAKeyPair", keyPair);
			
		} catch (Exception e) {
			throw new KLMException("Unable to generate IBMJCECCA key pair",e);				
		}
		return keyPair;
	}
	/**
	 * Generates an ECDSA pair on IBMJCE regardless of providerName; keysize goes straight to
	 * KeyPairGenerator.initialize.
	 */
	protected KeyPair generateIBMJCEECDSAKeyPair(int keysize) throws KLMException {
		KeyPair keyPair = null;
		String mn = "generateIBMJCEECDSAKeyPair";
		try {
		    debug.entry("klmapi", className, mn + keysize);
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("ECDSA", "IBMJCE");
			debug.trace("klmapi", className, mn, "Generating ECDSA key pair");
			kpg.initialize(keysize);
			keyPair = kpg.generateKeyPair();
		    debug.exit("klmapi", className, mn, keyPair);			
		} catch (Exception e) {
			throw new KLMException("Unable to generate ECDSA key pair",e);				
		}
		return keyPair;
	}
	
	/**
	 * Returns true only when requireHardwareProtectionForSymmetricKeys is "true" in any letter
	 * case; a missing value or any other text gives false.
	 */
	protected boolean checkCCAFlag() throws KLMException {
		
		debug.entry("klmapi", className, "checkCCAFlag");
		
		String installDir = null;
		
		try {
			// Failure to find the configuration location is rethrown with the original message.
			installDir = TKLMUtil.getConfigLocation();
		} catch (Exception ex) {
			throw new KLMException(ex.getMessage(), ex);
		}
		
		String CONFIG_FILE = TKLMUtil.CONFIG_FILE;
				
	    String filePath = installDir + CONFIG_FILE;
	    Config conf = Config.getInstance("com.ibm.tklm.common.config.ConfigImpl");
	    debug.trace("klmapi", className, "checkCCAFlag", "Initializing configuration file: " + filePath);
	    // The configuration file is initialized again on every call, so a changed flag takes
	    // effect for the next key generation.
	    conf.init(filePath);
				
		Object ccaFlag = conf.get("requireHardwareProtectionForSymmetricKeys");
		if (ccaFlag == null) {
			debug.exit("klmapi", className, "checkCCAFlag", false);
			return false;
		} else if (ccaFlag.toString().equalsIgnoreCase("true")) {
			debug.exit("klmapi", className, "checkCCAFlag", true);
			return true;
		}
		debug.exit("klmapi", className, "checkCCAFlag", false);
		return false;
				
	}
		
	/**
	 * Hashes the key's encoded form with the named algorithm on providerName. Only failure to
	 * obtain the digest is turned into CTGKM1543E, carrying the algorithm name.
	 */
	protected byte[] computeDigest(Key pub, String digestAlgorithm) throws KLMException
	{
			String mn = "computeDigest(Key, hashAlgName)";
			debug.entry("klmapi", className, mn + ": " + digestAlgorithm);

			MessageDigest digestObject = null;
			try {
				digestObject = MessageDigest.getInstance(digestAlgorithm, providerName);
			} catch (Exception ex) {
				debug.trace("klmapi", className, mn, ex);
				throw new KLMException("CTGKM1543E", new Object[] { digestAlgorithm });
			}
			debug.exit("klmapi", className, mn);
			return digestObject.digest(pub.getEncoded());
	}
		
    /**
     * The second argument is used as the digest algorithm name, and the provider is always this
     * object's providerName; any failure is traced and returns null instead of throwing.
     */
    public byte[] calculateHashValue(byte[] chunk, String provider) {
    	String mn = "claculateHashValue (byte[], hashFunction";
	debug.entry("klmapi", className, mn);
	byte[] hashValue = null;
	try {	    	    
	    MessageDigest digest = MessageDigest.getInstance(provider, this.providerName);
	    hashValue = digest.digest(chunk);
	    debug.exit("klmapi", className, mn, "Successfully calculated hash");	
	} catch (Exception e) {
		String errmsg = "Exception " + e.toString() + " occurred while calculating the hash"
			+ "value for a key. Contact your IBM representative";
	    debug.trace("klmapi", className, mn, errmsg);
		debug.exit("klmapi", className, mn);
	}	
	return hashValue;
    }
}
