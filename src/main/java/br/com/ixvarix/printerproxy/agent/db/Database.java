/*
 * Single process-wide database access point that forwards start, stop and getConnection to a
 * replaceable provider, so setProvider must run before start for that provider to be used.
 */
package br.com.ixvarix.printerproxy.agent.db;

import java.sql.Connection;

import org.apache.log4j.Logger;

public enum Database implements DatabaseProvider {

    INSTANCE;

    private static final Logger logger = Logger.getLogger(Database.class.getName());

    /**
     * Holds a NullDatabaseProvider until setProvider replaces it.
     */
    private DatabaseProvider delegate = new NullDatabaseProvider();

    public static Database getInstance() {
        return INSTANCE;
    }

    public void setProvider(DatabaseProvider provider) {
        delegate = provider;
    }
    
    @Override
    public void start(String workDir, String installId) {
        logger.info("Configurando banco de dados...");
        try {
            delegate.start(workDir, installId);
            logger.info("Banco de dados configurado.");
        } catch (Exception e) {
            // Any provider failure, checked or not, is rethrown as a RuntimeException keeping the
            // original cause.
            throw new RuntimeException("Erro ao iniciar banco de dados.", e);
        }
    }

    @Override
    public void stop() {
        delegate.stop();
    }

    @Override
    public Connection getConnection() {
        return delegate.getConnection();
    }

}
