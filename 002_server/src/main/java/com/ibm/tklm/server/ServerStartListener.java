/*
 * Brings the server up: start() fills the root directory from classpath defaults and initializes
 * config, debug and audit, then adds security providers, binds the host objects into HostContext
 * and registers admin MBeans, and only after that creates the schema, seeds the truststore and
 * keystore, starts the scheduler and replication and launches the key server thread. Failures in
 * root setup or schema creation throw IllegalStateException with started still false, so a later
 * call runs the whole sequence again. Keystore, replication and key server failures are only
 * printed, and start goes on. The listener and direct callers share one class lock.
 */
package com.ibm.tklm.server;

import com.ibm.crypto.provider.IBMJCE;
import com.ibm.db2.jcc.DB2SimpleDataSource;
import com.ibm.jsse2.IBMJSSEProvider2;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.config.ReplicationConfigValidator;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.keyserver.ekm.EkmManager;
import com.ibm.tklm.server.api.KeyStoreService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory;
import com.ibm.tklm.server.db.ejb.DataStoreBean;
import com.ibm.tklm.server.db.ejb.DataStoreLocalHome;
import com.ibm.tklm.server.db.ejb.KMIPDataStoreBean;
import com.ibm.tklm.server.db.ejb.KMIPDataStoreLocalHome;
import com.ibm.tklm.server.replication.handlers.ReplicationHandler;
import com.ibm.tklm.server.scheduler.handlers.ScheduledTaskHandlerHome;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.security.UserRegistry;
import com.ibm.ws.ejbcontainer.LocalHome;
import com.ibm.ws.naming.HostContext;
import com.ibm.ws.rsadapter.DataSourceAdmin;
import com.ibm.ws.scheduler.SchedulerDaemon;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.sql.Connection;
import java.sql.Statement;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * The program's start, declared in web.xml: sets the root directory and its default config, the host
 * stand-ins' registrations, the schema on an empty database, the scheduler daemon, the replication poller
 * and the key server going before the REST servlet serves. Tests call start() the same way.
 */
public class ServerStartListener implements ServletContextListener {

	/**
	 * Set only after every step has run, so a start that threw leaves it false; it is read and
	 * written only inside synchronized start(), and contextDestroyed never clears it.
	 */
	private static boolean started = false;

	/**
	 * A second context initialization in the same class loader finds started true and returns at
	 * once.
	 */
	public void contextInitialized(ServletContextEvent event) {
		start();
	}

	/**
	 * Nothing is undone on shutdown: bindings, MBeans and the scheduler stay as they are, and the
	 * key server thread is a daemon.
	 */
	public void contextDestroyed(ServletContextEvent event) {
	}

	/**
	 * The class-level lock makes a second caller, such as a test racing the listener, wait until
	 * the first run ends and then see started.
	 */
	public static synchronized void start() {
		if (started) {
			return;
		}
		// 1. root directory (system property tklm.root) and its default config
		try {
			// mkdirs leaves existing folders alone, and its false result is ignored.
			String root = TKLMUtil.getConfigLocation();
			for (String folder : new String[] { "config", "backup", "restore", "keystore", "logs" }) {
				new File(root, folder).mkdirs();
			}
			// A default is copied only if the classpath has it and the file is absent, so edited
			// config files survive a restart and a missing resource is skipped without error.
			for (String name : new String[] { "TKLMgrConfig.properties", "ReplicationTKLMgrConfig.properties", "tip.properties", "datastore.properties", "users.properties" }) {
				File file = new File(root, "config/" + name);
				try (InputStream in = ServerStartListener.class.getResourceAsStream("/config/" + name)) {
					if (in != null && !file.exists()) {
						Files.copy(in, file.toPath());
					}
				}
			}
			// Config is initialized before debug and audit, which are both handed this same
			// instance.
			Config config = Config.getInstance();
			config.init();
			KMSDebug.getInstance().init(config);
			Audit.getInstance().init(config);
		} catch (Exception e) {
			// No providers or bindings exist yet at this point, so failing here leaves none
			// behind.
			throw new IllegalStateException("the root directory cannot be set up", e);
		}
		// 1b. the named security providers the code asks for
		Security.addProvider(new IBMJCE());
		Security.addProvider(new IBMJSSEProvider2());
		// 2. host stand-ins: JNDI names, EJB homes, admin MBeans
		DB2SimpleDataSource dataSource = new DB2SimpleDataSource();
		// The scheduler directory comes from the tklm.root property directly; if the property is
		// unset, File treats the null parent as absent and resolves scheduler against the working
		// directory.
		SchedulerDaemon scheduler = new SchedulerDaemon(new File(System.getProperty("tklm.root"), "scheduler"));
		// All host names are bound before the database, keystore and scheduler steps below run.
		HostContext.bind("java:comp/env/jdbc/sklmDS", dataSource);
		HostContext.bind("local:ejb/ejb/com/ibm/tklm/server/db/ejb/DataStoreLocalHome",
				LocalHome.create(DataStoreLocalHome.class, DataStoreBean.class));
		HostContext.bind("local:ejb/ejb/com/ibm/tklm/server/db/ejb/KMIPDataStoreLocalHome",
				LocalHome.create(KMIPDataStoreLocalHome.class, KMIPDataStoreBean.class));
		HostContext.bind("ejb/com/ibm/tklm/server/scheduler/handlers/ScheduledTaskHandlerHome", new ScheduledTaskHandlerHome());
		HostContext.bind("sched/sklmScheduler", scheduler);
		HostContext.bind("UserRegistry", new UserRegistry());
		AdminService adminService = AdminServiceFactory.getAdminService();
		// The same SchedulerDaemon object is both bound in JNDI and registered as the MBean, so
		// both views share one state.
		adminService.registerMBean(scheduler, "WebSphere:type=WASScheduler,scheduler=sched/sklmScheduler");
		// Both data-source MBeans wrap pause and resume of the one DB2SimpleDataSource, so pausing
		// through either pauses the same source.
		adminService.registerMBean(new DataSourceAdmin(dataSource::pause, dataSource::resume), "WebSphere:type=DataSource,name=SKLM DataSource");
		adminService.registerMBean(new DataSourceAdmin(dataSource::pause, dataSource::resume), "WebSphere:type=DataSource,name=SKLM scheduler XA Datasource");
		// 3. schema on an empty database
		try (Connection connection = ConnectionFactory.getInstance().getConnection()) {
			// Only the presence of KMT_METADATA is checked; when it is absent the whole script
			// runs.
			if (!connection.getMetaData().getTables(null, null, "KMT_METADATA", null).next()) {
				// A missing schema resource yields a null stream and a NullPointerException, which
				// the catch turns into IllegalStateException.
				String schema = new String(ServerStartListener.class.getResourceAsStream("/tklm_schema.sql").readAllBytes(), "UTF-8");
				try (Statement statement = connection.createStatement()) {
					// Statements split at a semicolon followed by optional whitespace and a line
					// break, so a semicolon in the middle of a line stays inside its statement.
					for (String sql : schema.split(";\\s*\n")) {
						statement.execute(sql);
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("the database schema cannot be created", e);
		}
		// 3b. the empty server truststore and the server keystore on the first start, as the installer makes them
		try {
			// File name and type come from server.api.TrustStore, while the password comes from
			// common.keystore.TrustStore; the two share a simple name, hence the full names.
			File trustStore = new File(EncryptionManager.getKeystoreDir(), com.ibm.tklm.server.api.TrustStore.DEFAULT_TKLM_TRUSTSTORENAME);
			if (!trustStore.exists()) {
				KeyStore empty = KeyStore.getInstance(com.ibm.tklm.server.api.TrustStore.DEFAULT_TKLM_TRUSTSTORETYPE);
				// load(null, null) creates a new empty store, which is then written out with the
				// truststore password.
				empty.load(null, null);
				try (OutputStream out = new FileOutputStream(trustStore)) {
					empty.store(out, com.ibm.tklm.common.keystore.TrustStore.getPassword());
				}
			}
			KLMUserSession admin = new KLMUserSession("SKLMAdmin", false);
			KeyStoreService keyStores = ServiceFactory.getKeyStoreService();
			// The add runs only when no keystore is listed, so a restart never adds a second one;
			// a name of ks1 gives the path keystore/ks1.jceks.
			if (keyStores.listKeyStores(admin).isEmpty()) {
				Config config = Config.getInstance();
				String name = (String) config.get("config.keystore.name");
				keyStores.addKeyStore(admin, "keystore/" + name + ".jceks", "jceks", ((String) config.get("config.keystore.password")).toCharArray(), name, null);
			}
		} catch (Exception e) {
			// Errors here are printed only, so start continues without these stores and still ends
			// marked as started.
			e.printStackTrace();
		}
		// 4. scheduler daemon
		scheduler.startDaemon(1000);
		// 5. replication poller when a valid replication config exists
		startReplication();
		// 6. key server through EkmManager.init, on its own thread
		Thread keyServer = new Thread(() -> {
			// EkmManager.init runs off the starting thread so start returns without waiting;
			// catching Throwable means even Errors are only printed.
			try {
				String password = (String) Config.getInstance().get("config.keystore.password");
				EkmManager.init(TKLMUtil.getConfigFile(), password, "start");
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}, "EkmManager.init");
		// As a daemon it does not keep the JVM alive once the other threads end.
		keyServer.setDaemon(true);
		keyServer.start();
		// Set once the key server thread is launched, not once it has finished initializing, so
		// started true does not mean the key server is serving.
		started = true;
	}

	/** Starts the replication poller when a valid replication config exists; run again by the restart after a restore. */
	public static void startReplication() {
		// A missing or invalid config leaves the poller off without a message.
		if (ReplicationConfigValidator.existsConfigFile()
				&& new ReplicationConfigValidator().validateConfigFileValues()) {
			try {
				ReplicationHandler.getInstance().startReplication();
			} catch (KLMException e) {
				// A KLMException from the handler is printed, not rethrown, so start() still goes
				// on to the key server step.
				e.printStackTrace();
			}
		}
	}
}
