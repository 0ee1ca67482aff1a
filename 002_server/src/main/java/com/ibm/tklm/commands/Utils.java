package com.ibm.tklm.commands;

import com.ibm.tklm.common.exception.KLMException;

/** Checks of command and request parameters. */
public class Utils {

	public static boolean isEmptyOrNull(String value) {
		return value == null || value.trim().length() == 0;
	}

	/** An alias may have at most 256 characters (blanks around it not counted). */
	public static void checkAliasLength(String alias) throws KLMException {
		if (alias.trim().length() > 256) {
			throw new KLMException("CTGKS0072E", new Object[] { alias });
		}
	}
}
