package br.com.ixvarix.printerproxy.config;

import java.io.Serializable;

/**
 * A supported printer model, as listed by the printers-models service.
 */
public class PrinterModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String make;

	private String model;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMake() {
		return make;
	}

	public void setMake(String make) {
		this.make = make;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	/**
	 * Make and model, for example "Zebra ZD-220".
	 */
	@Override
	public String toString() {
		// A null make or model shows as the text "null" in the result.
		return make + " " + model;
	}
}
