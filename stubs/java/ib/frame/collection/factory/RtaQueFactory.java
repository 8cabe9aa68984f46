/*
 * Replacement of the framework library ib.frame (not served by any registry),
 * written from the callers in this project: only the members they use.
 */
package ib.frame.collection.factory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.IBQue;
import ib.frame.exception.SysException;

/**
 * One file queue per kind and DB index, opened on first use in the queue folder: "que" under the
 * working directory, or the folder named by the system property "rta.que.dir".
 *
 * <pre>
 * slow (normal) send queue : send_rcs&lt;i&gt;.que
 * fast send queue          : send_rcs_fast&lt;i&gt;.que
 * real-time send queue     : send_rcs_real&lt;i&gt;.que
 * report queue             : recv_rcs_rslt&lt;i&gt;.que
 * </pre>
 */
public class RtaQueFactory {

	private static final Map<String, IBFlexNIOQue> QUES = new HashMap<String, IBFlexNIOQue>();

	/**
	 * Prepares the queue folder.
	 */
	public RtaQueFactory() {
		queDir().mkdirs();
	}

	public static IBQue getRcsSlowQueInstance(int index) throws SysException {
		return getInstance("send_rcs" + index);
	}

	public static IBQue getRcsFastQueInstance(int index) throws SysException {
		return getInstance("send_rcs_fast" + index);
	}

	public static IBQue getRcsRealQueInstance(int index) throws SysException {
		return getInstance("send_rcs_real" + index);
	}

	public static IBQue getRcsRptQueInstance(int index) throws SysException {
		return getInstance("recv_rcs_rslt" + index);
	}

	private static File queDir() {
		return new File(System.getProperty("rta.que.dir", "que"));
	}

	private static synchronized IBQue getInstance(String name) throws SysException {
		File dir = queDir();
		String path = new File(dir, name + ".que").getPath();
		IBFlexNIOQue que = QUES.get(path);
		if (que == null || que.isClosed()) {
			dir.mkdirs();
			que = new IBFlexNIOQue(path);
			QUES.put(path, que);
		}
		return que;
	}
}
