package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.CertificateAttachedToDeviceException;
import com.ibm.tklm.common.exception.db.dao.KeyAttachedToDeviceException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.spi.CertificateOperationServiceSpi;
import com.ibm.tklm.server.db.daokmip.KmipEntityInterface;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Certificate destroy and search operations. Overloads that take a session add device type
 * permission checks, and the others only look up.
 */
public class CertificateOperationServiceImpl extends CertificateOperationServiceSpi {

	private static final String CLASS_NAME = CertificateOperationServiceImpl.class.getName();
	private static KMSDebug debug = APIUtil.getDebug();	
	private static PropertyResource pr = new PropertyResource("com.ibm.tklm.messages.");
	private AuthorizationService authService = ServiceFactory.getAuthorizationService();
		
	@Override
	public void destroyCertificate(KLMUserSession session, KLMCertificate klmCertificate) throws KLMException {
		debug.entry("klmapi", CLASS_NAME,"destroyCertificate(KLMCertificate)" + " + " + klmCertificate);
		String alias = klmCertificate.getAlias();
		String keyStoreName = klmCertificate.getKeyStoreName();
		// A missing alias or key store name is audited and rejected before any lookup.
		if (alias == null || keyStoreName == null) {
			KLMException exception = new KLMException("CTGKM0580E");
			auditFailure("removeKeyStoreEntry", alias, keyStoreName, pr.getString("CTGKM0580E"));
			throw exception;
		}
		// Lookups and the index match below use this lowercased form, so stored aliases are
		// compared against lowercase text.
		alias = alias.toLowerCase();
		KLMCertificate klmCertificateMeta = APIUtil.getDataStore().lookupCertificateByAlias(alias, keyStoreName);
		APIUtil.getDataStore().getKeyStoreMeta(keyStoreName);
		if (klmCertificateMeta == null) {
			debug.trace("klmapi", CLASS_NAME,
					"destroyCertificate", "Cannot find the certificate to be destroyed in database");
			// The caller's delete access is queried before the not-found error is raised.
			authService.getAccessibleResources(session, KLMOperation.Certificate_Delete);
			KLMException exception = new KLMException("CTGKM0567E", new Object[] {alias});
			auditFailure("removeKeyStoreEntry", alias, keyStoreName, pr.getString("CTGKM0567E"));
			throw exception;
		}
		List<Integer> deviceType = klmCertificateMeta.getDeviceTypes();
		// check whether user can destroy the certificate for the device type of the alias
		KLMDeviceType kdt = new KLMDeviceType();
		// Device types and aliases are parallel lists: the permission is checked only for the
		// device type at the first index whose alias equals the lowercased alias. If the lists are
		// empty or no alias matches, no check runs here.
		if (deviceType.size() != 1) {
			for (int i = 0; i < deviceType.size(); i++) {
				if (klmCertificateMeta.getAliases().get(i).equals(alias)) {
					kdt.setInstanceId(deviceType.get(i));
					KLMDeviceTypeObject kdto = new KLMDeviceTypeObject(kdt);
					authService.checkPermission(session, KLMOperation.Certificate_Delete, kdto);
					break;
				}
			}
		} else {
			kdt.setInstanceId(deviceType.get(0));
			KLMDeviceTypeObject kdto = new KLMDeviceTypeObject(kdt);
			authService.checkPermission(session, KLMOperation.Certificate_Delete, kdto);
		}
		debug.trace("KLMLOCKS", CLASS_NAME, "destroyCertificate", "acquire locks");
		// Locks are taken only after the permission checks pass, and the finally block releases
		// them in reverse order.
		KLMLock[] locksToAcquire = new KLMLock[] { KLMLock.backupRestoreReadLock, KLMLock.configReadLock,
				KLMLock.deviceReadLock, KLMLock.keyCertWriteLock };
		// Taken outside the try, so a failed acquire never reaches the finally block and never
		// unlocks locks it does not hold.
		KLMLock.tryLocks(locksToAcquire);
		try {
			Properties props = APIUtil.getDataStore().getDeviceTypeAttributes(klmCertificateMeta.getDeviceType());
			ConfigServiceImpl configServiceImpl = new ConfigServiceImpl();
			String driveAlias1 = (String)props.getProperty("drive.default.alias1");
			String driveAlias2 = (String)props.getProperty("drive.default.alias2");
			String drivekeystoreSSLAlias = (String)configServiceImpl.getConfigEntry("config.keystore.ssl.certalias");
			String drivekeystoreVPNAlias = (String)configServiceImpl.getConfigEntry("config.keystore.IKEV2SERVER.certalias");
			
			// The device type's default drive aliases and the configured SSL and IKEv2 server
			// certificate aliases are protected. equalsIgnoreCase returns false for a null
			// setting, so an unset entry protects nothing.
			if (alias.equalsIgnoreCase(driveAlias1) || alias.equalsIgnoreCase(driveAlias2)) {
				KLMException exception = new KLMException("CTGKM0760E", new Object[] {alias});
				throw  exception;
			}
			if (alias.equalsIgnoreCase(drivekeystoreSSLAlias) || alias.equalsIgnoreCase(drivekeystoreVPNAlias)) {
				KLMException exception = new KLMException("CTGKM0758E", new Object[] {alias});
				throw  exception;
			}

			KLMDeviceType klmDeviceType = APIUtil.getDataStore().lookupDeviceType(klmCertificateMeta.getDeviceType());
			boolean isVultis = false;
			// For the TS3592 base family, a certificate still in a default or partner rollover
			// cannot be destroyed.
			if (klmDeviceType.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()) {
				isVultis = true;
			}
			if (isVultis) {
				ConfigServiceImpl config = new ConfigServiceImpl();
				String certUUID = klmCertificateMeta.getUUID();
				String drivesVpdVersion = klmDeviceType.getName();
				
				if (config.isRollOver("JAG_SYSTEM_DEFAULT_ROLLOVER", certUUID, drivesVpdVersion)
						|| config.isRollOver("JAG_SYSTEM_PARTNER_ROLLOVER", certUUID, drivesVpdVersion)) {
					KLMException exception = new KLMException("CTGKM1706E", new Object[] {klmCertificateMeta.getAlias()});
					throw exception;
				}
			}
			
			// Certificate metadata goes first: a certificate or key still attached to a device
			// aborts here, before any key, key group or material is removed.
			try {
				debug.trace("klmapi", CLASS_NAME, "destroyCertificate",
						"try to delete cert metadata, cert alias = " + alias + ", key store name = " + keyStoreName);
				APIUtil.getDataStore().deleteCertificateMeta(alias, keyStoreName); // delete certificate metadata
			} catch (CertificateAttachedToDeviceException ex) {
				debug.trace("klmapi", CLASS_NAME, "destroyCertificate", ex);
				auditFailure("removeKeyStoreEntry", alias, keyStoreName, ex.getLocalizedMessage());
				throw ex;
			} catch (KeyAttachedToDeviceException ex) {
				debug.trace("klmapi", CLASS_NAME, "destroyCertificate", ex);
				// Key attachment failures are audited as key management events, not through
				// auditFailure.
				APIUtil.auditKeyMgmtEventFailure(this, "removeKeyStoreEntry", alias, keyStoreName, ex.getLocalizedMessage());
				throw ex;
			} catch (TklmDataStoreException ex) {
				debug.trace("klmapi", CLASS_NAME,"destroyCertificate",ex);
				auditFailure("removeKeyStoreEntry", alias, keyStoreName, ex.getLocalizedMessage());
				throw ex;
			}
			
			try {
				// Keys stored under the same alias in the same key store are destroyed with the
				// certificate: metadata first, then each key's material by UUID.
				KLMKey[] klmKeys = APIUtil.getDataStore().lookupKeyByAlias(alias, keyStoreName);
				if (klmKeys != null && klmKeys.length > 0) {
					debug.trace("klmapi", CLASS_NAME, "destroyCertificate","try to delete key metadata, key alias = " + alias + ", key store name = " + keyStoreName);
					APIUtil.getDataStore().deleteKeyMeta(alias, keyStoreName); // delete key metadata
					DataStoreLocal dataStoreLocal = APIUtil.getDataStore();
					for (int i = 0; i < klmKeys.length; i++) {
						// delete key material from keystore
						dataStoreLocal.removeKeyMaterial(klmKeys[i].getUUID());
					}
				}
			} catch (KeyAttachedToDeviceException ex) {
				debug.trace("klmapi", CLASS_NAME, "destroyCertificate", ex);
				APIUtil.auditKeyMgmtEventFailure(this, "removeKeyStoreEntry", alias, keyStoreName, ex.getLocalizedMessage());
				throw ex;
			} catch (TklmDataStoreException ex) {
				debug.trace("klmapi", CLASS_NAME,"destroyCertificate",ex);
				auditFailure("removeKeyStoreEntry", alias, keyStoreName, ex.getLocalizedMessage());
				throw ex;
			}
			try {
				deleteKeyGroupEntry(klmCertificateMeta);
			} catch (KLMException ex) {
				debug.trace("klmapi", CLASS_NAME,"destroyCertificate(KLMCertificate)", ex);
				auditFailure("removeKeyStoreEntry", alias, keyStoreName, ex.getLocalizedMessage());
				throw ex;
			}
			try {
				debug.trace("klmapi", CLASS_NAME, "destroyCertificate","delete the certificate material from keystore");
				// Material is removed last. A non-data-store failure is wrapped as CTGKM0581E
				// before auditing.
				APIUtil.getDataStore().removeCertificateMaterial(klmCertificateMeta.getUUID());
			} catch (TklmDataStoreException ex) {
				debug.trace("klmapi", CLASS_NAME, "destroyCertificate", ex);
				auditFailure("removeKeyStoreEntry", alias, keyStoreName, ex.getLocalizedMessage());
				throw ex;
			} catch (KLMException ex) {
				debug.trace("klmapi", CLASS_NAME, "destroyCertificate", ex);
				KLMException e = new KLMException("CTGKM0581E", ex);
				auditFailure("removeKeyStoreEntry", alias, keyStoreName, e.getLocalizedMessage());
				throw e;
			}
		}
    	finally {
    		debug.trace("KLMLOCKS", CLASS_NAME, "destroyCertificate", "release locks");
       		KLMLock[] locksToRelease = new KLMLock[] { KLMLock.keyCertWriteLock, KLMLock.deviceReadLock, 
       				KLMLock.configReadLock, KLMLock.backupRestoreReadLock};
       		KLMLock.unlock(locksToRelease);
    	}
		// Reached only after every step succeeds and the locks are released. The protected-alias
		// and rollover refusals throw without an audit record.
		auditSuccess("removeKeyStoreEntry", alias, keyStoreName);
		debug.exit("klmapi", CLASS_NAME,"destroyCertificate(KLMCertificate)" + " " + klmCertificate);
	}
		
	public KLMCertificate searchCertificate(String uuid) throws KLMException {
		
		debug.entry("klmapi", CLASS_NAME,"searchCertificate", new Object[]{uuid});
		try {
			// Null, empty and whitespace-only UUIDs are rejected. This overload does no permission
			// check.
			if (uuid == null || uuid.trim().length() == 0) {
				throw new KLMException("CTGKM0525E");
			}
			KLMCertificate cert = APIUtil.getKMIPDataStore().getCertificate(uuid, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
			if (cert != null) {
				return cert;
			} else {
				debug.trace("klmapi", CLASS_NAME, "searchCertificate","No matches for uuid="+uuid);
				return cert;
			}
		} catch (TklmDataStoreException ex) {
			debug.trace("klmapi", CLASS_NAME,"searchCertificate",ex);
			throw ex;
		}
		finally { 
			debug.exit("klmapi", CLASS_NAME,"searchCertificate"); 
		} 
	}

	@Override
 	public KLMCertificate searchCertificate(KLMUserSession session, String uuid) throws KLMException {
 		debug.entry("klmapi", CLASS_NAME,"searchCertificate", new Object[]{uuid});
 		KLMCertificate cert = null;
 		try {
 			if (uuid == null || uuid.trim().length() == 0) {
 				throw new KLMException("CTGKM0525E");
 			}
			cert = APIUtil.getKMIPDataStore().getCertificate(uuid, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
 			if (cert == null) {
 				debug.trace("klmapi", CLASS_NAME, "searchCertificate","No matches for uuid="+uuid);
 				// The caller's list access is queried even when nothing matches, before null is
 				// returned.
 				authService.getAccessibleResources(session, KLMOperation.Certificate_List);
 				return cert;
 			}
 			List<KLMCertificate> resultList = new ArrayList<KLMCertificate>();
 			resultList.add(cert);
 			Iterator<KLMCertificate> resultIt = resultList.iterator();
 			KLMCertificate resultCert = (KLMCertificate)resultIt.next();
 			List<Integer> deviceTypes = resultCert.getDeviceTypes();
 			// A certificate with no device types is treated as a destroyed object, so a different
 			// permission with no resource is checked.
 			if (deviceTypes == null || deviceTypes.isEmpty()) {
 				//check whether user can access destroyed objects
 				authService.checkPermission(session, KLMOperation.DestroyedObj_List, null);
 				return resultCert;
 			}
 			
 			if (deviceTypes.size() == 1) {
 				KLMDeviceType certdt = new KLMDeviceType();
 				certdt.setInstanceId(deviceTypes.get(0));
 				KLMDeviceTypeObject opdobj = new KLMDeviceTypeObject(certdt);
 				authService.checkPermission(session, KLMOperation.Certificate_List, opdobj);
 			} else {// keep only the entries whose device type the user may list
 				KLMAuthorizationException exception = null;
 				
 				List<String> cAliases = resultCert.getAliases();
 				List<String> cKeyStoreNames = resultCert.getKeyStoreNames();
 				List<String> cKeyStoreUuids = resultCert.getKeyStoreUuids();
				List<Integer> cDeviceTypes = new ArrayList<Integer>();
 				List<String> cAliases2 = new ArrayList<String>();
 				List<String> cKeyStoreNames2 = new ArrayList<String>();
 				List<String> cKeyStoreUuids2 = new ArrayList<String>();
 				for (int i = 0; i < deviceTypes.size(); i++) {
 					try {
 						int deviceType = deviceTypes.get(i);
 	 					KLMDeviceType kdt = new KLMDeviceType();
 	 					kdt.setInstanceId(deviceType);
 	 					KLMDeviceTypeObject kdto = new KLMDeviceTypeObject(kdt);
 	 					authService.checkPermission(session, KLMOperation.Certificate_List, kdto);
 	 					cDeviceTypes.add(deviceType);
 	 					cAliases2.add(cAliases.get(i));
 	 					cKeyStoreNames2.add(cKeyStoreNames.get(i));
 	 					cKeyStoreUuids2.add(cKeyStoreUuids.get(i));
 					} catch (KLMAuthorizationException ae) {
 						debug.trace("klmapi", CLASS_NAME,"searchCertificate(KLMUserSession, String)",ae);
 						exception = ae;
 					}
 				}
 				// Entries are kept only where the caller may list that device type; if none pass,
 				// the last authorization failure is rethrown. Otherwise the certificate's four
 				// parallel lists are replaced in place by the filtered ones.
 				if (cDeviceTypes.isEmpty()) {// not accessible
 					throw exception;
 				} else {// readjust cert
 					resultCert.setAliases(cAliases2);
 					resultCert.setDeviceTypes(cDeviceTypes);
 					resultCert.setKeyStoreNames(cKeyStoreNames2);
 					resultCert.setKeyStoreUuids(cKeyStoreUuids2);
 				}
 			}
 			return resultCert;
 		} catch (KLMAuthorizationException ke) {
 			throw ke;
 		} catch (TklmDataStoreException ex) {
 			debug.trace("klmapi", CLASS_NAME,"searchCertificate",ex);
 			// check whether user can list certificates
 			authService.getAccessibleResources(session, KLMOperation.Certificate_List);
 			throw ex;
 		}
 		finally { debug.exit("klmapi", CLASS_NAME,"searchCertificate"); } 
 	}

	public KLMCertificate searchCertificate(String alias, KLMKeyStore keyStore) throws KLMException {
		// The key store is resolved before tracing, and the not-found message uses the name from
		// the argument. The lookup then uses the resolved name and the alias as given, without
		// lowercasing.
		KLMKeyStore foundKeyStore = APIUtil.getKeyStore(APIUtil.getDataStore(), keyStore);
		if (foundKeyStore == null) {
			throw new KLMException("CTGKM0558E", new Object[] {keyStore.getKeyStoreName()});
		}
		String keyStoreName = foundKeyStore.getKeyStoreName();
		debug.entry("klmapi", CLASS_NAME,"searchCertificate", new Object[]{alias, keyStoreName});
		try {
			if (alias == null || alias.trim().length() == 0 || keyStoreName == null || keyStoreName.trim().length() == 0) {
				throw new KLMException("CTGKM0525E");
			}
			KLMCertificate cert = APIUtil.getDataStore().lookupCertificateByAlias(alias,keyStoreName);
			
			if (cert == null) {
				debug.trace("klmapi", CLASS_NAME, "searchCertificate","No matches for alias="+alias+", keyStoreName="+keyStoreName); 
			}
			
			return cert;
		} catch (TklmDataStoreException ex) {
			debug.trace("klmapi", CLASS_NAME,"searchCertificate",ex);
			throw ex;
		}
		finally {
			debug.exit("klmapi", CLASS_NAME,"searchCertificate"); 
		}
	}

	@Override
 	public KLMCertificate searchCertificate(KLMUserSession session, String alias, KLMKeyStore keyStore) throws KLMException {
 		KLMKeyStore foundKeyStore = APIUtil.getKeyStore(APIUtil.getDataStore(), keyStore);
 		if (foundKeyStore == null) {
			throw new KLMException("CTGKM0558E", new Object[] {keyStore.getKeyStoreName()});
 		}
 		String keyStoreName = foundKeyStore.getKeyStoreName();
 		debug.entry("klmapi", CLASS_NAME,"searchCertificate", new Object[]{alias, keyStoreName});
 		try {
 			if (alias == null || alias.trim().length() == 0 || keyStoreName == null || keyStoreName.trim().length() == 0) {
 				throw new KLMException("CTGKM0525E");
 			}
 			KLMCertificate cert = APIUtil.getDataStore().lookupCertificateByAlias(alias,keyStoreName);
 			
 			if (cert == null) {
 				debug.trace("klmapi", CLASS_NAME, "searchCertificate","No matches for alias="+alias+", keyStoreName="+keyStoreName);
 				// check whether user can list certificates
 				authService.getAccessibleResources(session, KLMOperation.Certificate_List);
 			}
 			
 			// check permission for the certificate's device type
 			if (cert != null) {
 				// Only the certificate's single device type is checked, and its parallel lists are
 				// not filtered.
 				int deviceType = cert.getDeviceType();
 				KLMDeviceType kdt = new KLMDeviceType();
 				kdt.setInstanceId(deviceType);
 				KLMDeviceTypeObject kdto = new KLMDeviceTypeObject(kdt);
 				authService.checkPermission(session, KLMOperation.Certificate_List, kdto);
 			}
 			
 			return cert;
 		} catch (TklmDataStoreException ex) {
 			debug.trace("klmapi", CLASS_NAME,"searchCertificate",ex);
 			// check whether user can list certificates
 			authService.getAccessibleResources(session, KLMOperation.Certificate_List);
 			throw ex;
 		}
 		finally {
 			debug.exit("klmapi", CLASS_NAME,"searchCertificate"); 
 		}
 	}
	 
	public Collection<KLMCertificate> searchCertificates(KLMCertificate certTemplate) throws KLMException {
		debug.entry("klmapi", CLASS_NAME,"searchCertificates");
		try {
			List deviceTypes = certTemplate.getDeviceTypes();
			if (deviceTypes!=null) {
				// The template's device types are replaced with the integer list before the
				// search, so the caller's template is changed.
				certTemplate.setDeviceTypes(APIUtil.getDeviceTypeIntList(deviceTypes));
			}
			Collection<KLMCertificate> cols = APIUtil.getDataStore().searchCertificatesMeta(certTemplate);
			// A null result from the data store becomes an empty list.
			if (cols == null) {
				cols = new ArrayList<KLMCertificate>(0);
			}
			return cols;
		}  catch (TklmDataStoreException ex) {
			debug.trace("klmapi", CLASS_NAME,"searchCertificates",ex);
			throw ex;
		}
		finally {
			debug.exit("klmapi", CLASS_NAME,"searchCertificates"); 
		}
	}

	@Override
 	public Collection<KLMCertificate> searchCertificates(KLMUserSession session, KLMCertificate certTemplate) throws KLMException {
 		debug.entry("klmapi", CLASS_NAME,"searchCertificates");
 		try {
 			List deviceTypes = certTemplate.getDeviceTypes();
 			// Any explicitly requested device type the caller may not list fails the whole search;
 			// null ids are skipped.
 			if (deviceTypes != null && !deviceTypes.isEmpty()) {
 				Iterator<Integer> it = (Iterator<Integer>)deviceTypes.iterator();
 				while (it.hasNext()) {
 					Integer deviceTypeId = it.next();
 					debug.trace("klmapi", CLASS_NAME,"searchCertificates", "get device type id=" + deviceTypeId);
 					if (deviceTypeId != null) {
 						KLMDeviceType kdt = new KLMDeviceType();
 						kdt.setInstanceId(deviceTypeId.intValue());
 						KLMDeviceTypeObject opdobj = new KLMDeviceTypeObject(kdt);
 						authService.checkPermission(session, KLMOperation.Certificate_List, opdobj);
 					}
 				}
 			} else {
 				Collection<KLMDeviceTypeObject> accessibles = (Collection<KLMDeviceTypeObject>) authService.getAccessibleResources(session, KLMOperation.Certificate_List);
 				if (accessibles == null || accessibles.isEmpty()) {
 					// With no accessible device types this returns null, not an empty collection
 					// as the other paths do.
 					return null;
 				} 
 				debug.trace("klmapi", CLASS_NAME,"searchCertificates", "accessible resources:");
 				Iterator<KLMDeviceTypeObject> it = accessibles.iterator();
 				while (it.hasNext()) {
 					KLMDeviceTypeObject kdto = it.next();
 					KLMDeviceType kdt = kdto.getDeviceType();
 					debug.trace("klmapi", CLASS_NAME,"searchCertificates", kdt.toString());
 					if (deviceTypes == null) {
 						deviceTypes = new ArrayList<Integer>();
 					}
 					// This appends to the template's own list when it was empty, rather than to a
 					// copy.
 					deviceTypes.add(Integer.valueOf(kdt.getInstanceId()));
 				}
 			}
 			
 			certTemplate.setDeviceTypes(APIUtil.getDeviceTypeIntList(deviceTypes));
 			debug.trace("klmapi", CLASS_NAME,"searchCertificates","call searchCertificatesMeta with "+certTemplate+", device types in template is "+certTemplate.getDeviceTypes());
 			Collection<KLMCertificate> cols = APIUtil.getDataStore().searchCertificatesMeta(certTemplate, null);
 			if (cols == null) {
 				cols = new ArrayList<KLMCertificate>(0);
 			}
 			return cols;
 		}  catch (TklmDataStoreException ex) {
 			debug.trace("klmapi", CLASS_NAME,"searchCertificates",ex);
 			throw ex;
 		}
 		finally {
 			debug.exit("klmapi", CLASS_NAME,"searchCertificates"); 
 		}
 	}
}
