package com.ibm.tklm.server.db.dao.jdbc;

import java.util.Properties;

/**
 * Supplies driverClass, url, user and password to ExternalDriverManagerConnectionProvider.
 */
public interface IConnectionPropertiesProvider {

	Properties getConnectionProperties();
}
