package br.com.ixvarix.printerproxy.agent.config;

import br.com.ixvarix.printerproxy.FileRepository;
import br.com.ixvarix.printerproxy.agent.AgentError;
import br.com.ixvarix.printerproxy.agent.GppAgentException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obadaro.jinah.common.util.Preconditions;
import com.obadaro.jinah.common.util.Strings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a key/value based Repository.
 * 
 * @param <T> The object type (or {@link Void}) this repository returns.
 */
public abstract class AbstractFsRepository<T> extends AbstractRepository<T> {
	
    private static final Logger logger = LoggerFactory.getLogger(AbstractFsRepository.class);
    
    protected static final String DEFAULT_KEYVALUE_TABLE = "key_value";
    
    protected static final Gson gson = new GsonBuilder().create();
    
    /**
     * Resolved once per instance from the "gpp.work" system property; if that property is unset,
     * Paths.get fails and the repository cannot be constructed.
     */
    private final Path DATA_DIR = Paths.get(System.getProperty("gpp.work"), "data");

	private final String tableName;
	
	/**
	 * Creates a new {@link AbstractFsRepository} instance.
	 * @param tableName Name of the data file (without extension).
	 * @param useless Not used.
	 */
	public AbstractFsRepository(String tableName, Connection useless) {
	    // Only the table name is kept; the Connection argument is ignored, so these repositories
	    // read and write files regardless of any transaction around them.
	    Preconditions.checkArgument(Strings.isNotBlank(tableName), "tableName?");
	    this.tableName = tableName;
	}
	
	/**
	 * Creates a new {@link AbstractFsRepository} instance with default table name.
	 * @param useless Not used.
	 */
    public AbstractFsRepository(Connection useless) {
        // All subclasses using this constructor share one file, key_value.dat, so their keys must
        // not collide.
        this(DEFAULT_KEYVALUE_TABLE, useless);
    }
	
	/**
	 * Load a specific value for the given key from this repository's table.
	 * @param key The key.
	 * @return The value, retrieved as a string, for the given key.
	 */
	protected String readValue(String key) {
        Preconditions.checkArgument(Strings.isNotBlank(key), "key?");
        
	    try {
	        
            logger.debug("Buscando dados de '{}' em DATA_DIR='{}'", key, DATA_DIR);
	        ensureThatPathExists(DATA_DIR);
	        
	        // Each table maps to one file, for example table "key_value" becomes
	        // DATA_DIR/key_value.dat.
	        Path path = DATA_DIR.resolve(tableName + ".dat");
            Map<?, ?> map = FileRepository.load(path, Map.class);
            
            // A missing or empty data file reads as no value rather than an error.
            if (map == null) {
                return null;
            }
            
            // Values are stored as strings; a key that was never written, or was written as null,
            // returns null.
            return (String) map.get(key);
	        
	    } catch (Exception e) {
	        throw new GppAgentException(AgentError.DB_KEYVALUE_READ, e, tableName, key);
	    }
	}
	
	/**
	 * Returns the whole table serialized as JSON; the key is only checked and used in the error
	 * report, not for lookup.
	 */
	protected String readValueMap(String key) {
        Preconditions.checkArgument(Strings.isNotBlank(key), "key?");
        
        try {
            
            logger.debug("Buscando dados de '{}' em DATA_DIR='{}'", key, DATA_DIR);
            ensureThatPathExists(DATA_DIR);
            
            Path path = DATA_DIR.resolve(tableName + ".dat");
            Map<?, ?> map = FileRepository.load(path, Map.class);
            
            return gson.toJson(map);
            
        } catch (Exception e) {
            throw new GppAgentException(AgentError.DB_KEYVALUE_READ, e, tableName, key);
        }
    }
	
	/**
	 * Saves the given value for the given key in this repository's table.
	 * @param key The key.
	 * @param value The value to serialize as a String.
	 */
	protected void writeValue(String key, String value) {
	    Preconditions.checkArgument(Strings.isNotBlank(key), "key?");
	    // Update is tried first so an existing file keeps its other keys; insert only runs when no
	    // file could be loaded.
	    boolean updated = this.updateValue(key, value);
	    if (!updated) {
	        insertValue(key, value);
	    }
	}
	
	/**
	 * Updates a key/value pair in the existing data file.
	 * @param key The key.
	 * @param value The value to serialize as a String.
	 * @return True if the data file existed and was updated, false otherwise.
	 */
    private boolean updateValue(String key, String value) {
        try {
            
            ensureThatPathExists(DATA_DIR);
            
            Path path = DATA_DIR.resolve(tableName + ".dat");
            Map<Object, Object> map = FileRepository.load(path, Map.class);
            
            if (map == null) {
                return false;
            }
            
            // Writing null keeps the key with a null value rather than removing it.
            map.put(key, value);
            // The whole map is rewritten on every change, so two writers racing on the same file
            // can lose each other's keys.
            FileRepository.write(path, map);
            
            return true;
            
        } catch (Exception e) {
            throw new GppAgentException(AgentError.DB_KEYVALUE_UPDATE, e, tableName, key);
        }
    }
	
    /**
     * Inserts a new key/value pair.
     * @param key The key.
     * @param value The value to serialize as a String.
     */
	private void insertValue(String key, String value) {
	    try {
	        
	        ensureThatPathExists(DATA_DIR);
	        
	        logger.debug("Salvado dados de '{}' em DATA_DIR='{}' com value='{}'", key, DATA_DIR, value);
            
            Path path = DATA_DIR.resolve(tableName + ".dat");
            Map<Object, Object> map = FileRepository.load(path, Map.class);
            
            // No file yet: start a fresh map so the first write creates the file.
            if (map == null) {
                map = new HashMap<>(1);
            }
            
            map.put(key, value);
            FileRepository.write(path, map);
	        
	    } catch (Exception e) {
	        throw new GppAgentException(AgentError.DB_KEYVALUE_INSERT, e, tableName, key);
	    }
	}
	
	/**
	 * mkdirs result is not checked; a failure surfaces later when the file is loaded or written.
	 */
	private void ensureThatPathExists(Path path) {
	    if (!path.toFile().exists()) {
	        path.toFile().mkdirs();
	    }
	}
}
