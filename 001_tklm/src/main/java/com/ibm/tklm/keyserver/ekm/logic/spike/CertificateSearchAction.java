/*
 * Wraps a certificate search so that it can run as a privileged action. run passes the stored
 * certificate to the owning validator's shared certificate operation service and returns the
 * search result. Any exception is traced through the owner's debugger and turned into a null
 * result, so callers must treat null as a possible failure.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.vobjects.KLMCertificate;

import java.security.PrivilegedExceptionAction;

/**
 * An utility class to search specified type of certificates
 * 
 */
public class CertificateSearchAction implements PrivilegedExceptionAction {
    KLMCertificate certificate;
    /**
     * Used only to reach the debugger when the search throws.
     */
    final SpikeCertValidator owner;

    public CertificateSearchAction(SpikeCertValidator owner,
            KLMCertificate certificate) {
        this.owner = owner;
        this.certificate = certificate;
    }

    /**
     * run the search operation
     */
    @Override
    public Object run() throws Exception {
        try {
            // The first argument is always null; the stored certificate supplies the search
            // criteria.
            return SpikeCertValidator.certOperationService.searchCertificates(null, certificate);
        } catch (Exception e) {
            e.printStackTrace();
            SpikeCertValidator.getDebugger(owner).trace(strings[1],
                    SpikeCertValidator.getClassName(), strings[0], e);
        }
        // Reached only after the search has thrown.
        return null;
    }

    private static final String[] strings = new String[2];

    static {
        String[] buffer = strings;

        char ch;
        buffer[0] = "";
        buffer[1] = "";

        // Each entry is rewritten in place. Every character is XORed with one of five values
        // picked by its index modulo 5; for example, index 7 gives 7 % 5 = 2 and uses 0x13.
        for (int looper = 0; looper < buffer.length; looper++) {
            char[] raw = buffer[looper].toCharArray();
            for (int i = 0; i < raw.length; i++) {
                ch = raw[i];
                switch (i % 5) {
                case 0:
                    ch ^= 0x05;
                    break;
                case 1:
                    ch ^= 0x4A;
                    break;
                case 2:
                    ch ^= 0x13;
                    break;
                case 3:
                    ch ^= 0x62;
                    break;
                default:
                    ch ^= 0x3C;
                    break;
                }
                raw[i] = ch;
            }
            buffer[looper] = (new String(raw)).intern();
        }

    }

}
