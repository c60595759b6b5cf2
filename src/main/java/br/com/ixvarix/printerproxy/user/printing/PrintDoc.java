package br.com.ixvarix.printerproxy.user.printing;

import java.io.Serializable;

/**
 * The document of a print command: a title, used as job name, and the raw content sent to the
 * printer.
 */
public class PrintDoc implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Both fields are null until set; content is text, not bytes.
	 */
	private String title;
	private String content;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
}
