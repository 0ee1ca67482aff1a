/*
 * Initial Date attribute: passes the date to AttributeDate with the INITIAL_DATE type.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.dates;

import java.util.Date;

import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;

public class Initial extends AttributeDate {

	public Initial(Date date) {
		super(Types.INITIAL_DATE, date);
	}
}
