/*
 * Answers the "preferences" event-bus address, which holds one setting: the port kept by the
 * registered PreferencesResourceApi. A GET returns that port. Any other verb validates a new port,
 * checks that it can be bound when it differs from the current one, saves it, and then asks the
 * printing service to reload its configuration. RemoteException is wrapped and, like any
 * exception, ends in m.fail with code -1.
 */
package br.com.ixvarix.printerproxy.user.backend;

import br.com.ixvarix.printerproxy.VertxExceptions;
import br.com.ixvarix.printerproxy.agent.api.PreferencesResourceApi;
import br.com.ixvarix.printerproxy.user.GppUserException;
import br.com.ixvarix.printerproxy.user.UserError;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.RemoteException;

import javax.net.ServerSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UPreferencesResourceVert extends AbstractVerticle {

	private static final Logger logger = LoggerFactory.getLogger(UPreferencesResourceVert.class);

	@Override
	public void start(Promise<Void> startFuture) throws Exception {
		this.vertx.eventBus().consumer("preferences", message -> this.consume(message));

		startFuture.complete();
	}

	private void consume(Message<?> m) {
		String method = null;
		try {
			method = m.headers().get("method");
			if (HttpMethod.GET.name().equals(method)) {
				this.getPreferences(m);
			} else {
				this.savePreferences(m);
			}
		} catch (Exception e) {
			logger.error("Erro {} preferences", method, e);
			m.fail(-1, VertxExceptions.instance().handle(e));
		}

	}

	private void savePreferences(Message<?> m) {

		try {
			final JsonObject entity = (JsonObject) m.body();

			final Integer porta = entity.getInteger("port");
			// Accepts 80 through 65535 inclusive: 79 or a missing "port" is rejected and 8080
			// passes. This is answered as a normal reply, not a failure.
			if (porta == null || 80 > porta || 65535 < porta) {
				m.reply(new JsonObject().put("success", false).put("reason",
						"The port number must be a value between 80 and 65535."));
				return;
			}

			final PreferencesResourceApi api = GppClientRegistry.instance()
					.lookup("PreferencesResourceApi");

			// The Integer is unboxed, so the values are compared numerically; re-saving the
			// current port skips the bind test.
			if (porta != api.get()) {
				// Try-with-resources closes the test socket at once, so the port is free again for
				// the printing service; a failure to bind is reported with portaEmUso=true.
				try (ServerSocket s = ServerSocketFactory.getDefault().createServerSocket(porta)) {
					logger.info("Porta {} livre para uso.", porta);
				} catch (IOException e) {
					logger.error("Erro ao verificar porta {}: {}", porta, e.getMessage());

					m.reply(new JsonObject().put("success", false).put("reason", "I cannot change the port.")
							.put("moreInfo", new JsonObject().put("portaEmUso", true)));

					return;
				}
			}

			api.save(porta);

			// Recarrega as configurações
			this.vertx.eventBus().send("printing-service:reconfig", null);

			m.reply(new JsonObject().put("success", true));
		} catch (RemoteException e) {
			throw new GppUserException(UserError.RMI_REMOTE_EXCEPTION, e);
		}

	}

	private void getPreferences(Message<?> m) {
		try {
			final PreferencesResourceApi api = GppClientRegistry.instance()
					.lookup("PreferencesResourceApi");
			int porta = api.get();

			m.reply(new JsonObject().put("success", true).put("content", new JsonObject().put("port", porta)));
		} catch (RemoteException e) {
			throw new GppUserException(UserError.RMI_REMOTE_EXCEPTION, e);
		}
	}

}
