/*
 * Serializable result for a print command that succeeded, recording which application sent it,
 * which printer took it and the job title. Values come from the three-argument constructor or the
 * setters, and the no-argument constructor leaves all three null.
 */
package br.com.ixvarix.printerproxy.user.printing;

import java.io.Serializable;

public class PrintCmdSuccess implements Serializable {
	private static final long serialVersionUID = 1L;
	private String app;
	private String printer;
	private String title;

	public PrintCmdSuccess() {}
	public PrintCmdSuccess(String app, String printer, String title) {
		this.app = app;
		this.printer = printer;
		this.title = title;
	}

	public String getApp() {
		return app;
	}
	public void setApp(String app) {
		this.app = app;
	}
	public String getPrinter() {
		return printer;
	}
	public void setPrinter(String printer) {
		this.printer = printer;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
}
