package com.ibm.tklm.common.exception.db.dao;

import com.ibm.tklm.common.exception.KLMException;

/** Failure of the data store; may name the kind, uuid and name of the object concerned. */
public class TklmDataStoreException extends KLMException {

	private static final long serialVersionUID = 1L;

	public enum OBJECT_TYPE {
		CERTIFICATE, CLIENT, CLIENTKEYCERT, DEVICE, DEVICEAUDIT, DEVICETYPE, GROUP, KEY, KEYSTORE, KMIP_TEMPLATE, MACHINETYPE, SECRET_DATA
	}

	private String objectType;
	protected String objectUUID;
	protected String objectName;

	public TklmDataStoreException() {
		super();
	}

	public TklmDataStoreException(String messageID) {
		super(messageID);
	}

	public TklmDataStoreException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public TklmDataStoreException(Throwable cause) {
		super(cause);
	}

	public void setObjectType(OBJECT_TYPE objectType) {
		this.objectType = objectType.name();
	}

	/** The kind of object as a text to show. */
	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public void setObjectUUID(String objectUUID) {
		this.objectUUID = objectUUID;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}
}
