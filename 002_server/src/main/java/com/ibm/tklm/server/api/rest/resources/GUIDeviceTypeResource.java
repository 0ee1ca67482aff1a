/*
 * Serves the GUI's device-type lists as JSON for a GET on v2/devicetype. listDevices reads the
 * type, filter and sort arguments from the request and hands them to one of four builders. The
 * admin, rollover and step lists each pass a different set of excluded base-family ordinals into
 * the same query-and-filter steps. The derived table passes 1 instead of 2 and gives the service
 * no exclusions or permissions. Every builder takes offset and count from the base class's
 * pagination parameters, fetches one page and a total through a CountHolder, and answers with a
 * content range of the form Range-header/total.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("v2/devicetype")
public class GUIDeviceTypeResource extends GUIBaseResource {

	/**
	 * Canonical class name, passed to the debug entry, trace and exit calls in getDeviceTypeTable.
	 */
	private final String CLASS_NAME = this.getClass().getCanonicalName();

	/**
	 * Fetched from the factory once per resource instance; every list builder queries through this
	 * one reference.
	 */
	private DeviceService deviceService = ServiceFactory.getDeviceService();

	/**
	 * Serves both as an accepted filter parameter name and as a JSON key in the derived table
	 * rows, as DEVICE_FAMILY does too.
	 */
	public final static String DEVICE_TYPE = "device_type";
	public final static String DEVICE_TYPE_ID = "device_type_id";
	public final static String DEVICE_FAMILY = "device_family";

	/**
	 * The only request parameters treated as filters: isFilterParam matches against exactly these
	 * four names, and getColumnForParamName maps each to a query column.
	 */
	private final static String[] FILTER_PARAMS = new String[] { "name", "label", DEVICE_TYPE, DEVICE_FAMILY };

	public GUIDeviceTypeResource(@Context HttpHeaders httpHeaders, @Context ServletContext context,
			@Context HttpServletRequest servletRequest) throws KLMException {
		super(httpHeaders, context, servletRequest);
	}

    @GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response listDevices() {
        String type = getParameterString(this.servletRequest, "type");
        Map<String, String> filterParams = getFilterParameters(this.servletRequest, FILTER_PARAMS);
        String sortColumn = getSortColumn(this.servletRequest);
		// Dispatch is an exact, case-sensitive string match on the type parameter.
		if (type.equals("admin"))
			return getAdminDeviceTypeList(sortColumn, filterParams);
		if (type.equals("rollover"))
			return getRolloverDeviceTypeList(sortColumn, filterParams);
		if (type.equals("step"))
			return getStepDeviceTypeList(sortColumn, filterParams);
		if (type.equals("derived"))
			return getDeviceTypeTable(sortColumn, filterParams, type);
		// A type other than admin, rollover, step or derived returns a null Response.
		return null;
	}
	
	/**
	 * Excludes the internal, generic and many-devices-to-many-keys families, and is the only list
	 * routed through getUpdateDeviceTypeList.
	 */
	public Response getStepDeviceTypeList(String sortColumn, Map<String, String> filterParams) {		
		List<Integer> excludedFamilies = new ArrayList<Integer>();
		excludedFamilies.add(KLMDeviceType.BaseDeviceFamily.INTERNAL.ordinal());
		excludedFamilies.add(KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal());
		excludedFamilies.add(KLMDeviceType.BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal());
		return getUpdateDeviceTypeList(excludedFamilies, sortColumn, filterParams, "step");
	}

	
	/**
	 * Excludes only the internal and generic families, so it is the widest of the three filtered
	 * lists.
	 */
	public Response getAdminDeviceTypeList(String sortColumn, Map<String, String> filterParams) {		
		List<Integer> excludedFamilies = new ArrayList<Integer>();
		excludedFamilies.add(KLMDeviceType.BaseDeviceFamily.INTERNAL.ordinal());
		excludedFamilies.add(KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal());
		return getDeviceTypeList(excludedFamilies, sortColumn, filterParams, "admin");
	}

	/**
	 * Adds DS5K, DS8K and many-devices-to-many-keys to the admin exclusions.
	 */
	public Response getRolloverDeviceTypeList(String sortColumn, Map<String, String> filterParams) {		
		List<Integer> excludedFamilies = new ArrayList<Integer>();
		excludedFamilies.add(KLMDeviceType.BaseDeviceFamily.INTERNAL.ordinal());
		excludedFamilies.add(KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal());
		excludedFamilies.add(KLMDeviceType.BaseDeviceFamily.DS5K.ordinal());
		excludedFamilies.add(KLMDeviceType.BaseDeviceFamily.DS8K.ordinal());
		excludedFamilies.add(KLMDeviceType.BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal());
		return getDeviceTypeList(excludedFamilies, sortColumn, filterParams, "rollover");
	}

	/**
	 * The exclusions go to the service and are applied again to the returned page. The total comes
	 * from countHolder, so the local filter can drop rows without changing the reported total.
	 */
	private Response getDeviceTypeList(Collection excludedFamilies, String sortColumn, Map<String, String> filterParams, String type) {
		JSONArray response = new JSONArray();
		final boolean count = true;
		CountHolder countHolder = new CountHolder();
		int totalCount = 0;
		ArrayList<KLMDeviceType> fullList = new ArrayList<KLMDeviceType>();
		try {
			OrderedJSONObject parameters = this.getGUIPaginatedParameters();
			// The casts expect the pagination parameters to hold Integer values under offset and
			// count.
			int offset = (Integer)parameters.get("offset");
			int max = (Integer)parameters.get("count");
			// The session's permissions are passed to the service alongside the exclusions.
			Collection authSystemIds = ServiceFactory.getAuthorizationService().getPermissions(this.session);

			List<KLMDeviceType> deviceFamilies = deviceService.getDeviceFamilyList(this.session, Integer.valueOf(2), offset, max, sortColumn,
					filterParams, count, countHolder, type, excludedFamilies, authSystemIds);
			// Because the count flag is true, the total is read back from countHolder right after
			// the call.
			totalCount = countHolder.getCount();

			for (KLMDeviceType family : deviceFamilies) {
				// contains compares the base family with a list of Integer ordinals, so a page can
				// end up with fewer than max rows.
				if (!excludedFamilies.contains(family.getBaseDeviceFamily()))
					fullList.add(family);
			}

			for (KLMDeviceType deviceType : fullList) {
				JSONObject entry = new JSONObject();
				entry.put("name", deviceType.getName());
				// The label carries the same value as the name.
				entry.put("label", deviceType.getName());
				response.add(entry);
			}
		} catch (Exception e) {
			// Any exception, including one from pagination or permissions, returns the error
			// response instead of a partial list.
			return handleException(e, "getDeviceTypeList(Collection, String, Map<String, String>, String)", "error", "CTGKM1202E");
		}

		// For example, a Range header of items=0-24 and a total of 57 give items=0-24/57.
		String contentRange = servletRequest.getHeader("Range") + "/" + String.valueOf(totalCount);

		return Util.successGUIResponse(response, locale, contentRange);
	}
	
	/**
	 * Same steps as getDeviceTypeList; only the method name reported on error differs.
	 */
	private Response getUpdateDeviceTypeList(Collection excludedFamilies, String sortColumn, Map<String, String> filterParams, String type) {
		JSONArray response = new JSONArray();
		ArrayList<KLMDeviceType> fullList = new ArrayList<KLMDeviceType>();
		KLMDeviceType device = new KLMDeviceType();
		final boolean count = true;
		CountHolder countHolder = new CountHolder();
		int totalCount = 0;
		try {
			OrderedJSONObject parameters = this.getGUIPaginatedParameters();
			int offset = (Integer)parameters.get("offset");
			int max = (Integer)parameters.get("count");
			Collection authSystemIds = ServiceFactory.getAuthorizationService().getPermissions(this.session);
			List<KLMDeviceType> deviceFamilies = deviceService.getDeviceFamilyList(this.session, Integer.valueOf(2), offset, max, sortColumn,
					filterParams, count, countHolder, type, excludedFamilies, authSystemIds);
			totalCount = countHolder.getCount();

			for (KLMDeviceType family : deviceFamilies) {
				if (!excludedFamilies.contains(family.getBaseDeviceFamily()))
					fullList.add(family);
			}

			for (KLMDeviceType deviceType : fullList) {
				JSONObject entry = new JSONObject();
				entry.put("name", deviceType.getName());
				entry.put("label", deviceType.getName());
				response.add(entry);
			}
		} catch (Exception e) {
			return handleException(e, "getUpdateDeviceTypeList(Collection, String, Map<String, String>, String)", "error", "CTGKM1202E");
		}

		String contentRange = servletRequest.getHeader("Range") + "/" + String.valueOf(totalCount);

		return Util.successGUIResponse(response, locale, contentRange);
	}

	/**
	 * Asks the service with 1 in place of 2 and with null exclusions and permissions, so no local
	 * filtering happens. Each row holds the type name and the family name that getFamilyName
	 * derives from the base family.
	 */
	public Response getDeviceTypeTable(String sortColumn, Map<String, String> filterParams, String type) {
		String METHOD_NAME = "getDeviceTypeTable(String, Map<String, String>, String)";
		KLMDeviceType deviceType = null;
		JSONArray response = new JSONArray();
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		int offset = 0;
		int max = 0;
		int count = 0;
		final boolean countCalc = true;
		CountHolder countHolder = new CountHolder();
		try {
			OrderedJSONObject parameters = this.getGUIPaginatedParameters();
			offset = (Integer)parameters.get("offset");
			max = (Integer)parameters.get("count");
			List<KLMDeviceType> deviceFamilies = deviceService.getDeviceFamilyList(this.session, Integer.valueOf(1), offset, max, sortColumn,
					filterParams, countCalc, countHolder, type, null, null);
			count = countHolder.getCount();

			for (Iterator<KLMDeviceType> iterator = deviceFamilies.iterator(); iterator.hasNext();) {
				deviceType = iterator.next();
				JSONObject entry = new JSONObject();
				entry.put(GUIDeviceTypeResource.DEVICE_TYPE, deviceType.getName());
				entry.put(GUIDeviceTypeResource.DEVICE_FAMILY,
						KLMDeviceType.BaseDeviceFamily.getFamilyName(deviceType.getBaseDeviceFamily()));
				response.add(entry);
			}

			// Built inside the try, so a failure before this point goes straight to the catch
			// blocks.
			String contentRange = servletRequest.getHeader("Range") + "/" + String.valueOf(count);

			return Util.successGUIResponse(response, locale, contentRange);

		} catch (KLMException e) {
			// Both catch branches trace, log the exit and return the same error response.
			this.debug.trace("server", CLASS_NAME, METHOD_NAME, e);
			this.debug.exit("server", CLASS_NAME, METHOD_NAME);
			return handleException(e, METHOD_NAME, "error", "CTGKM1202E");
		} catch (Exception e) {
			this.debug.trace("server", CLASS_NAME, METHOD_NAME, e);
			this.debug.exit("server", CLASS_NAME, METHOD_NAME);
			return handleException(e, METHOD_NAME, "error", "CTGKM1202E");
		}
	}

	/**
	 * Maps request parameters to query columns, keeping a value only when it holds a wildcard.
	 */
	private Map<String, String> getFilterParameters(HttpServletRequest request, String[] filterParams) {

		Map<String, String> params = new HashMap<String, String>();
		Set<String> keys = request.getParameterMap().keySet();

		for (String key : keys) {
			if (!isFilterParam(key))
				continue;

			String column = getColumnForParamName(key);
			if (column == null)
				continue;

			String value = getParameterString(request, key);
			// Only values with * or ? become filters: name=disk* stores NAME -> disk%, while
			// name=disk adds nothing. Since name and label both map to NAME, whichever key the
			// loop meets later overwrites the other.
			if (value.contains("*") || value.contains("?")) {
				value = convertWildCards(value);
				params.put(column, value);
			}
		}
		return params;
	}

	/**
	 * Linear scan; the match is exact and case-sensitive.
	 */
	private boolean isFilterParam(String param) {
		for (int i = 0; i < FILTER_PARAMS.length; i++) {
			if (FILTER_PARAMS[i].equals(param))
				return true;
		}
		return false;
	}

	/**
	 * Returns the first resolvable sort column with its direction, or null.
	 */
	protected String getSortColumn(HttpServletRequest request) {
		// find the sort querystring argument if it exists. Must start with
		// 'sort(' then can have '-' (descending) or '+' (ascending)
		// optionally, then the column name.
		String sortDelimiter = null;
		String desc = " ASC";
		try {
			String queryString = request.getQueryString();
			String[] args = null;
			// With no query string, args stays null and the loop throws, so the catch returns
			// null.
			if (queryString != null) {
				args = queryString.split("&");
			}

			for (int i = 0; i < args.length; i++) {
				String sortDelimeterTemp = args[i];
				if (sortDelimeterTemp.startsWith("sort(")) {
					// Takes the text after the parenthesis up to the first ')' or the end. For
					// example, sort(-label) gives -label, then DESC and column NAME, so the result
					// is NAME DESC.
					int index = sortDelimeterTemp.indexOf('(') + 1;
					int index2 = sortDelimeterTemp.indexOf(')');
					if (index2 != -1) {
						sortDelimeterTemp = sortDelimeterTemp.substring(index, index2);
					} else {
						sortDelimeterTemp = sortDelimeterTemp.substring(index);
					}
					if (sortDelimeterTemp.startsWith("-")) {
						desc = " DESC";
						sortDelimeterTemp = getColumnForParamName(sortDelimeterTemp.substring(1));
					} else if (sortDelimeterTemp.startsWith("+")) {
						desc = " ASC";
						sortDelimeterTemp = getColumnForParamName(sortDelimeterTemp.substring(1));
					} else {
						// A column with no sign keeps the current direction, which starts as ASC.
						sortDelimeterTemp = getColumnForParamName(sortDelimeterTemp);
					}

					// An unknown column skips this argument and the loop goes on to the next sort(
					// argument; if none resolves, the result is null.
					if (sortDelimeterTemp != null) {
						sortDelimiter = sortDelimeterTemp + desc;
						break;
					}
				}
			}

			return sortDelimiter;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Maps name and label to NAME and passes device_type and device_family through unchanged.
	 * Null, blank or any other name gives null.
	 */
	private String getColumnForParamName(String param) {
		if (param == null || param.trim().length() == 0)
			return null;
		if (param.equals("label") || param.equals("name"))
			return "NAME";
		else if (param.equals("device_type"))
			return "device_type";
		else if (param.equals("device_family"))
			return "device_family";
		else
			return null;
	}

	/**
	 * Turns GUI wildcards into SQL LIKE ones, so a?b* becomes a_b%; every occurrence is replaced.
	 */
	private String convertWildCards(String value) {
		if (value != null) {
			if (value.contains("*"))
				value = value.replace("*", "%");
			if (value.contains("?"))
				value = value.replace("?", "_");
		}
		return value;
	}
}
