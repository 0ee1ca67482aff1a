/*
 * Destroy Date attribute: passes the date to AttributeDate with the DESTROY_DATE type.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.dates;

import java.util.Date;

import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;

public class Destroy extends AttributeDate {

	public Destroy(Date date) {
		super(Types.DESTROY_DATE, date);
	}
}
