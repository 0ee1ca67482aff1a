/*
 * Handles a PUT that adds, updates or deletes one KMIP attribute on a certificate. The caller is
 * authenticated first. The JSON body is then checked against the allowed parameter names, and the
 * attrValue text is parsed by getParameterProperties into name/value Properties. For add and
 * update, validateKMIPAttrValue turns those pairs into a typed Attribute. Any validation failure
 * returns HTTP 400 before KMIPService is called; a failure from the service call returns 500.
 * Static lookup maps, built once at class load, hold the allowed attribute command names, which of
 * them take an index, and the accepted enum names for crypto parameters and link types.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.commands.Utils;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.kmip.KMIPAttributeKeywords;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.ContactInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.CustomClient;
import com.ibm.tklm.common.vobjects.kmip.attributes.CustomServer;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.AttributeCmdName;
import com.ibm.tklm.common.vobjects.kmip.enums.LinkType;
import com.ibm.tklm.common.vobjects.kmip.enums.ParameterTypes;
import com.ibm.tklm.server.api.KMIPService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

@Path("v1/certificateAttributes")
public class CertificateAttributeResource extends APIResource {

	/**
	 * Used only as the class tag in every debug entry, exit and trace call.
	 */
	private final String CLASS_NAME = this.getClass().getCanonicalName();
	/**
	 * Each resource instance takes its service from the factory when it is created; the add,
	 * modify and delete calls all go through it.
	 */
	KMIPService kmipService = ServiceFactory.getKMIPService();

	
	/**
	 * JAX-RS injects the request context, which is handed to APIResource unchanged. Authentication
	 * is not checked here; updateCertAttributes checks it on every call.
	 */
	public CertificateAttributeResource(@Context HttpHeaders headers, @Context ServletContext context, @Context HttpServletRequest request) throws KLMException
	{
		super(headers, context, request);
	}
	
	/**
	 * The prefix on a CUSTOM_ATTRIBUTES NAME picks between CustomClient and CustomServer. The
	 * match is case-sensitive, so "X-tier" fits neither prefix and is rejected with CTGKM1529E.
	 */
	public static final String CLIENT_PREFIX = "x-";
	public static final String SERVER_PREFIX = "y-";
	/**
	 * Enum constants whose name equals this, ignoring case, are left out of validModes, validPads,
	 * validHashes, validRoles and validLinks, so a request can never select them.
	 */
	protected static final String UNUSED = "UNUSED";
	/**
	 * Operation values are compared with equals, so matching is exact and case-sensitive: "Add"
	 * falls through to CTGKM1524E.
	 */
	protected static final String OP_ADD = "add";
	protected static final String OP_DELETE = "delete"; 
	protected static final String OP_UPDATE = "update";
	
	/**
	 * Adds, updates or deletes an attribute of the certificate identified by uuid.
	 *
	 *		parameters :
	 *			uuid : identifier of the certificate
	 *			operation : add, update or delete
	 *			attrName : command name of the attribute, e.g. OBJECT_GROUP
	 *			attrValue : comma separated list of "name value" pairs, e.g. "VALUE foobar"
	 *			index : index of the value, required for update and delete of multi-valued attributes
	 */
	@PUT
	@Produces("application/json")
	public Response updateCertAttributes(OrderedJSONObject jsonInput) {
		
		final String METHOD_NAME = "updateCertAttributes";
		debug.entry("server", CLASS_NAME, METHOD_NAME);

		OrderedJSONObject jsonResponse = new OrderedJSONObject();
		
		Properties valuePairs 	= new Properties();
		Attribute kmipAttr 		= null;
		Attribute modKMIPAttr	= null;
		String kmipAttrName		= null;
		Response errResp 		= null;
		
		// Authentication comes before any input is read; on failure the exception supplies its own
		// ready-made response.
		try {	verifyUserAuthentication();
		} catch (AuthVerificationException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return e.getResponse();
		}
	
		// Declared outside the validation try block because the second try block, which calls the
		// service, needs them.
		String uuid			= null;
		String operation 	= null;
		Integer index		= null;
		
		//------------------------------
		// validate REST input params
		//------------------------------
		try {
			// Rejects any JSON key other than the five listed in updateValidParamNames.
			validateRequestParameterNames(jsonInput, updateValidParamNames);

			uuid 			= getParameterStringRequiredNonBlank(jsonInput, "uuid");
			operation 		= getParameterStringRequiredNonBlank(jsonInput, "operation");
			// index is optional at this point and stays null when absent; the operation branches
			// below decide whether it is required.
			index			= getParameterInt(jsonInput, "index");
			
			// This class's getParameterProperties always returns a Properties object, so an absent
			// attrValue yields an empty set rather than null.
			Properties attrValue 	= getParameterProperties(jsonInput, "attrValue");
			String attrName 			= getParameterStringRequiredNonBlank(jsonInput, "attrName");
			
			// Limits the uuid to 64 characters; a 65-character uuid is reported as CTGKM0746E with
			// HTTP 400.
			if (uuid != null && uuid.length()>64) { throw new KLMException("CTGKM0746E"); }

			//--------------------------------------------------------------------
			// Properties (hashtable) do NOT accept keys or values of null

			if (attrValue != null) {			
				// Copies the pairs so that values of enum-like keys can be uppercased; keys are
				// never changed. "MODE cbc" becomes MODE=CBC, but "mode cbc" keeps the key "mode"
				// and is later rejected as an unknown key.
				valuePairs = new Properties();
				for (Map.Entry<Object, Object> entry : attrValue.entrySet()) {
				    String entryKey = (String) entry.getKey();
				    String entryVal = (String) entry.getValue();
				    if (enumKeys.containsKey(entryKey)) {
				        entryVal = entryVal.toUpperCase();
				    }
				    valuePairs.put(entryKey, entryVal);
				}
			}

			//-----------------------------
			// VALIDATE attr name
			//-----------------------------
			if (validCertCmdAttrNames.containsKey(attrName) == false) {
				throw new KLMException("CTGKM1522E", new Object[] { attrName });
			}
			
			//-----------------------------
			// VALIDATE attr operation
			//-----------------------------
			if (operation.equals(CertificateAttributeResource.OP_ADD)) {
				// A newly added value is always built at index 0.
				kmipAttr = validateKMIPAttrValue(attrName, 0, valuePairs);
				
			} else if (operation.equals(CertificateAttributeResource.OP_UPDATE)) {
				// Every accepted name except CONTACT_INFORMATION is multi-valued, so
				// CONTACT_INFORMATION is the only one whose index is forced to 0. All others need
				// an explicit index of 0 or more.
				if (multiValuedCmdAttrNames.containsKey(attrName)) {
					if (index == null) {
						throw new KLMException("CTGKM1523E");
					}
					if (index.intValue() < 0) {
						throw new KLMException("CTGKM1521E");
					}
				} else {
					index = new Integer(0);
				}
				// The index is stored inside the built attribute, which is how modifyAttribute
				// learns which value to replace.
				modKMIPAttr = validateKMIPAttrValue(attrName, index, valuePairs);
				
			} else if (operation.equals(CertificateAttributeResource.OP_DELETE)) {
				if (multiValuedCmdAttrNames.containsKey(attrName)) {
					if (index == null) {
						throw new KLMException("CTGKM1523E");
					}
					if (index.intValue() < 0) {
						throw new KLMException("CTGKM1521E");
					}
				} else {
					index = new Integer(0);
				}
				// Delete needs no value object, only the attribute name translated from its
				// command name plus the index. Any attrValue sent with a delete is parsed but not
				// used.
				kmipAttrName = AttributeCmdName.toAttrName(attrName);
			} else {
				throw new KLMException("CTGKM1524E", new Object[] { operation });
			}

		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, e);
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			// Every validation problem, including a bad attribute value, is answered with 400 and
			// a localized message.
			errResp = Util.errorResponse(400, Util.errorMessage(e, locale), locale);
			return errResp;
		}
		
		// By this point operation has passed validation, so exactly one of the three service
		// branches runs.
		try {
			//---------------------------------------------------------------

			if (operation.equals(CertificateAttributeResource.OP_ADD)) {
				kmipService.addAttribute(uuid, kmipAttr, userSession);
				
			} else if (operation.equals(CertificateAttributeResource.OP_UPDATE)) {
				kmipService.modifyAttribute(uuid, modKMIPAttr, userSession);
				
			} else if (operation.equals(CertificateAttributeResource.OP_DELETE)) {
				kmipService.deleteAttribute(uuid, kmipAttrName, index, userSession);
			}
			
			// The success body holds two localized keys: "0" under CTGKM6008I and the CTGKM6026I
			// message under CTGKM6010I.
			jsonResponse.put(resource.getString("CTGKM6008I"), "0");
			jsonResponse.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM6026I"));		

		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, e);
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			// Any KLMException from the service, whatever its cause, becomes a 500 response.
			errResp = Util.errorResponse(500, Util.errorMessage(e, locale), locale);
			return errResp;
		}

		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return Util.successResponse(jsonResponse, locale);
	}	


	//-----------------------------------------------------------------------------
	// DEFINE input REST params


	protected static HashMap<String, Object> enumKeys = new HashMap<String,Object>(5);
	static {  
		// These maps serve as sets: values are always null and only containsKey is used. Values of
		// these five keys are uppercased before validation.
		enumKeys.put(KMIPAttributeKeywords.MODE.name(), null);
		enumKeys.put(KMIPAttributeKeywords.PAD.name(), null);
		enumKeys.put(KMIPAttributeKeywords.HASH.name(), null);
		enumKeys.put(KMIPAttributeKeywords.ROLE.name(), null);
		enumKeys.put(KMIPAttributeKeywords.TYPE.name(), null);
	}
	
	protected static HashMap<String, Object> validCertCmdAttrNames 	= new HashMap<String, Object>(7);
	static {	
		// Allowed attribute command names. It is checked in updateCertAttributes before any
		// operation-specific work.
		validCertCmdAttrNames.put(AttributeCmdName.NAME.cmdName(), null);
		validCertCmdAttrNames.put(AttributeCmdName.CRYPTO_PARAMS.cmdName(), null);
		validCertCmdAttrNames.put(AttributeCmdName.OBJECT_GROUP.cmdName(), null);
		validCertCmdAttrNames.put(AttributeCmdName.LINK.cmdName(), null);
		validCertCmdAttrNames.put(AttributeCmdName.APPLICATION_SPECIFIC_INFORMATION.cmdName(), null);
		validCertCmdAttrNames.put(AttributeCmdName.CONTACT_INFORMATION.cmdName(), null);
		validCertCmdAttrNames.put(AttributeCmdName.CUSTOM_ATTRIBUTES.cmdName(), null);
	}
	
	private static final ArrayList<String> updateValidParamNames
	= new ArrayList<String>();
	static {
		// The full set of JSON keys a request may contain; any other key fails
		// validateRequestParameterNames.
		updateValidParamNames.add("attrName");		
		updateValidParamNames.add("attrValue");
		updateValidParamNames.add("index");
		updateValidParamNames.add("operation");
		updateValidParamNames.add("uuid");
	}
		
	/**
	 * The initial capacity of length-1 assumes one UNUSED constant, but it is only a sizing hint.
	 * The contents come from the loop, which adds each constant's exact name. A user value matches
	 * only if, once uppercased, it equals a constant name.
	 */
	protected static HashMap<String, Object> validModes = new HashMap<String, Object>(ParameterTypes.BlockCipherModeType.values().length-1);
	static {
		for (ParameterTypes.BlockCipherModeType cipherMode : ParameterTypes.BlockCipherModeType.values()) {
			if ( cipherMode.name().equalsIgnoreCase(UNUSED) == false ) {
				validModes.put(cipherMode.name(), null);
			}
		}
	}
	/**
	 * Accepted PAD values, built the same way from PaddingType.
	 */
	protected static HashMap<String, Object> validPads = new HashMap<String, Object>(ParameterTypes.PaddingType.values().length-1);
	static {
		for (ParameterTypes.PaddingType padMode : ParameterTypes.PaddingType.values()) {
			if ( padMode.name().equalsIgnoreCase(UNUSED) == false ) {
				validPads.put(padMode.name(), null);
			}
		}
	}
	/**
	 * Accepted HASH values, built the same way from HashAlgorithmType.
	 */
	protected static HashMap<String, Object> validHashes = new HashMap<String, Object>(ParameterTypes.HashAlgorithmType.values().length-1);
	static {
		for (ParameterTypes.HashAlgorithmType hashMode : ParameterTypes.HashAlgorithmType.values()) {
			if ( hashMode.name().equalsIgnoreCase(UNUSED) == false ) {
				validHashes.put(hashMode.name(), null);
			}
		}
	}
	/**
	 * Accepted ROLE values, built the same way from RoleType.
	 */
	protected static HashMap<String, Object> validRoles = new HashMap<String, Object>(ParameterTypes.RoleType.values().length-1);
	static {
		for (ParameterTypes.RoleType roleMode : ParameterTypes.RoleType.values()) {
			if ( roleMode.name().equalsIgnoreCase(UNUSED) == false ) {
				validRoles.put(roleMode.name(), null);
			}
		}
	}

	/**
	 * Accepted LINK TYPE values. Because TYPE is in enumKeys, a lowercase link type is uppercased
	 * before this lookup.
	 */
	protected static HashMap<String, Object> validLinks = new HashMap<String, Object>(LinkType.values().length-1);
	static {
		for (LinkType type : LinkType.values()) {
			if ( type.name().equalsIgnoreCase(UNUSED) == false ) {
				validLinks.put(type.name(), null);
			}
		}
	}
	
	/**
	 * Attributes whose update or delete needs an explicit index; CONTACT_INFORMATION is the only
	 * accepted name left out.
	 */
	protected static HashMap<String, Object> multiValuedCmdAttrNames 	= new HashMap<String, Object>(6);
	static {	
		multiValuedCmdAttrNames.put(AttributeCmdName.APPLICATION_SPECIFIC_INFORMATION.cmdName(), null);
		multiValuedCmdAttrNames.put(AttributeCmdName.CRYPTO_PARAMS.cmdName(), null);
		multiValuedCmdAttrNames.put(AttributeCmdName.CUSTOM_ATTRIBUTES.cmdName(), null);
		multiValuedCmdAttrNames.put(AttributeCmdName.LINK.cmdName(), null);
		multiValuedCmdAttrNames.put(AttributeCmdName.NAME.cmdName(), null);
		multiValuedCmdAttrNames.put(AttributeCmdName.OBJECT_GROUP.cmdName(), null);
	}
	
	
	//---------------------------------------------------------------------------------
	
	private Attribute validateKMIPAttrValue(String attrName, int index, Properties props) throws KLMException {
        
		//-----------------------------
		// how prop names must be VALIDATED :
		//-----------------------------
		//  search for ALL props and perform validation
		//-----------------------------
		if (props == null) {
			// A null set is rejected before any branch reads from it.
			throw new KLMException("CTGKM1527E", new Object[0]);
		}
		// The enumeration is used by one branch only, each branch reading it once to reject keys
		// that do not belong to that attribute.
		Enumeration<?> propNames = props.keys();
		String keyList;
		
		// These two attributes accept only the VALUE key; any other key fails with CTGKM1525E,
		// naming the key and the attribute.
		if (attrName.equals(AttributeCmdName.OBJECT_GROUP.cmdName()) || 
			attrName.equals(AttributeCmdName.CONTACT_INFORMATION.cmdName())) {
			
			while ( propNames.hasMoreElements() ) {
				String key = (String)propNames.nextElement();
				if (key.equals(KMIPAttributeKeywords.VALUE.name()) == false) {
					throw new KLMException("CTGKM1525E", new Object[] { key, attrName });
				} 
			}
			String value = props.getProperty(KMIPAttributeKeywords.VALUE.name());
			
			if ( attrName.equals(AttributeCmdName.OBJECT_GROUP.cmdName()) ) {
				
				ObjectGroup	 oG = new ObjectGroup();
				// Only ObjectGroup receives the index; ContactInformation is built from the value
				// alone, in line with its forced index of 0.
				oG.setValue(index, new ObjectGroup.ObjectGroupValue(value));
				return oG;
			
			} else {
				ContactInformation oG = new ContactInformation(value);
	        	return oG;
			}
			
		}

		//--------------------------------------------------------------------
		//CRYPTO_PARAMS mode CBC, pad PKCS1V15, hash SHA_256, Role NONE"
		//--------------------------------------------------------------------
		
		if (attrName.equals(AttributeCmdName.CRYPTO_PARAMS.cmdName())) {
			
			// All four crypto keys are optional, and any other key is rejected. "MODE CBC, HASH
			// SHA_256" passes this loop, leaving pad and role null.
			while ( propNames.hasMoreElements() ) {
				String key = (String)propNames.nextElement();
				if (key.equals(KMIPAttributeKeywords.MODE.name()) == false &&
					key.equals(KMIPAttributeKeywords.PAD.name()) == false &&
					key.equals(KMIPAttributeKeywords.HASH.name()) == false &&
					key.equals(KMIPAttributeKeywords.ROLE.name()) == false) {
					throw new KLMException("CTGKM1525E", new Object[] { key, attrName });
				} 
			}

			String mode = props.getProperty(KMIPAttributeKeywords.MODE.name());
			String pad = props.getProperty(KMIPAttributeKeywords.PAD.name());
			String hash = props.getProperty(KMIPAttributeKeywords.HASH.name());
			String role = props.getProperty(KMIPAttributeKeywords.ROLE.name());
			
			// A null value means the key was omitted and skips the check; a value that is present
			// must be in the matching map or fail with CTGKM1530E.
			if (mode != null && validModes.containsKey(mode) == false) {
				throw new KLMException("CTGKM1530E", new Object[] { mode, KMIPAttributeKeywords.MODE.name() });
			} 	
			if (pad != null && validPads.containsKey(pad) == false) {
				throw new KLMException("CTGKM1530E", new Object[] { pad, KMIPAttributeKeywords.PAD.name() });
			} 	
			if (hash != null && validHashes.containsKey(hash) == false) {
				throw new KLMException("CTGKM1530E", new Object[] { hash, KMIPAttributeKeywords.HASH.name() });
			} 	
			if (role != null && validRoles.containsKey(role) == false) {
				throw new KLMException("CTGKM1530E", new Object[] { role, KMIPAttributeKeywords.ROLE.name() });
			} 	
			
			Parameters params = new Parameters();
        	// The ParametersValue constructor takes mode, hash, pad, role in that order, which
        	// differs from the order of the checks above.
        	params.setValue(index, new Parameters.ParametersValue(mode, hash, pad, role));
        	return params;
		}
        
        //------------------------------------------
        // NAME URI:<name>	|| TEXT:<name>
        //------------------------------------------
        
        if (attrName.equals(AttributeCmdName.NAME.cmdName())) {
        	
        	// NAME needs both TYPE and VALUE. Missing either one, or leaving it empty, raises
        	// CTGKM1528E, which lists both required keys.
        	while ( propNames.hasMoreElements() ) {
				String key = (String)propNames.nextElement();
				if (key.equals(KMIPAttributeKeywords.TYPE.name()) == false &&
					key.equals(KMIPAttributeKeywords.VALUE.name()) == false) {
					throw new KLMException("CTGKM1525E", new Object[] { key, attrName });
				} 
			}
			String type = props.getProperty(KMIPAttributeKeywords.TYPE.name());
			String value = props.getProperty(KMIPAttributeKeywords.VALUE.name());

			if (Utils.isEmptyOrNull(type) || Utils.isEmptyOrNull(value)) {
				keyList = Arrays.toString(new String[] { KMIPAttributeKeywords.TYPE.name(), KMIPAttributeKeywords.VALUE.name() });
				throw new KLMException("CTGKM1528E", new Object[] { keyList, attrName });
			}
	        // Only TEXT and URI are accepted, so the valueOf call below cannot fail on an unknown
	        // constant.
	        if (type.equals(Name.NameType.TEXT.name()) == false &&
	        	type.equals(Name.NameType.URI.name()) == false) {
				throw new KLMException("CTGKM1530E", new Object[] { type, KMIPAttributeKeywords.TYPE.name() });
			} 
        	Name name = new Name();
        	name.setValue(index, new Name.NameValue(Name.NameType.valueOf(type), value));
        	return name;
        }
        
        //------------------------------
        // application specific info  <namespace>	<info>   
        //------------------------------
        
        if (attrName.equals(AttributeCmdName.APPLICATION_SPECIFIC_INFORMATION.cmdName())) {
        	
        	// Both NAMESPACE and INFO are required and must be non-empty; neither is uppercased,
        	// so both are stored as given.
        	while ( propNames.hasMoreElements() ) {
				String key = (String)propNames.nextElement();
				if (key.equals(KMIPAttributeKeywords.NAMESPACE.name()) == false &&
					key.equals(KMIPAttributeKeywords.INFO.name()) == false) {
					throw new KLMException("CTGKM1525E", new Object[] { key, attrName });
				} 
			}
			String namespace = props.getProperty(KMIPAttributeKeywords.NAMESPACE.name());
			String info = props.getProperty(KMIPAttributeKeywords.INFO.name());
			if (Utils.isEmptyOrNull(namespace) || Utils.isEmptyOrNull(info)) {
				keyList = Arrays.toString(new String[] { KMIPAttributeKeywords.NAMESPACE.name(), KMIPAttributeKeywords.INFO.name() });
				throw new KLMException("CTGKM1528E", new Object[] { keyList, attrName });
			}
        	ApplicationSpecificInformation si = new ApplicationSpecificInformation();
        	si.setValue(index, new ApplicationSpecificInformation.ApplicationSpecificInformationValue(namespace, info));
        	return si;			
        }
        
        //------------------------------
        // link <linkType>	<objectID> 
        //------------------------------
        
        if (attrName.equals(AttributeCmdName.LINK.cmdName())) {
        	
        	// LINK takes TYPE and LINKED_OBJECT_ID. The type is checked against validLinks and
        	// then passed on as a string, not as a LinkType.
        	while ( propNames.hasMoreElements() ) {
				String key = (String)propNames.nextElement();
				if (key.equals(KMIPAttributeKeywords.TYPE.name()) == false &&
						key.equals(KMIPAttributeKeywords.LINKED_OBJECT_ID.name()) == false) {
					throw new KLMException("CTGKM1525E", new Object[] { key, attrName });
				} 
			}
			String type = props.getProperty(KMIPAttributeKeywords.TYPE.name());
			String loid = props.getProperty(KMIPAttributeKeywords.LINKED_OBJECT_ID.name());
			if (Utils.isEmptyOrNull(type) || Utils.isEmptyOrNull(loid)) {
				keyList = Arrays.toString(new String[] { KMIPAttributeKeywords.TYPE.name(), KMIPAttributeKeywords.LINKED_OBJECT_ID.name() });
				throw new KLMException("CTGKM1528E", new Object[] { keyList, attrName });
			}
	        if (validLinks.containsKey(type) == false) {
				throw new KLMException("CTGKM1530E", new Object[] { type, KMIPAttributeKeywords.TYPE.name() });
			} 
        	Link link = new Link();
        	link.setValue(index, new Link.LinkValue(type, loid));
        	return link;			
        } 
        
        //------------------------------
        // customInfo		CUSTOM_ATTRIBUTES x-attr || y-attr
        // x- prefix : client attribute, y- prefix : server attribute
        //------------------------------

        if (attrName.equals(AttributeCmdName.CUSTOM_ATTRIBUTES.cmdName())) {
        	
        	// NAME and VALUE keys are not in enumKeys, so the custom name and its value keep the
        	// caller's case.
        	while ( propNames.hasMoreElements() ) {
				String key = (String)propNames.nextElement();
				if (key.equals(KMIPAttributeKeywords.NAME.name()) == false &&
					key.equals(KMIPAttributeKeywords.VALUE.name()) == false) {
					throw new KLMException("CTGKM1525E", new Object[] { key, attrName });
				} 
			}
			String name = props.getProperty(KMIPAttributeKeywords.NAME.name());
			String value = props.getProperty(KMIPAttributeKeywords.VALUE.name());
			if (Utils.isEmptyOrNull(name) || Utils.isEmptyOrNull(value)) {
				keyList = Arrays.toString(new String[] { KMIPAttributeKeywords.NAME.name(), KMIPAttributeKeywords.VALUE.name() });
				throw new KLMException("CTGKM1528E", new Object[] { keyList, attrName });
			}
        	
        	// "NAME x-tier, VALUE gold" produces a CustomClient named "x-tier" holding "gold" at
        	// the given index. Client is checked first, though a name cannot start with both
        	// prefixes.
        	if (name.startsWith(CLIENT_PREFIX)) {
        		CustomClient cC = new CustomClient(name);
        		cC.setValue(index, new Custom.CustomValue(value));
        		return cC;
        	} 
			if (name.startsWith(SERVER_PREFIX)) {
        		CustomServer cC = new CustomServer(name);
        		cC.setValue(index, new Custom.CustomValue(value));
        		return cC;
        	} 
        	
        	// Reached when the name starts with neither prefix; the message lists both accepted
        	// prefixes.
        	throw new KLMException("CTGKM1529E", new Object[] { CLIENT_PREFIX, SERVER_PREFIX });
        }
        
        //-----------------------------
        // final check for bogus attrName
        //-----------------------------
        throw new KLMException("CTGKM1522E", new Object[] { attrName }); 
	}

	/**
	 * Reads the parameter from either a request or a JSON object and parses it
	 * into name/value pairs.
	 */
	@Override
	protected Properties getParameterProperties(Object requestOrJSON, String paramName) {
		
		final String METHOD_NAME = "getParameterProperties";
		debug.entry("server", CLASS_NAME, METHOD_NAME);

		String val = null;

		// A servlet request is read as a query or form parameter, a JSON object as a key. For any
		// other input type val stays null and the result is empty.
		if (requestOrJSON instanceof HttpServletRequest) {
			HttpServletRequest request = (HttpServletRequest)requestOrJSON;
			val = request.getParameter(paramName);
		} else if ( requestOrJSON instanceof JSONObject) {
				JSONObject json = (JSONObject)requestOrJSON;			
				// The JSON value must be a string for this cast to succeed.
				val = (String) json.get(paramName);
		}

		// The result is never null; a missing or blank parameter yields an empty set.
		Properties props = new Properties();
		if (val != null) {

			// props will be a comma delimited list in the form : name value, name value, name value, ...
			// ONLY strip leading/trailing whitespace.
			
			String[] csvList = val.trim().split(",");
			
			// "TYPE TEXT, VALUE my cert name" splits into two pairs. The first gives TYPE=TEXT.
			// The second has four tokens, so everything after "VALUE " is kept: VALUE="my cert
			// name". Commas cannot appear inside a value.
			for (String pair:csvList) {
				pair = pair.trim();
				// The split is on single whitespace characters. "VALUE  x" with two spaces gives
				// three tokens, one of them empty, so it takes the substring path and still yields
				// x.
				String[] tokens = pair.split("\\s");
				if ( tokens.length>2 && tokens[0] != null && tokens[1] != null ) {
					// When a key repeats, the later pair overwrites the earlier one. A pair with
					// only one token matches neither branch and is dropped.
					props.put(tokens[0], pair.substring(tokens[0].length()+1).trim());
				} else if ( tokens.length>1 ) {
					props.put(tokens[0], tokens[1]);
				}
			}
		}

		// Paired with the entry trace above. The method has one exit, so tracing stays balanced.
		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return props;
	}

	

}
