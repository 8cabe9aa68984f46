/*
 * Builds and reads the periodic session check sent to the gateway, optionally carrying a fault
 * report. The encoder writes the fault fields only when faultType is not -1, and length() applies
 * the same test so the buffer size matches what encodePacket() writes. The decoder expects
 * clientMsgKey first and then picks up whichever fault TVs follow.
 */
package ib.pdu.rta;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

/**
 * Session check (ping) to the IB G/W (PT_SESSION_CHECK_REQ). Body: clientMsgKey as TLV with a
 * 2-byte length; when a fault is reported, then the TV fields faultType (4), faultValue (4) and
 * faultSrc (20 bytes).
 */
public class IBPduSesChkReq extends IBPdu {
	private IBField clientMsgKey;
	private int faultType;
	private int faultValue;
	private String faultSrc;

	public IBPduSesChkReq() {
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

	private void clearFields() {
		// faultType -1 means no fault to report.
		clientMsgKey = null;
		faultType = -1;
		faultValue = 0;
		faultSrc = null;
	}

	public void setClientMsgKey(String clientMsgKey) { this.clientMsgKey = new IBField(PduConst.TC_CLIENT_MSG_KEY, clientMsgKey.getBytes().length, clientMsgKey.getBytes()); }
	public IBField getClientMsgKey() { return clientMsgKey; }
	public void setFaultType(int faultType) { this.faultType = faultType; }
	public int getFaultType() { return faultType; }
	public void setFaultValue(int faultValue) { this.faultValue = faultValue; }
	public int getFaultValue() { return faultValue; }
	public void setFaultSrc(String faultSrc) { this.faultSrc = faultSrc; }
	public String getFaultSrc() { return faultSrc; }

	@Override
	public int length() throws PduException {
		if (clientMsgKey == null) throw new PduException("clientMsgKey is not initiated.");
		bodyLen = clientMsgKey.getTLVLength(2);
		// The fault part is two 4-byte TVs of 8 bytes each, plus a 4-byte tag and the fixed
		// ML_FAULT_SRC value, so a fault adds 20 + ML_FAULT_SRC bytes whatever faultSrc holds.
		if (faultType != -1) bodyLen += 8 + 8 + 4 + PduConst.ML_FAULT_SRC;
		return bodyLen;
	}

	@Override
	public byte[] encodePacket() throws PduException {
		sendBuf = new byte[8 + length()];
		int curPos = encodeHead(sendBuf, 0, PduConst.PT_SESSION_CHECK_REQ, bodyLen);
		curPos = encodeTLV(clientMsgKey, sendBuf, curPos, 2);
		// Because -1 marks that there is no fault, a fault whose type is -1 cannot be sent.
		if (faultType != -1) {
			curPos = encodeTV(PduConst.TC_FAULT_TYPE, ByteUtil.intToByte(faultType), sendBuf, curPos, 4);
			curPos = encodeTV(PduConst.TC_FAULT_VALUE, ByteUtil.intToByte(faultValue), sendBuf, curPos, 4);
			encodeTV(PduConst.TC_FAULT_SRC, faultSrc != null ? faultSrc.getBytes() : null, sendBuf, curPos, PduConst.ML_FAULT_SRC);
			if (logger.isDebugEnabled()) logger.debug("[SESSION_CHECK_REQ] encoded fault: {}/{}/{}", faultType, faultValue, faultSrc);
		}
		return sendBuf;
	}

	@Override
	public boolean decodePacket() throws PduException {
		// clientMsgKey must lead the body, and fault TVs are looked for only after its TLV.
		clientMsgKey = getNextTLV(0, 2);
		int pos = clientMsgKey.getTLVLength(2);
		// Fields left out keep their cleared values, so a message without TC_FAULT_TYPE decodes
		// with faultType -1, which length() and encodePacket() read as no fault.
		while (pos + 4 <= bodyBuf.length) {
			int tag = ByteUtil.getInt(getNext(pos, 4), 0);
			pos += 4;
			switch (tag) {
				case PduConst.TC_FAULT_TYPE :  faultType = ByteUtil.getInt(getNext(pos, 4), 0); pos += 4; break;
				case PduConst.TC_FAULT_VALUE : faultValue = ByteUtil.getInt(getNext(pos, 4), 0); pos += 4; break;
				case PduConst.TC_FAULT_SRC :
					faultSrc = new IBField(tag, PduConst.ML_FAULT_SRC, getNext(pos, PduConst.ML_FAULT_SRC)).getString(true);
					pos += PduConst.ML_FAULT_SRC;
					break;
				default : break;
			}
		}
		return true;
	}
}
