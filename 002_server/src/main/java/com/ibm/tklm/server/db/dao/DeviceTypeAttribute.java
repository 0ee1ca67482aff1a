package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.AttributeNotFoundException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.vobjects.TklmDeviceTypeAttribute;

import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

/**
 * Reads and writes name/value attributes of a device type in KMT_DEVICE_TYPE_ATTRIBUTES, keyed by
 * device type id and attribute name.
 */
class DeviceTypeAttribute {

	private static final String CLASS_NAME = DeviceTypeAttribute.class.getName();

	private final KMSDebug debug = KMSDebug.getDebug();

	public static final String TABLE_NAME = "KMT_DEVICE_TYPE_ATTRIBUTES";

	public static final String COLUMN_DEVICE_TYPE_ID = "DEVICE_TYPE_ID";
	public static final String COLUMN_ATTRNAME = "ATTR_NAME";
	public static final String COLUMN_ATTRVALUE = "ATTR_VALUE";
	public static final String COLUMN_UUID = "UUID";

	private static DeviceTypeAttribute theInstance = null;

	private DeviceTypeAttribute() {

	}

	public static DeviceTypeAttribute getInstance() {

		if(theInstance == null){
			theInstance = new DeviceTypeAttribute();
		}
		return theInstance;
	}

	/**
	 * Works as an upsert. If the device type already has an attribute of this name, only its value
	 * is updated, and the stored record as read before the update is returned. Otherwise a new row
	 * is inserted and the argument is returned.
	 */
	public TklmDeviceTypeAttribute create(TklmDeviceTypeAttribute attribute) throws TklmDataStoreException {

		//step: entrance
		debug.entry("klmstoreapi", CLASS_NAME, "create(tklmDeviceTypeAttribute)", new Object[]{attribute});

		//check parameter: ATTR_NAME
		String attrname = attribute.getAttributeName();
		// The name must be non-empty, the value non-null (an empty value is allowed) and the type
		// id 0 or more. Each failure throws AttributeNotFoundException naming table:column.
		if (attrname == null || attrname.length() < 1) {
			throw new AttributeNotFoundException(
					DeviceTypeAttribute.TABLE_NAME + ":" + DeviceTypeAttribute.COLUMN_ATTRNAME, attrname, "create");
		}
		//check parameter: ATTR_VALUE
		String attrvalue = attribute.getAttributeValue();
		if (attrvalue == null) {
			throw new AttributeNotFoundException(
					DeviceTypeAttribute.TABLE_NAME + ":" + DeviceTypeAttribute.COLUMN_ATTRVALUE, attrname, "create");
		}
		//check parameter: DEVICE TYPE ID
		int deviceTypeId = attribute.getDeviceTypeId();
		if (deviceTypeId < 0) {
			throw new AttributeNotFoundException(
					DeviceTypeAttribute.TABLE_NAME + ":" + DeviceTypeAttribute.COLUMN_DEVICE_TYPE_ID, attrname, "create");
		}


		//step: search existing attributes
		Map<String, TklmDeviceTypeAttribute> existAttributes = 
				DeviceTypeAttributeSearch.getInstance().searchByDeviceTypeId(deviceTypeId);
		TklmDeviceTypeAttribute existAttr = null;
		TklmDeviceTypeAttribute returnValue = null;

		// step: control if attributes exist or not, if yes, update, if not, create.
		if (existAttributes != null && existAttributes.size() > 0) {
			// The match is by exact name, used as the map key.
			existAttr = existAttributes.get(attrname);
		}

		if (existAttr != null) {
			// if the attribute exists, update
			String attrValueOriginal = existAttr.getAttributeValue();
			debug.trace("klmstoreapi", CLASS_NAME, "create(tklmDeviceTypeAttribute)",
					"Found existing attribute value: " + attrValueOriginal + ". Will update to new value: " + attrvalue);
			String uuid = existAttr.getUuid();

			DeviceTypeAttributeUpdate.getInstance().update(uuid, attrvalue);
			
			returnValue = existAttr;
			
		} else {
			debug.trace("klmstoreapi", CLASS_NAME, "create(tklmDeviceTypeAttribute)", "Adding new attribute with value: " + attrvalue);
			// if not, create a new one
			returnValue = DeviceTypeAttributeFactory.getInstance().create(attribute);
		}

		debug.exit("klmstoreapi", CLASS_NAME, "create(tklmDeviceTypeAttribute)", returnValue);

		return returnValue;
	}

	/**
	 * Returns the number of rows deleted. It returns 0 without deleting when the name is null, the
	 * id is -1 or the attribute is not stored.
	 */
	public int delete(int deviceTypeId, String attrName) throws TklmDataStoreException {
		String METHOD_NAME = "delete(deviceTypeId, attrName)";
		this.debug.entry("klmstoreapi", CLASS_NAME, METHOD_NAME,
				new Object[]{deviceTypeId, (attrName == null ? null : attrName) });

		// step: parameter control
		if (attrName == null) {
			this.debug.exit("klmstoreapi", CLASS_NAME, METHOD_NAME, "Null attrName parameter");

			return 0;
		}

		if (deviceTypeId == -1) {
			this.debug.exit("klmstoreapi", CLASS_NAME, METHOD_NAME, "deviceTypeId not set");

			return 0;
		}

		// step: search device type properties
		Properties properties = convertAttrbutesToProperties(
				DeviceTypeAttributeSearch.getInstance().searchByDeviceTypeId(deviceTypeId));

		// step: verify attrName and the actualValue if it exists
		String actualValue = properties.getProperty(attrName);
		// Checking first means a missing name returns 0 without issuing a DELETE.
		if (actualValue == null) {
			this.debug.exit("klmstoreapi", CLASS_NAME, METHOD_NAME, "attribute " + attrName + " not found");

			return 0;
		}
		
		//step: filter to drop the record
		NamedParameters whereParameters = new NamedParameters();
		whereParameters.addParam(DeviceTypeAttribute.COLUMN_DEVICE_TYPE_ID, deviceTypeId);
		whereParameters.addParam(DeviceTypeAttribute.COLUMN_ATTRNAME, attrName);

		//step: call the delete factory
		int count = new Delete().deleteByANDFilter(DeviceTypeAttribute.TABLE_NAME, "", whereParameters);

		this.debug.exit("klmstoreapi", CLASS_NAME, METHOD_NAME, "count=" + count);
		return count;
	}

	public Properties searchByInstanceId(int deviceTypeId) throws TklmDataStoreException {
		this.debug.entry("klmstoreapi", CLASS_NAME, "searchByInstanceId(deviceTypeId)", new Object[]{deviceTypeId});

		// Only -1 gives null; any other id returns a Properties object, which is empty when
		// nothing is stored.
		if (deviceTypeId == -1) {
			this.debug.exit("klmstoreapi", CLASS_NAME, "searchByInstanceId(deviceTypeId)",
					"deviceTypeId not set");

			return null;
		}

		Map<String, TklmDeviceTypeAttribute> DevTypeAttrs =
				DeviceTypeAttributeSearch.getInstance().searchByDeviceTypeId(deviceTypeId);
		Properties attrProps = convertAttrbutesToProperties(DevTypeAttrs);

		this.debug.exit("klmstoreapi", CLASS_NAME, "searchByInstanceId(deviceTypeId)", attrProps);
		return attrProps;
	}

	/**
	 * Merges changes into the stored attributes. For each key, a value equal ignoring case changes
	 * nothing, null deletes only when replaceAllAttributes is set, and an empty value always
	 * deletes. Any other value updates the row. Names not stored yet are created afterwards.
	 * Stored names absent from the changes are never touched.
	 */
	public void update(int deviceTypeId, Properties extendedAttributeChanges, boolean replaceAllAttributes)
			throws TklmDataStoreException {

		this.debug.entry("klmstoreapi", CLASS_NAME, "update(deviceTypeId, extendedAttributeChanges, replaceAllAttributes)",
				new Object[]{deviceTypeId, extendedAttributeChanges, replaceAllAttributes});
		if (deviceTypeId == -1) {
			this.debug.exit("klmstoreapi", CLASS_NAME, "update(deviceTypeId, extendedAttributeChanges, replaceAllAttributes)",
					"deviceTypeId not set");

			return;
		}

		//step: search exist device type attributes
		Map<String, TklmDeviceTypeAttribute> existDevTypeAttributes =
				DeviceTypeAttributeSearch.getInstance().searchByDeviceTypeId(deviceTypeId);

		// step: sign the attributes which need to add to list; initially assign the added keys
		HashSet<String> attrToAdd = new HashSet<String>((java.util.Collection) extendedAttributeChanges.keySet());
		String newValue = null;
		DeviceTypeAttributeUpdate updater = DeviceTypeAttributeUpdate.getInstance();
		
		// step: attributes updation 
		for (Object key : extendedAttributeChanges.keySet()) {
			// get current name & value pair
			newValue = extendedAttributeChanges.getProperty((String) key);
			
			TklmDeviceTypeAttribute currentDevTypeAttribute =
					existDevTypeAttributes.get(key);
			
			//step: if not exist, keep it in the to-add list
			if (currentDevTypeAttribute == null) {
				// Not stored yet, so it stays in attrToAdd and is created below.
				continue;
			}
			
			// step: get current value
			String uuid = currentDevTypeAttribute.getUuid();
			String actualValue = currentDevTypeAttribute.getAttributeValue();

			// step: do then update action
			if (actualValue.equalsIgnoreCase(newValue)) { 
				//if the two values are the same, then we do not need to update
				attrToAdd.remove(key);
				continue;
			} else {
				debug.trace("klmstoreapi", CLASS_NAME, "update(deviceTypeId, extendedAttributeChanges, replaceAllAttributes)",
						"Existing attribute found: (" + actualValue);
				
				debug.trace("klmstoreapi", CLASS_NAME, "update(deviceTypeId, extendedAttributeChanges, replaceAllAttributes)",
						"adding new attribute");
					
				// step: newValue is null
				if (newValue == null) {
					if (replaceAllAttributes) {
						//delete the attribute if newValue is equals null, but do replace
						debug.trace("klmstoreapi", CLASS_NAME, "update(deviceTypeId, extendedAttributeChanges, replaceAllAttributes)",
								"Removing attribute, replaceAllAttributes=" + replaceAllAttributes);
						delete(deviceTypeId, (String) key);
					}
					continue;
				} 
				// step: newValue is empty
				else if (newValue.length() == 0) {
					//delete the attribute if newValue equals "", no matter replace or not replace
					debug.trace("klmstoreapi", CLASS_NAME, "update(deviceTypeId, extendedAttributeChanges, replaceAllAttributes)",
							"Removing attribute, newValue=\"\"");
					delete(deviceTypeId, (String) key);
				}
				// step: newValue and currentValue are not same 
				else {
					debug.trace("klmstoreapi", CLASS_NAME, "update(deviceTypeId, extendedAttributeChanges, replaceAllAttributes)",
							"Updating attribute value to " + newValue);
					
					updater.update(uuid, newValue);
				}
					
				//step: the key has been handled, so it is not added again
				if (key != null){
					// Updated or emptied keys are dropped, so create() does not run for them.
					attrToAdd.remove((String) key);
				}
			}
		}
		
		// step: add attributes in the list
		for (String newKey : attrToAdd) {
			// Read again from the changes because newValue still holds the last loop value.
			newValue = extendedAttributeChanges.getProperty(newKey);
			TklmDeviceTypeAttribute tklmDeviceTypeAttribute = new TklmDeviceTypeAttribute();
			
			tklmDeviceTypeAttribute.setAttributeName(newKey);
			tklmDeviceTypeAttribute.setAttributeValue(newValue);
			tklmDeviceTypeAttribute.setDeviceTypeId(deviceTypeId);
			
			//step: add record
			create(tklmDeviceTypeAttribute);
		}
		
		this.debug.exit("klmstoreapi", CLASS_NAME, "update(deviceTypeId, extendedAttributeChanges, replaceAllAttributes)");
		return;
	}
	
	/**
	 * Maps name to value. A null or empty map gives an empty Properties object.
	 */
	private Properties convertAttrbutesToProperties(Map<String, TklmDeviceTypeAttribute> attrs) {
		Properties props = new Properties();

		if (attrs != null) {
			for (TklmDeviceTypeAttribute attr : attrs.values()) {
				props.setProperty(attr.getAttributeName(), attr.getAttributeValue());
			}
		}
		return props;
	}

}
