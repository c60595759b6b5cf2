/*
 * Locates the GppAgent RMI registry by scanning the agent port range, then resolves remote
 * services by name. The single enum constant keeps the registry found by init() and a concurrent
 * map that caches looked-up services. init() must succeed before lookup() can reach the registry,
 * and release() drops both. Four service names are answered with new local objects, without the
 * registry. Lookup failures become GppUserException with a UserError code and the service name.
 */
package br.com.ixvarix.printerproxy.user.backend;

import br.com.ixvarix.printerproxy.GppConstants;
import br.com.ixvarix.printerproxy.agent.api.AboutGppAgentApi;
import br.com.ixvarix.printerproxy.user.GppUserException;
import br.com.ixvarix.printerproxy.user.UserError;
import br.com.ixvarix.printerproxy.user.backend.repo.InstallationInfoRepository;
import br.com.ixvarix.printerproxy.user.backend.repo.PreferencesRepository;
import br.com.ixvarix.printerproxy.user.backend.repo.PrinterRepository;
import br.com.ixvarix.printerproxy.user.printing.PrintingLogger;

import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the GppAgent RMI registry within the agent port range, then looks up,
 * caches and returns remote services by name.
 * <p>
 * Some service names are served by local implementations instead of the
 * registry.
 */
public enum GppClientRegistry {

    z_singleton;

    private final static Logger logger = LoggerFactory.getLogger(GppClientRegistry.class);

    private final static int[] PORT_RANGE = GppConstants.AGENT_PORT_RANGE;

    /**
     * Null until init() finds a registry, and null again after release(); lookup() throws
     * RMI_NOT_READY while it is null.
     */
    private Registry registry;

    /**
     * Created only by a successful init(), so release() expects init() to have succeeded first.
     */
    private ConcurrentHashMap<String, Remote> remotes;

    public static GppClientRegistry instance() {
        return z_singleton;
    }

    /**
     * @return <code>true</code> when the service is ready (registry found).
     *         Otherwise return <code>false</code>.
     */
    public boolean init() throws Exception {
        registry = this.getRegistry();
        if (registry == null) {
            logger.error("GppAgent não encontrado. Serviço está ligado?");
            return false;
        }
        // Each successful init() starts with an empty cache, so stubs from an earlier registry are
        // not reused.
        remotes = new ConcurrentHashMap<>();
        return true;
    }

    /**
     * Clears registry and lookups to help GC.
     */
    public void release() {
        registry = null;
        remotes.clear();
    }

    @SuppressWarnings("unchecked")
    public <T extends Remote> T lookup(String serviceName) {
        // These names bypass both the null-registry check and the cache, so they work before
        // init() and return a fresh object on each call.
        switch (serviceName) {
            case "PrintingLogResourceApi" : return (T) new PrintingLogger();
            case "PrinterResourceApi" : return (T) new PrinterRepository();
            case "PreferencesResourceApi": return (T) new PreferencesRepository();
            case "InstallationResourceApi": return (T) new InstallationInfoRepository();
        }

        if (registry == null) {
            throw new GppUserException(UserError.RMI_NOT_READY);
        }
        try {
            // Check-then-put is not atomic: two threads may both look up the same name, and the
            // later put wins with an equivalent stub.
            Remote r = remotes.get(serviceName);
            if (r == null) {
                r = registry.lookup(serviceName);
                remotes.put(serviceName, r);
            }
            return (T) r;
        } catch (ClassCastException e) {
            throw new GppUserException(UserError.RMI_LOOKUP_CAST, serviceName);
        } catch (NotBoundException e) {
            throw new GppUserException(UserError.RMI_LOOKUP_NOT_BOUND, serviceName);
        } catch (RemoteException e) {
            throw new GppUserException(UserError.RMI_LOOKUP, serviceName);
        }
    }

    private Registry getRegistry() throws RemoteException {
        Registry registry;
        // Both bounds are inclusive; the first port whose registry has AboutGppAgentApi bound is
        // the one used.
        for (int port = PORT_RANGE[0]; port <= PORT_RANGE[1]; port++) {
            try {
                // Creating the registry stub does not contact the server, so connection failures
                // show up at the lookup below.
                registry = LocateRegistry.getRegistry(port);
                try {
                    AboutGppAgentApi about = (AboutGppAgentApi) registry
                            .lookup(AboutGppAgentApi.class.getSimpleName());
                    logger.info("GppAgentRegistry encontrado na porta {}. About: {}", port, about.about());
                    return registry;
                } catch (ConnectException e) {
                    logger.trace("Erro de conexão ao tentar lookup. Porta: {}. Descarto. Erro: {}", port, e.getMessage());
                    // A connection error naming this particular local address stops the whole scan
                    // with a RuntimeException instead of trying the next port.
                    if (e.getMessage().contains("203.0.113.20")) throw new RuntimeException("O IP local encontrado pelo Java é inválido: 203.0.113.20. Verifique a configuração do roteador. Em algumas situações, usando wi-fi, o roteador retorna esse valor erroneamente.");
                } catch (NotBoundException e) {
                    logger.warn("Porta {} em uso por outro serviço RMI. Descarto.", port);
                } catch (Exception e) {
                    logger.error("Erro ao tentar lookup. Porta: {}. Descarto.", port, e);
                }
            } catch (ConnectIOException e) {
                // sem registro acessível nesta porta; tenta a próxima
            } catch (RemoteException e) {
                // Any other RemoteException ends the scan and propagates out of init().
                throw e;
            }
        }
        return null;
    }

}
