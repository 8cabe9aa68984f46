/*
 * Daemon wrapper that creates, initializes and starts the RTA controller thread on start. On
 * shutdown it raises the global shutdown flag before stopping that thread.
 */
package ib.rta.daemon;

import ib.frame.daemon.IBDaemon;
import ib.frame.exception.IBException;
import ib.frame.util.ThreadUtil;
import ib.rta.controller.RtaController;
import ib.rta.main.RTA;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtaDaemon implements IBDaemon {
	static final Logger logger = LoggerFactory.getLogger(RtaDaemon.class);

	private RtaController rtaMain = null;

	public RtaDaemon() {
	}

	@Override
	public boolean start() throws IBException {
		// Each start call builds a fresh controller, and init receives null.
		rtaMain = new RtaController();				// 1) create rta instance
		rtaMain.init(null);							// 2) initialize rta instance
		if(!rtaMain.isAlive()){
			rtaMain.start();							// start rta main thread. 
		}
		logger.info("RTA daemon started.");
		return true;
	}

	@Override
	public boolean shutdown() {

		logger.error("RTA daemon will be terminated immediately. please wait...");
		RTA.isShutdown = true;
		// The one-second pause separates setting the flag from interrupting the controller.
		// shutdown assumes start ran, because rtaMain is null before it.
		ThreadUtil.sleep(1000L);
		rtaMain.interrupt();
		rtaMain.shutdown();
		logger.error("RTA daemon is normally terminated.");
		return true;
	}
}
