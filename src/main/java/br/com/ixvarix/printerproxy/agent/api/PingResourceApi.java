/*
 * RMI interface with two ping forms: one against a server URL and service name, the other with a
 * timeout in milliseconds.
 */
package br.com.ixvarix.printerproxy.agent.api;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface PingResourceApi extends Remote {
  PingResult ping(String serverUrl, String serviceName) throws RemoteException;

  PingResult ping(int millisTimeout) throws RemoteException;
}
