package com.ibm.tklm.common.exception.db.dao;

public class UnexpectedNumberOfCertificatesFoundException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public UnexpectedNumberOfCertificatesFoundException() {
		super();
	}
	public UnexpectedNumberOfCertificatesFoundException(String messageID) {
		super(messageID);
	}
	public UnexpectedNumberOfCertificatesFoundException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}
	public UnexpectedNumberOfCertificatesFoundException(Throwable cause) {
		super(cause);
	}

	private int certificatesExpected;

	public void setCertificatesExpected(int certificatesExpected) {
		this.certificatesExpected = certificatesExpected;
	}

	private int certificatesFound;

	public void setCertificatesFound(int certificatesFound) {
		this.certificatesFound = certificatesFound;
	}
}
