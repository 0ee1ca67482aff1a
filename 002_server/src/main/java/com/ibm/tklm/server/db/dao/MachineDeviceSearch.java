/*
 * Holds the queries on the KMT_MACHINE_DEVICE table, which links machines to devices. Each public
 * search puts one or more column filters into NamedParameters and runs them through
 * Search.searchByANDFilter. It then hands the ResultSet to processResultSet, which turns every row
 * into a KLMMachineDevice and closes the statement. The find methods sit on top of the searches:
 * most of them drop pending links and return only the machine or device side of each row. Searches
 * return an empty list rather than null when nothing matches.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMMachineDevice;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class MachineDeviceSearch {
	private static final String CLASS_NAME = MachineDeviceSearch.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	private static MachineDeviceSearch theInstance = null;
	
	private MachineDeviceSearch() {
		
	}
	
	/**
	 * Builds the shared instance on the first call and returns that same object on later calls.
	 * The instance keeps no query state, because each search creates its own Search and
	 * NamedParameters.
	 */
	public static MachineDeviceSearch getInstance() {
		if (theInstance == null) {
			theInstance = new MachineDeviceSearch();
		}
		return theInstance;
	}
	
	/**
	 * Matches rows whose DEVICEID equals the argument through a single-parameter AND filter. If no
	 * row matches, it logs that and returns a new empty list.
	 */
	public Collection<KLMMachineDevice> searchByDeviceId(String deviceId) throws TklmDataStoreException {
		debug.entry("klmapi", CLASS_NAME, "searchByDeviceId(deviceUUID)", 
				new Object[]{deviceId});
		
		Search search = new Search();
		NamedParameters parms = new NamedParameters();
		parms.addParam("DEVICEID", deviceId);
		ResultSet rs = search.searchByANDFilter("KMT_MACHINE_DEVICE", "", parms);
		
		Collection<KLMMachineDevice> collection = processResultSet(rs);
		if (collection == null || collection.size() == 0) {
			collection = new ArrayList<KLMMachineDevice>(0);
			debug.exit("klmapi", CLASS_NAME, "searchByDeviceId(deviceUUID)", 
					"The search criteria does not match any group.");
		} else {
			debug.exit("klmapi", CLASS_NAME, "searchByDeviceId(deviceUUID)", collection);
		}
		
		return collection;
	}
	
	/**
	 * Works like the one-argument search, but passes maxResults to searchByANDFilter with null in
	 * the argument slot before it, so Search can cap the number of rows.
	 */
	public Collection<KLMMachineDevice> searchByDeviceId(String deviceId, int maxResults) throws TklmDataStoreException {
		debug.entry("klmapi", CLASS_NAME, "searchByDeviceId(DeviceId, count)", 
				new Object[]{deviceId, maxResults});
		
		Search search = new Search();
		NamedParameters parms = new NamedParameters();
		parms.addParam("DEVICEID", deviceId);
		ResultSet rs = search.searchByANDFilter("KMT_MACHINE_DEVICE", "", parms, null, maxResults);
		
		Collection<KLMMachineDevice> collection = processResultSet(rs);
		if (collection == null || collection.size() == 0) {
			collection = new ArrayList<KLMMachineDevice>(0);
			debug.exit("klmapi", CLASS_NAME, "searchByDeviceId(DeviceId, count)", 
					"The search criteria does not match any group.");
		} else {
			debug.exit("klmapi", CLASS_NAME, "searchByDeviceId(DeviceId, count)", collection);
		}
		
		return collection;
	}
	
	/**
	 * Passes offset, maxResults, sortBy, the extra criteria, the onlyAndFilters flag and
	 * countHolder to the search unchanged, so any paging, sorting and counting happens in Search.
	 * The DEVICEID filter is always added.
	 */
	public Collection<KLMMachineDevice> searchByDeviceId(String deviceId, int offset, int maxResults, String sortBy, 
			Map<String, String> criteria, boolean onlyAndFilters, CountHolder countHolder) throws TklmDataStoreException {
		debug.entry("klmapi", CLASS_NAME, "searchByDeviceId(deviceUUID)", 
				new Object[]{deviceId});
		
		Search search = new Search();
		NamedParameters parms = new NamedParameters();
		parms.addParam("DEVICEID", deviceId);
		ResultSet rs = search.searchByANDFilter("KMT_MACHINE_DEVICE", "", parms, offset, maxResults, 
				sortBy, criteria, onlyAndFilters, countHolder);
		
		Collection<KLMMachineDevice> collection = processResultSet(rs);
		if (collection == null || collection.size() == 0) {
			collection = new ArrayList<KLMMachineDevice>(0);
			debug.exit("klmapi", CLASS_NAME, "searchByDeviceId(deviceUUID)", 
					"The search criteria does not match any group.");
		} else {
			debug.exit("klmapi", CLASS_NAME, "searchByDeviceId(deviceUUID)", collection);
		}
		
		return collection;
	}
	
	/**
	 * Mirrors the one-argument device search, but filters on MACHINEID, so it returns every device
	 * link of one machine.
	 */
	public Collection<KLMMachineDevice> searchByMachineId(String machineId) throws TklmDataStoreException {
		debug.entry("klmapi", CLASS_NAME, "searchByMachineId(machineId)", 
				new Object[]{machineId});
		
		Search search = new Search();
		NamedParameters parms = new NamedParameters();
		parms.addParam("MACHINEID", machineId);
		ResultSet rs = search.searchByANDFilter("KMT_MACHINE_DEVICE", "", parms);
		
		Collection<KLMMachineDevice> collection = processResultSet(rs);
		
		if (collection == null || collection.size() == 0) {
			collection = new ArrayList<KLMMachineDevice>(0);
			debug.exit("klmapi", CLASS_NAME, "searchByMachineId(machineId)", 
					"The search criteria does not match any member of the group.");
		} else {
			debug.exit("klmapi", CLASS_NAME, "searchByMachineId(machineId)", collection);
		}
		
		return collection;
	}
	
	public Collection<KLMMachineDevice> searchByPending(boolean pendingFlag) throws TklmDataStoreException {
		debug.entry("klmapi", CLASS_NAME, "searchByPending(pendingFlag)", 
				new Object[]{pendingFlag});
		
		Search search = new Search();
		NamedParameters parms = new NamedParameters();
		// Stores the flag as 1 or 0 to match the integer PENDINGAUTO column. processResultSet
		// reads the column back as pending only when it equals 1.
		parms.addParam("PENDINGAUTO", pendingFlag ? 1 : 0);
		ResultSet rs = search.searchByANDFilter("KMT_MACHINE_DEVICE", "", parms);
		
		Collection<KLMMachineDevice> collection = processResultSet(rs);
		
		if (collection == null || collection.size() == 0) {
			collection = new ArrayList<KLMMachineDevice>(0);
			debug.exit("klmapi", CLASS_NAME, "searchByPending(pendingFlag)", 
					"The search criteria does not match any member of the group.");
		} else {
			debug.exit("klmapi", CLASS_NAME, "searchByPending(pendingFlag)", collection);
		}
		
		return collection;
	}
	/**
	 * Finds the single link between one machine and one device by filtering on both MACHINEID and
	 * DEVICEID together. It returns null when there is no such row.
	 */
	public KLMMachineDevice lookup(String machineId, String deviceId) throws TklmDataStoreException {
		
		debug.entry("klmapi", CLASS_NAME, "lookup (machineUUID, deviceUUID)", 
				new Object[]{machineId, deviceId});
		
		KLMMachineDevice machineDevice = null;
		// A null machineId returns null right away, before any query or exit trace.
		if (machineId == null) {
			return machineDevice;
		}
		
		Search search = new Search();
		NamedParameters filters = new NamedParameters();
		filters.addParam("MACHINEID", machineId);
		filters.addParam("DEVICEID", deviceId);
		
		ResultSet rs = search.searchByANDFilter("KMT_MACHINE_DEVICE", "", filters);
		
		Collection<KLMMachineDevice> machineDevices = processResultSet(rs);
		
		// If several rows match, the first row in result order is used.
		if (machineDevices != null && machineDevices.size() > 0) {
			machineDevice = machineDevices.iterator().next();
		}
		
		debug.exit("klmapi", CLASS_NAME, "lookup (machineUUID, deviceUUID)", 
				machineDevice);
		return machineDevice;
	}
	
	/**
	 * Keeps only links that are not pending and returns their machine identifiers. The list
	 * capacity is sized to every row found, including pending ones that are later skipped.
	 */
	public Collection<KLMMachineIdentifier> findAllMachines(String deviceId) throws TklmDataStoreException {
		
		Collection<KLMMachineDevice> collection = searchByDeviceId(deviceId);
		Collection<KLMMachineIdentifier> listMachineDevices = new ArrayList<KLMMachineIdentifier>(collection.size());
		
		for (KLMMachineDevice machineDevice : collection) {
			if (!machineDevice.isPending()) {
				listMachineDevices.add(machineDevice.getMachineID());
			}
		}
		
		return listMachineDevices;
	}
	
	/**
	 * Pending rows are removed after Search has applied offset and maxResults. A page of 10 rows
	 * with 2 pending among them therefore gives 8 machines.
	 */
	public Collection<KLMMachineIdentifier> findAllMachines(String deviceId, int offset, int maxResults, String sortBy, 
			Map<String, String> criteria, boolean onlyAndFilters, CountHolder countHolder) throws TklmDataStoreException {
		
		Collection<KLMMachineDevice> collection = searchByDeviceId(deviceId, offset, maxResults, sortBy, criteria, 
				onlyAndFilters, countHolder);
		Collection<KLMMachineIdentifier> listMachineDevices = new ArrayList<KLMMachineIdentifier>(collection.size());
		
		for (KLMMachineDevice machineDevice : collection) {
			if (!machineDevice.isPending()) {
				listMachineDevices.add(machineDevice.getMachineID());
			}
		}
		
		return listMachineDevices;
	}
	
	/**
	 * Keeps only links that are not pending and returns their devices, in row order.
	 */
	public Collection<KLMDevice> findAllDevices(String machineId) throws TklmDataStoreException {
		
		Collection<KLMMachineDevice> collection = searchByMachineId(machineId);
		Collection<KLMDevice> listKLMDevices = new ArrayList<KLMDevice>(collection.size());
		
		for (KLMMachineDevice machineDevice : collection) {
			if (!machineDevice.isPending()) {
				listKLMDevices.add(machineDevice.getDevice());
			}
		}
		
		return listKLMDevices;
	}
	
	/**
	 * Copies every row from the pending search into a new list. No further filtering is needed,
	 * because the query itself already chose rows by the flag.
	 */
	public Collection<KLMMachineDevice> findKLMMachineDevice(boolean pendingFlag) throws TklmDataStoreException {
		
		Collection<KLMMachineDevice> collection = searchByPending(pendingFlag);
		Collection<KLMMachineDevice> listKLMMachineDevices = new ArrayList<KLMMachineDevice>(collection.size());
		for (KLMMachineDevice machineDevice: collection) {
			listKLMMachineDevices.add(machineDevice);
		}
		
		return listKLMMachineDevices;
	}

	/**
	 * Reads each row into a KLMMachineDevice and collects them in a list. The statement and result
	 * set are closed when it finishes. A non-null rs is required, because rs.next() is called
	 * before the null check in the finally block.
	 */
	private List<KLMMachineDevice> processResultSet(ResultSet rs) throws TklmDataStoreException {
		debug.entry("klmapi", CLASS_NAME, "processResultSet(rs)");
		List<KLMMachineDevice> list = new ArrayList<KLMMachineDevice>();
		try {
			while (rs.next()) {
				KLMMachineDevice machineDevice = new KLMMachineDevice();
				String deviceId = rs.getString("DEVICEID");
				String machineId = rs.getString("MACHINEID");
				int pendingAuto = rs.getInt("PENDINGAUTO");
				Timestamp pendingDate = rs.getTimestamp("PENDING_DATE");
				// Each row triggers two more lookups, one for the device and one for the machine
				// identifier. Three rows therefore cause six extra lookups.
				machineDevice.setDevice(getDevice(deviceId));
				machineDevice.setMachineID(getMachineIdentifier(machineId));
				// Only a stored value of exactly 1 marks the link as pending; 0 or any other value
				// means not pending.
				machineDevice.setPending(pendingAuto == 1);
				machineDevice.setPendingDate(MachineDevice.convertToDate(pendingDate));
				machineDevice.setVersion(rs.getInt("VERSION"));
				list.add(machineDevice);
			}
		} catch (SQLException e) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, "processResultSet(rs)", e);
		} finally {
			try {
				// The owning statement is closed before the result set, and this happens even
				// after an SQLException in the loop. Any close failure goes to the same handler.
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException e) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, "processResultSet(rs)", e);
			}
		}
		debug.exit("klmapi", CLASS_NAME, "processResultSet(rs)", 
				"Number of device machine found: " + list.size());
		return list;
	}
	
	private KLMDevice getDevice(String deviceId) throws TklmDataStoreException {
		// The second argument, true, is passed to DeviceMetaDataEntity.lookup as it stands.
		return DeviceMetaDataEntity.getInstance().lookup(deviceId, true);
	}
	
	private KLMMachineIdentifier getMachineIdentifier(String machineId) throws TklmDataStoreException {
		// The MACHINEID column value is passed as the key to MachineMetaDataEntity.lookup, which
		// returns null for a null key.
		return MachineMetaDataEntity.getInstance().lookup(machineId);
	}
	
	/**
	 * A paged form of the MACHINEID search: it forwards offset and maxResults to
	 * searchByANDFilter.
	 */
	public Collection<KLMMachineDevice> searchByMachineId(String machineId, int offset, int maxResults) throws TklmDataStoreException {
		debug.entry("klmapi", CLASS_NAME, "searchByMachineId(machineId,offfset,count)", 
				new Object[]{machineId,offset,maxResults});
		
		Search search = new Search();
		NamedParameters parms = new NamedParameters();
		parms.addParam("MACHINEID", machineId);
		ResultSet rs = search.searchByANDFilter("KMT_MACHINE_DEVICE", "", parms, offset, maxResults);
		
		Collection<KLMMachineDevice> collection = processResultSet(rs);
		
		if (collection == null || collection.size() == 0) {
			collection = new ArrayList<KLMMachineDevice>(0);
			debug.exit("klmapi", CLASS_NAME, "searchByMachineId(machineId,offfset,count)", 
					"The search criteria does not match any member of the group.");
		} else {
			debug.exit("klmapi", CLASS_NAME, "searchByMachineId(machineId,offfset,count)", collection);
		}
		
		return collection;
	}
	
	/**
	 * Pending links are removed after paging. If a page of maxResults 5 holds one pending row, it
	 * returns 4 devices.
	 */
	public Collection<KLMDevice> findAllDevices(String machineId, int offset, int maxResults) throws TklmDataStoreException {
		Collection<KLMMachineDevice> collection = searchByMachineId(machineId, offset, maxResults);
		Collection<KLMDevice> listKLMDevices = new ArrayList<KLMDevice>(collection.size());
		
		for (KLMMachineDevice machineDevice : collection) {
			if (!machineDevice.isPending()) {
				listKLMDevices.add(machineDevice.getDevice());
			}
		}
		
		return listKLMDevices;
	}
	
}
