/*
 * Declares one call that returns the server's version information as a Versions object for a user
 * session.
 */
package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.Versions;

/*
 * Version information of the server.
 */
public abstract class InfoServiceSpi {
	public abstract Versions getVersions(KLMUserSession sess) throws KLMException;
}
