/*
 * Keeps the printing API port as decimal text under one fixed key of the default key/value file,
 * converting between Integer and String on each read and write.
 */
package br.com.ixvarix.printerproxy.agent.config;

import java.sql.Connection;

public class PrintingApiRepository extends AbstractFsRepository<Integer> {
    
    private static final String KEY = "printing_api:port";
    
    public PrintingApiRepository(Connection cn) {
        super(cn);
    }

    @Override
    public Integer read(Object userId) {
        String value = readValue(KEY);
        if (value != null) {
            // Throws NumberFormatException if the stored text is not a decimal integer.
            return Integer.parseInt(value);
        }
        return null;
    }

    @Override
    public void write(Integer port) {
        String value = null;
        if (port != null) {
            value = port.toString();
        }
        writeValue(KEY, value);
    }

    @Override
    public void remove(Object userId) {
        writeValue(KEY, null);
    }

}
