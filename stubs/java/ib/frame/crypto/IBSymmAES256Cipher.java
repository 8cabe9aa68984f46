/*
 * Replacement of the framework library ib.frame (not served by any registry),
 * written from the callers in this project: only the members they use.
 */
package ib.frame.crypto;

import java.util.Arrays;

import ib.frame.exception.SysException;

/**
 * AES for the 32-byte session keys (AES-256, ECB). Same as IBSymmAESCipher, except that with
 * init(encrypt, key, "NoPadding") the plain text is padded with zero bytes up to the 16-byte block
 * size before encryption. Decryption then returns those zero bytes too, so the decrypted buffer
 * can be longer than the header's body size.
 */
public class IBSymmAES256Cipher extends IBSymmAESCipher {

	public IBSymmAES256Cipher() {
	}

	@Override
	public byte[] doFinal(byte[] buf, int offset) throws SysException {
		int len = buf.length - offset;
		if (encrypt && "NoPadding".equalsIgnoreCase(padding) && len % 16 != 0) {
			byte[] padded = Arrays.copyOfRange(buf, offset, offset + len + (16 - len % 16));
			return super.doFinal(padded, 0);
		}
		return super.doFinal(buf, offset);
	}
}
