package com.ibm.tklm.common.vobjects;

import java.util.Properties;

public class KLMDeviceType {
	private Properties extendedProperties;
	private int instanceId;
	private String name;
	private int baseDeviceFamily;
	private String roleName;
	private int version;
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
		return null;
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

	public static enum BaseDeviceFamily {
		INTERNAL, GENERIC, TS3592, LTO, DS5K, DS8K, MANY_DEVICES_TO_MANY_KEYS;

		public String getFamilyName() {
			return name();
		}

		public static String getFamilyName(int family) {
			return values()[family].name();
		}
	}

	public static enum DefaultDeviceType {
		UNKNOWN, GENERIC, TS3592, LTO, DS5K, DS8K, SSL, SSLClient, SPIKE, SPIKEClient, ManyDevicesToManyKeys, CONFLICTED, UNSET;

		public String getDeviceTypeName() {
			return name();
		}
	}
}
