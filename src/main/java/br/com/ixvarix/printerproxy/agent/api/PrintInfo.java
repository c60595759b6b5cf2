/*
 * Carries one print record between processes as a Serializable bean: the job name, the printed
 * data, the requesting application and the print API version it used. It can be filled field by
 * field through the no-argument constructor and the setters, or all at once through the
 * four-argument constructor.
 */
package br.com.ixvarix.printerproxy.agent.api;

import java.io.Serializable;

/**
 * What was printed: job name, data, the application that asked and the print API version it used.
 */
public class PrintInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String jobName;
	private String data;
	private String app;
	private String apiVer;

	public PrintInfo() {
		// default
	}

	public PrintInfo(final String jobName, final String data, final String app, final String apiVer) {
		this.jobName = jobName;
		this.data = data;
		this.app = app;
		this.apiVer = apiVer;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(final String jobName) {
		this.jobName = jobName;
	}

	public String getData() {
		return data;
	}

	public void setData(final String data) {
		this.data = data;
	}

	public String getApp() {
		return app;
	}

	public void setApp(final String app) {
		this.app = app;
	}

	public String getApiVer() {
		return apiVer;
	}

	public void setApiVer(final String apiVer) {
		this.apiVer = apiVer;
	}
}
