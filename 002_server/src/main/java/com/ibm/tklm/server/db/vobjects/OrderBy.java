/*
 * Builds an SQL ORDER BY clause from sort columns, in the order they were added.
 */
package com.ibm.tklm.server.db.vobjects;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Object to hold an ORDER BY List
 *
 */
public class OrderBy implements Serializable {
	private static final long serialVersionUID = 8010227697313703131L;

	public static final String ORDER_BY = "ORDER BY";

	public static enum SortOrder { ASC, DESC };
	
	/**
	 * A LinkedHashMap keeps insertion order. Re-adding the same key changes its sort order but
	 * keeps its first position.
	 */
	private Map<String,SortOrder> orderByList = new LinkedHashMap<String, SortOrder>();


	public void addSortAttribute(String uri, SortOrder order) {
		orderByList.put(uri, order);
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(ORDER_BY);
		for ( Iterator<String> iterator = orderByList.keySet().iterator(); iterator.hasNext();) {
			String k = iterator.next();
			// The order must not be null, since name() is called on it. For example, a ASC then b
			// DESC gives "ORDER BY a ASC, b DESC", and an empty map gives just "ORDER BY".
			String order = orderByList.get(k).name();
			buffer.append(" " +  k +  " " + order);
			if ( iterator.hasNext()) {
				buffer.append(",");
			}
		}
		
		return buffer.toString();
	}

}
