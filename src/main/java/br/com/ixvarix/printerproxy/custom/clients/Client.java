/*
 * Abstract base for IClient implementations that builds the JSON reply objects they return. Each
 * builder starts from baseMessage and adds success, priority and, where relevant, a reason and
 * url. The custom variants merge a subclass's JsonObject over the default success or error message
 * through mergeIn, so keys in the given object overwrite the defaults.
 */
package br.com.ixvarix.printerproxy.custom.clients;

import com.obadaro.jinah.common.util.Strings;

import io.vertx.core.json.JsonObject;

/**
 * Uma base para o desenvolvimento de um cliente que, de alguma forma,
 * necessite ir a um servidor remoto para validar se o usuário é valido.
 */
public abstract class Client implements IClient {

	/**
	 * Adds tenantId only when getTenantId() is non-blank, so a client without a tenant yields
	 * messages without that key.
	 */
	private final JsonObject baseMessage() {
		if (Strings.isNotBlank(getTenantId())) {
			return new JsonObject().put(TENANT_ID, getTenantId());
		}
		return new JsonObject();
	}

	protected final JsonObject defaultUnavailableServerMessage(final String url) {
		return baseMessage().put(SUCCESS, false).put(REASON, "Unavailable server. It is not possible to log in.")
				.put(PRIORITY, 1).put(URL, url);
	}

	protected final JsonObject defaultUnexpectedResponseFromServerMessage(final String url) {
		return baseMessage().put(SUCCESS, false).put(REASON, "Unexpected result from service.").put(PRIORITY, 1)
				.put(URL, url);
	}

	/**
	 * Priorities run from Integer.MIN_VALUE for plain success or error, through 0 for bad
	 * credentials and 1 for server trouble, up to Integer.MAX_VALUE for an unknown problem.
	 */
	protected final JsonObject defaultUnknownErrorMessage() {
		return baseMessage().put(SUCCESS, false).put(REASON, "Unknown problem.").put(PRIORITY, Integer.MAX_VALUE);
	}

	protected final JsonObject defaultInvalidUserNameMessage() {
		return baseMessage().put(SUCCESS, false).put(REASON, "Invalid user and/or password.").put(PRIORITY, 0);
	}

	protected final JsonObject defaultSuccessMessage() {
		return baseMessage().put(SUCCESS, true).put(PRIORITY, Integer.MIN_VALUE);
	}

	protected final JsonObject defaultErrorMessage() {
		return baseMessage().put(SUCCESS, false).put(PRIORITY, Integer.MIN_VALUE);
	}

	protected final JsonObject customSuccessMessage(final JsonObject other) {
		return defaultSuccessMessage().mergeIn(other);
	}

	protected final JsonObject customErrorMessage(final JsonObject other) {
		return defaultErrorMessage().mergeIn(other);
	}

}
