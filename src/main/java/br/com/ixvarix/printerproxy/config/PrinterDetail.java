package br.com.ixvarix.printerproxy.config;

import java.io.Serializable;

/**
 * The printer chosen for printing: its OS name, the model picked from the model list, its serial
 * and free text about it.
 */
public class PrinterDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * All fields stay null until set.
	 */
	private String name;

	/**
	 * A model picked from the list, unlike PrinterInfo.model, which holds the driver name as text.
	 */
	private PrinterModel model;

	private String serial;

	private String info;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public PrinterModel getModel() {
		return model;
	}

	public void setModel(PrinterModel model) {
		this.model = model;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}
}
