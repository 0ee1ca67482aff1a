/*
 * Stands in for the DB2 JDBC DataSource (com.ibm.db2.jcc) that the server looks up at
 * java:comp/env/jdbc/sklmDS. Hands on to H2 2.2.224 in MODE=DB2;DEFAULT_NULL_ORDERING=HIGH: reports
 * the product name DB2/LINUXX8664 and a jdbc:db2://host:port/db URL, rewrites only what H2 lacks
 * (ROWNUMBER( and TABLE(SYSPROC.ENV_GET_INST_INFO())), and serves SYSPROC.ADMIN_CMD (BACKUP, handed
 * on to H2 SCRIPT TO) and SYSPROC.ENV_GET_INST_INFO as H2 functions.
 */
package com.ibm.db2.jcc;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.h2.tools.SimpleResultSet;

public class DB2SimpleDataSource implements DataSource {

	public static final String DATABASE_NAME = "SKLMDB";
	private static final String PRODUCT_NAME = "DB2/LINUXX8664";
	private static final String URL = "jdbc:db2://localhost:50000/" + DATABASE_NAME;

	private final String h2Url;
	/** Each thread keeps one connection (autocommit on); the program never closes it. */
	private final ThreadLocal<Connection> connections = new ThreadLocal<Connection>();

	/**
	 * The H2 database is the URL in the system property tklm.db.url (tests: in memory), else a file
	 * under the root directory (tklm.root).
	 */
	public DB2SimpleDataSource() {
		String url = System.getProperty("tklm.db.url");
		if (url == null) {
			url = "jdbc:h2:file:" + new File(System.getProperty("tklm.root", "."), "db/" + DATABASE_NAME).getAbsolutePath();
		}
		h2Url = url + ";MODE=DB2;DEFAULT_NULL_ORDERING=HIGH";
		writeRestoreScript();
	}

	/**
	 * The restore runs as another process (db/Restore.java runs <root>/bin/db/dbtklmrestore.sh), so
	 * H2's TCP server serves this database on a free local port and the script, standing in for the
	 * DB2 one, replaces its content with the backup file (H2 RUNSCRIPT) through that port.
	 */
	private void writeRestoreScript() {
		try {
			org.h2.tools.Server server = org.h2.tools.Server.createTcpServer("-tcpPort", "0", "-tcpDaemon").start();
			String remoteUrl = h2Url.replace("jdbc:h2:", "jdbc:h2:tcp://localhost:" + server.getPort() + "/");
			File script = new File(System.getProperty("tklm.root", "."), "bin/db/dbtklmrestore.sh");
			script.getParentFile().mkdirs();
			String h2Jar = new File(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
			java.nio.file.Files.write(script.toPath(), ("#!/bin/sh\n"
				+ "# Stands in for the DB2 restore script; hands on to H2: arguments log instance database home directory timestamp stoptime\n"
				+ "FILE=$(ls \"$5\"/*.\"$6\".sql | head -1)\n"
				+ "java -cp '" + h2Jar + "' org.h2.tools.Shell -url '" + remoteUrl + "' -user sa -password '' "
				+ "-sql \"DROP ALL OBJECTS; RUNSCRIPT FROM '$FILE'\" && echo Return=0\n").getBytes("UTF-8"));
			script.setExecutable(true);
		} catch (Exception e) {
			throw new IllegalStateException("the restore service of the DB2 stand-in cannot start", e);
		}
	}

	/** Set by the admin MBean while a restore runs: no connection is handed out. */
	private volatile boolean paused = false;

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public Connection getConnection() throws SQLException {
		if (paused) {
			throw new SQLException("The data source is paused", "08001");
		}
		Connection connection = connections.get();
		if (connection == null || connection.isClosed()) {
			Properties properties = new Properties();
			properties.setProperty("user", "sa");
			properties.setProperty("password", "");
			Connection h2 = new org.h2.Driver().connect(h2Url, properties);
			try (Statement statement = h2.createStatement()) {
				statement.execute("CREATE SCHEMA IF NOT EXISTS SYSPROC");
				statement.execute("CREATE ALIAS IF NOT EXISTS SYSPROC.ADMIN_CMD FOR '" + DB2SimpleDataSource.class.getName() + ".adminCommand'");
				statement.execute("CREATE ALIAS IF NOT EXISTS SYSPROC.ENV_GET_INST_INFO FOR '" + DB2SimpleDataSource.class.getName() + ".instanceInfo'");
			}
			connection = (Connection) wrap(h2, Connection.class, null);
			connections.set(connection);
		}
		return connection;
	}

	public Connection getConnection(String user, String password) throws SQLException {
		return getConnection();
	}

	/** A proxy of the H2 object that rewrites SQL text and answers as DB2 where the program asks. */
	private static Object wrap(final Object target, Class<?> type, final Connection connection) {
		return Proxy.newProxyInstance(DB2SimpleDataSource.class.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Throwable {
				String name = method.getName();
				if (args != null && args.length > 0 && args[0] instanceof String && !(target instanceof DatabaseMetaData)) {
					args[0] = ((String) args[0]).replace("ROWNUMBER(", "ROW_NUMBER(")
						.replace("TABLE(SYSPROC.ENV_GET_INST_INFO())", "SYSPROC.ENV_GET_INST_INFO()");
				}
				if (target instanceof Connection && name.equals("close")) {
					return null;
				}
				if (target instanceof DatabaseMetaData) {
					if (name.equals("getDatabaseProductName")) {
						return PRODUCT_NAME;
					} else if (name.equals("getURL")) {
						return URL;
					} else if (name.equals("getConnection")) {
						return connection;
					}
				}
				Object result;
				try {
					result = method.invoke(target, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
				if (target instanceof Connection && name.equals("getMetaData")) {
					return wrap(result, DatabaseMetaData.class, (Connection) proxy);
				} else if (target instanceof Connection && name.equals("createStatement")) {
					return wrap(result, Statement.class, null);
				}
				return result;
			}
		});
	}

	/**
	 * SYSPROC.ADMIN_CMD: a DB2 "BACKUP DATABASE db ... TO dir ..." command becomes H2 SCRIPT TO
	 * dir/db.timestamp.sql; the result row holds the timestamp (BACKUP_TIME) as DB2 gives it.
	 */
	public static ResultSet adminCommand(Connection connection, String command) throws SQLException {
		SimpleResultSet result = new SimpleResultSet();
		result.addColumn("BACKUP_TIME", Types.VARCHAR, 14, 0);
		if (connection.getMetaData().getURL().startsWith("jdbc:columnlist:")) {
			return result;
		}
		String[] words = command.trim().split("\\s+");
		if (words.length < 3 || !words[0].equalsIgnoreCase("BACKUP")) {
			throw new SQLException("SQL3001N: only BACKUP is served: " + command, "42601", -104);
		}
		String directory = null;
		for (int i = 3; i < words.length - 1; i++) {
			if (words[i].equalsIgnoreCase("TO")) {
				directory = words[i + 1];
				break;
			}
		}
		File dir = new File(directory);
		if (!dir.isDirectory()) {
			throw new SQLException("SQL2036N: the path for the backup is not valid: " + directory, "58031", -2036);
		}
		String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		try (java.sql.PreparedStatement statement = connection.prepareStatement("SCRIPT TO ?")) {
			statement.setString(1, new File(dir, words[2] + "." + timestamp + ".sql").getAbsolutePath());
			statement.execute();
		}
		result.addRow(timestamp);
		return result;
	}

	/** SYSPROC.ENV_GET_INST_INFO: SERVICE_LEVEL is the H2 version. */
	public static ResultSet instanceInfo(Connection connection) throws SQLException {
		SimpleResultSet result = new SimpleResultSet();
		result.addColumn("SERVICE_LEVEL", Types.VARCHAR, 64, 0);
		result.addRow("H2 " + connection.getMetaData().getDatabaseProductVersion());
		return result;
	}

	public PrintWriter getLogWriter() {
		return null;
	}

	public void setLogWriter(PrintWriter out) {
	}

	public void setLoginTimeout(int seconds) {
	}

	public int getLoginTimeout() {
		return 0;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw new SQLException("not a wrapper");
	}

	public boolean isWrapperFor(Class<?> iface) {
		return false;
	}
}
