/*
 * Carries the server's public key and two integers back to a client. It encodes them after the
 * 8-byte header and decodes them from bodyBuf by tag, so their order on the wire does not matter.
 * Only publicKey is required in both directions: length() refuses to run without it, and
 * decodePacket() throws when no TC_PUBLIC_KEY arrived. randomValue and serverTime stay 0 if they
 * are absent.
 */
package ib.pdu.rta;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

/**
 * Public key response (PT_PUBLIC_KEY_RES), the answer to a PT_PUBLIC_KEY_REQ that carries only its
 * header. Body: the server's RSA public key (DER) as TLV with a 2-byte length, then the random
 * value and the server time as TV fields of 4 bytes each. The decoder takes the fields in any order.
 */
public class IBPduPublicKeyRes extends IBPdu {
	private IBField publicKey;
	private int randomValue;
	private int serverTime;

	public IBPduPublicKeyRes() {
		init();
	}

	@Override
	public void init() {
		super.init();
		publicKey = null;
		randomValue = 0;
		serverTime = 0;
	}

	@Override
	public void clear() {
		super.clear();
		publicKey = null;
		randomValue = 0;
		serverTime = 0;
	}

	public void setPublicKey(byte[] publicKey) { this.publicKey = new IBField(PduConst.TC_PUBLIC_KEY, publicKey.length, publicKey); }
	public IBField getPublicKey() { return publicKey; }
	public void setRandomValue(int randomValue) { this.randomValue = randomValue; }
	public int getRandomValue() { return randomValue; }
	public void setServerTime(int serverTime) { this.serverTime = serverTime; }
	public int getServerTime() { return serverTime; }

	@Override
	public int length() throws PduException {
		if (publicKey == null) throw new PduException("publicKey is not initiated.");
		// Each of the two integer TVs takes 8 bytes, a 4-byte tag and a 4-byte value, so a
		// 300-byte key TLV gives a body of 300 + 8 + 8 = 316.
		bodyLen = publicKey.getTLVLength(2) + 8 + 8;
		return bodyLen;
	}

	@Override
	public byte[] encodePacket() throws PduException {
		// length() has to run first because it sets bodyLen, which encodeHead then writes; the
		// extra 8 bytes are the header.
		sendBuf = new byte[8 + length()];
		int curPos = encodeHead(sendBuf, 0, PduConst.PT_PUBLIC_KEY_RES, bodyLen);
		curPos = encodeTLV(publicKey, sendBuf, curPos, 2);
		curPos = encodeTV(PduConst.TC_RANDOM_VALUE, ByteUtil.intToByte(randomValue), sendBuf, curPos, 4);
		encodeTV(PduConst.TC_SERVER_TIME, ByteUtil.intToByte(serverTime), sendBuf, curPos, 4);
		return sendBuf;
	}

	@Override
	public boolean decodePacket() throws PduException {
		int pos = 0;
		// The loop stops when fewer than 4 bytes remain for another tag, so a short trailing
		// remnant is ignored.
		while (pos + 4 <= bodyBuf.length) {
			int tag = ByteUtil.getInt(getNext(pos, 4), 0);
			pos += 4;
			switch (tag) {
				case PduConst.TC_PUBLIC_KEY :
					publicKey = getNextLV(tag, pos, 2);
					pos += publicKey.getLVLength(2);
					break;
				case PduConst.TC_RANDOM_VALUE :
					randomValue = ByteUtil.getInt(getNext(pos, 4), 0);
					pos += 4;
					break;
				case PduConst.TC_SERVER_TIME :
					serverTime = ByteUtil.getInt(getNext(pos, 4), 0);
					pos += 4;
					break;
				default :
					if (logger.isDebugEnabled()) logger.debug("[PUBLIC_KEY_RES] Invalid tag: {}", tag);
					break;
			}
		}
		if (publicKey == null) throw new PduException("publicKey is not received.");
		if (logger.isDebugEnabled()) logger.debug("[PUBLIC_KEY_RES] decoded publicKey[{}], randomValue: {}, serverTime: {}", publicKey.getLen(), randomValue, serverTime);
		return true;
	}
}
