package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.server.api.MachineIdentityService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.rest.Util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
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

/**
 * Serves GUI paging, sorting and filtering of machine identifiers for one device family. Every
 * filter and sort key resolves to the MACHINEID column.
 */
@Path("v2/machines")
public class GUIMachineResource extends GUIBaseResource {

	private final String CLASS_NAME = this.getClass().getCanonicalName();

	private MachineIdentityService machineDeviceService;

	/**
	 * Constructor
	 *
	 * @param httpHeaders
	 * @param context
	 * @param request
	 * @throws KLMException
	 */
	public GUIMachineResource(@Context HttpHeaders httpHeaders,
			@Context ServletContext context,
			@Context HttpServletRequest request) throws KLMException {

		super(httpHeaders, context, request);
		machineDeviceService = ServiceFactory.getMachineIdentityService();
	}

	//get v2/machines?deviceFamilyId=<id>
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response listMachines() {

		Response listMachinesResponse = null;

		String deviceFamilyId = getParameterString(servletRequest, "deviceFamilyId");

		Map<String, String> filterParams = getFilterParameters(servletRequest, FILTER_PARAMS);
		String sortColumn = getSortColumn(servletRequest);

		if (deviceFamilyId != null) {
			listMachinesResponse = getMachineIdentifiers(deviceFamilyId, sortColumn, filterParams);
		}

		return listMachinesResponse;
	}

	/**
	 * Only these query parameter names can become filters or sort keys. Both map to the same
	 * column in getColumnForParamName.
	 */
	String[] FILTER_PARAMS = {"name", "label"};

	/**
	 * Returns list of machine identifiers for the given device family.
	 *
	 * @param deviceFamilyId
	 * @param sortCol
	 * @param filterParams
	 * @return
	 */
	public Response getMachineIdentifiers(String deviceFamilyId, String sortCol, Map<String, String> filterParams) {

		int offset = 0, count = 0, totalResults = 0;
		CountHolder rowCountHolder = new CountHolder();
		boolean calcTotal = true;

		// deviceFamilyId must parse as an int. It is turned into a family name because the service
		// selects by name, not by number.
		int deviceFamilyIdInt = Integer.parseInt(deviceFamilyId);
		String deviceFamilyName = KLMDeviceType.BaseDeviceFamily.getFamilyName(deviceFamilyIdInt);
		debug.trace("console", CLASS_NAME, "getMachineIdentifiers()", "for device family " + deviceFamilyName);

		JSONArray miJA = new JSONArray();
		Collection<KLMMachineIdentifier> machineIDList = null;
		try {
			OrderedJSONObject paramObject = getGUIPaginatedParameters();
			// Offset and count come from the GUI pagination parameters, so the service returns
			// only one page of identifiers.
			offset = (Integer) paramObject.get("offset");
			count = (Integer) paramObject.get("count");

			// With calcTotal set, the service fills rowCountHolder with the total number of
			// matching rows. That total is larger than the page when more pages exist.
			machineIDList = machineDeviceService.listMachines(session, deviceFamilyName, offset, count, sortCol, filterParams, calcTotal, rowCountHolder);

			totalResults = rowCountHolder.getCount();

			if (machineIDList != null) {
				for (KLMMachineIdentifier machineIdentifier : machineIDList) {
					OrderedJSONObject miJO = new OrderedJSONObject();

					// Both name and label carry the machine ID, so the GUI gets a key and a
					// display text from the same value.
					miJO.put("name", machineIdentifier.getMachineID());
					miJO.put("label", machineIdentifier.getMachineID());
					miJA.add(miJO);
				}
			}
		} //end try
		catch (Exception e) {
			debug.trace("console", CLASS_NAME, "getMachineIdentifiers()", e);
			StringBuilder errorMsg = new StringBuilder("");
			// KLMException messages are localized for the request locale. Any other exception
			// contributes its raw message.
			String msgValue = e instanceof KLMException ? ((KLMException) e).getMessage(locale) : e.getMessage();
			errorMsg.append(msgValue);
			return Util.errorGUIResponse(500, errorMsg.toString(), locale);
		}

		// Appends the total to the request Range header for the GUI; for example, "items=0-24" and
		// a total of 40 give "items=0-24/40".
		String contentRange = servletRequest.getHeader("Range") + "/" + String.valueOf(totalResults);
		return Util.successGUIResponse(miJA.toString(), locale, contentRange);
	} //end getMachineIdentifiers()

	/**
	 * Returns parameters from query string that are to be used for filtered retrieval.
	 *
	 * @param request
	 * @param validParametersArray
	 * @return
	 */
	private Map<String, String> getFilterParameters(HttpServletRequest request, String[] validParametersArray) {
		String columnName;
		Set<String> reqParams = request.getParameterMap().keySet();
		Iterator<String> iterator = reqParams.iterator();
		Map<String, String> filterParamMap = new HashMap<String, String>();

		while (iterator.hasNext()) {
			String nextParamName = iterator.next();

			if (!isFilterParam(nextParamName)) {
				continue;
			}

			columnName = getColumnForParamName(nextParamName);

			if (columnName == null) {
				continue;
			}

			// Only values containing * or ? become filters. A plain value adds no entry to the
			// map.
			String uiValue = getParameterString(request, nextParamName); //names and labels should use wildcards
			if (uiValue.contains("*") || uiValue.contains("?")) {
				String sqlWildcardStr = convertWildCards(uiValue);
				filterParamMap.put(columnName, sqlWildcardStr);
			}
		}
		return filterParamMap;
	} //end getFilterParameters()

	/**
	 * Converts the user enterred wildcard patterns to sql patterns
	 *
	 * @param parameterValue
	 * @return
	 */
	private String convertWildCards(String parameterValue) {
		// Maps GUI wildcards to SQL LIKE wildcards, so "ab*c?" becomes "ab%c_". A null value is
		// returned unchanged.
		String wildCardValue = parameterValue;
		if (wildCardValue != null) {
			if (wildCardValue.contains("*")) {
				wildCardValue = wildCardValue.replace("*", "%");
			}

			if (wildCardValue.contains("?")) {
				wildCardValue = wildCardValue.replace("?", "_");
			}
		}
		return wildCardValue;
	}

	/**
	 * Returns if String parameter is in list of generic valid parameters that are to be filter conditions for SQL.
	 *
	 * @param parameterName
	 * @return
	 */
	private boolean isFilterParam(String parameterName) {
		String validParameterName;
		for (int i = 0; i < FILTER_PARAMS.length; i++) {
			validParameterName = FILTER_PARAMS[i];

			if (validParameterName.equals(parameterName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Examines query string for parameter column and order to sort in. Returns as SQL sort directive.
	 *
	 * @param request
	 * @return
	 */
	protected String getSortColumn(HttpServletRequest request) {
		/*sort(column)
         * sort(-column) - descending sort
         * sort(+column) - ascending sort
         */

		try { // check if any sort parameter given
			String queryString = request.getQueryString();
			// Direction stays ascending unless the column is prefixed with a minus sign.
			String sortToken, sortDirection = "ASC";
			int leftParenIndex, rightParenIndex, openParenIndex, closeParenIndex;
			String[] queryParts = null;
			String sortColumn;

			if (queryString != null) {
				queryParts = queryString.split("&"); //GUI uses ?prop=val&prop1=val1
			}
			for (int i = 0; i < queryParts.length; i++) {
				sortToken = queryParts[i];

				if (sortToken.startsWith("sort(")) {
					leftParenIndex = sortToken.indexOf('(');
					rightParenIndex = sortToken.indexOf(')');
					openParenIndex = leftParenIndex + 1;
					closeParenIndex = rightParenIndex;

					// Without a closing parenthesis the rest of the token is taken as the column,
					// so "sort(name" still sorts by name.
					if (closeParenIndex != -1) {
						sortColumn = sortToken.substring(openParenIndex, closeParenIndex);
					} else //no right paren
					{
						sortColumn = sortToken.substring(openParenIndex);
					}

					// a minus sign in front means desc sort
					if (sortColumn.startsWith("-")) {
						sortDirection = "DESC";
						sortColumn = sortColumn.substring(1);
						sortColumn = getColumnForParamName(sortColumn);
					} else if (sortColumn.startsWith("+")) {
						sortDirection = "ASC";
						sortColumn = sortColumn.substring(1);
						sortColumn = getColumnForParamName(sortColumn);
					} else {
						sortColumn = getColumnForParamName(sortColumn);
					}

					// An unknown column moves on to the next sort( token, and the first recognized
					// one wins. For example, "sort(-label)" yields "MACHINEID DESC".
					if (sortColumn != null) {
						return sortColumn + " " + sortDirection;
					}
				} // end if query starts with sort(
			} //end for
		} // end try, any sort parameter given
		catch (Exception e) {
			return null; // using null will cause query to run without sorting
		}
		return null;
	} //end getSortColumn()

	/**
	 * Returns column name for generic parameter named
	 * @param parameterName
	 * @return
	 */
	private String getColumnForParamName(String parameterName) {
		// A null or whitespace-only name maps to no column, so it is neither filtered nor sorted
		// on.
		if (parameterName == null || parameterName.trim().length() == 0) {
			return null;
		}

		if (parameterName.equals("label") || parameterName.equals("name")) {
			return "MACHINEID";
		}

		return null;
	}
} //end class
