package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;

import java.sql.Connection;

/**
 * A source of database connections for ConnectionFactory, named by "tklm.connection.provider".
 */
public interface IConnectionProvider {

	void initialize() throws TklmDataStoreException;

	Connection getConnection() throws TklmDataStoreException;
}
