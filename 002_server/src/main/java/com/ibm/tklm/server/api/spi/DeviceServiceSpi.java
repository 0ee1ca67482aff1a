/*
 * Abstract device and device type operations; every method takes the caller's KLMUserSession first
 * and declares KLMException. Devices are addressed by uuid for update, delete, rename and lookup,
 * and by serial number when added or fetched with getDeviceEntry; device types by int id or by
 * name. Listing and family calls grow from unpaged forms to paged ones that sort, filter and
 * report a total through a CountHolder.
 */
package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceAudit;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.rest.CountHolder;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/*
 * Devices and device types.
 */
public abstract class DeviceServiceSpi {
	/**
	 * Attribute types and values come as two separate arrays, as in the array form of updateDevice
	 * and the first listDevices; the Map form of listDevices takes them as one map instead.
	 */
	public abstract boolean addDevice(KLMUserSession session, String deviceSerialNumber, String deviceType, String[] attributeTypes, Object[] attributeValues) throws KLMException;
	public abstract boolean deleteDevice(KLMUserSession session, String deviceUuid) throws KLMException;
	public abstract boolean updateDevice(KLMUserSession session, String deviceUuid, String[] attributeTypes, Object[] attributeValues) throws KLMException;
	/**
	 * Takes a whole KLMDevice and returns nothing, unlike the array form, which returns a boolean.
	 */
	public abstract void updateDevice(KLMUserSession session, String deviceUuid, KLMDevice device) throws KLMException;
	public abstract boolean renameDevice(KLMUserSession session, String deviceUuid, String newName) throws KLMException;
	public abstract KLMDevice getDeviceByUuid(KLMUserSession session, String deviceUuid) throws KLMException;
	public abstract KLMDevice getDeviceEntry(KLMUserSession session, String deviceSerialNumber) throws KLMException;
	/**
	 * limit is a boxed Integer and may be null; the overload below has no limit at all.
	 */
	public abstract Collection<KLMDeviceAudit> searchDeviceAudit(KLMUserSession session, KLMDeviceAudit SearchTemplate, Integer limit) throws KLMException;
	public abstract Collection<KLMDeviceAudit> searchDeviceAudit(KLMUserSession session, KLMDeviceAudit SearchTemplate) throws KLMException;
	public abstract Collection<KLMDeviceAudit> searchLatestDeviceAuditMetaForDevice(KLMUserSession session, String deviceUuid) throws KLMException;
	public abstract Collection<KLMDevice> listDevices(KLMUserSession session, String[] attributeTypes, Object[] attributeValues, String deviceType) throws KLMException;
	public abstract Collection<KLMDevice> listDevices(KLMUserSession session, Map<String, Object> searchTemplateAttributes, String deviceType) throws KLMException;
	public abstract Collection<KLMDevice> listDevices(KLMUserSession session, String deviceType) throws KLMException;
	/**
	 * Paged listing: startIndex and numRecords select rows, orderByColumn with ascending and
	 * columnFilter shape them, and the total comes back through countHolder.
	 */
	public abstract Collection<KLMDevice> listDevices(KLMUserSession session, String deviceType, int startIndex, int numRecords, String orderByColumn, Map<String, String> columnFilter, boolean ascending, CountHolder countHolder) throws KLMException;
	public abstract Collection<KLMDevice> listDevices(KLMUserSession session, String deviceType, int startIndex, int numRecords) throws KLMException;
	public abstract KLMDeviceType createDeviceType(KLMUserSession session, KLMDeviceType deviceType) throws KLMException;
	public abstract void deleteDeviceType(KLMUserSession session, int deviceTypeId) throws KLMException;
	public abstract KLMDeviceType lookupDeviceType(KLMUserSession session, int deviceTypeId) throws KLMException;
	public abstract KLMDeviceType lookupDeviceType(KLMUserSession session, String deviceTypeName) throws KLMException;
	public abstract Collection<KLMDeviceType> searchDeviceTypeByTemplate(KLMUserSession session, KLMDeviceType deviceType) throws KLMException;
	public abstract Collection<KLMDeviceType> searchModifiableDeviceTypes(KLMUserSession session, KLMDeviceType deviceType) throws KLMException;
	/**
	 * Both attribute edits return an int and address the device type by its int id;
	 * getDeviceTypeAttributes returns the attributes as Properties.
	 */
	public abstract int addDeviceTypeAttribute(KLMUserSession session, int deviceTypeId, String attributeName, String attributeValue) throws KLMException;
	public abstract int removeDeviceTypeAttribute(KLMUserSession session, int deviceTypeId, String attributeName) throws KLMException;
	public abstract Properties getDeviceTypeAttributes(KLMUserSession session, int deviceTypeId) throws KLMException;
	public abstract List<KLMDeviceType> getDeviceFamilyList(KLMUserSession session, Integer deviceTypeId) throws KLMException;
	/**
	 * The widest family query: besides paging, sorting and a CountHolder it takes a nameFilter and
	 * raw include and exclude collections, and deviceTypeId is a boxed Integer that may be null.
	 */
	public abstract List<KLMDeviceType> getDeviceFamilyList(KLMUserSession session, Integer deviceTypeId, int startIndex, int numRecords, String orderByColumn, Map<String, String> columnFilter, boolean ascending, CountHolder countHolder, String nameFilter, Collection includeFilter, Collection excludeFilter) throws KLMException;
	public abstract Collection<KLMDeviceType> searchDeviceTypeByTemplate(KLMUserSession session, KLMDeviceType deviceType, int startIndex, int numRecords) throws KLMException;
	public abstract Collection<KLMDeviceType> searchDeviceTypeByTemplate(KLMUserSession session, KLMDeviceType deviceType, int startIndex, int numRecords, String column, Map<String, String> filter, boolean ascending, CountHolder countHolder) throws KLMException;
}
