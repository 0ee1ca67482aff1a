/*
 * Lets an authenticated REST caller ask the server to push one cryptographic object to a client
 * given by IP address and port. pushCryptoObject authenticates, checks the body's field names and
 * values, and then calls validatePushParameters, which requires exactly one of name or uuid. Only
 * then is OutboundKMIPService.pushObject called. Its boolean result chooses a success or failure
 * message, and either one goes back in a normal success response. Exceptions give 400 during
 * validation and 500 during the push, except CTGKM3023E, which gives 500 in both.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.OutboundKMIPService;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

@Path("v1/ckms/cryptographicobjects")
public class CKMSOutboundKMIPResource extends APIResource {

    private final String CLASS_NAME = getClass().getCanonicalName();

    /**
     * Static debug instance taken from APIUtil. All tracing in this class goes through it.
     */
    private static KMSDebug debug = APIUtil.getDebug();

    /**
     * Holds the body of the latest push request and is overwritten on each call.
     */
    OrderedJSONObject cryptoObject;

    OrderedJSONObject error;

    OutboundKMIPService service = new OutboundKMIPService();

    private static final String PUSH_SUCCESSFUL = "CTGKM0909I";

    private static final String PUSH_UNSUCCESSFUL = "CTGKM0908I";

    /**
     * Field names accepted in a push body. name and uuid are read with the plain getter here,
     * while clientIPAddress and clientPort are read with the required getters.
     */
    private static final ArrayList<String> pushValidParamNames = new ArrayList<String>();

    static {
        pushValidParamNames.add("uuid");
        pushValidParamNames.add("name");
        pushValidParamNames.add("clientIPAddress");
        pushValidParamNames.add("clientPort");
    }

    public CKMSOutboundKMIPResource(@Context HttpHeaders headers, @Context ServletContext context,
            @Context HttpServletRequest servletRequest) throws KLMException {
        super(headers, context, servletRequest);
    }

    @POST
    @Path("push")
    @Produces({ "application/json" })
    public Response pushCryptoObject(OrderedJSONObject cryptoObject) {
        debug.entry("server", CLASS_NAME, "pushCryptoObject");
        this.cryptoObject = cryptoObject;
        OrderedJSONObject errorBody = new OrderedJSONObject();

        String name, uuid, clientIPAddress = null;
        Integer clientPort = 0;

        try {
            verifyUserAuthentication();
        } catch (AuthVerificationException e) {
            debug.trace("server", CLASS_NAME, "pushCryptoObject",
                    "Authentication Failed");
            debug.exit("server", CLASS_NAME, "pushCryptoObject");
            Response response = e.getResponse();
            return response;

        }

        // Validate to ensure we have all the required parameters
        try {
            validateRequestParameterNames(cryptoObject, pushValidParamNames);
            name = getParameterString(cryptoObject, "name");
            uuid = getParameterString(cryptoObject, "uuid");
            clientIPAddress = getParameterStringRequiredNonBlank(cryptoObject,
                    "clientIPAddress");
            Integer port = getParameterIntRequired(cryptoObject, "clientPort");
            if(port != null) {
              clientPort = port.intValue();
            }
            debug.trace(
                    "server",
                    CLASS_NAME,
                    "pushCryptoObject",
                    "Parameters: " + "name=" + name + ", uuid=" + uuid + ", clientIPAddress="
                            + clientIPAddress + ", clientPort=" + clientPort);

            // Runs after the field reads so that blank strings count as absent. For example,
            // name="" with uuid="abc" passes, while both blank or both set produces a 400 body.
            OrderedJSONObject validationError = validatePushParameters(name, uuid);
            if (validationError != null) {
                return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, validationError, locale);
            }
        } catch (KLMException ke) {
            // Unlike the count resource, this uses equals, so only this exact ID maps to 500.
            // Every other exception raised while reading or checking the fields gives 400.
            if (ke.getMessageID().equals("CTGKM3023E")) // map to 500 instead of 400
            {
                return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR,
                        Util.errorMessage(ke, locale), locale);
            } else {
                debug.trace("server", CLASS_NAME, "pushCryptoObject",
                        ke.getLocalizedMessage());
                ke.printStackTrace();
                return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST,
                        Util.errorMessage(ke, locale), locale);
            }
        }

        try {
            boolean pushSuccess = service.pushObject(userSession, 1, name, uuid, clientIPAddress, clientPort);
            // A false result is not treated as an error. The CTGKM0908I message is still sent back
            // through successResponse, so callers must read the message to learn the outcome.
            if (pushSuccess) {
                // The success message names the object by the identifier the caller supplied: the
                // name if it is non-blank, otherwise the uuid.
                if (name != null && name.trim().length() != 0) {
                    errorBody.put(resource.getString("CTGKM6010I"),
                            resource.getFormattedString(PUSH_SUCCESSFUL, new Object[] { name }));
                } else {
                    errorBody.put(resource.getString("CTGKM6010I"),
                            resource.getFormattedString(PUSH_SUCCESSFUL, new Object[] { uuid }));
                }
            } else {
                errorBody.put(resource.getString("CTGKM6010I"),
                        resource.getString(PUSH_UNSUCCESSFUL));
            }
        } catch (KLMException ke) {
            debug.trace("server", CLASS_NAME, "pushCryptoObject",
                    ke.getLocalizedMessage());
            ke.printStackTrace();
            // Exceptions raised by the push itself, after validation has passed, always map to
            // 500.
            return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR,
                    Util.errorMessage(ke, locale), locale);
        }

        return Util.successResponse(errorBody, locale);
    }

    /*
     * Make sure either name or uuid is passed, but not both
     */
    private OrderedJSONObject validatePushParameters(String name, String uuid) {
        // Stays null, meaning valid, when exactly one of name and uuid is non-blank after
        // trimming. Otherwise one of the two branches below returns an error body.
        OrderedJSONObject jsonObject = null;

        // Error: name and UUID can't both be empty
        if (((name == null) || (name.trim().length() == 0))
                && ((uuid == null) || (uuid.trim().length() == 0))) {
            // Both error cases reuse CTGKM0120E. The text Util.errorMessage put under "message" is
            // moved to a key named by the resource string CTGKM6009I, and the other entries of
            // that body are left as they are.
            jsonObject = Util.errorMessage(new KLMException("CTGKM0120E"),
                    locale);
            String errorMsg = (String) jsonObject.get("message");
            jsonObject.remove("message");
            jsonObject.put(resource.getString("CTGKM6009I"), errorMsg);
            return jsonObject;
        }

        // Error: name and UUID can't both be given
        if (((name != null) && (name.trim().length() != 0))
                && ((uuid != null) && (uuid.trim().length() != 0))) {
            jsonObject = Util.errorMessage(new KLMException("CTGKM0120E"),
                    locale);
            String errorMsg = (String) jsonObject.get("message");
            jsonObject.remove("message");
            jsonObject.put(resource.getString("CTGKM6009I"), errorMsg);
            return jsonObject;
        }

        return jsonObject;
    }
}
