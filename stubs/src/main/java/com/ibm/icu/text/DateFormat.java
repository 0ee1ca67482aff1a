// Stand-in for the ICU date format: hands on to java.text.DateFormat.
package com.ibm.icu.text;

import java.text.ParseException;
import java.util.Date;

public class DateFormat {
	public static final int FULL = java.text.DateFormat.FULL;
	public static final int LONG = java.text.DateFormat.LONG;
	public static final int SHORT = java.text.DateFormat.SHORT;

	final java.text.DateFormat format;

	DateFormat(java.text.DateFormat format) {
		this.format = format;
	}

	public static DateFormat getDateTimeInstance(int dateStyle, int timeStyle) {
		return new DateFormat(java.text.DateFormat.getDateTimeInstance(dateStyle, timeStyle));
	}

	public final String format(Date date) {
		return format.format(date);
	}

	public Date parse(String text) throws ParseException {
		return format.parse(text);
	}

	public void setLenient(boolean lenient) {
		format.setLenient(lenient);
	}
}
