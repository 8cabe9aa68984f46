/*
 * Builds and reads the MT report response: length() requires rsId and clientMsgKey and sums the
 * widths, encodePacket() writes the header and the three fields in order, and decodePacket() reads
 * them at fixed offsets from bodyBuf. mtResCode is not checked by length(), so an unset -1 is
 * encoded as is.
 */
package ib.pdu.rta;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

/**
 * Response to the MT report request (PT_RTA_MT_REPORT_RES), laid out as IBPduRcsReportRes:
 * mtResCode (4), rsId (20 bytes), then clientMsgKey as TLV with a 2-byte length.
 */
public class IBPduMtReportRes extends IBPdu {
	private int mtResCode;
	private String rsId;
	private IBField clientMsgKey;

	public IBPduMtReportRes() {
		init();
	}

	@Override
	public void init() {
		super.init();
		mtResCode = -1;
		rsId = null;
		clientMsgKey = null;
	}

	@Override
	public void clear() {
		super.clear();
		mtResCode = -1;
		rsId = null;
		clientMsgKey = null;
	}

	public void setMtResCode(int mtResCode) { this.mtResCode = mtResCode; }
	public int getMtResCode() { return mtResCode; }
	public void setRsId(String rsId) { this.rsId = rsId; }
	public String getRsId() { return rsId; }
	public void setClientMsgKey(String clientMsgKey) { this.clientMsgKey = new IBField(PduConst.TC_CLIENT_MSG_KEY, clientMsgKey.getBytes().length, clientMsgKey.getBytes()); }
	public IBField getClientMsgKey() { return clientMsgKey; }

	@Override
	public int length() throws PduException {
		if (rsId == null) throw new PduException("rsId is not initiated.");
		if (clientMsgKey == null) throw new PduException("clientMsgKey is not initiated.");
		// Worked example with a 20-byte rsId and clientMsgKey "K1": 4 + 20 + (4 + 2 + 2) = 32.
		bodyLen = 4 + PduConst.ML_RS_ID + clientMsgKey.getTLVLength(2);
		return bodyLen;
	}

	@Override
	public byte[] encodePacket() throws PduException {
		sendBuf = new byte[8 + length()];
		// bodyLen was just set by length() in the line above and becomes the header's body length.
		int curPos = encodeHead(sendBuf, 0, PduConst.PT_RTA_MT_REPORT_RES, bodyLen);
		curPos = encode(ByteUtil.intToByte(mtResCode), sendBuf, curPos, 4);
		// rsId is cut or zero-padded to ML_RS_ID bytes; the decoder stops at the first NUL.
		curPos = encode(rsId.getBytes(), sendBuf, curPos, PduConst.ML_RS_ID);
		encodeTLV(clientMsgKey, sendBuf, curPos, 2);
		if (logger.isDebugEnabled()) logger.debug("[MT_REPORT_RES] encoded mtResCode: {}, rsId: {}, clientMsgKey: {}", mtResCode, rsId, clientMsgKey.getString(true));
		return sendBuf;
	}

	@Override
	public boolean decodePacket() throws PduException {
		mtResCode = ByteUtil.getInt(getNext(0, 4), 0);
		// Offsets are fixed: code at 0, rsId at 4, the TLV at 4 + ML_RS_ID; bytes after the TLV
		// are ignored.
		rsId = new IBField(PduConst.TC_RS_ID, PduConst.ML_RS_ID, getNext(4, PduConst.ML_RS_ID)).getString(true);
		clientMsgKey = getNextTLV(4 + PduConst.ML_RS_ID, 2);
		return true;
	}
}
