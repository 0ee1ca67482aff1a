/*
 * Compromise Date attribute: passes the date to AttributeDate with the COMPROMISE_DATE type.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto;

import java.util.Date;

import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;

public class Compromise extends AttributeDate {

	public Compromise(Date date) {
		super(Types.COMPROMISE_DATE, date);
	}
}
