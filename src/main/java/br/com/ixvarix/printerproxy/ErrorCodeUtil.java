/*
 * Formats an error code's message template with SLF4J's MessageFormatter, filling each {}
 * placeholder from the arguments in order.
 */
package br.com.ixvarix.printerproxy;

import org.slf4j.helpers.MessageFormatter;

public final class ErrorCodeUtil {
	private ErrorCodeUtil() {
	}

	public static String message(final GppErrorCode error, final Object... args) {
		return MessageFormatter.arrayFormat(error.messageTemplate(), args).getMessage();
	}

}
