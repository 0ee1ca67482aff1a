package com.ibm.tklm.server.api;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.tklm.server.api.spi.impl.Crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

/**
 * In-memory view of the JCEKS trust store file in the keystore directory. It is read once in the
 * constructor; setCertificate and deleteCertificate change the in-memory store and then rewrite
 * the whole file.
 */
public class TrustStore implements KLMResource {
	
    static final long serialVersionUID = 1L;
    public static final String DEFAULT_TKLM_TRUSTSTORENAME = "tklmTruststore.jceks";
    public static final String DEFAULT_TKLM_TRUSTSTORETYPE = "jceks";
    public static final String DEFAULT_PROVIDER = "ibmjce";

    private static final String CLASS_NAME = TrustStore.class.getName();
    private static final PropertyResource nlsMessages = new PropertyResource("com.ibm.tklm.messages.");
    private static final KMSDebug debug = APIUtil.getDebug();

    /**
     * Resolved per instance at construction, from the keystore directory current at that moment.
     */
    private String trustStorePath = EncryptionManager.getKeystoreDir() + File.separator 
                                    + DEFAULT_TKLM_TRUSTSTORENAME;

    private KeyStore trustStore;

    /**
     * Loads the trust store from the keystore directory.
     *
     * @throws KLMException if the trust store cannot be created or loaded
     */
    public TrustStore() throws KLMException {
	try {
	    trustStore = KeyStore.getInstance(DEFAULT_TKLM_TRUSTSTORETYPE, new Crypto().getProviderName());
	    // A missing file raises FileNotFoundException, an IOException, and so ends as a
	    // KLMException below.
	    FileInputStream trustStoreInputStream = new FileInputStream( trustStorePath );
	    // Fully qualified because that class shares this class's simple name; the same password is
	    // used to load and to store.
	    try {
	        trustStore.load( trustStoreInputStream, com.ibm.tklm.common.keystore.TrustStore.getPassword());
	    } finally {
	        trustStoreInputStream.close();
	    }
	} catch( KeyStoreException e ) {
	    debug.trace( "klmapi", CLASS_NAME, "TrustStore", "Could not create truststore instance for type: " + DEFAULT_TKLM_TRUSTSTORETYPE );
	    throw new KLMException( e );
	} catch (NoSuchProviderException e) {
	    debug.trace( "klmapi", CLASS_NAME, "TrustStore", "Could not create truststore instance with provider: " + DEFAULT_PROVIDER );
	    throw new KLMException( e );
	} catch( IOException e ) {
	    debug.trace( "klmapi", CLASS_NAME, "TrustStore", "Could not open truststore file: " + trustStorePath );
	    throw new KLMException( e );
	} catch( GeneralSecurityException e ) {
	    debug.trace( "klmapi", CLASS_NAME, "TrustStore", "Key security constraints violated." );
	    throw new KLMException( e );
	}
	if (this.trustStore==null) {
	    throw new KLMException(nlsMessages.getString("CTGKM0518E"));
	}
    }


    public void save() throws KLMException {
	try {
	    // Every entry of the in-memory store is written over the existing file; the file is never
	    // updated entry by entry.
	    FileOutputStream trustStoreOutputStream = new FileOutputStream( trustStorePath );
	    try {
	        trustStore.store( trustStoreOutputStream, com.ibm.tklm.common.keystore.TrustStore.getPassword());
	    } finally {
	        trustStoreOutputStream.close();
	    }
	} catch( KeyStoreException e ) {
	    debug.trace( "klmapi", CLASS_NAME, "TrustStore", "Could not write truststore file of type: " + DEFAULT_TKLM_TRUSTSTORETYPE );
	    throw new KLMException( e );
	} catch( IOException e ) {
	    debug.trace( "klmapi", CLASS_NAME, "TrustStore", "Could not open truststore file: " + trustStorePath );
	    throw new KLMException( e );
	} catch( GeneralSecurityException e ) {
	    debug.trace( "klmapi", CLASS_NAME, "TrustStore", "Key security constraints violated." );
	    throw new KLMException( e );
	}
	if (this.trustStore==null) {
	    throw new KLMException(nlsMessages.getString("CTGKM0518E"));
	}
    }


    /**
     * @return Returns a properly formatted string representation of this.
     */
    @Override
    public String toString() {
	return this.trustStore.toString();
    }


    @Override
    public String getResourceName() {
        return "TKLM internal trust store";
    }
    
	/**
	 * This method returns the certificate for the specified alias.
	 * 
	 * @param alias
	 *            The alias for which the certificate is being retrieved.
	 * 
	 * @return the certificate stored under the alias, or null if there is none.
	 * @throws KLMException
	 */
    public X509Certificate getCertificate( String alias ) throws KLMException {
        X509Certificate cert = null;
        try {
            // KeyStore returns null for an unknown alias; a certificate that is not X.509 fails
            // the cast with ClassCastException.
            cert = (X509Certificate) this.trustStore.getCertificate( alias );
        } catch( KeyStoreException e ) {
            debug.trace( "keystore", CLASS_NAME, "getCertificate", e );
            throw new KLMException( e );
        }
        return cert;
    }
    

    /**
     * @return Returns a map of all the trusted certificates indexed by their alias.
     */
    public Map<String, X509Certificate> getCertificates() throws KLMException {
        // TreeMap keeps the aliases sorted, so callers see a stable order.
        Map<String, X509Certificate> certs = new TreeMap<String, X509Certificate>();
        try {
            Enumeration<String> certAliases = this.trustStore.aliases();
            for( ; certAliases.hasMoreElements(); ) {
                String alias = certAliases.nextElement();
                // Key entries are skipped, so only trusted-certificate entries appear in the map.
                if ((alias!=null) && this.trustStore.isCertificateEntry(alias)) {
                    certs.put( alias, getCertificate( alias ) );
                }
            }
        } catch( KeyStoreException e ) {
            debug.trace( "keystore", CLASS_NAME, "getCertificates", e );
            throw new KLMException( e );
        }
        return certs;
    }
    
    
    /**
     * Stores a certificate in the keystore. Writes the keystore to durable storage.
     * 
     * @param alias The alias to associate with the certificate in the keystore.
     * @param certificate The certificate to store.
     * @throws KLMException Thrown if an error occurred trying to save the certificate.
     */
    public void setCertificate( String alias, X509Certificate certificate ) throws KLMException {
        try {
            // An existing certificate entry under the alias is replaced; KeyStore rejects the call
            // with KeyStoreException if the alias holds a key entry.
            this.trustStore.setCertificateEntry( alias, certificate);
            save();
        } catch( KeyStoreException e ) {
            debug.trace( "keystore", CLASS_NAME, "setCertificate", e );
            // something went wrong - but we may have done a partial update,
            // so remove the entry again.
            try {
                // Removes the alias from the in-memory store only; the file is not rewritten here.
                // A key entry under the alias was left untouched by the failed call, so it stays.
                if( ! this.trustStore.isKeyEntry( alias ) ) {
                    this.trustStore.deleteEntry( alias );
                }
            } catch( KeyStoreException kse )  {
                // not much to do here. 
                debug.trace( "keystore", CLASS_NAME, "setCertificate", kse );
            }
            throw new KLMException( "CTGKM0592E", new Object[] { alias } );
        }
    }


    /**
     * Delete a certificate from the trust store.
     * 
     * @param alias
     *            alias to be used to delete the certificate from the trust store.
     * @throws KLMException
     */
    public void deleteCertificate( String alias ) throws KLMException {
        try {
            // Missing aliases and key entries are both rejected, so key entries cannot be deleted
            // through this method.
            if( ! this.trustStore.isCertificateEntry( alias ) ) {
                // Thrown inside the try but not caught there, since the handler takes only
                // KeyStoreException.
                throw new KLMException( "CTGKS0536E", new Object[] { alias } );
            }
            this.trustStore.deleteEntry(alias);
            save();
        } catch (KeyStoreException e) {
            debug.trace( "keystore", CLASS_NAME, "deleteCertificate", "Failed to delete trusted certificate=" + alias );
            throw new KLMException( e );
        }
    }
}
