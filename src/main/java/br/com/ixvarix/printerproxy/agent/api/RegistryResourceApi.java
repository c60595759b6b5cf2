/*
 * RMI interface that returns the GppRegistry identity for the installation info passed to the
 * agent as an argument.
 */
package br.com.ixvarix.printerproxy.agent.api;

import br.com.ixvarix.printerproxy.config.InstallationInfo;
import br.com.ixvarix.smart.GppRegistry;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RegistryResourceApi extends Remote {
  GppRegistry identity(final InstallationInfo installation) throws RemoteException;
}
