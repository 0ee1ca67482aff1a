/*
 * Last Change Date attribute: passes the date to AttributeDate with the LAST_CHANGED_DATE type.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.dates;

import java.util.Date;

import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;

public class LastChanged extends AttributeDate {

	public LastChanged(Date date) {
		super(Types.LAST_CHANGED_DATE, date);
	}
}
