/*
 * Moves RCS send history into a past-log table by calling a stored procedure with the configured
 * agent id, inside a transaction committed on success. The procedure name is built from the
 * configured prefix, package and procedure name. Any failure rolls back first, then surfaces as
 * DBException or SysException, with sqlStateCodeCheck on the SQL state choosing between them for
 * SQL errors.
 */
package ib.rta.db.oracle;

import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.rta.db.JSCDBHandler;

import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * Oracle JSC DB Handler
 *
 */
public class OracleJSCDBHandler extends JSCDBHandler {
	
	public OracleJSCDBHandler() {}
	
	public OracleJSCDBHandler(int index) {
		super(index);
	}

	
	/**
	 * DB Connection & Init Connection
	 * @throws IBException 
	 */
	@Override
	public void init() throws IBException {
		// Delegates connection setup to the parent and adds no Oracle-specific steps.
		super.init();
	}

	
	/**
	 * RCS 발송이력을 과거 테이블로 이전처리 합니다
	 * @throws SysException  
	 * @throws DBException  
	 */
	@Override
	public int moveRcsToLogPast() throws SysException {
		CallableStatement cstmt = null;
		String strQuery;
		int updatedCount = 0;

		try {
			// Checked inside the try, so this DBException reaches the DBException handler, which
			// attempts a rollback and rethrows it unchanged.
			if (conn == null || conn.isClosed()) {
				throw new DBException("DB Connection is not available.");
			}
			
			// auto-commit 설정
			conn.setAutoCommit(false);
			
			// stored Procedure 호출
			strQuery = " begin " + cfDbSpPrefix + cfPkgRcs + "." + cfSpRcsTranLogMovePast + "(?); \n " +
					   " end; \n ";
			// The call is wrapped in an anonymous PL/SQL begin/end block, so the one placeholder
			// is the procedure's agent-id argument.
			cstmt = conn.prepareCall(strQuery);
			
			// call parameter 설정
			cstmt.setString(1, cfAgentId); // agent-id
			
			// CallableStatement Timeout 설정
			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			
			// The result is whatever update count the driver reports for the block; the method
			// returns it as is.
			updatedCount += cstmt.executeUpdate();
			
			// The statement is closed again in finally, where that second close is guarded so it
			// cannot throw.
			cstmt.close();

			// commit
			conn.commit();
		} catch (SQLException e) {
			// A rollback failure is swallowed so that the original SQL error is the one reported.
			try {conn.rollback();} catch (Exception e1) {}
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e.getMessage(), e);
			}
		} catch (DBException e) {
			try {conn.rollback();} catch (Exception e1) {}
			throw e; 
		} catch (Exception e) {
			try {conn.rollback();} catch (Exception e1) {}
			// Non-SQL failures are wrapped in SysException, unlike the RCS handler methods, which
			// use IBException.
			throw new SysException(e);
		}finally {
			try {cstmt.close();} catch (Exception e){}
		}
		
		return updatedCount;
	}

	
}
