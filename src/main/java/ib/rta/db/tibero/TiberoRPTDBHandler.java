/*
 * Reports message results to a Tibero database by running anonymous PL/SQL blocks of the form "
 * begin <prefix><package>.<procedure>(...); end; " over the inherited connection conn. The prefix,
 * package and procedure names all come from inherited configuration fields. Write methods turn off
 * auto-commit, run one callable statement, commit, and on failure roll back and map SQLException
 * to DBException or SysException through sqlStateCodeCheck. Report updates call
 * rcsCallback.doAfterDeque after the commit when callbackManager enables it. The move methods pass
 * cfAgentId to a procedure that moves rows into log tables.
 */
package ib.rta.db.tibero;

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

public class TiberoRPTDBHandler extends RPTDBHandler
{
	/**
	 * Default Constructor
	 */	
	public TiberoRPTDBHandler()
	{
		super();
	}

	/**
	 * @param dbIndex
	 */
	public TiberoRPTDBHandler(int dbIndex)
	{
		super(dbIndex);
	}

    /**
     * Initialize
     * 
     * @throws IBException
     */
    public void init() throws IBException
    {
        super.init();
    }
    
	
	@Override
	public boolean createRcsTable() throws IBException
    {
		CallableStatement cstmt = null;
		// The block has no bind parameters and is built before the connection check, so a dead
		// connection still costs the string build.
		String strQuery = new StringBuilder(" begin ")
						  .append(cfDbSpPrefix)
						  .append(cfPkgRcs)
						  .append(".")
						  .append(cfSpRcsCreate)				  	    
						  .append("; \n ")
						  .append(" end; \n ").toString();
        
        // Fails before any transaction state is touched, so no rollback is attempted on this path.
        if (!isConnected()) throw new DBException("DB Connection is not available.");

		try
		{
			// Auto-commit is switched off so commit and rollback are explicit, and the connection
			// is left in manual-commit mode afterwards.
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);

			cstmt.executeUpdate();
            
            conn.commit();
        }		
		catch (SQLException e)
		{
			// Rollback errors are swallowed so the original SQLException is what the caller sees,
			// wrapped as DBException or SysException depending on its SQL state.
			try  {	conn.rollback(); } catch(Exception e1) { }
			if (sqlStateCodeCheck(e.getSQLState())) { throw new DBException(e.getMessage(), e); }
			else 									{ throw new SysException(e.getMessage(), e); }
		}
		catch (Exception e)
		{
			try  { conn.rollback(); } catch(Exception e1) { }
			throw new IBException(e);
		}
		finally
		{
			// cstmt is still null if prepareCall threw, and the resulting exception from close is
			// swallowed here.
			try  {cstmt.close();} catch(Exception e) {}
		}        
        // Reached only on success, because every failure path throws, so callers never receive
        // false.
        return true;
    }
	
	@Override
	public boolean createRcsLogTable(String yearMonth) throws IBException
    {
		CallableStatement cstmt = null;
        
        if (!isConnected()) throw new DBException("DB Connection is not available.");
		
		// A single bind parameter carries yearMonth, which is passed to the procedure unchecked.
		String strQuery = new StringBuilder(" begin ")
						  .append(cfDbSpPrefix)
						  .append(cfPkgRcs)
						  .append(".")
						  .append(cfSpRcsLogCreate)				  	    
						  .append("( ? ); \n ")
						  .append(" end; \n ").toString();
		
		try
		{
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);

			cstmt.setString(1, yearMonth);

			cstmt.executeUpdate();

			conn.commit();
        }		
		catch (SQLException e)
		{
			try  { conn.rollback(); } catch(Exception e1) { }
			if (sqlStateCodeCheck(e.getSQLState())) { throw new DBException(e.getMessage(), e); }
			else 									{ throw new SysException(e.getMessage(), e); }
		}
		catch (Exception e)
		{
			try  { conn.rollback(); } catch(Exception e1) { }
			throw new IBException(e);
		}
		finally
		{
			try  { cstmt.close(); } catch(Exception e) {}
		}        
        return true;
    }
	
		
	/**
	 * RCS Result 를 RCS Table 에 Update한다.		
	 */
	@Override
	public int updateRcsResult(IBPduRcsReportReq pRcsReportReq) throws DBException, SysException, IBException
    {
		CallableStatement cstmt = null;
		String strQuery = null;
		String logHead = null;		
		int updatedCount = 0;
		// A starting value only, replaced by the request's own report type before it is used.
		int reportType = PduConst.REPORT_TYPE_SMT;
		String clientMsgKey = null;
		String recipientNum = null;
		long startTime  = 0;
		long endTime    = 0;

		try
		{
			if(conn == null || conn.isClosed()) throw new DBException("DB Connection is not available.");
			conn.setAutoCommit(false);
			
			reportType = pRcsReportReq.getReportType();
			// nvl is applied to the key and number read from the request before they are bound and
			// logged.
			clientMsgKey = StringUtil.nvl(pRcsReportReq.getClientMsgKey().getString(true));
			recipientNum = StringUtil.nvl(pRcsReportReq.getRecipientNum().getString(true));
			
			// RCS
			if (reportType == PduConst.REPORT_TYPE_RCS)
			{
				logHead = "RCS";

				
				strQuery = new StringBuilder(" begin ")
						.append(cfDbSpPrefix)
						.append(cfPkgRcs)
						.append(".")
						.append(cfSpRcsTranRsltUpdate)
						.append("(?, ?, ?, ?, ?, ?); \n ")
						.append(" end; \n ").toString();
			}

			cstmt = conn.prepareCall(strQuery);
			// Bind order must match the procedure signature: report code, RS id, client message
			// key, carrier, result time, failover send time.
			cstmt.setString(1, pRcsReportReq.getRcsReportCodeIB());
			cstmt.setString(2, pRcsReportReq.getRsId());
			cstmt.setString(3, clientMsgKey);
			cstmt.setInt(4, pRcsReportReq.getCarrier());
			cstmt.setTimestamp(5, new Timestamp(pRcsReportReq.getDateRslt()));

			// A failover execution time of zero or less is bound as SQL NULL, so for example 0
			// stores no failover date while any positive millisecond value becomes a Timestamp.
			Timestamp tsFailoverDateSent = (pRcsReportReq.getFailoverMtExecTime() > 0) ? new Timestamp(pRcsReportReq.getFailoverMtExecTime()) : null;
			cstmt.setTimestamp(6, tsFailoverDateSent);

			// The measured time covers both the update and the commit.
			startTime  = System.currentTimeMillis();
			updatedCount += cstmt.executeUpdate();
			conn.commit();
			endTime    = System.currentTimeMillis();
			
			// Logs head, key, masked recipient, affected count and elapsed milliseconds;
			// hidePersonalInfo_r is applied to the recipient number before it is logged.
			logger.info("{} RPT: SQ={}/{}/{}/{}ms",
					logHead, 
					clientMsgKey, 
					hidePersonalInfo_r(recipientNum), 
					updatedCount, 
					(endTime - startTime));		
			
			
	        // The callback has its own try so a callback failure is only logged and does not roll
	        // back the committed update or change the returned count.
	        try // RCS Callback 처리
	        {
                if((reportType == PduConst.REPORT_TYPE_RCS 		&& callbackManager.getUseRcsCallback()))				        	
                {
                    rcsCallback.doAfterDeque(reportType, dbIndex, clientMsgKey, 
                    		recipientNum, 
                    		pRcsReportReq.getRcsReportCodeIB(), 
                    		pRcsReportReq.getCarrier(), 
                    		pRcsReportReq.getDateRslt());                    
                }
	        }
	        catch(Exception e)
	        {
	        	logger.error("Exception occurred when processing RCS REPORT callback doAfterDeque()", e);
	        }

		}
		catch(DBException e)
		{
			try {conn.rollback();}catch(Exception e1){}
			throw e;
		}
		catch(SQLException e)
		{
			try {conn.rollback();}catch(Exception e1){}
			if (sqlStateCodeCheck(e.getSQLState()))	{	throw new DBException(e.getMessage(), e);	}
			else									{	throw new SysException(e.getMessage(), e);	}
		}
		catch(Exception e)
		{
			try {conn.rollback();}catch(Exception e1){}
			throw new IBException(e);
		}
		finally
		{
			try {cstmt.close();} catch(Exception e1) {}
		}
		
		// The count returned is the one reported by the single executeUpdate call.
		return updatedCount;
    }
	
	
	@Override
	public int updateMtResult(IBPduMtReportReq pMtReportReq) throws DBException, SysException, IBException
    {
		CallableStatement cstmt = null;
		String strQuery = null;
		String logHead = null;		
		int updatedCount = 0;
		int reportType = PduConst.REPORT_TYPE_SMT;
		String clientMsgKey = null;
		String recipientNum = null;
		long startTime  = 0;
		long endTime    = 0;

		try
		{
			if(conn == null || conn.isClosed()) throw new DBException("DB Connection is not available.");
			conn.setAutoCommit(false);
			
			reportType = pMtReportReq.getReportType();
			clientMsgKey = StringUtil.nvl(pMtReportReq.getClientMsgKey().getString(true));
			recipientNum = StringUtil.nvl(pMtReportReq.getRecipientNum().getString(true));
			
			// SMT
			if (reportType == PduConst.REPORT_TYPE_SMT)
			{
				logHead = "SMT";
				
				strQuery = new StringBuilder(" begin ")
						.append(cfDbSpPrefix)
						.append(cfPkgRcs)
						.append(".")
						.append(cfSpRcsFailoverMtRsltUpdate)
						.append("(?, ?, ?, ?, ?); \n ")
						.append(" end; \n ").toString();
			}
			
			// MMT
			else if (reportType == PduConst.REPORT_TYPE_MMT)
			{
				logHead = "MMT";
				
				strQuery = new StringBuilder(" begin ")
						.append(cfDbSpPrefix)
						.append(cfPkgRcs)
						.append(".")
						.append(cfSpRcsFailoverMtRsltUpdate)
						.append("(?, ?, ?, ?, ?); \n ")
						.append(" end; \n ").toString();
			}

			cstmt = conn.prepareCall(strQuery);
			// Same order as the RCS update minus the failover send time: report code, RS id,
			// client message key, carrier, result time.
			cstmt.setString(1, pMtReportReq.getMtReportCodeIB());
			cstmt.setString(2, pMtReportReq.getRsId());
			cstmt.setString(3, clientMsgKey);
			cstmt.setInt(4, pMtReportReq.getCarrier());
			cstmt.setTimestamp(5, new Timestamp(pMtReportReq.getDateRslt()));

			startTime  = System.currentTimeMillis();
			updatedCount += cstmt.executeUpdate();
			conn.commit();
			endTime    = System.currentTimeMillis();
			
			logger.info("{} RPT: SQ={}/{}/{}/{}ms",
					logHead, 
					clientMsgKey, 
					hidePersonalInfo_r(recipientNum), 
					updatedCount, 
					(endTime - startTime));		
			
			
	        try // RCS Failover Callback 처리
	        {
                // The callback fires for either MT type when RCS callbacks are enabled and passes
                // the MT report code in place of an RCS code.
                if(((reportType == PduConst.REPORT_TYPE_SMT || reportType == PduConst.REPORT_TYPE_MMT) && callbackManager.getUseRcsCallback()))
                {
                    rcsCallback.doAfterDeque(reportType, dbIndex, clientMsgKey, 
                    		recipientNum, 
                    		pMtReportReq.getMtReportCodeIB(), 
                    		pMtReportReq.getCarrier(), 
                    		pMtReportReq.getDateRslt());
                }
	        }
	        catch(Exception e)
	        {
	        	logger.error("Exception occurred when processing RCS Failover REPORT callback doAfterDeque()", e);
	        }

		}
		catch(DBException e)
		{
			try {conn.rollback();}catch(Exception e1){}
			throw e;
		}
		catch(SQLException e)
		{
			try {conn.rollback();}catch(Exception e1){}
			if (sqlStateCodeCheck(e.getSQLState()))	{	throw new DBException(e.getMessage(), e);	}
			else									{	throw new SysException(e.getMessage(), e);	}
		}
		catch(Exception e)
		{
			try {conn.rollback();}catch(Exception e1){}
			throw new IBException(e);
		}
		finally
		{
			try {cstmt.close();} catch(Exception e1) {}
		}
		
		return updatedCount;
    }
	
	
	/**
	 * RCS Table의 Row를 로그 테이블로 이관한다.
	 */
	@Override
    public int moveRcsToLog() throws SysException
    {
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;
		
        try
        {
			if(conn == null || conn.isClosed()) throw new DBException("DB Connection is not available.");
			conn.setAutoCommit(false);

			// The move procedure receives cfAgentId as its only argument.
			strQuery = new StringBuilder(" begin ")
									  .append(cfDbSpPrefix)
									  .append(cfPkgRcs)
									  .append(".")
									  .append(cfSpRcsTranLogMove)
									  .append("(?); \n ")
									  .append(" end; \n ").toString();

			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, this.cfAgentId);

			// The timeout applies only when the flag equals exactly "Y", which is case-sensitive;
			// per JDBC, cfDbQueryTimeout is in seconds.
			if (cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);

            updatedCount += cstmt.executeUpdate();

            // Closed before the commit; the second close in finally has no effect on an already
            // closed statement, and any error there is swallowed.
            cstmt.close();
            
			conn.commit();
        }
        catch (SQLException e)
        {
			try  { conn.rollback(); } catch(Exception e1) { }
			if (sqlStateCodeCheck(e.getSQLState())) {	throw new DBException(e.getMessage(), e);	}
			else									{	throw new SysException(e.getMessage(), e);	}
		}
		catch (DBException e)
		{			
			try  { conn.rollback(); } catch(Exception e1) { }
			throw e;
		}
		catch (Exception e)
		{
			try  { conn.rollback(); } catch(Exception e1) { }
            // Non-SQL failures are wrapped as SysException here, while the update methods wrap
            // them as IBException.
            throw new SysException(e.getMessage(), e);
		}
		finally
		{
			try  { cstmt.close(); } catch(Exception e) {}
		}
        
        return updatedCount;
    }
	
	/**
	 * RCS Failover Table의 Row를 로그 테이블로 이관
	 */
	@Override
    public int moveFailoverToLog() throws SysException
    {
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;
		
        try
        {
			// Same flow as moveRcsToLog, but it calls the failover log-move procedure.
			if(conn == null || conn.isClosed()) throw new DBException("DB Connection is not available.");
			conn.setAutoCommit(false);

			strQuery = new StringBuilder(" begin ")
									  .append(cfDbSpPrefix)
									  .append(cfPkgRcs)
									  .append(".")
									  .append(cfSpRcsFailoverLogMove)
									  .append("(?); \n ")
									  .append(" end; \n ").toString();

			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, this.cfAgentId);

			if (cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);

            updatedCount += cstmt.executeUpdate();

            cstmt.close();
            
			conn.commit();
        }
        catch (SQLException e)
        {
			try  { conn.rollback(); } catch(Exception e1) { }
			if (sqlStateCodeCheck(e.getSQLState())) {	throw new DBException(e.getMessage(), e);	}
			else									{	throw new SysException(e.getMessage(), e);	}
		}
		catch (DBException e)
		{			
			try  { conn.rollback(); } catch(Exception e1) { }
			throw e;
		}
		catch (Exception e)
		{
			try  { conn.rollback(); } catch(Exception e1) { }
            throw new SysException(e.getMessage(), e);
		}
		finally
		{
			try  { cstmt.close(); } catch(Exception e) {}
		}
        
        return updatedCount;
    }
	
	@Override
	public int deleteRcs() throws SysException
    {
		// No database work is done, and zero rows are always reported.
		return 0;
    }
	
	@Override
	public int validationQuery() throws SysException 
	{
        PreparedStatement pstmt = null;
		// A lightweight probe query; success shows only that the connection can still run a
		// statement.
		String validation = "select 1 from dual";
		try 
		{
			pstmt = conn.prepareStatement(validation);
			// The result set is not read; closing the statement in finally also closes it under
			// JDBC rules.
			pstmt.executeQuery();
			logger.debug("SELECT query is completed..");
		} 
		catch (SQLException e) 
		{
			// The SQL error message is logged at info level before being mapped to DBException or
			// SysException.
			logger.info(e.getMessage());
			if (sqlStateCodeCheck(e.getSQLState())) { throw new DBException(e.getMessage(), e); } 
			else { throw new SysException(e); }
		}
		finally
		{
			try {pstmt.close();} catch (Exception e) {}
		}
		
		// Always returns 0 on success, so failure is signalled only by an exception.
		return 0;
	}
}
