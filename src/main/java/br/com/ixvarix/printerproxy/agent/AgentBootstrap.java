/*
 * Starts the agent process. The static block points Log4j at the agent configuration before any
 * logger is made. main then brings up, in order, the work directory property, a shutdown hook, the
 * H2 database, the proxy setup, the RMI registry with its services, the ready state, status
 * checks, migration and the recurring jobs. Any Exception in that sequence is logged and ends the
 * JVM with exit code -1, which also runs the shutdown hook. The hook moves the shared state to
 * shutting down, then stops the scheduler and the database.
 */
package br.com.ixvarix.printerproxy.agent;

import br.com.ixvarix.printerproxy.GppConstants;
import br.com.ixvarix.printerproxy.agent.api.AboutGppAgentApi;
import br.com.ixvarix.printerproxy.agent.api.AboutGppAgentApiImpl;
import br.com.ixvarix.printerproxy.agent.api.AgentStateValue;
import br.com.ixvarix.printerproxy.agent.api.ClientResourceApi;
import br.com.ixvarix.printerproxy.agent.api.ClientResourceService;
import br.com.ixvarix.printerproxy.agent.api.GppAgentStateApi;
import br.com.ixvarix.printerproxy.agent.api.GppAgentStateApiImpl;
import br.com.ixvarix.printerproxy.agent.api.PingResourceApi;
import br.com.ixvarix.printerproxy.agent.api.PingResourceService;
import br.com.ixvarix.printerproxy.agent.api.ProxyOptionsResourceApi;
import br.com.ixvarix.printerproxy.agent.api.ProxyOptionsResourceService;
import br.com.ixvarix.printerproxy.agent.api.RegistryResourceApi;
import br.com.ixvarix.printerproxy.agent.api.RegistryResourceService;
import br.com.ixvarix.printerproxy.agent.api.UpdatePrefsResourceApi;
import br.com.ixvarix.printerproxy.agent.api.UpdatePrefsResourceService;
import br.com.ixvarix.printerproxy.agent.db.Database;
import br.com.ixvarix.printerproxy.agent.db.H2DatabaseProvider;
import br.com.ixvarix.printerproxy.agent.diagnostics.StatusVerifier;
import br.com.ixvarix.printerproxy.agent.jobs.GtiSmartJob;
import br.com.ixvarix.printerproxy.agent.jobs.PrintingLogJob;
import br.com.ixvarix.printerproxy.agent.jobs.Scheduler;
import br.com.ixvarix.printerproxy.agent.migration.Migrate2xxTo3xx;
import br.com.ixvarix.printerproxy.agent.net.ProxyConfigurator;
import br.com.ixvarix.printerproxy.agent.updaterclient.GtiPrinterProxyAutoUpdateTask;
import br.com.ixvarix.printerproxy.util.GppUtils;

import java.net.URISyntaxException;
import java.rmi.server.ExportException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentBootstrap {

	/**
	 * This is assigned in main rather than at its declaration. A static initializer here would run
	 * before the static block below, so the logger would be created before the Log4j configuration
	 * location is set.
	 */
	private static Logger log;

	/**
	 * Mantém o registro RMI referenciado enquanto o agente vive.
	 */
	private static Registry registry;

	static {
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		try {
			// Throwing Error from the static initializer makes the class fail to initialize, so
			// main never runs without the agent log configuration.
			context.setConfigLocation(AgentBootstrap.class.getResource("/log4j2-agent.xml").toURI());
		} catch (URISyntaxException e) {
			LoggerFactory.getLogger("AGENT_BOOTSTRAP").error("Erro ao recuperar log4j2-agent.xml", e);
			throw new Error("Não foi possível recuperar o arquivo log4j2-agent.xml", e);
		}
	}

	public static void main(String[] args) {
		log = LoggerFactory.getLogger(AgentBootstrap.class);
		log.info("Iniciando agente...");
		try {
			// mesma pasta de trabalho do programa do usuário: a fila de impressões é a mesma
			System.setProperty("gpp.work", GppUtils.APP_WORK_DIR);
			// The hook is registered before the database starts. A failure in any later step calls
			// System.exit, and that still reaches the hook's cleanup.
			addShutdownHook();

			Database.getInstance().setProvider(new H2DatabaseProvider());
			Database.getInstance().start(GppUtils.APP_WORK_DIR, "agent");

			new ProxyConfigurator().configure();

			setupRegistry();
			// The agent reports ready only after every registry service is published. The status
			// check, migration and job scheduling all run after other processes can already see it
			// as ready.
			GppAgentContext.instance().changeState(AgentStateValue.PRONTO);
			log.info("Agente pronto.");

			new StatusVerifier().verify();
			Migrate2xxTo3xx.migrate();

			// Each job is given the current time as its first run, so it starts right away rather
			// than one period from now.
			Scheduler.instance().scheduleHourly(new GtiSmartJob(), new Date(), 1);
			Scheduler.instance().scheduleHourly(new PrintingLogJob(), new Date(), 1);
			Scheduler.instance().scheduleDaily(new GtiPrinterProxyAutoUpdateTask(), new Date());
		} catch (Exception e) {
			log.error("Erro durante a iniciação do agente", e);
			// System.exit runs the shutdown hook registered above, so the scheduler and database
			// are still stopped on a failed start.
			System.exit(-1);
		}
	}

	/**
	 * Cria o registro RMI na primeira porta livre da faixa do agente e publica os serviços com o nome
	 * simples das suas interfaces.
	 */
	private static void setupRegistry() throws Exception {
		// Ports are tried from AGENT_PORT_RANGE[0] upward until a registry is created, and a port
		// in use raises ExportException. For example, if P is taken, P+1 is tried next. If every
		// port up to AGENT_PORT_RANGE[1] is taken, the exception raised at that last port is
		// rethrown and ends main. Because registry is static, a second call would skip the loop.
		for (int port = GppConstants.AGENT_PORT_RANGE[0]; registry == null; port++) {
			try {
				registry = LocateRegistry.createRegistry(port);
				log.info("Registro RMI na porta {}", port);
			} catch (ExportException e) {
				if (port >= GppConstants.AGENT_PORT_RANGE[1]) {
					throw e;
				}
				log.debug("Porta {} ocupada.", port);
			}
		}
		// rebind replaces any earlier binding under the same name. Clients look each service up by
		// the simple name of its interface, so renaming an interface changes the lookup key.
		registry.rebind(AboutGppAgentApi.class.getSimpleName(), new AboutGppAgentApiImpl());
		registry.rebind(ClientResourceApi.class.getSimpleName(), new ClientResourceService());
		registry.rebind(GppAgentStateApi.class.getSimpleName(), new GppAgentStateApiImpl());
		registry.rebind(PingResourceApi.class.getSimpleName(), new PingResourceService());
		registry.rebind(ProxyOptionsResourceApi.class.getSimpleName(), new ProxyOptionsResourceService());
		registry.rebind(RegistryResourceApi.class.getSimpleName(), new RegistryResourceService());
		registry.rebind(UpdatePrefsResourceApi.class.getSimpleName(), new UpdatePrefsResourceService());
	}

	private static void addShutdownHook() {
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			// The state changes first, so observers hear the shutdown before the scheduler and
			// database stop.
			GppAgentContext.instance().changeState(AgentStateValue.DESLIGANDO);
			Scheduler.instance().shutdown();
			Database.getInstance().stop();
			log.warn("Agente finalizado.");
		}));
	}

}
