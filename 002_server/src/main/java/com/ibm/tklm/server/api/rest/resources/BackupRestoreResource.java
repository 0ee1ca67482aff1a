/*
 * Exposes REST endpoints that start a restore from a backup file and report its progress and last
 * result. Each handler checks authentication first, then calls the shared backup service with the
 * caller's session and returns an ordered JSON object holding a numeric code and a localized
 * message under two resource-named keys. After a successful restore the server is restarted unless
 * the "autoRestartAfterRestore" configuration value is "false". Parameter errors give HTTP 400 and
 * service exceptions give HTTP 500.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.RestartWebSphereServer;
import com.ibm.tklm.server.api.BackupService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("v1/ckms/restore")
public class BackupRestoreResource extends APIResource
{
    private final String CLASS_NAME = this.getClass().getCanonicalName();

    OrderedJSONObject error;
    /**
     * Backup service, fetched once per resource instance and used for the restore call and the
     * progress and result queries.
     */
    BackupService service = ServiceFactory.getBackupService();

    /**
     * Message tags for restore outcomes; the two success texts differ by whether an automatic
     * restart follows.
     */
    private static final String RESTORE_SUCCESSFUL_AUTO = "CTGKM0904I";
    private static final String RESTORE_SUCCESSFUL = "CTGKM0907I";
    private static final String RESTORE_UNSUCCESSFUL = "CTGKM0906I";
    private static final String RESTORE_RESULT_UNKNOWN = "CTGKM0905I";

    /**
     * Bundle for the "tklm.commands.operation..." labels used by getBackupRestoreResult.
     */
    private PropertyResource labels = new PropertyResource();

    // ---------------------------------------------------------
    private static final ArrayList<String> RunValidParamNames = new ArrayList<String>();
    /**
     * The restore body accepts only these two names, and both are required and must be non-blank.
     */
    static
    {
        RunValidParamNames.add("backupFilePath");
        RunValidParamNames.add("password");
    }

    /**
     * @param headers
     * @param context
     * @param request
     * @throws KLMException
     */
    public BackupRestoreResource(@Context HttpHeaders headers, @Context ServletContext context,
                                 @Context HttpServletRequest request) throws KLMException
    {
        super(headers, context, request);
        return;
    }

    /**
     * POST /v1/ckms/restore
     * 
     * Start a restore operation.
     * 
     * Request body parameters: backupFilePath, password
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response backupRunRestore(OrderedJSONObject jsonObject)
    {
        debug.entry("server", CLASS_NAME, "backupRunRestore");

        OrderedJSONObject responseValue = new OrderedJSONObject();

        // Authenticate
        try
        {
            verifyUserAuthentication();
        }
        catch (AuthVerificationException e1)
        {
            debug.trace("server", CLASS_NAME, "backupRunRestore",
                        "Authentication Failed");
            debug.exit("server", CLASS_NAME, "backupRunRestore");
            return e1.getResponse();
        }

        // Get and validate parameters
        String bkupFilePath = null;
        String password = null;
        try
        {
            // An unknown name or a missing or blank value throws KLMException and gives HTTP 400
            // before any restore work starts.
            validateRequestParameterNames(jsonObject, RunValidParamNames);

            bkupFilePath = getParameterStringRequiredNonBlank(jsonObject, "backupFilePath");
            password = getParameterStringRequiredNonBlank(jsonObject, "password");
        }
        catch (KLMException e)
        {
            OrderedJSONObject errorMessage = Util.errorMessage(e, locale);
            return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, errorMessage, locale);
        }

        try
        {
            // Only surrounding whitespace is removed; unlike backupRun, no length range is
            // enforced here.
            String password_utf8 = password.trim();

            // Restart is on by default; only the exact value "false", in any case, turns it off,
            // so "no" or "0" still restart.
            String autoRestartAfterRestore = "true";

            Config klmConfig = Config.getInstance();

            // init() is called on the singleton before the restart setting is read, so this
            // request reads the current configuration.
            klmConfig.init();

            // A missing key leaves the default "true"; the value is cast to String, so it must be
            // stored as text.
            if (klmConfig.get("autoRestartAfterRestore") != null)
            {
                autoRestartAfterRestore = (String) klmConfig.get("autoRestartAfterRestore");
            }

            // Result codes handled: 0 success, 1 failure, -1 unknown; any other value adds nothing
            // and returns an empty object as a success.
            int restoreResult = service.restore(userSession, bkupFilePath, password_utf8);

            if (restoreResult == 0)
            { // Restore success

                // With restart off, the plain success text is returned and the server keeps
                // running.
                if (autoRestartAfterRestore.equalsIgnoreCase("false"))
                {
                    responseValue.put(resource.getString("CTGKM6008I"), restoreResult);
                    responseValue.put(resource.getString("CTGKM6010I"),
                                      resource.getFormattedString(RESTORE_SUCCESSFUL, null));
                }
                else
                {
                    responseValue.put(resource.getString("CTGKM6008I"), restoreResult);
                    responseValue.put(resource.getString("CTGKM6010I"),
                                      resource.getFormattedString(RESTORE_SUCCESSFUL_AUTO, null));

                    /* restart the server */
                    debug.trace("server", CLASS_NAME,
                                "backupRunRestore", "Restarting Websphere server after successful restore.");

                    try
                    {
                        // Restart is requested before the response is built and returned, so the
                        // client gets the auto-restart message only when this call returns
                        // normally.
                        RestartWebSphereServer.restart();
                    }
                    catch (KLMException e)
                    {
                        debug.trace("klmcli", CLASS_NAME,
                                    "backupRunRestore",
                                    "Error restrating server. " + e.getMessage());
                        // If the restart fails, code 0 stays but the message becomes the plain
                        // success text, and the request still succeeds.
                        responseValue.put(resource.getString("CTGKM6010I"),
                                          resource.getFormattedString(RESTORE_SUCCESSFUL, null));
                    }
                }
            }
            else if (restoreResult == 1)
            { // Restore failed
                responseValue.put(resource.getString("CTGKM6008I"), restoreResult);
                responseValue.put(resource.getString("CTGKM6010I"),
                                  resource.getFormattedString(RESTORE_UNSUCCESSFUL, null));
                // A failed restore returns HTTP 500 with the code and message object as its body
                // and a null locale, instead of a KLMException-built error message.
                return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, responseValue,
                                          null);
            }
            else if (restoreResult == -1)
            { // Restore result unknown
                // Unknown outcome is reported as success with the unknown-result text.
                responseValue.put(resource.getString("CTGKM6008I"), restoreResult);
                responseValue.put(resource.getString("CTGKM6010I"),
                                  resource.getFormattedString(RESTORE_RESULT_UNKNOWN, null));
            }
        }
        catch (KLMException e)
        {
            debug.trace("server", CLASS_NAME, "backupRunRestore",
                        e.getLocalizedMessage());
            e.printStackTrace();
            OrderedJSONObject errorMessage = Util.errorMessage(e, locale);
            return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, errorMessage, locale);
        }

        debug.exit("server", CLASS_NAME, "backupRunRestore");
        return Util.successResponse(responseValue, locale);
    }

    /**
     * GET /v1/ckms/restore/progress
     * 
     * Get progress indicator of restore operation.
     */
    @GET
    @Path("progress")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBackupRestoreProgress()
    {
        debug.entry("server", CLASS_NAME, "getBackupRestoreProgress");

        OrderedJSONObject responseValue = new OrderedJSONObject();
        int theProgress = 0;

        // Authenticate
        try
        {
            verifyUserAuthentication();
        }
        catch (AuthVerificationException e1)
        {
            debug.trace("server", CLASS_NAME,
                        "getBackupRestoreProgress", "Authentication Failed");
            debug.exit("server", CLASS_NAME,
                       "getBackupRestoreProgress");
            return e1.getResponse();
        }

        try
        {
            // Progress is a stage number from the service; it is mapped to a stage name below.
            theProgress = service.getRestoreProgress(userSession);
        }
        catch (KLMException e)
        {
            debug.trace("server", CLASS_NAME,
                        "getBackupRestoreProgress", e.getLocalizedMessage());
            e.printStackTrace();
            OrderedJSONObject errorMessage = Util.errorMessage(e, locale);
            return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, errorMessage, locale);
        }

        // The number indexes BACKUP_RESTORE_PROGRESS by declaration position, so 4 gives
        // "RESTORE_KEYSTORES".
        responseValue.put(resource.getString("CTGKM6008I"), theProgress);
        responseValue.put(resource.getString("CTGKM6010I"),
                          BACKUP_RESTORE_PROGRESS.values()[theProgress].name());

        debug.exit("server", CLASS_NAME, "getBackupRestoreProgress");
        return Util.successResponse(responseValue, locale);
    }

    /**
     * GET /v1/ckms/restore/result
     * 
     * Get status of the latest restore operation.
     */
    @GET
    @Path("result")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBackupRestoreResult()
    {
        debug.entry("server", CLASS_NAME, "getBackupRestoreResult");

        OrderedJSONObject responseValue = new OrderedJSONObject();

        // Authenticate
        try
        {
            verifyUserAuthentication();
        }
        catch (AuthVerificationException e1)
        {
            debug.trace("server", CLASS_NAME,
                        "getBackupRestoreResult", "Authentication Failed");
            debug.exit("server", CLASS_NAME,
                       "getBackupRestoreResult");
            return e1.getResponse();
        }

        try
        {
            // Result of the most recent restore; the second argument is passed as null.
            int restoreResult = service.getRestoreResult(userSession, null);
            switch (restoreResult)
            {
                case 0:
                    responseValue.put(resource.getString("CTGKM6008I"), restoreResult);
                    responseValue.put(resource.getString("CTGKM6010I"),
                                      labels.getFormattedString("tklm.commands.operation.succeeded",
                                                                null));
                    break;
                case 1:
                    responseValue.put(resource.getString("CTGKM6008I"), restoreResult);
                    responseValue.put(resource.getString("CTGKM6010I"),
                                      labels.getFormattedString("tklm.commands.operation.failed",
                                                                null));
                    break;
                // Only 0 and 1 have their own labels; every other code, including -1, gives the
                // unknown-status label.
                default:
                    responseValue.put(resource.getString("CTGKM6008I"), restoreResult);
                    responseValue.put(resource.getString("CTGKM6010I"),
                                      labels.getFormattedString("tklm.commands.operation.unknownStatus",
                                                                null));
            }
        }
        catch (KLMException e)
        {
            debug.trace("server", CLASS_NAME,
                        "getBackupRestoreResult", e.getLocalizedMessage());
            e.printStackTrace();
            OrderedJSONObject errorMessage = Util.errorMessage(e, locale);
            return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, errorMessage, locale);
        }

        debug.exit("server", CLASS_NAME, "getBackupRestoreResult");
        return Util.successResponse(responseValue, locale);
    }

    /**
     * Restore stage names looked up by position from the service's progress number; the
     * declaration order must match those numbers, and the stored progress value is never read.
     */
    private enum BACKUP_RESTORE_PROGRESS
    {
        IDLE(0),
        INITIALIZE(1),
        CREATE_TEMP_DIR(2),
        RESTORE_CONFIG_FILES(3),
        RESTORE_KEYSTORES(4),
        RESTORE_DATABASES(5),
        CLEANUP(6),
        COMPLETED(7);

        @SuppressWarnings("unused")
        private int progress = 0;

        BACKUP_RESTORE_PROGRESS(int progress)
        {
            this.progress = progress;
        }
    }

}
