package com.ibm.tklm.common.vobjects.kmip;

/**
 * The answer to a KMIP Obtain Lease: the lease time in seconds and the time (seconds since the
 * epoch) of the object's last change.
 */
public class ObtainLeaseResponse {
	private int leaseTime;
	private long lastChangeDate;

	public ObtainLeaseResponse(int leaseTime, long lastChangeDate) {
		this.leaseTime = leaseTime;
		this.lastChangeDate = lastChangeDate;
	}
}
