/*
 * Builds JSON lists of the device type names that the session's user may see or change, grouped
 * for three uses. getDeviceTypesAll collects the admin, step and rollover lists. Each of those
 * fixes a set of excluded base-family ordinals and hands it to one of two builders. Both builders
 * fetch the device family list from DeviceService and drop the excluded families. They keep a type
 * if the user holds the security-officer action or the matching per-type permission: view for
 * getDeviceTypeList, view plus change for getUpdateDeviceTypeList. Results are sorted by name and
 * wrapped as an identifier/items object.
 */
package com.ibm.tklm.server.api;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMPermission;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.rest.JSONListComparator;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DeviceTypesService {
	protected static Audit audit = APIUtil.getAudit();
	protected static KMSDebug debug = APIUtil.getDebug();
	
	private static final String CLASS_NAME = DeviceTypesService.class.getName();
	
	private static PropertyResource tpr;
	static {
		tpr = new PropertyResource("com.ibm.tklm.messages.");
	}	
	
	public DeviceTypesService(){	
	}
	
	public OrderedJSONObject getDeviceTypesAll(KLMUserSession session) throws KLMException {
		debug.entry("server", CLASS_NAME, "getDeviceTypesAll");	
		OrderedJSONObject deviceTypeProfile = new OrderedJSONObject();
		JSONObject  adminDeviceTypeList = new JSONObject();
		JSONObject stepDeviceTypeList = new JSONObject();
		JSONObject rolloverDeviceTypeList = new JSONObject();

		// The three lists are built in this order and put under admin, step and rollover. Any
		// failure prints its stack trace and is rethrown wrapped, so no partial profile is
		// returned.
		try {
			adminDeviceTypeList = getAdminDeviceTypeList(session); 
			stepDeviceTypeList = getStepDeviceTypeList(session);
			rolloverDeviceTypeList = getRolloverDeviceTypeList(session);
			deviceTypeProfile.put("admin", adminDeviceTypeList);
			deviceTypeProfile.put("step", stepDeviceTypeList);
			deviceTypeProfile.put("rollover", rolloverDeviceTypeList);
		} catch(Exception e) {
			e.printStackTrace();
			throw new KLMException(e);
		}
		debug.exit("server", CLASS_NAME, "getDeviceTypesAll");	
		return deviceTypeProfile;
	}

	/**
	 * Excludes the same families as the admin list, but filters by update permission rather than
	 * view permission.
	 */
	public JSONObject getStepDeviceTypeList(KLMUserSession session) throws KLMException {
		Collection<Integer> excludedFamiliesList = new ArrayList<Integer>();
		excludedFamiliesList.add(Integer.valueOf(KLMDeviceType.BaseDeviceFamily.INTERNAL.ordinal()));
		excludedFamiliesList.add(Integer.valueOf(KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal()));
		return getUpdateDeviceTypeList(excludedFamiliesList, session);
	}
	
	public JSONObject getAdminDeviceTypeList(KLMUserSession session) throws KLMException {
		Collection<Integer> excludedFamiliesList = new ArrayList<Integer>();
		excludedFamiliesList.add(Integer.valueOf(KLMDeviceType.BaseDeviceFamily.INTERNAL.ordinal()));
		excludedFamiliesList.add(Integer.valueOf(KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal()));
		return getDeviceTypeList(excludedFamiliesList, session);
	}
	
	/**
	 * Excludes DS5K and DS8K on top of the admin exclusions.
	 */
	public JSONObject getRolloverDeviceTypeList(KLMUserSession session) throws KLMException {
		Collection<Integer> excludedFamiliesList = new ArrayList<Integer>();
		excludedFamiliesList.add(Integer.valueOf(KLMDeviceType.BaseDeviceFamily.INTERNAL.ordinal()));
		excludedFamiliesList.add(Integer.valueOf(KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal()));
		excludedFamiliesList.add(Integer.valueOf(KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()));
		excludedFamiliesList.add(Integer.valueOf(KLMDeviceType.BaseDeviceFamily.DS8K.ordinal()));
		return getDeviceTypeList(excludedFamiliesList, session);
	}
	
	
	public JSONObject getDeviceTypeList(Collection excludedFamiliesList, KLMUserSession session) throws KLMException {
		DeviceService deviceService = ServiceFactory.getDeviceService();
		JSONArray allDevicesArray = new JSONArray();
		Collection<KLMDeviceType> deviceTypesCollection = new ArrayList<KLMDeviceType>();
		List<KLMDeviceType> allDeviceTypesList = deviceService.getDeviceFamilyList(session, Integer.valueOf(2));
		for (KLMDeviceType deviceType: allDeviceTypesList) {
			// A type is dropped only when its base family equals one of the boxed ordinals under
			// equals.
			if (!excludedFamiliesList.contains(deviceType.getBaseDeviceFamily())) {
				deviceTypesCollection.add(deviceType);
			}
		}
		
		// Permissions are fetched once per call and shared by the security-officer check and every
		// per-type check.
		Collection<KLMPermission> permissions = ServiceFactory.getAuthorizationService().getPermissions(session);
		Iterator<KLMDeviceType> deviceTypesIterator = deviceTypesCollection.iterator();
		// Computed once. When true, every remaining type is listed without looking at per-type
		// permissions.
		boolean hasSP = hasSecurityOfficerPermission(permissions);
		
		while (deviceTypesIterator.hasNext()) {
			KLMDeviceType deviceType = deviceTypesIterator.next();
			if (hasSP || hasViewPermission(permissions, deviceType.getName())) {
				JSONObject tempDT = new JSONObject();
				tempDT.put("name", deviceType.getName());
				tempDT.put("label", deviceType.getName());
				allDevicesArray.add(tempDT);
			}
		}
		// Each entry carries the type name twice, as name and label. The list is sorted on name,
		// which is also declared as the identifier key.
		Collections.sort(allDevicesArray, new JSONListComparator("name"));
		JSONObject deviceTypesJson = new JSONObject();
		deviceTypesJson.put("identifier", "name");
		deviceTypesJson.put("items", allDevicesArray); 
		return deviceTypesJson;	
	}
	
	public JSONObject getUpdateDeviceTypeList(Collection excludedFamiliesList, KLMUserSession session) throws KLMException {
		DeviceService deviceService = ServiceFactory.getDeviceService();
		JSONArray allDevicesArray = new JSONArray();
		Collection<KLMDeviceType> deviceTypesCollection = new ArrayList<KLMDeviceType>();
		List<KLMDeviceType> allDeviceTypesList = deviceService.getDeviceFamilyList(session, Integer.valueOf(2));
		for (KLMDeviceType deviceType: allDeviceTypesList) {
			if (!excludedFamiliesList.contains(deviceType.getBaseDeviceFamily())) {
				deviceTypesCollection.add(deviceType);
			}
		}
		
		Collection<KLMPermission> permissions = ServiceFactory.getAuthorizationService().getPermissions(session);
		Iterator<KLMDeviceType> deviceTypesIterator = deviceTypesCollection.iterator();
		boolean hasSP = hasSecurityOfficerPermission(permissions);
		while (deviceTypesIterator.hasNext()) {
			KLMDeviceType deviceType = deviceTypesIterator.next();
			if (hasSP || hasUpdatePermission(permissions, deviceType.getName())) {
				JSONObject tempDT = new JSONObject();
				tempDT.put("name", deviceType.getName());
				tempDT.put("label", deviceType.getName());
				allDevicesArray.add(tempDT);
			}
		}
		
		Collections.sort(allDevicesArray, new JSONListComparator("name"));
		JSONObject deviceTypesJson = new JSONObject();
		deviceTypesJson.put("identifier", "name");
		deviceTypesJson.put("items", allDevicesArray); 
		return deviceTypesJson;	
	}

	
	/**
	 * True when any permission tied to a type of the same name has bit 1 set in its action, such
	 * as action 3 or 5. A null collection gives false.
	 */
	private boolean hasViewPermission(
			Collection<KLMPermission> permissions, String deviceTypeName) {
		if (permissions != null) {
			for (KLMPermission permission: permissions)
			{
				KLMDeviceType permDeviceType = permission.getDeviceType();
				if (permDeviceType != null && deviceTypeName.equals(permDeviceType.getName())) {
					boolean canViewDeviceType = (permission.getAction() & 1) == 1;
					if (canViewDeviceType){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	private boolean hasSecurityOfficerPermission(
			Collection<KLMPermission> permissions) {
		if (permissions != null) {
			for (KLMPermission permission: permissions)
			{
				// This is an exact match on 1024, not a bit test, so an action that combines 1024
				// with other bits does not count here.
				if (permission.getAction() == 1024){
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean hasUpdatePermission(
			Collection<KLMPermission> permissions, String deviceTypeName) {
		if (permissions != null) {
			for (KLMPermission permission: permissions)
			{
				KLMDeviceType permDeviceType = permission.getDeviceType();
				if (permDeviceType != null && deviceTypeName.equals(permDeviceType.getName())) {
					int action = permission.getAction();
					// Both tests apply to the same permission entry. Action 5 (bits 1 and 4)
					// passes, 6 lacks bit 1 and fails, and 1 alone has no change bit and fails.
					// View and change bits held on two separate permissions for the type do not
					// combine.
					boolean canViewDeviceType = (action & 1) == 1;
					// any of the action bits 2, 4 or 8 allows changes
					boolean canChangeDeviceType = (action & 2) == 2 || (action & 4) == 4 || (action & 8) == 8;
					if (canViewDeviceType && canChangeDeviceType){
						return true;
					}
				}
			}
		}
		return false;
	}
	

}
