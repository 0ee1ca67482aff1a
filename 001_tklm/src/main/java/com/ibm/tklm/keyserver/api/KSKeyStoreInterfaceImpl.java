/*
 * Implements the key store operations of KSKeyStoreInterface on top of EkmServer's named key
 * stores, doing every lookup and change on a ShadowKeyStore obtained from ShadowKeyStoreFactory.
 * Each public operation first checks its arguments and that EkmServer has a KeyStore under the
 * instance name, then works on the shadow store. Mutating methods are synchronized. When asked to
 * commit, they write through the shadow store or fall back to EkmServer.storeKeyStore, and if the
 * write fails they reload the key store, first removing a newly added alias. A static flag set by
 * keystoreChanged makes the next shadow store fetch refresh from the live key store. All message,
 * configuration and algorithm text comes from a string table decoded by a static initializer at
 * class load, and failures surface as KLMException.
 */
package com.ibm.tklm.keyserver.api;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.keystore.ShadowKeyStore;
import com.ibm.tklm.common.keystore.ShadowKeyStoreFactory;
import com.ibm.tklm.common.ksinterface.KSKeyStoreInterface;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.kmip.enums.AlgorithmType;
import com.ibm.tklm.keyserver.ekm.EkmServer;

import java.io.IOException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class KSKeyStoreInterfaceImpl extends KSKeyStoreInterface {

	/**
	 * Cleared by keystoreChanged and set back by getShadowKeyStore once it has refreshed the
	 * shadow store from the live key store. Being static, the flag is shared by every instance of
	 * this class.
	 */
	static boolean keystoreIsCurrent = true;

    static boolean initd = false;
   
	static KMSDebug debug = KMSDebug.getInstance();
	
	// assigned once the string table has been decoded
	private static PropertyResource propertyResource;
	
	static final String CLASSNAME = KSKeyStoreInterfaceImpl.class.getName();

	/**
	 * Reads the batch update size from the EkmServer configuration under a key from the string
	 * table. Any lookup or parse failure is traced and the size stays 0.
	 */
	private static int getConfigBatchUpdateSize() {

		int msgBatchUpdateSize = 0;
		
		try {
			
			EkmServer ekmServer = EkmServer.getInstance();
			
			String sizeProp = (String)ekmServer.getConfig().get(strings[9]);
			
			msgBatchUpdateSize = Integer.parseInt(sizeProp == null ? "" : sizeProp);
		} catch (Exception e) {
			
			debug.trace(strings[4], CLASSNAME, strings[11], strings[10]);
		}
		
		return msgBatchUpdateSize;
	}
	
	/**
	 * Reads the batch update timer from the same configuration. When the property is absent, a
	 * default taken from the string table is parsed instead, and any failure is traced and leaves
	 * 0.
	 */
	private static long getConfigBatchUpdateTimer() {
		
        Long msgBatchUpdateTimer = (long) 0;
		
		try {
			EkmServer ekmServer = EkmServer.getInstance();
			String timerProp = (String)ekmServer.getConfig().get(strings[23]);
			msgBatchUpdateTimer = Long.parseLong(timerProp == null ? strings[22] : timerProp);
		} catch (Exception e) {
			debug.trace(strings[4], CLASSNAME, strings[21], strings[24]);
		}
		
		return msgBatchUpdateTimer;
	}
	
	public KSKeyStoreInterfaceImpl() throws KLMException {
		init();
	}

	private void init() throws KLMException {
	}

	/**
	 * The answer comes from the shadow key store, but only after EkmServer confirms that a key
	 * store exists under this instance name.
	 */
	public boolean containsEntry(String instance, String alias)
			throws KLMException {
		
		
	    debug.trace(strings[4], CLASSNAME,
	    		strings[60], strings[0]+instance+strings[7]
				+ alias);

		
		if (instance == null || alias == null) {

			
			debug.trace(strings[4], CLASSNAME,
					strings[60], strings[5]);

			throw new KLMException(strings[2]);
		}
		try {
			KeyStore keyStore = EkmServer.getInstance().getNamedKeyStore(instance);
		    
			if (keyStore == null) {
				
				debug.trace(strings[4], CLASSNAME,
						strings[60], strings[1]);

				throw new KLMException(strings[2]);
			}
			
			ShadowKeyStore shadowKeyStore = getShadowKeyStore(instance);
			
			return shadowKeyStore.containsAlias(alias);
		} catch (Exception e) {
			
			debug.trace(strings[4], CLASSNAME,
					strings[60], e);

			// Every failure, including the KLMExceptions thrown above, is rewrapped here keeping
			// only its message.
			throw new KLMException(e.getMessage());
		}
	}

	/**
	 * Delete a KeyStore entry
	 * 
	 * @param instance
	 *            , the key store instance name
	 * @param alias
	 *            , the key store alias
	 * @param password
	 *            , the key store password
	 */
	public synchronized void deleteEntry(String instance, String alias,
			char[] password, boolean commit) throws KLMException {
	   
	    debug.trace(strings[4], CLASSNAME,
	    		strings[47], strings[0]+instance+strings[7]
				+ alias);
		// The password is required even when commit is false, because the reload below for certain
		// store types needs it as well.
		if (instance == null || alias == null || password == null) {

		
			debug.trace(strings[4], CLASSNAME,
					strings[47], strings[5]);
			throw new KLMException(strings[2]);
		}
		try {

			KeyStore keyStore;
			EkmServer ekm = EkmServer.getInstance();
			
			keyStore = ekm.getNamedKeyStore(instance);
			
			ShadowKeyStore shadowKeyStore =  getShadowKeyStore(instance);
			
			if (keyStore == null) {
				debug.trace(strings[4], CLASSNAME,
						strings[47], strings[1]);

				throw new KLMException(strings[2]);
			}
			
			// For two key store types named in the string table, the live key store is reloaded
			// with the given password before the entry is removed, whatever the value of commit.
			if (keyStore.getType().equalsIgnoreCase(strings[29])
					|| keyStore.getType().equalsIgnoreCase(strings[28])) {
				debug.trace(strings[4], CLASSNAME,
						strings[47], strings[27]);

			ekm.reloadKeyStore(instance,password);
				
			
			}

			// Only the shadow store is changed here. A write happens only when commit is true.
			shadowKeyStore.deleteEntry(alias);
			
			try {
				// If the shadow store's store returns false, the change is written through this
				// class's store, which hands it to EkmServer.storeKeyStore.
				if (commit && !shadowKeyStore.store(instance, password)) {
					store(instance, password);
					
				}
			} catch (IOException ioe) {
				// After a failed write, the key store is reloaded with the same password. The
				// original IOException is rethrown whether or not the reload works, and the outer
				// catch then turns it into a KLMException.
				try {
					ekm.reloadKeyStore(instance, password);
				} catch (Exception e) {
					debug.trace(strings[4], CLASSNAME,
							strings[47], e);

					throw ioe;
				}
				throw ioe;
			} catch (Exception i) {
				// Other failures also trigger a reload. If that reload fails too, its message
				// replaces the original one.
				try {
					ekm.reloadKeyStore(instance, password);
				} catch (Exception e) {
					debug.trace(strings[4], CLASSNAME,
							strings[47], i);
					throw new KLMException(e.getMessage());
				}
				throw new KLMException(i.getMessage());
			}

		} catch (Exception e) {
			debug.trace(strings[4], CLASSNAME,
					strings[47], e);

			throw new KLMException(e.getMessage());
		}
	}

	/**
	 * Delete a KeyStore entries
	 * 
	 * @param instance
	 *            , the key store instance name
	 * @param aliases
	 *            , the key store aliases
	 * @param password
	 *            , the key store password
	 */
	public synchronized void deleteEntries(String instance,
			Vector<String> aliases, char[] password, boolean commit) throws KLMException{

		debug.trace(strings[4], CLASSNAME,
				strings[26],
				strings[0]+instance);
		// A null vector is rejected, but an empty one is accepted: nothing is removed and the
		// commit step still runs.
		if (instance == null || aliases == null || password == null) {
			debug.trace(strings[4], CLASSNAME,
					strings[26], strings[5]);
			throw new KLMException(strings[2]);
		}
		try {

			KeyStore keyStore;
			EkmServer ekm = EkmServer.getInstance();

			keyStore = ekm.getNamedKeyStore(instance);
			ShadowKeyStore shadowKeyStore =  getShadowKeyStore(instance);

			if (keyStore == null) {
				debug.trace(strings[4], CLASSNAME,
						strings[26], strings[1]);

				throw new KLMException(strings[2]);
			}

			if (keyStore.getType().equalsIgnoreCase(strings[29])
					|| keyStore.getType().equalsIgnoreCase(strings[28])) {
				debug.trace(strings[4], CLASSNAME,
						strings[26], strings[27]);

				// Same type-dependent reload as in deleteEntry, done once for the whole batch.
				ekm.reloadKeyStore(instance, password);
			}


			for (int i = 0; i < aliases.size(); i++) {

				// Aliases are removed one by one in vector order, all from the same shadow store
				// fetched above.
				shadowKeyStore.deleteEntry(aliases.get(i));

			}


			// All removals share a single write. On failure only the reload is done; no alias is
			// put back in the shadow store.
			try {
				if (commit && !shadowKeyStore.store(instance, password)) {
					store(instance, password);
				}
			} catch (IOException ioe) {
				try {
					ekm.reloadKeyStore(instance, password);
				} catch (Exception e) {
					debug.trace(strings[4], CLASSNAME,
							strings[26], e);
					throw ioe;
				}
				throw ioe;
			} catch (Exception i) {
				try {
					ekm.reloadKeyStore(instance, password);
				} catch (Exception e) {
					debug.trace(strings[4], CLASSNAME,
							strings[26], i);
					throw new KLMException(e.getMessage());
				}
				debug.trace(strings[4], CLASSNAME,
						strings[26], i);
				throw new KLMException(i.getMessage());
			}

		} catch (Exception e) {
			debug.trace(strings[4], CLASSNAME,
					strings[26], e);
			throw new KLMException(e.getMessage());
		}
	}
	/**
	 * Retrieve a KeyStore private key
	 * 
	 * @param instance
	 *            , the key store instance name
	 * @param alias
	 *            , the key store alias
	 * @param password
	 *            , the key store password
	 * @return KLMKey;
	 */
	@Override
	public KLMKey getKeyEntry(String instance, String alias, char[] password)
			throws KLMException {
	    
	    debug.trace(strings[4], CLASSNAME,
	    		strings[36], strings[0]+instance+strings[7]
				+ alias);

		if (instance == null || alias == null || password == null) {

			
			debug.trace(strings[4], CLASSNAME,
					strings[36], strings[35]);
			throw new KLMException(strings[2]);
		}
		try {
			KeyStore keyStore = EkmServer.getInstance().getNamedKeyStore(instance);
			
			if (keyStore == null) {
				
				debug.trace(strings[4], CLASSNAME,
						strings[36], strings[1]);

				throw new KLMException(strings[2]);
			}
			
			ShadowKeyStore shadowKeyStore = getShadowKeyStore(instance);

			// The password serves as the key protection password. A null result, from a missing
			// alias or an entry that is not a key, ends in a KLMException.
			Key key = shadowKeyStore.getKey(alias, password);
			
			if (key == null) {
				
				debug.trace(strings[4], CLASSNAME,
						strings[36], strings[1]);

				throw new KLMException(strings[2]);
			}
			
			
			KLMKey myKey = new KLMKey();

			myKey.setAlias(alias);
			
			String algo = key.getAlgorithm();
			
			// Two algorithm names from the string table are translated to the AlgorithmType enum
			// names ECDSA and TRIPLE_DES. Any other algorithm name is passed through unchanged.
			if(strings[34].equals(algo)) {
				
				algo = AlgorithmType.ECDSA.name();
			} else if(strings[33].equals(algo)) {
				algo = AlgorithmType.TRIPLE_DES.name();
			}
			
			myKey.setAlgorithm(algo);
			// The Key returned by the shadow store is set as the key material without conversion.
			myKey.setKeyMaterial(key);

			return myKey;
		} catch (Exception e) {
			
			debug.trace(strings[4], CLASSNAME,
					strings[36], e);

			throw new KLMException(e.getMessage());
		}
	}

	/**
	 * Retrieve a KeyStore certificate
	 * 
	 * @param instance
	 *            , the key store instance name
	 * @param alias
	 *            , the key store certificate alias
	 * @return X509 certificate;
	 */
	public KLMCertificate getCertEntry(String instance, String alias)
			throws KLMException {
		debug.trace(strings[4], CLASSNAME,
				strings[32], strings[0]+instance+strings[7]
				+ alias);
		X509Certificate x509cert = null;
		Certificate cert = null;
		if (instance == null || alias == null) {
			debug.trace(strings[4], CLASSNAME,
					strings[32], strings[5]);
			throw new KLMException(strings[2]);
		}
		try {
			
			KeyStore keyStore = EkmServer.getInstance().getNamedKeyStore(
					instance);
			ShadowKeyStore shadowKeyStore = getShadowKeyStore(instance);
	

			if (keyStore == null) {
				
				debug.trace(strings[4], CLASSNAME,
						strings[32], strings[19]);

				throw new KLMException(strings[2]);
			}
			
			// A missing certificate and a non-X509 one both end as KLMException. Unlike most
			// methods here, the outer catch wraps the exception object itself rather than just its
			// message.
			cert = shadowKeyStore.getCertificate(alias);
			
			if (cert == null) {
				throw new KLMException(strings[31]);
			} else if (cert instanceof X509Certificate) {
				x509cert = (X509Certificate) cert;
			} else {
				
				debug.trace(strings[4], CLASSNAME,
						strings[32], strings[30]);

				throw new KLMException(strings[2]);
			}
			KLMCertificate ksCert = new KLMCertificate();
			ksCert.setAlias(alias);
			ksCert.setCertificateMaterial(x509cert);
			return ksCert;
		} catch (Exception e) {
			
			debug.trace(strings[4], CLASSNAME,
					strings[32], e);
			
			throw new KLMException(e);
		}
	}

	/**
	 * Add a private key to the KeStore
	 * 
	 * @param instance
	 *            , the key store instance name
	 * @param klmKey
	 *            , the key and its alias
	 * @param password
	 *            , the key store password
	 */
	@Override
	public synchronized void setKeyEntry(String instance,
			KLMKey klmKey, char[] password, KLMCertificate[] certs, boolean commitKeyStoreChange)
			throws IOException, KLMException {

		debug.trace(strings[4], CLASSNAME,
				strings[8],strings[0]+instance+strings[7]
				+ klmKey.getAlias());

		// klmKey must be non-null, since its alias is read for the trace above before this check.
		// The key material must be present too.
		if (instance == null || klmKey.getAlias() == null || password == null
				|| klmKey.getKeyMaterial() == null) {
			debug.trace(strings[4], CLASSNAME,
					strings[8], strings[5]);
			throw new KLMException(strings[2]);
		}
		try {
			KeyStore keyStore;
			EkmServer ekm = EkmServer.getInstance();

			keyStore = ekm.getNamedKeyStore(instance);
			
			if (keyStore == null) {
				debug.trace(strings[4], CLASSNAME,
						strings[8], strings[1]);

				throw new KLMException(strings[2]);
			}
			
			ShadowKeyStore shadowKeyStore =  getShadowKeyStore(instance);
			
			// An existing alias of either entry kind is rejected, so this method never overwrites
			// an entry. The alias goes to KLMException as a message argument.
			if(shadowKeyStore.containsAlias(klmKey.getAlias())) {
				debug.trace(strings[4], CLASSNAME,
						strings[8], strings[6] + klmKey.getAlias());
				throw new KLMException(strings[3], new Object[] {klmKey.getAlias()} ); 
			}
			

			
			// Store the secret key

			// transform the format into a proper certificate array
			
			Certificate[]  list = null;
			// Certificates are unwrapped in array order into a plain Certificate array. With null
			// certs, the entry is stored with a null chain.
			if(certs != null) {
					
					list = new Certificate[certs.length];
								
					for(int count =0;count<certs.length;count++) {
		
						KLMCertificate cert = certs[count];
		
						list[count] = cert.getCertificateMaterial();
					}
			}
			

			// The same password protects the key entry and is used again below to store the key
			// store.
			shadowKeyStore.setKeyEntry(klmKey.getAlias(),
					klmKey.getKeyMaterial(),password , list);
			
			// now commit the change to the key store
			try {

				// With commitKeyStoreChange false, the new entry exists only in the shadow store
				// until a later committing call writes it.
				if(commitKeyStoreChange) {
					
					if (!shadowKeyStore.store(instance, password)) {
						store(instance, password);
					}			
				}

			} catch (IOException ioe) {
				
				// This is the rollback for a failed write. The new alias is removed from the
				// shadow store, then the key store is reloaded. If either step fails, the original
				// IOException is still what is rethrown.
				debug.trace(strings[4], CLASSNAME,
						strings[8], ioe);

				try {
					if(shadowKeyStore.containsAlias(klmKey.getAlias())) {
							shadowKeyStore.deleteEntry(klmKey.getAlias());
						
					}
				} catch (Exception e) {
					
					debug.trace(strings[4], CLASSNAME,
							strings[8], e);
					throw ioe;
				}
				try {
					ekm.reloadKeyStore(instance, password);
				} catch (Exception e) {
					
					debug.trace(strings[4], CLASSNAME,
							strings[8], e);
					throw ioe;
				}
				throw ioe;
			} catch (Exception i) {
				
				// Other failures get the same rollback. A failed alias removal rethrows the
				// original exception, while a failed reload replaces the message with the reload
				// error's message.
				debug.trace(strings[4], CLASSNAME,
						strings[8], i);

				try {
					if(shadowKeyStore.containsAlias(klmKey.getAlias())) {
						shadowKeyStore.deleteEntry(klmKey.getAlias());
					}

				} catch (Exception e) {

					debug.trace(strings[4], CLASSNAME,
							strings[8], e);
					
					throw i;
				}
				try {
					ekm.reloadKeyStore(instance, password);
				} catch (Exception e) {
					
					debug.trace(strings[4], CLASSNAME,
							strings[8], i);
					throw new KLMException(e.getMessage());
				}
				throw new KLMException(i.getMessage());
			}

		} catch (Exception e) {
			
			debug.trace(strings[4], CLASSNAME,
					strings[8], e);
			throw new KLMException(e.getMessage());
		}
	}
	
	/**
	 * Add a certificate to the KeStore
	 * 
	 * @param instance
	 *            , the key store instance name
	 * @param klmCert
	 *            , the certificate and its alias
	 * @param password
	 *            , the key store password
	 */
	public synchronized void setCertEntry(String instance,
			KLMCertificate klmCert, char[] password, boolean commit)
			throws IOException, KLMException {

        debug.trace(strings[4], CLASSNAME,
        		strings[48], strings[0] + instance+ strings[7]
				+ klmCert.getAlias());
				// klmCert must be non-null, since its alias is read for the trace above. The
				// certificate material itself is not checked before being stored.
				if (instance == null || klmCert.getAlias() == null || password == null) {


			debug.trace(strings[4], CLASSNAME,
					strings[48], strings[5]);
			throw new KLMException(strings[2]);
		}
		try {
			KeyStore keyStore;

			EkmServer ekm = EkmServer.getInstance();
			keyStore = ekm.getNamedKeyStore(instance);

			if (keyStore == null) {
				debug.trace(strings[4], CLASSNAME,
						strings[48], strings[1]);

				throw new KLMException(strings[2]);
			}
			
			ShadowKeyStore shadowKeyStore =  getShadowKeyStore(instance);
			
			// Unlike setKeyEntry, the duplicate-alias message is formatted through
			// propertyResource here and only then wrapped.
			if(shadowKeyStore.containsAlias(klmCert.getAlias())) {
				debug.trace(strings[4], CLASSNAME,
						strings[48], strings[6] + klmCert.getAlias());
				throw new KLMException(propertyResource.getFormattedString(strings[3], new Object[] {klmCert.getAlias()} )); 
			}
			
			// The certificate goes into the shadow store first. It is written only when commit is
			// true, following the same store fallback as the other mutators.
			shadowKeyStore.setCertificateEntry(klmCert.getAlias(),
					klmCert.getCertificateMaterial());
			// now commit the change to the key store
			try {

				if(commit) {
					if (!shadowKeyStore.store(instance, password)) {
						store(instance, password);
					}			
				}


			} catch (IOException ioe) {
				
				debug.trace(strings[4], CLASSNAME,
						strings[48], ioe);
				// Rollback mirrors setKeyEntry: the alias just added is removed, the key store is
				// reloaded, and the original IOException is rethrown.
				try {

					if(shadowKeyStore.containsAlias(klmCert.getAlias())) {
						shadowKeyStore.deleteEntry(klmCert.getAlias());
					}


				} catch (Exception e) {

					debug.trace(strings[4], CLASSNAME,
							strings[48], e);
					
					throw ioe;
				}
				try {
					ekm.reloadKeyStore(instance, password);
				} catch (Exception e) {
					debug.trace(strings[4], CLASSNAME,
							strings[48], e);					
					throw ioe;
				}
				throw ioe;
			} catch (Exception i) {
				
				debug.trace(strings[4], CLASSNAME,
						strings[48], i);

				// Non-IO failures are rolled back the same way. If the reload fails, its message
				// replaces the original one.
				try {

					if(shadowKeyStore.containsAlias(klmCert.getAlias())) {
						shadowKeyStore.deleteEntry(klmCert.getAlias());
					}


				} catch (Exception e) {

					debug.trace(strings[4], CLASSNAME,
							strings[48], e);					
					throw i;
				}
				try {

					ekm.reloadKeyStore(instance, password);
				} catch (Exception e) {

					debug.trace(strings[4], CLASSNAME,
							strings[48], i);					
					throw new KLMException(e.getMessage());
				}
				throw new KLMException(i.getMessage());
			}
		} catch (Exception e) {
			
			debug.trace(strings[4], CLASSNAME,
					strings[48], e);
			
			throw new KLMException(e.getMessage());
		}
	}

	/**
	 * Store the KeyStore into a file
	 * 
	 * @param instance
	 *            , the key store instance name
	 * @param password
	 *            , the key store password
	 */
	public synchronized void store(String instance, char[] password) throws IOException, KLMException {
		
		debug.trace(strings[4], CLASSNAME,
				strings[25],  strings[0]+instance);
		

		// The instance and password are checked here as well, because the mutators call store
		// directly as their fallback.
		if (instance == null || password == null) {
			debug.trace(strings[4], CLASSNAME,
					strings[25], strings[5]);
			throw new KLMException(strings[2]);
		}
		try {

			EkmServer ekm = EkmServer.getInstance();
			// The actual write is done by EkmServer.storeKeyStore. KLMExceptions pass through
			// unchanged, and anything else is converted keeping only its message.
			ekm.storeKeyStore(instance, password);
		} catch(KLMException kle) {
			
			debug.trace(strings[4], CLASSNAME,
					strings[25], kle);
			throw kle;
		} catch(Exception e) {

			debug.trace(strings[4], CLASSNAME,
					strings[25], e);
			throw new KLMException(e.getMessage());			
		} 

	}

	/**
	 * Check whether an alias is a certificate entry
	 * 
	 * @param alias
	 *            , the key store alias
	 * @return boolean indicating whether the instance constains a certificate
	 *         entry
	 */
	public boolean isCertificateEntry(String instance, String alias)
			throws KLMException {
		boolean isCertEntry = false;

		// Unlike the neighbouring methods, arguments are checked before the entry trace, so null
		// arguments are never concatenated into it.
		if(instance == null || alias == null) {
			
			debug.trace(strings[4], CLASSNAME,
					strings[51], strings[5]);
			throw new KLMException(strings[2]);	
						
		}
		
		debug.trace(strings[4], CLASSNAME,
				strings[51], strings[50]+instance+strings[7]
				+ alias);


		try {
			KeyStore keyStore = EkmServer.getInstance().getNamedKeyStore(instance);
		    
			if (keyStore == null) {
				
				debug.trace(strings[4], CLASSNAME,
						strings[51], strings[19]);

				throw new KLMException(strings[2]);
			}
			
			ShadowKeyStore shadowKeyStore = getShadowKeyStore(instance);
			
			// Whether the alias is a certificate entry is decided by the shadow store, not by the
			// KeyStore fetched above.
			isCertEntry = shadowKeyStore.isCertificateEntry(alias);
			
													
			return isCertEntry;
		} catch (Exception e) {
			
			debug.trace(strings[4], CLASSNAME,
					strings[51], e);

			throw new KLMException(e.getMessage());
		}
	}
	
	/**
	 * Check whether an alias is a key entry
	 * 
	 * @param alias
	 *            , the key store alias
	 * @return boolean indicating whether the instance constains a key
	 *         entry
	 */
	public boolean isKeyEntry(String instance, String alias)
			throws KLMException {

		boolean isKeyEntry = false;
		
	    debug.trace(strings[4], CLASSNAME,
	    		strings[58], strings[0]+instance+strings[7]
				+ alias);


		if (instance == null || alias == null) {

			
			debug.trace(strings[4], CLASSNAME,
					strings[58], strings[5]);

			throw new KLMException(strings[2]);
		}
		try {
			KeyStore keyStore = EkmServer.getInstance().getNamedKeyStore(instance);
		    
			if (keyStore == null) {
				
				debug.trace(strings[4], CLASSNAME,
						strings[58], strings[19]);

				throw new KLMException(strings[2]);
			}
			
			ShadowKeyStore shadowKeyStore = getShadowKeyStore(instance);
			
			// Whether the alias is a key entry is decided by the shadow store as well.
			isKeyEntry = shadowKeyStore.isKeyEntry(alias);
						
			return isKeyEntry;

		} catch (Exception e) {
			
			debug.trace(strings[4], CLASSNAME,
					strings[58], e);

			throw new KLMException(e.getMessage());
		}
	}
	/**
	 * Retrieve a list with all KeyStore aliases
	 * 
	 * @param instance
	 *            ,the key store instance name
	 * @return Enumeration;
	 */
	public Enumeration<String> getAliases(String instance) throws KLMException {
		
		
		// No entry trace is written here; only failures are traced.
		if (instance == null) {
			
			debug.trace(strings[4], CLASSNAME,
					strings[57], strings[5]);

			throw new KLMException(strings[2]);
		}
		try {
			KeyStore keyStore = EkmServer.getInstance().getNamedKeyStore(instance);
            
			if (keyStore == null) {
				
				debug.trace(strings[4], CLASSNAME,
						strings[57], strings[19]);

				throw new KLMException(strings[2]);
			}
			
			ShadowKeyStore shadowKeyStore = getShadowKeyStore(instance);
			
			// Aliases are listed from the shadow store, as with every lookup in this class.
			return shadowKeyStore.aliases();
		} catch (Exception e) {
			
			debug.trace(strings[4], CLASSNAME,
					strings[57], e);

			throw new KLMException(e.getMessage());
		}
	}
	/**
	 * Retrieve a KeyStore certificate chain
	 * 
	 * @param instance
	 *            , the key store instance name
	 * @param alias
	 *            , the key store certificate alias
	 * @return X509 certificate[];
	 */
	public KLMCertificate[] getCertificateChain(String instance, String alias)
			throws KLMException {
	    debug.trace(strings[4], CLASSNAME,
	    		strings[20], strings[0]+instance+strings[7]
				+ alias);

		Certificate[] chain = null;
		
		if (instance == null || alias == null) {


			debug.trace(strings[4], CLASSNAME,
					strings[20], strings[5]);
			throw new KLMException(strings[2]);
		}
		try {
			KeyStore keyStore = EkmServer.getInstance().getNamedKeyStore(instance);
		    
			if (keyStore == null) {
				
				debug.trace(strings[4], CLASSNAME,
						strings[20], strings[19]);

				throw new KLMException(strings[2]);
			}
			
			ShadowKeyStore shadowKeyStore = getShadowKeyStore(instance);
			
			chain = shadowKeyStore.getCertificateChain(alias);

			// A null or empty chain returns null rather than an empty array.
			if (chain != null && chain.length > 0) {

				KLMCertificate kmipCerts[] = new KLMCertificate[chain.length];

				for(int i=0;i<chain.length;i++) {

					KLMCertificate kmipCert = new KLMCertificate();					
					// Each element is cast to X509Certificate, and a certificate of another type
					// fails with a ClassCastException that the catch turns into a KLMException. No
					// alias is set on these KLMCertificate objects.
					kmipCert.setCertificateMaterial((X509Certificate)chain[i]);
					kmipCerts[i] = kmipCert;
				}

				return kmipCerts;
			}
			
			return null;
		} catch (Exception e) {
			
			debug.trace(strings[4], CLASSNAME,
					strings[20], e);

			throw new KLMException(e.getMessage());
		}
	}

	/**
	 * Modify the KeyStore instance password.
	 * 
	 * @param instance
	 *            , the key store instance name
	 * @param oldPassword
	 *            , old key store password
	 * @param newPassword
	 *            , new key store password
	 */
	@Override
	public synchronized void changePassword(String instance, char[] oldPassword,
			char[] newPassword) throws KLMException {

		debug.trace(strings[4], CLASSNAME,
				strings[54], strings[0]+instance);
		
		
		// An empty new password is rejected, but an empty old password is allowed through to the
		// shadow store.
		if (instance == null || oldPassword == null || newPassword == null
				|| newPassword.length == 0) {

			
			debug.trace(strings[4], CLASSNAME,
					strings[54], strings[53]);
			throw new KLMException(strings[2]);
		}
		
		// Kept as a String so each use below gets its own fresh char array from toCharArray.
		String newPwdText = new String(newPassword);
		
		
		try {
			EkmServer ekm = EkmServer.getInstance();
			KeyStore keyStore = ekm.getNamedKeyStore(instance);
			

			if (keyStore == null) {
				
				debug.trace(strings[4], CLASSNAME,
						strings[54], strings[19]);
				throw new KLMException(strings[2]);
			}


			String pwdSupport = strings[52];
            	
			// If the lowercased key store type contains a marker from the string table, the method
			// returns without changing anything and only writes a trace message.
			if (keyStore.getType().toLowerCase().contains(pwdSupport)) {

				
				debug.trace(strings[4], CLASSNAME,
						strings[54], strings[56]);

				return;
				
			} else {	
				
				ShadowKeyStore shadowKeyStore = getShadowKeyStore(instance);
			
				// The order matters. The shadow store takes the new password first, then is
				// written under it, and only afterwards is the live key store reloaded with the
				// new password.
				shadowKeyStore.changePassword(oldPassword, newPassword);
				
				debug.trace(strings[4], CLASSNAME,
						strings[54], strings[55]);
	
				
	
				if (!shadowKeyStore.store(instance, newPwdText.toCharArray())) {
					store(instance, newPwdText.toCharArray());
				}
	
				ekm.reloadKeyStore(instance,
						newPwdText.toCharArray());

			}



		} catch (Exception ex) {
			
			debug.trace(strings[4], CLASSNAME,
					strings[54], ex);
			
			throw new KLMException(ex.getMessage());
		}

	}


	/**
	 * Retrieve the KLM key store of the given instance
	 * 
	 * @return KLMKeyStore
	 */
	public KLMKeyStore getKLMKeyStore(String instanceName) throws KLMException {

		// Delegates to EkmServer. A KLMException has its stack trace printed and is rethrown
		// unchanged.
		try {
			debug.trace(strings[4], CLASSNAME,
					strings[49], instanceName);
					
			EkmServer ekmServer = EkmServer.getInstance();
			
			return ekmServer.getKLMKeyStore(instanceName);
		} catch(KLMException kle) {
			
			kle.printStackTrace();
			
			throw kle;
		}
	}


    /**
     * Generates a secret key and adds it, with no certificates and without committing, under an
     * instance, alias and password fixed in the string table. It goes through
     * KSKeyStoreInterface.getInstance rather than this object.
     */
    public  static void testSetKeyEntry() throws Exception {
    
   	
        
    	KSKeyStoreInterface ksInterface = KSKeyStoreInterface.getInstance();
    	
    	SecretKey sk = generateSecretKey();
    	
    	
    	
    	System.out.println(strings[15]);
    	
    	
    	KLMKey kmipKey = new KLMKey();
    	kmipKey.setAlias(strings[14]);
    	kmipKey.setKeyMaterial(sk);
    	
    	char[] pwd = strings[16].toCharArray();
    	
        KLMCertificate[] certs = null;
         
        System.out.println(strings[18]);
        
    	ksInterface.setKeyEntry(strings[17], kmipKey, pwd, certs  , false);

    
    }
    
    
    /**
     * Generates a 1024-bit key pair, using an algorithm and a SecureRandom algorithm named in the
     * string table, and returns only the private key; the public key is fetched and discarded.
     */
    public static PrivateKey generatePrivateKey() throws Exception
    {
    	 KeyPairGenerator kpgen = KeyPairGenerator.getInstance(strings[59]);
    	   kpgen.initialize(1024, SecureRandom.getInstance(strings[13]));
    	     		   
    	   KeyPair keyPair = kpgen.generateKeyPair();
    	   
    	
    	   PrivateKey priv = keyPair.getPrivate();
    	   keyPair.getPublic();
    	
    	
    	return priv;
    }
    
    /**
     * The discarded Cipher.getInstance call throws before any key is made if no provider supports
     * the algorithm name. The key size is left to the KeyGenerator default for that algorithm.
     */
    public static  SecretKey generateSecretKey() throws Exception {
    	
    	
    	
        // Get the generator for building SecretKeys
        Cipher.getInstance(strings[12]);
       
        SecureRandom secureRandom = SecureRandom.getInstance(strings[13]);
        
        KeyGenerator keyGenerator = KeyGenerator.getInstance(strings[12]);
        
        keyGenerator.init(secureRandom);
        
        return keyGenerator.generateKey();
   
    }
    
    
    
	/**
	 * Runs a sample sequence: obtain the interface, add a secret key, read it back, then change
	 * the key store password. Any failure prints a stack trace and ends the run.
	 */
	public static void main(String[] args) {


		System.out.println(strings[37]);

		try {

			System.out.println(strings[46]);

			KSKeyStoreInterface ksInterface = KSKeyStoreInterface.getInstance();
			
			 
			 
			System.out.println(strings[45]);

			

			
			
			System.out.println(strings[44]);
			
			testSetKeyEntry();
			
			System.out.println(strings[43]);
			
			System.out.println(strings[42]);
			
			char[] pwd = strings[16].toCharArray();
						

			// Uses the same instance, alias and password as testSetKeyEntry. The read goes through
			// the shadow store, which the uncommitted add above changed.
			KLMKey key = ksInterface.getKeyEntry(strings[17], strings[14], pwd);
						
			System.out.println(strings[41]);

			
			System.out.println(strings[40]);

			pwd = strings[16].toCharArray();
			
			char[] newPwd = strings[39].toCharArray();

			// Changes the password of the sample instance from the table password to a second one
			// from the table.
			ksInterface.changePassword(strings[17], pwd, newPwd);
			
			System.out.println(strings[38]);

		} catch(Exception e) {
			e.printStackTrace();
		}

	}
	
	
	/**
	 * Flushes the pending changes of the shadow key store of the given instance.
	 * 
	 * @param instance
	 * @throws KLMException
	 */
	public void flush(String instance) throws KLMException {
		
		EkmServer ekmServer = EkmServer.getInstance();
		KeyStore keyStore = ekmServer.getNamedKeyStore(instance);
		
		// Only a missing key store is traced and rejected. The instance name itself is not
		// null-checked first.
		if (keyStore == null) {

			debug.trace(strings[4], CLASSNAME,
					strings[61],strings[19]);
			throw new KLMException(strings[2]);
		}

		try {
			
			// Any failure while flushing is wrapped whole in a KLMException.
			getShadowKeyStore(instance).flush();
		} catch(Exception e) {
			throw new KLMException(e);
		}
		
	}
	
	/**
	 * Marks the shadow keystore as having pending updates, so that it is
	 * refreshed from the keystore the next time it is used.
	 */
	
	public synchronized void keystoreChanged() throws KLMException  {
		
		try {
			
			// Uses the factory's no-argument getInstance. When it returns null, nothing is marked
			// pending and the flag keeps its value.
			ShadowKeyStore shadowKeyStore = ShadowKeyStoreFactory.getInstance();
			if(shadowKeyStore != null) {			
				shadowKeyStore.updatePending();
				keystoreIsCurrent = false;			
			}
		} catch(Exception e) {
			throw new KLMException(e);
		}
		
	}
	

	/**
	 * The shadow store is requested from the factory on every call, with batch settings read fresh
	 * from configuration plus the location, live KeyStore and password of the instance. If
	 * keystoreChanged has cleared the flag, the store is first updated from the live KeyStore and
	 * the flag is set again.
	 */
	private ShadowKeyStore getShadowKeyStore(String instance) throws Exception {

		EkmServer ekmServer = EkmServer.getInstance();
		KLMKeyStore klmKS = ekmServer.getKLMKeyStore(instance);
		KeyStore keyStore = ekmServer.getNamedKeyStore(instance);
		
		ShadowKeyStore shadowKeyStore = ShadowKeyStoreFactory.getInstance(getConfigBatchUpdateSize(), getConfigBatchUpdateTimer(), klmKS.getKeyStoreLocation(), keyStore,klmKS.getKeyStorePwd());
		
		if(!keystoreIsCurrent) {
			shadowKeyStore.update(keyStore);
			keystoreIsCurrent = true;
		}
		
		return shadowKeyStore; 
		
	}

	/**
	 * Has 63 slots, filled in order by the static block below. Slot 62 names the property
	 * resource, and the others supply the trace text, configuration keys, messages and algorithm
	 * names used above.
	 */
	private static final String[] strings = new String[63];
	static {
	    // s holds the encoded text for the current slot and is reassigned after each slot is
	    // stored.
	    String s = "";

	    char[] chars = s.toCharArray(); 
	    int size = chars.length;
	    int index = -1;
	    int i = 0;
	    
	    boolean clear = false;
	    
	    while(true) {
	    	
	    	// The clear flag ensures each buffer is decoded only once before it is stored.
	    	if (!clear) {
	    		
	    		// Each character is XORed in place with one of five key values chosen by its
	    		// position modulo 5. For example, positions 0, 5 and 10 share one key. When the
	    		// loop ends, i equals size.
	    		for (; i < size; i++) {
	    			
	    			if (i % 5 == 0)
	    				chars[i] = (char) (chars[i] ^ 22);
	    			else if (i % 5 == 1)
	    				chars[i] = (char) (chars[i] ^ 77);
	    			else if (i % 5 == 2)
	    				chars[i] = (char) (chars[i] ^ 77);
	    			else if (i % 5 == 3)
	    				chars[i] = (char) (chars[i] ^ 82);
	    			else
	    				chars[i] = (char) (chars[i] ^ 33);

	    		}
	    		clear = true;
	        }
	    	
	    	// Only a fully decoded buffer is interned and stored into a slot.
	    	if(size <=i) {		
	    		
	    		
	    		String intern = new String(chars).intern();
		    	
		    	// index starts at -1, so the first decoded text lands in strings[0]. Each case
		    	// stores into slot index+1 and advances index by one.
		    	switch(index) {
		    	
		    	case -1: strings[0] = intern; s=""; index = 0; break;
		    	case 0: strings[1] = intern; s=""; index = 1; break;
		    	case 1: strings[2] = intern; s=""; index = 2; break;
		    	case 2: strings[3] = intern; s=""; index = 3; break;
		    	case 3: strings[4] = intern; s=""; index = 4; break;
		    	case 4: strings[5] = intern; s=""; index = 5; break;
		    	case 5: strings[6] = intern; s=""; index = 6; break;
		    	case 6: strings[7] = intern; s=""; index = 7; break;
		    	case 7: strings[8] = intern; s=""; index = 8; break;
		    	case 8: strings[9] = intern; s=""; index = 9; break;
		    	case 9: strings[10] = intern; s=""; index = 10; break;
		    	case 10: strings[11] = intern; s=""; index = 11; break;
		    	case 11: strings[12] = intern; s=""; index = 12; break;
		    	case 12: strings[13] = intern; s=""; index = 13; break;
		    	case 13: strings[14] = intern; s=""; index = 14; break;
		    	case 14: strings[15] = intern; s=""; index = 15; break;
		    	case 15: strings[16] = intern; s=""; index = 16; break;
		    	case 16: strings[17] = intern; s=""; index = 17; break;
		    	case 17: strings[18] = intern; s=""; index = 18; break;
		    	case 18: strings[19] = intern; s=""; index = 19; break;
		    	case 19: strings[20] = intern; s=""; index = 20; break;
		    	case 20: strings[21] = intern; s=""; index = 21; break;
		    	case 21: strings[22] = intern; s=""; index = 22; break;
		    	case 22: strings[23] = intern; s=""; index = 23; break;
		    	case 23: strings[24] = intern; s=""; index = 24; break;
		    	case 24: strings[25] = intern; s=""; index = 25; break;
		    	case 25: strings[26] = intern; s=""; index = 26; break;
		    	case 26: strings[27] = intern; s=""; index = 27; break;
		    	case 27: strings[28] = intern; s=""; index = 28; break;
		    	case 28: strings[29] = intern; s=""; index = 29; break;
		    	case 29: strings[30] = intern; s=""; index = 30; break;
		    	case 30: strings[31] = intern; s=""; index = 31; break;
		    	case 31: strings[32] = intern; s=""; index = 32; break;
		    	case 32: strings[33] = intern; s=""; index = 33; break;
		    	case 33: strings[34] = intern; s=""; index = 34; break;
		    	case 34: strings[35] = intern; s=""; index = 35; break;
		    	case 35: strings[36] = intern; s=""; index = 36; break;
		    	case 36: strings[37] = intern; s=""; index = 37; break;
		    	case 37: strings[38] = intern; s=""; index = 38; break;
		    	case 38: strings[39] = intern; s=""; index = 39; break;
		    	case 39: strings[40] = intern; s=""; index = 40; break;
		    	case 40: strings[41] = intern; s=""; index = 41; break;
		    	case 41: strings[42] = intern; s=""; index = 42; break;
		    	case 42: strings[43] = intern; s=""; index = 43; break;
		    	case 43: strings[44] = intern; s=""; index = 44; break;
		    	case 44: strings[45] = intern; s=""; index = 45; break;
		    	case 45: strings[46] = intern; s=""; index = 46; break;
		    	case 46: strings[47] = intern; s=""; index = 47; break;
		    	case 47: strings[48] = intern; s=""; index = 48; break;
		    	case 48: strings[49] = intern; s=""; index = 49; break;
		    	case 49: strings[50] = intern; s=""; index = 50; break;
		    	case 50: strings[51] = intern; s=""; index = 51; break;
		    	case 51: strings[52] = intern; s=""; index = 52; break;
		    	case 52: strings[53] = intern; s=""; index = 53; break;
		    	case 53: strings[54] = intern; s=""; index = 54; break;
		    	case 54: strings[55] = intern; s=""; index = 55; break;
		    	case 55: strings[56] = intern; s=""; index = 56; break;
		    	case 56: strings[57] = intern; s=""; index = 57; break;
		    	case 57: strings[58] = intern; s=""; index = 58; break;
		    	case 58: strings[59] = intern; s=""; index = 59; break;
		    	case 59: strings[60] = intern; s=""; index = 60; break;
		    	case 60: strings[61] = intern; s=""; index = 61; break;
		    	// The last case leaves s alone and sets index to 62, which ends the loop right
		    	// below.
		    	case 61: strings[62] = intern; index = 62; break;
		    	}
		    	
		    	
		    	if(index == 62) break;
		    	
		    	
		    	// Loads the next slot's text and resets size, the clear flag and the position
		    	// counter, so the next pass decodes it from the start.
		    	chars = s.toCharArray();
		    	
		    	size = chars.length;
		    	
		    	clear = false;
		    	
		    	i = 0;
		    	
	    	}

	    }
	    
	    // Assigned only after all 63 slots are filled, from the last slot. The earlier static
	    // fields such as debug and CLASSNAME are already set, since static initialisers run in
	    // textual order.
	    propertyResource = new PropertyResource(strings[62]);
	}		
	
}
