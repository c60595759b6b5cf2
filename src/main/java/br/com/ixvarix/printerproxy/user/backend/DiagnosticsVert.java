/*
 * Runs diagnostics for the printer proxy as a Vert.x verticle. It listens on five event-bus
 * addresses and answers each with JSON built from remote API lookups through GppClientRegistry and
 * from HTTP calls to the print service on localhost. A full diagnostics request runs the
 * network/time check and the print-service check as blocking tasks, and runs the printer, license,
 * service, check-service and remote-print checks on the calling thread. Each finished batch is
 * then sent as its own message to the requester's handler address. The other addresses reply
 * directly: a test print through both print endpoints, a ping, and on/off switches for the tenant
 * service and the remote print queue. Checked failures are folded into the JSON as success=false
 * with a reason instead of being thrown.
 */
package br.com.ixvarix.printerproxy.user.backend;

import br.com.ixvarix.printerproxy.GppException;
import br.com.ixvarix.printerproxy.agent.api.ClientResourceApi;
import br.com.ixvarix.printerproxy.agent.api.InstallationResourceApi;
import br.com.ixvarix.printerproxy.agent.api.PingResourceApi;
import br.com.ixvarix.printerproxy.agent.api.PingResult;
import br.com.ixvarix.printerproxy.agent.api.PreferencesResourceApi;
import br.com.ixvarix.printerproxy.agent.api.PrinterResourceApi;
import br.com.ixvarix.printerproxy.config.InstallationInfo;
import br.com.ixvarix.printerproxy.config.PrinterDetail;
import br.com.ixvarix.printerproxy.config.PrinterInfo;
import br.com.ixvarix.printerproxy.user.UserError;
import br.com.ixvarix.printerproxy.user.printing.PrinterProxyService;
import br.com.ixvarix.printerproxy.user.printing.RemotePrintingService;
import br.com.ixvarix.printerproxy.util.GppUtils;
import br.com.ixvarix.tinyhttp.restclient.ClientResponse;
import br.com.ixvarix.tinyhttp.restclient.ClientRuntimeException;
import br.com.ixvarix.tinyhttp.restclient.Resource;
import br.com.ixvarix.tinyhttp.restclient.ResourceImpl;

import com.obadaro.jinah.common.util.Strings;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonObject;

import java.net.URI;
import java.rmi.RemoteException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiagnosticsVert extends AbstractVerticle {

    private static final Logger logger = LoggerFactory.getLogger(DiagnosticsVert.class);

    /**
     * The ping's getDifference value is compared with this in runTestNetwork. Above it, the
     * network entry gets warn=true even when success is true, marking a reachable but slow server.
     */
    private static final int MAX_TIMEOUT = 10000;
    private static final int MAX_TIMEOUT_WARN = 5000;

    /**
     * Shown to the user when a RemoteException interrupts the test print. The exception text goes
     * only into developerMessage.
     */
    private static final String NOT_POSSIBLE_TO_PROCESS = "Was not possible to process your request. If the problem persists, contact support team.";

    /**
     * EPL commands of the test label, showing the application version.
     */
    private static final String dataToPrint;

    static {
        // The version literal is split on dots and only the first two parts are printed, so
        // "3.2.1" becomes "3.2". A value with no dot gives a single part, and the label then reads
        // "dev".
        String[] parts = "@app_version@".split("\\.");
        // Fixed label setup commands. The last command opens a quoted text field, which the
        // version and the closing quote appended below complete.
        StringBuilder toPrint = new StringBuilder("I8,A,001\n" +
                "Q240,024\n" +
                "q831\n" +
                "rN\n" +
                "S4\n" +
                "D7\n" +
                "ZT\n" +
                "JF\n" +
                "OD\n" +
                "R215,0\n" +
                "f100\n" +
                "N\n" +
                "A375,199,2,4,1,1,N,\"GTI Printer Proxy ");
        if (parts.length > 1)
            toPrint.append(parts[0]).append(".").append(parts[1]);
        else
            toPrint.append("dev");
        // Closes the quoted text opened in the builder and finishes the command block, so every
        // branch above yields a complete label.
        toPrint.append("\"\nP1\n");

        dataToPrint = toPrint.toString();
    }

    @Override
    public void start(Promise<Void> startPromise) throws Exception {
        // The String type parameter is not enforced. The handlers cast the body to JsonObject, so
        // senders to diagnostics, turnServiceOnOff and turnRemotePrintServiceOnOff must send JSON
        // objects. The start promise completes as soon as the consumers are registered.
        vertx.eventBus().<String>consumer("diagnostics", message -> consume(message));
        vertx.eventBus().<String>consumer("test-print", message -> printTestPage(message));
        vertx.eventBus().<String>consumer("ping", message -> ping(message));
        vertx.eventBus().<String>consumer("turnServiceOnOff", message -> turnServiceOnOff(message));
        vertx.eventBus().<String>consumer("turnRemotePrintServiceOnOff", message -> turnRemotePrintServiceOnOff(message));
        startPromise.complete();
    }

    /**
     * No reply is ever sent to the diagnostics message itself. Results travel to the address named
     * in handlerID through sendTest instead.
     */
    private void consume(Message<?> m) {
        JsonObject entity = (JsonObject) m.body();

        // A missing cmd defaults to "?", so a bare message still starts the full diagnostics run.
        // "-" is accepted and ignored, and anything else is only logged.
        String cmd = entity.getString("cmd", "?");

        String handlerId = entity.getString("handlerID");

        switch (cmd) {
            case "?":
                executar(handlerId);
                break;
            case "-":
                break;
            default:
                logger.warn("Mensagem com cmd não conhecido: {}", cmd);
                break;
        }
    }

    /**
     * Liveness check with no lookups: it always replies {"response":"pong"}.
     */
    private void ping(Message<?> m) {
        JsonObject json = new JsonObject();
        json.put("response", "pong");
        m.reply(json);
    }

    /**
     * Sends the EPL test label through both the legacy endpoint and the v2 endpoint, using the
     * port stored in preferences. The reply carries the selected printer name and one result
     * object per endpoint, each with its own success flag. A GppException or RemoteException from
     * any lookup or call skips the rest and is turned into a reason.
     */
    private void printTestPage(Message<?> m) {
        JsonObject json = new JsonObject();

        try {
            PrinterResourceApi api = GppClientRegistry.instance().lookup("PrinterResourceApi");

            // The saved printer is keyed by the OS account name of the running JVM. runTestPrinter
            // uses the same key.
            String user = System.getProperty("user.name");

            PrinterDetail pd = api.get(user);
            if (pd == null) {
                json.put("success", false).put("reason",
                        new JsonObject()
                                .put("userMessage", "There is no printer selected.")
                                .put("developerMessage", "Não há impressora selecionada. Verifique a configuração."));
            } else {
                json.put("printer", pd.getName());
            }
            PreferencesResourceApi apiPorta = GppClientRegistry.instance().lookup("PreferencesResourceApi");
            int porta = apiPorta.get();
            // The two endpoints are tried one after the other. Each method catches its own client
            // errors, so a failure on the legacy path does not stop the v2 attempt.
            JsonObject oldApi = printTestPageLegado(porta);
            JsonObject newApi = printTestPageApiAtual(porta);

            json.put("success", true).put("oldApi", oldApi).put("newApi", newApi);

        } catch (GppException ex) {
            json.put("success", false).put("reason", new JsonObject()
                    .put("userMessage", ex.getMessage())
                    .put("developerMessage", ex.getMessage()));
            logger.error("Erro ao realizar teste de impressão", ex);
        } catch (RemoteException ex) {
            json.put("success", false).put("reason", new JsonObject()
                    .put("userMessage", NOT_POSSIBLE_TO_PROCESS)
                    .put("developerMessage", "RemoteException: " + ex.getMessage()));
            logger.error("Erro ao realizar teste de impressão", ex);
        }

        m.reply(json);
    }

    /**
     * Posts {"documentData": label} to the legacy print path and accepts text/plain. A 200 with a
     * blank body means success, and a 200 with text means the text is the error. Any other status
     * becomes a code -1 communication reason. A GppException is reported under "status" rather
     * than "reason", so readers must check both keys.
     */
    private JsonObject printTestPageLegado(int porta) {
        JsonObject json = new JsonObject();

        try {

            String reqUrl = "http://localhost:" + porta + "/gti-printer-proxy/api/printer/print";

            JsonObject postData = new JsonObject();
            postData.put("documentData", dataToPrint);

            Resource rs = new ResourceImpl(URI.create(reqUrl));
            rs.contentType("application/json");
            rs.accept(new String[]{"text/plain"});

            // Transport failures on this call surface as ClientRuntimeException, which is caught
            // below as a communication error.
            ClientResponse resp = rs.post(postData.encode());

            if (200 == resp.getStatusCode()) {

                // The entity is cast to String. That matches the text/plain accept header set on
                // this resource.
                String data = (String) resp.getEntity();
                if (Strings.isBlank(data)) {
                    json.put("success", true).put("status", "Page sent with success (legacy).");
                } else {
                    logger.error("Erro ao enviar impressao (legacy): {}", data);
                    json.put("success", false).put("reason", data);
                }
            } else {
                JsonObject reason = new JsonObject();
                reason.put("code", -1)
                        .put("userMessage", "Erro de comunicação com GPP. Verifique o status na aplicacao de configuracao.")
                        .put("developerMessage", "Erro de comunicação com GPP: " + resp.getMessage());
                json.put("success", false).put("reason", reason);
                logger.error("Erro ao enviar impressao (legacy): {} - {}", resp.getStatusCode(), resp.getMessage());
            }

        } catch (ClientRuntimeException eCRE) {
            json.put("success", false).put("reason", new JsonObject()
                    .put("code", -1)
                    .put("userMessage", "Erro de comunicação com GPP. Verifique o status na aplicacao de configuracao.")
                    .put("developerMessage", "Erro de comunicação com GPP: " + eCRE.getMessage()));
            logger.error("Erro ao enviar impressao (legacy)", eCRE);

        } catch (GppException eGE) {
            json.put("success", false).put("status", eGE.getMessage());
            logger.error("Erro ao enviar impressao (legacy)", eGE);
        }

        return json;
    }

    /**
     * Posts the label as a titled document under app "GPP" to the v2 printer path. Outcomes: a 200
     * with JSON success=true means success. A 200 with JSON success=false uses the server's
     * reason, or the port-conflict reason when none is given. A 200 with a blank or non-JSON body
     * uses the port-conflict reason, because something other than the expected service answered.
     * Any other status or a transport error yields a code -1 communication reason.
     */
    private JsonObject printTestPageApiAtual(int porta) {
        JsonObject json = new JsonObject();

        try {

            String reqUrl = "http://localhost:" + porta + "/api/v2/printer";

            JsonObject postData = new JsonObject()
                    .put("app", "GPP")
                    .put("document", new JsonObject()
                            .put("title", "GTI Printer Proxy Test Page")
                            .put("content", dataToPrint));


            Resource rs = new ResourceImpl(URI.create(reqUrl));
            rs.contentType("application/json");
            rs.accept(new String[]{"application/json"});

            ClientResponse resp = rs.post(postData.encode());

            if (200 == resp.getStatusCode()) {

                String data = (String) resp.getEntity();

                JsonObject content = null;
                if (Strings.isNotBlank(data)) {
                    // A 200 body that is not valid JSON is treated like a blank one.
                    try {
                        content = new JsonObject(data);
                    } catch (DecodeException e) {
                        content = null;
                    }
                }

                if (content != null) {

                    if (content.getBoolean("success", false)) {
                        json.put("success", true).put("status", "Page sent with success.");

                    } else {

                        json.put("success", false);

                        JsonObject reason = content.getJsonObject("reason");
                        if (reason == null) {
                            // The response parsed as JSON but gave no reason object, so the
                            // port-conflict message is used to explain the rejection.
                            reason = buildReasonPortConflict(porta);
                        }

                        json.put("reason", reason);

                        logger.error("Erro ao enviar impressao: {}", json.encode());
                    }
                } else {
                    // Reached for a blank body or a body that failed to decode.
                    json.put("success", false).put("reason", buildReasonPortConflict(porta));
                }

                // Every branch above has set success by this point, so unboxing the Boolean here
                // always finds a value.
                if (!json.getBoolean("success")) {
                    logger.error("Erro ao enviar impressao: {}", json.encode());
                }

            } else {
                JsonObject reason = new JsonObject();
                reason.put("code", -1)
                        .put("userMessage", "Erro de comunicação com GPP. Verifique o status na aplicacao de configuracao.")
                        .put("developerMessage", "Erro de comunicação com GPP: " + resp.getMessage());
                json.put("success", false).put("reason", reason);
                logger.error("Erro ao enviar impressao: {} - {}", resp.getStatusCode(), resp.getMessage());
            }

        } catch (ClientRuntimeException eCRE) {
            json.put("success", false).put("reason", new JsonObject()
                    .put("code", -1)
                    .put("userMessage", "Erro de comunicação com GPP. Verifique o status na aplicacao de configuracao.")
                    .put("developerMessage", "Erro de comunicação com GPP: " + eCRE.getMessage()));
            logger.error("Erro ao enviar impressao", eCRE);

        } catch (GppException eGE) {
            json.put("success", false).put("status", eGE.getMessage());
            logger.error("Erro ao enviar impressao", eGE);
        }

        return json;
    }

    /**
     * Exibir mensagem mais clara sobre o erro de conflito de porta.
     * Esse build é utilizado para evitar que o usuário interprete que o processo de impressão em si teve problemas de comunicação.
     *
     * @param porta número da porta avaliada
     * @return JsonObject contendo a mensagem user friendly.
     */
    private JsonObject buildReasonPortConflict(int porta) {
        // Code -1 matches the communication-error reasons built in the print methods, so callers
        // can treat all of them alike.
        return new JsonObject()
                .put("code", -1)
                .put("userMessage", "Can't send command. Maybe a service port conflict.")
                .put("developerMessage", "Retorno invalido sugere que exista outro serviço respondendo na porta " + porta + " em vez do GPP");
    }


    /**
     * The two blocking tasks share this context. With Vert.x's default ordered executeBlocking,
     * the network test finishes before the print-service test starts on a worker thread. The five
     * quick tests run on the calling thread and are sent as one batch, usually before the worker
     * results. The receiver therefore gets up to three diagnostics messages per request, in no
     * fixed order.
     */
    private void executar(String handlerID) {
        List<JsonObject> tests = new ArrayList<>();

        vertx.getOrCreateContext().executeBlocking((Promise<List<JsonObject>> future) -> runTestNetwork(future))
                .onSuccess(result -> {
                    sendTest(handlerID, result);
                })
                .onFailure(err -> {
                    // A failed blocking task is only logged. The handler then receives no network
                    // or time entries for this run.
                    logger.error("Erro no teste de rede", err);
                });


        vertx.getOrCreateContext().executeBlocking((Promise<JsonObject> future) -> runTestPrintService(future))
                .onSuccess(result -> {
                    // Wrapped in a list so the message body has the same array shape as the other
                    // batches.
                    List<JsonObject> tmp = new ArrayList<>();
                    tmp.add(result);
                    sendTest(handlerID, tmp);
                })
                .onFailure(err -> {
                    logger.error("Erro no teste de impressão", err);
                });

        tests.add(runTestLicense());

        tests.add(runTestPrinter());

        tests.add(runTestService());

        tests.add(runTestCheckService());

        tests.add(runTestRemotePrintService());

        sendTest(handlerID, tests);
    }

    /**
     * Every batch is wrapped as {"topic":"diagnostics","body":[...]} and sent as an encoded
     * string, not a JsonObject. The handler address must answer the request. A missing handler or
     * an absent reply is only logged as a warning and never retried.
     */
    private void sendTest(String handlerID, List<JsonObject> result) {

        logger.debug("Diagnostico: {}", result);

        String strJsonObj = new JsonObject()
                .put("topic", "diagnostics")
                .put("body", result).encode();

        vertx.eventBus().request(handlerID, strJsonObj, reply -> {
            if (reply.failed()) {
                logger.warn("Failed to deliver: {}", reply.cause());
            }
        });
    }

    /**
     * Builds the {userMessage, developerMessage} pair used by the print-service test's reason.
     */
    private JsonObject createReason(String userMessage, String developerMessage) {
        return new JsonObject().put("userMessage", userMessage).put("developerMessage", developerMessage);
    }

    /**
     * Fixed entry: success is set to true without any lookup.
     */
    private JsonObject runTestLicense() {
        JsonObject lic = new JsonObject().put("test", "license");
        lic.put("success", true);
        return lic;
    }


    /**
     * success is always true here. The two booleans from GppUtils carry the actual findings, and
     * the reader must inspect them.
     */
    private JsonObject runTestCheckService() {
        JsonObject check = new JsonObject().put("test", "check-service");
        check.put("success", true);
        check.put("windowsRegistry", GppUtils.isGppUserBootstrapRunCommandAtWinRegistry());
        // verificação da correção na dll da Zebra
        check.put("zebraDLL", GppUtils.isZebraDLLCorrectedLoaded());
        return check;
    }

    /**
     * Reports enabled=false with no success key when there is no installation info, no tenant, or
     * no service status for the tenant. Otherwise it marks enabled=true and merges in the status
     * JSON from the client API. A RemoteException reports needsInstall=true.
     */
    private JsonObject runTestService() {
        JsonObject serv = new JsonObject().put("test", "service");
        try {
            InstallationResourceApi api = GppClientRegistry.instance().lookup("InstallationResourceApi");
            InstallationInfo info = api.info();
            if (info == null || info.getTenantId() == null) {
                return serv.put("enabled", false);
            }

            ClientResourceApi clientApi = GppClientRegistry.instance().lookup("ClientResourceApi");
            if (!clientApi.containsServiceStatus(info.getTenantId())) {
                return serv.put("enabled", false);
            }

            serv.put("enabled", true);

            // The returned text must parse as a JSON object, and the unit must be non-null.
            // mergeIn overwrites same-named keys, so the remote status can replace "test" or
            // "enabled".
            JsonObject result = new JsonObject(clientApi.checkServiceStatus(info.getTenantId(), info.getUnit().getExternalId()));
            if (result != null) {
                serv.mergeIn(result);
            }

        } catch (RemoteException e) {
            return serv.put("success", false).put("needsInstall", true);
        }
        return serv;
    }

    /**
     * isActive is the current state, so true turns the service off and false turns it on. The key
     * must be present, since unboxing a missing Boolean throws. The preferences port is passed
     * along with the tenant and externalId.
     */
    private void turnServiceOnOff(Message<?> m) {
        /* Expected message --> { "isActive": true, "externalId": "xyz" } */
        JsonObject jo = (JsonObject) m.body();

        boolean isCurrentActive = jo.getBoolean("isActive");
        String codigo = jo.getString("externalId");

        try {
            InstallationResourceApi installApi = GppClientRegistry.instance().lookup("InstallationResourceApi");
            PreferencesResourceApi preferencesApi = GppClientRegistry.instance().lookup("PreferencesResourceApi");
            InstallationInfo info = installApi.info();
            // When there is no tenant, or the service is not registered, the reply says the
            // service is not enabled.
            if (info != null && info.getTenantId() != null) {

                ClientResourceApi clientApi = GppClientRegistry.instance().lookup("ClientResourceApi");

                if (clientApi.containsServiceStatus(info.getTenantId())) {

                    // Both branches parse the client API's answer as JSON and relay it unchanged
                    // as the reply.
                    JsonObject result = isCurrentActive ?
                            new JsonObject(clientApi.turnServiceOff(info.getTenantId(), codigo, preferencesApi.get())) :
                            new JsonObject(clientApi.turnServiceOn(info.getTenantId(), codigo, preferencesApi.get()));

                    if (result != null) {
                        m.reply(result);
                        return;
                    }
                }
            }
            // Reached when there is no tenant or the tenant has no registered service status. The
            // caller is told the service is not enabled.
            m.reply(new JsonObject().put("success", false).put("enabled", false));
        } catch (RemoteException e) {
            m.reply(new JsonObject().put("success", false).put("needsInstall", true));
        }

    }

    /**
     * isActive again means the current state: true unsubscribes the remote print queue and false
     * subscribes it. The reply is a fresh remote-print status entry, so the caller sees the state
     * after the switch.
     */
    private void turnRemotePrintServiceOnOff(Message<?> m) {
        /* Expected message --> { "isActive": true } */
        JsonObject jo = (JsonObject) m.body();

        boolean isCurrentActive = jo.getBoolean("isActive");

        if (isCurrentActive) {
            RemotePrintingService.getInstance().unsubscribe();
        } else {
            RemotePrintingService.getInstance().subscribe();
        }
        m.reply(runTestRemotePrintService());
    }


    /**
     * Validates the saved printer against the current OS printer list. A printer no longer present
     * is cleared from storage and reported as a failure. A non-empty OS serial that differs from
     * the saved one is stored automatically. Any other saved printer is reported with name, model
     * and serial.
     */
    private JsonObject runTestPrinter() {
        JsonObject jsonPrinter = new JsonObject().put("test", "printer");

        try {
            PrinterResourceApi api = GppClientRegistry.instance().lookup("PrinterResourceApi");

            String user = System.getProperty("user.name");

            PrinterDetail pd = api.get(user);
            if (pd != null) {

                // Does it still exist in the OS?
                PrinterInfo osPrinter = getOsUpToDateInfo(pd.getName());
                if (osPrinter == null) {
                    logger.info("A impressora com nome '{}' não mais existe como impressora do Windows, portanto foi removida.", pd.getName());
                    // Saving null removes the selection for this user. The next run will then
                    // report that no printer is selected.
                    api.save(null, user);
                    return jsonPrinter.put("success", false).put("name", "The saved printer no long exists.").put("status", "");
                }

                // But maybe serial has changed?
                if (osPrinter.getSerialNumber() != null && !osPrinter.getSerialNumber().equals("") && !osPrinter.getSerialNumber().equals(pd.getSerial())) {
                    logger.info("A impressora com nome '{}' tinha serial '{}' agora possui serial '{}'. Ajuste feito automaticamente", pd.getName(), pd.getSerial(), osPrinter.getSerialNumber());
                    String serialAnterior = pd.getSerial();
                    pd.setSerial(osPrinter.getSerialNumber());
                    api.save(pd, user);
                    // The note is appended only after saving, so storage keeps the bare serial.
                    // Example: saved "A1" and OS "B2" store "B2", while the diagnostics show "B2
                    // (atualizado automaticamente de 'A1')".
                    pd.setSerial(pd.getSerial() + " (atualizado automaticamente de '" + serialAnterior + "')");
                }



                // The model must be non-null here because its toString() is called.
                jsonPrinter.put("success", true).put("fullSuccess", true).put("name", pd.getName()).put("model", pd.getModel().toString()).put("serial", pd.getSerial());
            } else {
                jsonPrinter.put("success", false).put("name", "There is no printer selected.").put("status", "");
            }

        } catch (GppException eGE) {
            jsonPrinter.put("success", false).put("name", "Could not retrieve printer.").put("status", eGE.getMessage());
        } catch (RemoteException ex) {
            jsonPrinter.put("success", false).put("name", "Internal error. Please contact support.").put("status", UserError.RMI_REMOTE_EXCEPTION.code());
        }

        return jsonPrinter;
    }

    /**
     * Returns the first OS printer whose name equals the given one exactly, with case counted. A
     * null list or no match yields null, which runTestPrinter treats as a removed printer.
     */
    private PrinterInfo getOsUpToDateInfo(String name) {
        List<PrinterInfo> printers = PrinterProxyService.printers(false);
        if (printers != null) {
            for (PrinterInfo p : printers) {
                if (p.getName().equals(name)) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Local time, zone id and daylight-saving hours, such as 0 or 1, are always filled in.
     * success, serverTime and the ping's localTime are added only when the ping succeeded. On a
     * failed or null ping the success key is absent, and callers must set it. The ping's localTime
     * replaces the earlier value under the same key.
     */
    private JsonObject runTestTime(PingResult result) {

        Instant now = Instant.now();
        JsonObject jsonTime = new JsonObject().put("test", "time")
                .put("localTime", now.toString())
                .put("zone", ZoneOffset.systemDefault().getId())
                .put("dayLightSaving", ZoneOffset.systemDefault().getRules().getDaylightSavings(now).toHours());
        boolean success = result != null && result.isSuccess();
        if (success) {

            // five minutes, in milliseconds
            if ((result.getDifference() * -1L) > 300000L) {
                success = false;
                jsonTime.put("reason", "Local time differs more than five minutes from server.");
            }
            jsonTime.put("success", success)
                    .put("serverTime", result.getServerTime())
                    .put("localTime", result.getLocalTime());
        }
        return jsonTime;
    }


    /**
     * Pings the server with a fresh UUID and always completes the promise with two entries:
     * network, then time. A successful ping gives success=true, with warn=true if the ping result
     * reports failure or the difference exceeds MAX_TIMEOUT_WARN. For example, a difference of
     * 6000 sets warn=true. Remote errors set success=false on both entries, and the finally block
     * guarantees that both are added and the error is logged.
     */
    private void runTestNetwork(Promise<List<JsonObject>> future) {

        List<JsonObject> tests = new ArrayList<>();

        JsonObject jsonNetwork = new JsonObject().put("test", "network");
        JsonObject jsonTime = null;
        PingResult pSResult = null;
        Exception exception = null;

        try {
            PingResourceApi apiPing = (PingResourceApi)
                    GppClientRegistry.instance().lookup("PingResourceApi");

            pSResult = apiPing.ping(UUID.randomUUID().toString(), "L");

            JsonObject host = new JsonObject()
                    .put("name", pSResult.getHost())
                    .put("elapsedTime", pSResult.getDifference())
                    .put("ping", pSResult.isSuccess())
                    .put("connect", pSResult.isSuccess());

            jsonNetwork.put("host", host);
            jsonNetwork.put("success", true);
            jsonNetwork.put("warn", (!pSResult.isSuccess() || pSResult.getDifference() > MAX_TIMEOUT_WARN));

            jsonTime = runTestTime(pSResult);

        } catch (GppException ex) {

            exception = ex;

            boolean gppAgentUnreachable = false;

            // The six codes listed below mark the local agent as unreachable. Any other or missing
            // code leaves gppAgentUnreachable=false, which blames the server instead.
            if (ex.getGppErrorCode() != null) {
                switch (ex.getGppErrorCode().code()) {
                    case "GPP-U0001":
                    case "GPP-U0002":
                    case "GPP-U0003":
                    case "GPP-U0004":
                    case "GPP-U0005":
                    case "GPP-U0006":
                        gppAgentUnreachable = true;
                        break;
                    default:
                        break;
                }
            }

            jsonNetwork.put("success", false).put("status", ex.getMessage()).put("reason", "Could not reach the server.").put("gppAgentUnreachable", gppAgentUnreachable);

            // pSResult is still null when the ping threw, so this entry holds only local time data
            // until the failure fields are added.
            jsonTime = runTestTime(pSResult);
            // É forçado false pois, se o teste de time anterior teve sucesso, a presença do objeto mais abaixo pode gerar uma falsa interpretação.
            jsonTime.put("success", false).put("status", ex.getMessage()).put("reason", "Could not retrieve time from server.").put("gppAgentUnreachable", false);

        } catch (RemoteException ex) {

            exception = ex;
            jsonNetwork.put("success", false).put("status", UserError.RMI_REMOTE_EXCEPTION.code()).put("reason", "Internal error. Please contact support").put("gppAgentUnreachable", true);
            jsonTime = runTestTime(pSResult);
            jsonTime.put("success", false).put("status", UserError.RMI_REMOTE_EXCEPTION.code()).put("reason", "Internal error. Please contact support").put("gppAgentUnreachable", true);
        } finally {
            tests.add(jsonNetwork);
            tests.add(jsonTime);

            if (exception != null) logger.error("Erro ao executar runTestNetwork", exception);
        }
        future.complete(tests);
    }


    /**
     * Checks that the service on the preferences port answers as GPP. A non-default port still
     * succeeds but carries a warning, so port 9100 gives success=true plus the warning. The final
     * Throwable catch also covers unchecked errors, such as a DecodeException from a 200 body that
     * is not JSON. The promise is completed on every caught path.
     */
    private void runTestPrintService(Promise<JsonObject> future) {

        JsonObject json = new JsonObject().put("test", "print-service");

        try {

            PreferencesResourceApi apiPorta =
                    GppClientRegistry.instance().lookup("PreferencesResourceApi");

            int porta = apiPorta.get();

            JsonObject ret = testPrintServiceFuture(porta);

            if (ret.getBoolean("success", false)) {
                json.put("success", true).put("message", "Responsive and online");
                if (porta != 8080) {
                    json.put("warning", "The print service is not running on the default port.");
                }
            } else {
                String r = "Could not reach the print service. There is another application running on the selected port.";
                // The user text blames another application on the port. The technical detail comes
                // from the msg returned by testPrintServiceFuture, which is null when a 200 answer
                // was not GPP.
                json.put("success", false).put("reason", createReason(r, ret.getString("msg")));
                logger.error("Erro ao recuperar status do servico de impressao.");
            }

        } catch (GppException ex) {
            json.put("success", false).put("reason", createReason(ex.getMessage(), ex.getMessage()));
            logger.error("Erro ao recuperar status do servico de impressao", ex);
        } catch (RemoteException ex) {
            // Unlike the other branches, reason here is a plain string rather than the object
            // built by createReason. Readers of this entry must handle both forms.
            json.put("success", false)
                    .put("status", UserError.RMI_REMOTE_EXCEPTION.code())
                    .put("reason", "Internal error. Please contact support");
            logger.error("Erro ao recuperar status do servico de impressao", ex);
        } catch (Throwable t) {
            json.put("success", false).put("reason", createReason("Internal error. Please contact support", "Erro de comunicação com GPP: " + t.getMessage()));
            logger.error("Erro ao recuperar status do servico de impressao.");
        }
        future.complete(json);
    }

    /**
     * Detecta o estado atual da fila de impressão remota, usada para receber comandos
     * de impressão remotos.
     */
    private JsonObject runTestRemotePrintService() {

        JsonObject json = new JsonObject().put("test", "remote-print-service");
        boolean started = RemotePrintingService.getInstance().isStarted();
        boolean isActive = RemotePrintingService.getInstance().isEnabled();
        // A started queue counts as success even when it is disabled. Only the message changes, to
        // "Printing Queue Online but inactive", and isActive carries the flag.
        if (started) {
            json.put("success", true);
            json.put("message", "Printing Queue Online" + (!isActive ? " but inactive" : ""));
        } else {
            json.put("success", false);
            json.put("message", "Printing Queue Offline");
        }

        json.put("topic", RemotePrintingService.getInstance().getTopic());
        json.put("messagingServerAddress", RemotePrintingService.getInstance().getMqttAddress());
        json.put("isActive", isActive);

        return json;

    }

    /**
     * Checks whether the local print service answering on the given port is GPP.
     */
    private JsonObject testPrintServiceFuture(int porta) {
        // The result is always {success, msg}. success is true only for a 200 whose JSON has
        // content equal to "GPP". msg is set only for a non-200 status or a transport failure.
        boolean success = false;
        String msg = null;

        try {
            String url = "http://localhost:" + porta + "/api/v2/status";
            Resource rs = new ResourceImpl(URI.create(url));
            rs.contentType("application/json");
            rs.accept(new String[]{"application/json"});

            ClientResponse resp = rs.get();

            if (200 == resp.getStatusCode()) {

                String data = (String) resp.getEntity();

                JsonObject content = null;
                if (Strings.isNotBlank(data)) {
                    // A non-JSON body throws DecodeException here, and it is not caught in this
                    // method. It reaches runTestPrintService's Throwable handler.
                    content = new JsonObject(data);
                }

                if (content != null) {
                    // The comparison is exact and case-sensitive. A missing content field defaults
                    // to "" and so counts as not GPP.
                    success = content.getString("content", "").equals("GPP");
                }
            } else {
                msg = String.format("Erro de comunicação com GPP: %s - %s", resp.getStatusCode(), resp.getMessage());
            }

        } catch (ClientRuntimeException eCRE) {
            // A transport failure is reported as the port being in use, with the port number in
            // the message.
            msg = String.format("Erro de comunicação com GPP. Porta em uso (%s).", porta);
        }

        return new JsonObject().put("success", success).put("msg", msg);
    }
}
