package com.zebra.sdk.comm;

/**
 * Stand-in for the Zebra SDK printer connection (no Zebra device is reachable here).
 */
public interface Connection {

	void open() throws ConnectionException;

	void close() throws ConnectionException;

	boolean isConnected();

	byte[] sendAndWaitForValidResponse(byte[] data, int initialTimeout, int maxTimeout, ResponseValidator validator)
			throws ConnectionException;
}
