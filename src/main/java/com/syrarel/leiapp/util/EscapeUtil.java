/*
 * Decodes percent escapes in one left-to-right pass, checking the hex digits before each parse so
 * malformed escapes are copied through.
 */
package com.syrarel.leiapp.util;

public class EscapeUtil {

	/**
	 * Like JavaScript's unescape: %XX and %uXXXX become their characters; any other '%' stays.
	 */
	public static String unescape(String src) {
		StringBuilder sb = new StringBuilder(src.length());
		int i = 0;
		while (i < src.length()) {
			char c = src.charAt(i);
			if (c == '%') {
				// The six-character %u form is tried first; a 'u' can never pass the two-digit
				// check below, so %uZZ fails both tests and the '%' is copied.
				if (i + 6 <= src.length() && src.charAt(i + 1) == 'u' && isHex(src, i + 2, i + 6)) {
					sb.append((char) Integer.parseInt(src.substring(i + 2, i + 6), 16));
					i += 6;
					continue;
				}
				// Two hex digits, e.g. %41 gives A; a truncated %4 at the end fails the length
				// test and is copied as is.
				if (i + 3 <= src.length() && isHex(src, i + 1, i + 3)) {
					sb.append((char) Integer.parseInt(src.substring(i + 1, i + 3), 16));
					i += 3;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	private static boolean isHex(String s, int from, int to) {
		for (int i = from; i < to; i++) {
			if ("0123456789abcdefABCDEF".indexOf(s.charAt(i)) < 0) {
				return false;
			}
		}
		return true;
	}
}
