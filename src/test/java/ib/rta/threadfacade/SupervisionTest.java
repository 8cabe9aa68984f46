/*
 * Starts one RCS collector and one sender through ThreadManager against a GatewayStub, then kills
 * both threads with Thread.stop. It checks that checkRCSCollector and checkRCSSender start new
 * live threads under the same names. A row inserted afterwards must reach msg_status 2 and add
 * exactly one request at the stub. IBConfiguration is shared by the whole process, so db.count is
 * forced to 1 and later restored, and the finally block resets the RTA flags, joins the RCS
 * threads, drains the slow queue and removes the key and the test rows.
 */
package ib.rta.threadfacade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ib.frame.collection.IBQue;
import ib.frame.collection.factory.RtaQueFactory;
import ib.frame.conf.IBConfiguration;
import ib.frame.crypto.IBKeyPairGenerator;
import ib.frame.crypto.KeyUtil;
import ib.rta.controller.RtaController;
import ib.rta.controller.ThreadManager;
import ib.rta.main.RTA;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import stub.GatewayStub;

/**
 * A killed collector and a killed sender are recreated by the check methods and carry on: a row inserted
 * afterwards is collected and sent to the G/W stand-in.
 */
class SupervisionTest {

	@Test
	@SuppressWarnings("removal")
	void killedCollectorAndSenderComeBackAndSend() throws Exception {
		Properties db = IBConfiguration.getInstance("db.cf").getProperties();
		String dbCount = db.getProperty("db.count");
		db.setProperty("db.count", "1");
		// The key named after auth.id is created only if it is absent, and it is deleted at the
		// end only when keyMade is true, so a key that already existed survives.
		File keyFile = new File("cert/" + IBConfiguration.getInstance("rta.cf").get("auth.id") + "_pri.der");
		boolean keyMade = false;
		if (!keyFile.exists()) {
			IBKeyPairGenerator gen = new IBKeyPairGenerator();
			gen.generateKeyPair();
			KeyUtil.saveBuf(keyFile.getPath(), gen.getPrivate());
			keyMade = true;
		}
		GatewayStub gw = new GatewayStub(0).start();
		Connection conn = DriverManager.getConnection(db.getProperty("db0.url"), db.getProperty("db0.user"), db.getProperty("db0.password"));
		ThreadManager tm = null;
		try {
			RTA.doWork = true;
			tm = new ThreadManager();
			tm.setCntSessionRcs((short) 1);
			tm.setCntSessionReportRcs((short) 0);
			tm.setAddress(new ArrayList<String>(List.of("127.0.0.1:" + gw.getPort())));
			tm.setUseRcs(true);
			tm.init();
			tm.runRCSCollector();
			tm.runRCSSender();

			Thread collector = thread("RCSCollector-0");
			Thread sender = thread("RCSSender-0");
			collector.stop();
			sender.stop();
			// The joins wait up to 5 s each so that the killed threads are dead before the checks
			// run, which leaves only the replacements for thread() to find.
			collector.join(5000);
			sender.join(5000);

			tm.checkRCSCollector();
			tm.checkRCSSender();
			assertNotSame(collector, thread("RCSCollector-0"));
			assertNotSame(sender, thread("RCSSender-0"));

			// The count is taken after the restart, so the final assertion counts only the request
			// for the new row.
			int requests = gw.getRequestCount();
			long seq;
			try (PreparedStatement ps = conn.prepareStatement("INSERT INTO rta_rcs_tran (recipient_num, callback, subject, content, service_type) VALUES (?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
				ps.setString(1, "01012345678");
				ps.setString(2, "0212345678");
				ps.setString(3, "supervision-test");
				ps.setString(4, "hello");
				ps.setString(5, "20");
				ps.executeUpdate();
				ResultSet rs = ps.getGeneratedKeys();
				rs.next();
				seq = rs.getLong(1);
			}
			// the recreated collector takes the row (status 2, result wait) and the recreated sender sends it
			String status = null;
			// Polls every 100 ms for up to 150 rounds (about 15 s) until both conditions hold.
			// Both are asserted separately afterwards, so a timeout shows which one is missing.
			for (int i = 0; i < 150 && !("2".equals(status) && gw.getRequestCount() == requests + 1); i++) {
				Thread.sleep(100);
				try (PreparedStatement ps = conn.prepareStatement("SELECT msg_status FROM rta_rcs_tran WHERE seq = ?")) {
					ps.setLong(1, seq);
					ResultSet rs = ps.executeQuery();
					rs.next();
					status = rs.getString(1);
				}
			}
			assertEquals("2", status);
			assertEquals(requests + 1, gw.getRequestCount());
		} finally {
			// The flags are reset only after every RCS-named thread has been joined for up to 10
			// s.
			RTA.isShutdown = true;
			if (tm != null) {
				tm.shutdown();
			}
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getName().startsWith("RCS")) t.join(10000);
			}
			RTA.isShutdown = false;
			RTA.doWork = false;
			// getFromHead is called until it returns null, so no record from this test stays in
			// slow queue 0 for a later test.
			IBQue que = RtaQueFactory.getRcsSlowQueInstance(0);
			while (que.getFromHead(0) != null);
			gw.stop();
			if (keyMade) {
				keyFile.delete();
				keyFile.getParentFile().delete();
			}
			db.setProperty("db.count", dbCount);
			try (PreparedStatement ps = conn.prepareStatement("DELETE FROM rta_rcs_tran WHERE subject = ?")) {
				ps.setString(1, "supervision-test");
				ps.executeUpdate();
			}
			conn.close();
		}
	}

	/**
	 * Only live threads are matched, so a dead thread with the same name is skipped. If no live
	 * thread has the name, an AssertionError is thrown.
	 */
	private static Thread thread(String name) {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals(name) && t.isAlive()) return t;
		}
		throw new AssertionError("no live thread " + name);
	}
}
