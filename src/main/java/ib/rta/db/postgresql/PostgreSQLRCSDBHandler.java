/*
 * PostgreSQL versions of the RCS database operations, run on the `conn` connection inherited from
 * RCSDBHandler. Each procedure name is built from `cfDbSpPrefix` plus a configured name in JDBC
 * call escape syntax. Write-style methods check the connection, turn off auto-commit, execute,
 * then commit. On failure they roll back and map an SQLException to DBException or SysException
 * through `sqlStateCodeCheck`. Procedures that return rows hand back a cursor as out-parameter 1,
 * which is read as a ResultSet. The two statement factories and `updateRcsBatch` only prepare and
 * queue calls; executing the batch is left to the caller.
 */
package ib.rta.db.postgresql;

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
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class PostgreSQLRCSDBHandler extends RCSDBHandler {
	
	public PostgreSQLRCSDBHandler() {
		super();
	}
	
	public PostgreSQLRCSDBHandler(int dbIndex) {
		super(dbIndex);
	}
	
	public void init() throws IBException {
		super.init();
	}

	/**
	 * Succeeds only if the privilege-check procedure runs without an SQL error; it either returns
	 * true or throws, and never returns false.
	 */
	@Override
	public boolean testDBPrivileges() throws IBException {
		
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpCommonCheckPriv).append("() } ").toString();
		// Checked before the try block, so a missing connection throws without attempting a
		// rollback.
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		}		
		catch (SQLException e) {
			try { conn.rollback(); } catch (Exception ex2) {}

			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}			
			else {
				throw new SysException(e.getMessage(), e);
			}
		}
		catch (Exception e) {
			try { conn.rollback(); } catch (Exception ex2) {}

			throw new IBException(e);			
		}
		finally {
			try { cstmt.close(); } catch (Exception ex1) {}
		}
		
		return true;
	}

	/**
	 * Runs the common-table creation procedure in its own transaction; returns true or throws,
	 * with the same error mapping as testDBPrivileges.
	 */
	@Override
	public boolean createCommonTable() throws IBException {
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpCommonCreate).append("() } ").toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		
		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		}
		catch (SQLException e) {
			try { conn.rollback(); } catch (Exception ex2) {}

			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}			
			else {
				throw new SysException(e.getMessage(), e);
			}
		}
		catch (Exception e) {
			try { conn.rollback(); } catch (Exception ex2) {}

			throw new IBException(e);			
		}
		finally {
			try { cstmt.close(); } catch (Exception ex1) {}
		}
		
		return true;
	}

	/**
	 * Runs the RCS table creation procedure; the commit makes the work visible, and any error
	 * rolls it back.
	 */
	@Override
	public boolean createRcsTable() throws IBException {
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpRcsCreate).append("() } ").toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		
		try {
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			
			conn.commit();
		}
		catch (SQLException e) {
			try { conn.rollback(); } catch (Exception ex2) {}

			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}			
			else {
				throw new SysException(e.getMessage(), e);
			}
		}
		catch (Exception e) {
			try { conn.rollback(); } catch (Exception ex2) {}

			throw new IBException(e);			
		}
		finally {
			try { cstmt.close(); } catch (Exception ex1) {}
		}
		
		return true;
	}

	/**
	 * Loads the ban list into the shared IBBlockDB and returns the number of rows read, including
	 * rows it does not load.
	 */
	@Override
	public int selectBanList() throws IBException {
		CallableStatement cstmt = null;
		ResultSet rs = null;
		int count = 0;
		
		String banType = null;
		String content = null;
		String send_yn = null;

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		
		String strQuery = new StringBuilder(" { ? = call ").append(cfDbSpPrefix).append(cfSpCommonBanlist).append("( ) } ").toString();

		try {
			// 트랜잭션 처리
			conn.setAutoCommit(false); // PostgreSQL에서는 커서를 사용하려면 반드시 아래 코드가 있어야 하지만, MySQL에서는 커서 사용시에도 없어도 사용 가능
			
			cstmt = conn.prepareCall(strQuery);
						
			// The procedure's return value is a PostgreSQL cursor, so it is registered as
			// Types.OTHER and read back with getObject as a ResultSet.
			cstmt.registerOutParameter(1, Types.OTHER);
			
			cstmt.execute();
			
			rs = (ResultSet) cstmt.getObject(1);
			
			IBBlockDB blockDB = IBBlockDBFactory.getInstance();
			
			if (rs != null) {
				while (rs.next()) {
					banType = rs.getString("ban_type");
					content = rs.getString("content");
					send_yn = rs.getString("send_yn");

					// "R" rows are skipped, "C" rows become callback blocks and "T" rows become
					// message blocks; other types are ignored but still counted. For rows C, T and
					// R, two blocks are added and 3 is returned.
					if (!banType.equals("R")) {
						if (banType.equals("C")) {
							// CALLBACK(C)일 경우											
							blockDB.addRcsCbBlock(content, send_yn);
						}
						else if (banType.equals("T")) {
							// TEXT(T)일 경우							
							blockDB.addRcsMsgBlock(content, send_yn);
						}						
					}					
					count++;
				}
			}
			// Commit only after every row is read, because a PostgreSQL cursor lasts only as long
			// as its transaction.
			conn.commit();
		}
		catch (SQLException e) {
			try { conn.rollback(); } catch (Exception ex2) {}

			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}			
			else {
				throw new SysException(e);
			}
		}
		finally {
			try { rs.close(); } catch (Exception ex2) {}
			try { cstmt.close(); } catch (Exception ex1) {}
		}
		return count;
	}

	/**
	 * Runs a plain query with no transaction, so the error paths have nothing to roll back.
	 */
	@Override
	public boolean selectDbInfo() throws IBException {
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		String sql = " SELECT version() "; // PostgreSQL의 경우 DB버전 확인은 위의 쿼리를 사용하여야 한다.
		
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		
		try {
			pstmt = conn.prepareStatement(sql);
			rset = pstmt.executeQuery();
				
			while(rset.next()) {
				// Overwritten on each row, so the last row wins; version() returns one row, giving
				// "PostgreSQL " followed by the server's version text.
				dbVersion = new StringBuilder("PostgreSQL ").append(rset.getString(1)).toString();
			}						
		}
		catch (SQLException e) {
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}			
			else {
				throw new SysException(e.getMessage(), e);
			}
		}
		finally {
			try { rset.close(); } catch (Exception ex1) {}
			try { pstmt.close(); } catch (Exception ex2) {}
		}
		
		return true;
	}

	/**
	 * Fetches pending RCS messages for a priority and agent through a cursor-returning procedure.
	 * A transaction is used only when `agentId` is non-empty; a null `agentId` throws
	 * NullPointerException, which is rolled back and wrapped in an IBException.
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
			// transaction 선언
			if (!agentId.equals("")) {
				conn.setAutoCommit(false); // cursor 사용하려면 반드시 필요
			}
			
			// 2. 쿼리를 실행한다
			String strQuery = new StringBuilder(" { ? = call ").append(cfDbSpPrefix).append(cfSpRcsTranSelect).append("(?, ?, ?, ?) } ").toString();
			cstmt = conn.prepareCall(strQuery);
			cstmt.registerOutParameter(1, Types.OTHER);
			cstmt.setString(2, priority);
			cstmt.setInt(3, cfTTL);
			cstmt.setString(4, agentId);
			cstmt.setString(5, cfDbBanCheck);
			
			cstmt.execute();
			
			rset = (ResultSet) cstmt.getObject(1);
			
			// Setting `RTA.isShutdown` stops reading early; the rows mapped so far are still
			// committed and returned.
			while (rset.next() && !RTA.isShutdown) {
				RcsTranVO rcsTranVO = new RcsTranVO(); 
				
				rcsTranVO.setSeq(rset.getString("seq"));
				rcsTranVO.setPriority(StringUtil.nvlNoTrim(rset.getString("priority")));
				rcsTranVO.setRecipientNum(StringUtil.nvl(rset.getString("recipient_num")));
				rcsTranVO.setCallback(StringUtil.nvl(rset.getString("callback")));
				rcsTranVO.setSubject(StringUtil.nvlNoTrim(rset.getString("subject")));
				rcsTranVO.setContent(StringUtil.nvlNoTrim(rset.getString("content")));
				rcsTranVO.setServiceType(StringUtil.nvl(rset.getString("service_type")));
				// Columns read without a StringUtil wrapper are stored exactly as returned, so
				// they may be null.
				rcsTranVO.setSendYn(rset.getString("send_yn"));
				rcsTranVO.setDateClientReq(rset.getTimestamp("date_client_req"));
				rcsTranVO.setRegDate(rset.getTimestamp("reg_date"));
				rcsTranVO.setCountryCode(StringUtil.nvl(rset.getString("country_code")));
				// TTL, charset and agency id come from configuration rather than the row, so every
				// message in one call shares them.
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
				// JDBC returns false from getBoolean and 0 from getInt for SQL NULL, so a null
				// column cannot be told apart from those values here.
				rcsTranVO.setRcsCopyAllowed(rset.getBoolean("rcs_copyallowed"));
				rcsTranVO.setRcsExpiryoption(rset.getInt("rcs_expiryoption"));
				
				//*FailOver 처리 상세설정
				rcsTranVO.setFailoverYn(rset.getString("failover_yn"));
				String failoverServiceType = rset.getString("failover_service_type");
				// Trimmed only when present; null or empty values are stored unchanged.
				if(failoverServiceType != null && failoverServiceType.length() > 0) {
					failoverServiceType = failoverServiceType.trim();
				}
				rcsTranVO.setFailoverServiceType(failoverServiceType);
				rcsTranVO.setFailoverSubject(rset.getString("failover_subject"));
				rcsTranVO.setFailoverContent(rset.getString("failover_content"));
				rcsTranVO.setFailoverImg(StringUtil.nvlNoTrim(rset.getString("failover_img")));
				
				// 080 번호
				rcsTranVO.setFailoverPrefix(rset.getString("failover_prefix"));
				// 이통사 FO(타임아웃 발송)
				rcsTranVO.setFailoverTimeoutSend(rset.getString("failover_timeout_send"));
				
				//***RCS_BrandKey
				rcsTranVO.setRcsBrandKey(rset.getString("rcs_brand_key"));
				//***RCS_AgencyKey
				rcsTranVO.setRcsAgencyKey(rset.getString("rcs_agency_key"));

				rcsTranVOList.add(rcsTranVO);
			}
			// 트랜잭션을 commit시켜 준다.
			if (!agentId.equals("")) {
				conn.commit();
			}			
		}
		catch (SQLException e) {
			try { conn.rollback(); } catch (Exception ex2) {}
			
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}
			else {
				throw new SysException(e);
			}
		}
		catch (Exception e) {
			try { conn.rollback(); } catch (Exception ex2) {}
			throw new IBException(e);
		}
		finally {
			try { rset.close(); } catch (Exception ex1) {}
			try { cstmt.close(); } catch (Exception ex2) {}
			try { cstmtUp.close(); } catch (Exception ex3) {}
		}
		
		return rcsTranVOList;
	}

	/**
	 * Returns an open statement for the three-parameter status-update procedure, bound later by
	 * updateRcsBatch; the caller closes it.
	 */
	@Override
	public CallableStatement getStatementRcsUpdate() throws SQLException {
		String sqlUpdate = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpRcsUpdate).append("(?, ?, ?) } ").toString();
		return conn.prepareCall(sqlUpdate);
	}

	/**
	 * Returns an open statement for the six-parameter result-update procedure; the caller binds
	 * all six parameters and closes it.
	 */
	@Override
	public CallableStatement getStatementRcsRsltUpdate() throws SQLException {
		String sqlUpdate = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpRcsTranRsltUpdate).append("(?, ?, ?, ?, ?, ?) } ").toString();
		return conn.prepareCall(sqlUpdate);
	}

	/**
	 * Binds sequence, status and report code to positions 1–3 of a getStatementRcsUpdate statement
	 * and queues them with addBatch. Nothing runs until the caller calls executeBatch, and
	 * committing is also left to the caller; the method always returns true.
	 */
	@Override
	public boolean updateRcsBatch(CallableStatement cstmt, String mtSeq, String msgStatus,
			String reportCode) throws SQLException {
		cstmt.setString(1, mtSeq);
		cstmt.setString(2, msgStatus);
		cstmt.setString(3, reportCode);
		cstmt.addBatch();
		return true;
	}
}
