/*
 * Replacement of the framework library ib.frame (not served by any registry),
 * written from the callers in this project: only the members they use.
 */
package ib.frame.daemon;

import ib.frame.exception.IBException;

public interface IBDaemon {
	boolean start() throws IBException;

	boolean shutdown();
}
