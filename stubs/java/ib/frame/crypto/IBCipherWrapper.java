/*
 * Replacement of the framework library ib.frame (not served by any registry),
 * written from the callers in this project: only the members they use.
 */
package ib.frame.crypto;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import ib.frame.exception.IBException;

/**
 * Digital envelope of the client side of the authentication. Exact algorithms (a server undoes
 * exactly these):
 * <ul>
 * <li>init: privateKey is an RSA private key as PKCS#8 DER, serverPublicKey an RSA public key as
 * X.509 (SubjectPublicKeyInfo) DER; keySize is the session key length in bytes, 16 when 0 or not given.</li>
 * <li>makeDigitalEnv(data): SK = keySize bytes from SecureRandom;
 * encSK = RSA/ECB/PKCS1Padding encryption of SK with the server public key;
 * signedCI_RV_ST = SHA256withRSA (PKCS#1 v1.5) signature of data with the private key.</li>
 * </ul>
 */
public class IBCipherWrapper {
	private PrivateKey privateKey = null;
	private PublicKey serverPublicKey = null;
	private int keySize = 16;

	private byte[] sk = null;
	private byte[] encSK = null;
	private byte[] signedCI_RV_ST = null;

	public IBCipherWrapper() {
	}

	public void init(byte[] privateKeyDer, byte[] serverPublicKeyDer) throws IBException {
		init(privateKeyDer, serverPublicKeyDer, 0);
	}

	public void init(byte[] privateKeyDer, byte[] serverPublicKeyDer, int keySize) throws IBException {
		try {
			KeyFactory kf = KeyFactory.getInstance("RSA");
			this.privateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(privateKeyDer));
			this.serverPublicKey = kf.generatePublic(new X509EncodedKeySpec(serverPublicKeyDer));
		} catch (Exception e) {
			throw new IBException("RSA key load fail: " + e.getMessage(), e);
		}
		this.keySize = keySize == 0 ? 16 : keySize;
	}

	public void makeDigitalEnv(byte[] data) throws IBException {
		if (privateKey == null || serverPublicKey == null) {
			throw new IBException("cipher wrapper is not initialized.");
		}
		try {
			byte[] key = new byte[keySize];
			new SecureRandom().nextBytes(key);

			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.ENCRYPT_MODE, serverPublicKey);
			byte[] enc = rsa.doFinal(key);

			Signature sig = Signature.getInstance("SHA256withRSA");
			sig.initSign(privateKey);
			sig.update(data);
			byte[] signed = sig.sign();

			this.sk = key;
			this.encSK = enc;
			this.signedCI_RV_ST = signed;
		} catch (Exception e) {
			throw new IBException("digital envelope fail: " + e.getMessage(), e);
		}
	}

	public byte[] getSK() {
		return sk;
	}

	public byte[] getEncSK() {
		return encSK;
	}

	public byte[] getSignedCI_RV_ST() {
		return signedCI_RV_ST;
	}
}
