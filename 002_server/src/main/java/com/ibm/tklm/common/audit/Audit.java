/*
 * Appends audited events as lines to one file, filtered by type and outcome. A single shared
 * instance is configured by init from Config, which replaces the type set, the outcome set and the
 * file together under the lock; refresh simply reruns init. isOn answers the filter. record does
 * no filtering and appends whenever a file is set.
 */
package com.ibm.tklm.common.audit;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.TKLMUtil;

/**
 * The audit log: one line per recorded event, in the file Audit.handler.file.name (relative to the
 * root). Audit.event.types names the event types recorded ("all", "none" or a list) and
 * Audit.event.outcome the outcomes (success, failure).
 */
public class Audit {

	private static final Audit instance = new Audit("logs/audit/audit.log");

	private final String defaultFileName;
	/**
	 * The sets start empty, so isOn is false for everything before init.
	 */
	private Set<String> types = new HashSet<String>();
	private Set<String> outcomes = new HashSet<String>();
	private File file;

	protected Audit(String defaultFileName) {
		this.defaultFileName = defaultFileName;
	}

	public static Audit getInstance() {
		return instance;
	}

	public void init(Config config) throws KLMException {
		init(config.get("Audit.event.types"), config.get("Audit.event.outcome"), config.get("Audit.handler.file.name"));
	}

	public void refresh(Config config) throws KLMException {
		init(config);
	}

	/** Stops recording until the next init. */
	public synchronized void shutdown() {
		file = null;
	}

	protected synchronized void init(Object eventTypes, Object eventOutcomes, Object fileName) {
		types = split(eventTypes);
		outcomes = split(eventOutcomes);
		String name = (fileName == null) ? defaultFileName : fileName.toString();
		// One leading slash is stripped so the name always resolves under TKLM_ROOT; for example,
		// /logs/a.log becomes logs/a.log under the root.
		file = new File(TKLMUtil.TKLM_ROOT, name.startsWith("/") ? name.substring(1) : name);
	}

	private static Set<String> split(Object value) {
		// The value is lowercased, spaces are removed and it is split on comma or semicolon, so "
		// Runtime ; Authentication" gives {runtime, authentication}. A null value gives an empty
		// set.
		return new HashSet<String>(Arrays.asList(value == null ? new String[0] : value.toString().toLowerCase().replace(" ", "").split("[,;]")));
	}

	public synchronized boolean isOn(String eventType, String outcome) {
		// "all" covers any type, but outcomes have no wildcard. With types all and outcome
		// failure, isOn("runtime", "success") is false.
		return (types.contains("all") || types.contains(eventType)) && outcomes.contains(outcome);
	}

	public synchronized void record(Audit_Event event) throws KLMException {
		// Before init, or after shutdown, recording silently does nothing.
		if (file == null) {
			return;
		}
		// The directories are created on every record, so a log folder removed at run time is made
		// again.
		file.getParentFile().mkdirs();
		try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
			out.println(event);
		} catch (Exception e) {
			throw new KLMException(e);
		}
	}
}
