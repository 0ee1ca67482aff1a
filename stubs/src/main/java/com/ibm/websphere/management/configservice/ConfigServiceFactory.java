/*
 * Stand-in for the host's configuration service factory: one ConfigService, local.
 */
package com.ibm.websphere.management.configservice;

import com.ibm.websphere.management.exception.AdminException;

import java.util.Properties;

public class ConfigServiceFactory {

	private static final ConfigService configService = new ConfigService();

	public static ConfigService getConfigService() {
		return configService;
	}

	/**
	 * Both arguments are ignored here, unlike the library class, which uses them to choose the
	 * kind of service.
	 */
	public static ConfigService createConfigService(boolean local, Properties properties) throws AdminException {
		return configService;
	}
}
