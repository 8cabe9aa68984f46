package ib.rta.net;

import ib.frame.collection.FaultDelayed;
import ib.frame.collection.IBDelayQueue;
import ib.frame.collection.factory.RtaDelayQueueFactory;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.net.TcpUtil;
import ib.frame.util.ByteUtil;
import ib.pdu.rta.IBHeader;
import ib.pdu.rta.IBPduPublicKeyRes;
import ib.pdu.rta.IBPduSesChkReq;
import ib.pdu.rta.IBPduSesChkRes;
import ib.pdu.rta.PduConst;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description IB network operations base class : socket connection, streams and public key exchange
 * 
 */
public abstract class IBNetHandler {
	protected Logger logger = LoggerFactory.getLogger(this.getClass());

	protected String hostIp = null;
	protected int hostPort = 0;
	protected Socket socket = null;
	protected DataInputStream dis = null;
	protected DataOutputStream dos = null;

	// fault alarms sent with the session check
	protected IBDelayQueue<FaultDelayed> faultQue = RtaDelayQueueFactory.getInstance();
	protected IBPduSesChkReq pSesChkReq = new IBPduSesChkReq();
	protected IBPduSesChkRes pSesChkRes = null;

	/**
	 * Initiating with no destination address
	 */
	public IBNetHandler() {
	}

	/**
	 * Binding the destination address; the connection is made by connect(int)
	 */
	public IBNetHandler(String hostIp, int hostPort) throws IOException {
		this.hostIp = hostIp;
		this.hostPort = hostPort;
	}

	/**
	 * Connects to the bound address
	 * 
	 * @param timeout
	 *            connect timeout and socket read timeout (milliseconds)
	 * @return <code>true</code>, if connected
	 * @throws NetException
	 *             the connection fails
	 */
	public boolean connect(int timeout) throws NetException {
		close();
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(hostIp, hostPort), timeout);
			socket.setSoTimeout(timeout);
			dis = new DataInputStream(socket.getInputStream());
			dos = new DataOutputStream(socket.getOutputStream());
		} catch (IOException e) {
			close();
			throw new NetException("connect fail " + hostIp + ":" + hostPort + ", " + e.getMessage(), e);
		}
		logger.debug("connected to {}:{}", hostIp, hostPort);
		return true;
	}

	/**
	 * Closes the streams and the socket
	 */
	public void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
		socket = null;
		dis = null;
		dos = null;
	}

	/**
	 * Sends the public key request : a header (PT_PUBLIC_KEY_REQ) without body
	 */
	public void requestPublicKey() throws NetException {
		write(new IBHeader(PduConst.PT_PUBLIC_KEY_REQ, 0).getHeader());
	}

	/**
	 * Receives the public key response of the server
	 */
	public IBPduPublicKeyRes receivePublicKey() throws NetException, PduException {
		byte[] body = readPacket(PduConst.PT_PUBLIC_KEY_RES);
		IBPduPublicKeyRes pPublicKeyRes = new IBPduPublicKeyRes();
		pPublicKeyRes.setHeader(PduConst.PT_PUBLIC_KEY_RES, body.length);
		pPublicKeyRes.setBodyBuf(body);
		pPublicKeyRes.decodePacket();
		return pPublicKeyRes;
	}

	/**
	 * Writes a whole packet
	 */
	protected void write(byte[] buf) throws NetException {
		if (dos == null) {
			throw new NetException("socket is not initiated.");
		}
		try {
			dos.write(buf, 0, buf.length);
			dos.flush();
			if (logger.isTraceEnabled())
				logger.trace("send buffer[{}]: {}", buf.length, ByteUtil.byteToHex(buf));
		} catch (IOException e) {
			throw new NetException("send fail.", e);
		}
	}

	/**
	 * Reads one packet of the expected type
	 * 
	 * @return the body (without the 8-byte header)
	 */
	protected byte[] readPacket(int expectedType) throws NetException, PduException {
		if (dis == null) {
			throw new NetException("socket is not initiated.");
		}
		byte[] headBuf = new byte[8];
		byte[] body = null;
		try {
			dis.readFully(headBuf, 0, 8);
			int pduType = ByteUtil.getInt(headBuf, 0);
			int pduSize = ByteUtil.getInt(headBuf, 4);
			if (pduSize < 0) {
				throw new NetException("invalid body size: " + pduSize);
			}
			if (logger.isDebugEnabled())
				logger.debug("recv type[{}], body size[{}]", ByteUtil.intToHex(pduType), pduSize);
			body = TcpUtil.readPacket(dis, pduSize);
			if (pduType != expectedType) {
				throw new PduException("unexpected pdu type code: " + ByteUtil.intToHex(pduType));
			}
		} catch (IOException e) {
			throw new NetException("receive fail.", e);
		}
		return body;
	}
}
