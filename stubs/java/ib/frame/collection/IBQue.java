/*
 * Replacement of the framework library ib.frame (not served by any registry),
 * written from the callers in this project: only the members they use.
 */
package ib.frame.collection;

import ib.frame.exception.SysException;

/**
 * A FIFO of byte records (send queues and report queues).
 */
public interface IBQue {

	/**
	 * Appends the first len bytes of buf as one record at the tail.
	 */
	void putToTail(byte[] buf, int len) throws SysException;

	/**
	 * Takes the record at the head. Waits up to timeout milliseconds for one when the queue is
	 * empty (0 does not wait) and returns null when there is still none.
	 */
	byte[] getFromHead(int timeout) throws SysException;

	/** Number of records waiting. */
	int getSize();

	/** Length in bytes of the file that holds the queue. */
	long getFileLength();

	/** Name of the queue: the file name without ".que". */
	String getQueName();

	void close();
}
