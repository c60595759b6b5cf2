/*
 * Serves the local web UI and its JSON API, and bridges WebSocket clients to the event bus. Each
 * API request is forwarded by delegate to the event-bus address named by the last path segment of
 * the URL, with the HTTP verb in a "method" header. The reply or failure comes back through
 * respond as a JSON body with status 200. Files from the classpath folder "www" are served as
 * static content. Each WebSocket gets its own "diagnostics:<uuid>" address: bus messages sent
 * there are written to the socket, and incoming frames are published to shared addresses tagged
 * with that channel.
 */
package br.com.ixvarix.printerproxy.user.backend;

import br.com.ixvarix.printerproxy.VertxExceptions;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;
import io.vertx.ext.web.handler.StaticHandler;

import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UIServerBoostrapVertx extends AbstractVerticle {

    private static final Logger LOGGER = LoggerFactory.getLogger(UIServerBoostrapVertx.class);

    private static final int DEFAULT_PORT = 7000;


    static {

        // Carrego programaticamente a configuração de logs
        final LoggerContext context = (LoggerContext) LogManager.getContext(false);
        try {
            // getResource resolves the config on the classpath, so log4j2-user.xml must ship
            // inside the application.
            context.setConfigLocation(UIServerBoostrapVertx.class.getResource("/log4j2-user.xml").toURI());
        } catch (URISyntaxException e) {
            LoggerFactory.getLogger("USER_BOOTSTRAP").error("Erro ao recuperar log4j2-user.xml", e);
            // Throwing an Error from a static initializer makes the class fail to initialize, so
            // the verticle cannot be deployed without its log configuration.
            throw new Error("Não foi possível recuperar o arquivo log4j2-user.xml", e);
        }

    }

    @Override
    public void start(Promise<Void> startFuture) throws Exception {

        String contextPath = "";

        final Router router = Router.router(vertx);

        // The "gpp.work" system property must be set; Paths.get rejects a null first argument,
        // which makes start fail before any route is registered.
        String tmpDir = Paths.get(System.getProperty("gpp.work"), "temp").toString();
        // Registered on every route and ahead of all others, so delegate can read rc.body();
        // uploaded files land in gpp.work/temp and are deleted when the request ends.
        router.route().handler(BodyHandler.create().setUploadsDirectory(tmpDir).setDeleteUploadedFilesOnEnd(true));

        // addCrudRoutes maps GET and POST to the same address, so a consumer tells read from write
        // only by the "method" header.
        this.addCrudRoutes(router, contextPath + "/api/v2/installation-info");
        router.get(contextPath + "/api/v2/printers").handler(ctx -> delegate(ctx));
        // blockingHandler moves this request to a worker thread, so the event loop is not held
        // while the reply is awaited.
        router.get(contextPath + "/api/v2/printers-models").blockingHandler(ctx -> delegate(ctx));
        router.get(contextPath + "/api/v2/ping").handler(ctx -> delegate(ctx));
        router.post(contextPath + "/api/v2/turnServiceOnOff").handler(ctx -> delegate(ctx));
        router.post(contextPath + "/api/v2/turnRemotePrintServiceOnOff").handler(ctx -> delegate(ctx));
        this.addCrudRoutes(router, contextPath + "/api/v2/printer");
        this.addCrudRoutes(router, contextPath + "/api/v2/preferences");
        this.addCrudRoutes(router, contextPath + "/api/v2/update");
        this.addCrudRoutes(router, contextPath + "/api/v2/proxy");
        router.get(contextPath + "/api/v2/test-print").handler(ctx -> delegate(ctx));

        StaticHandler staticHandler = StaticHandler.create("www")//
                .setDirectoryListing(false)//
                .setIncludeHidden(false);

        // Serve arquivos do classpath "www"
        router.get("/favicon.*").handler(staticHandler);
        router.get("/*").handler(staticHandler);
        // Rejects a normalized path that contains "..", "%" or two or more slashes or backslashes
        // in a row, for example "/a//b", with status 400. Any other path goes on through next().
        router.route("/*").handler(ctx -> {
            String path = ctx.normalizedPath();
            System.out.println("Entrou!");
            if (path.contains("..") || path.contains("%") || path.matches(".*[\\\\/]{2,}.*")) {
                ctx.response()
                        .setStatusCode(400)
                        .end("Bad or malicious request");
            } else {
                ctx.next(); // continua para as demais rotas
            }
        });

        // Uses "listenerPort" from the verticle config, or 7000 when that key is absent.
        final int port = this.config().getInteger("listenerPort", DEFAULT_PORT);
        LOGGER.debug("Valor 'listenerPort' = {}", this.config().getInteger("listenerPort"));
        LOGGER.debug("Valor default caso seja nulo = {}", DEFAULT_PORT);
        LOGGER.info("Iniciando server na porta {}, contextPath: '{}'", port, contextPath);

        vertx.createHttpServer()
                .webSocketHandler(ws -> {
                    // A random id per connection gives every socket its own bus address, so
                    // diagnostics meant for one client never reach another.
                    String clientId = UUID.randomUUID().toString();
                    String channel = "diagnostics:" + clientId;

                    // consome mensagens do EventBus para este client
                    MessageConsumer<Object> consumer = vertx.eventBus().consumer(channel, message -> {
                        // A message can still arrive after the socket closes and before the
                        // consumer is unregistered, so it is dropped then.
                        if (!ws.isClosed()) {
                            // The cast requires senders on this channel to publish String bodies;
                            // any other type throws ClassCastException here.
                            ws.writeTextMessage((String) message.body());
                        }
                    });


                    // Handler para mensagens de texto
                    ws.textMessageHandler(text -> {
                        // Published, not sent, so every listener on "ws:on-text-message" receives
                        // the text; the channel lets a listener answer this one socket.
                        vertx.eventBus().publish("ws:on-text-message", new JsonObject()
                                .put("channel", channel)
                                .put("text", text));
                    });

                    // Handler para mensagens binárias
                    ws.binaryMessageHandler(binary -> {
                        vertx.eventBus().publish("ws:on-binary-message", new JsonObject()
                                .put("channel", channel)
                                .put("binary", binary.getByteBuf()));
                    });

                    // Handler para fechamento da conexão
                    ws.closeHandler(v -> {
                        LOGGER.info("WebSocket closed: {}", channel);
                        // Unregistering releases the per-client address, so consumers do not pile
                        // up as clients reconnect.
                        consumer.unregister();
                    });
                })
                .requestHandler(router)
                .listen(port, ar -> {
                    if (ar.succeeded()) {
                        // The promise is completed only once the port is bound, so a failed listen
                        // fails the deployment.
                        startFuture.complete();
                    } else {
                        // Server falhou
                        LOGGER.error("Server startup falhou", ar.cause());
                        startFuture.fail(ar.cause());
                    }
                });
    }

    private void addCrudRoutes(Router router, String path) {
        router.get(path).blockingHandler(ctx -> delegate(ctx));
        router.post(path).blockingHandler(ctx -> delegate(ctx));
    }

    /**
     * Turns a request into an event-bus request. For GET /api/v2/preferences the topic is
     * "preferences"; GET sends a null body, and every other verb sends the request body parsed as
     * JSON.
     */
    private void delegate(RoutingContext rc) {
        final HttpMethod method = rc.request().method();
        final String path = rc.request().path();
        int p = path.lastIndexOf('/');
        final String topic = path.substring(p + 1);
        final JsonObject entity = HttpMethod.GET.equals(method) ? null : rc.body().asJsonObject();

        vertx.eventBus().request(topic, entity, new DeliveryOptions().addHeader("method", method.name()), r -> {
            if (r.succeeded()) {
                respond(rc, r.result().body());
            } else {
                String msg = r.cause().getMessage();
                // A consumer failure message may be a reason key. Its detail gives the first "key"
                // of "messages" or "messageKeyList", or else "message"; with an empty list, the
                // raw failure text is kept.
                if (VertxExceptions.instance().isReasonKey(msg)) {
                    JsonObject cause = VertxExceptions.instance().reasonDetail(msg);
                    if (cause.containsKey("messages")) {
                        JsonArray ja = cause.getJsonArray("messages");
                        if (!ja.isEmpty()) {
                            msg = ja.getJsonObject(0).getString("key");
                        }
                    } else if (cause.containsKey("messageKeyList")) {
                        JsonArray ja = cause.getJsonArray("messageKeyList");
                        if (!ja.isEmpty()) {
                            msg = ja.getJsonObject(0).getString("key");
                        }
                    } else {
                        msg = cause.getString("message");
                    }
                }

                // Failures also reach the client with HTTP 200, carrying success=false and the
                // reason text.
                respond(rc, new JsonObject() //
                        .put("success", false) //
                        .put("reason", msg) //
                );
            }
        });
    }

    /**
     * A String is sent as is, a JsonObject is encoded, and anything else goes through Json.encode;
     * the status is always 200 with a UTF-8 JSON content type.
     */
    private void respond(RoutingContext rc, Object content) {
        String body = null;
        if (content instanceof String) {
            body = (String) content;
        } else if (content instanceof JsonObject) {
            body = ((JsonObject) content).encode();
        } else {
            body = Json.encode(content);
        }

        rc.response() //
                .setStatusCode(HttpResponseStatus.OK.code()) //
                .putHeader("Content-Type", "application/json;charset=utf-8") //
                .end(body);
    }

}
