/*
 * Answers the "installation-info" event-bus address. A GET reads the installation record through
 * the registered InstallationResourceApi, creating and saving one with a random install id when
 * none exists. If the agent cannot be reached, it falls back to a locally stored record flagged
 * readonly. Any other verb checks the unit's external credentials, registers the installation
 * identity, saves it, and for one client type also registers a print station with the WMS.
 * Exceptions that escape are turned into a bus failure with code -1, which
 * UIServerBoostrapVertx.delegate decodes into a reason.
 */
package br.com.ixvarix.printerproxy.user.backend;

import br.com.ixvarix.printerproxy.VertxExceptions;
import br.com.ixvarix.printerproxy.agent.api.ClientResourceApi;
import br.com.ixvarix.printerproxy.agent.api.InstallationResourceApi;
import br.com.ixvarix.printerproxy.agent.api.RegistryResourceApi;
import br.com.ixvarix.printerproxy.config.InstallationInfo;
import br.com.ixvarix.printerproxy.config.UnitIdentification;
import br.com.ixvarix.printerproxy.custom.clients.GaceClient;
import br.com.ixvarix.printerproxy.integration.WmsOperationClient;
import br.com.ixvarix.printerproxy.user.GppUserException;
import br.com.ixvarix.printerproxy.user.UserError;
import br.com.ixvarix.printerproxy.user.backend.repo.InstallationInfoRepository;
import br.com.ixvarix.smart.GppRegistry;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonObject;

import java.rmi.RemoteException;
import java.util.UUID;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UInstallationResourceVert extends AbstractVerticle {

	private static final Logger logger = LoggerFactory.getLogger(UInstallationResourceVert.class);

	@Override
	public void start(Promise<Void> startFuture) throws Exception {
		this.vertx.eventBus().consumer("installation-info", message -> this.consume(message));

		startFuture.complete();
	}

	private void consume(Message<?> m) {
		String method = null;
		try {
			method = m.headers().get("method");
			if (HttpMethod.GET.name().equals(method)) {
				this.get(m);
			} else {
				this.save(m);
			}
		} catch (Exception e) {
			logger.error("Erro {} installation-info", method, e);
			// The failure message from VertxExceptions.handle is what delegate reads through
			// getMessage and resolves as a reason key.
			m.fail(-1, VertxExceptions.instance().handle(e));
		}

	}

	private void save(Message<?> m) {

		logger.debug("SaveInstallationInfo (Unit)");

		try {

			final JsonObject entity = (JsonObject) m.body();
			// The request body must be a JsonObject whose fields map onto UnitIdentification; a
			// non-JSON body fails the cast and ends in m.fail.
			final UnitIdentification unit = entity.mapTo(UnitIdentification.class);

			final InstallationResourceApi api = GppClientRegistry.instance()
					.lookup("InstallationResourceApi");

			final ClientResourceApi clientApi = GppClientRegistry.instance()
					.lookup("ClientResourceApi");

			InstallationInfo info = api.info();

			String userLogin = unit.getExternalUserLogin();
			String userPassword = unit.getExternalUserPassword();

			JsonObject result = new JsonObject(clientApi.checkCredentials(null, unit.getExternalId(), userLogin, userPassword));

			// A result with no "success" key unboxes null and throws, so it ends as a bus failure
			// rather than a reply.
			if (!result.getBoolean("success")) {
				m.reply(JsonObject.mapFrom(result));

				logger.debug("Selecionada mensagem: {}", result);
				return;
			}

			JsonObject json = new JsonObject().put("success", true);
			JsonObject content = new JsonObject().put("isLicenseValid", true);
			if (info != null) {
				content.put("agentId", info.getAgentId());
				content.put("mpfw", info.getMpfw());
			}
			json.put("content", content);

			// Sem instalação gravada ainda, cria uma como o GET faria
			if (info == null) {
				// When no record exists yet, one is created the same way get() does, with a random
				// install id.
				info = new InstallationInfo();
				info.setInstallId(UUID.randomUUID().toString());
			}
			info.setTenantId(result.getString("tenantId"));
			info.setMpfw(false);
			// The password is blanked before the unit is attached to the stored record; the local
			// userPassword still holds it for the WMS call below.
			unit.setExternalUserPassword("");
			info.setUnit(unit);

			try {
				RegistryResourceApi registerInstallationApi = GppClientRegistry.instance()
						.lookup("RegistryResourceApi");
				GppRegistry reg = registerInstallationApi.identity(info);
				// The record is saved only when the registry returns both a non-blank tenant name
				// and agent id; otherwise nothing is persisted, yet the flow goes on and can still
				// reply with success.
				if (reg != null && Strings.isNotBlank(reg.getTenantName()) && Strings.isNotBlank(reg.getAgentId())) {
					info.setTenantName(reg.getTenantName());
					info.setAgentId(reg.getAgentId());
					api.save(info);
				}
			} catch (Exception e) {
				// Any exception from the lookup, identity or save answers with a fixed failure
				// reason instead of failing the message.
				m.reply(new JsonObject().put("success", false).put("reason",
						"I could not contact 'VB360 - GTI Printer Proxy Agent' service. Try reopen this window. If it not works, try log off and login."));

				logger.error("Erro save installation-info", e);
				return;
			}

			// Only a GaceClient result carrying a userKey triggers WMS registration; a response
			// whose type is not "OK" is passed back to the caller unchanged.
			if (result.getString("client").equals(GaceClient.class.getName())
					&& Strings.isNotBlank(result.getString("userKey"))) {
				JsonObject registerWmsResponse = WmsOperationClient.registrarEstacaoImpressao(result.getString("tenantId"),
						unit.getExternalId(), result.getString("userKey"), userLogin, userPassword);
				if (!"OK".equals(registerWmsResponse.getString("type"))) {
					m.reply(registerWmsResponse);
					return;
				}
			}

			// The reply is the credential-check result, not the saved installation record.
			m.reply(result);
		} catch (RemoteException e) {
			// Wrapping keeps the cause; consume catches it and fails the message.
			throw new GppUserException(UserError.RMI_REMOTE_EXCEPTION, e);
		}
	}

	private void get(Message<?> m) throws Exception {
		logger.debug("GetInstallationInfo");
		try {
			final InstallationResourceApi api = GppClientRegistry.instance()
					.lookup("InstallationResourceApi");

			InstallationInfo info = api.info();
			if (info == null) {
				info = new InstallationInfo();

				info.setInstallId(UUID.randomUUID().toString());
				// Saving the new record right away keeps the same installId on later calls.
				api.save(info);
			}

			JsonObject json = JsonObject.mapFrom(info);

			// Remove o login do usuário da unidade após a serialização
			if (info.getUnit() != null) {
				info.getUnit().setExternalUserLogin(null);
			}

			json.put("isLicenseValid", true);
			logger.debug("InstallationInfo, from user folder: {}", json);

			m.reply(new JsonObject().put("success", true).put("content", json));

		} catch (GppUserException | RemoteException e) {

			logger.error("Erro ao recuperar InstallationInfo via gpp-agent. Vou retornar os dados em modo READ-ONLY.",
					new GppUserException(UserError.RMI_REMOTE_EXCEPTION, e));

			try {
				// Read-only fallback built from a local repository, used when the agent call
				// raised GppUserException or RemoteException.
				InstallationInfo info = new InstallationInfoRepository().info();
				if (info == null) {
					logger.warn("Não encontrei o arquivo 'whoami.dat'. Retorno conteúdo default.");
					info = new InstallationInfo();
				}

				JsonObject json = JsonObject.mapFrom(info);
				json.put("isLicenseValid", true);
				// "readonly" marks this content as coming from the local fallback rather than the
				// agent.
				json.put("readonly", true);
				logger.debug("InstallationInfo, from whoami.dat: {}", json);

				m.reply(new JsonObject().put("success", true).put("content", json));
			} catch (Exception e2) {
				throw e2;
			}
		}
	}
}
