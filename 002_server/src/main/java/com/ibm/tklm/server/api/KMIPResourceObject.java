/*
 * Wraps a KMIPObject as a KLMResource; with a null object the resource name falls back to a fixed
 * string and the owner is null, otherwise both come from the object.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.vobjects.kmip.KMIPObject;

public class KMIPResourceObject implements KLMResource {

	private KMIPObject kmipObject;

	public KMIPResourceObject(KMIPObject kmipObject) {
		this.kmipObject = kmipObject;
	}

	public String getResourceName() {
		if (kmipObject != null)
			return kmipObject.toString();
		else
			return "KMIPResourceObject";
	}

	public String getOwner() {
		if (kmipObject != null)
			return kmipObject.getOwner();
		
		return null;
	}

	public KMIPObject getObject() {
		return kmipObject;
	}
}
