/*
 * Holds the main configuration as Properties in memory, loaded from one file path and written back
 * to it on demand. init, init(path) and reload all lead to load(File), which opens the file and
 * hands its stream to load(InputStream). add, replace and delete change only memory, and nothing
 * reaches disk until write or sync runs.
 */
package com.ibm.tklm.common.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.TKLMUtil;

/**
 * The main config file, a properties file under the root's config folder (TKLMUtil.getConfigFile()),
 * or the file init(path) names. Changes stay in memory until sync() writes them.
 */
public class ConfigImpl extends Config {

	private final Properties properties = new Properties();
	private String path;

	public ConfigImpl() {
		this(TKLMUtil.getConfigFile());
	}

	/**
	 * Package-private so ReplicationConfigImpl can point an instance at the replication file
	 * instead of the main one.
	 */
	ConfigImpl(String path) {
		this.path = path;
	}

	public synchronized Object get(String key) {
		return properties.getProperty(key);
	}

	public void init() throws KLMException {
		reload();
	}

	public void init(String path) throws KLMException {
		this.path = path;
		reload();
	}

	public void reload() throws KLMException {
		load(new File(path));
	}

	public void load(File file) throws KLMException {
		try (InputStream in = new FileInputStream(file)) {
			load(in);
		} catch (IOException e) {
			throw new KLMException("CTGKM0602E", new Object[] { file.getPath() }, e);
		}
	}

	public synchronized void load(InputStream inStream) throws KLMException {
		// Parsing into a fresh Properties first means a read failure leaves the current entries
		// untouched; only a full parse clears and replaces them.
		Properties loaded = new Properties();
		try {
			loaded.load(inStream);
		} catch (IOException e) {
			throw new KLMException("CTGKM0602E", new Object[] { path }, e);
		}
		properties.clear();
		properties.putAll(loaded);
	}

	public synchronized Hashtable get() {
		// A copy, so callers can iterate or change it without touching the live entries.
		return new Hashtable(properties);
	}

	public Enumeration list() {
		return properties.keys();
	}

	public void add(String key, Object value) {
		replace(key, value);
	}

	public void replace(String key, Object value) {
		// Stores value.toString(), so get always hands back a String; a null value throws
		// NullPointerException here.
		properties.setProperty(key, value.toString());
	}

	public void delete(String key) {
		properties.remove(key);
	}

	public void sync() throws KLMException {
		write();
	}

	public synchronized void write() throws KLMException {
		File file = new File(path);
		// Creates missing parent folders, then store rewrites the whole file from the current
		// entries.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		} catch (IOException e) {
			throw new KLMException("CTGKM0601E", new Object[] { path }, e);
		}
	}
}
