package com.ibm.tklm.common.vobjects;

import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import java.util.List;

public class KeyOpStatus {
	private List<String> duplicatedAliasList;
	private List<String> successfulAliasList;
	private List<String> failedAliasList;
	public void setDuplicatedAliasList(List<String> duplicatedAliasList) {
		this.duplicatedAliasList = duplicatedAliasList;
	}
	public void setSuccessfulAliasList(List<String> successfulAliasList) {
		this.successfulAliasList = successfulAliasList;
	}
	public void setFailedAliasList(List<String> failedAliasList) {
		this.failedAliasList = failedAliasList;
	}
	public List<Exception> getExceptions() {
		return null;
	}
	public List<String> getDuplicatedAliasList() {
		return duplicatedAliasList;
	}
	public List<String> getSuccessfulAliasList() {
		return successfulAliasList;
	}
	public List<String> getFailedAliasList() {
		return failedAliasList;
	}
	public void addDuplicatedAlias(String p0) {
		
	}
	public void addFailedAlias(String p0) {
		
	}
	public void addException(TklmDataStoreException p0) {
		
	}
	public void addSuccessfulAlias(String p0) {
		
	}
}
