/*
 * Keeps the listening-port preference as a one-entry map under the key "port" in
 * "Preferences.dat", falling back to 8080.
 */
package br.com.ixvarix.printerproxy.user.backend.repo;

import br.com.ixvarix.printerproxy.agent.api.PreferencesResourceApi;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferencesRepository extends AbstractRepository<Map> implements PreferencesResourceApi {

    private static final Logger logger = LoggerFactory.getLogger(PreferencesRepository.class);

    private static final int DEFAULT_PORT = 8080;

    public PreferencesRepository() {
        super("Preferences");
    }

    @Override
    public void save(int port) throws RemoteException {
        logger.debug("Salvando porta {}", port);
        // Each save writes a fresh map, so the file holds only the "port" entry afterwards.
        Map<Object, Object> map = new HashMap<>(1);
        map.put("port", port);
        write(map);
    }

    @Override
    public int get() throws RemoteException {
        Map<Object, Object> map = read();
        Number port = null;
        if (map != null) {
            // Casting to Number rather than Integer accepts any numeric type held in the loaded
            // map; intValue then turns, for example, 8080L into 8080.
            port = (Number) map.get("port");
        }
        // A missing file result or a missing key both give DEFAULT_PORT.
        return port != null ? port.intValue() : DEFAULT_PORT;
    }
}
