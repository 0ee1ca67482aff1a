// Stand-in for the maker's certificate-client attribute set: named values in insertion order (the
// usage flag is not kept).
package com.ibm.security.certclient.base;

import java.util.LinkedHashMap;
import java.util.Map;

public class PkAttrs {
	private final Map<String, PkAttr> attrs = new LinkedHashMap<String, PkAttr>();

	public static class PkAttr {
		private final Object value;

		PkAttr(Object value) {
			this.value = value;
		}

		public Object getValue() {
			return value;
		}
	}

	public void add(String name, int flag, Object value) {
		attrs.putIfAbsent(name, new PkAttr(value));
	}

	public void repOrAdd(String name, int flag, Object value) {
		attrs.put(name, new PkAttr(value));
	}

	public PkAttr get(String name) {
		return attrs.get(name);
	}

	public boolean has(String name) {
		return attrs.containsKey(name);
	}
}
