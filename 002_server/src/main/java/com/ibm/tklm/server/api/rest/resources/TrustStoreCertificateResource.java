/*
 * Serves v1/trustStoreCertificates, listing trusted certificates as JSON. The GET handler
 * authenticates the caller and accepts only an optional "alias" parameter. It then searches
 * through CertificateOperationService and converts each KLMCertificate into an ordered object via
 * buildResponseObject. Field names are localized message texts held in a static label map that is
 * filled when the class loads. A search with no matches returns an object carrying a localized
 * count message rather than an empty array.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.server.api.CertificateOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("v1/trustStoreCertificates")
public class TrustStoreCertificateResource extends APIResource {

	private final String CLASS_NAME = this.getClass().getCanonicalName();
	private CertificateOperationService service = null;
	private static PropertyResource res = new PropertyResource("com.ibm.tklm.messages.");

	private enum Labels {
		ALIASES, ISSUERNAME, STATE, SUBJECT_NAME, ACTIVATION_DATE, CREATION_DATE, EXPIRATION_DATE, SERIAL_NUMBER, KEY_GROUP_IDS, HASH_VALUE, TRUSTED
	};

	/**
	 * Sized to the number of Labels constants. Each entry holds a message ID resolved through
	 * PropertyResource with no format arguments.
	 */
	private static final Map<Labels, String> labels = new HashMap<Labels, String>(Labels.values().length);
	static {
		labels.put(Labels.ALIASES, res.getFormattedString("CTGKM0733I", null));
		labels.put(Labels.ISSUERNAME, res.getFormattedString("CTGKM0666I", null));
		labels.put(Labels.STATE, res.getFormattedString("CTGKM0670I", null));
		labels.put(Labels.SUBJECT_NAME, res.getFormattedString("CTGKM0671I", null));
		labels.put(Labels.ACTIVATION_DATE, res.getFormattedString("CTGKM0673I", null));
		labels.put(Labels.CREATION_DATE, res.getFormattedString("CTGKM0676I", null));
		labels.put(Labels.EXPIRATION_DATE, res.getFormattedString("CTGKM0678I", null));
		labels.put(Labels.SERIAL_NUMBER, res.getFormattedString("CTGKM0680I", null));
		labels.put(Labels.KEY_GROUP_IDS, res.getFormattedString("CTGKM0681I", null));
		labels.put(Labels.HASH_VALUE, res.getFormattedString("CTGKM0682I", null));
		labels.put(Labels.TRUSTED, res.getFormattedString("CTGKM0683I", null));
	}

	/**
	 * The only query parameter name accepted by the list GET.
	 */
	private static final ArrayList<String> getListValidParamNames = new ArrayList<String>();
	static {
		getListValidParamNames.add("alias");

	}

	public TrustStoreCertificateResource(@Context HttpHeaders hh, @Context ServletContext context, @Context HttpServletRequest hsr) throws KLMException {
		super(hh, context, hsr);
		service = ServiceFactory.getCertOperationService();
	}

	/**
	 * Method handling HTTP GET requests. The returned object will be sent to the client as JSON.
	 * 
	 * @return json response containing list of truststore certs, json error response otherwise.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTrustStoreCertList() {

		final String METHOD = "getTrustStoreCertList";
		debug.entry("server", CLASS_NAME, METHOD);

		OrderedJSONObject returnOutput = new OrderedJSONObject();
		JSONArray jsonArray = null;
		jsonArray = new JSONArray();
		try {
			verifyUserAuthentication();
		} catch (AuthVerificationException e) {
			debug.trace("server", CLASS_NAME, METHOD, "Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD);
			return e.getResponse();
		}

		String alias;
		try {
			validateRequestParameterNames(servletRequest, getListValidParamNames);
			alias = getParameterStringNonBlank(servletRequest, "alias");
			debug.trace("server", CLASS_NAME, METHOD, "TrustStoreCertList: " + ", alias=" + alias);
		} catch (KLMException e) {
			// Parameter-name or alias validation failures return 400, whereas search failures
			// below return 500.
			return Util.errorResponse(400, Util.errorMessage(e, locale), locale);
		}

		try {
			Collection<KLMCertificate> certCollection = service.searchTrustedCertificates(userSession, alias);

			// When nothing matches, the reply is a single entry keyed by the CTGKM6010I text, with
			// CTGKM0661I formatted with the count 0, instead of an empty JSON array.
			if (certCollection.size() == 0) {
				returnOutput.put(res.getString("CTGKM6010I"), res.getFormattedString("CTGKM0661I", new Object[] { certCollection.size() }));
				return Util.successResponse(returnOutput, locale);
			}
			for (KLMCertificate k : certCollection) {
				jsonArray.add(buildResponseObject(k));
			}
		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, METHOD, e);
			debug.exit("server", CLASS_NAME, METHOD);
			return Util.errorResponse(500, Util.errorMessage(e, locale), locale);
		}

		debug.exit("server", CLASS_NAME, METHOD);
		return Util.successResponse(jsonArray, locale);
	}

	private OrderedJSONObject buildResponseObject(KLMCertificate kCert) {

		OrderedJSONObject retObj = new OrderedJSONObject();

		String alias = kCert.getAlias();
		// Certificates without a serial number show the literal "Pending".
		String serialNumber = "Pending";
		if (kCert.getSerialNumber() != null)
			serialNumber = kCert.getSerialNumber().toString();

		buildJSONOutputObjectField(retObj, Labels.ALIASES, alias);
		// Insertion order fixes the field order in the output: alias, state, issuer, subject, the
		// three dates, trusted, serial, then the optional groups and hash. This differs from the
		// declaration order of Labels.
		buildJSONOutputObjectField(retObj, Labels.STATE, kCert.getState2().getName());
		buildJSONOutputObjectField(retObj, Labels.ISSUERNAME, kCert.getIssuerName());
		buildJSONOutputObjectField(retObj, Labels.SUBJECT_NAME, kCert.getSubjectName());
		buildJSONOutputObjectField(retObj, Labels.ACTIVATION_DATE, getDateValue(kCert.getActivationDate()));
		buildJSONOutputObjectField(retObj, Labels.CREATION_DATE, getDateValue(kCert.getInitialDate()));
		buildJSONOutputObjectField(retObj, Labels.EXPIRATION_DATE, getDateValue(kCert.getDeactivationDate()));
		buildJSONOutputObjectField(retObj, Labels.TRUSTED, String.valueOf(kCert.getTrusted()));
		buildJSONOutputObjectField(retObj, Labels.SERIAL_NUMBER, serialNumber);

		// Group IDs are joined with spaces and keep a trailing space, so ["a","b"] becomes "a b ".
		// The field is left out for a null or empty list.
		String groups = getListAsString(kCert.getCertGroupIDs());
		if (groups.length() != 0)
			buildJSONOutputObjectField(retObj, Labels.KEY_GROUP_IDS, groups);

		String hashValue = "";
		// The hash bytes are rendered as a hex dump. The field is left out when there is no hash
		// or the encoding is empty.
		if (kCert.getHashValue() != null)
			hashValue = new HexDumpEncoder().encode(kCert.getHashValue());
		if (hashValue.length() != 0)
			buildJSONOutputObjectField(retObj, Labels.HASH_VALUE, hashValue);

		return retObj;

	}

	private void buildJSONOutputObjectField(OrderedJSONObject retObj, Labels label, String value) {
		String text = labels.get(label);
		// A label with no text in the map drops its field from the response and leaves only a
		// trace entry, so a missing message resource shows up as an absent field rather than an
		// error.
		if (text != null) {
			retObj.put(text, value);
		} else
			debug.trace("server", "buildJSONOutputObjectField", CLASS_NAME, "Label text not found for " + label);

	}

	private String getListAsString(Collection<String> list) {

		// 80 is only the starting capacity; the buffer grows as entries are appended.
		StringBuffer entryList = new StringBuffer(80);
		if (null != list)
			for (String singleEntry : list)
				entryList.append(singleEntry).append(' ');
		return entryList.toString();
	}

}
