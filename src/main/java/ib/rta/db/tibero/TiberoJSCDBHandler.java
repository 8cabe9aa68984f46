/*
 * Moves this agent's RCS log rows into the past table by running one stored procedure inside an
 * anonymous PL/SQL block on the inherited connection. The call runs in a manual transaction. It
 * commits on success and rolls back before rethrowing on any failure.
 */
package ib.rta.db.tibero;

import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.rta.db.JSCDBHandler;

import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * Tibero용 DB SUBMIT Client용 DB Handler Class
 * 
 *
 */
public class TiberoJSCDBHandler extends JSCDBHandler {
	public TiberoJSCDBHandler() {
		super();
	}

	public TiberoJSCDBHandler(int dbIndex) {
		super(dbIndex);
	}

	@Override
	public void init() throws IBException {
		super.init();

	}

	/**
	 * RCS_LOG table을 RCS_PAST table로 move한다.
	 * 
	 * @return count INSERT/UPDATE/DELETE SQL 실행 결과 수(rows affected)
	 * @exception SysException
	 *                jdbc 예외 발생시 모든 SQLException을 SysException으로 변환하여 throw
	 */
	@Override
	public int moveRcsToLogPast() throws SysException {
		CallableStatement cstmt = null;
		String strQuery = null;

		int updatedCount = 0;
		try {
			if (conn == null || conn.isClosed()) {
				throw new DBException("DB Connection is not available.");
			}

			// Auto-commit is turned off so that the procedure's work is committed or rolled back
			// as one unit below.
			conn.setAutoCommit(false);

			// Builds " begin <prefix><package>.<procedure>(?); end; " from the inherited
			// configuration fields; the single placeholder takes the agent id.
			strQuery = new StringBuilder(" begin ")
			.append(cfDbSpPrefix).append(cfPkgRcs).append(".")
			.append(cfSpRcsTranLogMovePast).append("(?); \n ")
			.append(" end; \n ").toString();

			cstmt = conn.prepareCall(strQuery);
			// agent id
			cstmt.setString(1, cfAgentId);

			updatedCount += cstmt.executeUpdate();
			cstmt.close();
			conn.commit();
		} catch (SQLException se) {
			try {
				conn.rollback();
			} catch (Exception sqe) {
				;
			}

			// When the inherited sqlStateCodeCheck accepts the SQL state, the error surfaces as
			// DBException, otherwise as SysException.
			if (sqlStateCodeCheck(se.getSQLState())) {
				throw new DBException(se.getMessage(), se);
			} else {
				throw new SysException(se.getMessage(), se);
			}
		} catch (DBException de) {
			try {
				conn.rollback();
			} catch (Exception sqe) {
				;
			}

			throw de;
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception sqe) {
				;
			}

			throw new SysException(e.getMessage(), e);
		} finally {
			try {
				cstmt.close();
			} catch (Exception e) {
				;
			}
		}

		return updatedCount;
	}
}
