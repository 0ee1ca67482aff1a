/*
 * Archive Date attribute: passes the date to AttributeDate with the ARCHIVE_DATE type.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.dates;

import java.util.Date;

import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;

public class Archive extends AttributeDate {

	public Archive(Date date) {
		super(Types.ARCHIVE_DATE, date);
	}
}
