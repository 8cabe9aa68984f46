/*
 * Sets up sender threads that talk to a remote host given by an IP and port. init first lets the
 * parent load the shared configuration and auth id. It then reads sender retry, ping and
 * working-hour settings, loads a DER key file named after the auth id, and fetches the shared
 * fault delay queue and the callback objects. The two hidePersonalInfo methods blank or mask text
 * according to a hide level of 0, 1 or 2 read from log.use.personalinfo.hide.
 */
package ib.rta.worker;

import ib.frame.collection.FaultDelayed;
import ib.frame.collection.IBDelayQueue;
import ib.frame.collection.factory.RtaDelayQueueFactory;
import ib.frame.crypto.KeyUtil;
import ib.frame.exception.IBException;
import ib.frame.util.StringUtil;
import ib.rta.callback.IBCallbackManager;
import ib.rta.callback.IBRCSCallback;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IBNetThread extends IBThread {
	protected String rsIP = "127.0.0.1";
	protected int	 rsPort = 3000;
	protected boolean  isConnectedMMG = false;
	protected int      cfMmgpMaxRetryCnt = 0;
	protected int      rsCurRetryCount = 0;
	protected int      cfPingInterval = 0;
	protected int      cfQuePollInterval = 0;
	/**
	 * Redeclares the parent's field of the same name, so the parent's init fills its own copy and
	 * this class's init assigns this one separately.
	 */
	protected IBDelayQueue<FaultDelayed> faultQue = null;
	protected boolean  isWorkingTime = false;
	protected String   cfWorkingStartTime = null;
	protected String   cfWorkingEndTime = null;
	protected IBCallbackManager callbackManager = null;
	protected IBRCSCallback rcsCallback = null;
	protected String      cfAuthKeyFileName = "";
	protected byte[]      cfAuthKeyBuffer = null;
	
	protected String	cfUseHidePersonalInfo = "0";		
	
	public IBNetThread() {
		super();
	}

	public IBNetThread(ThreadGroup tg, String name) {
		super(tg, name);
	}
	
	protected void init() throws IBException {
		super.init();

		readRTACF();		

		faultQue = RtaDelayQueueFactory.getInstance();
		callbackManager = IBCallbackManager.getInstance();
		rcsCallback = callbackManager.getRcsCallbackInstance();
	}

	/**
	 * Same steps as init(), plus parsing ipPort as host:port, e.g. "somehost:3000" gives rsIP
	 * "somehost" and rsPort 3000. Input that does not split into exactly two parts throws
	 * IBException, and a non-numeric port throws NumberFormatException from parseInt.
	 */
	protected void init(String ipPort) throws IBException {
		super.init();
		
		readRTACF();

		String[] divIpPort = StringUtil.split(ipPort, ":", true);
		if (divIpPort.length != 2) {
			throw new IBException("ip, port failure "+ipPort);
		}
		rsIP = divIpPort[0];
		rsPort = Integer.parseInt(divIpPort[1]);

		faultQue = RtaDelayQueueFactory.getInstance();
		callbackManager = IBCallbackManager.getInstance();
		rcsCallback = callbackManager.getRcsCallbackInstance();
	}
	
	public void setHostIp(String hostIp) {
		this.rsIP = hostIp;
	}
	public String getHostIp() {
		return this.rsIP;
	}
	public void setHostPort(int hostPort) {
		this.rsPort = hostPort;
	}
	public int getHostPort() {
		return this.rsPort;
	}
	public String getIpPort() {
		return this.rsIP+":"+Integer.toString(this.rsPort);
	}
	
	private void readRTACF() throws IBException {
		try {
			this.cfMmgpMaxRetryCnt = this.rtaConf.getInt("retry.mmgp.maxcount", 2880);
			// The setting is in seconds; the default 60 becomes 60000 ms.
			this.cfPingInterval = this.rtaConf.getInt("ping.interval", 60)*1000;
			this.cfWorkingStartTime = this.rtaConf.get("runtime.sender.start", "00:00").trim();
			this.cfWorkingEndTime = this.rtaConf.get("runtime.sender.end", "24:00").trim();
			this.cfQuePollInterval = (int)(this.rtaConf.getFloat("que.pollinginterval", 2)*1000);
			
			// The path depends on cfAuthId, which the parent's readRTACF sets (decrypted when
			// auth.encrypted is "1"), so super.init() has to run first.
			this.cfAuthKeyFileName = "./cert/" + cfAuthId + "_pri.der";
			this.cfAuthKeyBuffer = KeyUtil.loadKeyFromDer(this.cfAuthKeyFileName);

			
			// Any value other than 0, 1 or 2 leaves the default "0", at which both hide methods
			// return their input unchanged.
			switch(this.rtaConf.getInt("log.use.personalinfo.hide")){
				case 0:
					this.cfUseHidePersonalInfo = "0";
					break;
				case 1:
					this.cfUseHidePersonalInfo = "1";
					break;
				case 2:
					this.cfUseHidePersonalInfo = "2";
					break;
				default:
					break;
			}
		} catch (Exception e) {
			throw new IBException(e.getMessage(), e);
		}
	}

	/**
	 * Returns an empty string at level 1 or 2, otherwise the input as given.
	 */
	public String hidePersonalInfo_c(String ss){

		if ((this.cfUseHidePersonalInfo == "1")||(this.cfUseHidePersonalInfo == "2"))
			ss = "";

		return ss;
	}
	public String hidePersonalInfo_r(String ss){

		// Level 2 keeps the text but masks the middle digit group of a matched phone number; null
		// or empty input returns "".
		if (this.cfUseHidePersonalInfo == "2") {
			String phoneNum ="";
			if (ss == null || "".equals(ss)) return "";
			// masks the middle digit group of a phone number
			String regex = "(0[013456789]{2,3}?|[2])(-?|//?)(\\d{3,4})(-?|//?)\\d{4}$";
			Pattern p = Pattern.compile(regex);
			Matcher matcher  = p.matcher(ss);
			if(matcher.find()){
				// For "010-1234-5678", group 3 is "1234", giving "010-****-5678"; replace swaps
				// every occurrence of that group's text in ss, not only the matched one.
				phoneNum = matcher.group(3);
				char[] c = new char[phoneNum.length()];
				Arrays.fill(c, '*');
				ss = ss.replace(phoneNum, String.valueOf(c));
			}
			return ss;
		}
		else if (this.cfUseHidePersonalInfo == "1")
			ss = "";

			return ss;
	}
}
