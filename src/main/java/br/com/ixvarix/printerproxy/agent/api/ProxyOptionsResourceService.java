/*
 * Reads and saves proxy options over RMI, using a new ProxyOptionsService for each call so no
 * state is kept between calls. Saving then runs ProxyConfigurator.configure.
 */
package br.com.ixvarix.printerproxy.agent.api;

import br.com.ixvarix.printerproxy.agent.config.ProxyOptionsService;
import br.com.ixvarix.printerproxy.agent.net.ProxyConfigurator;
import br.com.ixvarix.printerproxy.config.ProxyOptions;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyOptionsResourceService extends UnicastRemoteObject implements ProxyOptionsResourceApi {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(ProxyOptionsResourceService.class);

    public ProxyOptionsResourceService() throws RemoteException {
    }

    @Override
    public ProxyOptions get() throws RemoteException {
        logger.debug("Get ProxyOptions");
        ProxyOptionsService svc = new ProxyOptionsService();
        return svc.get();
    }

    @Override
    public void save(ProxyOptions proxyOpts) throws RemoteException {
        logger.debug("Save ProxyOptions");
        ProxyOptionsService svc = new ProxyOptionsService();
        svc.update(proxyOpts);
        // configure runs only after update returns; if update throws, the configurator is not run.
        new ProxyConfigurator().configure();
    }

}
