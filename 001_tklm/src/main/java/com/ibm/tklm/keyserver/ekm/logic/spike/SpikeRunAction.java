package com.ibm.tklm.keyserver.ekm.logic.spike;

import java.security.PrivilegedExceptionAction;

/**
 * Runs the message loop of a SpikeLogic connection under the subject it is given to.
 */
class SpikeRunAction implements PrivilegedExceptionAction {
	final SpikeLogic owner;

	SpikeRunAction(SpikeLogic owner) {
		this.owner = owner;
	}

	public Object run() throws Exception {
		owner.LogicProcessMsg();
		return null;
	}
}
