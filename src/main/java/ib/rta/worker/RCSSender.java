/*
 * Runs a sender thread that connects and authenticates to a gateway server, then drains
 * per-partition RCS queues at three priorities and sends each packet, acting on the gateway's
 * response per packet. init reads settings, builds the network handler and collects one queue per
 * database partition for each enabled priority. run then loops: it connects through connectMMG
 * (public key request, client authentication, result check) and, while connected and within
 * working hours, calls doProcess, which goes through sendRcs and sendRcsByPriority down to
 * sendRcsPacket. Packets that cannot be sent are put back at the queue tail, and rejected ones go
 * to failProcessor. The connection flag isConnectedMMG and the lastPing timestamp are shared by
 * sending, pinging and reconnecting, so a send failure ends the inner loop and forces a new
 * handshake.
 */
package ib.rta.worker;

import ib.frame.collection.FaultDelayed;
import ib.frame.collection.IBQue;
import ib.frame.collection.factory.RtaQueFactory;
import ib.frame.crypto.IBCipherWrapper;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.util.ByteUtil;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;
import ib.pdu.rta.IBPduAuthClientReq;
import ib.pdu.rta.IBPduAuthClientRes;
import ib.pdu.rta.IBPduPublicKeyRes;
import ib.pdu.rta.IBPduRcsReq;
import ib.pdu.rta.IBPduRcsRes;
import ib.pdu.rta.PduConst;
import ib.rta.constant.RtaConst;
import ib.rta.controller.RtaController;
import ib.rta.main.RTA;
import ib.rta.net.IBNetSendHandler;
import ib.rta.worker.helper.FailProcessor;

import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * RTA에서 사용될 중계서버 전송관련 기능 구현 클래스
 * </pre>
 *
 */
public class RCSSender extends IBNetThread {
	final static Logger logger = LoggerFactory.getLogger(RCSSender.class);
	
	
	/**
	 * RCS SLOW 큐
	 */
	private ArrayList<IBQue> rcsSlowQueList = new ArrayList<IBQue>();
	/**
	 * RCS FAST 큐
	 */
	private ArrayList<IBQue> rcsFastQueList = new ArrayList<IBQue>();
	/**
	 * RCS REAL 큐
	 */
	private ArrayList<IBQue> rcsRealQueList = new ArrayList<IBQue>();
	

	/**
	 * RCS 1:N 개별 전송 사용 여부
	 */
	private boolean useRcs = false;
	
	/**
	 * DB Partition 개수
	 */
	private int cfDbCount = 0;	
	
	/**
	 * RCS 큐 사용 여부 cf
	 */
	private boolean cfUseRcsQue = false;
	/**
	 * 초과시 처리(1-fail,0-tryAgain)
	 */
	private boolean cfExceedFail = true;
	
	/**
	 * Sent as the session type in the client authentication request built by requestAuthority.
	 */
	protected String sessionType = PduConst.SESSION_TYPE_MTS;	// RS/MTS
	
	/**
	 * Holds the last public key response; requestAuthority reads its key, random value and server
	 * time from it, so requestPublicKey must run first.
	 */
	private IBPduPublicKeyRes pPublicKeyRes = null;	
	private IBPduAuthClientReq pAuthClientReq = null;
	private IBPduAuthClientRes pAuthClientRes = null;
	private IBPduRcsReq pRcsReq = null;
	private IBPduRcsRes pRcsRes = null;

	
	/**
	 * IB 게이트웨이에 대한 네트워크 처리 핸들
	 */
	protected IBNetSendHandler netHandler = null;
	/**
	 * Plain session key produced by the digital envelope in requestAuthority and handed to
	 * netHandler together with the crypto method.
	 */
	private byte[] sk = null;

		
	/**
	 * Time of the last gateway traffic. sendRcsByPriority resets it after each dequeued packet and
	 * sendPing resets it after each ping, so pings go out only after cfPingInterval without sends.
	 */
	protected long lastPing=0;
	private long currPing=0;	
	
	/**
	 * Built in init with the partition count and used by processFail for rejected packets.
	 */
	private FailProcessor failProcessor = null;

	/**
	 * Suppresses the working-time transition logs on the first checkSendRestrict call; it is
	 * separate from the local flag of the same name in run.
	 */
	protected boolean isFirstRun = true;
	
	
	/**
	 * RCSSender 생성자
	 */
	public RCSSender() {
	}
	
	public RCSSender(ThreadGroup tg, String name) {
		super(tg, name);
	}
	
	/**
	 * <pre>
	 * RCS 사용 여부를 설정 한다.
	 * </pre>	
	 * @param useRcs RCS 사용 여부
	 */	
	public void setUseRcs(boolean useRcs) {		
		// Together with the que.use.rcs setting, this decides whether init collects RCS queues and
		// whether doProcess sends, so it must be set before init.
		this.useRcs = useRcs;
	}
	
	/**
	 * <pre>
	 * 디비 파티션 개수를 설정 한다.
	 * </pre>	
	 * @param dbCount 디비 파티션 개수
	 */	
	public void setDbCount(int dbCount) {		
		// Number of queues collected per priority in init and walked per round in
		// sendRcsByPriority; it must be set before init, and zero leaves every list empty so
		// nothing is sent.
		this.cfDbCount = dbCount;		
	}
	
	
	/**
	 * <pre>
	 * 입력한 서비스 정보로 Sender 기본 설정 및 RCS 큐를 초기화한다.
	 * </pre>
	 * 
	 * @param ipPort GW서버의 IP:Port 
	 * 
	 * @exception IBException
	 * 			   - NetException : GW서버 접속 실패 예외
	 * 			   - SysException : 설정 파라메타 누락 예외
	 */
	@Override
	public void init(String ipPort) throws IBException {
		super.init();
		
		
		// Settings are read before the queue loop because cfUseRcsQue gates it.
		readRTACF();
		
		// The address is given as host:port; the part after the colon goes to Integer.parseInt, so
		// a non-numeric port throws NumberFormatException.
		String[] div = StringUtil.split(ipPort, ":", true);
		createNetSendHandler(div[0], Integer.parseInt(div[1]));
		
		
		if(useRcs && cfUseRcsQue) {
			// Index i matches partition i, and a list is filled only for enabled priorities, so
			// each list holds cfDbCount queues or none; sendRcs checks the same flags before
			// reading the fast and very fast lists.
			for( int i = 0; i < cfDbCount; i++) {
				rcsSlowQueList.add(RtaQueFactory.getRcsSlowQueInstance(i));
				
				if(cfUseRcsFast) {
					rcsFastQueList.add(RtaQueFactory.getRcsFastQueInstance(i));								
				}			
				if(cfUseRcsVeryFast) {
					rcsRealQueList.add(RtaQueFactory.getRcsRealQueInstance(i));								
				}
			}
		}
		
		failProcessor = new FailProcessor(cfDbCount);
		
		
	}
	
	/**
	 * <pre>
	 * IB 게이트웨이 접속을 위한 네트워크 처리 핸들러를 설정하는 메서드
	 * </pre>
	 * 
	 * @exception NetException : 네트워크 접속 예외  
	 */
	protected void createNetSendHandler(String ip, int port) throws NetException {
		try {
			this.rsIP = ip;
			this.rsPort = port;
			// Any failure while constructing the handler, checked or not, is rethrown as a
			// NetException naming the ip and port, without the original exception attached.
			this.netHandler = new IBNetSendHandler(this.rsIP, this.rsPort);
			
		}catch(IOException ie) {
			throw new NetException(threadName + " ip, port fail ip[" + this.rsIP+"], port[" + this.rsPort + "] ");
		}catch(Exception ee) {
			throw new NetException(threadName + " ip, port fail ip[" + this.rsIP+"], port[" + this.rsPort + "] ");
		}
	}	

	private void readRTACF() throws IBException {
		
		// Only the exact value "1" turns a flag on, and both default to "1", so an unset key means
		// enabled. For rcs.sender.exceed.fail, true sends usage-limit rejections to fail
		// processing and false requeues them.
		cfUseRcsQue = (rtaConf.get("que.use.rcs", "1").equals("1") ? true : false);					
		cfExceedFail = (rtaConf.get("rcs.sender.exceed.fail", "1").equals("1") ? true : false);
	}


	
	/**
	 * <pre>
	 * 설정된 근무 시간에 따라 전송 가능 여부를 갱신한다.
	 * </pre>
	 */
	protected void checkSendRestrict() {
		// Working hours apply only when both bounds are five characters long, and DateUtil then
		// decides on each call. A log line is written only when the state changes and not on the
		// first call, so startup is silent.
		if(cfWorkingStartTime.length() == 5 && cfWorkingEndTime.length() == 5) {
			if(isWorkingTime) {
				isWorkingTime = DateUtil.isWorkingTime(cfWorkingStartTime, cfWorkingEndTime);
				if(isWorkingTime == false && isFirstRun == false) {
					logger.info("Sender is terminated. WorkingTime : [{} - {}]", cfWorkingStartTime, cfWorkingEndTime);				
				}						
			}else {
				isWorkingTime = DateUtil.isWorkingTime(cfWorkingStartTime, cfWorkingEndTime);
				if(isWorkingTime && isFirstRun == false) {
					logger.info("Sender is started. WorkingTime : [{} - {}]", cfWorkingStartTime, cfWorkingEndTime);				
				}	
			}


		}else if(cfWorkingStartTime .equals("") && cfWorkingEndTime.equals("")) {
			isWorkingTime = true;
		} else {
			isWorkingTime = false;
		}
		
		// Cleared after the first call so that later transitions are logged.
		isFirstRun = false;
		
	}
	
	
	/**
	 * <pre>
	 * GW에서 Public Key 수신을 위해 요청하는 메서드
	 * </pre>
	 * 
	 *  @return 요청 성공 시 - true, 실패 시 - false
	 *  
	 *  @exception IBException 
	 */
	protected boolean requestPublicKey() throws IBException {
		// Failures surface as exceptions from the handler, so this method either returns true or
		// throws.
		netHandler.requestPublicKey();
		logger.debug("public key request ok.");
		pPublicKeyRes = netHandler.receivePublicKey();
		logger.debug("public key response ok.");
		return true;
	}

	

	/**
	 * 
	 * <pre>
	 * MMG로 부터 수신한 공개키를 이용하여 SK를 생성 MMG로 클라이언트 인증 요청
	 * </pre>
	 * 
	 * @return 요청 성공 시 - true
	 * 
	 * @exception IBException
	 */
	private boolean requestAuthority() throws IBException {

		byte[] aoPubKey = pPublicKeyRes.getPublicKey().getValue();
		int randomValue = pPublicKeyRes.getRandomValue();
		int serverTime = pPublicKeyRes.getServerTime();

		logger.debug("received random value: {}", randomValue);
		logger.debug("received server time : {}", serverTime);
		logger.trace("received public key  : {}", ByteUtil.byteToHex(aoPubKey));

		/*
		 * 1 인증 - CI+RV+ST 정보를 디지털 봉투로 MMG로 전송 및 인증
		 */

		/* 1.1 CI+RV+ST에 대한 디지털 봉투 만들기 */
		// 인증 ID와 수신한 RV, ST로 CI_RV_ST를 생성
		String strCI_RV_ST = cfAuthId + "_"
				+ Integer.toString(randomValue) + "_" + Integer.toString(serverTime);
		logger.debug("plain CI_RV_ST: {}", strCI_RV_ST);


		// The signed text joins the auth id, random value and server time with underscores; for id
		// ab, random 17 and time 42 it is ab_17_42. The wrapper is initialised with the local auth
		// key, the server's public key and the configured key size, and makeDigitalEnv then yields
		// the session key, its encrypted form and the signed text read below.
		IBCipherWrapper cipherWrapper = new IBCipherWrapper();

		cipherWrapper.init(cfAuthKeyBuffer,aoPubKey,RtaController.auCryptoKeySize);	

		cipherWrapper.makeDigitalEnv(strCI_RV_ST.getBytes());

		sk = cipherWrapper.getSK();
		// netHandler receives the plain session key and the crypto method before sendAuth is
		// called.
		netHandler.setCryptoInfo(sk, RtaController.auCryptoMethod);

		logger.debug("plain sk length: {}", sk.length);		

		byte[] encSK = cipherWrapper.getEncSK();
		byte[] signedCI_RV_ST = cipherWrapper.getSignedCI_RV_ST();


		/* 1.2 디지털 봉투를 MMG에 보냄 */

		// 1.2.1 )auth_client_req PDU 생성
		pAuthClientReq = new IBPduAuthClientReq(sk);

		// The request carries the encrypted session key, not the plain one, plus the signed text
		// and the same crypto method and key size used to build the envelope.
		pAuthClientReq.setSymmetricalKey(encSK);
		pAuthClientReq.setClientId(cfAuthId);
		pAuthClientReq.setCI_RV_ST(signedCI_RV_ST);
		pAuthClientReq.setCryptoMethod((short)RtaController.auCryptoMethod);
		pAuthClientReq.setCryptoKeySize((short)RtaController.auCryptoKeySize);
		pAuthClientReq.setSessionType(sessionType);
		pAuthClientReq.setPduVersion("1.60");
		pAuthClientReq.setEmmaVersion("Version 1.0.4");
		pAuthClientReq.setSessionCharset(cfGwCharset);

		// 1.2.2 ) auth_client_req PDU MMG로 전송
		netHandler.setPAuthClientReq(pAuthClientReq);
		// The response is only received here; checkResult reads it from the handler afterwards and
		// judges its code.
		netHandler.sendAuth();
		logger.debug("auth_client_req send ok.");
		netHandler.receiveAuth();
		logger.debug("auth_client_res receive ok.");
		return true;
	}


	/**
	 * <pre>
	 * 연결 요청 결과를 체크
	 * </pre>
	 * 
	 * @return 연결 성공 시 - true
	 * 
	 * @exception IBException
	 * 			   - 연결 실패 시 예외로 반환함.
	 */
	private boolean checkResult() throws IBException {
		boolean ret = false;
		
		// Only AUTH_RES_CODE_SUCCESS returns. Every other code throws a SysException naming the
		// reason, so a caller sees either true or an exception.
		pAuthClientRes = netHandler.getPAuthClientRes();
		
		int iResCode = pAuthClientRes.getAuthClientRes();
		switch(iResCode) {
			case PduConst.AUTH_RES_CODE_SUCCESS:
				logger.info("IB G/W server[{}][{}] connection is established, code: {}",
						rsIP, rsPort ,iResCode);
				ret = true;
				break;
				
			case PduConst.AUTH_RES_CODE_NOID:
				throw new SysException("IB G/W server[" + this.rsIP + "][" + this.rsPort
						+ "] connection is fail[no id], code: " + iResCode);
				
				
			case PduConst.AUTH_RES_CODE_AUTH_FAIL:
				throw new SysException("IB G/W server[" + this.rsIP + "][" + this.rsPort
						+ "] connection is fail[auth fail], code: " + iResCode);
				
			case PduConst.AUTH_RES_CODE_SERVER_FAIL:
				throw new SysException("IB G/W server[" + this.rsIP + "][" + this.rsPort
						+ "] connection is fail[server fail], code: " + iResCode);
				
			default:
				throw new SysException("IB G/W server[" + this.rsIP + "][" + this.rsPort
						+ "] connection is fail[etc fail], code: " + iResCode);
			
		}

		return ret;
	}	
	

	/**
	 * <pre>
	 * 입력한 IP와 Port 정보로 IB 게이트웨이 접속 및 프로토콜 연결
	 * </pre>
	 * 
	 * @return 접속 성공 - true, 접속 실패 - false
	 */		
	public boolean connectMMG() {
		// Each failed attempt adds one to rsCurRetryCount and sleeps cfRetryInterval, and success
		// resets the count to zero; with cfMmgpMaxRetryCnt 3 there are at most three handshakes
		// before giving up.
		boolean ret = false;

		// 최대 재시도 횟수까지 접속을 시도한다
		while(rsCurRetryCount < cfMmgpMaxRetryCnt) {
			logger.info("IB G/W server connect try count current[{}], max[{}]",
					rsCurRetryCount + 1 , cfMmgpMaxRetryCnt);

			try {
				
				// A shutdown request ends the attempts at once; the finally block still runs and
				// closes the handler again because ret is false.
				if (RTA.isShutdown) {
					shutdown();
					return ret;
				}
				
				if(isConnectedMMG == false) {
					isConnectedMMG = netHandler.connect(RtaConst.SOCKET_READ_TIMEOUT);
				}
				
				logger.debug("IB G/W server connect success.");

				// The three steps must run in this order: checkResult reads the response that
				// requestAuthority received, and requestAuthority needs the key fetched by
				// requestPublicKey.
				requestPublicKey();					
				requestAuthority();
				ret = checkResult();

				if(ret) {
					rsCurRetryCount = 0;
					break;
				}else {
					rsCurRetryCount++;
				}

			}catch(NetException ne) {
				rsCurRetryCount++;
				ret = false;
				logger.error("NetException occurred when processing connect IB G/W", ne.getRootCause());					
				ThreadUtil.sleep(cfRetryInterval);
			}catch(PduException pe) {
				rsCurRetryCount++;
				ret = false;
				logger.error("PduException occurred when processing connect IB G/W", pe.getRootCause());					
				ThreadUtil.sleep(cfRetryInterval);
			}catch(SysException se) {
				rsCurRetryCount++;
				ret = false;
				logger.error("SysException occurred when processing connect IB G/W", se.getRootCause());					
				ThreadUtil.sleep(cfRetryInterval);
			}catch(IBException ibe) {
				rsCurRetryCount++;
				ret = false;
				logger.error("IBException occurred when processing connect IB G/W", ibe.getRootCause());					
				ThreadUtil.sleep(cfRetryInterval);
			}finally {
				// Any unsuccessful attempt, whether it ended in an exception or an early shutdown
				// return, clears the connected flag and closes the socket, so the next try starts
				// with a fresh connect.
				if(ret == false) {
					isConnectedMMG = false;
					netHandler.close();
				}									
			}
		}

		// Exhausting the retries sets the global shutdown flag, which also makes run stop.
		if(ret == false) {
			logger.error("connect to the IB G/W server fails, The RTA will be terminated immediately.");
			RTA.isShutdown = true;
		}


		return ret;
	}
	
	/**
	 * <pre>
	 * 접속과 프로토콜 연결을 해제
	 * </pre>	
	 */	
	public void shutdown() {
		if(netHandler != null) {
			netHandler.close();
		}
				
		logger.info("shutdown is ok.");
	}

	/**
	 * <pre>
	 * 쓰레드 구동
	 * </pre>		
	 */	
	@Override
	public void run() {
		int iCnt = 0;
		// This local flag makes doFirstRun run once per run call, on the first pass of the inner
		// loop after a successful connection.
		boolean isFirstRun = true;
		
		logger.debug("running normally...");
		
		while (!isInterrupted()) {
			
			
			refreshLastWorkTime();
			
			if (RTA.isShutdown) {
				logger.info("shutdown now...");
				break;
			}
			
			// While RTA.doWork is false the thread neither connects nor sends, and only sleeps
			// cfRetryInterval between checks.
			if (!RTA.doWork) {
				logger.debug("HA not doWorking...");
				ThreadUtil.sleep(cfRetryInterval);
				continue;
			}
			
			// Because of the short-circuit, a live connection skips the handshake. A failed
			// connectMMG has already set the shutdown flag, so the thread exits.
			if( (isConnectedMMG) || (connectMMG() ) ) {
				lastPing = System.currentTimeMillis();
				
			}else {
				logger.info("disconnected IB G/W...");
				break;
			}
			
			while(isConnectedMMG){
				refreshLastWorkTime();
			
				if (RTA.isShutdown) {			
					logger.info("shutdown now...");
					break;
				}				
				
				iCnt = 0;
				
				checkSendRestrict();
								
				if(isFirstRun) {
					doFirstRun();
					isFirstRun = false;		
				}
				
				if(isWorkingTime) {
					iCnt = doProcess();
				}
				
				
				// A ping is attempted only on passes with no successful send. A failed ping drops
				// the connection, which ends the inner loop, and the outer loop then reconnects.
				if(iCnt == 0) {
					if(sendPing() == false) {
						isConnectedMMG = false;
						netHandler.close();
					}
				}

				
				// 큐 처리 실패시 설정간격동안 휴식한다.
				if (iCnt <= 0) {					
					ThreadUtil.sleep(cfQuePollInterval);				
					// Leaving here returns to the outer loop, which waits until doWork is set again.
					if (!RTA.doWork) {
						break;			
					}
				}				
			
			} //while(isConnectedMMG)

		} //while (!isInterrupted())
		
	}

	
	/**
	 * 최초 실행 시 수행할 작업 (하위 클래스에서 재정의)
	 */
	protected void doFirstRun() {
		
	}
	
	
	/**
	 * <pre>
	 * RCS 큐에 쌓여있는 패킷들을 전송한다.
	 * </pre>
	 *
	 * @return 전송 수
	 * 
	 */		
	protected int doProcess() {
		// Sending happens only when both RCS switches are on, which is the same condition under
		// which init filled the queues.
		int iCnt = 0;
		
		//DoProcessing RCS - 발송
		if(useRcs && cfUseRcsQue) {
			iCnt += sendRcs();				
		}	
		
		return iCnt;		
	}

	
	
	
	/**
	 * <pre>
	 * GW 서버로 헬스체크 수행
	 * </pre>
	 * 
	 * @return 성공/실패 여부
	 * 
	 */	
	private boolean sendPing() {
		boolean ret = false;
		
		try {			
			currPing = System.currentTimeMillis();			
		
			// Pings only when cfPingInterval ms have passed since lastPing. For example, with an
			// interval of 30000 and the last send 10000 ms ago, this returns true without any
			// network traffic. lastPing is reset even when ping returns false.
			if( (currPing - lastPing) >= cfPingInterval ) {								
					
				ret = netHandler.ping();
				
				if(ret) {
					logger.debug("IB G/W ping alived...");
				}
				
				lastPing = System.currentTimeMillis();				
			} else {
				ret = true;
			}
			
		}catch(NetException ne) {
			ret = false;
			logger.error("NetException occurred when processing ping", ne.getRootCause());					
		}		
		
		return ret;
	}
	
	/**
	 * RCS 전송
	 * @return 전송 건수
	 */
	public int sendRcs() {
		
		int prcVFCnt = 0;
		int prcFCnt = 0;
		int prcNCnt = 0;
		int totalPrcCnt = 0;
		int i = 0;
		
		// The order is very fast, then fast, then normal. Each round sends at most one packet per
		// partition, and a configured count is a number of rounds, so cfDbCount 4 and cfRcsFastCnt
		// 2 allow up to 8 fast packets. A round that yields no successful send stops the loop,
		// including a round where packets were dequeued but failed or were requeued.
		if (cfUseRcsVeryFast) {
			// VERY FAST
			if (cfRcsVeryFastCnt == 999999) {
				// A count of 999999 means no limit, so rounds repeat until one returns zero.
				for ( ; ; i++) {
					prcVFCnt = sendRcsByPriority(RtaConst.PRIORITY_VERYFAST);
					totalPrcCnt += prcVFCnt;
					// 큐가 비면 중단
					if (prcVFCnt == 0) {
						break;
					}
				}
			} else {
				for ( i = 0; i < cfRcsVeryFastCnt; i++) {
					prcVFCnt = sendRcsByPriority(RtaConst.PRIORITY_VERYFAST);
					totalPrcCnt += prcVFCnt;
					// 큐가 비면 중단
					if (prcVFCnt == 0) {
						break;
					}
				}
			}			
		}
		
		if (cfUseRcsFast) {
			// FAST
			for ( i = 0; i < this.cfRcsFastCnt; i++) {
				prcFCnt = sendRcsByPriority(RtaConst.PRIORITY_FAST);
				totalPrcCnt += prcFCnt;				
				// 큐가 비면 중단
				if (prcFCnt == 0) {
					break;
				}
			}
		}
		
		// NORMAL
		for ( i = 0; i < this.cfRcsNormalCnt; i++) {
			// Normal priority has no on/off switch and runs after the other two, bounded by
			// cfRcsNormalCnt.
			prcNCnt = sendRcsByPriority(RtaConst.PRIORITY_NORMAL);
			totalPrcCnt += prcNCnt;
			// 큐가 비면 중단
			if (prcNCnt == 0) {
				break;
			}
		}			
		
		return totalPrcCnt;
		
	}

	/**
	 * 큐에 적재된 RCS 메시지를 전송한다.
	 * 
	 * @param priority
	 *            우선순위 (1-NORMAL, 2-FAST, 3-VERY FAST)
	 * @return 전송 성공 건수
	 */

	private int sendRcsByPriority(int priority) {
		int iCnt = 0;		
		boolean ret = false;

		byte[] sendBuf = null;

		IBQue sendQue = null;

		// Takes one packet from each partition's queue for the given priority; an unknown priority
		// falls back to the slow queue list.
		for (int i = 0; i < cfDbCount; i++) {

			switch (priority) {
				case RtaConst.PRIORITY_NORMAL:
					sendQue = rcsSlowQueList.get(i);
					break;
				case RtaConst.PRIORITY_FAST:
					sendQue = rcsFastQueList.get(i);
					break;									
				case RtaConst.PRIORITY_VERYFAST:
					sendQue = rcsRealQueList.get(i);
					break;									
				default:
					sendQue = rcsSlowQueList.get(i);
					break;
			}

			try {

				// A null buffer means that queue is empty, and the partition is skipped.
				sendBuf = sendQue.getFromHead(0);

				if (sendBuf != null) {
					
					ret = sendRcsPacket(sendBuf, sendQue);
					
					if (ret) {								
						iCnt++;							
					}

					// Any dequeued packet, sent or not, refreshes lastPing, so sendPing stays
					// quiet while traffic flows.
					lastPing = System.currentTimeMillis();

				}

			} catch (Exception e) {
				logger.error("Exception occurred when deque from queue.", e);
				
				try {
					// An error during dequeue or send adds a FaultDelayed entry with the priority
					// and queue name to faultQue, then pauses cfRetryInterval before the next
					// partition.
					FaultDelayed fd = new FaultDelayed(PduConst.FAULT_TYPE_FILE, priority,sendQue.getQueName());
					faultQue.add(fd);
					ThreadUtil.sleep(cfRetryInterval);
					
				}catch(Exception ee) {
					logger.error("SysException occurred when get queue instance", ee);

				}
				
			} finally {

				sendBuf = null;
			}

		}

		return iCnt;		
	}	
	
	private boolean sendRcsPacket(byte[] data, IBQue rcsmtQue) {
		boolean ret = false;
		int iResCode = 0;
		
		String strRsId = null;
		String strClientMsgKey = null;
		long startTime = 0;
		long endTime = 0;
		
		try {
			startTime = System.currentTimeMillis();	
			// When send returns false, the connection is dropped and the packet goes back to the
			// tail, so it is retried after a reconnect, behind packets queued in the meantime.
			ret = netHandler.send(data);

			if (ret == false) {									
				logger.error("rcs queue packet send fail.");
				isConnectedMMG = false;
				netHandler.close();
				rcsmtQue.putToTail(data, data.length);
				return false;
			}

			logger.debug("rcs packet send success.");
			
			// Waits for the reply before returning, so each packet costs one full round trip.
			netHandler.receive();
			endTime = System.currentTimeMillis();
			
			logger.debug("rsc packet receive success.");
						

			int pduType = netHandler.getPduType();

			// Only an RCS response PDU fills the code, id and key. Any other type leaves iResCode
			// at 0 and both strings null, and the switch below then acts on 0.
			switch (pduType) {
				case PduConst.PT_RTA_RCS_RES:
					pRcsRes = netHandler.getPRcsRes();
					iResCode = pRcsRes.getMtResCode();
					
					strRsId = pRcsRes.getRsId();
					strClientMsgKey = pRcsRes.getClientMsgKey();							
					break;	
			}
			
			
			long queSize = rcsmtQue.getSize();
			logger.info("RCS SEND: SQ={}/{}/{}/QS={}/{}ms/{}byte"
					,strClientMsgKey,iResCode,strRsId,queSize,(endTime - startTime),data.length);
			
			try {
				// The callback sees every response code, including codes that lead to a requeue,
				// and its failure is only logged, so it does not change the outcome.
				if(callbackManager.getUseRcsCallback()) {
					rcsCallback.doAfterSend(strClientMsgKey, Integer.toString(iResCode));
				}
			}catch(Exception e) {
				logger.error("Exception occurred when processing RCS MT callback doAfterSend() {}/SQ={}",e,strClientMsgKey);
			}
			
			// true marks the packet as finished and counted by the caller: success, a usage-limit
			// rejection when cfExceedFail is on, and every unlisted code after processFail. Server
			// busy, or a usage-limit rejection with cfExceedFail off, puts the packet back and
			// blocks this thread for 30 seconds.
			switch (iResCode) {
				case PduConst.MT_RES_CODE_SUCCESS:
					ret = true;
					break;					
				case PduConst.MT_RES_CODE_SERVER_BUSY:					
					rcsmtQue.putToTail(data, data.length);					
					ThreadUtil.sleep(30000L);
					ret = false;
					break;
				case PduConst.MT_RES_CODE_USE_COUNT_EXCEED:										
					if (this.cfExceedFail) {
						this.processFail(data, pduType, Integer.toString(iResCode), strRsId);
						ret = true;
						break;
					} else {
						rcsmtQue.putToTail(data, data.length);					
						ThreadUtil.sleep(30000L);	
						ret = false;
						break;	
					}
				default:															
					processFail(data, pduType, Integer.toString(iResCode), strRsId);
					ret = true;
					break;
			}
						

		} catch (NetException e) {
			// Losing the connection marks it down. The packet is then put back with up to three
			// attempts, pausing 10 ms after each SysException.
			isConnectedMMG = false;
			netHandler.close();
			
			if (!RTA.isShutdown) {
				logger.error("NetException occurred when sending rcs packet.{}/SQ={}",e.getRootCause(),strClientMsgKey);
				logger.error("queue put again {}, fail buffer[{}]: {}","send_rcs",data.length, ByteUtil.byteToHex(data));								
			}				

			if (data != null) {
				int retry = 0;
				do {
					try {
						retry++;
						rcsmtQue.putToTail(data, data.length);											
						break;
					} catch (SysException e1) {
						if (retry >= 3){
							logger.error("Can't enque message while rcsQue.{}/SQ={}", e1.getRootCause(),strClientMsgKey);
						} else {
							logger.warn("message enque failed.");
							ThreadUtil.sleepWithInterrupt(10); 
						}
					}catch (Exception e1) {						
						logger.error("Can't enque message while rcsQue.{}/SQ={}",e1,strClientMsgKey);
					}
				}while(retry < 3);
			}

			ret = false;	
		} catch (IBException e) {
			// Other framework errors leave the connection open but requeue the packet the same
			// way.
			if (!RTA.isShutdown) {
				logger.error("IBException occurred when sending rcs packet.{}/SQ={}",e.getRootCause(),strClientMsgKey);
				logger.error("queue put again {}, fail buffer[{}]: {}","send_rcs",data.length, ByteUtil.byteToHex(data));				
			}	
			
			if (data != null) {
				int retry = 0;
				do {
					try {
						retry++;
						rcsmtQue.putToTail(data, data.length);											
						break;
					} catch (SysException e1) {
						if (retry >= 3){
							logger.error("Can't enque message while rcsQue.{}/SQ={}", e1.getRootCause(),strClientMsgKey);
						} else {
							logger.warn("message enque failed.");
							ThreadUtil.sleepWithInterrupt(10); 
						}
					}catch (Exception e1) {						
						logger.error("Can't enque message while rcsQue.{}/SQ={}",e1,strClientMsgKey);
					}
				}while(retry < 3);
			}
			
			ret = false;	

		} catch (Exception e) {
			// Any other exception is handled like the IBException case: the connection stays open
			// and the packet is requeued.
			if (!RTA.isShutdown) {
				logger.error("Exception occurred when sending rcs packet.{}/SQ={}",e,strClientMsgKey);
				logger.error("queue put again {}, fail buffer[{}]: {}","send_rcs",data.length, ByteUtil.byteToHex(data));									
			}				
			
			if (data != null) {
				int retry = 0;
				do {
					try {
						retry++;
						rcsmtQue.putToTail(data, data.length);											
						break;
					} catch (SysException e1) {
						if (retry >= 3){
							logger.error("Can't enque message while rcsQue.{}/SQ={}", e1.getRootCause(),strClientMsgKey);
						} else {
							logger.warn("message enque failed.");
							ThreadUtil.sleepWithInterrupt(10); 
						}
					}catch (Exception e1) {						
						logger.error("Can't enque message while rcsQue.{}/SQ={}",e1,strClientMsgKey);
					}
				}while(retry < 3);
			}

			ret = false;	

		}
		
		return ret;
	}
		
	/**
	 * 수신처 패킷 송신 실패 처리
	 * 
	 * @param data
	 * 			  송신 패킷의 메시지 본문[]
	 * @param pduType
	 * 			  PDU 타입
	 * 
	 * @return 처리 성공 하면 true, 실패시 false 리턴			  
	 * @throws IBException
	 */
	private boolean processFail(byte[] data, int pduType, String resCode, String strRsId) throws IBException {
		
		try {
		
			// Only the RCS response type leads to fail processing; any other type returns true
			// without action.
			switch (pduType) {
				case PduConst.PT_RTA_RCS_RES:
					pRcsReq = new IBPduRcsReq();
					// Two ints at offsets 1 and 5 form the header, and the body starts at offset
					// 9; for example, a 120-byte packet gives a 111-byte body.
					pRcsReq.setHeader(ByteUtil.getInt(data, 1),ByteUtil.getInt(data, 5));
					pRcsReq.setBodyBuf(data, 9, data.length - 9);
					
					try {
						// A decode failure is only logged, and failProcessor still receives the
						// request.
						pRcsReq.decodePacket();
					}catch(Exception e) {
						logger.error("Exception occurred during pRcsReq decodePacket : {}/SQ={}",e,pRcsReq.getClientMsgKey());
					}
					
					
					failProcessor.processFail(pRcsReq, resCode,strRsId);							
					break;					
				default:
					break;

			}
			
		}catch(PduException pe) {
			logger.error("PduException occurred when processing Failure. {}/SQ={}", pe.getRootCause(), pRcsReq.getClientMsgKey());
		}
		// Returns true in every case, including after a PduException.
		return true;
	}
}
