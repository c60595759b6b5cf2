/*
 * RMI interface to read and replace the agent's proxy options as one ProxyOptions object.
 */
package br.com.ixvarix.printerproxy.agent.api;

import br.com.ixvarix.printerproxy.config.ProxyOptions;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ProxyOptionsResourceApi extends Remote {
	ProxyOptions get() throws RemoteException;

	void save(ProxyOptions proxyOptions) throws RemoteException;
}
