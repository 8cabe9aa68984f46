/*
 * Carries out the RCS database work for SQL Server through stored procedures whose JDBC escape
 * call text is built from cfDbSpPrefix plus a configured procedure name. Each method needs the
 * connection to be up and otherwise throws DBException. The setup methods (privilege check, common
 * table, RCS table) each run one procedure in a manual transaction and report failure only by
 * exception. selectBanList fills the IBBlockDBFactory block store. selectRcsTran turns result rows
 * into RcsTranVO objects. Update statements are handed out for callers to fill through
 * updateRcsBatch and then execute as a batch.
 */
package ib.rta.db.mssql;

import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.StringUtil;
import ib.rta.block.IBBlockDB;
import ib.rta.block.IBBlockDBFactory;
import ib.rta.db.RCSDBHandler;
import ib.rta.main.RTA;
import ib.rta.vo.RcsTranVO;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MSSQLRCSDBHandler extends RCSDBHandler {

	public MSSQLRCSDBHandler() { super(); }
	
	public MSSQLRCSDBHandler(int dbIndex) { super(dbIndex); }
	
	@Override
	public void init() throws IBException { super.init(); }
	
	/**
	 * The check passes when the procedure runs without error. A failed check is never returned as
	 * false: it always surfaces as DBException, SysException or IBException.
	 */
	@Override
	public boolean testDBPrivileges() throws IBException {
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder("{ call ").append(cfDbSpPrefix).append(cfSpCommonCheckPriv).append("() }").toString();
		
		if (!isConnected()) throw new DBException("DB Connection is not available.");
				
		try {
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			if (cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);
			cstmt.executeUpdate();
			conn.commit();
		} catch(SQLException e) {
			try { conn.rollback(); } catch(Exception ex) {  }
			// A SQL state that sqlStateCodeCheck accepts becomes DBException. Other SQL errors
			// become SysException.
			if (sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
			else throw new SysException(e.getMessage(), e);
		} catch(Exception e) {
			try { conn.rollback(); } catch(Exception ex) {  }
			// Any non-SQL failure is wrapped in IBException after the rollback attempt.
			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch (Exception e) { }
		}
		return true;
	}
	
	/**
	 * Uses the same call, commit and rollback pattern as the privilege check, with the
	 * cfSpCommonCreate procedure. Returning true means the procedure completed.
	 */
	@Override
	public boolean createCommonTable() throws IBException {
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder("{ call ").append(cfDbSpPrefix).append(cfSpCommonCreate).append("() }").toString();
		
		if (!isConnected()) throw new DBException("DB Connection is not available.");
				
		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			if (cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);
			cstmt.executeUpdate();
			conn.commit();
		} catch(SQLException e) {
			try { conn.rollback(); } catch(Exception ex) {  }
			if (sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
			else throw new SysException(e.getMessage(), e);
		} catch(Exception e) {
			try { conn.rollback(); } catch(Exception ex) {  }
			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch (Exception e) { }
		}
		return true;
	}
	
	/**
	 * Same pattern again, running cfSpRcsCreate.
	 */
	@Override
	public boolean createRcsTable() throws IBException {
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder("{ call ").append(cfDbSpPrefix).append(cfSpRcsCreate).append("() }").toString();
		
		if (!isConnected()) throw new DBException("DB Connection is not available.");
		
		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			if (cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);
			cstmt.executeUpdate();
			conn.commit();
		} catch(SQLException e) {
			try { conn.rollback(); } catch(Exception ex) {  }
			if (sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
			else throw new SysException(e.getMessage(), e);
		} catch(Exception e) {
			try { conn.rollback(); } catch(Exception ex) {  }
			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch (Exception e) { }
		}
		return true;
	}
	
	/**
	 * Returns the number of rows read, not the number registered. For example, rows of type C, R
	 * and T register two entries but return 3.
	 */
	@Override
	public int selectBanList() throws IBException {
		CallableStatement cstmt = null;
		ResultSet rs = null;
		int count = 0;  
		String banType = null;
		
		if (!isConnected()) throw new DBException("DB Connection is not available.");
		String strQuery = new StringBuilder("{ call ").append(cfDbSpPrefix).append(cfSpCommonBanlist).append("() }").toString();
		
		try {
			// This is a read, so auto-commit is left as it is and no commit or rollback happens
			// here.
			cstmt = conn.prepareCall(strQuery);
			if (cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);
			cstmt.execute();
			// execute plus getResultSet is used because the procedure is called rather than
			// queried. A null result set leaves the count at 0.
			rs = cstmt.getResultSet();
			IBBlockDB blockDB = IBBlockDBFactory.getInstance();
			if (rs != null) {
				while(rs.next()) { 
					banType = rs.getString("ban_type");
					// ban_type R 은 등록하지 않고 건너뜀
					if (!banType.equals("R")) { 
						// Type C goes to the callback block list and type T to the message block
						// list, each with its send_yn flag. Other types are counted but not
						// stored.
						if (banType.equals("C")) blockDB.addRcsCbBlock(rs.getString("content"), rs.getString("send_yn")); //Callback
						else if (banType.equals("T")) blockDB.addRcsMsgBlock(rs.getString("content"), rs.getString("send_yn"));
					}
					count++;
				}
			}
		}
		catch(SQLException e) {
			if (sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
			else throw new SysException(e);
		}
		finally {
			try { rs.close(); } catch (Exception e) { }
			try { cstmt.close(); } catch (Exception e) { }
		}
		return count;
	}
	
	/**
	 * Saves the server version string into dbVersion. With several rows the last one is kept. With
	 * no rows dbVersion keeps its earlier value.
	 */
	@Override
	public boolean selectDbInfo() throws IBException {
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		String sql = " select @@version ";
	
		if (!isConnected()) throw new DBException("DB Connection is not available.");
	
		try {
			pstmt = conn.prepareStatement(sql);
			rset = pstmt.executeQuery();
			while(rset.next()) { 
				dbVersion = rset.getString(1);
			}
		} catch(SQLException e) {
			if (sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
			else throw new SysException(e.getMessage(), e);
		} finally {
			try { rset.close(); } catch (Exception e) { }
			try { pstmt.close(); } catch (Exception e) { }
		}
		return true;
	}
	
	/**
	 * Parameters go in the order priority, cfTTL, agentId, cfDbBanCheck. A non-empty agentId makes
	 * the read a manual transaction that is committed after the rows are read. An empty agentId
	 * runs under whatever commit mode the connection already has. agentId must not be null: a null
	 * value is caught as a general Exception and wrapped in IBException.
	 */
	@Override
	public List<RcsTranVO> selectRcsTran(String priority, String agentId) throws IBException {
		CallableStatement cstmt = null;
		CallableStatement cstmtUp = null;
		ResultSet rset = null;
		
		if (!isConnected()) throw new DBException("DB connection is not available.");
		
		List<RcsTranVO> rcsTranVOList = new ArrayList<RcsTranVO>();
		try {
			if (!agentId.equals("")) conn.setAutoCommit(false);
			String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpRcsTranSelect).append("(?, ?, ?, ?) }").toString();
			cstmt = conn.prepareCall(strQuery); 
			cstmt.setString(1, priority); //priority
			cstmt.setInt(2, cfTTL); //TTL
			cstmt.setString(3, agentId);
			cstmt.setString(4, cfDbBanCheck);  //ban-check
			
			rset = cstmt.executeQuery();
			
			// The loop ends early once RTA.isShutdown is set. The rows already built are still
			// returned, and with a non-empty agentId the commit still runs.
			while(rset.next() && !RTA.isShutdown) {
				RcsTranVO rcsTranVO = new RcsTranVO();
				// rcs_tran 리턴 정보 setting
				rcsTranVO.setSeq(rset.getString("seq"));
				rcsTranVO.setPriority(StringUtil.nvlNoTrim(rset.getString("priority")));
				rcsTranVO.setRecipientNum(StringUtil.nvl(rset.getString("recipient_num")));
				rcsTranVO.setCallback(StringUtil.nvl(rset.getString("callback")));
				rcsTranVO.setSubject(StringUtil.nvlNoTrim(rset.getString("subject")));
				rcsTranVO.setContent(StringUtil.nvlNoTrim(rset.getString("content")));
				rcsTranVO.setServiceType(StringUtil.nvl(rset.getString("service_type")));
				rcsTranVO.setSendYn(rset.getString("send_yn"));
				rcsTranVO.setDateClientReq(rset.getTimestamp("date_client_req"));
				rcsTranVO.setRegDate(rset.getTimestamp("reg_date"));
				rcsTranVO.setCountryCode(StringUtil.nvl(rset.getString("country_code")));
				
				// TTL, charset and agency id come from configuration, not from the row, so every
				// object in the list gets the same values.
				rcsTranVO.setTtl(cfTTL);
				rcsTranVO.setCharset(cfGwCharset);
				rcsTranVO.setAgencyId(cfAgencyId);

				rcsTranVO.setRcsImgUrl(StringUtil.nvlNoTrim(rset.getString("rcs_img_url")));
				rcsTranVO.setRcsGroupId(rset.getString("rcs_group_id"));
				rcsTranVO.setRcsFormatId(rset.getString("rcs_format_id"));
				rcsTranVO.setRcsBrandId(rset.getString("rcs_brand_id"));
				rcsTranVO.setRcsHeader(rset.getString("rcs_header"));
				rcsTranVO.setRcsFooter(rset.getString("rcs_footer"));
				rcsTranVO.setRcsBtnInfo(rset.getString("rcs_btn_info"));
				rcsTranVO.setRcsCopyAllowed(rset.getBoolean("rcs_copyallowed"));
				rcsTranVO.setRcsExpiryoption(rset.getInt("rcs_expiryoption"));
				rcsTranVO.setFailoverYn(rset.getString("failover_yn"));
				String failoverServiceType = rset.getString("failover_service_type");
				// Only a non-empty value is trimmed. A null value stays null instead of being
				// replaced by a default.
				if(failoverServiceType!= null && failoverServiceType.length()>0) failoverServiceType = failoverServiceType.trim();
				rcsTranVO.setFailoverServiceType(failoverServiceType);
				rcsTranVO.setFailoverSubject(rset.getString("failover_subject"));
				rcsTranVO.setFailoverContent(rset.getString("failover_content"));
				rcsTranVO.setFailoverImg(StringUtil.nvlNoTrim(rset.getString("failover_img")));
				rcsTranVO.setFailoverPrefix(rset.getString("failover_prefix"));
				rcsTranVO.setFailoverTimeoutSend(rset.getString("failover_timeout_send"));
				rcsTranVO.setRcsBrandKey(rset.getString("rcs_brand_key"));
				rcsTranVO.setRcsAgencyKey(rset.getString("rcs_agency_key"));
				
				rcsTranVOList.add(rcsTranVO);
			}

			if (!agentId.equals("")) conn.commit();
		} catch(SQLException e) {
			try { conn.rollback(); } catch(Exception ex) {  }
			if (sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
			else throw new SysException(e);
		} catch(Exception e) {
			try { conn.rollback(); } catch(Exception ex) {  }
			throw new IBException(e);
		} finally {
			try { rset.close(); } catch (Exception e) { }
			try { cstmt.close(); } catch (Exception e) { }
			try { cstmtUp.close(); } catch (Exception e) { }
		}
		return rcsTranVOList;
	}
	
	/**
	 * Each call prepares a new three-parameter statement on the shared connection. The caller owns
	 * it, fills it through updateRcsBatch, executes the batch and closes it.
	 */
	@Override
	public CallableStatement getStatementRcsUpdate() throws SQLException {
		String sqlUpdate = new StringBuilder("{ call ").append(cfDbSpPrefix).append(cfSpRcsUpdate).append("(?, ?, ?) } ").toString();
		return conn.prepareCall(sqlUpdate);
	}

	/**
	 * Returns a new six-parameter call statement that the caller must bind, execute and close.
	 * Nothing in this class binds it.
	 */
	@Override
	public CallableStatement getStatementRcsRsltUpdate() throws SQLException {
		String sqlUpdate = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpRcsTranRsltUpdate).append("(?, ?, ?, ?, ?, ?) } ").toString();
		return conn.prepareCall(sqlUpdate);
	}
	
	/**
	 * Binds the sequence, status and report code to parameters 1 to 3 and queues them with
	 * addBatch. Nothing reaches the database until the caller executes the batch. The method
	 * always returns true, and driver errors come out as SQLException.
	 */
	@Override
	public boolean updateRcsBatch(CallableStatement cstmt, String mtSeq, String msgStatus, String reportCode) throws SQLException {
		cstmt.setString(1, mtSeq);
		cstmt.setString(2, msgStatus);
		cstmt.setString(3, reportCode);
		cstmt.addBatch();
		return true;
	}
}
