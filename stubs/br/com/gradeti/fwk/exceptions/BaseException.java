package br.com.gradeti.fwk.exceptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's base exception: unchecked, serializable, and carrying the message
 * keys added to it.
 */
public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until the first key is added.
	 */
	private List<MessageKey> messageKeyList;

	public BaseException() {
		super();
	}

	public BaseException(String message, Throwable cause) {
		super(message, cause);
	}

	public BaseException(String message) {
		super(message);
	}

	public BaseException(Throwable cause) {
		super(cause);
	}

	public void addMessageKey(String key, Object... args) {
		if (messageKeyList == null) {
			messageKeyList = new ArrayList<>();
		}
		messageKeyList.add(new MessageKey(key, args));
	}

	public List<MessageKey> getMessageKeyList() {
		return messageKeyList;
	}
}
