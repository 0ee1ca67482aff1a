package com.ibm.tklm.server.db.dao.jdbc.impl;

import com.ibm.tklm.common.exception.db.dao.TklmStoreSqlException;

import java.sql.DatabaseMetaData;

/**
 * DatabaseSpecifics implementation for DB2 zOS databases.
 */
public class DB2zOSDatabaseSpecificImpl extends DatabaseSpecificsImpl {

	/**
	 * Constructor for DB2zOSDatabaseSpecificImpl
	 * 
	 * @param schema -
	 * 		  the schema name
	 * @param dbmd -
	 * 		  the DatabaseMetaData object from the jdbc driver 
	 * @throws TklmStoreSqlException
	 */
	public DB2zOSDatabaseSpecificImpl(String schema, DatabaseMetaData dbmd)
			throws TklmStoreSqlException {
		// All behaviour comes from DatabaseSpecificsImpl. The schema name and driver metadata are
		// passed through unchanged.
		super(schema, dbmd);
	}
}
