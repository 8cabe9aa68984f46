/*
 * Each test lays out an installation of its own in a JUnit temporary folder and runs RTA in a
 * separate JVM with that folder as its working directory. Standard output and error go together
 * into a file, which the test reads back. install writes an rta.cf whose licence check points at a
 * given loopback port, copies db.cf and logback.xml, and saves a newly generated private key under
 * cert/. rta returns without waiting, so callers bound it with waitFor.
 */
package ib.rta.main;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ib.frame.crypto.IBKeyPairGenerator;
import ib.frame.crypto.KeyUtil;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.AuthServerStub;

/** ./rta as a child JVM in an installation folder of its own: start (refused by the licence server) and -stop. */
class RTATest {
	@TempDir
	Path dir;

	private void install(int authPort) throws Exception {
		Files.createDirectories(dir.resolve("conf"));
		// The short retry interval is what lets the daemon test see "try count current[2]" within
		// its 300 × 100 ms polling loop.
		Files.writeString(dir.resolve("conf/rta.cf"), "auth.host=127.0.0.1\nauth.port=" + authPort + "\nauth.id=rtatest\nretry.interval=1\n");
		Files.copy(Path.of("src/test/conf/db.cf"), dir.resolve("conf/db.cf"));
		Files.copy(Path.of("conf/logback.xml"), dir.resolve("conf/logback.xml"));
		// the private key as a successful KeyRegister would have saved it
		IBKeyPairGenerator keys = new IBKeyPairGenerator();
		keys.generateKeyPair();
		KeyUtil.saveBuf(dir.resolve("cert/rtatest_pri.der").toString(), keys.getPrivate());
	}

	private Process rta(String out, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "ib.rta.main.RTA"));
		cmd.addAll(List.of(args));
		return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve(out).toFile()).start();
	}

	private String output(String out) throws Exception {
		return new String(Files.readAllBytes(dir.resolve(out)));
	}

	@Test
	void versionNeedsLogbackXml() throws Exception {
		// This runs before install: without conf/logback.xml the JVM exits with 1 and prints the
		// retry message, and after install the same option exits with 0.
		Process p = rta("none.txt", "-version");
		assertTrue(p.waitFor(60, SECONDS));
		assertEquals(1, p.exitValue());
		assertTrue(output("none.txt").contains("logback.xml is not exist ... retry."), output("none.txt"));
		install(1);
		p = rta("version.txt", "-version");
		assertTrue(p.waitFor(60, SECONDS));
		assertEquals(0, p.exitValue());
		assertTrue(output("version.txt").contains("RTA Version 1.0.4"), output("version.txt"));
	}

	@Test
	void startIsRefusedByTheLicenceServer() throws Exception {
		AuthServerStub as = new AuthServerStub(0).start();
		try {
			install(as.getPort());
			Process p = rta("start.txt");
			assertTrue(p.waitFor(60, SECONDS));
			assertEquals(1, p.exitValue());
			assertTrue(output("start.txt").contains("authentication fail[auth fail], code: 1002"), output("start.txt"));
		} finally {
			as.stop();
		}
	}

	@Test
	void stopEndsTheDaemonRetryingTheLicenceServer() throws Exception {
		int closedPort;
		// Binding and then closing an ephemeral loopback port gives install a port where nothing
		// is listening, so the daemon keeps retrying instead of being refused.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = s.getLocalPort();
		}
		install(closedPort);
		Process daemon = rta("start.txt");
		try {
			// Polls for up to about 30 s, so -stop is sent only to a daemon that is already in its
			// retry loop.
			for (int i = 0; i < 300 && !output("start.txt").contains("try count current[2]"); i++) {
				Thread.sleep(100);
			}
			assertTrue(output("start.txt").contains("try count current[2]"), output("start.txt"));
			assertTrue(rta("stop.txt", "-stop").waitFor(90, SECONDS));
			assertTrue(daemon.waitFor(30, SECONDS));
			// -stop must also end the first process and leave no rta.pid in its folder.
			assertFalse(Files.exists(dir.resolve("rta.pid")));
		} finally {
			daemon.destroyForcibly();
		}
	}
}
