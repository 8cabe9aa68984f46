/*
 * Replacement of the framework library ib.frame (not served by any registry),
 * written from the callers in this project: only the members they use.
 *
 * STAND-IN: no served package implements SEED-256. This class is a plain SEED (128-bit)
 * cipher keyed with the first 16 bytes of the given key; it is not the real SEED-256.
 */
package ib.frame.crypto;

import java.util.Arrays;

import ib.frame.exception.SysException;

/** Stand-in for SEED-256: SEED on the first 16 key bytes (see the note above). */
public class IBSymmSEED256Cipher extends IBSymmSEEDCipher {

	public IBSymmSEED256Cipher() {
	}

	@Override
	public void init(boolean encrypt, byte[] key) throws SysException {
		super.init(encrypt, key != null && key.length > 16 ? Arrays.copyOf(key, 16) : key);
	}
}
