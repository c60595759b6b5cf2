/*
 * Keeps proxy options as JSON under the key "proxy" in the default key/value file, and each read
 * first clears a leftover installation-info entry from that same file.
 */
package br.com.ixvarix.printerproxy.agent.config;

import br.com.ixvarix.printerproxy.config.ProxyOptions;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A repository class based on key/value storage for proxy options.
 */
public class ProxyOptionsRepository extends AbstractFsRepository<ProxyOptions> {
	
	private static final Logger logger = LoggerFactory.getLogger(ProxyOptionsRepository.class);
	
	private static final String KEY = "proxy";

	public ProxyOptionsRepository(Connection cn) {
		super(cn);
	}

	@Override
	public ProxyOptions read(Object id) {
		
		// Remove informações de instalação que não pertencem mais a este arquivo
		if (readValue("installation-info") != null) {
			logger.info("Removida as informações de instalação do arquivo key_value.dat (agora apenas contém info de proxy");
			// Writing null keeps the key but maps it to null, so readValue returns null afterwards
			// and this cleanup runs only once per file.
			writeValue("installation-info", null);
	    }
		
		String value = readValue(KEY);
		if (value != null) {
			return gson.fromJson(value, ProxyOptions.class);
		}
		return null;
	}

	@Override
	public void write(ProxyOptions data) {
		// A null argument stores a null value, which read then reports as no options.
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
