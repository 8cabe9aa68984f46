/*
 * Runs the Tibero-side RCS database work on the inherited connection: checking privileges,
 * creating tables, loading the ban list into the shared block store, reading the DBMS version,
 * fetching pending RCS_TRAN rows and preparing update calls. Most operations call a stored
 * procedure whose name is assembled from the inherited prefix, package and procedure fields inside
 * an anonymous begin/end block. Write operations switch auto-commit off, commit on success and
 * roll back on failure. SQL errors whose state the inherited check accepts become DBException, and
 * others become SysException. The update helpers return open statements that the caller binds,
 * batches, executes and closes.
 */
package ib.rta.db.tibero;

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
 * Tibero용 RCS용 DB Handler Class
 * 
 *
 */
public class TiberoRCSDBHandler extends RCSDBHandler {

	/**
	 * 기본 생성
	 */
	public TiberoRCSDBHandler() {
		super();
	}

	/**
	 * 생성자
	 * 
	 * @param dbIndex DB index
	 */
	public TiberoRCSDBHandler(int dbIndex) {
		super(dbIndex);
	}

	/**
	 * DBHandler 초기화
	 * 
	 * @exception IBException DB 연결 오류 시 에러발생
	 */
	@Override
	public void init() throws IBException {
		super.init();
	}



	/**
	 * DB 권한 테스트 트랜잭션 프로시져를 테스트 한다.
	 * 
	 * @return boolean 성공여부
	 * @exception IBException Exception 발생시 IBException throw
	 */
	@Override
	public boolean testDBPrivileges() throws IBException {
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder(" begin ")
				.append(cfDbSpPrefix).append(cfPkgCom).append(".").append(cfSpCommonCheckPriv).append("; \n ")
				.append(" end; \n ").toString();

		// The connection check sits outside the try, so an unavailable connection throws
		// DBException directly with no rollback attempt.
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		
		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			// Only a thrown exception signals a failed privilege check; the method returns true
			// whenever the procedure call commits.
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException se) {
			try {
				conn.rollback();
			} catch (Exception sqe) {
				;
			}

			if (sqlStateCodeCheck(se.getSQLState())) {
				throw new DBException(se.getMessage(), se);
			} else {
				throw new SysException(se.getMessage(), se);
			}
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception sqe) {
				;
			}

			// Non-SQL failures, such as a runtime error from the driver, are rolled back and
			// wrapped in IBException.
			throw new IBException(e);
		} finally {
			try {
				cstmt.close();
			} catch (Exception e) {
				;
			}
		}
		return true;

	}

	
	/**
	 * COMMON 테이블 생성
	 * 
	 * @return boolean
	 * @exception IBException
	 */
	@Override
	public boolean createCommonTable() throws IBException	{
		CallableStatement cstmt = null;
		// Follows the same transactional flow as testDBPrivileges and calls the common-package
		// create procedure without arguments; it returns true whenever no exception escapes.
		String strQuery = new StringBuilder(" begin ")
				.append(cfDbSpPrefix).append(cfPkgCom).append(".").append(cfSpCommonCreate).append("; \n ")
				.append(" end; \n ").toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		
		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException se) {
			try {
				conn.rollback();
			} catch (Exception sqe) {
				;
			}

			if (sqlStateCodeCheck(se.getSQLState())) {
				throw new DBException(se.getMessage(), se);
			} else {
				throw new SysException(se.getMessage(), se);
			}
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception sqe) {
				;
			}

			throw new IBException(e);
		} finally {
			try {
				cstmt.close();
			} catch (Exception e) {
				;
			}
		}
		return true;
	}
	
	/**
	 * RCS_TRAN, RCS_LOG 테이블 생성
	 * 
	 * @return boolean
	 * @exception IBException
	 */
	@Override
	public boolean createRcsTable() throws IBException {
		CallableStatement cstmt = null;
		// Same flow as createCommonTable, but it calls the create procedure of the RCS package.
		String strQuery = new StringBuilder(" begin ")
				.append(cfDbSpPrefix).append(cfPkgRcs).append(".").append(cfSpRcsCreate).append("; \n ")
				.append(" end; \n ").toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		
		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException se) {
			try {
				conn.rollback();
			} catch (Exception sqe) {
				;
			}

			if (sqlStateCodeCheck(se.getSQLState())) {
				throw new DBException(se.getMessage(), se);
			} else {
				throw new SysException(se.getMessage(), se);
			}
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception sqe) {
				;
			}

			throw new IBException(e);
		} finally {
			try {
				cstmt.close();
			} catch (Exception e) {
				;
			}
		}
		return true;
	}

	
	/**
	 * BAN_LIST를 BLOCK List에 Set한다.
	 * 
	 * @return count BAN_LIST Count
	 * @exception IBException
	 */
	@Override
	public int selectBanList() throws IBException {
		CallableStatement cstmt = null;
		ResultSet rs = null;
		int count = 0;
    	String ban_type = null;
		String content = null;
		String send_yn = null;


		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
    	
    	// The single placeholder is an out parameter, and the procedure hands its rows back
    	// through it rather than as a normal query result.
    	String strQuery = new StringBuilder(" begin ")
    		.append(cfDbSpPrefix).append(cfPkgCom).append(".").append(cfSpCommonBanlist).append("( ? ); \n ")
    		.append(" end; \n ").toString();
    	// No transaction control is used here: the call only reads, and errors are mapped without
    	// a rollback.
    	try {
    		cstmt = conn.prepareCall(strQuery);
    		// cursor out parameter
    		cstmt.registerOutParameter(1, -17);
    		cstmt.execute();
    		rs = (ResultSet)cstmt.getObject(1);
			IBBlockDB blockDB = IBBlockDBFactory.getInstance();

    		if( rs != null) {
    			while( rs.next()) {
					ban_type = rs.getString("ban_type");
					content = rs.getString("content");
					send_yn = rs.getString("send_yn");

     				// Rows of type C go to addRcsCbBlock and rows of type T to addRcsMsgBlock,
     				// each with its send_yn flag. R and any other type are added nowhere, yet
     				// every row is counted; rows R, C, T give count 3 with two block entries. A
     				// null ban_type throws NullPointerException, which propagates unwrapped.
     				if(ban_type.equals("R"))	{
    				}
    				else if(ban_type.equals("C")) {
						blockDB.addRcsCbBlock( content, send_yn);
    				}
    				else if(ban_type.equals("T")) {
						blockDB.addRcsMsgBlock( content, send_yn);
    				}
    				count++;
    			}
    			// Returning here still runs the finally block, which closes the cursor and
    			// statement; a null cursor falls through to return 0.
    			return count;
    		}
    	} catch( SQLException se )	{
    		if( sqlStateCodeCheck(se.getSQLState()))
    			throw new DBException(se.getMessage(), se);
    		else
    			throw new SysException(se.getMessage(), se);
    	} finally {
    		// Each close is guarded separately so that a null or failing ResultSet does not stop
    		// the statement from closing.
    		try { rs.close(); } catch( Exception e ) {;}
    		try { cstmt.close(); } catch( Exception e ) {;}
    	}
    	return count;
	}

	
	/**
	 * DBMS VERSION을 Select한다.
	 * Tibero : vt_version 
	 * 
	 * @return boolean
	 * @exception IBException
	 */
	@Override
	public boolean selectDbInfo() throws IBException {
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		
		// rownum = 1 limits the view to one row, and its first column becomes the inherited
		// dbVersion field.
		String sql = " select * from vt_version where rownum = 1 ";
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		try {
			pstmt = conn.prepareStatement(sql);
			rset = pstmt.executeQuery();
			// If the view returns no row, dbVersion keeps its previous value and the method still
			// returns true.
			while(rset.next()) {
				dbVersion = rset.getString(1);
			}
		} catch (SQLException se) {
			// Unlike the other methods, every SQL error here becomes SysException without the SQL
			// state check.
			throw new SysException(se);
		} finally {
			try {
				rset.close();
			} catch (Exception e) {;}
			try {
				pstmt.close();
			} catch (Exception e) {;}
		}	

		return true;
	}
	
	
	/**
		 * RCS_TRAN table에서 SELECT한다.
		 * 
		 * @param priority SQL Prepared Statement용 parameter(priority 우선순위)
		 * @param agentId SQL Prepared Statement용 parameter
		 * 
		 * @return List RCS_TRAN record list
		 * @exception IBException jdbc 예외 발생시 모든 SQLException을 IBException으로 변환하여 throw
		 */
		@Override
		public List<RcsTranVO> selectRcsTran(String priority, String agentId) throws IBException {
			CallableStatement cstmt = null;
			CallableStatement cstmtUp = null;
			ResultSet rset = null;
	
			if (!isConnected()) {
				throw new DBException("DB connection is not available.");
			}
	
	
	    	List<RcsTranVO> rcsTranVOList = new ArrayList<RcsTranVO>();
			try {
				// An empty agentId leaves auto-commit as it was, so nothing is committed
				// explicitly on success. A null agentId throws NullPointerException, which the
				// generic handler rolls back and wraps in IBException.
				if(!agentId.equals("")) {
					conn.setAutoCommit(false);
				}
	
				// Placeholder 1 is the cursor out parameter; placeholders 2 to 5 are priority, the
				// configured TTL, agentId and the ban-check setting, in that order.
				String strQuery = new StringBuilder(" begin ")
		    		.append(cfDbSpPrefix).append(cfPkgRcs).append(".").append(cfSpRcsTranSelect).append("( ?, ?, ?, ?, ? ); \n ")
		    		.append(" end; \n ").toString();
	
				cstmt = conn.prepareCall(strQuery);
				// cursor out parameter
				cstmt.registerOutParameter(1, -17);
				cstmt.setString(2, priority);
				cstmt.setInt(3, cfTTL);	//TTL
				cstmt.setString(4, agentId);
				cstmt.setString(5, cfDbBanCheck);
	
				cstmt.execute();
				rset = (ResultSet)cstmt.getObject(1);
	
		    	// Reading stops early once the shutdown flag is set, and the rows read so far are
		    	// still committed and returned.
		    	while(rset.next() && !RTA.isShutdown) {
					RcsTranVO rcsTranVO = new RcsTranVO();
					rcsTranVO.setSeq(rset.getString("seq"));
					rcsTranVO.setPriority(StringUtil.nvlNoTrim(rset.getString("priority")));
					rcsTranVO.setRecipientNum(StringUtil.nvl(rset.getString("recipient_num")));
					rcsTranVO.setCallback(StringUtil.nvl(rset.getString("callback")));
					rcsTranVO.setSubject(StringUtil.nvlNoTrim(rset.getString("subject")));
					rcsTranVO.setContent(StringUtil.nvlNoTrim(rset.getString("content")));
					rcsTranVO.setServiceType(StringUtil.nvl((rset.getString("service_type"))));
					rcsTranVO.setSendYn(rset.getString("send_yn"));
					rcsTranVO.setDateClientReq(rset.getTimestamp("date_client_req"));
					rcsTranVO.setRegDate(rset.getTimestamp("reg_date"));
					rcsTranVO.setCountryCode(StringUtil.nvl(rset.getString("country_code")));
					// TTL, charset and agency id come from the agent configuration, not the row;
					// the TTL matches the value passed to the procedure.
					rcsTranVO.setTtl(cfTTL);		//TTL
					rcsTranVO.setCharset(cfGwCharset);		//Agent 설정에 따른다.
					rcsTranVO.setAgencyId(cfAgencyId) ;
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
					
					// Only a non-empty failover service type is trimmed; null and empty values are
					// stored unchanged.
					String tempFailoverServiceType = rset.getString("failover_service_type");
					if (tempFailoverServiceType != null && tempFailoverServiceType.length() > 0) {
						tempFailoverServiceType = tempFailoverServiceType.trim();
					}
					rcsTranVO.setFailoverServiceType(tempFailoverServiceType);
					rcsTranVO.setFailoverSubject(rset.getString("failover_subject"));
					rcsTranVO.setFailoverContent(rset.getString("failover_content"));
					rcsTranVO.setFailoverImg(StringUtil.nvlNoTrim(rset.getString("failover_img")));
					rcsTranVO.setFailoverPrefix(rset.getString("failover_prefix"));
					rcsTranVO.setFailoverTimeoutSend(rset.getString("failover_timeout_send"));

					rcsTranVO.setRcsBrandKey(rset.getString("rcs_brand_key"));
					rcsTranVO.setRcsAgencyKey(rset.getString("rcs_agency_key"));
					
					rcsTranVOList.add(rcsTranVO);
				}
	
			// The commit mirrors the condition under which auto-commit was disabled above.
			if(!agentId.equals("")) {
					conn.commit();// autocommit = false 일때만
				}
	    	} catch(SQLException se) {
				try { conn.rollback(); } catch( Exception sqe ) {;}
	
				if( sqlStateCodeCheck(se.getSQLState()))
					throw new DBException(se.getMessage(), se);
				else
					throw new SysException(se);
			} catch( Exception e )		{
				try { conn.rollback(); } catch( Exception sqe ) {;}
				throw new IBException(e);
			} finally {
				try { rset.close(); } catch( Exception e ) {;}
				try { cstmt.close(); } catch( Exception e ) {;}
	
				try { cstmtUp.close(); } catch( Exception e ) {;}
			}
			return rcsTranVOList;
		}
	
		/**
		 * RCS_TRAN UPDATE용 CallableStatement를 생성한다.
		 * 
		 * @return CallableStatement
		 */
		@Override
		public CallableStatement getStatementRcsUpdate() throws SQLException {
			// The three placeholders match the seq, status and report code bound by
			// updateRcsBatch; the caller owns the returned statement and must close it.
			String sqlUpdate = new StringBuilder(" begin ")
				.append(cfDbSpPrefix).append(cfPkgRcs).append(".").append(cfSpRcsUpdate).append("(?, ?, ? ); \n ")
				.append(" end; \n ").toString();
	
			return conn.prepareCall(sqlUpdate);
		}
	
	
		/**
		 * RCS_RSLT의 결과를 LOG테이블로 이동한다..
		 * 
		 * @return CallableStatement
		 */
		@Override
		public CallableStatement getStatementRcsRsltUpdate() throws SQLException {
			// Six placeholders are left for the caller to bind, and the statement is returned
			// open.
			String sqlUpdate = new StringBuilder(" begin ")
			.append(cfDbSpPrefix).append(cfPkgRcs).append(".").append(cfSpRcsTranRsltUpdate).append("(?, ?, ?, ?, ?, ?); \n ")
			.append(" end; \n").toString();
			return conn.prepareCall(sqlUpdate);
		}
	
		
		/**
		 * The <code>updateRcsBatch</code> method adds a batch currently to 
		 * the statement.
		 * 
		 * @param cstmt 
		 * @param mtSeq message seq
		 * @param msgStatus message status
		 * @param reportCode report code
		 * @return result statement addBatch result
		 * @throws SQLException
		 */
		@Override
		public boolean updateRcsBatch(CallableStatement cstmt, String mtSeq, String msgStatus, String reportCode) throws SQLException {
			// Binds the values in the procedure's parameter order and only queues the call. The
			// batch runs when the caller executes it, and the result is always true.
			cstmt.setString(1, mtSeq);
			cstmt.setString(2, msgStatus);
			cstmt.setString(3, reportCode);
			cstmt.addBatch();
			return true;
		}	
}
