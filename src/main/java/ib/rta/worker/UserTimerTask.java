/*
 * TimerTask that, on each firing, passes the DB index and count to the USC callback obtained from
 * IBCallbackManager. It skips a firing that runs too far behind its scheduled time.
 */
package ib.rta.worker;

import ib.frame.exception.IBException;
import ib.rta.callback.IBCallbackManager;
import ib.rta.callback.IBUSCCallback;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UserTimerTask extends TimerTask {

	static final Logger logger = LoggerFactory.getLogger(UserTimerTask.class);

	private int cfDbIndex = 0;
	private int cfDbCount = 1;
	
	private IBCallbackManager callbackManager = null;
	private IBUSCCallback uscCallback = null;	

	public UserTimerTask(int dbIndex, int dbCount) throws IBException {
		this.cfDbIndex = dbIndex;
		this.cfDbCount = dbCount;
		callbackManager = IBCallbackManager.getInstance();
		uscCallback = callbackManager.getUscCallbackInstance();
	}

	public void shutdown() {
		logger.info("shutdown is ok.");
	}

	@Override
	public void run() {

		logger.debug("running normally...{}", cfDbIndex);
		
		// skip when more than 30 minutes behind the scheduled time
		long interval = System.currentTimeMillis() - scheduledExecutionTime();
		// For example, a scheduler started at 10:00 with runtime 02:00 gets an immediate catch-up
		// run about eight hours late, and that run is skipped.
		if ( interval >= 1800000L ) {
			logger.debug("Too late, skip this execution, {}", interval);
			return;
		}

		try {			
			uscCallback.run(cfDbIndex, cfDbCount);
			logger.info("user timertask has been performed successfully.");
		} catch (Exception e) {
			logger.error("Exception occurred when procesing user scheduler.", e);
		}

	}
}
