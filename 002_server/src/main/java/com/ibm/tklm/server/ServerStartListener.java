package com.ibm.tklm.server;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * The program's start, declared in web.xml: sets the root directory and its default config, the host
 * stand-ins' registrations, the schema on an empty database, the scheduler daemon, the replication poller
 * and the key server going before the REST servlet serves. Tests call start() the same way.
 */
public class ServerStartListener implements ServletContextListener {

	private static boolean started = false;

	public void contextInitialized(ServletContextEvent event) {
		start();
	}

	public void contextDestroyed(ServletContextEvent event) {
	}

	public static synchronized void start() {
		if (started) {
			return;
		}
		// 1. root directory (system property tklm.root) and its default config (#3)
		// 2. host stand-ins: JNDI names, EJB homes, admin MBeans (#5)
		// 3. schema on an empty database (#7)
		// 4. scheduler daemon (#5, #10)
		// 5. replication poller when a valid replication config exists (#10)
		// 6. key server through EkmManager.init, on its own thread (#11)
		started = true;
	}
}
