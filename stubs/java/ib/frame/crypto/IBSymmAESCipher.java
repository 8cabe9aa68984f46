/*
 * Replacement of the framework library ib.frame (not served by any registry),
 * written from the callers in this project: only the members they use.
 */
package ib.frame.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import ib.frame.exception.SysException;

/**
 * AES in ECB mode (JDK provider). The key's own length picks AES-128/192/256 (16/24/32 bytes).
 * init(encrypt, key) uses PKCS5Padding; init(encrypt, key, padding) takes the padding name,
 * e.g. "NoPadding" (then the input must be a multiple of 16 bytes).
 */
public class IBSymmAESCipher {
	protected Cipher cipher = null;
	protected boolean encrypt = false;
	protected String padding = null;

	public IBSymmAESCipher() {
	}

	public void init(boolean encrypt, byte[] key) throws SysException {
		init(encrypt, key, "PKCS5Padding");
	}

	public void init(boolean encrypt, byte[] key, String padding) throws SysException {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/" + padding);
			c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			this.cipher = c;
			this.encrypt = encrypt;
			this.padding = padding;
		} catch (Exception e) {
			throw new SysException("AES cipher init fail: " + e.getMessage(), e);
		}
	}

	/** Encrypts or decrypts buf from offset to its end. */
	public byte[] doFinal(byte[] buf, int offset) throws SysException {
		if (cipher == null) {
			throw new SysException("AES cipher is not initialized.");
		}
		try {
			return cipher.doFinal(buf, offset, buf.length - offset);
		} catch (Exception e) {
			throw new SysException("AES " + (encrypt ? "encrypt" : "decrypt") + " fail: " + e.getMessage(), e);
		}
	}
}
