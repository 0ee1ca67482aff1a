/*
 * Original Creation Date attribute: passes the date to AttributeDate with the
 * ORIGINAL_CREATION_DATE type.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.dates;

import java.util.Date;

import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;

public class OriginalCreation extends AttributeDate {

	public OriginalCreation(Date date) {
		super(Types.ORIGINAL_CREATION_DATE, date);
	}
}
