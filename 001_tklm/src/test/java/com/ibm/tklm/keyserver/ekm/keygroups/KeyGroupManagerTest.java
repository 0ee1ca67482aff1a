package com.ibm.tklm.keyserver.ekm.keygroups;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.ServerStartListener;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.ws.security.core.ContextManagerFactory;

import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.Test;

/** The key lookup of the key server's key groups on a started program (the key server's own start stops at a hidden string). */
public class KeyGroupManagerTest {

	@Test
	public void certificateOfTheDefaultGroupIsLookedUpForAGroupTypeWithoutDeviceType() throws Exception {
		ServerStartListener.start();
		KLMKeyStore keyStore = new KLMKeyStore();
		keyStore.setKeyStoreName("defaultKeyStore");
		ServiceFactory.getCertOperationService().generateSelfSignedCertificate(new KLMUserSession("SKLMAdmin", false), "GENERIC",
				"kgmdefaultgroup", "kgmdefaultgroup", "test", "org", "here", "state", null, "US", 365, keyStore, "RSA");
		// the certificate belongs to the default group (device type 0)
		DataSource source = (DataSource) new InitialContext().lookup("java:comp/env/jdbc/sklmDS");
		try (Connection connection = source.getConnection();
				PreparedStatement update = connection.prepareStatement("UPDATE KMT_CERTSTR_RN SET DEVICE_TYPE_ID = ? WHERE ALIAS = ?")) {
			update.setInt(1, 0);
			update.setString(2, "kgmdefaultgroup");
			update.executeUpdate();
		}
		final KeyGroupManager manager = KeyGroupManager.getInstance(TKLMUtil.getConfig(), Audit.getInstance(), null);
		// no device type has the group type's name: the key is matched against none, and the lookup returns
		ContextManagerFactory.getInstance().runAsSpecified(ContextManagerFactory.getInstance().getServerSubject(),
				new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						return manager.getKey("kgmdefaultgroup", null, "NoSuchDeviceType");
					}
				});
	}
}
