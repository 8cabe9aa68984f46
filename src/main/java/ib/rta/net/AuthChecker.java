/*
 * Runs one full authentication exchange against the configured server and reports the outcome
 * through the log and, when verbose, standard output. The steps run in a fixed order: connect, ask
 * for the server's public key, build a digital envelope from the client's private key and that
 * public key, hand the resulting session key to the handler, then send the run information request
 * and read the answer. Any IBException or IOException along the way, or a result code other than
 * 1000, yields null, and the handler is closed in every case.
 */
package ib.rta.net;

import ib.frame.crypto.IBCipherWrapper;
import ib.frame.crypto.KeyUtil;
import ib.frame.exception.IBException;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;
import ib.pdu.rta.IBPduPublicKeyRes;
import ib.pdu.rta.IBPduRunInfoReq;
import ib.pdu.rta.IBPduRunInfoRes;
import ib.rta.controller.RtaController;
import ib.rta.main.NetworkInfo;
import ib.rta.worker.IBThread;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authentication server check for SysCheck : connects and requests the run information once, as
 * RtaController.requestAuth does
 * 
 */
public class AuthChecker extends IBThread {
	static final Logger logger = LoggerFactory.getLogger(AuthChecker.class);

	private boolean verbose = false;
	private String cfAuthHost = null;
	private int cfAuthPort = 0;

	public AuthChecker(boolean verbose) throws IBException {
		super();
		this.verbose = verbose;
		// rta.cf and the (decrypted) auth id
		init();
		cfAuthHost = rtaConf.get("auth.host").trim();
		cfAuthPort = rtaConf.getInt("auth.port");
	}

	public String getAuthHost() {
		return cfAuthHost;
	}

	/**
	 * Public key, then run information request with the digital envelope
	 * 
	 * @return the run information, only when the result code is 1000; otherwise null
	 */
	public IBPduRunInfoRes authAndGetRunInfo() {
		IBNetAuthHandler netHandler = new IBNetAuthHandler(cfAuthHost, cfAuthPort);
		try {
			// The private key is read before connect, so a load that throws ends the check before
			// any connection is opened.
			byte[] cfAuthKeyBuffer = KeyUtil.loadKeyFromDer("./cert/" + cfAuthId + "_pri.der");

			netHandler.connect();
			netHandler.requestPublicKey();
			IBPduPublicKeyRes pPublicKeyRes = netHandler.receivePublicKey();
			if (verbose) {
				System.out.println("AUTH[" + cfAuthHost + ":" + cfAuthPort + "] public key received");
			}

			// CI_RV_ST joins the auth id, the server's random value and its time with underscores;
			// id abc, random 42 and time 900 give "abc_42_900".
			String strCI_RV_ST = cfAuthId + "_" + Integer.toString(pPublicKeyRes.getRandomValue())
					+ "_" + Integer.toString(pPublicKeyRes.getServerTime());

			IBCipherWrapper cipherWrapper = new IBCipherWrapper();
			cipherWrapper.init(cfAuthKeyBuffer, pPublicKeyRes.getPublicKey().getValue(), RtaController.auCryptoKeySize);
			cipherWrapper.makeDigitalEnv(strCI_RV_ST.getBytes());

			// The plain session key goes to the handler and to the request, whose body it
			// encrypts; only the encrypted form from getEncSK() is sent as symmetricalKey.
			byte[] sk = cipherWrapper.getSK();
			netHandler.setSK(sk);

			IBPduRunInfoReq pRunInfoReq = new IBPduRunInfoReq(sk);
			pRunInfoReq.setSymmetricalKey(cipherWrapper.getEncSK());
			pRunInfoReq.setClientId(cfAuthId);
			pRunInfoReq.setCI_RV_ST(cipherWrapper.getSignedCI_RV_ST());
			pRunInfoReq.setLastBlock(cfAuthId + ".block." + DateUtil.getCurrentDateString("yyyyMMdd"));
			pRunInfoReq.setIpAddress(StringUtil.addNull(InetAddress.getLocalHost().getHostAddress()));
			String macAddress = NetworkInfo.getMacAddress();
			// When no MAC address is found, the request's macAddress is left unset.
			if (macAddress != null) {
				pRunInfoReq.setMacAddress(StringUtil.addNull(macAddress));
			}
			Properties properties = System.getProperties();
			pRunInfoReq.setPduVersion(StringUtil.addNull("1.60"));
			pRunInfoReq.setEmmaVersion(StringUtil.addNull("Version 1.0.4"));
			pRunInfoReq.setOsInfo(StringUtil.addNull(properties.getProperty("os.name") + " " + properties.getProperty("os.version")));
			pRunInfoReq.setJreInfo(StringUtil.addNull(properties.getProperty("java.version")));
			pRunInfoReq.setEmmaInstallPath(StringUtil.addNull(new File(".").getAbsolutePath()));

			netHandler.sendAuth(pRunInfoReq);
			IBPduRunInfoRes pRunInfoRes = netHandler.receiveAuth();

			int authResCode = pRunInfoRes.getAuthResCode();
			logger.info("authentication server[{}:{}] result code: {}", cfAuthHost, cfAuthPort, authResCode);
			if (verbose) {
				System.out.println("AUTH[" + cfAuthHost + ":" + cfAuthPort + "] result code: " + authResCode);
			}
			// Only 1000 counts as success; any other code is logged and ends in null, the same
			// result as a network failure.
			if (authResCode == 1000) {
				return pRunInfoRes;
			}
		} catch (IBException | IOException e) {
			logger.error("authentication server[{}:{}] check fail", cfAuthHost, cfAuthPort, e);
			if (verbose) {
				System.out.println("AUTH[" + cfAuthHost + ":" + cfAuthPort + "] " + e.getMessage());
			}
		} finally {
			netHandler.close();
		}
		return null;
	}
}
