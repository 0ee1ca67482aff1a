package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

/**
 * The server-side custom attribute named by Types.FRESH_SIMULATION, holding one text value.
 */
public class FreshSimulation extends CustomServer {

	public FreshSimulation(boolean value) {
		super(Attribute.Types.FRESH_SIMULATION.getName(), String.valueOf(value));
	}
}
