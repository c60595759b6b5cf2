package br.com.ixvarix.printerproxy.agent.db;

import java.sql.Connection;

/**
 * Provider in place until a real one is set in {@link Database}: it starts and stops nothing and has
 * no connection to give.
 */
public class NullDatabaseProvider implements DatabaseProvider {

    @Override
    public void start(String workDir, String installId) {
    }

    @Override
    public void stop() {
    }

    @Override
    public Connection getConnection() {
        // Any code asking for a connection before a real provider is set ends here instead of
        // getting null.
        throw new IllegalStateException("Nenhum banco de dados configurado.");
    }

}
