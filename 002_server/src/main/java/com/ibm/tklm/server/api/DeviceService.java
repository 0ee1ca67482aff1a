/*
 * Exposes device, device-audit and device-type operations by forwarding every call, with its
 * arguments unchanged, to the DeviceServiceSpi given at construction. No method adds logic of its
 * own: return values come straight from the SPI, and its exceptions propagate as they are. Any
 * checking of arguments happens in the SPI, not here. The many overloads match SPI overloads one
 * for one, so a new SPI signature needs its own forwarding method here.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceAudit;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.DeviceServiceSpi;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Convenience wrapper for a DeviceServiceSpi.
 */
public class DeviceService implements KLMService{
	/**
	 * Set once by the constructor and used by every method. No method replaces it, so a null SPI
	 * makes every call fail with a NullPointerException.
	 */
	private DeviceServiceSpi spi;
	
	/**
	 * Package-private, so only code in com.ibm.tklm.server.api can create a DeviceService.
	 */
	DeviceService(DeviceServiceSpi spi){
		this.spi = spi;
	}
	
	
	public boolean addDevice(KLMUserSession session, String addDeviceName, 
			String deviceType, String[] attrName, Object[] attrValue) throws KLMException{
		return spi.addDevice(session, addDeviceName, deviceType, attrName, attrValue);
	}
	
	public boolean deleteDevice(KLMUserSession session, String deviceUuid) 
			throws KLMException{
		return spi.deleteDevice(session, deviceUuid);
	}
		
	/**
	 * The three listing overloads differ only in how criteria arrive: a map of custom criteria,
	 * parallel arrays of binding names and values, or no criteria. Each one goes to the matching
	 * SPI overload.
	 */
	public Collection<KLMDevice> listDevices(KLMUserSession session, Map<String, Object> customCriteria, String sortBy) 
			throws KLMException{
		return spi.listDevices(session, customCriteria, sortBy);
	}
	
	public Collection<KLMDevice> listDevices(KLMUserSession session, String[] bindings, Object[] input, String sortBy) 
			throws KLMException{
		return spi.listDevices(session, bindings, input, sortBy);
	}
		
	public Collection<KLMDevice> listDevices(KLMUserSession session, String sortBy) throws KLMException{
		return spi.listDevices(session, sortBy);
	}

	
	/**
	 * The paged variants pass the start index and record count through untouched; no bounds are
	 * checked here.
	 */
	public Collection<KLMDevice> listDevices( KLMUserSession session, String sortType, int startIdx, int numRec) throws KLMException {
		return spi.listDevices(session, sortType, startIdx, numRec);
	}
	
	/**
	 * isCountRequired and the CountHolder are forwarded as given, so any count reported through
	 * the holder is set by the SPI, not here.
	 */
	public Collection<KLMDevice> listDevices( KLMUserSession session, String sortType, int startIdx, int numRec,  String sortField, 
			Map<String, String> deviceType, boolean isCountRequired, CountHolder countHolder) throws KLMException{ 
		return spi.listDevices(session, sortType, startIdx, numRec, sortField, deviceType, isCountRequired, countHolder);
	} 

	
	/**
	 * There are two update styles. One takes parallel arrays of attribute names and values and
	 * returns the SPI's boolean. The other takes a whole KLMDevice and returns nothing.
	 */
	public boolean updateDevice(KLMUserSession session, String deviceUuid, 
			String[] attrName, Object[] attrValue) throws KLMException{
		return spi.updateDevice(session, deviceUuid, attrName, attrValue);
	}
	
	public void updateDevice(KLMUserSession session, String deviceUuid, KLMDevice klmDevice) throws KLMException{
	
		spi.updateDevice(session, deviceUuid, klmDevice);	
	}
	
	public boolean renameDevice( KLMUserSession session, String deviceUuid, String deviceName) throws KLMException{
		return spi.renameDevice(session, deviceUuid, deviceName);
	}
	
	
	public KLMDevice getDeviceByUuid(KLMUserSession session,String deviceUuid) throws KLMException{
		return spi.getDeviceByUuid(session, deviceUuid);
	}
	
	
	public Object getDeviceEntry(KLMUserSession session, String deviceUuid)
			throws KLMException{
		return spi.getDeviceEntry(session, deviceUuid);
	}
	
	public Collection<KLMDeviceAudit> searchDeviceAudit(KLMUserSession session, KLMDeviceAudit devAuditCriteria ) throws KLMException{
		return spi.searchDeviceAudit(session, devAuditCriteria);
	}
	
	/**
	 * Same as the two-argument search, plus a day limit, which may be null because it is a boxed
	 * Integer.
	 */
	public Collection<KLMDeviceAudit> searchDeviceAudit(KLMUserSession session, KLMDeviceAudit devAuditCriteria, Integer days ) 
			throws KLMException{
		return spi.searchDeviceAudit(session, devAuditCriteria, days);
	}
	
	public Collection<KLMDeviceAudit> searchLatestDeviceAuditMetaForDevice(
			KLMUserSession session, String deviceUuid) throws KLMException{ 
		return spi.searchLatestDeviceAuditMetaForDevice(session, deviceUuid);
	}
		
	public KLMDeviceType createDeviceType(KLMUserSession session, KLMDeviceType deviceType) throws KLMException{
		return spi.createDeviceType(session, deviceType);
	}
	
	/**
	 * Device types are addressed by numeric id here and in the int lookup, and by name in the
	 * String lookup overload.
	 */
	public void deleteDeviceType(KLMUserSession session, int deviceTypeid) throws KLMException{
		spi.deleteDeviceType(session, deviceTypeid);
	}
	
	public KLMDeviceType lookupDeviceType(KLMUserSession session, int deviceTypeId) throws KLMException{ 
		return spi.lookupDeviceType(session, deviceTypeId);
	}
	
	public KLMDeviceType lookupDeviceType(KLMUserSession session, String deviceTypeName) throws KLMException{
		return spi.lookupDeviceType(session, deviceTypeName);
	}
	
	
	public Collection<KLMDeviceType> searchDeviceTypeByTemplate(
			KLMUserSession session, KLMDeviceType devType) throws KLMException{
		return spi.searchDeviceTypeByTemplate(session, devType);
	}
	
	public Collection<KLMDeviceType> searchModifiableDeviceTypes(
			KLMUserSession session, KLMDeviceType devType) throws KLMException{
		return spi.searchModifiableDeviceTypes(session, devType);
	}
	
	/**
	 * deviceFamily, key and value go to the SPI as given, and the int it returns is passed back
	 * unchanged.
	 */
	public int addDeviceTypeAttribute(KLMUserSession session, int deviceFamily, String key, String value) 
			throws KLMException{
		return spi.addDeviceTypeAttribute(session, deviceFamily, key, value);
		
	}
	
	public int removeDeviceTypeAttribute(KLMUserSession session, int deviceFamily, String key) 
			throws KLMException{
		return spi.removeDeviceTypeAttribute(session, deviceFamily, key);
	}
	
	public Properties getDeviceTypeAttributes(KLMUserSession session, int deviceTypeId) throws KLMException{
		return spi.getDeviceTypeAttributes(session, deviceTypeId);
	}
	
	
	public List<KLMDeviceType> getDeviceFamilyList(KLMUserSession session, Integer family) throws KLMException{
		return spi.getDeviceFamilyList(session, family);
	}
	
	/**
	 * The widest overload passes all eleven arguments in the same order, so the parameter order
	 * must stay aligned with the SPI signature.
	 */
	public List<KLMDeviceType> getDeviceFamilyList(KLMUserSession session, Integer family, int startindex, int maxrecords, String sortBy,
			Map<String, String> searchCriteria, boolean includeInternal, CountHolder countHolder,
			String parentdevicetype, Collection deviceTypesList, Collection deviceTypeDescendants)
					throws KLMException{ 
		return spi.getDeviceFamilyList(session, family, startindex, maxrecords, sortBy, searchCriteria, includeInternal, countHolder,
				parentdevicetype, deviceTypesList, deviceTypeDescendants);		
	}
	
	public Collection<KLMDeviceType> searchDeviceTypeByTemplate(
			KLMUserSession session, KLMDeviceType devType, int start, int maxrecords) throws KLMException{
		return spi.searchDeviceTypeByTemplate(session, devType, start, maxrecords);
	}
	
	/**
	 * A paged, sorted search by template. sortDirection and aliasesPresent are forwarded without
	 * being read here.
	 */
	public Collection<KLMDeviceType> searchDeviceTypeByTemplate( 
			KLMUserSession session, KLMDeviceType devType, int startidx, int recperpage, String sortField, Map<String, String> sortDirection,
			boolean aliasesPresent, CountHolder countHolder) throws KLMException{ 
		return spi.searchDeviceTypeByTemplate(session, devType, startidx, recperpage, sortField, sortDirection, aliasesPresent, countHolder);
	}
	


}
