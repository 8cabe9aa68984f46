/*
 * Applies delivery reports and table upkeep on PostgreSQL by calling stored procedures whose names
 * are built from a configured prefix plus per-procedure name fields inherited from RPTDBHandler.
 * Each data-changing method checks the shared connection, turns auto-commit off, runs one callable
 * statement and commits. On failure it rolls back and rethrows the error, classified by SQLState.
 * The two report-update methods then log timing with a masked recipient number and, after the
 * commit, may pass the result to the RCS callback.
 */
package ib.rta.db.postgresql;

import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.StringUtil;
import ib.pdu.rta.IBPduMtReportReq;
import ib.pdu.rta.IBPduRcsReportReq;
import ib.pdu.rta.PduConst;
import ib.rta.db.RPTDBHandler;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class PostgreSQLRPTDBHandler extends RPTDBHandler {
	
	public PostgreSQLRPTDBHandler() {
		super();
	}
	
	public PostgreSQLRPTDBHandler(int dbIndex) {
		super(dbIndex);
	}
	
	/**
	 * @throws IBException
	 */
	@Override
	public void init() throws IBException {
		super.init();
	}
	
	/**
	 * <pre>
	 *    RCS테이블 생성 프로시저 호출
	 * </pre>
	 */
	@Override
	public boolean createRcsTable() throws IBException {
		
		CallableStatement cstmt = null;
		// Uses the JDBC escape form "{ call name() }" so the driver turns it into the database's
		// own procedure call; the name is the prefix followed by the create-procedure name, with
		// no arguments.
		String strQuery = new StringBuilder(" { ")
			.append("call ").append(cfDbSpPrefix).append(cfSpRcsCreate)
			.append("() } ")
			.toString();
		
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		
		try {
			// Auto-commit is switched off so the procedure's work becomes visible only through the
			// explicit commit below, and the catch blocks can undo it with rollback.
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		}
		catch (SQLException e) {
			// Errors from rollback itself are swallowed so the original SQLException is the one
			// reported.
			try {conn.rollback();} catch (Exception e2) {}
			
			// sqlStateCodeCheck decides from the SQLState whether the failure is raised as
			// DBException or as SysException; both keep the SQLException as cause.
			if(sqlStateCodeCheck(e.getSQLState())){
				throw new DBException(e.getMessage(),e);
			}else{
				throw new SysException(e.getMessage(),e);
			}
		}
		catch (Exception e) {
			try {conn.rollback();} catch (Exception e2) {}
			
			throw new IBException(e);
		}
		finally {
			// cstmt may still be null here if prepareCall failed; the resulting exception is
			// swallowed along with any close error.
			try {cstmt.close();} catch (Exception e2) {}
		}
		return true;
	}
	
	/**
	 * <pre>
	 * 	RCS로그테이블 생성 
	 * </pre>
	 */

	@Override
	public boolean createRcsLogTable(String yearMonth) throws IBException {
		
		CallableStatement cstmt = null;
		
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		
		String strQuery = new StringBuilder(" { ")
				.append("call ").append(cfDbSpPrefix).append(cfSpRcsLogCreate)
				.append("( ? ) } ")
				.toString();
			
		try {
			conn.setAutoCommit(false);
			
			cstmt = conn.prepareCall(strQuery);
			// yearMonth is passed unchanged as a string; its format is whatever the log-create
			// procedure accepts.
			cstmt.setString(1, yearMonth);//년월
			cstmt.executeUpdate();
			conn.commit();
		}
		catch (SQLException e) {
			try {conn.rollback();} catch (Exception e2) {}
			
			if(sqlStateCodeCheck(e.getSQLState())){
				throw new DBException(e.getMessage(),e);
			}else{
				throw new SysException(e.getMessage(),e);
			}
		}
		catch (Exception e) {
			try {conn.rollback();} catch (Exception e2) {}
			
			throw new IBException(e);
		}
		finally {
			try {cstmt.close();} catch (Exception e2) {}
		}
		return true;
	}
	
	/**
	 * <pre>
	 * 	RCS테이블에 RPT데이터 적용 
	 * </pre>
	 */
	@Override
	public int updateRcsResult(IBPduRcsReportReq pRcsReportReq) throws DBException, SysException, IBException {
		CallableStatement cstmt = null;
		String strQuery = null;
		String logHead = null;
		
		//결과변수
		int updatedCount = 0;
		// Starts as REPORT_TYPE_SMT and is overwritten by the request's own report type before
		// use.
		int reportType = PduConst.REPORT_TYPE_SMT;

		String clientMsgKey = null;
		String recipientNum = null;
		long startTime = 0;
		long endTime = 0;
		
		try {
			if (conn == null || conn.isClosed()) {
				throw new DBException("DB Connection is not available.");
			}
			
			conn.setAutoCommit(false);
			
			reportType = pRcsReportReq.getReportType();
			clientMsgKey = StringUtil.nvl(pRcsReportReq.getClientMsgKey().getString(true));
			recipientNum = StringUtil.nvl(pRcsReportReq.getRecipientNum().getString(true));
			
			// 2000: RCS 리포트
			if (reportType == PduConst.REPORT_TYPE_RCS) {
				logHead = "RCS";
				strQuery = new StringBuilder(" { ")
					.append("call ").append(cfDbSpPrefix).append(cfSpRcsTranRsltUpdate)
					.append("(?, ?, ?, ?, ?, ?) } ").toString();
			}
			cstmt = conn.prepareCall(strQuery);
			
		    // Parameter order must match the procedure signature: report code, RS id, client
		    // message key, carrier, result date, failover send time.
		    cstmt.setString(1, pRcsReportReq.getRcsReportCodeIB());
		    cstmt.setString(2, pRcsReportReq.getRsId());
		    cstmt.setString(3, clientMsgKey);
		    cstmt.setInt(4, pRcsReportReq.getCarrier());
		    // getDateRslt is treated as epoch milliseconds, as the Timestamp(long) constructor
		    // expects.
		    cstmt.setTimestamp(5, new Timestamp (pRcsReportReq.getDateRslt()));
			
			Timestamp tsFailoverDateSent = 
					(pRcsReportReq.getFailoverMtExecTime() > 0) ? new Timestamp (pRcsReportReq.getFailoverMtExecTime()) : null;
			cstmt.setTimestamp(6, tsFailoverDateSent);
			
			// The timer starts after binding, so the logged milliseconds cover only executeUpdate
			// plus commit.
			startTime = System.currentTimeMillis();
			
			updatedCount = cstmt.executeUpdate();
			conn.commit();
			
			endTime = System.currentTimeMillis();
			// The recipient number goes through hidePersonalInfo_r before logging, and the client
			// key and updated row count are logged alongside it.
			logger.info("{} RPT: SQ={}/{}/{}/{}ms", logHead, clientMsgKey, hidePersonalInfo_r(recipientNum), updatedCount, (endTime-startTime));
			
			// The callback runs only after the commit and inside its own try, so a callback
			// failure is logged and neither rolls back nor fails the already-committed report.
			try {
				if (reportType == PduConst.REPORT_TYPE_RCS && callbackManager.getUseRcsCallback()) {
					rcsCallback.doAfterDeque(
							reportType
							, dbIndex
							, clientMsgKey
							, recipientNum
							, pRcsReportReq.getRcsReportCodeIB()
							, pRcsReportReq.getCarrier()
							, pRcsReportReq.getDateRslt()
					);
				}
			} 
			catch (Exception e) {
				logger.error("Exception occurred when processing RCS REPORT callback doAfterDeque()", e);
			}
		}
		catch (DBException e) {
			try {conn.rollback();} catch (Exception e2) {}
			throw e;
		}
		catch (SQLException e) {
			try {conn.rollback();} catch (Exception e2) {}
			
			if(sqlStateCodeCheck(e.getSQLState())){
				throw new DBException(e.getMessage(),e);
			}else {
				throw new SysException(e.getMessage(),e);
			}
		}
		catch (Exception e) {
			try {conn.rollback();} catch (Exception e2) {}
			throw new IBException(e);
		}
		finally {
			try {cstmt.close();} catch (Exception e) {}
		}
		
		return updatedCount;
	}
	
	@Override
	public int updateMtResult(IBPduMtReportReq pMtReportReq) throws DBException, SysException, IBException {
		CallableStatement cstmt = null;
		String strQuery = null;
		String logHead = null;
		
		//결과변수
		int updatedCount = 0;
		int reportType = PduConst.REPORT_TYPE_SMT;

		String clientMsgKey = null;
		String recipientNum = null;
		long startTime = 0;
		long endTime = 0;
		
		try {
			if (conn == null || conn.isClosed()) {
				throw new DBException("DB Connection is not available.");
			}
			
			conn.setAutoCommit(false);
			
			reportType = pMtReportReq.getReportType();
			clientMsgKey = StringUtil.nvl(pMtReportReq.getClientMsgKey().getString(true));
			recipientNum = StringUtil.nvl(pMtReportReq.getRecipientNum().getString(true));
			
			// 1001: SMS 대체발송, 1003: MMS 대체발송
			if (reportType == PduConst.REPORT_TYPE_SMT) {
				logHead = "SMT";
				strQuery = new StringBuilder(" { ")
					.append("call ").append(cfDbSpPrefix).append(cfSpRcsFailoverMtRsltUpdate)
					.append("(?, ?, ?, ?, ?) } ").toString();
			}
			else if (reportType == PduConst.REPORT_TYPE_MMT) {
				logHead = "MMT";
				strQuery = new StringBuilder(" { ")
					.append("call ").append(cfDbSpPrefix).append(cfSpRcsFailoverMtRsltUpdate)
					.append("(?, ?, ?, ?, ?) } ").toString();
			}
			
			cstmt = conn.prepareCall(strQuery);

		    // Five parameters, in the same order as the RCS update but without the failover send
		    // time.
		    cstmt.setString(1, pMtReportReq.getMtReportCodeIB());
		    cstmt.setString(2, pMtReportReq.getRsId());
		    cstmt.setString(3, clientMsgKey);
		    cstmt.setInt(4, pMtReportReq.getCarrier());
		    cstmt.setTimestamp(5, new Timestamp (pMtReportReq.getDateRslt()));
			
			startTime = System.currentTimeMillis();
			
			updatedCount = cstmt.executeUpdate();
			conn.commit();
			
			endTime = System.currentTimeMillis();
			logger.info("{} RPT: SQ={}/{}/{}/{}ms", logHead, clientMsgKey, hidePersonalInfo_r(recipientNum), updatedCount, (endTime-startTime));
			
			try {
				// The callback fires only for SMT or MMT reports and only when the callback
				// manager enables RCS callbacks; it receives the MT report code in place of an RCS
				// code.
				if ((reportType == PduConst.REPORT_TYPE_SMT 
						|| reportType == PduConst.REPORT_TYPE_MMT)
				&& callbackManager.getUseRcsCallback()) {
					rcsCallback.doAfterDeque(
							reportType
							, dbIndex
							, clientMsgKey
							, recipientNum
							, pMtReportReq.getMtReportCodeIB()
							, pMtReportReq.getCarrier()
							, pMtReportReq.getDateRslt()
					);
				}
			} 
			catch (Exception e) {
				logger.error("Exception occurred when processing RCS Failover REPORT callback doAfterDeque()", e);
			}
		}
		catch (DBException e) {
			try {conn.rollback();} catch (Exception e2) {}
			throw e;
		}
		catch (SQLException e) {
			try {conn.rollback();} catch (Exception e2) {}
			
			if(sqlStateCodeCheck(e.getSQLState())){
				throw new DBException(e.getMessage(),e);
			}else {
				throw new SysException(e.getMessage(),e);
			}
		}
		catch (Exception e) {
			try {conn.rollback();} catch (Exception e2) {}
			throw new IBException(e);
		}
		finally {
			try {cstmt.close();} catch (Exception e) {}
		}
		
		return updatedCount;
	}

	@Override
	public int moveRcsToLog() throws SysException {
		
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;
		
		try{
			if (conn == null || conn.isClosed())
			{
				throw new DBException("DB Connection is not available.");
			}
				
			conn.setAutoCommit(false);
			
			// The move procedure takes the configured agent id as its single argument, so only
			// that agent's rows are handed to it.
			strQuery = new StringBuilder(" { ")
							.append("call ").append(cfDbSpPrefix).append(cfSpRcsTranLogMove)
							.append("(?) } ").toString();

			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, cfAgentId);
			
			// The returned count is the procedure's executeUpdate count from a single call.
			updatedCount += cstmt.executeUpdate();
			
			// The statement is closed before commit; the second close in finally is then a no-op,
			// since JDBC defines closing a closed Statement as having no effect.
			cstmt.close();
			conn.commit();
		}
		catch(SQLException e){
			try {conn.rollback();} catch (Exception e2) {}
			
			if(sqlStateCodeCheck(e.getSQLState())){
				throw new DBException(e.getMessage(),e);
			}else{
				throw new SysException(e.getMessage(),e);
			}
		}
		catch (DBException e) {
			try {conn.rollback();} catch (Exception e2) {}
			throw e;
		}
		catch(Exception e){
			try {conn.rollback();} catch (Exception e2) {}
			throw new SysException(e.getMessage(),e);
		}
		finally {
			try {cstmt.close();} catch (Exception e) {}
		}
		return updatedCount;
		
	}

	@Override
	public int moveFailoverToLog() throws SysException {
		
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;
		
		try{
			if (conn == null || conn.isClosed()) {
				throw new DBException("DB Connection is not available.");
			}
				
			conn.setAutoCommit(false);
			
			// Same pattern as moveRcsToLog, but with the failover-log move procedure.
			strQuery = new StringBuilder(" { ")
							.append("call ").append(cfDbSpPrefix).append(cfSpRcsFailoverLogMove)
							.append("(?) } ").toString();
			
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, cfAgentId);
			
			updatedCount += cstmt.executeUpdate();
			cstmt.close();
			
			conn.commit();
		}
		catch(SQLException e){
			try {conn.rollback();} catch (Exception e2) {}
			
			if(sqlStateCodeCheck(e.getSQLState())){
				throw new DBException(e.getMessage(),e);
			}
			else{
				throw new SysException(e.getMessage(),e);
			}
		}
		catch (DBException e) {
			try {conn.rollback();} catch (Exception e2) {}
			throw e;
		}
		catch(Exception e){
			try {conn.rollback();} catch (Exception e2) {}
			throw new SysException(e.getMessage(),e);
		}
		finally {
			try {cstmt.close();} catch (Exception e) {}
		}
		
		return updatedCount;
	}

	@Override
	public int deleteRcs() throws SysException {
		return 0;
	}


	@Override
	public int validationQuery() throws SysException {
		
		// 디비 연결 유무 SELECT 쿼리 실행
		PreparedStatement pstmt = null;
		// A one-row constant select is enough to prove a round trip to the server without touching
		// any table.
		String validation = "select 1";
		
		// No connection check, auto-commit change or commit happens here; a closed or broken
		// connection surfaces as an SQLException.
		try {
			pstmt = conn.prepareStatement(validation);
			pstmt.executeQuery();
			logger.debug("SELECT query is completed..");
			
		} 
		catch (SQLException e) {
			// The error is logged at info level and then rethrown, classified by SQLState like the
			// other methods.
			logger.info(e.getMessage());
			
			if(sqlStateCodeCheck(e.getSQLState())){
				throw new DBException(e.getMessage(),e);
			}
			else{
				throw new SysException(e.getMessage(),e);
			}
		}
		finally {
			try {pstmt.close();} catch (Exception e) {}
		}
		// Returns 0 on every success; a failed probe is reported only by the thrown exception.
		return 0;
	}
}
