/*
 * Turns any Throwable into a short-lived JSON error payload and returns a random key for it; a
 * caller later trades that key for the payload through reasonDetail. Payloads live in a Vert.x
 * local shared map and are dropped after 5 seconds if no one claims them. Only a GppException with
 * a non-null message key list exposes its keys and arguments; anything else gets the generic
 * apology. setVertx must run before handle or reasonDetail, since both read the vertx field.
 */
package br.com.ixvarix.printerproxy;

import br.com.gradeti.fwk.exceptions.MessageKey;

import io.vertx.core.Vertx;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.security.SecureRandom;
import java.util.List;

public enum VertxExceptions {
	I;

	public static final String KEY_PFX = "_reason.key:";
	private static final String LOCAL_MAP = "GPP_VertxExceptions";
	private static final String MSG_SORRY = "Sorry, I could not conclude the operation. Try again. If the problem persists, please contact support team.";
	private Vertx vertx;
	private SecureRandom rnd = new SecureRandom();

	public static VertxExceptions instance() {
		return I;
	}

	public void setVertx(Vertx vertx) {
		this.vertx = vertx;
	}

	public String handle(Throwable t) {
		// The key is the prefix plus a random int, which may be negative (e.g. "_reason.key:-42"),
		// so isReasonKey can spot it by the prefix.
		String causeKey = KEY_PFX + rnd.nextInt();
		JsonObject json = new JsonObject();

		if (t instanceof GppException) {
			GppException ge = (GppException) t;

			if (ge.getMessageKeyList() != null) {
				json.put("messageKeyList", transformMessageKeyList(ge.getMessageKeyList()));
			} else {
				json.put("message", MSG_SORRY);
			}

		} else {
			json.put("message", MSG_SORRY);
		}

		LocalMap<String, JsonObject> map = vertx.sharedData().getLocalMap(LOCAL_MAP);
		map.put(causeKey, json);
		// After 5000 ms the entry is removed; if reasonDetail already took it, this removal finds
		// nothing.
		vertx.setTimer(1000 * 5, (id) -> {
			map.remove(causeKey);
		});
		return causeKey;

	}

	private JsonArray transformMessageKeyList(List<MessageKey> messageKeyList) {
		JsonArray jsonArray = new JsonArray();
		if (messageKeyList == null || messageKeyList.isEmpty()) {
			return jsonArray;
		}

		for (MessageKey mk : messageKeyList) {
			JsonObject mkJson = new JsonObject().put("key", mk.getKey());
			Object[] args = mk.getArgs();
			if (args != null && args.length > 0) {
				JsonArray argsArray = new JsonArray();
				for (Object arg : args) {
					try {
						// Each argument is JSON-encoded; if encoding throws, its toString is used
						// instead.
						argsArray.add(Json.encodePrettily(arg));
					} catch (Exception e) {
						argsArray.add(arg.toString());
					}
				}
				mkJson.put("args", argsArray);
			}
			jsonArray.add(mkJson);
		}

		return jsonArray;
	}

	public JsonObject reasonDetail(String reasonKey) {
		LocalMap<String, JsonObject> map = vertx.sharedData().getLocalMap(LOCAL_MAP);
		// Removing rather than reading makes each key redeemable once; a second call, or one after
		// expiry, returns null.
		return map.remove(reasonKey);
	}

	public boolean isReasonKey(String string) {
		return string != null && string.startsWith(KEY_PFX);
	}

}
