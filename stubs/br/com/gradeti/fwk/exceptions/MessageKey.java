package br.com.gradeti.fwk.exceptions;

import java.io.Serializable;

/**
 * Stand-in for the framework's message key: a key and the arguments of its message.
 */
public class MessageKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String key;
	private final Object[] args;

	public MessageKey(String key, Object... args) {
		this.key = key;
		this.args = args;
	}

	public String getKey() {
		return key;
	}

	public Object[] getArgs() {
		return args;
	}
}
