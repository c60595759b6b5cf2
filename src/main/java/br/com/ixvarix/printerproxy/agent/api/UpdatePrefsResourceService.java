/*
 * Saves and reads update preferences over RMI through UpdatePrefsRepository, writing inside a
 * Transactional block and reading inside a NonTransactional one. When the read yields nothing, get
 * falls back to a default built in the constructor.
 */
package br.com.ixvarix.printerproxy.agent.api;

import br.com.ixvarix.printerproxy.agent.config.NonTransactional;
import br.com.ixvarix.printerproxy.agent.config.Transactional;
import br.com.ixvarix.printerproxy.agent.config.UpdatePrefsRepository;
import br.com.ixvarix.printerproxy.config.UpdatePrefs;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdatePrefsResourceService extends UnicastRemoteObject implements UpdatePrefsResourceApi {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(UpdatePrefsResourceService.class);
    private final UpdatePrefs prefsDefault = new UpdatePrefs();

    public UpdatePrefsResourceService() throws RemoteException {
        // The default window starts at 20:00 and ends at 06:00, so it spans midnight.
        prefsDefault.setStartTime(new UpdatePrefs.HourMinute(20, 0));
        prefsDefault.setEndTime(new UpdatePrefs.HourMinute(6, 0));
    }

    @Override
    public void save(final UpdatePrefs prefs) throws RemoteException {
        logger.debug("Save");
        new Transactional<Void>() {
            @Override
            public Void run(Connection cn) throws SQLException {
                new UpdatePrefsRepository(cn).write(prefs);
                return null;
            }
        }.execute();
    }

    @Override
    public UpdatePrefs get() throws RemoteException {
        logger.debug("Get");
        UpdatePrefs up = new NonTransactional<UpdatePrefs>() {
            @Override
            public UpdatePrefs run(Connection cn) throws SQLException {
                // read receives null as its argument; a null result is replaced by the default
                // below.
                return new UpdatePrefsRepository(cn).read(null);
            }
        }.execute();

        // The same default instance is returned on every call that reads nothing.
        return up != null ? up : prefsDefault;
    }

}
