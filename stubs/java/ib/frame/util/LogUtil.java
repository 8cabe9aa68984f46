/*
 * Replacement of the framework library ib.frame (not served by any registry),
 * written from the callers in this project: only the members they use.
 */
package ib.frame.util;

public class LogUtil {

	/** Hex dump, 16 bytes a line: offset, hex bytes, printable ASCII ('.' for the rest). */
	public static String getPacketDumpLog(byte[] buf) {
		if (buf == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (int line = 0; line < buf.length; line += 16) {
			sb.append(System.lineSeparator()).append(String.format("%08X  ", line));
			StringBuilder ascii = new StringBuilder(16);
			for (int i = line; i < line + 16; i++) {
				if (i < buf.length) {
					sb.append(String.format("%02X ", buf[i] & 0xFF));
					int c = buf[i] & 0xFF;
					ascii.append(c >= 0x20 && c < 0x7F ? (char) c : '.');
				} else {
					sb.append("   ");
				}
			}
			sb.append(' ').append(ascii);
		}
		return sb.toString();
	}
}
