/*
 * Stand-in for the JSON4J OrderedJSONObject: a JSONObject whose keys keep their insertion order (its
 * LinkedHashMap base keeps it).
 */
package com.ibm.json.java;

public class OrderedJSONObject extends JSONObject {
}
