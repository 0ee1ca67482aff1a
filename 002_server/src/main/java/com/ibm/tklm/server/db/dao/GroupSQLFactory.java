/*
 * Builds the key-group notification search SQL from a template in datastore.properties, filling in
 * a group id and a device-type condition from DeviceTypeSQLFactory. getSQL reads the properties
 * file once, and the template it returns is cached in searchSqlMap so later calls skip the lookup.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.util.TKLMUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class GroupSQLFactory {
    
    private static final String CLASS_NAME = GroupSQLFactory.class.getName();
    
    private static final String COUNT_SEARCH_KEYGROUPS_NOTIFY = "group.keygroups.notify";
    
    private static final String DATASTORE_PROP_FILE_NAME = "datastore.properties";
    
    private final KMSDebug debug = KMSDebug.getDebug();
    
    private static GroupSQLFactory factory = null;

    /**
     * Loaded on the first getSQL call and kept for the life of the singleton.
     */
    Properties datastoreProperties = null;

    /**
     * Cache from template name to SQL text; wrapped as a synchronized map so concurrent get and
     * put calls on it are serialized.
     */
    private Map<String, String> searchSqlMap = null;

    private GroupSQLFactory() {
      searchSqlMap = Collections.synchronizedMap(new HashMap<String, String>());
    }

    public static synchronized GroupSQLFactory getInstance() {
      if (factory == null) {
        factory = new GroupSQLFactory();
      }
      return factory;
    }
  
    
    /**
     * Fills template placeholder {0} with the id and {1} with the device-type filter on
     * DEVICE_TYPE_ID. Passing String.valueOf(id) rather than the int keeps MessageFormat from
     * applying locale number grouping, so 12345 stays 12345 instead of 12,345.
     */
    public String generateSearchKeyGroups(int id, int [] deviceType) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, 
            "generateSearchKeyGroups", new Object[] {id, deviceType});

        String condition = null;
        // use the cached search sql if present
        String sqlCmd = searchSqlMap.get(COUNT_SEARCH_KEYGROUPS_NOTIFY);
        if (sqlCmd == null) {
          try {
            sqlCmd = getSQL(COUNT_SEARCH_KEYGROUPS_NOTIFY);
          } catch (Exception e) {
            throw new TklmDataStoreException(e);
          }
          searchSqlMap.put(COUNT_SEARCH_KEYGROUPS_NOTIFY, sqlCmd);
        }
        
        condition = DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(deviceType, null, "DEVICE_TYPE_ID");
        
        Object[] args = new Object[2];
        args[0] = String.valueOf(id);
        args[1]=condition;
        String formattedSql = MessageFormat.format(sqlCmd, args);
        debug.trace("klmstoreapi", CLASS_NAME,
            "generateSearchKeyGroups", formattedSql);

        debug.exit("klmstoreapi", CLASS_NAME,
            "generateSearchKeyGroups", sqlCmd);

        return formattedSql;
    }
    
    /**
     * Synchronized so two first calls cannot both load the file; the path is the configured
     * location plus config/datastore.properties, and an unknown name returns null.
     */
    private synchronized String getSQL(String name) throws Exception {

        if (datastoreProperties == null) {
            String configHome = TKLMUtil.getConfigLocation();            
            String filePath = configHome + File.separator + "config" + File.separator
                + DATASTORE_PROP_FILE_NAME;
             InputStream fileInput = new FileInputStream(filePath);
            datastoreProperties = new Properties();
            datastoreProperties.load(fileInput);
            fileInput.close();
        }
        return datastoreProperties.getProperty(name);
    }
}
