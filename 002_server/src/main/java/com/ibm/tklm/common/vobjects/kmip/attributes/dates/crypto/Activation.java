/*
 * Activation Date attribute: passes the date to AttributeDate with the ACTIVATION_DATE type.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto;

import java.util.Date;

import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;

public class Activation extends AttributeDate {

	public Activation(Date date) {
		super(Types.ACTIVATION_DATE, date);
	}
}
