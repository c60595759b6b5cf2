package com.obadaro.jinah.common.util;

import org.apache.commons.lang3.Validate;

/**
 * Stand-in for the argument and state checks of the jinah common library, handing on to
 * commons-lang3.
 */
public final class Preconditions {

	private Preconditions() {
	}

	/**
	 * @throws IllegalArgumentException when the expression is false
	 */
	public static void checkArgument(boolean expression, String message) {
		Validate.isTrue(expression, "%s", message);
	}

	/**
	 * @throws IllegalArgumentException when the value is null
	 */
	public static void checkArgumentNotNull(Object value, String message) {
		Validate.isTrue(value != null, "%s", message);
	}

	/**
	 * @throws IllegalStateException when the expression is false
	 */
	public static void checkState(boolean expression, String message) {
		Validate.validState(expression, "%s", message);
	}
}
