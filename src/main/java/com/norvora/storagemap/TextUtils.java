/*
 * String helpers for middle abbreviation and case-insensitive containment checks.
 */
package com.norvora.storagemap;

public class TextUtils {
	public static String ELLIPSIS = "&#8230;";
	
	public static String abbreviateMiddle(String text, int maxLength) {
		text = text.replace("...", "");	// In case input already uses ellipsis
		// Drops the maxLength characters centred on the midpoint, e.g. length 10 and maxLength 4
		// keep indices 0-2 and 7-9 around "...".
		int removeStartIndex = (text.length() / 2) - (maxLength / 2);
		int removeEndLength = maxLength - (maxLength / 2);
		return text.substring(0, removeStartIndex) + "..." + text.substring((text.length() / 2) + removeEndLength, text.length());
	}

	public static boolean containsIgnoreCase(String text, String subtext) {
		return text.toUpperCase().contains(subtext.toUpperCase());
	}
}
