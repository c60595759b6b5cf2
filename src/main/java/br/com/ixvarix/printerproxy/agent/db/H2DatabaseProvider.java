/*
 * Backs the database with an H2 file database under the work directory, shared through a JDBC
 * connection pool. start loads the driver, builds the pool and opens one connection to validate
 * it; getConnection hands out pooled connections with auto-commit off; stop disposes the pool.
 * getConnection needs a completed start, as the pool is null before it and after stop.
 */
package br.com.ixvarix.printerproxy.agent.db;

import br.com.ixvarix.printerproxy.agent.AgentError;
import br.com.ixvarix.printerproxy.agent.GppAgentException;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;

import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2DatabaseProvider implements DatabaseProvider {

    private static final Logger LOG = LoggerFactory.getLogger(H2DatabaseProvider.class);
    
    private static final int POOL_MAX_CONNECTIONS = 10;

    private JdbcConnectionPool pool;

    public H2DatabaseProvider() {
    }

    @Override
    public void start(String workDir, String installId) {

        LOG.info("Configurando H2 database provider...");

        try {
            Class.forName("org.h2.Driver");
        } catch (ClassNotFoundException e) {
            throw new GppAgentException(AgentError.DB_CONNECTION_ERROR, e, "H2", "JDBC driver ausente.");
        }
        
        // Example: workDir "work" and installId "abc" give
        // "jdbc:h2:work/data/gpp-abc;IGNORECASE=TRUE;" with a Unix separator.
        String url = "jdbc:h2:" + Paths.get(workDir, "data", "gpp-" + installId).toString() + ";IGNORECASE=TRUE;";

        try {
            LOG.info("Criando pool de conexões...");
            pool = JdbcConnectionPool.create(url, "sa", "");
            pool.setMaxConnections(POOL_MAX_CONNECTIONS);
            // Borrowing and at once closing one connection makes an open failure surface here
            // instead of at first use.
            try (Connection c = getConnection()) {
                LOG.info("Configuração validada.");
            }
            LOG.info("Pronto.");
        } catch (Exception e) {
            // Only a SQLException wrapped as the cause has its SQL state reported; other failures
            // report their message.
            if (e.getCause() instanceof SQLException) {
                SQLException se = (SQLException) e.getCause();
                // For this one error code a lock-file hint is logged before rethrowing.
                if (90020 == se.getErrorCode()) {
                    LOG.error("Encontrei um arquivo de lock preexistente para o banco de dados. Isso pode indicar que já "
                            + "existe um serviço do agente em execução ou que a sessão anterior foi terminada de forma anormal. "
                            + "Se não houver serviço do GPP Agent em execução, apague o arquivo de lock e reinicie o serviço.");
                }
                throw new GppAgentException(AgentError.DB_CONNECTION_ERROR, e, "H2", se.getSQLState());
            }
            throw new GppAgentException(AgentError.DB_CONNECTION_ERROR, e, "H2", e.getMessage());
        }
    }

    @Override
    public void stop() {
        if (pool != null) {
            LOG.info("Encerrando H2 database.");
            pool.dispose();
            // Clearing the field makes a second stop do nothing.
            pool = null;
        }
    }

    @Override
    public Connection getConnection() {
        Connection cn = null;
        try {
            cn = pool.getConnection();
            if (LOG.isDebugEnabled()) {
                LOG.debug("H2 pool | # Active Connections: {}", pool.getActiveConnections());
            }
            // With auto-commit off, changes persist only when the caller commits, as Transactional
            // does.
            cn.setAutoCommit(false);
            return cn;
        } catch (SQLException e) {
            try {
                // If setAutoCommit fails after borrowing, the connection is closed so it does not
                // stay checked out.
                if (cn != null) {
                    cn.close();
                }
            } catch (SQLException e1) {
                LOG.error("Erro ao fechar conexão", e1);
            }
            throw new RuntimeException("Erro ao obter conexão.", e);
        }
    }

}
