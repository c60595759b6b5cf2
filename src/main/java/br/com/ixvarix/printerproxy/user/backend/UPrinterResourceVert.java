/*
 * Serves the current OS user's selected printer, the list of local printers and a fixed catalog of
 * printer models over three event-bus addresses, replying with JSON that carries a "success" flag.
 * At startup, if the user has no saved selection, the ":recente" configuration is copied to the
 * user, but only when a local print service with that name exists. Reads and saves of the
 * selection go through the remote PrinterResourceApi obtained from GppClientRegistry, and a
 * RemoteException becomes a GppUserException that consume turns into a failed reply. The user is
 * always taken from the JVM's user.name property, never from the message.
 */
package br.com.ixvarix.printerproxy.user.backend;

import br.com.ixvarix.printerproxy.VertxExceptions;
import br.com.ixvarix.printerproxy.agent.api.InstallationResourceApi;
import br.com.ixvarix.printerproxy.agent.api.PrinterResourceApi;
import br.com.ixvarix.printerproxy.config.InstallationInfo;
import br.com.ixvarix.printerproxy.config.PrinterDetail;
import br.com.ixvarix.printerproxy.config.PrinterInfo;
import br.com.ixvarix.printerproxy.config.PrinterModel;
import br.com.ixvarix.printerproxy.user.GppUserException;
import br.com.ixvarix.printerproxy.user.UserError;
import br.com.ixvarix.printerproxy.user.printing.PrinterProxyService;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("rawtypes")
public class UPrinterResourceVert extends AbstractVerticle {
	private static final Logger logger = LoggerFactory.getLogger(UPrinterResourceVert.class);

	public UPrinterResourceVert() {
	}

	public void start(Promise<Void> startFuture) throws Exception {
		// The "printer" address serves both reading and saving; consume chooses between them by
		// the "method" header.
		vertx.eventBus().consumer("printer", m -> consume(m));
		vertx.eventBus().consumer("printers", m -> printers(m));
		vertx.eventBus().consumer("printers-models", m -> printersModels(m));
		
		// se o usuário não tem impressora selecionada,
		// associar a impressora anteriormente configurada em ':recente'
		try {
			PrinterResourceApi api = GppClientRegistry.instance().lookup("PrinterResourceApi");
			String user = System.getProperty("user.name");
			PrinterDetail pd = api.get(user);
			if (pd == null) {
				logger.info("Usu\u00e1rio {} sem impressora selecionada. Vou utilizar a \u00faltima configura\u00e7\u00e3o conhecida.", user);
				pd = api.get(":recente");
				if (pd != null) {
					// The recent configuration is only copied when a local print service with its
					// name is found, so a printer that no longer exists on this machine is not
					// assigned to the user.
					javax.print.PrintService printer = PrinterProxyService.getService(pd.getName());
					if (printer != null) {
						api.save(pd, user);
						logger.info("Impressora selecionada para o usu\u00e1rio {}: {}", user, pd.getName());
					}
				} else {
					logger.info("N\u00e3o h\u00e1 configura\u00e7\u00e3o de impressora anterior. O usu\u00e1rio dever\u00e1 selecionar.");
				}
			}
		} catch (RemoteException e) {
			logger.error("Erro ao recuperar informa\u00e7\u00e3o de impressora selecionada.", 
					new GppUserException(UserError.RMI_REMOTE_EXCEPTION, e));
		}
		
		startFuture.complete();
	}
	
	
	/**
	 * Any header other than "GET", including a missing one, leads to a save. Every exception from
	 * either path, including the GppUserException thrown for remote errors, becomes a failure
	 * reply with code -1 and the handled exception's message.
	 */
	private void consume(Message<?> m) {
		String method = null;
		try {
			method = m.headers().get("method");
			if (HttpMethod.GET.name().equals(method)) {
				getPrinterDetail(m);
			} else {
				savePrinterDetail(m);
			}
		} catch (Exception e) {
			logger.error("Erro {} printer", method, e);
			m.fail(-1, VertxExceptions.instance().handle(e));
		}
	}

	/**
	 * The body must be a JsonObject that maps to PrinterDetail; otherwise the cast or the mapping
	 * throws and consume fails the message.
	 */
	private void savePrinterDetail(Message<?> m) {
		String userid = System.getProperty("user.name");
		logger.debug("SavePrinterDetail para user {}", userid);
		try {
			JsonObject entity = (JsonObject) m.body();
			PrinterDetail pd = entity.mapTo(PrinterDetail.class);
			PrinterResourceApi api = GppClientRegistry.instance().lookup("PrinterResourceApi");
			api.save(pd, userid);
			
			// The new printer name is broadcast to every "printer-changed" consumer before the
			// caller gets its reply.
			vertx.eventBus().publish("printer-changed", pd.getName());
			m.reply(new JsonObject().put("success", true));
			
			// Clearing the legacy-migration flag is deferred until after the reply, so the caller
			// does not wait on a second remote call; its errors can only be logged because the
			// reply has already been sent.
			vertx.runOnContext(unused -> {
				try {
					InstallationResourceApi infoApi = GppClientRegistry.instance().lookup("InstallationResourceApi");
					InstallationInfo info = infoApi.info();
					// Boolean.TRUE.equals also covers a null flag, so the info is only saved again
					// when the flag is actually true.
					if (info != null && Boolean.TRUE.equals(info.getLegacyMigrationFailed())) {
						info.setLegacyMigrationFailed(null);
						infoApi.save(info);
					}
				} catch (Exception e) {
					logger.error("Erro ao tentar atualizar InstallationInfo par resetar a flag legacyMigrationFailed. Origem: savePrinterDetail", e);
				}
			});
			
		} catch (RemoteException e) {
			throw new GppUserException(UserError.RMI_REMOTE_EXCEPTION, e);
		}
	}

	/**
	 * When nothing is stored for the user, an empty PrinterDetail is returned instead, so
	 * "content" is always a JSON object.
	 */
	private void getPrinterDetail(Message<?> m) {
		String userid = System.getProperty("user.name");
		logger.debug("GetPrinterDetail para user {}", userid);
		try {
			PrinterResourceApi api = GppClientRegistry.instance().lookup("PrinterResourceApi");
			PrinterDetail pd = api.get(userid);
			if (pd == null) {
				pd = new PrinterDetail();
			}
			m.reply(new JsonObject().put("success", true).put("content", JsonObject.mapFrom(pd)));
		} catch (RemoteException e) {
			throw new GppUserException(UserError.RMI_REMOTE_EXCEPTION, e);
		}
	}
	
	private void printers(Message<?> m) {
		try {
			List<PrinterInfo> printers = PrinterProxyService.printers(true);
			JsonObject json = new JsonObject();
			json.put("success", true);
			json.put("printers", new JsonArray(printers));
			// Unlike the "printer" replies, this reply is an encoded JSON string rather than a
			// JsonObject, so receivers must parse it.
			m.reply(json.encode());
		} catch (Exception e) {
			logger.error("Erro GET printers", e);
			m.fail(-1, VertxExceptions.instance().handle(e));
		}
	}
	
	/**
	 * The catalog is fixed: six models with ids "1" to "6" are rebuilt on every request and
	 * replied as an encoded string under "content".
	 */
	private void printersModels(Message<?> m) {
		try {
			List<PrinterModel> models = new ArrayList<>();
			PrinterModel model;
			
			model = new PrinterModel();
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
		} catch (Exception e) {
			logger.error("Erro GET printersModels", e);
			m.fail(-1, VertxExceptions.instance().handle(e));
		}
	}

}
