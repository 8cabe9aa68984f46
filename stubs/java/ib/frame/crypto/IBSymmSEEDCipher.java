/*
 * Replacement of the framework library ib.frame (not served by any registry),
 * written from the callers in this project: only the members they use.
 */
package ib.frame.crypto;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

import ib.frame.exception.SysException;

/** SEED (BouncyCastle SEEDEngine, 16-byte key), ECB mode, PKCS7 padding. */
public class IBSymmSEEDCipher {
	protected PaddedBufferedBlockCipher cipher = null;
	protected boolean encrypt = false;

	public IBSymmSEEDCipher() {
	}

	public void init(boolean encrypt, byte[] key) throws SysException {
		try {
			PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(new SEEDEngine(), new PKCS7Padding());
			c.init(encrypt, new KeyParameter(key));
			this.cipher = c;
			this.encrypt = encrypt;
		} catch (RuntimeException e) {
			throw new SysException("SEED cipher init fail: " + e.getMessage(), e);
		}
	}

	/** Encrypts or decrypts buf from offset to its end. */
	public byte[] doFinal(byte[] buf, int offset) throws SysException {
		if (cipher == null) {
			throw new SysException("SEED cipher is not initialized.");
		}
		try {
			cipher.reset();
			int len = buf.length - offset;
			byte[] out = new byte[cipher.getOutputSize(len)];
			int n = cipher.processBytes(buf, offset, len, out, 0);
			n += cipher.doFinal(out, n);
			if (n == out.length) {
				return out;
			}
			byte[] res = new byte[n];
			System.arraycopy(out, 0, res, 0, n);
			return res;
		} catch (Exception e) {
			throw new SysException("SEED " + (encrypt ? "encrypt" : "decrypt") + " fail: " + e.getMessage(), e);
		}
	}
}
