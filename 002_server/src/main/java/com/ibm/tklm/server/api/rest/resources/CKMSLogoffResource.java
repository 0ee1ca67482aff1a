/*
 * Ends a REST session identified by the token issued at login. The token's context attribute
 * yields the userid. Both entries are then removed, token-to-user and user-to-context, so the
 * token can no longer be resolved. Success and failure are both audited, and audit errors are
 * printed and ignored.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.AuthnTerminate_Event;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.rest.Util;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

@Path("v1/ckms/logout")
public class CKMSLogoffResource extends APIResource {

    private static final ArrayList<String> validParamNames = new ArrayList<String>();

    private final String CLASS_NAME = CKMSLogoffResource.class.getCanonicalName();

    static {
        validParamNames.add("userAuthId");
    }

    public CKMSLogoffResource(@Context HttpHeaders headers, @Context ServletContext context,
            @Context HttpServletRequest servletRequest) {
        super(headers, context, servletRequest);
    }

    @DELETE
    @Produces({ "application/json" })
    public Response logout(JSONObject requestObject) {
        // Stays empty when the token is unknown, so the failure trace and audit event carry a
        // blank user name.
        String userName = "";
        String userAuthToken = "";
        try {
            validateRequestParameterNames(requestObject, validParamNames);
            userAuthToken = getParameterStringRequiredNonBlank(requestObject, "userAuthId");
        } catch (KLMException ke) {
            return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST,
                    Util.errorMessage(ke, locale), locale);
        }

        String loggedOutStatus = "true";
        if (servletContext.getAttribute(userAuthToken) != null) {
            // The user name has to be read before the token entry is removed, because that entry
            // is the only link from the token to the userid key that is removed next.
            userName = (String) servletContext.getAttribute(userAuthToken);

            servletContext.removeAttribute(userAuthToken);
            servletContext.removeAttribute(userName);

            debug.trace("server", CLASS_NAME, "logout", "[" + getApiName() + "] "
                    + "User " + userName + " logged out...");

            Audit audit = APIUtil.getAudit();
            AuthnTerminate_Event ev = new AuthnTerminate_Event(this, "REST Serivce User Logout",
                    userName, "REST Service User initiated logout", true);
            try {
                audit.record(ev);
            } catch (KLMException e) {
                e.printStackTrace();
            }

            OrderedJSONObject jsonObject = new OrderedJSONObject();
            // Both keys come from the resource bundle. The status value is always the string
            // "true", since only this branch reports success.
            jsonObject.put(resource.getString("CTGKM6022I"), userName);
            jsonObject.put(resource.getString("CTGKM6023I"), loggedOutStatus);
            return Util.successResponse(jsonObject, locale);
        } else {
            debug.trace("server", CLASS_NAME, "logout", "[" + getApiName() + "] "
                    + "User - " + userName + " not authenticated or has already logged out");
            Audit audit = APIUtil.getAudit();
            AuthnTerminate_Event ev = new AuthnTerminate_Event(this, "REST Serivce User Logout",
                    userName, "REST Service User initiated logout", false);
            String msg = "Unauthenticated or logged out REST User attempting to logout";
            ev.setAuditMsg(msg);
            try {
                audit.record(ev);
            } catch (KLMException e) {
                e.printStackTrace();
            }
            // An unknown or already-used token gives 500 with CTGKM6004E rather than 401. A second
            // logout with the same token lands here.
            return Util.errorResponse(
                    HttpURLConnection.HTTP_INTERNAL_ERROR,
                    Util.errorMessage(new KLMException
                            ("CTGKM6004E"), locale), locale);
        }
    }
}
