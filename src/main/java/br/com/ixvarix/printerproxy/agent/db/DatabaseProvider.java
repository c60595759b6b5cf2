/*
 * Connection source contract: start, hand out connections, then stop.
 */
package br.com.ixvarix.printerproxy.agent.db;

import java.sql.Connection;

public interface DatabaseProvider {
    
    void start(String workDir, String installId);
    
    void stop();
    
    Connection getConnection();

}
