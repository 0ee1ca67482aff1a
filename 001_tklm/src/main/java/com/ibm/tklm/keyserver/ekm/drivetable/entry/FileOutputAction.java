package com.ibm.tklm.keyserver.ekm.drivetable.entry;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.PrivilegedAction;

/**
 * Opens the drive table file for writing with the program's own rights; null when it cannot be opened.
 */
class FileOutputAction implements PrivilegedAction {
	private final String file;

	FileOutputAction(FileDriveTable table, String file) {
		this.file = file;
	}

	public Object run() {
		try {
			return new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			return null;
		}
	}
}
