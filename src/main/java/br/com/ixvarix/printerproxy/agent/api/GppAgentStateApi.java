/*
 * RMI interface exposing the agent's state and license status, and registering remote observers
 * for callbacks.
 */
package br.com.ixvarix.printerproxy.agent.api;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface GppAgentStateApi extends Remote {
	AgentStateValue state() throws RemoteException;

	void addObserver(RemoteObserver o) throws RemoteException;

	String licenseStatus() throws RemoteException;
}
