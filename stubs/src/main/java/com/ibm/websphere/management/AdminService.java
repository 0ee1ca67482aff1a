/*
 * Stand-in for the host's admin service: hands on to the platform MBeanServer, where the start registers
 * the scheduler daemon and data source MBeans (registerMBean).
 */
package com.ibm.websphere.management;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

public class AdminService {

	private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

	public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature) throws InstanceNotFoundException, MBeanException,
			ReflectionException {
		return server.invoke(name, operationName, params, signature);
	}

	public Set queryNames(ObjectName name, QueryExp query) {
		return server.queryNames(name, query);
	}

	/**
	 * Registers a standard MBean under the name, replacing one registered there before.
	 */
	public void registerMBean(Object mbean, String name) {
		try {
			ObjectName objectName = new ObjectName(name);
			if (server.isRegistered(objectName)) {
				server.unregisterMBean(objectName);
			}
			server.registerMBean(mbean, objectName);
		} catch (JMException e) {
			throw new IllegalStateException(name, e);
		}
	}
}
