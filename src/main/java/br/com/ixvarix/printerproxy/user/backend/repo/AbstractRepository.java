/*
 * Stores one object per subclass in a file named "<entityName>.dat" inside a "data" folder under
 * the directory given by the "gpp.work" system property. Subclasses give the entity name to the
 * constructor. The class passed to FileRepository.load comes from Generics.getTypeArgument(this).
 * Both write and read create the folder if it is absent and resolve the same path, so a read
 * returns what the last write stored. Every failure in either method surfaces as a
 * GppUserException tagged WRITE_USER_DATA or READ_USER_DATA.
 */
package br.com.ixvarix.printerproxy.user.backend.repo;

import br.com.ixvarix.printerproxy.FileRepository;
import br.com.ixvarix.printerproxy.GppFileException;
import br.com.ixvarix.printerproxy.user.GppUserException;
import br.com.ixvarix.printerproxy.user.UserError;
import br.com.gradeti.fwk.util.Generics;

import com.obadaro.jinah.common.util.Preconditions;
import com.obadaro.jinah.common.util.Strings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRepository<T> {

    private static final Logger logger = LoggerFactory.getLogger(AbstractRepository.class);

    /**
     * Evaluated once per instance at construction, so "gpp.work" must already be set. If it is
     * unset, System.getProperty returns null and Paths.get throws NullPointerException, so the
     * repository cannot be built.
     */
    protected final Path DATA_DIR = Paths.get(System.getProperty("gpp.work"), "data");

    private final String entityName;
    private final Class<T> entityType;

    public AbstractRepository(String entityName) {
        // The name becomes the file name, so a blank name is rejected before any path is formed.
        Preconditions.checkArgument(Strings.isNotBlank(entityName), "entityName is required");
        this.entityName = entityName;
        this.entityType = Generics.getTypeArgument(this);
    }

    protected void write(T printerDetail) throws RemoteException {
        try {
            ensureThatPathExists(DATA_DIR);
            Path file = DATA_DIR.resolve(entityName + ".dat");
            logger.debug("WRITE {} TO {}", entityName, file);
            FileRepository.write(file, printerDetail);
        } catch (GppFileException e) {
            logger.error("Erro ao salvar {}: {}", entityName, e.getMessage(), e);
            // Only NOT_A_FILE and WRITE_ACCESS get specific messages. A null error type, or any
            // other type, falls through to the generic exception, which carries the original
            // message.
            if(e.getErrorType() != null) {
                switch (e.getErrorType()) {
                    case NOT_A_FILE:
                        throw new GppUserException(UserError.WRITE_USER_DATA, "Caminho inválido.");
                    case WRITE_ACCESS:
                        throw new GppUserException(UserError.WRITE_USER_DATA, "Usuário sem permissão de escrita.");
                }
            }
            throw new GppUserException(UserError.WRITE_USER_DATA, e.getMessage());
        } catch (Exception e) {
            logger.error("Erro ao salvar {}", entityName, e);
            throw new GppUserException(UserError.WRITE_USER_DATA, e.getMessage());
        }
    }

    protected T read() {
        try {
            ensureThatPathExists(DATA_DIR);
            Path file = DATA_DIR.resolve(entityName + ".dat");
            logger.debug("READ {} FROM {}", entityName, file);
            return FileRepository.load(file, this.entityType);
        } catch (GppFileException e) {
            logger.error("Erro ao recuperar {}: {}", entityName, e.getMessage(), e);
            // Mirrors write but maps READ_ACCESS instead of WRITE_ACCESS. Unmatched or null types
            // again fall through to the generic message.
            if(e.getErrorType() != null) {
                switch (e.getErrorType()) {
                    case NOT_A_FILE:
                        throw new GppUserException(UserError.READ_USER_DATA, "Caminho inválido.");
                    case READ_ACCESS:
                        throw new GppUserException(UserError.READ_USER_DATA, "Usuário sem permissão de leitura.");
                }
            }
            throw new GppUserException(UserError.READ_USER_DATA, e.getMessage());
        } catch (Exception e) {
            logger.error("Erro ao recuperar {}", entityName, e);
            throw new GppUserException(UserError.READ_USER_DATA, e.getMessage());
        }
    }

    /**
     * The result of mkdirs is not checked, so a folder that cannot be created is only noticed when
     * FileRepository later touches the file.
     */
    private void ensureThatPathExists(Path path) {
        if (!path.toFile().exists()) {
            path.toFile().mkdirs();
        }
    }
}
