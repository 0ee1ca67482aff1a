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
		// 1. root directory (system property tklm.root) and its default config
		try {
			String root = com.ibm.tklm.common.util.TKLMUtil.getConfigLocation();
			for (String folder : new String[] { "config", "backup", "restore", "keystore", "logs" }) {
				new java.io.File(root, folder).mkdirs();
			}
			for (String name : new String[] { "TKLMgrConfig.properties", "ReplicationTKLMgrConfig.properties", "tip.properties", "datastore.properties", "users.properties" }) {
				java.io.File file = new java.io.File(root, "config/" + name);
				try (java.io.InputStream in = ServerStartListener.class.getResourceAsStream("/config/" + name)) {
					if (in != null && !file.exists()) {
						java.nio.file.Files.copy(in, file.toPath());
					}
				}
			}
			com.ibm.tklm.common.config.Config config = com.ibm.tklm.common.config.Config.getInstance();
			config.init();
			com.ibm.tklm.common.debug.KMSDebug.getInstance().init(config);
			com.ibm.tklm.common.audit.Audit.getInstance().init(config);
		} catch (Exception e) {
			throw new IllegalStateException("the root directory cannot be set up", e);
		}
		// 1b. the named security providers the code asks for
		java.security.Security.addProvider(new com.ibm.crypto.provider.IBMJCE());
		java.security.Security.addProvider(new com.ibm.jsse2.IBMJSSEProvider2());
		// 2. host stand-ins: JNDI names, EJB homes, admin MBeans
		com.ibm.db2.jcc.DB2SimpleDataSource dataSource = new com.ibm.db2.jcc.DB2SimpleDataSource();
		com.ibm.ws.scheduler.SchedulerDaemon scheduler = new com.ibm.ws.scheduler.SchedulerDaemon(new java.io.File(System.getProperty("tklm.root"), "scheduler"));
		com.ibm.ws.naming.HostContext.bind("java:comp/env/jdbc/sklmDS", dataSource);
		com.ibm.ws.naming.HostContext.bind("local:ejb/ejb/com/ibm/tklm/server/db/ejb/DataStoreLocalHome",
				com.ibm.ws.ejbcontainer.LocalHome.create(com.ibm.tklm.server.db.ejb.DataStoreLocalHome.class, com.ibm.tklm.server.db.ejb.DataStoreBean.class));
		com.ibm.ws.naming.HostContext.bind("local:ejb/ejb/com/ibm/tklm/server/db/ejb/KMIPDataStoreLocalHome",
				com.ibm.ws.ejbcontainer.LocalHome.create(com.ibm.tklm.server.db.ejb.KMIPDataStoreLocalHome.class, com.ibm.tklm.server.db.ejb.KMIPDataStoreBean.class));
		com.ibm.ws.naming.HostContext.bind("ejb/com/ibm/tklm/server/scheduler/handlers/ScheduledTaskHandlerHome", new com.ibm.tklm.server.scheduler.handlers.ScheduledTaskHandlerHome());
		com.ibm.ws.naming.HostContext.bind("sched/sklmScheduler", scheduler);
		com.ibm.ws.naming.HostContext.bind("UserRegistry", new com.ibm.websphere.security.UserRegistry());
		com.ibm.websphere.management.AdminService adminService = com.ibm.websphere.management.AdminServiceFactory.getAdminService();
		adminService.registerMBean(scheduler, "WebSphere:type=WASScheduler,scheduler=sched/sklmScheduler");
		adminService.registerMBean(new com.ibm.ws.rsadapter.DataSourceAdmin(dataSource::pause, dataSource::resume), "WebSphere:type=DataSource,name=SKLM DataSource");
		adminService.registerMBean(new com.ibm.ws.rsadapter.DataSourceAdmin(dataSource::pause, dataSource::resume), "WebSphere:type=DataSource,name=SKLM scheduler XA Datasource");
		// 3. schema on an empty database
		try (java.sql.Connection connection = com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory.getInstance().getConnection()) {
			if (!connection.getMetaData().getTables(null, null, "KMT_METADATA", null).next()) {
				String schema = new String(ServerStartListener.class.getResourceAsStream("/tklm_schema.sql").readAllBytes(), "UTF-8");
				try (java.sql.Statement statement = connection.createStatement()) {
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
			java.io.File trustStore = new java.io.File(com.ibm.tklm.common.util.EncryptionManager.getKeystoreDir(), com.ibm.tklm.server.api.TrustStore.DEFAULT_TKLM_TRUSTSTORENAME);
			if (!trustStore.exists()) {
				java.security.KeyStore empty = java.security.KeyStore.getInstance(com.ibm.tklm.server.api.TrustStore.DEFAULT_TKLM_TRUSTSTORETYPE);
				empty.load(null, null);
				try (java.io.OutputStream out = new java.io.FileOutputStream(trustStore)) {
					empty.store(out, com.ibm.tklm.common.keystore.TrustStore.getPassword());
				}
			}
			com.ibm.tklm.common.vobjects.KLMUserSession admin = new com.ibm.tklm.common.vobjects.KLMUserSession("SKLMAdmin", false);
			com.ibm.tklm.server.api.KeyStoreService keyStores = com.ibm.tklm.server.api.ServiceFactory.getKeyStoreService();
			if (keyStores.listKeyStores(admin).isEmpty()) {
				com.ibm.tklm.common.config.Config config = com.ibm.tklm.common.config.Config.getInstance();
				String name = (String) config.get("config.keystore.name");
				keyStores.addKeyStore(admin, "keystore/" + name + ".jceks", "jceks", ((String) config.get("config.keystore.password")).toCharArray(), name, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 4. scheduler daemon
		scheduler.startDaemon(1000);
		// 5. replication poller when a valid replication config exists
		startReplication();
		// 6. key server through EkmManager.init, on its own thread
		Thread keyServer = new Thread(() -> {
			try {
				String password = (String) com.ibm.tklm.common.config.Config.getInstance().get("config.keystore.password");
				com.ibm.tklm.keyserver.ekm.EkmManager.init(com.ibm.tklm.common.util.TKLMUtil.getConfigFile(), password, "start");
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}, "EkmManager.init");
		keyServer.setDaemon(true);
		keyServer.start();
		started = true;
	}

	/** Starts the replication poller when a valid replication config exists; run again by the restart after a restore. */
	public static void startReplication() {
		if (com.ibm.tklm.common.config.ReplicationConfigValidator.existsConfigFile()
				&& new com.ibm.tklm.common.config.ReplicationConfigValidator().validateConfigFileValues()) {
			try {
				com.ibm.tklm.server.replication.handlers.ReplicationHandler.getInstance().startReplication();
			} catch (com.ibm.tklm.common.exception.KLMException e) {
				e.printStackTrace();
			}
		}
	}
}
