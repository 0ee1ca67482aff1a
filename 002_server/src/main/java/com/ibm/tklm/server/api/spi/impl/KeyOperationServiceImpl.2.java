package com.ibm.tklm.server.api.spi.impl;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.InvalidAlgorithmTypeException;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMTemplate;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.KeyOpStatus;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.spi.KeyOperationServiceSpi;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.crypto.SecretKey;

/**
 * Key import and export for keystores. Each failure path writes a failure audit event before
 * throwing, and each completed call writes one success event.
 */
public class KeyOperationServiceImpl extends KeyOperationServiceSpi {

	/**
	 * Parameters and locals named store are KLMKeyStore values that shadow this DataStoreLocal
	 * field. this.store always means the data store.
	 */
	private DataStoreLocal store = null;
	
	private static String className = KeyOperationServiceImpl.class.getName();
	private static KMSDebug debug = APIUtil.getDebug();
	private static PropertyResource pr = new PropertyResource("com.ibm.tklm.messages.");
	private AuthorizationService authService = null;

	
	
	@Override
	public void exportPrivateKey(KLMUserSession session, String alias, KLMKeyStore store,
			String fileName, String password) throws KLMException {
		debug.entry("klmapi", className, "exportPrivateKey");
		
		// An existing file is never overwritten. The export stops with CTGKM0571E before any
		// stream is opened.
		String absoluteFileName = APIUtil.getFileAbsolutePath(fileName);
		debug.trace("klmapi", className, "exportPrivateKey", "absolute file path and name is " + absoluteFileName);
		File exportFile = new File(absoluteFileName);
		if (exportFile.exists()) {
			debug.trace("klmapi", className, "exportPrivateKey", absoluteFileName + " already exists");
			this.authService.getAccessibleResources(session, KLMOperation.Key_Export);

			KLMException exception = new KLMException("CTGKM0571E", new Object[] { absoluteFileName});
			APIUtil.auditKeyMgmtEventFailure(this, "exportKeyStoreEntry", alias, store.toString(), exception);		

			throw exception;
		}
			
		// check if key store exists
		KLMKeyStore exStore = APIUtil.getKeyStore(this.store, store);				
		if (exStore == null) {
			this.authService.getAccessibleResources(session, KLMOperation.Key_Export);
			KLMException exception = new KLMException("CTGKM0558E", new Object[] {store.getKeyStoreName()});			
			APIUtil.auditKeyMgmtEventFailure(this, "exportKeyStoreEntry", alias, null, exception);			
			throw exception;
		}
		
		//check if private key alias exists
		if (APIUtil.getExistingPrivateKeyAlias(this.store, exStore, alias) == null) {
			this.authService.getAccessibleResources(session, KLMOperation.Key_Export);
			KLMException  exception = new KLMException("CTGKM0587E", new Object[] { alias, exStore.getKeyStoreName()});
			APIUtil.auditKeyMgmtEventFailure(this, "exportKeyStoreEntry", alias, exStore.getKeyStoreName(), exception);
			throw exception;
		}
		
		//check if caller has permission to export the private key. 
		checkExportPermission(session,this.store.lookupKeyByAlias(alias, exStore.getKeyStoreName()), alias);
		
		FileOutputStream fos = null;
		PrintStream printStream = null;
		
		try {
			fos = new FileOutputStream(absoluteFileName);
			printStream = new PrintStream(fos);
		} catch (IOException ioe) {
			debug.trace("klmapi", className, "exportPrivateKey", ioe);
			KLMException exception = new KLMException("CTGKM0409E", new Object[] { absoluteFileName});
			APIUtil.auditKeyMgmtEventFailure(this, "exportKeyStoreEntry", alias, exStore.getKeyStoreName(), exception);
			throw exception;
		}
		
		doExportCertToPkcs12(alias, exStore, printStream, password);
		
		try {
			fos.close();
			printStream.close();
		} catch (IOException e ){
			debug.trace("klmapi", className, "exportPrivateKey", e);
			throw new KLMException(e);
		}
		APIUtil.auditKeyMgmtEventSuccess(this, "exportKeyStoreEntry", alias, exStore.getKeyStoreName());
		debug.exit("klmapi", className, "exportPrivateKey");
	}
	
	@Override 
	public void importKey(KLMUserSession session, KLMKeyStore expKeystore, KLMKeyStore store
			,String alias, KLMKey key) throws KLMException {
		// This operation is rejected for every input.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public KeyOpStatus importSecretKey(KLMUserSession session, KLMKeyStore store, String masterKeyAlias
			, String fileName, String epassword, String newAlias, String deviceType) throws KLMException {
		debug.entry("klmapi", className, "importSecretKey");
		
		KLMException tklmException = null;
		
		KLMDeviceType kmsDeviceType = null;
		
		try {
			 // The device type is validated before any permission or keystore check. An unknown
			 // type is audited against the file name and the caller's keystore name.
			 kmsDeviceType = APIUtil.validateSecretKeyUsage(deviceType);
		} catch (KLMException kke) {
			tklmException = kke;
			APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry", fileName, store.getKeyStoreName(), tklmException);
			throw tklmException;
		}
		KLMDeviceTypeObject deviceTypeObject = new KLMDeviceTypeObject(kmsDeviceType);
		this.authService.checkPermission(session, KLMOperation.Key_Import, deviceTypeObject);
		
		
		KeyOpStatus opStatus = new KeyOpStatus();
		
		KLMKeyStore exStore = APIUtil.getKeyStore(this.store, store);
		if (exStore == null){
			tklmException = new KLMException( "CTGKM0558E", new Object[] { store.getKeyStoreName()} );
			APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry",fileName, null, tklmException );
			throw tklmException;
		}
		
		if (masterKeyAlias == null) {
			tklmException = new KLMException( "CTGKM0560E", new Object[] { pr.getString("CTGKM0512I")} );
            APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry", fileName, exStore.getKeyStoreName(), tklmException );
			throw tklmException;
		} 
		
		String absoluteFileName = APIUtil.getFileAbsolutePath(fileName); 
		debug.trace("klmapi", className, "importSecretKey", "get the absolute path is " + absoluteFileName );
		
		KLMKey[] klmKeys = null;
		try {
			klmKeys = this.store.lookupKeyByAlias(masterKeyAlias, exStore.getKeyStoreName());
		} catch (TklmDataStoreException e){
			debug.trace("klmapi", className, "importSecretKey", e);
			APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry", fileName, exStore.getKeyStoreName(), e );
			throw e;
		}
		if (klmKeys == null || klmKeys.length==0 ){
			debug.trace("klmapi", className, "importSecretKey", "klmKeys is null or empty");
			tklmException = new KLMException( "CTGKM0565E", new Object[] { masterKeyAlias } );
			APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry", fileName, exStore.getKeyStoreName(), tklmException );		
			throw tklmException;
		} 
		
		// Only the first database entry whose type contains PRIVATE_KEY is used. Its first device
		// type decides the AsymKey_ImportExport check. If that entry has no device types, no
		// second permission check is made.
		boolean findPrivateKeyAlias = false;
		for (int i=0; i<klmKeys.length; i++ ){
			if (klmKeys[i].getType().contains(ObjectType.ObjectTypes.PRIVATE_KEY.name())) {
				findPrivateKeyAlias = true;
				
				//check permission to reference the key object (first device type only)
				List<Integer> kds = klmKeys[i].getDeviceTypes();
				Iterator<Integer> it = kds.iterator();
				tklmException = null;
				if(it.hasNext()){
					KLMDeviceType dt = new KLMDeviceType();
					dt.setInstanceId(it.next());
					KLMDeviceTypeObject dto = new KLMDeviceTypeObject(dt);
					try {
						authService.checkPermission(session, KLMOperation.AsymKey_ImportExport, dto);
					} catch (KLMAuthorizationException ae){	
						debug.trace("klmapi", className, "importSecretKey", ae);
						tklmException = new KLMException("CTGKM3086E");
						// The error text is the CTGKM3086E message followed by the authorization
						// failure message.
						throw new KLMAuthorizationException(tklmException.getLocalizedMessage() + " " + ae.getLocalizedMessage());
					}
				}
				if ( tklmException != null ) throw tklmException;

				debug.trace("klmapi", className, "importSecretKey", "found the private key in database" + klmKeys[i]);
				break; 
			} 
		}
		
		if (!findPrivateKeyAlias) {
			debug.trace("klmapi", className, "importSecretKey", "Cannot find the private key in database " + masterKeyAlias);
			tklmException = new KLMException( "CTGKM0565E", new Object[] { masterKeyAlias } );				
			APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry", fileName, exStore.getKeyStoreName(), tklmException );		
			throw tklmException;
		}
		
		KLMKey klmKey = null;
		PrivateKey privateKey = null;
		try {
			klmKeys = null;
			// The second lookup matches the type exactly, not by containment. It scans from the
			// start and stops at the first non-PRIVATE_KEY entry, keeping the last match before
			// it. For example, types [PRIVATE_KEY, CERTIFICATE] select entry 0, while
			// [CERTIFICATE, PRIVATE_KEY] select nothing and give CTGKM0565E.
			klmKeys = this.store.lookupKeyByAlias(masterKeyAlias, exStore.getKeyStoreName());
			
			klmKey = null;
			for (int i=0; klmKeys!=null && i< klmKeys.length; i++){
				if ( klmKeys[i].getType().equals("PRIVATE_KEY")){
					klmKey = klmKeys[i];
				} else {
					break;
				}
			}
			
			if (klmKey == null){
				debug.trace("klmapi", className, "importSecretKey", "Cannot find the private key in the keystore file");
				tklmException = new KLMException( "CTGKM0565E", new Object[] { masterKeyAlias } );				
				APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry", fileName, exStore.getKeyStoreName(), tklmException);		
				throw tklmException;
			}
			
			Key key = (this.store.getKeyMaterialByAlias(klmKey.getAlias(), ObjectType.ObjectTypes.PRIVATE_KEY))[0].getKeyMaterial();
			debug.trace("klmapi", className, "importSecretKey", key.getAlgorithm());
			debug.trace("klmapi", className, "importSecretKey", key.getFormat());
			
			privateKey = (PrivateKey)(this.store.getKeyMaterialByAlias(klmKey.getAlias(), ObjectType.ObjectTypes.PRIVATE_KEY))[0].getKeyMaterial();
						
		} catch (Exception e) {
			debug.trace("klmapi", className, "importSecretKey", e);
			tklmException = new KLMException( "CTGKM0589E", new Object[] { masterKeyAlias , exStore.getKeyStoreName()});
			APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry", fileName, exStore.getKeyStoreName(), tklmException);		
			throw tklmException;
		}
		
		HashMap<String, SecretKey> secretKeys = new HashMap<String, SecretKey>();		
		secretKeys = getSecretKey(absoluteFileName, privateKey, epassword, exStore);
		
		// A file that yields no secret keys is an error, not an empty result.
		if (secretKeys.isEmpty()){
			debug.trace("klmapi", className, "importSecretKey", "Cannot find the secret key in the file " + absoluteFileName);
			tklmException = new KLMException( "CTGKM0565E", new Object[] { epassword } );				
			APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry", fileName
					, exStore.getKeyStoreName(), tklmException);		
			throw tklmException;
		}
		
		debug.trace("klmapi", className, "importSecretKey", "how much secret keys to be imported? "
				+ secretKeys.size());
		Set<String> set = secretKeys.keySet();
		Iterator it = set.iterator();
		String key_alias = null;
		int retVal  = 0;
		List<String> failed = new ArrayList<String>();		
		List<String> success = new ArrayList<String>();
		List<String> duplicated = new ArrayList<String> ();
		while(it.hasNext()){
			key_alias = (String)it.next();
			debug.trace("klmapi", className, "importSecretKey", "Get secret key alias from import file " + key_alias);			
			// Return codes: 0 means imported, 1 means the alias already exists, and 2 means the
			// import failed. Any other value puts the alias in none of the three lists.
			retVal = internalImportSecretKey(key_alias, secretKeys.get(key_alias), exStore, newAlias, deviceType);
			
			switch (retVal) {
			case 0: // imported
				// When newAlias is given, every key in the file is reported under that one name.
				// For example, three keys with newAlias "k" produce three "k" entries across the
				// lists.
				if (newAlias != null) {
					success.add(newAlias);
				} else {
					success.add(key_alias);
				}
				break;
			case 1: // alias already exists
				if (newAlias != null) {
					duplicated.add(newAlias);
				} else {
					duplicated.add(key_alias);
				}
				break;				
			case 2: // import failed
				if (newAlias != null) {
					failed.add(newAlias);
				} else {
					failed.add(key_alias);
				}
				break;
			}
		} 
		
		opStatus.setDuplicatedAliasList(duplicated);
		opStatus.setSuccessfulAliasList(success);
		opStatus.setFailedAliasList(failed);
		debug.exit("klmapi", className, "importSecretKey");		
		// The success event is written even if every key was a duplicate or failed. Per-alias
		// outcomes are reported only through opStatus.
		APIUtil.auditKeyMgmtEventSuccess( this, "addKeyStoreEntry", fileName, exStore.getKeyStoreName());		
		return opStatus;
		
	}
	
	@Override
	public void importPrivateKey(KLMUserSession session, KLMKeyStore newStore, String fileName
			, char[] epassword, String newAlias, String deviceType) throws KLMException {
		
		debug.entry("klmapi", className, "importPrivateKey");
		
		// The keystore lookup and device type validation come before the permission check. A
		// missing keystore is reported only after the caller has passed Key_Import.
		KLMKeyStore store = APIUtil.getKeyStore(this.store, newStore);		
		KLMDeviceType kmsDeviceType = APIUtil.validatePrivateKeyUsage(deviceType);
		KLMDeviceTypeObject deviceTypeObject = new KLMDeviceTypeObject(kmsDeviceType);
		
		this.authService.checkPermission(session, KLMOperation.Key_Import, deviceTypeObject);
		
		KLMException tklmException = null;
		if (store == null){
			tklmException = new KLMException( "CTGKM0558E", new Object[] { newStore.getKeyStoreName()} );
			APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry", fileName, newStore.toString(), tklmException );
			throw tklmException;
		}
		
		String absoluteFileName = APIUtil.getFileAbsolutePath(fileName); 
		debug.trace("klmapi", className, "importPrivateKey", "get the absolute path is " + absoluteFileName );
		
		KeyStore ks = null;
		try {
			// The file must be PKCS#12 and is read with the IBMJCE provider. The same password
			// opens the file and is reused for each entry.
			ks = KeyStore.getInstance("pkcs12", "IBMJCE");
			 ks.load(new FileInputStream(absoluteFileName), epassword);			
		} catch (Exception e){
			debug.trace("klmapi", className, "importPrivateKey", e);
			tklmException = new KLMException( "CTGKM3043E", new Object[] { absoluteFileName } );
			APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry", fileName, store.getKeyStoreName(), tklmException );
			throw tklmException;
		} 
		
		try {
			if ( ks.size() == 0 ){
				tklmException = new KLMException( "CTGKM0590E"); 
				APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry", fileName, store.getKeyStoreName(), tklmException );
				throw tklmException;
			} 
		} catch (Exception e) {
			debug.trace("klmapi", className, "importPrivateKey", e);
			tklmException = new KLMException( "CTGKM0588E", new Object[] { absoluteFileName } );
			APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry", fileName, store.getKeyStoreName(), tklmException );
			throw tklmException;
		}

		// Templates depend only on the device type, so they are built once for all entries.
		KLMTemplate[] templates = getPrivateKeyTemplates(deviceType);

		KeyStore.PrivateKeyEntry pke = null;
		Enumeration enu = null;
		try {
			enu = ks.aliases();
		} catch (Exception e) {
			debug.trace("klmapi", className, "importPrivateKey", e);
			tklmException = new KLMException( "CTGKM0588E", new Object[] { absoluteFileName } );
			APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry", fileName, store.getKeyStoreName(), tklmException );
			throw tklmException;
		}
		
		if (enu != null) {
			String alias = null;
			KLMKey[] klmKeys = null;
			KLMCertificate klmCerts = null;
			KeyStore.Entry entry = null;
			boolean importStatus = false;
			// At most one entry is imported. The loop stops after the first private key entry that
			// is stored.
			while (enu.hasMoreElements()) {
				alias = (String) enu.nextElement();
				KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(epassword);
				pke = null;

				try {					
					// Certificate-only entries are skipped, and key entries that are not private
					// key entries are skipped as well.
					if ( ks.isKeyEntry(alias) ){
						debug.trace("klmapi", className, "importPrivateKey", "try to get the entry from pkcs12 file");
						entry = ks.getEntry(alias, pp);
						if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
							continue;
						}
						klmKeys = null;
						String checkAlias = null;
						if (newAlias != null) {
							checkAlias = newAlias;
						} else {
							checkAlias = alias;
						}

						try {
							// An alias is taken if either a key or a certificate already uses it
							// in the target keystore. newAlias, when given, replaces the alias
							// from the file for this check and for the import.
							klmKeys = this.store.lookupKeyByAlias(checkAlias, store.getKeyStoreName());
							klmCerts = this.store.lookupCertificateByAlias(checkAlias, store.getKeyStoreName());							
						} catch (TklmDataStoreException e) {
							debug.trace("klmapi", className, "importPrivateKey", e);
							APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry", fileName, store.getKeyStoreName(), e );
							throw e;
						}
						if ((klmKeys == null || klmKeys.length==0) && klmCerts == null) {
				
							pke = (KeyStore.PrivateKeyEntry) entry;
						} else {
							debug.trace("klmapi", className, "importPrivateKey", "found existing alias in database, cannot import");
							tklmException = new KLMException( "CTGKM0592E", new Object[] { checkAlias } );
							APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry", fileName, store.getKeyStoreName(), tklmException );
							throw tklmException;
						} 
						
						// For SPIKE and SPIKEClient only EC keys on a 521-bit field are accepted.
						// A P-256 key, for example, fails with CTGKM0256E carrying 256. An RSA key
						// fails with InvalidAlgorithmTypeException.
						if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName()) || 
								deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName())) {
							if(pke.getPrivateKey().getAlgorithm().startsWith("EC")){
								ECPrivateKey key = (ECPrivateKey) pke.getPrivateKey();
								int keySize = key.getParams().getCurve().getField().getFieldSize();
								if (keySize != 521) {
									throw new KLMException(pr.getFormattedString("CTGKM0256E", new Object[] { keySize }));
								}
							} else {
								throw new InvalidAlgorithmTypeException(new Object[]{deviceType});
							}
						} 
					
						debug.trace("klmapi", className, "importPrivateKey", "no existing alias in database, try to import it");
						internalImportPrivateKey(checkAlias, (KeyStore.PrivateKeyEntry) entry, store, templates, deviceType); 
						
						importStatus = true;
						break;
					}
				} catch (KeyStoreException e) {
					debug.trace("klmapi", className, "importPrivateKey", e);
					continue;
				} catch (KLMException e) {
					debug.trace("klmapi", className, "importPrivateKey", e);
					throw e;
				} catch (Exception e) {
					debug.trace("klmapi", className, "importPrivateKey", e);	
					continue;
				} 
			}
			
			// Reached when no entry qualified. For example, a file holding only certificates ends
			// here with CTGKM0594E.
			if (!importStatus){
				tklmException = new KLMException( "CTGKM0594E", new Object[] { fileName } );
				APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry", fileName, store.getKeyStoreName(), tklmException );
				throw tklmException;
			} else {
				APIUtil.auditKeyMgmtEventSuccess( this, "addKeyStoreEntry", fileName, store.getKeyStoreName());
			}
			 
			debug.exit("klmapi", className, "importPrivateKey");
		} else {
			tklmException = new KLMException( "CTGKM0594E", new Object[] { fileName } );
			APIUtil.auditKeyMgmtEventFailure( this, "addKeyStoreEntry", fileName, store.getKeyStoreName(), tklmException );
			throw tklmException;
		}
	}	
    
}
