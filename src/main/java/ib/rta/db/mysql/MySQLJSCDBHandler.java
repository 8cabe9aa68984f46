/*
 * Moves this agent's RCS transaction rows to the past-log storage on MySQL by calling one stored
 * procedure inside a manual transaction. The procedure name is cfDbSpPrefix followed by
 * cfSpRcsTranLogMovePast, and cfAgentId is its only argument. SQL failures are rolled back and
 * then sorted by sqlStateCodeCheck into DBException or SysException, and any other failure becomes
 * a SysException.
 */
package ib.rta.db.mysql;

import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.rta.db.JSCDBHandler;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class MySQLJSCDBHandler extends JSCDBHandler {

	public MySQLJSCDBHandler() {
		super();
	}
	
	public MySQLJSCDBHandler(int dbIndex) {
		super(dbIndex);
	}

	@Override
	public void init() throws IBException{
		super.init();		
	}	
	
	 /**
	 * @return : update row count.
	 * @throws SysException 	 
	 */
	@Override
	public int moveRcsToLogPast() throws SysException {
		CallableStatement cstmt = null;		
		String strQuery = null;	
		int updatedCount =0;		
		try{
			if( conn == null || conn.isClosed() ){
				throw new DBException("DB Connection is not available.");
			}
			
			// Autocommit is switched off so that the commit below, or the rollback in a handler,
			// decides the procedure's effect as a whole.
			conn.setAutoCommit(false);			
			strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpRcsTranLogMovePast).append("(?); ").toString();
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, cfAgentId );
			// The result is the driver-reported update count for the call, which may be 0 if the
			// procedure touches no rows.
			updatedCount += cstmt.executeUpdate();	
			
			cstmt.close();
			conn.commit();
			
		}catch ( SQLException e) {
			try {
				conn.rollback();	
			}catch(Exception e1) {}
			
			if ( sqlStateCodeCheck(e.getSQLState()) ) {   //SQL syntax Error check	
				throw new DBException(e.getMessage(),e);
			}else {										  //DB Error
				throw new SysException(e.getMessage(),e);
			}
		}catch (DBException e) {	
			try {
				conn.rollback();	
			}catch(Exception e1) {} 
			throw e;
		} catch(Exception e) {
			try {
				conn.rollback();	
			}catch(Exception e1) {}
			throw new SysException(e.getMessage() ,e);
		}finally {
			try {
				// If the connection check fails before cstmt is assigned, the NullPointerException
				// from close is swallowed here, so only the DBException reaches the caller.
				cstmt.close();	
			}catch(Exception e) {}
		}
		return updatedCount;		
	}
	
}
