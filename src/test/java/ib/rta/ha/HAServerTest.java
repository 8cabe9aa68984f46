/*
 * Runs two HA servers in one JVM over loopback to check failover on the shared RTA.doWork flag.
 * First a standby is started whose peer port has no listener, and the test expects it to set
 * doWork after HASERVER_WAIT_INTERVAL. Then a primary is started on that peer port, and the test
 * expects doWork to be cleared. The test edits the shared rta.cf properties and RTA flags, so it
 * puts them back afterwards.
 */
package ib.rta.ha;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ib.frame.conf.IBConfiguration;
import ib.rta.constant.RtaConst;
import ib.rta.main.RTA;
import ib.rta.threadfacade.HAServerThreadFacade;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/**
 * The standby takes over when no primary answers for HASERVER_WAIT_INTERVAL and gives back when a primary answers.
 */
class HAServerTest {

	@Test
	void standbyTakesOverAndGivesBack() throws Exception {
		Properties conf = IBConfiguration.getInstance("rta.cf").getProperties();
		// The cloned copy restores the shared configuration, which the later servers read, once
		// the test is done.
		Properties saved = (Properties) conf.clone();
		boolean savedDoWork = RTA.doWork;
		int standbyPort = freePort();
		int primaryPort = freePort();
		try {
			conf.setProperty("ha.status", "standby");
			conf.setProperty("ha.address", "127.0.0.1:" + standbyPort);
			conf.setProperty("ha.peer.address", "127.0.0.1:" + primaryPort);
			RTA.doWork = false;
			long start = System.currentTimeMillis();
			new HAServerThreadFacade().runHAServer();

			assertTrue(waitFor(() -> RTA.doWork, RtaConst.HASERVER_WAIT_INTERVAL + 10000));
			// Takeover must not come early: at least the whole wait interval has to pass since
			// start.
			assertTrue(System.currentTimeMillis() - start >= RtaConst.HASERVER_WAIT_INTERVAL);

			conf.setProperty("ha.status", "primary");
			conf.setProperty("ha.address", "127.0.0.1:" + primaryPort);
			conf.setProperty("ha.peer.address", "127.0.0.1:" + standbyPort);
			new HAServerThreadFacade().runHAServer();

			assertTrue(waitFor(() -> !RTA.doWork, 10000));
		} finally {
			// the project's stop signal ends both HA servers
			RTA.isShutdown = true;
			waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("HAServer-")), 10000);
			RTA.isShutdown = false;
			conf.clear();
			conf.putAll(saved);
			RTA.doWork = savedDoWork;
		}
		assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("HAServer-")));
	}

	private static int freePort() throws Exception {
		// Port 0 makes the system pick a free loopback port. The socket closes at once, so the
		// port is only known to have been free.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/**
	 * Polls every 100 ms and returns false once millis have passed without the condition holding.
	 */
	private static boolean waitFor(BooleanSupplier cond, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(100);
		}
		return true;
	}
}
