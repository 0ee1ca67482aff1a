/*
 * Checks SqlOr: with the true flag, strings come back quoted, upper-cased, comma-joined and with
 * single quotes doubled; an empty array gives null; ints are joined unquoted.
 */
package com.ibm.tklm.server.db.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SQLFactoryUtilTest {

	@Test
	public void quotesEscapesAndJoinsValues() {
		assertEquals("'A','O''B'", SQLFactoryUtil.SqlOr(new String[] { "a", "O'b" }, true));
		assertNull(SQLFactoryUtil.SqlOr(new String[0]));
		assertEquals("1,2,3", SQLFactoryUtil.SqlOr(new int[] { 1, 2, 3 }));
	}
}
