/*
 * Stores a new certificate and links it to a key store. create first resolves the target key store
 * through KeyStoreMetaDataEntity, by UUID or else by name, and writes the resolved name and UUID
 * back into the value object. It then lower-cases the alias and builds the KMT_CERT column map
 * with getNamedParametersMap. After the insert it copies the UUID and version from that map into
 * the object. Last, it inserts a KMT_CERTSTR_RN relation row through CertStoreRelation. Client
 * certificates take a different branch for the relation alias, the certificate source and the
 * pending-trust columns. The caller's object is changed in place and returned.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.util.EncryptionException;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;
import com.ibm.tklm.server.db.daokmip.KmipEntityUtils;
import com.ibm.tklm.server.db.vobjects.TklmCertStoreRelation;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.Date;

class CertificateMetaDataFactory {

    private static final String className = CertificateMetaDataFactory.class
            .getName();
    private final KMSDebug debug = KMSDebug.getDebug();
    /**
     * Shared instance, created on the first getInstance call.
     */
    private static CertificateMetaDataFactory factory = null;

    /**
     * Returns an instance
     *
     */
    public static CertificateMetaDataFactory getInstance() {
        if (factory == null) {
            factory = new CertificateMetaDataFactory();
        }

        return factory;
    }

    /**
     * Returns null for null input without touching the database. The order matters: the
     * certificate row is inserted first because the relation row needs the UUID that the insert
     * step sets on vo.
     */
    KLMCertificate create(KLMCertificate vo) throws TklmDataStoreException {
        if (vo == null)
            return null;

        debug.entry("klmstoreapi", className,
                "create(certificate)", new Object[] { vo.toString() });

        try {

            String uuid = vo.getKeyStoreUuid();
            String keyStoreName = vo.getKeyStoreName();
            debug.trace("klmstoreapi", className, "create(certificate)",
                    "The Key Store UUID  = " + uuid);

            KeyStoreMetaDataEntity ksManager = KeyStoreMetaDataEntity
                    .getInstance();
            KLMKeyStore tklmstore = null;
            // A key store UUID takes precedence over a name; when both are set, the name is
            // replaced with the one from the stored key store.
            if (uuid != null) {
                tklmstore = ksManager.lookup(uuid);
                keyStoreName = tklmstore.getKeyStoreName();
                vo.setKeyStoreName(keyStoreName);
            } else {
                debug.trace("klmstoreapi", className, "create(certificate)",
                        "SearchByName = " + keyStoreName);
                // With neither a UUID nor a name there is nothing to search by, so the exception
                // is thrown with a null object name.
                if (keyStoreName == null) {
                    debug.trace("klmstoreapi", className,
                            "create(certificate)",
                            "The key store meta data does not exist for the key store "
                                    + keyStoreName);
                    ObjectDoesNotExistException e = new ObjectDoesNotExistException();
                    e.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEYSTORE);
                    e.setObjectName(keyStoreName);
                    throw (e);
                }

                tklmstore = ksManager.searchByName(keyStoreName);
                if (tklmstore == null) {
                    ObjectDoesNotExistException e = new ObjectDoesNotExistException();
                    e.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEYSTORE);
                    e.setObjectName(keyStoreName);
                    throw (e);
                }

                uuid = tklmstore.getKeyStoreUuid();
                vo.setKeyStoreUuid(uuid);

            }

            if (tklmstore == null) {
                ObjectDoesNotExistException e = new ObjectDoesNotExistException();
                e.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEYSTORE);
                e.setObjectName(keyStoreName);
                throw (e);
            }

            debug.trace("klmstoreapi", className, "create(certificate)",
                    " The key store id where certificate will be stored "
                            + tklmstore.getKeyStoreUuid());

            // Aliases are stored in lower case, for example "MyCert" becomes "mycert", and the
            // relation row later copies this lowered alias.
            String alias = vo.getAlias();
            if (alias != null) {
                vo.setAlias(alias.toLowerCase());
            }

            vo.setKeyStoreUuid(tklmstore.getKeyStoreUuid());

            Insert insert = new Insert();
            NamedParameters np = getNamedParametersMap(vo);
            insert.execute("KMT_CERT", "", np);
            // The UUID is read back from the map because getNamedParametersMap generates one when
            // vo had none; VERSION is always 0 at insert, so vo ends with version 0.
            vo.setUUID((String) np.getParamValue("UUID"));
            vo.setVersion(((Integer) np.getParamValue("VERSION")).intValue());
        } catch (TklmDataStoreException excp) {
            // Only traces the failure; the same exception is rethrown unchanged.
            debug.trace("klmstoreapi", className, "create(certificate)", excp);
            throw excp;
        }

        // Runs only after the certificate insert has returned, so the relation points at a UUID
        // that now exists in KMT_CERT.
        if (vo instanceof KLMClientCertificate) {

            addClientCertStoreRelation((KLMClientCertificate) vo);
        } else {
            addCertStoreRelation(vo);
        }

        debug.exit("klmstoreapi", className,
                "create(certificate)", vo.toString());

        return vo;
    }

    /**
     * Builds the relation from the certificate's lowered alias, key store UUID, certificate UUID,
     * device type and an empty password.
     */
    private void addCertStoreRelation(KLMCertificate vo)
            throws TklmDataStoreException {
        debug.entry("klmstoreapi", className,
                "addCertStoreRelation(KLMCertificate)");

        int deviceType = vo.getDeviceType();

        CertStoreRelation core_obj = new CertStoreRelation();
        TklmCertStoreRelation key_store_relation_vo = new TklmCertStoreRelation();
        key_store_relation_vo.setAlias(vo.getAlias());
        key_store_relation_vo.setKeyStoreId(vo.getKeyStoreUuid());
        key_store_relation_vo.setUuid(vo.getUUID());
        key_store_relation_vo.setPassword(new String(""));
        key_store_relation_vo.setDeviceType(deviceType);

        debug.trace("klmstoreapi", className,
                "addCertStoreRelation(KLMCertificate)",
                key_store_relation_vo.toString());

        core_obj.create(key_store_relation_vo);

        debug.exit("klmstoreapi", className,
                "addCertStoreRelation(KLMCertificate)");

    }

    /**
     * Same as addCertStoreRelation except that the relation alias is the certificate UUID instead
     * of its alias.
     */
    private void addClientCertStoreRelation(KLMClientCertificate vo)
            throws TklmDataStoreException {
        debug.entry("klmstoreapi", className,
                "addCertStoreRelation(KLMCertificate)");

        int deviceType = vo.getDeviceType();

        // client certificates use their UUID as the alias
        CertStoreRelation core_obj = new CertStoreRelation();
        TklmCertStoreRelation key_store_relation_vo = new TklmCertStoreRelation();
        key_store_relation_vo.setAlias(vo.getUUID());
        key_store_relation_vo.setKeyStoreId(vo.getKeyStoreUuid());
        key_store_relation_vo.setUuid(vo.getUUID());
        key_store_relation_vo.setPassword(new String(""));
        key_store_relation_vo.setDeviceType(deviceType);

        debug.trace("klmstoreapi", className,
                "addCertStoreRelation(KLMCertificate)",
                key_store_relation_vo.toString());

        core_obj.create(key_store_relation_vo);

        debug.exit("klmstoreapi", className,
                "addCertStoreRelation(KLMCertificate)");
    }

    /**
     * Builds the KMT_CERT insert columns. Optional columns are added only when vo has a value for
     * them, and every returned map holds UUID and VERSION, which create reads back.
     */
    private NamedParameters getNamedParametersMap(KLMCertificate vo)
            throws TklmDataStoreException {

        debug.entry("klmstoreapi", className,
                "getNamedParametersMap(KLMCertificate)");

        NamedParameters parammap = new NamedParameters();

        // A caller-supplied UUID is kept; otherwise UUIDFactory generates one with the
        // "CERTIFICATE" argument.
        if (vo.getUUID() != null) {
            parammap.addParam("UUID", vo.getUUID());
        } else {
            parammap.addParam("UUID", UUIDFactory.getInstance()
                    .createUUID("CERTIFICATE"));
        }

        Integer intVal = Integer.valueOf(1);
        // AUTOSTATECHANGE is always stored as 1.
        parammap.addParam("AUTOSTATECHANGE", intVal.intValue());

        // A trusted value of -1 means unset and is replaced by KLMCertificate.TRUSTED.
        if (vo.getTrusted() == -1) {
            parammap.addParam("TRUSTED", KLMCertificate.TRUSTED.intValue());
        } else {
            parammap.addParam("TRUSTED", vo.getTrusted());
        }

        // NOTIFY defaults to 1 when vo gives null.
        intVal = Integer.valueOf(1);
        if (vo.getNotify() != null)
            intVal = vo.getNotify();
        parammap.addParam("NOTIFY", intVal.intValue());

        // HASHVALUE is never left empty: without a real hash, the bytes of a freshly generated
        // UUID string fill the column.
        if (vo.getHashValue() == null) {
            parammap.addParam("HASHVALUE", UUIDFactory.getInstance()
                    .createUUID().getBytes());
        } else {
            parammap.addParam("HASHVALUE", vo.getHashValue());
        }

        if (vo.getDescription() != null) {
            parammap.addParam("DESCRIPTION", vo.getDescription());
        }

        if (vo.getSerialNumber() != null) {
            parammap.addParam("SERIALNUMBER", vo.getSerialNumber().toString());
        }

        // A previous state of -1 means none, and the column is then left out.
        if (vo.getPreviousState() != -1) {
            parammap.addParam("PREVSTATE", vo.getPreviousState());
        }

        byte[] certificateAsbytes = null;
        // Client certificates take their X509Certificate from getCertificate and are stored as
        // pending trust (1) with a pending date; all others use getCertificateMaterial, get
        // PENDING_TRUST 0 and no date.
        if (vo instanceof KLMClientCertificate) {

            try {
                X509Certificate cert = ((KLMClientCertificate) vo)
                        .getCertificate();
                if (cert != null) {
                    try {
                        certificateAsbytes = null;
                        // The certificate's DER encoding is encrypted by EncryptionManager before
                        // storage. An EncryptionException, or a CertificateException from
                        // encoding, is wrapped in TklmDataStoreException, and KEY_DATA is omitted
                        // when there is no certificate.
                        certificateAsbytes = EncryptionManager.getInstance()
                                .encrypt(cert.getEncoded());
                    } catch (EncryptionException e) {
                        debug.trace("klmstoreapi", className,
                                "getNamedParametersMap(KLMCertificate)", e);
                        throw new TklmDataStoreException(e);
                    }
                    parammap.addParam("KEY_DATA", certificateAsbytes);
                }
            } catch (CertificateException e) {
                throw new TklmDataStoreException(e);
            }

            parammap.addParam("PENDING_TRUST", 1);
            // A null pending date becomes a null timestamp through convertToTimestamp.
            parammap.addParam("PENDING_TRUST_DATE",
                    convertToTimestamp(((KLMClientCertificate) vo)
                            .getPendingDate()));

        } else {

            try {
                X509Certificate cert = vo.getCertificateMaterial();
                if (cert != null) {
                    try {
                        certificateAsbytes = null;
                        certificateAsbytes = EncryptionManager.getInstance()
                                .encrypt(cert.getEncoded());
                    } catch (EncryptionException e) {
                        debug.trace("klmstoreapi", className,
                                "getNamedParametersMap(KLMCertificate)", e);
                        throw new TklmDataStoreException(e);
                    }

                    parammap.addParam("KEY_DATA", certificateAsbytes);
                }
            } catch (CertificateException e) {
                throw new TklmDataStoreException(e);
            }

            parammap.addParam("PENDING_TRUST", 0);
        }

        if (vo.getX509ExtSKI() != null) {
            parammap.addParam("X509EXT_SKI", vo.getX509ExtSKI());
        }

        if (vo.getSha1PubKeySKI() != null) {
            parammap.addParam("SHA1PUBKEY_SKI", vo.getSha1PubKeySKI());
        }

        // append single-valued KMIP attributes of the certificate
        KmipEntityUtils.appendSinglevaluedAttributes(parammap, vo);

        // Every new certificate row starts at version 0.
        parammap.addParam("VERSION", 0);

        debug.exit("klmstoreapi", className,
                "getNamedParametersMap(KLMCertificate)");
        return parammap;
    }

    /**
     * Converts a Date to a Timestamp with the same millisecond value and returns null for null
     * input; it fetches its own debug object because it is static.
     */
    static protected Timestamp convertToTimestamp (Date date) {
        Timestamp time=null;
        KMSDebug debug = KMSDebug.getDebug();
        debug.entry("klmapi", className, "convertToTimeStamp (Date)", new Object[]{date});
        if(date != null) {
            time = new Timestamp(date.getTime());
        }

        debug.exit("klmapi", className, "convertToTimeStamp (Date)",date==null?null:time.toString());
        return time;
    }

}
