/*
 * Serves update preferences on the "update" event-bus address in the same way as the other
 * resource verticles: a "GET" method header reads them from the remote UpdatePrefsResourceApi, and
 * any other value maps the body to UpdatePrefs and saves it. Each reply carries a "success" flag,
 * with the preferences under "content" for a read. A RemoteException is wrapped in
 * GppUserException, and consume turns every exception into a failure reply with code -1.
 */
package br.com.ixvarix.printerproxy.user.backend;

import br.com.ixvarix.printerproxy.VertxExceptions;
import br.com.ixvarix.printerproxy.agent.api.UpdatePrefsResourceApi;
import br.com.ixvarix.printerproxy.config.UpdatePrefs;
import br.com.ixvarix.printerproxy.user.GppUserException;
import br.com.ixvarix.printerproxy.user.UserError;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonObject;

import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("rawtypes")
public class UUpdatePrefsResourceVert extends AbstractVerticle {
	private static final Logger logger = LoggerFactory.getLogger(UUpdatePrefsResourceVert.class);

	public UUpdatePrefsResourceVert() {
	}

	public void start(Promise<Void> startFuture) throws Exception {
		vertx.eventBus().consumer("update", m -> consume(m));
		startFuture.complete();
	}
	
	
	/**
	 * Only an exact "GET" reads; a missing header, or "ws" from the socket relay, takes the save
	 * path.
	 */
	private void consume(Message<?> m) {
		String method = null;
		try {
			method = m.headers().get("method");
			if (HttpMethod.GET.name().equals(method)) {
				get(m);
			} else {
				save(m);
			}
		} catch (Exception e) {
			logger.error("Erro {} update", method, e);
			m.fail(-1, VertxExceptions.instance().handle(e));
		}
	}

	private void save(Message<?> m) {
		logger.debug("Save");
		try {
			JsonObject entity = (JsonObject) m.body();
			UpdatePrefs prefs = entity.mapTo(UpdatePrefs.class);
			UpdatePrefsResourceApi api = GppClientRegistry.instance().lookup("UpdatePrefsResourceApi");
			api.save(prefs);
			m.reply(new JsonObject().put("success", true));
		} catch (RemoteException e) {
			throw new GppUserException(UserError.RMI_REMOTE_EXCEPTION, e);
		}
	}
	
	private void get(Message<?> m) {
		logger.debug("Get");
		try {
			UpdatePrefsResourceApi api = GppClientRegistry.instance().lookup("UpdatePrefsResourceApi");
			UpdatePrefs prefs = api.get();
			// The preferences are mapped to JSON exactly as the API returned them, with no default
			// object put in their place.
			m.reply(new JsonObject().put("success", true).put("content", JsonObject.mapFrom(prefs)));
		} catch (RemoteException e) {
			throw new GppUserException(UserError.RMI_REMOTE_EXCEPTION, e);
		}
	}
}
