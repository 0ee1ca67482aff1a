package com.ibm.tklm.server.api.rest.resources;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.commands.Utils;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.Authn_Event;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.UserContext;
import com.ibm.tklm.server.api.rest.Util;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

public class APIResource {

	@Context ServletContext servletContext;
	@Context HttpServletRequest servletRequest;

	@Context HttpHeaders httpHeaders;

	public final static String EXCPT_INVALID_PARAM_VALUE = "CTGKM0630E";
	public final static String EXCPT_MISSING_REQUIRED_PARAM = "CTGKM0631E";
	public final static String EXCPT_MISSING_REQUIRED_PROPERTY_PARAM = "CTGKM0632E";
	public final static String EXCPT_INVALID_PROPERTY_PARAM = "CTGKM0633E";
	public final static String EXCPT_INVALID_UUID = "CTGKM0746E";


	public final static String LABEL_OPERATION_SUCCEEDED = "tklm.commands.operation.succeeded";
	public static final String LABEL_OPERATION_FAILED = "tklm.commands.operation.failed";
	public static final String LABEL_OPERATION_STATUS_UNKNOWN = "tklm.commands.operation.unknownStatus";

	private static final String EXCPT_INVALID_DATE = "CTGKM0836E";
	private static final String EXCPT_INVALID_DATE_FORMAT = "CTGKM0835E";


	protected PropertyResource resource;
	protected Locale locale;
	protected String userAuthId;
	protected KLMUserSession userSession;
	protected KMSDebug debug = KMSDebug.getDebug();
	private final String CLASS_NAME = this.getClass().getCanonicalName();

	String apiName = ""; 
	/**
	 * Field assignments come first because getUserAuthId and getLocale read httpHeaders, resource
	 * needs the chosen locale, and the session needs userAuthId to resolve the user id from the
	 * servlet context.
	 */
	protected APIResource(@Context HttpHeaders headers, @Context ServletContext sc, @Context HttpServletRequest request)
	{
		servletContext = sc;
		httpHeaders = headers;
		servletRequest = request;
		userAuthId = getUserAuthId();
		locale = getLocale();
		resource = new PropertyResource(locale, "com.ibm.tklm.messages.");
		//re-establish user sesion, from the contents of the servlet contex, using the AuthId 
		userSession = new KLMUserSession(getUserId(), false);
	}

	protected String getUserId() {
		// A servlet context may refuse a null attribute name, so no auth id gives no user id.
		return userAuthId == null ? null : (String) servletContext.getAttribute(userAuthId);
	}

	/**
	 * Three outcomes fail: no auth id gives 400, an auth id with no mapped user gives 401, and a
	 * mapped user with no UserContext gives 500. Only the first two are audited.
	 */
	protected void verifyUserAuthentication() throws AuthVerificationException
	{
		// Set before any check so that getApiName reflects this request even on the error paths.
		setApiName();

		if (userAuthId == null)//throw exception as auth user id not available or the user is not authenticated    	
		{
			Audit audit = APIUtil.getAudit();
			Authn_Event ev = new Authn_Event(this, "REST Serivce Authentication",
					"REST User", false);
			ev.setAuditMsg("REST User attempting to access REST service without authentication Id");
			try {
				audit.record(ev);
			} catch (KLMException e) {
				e.printStackTrace();
			}		
			OrderedJSONObject errorMsg = Util.errorMessage(new KLMException("CTGKM6002E"), locale);
			Response response = Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, errorMsg, locale);
			throw new AuthVerificationException(response);
		}
		String uid = getUserId();
		// The servlet context holds two lookups: auth id to user id, then user id to UserContext.
		if (uid != null) { 
			// Get UserContext object from ServletContext
			UserContext userContext = (UserContext) servletContext.getAttribute(uid);
			if (userContext != null) { 
				// Set the last accessed time
				userContext.userLastAccessTime = GregorianCalendar.getInstance().getTime();			
				// Stores the updated context back under the same user id key.
				servletContext.setAttribute(uid, userContext);
				System.out.println("User - "+uid+" accessed "+servletRequest.getRequestURI());		    	

			} else {

				OrderedJSONObject errorMsg = Util.errorMessage(new KLMException("CTGKM6002E"), locale);
				Response response = Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, errorMsg, locale);
				throw new AuthVerificationException(response);
			}

		} 
		else //throw exception as the user is not authenticated    	
		{
			Audit audit = APIUtil.getAudit();
			Authn_Event ev = new Authn_Event(this, "REST Serivce Authentication",
					"REST User", false);
			ev.setAuditMsg("Unauthenticated or logged out REST User attempting to access REST service ");
			try {
				audit.record(ev);
			} catch (KLMException e) {
				e.printStackTrace();
			}
			OrderedJSONObject errorMsg = Util.errorMessage(new KLMException("CTGKM6004E"), locale);

			Response response = Util.errorResponse(HttpURLConnection.HTTP_UNAUTHORIZED, errorMsg, locale);
			throw new AuthVerificationException(response);
		}
	}

	protected String getApiName(){
		// not set yet
		if (apiName.equals("")) {
			setApiName();
		}
		return apiName;
	}
	
	private void setApiName() {
		apiName = servletRequest.getMethod()+" "+servletRequest.getRequestURI();
	}

	/**
	 * Method to get AuthID from the Authorization header of REST request.
	 * null AuthId is valid.
	 */
	protected String getUserAuthId() {

		debug.entry("server",CLASS_NAME, "getUserAuthId");
		String auth = null;
		String authHeaderContent = null;
		try {

			// A missing header leaves auth null, so substring throws NullPointerException, which
			// is caught. The method then returns null, and verifyUserAuthentication treats that as
			// unauthenticated.
			auth  = httpHeaders.getRequestHeaders().getFirst("Authorization");
			// the AuthId starts at offset 20 of the header value
			authHeaderContent = auth.substring(20);
		} catch (NullPointerException npe) {

			debug.trace("server",CLASS_NAME, "getUserAuthId", "Invalid AuthId provided in the header.");

		} catch (StringIndexOutOfBoundsException sioobe) {

			debug.trace("server",CLASS_NAME, "getUserAuthId", "Invalid AuthId provided in the header.");

		}

		debug.exit("server",CLASS_NAME, "getUserAuthId");
		return authHeaderContent;
	}

	/**
	 * Method to obtain the preferred language from the Accept-Language header of REST
	 * request.
	 * Supported languages are English, German, Spanish, French, Italian, Japanese,
	 * Korean, Chinese (Taiwan) and Chinese (China).
	 * 
	 * If nothing is provided, or the first language in Accept-Language is not 
	 * supported, English will be used.
	 * @return A Locale.
	 */
	protected Locale getLocale() {
		debug.entry("server",CLASS_NAME, "getLocale");
		Locale locale = null;
		List<Locale> languages;
		try {
			// obtain preferred language from Accept-Language in header
			languages = httpHeaders.getAcceptableLanguages();
			if (languages.size() > 0) {
				// obtain the first language, with the highest weight
				Locale tmpLocale = languages.get(0);
				Locale es = new Locale("es");
				// Locale.equals compares language and country. Only the first entry is checked, so
				// a tag such as "de-DE" does not match Locale.GERMAN and falls back to English.
				if (tmpLocale.equals(Locale.GERMAN) || tmpLocale.equals(Locale.FRENCH)
						|| tmpLocale.equals(Locale.ITALIAN) || tmpLocale.equals(Locale.JAPANESE)
						|| tmpLocale.equals(Locale.KOREAN) || tmpLocale.equals(Locale.TAIWAN)
						|| tmpLocale.equals(Locale.CHINA) || tmpLocale.equals(Locale.ENGLISH) 
						|| tmpLocale.equals(es)) {
					locale = tmpLocale;
				} 

			}
		} catch (NullPointerException npe) {
			debug.trace("server",CLASS_NAME, "getLocale", "Invalid language provided in the header.");
		}
		// English is also the result when the header is absent or has no entries.
		if (locale == null) {
			return Locale.ENGLISH; 
		}

		debug.exit("server",CLASS_NAME, "getLocale");
		return locale;
	}

	/**
	 * GEt the query parameters part of the URI this servlet has responded to
	 */
	protected String getURIQueryString()
	{
		if(servletRequest.getRequestURI()!=null)
			return servletRequest.getQueryString();
		else
			return "?:";
	}

	protected void validateGroupNameSlash(String inputValue) throws KLMException{
		if (inputValue.indexOf("\\") != -1) {
			throw new KLMException("CTGKM0704E");
		}
	}

	/**
	 * Treats a value as empty when, after trimming, it is blank or is a pair of matching quotes
	 * around blank text. For example, "\" \"" and "''" are empty, but a lone "\"" is not.
	 */
	protected boolean isEmptyOrNull(String value)
	{
		boolean isEmptyOrNull = false;

		if(value == null)
			isEmptyOrNull = true;

		else
		{
			value = value.trim();
			int length = value.length();
			if(length == 0)
				isEmptyOrNull = true;

			else if (length >= 2) {
				char first = value.charAt(0);
				if (first == '"' || first == '\'') {
					// strip off quotes
					if (value.charAt(length-1)==first) {
						value = value.substring(1, length-1);
						value = value.trim();
						if(value.length() == 0)
							isEmptyOrNull = true;            		
					}
				}
			}
		}
		return isEmptyOrNull;
	}

	/**
	 * Returns a trimmed value, or null when the key is absent. For any other source type it
	 * returns "".
	 */
	protected String getParameterString(Object parameterObj, String name){
		String stringValue = "";

		if (parameterObj instanceof JSONObject){
			JSONObject json = (JSONObject)parameterObj;
			stringValue = (String)json.get(name);
		}
		else if (parameterObj instanceof HttpServletRequest){
			HttpServletRequest request = (HttpServletRequest)parameterObj;
			stringValue = request.getParameter(name);
		}

		// trim the parameter string
		if (stringValue != null){
			stringValue= stringValue.trim();
		}

		return stringValue;
	}
	
	/*
	 * get the original string of the parameter without trim()
	 */
	protected String getOrigParameterString(Object parameterObj, String name) {
			return getParameterValue(parameterObj, name) ;
	}

	/*
	 * get the original input for a parameter and check no blank string
	 */
	protected String getOrigParameterStringNonBlank(Object parameterObj, String name) throws KLMException {
		// The value is not trimmed, so surrounding spaces are kept. A blank value is still
		// rejected.
		String value = getParameterValue(parameterObj, name);
		this.checkBlankInput(value, name);
		return value;
	}

	protected String getParameterStringNonBlank(Object parameterObj, String name) throws KLMException{
		String stringValue = getParameterValue(parameterObj, name);
		if (stringValue != null){
			stringValue= stringValue.trim();
		}
		// A null value passes here, so an absent parameter yields null.
		this.checkBlankInput(stringValue, name);
		return stringValue;
	}

	/**
	 * Absent gives missing-parameter error CTGKM0631E, and blank gives CTGKM0550E. Otherwise the
	 * value is returned trimmed.
	 */
	protected String getParameterStringRequiredNonBlank(Object parameterObj, String name) throws KLMException{
		String stringValue = getParameterValue(parameterObj, name);

		if (stringValue == null)
			throw new KLMException(EXCPT_MISSING_REQUIRED_PARAM, new Object[]{name});

		// trim the parameter string
		stringValue= stringValue.trim();
		this.checkBlankInput(stringValue, name);
		return stringValue;
	}
	
	/*
	 * get the original input for a parameter and ensure it's non-blank required
	 */
	protected String getOrigParameterStringRequiredNonBlank(Object parameterObj, String name) throws KLMException {
		String value = this.getParameterValue(parameterObj, name);
		// The value is returned exactly as sent, including surrounding whitespace.
		if (value == null) {
			throw new KLMException(EXCPT_MISSING_REQUIRED_PARAM,
					new Object[]{name});
		}
		this.checkBlankInput(value, name);
		return value;
	}

	/**
	 * Converts a string
	 * 			key1 value1, key2 value2, key3 value3 ...
	 * into properties
	 * 			key1=value1 key2=value2 key3=value3
	 * 
	 * If the parameter is missing, generates an empty list.
	 * 
	 * Note that the entries are comma separated and key and value are separated 
	 * by white space. The white space around the commas will be ignored. Entries
	 * without a value are skipped.
	 */
	protected Properties getParameterProperties(Object parameterObj, String name) {
		// Worked example: "a 1, b 2 ,c" gives a=1 and b=2. The entry "c" has no value, so it is
		// skipped. Tokens after the second are ignored, and a repeated key keeps its last value.
		final String methodName = "getParameterProperties";
		debug.entry("server",CLASS_NAME, methodName);
		String paramValue = null;
		if (parameterObj instanceof HttpServletRequest){
			paramValue = ((HttpServletRequest)parameterObj).getParameter(name);
		}
		else if (parameterObj instanceof JSONObject){
			paramValue = (String) ((JSONObject) parameterObj).get(name);
		}
		
		// Create the empty list of properties
		Properties properties = new Properties();		
		if (paramValue != null){
			// Split the value into "key value" entries
			String[] keysAndValuesList = paramValue.trim().split(",");
			for (int kv=0; kv < keysAndValuesList.length; kv++){
				// The split is on single whitespace characters, so two spaces between key and
				// value produce an empty second token, and the value stored is "".
				String[] keyAndValue = keysAndValuesList[kv].trim().split("\\s");
				if (keyAndValue.length > 1)
					properties.put(keyAndValue[0], keyAndValue[1]);
				//key value pair may not exist here
			}
		}
		debug.exit("server",CLASS_NAME, methodName);
		 return properties;
	}
	
	/*
	 * check the API's parameter value. This is common code that only reads the source
	 * of the parameter from JSON or from an HTTP Servlet Request. Anything else will 
	 * return an empty string.
	 */
	protected String getParameterValue(Object parameterObj, String name) {
		// Defaults to "" only for unrecognised source types. A JSON key that is absent, or a
		// request parameter that is absent, gives null.
		String paramValue = "";

		if (parameterObj instanceof JSONObject) {
			paramValue= (String)((JSONObject) parameterObj).get(name);
		} else if (parameterObj instanceof HttpServletRequest){
			paramValue= ((HttpServletRequest)parameterObj).getParameter(name);
		}
		return paramValue;
	}

	/*
	 * check for blank String for a parameter.
	 * @id - ID or name of the parameter
	 */
	protected void checkBlankInput ( String value, String id) throws KLMException {
		// Null counts as not provided rather than blank, so callers decide separately whether
		// absence is allowed.
		if (value != null && isEmptyOrNull(value)) {
			throw new KLMException("CTGKM0550E", 
					new Object[]{id});
		}
	}

	/**
	 * Returns the canonical stored name for built-in types. For TS3592 and DS8K it returns the
	 * family name instead of the type name. Null input returns null.
	 */
	protected String validateCertDeviceName(String deviceTypeName) throws KLMException {

		if (deviceTypeName == null)
			return null;
		else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SSL.getDeviceTypeName()) ||
				deviceTypeName.equalsIgnoreCase("SSL SERVER"))
			return KLMDeviceType.DefaultDeviceType.SSL.getDeviceTypeName();
		else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName()))
			return KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName();
		else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName()))
			return KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName();
		else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName()))
			return KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName();
		else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName()))
			return KLMDeviceType.BaseDeviceFamily.TS3592.getFamilyName();
		else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName()))
			return KLMDeviceType.BaseDeviceFamily.DS8K.getFamilyName();			
		
		else if ((deviceTypeName.equalsIgnoreCase("DS8K") || deviceTypeName.equalsIgnoreCase("DS8000"))
				&& KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName().equals("DS8000")) {
			
			// DS8K and DS8000 are synonyms when the DS8K device type is named DS8000
			return KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName();
			
		}
		else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName()))
			return KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName();
		else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.ManyDevicesToManyKeys.getDeviceTypeName()))
			return KLMDeviceType.DefaultDeviceType.ManyDevicesToManyKeys.getDeviceTypeName();
		else {
			// A name that is not built in must exist as a device type in the TS3592, DS8K or
			// GENERIC family. An unknown name gives CTGKM0830E, and any other family gives
			// CTGKM1147E.
			KLMDeviceType deviceType = ServiceFactory.getDeviceService().lookupDeviceType(userSession, deviceTypeName);
			if (deviceType == null)
				throw new KLMException("CTGKM0830E", new Object[] {deviceTypeName});
			else {
				int baseDeviceFamily = deviceType.getBaseDeviceFamily();
				if (baseDeviceFamily == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal() || 
						baseDeviceFamily == KLMDeviceType.BaseDeviceFamily.DS8K.ordinal() || 
						baseDeviceFamily == KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal())
				return deviceTypeName;

			}
			throw new KLMException("CTGKM1147E", new Object[] {deviceTypeName});
		}
	}

	/*
	 * return requested message from resource with argument provided.
	 * 
	 * If the error message id missing, just return the id and the argument to 
	 * the caller for additional handling.
	 * 
	 * 
	 * @param msgid
	 * @param arg - can be null
	 * 
	 * @return the associated error message
	 * 
	 */
	protected String getMessage (String msgid, Object[] arg) {
		// When the id has no entry, the id and its arguments are returned. For example, with
		// arguments "x" and "y", the result is "CTGKM0630E [x, y]".
		try {
			return resource.getFormattedString(msgid, arg);
		} 
		catch (MissingResourceException mre) {
			// id is missing from property file. Just return the id to the caller
			// and the arguments if there are some
			String message = msgid + ((arg==null || arg.length==0)  ? "" 
					: " " + Arrays.toString(arg));
			return message;       				
		}
	}

	/*
	 * return a formatted date string 
	 */
	protected String getDateTimeValue( Date dt)	{
		// Returns the literal text "null" for a null date, not a null reference.
		if( dt == null)
			return "null";
		else {
			DateFormat sdf;
			sdf = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
			return sdf.format(dt);
		}
	}

	protected String getDateValue( Date dt)	{
		if( dt == null)
			return "null";
		else {
			DateFormat sdf;
			// Date in SHORT style with time in FULL style, using the default locale rather than
			// the request locale.
			sdf = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.FULL);
			return sdf.format(dt);
		}
	}	
	
	/**
	 * Rejects the first supplied name that is not in the allowed list. Source types other than a
	 * servlet request or JSONObject supply no names and always pass.
	 */
	protected void validateRequestParameterNames(Object httpRequest, ArrayList<String> existingParamNames) throws KLMException
	{
		ArrayList<String> givenParamNames = new ArrayList<String>();
		if(httpRequest instanceof HttpServletRequest)
		{
			Enumeration<String> parametrNames = (Enumeration<String>)((HttpServletRequest)httpRequest).getParameterNames();
			while(parametrNames.hasMoreElements())
			{
				givenParamNames.add(parametrNames.nextElement());
			}

		}
		else if(httpRequest instanceof JSONObject)
		{
			Set<String> keys = ((JSONObject)httpRequest).keySet();
			for(String key : keys)
			{
				givenParamNames.add(key);
			}
		}

		for(String parameterName : givenParamNames)
		{
			if(!existingParamNames.contains(parameterName))
			{
				throw new KLMException(EXCPT_INVALID_PARAM_VALUE, new Object[]{parameterName, "Invalid name "});
			}
		}
	}
	/**
	 * This method validates the keys passed in a properties entity 
	 * against a list of valid keys.
	 * 
	 * If any of the keys are not valid, or a required key is missing or empty,
	 * this method will throw an exception.
	 * 
	 * @param properties - properties object, can be null
	 * @param validatePropKeys - valid property keys and whether they are required
	 * @param objectName - object name for the error message
	 * @throws KLMException 
	 */
	protected void validatePropertyNames ( Properties properties,
			Map<String, Boolean> validatePropKeys, String objectName)
	throws KLMException {

		// Unknown keys are checked first. The error lists every valid key so the caller can see
		// the allowed set.
		if (properties != null){
			Set<Object> usedKeys = properties.keySet();
			for (Object key : usedKeys){
				if( !validatePropKeys.containsKey(key)) {
					throw new KLMException(EXCPT_INVALID_PROPERTY_PARAM, 
							new Object[] {objectName, key, validatePropKeys.keySet()});
				}
			}
			
		}
		// Now, also check if any of the required entries are missing
		Set<String> requiredKeys = validatePropKeys.keySet();
		// With null properties, every key marked required is reported as missing.
		for (String key : requiredKeys){
			if (validatePropKeys.get(key).booleanValue()){
				// This property is required - must not be null
				if (Utils.isEmptyOrNull(properties == null ? null : properties.getProperty(key))){
					// Error
					throw new KLMException(EXCPT_MISSING_REQUIRED_PROPERTY_PARAM, new Object[] {objectName, key});
				}
			}
		}
	}

	protected int getParameterIntRequired(Object request, String name) 
		throws KLMException {
		
		// A missing or blank parameter fails before parsing is attempted. Because the value is
		// trimmed, " 12 " parses as 12.
		String numString = this.getParameterStringRequiredNonBlank(request, name);
		
		try {
			return Integer.parseInt(numString);
		} catch (NumberFormatException e){
			throw new KLMException(EXCPT_INVALID_PARAM_VALUE, 
					new Object[] {name, "Value must be a number"});
		}
	}

	protected Integer getParameterInt(Object request, String name) 
			throws KLMException {
			
			// Absent gives null. Present but non-numeric, for example "12a", gives CTGKM0630E. The
			// value is trimmed before parsing.
			String numString = this.getParameterString(request, name);
			Integer intValue = null;
			if (numString != null){
				try {
					intValue = Integer.parseInt(numString);
					intValue = new Integer(intValue);
				} catch (NumberFormatException e){
					throw new KLMException(EXCPT_INVALID_PARAM_VALUE, 
						new Object[] {name, "Value must be a number"});
				}
			}
			return intValue;
		}

	protected Integer getParameterIntPositiveNonZero(Object request, String name) 
			throws KLMException {
			
			Integer numValue = this.getParameterInt(request, name);
			// Absence is allowed, giving null. Only zero and negative values are rejected.
			if ((numValue!= null) && (numValue.intValue() <= 0)){
				throw new KLMException(EXCPT_INVALID_PARAM_VALUE, 
					new Object[] {name, "Value must be a positive, non-zero number"});
			}	
			return numValue;
	}

	/**
	 * Offset and count must be given together or both omitted. Only the upper limit on count is
	 * checked here.
	 */
	protected void validatePaginationParameters(Integer offset, Integer count) throws KLMException {
		if ((offset == null) && (count != null)){
			throw new KLMException(EXCPT_MISSING_REQUIRED_PARAM,
					new Object[] {"offset"});
		}
		if ((offset != null) && (count == null)){
			throw new KLMException(EXCPT_MISSING_REQUIRED_PARAM,
					new Object[] {"count"});
		}
		// check that count is not larger than 3000
		if((count!= null) && (count > 3000)){
			throw new KLMException(EXCPT_INVALID_PARAM_VALUE, 
					new Object[] {"count", "Value must be <= 3000"});			
		}
	}
	
	/**
	 * 'y' and 'Y' give true. 'n', 'N' or an absent value, which getParameterChar reports as char
	 * 0, give false. Any other first character is rejected.
	 */
	protected boolean getBooleanCharParameter(Object parameterObj, String name) 
		throws KLMException {
		
			char parameterChar = this.getParameterChar(parameterObj, name);
		boolean value = false;
		switch (Character.toLowerCase(parameterChar)) {
		case 'y':
			value = true;
			break;
		case 'n':
		case 0:
			value = false;
			break;
		default:
			throw new KLMException(EXCPT_INVALID_PARAM_VALUE, 
					new Object[] {name, parameterChar});
		}
		return value;
	}

	/**
	 * Only the first character of the value is used, so "yes" reads as 'y'. Returns char 0 when
	 * the value is absent or the source type is not recognised.
	 */
	protected char getParameterChar(Object parameterObj, String name) 
		throws KLMException {

		String charParam = null;

		if (parameterObj instanceof JSONObject){
			JSONObject json = (JSONObject)parameterObj;
			charParam = (String) json.get(name);
			if ("".equals(charParam))
				throw new KLMException(EXCPT_INVALID_PARAM_VALUE, new Object[] {name, charParam});
			if (charParam != null){
				Character myChar = new Character(charParam.charAt(0));
				return myChar == null ? 0 : myChar.charValue();
			}
		}
		else if (parameterObj instanceof HttpServletRequest){
			HttpServletRequest request = (HttpServletRequest)parameterObj;
			// From a servlet request the value is taken from the request attributes, not the
			// request parameters.
			charParam = (String) request.getAttribute(name);
			if ("".equals(charParam))
				throw new KLMException(EXCPT_INVALID_PARAM_VALUE, new Object[] {name, charParam});
			if (charParam != null){
				Character myChar = new Character(charParam.charAt(0));
				return myChar == null ? 0 : myChar.charValue();
			}
		}
		
		return 0;
	}

	/**
	 * Accepts only built-in types and returns their family name. Unlike validateDeviceGroupName,
	 * there is no lookup of user-defined types, so any other name gives CTGKM1135E.
	 */
	protected String validateFamilyDeviceGroupName(String deviceGroupName) throws KLMException {

		if (deviceGroupName == null)
			return null;
		else if (deviceGroupName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName()))
			return KLMDeviceType.BaseDeviceFamily.DS5K.getFamilyName();
		else if (deviceGroupName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName()))
			return KLMDeviceType.BaseDeviceFamily.DS8K.getFamilyName();				
		else if ((deviceGroupName.equalsIgnoreCase("DS8K") || deviceGroupName.equalsIgnoreCase("DS8000"))
				&& KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName().equals("DS8000")) {
			
			// DS8K and DS8000 are synonyms when the DS8K device type is named DS8000
			return KLMDeviceType.BaseDeviceFamily.DS8K.getFamilyName();
		}
		else if (deviceGroupName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName()))
			return KLMDeviceType.BaseDeviceFamily.TS3592.getFamilyName();
		else if(deviceGroupName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName()))
			return KLMDeviceType.BaseDeviceFamily.GENERIC.getFamilyName();
		else if(deviceGroupName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName())){
			return KLMDeviceType.BaseDeviceFamily.LTO.getFamilyName();
		}
		else if(deviceGroupName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.ManyDevicesToManyKeys.getDeviceTypeName()))
			return KLMDeviceType.BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.getFamilyName();
		else
			throw new KLMException("CTGKM1135E", 
					new Object[] {deviceGroupName});
	}

	
	/**
	 * Returns the family ordinal. The input must not be null, because equalsIgnoreCase is called
	 * on it.
	 */
	protected int getBaseFamily(String inputDeviceType) throws KLMException {

		if (inputDeviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName()))
			return KLMDeviceType.BaseDeviceFamily.DS5K.ordinal();
		else if(inputDeviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName()))
			return KLMDeviceType.BaseDeviceFamily.DS8K.ordinal();
		else if (inputDeviceType.equalsIgnoreCase("DS8K")
				&& KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName().equals("DS8000")) {
			
			// DS8K is a synonym when the DS8K device type is named DS8000
			return KLMDeviceType.BaseDeviceFamily.DS8K.ordinal();
		}
		else if(inputDeviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName()))
			return KLMDeviceType.BaseDeviceFamily.TS3592.ordinal();
		else if(inputDeviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName()))
			return KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal();
		else if(inputDeviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName())){
			return KLMDeviceType.BaseDeviceFamily.LTO.ordinal();
		}
		else {
			// User-defined types report the base family stored with the type.
			KLMDeviceType deviceType = ServiceFactory.getDeviceService().lookupDeviceType(userSession, inputDeviceType);
			if (deviceType == null)
				throw new KLMException( "CTGKM1135E", 
						new Object[] {inputDeviceType});
			else {
				return deviceType.getBaseDeviceFamily();
			}
		}

	}


	/**
	 * Built-in names map to their family name. A user-defined type is returned under its own name
	 * if it exists and its base family is not 0. Otherwise the result is CTGKM0830E.
	 */
	protected String validateDeviceGroupName(String deviceGroupName) throws KLMException {

		if (deviceGroupName == null)
			return null;
		else if (deviceGroupName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName()))
			return KLMDeviceType.BaseDeviceFamily.DS5K.getFamilyName();
		else if (deviceGroupName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName()))
			return KLMDeviceType.BaseDeviceFamily.DS8K.getFamilyName();			
		
		else if ((deviceGroupName.equalsIgnoreCase("DS8K") || deviceGroupName.equalsIgnoreCase("DS8000"))
				&& KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName().equals("DS8000")) {
			
			// DS8K and DS8000 are synonyms when the DS8K device type is named DS8000
			return KLMDeviceType.BaseDeviceFamily.DS8K.getFamilyName();
		}
		else if (deviceGroupName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName()))
			return KLMDeviceType.BaseDeviceFamily.TS3592.getFamilyName();
		else if(deviceGroupName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName()))
			return KLMDeviceType.BaseDeviceFamily.GENERIC.getFamilyName();
		else if(deviceGroupName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName())){
			return KLMDeviceType.BaseDeviceFamily.LTO.getFamilyName();
		}
		else if(deviceGroupName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.ManyDevicesToManyKeys.getDeviceTypeName()))
			return KLMDeviceType.BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.getFamilyName();
		else {
			KLMDeviceType deviceType = ServiceFactory.getDeviceService().lookupDeviceType(userSession, deviceGroupName);
			if (deviceType == null)
				throw new KLMException( "CTGKM0830E", 
						new Object[] {deviceGroupName});
			else {
				if (deviceType.getBaseDeviceFamily() == 0)
					throw new KLMException( "CTGKM0830E", 
							new Object[] {deviceGroupName});
				return deviceGroupName;
			}
		}

	}


	protected boolean checkValidationErrorCodes(String code, ArrayList listErrorCodes) {

		boolean containsErrorCode = false;
		if (listErrorCodes.contains(code)) {
			containsErrorCode = true;
		}
		return containsErrorCode;
	}
	
	/**
	 * Checks shape by dash position only: the first '-' must be at index 4 and the last at index
	 * 7. The parts are then joined and parsed strictly as yyyyMMdd.
	 */
	protected Date getRolloverDate(String inputDate) throws KLMException{
    	
    	//Check if the date is in the 'yyyy-MM-dd' format
		if((inputDate.indexOf("-") == 4) && (inputDate.lastIndexOf("-") == 7)){
			
			String YYYY = inputDate.substring(0, 4);
    		String MM 	= inputDate.substring(5, 7);
    		String DD	= inputDate.substring(8);
    		
    		String newDate = YYYY+MM+DD;
    		
    		//Parse the date to verify if the day, month & year is valid
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			// With non-lenient parsing, an out-of-range month or day is rejected instead of
			// rolling over into the next month.
			sdf.setLenient(false);
			
			Date convertedDate=null;
			try {
				convertedDate = sdf.parse(newDate);
			} catch (ParseException e) {
				throw new KLMException(EXCPT_INVALID_DATE, 
						new Object[]{inputDate});
			}
	    return convertedDate;
		}
		
    	// Reached whenever the dash positions do not match, for example "2024/01/01" or "24-1-1".
    	throw new KLMException(EXCPT_INVALID_DATE_FORMAT, 
								new Object[]{"yyyy-MM-dd", inputDate});
	}
	
}
