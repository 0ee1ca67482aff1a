package com.ibm.tklm.server.db.dao.jdbc.impl;

import java.util.Map;

/**
 * What the data access code needs to know about the database it talks to.
 */
public interface DatabaseSpecifics {

	boolean getSupportsBatchUpdates();

	void setSupportsBatchUpdates(boolean supportsBatchUpdates);

	boolean getSupportsBlobStreams();

	void setSupportsBlobStreams(boolean supportsBlobStreams);

	Map getTableMap();

	String getDatabaseProduct();

	String getDatabaseVersion();

	String getDatabaseURL();
}
