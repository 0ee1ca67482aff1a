/*
 * Runs a background thread that periodically trims the user cache held by
 * AuthorizationServiceImpl. At each wake-up, if the cache holds more than 100 entries, it takes
 * user ids from the front of the shared id list and removes their cache entries, aiming to leave
 * 50. After such a pass it rereads the interval from the pcache.refresh.interval setting.
 * getInstance supplies the single instance, and stopThread ends the loop by clearing the loop flag
 * and then interrupting the sleep.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

public class CleanUpCache extends Thread {
	boolean inLoop = true;
	/**
	 * The constructor replaces this with the configured interval; the 15-minute default stays in
	 * place if the configuration cannot be loaded.
	 */
	private long sleepTime = 15 * 60 * 1000;  // 15 minutes
	/**
	 * A cleanup pass starts only when the cache size exceeds cacheUpperLimit, and then trims the
	 * cache toward cacheLowerLimit.
	 */
	private int cacheUpperLimit = 100;
	private int cacheLowerLimit = 50;
	private static KMSDebug debug = APIUtil.getDebug();
	private Config config;
	
	private static CleanUpCache singleton;
	
	/**
	 * Creates the instance on the first call; creating it does not start the thread.
	 */
	public static CleanUpCache getInstance() {
		if (singleton == null) {
			singleton = new CleanUpCache();
		}
		return singleton;
	}
	
	/**
	 * A configuration failure is only traced and leaves config null, so getIntervalTime then falls
	 * back to 15 minutes.
	 */
	CleanUpCache() {
		try {
			config = Config
					.getInstance("com.ibm.tklm.common.config.ConfigImpl");
			config.init();
			sleepTime = getIntervalTime();
		} catch (KLMException e) {
			debug.trace("klmapi", "CleanUpCache", "CleanUpCache()", e);
		}

	}
	
	public void run() {
		debug.entry("klmapi", "CleanUpCache","run");
		debug.trace("klmapi", "CleanUpCache","run","sleep time is " + sleepTime);			

		while (inLoop) {
			try{
				// An interrupt ends the sleep early and is only traced; the flag check that
				// follows decides whether the loop exits.
				Thread.sleep(sleepTime); //wake up after the configured interval
			} catch (InterruptedException e) {
				debug.trace("klmapi", "CleanUpCache","run", e);
			}
			//first add a stop bit, then interrupt the thread. If not inLoop, exit
			if (inLoop == false) {
				debug.trace("klmapi", "CleanUpCache","run", "not inLoop");
				break;
			}
			debug.trace("klmapi", "CleanUpCache", "run", Thread.currentThread().toString() + ", user ids: " + AuthorizationServiceImpl.getUserIds().size() + ", cache size: " + AuthorizationServiceImpl.getUserCache().size());
			debug.trace("klmapi", "CleanUpCache", "run", Thread.currentThread().toString() + ", user ids: " + AuthorizationServiceImpl.getUserIds());
			debug.trace("klmapi", "CleanUpCache", "run" , Thread.currentThread().toString() + ", cache: " + AuthorizationServiceImpl.getUserCache() );
			if (AuthorizationServiceImpl.getUserIds() != null
				&& AuthorizationServiceImpl.getUserCache().size() > cacheUpperLimit) {
				debug.trace("klmapi", "CleanUpCache", "run",
						Thread.currentThread().toString()
								+" need to clean up");
				// Example: with 130 cached users, removeCount is 130 - 50 = 80 successful cache
				// removals.
				int removeCount = AuthorizationServiceImpl.getUserCache().size()
						- this.cacheLowerLimit; //remove the older ones
				for (int i = 0; i < removeCount; i++) {
					try{
						String userId = (String) AuthorizationServiceImpl.getUserIds().remove( 0);
						debug.trace("klmapi", "CleanUpCache","run", "user id to be removed: " + userId);
						if (AuthorizationServiceImpl.getUserCache() != null) {
							if (AuthorizationServiceImpl.getUserCache().remove(userId) == null) {
								debug.trace("klmapi", "CleanUpCache", "run", "user " + userId + " has no entry in the cache");
								// An id with no cache entry does not count toward removeCount, so
								// the loop takes another id. An exception thrown during a removal
								// is traced and does count as a step.
								i--;
							}
							else {
								debug.trace("klmapi", "CleanUpCache", "run", "remove user " + userId );
							}
						}
					} catch (Exception e){
						debug.trace("klmapi", "CleanUpCache", "run",
								e);
					}
				}
				//check p cache refresh interval again.
				long newSleepTime = getIntervalTime();
				// The interval is reread only after a cleanup pass, so a changed setting takes
				// effect from the next sleep.
				if (newSleepTime != sleepTime){
					debug.trace("klmapi", "CleanUpCache", "run","sleep time =" + newSleepTime );   
					setInterval(newSleepTime);
				}
				debug.trace("klmapi", "CleanUpCache", "run", Thread.currentThread().toString() + ", after clean up, users in cache: " + AuthorizationServiceImpl.getUserCache().size() + "cache size " + AuthorizationServiceImpl.getUserCache().size());
			} else {
				debug.trace("klmapi", "CleanUpCache", "run", "size of cache is " + AuthorizationServiceImpl.getUserCache().size() + ", ids are " + AuthorizationServiceImpl.getUserIds().size() + " , no cleanup action.");
			}
		}
		debug.exit("klmapi", "CleanUpCache","run");
	}

	public void setInLoop(boolean inLoop) {
		this.inLoop = inLoop;
	}

	public void setInterval(long sleepTime) {
		this.sleepTime = sleepTime;
	}

	/**
	 * get clean up interval time from config
	 * 
	 * @return time in ms
	 */
	private long getIntervalTime() {
		// default is 15 minutes
		int internalMinutes = 15;

		// get value from config
		try {
			// A missing setting keeps 15 minutes, and "20" gives 20 * 60 * 1000 = 1,200,000 ms. A
			// negative or non-numeric value falls back to 15 minutes, while 0 is accepted and
			// makes the thread sleep 0 ms between passes.
			String pcacheRefreshInterval = config == null ? null : (String) config.get("pcache.refresh.interval");
			debug.trace("klmapi", "CleanUpCache", "getIntervalTime",
					"get pcache.refresh.interval=" + pcacheRefreshInterval);
			if (pcacheRefreshInterval != null) {
				try {
					internalMinutes = Integer.parseInt(pcacheRefreshInterval);
					if (internalMinutes < 0) {
						internalMinutes = 15;
					}
				} catch (Exception e) {

					debug.trace("klmapi", "CleanUpCache", "getIntervalTime", e);

					// set default
					internalMinutes = 15;
				}
			}
		} catch (KLMException e) {
			debug.trace("klmapi", "CleanUpCache", "getIntervalTime", e);
		}

		// The long literal keeps the multiplication in long arithmetic, so large minute values do
		// not overflow int.
		return internalMinutes * 60L * 1000;
	}

	/**
	 * stop the clean up thread if it is running
	 */
	public static void stopThread() {
		debug.entry("klmapi", "CleanUpThread", "stopThread");
		if (singleton != null && singleton.isAlive()) {
			try {
				debug.trace("klmapi", "CleanUpThread", "stopThread",
						"interrupt the thread");
				// The flag is cleared before the interrupt so that run, woken from its sleep, sees
				// it and breaks. stopThread itself does not wait for the thread to end.
				singleton.setInLoop(false);
				singleton.interrupt();
				//if thread is still working
				if (singleton.isAlive()) {
					debug.trace("klmapi", "CleanUpThread", "stopThread",
							"thread is still alive, try to interrupt again");
					singleton.interrupt();
				}

				debug.trace("klmapi", "CleanUpThread", "stopThread",
						"stopped the thread");
			} catch (SecurityException e) {
				debug
						.trace("klmapi", "CleanUpThread", "stopThread",
								e);
			}
		} else {
			debug.trace("klmapi", "CleanUpThread", "stopThread",
					"Thread does not exist or is stopped");
		}
		debug.exit("klmapi", "CleanUpThread", "stopThread");
	}

}
