package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMCertificateTemplate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKeyTemplate;
import com.ibm.tklm.common.vobjects.KLMTemplate;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.TklmSearchParameters;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.TemplateService;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.CertificateOperationServiceSpi;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Certificate operations: lookups of certificates that are about to expire,
 * searches for certificates that have a private key, filtered searches,
 * device reference counts and retrieval of private key templates.
 */
public class CertificateOperationServiceImpl extends CertificateOperationServiceSpi {

	private static KMSDebug debug = APIUtil.getDebug();
	private AuthorizationService authService = ServiceFactory
			.getAuthorizationService();

	private final static String CLASS_NAME = CertificateOperationServiceImpl.class
			.getName();

	@Override
	public List<KLMCertificate> getToBeExpiredCertificates(
			KLMUserSession clientUserSession, int days, String deviceId,
			Integer instanceId, String passedDeviceTypes[]) throws KLMException {
		debug.entry("klmapi", CLASS_NAME,
				"getToBeExpiredCertificates(KLMUserSession, int, String, Integer, String)");

		Collection<String> authorizedDevTypes = new ArrayList<String>();
		if (passedDeviceTypes != null) {
			for (int j = 0; j < passedDeviceTypes.length; j++) {
				// CHECK LIST PERMISSION:
				KLMDeviceType devType = new KLMDeviceType();
				devType.setName(passedDeviceTypes[j]);
				KLMDeviceTypeObject dto = new KLMDeviceTypeObject(devType);
				authService.checkPermission(clientUserSession,
						KLMOperation.Certificate_List, dto);
				authorizedDevTypes.add(passedDeviceTypes[j]);
				// [~ check for list permission]
			}
		} else {
			// CHECK LIST PERMISSION:
			Collection<KLMDeviceTypeObject> authorizedResources = authService
					.getAccessibleResources(clientUserSession,
							KLMOperation.Certificate_List);
			if (authorizedResources == null || authorizedResources.isEmpty()) {
				return null;
			}
			for (Iterator<KLMDeviceTypeObject> iterator = authorizedResources
					.iterator(); iterator.hasNext();) {
				KLMDeviceTypeObject dto = iterator.next();
				authorizedDevTypes.add(dto.getDeviceType().getName());
			}
			// [~ check for list permission]
		}

		Date from = new Date();
		Date to = new Date(from.getTime() + days * 24 * 60 * 60 * 1000L);
		String[] deviceTypes = (String[]) APIUtil.getDeviceTypeList(authorizedDevTypes)
				.toArray(new String[0]);
		List<KLMCertificate> searchToBeExpiredCertificates = APIUtil.getDataStore()
				.searchToBeExpiredCertificates(null, to, deviceId, instanceId,
						1000, deviceTypes);
		return searchToBeExpiredCertificates;
	}

	@Override
	public List<KLMCertificate> getToBeExpiredCertificates(
			KLMUserSession clientUserSession, int days, String deviceId,
			Integer instanceId, String passedDeviceTypes[], int start, int limit,
			String sort, Map<String, String> filterMap, boolean descending,
			CountHolder ch) throws KLMException {

		debug.entry("klmapi", CLASS_NAME,
				"getToBeExpiredCertificates(KLMUserSession, int, String, Integer, String)");

		Collection<String> authorizedDevTypes = new ArrayList<String>();
		if (passedDeviceTypes != null) {
			for (int j = 0; j < passedDeviceTypes.length; j++) {
				// CHECK LIST PERMISSION:
				KLMDeviceType devType = new KLMDeviceType();
				devType.setName(passedDeviceTypes[j]);
				KLMDeviceTypeObject dto = new KLMDeviceTypeObject(devType);
				authService.checkPermission(clientUserSession,
						KLMOperation.Certificate_List, dto);
				authorizedDevTypes.add(passedDeviceTypes[j]);
				// [~ check for list permission]
			}
		} else {
			// CHECK LIST PERMISSION:
			Collection<KLMDeviceTypeObject> authorizedResources = authService
					.getAccessibleResources(clientUserSession,
							KLMOperation.Certificate_List);
			if (authorizedResources == null || authorizedResources.isEmpty()) {
				return null;
			}
			for (Iterator<KLMDeviceTypeObject> iterator = authorizedResources
					.iterator(); iterator.hasNext();) {
				KLMDeviceTypeObject dto = iterator.next();
				authorizedDevTypes.add(dto.getDeviceType().getName());
			}
			// [~ check for list permission]
		}

		Date from = new Date();
		Date to = new Date(from.getTime() + days * 24 * 60 * 60 * 1000L);
		String[] deviceTypes = (String[]) APIUtil.getDeviceTypeList(authorizedDevTypes)
				.toArray(new String[0]);
		List<KLMCertificate> searchToBeExpiredCertificates = APIUtil.getDataStore()
				.searchToBeExpiredCertificates(null, to, deviceId, instanceId,
						limit, deviceTypes, start, sort, filterMap, descending,
						ch);
		return searchToBeExpiredCertificates;
	}

	@Override
	public Collection<KLMCertificate> searchCertificatesWithPrivateKey(
			KLMUserSession clientUserSession, KLMCertificate certTemplate)
			throws KLMException {
		debug.entry("klmapi", CLASS_NAME,
				"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)");
		if (certTemplate.getUUID() == null) {
			List<Integer> devId = certTemplate.getDeviceTypes();
			if (devId == null || devId.isEmpty()) {
				debug.trace("klmapi",
						CLASS_NAME,
						"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
						"device type is not set");
				Collection<KLMDeviceTypeObject> accessibleDevices = authService
						.getAccessibleResources(clientUserSession,
								KLMOperation.Certificate_List);
				debug.trace(
						"klmapi",
						CLASS_NAME,
						"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
						"get the list of accessible device types "
								+ accessibleDevices);
				if (accessibleDevices == null || accessibleDevices.isEmpty()) {
					return null;
				}
				devId = new ArrayList<Integer>();

				for (KLMDeviceTypeObject dto : accessibleDevices) {
					devId.add(dto.getDeviceType().getInstanceId());
				}
				debug.trace(
						"klmapi",
						CLASS_NAME,
						"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
						"set device types in cert template " + devId);

			} else {
				for (Iterator<Integer> iterator = devId.iterator(); iterator
						.hasNext();) {
					Integer dt = iterator.next();
					KLMDeviceType devType = new KLMDeviceType();
					devType.setInstanceId(dt);
					KLMDeviceTypeObject dto = new KLMDeviceTypeObject(devType);
					authService.checkPermission(clientUserSession,
							KLMOperation.Certificate_List, dto);
				}
			}
			certTemplate.setDeviceTypes(APIUtil.getDeviceTypeIntList(devId));
		}
		try {
			Collection<KLMCertificate> certs = APIUtil.getDataStore()
					.searchCertificatesMetaWithPrivateKey(certTemplate, null);
			if (certs == null) {
				certs = new ArrayList<KLMCertificate>(0);
			}
			if (certTemplate.getUUID() != null) {
				if (certs != null && !certs.isEmpty()) {
					KLMCertificate tmpCert = certs.iterator().next();
					List<Integer> devId = tmpCert.getDeviceTypes();
					if (devId != null && !devId.isEmpty()) {
						for (Iterator<Integer> iterator = devId.iterator(); iterator
								.hasNext();) {
							int dt = iterator.next();
							KLMDeviceType devType = new KLMDeviceType();
							devType.setInstanceId(dt);
							KLMDeviceTypeObject dto = new KLMDeviceTypeObject(
									devType);
							authService.checkPermission(clientUserSession,
									KLMOperation.Certificate_List, dto);
						}
					}
				} else {
					debug.trace("klmapi",
							CLASS_NAME,
							"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
							"this KLMCert has no device type");
					authService.checkPermission(clientUserSession,
							KLMOperation.DestroyedObj_List, null);
				}
			}
			return certs;
		} catch (TklmDataStoreException d) {
			debug.trace("klmapi", CLASS_NAME,
					"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
					d);
			throw d;
		} finally {
			debug.exit("klmapi", CLASS_NAME,
					"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)");
		}
	}

	@Override
	public Collection<KLMCertificate> searchCertificatesWithPrivateKey(
			KLMUserSession clientUserSession, KLMCertificate certTemplate, int begin, int limit)
			throws KLMException {
		debug.entry("klmapi", CLASS_NAME,
				"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)");
		if (certTemplate.getUUID() == null) {
			List<Integer> devId = certTemplate.getDeviceTypes();
			if (devId == null || devId.isEmpty()) {
				debug.trace("klmapi",
						CLASS_NAME,
						"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
						"device type is not set");
				Collection<KLMDeviceTypeObject> accessibleDevices = authService
						.getAccessibleResources(clientUserSession,
								KLMOperation.Certificate_List);
				debug.trace(
						"klmapi",
						CLASS_NAME,
						"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
						"get the list of accessible device types "
								+ accessibleDevices);
				if (accessibleDevices == null || accessibleDevices.isEmpty()) {
					return null;
				}
				devId = new ArrayList<Integer>();

				for (KLMDeviceTypeObject dto : accessibleDevices) {
					devId.add(dto.getDeviceType().getInstanceId());
				}
				debug.trace(
						"klmapi",
						CLASS_NAME,
						"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
						"set device types in cert template " + devId);

			} else {
				for (Iterator<Integer> iterator = devId.iterator(); iterator
						.hasNext();) {
					Integer dt = iterator.next();
					KLMDeviceType devType = new KLMDeviceType();
					devType.setInstanceId(dt);
					KLMDeviceTypeObject dto = new KLMDeviceTypeObject(devType);
					authService.checkPermission(clientUserSession,
							KLMOperation.Certificate_List, dto);
				}
			}
			certTemplate.setDeviceTypes(APIUtil.getDeviceTypeIntList(devId));
		}
		try {
			Collection<KLMCertificate> certs = APIUtil.getDataStore()
					.searchCertificatesMetaWithPrivateKey(certTemplate, null, begin, limit);
			if (certs == null) {
				certs = new ArrayList<KLMCertificate>(0);
			}
			if (certTemplate.getUUID() != null) {
				if (certs != null && !certs.isEmpty()) {
					KLMCertificate tmpCert = certs.iterator().next();
					List<Integer> devId = tmpCert.getDeviceTypes();
					if (devId != null && !devId.isEmpty()) {
						for (Iterator<Integer> iterator = devId.iterator(); iterator
								.hasNext();) {
							int dt = iterator.next();
							KLMDeviceType devType = new KLMDeviceType();
							devType.setInstanceId(dt);
							KLMDeviceTypeObject dto = new KLMDeviceTypeObject(
									devType);
							authService.checkPermission(clientUserSession,
									KLMOperation.Certificate_List, dto);
						}
					}
				} else {
					debug.trace("klmapi",
							CLASS_NAME,
							"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
							"this KLMCert has no device type");
					authService.checkPermission(clientUserSession,
							KLMOperation.DestroyedObj_List, null);
				}
			}
			return certs;
		} catch (TklmDataStoreException d) {
			debug.trace("klmapi", CLASS_NAME,
					"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
					d);
			throw d;
		} finally {
			debug.exit("klmapi", CLASS_NAME,
					"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)");
		}
	}

	@Override
	public Collection<KLMCertificate> searchCertificatesWithPrivateKey(
			KLMUserSession clientUserSession, KLMCertificate certTemplate, int begin, int count,
			String sort, Map<String, String> filter, boolean descending, CountHolder ch) throws KLMException {
		debug.entry("klmapi", CLASS_NAME,
				"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)");
		if (certTemplate.getUUID() == null) {
			List<Integer> devId = certTemplate.getDeviceTypes();
			if (devId == null || devId.isEmpty()) {
				debug.trace("klmapi",
						CLASS_NAME,
						"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
						"device type is not set");
				Collection<KLMDeviceTypeObject> accessibleDevices = authService
						.getAccessibleResources(clientUserSession,
								KLMOperation.Certificate_List);
				debug.trace(
						"klmapi",
						CLASS_NAME,
						"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
						"get the list of accessible device types "
								+ accessibleDevices);
				if (accessibleDevices == null || accessibleDevices.isEmpty()) {
					return null;
				}
				devId = new ArrayList<Integer>();

				for (KLMDeviceTypeObject dto : accessibleDevices) {
					devId.add(dto.getDeviceType().getInstanceId());
				}
				debug.trace(
						"klmapi",
						CLASS_NAME,
						"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
						"set device types in cert template " + devId);

			} else {
				for (Iterator<Integer> iterator = devId.iterator(); iterator
						.hasNext();) {
					Integer dt = iterator.next();
					KLMDeviceType devType = new KLMDeviceType();
					devType.setInstanceId(dt);
					KLMDeviceTypeObject dto = new KLMDeviceTypeObject(devType);
					authService.checkPermission(clientUserSession,
							KLMOperation.Certificate_List, dto);
				}
			}
			certTemplate.setDeviceTypes(APIUtil.getDeviceTypeIntList(devId));
		}
		try {
			Collection<KLMCertificate> certs = APIUtil.getDataStore()
					.searchCertificatesMetaWithPrivateKey(certTemplate, null, begin, count, sort, filter, descending, ch);
			if (certs == null) {
				certs = new ArrayList<KLMCertificate>(0);
			}
			if (certTemplate.getUUID() != null) {
				if (certs != null && !certs.isEmpty()) {
					KLMCertificate tmpCert = certs.iterator().next();
					List<Integer> devId = tmpCert.getDeviceTypes();
					if (devId != null && !devId.isEmpty()) {
						for (Iterator<Integer> iterator = devId.iterator(); iterator
								.hasNext();) {
							int dt = iterator.next();
							KLMDeviceType devType = new KLMDeviceType();
							devType.setInstanceId(dt);
							KLMDeviceTypeObject dto = new KLMDeviceTypeObject(
									devType);
							authService.checkPermission(clientUserSession,
									KLMOperation.Certificate_List, dto);
						}
					}
				} else {
					debug.trace("klmapi",
							CLASS_NAME,
							"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
							"this KLMCert has no device type");
					authService.checkPermission(clientUserSession,
							KLMOperation.DestroyedObj_List, null);
				}
			}
			return certs;
		} catch (TklmDataStoreException d) {
			debug.trace("klmapi", CLASS_NAME,
					"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
					d);
			throw d;
		} finally {
			debug.exit("klmapi", CLASS_NAME,
					"searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)");
		}
	}

	@Override
	public Collection<KLMCertificate> searchByFilter(
			KLMUserSession clientUserSession, TklmSearchParameters filterObject)
			throws KLMException {
		debug.entry("klmapi", CLASS_NAME,
				"searchByFilter()");
		try {
			return APIUtil.getDataStore().searchCertificatesByFilter(
					filterObject);
		} catch (KLMException klme) {
			debug.exit("klmapi", CLASS_NAME,
					"searchByFilter", "Error searching for certificates: "
							+ klme.getMessage());
			throw klme;
		} finally {
			debug.exit("klmapi", CLASS_NAME,
					"searchByFilter()");
		}
	}

	@Override
	public int countDevicesReferencingCert(KLMUserSession clientUserSession,
			KLMCertificate certTemplate) throws KLMException {
		debug.entry("klmapi", CLASS_NAME,
				"countDevicesReferencingCert()");
		authService.checkPermission(clientUserSession,
				KLMOperation.CountReference, null);
		try {
			int searchResult = 0;
			String certUUID = certTemplate.getAlias();
			debug.trace("klmapi", CLASS_NAME,
					"countDevicesReferencingCert", "certUUID: " + certUUID);
			int devTypeID = certTemplate.getDeviceType();
			debug.trace("klmapi", CLASS_NAME,
					"countDevicesReferencingCert", "devTypeID: " + devTypeID);
			searchResult = APIUtil.getDataStore()
					.countDevicesReferencingCertificate(certUUID, devTypeID);
			debug.trace("klmapi", CLASS_NAME,
					"countDevicesReferencingCert", "result from DAO: "
							+ searchResult);
			return searchResult;
		} catch (KLMException klme) {
			debug.exit("klmapi", CLASS_NAME,
					"countDevicesReferencingCert",
					"Error searching devices for certificates: "
							+ klme.getMessage());
			throw klme;
		} finally {
			debug.exit("klmapi", CLASS_NAME,
					"countDevicesReferencingCert()");
		}
	}

	@Override
	public void createKeyStoreEntryMetaData(String fullKeystorePath,
			String strAlias, String strType, String strMetdaData)
			throws KLMException {
		debug.entry("klmapi", CLASS_NAME,
				"createKeyStoreEntryMetaData");
	}

	private KLMTemplate[] getPrivateKeyTemplates(String usage)
			throws KLMException {
		APIUtil.validatePrivateKeyUsage(usage);
		KLMTemplate[] templates = new KLMTemplate[2];
		// Load the default key and certificate metadata templates
		KLMTemplate klmKeyTemplate;
		KLMTemplate klmCertTemplate;
		TemplateService ts = ServiceFactory.getTemplateService();

		klmKeyTemplate = (KLMKeyTemplate) ts
				.getTemplate("KLM_KEY_METADATA_DEFAULTS");
		templates[0] = klmKeyTemplate;

		klmCertTemplate = (KLMCertificateTemplate) ts
				.getTemplate("KLM_CERTIFICATE_METADATA_DEFAULTS");
		templates[1] = klmCertTemplate;

		return templates;
	}

}
