/*
 * Answers diagnostic requests on the "agent-facade" event bus address. A missing or "?" cmd makes
 * executar send encoded JSON text with topic "diagnostics" to the address in handlerID. The text
 * holds a list of test results: fixed network, license and printer entries, plus a time entry with
 * the current instant, the system zone id and the daylight-saving hours. A "-" cmd is ignored, and
 * any other cmd only logs a warning.
 */
package br.com.ixvarix.printerproxy.user.backend;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Facede para aplicativo Gpp Agent */
public class GppAgentFacadeVert extends AbstractVerticle {

    private final static Logger logger = LoggerFactory.getLogger(GppAgentFacadeVert.class);

    @Override
    public void start(Promise<Void> startFuture) throws Exception {

        // Handles messages on the "agent-facade" address.
        vertx.eventBus().consumer("agent-facade", m -> consume(m));
        startFuture.complete();
    }

    private void consume(Message<?> m) {
        JsonObject entity = (JsonObject)m.body();
        // A message without cmd falls back to "?", so it runs the diagnostics just like an
        // explicit "?".
        switch (entity.getString("cmd", "?")) {
            case "?":
                executar(entity.getString("handlerID"));
                break;
            case "-":
                break;
            default:
                logger.warn("Mensagem com cmd não conhecido: {}", entity.getString("cmd"));
        }
    }

    private void executar(String handlerID) {

        List<JsonObject> tests = new ArrayList<>();
        tests.add(new JsonObject().put("test", "network").put("success", false).put("reason", "proxy error"));
        tests.add(new JsonObject().put("test", "license").put("success", true));
        tests.add(new JsonObject().put("test", "printer").put("success", false).put("name", "").put("status", "-"));
        Instant now = Instant.now();
        tests.add(new JsonObject().put("test", "time").put("success", true)
                .put("zone", ZoneOffset.systemDefault().getId()).put("time", now.toString())
                .put("dayLightSaving", ZoneOffset.systemDefault().getRules().getDaylightSavings(now).toHours()));

        JsonObject json = new JsonObject().put("topic", "diagnostics");
        json.put("body", tests);
        vertx.eventBus().send(handlerID, json.encode());

    }

}
