package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This FilterSQLFactory class is responsible for generating filter
 * SQL strings with place holders.For example,
 * generateANDFilter(params)-It generates SQL where clause with ANDed named parameters
 * 
 *
 */
public class FilterSQLFactory {

    private static final String CLASS_NAME = FilterSQLFactory.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();

    // singleton
    private static FilterSQLFactory factory = null;
    /**
     * Both caches keep every distinct key for the lifetime of the factory, since entries are never
     * removed.
     */
    private Map<String, String> ANDFilterMap = null;
    private Map<String, String> SORTFilterMap = null;

    private FilterSQLFactory() {
	ANDFilterMap = Collections.synchronizedMap(new HashMap<String, String>());
	SORTFilterMap = new HashMap<String, String>();
    }

    /**
     * Returns the singleton
     * 
     * @return FilterSQLFactory
     */
    public static FilterSQLFactory getInstance() {
	// singleton
	if (factory == null) {
	    factory = new FilterSQLFactory();
	}

	return factory;
    }

    /**
     * 
     * @param parameters
     *            A named parameter list that identifies the columns to check and
     *            the filter values
     * @return A String built from the filter values in the named parameter list
     * @throws TklmDataStoreException
     */
    public String generateANDFilter(NamedParameters parameters)
	    throws TklmDataStoreException {
	debug.entry("klmstoreapi", CLASS_NAME,
		"generateSearchByAndFilter(tableName, tableNameSuffix, filterParams)",
		new Object[] { parameters });

	String filterSQL = null;
	// The cache key is the ordered name string. The same column names in the same order share one
	// SQL string, whatever values are bound.
	String params = parameters.getOrderedParameterNames();
	// Determine if a filter SQL has already been created for these
	// parameter names
	// in case it has, get it from the cache
	filterSQL = ANDFilterMap.get(params);

	// if the filter SQL wasn't available in the cache, generate and store
	// it
	if (filterSQL == null) {
	    // For example, the names A and B give "A=? AND B=?". An empty parameter list produces and
	    // caches an empty string.
	    StringBuffer wherePredicateBuffer = new StringBuffer();
	    Iterator columnNames = parameters.getOrderedNameIterator();
	    while (columnNames.hasNext()) {
		String columnName = (String) columnNames.next();
		wherePredicateBuffer.append(columnName);

		wherePredicateBuffer.append("=");
		wherePredicateBuffer.append("?");

		// Add an AND predicate
		if (columnNames.hasNext()) {
		    wherePredicateBuffer.append(" AND ");
		}
	    }
	    filterSQL = wherePredicateBuffer.toString();
	    ANDFilterMap.put(params, filterSQL);
	}
	debug.exit("klmstoreapi", CLASS_NAME,
		"generateSearchByAndFilter(tableName, tableNameSuffix, filterParams)",
		"filterSQL=" + filterSQL);

	return filterSQL;
    }

    /**
     * 
     * @param map
     *            A map of column names to filter values
     * @param needsValue
     *            whether the filter values are added to the predicates
     * @return A String built from the filter values in the map
     * @throws TklmDataStoreException
     */
    public String generateANDFilter(Map map, boolean needsValue)
	    throws TklmDataStoreException {
	debug.entry("klmstoreapi", CLASS_NAME,
		"generateSearchByAndFilter(tableName, tableNameSuffix, filterParams)",
		new Object[] { map });

	// This overload does not cache, because with needsValue set the result embeds the values
	// themselves.
	String filterSQL = null;
	StringBuffer wherePredicateBuffer = new StringBuffer();
	Iterator columnNames = map.keySet().iterator();
	while (columnNames.hasNext()) {
	    String columnName = (String) columnNames.next();
	    // Every predicate, including the first, starts with " AND ", so the result is meant to
	    // follow an existing condition. For example, {A="x"} gives " AND A='x'". An empty map
	    // returns null.
	    wherePredicateBuffer.append(" AND ");
	    wherePredicateBuffer.append(columnName);
	    if (needsValue){
		Object value = map.get(columnName);
		if (value instanceof String){
		    // quotes are doubled so the value stays inside the SQL literal
		    String literal = value.toString().replace("'", "''");
		    // The exact string "NULL" becomes IS NULL instead of a comparison. A value containing
		    // % switches the comparison to LIKE.
		    if (value.equals("NULL")){
			wherePredicateBuffer.append(" IS NULL ");
		    } else if (value.toString().contains("%")) {
			wherePredicateBuffer.append(" LIKE ");
			wherePredicateBuffer.append("'" + literal + "'");
		    } else {
			wherePredicateBuffer.append("=");
			wherePredicateBuffer.append("'" + literal + "'");
		    }
		}
	    }
	    filterSQL = wherePredicateBuffer.toString();
	}
	debug.exit("klmstoreapi", CLASS_NAME,
		"generateSearchByAndFilter(tableName, tableNameSuffix, filterParams)",
		"filterSQL=" + filterSQL);

	return filterSQL;
    }

    /**
     * 
     * @param orderByParams
     *            A string list that identifies the column names and how to sort
     *            the result set by
     * 
     * @return A String built from the sort values in the named parameter list
     * @throws TklmDataStoreException
     */
    public String generateOrderBy(String[] orderByParams)
	    throws TklmDataStoreException {
	debug.entry("klmstoreapi", CLASS_NAME,
		"generateSearchByAndFilter(tableName, tableNameSuffix, orderByParams)",
		new Object[] { orderByParams });

	String orderBySQL = null;
	String key = null;
	// The cache key joins every entry, each followed by ':'.
	for (int x = 0; x < orderByParams.length; x++) {
	    key = key + orderByParams[x] + ":";

	}
	// Determine if an order by SQL has already been created for the passed
	// parameters
	// in case it has, get it from the cache
	orderBySQL = SORTFilterMap.get(key);

	// if the order by SQL wasn't available in the cache, generate and store
	// it
	if (orderBySQL == null) {
	    StringBuffer wherePredicateBuffer = new StringBuffer();
	    wherePredicateBuffer.append(" ORDER BY ");

	    for (int y = 0; y < orderByParams.length; y++) {
		if (y == 0) {
		    wherePredicateBuffer.append(orderByParams[y]);
		} else {
		    // Entries that begin with a space are appended as they are, so " DESC" attaches to the
		    // preceding column. Other entries start a new column after a comma. For example,
		    // {"A"," DESC","B"} gives " ORDER BY A DESC,B".
		    if (orderByParams[y].startsWith(" ")){
			wherePredicateBuffer.append(orderByParams[y]);
		    } else {
			wherePredicateBuffer.append("," + orderByParams[y]);
		    }
		}

	    }
	    orderBySQL = wherePredicateBuffer.toString();
	    SORTFilterMap.put(key, orderBySQL);
	}
	debug.exit("klmstoreapi", CLASS_NAME,
		"generateSearchByAndFilter(tableName, tableNameSuffix, orderByParams)",
		"orderBySQL=" + orderBySQL);

	return orderBySQL;
    }
}
