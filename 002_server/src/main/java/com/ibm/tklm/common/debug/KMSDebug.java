/*
 * Writes trace lines for named components to one appending log, filtered by a component set read
 * from config. Every getInstance and getDebug call returns the single instance, so the filter
 * holds for the whole process. refresh rebuilds the set and swaps it in whole. Every line passes
 * through write, which checks the filter again and opens the file on first use.
 */
package com.ibm.tklm.common.debug;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.util.TKLMUtil;

/**
 * Trace of the program. The config key "debug" names the components traced, comma separated
 * ("all" for every one, "none" or absent for none); lines go to logs/trace.log under the root.
 */
public class KMSDebug {

	private static final KMSDebug instance = new KMSDebug();

	/**
	 * Volatile so isOn sees the newest set without locking; refresh replaces the set and never
	 * changes one in place.
	 */
	private volatile Set<String> components = new HashSet<String>();
	/**
	 * Null until the first traced line, then kept open for all later lines.
	 */
	private PrintWriter out;

	public static KMSDebug getInstance() {
		return instance;
	}

	/**
	 * The component argument plays no part; all callers share one filter.
	 */
	public static KMSDebug getInstance(String component) {
		return instance;
	}

	public static KMSDebug getDebug() {
		return instance;
	}

	public void init(Config config) {
		refresh(config);
	}

	/**
	 * Example: the value " Config, NONE, all " yields {config, all}, because blanks and "none" are
	 * dropped and the rest trimmed and lowercased. An absent key or a failure reading the config
	 * leaves the set empty, which turns tracing off.
	 */
	public synchronized void refresh(Config config) {
		Object value = null;
		try {
			value = config.get("debug");
		} catch (Exception e) {
		}
		Set<String> set = new HashSet<String>();
		if (value != null) {
			for (String s : value.toString().split(",")) {
				if (s.trim().length() > 0 && !s.trim().equalsIgnoreCase("none")) {
					set.add(s.trim().toLowerCase());
				}
			}
		}
		components = set;
	}

	public boolean isOn(String component) {
		Set<String> set = components;
		// The component is lowercased before lookup, so matching ignores case; a null component
		// matches only through "all".
		return !set.isEmpty() && (set.contains("all") || (component != null && set.contains(component.toLowerCase())));
	}

	public void entry(String component, String className, String methodName) {
		write(component, className, methodName, "ENTRY", null);
	}

	public void entry(String component, String className, String methodName, Object param) {
		if (isOn(component)) {
			// The filter is checked first so the parameter text is built only when the line will
			// be written.
			write(component, className, methodName, "ENTRY " + text(param), null);
		}
	}

	public void exit(String component, String className, String methodName) {
		write(component, className, methodName, "EXIT", null);
	}

	public void exit(String component, String className, String methodName, Object result) {
		if (isOn(component)) {
			write(component, className, methodName, "EXIT " + text(result), null);
		}
	}

	public void trace(String component, String className, String methodName, Object message) {
		if (isOn(component)) {
			if (message instanceof Throwable) {
				write(component, className, methodName, "", (Throwable) message);
			} else {
				write(component, className, methodName, text(message), null);
			}
		}
	}

	/** detail: a Throwable (its stack is written) or parameters of the message. */
	public void trace(String component, String className, String methodName, String message, Object detail) {
		// A Throwable detail goes straight to write, which applies the filter itself.
		if (detail instanceof Throwable) {
			write(component, className, methodName, message, (Throwable) detail);
		} else if (isOn(component)) {
			write(component, className, methodName, message + " " + text(detail), null);
		}
	}

	private static String text(Object o) {
		// Arrays, nested ones too, print element by element; null prints as "null".
		return (o instanceof Object[]) ? Arrays.deepToString((Object[]) o) : String.valueOf(o);
	}

	private synchronized void write(String component, String className, String methodName, String message, Throwable t) {
		if (!isOn(component)) {
			return;
		}
		// Any failure opening or writing is swallowed, so tracing never throws to its callers. If
		// opening failed, out stays null and the next line tries again.
		try {
			if (out == null) {
				File file = new File(TKLMUtil.TKLM_ROOT + File.separator + "logs" + File.separator + "trace.log");
				file.getParentFile().mkdirs();
				// Append mode keeps earlier traces; autoflush pushes each println to disk at once.
				out = new PrintWriter(new FileWriter(file, true), true);
			}
			out.println(new Date() + " [" + Thread.currentThread().getName() + "] " + component + " " + className + "."
					+ methodName + " " + message);
			if (t != null) {
				t.printStackTrace(out);
			}
		} catch (Exception e) {
		}
	}
}
