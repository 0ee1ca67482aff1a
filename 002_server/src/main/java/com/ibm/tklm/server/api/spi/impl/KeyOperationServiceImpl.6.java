package com.ibm.tklm.server.api.spi.impl;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMCertificateTemplate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMKeyTemplate;
import com.ibm.tklm.common.vobjects.KLMTemplate;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.enums.AlgorithmType;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.spi.KeyOperationServiceSpi;
import com.ibm.tklm.server.db.ejb.KMIPDataStoreLocal;
import java.lang.reflect.Constructor;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAKey;
import java.util.Date;

/**
 * Imports a private key entry and its certificate chain into the KMIP data store. All records are
 * built first, and only the store writes run under the key/certificate locks.
 */
public class KeyOperationServiceImpl extends KeyOperationServiceSpi {

    /**
     * Both import methods dereference this field when writing to the store, so it must be assigned
     * before either one reaches that point.
     */
    private KMIPDataStoreLocal kmipStore = null;

    private static String className = KeyOperationServiceImpl.class.getName();
    private static KMSDebug debug = APIUtil.getDebug();

    /**
     * Overload for a device family that has already been resolved. deviceFamilyType is
     * dereferenced without a null check. klmVersionTemplate[0] must be a KLMKeyTemplate and [1] a
     * KLMCertificateTemplate. No separate public key record is stored here.
     */
    private void internalImportPrivateKey(String alias, KeyStore.PrivateKeyEntry privateKeyEntry, KLMKeyStore keystore,
            KLMTemplate[] klmVersionTemplate, KLMDeviceType deviceFamilyType) throws KLMException {
        debug.entry("klmapi", className, "internalImportPrivateKey" + ", alias is " + alias);

        Date currentTime = new Date();

        Key key = null;
        Certificate[] certificateChain = null;
        Crypto crypto = new Crypto(keystore);
        boolean isCCAUsed = crypto.checkCCAFlag();
        Object[] args = null;
        // The hardware provider classes are looked up by name, so this class has no link-time
        // dependency on them. A missing class, constructor or failed instantiation is reported as
        // CTGKM0599E.
        if (isCCAUsed) {
            debug.trace("klmapi", className, "internalImportPrivateKey",
                    "ICSF Protection flag turned on. Key will be imported into PKDS.");
            try {
                Class<?> rsaKeyHWAttrClass = Class
                        .forName("com.ibm.crypto.hdwrCCA.provider.RSAKeyHWAttributes");
                Constructor<?> constructor = rsaKeyHWAttrClass.getConstructor(byte.class, byte.class);
                Object rsaKeyHWAttributes = constructor.newInstance(
                        (byte) 0, (byte) 4);
                Class<?> wrapperClass = Class
                        .forName("com.ibm.crypto.hdwrCCA.provider.WrapperKey");
                Class<?> ivwKeyKWAttrClass = Class
                        .forName("com.ibm.crypto.hdwrCCA.provider.KeyHWAttributes");
                constructor = wrapperClass.getConstructor(PrivateKey.class, ivwKeyKWAttrClass);
                // From here on, the algorithm name, hash and digest all come from this wrapper,
                // not from the raw private key.
                key = (Key) constructor.newInstance(privateKeyEntry.getPrivateKey(), rsaKeyHWAttributes);
            } catch (Exception e) {
                debug.trace("klmapi", className, "internalImportPrivateKey",
                        "Exception occured during setup for import of private key into the PKDS.");
                debug.trace("klmapi", className, "internalImportPrivateKey", e);
                throw new KLMException("CTGKM0599E", e);
            }
        } else {
            key = privateKeyEntry.getPrivateKey();
        }
        certificateChain = privateKeyEntry.getCertificateChain();

        debug.trace("klmapi", className, "internalImportPrivateKey", "first cert in cert chain is "
                + certificateChain[0]);
        // Element 0 must be an X509Certificate; otherwise the cast fails with a runtime exception
        // rather than a KLMException.
        Date notBefore = ((X509Certificate) certificateChain[0]).getNotBefore();
        Date notAfter = ((X509Certificate) certificateChain[0]).getNotAfter();

        long milli = notAfter.getTime() - notBefore.getTime();
        // Whole days, truncated. A span of 365.5 days gives 365. The value is only traced.
        long validity = milli / (24 * 60 * 60 * 1000);
        debug.trace("klmapi", className, "internalImportPrivateKey",
                "get the validity from first certificate " + validity);

        // get the private key first
        KLMKey klmKey = APIUtil.fillInWithKeyTemplate((KLMKeyTemplate) klmVersionTemplate[0], currentTime,
                notBefore, notAfter);

        String keyAlgorithm = key.getAlgorithm();
        // Only DS8K and TS3592 families are restricted. The check compares against enum ordinals,
        // so it depends on the declaration order of BaseDeviceFamily. It runs before any store
        // write.
        if (deviceFamilyType.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.DS8K.ordinal()
                || deviceFamilyType.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()) {
            debug.trace("klmapi", className, "internalImportPrivateKey",
                    "The usage is one of ds8k or 3592 families, key algorithm is " + keyAlgorithm);
            // Compares the provider's algorithm name, case-insensitively, before any name mapping
            // below.
            if (!keyAlgorithm.equalsIgnoreCase("RSA")) {
                args = new Object[] { deviceFamilyType.getName() };
                throw new KLMException("CTGKM0252E", args);
            }
        }

        // JDK uses "DESede", we are using "TripleDES" @see AlgorithmType enum
        if (keyAlgorithm.equals("DESede")) {
            keyAlgorithm = AlgorithmType.TRIPLE_DES.name();
        }
        // This is to resolve the case when the algorithm has dynamic curve
        // name, e.g. secp160r2.
        // We use EC to represent the algorithm @see AlgorithmType enum
        else if (keyAlgorithm.startsWith("EC")) {
            keyAlgorithm = AlgorithmType.ECDSA.name();
        }
        klmKey.setAlgorithm(keyAlgorithm);
        klmKey.setType(ObjectType.ObjectTypes.PRIVATE_KEY.name());
        klmKey.setKeyMaterial(key);
        klmKey.setKeyFormat(KeyFormat.PKCS8);
        klmKey.setAlias(alias);

        klmKey.setKeyStoreName(keystore.getKeyStoreName());
        klmKey.setKeyStoreUuid(keystore.getKeyStoreUuid());

        // This is to calculate hash value
        klmKey.setHashValue(crypto.calculateHashValue(key));

        APIUtil.recordDigest(key, null, klmKey, null, keystore);
        debug.trace("klmapi", className, "internalImportPrivateKey",
                "private key metadata is " + klmKey.toString());

        // Every chain entry becomes a certificate record with the same alias and keystore. Parsing
        // happens before the locks are taken, so a bad certificate fails without touching the
        // store.
        KLMCertificate[] klmCerts = new KLMCertificate[certificateChain.length];
        // This is to import all certificates.
        for (int i = 0; i < certificateChain.length; i++) {
            notBefore = ((X509Certificate) certificateChain[i]).getNotBefore();
            notAfter = ((X509Certificate) certificateChain[i]).getNotAfter();
            KLMCertificate klmCert = APIUtil.fillInWithCertTemplate(
                    (KLMCertificateTemplate) klmVersionTemplate[1], currentTime, notBefore, notAfter);

            klmCert.setAlias(alias);
            klmCerts[i] = klmCert;
            klmCerts[i].setKeyStoreName(keystore.getKeyStoreName());
            klmCerts[i].setKeyStoreUuid(keystore.getKeyStoreUuid());
            klmCerts[i].setCertificateMaterial((X509Certificate) certificateChain[i]);
            // This is to calculate the hash of the digital signature
            byte[] hashed_signatureBytes = crypto.calculateHashValue(((X509Certificate) certificateChain[i])
                    .getSignature(), "SHA256");
            klmCerts[i].setHashValue(hashed_signatureBytes);

            klmCerts[i].setIssuerName(((X509Certificate) certificateChain[i]).getIssuerDN().getName().toString());
            klmCerts[i].setSubjectName(((X509Certificate) certificateChain[i]).getSubjectDN().getName().toString());
            klmCerts[i].setSerialNumber(((X509Certificate) certificateChain[i]).getSerialNumber());
            klmCerts[i].setDigitalSignatureAlgorithm(((X509Certificate) certificateChain[i]).getSigAlgName());
            TKLMUtil.setCertAlgAndLength(klmCerts[i], certificateChain[i].getPublicKey());

            debug.trace("klmapi", className, "internalImportPrivateKey", "certificate metadata is "
                    + klmCerts[i]);
        }

        debug.trace("KLMLOCKS", className, "internalImportPrivateKey", "acquire locks");
        // Taken in this order and released in reverse in the finally block. Any new lock user must
        // follow the same order.
        KLMLock.tryLocks(new KLMLock[] { KLMLock.backupRestoreReadLock, KLMLock.keyCertWriteLock });
        try {
            // The first certificate in the array should be the one signing the
            // private key.
            debug.trace("klmapi", className, "internalImportPrivateKey", "klmcert is " + klmCerts[0]
                    + ", klmkey is " + klmKey);
            // Only the first certificate is stored together with the key. The others are written
            // as standalone certificates.
            kmipStore.createCertificate(klmCerts[0], klmKey, null);

            // This is to import all the rest certs chained to the signature
            // certificate.
            // There is no private key associated with these certificates
            if (klmCerts.length > 1) {
                for (int i = 1; i < klmCerts.length; i++) {
                    debug.trace("klmapi", className, "internalImportPrivateKey", "klmcerts[" + i
                            + "]" + " is " + klmCerts[i]);
                    kmipStore.createCertificate(klmCerts[i], null, null);
                }
            }
        } catch (TklmDataStoreException dex) {
            debug.trace("klmapi", className, "internalImportPrivateKey", dex);
            throw dex;
        } finally {
            debug.trace("KLMLOCKS", className, "internalImportPrivateKey", "release keyCertWriteLock");
            KLMLock.unlock(new KLMLock[] { KLMLock.keyCertWriteLock, KLMLock.backupRestoreReadLock });
        }

        debug.exit("klmapi", className, "internalImportPrivateKey");
    }

    /*
     * Imports the private key entry, its public key and the corresponding
     * certificate chain into the database.
     */
    private void internalImportPrivateKey(String alias, KeyStore.PrivateKeyEntry privateKeyEntry, KLMKeyStore keystore,
            KLMTemplate[] klmVersionTemplate, String deviceType) throws KLMException {
    	// deviceType may be null. In that case no device family check is made and no device type
    	// is set on any record.
    	debug.entry("klmapi", className, "internalImportPrivateKey"
                + ", alias is " + alias);
    	// -1 means no device type was given; it is checked before setDeviceType calls.
    	int deviceInstanceId = -1;
    	KLMDeviceType deviceFamilyType = null;
    	try {
	    	if (deviceType != null) {
		    	// A lookup failure is reported as CTGKM0599E, the same code used for a hardware
		    	// key setup failure.
		    	deviceFamilyType = APIUtil.getDataStore().lookupDeviceType(deviceType);
		    	deviceInstanceId = deviceFamilyType.getInstanceId();
	    	}
    	} catch (KLMException e) {
            debug.trace("klmapi", className, "internalImportPrivateKey",
                    "Exception occured during setup for import of private key into the PKDS.");
            debug.trace("klmapi", className, "internalImportPrivateKey", e);
            throw new KLMException("CTGKM0599E", e);
    	}

        Date currentTime = new Date();

        Key key = null;
        Certificate[] certificateChain = null;
        Crypto crypto = new Crypto(keystore);
        boolean isCCAUsed = crypto.checkCCAFlag();
        Object[] args = null;
        if (isCCAUsed) {
            debug.trace("klmapi", className, "internalImportPrivateKey",
                    "ICSF Protection flag turned on. Key will be imported into PKDS.");
            try {
                Class<?> rsaKeyHWAttrClass = Class.forName("com.ibm.crypto.hdwrCCA.provider.RSAKeyHWAttributes");
                Constructor<?> constructor = rsaKeyHWAttrClass.getConstructor(byte.class, byte.class);
                Object rsaKeyHWAttributes = constructor.newInstance((byte) 0, (byte) 4);
                Class<?> wrapperClass = Class.forName("com.ibm.crypto.hdwrCCA.provider.WrapperKey");
                Class<?> ivwKeyKWAttrClass = Class.forName("com.ibm.crypto.hdwrCCA.provider.KeyHWAttributes");
                constructor = wrapperClass.getConstructor(PrivateKey.class, ivwKeyKWAttrClass);
                key = (Key) constructor.newInstance(privateKeyEntry.getPrivateKey(), rsaKeyHWAttributes);
            } catch (Exception e) {
                debug.trace("klmapi", className, "internalImportPrivateKey",
                        "Exception occured during setup for import of private key into the PKDS.");
                debug.trace("klmapi", className, "internalImportPrivateKey", e);
                throw new KLMException("CTGKM0599E", e);
            }
        } else {
            key = privateKeyEntry.getPrivateKey();
        }
        certificateChain = privateKeyEntry.getCertificateChain();

        debug.trace("klmapi", className, "internalImportPrivateKey", "first cert in cert chain is " + certificateChain[0]);

        Date notBefore = ((X509Certificate) certificateChain[0]).getNotBefore();
        Date notAfter = ((X509Certificate) certificateChain[0]).getNotAfter();
        // The public key comes from the first certificate and is stored as its own PUBLIC_KEY
        // record.
        PublicKey publicKey = certificateChain[0].getPublicKey();

        long milli = notAfter.getTime() - notBefore.getTime();
        long validity = milli / (24 * 60 * 60 * 1000);
        debug.trace("klmapi", className, "internalImportPrivateKey", "get the validity from first certificate " + validity);

        // get the private key first
        KLMKey klmKey = APIUtil.fillInWithKeyTemplate((KLMKeyTemplate) klmVersionTemplate[0], currentTime, notBefore, notAfter);
        // Both key records use the same key template and the first certificate's validity dates.
        KLMKey klmPubKey = APIUtil.fillInWithKeyTemplate((KLMKeyTemplate) klmVersionTemplate[0], currentTime, notBefore, notAfter);

        String keyAlgorithm = key.getAlgorithm();
        // JDK uses "DESede", we are using "TripleDES" @see AlgorithmType enum
        if (keyAlgorithm.equals("DESede")) {
            keyAlgorithm = AlgorithmType.TRIPLE_DES.name();
        }
        // This is to resolve the case when the algorithm has dynamic curve
        // name, e.g. secp160r2.
        // We use EC to represent the algorithm @see AlgorithmType enum
        else if (keyAlgorithm.startsWith("EC")) {
            keyAlgorithm = AlgorithmType.ECDSA.name();
        }
        klmKey.setAlgorithm(keyAlgorithm);
        klmKey.setType(ObjectType.ObjectTypes.PRIVATE_KEY.name());
        klmPubKey.setType(ObjectType.ObjectTypes.PUBLIC_KEY.name());
        klmKey.setKeyMaterial(key);
        klmKey.setAlias(alias);
        klmPubKey.setAlias(alias);

        klmKey.setKeyStoreName(keystore.getKeyStoreName());

        klmPubKey.setKeyStoreName(keystore.getKeyStoreName());
        klmKey.setKeyStoreUuid(keystore.getKeyStoreUuid());
        klmPubKey.setKeyStoreUuid(keystore.getKeyStoreUuid());

        // This is to calculate hash value
        klmKey.setHashValue(crypto.calculateHashValue(key));

        klmPubKey.setHashValue(crypto.calculateHashValue(((X509Certificate) certificateChain[0]).getPublicKey()));
        klmPubKey.setKeyMaterial(publicKey);

        klmKey.setKeyFormat(KeyFormat.PKCS8);
        // The private key is stored as PKCS8 and the public key as X509.
        klmPubKey.setKeyFormat(KeyFormat.X509);

        APIUtil.recordDigest(key, null, klmKey, null, keystore);
        APIUtil.recordDigest(((X509Certificate) certificateChain[0]).getPublicKey(), null, klmPubKey, null, keystore);

        // Here the family check follows the hash and digest work but still comes before any store
        // write.
        if (deviceFamilyType != null
                && (deviceFamilyType.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.DS8K.ordinal()
                || 	
            deviceFamilyType.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()
            )) {
        	debug.trace("klmapi", className, "internalImportPrivateKey", "The usage is one of ds8k or 3592 families, key algorithm is " + keyAlgorithm);
            if (!keyAlgorithm.equalsIgnoreCase("RSA")) {
                args = new Object[] { deviceFamilyType.getName() };
                throw new KLMException("CTGKM0252E", args);
            }
        }

        // Public key length in bits. An RSA 2048 modulus gives 2048, an EC key on a 256-bit prime
        // field gives 256, and DSA uses the bit length of Y.
        if (publicKey instanceof RSAKey) {
            klmPubKey.setLength(((RSAKey) publicKey).getModulus().bitLength());
        } else if (publicKey instanceof DSAKey) {
            klmPubKey.setLength(((DSAPublicKey) publicKey).getY().bitLength());
        } else if (publicKey instanceof ECPublicKey) {
            klmPubKey.setLength(((ECPublicKey) publicKey).getParams().getCurve().getField().getFieldSize());
        }

        // Private key length. A DSA key's length is its encoded byte count times eight, not a
        // parameter size. A key matching none of the three types gets no length here.
        if (key instanceof RSAKey) {
            klmKey.setLength(((RSAKey) key).getModulus().bitLength());
        } else if (key instanceof DSAKey) {
            klmKey.setLength(key.getEncoded().length * 8);
        } else if (key instanceof ECKey) {
            klmKey.setLength(((ECPrivateKey) key).getParams().getCurve().getField().getFieldSize());
        }
        
        if (deviceInstanceId != -1) {
        	klmKey.setDeviceType(deviceInstanceId);
        	klmPubKey.setDeviceType(deviceInstanceId);
        }

        debug.trace("klmapi", className, "internalImportPrivateKey", "private key metadata is " + klmKey.toString()
                + ", public key metadata is " + klmPubKey.toString());

        KLMCertificate[] klmCerts = new KLMCertificate[certificateChain.length];
        // This is to import all certificates.
        for (int i = 0; i < certificateChain.length; i++) {
            notBefore = ((X509Certificate) certificateChain[i]).getNotBefore();
            notAfter = ((X509Certificate) certificateChain[i]).getNotAfter();
            KLMCertificate klmCert = APIUtil.fillInWithCertTemplate((KLMCertificateTemplate) klmVersionTemplate[1], currentTime, notBefore, notAfter);

            klmCert.setAlias(alias);
            klmCerts[i] = klmCert;
            klmCerts[i].setKeyStoreName(keystore.getKeyStoreName());
            klmCerts[i].setKeyStoreUuid(keystore.getKeyStoreUuid());
            klmCerts[i].setCertificateMaterial((X509Certificate) certificateChain[i]);
            // This is to calculate the hash of the digital signature
            byte[] hashed_signatureBytes = crypto.calculateHashValue(((X509Certificate) certificateChain[i]).getSignature(), "SHA256");
            klmCerts[i].setHashValue(hashed_signatureBytes);

            klmCerts[i].setIssuerName(((X509Certificate) certificateChain[i]).getIssuerDN().getName().toString());
            klmCerts[i].setSubjectName(((X509Certificate) certificateChain[i]).getSubjectDN().getName().toString());
            klmCerts[i].setSerialNumber(((X509Certificate) certificateChain[i]).getSerialNumber());
            
            if (deviceInstanceId != -1) klmCerts[i].setDeviceType(deviceInstanceId);
            
            // A certificate whose notAfter is equal to or before the import time is marked
            // NOT_TRUSTED. Others keep the trust value from the template.
            if (!notAfter.after(currentTime)) {
                klmCerts[i].setTrusted(KLMCertificate.NOT_TRUSTED);
            }
            
            klmCerts[i].setDigitalSignatureAlgorithm(((X509Certificate) certificateChain[i]).getSigAlgName());
            
            TKLMUtil.setCertAlgAndLength(klmCerts[i], certificateChain[i].getPublicKey());
            // The usage mask is only set when one could be computed from the certificate.
            UsageMask usageMask = TKLMUtil.computeUsageMask((X509Certificate) certificateChain[i]);
            if (usageMask != null) klmCerts[i].setUsageMask(usageMask);
            
            byte[] encodedCert = null;
            try {
                // The certificate length is the size of the encoded certificate in bytes. An
                // encoding failure aborts the import before the locks are taken.
                encodedCert = ((X509Certificate) certificateChain[i]).getEncoded();
                klmCerts[i].setCertificateLength(encodedCert.length);
            } catch (CertificateEncodingException e) {
                debug.trace("klmapi", className, "internalImportPrivateKey", e);
                throw new KLMException(e);
            }
            debug.trace("klmapi", className, "internalImportPrivateKey", "certificate metadata is " + klmCerts[i]);
        }

        debug.trace("KLMLOCKS", className, "internalImportPrivateKey", "acquire locks");
        KLMLock.tryLocks(new KLMLock[] { KLMLock.backupRestoreReadLock, KLMLock.keyCertWriteLock });
        try {
            // The first certificate in the array should be the one signing the private key.
            // This is to update klmkey with the public key.
            debug.trace("klmapi", className, "internalImportPrivateKey", "klmcert is " + klmCerts[0] + ", klmkey is " + klmKey);
            // The first certificate is saved together with both the private and public key
            // records.
            kmipStore.createCertificate(klmCerts[0], klmKey, klmPubKey);

            // This is to import all the rest certs chained to the signature certificate.
            // There is no private key associated with these certificates
            if (klmCerts.length > 1) {
                for (int i = 1; i < klmCerts.length; i++) {
                    debug.trace("klmapi", className, "internalImportPrivateKey", "klmcerts[" + i + "]" + " is " + klmCerts[i]);
                    kmipStore.createCertificate(klmCerts[i], null, null);
                }
            }
        } catch (TklmDataStoreException dex) {
            debug.trace("klmapi", className, "internalImportPrivateKey", dex);
            throw dex;
        } finally {
            debug.trace("KLMLOCKS", className, "internalImportPrivateKey", "release locks");
            KLMLock.unlock(new KLMLock[] { KLMLock.keyCertWriteLock, KLMLock.backupRestoreReadLock });
        }

        debug.exit("klmapi", className, "internalImportPrivateKey");
    }

}
