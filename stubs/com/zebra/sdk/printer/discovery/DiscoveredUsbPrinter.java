package com.zebra.sdk.printer.discovery;

import java.util.Map;

/**
 * Stand-in for a Zebra printer found on USB.
 */
public class DiscoveredUsbPrinter {

	private final Map<String, String> discoveryDataMap;

	public DiscoveredUsbPrinter(Map<String, String> discoveryDataMap) {
		this.discoveryDataMap = discoveryDataMap;
	}

	public Map<String, String> getDiscoveryDataMap() {
		return discoveryDataMap;
	}
}
