/*
 * Runs a scheduler thread for the daily maintenance task. init builds a JobTimerTask for the
 * configured database index and reads the repeat interval and start time. run then hands that task
 * to a java.util.Timer, starting today at the configured hour and minute. setDbIdx and setAuUseRcs
 * must be called before init, because init copies both values into the task. When useRcs is false,
 * nothing is scheduled.
 */
package ib.rta.worker;

import ib.frame.conf.IBConfiguration;
import ib.frame.exception.IBException;
import ib.frame.util.DateUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobScheduler extends IBThread {
	final static Logger logger = LoggerFactory.getLogger(JobScheduler.class);

	private JobTimerTask    jobTimerTask      = null;
	/**
	 * Hides the parent's rtaConf; init assigns this copy from rta.cf after super.init().
	 */
	private IBConfiguration rtaConf           = null;
	private int             cfInterval        = 0;
	private String          cfRuntime         = null;
	private int             cfDbIndex         = -1;
	private boolean			useRcs = false;

	Timer timer = new Timer();

	public JobScheduler() throws IBException {
		super();
	}
	public JobScheduler(ThreadGroup tg, String name) throws IBException {
		super(tg, name);
	}

	@Override
	public void init() throws IBException {
		super.init();        
		
		this.jobTimerTask = new JobTimerTask(cfDbIndex);
		this.jobTimerTask.setAuUseRcs(useRcs);
		jobTimerTask.init();

		this.rtaConf = IBConfiguration.getInstance("rta.cf");
		// The setting is in minutes and is stored as seconds: the default 1440 gives 86400, which
		// run multiplies by 1000 for a one-day period.
		this.cfInterval = this.rtaConf.getInt("jobscheduler.interval", 1440)*60;
		// Expected as HH:mm; run takes characters 0-1 as the hour and 3-4 as the minute.
		this.cfRuntime = this.rtaConf.get("runtime.jobscheduler.start", "04:00");

		logger.info("job scheduler is initiated.");
	}


	public void setDbIdx(int dbIndex) {
		this.cfDbIndex = dbIndex;
	}

	public int getDbIdx() {
		return this.cfDbIndex;
	}
	
	public void setAuUseRcs(boolean useRcs) {
		this.useRcs = useRcs;
	}

	public void shutdown() {
		// Stops future runs; a run already in progress is not interrupted by cancel. Then closes
		// the task's database handler.
		timer.cancel();     
		this.jobTimerTask.shutdown();
	}

	@Override
	public void run() {
		if (!useRcs) {
			logger.info("No job is scheduled.");
			return;
		}

		// Builds a fourteen-digit timestamp: the substrings below read the date string's first
		// eight characters as year, month and day, then the runtime "04:00" adds 0400 and 00 for
		// the seconds.
		String firstTime = null;
		try {
			firstTime = DateUtil.getCurrentDateString();
			firstTime = firstTime + cfRuntime.substring(0, 2);
			firstTime = firstTime + cfRuntime.substring(3, 5);
			firstTime = firstTime + "00";
		} catch(IBException e) {
			logger.error("IBException occurred when running job scheduler.", e.getRootCause());
		}

		String yearString = firstTime.substring(0, 4);
		String monthString = firstTime.substring(4, 6);
		String dayString = firstTime.substring(6, 8);
		String hourString = firstTime.substring(8, 10);
		String minString = firstTime.substring(10, 12);
		String secString = firstTime.substring(12, 14);

		int year = Integer.parseInt(yearString);
		// Calendar months are zero-based, so "04" becomes 3.
		int month = Integer.parseInt(monthString) - 1;
		int day = Integer.parseInt(dayString);
		int hour = Integer.parseInt(hourString);
		int min = Integer.parseInt(minString);
		int sec = Integer.parseInt(secString);

		Calendar date = new GregorianCalendar();
		// set leaves the milliseconds at the current time's value, so the first run may be up to a
		// second after the exact minute.
		date.set(year, month, day, hour, min, sec);     

		// If today's start time has already passed, scheduleAtFixedRate runs the task at once to
		// catch up; JobTimerTask.run then drops it if it is 30 minutes or more late.
		timer.scheduleAtFixedRate(jobTimerTask, date.getTime(), cfInterval*1000);
	}
}
