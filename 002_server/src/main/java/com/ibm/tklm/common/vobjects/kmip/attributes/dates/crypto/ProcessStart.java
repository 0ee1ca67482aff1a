/*
 * Process Start Date attribute: passes the date to AttributeDate with the PROCESS_START_DATE type.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto;

import java.util.Date;

import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;

public class ProcessStart extends AttributeDate {

	public ProcessStart(Date date) {
		super(Types.PROCESS_START_DATE, date);
	}
}
