/*
 * Deactivation Date attribute: passes the date to AttributeDate with the DEACTIVATION_DATE type.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto;

import java.util.Date;

import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;

public class Deactivation extends AttributeDate {

	public Deactivation(Date date) {
		super(Types.DEACTIVATION_DATE, date);
	}
}
