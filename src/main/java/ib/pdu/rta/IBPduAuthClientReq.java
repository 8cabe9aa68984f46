package ib.pdu.rta;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

/**
 * Client authentication request to the IB G/W (PT_AUTH_CLIENT_REQ). Laid out as IBPduRunInfoReq:
 * header, the encrypted session key (symmetricalKey) as TLV with a 2-byte length in clear, then
 * the body AES-encrypted under sk as TLV (TC_ENCRYPTED_TLV) with a 4-byte length.
 * Plain body: clientId (20 bytes), CI_RV_ST TLV (2-byte length), then the optional TV fields
 * cryptoMethod (2), cryptoKeySize (2), sessionType (4), pduVersion (16), emmaVersion (16) and
 * sessionCharset (16).
 */
public class IBPduAuthClientReq extends IBPdu {
	private IBField symmetricalKey;	/* SK (with G/W publicKey) : Client가 생성한 대칭키 */
	private String  clientId;
	private IBField CI_RV_ST;
	private IBField cryptoMethod;
	private IBField cryptoKeySize;
	private IBField sessionType;
	private IBField pduVersion;
	private IBField emmaVersion;
	private IBField sessionCharset;
	private byte[]  sk;

	/**
	 * @param sk plain session key the body is encrypted with; null on the receiving side, which
	 *           learns it from symmetricalKey (see decodeBody)
	 */
	public IBPduAuthClientReq(byte[] sk) {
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
		cryptoMethod = null;
		cryptoKeySize = null;
		sessionType = null;
		pduVersion = null;
		emmaVersion = null;
		sessionCharset = null;
	}

	public void setSymmetricalKey(byte[] symmetricalKey) { this.symmetricalKey = new IBField(PduConst.TC_SYMMETRICAL_KEY, symmetricalKey.length, symmetricalKey); }
	public IBField getSymmetricalKey() { return symmetricalKey; }
	public void setClientId(String clientId) { this.clientId = clientId; }
	public String getClientId() { return clientId; }
	public void setCI_RV_ST(byte[] CI_RV_ST) { this.CI_RV_ST = new IBField(PduConst.TC_CI_RV_ST, CI_RV_ST.length, CI_RV_ST); }
	public IBField getCI_RV_ST() { return CI_RV_ST; }
	public void setCryptoMethod(short cryptoMethod) { this.cryptoMethod = new IBField(PduConst.TC_CRYPTO_METHOD, 2, ByteUtil.shortToByte(cryptoMethod)); }
	public short getCryptoMethod() { return cryptoMethod != null ? cryptoMethod.getShort() : (short) PduConst.CRYPTO_METHOD_NONE; }
	public void setCryptoKeySize(short cryptoKeySize) { this.cryptoKeySize = new IBField(PduConst.TC_CRYPTO_KEY_SIZE, 2, ByteUtil.shortToByte(cryptoKeySize)); }
	public short getCryptoKeySize() { return cryptoKeySize != null ? cryptoKeySize.getShort() : 0; }
	public void setSessionType(String sessionType) { this.sessionType = new IBField(PduConst.TC_SESSION_TYPE, PduConst.ML_SESSION_TYPE, sessionType.getBytes()); }
	public String getSessionType() { return sessionType != null ? sessionType.getString(true) : null; }
	public void setPduVersion(String pduVersion) { this.pduVersion = new IBField(PduConst.TC_PDU_VERSION, PduConst.ML_PDU_VERSION, pduVersion.getBytes()); }
	public String getPduVersion() { return pduVersion != null ? pduVersion.getString(true) : null; }
	public void setEmmaVersion(String emmaVersion) { this.emmaVersion = new IBField(PduConst.TC_EMMA_VERSION, PduConst.ML_EMMA_VERSION, emmaVersion.getBytes()); }
	public String getEmmaVersion() { return emmaVersion != null ? emmaVersion.getString(true) : null; }
	public void setSessionCharset(String sessionCharset) { this.sessionCharset = new IBField(PduConst.TC_SESSION_CHARSET, PduConst.ML_SESSION_CHARSET, sessionCharset.getBytes()); }
	public String getSessionCharset() { return sessionCharset != null ? sessionCharset.getString(true) : null; }

	/** Plain body length; symmetricalKey travels outside the encryption. */
	@Override
	public int length() throws PduException {
		if (symmetricalKey == null) throw new PduException("symmetricalKey is not initiated.");
		if (clientId == null) throw new PduException("clientId is not initiated.");
		if (CI_RV_ST == null) throw new PduException("CI_RV_ST is not initiated.");

		bodyLen = PduConst.ML_CLIENT_ID;
		bodyLen += CI_RV_ST.getTLVLength(2);
		for (IBField f : optionalFields()) {
			if (f != null) bodyLen += f.getTVLength();
		}
		return bodyLen;
	}

	private IBField[] optionalFields() {
		return new IBField[] { cryptoMethod, cryptoKeySize, sessionType, pduVersion, emmaVersion, sessionCharset };
	}

	/**
	 * Declares no checked exception: IBNetRsHandler.sendAuth() calls it outside any try. A missing
	 * required field or a cipher failure surfaces as IllegalStateException.
	 */
	@Override
	public byte[] encodePacket() {
		try {
			byte[] plainBuf = new byte[length()];
			int curPos = encode(clientId.getBytes(), plainBuf, 0, PduConst.ML_CLIENT_ID);
			curPos = encodeTLV(CI_RV_ST, plainBuf, curPos, 2);
			for (IBField f : optionalFields()) {
				if (f != null) curPos = encodeTV(f, plainBuf, curPos);
			}
			if (logger.isDebugEnabled()) logger.debug("[AUTH_CLIENT_REQ] encoded clientId: {}, sessionType: {}, cryptoMethod: {}", clientId, getSessionType(), getCryptoMethod());
			return encodeEnvelope(PduConst.PT_AUTH_CLIENT_REQ, symmetricalKey, plainBuf, sk);
		} catch (PduException e) {
			throw new IllegalStateException("auth_client_req encode fail: " + e.getMessage(), e);
		}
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
			while (pos + 4 <= bodyBuf.length) {
				int tag = ByteUtil.getInt(getNext(pos, 4), 0);
				pos += 4;
				switch (tag) {
					case PduConst.TC_CRYPTO_METHOD :   cryptoMethod = new IBField(tag, 2, getNext(pos, 2)); pos += 2; break;
					case PduConst.TC_CRYPTO_KEY_SIZE : cryptoKeySize = new IBField(tag, 2, getNext(pos, 2)); pos += 2; break;
					case PduConst.TC_SESSION_TYPE :    sessionType = new IBField(tag, PduConst.ML_SESSION_TYPE, getNext(pos, PduConst.ML_SESSION_TYPE)); pos += PduConst.ML_SESSION_TYPE; break;
					case PduConst.TC_PDU_VERSION :     pduVersion = new IBField(tag, PduConst.ML_PDU_VERSION, getNext(pos, PduConst.ML_PDU_VERSION)); pos += PduConst.ML_PDU_VERSION; break;
					case PduConst.TC_EMMA_VERSION :    emmaVersion = new IBField(tag, PduConst.ML_EMMA_VERSION, getNext(pos, PduConst.ML_EMMA_VERSION)); pos += PduConst.ML_EMMA_VERSION; break;
					case PduConst.TC_SESSION_CHARSET : sessionCharset = new IBField(tag, PduConst.ML_SESSION_CHARSET, getNext(pos, PduConst.ML_SESSION_CHARSET)); pos += PduConst.ML_SESSION_CHARSET; break;
					default :
						if (logger.isDebugEnabled()) logger.debug("[AUTH_CLIENT_REQ] Invalid tag: {}", tag);
						break;
				}
			}
		} finally {
			bodyBuf = outer;
		}
		return true;
	}
}
