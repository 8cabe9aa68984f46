/*
 * Replacement of the framework library ib.frame (not served by any registry),
 * written from the callers in this project: only the members they use.
 */
package ib.frame.util;

public class StopWatch {
	private final long start = System.currentTimeMillis();

	public StopWatch() {
	}

	/** Milliseconds since creation. */
	public long getEllapsed() {
		return System.currentTimeMillis() - start;
	}
}
