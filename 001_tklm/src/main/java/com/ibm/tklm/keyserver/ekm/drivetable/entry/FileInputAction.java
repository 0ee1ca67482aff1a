package com.ibm.tklm.keyserver.ekm.drivetable.entry;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.PrivilegedAction;

/**
 * Opens the drive table file for reading with the program's own rights; null when it cannot be opened.
 */
class FileInputAction implements PrivilegedAction {
	private final String file;

	FileInputAction(FileDriveTable table, String file) {
		this.file = file;
	}

	public Object run() {
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			return null;
		}
	}
}
