package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.nls.PropertyResource;

/**
 * The message texts of the key server, as Messages holds them.
 */
public class SpikeResources {
	public static PropertyResource getBundle() {
		return Messages.getBundle();
	}
}
