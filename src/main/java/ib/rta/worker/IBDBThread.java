/*
 * Sets up database-side worker threads by extending the shared thread setup. After the parent's
 * init has loaded the configuration, it reads the collector working hours and the queue polling
 * interval from rta.cf. run is empty, so a thread of this class on its own ends as soon as it
 * starts.
 */
package ib.rta.worker;

import ib.frame.conf.ConfigurationException;
import ib.frame.exception.IBException;

public class IBDBThread extends IBThread {
	protected boolean   isConnectedDB = false;
	protected boolean	isFirstConnect = true;
	protected String	cfWorkingStartTime;
	protected String	cfWorkingEndTime;
	protected boolean	isWorkingTime = false;
	protected int       cfQuePollingInterval = 0;
	protected int       cfDbIndex = -1;
	

	protected IBDBThread() {
		super();
	}
	
	protected IBDBThread(ThreadGroup tg, String name) {
		super(tg, name);
	}

	public void setDbIndex(int dbIndex) {
		this.cfDbIndex = dbIndex;
	}

	public int getDbIndex() {
		return this.cfDbIndex;
	}

	protected void init() throws IBException {
		super.init();
		// Must come after super.init(), because that call is what assigns rtaConf; before it the
		// field is still null.
		readRTACF();
	}

	private void readRTACF() throws IBException {
		try {
			this.cfWorkingStartTime = this.rtaConf.get("runtime.collector.start", "00:00").trim();
			this.cfWorkingEndTime = this.rtaConf.get("runtime.collector.end", "24:00").trim();
			// The value is in seconds as a float and is converted to whole milliseconds,
			// truncated: the default 2 gives 2000, and 0.5 gives 500.
			this.cfQuePollingInterval = (int)(this.rtaConf.getFloat("que.pollinginterval", 2)*1000);
		} catch(Exception e) {
			throw new ConfigurationException(e.getMessage(), e);
		}
	}
	
	public void run() {	
	}
}
