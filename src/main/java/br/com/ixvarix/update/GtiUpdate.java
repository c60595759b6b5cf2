/*
 * Holds one shared update state for the whole application. setup stores the identity values,
 * verificar asks the server for a newer version and remembers it, and baixar downloads the
 * remembered version and then clears it. Calls must come in that order. baixar without a
 * successful verificar before it logs a warning and returns null.
 */
package br.com.ixvarix.update;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum GtiUpdate {
    INSTANCE;

    private static final Logger log = LoggerFactory.getLogger(GtiUpdate.class);

    /**
     * Base URL of the update server, which a system property can override. The check and the
     * non-mirror download both use it.
     */
    static final String SMART_HOST = System.getProperty("br.com.ixvarix.smart.HOST", "http://smart.updates.example:9180");
    static final String OS = System.getProperty("os.name") + "; " +System.getProperty("os.version") + "; " + System.getProperty("os.arch");
    static final String RUNTIME = "Java " + System.getProperty("java.version") + "; " + System.getProperty("java.vendor");

    private String chaveApp;
    private String versaoApp;
    private String mcid;
    private String installId;

    private volatile boolean updateDisponivel = false;
    private volatile GtiUpdateVersaoInfo update;

    public static GtiUpdate instance() {
        return INSTANCE;
    }

    public void setup(String chaveApp, String versaoApp, String mcid, String installId) {
        this.chaveApp = chaveApp;
        this.versaoApp = versaoApp;
        this.mcid = mcid;
        this.installId = installId;
    }

    public GtiUpdateVersaoInfo verificar() {
        updateDisponivel = false;
        update = null;

        GtiUpdateVersaoInfo v = new GtiUpdateVerificador(SMART_HOST, chaveApp, versaoApp, mcid, installId, OS, RUNTIME)
                .verificar();

        if (null != v) {
            update = v;
            updateDisponivel = true;
        }
        return v;
    }

    public File baixar() {
        // Reads the volatile field once, so the null check and the download use the same object
        // even if another thread calls reset in between.
        GtiUpdateVersaoInfo versao = update;
        if (!updateDisponivel || versao == null) {
            log.warn("Sem informação de update! Verificou se há atualização?");
            return null;
        }
        File file = new GtiUpdateBaixador(SMART_HOST, chaveApp, versaoApp, mcid, installId, OS, RUNTIME).baixar(versao);
        // Clears the state after every download attempt, including one that returned null, so the
        // next baixar needs a fresh verificar.
        reset();
        return file;
    }

    public void reset() {
        updateDisponivel = false;
        update = null;
    }
}
