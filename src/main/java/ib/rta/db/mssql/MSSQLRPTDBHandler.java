/*
 * Runs RCS report bookkeeping against an MSSQL database through stored procedures. Each call name
 * is cfDbSpPrefix joined to a per-task procedure name inherited from RPTDBHandler. Most methods
 * check the shared connection conn, turn auto-commit off, bind parameters, apply the optional
 * query timeout, then execute and commit. On failure they roll back and rethrow as DBException,
 * SysException or IBException. The two update methods write RCS and failover SMS/MMS delivery
 * results, log the timing, then hand the same data to the RCS callback when it is enabled. The
 * move methods pass the configured agent id to log-move procedures, while deleteRcs and
 * validationQuery give a no-op and a connection probe.
 */
package ib.rta.db.mssql;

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

@SuppressWarnings("Duplicates")
public class MSSQLRPTDBHandler extends RPTDBHandler {

    public MSSQLRPTDBHandler() {}

    /**
     * Passes dbIndex to RPTDBHandler; both update methods later forward this index to
     * rcsCallback.doAfterDeque.
     */
    public MSSQLRPTDBHandler(int dbIndex) {
        super(dbIndex);
    }

    /**
     * Delegates entirely to RPTDBHandler.init; this class adds no setup of its own.
     */
    public void init() throws IBException {
        super.init();
    }

    /**
     * [Function]
     *           RCS 를 위한 RCS TABLE 들을 생성한다.
     *
     * @return true/false
     * @throws IBException
     */
    public boolean createRcsTable() throws IBException {

        CallableStatement cstmt = null;

        // Builds JDBC escape syntax for a parameterless call, shaped as " { call " + cfDbSpPrefix
        // + cfSpRcsCreate + "() } ", so the procedure name is the two settings concatenated.
        final String strQuery = new StringBuilder(" { call ")
                .append(cfDbSpPrefix)
                .append(cfSpRcsCreate).append("() } ").toString();

        // The check sits before the try, so an unavailable connection throws DBException directly
        // and no rollback is attempted.
        if (!this.isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            // Auto-commit is turned off so the work is committed explicitly below and can be
            // undone by the rollbacks in the catch blocks; nothing here turns it back on.
            conn.setAutoCommit(false);

            cstmt = conn.prepareCall(strQuery);

            // The timeout applies only when the flag is exactly "Y", case-sensitive; any other
            // value leaves the driver's default in place.
            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            // The affected-row count is discarded; the method returns true whenever no exception
            // occurs.
            cstmt.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            // Rollback failures are swallowed so the caller sees the original error;
            // sqlStateCodeCheck on the SQLSTATE decides between DBException and SysException.
            try { conn.rollback(); } catch (Exception ex) { }
            if (sqlStateCodeCheck(e.getSQLState()))
                throw new DBException(e.getMessage(), e);
            else
                throw new SysException(e.getMessage(), e);
        } catch (Exception e) {
            // Any non-SQL failure is rolled back too and wrapped as a generic IBException.
            try { conn.rollback(); } catch (Exception ex) { }
            throw new IBException(e);
        } finally {
            // Runs on every path; the empty catch also absorbs the NullPointerException raised
            // when prepareCall failed and cstmt is still null.
            try { cstmt.close(); } catch (Exception e) { }
        }

        return true;
    }

    /**
     * [Function]
     *           RCS_LOG_YYYYMM(LOG TABLE) 들을 생성한다.
     *
     * @return true/false
     * @throws IBException
     */
    public boolean createRcsLogTable(String yearMonth) throws IBException {

        CallableStatement cstmt = null;

        // As in createRcsTable, this throws before the try, so no rollback is attempted.
        if (!this.isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        // Same call shape with one input placeholder, e.g. " { call " + cfDbSpPrefix +
        // cfSpRcsLogCreate + "( ? ) } ".
        final String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix)
                .append(cfSpRcsLogCreate).append("( ? ) } ").toString();

        try {
            conn.setAutoCommit(false);

            cstmt = conn.prepareCall(strQuery);
            // yearMonth is bound as given, with no format check here.
            cstmt.setString(1, yearMonth);

            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            cstmt.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            try { conn.rollback(); } catch (Exception ex) { }
            if (sqlStateCodeCheck(e.getSQLState()))
                throw new DBException(e.getMessage(), e);
            else
                throw new SysException(e.getMessage(), e);
        } catch (Exception e) {
            try { conn.rollback(); } catch (Exception ex) { }
            throw new IBException(e);
        } finally {
            try { cstmt.close(); } catch (Exception e) { }
        }

        return true;
    }

    /**
     * [Function]
     *           RCS 테이블의 RCS REPORT 결과를 업데이트 한다.
     *
     * @param pRcsReportReq RcsReportReq
     * @return Update된 갯수
     * @throws DBException
     * @throws SysException
     * @throws IBException
     */
    public int updateRcsResult(IBPduRcsReportReq pRcsReportReq) throws DBException, SysException, IBException {
        CallableStatement cstmt = null;
        String strQuery = null;
        String logHead = null;

        int updatedCount = 0;
        int reportType = PduConst.REPORT_TYPE_SMT;

        String clientMsgKey = null;
        String recipientNum = null;

        long startTime = 0L;
        long endTime = 0L;

        try {
            // Here the check is inside the try, so its DBException reaches the DBException handler
            // below, which rolls back and rethrows it unchanged.
            if (conn == null || conn.isClosed()) {
                throw new DBException("DB Connection is not available.");
            }

            conn.setAutoCommit(false);

            /** RCS_TRAN 테이블 업데이트 **/
            reportType = pRcsReportReq.getReportType();
            // getClientMsgKey() and getRecipientNum() are dereferenced directly, so a PDU lacking
            // either field fails with an exception that ends up wrapped as IBException.
            clientMsgKey = StringUtil.nvl(pRcsReportReq.getClientMsgKey().getString(true));
            recipientNum = StringUtil.nvl(pRcsReportReq.getRecipientNum().getString(true));

            // 2000: RCS report
            if (reportType == PduConst.REPORT_TYPE_RCS) {
                logHead = "RCS";

                // The six placeholders match the bindings below in order: RCS result code, RS id,
                // client key, carrier, result time, failover send time.
                strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix)
                        .append(cfSpRcsTranRsltUpdate)
                        .append("(?, ?, ?, ?, ?, ?) } ").toString();
            }

            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, pRcsReportReq.getRcsReportCodeIB());
            cstmt.setString(2, pRcsReportReq.getRsId());
            cstmt.setString(3, clientMsgKey);
            cstmt.setInt(4, pRcsReportReq.getCarrier());
            // getDateRslt is read as epoch milliseconds by the Timestamp constructor.
            cstmt.setTimestamp(5, new Timestamp(pRcsReportReq.getDateRslt()));
            // A failover execution time of zero or less is treated as absent and bound as a null
            // Timestamp instead of the epoch; 0 gives null, while a positive millisecond value
            // becomes that instant.
            Timestamp tsFailoverDateSent = (pRcsReportReq.getFailoverMtExecTime() > 0) ?
                    new Timestamp(pRcsReportReq.getFailoverMtExecTime()) : null;
            cstmt.setTimestamp(6, tsFailoverDateSent);

            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            // The timer spans both execute and commit; start 1000 and end 1035 would log 35ms.
            startTime = System.currentTimeMillis();
            updatedCount = cstmt.executeUpdate();

            conn.commit();
            endTime = System.currentTimeMillis();

            // The recipient number is masked through hidePersonalInfo_r for the log only; the
            // callback below gets the unmasked value.
            logger.info("{} RPT: SQ={}/{}/{}/{}ms", logHead, clientMsgKey,
                    hidePersonalInfo_r(recipientNum), updatedCount,(endTime - startTime));

            // The callback runs after commit inside its own try, so a callback failure is only
            // logged and cannot roll back or fail the committed update.
            try {
                // Fires only when the report type is RCS and getUseRcsCallback() returns true.
                if ( (reportType == PduConst.REPORT_TYPE_RCS) && callbackManager.getUseRcsCallback()) {
                    rcsCallback.doAfterDeque(reportType, dbIndex, clientMsgKey,
                            recipientNum, pRcsReportReq.getRcsReportCodeIB(), pRcsReportReq.getCarrier(),
                            pRcsReportReq.getDateRslt());
                }
            } catch (Exception e) {
                logger.error("Exception occurred when processing RCS REPORT callback doAfterDeque()", e);
            }
        } catch (DBException e) {
            // DBException is caught ahead of the broader handlers so it is rethrown as-is rather
            // than wrapped as IBException.
            try { conn.rollback(); } catch (Exception ex) { }
            throw e;
        } catch (SQLException e) {
            try { conn.rollback(); } catch (Exception ex) { }
            if (sqlStateCodeCheck(e.getSQLState()))
                throw new DBException(e.getMessage(), e);
            else
                throw new SysException(e.getMessage(), e);
        } catch (Exception e) {
            try { conn.rollback(); } catch (Exception ex) { }
            throw new IBException(e);
        } finally {
            try { cstmt.close(); } catch (Exception e) { }
        }
        // Returns the count reported by the call; 0 is returned normally, not treated as an error.
        return updatedCount;
    }

    /**
     * [Function]
     *           RCS 테이블의 RCS Failover MT REPORT 결과를 업데이트 한다.
     *
     * @param pMtReportReq MtReportReq
     * @return Update된 갯수
     * @throws DBException
     * @throws SysException
     * @throws IBException
     */
    public int updateMtResult(IBPduMtReportReq pMtReportReq) throws DBException, SysException, IBException {
        CallableStatement cstmt = null;
        String strQuery = null;
        String logHead = null;

        int updatedCount = 0;
        int reportType = PduConst.REPORT_TYPE_SMT;

        String clientMsgKey = null;
        String recipientNum = null;

        long startTime = 0L;
        long endTime = 0L;

        try {
            // As in updateRcsResult, an unavailable connection goes through the DBException
            // handler, which rolls back and rethrows.
            if (conn == null || conn.isClosed()) {
                throw new DBException("DB Connection is not available.");
            }

            conn.setAutoCommit(false);

            reportType = pMtReportReq.getReportType();
            clientMsgKey = StringUtil.nvl(pMtReportReq.getClientMsgKey().getString(true));
            recipientNum = StringUtil.nvl(pMtReportReq.getRecipientNum().getString(true));

            // 1001: SMS failover report, 1003: MMS failover report
            if (reportType == PduConst.REPORT_TYPE_SMT) {
                logHead = "SMT";
                strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix)
                        .append(cfSpRcsFailoverMtRsltUpdate)
                        .append("(?, ?, ?, ?, ?) } ").toString();
            } else if (reportType == PduConst.REPORT_TYPE_MMT) {
                logHead = "MMT";
                strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix)
                        .append(cfSpRcsFailoverMtRsltUpdate)
                        .append("(?, ?, ?, ?, ?) } ").toString();
            }

            cstmt = conn.prepareCall(strQuery);
            // Bindings mirror the first five of updateRcsResult, using the MT report code and no
            // failover send time.
            cstmt.setString(1, pMtReportReq.getMtReportCodeIB());
            cstmt.setString(2, pMtReportReq.getRsId());
            cstmt.setString(3, clientMsgKey);
            cstmt.setInt(4, pMtReportReq.getCarrier());
            cstmt.setTimestamp(5, new Timestamp(pMtReportReq.getDateRslt()));

            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            // Timing again covers execute plus commit, logged in milliseconds with the masked
            // recipient.
            startTime = System.currentTimeMillis();
            updatedCount = cstmt.executeUpdate();
            conn.commit();
            endTime = System.currentTimeMillis();

            logger.info("{} RPT: SQ={}/{}/{}/{}ms", logHead, clientMsgKey,
                    hidePersonalInfo_r(recipientNum), updatedCount,(endTime - startTime));

            try {
                // After commit, the callback fires for either failover type when enabled, carrying
                // the MT report code in place of the RCS code.
                if (( (reportType == PduConst.REPORT_TYPE_SMT) ||
                     (reportType == PduConst.REPORT_TYPE_MMT)) &&
                      callbackManager.getUseRcsCallback()) {
                    rcsCallback.doAfterDeque(reportType, dbIndex, clientMsgKey,
                            recipientNum, pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(),
                            pMtReportReq.getDateRslt());
                }
            } catch (Exception e) {
                logger.error("Exception occurred when processing RCS Failover REPORT callback doAfterDeque()", e);
            }
        } catch (DBException e) {
            try { conn.rollback(); } catch (Exception ex) { }
            throw e;
        } catch (SQLException e) {
            try { conn.rollback(); } catch (Exception ex) { }
            // SQLSTATE classification matches the other methods: DBException when
            // sqlStateCodeCheck is true, otherwise SysException.
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e.getMessage(), e);
            }
        } catch (Exception e) {
            try { conn.rollback(); } catch (Exception ex) { }
            throw new IBException(e);
        } finally {
            try { cstmt.close(); } catch (Exception e) { }
        }
        return updatedCount;
    }

    /**
     * [Function]
     *           RCS 테이블의 결과 처리된 레코드를 LOG 테이블(RCS_LOG_YYYYMM)로 이동시킨다.
     *           - RCS_TRAN -> RCS_LOG_YYYYMM
     *
     * @return Insert 된 갯수
     * @throws SysException
     */
    public int moveRcsToLog() throws SysException {
        CallableStatement cstmt = null;
        String strQuery = null;
        int updatedCount = 0;

        try {
            if (conn == null || conn.isClosed()) {
                throw new DBException("DB Connection is not available.");
            }

            conn.setAutoCommit(false);

            // Builds " { call " + cfDbSpPrefix + cfSpRcsTranLogMove + "(?) } "; cfAgentId is the
            // procedure's only argument.
            strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix)
                    .append(cfSpRcsTranLogMove)
                    .append("(?) } ").toString();

            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, cfAgentId);

            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            // updatedCount starts at 0, so += yields exactly this call's count; the statement is
            // closed before commit, and the second close in finally is a no-op under JDBC rules.
            updatedCount += cstmt.executeUpdate();
            cstmt.close();

            conn.commit();
        } catch (SQLException e) {
            try { conn.rollback(); } catch (Exception ex) { }
            if (sqlStateCodeCheck(e.getSQLState()))
                throw new DBException(e.getMessage(), e);
            else
                throw new SysException(e.getMessage(), e);
        } catch (DBException e) {
            try { conn.rollback(); } catch (Exception ex) { }
            throw e;
        } catch (Exception e) {
            // Other failures become SysException here, not IBException as in the update methods.
            try { conn.rollback(); } catch (Exception ex) { }
            throw new SysException(e.getMessage(), e);
        } finally {
            try { cstmt.close(); } catch (Exception e) { }
        }

        return updatedCount;
    }

    /**
     * [Function]
     *           RCS Failover 테이블의 결과 처리된 레코드를 LOG 테이블(RCS_FAILOVER_LOG_YYYYMM)로 이동시킨다.
     *           - RCS_TRAN_FAILOVER -> RCS_FAILOVER_LOG_YYYYMM
     *
     * @return Insert 된 갯수
     * @throws SysException
     */
    public int moveFailoverToLog() throws SysException {
        CallableStatement cstmt = null;
        String strQuery = null;
        int updatedCount = 0;

        try {
            if (conn == null || conn.isClosed()) {
                throw new DBException("DB Connection is not available.");
            }

            conn.setAutoCommit(false);

            // Same flow as moveRcsToLog, calling cfSpRcsFailoverLogMove with the agent id.
            strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix)
                    .append(cfSpRcsFailoverLogMove)
                    .append("(?) } ").toString();

            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, cfAgentId);

            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            // Counts and closes exactly as in moveRcsToLog before committing.
            updatedCount += cstmt.executeUpdate();
            cstmt.close();

            conn.commit();
        } catch (SQLException e) {
            try { conn.rollback(); } catch (Exception ex) { }
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e.getMessage(), e);
            }
        } catch (DBException e) {
            try { conn.rollback(); } catch (Exception ex) { }
            throw e;
        } catch (Exception e) {
            try { conn.rollback(); } catch (Exception ex) { }
            throw new SysException(e.getMessage(), e);
        } finally {
            try { cstmt.close(); } catch (Exception e) { }
        }

        return updatedCount;
    }


    /**
     * [Function]
     *          MSSQL 에서는 삭제 처리를 하지 않는다.
     *
     * @return 항상 0
     * @throws SysException
     */
    public int deleteRcs() throws SysException {
        // Returns 0 without touching the connection, so a caller reading it as a deleted-row count
        // sees nothing deleted.
        return 0;
    }


    /**
     * [Function]
     *           database 가용여부 확인을 위한 임의의 데이터 조회
     *
     * @return 항상 0
     * @throws SysException
     */
    public int validationQuery() throws SysException {
        PreparedStatement pstmt = null;
        // A constant query used only to prove the connection can run a statement; its result set
        // is never read.
        String validation = "select 1";
        // Unlike the other methods this neither checks conn first nor changes auto-commit, and it
        // never commits or rolls back.
        try {
            pstmt = conn.prepareStatement(validation);
            pstmt.executeQuery();
            logger.debug("SELECT query is completed..");
        } catch (SQLException e) {
            // The driver message is logged at info before the error is classified and rethrown.
            logger.info(e.getMessage());
            if (sqlStateCodeCheck(e.getSQLState()))
                throw new DBException(e.getMessage(), e);
            else
                throw new SysException(e.getMessage(), e);
        } finally {
            try { pstmt.close(); } catch (Exception e) { }
        }

        // Success always returns 0; failure is signalled only by an exception.
        return 0;
    }

}
