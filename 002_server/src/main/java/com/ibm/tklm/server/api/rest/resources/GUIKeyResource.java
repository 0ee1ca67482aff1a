/*
 * Serves GUI GET requests that list one device type's active and limited-active keys as JSON rows
 * of alias, UUID and key group names. listKeys reads the query and hands off to getAliasKeys,
 * which asks the key operation service for the two key states in separate paged calls. It then
 * resolves each key's group UUIDs to names through the group service. getSortColumn maps UI fields
 * to table columns, and the keyAlias parameter becomes an SQL LIKE pattern before it reaches the
 * key query.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.server.api.ConfigService;
import com.ibm.tklm.server.api.GroupService;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.rest.Util;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

/**
 * Resource bound to the "v2/keys" path.
 */
@Path("v2/keys")
public class GUIKeyResource extends GUIBaseResource {

	private final String CLASS_NAME = this.getClass().getCanonicalName();

	ConfigService configService = ServiceFactory.getConfigService();
	private KeyOperationService keyOpService = ServiceFactory.getKeyOperationService();
	public static final String ZOS_COMPATIBILITY = "zOSCompatibility";
	private static final String KEYSTORE_NAME = "config.keystore.name";

	/**
	 * Allowed filter fields; keyMembership has no column in getColumnForParamName, so it never
	 * yields a filter or sort column.
	 */
	private static final String[] FILTER_PARAMS = new String[] { "keyAlias",
			"keyUid", "keyMembership" };

	public GUIKeyResource(@Context HttpHeaders headers,
			@Context ServletContext context,
			@Context HttpServletRequest servletRequest) throws KLMException {
		super(headers, context, servletRequest);
	}

	@GET
	@Produces("application/json")
	public Response listKeys() {
		String deviceTypeName = getParameterString(servletRequest, "deviceType");
		String ownerGroup = getParameterString(servletRequest, "keyAlias");
		String type = getParameterString(servletRequest, "keyType");
		String sortColumn = getSortColumn(servletRequest);
		// The map built here is not kept; filtering on alias reaches the key query only through
		// the keyAlias parameter.
		getFilterParameters(servletRequest, FILTER_PARAMS);

		// Without deviceType, listKeys returns null and no response is built.
		if (deviceTypeName != null) {
			// Return the list of keys for that device type
			return getAliasKeys(deviceTypeName, ownerGroup, sortColumn, type);
		}
		return null;
	}

	/**
	 * Returns the active and limited active keys of a device type
	 * 
	 */
	public Response getAliasKeys(String deviceTypeName, String ownerGroup,
			String sortColumn, String type) {

		// Method label used in the debug trace for the compatibility setting.
		String method = "getAliasKeys";
		boolean zosCompatible = false;
		NamedParameters np = new NamedParameters();
		JSONArray jresults = new JSONArray();
		int totalCount = 0;
		List aliasKeys = null;
		CountHolder countHolder = new CountHolder();
		boolean withTotalCount = true;// UI wants to update row range on table
		String keyType = null;
		try {
			int keyStatus = KeyState.ACTIVE;
			// Type values are checked in order: containing "symmetric" gives secretkey, containing
			// "private" gives privatekey, and null or anything else gives secretkey.
			if (type == null) {
				keyType = "secretkey";
			} else if (type.contains("symmetric")) {
				keyType = "secretkey";
			} else if (type.contains("private")) {
				keyType = "privatekey";
			} else {
				keyType = "secretkey";
			}
			OrderedJSONObject parameters = getGUIPaginatedParameters();
			int pageSize = (int) parameters.get("offset");
			int page = (int) parameters.get("count");
			// The zOSCompatibility entry is read per device type; only the text "true", in any
			// case, sets zosCompatible.
			Object checkCompatible = configService.getConfigEntry(session,
					ZOS_COMPATIBILITY, deviceTypeName);
			if (checkCompatible != null && checkCompatible.toString().trim().length() > 0) {
				String compatible = checkCompatible.toString();
				debug.trace("server", CLASS_NAME, method, "zosCompatibility is " + compatible);
				if (compatible.equalsIgnoreCase("true")) {
					zosCompatible = true;
				}
			}
			String keyAlias = null;
			// The first and last characters of keyAlias are dropped, so "(ab*)" becomes "ab*" and
			// then "ab%"; values shorter than two characters give no alias filter.
			if (ownerGroup != null && !ownerGroup.equalsIgnoreCase("") && ownerGroup.length() >= 2) {
				keyAlias = ownerGroup.substring(1, ownerGroup.length() - 1);
			}

			// key alias is also used to filter result.
			keyAlias = convertWildCards(keyAlias);

			// The same page and page size are applied to each key state separately, so one
			// response can hold up to two pages' worth of rows.
			aliasKeys = keyOpService.getKeysInStore(session, "defaultKeyStore",
					keyType, Integer.valueOf(keyStatus), keyAlias, pageSize, page,
					deviceTypeName, sortColumn, withTotalCount, countHolder);

			// The count is copied before the second call reuses countHolder and overwrites it.
			int totalTmp = countHolder.getCount();
			keyStatus = KeyState.LIMITED_ACTIVE;

			List limitedKeys = keyOpService.getKeysInStore(session, "defaultKeyStore",
					keyType, Integer.valueOf(keyStatus), keyAlias, pageSize, page,
					deviceTypeName, sortColumn, withTotalCount, countHolder);

			// The header total sums both states, for example 25 active and 3 limited-active keys
			// give 28.
			totalCount = totalTmp + countHolder.getCount();

			Iterator keyIter = aliasKeys.iterator();
			while (keyIter.hasNext()) {
				KLMKey temp = (KLMKey) keyIter.next();
				OrderedJSONObject jsonObject = new OrderedJSONObject();
				String tmpString = temp.getAlias();

				if (tmpString != null) {
					jsonObject.put("keyAlias", tmpString);
				} else {
					jsonObject.put("keyAlias", "");
				}

				Collection keyGroup = temp.getKeyGroupIDs();
				// A Vector prints as "[a, b]", and removing the brackets leaves "a, b"; a key with
				// no groups gives "".
				tmpString = getKeyGroupNames(keyGroup).toString();
				// Strip [] from returned string
				tmpString = tmpString.substring(1, tmpString.length() - 1);

				jsonObject.put("keyMembership", tmpString);
				jsonObject.put("keyUid", temp.getUUID());
				jresults.add(jsonObject);
			}

			// Limited-active keys are added after all active keys, so the two sets are not merged
			// in sort order.
			keyIter = limitedKeys.iterator();
			while (keyIter.hasNext()) {
				KLMKey temp = (KLMKey) keyIter.next();
				OrderedJSONObject jsonObject = new OrderedJSONObject();
				String tmpString = temp.getAlias();

				if (tmpString != null) {
					jsonObject.put("keyAlias", tmpString);
				} else {
					jsonObject.put("keyAlias", "");
				}
				Collection keyGroup = temp.getKeyGroupIDs();
				tmpString = getKeyGroupNames(keyGroup).toString();
				// Strip [] from returned string
				tmpString = tmpString.substring(1, tmpString.length() - 1);

				jsonObject.put("keyMembership", tmpString);
				jsonObject.put("keyUid", temp.getUUID());
				jresults.add(jsonObject);
			}

		} catch (Exception e) {
			// Any failure, including a failed group lookup, becomes a CTGKM0229E error response.
			return handleException(e, "GET", "error", "CTGKM0229E");

		}

		// The client's Range value is joined with the combined total, for example "items=0-24/28".
		String contentRange = servletRequest.getHeader("Range") + "/"
				+ String.valueOf(totalCount);
		return Util.successGUIResponse(jresults.toString(), locale, contentRange);
	}

	/*
	 * Returns the name of all keygroups associated with a key
	 */
	private Collection getKeyGroupNames(Collection keyGroup) throws KLMException {

		// Builds one group name per UUID, in the key's own order, with one group service call for
		// each.
		GroupService gs = ServiceFactory.getGroupService();
		Vector alias = new Vector();
		Iterator keyGroupID = keyGroup.iterator();
		while (keyGroupID.hasNext()) {
			String uuid = (String) keyGroupID.next();
			KLMKeyGroup group = new KLMKeyGroup(uuid);
			// A KLMKeyGroup holding only the UUID serves as the lookup template.
			alias.add(gs.getGroup(session, group).getGroupName());

		}


		return alias;

	}

	// Converts UI wildcards to SQL LIKE wildcards for later queries
	private String convertWildCards(String value) {
		// Each * becomes % and each ? becomes _; null, meaning no alias filter, passes through
		// unchanged.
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

	// Override this because we need the Business layer column name not the UI field
	// name
	protected String getSortColumn(HttpServletRequest httpRequest) {

		// Same parsing as the key group resource, but columns come from this class's mapping, so
		// "sort(-keyAlias)" gives "T3.ALIAS DESC".
		String sortColumn = null;

		try {
			String query = httpRequest.getQueryString();
			String[] params = null;

			String order = "ASC";

			if (query != null) {
				params = query.split("&");
			}

			// A null query string makes this loop throw, the catch absorbs it, and the method
			// returns null.
			for (int i = 0; i < params.length; i++) {
				String param = params[i];

				if (param.startsWith("sort(")) {
					int start = param.indexOf('(') + 1;
					int end = param.indexOf(')');

					if (end != -1) {
						sortColumn = param.substring(start, end);
					} else {
						sortColumn = param.substring(start);
					}

					if (sortColumn.startsWith("-")) {
						order = "DESC";
						sortColumn = getColumnForParamName(sortColumn.substring(1));
					} else if (sortColumn.startsWith("+")) {
						order = "ASC";
						sortColumn = getColumnForParamName(sortColumn.substring(1));
					} else {
						sortColumn = getColumnForParamName(sortColumn);
					}

					if (sortColumn != null) {
						return sortColumn + " " + order;
					}

				}
			}
		} catch (Exception e) {
			sortColumn = null;

		}
		return sortColumn;
	}

	/**
	 * Keeps only allowed parameters with a column mapping whose values contain * or ?, converted
	 * to LIKE patterns.
	 */
	private Map<String, String> getFilterParameters(HttpServletRequest httpRequest,
			String[] validParams) {
		Map<String, String> filters = new HashMap<String, String>();

		Set<String> keys = httpRequest.getParameterMap().keySet();
		for (String key : keys) {

			if (!isFilterParam(key, validParams)) {
				continue;
			}
			String valueColumn = getColumnForParamName(key);
			if (valueColumn == null) {
				continue;
			}

			String value = getParameterString(httpRequest, key);
			if (value.contains("*") || value.contains("?")) {
				filters.put(valueColumn, convertWildCards(value));
			}
		}


		return filters;
	}

	/**
	 * Case-sensitive exact match against the allowed names.
	 */
	private boolean isFilterParam(String paramName, String[] validParams) {

		boolean valid = false;
		final int size = validParams.length;
		for (int i = 0; i < size; i++) {
			if (validParams[i].equals(paramName)) {
				valid = true;
				break;

			}
		}
		return valid;
	}

	//
	// Maps UI parameters to columns in view/table
	//

	private String getColumnForParamName(String paramName) {
		// Only keyAlias and keyUid have columns, both qualified with the T3 alias; any other name
		// gives null.
		if (paramName == null || paramName.trim().length() == 0) {
			return null;
		}
		// Return the column name
		if (paramName.equals("keyAlias")) {
			return "T3.ALIAS";
		} else if (paramName.equals("keyUid")) {
			return "T3.UUID";
		}

		// Column not found
		return null;
	}

}// end KeyResource
