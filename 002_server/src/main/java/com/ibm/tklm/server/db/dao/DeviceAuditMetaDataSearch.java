/*
 * Reads device audit records from the KMT_DEVAUDIT table and turns each row into a KLMDeviceAudit
 * through processRow. Records can be fetched by UUID through the Search helper, by a template
 * whose WHERE text comes from DeviceAuditSQLFactory, or as the latest-key query for a device
 * serial number, also built by that factory. Each query runs on a plain JDBC Statement, closes
 * that statement in a finally block, and passes SQLExceptions to Utils.defaultSqlExceptionHandler.
 * One lazily created instance is shared through getInstance.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDeviceAudit;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

class DeviceAuditMetaDataSearch {
    private final static String CLASS_NAME = DeviceAuditMetaDataSearch.class.getName();
    private static KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Created on the first getInstance call and reused after that; the class keeps no per-call
	 * state in instance fields, so one object serves every caller.
	 */
	private static DeviceAuditMetaDataSearch theInstance = null;
	
	/**
	 * Private constructor
	 */
	private DeviceAuditMetaDataSearch() {
	}
	
	/**
	 * Return a single instance of this class.
	 */
	public static DeviceAuditMetaDataSearch getInstance() {
		if (theInstance == null)
			theInstance = new DeviceAuditMetaDataSearch();
		return theInstance; 
	}
	
    /**
     * Returns the record whose UUID column equals uuid, or null when no row matches; only the
     * first matching row is converted.
     */
    public KLMDeviceAudit lookup(String uuid) throws TklmDataStoreException {
    	final String methodName = "lookup (String)";
    	debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{uuid});
        
        // Search.lookup supplies an open result set, and this method must close both that result
        // set and its statement, which the finally block does.
        ResultSet rs = new Search().lookup("KMT_DEVAUDIT", "", "UUID", uuid);
        
        
        KLMDeviceAudit deviceAudit = null;
        try {
            if (rs.next()) {
            	deviceAudit = processRow(rs);
            } else {
            	debug.exit("klmstoreapi", CLASS_NAME, methodName, "DeviceAudit=" + null);
                // The finally block still runs after this return, so the statement is closed on
                // the no-match path too.
                return null;
            }
        } catch (SQLException e) {
			// If the handler returns instead of throwing, deviceAudit is still null and the method
			// returns null.
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, e);
		} finally {
			try {
	            if(rs!=null) {
	                // The statement is reached through the result set because this method never
	                // holds a reference to the Statement that Search created.
	                rs.getStatement().close();
	                rs.close();
	                rs = null;
	            }
			} catch(SQLException e) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, e);
			}
		}
        
        debug.exit("klmstoreapi", CLASS_NAME, methodName, (deviceAudit==null?null:deviceAudit.toString()));
        return deviceAudit;
    }
    /**
     * Searches the device audit records matching the given template, ordered by time stamp.
     * 
     * @param deviceAuditTemplate
     *            the template whose set attributes restrict the search
     * @param maxRows
     *            the maximum number of rows to return; zero or less means no limit
     * @return the matching device audit records
     */
    public Collection<KLMDeviceAudit> searchByTemplate(KLMDeviceAudit deviceAuditTemplate, int maxRows) throws TklmDataStoreException {
    	final String methodName = "searchByTemplate (klmDeviceAudit)";
    	debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{deviceAuditTemplate});
        
    	Collection<KLMDeviceAudit> deviceAudit = new ArrayList<KLMDeviceAudit>();
    	String fetch_cmd = "";
    	// A positive limit is appended after ORDER BY, for example maxRows 10 gives " FETCH FIRST
    	// 10 ROWS ONLY "; zero or a negative value leaves the query unbounded.
    	if (maxRows>0) {
    		fetch_cmd = " FETCH FIRST " + maxRows+" ROWS ONLY ";
    	}
    	ResultSet rs = null;
    	Statement select = null;
    	try {
    		String selectCmd = DeviceAuditSQLFactory.getInstance().generateSearchByTemplateSQL(deviceAuditTemplate);
    		// An empty string from the factory means the template set no searchable attribute, so
    		// every row is selected.
    		if (selectCmd.equals("")) {
    			selectCmd = "SELECT * FROM KMT_DEVAUDIT ORDER BY TIME_STAMP"+fetch_cmd;
    		} else {
    			// The alias T1 is required because every condition the factory builds refers to
    			// columns as T1.<column>.
    			selectCmd = "SELECT * FROM KMT_DEVAUDIT T1 WHERE " + selectCmd+" ORDER BY "+"TIME_STAMP"+fetch_cmd;
    		}    		
            select = Utils.createStatement();
            debug.trace("klmstoreapi", CLASS_NAME, methodName, "selectCmd=" + selectCmd);
            rs = select.executeQuery(selectCmd);
            // Returning here still runs the finally block, which closes select through the else
            // branch.
            if (rs==null)
            	return deviceAudit;       
            while(rs.next()) {
            	deviceAudit.add(processRow(rs));
            }
        } catch (SQLException e) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, e);
		} finally {
			try {
		        if(rs!=null) {
		            rs.getStatement().close();
		            rs.close();
		            rs = null;
		        } else if (select != null) {
		            select.close();
		        }
			} catch(SQLException e) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, e);
			}
		}
    	for (KLMDeviceAudit srv : deviceAudit) {
        	debug.trace("klmstoreapi", CLASS_NAME, methodName, "="+srv.toString());
    	}
    	int devicesFound = (deviceAudit==null)?0:deviceAudit.size();
    	debug.exit("klmstoreapi", CLASS_NAME, methodName, "device audits matched=" + devicesFound);
        return deviceAudit;
    }
    
    /**
     * Returns the device audit records holding the latest key used by a device.
     * 
     * @param serialNumber
     *            the device serial number
     * @return the matching device audit records
     */
    public Collection<KLMDeviceAudit> getLatestKeyForDevice(String serialNumber) throws TklmDataStoreException {
    	final String methodName = "getLatestKeyForDevice(String deviceSerialNumber)";
    	
    	Collection<KLMDeviceAudit> deviceAudit = new ArrayList<KLMDeviceAudit>();

    	ResultSet rs = null;
    	// The factory substitutes its argument into the SQL as it is, so the serial number is
    	// escaped and wrapped in quotes here; for example A'1 becomes 'A''1'.
    	String selectCmd = DeviceAuditSQLFactory.getInstance().generateLastestKeyForDeviceSQL("'"+DeviceAuditSQLFactory.escapeSqlLiteral(serialNumber)+"'");
    	debug.trace("klmstoreapi", CLASS_NAME, methodName, "sqlCmd=" + selectCmd);
    	
    	Statement select = null;
        try {
	        select = Utils.createStatement();
	    	rs = select.executeQuery(selectCmd);
	    	
        } catch (SQLException e) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, e);
			// Only the statement is closed here because rs was never assigned when executeQuery
			// fails.
			if (select != null) {
				try {
					select.close();
				} catch (SQLException e2) {
					Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, e2);
				}
			}
		}
		
    	try {
            // Every row returned by the configured query is converted; the result can hold several
            // records and keeps the order the query returns.
            while(rs.next()) {
            	deviceAudit.add(processRow(rs));
            }
        } catch (SQLException e) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, e);
		} finally {
			try {
		        if(rs!=null) {
		            rs.getStatement().close();
		            rs.close();
		            rs = null;
		        }
			} catch(SQLException e) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, e);
			}
		}
    	int devicesFound = (deviceAudit==null)?0:deviceAudit.size();
    	debug.exit("klmstoreapi", CLASS_NAME, methodName, "device audits matched=" + devicesFound);
        return deviceAudit;
    }
    
    /**
     * Maps one result set row onto a new KLMDeviceAudit by column name, reading the row the cursor
     * currently points at; callers must have called next() first. The column names must match
     * those in KMT_DEVAUDIT.
     */
    private KLMDeviceAudit processRow (final ResultSet rs) throws SQLException {
    	final String methodName = "processRow(ResultSet)";
    	debug.entry("klmstoreapi", CLASS_NAME, methodName);
       	KLMDeviceAudit deviceAudit = new KLMDeviceAudit();
    	deviceAudit.setUuid(rs.getString("UUID"));
    	deviceAudit.setWwn(rs.getString("WWN"));
    	deviceAudit.setSerialNumber(rs.getString("SERIALNO"));
    	deviceAudit.setVolumeSerialNumber(rs.getString("VOLSERIALNO"));
    	deviceAudit.setKeyAlias1(rs.getString("KEYALIAS1"));
    	deviceAudit.setKeyAlias2(rs.getString("KEYALIAS2"));
    	// getTimestamp returns null for an SQL NULL, so the record's time stamp can be null.
    	deviceAudit.setTimeStamp(rs.getTimestamp("TIME_STAMP"));
    	deviceAudit.setDki(rs.getString("DKI"));
    	deviceAudit.setAttributes(rs.getString("EXTATTR"));
    	deviceAudit.setDeviceTypeName(rs.getString("DEVICE_TYPE_NAME"));
    	
    	debug.exit("klmstoreapi", CLASS_NAME, methodName, (deviceAudit==null?null:deviceAudit.toString()));
    	return deviceAudit;
    }
    


	/**
	 * Builds a column-name-to-value map from the non-null attributes of obj, using the same column
	 * names that processRow reads. A UUID replaces all other criteria; EXTATTR is never added.
	 */
	private NamedParameters getNamedParametersMap(KLMDeviceAudit obj) {
    	final String methodName = "getNamedParametersMap(KLMDeviceAudit)";
    	debug.entry("klmstoreapi", CLASS_NAME, methodName);
		NamedParameters params = new NamedParameters();

		//If an UUID is provided, the other attributes are ignored as if the uuid is provided it 
		//would be used as primary key in the search.
		if (obj.getUuid() != null) {
	    	debug.trace("klmstoreapi", CLASS_NAME, methodName, "UUID=" + obj.getUuid());
			params.addParam("UUID", obj.getUuid());
	    	debug.exit("klmstoreapi", CLASS_NAME, methodName, "UUID specified-Other parameters will not be used.");
			return params;
		}
		
		if (obj.getSerialNumber() != null) {
	    	debug.trace("klmstoreapi", CLASS_NAME, methodName, "serialno=" + obj.getSerialNumber());
			params.addParam("SERIALNO", obj.getSerialNumber());
		}
		if (obj.getVolumeSerialNumber() != null) {
	    	debug.trace("klmstoreapi", CLASS_NAME, methodName, "volserialno=" + obj.getVolumeSerialNumber());
			params.addParam("VOLSERIALNO", obj.getVolumeSerialNumber());
		}
		if (obj.getWwn() != null) {
	    	debug.trace("klmstoreapi", CLASS_NAME, methodName, "wwn=" + obj.getWwn());
			params.addParam("WWN", obj.getWwn());
		}
		if (obj.getKeyAlias1() != null) {
	    	debug.trace("klmstoreapi", CLASS_NAME, methodName, "keyAlias1=" + obj.getKeyAlias1());
			params.addParam("KEYALIAS1", obj.getKeyAlias1());
		}
		if (obj.getKeyAlias2() != null) {
	    	debug.trace("klmstoreapi", CLASS_NAME, methodName, "keyAlias2=" + obj.getKeyAlias2());
			params.addParam("KEYALIAS2", obj.getKeyAlias2());
		}
		if (obj.getTimeStamp() != null) {
			// The value is copied into a java.sql.Timestamp so that it binds as an SQL timestamp.
			Timestamp ts = new Timestamp(obj.getTimeStamp().getTime());
	    	debug.trace("klmstoreapi", CLASS_NAME, methodName, "Time_Stamp=" + ts);
			params.addParam("TIME_STAMP", ts);
		}
		if (obj.getDki() != null) {
	    	debug.trace("klmstoreapi", CLASS_NAME, methodName, "dki=" + obj.getDki());
			params.addParam("DKI", obj.getDki());
		}
		String deviceTypeName = obj.getDeviceTypeName();
		if (deviceTypeName!=null) {
	    	debug.trace("klmstoreapi", CLASS_NAME, methodName, "deviceTypeName=" + deviceTypeName);
			params.addParam("DEVICE_TYPE_NAME", deviceTypeName);
		}
    	debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return params;
	}

}
