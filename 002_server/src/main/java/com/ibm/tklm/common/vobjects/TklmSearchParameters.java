package com.ibm.tklm.common.vobjects;

import java.util.HashSet;
import java.util.Set;

/**
 * A search given as SQL: the query a search starts from, and the extra columns to select.
 */
public class TklmSearchParameters {
	private String predefinedFilter;
	private Set<String> customSelectAttributeNames = new HashSet<String>();

	public void setPredefinedFilter(String predefinedFilter) {
		this.predefinedFilter = predefinedFilter;
	}

	public String getSQL() {
		return predefinedFilter;
	}

	public Set<String> getCustomSelectAttributeNames() {
		return customSelectAttributeNames;
	}

	public boolean hasCustomSelect() {
		return !customSelectAttributeNames.isEmpty();
	}
}
