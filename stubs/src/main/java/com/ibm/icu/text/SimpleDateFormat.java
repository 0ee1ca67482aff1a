// Stand-in for the ICU simple date format: hands on to java.text.SimpleDateFormat.
package com.ibm.icu.text;

public class SimpleDateFormat extends DateFormat {
	public SimpleDateFormat(String pattern) {
		super(new java.text.SimpleDateFormat(pattern));
	}
}
