/*
 * Starts, watches and stops the RCS worker threads, with each kind in its own ThreadGroup and
 * listed in a map keyed by its start index. Collector, distributor, log-transfer and tran-deleter
 * threads are made one per database index, with the count taken from db.count in db.cf. Sender and
 * report-receiver threads are made one per configured session and are spread over the gateway
 * address list, so the session counts and addresses must be set before the matching run method.
 * The check methods compare each map with its group's live thread count and restart dead threads
 * under the same key. The shutdown methods interrupt and stop every mapped thread, and
 * closeRCSQueue closes the per-database report queues.
 */
package ib.rta.threadfacade;

import ib.frame.collection.IBQue;
import ib.frame.collection.factory.RtaQueFactory;
import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.ThreadUtil;
import ib.rta.constant.RtaConst;
import ib.rta.worker.LogTransfer;
import ib.rta.worker.RCSCollector;
import ib.rta.worker.RCSDistributor;
import ib.rta.worker.RCSRPTReceiver;
import ib.rta.worker.RCSSender;
import ib.rta.worker.TranDeleter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadFacade {
	static final Logger logger = LoggerFactory.getLogger(ThreadFacade.class);
	
	/**
	 * Number of databases; the constructor replaces it with db.count from db.cf, passing 1 as the
	 * default.
	 */
	private int cfDbCount = 1;
	private boolean useRcs;
	/**
	 * Number of RCSSender sessions; it stays 0 until setCntSessionRcs is called, and at 0
	 * runRCSSender starts no thread.
	 */
	private short cntSessionRcs;
	/**
	 * Number of report receiver sessions; at 0 runRCSRPTReceiver starts no thread.
	 */
	private short cntSessionReportRcs;
	/**
	 * Gateway entries handed to sender and receiver init as their ipport; null until setAddress,
	 * and read only when the matching session count is above 0.
	 */
	private ArrayList<String> address = null;

	/**
	 * Each map keys a worker by the loop index it was started with (a db index or a session
	 * number) and is what the check and shutdown methods walk.
	 */
	private HashMap<Integer, RCSCollector> mapRCSCollector = new HashMap<Integer, RCSCollector>();
	private HashMap<Integer, RCSDistributor> mapDistributor = new HashMap<Integer, RCSDistributor>();
	private HashMap<Integer, RCSSender> mapRCSSender = new HashMap<Integer, RCSSender>();
	private HashMap<Integer, RCSRPTReceiver> mapRCSRPTReceiver = new HashMap<Integer, RCSRPTReceiver>();
	private HashMap<Integer, LogTransfer> mapLogTransfer = new HashMap<Integer, LogTransfer>();
	private HashMap<Integer, TranDeleter> mapTranDeleter = new HashMap<Integer, TranDeleter>();

	/**
	 * One group per worker kind, so that activeCount in the check methods counts only threads of
	 * that kind.
	 */
	private ThreadGroup tgRCSCollector = new ThreadGroup(RtaConst.TG_RCSCOLLECTOR);
	private ThreadGroup tgDistributor = new ThreadGroup(RtaConst.TG_RCSDISTRIBUTOR);
	private ThreadGroup tgRCSSender = new ThreadGroup(RtaConst.TG_RCSSENDER);
	private ThreadGroup tgRCSRPTReceiver = new ThreadGroup(RtaConst.TG_RCSRPTRECEIVER);
	private ThreadGroup tgLogTransfer = new ThreadGroup(RtaConst.TG_RCSLOGTRANSFER);
	private ThreadGroup tgTranDeleter = new ThreadGroup(RtaConst.TG_RCSTRANDELETER);
	
	public ThreadFacade(boolean useRcs) throws ConfigurationException {
		this.useRcs = useRcs;

		IBConfiguration dbConf = IBConfiguration.getInstance("db.cf");
		cfDbCount = dbConf.getInt("db.count", 1);
	}

	public void setCntSessionRcs(short cntSessionRcs) {
		this.cntSessionRcs = cntSessionRcs;
	}

	public void setCntSessionReportRcs(short cntSessionReportRcs) {
		this.cntSessionReportRcs = cntSessionReportRcs;
	}

	public void setAddress(ArrayList<String> address) {
		this.address = address;
	}

	/**
	 * Starts one collector per database index 0..cfDbCount-1, so db.count 2 gives RCSCollector-0
	 * and RCSCollector-1. init runs before start so that each thread begins already configured.
	 */
	public boolean runRCSCollector() throws IBException {
		for (int i = 0; i < cfDbCount; i++) {
			RCSCollector newRCSCollector = new RCSCollector(tgRCSCollector, "RCSCollector" + "-" + i);
			newRCSCollector.setDbIndex(i);
			newRCSCollector.setUseRcs(useRcs);
			newRCSCollector.init();

			newRCSCollector.start();
			mapRCSCollector.put(i, newRCSCollector);

			// Pauses between starts so the threads do not all begin at once; with N databases the
			// call takes at least N intervals.
			ThreadUtil.sleep(RtaConst.THREAD_CREATE_INTERVAL);
		}
		return true;
	}
	
	
	/**
	 * Scans only when the map size differs from the group's active count. ThreadGroup.activeCount
	 * is an estimate, so equal counts are taken to mean that all threads are alive. The method
	 * returns true on every path, and failures surface only as exceptions.
	 */
	public boolean checkRCSCollector() throws IBException {
		int groupCnt = tgRCSCollector.activeCount();
		int mapCnt = mapRCSCollector.size();

		if ( mapCnt != groupCnt ) {
			Iterator<Integer> it = mapRCSCollector.keySet().iterator();
			while (it.hasNext()) {
				int key = it.next();
				RCSCollector oldRCSCollector = mapRCSCollector.get(key);
				// A dead entry is replaced by a fresh thread with the same name and the old
				// thread's db index.
				if ((oldRCSCollector == null) || !oldRCSCollector.isAlive()) {
					logger.error("RCSCollector is not alived, now recreate {}", "RCSCollector" + "-" + key);
					RCSCollector newRCSCollector = new RCSCollector(tgRCSCollector, "RCSCollector" + "-" + key);
					newRCSCollector.setDbIndex(oldRCSCollector.getDbIndex());
					newRCSCollector.setUseRcs(useRcs);
					newRCSCollector.init();

					newRCSCollector.start();
					// A put on an existing key during keySet iteration only replaces a value and
					// does not change the HashMap's structure, so the iterator stays valid.
					mapRCSCollector.put(key, newRCSCollector);
				}
			}
			return true;
		}
		return true;
	}

	/**
	 * Interrupts first so that a thread blocked in sleep or wait is woken, then calls shutdown;
	 * the entries stay in the map afterwards.
	 */
	public void shutdownRCSCollector() {
		Iterator<Integer> it = mapRCSCollector.keySet().iterator();
		while (it.hasNext()) {
			int key = it.next();
			RCSCollector oldRCSCollector = mapRCSCollector.get(key);
			if (oldRCSCollector != null) {
				oldRCSCollector.interrupt();
				oldRCSCollector.shutdown();
				oldRCSCollector = null;
			}
		}
	}

	/**
	 * Follows the collector pattern, with one distributor per database index and useRcs passed
	 * through setAuUseRcs.
	 */
	public boolean runRCSDistributor() throws IBException {
		for (int i = 0; i < cfDbCount; i++) {
			RCSDistributor newDistributor = new RCSDistributor(tgDistributor, "RCSDistributor" + "-" + i);
			newDistributor.setDbIndex(i);
			newDistributor.setAuUseRcs(useRcs);
			newDistributor.init();

			newDistributor.start();
			mapDistributor.put(i, newDistributor);

			ThreadUtil.sleep(RtaConst.THREAD_CREATE_INTERVAL);
		}

		return true;
	}

	/**
	 * Uses the same count comparison and same-key restart rule as checkRCSCollector.
	 */
	public boolean checkRCSDistributor() throws IBException {
		int groupCnt = tgDistributor.activeCount();
		int mapCnt = mapDistributor.size();

		if (mapCnt != groupCnt) {
			Iterator<Integer> it = mapDistributor.keySet().iterator();
			while (it.hasNext()) {
				int key = it.next();
				RCSDistributor oldDistributor = mapDistributor.get(key);
				if ((oldDistributor == null) || !oldDistributor.isAlive()) {
					logger.error("RCSDistributor is not alived, now recreate {}", "RCSDistributor" + "-" + key);
					RCSDistributor newDistributor = new RCSDistributor(tgDistributor, "RCSDistributor" + "-" + key);
					newDistributor.setDbIndex(oldDistributor.getDbIndex());
					newDistributor.setAuUseRcs(useRcs);
					newDistributor.init();

					newDistributor.start();
					mapDistributor.put(key, newDistributor);
				}
			}
			return true;
		}
		return true;
	}

	public void shutdownRCSDistributor() {
		Iterator<Integer> it = mapDistributor.keySet().iterator();
		while (it.hasNext()) {
			int key = it.next();
			RCSDistributor oldDistributor = mapDistributor.get(key);
			if (oldDistributor != null) {
				oldDistributor.interrupt();
				oldDistributor.shutdown();
				oldDistributor = null;
			}
		}
	}

	/**
	 * Starts cntSessionRcs senders; each is given the full database count rather than one index,
	 * and addresses are picked round-robin.
	 */
	public boolean runRCSSender() throws IBException {

		String ipport = "";
		int idx = 0;

		// Fails only when sessions are wanted but no address is listed. With a count of 0, or a
		// negative one since short is signed, the list is never read and the loop does not run.
		if ( cntSessionRcs > 0 && address.size() < 1 ) {
			throw new SysException("runRCSSender() IB G/W Server Information is not exist.");
		}

		for (int i = 0; i < cntSessionRcs; i++) {
			// Round-robin: with addresses [A, B] and 5 sessions, senders 0 to 4 get A, B, A, B, A.
			idx = i % address.size();
			ipport = address.get(idx);

			RCSSender newRCSSender = new RCSSender(tgRCSSender, "RCSSender" + "-" + i);
			newRCSSender.setDbCount(cfDbCount);
			newRCSSender.setUseRcs(useRcs);
			newRCSSender.init(ipport);

			newRCSSender.start();
			mapRCSSender.put(i, newRCSSender);

			idx++;
			// Staggers the sender starts by the same interval used for the per-database workers.
			ThreadUtil.sleep(RtaConst.THREAD_CREATE_INTERVAL);
		}

		return true;
	}

	/**
	 * Uses the same count comparison as the other check methods; a restarted sender keeps its key
	 * and is given the address the dead one reports through getIpPort.
	 */
	public boolean checkRCSSender() throws IBException {

		int groupCnt = tgRCSSender.activeCount();
		int mapCnt = mapRCSSender.size();

		if (mapCnt != groupCnt) {
			Iterator<Integer> it = mapRCSSender.keySet().iterator();
			while (it.hasNext()) {
				int key = it.next();
				RCSSender oldRCSSender = mapRCSSender.get(key);
				if ((oldRCSSender == null) || !oldRCSSender.isAlive()) {
					logger.error("RCSSender is not alived, now recreate {}", "RCSSender" + "-" + key);

					RCSSender newRCSSender = new RCSSender(tgRCSSender, "RCSSender" + "-" + key);
					newRCSSender.setDbCount(cfDbCount);
					newRCSSender.setUseRcs(useRcs);
					newRCSSender.init(oldRCSSender.getIpPort());

					newRCSSender.start();
					mapRCSSender.put(key, newRCSSender);
				}
			}
			return true;
		}
		return true;
	}

	public void shutdownRCSSender() {
		Iterator<Integer> it = mapRCSSender.keySet().iterator();
		while (it.hasNext()) {
			int key = it.next();
			RCSSender oldRCSSender = mapRCSSender.get(key);
			if (oldRCSSender != null) {
				oldRCSSender.interrupt();
				oldRCSSender.shutdown();
				oldRCSSender = null;
			}
		}
	}

	/**
	 * Receivers follow the sender scheme, using cntSessionReportRcs and the same address list, but
	 * they get neither the db count nor useRcs.
	 */
	public boolean runRCSRPTReceiver() throws IBException {
		String ipport = "";
		int idx = 0;

		if ( cntSessionReportRcs > 0 && address.size() < 1 ) {
			throw new SysException("runRCSRPTReceiver() IB G/W Server Information is not exist.");
		}

		for (int i = 0; i < cntSessionReportRcs; i++) {
			idx = i % address.size();
			ipport = address.get(idx);

			RCSRPTReceiver newRCSRPTReceiver = new RCSRPTReceiver(tgRCSRPTReceiver, "RCSRPTReceiver" + "-" + i);
			newRCSRPTReceiver.init(ipport);

			newRCSRPTReceiver.start();
			mapRCSRPTReceiver.put(i, newRCSRPTReceiver);

			idx++;
			ThreadUtil.sleep(RtaConst.THREAD_CREATE_INTERVAL);
		}

		return true;
	}

	public boolean checkRCSRPTReceiver() throws IBException {

		int groupCnt = tgRCSRPTReceiver.activeCount();
		int mapCnt = mapRCSRPTReceiver.size();

		if (mapCnt != groupCnt) {
			
			// Logs both counts before scanning, which the other check methods do not do.
			logger.error("create tgRCSRPTReceiver thread since mapCnt({}) != groupCnt({})", mapCnt, groupCnt);
			
			Iterator<Integer> it = mapRCSRPTReceiver.keySet().iterator();
			while (it.hasNext()) {
				int key = it.next();
				RCSRPTReceiver oldRCSRPTReceiver = mapRCSRPTReceiver.get(key);

				if (oldRCSRPTReceiver == null || !oldRCSRPTReceiver.isAlive()) {
					logger.error("RCSRPTReceiver is not alived, now recreate {}", "RCSRPTReceiver" + "-" + key);

					RCSRPTReceiver newRCSRPTReceiver = new RCSRPTReceiver(tgRCSRPTReceiver,
							"RCSRPTReceiver" + "-" + key);
					// The replacement reconnects to the address held by the dead receiver, so the
					// round-robin spread from startup is kept.
					newRCSRPTReceiver.init(oldRCSRPTReceiver.getIpPort());

					newRCSRPTReceiver.start();
					mapRCSRPTReceiver.put(key, newRCSRPTReceiver);
				}
			}
			return true;
		}
		return true;
	}

	public void shutdownRCSRPTReceiver() {
		Iterator<Integer> it = mapRCSRPTReceiver.keySet().iterator();
		while (it.hasNext()) {
			int key = it.next();
			RCSRPTReceiver oldRCSRPTReceiver = mapRCSRPTReceiver.get(key);
			if (oldRCSRPTReceiver != null) {
				oldRCSRPTReceiver.interrupt();
				oldRCSRPTReceiver.shutdown();
				oldRCSRPTReceiver = null;
			}
		}
	}

	/**
	 * One log-transfer thread per database index, started in the same way as the collectors.
	 */
	public boolean runRCSLogTransfer() throws IBException {
		for (int i = 0; i < cfDbCount; i++) {
			LogTransfer newLogTransfer = new LogTransfer(tgLogTransfer, "RCSLogTransfer" + "-" + i);
			newLogTransfer.setDbIndex(i);
			newLogTransfer.setAuUseRcs(useRcs);
			newLogTransfer.init();

			newLogTransfer.start();
			mapLogTransfer.put(i, newLogTransfer);

			ThreadUtil.sleep(RtaConst.THREAD_CREATE_INTERVAL);
		}

		return true;
	}

	/**
	 * Same restart rule as checkRCSCollector, keeping the old thread's db index.
	 */
	public boolean checkRCSLogTransfer() throws IBException {
		int groupCnt = tgLogTransfer.activeCount();
		int mapCnt = mapLogTransfer.size();

		if (mapCnt != groupCnt) {
			Iterator<Integer> it = mapLogTransfer.keySet().iterator();
			while (it.hasNext()) {
				int key = it.next();
				LogTransfer oldLogTransfer = mapLogTransfer.get(key);
				if ((oldLogTransfer == null) || !oldLogTransfer.isAlive()) {
					logger.error("RCSLogTransfer is not alived, now recreate {}", "RCSLogTransfer" + "-" + key);
					LogTransfer newLogTransfer = new LogTransfer(tgLogTransfer, "RCSLogTransfer" + "-" + key);
					newLogTransfer.setDbIndex(oldLogTransfer.getDbIndex());
					newLogTransfer.setAuUseRcs(useRcs);
					newLogTransfer.init();

					newLogTransfer.start();
					mapLogTransfer.put(key, newLogTransfer);
				}
			}
			return true;
		}
		return true;
	}

	public void shutdownRCSLogTransfer() {
		Iterator<Integer> it = mapLogTransfer.keySet().iterator();
		while (it.hasNext()) {
			int key = it.next();
			LogTransfer oldLogTransfer = mapLogTransfer.get(key);
			if (oldLogTransfer != null) {
				oldLogTransfer.interrupt();
				oldLogTransfer.shutdown();
				oldLogTransfer = null;
			}
		}
	}

	/**
	 * One tran-deleter thread per database index, started in the same way as the collectors.
	 */
	public boolean runRCSTranDeleter() throws IBException {
		for (int i = 0; i < cfDbCount; i++) {
			TranDeleter newTranDeleter = new TranDeleter(tgTranDeleter, "RCSTranDeleter" + "-" + i);
			newTranDeleter.setDbIndex(i);
			newTranDeleter.setAuUseRcs(useRcs);
			newTranDeleter.init();

			newTranDeleter.start();
			mapTranDeleter.put(i, newTranDeleter);

			ThreadUtil.sleep(RtaConst.THREAD_CREATE_INTERVAL);
		}

		return true;
	}

	/**
	 * Same restart rule as checkRCSCollector, keeping the old thread's db index.
	 */
	public boolean checkRCSTranDeleter() throws IBException {
		int groupCnt = tgTranDeleter.activeCount();
		int mapCnt = mapTranDeleter.size();

		if (mapCnt != groupCnt) {
			Iterator<Integer> it = mapTranDeleter.keySet().iterator();
			while (it.hasNext()) {
				int key = it.next();
				TranDeleter oldTranDeleter = mapTranDeleter.get(key);
				if ((oldTranDeleter == null) || !oldTranDeleter.isAlive()) {
					logger.error("RCSTranDeleter is not alived, now recreate {}", "RCSTranDeleter" + "-" + key);
					TranDeleter newTranDeleter = new TranDeleter(tgTranDeleter, "RCSTranDeleter" + "-" + key);
					newTranDeleter.setDbIndex(oldTranDeleter.getDbIndex());
					newTranDeleter.setAuUseRcs(useRcs);
					newTranDeleter.init();

					newTranDeleter.start();
					mapTranDeleter.put(key, newTranDeleter);
				}
			}
			return true;
		}
		return true;
	}

	public void shutdownRCSTranDeleter() {
		Iterator<Integer> it = mapTranDeleter.keySet().iterator();
		while (it.hasNext()) {
			int key = it.next();
			TranDeleter oldTranDeleter = mapTranDeleter.get(key);
			if (oldTranDeleter != null) {
				oldTranDeleter.interrupt();
				oldTranDeleter.shutdown();
				oldTranDeleter = null;
			}
		}
	}
	
	/**
	 * Closes the report queue of each database index. A null queue is skipped, and an exception is
	 * logged for its own index so that the remaining queues still get closed.
	 */
	public void closeRCSQueue() {
		IBQue queue;
		for (int i = 0; i < cfDbCount; i++) {
			try {
				queue = RtaQueFactory.getRcsRptQueInstance(i);
				
				if(queue != null)
					queue.close();
			} catch(Exception e) {
				logger.error("Exception occurred.", e);
			}
		}
	}

}
