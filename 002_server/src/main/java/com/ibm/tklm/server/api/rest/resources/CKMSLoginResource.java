/*
 * Exchanges a userid and password for a session token kept in the servlet context. After the body
 * passes the name and non-blank checks, LoginService authenticates the pair. On success two
 * context attributes are written: userid to its UserContext, and token to userid. The logout
 * resource removes both again. A user who is already logged in gets the existing token back with a
 * refreshed last-access time rather than a new one. Each attempt, successful or not, is sent to
 * the audit log, and a failure to record it is printed without changing the response.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.Authn_Event;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.LoginService;
import com.ibm.tklm.server.api.rest.UserContext;
import com.ibm.tklm.server.api.rest.Util;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

@Path("v1/ckms/login")
public class CKMSLoginResource extends APIResource {

    private static final ArrayList<String> validParamNames = new ArrayList<String>();

    private final String CLASS_NAME = getClass().getCanonicalName();

    /**
     * Shared by all instances so that the check for an existing session and the two setAttribute
     * calls happen as one step. Without it, two concurrent logins for the same user could each
     * create a token, and one user mapping would overwrite the other.
     */
    private static final Object LOGIN_LOCK = new Object();

    static {
        validParamNames.add("userid");
        validParamNames.add("password");
    }

    public CKMSLoginResource(@Context HttpHeaders headers, @Context ServletContext context,
            @Context HttpServletRequest servletRequest) throws KLMException {
        super(headers, context, servletRequest);
    }

    @POST
    @Produces({ "application/json" })
    public Response login(JSONObject requestObject) {
        String userid, password = null;
        try {
            validateRequestParameterNames(requestObject, validParamNames);
            userid = getParameterStringRequiredNonBlank(requestObject, "userid");
            password = getParameterStringRequiredNonBlank(requestObject, "password");
        } catch (KLMException ke) {
            // Unexpected, missing or blank fields end the request here with 400, before any
            // credential check.
            return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST,
                    Util.errorMessage(ke, locale), locale);
        }

        LoginService loginService = new LoginService();
        boolean loginStatus = loginService.authenticateUser(userid, password);
        UserContext authUser = new UserContext();

        if (loginStatus) {
            synchronized (LOGIN_LOCK) {
            if (servletContext.getAttribute(userid) == null) {
                authUser.userID = userid;
                authUser.userLoginTime = GregorianCalendar.getInstance().getTime();
                // The random UUID is the token returned to the caller. It is also stored as a key
                // pointing back to the userid, which is how logout resolves a token to its user.
                authUser.userAuthID = UUID.randomUUID().toString();
                authUser.userLastAccessTime = authUser.userLoginTime;
                servletContext.setAttribute(userid, authUser);
                servletContext.setAttribute(authUser.userAuthID, userid);
                debug.trace("server", CLASS_NAME, "login", "[" + getApiName() + "] "
                            + "User " + userid + " successfully logged in...");

                Audit audit = APIUtil.getAudit();
                Authn_Event ev = new Authn_Event(this, "REST Serivce Authentication", userid, true);
                try {
                    audit.record(ev);
                } catch (KLMException e) {
                    e.printStackTrace();
                }
            } else {
                // Reuses the stored context, so repeated logins return the same userAuthID until
                // logout removes it.
                authUser = (UserContext) servletContext.getAttribute(userid);
                authUser.userLastAccessTime = GregorianCalendar.getInstance().getTime();
                servletContext.setAttribute(userid, authUser);
                debug.trace("server", CLASS_NAME, "login", "[" + getApiName() + "] "
                            + "User Already logged in - " + authUser.userAuthID);
            }
            }

            OrderedJSONObject jsonObject = new OrderedJSONObject();
            // The response key is a localised string looked up from the resource bundle, not a
            // fixed field name.
            jsonObject.put(resource.getString("CTGKM6021I"), authUser.userAuthID);
            return Util.successResponse(jsonObject, locale);
        } else {
            debug.trace("server", CLASS_NAME, "login", "[" + getApiName() + "] "
                    + "Authentication Failure: Incorrect userid/password combination for user - " + userid);
            Audit audit = APIUtil.getAudit();
            Authn_Event ev = new Authn_Event(this, "REST Serivce Authentication", userid, false);
            String msg = "Authentication Failure: Incorrect userid/password combination for user - " + userid;
            ev.setAuditMsg(msg);
            try {
                audit.record(ev);
            } catch (KLMException e) {
                e.printStackTrace();
            }
            // Wrong credentials give 401 with CTGKM6003E, after the failed attempt has been
            // audited.
            return Util.errorResponse(HttpURLConnection.HTTP_UNAUTHORIZED,
                    Util.errorMessage(new KLMException("CTGKM6003E"), locale), locale);
        }
    }
}
