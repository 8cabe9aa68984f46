/*
 * Moves this agent's RCS transaction log rows to the past-log store by calling one stored
 * procedure inside a manual transaction, and returns the update count the driver reports. The
 * shared connection `conn` must be open, or a DBException is thrown before any work starts. Any
 * failure rolls back, and an SQLException becomes a DBException when `sqlStateCodeCheck` accepts
 * its SQL state, otherwise a SysException.
 */
package ib.rta.db.postgresql;

import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.rta.db.JSCDBHandler;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class PostgreSQLJSCDBHandler extends JSCDBHandler {
	
	public PostgreSQLJSCDBHandler() {
		super();
	}
	
	public PostgreSQLJSCDBHandler(int dbIndex) {
		super(dbIndex);
	}
	
	public void init() throws IBException {
		super.init();
	}

	@Override
	public int moveRcsToLogPast() throws SysException {
		
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;
				
		try {
			if (conn == null || conn.isClosed()) {
				throw new DBException("DB Connection is not available.");
			}
			
			// transaction 선언
			conn.setAutoCommit(false); // FALSE로 설정한 뒤에는 반드시 아래에서 한번 "conn.commit"이 나와야 한다.
						
			// JDBC call escape: with prefix P and procedure name N the text is " { call PN(?) } ",
			// and the single parameter is the agent id.
			strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpRcsTranLogMovePast).append("(?) } ").toString();
			
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, cfAgentId);
			updatedCount += cstmt.executeUpdate();
			
			cstmt.close();
			
			// 여기서 commit 한번 해준다.
			conn.commit();
		}
		catch (SQLException e) {
			// Rollback errors are swallowed so the original failure is the one thrown.
			try { conn.rollback(); } catch (Exception ex1) {}

			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}
			else {
				throw new SysException(e.getMessage(), e);
			}
		}
		catch (DBException e) {
			try { conn.rollback(); } catch (Exception ex1) {}
			throw e;
		}
		catch (Exception e) {
			try { conn.rollback(); } catch (Exception ex1) {}
			throw new SysException(e.getMessage(), e);
		}
		finally {
			// Runs on every path, so the statement is closed even when the call fails before the
			// commit.
			try { cstmt.close(); } catch (Exception ex1) {}
		}
		return updatedCount;
	}
}
