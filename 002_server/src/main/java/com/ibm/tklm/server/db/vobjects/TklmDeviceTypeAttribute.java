/*
 * Holds one name and value pair for a device type, plus a uuid and the device type id, with copy,
 * equality, hash and text forms.
 */
package com.ibm.tklm.server.db.vobjects;

public class TklmDeviceTypeAttribute {
	
	String uuid = null;
	/**
	 * This stays at -1 until setDeviceTypeId is called.
	 */
	int deviceTypeId = -1;
	String attributeName = null;
	String attributeValue = null;
	
	public TklmDeviceTypeAttribute() {
		super();
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getAttributeValue() {
		return attributeValue;
	}

	public void setAttributeValue(String attributeValue) {
		this.attributeValue = attributeValue;
	}

	public int getDeviceTypeId() {
		return deviceTypeId;
	}

	public void setDeviceTypeId(int deviceTypeId) {
		this.deviceTypeId = deviceTypeId;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * Builds a fresh instance through the setters instead of Object.clone, copying all four
	 * fields.
	 */
	public Object clone() {
		TklmDeviceTypeAttribute attr = new TklmDeviceTypeAttribute();

		attr.setAttributeName(this.attributeName);
		attr.setAttributeValue(this.attributeValue);
		attr.setDeviceTypeId(this.deviceTypeId);
		attr.setUuid(this.uuid);

		return attr;
	}
	
	@Override
	public boolean equals(Object object) {
		boolean result = false;
		if ( ! (object instanceof TklmDeviceTypeAttribute)) {
			return result;
		}

		TklmDeviceTypeAttribute att = (TklmDeviceTypeAttribute) object;
		// Two attributes are equal when name, value and device type id match; the uuid is ignored.
		// This object's name and value must be non-null, or equals throws.
		return (this.attributeName.equals(att.attributeName) && this.attributeValue.equals(att.attributeValue) && this.deviceTypeId == att.deviceTypeId );
	}

	@Override
	public int hashCode() {
		// Hashing on the name alone agrees with equals, because equal objects share a name.
		return attributeName.hashCode();
	}
	
	/**
	 * The uuid is left out of this text.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("TklmDeviceTypeAttribute [");
		buffer.append("\n  attributeName = " + this.attributeName);
		buffer.append("\n  attributeValue = " + this.attributeValue);
		buffer.append("\n  deviceTypeId = " + this.deviceTypeId);
		buffer.append("\n]");

		return buffer.toString();
	}

}
