package com.ibm.tklm.common.vobjects;

/**
 * The versions of the parts of the product, found once and then kept.
 */
public class Versions {
	private static final Versions instance = new Versions();

	private String dbVersion;
	private String jreInfo;
	private String productVersion;
	private String buildLevel;
	private String serverVersion;

	public static Versions getInstance() {
		return instance;
	}

	/** Whether every version has been found. */
	public static boolean isComplete() {
		return instance.dbVersion != null && instance.jreInfo != null && instance.productVersion != null
				&& instance.buildLevel != null && instance.serverVersion != null;
	}

	public void setVersions(String dbVersion, String jreInfo, String productVersion, String buildLevel, String serverVersion) {
		this.dbVersion = dbVersion;
		this.jreInfo = jreInfo;
		this.productVersion = productVersion;
		this.buildLevel = buildLevel;
		this.serverVersion = serverVersion;
	}
}
