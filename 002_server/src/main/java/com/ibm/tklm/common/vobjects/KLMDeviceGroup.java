/*
 * A device group: the instance initializer replaces KLMGroup's -1 type default with DEVICE's
 * number 2, and the group keeps a list of device ids.
 */
package com.ibm.tklm.common.vobjects;

import java.util.List;

public class KLMDeviceGroup extends KLMGroup {
	{
		setType(GROUP_TYPE.DEVICE.getGroupType());
	}
	private List<String> deviceIDs;
	public List<String> getDeviceIDs() {
		return deviceIDs;
	}
	public void setDeviceIDs(List<String> deviceIDs) {
		this.deviceIDs = deviceIDs;
	}
}
