package ib.pdu.rta;

import ib.frame.util.ByteUtil;

/**
 * The 8-byte PDU header: the PDU type, then the body length (without these 8 bytes), both
 * big-endian ints.
 */
public class IBHeader {
	private int type;
	private int bodyLen;

	public IBHeader(int type, int bodyLen) {
		this.type = type;
		this.bodyLen = bodyLen;
	}

	public byte[] getHeader() {
		byte[] header = new byte[8];
		System.arraycopy(ByteUtil.intToByte(type), 0, header, 0, 4);
		System.arraycopy(ByteUtil.intToByte(bodyLen), 0, header, 4, 4);
		return header;
	}
}
