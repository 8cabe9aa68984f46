/*
 * Owns the facades for the RC@S, scheduler and HA-server threads and forwards each run, check and
 * shutdown request to the matching facade. Callers first pass the RC@S flag, session counts and
 * address list through the setters, then call init. init builds the queue factory and the facades
 * and copies those values into the RC@S facade. Every control method dereferences a facade field
 * that only init assigns, so init must run before any of them.
 */
package ib.rta.controller;

import ib.frame.collection.factory.RtaQueFactory;
import ib.frame.conf.ConfigurationException;
import ib.frame.exception.IBException;
import ib.rta.threadfacade.HAServerThreadFacade;
import ib.rta.threadfacade.SchedulerThreadFacade;
import ib.rta.threadfacade.ThreadFacade;

import java.util.ArrayList;

public class ThreadManager {
	//--------------------------------
	// Threads' member variables
	//--------------------------------
	private ArrayList<String> address = null;
	
	//--------------------------------
	// RC@S threads' member variables
	//--------------------------------
	private boolean useRcs;
	/**
	 * Built in init from the RC@S flag and null until then.
	 */
	private ThreadFacade rcsThreadFacade = null;
	/**
	 * This and the report session count are copied into the RC@S facade only inside init, so
	 * setting them after init leaves the facade unchanged.
	 */
	private short cntSessionRcs = 0;
	private short cntSessionReportRcs = 0;
	
	//--------------------------------
	// Scheduler threads' member variables
	//--------------------------------
	private SchedulerThreadFacade schedulerThreadFacade = null;
	
	//--------------------------------
	// HA-Server threads' member variables
	//--------------------------------
	private HAServerThreadFacade haServerThreadFacade = null;
	
	//--------------------------------
	// Constructors
	//--------------------------------
	public ThreadManager() throws ConfigurationException
	{
		super();
	}
	
	//--------------------------------
	// Setters And Initialization
	//--------------------------------
	public void setUseRcs(boolean useRcs)
	{
		this.useRcs = useRcs;
	}
	
	public void setCntSessionRcs (short cntSessionRcs)
	{
		this.cntSessionRcs = cntSessionRcs;
	}
	
	public void setCntSessionReportRcs (short cntSessionReportRcs)
	{
		this.cntSessionReportRcs = cntSessionReportRcs;
	}
	
	public void setAddress(ArrayList<String> address) {
		// Stores the caller's list reference as is; init later passes that same reference to the
		// RC@S facade.
		this.address = address;
	}
	
	public void init() throws IBException
	{
		// The factory instance is discarded; only its construction, done before any facade exists,
		// matters here.
		new RtaQueFactory();
		
		rcsThreadFacade = new ThreadFacade(useRcs);
		rcsThreadFacade.setCntSessionRcs(cntSessionRcs);
		rcsThreadFacade.setCntSessionReportRcs(cntSessionReportRcs);
		rcsThreadFacade.setAddress(address);
		
		// The scheduler facade receives the same RC@S flag, while the HA facade takes no settings.
		schedulerThreadFacade = new SchedulerThreadFacade(useRcs);
		haServerThreadFacade = new HAServerThreadFacade();
	}
	
	/**
	 * Order matters: RC@S worker threads are told to stop before their queue is closed, and the
	 * schedulers are stopped last. Calling this before init fails on the null facades.
	 */
	public void shutdown()
	{
		//--------------------------------
		// Shutdown RC@S threads
		//--------------------------------
		rcsThreadFacade.shutdownRCSDistributor();
		rcsThreadFacade.shutdownRCSSender();
		rcsThreadFacade.shutdownRCSRPTReceiver();
		rcsThreadFacade.shutdownRCSLogTransfer();
		rcsThreadFacade.shutdownRCSTranDeleter();
		
		rcsThreadFacade.closeRCSQueue();
		
		//--------------------------------
		// Shutdown Scheduler threads
		//--------------------------------
		schedulerThreadFacade.shutdownJobScheduler();
		schedulerThreadFacade.shutdownUserScheduler();
	}
	
	//--------------------------------
	// RC@S threads control
	//--------------------------------
	public boolean runRCSCollector() throws IBException
	{
		// Each run method returns the facade's boolean result unchanged and lets its IBException
		// propagate; each check method pairs with its run method one to one.
		return rcsThreadFacade.runRCSCollector();
	}
	
	public boolean checkRCSCollector() throws IBException
	{
		return rcsThreadFacade.checkRCSCollector();
	}
	
	public boolean runRCSDistributor() throws IBException
	{
		return rcsThreadFacade.runRCSDistributor();
	}
	
	public boolean checkRCSDistributor() throws IBException
	{
		return rcsThreadFacade.checkRCSDistributor();
	}
	
	public boolean runRCSSender() throws IBException
	{
		return rcsThreadFacade.runRCSSender();
	}
	
	public boolean checkRCSSender() throws IBException
	{
		return rcsThreadFacade.checkRCSSender();
	}
	
	public boolean runRCSRPTReceiver() throws IBException
	{
		return rcsThreadFacade.runRCSRPTReceiver();
	}
	
	public boolean checkRCSRPTReceiver() throws IBException
	{
		return rcsThreadFacade.checkRCSRPTReceiver();
	}
	
	public boolean runRCSLogTransfer() throws IBException
	{
		return rcsThreadFacade.runRCSLogTransfer();
	}
	
	public boolean checkRCSLogTransfer() throws IBException
	{
		return rcsThreadFacade.checkRCSLogTransfer();
	}
	
	public boolean runRCSTranDeleter() throws IBException
	{
		return rcsThreadFacade.runRCSTranDeleter();
	}

	public boolean checkRCSTranDeleter() throws IBException
	{
		return rcsThreadFacade.checkRCSTranDeleter();
	}
	
	//--------------------------------
	// Scheduler threads control
	//--------------------------------
	public boolean runJobScheduler() throws IBException
	{
		// Scheduler threads have run methods only, with no check counterpart here.
		return schedulerThreadFacade.runJobScheduler();
	}
		
	public boolean runUserScheduler() throws IBException
	{
		return schedulerThreadFacade.runUserScheduler();
	}
	
	//--------------------------------
	// HA-Server threads control
	//--------------------------------
	public boolean runHAServer() throws IBException {
		return haServerThreadFacade.runHAServer();
	}
	
	public boolean checkHAServer() throws IBException
	{
		return haServerThreadFacade.checkHAServer();
	}
	
	public void shutdownJobScheduler() {
		// Stops only the job scheduler, leaving the user scheduler and RC@S threads running,
		// unlike shutdown.
		schedulerThreadFacade.shutdownJobScheduler();
	}
}
