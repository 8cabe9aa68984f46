/*
 * Replacement of the framework library ib.frame (not served by any registry),
 * written from the callers in this project: only the members they use.
 */
package ib.frame.daemon;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ib.frame.exception.SysException;

/**
 * Starts a daemon in this JVM and stops it from another one (./rta -stop) through a pid file.
 * startDaemon() writes ./rta.pid with this JVM's pid, registers a shutdown hook that runs the
 * daemon's shutdown() and removes the pid file, then calls start().
 * shutdownDaemon() reads ./rta.pid and sends that process a TERM signal, so its hook runs.
 */
public class IBDaemonManager {
	static final String PID_FILE = "./rta.pid";

	private final Class<?> daemonClass;
	private IBDaemon daemon = null;

	private IBDaemonManager(Class<?> daemonClass) {
		this.daemonClass = daemonClass;
	}

	public static IBDaemonManager getInstance(Class<?> daemonClass) throws SysException {
		if (daemonClass == null || !IBDaemon.class.isAssignableFrom(daemonClass)) {
			throw new SysException("not an IBDaemon class: " + daemonClass);
		}
		return new IBDaemonManager(daemonClass);
	}

	public void startDaemon() throws SysException {
		try {
			daemon = (IBDaemon) daemonClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			throw new SysException("daemon create fail: " + daemonClass.getName(), cause);
		}

		final File pidFile = new File(PID_FILE);
		try {
			Files.write(pidFile.toPath(), String.valueOf(ProcessHandle.current().pid()).getBytes(StandardCharsets.US_ASCII));
		} catch (IOException e) {
			throw new SysException("pid file write fail: " + pidFile.getPath(), e);
		}

		final IBDaemon d = daemon;
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				d.shutdown();
			} finally {
				pidFile.delete();
			}
		}, "daemon-shutdown"));

		try {
			daemon.start();
		} catch (Exception e) {
			throw new SysException("daemon start fail: " + e.getMessage(), e);
		}
	}

	/** Sends TERM to the process named in the pid file and waits up to a minute for it to end. */
	public void shutdownDaemon() throws SysException {
		File pidFile = new File(PID_FILE);
		long pid;
		try {
			pid = Long.parseLong(new String(Files.readAllBytes(pidFile.toPath()), StandardCharsets.US_ASCII).trim());
		} catch (IOException | NumberFormatException e) {
			throw new SysException("no running daemon: cannot read pid file " + pidFile.getPath(), e);
		}
		Optional<ProcessHandle> ph = ProcessHandle.of(pid);
		if (!ph.isPresent() || !ph.get().isAlive()) {
			throw new SysException("no running daemon: no process " + pid + " (pid file " + pidFile.getPath() + ")");
		}
		if (!ph.get().destroy()) {
			throw new SysException("cannot signal process " + pid);
		}
		try {
			ph.get().onExit().get(60, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			throw new SysException("process " + pid + " is still running 60s after the stop signal", e);
		} catch (Exception e) {
			throw new SysException("waiting for process " + pid + " failed", e);
		}
	}
}
