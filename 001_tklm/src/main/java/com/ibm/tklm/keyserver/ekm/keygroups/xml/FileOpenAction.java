package com.ibm.tklm.keyserver.ekm.keygroups.xml;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.PrivilegedAction;

/**
 * Opens the key group XML file for reading with the program's own rights; null when it cannot be opened.
 */
class FileOpenAction implements PrivilegedAction {
	private final String file;

	FileOpenAction(ConfigXmlStore store, String file) {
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
