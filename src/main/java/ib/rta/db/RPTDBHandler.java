/*
 * Provides the abstract base for report-result database handlers, together with a static factory
 * that builds the right database-specific subclass. getDBHandler reads db.cf into the shared
 * dbConf field and picks a subclass from the db<index>.type entry. It then calls init before
 * returning the handler. init runs the parent setup, loads stored-procedure names from the same
 * configuration with built-in defaults, and fetches the callback manager and its RCS callback.
 * Subclasses supply the abstract result-update, table, move, delete and validation operations, and
 * can use these fields only after init has run.
 */
package ib.rta.db;

import ib.frame.conf.IBConfiguration;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.pdu.rta.IBPduMtReportReq;
import ib.pdu.rta.IBPduRcsReportReq;
import ib.rta.callback.IBCallbackManager;
import ib.rta.callback.IBRCSCallback;
import ib.rta.db.mariadb.MariaDBRPTDBHandler;
import ib.rta.db.mssql.MSSQLRPTDBHandler;
import ib.rta.db.mysql.MySQLRPTDBHandler;
import ib.rta.db.oracle.OracleRPTDBHandler;
import ib.rta.db.postgresql.PostgreSQLRPTDBHandler;
import ib.rta.db.tibero.TiberoRPTDBHandler;

public abstract class RPTDBHandler  extends DBHandler {

  
	/**
	 * Stored-procedure names stay null until readDBMSCF fills them during init. Each then holds
	 * either its configured value or its default.
	 */
	protected String cfSpCommonCreate 				= null;
	protected String cfSpCommonBanlist 				= null;
	protected String cfSpCommonCheckPriv  			= null;
	protected String cfSpRcsCreate 					= null;
	protected String cfSpRcsLogCreate 				= null;
	protected String cfSpRcsTranRsltUpdate 			= null;
	protected String cfSpRcsFailoverMtRsltUpdate 	= null;
	protected String cfSpRcsTranRsltDelete 			= null;
	protected String cfSpRcsTranLogMove 			= null;
	protected String cfSpRcsFailoverLogMove			= null;


	/**
	 * Both are set at the end of init, and rcsCallback is taken from callbackManager, so both stay
	 * null on a handler that has not been initialised.
	 */
	protected IBCallbackManager callbackManager		= null;
	protected IBRCSCallback rcsCallback 			= null;
	
	public RPTDBHandler () {}
	public RPTDBHandler(int dbIndex) {
		super(dbIndex);
	}
	

	/**
	 * RPTDBHandler 상속받은 클래스 중 dbms에 따라 적절히 생성하는 factory method
	 * @param _dbIndex
	 * @return ib.rta.db.XXXRPTDBHandler(ex.OracleRPTDBHandler)
	 * @throws IBException
	 */
	public static RPTDBHandler getDBHandler(int _dbIndex) throws IBException {
		RPTDBHandler dbHandler = null;
		
		dbConf = IBConfiguration.getInstance("db.cf");
		// The key is built from the index, so index 2 reads db2.type. A missing entry yields 1,
		// which selects the Oracle handler.
		int dbType = dbConf.getInt("db"+_dbIndex+".type",1);

		// Type 8 maps to MariaDB. Codes without a case, such as 4 or 6, fall to the default branch
		// and get a MySQL handler, just like type 3.
		switch (dbType) {
			// Each branch initialises the handler before returning it, so an IBException from init
			// propagates to the caller instead of a half-built handler.
			case 1 	: dbHandler = new OracleRPTDBHandler(_dbIndex); dbHandler.init(); break;
			case 2 	: dbHandler = new MSSQLRPTDBHandler(_dbIndex); dbHandler.init(); break;
			case 3 	: dbHandler = new MySQLRPTDBHandler(_dbIndex); dbHandler.init(); break;
			case 5 	: dbHandler = new PostgreSQLRPTDBHandler(_dbIndex); dbHandler.init(); break;
			case 7 	: dbHandler = new TiberoRPTDBHandler(_dbIndex); dbHandler.init(); break;
			case 8 	: dbHandler = new MariaDBRPTDBHandler(_dbIndex); dbHandler.init(); break;
			default : dbHandler = new MySQLRPTDBHandler(_dbIndex);dbHandler.init(); break;
		}
		return dbHandler;
	}

	//생성자 처리
	@Override
	public void init () throws IBException {
		// The order is fixed: parent setup runs first, then the procedure names are read, then the
		// callbacks are fetched.
		super.init();
		readDBMSCF();
		
		callbackManager = IBCallbackManager.getInstance();
		rcsCallback = callbackManager.getRcsCallbackInstance();
	}

	private void readDBMSCF () throws IBException {

		// Every name falls back to its default when the key is absent. The two failover defaults
		// leave out the rcs segment that appears in their keys.
		cfSpCommonCreate				 	= dbConf.get("spname.common_create"             , "sp_rta_common_create");
		cfSpCommonBanlist				  	= dbConf.get("spname.common_banlist"            , "sp_rta_common_banlist");
		cfSpCommonCheckPriv     			= dbConf.get("spname.common_checkprivilege"		, "sp_rta_common_checkprivilege");
		cfSpRcsCreate					= dbConf.get("spname.rcs_create"            , "sp_rta_rcs_create");
		cfSpRcsLogCreate				= dbConf.get("spname.rcs_log_create"            , "sp_rta_rcs_log_create");
		cfSpRcsTranRsltUpdate			= dbConf.get("spname.rcs_tran_rslt_update"		  , "sp_rta_rcs_tran_rslt_update");
		cfSpRcsFailoverMtRsltUpdate		= dbConf.get("spname.rcs_failover_mt_rslt_update"	  , "sp_rta_failover_mt_rslt_update");
		cfSpRcsTranRsltDelete		= dbConf.get("spname.rcs_tran_rslt_delete"		  , "sp_rta_rcs_tran_rslt_delete");
		cfSpRcsTranLogMove			= dbConf.get("spname.rcs_tran_log_move"		, "sp_rta_rcs_tran_log_move");
		cfSpRcsFailoverLogMove		= dbConf.get("spname.rcs_failover_log_move"		, "sp_rta_failover_log_move");
	}


	/**
	 *  RCS RP결과처리 프로시저를 통한 결과처리(단건)
	 **/
	public abstract int updateRcsResult(IBPduRcsReportReq rcsReport)  throws DBException, SysException, IBException;

	/**
	 *  RCS RP MO결과처리 프로시저를 통한 결과처리(단건)
	 **/
	public abstract int updateMtResult(IBPduMtReportReq mtReport) throws DBException, SysException, IBException;


	/**
	 * rcs 결과테이블을 생성
	 */
	public abstract boolean createRcsTable() throws IBException;

	/**
	 * rcs_log 실 테이블을 생성
	 */
	public abstract boolean createRcsLogTable(String toTableName) throws IBException ;

	/**
	 * rcs_tran 테이블에서 rcs_log 테이블로 이동
	 */
	public abstract int moveRcsToLog() throws SysException;


	/**
	 * rcs_failover 테이블에서 rcs_log 테이블로 이동 (성공된)이력
	 */
	public abstract int moveFailoverToLog() throws SysException;

	/**
	 * rcs delete
	 */
	public abstract int deleteRcs() throws SysException;


	/**
	 * 유효성쿼리	
	 */
	public abstract int validationQuery() throws SysException;
	
}
