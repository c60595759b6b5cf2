/*
 * RMI interface to read and save installation info, and to update only its unit identification.
 */
package br.com.ixvarix.printerproxy.agent.api;

import br.com.ixvarix.printerproxy.config.InstallationInfo;
import br.com.ixvarix.printerproxy.config.UnitIdentification;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface InstallationResourceApi extends Remote {
  InstallationInfo info() throws RemoteException;

  void save(InstallationInfo installation) throws RemoteException;

  void updateUnitIdentification(UnitIdentification identification) throws RemoteException;
}
