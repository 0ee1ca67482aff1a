/*
 * Orders JSONObject list entries by a chosen string field, ignoring case.
 */
package com.ibm.tklm.server.api.rest;

import com.ibm.json.java.JSONObject;

import java.util.Comparator;

@SuppressWarnings("unchecked")
public class JSONListComparator implements Comparator {
	
	String field = "name";
	
	public JSONListComparator(String sortField){
		this.field = sortField;
	}

	public int compare(Object object1, Object object2) {
		String str1 = (String) ((JSONObject)object1).get(field);
		String str2 = (String) ((JSONObject)object2).get(field);
		// Lowercasing both sides puts "Beta" after "alpha"; a missing (null) field value throws
		// NullPointerException here.
		return str1.toLowerCase().compareTo(str2.toLowerCase());
	}

}
