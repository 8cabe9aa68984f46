/*
 * Carries out one maintenance pass per scheduled run. It waits until its database handler
 * connects, logs host, Java, OS, configuration and database product details, moves past RCS
 * records when useRcs is set, and then closes the connection. init must run before scheduling,
 * because it reads the retry interval and gets the handler for the database index given to the
 * constructor. Runs that begin 30 minutes or more after their scheduled time do nothing.
 */
package ib.rta.worker;

import ib.frame.conf.IBConfiguration;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.ThreadUtil;
import ib.rta.db.GDBConnector;
import ib.rta.db.JSCDBHandler;
import ib.rta.main.NetworkInfo;
import ib.rta.main.RTA;

import java.io.File;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Map;
import java.util.Properties;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class JobTimerTask extends TimerTask {
   final static Logger logger = LoggerFactory.getLogger(JobTimerTask.class);

   protected IBConfiguration rtaConf = null;
   private JSCDBHandler dbHandler = null;
   /**
    * run resets this flag to false after every pass, so each pass connects afresh.
    */
   private boolean isConnectedDB = false;
   protected int cfRetryInterval = 0;
   private int cfDbIndex = 0;
   private boolean useRcs = false;

   public JobTimerTask(int dbIndex) {
      this.cfDbIndex = dbIndex;
   }
   
	public void setAuUseRcs(boolean useRcs) {
		this.useRcs = useRcs;
	}

   public void init() throws IBException {
      this.rtaConf = IBConfiguration.getInstance("rta.cf");
      readRTACF();
      readDBMSCF();

      logger.info("job timertask is initiated.");
   }

   private void readRTACF() throws IBException {
      try {
         // The setting is in seconds; the default 10 becomes 10000 ms, the wait between connection
         // attempts in run.
         this.cfRetryInterval = this.rtaConf.getInt("retry.interval", 10)*1000;
      } catch(Exception e) {
         throw new SysException(e.getMessage(), e);
      }
   }

   private void readDBMSCF() throws IBException {
      this.dbHandler = JSCDBHandler.getDBHandler(this.cfDbIndex);
   }

   public void shutdown() {
      if (dbHandler != null) {
         dbHandler.close();
      }

      logger.info("job timertask shutdown is ok.");
   }

   /**
    * Returns true only when connect reports success. On any exception it closes the handler and
    * clears the flag, so the caller just retries; a plain false from connect leaves the handler
    * open.
    */
   public boolean connectDB() {
      try {
         logger.debug("Trying DB connection...");

         this.isConnectedDB = this.dbHandler.connect();
         if (!isConnectedDB) {
            return false;
         }

         logger.info("DB connection established successfully.");

         return true;

      } catch (DBException e) {
         logger.error("DBException occurred when connecting database.", e.getRootCause());

         if (this.dbHandler != null) {
            this.dbHandler.close();
         }

         this.isConnectedDB = false;
         return false;
      } catch (Exception e) {
         logger.error("IBException occurred when connecting database.", e);

         if (this.dbHandler != null) {
            this.dbHandler.close();
         }

         this.isConnectedDB = false;
         return false;
      }
   }

   @Override
   public void run() {
      // Measures how late this run began; 1800000 ms is 30 minutes, so a start 31 minutes late
      // gives 1860000 and the run returns without work.
      long interval = System.currentTimeMillis() - scheduledExecutionTime();
      if (interval >= 1800000) {
         logger.debug("Too late, skip this execution, {}", interval);
         return;
      }

      // Retries every cfRetryInterval until connected, holding the Timer's single thread
      // meanwhile. The loop also ends when RTA.isShutdown is set, and in both cases the steps
      // below still run.
      while (true) {
         if (RTA.isShutdown){
            logger.info("shutdown now...");
            break;
         }

         if (!this.isConnectedDB) {
            if (!connectDB()) {
            	ThreadUtil.sleep(this.cfRetryInterval);
               continue;
            }
         }

         if (this.isConnectedDB) {
            break;
         }
      }

      // System details are logged on every pass, before the move step.
      getSystemInfo();
      
      try {
    	  // Each exception type is logged and swallowed, because an exception escaping run would
    	  // cancel the whole Timer and stop later passes.
    	  if (useRcs) {
    		  try {
              dbHandler.moveRcsToLogPast();
              logger.info("Moving of Past RCS has been performed successfully.");
    		  } catch(DBException e) {
    		     logger.error("DBException occurred when moving past RCS.", e.getRootCause());
    		  } catch(IBException e) {
    		     logger.error("IBException occurred when moving past RCS.", e.getRootCause());
    		  } catch(Exception e) {
    	         logger.error("Exception occurred when moving past RCS.", e);
    		  }
    	  }
    	  
      } catch (Exception e) {
         logger.error("Master Exception occurred when procesing job timertask.", e);         
      } finally {
         // Runs whether or not the move succeeded, so the next scheduled pass reconnects through
         // the loop above.
         this.dbHandler.close();
         this.isConnectedDB = false;
      }
   }
   
   private void getSystemInfo() {
	      try {
	         // Any failure here, such as an unresolvable local host name, skips every log line
	         // below through the outer catch.
	         InetAddress addr = InetAddress.getLocalHost();
	         String auth_ip_addr = addr.getHostAddress();
	         
	         String auth_mac_addr = NetworkInfo.getMacAddress();
	         Properties properties = System.getProperties();
	         String jreInfo = properties.getProperty("java.version");

	         String osInfo = properties.getProperty("os.name") + " " + properties.getProperty("os.version");

	         String emmaInstallPath = new File(".").getAbsolutePath();
	         
	         IBConfiguration rtaConf  = IBConfiguration.getInstance("rta.cf");
	         Properties rtaProperties = rtaConf.getProperties();
	         // Logs each rta.cf entry as key=value, in the Properties table's iteration order.
	         for (Map.Entry<Object, Object> entry : rtaProperties.entrySet()) {
	        	 logger.info("[rta.cf] ["+entry.toString()+"]");
	         }

	         IBConfiguration dbConf  = IBConfiguration.getInstance("db.cf"); 
	         int cfDbCount = dbConf.getInt("db.count", 1);
	         StringBuffer sb = new StringBuffer();
	         // Opens one connection per database index from 0 to db.count-1 (default 1) and
	         // appends "product version;" for each; an index that fails is silently left out of
	         // dbInfo.
	         for(int i=0; i<cfDbCount; i++) {
	        	 Connection conn = null;
	        	 try {
	        	 conn = GDBConnector.getConnection(i);
	        	 DatabaseMetaData dbmd = conn.getMetaData();
	        	 sb.append(dbmd.getDatabaseProductName() +" "+ dbmd.getDatabaseProductVersion());
	        	 sb.append(";");
	        	 } catch(Exception e) {
	        	 } finally {
	        		 // Closes each connection quietly so that one failing index cannot stop the
	        		 // loop.
	        		 if (conn != null) {try {conn.close();} catch(Exception e) {}}
	        	 }
	         }
	         String dbInfo = sb.toString();
	        
				logger.info("auth_ip_addr : "+auth_ip_addr);
				logger.info("auth_mac_addr : "+auth_mac_addr);
				logger.info("jreInfo : "+jreInfo);
				logger.info("osInfo : "+osInfo);
				logger.info("agentInstallPath : "+emmaInstallPath);
				logger.info("dbInfo : "+dbInfo);
			}catch(Exception e)
				{
				logger.error("Fail get systemInfo : ", e);
				}
		}

}
