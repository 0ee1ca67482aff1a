/*
 * Protect Stop Date attribute: passes the date to AttributeDate with the PROTECT_STOP_DATE type.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto;

import java.util.Date;

import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;

public class ProtectStop extends AttributeDate {

	public ProtectStop(Date date) {
		super(Types.PROTECT_STOP_DATE, date);
	}
}
