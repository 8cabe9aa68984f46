package ib.pdu.rta;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

/**
 * Registers the client's RSA public key with the authentication server (PT_PUBLIC_KEY_REG_REQ).
 * Laid out as IBPduRunInfoReq: header, the encrypted session key (symmetricalKey) as TLV with a
 * 2-byte length in clear, then the body AES-encrypted under sk as TLV (TC_ENCRYPTED_TLV) with a
 * 4-byte length. Plain body: clientId (20 bytes), then TLVs with 2-byte lengths CI_RV_ST,
 * clientPwd and publicKey, then the optional ipAddress (TV, 24 bytes) and macAddress (TLV).
 */
public class IBPduPublicKeyRegReq extends IBPdu {
	private IBField symmetricalKey;	/* SK (with CM publicKey) : Client가 생성한 대칭키 */
	private String  clientId;
	private IBField CI_RV_ST;
	private IBField clientPwd;
	private IBField publicKey;	/* 등록할 client의 RSA public key */
	private IBField ipAddress;
	private IBField macAddress;
	private byte[]  sk;

	/**
	 * @param sk plain session key the body is encrypted with; null on the receiving side, which
	 *           learns it from symmetricalKey (see decodeBody)
	 */
	public IBPduPublicKeyRegReq(byte[] sk) {
		init();
		this.sk = sk;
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
		symmetricalKey = null;
		clientId = null;
		CI_RV_ST = null;
		clientPwd = null;
		publicKey = null;
		ipAddress = null;
		macAddress = null;
	}

	public void setSymmetricalKey(byte[] symmetricalKey) { this.symmetricalKey = new IBField(PduConst.TC_SYMMETRICAL_KEY, symmetricalKey.length, symmetricalKey); }
	public IBField getSymmetricalKey() { return symmetricalKey; }
	public void setClientId(String clientId) { this.clientId = clientId; }
	public String getClientId() { return clientId; }
	public void setClientPwd(String clientPwd) { this.clientPwd = new IBField(PduConst.TC_CLIENT_PASSWORD, clientPwd.getBytes().length, clientPwd.getBytes()); }
	public IBField getClientPwd() { return clientPwd; }
	public void setCI_RV_ST(byte[] CI_RV_ST) { this.CI_RV_ST = new IBField(PduConst.TC_CI_RV_ST, CI_RV_ST.length, CI_RV_ST); }
	public IBField getCI_RV_ST() { return CI_RV_ST; }
	public void setPublicKey(byte[] publicKey) { this.publicKey = new IBField(PduConst.TC_PUBLIC_KEY, publicKey.length, publicKey); }
	public IBField getPublicKey() { return publicKey; }
	// IP address is a fixed 24-byte value with no length on the wire, as in IBPduRunInfoReq.
	public void setIpAddress(String ipAddress) { this.ipAddress = new IBField(PduConst.TC_AUTH_IP_ADDR, PduConst.ML_IP_ADDRESS, ipAddress.getBytes()); }
	public IBField getIpAddress() { return ipAddress; }
	public void setMacAddress(String macAddress) { this.macAddress = new IBField(PduConst.TC_AUTH_MAC_ADDR, macAddress.getBytes().length, macAddress.getBytes()); }
	public IBField getMacAddress() { return macAddress; }

	/** Plain body length; symmetricalKey travels outside the encryption. */
	@Override
	public int length() throws PduException {
		if (symmetricalKey == null) throw new PduException("symmetricalKey is not initiated.");
		if (clientId == null) throw new PduException("clientId is not initiated.");
		if (CI_RV_ST == null) throw new PduException("CI_RV_ST is not initiated.");
		if (clientPwd == null) throw new PduException("clientPwd is not initiated.");
		if (publicKey == null) throw new PduException("publicKey is not initiated.");

		bodyLen = PduConst.ML_CLIENT_ID;
		bodyLen += CI_RV_ST.getTLVLength(2);
		bodyLen += clientPwd.getTLVLength(2);
		bodyLen += publicKey.getTLVLength(2);
		if (ipAddress != null) bodyLen += ipAddress.getTVLength();
		if (macAddress != null) bodyLen += macAddress.getTLVLength(2);
		return bodyLen;
	}

	@Override
	public byte[] encodePacket() throws PduException {
		byte[] plainBuf = new byte[length()];
		int curPos = encode(clientId.getBytes(), plainBuf, 0, PduConst.ML_CLIENT_ID);
		curPos = encodeTLV(CI_RV_ST, plainBuf, curPos, 2);
		curPos = encodeTLV(clientPwd, plainBuf, curPos, 2);
		curPos = encodeTLV(publicKey, plainBuf, curPos, 2);
		if (ipAddress != null) curPos = encodeTV(ipAddress, plainBuf, curPos);
		if (macAddress != null) curPos = encodeTLV(macAddress, plainBuf, curPos, 2);
		if (logger.isDebugEnabled()) logger.debug("[PUBLIC_KEY_REG_REQ] encoded clientId: {}, publicKey[{}]", clientId, publicKey.getLen());
		return encodeEnvelope(PduConst.PT_PUBLIC_KEY_REG_REQ, symmetricalKey, plainBuf, sk);
	}

	/**
	 * Receiving side: reads symmetricalKey; the body is read too when sk was given, otherwise call
	 * decodeBody(sk) once the session key is opened from getSymmetricalKey().
	 */
	@Override
	public boolean decodePacket() throws PduException {
		symmetricalKey = getNextTLV(0, 2);
		if (sk != null) decodeBody(sk);
		return true;
	}

	public boolean decodeBody(byte[] sk) throws PduException {
		byte[] outer = bodyBuf;
		bodyBuf = decodeEnvelope(symmetricalKey.getTLVLength(2), sk);
		try {
			clientId = new IBField(PduConst.TC_CLIENT_ID, PduConst.ML_CLIENT_ID, getNext(0, PduConst.ML_CLIENT_ID)).getString(true);
			int pos = PduConst.ML_CLIENT_ID;
			CI_RV_ST = getNextTLV(pos, 2);
			pos += CI_RV_ST.getTLVLength(2);
			clientPwd = getNextTLV(pos, 2);
			pos += clientPwd.getTLVLength(2);
			publicKey = getNextTLV(pos, 2);
			pos += publicKey.getTLVLength(2);
			while (pos + 4 <= bodyBuf.length) {
				int tag = ByteUtil.getInt(getNext(pos, 4), 0);
				pos += 4;
				if (tag == PduConst.TC_AUTH_IP_ADDR) {
					ipAddress = new IBField(tag, PduConst.ML_IP_ADDRESS, getNext(pos, PduConst.ML_IP_ADDRESS));
					pos += PduConst.ML_IP_ADDRESS;
				} else if (tag == PduConst.TC_AUTH_MAC_ADDR) {
					macAddress = getNextLV(tag, pos, 2);
					pos += macAddress.getLVLength(2);
				}
			}
		} finally {
			bodyBuf = outer;
		}
		return true;
	}
}
