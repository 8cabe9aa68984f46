/*
 * Replacement of the framework library ib.frame (not served by any registry),
 * written from the callers in this project: only the members they use.
 */
package ib.frame.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ib.frame.exception.IBException;

public class DateUtil {

	/** Today as yyyyMMdd. */
	public static String getCurrentDateString() throws IBException {
		return getCurrentDateString("yyyyMMdd");
	}

	/** Now in the given SimpleDateFormat pattern; a bad pattern throws IBException. */
	public static String getCurrentDateString(String format) throws IBException {
		try {
			return new SimpleDateFormat(format).format(new Date());
		} catch (IllegalArgumentException e) {
			throw new IBException("invalid date format: " + format, e);
		}
	}

	/** epochMs plus the given minutes, in epoch ms. */
	public static long addMinutes(long epochMs, int minutes) {
		return epochMs + minutes * 60000L;
	}

	/**
	 * True when the current time of day lies in [start, end), both "HH:mm".
	 * "24:00" is the end of the day, so "00:00"-"24:00" is always working time.
	 */
	public static boolean isWorkingTime(String start, String end) {
		Calendar now = Calendar.getInstance();
		int cur = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		return toMinutes(start) <= cur && cur < toMinutes(end);
	}

	private static int toMinutes(String hhmm) {
		String[] p = hhmm.trim().split(":");
		return Integer.parseInt(p[0].trim()) * 60 + Integer.parseInt(p[1].trim());
	}
}
