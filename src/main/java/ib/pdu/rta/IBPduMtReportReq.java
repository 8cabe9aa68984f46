/*
 * Builds and parses the MT report request. Setters fill the fields; length() checks the eight
 * required ones against the unset markers left by clearFields and sums their widths;
 * encodePacket() writes the header and then every field in a fixed order into sendBuf.
 * decodePacket() reads bodyBuf in that same order, then scans tagged optional items to the end of
 * the body. Because length() tests those markers, init() or clear() must run before an instance is
 * reused.
 */
package ib.pdu.rta;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;
import ib.frame.util.StringUtil;

import java.sql.Timestamp;

/**
 * MT (failover SMS/MMS) report request PDU (PT_RTA_MT_REPORT_REQ). Laid out as IBPduRcsReportReq
 * without the failover time, and with the 4-byte MT report code (ML_MT_REPORT_CODE_IB): reportType
 * (4), mtReportCodeIB (4), rsId (20), clientMsgKey TLV, recipientOrder (4), recipientNum LV,
 * carrier (4), dateRslt (4, seconds), then the optional emmaTag and bridgeTag TLVs and mtResCnt TV.
 * Lengths are 2 bytes. dateRslt is held in milliseconds after decoding.
 */
public class IBPduMtReportReq extends IBPdu {
	/**
	 * Its tag is whatever precedes it on the wire when decoded; the String setter fixes it to
	 * TC_CLIENT_MSG_KEY.
	 */
	private IBField clientMsgKey;
	/**
	 * Travels as LV only, so its tag is fixed locally to TC_RECIPIENT_NUM and is never sent.
	 */
	private IBField recipientNum;
	private IBField emmaTag;
	private IBField bridgeTag;
	private String rsId; //max_size: 20
	/**
	 * Written into ML_MT_REPORT_CODE_IB bytes, cut or padded with zero bytes; decoding trims it,
	 * and String.trim also removes those trailing zero bytes.
	 */
	private String mtReportCodeIB; //max_size: 4
	private int reportType;
	private int recipientOrder;
	private int carrier;
	private long dateRslt;
	/**
	 * Only a value above zero is encoded, so 0 and negative counts both mean absent.
	 */
	private int mtResCnt;

	public IBPduMtReportReq() {
		init();
	}

	@Override
	public void init() {
		super.init();
		clearFields();
	}

	@Override
	public void clear() {
		super.clear();
		clearFields();
	}

	/**
	 * Shared by init() and clear() so both leave the same unset state.
	 */
	private void clearFields() {
		// -1 (0 for mtResCnt) marks a field as unset, as in IBPduRcsReportReq.
		reportType = -1;
		mtReportCodeIB = null;
		rsId = null;
		clientMsgKey = null;
		recipientOrder = -1;
		recipientNum = null;
		carrier = -1;
		dateRslt = -1;
		emmaTag = null;
		bridgeTag = null;
		mtResCnt = 0;
	}

	public void setReportType(int reportType) { this.reportType = reportType; }
	public int getReportType() { return reportType; }
	public void setMtReportCodeIB(String mtReportCodeIB) { this.mtReportCodeIB = mtReportCodeIB; }
	public String getMtReportCodeIB() { return mtReportCodeIB; }
	public void setRsId(String rsId) { this.rsId = rsId; }
	public String getRsId() { return rsId; }
	public void setClientMsgKey(IBField clientMsgKey) { this.clientMsgKey = clientMsgKey; }
	/**
	 * The declared length is the byte count in the platform charset, e.g. "K1" gives len 2.
	 */
	public void setClientMsgKey(String clientMsgKey) { this.clientMsgKey = new IBField(PduConst.TC_CLIENT_MSG_KEY, clientMsgKey.getBytes().length, clientMsgKey.getBytes()); }
	public IBField getClientMsgKey() { return clientMsgKey; }
	public void setRecipientOrder(int recipientOrder) { this.recipientOrder = recipientOrder; }
	public int getRecipientOrder() { return recipientOrder; }
	public void setRecipientNum(IBField recipientNum) { this.recipientNum = recipientNum; }
	public void setRecipientNum(String recipientNum) { this.recipientNum = new IBField(PduConst.TC_RECIPIENT_NUM, recipientNum.getBytes().length, recipientNum.getBytes()); }
	public IBField getRecipientNum() { return recipientNum; }
	public void setCarrier(int carrier) { this.carrier = carrier; }
	public int getCarrier() { return carrier; }
	/** Seconds when encoding; decodePacket stores milliseconds. */
	public void setDateRslt(long dateRslt) { this.dateRslt = dateRslt; }
	public long getDateRslt() { return dateRslt; }
	public void setMtResCnt(int mtResCnt) { this.mtResCnt = mtResCnt; }
	public int getMtResCnt() { return mtResCnt; }
	public IBField getEmmaTag() { return emmaTag; }
	public IBField getBridgeTag() { return bridgeTag; }

	/** A null argument leaves any earlier emmaTag in place. */
	public void setEmmaTag(String strEmmaTag) {
		// len comes from StringUtil.getByteLength of the NUL-terminated text while the value is
		// its getBytes(); encode cuts or pads the value to len.
		if (strEmmaTag != null) {
			strEmmaTag = StringUtil.addNull(strEmmaTag);
			emmaTag = new IBField(PduConst.TC_EMMA_TAG, StringUtil.getByteLength(strEmmaTag), strEmmaTag.getBytes());
		}
	}

	/**
	 * Same as setEmmaTag for bridgeTag: a null argument keeps the earlier value.
	 */
	public void setBridgeTag(String strBridgeTag) {
		if (strBridgeTag != null) {
			strBridgeTag = StringUtil.addNull(strBridgeTag);
			bridgeTag = new IBField(PduConst.TC_BRIDGE_TAG, StringUtil.getByteLength(strBridgeTag), strBridgeTag.getBytes());
		}
	}

	@Override
	public int length() throws PduException {
		// Because -1 is the unset marker, a required int field whose real value is -1 cannot be
		// sent.
		if (reportType == -1) throw new PduException("reportType is not initiated.");
		if (mtReportCodeIB == null) throw new PduException("mtReportCodeIB is not initiated.");
		if (rsId == null) throw new PduException("rsId is not initiated.");
		if (clientMsgKey == null) throw new PduException("clientMsgKey is not initiated.");
		if (recipientOrder == -1) throw new PduException("recipientOrder is not initiated.");
		if (recipientNum == null) throw new PduException("recipientNum is not initiated.");
		if (carrier == -1) throw new PduException("carrier is not initiated.");
		if (dateRslt == -1) throw new PduException("dateRslt is not initiated.");

		// Worked example with the 4- and 20-byte fixed widths: 4 + 4 + 20 = 28; clientMsgKey "K1"
		// adds 4 + 2 + 2 = 8, recipientOrder 4, recipientNum "0101" adds 2 + 4 = 6, carrier and
		// dateRslt 8, giving 54 before optional items.
		bodyLen = 4 + PduConst.ML_MT_REPORT_CODE_IB + PduConst.ML_RS_ID;
		bodyLen += clientMsgKey.getTLVLength(2);
		bodyLen += 4;
		bodyLen += recipientNum.getLVLength(2);
		bodyLen += 4 + 4;
		if (emmaTag != null) bodyLen += emmaTag.getTLVLength(2);
		if (bridgeTag != null) bodyLen += bridgeTag.getTLVLength(2);
		// mtResCnt is a TV item: a 4-byte tag and a 4-byte value, no length.
		if (mtResCnt > 0) bodyLen += 4 + 4;
		return bodyLen;
	}

	@Override
	public byte[] encodePacket() throws PduException {
		// len includes the 8-byte header; the header carries only the body length, len - 8.
		int len = 8 + length();
		sendBuf = new byte[len];

		int curPos = encodeHead(sendBuf, 0, PduConst.PT_RTA_MT_REPORT_REQ, len - 8);
		curPos = encode(ByteUtil.intToByte(reportType), sendBuf, curPos, 4);
		curPos = encode(mtReportCodeIB.getBytes(), sendBuf, curPos, PduConst.ML_MT_REPORT_CODE_IB);
		curPos = encode(rsId.getBytes(), sendBuf, curPos, PduConst.ML_RS_ID);
		// The field order here must match decodePacket exactly, since the body has no tags for the
		// fixed fields.
		curPos = encodeTLV(clientMsgKey, sendBuf, curPos, 2);
		curPos = encode(ByteUtil.intToByte(recipientOrder), sendBuf, curPos, 4);
		curPos = encodeLV(recipientNum, sendBuf, curPos, 2);
		curPos = encode(ByteUtil.intToByte(carrier), sendBuf, curPos, 4);
		// The stored long is written narrowed to 32 bits, unscaled (seconds).
		curPos = encode(ByteUtil.intToByte((int) dateRslt), sendBuf, curPos, 4);
		if (emmaTag != null) curPos = encodeTLV(emmaTag, sendBuf, curPos, 2);
		if (bridgeTag != null) curPos = encodeTLV(bridgeTag, sendBuf, curPos, 2);
		// Written without a length, matching the decoder's TC_MT_RES_CNT case, which reads exactly
		// 4 value bytes.
		if (mtResCnt > 0) curPos = encodeTV(PduConst.TC_MT_RES_CNT, ByteUtil.intToByte(mtResCnt), sendBuf, curPos, 4);
		return sendBuf;
	}

	@Override
	public boolean decodePacket() throws PduException {
		int pos = 0;

		reportType = ByteUtil.getInt(getNext(pos, 4), 0);
		pos += 4;
		mtReportCodeIB = new String(getNext(pos, PduConst.ML_MT_REPORT_CODE_IB)).trim();
		pos += PduConst.ML_MT_REPORT_CODE_IB;
		// getString(true) ends rsId at the first NUL, so the zero padding written by encode is
		// dropped.
		rsId = new IBField(PduConst.TC_RS_ID, PduConst.ML_RS_ID, getNext(pos, PduConst.ML_RS_ID)).getString(true);
		pos += PduConst.ML_RS_ID;
		clientMsgKey = getNextTLV(pos, 2);
		pos += clientMsgKey.getTLVLength(2);
		recipientOrder = ByteUtil.getInt(getNext(pos, 4), 0);
		pos += 4;
		recipientNum = getNextLV(PduConst.TC_RECIPIENT_NUM, pos, 2);
		pos += recipientNum.getLVLength(2);
		carrier = ByteUtil.getInt(getNext(pos, 4), 0);
		pos += 4;
		// The wire holds seconds and the field stores milliseconds.
		dateRslt = ByteUtil.getInt(getNext(pos, 4), 0) * 1000L;
		pos += 4;

		// Each optional item starts with its 4-byte tag; an unknown tag is logged and only those 4
		// bytes are skipped. Fewer than 4 bytes left, or a length past the end, makes getNext
		// throw PduException.
		while (pos < bodyBuf.length) {
			int tag = ByteUtil.getInt(getNext(pos, 4), 0);
			pos += 4;
			switch (tag) {
				case PduConst.TC_EMMA_TAG :
					emmaTag = getNextLV(tag, pos, 2);
					pos += emmaTag.getLVLength(2);
					break;
				case PduConst.TC_BRIDGE_TAG :
					bridgeTag = getNextLV(tag, pos, 2);
					pos += bridgeTag.getLVLength(2);
					break;
				case PduConst.TC_MT_RES_CNT :
					mtResCnt = ByteUtil.getInt(getNext(pos, 4), 0);
					pos += 4;
					break;
				default :
					if (logger.isDebugEnabled()) logger.debug("[MT_REPORT_REQ] Invalid tag: {}", tag);
					break;
			}
		}
		// clientMsgKey is set by this point, since getNextTLV above either returned a field or
		// threw.
		if (logger.isDebugEnabled()) logger.debug("[MT_REPORT_REQ] decoded clientMsgKey: {}, reportType: {}, mtReportCodeIB: {}, rsId: {}", clientMsgKey.getString(true), reportType, mtReportCodeIB, rsId);
		return true;
	}

	/**
	 * Dumps every field at error level.
	 */
	@Override
	public void printError() {
		// The catch keeps a dump from throwing; an unset dateRslt of -1 is still turned into a
		// Timestamp.
		try {
			logger.error("seq                : {}", clientMsgKey != null ? clientMsgKey.getString(true) : null);
			logger.error("reportType         : {}", reportType);
			logger.error("mtReportCodeIB     : {}", mtReportCodeIB);
			logger.error("rsId               : {}", rsId);
			logger.error("recipientOrder     : {}", recipientOrder);
			logger.error("recipientNum       : {}", recipientNum != null ? recipientNum.getString(false) : null);
			logger.error("carrier            : {}", carrier);
			logger.error("dateRslt           : {}", new Timestamp(dateRslt));
			logger.error("mtResCnt           : {}", mtResCnt);
			logger.error("emmaTag            : {}", emmaTag != null ? emmaTag.getString(false) : null);
			logger.error("bridgeTag          : {}", bridgeTag != null ? bridgeTag.getString(false) : null);
		} catch (Exception e) { logger.error("Exception occurred when printing Error", e); }
	}
}
