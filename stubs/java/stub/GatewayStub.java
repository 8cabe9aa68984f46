/*
 * Stand-in for the IB G/W relay gateway (RS), which can't be had here, written from the client's
 * code (IBNetRsHandler, IBNetSendHandler, IBNetRecvHandler, RCSSender, RCSRPTReceiver and the
 * envelope documented in ib.frame.crypto.IBCipherWrapper). It does the gateway's side from what
 * it receives: public key exchange with its own RSA key pair, client authentication (the session
 * key opened from the envelope), RCS requests answered and reported on a report (MTR) session of
 * the same client, session checks answered, report acks read, PT_CRYPTO packets opened and
 * answered under the session key when the session's crypto method is 1001 (AES) or 1002 (SEED).
 *
 * Start: java -cp <classpath> stub.GatewayStub <port>   (binds 127.0.0.1)
 */
package stub;

import ib.frame.crypto.IBSymmAES256Cipher;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.crypto.IBSymmSEED256Cipher;
import ib.frame.crypto.IBSymmSEEDCipher;
import ib.frame.util.ByteUtil;
import ib.pdu.rta.IBField;
import ib.pdu.rta.IBHeader;
import ib.pdu.rta.IBPduAuthClientReq;
import ib.pdu.rta.IBPduAuthClientRes;
import ib.pdu.rta.IBPduMtReportReq;
import ib.pdu.rta.IBPduMtReportRes;
import ib.pdu.rta.IBPduPublicKeyRes;
import ib.pdu.rta.IBPduRcsReportReq;
import ib.pdu.rta.IBPduRcsReportRes;
import ib.pdu.rta.IBPduRcsReq;
import ib.pdu.rta.IBPduRecipientInfo;
import ib.pdu.rta.IBPduSesChkReq;
import ib.pdu.rta.IBPduSesChkRes;
import ib.pdu.rta.PduConst;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayStub {
	private static final Logger logger = LoggerFactory.getLogger(GatewayStub.class);

	private final ServerSocket server;
	private final KeyPair keyPair;
	private final SecureRandom random = new SecureRandom();
	private final AtomicInteger rsSeq = new AtomicInteger();
	private final AtomicInteger requestCount = new AtomicInteger();
	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	/** Report packets waiting for a report session of their client, by client id. */
	private final Map<String, List<byte[]>> pendingReports = new HashMap<String, List<byte[]>>();
	/** What each answered request was, by client msg key: for pushMtReport. */
	private final Map<String, Sent> sent = new HashMap<String, Sent>();
	private volatile int nextCode = 0;

	private static class Sent {
		String clientId;
		String rsId;
		IBField clientMsgKey;
		IBField emmaTag;
		List<IBPduRecipientInfo> recipients;
	}

	public GatewayStub(int port) throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		this.keyPair = gen.generateKeyPair();
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws Exception {
		GatewayStub gw = new GatewayStub(Integer.parseInt(args[0])).start();
		System.out.println("IB G/W stand-in listening on 127.0.0.1:" + gw.getPort());
		Thread.currentThread().join();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Answers the next RCS request with this result code instead of 1000 (and sends no report). */
	public void nextResultCode(int code) {
		this.nextCode = code;
	}

	/** Number of RCS requests decoded so far. */
	public int getRequestCount() {
		return requestCount.get();
	}

	public GatewayStub start() {
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Session s = new Session(server.accept());
					sessions.add(s);
					s.start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "GatewayStub-" + getPort());
		t.setDaemon(true);
		t.start();
		return this;
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
		for (Session s : sessions) {
			s.close();
		}
	}

	/**
	 * Pushes a failover MT report (reportType 1001 SMS or 1003 MMS) for a request answered before,
	 * one per recipient, on a report session of the client that sent it.
	 */
	public void pushMtReport(String clientMsgKey, int reportType, String code) throws Exception {
		Sent s;
		synchronized (sent) {
			s = sent.get(clientMsgKey);
		}
		if (s == null) {
			throw new IllegalArgumentException("no request with client msg key " + clientMsgKey);
		}
		for (IBPduRecipientInfo info : s.recipients) {
			IBPduMtReportReq rpt = new IBPduMtReportReq();
			rpt.setReportType(reportType);
			rpt.setMtReportCodeIB(code);
			rpt.setRsId(s.rsId);
			rpt.setClientMsgKey(s.clientMsgKey);
			rpt.setRecipientOrder(info.getRecipientOrder());
			rpt.setRecipientNum(info.getRecipientNum());
			rpt.setCarrier(0);
			rpt.setDateRslt(System.currentTimeMillis() / 1000);
			if (s.emmaTag != null) {
				rpt.setEmmaTag(s.emmaTag.getString(true));
			}
			report(s.clientId, rpt.encodePacket());
		}
	}

	/** Sends a report on a report session of the client, or keeps it until one authenticates. */
	private void report(String clientId, byte[] packet) throws IOException {
		for (Session s : sessions) {
			if (s.isReportSessionOf(clientId)) {
				s.send(packet);
				return;
			}
		}
		synchronized (pendingReports) {
			pendingReports.computeIfAbsent(clientId, k -> new ArrayList<byte[]>()).add(packet);
		}
	}

	/** One client connection. */
	private class Session extends Thread {
		private final Socket socket;
		private final DataInputStream in;
		private final DataOutputStream out;
		private String clientId = null;
		private String sessionType = null;
		private int cryptoMethod = 1000;
		private IBSymmAESCipher aesEnc, aesDec;
		private IBSymmSEEDCipher seedEnc, seedDec;

		Session(Socket socket) throws IOException {
			super("GatewayStub-session-" + socket.getPort());
			setDaemon(true);
			this.socket = socket;
			this.in = new DataInputStream(socket.getInputStream());
			this.out = new DataOutputStream(socket.getOutputStream());
		}

		boolean isReportSessionOf(String id) {
			return "MTR".equals(sessionType) && id.equals(clientId) && !socket.isClosed();
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		@Override
		public void run() {
			try {
				while (true) {
					byte[] head = new byte[8];
					in.readFully(head);
					int type = ByteUtil.getInt(head, 0);
					byte[] body = new byte[ByteUtil.getInt(head, 4)];
					in.readFully(body);
					if (type == PduConst.PT_CRYPTO) {
						byte[] dec = (cryptoMethod == 1002) ? seedDec.doFinal(body, 0) : aesDec.doFinal(body, 0);
						type = ByteUtil.getInt(dec, 0);
						body = Arrays.copyOfRange(dec, 8, 8 + ByteUtil.getInt(dec, 4));
					}
					handle(type, body);
				}
			} catch (Exception e) {
				logger.debug("session closed: {}", e.toString());
			} finally {
				close();
				sessions.remove(this);
			}
		}

		private void handle(int type, byte[] body) throws Exception {
			switch (type) {
				case PduConst.PT_PUBLIC_KEY_REQ : {
					IBPduPublicKeyRes res = new IBPduPublicKeyRes();
					res.setPublicKey(keyPair.getPublic().getEncoded());
					res.setRandomValue(random.nextInt(Integer.MAX_VALUE));
					res.setServerTime((int) (System.currentTimeMillis() / 1000));
					write(res.encodePacket());
					break;
				}
				case PduConst.PT_AUTH_CLIENT_REQ :
					authenticate(body);
					break;
				case PduConst.PT_RTA_RCS_REQ :
					rcs(body);
					break;
				case PduConst.PT_SESSION_CHECK_REQ : {
					IBPduSesChkReq req = new IBPduSesChkReq();
					req.setHeader(type, body.length);
					req.setBodyBuf(body);
					req.decodePacket();
					IBPduSesChkRes res = new IBPduSesChkRes();
					res.setClientMsgKey(req.getClientMsgKey().getString(true));
					send(res.encodePacket());
					break;
				}
				case PduConst.PT_RTA_RCS_REPORT_RES : {
					IBPduRcsReportRes ack = new IBPduRcsReportRes();
					ack.setHeader(type, body.length);
					ack.setBodyBuf(body);
					ack.decodePacket();
					logger.info("rcs report ack: {}/{}", ack.getClientMsgKey().getString(true), ack.getMtResCode());
					break;
				}
				case PduConst.PT_RTA_MT_REPORT_RES : {
					IBPduMtReportRes ack = new IBPduMtReportRes();
					ack.setHeader(type, body.length);
					ack.setBodyBuf(body);
					ack.decodePacket();
					logger.info("mt report ack: {}/{}", ack.getClientMsgKey().getString(true), ack.getMtResCode());
					break;
				}
				default :
					logger.warn("unexpected pdu type {} from {}", ByteUtil.intToHex(type), clientId);
			}
		}

		/** Opens the session key from the envelope with the private key, and answers 1000. */
		private void authenticate(byte[] body) throws Exception {
			IBPduAuthClientReq req = new IBPduAuthClientReq(null);
			req.setHeader(PduConst.PT_AUTH_CLIENT_REQ, body.length);
			req.setBodyBuf(body);
			req.decodePacket();
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
			byte[] sk = rsa.doFinal(req.getSymmetricalKey().getValue());
			req.decodeBody(sk);

			// The client's ciphers: 32-byte keys use the 256 classes, and the report session
			// (MTR) sets its AES-256 cipher to NoPadding.
			boolean k32 = sk.length == 32;
			String padding = (k32 && "MTR".equals(req.getSessionType())) ? "NoPadding" : "PKCS5Padding";
			aesEnc = k32 ? new IBSymmAES256Cipher() : new IBSymmAESCipher();
			aesDec = k32 ? new IBSymmAES256Cipher() : new IBSymmAESCipher();
			aesEnc.init(true, sk, padding);
			aesDec.init(false, sk, padding);
			seedEnc = k32 ? new IBSymmSEED256Cipher() : new IBSymmSEEDCipher();
			seedDec = k32 ? new IBSymmSEED256Cipher() : new IBSymmSEEDCipher();
			if (req.getCryptoMethod() == 1002) {
				seedEnc.init(true, sk);
				seedDec.init(false, sk);
			}

			IBPduAuthClientRes res = new IBPduAuthClientRes();
			res.setAuthClientRes(PduConst.AUTH_RES_CODE_SUCCESS);
			write(res.encodePacket());

			clientId = req.getClientId();
			sessionType = req.getSessionType();
			cryptoMethod = req.getCryptoMethod();
			logger.info("client {} authenticated, session {}, crypto {}", clientId, sessionType, cryptoMethod);

			if ("MTR".equals(sessionType)) {
				List<byte[]> pending;
				synchronized (pendingReports) {
					pending = pendingReports.remove(clientId);
				}
				if (pending != null) {
					for (byte[] p : pending) {
						send(p);
					}
				}
			}
		}

		/** Answers an RCS request; on 1000 reports it per recipient on a report session. */
		private void rcs(byte[] body) throws Exception {
			if (clientId == null) {
				throw new IOException("rcs request before authentication");
			}
			IBPduRcsReq req = new IBPduRcsReq();
			req.setHeader(PduConst.PT_RTA_RCS_REQ, body.length);
			req.setBodyBuf(body);
			req.decodePacket();
			requestCount.incrementAndGet();

			int code = nextCode == 0 ? 1000 : nextCode;
			nextCode = 0;
			String rsId = "GW" + System.currentTimeMillis() + rsSeq.incrementAndGet();

			IBField key = req.getClientMsgKey();
			ByteBuffer res = ByteBuffer.allocate(8 + 4 + PduConst.ML_RS_ID + key.getTLVLength(2));
			res.put(new IBHeader(PduConst.PT_RTA_RCS_RES, res.capacity() - 8).getHeader());
			res.putInt(code);
			res.put(Arrays.copyOf(rsId.getBytes(), PduConst.ML_RS_ID));
			res.putInt(PduConst.TC_CLIENT_MSG_KEY).putShort((short) key.getLen()).put(key.getValue(), 0, key.getLen());
			send(res.array());
			logger.info("rcs request {} answered {} ({})", key.getString(true), code, rsId);
			if (code != 1000) {
				return;
			}

			Sent s = new Sent();
			s.clientId = clientId;
			s.rsId = rsId;
			s.clientMsgKey = key;
			s.emmaTag = req.getEmmaTag();
			s.recipients = new ArrayList<IBPduRecipientInfo>(req.getRecipientInfoList());
			synchronized (sent) {
				sent.put(key.getString(true), s);
			}
			for (IBPduRecipientInfo info : s.recipients) {
				IBPduRcsReportReq rpt = new IBPduRcsReportReq();
				rpt.setReportType(2000);
				rpt.setRcsReportCodeIB("1000");
				rpt.setRsId(rsId);
				rpt.setClientMsgKey(key);
				rpt.setRecipientOrder(info.getRecipientOrder());
				rpt.setRecipientNum(info.getRecipientNum());
				rpt.setCarrier(0);
				rpt.setDateRslt(System.currentTimeMillis() / 1000);
				rpt.setEmmaTag(req.getEmmaTag());
				report(clientId, rpt.encodePacket());
			}
		}

		/** Sends a packet, inside PT_CRYPTO under the session key when the crypto method says so. */
		void send(byte[] packet) throws IOException {
			if (cryptoMethod == 1001 || cryptoMethod == 1002) {
				try {
					byte[] enc = (cryptoMethod == 1002) ? seedEnc.doFinal(packet, 0) : aesEnc.doFinal(packet, 0);
					byte[] wrapped = new byte[8 + enc.length];
					System.arraycopy(new IBHeader(PduConst.PT_CRYPTO, enc.length).getHeader(), 0, wrapped, 0, 8);
					System.arraycopy(enc, 0, wrapped, 8, enc.length);
					packet = wrapped;
				} catch (Exception e) {
					throw new IOException("encrypt fail: " + e.getMessage(), e);
				}
			}
			write(packet);
		}

		private void write(byte[] packet) throws IOException {
			synchronized (out) {
				out.write(packet);
				out.flush();
			}
		}
	}
}
