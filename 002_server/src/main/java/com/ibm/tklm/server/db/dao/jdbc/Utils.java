package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.db.dao.TklmStoreSqlException;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Common utilities for use when talking to a relational database
 */
public class Utils {
	private static final String CLASS_NAME = Utils.class.getName();
	/**
	 * Vendor error codes compared with SQLException.getErrorCode(). They only mean something for
	 * DB2 drivers, the only RDBMS the factory accepts.
	 */
	private static final int UNIQUE_CONSTRAINT_VIOL_ERROR_CODE = -803;
	private static final int ONLINE_BACKUP_DISALLOWED = -2413;
	private static final int INVALID_BACKUP_PATH = -2036;
	private static final int NOWRITE_BACKUP_PATH = -2061;

	private static final KMSDebug debug = KMSDebug.getDebug();

	public static final int MEDIUM_BUFFER_SIZE = 512;

	/**
	 * Common constants for the credential fields that must be protected
	 */
	private enum SECRET_PARAM_NAMES {
		/**
		 * isSecret matches these names exactly and case-sensitively, so "Password" or "PWD" is not
		 * treated as secret.
		 */
		pass("pass"), password("password"), pwd("pwd"), keypassword("keypassword"), keystorepwd(
			"keystorepwd");

		private String paramName = null;

		SECRET_PARAM_NAMES(String paramName) {
			this.paramName = paramName;
		}

		public String getParamName() {
			return this.paramName;
		}
	}

	/**
	 * Sized to the number of enum constants, since each constant contributes one name.
	 */
	private static Set<String> SECRET_PARAM_NAMES_SET = new HashSet<String>(
		SECRET_PARAM_NAMES.values().length);
	static {
		// Each name is added by hand rather than from values(), so a new enum constant is not
		// secret until it is also added here.
		SECRET_PARAM_NAMES_SET.add(SECRET_PARAM_NAMES.pass.getParamName());
		SECRET_PARAM_NAMES_SET.add(SECRET_PARAM_NAMES.password.getParamName());
		SECRET_PARAM_NAMES_SET.add(SECRET_PARAM_NAMES.pwd.getParamName());
		SECRET_PARAM_NAMES_SET
			.add(SECRET_PARAM_NAMES.keypassword.getParamName());
		SECRET_PARAM_NAMES_SET
			.add(SECRET_PARAM_NAMES.keystorepwd.getParamName());

	}

	/**
	 * This value shall be used to replace the credentials in the entries in the
	 * map for any keys identified as credentials (i.e., any key entry in
	 * SECRET_PARAM_NAMES_SET).
	 */
	public static final String SECRET_VALUE = "******";

	/**
	 * Traces the given SQLException and rethrows it wrapped in a
	 * TklmStoreSqlException.
	 * 
	 * @param className
	 *            the name of the calling class.
	 * @param methodName
	 *            the name of the calling method.
	 * @param exception
	 *            The SQLException that we caught.
	 * 
	 * @throws TklmStoreSqlException
	 *             always; it contains the provided SQLException together with
	 *             its error code, SQL state and localized message.
	 */
	public static void defaultSqlExceptionHandler(String className,
		String methodName, SQLException exception)
		throws TklmStoreSqlException {
		// Callers still need code after this call, such as a return, because the compiler cannot
		// tell that this method always throws.
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {
				className, methodName, exception });

		Object values[] = new Object[] { className, exception.getSQLState(),
				new Integer(exception.getErrorCode()),
				exception.getLocalizedMessage() };

		// The stack trace is only traced when klmstoreapi tracing is on. The entry trace above
		// records the exception either way.
		if (debug.isOn("klmstoreapi")) {
			debug.trace("klmstoreapi", className, methodName, exception
				.getLocalizedMessage());
			debug.trace("klmstoreapi", className, methodName, exception);
		}

		// Error code, SQL state and message are copied onto the wrapper so callers can inspect
		// them without unwrapping the cause.
		TklmStoreSqlException tklmException = new TklmStoreSqlException(
			exception);
		tklmException.setErrorCode(exception.getErrorCode());
		tklmException.setSqlState(exception.getSQLState());
		tklmException.setLocalizedRdbmsMessage(exception.getLocalizedMessage());

		debug
			.exit(
				"klmstoreapi",
				CLASS_NAME,
				"generateParametersUpdate(tableName, tableNameSuffix, updateParams, filterParams)");

		throw tklmException;
	}

	/**
	 * Creates a {@link PreparedStatement} from a given string with parameter
	 * placeholders '?' that can be set later.
	 * 
	 * @param sql
	 *            the sql to be executed.
	 * @return the PreparedStatement.
	 */
	public static PreparedStatement createPreparedStatement(String sql)
		throws TklmDataStoreException, SQLException

	{
		debug.entry("klmstoreapi", CLASS_NAME,
			"createPreparedStatement(sql)", new Object[] { sql });

		// The statement is created on the connection supplied by ConnectionFactory. Nothing here
		// closes it.
		PreparedStatement pstmt = ConnectionFactory
			.getInstance().getConnection().prepareStatement(sql);

		debug.exit("klmstoreapi", CLASS_NAME,
			"createPreparedStatement(sql)", pstmt);

		return (pstmt);
	}

	/**
	 * Creates a {@link PreparedStatement} from a given string with parameter
	 * placeholders '?' that can be set later. This statment will get the keys
	 * returned
	 * 
	 * @param sql
	 *            the sql to be executed.
	 * @return the PreparedStatement.
	 */
	public static PreparedStatement createPreparedStatementWithIdentityColumn(
		String sql) throws TklmDataStoreException, SQLException

	{
		debug.entry("klmstoreapi", CLASS_NAME,
			"createPreparedStatement(sql)", new Object[] { sql });

		// RETURN_GENERATED_KEYS lets the caller read identity column values with
		// getGeneratedKeys() after executing an insert.
		PreparedStatement pstmt = ConnectionFactory
			.getInstance().getConnection().prepareStatement(sql,
					Statement.RETURN_GENERATED_KEYS);

		debug.exit("klmstoreapi", CLASS_NAME,
			"createPreparedStatement(sql)", pstmt);

		return (pstmt);
	}

	/**
	 * Creates a {@link PreparedStatement} from a given string with parameter
	 * placeholders '?' and binds the ordered values of the given parameters to
	 * them. Null values are left unset.
	 * 
	 * @param sql
	 *            the sql to be executed.
	 * @param params
	 *            the parameter values, in the order they appear in the sql.
	 * @return the PreparedStatement.
	 */
	public static PreparedStatement createPreparedStatement(String sql,
		NamedParameters params) throws TklmDataStoreException, SQLException

	{
		debug.entry("klmstoreapi", CLASS_NAME,
			"createPreparedStatement(sql, params)", new Object[] { sql, params });

		PreparedStatement pstmt = ConnectionFactory
			.getInstance().getConnection()
			.prepareStatement(sql);

		// bind the values in order; JDBC parameter indexes start at 1.
		Iterator values = params.getOrderedValueIterator();
		// A null value still uses up its index, so later values keep their positions. For example,
		// (a, null, c) binds a to 1 and c to 3, and leaves 2 unset for the caller to bind.
		int paramIndex = 1;
		while (values.hasNext()) {
			Object currentValue = values.next();
			if (currentValue != null) {
				pstmt.setObject(paramIndex, currentValue);
			}
			paramIndex++;
		}
		debug.exit("klmstoreapi", CLASS_NAME,
			"createPreparedStatement(sql, params)", pstmt);

		return pstmt;

	}

	/**
	 * Create a simple JDBC {@link Statement}. The Statement object is suitable
	 * for queries that do not accept parameter input. If parameter input is
	 * needed then use the createPreparedStatement method.
	 * 
	 * @return the Statement object.
	 * @throws TklmDataStoreException
	 *             if an exception is detected.
	 */
	public static Statement createStatement() throws TklmDataStoreException,
		SQLException {
		debug.entry("klmstoreapi", CLASS_NAME,
			"createPreparedStatement(sql, params)");

		// Get the connection instance and create a statement.
		Statement stmt = ConnectionFactory.getInstance()
			.getConnection().createStatement();

		debug.exit("klmstoreapi", CLASS_NAME,
			"createPreparedStatement(sql, params)", stmt);

		return stmt;
	}

	/**
	 * Returns a boolean to indicate whether or not the provided parameter name
	 * is considered to be secret (i.e. a password of some sort).
	 * 
	 * @param paramName
	 *            the parameter name to check.
	 * @return true if the named parameter is on the list of known password
	 *         parameters.
	 */
	public static boolean isSecret(String paramName) {

		// The lookup is exact and case-sensitive. A null name is not in the set, so it returns
		// false.
		return SECRET_PARAM_NAMES_SET.contains(paramName);

	}

	/**
	 * Prepares a CALL statement on the connection from ConnectionFactory. The command text goes to
	 * prepareCall unchanged.
	 */
	public static CallableStatement createCallableStatement(String callableCmd)
		throws TklmDataStoreException, SQLException {

		debug.entry("klmstoreapi", CLASS_NAME,
			"createCallableStatement(sql, backupCmd)", new Object[] { callableCmd });

		CallableStatement callableStmt = ConnectionFactory
			.getInstance().getConnection().prepareCall(callableCmd);

		debug.exit("klmstoreapi", CLASS_NAME,
			"createCallableStatement(sql, backupCmd)", callableStmt);

		return callableStmt;
	}

	/**
	 * This method checks if we received a SQL Exception because of a Unique
	 * Constraint Violation.
	 * 
	 * @param sqlException
	 *            the exception to check.
	 * @return true if the error code marks a unique constraint violation.
	 */
	public static boolean isUniqueConstraintViolation(SQLException sqlException) {
		debug.entry("klmstoreapi", CLASS_NAME,
			"isUniqueConstraintViolation(sqlException)", new Object[] { sqlException });
		boolean result = false;

		int errorCode = sqlException.getErrorCode();

		// Only the vendor error code is checked. The SQL state and any chained exceptions are not
		// examined.
		if (errorCode == UNIQUE_CONSTRAINT_VIOL_ERROR_CODE) {
			// Unique constraint voilations have error code -803
			result = true;
		}
		debug
			.exit("klmstoreapi", CLASS_NAME,
				"isUniqueConstraintViolation(sqlException)", " SQL Error code "
					+ errorCode + ", result=" + result);
		return result;
	}

	/**
	 * This method checks if we received a SQL Exception because of DB2 Online
	 * Backup is not enabled.
	 * 
	 * @param sqlException
	 *            the exception to check.
	 * @return true if the error code marks a disallowed online backup.
	 */
	public static boolean isOnlineBackupNotEnabled(SQLException sqlException) {
		debug.entry("klmstoreapi", CLASS_NAME,
			"isOnlineBackupNotEnabled(sqlException)", new Object[] { sqlException });
		boolean result = false;

		int errorCode = sqlException.getErrorCode();

		if (errorCode == ONLINE_BACKUP_DISALLOWED) {
			// Online backup is not enabled
			result = true;
		}
		debug.exit("klmstoreapi", CLASS_NAME,
			"isOnlineBackupNotEnabled(sqlException)", " SQL Error code "
				+ errorCode + ", result=" + result);
		return result;
	}

	/**
	 * This method checks if we received a SQL Exception because of DB2 No Disk
	 * Space error.
	 * 
	 * @param sqlException
	 *            the exception to check.
	 * @return true if the error code marks missing disk space.
	 */
	public static boolean isNoDiskSpaceError(SQLException sqlException) {
		debug.entry("klmstoreapi", CLASS_NAME,
			"isNoDiskSpaceError(sqlException)", new Object[] { sqlException });
		boolean result = false;

		int errorCode = sqlException.getErrorCode();

		// Either of these two codes is reported as a disk space failure.
		if ((errorCode == -2419) || (errorCode == -2420)) {
			// not enough disk space 
			result = true;
		}
		debug.exit("klmstoreapi", CLASS_NAME,
			"isNoDiskSpaceError(sqlException)", " SQL Error code "
				+ errorCode + ", result=" + result);
		return result;
	}
	
	/**
	 * This method checks if we received a SQL Exception because of DB2 Invalid
	 * Backup Path error.
	 * 
	 * @param sqlException
	 *            the exception to check.
	 * @return true if the error code marks an invalid or unwritable backup
	 *         path.
	 */
	public static boolean isInvalidBackupPath(SQLException sqlException) {
		debug.entry("klmstoreapi", CLASS_NAME,
			"isInvalidBackupPath(sqlException)", new Object[] { sqlException });
		boolean result = false;

		int errorCode = sqlException.getErrorCode();

		// An invalid path and an unwritable path both give the same true result, so callers cannot
		// tell them apart.
		if ((errorCode == INVALID_BACKUP_PATH) || (errorCode == NOWRITE_BACKUP_PATH)) {
			// invalid backup path 
			result = true;
		}
		debug.exit("klmstoreapi", CLASS_NAME,
			"isInvalidBackupPath(sqlException)", " SQL Error code "
				+ errorCode + ", result=" + result);
		return result;
	}


	/**
	 * The purpose of this method is to determine the column names that are
	 * present in a ResultSet regardless of the orientation of the cursor. This
	 * can be used when the caller is not sure of the number of actual columns
	 * that are present in the result set, but wants to validate whether or not
	 * certain columns are present.
	 * 
	 * @param resultSet
	 *            the result set to inspect.
	 * @return the set of column names.
	 * @throws TklmDataStoreException
	 */
	public static Set<String> getColumnNameSet(ResultSet resultSet)
		throws TklmDataStoreException {

		// This stays null only if the handler returned, and it never does, so callers get either a
		// set or an exception.
		Set<String> columnNameSet = null;
		try {
			ResultSetMetaData rsmd = resultSet.getMetaData();
			int columnCount = rsmd.getColumnCount();
			// A result set with zero columns gives an empty set.
			columnNameSet = new HashSet<String>(columnCount);
			// Result set column indexes start at 1 not 0.
			for (int i = 1; i <= columnCount; i++) {
				// Names are stored as the driver reports them. Columns with equal names, for
				// example from a join, collapse into one entry.
				columnNameSet.add(rsmd.getColumnName(i));
			}

		} catch (SQLException e) {
			defaultSqlExceptionHandler(CLASS_NAME,
				"getColumnNameSet(ResultSet)", e);
		}

		return columnNameSet;
	}

}
