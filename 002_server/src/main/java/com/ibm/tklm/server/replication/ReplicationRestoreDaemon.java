/*
 * Drives one replication restore on a clone server and reports its outcome to the master.
 * restoreNow reads the backup file name, identifier and password held statically in
 * ReplicationStatus. It rejects the restore when the backup timestamp is more than an hour ahead
 * of the local GMT clock, or when the master's DB2 instance differs from the local one; otherwise
 * it starts RestoreHandler and polls it until done. On success it stores the replication time in
 * the replication config and deletes the backup file, and when the clone is set to restore
 * immediately it calls sendRestoreResponse, which reuses the master's open SSL transport or dials
 * a new one from replication.MasterListenPort. The constructor fills the shared status and config
 * references that both methods use, so it must run first.
 */
package com.ibm.tklm.server.replication;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.RestartWebSphereServer;
import com.ibm.tklm.server.api.spi.impl.ReplicationAuditCollector;
import com.ibm.tklm.server.backup.BackupHandler;
import com.ibm.tklm.server.backup.RestoreHandler;
import com.ibm.tklm.server.replication.transport.CreateSocket;
import com.ibm.tklm.server.replication.transport.ReplicationSSLTransport;
import com.ibm.tklm.server.replication.transport.ReplicationTransportMessage;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.net.ssl.SSLSocket;

/**
 * Runs a replication restore on a clone. It checks the clock and DB2 instance, runs the restore
 * and waits for it, records the result, and reports to the master. After a successful restore it
 * restarts the server (its listener included) and returns true. The restoring-now flag in
 * ReplicationStatus is set at the start, and each ending clears it.
 */
public class  ReplicationRestoreDaemon  {
   /**
    * Shared by every instance; each constructor call replaces it and reruns init, and both
    * restoreNow and sendRestoreResponse read the master port and write the last replication date
    * through it.
    */
   private static ReplicationConfig rconfig = null;
   /**
    * One audit collector for all instances; most outcomes are written twice through it, once to
    * the resource-management audit and once to the replication audit.
    */
   private static ReplicationAuditCollector auditObject = new ReplicationAuditCollector();
   /**
    * Status singleton holding the restoring-now flag, master DB2 instance, last replication time
    * and restore-immediately setting; it stays null if the constructor's lookup throws.
    */
   ReplicationStatus rstat = null;
   private static KMSDebug debug = KMSDebug.getDebug();
   private static final String repRestoreDaemonClass = "com.ibm.tklm.server.replication.ReplicationRestoreDaemon";
   /**
    * Message bundle used to format the CTGKM texts handed to the audit collector.
    */
   private PropertyResource resource = new PropertyResource("com.ibm.tklm.messages.");

    public ReplicationRestoreDaemon() {
    	final String method_name = "ReplicationRestoreDaemon()";
    	
    	debug.entry("replication", repRestoreDaemonClass, method_name);
    	
    	// Both singletons are fetched here; a KLMException is only traced, so the constructor
    	// never throws and later calls can meet unset references instead.
    	try {
	       rstat = ReplicationStatus.getInstance();
         rconfig = ReplicationConfig.getInstance();
         if (rconfig != null) {
            // init runs on every construction, not only the first one.
            rconfig.init();
         }
    	}
    	catch(KLMException ee) {
          debug.trace("replication", repRestoreDaemonClass, method_name, "Error getting instance of ReplicationStatus or ReplicationConfig.", ee);
    	}
    	
    	debug.exit("replication", repRestoreDaemonClass, method_name);
    }

    /**
     * Runs the whole clone-side restore and returns true only when RestoreHandler reported result
     * 0. Failed pre-checks skip the restore but still fall through to the master response, so the
     * master hears of them too; the restart afterwards does not change the return value.
     */
    public boolean restoreNow() {
    	final String method_name = "restoreNow()";
    	
    	boolean restoreSuccess = false;
    	// Set by either pre-check; once true the restore is never started and restoreSuccess stays
    	// false.
    	boolean restoreInvalid = false;
    	// Stays -1 unless a restore ran; only 0 counts as success.
    	int result = -1;
    	// Left null and passed as is to both restore and getResult, so both calls use the same
    	// key.
    	String instanceID = null;

    	debug.entry("replication", repRestoreDaemonClass, method_name);
    	
    	//Set the global restoring now flag.
    	rstat.setRestoringNowTrue();

    	//Get restore variables from replication status.
    	String backupFilename = ReplicationStatus.getBackupFilename();
    	// The identifier carries the backup time as the digits between replicationBackup_ and
    	// _sklm_.
    	String backupIdent = ReplicationStatus.getBackupIdent();
    	String backupPW = ReplicationStatus.getBackupPW();

    	//Check backup date and current date to see that they are not too far apart.
    	debug.trace("replication", repRestoreDaemonClass, "ReplicationRestoreDaemon()", "Checking backup and current date.");
    	int startIndex = backupIdent.indexOf("replicationBackup_");
    	int endIndex = backupIdent.indexOf("_sklm_");
    	// The extracted digits are compared below with the current time formatted as
    	// yyyyMMddHHmmss, so the comparison is only meaningful when both share that layout.
    	String temp = backupIdent.substring(startIndex + "replicationBackup_".length(), endIndex);
    	long backupdate = 0l;
    	try {
        	backupdate = Long.parseLong(temp);
    	}
    	catch(NumberFormatException e) {
          // If parsing fails backupdate stays 0, which is never greater than the current stamp, so
          // the clock check lets the restore proceed.
          debug.trace("replication", repRestoreDaemonClass, "ReplicationRestoreDaemon()", "Number format exception when parsing backup date from backupIdent. String is: " + backupIdent, e);
    	}

    	debug.trace("replication", repRestoreDaemonClass, "ReplicationRestoreDaemon()", "Backup date is: " + backupdate);

    	Calendar cal = Calendar.getInstance();
    	// Fixed width with the most significant field first, so comparing the parsed longs orders
    	// times like the instants themselves; for example 23:30 on one day yields a smaller number
    	// than 00:10 on the next.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    	// TimeZone.getTimeZone returns GMT for an id it cannot parse, so both stamps are formatted
    	// in GMT.
    	sdf.setTimeZone(TimeZone.getTimeZone("GMT:00"));
    	String currentDateTime = sdf.format(cal.getTime());
    	// One hour ahead of now is the tolerated clock skew; Calendar.add rolls over day, month
    	// and year before formatting.
    	cal.add(Calendar.HOUR, 1);
    	String currentTimeLeeWay = sdf.format(cal.getTime());

    	long currentDate = 0l;
    	long currentDateLeeway = 0l;
    	
    	try {
           currentDate = Long.parseLong(currentDateTime);
           currentDateLeeway = Long.parseLong(currentTimeLeeWay);
    	}
    	catch(NumberFormatException e) {
           debug.trace("replication", repRestoreDaemonClass, "ReplicationRestoreDaemon()", "Number format exception when parsing current date. String is: " + currentDateTime, e);
    	}
    	
        debug.trace("replication", repRestoreDaemonClass, "ReplicationRestoreDaemon()", "Current date is: " + currentDate);
        debug.trace("replication", repRestoreDaemonClass, "ReplicationRestoreDaemon()", "Current leeway date is: " + currentDateLeeway);
        
    	// Three cases: a backup at or before now passes silently; one ahead by up to an hour
    	// passes with a warning trace; one more than an hour ahead, for example 90 minutes, marks
    	// the restore invalid.
    	if (backupdate > currentDate) {
    		if (backupdate > currentDateLeeway) {
    			debug.trace("replication", repRestoreDaemonClass, "ReplicationRestoreDaemon()", "Backup date on master server is more than 1 hr ahead of the current date on clone server. Please sync the clocks of the servers. Failing restore.");
    			// CTGKM0906I is audited as a success here, exactly as in the DB2 mismatch branch
    			// below.
    			auditObject.auditSuccess_ResourceMng(this, "execute", "restoreNow(). ", resource.getFormattedString("CTGKM0906I", null));
    			auditObject.auditSuccess_Replication_ResourceMng(this, "execute", "restoreNow(). ", resource.getFormattedString("CTGKM0906I", null));
    			rstat.setRestoringNowFalse();
    			restoreInvalid = true;
    		}
    		else {
    			debug.trace("replication", repRestoreDaemonClass, "ReplicationRestoreDaemon()", "Backup date on master server is newer than current date on clone server but is not more than 1 hr ahead. Please sync the clocks of the servers. Allowing restore to proceed.");
    		}
    	}

    	// Compared below with the instance the master reported, ignoring case.
    	String localDB2Instance = BackupHandler.getDB2Instance();
    	java.io.File newBackupFile = new java.io.File(backupFilename);
        try {
			// A failure reading the descriptor is only traced; the DB2 comparison below runs
			// regardless.
			RestoreHandler.readBackupDescriptor(newBackupFile);
		} catch (KLMException e1) {
	    	debug.trace("replication", repRestoreDaemonClass, "ReplicationRestoreDaemon()", "Error getting local backup descriptor path.", e1);
		}
        String masterDB2Instance = rstat.getMasterDB2Instance();
        
        // The literal string null is only traced here; unless the local instance is also that
        // string, it then fails the next check.
        if (masterDB2Instance.equalsIgnoreCase("null")) {
        	debug.trace("replication", repRestoreDaemonClass, "ReplicationRestoreDaemon()", "Master DB2 path instance was null.");
        }
        // This check runs even when the clock check already failed, so each problem is traced and
        // audited on its own.
        if (!masterDB2Instance.equalsIgnoreCase(localDB2Instance)) {
        	debug.trace("replication", repRestoreDaemonClass, "ReplicationRestoreDaemon()", "Master DB2 instance path does not match Clone DB2 instance path. Failing restore.");
        	debug.trace("replication", repRestoreDaemonClass, "ReplicationRestoreDaemon()", "Master DB2 instance path: " + masterDB2Instance);
        	debug.trace("replication", repRestoreDaemonClass, "ReplicationRestoreDaemon()", "Local DB2 Instance path: " + localDB2Instance);
			auditObject.auditSuccess_ResourceMng(this, "execute", "restoreNow(). ", resource.getFormattedString("CTGKM0906I", null));
			auditObject.auditSuccess_Replication_ResourceMng(this, "execute", "restoreNow(). ", resource.getFormattedString("CTGKM0906I", null));
        	rstat.setRestoringNowFalse();
        	restoreInvalid = true;
        }
        else {
        	debug.trace("replication", repRestoreDaemonClass, "ReplicationRestoreDaemon()", "Master DB2 instance path matches Clone DB2 instance path.");
        }
    	
    	// Fetched even for an invalid restore, though it is used only inside the branch below.
    	RestoreHandler restoreHandler = RestoreHandler.getInstance();
    	if (!restoreInvalid) {
    		try {
    			debug.trace("replication", repRestoreDaemonClass, "ReplicationRestoreDaemon()", "Replication restore is starting.");
				// A KLMException here is the one failure that returns at once without telling the
				// master; it is audited with CTGKM2230I and false is returned.
				restoreHandler.restore(instanceID, backupFilename, backupPW);
	    	}
	    	catch (KLMException ex) {
				auditObject.auditFailure_ResourceMng(this, "execute", "restoreNow(). ", resource.getFormattedString("CTGKM2230I", null), ex);
				auditObject.auditFailure_Replication_ResourceMng(this, "execute", "restoreNow(). ", resource.getFormattedString("CTGKM2230I", null), ex);
				debug.trace("replication", repRestoreDaemonClass, method_name, "KLMException when performing TKLM Replication Restore.", ex);
		    	rstat.setRestoringNowFalse();

		    	debug.exit("replication", repRestoreDaemonClass, method_name);
		    	return false;
	    	}
	    	// Reaching this point means the restore was started, so CTGKM2230I is audited as a
	    	// success; the final outcome is checked separately below.
	    	auditObject.auditSuccess_ResourceMng(this, "execute", "restoreNow(). ", resource.getFormattedString("CTGKM2230I", null));
	    	auditObject.auditSuccess_Replication_ResourceMng(this, "execute", "restoreNow(). ", resource.getFormattedString("CTGKM2230I", null));
	    	//Restore started.
	        //Wait for restore to finish.
	    	while (restoreHandler.isRunning()) {
	    		// Polls isRunning once a second; an interrupt is traced and the wait resumes, so
	    		// the loop ends only when the handler stops running.
	    		try {
	        		//Sleep for 1 second before checking again to see if the restore is done.
	        		Thread.sleep(1000);
	    		} catch (InterruptedException e) {
	    		   debug.trace("replication", repRestoreDaemonClass, "ReplicationRestoreDaemon()", "InterruptedException when sleeping waiting for restore to finish.", e);
	    		}
	    	}

	    	// Read after the poll loop ends; 0 is the only code treated as success.
	    	result = restoreHandler.getResult(instanceID);
	    	//get the results of the restore.
	    	if (result == 0) {
	    		restoreSuccess = true;
	    	}
    	}

    	if (restoreSuccess) {
    	   //Restore successful. Save the last successful replication date.
    		Date newDate = new Date();
    		// Stored as epoch milliseconds; the status then hands back its own string form, and
    		// that string is what goes into the config file.
    		long timeInMilis = newDate.getTime();
    		rstat.setLastSuccessfulReplication(timeInMilis);
    		debug.trace("replication", repRestoreDaemonClass, method_name, "Update the replication config file with the last successful replication date.");
    		String lastSuccessfulReplicationDate = rstat.getLastSuccessfulReplication();
    		
    		try {
    			// replace followed by sync writes the value out; a failure is only traced and does
    			// not undo the successful restore.
    			rconfig.replace("lastSuccessfulReplicationDate", lastSuccessfulReplicationDate);
    			rconfig.sync();
    		}
    		catch (KLMException ex) {
    			debug.trace("replication", repRestoreDaemonClass, method_name, "KLMException updating the replication config file with the lastSuccessfulReplicationDate.", ex);
    		}
       	    debug.trace("replication", repRestoreDaemonClass, method_name, "The replication config file updated with the last successful replication date.");
       	    debug.trace("replication", repRestoreDaemonClass, method_name, "RestoringNow now set to false.");
       	    // Cleared here before the master response, so the flag is already false during the
       	    // retry loop below.
       	    rstat.setRestoringNowFalse();
			auditObject.auditSuccess_ResourceMng(this, "execute", "restoreNow(). ", resource.getFormattedString("CTGKM2231I", null));
			auditObject.auditSuccess_Replication_ResourceMng(this, "execute", "restoreNow(). ", resource.getFormattedString("CTGKM2231I", null));

			//Now delete backup file.
    	    debug.trace("replication", repRestoreDaemonClass, method_name, "Restore was successful. Deleting backup file: " + backupFilename);
			// The backup file is removed only on this success path.
			File repFile = new File(backupFilename);
			boolean check = false;
			if (repFile.exists()) {
				check = repFile.delete();
			}
			// The static identifier, file name and password are cleared only when the delete
			// succeeded; a missing or undeletable file leaves them set.
			if (check) {
				debug.trace("replication", repRestoreDaemonClass, method_name, "Backup file was successfully removed.");
				//Clear global variables for future backup/restores.
				ReplicationStatus.clearBackupPW();
				ReplicationStatus.setBackupIdent("");
				ReplicationStatus.setBackupFilename("");
			}
			else {
				debug.trace("replication", repRestoreDaemonClass, method_name, "Backup file was not removed as restore failed.");
			}
    	}
    	
    	boolean RestoreImmediately = true;
    	//Check that clone server should restore right away.
    	RestoreImmediately = rstat.getCloneRestoreImmediately();
    	if (RestoreImmediately) {
    		//The clone should restore immediately.
    		debug.trace("replication", repRestoreDaemonClass, method_name, "Send response back to master server.");
			//Now send a message back to the master.
    		boolean messageSent = false;
    		// Counts finished attempts, and the test at the loop top stops after the third. Trace:
    		// attempts 0, 1 and 2 each send; with attempts at 3 the loop audits CTGKM2232I as a
    		// failure and breaks.
    		int attempts = 0;
    		while(!messageSent) {
    			if (messageSent == false && attempts > 2) {
    				//Unable to send message. Audit error and break.
    				auditObject.auditFailure_ResourceMng(this, "execute", "restoreNow(). ", resource.getFormattedString("CTGKM2232I", null));
    				auditObject.auditFailure_Replication_ResourceMng(this, "execute", "restoreNow(). ", resource.getFormattedString("CTGKM2232I", null));
    				debug.trace("replication", repRestoreDaemonClass, method_name, "Error sending clone response to master.");
    				break;
    			}
    			// Sends restoreSuccess, so invalid and failed restores also reach the master, as
    			// an unsuccessful message.
    			messageSent = sendRestoreResponse(restoreSuccess, ReplicationStatus.getMasterAddress(), ReplicationStatus.getMasterSSLTransport());
    			debug.trace("replication", repRestoreDaemonClass, method_name, "Sleep to allow master to completely receive the restore.");
    			try {
					// Waits two minutes after every attempt, delivered or not; with the extra
					// minute after each failure, three failed attempts take about nine minutes
					// before the loop gives up.
					Thread.sleep(60000*2);
				} catch (InterruptedException e) {
					debug.trace("replication", repRestoreDaemonClass, method_name, "InterruptedException when waiting for restore to be received.", e);
					e.printStackTrace();
				}
    			if (messageSent) {
    				//The message should have been sent. Finished.
    				auditObject.auditSuccess_ResourceMng(this, "execute", "restoreNow(). ", resource.getFormattedString("CTGKM2232I", null));
    				auditObject.auditSuccess_Replication_ResourceMng(this, "execute", "restoreNow(). ", resource.getFormattedString("CTGKM2232I", null));
    				debug.trace("replication", repRestoreDaemonClass, method_name, "Successfully sent clone response to master.");
    				break;
    			}
    			else {
    				//Sleep before trying again.
    				debug.trace("replication", repRestoreDaemonClass, method_name, "Error sending clone response to master. Trying again.");
    				try {
    					// One extra minute before the next attempt, only after a failed send.
    					Thread.sleep(60000);
    				} catch (InterruptedException e) {
    					debug.trace("replication", repRestoreDaemonClass, method_name, "Interrupted Exception when sleeping for a minute.", e);
    				}
    			}
    			attempts++;
    		}
    	}
    	
    	// Every path without a successful restore ends here, after any response to the master, and
    	// returns false without restarting.
    	if(restoreSuccess == false) {
    		//Audit a failed message for the restore.
    		auditObject.auditFailure_ResourceMng(this, "execute", "restoreNow(). ", resource.getFormattedString("CTGKM2231I", null));
    		auditObject.auditFailure_Replication_ResourceMng(this, "execute", "restoreNow(). ", resource.getFormattedString("CTGKM2231I", null));
    		//Clear the restoring now flag.
    		rstat.setRestoringNowFalse();
	    	debug.exit("replication", repRestoreDaemonClass, method_name);
    		return false;
    	}
    	
    	//restore is done. Now restart websphere server.
    	debug.trace("replication", repRestoreDaemonClass, "sendRestoreResponse()", "Stop clone listener since TKLM will be restarting.");
    	
		// Only a successful restore gets here, after the master response loop has finished or been
		// skipped.
		debug.trace("replication", repRestoreDaemonClass, method_name, "Restarting Websphere server after successful restore.");
		debug.exit("replication", repRestoreDaemonClass, method_name);
		try {
			RestartWebSphereServer.restart();
			// The success audit runs only if restart returns without throwing.
			auditObject.auditSuccess_ResourceMng(ReplicationRestoreDaemon.class.getName(), "retrieve","RestartWebSphereServer. ", resource.getFormattedString("CTGKM2235I", null));
			auditObject.auditSuccess_Replication_ResourceMng(ReplicationRestoreDaemon.class.getName(), "retrieve","RestartWebSphereServer. ", resource.getFormattedString("CTGKM2235I", null));
		} catch (KLMException e) {
			auditObject.auditFailure_ResourceMng(ReplicationRestoreDaemon.class.getName(), "execute","RestartWebSphereServer. ", resource.getFormattedString("CTGKM2235I", null), e);
			auditObject.auditFailure_Replication_ResourceMng(ReplicationRestoreDaemon.class.getName(), "execute","RestartWebSphereServer. ", resource.getFormattedString("CTGKM2235I", null), e);
			debug.trace("klmcli", repRestoreDaemonClass, method_name, "Error restrating server. " + e.getMessage());
		}
		// true reports the restore outcome; a KLMException from the restart is audited and traced
		// but does not change it.
		return true;
    }

    /**
     * Returns true when the message was handed to the transport, or when the send failed with a
     * reset, timeout or broken-pipe message; other failures return false, which makes restoreNow
     * try again.
     */
    private boolean sendRestoreResponse(boolean success, String masterAddress, ReplicationSSLTransport replicationssltransport) {
       debug.entry("replication", repRestoreDaemonClass, "sendRestoreResponse()");
       
       //first check that the socket is still open.
       debug.trace("replication", repRestoreDaemonClass, "sendRestoreResponse()", "Check that socket is still valid.");
       boolean isSocketValid = false;
       if (replicationssltransport != null) {
    	   debug.trace("replication", repRestoreDaemonClass, "sendRestoreResponse()", "replicationssltransport is not null.");
    	   // An open transport left from the master's request is reused; then no socket is opened
    	   // here, and none is closed.
    	   isSocketValid =  !replicationssltransport.isClosed();
       }
       else {
    	   debug.trace("replication", repRestoreDaemonClass, "sendRestoreResponse()", "replicationssltransport is null.");
       }
       
       debug.trace("replication", repRestoreDaemonClass, "sendRestoreResponse()", "isSocketValid is: " + isSocketValid);
       debug.trace("replication", repRestoreDaemonClass, "sendRestoreResponse()", "getCloneRestoreImmediately is: " + rstat.getCloneRestoreImmediately());
       
       SSLSocket sslsocket = null;
       if (!isSocketValid) {
    	  debug.trace("replication", repRestoreDaemonClass, "sendRestoreResponse()", "Socket is not valid or clone was set to not restore immediately. Establishing a new connection to master replication server.");
    	  
          //read the replication config file for the MasterListenPort
          debug.trace("replication", repRestoreDaemonClass, "sendRestoreResponse()", "Read replication master port from replication config file.");
          int sslPortMaster = 0;
          try {
             // The port is read from the replication config on each new connection, not cached.
             String masterListenPort = (String) rconfig.get("replication.MasterListenPort");
             if (masterListenPort == null || masterListenPort.equalsIgnoreCase("")) {
                debug.trace("replication", repRestoreDaemonClass, "sendRestoreResponse()", "Error! The value for the replication.MasterListenPort in the replication config file is not valid.");
                return false;
             }
             else if (masterListenPort.matches("[0-9]*") && (masterListenPort != null && !masterListenPort.equalsIgnoreCase(""))) {
                // A digit string too long for an int, such as 99999999999, throws
                // NumberFormatException, which is caught below and returns false.
                sslPortMaster = Integer.valueOf(masterListenPort);
                if (sslPortMaster < 0 || sslPortMaster > 65535)
                   debug.trace("replication", repRestoreDaemonClass, "sendRestoreResponse()", "Error! The value for the replication.MasterListenPort from Replication config file is not valid! A valid value should be a digit number between 0 and 65535.");
             }
             else {
                debug.trace("replication", repRestoreDaemonClass, "sendRestoreResponse()", "Error! The value for the replication.MasterListenPort from Replication config file is not valid!");
                return false;
             }
          }
          catch (NumberFormatException e2) {
             debug.trace("replication", repRestoreDaemonClass, "sendRestoreResponse()", "NumberFormatException when reading replication.MasterListenPort from Replication config file.", e2);
             return false;
          }
          catch(KLMException e2) {
            debug.trace("replication", repRestoreDaemonClass, "sendRestoreResponse()", "KLMException when reading replication.MasterListenPort from Replication config file.", e2);
            return false;
          }
          
          //Open a socket to the master.
          debug.trace("replication", repRestoreDaemonClass, "sendRestoreResponse()", "Read the keystore and create a server socket.");
          CreateSocket cs = null;
          cs = new CreateSocket();
          sslsocket = null;
          try {
             debug.trace("replication", repRestoreDaemonClass, "sendRestoreResponse()", "Open socket to replication master server: " + masterAddress + " on port: " + sslPortMaster);
             // The master host name is resolved here; an unresolvable address returns false after
             // clearing the restoring flag.
             sslsocket = cs.openSocket(sslPortMaster, InetAddress.getByName(masterAddress));
          }
          catch (UnknownHostException e) {
             //Print the error and return.
             debug.trace("replication", repRestoreDaemonClass, "sendRestoreResponse()", "Unknown host exception: Host: " + masterAddress + " Port: " + sslPortMaster + ".", e);
             rstat.setRestoringNowFalse();
             return false;
          }
          // openSocket signals failure by returning null, handled the same way as an unknown host.
          if (sslsocket == null) {
             debug.trace("replication", repRestoreDaemonClass, "sendRestoreResponse()", "Unable to open socket to master: Host: " + masterAddress + " Port: " + sslPortMaster + ".");
             rstat.setRestoringNowFalse();
             return false;
          }

          //Set up the transport object.
          debug.trace("replication", repRestoreDaemonClass, "sendRestoreResponse()", "Create a new replication transport.");
          // Wraps the new socket; init with the replication and global configurations is called
          // before open.
          replicationssltransport = new ReplicationSSLTransport(sslsocket);
          try {
              debug.trace("replication", repRestoreDaemonClass, "sendRestoreResponse()", "Open transport connection to replication master server.");
             replicationssltransport.init(rconfig, Config.getInstance());
             replicationssltransport.open();
          }
          catch (KLMException e) {
             debug.trace("replication", repRestoreDaemonClass, "sendRestoreResponse()", "Exception opening socket to replication master server.", e);
             rstat.setRestoringNowFalse();
             // Closes only the socket opened in this call; the failure audit uses CTGKM2233I, the
             // same code audited as a success just below.
             closeNewSocket(sslsocket);
             auditObject.auditFailure_ResourceMng(this,"execute","sendRestoreResponse() ", resource.getFormattedString("CTGKM2233I", null), e);
             auditObject.auditFailure_Replication_ResourceMng(this,"execute","sendRestoreResponse() ", resource.getFormattedString("CTGKM2233I", null), e);
             return false;
          }
          auditObject.auditSuccess_ResourceMng(this,"execute", "sendRestoreResponse() ", resource.getFormattedString("CTGKM2233I", null));
          auditObject.auditSuccess_Replication_ResourceMng(this,"execute", "sendRestoreResponse() ", resource.getFormattedString("CTGKM2233I", null));
       }
       

       //Now send the response back to the replication master.
       debug.trace("replication", repRestoreDaemonClass, "sendRestoreResponse()", "Create a clone response replication protocol encoded message.");
       ReplicationProtocol master_rprotocol = null;
       master_rprotocol = new ReplicationProtocol();
       
       //Encode the message to send.
       ReplicationTransportMessage rtmsend = null;
       try {
          if (success) {
    	     debug.trace("replication", repRestoreDaemonClass, "sendRestoreResponse()", "Encoding successful restore message.");
             // The success flag chooses which encoded protocol message is wrapped and sent.
             rtmsend = new ReplicationTransportMessage(master_rprotocol.encodeSuccessfulRestoreMessage());
          }
          else {
        	 debug.trace("replication", repRestoreDaemonClass, "sendRestoreResponse()", "Encoding unsuccessful restore message.");
        	 rtmsend = new ReplicationTransportMessage(master_rprotocol.encodeUnsuccessfulRestoreMessage());
          }
       }
       catch(KLMException e) {
    	   debug.trace("replication", repRestoreDaemonClass, "sendRestoreResponse()", "Exception creating a transport message to send to master.", e);
           rstat.setRestoringNowFalse();
           // sslsocket is null when the existing transport was reused, so closeNewSocket does
           // nothing in that case.
           closeNewSocket(sslsocket);
           return false;
       }

       //Send the message to the master
       try {
          debug.trace("replication", repRestoreDaemonClass, "sendRestoreResponse()", "Send restore response to replication master server.");
          // The IOException message text decides the outcome: one containing reset, timeout or
          // Broken (matched case-sensitively) is treated as delivered, and any other returns
          // false.
          replicationssltransport.send(rtmsend);
       }
       catch (IOException e) {
          //A reset, timed out or broken connection is not treated as a failure.
          if (e.getMessage().indexOf("reset") != -1 ){
             debug.trace("transport", repRestoreDaemonClass, "sendRestoreResponse", "Connection reset as it was closed by replication master TKLM server.");
          }
          else if(e.getMessage().indexOf("timeout") != -1) {
             debug.trace("transport", repRestoreDaemonClass, "sendRestoreResponse", "Existing connection with replication master TKLM server timed out.");
          }
          else if(e.getMessage().indexOf("Broken") != -1) {
             debug.trace("transport", repRestoreDaemonClass, "sendRestoreResponse", "Connection broken pipe as it was closed by replication master TKLM server.");
          }
          else {
    		 debug.trace("replication", repRestoreDaemonClass, "sendRestoreResponse()", "IOException when sending transport message to master.", e);
    		 rstat.setRestoringNowFalse();
			 auditObject.auditFailure_ResourceMng(this,"execute","sendRestoreResponse() ", resource.getFormattedString("CTGKM2232I", null), e);
			 auditObject.auditFailure_Replication_ResourceMng(this,"execute","sendRestoreResponse() ", resource.getFormattedString("CTGKM2232I", null), e);
    		 debug.exit("transport", repRestoreDaemonClass, "sendRestoreResponse()");
             return false;
          }
       }
       finally {
          // Runs on both the delivered path and the early return above, so a newly opened socket
          // is closed once the send completes or fails.
          closeNewSocket(sslsocket);
       }
       // The flag is cleared again on the delivered path, as it was by restoreNow before the
       // response loop.
       rstat.setRestoringNowFalse();
	   auditObject.auditSuccess_ResourceMng(this,"execute","sendRestoreResponse() ", resource.getFormattedString("CTGKM2232I", null));
       auditObject.auditSuccess_Replication_ResourceMng(this,"execute","sendRestoreResponse() ", resource.getFormattedString("CTGKM2232I", null));
       debug.exit("replication", repRestoreDaemonClass, "sendRestoreResponse()");
       return true;
    }

    /**
     * Closes a socket opened by sendRestoreResponse; null is ignored and a close error is only
     * traced.
     */
    private static void closeNewSocket(SSLSocket sslsocket) {
       if (sslsocket != null) {
          try {
             sslsocket.close();
          }
          catch (IOException e) {
             debug.trace("replication", repRestoreDaemonClass, "closeNewSocket()", "IOException when closing socket to replication master server.", e);
          }
       }
    }
}
