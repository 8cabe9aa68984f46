/*
 * Replacement of the framework library ib.frame (not served by any registry),
 * written from the callers in this project: only the members they use.
 */
package ib.frame.collection;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;

/**
 * Delay queue of fault records (add, take and isEmpty come from DelayQueue).
 */
public class IBDelayQueue<E extends Delayed> extends DelayQueue<E> {
}
