/*
 * RMI interface to save and read printer details; both calls take an application token string.
 */
package br.com.ixvarix.printerproxy.agent.api;

import br.com.ixvarix.printerproxy.config.PrinterDetail;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface PrinterResourceApi extends Remote {
	void save(PrinterDetail printer, String appToken) throws RemoteException;

	PrinterDetail get(String appToken) throws RemoteException;
}
