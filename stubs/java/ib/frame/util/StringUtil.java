/*
 * Replacement of the framework library ib.frame (not served by any registry),
 * written from the callers in this project: only the members they use.
 */
package ib.frame.util;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class StringUtil {

	/** null gives "", anything else is trimmed. */
	public static String nvl(String s) {
		return s == null ? "" : s.trim();
	}

	/** null gives "", anything else is returned as it is. */
	public static String nvlNoTrim(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Appends the NUL the PDU decoders cut at. null and "" stay as they are: the callers' required
	 * checks (length() < 1 after addNull) rely on it.
	 */
	public static String addNull(String s) {
		return s == null || s.isEmpty() ? s : s + "\0";
	}

	/** Length in bytes in the platform charset, as the callers' getBytes(). */
	public static int getByteLength(String s) {
		return s == null ? 0 : s.getBytes().length;
	}

	public static int getByteLength(String s, String charset) {
		return s == null ? 0 : s.getBytes(Charset.forName(charset)).length;
	}

	/** Splits at every occurrence of delim (taken literally); trim trims each part. Empty parts are kept. */
	public static String[] split(String s, String delim, boolean trim) {
		List<String> parts = new ArrayList<String>();
		int from = 0;
		int idx;
		while ((idx = s.indexOf(delim, from)) >= 0) {
			parts.add(s.substring(from, idx));
			from = idx + delim.length();
		}
		parts.add(s.substring(from));
		String[] out = parts.toArray(new String[0]);
		if (trim) {
			for (int i = 0; i < out.length; i++) {
				out[i] = out[i].trim();
			}
		}
		return out;
	}

	/**
	 * Fits s to exactly len characters with ch. pos is where the text sits: 0 keeps it at the start
	 * (ch appended on the right, a longer text is cut to its first len characters); any other value
	 * puts it at the end (ch prepended, a longer text keeps its last len characters).
	 * The callers use fillChar(key, 32, 0, '0') to make a 32-character AES key.
	 */
	public static String fillChar(String s, int len, int pos, char ch) {
		String str = s == null ? "" : s;
		if (str.length() >= len) {
			return pos == 0 ? str.substring(0, len) : str.substring(str.length() - len);
		}
		StringBuilder fill = new StringBuilder(len);
		for (int i = str.length(); i < len; i++) {
			fill.append(ch);
		}
		return pos == 0 ? str + fill : fill + str;
	}

	/** Text read as ISO-8859-1 re-read as KSC5601. */
	public static String ascToksc(String s) {
		if (s == null) {
			return null;
		}
		return new String(s.getBytes(Charset.forName("ISO-8859-1")), Charset.forName("KSC5601"));
	}

	/** Keeps only the digits of a phone number; null stays null. */
	public static String phoneFormat(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= '0' && c <= '9') {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
