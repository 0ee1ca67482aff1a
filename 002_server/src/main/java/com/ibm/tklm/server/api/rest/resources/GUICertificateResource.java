/*
 * Serves the console's read-only certificate lists through GET on v2/certificates.
 * listCertificates reads the request parameters and routes to one builder: per-device-type
 * certificates with defaults, alias pick lists, pending client certificates, expiring
 * certificates, pending certificates, rollover candidates or SSL/IKEv2 client certificates. Each
 * builder reads offset and count from getGUIPaginatedParameters and runs a search that fills a
 * CountHolder. It turns each result into a JSON object and returns the array with a Content-Range
 * value built from the request's Range header and that count. getFilterParameters and
 * getSortColumn translate console parameter names into table-qualified columns, and getStatus
 * grades expiry against the configured notification window.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.mbeanclient.KLMConstants;
import com.ibm.tklm.server.api.CertificateOperationService;
import com.ibm.tklm.server.api.ClientService;
import com.ibm.tklm.server.api.ConfigService;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.rest.JSONListComparator;
import com.ibm.tklm.server.api.rest.Util;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.JMRuntimeException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * listCertificates is the only HTTP-annotated method, so every list is reached through it and its
 * choice of builder from the query parameters.
 */
@Path("v2/certificates")
public class GUICertificateResource extends GUIBaseResource {

	/**
	 * Runtime class name, passed as the class argument of the debug entry, trace and exit calls.
	 */
	private final String CLASS_NAME = this.getClass().getCanonicalName();
	/**
	 * Marker written into default_alias1 or default_alias2 of a row whose alias equals that
	 * configured default alias.
	 */
	private static final String CHECKED = "on";
	private static final String DEFAULT_ALIAS1 = "default_alias1";
	private static final String DEFAULT_ALIAS2 = "default_alias2";
	/**
	 * Codes for the defaults column: 1 when the alias is default alias 1, 2 when it is default
	 * alias 2, and 3 when it is both.
	 */
	private static final String DEFAULT = "1";
	private static final String PARTNER = "2";
	private static final String DEFAULT_AND_PARTNER = "3";

	// Keys of the JSON objects returned to the console
	private static final String KS_ALIAS = "ks_alias";
	private static final String PRIVATE_KEY = "private_key";
	private static final String DEFAULTS = "defaults";
	private static final String EXPIRES = "expires";
	private static final String STATUS = "status";
	private static final String UUID = "uuid";
	private static final String VERSION = "version";
	private static final String VALIDITY = "validity";
	private static final String CN = "cn";
	private static final String OU = "ou";
	private static final String ORG = "org";
	private static final String C_ALIAS = "c_alias";
	private static final String S_ALIAS = "s_alias";
	private static final String CO_ALIAS = "co_alias";
	private static final String SUBJECT_DISTINGUISHED_NAME = "subjectDN";
	private static final String ISSUER_DISTINGUISHED_NAME = "issuerDN";
	private static final String TRUSTED = "trusted";
	private static final String NOT_TRUSTED = "notTrusted";
	private static final String CERT_ALIAS = "cert";
	private static final String KEYSTORE = "keystoreName";

	/**
	 * Expiry warning window used when certNotifyExpireInDays is unset, blank or not an integer.
	 */
	private static final int NOTIFICATION_DAYS_DEFAULT = 30;

	// Keys of the certificate subject name components
	private static final String CN_PARAM = "cn";
	private static final String OU_PARAM = "ou";
	private static final String ORG_PARAM = "o";
	private static final String LOCALITY_PARAM = "l";
	private static final String STATE_PARAM = "st";
	private static final String COUNTRY_PARAM = "c";

	// communication device type names
	private static final String SSL = "SSL/KMIP";
	private static final String SPIKE = "IKEv2-SCSI";
	/**
	 * The two client names are the strings matched by the deviceType pattern in
	 * getClientCertificates, and all six names are labels returned by getCommunicationDeviceType.
	 */
	private static final String SSLCLIENT = "SSL/KMIPClient";
	private static final String SPIKECLIENT = "IKEv2-SCSIClient";
	private static final String SSLUNKNOWN = "SSLUNKNOWN";
	private static final String SSLCONFLICTED = "SSLCONFLICTED";

	/**
	 * Per-device-type config keys for the two default aliases, read by getDefaultAliases and
	 * getCertificates.
	 */
	private static final String DEFAULT_ALIAS1_PROPERTY = "drive.default.alias1";
	private static final String DEFAULT_ALIAS2_PROPERTY = "drive.default.alias2";
	private static final String CERT_NOTIFY_EXPIRE_IN_DAYS = "certNotifyExpireInDays";

	/**
	 * One day in milliseconds (86,400,000) as a float, so the day difference in getStatus keeps
	 * its fraction.
	 */
	private static final float DAY = 24 * 60 * 60 * 1000;

	/**
	 * Status codes that getStatus returns; they appear after the $ in expires and under status,
	 * and getExpiringCertificates sorts rows by these strings.
	 */
	private static final String NORMAL_STATUS = "1";
	private static final String WARNING_STATUS = "2";
	private static final String EXPIRED_STATUS = "3";
	private static final String INACTIVE_STATUS = "4";
	private static final String PENDING_STATUS = "5";
	private static final String COMPROMISED_STATUS = "6";

	/**
	 * Both constants name the same config key, which turns on the validity-window check in
	 * getCertificates and the unrestricted device-type search in queryExpiredCertificates.
	 */
	private static final String CERTVALIDATE = "cert.valiDATE";
	private static final String CERT_VALIDATE_PROPERTY = "cert.valiDATE";

	/**
	 * Values of the synthetic first entries that getCertificates puts at the head of primary and
	 * secondary alias pick lists.
	 */
	private static final String SYSTEMDEFAULT = "SystemDefault";
	private static final String SYSTEMPARTNER = "SystemPartner";

	/**
	 * Request parameter and JSON key names; deviceType also decides whether the default branch of
	 * listCertificates builds any list.
	 */
	public static final String DEVICE_TYPE = "deviceType";
	public static final String DEVICE_FAMILY_ID = "deviceFamilyId";
	private static final String ALGORITHM = "algorithm";

	// Valid paramaters from REST URL
	private static final String[] FILTER_PARAMS = { SUBJECT_DISTINGUISHED_NAME, VALIDITY, "pendingDate", UUID, ISSUER_DISTINGUISHED_NAME, EXPIRES, "expired", VERSION, VALIDITY };
	// Valid paramaters from REST URL
	private static final String[] FILTER_PARAMS_GET_CERTS = { 
			SUBJECT_DISTINGUISHED_NAME, KS_ALIAS, DEFAULTS, EXPIRES, 
			VALIDITY, CN, OU, ORG, C_ALIAS, S_ALIAS, CO_ALIAS,
			DEFAULT_ALIAS1, DEFAULT_ALIAS2, DEVICE_TYPE, "activationDate",
			"name", "value", DEVICE_FAMILY_ID, CERT_ALIAS, "expired" };
	// Certificate operation service
	private CertificateOperationService service = ServiceFactory
			.getCertOperationService();

	/**
	 * Resolves device types by name or numeric id, both to set the search template and to label
	 * each row.
	 */
	private DeviceService deviceService = (DeviceService) ServiceFactory
			.getDeviceService();

	ConfigService configService = ServiceFactory.getConfigService();

	/**
	 * Used only to count the clients of certificates whose device type is in the
	 * many-devices-to-many-keys family.
	 */
	ClientService clientService = new ClientService(); 

	/**
	 * The injected request objects go to the superclass; the session, locale, debug and
	 * servletRequest fields used in this class are inherited.
	 */
	public GUICertificateResource(@Context HttpHeaders headers,
			@Context ServletContext context, @Context HttpServletRequest request)
			throws KLMException {
		super(headers, context, request);
	}

	/**
	 * Routing: certType=client goes to getClientCertificates; otherwise state=pending, expired or
	 * false selects the pending client, expiring or pending certificate list; with any other state
	 * a deviceType is required, and then for, or failing that type, selects the rollover list, the
	 * alias pick list or the full list.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response listCertificates() {

		debug.entry("server", CLASS_NAME, "listCertificates");
		
		String state = null;
		Map<String, String> filterParams = null;
		String sort = null;

		state = getParameterString(servletRequest, "state");
		// This filter set, built from FILTER_PARAMS, is used only by the pending client branch;
		// the other branches rebuild filters from the wider FILTER_PARAMS_GET_CERTS list.
		filterParams = getFilterParameters(servletRequest, FILTER_PARAMS);
		sort = getSortColumn(servletRequest);
		String certType = getParameterString(servletRequest, "certType");
		
		if(certType != null && certType.equals("client"))
			return getClientCertificates(sort, getFilterParameters(servletRequest, FILTER_PARAMS_GET_CERTS));			
		
		if (state != null && state.equals("pending"))
			return getPendingClientCertificates(state, sort, filterParams);
		else if (state != null && state.equals("expired"))
			return getExpiringCertificates(sort, getFilterParameters(servletRequest, FILTER_PARAMS_GET_CERTS));
		else if (state != null && state.equals("false"))
			return getPendingCertificates(sort, getFilterParameters(servletRequest, FILTER_PARAMS_GET_CERTS));
		else {
			
			// type and allowEmpty matter only to getCertificates; for only has to be present, and
			// its value is never read.
			String dType = getParameterString(servletRequest, DEVICE_TYPE);
			String certTyp = getParameterString(servletRequest, "type");
			String allowEmpty = getParameterString(servletRequest, "allowEmpty");
			String forVal = getParameterString(servletRequest, "for");

			Map<String, String> filterParamsCert = getFilterParameters(servletRequest, FILTER_PARAMS_GET_CERTS);
			if (dType != null) {
				if (forVal != null){
					return getCertificateListForRollover(dType, sort, filterParamsCert);
				}else if (certTyp != null)
					return getCertificates(certTyp, dType, allowEmpty, sort, filterParamsCert);
				else {
					return getCertficateList(dType, sort, filterParamsCert);
				}
			}

		}

		// Reached when the default branch has no deviceType, including any unrecognised state
		// value; no Response is built.
		return null;
	}

	/**
	 * Builds the full certificate table for one device type: a page of certificates with a
	 * private-key flag, each row carrying its default-alias role, expiry status, subject parts,
	 * signature algorithm, device type, version and UUID.
	 */
	public Response getCertficateList(String deviceType, String sortText, Map<String, String> filterParams) {
		int start = 0;
		int rows = 10;
		CountHolder recordsTotalHolder = new CountHolder();
		Collection<KLMCertificate> certificates = null;
		int notificationDays;
		Date currentDate;
		Map<String, String> defaultAliases = null;
		JSONArray sarray = new JSONArray();

		int recordsReceived = 0;
		boolean searchDeleted = true;

		try {
			HashMap params = getGUIPaginatedParameters();
			start = (Integer) params.get("offset");
			rows = (Integer) params.get("count");

			// The device type is already fixed on the search template, so a deviceType wildcard
			// filter mapped to T3.DEVICE_TYPE_ID is dropped.
			if (!filterParams.isEmpty() && filterParams.containsKey("T3.DEVICE_TYPE_ID")) {
				filterParams.remove("T3.DEVICE_TYPE_ID");
			}

			KLMCertificate certificate = new KLMCertificate();
			// The template carries only the numeric device type id; the count read from
			// recordsTotalHolder after the search becomes the total in the Content-Range value.
			int devicetypeId = deviceService.lookupDeviceType(session,deviceType).getInstanceId();
			certificate.setDeviceType(devicetypeId);
			certificates = service.searchCertificatesWithPrivateKey(session,
					certificate, start, rows, sortText, filterParams, searchDeleted, recordsTotalHolder);

			recordsReceived = recordsTotalHolder.getCount();
			// Read once per request so every row's status is measured against the same window and
			// the same current time.
			notificationDays = getNotificationDays();
			currentDate = Calendar.getInstance().getTime();

			// Iterate over certificates from REST call and add them to the
			// array to return to the console
			
			defaultAliases = getDefaultAliases(deviceType);
			for (KLMCertificate cert : certificates) {
				String alias = cert.getAlias();
				// Only the first value of the private-key collection is compared with
				// KLMCertificate.HAS_PRIVATE_KEY; an empty collection makes next() throw, which
				// ends in the error response.
				Integer hasPK = (Integer) cert.getHasPrivateKey().iterator()
						.next();

				String defaultAlias1 = "";
				String defaultAlias2 = "";
				String defaultType = "";
				// Unset defaults are empty strings, so a non-empty alias cannot match them;
				// matching ignores case. If alias 1 already matched, the check below turns
				// defaultType into 3, otherwise into 2; an alias equal to both defaults gets 3 and
				// both markers.
				if (alias.equalsIgnoreCase(defaultAliases.get(DEFAULT_ALIAS1))) {
					defaultAlias1 = CHECKED;
					defaultType = DEFAULT;
				}
				if (alias.equalsIgnoreCase(defaultAliases.get(DEFAULT_ALIAS2))) {
					defaultAlias2 = CHECKED;
					if (defaultType.length() > 0) {
						defaultType = DEFAULT_AND_PARTNER;
					} else
						defaultType = PARTNER;
				}

				OrderedJSONObject cobj = new OrderedJSONObject();

				cobj.put(KS_ALIAS, alias);
				cobj.put(DEFAULTS, defaultType);
				String status = getStatus(notificationDays, currentDate, cert);
				// The value is the deactivation date's toString, a $ and the status code; a
				// certificate expiring in ten days with a 30-day window ends in $2.
				cobj.put(EXPIRES, cert.getDeactivationDate().toString() + "$"	+ status);
				cobj.put(PRIVATE_KEY, (hasPK == KLMCertificate.HAS_PRIVATE_KEY ? Boolean.TRUE	: Boolean.FALSE));
				cobj.put(VALIDITY, Integer.toString(cert.getValidityDays()));

				// Locality and state are sent under c_alias and s_alias, and country under
				// co_alias.
				Map<String, String> subName = cert.getSubjectNameComponents();
				cobj.put(CN, subName.get(CN_PARAM));
				cobj.put(OU, subName.get(OU_PARAM));
				cobj.put(ORG, subName.get(ORG_PARAM));
				cobj.put(C_ALIAS, subName.get(LOCALITY_PARAM));
				cobj.put(S_ALIAS, subName.get(STATE_PARAM));
				cobj.put(CO_ALIAS, subName.get(COUNTRY_PARAM));
				cobj.put(SUBJECT_DISTINGUISHED_NAME, cert.getSubjectName());
				cobj.put(DEFAULT_ALIAS1, defaultAlias1);
				cobj.put(DEFAULT_ALIAS2, defaultAlias2);
				cobj.put(ALGORITHM, cert.getDigitalSignatureAlgorithm());
				// Looked up by the certificate's own device type id, which can differ from the
				// requested deviceType.
				KLMDeviceType klmdt = deviceService.lookupDeviceType(session,cert.getDeviceType());
				cobj.put("deviceType", klmdt.getName());
				cobj.put("activationDate", cert.getActivationDate().toString());

				// usageCount is added only for the many-devices-to-many-keys family; rows of other
				// families omit the key.
				if(klmdt.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal()){
					cobj.put("usageCount", String.valueOf(clientService.getClientCount(cert.getUUID())));
				}
				// For UNKNOWN and CONFLICTED the version comes from the requested device type,
				// while the deviceType field above keeps the UNKNOWN or CONFLICTED name.
				if ((klmdt.getInstanceId() == KLMDeviceType.DefaultDeviceType.UNKNOWN
						.ordinal())
						|| (klmdt.getInstanceId() == KLMDeviceType.DefaultDeviceType.CONFLICTED
								.ordinal()))
					klmdt = deviceService.lookupDeviceType(session,deviceType);

				cobj.put("deviceTypeVersion", klmdt.getVersion());

				cobj.put(VERSION, cert.getVersion());
				cobj.put(UUID, cert.getUUID());

				sarray.add(cobj);
			}
		} catch (Exception e) {

			// Any failure, including a failed lookup in the loop, discards the rows built so far
			// and returns the CTGKM0206E error response.
			return handleException(e, "GET", "error", "CTGKM0206E");
		}

		// Content-Range is the Range header text, a slash and the total; items=0-9 with 57 records
		// gives items=0-9/57, and with no Range header the text starts with null.
		String rangeHeader = servletRequest.getHeader("Range");

		String contentRangeHeader = rangeHeader + "/"+ String.valueOf(recordsReceived);
		return Util.successGUIResponse(sarray.toString(), locale, contentRangeHeader);
	}

	/**
	 * Reads certNotifyExpireInDays; the trim applies only to the blank check, so ' 14' fails
	 * parseInt and yields 30, while '14' yields 14. A failed config read propagates as
	 * KLMException.
	 */
	private int getNotificationDays() throws KLMException {
		int notificationDays = NOTIFICATION_DAYS_DEFAULT;
		String value = (String) configService.getConfigEntry(session,
				CERT_NOTIFY_EXPIRE_IN_DAYS, null);
		if (value != null && value.trim().length() > 0) {
			try {
				notificationDays = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				notificationDays = NOTIFICATION_DAYS_DEFAULT;
			}
		}
		return notificationDays;
	}

	/**
	 * Returns a map that always holds both default alias keys, with missing or blank config values
	 * kept as empty strings so callers compare without null checks.
	 */
	private Map<String, String> getDefaultAliases(String deviceType)
			throws JMRuntimeException, KLMException, IOException {

		Map<String, String> aliases = new HashMap<String, String>();
		aliases.put(DEFAULT_ALIAS1, "");
		aliases.put(DEFAULT_ALIAS2, "");

		String alias1 = null;
		String alias2 = null;
		// SSL and SPIKE have no default aliases
		if (SSL.equals(deviceType) || SPIKE.equals(deviceType)) {
			return aliases;
		} else {

			// The lookup only confirms that the name exists, throwing CTGKM1209E if it does not;
			// the config entries are then read by the name string.
			KLMDeviceType dt = deviceService.lookupDeviceType(session, deviceType);
			if (dt == null) {
				throw new KLMException("CTGKM1209E");
			}

			alias1 = (String) configService.getConfigEntry(session, DEFAULT_ALIAS1_PROPERTY, deviceType);
			alias2 = (String) configService.getConfigEntry(session, DEFAULT_ALIAS2_PROPERTY, deviceType);

			if (alias1 != null && alias1.trim().length() > 0) {
				aliases.put(DEFAULT_ALIAS1, alias1);
			}
			if (alias2 != null && alias2.trim().length() > 0) {
				aliases.put(DEFAULT_ALIAS2, alias2);
			}
			return aliases;

		}

	}

	/**
	 * Picks one status in priority order: pending, then pre-active shown as inactive, then
	 * compromised, and only for all other certificates the expiry date.
	 */
	private String getStatus(int notificationDays, Date currentDate,
			KLMCertificate cert) {
		String status = null;
		Date notAfterDate = cert.getDeactivationDate();
		// The calendar round trip yields a Date for the same instant as the deactivation date.
		Calendar cal = Calendar.getInstance();
		cal.setTime(notAfterDate);
		Date nAfterDate = cal.getTime();

		// Check to see if we have a pending certificate
		if (cert.getPending() == 1) {
			status = PENDING_STATUS;
		} else if (cert.getState() == KLMConstants.KeyState_PREACTIVE) {
			// A pre-active certificate is shown as inactive
			status = INACTIVE_STATUS;
		} else if (cert.getState() == KLMConstants.KeyState_COMPROMISED) {
			status = COMPROMISED_STATUS;
		} else {
			// Evaluate the certificate's expiration date
			if (currentDate.after(nAfterDate)) {
				status = EXPIRED_STATUS;
			} else {
				// The difference is fractional: with a 30-day window, 30.5 days left gives NORMAL
				// and 29.9 days gives WARNING.
				float difDays = (nAfterDate.getTime() - currentDate.getTime())/ DAY;
				if (difDays <= notificationDays) {
					status = WARNING_STATUS;
				} else {
					status = NORMAL_STATUS;
				}
			}
		}
		return status;

	}

	/**
	 * Builds a name/value alias pick list for one device type, optionally led by a SystemDefault
	 * or SystemPartner entry and followed by one empty entry, with the total raised for each extra
	 * row.
	 */
	public Response getCertificates(String certType, String deviceType, String allowEmpty, String sortText, Map<String, String> filterParams) {

		String methodName = "getCertificates";
		debug.entry("all", CLASS_NAME, methodName);
		int start = 0;
		int rows = 0;
		int numCount = 0;
		boolean  includeWithPrivateKey = true;
		CountHolder recordsTotalHolder = new CountHolder();
		Collection<KLMCertificate> certificates = null;		
		JSONObject robj = null;

		int recordsReceived = 0;
		JSONArray sarray = new JSONArray();

		try {
			HashMap params = getGUIPaginatedParameters();
			start = (Integer) params.get("offset");
			rows = (Integer) params.get("count");
			boolean emptyCount = false;
			if (allowEmpty != null && allowEmpty.equalsIgnoreCase("true")) {
				emptyCount = true;
			}

			if (!filterParams.isEmpty() && filterParams.containsKey("T3.DEVICE_TYPE_ID")) {
				filterParams.remove("T3.DEVICE_TYPE_ID");
			}

			// Image pick lists and requests without a type get no system entry. The labels come
			// from message resources and, when configured, get the default alias in lower case in
			// parentheses: label L with alias Drive1 gives L(drive1).
			if (certType != null && !certType.equalsIgnoreCase("image")) {
				PropertyResource tklmMessages = new PropertyResource(locale, "com.ibm.tklm.messages.");
				// labels of the system default and partner entries
				String defaultValueRes = tklmMessages.getString("CTGKM0212I");
				String defaultValueRes1 = tklmMessages.getString("CTGKM0213I");

				robj = new JSONObject();

				// need grab the default aliases from config service
				String defaultAlias1 = (String) configService.getConfigEntry(session, DEFAULT_ALIAS1_PROPERTY, deviceType);
				String defaultAlias2 = (String) configService.getConfigEntry(session, DEFAULT_ALIAS2_PROPERTY, deviceType);
				debug.trace("all", methodName, "getJASONString","default cert aliases=alias1=" + defaultAlias1+ "alias2=" + defaultAlias2);
				if (defaultAlias1 != null) {
					defaultValueRes = defaultValueRes + "("+ defaultAlias1.toLowerCase() + ")";
				}
				if (defaultAlias2 != null) {
					defaultValueRes1 = defaultValueRes1 + "("+ defaultAlias2.toLowerCase() + ")";
				}

				// The system entry is added only when the offset is exactly 1; it takes one row
				// from the page handed to the search and adds one to the total.
				if (certType != null && certType.equals("primary")	&& start == 1) {
					if(!filterParams.isEmpty()){
						String value = filterParams.get("T3.ALIAS");

						// With filters present, the entry is kept only for a matching alias
						// filter. The value is already wildcard-converted, so its first and last
						// characters are stripped before the test: ks_alias=*Sys* becomes %Sys%,
						// and Sys is in SystemDefault. A value under two characters, such as %,
						// always keeps it, and other filters without an alias filter drop it.
						if(value != null && (value.length() < 2 || SYSTEMDEFAULT.contains(value.substring(1, value.length()-1)))){
							robj.put("value", SYSTEMDEFAULT);
							robj.put("name", defaultValueRes);
							rows--;
							numCount++;
							sarray.add(robj);
						}

					}else{
						rows--;
						numCount++;
						robj.put("value", SYSTEMDEFAULT);
						robj.put("name", defaultValueRes);
						sarray.add(robj);
					}

				} else if (certType != null && certType.equals("secondary")
						&& start == 1) {
					if(!filterParams.isEmpty()){
						String value = filterParams.get("T3.ALIAS");
						if(value != null && (value.length() < 2 || SYSTEMPARTNER.contains(value.substring(1, value.length()-1)))){
							robj.put("value", SYSTEMPARTNER);
							robj.put("name", defaultValueRes1);
							rows--;
							numCount++;
							sarray.add(robj);
						}

					}else{
						rows--;
						numCount++;
						robj.put("value", SYSTEMPARTNER);
						robj.put("name", defaultValueRes1);
						sarray.add(robj);
					}
				}
			}

			// The search runs after the system entry is handled, so rows already reflects the slot
			// it took.
			KLMCertificate certificate = new KLMCertificate();
			certificate.setDeviceType((deviceService.lookupDeviceType(session, deviceType)).getInstanceId());
			certificates = service.searchCertificatesWithPrivateKey(session,
					certificate, start, rows, sortText, filterParams, includeWithPrivateKey, recordsTotalHolder);

			recordsReceived = recordsTotalHolder.getCount();
			// numCount adds the system entry to the total reported to the console.
			recordsReceived += numCount;
			String validatePropValue = null;

			validatePropValue = (String) configService.getConfigEntry(session,CERTVALIDATE, null);

			boolean validateCert = false;
			if (validatePropValue != null
					&& (validatePropValue.equalsIgnoreCase("true") || validatePropValue
							.equalsIgnoreCase("on"))) {

				validateCert = true;
			}
			String certValidatePropValue = (String) configService
					.getConfigEntry(session, CERT_VALIDATE_PROPERTY, null);

			// Only this flag drives the loop below. It is on for true or on in any case, and then
			// only certificates inside their validity window are listed, while the total is not
			// reduced for the ones skipped.
			boolean certificateValiDATE = false;
			if (certValidatePropValue != null
					&& (certValidatePropValue.equalsIgnoreCase("true") || certValidatePropValue
							.equalsIgnoreCase("on"))) {

				certificateValiDATE = true;
			}
			// An empty search result also leaves out the allowEmpty entry.
			if (certificates != null && !certificates.isEmpty()) {
				for (KLMCertificate cert : certificates) {
					String alias = cert.getAlias();
					debug.trace("all", methodName, "getJASONString","CERT Alias=" + alias);
					if (certificateValiDATE) {
						if (valiDATECert(cert)) {
							robj = new JSONObject();
							robj.put("value", alias);
							robj.put("name", alias);
							sarray.add(robj);
						}
					}

					else {
						robj = new JSONObject();
						robj.put("value", alias);
						robj.put("name", alias);
						sarray.add(robj);
					}

				}
				// The empty name/value entry goes after the aliases, at the end of the page, and
				// counts as one more record.
				if (emptyCount) {
					robj = new JSONObject();
					robj.put("value", "");
					robj.put("name", "");
					sarray.add(robj);
					recordsReceived += 1;
				}

			} else {
				debug.trace("all", methodName, "getJASONString","empty cert list");
			}
		} catch (Exception e) {
			debug.trace("all", methodName, "getJASONString","empty cert list");
			// This builder reports failures through Util.handleException instead of the
			// handleException used elsewhere in the class.
			return Util.handleException("GET", "error", e, locale);
		}
		String rangeHeader = servletRequest.getHeader("Range");
		String contentRangeHeader = rangeHeader + "/"+ String.valueOf(recordsReceived);	
		
		debug.exit("all", CLASS_NAME, methodName);
		return Util.successGUIResponse(sarray.toString(), locale, contentRangeHeader);
	}

	/**
	 * Accepts a certificate only if the current time lies between its activation and deactivation
	 * dates, bounds included; a missing date leaves that side open, and a null certificate is
	 * rejected.
	 */
	private boolean valiDATECert(KLMCertificate cert) {
		String methodName = "valiDATECert";
		if (cert == null) {
			debug.trace("all", CLASS_NAME, methodName, "Null cert");
			return false;
		}
		Date currentDate = new Date();
		Date notBeforeDate = cert.getActivationDate();
		Date notAfterDate = cert.getDeactivationDate();
		debug.trace("all", CLASS_NAME, methodName, "getNotAfterDate="+ notAfterDate + "getNotBeforeDate="	+ notBeforeDate);

		if (notBeforeDate != null && notBeforeDate.compareTo(currentDate) > 0) {

			return false;
		}
		if (notAfterDate != null && notAfterDate.compareTo(currentDate) < 0) {
			return false;
		}

		return true;

	}

	/**
	 * Lists pending client certificates from the config service, paged and filtered by the
	 * FILTER_PARAMS set, with an expired flag computed against the current time.
	 */
	public Response getPendingClientCertificates(String stateStr, String sortText, Map<String, String> filterParams) {
		
		String methodName = "getPendingCertificates";
		debug.entry("server", CLASS_NAME, methodName);
		JSONArray sarray = new JSONArray();
		int start = 0;
		boolean searchDeleted = true;
		int rows = 0;
		CountHolder recordsTotalHolder = new CountHolder();

		int recordsReceived = 0;
		// Always passed to the service as null.
		String uuid = null;
		Date expirationDate = null;
		boolean expired = false;
		try {
			HashMap params = getGUIPaginatedParameters();
			start = (Integer) params.get("offset");
			rows = (Integer) params.get("count");
			Collection<KLMClientCertificate> clientCertificates = ServiceFactory
					.getConfigService().listPendingClientCertificates(
							session, uuid, start, rows, sortText,
							filterParams, searchDeleted, recordsTotalHolder);

			recordsReceived = recordsTotalHolder.getCount();
			for (KLMClientCertificate certificate : clientCertificates) {
				// Reset for each row so an expired certificate does not mark the rows after it.
				expired = false;
				expirationDate = certificate.getDeactivationDate();
				Date dDate = new Date(expirationDate.getTime());
				Date currentDate = Calendar.getInstance().getTime();
				if (currentDate.after(dDate)) {
					expired = true;
				}

				OrderedJSONObject jobj = new OrderedJSONObject();
				// Unlike the other lists, pendingDate and expires are sent as epoch milliseconds
				// rather than date text.
				jobj.put("pendingDate", certificate.getActivationDate().getTime());
				jobj.put("subjectDN", formSubjectDistinguishedName(certificate));
				jobj.put("issuerDN",formatIssuerDistinguishedName(certificate.getIssuerName()));
				jobj.put("expires", certificate.getDeactivationDate().getTime());
				jobj.put("uuid", certificate.getUUID());
				jobj.put("expired", expired);
				jobj.put("version", certificate.getVersion());
				jobj.put("validity", Integer.toString(certificate.getValidityDays()));

				KLMDeviceType dt = ServiceFactory.getDeviceService().lookupDeviceType(session,
						certificate.getDeviceType());
				// An unknown device type id aborts the whole list with CTGKM1135E naming that id,
				// handled by the KLMException catch below.
				if (dt == null) {
					throw new KLMException("CTGKM1135E",
							new Object[] { String.valueOf(certificate.getDeviceType()) });
				}

				jobj.put("deviceGroup", dt.getName());
				sarray.add(jobj);
			}
		} catch (KLMException e) {
			debug.trace("console", CLASS_NAME, "doGet", e);
			debug.exit("server", CLASS_NAME, "getPendingClientCerts");

			return handleException(e, methodName, "error", "CTGKM0206E");

		} catch (Exception e) {
			debug.trace("console", CLASS_NAME, "doGet", e);
			debug.exit("server", CLASS_NAME, "getPendingClientCerts");
			return handleException(e, methodName, "error", "CTGKM0206E");
		}
		debug.trace("server", CLASS_NAME, "getPendingClientCerts",sarray.toString());

		debug.exit("server", CLASS_NAME, "getPendingClientCerts");
		String rangeHeader = servletRequest.getHeader("Range");
		String contentRangeHeader = rangeHeader + "/"+ String.valueOf(recordsReceived);	
		return Util.successGUIResponse(sarray.toString(), locale, contentRangeHeader);
	}

	/**
	 * Lists certificates returned by the expiry query with alias, device type name, expiry date
	 * text, status code, base family id and UUID.
	 */
	public Response getExpiringCertificates(String sortText, Map<String, String> filterParams) {
		debug.entry("server", CLASS_NAME, "getExpiringCertificates()");

		JSONArray sarray = new JSONArray();
		int start = 0;
		boolean searchDeleted = true;
		int rows = 0;
		CountHolder recordsTotalHolder = new CountHolder();

		int recordsReceived = 0;
		try {

			HashMap params = getGUIPaginatedParameters();
			start = (Integer) params.get("offset");
			rows = (Integer) params.get("count");

			int notificationDays;

			notificationDays = getNotificationDays();
			Date currentDate = Calendar.getInstance().getTime();

			String sortOrder = null;
			//handle the status column which is virtually inserted.
			if(sortText != null && sortText.contains("status")){
				sortOrder = sortText;
				sortText = null;
			}
			
			// The query sorts by device type name (T4.NAME) instead of the numeric id, keeping the
			// text from the first space: T3.DEVICE_TYPE_ID DESC becomes T4.NAME DESC.
			if(sortText != null && sortText.contains("DEVICE_TYPE_ID")){
				String suffix = sortText.substring(sortText.indexOf(" "), sortText.length());
				sortText =  "T4.NAME"+suffix;
			}
			
			// A deviceType wildcard filter is moved to the same name column with its converted
			// value.
			if (!filterParams.isEmpty() && filterParams.containsKey("T3.DEVICE_TYPE_ID")) {
				String value = (String) filterParams.get("T3.DEVICE_TYPE_ID");
				String tempColumn = "T4.NAME";
				filterParams.remove("T3.DEVICE_TYPE_ID");
				filterParams.put(tempColumn, value);
			}
			List<KLMCertificate> expiredCertificates = queryExpiredCertificates(start, rows, sortText, filterParams, searchDeleted, recordsTotalHolder);
			recordsReceived = recordsTotalHolder.getCount();
			for (KLMCertificate cert : expiredCertificates) {
				String alias = cert.getAlias();

				OrderedJSONObject cobj = new OrderedJSONObject();
				cobj.put(KS_ALIAS, alias);
				KLMDeviceType dt = deviceService.lookupDeviceType(session,cert.getDeviceType());
				cobj.put("deviceType", dt.getName());
				cobj.put(EXPIRES, cert.getDeactivationDate().toString());

				String status = getStatus(notificationDays, currentDate, cert);
				cobj.put(STATUS, status);
				cobj.put(DEVICE_FAMILY_ID, dt.getBaseDeviceFamily());
				cobj.put(UUID, cert.getUUID());
				sarray.add(cobj);

			}
			// Descending order is produced by sorting ascending and reversing; any sort text
			// without ASC counts as descending.
			if(sortOrder != null){
				if(sortOrder.contains("ASC"))
					Collections.sort(sarray, new JSONListComparator(STATUS));
				else {
					Collections.sort(sarray, new JSONListComparator(STATUS));
					Collections.reverse(sarray);
				}
			}

		} catch (Exception e) {
			debug.trace("console", CLASS_NAME, "doGet", e);
			debug.exit("server", CLASS_NAME, "getPendingClientCerts");

			return handleException(e, "getExpiringCertificates", "error", "CTGKM0206E");
		}
		String rangeHeader = servletRequest.getHeader("Range");
		String contentRangeHeader = rangeHeader + "/"+ String.valueOf(recordsReceived);	
		debug.exit("console", CLASS_NAME, "getExpiringCertificates");
		return Util.successGUIResponse(sarray.toString(), locale, contentRangeHeader);
	}

	/**
	 * The expiry query always gets the notification window and KLMCertificate.ToNotify; filterText
	 * carries the caller's sort text. When cert.valiDATE is true no device-type list is passed;
	 * otherwise only the SSL, SSL client, IKEv2 and IKEv2 client types are queried.
	 */
	private List<KLMCertificate> queryExpiredCertificates(int startIndex, int rows, String filterText, Map<String, String> filter, boolean searchDeleted, CountHolder count) throws KLMException {
		debug.entry("console", CLASS_NAME, "queryExpiredCertificates()");
		List<KLMCertificate> queryResult = null;
		// This local variable hides the service field of the same type.
		CertificateOperationService service = ServiceFactory.getCertOperationService();
		boolean certValidateProperty = certValidateProperty();
		if (certValidateProperty) {
			queryResult = (List)service.getToBeExpiredCertificates(session, getNotificationDays(), (String)null, KLMCertificate.ToNotify, (String)null, startIndex, rows, filterText, filter, searchDeleted, count);
		} else {
			String[] deviceTypes = new String[] { KLMDeviceType.DefaultDeviceType.SSL.getDeviceTypeName(), KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName(), KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName(), KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName() };
			try {
				queryResult = (List)service.getToBeExpiredCertificates(session, getNotificationDays(),
						(String)null, KLMCertificate.ToNotify, deviceTypes, startIndex, rows, filterText, filter, searchDeleted, count);
			} catch (KLMAuthorizationException e) {
				throw e;
			}
		}

		debug.exit("console", CLASS_NAME, "queryExpiredCertificates()");
		return queryResult;
	}

	/**
	 * Returns true only for the value true in any case; unlike getCertificates it does not accept
	 * on, and a failed config read counts as false.
	 */
	private boolean certValidateProperty() {
		String value = null;
		try {
			value = (String) configService.getConfigEntry(session, CERT_VALIDATE_PROPERTY, null);
		} catch (KLMException e) {
			// Log failure; validation stays off
			debug.trace("console", CLASS_NAME, "validateCert", "Unable to read cert.valiDATE property");
			return false;
		}
		return (value != null && value.equalsIgnoreCase("true") ? true	: false);
	}

	/**
	 * Lists pending certificates with the alias under cert, the device type name and the key store
	 * name.
	 */
	public Response getPendingCertificates(String sortText, Map<String, String> filterParams) {
		debug.entry("console", CLASS_NAME, "getPendingCertificates()");

		JSONArray sarray = new JSONArray();
		int start = 0;
		boolean searchDeleted = true;
		int rows = 0;
		CountHolder recordsTotalHolder = new CountHolder();
		Collection<KLMCertificate> certificates = null;
		
		int recordsReceived = 0;
		
		try {
			HashMap params = getGUIPaginatedParameters();
			start = (Integer) params.get("offset");
			rows = (Integer) params.get("count");
			
			// Same device-type sort and filter remapping to the name column as in
			// getExpiringCertificates.
			if(sortText != null && sortText.contains("DEVICE_TYPE_ID")){
				String suffix = sortText.substring(sortText.indexOf(" "), sortText.length());
				sortText =  "T4.NAME"+suffix;
			}

			if (!filterParams.isEmpty() && filterParams.containsKey("T3.DEVICE_TYPE_ID")) {
				String value = (String) filterParams.get("T3.DEVICE_TYPE_ID");
				String tempColumn = "T4.NAME";
				filterParams.remove("T3.DEVICE_TYPE_ID");
				filterParams.put(tempColumn, value);
			}
			KLMCertificate certificate = new KLMCertificate();
			// The pending flag is the only field set on the search template.
			certificate.setPending(true);
			
			certificates = ServiceFactory.getCertOperationService().searchCertificates(session, certificate,
					start, rows, sortText, filterParams, searchDeleted, recordsTotalHolder);
			 
			recordsReceived = recordsTotalHolder.getCount();
			for (KLMCertificate klcert : certificates) {
				String alias = klcert.getAlias();

				debug.trace("server", CLASS_NAME, "getPendingCertificates","CERT Key Alias: " + alias);
				KLMDeviceType device = deviceService.lookupDeviceType(session,	klcert.getDeviceType());
				String deviceType = device.getName();

				OrderedJSONObject cobj = new OrderedJSONObject();

				cobj.put(CERT_ALIAS, alias);
				cobj.put("deviceType", deviceType);
				cobj.put(KEYSTORE, klcert.getKeyStoreName());
				sarray.add(cobj);

			}
		} catch (Exception e) {
			debug.trace("console", CLASS_NAME, "doGet", e);
			debug.exit("server", CLASS_NAME, "getPendingClientCerts");

			return handleException(e, "getPendingCertificates", "error", "CTGKM0206E");
		}
		String rangeHeader = servletRequest.getHeader("Range");
		String contentRangeHeader = rangeHeader + "/"+ String.valueOf(recordsReceived);	
		
		debug.exit("console", CLASS_NAME, "getPendingCertificates");
		return Util.successGUIResponse(sarray, locale,contentRangeHeader);
	}

	/**
	 * Builds a name/value list of active certificates of one device type, each with its
	 * deactivation date text under expired.
	 */
	public Response getCertificateListForRollover(String deviceType, String sortText, Map<String, String> filterParams) {
		
		JSONArray sarray = new JSONArray();
		KLMCertificate certificate = new KLMCertificate();

		int start = 0;
		boolean searchFlag = true;
		int rows = 0;
		CountHolder recordsTotalHolder = new CountHolder();
		
		int recordsReceived = 0;
		try {
			HashMap params = getGUIPaginatedParameters();
			start = (Integer) params.get("offset");
			rows = (Integer) params.get("count");
			
			if (!filterParams.isEmpty() && filterParams.containsKey("T3.DEVICE_TYPE_ID")) {
				filterParams.remove("T3.DEVICE_TYPE_ID");
			}

			certificate.setDeviceType((deviceService.lookupDeviceType(session, deviceType)).getInstanceId());
			// ACTIVE is set on the template and checked again for each row, so only active
			// certificates reach the array; the total still comes from the search count.
			certificate.setState(KeyState.ACTIVE);

			Collection<KLMCertificate> certificates = ServiceFactory.getCertOperationService().searchCertificates(session, certificate, start, rows,
					sortText, filterParams, searchFlag, recordsTotalHolder);

			certificates.iterator();
			recordsReceived = recordsTotalHolder.getCount();
			for (KLMCertificate cert : certificates) {

				if (cert.getState() == KeyState.ACTIVE) {
					String alias = cert.getAlias();

					OrderedJSONObject cobj = new OrderedJSONObject();
					cobj.put("name", alias);
					cobj.put("value", alias);
					cobj.put("expired", cert.getDeactivationDate().toString());
					sarray.add(cobj);

				}
			}
		} catch (Exception e) {
			debug.trace("console", CLASS_NAME, "getCertificateListForRollover",	e);
			debug.exit("server", CLASS_NAME, "getCertificateListForRollover");

			return handleException(e, "getCertificateListForRollover", "error", "CTGKM0206E");
		}
		String rangeHeader = servletRequest.getHeader("Range");
		String contentRangeHeader = rangeHeader + "/"+ String.valueOf(recordsReceived);	
		return Util.successGUIResponse(sarray, locale,contentRangeHeader);
	}

	/**
	 * Lists SSL/KMIP and IKEv2-SCSI client certificates, optionally narrowed by a deviceType
	 * pattern, with subject DN, expiry and status, trust state, version and validity.
	 */
	public Response getClientCertificates(String sortText, Map<String, String> filterParams) {

		debug.entry("server", CLASS_NAME, "ClientCertificates(String, Map<String, String>)");
		JSONArray sarray = new JSONArray();
		KLMCertificate certificate = null;

		boolean searchDeleted = true;
		int start = 0;
		int rows = 0;
		CountHolder recordsTotalHolder = new CountHolder();
		
		int recordsReceived = 0;

		try {

			HashMap params = getGUIPaginatedParameters();
			start = (Integer) params.get("offset");
			rows = (Integer) params.get("count");

			certificate = new KLMCertificate();
			Vector<Integer> devTypes = new Vector<Integer>();
			// deviceType is read raw from the request, not through the wildcard filter map.
			String deviceType = getParameterString(servletRequest, DEVICE_TYPE);
			
			// Device type is applied through the devTypes list instead, so the generic filters on
			// T3.DEVICE_TYPE_ID and T4.NAME are removed.
			if (!filterParams.isEmpty()) {
				filterParams.remove("T3.DEVICE_TYPE_ID");
				filterParams.remove("T4.NAME");
				
			}

			// With no deviceType, both client types are searched.
			if (deviceType == null) {
				devTypes.add(KLMDeviceType.DefaultDeviceType.SSLClient
						.ordinal());
				devTypes.add(KLMDeviceType.DefaultDeviceType.SPIKEClient
						.ordinal());
			} else {
				// Console wildcards become a regular expression matched against the whole name: *
				// becomes .* and ? becomes any single character. SSL* becomes SSL.*, which matches
				// SSL/KMIPClient but not IKEv2-SCSIClient. Other regex characters are not escaped,
				// and an invalid pattern throws and ends in the error response.
				deviceType = deviceType.replace("*", ".*");
				deviceType = deviceType.replace("?", ".");
				Pattern pattern = Pattern.compile(deviceType);
				String deviceTypeName = null;
				boolean sslClient = false;
				boolean SPIKEClient = false;
				deviceTypeName = SSLCLIENT;
				sslClient = pattern.matcher(deviceTypeName).matches();
				if (sslClient) {
					devTypes.add(KLMDeviceType.DefaultDeviceType.SSLClient.ordinal());
				}
				deviceTypeName = SPIKECLIENT;
				SPIKEClient = pattern.matcher(deviceTypeName).matches();
				if (SPIKEClient) {
					devTypes.add(KLMDeviceType.DefaultDeviceType.SPIKEClient.ordinal());
				}
				// add a nomatch entry if no pattern matched
				if (!(sslClient || SPIKEClient)) {
					devTypes.add(KLMDeviceType.DefaultDeviceType.SSLClient.ordinal());
					devTypes.add(KLMDeviceType.DefaultDeviceType.SPIKEClient.ordinal());
					filterParams.put("T4.NAME", "NOMATCH");
				}
			}
			certificate.setDeviceTypes(devTypes);
			
			// The device type sort column is switched from the id to the name column, matching the
			// filter handling above.
			String sort = replaceSortText(sortText, "T3.DEVICE_TYPE_ID", "T4.NAME");
			
			debug.trace("server", CLASS_NAME, "ClientCertificates(String, Map<String, String>)","Device types to search for: " + devTypes.toString());
			Collection<KLMCertificate> clientCertificates = ServiceFactory.getCertOperationService()
					.searchCertificates(session, certificate, start, rows, sort, filterParams, searchDeleted,
							recordsTotalHolder);
			recordsReceived = recordsTotalHolder.getCount();

			int notificationDays = getNotificationDays();
			Date currentDate = Calendar.getInstance().getTime();

			
			for (KLMCertificate cert : clientCertificates) {
				String alias = cert.getAlias();

				OrderedJSONObject cobj = new OrderedJSONObject();
				cobj.put(KS_ALIAS, alias);
				// The label comes from the fixed id-to-name mapping in getCommunicationDeviceType,
				// not from a device service lookup.
				cobj.put("deviceType", getCommunicationDeviceType(cert.getDeviceType()));
				cobj.put(SUBJECT_DISTINGUISHED_NAME, formSubjectDistinguishedName(cert));
				String status = getStatus(notificationDays, currentDate, cert);
				// The status is sent both after the $ in expires and on its own under status.
				cobj.put(EXPIRES, cert.getDeactivationDate().toString() + "$" + status);
				cobj.put(TRUSTED, getTrustedStatus(cert.getTrusted()));
				cobj.put(VERSION, cert.getVersion());
				cobj.put(VALIDITY, Integer.toString(cert.getValidityDays()));
				cobj.put(STATUS, status);

				sarray.add(cobj);

			}
		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, "ClientCertificates(String, Map<String, String>)", e);
			debug.exit("server", CLASS_NAME, "ClientCertificates(String, Map<String, String>)");
			return handleException(e, "ClientCertificates(String, Map<String, String>)", "error", "CTGKM0206E");
		} catch (Exception e) {
			debug.trace("server", CLASS_NAME, "ClientCertificates(String, Map<String, String>)", e);
			debug.exit("server", CLASS_NAME, "ClientCertificates(String, Map<String, String>)");
			return handleException(e, "ClientCertificates(String, Map<String, String>)", "error", "CTGKM0206E");
		}

		String rangeHeader = servletRequest.getHeader("Range");
		String contentRangeHeader = rangeHeader + "/"+ String.valueOf(recordsReceived);	
		debug.exit("console", CLASS_NAME, "ClientCertificates(String, Map<String, String>)");
		return Util.successGUIResponse(sarray, locale, contentRangeHeader);
	}

	/**
	 * Any null argument, or text without the token, returns the input unchanged; T3.DEVICE_TYPE_ID
	 * DESC with T4.NAME gives T4.NAME DESC.
	 */
	private static String replaceSortText(String inputStr, String token, String replaceStr) {
		// Replaces the first occurrence of token in the sort text
		if(inputStr != null && token != null && replaceStr != null && inputStr.contains(token)){
			int start = inputStr.indexOf(token);
			int end = start + token.length();

			String retStr = inputStr.substring(0, start)+replaceStr+inputStr.substring(end);
			return retStr;
		}else{
			return inputStr;
		}
	}
	
	/**
	 * Joins the non-empty subject components in the fixed order CN, OU, O, L, ST, C with a comma
	 * and space: cn=web, o=lab, c=US gives CN=web, O=lab, C=US. No components give an empty
	 * string.
	 */
	private String formSubjectDistinguishedName(KLMCertificate klcert) {

		String distinguishedName = "";
		Map<String, String> subName = klcert.getSubjectNameComponents();

		String name = subName.get(CN_PARAM);
		if (name != null && name.length() > 0) {
			distinguishedName = "CN=" + name;
		}

		name = subName.get(OU_PARAM);
		if (name != null && name.length() > 0) {
			if (distinguishedName.length() > 0)
				distinguishedName += ", ";

			distinguishedName += "OU=" + name;
		}

		name = subName.get(ORG_PARAM);
		if (name != null && name.length() > 0) {
			if (distinguishedName.length() > 0)
				distinguishedName += ", ";

			distinguishedName += "O=" + name;
		}

		name = subName.get(LOCALITY_PARAM);
		if (name != null && name.length() > 0) {
			if (distinguishedName.length() > 0)
				distinguishedName += ", ";

			distinguishedName += "L=" + name;
		}

		name = subName.get(STATE_PARAM);
		if (name != null && name.length() > 0) {
			if (distinguishedName.length() > 0)
				distinguishedName += ", ";

			distinguishedName += "ST=" + name;
		}

		name = subName.get(COUNTRY_PARAM);
		if (name != null && name.length() > 0) {
			if (distinguishedName.length() > 0)
				distinguishedName += ", ";

			distinguishedName += "C=" + name;
		}

		return distinguishedName;
	}

	/**
	 * Puts a space after every comma of the issuer name, including commas inside a value:
	 * CN=ca,O=lab becomes CN=ca, O=lab.
	 */
	private String formatIssuerDistinguishedName(String issuerName) {
		Pattern p = Pattern.compile(",");
		Matcher m = p.matcher(issuerName);
		String myDistinguishedName = m.replaceAll(", ");
		return myDistinguishedName;
	}
	
	/**
	 * Keeps only listed parameters that map to a column and whose value has * or ?; plain values
	 * are dropped. Values are converted to LIKE wildcards and keyed by column, so parameters
	 * sharing a column, such as cn and ou on T1.SUBJECTNAME, leave just one entry, whichever the
	 * key iteration reaches last.
	 */
	private Map<String, String> getFilterParameters(HttpServletRequest request, String[] categoryStr) {
		Set<String> keys = request.getParameterMap().keySet();
		Map<String, String> filters = new HashMap<String, String>();
		for (String key : keys) {
			if (isFilterParam(key, categoryStr)) {

				String column = getColumnForParamName(key);
				if (column == null) {
					continue;
				}
				String value = getParameterString(request, key);
				if (value.contains("*") || value.contains("?")) {
					filters.put(column, convertWildCards(value));
				}
			}
		}
		return filters;
	}


	/**
	 * Exact, case-sensitive match against the allowed names.
	 */
	private boolean isFilterParam(String key, String[] category) {
		for (int i = 0; i < category.length; i++) {
			if (category[i].equals(key)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Maps a console parameter to a table-qualified column; null, blank or unlisted names give
	 * null and are skipped by both filter and sort parsing. cn, ou, org and co_alias all map to
	 * the whole subject name, and defaults, validity, c_alias and s_alias have no column.
	 */
	private String getColumnForParamName(String paramName) {
		if (paramName == null || paramName.trim().length() == 0) {
			return null;
		}

		if (paramName.equals("pendingDate")) {
			return "T1.ACTIVATIONDATE";
		} else if (paramName.equals(SUBJECT_DISTINGUISHED_NAME)) {
			return "T1.SUBJECTNAME";
		} else if (paramName.equals(ISSUER_DISTINGUISHED_NAME)) {
			return "T1.ISSUERNAME";
		} else if (paramName.equals(UUID)) {
			return "T1.UUID";
		} else if (paramName.equals(EXPIRES)|| paramName.equals("expired")) {
			return "T1.EXPIRATIONDATE";
		} else if (paramName.equals(VERSION)) {
			return "T1.VERSION";
		} else if (paramName.equals(KS_ALIAS) || paramName.equals(CERT_ALIAS)) {
			return "T3.ALIAS";
		} else if (paramName.equals(CN)) {
			return "T1.SUBJECTNAME";
		} else if (paramName.equals(OU)) {
			return "T1.SUBJECTNAME";
		} else if (paramName.equals(ORG)) {
			return "T1.SUBJECTNAME";
		} else if (paramName.equals(CO_ALIAS)) {
			return "T1.SUBJECTNAME";
		} else if (paramName.equals(DEVICE_TYPE)) {
			return "T3.DEVICE_TYPE_ID";
		} else if (paramName.equals("activationDate")) {
			return "T1.ACTIVATIONDATE";
		} else if (paramName.equals("name")) {
			return "T3.ALIAS";
		} else if (paramName.equals("value")) {
			return "T3.ALIAS";
		} else if (paramName.equals(DEVICE_FAMILY_ID)) {
			return "T4.BASE_FAMILY_ID";
		} else if (paramName.equals(STATUS)) {
			return STATUS;
		} else {
			return null;
		}

	}
	
	/**
	 * Scans the raw query string for the first sort(...) whose column maps: sort(-expires) gives
	 * T1.EXPIRATIONDATE DESC, and sort(+uuid) or sort(uuid) gives T1.UUID ASC. It returns null
	 * when nothing maps, when there is no query string, or on any parsing error.
	 */
	protected String getSortColumn(HttpServletRequest request) {
		try {
			String queryString = request.getQueryString();
			String[] parameters = null;
			String order = "ASC";
			if (queryString != null) {
				parameters = queryString.split("&");
			}
			for (int i = 0; i < parameters.length; i++) {
				String param = parameters[i];
				if (param.startsWith("sort(")) {
					int start = param.indexOf('(') + 1;
					int end = param.indexOf(')');
					String value = null;
					// A missing closing parenthesis makes the rest of the parameter the value.
					if (end != -1) {
						value = param.substring(start, end);
					} else {
						value = param.substring(start);
					}
					String column = null;

					if (value.startsWith("-")) {
						order = "DESC";
						column = getColumnForParamName(value.substring(1));
					} else if (value.startsWith("+")) {
						order = "ASC";
						column = getColumnForParamName(value.substring(1));
					} else {
						column = getColumnForParamName(value);
					}
					if (column != null) {
						return column + " " + order;
					}

				}
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	/**
	 * Converts console wildcards to LIKE wildcards: ab*c? gives ab%c_. A literal % or _ already in
	 * the value passes through and also acts as a wildcard.
	 */
	private String convertWildCards(String value) {
		if (value != null) {
			if (value.contains("*")) {
				value = value.replace("*", "%");
			}

			if (value.contains("?")) {
				value = value.replace("?", "_");
			}
		}
		return value;
	}

	/**
	 * Maps the six default device type ordinals to console labels; any other id gives an empty
	 * string.
	 */
	private String getCommunicationDeviceType(int deviceType) {
		String cDeviceType = "";

		if (deviceType == KLMDeviceType.DefaultDeviceType.SSL.ordinal()) {
			cDeviceType = SSL;
		} else if (deviceType == KLMDeviceType.DefaultDeviceType.SPIKE.ordinal()) {
			cDeviceType = SPIKE;
		} else if (deviceType == KLMDeviceType.DefaultDeviceType.SSLClient.ordinal()) {
			cDeviceType = SSLCLIENT;
		} else if (deviceType == KLMDeviceType.DefaultDeviceType.SPIKEClient.ordinal()) {
			cDeviceType = SPIKECLIENT;
		} else if (deviceType == KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal()) {
			cDeviceType = SSLCONFLICTED;
		} else if (deviceType == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
			cDeviceType = SSLUNKNOWN;
		}

		return cDeviceType;
	}

	/**
	 * Any id other than KLMCertificate.TRUSTED yields notTrusted.
	 */
	private String getTrustedStatus(int trustedId) {
		String trustedValue = NOT_TRUSTED; // untrusted
		if (trustedId == KLMCertificate.TRUSTED.intValue()) {
			trustedValue = TRUSTED;
		} else if (trustedId == KLMCertificate.NOT_TRUSTED.intValue()) {
			trustedValue = NOT_TRUSTED;
		}
		return trustedValue;
	}

}
