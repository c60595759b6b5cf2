/*
 * RMI remote interface with a single call that returns a string from the agent.
 */
package br.com.ixvarix.printerproxy.agent.api;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface AboutGppAgentApi extends Remote {
	String about() throws RemoteException;
}
