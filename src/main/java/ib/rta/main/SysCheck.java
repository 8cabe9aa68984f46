/*
 * Command-line health check that prints OK or NOK for the database, for the authentication server
 * and for each RS address the authentication server returns. On systems other than Windows it then
 * counts the ps lines containing ib.rta.main.RTA to warn about duplicate agents. A first argument
 * of "verbose" turns on extra output in the checkers and the reachability messages.
 */
package ib.rta.main;

import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;
import ib.pdu.rta.IBPduRunInfoRes;
import ib.rta.constant.RtaConst;
import ib.rta.net.AuthChecker;
import ib.rta.net.RsAuthChecker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.sql.SQLException;
import java.util.Properties;

public class SysCheck {

	private IBConfiguration dbConf = null;
	private IBConfiguration rtaConf = null;

	public SysCheck() throws ConfigurationException {
		dbConf = IBConfiguration.getInstance("db.cf");
		rtaConf = IBConfiguration.getInstance("rta.cf");
	}

	public static void main(String[] args) throws NetException, IBException, IOException, SQLException {
		boolean verbose = false;
		DBCheck dbCheck = null;

		// Only an exact first argument "verbose" enables it; any other value is ignored.
		if (args.length > 0 && args[0].equals("verbose")) {
			verbose = true;
		}

		try {
			int dbIndex = 0;
			dbCheck = new DBCheck(dbIndex);
			dbCheck.setVerbose(verbose);
			dbCheck.connect();
			System.out.println("DB["+dbCheck.getUrl()+"] Check [OK]");
		} catch (Exception e) {
			// dbCheck is still null if its constructor threw, so an empty URL is printed.
			System.out.println("DB["+(dbCheck != null ? dbCheck.getUrl() : "")+"] Check [NOK]");
			e.printStackTrace();
		}  finally {
			if (dbCheck != null) {
				dbCheck.disconnect();
			}
		}

		AuthChecker authChecker = new AuthChecker(verbose);
		// A null result means authentication or run-info retrieval failed, and the RS checks are
		// then skipped.
		IBPduRunInfoRes pRunInfoRes = authChecker.authAndGetRunInfo();
		if(pRunInfoRes != null) {
			System.out.println("AUTH["+authChecker.getAuthHost()+"] Check [OK]");
		} else {
			System.out.println("AUTH["+authChecker.getAuthHost()+"] Check [NOK]");
		}

		if (pRunInfoRes != null) {
			for (String rsAddress : pRunInfoRes.getRsAddressList()) {
				// Only the host part before the first colon is used for the ping; the full address
				// still goes to the checker.
				String[] hostAndPort = rsAddress.split(":");
				String host = hostAndPort[0];
				// The 4000 ms reachability probe only affects verbose output; the RS check runs
				// either way.
				boolean reachable = InetAddress.getByName(host).isReachable(4000);

				if (reachable) {
					if (verbose) {
						System.out.println(host + " is reachable");
					}
				} else {
					if (verbose) {
						System.out.println(host +" is not reachable");
					}
				}

				RsAuthChecker rsAuthChecker = new RsAuthChecker(verbose);

				rsAuthChecker.init(rsAddress);
				// Exceptions from these calls are not caught here, so a failure ends main and
				// skips any remaining addresses and the process count.
				rsAuthChecker.getNetHandler().connect(RtaConst.SOCKET_READ_TIMEOUT);
				rsAuthChecker.requestPublicKey();
				rsAuthChecker.requestAuthority();

				if (rsAuthChecker.checkResult()) {
					System.out.println("RS["+rsAddress+"] Check [OK]");
				} else {
					System.out.println("RS["+rsAddress+"] Check [NOK]");
				}
			}
		}

		/*------------------------------------------------------------------------------
		* RTA 프로세스 중복 체크
		*------------------------------------------------------------------------------*/
		Properties properties = System.getProperties();

		String osInfo = properties.getProperty("os.name");
		// The process count runs only where os.name does not start with "Windows", because it
		// relies on ps.
		if (!osInfo.startsWith("Windows")) {
			String command = "ps -eaf";

			Process process = Runtime.getRuntime().exec(command);
			BufferedReader reader = null;
			InputStream is = null;
			String check = "ib.rta.main.RTA";
			int rtaCnt = 0;

			try {
				is = process.getInputStream();
				reader = new BufferedReader(new InputStreamReader(is));
				for(String line = null; (line = reader.readLine()) != null; ) {
					// Each ps line naming the RTA main class counts once, so a single running
					// agent gives 1 and higher values trigger the warning below.
					if (line.contains(check)) rtaCnt++;
				}
			} catch(IOException io) {
				// The read error is rethrown after the finally block closes the stream and reader.
				throw io;
			} finally {
				if (is != null) is.close();
				if (reader != null) reader.close();
			}

			System.out.println("RTA Running Count["+rtaCnt+"] : Warning!! If this value is over 1, RTA may be running duplicated..");
		}
	}
}
