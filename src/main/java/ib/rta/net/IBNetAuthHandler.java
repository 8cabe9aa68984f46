package ib.rta.net;

import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.pdu.rta.IBPduPublicKeyRegReq;
import ib.pdu.rta.IBPduPublicKeyRegRes;
import ib.pdu.rta.IBPduRunInfoReq;
import ib.pdu.rta.IBPduRunInfoRes;
import ib.pdu.rta.PduConst;
import ib.rta.constant.RtaConst;

/**
 * Class for handling the authentication server network operation :
 * public key, run information and public key registration
 * 
 */
public class IBNetAuthHandler extends IBNetHandler {
	// session key of the digital envelope : the responses come encrypted with it
	private byte[] sk = null;

	/**
	 * Binding the authentication server address; the connection is made by connect()
	 */
	public IBNetAuthHandler(String hostIp, int hostPort) {
		super();
		this.hostIp = hostIp;
		this.hostPort = hostPort;
	}

	/**
	 * Connects to the authentication server
	 */
	public boolean connect() throws NetException {
		return connect(RtaConst.SOCKET_READ_TIMEOUT);
	}

	/**
	 * @param sk
	 *            session key sent in the digital envelope
	 */
	public void setSK(byte[] sk) {
		this.sk = sk;
	}

	/**
	 * Sends the run information request (license authentication)
	 */
	public void sendAuth(IBPduRunInfoReq pRunInfoReq) throws NetException, PduException {
		write(pRunInfoReq.encodePacket());
	}

	/**
	 * Receives the run information response
	 */
	public IBPduRunInfoRes receiveAuth() throws NetException, PduException {
		byte[] body = readPacket(PduConst.PT_RUN_INFO_RES);
		IBPduRunInfoRes pRunInfoRes = new IBPduRunInfoRes(sk);
		pRunInfoRes.setHeader(PduConst.PT_RUN_INFO_RES, body.length);
		pRunInfoRes.setBodyBuf(body);
		pRunInfoRes.decodePacket();
		return pRunInfoRes;
	}

	/**
	 * Sends the public key registration request
	 */
	public void sendPublicKeyReg(IBPduPublicKeyRegReq pPublicKeyRegReq) throws NetException, PduException {
		write(pPublicKeyRegReq.encodePacket());
	}

	/**
	 * Receives the public key registration response
	 */
	public IBPduPublicKeyRegRes receivePublicKeyReg() throws NetException, PduException {
		byte[] body = readPacket(PduConst.PT_PUBLIC_KEY_REG_RES);
		IBPduPublicKeyRegRes pPublicKeyRegRes = new IBPduPublicKeyRegRes(sk);
		pPublicKeyRegRes.setHeader(PduConst.PT_PUBLIC_KEY_REG_RES, body.length);
		pPublicKeyRegRes.setBodyBuf(body);
		pPublicKeyRegRes.decodePacket();
		return pPublicKeyRegRes;
	}
}
