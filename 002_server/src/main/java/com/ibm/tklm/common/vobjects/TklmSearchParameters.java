package com.ibm.tklm.common.vobjects;

import java.util.Set;

public class TklmSearchParameters {
	private String predefinedFilter;
	public void setPredefinedFilter(String predefinedFilter) {
		this.predefinedFilter = predefinedFilter;
	}
	public String getSQL() {
		return null;
	}
	public Set<String> getCustomSelectAttributeNames() {
		return null;
	}
	public boolean hasCustomSelect() {
		return false;
	}
}
