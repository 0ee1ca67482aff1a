package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.impl.Table;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Generates the SQL UPDATE query 
 * "UPDATE myTable SET colA=?,colB=? WHERE...AND colE = ?" 
 * Singleton class.
 */
class UpdateSQLFactory {

    private static final String CLASS_NAME = UpdateSQLFactory.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();
    
	
    /** Only instance of this class. */
    private static UpdateSQLFactory factory = null;

    
    /** Cache of generated SQL by key. */
    private Map<String, String> updateSqlMap = null;

    
    /** Private constructor that initializes the class attributes. */
    private UpdateSQLFactory() {        
        this.updateSqlMap = Collections.synchronizedMap(new HashMap<String, String>());
    }
    
    
    /** This is a singleton. */
    public static UpdateSQLFactory getInstance() {
		if (factory == null) {
		    // Create the only instance it may have.
		    factory = new UpdateSQLFactory();
		}
		return factory;
    }
    
    
    /**
     * Returns the SQL update query string containing question marks instead 
     * of the parameters values.
     * If the updateSqlMap contains the SQL, it is returned; otherwise it is created and cached.
     */
     public String generateParametersUpdate(String tableName, String tableNameSuffix, NamedParameters updateParams, NamedParameters filterParams) throws TklmDataStoreException {
    	 
       debug.entry("klmstoreapi", CLASS_NAME, "generateParametersUpdate(tableName, tableNameSuffix, updateParams, filterParams)", new Object[]{tableName, tableNameSuffix, updateParams, filterParams});

       // Initialization
       Table table = null;
       String sql = null;
       String key = null;

       // The key holds the table, the suffix, the update names and the filter names, each list in
       // insertion order, so a cached statement is reused only for the same names in the same
       // order; values never enter it. Example: table T, no suffix, update A then B, filter C
       // gives "T|U:A:B|F:C".
       if (tableName != null && tableName.trim().length() > 0) {
    	   // orderedParamNames are set with a ":" delimiter generated from updateParams
    	   // orderedParamNames are set with a ":" delimiter generated from filterParams
    	   key = tableName;
    	   
    	   if(tableNameSuffix != null){
    	       key = key + "|S:" + tableNameSuffix;    		   
    	   }
    	   if(updateParams != null){
    	       key = key + "|U:" + updateParams.getOrderedParameterNames();
    	   }
    	   if(filterParams != null){
    	       key = key + "|F:" + filterParams.getOrderedParameterNames();
    	   }
    	   debug.trace("klmstoreapi", CLASS_NAME, "generateParametersUpdate(tableName, tableNameSuffix, updateParams, filterParams)", "key=" + key);

       }

       // Check if the SQL is already created:
       sql = this.updateSqlMap.get(key);
       if (sql == null) {
	       // OK, we have to generate the SQL!!
	       table = (Table) DataBaseMetaData.getInstance().getTableMap().get(tableName);
	       if (table == null) {
	    	   throw new TklmDataStoreException("Metadata for table \"" + tableName + "\" not found");
	       }
	       StringBuffer sb = new StringBuffer(Utils.MEDIUM_BUFFER_SIZE);

	    	sb.append(" UPDATE ");
			sb.append(table.getFullyQualifiedTableName());
			sb.append(" SET ");
		
	       // Columns are written in insertion order, the same order Update.setParams binds values;
	       // update A then B gives " SET A=?,B=?".
	       Iterator iterator = updateParams.getOrderedNameIterator();
	       String columnName = null;
	       while (iterator.hasNext()) {
	    	   columnName = (String)iterator.next();
	    	   sb.append(columnName);
	    	   sb.append("=");
	    	   sb.append("?");
	
	           if (iterator.hasNext()) {
	        	   sb.append(",");
	           }
	       }
	       // With no filters the UPDATE has no WHERE clause and touches every row.
	       if (filterParams.size() > 0) {
	    	   sb.append(" WHERE ");
	    	   sb.append(FilterSQLFactory.getInstance().generateANDFilter(filterParams));
	       }	       
	       sql = sb.toString();
	       this.updateSqlMap.put(key,sql);

	   }
       debug.exit("klmstoreapi", CLASS_NAME, "generateParametersUpdate(tableName, tableNameSuffix, updateParams, filterParams)", sql);

       return sql;
       
    }
}
