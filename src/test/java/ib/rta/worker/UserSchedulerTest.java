/*
 * Checks that the user scheduler, enabled through the callback manager with SampleUSCCallback as
 * its class, runs that callback when runtime.userscheduler.start is the current minute. It then
 * checks that shutdown ends the timer threads the scheduler started. The run is detected through a
 * ListAppender on the callback's logger. The shared configuration, callback manager and logger are
 * put back in finally, so later tests see them unchanged.
 */
package ib.rta.worker;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import ib.frame.conf.IBConfiguration;
import ib.rta.callback.IBCallbackManager;
import ib.rta.callback.SampleUSCCallback;
import ib.rta.controller.ThreadManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * callback.use.userscheduler=1 with the default class name: the user scheduler loads SampleUSCCallback by name
 * and runs it at runtime.userscheduler.start.
 */
class UserSchedulerTest {

	@Test
	void runsDefaultCallbackAtStartTime() throws Exception {
		// getInstance caches one IBConfiguration per file name and getProperties returns its live
		// Properties, so the setProperty below changes what the scheduler reads.
		Properties conf = IBConfiguration.getInstance("rta.cf").getProperties();
		String savedStart = conf.getProperty("runtime.userscheduler.start");
		IBCallbackManager callbackManager = IBCallbackManager.getInstance();
		Logger cbLogger = (Logger) LoggerFactory.getLogger(SampleUSCCallback.class);
		Level savedLevel = cbLogger.getLevel();
		ListAppender<ILoggingEvent> events = new ListAppender<ILoggingEvent>();
		events.start();
		cbLogger.addAppender(events);
		cbLogger.setLevel(Level.INFO);
		try {
			// as RtaController.readRTACF sets it when only callback.use.userscheduler=1 is given
			callbackManager.setUseUscCallback(true);
			callbackManager.setUscCallbackClass("ib.rta.callback.SampleUSCCallback");
			// The start is the current minute in HH:mm form, for example "14:07".
			conf.setProperty("runtime.userscheduler.start", new SimpleDateFormat("HH:mm").format(new Date()));

			// Snapshot of the threads alive before the scheduler starts, so that only Timer
			// threads created by this test are checked below.
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			ThreadManager threadManager = new ThreadManager();
			threadManager.init();
			threadManager.runUserScheduler();

			// Polls every 50 ms for at most 5000 ms.
			long end = System.currentTimeMillis() + 5000;
			// one scheduler per database runs at once: wait for the one of index 0
			while (!ranDbIndex0(events) && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			assertTrue(ranDbIndex0(events));

			// shutdown ends the scheduler's timer thread
			List<Thread> timers = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-") && !before.contains(t)).toList();
			assertFalse(timers.isEmpty());
			threadManager.shutdown();
			for (Thread t : timers) {
				// The join is bounded so a timer that keeps running fails the assertion instead of
				// hanging the test.
				t.join(5000);
				assertFalse(t.isAlive(), t.getName());
			}
		} finally {
			cbLogger.detachAppender(events);
			cbLogger.setLevel(savedLevel);
			callbackManager.setUseUscCallback(false);
			// Removing the key when it was absent keeps the shared properties exactly as found.
			if (savedStart == null) {
				conf.remove("runtime.userscheduler.start");
			} else {
				conf.setProperty("runtime.userscheduler.start", savedStart);
			}
		}
	}

	private static boolean ranDbIndex0(ListAppender<ILoggingEvent> events) {
		// The list is copied before streaming because the scheduler thread may append log events
		// to it at the same time.
		return List.copyOf(events.list).stream().anyMatch(e -> e.getFormattedMessage().startsWith("user scheduler callback run [0], ["));
	}
}
