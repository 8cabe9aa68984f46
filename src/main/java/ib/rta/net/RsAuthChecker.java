package ib.rta.net;

import ib.frame.crypto.IBCipherWrapper;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;
import ib.frame.util.StringUtil;
import ib.pdu.rta.IBPduAuthClientReq;
import ib.pdu.rta.IBPduPublicKeyRes;
import ib.pdu.rta.PduConst;
import ib.rta.controller.RtaController;
import ib.rta.worker.IBNetThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IB G/W(RS) connection check for SysCheck : connects and authenticates once, as RCSSender does
 * 
 */
public class RsAuthChecker extends IBNetThread {
	static final Logger logger = LoggerFactory.getLogger(RsAuthChecker.class);

	private boolean verbose = false;
	private IBNetSendHandler netHandler = null;
	private IBPduPublicKeyRes pPublicKeyRes = null;

	public RsAuthChecker(boolean verbose) {
		super();
		this.verbose = verbose;
	}

	/**
	 * Reads rta.cf and the private key file, and binds the handler to the address
	 * 
	 * @param address "host:port" of the IB G/W
	 */
	@Override
	public void init(String address) throws IBException {
		super.init(address);
		try {
			String[] div = StringUtil.split(address, ":", true);
			this.rsIP = div[0];
			this.rsPort = Integer.parseInt(div[1]);
			this.netHandler = new IBNetSendHandler(this.rsIP, this.rsPort);
		} catch (Exception e) {
			throw new NetException("ip, port fail ip[" + this.rsIP + "], port[" + this.rsPort + "] ", e);
		}
	}

	public IBNetSendHandler getNetHandler() {
		return this.netHandler;
	}

	/**
	 * Requests the public key of the IB G/W and receives it
	 */
	public boolean requestPublicKey() throws IBException {
		netHandler.requestPublicKey();
		pPublicKeyRes = netHandler.receivePublicKey();
		if (verbose) {
			System.out.println("RS[" + getIpPort() + "] public key received");
		}
		return true;
	}

	/**
	 * Makes the session key, sends it in the digital envelope and receives the auth result
	 */
	public boolean requestAuthority() throws IBException {
		byte[] aoPubKey = pPublicKeyRes.getPublicKey().getValue();
		String strCI_RV_ST = cfAuthId + "_" + Integer.toString(pPublicKeyRes.getRandomValue())
				+ "_" + Integer.toString(pPublicKeyRes.getServerTime());

		IBCipherWrapper cipherWrapper = new IBCipherWrapper();
		cipherWrapper.init(cfAuthKeyBuffer, aoPubKey, RtaController.auCryptoKeySize);
		cipherWrapper.makeDigitalEnv(strCI_RV_ST.getBytes());

		byte[] sk = cipherWrapper.getSK();
		netHandler.setCryptoInfo(sk, RtaController.auCryptoMethod);

		IBPduAuthClientReq pAuthClientReq = new IBPduAuthClientReq(sk);
		pAuthClientReq.setSymmetricalKey(cipherWrapper.getEncSK());
		pAuthClientReq.setClientId(cfAuthId);
		pAuthClientReq.setCI_RV_ST(cipherWrapper.getSignedCI_RV_ST());
		pAuthClientReq.setCryptoMethod((short)RtaController.auCryptoMethod);
		pAuthClientReq.setCryptoKeySize((short)RtaController.auCryptoKeySize);
		pAuthClientReq.setSessionType(PduConst.SESSION_TYPE_MTS);
		pAuthClientReq.setPduVersion("1.60");
		pAuthClientReq.setEmmaVersion("Version 1.0.4");
		pAuthClientReq.setSessionCharset(cfGwCharset);

		netHandler.setPAuthClientReq(pAuthClientReq);
		netHandler.sendAuth();
		netHandler.receiveAuth();
		if (verbose) {
			System.out.println("RS[" + getIpPort() + "] auth_client_res received");
		}
		return true;
	}

	/**
	 * Reads the auth result and closes the connection
	 * 
	 * @return <code>true</code>, if the result code is 1000
	 */
	public boolean checkResult() throws IBException {
		int iResCode = -1;
		try {
			iResCode = netHandler.getPAuthClientRes().getAuthClientRes();
		} finally {
			netHandler.close();
		}
		logger.info("IB G/W server[{}] auth result code: {}", getIpPort(), iResCode);
		if (verbose) {
			System.out.println("RS[" + getIpPort() + "] auth result code: " + iResCode);
		}
		return iResCode == PduConst.AUTH_RES_CODE_SUCCESS;
	}
}
