/*
 * Applies RCS and failover MT delivery reports to a MySQL database through stored procedures, and
 * also creates report tables, moves finished rows to log tables, deletes rows and runs a
 * connection probe. Each write method builds a JDBC escape call from the inherited cfDbSpPrefix
 * plus a procedure name. It turns auto-commit off on the shared conn, executes once, and commits,
 * rolling back when anything fails. SQLExceptions are sorted by sqlStateCodeCheck into DBException
 * or SysException. After committing, the two report updates also pass the result to rcsCallback
 * when callbackManager enables RCS callbacks.
 */
package ib.rta.db.mysql;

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
 * Every field used here, such as conn, logger, dbIndex and the cf* settings, is inherited; this
 * class supplies only the MySQL call strings and parameter binding.
 */
public class MySQLRPTDBHandler extends RPTDBHandler {

	public MySQLRPTDBHandler() {
		super();
	}

	/**
	 * The index is handed unchanged to the superclass constructor.
	 */
	public MySQLRPTDBHandler(int index) {
		super(index);
	}

	@Override
	public void init() throws IBException {
		super.init();
	}

	@Override
	public boolean createRcsTable() throws IBException {
		CallableStatement cstmt = null;
		// The create procedure takes no arguments, so the call string ends in an empty parameter
		// list.
		String strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix)
				.append(cfSpRcsCreate).append("()} ").toString();

		if (!isConnected())
			throw new DBException("DB Connection is not available.");

		try {
			// With auto-commit off, only the commit below makes the table creation final, and the
			// catch blocks can undo it with rollback.
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();

			conn.commit();

		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (Exception ee) {
			}
			// When sqlStateCodeCheck returns true the error becomes a DBException, otherwise a
			// SysException; both keep the SQLException as cause.
			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e.getMessage(), e);

		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception ee) {
			}
			throw new IBException(e);

		} finally {
			try {
				// If prepareCall failed, cstmt is still null here, and the resulting exception is
				// swallowed like any other close failure.
				cstmt.close();
			} catch (Exception ignored) {
			}
		}
		return true;
	}

	@Override
	public boolean createRcsLogTable(String yearMonth) throws IBException {
		CallableStatement cstmt = null;

		if (!isConnected())
			throw new DBException("DB Connection is not available.");

		String strQuery = 
			new StringBuilder(" {call ")
			.append(cfDbSpPrefix)
			.append(cfSpRcsLogCreate)
			.append("( ? )} ")
			.toString();

		try {
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			// yearMonth is bound as the single string argument exactly as given; no format check
			// is made here.
			cstmt.setString(1, yearMonth);
			cstmt.executeUpdate();

			conn.commit();

		} catch (SQLException e) {
			try {conn.rollback();} catch (Exception ee) {}
			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e.getMessage(), e);

		} catch (Exception e) {
			try {conn.rollback();} catch (Exception ee) {}
			throw new IBException(e);

		} finally {
			try {cstmt.close();} catch (Exception ignored) {}
		}
		return true;
	}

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
			if ((conn == null) || conn.isClosed()) {
				throw new DBException("DB Connection is not available.");
			}

			conn.setAutoCommit(false);

			// get pdu attributes
			reportType = pRcsReportReq.getReportType();
			clientMsgKey = StringUtil.nvl(pRcsReportReq.getClientMsgKey()
					.getString(true));
			recipientNum = StringUtil.nvl(pRcsReportReq.getRecipientNum()
					.getString(true));

			// Only REPORT_TYPE_RCS selects the six-argument result-update procedure and the "RCS"
			// log head.
			if (reportType == PduConst.REPORT_TYPE_RCS) {
				logHead = "RCS";

				strQuery = new StringBuilder(" {call ")
						.append(cfDbSpPrefix)
						.append(cfSpRcsTranRsltUpdate)
						.append("(?, ?, ?, ?, ?, ?)} ")
						.toString();
			}

			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, pRcsReportReq.getRcsReportCodeIB());
			cstmt.setString(2, pRcsReportReq.getRsId());
			cstmt.setString(3, clientMsgKey);
			cstmt.setInt(4, pRcsReportReq.getCarrier());
			cstmt.setTimestamp(5, new Timestamp(pRcsReportReq.getDateRslt()));

			// An exec time of zero or less binds SQL NULL. For example, 0 gives NULL, while 5000
			// gives a Timestamp five seconds after the epoch, because Timestamp reads the long as
			// epoch milliseconds.
			Timestamp tsFailoverDateSent = 
					pRcsReportReq.getFailoverMtExecTime() > 0
					? new Timestamp(pRcsReportReq.getFailoverMtExecTime())
					: null;

			// failover
			cstmt.setTimestamp(6, tsFailoverDateSent);

			// execution of stored procedure
			startTime = System.currentTimeMillis();
			// The measured time covers both executeUpdate and commit. The count returned by
			// executeUpdate is logged and returned by the method.
			updatedCount = cstmt.executeUpdate();
			conn.commit();
			endTime = System.currentTimeMillis();

			// The log line holds the message key, the recipient after hidePersonalInfo_r, the
			// update count and the elapsed milliseconds, separated by slashes.
			logger.info("{} RPT: SQ={}/{}/{}/{}ms", logHead, clientMsgKey,
					hidePersonalInfo_r(recipientNum), updatedCount,
					(endTime - startTime));

			//
			// for immediate call back to client application
			//
			try {
				// This runs only after the commit, so a failing callback is logged below without
				// undoing the update or changing the returned count.
				if (reportType == PduConst.REPORT_TYPE_RCS
						&& callbackManager.getUseRcsCallback()) {

					rcsCallback.doAfterDeque(reportType, dbIndex,
							clientMsgKey, recipientNum,
							pRcsReportReq.getRcsReportCodeIB(),
							pRcsReportReq.getCarrier(),
							pRcsReportReq.getDateRslt());
				}
			} catch(Exception e) {
				logger.error("Exception occurred when processing RCS REPORT callback doAfterDeque()", e);
			}

		} catch (DBException e) {
			// The connection-check DBException is rethrown as is, so the generic catch further
			// down does not wrap it into an IBException.
			try {conn.rollback();} catch (Exception ignored) {}

			throw e;

		} catch (SQLException e) {
			try {conn.rollback();} catch (Exception ignored) {}

			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e.getMessage(), e);
			}

		} catch (Exception e) {
			try {conn.rollback();} catch (Exception ignored) {}

			throw new IBException(e);

		} finally {
			try {cstmt.close();} catch (Exception ignored) {}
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
			if ((conn == null) || conn.isClosed())
				throw new DBException("DB Connection is not available.");

			conn.setAutoCommit(false);

			// get pdu attributes
			reportType = pMtReportReq.getReportType();
			clientMsgKey = StringUtil.nvl(pMtReportReq.getClientMsgKey()
					.getString(true));
			recipientNum = StringUtil.nvl(pMtReportReq.getRecipientNum()
					.getString(true));

			// SMT and MMT build identical five-argument calls to the failover result procedure;
			// they differ only in the log head.
			if (reportType == PduConst.REPORT_TYPE_SMT) {
				logHead = "SMT";

				strQuery = new StringBuilder(" { call ")
						.append(cfDbSpPrefix)
						.append(cfSpRcsFailoverMtRsltUpdate)
						.append("(?, ?, ?, ?, ?) } ")
						.toString();

			} else if (reportType == PduConst.REPORT_TYPE_MMT) {
				logHead = "MMT";

				strQuery = new StringBuilder(" { call ")
						.append(cfDbSpPrefix)
						.append(cfSpRcsFailoverMtRsltUpdate)
						.append("(?, ?, ?, ?, ?) } ")
						.toString();
			}

			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, pMtReportReq.getMtReportCodeIB());
			cstmt.setString(2, pMtReportReq.getRsId());
			cstmt.setString(3, clientMsgKey);
			cstmt.setInt(4, pMtReportReq.getCarrier());
			// Unlike the RCS update, this call has no sixth argument for a failover time.
			cstmt.setTimestamp(5, new Timestamp(pMtReportReq.getDateRslt()));

			startTime = System.currentTimeMillis();
			updatedCount = cstmt.executeUpdate();
			conn.commit();
			endTime = System.currentTimeMillis();

			logger.info("{} RPT: SQ={}/{}/{}/{}ms", logHead, clientMsgKey,
					hidePersonalInfo_r(recipientNum), updatedCount,
					(endTime - startTime));

			//
			// for immediate call back to client application
			//
			try {
				// The callback fires for either MT type, and only when callbackManager enables RCS
				// callbacks.
				if ((reportType == PduConst.REPORT_TYPE_SMT || 
					 reportType == PduConst.REPORT_TYPE_MMT)
						&& callbackManager.getUseRcsCallback()) {

					rcsCallback.doAfterDeque(reportType, dbIndex,
							clientMsgKey, recipientNum,
							pMtReportReq.getMtReportCodeIB(),
							pMtReportReq.getCarrier(),
							pMtReportReq.getDateRslt());
				}
			} catch(Exception e) {
				logger.error("Exception occurred when processing RCS Failover REPORT callback doAfterDeque()", e);
			}

		} catch (DBException e) {
			try {conn.rollback();} catch(Exception ignored) {}

			throw e;

		} catch (SQLException e) {
			try {conn.rollback();} catch(Exception ignored) {}

			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e.getMessage(), e);
			}

		} catch (Exception e) {
			try {conn.rollback();} catch(Exception ignored) {}
			throw new IBException(e);

		} finally {
			try {cstmt.close();} catch (Exception ignored) {}
		}

		return updatedCount;
	}

	@Override
	public int moveRcsToLog() throws SysException {
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;

		try {
			if ((conn == null) || conn.isClosed()) {

				throw new DBException("DB Connection is not available.");
			}

			conn.setAutoCommit(false);
			strQuery = new StringBuilder("{call ").append(cfDbSpPrefix)
					.append(cfSpRcsTranLogMove).append("(?) }").toString();

			cstmt = conn.prepareCall(strQuery);
			// cfAgentId is the procedure's only argument.
			cstmt.setString(1, cfAgentId);

			// The count starts at zero and there is a single call, so the result equals this
			// call's update count.
			updatedCount += cstmt.executeUpdate();

			// The statement is closed before commit and again in finally; JDBC treats closing an
			// already closed statement as having no effect.
			cstmt.close();

			conn.commit();

		} catch (SQLException e) {
			try {conn.rollback();} catch (Exception ignored) {}

			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e.getMessage(), e);

		} catch (DBException e) {
			// The DBException from the connection check lands here, because it is not an
			// SQLException. It is rethrown after a rollback attempt.
			try {conn.rollback();} catch (Exception ignored) {}

			throw e;

		} catch (Exception e) {
			try {conn.rollback();} catch (Exception ignored) {}

			// Any other failure is wrapped as SysException, matching the throws clause, where the
			// report updates would wrap it as IBException instead.
			throw new SysException(e.getMessage(), e);

		} finally {
			try {cstmt.close();} catch (Exception ignored) {}
		}
		return updatedCount;
	}

	@Override
	public int moveFailoverToLog() throws SysException {
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;

		try {
			if ((conn == null) || conn.isClosed()) {
				throw new DBException("DB Connection is not available.");
			}

			conn.setAutoCommit(false);

			strQuery = new StringBuilder(" { call ")
					.append(cfDbSpPrefix).append(cfSpRcsFailoverLogMove)
					.append("(?) } ").toString();

			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, cfAgentId);

			// As in moveRcsToLog, the count comes from this single call with cfAgentId as the only
			// argument.
			updatedCount += cstmt.executeUpdate();

			cstmt.close();

			conn.commit();

		} catch (SQLException e) {
			try {conn.rollback();} catch (Exception ee) {}

			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}
			else {
				throw new SysException(e.getMessage(), e);
			}

		} catch (DBException e) {
			try {conn.rollback();} catch (Exception ee) {}

			throw e;

		} catch (Exception e) {
			try {conn.rollback();} catch (Exception ee) {}

			throw new SysException(e.getMessage(), e);

		} finally {
			try {cstmt.close();} catch (Exception ignored) {}
		}

		return updatedCount;
	}

	@Override
	public int deleteRcs() throws SysException {
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;

		try {
			if ((conn == null) || conn.isClosed()) {
				throw new DBException("DB Connection is not available.");
			}

			conn.setAutoCommit(false);
			strQuery = new StringBuilder("{call ")
					.append(cfDbSpPrefix)
					.append(cfSpRcsTranRsltDelete)
					.append("(?) }").toString();

			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, cfAgentId);

			// Here plain assignment is used instead of +=; for a single call the result is the
			// same.
			updatedCount = cstmt.executeUpdate();

			cstmt.close();

			conn.commit();

		} catch (SQLException e) {
			try {conn.rollback();} catch (Exception ee) {}

			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else {
				throw new SysException(e.getMessage(), e);
			}

		} catch (DBException e) {
			try {conn.rollback();} catch (Exception ee) {}

			throw e;

		} catch (Exception e) {
			try {conn.rollback();} catch (Exception ee) {}

			throw new SysException(e.getMessage(), e);

		} finally {
			try {cstmt.close();} catch (Exception ignored) {}
		}
		return updatedCount;
	}

	@Override
	public int validationQuery() throws SysException {
		PreparedStatement pstmt = null;
		// The probe only needs the query to run; its result set is never read.
		String validation = "select 1";

		// Nothing is written, so this method neither changes auto-commit nor rolls back.
		try {
			pstmt = conn.prepareStatement(validation);

			pstmt.executeQuery();

			logger.debug("SELECT query is completed..");

		} catch (SQLException e) {
			logger.info(e.getMessage());
			// The message is logged at info level first, then the error is mapped like in the
			// write methods.
			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e.getMessage(), e);

		} finally {
			try {pstmt.close();} catch (Exception ignored) {}
		}

		// On success the method always returns 0; a failure shows up only as a thrown exception.
		return 0;
	}
}
