/*
 * Starts the user agent process. Class initialisation points log4j2 at log4j2-user.xml; main then
 * runs setup in a fixed order: shutdown hook, banner, network properties, the shutdown-file
 * watcher, the Vert.x verticles, and finally the gpp-agent connection. Failing to reach gpp-agent
 * is not fatal: a daemon thread retries every 15 s until it succeeds. Any other exception from the
 * setup steps logs and exits with -1.
 */
package br.com.ixvarix.printerproxy.user;

import br.com.ixvarix.printerproxy.GppException;
import br.com.ixvarix.printerproxy.VertxExceptions;
import br.com.ixvarix.printerproxy.user.backend.DiagnosticsVert;
import br.com.ixvarix.printerproxy.user.backend.GppAgentFacadeVert;
import br.com.ixvarix.printerproxy.user.backend.GppClientRegistry;
import br.com.ixvarix.printerproxy.user.backend.PrintingServiceVert;
import br.com.ixvarix.printerproxy.user.backend.UIServerBoostrapVertx;
import br.com.ixvarix.printerproxy.user.backend.UInstallationResourceVert;
import br.com.ixvarix.printerproxy.user.backend.UPreferencesResourceVert;
import br.com.ixvarix.printerproxy.user.backend.UPrinterResourceVert;
import br.com.ixvarix.printerproxy.user.backend.UProxyOptionsResourceVert;
import br.com.ixvarix.printerproxy.user.backend.UUpdatePrefsResourceVert;
import br.com.ixvarix.printerproxy.user.backend.WsReceiverVertx;
import br.com.ixvarix.printerproxy.user.printing.PrintingApiVert;
import br.com.ixvarix.printerproxy.util.GppUtils;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.security.Security;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserBootstrap {

	/**
	 * Assigned only in main, so every setup method relies on main having run first.
	 */
	private static Logger log;

	/**
	 * Verdadeiro quando a aplicação é iniciada pelo main desta classe.
	 */
	public static boolean isBootstrapIndeed = false;

	public static String installationId;
	// Arquivo cuja criação no diretório de trabalho solicita o encerramento da aplicação
	private static final String KYSMF = ".KYSMF";

	/**
	 * The watcher is started as a non-daemon thread and lives while its watch key stays valid.
	 */
	private static Thread tWatcher;

	static {
		// Reconfigures the current logger context before any logger of this class is obtained, so
		// later logging follows the user configuration.
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		try {
			context.setConfigLocation(UserBootstrap.class.getResource("/log4j2-user.xml").toURI());
		} catch (URISyntaxException e) {
			LoggerFactory.getLogger("USER_BOOTSTRAP").error("Erro ao recuperar log4j2-user.xml", e);
			// Throwing an Error from the static block makes class initialisation fail, so main
			// never runs.
			throw new Error("Não foi possível recuperar o arquivo log4j2-user.xml", e);
		}
	}

	public static void main(String[] args) {
		isBootstrapIndeed = true;

		log = LoggerFactory.getLogger(UserBootstrap.class);
		log.info("Iniciando...");

		try {
			// Registered first so the hook is in place even when a later step calls System.exit.
			addShutdownHook();
			splash();
			setupNetwork();
			setupKYSMFMonitor();
			setupPrintingService();

			// Caught separately so the HTTP services stay up while the agent connection is
			// retried.
			try {
				setupAgentEndpoint();
			} catch (Exception e) {
				log.error("Erro ao conectar com gpp-agent. Continuarei tentando.", e);
				Thread t = new Thread(() -> {
					boolean conectei = false;
					// The sleep comes before each attempt, so the first retry happens 15 s after
					// the initial failure.
					long intervalo = 15000; // a cada 15s
					while (!conectei) {
						try {
							Thread.sleep(intervalo);
						} catch (Exception e1) {
							// An interrupt ends the retry loop without connecting.
							log.warn("Saindo devido a {}", e1);
							return;
						}

						log.info("Tentando conexão com gpp-agent...");
						try {
							setupAgentEndpoint();
							conectei = true;
							log.info("GPP-AGENT CONECTADO!");
						} catch (Exception e2) {
							log.error("Ainda não consegui conectar com o gpp-agent. Motivo: {}", e2.getMessage());
						}
					}
				});
				// Daemon, so this thread alone does not keep the JVM running.
				t.setDaemon(true);
				t.start();
			}

			log.info("Iniciado.");
		} catch (GppException e) {
			log.error("Erro durante a iniciação do GppUserAgent", e);
			System.exit(-1);
		} catch (Exception e) {
			log.error("Erro não identificado durante a iniciação do GppUserAgent. Detalhes no stacktrace.", e);
			System.exit(-1);
		}
	}

	private static void setupKYSMFMonitor() {
		Path p = Paths.get(GppUtils.APP_WORK_DIR, KYSMF);
		try {
			// Deleting a file already present at startup keeps a later modify event on it from
			// triggering an immediate shutdown.
			if (Files.deleteIfExists(p)) {
				log.warn("Encontrei o arquivo {} durante startup. Removido e ignorado.", KYSMF);
			}
		} catch (IOException e) {
			log.error("Erro ao verificar existência do arquivo {}", KYSMF, e);
		}

		try {
			Path pRoot = Paths.get(GppUtils.APP_WORK_DIR);
			// Watches only creation and modification directly inside the work directory, not in
			// subdirectories.
			WatchKey wk = pRoot.register(pRoot.getFileSystem().newWatchService(), StandardWatchEventKinds.ENTRY_CREATE,
					StandardWatchEventKinds.ENTRY_MODIFY);
			tWatcher = new Thread(new Runnable() {
				@Override
				public void run() {
					while (wk.isValid()) {
						// pollEvents does not block; reset re-arms the key, and together with the
						// 5 s sleep a request is noticed within about 5 s.
						List<WatchEvent<?>> events = wk.pollEvents();
						wk.reset();
						events.forEach(we -> {
							@SuppressWarnings("unchecked")
							Path path = ((WatchEvent<Path>) we).context();
							// The event context is a relative path, so endsWith matches the file
							// name itself.
							if (path.endsWith(KYSMF)) {
								log.warn("Fui solicitado a encerrar a aplicação (KYSMF). Finalizando.");
								try {
									// o contexto do evento é relativo ao diretório observado
									pRoot.resolve(path).toFile().delete();
								} catch (Exception e) {
									log.warn("Não consegui remover o arquivo {}", path, e);
								}
								// Exit status 0 still runs the registered shutdown hook.
								System.exit(0);
								return;
							}
						});
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							// An interrupt ends the watcher loop.
							break;
						}
					}
				}
			});
			tWatcher.start();
		} catch (Exception e) {
			log.error("Erro ao configurar KYSMF monitor.", e);
		}

	}

	private static void setupPrintingService() {
		log.info("Setup Services");

		String cacheDir = System.getProperty("gpp.work") + File.separator + ".vertx";
		log.debug("Vertx cache dir em '{}'.", cacheDir);
		// Set before the Vertx instance is created so Vert.x uses it as its cache base directory.
		System.setProperty("vertx.cacheDirBase", cacheDir);

		DeploymentOptions opts = new DeploymentOptions();

		// Two event-loop threads and two worker threads serve every verticle deployed below.
		Vertx vertx = Vertx
				.vertx(new VertxOptions().setEventLoopPoolSize(2).setWorkerPoolSize(2));
		// Registered before any verticle is deployed, so verticles can call
		// VertxExceptions.handle.
		VertxExceptions.instance().setVertx(vertx);

		int workers = 1;
		// Copies the default options and runs one instance on the worker pool, for verticles that
		// block.
		DeploymentOptions workerOpts = new DeploymentOptions(opts).setWorker(true).setInstances(1);
		vertx.deployVerticle(WsReceiverVertx.class.getName());
		vertx.deployVerticle(UInstallationResourceVert.class.getName(), workerOpts);
		vertx.deployVerticle(UPreferencesResourceVert.class.getName(), opts);
		vertx.deployVerticle(UUpdatePrefsResourceVert.class.getName(), opts);
		vertx.deployVerticle(UProxyOptionsResourceVert.class.getName(), opts);
		vertx.deployVerticle(DiagnosticsVert.class.getName(), workerOpts);
		vertx.deployVerticle(PrintingServiceVert.class.getName(), opts);
		vertx.deployVerticle(GppAgentFacadeVert.class.getName(), opts);
		// PrintingApiVert is deployed only once UPrinterResourceVert's deployment has finished,
		// whether or not it succeeded.
		vertx.deployVerticle(UPrinterResourceVert.class.getName(), opts, completion -> {
			vertx.deployVerticle(new PrintingApiVert(), opts, printingCompletion -> {
				// A failed printing API deployment closes the whole Vert.x instance, stopping
				// every verticle.
				if (printingCompletion.failed()) {
					log.error("Erro ao iniciar PrintingService", printingCompletion.cause());
					vertx.close();
				}
			});
		});
		vertx.deployVerticle(new UIServerBoostrapVertx(), opts, completion -> {
			if (completion.failed()) {
				log.error("Erro ao iniciar backend", completion.cause());
				vertx.close();
				// Only a bind failure ends the process; other backend failures leave it running
				// with Vert.x closed.
				if (completion.cause() instanceof BindException) {
					System.exit(-1);
				}
			}
		});
	}

	private static void setupAgentEndpoint() {
		log.info("Setup Agent endpoint");
		try {
			// A false result from init and any non-Gpp exception both become RMI_SEM_CONEXAO, the
			// latter keeping its cause; a GppException passes through unchanged.
			if (!GppClientRegistry.instance().init()) {
				throw new GppException(UserError.RMI_SEM_CONEXAO);
			}
		} catch (GppException e) {
			throw e;
		} catch (Exception e) {
			throw new GppException(UserError.RMI_SEM_CONEXAO, e);
		}
	}

	private static void setupNetwork() {
		log.info("Setup network");
		// A TTL of 0 turns off caching of both successful and failed DNS lookups; each is set as a
		// system property and as a security property.
		System.setProperty("networkaddress.cache.ttl", "0");
		System.setProperty("networkaddress.cache.negative.ttl", "0");
		Security.setProperty("networkaddress.cache.ttl", "0");
		Security.setProperty("networkaddress.cache.negative.ttl", "0");
		// Every HTTP request made through the JDK carries this user agent.
		System.setProperty("http.agent", "Mozilla/5.0 GTIPrinterProxy/" + "@app_version@");
		// Static default, applied to every HttpURLConnection created afterwards.
		HttpURLConnection.setFollowRedirects(true);
	}

	private static void addShutdownHook() {
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {

			@Override
			public void run() {
				log.warn("Serviço finalizado graciosamente.");
			}
		}));
	}

	private static void splash() {
		// Logs a multi-line banner with the app name, version, build date and the running
		// java.home.
		log.info(new StringBuilder("\n#\n").append("# ").append("@app_name@").append(" v").append("@app_version@")
				.append("\n").append("# [").append("@build_date@").append("]\n").append("# JAVA_HOME=")
				.append(System.getProperty("java.home")).append("\n").append("# ").toString());
	}

}
