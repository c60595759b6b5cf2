package com.zebra.sdk.comm;

/**
 * Stand-in for a connection through a Zebra printer driver: there is no Zebra device here, so it
 * never opens.
 */
public class DriverPrinterConnection implements Connection {

	private final String printerName;

	public DriverPrinterConnection(String printerName) {
		this.printerName = printerName;
	}

	@Override
	public void open() throws ConnectionException {
		// Always throws here; the Zebra SDK opens the connection through the driver.
		throw new ConnectionException("No Zebra device for printer " + printerName);
	}

	@Override
	public void close() throws ConnectionException {
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public byte[] sendAndWaitForValidResponse(byte[] data, int initialTimeout, int maxTimeout, ResponseValidator validator)
			throws ConnectionException {
		throw new ConnectionException("Not connected to " + printerName);
	}
}
