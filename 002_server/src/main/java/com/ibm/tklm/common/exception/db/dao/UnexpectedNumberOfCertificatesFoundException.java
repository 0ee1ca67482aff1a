/*
 * Data store error that carries how many certificates were expected and how many were found; both
 * counts start at 0 and are set through setters afterwards.
 */
package com.ibm.tklm.common.exception.db.dao;

public class UnexpectedNumberOfCertificatesFoundException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	private int certificatesExpected;

	public void setCertificatesExpected(int certificatesExpected) {
		this.certificatesExpected = certificatesExpected;
	}

	private int certificatesFound;

	public void setCertificatesFound(int certificatesFound) {
		this.certificatesFound = certificatesFound;
	}
}
