package com.ibm.tklm.common.config;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import com.ibm.tklm.common.exception.KLMException;

/**
 * A configuration held as properties. getInstance(className) gives the one instance of the named
 * implementation; getInstance() gives that of ConfigImpl, the main config file.
 */
public abstract class Config {

	private static final Map<String, Config> instances = new HashMap<String, Config>();

	public static Config getInstance() throws KLMException {
		return getInstance("com.ibm.tklm.common.config.ConfigImpl");
	}

	public static synchronized Config getInstance(String className) throws KLMException {
		Config config = instances.get(className);
		if (config == null) {
			try {
				config = (Config) Class.forName(className).getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new KLMException("CTGKM0953E", new Object[] { className }, e);
			}
			instances.put(className, config);
		}
		return config;
	}

	/** Version and build of the program, as backups record it. */
	public static String getProductVersion() {
		return "2.5.0.1 201402040817";
	}

	public abstract void add(String key, Object value) throws KLMException;

	public abstract void delete(String key) throws KLMException;

	public abstract Object get(String key) throws KLMException;

	/** The names of the entries. */
	public abstract Enumeration list();

	public abstract void reload() throws KLMException;

	public abstract void replace(String key, Object value) throws KLMException;

	public abstract void init() throws KLMException;

	public abstract void init(String path) throws KLMException;

	public abstract void load(InputStream inStream) throws KLMException;

	public abstract void write() throws KLMException;
}
