/*
 * Runs a parameterized SQL UPDATE: it gets the statement text from UpdateSQLFactory, prepares it,
 * binds the update values and then the filter values by position, and executes it. Binding relies
 * on the factory writing the SET placeholders in the update parameters' insertion order, followed
 * by the WHERE placeholders. setParams follows that same order with one running index.
 */
package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.impl.Table;
import com.ibm.tklm.server.db.dao.jdbc.impl.TableColumn;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Represents the SQL UPDATE query.
 * UPDATE myTable SET colA = 1, colB = 'two' WHERE colC = 3 AND colD = 'four'
 *
 */
public class Update {

	private static final String CLASS_NAME = Update.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	public void execute(String tableName, String tableNameSuffix, NamedParameters updateParams, NamedParameters filterParams) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "execute(tableName, tableNameSuffix, updateParams, filterParams)", new Object[]{tableName, tableNameSuffix, updateParams, filterParams});

		// 1- Generate SQL update query
		String sql = UpdateSQLFactory.getInstance().generateParametersUpdate(tableName, tableNameSuffix, updateParams, filterParams);

		// Get the columns metadata for the data types
		Table table = (Table) DataBaseMetaData.getInstance().getTableMap().get(tableName);
		List<TableColumn> tableColumns = table.getColumns();

		PreparedStatement prepSt = null;

		try {
			// The statement is created inside the try so the finally block closes it after both
			// success and SQLException. prepSt stays null if creation fails, which is why close is
			// guarded by a null check.
			prepSt = Utils.createPreparedStatement(sql);

			// 2- Set values
			setParams(prepSt, updateParams, filterParams, tableColumns);
			prepSt.executeUpdate();
		} catch (SQLException sqle) {
			Utils.defaultSqlExceptionHandler(Update.class.getName(), "execute()", sqle);
		} finally {
			if (prepSt != null) {
				try {
					prepSt.close();
				} catch (SQLException sqle) {
					Utils.defaultSqlExceptionHandler(Update.class.getName(), "execute()", sqle);
				}
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, "execute(tableName, tableNameSuffix, updateParams, filterParams)");
	}

	private void setParams(PreparedStatement prepSt, NamedParameters updateParams, NamedParameters filterParams, List<TableColumn> tableColumns) throws SQLException {
		debug.entry("klmstoreapi", CLASS_NAME, "setParams(prepSt, updateParams, filterParams)", new Object[]{prepSt, updateParams, filterParams});

		// JDBC placeholders are numbered from 1. Update values take the first slots and filter
		// values continue from there; for example, update A and B with filter C bind to 1, 2 and
		// 3.
		int paramIndex = 1;

		// Set Update values
		Iterator iterator = updateParams.getOrderedValueIterator();
		Object obj = null;
		while (iterator.hasNext()) {
			obj = iterator.next();
			if (obj == null) {
				// A null needs an explicit SQL type for setObject, taken here from the statement's
				// metadata for this placeholder.
				prepSt.setObject(paramIndex, null, prepSt.getParameterMetaData().getParameterType(paramIndex));
			} else {
				prepSt.setObject(paramIndex, obj);
			}
			paramIndex++;
		}

		// Set filter values
		iterator = filterParams.getOrderedValueIterator();
		while (iterator.hasNext()) {
			prepSt.setObject(paramIndex, iterator.next());
			paramIndex++;
		}

		debug.exit("klmstoreapi", CLASS_NAME, "setParams(prepSt, updateParams, filterParams)");
	}

}
