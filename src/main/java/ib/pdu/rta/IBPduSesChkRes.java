/*
 * Answers a session check. The encoder needs clientMsgKey set, since length() throws otherwise,
 * and writes it as the whole body after the 8-byte header.
 */
package ib.pdu.rta;

import ib.frame.exception.PduException;

/**
 * Session check answer from the IB G/W (PT_SESSION_CHECK_RES). Body: the request's clientMsgKey as
 * TLV with a 2-byte length; an empty body is accepted too.
 */
public class IBPduSesChkRes extends IBPdu {
	private IBField clientMsgKey;

	public IBPduSesChkRes() {
		init();
	}

	@Override
	public void init() {
		super.init();
		clientMsgKey = null;
	}

	@Override
	public void clear() {
		super.clear();
		clientMsgKey = null;
	}

	public void setClientMsgKey(String clientMsgKey) { this.clientMsgKey = new IBField(PduConst.TC_CLIENT_MSG_KEY, clientMsgKey.getBytes().length, clientMsgKey.getBytes()); }
	public IBField getClientMsgKey() { return clientMsgKey; }

	@Override
	public int length() throws PduException {
		if (clientMsgKey == null) throw new PduException("clientMsgKey is not initiated.");
		bodyLen = clientMsgKey.getTLVLength(2);
		return bodyLen;
	}

	@Override
	public byte[] encodePacket() throws PduException {
		// length() comes before encodeHead because it fills bodyLen.
		sendBuf = new byte[8 + length()];
		int curPos = encodeHead(sendBuf, 0, PduConst.PT_SESSION_CHECK_RES, bodyLen);
		encodeTLV(clientMsgKey, sendBuf, curPos, 2);
		return sendBuf;
	}

	@Override
	public boolean decodePacket() throws PduException {
		// A null or empty body is not an error: clientMsgKey then stays null, so readers of
		// getClientMsgKey() must allow for that.
		if (bodyBuf != null && bodyBuf.length > 0) {
			clientMsgKey = getNextTLV(0, 2);
			if (logger.isDebugEnabled()) logger.debug("[SESSION_CHECK_RES] decoded clientMsgKey: {}", clientMsgKey.getString(true));
		}
		return true;
	}
}
