/*
 * Handles REST requests under v1/machines that create, delete and list machine identifiers. Each
 * handler verifies authentication first, then validates its parameters, answering 400 on a
 * validation failure and 500 when the machine identity service throws. Machines are created and
 * listed with the DS5K device type name. The listing converts each KLMMachineIdentifier into a
 * JSON object keyed by localized labels, which the constructor fills and
 * buildJSONObjectOutputField looks up.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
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

@Path("v1/machines")
public class MachineIdentityResource extends APIResource{
	/**
	 * Passed as the class argument on every debug entry, trace and exit call here.
	 */
	private final String CLASS_NAME = getClass().getCanonicalName();
	/**
	 * Performs the add, delete and list operations, and is set in the constructor.
	 */
	private MachineIdentityService machineIdentityService = null;
		/**
		 * Used only by buildResponseObject, to resolve a machine's family type to a device type
		 * name.
		 */
		private DeviceService deviceService = null;
		
	/**
	 * Inclusive length bounds for machineID, checked by validateMachineID; lengths are
	 * String.length() values, counted in UTF-16 code units.
	 */
	protected final static int MACHINE_ID_MAX_LENGTH= 48;
	protected final static int MACHINE_ID_MIN_LENGTH= 1;
	/**
	 * Upper bound for machineText in validateMachineText; there is no lower bound.
	 */
	protected final static int MACHINE_TEXT_MAX_LENGTH= 96;
	
	/**
	 * The labels map already exists here, because field initializers run after super() returns and
	 * before this body continues.
	 */
	public MachineIdentityResource(@Context HttpHeaders headers, @Context ServletContext vlu, @Context HttpServletRequest req) throws KLMException {
		super(headers, vlu, req);
		
		// add machine identity labels
		labels.put(Labels.MACHINEID, this.getMessage("CTGKM1413I", null));
		labels.put(Labels.MACHINEUUID, this.getMessage("CTGKM1414I", null));
		labels.put(Labels.MACHINETEXT, this.getMessage("CTGKM1415I", null));
		labels.put(Labels.DEVICETYPE, this.getMessage("CTGKM0653I", null));
		
		machineIdentityService = ServiceFactory.getMachineIdentityService();
		deviceService = ServiceFactory.getDeviceService();
	}
	
	/**
	 * Add a machine as represented by a machine identifier
	 */
	@POST
	@Produces({ MediaType.APPLICATION_JSON })
	public Response addMachineIdentity(OrderedJSONObject inputObject) {
		debug.entry("server", CLASS_NAME, "addMachineIdentity");
		OrderedJSONObject outputObj = new OrderedJSONObject();

		try {
			// Authentication is checked before the body is touched; the exception's own response
			// is returned on failure.
			verifyUserAuthentication();
		} catch (AuthVerificationException e) {
			debug.trace("server", CLASS_NAME, "addMachineIdentity", "Authentication Failed" );
	        debug.exit("server", CLASS_NAME, "addMachineIdentity" );
			return e.getResponse();
		}
		String machineID = null;
		String machineText = null;

		try {
			// The body may contain only machineID and machineText.
			this.validateRequestParameterNames(inputObject, AddValidParamNames);
			
			// machineID comes from the required non-blank reader, which validateMachineID depends
			// on when it calls length(); machineText may be null or empty.
			machineID = this.getParameterStringRequiredNonBlank(inputObject, "machineID");
			machineText = this.getParameterString(inputObject, "machineText");
			// Both checks throw KLMException on failure, and the catch turns that into 400; their
			// true return value is ignored. A 49-character machineID fails with CTGKM1411E, and a
			// 97-character machineText fails with CTGKM1434E.
			validateMachineID(machineID);
			validateMachineText(machineText);
		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, "addMachineIdentity", e.getLocalizedMessage());
			return Util.errorResponse(Response.Status.BAD_REQUEST.getStatusCode(), Util.errorMessage(e, this.locale), this.locale);
		}

		try {
			// the machine is always added with the DS5K device type
			machineIdentityService.addMachine(this.userSession, machineID, machineText, KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName());
			// The success body has the same two entries as the device resource: "0" and the text
			// of CTGKM6026I.
			outputObj.put(resource.getString("CTGKM6008I"),"0");
			outputObj.put(resource.getString("CTGKM6010I"),resource.getString("CTGKM6026I"));
		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, "addMachineIdentity", e.getLocalizedMessage());
			e.printStackTrace();
			// Any service failure, including a duplicate or rejected machine, is reported as 500.
			return Util.errorResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), Util.errorMessage(e, this.locale), this.locale);
		}

		return Util.successResponse(outputObj, this.locale);
	}
	
	/**
	 * Delete a machine identifier
	 */
	@DELETE
	@Produces({ MediaType.APPLICATION_JSON })
	public Response deleteMachineIdentity(OrderedJSONObject inputObject) {
		debug.entry("server", CLASS_NAME, "deleteMachineIdentity");
		OrderedJSONObject outputObj = new OrderedJSONObject();

		try {
			verifyUserAuthentication();
		} catch (AuthVerificationException e) {
			debug.trace("server", CLASS_NAME, "deleteMachineIdentity", "Authentication Failed" );
	        debug.exit("server", CLASS_NAME, "deleteMachineIdentity" );
			return e.getResponse();
		}
		
		String machineUUID = null;
		
		String machineID = null;
		String machineText = null;

		try {
			// DELETE also accepts machineUUID, which the POST list does not.
			this.validateRequestParameterNames(inputObject, DeleteValidParamNames);
			
			// All three keys are read without a required rule, so each may be null or empty; they
			// are forwarded to deleteMachine as read, untrimmed.
			machineUUID = this.getParameterString(inputObject,
					"machineUUID");
			
			machineID = this.getParameterString(inputObject,
					"machineID");
			machineText = this.getParameterString(inputObject,
					"machineText");
			
			// Machine UUID, Machine ID, or Machine Text is required
			if((isEmptyOrNull(machineUUID)) &&(isEmptyOrNull(machineID)) &&(isEmptyOrNull(machineText))){
				// Thrown only when isEmptyOrNull holds for all three keys; it becomes a 400 whose
				// message has no arguments.
				throw new KLMException("CTGKM1410E", new Object[0]);
			}
		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, "deleteMachineIdentity", e.getLocalizedMessage());
			return Util.errorResponse(Response.Status.BAD_REQUEST.getStatusCode(), Util.errorMessage(e, this.locale), this.locale);
		}

		try {
			// The service receives all three values and decides which one identifies the machine.
			machineIdentityService.deleteMachine(this.userSession, machineUUID, machineID, machineText);
			outputObj.put(resource.getString("CTGKM6008I"),"0");
			outputObj.put(resource.getString("CTGKM6010I"),resource.getString("CTGKM6026I"));
		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, "deleteMachineIdentity", e.getLocalizedMessage());
			e.printStackTrace();
			return Util.errorResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), Util.errorMessage(e, this.locale), this.locale);
		}

		return Util.successResponse(outputObj, this.locale);
	}
	
	/**
	 * Accepts null and any string up to 96 characters; a longer one throws, so the method never
	 * returns false.
	 */
	private boolean validateMachineText(String mText) throws KLMException {
		
		if (mText != null) {
			if (mText.length() > MACHINE_TEXT_MAX_LENGTH ) {
				throw new KLMException("CTGKM1434E");
			}
		}
		return true;
	}	
	
	/**
	 * Requires a non-null mId. A length of 0 fails the lower bound, 48 passes and 49 fails;
	 * failure throws CTGKM1411E instead of returning false.
	 */
	private boolean validateMachineID(String mId) throws KLMException {
		
		boolean isLengthGood = true;
		int mIdLength = mId.length();
		if ((mIdLength < MACHINE_ID_MIN_LENGTH) || (mIdLength > MACHINE_ID_MAX_LENGTH)) {
			isLengthGood = false;
		} 
		if ( isLengthGood ){
			return true;
		} else {
			throw new KLMException("CTGKM1411E");
		}	
	}
	
	/**
	 * Keys for the labels map; each one used in buildResponseObject has an entry put by the
	 * constructor.
	 */
	private enum Labels {
		MACHINEID,
		MACHINEUUID,
		MACHINETEXT,
		DEVICETYPE
	}
	
	/**
	 * Filled by the constructor and read through buildJSONObjectOutputField; 10 is only the
	 * initial capacity.
	 */
	private final Map<Labels, String> labels = new HashMap<Labels, String>(
			10);
	
	/**
	 * Allowed body names for POST, filled once by the static block.
	 */
	private static final ArrayList<String> AddValidParamNames = new ArrayList<String>();
	static {
		AddValidParamNames.add("machineID");
		AddValidParamNames.add("machineText");
	}
	/**
	 * Allowed body names for DELETE, which add machineUUID to the POST names.
	 */
	private static final ArrayList<String> DeleteValidParamNames = new ArrayList<String>();
	static {
		DeleteValidParamNames.add("machineUUID");
		DeleteValidParamNames.add("machineID");
		DeleteValidParamNames.add("machineText");
	}
	
	/**
	 * GET accepts only the paging names, so the listing takes no filter parameters.
	 */
	private static final ArrayList<String> getMachineIdentityList = new ArrayList<String>();
	static {
		// now add the pagination settings
		getMachineIdentityList.add("offset");
		getMachineIdentityList.add("count");
	}
	
	/**
	 * Returns a list of the known machine IDs.
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getMachineIdentityList() {
		debug.entry("server", CLASS_NAME, "getMachineIdentityList");
		OrderedJSONObject outputObj = new OrderedJSONObject();
		
		//	Service section defaults
		int offsetValue=1;
		// Defaults used when neither offset nor count is given: offset 1, at most 2000 entries.
		int countValue=2000;
		
		try {
			verifyUserAuthentication();
		} catch (AuthVerificationException e) {
			debug.trace("server", CLASS_NAME, "getMachineIdentityList", "Authentication Failed" );
	        debug.exit("server", CLASS_NAME, "getMachineIdentityList" );
			return e.getResponse();
		}
		
		try {
			// GET has no body, so names and values are read from the query string.
			this.validateRequestParameterNames(this.servletRequest, getMachineIdentityList);
			
			// now look for the pagination values
			Integer offset = this.getParameterIntPositiveNonZero(this.servletRequest, "offset");
			Integer count = this.getParameterIntPositiveNonZero(this.servletRequest, "count");
			
			// offset and count are validated as a pair before the defaults are chosen.
			this.validatePaginationParameters(offset, count);
			
			// set the default pagination settings
			if(offset == null && count == null){
				offsetValue=1;
				countValue=2000;
			}else{
				// Reached when at least one was given; both are unboxed, so offset=2&count=10
				// gives offsetValue 2 and countValue 10.
				offsetValue=offset;
				countValue=count;
			}
			
		} catch (KLMException e1) {
			debug.trace("server", CLASS_NAME, "getMachineIdentityList", e1.getLocalizedMessage());
			e1.printStackTrace();
			return Util.errorResponse(Response.Status.BAD_REQUEST.getStatusCode(), Util.errorMessage(e1, this.locale), this.locale);
		}
		
		try {
			// machines are listed for the DS5K device type
			Collection coll = machineIdentityService.listMachines(this.userSession,
					KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName(), offsetValue,countValue);

			// if the Collection is empty, or there are no matching entries,
			// then show the CTGKM1428I message
			if (coll == null || coll.size() == 0) {
				// An empty or null result is a success carrying one message built from CTGKM1428I
				// with argument "0", not an empty array.
				outputObj.put(resource.getString("CTGKM6010I"),
						this.getMessage("CTGKM1428I", new Object[] { "0" }));
				return Util.successResponse(outputObj, this.locale);
			}
			
			// Using the Collection return, Build the array to return as JSON back for any entries.
			JSONArray outputArray = new JSONArray();
			for (Object object : coll) {
				// Each element is cast to KLMMachineIdentifier, and a lookup failure in
				// buildResponseObject ends the whole listing in the catch below.
				outputArray.add(this.buildResponseObject((KLMMachineIdentifier) object));
			}
			return Util.successResponse(outputArray, this.locale);
		} catch (KLMException e) {
			// Every service error here becomes 500; unlike the device listing, no message ID is
			// mapped to 400.
			debug.trace("server", CLASS_NAME, "getMachineIdentityList", e.getLocalizedMessage());
	        debug.exit("server", CLASS_NAME, "getMachineIdentityList" );
	        e.printStackTrace();
			return Util.errorResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), Util.errorMessage(e, this.locale), this.locale);

		}
	}
	
	/**
	 * Given a Machine Identifier entry, convert to a JSON object, to be added
	 * to the return result collection.
	 * @throws KLMException
	 */
	private OrderedJSONObject buildResponseObject(KLMMachineIdentifier machine) throws KLMException {
		debug.entry("server", CLASS_NAME, "buildResponseObject");

		OrderedJSONObject outputObject = new OrderedJSONObject();
		
		//get the device type - from the Machine identity.
		String deviceTypeString = null;
		// The machine's family type is looked up as a device type value; -1 skips the lookup, and
		// DEVICETYPE is then put with null.
		int deviceTypeValue = machine.getFamilyType();
		if (deviceTypeValue != -1) {
			try {
				KLMDeviceType deviceTypeObject = this.deviceService.lookupDeviceType(this.userSession, deviceTypeValue);
				if (deviceTypeObject != null) {
					deviceTypeString = deviceTypeObject.getName();
				}
			} catch (KLMException e) {
				// Rethrown unchanged, so one failed lookup fails the entire listing.
				throw e;
			}
		}
		String machineID = machine.getMachineID();
		String uuid = machine.getUuid();
		String machineText = machine.getMachineText();
		
		// MACHINEID, MACHINEUUID and DEVICETYPE are always put, even when null, and MACHINETEXT
		// only when non-empty; insertion order sets their order in the output.
		this.buildJSONObjectOutputField(outputObject, Labels.MACHINEID, machineID);
		this.buildJSONObjectOutputField(outputObject, Labels.MACHINEUUID, uuid);
		if ((machineText != null) && (machineText.length() != 0)){
			this.buildJSONObjectOutputField(outputObject, Labels.MACHINETEXT, machineText);
		}
		this.buildJSONObjectOutputField(outputObject, Labels.DEVICETYPE, deviceTypeString);

		return outputObject;
	}
	/**
	 * Puts the value under the localized key stored for the label, so a repeated label overwrites
	 * the earlier value.
	 */
	private void buildJSONObjectOutputField(JSONObject jsonObject, Labels objectField, String value) {
		jsonObject.put(labels.get(objectField), value);
	}
}
