/*
 * Serializable bean with the remote endpoints for this installation: an update server, an MQTT
 * server with three topic names for logs, events and metrics, and a URL shortener. All six fields
 * are plain strings with no validation or defaults, so each is null until its setter runs.
 */
package br.com.ixvarix.printerproxy.config;

import java.io.Serializable;

/**
 * Informação sobre os serviços remoto dessa instalação
 */
public class RemoteServicesInfo implements Serializable {
	
	/**
	 * Fixed at 1 so stored instances still deserialize when fields are added; new fields then read
	 * as null.
	 */
	private static final long serialVersionUID = 1L;

	private String updateServer;
	
	private String mqttServer;
	
	private String loggerTopic;
	
	private String eventsTopic;
	
	private String metricsTopic;
	
	private String urlShortener;
	
	public String getUpdateServer() {
		return updateServer;
	}
	
	public void setUpdateServer(String updateServer) {
		this.updateServer = updateServer;
	}
	
	public String getMqttServer() {
		return mqttServer;
	}
	
	public void setMqttServer(String mqttServer) {
		this.mqttServer = mqttServer;
	}
	
	public String getLoggerTopic() {
		return loggerTopic;
	}
	
	public void setLoggerTopic(String loggerTopic) {
		this.loggerTopic = loggerTopic;
	}
	
	public String getEventsTopic() {
		return eventsTopic;
	}
	
	public void setEventsTopic(String eventsTopic) {
		this.eventsTopic = eventsTopic;
	}
	
	public String getMetricsTopic() {
		return metricsTopic;
	}
	
	public void setMetricsTopic(String metricsTopic) {
		this.metricsTopic = metricsTopic;
	}
	
	public String getUrlShortener() {
		return urlShortener;
	}
	
	public void setUrlShortener(String urlShortener) {
		this.urlShortener = urlShortener;
	}
}
