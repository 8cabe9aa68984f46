/*
 * Connects to one configured database, prints driver and server versions, then runs a
 * privilege-check procedure and a transaction-select procedure as a stand-alone test. connect()
 * must run before either check, because it sets conn and dbType, which both checks use. dbType
 * picks the call syntax and parameter layout in each check. The checks print their SQL errors
 * instead of throwing them, so main reaches checkRCS even when checkPrivileges fails. main
 * disconnects in its finally block whenever the object was built.
 */
package ib.rta.main;

import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.DBException;
import ib.rta.db.GDBConnector;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * DB프로세서 (Stand Alone 테스트용)
 * 
 */
public class DBCheck {

	/**
	 * Only controls console output; the database calls run the same way either way.
	 */
	private boolean verbose = true;

	private IBConfiguration dbConf = null;

	private Connection conn = null;
	private DatabaseMetaData dbmd = null;

	/**
	 * Shared by both checks and overwritten by each, so it holds the call text most recently
	 * built.
	 */
	private String strQuery = null;
	/**
	 * Prepended unchanged to every procedure name; it defaults to "" when db.cf has no db.spprefix
	 * key.
	 */
	private String spPrefix = null;

	// GDBConnector.getType()이 돌려주는 DB 종류 코드
	private int dbType = 1;

	// 설정파일 정보
	private int dbIndex = 0;
	/**
	 * Each default applies only when db.cf lacks the matching key.
	 */
	private String cfPkgCom = null; // rta_pkg_com
	private String cfPkgRcs = null; // rta_pkg_rcs
	private String cfSpCommonCheckPriv = null; // sp_rta_common_checkprivilege
	private String cfSpRcsTranSelect = null; // sp_rta_rcs_tran_select

	/**
	 * 생성자
	 * 
	 * @param dbIndex db 일련번호
	 * @throws ConfigurationException
	 */
	public DBCheck(int dbIndex) throws ConfigurationException {
		this.dbIndex = dbIndex;

		// The constructor only reads configuration; no connection is opened until connect().
		dbConf = IBConfiguration.getInstance("db.cf");

		spPrefix = dbConf.get("db.spprefix", "");

		cfPkgCom = dbConf.get("pkgname.com", "rta_pkg_com");
		cfPkgRcs = dbConf.get("pkgname.rcs", "rta_pkg_rcs");
		cfSpCommonCheckPriv = dbConf.get("spname.common_checkprivilege", "sp_rta_common_checkprivilege");
		cfSpRcsTranSelect = dbConf.get("spname.rcs_tran_select", "sp_rta_rcs_tran_select");

	}

	/**
	 * DB CONNECTION Open
	 * 
	 * @throws DBException
	 * @throws SQLException
	 */
	public void connect() throws DBException, SQLException {
		// The connection is looked up by index, so dbIndex must match a database defined in the
		// configuration.
		conn = GDBConnector.getConnection(dbIndex);

		dbmd = conn.getMetaData();

		if (verbose) System.out.println("Console 한글 테스트");
		if (verbose) System.out.println("Driver Version: " + dbmd.getDriverVersion());
		if (verbose) System.out.println("Server Version: " + dbmd.getDatabaseProductVersion());
		if (verbose) System.out.println("DB connection check is completed.");

		// The type is read after connecting, and its value decides which branch each check takes.
		dbType = GDBConnector.getType();

	}

	/**
	 * DB CONNECTION Close
	 */
	public void disconnect() {

		// Closes through GDBConnector by index rather than through conn directly.
		GDBConnector.close(dbIndex);

	}

	/**
	 * DB Privileges 체크
	 */
	public void checkPrivileges() {

		CallableStatement cstmt = null;

		try {
			// Types 1 and 7 wrap a package-qualified call in a begin/end block: with the default
			// names and an empty prefix this gives "begin
			// rta_pkg_com.sp_rta_common_checkprivilege; end;". Types 2, 3, 5 and 8 call the bare
			// procedure name without the package.
			if (dbType == 1) {
				strQuery = " begin " + spPrefix + cfPkgCom + "." + cfSpCommonCheckPriv + "; \n " + " end; \n ";

				cstmt = conn.prepareCall(strQuery);
				cstmt.executeUpdate();
			} else if (dbType == 2) {
				strQuery = " { call " + spPrefix + cfSpCommonCheckPriv + "() } ";

				cstmt = conn.prepareCall(strQuery);
				cstmt.executeUpdate();
			} else if (dbType == 8) {
				strQuery = " {call " + spPrefix + cfSpCommonCheckPriv + "()} ";

				cstmt = conn.prepareCall(strQuery);
				cstmt.executeUpdate();
			} else if (dbType == 3) {
				strQuery = " call " + spPrefix + cfSpCommonCheckPriv + "(); ";

				cstmt = conn.prepareCall(strQuery);
				cstmt.executeUpdate();
			} else if (dbType == 5) {
				strQuery = " { call " + spPrefix + cfSpCommonCheckPriv + "() } ";

				cstmt = conn.prepareCall(strQuery);
				cstmt.executeUpdate();
			} else if (dbType == 7) {
				// package가 있는 경우
				strQuery = " begin " + spPrefix + cfPkgCom + "." + cfSpCommonCheckPriv + "; \n " + " end; \n ";

				cstmt = conn.prepareCall(strQuery);
				cstmt.executeUpdate();
			}
			// Printed even when dbType matched no branch and nothing ran.
			if (verbose) System.out.println("DB privileges check is completed.");
		} catch (SQLException se) {
			// Errors are printed rather than rethrown, so the caller goes on to the next check.
			System.err.println("checkPrivileges() SQLException: " + se.getMessage());
		} catch (Exception e) {
			System.err.println("checkPrivileges() Exception: " + e.getMessage());
		} finally {
			try {
				if (cstmt != null) cstmt.close();
			} catch (Exception ignored) {
			}
		}

	}// end of checkPrivileges()

	/**
	 * RCS 체크
	 */
	public void checkRCS() {

		CallableStatement cstmt = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		String content = null;

		try {
			if (dbType == 1) {
				strQuery = " begin " + spPrefix + cfPkgRcs + "." + cfSpRcsTranSelect + "(?, ?, ?, ?, ? ); \n "
						+ " end; \n ";

				// For types 1 and 7, slot 1 is the OUT cursor, so the four inputs occupy slots 2
				// to 5.
				cstmt = conn.prepareCall(strQuery);
				// Oracle 커서 타입
				cstmt.registerOutParameter(1, -10);
				cstmt.setString(2, "S");
				cstmt.setInt(3, 1440);
				cstmt.setString(4, " ");
				cstmt.setString(5, "Y");
				cstmt.execute();

				// The cursor is only available after execute() and is read back as a ResultSet.
				rset = (ResultSet) cstmt.getObject(1);
			} else if (dbType == 2) {
				strQuery = " { call " + spPrefix + cfSpRcsTranSelect + "(?, ?, ?, ?) } ";

				cstmt = conn.prepareCall(strQuery);
				cstmt.setString(1, "S");
				cstmt.setInt(2, 1440);
				cstmt.setString(3, " ");
				cstmt.setString(4, "Y");
				// Types 2, 3 and 8 return rows straight from executeQuery, with the inputs in
				// slots 1 to 4.
				rset = cstmt.executeQuery();
			} else if (dbType == 8) {
				strQuery = " { call " + spPrefix + cfSpRcsTranSelect + "(?, ?, ?, ?) } ";

				cstmt = conn.prepareCall(strQuery);
				cstmt.setString(1, "S");
				cstmt.setInt(2, 1440);
				cstmt.setString(3, " ");
				cstmt.setString(4, "Y");

				rset = cstmt.executeQuery();
			} else if (dbType == 3) {
				strQuery = " call " + spPrefix + cfSpRcsTranSelect + "(?, ?, ?, ?); ";

				if (verbose) System.out.println("query : " + strQuery);

				// 자동 커밋을 끄고 직접 커밋합니다.
				conn.setAutoCommit(false);
				cstmt = conn.prepareCall(strQuery);

				cstmt.setString(1, "S");
				cstmt.setInt(2, 1440);
				cstmt.setString(3, " ");
				cstmt.setString(4, "Y");

				rset = cstmt.executeQuery();

				// Commits right after the query and before the rows are read; auto-commit stays
				// off on this connection afterwards.
				conn.commit();

			} else if (dbType == 5) {
				// Uses the function-return form, so slot 1 is the result, registered as
				// Types.OTHER and read back through getObject.
				strQuery = " { ? = call " + spPrefix + cfSpRcsTranSelect + "(?, ?, ?, ?) } ";

				conn.setAutoCommit(false);

				cstmt = conn.prepareCall(strQuery);

				// OUT Parameter setting first
				cstmt.registerOutParameter(1, Types.OTHER);
				// IN parameter setting after
				cstmt.setString(2, "S");
				cstmt.setInt(3, 1440);
				cstmt.setString(4, " ");
				cstmt.setString(5, "Y");
				cstmt.execute();

				rset = (ResultSet) cstmt.getObject(1);
			} else if (dbType == 7) {
				strQuery = " begin " + spPrefix + cfPkgRcs + "." + cfSpRcsTranSelect + "(?, ?, ?, ?, ? ); \n "
						+ " end; \n ";

				cstmt = conn.prepareCall(strQuery);
				// Oracle 커서 타입
				cstmt.registerOutParameter(1, -10);
				cstmt.setString(2, "S");
				cstmt.setInt(3, 1440);
				cstmt.setString(4, " ");
				cstmt.setString(5, "Y");
				cstmt.execute();

				rset = (ResultSet) cstmt.getObject(1);
			}

			// rset stays null when no branch matched, and then no rows are printed.
			if (rset != null) {
				while (rset.next()) {
					// The result must contain the columns content, seq and recipient_num.
					content = rset.getString("content");
					// Each row prints as "seq / recipient_num / content".
					if (verbose) System.out.println(rset.getString("seq") + " / " + rset.getString("recipient_num")
							+ " / " + content);
				}
			}
			if (verbose) System.out.println("RCS check is completed.");
		} catch (SQLException se) {
			System.err.println("checkRCS() SQLException: " + se.getMessage());
		} catch (Exception e) {
			System.err.println("checkRCS() Exception: " + e.getMessage());
		} finally {
			try {
				// Each close sits in its own try, so one failing close does not skip the others.
				if (rset != null) rset.close();
			} catch (Exception ignored) {
			}
			try {
				if (cstmt != null) cstmt.close();
			} catch (Exception ignored) {
			}
			try {
				if (pstmt != null) pstmt.close();
			} catch (Exception ignored) {
			}
		}

	}// end of checkRCS()

	/**
	 * 세부 Verbose 출력 여부
	 * 
	 * @param verbose
	 */
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 * URL 반환
	 * 
	 * @return
	 * @throws ConfigurationException
	 */
	public String getUrl() throws ConfigurationException {
		// The key is built from the index; for example, dbIndex 2 reads "db2.url".
		return (dbConf.get("db" + dbIndex + ".url"));
	}

	/**
	 * 메인
	 * 
	 * @param args
	 */
	public static void main(String[] args) {

		int dbIndex = 0;
		DBCheck dbCheck = null;

		// The first argument selects the database index; a non-numeric value such as "abc" falls
		// back to 0.
		if (args.length > 0) {
			try {
				dbIndex = Integer.parseInt(args[0]);
			} catch (NumberFormatException e) {
				dbIndex = 0;
			}
		}

		try {
			dbCheck = new DBCheck(dbIndex);

			dbCheck.connect();

			// Both checks handle their own errors, so only construction and connect() failures
			// reach the catch blocks below.
			dbCheck.checkPrivileges();
			dbCheck.checkRCS();

		} catch (ConfigurationException ce) {
			ce.printStackTrace();
			return;
		} catch (DBException de) {
			de.printStackTrace();
			return;
		} catch (SQLException se) {
			se.printStackTrace();
			return;
		} finally {
			// The finally block also runs after the returns in the catch blocks; it is skipped
			// only when the constructor threw and dbCheck is still null.
			if (dbCheck != null) dbCheck.disconnect();
		}

	}// end of main()

}// end of class DBCheck
