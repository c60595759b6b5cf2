/*
 * Gives callers get and update for proxy options, each running a fresh repository inside a
 * connection wrapper.
 */
package br.com.ixvarix.printerproxy.agent.config;

import br.com.ixvarix.printerproxy.config.ProxyOptions;

import java.sql.Connection;
import java.sql.SQLException;

public class ProxyOptionsService {

    public ProxyOptionsService() {
    }

    public ProxyOptions get() {
        // Reads through NonTransactional, whose afterRun rolls the connection back.
        return (new NonTransactional<ProxyOptions>() {
            @Override
            public ProxyOptions run(Connection cn) throws SQLException {
                return (new ProxyOptionsRepository(cn).read(null));
            }
        }).execute();
    }
    
    public void update(final ProxyOptions info) {
        (new Transactional<Void>() {
            @Override
            public Void run(Connection cn) throws SQLException {
                // Writes through Transactional, whose afterRun commits the connection; a null info
                // stores a null value.
                ProxyOptionsRepository repo = new ProxyOptionsRepository(cn);
                repo.write(info);
                return null;
            }
        }).execute();
    }

}
