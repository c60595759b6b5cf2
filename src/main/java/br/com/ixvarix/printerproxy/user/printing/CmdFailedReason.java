/*
 * Serializable bean describing why a print command failed: a code, a message meant for the user
 * and an optional one for the developer. The two-argument constructor leaves the developer message
 * null. The three-argument one delegates to it and then sets that message.
 */
package br.com.ixvarix.printerproxy.user.printing;

import java.io.Serializable;

/**
 * Why a command failed: an error code, a message for the user and one for the developer.
 */
public class CmdFailedReason implements Serializable {
	private static final long serialVersionUID = 1L;
	private String code;
	private String userMessage;
	private String developerMessage;

	public CmdFailedReason() {}
	public CmdFailedReason(String code, String userMessage) {
		this.code = code;
		this.userMessage = userMessage;
	}
	public CmdFailedReason(String code, String userMessage, String developerMessage) {
		this(code, userMessage);
		this.developerMessage = developerMessage;
	}

	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getUserMessage() {
		return userMessage;
	}
	public void setUserMessage(String userMessage) {
		this.userMessage = userMessage;
	}
	public String getDeveloperMessage() {
		return developerMessage;
	}
	public void setDeveloperMessage(String developerMessage) {
		this.developerMessage = developerMessage;
	}
}
