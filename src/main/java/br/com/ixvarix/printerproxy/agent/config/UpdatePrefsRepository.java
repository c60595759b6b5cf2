/*
 * Keeps update preferences as JSON under the key "update_prefs" in the default key/value file;
 * read returns null when the key is missing or set to null.
 */
package br.com.ixvarix.printerproxy.agent.config;

import br.com.ixvarix.printerproxy.config.UpdatePrefs;

import java.sql.Connection;

public class UpdatePrefsRepository extends AbstractFsRepository<UpdatePrefs> {
    
    private static final String KEY = "update_prefs";
    
    public UpdatePrefsRepository(Connection cn) {
        super(cn);
    }

    @Override
    public UpdatePrefs read(Object id) {
        String value = readValue(KEY);
        if (value != null) {
            // The same shared Gson instance that write uses to serialize rebuilds the object here.
            return gson.fromJson(value, UpdatePrefs.class);
        }
        return null;
    }

    @Override
    public void write(UpdatePrefs data) {
        String value = null;
        if (data != null) {
            value = gson.toJson(data);
        }
        writeValue(KEY, value);
    }

    @Override
    public void remove(Object id) {
        writeValue(KEY, null);
    }

}
