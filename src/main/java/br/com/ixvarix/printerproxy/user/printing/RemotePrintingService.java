/*
 * Keeps one MQTT connection through which print jobs arrive on a remote topic and are printed
 * locally. getInstance lazily builds the singleton, whose constructor starts the shared
 * GtiMqttClient; subscribe then listens on a topic built from tenant and unit, and each message
 * payload is sent as print data to the printer given by setPrinterName. enabled records whether
 * the last subscribe or unsubscribe succeeded, and started whether the client was launched.
 */
package br.com.ixvarix.printerproxy.user.printing;

import br.com.ixvarix.mqtt.client.GtiMqttClient;
import br.com.ixvarix.mqtt.client.MqttBrokerConnectionOptions;
import br.com.ixvarix.printerproxy.agent.api.InstallationResourceApi;
import br.com.ixvarix.printerproxy.config.InstallationInfo;
import br.com.ixvarix.printerproxy.user.backend.GppClientRegistry;

import com.obadaro.jinah.common.util.Strings;

import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;

import javax.print.event.PrintJobAdapter;
import javax.print.event.PrintJobEvent;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controla subscricao do MQTT de impressao remota
 *
 */
public class RemotePrintingService {

	private static final Logger logger = LoggerFactory
			.getLogger(RemotePrintingService.class);
	
	private static RemotePrintingService instance;
	
	private final String mqttAddress;
	private boolean enabled = false;
	private boolean started = false;
	private String printerName;
	/**
	 * Drawn once per instance: Math.random() * 100 truncated gives 0 to 99, so 0.073 becomes 7 and
	 * the name ESTACAO07, keeping the topic stable for this process when no unit is known.
	 */
	private final String estacaoAleatoria = String.format("ESTACAO%02d", (int)(Math.random() * 100));

	private RemotePrintingService() {
		logger.info("Habilitando o MQTT para impressão remota");
		
		MqttBrokerConnectionOptions opts = new MqttBrokerConnectionOptions();
		mqttAddress = opts.getBroker().toString();
        // started is set only after start returns; if start throws, the constructor fails and
        // getInstance leaves instance null, so a later call tries again.
        GtiMqttClient.instance.start("gpp-user:",opts);
        started = true;
	}
	
	/**
	 * Synchronized so concurrent first calls create and start only one client.
	 */
	public static synchronized RemotePrintingService getInstance() {
		if(instance == null)
			instance = new RemotePrintingService();
		
		return instance;
	}

	public void subscribe() {
		
		final String topic = getTopic();
		
		// A blank topic means installation data is unavailable; returning here leaves enabled
		// unchanged.
		if(Strings.isBlank(topic))
			return;
		
	  	try {
	  		GtiMqttClient.instance.subscribe(topic, new IMqttMessageListener() {

				@Override
				public void messageArrived(String topic, MqttMessage message) throws Exception {
					// printerName is read as each message arrives, so setPrinterName also affects
					// messages after subscribing; the payload is decoded as UTF-8, and the
					// callbacks below only log.
					new PrinterProxyService().print(printerName,"",new String(message.getPayload(), StandardCharsets.UTF_8), new PrintJobAdapter() {
	
						@Override
						public void printDataTransferCompleted(PrintJobEvent pje) {
							
							logger.warn("Vai iniciar a impressão {}",pje.hashCode());
						}

						@Override
						public void printJobFailed(PrintJobEvent pje) {
							logger.warn("A impressão {} falhou",pje.hashCode());
						}

						@Override
						public void printJobCompleted(PrintJobEvent pje) {
							logger.info("Impressão {} foi realizada com sucesso",pje.hashCode());
							
						}
						
					});
				}
			});

			enabled = true;
			logger.info("Subscrição feita com sucesso para o tópico {}", topic);
		} catch (MqttException e) {
			enabled = false;
			logger.warn("Subscrição não pode ser realizada para o tópico {}", topic);
		}
	}
	
	public void unsubscribe() {

		// The topic is derived again from current installation data, not kept from subscribe.
		final String topic = getTopic();
		
		if(Strings.isBlank(topic))
			return;
		
	  	try {
	  		GtiMqttClient.instance.unsubscribe(topic);

			enabled = false;
			logger.info("Remoção da subscrição com sucesso para o tópico {}", topic);
		} catch (MqttException e) {
			logger.warn("Subscrição não pode ser removida para o tópico {}", topic);
		}
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public boolean isStarted() {
		return started;
	}

	public String getTopic() {
		InstallationResourceApi api = GppClientRegistry.instance().lookup("InstallationResourceApi");
		try {
			// For example, tenant T1 and unit external id U9 give T1/remoteGpp/U9; a
			// RemoteException from info() is handled like a missing installation.
			if(api == null || api.info() == null)
				return null;
			InstallationInfo info = api.info();
			// without a unit identification a random station name, drawn once, is used
			return String.format("%s/remoteGpp/%s", api.info().getTenantId(), info.getUnit() != null ? info.getUnit().getExternalId() 
							: estacaoAleatoria);
		} catch (RemoteException e) {
			logger.warn("Não foi possível obter o tópico uma vez que a instalação ainda não foi realizada.");
			return null;
		}
	}
	
	public String getMqttAddress() {
		return mqttAddress;
	}

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
		
	}
}
