/*
 * Serves REST calls that add, list and delete scheduled default-certificate rollovers for a device
 * type of the TS3592 base family (family id 1). Each handler first checks the user's
 * authentication and then validates its parameters; validation failures return 400, except message
 * CTGKM3023E, and service failures return 500. Add turns a certificate default type of "1", "2" or
 * "3" into one or two rollover records of the system or partner kind through the config service.
 * List merges both kinds, can filter them by rollover uuid and certificate alias, and renders each
 * one through buildResponseObject using labels filled earlier in the same call. Delete passes the
 * uuid together with the family id to the config service.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.icu.text.DateFormat;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.commands.Utils;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKeyRollOver;
import com.ibm.tklm.server.api.CertificateOperationService;
import com.ibm.tklm.server.api.ConfigService;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The resource model for certificate default rollover APIs are embedded in this class.
 * <p>
 * This class handles following APIs for certificate default rollover.
 * <li> Add Certificate Default Rollover
 * <li> List Certificate Default Rollovers
 * <li> Delete Certificate Default Rollover
 * {@code <br></br>
 * POST  v1/certificates/rollover  <br></br>
 * GET  v1/certificates/rollover  <br></br>
 * DELETE  v1/certificates/rollover/{uuid}}
 * </p>
 *
 */
@Path("v1/certificates/rollover")
public class CertificateDefaultRolloverResource extends APIResource {

    // trace class name.
    private final String CLASS_NAME = this.getClass().getCanonicalName();

    //Used for constructing response data
    private enum Keys {
        /**
         * Each key names one localized label; the labels become the JSON field names of every
         * entry in the list reply.
         */
        CERTIFICATE_ROLLOVER_UUID, SYSTEM_DEFAULT, PARTNER_DEFAULT, EFFECTIVE_DATE
    }

    /**
     * This map is per instance, so each request's resource has its own map. certificateDefaultRolloverList
     * refills it on every call before buildResponseObject reads it, and the two default labels
     * carry that request's usage.
     */
    private final Map<Keys, String> labels = new HashMap<Keys, String>(4);

    // referencing key rollover service.
    ConfigService keyRolloverService = ServiceFactory.getConfigService();

    // referencing certificate operation service.
    CertificateOperationService certOperationService = ServiceFactory.getCertOperationService();
    
    /**
     * Rollover type strings stored on each record. Add writes only the two JAG types, list reads
     * only those two, and buildResponseObject picks the alias label by comparing against them.
     */
    public static final String Type_LTO_SystemDefault = "LTO_DEFAULT_SYSTEM_ROLLOVER";
    public static final String Type_JAG_SystemDefault = "JAG_SYSTEM_DEFAULT_ROLLOVER";
    public static final String Type_JAG_SystemPartner = "JAG_SYSTEM_PARTNER_ROLLOVER";

    /**
     * These are the accepted values of the certDefaultType body field. "3" creates both a system
     * and a partner rollover with the same alias and effective date.
     */
    protected static final String SYSTEM_DEFAULT = "1";
    protected static final String PARTNER_DEFAULT = "2";
    protected static final String SYSTEM_PARTNER_DEFAULT = "3";

    /**
     * Base device family ids. TS3592_BASE_FAMILY is the template for the device type search and is
     * also set on the record that delete sends.
     */
    protected static final int TS3592_BASE_FAMILY = 1;
    protected static final int LTO_BASE_FAMILY = 2;

    /**
     * Message ids thrown by the validation steps. Add catches them and returns them as a 400
     * response.
     */
    private static final String EXCPT_INVALID_CURRENT_FUTURE_DATE = "CTGKM0837E";
    private static final String EXCPT_INVALID_DEVICE_TYPE = "CTGKM0830E";
    private static final String EXCPT_INVALID_CERT_DEFAULT_TYPE = "CTGKM0831E";

    /**
     * Allowed field names for the POST body, passed to validateRequestParameterNames before any
     * field is read.
     */
    private static final ArrayList<String> rolloverAddValidParamNames = new ArrayList<String>();
    static {
        rolloverAddValidParamNames.add("certDefaultType");
        rolloverAddValidParamNames.add("alias");
        rolloverAddValidParamNames.add("effectiveDate");
        rolloverAddValidParamNames.add("usage");
    }

    /**
     * Allowed query parameter names for the GET list request; of these, only usage is required.
     */
    private static final ArrayList<String> rolloverListValidParamNames = new ArrayList<String>();
    static {
        rolloverListValidParamNames.add("usage");
        rolloverListValidParamNames.add("uuid");
        rolloverListValidParamNames.add("name");
    }

    /**
     * The constructor, which sets the servlet context, security, the resource bundle, and the user session.
     * 
     * @param headers The HttpHeaders for this request.
     * @param context The ServletContext for this request.
     * @param req The HttpServletRequest for this request.
     * @throws KLMException If an error occurs while creating the user session for this request.
     */
    public CertificateDefaultRolloverResource(@Context HttpHeaders headers, @Context ServletContext context,
            @Context HttpServletRequest req) throws KLMException {
        // The handlers below read userSession, locale, resource, servletRequest and debug, which
        // are inherited from APIResource and set up by this call.
        super(headers, context, req);
    }

    /**
     * The Add REST API implementation.
     * <p>
     * This is an API for certificate rollover Add .
     * 
     * @return A response containing the status of the request.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response certificateDefaultRolloverAdd(OrderedJSONObject objJson) {
        final String METHOD_NAME = "certificateDefaultRolloverAdd";
        debug.entry("server", CLASS_NAME, METHOD_NAME);
        try {
            // Authentication is checked before the body is parsed. Its failure response is
            // returned unchanged.
            verifyUserAuthentication();
        } catch (AuthVerificationException e1) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return e1.getResponse();
        }

        OrderedJSONObject jsonResp = new OrderedJSONObject();
        String usage = null;
        String alias = null;
        String certDefaultType = null;
        String effectiveDate = null;
        Date rolloverDate = null;

        try {
            // All four fields are required and non-blank. Usage is upper-cased after it is read,
            // so "ts3592" and "TS3592" produce the same stored device type name.
            validateRequestParameterNames(objJson, rolloverAddValidParamNames);
            usage = getParameterStringRequiredNonBlank(objJson, "usage");
            alias = getParameterStringRequiredNonBlank(objJson, "alias");
            certDefaultType = getParameterStringRequiredNonBlank(objJson, "certDefaultType");
            effectiveDate = getParameterStringRequiredNonBlank(objJson, "effectiveDate");
            usage = usage.toUpperCase();
            
            // Validation runs first on the device type and then on the default type. Any
            // KLMException from them or from the date steps goes to the catch below.
            validateDeviceType(TS3592_BASE_FAMILY, usage);
            validateCertDefaultType(certDefaultType, usage);

            // A date before midnight today is rejected with CTGKM0837E. An effective date earlier
            // on the current day still passes, because the comparison uses the start of the day.
            rolloverDate = getRolloverDate(effectiveDate);
            if (!isRolloverCurrentOrFuture(rolloverDate)) {
                throw new KLMException(EXCPT_INVALID_CURRENT_FUTURE_DATE, new Object[]{effectiveDate});
            }
        } catch (KLMException e) {
            // Message CTGKM3023E is answered with 500. Every other validation message is answered
            // with 400.
            if ("CTGKM3023E".equals(e.getMessageID())) {
                debug.exit("server", CLASS_NAME, METHOD_NAME);
                return Util.errorResponse(500, Util.errorMessage(e, locale), locale);
            }
            return Util.errorResponse(400, Util.errorMessage(e, locale), locale);
        }

        try {
            // One record is built and shared. For type "3", its type is changed between the two
            // add calls, so the partner add sends the same usage, alias and date as the system
            // add.
            KLMKeyRollOver rollOver = new KLMKeyRollOver();

            rollOver.setDeviceTypeName(usage);
            rollOver.setTargetName(alias);
            rollOver.setEffectiveDate(rolloverDate);
            if (certDefaultType.equals(SYSTEM_DEFAULT)) {
                rollOver.setType(CertificateDefaultRolloverResource.Type_JAG_SystemDefault);
                keyRolloverService.addRollOver(userSession, rollOver);
            } else if (certDefaultType.equals(PARTNER_DEFAULT)) {
                rollOver.setType(CertificateDefaultRolloverResource.Type_JAG_SystemPartner);
                keyRolloverService.addRollOver(userSession, rollOver);
            } else if (certDefaultType.equals(SYSTEM_PARTNER_DEFAULT)) {
                // The system add's failure is only recorded, not returned, so the partner add is
                // still attempted afterwards.
                rollOver.setType(Type_JAG_SystemDefault);
                String defaultErrorMsg = "";
                OrderedJSONObject errorJSONObj;
                try {
                    keyRolloverService.addRollOver(userSession, rollOver);
                } catch (KLMException e) {
                    defaultErrorMsg = e.getMessage();
                }

                rollOver.setType(Type_JAG_SystemPartner);
                try {
                    keyRolloverService.addRollOver(userSession, rollOver);
                } catch (KLMException e) {
                    // If both adds fail with different messages, the two messages are joined with
                    // two spaces. If they are equal, or only the partner add failed, the partner
                    // message is used alone. The message id always comes from the partner
                    // exception.
                    String errMessage = "";
                    if (defaultErrorMsg.length() > 0) {
                        if (!defaultErrorMsg.equals(e.getMessage())) {
                            errMessage = defaultErrorMsg + "  " + e.getMessage();
                        } else {
                            errMessage = e.getMessage();
                        }
                    } else {
                        errMessage = e.getMessage();
                    }
                    errorJSONObj = new OrderedJSONObject();
                    errorJSONObj.put(resource.getString("CTGKM6008I"), e.getMessageID());
                    errorJSONObj.put(resource.getString("CTGKM6009I"), errMessage);
                    return Util.errorResponse(500, errorJSONObj, locale);
                }
                // Reached only when the system add failed and the partner add succeeded. The id is
                // the first ten characters of the stored message, the length of ids such as
                // CTGKM0837E.
                if (defaultErrorMsg.length() > 0) {
                    errorJSONObj = new OrderedJSONObject();
                    String errMessageID = defaultErrorMsg.substring(0, 10);
                    errorJSONObj.put(resource.getString("CTGKM6008I"), errMessageID);
                    errorJSONObj.put(resource.getString("CTGKM6009I"), defaultErrorMsg);
                    return Util.errorResponse(500, errorJSONObj, locale);
                }
            }
        } catch (KLMException e) {
            // Failures of the single add for types "1" or "2" arrive here and become a 500
            // response.
            return Util.errorResponse(500, Util.errorMessage(e, locale), locale);
        }
        // The success body carries code "0" under the CTGKM6008I label, plus a localized status
        // text.
        jsonResp.put(resource.getString("CTGKM6008I"), "0");
        jsonResp.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM6026I"));
        return Util.successResponse(jsonResp, locale);
    }

    /**
     * The multiple action REST API implementation.
     * <p>
     * This is an API for certificate multiple defaults rollover List .
     * 
     * @return A response containing the list of defaults rollover.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response certificateDefaultRolloverList() {
        final String METHOD_NAME = "certificateDefaultRolloverList";
        debug.entry("server", CLASS_NAME, METHOD_NAME);
        try {
            verifyUserAuthentication();
        } catch (AuthVerificationException e1) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return e1.getResponse();
        }

        String usage = null;
        String uuid = null;
        String name = null;
        try {
            // Only usage is required; uuid and name are optional filters. Usage is not upper-cased
            // here: validateDeviceType upper-cases its own copy, but listRollOvers and the labels
            // receive the value as sent.
            validateRequestParameterNames(servletRequest, rolloverListValidParamNames);
            usage = getParameterStringRequiredNonBlank(servletRequest, "usage");
            uuid = getParameterString(servletRequest, "uuid");
            name = getParameterString(servletRequest, "name");

            validateDeviceType(TS3592_BASE_FAMILY, usage);
        } catch (KLMException e) {
            if ("CTGKM3023E".equals(e.getMessageID())) {
                debug.exit("server", CLASS_NAME, METHOD_NAME);
                return Util.errorResponse(500, Util.errorMessage(e, locale), locale);
            }
            return Util.errorResponse(400, Util.errorMessage(e, locale), locale);
        }

        List<KLMKeyRollOver> resultList = new ArrayList<KLMKeyRollOver>();
        List<KLMKeyRollOver> filerList = new ArrayList<KLMKeyRollOver>();
        try {
            // The system and partner rollovers are fetched in two calls and concatenated, so the
            // reply lists all system entries before all partner entries.
            List<KLMKeyRollOver> list = keyRolloverService.listRollOvers(userSession,
                    CertificateDefaultRolloverResource.Type_JAG_SystemDefault, usage);
            List<KLMKeyRollOver> list2 = keyRolloverService.listRollOvers(userSession,
                    CertificateDefaultRolloverResource.Type_JAG_SystemPartner, usage);
            resultList.addAll(list);
            resultList.addAll(list2);

            String rolloverUUID = null;
            String targetUUID = null;
            String alias = null;

            // With both filters set, an entry must match both. The uuid must match exactly, and
            // the name is compared to the certificate alias ignoring case, so name "mycert" keeps
            // an entry whose alias is "MyCert". With neither filter, every entry is kept.
            if (!Utils.isEmptyOrNull(uuid) || !Utils.isEmptyOrNull(name)) {
                KLMKeyRollOver rollOverResult;
                for (Iterator<KLMKeyRollOver> iterator = resultList.iterator(); iterator.hasNext();) {
                    rollOverResult = iterator.next();
                    rolloverUUID = rollOverResult.getUuid();
                    targetUUID = rollOverResult.getTargetUuid();
                    // The certificate alias is looked up once for each fetched rollover.
                    // buildResponseObject looks it up again for each entry that is kept.
                    alias = certOperationService.searchCertificate(userSession, targetUUID).getAlias();

                    if (!Utils.isEmptyOrNull(uuid) && !Utils.isEmptyOrNull(name)) {
                        if (rolloverUUID.equals(uuid) && alias.equalsIgnoreCase(name)) {
                            filerList.add(rollOverResult);
                        }
                    } else if (!Utils.isEmptyOrNull(uuid)) {
                        if (rolloverUUID.equals(uuid)) {
                            filerList.add(rollOverResult);
                        }
                    } else if (!Utils.isEmptyOrNull(name)) {
                        if (alias.equalsIgnoreCase(name)) {
                            filerList.add(rollOverResult);
                        }
                    }
                }
            } else {
                filerList.addAll(resultList);
            }

            // The labels must be filled before buildResponseObject runs, because it reads every
            // key from this map. The system and partner labels include the usage value.
            labels.put(Keys.CERTIFICATE_ROLLOVER_UUID, getMessage("CTGKM0840I", null));
            labels.put(Keys.SYSTEM_DEFAULT, getMessage("CTGKM0841I", new Object[]{usage}));
            labels.put(Keys.PARTNER_DEFAULT, getMessage("CTGKM0842I", new Object[]{usage}));
            labels.put(Keys.EFFECTIVE_DATE, getMessage("CTGKM0843I", null));

            // If nothing matches, the reply is an empty JSON array with a success status.
            JSONArray arrayList = new JSONArray();
            for (KLMKeyRollOver rollOverResult : filerList) {
                arrayList.add(buildResponseObject(rollOverResult));
            }
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return Util.successResponse(arrayList, locale);
        } catch (KLMException e) {
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return Util.errorResponse(500, Util.errorMessage(e, locale), locale);
        }
    }

    /**
     * The action REST API implementation.
     * <p>
     * This is an API for certificate defaul rollover Delete.
     * 
     * @return A response containing the status of the request.
     */
    @DELETE
    @Path("{uuid}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteCertificateDefaultRollover(@PathParam("uuid") String uuid) {
        final String METHOD_NAME = "deleteCertificateDefaultRollover";
        debug.entry("server", CLASS_NAME, METHOD_NAME);

        try {
            // Authentication is checked first, and its failure response is returned unchanged.
            verifyUserAuthentication();
        } catch (AuthVerificationException e1) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return e1.getResponse();
        }

        try {
            // A uuid shorter than 1 character or longer than 64 characters fails here and is
            // answered with 400.
            validateRolloverUuid(uuid);
        } catch (KLMException e) {
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return Util.errorResponse(400, Util.errorMessage(e, locale), locale);
        }

        OrderedJSONObject responseObj = new OrderedJSONObject();
        try {
            KLMKeyRollOver deleteRollOver = new KLMKeyRollOver();
            // The record sent for deletion carries only the family id and the uuid from the path.
            deleteRollOver.setDeviceFamilyId(TS3592_BASE_FAMILY);
            deleteRollOver.setUuid(uuid);
            keyRolloverService.deleteRollOver(userSession, deleteRollOver);
            // The success body holds only the localized status text, with no code field.
            responseObj.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM6026I"));
        } catch (KLMException e) {
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return Util.errorResponse(500, Util.errorMessage(e, locale), locale);
        }
        debug.exit("server", CLASS_NAME, METHOD_NAME);
        return Util.successResponse(responseObj, locale);
    }

    /**
     * This is an internal method used to generate the JSON output for LIST REST API implementation
     * 
     * @param rollOver
     * @return JSONObject
     * @throws KLMException
     */
    private OrderedJSONObject buildResponseObject(KLMKeyRollOver rollOver) throws KLMException {

        // Each entry holds the rollover uuid, the certificate alias under the system or partner
        // label, and the formatted effective date. The type is compared ignoring case, and a type
        // matching neither JAG value gets no alias field.
        String defaultType = rollOver.getType();
        String certUUID = rollOver.getTargetUuid();

        String alias = certOperationService.searchCertificate(userSession, certUUID).getAlias();

        // The ICU formatter uses a short date style with a full time style, in the default locale.
        DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.FULL);
        String dateTime = dateTimeFormat.format(rollOver.getEffectiveDate());

        // form json object with actual values
        OrderedJSONObject objJson = new OrderedJSONObject();
        objJson.put(labels.get(Keys.CERTIFICATE_ROLLOVER_UUID), rollOver.getUuid());
        if (CertificateDefaultRolloverResource.Type_JAG_SystemDefault.equalsIgnoreCase(defaultType)) {
            objJson.put(labels.get(Keys.SYSTEM_DEFAULT), alias);
        } else if (CertificateDefaultRolloverResource.Type_JAG_SystemPartner.equalsIgnoreCase(defaultType)) {
            objJson.put(labels.get(Keys.PARTNER_DEFAULT), alias);
        }
        objJson.put(labels.get(Keys.EFFECTIVE_DATE), dateTime);

        return objJson;
    }

    /**
     * This method used to check the effective date which is current or future only.
     * 
     * @param effectiveDate
     * @return true if the effective date is not before the start of today
     */
    protected boolean isRolloverCurrentOrFuture(Date effectiveDate) {
        // Today is truncated to midnight in the default time zone. For example, at 15:00, an
        // effective date of 09:00 the same day is not before midnight, so it returns true, while
        // 23:59 of the previous day returns false.
        Calendar todayDate = Calendar.getInstance();
        todayDate.setTime(new Date());
        todayDate.set(Calendar.HOUR_OF_DAY, 0);
        todayDate.set(Calendar.MINUTE, 0);
        todayDate.set(Calendar.SECOND, 0);
        todayDate.set(Calendar.MILLISECOND, 0);

        Calendar effDate = Calendar.getInstance();
        effDate.setTime(effectiveDate);

        return (effDate.before(todayDate)) ? false : true;
    }

    /**
     * This is an internal method used to validate the device type.
     * 
     * @param baseDeviceFamily
     * @param deviceType
     * @throws KLMException
     */
    protected void validateDeviceType(int baseDeviceFamily, String deviceType) throws KLMException {
        // Device types of the given base family are searched through a template, and their names
        // are collected.
        DeviceService deviceService = ServiceFactory.getDeviceService();
        KLMDeviceType deviceTypeTemplate = new KLMDeviceType();
        deviceTypeTemplate.setBaseDeviceFamily(baseDeviceFamily);
        Collection<KLMDeviceType> deviceTypes = deviceService.searchDeviceTypeByTemplate(userSession,
                deviceTypeTemplate);
        // If the search returns null or no types, nothing is checked and any device type is
        // accepted.
        if (deviceTypes != null && deviceTypes.size() > 0) {
            Collection<String> deviceTypeNames = new Vector<String>(deviceTypes.size());
            for (KLMDeviceType tmpKLMDeviceType : deviceTypes) {
                deviceTypeNames.add(tmpKLMDeviceType.getName());
            }

            // The argument is upper-cased before the lookup, so a request value of "ts3592" is
            // checked as "TS3592". The match is case-sensitive against the stored names.
            if (!deviceTypeNames.contains(deviceType.toUpperCase())) {
                throw new KLMException(EXCPT_INVALID_DEVICE_TYPE, new Object[]{deviceType});
            }
        }
    }

    /**
     * This is an internal method used to validate the certificate defaults type
     * <p>
     * Allowed types are only 1, 2 and 3 for TS3592
     * 
     * @param certDefaultType
     * @param deviceType
     * @throws KLMException
     */
    protected void validateCertDefaultType(String certDefaultType, String deviceType) throws KLMException {
        // Matching is exact, so values such as "01" or " 1" are rejected. deviceType is used only
        // as an argument in the error message.
        if (!certDefaultType.equals(SYSTEM_DEFAULT) && !certDefaultType.equals(PARTNER_DEFAULT)
                && !certDefaultType.equals(SYSTEM_PARTNER_DEFAULT)) {
            throw new KLMException(EXCPT_INVALID_CERT_DEFAULT_TYPE, new Object[]{certDefaultType, deviceType});
        }
    }

    /**
     * validation for rollover uuid.
     * 
     * @param uuidVal
     * @throws KLMException
     */
    private void validateRolloverUuid(String uuidVal) throws KLMException {
        // A null uuid skips the check. An empty string, or one of 65 or more characters, throws
        // with the localized CTGKM0746E text.
        if (uuidVal != null) {
            int uuidLength = uuidVal.length();
            if (uuidLength > 64 || uuidLength < 1) {
                throw new KLMException(resource.getString("CTGKM0746E"));
            }
        }
    }
}
