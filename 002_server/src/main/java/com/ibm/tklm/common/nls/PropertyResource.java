package com.ibm.tklm.common.nls;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the message bundle com.ibm.tklm.common.nls.messages: the message ids (CTGKM…, CTGKS…) and
 * labels of every part. The prefix callers give (com.ibm.tklm.messages., i18n.admin.cli., …) names
 * the part; all parts share the one bundle. getString gives an unknown key back as it is; the other
 * lookups throw MissingResourceException for it.
 */
public class PropertyResource {

	private static final String BUNDLE = "com.ibm.tklm.common.nls.messages";

	private ResourceBundle bundle;

	public PropertyResource() {
		this(Locale.getDefault(), null);
	}

	public PropertyResource(String prefix) {
		this(Locale.getDefault(), prefix);
	}

	public PropertyResource(Locale locale, String prefix) {
		setLocale(locale);
	}

	public void setLocale(Locale locale) {
		bundle = ResourceBundle.getBundle(BUNDLE, locale == null ? Locale.getDefault() : locale);
	}

	public String getString(String key) throws MissingResourceException {
		return bundle.containsKey(key) ? bundle.getString(key) : key;
	}

	public String getFormattedString(String key, Object[] params) throws MissingResourceException {
		String text = bundle.getString(key);
		return (params == null || params.length == 0) ? text : MessageFormat.format(text, params);
	}

	public String getFormattedString(String key, Object param) throws MissingResourceException {
		return getFormattedString(key, param == null ? null : new Object[] { param });
	}

	/** Wording of the product a reseller may replace, kept in the same bundle. */
	public String getOemString(String key) throws MissingResourceException {
		return bundle.getString(key);
	}
}
