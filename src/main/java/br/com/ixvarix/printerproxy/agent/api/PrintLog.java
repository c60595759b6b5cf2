/*
 * Plain record of one printing event: installation and unit ids, OS user, timestamp text, gpp
 * value, printer details and print info. The no-argument constructor and setters let a serializer
 * build it empty and fill it, and the full constructor sets every field at once.
 */
package br.com.ixvarix.printerproxy.agent.api;

import br.com.ixvarix.printerproxy.config.PrinterDetail;

public class PrintLog {
	private String installId;
	private String unitId;
	private String osUser;
	/**
	 * Timestamp kept as text; its format is set by whoever builds the log.
	 */
	private String ts;
	private String gpp;
	private PrinterDetail printer;
	private PrintInfo print;

	public PrintLog() {
		// default
	}

	/**
	 * Arguments follow the field order; PrintingLogResourceApi.enqueue takes the same values in a
	 * different order and without print.
	 */
	public PrintLog(final String installId, final String unitId, final String osUser, final String ts, final String gpp, final PrinterDetail printer,
			final PrintInfo print) {
		super();
		this.installId = installId;
		this.unitId = unitId;
		this.osUser = osUser;
		this.ts = ts;
		this.gpp = gpp;
		this.printer = printer;
		this.print = print;
	}

	public String getInstallId() {
		return installId;
	}

	public void setInstallId(final String installId) {
		this.installId = installId;
	}

	public String getUnitId() {
		return unitId;
	}

	public void setUnitId(final String unidade) {
		unitId = unidade;
	}

	public String getOsUser() {
		return osUser;
	}

	public void setOsUser(final String osUser) {
		this.osUser = osUser;
	}

	public String getTs() {
		return ts;
	}

	public void setTs(final String ts) {
		this.ts = ts;
	}

	public String getGpp() {
		return gpp;
	}

	public void setGpp(final String gpp) {
		this.gpp = gpp;
	}

	public PrinterDetail getPrinter() {
		return printer;
	}

	public void setPrinter(final PrinterDetail printer) {
		this.printer = printer;
	}

	public PrintInfo getPrint() {
		return print;
	}

	public void setPrint(final PrintInfo print) {
		this.print = print;
	}

}
