/*
 * Runs a background thread that deletes RCS rows from the tran table through RPTDBHandler, but
 * only inside a configured daily time window and only when both RCS flags are on. init reads
 * rta.cf and gets the handler. run then loops: it checks for shutdown and HA status, connects, and
 * calls initializeDB once. After that an inner loop checks the window on each pass and calls
 * deleteRcsFromTran. The isConnectedDB flag is shared between these steps: any method that clears
 * it sends run back to reconnect.
 */
package ib.rta.worker;

import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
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

public class TranDeleter extends IBDBThread{

	static final Logger logger = LoggerFactory.getLogger(TranDeleter.class);
	private RPTDBHandler dbHandler = null;
	/**
	 * Stays false unless setAuUseRcs is called before run, and while false nothing is ever created
	 * or deleted.
	 */
	private boolean auUseRcs;
	private boolean cfUseRcsRpt;    		// from RTA.cf
	
	/**
	 * Time of the last delete attempt, set at run start. This means the first delete waits at
	 * least one full interval.
	 */
	private long	lastWorkTime	= 0;
	private long	currWorkTime	= 0;
	private String cfTranDeleteStartTime;
	private String cfTranDeleteEndTime;	
	private int cfTranDeleteInterval;
    
    private boolean isTranDeleterWorkingTime = false;
	
    public TranDeleter() {	
    }
	
    public TranDeleter(ThreadGroup tg, String name) {
		super(tg, name);
	}   
   
    public void setAuUseRcs(boolean useRcs) {
    	this.auUseRcs = useRcs;
    }   
    
	@Override
	public void init() throws IBException {

		super.init();
		readRTACF();
		readDBMSCF();		
	}
	
	private void readRTACF() throws IBException {
		try {
			String temp = StringUtil.nvl(rtaConf.get("que.use.rcs.rpt", "1"));			
			cfUseRcsRpt = ConvertUtil.toBoolean(temp);
			
			cfTranDeleteStartTime = rtaConf.get("runtime.trandeleter.start", "00:00").trim();
			cfTranDeleteEndTime = rtaConf.get("runtime.trandeleter.end", "24:00").trim();
			// The config value is in seconds and is stored in milliseconds, so the default 60
			// becomes 60000.
			cfTranDeleteInterval = rtaConf.getInt("trandeleter.interval", 60) * 1000; // TranDeleter worker thread interval, seconds

		} catch (Exception e) {
			throw new SysException(e.getMessage(), e);
		}
	}
	
	private void readDBMSCF() throws IBException {
		dbHandler = RPTDBHandler.getDBHandler(cfDbIndex);
	}
	
	public void shutdown() {	
		if (dbHandler != null) {
			dbHandler.close();
		}
		logger.info("shutdown is ok.");
	}
	
	public boolean connectDB() {
		try {
		    logger.debug("Trying DB connection...");
			// The result goes into the shared flag that run's outer loop tests before trying
			// again.
			isConnectedDB = dbHandler.connect();
			if (!isConnectedDB) {
				return false;
			}			
			logger.debug("DB connection established.");
			return true;
			
		} catch (DBException e) {
			logger.error("DBException occurred when connecting database.", e.getRootCause());
			if(dbHandler != null) dbHandler.close();
			isConnectedDB = false;
			return false;
		} catch (Exception e) {
			logger.error("Exception occurred when connecting database.", e);
			if(dbHandler != null) dbHandler.close();
			isConnectedDB = false;
			return false;
		}
	}
	
	public boolean initializeDB() { 
		try {
			// The RCS table is created only when both this process and rta.cf enable RCS.
			if(auUseRcs && cfUseRcsRpt) {			
				dbHandler.createRcsTable();			
			}
			logger.info("DB connection established successfully.");
			return true;
		} catch (DBException e) {			
			logger.error("DBException occurred when initializing database.", e.getRootCause());
			if(dbHandler != null) dbHandler.close();
			isConnectedDB = false;
			return false;
		} catch (IBException e) {
			logger.error("IBException ", e.getRootCause());
			if(dbHandler != null) dbHandler.close();
			isConnectedDB = false;
			return false;
		}
	}	
	
	@Override
	public void run() {
		boolean isFirstRun = true;
		logger.debug("running normally...");
		lastWorkTime = System.currentTimeMillis();
		
		while (!isInterrupted()) {			
			
			refreshLastWorkTime();
			
			if (RTA.isShutdown) {
				logger.info("shutdown now...");				
				break;
			}
			
			if(!RTA.doWork) {
				logger.debug("HA not doWorking...");
				ThreadUtil.sleep(cfRetryInterval);
				continue;
			}
			
			if (!isConnectedDB) {				
				if (!connectDB()) {
					ThreadUtil.sleep(cfRetryInterval);
					continue;					
				}				
			}
			
			// isFirstRun is local, so initializeDB is retried after each failure but does not run
			// again after a later reconnect.
			if (isFirstRun) {
				if (!initializeDB()) {
					ThreadUtil.sleep(cfRetryInterval);
					continue;
				} else {
					isFirstRun = false;
				}
			}
			
			// The loop exits on shutdown, on loss of HA work status, or on disconnect. Control
			// then returns to the outer loop, which either stops or reconnects.
			while (isConnectedDB && RTA.doWork) {								
				
				refreshLastWorkTime();
				
				if (RTA.isShutdown) {
					logger.info("shutdown now...");
					break;
				}				
				
				// If the handler reports it is disconnected, clearing the flag makes the outer
				// loop call connectDB again.
				if(!dbHandler.isConnected()) {
					isConnectedDB = false;
					logger.info("disconnected DB...");
					break;
				}
				
				checkWorkingTime();
				
				if (isTranDeleterWorkingTime) {   
					deleteRcsFromTran();              
				} else {
					logger.debug("this is not the time to run...");
					// Outside the window the thread sleeps one interval before checking again.
					ThreadUtil.sleep(cfTranDeleteInterval);
				}
			}
		}
	}
	
	public void checkWorkingTime() {
		
		// Five characters matches the HH:mm form, and the defaults "00:00" and "24:00" pass. If
		// both values are empty the window is treated as always open. Any other shape keeps the
		// deleter idle.
		if(cfTranDeleteStartTime.length() == 5 && cfTranDeleteEndTime.length() == 5) {
			isTranDeleterWorkingTime = DateUtil.isWorkingTime(cfTranDeleteStartTime, cfTranDeleteEndTime);
		} else if(cfTranDeleteStartTime.equals("") && cfTranDeleteEndTime.equals("")) {
			isTranDeleterWorkingTime = true; 
		} else {
			isTranDeleterWorkingTime = false;
		}
	}
	
	private int deleteRcsFromTran() {
		
		int rptCnt = 0;	
		
		currWorkTime = System.currentTimeMillis();
		// The interval gate: with the default 60000 ms and lastWorkTime at t=0, a call at t=59000
		// does nothing except sleep, and a call at t=60000 deletes.
		if (currWorkTime - lastWorkTime >= cfTranDeleteInterval) {
			if (auUseRcs && cfUseRcsRpt) {
				try {  									
					int dbIndex = getDbIndex();
					
					dbConf = IBConfiguration.getInstance("db.cf");
					// The key is built from the index, so index 0 reads "db0.type", which defaults
					// to 1. Only types 3 and 8 reach the delete.
					int dbType = dbConf.getInt("db" + dbIndex + ".type", 1);
					switch (dbType) {
					case 3:					
					case 8:					
						rptCnt += dbHandler.deleteRcs();
						logger.debug("RCS deleted from tran table.");
						break;
					default:
						break;
					}
					logger.debug("RCS deleted from tran table.");					
				} catch (DBException e) {
					if(!RTA.isShutdown) {
						logger.error("DBException occurred when deleting RCS from tran table.", e.getRootCause());
					}
					// A DB failure closes the handler and clears the flag, so the inner loop in
					// run exits and reconnects. The other two exceptions keep the connection.
					// Logging is suppressed during shutdown.
					if(dbHandler != null) dbHandler.close();
					isConnectedDB = false;
				} catch (SysException e) {
					if(!RTA.isShutdown) {
						logger.error("SysException occurred when deleting RCS from tran table.", e.getRootCause());
					}
				} catch (ConfigurationException e) {
					if(!RTA.isShutdown) {
						logger.error("ConfigurationException occurred when deleting RCS from tran table.", e.getRootCause());
					}
				}
			}
			
			// This is updated even when the flags are off or the delete failed, so the next
			// attempt is counted from the end of this one.
			lastWorkTime = System.currentTimeMillis();
		}		
		
		
		// The sleep is unconditional, so each call takes at least one interval.
		ThreadUtil.sleep(cfTranDeleteInterval);

		return rptCnt;
	}
}
