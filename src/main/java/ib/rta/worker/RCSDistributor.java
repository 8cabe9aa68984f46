/*
 * Moves report packets from a queue into the database through RPTDBHandler. init reads
 * configuration and gets the queue only when both RCS flags are true. run connects, creates tables
 * once, then calls fromQueToDB in a loop until the connection drops or shutdown is flagged. The
 * buffer being processed is held in readBuf, and on failure it is put back at the queue tail with
 * up to three tries; shutdown does the same for a buffer still held. When nothing is dequeued, the
 * thread may run a timed validation query and then sleeps for the polling interval.
 */
package ib.rta.worker;

import ib.frame.collection.FaultDelayed;
import ib.frame.collection.IBQue;
import ib.frame.collection.factory.RtaQueFactory;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.ByteUtil;
import ib.frame.util.ConvertUtil;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;
import ib.pdu.rta.IBPduMtReportReq;
import ib.pdu.rta.IBPduRcsReportReq;
import ib.pdu.rta.PduConst;
import ib.rta.db.RPTDBHandler;
import ib.rta.main.RTA;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 리포트 큐에서 결과 PDU를 가져와서 DB에 저장한다.(RCS)
 */
public class RCSDistributor extends IBDBThread {
	static final Logger logger = LoggerFactory.getLogger(RCSDistributor.class);
	/**
	 * Set through setAuUseRcs before init; queue work happens only when both this and cfUseRcsRpt
	 * are true.
	 */
	private boolean auUseRcs;
	
	/**
	 * Read from que.use.rcs.rpt, which defaults to "1".
	 */
	private boolean cfUseRcsRpt;
	
	private IBQue  m_queRCSRPT = null;
	private RPTDBHandler dbHandler = null;
	private IBPduRcsReportReq pRcsReportReq = null;
	private IBPduMtReportReq pMtReportReq = null;
	/**
	 * A non-null value means a packet was dequeued but not yet stored; shutdown re-enqueues it.
	 */
	private byte[] readBuf = null;
	
	/**
	 * Milliseconds of the last validation query; init sets it, so the first query waits one full
	 * interval.
	 */
	private long lastVaildateQueryTime;
	
	protected String cfValidationQueryCheck = "N";          // db.validationquerycheck
	protected int cfValidationQueryInterval = 60;           // db.validationqueryinterval
	

	public RCSDistributor() {
		super();
	}
	
	public RCSDistributor(ThreadGroup tg, String name) {
		super(tg, name);
	}
	
	public void setAuUseRcs(boolean useRcs) {
		this.auUseRcs = useRcs;
	}
	
	@Override
	public void init() throws IBException {
		super.init();
		readRTACF();
		readDBMSCF();
		pRcsReportReq = new IBPduRcsReportReq();
		pMtReportReq = new IBPduMtReportReq();

		lastVaildateQueryTime = System.currentTimeMillis();

		// If either flag is false the queue stays null and fromQueToDB returns 0 on every call, so
		// run only polls and sleeps.
		if( auUseRcs && cfUseRcsRpt )
			m_queRCSRPT = RtaQueFactory.getRcsRptQueInstance(cfDbIndex);
	}

	/**
	 * 환경 파일을 읽는다.
	 *
	 * @throws IBException 반드시 sysException 객체만 throw 한다.
	 */
	private void readRTACF() throws IBException {
		try {
		// report que 사용 여부
			String temp = StringUtil.nvl(rtaConf.get("que.use.rcs.rpt", "1"));
			// Any conversion failure is wrapped in SysException, as the method contract requires.
			cfUseRcsRpt = ConvertUtil.toBoolean(temp);
		}
		catch (Exception e) {
			throw new SysException(e.getMessage(), e);
		}
	}	

	/**
	 * DBMS environment info. 만 셋팅한다.
	 *
	 * @exception sysException.
	 */
	private void readDBMSCF() throws IBException {
		dbHandler = RPTDBHandler.getDBHandler(cfDbIndex);
	
		String temp = null;
		try {
			///////////////////////////////////////////////////////////////////////
			// Validation Query 설정값 읽기
			temp = StringUtil.nvl(dbConf.get("db.validationquerycheck", "0"));
			// Only the exact value "1" enables the check; a blank or any other value gives "N".
			cfValidationQueryCheck = temp.equals("1") ? "Y" : "N";
			temp = StringUtil.nvl(dbConf.get("db.validationqueryinterval", "60"));
			// The value is in seconds; a non-numeric value throws here, is wrapped in
			// SysException, and fails init.
			cfValidationQueryInterval = Integer.parseInt(temp);	          // 60초
		}
		catch (Exception e) {
			throw new SysException(e.getMessage(), e);
		}
	}
	
	public void shutdown() {
		if(dbHandler != null) 
			dbHandler.close();
		if(readBuf != null) {
			logger.info("readBuf is left, enque to report queue.");
			// At most three enqueue attempts: SysException sleeps 10 ms before retrying, while
			// other exceptions are only logged, and the retry count ends the loop either way.
			int retry = 0;
			while(true) {
				retry++;
				try {
					m_queRCSRPT.putToTail(readBuf, readBuf.length);
					break;
				}
				catch(SysException e1) {
					if( retry >= 3 ) {
						logger.error("Can't enque message while m_queMTRPT.", e1.getRootCause());
					}
					else {
						logger.warn("message enque failed.");
						ThreadUtil.sleepWithInterrupt(10);
					}
				}
				catch(Exception e) {
					logger.error("Exception occurred when get queue instance", e);
				}

				if( retry >= 3 )
					break;
			}

			// Cleared whether or not the enqueue succeeded, so the buffer is never enqueued twice.
			readBuf = null;
		}

		logger.info("shutdown is ok.");	
	}
	
	public boolean connectDB() {
		try{
			logger.debug("Trying DB connection...");
			// A false result returns without closing the handler; run waits cfRetryInterval and
			// tries again.
			isConnectedDB = dbHandler.connect();
			if(!isConnectedDB)
				return false;
			else
				logger.debug("DB connection established.");
		}
		catch(DBException e) {
			logger.error("DBException occurred when connecting database.", e.getRootCause());
			if(dbHandler != null)
				dbHandler.close();
			isConnectedDB = false;
			return false;
		}
		catch(Exception e) {
			logger.error("Exception occurred when connecting database.", e);
			if(dbHandler != null)
				dbHandler.close();
			isConnectedDB = false;
			return false;
		}
		return true;
	}

	public boolean initializeDB() {
		try {
			// Tables are created only on the RCS path, but the success message is logged in both
			// cases.
			if( auUseRcs && cfUseRcsRpt )
				dbHandler.createRcsTable();
			logger.info("DB connection established successfully.");
		}
		catch(DBException e) {
			logger.error("DBException occurred when initializing database.", e.getRootCause());
			if(dbHandler != null)
				dbHandler.close();
			isConnectedDB = false;
			return false;
		}
		catch (IBException e) {
			logger.error("IBException occurred when initializing database.", e.getRootCause());
			if(dbHandler != null)
				dbHandler.close();
			isConnectedDB = false;
			return false;
		}
		return true;
	}
	
	@Override
	public void run() {
		int iCnt = 0;
		boolean isFirstRun = true;

		logger.debug("running normally...");
		// The outer loop handles connecting and the one-time setup; the inner loop does the queue
		// work.
		while (!isInterrupted()) {
			refreshLastWorkTime();
			if( RTA.isShutdown ) {
				logger.info("shutdown now...");
				break;
			}

			// connectDB runs only while the thread is not connected.
			if( !isConnectedDB && !connectDB() ) {
				ThreadUtil.sleep(cfRetryInterval);			
				continue;
			}

			// Table setup runs once per thread life and is not repeated after a reconnect.
			if( isFirstRun ) {
				if( !initializeDB() ) {
					ThreadUtil.sleep(cfRetryInterval);
					continue;
				}

				isFirstRun = false;
			}

			while(isConnectedDB) {
				refreshLastWorkTime();
				if( RTA.isShutdown ) {
					logger.info("shutdown now...");
					break;
				}

				// If the handler reports a lost connection, control falls back to the outer loop,
				// which reconnects.
				if( !dbHandler.isConnected() ) {
					isConnectedDB = false;
					logger.info("disconnected DB...");
					break;
				}	

				iCnt = fromQueToDB();

				// A positive count loops straight to the next packet; only an empty poll triggers
				// the validation query and the sleep.
				if(iCnt <= 0) {
					logger.debug("no data, sleep during polling interval.");
					if( cfValidationQueryCheck.equals("Y") )
						validationQuery();
					ThreadUtil.sleep(cfQuePollingInterval);	
					// Leaving the inner loop returns to the outer loop, which checks for interrupt
					// and shutdown before going on.
					if(!RTA.doWork)
						break;
				}
			}
		}
	}
	
	/**
	 * 큐에서 가져온 데이터를 처리한다.
	 *
	 * @return int - 처리 갯수
	 */		
	private int fromQueToDB()  {
		int rptCnt = 0;
		// Stays at this default unless the RCS decode succeeds and sets it.
		int reportType = PduConst.REPORT_TYPE_SMT;
		String strClientMsgKey = "";
		String logHead = null;
		
		if( auUseRcs && cfUseRcsRpt ) {
			try {
				// A null result is treated as an empty queue, and the method returns 0.
				readBuf = m_queRCSRPT.getFromHead(0);
			}
			catch(SysException e) {
				readBuf = null;
				logger.error("SysException occurred when deque from queue.", e.getRootCause());
				try {
					// A dequeue failure posts a file-type fault for this queue to faultQue and
					// pauses for the retry interval before returning 0.
					FaultDelayed fd = new FaultDelayed(PduConst.FAULT_TYPE_FILE, cfDbIndex, m_queRCSRPT.getQueName());
					faultQue.add(fd);
					ThreadUtil.sleep(cfRetryInterval);
				}
				catch(Exception ee) {
					logger.error("SysException occurred when get queue instance", ee);
				}
			}
			
			if( readBuf != null ) {
				try {
					//client 요청에 대한 보고인지 검사한다.
					if(ByteUtil.getInt(readBuf, 0) == PduConst.PT_RTA_RCS_REPORT_REQ) {
						pRcsReportReq.clear();
						pRcsReportReq.setHeader(ByteUtil.getInt(readBuf, 0), ByteUtil.getInt(readBuf, 4));
						pRcsReportReq.setBodyBuf(readBuf, 8, readBuf.length - 8);
						
						try {
							// A decode failure is only logged; the update below still runs, and
							// logHead stays null unless the type is RCS.
							pRcsReportReq.decodePacket();
							strClientMsgKey = pRcsReportReq.getClientMsgKey().getString(true);
							reportType = pRcsReportReq.getReportType();
							if( reportType == PduConst.REPORT_TYPE_RCS )
								logHead = "RCS";
						}
						catch (Exception e) {
							logger.error("Exception occurred when pRcsReportReq decodePacket : {}/SQ={}", e, strClientMsgKey);
						}
						logger.info("{} BEFORE RPT: SQ={}, QS={}", logHead, strClientMsgKey,  Integer.valueOf(m_queRCSRPT.getSize()));
						rptCnt = dbHandler.updateRcsResult(pRcsReportReq);
						// The count is forced to 1 whatever the handler returned, so run treats
						// the packet as processed and does not sleep.
						rptCnt = 1;
					}
					else if(ByteUtil.getInt(readBuf, 0) == PduConst.PT_RTA_MT_REPORT_REQ) {
						pMtReportReq.clear();
						pMtReportReq.setHeader(ByteUtil.getInt(readBuf, 0), ByteUtil.getInt(readBuf, 4));
						pMtReportReq.setBodyBuf(readBuf, 8, readBuf.length - 8);
						
						try {
							pMtReportReq.decodePacket();
							strClientMsgKey = pMtReportReq.getClientMsgKey().getString(true);
						}
						catch (Exception e) {
							logger.error("Exception occurred when pMtReportReq decodePacket : {}/SQ={}", e, strClientMsgKey);
						}
						rptCnt = dbHandler.updateMtResult(pMtReportReq);
						rptCnt = 1;
					}
				}
				catch(DBException de) {
					// On a database error the packet goes back to the queue tail, which changes
					// its order, and the handler is then closed so run reconnects.
					if(!RTA.isShutdown)
						logger.error("DBException occurred when insert to database from queue.{}/SQ={}", de.getRootCause(), strClientMsgKey);
					int retry = 0;
					while(true) {
						retry++;
						try {
							m_queRCSRPT.putToTail(readBuf, readBuf.length);
							break;
						}
						catch(SysException e1) {
							if( retry >= 3 ) {
								logger.error("Can't enque message while m_queMTRPT.{}/SQ={}", e1.getRootCause(), strClientMsgKey);
							}
							else {
								logger.warn("message enque failed.");
								ThreadUtil.sleepWithInterrupt(10);
							}
						}
						catch(Exception e) {
							logger.error("Exception occurred when insert to database from queue.{}/SQ={}" , e, strClientMsgKey);
						}

						if( retry >= 3 )
							break;
					}
			
					if(dbHandler != null){
						dbHandler.close();
						isConnectedDB = false;
					}
				}
				catch(SysException e) {
					if(!RTA.isShutdown)
						logger.error("SysException occurred when insert to database from queue.{}/SQ={}", e.getRootCause(), strClientMsgKey);
					int retry = 0;
					while(true) {
						retry++;
						try {
							m_queRCSRPT.putToTail(readBuf, readBuf.length);
							break;
						}
						catch(SysException e1) {
							if( retry >= 3 ) {
								logger.error("Can't enque message while m_queMTRPT.{}/SQ={}", e1.getRootCause(), strClientMsgKey);
							}
							else {
								logger.warn("message enque failed.");
								ThreadUtil.sleepWithInterrupt(10);
							}
						}

						if( retry >= 3 )
							break;
					}
				}
				catch(IBException ie) {
					if(!RTA.isShutdown)
						logger.error("IBException occurred when insert to database from queue.{}/SQ={}", ie.getRootCause(), strClientMsgKey);
					int retry = 0;
					while(true) {
						retry++;
						try {
							m_queRCSRPT.putToTail(readBuf, readBuf.length);
							break;
						}
						catch(SysException e1) {
							if( retry >= 3 ) {
								logger.error("Can't enque message while m_queMTRPT.{}/SQ={}", e1.getRootCause(), strClientMsgKey);
							}
							else {
								logger.warn("message enque failed.");
								ThreadUtil.sleepWithInterrupt(10);
							}
						}
						
						if( retry >= 3 )
							break;
					}
				}
				finally {
					// Runs after success and after re-enqueue alike, so shutdown never enqueues
					// this buffer a second time.
					readBuf = null;
				}

			}
			else
				rptCnt = 0;
		}

		return rptCnt;
	}
	
	private void validationQuery() {
		try {
			// The interval is in seconds, so the default 60 runs the query only after more than
			// 60000 ms. On failure the timestamp is not updated, so the next empty poll tries
			// again.
			if(System.currentTimeMillis() - lastVaildateQueryTime > cfValidationQueryInterval * 1000) {
				dbHandler.validationQuery();
				lastVaildateQueryTime = System.currentTimeMillis();
			}	
		}
		catch(SysException e) {
			logger.debug(e.getMessage());
		}
	}
}
