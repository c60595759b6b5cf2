/*
 * Serializable bean that pairs an application identifier with the document to print, with plain
 * getters and setters and no validation or defaults.
 */
package br.com.ixvarix.printerproxy.user.printing;

import java.io.Serializable;

public class PrintCmd implements Serializable {
	private static final long serialVersionUID = 1L;
	private String app;
	private PrintDoc document;
	
	public String getApp() {
		return app;
	}
	public void setApp(String app) {
		this.app = app;
	}
	public PrintDoc getDocument() {
		return document;
	}
	public void setDocument(PrintDoc document) {
		this.document = document;
	}
}
