/*
 * Implements the MariaDB variant of the JSC handler. init only delegates to the parent, and
 * moveRcsToLogPast calls the configured past-log move procedure with the agent id inside one
 * transaction and returns the reported row count.
 */
package ib.rta.db.mariadb;

import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.rta.db.JSCDBHandler;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class MariaDBJSCDBHandler extends JSCDBHandler {

	public MariaDBJSCDBHandler(){
		super();
	}
	
	public MariaDBJSCDBHandler(int dbIndex) {
		super(dbIndex);
	}

	/**
	 * 생성자 초기화
	 */
	@Override
	public void init () throws IBException { super.init(); }
	
	/**
	 * rcs_tran 테이블에서 rcs_log 테이블로 이동
	 */
	@Override
	public int moveRcsToLogPast() throws SysException {
		CallableStatement cstmt  = null;
		String 		  strQuery = null;
		int updatedCount = 0;
		
		try {
			// This check sits inside the try, so its DBException goes through the
			// rollback-and-rethrow branch below.
			if (conn == null || conn.isClosed()) {
				throw new DBException("DB Connection is not available.");
			}
			conn.setAutoCommit(false);
			strQuery = " {call "+cfDbSpPrefix+cfSpRcsTranLogMovePast+"(?)} " ;

			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, cfAgentId);
			
			updatedCount += cstmt.executeUpdate();
			cstmt.close();			

			conn.commit();
		} catch (SQLException e) {
			try{conn.rollback();}catch(Exception e1){}
			// SQL states accepted by sqlStateCodeCheck surface as DBException and all others as
			// SysException. A failed rollback is ignored, so the original error is the one that
			// propagates.
			if(sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(),e);
			} else {
				throw new SysException(e.getMessage(),e);
			}
		} catch (DBException e) {
			try{conn.rollback();}catch(Exception e1){}
			throw e;
		} catch (Exception e) {
			try{conn.rollback();}catch(Exception e1){}
			throw new SysException(e.getMessage(),e);
		} finally {
			try{cstmt.close();} catch(Exception e){}
		}
		return updatedCount;
	}
}
