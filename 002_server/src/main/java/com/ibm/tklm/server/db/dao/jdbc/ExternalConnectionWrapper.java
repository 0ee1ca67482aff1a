package com.ibm.tklm.server.db.dao.jdbc;

import java.sql.*;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Hands every call on to the connection that ExternalDriverManagerConnectionProvider shares among
 * its callers, except close(), which leaves it open.
 */
class ExternalConnectionWrapper implements Connection {

	private final Connection connection;

	ExternalConnectionWrapper(Connection connection) {
		this.connection = connection;
	}

	public Statement createStatement() throws SQLException { return connection.createStatement(); }
	public PreparedStatement prepareStatement(String a0) throws SQLException { return connection.prepareStatement(a0); }
	public CallableStatement prepareCall(String a0) throws SQLException { return connection.prepareCall(a0); }
	public String nativeSQL(String a0) throws SQLException { return connection.nativeSQL(a0); }
	public void setAutoCommit(boolean a0) throws SQLException { connection.setAutoCommit(a0); }
	public boolean getAutoCommit() throws SQLException { return connection.getAutoCommit(); }
	public void commit() throws SQLException { connection.commit(); }
	public void rollback() throws SQLException { connection.rollback(); }
	public void close() throws SQLException {
		// the shared connection stays open for the next caller
	}
	public boolean isClosed() throws SQLException { return connection.isClosed(); }
	public DatabaseMetaData getMetaData() throws SQLException { return connection.getMetaData(); }
	public void setReadOnly(boolean a0) throws SQLException { connection.setReadOnly(a0); }
	public boolean isReadOnly() throws SQLException { return connection.isReadOnly(); }
	public void setCatalog(String a0) throws SQLException { connection.setCatalog(a0); }
	public String getCatalog() throws SQLException { return connection.getCatalog(); }
	public void setTransactionIsolation(int a0) throws SQLException { connection.setTransactionIsolation(a0); }
	public int getTransactionIsolation() throws SQLException { return connection.getTransactionIsolation(); }
	public SQLWarning getWarnings() throws SQLException { return connection.getWarnings(); }
	public void clearWarnings() throws SQLException { connection.clearWarnings(); }
	public Statement createStatement(int a0, int a1) throws SQLException { return connection.createStatement(a0, a1); }
	public PreparedStatement prepareStatement(String a0, int a1, int a2) throws SQLException { return connection.prepareStatement(a0, a1, a2); }
	public CallableStatement prepareCall(String a0, int a1, int a2) throws SQLException { return connection.prepareCall(a0, a1, a2); }
	public Map<String, Class<?>> getTypeMap() throws SQLException { return connection.getTypeMap(); }
	public void setTypeMap(Map<String, Class<?>> a0) throws SQLException { connection.setTypeMap(a0); }
	public void setHoldability(int a0) throws SQLException { connection.setHoldability(a0); }
	public int getHoldability() throws SQLException { return connection.getHoldability(); }
	public Savepoint setSavepoint() throws SQLException { return connection.setSavepoint(); }
	public Savepoint setSavepoint(String a0) throws SQLException { return connection.setSavepoint(a0); }
	public void rollback(Savepoint a0) throws SQLException { connection.rollback(a0); }
	public void releaseSavepoint(Savepoint a0) throws SQLException { connection.releaseSavepoint(a0); }
	public Statement createStatement(int a0, int a1, int a2) throws SQLException { return connection.createStatement(a0, a1, a2); }
	public PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws SQLException { return connection.prepareStatement(a0, a1, a2, a3); }
	public CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws SQLException { return connection.prepareCall(a0, a1, a2, a3); }
	public PreparedStatement prepareStatement(String a0, int a1) throws SQLException { return connection.prepareStatement(a0, a1); }
	public PreparedStatement prepareStatement(String a0, int[] a1) throws SQLException { return connection.prepareStatement(a0, a1); }
	public PreparedStatement prepareStatement(String a0, String[] a1) throws SQLException { return connection.prepareStatement(a0, a1); }
	public Clob createClob() throws SQLException { return connection.createClob(); }
	public Blob createBlob() throws SQLException { return connection.createBlob(); }
	public NClob createNClob() throws SQLException { return connection.createNClob(); }
	public SQLXML createSQLXML() throws SQLException { return connection.createSQLXML(); }
	public boolean isValid(int a0) throws SQLException { return connection.isValid(a0); }
	public void setClientInfo(String a0, String a1) throws SQLClientInfoException { connection.setClientInfo(a0, a1); }
	public void setClientInfo(Properties a0) throws SQLClientInfoException { connection.setClientInfo(a0); }
	public String getClientInfo(String a0) throws SQLException { return connection.getClientInfo(a0); }
	public Properties getClientInfo() throws SQLException { return connection.getClientInfo(); }
	public Array createArrayOf(String a0, Object[] a1) throws SQLException { return connection.createArrayOf(a0, a1); }
	public Struct createStruct(String a0, Object[] a1) throws SQLException { return connection.createStruct(a0, a1); }
	public void setSchema(String a0) throws SQLException { connection.setSchema(a0); }
	public String getSchema() throws SQLException { return connection.getSchema(); }
	public void abort(Executor a0) throws SQLException { connection.abort(a0); }
	public void setNetworkTimeout(Executor a0, int a1) throws SQLException { connection.setNetworkTimeout(a0, a1); }
	public int getNetworkTimeout() throws SQLException { return connection.getNetworkTimeout(); }
	public <T> T unwrap(Class<T> a0) throws SQLException { return connection.unwrap(a0); }
	public boolean isWrapperFor(Class<?> a0) throws SQLException { return connection.isWrapperFor(a0); }
}
