package com.ibm.tklm.server.db.dao.jdbc.impl;

import com.ibm.tklm.common.exception.db.dao.TklmStoreSqlException;

import java.sql.DatabaseMetaData;

/**
 * DatabaseSpecifics implementation for DB2 databases.
 */
public class DB2DatabaseSpecificImpl extends DatabaseSpecificsImpl {

	/**
	 * Constructor for DB2DatabaseSpecificImpl
	 * 
	 * @param schema -
	 * 		  the schema name
	 * @param dbmd -
	 * 		  the DatabaseMetaData object from the jdbc driver 
	 * @throws TklmStoreSqlException
	 */
	public DB2DatabaseSpecificImpl(String schema, DatabaseMetaData dbmd)
			throws TklmStoreSqlException {
		// All behaviour comes from DatabaseSpecificsImpl. The schema name and driver metadata are
		// passed through unchanged.
		super(schema, dbmd);
	}
}
