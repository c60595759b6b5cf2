/*
 * Serializable pair linking a user id to a PrinterDetail; the no-argument constructor leaves both
 * null for setters to fill, and the two-argument one sets both at once.
 */
package br.com.ixvarix.printerproxy.config;

import java.io.Serializable;

public class UserPrinter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userId;

	private PrinterDetail printer;

	public UserPrinter() {
	}

	public UserPrinter(String userId, PrinterDetail printer) {
		this.userId = userId;
		this.printer = printer;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String user) {
		this.userId = user;
	}

	public PrinterDetail getPrinter() {
		return printer;
	}

	public void setPrinter(PrinterDetail printer) {
		this.printer = printer;
	}

}
