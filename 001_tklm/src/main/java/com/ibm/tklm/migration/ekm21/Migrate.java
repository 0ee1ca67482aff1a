package com.ibm.tklm.migration.ekm21;

import com.ibm.tklm.server.ServerStartListener;
import com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Properties;

/**
 * Migrates the older key server's settings and keystores into the key manager:
 * java -Dtklm.root=<root> com.ibm.tklm.migration.ekm21.Migrate <old config file>.
 * Starts the program (root, config, database), then runs ConfigPropertiesMigrate and KeyStoreMigrate.
 */
public class Migrate {

	interface Component {
		MigrateComp create() throws Exception;
	}

	public static void main(String[] args) throws Exception {
		Properties oldConfig = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			oldConfig.load(in);
		}
		ServerStartListener.start();
		Connection connection = ConnectionFactory.getInstance().getConnection();
		run("ConfigPropertiesMigrate", () -> new ConfigPropertiesMigrate(connection, oldConfig));
		run("KeyStoreMigrate", () -> new KeyStoreMigrate(connection, oldConfig));
		System.exit(0);
	}

	private static void run(String name, Component component) {
		System.out.println(name + ": started");
		try {
			component.create().migrate();
			System.out.println(name + ": done");
		} catch (Throwable t) {
			System.out.println(name + ": failed: " + t);
			System.exit(1);
		}
	}
}
