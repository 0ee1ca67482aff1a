/*
 * Stand-in for the host's configuration object name helper: configuration objects are named
 * config:type=<type>[,name=<quoted name>].
 */
package com.ibm.websphere.management.configservice;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class ConfigServiceHelper {

	public static ObjectName createObjectName(ObjectName scope, String type) {
		try {
			return new ObjectName("config:type=" + type);
		} catch (MalformedObjectNameException e) {
			throw new IllegalArgumentException(type, e);
		}
	}

	public static String getConfigDataType(ObjectName name) {
		return name.getKeyProperty("type");
	}
}
