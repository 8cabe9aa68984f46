/*
 * Implements the MariaDB variant of the RCS handler by calling stored procedures, each named by
 * cfDbSpPrefix plus a procedure field. The privilege check and the table creation methods each run
 * a no-argument procedure in an explicit transaction, then either commit and return true or roll
 * back and throw. selectBanList loads callback and message blocks into the shared block store,
 * selectDbInfo records the server version, and selectRcsTran turns pending rows into RcsTranVO
 * objects. The statement getters only prepare calls: updateRcsBatch binds and queues rows, and
 * none of these statements are executed here.
 */
package ib.rta.db.mariadb;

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

public class MariaDBRCSDBHandler  extends RCSDBHandler {

	/**
	 * 생성자 초기화
	 */
	public MariaDBRCSDBHandler() { super(); }
	public MariaDBRCSDBHandler(int dbIndex) { super(dbIndex); }

	
	@Override
	public void init () throws IBException { super.init(); }
		

	
	@Override
	public boolean testDBPrivileges() throws IBException {
		CallableStatement cstmt = null;

		String strQuery = " {call "+cfDbSpPrefix+cfSpCommonCheckPriv+"()} ";

		// The connection check sits before the try, so this DBException leaves without a rollback,
		// as no transaction has started yet.
		if(!isConnected()) throw new DBException("DB Connection is not available.");

		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			// Success only means the procedure ran without an SQLException; the returned update
			// count is not examined.
			cstmt.executeUpdate();

			conn.commit();
		} catch (SQLException e) {
			try{conn.rollback();}catch(Exception e1){}
			// States accepted by sqlStateCodeCheck become DBException and others SysException,
			// while non-SQL failures are wrapped in IBException.
			if(sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(),e);
			} else {
				throw new SysException(e.getMessage(),e);
			}
		} catch (Exception e) {
			try{conn.rollback();}catch(Exception e1){}
			throw new IBException(e);
		} finally {
			// Close errors are swallowed, including the case where prepareCall failed and cstmt is
			// still null.
			try{cstmt.close();} catch(Exception e){}
		}		
		return true;
	}	
	
	
	/**
	 * 공통 테이블 생성
	 */
	@Override
	public boolean createCommonTable() throws IBException {
		CallableStatement cstmt = null;

		String strQuery = " {call "+cfDbSpPrefix+cfSpCommonCreate+"()} ";

		if(!isConnected()) throw new DBException("DB Connection is not available.");

		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			// Which tables exist afterwards depends on the procedure body, not on this code.
			cstmt.executeUpdate();

			conn.commit();
		} catch (SQLException e) {
			try{conn.rollback();}catch(Exception e1){}
			if(sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(),e);
			} else {
				throw new SysException(e.getMessage(),e);
			}
		} catch (Exception e) {
			try{conn.rollback();}catch(Exception e1){}
			throw new IBException(e);
		} finally {
			try{cstmt.close();} catch(Exception e){}
		}
		return true;
	}

	/**
	 * rcs_tran, rcs_log 테이블 생성
	 */
	@Override
	public boolean createRcsTable() throws IBException {
		CallableStatement cstmt = null;

		String strQuery = " {call "+cfDbSpPrefix+cfSpRcsCreate+"()} ";

		if(!isConnected()) throw new DBException("DB Connection is not available.");

		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();

			conn.commit();
		} catch (SQLException e) {
			try{conn.rollback();}catch(Exception e1){}
			if(sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(),e);
			} else {
				throw new SysException(e.getMessage(),e);
			}
		} catch (Exception e) {
			try{conn.rollback();}catch(Exception e1){}
			throw new IBException(e);
		} finally {
			try{cstmt.close();} catch(Exception e){}
		}
		return true;
	}	
	
	
	/**
	 * 금칙 RAW 테이블에서 읽어오기
	 */
	@Override
	public int selectBanList() throws IBException {
		CallableStatement cstmt = null;
		ResultSet rs = null;

		int count = 0;
		String banType = null;
		String content = null;
		String send_yn = null;

		if(!isConnected()) throw new DBException("DB Connection is not available.");

		String strQuery = " {call "+cfDbSpPrefix+cfSpCommonBanlist+"()} ";

		// There is no setAutoCommit call here, so the read runs under whatever commit mode the
		// connection already has.
		try {
			cstmt = conn.prepareCall(strQuery);
			cstmt.execute();

			// execute is used rather than executeQuery, so the rows come from getResultSet. A null
			// result set skips the loop, and the method returns 0.
			rs  = cstmt.getResultSet();

			IBBlockDB blockDB = IBBlockDBFactory.getInstance();

			if (rs != null) {
				while (rs.next()) {

					banType = rs.getString("ban_type");
					content = rs.getString("content");
					send_yn = rs.getString("send_yn");

					if (!banType.equals("R")) { // "R"은 Bypass 번호이므로 추가하지 않는다.

						// Only types C and T add entries: C goes to the callback-number block list
						// and T to the message block list, each with its send_yn flag.
						if (banType.equals("C")) {
							blockDB.addRcsCbBlock(content,send_yn);
						} else if (banType.equals("T")) { 
							blockDB.addRcsMsgBlock(content,send_yn);
						}
					}

					// Every row is counted whether or not it was added, so rows of types C, R and
					// T return 3 with only two blocks added.
					count++;
				}
				return count;
			}
		} catch (SQLException e) {
			if(sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(),e);
			} else {
				throw new SysException(e.getMessage(),e);
			}
		} finally {
			try{rs.close();} catch(Exception e){}
			try{cstmt.close();} catch(Exception e){}
		}
		return count;
	}

	
	
	/**
	 * DB Info 반환
	 */
	@Override
	public boolean selectDbInfo() throws IBException
	{
		PreparedStatement pstmt = null;
		ResultSet rset = null;

		String sql = " SELECT version(), current_date ";

		if(!isConnected()) throw new DBException("DB Connection is not available.");

		try{
			pstmt = conn.prepareStatement(sql);
			rset = pstmt.executeQuery();

			// Only the first column is used and the last row wins. The stored text is the server
			// version prefixed with MariaDB.
			while (rset.next()) {
				dbVersion = "MariaDB "+rset.getString(1);
			}

		} catch (SQLException e) {
			if(sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(),e);
			} else {
				throw new SysException(e.getMessage(),e);
			}
		} finally {
			try{rset.close();} catch(Exception e){}
			try{pstmt.close();} catch(Exception e){}
		}

		return true;
	}

	

/**
	 * rcs_tran 테이블에서 데이터 가져오기
	 */
	@Override
	public List<RcsTranVO> selectRcsTran(String priority, String agentId) throws IBException
	{
		CallableStatement cstmt = null;
		CallableStatement cstmtUp = null;
		ResultSet rset = null;

		if(!isConnected()) throw new DBException("DB connection is not available.");

		List<RcsTranVO> rcsTranVOList = new ArrayList<RcsTranVO>();

		try {
			//트랜잭션
			if(!agentId.equals("")) {
				// Only a non-empty agentId switches to manual commit, paired with the commit after
				// the loop. With an empty id the existing commit mode governs, though the catch
				// blocks still roll back.
				conn.setAutoCommit(false);
			}

			// The four placeholders take the priority, the TTL, the agent id and the ban-check
			// flag, in that order.
			String strQuery = new StringBuilder("{ call ").append(cfDbSpPrefix).append(cfSpRcsTranSelect)
					.append("(?, ?, ?, ?) } ").toString();

			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, priority);
			cstmt.setInt(2, cfTTL);
			cstmt.setString(3, agentId);
			cstmt.setString(4, cfDbBanCheck);

			rset = cstmt.executeQuery();

			//VO순환
			while(rset.next() && !RTA.isShutdown) {
				// Each row becomes one VO. The loop also stops when RTA.isShutdown is set; the
				// rows read so far are still returned and, for a non-empty agentId, committed.
				RcsTranVO rcsTranVO= new RcsTranVO();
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

				// These three values come from handler settings, not from the row, so every VO in
				// the list shares them. The TTL equals the value passed to the procedure.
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
				// JDBC getBoolean and getInt return false and 0 for SQL NULL, so a missing copy
				// flag or expiry option arrives as those values.
				rcsTranVO.setRcsCopyAllowed(rset.getBoolean("rcs_copyallowed"));
				
				rcsTranVO.setRcsExpiryoption(rset.getInt("rcs_expiryoption"));  //rcs 메시지 유효일
	
				rcsTranVO.setFailoverYn(rset.getString("failover_yn"));
				String failoverServiceType = rset.getString("failover_service_type");
				// The value is trimmed only when it is present and non-empty; a null column stays
				// null in the VO.
				if (failoverServiceType != null && failoverServiceType.length() > 0) {
					failoverServiceType = failoverServiceType.trim();
				}
				rcsTranVO.setFailoverServiceType(failoverServiceType);
				rcsTranVO.setFailoverSubject(rset.getString("failover_subject"));
				rcsTranVO.setFailoverContent(rset.getString("failover_content"));
				rcsTranVO.setFailoverImg(StringUtil.nvlNoTrim(rset.getString("failover_img")));
				rcsTranVO.setFailoverPrefix(rset.getString("failover_prefix"));
				rcsTranVO.setFailoverTimeoutSend(rset.getString("failover_timeout_send"));

				// 브랜드이용정보
				rcsTranVO.setRcsBrandKey(rset.getString("rcs_brand_key"));
				rcsTranVO.setRcsAgencyKey(rset.getString("rcs_agency_key"));

				rcsTranVOList.add(rcsTranVO);
			}
			if(!agentId.equals("")) {
				conn.commit();
			}
		} catch (SQLException e) {
			try {conn.rollback();} catch(Exception e1) {}
			if(sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(),e);
			} else {
				throw new SysException(e);
			}
		} catch (Exception e) {
			try {conn.rollback();} catch(Exception e1) {}
			throw new IBException(e);
		} finally {
			try{rset.close();} catch(Exception e){}
			try{cstmt.close();} catch(Exception e){}
			try{cstmtUp.close();} catch(Exception e){}
		}

		return rcsTranVOList;
	}
	
	/**
	 * rcs 상태 갱신 프로시저 호출문을 준비한다.
	 * @throws SQLException 
	 */
	@Override
	public CallableStatement getStatementRcsUpdate() throws SQLException {		
		// Its three placeholders match the three values that updateRcsBatch binds.
		String sqlUpdate = new StringBuilder("{ call ").append(cfDbSpPrefix).append(cfSpRcsUpdate)
				.append("(?, ?, ?) } ").toString();
		return conn.prepareCall(sqlUpdate);
	}
	
	/**
	 * rcs rp 결과테이블에 바인드한다.
	 */
	@Override
	public CallableStatement getStatementRcsRsltUpdate() throws SQLException {
		// This call has six placeholders, unlike the three that updateRcsBatch binds.
		String sqlUpdate = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpRcsTranRsltUpdate)
				.append("(?, ?, ?, ?, ?, ?) } ").toString();
		return conn.prepareCall(sqlUpdate);
	}
	
	/**
	 * rcs rp 결과테이블에 바인드 bean을 연결한다.
	 */	
	@Override
	public boolean updateRcsBatch(CallableStatement cstmt, String mtSeq, String msgStatus, String reportCode) throws SQLException {
		// Binds the sequence, status and report code in placeholder order and queues the row.
		// Nothing is sent until executeBatch runs on the statement, and the method returns true
		// unless binding throws.
		cstmt.setString(1, mtSeq);
		cstmt.setString(2, msgStatus);
		cstmt.setString(3, reportCode);
		cstmt.addBatch();
		return true;
	}


}
