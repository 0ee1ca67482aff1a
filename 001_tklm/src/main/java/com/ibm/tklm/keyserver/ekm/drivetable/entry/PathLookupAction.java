package com.ibm.tklm.keyserver.ekm.drivetable.entry;

import java.security.PrivilegedAction;

/**
 * Reads the name of the operating system, which decides the default path of the drive table file.
 */
class PathLookupAction implements PrivilegedAction {

	PathLookupAction(FileDriveTable table) {
	}

	public Object run() {
		return System.getProperty("os.name");
	}
}
