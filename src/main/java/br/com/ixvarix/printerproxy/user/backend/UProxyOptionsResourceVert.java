/*
 * Serves the proxy options on the "proxy" event-bus address: a "GET" method header reads them from
 * the remote ProxyOptionsResourceApi, and any other value saves the message body through it. Both
 * paths reply with a "success" flag, and a read adds the options under "content". Remote errors
 * are wrapped in GppUserException, which consume turns into a failure reply with code -1.
 */
package br.com.ixvarix.printerproxy.user.backend;

import br.com.ixvarix.printerproxy.VertxExceptions;
import br.com.ixvarix.printerproxy.agent.api.ProxyOptionsResourceApi;
import br.com.ixvarix.printerproxy.config.ProxyOptions;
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
public class UProxyOptionsResourceVert extends AbstractVerticle {
	private static final Logger logger = LoggerFactory.getLogger(UProxyOptionsResourceVert.class);

	public UProxyOptionsResourceVert() { }

	
	public void start(Promise<Void> startFuture) throws Exception {
		vertx.eventBus().consumer("proxy", m -> consume(m));
		startFuture.complete();
	}
	
	
	/**
	 * A missing or non-GET header falls through to save, and any exception, including one from a
	 * bad body, becomes a failure reply.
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
			logger.error("Erro {} proxy", method, e);
			m.fail(-1, VertxExceptions.instance().handle(e));
		}
	}

	private void save(Message<?> m) {
		logger.debug("SaveProxyOptions");
		try {
			// The cast and the mapping to ProxyOptions throw on a body of the wrong shape; consume
			// reports that as a failure.
			JsonObject entity = (JsonObject) m.body();
			ProxyOptions proxyOpts = entity.mapTo(ProxyOptions.class);
			ProxyOptionsResourceApi api = GppClientRegistry.instance().lookup("ProxyOptionsResourceApi");
			api.save(proxyOpts);
			m.reply(new JsonObject().put("success", true));
		} catch (RemoteException e) {
			throw new GppUserException(UserError.RMI_REMOTE_EXCEPTION, e);
		}
	}
	
	private void get(Message<?> m) {
		logger.debug("GetProxyOptions");
		try {
			ProxyOptionsResourceApi api = GppClientRegistry.instance().lookup("ProxyOptionsResourceApi");
			ProxyOptions proxyOpts = api.get();
			// A null result is replaced by default options, so "content" is always a JSON object.
			if (proxyOpts == null) {
				proxyOpts = new ProxyOptions();
			}
			m.reply(new JsonObject().put("success", true).put("content", JsonObject.mapFrom(proxyOpts)));
		} catch (RemoteException e) {
			throw new GppUserException(UserError.RMI_REMOTE_EXCEPTION, e);
		}
	}

}
