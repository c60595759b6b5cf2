/*
 * Remote RMI object that answers about() with a fixed greeting, so a caller can confirm it reached
 * this agent; the UnicastRemoteObject constructor exports it.
 */
package br.com.ixvarix.printerproxy.agent.api;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class AboutGppAgentApiImpl extends UnicastRemoteObject implements AboutGppAgentApi {

    private static final long serialVersionUID = 1L;

    public AboutGppAgentApiImpl() throws RemoteException {
    }

    @Override
    public String about() throws RemoteException {
        return "I am GPP Agent. You found me!";
    }

}
