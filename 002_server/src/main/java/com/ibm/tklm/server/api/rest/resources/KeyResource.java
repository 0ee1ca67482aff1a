/*
 * Serves REST endpoints under v1/keys that create, list, delete, export, import and update keys in
 * the key store named "defaultKeyStore". Each handler first calls verifyUserAuthentication and
 * returns that exception's response if it fails. It then checks the request's parameter names
 * against a per-operation allowlist, reads and validates the values, and hands the work to the
 * KeyOperationService fetched in the constructor, passing userSession. Bad input maps to HTTP 400.
 * Service failures map to 500, except for message IDs listed in validationErrorCodes or
 * validationExportErrorCodes, which map back to 400. Listing turns each key into JSON through
 * buildResponseObject and displayAttribute, keyed by the localized labels map filled in the
 * constructor.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.tklm.commands.Utils;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMDeviceType.BaseDeviceFamily;
import com.ibm.tklm.common.vobjects.KLMDeviceType.DefaultDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KeyOpStatus;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;
import java.util.Collection;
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
 * The constructor sets labels and keyOpService for each new instance, and the handlers only read
 * them afterwards.
 */
@Path("v1/keys")
public class KeyResource extends APIResource {

   /**
    * Resolved from the runtime class, so a subclass would report its own name in every debug
    * entry, trace and exit call made here.
    */
   private final String CLASS_NAME = this.getClass().getCanonicalName();
   
   OrderedJSONObject error;
   /**
    * Assigned once in the constructor; every create, delete, list, export, import and update
    * request goes through this service.
    */
   KeyOperationService keyOpService;

   /**
    * Message IDs thrown by createSecretKey when numOfKeys, alias and aliasRange are missing or
    * combined in a way it does not accept.
    */
   public final String EXCPT_NUMOFKEYS_ALIASRANGE_PARAM_COMBO = "CTGKM0739E"; 
   public final String EXCPT_ALIAS_ALIASRANGE_PARAM_REQUIRED = "CTGKM0740E";
   public final String EXCPT_ALIAS_ALIASRANGE_PARAM_COMBO = "CTGKM0741E";

   /**
    * Maps each Labels constant to a localized display string. displayAttribute uses that string as
    * the JSON property name for the attribute.
    */
   private final Map<Labels,String>labels = new HashMap<Labels,String>();
   /**
    * Message IDs thrown by exportKey and importKey when the key type is unknown or a private or
    * secret key request lacks the alias, password or range it needs.
    */
   private static final String EXCPT_INVALID_KEY_TYPE = "CTGKM0742E";
   private static final String EXCPT_PRIVATE_KEY_RANGE = "CTGKM0743E";
   private static final String EXCPT_PRIVATE_KEY_ALIAS_REQUIRED = "CTGKM0744E";
   private static final String EXCPT_SECRET_KEY_EITHER_ALIAS_RANGE = "CTGKM0745E";
   private static final String EXCPT_PRIVATE_KEY_PASSWORD_REQUIRED = "CTGKM0748E";

   /**
    * Attribute names accepted inside getKeyList's "attributes" parameter; validatePropertyNames
    * checks the parsed properties against this map.
    */
   private static final Map<String,Boolean> validAttributes = new HashMap<String,Boolean>();
   static {
      validAttributes.put("state",false);
   }

   /**
    * Body property names importKey accepts; validateRequestParameterNames checks the request
    * against this list before any value is read.
    */
   private static final ArrayList<String> ImportValidParamNames;
   static {
      ImportValidParamNames = new ArrayList<String>();
      ImportValidParamNames.add("alias");
      ImportValidParamNames.add("fileName");
      ImportValidParamNames.add("keyAlias");
      ImportValidParamNames.add("newAlias");
      ImportValidParamNames.add("password");
      ImportValidParamNames.add("type");
      ImportValidParamNames.add("usage");
   }

    /**
     * Query parameter names getKeyList accepts; offset and count drive pagination, and attributes
     * carries the state filter.
     */
    private static final ArrayList<String> ListValidParamNames;
    static {
       ListValidParamNames = new ArrayList<String>();
       ListValidParamNames.add("alias");
       ListValidParamNames.add("uuid");
       ListValidParamNames.add("usage");
       ListValidParamNames.add("attributes");
       ListValidParamNames.add("offset");
       ListValidParamNames.add("count");
    }

    /**
     * Body property names createSecretKey accepts; there is no key store parameter because the
     * store name is fixed in the handler.
     */
    private static final ArrayList<String> CreateValidParamNames;
    static {
       CreateValidParamNames = new ArrayList<String>();
       CreateValidParamNames.add("alias");
       CreateValidParamNames.add("keyGroupUuid");
       CreateValidParamNames.add("usage");
       CreateValidParamNames.add("aliasRange");
       CreateValidParamNames.add("numOfKeys");
    }

    /**
     * Message IDs that, when thrown by the key service during create or export, produce a 400
     * response instead of a 500; checkValidationErrorCodes matches an exception's ID against this
     * list.
     */
    private static final ArrayList<String> validationErrorCodes;
    static {
       validationErrorCodes = new ArrayList<String>();
       validationErrorCodes.add("CTGKM0401E");
       validationErrorCodes.add("CTGKM0402E");
       validationErrorCodes.add("CTGKM0404E");
       validationErrorCodes.add("CTGKM0405E");
       validationErrorCodes.add("CTGKM0406E");
       validationErrorCodes.add("CTGKM0407E");
    }

    /**
     * Body property names exportKey accepts; aliasRange is accepted here but only the secret key
     * path allows it.
     */
    private static final ArrayList<String> ExportValidParamNames;
    static {
       ExportValidParamNames = new ArrayList<String>();
       ExportValidParamNames.add("alias");
       ExportValidParamNames.add("fileName");
       ExportValidParamNames.add("keyAlias");
       ExportValidParamNames.add("aliasRange");
       ExportValidParamNames.add("password");
       ExportValidParamNames.add("type");
    }

    /**
     * Names allowed inside updateKey's "attributes" property; updateKey reads each of the three
     * and turns it into a field on the change-set key.
     */
    private static final Map<String,Boolean> validUpdateAttributes = new HashMap<String,Boolean>();
    static {
       validUpdateAttributes.put("compromised",false);
       validUpdateAttributes.put("information",false);
       validUpdateAttributes.put("groupName",false);
    }

    /**
     * Top-level body names for updateKey; usage sits here rather than inside attributes and is
     * validated with validateDeviceName.
     */
    private static final ArrayList<String> UpdateValidParamNames;
    static {
       UpdateValidParamNames = new ArrayList<String>();
       UpdateValidParamNames.add("uuid");
       UpdateValidParamNames.add("usage");
       UpdateValidParamNames.add("attributes");
    }

    /**
     * Export-only message IDs that exportKey maps to 400 in addition to validationErrorCodes.
     */
    private static final ArrayList<String> validationExportErrorCodes;
    static {
       validationExportErrorCodes = new ArrayList<String>();
       validationExportErrorCodes.add("CTGKM3042E");
    }

    /*
     * Constructor for KeyResource.
     *
     * Populates a hashmap of users-friendly labels for keys attributes.
     *
     * Initialize keyOpService key operation service.
     */
    public KeyResource(@Context HttpHeaders header, @Context ServletContext context, @Context HttpServletRequest request) throws KLMException {
       // super(...) must be the first statement; the getMessage calls below run after it, so they
       // see whatever state the parent constructor has set up.
       super(header, context, request);

       // Every Labels constant that buildResponseObject passes to displayAttribute has an entry
       // here; a new displayed attribute needs a matching put, or its JSON property name would
       // come out null.
       labels.put(Labels.UUID,getMessage("CTGKM0711I",null));
       labels.put(Labels.ALGORITHM,getMessage("CTGKM0712I",null));
       labels.put(Labels.ALIASES,getMessage("CTGKM0733I",null));
       labels.put(Labels.CERTIFICATIONS,getMessage("CTGKM0714I",null));
       labels.put(Labels.DESCRIPTION,getMessage("CTGKM0715I",null));
       labels.put(Labels.KEYSTORE_NAME,getMessage("CTGKM0734I",null));
       labels.put(Labels.KEYSTORE_UUID,getMessage("CTGKM0735I",null));
       labels.put(Labels.KEY_LENGTH,getMessage("CTGKM0718I",null));
       labels.put(Labels.OWNER,getMessage("CTGKM0719I",null));
       labels.put(Labels.KEY_STATE,getMessage("CTGKM0720I",null));
       labels.put(Labels.KEY_TYPE,getMessage("CTGKM0721I",null));
       labels.put(Labels.ACTIVATION_DATE,getMessage("CTGKM0722I",null));
       labels.put(Labels.ARCHIVE_TIME,getMessage("CTGKM0723I",null));
       labels.put(Labels.AUTO_STATE_CHANGE,getMessage("CTGKM0724I",null));
       labels.put(Labels.COMPROMISE_DATE,getMessage("CTGKM0725I",null));
       labels.put(Labels.CREATION_DATE,getMessage("CTGKM0726I",null));
       labels.put(Labels.DESTROY_DATE,getMessage("CTGKM0727I",null));
       labels.put(Labels.EXPIRATION_DATE,getMessage("CTGKM0728I",null));
       labels.put(Labels.RETIREMENT_DATE,getMessage("CTGKM0729I",null)); 
       labels.put(Labels.KEY_GROUP_IDS,getMessage("CTGKM0730I",null));
       labels.put(Labels.HASH_VALUE,getMessage("CTGKM0731I",null));
       labels.put(Labels.USAGE,getMessage("CTGKM0927I",null));
       labels.put(Labels.USAGE_MASK,getMessage("CTGKM1625I",null));
       labels.put(Labels.USAGE_LIMITS,getMessage("CTGKM1628I",null));
       labels.put(Labels.OPERATION_POLICY_NAME,getMessage("CTGKM1602I",null));
       labels.put(Labels.PROCESS_START_DATE,getMessage("CTGKM1626I",null));
       labels.put(Labels.PROTECT_STOP_DATE,getMessage("CTGKM1627I",null));
       labels.put(Labels.DEACTIVATION_DATE,getMessage("CTGKM1604I",null));
       labels.put(Labels.CONTACT_INFORMATION,getMessage("CTGKM1605I",null));
       labels.put(Labels.REVOCATION_REASON,getMessage("CTGKM1606I",null));
       labels.put(Labels.NAME,getMessage("CTGKM1607I",null ));
       labels.put(Labels.CRYPTOGRAPHIC_PARAMS,getMessage("CTGKM1608I",null));
       labels.put(Labels.OBJECT_GROUP,getMessage("CTGKM1609I",null));
       labels.put(Labels.LINK,getMessage("CTGKM1610I",null));
       labels.put(Labels.DIGEST,getMessage("CTGKM1611I",null));
       labels.put(Labels.APP_SPECIFIC_INFO,getMessage("CTGKM1612I",null));
       labels.put(Labels.CUSTOM_ATTRIBUTES,getMessage("CTGKM1613I",null));
       labels.put(Labels.LAST_CHANGED_DATE,getMessage("CTGKM1617I", null));
       labels.put(Labels.COMPROMISE_OCCURRENCE_DATE,getMessage("CTGKM1619I",null));
       labels.put(Labels.LEASE_TIME,getMessage("CTGKM1621I",null));

       // Fetched once per resource instance and shared by all handler methods on it.
       keyOpService = ServiceFactory.getKeyOperationService();
    }

    /*
     * REST API to create symmetric keys.
     *
     * @param   keyData - json object containing HTTP POST message body.
     * @return  json structure or error messages.
     */
    @POST 
    @Produces(MediaType.APPLICATION_JSON)
    public Response createSecretKey(OrderedJSONObject keyData) {

       // Parameter errors in this method return before the service is called; only service errors
       // after that point are checked against validationErrorCodes.
       debug.entry("server", CLASS_NAME, "createSecretKey");
       OrderedJSONObject responseObj = new OrderedJSONObject();
       int numkeys = 0;

       //verify user authentication
       try {
          // Authentication runs before any body parsing, so an unauthenticated caller gets only
          // the response carried by AuthVerificationException.
          verifyUserAuthentication();
       }catch (AuthVerificationException e) {
          debug.trace("server", CLASS_NAME, "createSecretKey", "Authentication Failed");
          debug.exit("server", CLASS_NAME, "createSecretKey");
          return e.getResponse();
       }

       try {
          // Unknown body property names are rejected here. CTGKM3023E is the one message ID this
          // handler reports as 500 at this stage; every other ID becomes 400.
          validateRequestParameterNames(keyData, CreateValidParamNames);
       }catch (KLMException e) {
          if (e.getMessageID().equals("CTGKM3023E"))
             return Util.errorResponse(500, Util.errorMessage(e, locale), locale);
          return Util.errorResponse(400, Util.errorMessage(e, locale), locale);
       }

       // These start as null and stay null when the request omits them; the checks below use both
       // null tests and isEmptyOrNull on them.
       String numkeysStr = null;
       String alias = null;
       String aliasRange = null;

       // Hardcoded to defaultKeyStore.
       String keyStoreName = "defaultKeyStore";

       // Optional; when present it is passed straight through to the generate call, and this
       // method does not check it.
       String keyGroupID = null;
       String usage = null;
       try {
          // numOfKeys is read as text and parsed only at step (6), so a non-numeric value is
          // reported there with CTGKM0630E rather than by the getter.
          numkeysStr = getParameterString(keyData, "numOfKeys");
          alias = getParameterStringNonBlank(keyData, "alias");
          aliasRange = getParameterStringNonBlank(keyData, "aliasRange");

          keyGroupID = getParameterStringNonBlank(keyData, "keyGroupUuid");

          //validate usage
          usage = getParameterStringRequiredNonBlank(keyData, "usage");
          // Canonicalizes the required usage. For example "lto" in any case becomes the LTO
          // default type name; an unknown or disallowed name throws and becomes a 400.
          usage = validateKeyDeviceName(usage);

          /*
           * (1).  "alias" and "aliasRange" cannot be combined; "numOfKeys" is only used for specifying the
           *       quantity of keys when alias is given.
           *
           * (2).  Specifying single alias without key quantity, then "1" is the default value.
           */
           if(!isEmptyOrNull(alias) && isEmptyOrNull(numkeysStr) ){
              // Example: a body with alias "abc" and no numOfKeys gets numkeysStr "1", so
              // generateKeys is later called with a count of 1.
              numkeysStr = "1";
           }

           // (3). Allow either alias or aliasRange
           if( isEmptyOrNull(alias) )
           {
              // Neither alias nor aliasRange given: the request has nothing to name the keys, so
              // it fails with EXCPT_ALIAS_ALIASRANGE_PARAM_REQUIRED.
              if ( isEmptyOrNull(aliasRange) )
              {
                 throw new KLMException( EXCPT_ALIAS_ALIASRANGE_PARAM_REQUIRED );
              }
           }
           else
           {
              // Both alias and aliasRange given: they are mutually exclusive, so the request fails
              // with EXCPT_ALIAS_ALIASRANGE_PARAM_COMBO.
              if ( !isEmptyOrNull(aliasRange) )
              {
                 throw new KLMException( EXCPT_ALIAS_ALIASRANGE_PARAM_COMBO );
              }
           }

           //(4). Possible error messages: CTGKM0739E ( numOfKeys AND aliasRange cannot be specified at the same time
           if(( numkeysStr!=null )&&(aliasRange!=null)){
              // This uses plain null tests rather than isEmptyOrNull, so it compares the raw
              // getter results together with the "1" default from step (2).
              throw new KLMException(EXCPT_NUMOFKEYS_ALIASRANGE_PARAM_COMBO);
           }
           
           // An alias containing a dash is validated as an alias range.
           if (alias!= null) {
        	   // Example: "abc-1" passes, because the prefix "abc" is all letters and the rest
        	   // "-1" contains a dash; "ab-12" fails with CTGKM0429E, because the prefix "ab-"
        	   // holds a non-letter.
        	   if (alias.contains("-")) {
        		   validateAliasRange(alias);
        	   }
           }

           //(5). Validate the alias range
           if(aliasRange != null){
              //The first three characters of aliasRange must be letters, otherwise throw exception "invalid range".
              validateAliasRange(aliasRange);
              // After step (4), numkeysStr is null whenever aliasRange is set, so this request
              // later takes the generateKey branch with the range string.
              alias = aliasRange; //aliasRange & numkeys can NOT co-exist.
           }

          //(6).Finally, possible error messages: CTGKM0630E
           try{
              // For example "5" becomes 5 and "five" becomes CTGKM0630E quoting the raw text; zero
              // or negative counts are not rejected here and go to the service as given.
              if(numkeysStr != null)
                 numkeys = Integer.valueOf(numkeysStr);
           }catch (NumberFormatException e) {
              throw new KLMException("CTGKM0630E", new Object[] {numkeysStr, "Value must be a number"});
           }

       }catch (KLMException e) {
          // Same mapping as the parameter-name check: CTGKM3023E gives 500 and any other
          // validation ID gives 400.
          if (e.getMessageID().equals("CTGKM3023E"))
             return Util.errorResponse(500, Util.errorMessage(e, locale), locale);
          return Util.errorResponse(400, Util.errorMessage(e, locale), locale);
       }

       try{
          //Now assembled all paramaters as specified, validation completed.
          KLMKeyStore ks = new KLMKeyStore();
          // The store is chosen only by name; the KLMKeyStore carries nothing else into the
          // generate call.
          ks.setKeyStoreName(keyStoreName);
          KeyOpStatus keyOpStatus;
          // numkeysStr is null only in the aliasRange case, so the range goes to generateKey;
          // otherwise the alias and parsed count go to generateKeys.
          if(numkeysStr == null)
          {
             keyOpStatus = keyOpService.generateKey(userSession, usage, keyGroupID, aliasRange, ks);
          } else
             keyOpStatus = keyOpService.generateKeys(userSession, usage, keyGroupID, alias, numkeys, ks);

          // Joins each per-key exception message followed by a newline; a null or empty exception
          // list leaves the builder empty and selects the success branch below.
          List<? extends Exception> expList = keyOpStatus.getExceptions();
          StringBuilder exceptnMsg = new StringBuilder();
          
          if(expList!=null && expList.size()>0){
             Iterator<? extends Exception> expItr = expList.iterator();
             while (expItr.hasNext()){
                Exception exceptn = expItr.next();
                exceptnMsg.append(exceptn.getMessage() + "\n");
             }
          }

          List<String> duplicateAliasList = keyOpStatus.getDuplicatedAliasList();
          List<String> createSuccessList = keyOpStatus.getSuccessfulAliasList();
          List<String> createFailureList = keyOpStatus.getFailedAliasList();

          // The iterators are made before branching; only one branch runs, so each iterator is
          // consumed at most once.
          Iterator<String> successList = createSuccessList.iterator();   
          Iterator<String> extraAliasList = duplicateAliasList.iterator();
          Iterator<String> failedAliasList=createFailureList.iterator();

          // Both branches put the same three arrays under the same keys (6011I for created
          // aliases, 6012I for duplicates, 6013I for failures); this branch also adds the joined
          // exception text under 6010I. Either way the HTTP status is the 200 from
          // successResponse.
          if (exceptnMsg.length()>0){
             debug.trace("server", CLASS_NAME, "createSecretKey", "Keys Created With Exception.");

             // Each alias is wrapped as an object keyed by the 6016I label; an empty list still
             // writes an empty array, so the key is always present in the response.
             if(!createSuccessList.isEmpty()){
                JSONArray successAliasList = new JSONArray();
                while(successList.hasNext()){
                   OrderedJSONObject obj = new OrderedJSONObject();
                   obj.put(resource.getString("CTGKM6016I"), successList.next());
                   successAliasList.add(obj);
                }
                responseObj.put(resource.getString("CTGKM6011I"), successAliasList);
             } else{
                JSONArray successAliasList = new JSONArray();
                responseObj.put(resource.getString("CTGKM6011I"), successAliasList);
             }

             if(!duplicateAliasList.isEmpty()){
                JSONArray duplicateAliasLists=new JSONArray();
                while(extraAliasList.hasNext()){
                   OrderedJSONObject obj = new OrderedJSONObject();
                   obj.put(resource.getString("CTGKM6016I"), extraAliasList.next());
                   duplicateAliasLists.add(obj);
                }
                responseObj.put(resource.getString("CTGKM6012I"), duplicateAliasLists);
             } else{
                JSONArray duplicateAliasLists=new JSONArray();
                responseObj.put(resource.getString("CTGKM6012I"), duplicateAliasLists);
             }

             if(!createFailureList.isEmpty()){
                JSONArray list=new JSONArray();
                while(failedAliasList.hasNext()){
                   OrderedJSONObject obj = new OrderedJSONObject();
                   obj.put(resource.getString("CTGKM6016I"), failedAliasList.next());
                   list.add(obj);
                }
                responseObj.put(resource.getString("CTGKM6013I"), list);
             } else{
                JSONArray list=new JSONArray();
                responseObj.put(resource.getString("CTGKM6013I"), list);
             }
             // The text keeps the trailing newline from the last appended message.
             responseObj.put(resource.getString("CTGKM6010I"), exceptnMsg.toString());

          } else{ //no exception messages, Success.
             // Same three arrays as above, without the 6010I exception text.
             debug.trace("server", CLASS_NAME, "createSecretKey", "Keys Created Successfully.");

             if(!createSuccessList.isEmpty()){
                JSONArray successAliasList = new JSONArray();
                while(successList.hasNext()){
                   OrderedJSONObject obj = new OrderedJSONObject();
                   obj.put(resource.getString("CTGKM6016I"), successList.next());
                   successAliasList.add(obj);
                }
                responseObj.put(resource.getString("CTGKM6011I"), successAliasList);
             } else{
                JSONArray successAliasList = new JSONArray();
                responseObj.put(resource.getString("CTGKM6011I"), successAliasList);
             }

             if(!duplicateAliasList.isEmpty()){
                JSONArray duplicateAliasLists=new JSONArray();
                while(extraAliasList.hasNext()){
                   OrderedJSONObject obj = new OrderedJSONObject();
                   obj.put(resource.getString("CTGKM6016I"), extraAliasList.next());
                   duplicateAliasLists.add(obj);
                }
                responseObj.put(resource.getString("CTGKM6012I"), duplicateAliasLists);
             } else{
                JSONArray duplicateAliasLists=new JSONArray();
                responseObj.put(resource.getString("CTGKM6012I"), duplicateAliasLists);
             }

             if(!createFailureList.isEmpty()){
                JSONArray list=new JSONArray();
                while(failedAliasList.hasNext()){
                   OrderedJSONObject obj = new OrderedJSONObject();
                   obj.put(resource.getString("CTGKM6016I"), failedAliasList.next());
                   list.add(obj);
                }
                responseObj.put(resource.getString("CTGKM6013I"), list);
             } else{
                JSONArray list=new JSONArray();
                responseObj.put(resource.getString("CTGKM6013I"), list);
             }

          }
       } catch (KLMException e) {
          // Only service errors whose ID is in validationErrorCodes are treated as caller mistakes
          // (400); any other ID is logged with a stack trace and returned as 500.
          if(checkValidationErrorCodes(e.getMessageID(),validationErrorCodes)){
             debug.trace("server", CLASS_NAME, "createSecretKey", e.getLocalizedMessage());
             return Util.errorResponse(400, Util.errorMessage(e, locale), locale);
          }
          debug.trace("server", CLASS_NAME, "createSecretKey", e.getLocalizedMessage());
          e.printStackTrace();
          return Util.errorResponse(500, Util.errorMessage(e, locale), locale);
       }

       // Partial failures, duplicates and exception text all still come back with a success
       // status; callers must inspect the arrays.
       return Util.successResponse(responseObj, locale);
    }

    //function to validate keyDeviceName
    protected String validateKeyDeviceName(String keyDeviceName) throws KLMException {

       // A null usage passes through as null. The LTO, DS5K and GENERIC default names match
       // case-insensitively and come back in canonical spelling. Any other name must exist
       // (CTGKM0830E) and belong to the LTO, DS5K or GENERIC family (CTGKM1146E), and is then
       // returned as the caller spelled it.
       if (keyDeviceName == null)
          return null;

       //valid if it's default lto
       if (keyDeviceName.equalsIgnoreCase(DefaultDeviceType.LTO.getDeviceTypeName())) {
          return DefaultDeviceType.LTO.getDeviceTypeName();
       }

       //valid if it's default ds5k
       if (keyDeviceName.equalsIgnoreCase(DefaultDeviceType.DS5K.getDeviceTypeName())) {
          return DefaultDeviceType.DS5K.getDeviceTypeName();
       }

       //support DS5000
       if (keyDeviceName.equalsIgnoreCase("DS5000") && DefaultDeviceType.DS5K.getDeviceTypeName().equals("DS5000") ) {
          return DefaultDeviceType.DS5K.getDeviceTypeName();
       }

       //valid if it's default generic
       if (keyDeviceName.equalsIgnoreCase(DefaultDeviceType.GENERIC.getDeviceTypeName())) {
          return DefaultDeviceType.GENERIC.getDeviceTypeName();
       }

       // Lookup for names that are not one of the default types; a null result means the name is
       // unknown to the device service.
       KLMDeviceType keyDevice = ServiceFactory.getDeviceService().lookupDeviceType(userSession, keyDeviceName);
       if (keyDevice == null)
          throw new KLMException("CTGKM0830E", new Object[] {keyDeviceName});

       //validate against allowed base device family
       int devFamilyID = keyDevice.getBaseDeviceFamily();

       // Families are compared by ordinal, so the int from getBaseDeviceFamily must follow the
       // declaration order of BaseDeviceFamily.
       if (devFamilyID != BaseDeviceFamily.LTO.ordinal()
             && devFamilyID != BaseDeviceFamily.DS5K.ordinal()
             && devFamilyID != BaseDeviceFamily.GENERIC.ordinal())
          throw new KLMException("CTGKM1146E", new Object[] {keyDeviceName});

       return keyDeviceName;
    } 

    /**
     * Checks only the shape of the range: at least three characters, the first three letters, and
     * a dash somewhere after them. Example: "abc100-200" passes, "ab" fails with CTGKM0429E, and
     * "abc100" fails with CTGKM0430E; the numbers around the dash are not checked.
     */
    private void validateAliasRange(String aliasRange) throws KLMException {
       // string should start with 3 letters, followed by a range containing a dash.
       if (aliasRange.length() < 3)
          throw new KLMException("CTGKM0429E");

       // Safe because the length check above guarantees at least three characters.
       String prefix = aliasRange.substring(0, 3);

       debug.trace("admin", CLASS_NAME, "validateAliasRange", "get prefix = " + prefix);

       // Character.isLetter accepts any Unicode letter, not only ASCII.
       for (int i=0; i<prefix.length();i++){
          if(!Character.isLetter(prefix.charAt(i))){
             throw new KLMException("CTGKM0429E");
          }
       }

       // Everything after the three-letter prefix; a dash inside the prefix is already rejected by
       // the letter loop.
       String range = aliasRange.substring(3);
       debug.trace("admin", CLASS_NAME, "validateAliasRange", "get range =" + range);

       if (!range.contains("-")) 
          throw new KLMException("CTGKM0430E");
    }

    /*
     * REST API to delete a symmetric key for a specific alias.
     *
     * @param   alias - name of key alias.
     * @return  json structure or error messages.
     */
    @DELETE
    @Path("{alias}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteKey(@PathParam("alias") String alias) {

       // The key is picked by alias within the fixed default store; there is no body to validate.
       debug.entry("server", CLASS_NAME, "deleteKey");
       OrderedJSONObject responseObj = new OrderedJSONObject();

       //verify user authentication
       try {
          verifyUserAuthentication();
       }catch (AuthVerificationException e) {
          debug.trace("server", CLASS_NAME, "deleteKey", "Authentication Failed");
          debug.exit("server", CLASS_NAME, "deleteKey");
          return e.getResponse();
       }

       String keyStoreName = "defaultKeyStore";

       // The KLMKey here only carries the alias from the path and the store name, as the selector
       // passed to destroyKey.
       KLMKey key = new KLMKey();

       key.setAlias(alias);
       key.setKeyStoreName(keyStoreName);

       try {
          // Every service failure here, whatever its ID, is returned as 500; unlike create and
          // export there is no 400 mapping.
          keyOpService.destroyKey(userSession, key);

          // Success reports status "0" under 6008I and the localized 6026I text under 6010I, the
          // same shape exportKey and updateKey use.
          responseObj.put(resource.getString("CTGKM6008I"), "0");

          responseObj.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM6026I"));
       } catch (KLMException e) {
          debug.trace("server", CLASS_NAME, "deleteKey", e.getLocalizedMessage());
          e.printStackTrace();
          return Util.errorResponse(500, Util.errorMessage(e, locale), locale);
       }
       return Util.successResponse(responseObj, locale);
    }

    /*
     * utility method to get the list as a string.
     */
    private String getListAsString (Collection<String> aList) {
       // Appends each element followed by a space, so ["a","b"] gives "a b " with a trailing
       // space; a null or empty collection gives "".
       StringBuffer result = new StringBuffer(80);

       if (aList!=null) {
          Iterator<String> iter = aList.iterator();
          while (iter.hasNext()) {
             result.append(iter.next()).append(' ');
          }
       }
       return result.toString();
    }

  //function to validate device protocol name
    protected String validateDeviceProtocolName(String deviceProtocolName) throws KLMException {

       // A null name passes through as null. The SSL (also literally "SSL SERVER"), SSLClient,
       // SPIKE, SPIKEClient, GENERIC, LTO and DS5K default names return their canonical device
       // type names. The TS3592 and DS8K default names return family names instead. Other names
       // must exist and belong to one of five families, or CTGKM0830E or CTGKM1162E is thrown.
       if (deviceProtocolName == null)
          return null;

       //valid if it's default SSL
       if (deviceProtocolName.equalsIgnoreCase(DefaultDeviceType.SSL.getDeviceTypeName())
             || deviceProtocolName.equalsIgnoreCase("SSL SERVER")) {
          return DefaultDeviceType.SSL.getDeviceTypeName();
       }

       //valid if it's default SSL client
       if (deviceProtocolName.equalsIgnoreCase(DefaultDeviceType.SSLClient.getDeviceTypeName())) {
          return DefaultDeviceType.SSLClient.getDeviceTypeName();
       }

       //valid if it's default SPIKE
       if (deviceProtocolName.equalsIgnoreCase(DefaultDeviceType.SPIKE.getDeviceTypeName())) {
          return DefaultDeviceType.SPIKE.getDeviceTypeName();
       }

       //valid if it's default SPIKE Client
       if (deviceProtocolName.equalsIgnoreCase(DefaultDeviceType.SPIKEClient.getDeviceTypeName())) {
          return DefaultDeviceType.SPIKEClient.getDeviceTypeName();
       }

       //valid if it's default ts3592
       if (deviceProtocolName.equalsIgnoreCase(DefaultDeviceType.TS3592.getDeviceTypeName())) {
          // This returns the family name rather than the device type name, so callers get the
          // family's spelling for this input.
          return BaseDeviceFamily.TS3592.getFamilyName();
       }

       //valid if it's default ds8k
       if (deviceProtocolName.equalsIgnoreCase(DefaultDeviceType.DS8K.getDeviceTypeName())) {
          return BaseDeviceFamily.DS8K.getFamilyName();
       }

       //support DS8K and DS8000
       if ((deviceProtocolName.equalsIgnoreCase("DS8K") || deviceProtocolName.equalsIgnoreCase("DS8000")) 
             && DefaultDeviceType.DS8K.getDeviceTypeName().equals("DS8000")) {
          // When DS8K's device type name is "DS8000", that spelling is already caught by the check
          // above and returns the family name; this branch then serves the "DS8K" spelling and
          // returns the device type name.
          return DefaultDeviceType.DS8K.getDeviceTypeName();
       }

       //valid if it's default generic
       if (deviceProtocolName.equalsIgnoreCase(DefaultDeviceType.GENERIC.getDeviceTypeName())) {
          return DefaultDeviceType.GENERIC.getDeviceTypeName();
       }

       //valid if it's default lto
       if (deviceProtocolName.equalsIgnoreCase(DefaultDeviceType.LTO.getDeviceTypeName())) {
          return DefaultDeviceType.LTO.getDeviceTypeName();
       }
       //valid if it's default ds5k
       if (deviceProtocolName.equalsIgnoreCase(DefaultDeviceType.DS5K.getDeviceTypeName())) {
          return DefaultDeviceType.DS5K.getDeviceTypeName();
       }

       // Fallback lookup for names that are not defaults; the returned name is the caller's
       // spelling.
       KLMDeviceType deviceProtocol = ServiceFactory.getDeviceService().lookupDeviceType(userSession, deviceProtocolName);
       if (deviceProtocol == null)
          throw new KLMException("CTGKM0830E", new Object[] {deviceProtocolName});

       //validate against allowed base device protocol family
       int devFamilyID = deviceProtocol.getBaseDeviceFamily();

       // Allowed families here are TS3592, DS8K, GENERIC, LTO and DS5K, compared by ordinal like
       // in validateKeyDeviceName.
       if (devFamilyID != BaseDeviceFamily.TS3592.ordinal()
             && devFamilyID != BaseDeviceFamily.DS8K.ordinal()
             && devFamilyID != BaseDeviceFamily.GENERIC.ordinal()
             && devFamilyID != BaseDeviceFamily.LTO.ordinal()
             && devFamilyID != BaseDeviceFamily.DS5K.ordinal())
          throw new KLMException("CTGKM1162E", new Object[] {deviceProtocolName});
       return deviceProtocolName;
    } 

    /**
     * Returns true whenever no state filter was given. With a filter, pending needs getPending()
     * == 1, compromised needs COMPROMISED or DESTROYED_COMPROMISED, and stateVal -1 skips the
     * exact-state test. Example: with stateVal ACTIVE, a key in UNKNOWN state still passes. A null
     * key always fails.
     */
    private boolean matchesAttributes(KLMKey key, boolean hasState, int stateVal, boolean pending, boolean compromised) {

       if (key==null)
          return false;

       if (hasState) {
          if (pending && key.getPending()!=1)
             return false;
          if (compromised && (key.getState() != KeyState.COMPROMISED) && (key.getState()!=KeyState.DESTROYED_COMPROMISED))
             return false;
          //a known state must match the requested state
          if ((stateVal != -1) && (key.getState()!=KeyState.UNKNOWN) && (key.getState()!=stateVal)) 
             return false;
       }
       return true;
    }

    /*
     * Get a list of the keys on the server that matches the specified search filters.
     *  token pagination: offset should begin with 1 but not 0.
     *
     * @return The list of Keys.
     */
    @GET 
    @Produces(MediaType.APPLICATION_JSON)
    public Response getKeyList() {

       // Filters come from query parameters; one search path is chosen in priority order uuid,
       // then alias, then attributes, then the whole store, and usage and state are applied on
       // top.
       debug.entry("server", CLASS_NAME, "getKeyList");

       int count;
       int offset;
       Properties keyAttributes = null;
       String uuid = null;
       String usage = null;
       Integer offsetValue = null;
       Integer countValue = null;
       String alias = null;
       String keyStoreName = null;

       boolean validAlias = true;
       boolean hasState = false;
       boolean hasPending = false;
       boolean hasCompromised = false;

       // -1 means no exact state filter, the sentinel also understood by matchesAttributes and
       // passed to getKeysInStore.
       int stateVal = -1;

       KLMKey key = null;
       Collection<KLMKey> keyList = null;
       // Starts empty so the uuid and alias paths can append matching keys to it; the other paths
       // replace it with the service's collection.
       Collection<KLMKey> retrievedKeyList = new ArrayList<KLMKey>();

       JSONArray jsonArray = new JSONArray();
       OrderedJSONObject responseObj = new OrderedJSONObject();
       OrderedJSONObject jsonObject = null;

       //verify user authentication
       try {
          verifyUserAuthentication();
       }catch (AuthVerificationException e) {
          debug.trace("server", CLASS_NAME, "getKeyList", "Authentication Failed");
          debug.exit("server", CLASS_NAME, "getKeyList");
          return e.getResponse();
       }

       try {
          // Checks the query parameter names of the servlet request rather than a JSON body.
          validateRequestParameterNames(servletRequest, ListValidParamNames);
       }catch (KLMException e) {
          return Util.errorResponse(400, Util.errorMessage(e, locale), locale);
       }

       try {
          alias = getOrigParameterString(servletRequest, "alias");
          uuid = getParameterString(servletRequest, "uuid");

          keyStoreName = "defaultKeyStore";

          usage = getParameterString(servletRequest, "usage");
          // Canonicalizes usage with the protocol-name rules; an unknown or disallowed name
          // becomes a 400 through the catch below.
          usage = validateDeviceProtocolName(usage);

          // Parsed into Properties and then checked against validAttributes, so only a "state"
          // entry gets past validation.
          keyAttributes = getParameterProperties(servletRequest, "attributes");
          //verify valid attributes were specified
          validatePropertyNames(keyAttributes, validAttributes, "attributes");

          // Both values must be positive and non-zero when given; offsets start at 1, not 0.
          offsetValue = getParameterIntPositiveNonZero(servletRequest, "offset");
          countValue = getParameterIntPositiveNonZero(servletRequest, "count");

          //verify valid values were specified
          validatePaginationParameters(offsetValue, countValue);
          // Defaults apply only when neither offset nor count is given: the first page of up to
          // 2000 keys.
          if (offsetValue == null && countValue == null) {
             offset = 1;
             count = 2000;

          } else {
             offset = offsetValue;
             count = countValue;
          }
       }catch (KLMException e) {
          return Util.errorResponse(400, Util.errorMessage(e, locale), locale);
       }

       //build the search key
       int usageId = -1;
       KLMDeviceType dType = null;
       boolean filterByAlias = !isEmptyOrNull(alias);
       boolean filterByUsage = !isEmptyOrNull(usage);

       if (filterByUsage) {
          try {
             // Key device types are compared against this instance id; a lookup failure here is a
             // server error (500).
             dType = ServiceFactory.getDeviceService().lookupDeviceType(userSession, usage);
             usageId = dType.getInstanceId();
          } catch (KLMException e) {
             return Util.errorResponse(500, Util.errorMessage(e, locale), locale);   
          }
       }

       //Build the search key
       if (keyAttributes != null && keyAttributes.size() != 0) {

          //See if attributes were specified
          String stateVal2 = keyAttributes.getProperty("state");
          // "compromised", "pending" and "active" (any case) are accepted; each sets hasState.
          // Only "active" fills stateVal, and any other value is a 400 with CTGKM0630E.
          if (!isEmptyOrNull(stateVal2)) {
             hasState = true;

             if (stateVal2.equalsIgnoreCase("compromised")) {
                hasCompromised = true;

             } else if (stateVal2.equalsIgnoreCase("pending")) {
                hasPending = true;

             } else if (stateVal2.equalsIgnoreCase("active")) {
                stateVal = KeyState.ACTIVE;

             } else {
                return Util.errorResponse(400, Util.errorMessage(new KLMException("CTGKM0630E", new Object[] {
                      "attributes", "state = "
                      + stateVal2}), locale), locale);
             }
          }
       }

       try {
          // A uuid outranks alias and attributes; alias and usage are then checked against the
          // single key found rather than used to search.
          if (!isEmptyOrNull(uuid)) {
             //find the associated key based on UUID
             try {
                // CTGKM1100E from the search clears validAlias and leaves key null, so the result
                // is empty; any other error goes to the outer catch and becomes 500.
                key = keyOpService.searchKey(userSession, uuid);
             } catch (KLMException e) {
                if (e.getMessageID().equals("CTGKM1100E"))
                   validAlias = false;
                else
                   throw e;
             }

             // a single key can only be part of the first page
             boolean validKey = ((offset == 1 && count > 0) ? true : false);

             //key is found for the specified UUID
             if (key == null) {
                // No key for this uuid, so nothing is added to the result.
                validKey = false;

                //compare alias, usage, and attributes.
             } else if (filterByAlias && !key.getAlias().equalsIgnoreCase(alias)) {
                // The alias filter compares case-insensitively against the key's primary alias
                // only.
                validKey = false;

             } else if (filterByUsage && key.getDeviceType() != DefaultDeviceType.UNKNOWN.ordinal()
                   && key.getDeviceType() != DefaultDeviceType.CONFLICTED.ordinal()
                   && key.getDeviceType() != usageId) {
                // A key with a known, non-conflicted device type must match the requested usage id
                // exactly.
                validKey = false;

             } else if (filterByUsage && (key.getDeviceType() == DefaultDeviceType.UNKNOWN.ordinal()
                   || key.getDeviceType() == DefaultDeviceType.CONFLICTED.ordinal())
                   && (DefaultDeviceType.DS8K.ordinal() != usageId)
                   && (!BaseDeviceFamily.TS3592.getFamilyName().equalsIgnoreCase(dType.getBaseDeviceFamilyName()))
                   && (DefaultDeviceType.SSL.ordinal() != usageId)) {
                // Keys of UNKNOWN or CONFLICTED type are kept only when usage is DS8K's ordinal, a
                // TS3592-family type or SSL's ordinal. Example: usage LTO with an UNKNOWN-type key
                // drops the key.
                validKey = false;

             } else if (!matchesAttributes(key, hasState, stateVal, hasPending, hasCompromised)) {
                validKey = false;

             }

             // validKey began true only for offset 1 with a positive count, so a matching key
             // requested with offset 2 yields an empty page.
             if (validKey)
                retrievedKeyList.add(key);

          } else if (!isEmptyOrNull(alias)) {
             // The service applies offset and count to the alias search; usage and state are then
             // filtered in memory, so a page can hold fewer than count keys.
             KLMKey searchKey = new KLMKey();

             if (filterByUsage)
                searchKey.setDeviceType(usageId);

             searchKey.setAlias(alias);
             searchKey.setKeyStoreName(keyStoreName);

             keyList = keyOpService.searchKeys(userSession, searchKey, offset, count);
             // A null or empty result marks the alias as not found and skips the loop.
             if (keyList == null || keyList.size() == 0)
                validAlias = false;

             if (validAlias)
                for (Iterator<KLMKey> iter = keyList.iterator(); iter.hasNext();) {
                   key = iter.next();

                   boolean validKey = true;

                   //compare usage and other attributes with search key
                   if ((filterByUsage && key.getDeviceType() != DefaultDeviceType.UNKNOWN.ordinal()
                         && key.getDeviceType() != DefaultDeviceType.CONFLICTED.ordinal() && key.getDeviceType() != usageId)
                         || (filterByUsage && (key.getDeviceType() == DefaultDeviceType.UNKNOWN.ordinal() || key
                               .getDeviceType() == DefaultDeviceType.CONFLICTED.ordinal())
                               && (DefaultDeviceType.DS8K.ordinal() != usageId)
                               && (!BaseDeviceFamily.TS3592.getFamilyName().equalsIgnoreCase(dType.getBaseDeviceFamilyName()))
                               && (DefaultDeviceType.SSL.ordinal() != usageId))
                         || !matchesAttributes(key, hasState, stateVal, hasPending, hasCompromised))
                      validKey = false;


                   if (validKey)
                      retrievedKeyList.add(key);

                }

          } else if (keyAttributes != null && keyAttributes.size() != 0) {

             // The pending filter is pushed into the search key; its results are not passed
             // through matchesAttributes afterwards.
             if (hasPending) {
                KLMKey searchKey = new KLMKey();
                searchKey.setPending(true);
                if (filterByUsage)
                   searchKey.setDeviceType(usageId);
                retrievedKeyList = keyOpService.searchKeys(userSession, searchKey, offset, count);
             } else {
                // Otherwise the store query gets stateVal (ACTIVE or -1) and an "aliasprefix"
                // property if present, which is null when absent.
                String aliasPrefix = keyAttributes.getProperty("aliasprefix");
                retrievedKeyList = keyOpService.getKeysInStore(userSession, keyStoreName, null, stateVal, aliasPrefix, offset, count, usage);
             }

             // "compromised" leaves stateVal at -1, so the store page is fetched unfiltered and
             // narrowed here; the returned page may be shorter than count.
             if (hasCompromised) {
                Collection<KLMKey> storeKeys = retrievedKeyList;
                retrievedKeyList = new ArrayList<KLMKey>();
                for (KLMKey k : storeKeys)
                   if (matchesAttributes(k, hasState, stateVal, hasPending, hasCompromised))
                      retrievedKeyList.add(k);
             }

          } else {
             // No uuid, alias or attributes: one page of the whole default store, narrowed only by
             // usage.
             retrievedKeyList = keyOpService.getKeysInStore(userSession, keyStoreName, null, -1, null, offset, count, usage);
          }

       } catch (KLMException e) {
          //create response structure
          return Util.errorResponse(500, Util.errorMessage(e, locale), locale);
       }

       //process the keys
       Map<Integer,String>hasReportedDeviceGroup = new HashMap<Integer,String>();

       // The device type name cache is shared by every key in this response, so each distinct id
       // is looked up at most once per request.
       for (Iterator<KLMKey> iter = retrievedKeyList.iterator(); iter.hasNext();) {
          key = iter.next();
          jsonObject = buildResponseObject(key, hasReportedDeviceGroup);
          jsonArray.add(jsonObject);
       }

       // An empty result returns a message object built from CTGKM0710I with the count 0, instead
       // of an empty array, still with a success status.
       if (retrievedKeyList == null || retrievedKeyList.size() == 0 || retrievedKeyList.isEmpty()) {
          responseObj = new OrderedJSONObject();
          int ln = retrievedKeyList == null ? 0 : retrievedKeyList.size();

          responseObj.put(resource.getString("CTGKM6010I"), getMessage("CTGKM0710I",new Object[] {ln}));
          return Util.successResponse(responseObj, locale);
       }
       debug.exit("klmcli", CLASS_NAME, "getKeyList");
       return Util.successResponse(jsonArray, locale);
    }

    /**
     * Identifies each attribute buildResponseObject can display; displayAttribute resolves a
     * constant to its localized name through the labels map, so declaration order plays no part in
     * the output.
     */
    private enum Labels {
       UUID,
       ALGORITHM,
       ALIASES,
       CERTIFICATIONS,
       DESCRIPTION,
       KEYSTORE_NAME,
       KEYSTORE_UUID,
       KEY_LENGTH,
       OWNER,
       KEY_STATE,
       KEY_TYPE,
       ACTIVATION_DATE,
       ARCHIVE_TIME,
       AUTO_STATE_CHANGE,
       COMPROMISE_DATE,
       CREATION_DATE,
       DESTROY_DATE,
       EXPIRATION_DATE,
       RETIREMENT_DATE,
       KEY_GROUP_IDS,
       HASH_VALUE,
       USAGE,
       UNIQUE_IDENTIFIER,
       CRYPTOGRAPHIC_ALGORITHM,
       CRYPTOGRAPHIC_LENGTH,
       USAGE_MASK,
       USAGE_LIMITS,
       OPERATION_POLICY_NAME,
       PROCESS_START_DATE,
       PROTECT_STOP_DATE,
       DEACTIVATION_DATE,
       CONTACT_INFORMATION,
       REVOCATION_REASON,
       NAME,
       CRYPTOGRAPHIC_PARAMS,
       OBJECT_GROUP,
       LINK,
       DIGEST,
       APP_SPECIFIC_INFO,
       CUSTOM_ATTRIBUTES,
       TYPE, 
       INITIAL_DATE,
       LAST_CHANGED_DATE,
       ARCHIVE_DATE,
       COMPROMISE_OCCURRENCE_DATE,
       LEASE_TIME,
       STATE; 
    }

    /**
     * Build OrderedJSONObject for key attributes
     * @param key
     * @param hasReportedDeviceGroup cache of device type names by id
     * @return OrderedJSONObject
     */
    private OrderedJSONObject buildResponseObject(KLMKey key, Map<Integer,String>hasReportedDeviceGroup) {

       // Builds the JSON for one key. The device type name is cached across keys through
       // hasReportedDeviceGroup, and scalar, date, list and structured attributes are all rendered
       // as strings by displayAttribute.
       OrderedJSONObject responseObj = new OrderedJSONObject();
       String aliases = getListAsString(key.getAliases());
       String keystores = getListAsString(key.getKeyStoreNames());
       int deviceGroupId = key.getDeviceType();
       String deviceGroupName = null;

       // -1 means the key has no device type, leaving deviceGroupName null, which is shown as ""
       // under the usage label.
       if (deviceGroupId != -1) {

          // A failed lookup is swallowed and not cached, so the key is still listed with an empty
          // usage, and the next key with the same id tries the lookup again.
          if (!hasReportedDeviceGroup.containsKey(deviceGroupId)) {// look up each device type only once
             try {
                KLMDeviceType deviceGroup = ServiceFactory.getDeviceService().lookupDeviceType(userSession, deviceGroupId);
                deviceGroupName = deviceGroup.getName();
                hasReportedDeviceGroup.put(deviceGroupId, deviceGroupName);
             } catch (KLMException e) {
             }
          } else {
             deviceGroupName = hasReportedDeviceGroup.get(deviceGroupId);
          }
       }

       //build the string response message here
       displayAttribute(responseObj, Labels.UUID, key.getUUID());
       // The attributes are put into responseObj in the order of these calls.
       displayAttribute(responseObj, Labels.DESCRIPTION, key.getDescription());
       displayAttribute(responseObj, Labels.ALIASES, aliases);
       displayAttribute(responseObj, Labels.ALGORITHM, key.getAlgorithm());
       // The length is rendered as a decimal string, for example 256 becomes "256".
       displayAttribute(responseObj, Labels.KEY_LENGTH, Integer.toString(key.getLength()));
       displayAttribute(responseObj, Labels.KEY_TYPE, key.getType());
       displayAttribute(responseObj, Labels.OWNER, key.getOwner());
       displayAttribute(responseObj, Labels.KEYSTORE_NAME, keystores);
       String keystoreuuids = getListAsString(key.getKeyStoreUuids());
       displayAttribute(responseObj, Labels.KEYSTORE_UUID, keystoreuuids);
       displayAttribute(responseObj, Labels.KEY_STATE, key.getStateName());
       displayAttribute(responseObj, Labels.ACTIVATION_DATE, getDateValue(key.getActivationDate()));
       displayAttribute(responseObj, Labels.ARCHIVE_TIME, getDateValue(key.getArchiveDate()));
       displayAttribute(responseObj, Labels.COMPROMISE_DATE, getDateValue(key.getCompromiseDate()));
       displayAttribute(responseObj, Labels.CREATION_DATE, getDateValue(key.getInitialDate()));
       // The expiration label is filled from getDeactivationDate(); the separate DEACTIVATION_DATE
       // entry further down comes from getDeactivation().
       displayAttribute(responseObj, Labels.EXPIRATION_DATE, getDateValue(key.getDeactivationDate()));
       displayAttribute(responseObj, Labels.DESTROY_DATE, getDateValue(key.getDestroyDate()));
       String keygroupids = getListAsString(key.getKeyGroupIDs());

       // An empty group list is shown as the literal text "null" rather than an empty string.
       if(keygroupids.length()==0){
          keygroupids = "null";
       }

       displayAttribute(responseObj, Labels.KEY_GROUP_IDS, keygroupids);

       String digest = "";
       // The hash bytes are rendered with HexDumpEncoder; when there is no hash the hash entry is
       // left out entirely, while other attributes appear with "".
       if (key.getHashValue()!=null)
          digest = new HexDumpEncoder().encode(key.getHashValue());

       if(digest.length()!=0){
          displayAttribute(responseObj, Labels.HASH_VALUE, digest);
       }

       //Usage information
       displayAttribute(responseObj, Labels.USAGE,deviceGroupName);
       // These structured attributes are passed as objects; displayAttribute renders them with
       // toString, except custom attributes held in a HashMap.
       displayAttribute(responseObj, Labels.USAGE_MASK, key.getUsageMask());
       displayAttribute(responseObj, Labels.USAGE_LIMITS, key.getUsageLimits());
       displayAttribute(responseObj, Labels.OPERATION_POLICY_NAME, key.getOperationPolicyName());
       displayAttribute(responseObj, Labels.PROCESS_START_DATE, key.getProcessStart());
       displayAttribute(responseObj, Labels.PROTECT_STOP_DATE, key.getProtectStop());
       displayAttribute(responseObj, Labels.DEACTIVATION_DATE, key.getDeactivation());
       displayAttribute(responseObj, Labels.CONTACT_INFORMATION, key.getContactInformation());
       displayAttribute(responseObj, Labels.REVOCATION_REASON, key.getRevokeReason());
       displayAttribute(responseObj, Labels.NAME, key.getNames());
       displayAttribute(responseObj, Labels.CRYPTOGRAPHIC_PARAMS, key.getParameters());
       displayAttribute(responseObj, Labels.OBJECT_GROUP, key.getObjectGroups());
       displayAttribute(responseObj, Labels.LINK, key.getLink());
       displayAttribute(responseObj, Labels.DIGEST, key.getDigest());
       displayAttribute(responseObj, Labels.APP_SPECIFIC_INFO, key.getApplicationSpecificInformation());
       // The custom attributes are expected as a HashMap so that displayAttribute's special case
       // applies.
       displayAttribute(responseObj, Labels.CUSTOM_ATTRIBUTES, key.getCustoms());
       displayAttribute(responseObj, Labels.LAST_CHANGED_DATE, key.getLastChanged());
       displayAttribute(responseObj, Labels.COMPROMISE_OCCURRENCE_DATE, key.getCompromiseOccurrence());
       displayAttribute(responseObj, Labels.LEASE_TIME, key.getLeaseTime());

       return responseObj;
    }

    /**
     * null becomes "", so every attribute named by buildResponseObject appears in the output. A
     * HashMap is expanded only for CUSTOM_ATTRIBUTES; everything else uses toString, so a Date
     * prints in its default toString form.
     */
    private void displayAttribute(OrderedJSONObject responseObj, Labels name, Object value) {
       String label = labels.get(name);
       String val = "";

       if (value == null){
          val = "";
       } else if (value instanceof HashMap && name == Labels.CUSTOM_ATTRIBUTES) {
          StringBuffer buf = new StringBuffer();
          // Unchecked cast that relies on getCustoms returning a HashMap of String to Custom.
          Map<String,Custom> customs = (HashMap<String, Custom>)value;
          Collection<Custom> customc = customs.values();
          Iterator<Custom>c = customc.iterator();
          // The entries are concatenated with no separator, in the map's iteration order.
          while(c.hasNext()) {
             Custom one = c.next();
             String entry = one.toString();
             buf.append(entry);
          }
          val = buf.toString();
       } else {
          val = value.toString();
       }

       responseObj.put(label, val);
    }

  /*
     * Export a SecretKey or private key based on name/values pairs sent by the caller.
     * 
     * @param   keyData - json object containing HTTP PUT message body.
     * @return  json structure or error messages.
     */
    @PUT
    @Path("export")
    @Produces(MediaType.APPLICATION_JSON)

    public Response exportKey(OrderedJSONObject keyData) {

       debug.entry("server", CLASS_NAME, "exportKey");

       // Chooses between exportPrivateKey and exportSecretKey after validation.
       boolean privateKey = false;
       String parmMessage = "";
       KLMKeyStore keyStore = new KLMKeyStore();
       int totalKeysExported = 0;
       String alias = "";
       OrderedJSONObject responseObj = new OrderedJSONObject();

       //verify user authentication
       try {
          verifyUserAuthentication();
       }catch (AuthVerificationException e) {
          debug.trace("server", CLASS_NAME, "exportKey", "Authentication Failed");
          debug.exit("server", CLASS_NAME, "exportKey");
          return e.getResponse();
       }

       String type = null;
       String keyAlias = null;
       String password = null;
       String fileName = null;
       String aliasRange = null;

       try {
          validateRequestParameterNames(keyData, ExportValidParamNames);
       }catch (KLMException e) {
          debug.trace("server", CLASS_NAME, "exportKey", e.getMessage() );
          debug.exit("server", CLASS_NAME, "exportKey");
          return Util.errorResponse(400, Util.errorMessage(e, locale), locale);
       }

       try {
          // type and fileName are required; password is optional here and is enforced only for the
          // private key path.
          type = getParameterStringRequiredNonBlank(keyData, "type");
          alias = getOrigParameterString(keyData, "alias");
          // The range is not passed through validateAliasRange here; it reaches the service
          // unchanged as the alias.
          aliasRange = (getParameterString(keyData, "aliasRange"));

          String keyStoreName = "defaultKeyStore";

          // Read for every type but only passed to exportSecretKey.
          keyAlias = getOrigParameterString(keyData, "keyAlias");
         keyStore.setKeyStoreName(keyStoreName);
          fileName = getParameterStringRequiredNonBlank(keyData, "fileName");
          password = getParameterString(keyData, "password");
          //validate if user tries to do range exporting in private key?
          if("privatekey".equalsIgnoreCase(type)) {
             // A private key export needs an alias and a password, and may not use a range; the
             // password must then pass validateExportPassword.
             if(!Utils.isEmptyOrNull(aliasRange)) {
                // Range exporting is not supported for private keys.
                throw new KLMException(EXCPT_PRIVATE_KEY_RANGE);
             }
             if(Utils.isEmptyOrNull(alias)) {
                throw new KLMException(EXCPT_PRIVATE_KEY_ALIAS_REQUIRED);
             }
             if(Utils.isEmptyOrNull(password)) {
                throw new KLMException(EXCPT_PRIVATE_KEY_PASSWORD_REQUIRED);
             }
             validateExportPassword(password);
             privateKey = true;
          } else if("secretkey".equalsIgnoreCase(type)) {
             // A secret key export needs exactly one of alias or aliasRange; both or neither give
             // EXCPT_SECRET_KEY_EITHER_ALIAS_RANGE, and a range replaces the alias.
             if (!Utils.isEmptyOrNull(aliasRange)) {
                if (!Utils.isEmptyOrNull(alias)) {
                   throw new KLMException(EXCPT_SECRET_KEY_EITHER_ALIAS_RANGE);
                }
                alias = aliasRange;
             } else {
                if (Utils.isEmptyOrNull(alias)) {
                   throw new KLMException(EXCPT_SECRET_KEY_EITHER_ALIAS_RANGE);
                }
             }
          } else {
             // type matches "privatekey" or "secretkey" case-insensitively; any other value is
             // echoed back in EXCPT_INVALID_KEY_TYPE.
             throw new KLMException(EXCPT_INVALID_KEY_TYPE, new Object[] {type});
          }
       }catch (KLMException e) {
          debug.trace("server", CLASS_NAME, "exportKey", e.getMessage() );
          debug.exit("server", CLASS_NAME, "exportKey");
          return Util.errorResponse(400, Util.errorMessage(e, locale), locale);
       }
       try {

          // Only the private key path sends the password, and only the secret key path sends
          // keyAlias.
          if (privateKey) {

             keyOpService.exportPrivateKey(userSession, alias, keyStore, fileName, password);
          } else {
             keyOpService.exportSecretKey(userSession, alias, keyAlias, keyStore, fileName);
          }

          responseObj.put(resource.getString("CTGKM6008I"), "0");
          responseObj.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM6026I"));

       } catch (KLMException e) {
          // Service errors whose ID is in either the export-only or the shared list become 400;
          // all others become 500.
          if(checkValidationErrorCodes(e.getMessageID(), validationExportErrorCodes)
                || checkValidationErrorCodes(e.getMessageID(),validationErrorCodes)) {
             debug.trace("server", CLASS_NAME, "exportKey", e.getMessage() );
             debug.exit("server", CLASS_NAME, "exportKey");
             return Util.errorResponse(400, Util.errorMessage(e, locale), locale);
          }

          debug.trace("server", CLASS_NAME, "exportKey", e.getMessage() );
          debug.exit("server", CLASS_NAME, "exportKey");
          return Util.errorResponse(500, Util.errorMessage(e, locale), locale);
       }
       debug.exit("server", CLASS_NAME, "exportKey");
       return Util.successResponse(responseObj, locale);
    }

    /**
     * The lower bound counts characters and the upper bound counts bytes in the platform default
     * charset. Example: 5 characters fails; 100 two-byte characters is 200 bytes and fails
     * although it is 100 characters; null passes here, since exportKey has already rejected a
     * missing password.
     */
    private void validateExportPassword(String password) throws KLMException {
       if(password != null) {
          if(password.length() < 6 || password.getBytes().length > 175) {
             throw new KLMException("CTGKM0749E");
          }
       }
    }

    /*
     * Update a key attribute, e.g. marking a key compromised.
     *
     * @param   keyData - json object containing HTTP PUT message body.
     * @return  response message.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateKey(OrderedJSONObject keyData) {

       debug.entry("server", CLASS_NAME, "updateKey");

       // This key acts as a change set holding only fields set by this request; hasUpdate records
       // whether any field was set.
       KLMKey key = new KLMKey();
       boolean hasUpdate = false;
       String uuid = null;
       OrderedJSONObject responseObj = new OrderedJSONObject();

       //verify user authentication
       try {
          verifyUserAuthentication();
       }catch (AuthVerificationException e) {
          debug.trace("server", CLASS_NAME, "updateKey", "Authentication Failed");
          debug.exit("server", CLASS_NAME, "updateKey");
          return e.getResponse();
       }

       Properties keyAttributes = null;
       try {
          // Name validation, the required uuid and the attribute checks share one try, so all of
          // them map to 400 except CTGKM3023E, which maps to 500.
          validateRequestParameterNames(keyData, UpdateValidParamNames);
          uuid = getParameterStringRequiredNonBlank(keyData, "uuid");
          keyAttributes = getParameterProperties(keyData, "attributes");
          //verify valid attributes were specified
          validatePropertyNames(keyAttributes, validUpdateAttributes, "attributes");

          //parse out the attributes
          String compromisedDate = null;
          String information = null;
          String usage = null;
          usage = getParameterString(keyData, "usage");
          // Uses validateDeviceName, which maps TS3592 and DS8K to family names and applies no
          // family restriction, unlike the create and list validators.
          String dUsageName = validateDeviceName(usage);
          if(dUsageName != null) {
            //set the deviceType
             KLMDeviceType dType = ServiceFactory.getDeviceService().lookupDeviceType(userSession, dUsageName);
             key.setDeviceType(dType.getInstanceId());
             hasUpdate = true;
             debug.trace("klmapi", CLASS_NAME, "updateKey", "usage is set to: "+usage);
          }
          if (keyAttributes!=null) {
             compromisedDate = keyAttributes.getProperty("compromised");
             if (compromisedDate != null) {
                // Only "y" in any case is accepted and stamps the compromise date with the current
                // time; for example "yes" fails with CTGKM0750E.
                if("y".equalsIgnoreCase(compromisedDate)) {  //mark this key compromised
                   key.setCompromiseDate(new Date());
                   hasUpdate = true;
                   debug.trace("server", CLASS_NAME, "updateKey", "compromised date is set");
                } else
                throw new KLMException("CTGKM0750E", new Object[] {compromisedDate});
             }

             // Any present value, even an empty string, becomes the new description and counts as
             // an update.
             information = keyAttributes.getProperty("information");
             if(information != null) {
                key.setDescription(information);
                hasUpdate = true;
                debug.trace("server", CLASS_NAME, "updateKey", "description is set to: "+information);
             }
          }

       }catch (KLMException e) {

          if (e.getMessageID().equals("CTGKM3023E"))
             return Util.errorResponse(500, Util.errorMessage(e, locale), locale);
          debug.trace("server", CLASS_NAME, "updateKey", e.getMessage()  );
          debug.exit("server", CLASS_NAME, "updateKey");
          return Util.errorResponse(400, Util.errorMessage(e, locale), locale);
       }

       // Group resolution is outside the validation try, so an unknown group (CTGKM0562E) or a
       // lookup failure is returned as 500.
       try {
          //parse out group name 
          List<String> keyGroupIDs = new ArrayList<String>();
          if(keyAttributes != null) {
             String groupName = keyAttributes.getProperty("groupName");

             //get the keygroup from the given group name
             if(groupName != null && groupName.trim().length() >0) { 
                debug.trace("server", CLASS_NAME, "updateKey", "group name is "+groupName);
                KLMKeyGroup groupAttributes = new KLMKeyGroup();
                groupAttributes.setGroupName(groupName);
                KLMGroup keyGroup = ServiceFactory.getGroupService().getGroup(
                      userSession, groupAttributes);
                if (keyGroup == null)
                   throw new KLMException("CTGKM0562E", new Object[] {groupName});

                // The key's group list is set to exactly this one group UUID.
                keyGroupIDs.add(keyGroup.getUuid());
                key.setKeyGroupIDs(keyGroupIDs);
                hasUpdate = true;
             }
          }
          // When nothing was set, no service call is made and the reply still has status "0", with
          // the 0509I message.
          if(!hasUpdate) {
             responseObj.put(resource.getString("CTGKM6008I"), "0");
             responseObj.put(resource.getString("CTGKM6010I"), getMessage("CTGKM0509I",null));

          } else {
             // Applies the collected fields to the key found by uuid.
             keyOpService.updateKey(userSession, uuid, key);

             //return success
             responseObj.put(resource.getString("CTGKM6008I"), "0");
             responseObj.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM6026I"));
          }

       }catch (KLMException e) {
          debug.trace("server", CLASS_NAME, "updateKey", e.getMessage());
          debug.exit("server", CLASS_NAME, "updateKey");
          return Util.errorResponse(500, Util.errorMessage(e, locale), locale);
       }

       return Util.successResponse(responseObj, locale);
    }

    /**
     * A null name passes through as null. The TS3592 and DS8K default names map to family names,
     * the "DS8K"/"DS8000" spellings follow the same rule as in validateDeviceProtocolName, and
     * GENERIC, LTO and DS5K return canonical names. Any other name only has to exist (CTGKM0830E)
     * and is returned as given.
     */
    private String validateDeviceName(String deviceName) throws KLMException {
       if (deviceName == null)
          return null;
       //valid if it's default ts3592
       if (deviceName.equalsIgnoreCase(DefaultDeviceType.TS3592.getDeviceTypeName()))
          return BaseDeviceFamily.TS3592.getFamilyName();
       //valid if it's default ds8k
       if (deviceName.equalsIgnoreCase(DefaultDeviceType.DS8K.getDeviceTypeName()))
          return BaseDeviceFamily.DS8K.getFamilyName();
       //support DS8K and DS8000
       if ((deviceName.equalsIgnoreCase("DS8K") || deviceName.equalsIgnoreCase("DS8000")) 
             && DefaultDeviceType.DS8K.getDeviceTypeName().equals("DS8000"))
          return DefaultDeviceType.DS8K.getDeviceTypeName();
       //valid if it's default generic
       if (deviceName.equalsIgnoreCase(DefaultDeviceType.GENERIC.getDeviceTypeName()))
          return DefaultDeviceType.GENERIC.getDeviceTypeName();
       //valid if it's default lto
       if (deviceName.equalsIgnoreCase(DefaultDeviceType.LTO.getDeviceTypeName()))
          return DefaultDeviceType.LTO.getDeviceTypeName();
       //valid if it's default ds5k
       if (deviceName.equalsIgnoreCase(DefaultDeviceType.DS5K.getDeviceTypeName()))
          return DefaultDeviceType.DS5K.getDeviceTypeName();
       // Unlike the other validators, no base family check follows this lookup.
       KLMDeviceType dType=ServiceFactory.getDeviceService().lookupDeviceType(
             userSession, deviceName);
       if(dType==null)
          throw new KLMException("CTGKM0830E", new Object[] {deviceName});
       return deviceName;
    }

    /*
     * Import a SecretKey or private key based on name/values pairs sent by the caller.
     * 
     * @param   keyData - json object containing HTTP POST message body.
     * @return  json structure or error messages.
     */
    @POST
    @Path("import")
    @Produces(MediaType.APPLICATION_JSON)

    public Response importKey(OrderedJSONObject keyData) {

       debug.entry("server", CLASS_NAME, "importKey");
       OrderedJSONObject responseObj = new OrderedJSONObject();

       // Three import paths: privateKey, sym for a secret key with an alias, and a secret key with
       // no alias.
       boolean privateKey = false;
       boolean sym = false;
       KLMKeyStore keyStore = new KLMKeyStore();

       // Imports always target the fixed default store; there is no store parameter.
       keyStore.setKeyStoreName("defaultKeyStore");

       //verify user authentication
       try {
          verifyUserAuthentication();
       }catch (AuthVerificationException e) {
          debug.trace("server", CLASS_NAME, "importKey", "Authentication Failed");
          debug.exit("server", CLASS_NAME, "importKey");
          return e.getResponse();
       }

       String type = null;
       String alias = null;
       String newAlias = null;
       String password = null;

       String fileName = null;
       String keyAlias = null;
       String usage = null;

       try {
          validateRequestParameterNames(keyData, ImportValidParamNames);
          // Every parameter and type check here shares one catch, so any failure is a 400.
          type = getParameterStringRequiredNonBlank(keyData, "type");
          fileName = getParameterStringRequiredNonBlank(keyData, "fileName");
          password = getParameterString(keyData, "password");
          keyAlias = getParameterString(keyData, "keyAlias");
          alias = getParameterString(keyData, "alias");
          newAlias = getParameterString(keyData, "newAlias");

          //validate usage
          usage = getParameterStringRequiredNonBlank(keyData, "usage");
          // usage is required and canonicalized with the protocol-name rules.
          usage = validateDeviceProtocolName(usage);

          // A given newAlias must pass Utils.checkAliasLength and must not be blank; for example "
          // " fails with CTGKM0932E.
          if(newAlias != null){
             Utils.checkAliasLength(newAlias);
             if(newAlias.trim().length() <= 0) {
                //newAlias is specified but no value
                throw new KLMException("CTGKM0932E");
             }
          }

          // A private key import needs a non-blank password (CTGKM0501E).
          if("privatekey".equalsIgnoreCase(type)) 
          {
             privateKey = true;
             if (password == null || password.trim().length() == 0) {
                throw new KLMException("CTGKM0501E");
             }
          } else if("secretkey".equalsIgnoreCase(type)) 
          {
             // Without an alias, a secret key import may not supply newAlias (CTGKM0935E); with an
             // alias, the overload taking alias and newAlias is used.
             if (Utils.isEmptyOrNull(alias)) {
                // When alias is empty but newAlias has value
                if (!Utils.isEmptyOrNull(newAlias)) {
                   throw new KLMException("CTGKM0935E");
                }   

             }
             else {
                sym = true;
             }

          } else {
             // Any type other than privatekey or secretkey is rejected with the type echoed in
             // EXCPT_INVALID_KEY_TYPE.
             throw new KLMException(EXCPT_INVALID_KEY_TYPE, new Object[] {type});
          }

       }catch (KLMException e) {
          debug.trace("server", CLASS_NAME, "importKey", e.getLocalizedMessage() );
          return Util.errorResponse(400, Util.errorMessage(e, locale), locale);
       }

       try {
          KeyOpStatus ko_status = null; 
          if (privateKey) {
             // The password is handed over as a char array; newAlias may be null. The reply
             // carries the literal "Succeeded" rather than the localized 6026I text.
             keyOpService.importPrivateKey(userSession, keyStore, fileName, password.toCharArray(), newAlias, usage);

             responseObj.put(resource.getString("CTGKM6008I"), "0");
             responseObj.put(resource.getString("CTGKM6010I"), "Succeeded");
          } else {

             // Secret import without an alias: only keyAlias, fileName and usage are passed.
             if(!sym){
                ko_status = keyOpService.importSecretKey(userSession, keyStore, keyAlias, fileName, usage);
             }else{
                ko_status = keyOpService.importSecretKey(userSession, keyStore, keyAlias, fileName, alias, newAlias, usage);
             }

             // the first reported exception fails the whole import
             List<? extends Exception> expList = ko_status.getExceptions();
             if(expList.isEmpty()!=true){
                Iterator<? extends Exception> res = expList.iterator();
                while (res.hasNext()){
                   // Each reported exception is cast to KLMException, so the catch below decides
                   // its status.
                   KLMException ke = (KLMException)res.next();
                   throw ke;
                }
             }

             // Rendered like createSecretKey's arrays, but successes go under 6014I and failures
             // under 6015I; duplicates share 6012I.
             List<String> duplicateAliasList = ko_status.getDuplicatedAliasList();
             List<String> createSuccessList = ko_status.getSuccessfulAliasList(); 
             List<String> createFailureList = ko_status.getFailedAliasList();      

             Iterator<String> successList  = createSuccessList.iterator();
             Iterator<String> extraAliasList = duplicateAliasList.iterator();
             Iterator<String> failedAliasList=createFailureList.iterator();

             debug.trace("server", CLASS_NAME, "importKey", "Keys Imported Successfully.");      

             if(!createSuccessList.isEmpty()){
                JSONArray successAliasList = new JSONArray();
                while(successList.hasNext()){
                   OrderedJSONObject obj = new OrderedJSONObject();
                   obj.put(resource.getString("CTGKM6016I"), successList.next());
                   successAliasList.add(obj);
                }
                responseObj.put(resource.getString("CTGKM6014I"), successAliasList);
             } else{
                JSONArray successAliasList = new JSONArray();
                responseObj.put(resource.getString("CTGKM6014I"), successAliasList);
             }

             if(!duplicateAliasList.isEmpty()){
                JSONArray duplicateAliasLists=new JSONArray();
                while(extraAliasList.hasNext()){
                   OrderedJSONObject obj = new OrderedJSONObject();
                   obj.put(resource.getString("CTGKM6016I"), extraAliasList.next());
                   duplicateAliasLists.add(obj);
                }
                responseObj.put(resource.getString("CTGKM6012I"), duplicateAliasLists);
             } else{
                JSONArray duplicateAliasLists=new JSONArray();
                responseObj.put(resource.getString("CTGKM6012I"), duplicateAliasLists);
             }

             if(!createFailureList.isEmpty()){
                JSONArray list=new JSONArray();
                while(failedAliasList.hasNext()){
                   OrderedJSONObject obj = new OrderedJSONObject();
                   obj.put(resource.getString("CTGKM6016I"), failedAliasList.next());
                   list.add(obj);
                }
                responseObj.put(resource.getString("CTGKM6015I"), list);
             } else{
                JSONArray list=new JSONArray();
                responseObj.put(resource.getString("CTGKM6015I"), list);
             }
          }

       } catch (KLMException e) {
          // Only CTGKM0560E is treated as a caller error (400); every other error, including one
          // rethrown from the import status, is logged with a stack trace and returned as 500.
          if (e.getMessageID().equals("CTGKM0560E")) {
             debug.trace("server", CLASS_NAME, "importKey", e.getLocalizedMessage());
             return Util.errorResponse(400, Util.errorMessage(e, locale), locale);

          } else {
             debug.trace("server", CLASS_NAME, "importKey", e.getLocalizedMessage());
             e.printStackTrace();
             return Util.errorResponse(500, Util.errorMessage(e, locale), locale);
          }
       }
       return Util.successResponse(responseObj, locale);
    }
}
