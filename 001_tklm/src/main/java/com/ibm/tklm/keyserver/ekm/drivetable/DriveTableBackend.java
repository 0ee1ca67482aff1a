/*
 * Defines a pluggable store of drive table entries. Each concrete method below only forwards to
 * one abstract operation and returns its result unchanged. A subclass therefore implements the
 * abstract set, and callers may use either name; for example merge reaches importAll and shutdown
 * reaches flush. Exceptions from the subclass pass through untouched.
 */
package com.ibm.tklm.keyserver.ekm.drivetable;

import java.util.Enumeration;
import java.util.Map;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.exception.KLMException;

/**
 * The store behind DriveTable, loaded by class name: DriveTable's calls on the left, the store's
 * own operations on the right.
 */
public abstract class DriveTableBackend {

	public abstract void initialize(Config config, Audit audit) throws KLMException;

	public abstract DriveTableEntry createEntry(byte[] wwName, byte[] serialNum, Map attributes) throws KLMException;

	public abstract DriveTableEntry parseEntry(byte[] data) throws KLMException;

	public abstract void updateEntry(byte[] wwName, byte[] serialNum, Map attributes) throws KLMException;

	public abstract DriveTableEntry getEntry(byte[] serialNum, Map attributes) throws KLMException;

	public abstract void addEntry(DriveTableEntry entry) throws KLMException;

	public abstract boolean hasEntry(byte[] serialNum, Map attributes) throws KLMException;

	public abstract DriveTableEntry findEntry(Map attributes) throws KLMException;

	public abstract Enumeration getEntries() throws KLMException;

	public abstract void deleteEntry(byte[] serialNum) throws KLMException;

	public abstract byte[] exportAll() throws KLMException;

	/** Merges the entries of the data: newer updates and deletions win. */
	public abstract void importAll(byte[] data) throws KLMException;

	/** Replaces all entries by those of the data. */
	public abstract void loadData(byte[] data) throws KLMException;

	public abstract void start(Config config, Audit audit) throws KLMException;

	public abstract void flush() throws KLMException;

	/**
	 * On the setup path, init forwards to initialize while refresh forwards to start, so a
	 * subclass can give the first setup and a later restart different behaviour.
	 */
	public void init(Config config, Audit audit) throws KLMException {
		initialize(config, audit);
	}

	/**
	 * Differs from the three-argument createEntry: this overload parses a serialized entry through
	 * parseEntry rather than building one from parts.
	 */
	public DriveTableEntry createEntry(byte[] entry) throws KLMException {
		return parseEntry(entry);
	}

	public Enumeration fetchAll() throws KLMException {
		return getEntries();
	}

	/**
	 * Deletion is keyed on the serial number alone, unlike the lookups, which also take the
	 * attribute map.
	 */
	public void delete(byte[] serialNumber) throws KLMException {
		deleteEntry(serialNumber);
	}

	public byte[] export() throws KLMException {
		return exportAll();
	}

	public void merge(byte[] inputTable) throws KLMException {
		importAll(inputTable);
	}

	public void override(byte[] inputTable) throws KLMException {
		loadData(inputTable);
	}

	public void refresh(Config config, Audit audit) throws KLMException {
		start(config, audit);
	}

	/**
	 * Shutdown only flushes; this class does nothing else to close the store.
	 */
	public void shutdown() throws KLMException {
		flush();
	}

	/**
	 * The map passed as keyVault reaches getEntry, hasEntry, updateEntry and findEntry as their
	 * attributes argument.
	 */
	public DriveTableEntry fetch(byte[] serialNumber, Map keyVault) throws KLMException {
		return getEntry(serialNumber, keyVault);
	}

	public void save(DriveTableEntry entry) throws KLMException {
		addEntry(entry);
	}

	public boolean exists(byte[] serialNumber, Map keyVault) throws KLMException {
		return hasEntry(serialNumber, keyVault);
	}

	public void modify(byte[] wwName, byte[] serialNumber, Map keyVault) throws KLMException {
		updateEntry(wwName, serialNumber, keyVault);
	}

	public DriveTableEntry query(Map keyVault) throws KLMException {
		return findEntry(keyVault);
	}
}
