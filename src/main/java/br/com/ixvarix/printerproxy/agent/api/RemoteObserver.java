/*
 * Remote callback whose update(o, arg) has the same shape as java.util.Observer, so the agent can
 * notify clients over RMI.
 */
package br.com.ixvarix.printerproxy.agent.api;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteObserver extends Remote {
	void update(Object o, Object arg) throws RemoteException;
}
