/*
 * Base for database handlers that run the stored procedure moving RCS transaction rows to past
 * logs. getDBHandler picks the vendor subclass from db<N>.type in db.cf and initialises it.
 * Initialisation runs the parent init and then reads the procedure name from db.cf, with a default
 * if the key is absent.
 */
package ib.rta.db;

import ib.frame.conf.IBConfiguration;
import ib.frame.exception.IBException;
import ib.rta.db.mariadb.MariaDBJSCDBHandler;
import ib.rta.db.mssql.MSSQLJSCDBHandler;
import ib.rta.db.mysql.MySQLJSCDBHandler;
import ib.rta.db.oracle.OracleJSCDBHandler;
import ib.rta.db.postgresql.PostgreSQLJSCDBHandler;
import ib.rta.db.tibero.TiberoJSCDBHandler;

/**
 * JSC 관련 DB 작업을 하는 클래스들의 부모 클래스
 * 하위 클래스 리스트<br>
 * 1. MySQLJSCDBHandler		: MySQL에서 작업을 수행하는 핸들러<br> 
 * 2. OracleJSCDBHandler	: Oracle에서 작업을 수행하는 핸들러<br>
 */


public abstract class JSCDBHandler extends DBHandler {
    /**
     * Name of that stored procedure, taken from spname.rcs_tran_log_move_past; unlike the names in
     * MSGDBHandler, it is not trimmed.
     */
    protected String cfSpRcsTranLogMovePast = null;
    
	public JSCDBHandler()
    {
        super();
    }
	
    public JSCDBHandler(int dbIndex)
    {
        super(dbIndex);
    }
    
    /**
     * Every branch calls init on the new handler before returning it, so configuration errors
     * surface here as IBException.
     */
    public static JSCDBHandler getDBHandler(int _dbIndex) throws IBException
    {
        JSCDBHandler dbHandler = null;
        
        dbConf = IBConfiguration.getInstance("db.cf");
        
        // A missing type key means 1, so Oracle is the default, while unlisted codes such as 4 or
        // 6 fall through to MySQL.
        int dbType = dbConf.getInt("db" + _dbIndex + ".type", 1);
        
        switch (dbType)
        {
        case 1:
            dbHandler = new OracleJSCDBHandler(_dbIndex);
            dbHandler.init();
            break;
        case 2:
            dbHandler = new MSSQLJSCDBHandler(_dbIndex);
            dbHandler.init();
            break;
        case 5:
            dbHandler = new PostgreSQLJSCDBHandler(_dbIndex);
            dbHandler.init();
            break;
        case 3:
            dbHandler = new MySQLJSCDBHandler(_dbIndex);
            dbHandler.init();
            break;
        case 7:
            dbHandler = new TiberoJSCDBHandler(_dbIndex);
            dbHandler.init();
            break;
        case 8:
            dbHandler = new MariaDBJSCDBHandler(_dbIndex);
            dbHandler.init();
            break;
        default:
            dbHandler = new MySQLJSCDBHandler(_dbIndex);
            dbHandler.init();
            break;
        }
        
        return dbHandler;
    }
    
    @Override
    public void init() throws IBException {
        super.init();
        readDBMSCF();
    }
    
    private void readDBMSCF() throws IBException {
        cfSpRcsTranLogMovePast = dbConf.get("spname.rcs_tran_log_move_past", "sp_rta_rcs_tran_log_move_past");
    }
    
    public abstract int moveRcsToLogPast() throws IBException;
}
