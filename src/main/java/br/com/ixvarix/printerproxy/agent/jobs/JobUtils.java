/*
 * Provides static helpers shared by the jobs for locating the printer proxy's per-user folders and
 * reading its JSON data files. listUsersDirs yields the base folders to scan. Each path builder
 * appends .ixvarix, the app folder (with a _dev suffix in the dev environment) and a subfolder.
 * The readers resolve a file name inside the data folder and parse it with Gson, returning null
 * and logging the reason when the file is missing or cannot be parsed, so callers must check for
 * null.
 */
package br.com.ixvarix.printerproxy.agent.jobs;

import br.com.ixvarix.printerproxy.GppConstants;
import br.com.ixvarix.printerproxy.config.InstallationInfo;
import br.com.ixvarix.printerproxy.config.PrinterDetail;
import br.com.ixvarix.printerproxy.utils.UsersFolders;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobUtils {
    /**
     * Built once at class load from the gpp.work system property. If the property is unset,
     * Paths.get receives a null first part and throws, so class initialisation fails; the property
     * must be set before JobUtils is first used.
     */
    public static final Path PRINTS_PATH = Paths.get(System.getProperty("gpp.work"), "queue", "prints");

    private static final Logger logger = LoggerFactory.getLogger(JobUtils.class);

    public static final String INSTALLATION_INFO_FILENAME = "InstallationInfo.dat";

    public static final String PRINTER_DETAIL_FILENAME = "PrinterDetail.dat";

    public static final String PREFERENCES_FILENAME = "Preferences.dat";
    /**
     * Header that syncPrintApiPort uses to send the tenant id along with the port body.
     */
    public static final String H_TENANT_ID = "X-GTI-TID";

    private static Gson gson = new GsonBuilder().create();

    private JobUtils() {
    }

    /**
     * On Windows the list comes from UsersFolders; elsewhere it holds only PRINTS_PATH. Outside
     * the dev environment the data folder is then
     * <gpp.work>/queue/prints/.ixvarix/gti-printer-proxy/data.
     */
    public static List<Path> listUsersDirs() {
        List<Path> paths = new ArrayList<>();

        if (GppConstants.IS_WINDOWS) {
            paths = UsersFolders.listUsersDirs();
        } else {
            paths.add(PRINTS_PATH);
        }

        return paths;
    }

    /**
     * Returns null for a missing file or for a read or parse error. An empty file also gives null,
     * since Gson returns null when its input is already at the end.
     */
    public static InstallationInfo getInstallationInfoFromUserDir(Path userDir) {
        Path installPath = getDataPathFromUserDir(userDir).resolve(JobUtils.INSTALLATION_INFO_FILENAME);

        if (installPath.toFile().exists()) {
            try (Reader reader = Files.newBufferedReader(installPath, Charset.forName("utf-8"))) {
                InstallationInfo info = gson.fromJson(reader, InstallationInfo.class);
                return info;
            } catch (JsonSyntaxException | JsonIOException | IOException e) {
                logger.error("Ocorreu um erro ao obter instalação do arquivo '{}'. Motivo: '{}'", installPath.toFile().toString(), e.getMessage());
            }
        }
        return null;
    }

    /**
     * Uses the same lookup and failure handling as the installation reader, applied to
     * PrinterDetail.dat in the data folder.
     */
    public static PrinterDetail getPrinterDetailFromUserDir(Path userDir) {
        Path installPath = getDataPathFromUserDir(userDir).resolve(JobUtils.PRINTER_DETAIL_FILENAME);

        if (installPath.toFile().exists()) {
            try (Reader reader = Files.newBufferedReader(installPath, Charset.forName("utf-8"))) {
                PrinterDetail pd = gson.fromJson(reader, PrinterDetail.class);
                return pd;
            } catch (JsonSyntaxException | JsonIOException | IOException e) {
                logger.error("Ocorreu um erro ao obter detalhes da impressao do arquivo '{}'. Motivo: '{}'", installPath.toFile().toString(), e.getMessage());
            }
        }
        return null;
    }

    /**
     * Parses into an untyped Map, so JSON numbers come back as Double (a port of 8080 as 8080.0),
     * and the cast to Map<String, Object> is unchecked.
     */
    public static Map<String, Object> getPreferencesFromUserDir(Path userDir) {
        Path installPath = getDataPathFromUserDir(userDir).resolve(JobUtils.PREFERENCES_FILENAME);

        if (installPath.toFile().exists()) {
            try (Reader reader = Files.newBufferedReader(installPath, Charset.forName("utf-8"))) {
                return (Map<String, Object>) gson.fromJson(reader, Map.class);
            } catch (JsonSyntaxException | JsonIOException | IOException e) {
                logger.error("Ocorreu um erro ao obter detalhes da impressao do arquivo '{}'. Motivo: '{}'", installPath.toFile().toString(), e.getMessage());
            }
        }
        return null;
    }

    /**
     * Resolves userDir/.ixvarix/gti-printer-proxy/queue/prints, with _dev appended to the app
     * folder in the dev environment.
     */
    public static Path getQueuePathFromUserDir(Path userDir) {
        return Paths.get(userDir.toString(), buildQueuePathSuffix());
    }

    /**
     * The dev environment appends "_dev", so dev and production data never share a folder:
     * userDir/.ixvarix/gti-printer-proxy_dev/data.
     */
    public static Path getDataPathFromUserDir(Path userDir) {
        return Paths.get(userDir.toString(), buildUserDataPathSuffix());
    }

    /**
     * True when the base .ixvarix folder exists, even with no installation inside it.
     */
    public static boolean isThereCabtecPathFromUserDir(Path userDir) {        
        return Paths.get(userDir.toString(), buildCabtecPathSuffix()).toFile().exists();
    }
    
    /**
     * The queue and data builders repeat the same first two parts, so a change to the folder names
     * must be made in both to keep queue and data under one app folder.
     */
    private static String[] buildQueuePathSuffix() {
        List<String> parts = new ArrayList<>();

        parts.add(".ixvarix");

        if (GppConstants.isDevEvn()) {
            parts.add("gti-printer-proxy" + "_dev");
        } else {
            parts.add("gti-printer-proxy");
        }

        parts.add("queue");
        parts.add("prints");

        return parts.toArray(new String[parts.size()]);
    }

    private static String[] buildUserDataPathSuffix() {
        List<String> parts = new ArrayList<>();

        parts.add(".ixvarix");

        if (GppConstants.isDevEvn()) {
            parts.add("gti-printer-proxy" + "_dev");
        } else {
            parts.add("gti-printer-proxy");
        }

        parts.add("data");

        return parts.toArray(new String[parts.size()]);
    }

    private static String[] buildCabtecPathSuffix() {
        List<String> parts = new ArrayList<>();

        parts.add(".ixvarix");

        return parts.toArray(new String[parts.size()]);
    }

    /**
     * Indica se o código HTTP é de erro (família 4xx ou 5xx).
     */
    public static boolean isErrorCode(int statusCode) {
        // Integer division keeps only the hundreds digit: 404 gives 4 and 503 gives 5 (error),
        // while 302 gives 3 and 600 gives 6 (not error).
        int family = statusCode / 100;
        return family == 4 || family == 5;
    }    

}
