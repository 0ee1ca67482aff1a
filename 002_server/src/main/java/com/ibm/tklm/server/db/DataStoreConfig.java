/*
 * Keeps database settings read from config/datastore.properties under the TKLM root in one shared,
 * lazily created instance. getInstance calls init on every call, and init rereads the file only
 * when more than 300000 ms (five minutes) have passed since the last successful load. Reads go to
 * the in-memory Properties. replace changes only that in-memory copy until write stores it back to
 * the same file. Most of the other inherited Config operations throw
 * UnsupportedOperationException.
 */
package com.ibm.tklm.server.db;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.util.TKLMUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class DataStoreConfig extends Config {

	private static DataStoreConfig theInstance = null;
	/**
	 * Time in milliseconds of the last successful reload. Starting at 0 means the first init
	 * always reloads, because the current time minus 0 is far above the interval.
	 */
	private long lastUsed = 0;
	private static final long REFRESH_INTERVAL = 300000; //refresh every 5 minutes
	
	private static final String DATASTORE_CONFIG_FILE = "config" + File.separator + "datastore.properties";
	/**
	 * Resolves to TKLM_ROOT followed by config and datastore.properties, joined with the platform
	 * separator. Both load and the no-argument write use this path.
	 */
	String configFile = TKLMUtil.TKLM_ROOT + File.separator + DATASTORE_CONFIG_FILE;
	private Properties properties = null;
	
	//Property names used for performing a database backup-restore operations.
	public static final String PROPERTY_NAME_BACKUP_COMMAND = "tklm.backup.db2.command";
	public static final String PROPERTY_NAME_BACKUP_PATH = "tklm.backup.db2.dir";
	
	private DataStoreConfig() {
		super();
		// The Properties object is created before any load, so load always has a non-null object
		// to synchronize on.
		properties = new Properties();
	}
	
	public static synchronized DataStoreConfig getInstance() throws TklmDataStoreException {
		if(theInstance == null) {
			theInstance = new DataStoreConfig();
		}
		// Called on every request, not only on creation, so any caller asking for the instance may
		// trigger a refresh once the interval has passed.
		theInstance.init();
		return theInstance;
	}
	
	public void reload() throws TklmDataStoreException {
		load();
	}
	
	/**
	 * The stream is opened before clear, so a missing file leaves the previous values in place. An
	 * IOException during properties.load can leave the table cleared or partly filled. Failures
	 * are printed to stdout and wrapped in TklmDataStoreException, and errors on close are
	 * ignored.
	 */
	private synchronized void load() throws TklmDataStoreException {
		synchronized (properties) {
			FileInputStream in = null;
			
			try {
				in = new FileInputStream(this.configFile);
				properties.clear();
				properties.load(in);

			} catch (FileNotFoundException fnf) {
				System.out.println("Config.load, NotFound: " + fnf.getMessage());
				throw new TklmDataStoreException(fnf);
			} catch (IOException ioe) {
				System.out.println("Config.load, IO: " + ioe.getMessage());
				throw new TklmDataStoreException(ioe);
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException ioe) { }
			}
		}
	}
	
	public void add(String key, Object value) throws KLMException {
		throw new UnsupportedOperationException();
	}
	
	public void delete(String key) throws KLMException {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Returns null when the key is absent.
	 */
	public Object get(String key) throws TklmDataStoreException {
		return properties.get(key);
	}
	
	/**
	 * Returns a copy, so later reloads or replace calls do not change a table already handed out.
	 */
	public Hashtable get() {
		return new Hashtable(properties);
	}
	
	public synchronized void init() throws TklmDataStoreException {
		long now = new Date().getTime();
		// If reload throws, lastUsed is not updated, so the next call tries the file again instead
		// of waiting another five minutes.
		if((now - lastUsed) > REFRESH_INTERVAL) {
			reload();
			lastUsed = now;
		}
	}
	
	public void init(String tag) throws KLMException {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Enumerates values only; keys are not returned.
	 */
	public Enumeration list() {
		return properties.elements();
	}
	
	public void load(File file) throws KLMException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void load(InputStream inStream) throws KLMException {
		throw new UnsupportedOperationException();
	}
	
	public void merge(File file) throws KLMException {
		throw new UnsupportedOperationException();		
	}
	
	public void merge(InputStream inStream) throws KLMException {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * The value is cast to String, so a non-String value throws ClassCastException. The change is
	 * lost at the next timed reload unless write is called first, because load clears the table.
	 */
	public void replace(String key, Object value) throws KLMException {
		properties.setProperty(key, (String) value);
	}
	
	public void shutdown() throws KLMException {
		throw new UnsupportedOperationException();
	}
	
	public void sync() throws KLMException {
		throw new UnsupportedOperationException();
	}

	public void sync(Hashtable hashtable) throws KLMException {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Overwrites the named file with every current property. Open and store failures are printed
	 * and rethrown as KLMException, while flush or close failures are only printed.
	 */
	public void write(String filename) throws KLMException {
		File file = new File(filename);	
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			properties.store(out, null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new KLMException(e);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw new KLMException(ioe);
		}finally {
			if(out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}

	@Override
	public void write() throws KLMException {
		write(configFile);
		
	}

	

}
