/*
 * Reads device rows from the KMT_DEVICE table into KLMDevice objects and attaches the IDs of the
 * groups each device belongs to. The template searches turn a device template into AND criteria
 * with getNamedParametersMap and run them through Search. processResultSet then maps the rows and
 * closes the result set and its statement, and GroupMemberSearch is queried once per device to
 * fill its group IDs. The sorted overloads fall back to the paged overload when neither sortBy nor
 * sortMap is given. lookupForUpdate uses its own query and row mapper, which fill only the UUID
 * and version.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.db.dao.TklmStoreSqlException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;
import com.ibm.tklm.server.db.vobjects.TklmGroupMember;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Each public method builds a new Search per call and hands its ResultSet to a private mapper, so
 * a result set is never reused across calls.
 */
class DeviceMetaDataSearch {
    private static final String CLASS_NAME = DeviceMetaDataSearch.class
	    .getName();

    /**
     * Every entry, exit and trace call in this class logs under the "klmstoreapi" component and
     * CLASS_NAME.
     */
    private final KMSDebug debug = KMSDebug.getDebug();

    /**
     * Returns null, not an empty collection, when nothing matches, so callers must check for null
     * before iterating. Trace output for all template overloads uses the label
     * "lookupByTemplate()".
     */
    public Collection<KLMDevice> searchByTemplate(KLMDevice deviceSearchTemplate, String[] deviceTypes)
	    throws TklmDataStoreException {
	 GroupMemberSearch groupMemberSearch = GroupMemberSearch.getInstance();
	debug.entry("klmstoreapi", CLASS_NAME, "lookupByTemplate()");
	// The device type names are converted to IDs by DeviceTypeEntity and matched against the
	// DEVICETYPE column, together with the template criteria.
	Collection<KLMDevice> devices = processResultSet(new Search()
		.searchByANDFilter("KMT_DEVICE",
			"",
			getNamedParametersMap(deviceSearchTemplate),
			DeviceTypeEntity.getDeviceTypeIds(deviceTypes),
			"DEVICETYPE"));
	if (devices == null || devices.size() == 0) {
	    debug.exit("klmstoreapi", CLASS_NAME, "lookupByTemplate()",
		    "The search criteria does not match any device.");
	    return null;
	}
	 if (devices != null && devices.size() > 0) {
         	for (Iterator<KLMDevice> i = devices.iterator(); i.hasNext();) {
     		// groupIDs starts as null for each device and is created only when the first non-null
     		// member turns up. A device with no memberships therefore keeps a null group list
     		// rather than an empty one; members [g1, null, g2] give ["g1","g2"].
     		List<String> groupIDs = null;
     		KLMDevice device = i.next();
     		Collection<TklmGroupMember> groupMembers =
     				groupMemberSearch.searchByMemberId(device
            			.getDeviceUuid());
     		if (groupMembers != null) {
     		    for (TklmGroupMember groupMember : groupMembers) {
     			if (groupMember != null) {
     			    if (groupIDs == null)
     			    	groupIDs = new ArrayList<String>();
     			    groupIDs.add(groupMember.getGroupId());
     			}
     		    }
     		}
     		// Sets the group list on the same object that is in the returned collection, so the
     		// caller sees it without any copying.
     		device.setGroupIDs(groupIDs);
         	}
         }
	debug.exit("klmstoreapi", CLASS_NAME, "lookupByTemplate()", devices);

	return devices;
    }
    
    /**
     * The same as the unpaged search, except that iStart and iLimit are passed to Search so only
     * that window of rows comes back. Group lookup still costs one GroupMemberSearch query per
     * returned device.
     */
    public Collection<KLMDevice> searchByTemplate(KLMDevice deviceSearchTemplate, String[] deviceTypes, 
    							int iStart, int iLimit)
	    							throws TklmDataStoreException {
		 GroupMemberSearch groupMemberSearch = GroupMemberSearch.getInstance();
		debug.entry("klmstoreapi", CLASS_NAME, "lookupByTemplate()");
		Collection<KLMDevice> devices = processResultSet(new Search()
			.searchByANDFilter("KMT_DEVICE",
				"",
				getNamedParametersMap(deviceSearchTemplate),
				DeviceTypeEntity.getDeviceTypeIds(deviceTypes),
				"DEVICETYPE", iStart, iLimit));
		// A page past the last match also yields null here, not an empty collection.
		if (devices == null || devices.size() == 0) {
		    debug.exit("klmstoreapi", CLASS_NAME, "lookupByTemplate()",
			    "The search criteria does not match any device.");
		    return null;
		}
		 if (devices != null && devices.size() > 0) {
	         	for (Iterator<KLMDevice> i = devices.iterator(); i.hasNext();) {
	     		List<String> groupIDs = null;
	     		KLMDevice device = i.next();
	     		Collection<TklmGroupMember> groupMembers =
	     				groupMemberSearch.searchByMemberId(device
	            			.getDeviceUuid());
	     		if (groupMembers != null) {
	     		    for (TklmGroupMember groupMember : groupMembers) {
	     			if (groupMember != null) {
	     			    if (groupIDs == null)
	     			    	groupIDs = new ArrayList<String>();
	     			    groupIDs.add(groupMember.getGroupId());
	     			}
	     		    }
	     		}
	     		device.setGroupIDs(groupIDs);
	         	}
	         }
		debug.exit("klmstoreapi", CLASS_NAME, "lookupByTemplate()", devices);

		return devices;
    }

    /**
     * Adds sorting and a CountHolder to the paged search. When sortBy and sortMap are both null it
     * delegates to the paged overload, and bAsc and ch are then not passed on, so ch is not handed
     * to Search on that path.
     */
    public Collection<KLMDevice> searchByTemplate(KLMDevice deviceSearchTemplate, String[] deviceTypes, 
    	int iStart, int iLimit, String sortBy, Map sortMap, boolean bAsc, CountHolder ch) 
    						throws TklmDataStoreException 
    	{

	if ((sortBy == null) && (sortMap == null)) {
	    return searchByTemplate(deviceSearchTemplate, deviceTypes, iStart, iLimit);
	}

	 GroupMemberSearch groupMemberSearch = GroupMemberSearch.getInstance();
	        debug.entry("klmstoreapi", CLASS_NAME, "lookupByTemplate()");
	        // Sorting by sortBy or sortMap, the direction bAsc and the CountHolder are all handed
	        // to Search, which builds the query from them.
	        Collection<KLMDevice> devices = processResultSet(new Search()
	            .searchByANDFilter("KMT_DEVICE",
	        	"",
	        	getNamedParametersMap(deviceSearchTemplate),
	        	DeviceTypeEntity.getDeviceTypeIds(deviceTypes),
	        	"DEVICETYPE", iStart, iLimit, sortBy, sortMap, bAsc, ch));
	        if (devices == null || devices.size() == 0) {
	            debug.exit("klmstoreapi", CLASS_NAME, "lookupByTemplate()",
	        	    "The search criteria does not match any device.");
	            return null;
	        }
	         if (devices != null && devices.size() > 0) {
	                 	for (Iterator<KLMDevice> i = devices.iterator(); i.hasNext();) {
	             		List<String> groupIDs = null;
	             		KLMDevice device = i.next();
	             		Collection<TklmGroupMember> groupMembers =
	             				groupMemberSearch.searchByMemberId(device
	                    			.getDeviceUuid());
	             		if (groupMembers != null) {
	             		    for (TklmGroupMember groupMember : groupMembers) {
	             			if (groupMember != null) {
	             			    if (groupIDs == null)
	             			    	groupIDs = new ArrayList<String>();
	             			    groupIDs.add(groupMember.getGroupId());
	             			}
	             		    }
	             		}
	             		device.setGroupIDs(groupIDs);
	                 	}
	                 }
	        debug.exit("klmstoreapi", CLASS_NAME, "lookupByTemplate()", devices);

	        return devices;
	    }
    
    /**
     * Same as the sorted overload, with bCount also forwarded to Search. On the fallback path,
     * where sortBy and sortMap are both null, bCount, bAsc and ch are all dropped.
     */
    public Collection<KLMDevice> searchByTemplate(KLMDevice deviceSearchTemplate, String[] deviceTypes, 
    	int iStart, int iLimit, String sortBy, Map sortMap, boolean bAsc, CountHolder ch, boolean bCount) 
    						throws TklmDataStoreException 
    	{

	if ((sortBy == null) && (sortMap == null)) {
	    return searchByTemplate(deviceSearchTemplate, deviceTypes, iStart, iLimit);
	}

	 GroupMemberSearch groupMemberSearch = GroupMemberSearch.getInstance();
	        debug.entry("klmstoreapi", CLASS_NAME, "lookupByTemplate()");
	        Collection<KLMDevice> devices = processResultSet(new Search()
	            .searchByANDFilter("KMT_DEVICE",
	        	"",
	        	getNamedParametersMap(deviceSearchTemplate),
	        	DeviceTypeEntity.getDeviceTypeIds(deviceTypes),
	        	"DEVICETYPE", iStart, iLimit, sortBy, sortMap, bAsc, ch, bCount));
	        if (devices == null || devices.size() == 0) {
	            debug.exit("klmstoreapi", CLASS_NAME, "lookupByTemplate()",
	        	    "The search criteria does not match any device.");
	            return null;
	        }
	         if (devices != null && devices.size() > 0) {
	                 	for (Iterator<KLMDevice> i = devices.iterator(); i.hasNext();) {
	             		List<String> groupIDs = null;
	             		KLMDevice device = i.next();
	             		Collection<TklmGroupMember> groupMembers =
	             				groupMemberSearch.searchByMemberId(device
	                    			.getDeviceUuid());
	             		if (groupMembers != null) {
	             		    for (TklmGroupMember groupMember : groupMembers) {
	             			if (groupMember != null) {
	             			    if (groupIDs == null)
	             			    	groupIDs = new ArrayList<String>();
	             			    groupIDs.add(groupMember.getGroupId());
	             			}
	             		    }
	             		}
	             		device.setGroupIDs(groupIDs);
	                 	}
	                 }
	        debug.exit("klmstoreapi", CLASS_NAME, "lookupByTemplate()", devices);

	        return devices;
	    }   
    /**
     * Search by uuid.
     * 
     * @param deviceUniqueId
     *            the device UUID; null yields null.
     * @return Device object
     * @throws TklmDataStoreException
     *             the klm exception
     */
    public KLMDevice lookup(String deviceUniqueId)
	    throws TklmDataStoreException {
	// Looks up one device by the UUID column. A null UUID returns null at once, while a UUID with
	// no row throws ObjectDoesNotExistException, so the two cases are told apart by return versus
	// exception.
	debug.entry("klmstoreapi", CLASS_NAME, "lookup (DeviceId)", new Object[] { deviceUniqueId });
	GroupMemberSearch groupMemberSearch = GroupMemberSearch.getInstance();
	// Created before the query, so a found device with no group memberships gets an empty list
	// here, unlike the template searches, which leave it null.
	List<String> groupIDs = new ArrayList<String>();
	if (deviceUniqueId == null)
	    return null;
	  
	Collection<KLMDevice> devices = processResultSet(new Search()
		.searchByName("KMT_DEVICE", "", "UUID", deviceUniqueId));
	KLMDevice device = null;
	// Only the first returned row is used, and any further rows with the same UUID are ignored.
	if (devices.size() > 0) {
	    device = devices.iterator().next();
	       Collection<TklmGroupMember> groupMembers = groupMemberSearch
			.searchByMemberId(device.getDeviceUuid());
		if (groupMembers != null) {

		    for (TklmGroupMember groupMember : groupMembers) {
			if (groupMember != null)
			    groupIDs.add(groupMember.getGroupId());
		    }
		}
		device.setGroupIDs(groupIDs);
	    
	}

	// The exception carries the requested UUID and the DEVICE object type, so callers can report
	// which object was missing.
	if (device == null) {
	    ObjectDoesNotExistException beodne = new ObjectDoesNotExistException();
	    beodne.setObjectUUID(deviceUniqueId);
	    beodne.setObjectType(TklmDataStoreException.OBJECT_TYPE.DEVICE);
	    throw beodne;
	}

	debug.exit("klmstoreapi", CLASS_NAME, "lookup (DeviceId)", device);
	return device;
    }

    /**
     * Do an inquire-all on the devices.
     * 
     * @return a Collection of data objects containing the device info found in
     *         the database.
     * @throws TklmDataStoreException
     *             the klm exception
     */
    public Collection<KLMDevice> searchAll()
	    throws TklmDataStoreException {
	// Returns every device row, including pending ones, but fills group IDs only for devices that
	// are not pending.
	debug.entry("klmstoreapi", CLASS_NAME, "searchAll()");
	GroupMemberSearch groupMemberSearch = GroupMemberSearch.getInstance();

	Collection<KLMDevice> devices = processResultSet(new Search()
		.searchAll("KMT_DEVICE", "")); 

	// processResultSet always returns a list, which may be empty. An empty table simply skips the
	// loop and returns that empty list, not null.
	if (devices != null && devices.size() > 0) {
	    for (Iterator<KLMDevice> i = devices.iterator(); i.hasNext();) {
		List<String> groupIDs = null;
		KLMDevice device = i.next();
		// Pending devices are skipped, so setGroupIDs is never called for them and they keep
		// whatever group list KLMDevice starts with.
		if ((device.isPending()) == true)
		    continue;
		Collection<TklmGroupMember> groupMembers = groupMemberSearch
			.searchByMemberId(device.getDeviceUuid());
		if (groupMembers != null) {
		    for (TklmGroupMember groupMember : groupMembers) {
			if (groupMember != null) {
			    if (groupIDs == null)
				groupIDs = new ArrayList<String>();
			    groupIDs.add(groupMember.getGroupId());
			}
		    }
		}
		device.setGroupIDs(groupIDs);
	    }
	}

	debug.exit("klmstoreapi", CLASS_NAME, "searchAll()", "Number of devices found: "
		+ devices.size());
	return devices;
    }

    /**
     * Process result set.
     * 
     * @param rs
     *            the result set object
     * @return the collection
     * @throws TklmStoreSqlException
     *             the klm exception
     */
    private Collection<KLMDevice> processResultSet(ResultSet rs)
	    throws TklmStoreSqlException {
	// Maps every remaining row to a new KLMDevice and consumes the ResultSet, so it can only be
	// passed here once. The returned list is never null.
	debug.entry("klmstoreapi", CLASS_NAME, "processResultSet(rs)");
	Collection<KLMDevice> devices = new ArrayList<KLMDevice>();
	try {
	    while (rs.next()) {

		KLMDevice device = new KLMDevice();

		device.setDeviceUuid(rs.getString("UUID"));
		device.setDescription(rs.getString("DESCRIPTION"));
		device.setDeviceType(rs.getInt("DEVICETYPE"));
		device.setSymAlias(rs
			.getString("SYMALIAS"));
		device.setDeviceCertificate(rs
			.getBytes("DEVICECERT"));
		device.setKeyAlias1(rs.getString("KEYALIAS1"));
		device.setKeyAlias2(rs.getString("KEYALIAS2"));
		device.setSerialNumber(rs.getString("SERIALNO"));
		device.setVersion(rs.getInt("VERSION"));
		device.setWwn(rs.getString("WWN"));
		device.setOrigDeviceType(rs.getInt("ORIGDEVICETYPE"));
		// DEVICETEXT is set only when non-null, so a null column leaves KLMDevice's own default in
		// place.
		if (rs.getString("DEVICETEXT") != null) 
			device.setDeviceText(rs.getString("DEVICETEXT"));
		// Any non-zero DEVICEPENDING value counts as pending; for example, 1 or 2 both give true
		// and only 0 gives false.
		if (rs.getInt("DEVICEPENDING") == 0)  	
			device.setPending(false);
		else	
			device.setPending(true);
		// A null check on the column as a date guards the timestamp read. The timestamp is then
		// converted through MachineDevice.convertToDate, so a null column leaves the pending date
		// unset.
		if (rs.getDate("DEVICEPENDINGDATE") != null) 
			device.setPendingDate(MachineDevice.convertToDate(rs.getTimestamp("DEVICEPENDINGDATE")));
		devices.add(device);
	    }
	} catch (SQLException sqle) {
	    // Errors while reading rows are handed to the shared handler with this method's name,
	    // which is used for reporting.
	    Utils.defaultSqlExceptionHandler(CLASS_NAME,
		    "processResultSet(rs)", sqle);
	} finally {
	    // Runs whether or not reading failed. It closes the statement that produced the result set
	    // and then the result set, so each search releases its JDBC resources here.
	    try {
		if (rs != null) {
		    rs.getStatement().close();
		    rs.close();
		    rs = null;
		}
	    } catch (SQLException e) {
		Utils.defaultSqlExceptionHandler(CLASS_NAME,
			"processResultSet(rs)", e);
	    }
	}
	debug.exit("klmstoreapi", CLASS_NAME, "processResultSet(rs)", "Number of devices found: " + devices.size());
	return devices;
    }

    /**
     * Maps a device search template to the named parameters used as search
     * criteria. A UUID, if set, is the only criterion used.
     * 
     * @param deviceSearchTemplate
     *            the device search template
     * @return the named parameters map
     */
    private NamedParameters getNamedParametersMap(KLMDevice deviceSearchTemplate) {
	// Each non-null string or byte field and each int field above -1 becomes one AND criterion. -1
	// marks an int as unset, so a type of 0 is still a criterion. For example, SymAlias "a" with
	// device type 3 gives SYMALIAS=a, DEVICETYPE=3 and DEVICEPENDING=0.
	debug.entry("klmstoreapi", CLASS_NAME,
		"getNamedParametersMap(deviceSearchTemplate)",
		new Object[] { deviceSearchTemplate });
	NamedParameters np = new NamedParameters();

	// A UUID identifies a single device, so when it is set it is the only criterion, even the
	// pending flag below is not added, and the method returns early.
	if (deviceSearchTemplate.getDeviceUuid() != null) {
	    String uuid = deviceSearchTemplate.getDeviceUuid();
	    debug.trace("klmstoreapi", CLASS_NAME, "getNamedParametersMap(deviceSearchTemplate)", "UUID="
		    + uuid);
	    np.addParam("UUID", uuid);
	    debug.exit("klmstoreapi", CLASS_NAME, "getNamedParametersMap(deviceSearchTemplate)",
		    "UUID specified-Other parameters will not be used.");
	    return np;
	}

	if (deviceSearchTemplate.getSymAlias() != null) {
	    String symAlias = deviceSearchTemplate.getSymAlias();
	    debug.trace("klmstoreapi", CLASS_NAME, "getNamedParametersMap(deviceSearchTemplate)", 
	    		"Certificate alias="+ symAlias);
	    np.addParam("SYMALIAS", symAlias);

	}
	if (deviceSearchTemplate.getDeviceCertificate() != null) {
	    byte[]  cert = deviceSearchTemplate.getDeviceCertificate();
	    debug.trace("klmstoreapi", CLASS_NAME, "getNamedParametersMap(deviceSearchTemplate)", "Device certificate="
		    + cert);
	    np.addParam("DEVICECERT", cert);
	}
	// Only values above -1 are added, so a template with the default -1 does not filter on device
	// type.
	if (deviceSearchTemplate.getDeviceType() > -1 ) {
	    int deviceType = deviceSearchTemplate.getDeviceType();
	    debug.trace("klmstoreapi", CLASS_NAME, "getNamedParametersMap(deviceSearchTemplate)", "Device type="
		    + deviceType);
	    np.addParam("DEVICETYPE", deviceType);
	}
	if (deviceSearchTemplate.getOrigDeviceType() > -1 ) {
	    int origDeviceType = deviceSearchTemplate.getOrigDeviceType();
	    debug.trace("klmstoreapi", CLASS_NAME, "getNamedParametersMap(deviceSearchTemplate)", "Device originaltype="
		    + origDeviceType);
	    np.addParam("ORIGDEVICETYPE", origDeviceType);
	}
	if (deviceSearchTemplate.getKeyAlias1() != null) {
	    String alias1 = deviceSearchTemplate.getKeyAlias1();
	    debug.trace("klmstoreapi", CLASS_NAME, "getNamedParametersMap(deviceSearchTemplate)", "Key alias 1="
		    + alias1);
	    np.addParam("KEYALIAS1", alias1);
	}
	if (deviceSearchTemplate.getKeyAlias2() != null) {
	    String alias2 = deviceSearchTemplate.getKeyAlias2();
	    debug.trace("klmstoreapi", CLASS_NAME, "getNamedParametersMap(deviceSearchTemplate)", "Key alias 2="
		    + alias2);
	    np.addParam("KEYALIAS2", alias2);
	}
	if (deviceSearchTemplate.getSerialNumber() != null) {
	    String serNo = deviceSearchTemplate.getSerialNumber();
	    debug.trace("klmstoreapi", CLASS_NAME, "getNamedParametersMap(deviceSearchTemplate)", "Serial number="
		    + serNo);
	    np.addParam("SERIALNO", serNo);
	}
	if (deviceSearchTemplate.getWwn() != null) {
	    String wwn = deviceSearchTemplate.getWwn();
	    debug.trace("klmstoreapi", CLASS_NAME, "getNamedParametersMap(deviceSearchTemplate)", "WWN="
		    + wwn);
	    np.addParam("WWN", wwn);
	}
	// Version follows the same rule as the type fields: -1 means no filter, while 0 and above
	// match exactly.
	if (deviceSearchTemplate.getVersion() > -1) {
	    int version = deviceSearchTemplate.getVersion();
	    debug.trace("klmstoreapi", CLASS_NAME, "getNamedParametersMap(deviceSearchTemplate)", "version="
		    + version);
	    np.addParam("VERSION", deviceSearchTemplate.getVersion());
	}
	if (deviceSearchTemplate.getDeviceText() != null) {
	    debug.trace("klmstoreapi", CLASS_NAME, "getNamedParametersMap(deviceSearchTemplate)", "DeviceText="
		    + deviceSearchTemplate.getDeviceText());
	    np.addParam("DEVICETEXT", deviceSearchTemplate.getDeviceText());
	}
	// The pending flag is always added, so every template search without a UUID filters on pending
	// state. A template left at false matches only rows whose DEVICEPENDING is 0, and true matches
	// only rows stored as 1.
	if ((deviceSearchTemplate.isPending()) == true) {
	    debug.trace("klmstoreapi", CLASS_NAME, "getNamedParametersMap(deviceSearchTemplate)", "Pending=true");
	    np.addParam("DEVICEPENDING", 1);
	}
	else {
	    debug.trace("klmstoreapi", CLASS_NAME, "getNamedParametersMap(deviceSearchTemplate)", "Pending=false");
	    np.addParam("DEVICEPENDING", 0);
	}
	debug.exit("klmstoreapi", CLASS_NAME, "getNamedParametersMap(deviceSearchTemplate)");
	return np;

    }

    /**
     * Fetches a device through Search.lookupForUpdate and returns only its UUID and version,
     * filled by processForUpdateRow. A null UUID returns null, and a missing row throws
     * ObjectDoesNotExistException.
     */
    public KLMDevice lookupForUpdate(String deviceUuid)
	    throws TklmDataStoreException {
	String methodName = "lookupDeviceForUpdate (String)";
	debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { deviceUuid });
	
	if (deviceUuid == null)
	    return null;

	ResultSet rs = new Search().lookupForUpdate("KMT_DEVICE",  "",
		deviceUuid);
	KLMDevice device = null;
	try {
	    // No row means the UUID is unknown. The exit trace is written before the exception is
	    // thrown, and the finally block still closes the statement and result set.
	    if (rs.next() == false) {
	    	debug.exit("klmstoreapi", CLASS_NAME, methodName,
			    "Device with uuid "+deviceUuid+"does not exist.");
			ObjectDoesNotExistException beodne = new ObjectDoesNotExistException();
			beodne.setObjectUUID(deviceUuid);
			beodne.setObjectType(TklmDataStoreException.OBJECT_TYPE.DEVICE);
			throw beodne;
	    } else {
		device = this.processForUpdateRow(rs);
	    }

	} catch (SQLException sqle) {
	    // SQL errors from reading the row go to the shared handler with the method name
	    // "lookupDeviceForUpdate (String)".
	    Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqle);
	} finally {
	    // Errors while closing are caught and ignored here, unlike processResultSet, which passes
	    // them to the handler.
	    try {
		if (rs != null) {
		    rs.getStatement().close();
		    rs.close();
		    rs = null;
		}
	    } catch (SQLException e) {
	    }
	    rs = null;
	}
	debug.exit("klmstoreapi", CLASS_NAME, methodName,
		device.toString());
	return device;
    }

    /**
     * Reads only UUID and VERSION from the current row and does not advance the cursor. The caller
     * must already have moved to a valid row with rs.next(), and all other fields stay at their
     * KLMDevice defaults.
     */
    private KLMDevice processForUpdateRow(ResultSet rs)
	    throws SQLException {
	String methodName = "processForUpdateRow(ResultSet)";
	
	KLMDevice device = new KLMDevice();

	device.setDeviceUuid(rs
		.getString("UUID"));
	device.setVersion(rs.getInt("VERSION"));
	debug.exit("klmstoreapi", CLASS_NAME, methodName, "UUID="+device.getDeviceUuid()+",Version="+device.getVersion());

	return device;
    }

}
