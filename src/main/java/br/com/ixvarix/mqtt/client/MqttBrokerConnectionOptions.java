package br.com.ixvarix.mqtt.client;

import java.net.URI;

/**
 * Where the MQTT broker is: the system property br.com.ixvarix.mqtt.BROKER, by default the broker
 * on this machine.
 */
public class MqttBrokerConnectionOptions {

	public static final String BROKER_PROPERTY = "br.com.ixvarix.mqtt.BROKER";

	/**
	 * Read once per instance; a malformed value makes URI.create throw IllegalArgumentException
	 * here.
	 */
	private final URI broker = URI.create(System.getProperty(BROKER_PROPERTY, "tcp://127.0.0.1:1883"));

	public URI getBroker() {
		return broker;
	}
}
