/*
 * Takes credential checks and service status or on/off requests received over RMI, passes them to
 * custom client implementations, and returns each JsonObject answer as a JSON string, or null when
 * the client gave none. Every method picks one client through
 * ClientUtils.getCustomClientByTenantId and delegates to it, except checkCredentials called
 * without a tenant. In that case checkCredentials tries each client from
 * ClientUtils.getAllCustomClients in turn. turnServiceOn and turnServiceOff share one private path
 * that differs only in which client method is called.
 */
package br.com.ixvarix.printerproxy.agent.api;

import br.com.ixvarix.printerproxy.custom.clients.IClient;
import br.com.ixvarix.printerproxy.custom.clients.util.ClientUtils;

import io.vertx.core.json.JsonObject;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Comparator;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientResourceService extends UnicastRemoteObject implements ClientResourceApi {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(ClientResourceService.class);

	public ClientResourceService() throws RemoteException {
	}

	@Override
	public String checkCredentials(String tenantId, String stationName, String userLogin, String userPassword) throws RemoteException {
		logger.info("Verificando credencial para tenantId[{}], stationName[{}], userLogin[{}]", tenantId, stationName, userLogin);
		// Verifica se tem o Tenant
		if (tenantId == null) {
			// Failed answers are ordered by their integer "priority", lowest first, so the one
			// returned at the end has the smallest value: failures with priorities 3 and 1 yield
			// the priority-1 answer. A TreeSet treats a comparison of zero as a duplicate, so when
			// two failures have equal priority only the first one added is kept.
			TreeSet<JsonObject> results = new TreeSet<>(new Comparator<JsonObject>() {
				// Método chamado na hora de inserir no treeset, compara objetos pela prioridade
				@Override
				public int compare(JsonObject j1, JsonObject j2) {
					return j1.getInteger("priority").compareTo(j2.getInteger("priority"));
				}
			});
			// The first client whose answer has success true is returned at once, and later
			// clients are not asked.
			for (IClient c : ClientUtils.getAllCustomClients()) {
				logger.debug("Tentando cliente classe {}", c.getClass().getSimpleName());
				JsonObject result = c.checkCredentials(stationName, userLogin, userPassword);
				// A result without "success" counts as a failure, and a null result is skipped.
				if (result != null && Boolean.TRUE.equals(result.getBoolean("success"))) {
					logger.debug("irá retornar: {}", result.toString());
					return result.toString();
				} else if (result != null) {
					logger.debug("Não teve sucesso. Mensagem adicionada, possivel de ir para front-end: {}", result.toString());
					results.add(result);
				}
			}
			// Se tiver uma mensagem, retorna. Senão, null.
			if (results != null && !results.isEmpty()) {
				logger.debug("irá retornar: {}", results.first().toString());
				return results.first().toString();
			}
		} else {
			// Pega uma classe que está associada com o tenantId
			IClient client = ClientUtils.getCustomClientByTenantId(tenantId);
			logger.info("Tentando cliente do tipo {}", client.getClass().getSimpleName());
			JsonObject result = client.checkCredentials(stationName, userLogin, userPassword);
			logger.debug("irá retornar: {}", result);
			return result != null ? result.toString() : null;
		}
		// Reached only when no tenant was given and no client returned any answer.
		return null;
	}

	@Override
	public String checkServiceStatus(String tenantId, String stationName) throws RemoteException {
		logger.info("Verificando status do servico para tenantId[{}], stationName[{}]", tenantId, stationName);
		// Pega uma classe que está associada com o tenantId
		IClient client = ClientUtils.getCustomClientByTenantId(tenantId);
		logger.info("Tentando cliente do tipo {}", client.getClass().getSimpleName());
		JsonObject status = client.checkServiceStatus(stationName);
		logger.debug("irá retornar: {}", status);
		return status != null ? status.toString() : null;
	}

	@Override
	public String turnServiceOn(String tenantId, String stationName, Integer port) throws RemoteException {
		logger.info("Tornando o serviço on");
		return turnServiceOnOff(tenantId, stationName, port, true);
	}

	@Override
	public String turnServiceOff(String tenantId, String stationName, Integer port) throws RemoteException {
		logger.info("Tornando o serviço off");
		return turnServiceOnOff(tenantId, stationName, port, false);
	}

	/**
	 * The ativar flag selects turnServiceOn when true and turnServiceOff when false; the port is
	 * passed through unchanged.
	 */
	private String turnServiceOnOff(String tenantId, String stationName, Integer port, boolean ativar) throws RemoteException {
		logger.info("Serviço para tenantId[{}], stationName[{}] e port[{}]", tenantId, stationName, port);
		// Pega uma classe que está associada com o tenantId
		IClient client = ClientUtils.getCustomClientByTenantId(tenantId);
		logger.info("Tentando cliente do tipo {}", client.getClass().getSimpleName());
		JsonObject result = ativar ? client.turnServiceOn(stationName, port) : client.turnServiceOff(stationName, port);
		return result != null ? result.toString() : null;
	}

	@Override
	public boolean containsServiceStatus(String tenantId) throws RemoteException {
		logger.info("Contém status de serviço para tenantId[{}]]", tenantId);
		// Pega uma classe que está associada com o tenantId
		IClient client = ClientUtils.getCustomClientByTenantId(tenantId);
		logger.info("Tentando cliente do tipo {}", client.getClass().getSimpleName());
		// No JSON conversion here; the client's boolean answer is returned as is.
		return client.containsServiceStatus();
	}

}
