package com.ibm.tklm.server.replication.scheduler;

import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.replication.ReplicationStatus;

import java.util.Calendar;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Works out the delays until the next backup or restore from the replication config and starts
 * java.util.Timer tasks for them. It also stores the next event time in ReplicationStatus so
 * status calls can report it.
 */
public class ReplicationScheduler {
	
	private KMSDebug debug = KMSDebug.getDebug();
	private static final String REPSHEDULE_CLASS = "com.ibm.tklm.server.replication.scheduler.ReplicationScheduler";
	private static ReplicationScheduler RSInstance = null;
	ReplicationConfig replicationConfig = null;
	ReplicationStatus rs = null;
	Timer replicationBackupTimer = null;

	/**
	 * A KLMException while loading config or status is only traced, which leaves those fields
	 * null.
	 */
	public ReplicationScheduler(){
		debug.entry("replication", REPSHEDULE_CLASS, "ReplicationScheduler()");
		try {
			replicationConfig = ReplicationConfig.getInstance();
			if(replicationConfig != null){
				replicationConfig.init();
			}
			rs = ReplicationStatus.getInstance();
		} catch (KLMException e) {
			debug.trace("replication", REPSHEDULE_CLASS, "ReplicationScheduler()", "Error getting instance of ReplicationConfig",e);
		}
		debug.exit("replication", REPSHEDULE_CLASS, "ReplicationScheduler()");
	}

	/**
	 * Only the backup timer is held in a field. The reference is dropped after cancel, so a second
	 * call does nothing.
	 */
	public void cancelReplicationBackupSchedule() {
		if(replicationBackupTimer!=null){
			debug.trace("replication", REPSHEDULE_CLASS, "cancelReplicationBackupSchedule()","Cancelling the existing replication backup schedule/timer");
			replicationBackupTimer.cancel();
			replicationBackupTimer=null;
		}
	}
	
	/**
	 * startIn is in seconds and is used as both the first delay and the period. For example, 3600
	 * runs in one hour and then hourly. Timer rejects a period of zero or less with
	 * IllegalArgumentException, so startIn must be at least 1. It must also be at most 2147483 so
	 * the millisecond product fits in an int.
	 */
	public void scheduleBackup(int startIn) {
		debug.entry("replication", REPSHEDULE_CLASS, "scheduleBackup()",new Object[] {"receiving parameter: "+startIn});
		ReplicationBackupTimer repBTimer = new ReplicationBackupTimer();
		// Each call replaces the field with a new Timer. An earlier timer keeps firing unless
		// cancelReplicationBackupSchedule ran first.
		replicationBackupTimer = new Timer();
		debug.trace("replication", REPSHEDULE_CLASS, "scheduleBackup()", "Backup timer set to "+startIn+" secs");
		replicationBackupTimer.scheduleAtFixedRate(repBTimer, startIn*1000, startIn*1000);
		// Epoch millis of the first tick. For example, startIn 3600 stores now + 3,600,000.
		rs.setTimeOfNextScheduledEvent(System.currentTimeMillis()+(startIn*1000));
		debug.trace("replication", REPSHEDULE_CLASS, "scheduleBackup()", "Scheduled time in millisecs is: "+ rs.getTimeOfNextScheduledEvent()+" millisecs.");
		debug.exit("replication", REPSHEDULE_CLASS, "scheduleBackup()");
	}
	
	public void scheduleRestore(int startIn) {
		debug.entry("replication", REPSHEDULE_CLASS, "scheduleRestore()",new Object[] {"receiving parameter: "+startIn});
		// This Timer is held only in a local variable and by its task, which cancels it after a successful restore.
		Timer replicationRestoreTimer = new Timer();
		ReplicationRestoreTimer repRTimer = new ReplicationRestoreTimer(replicationRestoreTimer);
		debug.trace("replication", REPSHEDULE_CLASS, "scheduleRestore()", "Restore timer set to "+startIn+" secs");
		replicationRestoreTimer.scheduleAtFixedRate(repRTimer, startIn*1000, startIn*1000);
		rs.setTimeOfNextScheduledEvent(System.currentTimeMillis()+(startIn*1000));
		debug.trace("replication", REPSHEDULE_CLASS, "scheduleRestore()","Scheduled time in millisecs is: "+rs.getTimeOfNextScheduledEvent()+" millisecs.");
		debug.exit("replication", REPSHEDULE_CLASS, "scheduleRestore()");
	}
	
	// Returns the seconds until the next backup, or -1 if no valid backup time is configured
	public int getBackupTimeUntilNextScheduledEvent(){
		debug.entry("replication", REPSHEDULE_CLASS, "getBackupTimeUntilNextScheduledEvent()");
		boolean onlyMinute = false;
		String hhBkup = null; // I need this to calculate the back up remaining time
		
		debug.trace("replication", REPSHEDULE_CLASS, "getBackupTimeUntilNextScheduledEvent()", "loading the backup.DailyStartReplicationBackupTime from replication config file.");
		 
		 try {
			hhBkup = (String)(replicationConfig.get("backup.DailyStartReplicationBackupTime"));
		} catch (KLMException e) {
			debug.trace("replication", REPSHEDULE_CLASS, "getBackupTimeUntilNextScheduledEvent()", "Error opening the Replication config file.",e);
		}
		
		//If the property is not set in the replication configuration
		if(hhBkup == null)
		     onlyMinute = true;
		else if(hhBkup.length() == 0)
		     onlyMinute = true;
		// An absent or empty daily time falls back to backup.CheckFrequency, which is in minutes.
		int bkCTDTimeLeft = 0;
		if(onlyMinute==false){
			bkCTDTimeLeft = calculateTimeLeftForHHMMTime(hhBkup);
		//	falls back to the backup.CheckFrequency minutes when no daily time is set
		}else{
			debug.trace("replication", REPSHEDULE_CLASS, "getTimeUntilNextScheduledEvent()", "Reading the backup.CheckFrequency from the config file.");
			String minuteBkup = null;
			// I need this to calculate the back up remaining time
			
			try {
				minuteBkup = (String)(replicationConfig.get("backup.CheckFrequency"));
			} catch (KLMException e) {
				debug.trace("replication", REPSHEDULE_CLASS, "getBackupTimeUntilNextScheduledEvent()", "Error opening the Replication config file.",e);
				e.printStackTrace();
			}
			
			if (minuteBkup == null){
				debug.trace("replication", REPSHEDULE_CLASS, "getTimeUntilNextScheduledEvent()", "No backup time set in the replication config parameters.");
				return -1;
			}
			// Non-numeric text throws NumberFormatException, which is not caught here. Values
			// below 1 return -1.
			int minuteToPerfrom = (Integer.parseInt(minuteBkup));	
			if(minuteToPerfrom < 1){
				debug.trace("replication", REPSHEDULE_CLASS, "getTimeUntilNextScheduledEvent()", "The backup.CheckFrequency  parameter is not valid");
				return -1;
			}
			Calendar actualReplicationbkUpTime = Calendar.getInstance();
			actualReplicationbkUpTime.add(Calendar.MINUTE, minuteToPerfrom);
			Calendar currentReplicationbkUpTime = Calendar.getInstance();
			debug.trace("replication", REPSHEDULE_CLASS, "getTimeUntilNextScheduledEvent()", "Calculate the time difference.");
			long actualTime = actualReplicationbkUpTime.getTimeInMillis();
			long currentTime = currentReplicationbkUpTime.getTimeInMillis();
			// now minus (now + N minutes) is negative, so the sign is flipped below. The two
			// Calendars are read a moment apart and division truncates, so 15 minutes can give 899
			// instead of 900.
			long difference = currentTime - actualTime;
			debug.trace("replication", REPSHEDULE_CLASS, "getTimeUntilNextScheduledEvent()", "Calculate the time difference in seconds.");
			bkCTDTimeLeft = (int) (difference/1000);
			if (bkCTDTimeLeft<0)	//ensures that no negative value is returned
				bkCTDTimeLeft = - bkCTDTimeLeft;
			
		}//end else
		debug.exit("replication", REPSHEDULE_CLASS, "getTimeUntilNextScheduledEvent()");
		return bkCTDTimeLeft;
	}
	// Returns the seconds until the next restore, or -1 if no valid restore time is configured
	public int getRestoreTimeUntilNextScheduledEvent(){
		debug.entry("replication", REPSHEDULE_CLASS, "getRestoreTimeUntilNextScheduledEvent()");
		String hhRs = null; // I need this to calculate the restore remaining time
		debug.trace("replication", REPSHEDULE_CLASS, "getRestoreTimeUntilNextScheduledEvent()", "Reading restore.DailyStartReplicationRestoreTime from replication config file.");
		try {
			hhRs = (String)(replicationConfig.get("restore.DailyStartReplicationRestoreTime"));
		} catch (KLMException e) {
			debug.trace("replication", REPSHEDULE_CLASS, "getRestoreTimeUntilNextScheduledEvent()", "Error opening the Replication config file.",e);
		}
		
		//If the property is not set in the replication configuration
		int rsCTDTM;
		// Unlike backup, an empty restore time is passed on. It passes the character check but
		// fails the HH:MM pattern, so the result is -1.
		if(hhRs != null){
		     rsCTDTM = calculateTimeLeftForHHMMTime(hhRs);
		     debug.exit("replication", REPSHEDULE_CLASS, "getRestoreTimeUntilNextScheduledEvent()");
		     return rsCTDTM;
		}
		
		debug.trace("replication", REPSHEDULE_CLASS, "getRestoreTimeUntilNextScheduledEvent()", "No restore time has been set in the Replication config file.");
		return - 1;
	}
	
	private int calculateTimeLeftForHHMMTime(String value) {
		debug.entry("replication", REPSHEDULE_CLASS, "calculateTimeLeftForHHMMTime()");
		// Checking the format is valid
		debug.trace("replication", REPSHEDULE_CLASS, "calculateTimeLeftForHHMMTime()", "Checking the format of the date."); 
		// Rejects anything other than digits and colons.
		if(value.matches("[:0-9]*") == false){
			debug.trace("replication", REPSHEDULE_CLASS, "calculateTimeLeftForHHMMTime()", "The date format is not valid");
			return -1;
		}
		//Since now it is "[:0-9]*", we just need to check for the pattern HH:MM
		debug.trace("replication", REPSHEDULE_CLASS, "calculateTimeLeftForHHMMTime()", "Checking the pattern of the date to be HH:MM."); 
		// Accepts H:MM or HH:MM with hours 0 to 23 and minutes 00 to 59, such as "7:05" or
		// "23:59". It rejects "24:00" and "7:5".
		Pattern p = Pattern.compile("([01]?[0-9]|2[0-3]):[0-5][0-9]");

		Matcher m = p.matcher(value);
		if(m.matches() == false){
			debug.trace("replication", REPSHEDULE_CLASS, "calculateTimeLeftForHHMMTime()", "The date pattern is not valid, it must be HH:MM.");
			return -1;
		}
		//Once arrive here means that it is in the format H:MM or HH:MM
		int colon = value.indexOf(':');
		String hhPart = value.substring(0, colon);
		String mmPart = value.substring(colon + 1);
		// Seconds and milliseconds are kept from now, not zeroed. At 10:00:30 with "10:05", the
		// target is 10:05:30, giving 300 s.
		Calendar actualReplicationTime= Calendar.getInstance();
		Calendar currentReplicationTime = Calendar.getInstance();
		actualReplicationTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hhPart));
		actualReplicationTime.set(Calendar.MINUTE, Integer.parseInt(mmPart));
		debug.trace("replication", REPSHEDULE_CLASS, "calculateTimeLeftForHHMMTime()", "Calculate the time difference.");
		long actualTime = actualReplicationTime.getTimeInMillis();
		long currentTime = currentReplicationTime.getTimeInMillis();
		long timeDifference = actualTime - currentTime;
		// A time already past rolls to the next day by adding a fixed 86,400,000 ms. At 22:00 with
		// "06:00", -16 h becomes 8 h, or 28,800 s. A target in the current minute rolls too, as
		// Timer rejects a delay of 0.
		if(timeDifference<=0){
			timeDifference = 86400000L + timeDifference; // time diff is negative add time difference to add the time to the next day,
		                                                       //doing 24 + the negative number makes it a positive number
		}          
		debug.trace("replication", REPSHEDULE_CLASS, "calculateTimeLeftForHHMMTime()", "Scheduled time is: "+actualReplicationTime.getTimeInMillis());
		debug.trace("replication", REPSHEDULE_CLASS, "calculateTimeLeftForHHMMTime()", "Current time is: "+currentReplicationTime.getTimeInMillis());
		debug.trace("replication", REPSHEDULE_CLASS, "calculateTimeLeftForHHMMTime()", "Time difference is: "+timeDifference);
		debug.trace("replication", REPSHEDULE_CLASS, "calculateTimeLeftForHHMMTime()", "Calculate the time difference in seconds."); 
		timeDifference = timeDifference/1000;
		debug.trace("replication", REPSHEDULE_CLASS, "calculateTimeLeftForHHMMTime()", "Time difference in seconds is: "+timeDifference);
		debug.exit("replication", REPSHEDULE_CLASS, "calculateTimeLeftForHHMMTime()");
		return (int) timeDifference;    // just return the integer value
	}

	/**
	 * Returns the shared ReplicationScheduler instance. Use this instead of a
	 * constructor.
	 * 
	 * @return ReplicationScheduler - the shared instance
	 */
	public static synchronized ReplicationScheduler getInstance()
			throws KLMException {
		// Uses this class's own name, so the shared instance is a plain ReplicationScheduler
		// unless the other overload was called first.
		return getInstance(REPSHEDULE_CLASS);
	}

	/**
	 * Returns the shared ReplicationScheduler instance, creating it from the
	 * named class on first use.
	 * 
	 * @param className
	 *            - name of the class to instantiate, ReplicationScheduler or
	 *            a subclass of it
	 * @return ReplicationScheduler - the instance of the ReplicationScheduler
	 *         or a subclass of it
	 */
	public static ReplicationScheduler getInstance(String className)
			throws KLMException {
		// Built once by reflection, so the named class needs an accessible no-argument
		// constructor. Later calls ignore className and return the first instance. Reflection
		// failures are wrapped in KLMException.
		if (RSInstance == null)
			try {
				RSInstance = (ReplicationScheduler) Class.forName(className)
						.newInstance();
			} catch (ClassNotFoundException e) {
				throw new KLMException(e);
			} catch (InstantiationException e) {
				throw new KLMException(e);
			} catch (IllegalAccessException e) {
				throw new KLMException(e);
			}
		return RSInstance;
	}
}
