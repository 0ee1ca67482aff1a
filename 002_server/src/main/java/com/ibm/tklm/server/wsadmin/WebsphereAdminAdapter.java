/*
 * Pauses and resumes a WebSphere data source and stops and starts a scheduler daemon by calling
 * operations on their JMX MBeans. The constructor gets the admin and config services, creating a
 * local config service when the factory returns none. Each public operation first resolves an
 * ObjectName through a query helper, then invokes a named operation on adminService. JMX failures
 * are traced and rethrown as KLMException.
 */
package com.ibm.tklm.server.wsadmin;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.configservice.ConfigService;
import com.ibm.websphere.management.configservice.ConfigServiceFactory;
import com.ibm.websphere.management.exception.AdminException;

import java.util.Properties;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class WebsphereAdminAdapter {
	
	/**
	 * Every MBean query and operation call goes through this service; it is set once, during
	 * construction.
	 */
	AdminService adminService = null;
	ConfigService configService = null;
	private KMSDebug debug = KMSDebug.getDebug( );
	public final static String CLASS_NAME = WebsphereAdminAdapter.class.getName( );

	public WebsphereAdminAdapter() throws KLMException {
		super();
		initialize();
		return;
	}
	
	/**
	 * Any AdminException from creating the local config service is wrapped in KLMException, so the
	 * constructor fails and no half-set-up adapter is returned.
	 */
	private void initialize() throws KLMException {
	    // get AdminService from the AdminServiceFactory
	    this.adminService = AdminServiceFactory.getAdminService();
	    this.configService = ConfigServiceFactory.getConfigService();

	    if (configService == null) {
	    	// try to set up a local ConfigService
	    	Properties properties = new Properties();
	    	// The "location" property set to "local" asks the factory for a config service in this
	    	// process rather than a remote connection.
	    	properties.setProperty("location", "local");

	    	try {
	    		configService = ConfigServiceFactory.createConfigService(true, properties);
	    	} catch (AdminException e) {
	    		debug.trace("klmstoreapi", CLASS_NAME, "initializeLocal", 
	    				"Error connecting to WAS Admin interface locally: " + e.getMessage());
	    		throw new KLMException(e);
	    	}
	    }
		return;
	}
	
	/**
	 * Lookup failures from findDataSourceObject already arrive as KLMException and pass through
	 * uncaught; only errors from the invoke itself are traced here.
	 */
	public void pauseDataSource(String dataSourceName) throws KLMException {
		try {
			ObjectName actualName = this.findDataSourceObject(dataSourceName);
			
			// A null parameter array and a null signature invoke an operation that takes no
			// arguments.
			adminService.invoke(actualName, "pause", null, null);
			
			debug.trace("klmstoreapi", CLASS_NAME, "pauseDataSource", "Datasource paused");			
		} catch (InstanceNotFoundException e) {
			debug.trace("klmstoreapi", CLASS_NAME, "pauseDataSource","MBean instance not found : " + e.getMessage());
			throw new KLMException(e);
		} catch (MBeanException e) {
			debug.trace("klmstoreapi", CLASS_NAME, "pauseDataSource","MBean invocation error:" + e.getMessage());
			throw new KLMException(e);
		} catch (ReflectionException e) {
			debug.trace("klmstoreapi", CLASS_NAME, "pauseDataSource","MBean reflection error : " + e.getMessage());
			throw new KLMException(e);
		}
		return;
	}


	/**
	 * Works like pauseDataSource, except that it invokes the "resume" operation on the same
	 * resolved MBean.
	 */
	public void resumeDataSource(String dataSourceName) throws KLMException {
		try {
			ObjectName actualName = findDataSourceObject(dataSourceName);
			adminService.invoke(actualName, "resume", null, null);
			debug.trace("klmstoreapi", CLASS_NAME, "resumeDataSource", "Datasource resumed");			
		} catch (InstanceNotFoundException e) {
			debug.trace("klmstoreapi", CLASS_NAME, "resumeDataSource","MBean instance not found : " + e.getMessage());
			throw new KLMException(e);
		} catch (MBeanException e) {
			debug.trace("klmstoreapi", CLASS_NAME, "resumeDataSource","MBean invocation error:" + e.getMessage());
			throw new KLMException(e);
		} catch (ReflectionException e) {
			debug.trace("klmstoreapi", CLASS_NAME, "resumeDataSource","MBean reflection error : " + e.getMessage());
			throw new KLMException(e);
		}
		return;		
	}
	
	/**
	 * The MBean is chosen by its "scheduler" key property, not by its "name" key.
	 */
	public void stopScheduler(String schedulerName) throws KLMException {
		try {
			ObjectName actualName = findSchedulerObject(schedulerName);
			adminService.invoke(actualName, "stopDaemon", null, null);
			debug.trace("klmstoreapi", CLASS_NAME, "stopScheduler", 
					"Scheduler Daemon " + schedulerName + " stopped");			
		} catch (InstanceNotFoundException e) {
			debug.trace("klmstoreapi", CLASS_NAME, "stopScheduler","MBean instance not found : " + e.getMessage());
			throw new KLMException(e);
		} catch (MBeanException e) {
			debug.trace("klmstoreapi", CLASS_NAME, "stopScheduler","MBean invocation error:" + e.getMessage());
			throw new KLMException(e);
		} catch (ReflectionException e) {
			debug.trace("klmstoreapi", CLASS_NAME, "stopScheduler","MBean reflection error : " + e.getMessage());
			throw new KLMException(e);
		}			
		return;
	}

	public void startScheduler(String schedulerName) throws KLMException {
		try {
			ObjectName actualName = findSchedulerObject(schedulerName);
			// The signature must list the parameter types in the same order as parms, or the
			// server cannot match the operation.
			String[] sig = {"java.lang.Integer"};
			Object[] parms = {new Integer(1000)};
			adminService.invoke(actualName, "startDaemon",parms , sig);
			debug.trace("klmstoreapi", CLASS_NAME, "startScheduler", 
					"Scheduler Daemon " + schedulerName + " started");			
		} catch (InstanceNotFoundException e) {
			debug.trace("klmstoreapi", CLASS_NAME, "startScheduler","MBean instance not found : " + e.getMessage());
			throw new KLMException(e);
		} catch (MBeanException e) {
			debug.trace("klmstoreapi", CLASS_NAME, "startScheduler","MBean invocation error:" + e.getMessage());
			throw new KLMException(e);
		} catch (ReflectionException e) {
			debug.trace("klmstoreapi", CLASS_NAME, "startScheduler","MBean reflection error : " + e.getMessage());
			throw new KLMException(e);
		}			
		return;		
	}
	
	/**
	 * Only the first match is used, so if several MBeans share the name, the one chosen depends on
	 * the order queryNames returns. A null or empty result is reported as KLMException wrapping
	 * InstanceNotFoundException.
	 */
	private ObjectName findDataSourceObject(String dataSourceName) throws KLMException  {
		ObjectName actualName = null;
		ObjectName[] names = queryMBean("DataSource",dataSourceName);
		if ((names != null) && (names.length > 0)) {
			actualName = names[0];
		}
		if (actualName == null) {
			throw new KLMException(new InstanceNotFoundException("DataSource " + dataSourceName));
		}
		return actualName;
	}
	
	private ObjectName findSchedulerObject(String schedulerName) throws KLMException {
		ObjectName   mBeanName = null;
	    
		// query all schedulers, then pick the one whose "scheduler" key matches
		ObjectName[] schedulers = queryMBean("WASScheduler",null);
		if ((schedulers != null) && (schedulers.length > 0)) {
			for (ObjectName scheduler:schedulers) {
				String name = scheduler.getKeyProperty("scheduler");
				// The match is exact and case-sensitive, and the first scheduler that matches is
				// returned.
				if (name.equals(schedulerName)) {
					return scheduler;
				}
			}
		}
	    throw new KLMException(new InstanceNotFoundException("WASScheduler " + schedulerName));
	}

	/**
	 * Builds a wildcard-domain pattern from the optional keys. For example, type "DataSource" and
	 * name "ds1" give "*:type=DataSource,name=ds1,*", while type "WASScheduler" with a null name
	 * gives "*:type=WASScheduler,*".
	 */
	private ObjectName[] queryMBean(String type, String name) throws KLMException {

		String query = "*:";

		if ( type != null ) {
			query = query + "type=" + type;
		}

		if ( name != null ) {
			query = query + ",name=" + name;
		}

		// The trailing ",*" makes this a property-list pattern, so MBeans that carry extra keys
		// beyond type and name still match.
		query = query + ",*";

		debug.trace("klmstoreapi", CLASS_NAME, "queryMBean",
				"queryMBean: " + query);

		ObjectName objectPattern;
		try {
			// A name holding characters that are not allowed in a key value makes the pattern
			// malformed, and that surfaces to the caller as KLMException.
			objectPattern = new ObjectName( query );
		} catch (MalformedObjectNameException e) {
			debug.trace("klmstoreapi", CLASS_NAME, "queryMBean",
					"Malformed Object Name: type=" + type + ", name=" + name + " : " + e.toString());
			throw new KLMException(e);
		}
		// A null query expression means no filtering beyond the pattern. An empty result set
		// becomes a zero-length array, which both callers treat as not found.
		Object[] objects = adminService.queryNames(objectPattern, null).toArray();
		ObjectName[] actualNames = new ObjectName[objects.length];
		for (int i = 0; i < objects.length; i++) {
			actualNames[i] = (ObjectName) objects[i];
		}
		return actualNames;

	}

}
