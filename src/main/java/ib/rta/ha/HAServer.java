package ib.rta.ha;

import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;
import ib.rta.constant.RtaConst;
import ib.rta.main.RTA;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @class public class HAServer
 * @brief active-standby HA 서버 클래스
 * 두 RTA(primary, standby)가 TCP로 서로를 감시한다. 각 RTA는 ha.address(host:port)에서 접속해 온 상대에게
 * 자기 ha.status를 한 줄로 답하고, retry.interval마다 ha.peer.address의 상대에게 묻는다.
 * standby는 primary가 RtaConst.HASERVER_WAIT_INTERVAL 동안 답하지 않으면 RTA.doWork를 true로 바꿔 일을 넘겨받고,
 * primary가 다시 답하면 false로 되돌린다. primary의 RTA.doWork는 RtaController.readRTACF가 정한 그대로 둔다.
 */
public class HAServer {
	static final Logger logger = LoggerFactory.getLogger(HAServer.class);

	private String cfHAStatus = null;	// primary 또는 standby
	private boolean isStandby = false;
	private String cfAddress = null;	// 자기 응답 주소 host:port
	private String cfPeerAddress = null;	// 상대 RTA 주소 host:port
	private int cfCheckInterval = 0;	// 상대 확인 간격(밀리초)

	private long lastPrimaryAnswer = 0;	// primary가 마지막으로 답한 시각
	private Thread listener = null;
	private Thread watcher = null;

	public HAServer() throws ConfigurationException {
		IBConfiguration rtaConf = IBConfiguration.getInstance("rta.cf");
		cfHAStatus = StringUtil.nvl(rtaConf.get("ha.status", "primary").trim());
		isStandby = !cfHAStatus.equalsIgnoreCase("primary");
		// 한 장비에서 두 RTA를 띄울 수 있도록 기본 주소는 상태에 따라 서로 엇갈린다.
		cfAddress = rtaConf.get("ha.address", isStandby ? "127.0.0.1:9302" : "127.0.0.1:9301").trim();
		cfPeerAddress = rtaConf.get("ha.peer.address", isStandby ? "127.0.0.1:9301" : "127.0.0.1:9302").trim();
		cfCheckInterval = rtaConf.getInt("retry.interval", 10) * 1000;
	}

	/**
	 * @brief 응답 쓰레드와 감시 쓰레드를 시작한다.
	 */
	public void startHAWorker() {
		lastPrimaryAnswer = System.currentTimeMillis();
		listener = new HAListener();
		listener.start();
		watcher = new HAWatcher();
		watcher.start();
		logger.info("HA server started, status[{}], address[{}], peer[{}]", cfHAStatus, cfAddress, cfPeerAddress);
	}

	/**
	 * @brief 죽은 쓰레드를 다시 만든다.
	 */
	public boolean checkHAWorker() {
		if (!listener.isAlive()) {
			logger.error("HA listener is not alived, now recreate");
			listener = new HAListener();
			listener.start();
		}
		if (!watcher.isAlive()) {
			logger.error("HA watcher is not alived, now recreate");
			watcher = new HAWatcher();
			watcher.start();
		}
		return true;
	}

	private static InetSocketAddress toSocketAddress(String ipPort) {
		String[] div = StringUtil.split(ipPort, ":", true);
		return new InetSocketAddress(div[0], Integer.parseInt(div[1]));
	}

	/**
	 * 상대에게 상태를 묻는다. 답이 없으면 null.
	 */
	private String askPeer() {
		try (Socket socket = new Socket()) {
			socket.connect(toSocketAddress(cfPeerAddress), cfCheckInterval);
			socket.setSoTimeout(cfCheckInterval);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
			return in.readLine();
		} catch (IOException e) {
			logger.debug("HA peer[{}] does not answer, {}", cfPeerAddress, e.toString());
			return null;
		}
	}

	/**
	 * 접속해 온 상대에게 자기 상태를 답한다.
	 */
	private class HAListener extends Thread {
		HAListener() {
			super("HAServer-Listener");
		}

		@Override
		public void run() {
			try (ServerSocket server = new ServerSocket()) {
				server.setReuseAddress(true);
				server.bind(toSocketAddress(cfAddress));
				// 종료 여부를 보기 위해 accept를 주기적으로 깨운다.
				server.setSoTimeout(cfCheckInterval);
				while (!RTA.isShutdown) {
					try (Socket socket = server.accept()) {
						socket.getOutputStream().write((cfHAStatus + "\n").getBytes(StandardCharsets.US_ASCII));
					} catch (SocketTimeoutException e) {
					} catch (IOException e) {
						logger.warn("HA answer fail, {}", e.toString());
					}
				}
			} catch (Exception e) {
				logger.error("HA listener[{}] stopped", cfAddress, e);
			}
		}
	}

	/**
	 * retry.interval마다 상대에게 묻고, standby이면 RTA.doWork를 정한다.
	 */
	private class HAWatcher extends Thread {
		HAWatcher() {
			super("HAServer-Watcher");
		}

		@Override
		public void run() {
			boolean peerAnswered = true;
			while (!RTA.isShutdown) {
				String peerStatus = askPeer();
				if (peerAnswered != (peerStatus != null)) {
					peerAnswered = (peerStatus != null);
					logger.info("HA peer[{}] {}", cfPeerAddress, peerAnswered ? "answers, status[" + peerStatus + "]" : "does not answer");
				}

				if (isStandby) {
					long now = System.currentTimeMillis();
					if ("primary".equalsIgnoreCase(peerStatus)) {
						lastPrimaryAnswer = now;
						if (RTA.doWork) {
							RTA.doWork = false;
							logger.info("HA primary answers again, standby stops working.");
						}
					} else if (!RTA.doWork && now - lastPrimaryAnswer >= RtaConst.HASERVER_WAIT_INTERVAL) {
						RTA.doWork = true;
						logger.info("HA primary has not answered for {} ms, standby takes over.", now - lastPrimaryAnswer);
					}
				}
				ThreadUtil.sleep(cfCheckInterval);
			}
		}
	}
}
