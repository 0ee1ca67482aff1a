/*
 * Collects the outcome of a key operation in four lists: the aliases it created, the aliases it
 * found already present, the aliases it failed on, and the exceptions it met. Callers append to
 * these lists through the add methods and read them back through the getters.
 */
package com.ibm.tklm.common.vobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a key generation: the aliases created, already present or failed, and the
 * exceptions met.
 */
public class KeyOpStatus {
	/**
	 * Every list starts empty, so the add methods meet a null list only if a setter was given
	 * null.
	 */
	private List<String> successfulAliasList = new ArrayList<String>();
	private List<String> duplicatedAliasList = new ArrayList<String>();
	private List<String> failedAliasList = new ArrayList<String>();
	private List<Exception> exceptions = new ArrayList<Exception>();

	/**
	 * Returns the held list, not a copy, so any change made through the result shows in this
	 * status too.
	 */
	public List<String> getSuccessfulAliasList() {
		return successfulAliasList;
	}

	/**
	 * Replaces the list object itself, so later addSuccessfulAlias calls append to the caller's
	 * list.
	 */
	public void setSuccessfulAliasList(List<String> successfulAliasList) {
		this.successfulAliasList = successfulAliasList;
	}

	public void addSuccessfulAlias(String alias) {
		successfulAliasList.add(alias);
	}

	public List<String> getDuplicatedAliasList() {
		return duplicatedAliasList;
	}

	public void setDuplicatedAliasList(List<String> duplicatedAliasList) {
		this.duplicatedAliasList = duplicatedAliasList;
	}

	public void addDuplicatedAlias(String alias) {
		duplicatedAliasList.add(alias);
	}

	public List<String> getFailedAliasList() {
		return failedAliasList;
	}

	public void setFailedAliasList(List<String> failedAliasList) {
		this.failedAliasList = failedAliasList;
	}

	public void addFailedAlias(String alias) {
		failedAliasList.add(alias);
	}

	public List<Exception> getExceptions() {
		return exceptions;
	}

	public void addException(Exception exception) {
		exceptions.add(exception);
	}
}
