/*
 * Unchecked error for smart client failures, created without suppression or a stack trace.
 */
package br.com.ixvarix.smart;

public class GtiSmartException extends Error {
	private static final long serialVersionUID = 1L;

	public GtiSmartException(char[] msg) {
		this(new String(msg));
	}

	public GtiSmartException(String msg) {
		super(msg, null, false, false);
	}

}
