/*
 * Orders JSONObject list entries by a chosen Integer field in ascending numeric order.
 */
package com.ibm.tklm.server.api.rest;

import com.ibm.json.java.JSONObject;

import java.util.Comparator;

@SuppressWarnings("unchecked")
public class JSONListIntComparator implements Comparator {
	
	String field = "name";
	
	public JSONListIntComparator(String sortField){
		this.field = sortField;
	}

	public int compare(Object object1, Object object2) {
		Integer str1 = (Integer) ((JSONObject)object1).get(field);
		Integer str2 = (Integer) ((JSONObject)object2).get(field);
		// Values must be stored as Integer; a Long fails the cast and a null fails the compare.
		return str1.compareTo(str2);
	}

}
