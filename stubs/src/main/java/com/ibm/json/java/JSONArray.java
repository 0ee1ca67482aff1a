/*
 * Stand-in for the JSON4J JSONArray: a list whose toString writes JSON text (JSONText).
 */
package com.ibm.json.java;

import java.util.ArrayList;

public class JSONArray extends ArrayList {

	public String toString() {
		return JSONText.write(this, new StringBuilder()).toString();
	}
}
