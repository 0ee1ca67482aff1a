/*
 * Declares the contract of one drive table entry: a world wide name and serial number as bytes,
 * named attribute objects, update and delete flags, a timestamp, and conversion to a string or to
 * exported bytes. A concrete subclass supplies every method, and each may throw KLMException.
 */
package com.ibm.tklm.keyserver.ekm.drivetable;

import java.util.Date;
import java.util.Map;

import com.ibm.tklm.common.exception.KLMException;

/**
 * An entry of the drive table: world wide name, serial number and named attributes.
 */
public abstract class BaseDriveTableEntry {

	public abstract String toEntryString() throws KLMException;

	public abstract String toEntryString(boolean tabSeparated) throws KLMException;

	/**
	 * Builds the entry from its parts, with the attributes taken from the map; the byte-array form
	 * below rebuilds an entry from one serialized entry instead.
	 */
	public abstract void init(byte[] wwname, byte[] sn, Map keyVault) throws KLMException;

	public abstract void init(byte[] entry) throws KLMException;

	public abstract byte[] getWWName() throws KLMException;

	public abstract void setWWName(byte[] wwn) throws KLMException;

	public abstract byte[] getSN() throws KLMException;

	public abstract void setSN(byte[] sn) throws KLMException;

	public abstract boolean isUpdated() throws KLMException;

	public abstract boolean isDeleted() throws KLMException;

	public abstract void setDeleted() throws KLMException;

	public abstract boolean equalsEntry(String attribute, Object value) throws KLMException;

	public abstract Object getObject(String attribute) throws KLMException;

	public abstract void setObject(String key, Object val) throws KLMException;

	public abstract void removeObject(String key) throws KLMException;

	public abstract Date getTimeStamp() throws KLMException;

	public abstract boolean isValidEntryType(String type) throws KLMException;

	public abstract byte[] exportData() throws KLMException;

	public abstract void setUpdated() throws KLMException;
}
