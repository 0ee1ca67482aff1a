package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.DataStoreConfig;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;

/**
 * The Backup class contains a single method to
 * backup the KMS database.
 */
public class Backup {
	
	// Class Name for debug
	private static final String CLASS_NAME = Backup.class.getName();
	
	// Debug logger
	private final KMSDebug debug = KMSDebug.getDebug();
	
    /**
     * This method backs up the database.
     * @param databaseName name of the database to backup 
     * @param backupFilePath path the backup is written to
     * @return result set result from the backup command
     * @throws SQLException error during backup
     * @throws TklmDataStoreException error accessing the data store
     */
    public ResultSet backup( String databaseName, String backupFilePath)
    	throws SQLException, TklmDataStoreException {

		debug.entry("klmstoreapi", CLASS_NAME, "backup(dbName, backupFilePath)", new Object[] {databaseName, backupFilePath});
    	
    	CallableStatement stmt = null;
    	ResultSet result = null;
		// DB2 administrative procedure that runs the command text passed as its single parameter.
		final String sql = "CALL SYSPROC.ADMIN_CMD(?)";
		
		// The configured template receives the database name as {0} and the backup path as {1}
		// through MessageFormat.
		String template = (String)DataStoreConfig.getInstance().
							get("tklm.backup.db2.command");
		String backup = MessageFormat.format(template, databaseName, backupFilePath);	    	
		debug.trace("klmstoreapi", CLASS_NAME, "backup(dbName, backupFilePath)", backup);

		try {
			stmt = Utils.createCallableStatement(sql);
			// The statement, and so its connection, is created before access is restricted. After
			// this point, other getConnection calls fail until the finally block clears the flag
			// on every path.
			ConnectionFactory.restrictAccess=true;
			stmt.setString(1, backup);
			stmt.execute();
			result = stmt.getResultSet();

		} catch (SQLException sqle) {
		
			// Disabled online backup, an invalid path and a full disk are rethrown to the caller.
			// Any other SQL error goes to the default handler, and the method then returns null.
			if(!Utils.isOnlineBackupNotEnabled(sqle) &&
					!Utils.isInvalidBackupPath(sqle) &&
					!Utils.isNoDiskSpaceError(sqle)) {
				
				Utils.defaultSqlExceptionHandler(Backup.class.getName(), "backup(dbName, backupFilePath)", sqle);

				// no result set is returned, so release the statement
				if (stmt != null)
					try {
						stmt.close();
					} catch (SQLException e) {
						Utils.defaultSqlExceptionHandler(Backup.class.getName(), "backup(dbName, backupFilePath)", e);
					}

			} else {
				// the exception is rethrown and no result set is returned, so release the statement
				if (stmt != null)
					try {
						stmt.close();
					} catch (SQLException e) {
						debug.trace("klmstoreapi", CLASS_NAME, "backup(dbName, backupFilePath)", e.getMessage());
					}
				throw sqle;
			}

		} finally {
			ConnectionFactory.restrictAccess=false;
		}
		
		debug.exit("klmstoreapi", CLASS_NAME, "backup(dbName, backupFilePath)");
		return result;
    }
}
