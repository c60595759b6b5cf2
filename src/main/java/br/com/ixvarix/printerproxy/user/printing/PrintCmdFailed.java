/*
 * Failure payload for a print command that adds the target printer and the job title to
 * CmdFailedReason; the no-argument constructor leaves both null.
 */
package br.com.ixvarix.printerproxy.user.printing;

public class PrintCmdFailed extends CmdFailedReason {

	private static final long serialVersionUID = 1L;
	private String printer;
	private String title;
	
	public PrintCmdFailed() {}
	public PrintCmdFailed(String printer, String title) {
		this.printer = printer;
		this.title = title;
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
