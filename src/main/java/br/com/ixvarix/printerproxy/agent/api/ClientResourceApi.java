/*
 * RMI remote interface for checking credentials and for querying and switching services by token.
 * turnServiceOn and turnServiceOff also take a number of days, and every call may fail with
 * RemoteException.
 */
package br.com.ixvarix.printerproxy.agent.api;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ClientResourceApi extends Remote {
	String checkCredentials(String login, String password, String unitId, String installId) throws RemoteException;

	boolean containsServiceStatus(String token) throws RemoteException;

	String checkServiceStatus(String service, final String token) throws RemoteException;

	String turnServiceOn(String service, final String token, final Integer days) throws RemoteException;

	String turnServiceOff(String service, final String token, final Integer days) throws RemoteException;
}
