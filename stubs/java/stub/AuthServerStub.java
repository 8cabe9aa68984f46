/*
 * Stand-in for the authentication (licence) server, which can't be had here, written from the
 * client's code (IBNetAuthHandler, RtaController, KeyRegister, the PDUs of ib.pdu.rta and the
 * envelope documented in ib.frame.crypto.IBCipherWrapper). It speaks the protocol for real: its own
 * RSA key pair made at start, the public key response (public key, random value, server time), and
 * it opens the envelope of the run info and key registration requests (the session key decrypted
 * with its private key, then the body) and decodes them. It ALWAYS refuses: run info and key
 * registration are answered with the failure code 1002. No setting, date, key or class lets
 * anything past it.
 *
 * Start: java -cp <classpath> stub.AuthServerStub <port>   (binds 127.0.0.1)
 */
package stub;

import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.util.ByteUtil;
import ib.pdu.rta.IBPduPublicKeyRegReq;
import ib.pdu.rta.IBPduPublicKeyRegRes;
import ib.pdu.rta.IBPduPublicKeyRes;
import ib.pdu.rta.IBPduRunInfoRes;
import ib.pdu.rta.PduConst;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthServerStub {
	private static final Logger logger = LoggerFactory.getLogger(AuthServerStub.class);

	/** The only answer this stand-in gives to run info and key registration. */
	private static final int REFUSED = PduConst.AUTH_RES_CODE_AUTH_FAIL;

	private final ServerSocket server;
	private final KeyPair keyPair;
	private final SecureRandom random = new SecureRandom();

	public AuthServerStub(int port) throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		this.keyPair = gen.generateKeyPair();
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws Exception {
		AuthServerStub as = new AuthServerStub(Integer.parseInt(args[0])).start();
		System.out.println("licence server stand-in (always refuses) listening on 127.0.0.1:" + as.getPort());
		Thread.currentThread().join();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Accepts connections, one thread each, until stop(). */
	public AuthServerStub start() {
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					Thread c = new Thread(() -> serve(s), "AuthServerStub-session-" + s.getPort());
					c.setDaemon(true);
					c.start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "AuthServerStub-" + getPort());
		t.setDaemon(true);
		t.start();
		return this;
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
	}

	private void serve(Socket socket) {
		int randomValue = 0;
		int serverTime = 0;
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (true) {
				byte[] head = new byte[8];
				in.readFully(head);
				int type = ByteUtil.getInt(head, 0);
				byte[] body = new byte[ByteUtil.getInt(head, 4)];
				in.readFully(body);
				byte[] answer;
				if (type == PduConst.PT_PUBLIC_KEY_REQ) {
					randomValue = random.nextInt(Integer.MAX_VALUE);
					serverTime = (int) (System.currentTimeMillis() / 1000);
					IBPduPublicKeyRes res = new IBPduPublicKeyRes();
					res.setPublicKey(keyPair.getPublic().getEncoded());
					res.setRandomValue(randomValue);
					res.setServerTime(serverTime);
					answer = res.encodePacket();
				} else if (type == PduConst.PT_RUN_INFO_REQ) {
					IBPduRunInfoRes res = new IBPduRunInfoRes(runInfo(body, randomValue, serverTime));
					res.setAuthResCode(REFUSED);
					answer = res.encodePacket();
				} else if (type == PduConst.PT_PUBLIC_KEY_REG_REQ) {
					IBPduPublicKeyRegRes res = new IBPduPublicKeyRegRes(keyRegistration(body, randomValue, serverTime));
					res.setAuthResCode(REFUSED);
					answer = res.encodePacket();
				} else {
					logger.warn("unexpected pdu type {}, closing", ByteUtil.intToHex(type));
					return;
				}
				out.write(answer);
				out.flush();
			}
		} catch (Exception e) {
			logger.debug("session closed: {}", e.toString());
		}
	}

	/** RSA-decrypts the session key of the envelope; null (then the answer goes plain) when it can't. */
	private byte[] openSessionKey(byte[] encSK) {
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
			return rsa.doFinal(encSK);
		} catch (Exception e) {
			logger.warn("session key can not be opened: {}", e.toString());
			return null;
		}
	}

	/**
	 * Opens and decodes an IBPduRunInfoReq body: symmetricalKey TLV (2-byte length), then the
	 * TC_ENCRYPTED_TLV (4-byte length) of clientId (20), CI_RV_ST TLV, lastBlock (36) and the
	 * optional fields. Returns the session key for the answer.
	 */
	private byte[] runInfo(byte[] body, int randomValue, int serverTime) throws Exception {
		ByteBuffer b = ByteBuffer.wrap(body);
		b.getInt();
		byte[] encSK = new byte[b.getShort() & 0xFFFF];
		b.get(encSK);
		b.getInt();
		byte[] enc = new byte[b.getInt()];
		b.get(enc);
		byte[] sk = openSessionKey(encSK);
		if (sk == null) {
			return null;
		}
		IBSymmAESCipher aes = new IBSymmAESCipher();
		aes.init(false, sk);
		ByteBuffer p = ByteBuffer.wrap(aes.doFinal(enc, 0));
		String clientId = text(p, PduConst.ML_CLIENT_ID);
		p.getInt();
		p.get(new byte[p.getShort() & 0xFFFF]);
		String lastBlock = text(p, PduConst.ML_LAST_BLOCK);
		StringBuilder info = new StringBuilder();
		while (p.remaining() >= 4) {
			int tag = p.getInt();
			int len = (tag == PduConst.TC_AUTH_IP_ADDR) ? PduConst.ML_IP_ADDRESS
					: (tag == PduConst.TC_PDU_VERSION || tag == PduConst.TC_EMMA_VERSION) ? 16 : p.getShort() & 0xFFFF;
			info.append(' ').append(text(p, len));
		}
		logger.info("run_info_req from [{}] (random {}, time {}), lastBlock [{}],{}: refused with {}", clientId, randomValue, serverTime, lastBlock, info, REFUSED);
		return sk;
	}

	/** Opens and decodes an IBPduPublicKeyRegReq. Returns the session key for the answer. */
	private byte[] keyRegistration(byte[] body, int randomValue, int serverTime) throws Exception {
		IBPduPublicKeyRegReq req = new IBPduPublicKeyRegReq(null);
		req.setHeader(PduConst.PT_PUBLIC_KEY_REG_REQ, body.length);
		req.setBodyBuf(body);
		req.decodePacket();
		byte[] sk = openSessionKey(req.getSymmetricalKey().getValue());
		if (sk == null) {
			return null;
		}
		req.decodeBody(sk);
		// the signature of id_random_time, checked with the public key being registered
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(req.getPublicKey().getValue())));
		sig.update((req.getClientId() + "_" + randomValue + "_" + serverTime).getBytes());
		boolean signed = sig.verify(req.getCI_RV_ST().getValue());
		logger.info("public_key_reg_req from [{}], public key[{}], signature {}: refused with {}", req.getClientId(), req.getPublicKey().getLen(), signed ? "valid" : "invalid", REFUSED);
		return sk;
	}

	private static String text(ByteBuffer b, int len) {
		byte[] v = new byte[len];
		b.get(v);
		String s = new String(v);
		int nul = s.indexOf(0);
		return (nul >= 0 ? s.substring(0, nul) : s).trim();
	}
}
