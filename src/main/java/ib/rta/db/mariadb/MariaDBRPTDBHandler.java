/*
 * Records delivery-report results and does result-table housekeeping on MariaDB by calling stored
 * procedures through JDBC escape syntax, each name built from the configured prefix plus a
 * per-procedure name held by the parent handler. The write methods share one pattern on the
 * inherited connection: check it is open, turn auto-commit off, run one callable statement,
 * commit, and on failure roll back and map SQLException by SQL state to DBException or
 * SysException. The two report updates also time the call, log a masked recipient, and notify the
 * RCS callback after commit. The move and delete methods pass the agent id so the procedures act
 * on this agent's rows.
 */
package ib.rta.db.mariadb;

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

/**
 * MariaDB-specific report handler; the connection, procedure names, agent id, logger, callback
 * objects and dbIndex it uses all come from RPTDBHandler.
 */
public class MariaDBRPTDBHandler extends RPTDBHandler {

	public MariaDBRPTDBHandler() {
		super();
	}

	/**
	 * The index is kept by the parent and later passed to the callback as dbIndex, so each handler
	 * reports which database it wrote to.
	 */
	public MariaDBRPTDBHandler(int dbIndex) {
		super(dbIndex);
	}

	@Override
	public void init() throws IBException {
		super.init();
	}


    @Override
    public boolean createRcsTable() throws IBException {
        CallableStatement cstmt = null;
        // No parameters are bound, so the procedure is called with an empty argument list.
        String strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpRcsCreate).append("()} ").toString();

        // This check sits outside the try, so a closed connection throws straight to the caller
        // with no rollback attempt.
        if (!isConnected())
            throw new DBException("DB Connection is not available.");

        try {
            // With auto-commit off, the commit and rollback below bracket the procedure; the
            // connection stays in manual-commit mode after the method returns.
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);
            
            cstmt.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            // A failed rollback is swallowed so the caller sees the original SQL error rather than
            // the rollback error.
            try { conn.rollback(); } catch (Exception ignore) {}
            // sqlStateCodeCheck on the SQL state picks the type: true gives DBException, false
            // gives SysException.
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e.getMessage(), e);
            }
        } catch (Exception e) {
            try { conn.rollback(); } catch (Exception ignore) {}
            throw new IBException(e);
        } finally {
            // cstmt is still null if prepareCall threw; the resulting exception from close is
            // swallowed here.
            try { cstmt.close(); } catch (Exception e) { }
        }

        // True is returned only on success; every failure leaves by an exception.
        return true;
    }

    @Override
    public boolean createRcsLogTable(String yearMonth) throws IBException {
        CallableStatement cstmt = null;

        if (!isConnected())
            throw new DBException("DB Connection is not available.");

        // yearMonth is passed through unchecked as the single procedure argument.
        String strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpRcsLogCreate).append("( ? )} ").toString();

        try {
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);

            cstmt.setString(1, yearMonth);

            cstmt.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            try { conn.rollback(); } catch (Exception ignore) {}
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e.getMessage(), e);
            }
        } catch (Exception e) {
            try { conn.rollback(); } catch (Exception ignore) {}
            throw new IBException(e);
        } finally {
            try { cstmt.close(); } catch (Exception e) { }
        }
        return true;
    }

    @Override
    public int updateRcsResult(IBPduRcsReportReq pRcsReportReq) throws DBException, SysException, IBException {
        CallableStatement cstmt = null;
        String strQuery = null;
        String logHead = null;
        int updatedCount = 0;
        // This default is replaced by the request's own type before it is used.
        int reportType = PduConst.REPORT_TYPE_SMT;
        String clientMsgKey = null;
        String recipientNum = null;
        long startTime = 0;
        long endTime = 0;

        try {
            if(conn == null || conn.isClosed())
                throw new DBException("DB Connection is not available.");

            conn.setAutoCommit(false);

            reportType = pRcsReportReq.getReportType();
            // The key and number are taken from the PDU fields and passed through StringUtil.nvl
            // before binding and logging.
            clientMsgKey = StringUtil.nvl( pRcsReportReq.getClientMsgKey().getString(true) );
            recipientNum = StringUtil.nvl( pRcsReportReq.getRecipientNum().getString(true) );

            //RCS RESULT log
            if(reportType == PduConst.REPORT_TYPE_RCS) {
                logHead = "RCS";
                strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpRcsTranRsltUpdate)
                        .append("(?, ?, ?, ?, ?, ?)} ").toString();
            }

            cstmt = conn.prepareCall(strQuery);
            // Bind order must match the procedure signature: report code, rsId, message key,
            // carrier, result time, failover send time.
            cstmt.setString(1, pRcsReportReq.getRcsReportCodeIB());
            cstmt.setString(2, pRcsReportReq.getRsId());
            cstmt.setString(3, clientMsgKey);
            cstmt.setInt(4, pRcsReportReq.getCarrier());
            cstmt.setTimestamp(5, new Timestamp(pRcsReportReq.getDateRslt()));
            // A failover time of 0 or less is bound as SQL NULL; for example 0 gives null, while a
            // positive epoch millisecond value becomes a Timestamp.
            Timestamp tsFailoverDateSent = pRcsReportReq.getFailoverMtExecTime() > 0 ? new Timestamp(pRcsReportReq.getFailoverMtExecTime()) : null;
            cstmt.setTimestamp(6, tsFailoverDateSent);

            // The measured time covers both executeUpdate and commit, and feeds the last field of
            // the log line.
            startTime = System.currentTimeMillis();
            updatedCount = cstmt.executeUpdate();
            conn.commit();
            endTime = System.currentTimeMillis();

            // The recipient is logged only through hidePersonalInfo_r; the count is the rows the
            // procedure reported as changed.
            logger.info("{} RPT: SQ={}/{}/{}/{}ms", logHead, clientMsgKey,
                hidePersonalInfo_r(recipientNum), updatedCount, (endTime - startTime));

            // The callback runs after commit, so an exception here is logged and the committed
            // update stands.
            try {
                if (reportType == PduConst.REPORT_TYPE_RCS &&
                        callbackManager.getUseRcsCallback()) {
                    rcsCallback.doAfterDeque(reportType, dbIndex, clientMsgKey, recipientNum,
                            pRcsReportReq.getRcsReportCodeIB(), pRcsReportReq.getCarrier(), pRcsReportReq.getDateRslt());
                }
            } catch (Exception e) {
                logger.error("Exception occurred when processing RCS REPORT callback doAfterDeque()", e);
            }

        } catch (DBException e) {
            try { conn.rollback(); } catch (Exception ignore) {}
            throw e;
        } catch (SQLException e) {
            try { conn.rollback(); } catch (Exception ignore) {}
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e.getMessage(), e);
            }
        } catch (Exception e) {
            try { conn.rollback(); } catch (Exception ignore) {}
            throw new IBException(e);
        } finally {
            try { cstmt.close(); } catch (Exception e) { }
        }

        // 0 when the procedure matched no row; the caller gets no exception in that case.
        return updatedCount;
    }

    @Override

    public int updateMtResult(IBPduMtReportReq pMtReportReq) throws DBException, SysException, IBException {
        CallableStatement cstmt = null;
        String strQuery = null;
        String logHead = null;
        int updatedCount = 0;
        int reportType = PduConst.REPORT_TYPE_SMT;
        String clientMsgKey = null;
        String recipientNum = null;
        long startTime = 0;
        long endTime = 0;

        try {
            if(conn == null || conn.isClosed())
                throw new DBException("DB Connection is not available.");

            conn.setAutoCommit(false);
            reportType = pMtReportReq.getReportType();
            clientMsgKey = StringUtil.nvl( pMtReportReq.getClientMsgKey().getString(true) );
            recipientNum = StringUtil.nvl( pMtReportReq.getRecipientNum().getString(true) );

            //SM log
            if(reportType == PduConst.REPORT_TYPE_SMT) {
                logHead = "SMT";
                strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpRcsFailoverMtRsltUpdate)
                    .append("(?, ?, ?, ?, ?) } ").toString();
                
            //MM log
            } else if(reportType == PduConst.REPORT_TYPE_MMT) {
                logHead = "MMT";
                strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpRcsFailoverMtRsltUpdate)
                    .append("(?, ?, ?, ?, ?) } ").toString();
            }

            cstmt = conn.prepareCall(strQuery);
            // Five parameters, in procedure order: MT report code, rsId, message key, carrier,
            // result time; unlike the RCS update, there is no failover timestamp.
            cstmt.setString(1, pMtReportReq.getMtReportCodeIB());
            cstmt.setString(2, pMtReportReq.getRsId());
            cstmt.setString(3, clientMsgKey);
            cstmt.setInt(4, pMtReportReq.getCarrier());
            cstmt.setTimestamp(5, new Timestamp(pMtReportReq.getDateRslt()));

            startTime = System.currentTimeMillis();
            updatedCount = cstmt.executeUpdate();
            conn.commit();
            endTime = System.currentTimeMillis();

            logger.info("{} RPT: SQ={}/{}/{}/{}ms", logHead, clientMsgKey,
                hidePersonalInfo_r(recipientNum), updatedCount, (endTime - startTime));

            try {
                // The callback receives the MT report code in the slot where the RCS update passes
                // the RCS code.
                if ((reportType == PduConst.REPORT_TYPE_SMT || reportType == PduConst.REPORT_TYPE_MMT) &&
                        callbackManager.getUseRcsCallback()) {
                    rcsCallback.doAfterDeque(reportType, dbIndex, clientMsgKey, recipientNum,
                            pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(), pMtReportReq.getDateRslt());
                }
            } catch (Exception e) {
                logger.error("Exception occurred when processing RCS Failover REPORT callback doAfterDeque()", e);
            }

        } catch (DBException e) {
            try { conn.rollback(); } catch (Exception ignore) {}
            throw e;
        } catch (SQLException e) {
            try { conn.rollback(); } catch (Exception ignore) {}
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e.getMessage(), e);
            }
        } catch (Exception e) {
            try { conn.rollback(); } catch (Exception ignore) {}
            throw new IBException(e);
        }  finally {
            try { cstmt.close(); } catch (Exception e) { }
        }

        return updatedCount;
    }
    
    @Override
    public int moveRcsToLog() throws SysException {
    	CallableStatement cstmt = null;
        String strQuery = null;
        int updatedCount = 0;

        try {
            if(conn == null || conn.isClosed())
                throw new DBException("DB Connection is not available.");

            conn.setAutoCommit(false);
        
        // The procedure takes the agent id, so only this agent's rows are moved.
        strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpRcsTranLogMove)
                                                    .append("(?)} ").toString();

        cstmt = conn.prepareCall(strQuery);
        cstmt.setString(1, cfAgentId);

        // Adding to a counter that starts at 0 gives the procedure's single update count.
        updatedCount += cstmt.executeUpdate();
        // The statement is closed before commit; the close in finally then runs on an
        // already-closed statement and any error is ignored.
        cstmt.close();        
        conn.commit();
        } catch (SQLException e) {
            try { conn.rollback(); } catch (Exception ignore) {}
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e.getMessage(), e);
            }
        } catch (DBException e) {
            try { conn.rollback(); } catch (Exception ignore) {}
            throw e;
        } catch (Exception e) {
            try { conn.rollback(); } catch (Exception ignore) {}
            // Non-SQL failures become SysException, keeping within the method's declared throws
            // clause.
            throw new SysException(e);
        } finally {
            try { cstmt.close(); } catch (Exception e) { }
        }

        return updatedCount;
    }

    @Override
    public int moveFailoverToLog() throws SysException {
        CallableStatement cstmt = null;
        String strQuery = null;
        int updatedCount = 0;
    
        try {
            if(conn == null || conn.isClosed())
                throw new DBException("DB Connection is not available.");
    
            conn.setAutoCommit(false);
            
            strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpRcsFailoverLogMove)
                                                    .append("(?) } ").toString();
    
            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, cfAgentId);
    
            // The returned count is whatever the procedure reports as affected rows.
            updatedCount += cstmt.executeUpdate();
            cstmt.close();
            conn.commit();
        } catch (SQLException e) {
            try { conn.rollback(); } catch (Exception ignore) {}
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e.getMessage(), e);
            }
        } catch (DBException e) {
            try { conn.rollback(); } catch (Exception ignore) {}
            throw e;
        } catch (Exception e) {
            try { conn.rollback(); } catch (Exception ignore) {}
            throw new SysException(e.getMessage(), e);
        } finally {
            try { cstmt.close(); } catch (Exception e) { }
        }
        return updatedCount;
    }

    @Override
    public int deleteRcs() throws SysException {
        CallableStatement cstmt = null;
        String strQuery = null;
        int updatedCount = 0;

        try {
            if(conn == null || conn.isClosed())
                throw new DBException("DB Connection is not available.");
    
            conn.setAutoCommit(false);
        
            strQuery = new StringBuilder("{call ").append(cfDbSpPrefix).append(cfSpRcsTranRsltDelete)
                                                    .append("(?) }").toString();
            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, cfAgentId);
            updatedCount = cstmt.executeUpdate();
            cstmt.close();
            conn.commit();
        } catch (SQLException e) {
            try { conn.rollback(); } catch (Exception ignore) {}
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e.getMessage(), e);
            }
        } catch (DBException e) {
            try { conn.rollback(); } catch (Exception ignore) {}
            throw e;
        } catch (Exception e) {
            try { conn.rollback(); } catch (Exception ignore) {}
            throw new SysException(e.getMessage(), e);
        } finally {
            try { cstmt.close(); } catch (Exception e) { }
        }
        return updatedCount;
    }

    @Override
    public int validationQuery() throws SysException {
        PreparedStatement pstmt = null;
        // A minimal statement used as a connection liveness probe.
        String validation = "select 1";

        try {
            pstmt = conn.prepareStatement(validation);
            // The result set is not read; only whether the query runs matters.
            pstmt.executeQuery();
            logger.debug("SELECT query is completed..");

        } catch (SQLException e) {
            // The message is logged before the same SQL-state mapping used by the write methods.
            logger.info(e.getMessage());
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e.getMessage(), e);
            }
        } finally {
            try { pstmt.close(); } catch (Exception e) { }
        }
        // Always 0 on success; failure is signalled only by the thrown exception.
        return 0;
    }

}
