/*
 * Marks a GppException as raised by the user-side agent; each constructor passes its arguments
 * unchanged to the matching GppException constructor, so VertxExceptions.handle treats it like any
 * GppException.
 */
package br.com.ixvarix.printerproxy.user;

import br.com.ixvarix.printerproxy.GppErrorCode;
import br.com.ixvarix.printerproxy.GppException;

public class GppUserException extends GppException {

	private static final long serialVersionUID = 1L;

	public GppUserException() {
		super();
	}

	public GppUserException(GppErrorCode errorCode, Object... msgArgs) {
		super(errorCode, msgArgs);
	}

	public GppUserException(GppErrorCode errorCode, Throwable cause, Object... msgArgs) {
		super(errorCode, cause, msgArgs);
	}

	public GppUserException(String message, Throwable cause) {
		super(message, cause);
	}

	public GppUserException(String message) {
		super(message);
	}

	public GppUserException(Throwable cause) {
		super(cause);
	}

}
