/*
 * Replacement of the framework library ib.frame (not served by any registry),
 * written from the callers in this project: only the members they use.
 */
package ib.frame.file;

import java.io.File;

public class FileUtil {

	/** Creates the directory and any missing parents (nothing happens when it exists). */
	public static void makeDir(String dir) {
		new File(dir).mkdirs();
	}
}
