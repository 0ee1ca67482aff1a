/*
 * Stand-in for the host's SDO helper of the user-management service: makes the root data object and, in
 * its list property "entities" or "controls", an entity or control data object of a type (its property
 * "_type"). Plain maps; read by LocalServiceProvider.login.
 */
package com.ibm.websphere.wim.util;

import commonj.sdo.DataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SDOHelper {

	public static DataObject createRootDataObject() {
		return new MapDataObject();
	}

	public static DataObject createEntityDataObject(DataObject root, String namespace, String type) {
		return add(root, "entities", type);
	}

	public static DataObject createControlDataObject(DataObject root, String namespace, String type) {
		return add(root, "controls", type);
	}

	private static DataObject add(DataObject root, String listName, String type) {
		DataObject child = new MapDataObject();
		child.set("_type", type);
		root.getList(listName).add(child);
		return child;
	}

	private static class MapDataObject extends HashMap<String, Object> implements DataObject {

		public void set(String path, Object value) {
			put(path, value);
		}

		public Object get(String path) {
			return super.get(path);
		}

		public List getList(String path) {
			return (List) computeIfAbsent(path, name -> new ArrayList());
		}
	}
}
