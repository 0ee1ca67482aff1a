/*
 * Produces member-count SQL for a group by filling templates read from config/datastore.properties
 * under the configured location. The properties file is loaded once, on the first template lookup,
 * and each template is then cached by key, so later calls skip the file. Callers get the template
 * with the group id, and for the used-key count also the last active member, substituted through
 * MessageFormat.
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

public class GroupMemberSQLFactory
{
    
    private static final String CLASS_NAME = GroupMemberSQLFactory.class.getName();
    private static final String COUNT_GROUP_MEMBERS = "groupmembers.count.keycount";
    private static final String COUNT_USEDKEYS = "groupmembers.count.usedkeycount";
    private static final String DATASTORE_PROP_FILE_NAME = "datastore.properties";

    private final KMSDebug debug = KMSDebug.getDebug();
    private static GroupMemberSQLFactory factory = null;

    /**
     * Loaded by getSQL on its first call, under that method's lock, and kept for the life of the
     * instance.
     */
    Properties datastoreProperties = null;

    // SQL templates already read from the properties file, by key
    private Map<String, String> searchSqlMap = null;
    
    private GroupMemberSQLFactory()
    {
        // A synchronized map, so concurrent callers can read and fill the cache without extra
        // locking.
        searchSqlMap = Collections.synchronizedMap(new HashMap<String, String>());
    }

    public static synchronized GroupMemberSQLFactory getInstance()
    {
        if (factory == null){
            factory = new GroupMemberSQLFactory();
        }
        return factory;
    }

        
    public String generateGroupMemberCountSQL(String groupId) throws TklmDataStoreException{
        debug.entry("klmstoreapi", CLASS_NAME, "generateGroupMemberCountSQL(String groupId)", new Object[] {groupId} );
        String sql = null;
        sql = searchSqlMap.get(COUNT_GROUP_MEMBERS);
        if(sql  == null){
            try{
                // Any failure reading the file is wrapped in TklmDataStoreException; once read,
                // the template is cached so the file is not consulted again for this key.
                sql = getSQL(COUNT_GROUP_MEMBERS);
            }catch (Exception e) {
            	throw new TklmDataStoreException(e);
            }
            searchSqlMap.put(COUNT_GROUP_MEMBERS, sql);
        }
        // MessageFormat replaces {0} with the group id; single quotes in the template are escape
        // characters to MessageFormat, so literal quotes must be doubled in the property value.
        String newSql = MessageFormat.format(sql, groupId);
        debug.trace("klmstoreapi", CLASS_NAME, "generateGroupMemberCountSQL(String groupId)", newSql);
        debug.exit("klmstoreapi", CLASS_NAME, "generateGroupMemberCountSQL(String groupId)", sql );
        return newSql;
        
    }
    
    public String generateUsedKeyCountInGroupSQL(String groupId, String lastActive) throws TklmDataStoreException{
        debug.entry("klmstoreapi", CLASS_NAME, "generateUSedKeyCountInGroupSQL(String groupId, String lastActive)", new Object[] {groupId, lastActive} );
        String sql = null;
        sql = searchSqlMap.get(COUNT_USEDKEYS);
        if(sql  == null){
            try{
                sql = getSQL(COUNT_USEDKEYS);
            }catch (Exception e) {
            	throw new TklmDataStoreException(e);
            }
            searchSqlMap.put(COUNT_USEDKEYS, sql);
        }
        // The group id fills both {0} and {1} and lastActive fills {2}, so a template may refer to
        // the group twice.
        String newSql = MessageFormat.format(sql, groupId, groupId, lastActive);
        debug.trace("klmstoreapi", CLASS_NAME, "generateUSedKeyCountInGroupSQL(String groupId, String lastActive)", newSql);
        debug.exit("klmstoreapi", CLASS_NAME, "generateUSedKeyCountInGroupSQL(String groupId, String lastActive)", sql );
        return newSql;
        
    }
    
    private synchronized String getSQL(String functionName) throws Exception{
        String sqlString = null;
        // Path is the config location, then "config", then datastore.properties; the stream is
        // closed only after load returns.
        if (datastoreProperties == null){
            String dirName = TKLMUtil.getConfigLocation();
            String filename  = dirName + File.separator + "config" + File.separator + DATASTORE_PROP_FILE_NAME;
            InputStream in = new FileInputStream(filename);
            datastoreProperties = new Properties();
            datastoreProperties.load(in);
            in.close();
        }
        sqlString = datastoreProperties.getProperty(functionName);
        return sqlString;
    }

}
