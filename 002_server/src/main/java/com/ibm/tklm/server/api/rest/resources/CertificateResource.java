/*
 * Serves the v1/certificates REST endpoints that list, create, delete, export, import and update
 * certificates, and writes certificate signing requests to files. Each HTTP-annotated method first
 * calls verifyUserAuthentication and returns the exception's own response on failure. Except for
 * delete, each then checks the request's parameter names against one of the static allow-lists and
 * parses and validates the values. Only after that does it call the CertificateOperationService
 * that the constructor gets from ServiceFactory. Parameter errors usually become HTTP 400 and
 * service errors usually HTTP 500. Listed certificates become ordered JSON objects keyed by
 * localized labels held in a static map that every constructor call refills.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.misc.BASE64Encoder;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.common.vobjects.kmip.KMIPAttributeSyntax;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject;
import com.ibm.tklm.server.api.CertificateOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * This class handles the REST API operation for Certificate Resources.
 * 
 */
@Path("v1/certificates")
public class CertificateResource extends APIResource
{
    //
    //
    // constants
    //
    //
    private final String CLASS_NAME = this.getClass().getCanonicalName();

    /**
     * Set by createCertificate to the request body it received; it lives on the instance, so its
     * value is whatever the latest create call on this instance passed in.
     */
    OrderedJSONObject certObject;    
	
	OrderedJSONObject error;

    
    /**
     * Assigned once in the constructor from ServiceFactory; every create, search, destroy, export,
     * import and update in this class goes through it.
     */
    private  CertificateOperationService service;

    // constants
    private final static int MAX_ALIAS_LENGTH = 256;

    /**
     * Keys for the output fields of a listed certificate. The constructor maps each key that
     * buildResponseObject uses to localized text, and buildJSONOutputObjectField uses that text as
     * the JSON field name.
     */
    private enum Labels {
        UUID, ALIASES, KEYSTORE_NAME, KEYSTORE_UUID, TARGET_UUID, SERIAL_NUMBER,
        DESCRIPTION, KEY_GROUP_IDS, HASH_VALUE, TRUSTED, HASPRIVATEKEY,
        USAGE, CREATION_DATE, SUBJECT_NAME, EXPIRATION_DATE, OWNER, STATE,
        COMPROMISE_DATE, DESTROY_DATE, ARCHIVE_TIME, ACTIVATION_DATE, ISSUERNAME,
        CRYPTOGRAPHIC_ALGORITHM, CRYPTOGRAPHIC_LENGTH, OPERATION_POLICY_NAME, CRYPTOGRAPHIC_USAGE_MASK,
        USAGE_LIMITS, PROCESS_START_DATE, PROTECT_STOP_DATE, CONTACT_INFORMATION,
        NAME, CRYPTOGRAPHIC_PARAMS, OBJECT_GROUP, APP_SPECIFIC_INFO, CUSTOM_ATTRIBUTES,
        LAST_CHANGED_DATE,  CERTIFICATE_TYPE , CERTIFICATE_SUBJECT_ALTERNATE_NAME, REVOCATION_REASON,
        LINK, DIGEST, TYPE, COMPROMISE_OCCURRENCE_DATE, LEASE_TIME, DIGITAL_SIGNATURE_ALGORITHM,
        CERTIFICATE_LENGTH}  
       
    /**
     * Static, so all instances share it. Each construction puts every entry again with the text
     * its own getMessage returns, and readers see the latest values. The synchronized wrapper
     * makes each single put or get atomic.
     */
    private static final Map<Labels, String> labels = Collections.synchronizedMap(new HashMap<Labels, String>());
    /**
     * Property names accepted inside the GET "attributes" parameter; validatePropertyNames checks
     * the parsed properties against these keys.
     */
    private static final Map<String, Boolean> getListValidAttributes = new HashMap<String, Boolean>();
    
	// exceptions
    private static final String EXCPT_INVALID_COMPROMISE_VALUE= "CTGKM0750E"; 

	//messages
    private static final String MSG_UPDATED= "CTGKM0508I";
    /**
     * Reported with result code "1" by updateCertificates when a request leads to no change.
     */
    private static final String MSG_NO_UPDATE = "CTGKM0509I";
    
    
    //exceptions
    private final static String EXCPT_FILE_ALREADY_EXISTS = "CTGKM0640E";
    /**
     * Raised by createOutputFile when the empty file cannot be created and by writeBase64File when
     * writing fails; its arguments are the path and the IO error text.
     */
    private final static String EXCPT_FILE_WRITE_ERROR = "CTGKM0641E";


    static {
        // Only state and trusted may be used to filter the list; getCertList reads exactly these
        // two properties.
        getListValidAttributes.put("state", false);
        getListValidAttributes.put("trusted", false);
    }
	/**
	 * Query parameter names accepted by getCertList; validateRequestParameterNames is given this
	 * list before any value is read.
	 */
	private static final ArrayList<String> getListValidParamNames;
	static {
	    getListValidParamNames = new ArrayList<String>();  
        getListValidParamNames.add("alias");
        getListValidParamNames.add("uuid");
        getListValidParamNames.add("usage");
        getListValidParamNames.add("attributes");
        getListValidParamNames.add("offset");
        getListValidParamNames.add("count");
    }

    /**
     * Body field names accepted for a self-signed create. createCertificate applies this list only
     * after the certreq branch has returned, so a certreq body is never checked against it.
     */
    private static final ArrayList<String> createCertValidParamNames;
    static {
        createCertValidParamNames = new ArrayList<String>();
        createCertValidParamNames.add("type");
        createCertValidParamNames.add("alias");
        createCertValidParamNames.add("cn");
        createCertValidParamNames.add("usage");
        createCertValidParamNames.add("validity");
        createCertValidParamNames.add("ou");
        createCertValidParamNames.add("o");
        createCertValidParamNames.add("locality");
        createCertValidParamNames.add("state");
        createCertValidParamNames.add("zipcode");
        createCertValidParamNames.add("country");
        createCertValidParamNames.add("algorithm");
    }

    /**
     * Body field names accepted when type is certreq. This list adds fileName, which
     * generateCertificateRequest requires, and leaves out zipcode.
     */
    private static final ArrayList<String> CertGenReqValidParamNames;
    static {
        CertGenReqValidParamNames = new ArrayList<String>();
        CertGenReqValidParamNames.add("type");
        CertGenReqValidParamNames.add("alias");
        CertGenReqValidParamNames.add("cn");
        CertGenReqValidParamNames.add("usage");
        CertGenReqValidParamNames.add("validity");
        CertGenReqValidParamNames.add("ou");
        CertGenReqValidParamNames.add("o");
        CertGenReqValidParamNames.add("locality");
        CertGenReqValidParamNames.add("state");
        CertGenReqValidParamNames.add("country");
        CertGenReqValidParamNames.add("algorithm");
        CertGenReqValidParamNames.add("fileName");
    }

    /**
     * Body fields for export: uuid and fileName are required and format is optional.
     */
    private static final ArrayList<String> ExportValidParamNames;
    static {
	    ExportValidParamNames = new ArrayList<String>();  
        ExportValidParamNames.add("uuid");
        ExportValidParamNames.add("fileName");
        ExportValidParamNames.add("format");
    }

    /**
     * Body fields for import; format falls back to Base64 when it is absent.
     */
    private static final ArrayList<String> ImportValidParamNames;
    static {
	    ImportValidParamNames = new ArrayList<String>();  
        ImportValidParamNames.add("alias");
        ImportValidParamNames.add("fileName");
        ImportValidParamNames.add("format");
        ImportValidParamNames.add("usage");
    }
    
    /**
     * Body fields for update: uuid is required, and attributes and usage are optional.
     */
    private static final ArrayList<String> UpdateValidParamNames;
    static {
	    UpdateValidParamNames = new ArrayList<String>();  
	UpdateValidParamNames.add("attributes");
        UpdateValidParamNames.add("usage");
	UpdateValidParamNames.add("uuid");
    }
    /**
     * Property names allowed inside the update "attributes" parameter.
     */
    private static final Map<String, Boolean> validUpdateAttributes = new HashMap<String, Boolean>(4);
    
    static {
        // updateCertificates reads these three names and puts "trusted" into the map again on
        // every call.
        validUpdateAttributes.put("compromised", false);
        validUpdateAttributes.put("information", false);
        validUpdateAttributes.put("trusted", false);
    }

    //Constructor
    public CertificateResource(@Context HttpHeaders headers, @Context ServletContext context, @Context HttpServletRequest request) throws KLMException {
        // The base class is built first, because getMessage and the later lookups depend on what
        // it sets up.
        super(headers, context, request);
        // Each label is the localized text for a message ID, and it becomes the JSON field name in
        // list output.
        labels.put(Labels.UUID, getMessage("CTGKM0662I", null));
        labels.put(Labels.ALIASES, getMessage("CTGKM0733I", null));
        labels.put(Labels.DESCRIPTION, getMessage("CTGKM0665I", null));
        labels.put(Labels.ISSUERNAME, getMessage("CTGKM0666I", null));
        labels.put(Labels.KEYSTORE_NAME, getMessage("CTGKM0734I", null));
        labels.put(Labels.KEYSTORE_UUID, getMessage("CTGKM0735I", null));
        labels.put(Labels.OWNER, getMessage("CTGKM0669I", null));
        labels.put(Labels.STATE, getMessage("CTGKM0670I", null));
        labels.put(Labels.SUBJECT_NAME, getMessage("CTGKM0671I", null));
        labels.put(Labels.TARGET_UUID, getMessage("CTGKM0672I", null));
        labels.put(Labels.ACTIVATION_DATE, getMessage("CTGKM0673I", null));
        labels.put(Labels.ARCHIVE_TIME, getMessage("CTGKM0674I", null));
        labels.put(Labels.COMPROMISE_DATE, getMessage("CTGKM0675I", null));
        labels.put(Labels.CREATION_DATE, getMessage("CTGKM0676I", null));
        labels.put(Labels.DESTROY_DATE, getMessage("CTGKM0677I", null));
        labels.put(Labels.EXPIRATION_DATE, getMessage("CTGKM0678I", null));
        labels.put(Labels.SERIAL_NUMBER, getMessage("CTGKM0680I", null));
        labels.put(Labels.KEY_GROUP_IDS, getMessage("CTGKM0681I", null));
        labels.put(Labels.HASH_VALUE, getMessage("CTGKM0682I", null));
        labels.put(Labels.TRUSTED, getMessage("CTGKM0683I", null));
        labels.put(Labels.HASPRIVATEKEY, getMessage("CTGKM0684I", null));
        labels.put(Labels.USAGE, getMessage("CTGKM0927I", null));
      
        // extended
        labels.put(Labels.CERTIFICATE_TYPE, getMessage("CTGKM1629I", null));
        // The extended labels cover the extra attributes that buildResponseObject emits after
        // USAGE.
        labels.put(Labels.CERTIFICATE_SUBJECT_ALTERNATE_NAME, getMessage("CTGKM1630I", null));
        labels.put(Labels.CRYPTOGRAPHIC_ALGORITHM, getMessage("CTGKM1624I", null));
        labels.put(Labels.CRYPTOGRAPHIC_LENGTH, getMessage("CTGKM1601I", null));
        labels.put(Labels.CRYPTOGRAPHIC_USAGE_MASK, getMessage("CTGKM1625I", null));
        labels.put(Labels.OPERATION_POLICY_NAME, getMessage("CTGKM1602I", null));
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
        labels.put(Labels.LAST_CHANGED_DATE, getMessage("CTGKM1617I", null));
        labels.put(Labels.COMPROMISE_OCCURRENCE_DATE, getMessage("CTGKM1619I", null));
        labels.put(Labels.LEASE_TIME, getMessage("CTGKM1621I", null));
        labels.put(Labels.DIGITAL_SIGNATURE_ALGORITHM, getMessage("CTGKM1152I", null));
        labels.put(Labels.CERTIFICATE_LENGTH, getMessage("CTGKM1153I", null));
        // Each new instance fetches the service again from ServiceFactory.
        service = ServiceFactory.getCertOperationService();
    }
    /**
     * Lists certificates. A uuid search comes first, then an alias search, then an attributes-only
     * search, then a search for all certificates; usage narrows each of them to one device type.
     * The uuid and alias searches filter the service results through matchesAttributes. The
     * attributes search sends the criteria to the service instead. The result is a JSON array
     * built by buildResponseObject, or a plain success message with a count of 0 when nothing
     * matches.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)		    
    public Response getCertList() { 
        debug.entry("server", CLASS_NAME, "getCertList");
        try {
            // Authentication comes first, so an unauthenticated caller gets the exception's
            // response before any parameter is looked at.
            verifyUserAuthentication();       
        } catch ( AuthVerificationException ave ) {
            debug.trace("server", CLASS_NAME, "getCertList", "Authentication Failed");
            debug.exit("server", CLASS_NAME, "getCertList");
            return ave.getResponse();
        }
        String alias = null;
        String uuid = null;
        String usage = null;
        String keyStoreName = null;
        int offset = 0;
        int count = 0;
        Properties attributes = null;
        try {
            validateRequestParameterNames(servletRequest, getListValidParamNames);
            alias = getOrigParameterString(servletRequest, "alias");
            uuid = getParameterString(servletRequest, "uuid");
            // usage holds what validateCertDeviceName returns for the raw parameter, and that
            // value is later resolved to a device type id.
            usage = validateCertDeviceName(getParameterString(servletRequest, "usage"));
            // The key store name is fixed and is used only as a criterion in the alias search.
            keyStoreName = "defaultKeyStore"; 
            attributes = getParameterProperties(servletRequest, "attributes");
            validatePropertyNames(attributes, getListValidAttributes, "attributes");
            // offset/count can be null
            Integer offsetInteger = getParameterIntPositiveNonZero(servletRequest, "offset");
            Integer countInteger = getParameterIntPositiveNonZero(servletRequest, "count");
            // Both offset and count are read as positive, non-zero Integers and may each be null.
            validatePaginationParameters(offsetInteger, countInteger);
            // When neither is given, the service is asked for entries from 1 with a count of 2000.
            // The else branch unboxes both values, so it needs both to be non-null when either one
            // is given.
            if (offsetInteger == null && countInteger == null) {
                offset = 1;
                count = 2000;
            } else {
                offset = offsetInteger.intValue();
                count = countInteger.intValue();
            }

        } catch (com.ibm.tklm.common.exception.KLMException e) {
            // Any invalid parameter name, value or pagination value found above becomes HTTP 400.
            return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, Util.errorMessage(e, locale), locale);
        }
        // -1 means no device type filter; the value changes only when a usage was given.
        int usageId = -1;
        boolean hasAlias = !isEmptyOrNull(alias);
        boolean hasUsage = !isEmptyOrNull(usage);
        if (hasUsage) {
            try {
               // Converts the usage name into the device type instance id that the certificate
               // criteria use. A failed lookup gives HTTP 500, not 400.
               usageId = ServiceFactory.getDeviceService().lookupDeviceType(userSession, usage).getInstanceId();
            } catch (KLMException e) {
                return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, Util.errorMessage(e, locale), locale);
            }
        }
        // These locals encode the attribute filter for matchesAttributes: trusted becomes 1 for y,
        // 0 for n and stays -1 when not given; state stays -1 unless a regular state name is
        // parsed.
        boolean hasTrusted = false;
        boolean hasState = false;
        int trusted = -1;
        int state = -1;
        boolean pending = false;
        boolean compromised = false;

        // The values are checked here, before any search, so a bad trusted or state value gives
        // HTTP 400 no matter which search path runs later.
        if (attributes != null && attributes.size() != 0) {
            String stateStr = attributes.getProperty("state");
            String trustedStr = attributes.getProperty("trusted");
            if (!isEmptyOrNull(trustedStr)) {
                hasTrusted = true;
                // The match ignores case, so trusted=Y gives 1 and trusted=n gives 0; a value such
                // as trusted=yes is rejected with CTGKM0630E.
                if (trustedStr.equalsIgnoreCase("y")) {
                    trusted = 1;
                } else if (trustedStr.equalsIgnoreCase("n")) {
                    trusted = 0;
                } else {
                    return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST,
                            Util.errorMessage(new KLMException("CTGKM0630E", new Object[] {"attributes", "trusted=" + trustedStr}), locale), locale);
                }
            }
            if (!isEmptyOrNull(stateStr)) {
                hasState = true;
                // compromised and pending are not looked up through KLMCertificate.getState; each
                // sets its own flag, and matchesAttributes treats them specially.
                if (stateStr.equalsIgnoreCase("compromised")) {
                    compromised = true;
                } else if (stateStr.equalsIgnoreCase("pending")) {
                    pending = true;
                } else {
                    // Any other name is resolved by KLMCertificate.getState, where -1 means the
                    // name is not known.
                    state = KLMCertificate.getState(stateStr);
                    if (state == -1) {
                        return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST,
                                Util.errorMessage(new KLMException("CTGKM0630E", new Object[] {"attributes", "state=" + stateStr}), locale), locale);
                    }
                }
            }
        }


        // certList keeps the raw service result, while list collects the certificates that pass
        // filtering and is what gets returned.
        Collection<KLMCertificate> certList = null;
        Collection<KLMCertificate> list = new ArrayList<KLMCertificate>();
        try {
            // A uuid takes priority, and the alias and attributes then only filter what the uuid
            // search returns.
            if (!isEmptyOrNull(uuid)) { // if uuid is present, look up by uuid
                if (hasUsage) {
                    // search certificate table
                    KLMCertificate certToSearch = new KLMCertificate();
					certToSearch.setUUID(uuid);
                    certToSearch.setDeviceType(usageId);
                    // The search criteria carry the uuid and the device type, and offset and count
                    // go to the service, so paging happens before the alias and attribute filters
                    // below.
                    certList = service.searchCertificatesWithPrivateKey(userSession,certToSearch,offset,count);
					 
                    // A null or empty result leaves list empty, which leads to the zero-count
                    // message.
                    if (certList == null || certList.size() == 0) {
                        // nothing found
                    } else {
                       
						 for (KLMCertificate cert : certList) {
                            // With an alias given, a certificate is kept only if its getAlias
                            // equals the alias, ignoring case.
                            if (!hasAlias || cert.getAlias().equalsIgnoreCase(alias)) { // match also by alias
                                // Kept certificates must also pass the state and trusted filter
                                // parsed above.
                                if (matchesAttributes(cert, hasState, state, pending, compromised, hasTrusted, trusted)) {
                                    list.add(cert);
                                }
                            }
                        }
					}
                } else { // usage is not specified
                    // The same uuid search without a device type criterion, followed by the same
                    // alias and attribute filtering.
                    KLMCertificate certToSearch = new KLMCertificate();
                	certToSearch.setUUID(uuid);
					certList = service.searchCertificatesWithPrivateKey(userSession,certToSearch,offset,count);
					  
					if (certList == null || certList.size() == 0) {
					    // nothing found
					} else {
					   
						 for (KLMCertificate cert : certList) {
					        if (!hasAlias || cert.getAlias().equalsIgnoreCase(alias)) { // match also by alias
					            if (matchesAttributes(cert, hasState, state, pending, compromised, hasTrusted, trusted)) {
					                list.add(cert);
					            }
					        }
					    }
					}
         
                }

            } else if (!isEmptyOrNull(alias)) { // search by alias
                // The alias search sends the alias and the fixed key store name to the service, so
                // only the state and trusted filters are applied afterward.
                KLMCertificate certToSearch = new KLMCertificate();
				certToSearch.setAlias(alias);
				certToSearch.setKeyStoreName(keyStoreName);
				if(hasUsage) // if usage is present, retrieve by alias and usage
					certToSearch.setDeviceType(usageId);
				// The device type criterion is set only when usage was given.
				certList = service.searchCertificatesWithPrivateKey(userSession,certToSearch,offset,count);
				if (certList == null || certList.size() == 0) {
					// nothing found
				} else {
						for (KLMCertificate cert : certList) {
						    if (matchesAttributes(cert, hasState, state, pending, compromised, hasTrusted, trusted)) {
							  list.add(cert);
						   }
					    }
					   }
            } else if (attributes != null && attributes.size() != 0) { // search by attributes

                // With only attributes, the criteria go to the service instead of filtering
                // results here.
                KLMCertificate certToSearch = new KLMCertificate();
                if (hasUsage) {
                    // Retrieve by usage
                    certToSearch.setDeviceType(usageId);
                }

                // -1 is the same value this method uses for trusted not given, and it stays unless
                // trustedStr sets 1 or 0.
                certToSearch.setTrusted(-1);
                
                String stateStr = attributes.getProperty("state");
                String trustedStr = attributes.getProperty("trusted");
                // This is reached with both values blank, for example attributes given as "state="
                // with an empty value. The exception is caught at the end of the try and becomes
                // HTTP 500.
                if (stateStr == null || stateStr.trim().length() == 0) {
                    if (trustedStr == null || trustedStr.trim().length() == 0) {
                        throw new KLMException("CTGKM0630E", new Object[] {"attributes", attributes.toString()});
                    }
                }

                // Values other than y or n were already rejected above, so only those two reach
                // this point.
                if (trustedStr != null && trustedStr.trim().length() != 0) {
                    if (trustedStr.equalsIgnoreCase("y")) {
                        certToSearch.setTrusted(1);
                    } else if (trustedStr.equalsIgnoreCase("n")) {
                        certToSearch.setTrusted(0);
                    }
                }

                if (stateStr != null && stateStr.trim().length() != 0) {
                    // Two searches with the same offset and count are joined, so with the default
                    // count of 2000 the list can hold up to 4000 certificates: compromised ones
                    // followed by destroyed-compromised ones.
                    if (stateStr.equalsIgnoreCase("compromised")) {
                        certToSearch.setState(KeyState.COMPROMISED);                       
						list = service.searchCertificatesWithPrivateKey(userSession,certToSearch,offset,count);
                        certToSearch.setState(KeyState.DESTROYED_COMPROMISED);
                        list.addAll(service.searchCertificatesWithPrivateKey(userSession,certToSearch,offset,count));
                    } else if (stateStr.equalsIgnoreCase("pending")) {
                        // Pending is sent as its own flag on the criteria instead of a state
                        // value.
                        certToSearch.setPending(true);
                        list = service.searchCertificatesWithPrivateKey(userSession,certToSearch,offset,count);
                    } else {
                        // The state name is resolved again, and -1 is rejected as it was in the
                        // earlier check.
                        int stateInt = KLMCertificate.getState(stateStr);
                        if (stateInt == -1) {
                            throw new KLMException("CTGKM0630E", new Object[] {"attributes", "state=" + stateStr});
                        } else if (stateInt != KeyState.UNKNOWN) {
                            certToSearch.setState(stateInt);
                            list = service.searchCertificatesWithPrivateKey(userSession,certToSearch,offset,count);
                        }
                    }
                } else { // no state
                    // Trusted is the only criterion here, besides the device type.
                    list = service.searchCertificatesWithPrivateKey(userSession,certToSearch,offset,count);
                }
            } else { // no alias nor uuid nor attribute was passed to the GET
                // Do a general retrieve

                debug.trace("server", CLASS_NAME, "getCertList", "===empty params===");
                // No uuid, alias or attributes were given: every certificate is fetched, narrowed
                // only by device type when usage was given.
                KLMCertificate certToSearch = new KLMCertificate();
                if (hasUsage) {
                    // search by usage
                    certToSearch.setDeviceType(usageId);
                }
               

                certToSearch.setTrusted(-1);
                // get all the entries from database
				certList = service.searchCertificatesWithPrivateKey(userSession,certToSearch,offset,count);
                // The service result is returned as it is, with no filtering.
                list = certList;
            }
        } catch (com.ibm.tklm.common.exception.KLMException e) {
            // Service failures in any search path become HTTP 500.
            return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, Util.errorMessage(e, locale), locale);
        }
        JSONArray array = new JSONArray();
        // An empty result gives a JSON object with a count message of "0" instead of an empty
        // array.
        if (list.size() == 0) {
            OrderedJSONObject success = new OrderedJSONObject();
            success.put(resource.getString("CTGKM6010I"),getMessage("CTGKM0661I", new Object[] {"0"}));
            return Util.successResponse(success, locale);
        }
        // Certificates are rendered in the order the service or the filtering produced them.
        Iterator<KLMCertificate> certificates = list.iterator();
        while (certificates.hasNext()) {
            KLMCertificate cert = certificates.next();
            array.add(buildResponseObject(cert));
        }

        debug.exit("server", CLASS_NAME, "getCertList");
        return Util.successResponse(array, locale);
    }
	
	
	 /**
	  * Creates a certificate from a JSON body. type certreq is handed to
	  * generateCertificateRequest. The three self-signed spellings go through alias, cn, usage,
	  * algorithm, validity, country, range and DN-length checks, then
	  * service.generateSelfSignedCertificate in defaultKeyStore. Success returns a message naming
	  * the alias and the key store.
	  */
	 @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response createCertificate(OrderedJSONObject obj) {
        debug.entry("server", CLASS_NAME, "createCertificate");
        // The body is kept on the instance field certObject.
        this.certObject = obj;
        OrderedJSONObject response = new OrderedJSONObject();
         try {
            verifyUserAuthentication();       
        } catch ( AuthVerificationException ave ) {
            debug.trace("server", CLASS_NAME, "createCertificate", "Authentication Failed");
            debug.exit("server", CLASS_NAME, "createCertificate");
            return ave.getResponse();
        }
        String type = null;
        String alias = null;
        String cn = null;
        String ou = null;
        String o = null;
        String locality = null;
        String state = null;
        String country = null;
        int validity = 0;
        String keyStoreName = null;
        String usage = null;
        String algorithm = null;
        try {
            // type is read before the allow-list check, because a certreq body has fileName, which
            // createCertValidParamNames does not allow.
            type = getParameterStringRequiredNonBlank(obj, "type");

            // validateType returns null for an accepted type and an error object otherwise.
            OrderedJSONObject errorObject = validateType(type);

            // The condition holds for any non-null errorObject, so any returned error object ends
            // the request with HTTP 400.
            if(errorObject!=null && (errorObject.equals("") || errorObject.isEmpty() || errorObject!=null)) {
                return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, errorObject, locale);
            }
            // This comparison is case-sensitive while validateType ignores case. For example,
            // "CertReq" passes validateType, skips this branch, and is then rejected by
            // validateCertCreateParameters as a type error.
            if (type.equals("certreq")) {
            	// Authentication was checked above; generateCertificateRequest does not check it
            	// itself.
            	return generateCertificateRequest(obj);
            }
        } catch (KLMException e) {      
            return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, Util.errorMessage(e, locale), locale);
        }
        try {        
            // The allow-list is checked only on the self-signed path.
            validateRequestParameterNames(obj, createCertValidParamNames);

	        
            alias = getParameterStringRequiredNonBlank(obj, "alias");
            cn = getParameterStringRequiredNonBlank(obj, "cn");
            usage = getParameterStringRequiredNonBlank(obj, "usage");
            algorithm = getParameterStringRequiredNonBlank(obj,"algorithm");


            // Both tests are case-sensitive. With usage SSLSERVER any algorithm reaches
            // validateAlgorithm, for example ecdsa, which it accepts. With another usage only the
            // exact string RSA passes, so "rsa" is rejected here with HTTP 400.
            if(usage.equals("SSLSERVER") || algorithm.equals("RSA")) {
                    validateAlgorithm(algorithm);
            } else {
                    // The "message" entry of the error object is replaced by an entry under the
                    // localized CTGKM6009I key, with the offending parameter appended. The other
                    // error objects in this class are built the same way.
                    OrderedJSONObject errorObject = Util.errorMessage(new KLMException("CTGKM0525E"), locale);
                    String msg = ", algorithm=" + algorithm;
                    String errorMsg = (String) errorObject.get("message");
                    errorObject.remove("message");
                    errorObject.put(resource.getString("CTGKM6009I"), errorMsg+msg);

                    return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, errorObject, locale);
            }

            // Called only for its checks here; the returned value is not kept.
            validateCertDeviceName(usage);
			// If getParameterIntRequired returns null, validity stays 0, and
			// validateCertCreateParameters later rejects that as outside 1 to 9000.
			Integer iVal =  getParameterIntRequired(obj,"validity");
            if(iVal!=null) validity = iVal.intValue();       
            ou = getParameterString(obj, "ou");
            o = getParameterString(obj, "o");
            locality = getParameterString(obj, "locality");
            state = getParameterString(obj, "state");
            country = getParameterString(obj, "country");

            // Self-signed certificates always go into the fixed key store name.
            keyStoreName = "defaultKeyStore";

            debug.trace("server", CLASS_NAME, "createCertificate", 
                            "Parameters: type=" + type +
                            ", alias=" + alias +
                            ", cn=" + cn +
                            ", o=" + o +
                            ", ou=" + ou +
                            ", locality=" + locality +
                            ", state=" + state +
                            ", country=" + country +
                            ", validity=" + validity +
                            ", keyStoreName=" + keyStoreName +
                            ", usage=" + usage);  

            // checking blanks
            checkBlankInput(alias, "alias");
            // The alias must be non-blank and at most MAX_ALIAS_LENGTH characters after trimming.
            checkAliasLength(alias);

            // country is optional, but when given it must be exactly two letters.
            checkCountryCode(country);

            // Type, validity, cn and usage are checked in that order; the first failure is
            // returned as an error object, which gives HTTP 400.
            OrderedJSONObject retObject = validateCertCreateParameters(alias, type, validity, usage, cn);
            if(retObject!=null && (retObject.equals("") || retObject.isEmpty() || retObject!=null)) {
                return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, retObject, locale);
            }

            // The DN length is checked last, after cn has already been limited to 256 characters.
            checkIssuerName(cn, ou, o, country);

        } catch (KLMException e) {
            // This message ID maps to HTTP 500, while every other validation exception maps to
            // HTTP 400.
            if(e.getMessageID().equals("CTGKM3023E")) {
                return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, Util.errorMessage(e, locale), locale);
            }
            debug.trace("server", CLASS_NAME, "createCertificate", e.getLocalizedMessage());
            e.printStackTrace();
            return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, Util.errorMessage(e, locale), locale);
        }

        try {
            // The key store object carries only the name for the service call.
            KLMKeyStore keystore = new KLMKeyStore();
			keystore.setKeyStoreName(keyStoreName);
			service.generateSelfSignedCertificate(userSession,usage,alias,cn,ou,o,locality,state,null,country,validity,keystore,algorithm);

            // The success text is formatted with the alias and key store name.
            response.put(resource.getString("CTGKM6010I"), resource.getFormattedString("CTGKM0503I", new Object[] {alias, keyStoreName}));
        } catch (KLMException e) {
            // A message ID that contains CTGKM0525E returns the ID and the exception's raw message
            // under localized keys, with HTTP 500.
            if(e.getMessageID().contains("CTGKM0525E")) {
             
                String messsage = e.getMessage();

                OrderedJSONObject errorObject = new OrderedJSONObject();
                errorObject.put(resource.getString("CTGKM6008I"), "CTGKM0525E");
                errorObject.put(resource.getString("CTGKM6009I"), messsage);
                return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, errorObject, locale);
            }

            // Of the service errors, only this ID is reported as a client error (HTTP 400).
            if(e.getMessageID().equals("CTGKM0928E")) {
                return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, Util.errorMessage(e, locale), locale);
            }
            debug.trace("server", CLASS_NAME, "createCertificate", e.getLocalizedMessage());
            e.printStackTrace();
            // Every other service failure becomes HTTP 500.
            return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, Util.errorMessage(e, locale), locale);

        }
        return Util.successResponse(response, locale);
    }
	
	 
	 /**
	  * Joins cn, ou, o and country as "CN=..., OU=..., O=..., C=..." and throws CTGKM0630E when
	  * the result is over 512 characters. String concatenation turns a null part into "null". For
	  * example, a 256-character cn with the rest null gives 3+256+9+8+8 = 284 characters, which
	  * passes. Locality and state are not counted.
	  */
	 private void checkIssuerName(String cn, String ou, String o, String country) throws KLMException {

        String tmp = "";
        String parameters = "";

        tmp = "CN=" + cn + ", OU=" + ou + ", O=" + o + ", C=" + country;
        if(tmp.length() > 512) {
            parameters = "DN(cn,c,o,ou)";
            tmp = "Cannot form Distinguished Name(DN) with the specified parameters as it exceeds 512 characters. "
                    + " Must not exceed 512 characters "; 
            throw new KLMException("CTGKM0630E", new Object[] {parameters, tmp});
        }
	 	}

	 	/**
	 	 * Accepts self-signed, selfsigned, "self signed" and certreq, ignoring case, by returning
	 	 * null. Any other type returns a CTGKM0525E error object with ", type=<value>" appended to
	 	 * its message.
	 	 */
	 	private OrderedJSONObject validateType(String type){
        String ret = "";
        String errorMsg = "";
        if (!type.equalsIgnoreCase("self-signed") && !type.equalsIgnoreCase("selfsigned") &&  !type.equalsIgnoreCase("self signed") && !type.equalsIgnoreCase("certreq")){
            OrderedJSONObject errorObject = Util.errorMessage(new KLMException("CTGKM0525E"), locale);
            errorMsg = (String) errorObject.get("message");
            String paramString = ", type=" + type;
            errorObject.remove("message");
            errorObject.put(resource.getString("CTGKM6009I"), errorMsg+paramString);
            return errorObject;
          }
         return null;
        }
  

    /**
     * Builds a certificate signing request and writes it to a file. It is reached from
     * createCertificate when type is certreq. Parameters are checked much as for a self-signed
     * create, plus a required fileName. Then createOutputFile reserves the file,
     * service.generateCertRequest produces the bytes, and writeBase64File writes them between
     * BEGIN and END CERTIFICATE REQUEST lines. If generating or writing fails, the new file is
     * deleted.
     */
    public Response generateCertificateRequest(OrderedJSONObject obj) {
        debug.entry("server", CLASS_NAME, "generateCertificateRequest");
        OrderedJSONObject response = new OrderedJSONObject();

        String usage = null;
        String deviceFamily = null;
        String algorithm = null;
        String alias = null;
        String cn = null;
        String ou = null;
        String o = null;
        String locality = null;
        String state = null;
        String country = null;
        int validity = 0;
        String keyStoreName = null;
        String exportedFilePath = null;
        String fileName = null;
        File exportedFile = null;

        try {
            // The body is checked against the certreq allow-list, which includes fileName.
            validateRequestParameterNames(obj, CertGenReqValidParamNames);   

	     // The same case-sensitive algorithm check as in createCertificate comes before
	     // validateAlgorithm.
	     usage =  getParameterStringRequiredNonBlank(obj, "usage");
             algorithm = getParameterStringRequiredNonBlank(obj,"algorithm");

            if(usage.equals("SSLSERVER") || algorithm.equals("RSA")) {
                    validateAlgorithm(algorithm);
            } else {
                    OrderedJSONObject errorObject = Util.errorMessage(new KLMException("CTGKM0525E"), locale);
                    String msg = ", algorithm=" + algorithm;
                    String errorMsg = (String) errorObject.get("message");
                    errorObject.remove("message");
                    errorObject.put(resource.getString("CTGKM6009I"), errorMsg+msg);

                    return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, errorObject, locale);
            }

            // The value returned by validateCertDeviceName, not the raw usage, is what
            // validateCertGenparameters and the service receive.
            deviceFamily = validateCertDeviceName(usage);
			alias = getParameterStringRequiredNonBlank(obj,"alias");
			cn = getParameterStringRequiredNonBlank(obj,"cn");	
            ou = getParameterString(obj, "ou");
            o = getParameterString(obj, "o");
            locality = getParameterString(obj, "locality");
            state = getParameterString(obj, "state");
            country = getParameterString(obj, "country");
            validity = getParameterIntRequired(obj, "validity");
            keyStoreName = "defaultKeyStore";
            // fileName is required and non-blank here, so the timestamp default in
            // createOutputFile is not used on this path.
            fileName = getParameterStringRequiredNonBlank(obj, "fileName");

            checkBlankInput(alias, "alias");
            checkAliasLength(alias);   
            // Unlike the self-signed path, a blank cn is rejected here before the range checks
            // run.
            checkBlankInput(cn, "cn");

            checkCountryCode(country);

            // Checks validity, cn and usage; there is no type check, because type is already known
            // to be certreq.
            OrderedJSONObject retObject = validateCertGenparameters(validity, deviceFamily, cn);
            if(retObject!=null && (retObject.equals("") || retObject.isEmpty() || retObject!=null)) {
                return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, retObject, locale);
            }
            checkIssuerName(cn, ou, o, country);

        } catch (KLMException e) {
            debug.trace("server", CLASS_NAME, "generateCertificateRequest", e.getLocalizedMessage());
            e.printStackTrace();
            return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, Util.errorMessage(e, locale), locale);
	     }
        try {
            KLMKeyStore keystore = new KLMKeyStore();
            keystore.setKeyStoreName(keyStoreName);
            // The empty file is created before the service call, so a name that already exists
            // fails before any request is generated; writeBase64File then writes over this empty
            // file.
            exportedFile = createOutputFile(fileName, alias);
            // The service returns the request bytes, which are written base64 encoded under the
            // CERTIFICATE REQUEST header.
            exportedFilePath = writeBase64File(exportedFile, 
					service.generateCertRequest(userSession, deviceFamily, alias, keyStoreName, cn, o, ou, locality, state, country, null, validity, keystore, algorithm),
								"CERTIFICATE REQUEST");
            // The success body carries result code "0" and a generic success message, not the file
            // path; the path appears only in the trace.
            response.put(resource.getString("CTGKM6008I"), "0");
            response.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM6026I"));
            debug.trace("server", CLASS_NAME, "generateCertificateRequest", "Certficate request file: " + exportedFilePath);
        } catch (KLMException e) {
            // If createOutputFile itself threw, exportedFile is still null, so nothing is deleted
            // and a file that already existed is left alone; only a file made by this call is
            // removed.
            if(exportedFile != null) {
                debug.trace("server", CLASS_NAME, "generateCertificateRequest", "An error occurred, deleting created output file " + exportedFile.getPath());
                exportedFile.delete();
            }
        
            // This ID gives HTTP 400; every other failure here gives HTTP 500.
            if(e.getMessageID().equals("CTGKM0928E")) {
                return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, Util.errorMessage(e, locale), locale);
			}                                  
            debug.trace("server", CLASS_NAME, "generateCertificateRequest", e.getLocalizedMessage());
            e.printStackTrace();
            return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, Util.errorMessage(e, locale), locale);
        }
        return Util.successResponse(response, locale);
	}

	 	
	/**
	 * Accepts RSA or ECDSA in any case and throws CTGKM1539E with the given name otherwise; it is
	 * reached only after the usage and algorithm gate in its callers.
	 */
	private void validateAlgorithm (String algorithm)  throws KLMException {

		if(!algorithm.equalsIgnoreCase("RSA") && !algorithm.equalsIgnoreCase("ECDSA") )
                        throw new KLMException("CTGKM1539E", new Object[] {algorithm});	 
	}
                
	/**
	 * Resolves the output path and creates an empty file there. A blank name becomes twelve
	 * timestamp digits (two-digit year through seconds), a hyphen, the alias and ".csr". An
	 * existing file is never overwritten: it raises CTGKM0640E with the full path.
	 */
	private File createOutputFile(String fileName, String alias) throws KLMException {
        String realFileName = fileName;
        if (realFileName == null || realFileName.trim().length() == 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
            String time = sdf.format(new Date());
            realFileName = time + '-' + alias + ".csr";
        }
        // An absolute path is used as given. A relative one is placed under TKLMUtil.TKLM_ROOT, so
        // "req.csr" becomes that root directory plus "req.csr".
        File outputFile = new File(realFileName);
        boolean absolute = outputFile.isAbsolute();
        String tklmHome = TKLMUtil.TKLM_ROOT;
        if (!absolute) {
            outputFile = new File(tklmHome, realFileName);
        }
        String actualFileName = outputFile.getPath();
        debug.trace("server", CLASS_NAME, "createOutputFile", "fileName \"" + fileName + "\", TKLM_HOME \"" + tklmHome + "\" to output path \"" + actualFileName);
        if (outputFile.exists()) {
            debug.trace("server", CLASS_NAME, "createOutputFile", "Output filename \"" + actualFileName + "\" already exists");
            throw new KLMException(EXCPT_FILE_ALREADY_EXISTS, new Object[] {actualFileName}, null);
        } else {
            try {
                // Opening and closing a FileWriter creates the empty file, so an unwritable
                // location is reported as CTGKM0641E before any data is produced.
                FileWriter fw = new FileWriter(outputFile);
                fw.close();
            } catch (IOException e) {
                debug.trace("server", CLASS_NAME, "createOutputFile", "Error creating output filename \"" + actualFileName + "\"", e);
                throw new KLMException(EXCPT_FILE_WRITE_ERROR, new Object[] {actualFileName, e.getLocalizedMessage()}, e);
            }
        }
        return outputFile;
    }
    
    /**
     * Writes data as base64 between "-----BEGIN header-----" and "-----END header-----" lines,
     * each line ended by the platform line separator, and returns the file's path. An IOException
     * becomes CTGKM0641E with the path and the error text.
     */
    private String writeBase64File(File fileOut, byte[] data, String header) throws KLMException {

        String actualFileName = fileOut.getPath();
	String newLine = System.getProperty("line.separator");
        FileWriter fw = null;
        try {
            fw = new FileWriter(fileOut);
            BASE64Encoder encoder = new BASE64Encoder();

            fw.write("-----BEGIN " + header + "-----");
            fw.write(newLine);

            String base64 = encoder.encode(data);

            // Splitting on runs of CR and LF accepts any line breaks the encoder emits, and each
            // piece is rewritten with the platform separator; runs of breaks do not produce blank
            // lines.
            String[] linesOfBase64 = base64.split("[\\r\\n]+");

            for (String line : linesOfBase64) {
                fw.write(line);
                fw.write(newLine);
            }

            fw.write("-----END " + header + "-----");
            fw.write(newLine);

            // Closing here flushes the writer, so flush errors land in the IOException catch
            // below. The finally block closes again in case an earlier write failed, and ignores
            // any error from that close.
            fw.close();
            debug.trace("server", CLASS_NAME, "writeBase64File", "Wrote " + linesOfBase64.length + " lines of data to " + actualFileName);
        } catch (IOException e) {
            throw new KLMException(EXCPT_FILE_WRITE_ERROR, new Object[] {actualFileName, e.getLocalizedMessage()}, e);
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                }
            }
        }
        return actualFileName;
    }

    /**
     * Checks certreq values in order: validity from 1 to 9000 inclusive, cn non-blank and at most
     * 256 characters before trimming, then usage through validateCertUsage. It returns a
     * CTGKM0525E error object for the first failure or null when all pass. For example, validity
     * 9001 returns the message with ", validity=9001" appended.
     */
    private OrderedJSONObject validateCertGenparameters(int validity, String appUsage, String cn) throws com.ibm.tklm.common.exception.KLMException {
        StringBuffer errors = new StringBuffer();
        String errorMsg = "";

        if(validity >= 1 && validity <= 9000) {
        }
        else {
            OrderedJSONObject errorObject = Util.errorMessage(new KLMException("CTGKM0525E"), locale);
            String appReason = ", validity=" + validity;

            errorMsg = (String) errorObject.get("message");
            errorObject.remove("message");
            errorObject.put(resource.getString("CTGKM6009I"), errorMsg+appReason );
            return errorObject;
        }

        // A cn made only of spaces counts as missing, while the 256 limit below is measured on the
        // untrimmed string.
        if(cn == null || cn.trim().length() == 0) {
            OrderedJSONObject errorObject = Util.errorMessage(new KLMException("CTGKM0525E"), locale);
            String appReason = ", cnNotSpecified";

            errorMsg = (String) errorObject.get("message");
            errorObject.remove("message");
            errorObject.put(resource.getString("CTGKM6009I"), errorMsg+appReason);
            return errorObject;
        }
        else if(cn.length() > 256) {
            OrderedJSONObject errorObject = Util.errorMessage(new KLMException("CTGKM0525E"), locale);
            String appReason = ", " + resource.getString("CTGKM0941I");

            errorMsg = (String) errorObject.get("message");
            errorObject.remove("message");
            errorObject.put(resource.getString("CTGKM6009I"), errorMsg+appReason);
            return errorObject;
        }
        // validateCertUsage does its own device type lookup and returns false for families other
        // than the accepted ones.
        if(validateCertUsage(appUsage)) {
        }else {
            OrderedJSONObject errorObject = Util.errorMessage(new KLMException("CTGKM0525E"), locale);
            String appReason = ", appUsage=" + appUsage;

            errorMsg = (String) errorObject.get("message");
            errorObject.remove("message");
            errorObject.put(resource.getString("CTGKM6009I"), errorMsg+appReason);
            return errorObject;
        }

        return null;

    }
	
	
	  /**
	   * Handles DELETE v1/certificates/{alias}: it destroys the certificate with that alias in the
	   * fixed key store and returns result code "0". Any service exception gives HTTP 500,
	   * including one for an alias that is not found.
	   */
	  @DELETE
    @Path("{alias}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteCertificate(@PathParam("alias") String alias) {
        debug.entry("server", CLASS_NAME, "deleteCertificate");
        OrderedJSONObject resultObject = new OrderedJSONObject();
        		 try {
            verifyUserAuthentication();       
        } catch ( AuthVerificationException ave ) {
            debug.trace("server", CLASS_NAME, "deleteCertificate", "Authentication Failed");
            debug.exit("server", CLASS_NAME, "deleteCertificate");
            return ave.getResponse();
        }
         try {
            KLMCertificate certToDestroy = new KLMCertificate();
			certToDestroy.setAlias(alias);
			certToDestroy.setKeyStoreName("defaultKeyStore");
			// The alias from the path is sent to the service as it is, without the blank or length
			// checks used on create.
			service.destroyCertificate(userSession,certToDestroy);
            resultObject.put(resource.getString("CTGKM6008I"), "0");
            resultObject.put(resource.getString("CTGKM6010I"),resource.getString("CTGKM6026I")); // successful
		} catch (KLMException e) {
            debug.trace("server", CLASS_NAME, "deleteCertificate", e.getLocalizedMessage());
            e.printStackTrace();
            return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, Util.errorMessage(e, locale), locale);
		}

        return Util.successResponse(resultObject, locale);
    }
	
	
	/**
	 * Applies the list filter to one certificate; a null certificate never matches. With a state
	 * filter: pending needs getPending equal to 1, compromised accepts both compromised states,
	 * and any other state must equal the requested one unless the certificate's own state is
	 * UNKNOWN. With a trusted filter, getTrusted must equal 1 or 0 exactly. For example, a
	 * destroyed-compromised certificate passes state=compromised.
	 */
	private boolean matchesAttributes(KLMCertificate cert, boolean attr_state, int state, boolean attr_pending, boolean attr_compromised, boolean attr_trusted, int trusted) {
        debug.entry("server", CLASS_NAME, "matchesAttributes");
        if (cert == null) {
            return false;
        } else {
            if (attr_state) {
                if (attr_pending) {
                    if (cert.getPending() != 1) {
                        return false;
                    }
                } else if (attr_compromised) {
                    if (cert.getState() != KeyState.COMPROMISED && cert.getState() != KeyState.DESTROYED_COMPROMISED) {
                        return false;
                    }
                } else if (cert.getState() != KeyState.UNKNOWN) {
                    if (cert.getState() != state) {
                        return false;
                    }
                }
            }
            if (attr_trusted) {
                if (cert.getTrusted() != trusted) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds the JSON object for one listed certificate; the order of the calls below sets the
     * order of the output fields. Fields are written even when their value is null, except key
     * group ids and the hash value, which appear only when they are non-empty.
     */
    private OrderedJSONObject buildResponseObject(KLMCertificate cert){

        String methodName = "buildResponseObject";
        debug.entry("server", CLASS_NAME, methodName);

        OrderedJSONObject obj = new OrderedJSONObject();
 
        String aliases = null;
        String keyStoreNames = null;
        String keyStoreUuids = null;
        String keyGroupIds = null;
        String hashValue = null;
        String deviceId = null;
        String serialNumber = null;
        
             
        // getListAsString joins the aliases with a trailing space, for example "a b ".
        aliases = getListAsString(cert.getAliases());
        keyStoreNames = getListAsString(cert.getKeyStoreNames());
        int devType = cert.getDeviceType();
        // -1 means the certificate has no device type, and the usage field is then null.
        if(devType != -1) {
            try {
                // A failed lookup is ignored, which also leaves the usage field null.
                deviceId = ServiceFactory.getDeviceService().lookupDeviceType(userSession, devType).getName();
            } catch (KLMException e) {
            }
        } else {
            deviceId = null;
        }

        // A certificate without a serial number is shown as "Pending".
        String tmp = cert.getSerialNumber() == null ? "Pending" : cert.getSerialNumber().toString();
        serialNumber = tmp;

        buildJSONOutputObjectField(obj, Labels.UUID, cert.getUUID());
        buildJSONOutputObjectField(obj, Labels.ALIASES, aliases);
        buildJSONOutputObjectField(obj, Labels.DESCRIPTION, cert.getDescription());
        buildJSONOutputObjectField(obj, Labels.KEYSTORE_NAME, keyStoreNames); 
        keyStoreUuids = getListAsString(cert.getKeyStoreUuids());
        buildJSONOutputObjectField(obj, Labels.KEYSTORE_UUID, keyStoreUuids);
        buildJSONOutputObjectField(obj, Labels.OWNER, cert.getOwner());
        buildJSONOutputObjectField(obj, Labels.STATE, cert.getStateName());
        buildJSONOutputObjectField(obj, Labels.ISSUERNAME, cert.getIssuerName());
        buildJSONOutputObjectField(obj, Labels.SUBJECT_NAME, cert.getSubjectName());
        buildJSONOutputObjectField(obj, Labels.ACTIVATION_DATE, getDateValue(cert.getActivationDate()));
        buildJSONOutputObjectField(obj, Labels.ARCHIVE_TIME, getDateValue(cert.getArchiveDate()));
        buildJSONOutputObjectField(obj, Labels.COMPROMISE_DATE, getDateValue(cert.getCompromiseDate()));
        buildJSONOutputObjectField(obj, Labels.CREATION_DATE, getDateValue(cert.getInitialDate()));
        buildJSONOutputObjectField(obj, Labels.EXPIRATION_DATE, getDateValue(cert.getDeactivationDate()));
        buildJSONOutputObjectField(obj, Labels.DESTROY_DATE, getDateValue(cert.getDestroyDate()));
        // trusted is written as its integer text, for example "1", "0" or "-1".
        buildJSONOutputObjectField(obj, Labels.TRUSTED, String.valueOf(cert.getTrusted()));
        StringBuffer sb = new StringBuffer();
	// Each entry is mapped through getHasPrivateKeyString and followed by a space; a null list
	// writes a null field.
	List<Integer> hasPrivateKey = cert.getHasPrivateKey();
	
	if (hasPrivateKey != null) {
		for (int i=0; i<hasPrivateKey.size(); i++) {
			sb.append(cert.getHasPrivateKeyString(hasPrivateKey.get(i))).append((" "));
		}
		buildJSONOutputObjectField(obj, Labels.HASPRIVATEKEY, sb.toString());

	}
	   else 
	   {
		   buildJSONOutputObjectField(obj, Labels.HASPRIVATEKEY, null);
		   
	  }
               buildJSONOutputObjectField(obj, Labels.SERIAL_NUMBER, serialNumber);
     
        // getListAsString never returns null, so the length test is safe; an empty string leaves
        // the field out.
        keyGroupIds = getListAsString(cert.getCertGroupIDs());
        if (keyGroupIds.length() != 0) {
            buildJSONOutputObjectField(obj, Labels.KEY_GROUP_IDS, keyGroupIds);     
        }
        hashValue = "";
        if (cert.getHashValue() != null) {
            // The hash bytes are rendered with HexDumpEncoder, and the field is written only when
            // that text is non-empty.
            hashValue = (new HexDumpEncoder()).encode(cert.getHashValue());
        }
        if (hashValue.length() != 0) {
            buildJSONOutputObjectField(obj, Labels.HASH_VALUE, hashValue);
	}

        // Usage is written after the hash, using the device type name found above.
        buildJSONOutputObjectField(obj, Labels.USAGE, deviceId);

        // extended
        buildJSONOutputObjectField(obj, Labels.CERTIFICATE_TYPE, cert.getCertificateType());
        // A Subject value goes through the subject-alternative-name branch of
        // buildJSONOutputObjectField.
        buildJSONOutputObjectField(obj, Labels.CERTIFICATE_SUBJECT_ALTERNATE_NAME, cert.getSubject());
        buildJSONOutputObjectField(obj, Labels.CRYPTOGRAPHIC_ALGORITHM, cert.getAlgorithm2());
        buildJSONOutputObjectField(obj, Labels.CRYPTOGRAPHIC_LENGTH, cert.getLength2());
        buildJSONOutputObjectField(obj, Labels.CRYPTOGRAPHIC_USAGE_MASK, cert.getUsageMask());
        buildJSONOutputObjectField(obj, Labels.OPERATION_POLICY_NAME, cert.getOperationPolicyName());
        buildJSONOutputObjectField(obj, Labels.CONTACT_INFORMATION, cert.getContactInformation());
        buildJSONOutputObjectField(obj, Labels.REVOCATION_REASON, cert.getRevokeReason());
        buildJSONOutputObjectField(obj, Labels.NAME, cert.getNames());
        buildJSONOutputObjectField(obj, Labels.CRYPTOGRAPHIC_PARAMS, cert.getParameters());
        buildJSONOutputObjectField(obj, Labels.OBJECT_GROUP, cert.getObjectGroups());
        buildJSONOutputObjectField(obj, Labels.LINK, cert.getLink());
        buildJSONOutputObjectField(obj, Labels.DIGEST, cert.getDigest());
        buildJSONOutputObjectField(obj, Labels.APP_SPECIFIC_INFO, cert.getApplicationSpecificInformation());
        
        // The custom attribute map goes through the CUSTOM_ATTRIBUTES branch, which joins its
        // values.
        buildJSONOutputObjectField(obj, Labels.CUSTOM_ATTRIBUTES, cert.getCustoms());
        buildJSONOutputObjectField(obj, Labels.TYPE, cert.getObjectType());
        buildJSONOutputObjectField(obj, Labels.LAST_CHANGED_DATE, cert.getLastChanged());
        buildJSONOutputObjectField(obj, Labels.COMPROMISE_OCCURRENCE_DATE, cert.getCompromiseOccurrence());
        buildJSONOutputObjectField(obj, Labels.LEASE_TIME, cert.getLeaseTime());
        buildJSONOutputObjectField(obj, Labels.DIGITAL_SIGNATURE_ALGORITHM, cert.getDigitalSignatureAlgorithm2());
        buildJSONOutputObjectField(obj, Labels.CERTIFICATE_LENGTH, cert.getCertificateLength2());
        debug.exit("server", CLASS_NAME, methodName);
        return obj;
    }

    /**
     * Turns a value into a string and stores it under the localized label for labelEnum. A String
     * is used as it is. A HashMap under CUSTOM_ATTRIBUTES and a Subject under
     * CERTIFICATE_SUBJECT_ALTERNATE_NAME are joined specially. Any other non-null value uses
     * toString, and null is stored as null.
     */
    protected void buildJSONOutputObjectField(JSONObject obj, Labels labelEnum, Object objValue) {        
        String methodName = "buildJSONOutputObjectField";
        debug.entry("server", CLASS_NAME, methodName);
        String value = null;
        if (objValue instanceof String) {
	    value = (String) objValue;
	} else if(objValue instanceof HashMap && labelEnum == Labels.CUSTOM_ATTRIBUTES){
		StringBuffer customAttributeValue = new StringBuffer();
		   Iterator customIterator = ((HashMap) objValue).values().iterator();
		   while (customIterator.hasNext()) {
			   // Map values are cast to Custom, and a separator made of the COMMA and SPACE syntax
			   // values goes between entries, but not after the last one.
			   Custom customAttrValue = (Custom)customIterator.next();
			   customAttributeValue.append(customAttrValue.toString());
			   if (customIterator.hasNext()) {
				   customAttributeValue.append((KMIPAttributeSyntax.COMMA.value()) + (KMIPAttributeSyntax.SPACE.value()));
			   }
		   }
		   value = customAttributeValue.toString();
	}
	else if(objValue instanceof Subject && labelEnum == Labels.CERTIFICATE_SUBJECT_ALTERNATE_NAME){
		// The subject alternative names are joined with the COMMA syntax value and no space. A
		// Subject with no names leaves value null.
		Subject.SubjectValue subjectAltNameValue = (Subject.SubjectValue)((Subject)objValue).getValue();
		boolean isFirst = true;
		if(subjectAltNameValue != null && subjectAltNameValue.getSubjectANs() != null){
			Iterator<String>subjectValue = subjectAltNameValue.getSubjectANs().iterator();
			while(subjectValue.hasNext()){
				String subjectAltNameValueString = subjectValue.next();
				if(isFirst) {
					isFirst = false;
					value = subjectAltNameValueString;

				}
				else{
					value = value + KMIPAttributeSyntax.COMMA.value() + subjectAltNameValueString;
				}
			}
		}
	}
               else if (objValue != null) {
            value = objValue.toString();
        }
		   
        // The field name is the localized label, so output field names depend on the text in the
        // shared labels map.
        obj.put(labels.get(labelEnum),value);
        debug.exit("server", CLASS_NAME, methodName);
    }

    /**
     * Joins the elements with a space after each one, so ["a","b"] gives "a b ". A null or empty
     * collection gives "", never null.
     */
    private String getListAsString (Collection<String> list) {
        String methodName = "getListAsString";
        debug.entry("server", CLASS_NAME, methodName);
        StringBuffer array = new StringBuffer(80);
        if (list != null) {            
            Iterator<String> iter = list.iterator();
            while(iter.hasNext()) {
                array.append(iter.next()).append(' ');
            }
        }
        debug.exit("server", CLASS_NAME, methodName);
        return array.toString();       
    }      
    
    /**
     * The length is measured after trimming, so 257 characters are rejected with CTGKS0072E, while
     * 256 characters with surrounding spaces are accepted.
     */
    public void checkAliasLength(String alias) throws KLMException {        
        if(alias.trim().length()>MAX_ALIAS_LENGTH) { throw new KLMException("CTGKS0072E", new Object[] {alias}); }
    }
	
    /**
     * Checks self-signed values in order: type is one of the three self-signed spellings (ignoring
     * case), validity is from 1 to 9000, cn is non-blank and at most 256 characters, and usage
     * passes validateCertUsage. It returns a CTGKM0525E error object for the first failure, or
     * null.
     */
    private OrderedJSONObject validateCertCreateParameters(String alias, String type, int validity, String appUsage, String cn){

        String errorMsg = "";

        // certreq is rejected here, which is what happens to a certreq type that is not all
        // lowercase.
        if(type.equalsIgnoreCase("self-signed") || type.equalsIgnoreCase("selfsigned") ||  type.equalsIgnoreCase("self signed")){
        }else {
            OrderedJSONObject errorObject = Util.errorMessage(new KLMException("CTGKM0525E"), locale);
            String appReason = ", type=" + type;

            errorMsg = (String) errorObject.get("message");
            errorObject.remove("message");
            errorObject.put(resource.getString("CTGKM6009I"), errorMsg+appReason);
            return errorObject;
        }
        if(validity >= 1 && validity <= 9000) {
        }
        else {
            OrderedJSONObject errorObject = Util.errorMessage(new KLMException("CTGKM0525E"), locale);
            String appReason = ", validity=" + validity;

            errorMsg = (String) errorObject.get("message");
            errorObject.remove("message");
            errorObject.put(resource.getString("CTGKM6009I"), errorMsg+appReason);
            return errorObject;
        }

        // A null cn cannot reach this point from createCertificate, which requires cn to be
        // non-blank, but the check still handles it.
        if(cn == null || cn.trim().length() == 0){
            OrderedJSONObject errorObject = Util.errorMessage(new KLMException("CTGKM0525E"), locale);
            String appReason = ", cn Notspecified=" + cn;

            errorMsg = (String) errorObject.get("message");
            errorObject.remove("message");
            errorObject.put(resource.getString("CTGKM6009I"), errorMsg+appReason);
            return errorObject;
        }
        else if(cn.length() > 256) {

            OrderedJSONObject errorObject = Util.errorMessage(new KLMException("CTGKM0525E"), locale);
            String appReason = ", " + resource.getString("CTGKM0941I");

            errorMsg = (String) errorObject.get("message");
            errorObject.remove("message");
            errorObject.put(resource.getString("CTGKM6009I"), errorMsg+appReason);
            return errorObject;
        }
        if(validateCertUsage(appUsage)) {
        }else {
            OrderedJSONObject errorObject = Util.errorMessage(new KLMException("CTGKM0525E"), locale);
            String appReason = ", usage=" + appUsage;

            errorMsg = (String) errorObject.get("message");
            errorObject.remove("message");
            errorObject.put(resource.getString("CTGKM6009I"), errorMsg+appReason);
            return errorObject;
        }

        return null;

    }
    /**
     * null passes. Otherwise exactly two characters are needed, both letters by
     * Character.isLetter, which also counts non-ASCII letters. "US" passes, while "U1", "USA" and
     * "" raise CTGKM0433E.
     */
    private void checkCountryCode(String countryArg) throws KLMException {
      if(countryArg!=null ) {
          if(countryArg.length()!=2) {
              throw new KLMException("CTGKM0433E", new Object[] {countryArg});

          } else {
              boolean country0 = (Character.isLetter(countryArg.charAt(0))); 
              boolean country1 = (Character.isLetter(countryArg.charAt(1)));              
              if(!country0 || !country1) throw new KLMException("CTGKM0433E", new Object[] {countryArg});
          }
        }

    }
    /**
     * Looks up the usage as a device type. It returns true when the base family ordinal is one of
     * the five listed families, and also when the lookup fails with CTGKM3023E. It returns false
     * for a null result, any other family or any other lookup error.
     */
    private boolean validateCertUsage(String usageArg)  {
        try {
            com.ibm.tklm.common.vobjects.KLMDeviceType dtItem = ServiceFactory.getDeviceService().lookupDeviceType(userSession, usageArg);
            if(dtItem==null) { return false; }
            if(dtItem.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal() || 
                    dtItem.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.DS8K.ordinal() || 
                    dtItem.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.INTERNAL.ordinal() ||
                    dtItem.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal() ||
                    dtItem.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal() ) return true;

        } catch (KLMException e) {
            if(e.getMessageID().equals("CTGKM3023E")) return true;
            return false;
        }
        return false;
    }	
	
	/**
	 * Handles PUT v1/certificates/export. uuid and fileName are required, and format is passed to
	 * the service as given, possibly null. Success returns code "0" with the fixed text
	 * "Succeeded".
	 */
	@PUT
    @Path("export")
    @Produces(MediaType.APPLICATION_JSON)
    public Response exportCertificates(OrderedJSONObject obj) {
        debug.entry("server", CLASS_NAME, "exportCertificate");
        OrderedJSONObject responseObject = new OrderedJSONObject();
	// authentication
         try {
            verifyUserAuthentication();       
        } catch ( AuthVerificationException ave ) {
            debug.trace("server", CLASS_NAME, "exportCertificate", "Authentication Failed");
            debug.exit("server", CLASS_NAME, "exportCertificate");
            return ave.getResponse();
        }
		String uuid = null;
		String fileName = null;
		String format = null;
        //validate request parameters
        try {
            validateRequestParameterNames(obj, ExportValidParamNames);
            
            uuid = getParameterStringRequiredNonBlank(obj, "uuid");           
            fileName = getParameterStringRequiredNonBlank(obj, "fileName");         
            format = getParameterString(obj, "format");    
            debug.trace("server", CLASS_NAME, "exportCertificate", "CertificateExport: UUID=" + uuid + ", fileName=" + fileName + ", format=" + format);          
        } catch (KLMException e) {
            debug.trace("server", CLASS_NAME, "exportCertificate", e);
            debug.exit("server", CLASS_NAME, "exportCertificate");
            return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, Util.errorMessage(e, locale), locale);
        }
        try {
			service.exportCertificate(userSession, fileName, format, uuid);
            responseObject.put(resource.getString("CTGKM6008I"),"0");
            responseObject.put(resource.getString("CTGKM6010I"),"Succeeded");
            } catch (KLMException e) {
            // This ID is the only export error reported as HTTP 400.
            if(e.getMessageID().equals("CTGKM0521E")) {
                debug.trace("server", CLASS_NAME, "exportCertificate", e);
                debug.exit("server", CLASS_NAME, "exportCertificate");
                return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, Util.errorMessage(e, locale), locale);
            }

            // For an ID that contains CTGKM0545E, the localized text for that ID is joined with
            // the exception's localized message and returned with HTTP 500.
            if(e.getMessageID().contains("CTGKM0545E")) {
                String cErrorMsg = (String)resource.getString("CTGKM0545E") +
                        e.getLocalizedMessage();

                OrderedJSONObject errorObject = new OrderedJSONObject();
                errorObject.put(resource.getString("CTGKM6008I"), "CTGKM0545E");
                errorObject.put(resource.getString("CTGKM6009I"), cErrorMsg);
                return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, errorObject, locale);
            }

            debug.trace("server", CLASS_NAME, "exportCertificate", e);
            debug.exit("server", CLASS_NAME, "exportCertificate");
            return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, Util.errorMessage(e, locale), locale);           
        }
        return Util.successResponse(responseObject, locale);
    }
	
	/**
	 * Handles POST v1/certificates/import. It reads the certificate file named in the body into
	 * the fixed key store under the given alias and usage. Format defaults to Base64.
	 */
	@POST
    @Path("import")
    @Produces(MediaType.APPLICATION_JSON)
    public Response importCertificates(OrderedJSONObject obj) {
        debug.entry("server", CLASS_NAME, "importCertificate");

        OrderedJSONObject responseObject = new OrderedJSONObject();

        try {
            verifyUserAuthentication();       
        } catch ( AuthVerificationException ave ) {
            debug.trace("server", CLASS_NAME, "importCertificate", "Authentication Failed");
            debug.exit("server", CLASS_NAME, "importCertificate");
            return ave.getResponse();
        }

        String fileName = null;
        String alias = null;
        String keyStoreName = null;
        String usage = null;
        String format = null;

        try {
            validateRequestParameterNames(obj, ImportValidParamNames);

            fileName = getParameterStringRequiredNonBlank(obj, "fileName");
            alias = getParameterStringRequiredNonBlank(obj, "alias");
            keyStoreName = "defaultKeyStore";
            usage = getParameterStringRequiredNonBlank(obj, "usage");

            // The raw usage is replaced by what validateCertDeviceName returns, and that value is
            // what the service receives.
            usage = validateCertDeviceName(usage);

            // A missing format becomes Base64; whether a blank format is rejected or returned as
            // null depends on getParameterStringNonBlank.
            format = getParameterStringNonBlank(obj, "format");
            if (format == null) {
                format = "Base64";
            }

        } catch (KLMException e) {
            debug.trace("server", CLASS_NAME, "importCertificate", e);
            debug.exit("server", CLASS_NAME, "importCertificate");          
            return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, Util.errorMessage(e, locale), locale);            
        }
        try {
            KLMCertificate certificate = new KLMCertificate();
            certificate.setAlias(alias);
            KLMKeyStore keystore = new KLMKeyStore(); 
            keystore.setKeyStoreName(keyStoreName);
            // The certificate object carries only the alias, and the key store carries only its
            // name.
            service.importCertificate(userSession, fileName, format, certificate, keystore, usage);

            responseObject.put(resource.getString("CTGKM6008I"),"0");
            responseObject.put(resource.getString("CTGKM6010I"),"Succeeded");

        } catch (KLMException e) {
            // These two IDs give HTTP 400; other import failures give HTTP 500.
            if(e.getMessageID().equals("CTGKM0521E") || e.getMessageID().equals("CTGKM0928E")) {
                debug.trace("server", CLASS_NAME, "importCertificate", e);
                debug.exit("server", CLASS_NAME, "importCertificate");
                return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, Util.errorMessage(e, locale), locale);
            }
            debug.trace("server", CLASS_NAME, "importCertificate", e);
            debug.exit("server", CLASS_NAME, "importCertificate");
            return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, Util.errorMessage(e, locale), locale);

        }
        return Util.successResponse(responseObject, locale);
    }
    
    /**
     * Handles PUT v1/certificates. It updates the certificate with the given uuid from the
     * attributes compromised, information and trusted, and from an optional usage. Changes are
     * collected on keyHolder, or on a fresh certificate when only usage is given, and sent with
     * service.updateCertificate. A request that changes nothing gets result code "1" with the
     * no-update message, still as a success response.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateCertificates(OrderedJSONObject obj) {
        debug.entry("server", CLASS_NAME, "updateCertificate");
	//variables
        OrderedJSONObject responseObject = new OrderedJSONObject();
	    String uuid = null;
	    String usage = null;
	    String deviceFamily = null;
	    Properties attributes = null;
	    // Set whenever the attributes parameter is present, even if it produces no change;
	    // didUpdate tracks whether a field was actually set.
	    boolean foundUpdAttr = false; // attributes were given
	    boolean didUpdate = false; // db entry updated
	    KLMCertificate keyHolder = null;
	    keyHolder = new KLMCertificate();
	// authentication
	    try {
			verifyUserAuthentication();
		} catch (AuthVerificationException ave) {
			debug.trace("server", CLASS_NAME, "updateCertificate", "Authentication Failed");
			debug.exit("server", CLASS_NAME, "updateCertificate");
			   return ave.getResponse();
		}
		//validate request parameters
		
		try {
			validateRequestParameterNames(obj, UpdateValidParamNames);			
			uuid = getParameterStringRequiredNonBlank(obj, "uuid");
			attributes = getParameterProperties(obj, "attributes");
			usage = getParameterString(obj, "usage");
			// The usage is validated even when it is null, and the value returned (deviceFamily)
			// decides below whether the device type is updated.
			deviceFamily = validateCertDeviceName(usage);                   
			// Puts the same trusted entry that the static block adds, before the names are
			// checked.
			validUpdateAttributes.put("trusted", false);
			validatePropertyNames(attributes, validUpdateAttributes, "attributes");

			if (attributes != null) { // check the data entered by user
				foundUpdAttr = true;
				String compromised = attributes.getProperty("compromised");
				String information = attributes.getProperty("information");
				String trustedStr = attributes.getProperty("trusted");
				if (compromised != null) {
					// compromised=y together with trusted=y is refused with CTGKM0751E;
					// compromised=y with trusted=n is allowed.
					if (compromised.equalsIgnoreCase("y") && trustedStr != null && trustedStr.equalsIgnoreCase("y")) {
						throw new KLMException("CTGKM0751E");
					} else if (compromised.equalsIgnoreCase("y")) {
						// Marking a certificate compromised records the current time as its
						// compromise date.
						keyHolder.setCompromiseDate(new Date());
						didUpdate = true;
						debug.trace("server", CLASS_NAME, "updateCertificate", "compromised date is set");
					} else {
						// y is the only accepted compromised value, so "n" or anything else raises
						// CTGKM0750E with that value.
						throw new KLMException(EXCPT_INVALID_COMPROMISE_VALUE, new Object[] { compromised });
					}
				}
				if (information != null) {
					keyHolder.setDescription(information);
					didUpdate = true;
					debug.trace("server", CLASS_NAME, "updateCertificate",
							"description is set to: " + information);
				}
				// Within the attributes branch, a usage also updates the device type, resolved to
				// its instance id.
				if (deviceFamily != null) {
					keyHolder.setDeviceType(
							ServiceFactory.getDeviceService().lookupDeviceType(userSession, deviceFamily).getInstanceId());
					didUpdate = true;
					debug.trace("server", CLASS_NAME, "updateCertificate", "usage is set to: " + usage);
				}

				// y sets TRUSTED and n sets NOT_TRUSTED; any other value raises CTGKM0752E.
				if (trustedStr != null) {
					if (trustedStr.equalsIgnoreCase("y")) {
						keyHolder.setTrusted(KLMCertificate.TRUSTED);
					} else if (trustedStr.equalsIgnoreCase("n")) {
						keyHolder.setTrusted(KLMCertificate.NOT_TRUSTED);
					} else {
						throw new KLMException("CTGKM0752E", new Object[] { trustedStr });
					}
					didUpdate = true;
					debug.trace("server", CLASS_NAME, "updateCertificate", "trusted is set to: " + trustedStr);
				}
			}
		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, "updateCertificate", e);
			debug.exit("server", CLASS_NAME, "updateCertificate");
			// Every validation or lookup failure above, including a failed device type lookup,
			// becomes HTTP 400.
			return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, Util.errorMessage(e, locale), locale);
		}
		try {
			// With attributes present, the update is sent even if didUpdate is false. The response
			// is then overwritten below with code "1" under the same keys.
			if(foundUpdAttr) {
				service.updateCertificate(userSession,uuid,keyHolder);
				responseObject.put(resource.getString("CTGKM6008I"), "0");
				responseObject.put(resource.getString("CTGKM6010I"), getMessage(MSG_UPDATED, null) );
			}
			else if (deviceFamily != null){
				// Usage without attributes updates only the device type, on a fresh certificate
				// object.
				KLMCertificate certificate = new KLMCertificate();

				int devType = ServiceFactory.getDeviceService().lookupDeviceType(userSession, deviceFamily).getInstanceId();                
				certificate.setDeviceType(devType);
				didUpdate = true;
				service.updateCertificate(userSession,uuid,certificate);
				responseObject.put(resource.getString("CTGKM6008I"), "0");
				responseObject.put(resource.getString("CTGKM6010I"), getMessage(MSG_UPDATED, null) );
			}

			// No field was set, so the response reports code "1" and the no-update message,
			// returned as a success.
			if(!didUpdate) {
				responseObject.put(resource.getString("CTGKM6008I"),"1");
				responseObject.put(resource.getString("CTGKM6010I"), getMessage(MSG_NO_UPDATE, null)); 
				return Util.successResponse(responseObject, locale);
			}
		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, "updateCertificate", e);
			debug.exit("server", CLASS_NAME, "updateCertificate");
			// The exception's message text is used in place of its message ID.
			String code = e.getMessage();
			
			if(code.contains("CTGKM0530E")){
				// The first ten characters, the length of an ID such as CTGKM0530E, become the
				// error code, so this expects the message to begin with the ID. The full message
				// goes under the CTGKM6009I key.
				code = code.substring(0,10);
				OrderedJSONObject errorObject = new OrderedJSONObject();
				errorObject.put(resource.getString("CTGKM6008I"), code);
				errorObject.put(resource.getString("CTGKM6009I"), e.getMessage());
				return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, errorObject, locale);
			}
			// Other update failures return the standard error object with HTTP 500.
			return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, Util.errorMessage(e, locale), locale);
		}
		return Util.successResponse(responseObject, locale);
    }
}
