/*
 * Handles REST requests under v1/machines/device that attach a device to a machine identifier,
 * detach it, and list the devices of one machine. Each handler checks authentication first, then
 * validates the request parameters and answers 400 on a validation failure. It then calls the
 * machine identity service and answers 500 on a service failure, except that the listing maps
 * service error CTGKM1408E to 400. A machine is named by machineID, machineText or both. The
 * listing turns each returned KLMDevice into a JSON object whose keys are localized labels, filled
 * once in the constructor and looked up by buildJSONObjectOutputField.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.MachineIdentityService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The POST, DELETE and GET handlers all bind to this one path and differ only by HTTP method.
 */
@Path("v1/machines/device")
public class MachineDeviceResource extends APIResource {
	/**
	 * Passed as the class argument on every debug entry, trace and exit call in this class.
	 */
	private final String CLASS_NAME = getClass().getCanonicalName();
	/**
	 * Performs the add, remove and list operations, and is set in the constructor from
	 * ServiceFactory.
	 */
	private MachineIdentityService machineDeviceService = null;
	/**
	 * Used only by buildResponseObject, to turn a numeric device type into its name.
	 */
	private DeviceService deviceService = null;

	/**
	 * The labels map is already usable in this body, because instance field initializers run after
	 * super() returns and before the statements that follow it.
	 */
	public MachineDeviceResource(@Context HttpHeaders headers, @Context ServletContext vlu, @Context HttpServletRequest req) throws KLMException {
		super(headers, vlu, req);
		
		// add machine device labels
		labels.put(Labels.DESCRIPTION, this.getMessage("CTGKM0650I", null));
		// Each label is the text getMessage returns for a message key, and it later becomes a JSON
		// key in the listing output, so output field names follow that text.
		labels.put(Labels.SERIALNUMBER, this.getMessage("CTGKM0651I", null));
		labels.put(Labels.DEVICEUUID, this.getMessage("CTGKM0652I", null));
		labels.put(Labels.DEVICETYPE, this.getMessage("CTGKM0653I", null));
		labels.put(Labels.WWN, this.getMessage("CTGKM0654I", null));
		labels.put(Labels.SYMALIAS, this.getMessage("CTGKM0655I", null));
		labels.put(Labels.IPADDRESS, this.getMessage("CTGKM0656I", null));
		labels.put(Labels.KEYALIAS1, this.getMessage("CTGKM0657I", null));
		labels.put(Labels.KEYALIAS2, this.getMessage("CTGKM0658I", null));
		labels.put(Labels.CERTLENGTH, this.getMessage("CTGKM0659I", null));
		
		// Both services are looked up once per instance and shared by every handler method of that
		// instance.
		machineDeviceService = ServiceFactory.getMachineIdentityService();
		deviceService = ServiceFactory.getDeviceService();
	}

	/**
	 * Add a device to a machine identifier
	 */
	@POST
	@Produces({ MediaType.APPLICATION_JSON })
	public Response addMachineDevice(OrderedJSONObject inputObject) {
		debug.entry("server", CLASS_NAME, "addMachineDevice");
		OrderedJSONObject outputObj = new OrderedJSONObject();

		try {
			// Authentication runs before any parameter is read; on failure the response carried by
			// the exception is returned unchanged.
			verifyUserAuthentication();
		} catch (AuthVerificationException e) {
			debug.trace("server", CLASS_NAME, "addMachineDevice", "Authentication Failed" );
	        debug.exit("server", CLASS_NAME, "addMachineDevice" );
			return e.getResponse();
		}
		
		String deviceUUID = null;
		
		String machineID = null;
		String machineText = null;

		try {
			// Checks the body's parameter names against AddValidParamNames before any value is
			// read.
			this.validateRequestParameterNames(inputObject, AddValidParamNames);
			
			// deviceUUID uses the required reader, while machineID and machineText use a
			// non-required reader and can come back null, which the check below relies on.
			deviceUUID = this.getParameterStringRequiredNonBlank(inputObject,
					"deviceUUID");
			
			machineID = this.getParameterStringNonBlank(inputObject,
					"machineID");
			machineText = this.getParameterStringNonBlank(inputObject,
					"machineText");
			
			// Machine ID or Machine Text is required
			if((machineID == null) && (machineText == null)){
				// Both machine keys are null here, so the message arguments are two nulls; the
				// exception is caught just below and becomes a 400 response.
				throw new KLMException("CTGKM1401E", new Object[]{ machineID, machineText} );
			}
		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, "addMachineDevice", e.getLocalizedMessage());
			// Validation errors map to 400 Bad Request, kept apart from the 500 used for service
			// failures below.
			return Util.errorResponse(Response.Status.BAD_REQUEST.getStatusCode(), Util.errorMessage(e, this.locale), this.locale);
		}

		try {
			// machineID and machineText are forwarded as read, and either may be null but not
			// both.
			machineDeviceService.addDevice(this.userSession, deviceUUID, machineID, machineText, false);
			// The success body has two entries keyed by resource-bundle text: the first has the
			// value "0" and the second holds the text of CTGKM6026I.
			outputObj.put(resource.getString("CTGKM6008I"),"0");
			outputObj.put(resource.getString("CTGKM6010I"),resource.getString("CTGKM6026I"));
		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, "addMachineDevice", e.getLocalizedMessage());
			e.printStackTrace();
			// Any KLMException from the service, whatever its message ID, is reported as 500
			// Internal Server Error.
			return Util.errorResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), Util.errorMessage(e, this.locale), this.locale);
		}

		return Util.successResponse(outputObj, this.locale);
	}

	/**
	 * Remove a device from a machine identifier
	 */
	@DELETE
	@Produces({ MediaType.APPLICATION_JSON })
	public Response deleteMachineDevice(OrderedJSONObject inputObject) {
		debug.entry("server", CLASS_NAME, "deleteMachineDevice");
		OrderedJSONObject outputObj = new OrderedJSONObject();

		try {
			verifyUserAuthentication();
		} catch (AuthVerificationException e) {
			debug.trace("server", CLASS_NAME, "deleteMachineDevice", "Authentication Failed" );
	        debug.exit("server", CLASS_NAME, "deleteMachineDevice" );
			return e.getResponse();
		}
		
		String deviceUUID = null;
		
		String machineID = null;
		String machineText = null;

		try {
			// Checked against AddValidParamNames, which holds the same three names as
			// DeleteValidParamNames, so POST and DELETE accept the same body.
			this.validateRequestParameterNames(inputObject, AddValidParamNames);
			
			deviceUUID = this.getParameterStringRequiredNonBlank(inputObject,
					"deviceUUID");
			
			machineID = this.getParameterStringNonBlank(inputObject,
					"machineID");
			machineText = this.getParameterStringNonBlank(inputObject,
					"machineText");
			
			// Machine ID or Machine Text is required
			if((machineText == null) && (machineID == null)){
				throw new KLMException("CTGKM1401E", new Object[]{ machineID, machineText} );
			}
		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, "deleteMachineDevice", e.getLocalizedMessage());
			return Util.errorResponse(Response.Status.BAD_REQUEST.getStatusCode(), Util.errorMessage(e, this.locale), this.locale);
		}

		try {
			// Same validation and response shapes as addMachineDevice, but calls removeDevice,
			// which takes no trailing boolean.
			machineDeviceService.removeDevice(this.userSession, deviceUUID, machineID, machineText);
			outputObj.put(resource.getString("CTGKM6008I"),"0");
			outputObj.put(resource.getString("CTGKM6010I"),resource.getString("CTGKM6026I"));
		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, "deleteMachineDevice", e.getLocalizedMessage());
			e.printStackTrace();
			return Util.errorResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), Util.errorMessage(e, this.locale), this.locale);
		}

		return Util.successResponse(outputObj, this.locale);
	}
			
	/**
	 * Keys for the labels map. A constant used in buildResponseObject needs an entry put in the
	 * constructor, or HashMap.get yields null as its JSON key.
	 */
	private enum Labels {
		DESCRIPTION,
		SERIALNUMBER,
		DEVICEUUID,
		DEVICETYPE,
		WWN, 
		SYMALIAS,
		IPADDRESS,
		KEYALIAS1,
		KEYALIAS2,
		CERTLENGTH,
		DEVICETEXT,
		CURRENTKEY
	}
	
	/**
	 * Filled by the constructor and read only through buildJSONObjectOutputField; 10 is just the
	 * initial capacity, and the map grows as needed.
	 */
	private final Map<Labels, String> labels = new HashMap<Labels, String>(
			10);
			
    /**
     * Allowed body names for POST, filled once by the static block when the class loads.
     */
    private static final ArrayList<String> AddValidParamNames = new ArrayList<String>();
	static {
		AddValidParamNames.add("deviceUUID");
		AddValidParamNames.add("machineID");
		AddValidParamNames.add("machineText");
	}
	/**
	 * Allowed body names for DELETE, the same three as AddValidParamNames.
	 */
	private static final ArrayList<String> DeleteValidParamNames = new ArrayList<String>();
	static {
		DeleteValidParamNames.add("deviceUUID");
		DeleteValidParamNames.add("machineID");
		DeleteValidParamNames.add("machineText");
	}
	
	/**
	 * Allowed query names for the GET listing: the two machine keys plus offset and count for
	 * paging. It may share its name with the GET method because Java keeps fields and methods in
	 * separate namespaces.
	 */
	private static final ArrayList<String> getMachineDeviceList = new ArrayList<String>();
	static {
		getMachineDeviceList.add("machineID");
		getMachineDeviceList.add("machineText");
		// now add the pagination settings
		getMachineDeviceList.add("offset");
		getMachineDeviceList.add("count");
	}
	
	/**
	 * Returns the machine's Device List
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getMachineDeviceList() {
		debug.entry("server", CLASS_NAME, "getMachineDeviceList");
		OrderedJSONObject outputObj = new OrderedJSONObject();
		
		// Service section defaults
		String machineID = null;
		String machineText = null;
		
		// Defaults used when no paging parameter is given: offset 1 and at most 2000 entries.
		int offsetValue=1;
		int countValue=2000;
		
		try {
			verifyUserAuthentication();
		} catch (AuthVerificationException e) {
			debug.trace("server", CLASS_NAME, "getMachineDeviceList", "Authentication Failed" );
	        debug.exit("server", CLASS_NAME, "getMachineDeviceList" );
			return e.getResponse();
		}
		
		try {
			// The GET handler takes no JSON body, so names and values come from the servlet
			// request's query parameters.
			this.validateRequestParameterNames(this.servletRequest, getMachineDeviceList);
			
			//Retrieve parameters from query
			machineID = this.getParameterString(this.servletRequest, "machineID");
			machineText = this.getParameterString(this.servletRequest, "machineText");
			
			// now look for the pagination values
			Integer offset = this.getParameterIntPositiveNonZero(this.servletRequest, "offset");
			Integer count = this.getParameterIntPositiveNonZero(this.servletRequest, "count");
			
			// offset and count are read one at a time, then validated together before the defaults
			// are chosen.
			this.validatePaginationParameters(offset, count);
			
			// set the default pagination settings
			if(offset == null && count == null){
				offsetValue=1;
				countValue=2000;
			}else{
				// Reached when at least one of the two was given; both are unboxed into the ints
				// passed to the service, so offset=3&count=50 gives offsetValue 3 and countValue
				// 50.
				offsetValue=offset;
				countValue=count;
			}

			// The POST and DELETE handlers use non-blank readers, but this one normalizes blanks
			// itself: machineText "  rack1 " becomes "rack1", and a machineID of "   " becomes
			// null.
			if (machineText != null) {
				machineText = machineText.trim();
				if( machineText.equalsIgnoreCase("")){
					machineText = null;
				}
			}
			if (machineID != null) {
				machineID = machineID.trim();
				if( machineID.equalsIgnoreCase("")){
					machineID = null;
				}
			}
			// After normalization at least one key must remain; otherwise this exception becomes a
			// 400 in the catch below.
			if((machineText == null) && (machineID == null)){
				throw new KLMException("CTGKM1401E", new Object[]{ machineText, machineID} );
			}
		} catch (KLMException e1) {
			debug.trace("server", CLASS_NAME, "getMachineDeviceList", e1.getLocalizedMessage());
			e1.printStackTrace();
			return Util.errorResponse(Response.Status.BAD_REQUEST.getStatusCode(), Util.errorMessage(e1, this.locale), this.locale);
		}
		
		try {
			// Either key may be null here, but not both; the resolved page window is passed along
			// with them.
			Collection coll = machineDeviceService.listDevices(this.userSession, machineID,machineText, offsetValue, countValue);

			// if the Collection is empty, or there are no matching entries,
			// then show the CTGKM1412I message
			if (coll == null || coll.size() == 0) {
				// An empty or null result still counts as success: the body holds one message
				// built from CTGKM1412I with "0" as its argument, not an empty array.
				outputObj.put(resource.getString("CTGKM6010I"),
						this.getMessage("CTGKM1412I", new Object[] { "0" }));
				return Util.successResponse(outputObj, this.locale);
			}
			
			// Using the Collection return, Build the array to return as JSON back for any entries.
			JSONArray outputArray = new JSONArray();
			// Each element is cast to KLMDevice, and a KLMException from buildResponseObject
			// aborts the whole listing through the catch below.
			for (Object object : coll) {
				outputArray.add(this.buildResponseObject((KLMDevice) object));
			}
	        debug.exit("server", CLASS_NAME, "getMachineDeviceList" );
			return Util.successResponse(outputArray, this.locale);
		} catch (KLMException e) {
			// CTGKM1408E from the service counts as a client error and gets 400, while every other
			// KLMException gets 500.
			if (e.getMessageID().equals("CTGKM1408E")) {
				debug.trace("server", CLASS_NAME, "getMachineDeviceList", e.getLocalizedMessage());
		        debug.exit("server", CLASS_NAME, "getMachineDeviceList" );
				return Util.errorResponse(Response.Status.BAD_REQUEST.getStatusCode(), Util.errorMessage(e, this.locale), this.locale);
			} else {
				debug.trace("server", CLASS_NAME, "getMachineDeviceList", e.getLocalizedMessage());
		        debug.exit("server", CLASS_NAME, "getMachineDeviceList" );
		        e.printStackTrace();
				return Util.errorResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), Util.errorMessage(e, this.locale), this.locale);
			}

		}
	}
	
	/**
	 * Build and return a response object for a given device.
	 * 
	 * @param device The device to be converted to JSON
	 * 
	 * @return the JSON Object containing the fields from the given device.
	 * 
	 * @throws KLMException
	 */
	private OrderedJSONObject buildResponseObject(KLMDevice device) throws KLMException {
		String methodName = "buildResponseObject";
		debug.entry("server", CLASS_NAME, methodName);

		OrderedJSONObject outputObject = new OrderedJSONObject();
		
		String description = device.getDescription();
		// A device type of -1 skips the lookup and leaves deviceTypeText null; a null lookup
		// result leaves it null too.
		int deviceType = device.getDeviceType();
		String deviceTypeText = null;
		if ( deviceType != -1 ){
			try {
				KLMDeviceType deviceObj = this.deviceService.lookupDeviceType(this.userSession,deviceType);
				if ( deviceObj != null ){
					deviceTypeText = deviceObj.getName();
				}
			} catch (KLMException e) {
				// Rethrown unchanged, so a failed type lookup fails the whole listing, not just
				// this device.
				throw e;
			}
		}
		String wwn = device.getWwn();
		String symAlias = device.getSymAlias();
		String keyAlias1 = device.getKeyAlias1();
		String keyAlias2 = device.getKeyAlias2();
		// The length is the certificate's byte count as a string, and "0" covers both a missing
		// and an empty certificate; a 1024-byte certificate gives "1024".
		String certLength = "0";
		if (device.getDeviceCertificate() != null) {
			certLength = Integer.toString(device.getDeviceCertificate().length);
		}

		// Optional text fields are put only when non-null and non-empty, so absent values drop out
		// of the JSON instead of appearing as null or "".
		if ((description != null) && (description.length() > 0)){
			this.buildJSONObjectOutputField(outputObject, Labels.DESCRIPTION, description );
		}
		// Serial number, UUID and device type are always passed to put, even when null, and in
		// this fixed order, which OrderedJSONObject keeps.
		this.buildJSONObjectOutputField(outputObject, Labels.SERIALNUMBER, device.getSerialNumber() );

		this.buildJSONObjectOutputField(outputObject, Labels.DEVICEUUID, device.getDeviceUuid() );

		this.buildJSONObjectOutputField(outputObject, Labels.DEVICETYPE, deviceTypeText );

		if ((wwn != null) && (wwn.length() != 0)){
			this.buildJSONObjectOutputField(outputObject, Labels.WWN, wwn );
		}
		if ((symAlias != null) && (symAlias.length() != 0)){
			this.buildJSONObjectOutputField(outputObject, Labels.SYMALIAS, symAlias );
		}
		String ipAddress = device.getIpAddress();
		if ((ipAddress != null) && (ipAddress.length() > 0)){
			this.buildJSONObjectOutputField(outputObject, Labels.IPADDRESS, ipAddress );
		}

		if ((keyAlias1 != null) && (keyAlias1.length() != 0)){
			this.buildJSONObjectOutputField(outputObject, Labels.KEYALIAS1, keyAlias1 );
		}
		if ((keyAlias2 != null) && (keyAlias2.length() != 0)){
			this.buildJSONObjectOutputField(outputObject, Labels.KEYALIAS2, keyAlias2 );
		}
		// CERTLENGTH is left out when the device has no certificate bytes; the comparison is on
		// the string form, since certLength was already converted.
		if (!"0".equals(certLength)) {
			this.buildJSONObjectOutputField(outputObject, Labels.CERTLENGTH, certLength );
		}

		debug.exit("server", CLASS_NAME, methodName);
		return outputObject;
	}

	/**
	 * Looks up the key the constructor stored for the label and puts the value under it; a second
	 * put with the same label replaces the first value.
	 */
	private void buildJSONObjectOutputField(JSONObject jsonObject, Labels objectField, String value) {
		jsonObject.put(labels.get(objectField), value);
	}
}
