/*
 * RMI interface to queue a print log entry from printer details, installation and unit ids, OS
 * user, timestamp and gpp value.
 */
package br.com.ixvarix.printerproxy.agent.api;

import br.com.ixvarix.printerproxy.config.PrinterDetail;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface PrintingLogResourceApi extends Remote {
  void enqueue(PrinterDetail printer, String installId, final String unitId, final String osUser, final String ts, final String gpp) throws RemoteException;
}
