/*
 * Runs one stored procedure, named by cfDbSpPrefix plus cfSpRcsTranLogMovePast, for the configured
 * agent id on the shared connection, inside a manual transaction, and returns the row count the
 * driver reports.
 */
package ib.rta.db.mssql;

import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.rta.db.JSCDBHandler;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class MSSQLJSCDBHandler extends JSCDBHandler {
	
	public MSSQLJSCDBHandler() { super(); }
	
	public MSSQLJSCDBHandler(int dbIndex) { super(dbIndex); }
	
	@Override
	public void init() throws IBException {
		super.init();
	}
	
	/**
	 * The procedure gets one argument, cfAgentId. The result is whatever executeUpdate reports, so
	 * it can be 0 when the procedure touches no rows.
	 */
	@Override
	public int moveRcsToLogPast() throws SysException {
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;
		
		try { 
			if (conn == null || conn.isClosed()) throw new DBException("DB Connection is not available."); 
			// Auto-commit is turned off so that the commit below and the rollbacks in the catch
			// blocks decide whether the procedure's changes stay.
			conn.setAutoCommit(false);
			strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpRcsTranLogMovePast).append("(?) } ").toString();
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, cfAgentId);
			if (cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout); 
			updatedCount += cstmt.executeUpdate();
			cstmt.close(); 
			conn.commit();
		} catch(SQLException e) {
			try { conn.rollback(); } catch(Exception ex) { } 
			// sqlStateCodeCheck sorts the SQL state: a true result is reported as DBException,
			// anything else as SysException.
			if (sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
			else throw new SysException(e.getMessage(), e);
		} catch(DBException e) {
			// The DBException thrown when there is no connection is passed on unchanged after a
			// rollback attempt.
			try { conn.rollback(); } catch(Exception ex) {  }
			throw e;
		} catch(Exception e) {
			try { conn.rollback(); } catch(Exception ex) {  }
			throw new SysException(e.getMessage(), e);
		} finally { 
			try { cstmt.close(); } catch (Exception e) { } 
		}
		return updatedCount;
	}
}
