package ib.pdu.rta;

import ib.frame.util.ByteUtil;

/**
 * One PDU parameter: tag, length and value. On the wire it goes as TLV (4-byte tag, a 2- or 4-byte
 * length, the value), LV (no tag) or TV (no length, fixed width). len is the declared length; the
 * value array may be shorter (the encoder pads with zero bytes) or longer (the encoder cuts it).
 */
public class IBField {
	private int tag;
	private int len;
	private byte[] value;

	public IBField(int tag, int len, byte[] value) {
		this.tag = tag;
		this.len = len;
		this.value = value;
	}

	public int getTag() {
		return tag;
	}

	public int getLen() {
		return len;
	}

	public byte[] getValue() {
		return value;
	}

	/** Tag + length + value: 4 + lenBytes + len. */
	public int getTLVLength(int lenBytes) {
		return 4 + lenBytes + len;
	}

	/** Length + value: lenBytes + len. */
	public int getLVLength(int lenBytes) {
		return lenBytes + len;
	}

	/** Tag + value: 4 + len. */
	public int getTVLength() {
		return 4 + len;
	}

	/**
	 * The value as text in the platform charset. With cutNull the text ends before the first NUL,
	 * so a value built with StringUtil.addNull reads back without it.
	 */
	public String getString(boolean cutNull) {
		if (value == null) {
			return null;
		}
		String str = new String(value, 0, Math.min(len, value.length));
		if (cutNull) {
			int idx = str.indexOf(0x00);
			if (idx >= 0) {
				str = str.substring(0, idx);
			}
		}
		return str;
	}

	/** The first 4 value bytes as a big-endian int. */
	public int getInt() {
		return ByteUtil.getInt(value, 0);
	}

	/** The first 2 value bytes as a big-endian short. */
	public short getShort() {
		return ByteUtil.getShort(value, 0);
	}

	public String getHex() {
		return ByteUtil.byteToHex(value, 0, Math.min(len, value.length));
	}

	@Override
	public String toString() {
		return "IBField[tag=" + ByteUtil.intToHex(tag) + ", len=" + len + ", value=" + getString(false) + "]";
	}
}
