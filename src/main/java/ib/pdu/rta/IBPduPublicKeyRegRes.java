package ib.pdu.rta;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

/**
 * Public key registration response (PT_PUBLIC_KEY_REG_RES). The body is the 4-byte result code
 * (PduConst.AUTH_RES_CODE_*). With a session key it travels as the counterpart of the request's
 * envelope: one TLV (TC_ENCRYPTED_TLV, 4-byte length) holding the body AES-encrypted under sk.
 * The decoder also takes a plain body, which a server that could not open the key answers with.
 */
public class IBPduPublicKeyRegRes extends IBPdu {
	private int authResCode;
	private byte[] sk;

	/** @param sk the session key of the request, or null for a plain body */
	public IBPduPublicKeyRegRes(byte[] sk) {
		init();
		this.sk = sk;
	}

	@Override
	public void init() {
		super.init();
		authResCode = -1;
	}

	@Override
	public void clear() {
		super.clear();
		authResCode = -1;
	}

	public void setAuthResCode(int authResCode) { this.authResCode = authResCode; }
	public int getAuthResCode() { return authResCode; }

	@Override
	public int length() {
		bodyLen = 4;
		return bodyLen;
	}

	@Override
	public byte[] encodePacket() throws PduException {
		return encodeEnvelope(PduConst.PT_PUBLIC_KEY_REG_RES, null, ByteUtil.intToByte(authResCode), sk);
	}

	@Override
	public boolean decodePacket() throws PduException {
		byte[] plainBuf = decodeEnvelope(0, sk);
		if (plainBuf.length < 4) throw new PduException("invalid public_key_reg_res body length: " + plainBuf.length);
		authResCode = ByteUtil.getInt(plainBuf, 0);
		if (logger.isDebugEnabled()) logger.debug("[PUBLIC_KEY_REG_RES] decoded authResCode: {}", authResCode);
		return true;
	}
}
