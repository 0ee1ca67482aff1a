/*
 * Collects SQL parameter values by name in a HashMap, while a separate list records each name in
 * the order it was added. Every addParam overload and addNullParam writes to both structures.
 * Statement builders in the package read the names through the ordered name iterator to write
 * placeholders. They later bind values through the ordered value iterator, which looks each name
 * up in the map, so both passes follow the same sequence. getOrderedParameterNames joins the names
 * with colons, and the SQL factories add that string to their cache keys.
 */
package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.debug.KMSDebug;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Named SQL parameters, kept in the order they were added.
 */
public class NamedParameters {

	 private static final String className = NamedParameters.class.getName();
	 private final KMSDebug debug = KMSDebug.getDebug();
	 private final String category = "klmstoreapi";


	 // Map containing parameters names (key) and their values (value).
	 Map<String, Object> params = null;
	 /**
	  * Names in the order they were added. A name added twice appears twice here but only once in
	  * params, so this list, not the map, sets the placeholder order and count.
	  */
	 List<String> orderedParamNames = null;

	 public NamedParameters() {
		 params = new HashMap<String, Object>();
		 orderedParamNames = new ArrayList<String>();
	 }

	 public void addParam(String paramName, String paramValue) {
		 String methodName = "addParam(String, String)";
		 // The trace replaces the value with asterisks for names that Utils.isSecret flags, but
		 // the real value is still stored.
		 debug.entry(category, className, methodName, new Object[] { paramName, Utils.isSecret(paramName) ? "******" : paramValue });

		 // Adding a name that already exists overwrites its map value and appends the name again,
		 // so the ordered iterators visit it twice and return the last stored value each time.
		 params.put(paramName, paramValue);
		 orderedParamNames.add(paramName);

		 debug.exit(category, className, methodName);
	 }

	 public void addParam(String paramName, BigDecimal paramValue) {
		 String methodName = "addParam(String, BigInteger)";
		 debug.entry(category, className, methodName, new Object[] { paramName, paramValue });

		 params.put(paramName, paramValue);
		 orderedParamNames.add(paramName);

		 debug.exit(category, className, methodName);
	 }

	 public void addParam(String paramName, int paramValue) {
		 String methodName = "addParam(String, int)";
		 debug.entry(category, className, methodName, new Object[] { paramName, paramValue });

		 params.put(paramName, paramValue);
		 orderedParamNames.add(paramName);

		 debug.exit(category, className, methodName);
	 }

	 public void addParam(String paramName, long paramValue) {
		 String methodName = "addParam(String, long)";
		 debug.entry(category, className, methodName, new Object[] { paramName, paramValue });

		 params.put(paramName, paramValue);
		 orderedParamNames.add(paramName);

		 debug.exit(category, className, methodName);
	 }

	 public void addParam(String paramName, Timestamp paramValue) {
		 String methodName = "addParam(String,  java.sql.Timestamp)";
		 debug.entry(category, className, methodName, new Object[] { paramName, paramValue });

		 params.put(paramName, paramValue);
		 orderedParamNames.add(paramName);

		 debug.exit(category, className, methodName);
	 }

	 public void addParam(String paramName, boolean paramValue) {
		 String methodName = "addParam(String,  boolean)";
		 debug.entry(category, className, methodName, new Object[] { paramName, paramValue });

		 params.put(paramName, paramValue);
		 orderedParamNames.add(paramName);

		 debug.exit(category, className, methodName);
	 }

	 public void addParam(String paramName, char[] paramValue) {
		 String methodName = "addParam(String,  char[])";
		 debug.entry(category, className, methodName, new Object[] { paramName, Utils.isSecret(paramName) ? "******" : paramValue });

		 params.put(paramName, paramValue);
		 orderedParamNames.add(paramName);

		 debug.exit(category, className, methodName);
	 }

	 public void addParam(String paramName, byte[] paramValue) {
		 String methodName = "addParam(String,  byte[])";
		 debug.entry(category, className, methodName, new Object[] { paramName, Utils.isSecret(paramName) ? "******" : paramValue });

		 params.put(paramName, paramValue);
		 orderedParamNames.add(paramName);

		 debug.exit(category, className, methodName);
	 }

	 public void addNullParam(String paramName) {
		 String methodName = "addNullParam(String)";
		 debug.entry(category, className, methodName, new Object[] { paramName });

		 // Storing a null value keeps the name in the key set, so contains() reports it and the
		 // value iterator yields null for its placeholder. getParamValue returns null here, just
		 // as it does for a name never added.
		 params.put(paramName, null);
		 orderedParamNames.add(paramName);

		 debug.exit(category, className, methodName);
	 }

	 public Object getParamValue(String paramName) {
		 String methodName = "getParamValue (String)";
		 debug.entry(category, className, methodName, new Object[] { paramName });

		 debug.exit(category, className, methodName, new Object[] { Utils.isSecret(paramName) ? "******" : params.get(paramName) });
		 return params.get(paramName);
	 }

	 public int getSize() {
		 String methodName = "getSize";
		 debug.entry(category, className, methodName);

		 // Counts distinct names from the map. This can be lower than size() when a name was added
		 // more than once.
		 debug.exit(category, className, methodName, "param size="+params.size());
		 return params.size();
	 }

	 /**
	  * Returns the live map itself rather than a copy, so changes made by a caller show up in this
	  * object.
	  */
	 Map getMap() {
		 return params;
	 }

	 Iterator getOrderedNameIterator() {
		 return new OrderedNameIterator();
	 }

	 public class OrderedNameIterator implements Iterator {

		 /**
		  * Each iterator gets its own cursor over the shared name list. Adding parameters while
		  * one is open makes its next call fail with the list's ConcurrentModificationException.
		  */
		 private final Iterator iter = orderedParamNames.iterator();


		 @Override
		 public boolean hasNext() {
			 return iter.hasNext();
		 }

		 @Override
		 public String next() {
			 return (String)iter.next();
		 }

		 @Override
		 public void remove() {
			 throw new UnsupportedOperationException();
		 }

	 }

	 Iterator getOrderedValueIterator() {
		 return new OrderedValueIterator();
	 }

	 public class OrderedValueIterator implements Iterator {

		 private final Iterator iter = orderedParamNames.iterator();


		 @Override
		 public boolean hasNext() {
			 return iter.hasNext();
		 }

		 @Override
		 public Object next() {
			 String name = (String)iter.next();
			 // The value is read from the map when next() is called, not when the iterator was
			 // created.
			 return params.get(name);
		 }

		 @Override
		 public void remove() {
			 throw new UnsupportedOperationException();
		 }

	 }

	 @Override
	 public String toString() {
		 StringBuffer buffer = new StringBuffer();
		 Object value = null;
		 String name = null;
		 // Walks the HashMap keys, so lines come out in hash order rather than insertion order,
		 // and a repeated name is shown once.
		 Iterator iterator = params.keySet().iterator();
		 while (iterator.hasNext()) {
			 name = (String)iterator.next();
			 value = params.get(name);
			 buffer.append(name + ": ");
			 if (Utils.isSecret(name)) {
				 buffer.append("******");
			 } else {
				 buffer.append(value);
			 }
			 if (iterator.hasNext()) {
				 buffer.append("\n");
			 }
		 }
		 return buffer.toString();
	 }

	 public String getOrderedParameterNames() {
		 String methodName = "getOrdereParameterNames()";
		 debug.entry(category, className, methodName);

		 StringBuffer buffer = new StringBuffer();
		 Iterator iterator = this.orderedParamNames.iterator();

		 // Example: names A, B and C added in that order give "A:B:C"; with no names the result is
		 // an empty string.
		 while (iterator.hasNext()) {
			 buffer.append((String)iterator.next());
			 // Add the delimiter
			 if (iterator.hasNext()) {
				 buffer.append(":");
			 }
		 }
		 debug.exit(category, className, methodName, buffer.toString());

		 return buffer.toString();
	 }

	 public int size() {
		 int count = 0;
		 // Counts every addition, duplicates included, from the ordered list. The SQL factories
		 // test this count to decide whether to write a WHERE clause.
		 if (orderedParamNames != null) {
			 count = orderedParamNames.size();
		 }
		 return count;
	 }

	 /**
	  * Returns true if the filter parameter map contains an entry for the key.
	  */
	 public boolean contains(String key) {
		 return this.params.containsKey(key);
	 }
}
