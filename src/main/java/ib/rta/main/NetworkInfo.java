package ib.rta.main;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 로컬 호스트의 네트워크 정보
 */
public class NetworkInfo {
	static final Logger logger = LoggerFactory.getLogger(NetworkInfo.class);

	/**
	 * MAC address of the interface holding the local host address, or else of the first interface
	 * that is up, not loopback and has one, written as "00-1A-2B-3C-4D-5E".
	 * 
	 * @return the MAC address, or null when none is found
	 */
	public static String getMacAddress() {
		byte[] mac = null;
		try {
			NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
			if (ni != null) {
				mac = ni.getHardwareAddress();
			}
			Iterator<NetworkInterface> it = NetworkInterface.networkInterfaces().iterator();
			while (mac == null && it.hasNext()) {
				ni = it.next();
				if (ni.isUp() && !ni.isLoopback()) {
					mac = ni.getHardwareAddress();
				}
			}
		} catch (IOException e) {
			logger.error("Fail get mac address : ", e);
		}
		if (mac == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mac.length; i++) {
			sb.append(i == 0 ? "" : "-").append(String.format("%02X", mac[i]));
		}
		return sb.toString();
	}
}
