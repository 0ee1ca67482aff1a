package com.ibm.tklm.server.api.spi.impl;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.DuplicateKeyException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMKeyTemplate;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.TemplateService;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.spi.CertificateOperationServiceSpi;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * Builds certificate requests with their key pairs, checking permissions and writing audit records
 * for each attempt.
 */
public class CertificateOperationServiceImpl extends CertificateOperationServiceSpi {
    private static final String CLASS_NAME = CertificateOperationServiceImpl.class.getName();

    private static KMSDebug debug = APIUtil.getDebug();
    private static PropertyResource pr2 = new PropertyResource("i18n.admin.cli.");

    private AuthorizationService authService = ServiceFactory.getAuthorizationService();

    /**
     * Returns true as soon as one private key among the given keys pairs with the certificate's
     * public key. Keys of other types are skipped, and an empty array gives false.
     */
    private boolean verifyKeyCert(KLMKey[] keys, X509Certificate cert) throws KLMException {
        debug.entry("klmapi", CLASS_NAME, "verifyKeyCert");

        PublicKey pubKey = cert.getPublicKey();
        boolean verified = false;

        for (int i = 0; i < keys.length; i++) {
            String keyType = keys[i].getType();
            debug.trace("klmapi", CLASS_NAME, "verifyKeyCert", "keys[" + i + "]:" + keys[i]);
            if (keyType.contains(ObjectType.ObjectTypes.PRIVATE_KEY.name())) {
                Crypto crypto;
                PrivateKey privKey;
                try {
                    // A failure to load the keystore or private key aborts the whole check with
                    // CTGKM0585E, instead of moving on to the next key.
                    KLMKeyStore ks = APIUtil.getDataStore().getKeyStoreMeta(keys[i].getKeyStoreName());
                    debug.trace("klmapi", CLASS_NAME, "verifyKeyCert", "Get the keystore meta: " + ks);
                    crypto = new Crypto(ks);

                    // Takes the first private key stored under this alias.
                    privKey = (PrivateKey) APIUtil.getDataStore()
                            .getKeyMaterialByAlias(keys[i].getAlias(), ObjectType.ObjectTypes.PRIVATE_KEY)[0]
                            .getKeyMaterial();
                    debug.trace("klmapi", CLASS_NAME, "verifyKeyCert", "Get the private key material from keystore");
                } catch (Exception e) {
                    debug.trace("klmapi", CLASS_NAME, "verifyKeyCert", e);
                    throw new KLMException("CTGKM0585E", e);
                }
                try {
                    if (crypto.verifyKeyPair(privKey, pubKey)) {
                        verified = true;
                        break;
                    }
                } catch (Exception e) {
                    // a key pair that cannot be verified is treated as not matching
                }
            }
        }

        debug.exit("klmapi", CLASS_NAME, "verifyKeyCert");
        return verified;
    }

    /**
     * Removes the certificate from every key group whose id it carries. A null id collection means
     * no groups, and nothing is removed.
     */
    private void deleteKeyGroupEntry(KLMCertificate cert) throws KLMException {
        GroupServiceImpl gimpl = new GroupServiceImpl();
        Collection groupIDs = cert.getCertGroupIDs();
        debug.trace("klmapi", CLASS_NAME, "deleteKeyGroupEntry", "get cert group ids");
        if (groupIDs != null) {
            for (String gid : (Collection<String>) groupIDs) {
                debug.trace("klmapi", CLASS_NAME, "deleteKeyGroupEntry", "get cert group id" + gid);
                // The group object carries only its uuid, which is all deleteGroupEntry is given
                // to identify the group.
                KLMKeyGroup grp = new KLMKeyGroup();
                grp.setUuid(gid);
                gimpl.deleteGroupEntry(cert, grp);
            }
        } else {
            debug.trace("klmapi", CLASS_NAME, "deleteKeyGrouspEntry", "this cert does not belong to any key group");
        }
    }

    /*
     * checkCCAFlag - this will read the configuration file and will determine if we
     * are CCA enabled or not.
     * Parameters: NONE
     * returns true if CCA is enabled, false otherwise.
     */
    private boolean checkCCAFlag() throws KLMException {
        debug.entry("klmapi", CLASS_NAME, "checkCCAFlag");

        String location = null;
        try {
            location = TKLMUtil.getConfigLocation();
        } catch (Exception e) {
            throw new KLMException(e.getMessage(), e);
        }

        String fname = TKLMUtil.CONFIG_FILE;
        String fullPath = location + fname;

        // The configuration file is re-initialised on every call, so edits to it take effect on
        // the next request.
        Config config = Config.getInstance("com.ibm.tklm.common.config.ConfigImpl");

        debug.trace("klmapi", CLASS_NAME, "checkCCAFlag", "Initializing configuration file: " + fullPath);
        config.init(fullPath);

        // An absent key means CCA is off. Any value other than "true" in any case also counts as
        // off.
        Object obj = config.get("requireHardwareProtectionForSymmetricKeys");
        if (obj == null) {
            debug.exit("klmapi", CLASS_NAME, "checkCCAFlag", false);
            return false;
        }

        if (obj.toString().equalsIgnoreCase("true") == true) {
            debug.exit("klmapi", CLASS_NAME, "checkCCAFlag", true);
            return true;
        } else {
            debug.exit("klmapi", CLASS_NAME, "checkCCAFlag", false);
            return false;
        }
    }

    /*
     * getUseSHA2Flag - this will read the configuration file and will determine
     * whether SHA2 signatures are required.
     * Parameters: NONE
     * returns true if requireSHA2Signatures is unset or true, false otherwise.
     */
    private boolean getUseSHA2Flag() throws KLMException {
        debug.entry("klmapi", CLASS_NAME, "getUseSHA2Flag");

        String location = null;
        try {
            location = TKLMUtil.getConfigLocation();
        } catch (Exception e) {
            throw new KLMException(e.getMessage(), e);
        }

        String fname = TKLMUtil.CONFIG_FILE;
        String fullPath = location + fname;

        Config config = Config.getInstance("com.ibm.tklm.common.config.ConfigImpl");

        debug.trace("klmapi", CLASS_NAME, "getUseSHA2Flag", "Initializing configuration file: " + fullPath);
        config.init(fullPath);

        // Unlike the CCA flag, an absent key defaults to true. Only an explicit non-"true" value
        // turns SHA-2 off.
        Object obj = config.get("requireSHA2Signatures");
        if (obj == null) {
            debug.exit("klmapi", CLASS_NAME, "getUseSHA2Flag", true);
            return true;
        }

        if (obj.toString().equalsIgnoreCase("true") == true) {
            debug.exit("klmapi", CLASS_NAME, "getUseSHA2Flag", true);
            return true;
        } else {
            debug.exit("klmapi", CLASS_NAME, "getUseSHA2Flag", false);
            return false;
        }
    }

    /*
     * modifyKeyTemplateForZOS checks to see if we need to use a different
     * key size
     */
    private void modifyKeyTemplateForZOS(KLMKeyStore ks, KLMKeyTemplate template, boolean cca) throws KLMException {
        debug.entry("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS");

        String osVersion = System.getProperty("os.version");
        String osName = System.getProperty("os.name");

        debug.trace("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS", "OS Version: " + osVersion);
        debug.trace("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS", "OS Name: " + osName);

        // Any missing system property or argument leaves the template as it is.
        if (osName == null || osVersion == null || template == null || ks == null) {
            debug.trace("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS", "Using default key size.");
            debug.exit("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS");
            return;
        }

        // Only an exact match on both version "01.09.00" and name "z/OS" changes the template.
        // Every other platform keeps the template's own key size.
        if (osVersion.equalsIgnoreCase("01.09.00") == true && osName.equalsIgnoreCase("z/OS") == true) {
            // On this z/OS level, check whether the keystore we are generating
            // this certificate for is RACF or CCARACF
            DataStoreLocal ds = APIUtil.getDataStore();
            String ksType = null;
            KLMKeyStore ksMeta = null;

            if (ks != null) {
                debug.trace("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS",
                        "Searching for metadata for keystore: " + ks.getKeyStoreName());
                ksMeta = ds.getKeyStoreMeta(ks.getKeyStoreName());
                if (ksMeta != null) {
                    ksType = ksMeta.getKeyStoreType();
                } else {
                    debug.trace("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS", "Keystore metadata is null");
                }
            } else {
                debug.trace("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS", "Keystore is null");
            }

            debug.trace("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS", "useCCA: " + cca);
            debug.trace("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS", "Keystore type: " + ksType);

            // JCERACFKS always gets 1024. JCECCARACFKS gets 1024 only when CCA is off. Any other
            // type leaves the template unchanged.
            if (ksType.equalsIgnoreCase("JCERACFKS") == true) {
                debug.trace("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS", "Using key size of 1024 scenerio 1");
                template.setKeysize(1024);
            } else if (ksType.equalsIgnoreCase("JCECCARACFKS") == true && cca == false) {
                debug.trace("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS", "Using key size of 1024 scenerio 2");
                template.setKeysize(1024);
            } else {
                debug.trace("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS",
                        "Using default key size of " + template.getKeysize());
            }

            debug.exit("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS");
        } else {
            debug.trace("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS",
                    "Using default key size of " + template.getKeysize());
            debug.exit("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS");
        }
    }

    @Override
    public byte[] generateCertRequest(KLMUserSession clientSession, String deviceType, String alias, String ksName,
            String commonName, String organizationName, String organizationUnitName, String localityName,
            String stateOrProvince, String countryName, String email, int validityPeriod, KLMKeyStore ks, String algorithm)
            throws KLMException {
        String action = "addKeyStoreEntry";
        byte[] csr = null;

        try {
            KLMDeviceType devType = APIUtil.validateCertUsage(deviceType);

            KLMDeviceTypeObject deviceTypeObj = new KLMDeviceTypeObject(devType);
            // Permission is checked before any argument is validated, so an unauthorised caller is
            // refused even with bad input.
            authService.checkPermission(clientSession, KLMOperation.CertRequest_Create, deviceTypeObj);

            if ((commonName == null) || (commonName.trim().length() == 0)) {
                throw new KLMException("CTGKM0516E");
            }
            // The 256-character limit applies to the untrimmed name, so surrounding spaces count
            // toward it.
            if (commonName.length() > 256)
                throw new KLMException("CTGKM0940E");

            if ((alias == null) || (alias.trim().length() == 0)) {
                throw new KLMException("CTGKM0515E");
            }

            if (deviceType == null) {
                throw new KLMException("CTGKM0514E");
            }

            validateAliasSlashAndSingleQuote(alias);

            KLMDeviceType deviceTypeData = APIUtil.getDataStore().lookupDeviceType(deviceType);
            int iDeviceType = -1;
            // device family 3 is stored as the device type itself
            if (deviceTypeData.getBaseDeviceFamily() == 3) {
                iDeviceType = 3;
            } else {
                iDeviceType = deviceTypeData.getInstanceId();
            }

            if (validityPeriod < 1) {
                throw new KLMException("CTGKM0527E", new Object[] { Integer.valueOf(validityPeriod) });
            }

            // Trimmed only after the emptiness and character checks, so the stored alias never
            // carries leading or trailing spaces.
            alias = alias.trim();

            TemplateService tsvc = ServiceFactory.getTemplateService();
            KLMKeyTemplate keyTemplate = null;

            // ECDSA takes precedence: an ECDSA request from a SPIKE device still gets the EC
            // template.
            if (algorithm.equalsIgnoreCase("ECDSA")) {
                keyTemplate = (KLMKeyTemplate) tsvc.getTemplate("KLM_EC_KEY_METADATA_DEFAULTS");
            } else if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName())
                    || deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName())) {
                keyTemplate = (KLMKeyTemplate) tsvc.getTemplate("KLM_KEY_METADATA_SPIKE");
            } else {
                keyTemplate = (KLMKeyTemplate) tsvc.getTemplate("KLM_KEY_METADATA_DEFAULTS");
            }

            boolean cca = false;
            cca = checkCCAFlag();

            // Runs before getUseRSA and getKeyType read the template, so a reduced key size
            // reaches the key values built below.
            modifyKeyTemplateForZOS(ks, keyTemplate, cca);

            boolean useRSA = getUseRSA(keyTemplate);
            String keyAlg = keyTemplate.getKeyType();

            Date now = new Date();

            KLMKey publicKey = setUpKeyValues(deviceType, ks, now, keyAlg, false, validityPeriod, cca, algorithm);
            KLMKey privateKey = setUpKeyValues(deviceType, ks, now, keyAlg, true, validityPeriod, cca, algorithm);

            KLMCertificate cert = setUpCertificateValues(deviceType, now, commonName, organizationName,
                    organizationUnitName, localityName, stateOrProvince, countryName, email, validityPeriod);

            // update the deactivation date for key and certs.
            Date deactivationDate = new Date(now.getTime() + (validityPeriod * (24 * 60 * 60 * 1000L)));
            cert.setDeactivationDate(deactivationDate);
            publicKey.setDeactivationDate(deactivationDate);
            privateKey.setDeactivationDate(deactivationDate);

            if (iDeviceType != -1) {
                publicKey.setDeviceType(iDeviceType);
                privateKey.setDeviceType(iDeviceType);
                cert.setDeviceType(iDeviceType);
            }

            KLMKeyStore ks2 = APIUtil.getKeyStore(APIUtil.getDataStore(), ks);
            Crypto crypto = new Crypto(ks2);

            // the private key is protected with the keystore password
            char[] password = (char[]) ks2.getKeyStorePwd().clone();

            publicKey.setAlias(alias);
            publicKey.setKeyStoreUuid(ks2.getKeyStoreUuid());
            publicKey.setKeyStoreName(ks2.getKeyStoreName());

            privateKey.setAlias(alias);
            privateKey.setKeyStoreUuid(ks2.getKeyStoreUuid());
            privateKey.setKeyStoreName(ks2.getKeyStoreName());
            privateKey.setPassword(password);

            cert.setAlias(alias);
            cert.setKeyStoreUuid(ks2.getKeyStoreUuid());
            cert.setKeyStoreName(ks2.getKeyStoreName());
            if (cert.getDescription() == null)
                cert.setDescription("TKLM generateCertificateRequest");

            // With CCA enabled the key pair is generated by the hardware provider
            KeyPair kp = null;

            // With CCA off, kp stays null and is passed on as null.
            if (cca) {
                kp = crypto.generateIBMJCECCAKeyPair(publicKey.getLength());
            }

            csr = generateCertRequestData(cert, publicKey, privateKey, now, useRSA, cca, kp);

            // Runs after generateCertRequestData, which receives both keys. Hashes and digests are
            // taken from the key material as it stands then.
            publicKey.setHashValue(crypto.calculateHashValue(publicKey.getKeyMaterial()));
            privateKey.setHashValue(crypto.calculateHashValue(privateKey.getKeyMaterial()));

            publicKey.setKeyFormat(KeyFormat.X509);
            privateKey.setKeyFormat(KeyFormat.PKCS8);

            APIUtil.recordDigest(publicKey.getKeyMaterial(), null, publicKey, null, ks2);
            APIUtil.recordDigest(privateKey.getKeyMaterial(), null, privateKey, null, ks2);
            linkObjects(cert, privateKey, publicKey);

            // The certificate hash is a SHA256 digest of the certificate's signature, not of the
            // whole certificate.
            cert.setHashValue(crypto.calculateHashValue(cert.getCertificateMaterial().getSignature(), "SHA256"));
            if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName())
                    || deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName())) {
                cert.setTrusted(KLMCertificate.NOT_TRUSTED);
            }

            // lock out backup/restore while the certificate and keys are stored
            debug.trace("KLMLOCKS", CLASS_NAME, "generateCertRequest", "acquire locks");
            KLMLock[] locks = new KLMLock[] { KLMLock.backupRestoreReadLock, KLMLock.keyCertWriteLock };
            // Acquired before the try, so if tryLocks throws, the finally block never runs and
            // nothing is unlocked. The read lock on backup/restore is taken first and the key/cert
            // write lock second.
            KLMLock.tryLocks(locks);
            try {

                /*
                 * Marking the newly generated certificate as not trusted if the same is SSL
                 * Client or SPIKE Client certificate
                 */
                if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName())
                        || deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName())) {
                    cert.setTrusted(KLMCertificate.NOT_TRUSTED);
                }

                try {

                    debug.trace("klmapi", CLASS_NAME, "generateCertRequest", "klmcert (incomplete) =" + cert.toString() + "\n"
                            + " klm private key =" + privateKey.toString() + "\n" + " klm public key =" + publicKey.toString());
                    APIUtil.getKMIPDataStore().createCertificate(cert, privateKey, publicKey);
                    auditSuccess("addKeyStoreEntry", alias, ksName);
                    auditSuccess("createCertificateMetaData", alias, ksName);
                } catch (DuplicateKeyException e) {
                    debug.trace("klmapi", CLASS_NAME, "generateCertRequest", e);
                    // The failure audit names the keystore location, falling back to the keystore
                    // name when no location is set.
                    String ksLocName = ks2.getKeyStoreLocation();
                    if (ksLocName == null) {
                        ksLocName = ks2.getKeyStoreName();
                    }
                    auditFailure("addKeyStoreEntry", pr2.getString("alias") + ":" + alias, ksLocName, e.getLocalizedMessage());
                    throw new KLMException("CTGKM0592E", new Object[] { alias });
                } catch (KLMException e) {
                    debug.trace("klmapi", CLASS_NAME, "generateCertRequest", e);
                    // Marks the failure as the metadata step so the outer handler audits it under
                    // that action instead of addKeyStoreEntry.
                    action = "createCertificateMetaData";
                    throw e;
                }
            } finally {
                debug.trace("KLMLOCKS", CLASS_NAME, "generateCertRequest", "release locks");
                // Released in the reverse order of acquisition.
                locks = new KLMLock[] { KLMLock.keyCertWriteLock, KLMLock.backupRestoreReadLock };
                KLMLock.unlock(locks);
            }

        } catch (KLMException e) {
            Throwable cause = e;
            // For CTGKM0506E the audit records the wrapped cause rather than the wrapper. Every
            // other error is audited as thrown.
            if ("CTGKM0506E".equals(e.getMessageID())) {
                cause = e.getCause();
            }

            debug.trace("klmapi", CLASS_NAME, "generateCertRequest",
                    "exit with error: Audit Failure: action=" + action + ", alias=" + alias + ", keyStoreName=" + ksName
                            + ", Exception: " + cause.toString());
            auditFailure(action, alias, ksName, cause);
            throw e;
        }

        return csr;
    }

    /**
     * All three forbidden characters (backslash, forward slash, single quote) raise the same
     * CTGKM0928E.
     */
    private void validateAliasSlashAndSingleQuote(String alias) throws KLMException {

        if (alias.indexOf("\\") != -1) { // alias SHOULD NOT contain single backslash "\"
            throw new KLMException("CTGKM0928E");
        }
        if (alias.indexOf('/') != -1) { // alias SHOULD NOT contain slash forward "/"
            throw new KLMException("CTGKM0928E");
        }
        if (alias.indexOf("'") != -1) { // alias SHOULD NOT contain single quote
            throw new KLMException("CTGKM0928E");
        }
    }

}
