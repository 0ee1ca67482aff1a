package com.ibm.tklm.common.vobjects.kmip;

public class ObtainLeaseResponse {
	public ObtainLeaseResponse(int p0, long p1) {
	}
}
