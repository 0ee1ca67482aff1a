/*
 * Stand-in for the JSON4J JSONObject: a map (a LinkedHashMap, so also a HashMap) whose toString writes JSON
 * text; parse reads JSON text (JSONText does both).
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;

public class JSONObject extends LinkedHashMap {

	/**
	 * True for what JSON can hold: null, String, Boolean, Number, JSONObject and JSONArray.
	 */
	public static boolean isValidObject(Object object) {
		return object == null || object instanceof String || object instanceof Boolean || object instanceof Number || object instanceof JSONObject
				|| object instanceof JSONArray;
	}

	/**
	 * Reads one JSON value; objects come back as OrderedJSONObject, arrays as JSONArray.
	 */
	public static Object parse(Reader reader) throws IOException {
		return new JSONText(reader).read();
	}

	public String toString() {
		return JSONText.write(this, new StringBuilder()).toString();
	}
}
