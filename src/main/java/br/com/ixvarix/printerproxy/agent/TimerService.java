package br.com.ixvarix.printerproxy.agent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Executa tarefas agendadas do agente numa única thread.
 */
public enum TimerService {
	I;

	/**
	 * Daemon thread: pending tasks never keep the JVM alive. One thread, so a long task delays the
	 * others.
	 */
	private final Timer timer = new Timer("gpp-agent-timer", true);

	public static TimerService instance() {
		return I;
	}

	/**
	 * Executa a tarefa uma única vez, após o atraso em milissegundos.
	 */
	public void agendarExecucaoUnica(TimerTask task, long delayMillis) {
		timer.schedule(task, delayMillis);
	}
}
