/*
 * Runs the SendUpdate and RPTCopy tools as separate JVMs in a temporary folder that holds
 * conf/logback.xml and que/, and checks the files they read and write there. The send test queues
 * two encoded RCS requests, runs -dec to list their seq keys in a dated text file under util/,
 * then runs -enc to move the queue to que/bak and write an SQL update. The report test turns a
 * queue holding one RCS report and one MT report into text and back, then decodes the rebuilt
 * queue and compares it byte for byte with the original packets.
 */
package ib.rta.util;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.IBRefObject;
import ib.frame.util.ByteUtil;
import ib.pdu.rta.IBPduMtReportReq;
import ib.pdu.rta.IBPduRcsReportReq;
import ib.pdu.rta.IBPduRcsReq;
import ib.pdu.rta.IBPduRecipientInfo;
import ib.pdu.rta.PduConst;
import ib.rta.vo.RcsTranVO;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ./sendupdate and ./rptcopy (SendUpdate, RPTCopy) as child JVMs in a folder of their own holding their que/ and util/. */
class QueueToolTest {
	@TempDir
	Path dir;

	/**
	 * The tools put the date in yyyyMMdd form into their output file names, and this value matches
	 * those names while the run stays within the same day.
	 */
	private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

	@BeforeEach
	void install() throws Exception {
		Files.createDirectories(dir.resolve("conf"));
		Files.createDirectories(dir.resolve("que"));
		Files.copy(Path.of("src/test/conf/logback.xml"), dir.resolve("conf/logback.xml"));
	}

	/**
	 * All of the combined output is read before waitFor, so a tool that prints a lot cannot block
	 * on a full pipe. That output also serves as the message when the exit code does not match.
	 */
	private String run(int exit, String main, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), main));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(60, SECONDS));
		assertEquals(exit, p.exitValue(), out);
		return out;
	}

	private IBFlexNIOQue que(String name) throws Exception {
		return new IBFlexNIOQue(dir.resolve(name).toString());
	}

	@Test
	void sendUpdateListsTheKeysThenWritesTheUpdate() throws Exception {
		// records as the collector queues them
		IBFlexNIOQue que = que("que/send_rcs0.que");
		// The second key contains a single quote, which the generated update must double ('O''1').
		for (String seq : new String[] {"1001", "O'1"}) {
			RcsTranVO vo = new RcsTranVO();
			vo.setSeq(seq);
			vo.setSubject("subject");
			vo.setCountryCode("82");
			IBRefObject ref = new IBRefObject();
			ref.setData("01012345678", "0212345678", "content");
			IBPduRecipientInfo info = new IBPduRecipientInfo("UTF-8");
			info.makePacket(vo, ref, false, true);
			IBPduRcsReq req = new IBPduRcsReq();
			req.addRecipient(info);
			req.makePacket(vo, ref, false, 60, "UTF-8");
			byte[] rec = req.encodePacket(PduConst.CRYPTO_METHOD_AES);
			que.putToTail(rec, rec.length);
		}
		que.close();

		// -dec only lists the keys: the queue still holds both records afterwards.
		assertTrue(run(0, "ib.rta.util.SendUpdate", "-dec", "send_rcs0.que").contains("SUCC_CNT=2"));
		assertEquals("1001\nO'1\n", Files.readString(dir.resolve("util/send_rcs0_" + today + ".txt")));
		que = que("que/send_rcs0.que");
		assertEquals(2, que.getSize());
		que.close();

		assertTrue(run(0, "ib.rta.util.SendUpdate", "-enc", "send_rcs0_" + today + ".txt").contains("SUCC_CNT=2"));
		// -enc removes the queue from que/, keeps it in que/bak under a dated name, and writes one
		// update for all the listed keys.
		assertFalse(Files.exists(dir.resolve("que/send_rcs0.que")));
		assertTrue(Files.exists(dir.resolve("que/bak/send_rcs0_" + today + ".que")));
		assertEquals("update rta_rcs_tran set msg_status = '9' where seq in ('1001','O''1');",
				Files.readString(dir.resolve("util/send_rcs0_" + today + "_update.txt")));

		// An unknown option makes the tool print its retry message and exit with 1.
		assertTrue(run(1, "ib.rta.util.SendUpdate", "-x", "send_rcs0.que").contains("Please retry..."));
	}

	@Test
	void sendUpdateKeepsTheQueueWhenItsBackupFails() throws Exception {
		// The queue holds arbitrary bytes, since this test only checks that they are left
		// unchanged.
		Files.write(dir.resolve("que/send_rcs0.que"), new byte[] {1, 2, 3});
		Files.createDirectories(dir.resolve("util"));
		Files.writeString(dir.resolve("util/send_rcs0_" + today + ".txt"), "1001\n");
		// que/bak can't be made: a file stands there
		Files.writeString(dir.resolve("que/bak"), "");

		// With the backup folder blocked, -enc still exits with 0 but reports no SUCC_CNT, and the
		// queue file keeps its three bytes.
		assertFalse(run(0, "ib.rta.util.SendUpdate", "-enc", "send_rcs0_" + today + ".txt").contains("SUCC_CNT"));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(dir.resolve("que/send_rcs0.que")));
	}

	@Test
	void rptCopyTurnsReportsIntoTextAndBackIntoAQueueTheDistributorReads() throws Exception {
		// reports as the receiver queues them: whole packets, header first
		IBPduRcsReportReq rcs = new IBPduRcsReportReq();
		rcs.setReportType(2000);
		rcs.setRcsReportCodeIB("E903");
		rcs.setRsId("RS01");
		rcs.setClientMsgKey("2001\0");
		rcs.setRecipientOrder(0);
		rcs.setRecipientNum("01099998888\0");
		rcs.setCarrier(1);
		rcs.setDateRslt(1_700_000_100L);
		rcs.setFailoverMtExecTime(1_700_000_200L);
		rcs.setMtResCnt(1);
		rcs.setEmmaTag("0");
		rcs.setBridgeTag("br1");
		IBPduMtReportReq mt = new IBPduMtReportReq();
		mt.setReportType(1001);
		mt.setMtReportCodeIB("1000");
		mt.setRsId("RS02");
		mt.setClientMsgKey("2002\0");
		mt.setRecipientOrder(0);
		mt.setRecipientNum("01077776666\0");
		mt.setCarrier(2);
		mt.setDateRslt(1_700_000_300L);
		mt.setEmmaTag("0");
		byte[][] packets = {rcs.encodePacket(), mt.encodePacket()};
		IBFlexNIOQue que = que("que/recv_rcs_rslt0.que");
		for (byte[] b : packets) que.putToTail(b, b.length);
		que.close();

		assertTrue(run(0, "ib.rta.util.RPTCopy", "-dec", "recv_rcs_rslt0.que").contains("SUCC_CNT=2"));
		List<String> lines = Files.readAllLines(dir.resolve("util/recv_rcs_rslt0_" + today + ".txt"));
		assertEquals(2, lines.size());
		// Each report becomes one line, in queue order, that starts with its kind padded to three
		// characters, a bar and its key.
		assertTrue(lines.get(0).startsWith("RCS|2001 "), lines.get(0));
		assertTrue(lines.get(1).startsWith("MT |2002 "), lines.get(1));

		// the queue -enc writes comes from the text alone
		Files.delete(dir.resolve("que/recv_rcs_rslt0.que"));
		// The original queue file is deleted before this call, so the rebuilt queue can come only
		// from the text file.
		assertTrue(run(0, "ib.rta.util.RPTCopy", "-enc", "recv_rcs_rslt0_" + today + ".txt").contains("SUCC_CNT=2"));

		// read back as RCSDistributor reads the report queue
		que = que("que/recv_rcs_rslt0.que");
		byte[] readBuf = que.getFromHead(0);
		// The first int of a record is the packet type and the second is passed with it to
		// setHeader, and the body starts at offset 8.
		assertEquals(PduConst.PT_RTA_RCS_REPORT_REQ, ByteUtil.getInt(readBuf, 0));
		IBPduRcsReportReq pRcsReportReq = new IBPduRcsReportReq();
		pRcsReportReq.setHeader(ByteUtil.getInt(readBuf, 0), ByteUtil.getInt(readBuf, 4));
		pRcsReportReq.setBodyBuf(readBuf, 8, readBuf.length - 8);
		pRcsReportReq.decodePacket();
		// The keys were set with a trailing NUL, and getString(true) reads them back as "2001"
		// without it.
		assertEquals("2001", pRcsReportReq.getClientMsgKey().getString(true));
		assertEquals("E903", pRcsReportReq.getRcsReportCodeIB());
		// The times were set in seconds, and the decoded values come back multiplied by 1000
		// (1_700_000_100 becomes 1_700_000_100_000).
		assertEquals(1_700_000_100_000L, pRcsReportReq.getDateRslt());
		assertEquals(1_700_000_200_000L, pRcsReportReq.getFailoverMtExecTime());
		assertEquals("br1", pRcsReportReq.getBridgeTag().getString(true));
		// Byte-for-byte equality with the packet written at the start shows that the text round
		// trip kept every field of the RCS report.
		assertArrayEquals(packets[0], readBuf);

		readBuf = que.getFromHead(0);
		assertEquals(PduConst.PT_RTA_MT_REPORT_REQ, ByteUtil.getInt(readBuf, 0));
		IBPduMtReportReq pMtReportReq = new IBPduMtReportReq();
		pMtReportReq.setHeader(ByteUtil.getInt(readBuf, 0), ByteUtil.getInt(readBuf, 4));
		pMtReportReq.setBodyBuf(readBuf, 8, readBuf.length - 8);
		pMtReportReq.decodePacket();
		assertEquals("2002", pMtReportReq.getClientMsgKey().getString(true));
		assertEquals("1000", pMtReportReq.getMtReportCodeIB());
		assertEquals(1_700_000_300_000L, pMtReportReq.getDateRslt());
		assertArrayEquals(packets[1], readBuf);
		// Two records went in and two came out, so the queue is now empty.
		assertNull(que.getFromHead(0));
		que.close();
	}
}
