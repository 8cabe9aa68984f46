/*
 * Runs the RCS agent's MySQL work through stored procedures: privilege checks, table creation,
 * loading ban entries, fetching pending RCS transactions and preparing update calls. Each method
 * first checks isConnected and builds a JDBC escape string of the form "{call
 * <cfDbSpPrefix><procedure name>(...)}" from configured names. Schema and privilege calls, and
 * agent-specific fetches, run with autocommit off, commit on success and roll back on failure. SQL
 * errors are sorted by sqlStateCodeCheck into DBException or SysException. The update statements
 * are handed out unexecuted: callers bind them through updateRcsBatch and run the batch
 * themselves.
 */
package ib.rta.db.mysql;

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

public class MySQLRCSDBHandler extends RCSDBHandler {

	public MySQLRCSDBHandler() {
		super();
	}
	
	public MySQLRCSDBHandler(int dbIndex) {
		super(dbIndex);
	}

	@Override
	public void init() throws IBException{
		super.init();		
	}	


	@Override
	public boolean testDBPrivileges() throws IBException {
		CallableStatement cstmt = null;		
		String strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpCommonCheckPriv).append("()} ").toString();
		if(!isConnected()) throw new DBException("DB Connection is not available.");

		try {			
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();	
		} catch (SQLException e) {
			try {
				conn.rollback();	
			}catch(Exception e1) {}

			// sqlStateCodeCheck decides the exception type from the SQL state. Per the handlers'
			// own comments, a matching state (a syntax error) becomes DBException and any other
			// state becomes SysException.
			if ( sqlStateCodeCheck(e.getSQLState()) ) {	
				throw new DBException( e.getMessage(), e);
			}else {
				throw new SysException(e.getMessage(), e);
			}
		} catch(Exception e) {		
			try {
				conn.rollback();	
			}catch(Exception e1) {} 
			// Non-SQL failures, such as a closed connection during setAutoCommit, are wrapped in a
			// plain IBException after rollback.
			throw new IBException(e);
		}finally {
			try {
				cstmt.close();	
			}catch(Exception e) {}
		}		
		return true;
	}
	

	@Override
	public boolean createCommonTable() throws IBException {
		CallableStatement cstmt = null;		
		String strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpCommonCreate).append("()} ").toString();
		if(!isConnected()) throw new DBException("DB Connection is not available.");

		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();	
		} catch (SQLException e) {
			try {
				conn.rollback();	
			}catch(Exception e1) {}

			if ( sqlStateCodeCheck(e.getSQLState()) ) {	
				throw new DBException( e.getMessage(), e);
			}else {
				throw new SysException(e.getMessage(), e);
			}
		} catch(Exception e) {		
			try {
				conn.rollback();	
			}catch(Exception e1) {} 
			throw new IBException(e);
		}finally {
			try {
				cstmt.close();	
			}catch(Exception e) {}
		}		
		return true;
	}
	
	@Override
	public boolean createRcsTable() throws IBException {
		CallableStatement cstmt = null;		
		String strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpRcsCreate).append("()} ").toString();
		
		if(!isConnected()) throw new DBException("DB Connection is not available.");

		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();	
		} catch (SQLException e) {
			try {
				conn.rollback();	
			}catch(Exception e1) {}

			if ( sqlStateCodeCheck(e.getSQLState()) ) {	
				throw new DBException( e.getMessage(), e);
			}else {
				throw new SysException(e.getMessage(), e);
			}
		} catch(Exception e) {		
			try {
				conn.rollback();	
			}catch(Exception e1) {} 
			throw new IBException(e);
		}finally {
			try {
				cstmt.close();	
			}catch(Exception e) {}
		}		
		return true;
	}
	
	
	@Override
	public int selectBanList() throws IBException{
		CallableStatement cstmt = null;
		ResultSet 	rs = null;	
		int	count = 0;	
		String banType;
		String content;
		String send_yn;		
		
		banType = null;
		content = null;
		send_yn = null;
		
		if(!isConnected()) throw new DBException("DB Connection is not available.");		
		
		String strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpCommonBanlist).append("()} ").toString();
		try {
			cstmt = conn.prepareCall(strQuery);
			cstmt.execute();
			rs = cstmt.getResultSet();
			
			// Entries are added to the block store returned by the factory, so other code reading
			// that store sees the bans loaded here.
			IBBlockDB blockDB = IBBlockDBFactory.getInstance();
			if( rs != null ){
				while(rs.next()){	
					banType = rs.getString("ban_type");
					content = rs.getString("content");
					send_yn = rs.getString("send_yn");		
					
					if (banType.equals("R")) {
						// "R" entries are not registered as RCS blocks
					} else if (banType.equals("C")) {
						blockDB.addRcsCbBlock(content, send_yn);
					} else if (banType.equals("T")) {
						blockDB.addRcsMsgBlock(content, send_yn);
					} 
					// The count includes rows of type "R" and rows with an unrecognised type, even
					// though neither adds a block.
					count++;
				}
			}		
		}catch (SQLException e) {
			if ( sqlStateCodeCheck(e.getSQLState()) ) {		//SQL syntax Error
				throw new DBException( e.getMessage(), e);
			}else {											//DB Error
				throw new SysException(e.getMessage(), e);
			}			
		} finally {
			try {
				rs.close();	
			}catch(Exception e) {}
			
			try {	
				cstmt.close();	
			}catch(Exception e) {}		
		}
		return count;
	}
	
	@Override
	public boolean selectDbInfo() throws IBException{
		PreparedStatement pstmt;
		ResultSet rset;	
		String sql;
		
		pstmt = null;
		rset = null;
		sql = " SELECT version(), current_date ";
		if(!isConnected()) throw new DBException("DB Connection is not available.");		
		
		try {
			pstmt = conn.prepareStatement(sql);
			rset = pstmt.executeQuery();		
			
			while(rset.next()){
				dbVersion = new StringBuilder("Mysql ").append(rset.getString(1)).toString();
			}		
			
			return true;		
		}catch (SQLException e) {
			if ( sqlStateCodeCheck(e.getSQLState()) ) {		//SQL syntax Error
				throw new DBException( e.getMessage(), e);
			}else {											//DB Error
				throw new SysException(e.getMessage(), e);
			}
		}finally {
			try {	
				rset.close();	
			}catch(Exception e) {}	
			
			try {	
				pstmt.close();	
			}catch(Exception e) {}		
		}
	}


	@Override
	public List<RcsTranVO> selectRcsTran(String priority, String agentId) throws IBException{		
		CallableStatement cstmt = null;
		CallableStatement cstmtUp = null;
		ResultSet rset = null;
		
		if(!isConnected()) throw new DBException("DB connection is not available.");
		
		List<RcsTranVO> rcsTranVOList = new ArrayList<>(); 
		
		try {	
			if(!agentId.equals("")){
				conn.setAutoCommit(false);
			}			
			
			// The four placeholders are, in order: priority, the configured TTL, the agent id and
			// the ban-check flag.
			String strQuery = new StringBuilder("{ call ").append(cfDbSpPrefix).append(cfSpRcsTranSelect).append("(?, ?, ?, ?) } ").toString();
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, priority );
			cstmt.setInt (2, cfTTL );
			cstmt.setString(3, agentId);
			cstmt.setString(4, cfDbBanCheck);
			rset = cstmt.executeQuery();
			
			// The loop stops early once RTA.isShutdown is set. The rows read so far are still
			// returned, and the commit below still runs for a non-empty agentId.
			while(rset.next() && !RTA.isShutdown ){
				RcsTranVO rcsTranVO = new RcsTranVO();
					
				rcsTranVO.setSeq(rset.getString("seq"));
				rcsTranVO.setPriority(StringUtil.nvlNoTrim(rset.getString("priority")));					
				rcsTranVO.setRecipientNum( StringUtil.nvl(rset.getString("recipient_num")) );
				rcsTranVO.setCallback( StringUtil.nvl(rset.getString("callback")) );				
				rcsTranVO.setSubject( StringUtil.nvlNoTrim(rset.getString("subject")) );
				rcsTranVO.setContent( StringUtil.nvlNoTrim(rset.getString("content")) );
				
				rcsTranVO.setServiceType( StringUtil.nvl(rset.getString("service_type")) );					
				rcsTranVO.setSendYn( rset.getString("send_yn") );			
				rcsTranVO.setDateClientReq( rset.getTimestamp("date_client_req") );
				rcsTranVO.setRegDate( rset.getTimestamp("reg_date") );					
				rcsTranVO.setCountryCode( StringUtil.nvl(rset.getString("country_code")) );	
				
				// TTL, charset and agency id come from this handler's configuration, not from the
				// row, so every VO in one call gets the same values.
				rcsTranVO.setTtl(cfTTL);	
				rcsTranVO.setCharset(cfGwCharset);
				rcsTranVO.setAgencyId(cfAgencyId);
				
				rcsTranVO.setRcsImgUrl( StringUtil.nvlNoTrim(rset.getString("rcs_img_url")) );
				rcsTranVO.setRcsGroupId( rset.getString("rcs_group_id") );
				rcsTranVO.setRcsFormatId( rset.getString("rcs_format_id") );
				rcsTranVO.setRcsBrandId( rset.getString("rcs_brand_id") );
				
				rcsTranVO.setRcsHeader( rset.getString("rcs_header") ); //Header Data
				rcsTranVO.setRcsFooter( rset.getString("rcs_footer") );
				rcsTranVO.setRcsBtnInfo( rset.getString("rcs_btn_info") ); //Button Data
				rcsTranVO.setRcsCopyAllowed( rset.getBoolean("rcs_copyallowed") ); //Copy Allowed
				rcsTranVO.setRcsExpiryoption( rset.getInt("rcs_expiryoption") );  //Expire Option

				//LMS/MMS failover fields
				rcsTranVO.setFailoverYn(rset.getString("failover_yn"));
				String failoverServiceType = rset.getString("failover_service_type");
				// Only a non-empty value is trimmed. A null value is stored as null, and an empty
				// value is stored as empty.
				if(failoverServiceType != null && failoverServiceType.length() > 0) {
					failoverServiceType = failoverServiceType.trim();
				}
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
			
			//commit only when selecting for a specific agent
			if(!agentId.equals("")){
				conn.commit();
			}		
		}catch (SQLException e) {
			try {
				conn.rollback();	
			}catch(Exception e1) {} 
			
			if ( sqlStateCodeCheck(e.getSQLState()) ) {		//SQL syntax Error
				throw new DBException( e.getMessage(), e);
			}else {		
				throw new SysException(e);					//DB Error
			}
		}catch (Exception e) {
			try {
				conn.rollback();	
			}catch(Exception e1) {} 
			throw new IBException( e);
		} finally {
			try {	
				rset.close();	
			}catch(Exception e) {}
			
			try {	
				cstmt.close();	
			}catch(Exception e) {}
			try {	
				cstmtUp.close();	
			}catch(Exception e) {}
		}	
		return rcsTranVOList;
	}
	
	@Override
	public CallableStatement getStatementRcsUpdate() throws SQLException{
		String sqlUpdate = null;	
		sqlUpdate = new StringBuilder("{ call ").append(cfDbSpPrefix).append(cfSpRcsUpdate).append("(?, ?, ?) } ").toString();
		return conn.prepareCall(sqlUpdate);
	}
	
	@Override
	public CallableStatement getStatementRcsRsltUpdate() throws SQLException{
		String sqlUpdate = null;
		sqlUpdate = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpRcsTranRsltUpdate).append("(?, ?, ?, ?, ?, ?) } ").toString();

		return conn.prepareCall(sqlUpdate);
	}

	@Override
	public boolean updateRcsBatch(CallableStatement cstmt, String mtSeq, String msgStatus, String reportCode) throws SQLException {
		cstmt.setString(1, mtSeq );        
		cstmt.setString(2, msgStatus );
		cstmt.setString(3, reportCode );
		
		cstmt.addBatch();
		
		return true;
	}
	
}
