/*
 * Keeps the installation info in "InstallationInfo.dat" through the base repository and serves it
 * through InstallationResourceApi. updateUnitIdentification is a read-modify-write: it loads the
 * stored info, replaces its unit and saves the whole object back.
 */
package br.com.ixvarix.printerproxy.user.backend.repo;

import br.com.ixvarix.printerproxy.agent.api.InstallationResourceApi;
import br.com.ixvarix.printerproxy.config.InstallationInfo;
import br.com.ixvarix.printerproxy.config.UnitIdentification;

import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallationInfoRepository extends AbstractRepository<InstallationInfo> implements InstallationResourceApi {

    private static final Logger logger = LoggerFactory.getLogger(InstallationInfoRepository.class);

    public InstallationInfoRepository() {
        super("InstallationInfo");
    }

    @Override
    public InstallationInfo info() throws RemoteException {
        return read();
    }

    public void updateUnitIdentification(UnitIdentification unit) throws RemoteException {
        logger.debug("Atualizando unit {}", unit);
        InstallationInfo info = read();
        // When read yields null, no record exists yet, so the update is skipped without error and
        // no file is created.
        if (info != null) {
            logger.debug("unit ANTES {}", info.getUnit());
            info.setUnit(unit);
            logger.debug("unit DEPOIS {}", info.getUnit());
            save(info);
        }
    }

    /**
     * Replaces the whole stored file with the given object.
     */
    @Override
    public void save(InstallationInfo info) throws RemoteException {
        logger.debug("Salvando installationInfo {}", info);
        write(info);
    }
}
