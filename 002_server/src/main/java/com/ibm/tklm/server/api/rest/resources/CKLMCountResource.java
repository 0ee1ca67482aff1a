/*
 * Serves read-only counters to authenticated REST callers, either every counter at once or a
 * chosen set. Both GET handlers authenticate first and then pass the requested type string to
 * getCounts, which splits it on commas and asks getCount for each token. getCount maps each type
 * name to one CountService call. Failures arrive as KLMException, and each handler's catch block
 * turns them into HTTP errors by message ID: 500 for CTGKM3023E and for unrecognised IDs, and 400
 * for CTGKM6002E. The collection handler also checks query parameter names and falls back to
 * getCountsAll when the request has no query at all.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.CountService;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

@Path("v1/ckms/counts")
public class CKLMCountResource extends APIResource {
    private CountService service = new CountService();

    private final String CLASS_NAME = getClass().getCanonicalName();
    /**
     * Whitelist of query parameter names passed to validateRequestParameterNames in counts(), so a
     * new query parameter for that handler has to be added here as well.
     */
    private static final ArrayList<String> getValidParamNames = new ArrayList<String>();

    static {
        getValidParamNames.add("countType");
    }

    public CKLMCountResource(@Context HttpHeaders headers, @Context ServletContext context,
            @Context HttpServletRequest servletRequest) throws KLMException {
        super(headers, context, servletRequest);
    }

    @GET
    @Produces({ "application/json" })
    public Response counts(@Context HttpHeaders headers,
            @QueryParam("countType") String countType) {
        debug.entry("server", CLASS_NAME, "counts");
        Response response = null;

        try {
            // Authentication runs before any parameter checks, so an unauthenticated caller gets
            // the response carried by the AuthVerificationException whatever the query holds.
            verifyUserAuthentication();
        } catch (AuthVerificationException e) {
            debug.trace("server", CLASS_NAME, "counts", "Authentication Failed");
            debug.exit("server", CLASS_NAME, "counts");
            return e.getResponse();
        }

        try {
            validateRequestParameterNames(servletRequest, getValidParamNames);

            // A null countType means the parameter was absent. An empty or whitespace-only query
            // string then selects every counter, while any other non-empty query is refused with
            // 400.
            if (countType == null) {
                String queryString = servletRequest.getQueryString();
                if (queryString == null || queryString.trim().length() == 0) {
                    response = getCountsAll();
                } else {
                    debug.trace("server", CLASS_NAME, "counts", "CTGKM6002E");
                    debug.exit("server", CLASS_NAME, "counts");
                    return Util.errorResponse(
                            HttpURLConnection.HTTP_BAD_REQUEST,
                            Util.errorMessage(new
                                    KLMException("CTGKM6002E"), locale), locale);
                }
            } else if (countType != null && countType.trim().length() > 0) {
                // Any non-blank value goes to getCounts, including a comma list such as
                // "PendingDevice,PendingCertificates". A blank value such as "  " falls to the
                // else branch and gets 400.
                response = getCounts(countType);
            } else {
                debug.trace("server", CLASS_NAME, "counts", "CTGKM6002E");
                debug.exit("server", CLASS_NAME, "counts");
                return Util.errorResponse(
                        HttpURLConnection.HTTP_BAD_REQUEST,
                        Util.errorMessage(new
                                KLMException("CTGKM6002E"), locale), locale);
            }
        } catch (KLMException ke) {
            // The test uses contains rather than equals, so any message ID that includes this code
            // takes this branch. The original exception is returned with 500, while CTGKM6002E is
            // rebuilt as a fresh exception and other IDs are wrapped in a new KLMException.
            if (ke.getMessageID().contains(
                    "CTGKM3023E")) {
                debug.trace("server", CLASS_NAME, "counts", ke.getMessage());
                debug.exit("server", CLASS_NAME, "counts");
                return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR,
                        Util.errorMessage(ke, locale), locale);
            } else if (ke.getMessageID().contains("CTGKM6002E")) {
                debug.trace("server", CLASS_NAME, "counts", "CTGKM6002E");
                debug.exit("server", CLASS_NAME, "counts");
                return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST,
                        Util.errorMessage(new
                                KLMException("CTGKM6002E"), locale), locale);
            } else {
                debug.trace("server", CLASS_NAME, "counts", ke.getLocalizedMessage());
                debug.exit("server", CLASS_NAME, "counts");
                return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR,
                        Util.errorMessage(new
                                KLMException(ke), locale), locale);
            }
        }
        debug.exit("server", CLASS_NAME, "counts");
        return response;
    }

    /**
     * Path form of the same lookup, e.g. GET .../counts/PendingDevice,LowKeyKeyGroups. It has no
     * parameter-name or blank check of its own, so the path segment goes straight to getCounts,
     * and errors are mapped the same way as in counts().
     */
    @GET
    @Path("{countType}")
    @Produces({ "application/json" })
    public Response count(@Context HttpHeaders headers, @PathParam("countType") String countType) {
        debug.entry("server", CLASS_NAME, "count");
        Response response = null;

        try {
            verifyUserAuthentication();
        } catch (AuthVerificationException e) {
            debug.trace("server", CLASS_NAME, "count", "Authentication Failed");
            debug.exit("server", CLASS_NAME, "count");
            return e.getResponse();
        }

        try {
            response = getCounts(countType);
        } catch (KLMException ke) {
            if (ke.getMessageID().contains("CTGKM3023E")) {
                debug.trace("server", CLASS_NAME, "count", ke.getMessage());
                debug.exit("server", CLASS_NAME, "count");
                return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR,
                        Util.errorMessage(ke, locale), locale);
            } else if (ke.getMessageID().contains("CTGKM6002E")) {
                debug.trace("server", CLASS_NAME, "count", "CTGKM6002E");
                debug.exit("server", CLASS_NAME, "count");
                return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST,
                        Util.errorMessage(new
                                KLMException("CTGKM6002E"), locale), locale);
            } else {
                debug.trace("server", CLASS_NAME, "count", ke.getLocalizedMessage());
                debug.exit("server", CLASS_NAME, "count");
                return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR,
                        Util.errorMessage(new
                                KLMException(ke), locale), locale);
            }
        }
        debug.exit("server", CLASS_NAME, "count");
        return response;
    }

    private Response getCountsAll() throws KLMException {
        debug.entry("server", CLASS_NAME, "getCountsAll");

        OrderedJSONObject jsonObject = new OrderedJSONObject();
        // The cast relies on the service returning a HashMap. Its entries are copied unchanged
        // into the response body.
        jsonObject.putAll((HashMap) service.getCountsAll(userSession));

        debug.exit("server", CLASS_NAME, "getCountsAll");
        return Util.successResponse(jsonObject, locale);
    }

    private Response getCounts(String countType) throws KLMException {
        debug.entry("server", CLASS_NAME, "getCounts");

        OrderedJSONObject jsonObject = new OrderedJSONObject();
        Map<String, Object> body = new HashMap();

        int index = 0;
        // Each token becomes its own key, formed from the caller's spelling plus "Count", with the
        // number stored as a string. For example, "pendingdevice,LowKeyKeyGroups" yields the keys
        // "pendingdeviceCount" and "LowKeyKeyGroupsCount". StringTokenizer drops empty tokens, so
        // "a,,b" is treated as "a,b". Tokens are not trimmed, though, so " LowKeyKeyGroups" fails
        // the lookup. A repeated type overwrites its own key.
        if (countType.contains(",")) {
            StringTokenizer stCountTypes = new StringTokenizer(countType, ",");
            String nextCountType = null;
            while (stCountTypes.hasMoreElements()) {
                nextCountType = stCountTypes.nextElement().toString();
                index = getCount(nextCountType);
                body.put(nextCountType + "Count", index + "");
            }
        } else {
            index = getCount(countType);
            body.put(countType + "Count", index + "");
        }

        // body is a HashMap, so the key order in the JSON follows its iteration order and need not
        // match the order in the request.
        jsonObject.putAll(body);

        debug.exit("server", CLASS_NAME, "getCounts");
        return Util.successResponse(jsonObject, locale);
    }

    /**
     * Type names are matched case-insensitively against a fixed set of five. Any other name throws
     * CTGKM6002E, which aborts the whole getCounts call, so no partial result is returned.
     */
    private int getCount(String countType) throws KLMException {
        debug.entry("server", CLASS_NAME, "getCount");
        int count = 0;

        if (countType.equalsIgnoreCase("PendingDevice")) {
            count = service.getPendingDeviceCount(userSession);
        } else if (countType.equalsIgnoreCase("LowKeyKeyGroups")) {
            count = service.getLowKeyKeyGroupsCount(userSession);
        } else if (countType.equalsIgnoreCase("PendingCertificates")) {
            count = service.getPendingCertificatesCount(userSession);
        } else if (countType.equalsIgnoreCase("ExpiringCertificates")) {
            count = service.getExpiringCertificatesCount(userSession);
        } else if (countType.equalsIgnoreCase("PendingClientCert")) {
            count = service.getPendingClientCertCount(userSession);
        } else {
            debug.trace("server", CLASS_NAME, "getCount", "CTGKM6002E");
            debug.exit("server", CLASS_NAME, "getCount");
            throw new KLMException("CTGKM6002E");
        }

        debug.exit("server", CLASS_NAME, "getCount");
        return count;
    }
}
