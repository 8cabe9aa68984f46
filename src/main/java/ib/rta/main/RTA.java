/*
 * Command-line entry for the agent daemon: it insists that ./conf holds logback.xml, applies that
 * file, and then acts on the first argument: -stop shuts the daemon down, -version prints build
 * text, and anything else starts StartupDaemon through IBDaemonManager. Only the first argument is
 * examined.
 */
package ib.rta.main;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import ib.frame.crypto.ProviderUtil;
import ib.frame.daemon.IBDaemonManager;
import ib.frame.exception.SysException;
import ib.rta.daemon.StartupDaemon;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RTA {
	static final Logger logger = LoggerFactory.getLogger(RTA.class);

	/**
	 * Public static flag set to true when startup fails, just before the process exits.
	 */
	public static boolean isShutdown = false;
	public static boolean doWork = false;

	private IBDaemonManager daemonManager = null;

	public RTA() {
	}

	public void startupDaemon() {
		logger.debug("RTA daemon started.");

		try {
			ProviderUtil.addProvider();
			// shutdownDaemon looks the manager up with the same daemon class.
			daemonManager = IBDaemonManager.getInstance(StartupDaemon.class);
			daemonManager.startDaemon();
		} catch (Exception e) {
			logger.error("Exception occurred when RTA starting...", e);
			isShutdown = true;
			// An exit status of -1 is reported as 255 on Unix-like systems.
			System.exit(-1);
		}
	}

	public void shutdownDaemon() {
		try {
			daemonManager = IBDaemonManager.getInstance(StartupDaemon.class);
			daemonManager.shutdownDaemon();
		} catch (SysException e) {
			logger.error("SysException occurred when RTA shutdown calling...", e);
		} catch (Exception e) {
			logger.error("Exception occurred when RTA shutdown calling...", e);
		}
	}

	public void version() {
		System.out.println("  RTA Version 1.0.4 (built Thu. JUL 20 10:00:00 KST 2023) ");
		System.out.println("  Copyright(c) 2023 Example Systems Ltd.  All rights reserved. ");
	}

	public static void main(String args[]) {
		RTA rta = new RTA();

		// Check existence of logback.xml in ./conf.
		boolean isPropertiesFile = false;
		File dir = new File("./conf");
		// listFiles returns null when ./conf is missing or is not a directory, and that case
		// counts as no logback.xml.
		File[] files = dir.listFiles();
		// matches() requires the whole file name to match, and the unescaped dot matches any
		// single character.
		Pattern pattern = Pattern.compile("logback.xml");

		if (files != null) {
			for (File file : files) {
				Matcher matcher = pattern.matcher(file.getName());
				if (matcher.matches()) {
					isPropertiesFile = true;
				}
			}
		}

		// Configure logback from conf/logback.xml
		if (isPropertiesFile) {
			LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
			try {
				JoranConfigurator configurator = new JoranConfigurator();
				configurator.setContext(context);
				context.reset();
				configurator.doConfigure("conf/logback.xml");
			} catch (JoranException je) {
				je.printStackTrace();
			}
		} else {
			System.out.println("logback.xml is not exist ... retry.");
			// Exits with status 1 before any daemon action when the file is absent.
			System.exit(1);
		}

		// Stopping goes through the daemon manager instead of starting a new daemon.
		if (args.length > 0 && args[0].equals("-stop")) {
			rta.shutdownDaemon();
		} else if (args.length > 0 && args[0].equals("-version")) {
			rta.version();
		} else {
			ProviderUtil.addProvider();
			rta.startupDaemon();
		}
	}
}
