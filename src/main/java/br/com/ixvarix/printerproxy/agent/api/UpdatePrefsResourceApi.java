/*
 * RMI interface to save and read the UpdatePrefs object held by the agent.
 */
package br.com.ixvarix.printerproxy.agent.api;

import br.com.ixvarix.printerproxy.config.UpdatePrefs;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface UpdatePrefsResourceApi extends Remote {
  void save(UpdatePrefs t) throws RemoteException;

  UpdatePrefs get() throws RemoteException;
}
