/*
 * Exposes printing over the Vert.x event bus. start() registers consumers for printing, printing a
 * test page, listing local printers and listing supported printer models. A print reads the
 * current OS user's selected printer through GppClientRegistry and rejects blank data. It then
 * passes the job to PrinterProxyService with a listener that forwards every job event to the
 * caller's handlerID address as encoded printer:status JSON. List requests are answered with
 * m.reply, while print outcomes are sent to handlerID, so callers listen on different channels for
 * each.
 */
package br.com.ixvarix.printerproxy.user.backend;

import br.com.ixvarix.printerproxy.GppException;
import br.com.ixvarix.printerproxy.agent.api.PrinterResourceApi;
import br.com.ixvarix.printerproxy.config.PrinterDetail;
import br.com.ixvarix.printerproxy.config.PrinterInfo;
import br.com.ixvarix.printerproxy.config.PrinterModel;
import br.com.ixvarix.printerproxy.user.printing.PrinterProxyService;

import com.obadaro.jinah.common.util.Strings;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.print.event.PrintJobEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Serviços de impressão */
public class PrintingServiceVert extends AbstractVerticle {

    private final static Logger logger = LoggerFactory.getLogger(PrintingServiceVert.class);

    /**
     * Builds the printer:status text for one event. For example, a JOB_COMPLETE event on printer
     * P1 gives {"topic":"printer:status","printer":"P1","status":"JOB_COMPLETE"}, and any event
     * type outside the six listed gives status UNKNOWN.
     */
    static String status(PrintJobEvent pje, String source, String printOn) {
        JsonObject json = new JsonObject();
        json.put("topic", "printer:status");
        json.put("printer", printOn);
        switch (pje.getPrintEventType()) {
            case PrintJobEvent.DATA_TRANSFER_COMPLETE:
                json.put("status", "DATA_TRANSFER_COMPLETE");
                break;
            case PrintJobEvent.NO_MORE_EVENTS:
                json.put("status", "NO_MORE_EVENTS");
                break;
            case PrintJobEvent.REQUIRES_ATTENTION:
                json.put("status", "REQUIRES_ATTENTION");
                break;
            case PrintJobEvent.JOB_FAILED:
                json.put("status", "JOB_FAILED");
                break;
            case PrintJobEvent.JOB_COMPLETE:
                json.put("status", "JOB_COMPLETE");
                break;
            case PrintJobEvent.JOB_CANCELED:
                json.put("status", "JOB_CANCELED");
                break;
            default:
                json.put("status", "UNKNOWN");
        }
        return json.encode();
    }

    @Override
    public void start(Promise<Void> startFuture) throws Exception {

        // Messages on this address are accepted and dropped.
        vertx.eventBus().consumer("printer:status", m -> {});

        vertx.eventBus().consumer("printer:print", m -> {
            print(m);
        });

        vertx.eventBus().consumer("printer:print-test-page", m -> {
            JsonObject msgBody = (JsonObject) m.body();
            String handlerID = msgBody.getString("handlerID");
            // Overwrites title and data on the received body before reusing print, so any data the
            // caller sent is replaced by the fixed test text.
            msgBody.put("title", "A test page");
            msgBody.put("data", "TEST PAGE\nGTI Printer Proxy - VB30\nLetwe");
            print(m);
        });

        vertx.eventBus().consumer("printer:printers?", m -> {
            printers(m);
        });

        vertx.eventBus().consumer("printer:printers-models?", m -> {
            printersModels(m);
        });

        startFuture.complete();
    }

    /**
     * Imprime o documento.
     *
     * @see PrinterProxyService#print(String, String, String, javax.print.event.PrintJobListener)
     */
    private void print(Message<?> m) {
        JsonObject msgBody = (JsonObject) m.body();
        String handlerID = msgBody.getString("handlerID");
        // Defaults to "api"; only "ws" changes the shape of the NO_DATA message below.
        String source = msgBody.getString("sourceType", "api");
        String data = msgBody.getString("data");
        String title = msgBody.getString("title");
        // Imprime na impressora selecionada pelo usuário; sem ela, print falha com PRN_NOT_DEFINED.
        PrinterDetail pd = null;
        try {
            // This name is served by a local repository, so the lookup works even when the RMI
            // registry was never found.
            PrinterResourceApi api = GppClientRegistry.instance().lookup("PrinterResourceApi");
            // The selection is keyed by the JVM's user.name, the OS account running this process.
            pd = api.get(System.getProperty("user.name"));
        } catch (RemoteException e) {
            logger.error("Erro ao ler a impressora selecionada", e);
        }
        String printOn = pd == null ? null : pd.getName();
        // With a blank title, the name becomes "[GPP:<current millis>] GTI Printer Proxy".
        String jobName = "[GPP:" + System.currentTimeMillis() + "] " + Strings.ifBlank(title, "GTI Printer Proxy");
        if (Strings.isBlank(data)) {
            JsonObject json = new JsonObject();
            // A "ws" source gets a printer:status message with status NO_DATA; any other source
            // gets success false with reason NO_DATA.
            if ("ws".equals(source)) {
                json.put("topic", "printer:status");
                json.put("printer", printOn);
                json.put("status", "NO_DATA");
            } else {
                json.put("success", false);
                json.put("reason", "NO_DATA");
            }
            // The message goes to handlerID only; the original message is neither replied to nor
            // failed on this path.
            vertx.eventBus().send(handlerID, json.encode());
            return;
        }
        try {
            // Every callback forwards its event unchanged through status(), so the caller sees all
            // six event kinds.
            new PrinterProxyService().print(printOn, jobName, data, new javax.print.event.PrintJobListener() {
                @Override
                public void printJobRequiresAttention(PrintJobEvent pje) {
                    vertx.eventBus().send(handlerID, status(pje, source, printOn));
                }

                @Override
                public void printJobNoMoreEvents(PrintJobEvent pje) {
                    vertx.eventBus().send(handlerID, status(pje, source, printOn));
                }

                @Override
                public void printJobFailed(PrintJobEvent pje) {
                    vertx.eventBus().send(handlerID, status(pje, source, printOn));
                }

                @Override
                public void printJobCompleted(PrintJobEvent pje) {
                    vertx.eventBus().send(handlerID, status(pje, source, printOn));
                }

                @Override
                public void printJobCanceled(PrintJobEvent pje) {
                    vertx.eventBus().send(handlerID, status(pje, source, printOn));
                }

                @Override
                public void printDataTransferCompleted(PrintJobEvent pje) {
                    vertx.eventBus().send(handlerID, status(pje, source, printOn));
                }
            });
        } catch(GppException e) {
            // On failure, a plain-text status rather than JSON goes to handlerID, and the original
            // message is also failed with code -1, so a sender using request gets a failure reply.
            vertx.eventBus().send(handlerID, ":printer:status;;FAIL: " + e.getGppErrorCode().code());
            m.fail(-1, e.getGppErrorCode().code());
        } catch(Exception e) {
            logger.error("Erro ao enviar impressão", e);
            vertx.eventBus().send(handlerID, ":printer:status;;FAIL: " + e.getMessage());
            m.fail(-1, e.getMessage());
        }
    }

    /**
     * Replies {"success":true} on the message itself.
     */
    private void ping(Message<?> m) {
        JsonObject json = new JsonObject();
        json.put("success", true);
        m.reply(json.encode());
    }

    /**
     * Responde com a lista de impressoras instaladas localmente.
     */
    private void printers(Message<?> m) {
        // Answers through m.reply, so the sender must use request to receive the list.
        List<PrinterInfo> printers = PrinterProxyService.printers(true);
        JsonObject json = new JsonObject();
        json.put("success", true);
        json.put("printers", new JsonArray(printers));
        m.reply(json.encode());
    }

    /**
     * Responde com a lista de modelos de impressora suportados, na chave
     * "content".
     */
    private void printersModels(Message<?> m) {

        // The list is fixed in code: six models with ids "1" to "6", in this order.
        List<PrinterModel> models = new ArrayList<>();
        PrinterModel model = new PrinterModel();
        model.setId("1");
        model.setMake("Zebra");
        model.setModel("TLP-2844");
        models.add(model);
        model = new PrinterModel();
        model.setId("2");
        model.setMake("Zebra");
        model.setModel("GC-420T");
        models.add(model);
        model = new PrinterModel();
        model.setId("3");
        model.setMake("Zebra");
        model.setModel("ZD-220");
        models.add(model);
        model = new PrinterModel();
        model.setId("4");
        model.setMake("Zebra");
        model.setModel("ZT-230");
        models.add(model);
        model = new PrinterModel();
        model.setId("5");
        model.setMake("Zebra");
        model.setModel("S4M");
        models.add(model);
        model = new PrinterModel();
        model.setId("6");
        model.setMake("Zebra");
        model.setModel("ZT410");
        models.add(model);

        JsonObject json = new JsonObject();
        json.put("success", true);

        json.put("content", new JsonArray(models));

        m.reply(json.encode());
    }

}
