/*
 * Runs a Vert.x HTTP server that takes print requests from local clients and sends them to the
 * printer selected for the current OS user. The /api/v2 routes answer in JSON and the older
 * /gti-printer-proxy routes answer in plain text. Both print paths check installation data, build
 * a job name and hand the content to PrinterProxyService with a PrintJobListener, which answers
 * when a final job event arrives and then queues a printing log through a remote API. The port and
 * printer come from GppClientRegistry lookups, and the printer name and detail live in fields
 * shared by blocking handlers and event-bus consumers.
 */
package br.com.ixvarix.printerproxy.user.printing;

import br.com.ixvarix.printerproxy.GppException;
import br.com.ixvarix.printerproxy.agent.api.GppAgentStateApi;
import br.com.ixvarix.printerproxy.agent.api.PreferencesResourceApi;
import br.com.ixvarix.printerproxy.agent.api.PrinterResourceApi;
import br.com.ixvarix.printerproxy.agent.api.PrintingLogResourceApi;
import br.com.ixvarix.printerproxy.config.InstallationInfo;
import br.com.ixvarix.printerproxy.config.PrinterDetail;
import br.com.ixvarix.printerproxy.config.PrinterInfo;
import br.com.ixvarix.printerproxy.user.GppUserException;
import br.com.ixvarix.printerproxy.user.UserError;
import br.com.ixvarix.printerproxy.user.backend.GppClientRegistry;
import br.com.ixvarix.printerproxy.user.backend.repo.InstallationInfoRepository;

import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;
import com.obadaro.jinah.common.util.Strings;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.MIMEHeader;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;

import java.nio.file.Paths;
import java.rmi.RemoteException;

import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deployed as a verticle; start registers routes and event-bus consumers before the first bind.
 */
public class PrintingApiVert extends AbstractVerticle {

    private static final Logger logger = LoggerFactory.getLogger(PrintingApiVert.class);
    /**
     * Served as is by serviceStatus; respond passes strings through unchanged, so this must
     * already be valid JSON.
     */
    private static final String SERVICE_STATUS = "{\"success\": true, \"content\": \"GPP\"}";

    /**
     * Built once in start and reused when the server is restarted by a reconfig message.
     */
    private Router router;
    /**
     * Replaced on each startService call and closed by shutdownService.
     */
    private HttpServer server;

    /**
     * Last detail the agent returned for the OS user; sendLog reads it on a worker thread, so it
     * holds whatever value is current when the log is sent.
     */
    private PrinterDetail printerDetail;
    /**
     * Printer used for every job; set by loadPrinterDetail or by the printer-changed message, and
     * reloaded on demand when blank.
     */
    private String printerName;


    @Override
    public void start(Promise<Void> startFuture) throws Exception {

        String contextPath = "/api/v2";

        // Routes are registered only here; a reconfig restarts the HTTP server, which reuses this
        // router.
        router = Router.router(vertx);
        // gpp.work must be set, otherwise Paths.get receives null and start fails.
        final String tmpDir = Paths.get(System.getProperty("gpp.work"), "temp").toString();
        // Applied to every route, so bodies are read before any handler; uploads go to the temp
        // folder and are removed when the request ends. The failure handler turns exceptions
        // thrown by any handler, such as the GppUserException thrown in print, into a CmdResult
        // answer.
        router.route().handler(BodyHandler.create()
                           .setUploadsDirectory(tmpDir)
                           .setDeleteUploadedFilesOnEnd(true))
                .failureHandler(rc -> failureHandler(rc));

        // Rotas da API legada (retrocompatibilidade)
        router.options("/gti-printer-proxy/api/printer/print").handler(rc -> options(rc));
        // Blocking handlers run on worker threads because these paths make remote calls through
        // GppClientRegistry, keeping the event loop free.
        router.get("/gti-printer-proxy/api/printer/status").blockingHandler(rc -> processDepracatedApi(rc));
        router.post("/gti-printer-proxy/api/printer/print").blockingHandler(rc -> processDepracatedApi(rc));

        // Novas rotas da API
        router.get(contextPath + "/status").produces("application/json")
                .handler(rc -> serviceStatus(rc));

        // Only GET requests that accept JSON match this route.
        router.get(contextPath + "/printer/status").produces("application/json")
                .blockingHandler(rc -> printerStatus(rc));

        router.options(contextPath + "/printer")
                .handler(rc -> options(rc));
        // consumes limits this route to JSON bodies; other content types never reach print.
        router.post(contextPath + "/printer").consumes("application/json")
                .blockingHandler(rc -> print(rc));

        // Restarting rereads the port and printer through startService; no promise is passed, so
        // the new bind's result is only logged or published.
        vertx.eventBus().consumer("printing-service:reconfig", (message) -> {
            shutdownService();
            startService(null);
        });
        // The message body is the new printer name; loadPrinterDetail then asks the agent again
        // and, if a detail comes back, overwrites printerName with the agent's name.
        vertx.eventBus().consumer("printer-changed", (message) -> {
           this.printerName = (String) message.body();
           loadPrinterDetail();
        });
        // The listen callback completes this promise, which decides when deployment finishes.
        startService(startFuture);
    }

    /**
     * Reads the port from the preferences API, falling back to 8080 on any error, reloads the
     * printer, then binds. Example: if the lookup throws RemoteException, the server listens on
     * 8080 and the RMI error message is logged.
     */
    private void startService(Promise<Void> promise) {
        int porta = 8080;
        try {
            PreferencesResourceApi api = GppClientRegistry.instance().lookup("PreferencesResourceApi");
            porta = api.get();
        } catch (RemoteException e) {
            logger.error("Não consegui recuperar porta. Usarei a default (8080). Motivo: {}", UserError.RMI_REMOTE_EXCEPTION.message(), e);
        } catch (Exception e) {
            logger.error("Não consegui recuperar porta. Usarei a default (8080). Motivo: {}", e.getMessage(), e);
        }

        loadPrinterDetail();

        // Copied to a final local so the listen callback can capture it.
        final int port = porta;
        logger.info("Iniciando PrintingService:{}", port);
        server = vertx.createHttpServer()
                .requestHandler(router)
                .listen(port, ar -> {
                    if (ar.succeeded()) {
                        // promise is null on a reconfig restart, so only the first start completes
                        // one.
                        if (promise != null) {
                            promise.complete();
                        }
                        // Consumers of printing-service:port learn the port that was bound.
                        vertx.eventBus().publish("printing-service:port", new JsonObject()
                                .put("success", true)
                                .put("port", port));
                    } else {
                        logger.error("PrintingService:{} falhou.", port);
                        // The promise is completed on this branch too, so a failed bind is only
                        // logged and deployment still finishes.
                        if (promise != null) {
                            promise.complete();
                        }
                    }
                });
        // Subscribes the remote printing service on each start, right after listen is requested
        // and without waiting for its result.
        RemotePrintingService.getInstance().subscribe();
    }

    private void shutdownService() {
        // actualPort gives the port this server bound, used only in the log lines.
        final int port = server.actualPort();
        logger.info("Finalizando PrintingService:{}", port);
        // The outcome is only logged; nothing waits on this callback.
        server.close(ar -> {
            if (ar.succeeded()) {
                logger.info("PrintingService:{} finalizado.", port);
            } else {
                logger.error("Erro ao finalizar PrintingService:{}.", port, ar.cause());
            }
        });
    }

    /**
     * OPTION
     *
     * @param rc
     */
    private void options(RoutingContext rc) {
        // Answers CORS preflight requests with an empty body so browser pages from any origin can
        // then send their POST.
        rc.response().setStatusCode(HttpResponseStatus.OK.code())
                .putHeader("Access-Control-Allow-Origin", "*")
                .putHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS")
                .putHeader("Access-Control-Allow-Headers", "Content-Type, X-Requested-With, Accept")
                .putHeader("Content-Length", "0")
                .putHeader("Content-Type", "text/plain")
                .end();
    }

    /**
     * HTTP FAILURE HANDLER
     *
     * @param rc
     */
    private void failureHandler(RoutingContext rc) {
        // The failure can be null when a route failed only with a status code; the last branch
        // covers that case.
        final Throwable e = rc.failure();
        logger.error("Erro ao processar {} {}", rc.request().method(), rc.request().path(), e);

        // Every failure is answered with HTTP 200 and success false; the code inside the reason
        // tells the cases apart.
        final CmdFailedReason fr = new CmdFailedReason();
        if (e instanceof GppUserException) {
            final GppUserException ue = (GppUserException) e;
            fr.setCode(ue.getGppErrorCode().code());
            fr.setUserMessage(ue.getMessage());
            fr.setDeveloperMessage(ue.getMessage());
        } else if (e instanceof IllegalArgumentException && e.getCause() instanceof UnrecognizedPropertyException) {
            final UnrecognizedPropertyException upe = (UnrecognizedPropertyException) e.getCause();
            fr.setCode(UserError.PRN_BAD_REQUEST.code());
            fr.setUserMessage("Não foi possível processar o comando devido a problemas externos. Por favor, entre em contato com a equipe de suporte.");
            fr.setDeveloperMessage(UserError.PRN_BAD_REQUEST.message() + " Não existe o atributo '" + upe.getPropertyName() + "'");
        } else {
            // "-1" marks errors without a specific code; the developer message falls back to the
            // HTTP status when there is no exception.
            fr.setCode("-1");
            fr.setUserMessage("Não foi possível processar a requisição. Se o problema persistir, procure a equipe de suporte.");
            fr.setDeveloperMessage("Erro interno: " + (e != null ? e.getMessage() : "HTTP " + rc.statusCode()));
        }

        final CmdResult result = new CmdResult(false, fr);
        respond(rc, result);
    }


    /**
     * POST /api/v2/printer
     *
     * Novos comandos de impressão.
     *
     * @param rc
     */
    private void print(RoutingContext rc) {
        // Validation errors are thrown rather than answered, so failureHandler builds the
        // response.
        final PrintCmd cmd = rc.body().asJsonObject().mapTo(PrintCmd.class);
        if (Strings.isBlank(cmd.getApp())) {
            throw new GppUserException(UserError.PRN_BAD_REQUEST, "Atributo ausente ou vazio: 'app'");
        }
        if (cmd.getDocument() == null) {
            throw new GppUserException(UserError.PRN_BAD_REQUEST, "Atributo ausente: 'document'");
        }

        // Runs after validation, so a malformed request gets the validation error even on an
        // unconfigured installation; when true, the answer was already sent.
        if (isPrintDisabled(rc, false)) {
            return;
        }

        String jobName;
        StringBuilder jobNameBuilder = null;
        // The job name is the document title when given; otherwise, e.g. app "erp" at millis 123,
        // it becomes "GPP 123 - erp".
        if (Strings.isNotBlank(cmd.getDocument().getTitle())) {
            jobNameBuilder = new StringBuilder(cmd.getDocument().getTitle());
        } else {
            jobNameBuilder = new StringBuilder("GPP ").append(System.currentTimeMillis());
            if (Strings.isNotBlank(cmd.getApp())) {
                jobNameBuilder.append(" - ").append(cmd.getApp());
            }
        }
        jobName = jobNameBuilder.toString();

        // A blank name triggers one reload; if the agent still has none, printerName stays blank
        // and is passed on as is.
        if (Strings.isBlank(printerName)) {
            logger.warn("Ainda não conheço a impressora a ser usada. Procuro arquivo de configuração.");
            loadPrinterDetail();
        }

        // The listener, not this method, answers the request: when print returns normally, the
        // response is ended only when a completed or no-more-events event arrives.
        try {
            // Processa pedido de impressão.
            new PrinterProxyService().print(printerName, jobName, cmd.getDocument().getContent(), new PrintJobListener() {

                private boolean sucesso = false;
                // Holds the latest non-final event so printJobNoMoreEvents can report it instead
                // of the generic end.
                private PrintJobEvent lastPje;

                @Override
                public void printJobRequiresAttention(PrintJobEvent pje) {
                    sucesso = false;
                    lastPje = pje;
                }

                @Override
                public void printJobNoMoreEvents(PrintJobEvent pje) {
                    // Example: JOB_FAILED followed by NO_MORE_EVENTS answers with JOB_FAILED; with
                    // no earlier event, the NO_MORE_EVENTS event itself counts as success.
                    respond(rc, resolveStatus(lastPje != null ? lastPje : pje, this, cmd.getApp(), printerName, jobName));
                    sendLog(cmd, jobName, "v2");
                }

                @Override
                public void printJobFailed(PrintJobEvent pje) {
                    sucesso = false;
                    lastPje = pje;
                }

                @Override
                public void printJobCompleted(PrintJobEvent pje) {
                    sucesso = true;
                    // Answers at once; resolveStatus detaches this listener, so events the job
                    // raises afterwards no longer reach it.
                    respond(rc, resolveStatus(pje, this, cmd.getApp(), printerName, jobName));
                    sendLog(cmd, jobName, "v2");
                }

                @Override
                public void printJobCanceled(PrintJobEvent pje) {
                    sucesso = false;
                    lastPje = pje;
                }

                @Override
                public void printDataTransferCompleted(PrintJobEvent pje) {
                    sucesso = true;
                    // Data transfer does not answer by itself; it becomes the reported status only
                    // if NO_MORE_EVENTS follows with no later event, and resolveStatus treats it
                    // as success.
                    lastPje = pje;
                }
            });
        } catch (GppException e) {
            // Errors raised while submitting the job are answered here directly, keeping the error
            // code from GppException.
            final CmdResult result = new CmdResult(false,
                    new CmdFailedReason(e.getGppErrorCode().code(), e.getMessage(), "Erro ao enviar comando de impressão: " + e.toString()));
            respond(rc, result);
        } catch (Exception e) {
            final CmdResult result = new CmdResult(false,
                    new CmdFailedReason("-1", "Erro ao enviar impressão: " + e.getMessage(), "Erro ao enviar comando de impressão: " + e.toString()));
            respond(rc, result);
        }
    }

    /**
     * Asks the agent for the printer configured for the OS user running this process; a null
     * answer or any error leaves printerName and printerDetail as they were.
     */
    private void loadPrinterDetail() {
        try {
            PrinterResourceApi api = GppClientRegistry.instance().lookup("PrinterResourceApi");

            final String user = System.getProperty("user.name");
            PrinterDetail pd = api.get(user);

            if (pd != null) {
                printerDetail = pd;
                printerName = pd.getName();
                // Keeps the remote printing service on the same printer as the HTTP API.
                RemotePrintingService.getInstance().setPrinterName(pd.getName());
            } else {
                logger.warn("Impressora ainda não definida para o usuário {}.", user);
            }

        } catch (RemoteException e) {
            logger.error("Não consegui recuperar a impressora selecionada. Motivo: {}", UserError.RMI_REMOTE_EXCEPTION.message(), e);
        } catch (Exception e) {
            logger.error("Não consegui recuperar a impressora selecionada. Motivo: {}", e.getMessage(), e);
        }
    }

    /**
     * Returns true only after it has answered the request, so callers must just return; legacy
     * selects the plain-text format. An exception while reading the installation is logged and
     * printing is allowed.
     */
    private synchronized boolean isPrintDisabled(RoutingContext rc, boolean legacy) {
        try {
            InstallationInfo info = new InstallationInfoRepository().info();
            // Blocks printing when the unit or its external id is missing, or when there is no
            // agent id and mpfw is not TRUE; a null mpfw counts as not TRUE.
            if (info == null || info.getUnit() == null ||
                    Strings.isBlank(info.getUnit().getExternalId()) ||
                    (Strings.isBlank(info.getAgentId()) && !Boolean.TRUE.equals(info.getMpfw()))) {
                String motivo = null;
                // Reasons are checked in this order, so a missing agent id is reported before a
                // missing unit. Example: unit null, agent id blank, mpfw null gives the
                // registration message; unit null with an agent id set gives the LC code message.
                if (info == null) {
                    motivo = "I cannot print. GTI Printer Proxy has pending configurations.";
                } else if (Strings.isBlank(info.getAgentId()) && !Boolean.TRUE.equals(info.getMpfw())) {
                    motivo = "I cannot print. GTI Printer Proxy needs to register in our servers. Run diagnostics for more information.";
                } else if (info.getUnit() == null || Strings.isBlank(info.getUnit().getExternalId())) {
                    motivo = "I cannot print. The LC code was not informed.";
                }

                // The same text serves as user and developer message.
                final CmdResult result = new CmdResult(false, new CmdFailedReason("-1", motivo, motivo));
                if (legacy) {
                    respondLegacy(rc, result);
                }
                else {
                    respond(rc, result);
                }
                return true;
            }
        }
        catch(Exception e1) {
            logger.error("Erro ao verificar identificação da instalação. Ignoro.", e1);
        }
        return false;
    }

    private boolean isNotLicenseOk(RoutingContext rc, boolean legacy) {
        CmdResult result = null;
        try {
            final GppAgentStateApi api = GppClientRegistry.instance().lookup("GppAgentStateApi");
            final String status = api.licenseStatus();
            if ("OK".equals(status)) {
                return false;
            }

            result = new CmdResult(false, new CmdFailedReason("-1", status, "Problemas na validação da licença: " + status));
            return true;
        }
        catch(GppException e) {
            logger.error("Erro questionar gpp-agent sobre status da licença", e);
            result = new CmdResult(false,
                    new CmdFailedReason(e.getGppErrorCode().code(),
                            "Erro ao verificar status da licença (+" + e.getGppErrorCode().code() + ")",
                            e.getMessage()));
            return true;
        }
        catch(RemoteException e) {
            logger.error("Erro questionar gpp-agent sobre status da licença (RMI)", e);
            result = new CmdResult(false,
                    new CmdFailedReason("-1",
                            "Erro ao verificar status da licença (gpp-agent)",
                            e.getMessage()));
            return true;
        }
        finally {
            if (result != null) {
                if (legacy) {
                    respondLegacy(rc, result);
                } else {
                    respond(rc, result);
                }
            }
        }
    }


    /**
     * GET /api/v2/printer/status
     *
     * Verifica status da impressora.
     *
     * @param rc
     */
    private void printerStatus(RoutingContext rc) {
        // Reloads once when no printer is known; if still blank, PRN_NOT_DEFINED is thrown and
        // failureHandler answers.
        if (Strings.isBlank(printerName)) {
            loadPrinterDetail();
        }
        if (Strings.isBlank(printerName)) {
            throw new GppUserException(UserError.PRN_NOT_DEFINED);
        }
        // Matches by exact, case-sensitive name; the first matching PrinterInfo becomes the
        // response content.
        for (PrinterInfo printer : PrinterProxyService.printers(false)) {
            if (printer.getName().equals(printerName)) {
                final CmdResult result = new CmdResult(true, null);
                result.setContent(printer);
                respond(rc, result);
                return;
            }
        }
        // Reached when the stored name is not among the listed printers.
        throw new GppUserException(UserError.PRN_NOT_EXISTS, printerName);
    }

    /**
     * GET /api/v2/status
     *
     * Verifica se o servidor do GPP está ativo.
     *
     * @param rc
     */
    private void serviceStatus(RoutingContext rc) {
        // Passed as a String, so respond writes it without encoding.
        respond(rc, SERVICE_STATUS);
    }


    /**
     * Recursos da API depreciada (1.x)
     *
     * @param rc
     */
    private void processDepracatedApi(RoutingContext rc) {
        // The topic is the last path segment, e.g. /gti-printer-proxy/api/printer/status gives
        // "status"; the two legacy routes each map to one topic.
        final String path = rc.request().path();
        final int p = path.lastIndexOf('/');
        final String topic = path.substring(p + 1);

        switch (topic) {
            case "print":
                if (isPrintDisabled(rc, true)) {
                    return;
                }

                String documentData = null;
                MIMEHeader contentType = rc.parsedHeaders().contentType();
                // A missing or blank Content-Type becomes "", which sends the body to the raw
                // branch below.
                String mime = contentType != null ? Strings.ifBlank(contentType.rawValue(), "") : "";
                // Substring checks: any type containing "form" (urlencoded or multipart) reads the
                // attribute BodyHandler parsed, and any type containing "/json" reads the field
                // from a JSON body.
                if (mime.indexOf("form") != -1) {
                    documentData = rc.request().formAttributes().get("documentData");
                } else if (mime.indexOf("/json") != -1) {
                    documentData = rc.body().asJsonObject().getString("documentData");
                } else {
                    final String form = rc.body().asString();
                    // Raw bodies count only when they start with the field name; everything after
                    // the first '=' is taken, e.g. "documentData=ABC" gives "ABC".
                    if (form.startsWith("documentData=")) {
                        final int pos = form.indexOf("=");
                        documentData = form.substring(pos + 1);
                    }
                }

                // Missing or blank data is answered here in the legacy format with a fixed
                // message.
                if (Strings.isBlank(documentData)) {
                    respondLegacy(rc, new CmdResult(false, new CmdFailedReason("-1", "Invalid body.", "Requisição não informou documentData.")));
                    return;
                }

                // Legacy requests are wrapped in a PrintCmd with a fixed title and app, so the
                // listener, resolveStatus and sendLog handle them like v2 commands.
                final PrintDoc doc = new PrintDoc();
                doc.setTitle("GTI Printer Proxy (API 1.x)");
                doc.setContent(documentData);

                final PrintCmd cmd = new PrintCmd();
                cmd.setApp("gpp-legacy-api-1.x");
                cmd.setDocument(doc);

                // Unlike v2, the job name is always the fixed title.
                String jobName = doc.getTitle();
                if (Strings.isBlank(printerName)) {
                    logger.warn("Ainda não conheço a impressora a ser usada. Procuro arquivo de configuração.");
                    loadPrinterDetail();
                }

                try {
                    // Processa pedido de impressão.
                    new PrinterProxyService().print(printerName, doc.getTitle(), cmd.getDocument().getContent(), new PrintJobListener() {

                        private boolean sucesso = false;
                        private PrintJobEvent lastPje;

                        @Override
                        public void printJobRequiresAttention(PrintJobEvent pje) {
                            sucesso = false;
                            lastPje = pje;
                        }

                        @Override
                        public void printJobNoMoreEvents(PrintJobEvent pje) {
                            // Same event handling as the v2 listener, but answered in the legacy
                            // format and logged as API v1.
                            respondLegacy(rc, resolveStatus(lastPje != null ? lastPje : pje, this, cmd.getApp(), printerName, jobName));
                            sendLog(cmd, jobName, "v1");
                        }

                        @Override
                        public void printJobFailed(PrintJobEvent pje) {
                            sucesso = false;
                            lastPje = pje;
                        }

                        @Override
                        public void printJobCompleted(PrintJobEvent pje) {
                            sucesso = true;
                            respondLegacy(rc, resolveStatus(pje, this, cmd.getApp(), printerName, jobName));
                            sendLog(cmd, jobName, "v1");
                        }

                        @Override
                        public void printJobCanceled(PrintJobEvent pje) {
                            sucesso = false;
                            lastPje = pje;
                        }

                        @Override
                        public void printDataTransferCompleted(PrintJobEvent pje) {
                            sucesso = true;
                            lastPje = pje;
                        }
                    });
                } catch (GppException e) {
                    final CmdResult result = new CmdResult(false,
                            new CmdFailedReason(e.getGppErrorCode().code(), e.getMessage(), "Erro ao enviar comando de impressão: " + e.toString()));
                    respondLegacy(rc, result);
                } catch (Exception e) {
                    final CmdResult result = new CmdResult(false,
                            new CmdFailedReason("-1", "Erro ao enviar impressão: " + e.getMessage(), "Erro ao enviar comando de impressão: " + e.toString()));
                    respondLegacy(rc, result);
                }

                break;

            case "status":
                // The legacy status answer is fixed and uses the JSON format, not the plain-text
                // one.
                respond(rc, new JsonObject().put("status", "Status not available"));
                break;

            default:
                logger.warn("Ignoro path não conhecido: {}", topic);
        }
    }

    /**
     * Envia resposta: JSON ou STRING.
     *
     * @param rc
     * @param content
     */
    private void respond(RoutingContext rc, Object content) {
        // Strings are sent as is and must already be JSON; a JsonObject uses its own encoder and
        // any other object goes through Json.encode. The status is always 200, with failures
        // reported inside the body.
        String body = null;
        if (content instanceof String) {
            body = (String) content;
        } else if (content instanceof JsonObject) {
            body = ((JsonObject)content).encode();
        }
        else {
            body = Json.encode(content);
        }

        rc.response()
                .setStatusCode(HttpResponseStatus.OK.code())
                .putHeader("Content-Type", "application/json;charset=utf-8")
                .putHeader("Access-Control-Allow-Origin", "*")
                .end(body);
    }

    /**
     * Envia resposta da API legada (1.x)
     *
     * @param rc
     * @param content
     */
    private void respondLegacy(RoutingContext rc, Object content) {
        // Only CmdResult is accepted; any other object fails on this cast.
        CmdResult result = (CmdResult)content;
        HttpServerResponse response = rc.response()
                .setStatusCode(HttpResponseStatus.OK.code())
                .putHeader("Content-Type", "text/plain;charset=utf-8")
                .putHeader("Access-Control-Allow-Origin", "*")
                .putHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS")
                .putHeader("Access-Control-Allow-Headers", "Content-Type, X-Requested-With, Accept");

        // Success is an empty 200 body; a failure puts code and developer message in X-FAIL-REASON
        // and the user message in the body. Example: code -1 with user message "Invalid body."
        // gives body "ERRO Invalid body." and header "-1 - Requisição não informou documentData.".
        if (result.isSuccess()) {
            response.end();
        } else {
            final CmdFailedReason reason = (CmdFailedReason) result.getReason();
            response
                    .putHeader("X-FAIL-REASON", reason.getCode() + " - " + reason.getDeveloperMessage())
                    .end("ERRO " + reason.getUserMessage());
        }
    }

    /**
     * Resolve status da partir de um evento de impressão.
     *
     * @param pje
     * @return
     */
    private CmdResult resolveStatus(PrintJobEvent pje, PrintJobListener jobListener, String app, String printOn, String jobName) {
        // Maps the job event type to a CmdResult: complete, data transfer complete and no more
        // events are successes carrying app, printer and job name; cancel, failure and
        // needs-attention each get their own code, and any other type gets JOB_UNKNOWN_EVENT.
        final CmdResult result = new CmdResult();
        switch (pje.getPrintEventType()) {
            case PrintJobEvent.JOB_CANCELED:
                result.setSuccess(false);
                result.setReason(new CmdFailedReason("JOB_CANCELED",
                        "Impressão cancelada pelo usuário."));
                break;
            case PrintJobEvent.JOB_COMPLETE:
                result.setSuccess(true);
                result.setContent(new PrintCmdSuccess(app, printOn, jobName));
                break;
            case PrintJobEvent.JOB_FAILED:
                result.setSuccess(false);
                result.setReason(new CmdFailedReason("JOB_FAILED",
                        "Impressão falhou. Verifique a impressora."));
                break;
            case PrintJobEvent.REQUIRES_ATTENTION:
                result.setSuccess(false);
                result.setReason(new CmdFailedReason("REQUIRES_ATTENTION",
                        "Verifique se a impressora: papel, tinta, toner, etc."));
                break;
            case PrintJobEvent.DATA_TRANSFER_COMPLETE:
            case PrintJobEvent.NO_MORE_EVENTS:
                result.setSuccess(true);
                result.setContent(new PrintCmdSuccess(app, printOn, jobName));
                break;
            default:
                result.setSuccess(false);
                result.setReason(new CmdFailedReason("JOB_UNKNOWN_EVENT",
                        "Status de impressão desconhecido. Verifique a impressora."));
        }

        // Detaching the listener here stops further events of this job from reaching it once the
        // response is built.
        pje.getPrintJob().removePrintJobListener(jobListener);
        return result;
    }

    /**
     * Queues the printed content with the printer detail, OS user, job name, app and API version
     * in the agent's printing log.
     */
    private void sendLog(PrintCmd printCmd, String jobName, String apiVer) {
        // The content is read now, while printerDetail is read only when the worker runs.
        final String data = printCmd.getDocument().getContent();

        // Runs on a worker because lookup and enqueue are remote calls; with a null result
        // handler, failures are only logged and never reach the print response, which callers send
        // before this.
        vertx.executeBlocking((Promise<Void> promise) -> {
            try {
                PrintingLogResourceApi api = GppClientRegistry.instance().lookup("PrintingLogResourceApi");
                api.enqueue(printerDetail, data, System.getProperty("user.name"), jobName, printCmd.getApp(), apiVer);
            } catch (RemoteException e) {
                logger.error("Não consegui enviar dados de impressao. Motivo: {}", UserError.RMI_REMOTE_EXCEPTION.message(),e);
            } catch (Exception e) {
                logger.error("Não consegui enviar dados de impressao.", e);
            }
        }, null);
    }
}
