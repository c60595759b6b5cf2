/*
 * Exposes the agent's current state, observer registration and a license check over RMI. state and
 * addObserver delegate to the GppAgentContext singleton, so all remote callers share one state.
 */
package br.com.ixvarix.printerproxy.agent.api;

import br.com.ixvarix.license.GtiLicense;
import br.com.ixvarix.printerproxy.agent.GppAgentContext;
import br.com.ixvarix.printerproxy.agent.ObserverWrapper;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GppAgentStateApiImpl extends UnicastRemoteObject implements GppAgentStateApi {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(GppAgentStateApiImpl.class);

    public GppAgentStateApiImpl() throws RemoteException {
        super();
    }

    @Override
    public AgentStateValue state() throws RemoteException {
        return GppAgentContext.instance().state();
    }

    @Override
    public void addObserver(RemoteObserver observer) throws RemoteException {
        // The remote observer is wrapped in ObserverWrapper so the context can hold it among its
        // state observers.
        GppAgentContext.instance().addStateObserver(new ObserverWrapper(observer));
    }

    @Override
    public String licenseStatus() throws RemoteException {
        // Any exception from the license check is logged and turned into a returned message, so
        // callers receive a string rather than a remote error.
        try {
            if (!GtiLicense.licensaValida()) {
                return "The License is invalid or does not exist.";
            }
            return "OK";
        } catch (Exception e) {
            logger.error("Erro ao validar licença", e);
            return "Error validating license: " + e.getMessage();
        }
    }

}
