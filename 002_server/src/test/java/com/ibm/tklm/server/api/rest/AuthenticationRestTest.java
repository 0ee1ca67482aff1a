/*
 * Checks REST session handling: login hands back the token the base class already holds, logout
 * and the idle-session cleaner make that token invalid, and missing or unknown tokens are refused.
 * Tests that end the session log in again at the end, because every other test reads the shared
 * static token.
 */
package com.ibm.tklm.server.api.rest;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

/**
 * Log in and out, and the rules every v1 call rests on.
 */
public class AuthenticationRestTest extends RestTestBase {

	@Test
	public void loginGivesOneTokenUntilLogout() throws Exception {
		assertEquals(token, login(ADMIN, PASSWORD));
		ok(call("GET", "v1/ckms/counts", null));
		ok(send("DELETE", "v1/ckms/logout", body("userAuthId", token)));
		assertEquals(401, call("GET", "v1/ckms/counts", null).statusCode());
		token = login(ADMIN, PASSWORD);
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		assertEquals(401, send("POST", "v1/ckms/login", body("userid", ADMIN, "password", "wrong-password")).statusCode());
	}

	@Test
	public void callsNeedAKnownToken() throws Exception {
		assertEquals(400, send("GET", "v1/keys", null).statusCode());
		assertEquals(401, send("GET", "v1/keys", null, "Authorization", PREFIX + "no-such-token").statusCode());
	}

	@Test
	public void idleSessionIsRemoved() throws Exception {
		UserContext user = (UserContext) context.getServletContext().getAttribute(ADMIN);
		// Setting the last access time to the epoch makes the session look idle long enough for
		// the cleaner to remove it.
		user.userLastAccessTime = new Date(0);
		new UserSessionCleanerTask(context.getServletContext()).run();
		assertEquals(401, call("GET", "v1/ckms/counts", null).statusCode());
		token = login(ADMIN, PASSWORD);
	}
}
