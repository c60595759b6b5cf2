/*
 * Stores a single PrinterDetail in "PrinterDetail.dat". Both methods ignore the user argument, so
 * every user reads and overwrites the same record.
 */
package br.com.ixvarix.printerproxy.user.backend.repo;

import br.com.ixvarix.printerproxy.agent.api.PrinterResourceApi;
import br.com.ixvarix.printerproxy.config.PrinterDetail;

import java.rmi.RemoteException;

public class PrinterRepository extends AbstractRepository<PrinterDetail> implements PrinterResourceApi {

    public PrinterRepository() {
        super("PrinterDetail");
    }

    @Override
    public void save(PrinterDetail printerDetail, String user) throws RemoteException {
        write(printerDetail);
    }

    @Override
    public PrinterDetail get(String user) throws RemoteException {
        return read();
    }
}
