package com.ibm.tklm.server.api.spi.impl;

import com.ibm.misc.BASE64Encoder;
import com.ibm.security.x509.RDN;
import com.ibm.security.x509.X500Name;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.MgmtKey_Event;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMCertificateTemplate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.TrustStore;
import com.ibm.tklm.server.api.spi.CertificateOperationServiceSpi;
import com.ibm.tklm.server.db.daokmip.KmipEntityInterface;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Certificate operations on the trust store and on stored certificates. Each operation checks
 * authorization and writes an audit record for the outcome.
 */
public class CertificateOperationServiceImpl extends CertificateOperationServiceSpi{

    private static final String CLASS_NAME = CertificateOperationServiceImpl.class.getName();
    private static KMSDebug debug = APIUtil.getDebug();
    private static Audit audit = APIUtil.getAudit();

    private static PropertyResource pr = new PropertyResource(
            "com.ibm.tklm.messages.");

    private AuthorizationService authService = ServiceFactory
            .getAuthorizationService();

    /**
     * Get trusted certificate(s) for a given alias. If the alias is null/blank,
     * all trusted certs are returned.
     * 
     * @param klmSession
     *            - for authorization check
     * @param alias
     *            - the alias of the certificate whose metadata is to be
     *            retrieved. If the alias is null or empty string, the metadata
     *            of all trusted certs are returned.
     * @return the <code>KLMCertificate</code> objects that contain metadata of
     *         the certificates.
     * @throws KLMException
     */
    @Override
    public Collection<KLMCertificate> searchTrustedCertificates(KLMUserSession klmSession, String alias) throws KLMException {
        final String METHOD_NAME = "searchTrustedCertificates";
        debug.entry("klmapi", CLASS_NAME, METHOD_NAME);

        try {
            // A new TrustStore is created for every call. It also serves as the resource that
            // authorization is checked against.
            TrustStore table = new TrustStore();
            authService.checkPermission(klmSession, KLMOperation.TrustStore,
                    table);

            // A blank or all-space alias is treated as null, which returns every trusted
            // certificate.
            if (alias != null) {
                alias = alias.trim(); // in case, just spaces are passed in
                if (alias.equals(""))
                    alias = null;
            }
            debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
                    "Certificate to display: "
                            + ((alias == null) ? "all" : alias) + "\n");
            Map<String, X509Certificate> displayCerts = new HashMap<String, X509Certificate>();

            if (alias == null) {
                //display all certificates in the truststore
                displayCerts = table.getCertificates();
            } else {
                X509Certificate cert = table.getCertificate(alias);
                if (cert != null) {
                    displayCerts.put(alias, cert);
                }
            }
            // No match returns an empty list, never null.
            if (displayCerts.isEmpty()) {
                return new ArrayList<KLMCertificate>();
            }

            debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
                    "successfully retrieved trusted certificate, alias="
                            + ((alias == null) ? "all" : alias) + "\n");

            List<KLMCertificate> klmCerts = new ArrayList<KLMCertificate>();
            Iterator iter = displayCerts.entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String key = (String) entry.getKey();
                X509Certificate cert = (X509Certificate) entry.getValue();

                KLMCertificate klmCert = new KLMCertificate();

                // The template supplies default metadata. The fields set below then overwrite the
                // dates, names and material from the certificate itself.
                klmCert = APIUtil.fillInWithCertTemplate(
                        (KLMCertificateTemplate) ServiceFactory
                                .getTemplateService().getTemplate(
                                        "KLM_CERTIFICATE_METADATA_DEFAULTS"),
                        new Date(), cert.getNotBefore(), cert.getNotAfter());

                klmCert.setAlias(key);
                klmCert.setActivationDate(cert.getNotBefore());
                klmCert.setDeactivationDate(cert.getNotAfter());
                klmCert.setIssuerName(cert.getIssuerX500Principal().getName());
                klmCert.setSubjectName(cert.getSubjectX500Principal().getName());
                klmCert.setSerialNumber(cert.getSerialNumber());
                klmCert.setCertificateMaterial(cert);
                // The hash is taken over the certificate's signature bytes with SHA256, not over
                // the whole encoded certificate.
                klmCert.setHashValue(new Crypto().calculateHashValue(cert.getSignature(), "SHA256"));

                // Every entry from the trust store is marked trusted.
                klmCert.setTrusted(KLMCertificate.TRUSTED);

                klmCerts.add(klmCert);
            }
            return klmCerts;
        } finally {
            debug.exit("klmapi", CLASS_NAME, METHOD_NAME);
        }
    }

    /**
     * Delete an entry in TrustStore identified by CA label.
     * 
     * @param caLabel
     *            is the certificate's alias
     * @throws KLMException
     */
    @Override
    public void deleteTrustedCertificate(String caLabel) throws KLMException {

        final String METHOD_NAME = "deleteTrustedCertificate";
        debug.entry("klmapi", CLASS_NAME, METHOD_NAME);

        try {
            TrustStore table = new TrustStore();

            /*
             * authorization check
             */
            authService.checkPermission(null, KLMOperation.TrustStore, table);

            if (caLabel == null) {
                throw new KLMException("CTGKM0515E");
            }
            // The label is trimmed, so surrounding spaces do not prevent a match.
            caLabel = caLabel.trim();
            debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
                    "Certificate to delete: " + caLabel + "\n");

            table.deleteCertificate(caLabel);

            // Trust store audit records always name this fixed store file.
            auditSuccess("removeTrustStoreEntry", caLabel,
                    "tklmTruststore.jceks");

            return; // all good

        } catch (KLMException e) {

            debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "Exception: "
                    + e.getMessage(), e);

            // The audit reason falls back to the stack trace text when the exception has no
            // localized message. That way the failure record always carries a reason.
            String reason = e.getLocalizedMessage();
            if (reason == null) {
                Writer writer = new StringWriter();
                PrintWriter printWriter = new PrintWriter(writer);
                e.printStackTrace(printWriter);
                reason = writer.toString();
            }

            auditFailure("removeTrustStoreEntry", caLabel,
                    "tklmTruststore.jceks", reason);

            // The original exception is rethrown after auditing, so callers see the same error.
            throw e;

        } finally {
            debug.exit("klmapi", CLASS_NAME, METHOD_NAME);
        }
    }

    @Override
    public void exportCertificate(KLMUserSession KLMUserSession,
            String exportFileName, String certFormat, String uuid)
            throws KLMException {

        final String METHOD = "exportCertificate";
        debug.entry("klmapi", CLASS_NAME, METHOD);

        String filename = null;
        KLMException ex = null;

        // A null file name is rejected before path resolution and audited against the UUID.
        if (exportFileName == null) {
            ex = new KLMException("CTGKM0526E");
            auditFailure("exportKeyStoreEntry", uuid, null, ex);
            throw ex;
        }

        filename = APIUtil.getFileAbsolutePath(exportFileName); // create an absolute path
        File exportFile = new File(filename);

        // An existing file is never overwritten. The export fails with the resolved absolute path
        // as the message token.
        if (exportFile.exists()) {
            debug.trace("klmapi", CLASS_NAME, METHOD, filename
                    + " already exists");
            authService.getAccessibleResources(KLMUserSession,
                    KLMOperation.Certificate_Export);
            ex = new KLMException("CTGKM0571E",
                    new Object[] { filename });
            auditFailure("exportKeyStoreEntry", uuid, null, ex);
            throw ex;
        }

        // Certificate Format must be either Base64 or DER
        // If the file type is Base64 then the certificate is preceded by
        // -----BEGIN CERTIFICATE----- and is followed by -----END
        // CERTIFICATE-----
        boolean isBase64 = false;
        // A null format defaults to Base64. Matching is case-insensitive, and any value other than
        // Base64 or der is rejected with the given format as the token.
        if (certFormat == null) {
            certFormat = "Base64";
            isBase64 = true;
        } else if (certFormat.equalsIgnoreCase("Base64"))
            isBase64 = true;
        else if (certFormat
                .equalsIgnoreCase("der"))
            isBase64 = false;
        else {
            authService.getAccessibleResources(KLMUserSession,
                    KLMOperation.Certificate_Export);
            ex = new KLMException("CTGKM0521E",
                    new Object[] { certFormat });
            auditFailure("exportKeyStoreEntry", uuid, null, ex);
            throw ex;
        }

        KLMCertificate klmcert = null;

        try {
            // The certificate record is looked up by UUID. A lookup failure is rethrown without a
            // failure audit record.
            klmcert = APIUtil.getKMIPDataStore().getCertificate(uuid, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
        } catch (KLMException te) {
            authService.getAccessibleResources(KLMUserSession,
                    KLMOperation.Certificate_Export);
            throw te;
        }

        if (klmcert == null) {
            authService.getAccessibleResources(KLMUserSession,
                    KLMOperation.Certificate_Export);
            ex = new KLMException("CTGKM0530E");
            auditFailure("exportKeyStoreEntry", uuid, null, ex);
            throw ex;

        } else {

            List<Integer> deviceTypeIds = klmcert.getDeviceTypes();

            // Export is allowed when the caller holds Certificate_Export permission on any one of
            // the certificate's device types. The loop stops at the first device type that passes,
            // so later ones are never checked.
            if (deviceTypeIds.size() != 1) {
                boolean permission = false;
                KLMAuthorizationException authException = null;
                for (int i = 0; i < deviceTypeIds.size(); i++) {
                    KLMDeviceType modified = new KLMDeviceType();
                    modified.setInstanceId(deviceTypeIds.get(i));
                    KLMDeviceTypeObject wrapper = new KLMDeviceTypeObject(
                            modified);
                    try {
                        authService.checkPermission(KLMUserSession,
                                KLMOperation.Certificate_Export, wrapper);
                        permission = true;
                        break;

                    } catch (KLMAuthorizationException authex) {
                        authException = authex;
                    }
                }
                // When no device type passed, the last authorization failure is rethrown, not the
                // first one.
                if (permission == false) {
                    throw authException;
                }

            } else {
                // With exactly one device type, a failed checkPermission propagates directly,
                // without the loop.
                KLMDeviceType modified = new KLMDeviceType();
                modified.setInstanceId(deviceTypeIds.get(0));
                KLMDeviceTypeObject wrapper = new KLMDeviceTypeObject(modified);
                authService.checkPermission(KLMUserSession,
                        KLMOperation.Certificate_Export, wrapper);
            }

            String certAlias = klmcert.getAlias();
            String storeName = klmcert.getKeyStoreName();

            debug.trace("klmapi", CLASS_NAME, METHOD, "klmcert is "
                    + klmcert + ", storeName is " + storeName
                    + ", certAlias is " + certAlias);

            // The certificate bytes come from a second store, looked up by the record's alias and
            // not by UUID.
            X509Certificate cert = APIUtil.getDataStore()
                    .getCertificateMaterialByAlias(certAlias)
                    .getCertificateMaterial();

            if (cert == null) {
                ex = new KLMException("CTGKM0544E");
                auditFailure("exportKeyStoreEntry", uuid, null, ex);
                throw ex;
            }
            byte[] cEncoded = null;
            try {
                cEncoded = cert.getEncoded();
            } catch (CertificateEncodingException ce) {
                debug.trace("klmapi", CLASS_NAME, METHOD, ce);
                ex = new KLMException(
                        pr.getString("CTGKM0545E")
                                + ce.getLocalizedMessage(), ce);

                // From here on, failures are audited under the certificate alias and key store
                // name instead of the UUID.
                auditFailure("exportKeyStoreEntry", klmcert.getAlias(),
                        klmcert.getKeyStoreName(), ex);
                throw ex;
            }
            try {
                writeCertificate(filename, cEncoded, isBase64);
            } catch (IOException io) {
                debug.trace("klmapi", CLASS_NAME, METHOD, io);
                ex = new KLMException(
                        pr.getString("CTGKM0545E")
                                + io.getLocalizedMessage(), io);
                auditFailure("exportKeyStoreEntry", klmcert.getAlias(),
                        klmcert.getKeyStoreName(), ex);
                throw ex;
            } catch (Exception e) {
                debug.trace("klmapi", CLASS_NAME, METHOD, e);
                ex = new KLMException(
                        pr.getString("CTGKM0545E")
                                + e.getLocalizedMessage(), e);
                auditFailure("exportKeyStoreEntry", klmcert.getAlias(),
                        klmcert.getKeyStoreName(), ex);
                throw ex;
            }

            // SUCCESSFUL event
            auditSuccess("exportKeyStoreEntry", klmcert.getAlias(),
                    klmcert.getKeyStoreName());
        }
        debug.exit("klmapi", CLASS_NAME, METHOD);
    }

    private void writeCertificate(String location, byte[] cEncoded,
            boolean isBase64) throws IOException {
        final String METHOD = "writeCertificate";
        debug.entry("klmapi", CLASS_NAME, METHOD);

        // Base64 output is PEM-style. A header line ends in CRLF, then the encoder writes the
        // body, then the footer is written without a trailing line break.
        if (isBase64) {
            FileOutputStream fileOutput = new FileOutputStream(location);
            PrintStream writer = new PrintStream(fileOutput);
            BASE64Encoder enc = new BASE64Encoder();

            try {
                // The markers are written as ISO-8859-1 bytes. The platform default charset is
                // used only if that encoding cannot be obtained.
                writer.write("-----BEGIN CERTIFICATE-----\r\n".getBytes("8859_1"));
            } catch (Exception e) {
                writer.write("-----BEGIN CERTIFICATE-----\r\n".getBytes());
            }
          
            enc.encodeBuffer(cEncoded, writer);
            try {
                writer.write("-----END CERTIFICATE-----".getBytes("8859_1"));
            } catch (Exception e) {
                writer.write("-----END CERTIFICATE-----".getBytes());
            }
            // Closing the PrintStream also closes the FileOutputStream under it.
            writer.close();
        } else {
            // DER output is the raw encoded certificate bytes with no markers.
            FileOutputStream fileoutput = new FileOutputStream(location);
            fileoutput.write(cEncoded);
            fileoutput.close();
        }

        debug.exit("klmapi", CLASS_NAME, METHOD);
    }

    /**
     * Audit is skipped when no audit service exists or success events are switched off. Errors
     * while recording are only traced, so auditing never fails the operation being audited.
     */
    private void auditSuccess(String event, String alias, String keyStoreName) {

        if (audit == null) {
            return;
        }

        try {
            if (audit.isOn("key_management", "success")) {

                Object component = this;

                MgmtKey_Event myEvent = new MgmtKey_Event(component, event,
                        APIUtil.getCallerId(), true, alias, keyStoreName);

                audit.record(myEvent);
            }

        } catch (KLMException e) {
            debug.trace(
                    "klmapi",
                    CLASS_NAME,
                    "auditSuccess",
                    "Error logging Audit Event: " + e.getMessage(),
                    e);
        }
    }

    private void auditSuccess(String event, String alias, String keyStoreName,
            String reason) {

        if (audit == null) {
            return;
        }

        try {
            if (audit.isOn("key_management", "success")) {

                Object component = this;

                MgmtKey_Event myEvent = new MgmtKey_Event(component, event,
                        APIUtil.getCallerId(), true, alias, keyStoreName);
                myEvent.setAuditMsg(reason);

                audit.record(myEvent);
            }

        } catch (KLMException e) {
            debug.trace(
                    "klmapi",
                    CLASS_NAME,
                    "auditSuccess",
                    "Error logging Audit Event: " + e.getMessage(),
                    e);
        }
    }

    /**
     * A KLMException is audited by its message ID and tokens, and any other throwable by its
     * localized message.
     */
    private void auditFailure(String event, String alias, String keyStoreName,
            Throwable t) {

        String reason = null;
        Object[] variables = null;
        if (t instanceof KLMException) {
            reason = ((KLMException) t).getMessageID();
            variables = ((KLMException) t).getTokens();
        } else {
            reason = t.getLocalizedMessage();
        }

        auditFailure(event, alias, keyStoreName, reason, variables);
    }

    /**
     * This records a failure event, the false flag, in the failure category. The reason becomes
     * the audit message.
     */
    private void auditFailure(String event, String alias, String keyStoreName,
            String reason, Object[] variables) {

        if (audit == null) {
            return;
        }
        try {

            if (audit.isOn("key_management", "failure")) {
                Object component = this;

                MgmtKey_Event myEvent = new MgmtKey_Event(component, event,
                        APIUtil.getCallerId(), false, alias, keyStoreName);
                myEvent.setAuditMsg(reason);

                audit.record(myEvent);
            }

        } catch (KLMException e) {
            debug.trace(
                    "klmapi",
                    CLASS_NAME,
                    "auditFailure",
                    "Error logging Audit Event: \n" + e.getMessage(),
                    e);
        }
    }

    private void auditFailure(String event, String alias, String keyStoreName,
            String reason) {

        if (audit == null) {
            return;
        }
        try {
            if (audit.isOn("key_management", "failure")) {

                Object component = this;

                MgmtKey_Event myEvent = new MgmtKey_Event(component, event,
                        APIUtil.getCallerId(), false, alias, keyStoreName);
                myEvent.setAuditMsg(reason);

                audit.record(myEvent);
            }

        } catch (KLMException e) {
            debug.trace(
                    "klmapi",
                    CLASS_NAME,
                    "auditFailure",
                    "Error logging Audit Event: \n" + e.getMessage(),
                    e);
        }
    }

    /**
     * Dates must run strictly ascending: activation, expiration, retirement, destroy. Null dates
     * are skipped, and each non-null date is compared with every later non-null date. Equal dates
     * fail: activation 10 with expiration 10 returns false, while activation 10, expiration null
     * and retirement 20 returns true.
     */
    private boolean datesInOrder(Date activation, Date expiration,
            Date reqRetire, Date reqDestroy) {

        debug.trace("klmapi", CLASS_NAME, "datesInOrder"
                , "compare date time: " + "activation date="     + activation 
                                  + ", expiration date="     + expiration 
                                  + ", retirement date="     + reqRetire 
                                  + ", destroy date="        + reqDestroy); 
        
        // Each else-if chain returns on the first violation found for that starting date.
        if (activation != null) {
            if (expiration != null && !activation.before(expiration)) {
                return false;
            } else if (reqRetire != null && !activation.before(reqRetire)) {
                return false;
            } else if (reqDestroy != null && !activation.before(reqDestroy)) {
                return false;
            }
        }

        if (expiration != null) {
            if (reqRetire != null && !expiration.before(reqRetire)) {
                return false;
            } else if (reqDestroy != null && !expiration.before(reqDestroy)) {
                return false;
            }
        }

        if (reqRetire != null && reqDestroy != null
                && !reqRetire.before(reqDestroy))
            return false;

        return true;
    }

    /**
     * Checks that a date lies after every non-null date in lstates and not
     * after any non-null date in rstates. Null arrays are skipped.
     * 
     * @param lstates
     * @param chkDate
     * @param rstates
     * @return true if the date lies within the range
     */
    private boolean isValidState(Date[] lstates, Date chkDate, Date[] rstates) {
        // chkDate must be non-null. It must be strictly after each lower bound, but may equal an
        // upper bound: with lstates {5} and rstates {9}, 5 fails, 6 and 9 pass, and 10 fails.
        if (lstates != null) {
            for (int i = 0; i < lstates.length; i++) {

                if (lstates[i] == null)
                    continue;

                if (!chkDate.after(lstates[i]))
                    return false;
            }
        }

        if (rstates != null) {
            for (int i = 0; i < rstates.length; i++) {

                if (rstates[i] == null)
                    continue;

                if (chkDate.after(rstates[i]))
                    return false;
            }
        }

        return true;
    }

    /**
     * Both overloads only pull the three bound dates from the object and delegate to checkDate.
     */
    private void checkExpirationDate(Date expirationDate, KLMKey key, int version)
            throws KLMException {

        checkDate(expirationDate, key.getActivationDate(),
                key.getDeactivationDate(), key.getDestroyDate(), version);
    }

    private void checkExpirationDate(Date expirationDate,
            KLMCertificate certificate, int version) throws KLMException {

        checkDate(expirationDate, certificate.getActivationDate(),
                certificate.getDeactivationDate(), certificate.getDestroyDate(),
                version);
    }

    /**
     * The bounds are inclusive, so expirationDate may equal activation, deactivation or destroy.
     * It must be non-null whenever any bound is non-null. version is used only as the message
     * token.
     */
    private void checkDate(Date expirationDate, Date activationDate,
            Date deactivationDate, Date destroyDate, int version) throws KLMException {

        // Checks run in order activation, deactivation, destroy, so the first broken bound decides
        // which message is thrown.
        if (activationDate != null) {
            if (expirationDate.before(activationDate)) {
                throw new KLMException("CTGKM0546E",
                        new Object[] { new Integer(version) });
            }
        }

        if (deactivationDate != null) {
            if (expirationDate.after(deactivationDate)) {
                throw new KLMException("CTGKM0547E",
                        new Object[] { new Integer(version) });
            }
        }

        if (destroyDate != null) {
            if (expirationDate.after(destroyDate)) {
                throw new KLMException("CTGKM0548E",
                        new Object[] { new Integer(version) });
            }
        }
    }

    // for debugging only
    private void dumpDN(String original, String label) {

        try {
            X500Name name = new X500Name(original);
            debug.trace("klmapi", CLASS_NAME, "dumpDN", label
                    + " = \"" + original + "\", X500name(..).toString="
                    + name.toString() + "\n X500Name(..).getRFC2253Name="
                    + name.getRFC2253Name()
                    + "\n X500Name(..).RFC2253CanonicalName="
                    + name.getRFC2253CanonicalName());

            StringBuffer converter = new StringBuffer(128);
            // The DN string is rebuilt from the highest RDN index down to 0, comma-separated, and
            // then reparsed so both RFC forms can be traced.
            for (int i = name.size() - 1; i >= 0; i--) {
                RDN rdn = name.getRDN(i);

                debug.trace("klmapi", CLASS_NAME, "dumpDN", "RDN[" + i
                        + "] = toString = " + rdn.toString()
                        + ", toRFC1779String = " + rdn.toRFC1779String()
                        + ", toRFC2253String = " + rdn.toRFC2253String()
                        + ", toRFC2253String(true) = "
                        + rdn.toRFC2253String(true)
                        + ", toRFC2253String(false) = "
                        + rdn.toRFC2253String(false));

                converter.append(rdn.toString());

                if (i != 0) {
                    converter.append(',');
                }

            }
            debug.trace("klmapi", CLASS_NAME, "dumpDN",
                    "converted DN string=" + converter
                    + "\n X500Name(converted).getRFC2253Name="
                    + new X500Name(converter.toString()).getRFC2253Name()
                    + "\n X500Name(converted).RFC2253CanonicalName="
                    + new X500Name(converter.toString())
                            .getRFC2253CanonicalName());

        } catch (IOException conversion) {

            debug.trace("klmapi", CLASS_NAME, "dumpDN",
                    "Error converting DN string \"" + original + "\" to DN",
                    conversion);
        }
    }

    /*
     * Checks that the subject name stored in the database matches the subject
     * name of the given certificate, comparing in several forms.
     */
    private void checkMatchingCert(KLMCertificate keyMgmtCert,
            X509Certificate caCert) throws KLMException {

        final String METHOD = "checkMatchingCert";
        debug.entry("klmapi", CLASS_NAME, METHOD);

        String dbSubjectName = keyMgmtCert.getSubjectName();
        // X500Principal.getName() returns the RFC 2253 form, which may differ in spacing or case
        // from the stored subject string.
        String caSubjectName = caCert.getSubjectX500Principal().getName();
        
        dumpDN( dbSubjectName, "KLMCertificate.getSubjectName()"); 
        dumpDN( caSubjectName, "X509Certificate.getSubjectX500Principal().getName()"); 

        X500Name dbSubject = null;
        X500Name caSubject = null;
        try {
            // Either name failing to parse is reported as CTGKM0517E, and no comparison is
            // attempted.
            dbSubject = new X500Name(dbSubjectName);
            caSubject = new X500Name(caSubjectName);
        } catch (IOException e1) {
            debug.trace("klmapi", CLASS_NAME, METHOD, e1);
            throw new KLMException("CTGKM0517E");
        }
        
        // DIAG
        boolean equals1 = dbSubject.equals( caSubject );
        boolean equals2 = dbSubject.toString().equalsIgnoreCase(caSubject.toString());
        
        String dbSubject_RFC2253Name = dbSubject.getRFC2253Name(); 
        String caSubject_RFC2253Name = caSubject.getRFC2253Name(); 
        boolean equals3 = dbSubject_RFC2253Name.equals(caSubject_RFC2253Name);
        
        String dbSubject_RFC1779Name = dbSubject.getRFC1779Name(); 
        String caSubject_RFC1779Name = caSubject.getRFC1779Name(); 
        boolean equals4 = dbSubject_RFC1779Name.equals(caSubject_RFC1779Name);
        
        debug.trace("klmapi", CLASS_NAME, METHOD, 
                          "X500Name.equals: " + equals1 
                + "X500Name.toString.equals: " + equals2
                + "\n"
                + "rfc2253.equals: " + equals3 
                    + " (" + dbSubject_RFC2253Name + "; " + caSubject_RFC2253Name + ")"
                + "\n"
                + "rfc1779.equals: " + equals4 
                    + " (" + dbSubject_RFC1779Name + "; " + caSubject_RFC1779Name + ")"
        );
        
        // END DIAG
        

        
        if ( dbSubject.equals( caSubject ) ||                           // compare objects
                dbSubject.toString().equalsIgnoreCase(caSubject.toString()) || // compare strings
                dbSubject_RFC2253Name.equals(caSubject_RFC2253Name) || 
                dbSubject_RFC1779Name.equals(caSubject_RFC1779Name)
           ){
            
            // ok
            
        } else {

            debug.trace("klmapi", CLASS_NAME, METHOD,
                    "subject names do not match, name in cert:"
                            + caSubject.getRFC2253Name()
                            + ", name in database:"
                            + dbSubject.getRFC2253Name());

            throw new KLMException("CTGKM0549E");
        }

        debug.exit("klmapi", CLASS_NAME, METHOD);

    }
}
