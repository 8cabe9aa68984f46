/*
 * Checks two packet round trips and two small encode/decode cases. In the first, an RCS request is
 * built as the collector builds it for one row and is then read back from its send-queue record.
 * In the second, a refused request goes through FailProcessor and is read back from the report
 * queue. The row and reference helpers feed request(), which adds the recipient, emma tag and RCS
 * data that makePacket expects to be set first. Every reader splits the header from the body in
 * the same way: type, then size, then the body after them.
 */
package ib.pdu.rta;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ib.frame.collection.IBQue;
import ib.frame.collection.IBRefObject;
import ib.frame.collection.factory.RtaQueFactory;
import ib.frame.exception.IBException;
import ib.frame.util.ByteUtil;
import ib.rta.vo.RcsTranVO;
import ib.rta.worker.helper.FailProcessor;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The packet the collector (RCSDBHandler) builds for one row, read back as SendUpdate reads the send
 * queue; and a failed request turned into a report by FailProcessor, read back as RCSDistributor
 * reads the report queue.
 */
class PduRoundTripTest {

	/**
	 * Country code and priority are set so that the recipient and request encoders have values for
	 * them; the subject is left null by the caller in the refusal case.
	 */
	private static RcsTranVO row(String seq, String subject) {
		RcsTranVO vo = new RcsTranVO();
		vo.setSeq(seq);
		vo.setSubject(subject);
		vo.setCountryCode("82");
		vo.setPriority("S");
		// The value is 1_700_000_000_000 ms, which is 1_700_000_000 seconds; the ttl assertion
		// below is built from that.
		vo.setDateClientReq(new Timestamp(1_700_000_000_000L));
		return vo;
	}

	private static IBRefObject ref() {
		IBRefObject ref = new IBRefObject();
		// The recipient is given with dashes, and the decoded recipient number is asserted as
		// "01012345678", so the dashes are removed along the way.
		ref.setData("010-1234-5678", "0212345678", "안녕 RCS");
		return ref;
	}

	/** As RCSDBHandler: recipient, emma tag and RCS data first, then makePacket. */
	private static IBPduRcsReq request(RcsTranVO vo, IBRefObject ref) throws Exception {
		IBPduRecipientInfo info = new IBPduRecipientInfo("UTF-8");
		info.makePacket(vo, ref, false, true);
		IBPduRcsReq req = new IBPduRcsReq();
		req.addRecipient(info);
		req.setEmmaTag("0", "UTF-8");
		req.setRcsData("{\"svc\":\"20\"}", "UTF-8");
		return req;
	}

	@Test
	void sendQueueRecordDecodesAsSendUpdateReadsIt() throws Exception {
		RcsTranVO vo = row("1001", "subject");
		IBRefObject ref = ref();
		IBPduRcsReq req = request(vo, ref);
		req.makePacket(vo, ref, false, 60, "UTF-8");
		// A send-queue record starts with a crypto flag byte, 'Y' here because AES was asked for,
		// and the packet follows it. That is why the type is read at offset 1, the size at 5 and
		// the body from 9.
		byte[] data = req.encodePacket(PduConst.CRYPTO_METHOD_AES);
		assertEquals('Y', data[0]);

		IBPduRcsReq pRcsReq = new IBPduRcsReq();
		pRcsReq.setHeader(ByteUtil.getInt(data, 1), ByteUtil.getInt(data, 5));
		pRcsReq.setBodyBuf(data, 9, data.length - 9);
		pRcsReq.decodePacket();

		assertEquals(PduConst.PT_RTA_RCS_REQ, pRcsReq.getPduType());
		// The size field must equal the bytes left after the flag byte and the 8-byte header, so
		// nothing trails the body.
		assertEquals(data.length - 9, ByteUtil.getInt(data, 5));
		assertEquals("1001", pRcsReq.getClientMsgKey().getString(true));
		assertEquals("subject", pRcsReq.getSubject().getString(true));
		// The content field is fixed-width, so the decoded bytes carry NUL padding that is
		// stripped before comparing.
		assertEquals("안녕 RCS", new String(pRcsReq.getContent().getValue(), "UTF-8").replace("\0", ""));
		assertEquals("0212345678", pRcsReq.getCallback().getString(true));
		assertEquals("01012345678", pRcsReq.getRecipientInfoList().get(0).getRecipientNum().getString(true));
		assertEquals("82", pRcsReq.getRecipientInfoList().get(0).getCountryCode().getString(true));
		// With makePacket given 60, the expected ttl is the request time in seconds plus 3600:
		// 1_700_000_000 + 3600.
		assertEquals(1_700_000_000 + 3600, pRcsReq.getTtl().getInt());
		assertEquals(2000, pRcsReq.getMsgType().getShort());
		assertEquals("{\"svc\":\"20\"}", pRcsReq.getRcsData().getString(true));
		assertEquals(0, pRcsReq.getAttachFileKeySize());
	}

	@Test
	void failedRequestReportsItsCodeToTheReportQueue(@TempDir Path dir) throws Exception {
		// The report queue files go to the temporary directory, and the old value is kept so it
		// can be put back at the end.
		String oldDir = System.setProperty("rta.que.dir", dir.toString());
		// A row without a subject is refused with E903; FailProcessor reports the request with it.
		RcsTranVO vo = row("1002", null);
		IBRefObject ref = ref();
		IBPduRcsReq req = request(vo, ref);
		// A null subject makes makePacket throw, and the error code it carries is then passed to
		// processFail as the report code.
		IBException e = assertThrows(IBException.class, () -> req.makePacket(vo, ref, false, 60, "UTF-8"));
		assertEquals(PduConst.RSLT_ERR_MANDATORY_SUBJECT, e.getCode());
		new FailProcessor(1).processFail(req, e.getCode(), "RS01");

		IBQue que = RtaQueFactory.getRcsRptQueInstance(0);
		// Queue records carry no flag byte, so the type is read at offset 0, the size at 4 and the
		// body from 8.
		byte[] readBuf = que.getFromHead(0);
		assertEquals(PduConst.PT_RTA_RCS_REPORT_REQ, ByteUtil.getInt(readBuf, 0));

		IBPduRcsReportReq pRcsReportReq = new IBPduRcsReportReq();
		pRcsReportReq.setHeader(ByteUtil.getInt(readBuf, 0), ByteUtil.getInt(readBuf, 4));
		pRcsReportReq.setBodyBuf(readBuf, 8, readBuf.length - 8);
		pRcsReportReq.decodePacket();

		assertEquals(2000, pRcsReportReq.getReportType());
		assertEquals("E903", pRcsReportReq.getRcsReportCodeIB());
		assertEquals("RS01", pRcsReportReq.getRsId());
		assertEquals("1002", pRcsReportReq.getClientMsgKey().getString(true));
		assertEquals("01012345678", pRcsReportReq.getRecipientNum().getString(true));
		// The result date is the time the report was made, so it is checked against now with a
		// 5000 ms margin.
		assertEquals(System.currentTimeMillis(), pRcsReportReq.getDateRslt(), 5000);
		assertEquals("0", pRcsReportReq.getEmmaTag().getString(true));
		// RCSRPTReceiver queues getSendBuf() of a decoded report: the whole packet again.
		assertArrayEquals(readBuf, pRcsReportReq.getSendBuf());
		que.close();
		if (oldDir == null) System.clearProperty("rta.que.dir"); else System.setProperty("rta.que.dir", oldDir);
	}

	/** The ack RCSRPTReceiver.sendAck sends, as the G/W reads it: a short rsId and a key of multibyte chars. */
	@Test
	void reportAckKeepsRsIdAndMultibyteKey() throws Exception {
		IBPduRcsReportRes res = new IBPduRcsReportRes();
		res.setMtResCode(1000);
		res.setRsId("RS01");
		// The key mixes a multibyte character with digits, so its encoded length in bytes is
		// larger than its character count.
		res.setClientMsgKey("키1003");
		byte[] buf = res.encodePacket();

		IBPduRcsReportRes ack = new IBPduRcsReportRes();
		ack.setHeader(ByteUtil.getInt(buf, 0), ByteUtil.getInt(buf, 4));
		ack.setBodyBuf(buf, 8, buf.length - 8);
		ack.decodePacket();
		assertEquals("RS01", ack.getRsId());
		assertEquals("키1003", ack.getClientMsgKey().getString(true));
	}

	/** A recipient entry with a replace word between the number and the country code. */
	@Test
	void recipientReplaceWordIsKeptAndFollowingFieldRead() throws Exception {
		byte[] word = "word".getBytes();
		// The layout is: an int 0, a short length 11 and the number; an int, the word length and
		// the word; then an int and an 8-byte NUL-padded country code. That comes to
		// 4+2+11+4+4+4+4+8 = 41 bytes.
		ByteBuffer body = ByteBuffer.allocate(4 + 2 + 11 + 4 + 4 + word.length + 4 + 8);
		body.putInt(0).putShort((short) 11).put("01012345678".getBytes());
		body.putInt(25296946).putInt(word.length).put(word);
		body.putInt(25296904).put("82\0\0\0\0\0\0".getBytes());
		IBPduRecipientInfo info = new IBPduRecipientInfo("UTF-8");
		info.setBodyBuf(body.array());
		info.decodePacket();
		assertEquals(List.of("word"), info.getReplaceWords());
		// The country code can only come out as "82" if the decoder stepped exactly past the word
		// bytes.
		assertEquals("82", info.getCountryCode().getString(true));
	}
}
