/*
 * Creates one HAServer and starts its worker on the first call only; checkHAServer starts it if it
 * is absent and otherwise returns the worker's own check result, with startup errors rethrown as
 * IBException.
 */
package ib.rta.threadfacade;

import ib.frame.exception.IBException;
import ib.rta.ha.HAServer;

public class HAServerThreadFacade {

	private HAServer haServerInstance = null;
	
	public boolean runHAServer() throws IBException {
		if( haServerInstance == null ) {
			try {
				haServerInstance = new HAServer();
				haServerInstance.startHAWorker();
			} catch(Exception e) {
				throw new IBException(e.getMessage(), e);
			}
		}
		return true;
	}
	
	public boolean checkHAServer() throws IBException {
		if( haServerInstance == null ) {
			return runHAServer();
		}
		
		return haServerInstance.checkHAWorker();
	}
}
