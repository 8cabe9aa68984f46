package ib.pdu.rta;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

/**
 * Client authentication response from the IB G/W (PT_AUTH_CLIENT_RES). The body is the 4-byte
 * result code (PduConst.AUTH_RES_CODE_*). It goes plain, or whole inside a PT_CRYPTO packet that
 * IBNetRsHandler opens before handing the body here; bytes after the code are ignored.
 */
public class IBPduAuthClientRes extends IBPdu {
	private int authClientRes;

	public IBPduAuthClientRes() {
		init();
	}

	@Override
	public void init() {
		super.init();
		authClientRes = -1;
	}

	@Override
	public void clear() {
		super.clear();
		authClientRes = -1;
	}

	public void setAuthClientRes(int authClientRes) { this.authClientRes = authClientRes; }
	public int getAuthClientRes() { return authClientRes; }

	@Override
	public int length() {
		bodyLen = 4;
		return bodyLen;
	}

	@Override
	public byte[] encodePacket() {
		sendBuf = new byte[8 + length()];
		int curPos = encodeHead(sendBuf, 0, PduConst.PT_AUTH_CLIENT_RES, bodyLen);
		encode(ByteUtil.intToByte(authClientRes), sendBuf, curPos, 4);
		return sendBuf;
	}

	/**
	 * Declares no checked exception: IBNetRsHandler.receiveAuth() calls it outside any try. A body
	 * too short for the code returns false and leaves the code at -1, which the callers refuse.
	 */
	@Override
	public boolean decodePacket() {
		try {
			authClientRes = ByteUtil.getInt(getNext(0, 4), 0);
		} catch (PduException e) {
			logger.error("[AUTH_CLIENT_RES] decode fail: {}", e.getMessage());
			return false;
		}
		if (logger.isDebugEnabled()) logger.debug("[AUTH_CLIENT_RES] decoded authClientRes: {}", authClientRes);
		return true;
	}
}
