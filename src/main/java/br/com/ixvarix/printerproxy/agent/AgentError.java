/*
 * Lists the agent's error codes. Each constant pairs a fixed code with a message template, and
 * message hands the constant and its arguments to ErrorCodeUtil.message. Codes run in sequence
 * from GPP-A0001 to GPP-A0021, grouped by area: database, network checks, print log, registry
 * server and smart pings. Templates without {} placeholders need no arguments.
 */
package br.com.ixvarix.printerproxy.agent;

import br.com.ixvarix.printerproxy.ErrorCodeUtil;
import br.com.ixvarix.printerproxy.GppErrorCode;

/**
 * Classe concentradora de mensagens referentes a ERROS do agente.
 */
public enum AgentError implements GppErrorCode {

	/**
	 * This template has two placeholders, filled in argument order.
	 */
	DB_CONNECTION_ERROR("GPP-A0001", "Erro ao conectar ao banco de dados {}: {}"),
	/**
	 * The table name comes first and the key second; the same order holds for the update and
	 * insert codes below.
	 */
	DB_KEYVALUE_READ("GPP-A0002", "Erro ao ler da tabela '{}' a chave '{}'."),
	DB_KEYVALUE_UPDATE("GPP-A0003", "Erro ao atualizar na tabela '{}' a chave '{}'."),
	DB_KEYVALUE_INSERT("GPP-A0004", "Erro ao inserir na tabela '{}' a chave '{}'."),

	NET_VERIFY_PING_ERROR("GPP-A0005", "NET: Erro ao pingar {}"),
	NET_VERIFY_CONNECT("GPP-A0006", "NET: Erro ao conectar em {}"),
	NET_VERIFY_UNKNOWN_HOST("GPP-A0007", "NET: Host desconhecido em {}"),
	NET_VERIFY_BAD_URL("GPP-A0008", "NET: URL inválida: {}"),

	PRINT_LOG_LIST("GPP-A0009", "Erro ao listar os diretórios de impressões dos usuários."),
	PRINT_LOG_PROCESS_USER("GPP-A0010", "Erro ao processar as impressões do diretório {}"),
	PRINT_LOG_READ("GPP-A0011", "Erro ao ler o arquivo de impressão {}"),
	PRINT_LOG_REMOVE_UNEXPECTED("GPP-A0012", "Erro inesperado ao remover o arquivo {}"),
	/**
	 * The single argument is the HTTP status the server answered.
	 */
	PRINT_LOG_SYNC("GPP-A0013", "Erro ao enviar impressão ao servidor. HTTP status: {}"),

	/**
	 * The four registry messages and the four smart messages below have no placeholders, so they
	 * are complete without arguments.
	 */
	SERVER_REGISTRY_UNAVAILABLE("GPP-A0014", "O servidor de registro está indisponível. Tente mais tarde."),
	SERVER_REGISTRY_BAD_REQUEST("GPP-A0015", "O servidor de registro recusou os dados da instalação."),
	SERVER_REGISTRY_CONNECTION("GPP-A0016", "Não consegui me conectar ao servidor de registro. Verifique a rede e o proxy."),
	SERVER_REGISTRY_GENERIC("GPP-A0017", "Erro inesperado ao verificar o registro do agente."),

	SMART_PING("GPP-A0018", "Erro ao pingar GTI Smart."),
	SMART_PING_UNEXPECTED("GPP-A0019", "Erro inesperado ao pingar GTI Smart."),
	SMART_PING_TCP("GPP-A0020", "Erro ao verificar acesso ao GTI Smart."),
	SMART_PING_UNEXPECTED_TCP("GPP-A0021", "Erro inesperado ao verificar acesso ao GTI Smart.");

	private final String code;
	private final String msgTemplate;

	private AgentError(final String code, final String msgTemplate) {
		this.code = code;
		this.msgTemplate = msgTemplate;
	}

	@Override
	public String code() {
		return code;
	}

	public String message(Object... args) {
		// The varargs are passed on unchanged, together with this constant, so the formatter can
		// reach both code() and messageTemplate().
		return ErrorCodeUtil.message(this, args);
	}

	public String messageTemplate() {
		return msgTemplate;
	}

}
