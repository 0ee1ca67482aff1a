package com.ibm.tklm.server.api.rest;

/**
 * Carries the total row count of a paged search back to the caller.
 */
public class CountHolder {

	private int count = 0;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
