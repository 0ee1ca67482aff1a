/*
 * Starts the REST web app once per JVM in an embedded Jetty server and gives test classes static
 * helpers to call it. startServer builds the server only while context is null, then logs in as
 * the administrator and stores the session token in token. call adds that token as an
 * Authorization header and delegates to send. body builds JSON from alternating names and values.
 * Because all state is static, a test that ends the session must log in again so that later tests
 * still have a valid token.
 */
package com.ibm.tklm.server.api.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.server.ServerStartListener;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.BeforeClass;

/**
 * The web app as web.xml joins it (ServerStartListener, TKLMRestServlet on /rest/*) in an embedded Jetty on a
 * free port, shared by the REST tests of one JVM; HTTP calls with the administrator's token.
 */
public abstract class RestTestBase {

	static final String ADMIN = "SKLMAdmin";
	static final String PASSWORD = "Sklm-Admin-1";
	/**
	 * Goes in front of the token to form the Authorization header value.
	 */
	static final String PREFIX = "Session userAuthId: ";
	static ServletContextHandler context;
	static String base;
	static String token;

	@BeforeClass
	public static void startServer() throws Exception {
		// Each subclass runs this @BeforeClass method, so the null check keeps it to one server
		// per JVM.
		if (context == null) {
			// Port 0 lets Jetty bind a free port. The actual port is read from the connector after
			// start.
			Server server = new Server(0);
			ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
			handler.addEventListener(new ServerStartListener());
			ServletHolder holder = handler.addServlet(TKLMRestServlet.class, "/rest/*");
			// Names the JAX-RS Application class that the servlet loads its resources from.
			holder.setInitParameter("javax.ws.rs.Application", TKLMRestApp.class.getName());
			// A positive init order loads the servlet when the server starts, not on the first
			// request.
			holder.setInitOrder(1);
			server.setHandler(handler);
			server.start();
			base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/rest/";
			context = handler;
		}
		// Logs in again for every test class, so each class starts with a valid token.
		token = login(ADMIN, PASSWORD);
	}

	static String login(String user, String password) throws Exception {
		HttpResponse<String> answer = send("POST", "v1/ckms/login", body("userid", user, "password", password));
		// The token is taken as the first value of the login JSON object.
		return (String) ((Map) parse(ok(answer))).values().iterator().next();
	}

	static HttpResponse<String> send(String method, String path, Object body, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
				.method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body.toString()));
		// Headers are only set when some are given, and they must come as name/value pairs.
		if (headers.length > 0) {
			request.headers(headers);
		}
		return HttpClient.newHttpClient().send(request.build(), BodyHandlers.ofString());
	}

	/** A call with the administrator's token. */
	static HttpResponse<String> call(String method, String path, Object body, String... headers) throws Exception {
		// The first two slots hold the Authorization header, and the caller's pairs are copied
		// after them.
		String[] all = new String[headers.length + 2];
		all[0] = "Authorization";
		all[1] = PREFIX + token;
		System.arraycopy(headers, 0, all, 2, headers.length);
		return send(method, path, body, all);
	}

	static JSONObject body(Object... pairs) {
		// An ordered object keeps the members in the order given.
		JSONObject object = new OrderedJSONObject();
		// An odd number of arguments throws ArrayIndexOutOfBoundsException at pairs[i + 1].
		for (int i = 0; i < pairs.length; i += 2) {
			object.put(pairs[i], pairs[i + 1]);
		}
		return object;
	}

	/** The first text in the body matching the pattern, e.g. an alias or a uuid. */
	static String find(String pattern, String text) {
		java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(pattern).matcher(text);
		assertTrue(pattern + " in " + text, matcher.find());
		return matcher.group();
	}

	static Object parse(String text) throws Exception {
		return JSONObject.parse(new StringReader(text));
	}

	/** Asserts status 200 and returns the body. */
	static String ok(HttpResponse<String> answer) {
		// The failure message shows the method, URI and body, so a failed call reads as its
		// request.
		assertEquals(answer.request().method() + " " + answer.uri() + ": " + answer.body(), 200, answer.statusCode());
		return answer.body();
	}
}
