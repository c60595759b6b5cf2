package com.obadaro.jinah.common.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the string helpers of the jinah common library, handing on to commons-lang3.
 */
public final class Strings {

	private Strings() {
	}

	public static boolean isBlank(String s) {
		return StringUtils.isBlank(s);
	}

	public static boolean isNotBlank(String s) {
		return StringUtils.isNotBlank(s);
	}

	public static boolean isEmpty(String s) {
		return StringUtils.isEmpty(s);
	}

	/**
	 * Returns the value, or the default when the value is blank.
	 */
	public static String ifBlank(String value, String defaultValue) {
		return StringUtils.defaultIfBlank(value, defaultValue);
	}

	/**
	 * Pads the value on the left with the char until it is size chars long.
	 */
	public static String leftPad(char pad, int size, String value) {
		return StringUtils.leftPad(value, size, pad);
	}
}
