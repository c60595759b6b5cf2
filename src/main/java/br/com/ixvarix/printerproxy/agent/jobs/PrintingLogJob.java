/*
 * Scans each operating-system user directory for a queue of print record files and posts each file
 * to the tenant's print endpoint, deleting it once the server answers 204. run picks the users
 * whose installation info has a tenant id. processUserQueue removes misnamed files and orders the
 * rest by their timestamp name. sync sends one file and pauses, and send performs the HTTP POST.
 * Files that fail to send stay on disk and are retried the next time the task runs.
 */
package br.com.ixvarix.printerproxy.agent.jobs;

import br.com.ixvarix.printerproxy.agent.AgentError;
import br.com.ixvarix.printerproxy.config.InstallationInfo;
import br.com.ixvarix.smart.GtiSmartClient;
import br.com.ixvarix.tinyhttp.restclient.ClientResponse;
import br.com.ixvarix.tinyhttp.restclient.Resource;
import br.com.ixvarix.tinyhttp.restclient.ResourceImpl;
import br.com.ixvarix.tinyhttp.utils.Streams;

import com.obadaro.jinah.common.util.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.TimerTask;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processa os arquivos de impressão de cada usuário e os envia ao GTI Smart, por via HTTP.
 * <p> Após o arquivo ser enviado, o mesmo é excluído. Arquivos cujo nome não segue o padrão
 * <code>yyyyMMddHHmmss-SSS</code> também são excluídos. </p>
 */
@Deprecated
public class PrintingLogJob extends TimerTask
{
    private static final Logger logger = LoggerFactory.getLogger(PrintingLogJob.class);
    private static final String DATE_PATTERN = "yyyyMMddHHmmss-SSS";
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern(DATE_PATTERN);
    /**
     * Applied after every file, sent or not, so a queue of 10 files takes at least 10 seconds.
     */
    private static final int SYNC_PAUSE = 1000; // milissegundos: 1 segundo
    private static final int SC_NO_CONTENT = 204;

    public PrintingLogJob()
    {
        super();
    }

    @Override
    public void run()
    {
        logger.info("Iniciando " + this.getClass().getSimpleName());
        logger.debug("Tentará achar instalação para cada um dos usuários do sistema operacional: {}",
                        Arrays.toString(JobUtils.listUsersDirs().toArray()));
        try
        {
            // The try wraps the whole loop, so an exception thrown while reading one user's
            // installation info skips every user after it; failures inside a queue are caught by
            // processUserQueue and do not stop the loop.
            JobUtils.listUsersDirs().forEach((userDir) ->
                    {
                        InstallationInfo installationInfo = JobUtils.getInstallationInfoFromUserDir(userDir);
                        if (installationInfo != null && Strings.isNotBlank(installationInfo.getTenantId()))
                        {
                            // The shared prints directory is itself the queue; any other user
                            // directory has its queue at a path derived from it.
                            Path queuePath = userDir;
                            if(!userDir.equals(JobUtils.PRINTS_PATH))
                            {
                                queuePath = JobUtils.getQueuePathFromUserDir(userDir);
                            }
                            if(queuePath.toFile().exists())
                            {
                                logger.info("Diretório '{}': processando arquivos de impressão.",
                                            queuePath.toFile().toString());
                                processUserQueue(installationInfo.getTenantId(), queuePath);
                            }
                            else
                            {
                                logger.info("Diretório '{}': não existe arquivos de impressão a processar.",
                                                queuePath.toFile().toString());
                            }
                        }
                    });
        }
        catch (Exception e)
        {
            logger.error(AgentError.PRINT_LOG_LIST.messageTemplate(), e);
        }
    }

    private void processUserQueue(String tenantId, Path queuePath)
    {
        // try-with-resources closes the directory listing, which keeps the directory open until
        // the stream is closed.
        try (Stream<Path> lista = Files.list(queuePath))
        {
            Stream<Path> arquivos = lista
                            // Filtra por aqueles com padrão de data correto
                            .filter((file) ->
                            {
                                String fileName = file.getFileName().toString();
                                try
                                {
                                    // The whole name must match: 14 digits, a hyphen and 3
                                    // millisecond digits, 18 characters in all, so a name with any
                                    // extension fails to parse.
                                    LocalDateTime.parse(fileName, FORMATTER);
                                    return true;
                                }
                                catch (DateTimeParseException parseError)
                                {
                                    // Deletion is a side effect of the filter, and a failed
                                    // deletion is only logged, so the same file is skipped again
                                    // on the next run.
                                    try
                                    {
                                        logger.warn("Removendo arquivo fora do padrão: {}", fileName);
                                        Files.delete(file);
                                    }
                                    catch (Exception removeError)
                                    {
                                        logger.error(AgentError.PRINT_LOG_REMOVE_UNEXPECTED.messageTemplate(),
                                                        fileName, removeError);
                                    }
                                }
                                return false;
                            });
            // Names are fixed-width digits, so sorted order matches timestamp order and the oldest
            // record is sent first; sorted also consumes the whole filter, so every misnamed file
            // is handled before the first upload. An unexpected exception from sync ends this
            // user's queue at that file.
            arquivos.sorted().forEach((path) -> sync(tenantId, path));
        }
        catch(Exception e)
        {
            logger.error(AgentError.PRINT_LOG_PROCESS_USER.messageTemplate(), queuePath, e);
        }
    }

    private void sync(String tenantId, Path path)
    {
        try
        {
            File file = path.toFile();
            // canRead is checked first so an unreadable file is never opened; the file is removed
            // only when send confirms the upload.
            if(file.canRead() && send(tenantId, file))
            {
                file.delete();
            }
            // An interrupt during the pause is logged and the loop goes on to the next file.
            Thread.sleep(SYNC_PAUSE);
        }
        catch (InterruptedException e)
        {
            logger.warn("Thread interrupted.", e);
        }
    }

    private boolean send(String tenantId, File file)
    {
        // The whole file is read into one string as the JSON body; the tenant id goes in both the
        // URL and the X-GTI-TID header.
        try(FileInputStream fis = new FileInputStream(file);)
        {
            Resource resource = new ResourceImpl(syncURL(tenantId));
            resource.contentType("application/json");
            resource.header("X-GTI-TID", new String[] {tenantId});
            ClientResponse response = resource.post(Streams.asString(fis));
            // Only 204 counts as delivered: a non-error status such as 200 returns false without
            // logging, so the file stays for a later run, while error statuses are logged with
            // their code.
            if (!JobUtils.isErrorCode(response.getStatusCode()))
            {
                return response.getStatusCode() == SC_NO_CONTENT;
            }
            logger.error(AgentError.PRINT_LOG_SYNC.messageTemplate(), response.getStatusCode());
            fis.close();
        }
        catch (URISyntaxException e)
        {
            logger.warn("Invalid GTI Smart URI.", e);
        }
        catch (IOException e)
        {
            logger.error(AgentError.PRINT_LOG_READ.messageTemplate(), file.getName(), e);
        }
        return false;
    }

    /**
     * For tenant t1 the result is the GTI Smart host followed by
     * /gti-smart/mqtt-bridge/t1/gpp/prints; a tenant id with characters a URI does not allow makes
     * send log a warning and return false.
     */
    private URI syncURL(String tenantId) throws URISyntaxException
    {
        return new URI(GtiSmartClient.host() + getSyncPath(tenantId));
    }
    
    private static String getSyncPath(String tenantId)
    {
        return "/gti-smart/mqtt-bridge/" + tenantId + "/gpp/prints";
    }
}
