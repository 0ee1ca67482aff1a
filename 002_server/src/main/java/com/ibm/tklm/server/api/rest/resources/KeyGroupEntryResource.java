/*
 * POST endpoint that adds a key, identified by UUID or by alias, to a key group named in the JSON
 * body. The body may carry only "name" and "entry", and the entry properties are checked against
 * the two attribute names alias and uuid. A UUID takes precedence; an alias alone is looked up in
 * the keystore named defaultKeyStore. Validation failures give 400, a failure from
 * GroupService.addGroupEntry gives 500, and success returns status "0" with a localized message.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.server.api.GroupService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("v1/keygroupentry")
public class KeyGroupEntryResource extends APIResource {
    private final String CLASS_NAME = this.getClass().getCanonicalName();
    OrderedJSONObject error;
    GroupService groupService;

    public KeyGroupEntryResource(@Context HttpHeaders httpHeaders,
            @Context ServletContext context,
            @Context HttpServletRequest request) throws KLMException {
        super(httpHeaders, context, request);
        // The map is static but filled in every constructor; putting the same two keys again
        // leaves it with exactly alias and uuid, each mapped to false, which is what
        // validatePropertyNames receives.
        validAddAttributes.put("alias", false);
        validAddAttributes.put("uuid", false);
        groupService = ServiceFactory.getGroupService();
    }

    /**
     * Top-level body names accepted by validateRequestParameterNames.
     */
    private static final ArrayList<String> AddValidParamNames;

    static {
        AddValidParamNames = new ArrayList<String>();
        AddValidParamNames.add("entry");
        AddValidParamNames.add("name");
    }
    private final static Map<String, Boolean> validAddAttributes
            = new HashMap<String, Boolean>();

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response addKeyGroupEntry(OrderedJSONObject json){
        debug.entry("server" , CLASS_NAME, "addKeyGroupEntry");
        OrderedJSONObject retObject = new OrderedJSONObject();

        /**
         * Authenticate user
         */
        try {
            verifyUserAuthentication();
        } catch (AuthVerificationException ave) {
            debug.trace("server" , CLASS_NAME, "addKeyGroupEntry" ,"Authentication Failed");
            debug.exit("server" , CLASS_NAME, "addKeyGroupEntry");
            return ave.getResponse();
        }

        /**       
         * Based on the supplied arguments, create 
         * the corresponding keystore entry vobject,
         * and the target keygroup
         */
        KLMKeyGroup keyGroup = null;
        KLMKey entry = null;
        try {
            /**
             * Validate json
             */
            validateRequestParameterNames(json, AddValidParamNames);

            // The group name is required and non-blank before the length check.
            String keyGroupName = getParameterStringRequiredNonBlank(json, "name");
            
            validateGroupName(keyGroupName);

            // props may be null when "entry" is absent; validatePropertyNames runs first, and the
            // null case is then rejected with CTGKM0631E.
            Properties props = getParameterProperties(json, "entry");
            validatePropertyNames(props, validAddAttributes, "entry");

            debug.trace("server" , CLASS_NAME, "addKeyGroupEntry" ,"group name = " + keyGroupName + ", entry = " + ((props == null) ? "null" : props.toString()));
            /**
             * If we have not found the entries, we need to error
             */
			if(props==null){
                throw new KLMException("CTGKM0631E", new Object[] {"entry"});
            }
			
            keyGroup = new KLMKeyGroup();
            keyGroup.setGroupName(keyGroupName);

            String uuid = props.getProperty("uuid");
            String alias = props.getProperty("alias");

            debug.trace("server" , CLASS_NAME, "addKeyGroupEntry" ,"entry uuid = " + uuid + "entry alias = " + alias);

            // A uuid wins over an alias: {"uuid":"x","alias":"a"} sets only UUID "x", while
            // neither value present throws CTGKM6027E.
            boolean uuidSupplied = !isEmptyOrNull(uuid);
            if(!uuidSupplied && isEmptyOrNull(alias)) {
            	throw new KLMException("CTGKM6027E");
            }
            entry = new KLMKey();
            
            if(uuidSupplied) {
            	entry.setUUID(uuid);
            } else {
            	entry.setAlias(alias);
            	// Alias lookups are scoped to this fixed keystore name.
            	entry.setKeyStoreName("defaultKeyStore");
            }
        } catch (KLMException k) {
        	// Every validation failure above returns 400.
        	debug.trace("server" , CLASS_NAME, "addKeyGroupEntry" , k.getLocalizedMessage());
            debug.exit("server" , CLASS_NAME, "addKeyGroupEntry");
            return Util.errorResponse(400, Util.errorMessage(k, locale), locale);
        }

        /**
         * Add the keyGroup entry via groupService
         */
        try {
        	// The key group is identified only by name, and the entry only by its UUID or by its
        	// alias and keystore.
        	groupService.addGroupEntry(userSession, entry, keyGroup);
            retObject.put(resource.getString("CTGKM6008I"), "0");
            retObject.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM6026I")); // add successful
        } catch (KLMException k) {
        	debug.trace("server" , CLASS_NAME, "addKeyGroupEntry" , k.getLocalizedMessage());
            debug.exit("server" , CLASS_NAME, "addKeyGroupEntry");
            k.printStackTrace();
            // A service failure prints the stack trace and returns 500.
            return Util.errorResponse(500, Util.errorMessage(k, locale), locale);
        }
        debug.exit("server" , CLASS_NAME, "addKeyGroupEntry");
        return Util.successResponse(retObject, locale);
    }
 
    /**
     * Rejects names longer than 64 characters (65 or more) and lets null through; the exception is
     * built from the localized message text.
     */
    private void validateGroupName(String name) throws KLMException {
        if (name != null) {
            if (name.length() > 64) {
                throw new KLMException(getMessage("CTGKM0427E", new Object[] {name} ));
            }
        }
    }
}
