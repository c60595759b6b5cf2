package br.com.ixvarix.printerproxy.agent;

import br.com.ixvarix.printerproxy.GppErrorCode;
import br.com.ixvarix.printerproxy.GppException;

/**
 * Exception type for agent-side failures. It adds no state and passes every constructor straight
 * to GppException.
 */
public class GppAgentException extends GppException {

	/**
	 * Fixed so both ends of a serialized exchange agree on the class.
	 */
	private static final long serialVersionUID = 1L;

	public GppAgentException() {
		super();
	}

	/**
	 * msgArgs fill the "{}" placeholders in the error code's message template.
	 */
	public GppAgentException(GppErrorCode errorCode, Object... msgArgs) {
		super(errorCode, msgArgs);
	}

	/**
	 * A Throwable right after the code lands here as cause, not as a message argument, because
	 * this overload is more specific.
	 */
	public GppAgentException(GppErrorCode errorCode, Throwable cause, Object... msgArgs) {
		super(errorCode, cause, msgArgs);
	}

	public GppAgentException(String message, Throwable cause) {
		super(message, cause);
	}

	public GppAgentException(String message) {
		super(message);
	}

	public GppAgentException(Throwable cause) {
		super(cause);
	}

}
