/*
 * A privileged action whose run passes the template key to the key service's search, with null as
 * the first argument. It returns the search result as is, and exceptions propagate.
 */
package com.ibm.tklm.keyserver.ekm.keygroups;

import java.security.PrivilegedExceptionAction;

import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.server.api.KeyOperationService;

/**
 * Searches the keys that match the template, as the server.
 */
class KeyLookupAction implements PrivilegedExceptionAction {
	final KeyGroupManager owner;
	final KeyOperationService service;
	final KLMKey value;

	KeyLookupAction(KeyGroupManager owner, KeyOperationService service, KLMKey value) {
		this.owner = owner;
		this.service = service;
		this.value = value;
	}

	public Object run() throws Exception {
		return service.searchKeys(null, value);
	}
}
