package com.ibm.tklm.common.vobjects;

import java.util.Properties;

/**
 * A device type; an id, family or version of -1 is not set.
 */
public class KLMDeviceType {
	private Properties extendedProperties;
	private int instanceId = -1;
	private String name;
	private int baseDeviceFamily = -1;
	private String roleName;
	private int version = -1;
	public int getBaseDeviceFamily() {
		return baseDeviceFamily;
	}
	public int getInstanceId() {
		return instanceId;
	}
	public String getName() {
		return name;
	}
	public void setExtendedProperties(Properties extendedProperties) {
		this.extendedProperties = extendedProperties;
	}
	public String getBaseDeviceFamilyName() {
		return BaseDeviceFamily.getFamilyName(baseDeviceFamily);
	}
	public void setInstanceId(int instanceId) {
		this.instanceId = instanceId;
	}
	public Properties getExtendedProperties() {
		return extendedProperties;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getRoleName() {
		return roleName;
	}
	public void setBaseDeviceFamily(int baseDeviceFamily) {
		this.baseDeviceFamily = baseDeviceFamily;
	}
	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}

	/** Device families; the position is the stored family id (BASE_FAMILY_ID). */
	public static enum BaseDeviceFamily {
		INTERNAL, TS3592, LTO, DS8K, DS5K, GENERIC, MANY_DEVICES_TO_MANY_KEYS;

		public String getFamilyName() {
			return name();
		}

		public static String getFamilyName(int family) {
			if (family < 0) {
				return null;
			}
			return values()[family].name();
		}
	}

	/**
	 * The default device types; the position is the stored id. A type of a family has the position of
	 * that family; the internal types follow.
	 */
	public static enum DefaultDeviceType {
		UNKNOWN, TS3592, LTO, DS8K, DS5K, GENERIC, ManyDevicesToManyKeys, SSL, SSLClient, SPIKE, SPIKEClient, CONFLICTED, UNSET;

		public String getDeviceTypeName() {
			return name();
		}
	}
}
