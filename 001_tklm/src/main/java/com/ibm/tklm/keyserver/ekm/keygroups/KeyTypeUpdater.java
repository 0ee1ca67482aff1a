/*
 * A privileged action whose run writes the given key back through the key service, keyed by the
 * key's own alias, with null as the first argument. Its result is always null.
 */
package com.ibm.tklm.keyserver.ekm.keygroups;

import java.security.PrivilegedExceptionAction;

import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.server.api.KeyOperationService;

/**
 * Stores the changed key under its alias, as the server.
 */
class KeyTypeUpdater implements PrivilegedExceptionAction {
	final KeyGroupManager owner;
	final KeyOperationService service;
	final KLMKey value;

	KeyTypeUpdater(KeyGroupManager owner, KeyOperationService service, KLMKey value) {
		this.owner = owner;
		this.service = service;
		this.value = value;
	}

	public Object run() throws Exception {
		service.updateKey(null, value.getAlias(), value);
		return null;
	}
}
