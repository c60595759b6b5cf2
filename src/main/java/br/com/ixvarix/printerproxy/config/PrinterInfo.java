/*
 * Holds one printer's state as read from the operating system: name, driver model, description,
 * serial number, whether it accepts jobs and how many jobs wait in its queue. It is a Serializable
 * bean filled through setters. Fields left unset stay null, false and 0.
 */
package br.com.ixvarix.printerproxy.config;

import java.io.Serializable;

/**
 * A printer as the OS reports it.
 */
public class PrinterInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	/**
	 * Driver name, known on Windows only.
	 */
	private String model;

	private String info;

	private String serialNumber;

	private boolean acceptingJobs;

	/**
	 * The value is 0 both for an empty queue and when no count was ever set.
	 */
	private int jobsInQueue;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public boolean isAcceptingJobs() {
		return acceptingJobs;
	}

	public void setAcceptingJobs(boolean acceptingJobs) {
		this.acceptingJobs = acceptingJobs;
	}

	public int getJobsInQueue() {
		return jobsInQueue;
	}

	public void setJobsInQueue(int jobsInQueue) {
		this.jobsInQueue = jobsInQueue;
	}
}
