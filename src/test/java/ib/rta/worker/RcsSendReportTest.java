/*
 * Runs the collector, sender, report receiver and distributor through ThreadManager against one
 * GatewayStub, and follows inserted rta_rcs_tran rows to their result and MT report codes. setUp
 * and tearDown share the stub, the connection, a private key and db.count across all tests. start
 * sets the crypto method and key size on RtaController before the threads start, and stop resets
 * them and drains the slow queue after joining the RCS threads. splitProxy sits between the agent
 * and the stub and delivers each header in two pieces.
 */
package ib.rta.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ib.frame.collection.IBQue;
import ib.frame.collection.factory.RtaQueFactory;
import ib.frame.conf.IBConfiguration;
import ib.frame.crypto.IBKeyPairGenerator;
import ib.frame.crypto.KeyUtil;
import ib.frame.util.ByteUtil;
import ib.pdu.rta.IBPduSesChkRes;
import ib.rta.controller.RtaController;
import ib.rta.controller.ThreadManager;
import ib.rta.main.RTA;
import ib.rta.net.IBNetRecvHandler;
import ib.rta.net.RsAuthChecker;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.GatewayStub;

/**
 * rta_rcs_tran rows through collector, sender, the G/W stand-in, report receiver and distributor,
 * with the threads set up as RtaController.createProcess() sets them up.
 */
class RcsSendReportTest {
	private static final String SUBJECT = "gw-test";
	private static GatewayStub gw;
	private static File keyFile;
	private static boolean keyMade;
	private static String dbCount;
	private static Connection conn;
	private ThreadManager tm;

	@BeforeAll
	static void setUp() throws Exception {
		// db1 is the same MariaDB database as db0: one collector only
		Properties db = IBConfiguration.getInstance("db.cf").getProperties();
		dbCount = db.getProperty("db.count");
		db.setProperty("db.count", "1");
		conn = DriverManager.getConnection(db.getProperty("db0.url"), db.getProperty("db0.user"), db.getProperty("db0.password"));
		// the private key a registration would have saved
		keyFile = new File("cert/" + IBConfiguration.getInstance("rta.cf").get("auth.id") + "_pri.der");
		// The key is generated only when none exists, and keyMade makes tearDown remove only what
		// setUp created: the file and then its folder.
		if (!keyFile.exists()) {
			IBKeyPairGenerator gen = new IBKeyPairGenerator();
			gen.generateKeyPair();
			KeyUtil.saveBuf(keyFile.getPath(), gen.getPrivate());
			keyMade = true;
		}
		gw = new GatewayStub(0).start();
	}

	@AfterAll
	static void tearDown() throws Exception {
		gw.stop();
		if (keyMade) {
			keyFile.delete();
			keyFile.getParentFile().delete();
		}
		IBConfiguration.getInstance("db.cf").getProperties().setProperty("db.count", dbCount);
		try (PreparedStatement ps = conn.prepareStatement("DELETE FROM rta_rcs_tran WHERE subject = ?")) {
			ps.setString(1, SUBJECT);
			ps.executeUpdate();
		}
		conn.close();
	}

	private void start(int cryptoMethod, int keySize) throws Exception {
		start(cryptoMethod, keySize, gw.getPort());
	}

	/**
	 * The port can differ from the stub's, so headersSplitOverSegments can point the agent at its
	 * proxy.
	 */
	private void start(int cryptoMethod, int keySize, int port) throws Exception {
		RtaController.auCryptoMethod = cryptoMethod;
		RtaController.auCryptoKeySize = keySize;
		RTA.doWork = true;
		tm = new ThreadManager();
		tm.setCntSessionRcs((short) 1);
		tm.setCntSessionReportRcs((short) 1);
		tm.setAddress(new ArrayList<String>(List.of("127.0.0.1:" + port)));
		tm.setUseRcs(true);
		tm.init();
		tm.runRCSCollector();
		tm.runRCSSender();
		tm.runRCSRPTReceiver();
		tm.runRCSDistributor();
	}

	@AfterEach
	void stop() throws Exception {
		// A test that never called start, such as rsAuthChecker, leaves tm null and has nothing to
		// stop.
		if (tm == null) return;
		RTA.isShutdown = true;
		tm.shutdown();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("RCS")) t.join(10000);
		}
		RTA.isShutdown = false;
		RTA.doWork = false;
		// Resetting to 1000 and 0, the values plainRoundTrip uses, keeps a later test from
		// inheriting 1001 and 32.
		RtaController.auCryptoMethod = 1000;
		RtaController.auCryptoKeySize = 0;
		IBQue que = RtaQueFactory.getRcsSlowQueInstance(0);
		while (que.getFromHead(0) != null);
	}

	private long insert() throws Exception {
		try (PreparedStatement ps = conn.prepareStatement("INSERT INTO rta_rcs_tran (recipient_num, callback, subject, content, service_type) VALUES (?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
			ps.setString(1, "01012345678");
			ps.setString(2, "0212345678");
			ps.setString(3, SUBJECT);
			ps.setString(4, "hello");
			ps.setString(5, "20");
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			rs.next();
			return rs.getLong(1);
		}
	}

	/** msg_status, report_code, rs_id, failover_report_code of the row */
	private String[] row(long seq) throws Exception {
		try (PreparedStatement ps = conn.prepareStatement("SELECT msg_status, report_code, rs_id, failover_report_code FROM rta_rcs_tran WHERE seq = ?")) {
			ps.setLong(1, seq);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4) };
		}
	}

	private static void await(BooleanSupplier cond) throws Exception {
		// Checks up to 150 times, 100 ms apart (about 15 s), then makes one last check that fails
		// the test with "timed out".
		for (int i = 0; i < 150 && !cond.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(cond.getAsBoolean(), "timed out");
	}

	private void roundTrip() throws Exception {
		long seq = insert();
		// row throws while the row cannot be read, and that is treated as not ready so that
		// polling continues.
		await(() -> { try { return "4".equals(row(seq)[0]); } catch (Exception e) { return false; } });
		String[] r = row(seq);
		assertEquals("1000", r[1]);
		// The stub's answer gives status 4, result 1000 and an rs_id starting with GW. The MT
		// report 1001 the stub then pushes must fill failover_report_code.
		assertTrue(r[2].startsWith("GW"), r[2]);

		gw.pushMtReport(Long.toString(seq), 1001, "1000");
		await(() -> { try { return row(seq)[3] != null; } catch (Exception e) { return false; } });
		assertEquals("1000", row(seq)[3]);
	}

	@Test
	void plainRoundTrip() throws Exception {
		start(1000, 0);
		roundTrip();
	}

	@Test
	void aesRoundTrip() throws Exception {
		start(1001, 32);
		roundTrip();
	}

	@Test
	void answerCodes() throws Exception {
		start(1000, 0);
		// The stub answers the next request with 3000, and the row must end at status 4 with
		// report code 3000.
		gw.nextResultCode(3000);
		long failed = insert();
		await(() -> { try { return "4".equals(row(failed)[0]); } catch (Exception e) { return false; } });
		assertEquals("3000", row(failed)[1]);

		// 1001: the packet goes back on the send queue, no result
		int n = gw.getRequestCount();
		gw.nextResultCode(1001);
		long again = insert();
		IBQue que = RtaQueFactory.getRcsSlowQueInstance(0);
		// Success here means one more request at the stub and the packet back in the slow queue,
		// while the row still has no report code.
		await(() -> gw.getRequestCount() == n + 1 && que.getSize() == 1);
		assertNull(row(again)[1]);
	}

	@Test
	void rsAuthChecker() throws Exception {
		// Runs the public-key and authority exchange against the stub directly, without starting
		// any worker thread.
		RsAuthChecker checker = new RsAuthChecker(false);
		checker.init("127.0.0.1:" + gw.getPort());
		checker.getNetHandler().connect(30000);
		checker.requestPublicKey();
		checker.requestAuthority();
		assertTrue(checker.checkResult());
	}

	private interface Io {
		void run() throws Exception;
	}

	private static void daemon(Io io) {
		Thread t = new Thread(() -> {
			try {
				io.run();
			} catch (Exception e) {
				// closed
			}
		});
		// Daemon threads keep the proxy's copying loops from holding the JVM open, and any
		// exception, a closed socket included, just ends the thread.
		t.setDaemon(true);
		t.start();
	}

	/** Between the agent and the G/W stand-in: every packet of the G/W reaches the agent with its header in two TCP segments. */
	private static ServerSocket splitProxy() throws Exception {
		ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (true) {
				Socket agent = proxy.accept();
				// Disabling Nagle's algorithm sends the flushed first half of the header out on
				// its own instead of holding it back to join the rest.
				agent.setTcpNoDelay(true);
				// Each accepted agent connection gets its own connection to the stub. Agent bytes
				// pass through unchanged, and stub packets go through the splitter.
				Socket rs = new Socket(InetAddress.getLoopbackAddress(), gw.getPort());
				daemon(() -> agent.getInputStream().transferTo(rs.getOutputStream()));
				daemon(() -> {
					DataInputStream in = new DataInputStream(rs.getInputStream());
					OutputStream out = agent.getOutputStream();
					byte[] head = new byte[8];
					while (true) {
						// Reads the full 8-byte header and a body whose length is the header's
						// second int. It writes the first 4 header bytes alone, flushes, and waits
						// 50 ms before sending the rest, so the receiver gets each header in two
						// reads.
						in.readFully(head);
						byte[] body = new byte[ByteUtil.getInt(head, 4)];
						in.readFully(body);
						out.write(head, 0, 4);
						out.flush();
						Thread.sleep(50);
						out.write(head, 4, 4);
						out.write(body);
						out.flush();
					}
				});
			}
		});
		return proxy;
	}

	@Test
	void headersSplitOverSegments() throws Exception {
		try (ServerSocket proxy = splitProxy()) {
			IBNetRecvHandler pinger = new IBNetRecvHandler("127.0.0.1", proxy.getLocalPort());
			pinger.connect(30000);
			// Two pings through the proxy must each decode to a session check response despite the
			// split headers, and then a full round trip runs through the proxy as well.
			for (int i = 0; i < 2; i++) assertTrue(pinger.iping() instanceof IBPduSesChkRes);
			pinger.close();
			start(1000, 0, proxy.getLocalPort());
			roundTrip();
		}
	}
}
