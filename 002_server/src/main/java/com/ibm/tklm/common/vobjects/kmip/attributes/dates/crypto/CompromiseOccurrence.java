/*
 * Compromise Occurrence Date attribute: passes the date to AttributeDate with the
 * COMPROMISE_OCCURRENCE_DATE type.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto;

import java.util.Date;

import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;

public class CompromiseOccurrence extends AttributeDate {

	public CompromiseOccurrence(Date date) {
		super(Types.COMPROMISE_OCCURRENCE_DATE, date);
	}
}
