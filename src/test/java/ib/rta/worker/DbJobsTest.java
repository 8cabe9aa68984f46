/*
 * Runs the database jobs (collector with ban list, distributor, log transfer, tran deleter and job
 * scheduler) through ThreadManager with no network sessions, then inspects rta_rcs_tran and
 * rta_rcs_log. The shared db.cf and rta.cf Properties are cloned before each test, changed in
 * place during it, and restored in stop. stop also ends the RCS threads, deletes the test rows and
 * drains the four queues of index 0. use(i) copies the settings of db<i> onto db0, so each
 * parameterized run reaches one chosen database as index 0.
 */
package ib.rta.worker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ib.frame.collection.IBQue;
import ib.frame.collection.factory.RtaQueFactory;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.IBException;
import ib.pdu.rta.IBPduMtReportReq;
import ib.pdu.rta.IBPduRcsReportReq;
import ib.rta.controller.ThreadManager;
import ib.rta.db.GDBConnector;
import ib.rta.db.RCSDBHandler;
import ib.rta.main.RTA;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The DB jobs set up as RtaController.createProcess() sets them up. Every worker takes the rows of the one agent id
 * (ha.agent.id) and db0/db1 share one MariaDB database, so each run has one DB index: db0 takes the keys of db<i>.
 */
class DbJobsTest {
	/**
	 * Rows are inserted with this agent_id and ha.agent.id is set to it, so the jobs take only the
	 * test's rows and stop can delete them by it.
	 */
	private static final String AGENT = "dbjobs-test";
	private static final String BANNED = "01099998888";
	private Properties db, rta, savedDb, savedRta;
	private Connection conn;
	private ThreadManager tm;

	@BeforeEach
	void saveConf() throws Exception {
		db = IBConfiguration.getInstance("db.cf").getProperties();
		rta = IBConfiguration.getInstance("rta.cf").getProperties();
		// The jobs read these same Properties objects, so the test's setProperty calls take
		// effect. stop restores the clones with clear and putAll.
		savedDb = (Properties) db.clone();
		savedRta = (Properties) rta.clone();
		rta.setProperty("ha.agent.id", AGENT);
	}

	private void use(int i) throws Exception {
		// Only the five connection keys are copied. With db.count at 1, db0 is the only database,
		// and the queues are drained so each test starts with them empty.
		for (String k : new String[] { "type", "driver", "url", "user", "password" }) db.setProperty("db0." + k, savedDb.getProperty("db" + i + "." + k));
		db.setProperty("db.count", "1");
		conn = DriverManager.getConnection(db.getProperty("db0.url"), db.getProperty("db0.user"), db.getProperty("db0.password"));
		drain();
	}

	/** as createProcess() after a run info without sessions */
	private ThreadManager start() throws Exception {
		RTA.doWork = true; // as readRTACF leaves it with ha.mode=none
		tm = new ThreadManager();
		tm.setCntSessionRcs((short) 0);
		tm.setCntSessionReportRcs((short) 0);
		tm.setAddress(new ArrayList<String>());
		tm.setUseRcs(true);
		tm.init();
		return tm;
	}

	private static void stopThreads() throws Exception {
		// Joining each RCS-named thread for up to 10 s lets a test read the queues once no job
		// thread is still working on them.
		RTA.isShutdown = true;
		for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("RCS")) t.join(10000);
	}

	@AfterEach
	void stop() throws Exception {
		// Threads are stopped before tm.shutdown, flags are reset after it, rows are deleted
		// before the connection closes, and the queues are drained last.
		if (tm != null) {
			stopThreads();
			tm.shutdown();
		}
		RTA.isShutdown = false;
		RTA.doWork = false;
		db.clear();
		db.putAll(savedDb);
		rta.clear();
		rta.putAll(savedRta);
		if (conn != null) {
			exec("DELETE FROM rta_rcs_tran WHERE agent_id = ?", AGENT);
			exec("DELETE FROM rta_rcs_log WHERE agent_id = ?", AGENT);
			exec("DELETE FROM rta_ban_list WHERE content = ?", BANNED);
			conn.close();
		}
		drain();
	}

	private static IBQue[] queues() throws Exception {
		return new IBQue[] { RtaQueFactory.getRcsSlowQueInstance(0), RtaQueFactory.getRcsFastQueInstance(0), RtaQueFactory.getRcsRealQueInstance(0), RtaQueFactory.getRcsRptQueInstance(0) };
	}

	private static void drain() throws Exception {
		for (IBQue q : queues()) while (q.getFromHead(0) != null);
	}

	private void exec(String sql, String value) throws Exception {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, value);
			ps.executeUpdate();
		}
	}

	private static Timestamp ago(long millis) {
		return new Timestamp(System.currentTimeMillis() - millis);
	}

	/**
	 * setObject binds the nulls passed for subject and dates, which prioritiesAndMissingField uses
	 * for its row without a subject.
	 */
	private long insert(String priority, String status, String recipient, String subject, Timestamp dateSent, Timestamp failoverSent) throws Exception {
		try (PreparedStatement ps = conn.prepareStatement("INSERT INTO rta_rcs_tran (priority, msg_status, recipient_num, callback, subject, content, service_type, agent_id, date_sent, failover_date_sent)"
				+ " VALUES (?, ?, ?, '0212345678', ?, 'hello', '20', ?, ?, ?)", new String[] { "seq" })) {
			Object[] v = { priority, status, recipient, subject, AGENT, dateSent, failoverSent };
			for (int i = 0; i < v.length; i++) ps.setObject(i + 1, v[i]);
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			rs.next();
			return rs.getLong(1);
		}
	}

	private long waiting(String priority, String recipient) throws Exception {
		return insert(priority, "1", recipient, "subject", null, null);
	}

	private long sent(Timestamp dateSent, String status, Timestamp failoverSent) throws Exception {
		return insert("S", status, "01012345678", "subject", dateSent, failoverSent);
	}

	/** msg_status, report_code, failover_report_code in rta_rcs_tran; null when the row is not there */
	private String[] row(long seq) throws Exception {
		try (PreparedStatement ps = conn.prepareStatement("SELECT msg_status, report_code, failover_report_code FROM rta_rcs_tran WHERE seq = ?")) {
			ps.setLong(1, seq);
			ResultSet rs = ps.executeQuery();
			// Returns null instead of failing when the row is gone, which logMoveAndDelete uses to
			// detect deleted rows.
			return rs.next() ? new String[] { rs.getString(1), rs.getString(2), rs.getString(3) } : null;
		}
	}

	private boolean inLog(long seq) throws Exception {
		try (PreparedStatement ps = conn.prepareStatement("SELECT seq FROM rta_rcs_log WHERE seq = ?")) {
			ps.setLong(1, seq);
			return ps.executeQuery().next();
		}
	}

	private interface Check {
		boolean ok() throws Exception;
	}

	private static void await(Check cond) throws Exception {
		// Checks up to 150 times, 100 ms apart (about 15 s). Exceptions count as "not yet", such
		// as indexing row() of a missing row. The last check sits outside the try, so a lasting
		// exception or false fails the test.
		for (int i = 0; i < 150; i++, Thread.sleep(100)) {
			try {
				if (cond.ok()) return;
			} catch (Exception e) {
				// not yet
			}
		}
		assertTrue(cond.ok(), "timed out");
	}

	private static void putReport(long seq, int type, String code, long failoverSec) throws Exception {
		long sec = System.currentTimeMillis() / 1000;
		byte[] buf;
		if (type == 2000) {
			IBPduRcsReportReq r = new IBPduRcsReportReq();
			r.setReportType(type);
			r.setRcsReportCodeIB(code);
			r.setRsId("RS1");
			// The key is the row's seq as text, and the tests expect the row with that seq to be
			// updated.
			r.setClientMsgKey(Long.toString(seq));
			r.setRecipientOrder(0);
			r.setRecipientNum("01012345678");
			r.setCarrier(0);
			r.setDateRslt(sec);
			r.setFailoverMtExecTime(failoverSec);
			buf = r.encodePacket();
		} else {
			IBPduMtReportReq r = new IBPduMtReportReq();
			r.setReportType(type);
			r.setMtReportCodeIB(code);
			r.setRsId("RS2");
			r.setClientMsgKey(Long.toString(seq));
			r.setRecipientOrder(0);
			r.setRecipientNum("01012345678");
			r.setCarrier(0);
			r.setDateRslt(sec);
			buf = r.encodePacket();
		}
		RtaQueFactory.getRcsRptQueInstance(0).putToTail(buf, buf.length);
	}

	/** start and end of a window of one hour without the present time */
	private void elsewhen(String job) {
		// Before noon the window is 13:00–14:00 and otherwise 01:00–02:00, so the current hour
		// never falls inside it (at 09:30 the window is 13:00–14:00).
		boolean am = new SimpleDateFormat("HH").format(new Date()).compareTo("12") < 0;
		rta.setProperty("runtime." + job + ".start", am ? "13:00" : "01:00");
		rta.setProperty("runtime." + job + ".end", am ? "14:00" : "02:00");
	}

	@ParameterizedTest
	@ValueSource(ints = { 0, 1, 2 })
	void collectorBanListDistributor(int i) throws Exception {
		use(i);
		// The banned recipient's row must end at status 4 with E917, while the other row goes to
		// status 2 and into the slow queue, and no report is left on the report queue.
		exec("INSERT INTO rta_ban_list (ban_type, content, send_yn) VALUES ('R', ?, 'N')", BANNED);
		long sent = waiting("S", "01012345678");
		long banned = waiting("S", BANNED);
		start().runRCSCollector();
		tm.runRCSDistributor();

		await(() -> "4".equals(row(banned)[0]));
		assertArrayEquals(new String[] { "4", "E917", null }, row(banned));
		assertArrayEquals(new String[] { "2", null, null }, row(sent));
		assertEquals(1, RtaQueFactory.getRcsSlowQueInstance(0).getSize());
		assertEquals(0, RtaQueFactory.getRcsRptQueInstance(0).getSize());
	}

	@Test
	void prioritiesAndMissingField() throws Exception {
		use(0);
		// With both priority options on, the four rows are expected to leave exactly one record in
		// each of the four queues. The row without a subject still reaches status 2 but gets E903.
		rta.setProperty("priority.use.rcs.fast", "1");
		rta.setProperty("priority.use.rcs.veryfast", "1");
		long[] rows = { waiting("S", "01011110001"), waiting("F", "01011110002"), waiting("VF", "01011110003"), insert("S", "1", "01011110004", null, null, null) };
		start().runRCSCollector();

		await(() -> row(rows[3])[1] != null);
		assertArrayEquals(new String[] { "2", "E903", null }, row(rows[3]));
		for (int r = 0; r < 3; r++) assertEquals("2", row(rows[r])[0]);
		for (IBQue q : queues()) assertEquals(1, q.getSize(), q.getQueName());
	}

	@Test
	void outsideRuntimeFailsWithOvertimefail() throws Exception {
		use(0);
		// The collector's window is moved away from the current hour, and with overtimefail 1 the
		// waiting row ends at status 4 with E919 and nothing is queued for sending.
		elsewhen("collector");
		rta.setProperty("runtime.collector.overtimefail", "1");
		long seq = waiting("S", "01012345678");
		start().runRCSCollector();
		tm.runRCSDistributor();

		await(() -> "4".equals(row(seq)[0]));
		assertEquals("E919", row(seq)[1]);
		assertEquals(0, RtaQueFactory.getRcsSlowQueInstance(0).getSize());
	}

	@ParameterizedTest
	@ValueSource(ints = { 0, 1, 2 })
	void reportsOfEachKind(int i) throws Exception {
		use(i);
		long rcs = sent(ago(0), "2", null);
		long mms = sent(ago(0), "2", null);
		// The RCS report carries a failover time of now and is followed by MT report 1001 for the
		// same seq, while the second row gets only MT report 1003.
		putReport(rcs, 2000, "3015", System.currentTimeMillis() / 1000);
		putReport(rcs, 1001, "1000", 0);
		putReport(mms, 1003, "1000", 0);
		start().runRCSDistributor();

		await(() -> row(mms)[2] != null);
		// an RCS result with a failover send leaves the row to its MT result
		assertArrayEquals(new String[] { "4", "3015", "1000" }, row(rcs));
		assertArrayEquals(new String[] { "2", null, "1000" }, row(mms));
	}

	@Test
	void failedUpdatePutsReportBack() throws Exception {
		use(0);
		// The result update is pointed at a procedure that does not exist, and the report must
		// then be back on the report queue with the row unchanged.
		db.setProperty("spname.rcs_tran_rslt_update", "sp_rta_no_such_procedure");
		long seq = sent(ago(0), "2", null);
		putReport(seq, 2000, "1000", 0);
		start().runRCSDistributor();
		// Waits 1.5 s for an attempt, then stops the threads so the queue size is read while no
		// distributor is running.
		Thread.sleep(1500);
		stopThreads();

		assertEquals(1, RtaQueFactory.getRcsRptQueInstance(0).getSize());
		assertArrayEquals(new String[] { "2", null, null }, row(seq));
	}

	@ParameterizedTest
	@ValueSource(ints = { 0, 1, 2 })
	void logMoveAndDelete(int i) throws Exception {
		use(i);
		rta.setProperty("logtransfer.interval", "1");
		rta.setProperty("trandeleter.interval", "1");
		long done = sent(ago(0), "4", null);
		long failover = sent(ago(0), "4", ago(0));
		long pending = sent(ago(0), "2", null);
		start().runRCSLogTransfer();
		tm.runRCSTranDeleter();

		// MariaDB/MySQL: the log move copies, the tran deleter deletes; PostgreSQL: the log move moves
		await(() -> inLog(done) && inLog(failover) && row(done) == null && row(failover) == null);
		assertTrue(row(pending) != null && !inLog(pending));
	}

	@Test
	void logMoveAndDeleteWaitForTheirWindow() throws Exception {
		use(0);
		for (String job : new String[] { "logtransfer", "trandeleter" }) {
			rta.setProperty(job + ".interval", "1");
			elsewhen(job);
		}
		long copied = sent(ago(0), "4", null);
		// The first row already has a copy in the log and the second does not. Outside their
		// windows, neither job copies or deletes anything during the 2.5 s wait.
		exec("INSERT INTO rta_rcs_log SELECT * FROM rta_rcs_tran WHERE agent_id = ?", AGENT);
		long done = sent(ago(0), "4", null);
		start().runRCSLogTransfer();
		tm.runRCSTranDeleter();
		Thread.sleep(2500);

		assertTrue(row(copied) != null && row(done) != null && !inLog(done));
	}

	@ParameterizedTest
	@ValueSource(ints = { 0, 1, 2 })
	void jobSchedulerTaskRunsOnce(int i) throws Exception {
		use(i);
		// The start time is set to the current HH:mm so the task is due now. Only the row sent two
		// days ago (2 × 86400000 ms) must reach the log.
		rta.setProperty("runtime.jobscheduler.start", new SimpleDateFormat("HH:mm").format(new Date()));
		long old = sent(ago(2 * 86400000L), "2", null);
		long recent = sent(ago(0), "2", null);
		start().runJobScheduler();

		await(() -> inLog(old));
		assertTrue(row(recent) != null && !inLog(recent));
	}

	@Test
	void closeReachesTheReopenedConnectionOfItsIndex() throws Exception {
		// the job task's system info closes what it opens; DBCheck then opens and closes by index
		GDBConnector.getConnection(0).close();
		Connection again = GDBConnector.getConnection(0);
		// close(0) must close the connection returned by the second getConnection(0), not the
		// first one, which is already closed.
		GDBConnector.close(0);
		assertTrue(again.isClosed());
	}

	/** PostgreSQL reads the ban list from a refcursor: the transaction it opens ends, read or failed. */
	@Test
	void postgresBanListEndsItsTransaction() throws Exception {
		use(2);
		RCSDBHandler read = RCSDBHandler.getDBHandler(0);
		read.connect();
		read.selectBanList();
		conn.setAutoCommit(false);
		// This ACCESS EXCLUSIVE lock with NOWAIT, taken on a second connection, succeeds only if
		// no transaction of the handler still holds a lock on the table; otherwise the statement
		// throws.
		conn.createStatement().execute("LOCK TABLE rta_ban_list IN ACCESS EXCLUSIVE MODE NOWAIT");
		conn.rollback();
		conn.setAutoCommit(true);
		read.close();

		db.setProperty("spname.common_banlist", "sp_rta_no_such_procedure");
		RCSDBHandler failed = RCSDBHandler.getDBHandler(0);
		failed.connect();
		assertThrows(IBException.class, failed::selectBanList);
		// After the failed read, the same handler can still run selectDbInfo.
		assertTrue(failed.selectDbInfo());
		failed.close();
	}
}
