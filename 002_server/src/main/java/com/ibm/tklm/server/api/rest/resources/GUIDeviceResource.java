/*
 * Serves GET requests on v2/devices as JSON rows for a paged GUI grid. listDevices reads the query
 * once: known filter parameters become a map from column name to a pattern using SQL-style % and _
 * wildcards, and a sort(...) token becomes a "COLUMN ASC" or "COLUMN DESC" string. It then
 * dispatches to one branch: pending devices, devices of one type, type names of one family, or the
 * keys of one key group. Each branch takes offset and count from getGUIPaginatedParameters and
 * passes a CountHolder to the service calls for the total. It answers with the request's Range
 * header, a slash and that total.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceAudit;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMMachineDevice;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.GroupService;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.MachineIdentityService;
import com.ibm.tklm.server.api.PendingAutoService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.rest.JSONListComparator;
import com.ibm.tklm.server.api.rest.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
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

@Path("v2/devices")
public class GUIDeviceResource extends GUIBaseResource{
	/**
	 * The runtime class's canonical name, used as the class tag in every debug entry, trace and
	 * exit call.
	 */
	private final String CLASS_NAME = this.getClass().getCanonicalName();
	/**
	 * Taken from the factory when the resource is built; several helpers below fetch their own
	 * DeviceService from the factory instead of using this field.
	 */
	private DeviceService deviceService = ServiceFactory.getDeviceService();
	/**
	 * Read only by getPendingDevices.
	 */
	PendingAutoService pendingAutoService = ServiceFactory.getPendingAutoService();
	/**
	 * Shown in place of a blank key alias or key group, and matched by getDeviceList so that a
	 * filter on this label can reach rows with no stored alias.
	 */
	private static final String SYSTEM_DEFAULT = "SYSTEM_DEFAULT";
	/**
	 * Same role as SYSTEM_DEFAULT, but for the second key alias of addJAGDevicesToList rows.
	 */
	private static final String PARTNER_DEFAULT = "PARTNER_DEFAULT";
	/**
	 * Key read from a device type's attribute map by isMachineAffinityEnabled; only a value equal
	 * to true, ignoring case, enables per-machine rows.
	 */
	public static final String MACHINE_AFFINITY_PROPERTY = "device.enableMachineAffinity";	 
	/**
	 * Used three ways: as a request parameter name, as the column name returned for it by
	 * getColumnForParamName, and as a JSON key in pending-device rows.
	 */
	public static final String DEVICESERAILORTEXT = "deviceSerialOrText";
	public static final String MACHINEIDORTEXT = "machineIdOrText";
	/**
	 * isFilterParam accepts only these exact, case-sensitive names, and every one of them has a
	 * column in getColumnForParamName. The description column can be used for sorting, but it is
	 * not listed here, so it is never used as a filter.
	 */
	private static final String[] FILTER_PARAMS = { "primaryCert", "serialNumber", "secondaryCert", "uuid", "deviceType", "imageCert", "imageSecCert", "keyGroup", "label", "name", "keyAlias", "usageDate", "machineId", "deviceText" ,"pendingDate", "deviceSerialOrText", "machineIdOrText"};

	/**
	 * Passes the injected headers, servlet context and request to the base class; a KLMException
	 * from there stops construction.
	 */
	public GUIDeviceResource(@Context HttpHeaders headers, @Context ServletContext cntx, @Context HttpServletRequest request) throws KLMException {
		super(headers, cntx, request);
	}
	
    /**
     * Get JSON for all devices.
     * @return - JSON array of deviceInfo
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response listDevices() {
    	// Each value is null when its parameter is absent, and the null checks below use that to
    	// pick the branch.
    	String uuid = getParameterString(servletRequest, "uuid");
    	String serialNumber =  getParameterString(servletRequest, "serialNumber");
    	String deviceType = getParameterString(servletRequest, "deviceType");
    	String deviceFamilyId = getParameterString(servletRequest, "deviceFamilyId");
    	String includeConflicted = getParameterString(servletRequest, "includeConflicted");
    	String includeUnknown = getParameterString(servletRequest, "includeUnknown");
    	String type = getParameterString(servletRequest, "type");
    	
    	// The map is keyed by column, not by parameter name. For example, ?serialNumber=*12? gives
    	// {SERIALNO=%12_}, while a value with no * or ? is dropped.
    	Map<String,String> filterParams = getFilterParameters(servletRequest, FILTER_PARAMS);
    	// For example, sort(-serialNumber) gives "SERIALNO DESC"; without a usable sort token the
    	// value is null.
    	String sortColumn = getSortColumn(servletRequest);

    	// Branches are tried in this order, so type=pending wins over deviceType, and deviceType
    	// wins over deviceFamilyId. The key listing needs both uuid and serialNumber. When none of
    	// these apply, the method returns null.
    	if (type != null && type.equals("pending")){
    		return getPendingDevices(sortColumn, getFilterParameters(servletRequest, FILTER_PARAMS));
    	} else if (deviceType != null){
    		return getDeviceList(deviceType, sortColumn, filterParams);
    	} else if (deviceFamilyId != null){
    		return getDeviceTypeListForFamily(deviceFamilyId, includeConflicted, includeUnknown, sortColumn, filterParams);
    	} else if (uuid != null && serialNumber != null){
    		return getDS5KKeys(uuid, serialNumber, sortColumn, filterParams);
    	} else {
    		return null;
    	}
    	
    }

	/**
	 * Lists one page of devices of the named type, then shapes each row according to the type's
	 * base device family. The Range total comes from the device count, except for DS5K, where it
	 * can grow to the number of rows built.
	 */
	public Response getDeviceList(String deviceType, String sortColumn, Map<String,String> filterParams) {
		Collection<KLMDevice> deviceLists = null;	
		String searchColumn = null;
		Map searchMap = new HashMap();
		int totalEntries = 0;
		int deviceFamily = -1;
		CountHolder count = new CountHolder();
		
		JSONArray klmDeviceList = new JSONArray();
		try{

			// Both values are cast straight to Integer, so the paged parameters must hold boxed
			// integers under "offset" and "count".
			OrderedJSONObject body = getGUIPaginatedParameters();
			int offset = (Integer)body.get("offset");
			int limit = (Integer)body.get("count");
			
			// A machine ID sort cannot be applied to the device query. It is moved to searchColumn
			// and used only when machines are listed per device in addDS5KDevicesToList. For
			// example, sort(+machineId) gives "MACHINEID ASC", and sortColumn becomes null.
			if (sortColumn != null){
				if (sortColumn.contains("MACHINEID")){
					searchColumn = sortColumn;
					sortColumn = null;
				}
			}
			// The loop only replaces values for keys that already exist or removes entries through
			// the iterator itself, so the walk over the key set is not upset by these changes.
			if (!filterParams.isEmpty()){
				String param = null;
				String value = null;
				for(Iterator filterIter = filterParams.keySet().iterator(); filterIter.hasNext();) {
					param = (String)filterIter.next();
					// KEYALIAS1 is the column that both primaryCert and imageCert map to.
					if (param.equalsIgnoreCase("KEYALIAS1")){
						value = (String)filterParams.get("KEYALIAS1");
						// Filter values are expected to carry one wildcard at each end, which
						// substring(1, length-1) strips. For example, keyAlias filter *DEF*
						// arrives as %DEF%, becomes DEF, is found inside SYSTEM_DEFAULT, and is
						// replaced by the literal NULL. This is because the JAG rows show that
						// placeholder where no alias is stored. A value shorter than two
						// characters is kept as it is.
						if(value.length() >= 2 && SYSTEM_DEFAULT.contains(value.substring(1, value.length()-1)))
							filterParams.put("KEYALIAS1","NULL");
					}else if (param.equalsIgnoreCase("KEYALIAS2")){
						value = (String)filterParams.get("KEYALIAS2");
						// For example, secondaryCert=*PART* arrives as %PART%. PART is found
						// inside PARTNER_DEFAULT, so the filter becomes NULL.
						if(value.length() >= 2 && PARTNER_DEFAULT.contains(value.substring(1, value.length()-1)))
							filterParams.put("KEYALIAS2", "NULL");
					}else if (param.equalsIgnoreCase("MACHINEID")){
						// The machine ID filter is not sent to the device query. It is carried in
						// searchMap to the machine affinity listing instead.
						searchMap.put("MACHINEID", filterParams.get("MACHINEID"));
						filterIter.remove();
					}
				}
			}
			// A null uuid sends deviceList straight to the service listing for this type and page.
			deviceLists = deviceList(null, deviceType, offset, limit, sortColumn,filterParams, true, count);
			// This is read before addDS5KDevicesToList, whose per-device calls overwrite the same
			// holder.
			totalEntries = count.getCount();
			// The base family of the named type decides how rows are built. A family not matched
			// below leaves the array empty, but the total is still reported.
			deviceFamily = deviceService.lookupDeviceType(session, deviceType).getBaseDeviceFamily();
			if(KLMDeviceType.BaseDeviceFamily.TS3592.ordinal() == deviceFamily) {
				if(deviceLists != null && deviceLists.size() > 0 ) { 
					addJAGDevicesToList(klmDeviceList, deviceLists);
				}
			}else if (KLMDeviceType.BaseDeviceFamily.LTO.ordinal() == deviceFamily) {
				if(deviceLists != null && deviceLists.size() > 0 ) {																	
					addLTO4DevicesToList(klmDeviceList,deviceLists);
				}
			}else if (KLMDeviceType.BaseDeviceFamily.DS8K.ordinal() == deviceFamily) {
				if(deviceLists != null && deviceLists.size() > 0 ) {																	
					addDS8KDevicesToList(klmDeviceList,deviceLists);
				}
			}
			else if (KLMDeviceType.BaseDeviceFamily.DS5K.ordinal() == deviceFamily) {
				if(deviceLists != null && deviceLists.size() > 0 ) {
					addDS5KDevicesToList(deviceType, klmDeviceList,deviceLists, offset, limit, searchColumn, searchMap, true, count);
					// One DS5K device can give several rows, one per machine. For example, if the
					// service reports 5 devices but the page builds 7 rows, the total becomes 7.
					totalEntries = (totalEntries < klmDeviceList.size()) ? klmDeviceList.size():totalEntries;
				}
			}
		}catch(Exception exception){
			// Any failure, including an unknown type name, ends with handleException's error
			// response and no Range header.
			return handleException(exception, "GET", "error", "");
		}
		String rangeHeader = servletRequest.getHeader("Range");
		// The header value is copied as-is with "/total" added. For example, a header of
		// items=0-24 with 57 entries gives items=0-24/57, and a missing header gives null/57.
		String responseRange =  rangeHeader +"/" + String.valueOf(totalEntries);
		return Util.successGUIResponse(klmDeviceList.toString(), this.locale, responseRange);
	}


	/**
	 * Resolves devices from an optional uuid and an optional type name. With a uuid, the result is
	 * that one device, or an empty list if the lookup throws KLMException or the device's type id
	 * differs from the named type. Paging and count apply only to the service listing, which is
	 * used when no uuid is given.
	 */
	private Collection<KLMDevice> deviceList(String deviceUuid, String deviceType, int offset, int limit, String sortColumn,
                                             Map<String,String> filterParams, boolean getTotal, CountHolder count)
			throws KLMException {
		debug.entry("klmmbean", CLASS_NAME, "deviceList", new Object[] {deviceUuid, deviceType});
		debug.trace("klmmbean", CLASS_NAME, "deviceList", "deviceUuid=" + deviceUuid +", " + "deviceType=" + deviceType);

		Collection<KLMDevice> filteredDevices = null;

		/* If we have a deviceUuid given, then check that the uuid exists. */
		if((deviceUuid != null) && (deviceUuid.trim().length() != 0)) {
			filteredDevices = new ArrayList<KLMDevice>();
			try {
				KLMDevice device = (KLMDevice)deviceService.getDeviceByUuid(session, deviceUuid);
				filteredDevices.add(device);
			} catch(KLMException e) {
				if (filteredDevices != null)
					filteredDevices.clear();
				return filteredDevices;
			}
		}
		/* If we have a deviceType parm, match devices to the type */
		if(deviceType != null && deviceType.trim().length() != 0) {
			// Check that the deviceType is a defined.
			KLMDeviceType type = (KLMDeviceType)deviceService.lookupDeviceType(session, deviceType);
			int deviceTypeId = type.getInstanceId();
			if(filteredDevices != null) {
				Iterator iter = filteredDevices.iterator();
				if(iter.hasNext()) {
					/* Verify that the device matches the deviceType */
					KLMDevice device = (KLMDevice)iter.next();
					// The device stores its type as a numeric id, so it is compared with the
					// looked-up type's instance id.
					if(device.getDeviceType() != deviceTypeId) {
						filteredDevices.clear();
						return filteredDevices;
					}
				}
			} else {
				/* Get all the devices having the deviceType given. */
				filteredDevices = deviceService.listDevices(session, deviceType, offset, limit, sortColumn,filterParams, getTotal, count);
			}
		}
		// Reached when no uuid was given and the type name was null or blank; the listing is then
		// asked for that blank or null type.
		if(filteredDevices == null) {
			filteredDevices = deviceService.listDevices(session, deviceType, offset, limit, sortColumn,filterParams, getTotal, count);
		}

		debug.trace("klmmbean", CLASS_NAME, "deviceList", "Returning " + filteredDevices.size() + " matching entries");
		debug.exit("klmmbean", CLASS_NAME, "deviceList");
		return filteredDevices;
	}

	/**
	 * Builds rows for the TS3592 family. The two key aliases appear as primaryCert and
	 * secondaryCert, and a null or blank alias is shown as SYSTEM_DEFAULT or PARTNER_DEFAULT. That
	 * substitution is why getDeviceList rewrites matching filters to NULL.
	 */
	private void addJAGDevicesToList(JSONArray klmDeviceList, Collection deviceLists) throws KLMException {
		for(Iterator iter = deviceLists.iterator(); iter.hasNext();) {
			KLMDevice device = (KLMDevice)iter.next();
			String serialNumber = device.getSerialNumber();
			String keyAlias1 = device.getKeyAlias1();
			String keyAlias2 = device.getKeyAlias2();
			String deviceUuid = device.getDeviceUuid();
			// The type name is looked up by id once for each device.
			String deviceType = ((KLMDeviceType)deviceService.lookupDeviceType(session, device.getDeviceType())).getName();
			if (keyAlias1 == null || keyAlias1.trim().length() == 0)
				keyAlias1 = SYSTEM_DEFAULT;
			if (keyAlias2 == null || keyAlias2.trim().length() == 0)
				keyAlias2 = PARTNER_DEFAULT;
			
			OrderedJSONObject deviceJSON = new OrderedJSONObject();
			deviceJSON.put("serialNumber", serialNumber);
			deviceJSON.put("primaryCert", keyAlias1);
			deviceJSON.put("secondaryCert", keyAlias2);
			deviceJSON.put("uuid", deviceUuid);
			deviceJSON.put("deviceType", deviceType);
		
			klmDeviceList.add(deviceJSON);
		}
	}

	/**
	 * Builds rows for the DS8K family, with the two aliases under imageCert and imageSecCert. Only
	 * the second alias is turned from null into an empty string; no default labels are used here.
	 */
	private void addDS8KDevicesToList(JSONArray klmDeviceList, Collection deviceLists)
			throws KLMException {
		DeviceService deviceService;
		deviceService = ServiceFactory.getDeviceService();
		String serialNumber;
		String keyAlias1;
		String keyAlias2;
		String deviceUuid;
		String deviceType;
		for(Iterator iter = deviceLists.iterator(); iter.hasNext();) {
			KLMDevice device = (KLMDevice)iter.next();
			serialNumber = device.getSerialNumber();
			deviceUuid = device.getDeviceUuid();
			deviceType = ((KLMDeviceType)deviceService.lookupDeviceType(session, device.getDeviceType())).getName();
			keyAlias1 = device.getKeyAlias1();
			keyAlias2 = device.getKeyAlias2();
			if (keyAlias2 == null)
				keyAlias2 = "";
			
			OrderedJSONObject deviceJSON = new OrderedJSONObject();
			deviceJSON.put("serialNumber", serialNumber);
			deviceJSON.put("imageCert", keyAlias1);
			deviceJSON.put("imageSecCert", keyAlias2);
			deviceJSON.put("uuid", deviceUuid);
			deviceJSON.put("deviceType", deviceType);
		
			klmDeviceList.add(deviceJSON);
		}
	}

	/**
	 * Builds rows for the LTO family. The key group comes from the device's symAlias, and a blank
	 * one becomes SYSTEM_DEFAULT. isGroup records whether a group with that name, ignoring case,
	 * is among the stored key groups.
	 */
	private void addLTO4DevicesToList(JSONArray klmDeviceList, Collection deviceLists) throws KLMException {
		DeviceService deviceService = ServiceFactory.getDeviceService();
		for(Iterator iter = deviceLists.iterator(); iter.hasNext();) {
			KLMDevice device = (KLMDevice)iter.next();
			String serialNumber = device.getSerialNumber();
			String keyGroup = device.getSymAlias();
			String keyGroupName = null;
			if (keyGroup == null || keyGroup.trim().length() == 0)
				keyGroup = SYSTEM_DEFAULT;
			
			String deviceUuid = device.getDeviceUuid();
			String deviceType = ((KLMDeviceType)deviceService.lookupDeviceType(session, device.getDeviceType())).getName();
			Collection keyGroupNameList = null;
			Boolean validName = false;
			try{
				GroupService groupService = ServiceFactory.getGroupService();
				// The full key group list is fetched again for every device and scanned in order
				// until a name matches.
				keyGroupNameList = groupService.getGroupsWithoutMembers(session, KLMGroup.GROUP_TYPE.KEY.getGroupType(), "keygroup");

				if (keyGroupNameList != null && !keyGroupNameList.isEmpty() ){
					for(Iterator iterGroupNames = keyGroupNameList.iterator(); iterGroupNames.hasNext();) {
						keyGroupName = ((KLMGroup)iterGroupNames.next()).getGroupName();
						debug.trace("console", CLASS_NAME, "addLTO4DevicesToList()", "KeyGroupName: "+keyGroup);
						debug.trace("console", CLASS_NAME, "addLTO4DevicesToList()", "KeyGroupNameInDB: "+keyGroupName);
						if(keyGroupName.equalsIgnoreCase(keyGroup)){
							validName = true;
							break;
						}
					}				
				}
			}catch(Exception exc){
				validName = false;
				String errMSG = exc.getMessage();
				debug.trace("console", CLASS_NAME, "addLTO4DevicesToList()", "ExceptionError: "+errMSG);
			}
			OrderedJSONObject deviceJSON = new OrderedJSONObject();
			deviceJSON.put("serialNumber", serialNumber);
			/*	"..." = default key group
			    1 = KeyGroup is valid, 	KeyGroup is in the Database
			    2 = KeyGroup is invalid, KeyGroup is not in the Database */
			
			if (keyGroup.equalsIgnoreCase(SYSTEM_DEFAULT))
				deviceJSON.put("isGroup", "...");
			else if (validName) 
				deviceJSON.put("isGroup", "1");
			else 
				deviceJSON.put("isGroup", "2");
			
			// This is the stored symAlias or the SYSTEM_DEFAULT label. A stored alias equal to
			// that label, ignoring case, is also flagged "..." above.
			deviceJSON.put("keyGroup", keyGroup);
			deviceJSON.put("uuid", deviceUuid);
			deviceJSON.put("deviceType", deviceType);
		
			klmDeviceList.add(deviceJSON);
		}		
	}

	
	/**
	 * Builds rows for the DS5K family. Each device gives one row per listed machine when machine
	 * affinity is enabled for the type, and one row with blank machine fields otherwise. Every row
	 * carries the device's key group (its symAlias), the alias of the group's last active member
	 * as currentKey, and that alias's latest audit time as usageDate. sortColumn here is
	 * getDeviceList's MACHINEID sort, if any.
	 */
	private void addDS5KDevicesToList(String deviceTypeName, JSONArray klmDeviceList, Collection deviceLists, int offset, int limit, String sortColumn, Map searchMap, boolean getTotal, CountHolder count) throws KLMException {
		boolean isMachineAffinityEnabled = false;
		DeviceService deviceService;
		deviceService = ServiceFactory.getDeviceService();
		// This is read once per call, because every device in the list has the same named type.
		isMachineAffinityEnabled = isMachineAffinityEnabled(deviceTypeName);
		MachineIdentityService machineIdentityService = ServiceFactory.getMachineIdentityService();
		GroupService groupService = ServiceFactory.getGroupService();
		if (deviceLists != null) {
			for (Iterator iter = deviceLists.iterator(); iter.hasNext();) {
				KLMDevice klmDevice = (KLMDevice) iter.next();
				String serialNumber = klmDevice.getSerialNumber();
				if (serialNumber == null)
					serialNumber = "";
				String deviceText = klmDevice.getDeviceText();
				if (deviceText == null)
					deviceText = "";

				String keyAlias = klmDevice.getSymAlias();

				if (keyAlias == null)
					keyAlias = "";

				String deviceUuid = klmDevice.getDeviceUuid();
				// Each device's machines are listed from the first, up to the page's end; sort and the
				// MACHINEID search apply to them. Each call also overwrites the shared count holder.
				Collection machineAffinityList = machineIdentityService.listMachinesAffinities(session, deviceUuid, 0, limit,  sortColumn, searchMap, getTotal, count);
				Iterator machineIter = null;
				if (machineAffinityList != null) {
					machineIter = machineAffinityList.iterator();
				}
				String keyAliasInUse = "";
				String usageDate = "";
				KeyOperationService keyOperationService = ServiceFactory.getKeyOperationService();
				Date auditDate;
				// Audit records are looked up by serial number, which is an empty string when the
				// device has none.
				Collection auditList = deviceService.searchLatestDeviceAuditMetaForDevice(session, serialNumber);
				
				Map auditDateMap = new HashMap();
				KLMDeviceAudit auditRecord;
				SimpleDateFormat sdf;
				// The map goes from alias to timestamp. When several records share an alias, the
				// one visited last wins; records without an alias are skipped.
				for (Iterator auditIter = auditList.iterator(); auditIter.hasNext();) {
					auditRecord = (KLMDeviceAudit)auditIter.next();
					if (auditRecord.getKeyAlias1() != null)
					auditDateMap.put(auditRecord.getKeyAlias1(), auditRecord.getTimeStamp());
				}
				
				KLMKeyGroup keyGroup = null;
				// The key group is found by name, so a device with no symAlias searches for the
				// name "".
				KLMGroup searchKeyGroup = new KLMKeyGroup();
				searchKeyGroup.setGroupName(keyAlias);
				keyGroup = (KLMKeyGroup) groupService.getGroup(session, searchKeyGroup);
				String key_group_uuid = "";
				
				// With no group found, key_group_uuid, currentKey and usageDate all stay empty
				// strings.
				if (keyGroup != null) {
					key_group_uuid = keyGroup.getUuid();
					String lastActiveKeyUID = keyGroup.getLastActiveMember();
					KLMKey key = keyOperationService.searchKey(session, lastActiveKeyUID);
					if (key != null) {
						keyAliasInUse = key.getAlias();
						auditDate = (Date) auditDateMap.get(key.getAlias());
						if (auditDate != null) {
							// The zero-padded yyyy-MM-dd HH:mm:ss form makes the text order match
							// the time order.
							sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							usageDate = sdf.format(auditDate).toString();
						}
					}
				}

				String deviceType = ((KLMDeviceType) deviceService.lookupDeviceType(session, klmDevice.getDeviceType())).getName();
				String description = klmDevice.getDescription();
				if (description == null) description = "";

				// machineIter is non-null whenever machineAffinityList is non-null, so the loop
				// can read it directly.
				if (isMachineAffinityEnabled && machineAffinityList  != null && machineAffinityList.size() > 0) {
					KLMMachineIdentifier deviceMachine;
					while (machineIter.hasNext()) {
						deviceMachine = (KLMMachineIdentifier)machineIter.next();
						String machineIdentifier = deviceMachine.getUuid();
						String machineId = deviceMachine.getMachineID();
						String machineText = deviceMachine.getMachineText();
						OrderedJSONObject deviceJSON = new OrderedJSONObject();
						deviceJSON.put("serialNumber", serialNumber);
						deviceJSON.put("machineId", machineId);
						deviceJSON.put("machineText", machineText);
						deviceJSON.put("deviceText", deviceText);
						deviceJSON.put("currentKey", keyAliasInUse);
						deviceJSON.put("description", description);
						deviceJSON.put("key_group_uuid", key_group_uuid);
						deviceJSON.put("key_group_name", keyAlias);
						deviceJSON.put("uuid", deviceUuid);
						deviceJSON.put("deviceType", deviceType);
						deviceJSON.put("machineUuid", machineIdentifier);
						deviceJSON.put("usageDate", usageDate);
						// Joining the device uuid and machine uuid with # gives each
						// device-machine row its own id; the single-row case below uses the device
						// uuid alone.
						deviceJSON.put("machineDevId", deviceUuid + "#"+ machineIdentifier);
						klmDeviceList.add(deviceJSON);
					}

				} else {
					OrderedJSONObject deviceJSON = new OrderedJSONObject();
					deviceJSON.put("serialNumber", serialNumber);
					deviceJSON.put("machineId", "");
					deviceJSON.put("machineText", "");
					deviceJSON.put("deviceText", deviceText);
					deviceJSON.put("currentKey", keyAliasInUse);
					deviceJSON.put("description", description);
					deviceJSON.put("key_group_uuid", key_group_uuid);
					deviceJSON.put("key_group_name", keyAlias);
					deviceJSON.put("uuid", deviceUuid);
					deviceJSON.put("deviceType", deviceType);
					deviceJSON.put("machineUuid", "");
					deviceJSON.put("usageDate", usageDate);
					deviceJSON.put("machineDevId", deviceUuid);
					klmDeviceList.add(deviceJSON);
				}
			}
		}

	}
	
	/**
	 * Reads the machine affinity attribute for a type name. An unknown type, a missing attribute
	 * or any service failure ends in the catch, and the result stays false.
	 */
	private boolean isMachineAffinityEnabled(String deviceTypeName) {		
		boolean isMachineAffinityEnabled = false;
		try {
			DeviceService deviceService = ServiceFactory.getDeviceService();
			KLMDeviceType searchDeviceType = deviceService.lookupDeviceType(session, deviceTypeName);
			int deviceTypeId = searchDeviceType.getInstanceId();
			Map deviceTypeProperties = deviceService.getDeviceTypeAttributes(session, deviceTypeId);
			String machineAffinityAttr = (String) deviceTypeProperties.get(GUIDeviceResource.MACHINE_AFFINITY_PROPERTY);
			if(machineAffinityAttr.equalsIgnoreCase(Boolean.TRUE.toString())) {
				isMachineAffinityEnabled = true;
			}
		} catch (Exception e) {
			String msg = e.getMessage();
			debug.trace("console", CLASS_NAME, "isMachineAffinityEnabled", msg);
		}
		return isMachineAffinityEnabled; 
	}
	
	
	/**
	 *  Method is used to retrieve the list of device type names.
	 *   
	 *  @param  deviceFamilyId
	 *  @return Response with the device type names
	 */
	public Response getDeviceTypeListForFamily(String deviceFamilyId, String includeConflicted, String includeUnknown, String sortColumn, Map<String, String> filterParams){

		// Rows here are plain name/label pairs. The pseudo entries CONFLICTED and UNKNOWN can be
		// placed ahead of the family's real type names.
		debug.entry("console",CLASS_NAME, "getDeviceTypeListForFamily");
		JSONArray klmDeviceTypeList = new JSONArray();
		CountHolder count = new CountHolder();
		int totalEntries = 0;
		int family = 0;
		boolean getTotal = true;
		int extraEntries = 0;
		boolean conflicted = false;
		boolean unknown = false;
		// Both flags are read only when both parameters are present; Boolean.valueOf gives true
		// only for "true", ignoring case.
		if (includeConflicted != null && includeUnknown != null){
			conflicted  = Boolean.valueOf(includeConflicted);
			unknown  = Boolean.valueOf(includeUnknown);
		}
		debug.trace("console", CLASS_NAME, "getDeviceTypeListForFamily", "FamilyID: "+deviceFamilyId);

		try{
			OrderedJSONObject body = getGUIPaginatedParameters();
			int offset = (Integer)body.get("offset");
			int limit = (Integer)body.get("count");

			DeviceService deviceTypeService = ServiceFactory.getDeviceService();
			// A non-numeric family id throws here and becomes the error response below.
			family =  Integer.parseInt(deviceFamilyId);
			// Pseudo entries are added only when offset is 1. Each one takes a slot from limit and
			// is counted in extraEntries. For example, with limit 25 and both flags set, the
			// service is asked for 23 rows and the total is 2 plus its count.
			if (conflicted && offset == 1){
				if(!filterParams.isEmpty()){
					String value = (String)filterParams.get("NAME");
					// The NAME pattern has its outer wildcards stripped before matching. For
					// example, %CON% gives CON, which is found in CONFLICTED.
					if("CONFLICTED".contains(value.substring(1, value.length()-1))){
						JSONObject deviceJSON = new JSONObject();
						deviceJSON.put("name", "CONFLICTED");
						deviceJSON.put("label", "CONFLICTED");
						klmDeviceTypeList.add(deviceJSON);
						limit--;
						extraEntries++;
					}
				} else {
					JSONObject deviceJSON = new JSONObject();
					deviceJSON.put("name", "CONFLICTED");
					deviceJSON.put("label", "CONFLICTED");
					klmDeviceTypeList.add(deviceJSON);
					limit--;
					extraEntries++;
				}
			}

			if (unknown && offset == 1){
				if(!filterParams.isEmpty()){
					String value = (String)filterParams.get("NAME");
					if("UNKNOWN".contains(value.substring(1, value.length()-1))){
						JSONObject deviceJSON = new JSONObject();
						deviceJSON.put("name", "UNKNOWN");
						deviceJSON.put("label", "UNKNOWN");
						klmDeviceTypeList.add(deviceJSON);
						limit--;
						extraEntries++;
					}
				} else {
					JSONObject deviceJSON = new JSONObject();
					deviceJSON.put("name", "UNKNOWN");
					deviceJSON.put("label", "UNKNOWN");
					klmDeviceTypeList.add(deviceJSON);
					limit--;
					extraEntries++;
				}
			}			
			
			ArrayList deviceTypeList = new ArrayList();
			KLMDeviceType template = new KLMDeviceType();
			template.setBaseDeviceFamily(family);
			// The template sets only the base family, so every type in that family can match.
			deviceTypeList.addAll(deviceTypeService.searchDeviceTypeByTemplate(session, template, offset, limit,sortColumn, filterParams, getTotal, count));
			totalEntries = extraEntries + count.getCount();
			debug.trace("console", CLASS_NAME, "getDeviceTypeListForFamily", "returned " +deviceTypeList.size()+" entries");
			
			
			String dt = null;

			for (Iterator iterator = deviceTypeList.iterator(); iterator.hasNext();) {
				// The NAME filter is applied again in memory: only type names containing the
				// stripped pattern are kept. For example, %ABC% keeps any name containing ABC.
				if(!filterParams.isEmpty()){
					String value = (String)filterParams.get("NAME");
					value = value.substring(1, value.length()-1);
					dt = ((KLMDeviceType)iterator.next()).getName();
					if(dt.contains(value)){
						JSONObject deviceJSON = new JSONObject();
						deviceJSON.put("name", dt);
						deviceJSON.put("label", dt);
						klmDeviceTypeList.add(deviceJSON);
					}
				} else {
					JSONObject deviceJSON = new JSONObject();
					dt =  ((KLMDeviceType)iterator.next()).getName();
					deviceJSON.put("name", dt);
					deviceJSON.put("label", dt);
					klmDeviceTypeList.add(deviceJSON);
				}
			}
			// The sort covers the whole page, including the pseudo entries, so CONFLICTED and
			// UNKNOWN move with the names. DESC is an ascending sort followed by a reverse, and a
			// sort value with neither ASC nor DESC keeps the order built above.
			if (sortColumn == null){
				Collections.sort(klmDeviceTypeList, new JSONListComparator("name"));
			} else if (sortColumn.contains("ASC")) {
				Collections.sort(klmDeviceTypeList, new JSONListComparator("name"));
			} else if (sortColumn.contains("DESC")) {
			    Collections.sort(klmDeviceTypeList, new JSONListComparator("name"));
			    Collections.reverse(klmDeviceTypeList);
			}
		}
		catch(Exception exception){
			return Util.handleException("GET", "error", exception, this.locale);
		}
		debug.exit("console",CLASS_NAME, "getDeviceTypeListForFamily");
		String rangeHeader = servletRequest.getHeader("Range");
		String responseRange =  rangeHeader +"/" + String.valueOf(totalEntries);
		return Util.successGUIResponse(klmDeviceTypeList.toString(), this.locale, responseRange);
	}

	/**
	 * Lists the keys of the key group with the given uuid. Each key is tagged with the latest
	 * audit time for that alias on the device with the given serial number. Sorting is applied
	 * only to the current page.
	 */
	public Response getDS5KKeys(String uuid, String serialNumber, String sortColumn, Map<String, String> filterParams){
		JSONArray klmKeyList = new JSONArray();
        int offset = 0;
		int limit = 0;
		int totalEntries = 0;
		boolean getTotal = true;
		CountHolder count = new CountHolder();		
		KeyOperationService keyOperationService = null;
		GroupService groupService = null;

		try{
			OrderedJSONObject body = getGUIPaginatedParameters();
			offset = (Integer)body.get("offset");
			limit = (Integer)body.get("count");
			
			Collection auditList = deviceService.searchLatestDeviceAuditMetaForDevice(session, serialNumber);
			// The holder has not been passed to any service yet; this value is replaced once the
			// key listing has run.
			totalEntries = count.getCount();
			SimpleDateFormat sdf;
			KLMDeviceAudit auditRecord;
			Date auditDate;
			Map auditDateMap = new HashMap();
			for (Iterator auditIter = auditList.iterator(); auditIter.hasNext();) {
				auditRecord = (KLMDeviceAudit)auditIter.next();
				if (auditRecord.getKeyAlias1() != null)
				auditDateMap.put(auditRecord.getKeyAlias1(), auditRecord.getTimeStamp());
			}

			groupService = ServiceFactory.getGroupService();
			keyOperationService = ServiceFactory.getKeyOperationService();				
	    	// The group is found by uuid. If none is found, no rows are built and the total is
	    	// whatever the holder already held.
	    	KLMGroup klmGroup = new KLMKeyGroup();
			klmGroup.setUuid(uuid);
        	KLMKeyGroup keyGroup = null;
        	keyGroup = (KLMKeyGroup) groupService.getGroup(session, klmGroup);
			
			
			if(keyGroup != null) {
				
				// Destroyed keys are left out of the rows, but the total is read from the service
				// count. Under DESC, the rows are sorted ascending and then reversed.
				List keys =	 keyOperationService.getKeysInGroup(session, uuid, null, offset, limit, getTotal, count);
				if(keys != null) {
					for(Iterator iterator = keys.iterator(); iterator.hasNext();) {
						KLMKey klmKey = (KLMKey) iterator.next();
						if(klmKey != null){
							if(klmKey.getState() != KeyState.DESTROYED){
					   			OrderedJSONObject deviceJSON = new OrderedJSONObject();
				    			deviceJSON.put("keyAlias", klmKey.getAlias());
				    			auditDate = (Date) auditDateMap.get(klmKey.getAlias());
				    			if (auditDate != null){
				    				sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									deviceJSON.put("usageDate", sdf.format(auditDate).toString());
				    			} else {
				    				deviceJSON.put("usageDate", "");
				    			}
				    			deviceJSON.put("keyUid", klmKey.getUUID());
								klmKeyList.add(deviceJSON);
							}
						}

					} 
				}
			}
			totalEntries = count.getCount();
			// KeyAlias comes from the keyAlias parameter, and TIME_STAMP matches usageDate's
			// column T1.TIME_STAMP. The fixed date format lets usageDate strings sort in time
			// order.
			if (sortColumn == null){
				Collections.sort(klmKeyList, new JSONListComparator("keyAlias"));
			} else if (sortColumn.contains("KeyAlias")){
				if (sortColumn.contains("ASC")){
					Collections.sort(klmKeyList, new JSONListComparator("keyAlias"));
				} else if (sortColumn.contains("DESC")){
					Collections.sort(klmKeyList, new JSONListComparator("keyAlias"));
					Collections.reverse(klmKeyList);
				}
			} else if (sortColumn.contains("TIME_STAMP")){
				if (sortColumn.contains("ASC")){
					Collections.sort(klmKeyList, new JSONListComparator("usageDate"));
				} else if (sortColumn.contains("DESC")){
					Collections.sort(klmKeyList, new JSONListComparator("usageDate"));
					Collections.reverse(klmKeyList);
				}
			}
			
		}catch(Exception exc){
			String errMessage = "";
			// KLMException messages are localized; other exceptions give their raw message, and
			// both are returned as status 500.
			if(exc instanceof KLMException) {
				errMessage = ((KLMException)exc).getMessage(this.locale);
			} else {
				errMessage = exc.getMessage();					
			}
			return Util.errorGUIResponse(500, errMessage.toString(), this.locale);
		}
		debug.exit("console", "KeyGroupServlet", "getDS5KKeys()");
		String rangeHeader = servletRequest.getHeader("Range");
		String responseRange =  rangeHeader +"/" + String.valueOf(totalEntries);
		return Util.successGUIResponse(klmKeyList.toString(), this.locale, responseRange);
	}
	
	/**
	 * Lists pending devices page by page. Each device is joined with the pending machine-device
	 * pairs to fill its machine fields, its pending date and a combined id.
	 */
	public Response getPendingDevices(String sortColumn, Map<String,String> filterParams){
		debug.entry("console", CLASS_NAME, "getPendingDevices()");
		JSONArray klmDeviceList			 = new JSONArray();
        int offset = 0;
		int limit = 0;
		int totalEntries = 0;
		boolean getTotal = true;
		CountHolder count = new CountHolder();		
		Collection pendingMachineDevices = null;
	
	
		try{
			OrderedJSONObject body = getGUIPaginatedParameters();
			offset = (Integer)body.get("offset");
			limit = (Integer)body.get("count");

			// Offset, limit and the machine pairs are all set inside this try, so if it fails,
			// offset and limit stay 0 and pendingMachineDevices stays null.
			pendingMachineDevices = pendingAutoService.listPendingMachineDevices(session);
		}catch(Exception exc){
			// ignored: there may be no pending machine devices
		}
		try{
			// count is filled by this listing, so the total does not depend on the machine pairs.
			Collection pendingDevices = pendingAutoService.listPendingDevices(session, null, offset, limit,sortColumn, filterParams, getTotal, count);

			for(Iterator iter = pendingDevices.iterator(); iter.hasNext();) {
				KLMDevice pendingDevice = (KLMDevice) iter.next();

				String keyUid = pendingDevice.getDeviceUuid();
				String machineUId = "";
				String machineID = "";
				String machineText = "";
				KLMMachineIdentifier machineIdentifierObj = null;
				KLMMachineDevice machDevice = null;
				Date pendingDate = null;
				boolean getMachineDevice = false;

				
				// If a device appears in several pending machine pairs, the machine fields come
				// from the last matching pair. pendingDate is taken from the last pair visited,
				// whether or not it matched. The device's own pending date is used only when no
				// pair supplied a date.
				if(pendingMachineDevices != null) {
					for(Iterator iterMachDevID = pendingMachineDevices.iterator(); iterMachDevID.hasNext();) {
						machDevice =  (KLMMachineDevice)iterMachDevID.next();
						KLMDevice deviceTemp = machDevice.getDevice();
						machineIdentifierObj = machDevice.getMachineID(); 
						String deviceUuidTemp = deviceTemp.getDeviceUuid();
						if(deviceUuidTemp != null && deviceUuidTemp.equals(keyUid) ) {
							getMachineDevice = true;
							if (machineIdentifierObj != null) {
								machineUId = machineIdentifierObj.getUuid(); 
								machineID = machineIdentifierObj.getMachineID();
								machineText = machineIdentifierObj.getMachineText();
							}
                        }
						pendingDate =  machDevice.getPendingDate(); 
					}
				}
				// The total is read inside the loop, so with no pending devices it stays 0.
				totalEntries = count.getCount();
				if (pendingDate == null) pendingDate = pendingDevice.getPendingDate();

				String deviceSerialNumber = pendingDevice.getSerialNumber();
				// The type name found by id is used again to look up the type by name, which gives
				// its base family.
				String deviceType = ((KLMDeviceType)deviceService.lookupDeviceType(session, pendingDevice.getDeviceType())).getName();
				String deviceText = pendingDevice.getDeviceText();
				KLMDeviceType deviceTypeObj = deviceService.lookupDeviceType(session, deviceType);
				int deviceFamily = deviceTypeObj.getBaseDeviceFamily();
				
				OrderedJSONObject deviceJSON = new OrderedJSONObject();
				//Convert date obj to Time stamp String
				String newDateTime = "";
				// Without a date from a pair or from the device, pendingDate is sent as an empty
				// string.
				if(pendingDate != null) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					newDateTime = sdf.format(pendingDate).toString();
				}

				deviceJSON.put("pendingDate",newDateTime);

				// The trimmed device text is shown when it is not blank; otherwise the serial
				// number is. For example, text made only of spaces gives the serial.
				if (deviceText != null) {
					deviceText = deviceText.trim();
					if (deviceText.length() > 0) {
						deviceJSON.put(DEVICESERAILORTEXT, deviceText);
					} else {
						deviceJSON.put(DEVICESERAILORTEXT, deviceSerialNumber);
					}
				} else {
					deviceJSON.put(DEVICESERAILORTEXT, deviceSerialNumber);
				}
				deviceJSON.put("deviceType", deviceType);

				// Same rule for machines: trimmed machine text if not blank, else the machine ID,
				// which is "" when no pair matched.
				if (machineText != null) {
					machineText = machineText.trim();
					if (machineText.length() > 0) {
						deviceJSON.put(MACHINEIDORTEXT, machineText);
					} else {
						deviceJSON.put(MACHINEIDORTEXT, machineID);
					}
				} else {
					deviceJSON.put(MACHINEIDORTEXT, machineID);
				}
				
				// A matched pair with no machine identifier still gets the # suffix, giving
				// deviceUuid# with nothing after it.
				if(getMachineDevice ) {
					deviceJSON.put("uuidMachineDevice", keyUid+"#"+machineUId); 		
				} else {
					deviceJSON.put("uuidMachineDevice", keyUid);					
				}
				deviceJSON.put("uuidMachineIdentifier",machineUId);
				
				deviceJSON.put("machineId", machineID);
				deviceJSON.put("machineText", machineText);
				deviceJSON.put("uuidDevice", keyUid);
				deviceJSON.put("deviceSerialNumber", deviceSerialNumber);
				// This is the trimmed text, or null when the device has none.
				deviceJSON.put("deviceText", deviceText);
				deviceJSON.put("deviceFamilyId", deviceFamily);
				
				klmDeviceList.add(deviceJSON);
			}

		}
		catch(Exception exception){
			String id = "";
			if (exception instanceof KLMException){
				id = ((KLMException)exception).getMessageID();
			}
			return handleException(exception, "GET", "error",id);
		}
		JSONObject klmDeviceListObj = new JSONObject();
		klmDeviceListObj.put("items", klmDeviceList);
		debug.exit("console", CLASS_NAME, "getPendingDevices()");
		String rangeHeader = servletRequest.getHeader("Range");
		String responseRange =  rangeHeader +"/" + String.valueOf(totalEntries);
		// Rows are returned as a bare array, with the total carried in the Range string.
		return Util.successGUIResponse(klmDeviceList.toString(), this.locale, responseRange);
	}	
	
	

	/**
	 * Keeps only request parameters named in FILTER_PARAMS whose value contains * or ?, and
	 * converts those wildcards. Names that share a column, such as label and name or primaryCert
	 * and imageCert, write the same key, so the one visited last wins.
	 */
	private Map<String, String> getFilterParameters(HttpServletRequest request, String[] params) {
		HashMap<String, String> knownFilterParams = new HashMap<String, String>();
		Set<String> queryParams = request.getParameterMap().keySet();
        for (String param : queryParams){
        	if (isFilterParam(param)) {
        		String column = getColumnForParamName(param);
        		if (column == null) continue;
        		
        		// The value is read through the base class helper rather than from the parameter
        		// map's array.
        		String value = getParameterString(request, param);
        		if (value.contains("*") || value.contains("?")) {
        			value = convertWildCards(value);
        			knownFilterParams.put(column, value);
        		}
        	}
        }
		return knownFilterParams;
	}
	
	/**
	 * Exact, case-sensitive match against FILTER_PARAMS.
	 */
	private boolean isFilterParam(String param) {
		for (int i = 0; i < FILTER_PARAMS.length; i++) {
			if (FILTER_PARAMS[i].equals(param)) 
				return true;
		}
		
		return false;
	}
	
	/**
	 * Scans the raw query string for the first sort( token whose column name is mapped. A leading
	 * - gives DESC, and a leading + or no sign gives ASC. The raw string is used, so a + is seen
	 * as a literal character. For example, sort(-usageDate) gives "T1.TIME_STAMP DESC". No query
	 * string, no such token, or no mapped column all give null.
	 */
	protected String getSortColumn(HttpServletRequest request) {
		try {
			String queryString = request.getQueryString();
			String[] parameters = null;
			String sortPostfix = "ASC";
			
			if (queryString != null) 
				parameters = queryString.split("&");
			for (int i = 0; i < parameters.length; i++) {
				String param = parameters[i]; 
				if (param.startsWith("sort(")) {
					 int start = param.indexOf('(') + 1;
					 int end = param.indexOf(')');
					 String column = null;
					 if (end != -1) 
						 column = param.substring(start, end);
					 else
						 column = param.substring(start);
					 
					 if (column.startsWith("-")) {
						 sortPostfix = "DESC";
						 column = getColumnForParamName(column.substring(1));
					 } else if (column.startsWith("+")) {
						 sortPostfix = "ASC";
						 column = getColumnForParamName(column.substring(1));
					 } else {
						 column = getColumnForParamName(column);
					 }
					 
					 // An unmapped column does not stop the scan, so a later sort( token can still
					 // supply the result.
					 if (column != null)  {
						 return column + " " + sortPostfix;
					 }
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Maps GUI field names to the column names the services receive. The match is exact and
	 * case-sensitive, and null is returned for a blank or unknown name. The mixed-case KeyAlias
	 * and the prefixed T1.TIME_STAMP are what getDS5KKeys checks with contains.
	 */
	private String getColumnForParamName(String param) {
		if (param == null || param.trim().length() == 0) return null;
		
		if (param.equals("primaryCert") ||
			param.equals("imageCert"))
			return "KEYALIAS1";

		if (param.equals("serialNumber"))
			return "SERIALNO";

		if (param.equals("secondaryCert") ||
			param.equals("imageSecCert"))
			return "KEYALIAS2";

		if (param.equals("uuid"))
			return "UUID";
		
		if (param.equals("deviceType"))
			return "DEVICETYPE";
		
		if (param.equals("keyGroup"))
			return "SYMALIAS";
		
		if (param.equals("label") ||
			param.equals("name"))
			return "NAME";
		
		if (param.equals("deviceText"))
			return "DEVICETEXT";
		
		if (param.equals("description"))
			return "DESCRIPTION";
		
		if (param.equals("usageDate"))
			return "T1.TIME_STAMP";

		if (param.equals("keyAlias"))
			return "KeyAlias";
		
		if (param.equals("machineId"))
			return "MACHINEID";
		
		if (param.equals("pendingDate"))
			return "DEVICEPENDINGDATE";

		// These two names map to themselves.
		if (param.equals(DEVICESERAILORTEXT))
			return DEVICESERAILORTEXT;
		if (param.equals(MACHINEIDORTEXT))
			return MACHINEIDORTEXT;
		return null;
	}
	
	/**
	 * Turns * into % and ? into _. For example, *ab? becomes %ab_. A % or _ already in the value
	 * passes through unchanged and so acts as a wildcard too.
	 */
	private String convertWildCards(String value) {
		if (value != null ) {
		    if (value.contains("*"))
		        value = value.replace("*", "%");
		    if (value.contains("?")) 
		    	value = value.replace("?", "_");		    	
		}
    	return value;
	}
	
}
