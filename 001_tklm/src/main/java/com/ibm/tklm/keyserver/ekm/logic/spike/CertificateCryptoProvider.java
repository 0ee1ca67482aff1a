package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.EkmServer;
import com.ibm.tklm.keyserver.ekm.handshake.CertificateCrypto;
import com.ibm.tklm.keyserver.ekm.handshake.CryptoException;
import com.ibm.tklm.keyserver.ekm.logic.CryptoHelper;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * 
 * Provide crypto logic specific to the certificates use
 */
public class CertificateCryptoProvider implements CertificateCrypto {

    private CryptoHelper cryptoLogic; // crypto logic class

    private EkmServer serverContext;
    private Config config;
    private KMSDebug debug = KMSDebug.getInstance();
    private static String debugTag;

    String alias;
    private SpikeCertValidator certificateManager;

    /** Key to retrieve certificate name from configuration. */
    private static final String certNameKey;
    /** Key to retrieve response timeout key from configuration. */
    private static final String responseTimeoutKey;
    /** Key to retrieve connect timeout key from configuration. */
    private static final String connectTimeoutKey;

    /**
     * 
     * @param cryptoLogic
     *            crypto logic provider
     * @param serverContext
     *            server context
     * @throws KLMException
     *             KLMException
     */
    public CertificateCryptoProvider(CryptoHelper cryptoLogic,
            EkmServer serverContext)
            throws KLMException {

        this.cryptoLogic = cryptoLogic;
    	this.serverContext = serverContext;
    	this.config = serverContext.getConfig(); 	
        certificateManager = new SpikeCertValidator(serverContext);
    }

    /**
     * Get the wait time for one connection timeout.
     * 
     * @return wait time
     */
    @Override
    public int getConnectTimeout() {
        try {
            String timeout = (String) this.config.get(connectTimeoutKey);

            return (timeout == null ? 300 : (new Integer(timeout).intValue() * 60));
        } catch (Exception e) {
            return 5 * 60;
        }
    }

    /**
     * Get the wait time for one response timeout.
     * 
     * @return wait time
     */
    @Override
    public int getResponseTimeout() {
        try {
            String timeout = (String) this.config.get(responseTimeoutKey);

            return (timeout == null ? 300 : (new Integer(timeout).intValue() * 60));
        } catch (Exception e) {
            return 5 * 60;
        }
    }

    /**
     * check certificate
     */
    public int checkCertificate(Certificate certificate) {
        try {

            if (!(certificateManager.isTrusted((X509Certificate) certificate))) {
                return 3;
            }
            return 0;
        } catch (KLMException e) {
            return 1;
        }
    }

    /**
     * check certificate chain
     */
    @Override
    public int checkCertificateChain(Certificate[] certChain) {
        try {
            if (!(certificateManager.isChainTrusted((X509Certificate[]) certChain))) {
                return 3;
            }
            return 0;
        } catch (KLMException e) {
            return 1;
        }
    }

    /**
     * get certificate chain of the configured certificate.
     * 
     * @param certChain
     *            certificate authorities names
     * @return certChain[] certificate chain
     * @throws Exception
     */
    @Override
    public Certificate[] getCertificateChain(byte[][] certChain) throws Exception {
        alias = (String) this.config.get(certNameKey);
        if (alias == null) {
            throw new KLMException(strings[6]);
        }

        return cryptoLogic.getCertificateChain(alias);
    }

    /**
     * get certificate authority names
     * 
     * @return a collection of bytes
     * @throws Exception
     */
    @Override
    public ArrayList getCertificateAuthorities() throws Exception {
        byte[][] list = certificateManager.getCertificateAuthorityNames();
        return cryptoLogic.digestAll(list);
    }

    /**
     * encrypt by a symmetric cipher
     * 
     * @param nature
     *            cipher's nature
     * @param src
     *            cipher's source byte array
     * @return cipher
     * @throws Exception
     */
    @Override
    public byte[] encrypt(String nature,
            byte[] src, byte[] stream
            , byte[] key
            , byte[] mac
            , byte[] tag)
            throws Exception {
        debug.entry(strings[0], debugTag, strings[9]);

        String proofTag = nature;

        if (nature.indexOf("") != -1) {
            proofTag = nature.substring(0, nature.indexOf(""));
        }
        debug.trace(strings[0], debugTag, strings[9], strings[1] + nature + strings[5] + proofTag);

        return cryptoLogic.encrypt(nature, src, proofTag, stream, key, mac, tag);
    }

    /**
     * decrypt by a symmetric cipher
     * 
     * @param nature
     *            cipher's nature
     * @param src
     *            cipher's source byte array
     * @return plain byte array
     * @throws Exception
     */
    @Override
    public byte[] decrypt(String nature,
            byte[] src, byte[] stream
            , byte[] key
            , byte[] mac
            , byte[] tag)
            throws Exception {
        debug.entry(strings[0], debugTag, strings[4]);

        String proofTag = nature;

        if (nature.indexOf("") != -1) {
            proofTag = nature.substring(0, nature.indexOf(""));
        }
        debug.trace(strings[0], debugTag, strings[4], strings[1] + nature + strings[5] + proofTag);

        return cryptoLogic.decrypt(nature, src, proofTag, stream, key, mac, tag);
    }

    /**
     * hmac
     * 
     * @param nature
     *            mac's nature
     * @return hmac byte array
     * @throws Exception
     */
    @Override
    public byte[] hmac(String nature, byte[] src, byte[] key, int offset, int macLength)
            throws Exception {

        return cryptoLogic.hmac(nature, src, key, offset, macLength);
    }

    /**
     * @param nature
     *            signature's nature
     * @param src
     *            signature's source byte array
     * @return signature
     * @throws Exception
     */
    @Override
    public byte[] sign(String nature, byte[] src, Certificate cert) throws Exception {
        if (alias == null) {
            throw new Exception(strings[3]);
        }

        debug.trace(strings[0], debugTag, strings[2], strings[1] + nature);

        return cryptoLogic.sign(alias, nature, src, cert, serverContext.getPassword());
    }

    /**
     * verify signature
     * 
     * @param nature
     *            signature's nature
     * @return true if signature verify passes, false otherwise
     * @throws Exception
     */
    @Override
    public boolean verifySignature(String nature, byte[] sig, byte[] src, PublicKey key) throws Exception {

        return cryptoLogic.verifySignature(key, nature, src, sig);
    }

    /**
     * create a secret key from the given key bytes
     * 
     * @param aliasKey
     *            key byte array
     * @param keyGenName
     *            key algorithm name
     * @return secret key
     * @throws Exception
     */
    @Override
    public SecretKey createSecretKey(byte[] aliasKey, String keyGenName) throws Exception {
        debug.entry(strings[0], debugTag, strings[10] + keyGenName);

        return new SecretKeySpec(aliasKey, keyGenName);
    }

    /**
     * verify that the certificate issuer matches the given encoded principal
     * when the encoding method is 9
     * 
     * @param encodingMethod
     * @param digestedByte
     *            encoded principal
     * @param cert
     *            server certificate
     * @return true if verify passes, false otherwise
     * @throws Exception
     */
    @Override
    public boolean verifyIssuer(byte encodingMethod, byte[] digestedByte, Certificate cert) throws Exception {

        debug.entry(strings[0], debugTag, strings[7]);

        boolean verification = false;
        if (encodingMethod == 9) {
            X500Principal certPrincipal = ((X509Certificate) cert).getIssuerX500Principal();

                X500Principal passPrincipal = null;
                try {

                    passPrincipal = new X500Principal(digestedByte);

                } catch (IllegalArgumentException ex) {

                    debug.trace(strings[0], debugTag, strings[7], ex);

                    throw new CryptoException(strings[8], (byte) 116, 99);
                }

                if (certPrincipal.equals(passPrincipal))
                    verification = true;
                else
                    verification = false;
        } else {
            verification = true;

        }

        return verification;

    }


    private static final String[] strings = new String[11];

    static {
        certNameKey = decode("");
        responseTimeoutKey = decode("");
        connectTimeoutKey = decode("");

        String[] buffer = strings;

        buffer[0] = "";
        buffer[1] = "";
        buffer[2] = "";
        buffer[3] = "";
        buffer[4] = "";
        buffer[5] = "";
        buffer[6] = "";
        buffer[7] = "";
        buffer[8] = "";
        buffer[9] = "";
        buffer[10] = "";

        for (int looper = 0; looper < buffer.length; looper++) {
            buffer[looper] = decode(buffer[looper]);
        }
        debugTag = decode("");
    }

    private static String decode(String encoded) {
        char[] raw = encoded.toCharArray();
        if (raw.length == 1) {
            raw[0] ^= 0x6C;
        }
        char ch;
        for (int i = 0; i < raw.length; i++) {
            ch = raw[i];
            switch (i % 5) {
            case 0:
                ch ^= 0x69;
                break;
            case 1:
                ch ^= 0x65;
                break;
            case 2:
                ch ^= 0x0A;
                break;
            case 3:
                ch ^= 0x14;
                break;
            default:
                ch ^= 0x6C;
                break;
            }
            raw[i] = ch;
        }
        return (new String(raw)).intern();
    }

}
