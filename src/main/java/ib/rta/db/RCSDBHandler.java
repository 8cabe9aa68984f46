/*
 * Reads pending RCS send rows from a configured database, turns each into a request packet, and
 * puts successes on a send queue and failures on a per-database report queue, marking every
 * handled row through a batched callable statement. getDBHandler picks a vendor subclass from the
 * db.cf type setting and calls init, which must run before processRcs because it builds the
 * callbacks, the block and duplicate checkers and the reused refObj. processRcs times the select
 * and hands the rows to processRcsTran, which validates them one by one and flushes every 100
 * rows. Each flush executes and commits the batch before any enqueue happens.
 */
package ib.rta.db;

import ib.frame.collection.IBQue;
import ib.frame.collection.IBRefObject;
import ib.frame.collection.factory.RtaQueFactory;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.ByteUtil;
import ib.pdu.rta.IBPduRcsReportReq;
import ib.pdu.rta.IBPduRcsReq;
import ib.pdu.rta.IBPduRecipientInfo;
import ib.pdu.rta.PduConst;
import ib.pdu.util.rcs.FailoverMtData;
import ib.pdu.util.rcs.RcsContent;
import ib.pdu.util.rcs.RcsData;
import ib.rta.block.BlockFacade;
import ib.rta.block.DupMsgChecker;
import ib.rta.block.DupMsgCheckerFactory;
import ib.rta.callback.IBCallbackManager;
import ib.rta.callback.IBMDTCallback;
import ib.rta.callback.IBRCSCallback;
import ib.rta.controller.RtaController;
import ib.rta.db.mariadb.MariaDBRCSDBHandler;
import ib.rta.db.mssql.MSSQLRCSDBHandler;
import ib.rta.db.mysql.MySQLRCSDBHandler;
import ib.rta.db.oracle.OracleRCSDBHandler;
import ib.rta.db.postgresql.PostgreSQLRCSDBHandler;
import ib.rta.db.tibero.TiberoRCSDBHandler;
import ib.rta.main.RTA;
import ib.rta.vo.RcsTranVO;
import ib.rta.worker.helper.FailProcessor;

import java.io.UnsupportedEncodingException;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * <pre>
 * 설명	: 데이터베이스 처리 담당 RCSDBHandler 클래스
 * </pre>
 */
public abstract class RCSDBHandler extends MSGDBHandler {

	/**
	 * Callback, block and duplicate helpers are created in init and stay null until it runs;
	 * refObj is one holder reused and overwritten for each row.
	 */
	protected IBCallbackManager callbackManager = null;
	protected IBRCSCallback rcsCallback = null;
	protected IBMDTCallback mdtCallback = null;
	protected BlockFacade blockFacade = null;
	protected DupMsgChecker dupChecker = null;
	protected IBRefObject refObj = null;
	
	/**
	 * Set by processRcs from the latest select and read only by the batch log line in
	 * flushBatchDBAndQue.
	 */
	private long selectTime = 0;
	private long selectCnt = 0;
	

	public RCSDBHandler() { }
	
	/**
	 * 생성자
	 * <pre>
	 * 설명: DbIndex를 설정하기 위해
	 * 데이터베이스 번호 정보를 가지고 있는
	 * _dbIndex라는 매개변수를 가진 생성자
	 * </pre>
	 * 
	 * @param _dbIndex - 데이터베이스 번호
	 */
	public RCSDBHandler(int _dbIndex) {
		super(_dbIndex);
	}
	

	/**
	 * <pre>
	 * 설명: 데이터베이스 종류에 따라 다른 핸들러 객체 반환
	 * </pre>
	 *
	 * @param _dbIndex
	 * @return RCSDBHandler
	 * @throws IBException
	 */
	public static RCSDBHandler getDBHandler(int _dbIndex) throws IBException {
		RCSDBHandler dbHandler = null;
		
		// Assigns the inherited dbConf from this static method. For index 2 the key is db2.type,
		// and a missing key yields 1, which selects the Oracle handler.
		dbConf = IBConfiguration.getInstance("db.cf");
		int dbType = dbConf.getInt("db" + _dbIndex + ".type", 1);
		
		switch (dbType) {
			case 1:
				dbHandler = new OracleRCSDBHandler(_dbIndex);
				dbHandler.init();
				break;
				
			case 2:
				dbHandler = new MSSQLRCSDBHandler(_dbIndex);
				dbHandler.init();
				break;
				
			case 3:
				dbHandler = new MySQLRCSDBHandler(_dbIndex);
				dbHandler.init();
				break;
				
			case 5:
				dbHandler = new PostgreSQLRCSDBHandler(_dbIndex);
				dbHandler.init();
				break;

			case 7:
				dbHandler = new TiberoRCSDBHandler(_dbIndex);
				dbHandler.init();
				break;

			case 8:
				dbHandler = new MariaDBRCSDBHandler(_dbIndex);
				dbHandler.init();
				break;
				
			// Any type not listed, for example 4 or 6, falls back to the MySQL handler.
			default:
				dbHandler = new MySQLRCSDBHandler(_dbIndex);
				dbHandler.init();
				break;
		}
		
		return dbHandler;
	}
	
	@Override
	public void init() throws IBException {
		// Parent initialisation runs first; the helpers below are set up only after it returns
		// without throwing.
		super.init();
		
		callbackManager = IBCallbackManager.getInstance();
		rcsCallback = callbackManager.getRcsCallbackInstance();
		mdtCallback = callbackManager.getMdtCallbackInstance();
		
		refObj = new IBRefObject();
		blockFacade = new BlockFacade();
		dupChecker = DupMsgCheckerFactory.getRcsInstance();
		
		setLimittedChangeWord();
	}
	
	/**
	 * <pre>
	 * 설명: RCS 테이블 생성 여부
	 * </pre>
	 *
	 * @return boolean
	 * @throws IBException
	 */
	public abstract boolean createRcsTable() throws IBException;
	
	/**
	 * <pre>
	 * 설명: RCS 전송 데이터 select
	 * </pre>
	 *
	 * @param priority
	 * @param agentId
	 * @return List<RcsTranVO>
	 * @throws IBException
	 */
	public abstract List<RcsTranVO> selectRcsTran(String priority, String agentId) throws IBException;
	
	/**
	 * <pre>
	 * 설명: client_msg_key에 해당하는 RCS 전송 데이터의 컬럼별 업데이트하는 공통 처리
	 * </pre>
	 *
	 * @param cstmt
	 * @param clientMsgKey
	 * @param msgStatus
	 * @param reportCode
	 * @return boolean
	 * @throws SQLException
	 */
	public abstract boolean updateRcsBatch(CallableStatement cstmt, String clientMsgKey, String msgStatus, String reportCode) throws SQLException;
	
	/**
	 * <pre>
	 * 설명: RCS 전송 데이터 update를 위한 statement
	 * </pre>
	 *
	 * @return CallableStatement
	 * @throws SQLException
	 */
	public abstract CallableStatement getStatementRcsUpdate() throws SQLException;
	
	/**
	 * <pre>
	 * 설명:  RCS 결과 처리 update를 위한 statement
	 * </pre>
	 *
	 * @return CallableStatement
	 * @throws SQLException
	 */
	public abstract CallableStatement getStatementRcsRsltUpdate() throws SQLException;
	
	
	/**
	 * <pre>
	 * 설명: RCS 처리 
	 * </pre>
	 *
	 * @param queue
	 * @param priority
	 * @param agentId
	 * @return int
	 * @throws IBException
	 */
	public int processRcs(IBQue queue, String priority, String agentId) throws IBException {
		// Returns the count of rows put on either queue, or 0 when runtime checking is on and the
		// time is outside working hours with cfOvertimeFail off, in which case no rows are
		// selected.
		int enqueCnt = 0;
		
		if (!this.isConnected()) {
			throw new DBException("DB connection is not available.");
		}
		
		if (cfRuntimeCheck) {
			// checkRuntime refreshes isWorkingTime. When cfOvertimeFail is on, rows are still
			// selected outside working hours and each then fails with E919 inside processRcsTran.
			this.checkRuntime();
			if (!isWorkingTime && !cfOvertimeFail) {
				return 0;
			}
		}

		try {
			// With auto-commit off, changes are committed only at the explicit commit points here
			// and in flushBatchDBAndQue.
			conn.setAutoCommit(false);
			
			long startTime = System.currentTimeMillis();
			
			List<RcsTranVO> rcsTranVOList = selectRcsTran(priority, agentId);
			
			long endTime = System.currentTimeMillis();
			
			// selectTime and selectCnt cover only the select call and are logged later with each
			// batch.
			this.selectTime = endTime - startTime;
			this.selectCnt = rcsTranVOList.size();
			
			enqueCnt += processRcsTran(queue, rcsTranVOList);
			
			// Commits whatever the flushes did not. processRcsTran catches its own SQL errors, so
			// the SQLException branch below mostly sees failures from the select.
			conn.commit();
		} catch (IBException e) {
			try { conn.rollback(); } catch (Exception ee) { }
			
			throw e;
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception ee) { }

			// After rollback, a SQL state accepted by sqlStateCodeCheck becomes a DBException and
			// any other becomes a SysException.
			if (this.sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e);
			} else {
				throw new SysException(e);
			}
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception ee) { }
			
			throw new IBException(e);
		}
		
		return enqueCnt;
	}
	
	
	/**
	 * For each row, runs content assembly, the optional transform, the block, duplicate and
	 * runtime checks, then builds the packet. Each row adds one status "2" update to cstmtUp and
	 * joins the success or fail list. SQL and other exceptions are logged or swallowed with a
	 * rollback and not rethrown, so the caller gets the count so far.
	 */
	@SuppressWarnings("unused")
	private int processRcsTran(IBQue queue, List<RcsTranVO> rcsTranVOList) throws IBException , UnsupportedEncodingException {
		CallableStatement cstmtUp = null;
		IBPduRcsReq pRcsReq = null;
		IBPduRecipientInfo pRecipientInfo = null;
		boolean isFirst = true;
		int enqueCnt = 0;

		try {
			conn.setAutoCommit(false);

			cstmtUp = getStatementRcsUpdate();
			
			List<IBPduRcsReq> successList = new ArrayList<IBPduRcsReq>(); 
			List<RcsTranVO> failList = new ArrayList<RcsTranVO>();
			
			for (RcsTranVO rcsTranVO : rcsTranVOList) {
				
				// On shutdown the loop stops before the current row; rows already batched are
				// still flushed below, and rows not reached get no update.
				if (RTA.isShutdown) {
					break;
				}
				
				// isFirst turns false once any row is visited, so the final flush can tell an
				// empty select from a visited one.
				isFirst = false;
				
				String errorCode = null;
				String clientMsgKey = rcsTranVO.getSeq();
				String recipientNum = rcsTranVO.getRecipientNum();
				String callback = rcsTranVO.getCallback();
				String subject = rcsTranVO.getSubject();
				String content = rcsTranVO.getContent();
				String serviceType = rcsTranVO.getServiceType();
				String sendYn = rcsTranVO.getSendYn();
				Date dateClientReq = rcsTranVO.getDateClientReq();
				int ttl = rcsTranVO.getTtl();
				
				// A row TTL of 0 or below uses the configured default cfTTL.
				if (ttl <= 0) {
					ttl = cfTTL;
				}
				
				String pduCharset = pickEncoding(rcsTranVO.getCharset());
				
				//RCS 필드
				String agencyId = rcsTranVO.getAgencyId();
				String rcsImgUrl = rcsTranVO.getRcsImgUrl();
				String rcsGroupId = rcsTranVO.getRcsGroupId();
				String rcsFormatId = rcsTranVO.getRcsFormatId();
				String rcsBrandId = rcsTranVO.getRcsBrandId();
				String rcsHeader = rcsTranVO.getRcsHeader();
				String rcsFooter = rcsTranVO.getRcsFooter();
				String rcsBtnInfo = rcsTranVO.getRcsBtnInfo();
				boolean rcsCopyAllowed = rcsTranVO.getRcsCopyAllowed();
				int rcsExpiryoption = rcsTranVO.getRcsExpiryoption();
				String failoverYn = rcsTranVO.getFailoverYn();
				String failoverServiceType = rcsTranVO.getFailoverServiceType();
				String failoverSubject = rcsTranVO.getFailoverSubject();
				String failoverContent = rcsTranVO.getFailoverContent();
				String failoverImg = rcsTranVO.getFailoverImg();
				String failoverPrefix = rcsTranVO.getFailoverPrefix();
				String failoverTimeoutSend = rcsTranVO.getFailoverTimeoutSend();
				
				//RCS 사업자 인증키
				String rcsBrandKey = rcsTranVO.getRcsBrandKey();
				String rcsAgencyKey = rcsTranVO.getRcsAgencyKey();
				
				try {					
				    //RCS 컨텐츠 데이터를 조합
					RcsContent rcsContent = new RcsContent(serviceType, subject, content, rcsImgUrl);
					// From here on, content holds the combined RcsContent text, so the transform,
					// spam check, duplicate check and callback all see that form.
					content = rcsContent.toString();
					
					//callback
					refObj.setData(recipientNum, callback, content);
					refObj.setDateClientReq(dateClientReq);
					
					// The transform may rewrite recipient, callback and content in refObj. A false
					// result fails the row with E918, and the rewritten values replace the local
					// ones.
					if ( callbackManager.getUseMdtCallback() ) {
						refObj.setData(recipientNum, callback, content);
						
						boolean callRet = mdtCallback.doRcsTransform( refObj );
						if ( callRet == false ) {
							throw new SysException("E918", "rcs data transform fail: " + clientMsgKey);
						}
						
						recipientNum = refObj.getRecipientNum();
						callback = refObj.getCallback();
						content = refObj.getContent();
					}

					//block
					blockFacade.setServiceType(serviceType);
					// Any IBException from the block or duplicate checks reaches the catch below,
					// and its code becomes the row's error code.
					blockFacade.checkSpamRcs(recipientNum, callback, content, sendYn);
					
					//dupMsg
					if ( dupChecker.checkDo() ) {
						dupChecker.checkDupMsg(recipientNum, content);
					}					
					
					//runtime
					if ( cfRuntimeCheck && !this.isWorkingTime ) {
						throw new SysException("E919", "BLOCK RUNTIME CK="+clientMsgKey);
					}
					
					//packet
					pRcsReq = new IBPduRcsReq();
					pRecipientInfo = new IBPduRecipientInfo(pduCharset);
					// The recipient part is built from the row and from refObj, so it carries any
					// transformed values.
					pRecipientInfo.makePacket(rcsTranVO, refObj, cfDbEncodingYn, true);
					
					pRcsReq.addRecipient(pRecipientInfo);
					
					pRcsReq.setEmmaTag(makeEmmaTag(Integer.toString(dbIndex)), pduCharset);
					
					//RcsData를 루틴에서 생성해서 전달
					RcsData rcsData = new RcsData(serviceType, callback, rcsGroupId, rcsFormatId, agencyId, rcsBrandId, rcsHeader, rcsFooter, rcsExpiryoption, rcsCopyAllowed, rcsBtnInfo, rcsBrandKey, rcsAgencyKey);
					pRcsReq.setRcsData(rcsData.toString(), pduCharset);
					
					
					logger.debug("RcsData(SQ={}): {}" , clientMsgKey, rcsData.toString());
					
					//FailOverMtData를 생성하여 처리
					if (failoverYn.equals("Y") ) {
						// Failover data is attached only when failoverYn is exactly "Y".
						FailoverMtData failoverMtData = new FailoverMtData(failoverServiceType, failoverContent, failoverSubject, failoverPrefix, failoverTimeoutSend, failoverImg);
						pRcsReq.setFailoverMtData(failoverMtData.toString(), pduCharset);
						logger.debug("FailoverMtData(SQ={}): {}", clientMsgKey, failoverMtData.toString());
					}
					
					pRcsReq.makePacket(rcsTranVO, refObj, cfDbEncodingYn, ttl, pduCharset);
					
					//dupMsg
					if ( dupChecker.checkDo() ) {
						// The message is recorded as recent only after the packet has been fully
						// built, so a row that failed an earlier step is not remembered as sent.
						dupChecker.putRecentMsg(recipientNum, content);
					}
					
				} catch(IBException e) {
					// An IBException supplies its own code; any other exception is reported as
					// E999.
					errorCode = e.getCode();
					logger.error("IBException occurred. {}/[{}]/{} ", clientMsgKey, errorCode, e.getMessage());
					logger.error("Exception occurred.", e);
				} catch(Exception e) {
					errorCode = "E999";
					logger.error("Exception occurred. {}/[{}]/{} ", clientMsgKey, errorCode, e.getMessage());
					logger.error("Exception occurred.", e);
				}
				
				
				// errorCode stays null only if every step succeeded. Both outcomes add a batch
				// update with status "2": failures carry the error code and successes an
				// empty code.
				if (errorCode != null) {
					//fail append
					updateRcsBatch(cstmtUp, clientMsgKey, "2", errorCode);
					
					rcsTranVO.setReportCodeIb(errorCode);
					
					failList.add(rcsTranVO);
				} else {
					//success append
					updateRcsBatch(cstmtUp, clientMsgKey, "2", "");
					
					successList.add(pRcsReq);
				}
				
				// Flushes every 100 rows. For example, 250 rows flush at 100 and 200, and the
				// remaining 50 flush after the loop.
				if (successList.size() + failList.size() >= 100) {
					enqueCnt = this.flushBatchDBAndQue(queue, cstmtUp, enqueCnt, successList, failList);
				}
				
				//callback 처리
				try {
					// Runs for every visited row, failed or not, and before the batch that holds
					// it is flushed. Its errors are only logged.
					if ( callbackManager.getUseRcsCallback() ) {
						this.rcsCallback.doAfterEnque(this.dbIndex, clientMsgKey, 0, recipientNum, callback, content);
					}
				}catch(Exception e) {
					logger.error("Exception occurred when processing RCS TRAN callback doAfterEnque() {}/SQ={}", e, clientMsgKey);
				}
				
			}
			
			//마지막으로 큐/DB 처리못한것들 정리
			if (successList.size() > 0 || failList.size() > 0 || !isFirst) {
				enqueCnt = flushBatchDBAndQue(queue, cstmtUp, enqueCnt, successList, failList);
			}
			
		} catch(SQLException e) {
			//예외는 던지지 않고 바로 리턴
			logger.error("Exception occurred.", e);
			// Rolls back any uncommitted batch and returns the count reached so far instead of
			// throwing.
			try { conn.rollback(); } catch (Exception ee) {}
		} catch(Exception e) {
			try { conn.rollback(); } catch (Exception ee) {}
		} finally {
			// Close errors, including a null statement when getStatementRcsUpdate failed, are
			// ignored.
			try { cstmtUp.close(); } catch (Exception e) {}
		}
		
		return enqueCnt;
	}
	
	
	/**
	 * <pre>
	 * 설명: 파라미터로 넘어온 RcsPduListS를 바탕으로 rcs 큐로 이동시키고, DB 테이블 업데이트 한다.
	 * </pre>
	 *
	 * @param queue
	 * @param cstmtUp
	 * @param enqueCnt
	 * @param successList
	 * @param failList
	 * @return int
	 * @throws SQLException
	 */
	private int flushBatchDBAndQue(IBQue queue, CallableStatement cstmtUp, int enqueCnt, List<IBPduRcsReq> successList, List<RcsTranVO> failList) throws SQLException {
		// The batch update is committed before anything is enqueued. If it fails, it is rolled
		// back and the incoming count is returned unchanged. The finally block still clears both
		// lists, so those rows leave this run without being enqueued.
		int enqueSuccCnt = 0;
		int enqueFailCnt = 0;
		
		try {
			try {
				long startTime = System.currentTimeMillis();
				cstmtUp.executeBatch();
				conn.commit();
				cstmtUp.clearBatch();
				long endTime = System.currentTimeMillis();
				
				logger.info("BATCH UPDATE (SUCC_CNT={}/FAIL_CNT={}/{}ms), (SELECT_CNT={}/{}ms)"
						, successList.size(), failList.size(), endTime - startTime
						, selectCnt, selectTime);
			} catch (Exception e) {
				logger.error("Exception occurred when executing update batch.", e);
				conn.rollback();
				return enqueCnt;
			}
			
			if (successList != null && successList.size() > 0) {
				enqueSuccCnt += this.enqueSuccess(queue, successList);
			}
			
			if (failList != null && failList.size() > 0) {
				ArrayList<IBQue> reportQueList = new ArrayList<IBQue>();
				// All report queues are fetched but only the one at dbIndex is used, so dbIndex
				// must be below cfDbCount.
				for (int i=0; i<cfDbCount; i++) {
					IBQue reportQue = RtaQueFactory.getRcsRptQueInstance(i);
					reportQueList.add(reportQue);
				}
				
				enqueFailCnt += this.enqueFail(reportQueList.get(dbIndex), failList);
			}
			
			// Adds to the running total. For example, an incoming 100 with 98 successes and 2
			// failures returns 200.
			enqueCnt += enqueSuccCnt + enqueFailCnt;
		} catch (Exception e1) {
			logger.error("Exception occurred.", e1);
		} finally {
			successList.clear();
			failList.clear();
		}
		
		return enqueCnt;
	}
	

	/**
	 * <pre>
	 * 설명: 성공한 RCS 데이터를 RCS queue에 Enqueue
	 * </pre>
	 *
	 * @param queue
	 * @param pRcsReqList
	 * @return int
	 */
	private int enqueSuccess(IBQue queue, List<IBPduRcsReq> pRcsReqList) {
		// Counts packets either queued or handed to FailProcessor with E930. A packet whose
		// failure handling also throws is only logged and not counted.
		int enqueCnt = 0;
		
		for (IBPduRcsReq pRcsReq : pRcsReqList) {
			String callback = null;
			
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The first four bytes of DateClientReq are read as seconds since the epoch and
			// multiplied by 1000 to give the milliseconds Timestamp expects.
			String formattedTimeDCR = formatter.format(new Timestamp(ByteUtil.getInt(pRcsReq.getDateClientReq().getValue(), 0) * 1000L));
		    String formattedTimeRD = formatter.format(pRcsReq.getRegDate());
			
			try {
				// Encoded with the controller's configured crypto method before being appended to
				// the send queue.
				byte[] buf = pRcsReq.encodePacket(RtaController.auCryptoMethod);
				
				queue.putToTail(buf, buf.length);
				
				//callback값을 log로 넣기 위해서 어딘가에는 넣어야 함... 
				if (pRcsReq.getCallback() != null && pRcsReq.getCallback().getLen() != 0) {
					callback = pRcsReq.getCallback().getString(true);
				}
				
				logger.info("RCS QUE: SQ={}/{}/RD={}/DCR={}/CB={}", pRcsReq.getClientMsgKey().getString(true),
						hidePersonalInfo_r(pRcsReq.getRecipientInfoList().get(0).getRecipientNum().getString(true)), formattedTimeRD, formattedTimeDCR, callback);
				enqueCnt++;
			} catch (Exception e) {
				try {
					logger.error("Exception occurred when enqueing send queue. {}/SQ={}", e, pRcsReq.getClientMsgKey().getString(true));
					
					//queue fail 처리
					FailProcessor failProcessor = new FailProcessor(cfDbCount);
					failProcessor.processFail(pRcsReq, "E930", "");
					
					logger.info("RCS QUE FAIL: SQ={}/{}/{}/RD={}/DCR={}/CB={}", 
							pRcsReq.getClientMsgKey().getString(true), hidePersonalInfo_r(pRcsReq.getRecipientInfoList().get(0).getRecipientNum().getString(true)),
							"E930", formattedTimeRD, formattedTimeDCR, callback);
					enqueCnt++;
				} catch (IBException e1) {
					logger.error("IBException occurred when processing Failure. {}/SQ={}", e1.getRootCause(), pRcsReq.getClientMsgKey().getString(true));
				}
			}
		}

		return enqueCnt;
	}
	
	

	/**
	 * <pre>
	 * 설명: 실패한 RCS 데이터를 RCS report queue에 Enqueue 후 DB 업데이트
	 * </pre>
	 *
	 * @param queue
	 * @param rcsTranVOList
	 * @return int
	 * @throws IBException
	 * @throws SQLException
	 */
	private int enqueFail(IBQue queue, List<RcsTranVO> rcsTranVOList) throws IBException, SQLException {
		// Builds one RCS report packet per failed row, carrying the row's IB error code with an
		// empty rsId, recipient order 0 and carrier 0. If putting it on the report queue fails,
		// the same result is written straight to the result table and committed, and the row is
		// counted either way.
		IBPduRcsReportReq pRcsReportReq = null;
		int enqueCnt = 0;
		
		for (RcsTranVO rcsTranVO : rcsTranVOList) {
			String rcsReportCode = rcsTranVO.getReportCodeIb();
			String rsId = "";
			String clientMsgKey = rcsTranVO.getSeq();
			int recipientOrder = 0;
			String recipientNum = rcsTranVO.getRecipientNum();
			int carrier = 0;
			// Seconds since the epoch; it is multiplied back by 1000 wherever a Timestamp is built
			// from it.
			long dateRslt = System.currentTimeMillis()/1000L;
			String emmaTag = makeEmmaTag(Integer.toString(dbIndex));
			
			try {
				pRcsReportReq = new IBPduRcsReportReq();
				
				pRcsReportReq.setReportType(PduConst.REPORT_TYPE_RCS);
				// The code comes from setReportCodeIb in processRcsTran: the exception's code, or
				// E999.
				pRcsReportReq.setRcsReportCodeIB(rcsReportCode);
				pRcsReportReq.setRsId(rsId);
				pRcsReportReq.setClientMsgKey(clientMsgKey);
				pRcsReportReq.setRecipientOrder(recipientOrder);
				pRcsReportReq.setRecipientNum(recipientNum);
				pRcsReportReq.setCarrier(carrier);
				pRcsReportReq.setDateRslt(dateRslt);
				pRcsReportReq.setEmmaTag(emmaTag);
				
				byte[] sendBuf = pRcsReportReq.encodePacket();
				queue.putToTail(sendBuf, sendBuf.length);
				
				logger.info("RCS RSLT: SQ={}/RO={}/RC={}/RN={}/CARR={}/DATE_RSLT={}/FO_SENT={}/RSID={}/ETAG={}/BTAG={}/{}", 
						clientMsgKey, recipientOrder, rcsReportCode, recipientNum.equals("") ? "null" : hidePersonalInfo_r(recipientNum), carrier, new Timestamp(dateRslt * 1000L), "", rsId, emmaTag, "", dbIndex>0 ? dbIndex : 0);
				
				enqueCnt++;
			} catch (Exception e) {
				try {
					logger.error("Exception occurred when enqueing report queue. {}/SQ={}", e, clientMsgKey);
					
					CallableStatement cstmt = this.getStatementRcsRsltUpdate();
					
					// Auto-commit is turned off again so that the single result update is
					// committed explicitly.
					conn.setAutoCommit(false);
					
					//결과 테이블 update
					cstmt.setString(1, rcsReportCode);
					cstmt.setString(2, rsId);
					cstmt.setString(3, clientMsgKey);
					cstmt.setInt(4, carrier);
					cstmt.setTimestamp(5, new Timestamp(dateRslt * 1000L));
					cstmt.setTimestamp(6, null);
					cstmt.executeUpdate();
					
					conn.commit();
					
					logger.info("RCS RPT: SQ={}/{}", clientMsgKey, recipientNum.equals("") ? "null" : hidePersonalInfo_r(recipientNum));
					enqueCnt++;
				} catch (Exception e1) {
					logger.error("Exception occurred when processing Failure. {}/SQ={}", e1, clientMsgKey);
				}
			}
		}
		
		return enqueCnt;
	}
}
