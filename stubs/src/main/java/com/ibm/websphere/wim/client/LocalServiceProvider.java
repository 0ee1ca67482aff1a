/*
 * Stand-in for the host's user-management service: login checks the PersonAccount entity of the data
 * object (principalName, password bytes) against the users file through UserRegistry.checkPassword;
 * returns the data object when they match, else throws PasswordCheckFailedException.
 */
package com.ibm.websphere.wim.client;

import com.ibm.websphere.security.UserRegistry;
import com.ibm.websphere.wim.exception.PasswordCheckFailedException;

import commonj.sdo.DataObject;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class LocalServiceProvider {

	public LocalServiceProvider(Object properties) {
	}

	public DataObject login(DataObject root) throws PasswordCheckFailedException, IOException, GeneralSecurityException {
		for (Object entity : root.getList("entities")) {
			DataObject account = (DataObject) entity;
			if ("PersonAccount".equals(account.get("_type"))) {
				String principalName = (String) account.get("principalName");
				if (UserRegistry.checkPassword(principalName, (byte[]) account.get("password"))) {
					return root;
				}
				throw new PasswordCheckFailedException("the password check failed for " + principalName);
			}
		}
		throw new PasswordCheckFailedException("no PersonAccount to sign in");
	}
}
