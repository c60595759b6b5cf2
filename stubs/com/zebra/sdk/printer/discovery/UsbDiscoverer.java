package com.zebra.sdk.printer.discovery;

/**
 * Stand-in for the Zebra SDK discovery: no Zebra device is attached here, so it finds none.
 */
public final class UsbDiscoverer {

	private UsbDiscoverer() {
	}

	public static DiscoveredPrinterDriver[] getZebraDriverPrinters() {
		// Always empty here; the Zebra SDK lists the installed Zebra driver printers.
		return new DiscoveredPrinterDriver[0];
	}

	public static DiscoveredUsbPrinter[] getZebraUsbPrinters() {
		return new DiscoveredUsbPrinter[0];
	}
}
