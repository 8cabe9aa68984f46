/*
 * Runs as a worker thread that moves RCS report and failover records into log tables through
 * RPTDBHandler, only inside a configured daily time window and at most once per interval. init
 * must run before the thread starts, because it reads the settings and fetches the handler. run
 * waits while the HA flag RTA.doWork is off, reconnects until connectDB succeeds, and calls
 * initializeDB once. It then loops until the connection or the HA state is lost. The inherited
 * isConnectedDB flag is shared by connectDB, initializeDB and moveToLogTable: a DBException in any
 * of them closes the handler and clears the flag, which sends run back to reconnect.
 */
package ib.rta.worker;

import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.ConvertUtil;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;
import ib.rta.db.RPTDBHandler;
import ib.rta.main.RTA;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Log Transfer Thread<br>
 * Superclass : IBDBThread<br>
 */

public class LogTransfer extends IBDBThread{
	/**
	 * 로거 객체 얻기
	 */
	final static Logger logger = LoggerFactory.getLogger(LogTransfer.class);

	private RPTDBHandler dbHandler=null;
	
	/**
	 * Set only through setAuUseRcs; both this and cfUseRcsRpt must be true for any table creation
	 * or move, otherwise the loop only sleeps.
	 */
	private boolean auUseRcs;
	private boolean cfUseRcsRpt;
	
	/**
	 * Set when run starts and after each move pass, so the first move waits one full interval
	 * after startup.
	 */
	private long lastWorkTime=0;
	private long currWorkTime=0;
	
	private String cfLogMoveStartTime;
	private String cfLogMoveEndTime;
	private int cfLogMoveInterval;
	/**
	 * Recomputed by checkWorkingTime on every inner loop pass.
	 */
	private boolean isLogMoveWorkingTime=false;
		
	public LogTransfer()
	{
		
	}
	public LogTransfer(ThreadGroup tg, String name)
	{
		super(tg, name);
	}

	public void setAuUseRcs(boolean useRcs) {
		this.auUseRcs = useRcs;
	}
	
	public void init() throws IBException
	{
		super.init();
		// Without init, dbHandler stays null and the window and interval settings stay unset.
		readRTACF();
		readDBMSCF();
	}
	
	/**
	 * get the configuration for RTA setting
	 */
	private void readRTACF() throws IBException
	{
		try
		{
			String temp;
			
			// control rcs report option
			temp = StringUtil.nvl(rtaConf.get("que.use.rcs.rpt", "1"));
			cfUseRcsRpt = ConvertUtil.toBoolean(temp);
			
			// log transfer startTime end endtime
			cfLogMoveStartTime = rtaConf.get("runtime.logtransfer.start", "00:00").trim();
			// Defaults "00:00" and "24:00" are both five characters long, so checkWorkingTime
			// passes them to DateUtil.
			cfLogMoveEndTime = rtaConf.get("runtime.logtransfer.end", "24:00").trim();
			// The setting is in seconds; the default 60 becomes 60000 ms.
			cfLogMoveInterval = rtaConf.getInt("logtransfer.interval", 60) * 1000;
		}
		catch(Exception e)
		{
			// Any read or parse failure, such as a non-numeric interval, is wrapped so that init
			// fails.
			throw new SysException(e.getMessage(), e);
		}
	}
	
	/**
	 * get the configuration for DBMS setting
	 */
	@SuppressWarnings("deprecation")
	private void readDBMSCF() throws IBException
	{
		this.dbHandler = RPTDBHandler.getDBHandler(cfDbIndex);
	}
	
	/**
	 * close  the DB connection
	 */
	public void shutdown()
	{
		if (dbHandler != null)
		{
			dbHandler.close();
		}
		logger.info("shutdown is ok.");
	}
	
	/**
	 * try DB connection
	 */
	public boolean connectDB()
	{
		boolean bRet = false;
		try 
		{			
			logger.debug("Trying DB connection...");
			// The flag takes the result either way; on false, run sleeps cfRetryInterval and tries
			// again.
			isConnectedDB = dbHandler.connect();
			if(isConnectedDB == false) return bRet;
			logger.debug("DB connection established.");
			bRet = true;
		} 
		catch (DBException e) 
		{ 
			logger.error("DBException occurred when connecting database.", e.getRootCause());
			// The handler is closed on failure so the next attempt starts from a new connect.
			if (dbHandler != null) dbHandler.close();
			isConnectedDB = false;
			return false;
		} 
		catch (Exception e) 
		{
			logger.error("Exception occurred when connecting database.", e);
			if (dbHandler != null) dbHandler.close();
			isConnectedDB = false;
			return false;
		}
		return bRet;
	}
	
	/**
	 * initialize 
	 */
	public boolean initializeDB()
	{
		boolean bRet = false;
		try
		{			
			// When either flag is off, initialization succeeds with nothing to create.
			if (auUseRcs && cfUseRcsRpt){
				dbHandler.createRcsTable();
			}
						
			logger.info("DB connection established successfully.");
			bRet = true;
		}
		catch (DBException e) 
		{ 
			logger.error("DBException occurred when initializing database.", e.getRootCause());
			if (dbHandler != null) dbHandler.close();
			isConnectedDB = false;
			return false;
		} 
		catch (IBException e) 
		{ 
			logger.error("IBException ", e.getRootCause());
			if (dbHandler != null) dbHandler.close();
			isConnectedDB = false;
			return false;
		}
		return bRet;
	}
	
	/**
	 * run Thread
	 */
	public void run() 
	{
		boolean isFirstRun = true;
		
		logger.debug("running normally...");
		lastWorkTime=System.currentTimeMillis();
		while(!isInterrupted()) {
			// for checking HA heartBeat time
			refreshLastWorkTime();
			
			// check whether the shutdown process has been started.
			if (RTA.isShutdown)
			{
				logger.info("shutdown now...");
				break;
			}
			
			// don't do work when HA worker is stopped
			if (RTA.doWork == false)
			{
				logger.debug("HA not doWorking...");
				ThreadUtil.sleep (cfRetryInterval);
				continue;
			}
			
			// connect db until success to connect db
			if( isConnectedDB == false && !this.connectDB() ) {
				ThreadUtil.sleep (this.cfRetryInterval);
				continue;	// re try connectDB
			}
			
			// initialize DB	 
			if( isFirstRun == true ) {
				if( this.initializeDB() ) {
					isFirstRun = false;
				}
				else
				{
					ThreadUtil.sleep (this.cfRetryInterval);
					continue;	// re try initialize db
				}
			}
			
			/**
			 * loop
			 */
			while( isConnectedDB && (RTA.doWork)) {
				refreshLastWorkTime();

				// check whether the shutdown process has been started.
				if (RTA.isShutdown)
				{
					logger.info("shutdown now...");
					break;
				}

				if (dbHandler.isConnected() == false) {
					isConnectedDB = false;
					logger.info("disconnected DB...");
					break;
				}
				
				checkWorkingTime(); // setting flag for making record
				if (isLogMoveWorkingTime){ 
					moveToLogTable();
				}else{
					logger.debug("this is not the time to run...");
					ThreadUtil.sleep(this.cfLogMoveInterval);
				}				
			}
		}
	}

	public void checkWorkingTime(){
		// Only five-character values such as "09:00" are checked against the clock; "9:00" has
		// length 4, so moving is disabled unless both values are empty, which means all day.
		if(cfLogMoveStartTime.length()==5 && cfLogMoveEndTime.length()==5){
			isLogMoveWorkingTime = DateUtil.isWorkingTime(cfLogMoveStartTime, cfLogMoveEndTime);
		}else{
			if(cfLogMoveStartTime.equals("") && cfLogMoveEndTime.equals("")){ // always working time
				isLogMoveWorkingTime=true;
			}else{
				isLogMoveWorkingTime=false;
			}
		}
	}
	private int moveToLogTable()
	{
		int rptCnt = 0;
		currWorkTime=System.currentTimeMillis();
		// Example: with an interval of 60000, the first call right after run starts sees an
		// elapsed time near 0 and skips. The next call comes after the sleep below, at 60000 ms or
		// more, and does the move.
		if(currWorkTime - lastWorkTime >= this.cfLogMoveInterval ){ // logMoveInterval - 60 * 1000 => 1 min
			
			if (auUseRcs && cfUseRcsRpt) {
				try {
					// rptCnt adds up the rows reported by both moves; run ignores the returned
					// total.
					rptCnt += dbHandler.moveRcsToLog();
				        logger.debug("RCS move log table.");
				} catch (DBException e) { 
					if (RTA.isShutdown == false) logger.error("DBException occurred when moving RCS log table.", e.getRootCause());
					if (dbHandler != null) dbHandler.close();
					isConnectedDB = false;
				} catch (SysException e) { 
					// A SysException keeps the connection, so the failover move and later passes
					// still run.
					if (RTA.isShutdown == false) logger.error("SysException occurred when moving RCS log table.", e.getRootCause());
				} 
			}
			
			if (auUseRcs && cfUseRcsRpt) {
				try {
					rptCnt += dbHandler.moveFailoverToLog();
				    logger.debug("RCS Failover move log table.");
				} catch (DBException e) { 
					if (RTA.isShutdown == false) logger.error("DBException occurred when moving RCS Failover log table.", e.getRootCause());
					if (dbHandler != null) dbHandler.close();
					isConnectedDB = false;
				} catch (SysException e) { 
					if (RTA.isShutdown == false) logger.error("SysException occurred when moving RCS Failover log table.", e.getRootCause());
				} 
			}

			// Reset after both moves even when one failed, so a failure waits a full interval
			// before the next try.
			lastWorkTime=System.currentTimeMillis();
		}
		// Sleeps on every call, so each inner loop pass takes at least one interval.
		ThreadUtil.sleep(this.cfLogMoveInterval);
		return rptCnt;
		
	}	
}
