/*
 * Runs the Oracle stored procedures behind RCS report handling: it creates the working and monthly
 * log tables, writes delivery results taken from report PDUs, moves finished rows into log tables,
 * and checks that the connection is alive. Most methods wrap one procedure call in an anonymous
 * PL/SQL block of the form " begin <cfDbSpPrefix><cfPkgRcs>.<procedure>(args); end; ", built from
 * inherited configuration fields. Each such method needs the inherited connection conn to be open,
 * turns auto-commit off, runs the call, and then commits or rolls back. An SQLException becomes a
 * DBException or a SysException depending on sqlStateCodeCheck. After a commit, the two
 * result-update methods log the timing and may pass the result to rcsCallback.
 */
package ib.rta.db.oracle;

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
 * Oracle form of RPTDBHandler. The connection, configuration fields, logger and callbacks all come
 * from the parent, and init() must have run before any call here.
 */
public class OracleRPTDBHandler extends RPTDBHandler {

    public OracleRPTDBHandler() {
        super();
    }

    /**
     * The dbIndex given to the parent is passed on to rcsCallback.doAfterDeque. Callbacks from
     * several handlers can therefore be told apart by database.
     */
    public OracleRPTDBHandler(int dbIndex) {
        super(dbIndex);
    }

    @Override
    public void init() throws IBException {
        super.init();
    }

    /**
     * Calls the RCS table-creation procedure with no arguments. The method either returns true or
     * throws, so callers never see false.
     */
    @Override
    public boolean createRcsTable() throws IBException {
        CallableStatement cstmt = null;

        String strQuery =
                new StringBuilder(" begin ")
                        .append(cfDbSpPrefix)
                        .append(cfPkgRcs)
                        .append(".")
                        .append(cfSpRcsCreate)
                        .append("; \n ")
                        .append(" end; \n ")
                        .toString();

        // This check runs before any statement is prepared. If the connection is unavailable,
        // nothing is rolled back and no close is attempted.
        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            // Auto-commit is switched off so that the explicit commit, or the rollback in the
            // catch blocks, decides whether the procedure's work is kept.
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);

            // The timeout applies only when the flag is exactly "Y", because the comparison is
            // case-sensitive. JDBC reads cfDbQueryTimeout as seconds.
            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            cstmt.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception ee) {
            }

            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e.getMessage(), e);
            }
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception ee) {
            }

            throw new IBException(e);
        } finally {
            // If prepareCall failed, cstmt is still null here. The resulting exception is
            // swallowed, so the original error still propagates.
            try {
                cstmt.close();
            } catch (Exception ee) {
            }
        }

        return true;
    }

    @Override
    public boolean createRcsLogTable(String yearMonth) throws IBException {
        CallableStatement cstmt = null;

        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        String strQuery =
                new StringBuilder(" begin ")
                        .append(cfDbSpPrefix)
                        .append(cfPkgRcs)
                        .append(".")
                        .append(cfSpRcsLogCreate)
                        .append("( ? ); \n ")
                        .append(" end; \n ")
                        .toString();

        try {
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, yearMonth);

            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            cstmt.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception ee) {
            }

            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e.getMessage(), e);
            }
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception ee) {
            }

            throw new IBException(e);
        } finally {
            try {
                cstmt.close();
            } catch (Exception ee) {
            }
        }

        return true;
    }

    /**
     * Writes one RCS delivery result through the cfSpRcsTranRsltUpdate procedure and returns the
     * count from executeUpdate. After the commit, it may notify the callback.
     */
    @Override
    public int updateRcsResult(IBPduRcsReportReq pRcsReportReq)
            throws DBException, SysException, IBException {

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
            // This DBException is thrown inside the try, so the DBException catch below receives
            // it, attempts a rollback and rethrows it unchanged.
            if (conn == null || conn.isClosed()) {
                throw new DBException("DB Connection is not available.");
            }

            conn.setAutoCommit(false);

            reportType = pRcsReportReq.getReportType();
            clientMsgKey =
                    StringUtil.nvl(pRcsReportReq.getClientMsgKey().getString(true));
            recipientNum =
                    StringUtil.nvl(pRcsReportReq.getRecipientNum().getString(true));

            // A procedure call is built only for REPORT_TYPE_RCS, and logHead is set to "RCS" to
            // tag the log line.
            if (reportType == PduConst.REPORT_TYPE_RCS) {
                logHead = "RCS";
                strQuery =
                        new StringBuilder(" begin ")
                                .append(cfDbSpPrefix)
                                .append(cfPkgRcs)
                                .append(".")
                                .append(cfSpRcsTranRsltUpdate)
                                .append("(?, ?, ?, ?, ?, ?); \n ")
                                .append(" end; \n ")
                                .toString();
            }

            cstmt = conn.prepareCall(strQuery);
            // Bind order: 1 is the report code, 2 is rsId, 3 is the client message key, 4 is the
            // carrier, and 5 is the result time. The long from getDateRslt() is treated as epoch
            // milliseconds.
            cstmt.setString(1, pRcsReportReq.getRcsReportCodeIB());
            cstmt.setString(2, pRcsReportReq.getRsId());
            cstmt.setString(3, clientMsgKey);
            cstmt.setInt(4, pRcsReportReq.getCarrier());
            cstmt.setTimestamp(5, new Timestamp(pRcsReportReq.getDateRslt()));

            // Only a positive failover execution time becomes a Timestamp. A value of 0 or less,
            // for example 0 when no failover MT was sent, passes null for parameter 6.
            Timestamp tsFailoverDateSent =
                    (pRcsReportReq.getFailoverMtExecTime() > 0)
                            ? new Timestamp(pRcsReportReq.getFailoverMtExecTime())
                            : null;

            cstmt.setTimestamp(6, tsFailoverDateSent);

            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            // The measured time covers both executeUpdate and commit. The log line masks the
            // recipient number with hidePersonalInfo_r and shows the key, the row count and the
            // elapsed milliseconds.
            startTime = System.currentTimeMillis();
            updatedCount = cstmt.executeUpdate();
            conn.commit();
            endTime = System.currentTimeMillis();
            logger.info("{} RPT: SQ={}/{}/{}/{}ms", logHead, clientMsgKey,
                    hidePersonalInfo_r(recipientNum), updatedCount,
                    endTime - startTime);

            // The callback runs after the commit and in its own try block. A callback failure is
            // only logged, so it never rolls back the update or changes the returned count.
            try {
                if (reportType == PduConst.REPORT_TYPE_RCS
                        && callbackManager.getUseRcsCallback()) {
                    rcsCallback.doAfterDeque(reportType, dbIndex, clientMsgKey,
                            recipientNum, pRcsReportReq.getRcsReportCodeIB(),
                            pRcsReportReq.getCarrier(),
                            pRcsReportReq.getDateRslt());
                }
            } catch (Exception e) {
                logger.error("Exception occurred when processing RCS REPORT callback doAfterDeque()", e);
            }
        } catch (DBException e) {
            try {
                conn.rollback();
            } catch (Exception ee) {
            }

            throw e;

        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception ee) {
            }

            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e.getMessage(), e);
            }
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception ee) {
            }

            // Unexpected exceptions, including runtime exceptions raised by the PDU getters, are
            // rolled back and wrapped in IBException.
            throw new IBException(e);
        } finally {
            try {
                cstmt.close();
            } catch (Exception ee) {
            }
        }
        return updatedCount;
    }

    @Override
    public int updateMtResult(IBPduMtReportReq pMtReportReq)
            throws DBException, SysException, IBException {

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
            if (conn == null || conn.isClosed()) {
                throw new DBException("DB Connection is not available.");
            }

            conn.setAutoCommit(false);

            reportType = pMtReportReq.getReportType();
            clientMsgKey =
                    StringUtil.nvl(pMtReportReq.getClientMsgKey().getString(true));
            recipientNum =
                    StringUtil.nvl(pMtReportReq.getRecipientNum().getString(true));

            // SMT and MMT produce identical call text. Keeping the two branches separate lets
            // logHead record which type arrived.
            if (reportType == PduConst.REPORT_TYPE_SMT) {
                logHead = "SMT";
                strQuery =
                        new StringBuilder(" begin ")
                                .append(cfDbSpPrefix)
                                .append(cfPkgRcs)
                                .append(".")
                                .append(cfSpRcsFailoverMtRsltUpdate)
                                .append("(?, ?, ?, ?, ?); \n ")
                                .append(" end; \n ")
                                .toString();
            } else if (reportType == PduConst.REPORT_TYPE_MMT) {
                logHead = "MMT";
                strQuery =
                        new StringBuilder(" begin ")
                                .append(cfDbSpPrefix)
                                .append(cfPkgRcs)
                                .append(".")
                                .append(cfSpRcsFailoverMtRsltUpdate)
                                .append("(?, ?, ?, ?, ?); \n ")
                                .append(" end; \n ")
                                .toString();
            }

            cstmt = conn.prepareCall(strQuery);
            // Bind order matches the first five parameters of the RCS update, but the report code
            // here comes from getMtReportCodeIB().
            cstmt.setString(1, pMtReportReq.getMtReportCodeIB());
            cstmt.setString(2, pMtReportReq.getRsId());
            cstmt.setString(3, clientMsgKey);
            cstmt.setInt(4, pMtReportReq.getCarrier());
            cstmt.setTimestamp(5, new Timestamp(pMtReportReq.getDateRslt()));

            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            startTime = System.currentTimeMillis();
            updatedCount = cstmt.executeUpdate();
            conn.commit();
            endTime = System.currentTimeMillis();
            logger.info("{} RPT: SQ={}/{}/{}/{}ms", logHead, clientMsgKey,
                    hidePersonalInfo_r(recipientNum), updatedCount,
                    endTime - startTime);

            try {
                // The callback runs for SMT or MMT reports when callbackManager enables RCS
                // callbacks. It receives the MT report code, so the same rcsCallback sees both RCS
                // and failover results.
                if ((reportType == PduConst.REPORT_TYPE_SMT
                        || reportType == PduConst.REPORT_TYPE_MMT)
                        && callbackManager.getUseRcsCallback()) {
                    rcsCallback.doAfterDeque(reportType, dbIndex, clientMsgKey,
                            recipientNum, pMtReportReq.getMtReportCodeIB(),
                            pMtReportReq.getCarrier(),
                            pMtReportReq.getDateRslt());
                }
            } catch (Exception e) {
                logger.error("Exception occurred when processing RCS Failover REPORT callback doAfterDeque()", e);
            }
        } catch (DBException e) {
            // A connection failure found at the start is rolled back and rethrown unchanged, as in
            // updateRcsResult.
            try {
                conn.rollback();
            } catch (Exception ee) {
            }

            throw e;

        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception ee) {
            }

            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e.getMessage(), e);
            }
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception ee) {
            }

            throw new IBException(e);
        } finally {
            try {
                cstmt.close();
            } catch (Exception ee) {
            }
        }
        return updatedCount;
    }


    @Override
    public int moveRcsToLog() throws SysException {

        CallableStatement cstmt = null;
        String strQuery = null;

        int updatedCount = 0;

        try {
            if (conn == null || conn.isClosed()) {
                throw new DBException("DB Connection is not available.");
            }

            conn.setAutoCommit(false);

            strQuery =
                    new StringBuilder(" begin ")
                            .append(cfDbSpPrefix)
                            .append(cfPkgRcs)
                            .append(".")
                            .append(cfSpRcsTranLogMove)
                            .append("(?); \n ")
                            .append(" end; \n ")
                            .toString();

            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, cfAgentId);

            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            // updatedCount starts at 0 and only one call is made, so += simply stores that call's
            // count.
            updatedCount += cstmt.executeUpdate();

            // The statement is closed before the commit and closed again in finally. Under JDBC,
            // closing a statement that is already closed does nothing.
            cstmt.close();
            conn.commit();

        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception ee) {
            }

            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e.getMessage(), e);
            }
        } catch (DBException e) {
            try {
                conn.rollback();
            } catch (Exception ee) {
            }

            throw e;
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception ee) {
            }

            throw new SysException(e.getMessage(), e);
        } finally {
            try {
                cstmt.close();
            } catch (Exception ee) {
            }
        }

        return updatedCount;
    }

    @Override
    public int moveFailoverToLog() throws SysException {

        CallableStatement cstmt = null;
        String strQuery = null;

        int updatedCount = 0;

        try {
            if (conn == null || conn.isClosed()) {
                throw new DBException("DB Connection is not available.");
            }

            conn.setAutoCommit(false);

            strQuery =
                    new StringBuilder(" begin ")
                            .append(cfDbSpPrefix)
                            .append(cfPkgRcs)
                            .append(".")
                            .append(cfSpRcsFailoverLogMove)
                            .append("(?); \n ")
                            .append(" end; \n ")
                            .toString();

            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, cfAgentId);

            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            // The returned value is the row count reported by executeUpdate for the PL/SQL block.
            updatedCount += cstmt.executeUpdate();

            cstmt.close();
            conn.commit();

        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception ee) {
            }

            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e.getMessage(), e);
            }
        } catch (DBException e) {
            try {
                conn.rollback();
            } catch (Exception ee) {
            }

            throw e;
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception ee) {
            }

            throw new SysException(e.getMessage(), e);
        } finally {
            try {
                cstmt.close();
            } catch (Exception ee) {
            }
        }

        return updatedCount;
    }

    @Override
    public int deleteRcs() throws SysException {
        // No-op: always reports zero deleted rows.
        return 0;
    }

    @Override
    public int validationQuery() throws DBException, SysException {

        PreparedStatement pstmt = null;
        String validation = "select 1 from dual";

        try {
            pstmt = conn.prepareStatement(validation);
            pstmt.executeQuery();
            logger.debug("SELECT query is completed..");
        } catch (SQLException e) {
            // The driver message is logged at info level before the SQLState decides between
            // DBException and SysException.
            logger.info(e.getMessage());
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e);
            }
        } finally {
            try {
                // Closing the statement also closes the unread ResultSet from executeQuery, as
                // JDBC requires.
                pstmt.close();
            } catch (Exception ee) {
            }
        }

        // The method returns 0 whenever the query succeeds, so callers can detect failure only
        // through an exception.
        return 0;
    }
}
