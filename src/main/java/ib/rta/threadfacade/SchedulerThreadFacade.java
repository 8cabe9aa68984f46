/*
 * Starts and stops the job and user scheduler threads, one of each per database index, with the
 * count read from db.count in db.cf. Each kind runs in its own ThreadGroup and is kept in a map
 * keyed by its index. The shutdown methods walk that map to interrupt and stop every thread in it.
 */
package ib.rta.threadfacade;

import ib.frame.conf.IBConfiguration;
import ib.frame.exception.IBException;
import ib.rta.constant.RtaConst;
import ib.rta.worker.JobScheduler;
import ib.rta.worker.UserScheduler;

import java.util.HashMap;
import java.util.Iterator;

public class SchedulerThreadFacade {
	private int cfDbCount = 1;
	private boolean useRcs;
	/**
	 * Keyed by db index; calling a run method again puts new threads under the same keys, so the
	 * map then holds only the latest ones.
	 */
	private HashMap<Integer, JobScheduler> mapJobScheduler = new HashMap<Integer, JobScheduler>();
	private HashMap<Integer, UserScheduler> mapUserScheduler = new HashMap<Integer, UserScheduler>();

	private ThreadGroup tgJobScheduler = new ThreadGroup(RtaConst.TG_JOBSCHEDULER);
	private ThreadGroup tgUserScheduler = new ThreadGroup(RtaConst.TG_USERSCHEDULER);
	
	public SchedulerThreadFacade(boolean useRcs) throws IBException {
		this.useRcs = useRcs;
		IBConfiguration dbConf = IBConfiguration.getInstance("db.cf");
		cfDbCount = dbConf.getInt("db.count", 1);
	}

	/**
	 * With db.count 3 this starts TH0, TH1 and TH2, each configured and init-ed before start. The
	 * two scheduler kinds reuse the same names and are told apart only by their group.
	 */
	public boolean runJobScheduler() throws IBException {
		
		for (int i = 0; i < cfDbCount; i++) {
			JobScheduler newJobScheduler = new JobScheduler(tgJobScheduler, "TH" + i);
			newJobScheduler.setDbIdx(i);
			newJobScheduler.setAuUseRcs(useRcs);
			newJobScheduler.init();
			newJobScheduler.start();
			mapJobScheduler.put(i, newJobScheduler);
		}

		return true;
	}

	public void shutdownJobScheduler() {
		Iterator<Integer> it = mapJobScheduler.keySet().iterator();
		while (it.hasNext()) {
			int key = it.next();
			JobScheduler oldJobScheduler = mapJobScheduler.get(key);

			if (oldJobScheduler != null) {
				oldJobScheduler.interrupt();
				oldJobScheduler.shutdown();
				oldJobScheduler = null;
			}
      	}
	}

	public boolean runUserScheduler() throws IBException {
			
		for (int i = 0; i < cfDbCount; i++) {
			UserScheduler newUserScheduler = new UserScheduler(tgUserScheduler, "TH" + i);
			newUserScheduler.setDbIdx(i);
			// User schedulers also receive the total database count, while job schedulers only
			// receive the useRcs flag.
			newUserScheduler.setDbCount(cfDbCount);
			newUserScheduler.init();
			newUserScheduler.start();
			mapUserScheduler.put(i, newUserScheduler);
		}
	
		return true;
	}

	public void shutdownUserScheduler() {
		Iterator<Integer> it = mapUserScheduler.keySet().iterator();
		while (it.hasNext()) {
			int key = it.next();
			UserScheduler oldUserScheduler = mapUserScheduler.get(key);

			if (oldUserScheduler != null) {
				oldUserScheduler.interrupt();
					oldUserScheduler.shutdown();
					oldUserScheduler = null;
			}
	   }
	}

}
