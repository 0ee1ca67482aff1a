package com.ibm.tklm.common.audit;

/** The user of an audited operation. */
public class UserInfo {

	private final String name;

	public UserInfo(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
