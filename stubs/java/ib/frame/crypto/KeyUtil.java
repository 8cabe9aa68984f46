/*
 * Replacement of the framework library ib.frame (not served by any registry),
 * written from the callers in this project: only the members they use.
 */
package ib.frame.crypto;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import ib.frame.exception.IBException;

public class KeyUtil {

	/** The bytes of a DER key file; a missing or unreadable file throws IBException. */
	public static byte[] loadKeyFromDer(String file) throws IBException {
		try {
			return Files.readAllBytes(new File(file).toPath());
		} catch (IOException e) {
			throw new IBException("key file load fail: " + file, e);
		}
	}

	/** Writes buf to file, creating the parent directories. */
	public static void saveBuf(String file, byte[] buf) throws IBException {
		try {
			File f = new File(file);
			if (f.getParentFile() != null) {
				f.getParentFile().mkdirs();
			}
			Files.write(f.toPath(), buf);
		} catch (IOException e) {
			throw new IBException("key file save fail: " + file, e);
		}
	}
}
