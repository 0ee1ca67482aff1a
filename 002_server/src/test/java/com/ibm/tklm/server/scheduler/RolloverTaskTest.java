/*
 * Runs the whole flow through the service layer as SKLMAdmin. It creates group rolltest for the
 * LTO device type, generates one key with prefix rol into defaultKeyStore and adds it to the
 * group. It then schedules an LTO_DEFAULT_SYSTEM_ROLLOVER naming rolltest one second ahead. It
 * polls every 200 ms, first until the LTO device type's symmetricKeySet attribute is rolltest,
 * then until no listed rollover targets rolltest.
 */
package com.ibm.tklm.server.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMKeyRollOver;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.ServerStartListener;
import com.ibm.tklm.server.api.GroupService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.util.Date;

import org.junit.Test;

/**
 * A key group rollover added through the config service fires in the scheduler, becomes the
 * device type's default key group and, having run, leaves the list of rollovers.
 */
public class RolloverTaskTest {

	@Test
	public void rolloverFiresAndSetsTheDeviceTypeDefault() throws Exception {
		ServerStartListener.start();
		KLMUserSession admin = new KLMUserSession("SKLMAdmin", false);
		int lto = ServiceFactory.getDeviceService().lookupDeviceType(admin, "LTO").getInstanceId();
		KLMKeyGroup group = new KLMKeyGroup();
		group.setGroupName("rolltest");
		group.setDeviceType(lto);
		GroupService groups = ServiceFactory.getGroupService();
		groups.createGroup(admin, group);
		KLMKeyStore keyStore = new KLMKeyStore();
		keyStore.setKeyStoreName("defaultKeyStore");
		KLMKey key = new KLMKey();
		// A count of 1 is asked for, so the first successful alias is the only key; its name is
		// taken from the result because the server builds it from the prefix.
		key.setAlias(ServiceFactory.getKeyOperationService().generateKeys(admin, "LTO", null, "rol", 1, keyStore).getSuccessfulAliasList().get(0));
		key.setKeyStoreName("defaultKeyStore");
		// The group is named only by a fresh object carrying its name, and the key by its alias
		// and key store name.
		KLMKeyGroup named = new KLMKeyGroup();
		named.setGroupName("rolltest");
		groups.addGroupEntry(admin, key, named);

		KLMKeyRollOver rollover = new KLMKeyRollOver();
		rollover.setType("LTO_DEFAULT_SYSTEM_ROLLOVER");
		rollover.setTargetName("rolltest");
		rollover.setDeviceTypeName("LTO");
		// One second ahead, so the scheduler should fire well inside the 60-second wait.
		rollover.setEffectiveDate(new Date(System.currentTimeMillis() + 1000));
		ServiceFactory.getConfigService().addRollOver(admin, rollover);

		DataStoreLocal dataStore = APIUtil.getDataStore();
		// Both loops share this one deadline, so the second loop gets only the time the first
		// left.
		long deadline = System.currentTimeMillis() + 60000;
		while (!"rolltest".equals(dataStore.getDeviceTypeAttributes(lto).getProperty("symmetricKeySet")) && System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
		}
		// Asserted after the loop so that a timeout fails with the actual value.
		assertEquals("rolltest", dataStore.getDeviceTypeAttributes(lto).getProperty("symmetricKeySet"));
		while (listed(admin) && System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
		}
		assertFalse(listed(admin));
	}

	private static boolean listed(KLMUserSession admin) throws Exception {
		// True while any LTO default rollover still targets rolltest.
		return ServiceFactory.getConfigService().listRollOvers(admin, "LTO_DEFAULT_SYSTEM_ROLLOVER", "LTO").stream().anyMatch(r -> "rolltest".equals(r.getTargetName()));
	}
}
