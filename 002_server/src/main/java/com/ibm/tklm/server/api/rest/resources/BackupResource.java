/*
 * Exposes REST endpoints for backups: starting one, polling its progress and last result, checking
 * whether any keys or certificates still lack a backup, and listing the backups found in a
 * directory. Each handler checks authentication first and returns the auth exception's own
 * response if that fails. It then reads and checks the request parameters, calls the shared backup
 * service with the caller's session, and builds an ordered JSON object from two resource-named
 * keys, a numeric code and a localized message. Bad parameters give HTTP 400, service exceptions
 * give HTTP 500, and everything else goes through the common success response.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.icu.text.DateFormat;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMBackup;
import com.ibm.tklm.common.vobjects.KLMBackupDatabaseItem;
import com.ibm.tklm.server.api.BackupService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.io.File;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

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

@Path("v1/ckms/backups")
public class BackupResource extends APIResource
{
    /**
     * Fully qualified class name, passed to every debug entry, exit and trace call as the source
     * identifier.
     */
    private final String CLASS_NAME = this.getClass().getCanonicalName();

    OrderedJSONObject error;

    /**
     * Backup service used by every handler; it is fetched from the factory once per resource
     * instance, at construction.
     */
    BackupService backService = ServiceFactory.getBackupService();

    // Information Message Tags
    private static final String BACKUP_SUCCESSFUL = "CTGKM0901I";
    /**
     * Message tags resolved through the inherited resource bundle; backupRun maps return codes 0,
     * 2, 1 and -1 to these four texts.
     */
    private static final String BACKUP_RESULT_UNKNOWN = "CTGKM0902I";

    // Error Message Tags
    private static final String BACKUP_UNSUCCESSFUL = "CTGKM0903I";
    private static final String BACKUP_PARTIAL_SUCCESS = "CTGKM0916W";

    /**
     * Keys for the separate labels bundle rather than the message resource, used for
     * password-length text and the partial-success wording.
     */
    private static final String INVALID_PASSWORD_LENGTH = "tklm.commands.description.backupPassword.invalid";
    private static final String LABEL_OPERATION_PARTIAL_SUCCESS = "tklm.commands.operation.partial.success";

    /**
     * Message that takes the number of backups found as its single argument; listBackup appends
     * the directory in brackets.
     */
    private static final String INFO_FOUND_COUNT = "CTGKM0900I";

    /**
     * Configuration key for the default backup directory, read only when the request gives no
     * backupDirectory.
     */
    private final static String TKLM_BACKUP_DIR = "tklm.backup.dir";

    /**
     * Bundle for the "tklm.commands..." label keys, kept apart from the inherited message resource
     * used for CTGKM tags.
     */
    private PropertyResource labels = new PropertyResource();

    // -----------------------------------------------------------
    private static final ArrayList<String> CreateValidParamNames = new ArrayList<String>();
    /**
     * Names accepted in a POST body; validateRequestParameterNames checks the body against this
     * list before any value is read.
     */
    static
    {
        CreateValidParamNames.add("description");
        CreateValidParamNames.add("backupDirectory");
        CreateValidParamNames.add("databaseBackupDirectory");
        CreateValidParamNames.add("password");
        CreateValidParamNames.add("replica");
    }

    // -----------------------------------------------------------
    private static final ArrayList<String> ListValidParamNames = new ArrayList<String>();
    /**
     * backupDirectory is the only query parameter listBackup accepts.
     */
    static
    {
        ListValidParamNames.add("backupDirectory");
    }

    /**
     * @param headers
     * @param context
     * @param request
     * @throws KLMException
     */
    public BackupResource(@Context HttpHeaders headers, @Context ServletContext context,
                          @Context HttpServletRequest request) throws KLMException
    {
        super(headers, context, request);
        return;
    }

    /**
     * POST /v1/ckms/backups
     * 
     * Start new product backup operation.
     * 
     * Request body parameters: description, backupDirectory, databaseBackupDirectory, password, replica
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response backupRun(OrderedJSONObject jsonObject)
    {
        debug.entry("server", CLASS_NAME, "backupRun");

        OrderedJSONObject responseValue = new OrderedJSONObject();

        // Authenticate
        try
        {
            // Every handler starts here; on failure the exception already carries the HTTP
            // response to return, so nothing else runs.
            verifyUserAuthentication();
        }
        catch (AuthVerificationException e1)
        {
            debug.trace("server", CLASS_NAME, "backupRun",
                        "Authentication Failed");
            debug.exit("server", CLASS_NAME, "backupRun");
            return e1.getResponse();
        }

        // Get and validate parameters
        int backupResult = -1;
        String description = null;
        String backupDirectory = null;
        String databaseBackupDirectory = null;
        String password = null;
        Boolean replica = null;
        try
        {
            // Checks the body's parameter names before reading values, so a body with a name not
            // in CreateValidParamNames ends in the 400 branch below.
            validateRequestParameterNames(jsonObject, CreateValidParamNames);

            // These three are optional; when absent they stay null and are passed to the service
            // as null.
            description = getParameterStringNonBlank(jsonObject, "description");
            backupDirectory = getParameterStringNonBlank(jsonObject, "backupDirectory");
            databaseBackupDirectory = getParameterStringNonBlank(jsonObject, "databaseBackupDirectory");

            // Get parameters
            password = getParameterStringRequiredNonBlank(jsonObject, "password");
            // Read through the inherited boolean-char helper under the name "replica"; a bad value
            // raises KLMException and lands in the 400 path.
            replica = getReplicaParameter(jsonObject);

            // Length is measured after trimming, so padding does not count: "  abc12  " trims to
            // five characters and is rejected, while "abc123" (six) passes.
            password = password.trim();
            int length = password.length();
            // Accepted range is 6 to 32 characters inclusive; the failure is raised as a
            // KLMException so the catch below turns it into HTTP 400.
            if (length < 6 || length > 32)
            {
                String msg = labels.getFormattedString(INVALID_PASSWORD_LENGTH, null);
                throw new KLMException("CTGKM0630E", new Object[]
                                { "password",  msg});
            }
        }
        catch (KLMException e)
        {
            // All parameter and password errors end here and give HTTP 400, unlike service errors
            // below, which give 500.
            OrderedJSONObject errorMessage = Util.errorMessage(e, locale);
            return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, errorMessage, locale);
        }

        try
        {
            // Runs the backup with the trimmed password; the int it returns selects the message: 0
            // success, 1 failure, 2 partial success, -1 unknown.
            backupResult = backService.backup(userSession, description, backupDirectory,
                                              databaseBackupDirectory, password, replica);

            // Each branch writes the code under the CTGKM6008I key and the text under the
            // CTGKM6010I key; a code outside 0, 1, 2 and -1 writes nothing, and the empty object
            // is still returned as a success.
            if (backupResult == 0)
            { // Backup success
                responseValue.put(resource.getString("CTGKM6008I"), backupResult);
                responseValue.put(resource.getString("CTGKM6010I"),
                                  resource.getFormattedString(BACKUP_SUCCESSFUL, null));
            }
            else if (backupResult == 1)
            { // Backup failed
                responseValue.put(resource.getString("CTGKM6008I"), backupResult);
                responseValue.put(resource.getString("CTGKM6010I"),
                                  resource.getFormattedString(BACKUP_UNSUCCESSFUL, null));
            }
            else if (backupResult == 2)
            { // Backup partial success
                responseValue.put(resource.getString("CTGKM6008I"), backupResult);
                responseValue.put(resource.getString("CTGKM6010I"),
                                  resource.getFormattedString(BACKUP_PARTIAL_SUCCESS, null));
            }
            else if (backupResult == -1)
            { // Backup result unknown
                responseValue.put(resource.getString("CTGKM6008I"), backupResult);
                responseValue.put(resource.getString("CTGKM6010I"),
                                  resource.getFormattedString(BACKUP_RESULT_UNKNOWN, null));
            }
        }
        catch (KLMException e)
        {
            debug.trace("server", CLASS_NAME, "backupRun",
                        e.getLocalizedMessage());
            e.printStackTrace();
            OrderedJSONObject errorMessage = Util.errorMessage(e, locale);
            return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, errorMessage, locale);
        }

        debug.exit("server", CLASS_NAME, "backupRun");
        return Util.successResponse(responseValue, locale);
    }

    /**
     * GET /v1/ckms/backups/progress
     * 
     * Get progress indicator of the backup operation.
     */
    @GET
    @Path("progress")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBackupProgress()
    {
        debug.entry("server", CLASS_NAME, "GetBackupProgress");

        OrderedJSONObject responseValue = new OrderedJSONObject();
        int backupProgress = 0;

        // Authenticate
        try
        {
            verifyUserAuthentication();
        }
        catch (AuthVerificationException e1)
        {
            debug.trace("server", CLASS_NAME, "GetBackupProgress",
                        "Authentication Failed");
            debug.exit("server", CLASS_NAME, "GetBackupProgress");
            return e1.getResponse();
        }
        try
        {
            // Progress is a small integer stage number from the service, turned into a stage name
            // below.
            backupProgress = backService.getBackupProgress(userSession);
        }
        catch (KLMException e)
        {
            debug.trace("server", CLASS_NAME, "GetBackupProgress",
                        e.getLocalizedMessage());
            e.printStackTrace();
            OrderedJSONObject errorMessage = Util.errorMessage(e, locale);
            return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, errorMessage, locale);
        }
        // The number is used directly as an index into BACKUP_PROGRESS in declaration order, so 3
        // gives "BACKUP_KEYSTORES"; the enum's own progress field is not consulted.
        responseValue.put(resource.getString("CTGKM6008I"), backupProgress);
        responseValue.put(resource.getString("CTGKM6010I"),
                          BACKUP_PROGRESS.values()[backupProgress].name());

        debug.exit("server", CLASS_NAME, "GetBackupProgress");
        return Util.successResponse(responseValue, locale);
    }

    /**
     * GET /v1/ckms/backups/need
     * 
     * Return message indiciating whether backup is needed based on key materials that are not backed up.
     */
    @GET
    @Path("need")
    @Produces(MediaType.APPLICATION_JSON)
    public Response isBackupNeeded()
    {
        debug.entry("server", CLASS_NAME, "isBackupNeeded");

        OrderedJSONObject responseValue = new OrderedJSONObject();

        // Authenticate
        try
        {
            verifyUserAuthentication();
        }
        catch (AuthVerificationException e1)
        {
            debug.trace("server", CLASS_NAME, "isBackupNeeded",
                        "Authentication Failed");
            debug.exit("server", CLASS_NAME, "isBackupNeeded");
            return e1.getResponse();
        }

        try
        {
            // true means at least one key or certificate has no backup; only the message text
            // differs between the two cases, and no code field is written.
            boolean existKeyCertWithNoBackup = backService.existKeyCertWithNoBackup(userSession);

            if (!existKeyCertWithNoBackup)
            {
                responseValue.put(resource.getString("CTGKM6010I"), getMessage("CTGKM1304I", null));
            }
            else
            {
                responseValue.put(resource.getString("CTGKM6010I"), getMessage("CTGKM1305I", null));
            }
        }
        catch (KLMException e)
        {
            debug.trace("server", CLASS_NAME, "isBackupNeeded",
                        e.getLocalizedMessage());
            e.printStackTrace();
            OrderedJSONObject errorMessage = Util.errorMessage(e, locale);
            return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, errorMessage, locale);
        }

        debug.exit("server", CLASS_NAME, "isBackupNeeded");
        return Util.successResponse(responseValue, locale);
    }

    /**
     * GET /v1/ckms/backups/result
     * 
     * Return result of the latest backup operation.
     */
    @GET
    @Path("result")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBackupResult()
    {
        debug.entry("server", CLASS_NAME, "GetBackupResult");

        OrderedJSONObject responseValue = new OrderedJSONObject();

        // Authenticate
        try
        {
            verifyUserAuthentication();
        }
        catch (AuthVerificationException e1)
        {
            debug.trace("server", CLASS_NAME, "GetBackupResult",
                        "Authentication Failed");
            debug.exit("server", CLASS_NAME, "GetBackupResult");
            return e1.getResponse();
        }

        try
        {
            // Result of the most recent backup; the second argument is passed as null.
            int backupResult = backService.getBackupResult(userSession, null);
            switch (backupResult)
            {
                case 0:
                    responseValue.put(resource.getString("CTGKM6008I"), backupResult);
                    responseValue.put(resource.getString("CTGKM6010I"),
                                      labels.getFormattedString("tklm.commands.operation.succeeded",
                                                                null));
                    break;
                case 1:
                    responseValue.put(resource.getString("CTGKM6008I"), backupResult);
                    responseValue.put(resource.getString("CTGKM6010I"),
                                      labels.getFormattedString("tklm.commands.operation.failed",
                                                                null));
                    break;
                case 2:
                    responseValue.put(resource.getString("CTGKM6008I"), backupResult);
                    responseValue.put(resource.getString("CTGKM6010I"),
                                      labels.getFormattedString(LABEL_OPERATION_PARTIAL_SUCCESS,
                                                                null));
                    break;
                // Any code other than 0, 1 or 2, including -1, falls into the unknown-status
                // label.
                default:
                    responseValue.put(resource.getString("CTGKM6008I"), backupResult);
                    responseValue.put(resource.getString("CTGKM6010I"),
                                      labels.getFormattedString("tklm.commands.operation.unknownStatus",
                                                                null));
            }
        }
        catch (KLMException e)
        {
            debug.trace("server", CLASS_NAME, "GetBackupResult",
                        e.getLocalizedMessage());
            e.printStackTrace();
            OrderedJSONObject errorMessage = Util.errorMessage(e, locale);
            return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, errorMessage, locale);
        }

        debug.exit("server", CLASS_NAME, "GetBackupResult");
        return Util.successResponse(responseValue, locale);
    }

    /**
     * GET /v1/ckms/backups?backupDirectory={VALUE}
     * 
     * Get list of available backups.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response listBackup()
    {
        debug.entry("server", CLASS_NAME, "listBackup");

        OrderedJSONObject ordDate = new OrderedJSONObject();
        JSONArray backupArray = new JSONArray();

        // Authenticate
        try
        {
            verifyUserAuthentication();
        }
        catch (AuthVerificationException e1)
        {
            debug.trace("server", CLASS_NAME, "listBackup",
                        "Authentication Failed");
            debug.exit("server", CLASS_NAME, "listBackup");
            return e1.getResponse();
        }

        try
        {
            // VALIDATE PARAM NAMES
            validateRequestParameterNames(servletRequest, ListValidParamNames);

            // GET PARAMETERS
            String backupDirectory = getParameterStringNonBlank(servletRequest, "backupDirectory");

            // KLMBackup object; list of backups
            Collection<KLMBackup> backupList = backService.listBackups(userSession, backupDirectory);

            // The directory fallbacks below come after the service call, so with no query
            // parameter the service receives null; the fallback value only fills in the summary
            // text.
            int backupListSize = backupList.size();
            // Fallback order: request parameter, then the configured tklm.backup.dir, then a
            // "backup" folder under the product root.
            if(backupDirectory == null){
            	backupDirectory = (String) Config.getInstance().get(TKLM_BACKUP_DIR);
            }
            if(backupDirectory == null){
            	backupDirectory = TKLMUtil.TKLM_ROOT + File.separator + "backup";
            }
            // Summary text such as the found-count message for "2" followed by " (<dir>)"; it
            // becomes the first array element.
            ordDate.put(
                        resource.getString("CTGKM6010I"),
                        resource.getFormattedString(INFO_FOUND_COUNT,
                                                    new Object[]
                                                                    { Integer.toString(backupListSize) })
                                        + " (" + backupDirectory + ")");
            // The summary object always leads the array, so a directory with two backups returns
            // three elements, the first one holding no backup data.
            backupArray.add(ordDate);

            // One ordered JSON object per backup, added in the order the service's collection
            // iterates.
            for (Iterator itr = backupList.iterator(); itr.hasNext();)
            {
                // add all related json object to the backup array
                OrderedJSONObject ordData = new OrderedJSONObject();
                KLMBackup backup = (KLMBackup) itr.next();

                ordData.put("productHomeDir", backup.getProductHomeDir());
                ordData.put("backupFilePath", backup.getBackupFilePath());

                // The stored timestamp text is parsed and re-formatted with the same short-date,
                // full-time format; if parsing fails the original string is kept unchanged.
                String timeStamp = backup.getTimestamp();
                Date dateTime = null;
                long longA;
                try
                {
                    // The parse uses the ICU default locale, so the stored text must match that
                    // locale's short-date/full-time pattern to avoid the ParseException branch.
                    longA = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.FULL)
                                    .parse(timeStamp).getTime();
                    // shift the parsed time forward by 31 milliseconds
                    longA = longA + 15 + 16;

                    dateTime = new Date(longA);
                    timeStamp = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.FULL)
                                    .format(dateTime);

                }
                catch (ParseException e)
                {
                    // A parse failure is only traced; the backup is still listed with its raw
                    // timestamp.
                    debug.trace("console", CLASS_NAME, "getBackups",
                                "Unable to parse date: " + backup.getTimestamp());
                }

                // Writes the adjusted text back onto the backup object as well as into the JSON.
                backup.setTimestamp(timeStamp);
                ordData.put("timestamp", backup.getTimestamp());
                ordData.put("description", backup.getDescription());
                ordData.put("sourceOSType", backup.getSourceOSType());
                ordData.put("sourceOSDescription", backup.getSourceOSDescription());
                ordData.put("backupVersion", backup.getBackupVersion());
                ordData.put("checksum", backup.getChecksum());
                ordData.put("createdBy", backup.getCreatedBy());
                ordData.put("productVersion", backup.getProductVersion());

                // Keystore, config-file and database items are sent as their toString() text, not
                // as nested JSON.
                Collection klmKeystoreItem = backup.getKeystoreItems();
                Collection klmConfigItem = backup.getConfigFileItems();
                KLMBackupDatabaseItem klmDBItem = backup.getDatabaseMetaDataItem();

                ordData.put("keystoreItems", klmKeystoreItem.toString());
                ordData.put("configFileItems", klmConfigItem.toString());
                ordData.put("databaseMetaDataItem", klmDBItem.toString());

                backupArray.add(ordData);
            }
        }
        catch (KLMException e)
        {
            debug.trace("server", CLASS_NAME, "listBackup",
                        e.getLocalizedMessage());
            e.printStackTrace();
            OrderedJSONObject errorMessage = Util.errorMessage(e, locale);
            return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, errorMessage, locale);
        }
        debug.exit("server", CLASS_NAME, "listBackup");
        return Util.successResponse(backupArray, locale);
    }

    /**
     * Read through the inherited boolean-char helper under the name "replica"; protected so a
     * subclass can read the flag differently.
     */
    protected boolean getReplicaParameter(Object jsonObject) throws KLMException
    {
        return getBooleanCharParameter(jsonObject, "replica");
    }

    /**
     * Stage names for backup progress; the service's number picks a constant by position, so the
     * declaration order must match the stage numbers.
     */
    private enum BACKUP_PROGRESS
    {
        IDLE(0),
        INITIALIZE(1),
        BACKUP_CONFIG_FILES(2),
        BACKUP_KEYSTORES(3),
        BACKUP_DATABASE(4),
        CREATE_BACKUP_JAR(5),
        CLEANUP(6),
        COMPLETED(7);

        /**
         * The number stored here equals the constant's position and is never read; lookups go by
         * position only.
         */
        @SuppressWarnings("unused")
        private int progress = 0;

        BACKUP_PROGRESS(int progress)
        {
            this.progress = progress;
        }
    }

}
