package ib.rta.daemon;

import ib.frame.daemon.IBDaemon;
import ib.frame.exception.IBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 기동 Daemon 클래스 <br/>
 * Start Up : 해당 클래스 호출 -> 하위의 IBDaemon 구현체 호출 기동. <br/>
 * Shutdown : 해당 클래스 호출 -> 하위의 IBDaemon 구현체 shutdown() 호출 </br>
 */
public class StartupDaemon implements IBDaemon {
	static final Logger logger = LoggerFactory.getLogger(StartupDaemon.class);
	
	private IBDaemon rtaInstance = null;						// RTA 인스턴스

	public StartupDaemon() throws IBException {
		init();
	}
	
	private void init() throws IBException {
	}
	
	@Override
	public boolean start() throws IBException {
		startRta();
		return true;
	}

	@Override
	public boolean shutdown() {
		shutdownRta();
		return true;
	}
	
	private void startRta() throws IBException {
		Class<?> rtaDaemonClass = null;
		try {
			// The class is loaded by name, so renaming or moving RtaDaemon without updating this
			// string fails at start with ClassNotFoundException, rethrown as IBException.
			rtaDaemonClass = Class.forName("ib.rta.daemon.RtaDaemon");
			// newInstance needs the public no-argument constructor of RtaDaemon.
			this.rtaInstance = (IBDaemon)rtaDaemonClass.newInstance();
			this.rtaInstance.start();
		} catch (ClassNotFoundException e) {
			throw new IBException(e.getMessage(), e);
		} catch (InstantiationException e) {
			throw new IBException(e.getMessage(), e);
		} catch (IllegalAccessException e) {
			throw new IBException(e.getMessage(), e);
		} 
    }

	/**
	 * If start never created the instance, for example because loading failed, shutdown does
	 * nothing.
	 */
	private void shutdownRta() {
		if(rtaInstance != null) {
			rtaInstance.shutdown();
		}
	}
}
