package com.zebra.sdk.printer.discovery;

/**
 * Stand-in for a Zebra printer found through its driver.
 */
public class DiscoveredPrinterDriver {

	public final String printerName;

	public DiscoveredPrinterDriver(String printerName) {
		this.printerName = printerName;
	}
}
