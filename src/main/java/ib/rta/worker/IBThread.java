/*
 * Provides the root worker thread that the other workers extend. init loads the rta.cf,
 * logback.xml and db.cf configuration instances, reads the settings shared by every worker,
 * obtains the fault delay queue and records the starting point for idle-time tracking. The auth id
 * may be stored Base64-encoded and AES-encrypted, in which case it is decoded here before
 * subclasses use it. The shown subclasses call super.init() before reading their own settings,
 * because rtaConf is only assigned here.
 */
package ib.rta.worker;

import ib.frame.collection.FaultDelayed;
import ib.frame.collection.IBDelayQueue;
import ib.frame.collection.factory.RtaDelayQueueFactory;
import ib.frame.conf.IBConfiguration;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.StringUtil;

import java.io.FileInputStream;
import java.util.Properties;

import org.bouncycastle.util.encoders.Base64;

public class IBThread extends Thread {

	protected IBConfiguration rtaConf = null;
	protected IBConfiguration dbConf  = null;
	protected IBConfiguration logbackConf = null;
	
	protected String cfAgentId;
	protected String cfAuthId;
	protected String cfGwCharset;
	protected int    cfRetryInterval = 0;
	
	protected boolean cfUseRcsVeryFast;
	protected boolean cfUseRcsFast;
	protected int     cfRcsVeryFastCnt;
	protected int     cfRcsFastCnt;
	protected int     cfRcsNormalCnt;
	
	protected String  threadName = null;
	/**
	 * Set from auth.encrypted; only the exact value "1" enables decryption, and anything else
	 * leaves the auth id as read.
	 */
	private   boolean authCipher = false;

	protected boolean cfUseLogData = false;
	protected boolean cfUseLogDataQue;
	protected boolean cfUseLogDataRpt;
	protected boolean cfUseLogDataFault;
	protected boolean cfUseLogDataDbRslt;
	protected int     cfLogDataInterval;
	protected int     cfLogDataHangup;
	protected long    lastWorkTime;

	protected long    lastHangupSendTime = 0;

	protected IBDelayQueue<FaultDelayed> faultQue = null;

	protected IBThread() {
		super();
	}
	
	protected IBThread(String name) {
		super(name);
	}
	
	/**
	 * Only this constructor records threadName; the others leave it null.
	 */
	protected IBThread(ThreadGroup tg, String name) {
		super(tg, name);
		this.threadName = name;
	}
	
	protected IBThread(Runnable target) {
		super(target);
	}

	protected void init() throws IBException {
		this.rtaConf = IBConfiguration.getInstance("rta.cf");
		this.logbackConf = IBConfiguration.getInstance("logback.xml");
		this.dbConf  = IBConfiguration.getInstance("db.cf"); 

		readRTACF();

		faultQue = RtaDelayQueueFactory.getInstance();

		// Starting point for the idle time that refreshLastWorkTime later moves forward.
		lastWorkTime = System.currentTimeMillis();
	}

	private void readRTACF() throws IBException {
		try {
			this.cfAgentId = this.rtaConf.get("ha.agent.id", " ");
			this.cfAuthId = StringUtil.nvl(this.rtaConf.get("auth.id"));

			String authEncrypted = this.rtaConf.get("auth.encrypted", "0");
			switch (authEncrypted) {
				case "1": this.authCipher = true; break;
				default: this.authCipher = false; break;
			}

			if (this.authCipher) {
				// key is padded with '0' to 32 bytes
				String sk = "SECRET_KEY_PLACEHOLDER";
				sk = StringUtil.fillChar(sk, 32, 0, '0');
				
				IBSymmAESCipher aesCipher = new IBSymmAESCipher();				
				aesCipher.init(false	, sk.getBytes());			

				// cfAuthId holds Base64 text of the cipher bytes, so it is decoded before
				// decryption.
				byte[] unbase64AuthId = Base64.decode(cfAuthId);

				try {
					byte[] byteAuthId = aesCipher.doFinal(unbase64AuthId, 0);
					// trim strips surrounding characters at or below space, which includes any
					// zero bytes around the decrypted text.
					cfAuthId = new String(byteAuthId).trim();
				}
				catch (SysException e) {
					// On a decryption failure the message is only printed, and cfAuthId keeps its
					// Base64 value.
					System.out.println("Exception occurred when encryping rta.cf, "+e.getMessage());
				}
			}
			cfGwCharset = StringUtil.nvl(this.rtaConf.get("gw.charset", "UTF-8"));
			// The setting is in seconds; the default 10 gives 10000 ms.
			this.cfRetryInterval = this.rtaConf.getInt("retry.interval", 10)*1000;
			
			Properties props = new Properties();
			// The path is relative to the working directory; a missing file throws, and the outer
			// catch wraps that as IBException.
			try (FileInputStream in = new FileInputStream("conf/rta.cf")) { props.load(in); }
			
			// Only the exact string "1" turns a priority on; any other value, including "true",
			// leaves it off.
			this.cfUseRcsVeryFast = this.rtaConf.get("priority.use.rcs.veryfast", "0").equals("1");
			this.cfUseRcsFast = this.rtaConf.get("priority.use.rcs.fast", "0").equals("1");

			this.cfRcsVeryFastCnt = this.rtaConf.getInt("priority.cnt.rcs.veryfast", 999999);
			this.cfRcsFastCnt     = this.rtaConf.getInt("priority.cnt.rcs.fast", 1);
			this.cfRcsNormalCnt   = this.rtaConf.getInt("priority.cnt.rcs.normal", 1);

		} catch (Exception e) {
			throw new IBException(e.getMessage(), e);
		}
	}

	/**
	 * Moves the idle-time reference forward from the value init first set, so getLastWorkTime
	 * reflects the latest call.
	 */
	protected void refreshLastWorkTime() {
		lastWorkTime = System.currentTimeMillis();
	}

	protected long getLastWorkTime() {
		return lastWorkTime;
	}
}
