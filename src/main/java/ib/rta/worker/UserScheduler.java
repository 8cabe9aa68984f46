/*
 * Schedules a UserTimerTask on a java.util.Timer. The task first fires today at the configured
 * HH:mm and then repeats at a fixed rate every configured number of minutes. setDbIdx and
 * setDbCount must be called before init, because init passes their values into the task's
 * constructor. run only registers the task and returns, and the Timer's own thread does the work.
 * shutdown cancels the timer.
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

public class UserScheduler extends IBThread {

	static final Logger logger = LoggerFactory.getLogger(UserScheduler.class);

	private UserTimerTask userTimerTask = null;
	private Timer timer = new Timer();
	private IBConfiguration rtaConf = null;

	private int cfInterval = 0;
	private String cfRuntime = null;

	private int cfDbIndex = -1;
	private int cfDbCount = -1;

	public UserScheduler() throws IBException {
		super();
	}

	public UserScheduler(ThreadGroup tg, String name) throws IBException {
		super(tg, name);
	}

	@Override
	public void init() throws IBException {

		super.init();
		// The task copies the index and count now, so later setter calls do not reach it.
		userTimerTask = new UserTimerTask(cfDbIndex, cfDbCount);

		rtaConf = IBConfiguration.getInstance("rta.cf");
		// Minutes are converted to seconds here and to milliseconds at scheduling: the default
		// 1440 gives 86400 s, which is 86400000 ms, one day.
		cfInterval = rtaConf.getInt("userscheduler.interval", 1440) * 60; //minute
		cfRuntime = rtaConf.get("runtime.userscheduler.start", "02:00");

		logger.info("User scheduler is initiated.");
	}

	public void setDbIdx(int dbIndex) {
		cfDbIndex = dbIndex;
	}

	public void setDbCount(int dbCount) {
		cfDbCount = dbCount;
	}

	public int getDbIdx() {
		return cfDbIndex;
	}

	public void shutdown() {
		timer.cancel();
		userTimerTask.shutdown();
	}

	@Override
	public void run() {

		String firstTime = null;
		try {
			firstTime = DateUtil.getCurrentDateString(); //yyyyMMdd
			// Assumes cfRuntime is HH:mm: "02:00" adds "02" for the hour and "00" for the minute,
			// then seconds "00" complete a yyyyMMddHHmmss string.
			firstTime += cfRuntime.substring(0, 2); //add start hour (HH of HH:mm)
			firstTime += cfRuntime.substring(3, 5); //add start minute (mm of HH:mm)
			firstTime += "00"; //add start seconds
		} catch (IBException e) {
			logger.error("IBException occurred when running daily statistics scheduler.", e.getRootCause());
		}
		
		String yearString = firstTime.substring(0, 4); // yyyyMMddHHmmss
		String monthString = firstTime.substring(4, 6); // yyyyMMddHHmmss
		String dayString = firstTime.substring(6, 8); // yyyyMMddHHmmss
		String hourString = firstTime.substring(8, 10); // yyyyMMddHHmmss
		String minString = firstTime.substring(10, 12); // yyyyMMddHHmmss
		String secString = firstTime.substring(12, 14); // yyyyMMddHHmmss

		int year = Integer.parseInt(yearString);
		// Calendar months are zero-based, so the month parsed from the string is reduced by one.
		int month = Integer.parseInt(monthString) - 1;
		int day = Integer.parseInt(dayString);
		int hour = Integer.parseInt(hourString);
		int min = Integer.parseInt(minString);
		int sec = Integer.parseInt(secString);

		Calendar date = new GregorianCalendar();
		date.set(year, month, day, hour, min, sec);

		// If today's start time has already passed, a fixed-rate Timer runs the task at once.
		// UserTimerTask's lateness check decides whether that run does any work.
		timer.scheduleAtFixedRate(userTimerTask, date.getTime(), cfInterval*1000);

	}
}
