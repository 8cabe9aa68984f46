/*
 * Replacement of the framework library ib.frame (not served by any registry),
 * written from the callers in this project: only the members they use.
 */
package ib.frame.util;

public class ThreadUtil {

	/** Sleeps; an interrupt ends the sleep early and is swallowed. */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/** Sleeps; an interrupt ends the sleep early and the thread's interrupt flag is set again. */
	public static void sleepWithInterrupt(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
