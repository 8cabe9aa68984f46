/*
 * Registers a freshly generated public key of this agent with an authentication server and, when
 * the server accepts it, writes the matching private key under ./cert. init must run first: it
 * reads rta.cf (optionally decrypting the id and password), adds the crypto provider, builds the
 * network handler from the configured host and port, generates the key pair and collects the local
 * IP and MAC. requestKeyRegister then connects, fetches the server's public key, sends a
 * registration request built as a digital envelope, maps the server's result code and closes the
 * connection. The response PDUs held in fields carry data from one request step to the next.
 */
package ib.rta.main;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import ib.frame.conf.IBConfiguration;
import ib.frame.crypto.IBCipherWrapper;
import ib.frame.crypto.IBKeyPairGenerator;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.crypto.KeyUtil;
import ib.frame.crypto.ProviderUtil;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.util.ByteUtil;
import ib.frame.util.StringUtil;
import ib.pdu.rta.IBPduPublicKeyRegReq;
import ib.pdu.rta.IBPduPublicKeyRegRes;
import ib.pdu.rta.IBPduPublicKeyRes;
import ib.rta.net.IBNetAuthHandler;

import java.net.InetAddress;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyRegister {
    static final Logger logger = LoggerFactory.getLogger(KeyRegister.class);

	protected IBConfiguration rtaConf = null;
	/**
	 * Holds milliseconds; readRTACF multiplies the configured seconds by 1000, so the default of
	 * 10 becomes 10000.
	 */
	protected int cfRetryInterval = 0;
	private String cfAuthHost = null;
	private int cfAuthPort = 0;
	private String cfAuthId = null;
	private String cfAuthPwd = null;

	private IBNetAuthHandler netHandler = null;
	
	/**
	 * Session key taken from the cipher wrapper in requestPublicKeyRegReq; the same bytes are also
	 * handed to netHandler.
	 */
	private byte[] sk = null;
	/**
	 * Set by requestPublicKey and read by requestPublicKeyRegReq, so the two must run in that
	 * order or the second hits a null.
	 */
	private IBPduPublicKeyRes pPublicKeyRes = null;
	private IBPduPublicKeyRegReq pPublicKeyRegReq = null;
	private IBPduPublicKeyRegRes pPublicKeyRegRes = null;
	private IBKeyPairGenerator keyGenerator = null;
	/*--------------------------------------------------------
	 * System Info
	 --------------------------------------------------------*/
	private String auth_ip_addr = null;
	/**
	 * Both address fields stay null if getSystemInfo fails, and the registration request then
	 * omits them.
	 */
	private String auth_mac_addr = null;

	/**
	 * True only when auth.encrypted is exactly "1"; a missing key defaults to "0", which means
	 * plain text.
	 */
	private boolean authCipher = false;	//0:dis, 1:enable

	public KeyRegister() {
	}
	
	/**
	 * RTA 초기화
	 * @throws IBException
	 */
	public void init() throws IBException {
    	// RTA 환경설정
    	rtaConf = IBConfiguration.getInstance("rta.cf");
    	// Must precede the handler construction below, which needs cfAuthHost and cfAuthPort.
    	readRTACF();
    	
    	ProviderUtil.addProvider();
    	
    	// 인증서버와의 네트웍 연결 생성
    	netHandler = new IBNetAuthHandler(cfAuthHost, cfAuthPort);
    	
    	keyGenerator = new IBKeyPairGenerator();
    	// The key pair is made once per init and reused by requestKeyRegister, which saves its
    	// private half on success.
    	keyGenerator.generateKeyPair();
    	
    	getSystemInfo();
    	
    	logger.info("KeyRegister is initiated.");
	}
    
    /**
     * 로컬 호스트의 IPAddress 와 macAddress 를 가져온다.
     */
    private void getSystemInfo() {
    	try {
		    // Any failure here is only logged, so init still completes with null addresses.
		    InetAddress addr = InetAddress.getLocalHost();
		    auth_ip_addr = addr.getHostAddress();
			auth_mac_addr = NetworkInfo.getMacAddress();
    	} catch(Exception e) {
    		logger.error("Fail get systemInfo : ", e);
    	}
    }
    
	/**
	 * RTA 환경설정을 읽는다.
	 * @throws SysException 환경설정 파일이 존재하지 않는 경우 또는 환경설정 값이 올바르지 않은 경우 발생 
	 */
	private void readRTACF() throws IBException {
		try {
			cfRetryInterval = rtaConf.getInt("retry.interval" ,10) * 1000;
			// Any exception in this block, including one raised while reading a value, is
			// rewrapped at the end as a SysException carrying the same message.
			cfAuthHost = rtaConf.get("auth.host").trim();
			cfAuthPort = rtaConf.getInt("auth.port");
			cfAuthId = rtaConf.get("auth.id").trim();
			cfAuthPwd = rtaConf.get("auth.password").trim();
			authCipher = rtaConf.get("auth.encrypted","0").equals("1") ? true : false;
			
			// encrypted
			if(authCipher){
				String sk = "CHANGE_ME";
				sk = StringUtil.fillChar(sk, 32, 0, '0');
				
				IBSymmAESCipher aesCipher = new IBSymmAESCipher();
				aesCipher.init(false, sk.getBytes());
	
				// When encryption is on, the configured id and password are Base64-decoded and run
				// through the AES cipher, and the trimmed results replace the configured values.
				byte[] unbase64AuthId = Base64.decode(cfAuthId);
				byte[] unbase64AuthPwd = Base64.decode(cfAuthPwd);
				
				// A SysException here is only printed; if the id step fails both values keep their
				// encoded text, and if only the password step fails the id is already replaced.
				try{
					byte[] byteAuthId = aesCipher.doFinal(unbase64AuthId, 0);
					cfAuthId = new String(byteAuthId).trim();
					
					byte[] byteAuthPwd = aesCipher.doFinal(unbase64AuthPwd, 0);
					cfAuthPwd = new String(byteAuthPwd).trim();
				}catch(SysException e){
					System.out.println("Exception occurred when encryping rta.cf, "+e.getMessage());
				}
			}
		} catch(Exception e) {
			throw new SysException(e.getMessage(), e);
		}
	}
	
	/**
	 * RTA를 종료 한다.
	 */
	public void shutdown() {
		// The null check lets shutdown be called before init has built the handler.
		if(netHandler != null) netHandler.close();
	}
	
	/**
	 * Returns true or throws; the server's answer is kept in pPublicKeyRes for the registration
	 * step.
	 */
	private boolean requestPublicKey() throws IBException{
		netHandler.requestPublicKey();
		logger.info("public key request ok.");
		
		pPublicKeyRes = netHandler.receivePublicKey();
		logger.info("public key response ok.");
		return true;
	}
	
	private boolean requestPublicKeyRegReq() throws IBException{
		byte[] aoPubKey = 	pPublicKeyRes.getPublicKey().getValue();
		int randomValue = 	pPublicKeyRes.getRandomValue();
		int serverTime =  	pPublicKeyRes.getServerTime();
		
		logger.debug("received random value: {}", randomValue);
		logger.debug("received server time: {}", serverTime);
		if(logger.isTraceEnabled()) logger.trace("received public key  : {}", ByteUtil.byteToHex(aoPubKey));
		
		// 서버에서 전달된 공개키, randomValue 등을 digital envelope 생성에 이용하기 위해 전달한다.
		// 1 개인키와 서버의 공개키를 이용하여 SK 를 만든다.
		// 2 SK 와 서버의 공개키로 SK 를 암호화한다.
		// 3 개인키로 CI_RV_ST 로 서명한다.
		String strCI_RV_ST = new StringBuilder(cfAuthId).append("_").append(Integer.toString(randomValue))
                            .append("_").append(Integer.toString(serverTime)).toString();
		logger.debug("plain CI_RV_ST: {}", strCI_RV_ST);
		
		IBCipherWrapper cipherWrapper = new IBCipherWrapper();
		if(logger.isDebugEnabled()) logger.debug("private key[{}]", keyGenerator.getPrivate().length);
		cipherWrapper.init(keyGenerator.getPrivate(), aoPubKey);
		cipherWrapper.makeDigitalEnv(strCI_RV_ST.getBytes());
		
		sk = cipherWrapper.getSK();
		// The handler receives the plain session key before the request is sent, so it holds the
		// same key the request PDU is built with.
		netHandler.setSK(sk);
		if(logger.isDebugEnabled()) logger.debug("plain sk[{}]", sk.length);

		byte[] encSK = cipherWrapper.getEncSK();
		byte[] signedCI_RV_ST = cipherWrapper.getSignedCI_RV_ST();

		// The PDU is constructed with the plain key while the encrypted copy goes into the
		// symmetric key field.
		pPublicKeyRegReq = new IBPduPublicKeyRegReq(sk);
		pPublicKeyRegReq.setSymmetricalKey(encSK);
		pPublicKeyRegReq.setClientId(cfAuthId);
		pPublicKeyRegReq.setClientPwd(StringUtil.addNull(cfAuthPwd));
		pPublicKeyRegReq.setCI_RV_ST(signedCI_RV_ST);
		pPublicKeyRegReq.setPublicKey(keyGenerator.getPublic());
		// Address fields are set only when getSystemInfo obtained them.
		if(auth_ip_addr!=null)   pPublicKeyRegReq.setIpAddress(auth_ip_addr);   
		if(auth_mac_addr!=null) pPublicKeyRegReq.setMacAddress(auth_mac_addr);

		netHandler.sendPublicKeyReg(pPublicKeyRegReq);
		logger.debug("public_key_reg_req send ok.");
		
		pPublicKeyRegRes = netHandler.receivePublicKeyReg();
		// A null response is reported as a decode error and ends registration through the
		// PduException handler.
		if(pPublicKeyRegRes == null) {
			throw new PduException("Pdu Decode Error");
		} else {
			logger.debug("public_key_reg_res receive ok.");
		}

		return true;
	}
			
	/**
	 * RTA 와 인증서버가 접속한다.
	 * RTA 의 공개키를 인증서버에 등록한다.
	 */
	public boolean requestKeyRegister() {
		// Stays false unless the server answers 1000.
		boolean ret = false;
		
		try {  
			// Each call opens its own connection; the finally block closes it whatever the
			// outcome.
			netHandler.connect();
			logger.debug("authentication server connect success.");
			
			// 1. RTA 자체키쌍 생성 (init 에서 수행)
			
			// 2. 인증서버 공개키요청메시지 전송 및 응답수신 
			requestPublicKey();
			
			// 3. RTA 공개키(envelope) 등록요청 전송 및 응답수신
			requestPublicKeyRegReq();
			
	        // 4. 등록　완료된　rta 개인키를 ./cert 디렉토리에 파일형태로 저장
			int authResCode = pPublicKeyRegRes.getAuthResCode();
			// Only 1000 saves the key and returns true; 1001 is logged without an exception, while
			// 1002 to 1005 and unknown codes throw a SysException that the handlers below catch
			// and log, so every non-1000 path returns false.
			if(authResCode == 1000) {
				// The path is relative to the working directory, e.g. id "rta01" writes
				// ./cert/rta01_pri.der.
				KeyUtil.saveBuf("./cert/"+cfAuthId+"_pri.der", keyGenerator.getPrivate());
				logger.info("authentication success. code: {}", authResCode);
				ret = true;
			} else if(authResCode == 1001) {
				logger.error("authentication fail, id does not exist.");
			} else if(authResCode == 1002) {
				throw new SysException("authentication fail.");
			} else if(authResCode == 1003) {
				throw new SysException("authentication server internal fail.");
			} else if(authResCode == 1004) {
				throw new SysException("Password do not match.");
			} else if(authResCode == 1005) {
				throw new SysException("The key is already registered.");
			} else {
				throw new SysException("authentication fail. code: " + authResCode);
			}
		} catch(NetException ne) {
			// Failures are logged rather than rethrown, so callers learn the outcome only through
			// the returned boolean.
			logger.error("NetException {}", ne);
		} catch(PduException pe) {
			logger.error("PduException {}", pe);
		} catch(SysException se) {
			logger.error("SysException {}", se);
		} catch(IBException e) {
			logger.error("IBException {}", e);
		} finally {
			netHandler.close();
		}
		
		return ret;
	}
	

	/**
	 * Loads conf/logback.xml, then runs init and one registration attempt; the boolean result is
	 * not checked, so the exit status does not reflect it.
	 */
	public static void main(String args[])
	{	
		// logback.xml을 설정파일로 읽기 위함
	    LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
	    try {
	        JoranConfigurator configurator = new JoranConfigurator();
	        configurator.setContext(context);
	        // Resetting clears the default logging setup before the file is applied; a
	        // configuration error is printed and startup continues.
	        context.reset();
	        configurator.doConfigure("conf/logback.xml");
	    } catch (JoranException je) {
	    	je.printStackTrace();
	    }
	    
	    // 시작
	    KeyRegister register = new KeyRegister();
	    try {
			register.init();
		
		    register.requestKeyRegister();
		    
		} catch(IBException e) {
			e.printStackTrace();
		}
	}
}
