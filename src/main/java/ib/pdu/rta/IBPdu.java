package ib.pdu.rta;

import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.exception.IBException;
import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of every PDU. A PDU is encoded into sendBuf (8-byte header, then the body) by
 * encodePacket(), and decoded from bodyBuf (the body only; the header comes through setHeader) by
 * decodePacket(). All numbers are big-endian. Tags are 4 bytes; lengths are 2 or 4 bytes, as the
 * lenBytes argument of the helpers says.
 */
public abstract class IBPdu {
	protected Logger logger = LoggerFactory.getLogger(this.getClass());

	/** Charset for text fields when the caller gives none. */
	protected String defaultCharset = Charset.defaultCharset().name();

	/** Cipher for the PDUs whose body travels encrypted under the session key. */
	protected IBSymmAESCipher aesCipher = new IBSymmAESCipher();

	protected int pduType;
	protected int bodyLen;
	protected byte[] sendBuf;
	protected byte[] bodyBuf;

	public IBPdu() {
	}

	public void init() {
		pduType = 0;
		bodyLen = 0;
		sendBuf = null;
		bodyBuf = null;
	}

	public void clear() {
		pduType = 0;
		bodyLen = 0;
		sendBuf = null;
		bodyBuf = null;
	}

	/** Body length without the header; also checks the required fields. */
	public abstract int length() throws PduException;

	public abstract byte[] encodePacket() throws PduException;

	/** Decodes bodyBuf, set before by setBodyBuf. */
	public abstract boolean decodePacket() throws PduException;

	/** Header of a received packet: its type and body length. */
	public void setHeader(int type, int bodyLen) {
		this.pduType = type;
		this.bodyLen = bodyLen;
	}

	public void setBodyBuf(byte[] buf) {
		this.bodyBuf = buf;
		this.sendBuf = null;
	}

	/** Copies len bytes of buf from offset as the body. */
	public void setBodyBuf(byte[] buf, int offset, int len) {
		this.bodyBuf = new byte[len];
		System.arraycopy(buf, offset, this.bodyBuf, 0, len);
		this.sendBuf = null;
	}

	/**
	 * The encoded packet. For a PDU received through setHeader/setBodyBuf, the whole packet as
	 * received: the header (type, body length) followed by the body.
	 */
	public byte[] getSendBuf() {
		if (sendBuf == null && bodyBuf != null) {
			sendBuf = new byte[8 + bodyBuf.length];
			encodeHead(sendBuf, 0, pduType, bodyBuf.length);
			System.arraycopy(bodyBuf, 0, sendBuf, 8, bodyBuf.length);
		}
		return sendBuf;
	}

	public int getPduType() {
		return pduType;
	}

	/** Dumps the packet at error level. */
	public void printError() {
		logger.error("type: {}, body[{}]: {}", ByteUtil.intToHex(pduType), bodyBuf != null ? bodyBuf.length : 0, ByteUtil.byteToHex(bodyBuf));
	}

	// ------------------------------------------------------------------ encode helpers

	/**
	 * Writes len bytes at pos: the bytes of src, cut at len, or padded with zero bytes up to len.
	 * @return the position after the slot (pos + len)
	 */
	protected int encode(byte[] src, byte[] dst, int pos, int len) {
		int n = (src == null) ? 0 : Math.min(src.length, len);
		if (n > 0) {
			System.arraycopy(src, 0, dst, pos, n);
		}
		for (int i = pos + n; i < pos + len; i++) {
			dst[i] = 0;
		}
		return pos + len;
	}

	/** Header at pos: type, then body length. */
	protected int encodeHead(byte[] buf, int pos, int type, int bodyLen) {
		this.pduType = type;
		pos = encode(ByteUtil.intToByte(type), buf, pos, 4);
		return encode(ByteUtil.intToByte(bodyLen), buf, pos, 4);
	}

	/** Tag (4), length (lenBytes), value (field.getLen()). */
	protected int encodeTLV(IBField field, byte[] buf, int pos, int lenBytes) {
		pos = encode(ByteUtil.intToByte(field.getTag()), buf, pos, 4);
		return encodeLV(field, buf, pos, lenBytes);
	}

	/** Length (lenBytes), value (field.getLen()). */
	protected int encodeLV(IBField field, byte[] buf, int pos, int lenBytes) {
		pos = encodeLen(field.getLen(), buf, pos, lenBytes);
		return encode(field.getValue(), buf, pos, field.getLen());
	}

	/** Tag (4), value (field.getLen()): for fixed-width values. */
	protected int encodeTV(IBField field, byte[] buf, int pos) {
		return encodeTV(field.getTag(), field.getValue(), buf, pos, field.getLen());
	}

	/** Tag (4), value (len). */
	protected int encodeTV(int tag, byte[] value, byte[] buf, int pos, int len) {
		pos = encode(ByteUtil.intToByte(tag), buf, pos, 4);
		return encode(value, buf, pos, len);
	}

	private int encodeLen(int len, byte[] buf, int pos, int lenBytes) {
		switch (lenBytes) {
			case 1 :
				buf[pos] = (byte) len;
				return pos + 1;
			case 2 :
				return encode(ByteUtil.shortToByte((short) len), buf, pos, 2);
			default :
				return encode(ByteUtil.intToByte(len), buf, pos, 4);
		}
	}

	// ------------------------------------------------------------------ decode helpers

	/** len bytes of bodyBuf from pos. */
	protected byte[] getNext(int pos, int len) throws PduException {
		if (bodyBuf == null) {
			throw new PduException("body buffer is not initiated.");
		}
		if (pos < 0 || len < 0 || pos + len > bodyBuf.length) {
			throw new PduException("out of body range: pos " + pos + ", len " + len + ", body " + bodyBuf.length);
		}
		byte[] buf = new byte[len];
		System.arraycopy(bodyBuf, pos, buf, 0, len);
		return buf;
	}

	/** Reads the tag at pos, then length and value as getNextLV. */
	protected IBField getNextTLV(int pos, int lenBytes) throws PduException {
		int tag = ByteUtil.getInt(getNext(pos, 4), 0);
		return getNextLV(tag, pos + 4, lenBytes);
	}

	/** Reads a length of lenBytes at pos (2 bytes: unsigned) and that many value bytes. */
	protected IBField getNextLV(int tag, int pos, int lenBytes) throws PduException {
		byte[] bLen = getNext(pos, lenBytes);
		int len;
		switch (lenBytes) {
			case 1 :
				len = bLen[0] & 0xFF;
				break;
			case 2 :
				len = ByteUtil.getShort(bLen, 0) & 0xFFFF;
				break;
			default :
				len = ByteUtil.getInt(bLen, 0);
				break;
		}
		if (len < 0) {
			throw new PduException("invalid field length: " + len);
		}
		return new IBField(tag, len, getNext(pos + lenBytes, len));
	}

	// ------------------------------------------------------------------ session-key envelope

	/**
	 * The envelope of IBPduRunInfoReq: header, the encrypted session key as TLV with a 2-byte
	 * length, then the body AES-encrypted under sk as TLV (TC_ENCRYPTED_TLV) with a 4-byte length.
	 * Without a symmetricalKey the key TLV is left out (responses); without sk the body goes plain.
	 */
	protected byte[] encodeEnvelope(int type, IBField symmetricalKey, byte[] plainBuf, byte[] sk) throws PduException {
		int len = 8;
		if (sk == null) {
			len += plainBuf.length;
		} else {
			try {
				aesCipher.init(true, sk);
				plainBuf = aesCipher.doFinal(plainBuf, 0);
			} catch (IBException e) {
				throw new PduException("대칭키 암호화 수행중 오류 : " + e.getMessage(), e);
			}
			if (symmetricalKey != null) len += symmetricalKey.getTLVLength(2);
			len += 8 + plainBuf.length;
		}
		sendBuf = new byte[len];
		int curPos = encodeHead(sendBuf, 0, type, len - 8);
		if (sk == null) {
			encode(plainBuf, sendBuf, curPos, plainBuf.length);
		} else {
			if (symmetricalKey != null) curPos = encodeTLV(symmetricalKey, sendBuf, curPos, 2);
			encodeTLV(new IBField(PduConst.TC_ENCRYPTED_TLV, plainBuf.length, plainBuf), sendBuf, curPos, 4);
		}
		return sendBuf;
	}

	/**
	 * Reverse of encodeEnvelope for the body in bodyBuf from pos: when a TC_ENCRYPTED_TLV follows,
	 * its value decrypted under sk, else the plain rest of the body.
	 */
	protected byte[] decodeEnvelope(int pos, byte[] sk) throws PduException {
		if (pos + 4 <= bodyBuf.length && ByteUtil.getInt(bodyBuf, pos) == PduConst.TC_ENCRYPTED_TLV) {
			IBField field = getNextTLV(pos, 4);
			if (sk == null) {
				throw new PduException("session key is not initiated.");
			}
			try {
				aesCipher.init(false, sk);
				return aesCipher.doFinal(field.getValue(), 0);
			} catch (IBException e) {
				throw new PduException("대칭키 복호화 수행중 오류 : " + e.getMessage(), e);
			}
		}
		return getNext(pos, bodyBuf.length - pos);
	}
}
