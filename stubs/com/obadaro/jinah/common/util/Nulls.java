package com.obadaro.jinah.common.util;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Stand-in for the null helpers of the jinah common library, handing on to commons-lang3.
 */
public final class Nulls {

	private Nulls() {
	}

	/**
	 * Returns the value, or the default when the value is null.
	 */
	public static <T> T nvl(T value, T defaultValue) {
		return ObjectUtils.defaultIfNull(value, defaultValue);
	}
}
