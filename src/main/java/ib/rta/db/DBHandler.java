/*
 * Base for database workers: it loads rta.cf and db.cf settings into protected fields and holds
 * one JDBC connection obtained through DBConnector. It also records SQL failures on the shared
 * fault delay queue, masks personal data according to the configured mode and classifies SQLSTATE
 * codes per database type. Subclasses construct it with a db.cf index, call init, then connect
 * before issuing statements. Some settings are static, so the last instance to read them sets them
 * for all.
 */
package ib.rta.db;

import ib.frame.collection.FaultDelayed;
import ib.frame.collection.IBDelayQueue;
import ib.frame.collection.factory.RtaDelayQueueFactory;
import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.util.ConvertUtil;
import ib.frame.util.StringUtil;
import ib.pdu.rta.PduConst;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBHandler {
    protected final static Logger logger = LoggerFactory.getLogger(DBHandler.class);
    
    //configurations
    protected static IBConfiguration dbConf = null;
    protected IBConfiguration rtaConf = null;
    protected IBConfiguration logback = null;
    /**
     * Static; it stays "unknown" unless code outside this class assigns it, and it is attached to
     * the DB fault record built in connect.
     */
    protected static String dbVersion = "unknown";
    /**
     * Milliseconds, set by readRTACF as the configured seconds times 1000.
     */
    protected int cfRetryInterval = 0;
    protected int cfDbType; 						// DB 타입( 0:Default, 1:Oracle, 2:MSSQL, 3:MySQL )
    protected boolean cfCheckPrivilege;             // DB Connection시 DB Privilege 확인 여부
    protected int cfTTL;                            // 메시지 Time To Live (분)
    protected long cfDbPollingInterval;                    // 테이블 폴링시 정보를 읽어 오는 주기 (밀리초)
    protected boolean cfDbEncodingYn = false;          	// DB Encoding Yn
    protected String cfDbSpPrefix;                  // DB Stored Procedure 명 앞에 붙이는 Prefix
    protected String cfDbBanCheck = "Y";			// DB 접속 ban 적용
    protected String cfDbQueryTimeoutCheck = "N";	// DB Query Timeout 사용
    protected int cfDbQueryTimeout = 10;			// DB Query Timeout 값 (초)
    protected String cfAgentId = null;				// HA Agent ID
    
    protected DBConnector dbConnector = null;		//DB Connection Handler
    protected Connection conn = null;
    protected IBDelayQueue<FaultDelayed> faultQue = null;			//Fault List 관리.
    
    protected int cfDbCount = 0;					//DB 카운트
    /**
     * Stays -1 unless the int constructor sets it; it selects the dbN keys in db.cf.
     */
    protected int dbIndex = -1;					    //db.cf 안의 DB별 환경설정 index.
    
    protected String cfPkgCom = null;
    protected String cfPkgRcs = null;
	
	/**
	 * Static mode shared by all handlers: 0 leaves text unchanged, 1 blanks it, and 2 masks phone
	 * numbers in hidePersonalInfo_r.
	 */
	protected static String cfUseHidePersonalInfo = "0"; 
    
    public DBHandler()
    {
    	
    }
    
    public DBHandler(int dbIndex)
    {
    	this.dbIndex = dbIndex;
    }
    
    
    /**
     * Also assigns the static dbConf that readDBMSCF reads. A missing dbN.type yields 1, the
     * Oracle branch of sqlStateCodeCheck.
     */
    public static int getDBType(int _dbIndex) throws ConfigurationException
    {
    	dbConf = IBConfiguration.getInstance("db.cf");
    	return dbConf.getInt("db" + _dbIndex + ".type", 1);
    }
    
    public long getDbPollingInterval() {
        return cfDbPollingInterval;
    }
    
    /**
     * readDBMSCF uses the static dbConf without loading it, so getDBType must have run at least
     * once first; otherwise the null reference fails and is reported as ConfigurationException.
     */
    protected void init() throws IBException {
        readRTACF();
        readDBMSCF();
        
        //DB Connector 생성
        dbConnector = new DBConnector();
        
        //Fault Que 참조
        faultQue = RtaDelayQueueFactory.getInstance();
    }
    
    private void readRTACF() throws IBException
    {
        try
        {
            rtaConf = IBConfiguration.getInstance("rta.cf");
            
            cfAgentId = rtaConf.get("ha.agent.id", " ").trim();
            // A missing or blank agent id becomes a single space.
            if (cfAgentId.equals(""))
                cfAgentId = " ";
            
            //DB Connection 실패 시 재접속 간격 (값을 밀리초로 변환)
        	cfRetryInterval = rtaConf.getInt("retry.interval", 10) * 1000;
        	
        	//HidePersonDataInfo in Table or Error Log    
        	switch (rtaConf.getInt("log.use.personalinfo.hide"))
        	{
	    	 	// Any value other than 0, 1 or 2 leaves the previous static mode in place.
	    	 	case 0:
	    	 		cfUseHidePersonalInfo = "0"; // default
	    	 		break;
	    	 	case 1:
	    	 		cfUseHidePersonalInfo = "1"; // FullText
	    	 		break;
	    	 	case 2:
	    	 		cfUseHidePersonalInfo = "2"; // ReplaceText
	    	 		break;
	    	 }
        }
        catch(Exception e)
        {
            // Every failure here, including lookup errors, is rethrown as ConfigurationException.
            throw new ConfigurationException(e.getMessage(), e);
        }
    }
    
    private void readDBMSCF() throws IBException
    {
        String temp = null;
        try
        {
            //--------------------------------------
            // DBMS관련 Configuration 읽기
            //--------------------------------------
            // DB 카운트
            cfDbCount = dbConf.getInt("db.count", 1);

            // DB Connection시 DB Privilege 확인 여부  
            temp = StringUtil.nvl(dbConf.get("db.checkprivilege", "1"));
            cfCheckPrivilege = ConvertUtil.toBoolean(temp);
            
            // 메시지 Time To Live (분)
            cfTTL = dbConf.getInt("db.ttl", 1440);
            
            // 테이블 폴링시 정보를 읽어 오는 주기 (밀리초)
            float tempDbPollingInterval = dbConf.getFloat("db.pollinginterval", 2) * 1000;
            // Seconds become milliseconds and are truncated: 0.5 gives 500, while 0 or anything
            // under 0.001 casts to 0 and is replaced by 2000.
            cfDbPollingInterval = (int)tempDbPollingInterval; 
            if(cfDbPollingInterval == 0)
            {
            	cfDbPollingInterval = 2000;
            }
            
            // DB Stored Procedure 명 앞에 붙이는 Prefix
            cfDbSpPrefix = StringUtil.nvl(dbConf.get("db.spprefix", ""));
            
			// DB 접속 ban 적용
			temp = StringUtil.nvl(dbConf.get("db.bancheck", "1"));
			// Only "1" turns the ban check on; any other value gives "N". The timeout check below
			// follows the same rule.
			cfDbBanCheck = temp.equals("1") ? "Y" : "N";

			// DB Query Timeout 사용 여부
			temp = StringUtil.nvl(dbConf.get("db.querytimeoutcheck", "0"));
			cfDbQueryTimeoutCheck = temp.equals("1") ? "Y" : "N";

			// DB Query Timeout 값 (초)
			temp = StringUtil.nvl(dbConf.get("db.querytimeout", "10"));
			// A non-numeric timeout throws NumberFormatException, which the catch rethrows as
			// ConfigurationException.
			cfDbQueryTimeout = Integer.parseInt(temp);
			
            // Package 명
            cfPkgCom = StringUtil.nvl(dbConf.get("pkgname.com", "rta_pkg_com"));
            cfPkgRcs = StringUtil.nvl(dbConf.get("pkgname.rcs", "rta_pkg_rcs"));
                
        }
        catch(Exception e)
        {
            throw new ConfigurationException(e.getMessage(), e);
        }
        
        
    }
    
    public void setDbType(int dbType)
    {
        cfDbType = dbType;
    }
    
    public int getDbType()
    {
        return cfDbType;
    }
    
    public void setCheckPrivilege(boolean checkPrivilege)
    {
        cfCheckPrivilege = checkPrivilege;
    }
    
    public boolean getCheckPrivilege()
    {
        return cfCheckPrivilege;
    }
    
	public String getBanCheck() {
		return cfDbBanCheck;
	}
    
    /**
     * Reuses an open connection and opens a new one only when none exists or it is closed.
     */
    public boolean connect() throws DBException
	{
    	try {
    		if(conn == null || conn.isClosed() == true){
    			// DB에 접속
    			conn = dbConnector.getConnection(dbIndex);
    		}
				
  			if(conn != null && conn.isClosed() == false) {
  				return true;
  			}else {
  				return false;
  			}
		} catch (SQLException e) {
			//Fault Que Put
			FaultDelayed fd = new FaultDelayed(PduConst.FAULT_TYPE_DB
												,e.getErrorCode()
												, dbVersion);
			// An SQLException from opening is queued as a DB fault carrying its vendor error code
			// and dbVersion, then rethrown. A DBException from DBConnector passes through without
			// a fault entry.
			faultQue.add(fd);
			throw new DBException(e);
		}
	}
    
    public boolean isConnected()
    {
    	try {
			if(conn == null || conn.isClosed() == true) {
				return false;
			} else {
				return true;
			}
		} catch (SQLException e) {
			// A failure while checking isClosed is logged and reported as not connected.
			logger.error("DB connection Error", e);
			return false;
		}
    }

    public void close() {
    	try {
			if(conn != null && conn.isClosed() == false) {
				conn.close();
				conn = null;
				logger.debug("DB connection is closed!");
			}
		} catch (SQLException e) {
			logger.error("Exception occurred when closing database connection", e);
		}
    }    

    public void close(CallableStatement cstmt) throws Exception {
        // Errors while closing the statement are swallowed, so the declared Exception is not
        // raised from here.
        try {if (cstmt != null) cstmt.close();} catch(Exception ignore) {}
    }    

	public String getDbVersion() 
	{
		return dbVersion;
	}

    
    
	public String hidePersonalInfo_c(String personalInfo) {
		// Modes 1 and 2 both blank the text entirely here, unlike hidePersonalInfo_r, where mode 2
		// only masks.
		if (cfUseHidePersonalInfo == "1" || cfUseHidePersonalInfo == "2") {
			return "";// Full Text   
		}
		else
			return personalInfo;
	}
    
	public String hidePersonalInfo_r(String personalInfo) {

		if (cfUseHidePersonalInfo == "2"){
			if(personalInfo == null || "".equals(personalInfo)) return "";

			//phone number format check, masks the middle part
			String regex = "(0[013456789]{2,3}?|[2])(-?|//?)(\\d{3,4})(-?|//?)\\d{4}$";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(personalInfo);

			if(m.find()){
				String replaceTarget = m.group(3);		
				char[] c = new char[replaceTarget.length()];
				Arrays.fill(c, '*');
				
				return personalInfo.replace(replaceTarget, String.valueOf(c));				
			}
			else {
				return personalInfo;
			}
		}
		else if (cfUseHidePersonalInfo == "1")
			return "";//Full Text       
		else
			return personalInfo;//default   
	}
	
	public boolean sqlStateCodeCheck(String sqlCode) throws DBException
	{
		boolean ret = false;
		
		// A null code never counts as a match.
		if(sqlCode == null) {
			return ret;
		}
		
		try{
			// Reads the DB type from db.cf on every call rather than using cfDbType.
			switch(getDBType(dbIndex)){
			case 0:{ //default
				ret = false;
				break;
			}
			case 1:{ //oracle

				// Oracle matches 72000, 08000, 08003 or 08006. Any other code continues to the
				// 08S01 test below, so Oracle also matches 08S01.
				if (sqlCode.equals("72000") || sqlCode.equals("08000") || sqlCode.equals("08003")
						|| sqlCode.equals("08006")) {
				    ret = true;
				    break;
				}
				// falls through to the 08S01 check
			}
			case 2: //mssql
			case 3:{ //mysql

				if (sqlCode.equals("08S01"))
				    ret = true;
				else
				    ret = false;
				break;
			}
			case 4: { //altibase
				ret = false;
				break;
			}
			// PostgreSQL matches 25P03 and otherwise falls through every later case, so 08003, 08,
			// HY010 and HYT00 also return true.
			case 5:{ //postgresql

				if (sqlCode.equals("25P03")) {
				    ret = true;
				    break;
				}
				// falls through to the next checks
			}
			// DB2 and Informix match 08003. On a miss, DB2 continues into Informix, then the
			// Sybase 08 test and the CUBRID HY010/HYT00 test.
			case 6:{ //db2

				if (sqlCode.equals("08003")) {
				    ret = true;
				    break;
				}
			}
			case 7:{ //informix

				if (sqlCode.equals("08003")) {
				    ret = true;
				    break;
				}
			}
			// Sybase matches 08 and, on a miss, the CUBRID codes.
			case 8:{ //sybase

				if (sqlCode.equals("08")) {
				    ret = true;
				    break;
				}
			}
			case 9:{ //cubrid

				if (sqlCode.equals("HY010") || sqlCode.equals("HYT00"))
				    ret = true;
				else
				    ret = false;
				break;
			}
			// Type 0, Altibase (4) and unknown types never match.
			default :{
				ret = false;
				break;
			}
		}
		}catch(ConfigurationException e) {
			throw new DBException(e.getMessage(), e);
		}
		
		return ret;
	}
    
}
