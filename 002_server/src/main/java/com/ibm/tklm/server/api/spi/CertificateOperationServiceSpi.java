/*
 * Abstract certificate operations: all declare KLMException, and all but four take a
 * KLMUserSession. Searches come in overload families that add paging, then sorting, a filter map
 * and a CountHolder. The KMIP-facing calls registerCert, certify and recertify take arrays of Name
 * and Attribute.
 */
package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.TklmSearchParameters;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.server.api.rest.CountHolder;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/*
 * Certificate requests, creation, import, export, search and KMIP certificate operations.
 */
public abstract class CertificateOperationServiceSpi {
	/**
	 * The only searchCertificates overload with no KLMUserSession, so no caller identity reaches
	 * the implementation through it.
	 */
	public abstract Collection<KLMCertificate> searchCertificates(KLMCertificate certTemplate) throws KLMException;
	public abstract void destroyCertificate(KLMUserSession session, KLMCertificate klmCertificate) throws KLMException;
	public abstract KLMCertificate searchCertificate(KLMUserSession session, String uuid) throws KLMException;
	public abstract KLMCertificate searchCertificate(KLMUserSession session, String alias, KLMKeyStore keyStore) throws KLMException;
	public abstract Collection<KLMCertificate> searchCertificates(KLMUserSession session, KLMCertificate certTemplate) throws KLMException;
	/**
	 * The ints are named beginIndex and endIndex here, whereas the with-private-key overloads name
	 * theirs begin and limit or count; check each implementation for whether the second is an end
	 * or a length.
	 */
	public abstract Collection<KLMCertificate> searchCertificates(KLMUserSession userSession, KLMCertificate certAttrs, int beginIndex, int endIndex) throws KLMException;
	/**
	 * The fullest search: sortKey and filterMap shape the page, and the caller passes a
	 * CountHolder and reads the total from getCount afterwards. computeTotal is a separate flag
	 * for that total.
	 */
	public abstract Collection<KLMCertificate> searchCertificates(KLMUserSession userSession, KLMCertificate certAttrs, int beginIndex, int endIndex, String sortKey, Map<String, String> filterMap, boolean computeTotal, CountHolder ch) throws KLMException;
	public abstract void updateCertificate(KLMUserSession userSession, String certUuid, KLMCertificate certAttrs) throws KLMException;
	public abstract String importCertificate(KLMUserSession session, String certificateFile, String certificateType, KLMCertificate certificate, KLMKeyStore keyStore, String kmipDeviceType) throws KLMException;
	/**
	 * retAttributes is a mutable ArrayList passed beside the attrs and templateNames arrays, so an
	 * implementation can add attributes to it for the caller.
	 */
	public abstract KLMCertificate registerCert(KLMUserSession session, X509Certificate certMaterial, Attribute[] attrs, Name[] templateNames, KLMKeyStore localKeyStore, String deviceSecretKeyUsage, ArrayList<Attribute> retAttributes) throws KLMException;
	/**
	 * offsetInSecInt is a primitive int but requestOffset a boxed Integer, so only requestOffset
	 * can arrive as null; here and in certify the session comes last.
	 */
	public abstract KMIPObject recertify(String uniqueId, int offsetInSecInt, Integer requestOffset, Name[] requestAttributes, Attribute[] requestTemplateAttribute, byte[] certBytes, ArrayList<Attribute> uniqueAttrList, KLMUserSession userSession) throws KLMException;
	public abstract KMIPObject certify(String uniqueIdentifier, int certificationType, Name[] names, Attribute[] moreAttributes, byte[] certAuthRequest, ArrayList<Attribute> outTemplateAttrs, KLMUserSession session) throws KLMException;
	/**
	 * Neither importTrustedCertificate nor deleteTrustedCertificate takes a session, so they
	 * receive no caller identity.
	 */
	public abstract String importTrustedCertificate(String filePath, String certificateFileFormat, KLMCertificate cert) throws KLMException;
	public abstract Collection<KLMCertificate> searchTrustedCertificates(KLMUserSession klmSession, String alias) throws KLMException;
	public abstract void deleteTrustedCertificate(String caLabel) throws KLMException;
	public abstract void exportCertificate(KLMUserSession KLMUserSession, String exportFileName, String certFormat, String uuid) throws KLMException;
	/**
	 * Returns the request as bytes; the key store arrives both by name as ksName and as the
	 * KLMKeyStore ks, and validityPeriod is an int.
	 */
	public abstract byte[] generateCertRequest(KLMUserSession clientSession, String deviceType, String alias, String ksName, String commonName, String organizationName, String organizationUnitName, String localityName, String stateOrProvince, String countryName, String email, int validityPeriod, KLMKeyStore ks, String algorithm) throws KLMException;
	public abstract void generateSelfSignedCertificate(KLMUserSession userSession, String deviceType, String alias, String cn, String ou, String o, String locality, String state, String zipcode, String country, int validity, KLMKeyStore keyStore, String keyAlgorithm) throws KLMException;
	/**
	 * Four getToBeExpiredCertificates overloads: two select by orderBy, pageSize and deviceType,
	 * and two by deviceId, instanceId and a device type array. pageSize and instanceId are boxed
	 * and may be null.
	 */
	public abstract List<KLMCertificate> getToBeExpiredCertificates(KLMUserSession userSession, int howManyDaysToExpire, String orderBy, Integer pageSize, String deviceType) throws KLMException;
	/**
	 * Paged with a CountHolder. Its flag is named sortAscending, while the matching deviceId
	 * overload takes descending, so the same true value asks for opposite orders if each name
	 * holds.
	 */
	public abstract List<KLMCertificate> getToBeExpiredCertificates(KLMUserSession userSession, int howManyDaysToExpire, String orderBy, Integer pageSize, String deviceType, int startIndex, int querySize, String sortField, Map<String, String> filterCriteria, boolean sortAscending, CountHolder pageTotal) throws KLMException;
	public abstract List<KLMCertificate> getToBeExpiredCertificates(KLMUserSession clientUserSession, int days, String deviceId, Integer instanceId, String passedDeviceTypes[]) throws KLMException;
	public abstract List<KLMCertificate> getToBeExpiredCertificates(KLMUserSession clientUserSession, int days, String deviceId, Integer instanceId, String passedDeviceTypes[], int start, int limit, String sort, Map<String, String> filterMap, boolean descending, CountHolder ch) throws KLMException;
	/**
	 * The three searchCertificatesWithPrivateKey overloads mirror the plain searches: template
	 * only, then begin and limit, then sorting, filtering and a CountHolder.
	 */
	public abstract Collection<KLMCertificate> searchCertificatesWithPrivateKey(KLMUserSession clientUserSession, KLMCertificate certTemplate) throws KLMException;
	public abstract Collection<KLMCertificate> searchCertificatesWithPrivateKey(KLMUserSession clientUserSession, KLMCertificate certTemplate, int begin, int limit) throws KLMException;
	public abstract Collection<KLMCertificate> searchCertificatesWithPrivateKey(KLMUserSession clientUserSession, KLMCertificate certTemplate, int begin, int count, String sort, Map<String, String> filter, boolean descending, CountHolder ch) throws KLMException;
	public abstract Collection<KLMCertificate> searchByFilter(KLMUserSession clientUserSession, TklmSearchParameters filterObject) throws KLMException;
	/**
	 * Returns a count rather than the devices themselves.
	 */
	public abstract int countDevicesReferencingCert(KLMUserSession clientUserSession, KLMCertificate certTemplate) throws KLMException;
	/**
	 * Takes the keystore by its full path and no session.
	 */
	public abstract void createKeyStoreEntryMetaData(String fullKeystorePath, String strAlias, String strType, String strMetdaData) throws KLMException;
	/**
	 * The returned String is all the caller gets back about the stored pending certificate.
	 */
	public abstract String addPendingClientCert(KLMUserSession session, KLMClientCertificate cert) throws KLMException;
}
