/*
 * RMI interface to save and read a single integer preference on the agent.
 */
package br.com.ixvarix.printerproxy.agent.api;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface PreferencesResourceApi extends Remote {
  void save(int preference) throws RemoteException;

  int get() throws RemoteException;

}
