/*
 * Replacement of the framework library ib.frame (not served by any registry),
 * written from the callers in this project: only the members they use.
 */
package ib.frame.util;

/** Big-endian conversions between numbers and bytes, and hex text for logs. */
public class ByteUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String byteToHex(byte[] buf) {
		if (buf == null) {
			return "";
		}
		return byteToHex(buf, 0, buf.length);
	}

	/** Hex of len bytes of buf from offset. */
	public static String byteToHex(byte[] buf, int offset, int len) {
		if (buf == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = offset; i < offset + len; i++) {
			sb.append(HEX[(buf[i] >> 4) & 0x0F]).append(HEX[buf[i] & 0x0F]);
		}
		return sb.toString();
	}

	/** e.g. 0x01120006 */
	public static String intToHex(int value) {
		return String.format("0x%08X", value);
	}

	public static byte[] intToByte(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	public static byte[] shortToByte(short value) {
		return new byte[] { (byte) (value >>> 8), (byte) value };
	}

	public static int getInt(byte[] buf, int offset) {
		return ((buf[offset] & 0xFF) << 24) | ((buf[offset + 1] & 0xFF) << 16)
				| ((buf[offset + 2] & 0xFF) << 8) | (buf[offset + 3] & 0xFF);
	}

	public static short getShort(byte[] buf, int offset) {
		return (short) (((buf[offset] & 0xFF) << 8) | (buf[offset + 1] & 0xFF));
	}
}
