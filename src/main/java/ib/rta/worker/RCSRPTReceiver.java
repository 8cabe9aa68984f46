/*
 * Keeps one gateway connection open, authenticates on it, then receives delivery reports (RCS
 * reports and SMT/MMT failover reports). Each report's raw buffer is appended to a per-DB queue,
 * chosen from the report's tag, and the report is then acknowledged. init must run before run: it
 * parses the address, builds the network handler and fills the queue list. connectMMG runs the
 * handshake in a fixed order: public key request, then authority request, then result check. run's
 * receive loop, sendPing and receiveReport share isConnectedMMG, lastPing and netHandler, and all
 * three follow the global RTA.isShutdown and RTA.doWork flags.
 */
package ib.rta.worker;

import ib.frame.collection.IBQue;
import ib.frame.collection.factory.RtaQueFactory;
import ib.frame.conf.IBConfiguration;
import ib.frame.crypto.IBCipherWrapper;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.util.ByteUtil;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;
import ib.pdu.rta.IBPdu;
import ib.pdu.rta.IBPduAuthClientReq;
import ib.pdu.rta.IBPduAuthClientRes;
import ib.pdu.rta.IBPduMtReportReq;
import ib.pdu.rta.IBPduMtReportRes;
import ib.pdu.rta.IBPduPublicKeyRes;
import ib.pdu.rta.IBPduRcsReportReq;
import ib.pdu.rta.IBPduRcsReportRes;
import ib.pdu.rta.IBPduSesChkRes;
import ib.pdu.rta.PduConst;
import ib.rta.constant.RtaConst;
import ib.rta.controller.RtaController;
import ib.rta.db.EmmaTag;
import ib.rta.main.RTA;
import ib.rta.net.IBNetRecvHandler;

import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RCSRPTReceiver extends IBNetThread
{
	static final Logger logger = LoggerFactory.getLogger(RCSRPTReceiver.class);

	/**
	 * Position i holds the report queue for DB index i, so an index taken from a report's tag
	 * selects its queue directly; init fills it with cfDbCount entries.
	 */
	private ArrayList<IBQue>		reportQueList	= new ArrayList<IBQue>();
	/**
	 * Read from "db.count" in db.cf and defaults to 1, in which case every report must resolve to
	 * index 0.
	 */
	private int                     cfDbCount		= 0;

	/**
	 * Handshake state handed between steps: requestPublicKey stores the key response,
	 * requestAuthority reads it, and checkResult reads the auth response the handler kept.
	 */
	private IBPduPublicKeyRes		pPublicKeyRes	= null;
	private IBPduAuthClientReq		pAuthClientReq	= null;
	private IBPduAuthClientRes		pAuthClientRes	= null;

	private IBNetRecvHandler        netHandler      = null;

	/**
	 * Session key made during requestAuthority and installed on the handler as its crypto info.
	 */
	private byte                    sk[]            = null;

	/**
	 * Time of the last traffic with the gateway; a ping goes out only once currPing minus this
	 * reaches cfPingInterval.
	 */
	private long                    lastPing        = 0;
	private long                    currPing        = 0;

	IBQue ebReportQue = null;

	public RCSRPTReceiver()
	{
	}

	public RCSRPTReceiver(ThreadGroup tg, String name)
	{
		super(tg, name);
	}

	/**
	 * A malformed address, such as one with no colon (div[1] missing) or a non-numeric port, lands
	 * in the generic catch and is rethrown as NetException, so callers see one failure type.
	 */
	public void init(String ipPort) throws IBException
	{
		super.init();

		IBConfiguration dbConf = IBConfiguration.getInstance("db.cf");
		cfDbCount = dbConf.getInt("db.count", 1);

		try
		{
			String[] div;
			div = StringUtil.split(ipPort, ":", true);
			rsIP = div[0];
			rsPort = Integer.parseInt(div[1]);

			netHandler = new IBNetRecvHandler(rsIP, rsPort);
		} catch (IOException e) {
			throw new NetException(threadName + " ip, port fail ip[" + this.rsIP + "], port[" + this.rsPort + "] ");
		} catch (Exception e) {
			throw new NetException(threadName + " ip, port fail ip[" + this.rsIP + "], port[" + this.rsPort + "] ");
		}

		// With db.count 2 this asks the factory for queues 0 and 1, in that order, so list
		// positions match DB indexes.
		for ( int i = 0; i < cfDbCount; i++ )
		{
			IBQue reportQue = RtaQueFactory.getRcsRptQueInstance(i);
			reportQueList.add(reportQue);
		}
	}

	/**
	 * Blocks until the public key response arrives and always returns true; any failure reaches
	 * connectMMG as an exception, where it counts as a failed attempt.
	 */
	private boolean requestPublicKey() throws IBException
	{
		netHandler.requestPublicKey();
		logger.debug("public key request ok.");

		pPublicKeyRes = netHandler.receivePublicKey();
		logger.debug("public key response ok.");

		return true;
	}

	/**
	 * Uses the server's public key, random value and server time from requestPublicKey, so it must
	 * run after it and before checkResult.
	 */
	private boolean requestAuthority() throws IBException
	{
		String strCI_RV_ST;
		byte[] signedCI_RV_ST;
		byte[] encSK;
		byte[] aoPubKey;
		IBCipherWrapper cipherWrapper;

		aoPubKey = pPublicKeyRes.getPublicKey().getValue();
		int randomValue = pPublicKeyRes.getRandomValue();
		int serverTime = pPublicKeyRes.getServerTime();
		logger.debug("received random value: {}", randomValue);
		logger.debug("received server time : {}", serverTime);
		logger.trace("received public key  : {}", ByteUtil.byteToHex(aoPubKey));

		// Builds authId_random_time; for id "abc", random 1234 and time 5678 the plain text is
		// "abc_1234_5678", which the wrapper then signs.
		strCI_RV_ST = cfAuthId + "_" + Integer.toString(randomValue) + "_" + Integer.toString(serverTime);
		logger.debug("plain CI_RV_ST: {}", strCI_RV_ST);

		cipherWrapper = new IBCipherWrapper();
		// Combines the client key buffer with the server public key to produce the session key,
		// its encrypted form and the signed challenge, all read below.
		cipherWrapper.init(cfAuthKeyBuffer, aoPubKey, RtaController.auCryptoKeySize);
		cipherWrapper.makeDigitalEnv(strCI_RV_ST.getBytes());

		// save session key
		sk = cipherWrapper.getSK();
		// The session key and crypto method are set on the handler before the auth request is
		// built and sent.
		netHandler.setCryptoInfo(sk, RtaController.auCryptoMethod, "NoPadding");
		logger.debug("plain sk[{}]", sk.length);

		encSK = cipherWrapper.getEncSK();
		signedCI_RV_ST = cipherWrapper.getSignedCI_RV_ST();

		pAuthClientReq = new IBPduAuthClientReq(sk);
		pAuthClientReq.setSymmetricalKey(encSK);
		pAuthClientReq.setClientId(cfAuthId);
		pAuthClientReq.setCI_RV_ST(signedCI_RV_ST);
		pAuthClientReq.setCryptoMethod((short) RtaController.auCryptoMethod);
		pAuthClientReq.setCryptoKeySize((short) RtaController.auCryptoKeySize);
		pAuthClientReq.setSessionType(PduConst.SESSION_TYPE_MTR);
		pAuthClientReq.setPduVersion("1.60");
		pAuthClientReq.setEmmaVersion("Version 1.0.4");
		pAuthClientReq.setSessionCharset(cfGwCharset);

		netHandler.setPAuthClientReq(pAuthClientReq);
		netHandler.sendAuth();
		logger.debug("auth_client_req send ok.");

		// Stores the response inside the handler; checkResult reads it from there rather than from
		// a return value.
		netHandler.receiveAuth();
		logger.debug("auth_client_res receive ok.");

		return true;
	}

	/**
	 * Returns true only for AUTH_RES_CODE_SUCCESS; every other code, known or not, throws
	 * SysException, which connectMMG counts as one failed attempt.
	 */
	private boolean checkResult() throws IBException
	{
		boolean ret = false;
		int iResCode = -1;

		pAuthClientRes = netHandler.getPAuthClientRes();
		iResCode = pAuthClientRes.getAuthClientRes();

		switch (iResCode)
		{
			case PduConst.AUTH_RES_CODE_SUCCESS:
			{
				logger.info("IB G/W server[{}][{}] connection is established, code: {}", new Object[]{ rsIP, rsPort, iResCode });
				ret = true;
				break;
			}
			case PduConst.AUTH_RES_CODE_NOID:
			{
				throw new SysException("IB G/W server[" + rsIP + "][" + rsPort + "] connection is fail[no id], code: " + iResCode);
			}
			case PduConst.AUTH_RES_CODE_AUTH_FAIL:
			{
				throw new SysException("IB G/W server[" + rsIP + "][" + rsPort + "] connection is fail[auth fail], code: " + iResCode);
			}
			case PduConst.AUTH_RES_CODE_SERVER_FAIL:
			{
				throw new SysException("IB G/W server[" + rsIP + "][" + rsPort + "] connection is fail[server fail], code: " + iResCode);
			}
			default :
			{
				throw new SysException("IB G/W server[" + rsIP + "][" + rsPort + "] connection is fail[etc fail], code: " + iResCode);
			}
		}

		return ret;
	}

	/**
	 * Tries up to cfMmgpMaxRetryCnt times. Each failed attempt increments rsCurRetryCount, sleeps
	 * cfRetryInterval and closes the handler. Success resets the counter to 0, so later reconnects
	 * get the full budget again. When every attempt fails it sets RTA.isShutdown, and this receive
	 * loop and any other code reading the flag stop.
	 */
	public boolean connectMMG()
	{
		boolean ret = false;
		while ( rsCurRetryCount < cfMmgpMaxRetryCnt )
		{
			logger.info("IB G/W server connect try count current[{}], max[{}]", (rsCurRetryCount + 1), cfMmgpMaxRetryCnt);
			try
			{
				// Checked inside the try, so returning here still runs the finally block, which
				// closes the handler because ret is false.
				if ( RTA.isShutdown ) return false;

				// The socket is opened only when not already connected; the finally block clears
				// the flag after a failed handshake, so the next attempt opens a fresh socket.
				if ( !isConnectedMMG )
				{
					isConnectedMMG = netHandler.connect(RtaConst.SOCKET_READ_TIMEOUT);
				}

				logger.debug("IB G/W server connect success.");
				requestPublicKey();
				requestAuthority();
				if ( ret = checkResult() )
				{
					rsCurRetryCount = 0;
					break;
				}
				else
				{
					rsCurRetryCount++;
				}
			} catch (NetException e) {
				rsCurRetryCount++;
				ret = false;
				logger.error("NetException occurred when processing connect IB G/W", e.getRootCause());
				ThreadUtil.sleep(cfRetryInterval);
			} catch (PduException e) {
				rsCurRetryCount++;
				ret = false;
				logger.error("PduException occurred when processing connect IB G/W", e.getRootCause());
				ThreadUtil.sleep(cfRetryInterval);
			} catch (SysException e) {
				rsCurRetryCount++;
				ret = false;
				logger.error("SysException occurred when processing connect IB G/W", e.getRootCause());
				ThreadUtil.sleep(cfRetryInterval);
			} catch (IBException e) {
				rsCurRetryCount++;
				ret = false;
				logger.error("IBException occurred when processing connect IB G/W", e.getRootCause());
				ThreadUtil.sleep(cfRetryInterval);
			} finally {
				// Also runs on the successful break, but then ret is true and the authenticated
				// connection is left open for run.
				if ( !ret )
				{
					isConnectedMMG = false;
					netHandler.close();
				}
			}
		} // end of while

		if ( !ret )
		{
			logger.error("connect to the IB G/W server fails, The Rta will be terminated immediately.");
			RTA.isShutdown = true;
		}

		return ret;
	}

	public void shutdown()
	{
		if ( this.netHandler != null )
		{
			this.netHandler.close();
		}

		logger.info("shutdown is ok.");
	}

	/**
	 * Outer loop: shutdown check, standby sleep while doWork is false, and reconnect. Inner loop:
	 * receive while connected. A failed connectMMG ends the thread, because connectMMG has already
	 * flagged shutdown.
	 */
	public void run()
	{
		int iCnt = 0;

		logger.debug("running normally...");

		while ( !isInterrupted() )
		{
			refreshLastWorkTime();
			if ( RTA.isShutdown )
			{
				logger.info("shutdown now...");
				break;
			}

			if ( !RTA.doWork )
			{
				logger.debug("HA not doWorking...");
				ThreadUtil.sleep(cfRetryInterval);
				continue;
			}

			if ( !isConnectedMMG )
			{
				if ( !connectMMG() )
				{
					logger.info("disconnected NET...");
					break;
				}
			}

			// Resets the ping timer right after entering the receive phase, so the first ping
			// waits a full interval.
			lastPing = System.currentTimeMillis();
			while ( isConnectedMMG && RTA.doWork )
			{
				refreshLastWorkTime();
				if ( RTA.isShutdown )
				{
					logger.info("shutdown now...");
					break;
				}

				// A positive count loops straight back to receive. A negative count leaves the
				// inner loop. After a NetException the flag is cleared, so the outer loop
				// reconnects; after any other error the connection stays flagged and receiving
				// resumes at once.
				iCnt = receiveReport();
				if ( iCnt < 0 )
				{
					// 수신 중 오류가 났을 때
					break;
				}
				else if ( iCnt == 0 )
				{
					// 한 건도 가져오지 않았을 때
					if ( !sendPing() )
					{
						// Clearing the flag ends the inner loop at its next check, and the outer
						// loop then runs the full handshake again.
						isConnectedMMG = false;
						netHandler.close();
					}
				}
			}
		}
	}

	/**
	 * Returns true without network traffic while the interval has not elapsed. When due, the reply
	 * may be a report instead of a session-check response; such a report is queued and
	 * acknowledged as if receiveReport had read it. Any exception returns false, and run then
	 * drops the connection.
	 */
	private boolean sendPing()
	{
		boolean ret;
		IBPdu ibPdu = null;

		try
		{
			currPing = System.currentTimeMillis();
			if ( currPing - lastPing >= cfPingInterval )
			{
				ibPdu = netHandler.iping();
				if ( ibPdu instanceof IBPduSesChkRes )
				{
					logger.debug("IB G/W ping alived...");
				}
				else if ( ibPdu instanceof IBPduRcsReportReq )
				{
					IBPduRcsReportReq pRcsReportReq = (IBPduRcsReportReq) ibPdu;
					if ( pRcsReportReq != null )
					{
						SaveToRtaReportQue(pRcsReportReq);
					}
				}
				else if ( ibPdu instanceof IBPduMtReportReq )
				{
					IBPduMtReportReq pMtReportReq = (IBPduMtReportReq) ibPdu;
					if ( pMtReportReq != null )
					{
						SaveToRtaReportQue(pMtReportReq);
					}
				}
		
				ret = true;
				// Updated only after a ping that did not throw, so a failed ping leaves the timer
				// as it was.
				lastPing = System.currentTimeMillis();
			}
			else
			{
				ret = true;
			}
		} catch (NetException e) {
			if ( !RTA.isShutdown )
			{
				logger.error("NetException occurred when processing ping", e.getRootCause());
			}
			ret = false;
		} catch (SysException e) {
			if ( !RTA.isShutdown )
			{
				logger.error("SysException occurred when processing ping", e.getRootCause());
			}
			ret = false;
		} catch (Exception e) {
			if ( !RTA.isShutdown )
			{
				logger.error("Exception occurred when processing ping", e);
			}
			ret = false;
		}

		return ret;
	}

	/**
	 * Returns 0 when no PDU arrived or the PDU is neither report type, 1 when a report was queued
	 * and acknowledged, and -1 on any exception. A 0 makes run try a ping.
	 */
	private int receiveReport()
	{
		int iCnt = 0;
		IBPdu ibPdu;
		IBPduRcsReportReq pRcsReportReq = null;
		IBPduMtReportReq pMtReportReq = null;
		String strClientMsgKey = "";

		try
		{
			ibPdu = netHandler.receivePdu();
			logger.debug("report receive result: {}", ibPdu);
			if ( ibPdu == null ) return 0;   // 가져올수 없는 상황일 경우

			if ( ibPdu instanceof IBPduRcsReportReq )
			{
				pRcsReportReq = (IBPduRcsReportReq) ibPdu;
				// Read before saving so that error logs below can name the message key of the
				// report that failed.
				strClientMsgKey = pRcsReportReq.getClientMsgKey().getString(true);
				iCnt = SaveToRtaReportQue(pRcsReportReq);
			}
			else if ( ibPdu instanceof IBPduMtReportReq )
			{
				pMtReportReq = (IBPduMtReportReq) ibPdu;
				strClientMsgKey = pMtReportReq.getClientMsgKey().getString(true);
				iCnt = SaveToRtaReportQue(pMtReportReq);
			}

			// Any PDU received, even an unrecognised one, counts as traffic and postpones the next
			// ping.
			lastPing = System.currentTimeMillis();
		} catch (NetException e) {
			if ( !RTA.isShutdown )
			{
				logger.error("NetException occurred when receiving RCS report packet {}/SQ={}", e.getRootCause(), strClientMsgKey);
			}
			// Only a network failure drops the connection here; other failures keep it open and
			// return -1.
			isConnectedMMG = false;
			netHandler.close();
			iCnt = -1;
		} catch (SysException e) {
			if ( !RTA.isShutdown )
			{
				logger.error("SysException occurred when receiving RCS report packet {}/SQ={}", e.getRootCause(), strClientMsgKey);
			}
			iCnt = -1;
		} catch (Exception e) {
			if ( !RTA.isShutdown )
			{
				logger.error("Exception occurred when receiving RCS report packet {}/SQ={}", e, strClientMsgKey);
			}
			iCnt = -1;
			if ( pRcsReportReq != null )
			{
				pRcsReportReq.printError();
			}
			if ( pMtReportReq != null )
			{
				pMtReportReq.printError();
			}
		}

		return iCnt;
	}

	/**
	 * Accepts only REPORT_TYPE_RCS. The report goes to the queue for the DB index in its tag, or
	 * index 0 without a tag. The type, buffer and index checks all run before anything is queued,
	 * so a rejected report is neither queued nor acknowledged.
	 */
	private int SaveToRtaReportQue(IBPduRcsReportReq pRcsReportReq) throws NetException, SysException, IBException
	{
		int iCnt = 0;
		int reportType = -1;
		String logHead = "";
		String strClientMsgKey = "";
		String strRsId = "";
		int dbIndex = -1;

		byte[] recvBuf = pRcsReportReq.getSendBuf();

		reportType = pRcsReportReq.getReportType();
		strClientMsgKey = StringUtil.addNull(pRcsReportReq.getClientMsgKey().getString(true));
		strRsId = pRcsReportReq.getRsId();

		if ( pRcsReportReq.getEmmaTag() != null )
		{
			dbIndex = extractDbIndex(pRcsReportReq, pRcsReportReq.getEmmaTag().getString(true));
		}
		else
		{
			dbIndex = 0;
		}

		switch (reportType)
		{
			case PduConst.REPORT_TYPE_RCS:
			{
				logHead = "RCS";
				break;
			}
			default :
			{
				throw new PduException(threadName + " invalid report type: " + reportType);
			}
		}
		if ( recvBuf == null || recvBuf.length <= 0 )
		{
			throw new PduException(threadName + " Pdu is null!!!");
		}

		logger.debug("dbIndex: {}", dbIndex);

		// With db.count 2, a tag yielding index 2 or -1 fails here with SysException, so the
		// report is dropped without an ack.
		if ( dbIndex < 0 || dbIndex >= reportQueList.size() || reportQueList.get(dbIndex) == null )
		{
			throw new SysException("Invalid DB Index: " + dbIndex);
		}
		IBQue rptQue = reportQueList.get(dbIndex);

		try
		{
			// The ack is sent only after this put succeeds, so a report the gateway considers
			// delivered has already been queued.
			rptQue.putToTail(recvBuf, recvBuf.length);
		} catch (Exception e) {
			throw new SysException(e);
		}

		// The recipient number goes through hidePersonalInfo_r before logging. FO_SENT is empty
		// unless a failover time above 0 exists, and the final field is the DB index used.
		logger.info("{} RSLT: SQ={}/RO={}/RC={}/RN={}/CARR={}/DATE_RSLT={}/FO_SENT={}/RSID={}/ETAG={}/BTAG={}/{}",
				new Object[] {
						logHead,
						pRcsReportReq.getClientMsgKey().getString(true),
						pRcsReportReq.getRecipientOrder(),
						pRcsReportReq.getRcsReportCodeIB().trim(),
						hidePersonalInfo_r(pRcsReportReq.getRecipientNum().getString(true)),
						pRcsReportReq.getCarrier(),
						new java.sql.Timestamp(pRcsReportReq.getDateRslt()),
						(pRcsReportReq.getFailoverMtExecTime() > 0 ? new java.sql.Timestamp(pRcsReportReq.getFailoverMtExecTime()) : ""),
						pRcsReportReq.getRsId(),
						(pRcsReportReq.getEmmaTag() != null ? pRcsReportReq.getEmmaTag().getString(false) : ""),
						(pRcsReportReq.getBridgeTag() != null ? pRcsReportReq.getBridgeTag().getString(false) : ""),
						(dbIndex > 0 ? dbIndex : 0)
				});

		// Network errors while sending the ack propagate to receiveReport, which then drops the
		// connection.
		sendAck(pRcsReportReq, reportType, strRsId, strClientMsgKey);

		iCnt++;

		return iCnt;
	}

	/**
	 * Same flow as the RCS variant, but it accepts REPORT_TYPE_SMT and REPORT_TYPE_MMT and logs
	 * without a failover time.
	 */
	private int SaveToRtaReportQue(IBPduMtReportReq pMtReportReq) throws NetException, SysException, IBException
	{
		int iCnt = 0;
		int reportType = -1;
		String logHead = "";
		String strClientMsgKey = "";
		String strRsId = "";
		int dbIndex = -1;

		byte[] recvBuf = pMtReportReq.getSendBuf();

		reportType = pMtReportReq.getReportType();
		strClientMsgKey = StringUtil.addNull(pMtReportReq.getClientMsgKey().getString(true));
		strRsId = pMtReportReq.getRsId();

		if ( pMtReportReq.getEmmaTag() != null )
		{
			dbIndex = extractDbIndex(pMtReportReq, pMtReportReq.getEmmaTag().getString(true));
		}
		else
		{
			dbIndex = 0;
		}

		switch (reportType)
		{
			case PduConst.REPORT_TYPE_SMT:
			{
				logHead = "SMT";
				break;
			}
			case PduConst.REPORT_TYPE_MMT:
			{
				logHead = "MMT";
				break;
			}
			default :
			{
				throw new PduException(threadName + " invalid report type: " + reportType);
			}
		}
		if ( recvBuf == null || recvBuf.length <= 0 )
		{
			throw new PduException(threadName + " Pdu is null!!!");
		}

		logger.debug("dbIndex: {}", dbIndex);

		// Same bounds rule as for RCS reports: only indexes 0 to reportQueList.size() minus 1
		// reach a queue.
		if ( dbIndex < 0 || dbIndex >= reportQueList.size() || reportQueList.get(dbIndex) == null )
		{
			throw new SysException("Invalid DB Index: " + dbIndex);
		}
		IBQue rptQue = reportQueList.get(dbIndex);

		try
		{
			rptQue.putToTail(recvBuf, recvBuf.length);
		} catch (Exception e) {
			throw new SysException(e);
		}

		logger.info("{} RSLT: SQ={}/RO={}/RC={}/RN={}/CARR={}/DATE_RSLT={}/RSID={}/ETAG={}/BTAG={}/{}",
				new Object[] {
						logHead,
						pMtReportReq.getClientMsgKey().getString(true),
						pMtReportReq.getRecipientOrder(),
						pMtReportReq.getMtReportCodeIB(),
						hidePersonalInfo_r(pMtReportReq.getRecipientNum().getString(true)),
						pMtReportReq.getCarrier(),
						new java.sql.Timestamp(pMtReportReq.getDateRslt()),
						pMtReportReq.getRsId(),
						(pMtReportReq.getEmmaTag() != null ? pMtReportReq.getEmmaTag().getString(false) : ""),
						(pMtReportReq.getBridgeTag() != null ? pMtReportReq.getBridgeTag().getString(false) : ""),
						(dbIndex > 0 ? dbIndex : 0)
				});

		sendAck(pMtReportReq, reportType, strRsId, strClientMsgKey);

		iCnt++;

		return iCnt;
	}

	/**
	 * First parses the tag as JSON and reads its dbIndex field; if that fails, parses the raw tag
	 * text as a plain integer; otherwise returns 0. A tag "3" gives 3, "abc" gives 0, and a
	 * negative number passes through and is rejected by the caller.
	 */
	private int extractDbIndex(IBPdu ibPdu, String emmaTag)
	{
		try
		{
			EmmaTag tag = EmmaTag.getEmmaTagFromJson(emmaTag);
			return Integer.parseInt(tag.getDbIndex());
		}
		catch ( Exception e ) { }

		if ( ibPdu instanceof IBPduRcsReportReq )
		{
			try
			{
				return Integer.parseInt(((IBPduRcsReportReq) ibPdu).getEmmaTag().getString(true));
			}
			catch ( Exception e2 ) { }
		}
		else if ( ibPdu instanceof IBPduMtReportReq )
		{
			try
			{
				return Integer.parseInt(((IBPduMtReportReq)ibPdu).getEmmaTag().getString(true));
			}
			catch ( Exception e2 ) { }
		}

		return 0;
	}

	/**
	 * Sends a success response carrying the report's rsId and message key. The RCS callback then
	 * runs only for RCS reports, and only when the callback manager enables it. Callback
	 * exceptions are logged and swallowed, so they never undo the ack or break the connection.
	 */
	private boolean sendAck(IBPduRcsReportReq pRcsReportReq, int reportType, String strRsId, String strClientMsgKey) throws NetException, SysException, IBException
	{
		IBPduRcsReportRes pRcsReportRes;
		byte[] sendBuf;

		pRcsReportRes = new IBPduRcsReportRes();
		pRcsReportRes.setMtResCode(PduConst.MT_RES_CODE_SUCCESS); // success
		pRcsReportRes.setRsId(strRsId);
		pRcsReportRes.setClientMsgKey(strClientMsgKey);

		sendBuf = pRcsReportRes.encodePacket();
		this.netHandler.send(sendBuf);
		logger.debug("send report ack success");

		try
		{
			// RCS Report packet이면 callback을 이용한다
			if ( reportType == PduConst.REPORT_TYPE_RCS )
			{
				if ( callbackManager.getUseRcsCallback() )
				{
					rcsCallback.doAfterReceive(
							PduConst.REPORT_TYPE_RCS,
							pRcsReportReq.getClientMsgKey().getString(true),
							pRcsReportReq.getRecipientOrder(),
							pRcsReportReq.getRecipientNum().getString(true),
							pRcsReportReq.getRcsReportCodeIB(),
							pRcsReportReq.getCarrier(),
							pRcsReportReq.getDateRslt()
							);
				}
			}
		} catch (Exception e) {
			logger.error("Exception occurred when processing RCS Report callback doAfterReceive() {}/SQ={}", e, strClientMsgKey);
		}
		logger.debug("RCS Report callback doAfterReceive() success.");

		return true;
	}

	/**
	 * Same ack flow for failover reports; the callback receives REPORT_TYPE_SMT or REPORT_TYPE_MMT
	 * to match the report, and no callback runs for other types.
	 */
	private boolean sendAck(IBPduMtReportReq pMtReportReq, int reportType, String strRsId, String strClientMsgKey) throws NetException, SysException, IBException
	{
		IBPduMtReportRes pMtReportRes;
		byte[] sendBuf;

		pMtReportRes = new IBPduMtReportRes();
		pMtReportRes.setMtResCode(PduConst.MT_RES_CODE_SUCCESS); // success
		pMtReportRes.setRsId(strRsId);
		pMtReportRes.setClientMsgKey(strClientMsgKey);

		sendBuf = pMtReportRes.encodePacket();
		this.netHandler.send(sendBuf);
		logger.debug("send report ack success");

		try
		{
			// Failover Report packet이면 callback을 이용한다
			if ( reportType == PduConst.REPORT_TYPE_SMT )
			{
				// SMT Failover Report
				if ( callbackManager.getUseRcsCallback() )
				{
					rcsCallback.doAfterReceive(
							PduConst.REPORT_TYPE_SMT,
							pMtReportReq.getClientMsgKey().getString(true),
							pMtReportReq.getRecipientOrder(),
							pMtReportReq.getRecipientNum().getString(true),
							pMtReportReq.getMtReportCodeIB(),
							pMtReportReq.getCarrier(),
							pMtReportReq.getDateRslt()
							);
				}
			}
			else if ( reportType == PduConst.REPORT_TYPE_MMT )
			{
				// MMT Failover Report
				if ( callbackManager.getUseRcsCallback() )
				{
					rcsCallback.doAfterReceive(
							PduConst.REPORT_TYPE_MMT,
							pMtReportReq.getClientMsgKey().getString(true),
							pMtReportReq.getRecipientOrder(),
							pMtReportReq.getRecipientNum().getString(true),
							pMtReportReq.getMtReportCodeIB(),
							pMtReportReq.getCarrier(),
							pMtReportReq.getDateRslt()
							);
				}
			}
		} catch (Exception e) {
			logger.error("Exception occurred when processing RCS Failover Report callback doAfterReceive() {}/SQ={}", e, strClientMsgKey);
		}
		logger.debug("RCS Failover Report callback doAfterReceive() success.");

		return true;
	}
}
