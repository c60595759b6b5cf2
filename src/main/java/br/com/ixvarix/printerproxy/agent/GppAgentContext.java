package br.com.ixvarix.printerproxy.agent;

import br.com.ixvarix.printerproxy.agent.api.AgentStateValue;

import java.util.Observable;

/**
 * Estado do agente, compartilhado na JVM. Cada mudança de estado é notificada aos observadores.
 */
@SuppressWarnings("deprecation")
public class GppAgentContext extends Observable {

	private static final GppAgentContext INSTANCE = new GppAgentContext();

	/**
	 * Volatile so threads other than the one calling changeState, such as RMI calls, read the
	 * latest state.
	 */
	private volatile AgentStateValue state = AgentStateValue.INICIANDO;

	private GppAgentContext() {
	}

	public static GppAgentContext instance() {
		return INSTANCE;
	}

	public AgentStateValue state() {
		return state;
	}

	public void addStateObserver(ObserverWrapper observer) {
		addObserver(observer);
	}

	/**
	 * Muda o estado e notifica os observadores com o novo estado.
	 */
	public void changeState(AgentStateValue newState) {
		// Set before notifying, so an observer calling state() sees the new value. Observers run
		// on the caller's thread, one after another.
		state = newState;
		setChanged();
		notifyObservers(newState);
	}
}
