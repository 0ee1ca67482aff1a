/*
 * Abstract replication config with one cached instance per implementation class name, built by
 * reflection through its no-argument constructor on the first request. getInstance() asks for
 * ReplicationConfigImpl.
 */
package com.ibm.tklm.common.config;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import com.ibm.tklm.common.exception.KLMException;

/**
 * The replication config. replace and delete answer one of the status values
 * CONFIG_STATUS_SUCCEED, CONFIG_STATUS_FAIL, CONFIG_STATUS_RESTART_APP.
 */
public abstract class ReplicationConfig {

	/**
	 * replace and delete answer one of these codes.
	 */
	public static final int CONFIG_STATUS_SUCCEED = 0;
	public static final int CONFIG_STATUS_FAIL = 1;
	public static final int CONFIG_STATUS_RESTART_APP = 2;

	private static final Map<String, ReplicationConfig> instances = new HashMap<String, ReplicationConfig>();

	public static ReplicationConfig getInstance() throws KLMException {
		return getInstance("com.ibm.tklm.common.config.ReplicationConfigImpl");
	}

	/**
	 * Lookup and creation run under the class lock, so concurrent first calls share one instance.
	 * A class that cannot be loaded, has no usable no-argument constructor or is no
	 * ReplicationConfig ends in CTGKM0953E naming the class. Nothing is cached then, so a later
	 * call tries again.
	 */
	public static synchronized ReplicationConfig getInstance(String className) throws KLMException {
		ReplicationConfig config = instances.get(className);
		if (config == null) {
			try {
				config = (ReplicationConfig) Class.forName(className).getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new KLMException("CTGKM0953E", new Object[] { className }, e);
			}
			instances.put(className, config);
		}
		return config;
	}

	public abstract Object get(String key) throws KLMException;

	public abstract Hashtable get();

	public abstract Enumeration list();

	public abstract void init() throws KLMException;

	public abstract void load(File file) throws KLMException;

	public abstract void reload() throws KLMException;

	public abstract int replace(String key, Object value) throws KLMException;

	public abstract int delete(String key) throws KLMException;

	public abstract void sync() throws KLMException;
}
