/*
 * Scheduled job that asks the shared GtiUpdate for a new version. It lets the subclass decide
 * whether to download it and hands the downloaded file to the subclass, which says whether it will
 * be processed now.
 */
package br.com.ixvarix.update;

import java.io.File;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GtiUpdateTask extends TimerTask {

    private static final Logger log = LoggerFactory.getLogger("gti-update");

    @Override
    public void run() {
        // Catching every Exception keeps failures inside run. An exception escaping a TimerTask
        // cancels its Timer, which would stop every later run.
        try {
            GtiUpdateVersaoInfo v = GtiUpdate.instance().verificar();
            if (v != null) {
                if (devoBaixarVersao(v)) {
                    File update = GtiUpdate.instance().baixar();
                    // Null means the download failed or the checksum did not match, so the
                    // subclass is not called.
                    if (update != null) {
                        if (onVersaoBaixada(v, update))
                            log.info("A atualização será processada imediatamente.");
                        else
                            log.warn("A atualização não será processada agora.");
                    }
                } else {
                    log.info("Versão {} não será baixada agora.", v.getVer());
                }
            } else {
                log.info("UP-TO-DATE");
            }
        } catch (Exception e) {
            log.error("Erro executando task", e);
        }
    }

    protected abstract boolean devoBaixarVersao(GtiUpdateVersaoInfo versao);

    protected abstract boolean onVersaoBaixada(GtiUpdateVersaoInfo versao, File arquivo);
}
