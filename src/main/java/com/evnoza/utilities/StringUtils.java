package com.evnoza.utilities;

/**
 * Utilities involving strings
 *
 */
public final class StringUtils {

	// Prevent instantiation
	private StringUtils() {
	}

	/**
	 * Returns whether a string is null or has no characters
	 * 
	 * @param str String to check
	 * @return True if str is null or ""
	 */
	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
