package ib.rta.controller;

import ib.frame.conf.IBConfiguration;
import ib.frame.crypto.IBCipherWrapper;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.crypto.KeyUtil;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.util.ByteUtil;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;
import ib.pdu.rta.IBPduPublicKeyRes;
import ib.pdu.rta.IBPduRunInfoReq;
import ib.pdu.rta.IBPduRunInfoRes;
import ib.rta.callback.IBCallbackManager;
import ib.rta.constant.RtaConst;
import ib.rta.db.GDBConnector;
import ib.rta.main.NetworkInfo;
import ib.rta.main.RTA;
import ib.rta.net.IBNetAuthHandler;

import java.io.File;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @class public class RtaController
 * @brief RTA 컨트롤러 클래스
 */
public class RtaController extends Thread {
	/**
	 * init() authenticates and starts the enabled modules. run() then checks them every
	 * cfRetryInterval until RTA.isShutdown.
	 */
	static final Logger logger = LoggerFactory.getLogger(RtaController.class);

	// 암/복호화 알고리즘
	public static int auCryptoMethod = 1000;
	// 암/복호화 방식
	public static int auCryptoKeySize = 0;

	private boolean cfUseRCSSender = false;
	private boolean cfUseRCSReceiver = false;
	private boolean cfUseRCSCollector = false;
	private boolean cfUseRCSDistributor = false;
	private boolean cfUseRCSLogTransfer = false;
	private boolean cfUseRCSTranDeleter = false;
	private boolean cfUseJobScheduler = false;
	private boolean cfUseUserScheduler = false;
	private String cfHAMode = null;
	private String cfHAStatus = null;

	private IBConfiguration rtaConf = null; // rta.cf 관리 객체
	private IBNetAuthHandler netHandler = null; // 인증서버에 연결하기 위한 핸들러

	private String cfAuthHost = null; // 인증서버 IP
	private int cfAuthPort = 0; // 인증서버 Port
	private String cfAuthId = null; // 인증서버 정보
	private int cfRetryAuthMaxCnt = 0; // 최대 재인증시도 카운트
	private int curRetryCount = 0; // 현재 재인증시도 카운트
	private int cfRCSSenderCnt;
	private int cfRCSReceiverCnt;
	private int cfRetryInterval = 0; // 재인증 시도 시간 간격(밀리초)

	private IBPduPublicKeyRes pPublicKeyRes = null; // 공개키 응답 PDU
	private IBPduRunInfoReq pRunInfoReq = null; // RTA 자동실행 정보 요구 PDU
	private IBPduRunInfoRes pRunInfoRes = null; // RTA 자동실행 정보 응답 PDU
	private byte[] sk = null; // 서버와 클라이언트가 서로 알고 있는 대칭키

	private String lastBlock = ""; // 마지막 블록 화일명

	private ThreadManager threadManager = null;

	private boolean isConnectedAS = false;

	// Private Key File name
	private String cfAuthKeyFileName = "";
	// 인증서 프라이빗 키 파일 내용
	private byte[] cfAuthKeyBuffer = null;

	private IBCallbackManager callbackManager = null;

	private String auth_ip_addr = null; // client ip
	private String auth_mac_addr = null; // client mac
	private String osInfo = ""; // os 버전
	private String dbInfo = ""; // database 버전
	private String jreInfo = ""; // jre 버전
	private String rtaInstallPath = ""; // rta path
	private int cfDbCount = 0;
	private Connection conn = null;
	private DatabaseMetaData dbmd = null;

	private boolean authCipher = false; // 인증정보 암호화

	//// S RTA runtime check 추가
	protected boolean cfRuntimeCheck = false;
	protected String cfCollectorRuntimeStart = null;
	protected String cfCollectorRuntimeEnd = null;
	protected String cfSenderRuntimeStart = null;
	protected String cfSenderRuntimeEnd = null;
	protected String cfLogTransferRuntimeStart = null;
	protected String cfLogTransferRuntimeEnd = null;
	protected String cfJobschedulerRuntime = null;
	protected String cfUserschedulerRuntime = null;
	//// E RTA runtime check 추가

	/**
	 * @brief RTA 초기화
	 * @param param
	 *            실행 파라메터 :현제는 사용하지 않음
	 * @exception IBException
	 *                Thrown to indicate that the rta initialization is failed.
	 */
	public void init(String[] param) throws IBException {
		welcome();

		rtaConf = IBConfiguration.getInstance("rta.cf");
		callbackManager = IBCallbackManager.getInstance(); // 콜백매니저 객체 생성

		// rta.cf 읽기
		readRTACF();
		// readRTACF must run first, because the handler is built from the host and port it loads.
		netHandler = new IBNetAuthHandler(cfAuthHost, cfAuthPort);

		threadManager = new ThreadManager();

		// This must precede verifyAuth, because requestRunInfo sends the collected values.
		getSystemInfo();

		logger.info("RTA is initiated.");

		verifyAuth(); // 라이센스 인증
	}

	private void getSystemInfo() {
		try {
			InetAddress addr = InetAddress.getLocalHost();
			auth_ip_addr = addr.getHostAddress();

			auth_mac_addr = NetworkInfo.getMacAddress();

			Properties properties = System.getProperties();
			jreInfo = properties.getProperty("java.version");
			osInfo = properties.getProperty("os.name") + " " + properties.getProperty("os.version");
			rtaInstallPath = new File(".").getAbsolutePath();

			IBConfiguration dbConf = IBConfiguration.getInstance("db.cf");
			cfDbCount = dbConf.getInt("db.count", 1);

			StringBuffer sb = new StringBuffer();
			// db.count defaults to 1. Each database appends "name version;", so two give "A 1;B
			// 2;". dbInfo is assigned only if every connection succeeds; otherwise it stays "".
			for (int i = 0; i < cfDbCount; i++) {
				// Connect to the database
				conn = GDBConnector.getConnection(i);

				dbmd = conn.getMetaData();
				sb.append(dbmd.getDatabaseProductName() + " " + dbmd.getDatabaseProductVersion());
				sb.append(";");
			}
			dbInfo = sb.toString();
		} catch (Exception e) {
			// Any failure leaves the remaining fields at their initial values instead of stopping
			// startup.
			logger.error("Fail get systemInfo : ", e);
		}
	}

	private void welcome() {
		System.out.println("");
		System.out.println("*****************************************************************");
		System.out.println("");
		System.out.println("  RTA Version 1.0.4 (built Thu. JUL 20 10:00:00 KST 2023) ");
		System.out.println("  Copyright(c) 2023 Example Corporation.  All rights reserved. ");
		System.out.println("");
		System.out.println("  Starting RTA deamon, " + new Date());
		System.out.println("");
		System.out.println("*****************************************************************");
		System.out.println("");
	}

	public static void usage() {
		System.out.println("=================================================================");
		System.out.println("usage: ./rta [-option]");
		System.out.println("\tUnix/Linux : ./rta [-option]");
		System.out.println("\tWindows : rta.exe [-option]");
		System.out.println("");
		System.out.println("where options include: ");
		System.out.println("    -version           view  rta version");
		System.out.println("=================================================================");
		System.out.println("");
		System.out.println("");
	}

	/**
	 * @brief rta.cf 읽기, 반드시 이 메소드를 통해 rta.cf에 등록된 property를 읽는다.
	 * @param 없음
	 * @return 없음
	 * @exception IBException
	 *                Thrown to indicate that the Illegal Property Format.
	 */
	private void readRTACF() throws IBException {
		String temp = "";
		// 인증서버 호스트명 또는 IP
		cfAuthHost = rtaConf.get("auth.host").trim();
		// 인증서버 포트명 또는 IP
		cfAuthPort = rtaConf.getInt("auth.port");
		// 인증서버의 ID
		cfAuthId = rtaConf.get("auth.id").trim();
		// Only the exact value "1" turns this on; anything else uses auth.id as plain text.
		authCipher = rtaConf.get("auth.encrypted", "0").trim().equals("1");
		if (authCipher == true) {
			String sk = "SECRET_KEY_PLACEHOLDER"; // rta, rcs 동일 대칭키.
			sk = StringUtil.fillChar(sk, 32, 0, '0');
			IBSymmAESCipher aesCipher = new IBSymmAESCipher();
			aesCipher.init(false, sk.getBytes());

			// When encrypted, auth.id holds Base64 of the AES ciphertext. If decryption throws,
			// cfAuthId keeps the encoded text.
			byte[] unbase64AuthId = Base64.decode(cfAuthId);
			try {
				byte[] byteAuthId = aesCipher.doFinal(unbase64AuthId, 0);
				cfAuthId = new String(byteAuthId).trim();
			} catch (SysException e) {
				System.out.println("Exception occurred when encryping rcs.cf, " + e.getMessage());
			}
		}
		// 인증서버의 private key화일명
		cfAuthKeyFileName = "./cert/" + cfAuthId + "_pri.der";
		// 개인키 Buffer 로딩
		cfAuthKeyBuffer = KeyUtil.loadKeyFromDer(cfAuthKeyFileName);

		// 재 인증시 최대 시도 횟수
		cfRetryAuthMaxCnt = rtaConf.getInt("retry.auth.maxcount", 2880);
		cfRCSSenderCnt = rtaConf.getInt("session.cnt.rcs.sender", 2);
		cfRCSReceiverCnt = rtaConf.getInt("session.cnt.rcs.receiver", 2);
		// 재인증시도 시 시간 간격, 기본은 10초
		cfRetryInterval = rtaConf.getInt("retry.interval", 10) * 1000;

		// 옵션으로 래퍼 프로세스를 구동시킬것인지 확인
		cfUseRCSSender = rtaConf.get("process.use.rcs.sender", "0").trim().equals("1");
		cfUseRCSReceiver = rtaConf.get("process.use.rcs.receiver", "0").trim().equals("1");
		cfUseRCSCollector = rtaConf.get("process.use.rcs.collector", "0").trim().equals("1");
		//// S MDT Distributor 추가
		cfUseRCSDistributor = rtaConf.get("process.use.rcs.distributor", "0").trim().equals("1");
		//// E MDT Distributor 추가
		cfUseRCSLogTransfer = rtaConf.get("process.use.rcs.logtransfer", "0").trim().equals("1");
		cfUseRCSTranDeleter = rtaConf.get("process.use.rcs.trandeleter", "0").trim().equals("1");
		cfUseJobScheduler = rtaConf.get("process.use.jobscheduler", "0").trim().equals("1");
		cfUseUserScheduler = rtaConf.get("callback.use.userscheduler", "0").trim().equals("1");
		//// S MT-HA 추가
		cfHAMode = rtaConf.get("ha.mode", "none").trim();
		cfHAStatus = StringUtil.nvl(rtaConf.get("ha.status", "primary").trim());
		// "none" and "active-active" always do work. For any other mode, work depends on ha.status
		// being "primary", compared without case.
		if (cfHAMode.equalsIgnoreCase("none") || cfHAMode.equalsIgnoreCase("active-active")) {
			RTA.doWork = true;
		} else {
			// active-standby 모드에서의 RTA doWork 설정
			RTA.doWork = (cfHAStatus.equalsIgnoreCase("primary")) ? true : false;
		}
		//// E MT-HA 추가

		//// 콜백 클래스 정의 부분, 클래스명은 추후 사용자가 필요시 재정의할 것이다.
		// metering callback setting
		temp = StringUtil.nvl(rtaConf.get("callback.use.mdt", "0").trim());
		callbackManager.setUseMdtCallback(temp.equals("1") ? true : false);
		// 콜백 클래스 전체 경로.클래스명
		callbackManager.setMdtCallbackClass(rtaConf.get("callback.class.mdt", "ib.rta.callback.SampleMDTCallback").trim());
		// rcs report callback setting
		temp = StringUtil.nvl(rtaConf.get("callback.use.rcs", "0").trim());
		callbackManager.setUseRcsCallback(temp.equals("1") ? true : false);
		// 콜백 클래스 전체 경로.클래스명
		callbackManager.setRcsCallbackClass(rtaConf.get("callback.class.rcs", "ib.rta.callback.SampleRCSCallback").trim());
		// user scheduler callback setting
		temp = StringUtil.nvl(rtaConf.get("callback.use.userscheduler", "0").trim());
		callbackManager.setUseUscCallback(temp.equals("1") ? true : false);
		// 콜백 클래스 전체 경로.클래스명
		callbackManager.setUscCallbackClass(rtaConf.get("callback.class.userscheduler", "ib.rta.callback.SampleUSCCallback").trim());
		// Database Scheduler callback class name
		temp = StringUtil.nvl(rtaConf.get("callback.use.dbs", "0").trim());
		callbackManager.setUseDbsCallback(temp.equals("1") ? true : false);
		callbackManager.setDbsCallbackClass(rtaConf.get("callback.class.dbs", "ib.rta.callback.SampleDBSCallback").trim());

		//// S RTA runtime 추가
		// Collector Module Runtime
		cfCollectorRuntimeStart = StringUtil.nvl(rtaConf.get("runtime.collector.start", "00:00"));
		cfCollectorRuntimeEnd = StringUtil.nvl(rtaConf.get("runtime.collector.end", "24:00"));

		// Sender Module Runtime
		cfSenderRuntimeStart = rtaConf.get("runtime.sender.start", "00:00").trim();
		cfSenderRuntimeEnd = rtaConf.get("runtime.sender.end", "24:00").trim();

		// LogTransfer Module Runtime
		cfLogTransferRuntimeStart = rtaConf.get("runtime.logtransfer.start", "00:00").trim();
		cfLogTransferRuntimeEnd = rtaConf.get("runtime.logtransfer.end", "24:00").trim();
		// Jobscheduler Runtime
		cfJobschedulerRuntime = rtaConf.get("runtime.jobscheduler.start", "04:00").trim();
		// Userscheduler Runtime
		cfUserschedulerRuntime = rtaConf.get("runtime.userscheduler.start", "02:00").trim();

		logger.info("Collector RunTime : [{} - {}]", cfCollectorRuntimeStart, cfCollectorRuntimeEnd);
		logger.info("Sender RunTime : [{} - {}]", cfSenderRuntimeStart, cfSenderRuntimeEnd);
		logger.info("LogTransfer RunTime : [{} - {}]", cfLogTransferRuntimeStart, cfLogTransferRuntimeEnd);
		logger.info("Jobscheduler RunTime : [{}]", cfJobschedulerRuntime);
		logger.info("Userscheduler RunTime : [{}]", cfUserschedulerRuntime);
		//// E RTA runtime 추가
	}

	/**
	 * @brief RTA의 라이센스를 인증한다.
	 * @exception IBException
	 *                Thrown to indicate that the license is usable period does
	 *                not check.
	 */
	private boolean verifyAuth() {
		// Authentication and module start-up failures end the JVM with status 1. Reaching the
		// return means both succeeded.
		try {
			if (!requestAuth()) {
				System.exit(1); // error exit
			}
		} catch (Exception e) {
			logger.error("fail to connect authentication server, {}", e);
			System.exit(1);
		}

		// 라이센스가 적법할경우 child process 만든다
		try {
			createProcess();
		} catch (IBException e) {
			logger.error("IBException fail to create child thread, {}", e);
			System.exit(1);
		} catch (Exception e) {
			logger.error("Exception fail to create child thread, {}", e);
			System.exit(1);
		}

		return true;
	}

	/**
	 * @brief 인증서버에서 공개기를 읽어온다.
	 * @return boolean
	 * @exception IBException
	 *                Thrown to indicate that the requestPublickey operation
	 *                failed.
	 */

	private boolean requestPublicKey() throws IBException {
		netHandler.requestPublicKey();
		logger.debug("public key request ok.");

		pPublicKeyRes = netHandler.receivePublicKey();
		logger.debug("public key response ok.");

		return true;
	}

	/**
	 * @brief 인증서버에 라이센스 정보를 요청한다.
	 * @return boolean
	 * @exception IBException
	 *                Thrown to indicate that the requestRunInfo operation
	 *                failed.
	 */
	private boolean requestRunInfo() throws IBException {
		byte[] aoPubKey = pPublicKeyRes.getPublicKey().getValue();
		int randomValue = pPublicKeyRes.getRandomValue();
		int serverTime = pPublicKeyRes.getServerTime();
		logger.debug("received random value: {}", randomValue);
		logger.debug("received server time : {}", serverTime);
		logger.trace("received public key  : {}", ByteUtil.byteToHex(aoPubKey));

		// The signed text is id_random_servertime, e.g. "abc_12345_67890" for id "abc", random
		// 12345 and server time 67890.
		String strCI_RV_ST = cfAuthId + "_" + Integer.toString(randomValue) + "_" + Integer.toString(serverTime);
		logger.debug("plain CI_RV_ST: {}", strCI_RV_ST);

		// Launcher Cipher Wrapper 생성
		IBCipherWrapper cipherWrapper = new IBCipherWrapper();
		// 초기화
		cipherWrapper.init(cfAuthKeyBuffer, aoPubKey, auCryptoKeySize);
		// 전자서명
		cipherWrapper.makeDigitalEnv(strCI_RV_ST.getBytes());

		logger.debug("client pri file name: {}", cfAuthKeyFileName);

		// 교환을 위해 랜덤한 대칭키를 생성한다.
		sk = cipherWrapper.getSK();
		// 대칭키를 가지고 있는다 암호화/복호화를하기 위하여
		netHandler.setSK(sk);
		logger.debug("plain sk length: {}", sk.length);

		byte[] encSK = cipherWrapper.getEncSK();
		byte[] signedCI_RV_ST = cipherWrapper.getSignedCI_RV_ST();

		// 라이센스 정보 요청 메시지 생성
		pRunInfoReq = new IBPduRunInfoReq(sk);

		// 전자봉투를 입력한다
		pRunInfoReq.setSymmetricalKey(encSK);
		// 인증서버 ID 세팅
		pRunInfoReq.setClientId(cfAuthId);
		// 전자서명을 입력한다.
		pRunInfoReq.setCI_RV_ST(signedCI_RV_ST);

		// run_info_req에 기재할 lastBlock 정보가 없으면 당일 블럭 이름으로 세팅
		if (lastBlock.equals("")) {
			lastBlock = cfAuthId + ".block." + DateUtil.getCurrentDateString("yyyyMMdd");
		}
		// 청구 정보 파일 이름을 세팅한다.
		pRunInfoReq.setLastBlock(lastBlock);

		// IP and MAC stay null when getSystemInfo failed early; the request then goes without
		// them.
		if (auth_ip_addr != null) {
			pRunInfoReq.setIpAddress(StringUtil.addNull(auth_ip_addr));
		}

		if (auth_mac_addr != null) {
			pRunInfoReq.setMacAddress(StringUtil.addNull(auth_mac_addr));
		}

		pRunInfoReq.setPduVersion(StringUtil.addNull("1.60"));
		pRunInfoReq.setEmmaVersion(StringUtil.addNull("Version 1.0.4"));
		pRunInfoReq.setOsInfo(StringUtil.addNull(osInfo));
		pRunInfoReq.setDbInfo(StringUtil.addNull(dbInfo));
		pRunInfoReq.setJreInfo(StringUtil.addNull(jreInfo));
		pRunInfoReq.setEmmaInstallPath(StringUtil.addNull(rtaInstallPath));

		// 라이센스 정보를 요청한다.
		netHandler.sendAuth(pRunInfoReq);
		logger.debug("run_info_req send ok.");

		pRunInfoRes = netHandler.receiveAuth();
		if (pRunInfoRes == null) {
			throw new PduException("Pdu Decode Error");
		}
		logger.debug("run_info_req receive ok.");

		// AS서버가 아닌 bypass module 주소로 정보 변경
		_checkUseBypassModule();

		return true;
	}

	private void _checkUseBypassModule() {
		Properties prop = rtaConf.getProperties();
		String bypassUse = prop.getProperty("bypass.use", "0").trim();

		if ("1".equals(bypassUse)) {
			if (logger.isInfoEnabled())
				logger.info("Change IB G/W info for bypass module.");

			ArrayList<String> bypassAddrList = new ArrayList<String>();
			// Reads bypass.address0, bypass.address1, … and stops at the first missing index. A
			// gap hides later entries, and with none defined the list is empty.
			int i = 0;
			while (true) {
				String bypassAddr = prop.getProperty("bypass.address" + i);
				if (bypassAddr == null)
					break;

				bypassAddrList.add(bypassAddr.trim());
				i++;
			}

			pRunInfoRes.setRsAddressList(bypassAddrList);

			if (logger.isInfoEnabled())
				logger.info("Bypass module ip list : " + bypassAddrList);
		}
	}

	/**
	 * @brief 인증서버에 접속해서 라이센스 정보 요청 또는 인증을 한다
	 * 네트워크/PDU 오류 시에는 최대 시도 횟수까지 재시도하고, 인증 실패 시에는 종료 처리한다.
	 *
	 * @return boolean
	 */
	public boolean requestAuth() {
		boolean ret = false;

		// The retry count is a field that is reset only on success. A later call therefore
		// continues from the earlier count. With the defaults, 2880 tries × 10 s comes to 28,800 s
		// (8 hours) before giving up.
		while (this.curRetryCount < this.cfRetryAuthMaxCnt) { // max_retry_cnt 지원
			logger.info("authentication server connect try count current[{}], max[{}]", this.curRetryCount + 1, this.cfRetryAuthMaxCnt);

			// 종료처리 여부 확인
			if (RTA.isShutdown) {
				break;
			}

			// 인증서버 연결과 라이센스 정보 요구시 문제 발생할 수 있기 때문에
			// try catch로 처리한다.
			try {
				// 인증서버에 연결
				if (!isConnectedAS) {
					isConnectedAS = netHandler.connect();
				}

				logger.debug("authentication server connect success.");

				// 라이센스 설정 정보 요청하는 메소드
				requestPublicKey();
				requestRunInfo();

				// Only code 1000 succeeds. Every other code throws SysException, which ends the
				// loop at once instead of retrying.
				int authResCode = pRunInfoRes.getAuthResCode();

				switch (authResCode) {
				case 1000: // 성공
					logger.info("authentication success, code: " + authResCode);
					this.curRetryCount = 0;
					ret = true;
					return ret;
				case 1001: // no id
					throw new SysException("authentication fail[no id], code: " + authResCode);
				case 1002: // auth fail
					throw new SysException("authentication fail[auth fail], code: " + authResCode);
				case 1003: // server fail
					throw new SysException("authentication fail[server fail], code: " + authResCode);
				case 1004: // password not match
					throw new SysException("authentication fail[password not match], code: " + authResCode);
				case 1005: // The key is already registered
					throw new SysException("authentication fail[The key is already registered], code: " + authResCode);
				case 1006: // public key duplication
					throw new SysException("authentication fail[publickey is duplication], code: " + authResCode);
				case 1007: // ip address authentication failed
					throw new SysException("authentication fail[ip address], code: " + authResCode);
				case 1008: // mac address authentication failed
					throw new SysException("authentication fail[mac address], code: " + authResCode);
				case 1009: // service access is restricted
					throw new SysException("authentication fail[service rejection], code: " + authResCode);
				default: // 기타 에러 발생
					throw new SysException("authentication fail[etc], code: " + authResCode);
				}
			} catch (NetException e) {
				this.curRetryCount++;

				logger.error("NetException ", e);
				ThreadUtil.sleep(this.cfRetryInterval);
			} catch (PduException e) {
				this.curRetryCount++;

				logger.error("PduException ", e);
				ThreadUtil.sleep(this.cfRetryInterval);
			} catch (SysException e) {
				this.curRetryCount++;

				logger.error("SysException ", e);
				Thread.currentThread().interrupt();
				RTA.isShutdown = true;
				break;
			} catch (IBException e) {
				this.curRetryCount++;

				logger.error("IBException ", e);
				ThreadUtil.sleep(this.cfRetryInterval);
			} finally {
				// This runs after every attempt, success included. The connection is always closed
				// and the flag cleared, so the next attempt reconnects from scratch.
				netHandler.close();
				isConnectedAS = false;
			}
		}
		// False means retries were used up, shutdown was flagged, or the server refused;
		// verifyAuth then exits with status 1.
		return ret;
	}

	/**
	 * @brief 인증시에 리사이즈를 위한 쓰레드를 생성한다. 1.시작시에 생성하는 프로세스 2.인증과정에서 생성하는 프로세스
	 * @exception IBException
	 *                Thrown to indicate that the creating the process failed
	 */

	public void createProcess() throws IBException {

		// pRunInfoRes exists only after a successful requestRunInfo, and this method is public.
		if (pRunInfoRes == null) {
			throw new IBException("No response from the authentication server");
		}
		//// S RCS 세션수 조정 처리 부분 추가
		try {
			// The server value can only lower the configured count, never raise it. Config 2 with
			// server 1 gives 1. If the getter throws, the configured count stays.
			if (cfRCSSenderCnt > pRunInfoRes.getCntSessionRcs()) {
				// RCS Sender 세션수가 인증서버의 정보에 선언된값보다 크다면 인증서버 값으로 세팅
				cfRCSSenderCnt = pRunInfoRes.getCntSessionRcs();
			}
		} catch (Exception ex) {
		}

		try {
			if (cfRCSReceiverCnt > pRunInfoRes.getCntSessionReport()) {
				// RCS Receiver 세션수가 인증서버의 정보에 선언된값보다 크다면 인증서버 값으로 세팅
				cfRCSReceiverCnt = pRunInfoRes.getCntSessionReport();
			}
		} catch (Exception ex) {
		}
		//// E RCS 세션수 조정 처리 부분 추가

		threadManager.setCntSessionRcs((short) cfRCSSenderCnt);
		threadManager.setCntSessionReportRcs((short) cfRCSReceiverCnt);
		threadManager.setAddress(pRunInfoRes.getRsAddressList());
		threadManager.setUseRcs(pRunInfoRes.getUseRcs());

		// The session counts, addresses and RCS flag must be set before init.
		threadManager.init();

		// 암/복호화 알고리즘을 서버로부터 얻어온다
		auCryptoMethod = pRunInfoRes.getCryptoMethod(); // run_info_res로부터
		auCryptoKeySize = pRunInfoRes.getCryptoKeySize(); // run_info_res로부터

		//// S MT-HA 추가
		if (cfHAMode.equalsIgnoreCase("active-standby")) {
			threadManager.runHAServer();
			if (cfHAStatus.equalsIgnoreCase("primary")) {
				// 초기 RTA Exec Run시 Standby RTA와 동시에 시작하기 때문에 Standby가 먼저 Primary가 되지 않도록 해야 한다.
				// 따라서 Primary Exec RTA가 구동된 경우는 30초간 idle 상태를 가지게 한다.
				logger.info("please wait[30000], RTA Standby server will be status idle..");
				ThreadUtil.sleep(RtaConst.HASERVER_WAIT_INTERVAL);
			} else {
				// Standby Exec RTA가 구동된 경우는 0.3초간 대기한다.
				ThreadUtil.sleep(RtaConst.THREAD_CREATE_INTERVAL);
			}
		}
		//// E MT-HA 추가

		if (cfUseRCSCollector) {
			threadManager.runRCSCollector();
		}
		//// S MDT Distributor 추가
		if (cfUseRCSDistributor) {
			threadManager.runRCSDistributor();
		}
		//// E MDT Distributor 추가
		if (cfUseRCSLogTransfer) {
			threadManager.runRCSLogTransfer();
		}
		if (cfUseRCSTranDeleter) {
			threadManager.runRCSTranDeleter();
		}
		if (cfUseRCSSender) {
			threadManager.runRCSSender();
		}
		if (cfUseRCSReceiver) {
			threadManager.runRCSRPTReceiver();
		}
		if (cfUseJobScheduler) {
			threadManager.runJobScheduler();
		}
		// The user scheduler starts last and is followed by a 300 ms pause.
		if (cfUseUserScheduler) {
			threadManager.runUserScheduler();
			ThreadUtil.sleep(RtaConst.THREAD_CREATE_INTERVAL);
		}
	}

	/**
	 * @brief 하위 쓰레드를 종료한다.
	 */
	public void shutdown() {
		threadManager.shutdown();
	}

	/**
	 * @brief RTA를 실행한다.
	 */
	@Override
	public void run() {
		logger.info("RTA is normally started.");
		while (true) {
			// 종료처리 여부 확인
			if (RTA.isShutdown) {
				threadManager.shutdownJobScheduler();
				break;
			}
			// 프로그램이 종료되는 상황이 아닐 경우만 처리한다.
			try {
				// The sleep comes before the checks, so the first check happens one interval after
				// start.
				ThreadUtil.sleep(this.cfRetryInterval);
				// Thread Check for RCS Collector.
				if (cfUseRCSCollector) {
					threadManager.checkRCSCollector();
				}

				//// S MDT Distributor 추가
				// Thread Check for RCS Distributor.
				if (cfUseRCSDistributor) {
					threadManager.checkRCSDistributor();
				}
				//// E MDT Distributor 추가

				// Thread Check for RCS LogTransfer.
				if (cfUseRCSLogTransfer) {
					threadManager.checkRCSLogTransfer();
				}
				// Thread Check for RCS TranDeleter.
				if (cfUseRCSTranDeleter) {
					threadManager.checkRCSTranDeleter();
				}

				// Thread Check for RCS Sender.
				if (cfUseRCSSender) {
					threadManager.checkRCSSender();
				}

				// Thread Check for RCS Report Receiver.
				if (cfUseRCSReceiver) {
					threadManager.checkRCSRPTReceiver();
				}

				//// S MT-HA 추가
				if (cfHAMode.equalsIgnoreCase("active-standby")) {
					threadManager.checkHAServer();
				}
				//// E MT-HA 추가
			} catch (IBException e) {
				// Once shutdown has begun, errors from modules being stopped are not logged.
				if (!RTA.isShutdown) {
					logger.error("IBException ", e);
				}
			}
		}// while
	}
}
