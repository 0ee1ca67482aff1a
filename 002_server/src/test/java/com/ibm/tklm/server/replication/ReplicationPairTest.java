/*
 * Drives two server processes over HTTP as an administrator would. start launches this class's
 * main in a child JVM for each root directory and reads the Jetty port it prints from the log.
 * login and call wrap the REST API with a session token and fail on any status but 200, and find
 * returns the first regex group of a response. The test configures each role, shares one key pair
 * through keytool, waits for the clone's listen port to be bound, and checks replication before
 * and after a restart caused by a restore. Child processes are gathered in processes and killed
 * after each test, whether it passed or failed.
 */
package com.ibm.tklm.server.replication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.tklm.server.ServerStartListener;
import com.ibm.tklm.server.api.rest.TKLMRestApp;
import com.ibm.tklm.server.api.rest.TKLMRestServlet;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Test;

/**
 * Replication between two running instances, each a JVM started here (main below) with its own root, set up
 * as the README says (REST calls, keytool); a key made on the master is in the clone's
 * database after POST v1/replicate/now, again after the clone's restart, and replicate/stop frees the ports.
 */
public class ReplicationPairTest {

	/**
	 * One client serves every REST call. KEYTOOL comes from the JDK that runs the test.
	 */
	static final HttpClient HTTP = HttpClient.newHttpClient();
	static final String KEYTOOL = System.getProperty("java.home") + "/bin/keytool";
	/**
	 * Filled by start; stop kills each entry after the test.
	 */
	final List<Process> processes = new ArrayList<Process>();

	/** One instance: the web app as web.xml joins it, in an embedded Jetty on a free port printed as "PORT n". */
	public static void main(String[] args) throws Exception {
		// Port 0 lets Jetty take any free port, which is read back after start.
		Server server = new Server(0);
		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		handler.addEventListener(new ServerStartListener());
		ServletHolder holder = handler.addServlet(TKLMRestServlet.class, "/rest/*");
		holder.setInitParameter("javax.ws.rs.Application", TKLMRestApp.class.getName());
		// A positive init order loads the REST servlet when the context starts, not on its first
		// request.
		holder.setInitOrder(1);
		server.setHandler(handler);
		server.start();
		// start polls the child's log for this line. It is printed only after server.start
		// returns, so the port is already bound when the parent reads it.
		System.out.println("PORT " + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
		// Blocks for as long as the process lives; the parent ends it with destroyForcibly.
		server.join();
	}

	@After
	public void stop() {
		for (Process process : processes) {
			// Forcible so that servers blocked in join go away even when the test failed midway.
			process.destroyForcibly();
		}
	}

	@Test(timeout = 110000)
	public void keyMadeOnMasterReachesClone() throws Exception {
		// With the default tklm.root of target/test-root, base is target/replication-pair. It is
		// wiped with rm -rf so every run starts from empty roots, which requires an rm command on
		// the path.
		File base = new File(new File(System.getProperty("tklm.root", "target/test-root")).getParentFile(), "replication-pair");
		run("rm", "-rf", base.getPath());
		File master = new File(base, "master"), clone = new File(base, "clone");
		master.mkdirs();
		clone.mkdirs();
		// The master's HTTP server must be up before the clone's start is called, since start
		// waits for PORT. The two listen ports come from freePort and are handed to the configs
		// below.
		int masterHttp = start(master), cloneHttp = start(clone), masterListen = freePort(), cloneListen = freePort();
		// The master gets its own listen port and is pointed at the clone's restore listener as
		// client 1. The clone gets that restore port and the master's listen port.
		String masterToken = setUp(masterHttp, "\"replication.role\":\"master\",\"replication.MasterListenPort\":\"" + masterListen
				+ "\",\"backup.ClientIP1\":\"127.0.0.1\",\"backup.ClientPort1\":\"" + cloneListen + "\",\"backup.EncryptionPassword\":\"Repl-Pass-1\"");
		String cloneToken = setUp(cloneHttp, "\"replication.role\":\"clone\",\"restore.ListenPort\":\"" + cloneListen
				+ "\",\"replication.MasterListenPort\":\"" + masterListen + "\"");
		// Both paths are relative to each instance's root, so master + keystore is
		// master/keystore/tklmKeystore.jceks.
		String keystore = "/keystore/tklmKeystore.jceks", truststore = "/keystore/tklmTruststore.jceks", cert = base + "/repl.cer";
		run(KEYTOOL, "-genkeypair", "-alias", "repl", "-keyalg", "RSA", "-dname", "CN=repl", "-keystore", master + keystore, "-storetype", "jceks", "-storepass", "changeit", "-keypass", "changeit");
		run(KEYTOOL, "-exportcert", "-alias", "repl", "-keystore", master + keystore, "-storetype", "jceks", "-storepass", "changeit", "-file", cert);
		// The copy must follow genkeypair so the clone's keystore holds the same repl key pair.
		// Each truststore then imports the exported certificate, so both sides hold and trust one
		// key.
		Files.copy(new File(master + keystore).toPath(), new File(clone + keystore).toPath());
		run(KEYTOOL, "-importcert", "-noprompt", "-alias", "repl", "-file", cert, "-keystore", master + truststore, "-storetype", "jceks", "-storepass", "changeit");
		run(KEYTOOL, "-importcert", "-noprompt", "-alias", "repl", "-file", cert, "-keystore", clone + truststore, "-storetype", "jceks", "-storepass", "changeit");
		call(cloneHttp, cloneToken, "POST", "v1/replicate/start", "{}");
		// Waits up to 30 seconds, polling every 100 ms, until the clone's restore port can no
		// longer be bound, meaning its listener is up.
		long deadline = System.currentTimeMillis() + 30000;
		while (isFree(cloneListen)) {
			assertTrue("the clone listens on " + cloneListen, System.currentTimeMillis() < deadline);
			Thread.sleep(100);
		}
		replicateKey(masterHttp, masterToken, cloneHttp, cloneListen);
		// the restart after a restore (here one over REST, without the 2 minutes a replication's restore waits first)
		// stops the clone's listener, which sleeps with the last connection marked running, and starts a new one
		String token = login(cloneHttp), backups = new File(base, "clone-backups").getAbsolutePath();
		call(cloneHttp, token, "POST", "v1/ckms/backups", "{\"password\":\"Backup-Pass-1\",\"backupDirectory\":\"" + backups + "\"}");
		// The backup directory is new in a freshly wiped base, so the first backupFilePath in the
		// listing is the backup just made.
		String backup = find("\"backupFilePath\":\"([^\"]+)\"", call(cloneHttp, token, "GET", "v1/ckms/backups?backupDirectory=" + backups, null));
		call(cloneHttp, token, "POST", "v1/ckms/restore", "{\"backupFilePath\":\"" + backup + "\",\"password\":\"Backup-Pass-1\"}");
		// This wait has no deadline of its own; the 110-second test timeout bounds it.
		while (isFree(cloneListen)) {
			Thread.sleep(100);
		}
		// Makes and sends a new key, so a pass shows that the listener started after the restore
		// accepts a replication.
		replicateKey(masterHttp, masterToken, cloneHttp, cloneListen);
		// Stops both sides, then both listen ports must bind again.
		call(cloneHttp, login(cloneHttp), "POST", "v1/replicate/stop", "{}");
		call(masterHttp, masterToken, "POST", "v1/replicate/stop", "{}");
		assertTrue("replicate/stop frees the ports", isFree(cloneListen) && isFree(masterListen));
	}

	static void replicateKey(int masterHttp, String masterToken, int cloneHttp, int cloneListen) throws Exception {
		// The alias is read from the response rather than assumed to be rpk, and that alias is
		// searched for on the clone.
		String alias = find("\"alias\":\"([^\"]+)\"", call(masterHttp, masterToken, "POST", "v1/keys", "{\"alias\":\"rpk\",\"usage\":\"GENERIC\"}"));
		String answer = call(masterHttp, masterToken, "POST", "v1/replicate/now", "{\"hostname\":\"127.0.0.1\",\"port\":\"" + cloneListen + "\"}");
		// The master's answer must contain message id CTGKM2200I; the full answer becomes the
		// failure message.
		assertTrue(answer, answer.contains("CTGKM2200I"));
		assertTrue(call(cloneHttp, login(cloneHttp), "GET", "v1/keys?alias=" + alias, null).contains("\"aliases\":\"" + alias));
	}

	/** The SSL certificate alias repl, the timeout and the role's replication settings over REST. */
	static String setUp(int port, String replication) throws Exception {
		String token = login(port);
		// Creates a self-signed SSL certificate under alias repl on this instance.
		call(port, token, "POST", "v1/certificates", "{\"type\":\"selfsigned\",\"alias\":\"repl\",\"cn\":\"repl\",\"usage\":\"SSL\",\"validity\":\"3650\",\"algorithm\":\"RSA\"}");
		// Makes repl the SSL certificate and sets TransportListener.ssl.timeout to 1.
		call(port, token, "PUT", "v1/configProperties", "{\"config.keystore.ssl.certalias\":\"repl\",\"TransportListener.ssl.timeout\":\"1\"}");
		// replication is pasted between the braces, so callers pass comma-separated "key":"value"
		// pairs without braces; backup.TLSCertAlias is always appended.
		call(port, token, "PUT", "v1/replicationConfigProperties", "{" + replication + ",\"backup.TLSCertAlias\":\"repl\"}");
		return token;
	}

	int start(File root) throws Exception {
		File log = new File(root + ".log");
		// Same JVM and class path, running main with tklm.root set to the root. Output and errors
		// are merged into a log beside the root, e.g. master.log next to master.
		processes.add(new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dtklm.root=" + root, ReplicationPairTest.class.getName()).redirectErrorStream(true).redirectOutput(log).start());
		long deadline = System.currentTimeMillis() + 60000;
		// Polls every 200 ms for up to 60 seconds until the log exists and holds "PORT ".
		while (!log.exists() || !new String(Files.readAllBytes(log.toPath())).contains("PORT ")) {
			assertTrue("started: " + log, System.currentTimeMillis() < deadline);
			Thread.sleep(200);
		}
		return Integer.parseInt(find("PORT (\\d+)", new String(Files.readAllBytes(log.toPath()))));
	}

	static String login(int port) throws Exception {
		// Takes the first quoted string value of the login response as the token, so the token
		// must be the first string-valued field in that body.
		return find("\":\"([^\"]+)\"", call(port, null, "POST", "v1/ckms/login", "{\"userid\":\"SKLMAdmin\",\"password\":\"Sklm-Admin-1\"}"));
	}

	static String call(int port, String token, String method, String path, String body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/rest/" + path))
				.method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body)).header("Content-Type", "application/json");
		if (token != null) {
			// Only sent when a token is given; the login call passes null.
			request.header("Authorization", "Session userAuthId: " + token);
		}
		HttpResponse<String> answer = HTTP.send(request.build(), BodyHandlers.ofString());
		// Any status other than 200 fails the test, with method, path and body in the message.
		assertEquals(method + " " + path + ": " + answer.body(), 200, answer.statusCode());
		return answer.body();
	}

	static String find(String pattern, String text) {
		Matcher matcher = Pattern.compile(pattern).matcher(text);
		// No match fails the test with both pattern and text; otherwise group 1 of the first match
		// is returned.
		assertTrue(pattern + " in " + text, matcher.find());
		return matcher.group(1);
	}

	static void run(String... command) throws Exception {
		// inheritIO shows the command's output in the test log, and a non-zero exit fails with the
		// command line.
		assertEquals(String.join(" ", command), 0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	static int freePort() throws Exception {
		// The socket is closed on return, so the port is free again but not reserved.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Binding tells whether the port is taken without connecting to (and so using up) the clone's listener. */
	static boolean isFree(int port) {
		// Any bind failure, not just a port in use, counts as taken.
		try (ServerSocket socket = new ServerSocket(port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
