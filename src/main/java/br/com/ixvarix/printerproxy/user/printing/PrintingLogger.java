/*
 * Turns each print request into a JSON record and writes it as a new file in a queue directory
 * under the work dir. enqueue gathers installation and unit identification, falling back to empty
 * defaults, builds a PrintLog stamped with the current instant, pretty-prints it with Gson and
 * passes the bytes to createLog. createLog serializes writers on LOG_LOCK, makes sure the
 * directory exists under a second lock, and names each file by local time to the millisecond,
 * retrying once if the write fails.
 */
package br.com.ixvarix.printerproxy.user.printing;

import br.com.ixvarix.printerproxy.GppException;
import br.com.ixvarix.printerproxy.agent.api.PrintInfo;
import br.com.ixvarix.printerproxy.agent.api.PrintLog;
import br.com.ixvarix.printerproxy.agent.api.PrintingLogResourceApi;
import br.com.ixvarix.printerproxy.config.InstallationInfo;
import br.com.ixvarix.printerproxy.config.PrinterDetail;
import br.com.ixvarix.printerproxy.config.UnitIdentification;
import br.com.ixvarix.printerproxy.user.UserError;
import br.com.ixvarix.printerproxy.user.backend.repo.InstallationInfoRepository;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.rmi.RemoteException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrintingLogger implements PrintingLogResourceApi {
    private static final Logger logger = LoggerFactory.getLogger(PrintingLogger.class);
    /**
     * Resolved once at class initialization from the gpp.work system property, so that property
     * must already be set when this class is first used; GppUtils sets it in its static block.
     */
    private static final Path PRINTS_PATH = Paths.get(System.getProperty("gpp.work"), "queue", "prints");
    private static final Object LOCK = new Object();
    private static final Object LOG_LOCK = new Object();
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create(); 
    private static final String DATE_PATTERN = "yyyyMMddHHmmss-SSS";
    private static final int MAX_TRIES = 2;
    
    @Override
	public void enqueue(PrinterDetail printerDetail, String data, String user, String jobName,String app, String apiVer) throws RemoteException {
		try {
			InstallationInfoRepository svc = new InstallationInfoRepository();
			InstallationInfo info = svc.info();

			if (info == null) {
				info = new InstallationInfo();
				logger.warn("Não encontrei o arquivo 'whoami.dat' (InstallationInfo). Usarei valores default.");
			}

			// Defaulting the unit keeps the getExternalId call below from failing on a null unit.
			if (info.getUnit() == null) {
				info.setUnit(new UnitIdentification());
				logger.warn("InstallationInfo não possui identificação da unidade.");
			}

			PrintLog log = new PrintLog(info.getInstallId(), info.getUnit().getExternalId(), user, Instant.now().toString(), "@app_version@", printerDetail, new PrintInfo(jobName, data,app,apiVer));
			String logStr = gson.toJson(log);

			createLog(logStr.getBytes());
		} catch (Throwable e) {
			logger.error("Erro inesperado ao salvar dados de impressao.", e);
			throw new GppException(UserError.PRINT_LOG_UNEXPECTED);
		}
	}

    private static boolean queueDirectoryExists() {
        // Both locks are static, so the check is shared by every instance; createLog calls this
        // while holding LOG_LOCK, giving the lock order LOG_LOCK then LOCK. It returns false only
        // when directory creation throws.
        synchronized (LOCK) {
            if (!Files.exists(PRINTS_PATH)) {
                try {
                    Files.createDirectories(PRINTS_PATH);
                } catch (IOException e) {
                    logger.error(UserError.PRINT_LOG_SYNC_DIR.messageTemplate(), e);
                    return false;
                }
            }

            return true;
        }
    }

    private static void createLog(byte[] log) {
    	try{
	        synchronized (LOG_LOCK) {
	            try {
	
	                if(!queueDirectoryExists())
	                	throw new GppException(UserError.PRINT_LOG_SYNC_DIR);
	
	            	// With MAX_TRIES of 2 the post-decrement allows exactly two attempts: 2 > 0
	            	// runs the first with the counter left at 1, and 1 > 0 runs the second with it
	            	// at 0, where a failure is rethrown.
	            	int tryCountdown = MAX_TRIES;
	            	while(tryCountdown-- > 0) {
		            	
		                try {
		                    String fileName = LocalDateTime.now().format(DateTimeFormatter.ofPattern(DATE_PATTERN));
		                    // CREATE_NEW makes the write fail rather than overwrite when that name
		                    // already exists; any other IOException is retried the same way.
		                    Files.write(PRINTS_PATH.resolve(fileName), log, StandardOpenOption.CREATE_NEW);
		                    break;
		                } catch (IOException e) {
		                	// the file name may clash with one created in the same millisecond
		                	if(tryCountdown > 0)
		                		Thread.sleep(1);
		                	else	
		                		throw e;
		                }
	            	}
	
	            } catch (InterruptedException e) {
	            	// Restores the interrupt status cleared by the interrupted sleep before
	            	// reporting the write as failed.
	            	Thread.currentThread().interrupt();
	            	throw new GppException(UserError.PRINT_LOG_TO_FILE);
	            }
	        }
    	}catch(IOException iex) {
    		// An IOException from the last attempt leaves the lock and lands here, where it is
    		// logged and rethrown as PRINT_LOG_TO_FILE.
    		logger.error(UserError.PRINT_LOG_TO_FILE.messageTemplate(), iex);
    		throw new GppException(UserError.PRINT_LOG_TO_FILE);
    	}

    }
}
