/*
 * Exposes four authenticated REST operations under v1/replicate that start, stop, query and
 * trigger replication by delegating to the replication service and turning its numeric return
 * codes into JSON message objects. Every handler first verifies the user, then checks that the
 * replication config file exists and has valid values, and stores the result in an instance flag
 * that later decides which messages are added or whether the service is called at all. Each
 * message object pairs a message id with its localized text, and multi-line answers are collected
 * into a JSONArray. replicationNow also validates the request body, requires the server to be a
 * master, and chooses between a 200 and a 500 payload depending on whether any target succeeded.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.config.ReplicationConfigValidator;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.ReplicationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Send REST services HTTP response - 200 for success and 500 for error.
 */
@Path("v1/replicate")
public class ReplicationResource extends APIResource {

	/**
	 * Used as the class name in every debug entry, trace and exit call of this resource.
	 */
	private final String CLASS_NAME = this.getClass().getCanonicalName();
	/**
	 * Set once in the constructor from ServiceFactory; every handler passes the inherited
	 * userSession to it.
	 */
	private ReplicationService replicationService;
	/**
	 * Holds the instance used for validateConfigFileValues, while existsConfigFile and isMaster
	 * are called statically on the class.
	 */
	private final ReplicationConfigValidator rcv;
	/**
	 * These flags are per instance, so each instance of this resource has its own copy.
	 * Each handler sets isReplicationConfigFileValid from the config file before it reads it. Only
	 * replicationNow sets isReplicationConfigFileMaster, and only when the file is valid.
	 */
	private boolean isReplicationConfigFileValid = false;
	/**
	 * replicationNow reads this flag only inside the branch where isReplicationConfigFileValid is
	 * true, and that branch always assigns it first, so an earlier request's value is never used.
	 */
	private boolean isReplicationConfigFileMaster= false;

	/**
	 * startReplication throws this code, stopReplication and getReplicationStatus append it as an
	 * extra line, and replicationNow returns it in both payloads when the config check fails.
	 */
	private final String REPLICATION_NO_CONFIG = "CTGKM2222E"; // Replication config file missing or invalid

	// Replication start/stop messages
	private static final String REPLICATION_START_SUCCESSFUL = "CTGKM2205I";
	/**
	 * Start codes match startReplication's rc: 0 gives the successful code on the line above, 1
	 * gives this failed code, and -1 gives the already-up warning.
	 */
	private static final String REPLICATION_START_FAILED = "CTGKM2206E";
	private static final String REPLICATION_ALREADY_UP = "CTGKM2207W";
	/**
	 * Stop codes follow the same rc scheme as the start codes: 0 successful, 1 failed, -1 already
	 * down.
	 */
	private static final String REPLICATION_STOP_SUCCESSFUL = "CTGKM2208I";
	private static final String REPLICATION_STOP_FAILED = "CTGKM2209E";
	private static final String REPLICATION_ALREADY_DOWN = "CTGKM2210W";

	// Replication status messages
	private static final String REPLICATION_TASK_UP = "CTGKM2215I";
	/**
	 * Status codes: task up or down forms the first line, last complete or last none forms the
	 * second, and next scheduled, next none or scheduled reached forms the third.
	 */
	private static final String REPLICATION_TASK_DOWN = "CTGKM2216I";
	private static final String REPLICATION_NEXT_SCHEDULED = "CTGKM2217I";
	private static final String REPLICATION_LAST_COMPLETE = "CTGKM2218I";
	private static final String REPLICATION_LAST_NONE = "CTGKM2220I";
	private static final String REPLICATION_NEXT_NONE = "CTGKM2221I";
	private static final String REPLICATION_SCHEDULED_REACHED = "CTGKM2238I";

	// Replication now messages
	private static final String REPLICATION_SUCCESSFUL = "CTGKM2200I";
	/**
	 * Replicate-now codes are chosen per target by the two buildResponseObject helpers from that
	 * target's rc.
	 */
	private static final String REPLICATION_NOT_REQUIRED = "CTGKM2201W";
	private static final String REPLICATION_FAILED = "CTGKM2202E";
	private static final String REPLICATION_CONNECTION_ERROR = "CTGKM2203E";
	private static final String REPLICATION_VALIDATION_ERROR = "CTGKM2204E";
	private static final String REPLICATION_TIMEOUT = "CTGKM2212E";
	private static final String REPLICATION_MISSING_PARM = "CTGKM2214E"; // Only one of hostname and port was given
	private static final String REPLICATION_NOT_MASTER = "CTGKM2243E"; // Replicate now is only allowed on a master server

	/**
	 * Constructor to initialize the replication service.
	 *
	 * @param headers
	 *            the HTTP headers
	 * @param context
	 *            the servlet context
	 * @param request
	 *            the servlet request
	 */
	public ReplicationResource(@Context HttpHeaders headers,
                           @Context ServletContext context,
                           @Context HttpServletRequest request) throws KLMException {
		super(headers, context, request);
		// The constructor declares KLMException, so a failure in the base constructor or in the
		// factory is passed on and no resource instance is built.
		this.replicationService = ServiceFactory.getReplicationService();
		// A new validator is created per resource instance, which gives each instance its own copy
		// together with the per-instance flags.
		rcv = new ReplicationConfigValidator();
	}

    /**
	 * Starts the replication task.
	 *
	 * @return Response Response on whether the replication has been started or not.
	 */
	@POST
	@Path("start")
	@Produces(MediaType.APPLICATION_JSON)
	public Response startReplication() {

		String METHODNAME = "startReplication";
		debug.entry("server", CLASS_NAME, METHODNAME);

		OrderedJSONObject successJSON = null;

		// The user must be authenticated to start replication
		try{
			// Authentication runs before the config file is read, so an unauthenticated caller
			// gets the exception's own response and no other work is done.
			verifyUserAuthentication();
		}
		catch(AuthVerificationException ave){
			debug.trace("server", CLASS_NAME,
					METHODNAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME,
					METHODNAME);
			return ave.getResponse();
		}


		successJSON = new OrderedJSONObject() ;
		// The && short-circuits, so the values are validated only when the file exists; a missing
		// file and invalid values both make the flag false.
		if (ReplicationConfigValidator.existsConfigFile() && rcv.validateConfigFileValues()){
			isReplicationConfigFileValid = true;
		}
		else {
			isReplicationConfigFileValid = false;
		}
		try {

			if (!isReplicationConfigFileValid) {
				// Throwing here sends control to the catch below, so an invalid config yields a
				// 500 error response and the service is never asked to start.
				throw new KLMException(REPLICATION_NO_CONFIG, new Object[0]);
			}
			// An rc other than 0, 1 or -1 matches no branch, leaving successJSON empty, and that
			// empty object is still returned with the success response.
			int rc = replicationService.startReplication(userSession);
			if ( rc == 0 ) {
				// The key is the localized string for CTGKM6008I and holds the message code
				// itself; the second put uses the CTGKM6010I string as key and the localized text
				// of the code as value.
				successJSON.put(resource.getString("CTGKM6008I"),REPLICATION_START_SUCCESSFUL) ;
				successJSON.put(resource.getString("CTGKM6010I"), resource.getString(REPLICATION_START_SUCCESSFUL)) ;
			}
			else if ( rc == 1 ) {
				successJSON.put(resource.getString("CTGKM6008I"),REPLICATION_START_FAILED) ;
				successJSON.put(resource.getString("CTGKM6010I"), resource.getString(REPLICATION_START_FAILED)) ;
			}
			else if ( rc == -1 ) {
				successJSON.put(resource.getString("CTGKM6008I"),REPLICATION_ALREADY_UP) ;
				successJSON.put(resource.getString("CTGKM6010I"), resource.getString(REPLICATION_ALREADY_UP)) ;
			}

		} catch (KLMException k) {
			debug.trace("server", CLASS_NAME,
					METHODNAME, k.getLocalizedMessage());
			debug.exit("server", CLASS_NAME,
					METHODNAME);
			k.printStackTrace();
			// Any KLMException from the config check or from the service becomes a 500 response
			// whose body is built from the exception for the request locale.
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					Util.errorMessage(k, locale), locale);
		}

		debug.exit("server", CLASS_NAME,
				METHODNAME);

				// Start answers with a single object, not an array as stop and status do.
				return Util.successResponse(successJSON, locale);

	}


	/**
	 * Stops the replication thread.
	 *
	 * @return Response Response on whether the replication has been stopped or not.
	 */
	@POST
	@Path("stop")
	@Produces(MediaType.APPLICATION_JSON)
	public Response stopReplication() {

		String METHODNAME = "stopReplication";
		debug.entry("server", CLASS_NAME, METHODNAME);

		OrderedJSONObject successJSON = null;
		JSONArray json = new JSONArray()  ;

		// The user must be authenticated to stop replication
		try{
			verifyUserAuthentication();
		}
		catch(AuthVerificationException ave){
			debug.trace("server", CLASS_NAME,
					METHODNAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME,
					METHODNAME);
			return ave.getResponse();
		}

		successJSON = new OrderedJSONObject() ;
		// Unlike start, stop does not refuse to run on an invalid config; the flag only adds an
		// extra message line after the stop result.
		if (ReplicationConfigValidator.existsConfigFile() && rcv.validateConfigFileValues()){
			isReplicationConfigFileValid = true;
		}
		else {
			isReplicationConfigFileValid = false;
		}
		try {
			// The service is called whether or not the config is valid, so a running task can
			// still be stopped after the file was removed.
			int rc = replicationService.stopReplication(userSession);
			if ( rc == 0 ) {
				successJSON.put(resource.getString("CTGKM6008I"),REPLICATION_STOP_SUCCESSFUL) ;
				successJSON.put(resource.getString("CTGKM6010I"), resource.getString(REPLICATION_STOP_SUCCESSFUL)) ;
			}
			else if ( rc == 1 ) {
				successJSON.put(resource.getString("CTGKM6008I"),REPLICATION_STOP_FAILED) ;
				successJSON.put(resource.getString("CTGKM6010I"), resource.getString(REPLICATION_STOP_FAILED)) ;
			}
			else if ( rc == -1 ) {
				successJSON.put(resource.getString("CTGKM6008I"),REPLICATION_ALREADY_DOWN) ;
				successJSON.put(resource.getString("CTGKM6010I"), resource.getString(REPLICATION_ALREADY_DOWN)) ;
			}
			// Build a JSONArray so the stop result and a config file problem can be returned together
			json.add(successJSON) ;
			// The array therefore has one entry, or two when the config is missing or invalid; for
			// example rc -1 with no config file gives the already-down line followed by the
			// no-config line.
			if (!isReplicationConfigFileValid)
			{
				OrderedJSONObject failJSON = new OrderedJSONObject() ;
				failJSON.put(resource.getString("CTGKM6008I"),REPLICATION_NO_CONFIG) ;
				failJSON.put(resource.getString("CTGKM6010I"), resource.getString(REPLICATION_NO_CONFIG)) ;
				json.add(failJSON) ;
			}
		} catch (KLMException k) {
			debug.trace("server", CLASS_NAME,
					METHODNAME, k.getLocalizedMessage());
			debug.exit("server", CLASS_NAME,
					METHODNAME);
			k.printStackTrace();
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					Util.errorMessage(k, locale), locale);
		}

		debug.exit("server", CLASS_NAME,
				METHODNAME);

		// Any KLMException from the service skips this line and returns the 500 response above
		// instead.
		return Util.successResponse(json, locale);
	}

	/**
	 * Return the replication service status.
	 *
	 * @return Response Response on whether the replication is running or stopped.
	 */
	@GET
	@Path("status")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getReplicationStatus() {

		String METHODNAME = "getReplicationStatus";
		debug.entry("server", CLASS_NAME, METHODNAME);

		OrderedJSONObject successJSON = null;
		JSONArray json = new JSONArray()  ;

		// The user must be authenticated to get the replication status
		try{
			verifyUserAuthentication();
		}
		catch(AuthVerificationException ave){
			debug.trace("server", CLASS_NAME,
					METHODNAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME,
					METHODNAME);
			return ave.getResponse();
		}


		successJSON = new OrderedJSONObject() ;
		// As in stop, the flag only decides whether a no-config line is appended at the end of the
		// status array.
		if (ReplicationConfigValidator.existsConfigFile() && rcv.validateConfigFileValues()){
			isReplicationConfigFileValid = true;
		}
		else {
			isReplicationConfigFileValid = false;
		}

		try {
			ArrayList booleanMasterLastNext = null;
			String role;
			// 0 = isRunning, 1 = isMaster, 2 = lastReplicate, 3 = nextReplicate
			booleanMasterLastNext = replicationService.statusReplication(userSession);
			// The service result must have at least four entries in the order Boolean, Boolean,
			// String, String, matching the index comment above.
			Boolean isRunning = (Boolean) booleanMasterLastNext.get(0);
			Boolean isMaster = (Boolean) booleanMasterLastNext.get(1);
			final String lastRun = (String) booleanMasterLastNext.get(2);
			final String nextRun = (String) booleanMasterLastNext.get(3);
			// The role text is only appended to the task-up message, so it shows up only while the
			// task is running.
			role = "NOT SET";
			if (isMaster){
				role = "MASTER";
			}
			if (!isMaster){
				role = "CLONE";
			}
			// A running task yields three lines (up with role, last run, next run) and a stopped
			// task yields one; the no-config line can add one more, for at most four.
			if (isRunning)
			{
				successJSON.put(resource.getString("CTGKM6008I"),REPLICATION_TASK_UP) ;
				successJSON.put(resource.getString("CTGKM6010I"), resource.getString(REPLICATION_TASK_UP) + " Role set to: " + role);
				json.add(successJSON) ;
				// Two additional lines: last and next replication
				OrderedJSONObject secondLineJSON = new OrderedJSONObject() ;
				// A null lastRun is reported with the last-none code; otherwise the string is
				// appended after the localized text.
				if (lastRun == null)
				{
					secondLineJSON.put(resource.getString("CTGKM6008I"),REPLICATION_LAST_NONE) ;
					secondLineJSON.put(resource.getString("CTGKM6010I"), resource.getString(REPLICATION_LAST_NONE)) ;
				}
				else
				{
					secondLineJSON.put(resource.getString("CTGKM6008I"),REPLICATION_LAST_COMPLETE) ;
					secondLineJSON.put(resource.getString("CTGKM6010I"), resource.getString(REPLICATION_LAST_COMPLETE) + " " + lastRun) ;
				}
				json.add(secondLineJSON) ;
				OrderedJSONObject thirdLineJSON = new OrderedJSONObject() ;
				// nextRun has three cases: null gives next-none, the value scheduledtimereached in
				// any letter case gives the scheduled-reached code, and any other string is
				// appended to the next-scheduled text.
				if (nextRun == null)
				{
					thirdLineJSON.put(resource.getString("CTGKM6008I"),REPLICATION_NEXT_NONE) ;
					thirdLineJSON.put(resource.getString("CTGKM6010I"), resource.getString(REPLICATION_NEXT_NONE)) ;
				}
				else if (nextRun.equalsIgnoreCase("scheduledtimereached"))
				{
					thirdLineJSON.put(resource.getString("CTGKM6008I"),REPLICATION_SCHEDULED_REACHED) ;
					thirdLineJSON.put(resource.getString("CTGKM6010I"), resource.getString(REPLICATION_SCHEDULED_REACHED)) ;
				}
				else
				{
					thirdLineJSON.put(resource.getString("CTGKM6008I"),REPLICATION_NEXT_SCHEDULED) ;
					thirdLineJSON.put(resource.getString("CTGKM6010I"), resource.getString(REPLICATION_NEXT_SCHEDULED) + " " + nextRun) ;
				}
				json.add(thirdLineJSON) ;
			}
			else
			{
				successJSON.put(resource.getString("CTGKM6008I"),REPLICATION_TASK_DOWN) ;
				successJSON.put(resource.getString("CTGKM6010I"), resource.getString(REPLICATION_TASK_DOWN)) ;
				json.add(successJSON) ;
			}
			// Append a config file problem to the status lines if needed
			if (!isReplicationConfigFileValid)
			{
				OrderedJSONObject failJSON = new OrderedJSONObject() ;
				failJSON.put(resource.getString("CTGKM6008I"),REPLICATION_NO_CONFIG) ;
				failJSON.put(resource.getString("CTGKM6010I"), resource.getString(REPLICATION_NO_CONFIG)) ;
				// Appended last, so clients find it after the status lines.
				json.add(failJSON) ;
			}
		} catch (KLMException k) {
			debug.trace("server", CLASS_NAME,
					METHODNAME, k.getLocalizedMessage());
			debug.exit("server", CLASS_NAME,
					METHODNAME);
			k.printStackTrace();
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					Util.errorMessage(k, locale), locale);
		}

		debug.exit("server", CLASS_NAME,
				METHODNAME);

		// Every successful status answer is an array, even when only the task-down line is
		// present.
		return Util.successResponse(json, locale);
	}

	/**
	 * Names of all fields allowed in POST request JSON.
	 */
	private static final ArrayList<String> NowValidParamNames = new ArrayList<String>();
	static {
		// These three names are the only keys validateRequestParameterNames accepts in the
		// replicationNow body; the names are added once when the class loads.
		NowValidParamNames.add("replicationTargetFromConfig");
		NowValidParamNames.add("hostname");
		NowValidParamNames.add("port");
	}


	/**
	 * Replicates the current data on the source server to the requested clone server
	 * or to the targets from the config file.
	 *
	 * @param targetEntity
	 *            the target to replicate to
	 * @return Response the success/failure of the replication
	 */
	@POST
	@Path("now")
	@Produces(MediaType.APPLICATION_JSON)
	public Response replicationNow(OrderedJSONObject targetEntity) {

		final String METHODNAME = "replicationNow";

		debug.entry("server", CLASS_NAME, METHODNAME);

		OrderedJSONObject success200Payload = new OrderedJSONObject();
		OrderedJSONObject success500Payload = null;
		JSONArray json200 = new JSONArray();  // 200 HTTP JSON response
		JSONArray json500 = new JSONArray();  // 500 HTTP JSON response
		ArrayList returnArrayList = null;
		String hostname = null; //default
		Integer port = null; //default
		// Starts at 1 so replicate is called only if the master branch resets it to 0 and the
		// hostname and port check passes.
		int failedValidation = 1;
		String replicationTargetFromConfig = null;
		// Starts true and becomes false only when some target returns rc 0 or 1; it stays true in
		// the not-master and no-config branches and for an empty result list, which all end in a
		// 500.
		boolean allReplsFailed = true;


		// The user must be authenticated to replicate
		try{
			verifyUserAuthentication();
		}
		catch(AuthVerificationException ave){
			debug.trace("server", CLASS_NAME,
					METHODNAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME,
					METHODNAME);
			return ave.getResponse();
		}


		try {
			// An unknown key makes this throw a KLMException, which ends in the 400 response
			// below.
			validateRequestParameterNames(targetEntity, NowValidParamNames);
			replicationTargetFromConfig = getParameterStringNonBlank(targetEntity, "replicationTargetFromConfig");
			debug.trace("server", CLASS_NAME, METHODNAME, "get replicationTargetFromConfig parameter");
			// Without replicationTargetFromConfig=yes the target must be given in the request
			if (replicationTargetFromConfig == null || !replicationTargetFromConfig.equals("yes"))
			{
				// The comparison with yes is case sensitive, so a missing value or any other text
				// such as YES makes hostname and port required in the request.
				debug.trace("server", CLASS_NAME, METHODNAME, "get hostname parameter");
				hostname = getParameterStringRequiredNonBlank(targetEntity,"hostname");
				debug.trace("server", CLASS_NAME, METHODNAME, "get port parameter");
				port = getParameterIntRequired(targetEntity,"port");

			}
			// The config file is checked only after the parameters have been read, so a malformed
			// request gets a 400 even when the config is invalid.
			if (ReplicationConfigValidator.existsConfigFile() && rcv.validateConfigFileValues()) {
				isReplicationConfigFileValid = true;
				debug.trace("server", CLASS_NAME, METHODNAME, "config file OK");
				if (ReplicationConfigValidator.isMaster())
				{
					isReplicationConfigFileMaster=true;
					debug.trace("server", CLASS_NAME, METHODNAME, "Master server");
					debug.trace("server", CLASS_NAME, METHODNAME, "validate hostname and port both coded");
					failedValidation = 0;
					// A hostname without a port, or a port without a hostname, raises
					// REPLICATION_MISSING_PARM with both values as message arguments and ends in
					// the 400 below.
					if (((hostname == null) && (port != null)) || ((hostname != null) && (port == null))){
						failedValidation = 1;
						throw new KLMException(REPLICATION_MISSING_PARM, hostname, port);
					}

				}
				else
					isReplicationConfigFileMaster= false;
			} else {
				isReplicationConfigFileValid = false;
			}
		} catch (KLMException k) {
			debug.trace("server", CLASS_NAME, METHODNAME, k.getLocalizedMessage());
			// Parameter and pairing errors are reported as 400 Bad Request, unlike service errors
			// later, which give 500.
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST,
					Util.errorMessage(k, locale), locale);
		}


		try {
			// Replication runs only when all three conditions hold in turn: a valid config, a
			// master server, and failedValidation reset to 0.
			if (isReplicationConfigFileValid){
				if (isReplicationConfigFileMaster){
					if (failedValidation == 0){
                        debug.trace("server", CLASS_NAME, METHODNAME, "Call replication.");
						// Replicates to the target in the request or, when none is given, to the targets from the config file
						returnArrayList = replicationService.replicate(userSession, hostname, port);
						debug.trace("server", CLASS_NAME, METHODNAME, "Back from replication.");
						String replhostname = null;
						Integer replport = null;
						Integer replrc = null;
						// Results come in triples of hostname, port and rc per replication target
						debug.trace("server", CLASS_NAME, METHODNAME, "Read through results.");
						// The loop relies on the list size being a multiple of three. For [h1,
						// 1111, 0, h2, 2222, -2], counter takes 0 and 3, the first triple clears
						// allReplsFailed, and both arrays gain a successful entry and a
						// connection-error entry.
						for (int counter = 0; counter < returnArrayList.size(); counter+=3) {
							debug.trace("server", CLASS_NAME, METHODNAME, "Counter = " + counter);
							replhostname = (String) returnArrayList.get(counter);
							debug.trace("server", CLASS_NAME, METHODNAME, "hostname = " + replhostname);
							replport = (Integer) returnArrayList.get(counter+1);
							debug.trace("server", CLASS_NAME, METHODNAME, "Port = " + replport);
							replrc = (Integer) returnArrayList.get(counter+2);
							debug.trace("server", CLASS_NAME, METHODNAME, "rc = " + replrc);
							// A successful or not required replication means not all replications failed
							if (allReplsFailed && ((replrc == 0 ) || (replrc == 1))  )
								allReplsFailed = false;
							// Each target is added to both arrays, so whichever array is finally
							// returned lists every target and its result.
							success200Payload = buildResponseObjectFor200(replhostname, replport, replrc);
							json200.add(success200Payload);
							json500.add(buildResponseObjectFor500(replhostname, replport, replrc));
						}
					}
				}
				else {
					// On a clone the same not-master code goes into both arrays; the 200 object
					// uses the CTGKM6010I key for the text and the 500 object uses the CTGKM6009I
					// key.
					success200Payload = new OrderedJSONObject();
					success200Payload.put(resource.getString("CTGKM6008I"),REPLICATION_NOT_MASTER);
					success200Payload.put(resource.getString("CTGKM6010I"),resource.getString(REPLICATION_NOT_MASTER));
					json200.add(success200Payload);
					success500Payload = new OrderedJSONObject();
					success500Payload.put(resource.getString("CTGKM6008I"),REPLICATION_NOT_MASTER);
					success500Payload.put(resource.getString("CTGKM6009I"),resource.getString(REPLICATION_NOT_MASTER));
					json500.add(success500Payload);
				}
			}
			else {
				// With a missing or invalid config both arrays get the no-config code, and because
				// allReplsFailed is still true the 500 array is returned.
				success200Payload = new OrderedJSONObject();
				success200Payload.put(resource.getString("CTGKM6008I"),REPLICATION_NO_CONFIG);
				success200Payload.put(resource.getString("CTGKM6010I"),resource.getString(REPLICATION_NO_CONFIG));
				json200.add(success200Payload);
				success500Payload = new OrderedJSONObject();
				success500Payload.put(resource.getString("CTGKM6008I"),REPLICATION_NO_CONFIG);
				success500Payload.put(resource.getString("CTGKM6009I"),resource.getString(REPLICATION_NO_CONFIG));
				json500.add(success500Payload);
			}
		} catch (KLMException k) {
			debug.trace("server", CLASS_NAME, METHODNAME, k.getLocalizedMessage());
			// KLMException from the service becomes a 500 carrying the exception message rather
			// than the per-target arrays.
			k.printStackTrace();
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					Util.errorMessage(k, locale), locale);
		}

		// The 500 array is returned only when no target succeeded or was not required; one target
		// with rc 0 or 1 among failures is enough to return the full 200 array.
		if (allReplsFailed)
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, json500, locale);
		else
	        return Util.successResponse(json200, locale);
	}

	/**
	 * Helper utility to populate the response JSON payload.
	 * @param hostname the hostname of the replication target.
	 * @param port the port of the replication target.
	 * @param rc the rc of the replication to that target.
	 * @return Returns a populated JSON 200 message payload
	 * @throws KLMException
	 */
	private OrderedJSONObject buildResponseObjectFor200(String hostname, int port, int rc) throws KLMException {

		// The replport and replrc Integers from the loop are unboxed into these int parameters on
		// the call.
		final String METHODNAME = "buildResponseObjectFor200";
		debug.entry("server", CLASS_NAME, METHODNAME);

		OrderedJSONObject responseObjectFor200 = new OrderedJSONObject();

		debug.trace("server", CLASS_NAME, METHODNAME, "rc = " + rc);
		// Each rc picks one code and the text is suffixed with hostname:port; for example rc -4
		// for host h1 port 1111 yields the timeout text followed by h1:1111, and rc 7 falls to the
		// final else and reports a failed replication.
		if (rc == 0)
		{
			responseObjectFor200.put(resource.getString("CTGKM6008I"),REPLICATION_SUCCESSFUL) ;
			responseObjectFor200.put(resource.getString("CTGKM6010I"), resource.getString(REPLICATION_SUCCESSFUL) + " " + hostname + ":"+ port) ;
		}
		else if (rc == 1){
			responseObjectFor200.put(resource.getString("CTGKM6008I"),REPLICATION_NOT_REQUIRED);
			responseObjectFor200.put(resource.getString("CTGKM6010I"), resource.getString(REPLICATION_NOT_REQUIRED) + " " + hostname + ":"+ port) ;
		}
		else if ((rc == -1) || (rc == -5)) // both report a failed replication
		{
			responseObjectFor200.put(resource.getString("CTGKM6008I"),REPLICATION_FAILED) ;
			responseObjectFor200.put(resource.getString("CTGKM6010I"), resource.getString(REPLICATION_FAILED) + " " + hostname + ":" + port) ;
		}
		else if (rc == -2){
			responseObjectFor200.put(resource.getString("CTGKM6008I"),REPLICATION_CONNECTION_ERROR);
			responseObjectFor200.put(resource.getString("CTGKM6010I"), resource.getString(REPLICATION_CONNECTION_ERROR) + " " + hostname + ":" + port);
	}
		else if (rc == -3) {
			responseObjectFor200.put(resource.getString("CTGKM6008I"),REPLICATION_VALIDATION_ERROR) ;
			responseObjectFor200.put(resource.getString("CTGKM6010I"), resource.getString(REPLICATION_VALIDATION_ERROR) + " " + hostname + ":" + port) ;
		}
		else if (rc == -4) {
			responseObjectFor200.put(resource.getString("CTGKM6008I"),REPLICATION_TIMEOUT);
			responseObjectFor200.put(resource.getString("CTGKM6010I"), resource.getString(REPLICATION_TIMEOUT) + " " + hostname + ":" + port);
		}
		else  // any other rc is reported as a failed replication
		{
			responseObjectFor200.put(resource.getString("CTGKM6008I"),REPLICATION_FAILED) ;
			responseObjectFor200.put(resource.getString("CTGKM6010I"), resource.getString(REPLICATION_FAILED) + " " + hostname + ":" + port) ;
		}

		debug.exit("server", CLASS_NAME, METHODNAME);

		return responseObjectFor200;
	}

	/**
	 * Helper utility to populate the response JSON payload.
	 * @param hostname the hostname of the replication target.
	 * @param port the port of the replication target.
	 * @param rc the rc of the replication to that target.
	 * @return Returns a populated JSON 500 message payload
	 * @throws KLMException
	 */
	private OrderedJSONObject buildResponseObjectFor500(String hostname, int port, int rc) throws KLMException {

		// Builds the entries for the 500 array.
		final String METHODNAME = "buildResponseObjectFor500";
		debug.entry("server", CLASS_NAME, METHODNAME);

		OrderedJSONObject responseObjectFor500 = new OrderedJSONObject();

		debug.trace("server", CLASS_NAME, METHODNAME, "rc = " + rc);

		// The rc mapping is the same as in buildResponseObjectFor200; only the text key differs,
		// CTGKM6009I here instead of CTGKM6010I.
		if (rc == 0)
		{
			responseObjectFor500.put(resource.getString("CTGKM6008I"),REPLICATION_SUCCESSFUL) ;
			responseObjectFor500.put(resource.getString("CTGKM6009I"), resource.getString(REPLICATION_SUCCESSFUL) + " " + hostname + ":"+ port) ;
		}
		else if (rc == 1) {
			responseObjectFor500.put(resource.getString("CTGKM6008I"), REPLICATION_NOT_REQUIRED);
			responseObjectFor500.put(resource.getString("CTGKM6009I"), resource.getString(REPLICATION_NOT_REQUIRED) + " " + hostname + ":" + port);
		}
		else if ((rc == -1) || (rc == -5)) // both report a failed replication
		{
			responseObjectFor500.put(resource.getString("CTGKM6008I"),REPLICATION_FAILED) ;
			responseObjectFor500.put(resource.getString("CTGKM6009I"), resource.getString(REPLICATION_FAILED) + " " + hostname + ":" + port) ;
		}
		else if (rc == -2){
			responseObjectFor500.put(resource.getString("CTGKM6008I"),REPLICATION_CONNECTION_ERROR);
			responseObjectFor500.put(resource.getString("CTGKM6009I"), resource.getString(REPLICATION_CONNECTION_ERROR) + " " + hostname + ":" + port);
	}
		else if (rc == -3) {
			responseObjectFor500.put(resource.getString("CTGKM6008I"),REPLICATION_VALIDATION_ERROR) ;
			responseObjectFor500.put(resource.getString("CTGKM6009I"), resource.getString(REPLICATION_VALIDATION_ERROR) + " " + hostname + ":" + port) ;
		}
		else if (rc == -4) {
			responseObjectFor500.put(resource.getString("CTGKM6008I"),REPLICATION_TIMEOUT);
			responseObjectFor500.put(resource.getString("CTGKM6009I"), resource.getString(REPLICATION_TIMEOUT) + " " + hostname + ":" + port);
		}
		else  // any other rc is reported as a failed replication
		{
			responseObjectFor500.put(resource.getString("CTGKM6008I"),REPLICATION_FAILED) ;
			responseObjectFor500.put(resource.getString("CTGKM6009I"), resource.getString(REPLICATION_FAILED) + " " + hostname + ":" + port) ;
		}

		debug.exit("server", CLASS_NAME, METHODNAME);

		return responseObjectFor500;
	}

} // end of class ReplicationResource.java
