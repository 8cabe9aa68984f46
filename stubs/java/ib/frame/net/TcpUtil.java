/*
 * Replacement of the framework library ib.frame (not served by any registry),
 * written from the callers in this project: only the members they use.
 */
package ib.frame.net;

import java.io.DataInputStream;
import java.io.IOException;

public class TcpUtil {

	/**
	 * Reads exactly n bytes. The stream ending first throws EOFException; a socket read timeout
	 * throws SocketTimeoutException (an InterruptedIOException).
	 */
	public static byte[] readPacket(DataInputStream dis, int n) throws IOException {
		byte[] buf = new byte[n];
		dis.readFully(buf, 0, n);
		return buf;
	}
}
