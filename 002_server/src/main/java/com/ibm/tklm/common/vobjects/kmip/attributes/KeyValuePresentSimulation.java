package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

/**
 * The server-side custom attribute named by Types.KEY_VALUE_PRESENT_SIMULATION, holding one text value.
 */
public class KeyValuePresentSimulation extends CustomServer {

	public KeyValuePresentSimulation(boolean value) {
		super(Attribute.Types.KEY_VALUE_PRESENT_SIMULATION.getName(), String.valueOf(value));
	}
}
