/*
 * Replacement of the framework library ib.frame (not served by any registry),
 * written from the callers in this project: only the members they use.
 */
package ib.frame.collection;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * Fault record (code, value, source) put on the shared fault queue. It is due at once, so the
 * next session check takes it; records are taken in the order they were made.
 */
public class FaultDelayed implements Delayed {

	private final int faultCode;
	private final int faultValue;
	private final String faultSrc;
	private final long dueTime;

	public FaultDelayed(int faultCode, int faultValue, String faultSrc) {
		this.faultCode = faultCode;
		this.faultValue = faultValue;
		this.faultSrc = faultSrc;
		this.dueTime = System.nanoTime();
	}

	public int getFaultCode() {
		return faultCode;
	}

	public int getFaultValue() {
		return faultValue;
	}

	public String getFaultSrc() {
		return faultSrc;
	}

	@Override
	public long getDelay(TimeUnit unit) {
		return unit.convert(dueTime - System.nanoTime(), TimeUnit.NANOSECONDS);
	}

	@Override
	public int compareTo(Delayed o) {
		return Long.compare(getDelay(TimeUnit.NANOSECONDS), o.getDelay(TimeUnit.NANOSECONDS));
	}
}
