package br.com.ixvarix.printerproxy.agent.api;

/**
 * Agent lifecycle states, as returned by GppAgentStateApi.state().
 */
public enum AgentStateValue {
	INICIANDO, //
	PRONTO, //
	DESLIGANDO;
}
