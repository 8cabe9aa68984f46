/*
 * Oracle versions of the RCS database operations, built on the shared connection conn and the
 * configured package and procedure names. These operations cover a privilege check, creating
 * tables and packages, loading the ban list into the block registry, reading the server version,
 * fetching pending RCS messages, and preparing status-update statements. Every stored-procedure
 * call is an anonymous PL/SQL block, with the query timeout applied only when
 * cfDbQueryTimeoutCheck is "Y". SQLExceptions are mapped by sqlStateCodeCheck to DBException or
 * SysException. For status updates the caller takes a statement from getStatementRcsUpdate, queues
 * rows with updateRcsBatch, then executes the batch and closes the statement itself.
 */
package ib.rta.db.oracle;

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

/**
 * Oracle RCS DB Handler
 *
 */
public class OracleRCSDBHandler extends RCSDBHandler {

	public OracleRCSDBHandler() {}
	
	public OracleRCSDBHandler(int index) {
		super(index);
	}

	/**
	 * DB Connection & Init Connection
	 * @throws IBException 
	 */
	@Override
	public void init() throws IBException {
		// Connection setup is left entirely to the parent.
		super.init();
	}


	/**
	 * RCS 권한을 체크합니다
	 * @throws IBException 
	 * @throws DBException  
	 */	
	@Override
	public boolean testDBPrivileges() throws IBException {
		// Returns true only if the privilege-check procedure runs and commits; any failure throws
		// instead of returning false.
		CallableStatement cstmt = null;

		final String strQuery = 
							   " begin " + cfDbSpPrefix + cfPkgCom + "." + cfSpCommonCheckPriv + "; \n " +
			                   " end; \n ";
		
		// Tested before the try, so a missing connection throws without any rollback attempt.
		if (!this.isConnected()) {
			throw new DBException("DB Connection is not available.");
		}				 
		
		try {
			// Manual commit makes the commit or rollback below decide whether the procedure's work
			// persists.
			conn.setAutoCommit(false);			
			cstmt = conn.prepareCall(strQuery);
			
			// CallableStatement Timeout 설정
			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException se) {
			try {conn.rollback();} catch (Exception e1) {}
			
			if (sqlStateCodeCheck(se.getSQLState())) {
				throw new DBException(se.getMessage(), se); 
			} else {
				throw new SysException(se.getMessage(), se);
			}
		} catch (Exception e) {
			try {conn.rollback();} catch (Exception e1) {}
            // Non-SQL failures are wrapped in IBException.
            throw new IBException(e);			
		} finally {
			// cstmt is still null if prepareCall failed; the guarded close absorbs that.
			try {cstmt.close();} catch (Exception e) {}
		}
		
		return true;
	}


	/**
	 * RCS 공통 테이블, PKG를 생성합니다
	 * @throws IBException 
	 * @throws DBException  
	 */		
	@Override
	public boolean createCommonTable() throws IBException {
		// Same pattern as testDBPrivileges, running the common create procedure; it returns true
		// or throws.
		CallableStatement cstmt = null;

		final String strQuery = 
								" begin " + cfDbSpPrefix + cfPkgCom + "." + cfSpCommonCreate + "; \n " +
								" end; \n ";
		
		if (!this.isConnected()) {
			throw new DBException("DB Connection is not available.");
		}				 
		
		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			
			// CallableStatement Timeout 설정
			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException se) {
			try {conn.rollback();} catch (Exception e1) {}
			if (sqlStateCodeCheck(se.getSQLState())) {
				throw new DBException(se.getMessage(), se); 
			} else {
				throw new SysException(se.getMessage(), se);
			}
		} catch (Exception e) {
			try {conn.rollback();} catch (Exception e1) {}
            throw new IBException(e);			
		} finally {
			try {cstmt.close();} catch (Exception e) {}
		}

		return true;
	}


	/**
	 * RCS 전문 테이블, PKG를 생성합니다
	 * @throws IBException 
	 * @throws DBException  
	 */	
	@Override
	public boolean createRcsTable() throws IBException {
		// Same pattern again for the RCS message tables and package procedure.
		CallableStatement cstmt = null;

		final String strQuery = 
				" begin " + cfDbSpPrefix + cfPkgRcs + "." + cfSpRcsCreate + "; \n " +
				" end; \n ";				

		if (!this.isConnected()) {
			throw new DBException("DB Connection is not available.");
		}				 
		
		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			
			// CallableStatement Timeout 설정
			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException se) {
			try {conn.rollback();} catch (Exception e1) {}
			if (sqlStateCodeCheck(se.getSQLState())) {
				throw new DBException(se.getMessage(), se); 
			} else {
				throw new SysException(se.getMessage(), se);
			}
		} catch (Exception e) {
			try {conn.rollback();} catch (Exception e1) {}
            throw new IBException(e);			
		} finally {
			try {cstmt.close();} catch (Exception e) {}
		}
		
		return true;
	}


	/**
	 * 발송 금지 리스트를 조회합니다
	 * @throws SysException
	 * @throws DBException 
	 */	 
	@Override
	public int selectBanList() throws IBException {
		// Reads the ban list from a cursor out-parameter and registers each entry in the shared
		// IBBlockDB instance. The returned count covers every row read, not only the registered
		// ones.
		CallableStatement cstmt = null;
		ResultSet rs = null;
		String strQuery;
		int count = 0;

		String banType = null;
		String content = null;
		String send_yn = null;

		if(!this.isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		strQuery = " begin " + cfDbSpPrefix + cfPkgCom + "." + cfSpCommonBanlist + "(?); \n " +
				   " end; \n ";

		try {
			// Unlike the other procedure calls, auto-commit is not changed here and nothing is
			// committed or rolled back.
			cstmt = conn.prepareCall(strQuery);
			cstmt.registerOutParameter(1, -10); // OracleTypes.CURSOR

			// CallableStatement Timeout 설정
			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}

			cstmt.execute();
			// The cursor out-parameter is read back as a ResultSet through getObject.
			rs = (ResultSet)cstmt.getObject(1);
			IBBlockDB blockDB = IBBlockDBFactory.getInstance();
			if (rs != null) {
				while (rs.next()) {
					banType = rs.getString("ban_type");
					content = rs.getString("content");
					send_yn = rs.getString("send_yn");

					// Ban Registry Table Load
					if(!banType.equals("R")) {
						if(banType.equals("C")) {
							blockDB.addRcsCbBlock(content, send_yn);
						}
						else if(banType.equals("T")) {
							blockDB.addRcsMsgBlock(content, send_yn);
						}
					}

					count++;
				}
			}
		} catch (SQLException e) {
			if(sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e.getMessage(), e);
			}
		} finally {
			// rs stays null if execution failed; the guarded close absorbs that.
			try {rs.close();} catch (Exception e) {}
			try {cstmt.close();} catch (Exception e) {}
		}


		return count;
	}


	/**
	 * 데이터베이스의 제품 버전정보를 조회합니다.
	 */		
	@Override
	public boolean selectDbInfo() throws IBException {
		// Stores the first row of v$version in dbVersion and returns true unless an exception is
		// thrown. If no row comes back, dbVersion keeps its previous value.
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		final String sql = " select * from v$version where rownum = 1 ";
		
		if (!this.isConnected()) {
			throw new DBException("DB Connection is not available.");
		}	
		
		try {
			pstmt = conn.prepareStatement(sql);	
			rset= pstmt.executeQuery();
			
			while (rset.next()) {
				dbVersion = rset.getString(1);
			}
		} catch (SQLException se) {
			if (sqlStateCodeCheck(se.getSQLState())) {
				throw new DBException(se.getMessage(), se);
			} else {
				throw new SysException(se.getMessage(), se);
			}			
		} finally {
			try {rset.close();} catch (Exception e) {}
			try {pstmt.close();} catch (Exception e) {}
		}
		
		return true;	
	}
	
	


	/**
	 * RCS 발송할 리스트를 읽어옵니다.
	 * read rcs send list.
	 */	
	@Override
	public List<RcsTranVO> selectRcsTran(String priority, String agentId) throws IBException {
		// Calls the select procedure with a cursor out-parameter plus priority, cfTTL, agent id
		// and the ban-check flag. Each cursor row becomes one RcsTranVO.
		CallableStatement cstmt = null;
		CallableStatement cstmtUp = null;	
		ResultSet rset = null;		
		
		if (!isConnected()) {
			throw new DBException("DB connection is not available.");
		}
		
		final List<RcsTranVO> rcsTranVOList = new ArrayList<RcsTranVO>();	
		
		try {
			String strQuery = "";
			
			// With a non-empty agentId the call runs as a transaction committed after all rows are
			// read; with an empty one, auto-commit is left as it is and no commit is issued.
			if(!agentId.equals("")){
				conn.setAutoCommit(false);
			}	

			strQuery = 
					" begin " + cfDbSpPrefix + cfPkgRcs + "." + cfSpRcsTranSelect + "(?, ?, ?, ?, ?); \n " +
					" end; \n ";
			
			cstmt = conn.prepareCall(strQuery);	
			cstmt.registerOutParameter(1, -10); // OracleTypes.CURSOR
			cstmt.setString(2, priority); // priority
			cstmt.setInt(3, cfTTL);         
			cstmt.setString(4, agentId); // agent-id
			cstmt.setString(5, cfDbBanCheck); // ban_yn
					
			// CallableStatement Timeout 설정			
			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}

			cstmt.execute();				
			rset = (ResultSet) cstmt.getObject(1);
			
			// A shutdown stops reading early, so the list may be partial, and the commit below
			// still runs.
			while (rset.next() && !RTA.isShutdown) {
					RcsTranVO rcsTranVO = new RcsTranVO();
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
					// TTL, charset and agency id come from configuration, not from the row; the
					// TTL equals the one passed to the procedure.
					rcsTranVO.setTtl(cfTTL);
					
					rcsTranVO.setCharset(cfGwCharset);
					rcsTranVO.setAgencyId(cfAgencyId);
				
					//rcs
					rcsTranVO.setRcsImgUrl(StringUtil.nvlNoTrim(rset.getString("rcs_img_url")));
					rcsTranVO.setRcsGroupId(rset.getString("rcs_group_id"));
					rcsTranVO.setRcsFormatId(rset.getString("rcs_format_id"));          
					rcsTranVO.setRcsBrandId(rset.getString("rcs_brand_id"));
					rcsTranVO.setRcsHeader(rset.getString("rcs_header"));
					rcsTranVO.setRcsFooter(rset.getString("rcs_footer"));    
					rcsTranVO.setRcsBtnInfo(rset.getString("rcs_btn_info"));
					// Under JDBC rules a SQL NULL in these columns reads as false and 0.
					rcsTranVO.setRcsCopyAllowed(rset.getBoolean("rcs_copyallowed"));
					rcsTranVO.setRcsExpiryoption(rset.getInt("rcs_expiryoption"));

					//Failover
					rcsTranVO.setFailoverYn(rset.getString("failover_yn"));
					String failoverServiceType = rset.getString("failover_service_type");
					// Only a non-empty value is trimmed; null passes through as null rather than
					// going through nvl like most other fields.
					if( failoverServiceType != null && failoverServiceType.length() > 0 ) failoverServiceType = failoverServiceType.trim();
					rcsTranVO.setFailoverServiceType(failoverServiceType);
					rcsTranVO.setFailoverSubject(rset.getString("failover_subject"));
					rcsTranVO.setFailoverContent(rset.getString("failover_content"));
					rcsTranVO.setFailoverImg(StringUtil.nvlNoTrim(rset.getString("failover_img")));
					rcsTranVO.setFailoverPrefix(rset.getString("failover_prefix"));
					rcsTranVO.setFailoverTimeoutSend(rset.getString("failover_timeout_send"));

					//rcs,rbm
					rcsTranVO.setRcsBrandKey(rset.getString("rcs_brand_key"));
					rcsTranVO.setRcsAgencyKey(rset.getString("rcs_agency_key"));
	
					rcsTranVOList.add(rcsTranVO);

			}
			// Committed only on the transactional path chosen at the top.
			if(!agentId.equals("")){
				conn.commit();
			}
		} catch (SQLException e){
			try {conn.rollback();} catch (Exception e1) {}
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e); // Internal Error : cannot handle SQL Exception.
			} else {
				// Wraps the exception itself rather than its message, unlike the DBException
				// branch.
				throw new SysException(e); // System Error : cannot handle SQL Exception.
			}
		} catch (Exception e) {
			try {conn.rollback();} catch (Exception e1) {}
            throw new IBException(e);			
		} finally {
			try {rset.close();} catch (Exception e) {}
			try {cstmt.close();} catch (Exception e) {}
			try {cstmtUp.close();} catch (Exception e) {}
		}		
		
		return rcsTranVOList;
	}




	/**
	 * RCS 전문테이블의 발송상태 업데이트 처리 CallableStatement 리턴
	 * */	
	@Override
	public CallableStatement getStatementRcsUpdate() throws SQLException {
		// Has three placeholders, bound in order by updateRcsBatch: sequence, message status and
		// report code. The caller owns the returned statement and must close it.
		final String sqlUpdate = 
								 " begin " + cfDbSpPrefix + cfPkgRcs + "." + cfSpRcsUpdate + "(?, ?, ?); \n " +
								 " end; \n ";
		
		return conn.prepareCall(sqlUpdate);
	}	
	
	
	
	/** 
	 * RCS 전문테이블의 수신데이터 업데이트 처리 CallableStatement 리턴
	 **/	 

	@Override
	public CallableStatement getStatementRcsRsltUpdate() throws SQLException {
		// The six placeholders are not bound here; the caller sets them in the procedure's
		// parameter order.
		final String sqlUpdate = 
							     " begin " + cfDbSpPrefix + cfPkgRcs + "." + cfSpRcsTranRsltUpdate + "(?, ?, ?, ?, ?, ?); \n " +
							     " end; \n";
		
		return conn.prepareCall(sqlUpdate);
	}	
	
		
	/** 
	 * RCS 전문데이터의 파라미터를 설정하고 addBatch() 처리합니다 (실행은 호출측에서 수행)
	 **/		
	@Override
	public boolean updateRcsBatch(CallableStatement cstmt, String mtSeq, String msgStatus, String reportCode) throws SQLException {
		// The binding order must match the update procedure's parameter list prepared in
		// getStatementRcsUpdate.
		cstmt.setString(1, mtSeq); 
		cstmt.setString(2, msgStatus); 
		cstmt.setString(3, reportCode);
		
		// This only queues the row; nothing reaches the database until the caller executes the
		// batch. The method always returns true.
		cstmt.addBatch();

		return true;
	}

}
