/*
 * Serializable result of a print command: a success flag with an untyped reason and content. The
 * two-argument constructor sets the flag and the reason and leaves content null. The no-argument
 * one gives a result with success false and nothing else set.
 */
package br.com.ixvarix.printerproxy.user.printing;

import java.io.Serializable;

/**
 * Answer of the print API: success, with a content, or failure, with a reason.
 */
public class CmdResult implements Serializable {
	private static final long serialVersionUID = 1L;
	private boolean success;
	private Object reason;
	private Object content;

	public CmdResult() {}
	public CmdResult(boolean success, Object reason) {
		this.success = success;
		this.reason = reason;
	}

	public boolean isSuccess() {
		return success;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public Object getReason() {
		return reason;
	}
	public void setReason(Object reason) {
		this.reason = reason;
	}
	public Object getContent() {
		return content;
	}
	public void setContent(Object content) {
		this.content = content;
	}
}
