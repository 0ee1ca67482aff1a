package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

/**
 * The server-side custom attribute named by Types.KEY_VALUE_LOCATION_SIMULATION, holding one text value.
 */
public class KeyValueLocationSimulation extends CustomServer {

	public KeyValueLocationSimulation(String value) {
		super(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName(), String.valueOf(value));
	}
}
