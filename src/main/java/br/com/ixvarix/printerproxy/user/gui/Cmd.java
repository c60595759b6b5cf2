package br.com.ixvarix.printerproxy.user.gui;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs OS commands; the description only goes to the log.
 */
public class Cmd {

    private static final Logger LOG = LoggerFactory.getLogger(Cmd.class);

    private Cmd() {
    }

    /**
     * Runs the command and waits for it; true when it exits with 0.
     */
    public static boolean exec(String description, String[] command) {
        return exec(description, true, command);
    }

    /**
     * Without waiting, true means only that the command started.
     */
    public static boolean exec(String description, boolean waitFor, String[] command) {
        LOG.debug("{}: {}", description, String.join(" ", command));
        try {
            // Error output is merged into standard output, so one stream to read covers both.
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            if (!waitFor) {
                return true;
            }
            // Drained before waitFor: a child that fills its output pipe would block and never
            // exit.
            p.getInputStream().transferTo(OutputStream.nullOutputStream());
            return p.waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            LOG.error("{}: falhou", description, e);
            return false;
        }
    }

    /**
     * Runs the command and returns what it printed, errors included, or null when it cannot run.
     */
    public static String execWithOutput(String description, String... command) {
        LOG.debug("{}: {}", description, String.join(" ", command));
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Read to the end before waitFor for the same reason. The exit code is ignored, so a
            // failing command still returns its output. Decoded with the platform charset.
            String output = new String(p.getInputStream().readAllBytes(), Charset.defaultCharset());
            p.waitFor();
            return output;
        } catch (IOException | InterruptedException e) {
            LOG.error("{}: falhou", description, e);
            return null;
        }
    }

    /**
     * Puts the text between double quotes; null gives an empty quoted text.
     */
    public static String quote(String text) {
        return "\"" + (text == null ? "" : text) + "\"";
    }
}
