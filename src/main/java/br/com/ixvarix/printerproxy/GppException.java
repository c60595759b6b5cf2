/*
 * Application exception that, when built from a GppErrorCode, prefixes its message with the code,
 * stores a serializable snapshot of that code and registers the code and arguments through the
 * base class's addMessageKey. The other constructors only pass a message or cause through and
 * leave the error code null.
 */
package br.com.ixvarix.printerproxy;

import br.com.gradeti.fwk.exceptions.BaseException;

public class GppException extends BaseException {
	private static final long serialVersionUID = 1L;

	private GppErrorCode gppErrorCode;

	public GppException() {
		super();
	}

	public GppException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public GppException(final String message) {
		super(message);
	}

	public GppException(final Throwable cause) {
		super(cause);
	}

	public GppException(final GppErrorCode errorCode, final Throwable cause, final Object... msgArgs) {
		super(buildErrorMessage(errorCode, msgArgs), cause);
		// Copies the template and code into an inner clone, so the exception holds its own values
		// rather than the caller's object.
		gppErrorCode = new GppErrorCodeClone(errorCode);
		addMessageKey(gppErrorCode.code(), msgArgs);
	}

	public GppException(final GppErrorCode errorCode, final Object... msgArgs) {
		this(errorCode, null, msgArgs);
	}

	private static String buildErrorMessage(final GppErrorCode error, final Object... msgArgs) {
		// Message is "code: formatted text", built with the given code's own message(args).
		return error.code() + ": " + error.message(msgArgs);
	}

	public GppErrorCode getGppErrorCode() {
		return gppErrorCode;
	}

	private class GppErrorCodeClone implements GppErrorCode {
		private static final long serialVersionUID = 1L;

		private String messageTemplate;
		private String code;

		public GppErrorCodeClone(final GppErrorCode err) {
			messageTemplate = err.messageTemplate();
			code = err.code();
		}

		@Override
		public String messageTemplate() {
			return messageTemplate;
		}

		@Override
		public String message(final Object... args) {
			// Formats through ErrorCodeUtil, so {} placeholders in the copied template are filled
			// in order.
			return ErrorCodeUtil.message(this, args);
		}

		@Override
		public String code() {
			return code;
		}
	}
}
