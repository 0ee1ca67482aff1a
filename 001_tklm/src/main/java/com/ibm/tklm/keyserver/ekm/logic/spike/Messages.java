package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.nls.PropertyResource;

/**
 * The message texts of the key server (the program's message bundle).
 */
public class Messages {
	private static PropertyResource bundle;

	public static synchronized PropertyResource getBundle() {
		if (bundle == null) {
			bundle = new PropertyResource();
		}
		return bundle;
	}

	public static PropertyResource getInstance() {
		return getBundle();
	}
}
