/*
 * Holds one Paho MQTT client for the whole process as an enum singleton: start creates and
 * connects it, then subscribe and unsubscribe use it. All three public methods synchronize on the
 * single instance, so a start that replaces the client cannot interleave with a subscription.
 * start must run first. Until it has connected, subscribe and unsubscribe throw a not-connected
 * MqttException through connected().
 */
package br.com.ixvarix.mqtt.client;

import java.util.UUID;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The one MQTT connection of the process, over Paho.
 */
public enum GtiMqttClient {
	instance;

	private static final Logger logger = LoggerFactory.getLogger(GtiMqttClient.class);

	private MqttClient client;

	/**
	 * Connects to the broker, reconnecting by itself later. A broker that cannot be reached is only
	 * logged: subscribing then fails.
	 */
	public synchronized void start(String clientIdPrefix, MqttBrokerConnectionOptions opts) {
		try {
			// The random UUID suffix gives each start a fresh client id, so two processes with the
			// same prefix do not share an id at the broker. Memory persistence keeps no in-flight
			// state across restarts.
			client = new MqttClient(opts.getBroker().toString(), clientIdPrefix + UUID.randomUUID(), new MemoryPersistence());
			MqttConnectOptions connectOptions = new MqttConnectOptions();
			connectOptions.setAutomaticReconnect(true);
			connectOptions.setCleanSession(true);
			client.connect(connectOptions);
			logger.info("Conectado ao broker MQTT {}", opts.getBroker());
		} catch (MqttException e) {
			logger.error("Não consegui conectar ao broker MQTT {}: {}", opts.getBroker(), e.getMessage());
		}
	}

	public synchronized void subscribe(String topic, IMqttMessageListener listener) throws MqttException {
		// QoS 1 delivers each message at least once, so the listener may see duplicates.
		connected().subscribe(topic, 1, listener);
	}

	public synchronized void unsubscribe(String topic) throws MqttException {
		connected().unsubscribe(topic);
	}

	private MqttClient connected() throws MqttException {
		// This also throws when start never ran (client is null) or when its connect failed
		// (client is set but not connected).
		if (client == null || !client.isConnected()) {
			throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
		}
		return client;
	}
}
