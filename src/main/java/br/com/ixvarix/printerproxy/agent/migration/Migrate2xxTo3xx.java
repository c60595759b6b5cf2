/*
 * Copies a legacy installation data file into the data directory of each user who has the older
 * installation directory but no installation info yet. Afterwards, the legacy file is removed, but
 * only when no copy has failed. migrate makes one pass over JobUtils' user listing, and the static
 * falhou flag carries the outcome from the per-user loop to the deletion step.
 */
package br.com.ixvarix.printerproxy.agent.migration;

import br.com.ixvarix.printerproxy.agent.jobs.JobUtils;
import br.com.ixvarix.printerproxy.config.InstallationInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Realiza migração de instalações provenientes de versões anteriores para 3.X.X.
 * <p>
 * Copia o arquivo <i>C:\Windows\vb360-gpp\whoami.dat</i> para o <i>InstallationInfo.dat</i> de cada usuário
 * que ainda não possui dados de instalação. Se nenhuma cópia falhar, o arquivo antigo é excluído.
 * </p>
 */
public class Migrate2xxTo3xx
{
    private static final Logger logger = LoggerFactory.getLogger(Migrate2xxTo3xx.class);
    /**
     * Set to true when any user's copy throws; it decides whether the legacy file is deleted at
     * the end.
     */
    private static boolean falhou = false;
    
    public static void migrate()
    {
        logger.info("Iniciando migração...");
        
        File selectedBackupFile = new File("C:\\Windows\\vb360-gpp\\whoami.dat");
        // With no legacy file there is nothing to migrate, and the user loop is skipped entirely.
        if(!selectedBackupFile.exists()) 
        {
            logger.info("Sem arquivos de versões anteriores.");
            return;
        }
        logger.debug("Irá realizar backup a partir dos dados em '{}'", selectedBackupFile.toString());
        JobUtils.listUsersDirs().forEach((userDir) ->
        {
            if (JobUtils.isThereCabtecPathFromUserDir(userDir))
            {
                InstallationInfo info = JobUtils.getInstallationInfoFromUserDir(userDir);
                // Users whose installation info already loads are left untouched, so calling
                // migrate again does not overwrite their data.
                if (info == null)
                {
                    try
                    {
                        copy(selectedBackupFile, userDir);
                        logger.info("Migração realizada com sucesso para usuário '{}'", userDir);
                    }
                    catch (IOException e)
                    {
                        // Only the exception message is logged, and the loop continues with the
                        // remaining users.
                        logger.error("Falha na migração para usuário '{}'. Motivo: {}", userDir, e.getMessage());
                        falhou = true;
                    }
                }
                else
                {
                    logger.info("Usuário '{}' já possui dados de instalação", userDir);
                }
            }
        });
        // Excluir dados anteriores
        if(!falhou)
        {
            // Users skipped for lacking the older directory do not block this deletion; only a
            // failed copy does.
            try
            {
                Files.delete(selectedBackupFile.toPath());
                logger.info("Migração realizada com sucesso e arquivo '{}' excluído.", selectedBackupFile.toString());
            }
            catch (IOException e)
            {
                logger.error("Erro ao excluir arquivo.", e);
            }
        }
    }
    
    private static void copy(File selectedBackupFile, Path userDir) throws IOException
    {
        // REPLACE_EXISTING makes the copy overwrite any file already at the target; the data
        // directory must already exist or Files.copy throws.
        Files.copy(selectedBackupFile.toPath(), 
                        JobUtils.getDataPathFromUserDir(userDir).resolve("InstallationInfo.dat"), 
                        StandardCopyOption.REPLACE_EXISTING);
    }
    
}
