/*
 * Provides timeout-bounded read and write locks for six server resource areas and helpers for
 * acquiring or releasing several of them together. Class initialization loads a shared config and
 * debug tracer, then takes one read lock and one write lock from each lock pair into public static
 * fields. Subclasses supply tryLock and unlock. tryLocks acquires in argument order and undoes
 * partial progress on failure, and getTimeout reads the wait limit in seconds from config.
 */
package com.ibm.tklm.server.api.lock;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.KLMLockException;

public abstract class KLMLock {

	/**
	 * Set once in the static block and used by every method here and in subclasses without a null
	 * check.
	 */
	protected static KMSDebug debug;
	/**
	 * Stays null if loading fails in the static block; each constructor then retries the load.
	 */
	private static Config config = null;

	private static final String CONFIG_IMPL_CLASS = "com.ibm.tklm.common.config.ConfigImpl";
	private static final String TIMEOUT = "lock.timeout";
	private static final long DEFAULT_TIMEOUT = 120;

	private static final String CLASS_NAME = KLMLock.class.getName();

	private static final KLMLockPair keyCertLockPair = new KLMLockPair("KeyCertLockPair");

	private static final KLMLockPair groupLockPair = new KLMLockPair("GroupLockPair");

	private static final KLMLockPair deviceLockPair = new KLMLockPair("DeviceLockPair");

	private static final KLMLockPair configLockPair = new KLMLockPair("ConfigLockPair");

	private static final KLMLockPair machineLockPair = new KLMLockPair("MachineLockPair");

	// Backup and restore operations share one lock pair.
	private static final KLMLockPair backupRestoreLockPair = new KLMLockPair("BakupRestoreLockPair");

	public static final KLMLock keyCertReadLock;
	public static final KLMLock keyCertWriteLock;

	public static final KLMLock groupReadLock;
	public static final KLMLock groupWriteLock;

	public static final KLMLock deviceReadLock;
	public static final KLMLock deviceWriteLock;

	public static final KLMLock configReadLock;
	public static final KLMLock configWriteLock;

	public static final KLMLock machineReadLock;
	public static final KLMLock machineWriteLock;

	public static final KLMLock backupRestoreReadLock;
	public static final KLMLock backupRestoreWriteLock;

	static {
        // Config errors are swallowed here, so a missing config leaves debug uninitialized with it
        // and prints a message instead of failing class loading.
        if (debug == null) {
            try {
                config = Config.getInstance(CONFIG_IMPL_CLASS);
                config.init();
            } catch (Exception e) {

            }

            debug = KMSDebug.getInstance();

            if (config != null) {
                try {
                    debug.init(config);
                } catch (Exception e) {
                }
            } else {
                System.out.println("APIUtil.getDebug, config null!");
            }
        }

		// The pair fields are declared above this block, so Java's textual static-initializer
		// order guarantees they exist before these calls.
		keyCertReadLock = keyCertLockPair.getReadLock();
		keyCertWriteLock = keyCertLockPair.getWriteLock();

		groupReadLock = groupLockPair.getReadLock();
		groupWriteLock = groupLockPair.getWriteLock();

		deviceReadLock = deviceLockPair.getReadLock();
		deviceWriteLock = deviceLockPair.getWriteLock();

		configReadLock = configLockPair.getReadLock();
		configWriteLock = configLockPair.getWriteLock();

		machineReadLock = machineLockPair.getReadLock();
		machineWriteLock = machineLockPair.getWriteLock();

		backupRestoreReadLock = backupRestoreLockPair.getReadLock();
		backupRestoreWriteLock = backupRestoreLockPair.getWriteLock();
	}

	/**
	 * Retries the config load when the static attempt failed; a failure is only traced, leaving
	 * getTimeout on its default.
	 */
	public KLMLock() {
        if (config == null) {
            try {
                config = Config.getInstance(CONFIG_IMPL_CLASS);
                config.init();
            } catch (KLMException e) {
                debug.trace("KLMLOCKS", CLASS_NAME, "KLMLock()", e);
            }
        }
    }

	public abstract void tryLock () throws KLMLockException;

	public abstract void unlock();

	/**
	 * On failure the caller ends up holding none of the passed locks; e.g. with locks A, B, C
	 * where C times out, B then A are unlocked before the exception is rethrown. An empty argument
	 * list acquires nothing.
	 */
	public static void tryLocks(KLMLock... locks) throws KLMLockException {

		debug.entry("KLMLOCKS", CLASS_NAME, "tryLocks");

		for (int i = 0; i < locks.length; i++) {
			try {
				locks[i].tryLock();
			} catch (KLMLockException lockException) {
				// 1. release previously acquired locks.
				debug.trace("KLMLOCKS", CLASS_NAME, "tryLocks", "release previously acquired locks");
				// If the first lock fails there is nothing to release.
				if (i > 0) {
					for ( int j = i - 1; j >= 0; j--){
						locks[j].unlock();
					}
				}
				// 2. re-throw exception
				throw lockException;
			}
		}

		debug.exit("KLMLOCKS", CLASS_NAME, "tryLocks");
	}

	public static void unlock(KLMLock... locks) {

		debug.entry("KLMLOCKS", CLASS_NAME, "unlock");

		// Releases in argument order, and an exception from one lock is traced and skipped so the
		// remaining locks are still released.
		for (int i = 0; i < locks.length; i++) {
			try {
				locks[i].unlock();
			} catch (Exception e) {
				debug.trace("KLMLOCKS", CLASS_NAME, "unlock", e);
			}
		}

		debug.exit("KLMLOCKS", CLASS_NAME, "unlock");
	}


	/**
	 * Reads "lock.timeout" on each call; e.g. "30" gives 30 seconds, "abc" or "-5" gives the 120
	 * default, and an absent key or null config also gives 120.
	 */
	public long getTimeout() {

		debug.entry("KLMLOCKS", CLASS_NAME, "getTimeout");

		long timeout = DEFAULT_TIMEOUT;
		if (config != null) {
			String timeout_prop = null;
			try {
				timeout_prop = (String) config.get(TIMEOUT);
			} catch (KLMException e) {
				debug.trace("KLMLOCKS", CLASS_NAME, "getTimeOut", e);
			}
			if (timeout_prop != null) {
				debug.trace("KLMLOCKS", CLASS_NAME, "getTimeOut", "timeout value is " + timeout + " seconds");
				try {
					timeout = Long.parseLong(timeout_prop);
				} catch (NumberFormatException nfe) {
					debug.trace("KLMLOCKS", CLASS_NAME, "getTimeOut()", nfe);
					timeout = DEFAULT_TIMEOUT;
				}
				// Zero is kept, so a zero setting makes tryLock give up at once when the lock is
				// taken.
				if(timeout<0){
                    debug.trace("KLMLOCKS", CLASS_NAME, "getTimeOut()", "reset to be the default");
                    timeout=DEFAULT_TIMEOUT;
                }
			}
		}
		debug.exit("KLMLOCKS", CLASS_NAME, "getTimeout");
		return timeout;
	}
}
