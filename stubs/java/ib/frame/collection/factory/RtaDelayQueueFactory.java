/*
 * Replacement of the framework library ib.frame (not served by any registry),
 * written from the callers in this project: only the members they use.
 */
package ib.frame.collection.factory;

import ib.frame.collection.FaultDelayed;
import ib.frame.collection.IBDelayQueue;

/**
 * Holds the one fault queue shared by the DB handlers, the workers and the network handlers.
 */
public class RtaDelayQueueFactory {

	private static final IBDelayQueue<FaultDelayed> INSTANCE = new IBDelayQueue<FaultDelayed>();

	public static IBDelayQueue<FaultDelayed> getInstance() {
		return INSTANCE;
	}
}
