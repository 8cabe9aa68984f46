/*
 * Replacement of the framework library ib.frame (not served by any registry),
 * written from the callers in this project: only the members they use.
 */
package ib.frame.crypto;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

import ib.frame.exception.IBException;

/** RSA 2048 key pair; getPrivate() is PKCS#8 DER, getPublic() is X.509 (SubjectPublicKeyInfo) DER. */
public class IBKeyPairGenerator {
	private KeyPair keyPair = null;

	public IBKeyPairGenerator() {
	}

	public void generateKeyPair() throws IBException {
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(2048);
			keyPair = gen.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new IBException("RSA key pair generation fail: " + e.getMessage(), e);
		}
	}

	public byte[] getPrivate() throws IBException {
		if (keyPair == null) {
			throw new IBException("key pair is not generated.");
		}
		return keyPair.getPrivate().getEncoded();
	}

	public byte[] getPublic() throws IBException {
		if (keyPair == null) {
			throw new IBException("key pair is not generated.");
		}
		return keyPair.getPublic().getEncoded();
	}
}
