/*
 * Serves the GUI's read-only REST views of KMIP-managed objects under v2/kmipobject: a paginated,
 * filterable and sortable list, the full attribute set of one object, and the fixed list of object
 * types the GUI can pick from. For a list request, query parameters become three inputs to the
 * KMIP service's locate call: an attribute array from fillAttributes, a column-to-pattern map from
 * getFilterParameters, and a column-plus-direction string from getSortColumn. The located objects
 * become JSON rows through one builder per object class. The single-object view instead uses one
 * display method per class, and each of these writes every field through displayAttribute under
 * its localized label text. The constructor fills the label map, so every handler depends on that
 * map being complete before it runs.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.kmip.KMIPAttributeSyntax;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.UniqueIdentifier;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate;
import com.ibm.tklm.server.api.CertificateOperationService;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.KMIPService;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

/**
 * JAX-RS resource whose three GET handlers share the label map and the service references set up
 * in the constructor; the request, session, locale and debug members they use are inherited from
 * GUIBaseResource.
 */
@Path("v2/kmipobject")
public class GUIKMIPObjectResource extends GUIBaseResource {
	/**
	 * Canonical name of the runtime class, passed to every debug entry and exit trace.
	 */
	private final String CLASS_NAME = this.getClass().getCanonicalName();
	
	KMIPService service;
	CertificateOperationService certService;
	KeyOperationService keyService;
	/**
	 * listObjects uses this to turn the deviceType parameter into an id; the row builders and
	 * display methods fetch the device service from ServiceFactory instead.
	 */
	DeviceService deviceService;
	/**
	 * Runs the locate and get calls made by the handlers below.
	 */
	KMIPService kmipService;
	
	/**
	 * One constant per field the views can show. The constant only selects an entry in labels, and
	 * the entry's text, not the constant's name, becomes the JSON key.
	 */
	private enum Labels { UNIQUE_IDENTIFIER, CRYPTOGRAPHIC_LENGTH, OPERATION_POLICY_NAME, ACTIVATION_DATE, DEACTIVATION_DATE, CONTACT_INFORMATION, REVOCATION_REASON, 
		NAME, CRYPTOGRAPHIC_PARAMS, OBJECT_GROUP, LINK, DIGEST, APP_SPECIFIC_INFO, CUSTOM_ATTRIBUTES, TYPE, ARCHIVE_DATE, INITIAL_DATE, LAST_CHANGED_DATE, DESTROY_DATE,
		COMPROMISE_OCCURRENCE_DATE, COMPROMISE_DATE, LEASE_TIME, STATE, OWNER, UUID, ALGORITHM, ALIASES, CERTIFICATIONS, DESCRIPTION, KEYSTORE_NAME, KEYSTORE_UUID, KEY_LENGTH, 
		KEY_STATE, KEY_TYPE, ARCHIVE_TIME, AUTO_STATE_CHANGE, CREATION_DATE, EXPIRATION_DATE, RETIREMENT_DATE, KEY_GROUP_IDS, HASH_VALUE, USAGE, CRYPTOGRAPHIC_ALGORITHM,
		ISSUERNAME, SUBJECT_NAME, CERTIFICATE_TYPE, HASPRIVATEKEY, TRUSTED, SERIAL_NUMBER, CERTIFICATE_SUBJECT_ALTERNATE_NAME, CRYPTOGRAPHIC_USAGE_MASK, CERTIFICATE_LENGTH,
		DIGITAL_SIGNATURE_ALGORITHM, PROCESS_START_DATE, PROTECT_STOP_DATE, USAGE_MASK, USAGE_LIMITS
		}
	
	/**
	 * Request parameters that getFilterParameters may turn into column filters;
	 * getColumnForParamName maps each one to a column.
	 */
	private static final String[] FILTER_PARAMS = {"uuid", "name"};
	/**
	 * Localized label text per field, filled once per instance by the constructor and read by
	 * displayAttribute.
	 */
	private final Map<Labels, String> labels;

	{
		// Each instance has its own map, and its constructor fills it from the message catalog.
		labels = new HashMap<Labels, String>(24);
	}

	
	public GUIKMIPObjectResource(@Context HttpHeaders headers,
            @Context ServletContext servletContext,
            @Context HttpServletRequest request) throws KLMException {
		super(headers, servletContext, request);
		
		// Labels for the KMIP attributes.
		labels.put(Labels.UNIQUE_IDENTIFIER, getMessage("CTGKM1600I", null));
		labels.put(Labels.CRYPTOGRAPHIC_LENGTH, getMessage("CTGKM1601I", null));
		labels.put(Labels.OPERATION_POLICY_NAME, getMessage("CTGKM1602I", null));
		labels.put(Labels.ACTIVATION_DATE, getMessage("CTGKM1603I", null));
		labels.put(Labels.DEACTIVATION_DATE, getMessage("CTGKM1604I", null));
		labels.put(Labels.CONTACT_INFORMATION, getMessage("CTGKM1605I", null));
		labels.put(Labels.REVOCATION_REASON, getMessage("CTGKM1606I", null));
		labels.put(Labels.NAME, getMessage("CTGKM1607I", null));
		labels.put(Labels.CRYPTOGRAPHIC_PARAMS, getMessage("CTGKM1608I", null));
		labels.put(Labels.OBJECT_GROUP, getMessage("CTGKM1609I", null));
		labels.put(Labels.LINK, getMessage("CTGKM1610I", null));
		labels.put(Labels.DIGEST, getMessage("CTGKM1611I", null));
		labels.put(Labels.APP_SPECIFIC_INFO, getMessage("CTGKM1612I", null));
		labels.put(Labels.CUSTOM_ATTRIBUTES, getMessage("CTGKM1613I", null));
		labels.put(Labels.TYPE, getMessage("CTGKM1614I", null));
		labels.put(Labels.ARCHIVE_DATE, getMessage("CTGKM1615I", null));
		labels.put(Labels.INITIAL_DATE, getMessage("CTGKM1616I", null));
		labels.put(Labels.LAST_CHANGED_DATE, getMessage("CTGKM1617I", null));
		labels.put(Labels.DESTROY_DATE, getMessage("CTGKM1618I", null));
		labels.put(Labels.COMPROMISE_OCCURRENCE_DATE, getMessage("CTGKM1619I", null));
		labels.put(Labels.COMPROMISE_DATE, getMessage("CTGKM1620I", null));
		labels.put(Labels.LEASE_TIME, getMessage("CTGKM1621I", null));
		labels.put(Labels.STATE, getMessage("CTGKM1622I", null));
		labels.put(Labels.OWNER, getMessage("CTGKM1623I", null));
		labels.put(Labels.CRYPTOGRAPHIC_ALGORITHM, getMessage("CTGKM1624I", null));

		// Labels for the key and certificate details; some override the ones above.
		labels.put(Labels.UUID, getMessage("CTGKM0711I", null));
		labels.put(Labels.ALGORITHM, getMessage("CTGKM0712I", null));
		labels.put(Labels.ALIASES, getMessage("CTGKM0733I", null));
		labels.put(Labels.CERTIFICATIONS, getMessage("CTGKM0714I", null));
		labels.put(Labels.DESCRIPTION, getMessage("CTGKM0715I", null));
		labels.put(Labels.KEYSTORE_NAME, getMessage("CTGKM0734I", null));
		labels.put(Labels.KEYSTORE_UUID, getMessage("CTGKM0735I", null));
		labels.put(Labels.KEY_LENGTH, getMessage("CTGKM0718I", null));
		// Replaces the OWNER text set in the first block. ACTIVATION_DATE, COMPROMISE_DATE and
		// DESTROY_DATE below are replaced the same way, so the template and secret data views also
		// show these later texts.
		labels.put(Labels.OWNER, getMessage("CTGKM0719I", null));
		labels.put(Labels.KEY_STATE, getMessage("CTGKM0720I", null));
		labels.put(Labels.KEY_TYPE, getMessage("CTGKM0721I", null));
		labels.put(Labels.ACTIVATION_DATE, getMessage("CTGKM0722I", null));
		labels.put(Labels.ARCHIVE_TIME, getMessage("CTGKM0723I", null));
		labels.put(Labels.AUTO_STATE_CHANGE, getMessage("CTGKM0724I", null));
		labels.put(Labels.COMPROMISE_DATE, getMessage("CTGKM0725I", null));
		labels.put(Labels.CREATION_DATE, getMessage("CTGKM0726I", null));
		labels.put(Labels.DESTROY_DATE, getMessage("CTGKM0727I", null));
		labels.put(Labels.EXPIRATION_DATE, getMessage("CTGKM0728I", null));
		labels.put(Labels.RETIREMENT_DATE, getMessage("CTGKM0729I", null));
		labels.put(Labels.KEY_GROUP_IDS, getMessage("CTGKM0730I", null));
		labels.put(Labels.HASH_VALUE, getMessage("CTGKM0731I", null));
		labels.put(Labels.USAGE, getMessage("CTGKM0927I", null));
		labels.put(Labels.ISSUERNAME, getMessage("CTGKM0666I", null));
		labels.put(Labels.SUBJECT_NAME, getMessage("CTGKM0671I", null));
		labels.put(Labels.TRUSTED, getMessage("CTGKM0683I", null));
		labels.put(Labels.HASPRIVATEKEY, getMessage("CTGKM0684I", null));
		labels.put(Labels.SERIAL_NUMBER, getMessage("CTGKM0680I", null));
		labels.put(Labels.CERTIFICATE_TYPE, getMessage("CTGKM1629I", null));
		labels.put(Labels.CERTIFICATE_SUBJECT_ALTERNATE_NAME, getMessage("CTGKM1630I", null));
		labels.put(Labels.CRYPTOGRAPHIC_USAGE_MASK, getMessage("CTGKM1625I", null));
		labels.put(Labels.DIGITAL_SIGNATURE_ALGORITHM, getMessage("CTGKM1152I", null));
		labels.put(Labels.CERTIFICATE_LENGTH, getMessage("CTGKM1153I", null));

		// Labels used by the template and key views for their process, protect and usage fields.
		labels.put(Labels.PROCESS_START_DATE, getMessage("CTGKM1626I", null));
		labels.put(Labels.PROTECT_STOP_DATE, getMessage("CTGKM1627I", null));
		// Uses the same message as CRYPTOGRAPHIC_USAGE_MASK, so both labels produce one JSON key,
		// and whichever of them is written later wins.
		labels.put(Labels.USAGE_MASK, getMessage("CTGKM1625I", null));
		labels.put(Labels.USAGE_LIMITS, getMessage("CTGKM1628I", null));

		
		// The services are fetched once here and reused by every handler call on this instance.
		service = ServiceFactory.getKMIPService();
		certService = ServiceFactory.getCertOperationService();
		keyService =ServiceFactory.getKeyOperationService();
		deviceService = ServiceFactory.getDeviceService();
		kmipService = ServiceFactory.getKMIPService();
	}
	
	/**
	 * Lists objects one page at a time. The pagination offset and count come from
	 * getGUIPaginatedParameters, name and uuid narrow the search, wildcard forms of them add
	 * column filters, deviceType adds a DEVICE_TYPE_ID filter, and objectType picks which class to
	 * query and how to render its rows. The total match count comes back through countHolder and
	 * is appended to the request's Range header value; for example, a header of items=0-24 with
	 * 130 matches yields items=0-24/130.
	 */
	@GET
	@Produces("application/json")
	public Response listObjects() {
			
		String methodName = "listObjects";
		debug.entry("server", CLASS_NAME, methodName);
		Integer version = new Integer(1);
		ObjectType objectType = null;
		Attribute[] attributes = null;
		int count = 0;
		JSONArray keysList = new JSONArray();
		
		// Stays -1 unless a deviceType parameter is given; a lookup that yields -1 adds no filter.
		int deviceTypeValue=-1;
		// locateKMIPObjects fills this, and its count is what goes into the Range header.
		CountHolder countHolder = new CountHolder();
		
		// Plain request parameters; each may be null when absent, and the branches below test for
		// that before use.
		String objectTypeStr = getParameterString(servletRequest, "objectType");
		String nameValue = getParameterString(servletRequest, "name");
		String deviceTypeValueStr = getParameterString(servletRequest, "deviceType");
		String uuidValue = getParameterString(servletRequest, "uuid");
		
		// Holds only the uuid and name values that contain wildcards, keyed by column; the device
		// type filter is added to the same map below.
		Map<String, String> filters = getFilterParameters(servletRequest, FILTER_PARAMS);
		
		String sortColumn = getSortColumn(servletRequest);
		try {
			
			// From here, make the query based on supplied info.
			OrderedJSONObject options = getGUIPaginatedParameters();
			// The casts require the base class to store both values as Integer; anything else
			// throws and is answered with status 500 by the generic catch.
			int start = (Integer)options.get("offset");
			int limit = (Integer)options.get("count");


			if(deviceTypeValueStr != null){
				// Turns the device type name into its id; the resulting filter narrows the key,
				// certificate and all-types queries.
				deviceTypeValue = deviceService.lookupDeviceType(session, deviceTypeValueStr).getInstanceId();
				if (deviceTypeValue != -1){
					filters.put("DEVICE_TYPE_ID", String.valueOf(deviceTypeValue));
				}
				
			}
			// Each branch builds the string form of one object type and compares it with the
			// parameter; the first match queries only that type and returns at once. A value that
			// matches none falls through to the all-types query with objectType still null.
			if(objectTypeStr != null){
				ObjectType tmpObjectType = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.PRIVATE_KEY));
				if (objectTypeStr.equals(tmpObjectType.toString())){
					objectType = tmpObjectType;
					attributes = fillAttributes(objectType,nameValue,uuidValue);
					Collection<KMIPObject> entries = kmipService.locateKMIPObjects(null, version, attributes, session, start, limit, sortColumn, filters, false, countHolder);
					count = countHolder.getCount();
					keysList = buildJSONObject(entries);
					String rangeHeader = servletRequest.getHeader("Range");
					rangeHeader += "/" + String.valueOf(count);
					debug.exit("server", CLASS_NAME, methodName);
					return Util.successGUIResponse(keysList.toString(), locale, rangeHeader);
				}
				tmpObjectType = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.PUBLIC_KEY));
				if (objectTypeStr.equals(tmpObjectType.toString())){
					objectType = tmpObjectType;
					attributes = fillAttributes(objectType,nameValue,uuidValue);
					Collection<KMIPObject> entries = kmipService.locateKMIPObjects(null, version, attributes, session, start, limit, sortColumn, filters, false, countHolder);
					count = countHolder.getCount();
					keysList = buildJSONObject(entries);
					String rangeHeader = servletRequest.getHeader("Range");
					rangeHeader += "/" + String.valueOf(count);
					debug.exit("server", CLASS_NAME, methodName);
					return Util.successGUIResponse(keysList.toString(), locale, rangeHeader);
				}
				tmpObjectType = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.SYMMETRIC_KEY));
				if (objectTypeStr.equals(tmpObjectType.toString())){
					objectType = tmpObjectType;
					attributes = fillAttributes(objectType,nameValue,uuidValue);
					Collection<KMIPObject> entries = kmipService.locateKMIPObjects(null, version, attributes, session, start, limit, sortColumn, filters, false, countHolder);
					count = countHolder.getCount();
					keysList = buildJSONObject(entries);
					String rangeHeader = servletRequest.getHeader("Range");
					rangeHeader += "/" + String.valueOf(count);
					debug.exit("server", CLASS_NAME, methodName);
					return Util.successGUIResponse(keysList.toString(), locale, rangeHeader);
				}
				tmpObjectType = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.SECRET_DATA));
				if (objectTypeStr.equals(tmpObjectType.toString())){
					objectType = tmpObjectType;
					attributes = fillAttributes(objectType,nameValue,uuidValue);
					// Secret data is queried without the device type filter, so the deviceType
					// parameter has no effect on this branch.
					if (!filters.isEmpty() && filters.containsKey("DEVICE_TYPE_ID")){
						filters.remove("DEVICE_TYPE_ID");
					}
					Collection<KMIPObject> entries = kmipService.locateKMIPObjects(null, version, attributes, session, start, limit, sortColumn, filters, false, countHolder);
					count = countHolder.getCount();
					// buildSecretDataResponse appends to the still-empty array passed in, so the
					// result holds secret data rows only.
					keysList = buildSecretDataResponse(entries, keysList);
					String rangeHeader = servletRequest.getHeader("Range");
					rangeHeader += "/" + String.valueOf(count);
					debug.exit("server", CLASS_NAME, methodName);
					return Util.successGUIResponse(keysList.toString(), locale, rangeHeader);
				}
				tmpObjectType = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.CERTIFICATE));
				if (objectTypeStr.equals(tmpObjectType.toString())){
					objectType = tmpObjectType;
					attributes = fillAttributes(objectType,nameValue,uuidValue);
					Collection<KMIPObject> entries = kmipService.locateKMIPObjects(null, version, attributes, session, start, limit, sortColumn, filters, false, countHolder);
					count = countHolder.getCount();
					
					// Certificate rows carry a device type name looked up per row; a failed lookup
					// throws and ends in the status 500 response.
					keysList = buildCertificateResponse(entries, keysList);
					String rangeHeader = servletRequest.getHeader("Range");
					rangeHeader += "/" + String.valueOf(count);
					debug.exit("server", CLASS_NAME, methodName);
					return Util.successGUIResponse(keysList.toString(), locale, rangeHeader);
				}
				
				tmpObjectType = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.TEMPLATE));
				if (objectTypeStr.equals(tmpObjectType.toString())){
					objectType = tmpObjectType;
					attributes = fillAttributes(objectType,nameValue,uuidValue);
					
					// As with secret data, the device type filter is dropped for templates.
					if (!filters.isEmpty() && filters.containsKey("DEVICE_TYPE_ID")){
						filters.remove("DEVICE_TYPE_ID");
					}
					Collection<KMIPObject> entries = kmipService.locateKMIPObjects(null, version, attributes, session, start, limit, sortColumn, filters, false, countHolder);
					count = countHolder.getCount();
					keysList = buildTemplateResponse(entries, keysList);
					String rangeHeader = servletRequest.getHeader("Range");
					rangeHeader += "/" + String.valueOf(count);
					debug.exit("server", CLASS_NAME, methodName);
					return Util.successGUIResponse(keysList.toString(), locale, rangeHeader);
				}
				
			}
			// Here objectType is null, so the criteria hold only uuid and name, or are null when
			// both are blank.
			attributes = fillAttributes(objectType,nameValue,uuidValue);
			// No single object type requested: look up objects of every type.
			Collection<KMIPObject> entries = kmipService.locateKMIPObjects(null, version, attributes, session, start, limit, sortColumn, filters, true, countHolder);			
			count = countHolder.getCount();
			
			// buildJSONObject creates a fresh array, so it has to run first; the other three
			// append to it. Each builder adds only objects of its own class, which gives key rows,
			// then secret data, certificates and templates.
			keysList = buildJSONObject(entries);
			keysList = buildSecretDataResponse(entries, keysList);
			keysList = buildCertificateResponse(entries, keysList);
			keysList = buildTemplateResponse(entries, keysList);
			
		} catch (KLMException e) {
			// Both catches answer alike: the localized message goes to standard output and becomes
			// the body of a status 500 response.
			System.out.println("Error :" + e.getLocalizedMessage());
			debug.exit("server", CLASS_NAME, methodName);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getLocalizedMessage()).build();
		} catch (Exception e) {
			System.out.println("Error :" + e.getLocalizedMessage());
			debug.exit("server", CLASS_NAME, methodName);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getLocalizedMessage()).build();
		}
		// Reached only by the all-types query; typed queries have already returned inside their
		// branch.
		debug.exit("server", CLASS_NAME, methodName);
		String rangeHeader = servletRequest.getHeader("Range");
		rangeHeader += "/" + String.valueOf(count);
		return Util.successGUIResponse(keysList.toString(), locale, rangeHeader);
	}

	/**
	 * Appends a row of uuid, names and object type for each SecretData entry, skipping nulls and
	 * objects of other classes; the list passed in is changed in place and returned.
	 */
	private JSONArray buildSecretDataResponse(Collection<KMIPObject> entries, JSONArray keysList) throws KLMException {
		Collection<SecretData> secretEntries = new ArrayList<SecretData>();
		for (KMIPObject obj : entries){
			OrderedJSONObject jsonObject = new OrderedJSONObject();
			if (obj != null && obj instanceof SecretData){
				secretEntries.add((SecretData) obj);
				jsonObject.put("uuid", ((SecretData) obj).getUUID());
				jsonObject.put("name", ((SecretData) obj).getNames());
				jsonObject.put("objectType", ((SecretData) obj).getObjectType().toString());
			}
			// Only an object that passed the class test fills the row, so empty rows are never
			// added.
			if (jsonObject.size() > 0)
				keysList.add(jsonObject);
		}
		return keysList;
	}
	

	/**
	 * Appends certificate rows in the same way as buildSecretDataResponse, plus a deviceType name;
	 * a device type of -1 leaves that field null. Unlike buildJSONObject, it looks the name up for
	 * every certificate without caching, and a lookup failure propagates as KLMException.
	 */
	private JSONArray buildCertificateResponse(Collection<KMIPObject> entries, JSONArray keysList) throws KLMException {
		Collection<KLMCertificate> keyEntries = new ArrayList<KLMCertificate>();
		for (KMIPObject obj : entries){
			OrderedJSONObject jsonObject = new OrderedJSONObject();
			if (obj != null && obj instanceof KLMCertificate){
				int deviceType = ((KLMCertificate) obj).getDeviceType();
				String deviceTypeStr = null;
				if (deviceType != -1){
					deviceTypeStr = ServiceFactory.getDeviceService().lookupDeviceType(session, deviceType).getName();
				}
				keyEntries.add((KLMCertificate) obj);
				jsonObject.put("uuid", ((KLMCertificate) obj).getUUID());
				jsonObject.put("name", ((KLMCertificate) obj).getNames());
				jsonObject.put("deviceType", deviceTypeStr);
				jsonObject.put("objectType", ((KLMCertificate) obj).getObjectType().toString());
			}
			if (jsonObject.size() > 0)
				keysList.add(jsonObject);
		}
		return keysList;
	}
	

	/**
	 * Appends template rows with uuid, names and object type only; template rows carry no device
	 * type.
	 */
	private JSONArray buildTemplateResponse(Collection<KMIPObject> entries, JSONArray keysList) throws KLMException {
		Collection<KMIPTemplate> keyEntries = new ArrayList<KMIPTemplate>();
		for (KMIPObject obj : entries){
			OrderedJSONObject jsonObject = new OrderedJSONObject();
			if (obj != null && obj instanceof KMIPTemplate){
				keyEntries.add((KMIPTemplate) obj);
				jsonObject.put("uuid", ((KMIPTemplate) obj).getUUID());
				jsonObject.put("name", ((KMIPTemplate) obj).getNames());
				jsonObject.put("objectType", ((KMIPTemplate) obj).getObjectType().toString());
			}
			if (jsonObject.size() > 0)
				keysList.add(jsonObject);
		}
		return keysList;
	}
	
	/**
	 * Builds rows for KLMKey entries in a new array and caches device type names by id, so each
	 * distinct id is looked up once per call; for example, ten keys on two device types cause two
	 * lookups.
	 */
	private JSONArray buildJSONObject(Collection<KMIPObject> entries) throws KLMException {
		Collection<KLMKey> keyEntries = new ArrayList<KLMKey>();
		Map<Integer,String> deviceTypes = new HashMap<Integer, String>();
		JSONArray keysList = new JSONArray();
		for (KMIPObject obj : entries){
			OrderedJSONObject jsonObject = new OrderedJSONObject();
			if (obj != null && obj instanceof KLMKey){
				
				int deviceType = ((KLMKey) obj).getDeviceType();
				String deviceTypeKey = null;
				// device Type is optional.  If not there, skip it.
				if (deviceType != -1){
					if (!deviceTypes.containsKey(deviceType)){
						deviceTypeKey = ServiceFactory.getDeviceService().lookupDeviceType(session, deviceType).getName();
						deviceTypes.put(deviceType, deviceTypeKey);
					} else {
						deviceTypeKey = deviceTypes.get(deviceType);
					}
				}
				keyEntries.add((KLMKey) obj);
				jsonObject.put("uuid", ((KLMKey) obj).getUUID());
				
				// Names are written as their toString text, or as a JSON null when absent; the
				// other builders put the Name value itself.
				Name name = ((KLMKey) obj).getNames();
				if (name != null)
				{
					jsonObject.put("name",name.toString());
				}
				else
				{
					jsonObject.put("name",name);					
				}
				
				jsonObject.put("deviceType", deviceTypeKey);
				jsonObject.put("objectType", ((KLMKey) obj).getObjectType().toString());
			}
			if (jsonObject.size() > 0)
				keysList.add(jsonObject);
		}
		return keysList;
	}
	
	
	/**
	 * Turns the query values into locate criteria in a fixed order: object type, then
	 * UniqueIdentifier, then Name, each left out when null or blank after trimming. For example,
	 * objectType null, uuid "  " and name "k1" give a one-element array holding the Name. With no
	 * type and both values absent, the result is null rather than an empty array.
	 */
	private Attribute[] fillAttributes(ObjectType objectType, String nameValue, String uuidValue){
		Attribute[] attributes = null;
		
		if (objectType != null){
			if (uuidValue != null && uuidValue.trim().length() > 0){
				if (nameValue != null && nameValue.trim().length() > 0){

					attributes = new Attribute[] {objectType, new UniqueIdentifier(uuidValue), new Name(new Name.NameValue(0, nameValue))};
				} else {
					attributes = new Attribute[] {objectType, new UniqueIdentifier(uuidValue)};										
				}
			} else { 
				if (nameValue != null && nameValue.trim().length() > 0){
					attributes = new Attribute[] {objectType, new Name(new Name.NameValue(0, nameValue))};
				} else {
					attributes = new Attribute[] {objectType};															
				}
			}
		} else {
			if (uuidValue != null && uuidValue.trim().length() > 0){
				if (nameValue != null && nameValue.trim().length() > 0){
					attributes = new Attribute[] {new UniqueIdentifier(uuidValue), new Name(new Name.NameValue(0, nameValue))};
				} else {
					attributes = new Attribute[] {new UniqueIdentifier(uuidValue)};										
				}
			} else { 
				if (nameValue != null && nameValue.trim().length() > 0){
					attributes = new Attribute[] {new Name(new Name.NameValue(0, nameValue))};
				} else {
					attributes = null;															
				}
			}
		}
		return attributes;
	}
	
	/**
	 * Returns every displayed field of the object with the given uuid as one JSON object keyed by
	 * label text. The objectType parameter is required (status 400 without it) and selects the
	 * display method; the fetched object is cast to that method's class, so the parameter has to
	 * match the stored object. A value that matches no type returns an empty object with success,
	 * and a KLMException from the service gives status 500.
	 */
	@GET
	@Path("{uuid}")
	@Produces("application/json")
	public Response getSingleObject(@PathParam("uuid") String uuid) {
		
		String methodName = "getSingleObject";
		debug.entry("server", CLASS_NAME, methodName);

		// Fixed range value for a single-item response.
		String range = "1";
		
		OrderedJSONObject jsonObject = new OrderedJSONObject();
		
		String objectTypeStr = getParameterString(servletRequest, "objectType");
		if (objectTypeStr == null) {
			debug.exit("server", CLASS_NAME, methodName);
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		ObjectType tmpObjectType = null;
		try {
			tmpObjectType = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.PRIVATE_KEY));
			// The object is fetched before the type test, so an unknown objectType still costs one
			// service call.
			KMIPObject obj = kmipService.get(uuid, session);
			if (objectTypeStr.equals(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.PRIVATE_KEY)).toString())){
				jsonObject = displayKey((KLMKey) obj, jsonObject);
			} else if (objectTypeStr.equals(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.PUBLIC_KEY)).toString())){
				jsonObject = displayKey((KLMKey) obj, jsonObject);
			} else if (objectTypeStr.equals(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.SYMMETRIC_KEY)).toString())){
				jsonObject = displayKey((KLMKey) obj, jsonObject);
			} else if (objectTypeStr.equals(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.SECRET_DATA)).toString())){
				jsonObject = displaySecretData((SecretData) obj, jsonObject);
			} else if (objectTypeStr.equals(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.CERTIFICATE)).toString())){
				jsonObject = displayCertificate((KLMCertificate) obj, jsonObject);
			} else if (objectTypeStr.equals(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.TEMPLATE)).toString())){
				jsonObject = displayTemplate((KMIPTemplate) obj, jsonObject);
			}
			
		} catch (KLMException e){
			e.printStackTrace();
			debug.exit("server", CLASS_NAME, methodName);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getLocalizedMessage()).build();
		}
		debug.exit("server", CLASS_NAME, methodName);
		return Util.successGUIResponse(jsonObject.toString(), locale, range);
	}
	
	/**
	 * Writes template attributes in display order. Because keys are label texts, ACTIVATION_DATE,
	 * DESTROY_DATE and OWNER appear under the texts the constructor set last.
	 */
	private OrderedJSONObject displayTemplate(KMIPTemplate item, OrderedJSONObject jsonObject){
		
		displayAttribute(Labels.UNIQUE_IDENTIFIER, item.getUUID(), jsonObject);
		displayAttribute(Labels.CRYPTOGRAPHIC_ALGORITHM, item.getAlgorithm2(), jsonObject);
		displayAttribute(Labels.CRYPTOGRAPHIC_LENGTH, item.getLength2(), jsonObject);
		displayAttribute(Labels.OPERATION_POLICY_NAME, item.getOperationPolicyName(), jsonObject);
		displayAttribute(Labels.CRYPTOGRAPHIC_USAGE_MASK, item.getUsageMask(),jsonObject);
		displayAttribute(Labels.USAGE_LIMITS, item.getUsageLimits(),jsonObject);
		displayAttribute(Labels.ACTIVATION_DATE, item.getActivation(), jsonObject);
		displayAttribute(Labels.PROCESS_START_DATE, item.getProcessStart(), jsonObject);
		displayAttribute(Labels.PROTECT_STOP_DATE, item.getProtectStop(), jsonObject);
		displayAttribute(Labels.DEACTIVATION_DATE, item.getDeactivation(), jsonObject);
		displayAttribute(Labels.CONTACT_INFORMATION, item.getContactInformation(), jsonObject);
		displayAttribute(Labels.NAME, item.getNames(), jsonObject);
		displayAttribute(Labels.CRYPTOGRAPHIC_PARAMS, item.getParameters(), jsonObject);
		displayAttribute(Labels.OBJECT_GROUP, item.getObjectGroups(), jsonObject);
		displayAttribute(Labels.APP_SPECIFIC_INFO, item.getApplicationSpecificInformation(), jsonObject);
		displayAttribute(Labels.CUSTOM_ATTRIBUTES, item.getCustoms(), jsonObject);
		displayAttribute(Labels.INITIAL_DATE, item.getInitial(), jsonObject);
		displayAttribute(Labels.LAST_CHANGED_DATE, item.getLastChanged(), jsonObject);
		displayAttribute(Labels.DESTROY_DATE, item.getDestroy(), jsonObject);
		displayAttribute(Labels.ARCHIVE_DATE, item.getArchive(), jsonObject);
		displayAttribute(Labels.OWNER, item.getOwner(), jsonObject);
		return jsonObject;
	}
	
	/**
	 * Writes certificate details, then its KMIP attributes, into the given object. List values are
	 * space-joined by getListAsString and dates pass through getDateValue. A device type that
	 * cannot be looked up leaves the usage field empty instead of failing the request.
	 */
	private OrderedJSONObject displayCertificate(KLMCertificate item, OrderedJSONObject jsonObject){
		String aliases = getListAsString(item.getAliases());
		String keystores = getListAsString(item.getKeyStoreNames());
		int deviceType = item.getDeviceType();
		String deviceTypeName = null;
		if (deviceType != -1){
			try{
				deviceTypeName = ServiceFactory.getDeviceService().lookupDeviceType(session, deviceType).getName();
			} catch (KLMException ee){
				// device type was not found, leave the usage empty.
			}
		}
		// A certificate without a serial number shows the text Pending.
		String serialNo = (item.getSerialNumber() == null ? "Pending" :item.getSerialNumber().toString());
		
		displayAttribute(Labels.UUID, item.getUUID(), jsonObject);
		displayAttribute(Labels.ALIASES, aliases, jsonObject);
		displayAttribute(Labels.DESCRIPTION, item.getDescription(), jsonObject);
		displayAttribute(Labels.KEYSTORE_NAME, keystores, jsonObject);
		String uuids = getListAsString(item.getKeyStoreUuids());
		displayAttribute(Labels.KEYSTORE_UUID, uuids, jsonObject);
		displayAttribute(Labels.OWNER, item.getOwner(), jsonObject);
		displayAttribute(Labels.STATE, item.getStateName(), jsonObject);
		displayAttribute(Labels.ISSUERNAME, item.getIssuerName(), jsonObject);
		displayAttribute(Labels.SUBJECT_NAME, item.getSubjectName(), jsonObject);
		displayAttribute(Labels.ACTIVATION_DATE, getDateValue(item.getActivationDate()), jsonObject);
		displayAttribute(Labels.ARCHIVE_TIME, getDateValue(item.getArchiveDate()), jsonObject);
		displayAttribute(Labels.COMPROMISE_DATE, getDateValue(item.getCompromiseDate()), jsonObject);
		// The key-style date labels map onto certificate getters: creation uses the initial date
		// and expiration uses the deactivation date.
		displayAttribute(Labels.CREATION_DATE, getDateValue(item.getInitialDate()), jsonObject);
		displayAttribute(Labels.EXPIRATION_DATE, getDateValue(item.getDeactivationDate()), jsonObject);
		displayAttribute(Labels.DESTROY_DATE, getDateValue(item.getDestroyDate()), jsonObject);
		
		displayAttribute(Labels.TRUSTED, String.valueOf(item.getTrusted()), jsonObject);
		
		// Each private-key entry becomes its text form followed by a space, so two entries give
		// two words, each with a trailing space; a null list shows as an empty string through
		// displayAttribute.
		StringBuffer hasPrivateKeyBuffer = new StringBuffer();
		List<Integer> privateKeyList = item.getHasPrivateKey();
		if (privateKeyList != null)
		{
			for (int i=0;i<privateKeyList.size();i++)
			{
			  hasPrivateKeyBuffer.append(item.getHasPrivateKeyString(privateKeyList.get(i))).append(" ");
			}
			displayAttribute(Labels.HASPRIVATEKEY, hasPrivateKeyBuffer.toString(), jsonObject);
		}
		else
		{
			displayAttribute(Labels.HASPRIVATEKEY, null, jsonObject);
		}
		
		displayAttribute(Labels.SERIAL_NUMBER, serialNo, jsonObject);
		
		// Group ids and the hash are written only when non-empty, so these keys may be missing
		// here, whereas displayKey writes empty group ids as the text null.
		String groupIds = getListAsString(item.getCertGroupIDs());
		if (groupIds.length() != 0)
			displayAttribute(Labels.KEY_GROUP_IDS, groupIds, jsonObject);
		String hashValue = "";
		if (item.getHashValue() != null)
			hashValue = new HexDumpEncoder().encode(item.getHashValue());
		if (hashValue.length() != 0)
			displayAttribute(Labels.HASH_VALUE, hashValue, jsonObject);
		// Null when the certificate has no device type or the lookup failed; displayAttribute
		// turns that into an empty string.
		displayAttribute(Labels.USAGE, deviceTypeName, jsonObject);
		displayAttribute(Labels.CERTIFICATE_TYPE, item.getCertificateType(), jsonObject);
		displayAttribute(Labels.CERTIFICATE_SUBJECT_ALTERNATE_NAME, item.getSubject(), jsonObject);
		displayAttribute(Labels.CRYPTOGRAPHIC_ALGORITHM, item.getAlgorithm2(), jsonObject);
		displayAttribute(Labels.CRYPTOGRAPHIC_LENGTH, item.getLength2(), jsonObject);
		displayAttribute(Labels.CRYPTOGRAPHIC_USAGE_MASK, item.getUsageMask(),jsonObject);
		displayAttribute(Labels.OPERATION_POLICY_NAME, item.getOperationPolicyName(), jsonObject);
		displayAttribute(Labels.CONTACT_INFORMATION, item.getContactInformation(), jsonObject);
		displayAttribute(Labels.REVOCATION_REASON, item.getRevokeReason(), jsonObject);
		displayAttribute(Labels.NAME, item.getNames(), jsonObject);
		displayAttribute(Labels.CRYPTOGRAPHIC_PARAMS, item.getParameters(), jsonObject);
		displayAttribute(Labels.OBJECT_GROUP, item.getObjectGroups(), jsonObject);
		displayAttribute(Labels.LINK, item.getLink(), jsonObject);
		displayAttribute(Labels.DIGEST, item.getDigest(), jsonObject);
		displayAttribute(Labels.APP_SPECIFIC_INFO, item.getApplicationSpecificInformation(), jsonObject);
		displayAttribute(Labels.CUSTOM_ATTRIBUTES, item.getCustoms(), jsonObject);
		// The object type is shown through its toString.
		displayAttribute(Labels.TYPE, item.getObjectType(), jsonObject);
		displayAttribute(Labels.LAST_CHANGED_DATE, item.getLastChanged(), jsonObject);
		displayAttribute(Labels.COMPROMISE_OCCURRENCE_DATE, item.getCompromiseOccurrence(), jsonObject);
		displayAttribute(Labels.LEASE_TIME, item.getLeaseTime(), jsonObject);
		displayAttribute(Labels.DIGITAL_SIGNATURE_ALGORITHM, item.getDigitalSignatureAlgorithm2(), jsonObject);
		displayAttribute(Labels.CERTIFICATE_LENGTH, item.getCertificateLength2(), jsonObject);
		return jsonObject;
	}
	
	/**
	 * Writes only the KMIP attributes of secret data, with no device type or key-store fields.
	 */
	private OrderedJSONObject displaySecretData(SecretData item, OrderedJSONObject jsonObject){
		
		displayAttribute(Labels.UNIQUE_IDENTIFIER, item.getUUID(), jsonObject);
		displayAttribute(Labels.CRYPTOGRAPHIC_LENGTH, item.getLength2(), jsonObject);
		displayAttribute(Labels.OPERATION_POLICY_NAME, item.getOperationPolicyName(), jsonObject);
		displayAttribute(Labels.ACTIVATION_DATE, item.getActivation(), jsonObject);
		displayAttribute(Labels.DEACTIVATION_DATE, item.getDeactivation(), jsonObject);
		displayAttribute(Labels.CONTACT_INFORMATION, item.getContactInformation(), jsonObject);
		displayAttribute(Labels.REVOCATION_REASON, item.getRevokeReason(), jsonObject);
		displayAttribute(Labels.NAME, item.getNames(), jsonObject);
		displayAttribute(Labels.CRYPTOGRAPHIC_PARAMS, item.getParameters(), jsonObject);
		displayAttribute(Labels.OBJECT_GROUP, item.getObjectGroups(), jsonObject);
		displayAttribute(Labels.LINK, item.getLink(), jsonObject);
		displayAttribute(Labels.DIGEST, item.getDigest(), jsonObject);
		displayAttribute(Labels.APP_SPECIFIC_INFO, item.getApplicationSpecificInformation(), jsonObject);
		displayAttribute(Labels.CUSTOM_ATTRIBUTES, item.getCustoms(), jsonObject);
		// String.valueOf runs before displayAttribute, so a missing type name is written as the
		// text null instead of an empty string.
		displayAttribute(Labels.TYPE, String.valueOf(item.getTypeName()), jsonObject);
		displayAttribute(Labels.ARCHIVE_DATE, item.getArchive(), jsonObject);
		displayAttribute(Labels.INITIAL_DATE, item.getInitial(), jsonObject);
		displayAttribute(Labels.LAST_CHANGED_DATE, item.getLastChanged(), jsonObject);
		displayAttribute(Labels.DESTROY_DATE, item.getDestroy(), jsonObject);
		displayAttribute(Labels.COMPROMISE_OCCURRENCE_DATE, item.getCompromiseOccurrence(), jsonObject);
		displayAttribute(Labels.COMPROMISE_DATE, item.getCompromise(), jsonObject);
		displayAttribute(Labels.LEASE_TIME, item.getLeaseTime(), jsonObject);
		displayAttribute(Labels.STATE, item.getState2(), jsonObject);
		displayAttribute(Labels.OWNER, item.getOwner(), jsonObject);
		return jsonObject;
	}
	
	/**
	 * Writes key details, then KMIP attributes, for private, public and symmetric keys alike. The
	 * deviceTypes map is created on each call, so the device type name is looked up whenever the
	 * key has one, and a failed lookup leaves the usage field empty.
	 */
	private OrderedJSONObject displayKey(KLMKey item, OrderedJSONObject jsonObject){
		
		Map<Integer,String> deviceTypes = new HashMap<Integer, String>();
		String aliases = getListAsString(item.getAliases());
		String keystores = getListAsString(item.getKeyStoreNames());
		int deviceType = item.getDeviceType();
		String deviceTypeKey = null;
		// device Type is optional.  If not there, skip it.
		if (deviceType != -1){
			if (!deviceTypes.containsKey(deviceType)){
				try{
					deviceTypeKey = ServiceFactory.getDeviceService().lookupDeviceType(session, deviceType).getName();
					deviceTypes.put(deviceType, deviceTypeKey);
				} catch (KLMException ee){
					// device type was not found, leave the usage empty.
				}
			} else {
				deviceTypeKey = deviceTypes.get(deviceType);
			}
		}
		
		displayAttribute(Labels.UUID, item.getUUID(), jsonObject);
		displayAttribute(Labels.DESCRIPTION, item.getDescription(), jsonObject);
		displayAttribute(Labels.ALIASES, aliases, jsonObject);
		displayAttribute(Labels.ALGORITHM, item.getAlgorithm(), jsonObject);
		// The length is converted with Integer.toString, so a key always shows a number here.
		displayAttribute(Labels.KEY_LENGTH, Integer.toString(item.getLength()), jsonObject);
		displayAttribute(Labels.KEY_TYPE, item.getType(), jsonObject);
		displayAttribute(Labels.OWNER, item.getOwner(), jsonObject);
		displayAttribute(Labels.KEYSTORE_NAME, keystores, jsonObject);
		String uuids = getListAsString(item.getKeyStoreUuids());
		displayAttribute(Labels.KEYSTORE_UUID, uuids, jsonObject);
		displayAttribute(Labels.KEY_STATE, item.getStateName(), jsonObject);
		displayAttribute(Labels.ACTIVATION_DATE, getDateValue(item.getActivationDate()), jsonObject);
		displayAttribute(Labels.ARCHIVE_TIME, getDateValue(item.getArchiveDate()), jsonObject);
		displayAttribute(Labels.COMPROMISE_DATE, getDateValue(item.getCompromiseDate()), jsonObject);
		displayAttribute(Labels.CREATION_DATE, getDateValue(item.getInitialDate()), jsonObject);
		displayAttribute(Labels.EXPIRATION_DATE, getDateValue(item.getDeactivationDate()), jsonObject);
		displayAttribute(Labels.DESTROY_DATE, getDateValue(item.getDestroyDate()), jsonObject);
		// Empty group ids are shown as the literal text null, so this field is always present for
		// keys.
		String groupIds = getListAsString(item.getKeyGroupIDs());
		if (groupIds.length() == 0)
			groupIds = "null";
		displayAttribute(Labels.KEY_GROUP_IDS, groupIds, jsonObject);
		String hashValue = "";
		if (item.getHashValue() != null)
			hashValue = new HexDumpEncoder().encode(item.getHashValue());
		if (hashValue.length() != 0)
			displayAttribute(Labels.HASH_VALUE, hashValue, jsonObject);
		displayAttribute(Labels.USAGE, deviceTypeKey, jsonObject);
		displayAttribute(Labels.USAGE_MASK, item.getUsageMask(),jsonObject);
		displayAttribute(Labels.USAGE_LIMITS, item.getUsageLimits(),jsonObject);
		displayAttribute(Labels.OPERATION_POLICY_NAME, item.getOperationPolicyName(), jsonObject);
		displayAttribute(Labels.PROCESS_START_DATE, item.getProcessStart(), jsonObject);
		displayAttribute(Labels.PROTECT_STOP_DATE, item.getProtectStop(), jsonObject);
		displayAttribute(Labels.DEACTIVATION_DATE, item.getDeactivation(), jsonObject);
		displayAttribute(Labels.CONTACT_INFORMATION, item.getContactInformation(), jsonObject);
		displayAttribute(Labels.REVOCATION_REASON, item.getRevokeReason(), jsonObject);
		displayAttribute(Labels.NAME, item.getNames(), jsonObject);
		displayAttribute(Labels.CRYPTOGRAPHIC_PARAMS, item.getParameters(), jsonObject);
		displayAttribute(Labels.OBJECT_GROUP, item.getObjectGroups(), jsonObject);
		displayAttribute(Labels.LINK, item.getLink(), jsonObject);
		displayAttribute(Labels.DIGEST, item.getDigest(), jsonObject);
		displayAttribute(Labels.APP_SPECIFIC_INFO, item.getApplicationSpecificInformation(), jsonObject);
		displayAttribute(Labels.CUSTOM_ATTRIBUTES, item.getCustoms(), jsonObject);
		displayAttribute(Labels.LAST_CHANGED_DATE, item.getLastChanged(), jsonObject);
		displayAttribute(Labels.COMPROMISE_OCCURRENCE_DATE, item.getCompromiseOccurrence(), jsonObject);
		displayAttribute(Labels.LEASE_TIME, item.getLeaseTime(), jsonObject);
		return jsonObject;
}

	/**
	 * Joins strings with a space after each one; for example, ["a", "b"] gives "a b ". A null or
	 * empty input gives an empty string, which callers test with length().
	 */
	private String getListAsString(Collection<String> list){
		StringBuffer result = new StringBuffer(80);
		if (list != null){
			for (String str : list){
				result.append(str).append(' ');
			}
		}
		return result.toString();
	}
	
	/**
	 * The JSON key is the label text from the label map, not the enum name. Two labels whose text
	 * is equal write the same key, and the later call replaces the earlier value.
	 */
	private void displayAttribute(Labels label, Object value, OrderedJSONObject jsonObject){
		// The constructor puts text for every Labels constant, so this lookup always finds a key.
		String key = labels.get(label);
		String val = null;
		
		if (value == null){
			val = "";
		} else if ((value instanceof HashMap) && (label == Labels.CUSTOM_ATTRIBUTES)){
			StringBuffer customBuffer = new StringBuffer();
			HashMap<String, Custom> customMap = (HashMap<String, Custom>)value;
			for (Iterator<Custom> iter = customMap.values().iterator(); iter.hasNext();){
				Custom custom = iter.next();
				customBuffer.append(custom.toString());
				if (iter.hasNext()){
					customBuffer.append(KMIPAttributeSyntax.COMMA.value() +  KMIPAttributeSyntax.SPACE.value());
				}
			}
			val = customBuffer.toString();
		}
		else {
			val = value.toString();
		}
		jsonObject.put(key, val);
	}
	
	/**
	 * Builds column filters from the request's uuid and name parameters, keeping only values that
	 * contain * or ? wildcards; for example, name=key* becomes NAME_VALUE mapped to key%. Plain
	 * values reach the query only through fillAttributes.
	 */
	private Map<String, String> getFilterParameters(HttpServletRequest servletRequest, String[] filterList){
		Map<String,String> filters = new HashMap<String,String>();
		String value = null;
		
		// Names are read from the parameter map's key set, so each name is handled once even if it
		// repeats in the query; getParameterString decides which repeated value is used.
		Object keys[] = servletRequest.getParameterMap().keySet().toArray();
		for (int i = 0; i < keys.length; i++){
			String key = (String) keys[i];
			
			if (!isFilterParam(key)) continue;

			String tableColumnName = getColumnForParamName(key);
			
			if (tableColumnName == null) continue;

			value = getParameterString(servletRequest, key);

			// Values without wildcards are skipped, so only pattern searches become column
			// filters.
			if (!value.contains("*") && !value.contains("?")) {
				continue;
			}

			// process the wildcards
			value = convertWildCards(value);

			// add the filter to the map.
			filters.put(tableColumnName, value);
		}
		return filters;
	}
	
	/*
	 * sort()  - no sort, this is the default
	 * sort(column_name) - sorts ascending on specified column
	 * sort(+column_name) - sorts ascending on specified column
	 * sort(-column_name) - sorts descending on specified column
	 * 
	 * Params:column_name: uuid, name
	 * 
	 */
	protected String getSortColumn(HttpServletRequest request){
		// Scans the raw query string and returns the first sort( parameter that names a known
		// column, as the column plus a direction; for example, sort(-name) gives NAME_VALUE DESC
		// and sort(uuid) gives UUID ASC. Unknown columns are skipped, and any exception, including
		// one from a request without a query string, returns null.
		try {
			String query = request.getQueryString();
			String[] params = null;
			String sortDirection = "ASC";
			if (query != null){
				params = query.split("&");
			}
			for (int i = 0; i < params.length; i++){
				String param = (String) params[i];
				if (!param.startsWith("sort(")){
					continue;
				}
				// Without a closing parenthesis the rest of the parameter is taken, so sort(name
				// also gives name.
				int index = param.indexOf('(') + 1;
				int endIndex = param.indexOf(')');
				String value = null;
				if (endIndex != -1){
					value = param.substring(index, endIndex);
				} else {
					value = param.substring(index);
				}
				
				String column = null;
				// getQueryString returns the query undecoded, so a + prefix is seen here as
				// written.
				if (value.startsWith("-")) {
					sortDirection = "DESC";
					column = getColumnForParamName(value.substring(1));						
				} else if (value.startsWith("+")) {
					sortDirection = "ASC";
					column = getColumnForParamName(value.substring(1));						
				} else {
					column = getColumnForParamName(value);
				}
				
				if (column != null){
					return column + ' ' + sortDirection;
				}
			}
			return null;
		} catch (Exception e){
			return null;
		}
	}
	
	
	/**
	 * Case-sensitive match against FILTER_PARAMS, so Uuid or NAME is not a filter parameter.
	 */
	private boolean isFilterParam(String key){
		boolean result = false;
		for (int i = 0; i < FILTER_PARAMS.length; i++){
			if (FILTER_PARAMS[i].equals(key)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Maps the public parameter names to column names case-sensitively; null, blank and any other
	 * name give null, which callers treat as a reason to skip.
	 */
	private String getColumnForParamName(String paramName){
		if (paramName == null || paramName.trim().length() == 0) 
			return null;

		if (paramName.equals("uuid")) {
			return "UUID";
		} else if (paramName.equals("name")) {
			return "NAME_VALUE";
		} else {
			return null;
		}
	}
	
	/**
	 * Replaces * with % and ? with _, the wildcard characters of SQL LIKE patterns; for example,
	 * a?c* becomes a_c%. All other characters, including a literal % or _, pass through unchanged.
	 */
	private String convertWildCards(String value){
		if (value != null){
			if (value.contains("*")){
				value = value.replace("*", "%");
			}
			if (value.contains("?")){
				value = value.replace("?", "_");
			}
		}
		return value;
	}
	
	/**
	 * Returns the fixed choice list for the GUI's object type selector: six types, each with its
	 * value from the ObjectTypes constant and an English display name, then a None entry with an
	 * empty name. Nothing is looked up, and the response carries the range value 1.
	 */
	@SuppressWarnings("unchecked")
	@GET
	@Path("objectType")
	@Produces("application/json")
	public Response getObjectTypeList() {
		String methodName = "getObjectTypeList";

		debug.entry("server", CLASS_NAME, methodName);

		JSONArray objectTypeList = new JSONArray();
		OrderedJSONObject jsonObject = null;

		jsonObject = new OrderedJSONObject();
		jsonObject.put("value", ObjectType.ObjectTypes.CERTIFICATE.toString());
		jsonObject.put("name", "Certificate");
		objectTypeList.add(jsonObject);
		
		jsonObject = new OrderedJSONObject();
		jsonObject.put("value", ObjectType.ObjectTypes.SYMMETRIC_KEY.toString());
		jsonObject.put("name", "Symmetric Key");
		objectTypeList.add(jsonObject);
		
		jsonObject = new OrderedJSONObject();
		jsonObject.put("value", ObjectType.ObjectTypes.PUBLIC_KEY.toString());
		jsonObject.put("name", "Public Key");
		objectTypeList.add(jsonObject);
		
		jsonObject = new OrderedJSONObject();
		jsonObject.put("value", ObjectType.ObjectTypes.PRIVATE_KEY.toString());
		jsonObject.put("name", "Private Key");
		objectTypeList.add(jsonObject);

		jsonObject = new OrderedJSONObject();
		jsonObject.put("value", ObjectType.ObjectTypes.TEMPLATE.toString());
		jsonObject.put("name", "Template");
		objectTypeList.add(jsonObject);
	
		jsonObject = new OrderedJSONObject();
		jsonObject.put("value", ObjectType.ObjectTypes.SECRET_DATA.toString());
		jsonObject.put("name", "Secret Data");
		objectTypeList.add(jsonObject);
		
		jsonObject = new OrderedJSONObject();
		jsonObject.put("value", "None");
		jsonObject.put("name", "");
		objectTypeList.add(jsonObject);

		return Util.successGUIResponse(objectTypeList.toString(), locale, "1");
	}

}
