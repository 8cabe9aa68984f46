package ib.rta.worker;

import ib.frame.collection.IBQue;
import ib.frame.collection.factory.RtaQueFactory;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.MaxQueSizeExceededException;
import ib.frame.exception.SysException;
import ib.frame.util.StopWatch;
import ib.frame.util.ThreadUtil;
import ib.pdu.rta.PduConst;
import ib.rta.block.DupMsgChecker;
import ib.rta.block.DupMsgCheckerFactory;
import ib.rta.constant.RtaConst;
import ib.rta.db.RCSDBHandler;
import ib.rta.main.RTA;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RCS Worker Thread : collection thread<br>
 * Superclass : IBDBThread<br>
 */

public class RCSCollector extends IBDBThread{
	/**
	 * 로거 객체 얻기
	 */
	final static Logger logger = LoggerFactory.getLogger(RCSCollector.class);

	private boolean useRcs;
	private RCSDBHandler dbHandler;
	
	/**
	 * que connect handle
	 */	
	private IBQue rcsSlowQue=null;
	private IBQue rcsFastQue=null;
	private IBQue rcsRealQue=null;

	/**
	 * RCS 강제 intervalTime 
	 */	
	private long lastTime=0;
	private long currTime=0;
	
	/**
	 * RCS DUP 
	 */	
	DupMsgChecker dupChecker=null;

	public void setUseRcs(boolean useRcs) {
		this.useRcs = useRcs;
	}
	
	public boolean getUseRcs() {
		return this.useRcs;
	}
	
	/**
	 * Limit in bytes, compared with the queue file length. A file strictly larger than this stops
	 * collection for that priority.
	 */
	private static final long LIMIT_QUE_SIZE = 1932735283L;
	
	public RCSCollector()
	{
		
	}
	
	public RCSCollector(ThreadGroup tg, String name)
	{
		super(tg, name);
	}
	
	/**
	 * 초기화 처리
	 * @throws IBException 
	 */
	public void init() throws IBException
	{
		super.init();

		readDBMSCF();
		rcsSlowQue=RtaQueFactory.getRcsSlowQueInstance(cfDbIndex);
		// The fast and real queues exist only when their flags are set. enqueRCS checks the same
		// flags before using them.
		if( this.cfUseRcsFast == true ) 
			rcsFastQue=RtaQueFactory.getRcsFastQueInstance(cfDbIndex);
		if( this.cfUseRcsVeryFast== true ) 
			rcsRealQue=RtaQueFactory.getRcsRealQueInstance(cfDbIndex);
		
		dupChecker = DupMsgCheckerFactory.getRcsInstance();
		
	}
	
	/**
	 * get the configuration for DBMS setting
	 */
	@SuppressWarnings("deprecation")
	private void readDBMSCF() throws IBException
	{
		this.dbHandler = RCSDBHandler.getDBHandler(cfDbIndex);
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
			isConnectedDB = dbHandler.connect();
			if(!isConnectedDB) return bRet;
			logger.debug("DB connection established.");
			bRet = true;
		} 
		catch (DBException e) 
		{ 
			logger.error("DBException occurred when connecting database.", e.getRootCause());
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
			// check whether the DB privileges are granted.
			
			if(dbHandler.getCheckPrivilege())
			{
				dbHandler.testDBPrivileges();
				logger.debug("DB privileges ok.");
			}
			else
			{
				logger.info("Skip DB privileges.");
			}
			
			// These steps run in order. Any failure closes the handler, and the whole sequence is
			// retried after cfRetryInterval.
			dbHandler.createCommonTable();
			logger.debug("common table creation ok.");
			
			// useRcs is read only at first initialization, so setUseRcs must be called before the
			// thread starts.
			if ( this.useRcs) {
				dbHandler.createRcsTable();
				logger.debug("rcs table check ok.");
			}

			dbHandler.selectBanList();
			dbHandler.selectDbInfo();
						
			logger.info("DB connection established successfully.");
			bRet = true;
		}
		catch (DBException e) { 
			logger.error("DBException occurred when initializing database.", e.getRootCause());
			if (dbHandler != null) dbHandler.close();
			isConnectedDB = false;
			return false;
		} catch (IBException e) { 
			logger.error("IBException occurred when initializing database.", e.getRootCause());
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
		int iCnt = 0;
		long term = 0;
		boolean isFirstRun = true;

		logger.debug("running normally...");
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
				ThreadUtil.sleep(this.cfRetryInterval);
				continue;
			}
			
			// connect db until success to connect db
			if(isConnectedDB == false && !this.connectDB()) {
				ThreadUtil.sleep (this.cfRetryInterval);
				continue;	// re try connectDB
			}
			
			// initialize DB	 
			if(isFirstRun) {
				if(this.initializeDB()) isFirstRun = false;
				else
				{
					ThreadUtil.sleep (this.cfRetryInterval);
					continue;	// re try initialize db
				}
			}
			
			/**
			 * loop
			 */
			while( isConnectedDB && RTA.doWork) {
				
				// Reset each pass so that a failed pass counts as zero records and gets the
				// polling sleep below.
				iCnt = 0;

				// check whether the shutdown process has been started.
				refreshLastWorkTime();
				if (RTA.isShutdown)
				{
					logger.info("shutdown now...");
					break;
				}
				if (!dbHandler.isConnected()) {
					isConnectedDB = false;
					logger.info("disconnected DB...");
					break;
				}
				
				/**
				 * enqueue all type of collect data
				 */
				try 
				{
					if( dupChecker.checkDo()) {
						removeRecentCache();
					}		
					////////////////////////////////////////////////////////
					// calculate working time (time for making record)
					////////////////////////////////////////////////////////
					StopWatch sw=new StopWatch();
					term = 0;
					// A polling interval of 0 disables collection. iCnt stays 0.
					if ( dbHandler.getDbPollingInterval()==0 ) {
						iCnt=0;
					} else {
						iCnt = enqueRCS();
						term = sw.getEllapsed();
					}

					////////////////////////////////////////////////////////
					// if work time is zero, then sleep for certain times
					////////////////////////////////////////////////////////
				} 
				catch(MaxQueSizeExceededException e)
				{
					// A full queue keeps the DB connection. The pass then sleeps one polling
					// interval in finally and tries again.
					if (RTA.isShutdown == false) logger.error("sender que file is full. collector doesn't work until free up space on the queue.", e.getRootCause());
				}
				catch (DBException e) 
				{ 
					if (RTA.isShutdown == false) logger.error("DBException occurred when running.", e.getRootCause());
					if (dbHandler != null) dbHandler.close();
					isConnectedDB = false;
				} catch (SysException e) { 
					// Non-DB failures sleep cfRetryInterval here. They then also sleep the polling
					// interval in finally, because iCnt is still 0.
					if(!RTA.isShutdown) logger.error("SysException occurred when running.", e.getRootCause());
					ThreadUtil.sleep(this.cfRetryInterval);
				} catch (IBException e) { 
					if(!RTA.isShutdown) logger.error("IBException occurred when running.", e.getRootCause());
					ThreadUtil.sleep(this.cfRetryInterval);
				} catch (Exception e) { 
					if(!RTA.isShutdown) logger.error("Exception occurred when running.", e);
					ThreadUtil.sleep(this.cfRetryInterval);
				}
				finally
				{
					// Entered after every pass, including failed ones. Sleep happens only when
					// nothing was enqueued.
					if (iCnt <= 0)		// message enqueue with 0 times or no interval option
					{
						logger.debug("no data, sleep during polling interval.");
						// Pollinginterval 만큼 sleep
						ThreadUtil.sleep(dbHandler.getDbPollingInterval());
					}
					else
					{
						logger.debug("make record count: " + iCnt + ", working time: " + term);	
					}
				}

			}
		}
	}
	
	
	private boolean removeRecentCache(){
		boolean ret = false;
		try{
			currTime = System.currentTimeMillis();
			// Recent-message removal is throttled to once every 10 s. lastTime starts at 0, so the
			// first call always removes.
			if( currTime - lastTime >= 10000 ){ // 10 sec
				ret = dupChecker.removeRecentMsg();		
				lastTime=System.currentTimeMillis();
			}else{
				// A skipped removal counts as success.
				ret = true;
			}
		}catch(Exception e){
			ret = false;
			logger.error("Exception occurred when removing recent cache message",e);
		}
		return ret;

	}
	
	/**
	 * enqueue rcs data to que file from dbms
	 */
	public int enqueRCS() throws IBException {
		int prcVFCnt = 0;	    // very fast
		int prcFCnt = 0;		// fast
		int prcNCnt = 0;		// normal
		int totalPrcCnt = 0;	// total count
		int i = 0;
		
		// get records from DB and then main procedure try to get records and make RCS data.
		// 1. real time
		if (cfUseRcsVeryFast)
		{ 
			// loop for unlimit records
			if (cfRcsVeryFastCnt == 999999) {
				i = 0;
				while(true)
				{
					// get data
					prcVFCnt = callStoredProcedure(RtaConst.PRIORITY_VERYFAST);
					totalPrcCnt += prcVFCnt;
					if (prcVFCnt == 0) break;
					i++;
				}
			} else { // loop for limited records
				// Very fast makes at most cfRcsVeryFastCnt calls.
				for(i =0; i < cfRcsVeryFastCnt; i++)
				{
					// get data
					prcVFCnt = callStoredProcedure(RtaConst.PRIORITY_VERYFAST);
					totalPrcCnt += prcVFCnt;
					if (prcVFCnt == 0) break;
				}
			}
		}
		
		// 2. fast mode
		if (cfUseRcsFast)
		{
			// loop for limited records
			for(i =0; i<=cfRcsFastCnt; i++)
			{
				// get data
				prcFCnt = callStoredProcedure(RtaConst.PRIORITY_FAST);
				totalPrcCnt += prcFCnt;
				if (prcFCnt == 0) break;
			}
		}
		
		// 3. normal collection
		for(i =0; i<=cfRcsNormalCnt; i++)
		{
			// get data
			prcNCnt = callStoredProcedure(RtaConst.PRIORITY_NORMAL);
			totalPrcCnt += prcNCnt;
			if (prcNCnt == 0) break;
		}
		
		return totalPrcCnt;
	}
	
	/**
	 * make que file with low priority or fast mode
	 * @throws IBException 
	 */
	private int callStoredProcedure(int priority) throws IBException
	{
		int ret = 0;
		IBQue rcsQue = null;
		long queSize=0;
		String queName=null;
		
		try
		{
			// check que limit size before dequeue function is processed.	 
			switch(priority)
			{
				case RtaConst.PRIORITY_NORMAL:
					rcsQue = rcsSlowQue;
					// check que limit size 
					queSize=rcsQue.getFileLength();
					queName=rcsQue.getQueName();
			
					// Size is checked before processRcs, so no rows are taken from the DB while
					// the queue file is over the limit.
					if(queSize > LIMIT_QUE_SIZE)
					{
						logger.error("QUE INFO: que_name={}.que/que_size={}bytes", queName, queSize);
						
						String errMsg = "an error occurred because normal sender queue limit size exceeded.";
						throw new MaxQueSizeExceededException(errMsg);
					}
					
					ret = dbHandler.processRcs(rcsQue, PduConst.PRIORITY_S, cfAgentId);
					break;
				case RtaConst.PRIORITY_FAST:
					rcsQue = rcsFastQue;
					// check que limit size 
					queSize=rcsQue.getFileLength();
					queName=rcsQue.getQueName();
			
					if(queSize > LIMIT_QUE_SIZE)
					{
						logger.error("QUE INFO: que_name={}.que/que_size={}bytes", queName, queSize);
						
						String errMsg = "an error occurred because fast sender queue limit size exceeded.";
						throw new MaxQueSizeExceededException(errMsg);
					}
					ret = dbHandler.processRcs(rcsQue, PduConst.PRIORITY_F, cfAgentId);
					break;
				case RtaConst.PRIORITY_VERYFAST:
					rcsQue = rcsRealQue;
					// check que limit size 
					queSize=rcsQue.getFileLength();
					queName=rcsQue.getQueName();
			
					if(queSize > LIMIT_QUE_SIZE)
					{
						logger.error("QUE INFO: que_name={}.que/que_size={}bytes", queName, queSize);
						
						String errMsg = "an error occurred because real sender queue limit size exceeded.";
						throw new MaxQueSizeExceededException(errMsg);
					}
					ret = dbHandler.processRcs(rcsQue, PduConst.PRIORITY_VF, cfAgentId);
					break;
			}
			return ret;
		} 
		catch (MaxQueSizeExceededException e)
		{
			throw e;
		} 
		catch (IBException e)
		{
			throw e;
		}	
	}
	
	/**
	 * return last work time
	 */
	protected long getLastWorkTime()
	{
		// Reports whichever is later, this thread's own work time or the handler's.
		return lastWorkTime > dbHandler.getLastWorkTime() ? lastWorkTime : dbHandler.getLastWorkTime();
	}

}
