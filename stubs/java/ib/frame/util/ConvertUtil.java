/*
 * Replacement of the framework library ib.frame (not served by any registry),
 * written from the callers in this project: only the members they use.
 */
package ib.frame.util;

public class ConvertUtil {

	/** "1", "true" and "y" (any case, surrounding blanks ignored) are true; anything else, and null, is false. */
	public static boolean toBoolean(String s) {
		if (s == null) {
			return false;
		}
		String v = s.trim();
		return v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("y");
	}
}
