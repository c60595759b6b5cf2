package br.com.ixvarix.printerproxy.agent;

import br.com.ixvarix.printerproxy.agent.api.RemoteObserver;

import java.rmi.RemoteException;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapta um RemoteObserver (outro processo, via RMI) a um Observer local.
 */
@SuppressWarnings("deprecation")
public class ObserverWrapper implements Observer {

	private static final Logger logger = LoggerFactory.getLogger(ObserverWrapper.class);

	private final RemoteObserver remote;

	public ObserverWrapper(RemoteObserver remote) {
		this.remote = remote;
	}

	/**
	 * The observable itself does not cross RMI: only its class name and the argument go.
	 */
	@Override
	public void update(Observable o, Object arg) {
		try {
			// The argument crosses RMI and must be serializable. A RemoteException is only logged
			// and the wrapper stays registered, so an observer that is gone is tried again on
			// every change.
			remote.update(o.getClass().getSimpleName(), arg);
		} catch (RemoteException e) {
			logger.warn("Não consegui notificar o observador remoto: {}", e.getMessage());
		}
	}
}
