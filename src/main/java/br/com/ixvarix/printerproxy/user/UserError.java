/*
 * Lists the user agent's error codes. Each constant pairs a code ("GPP-U…" for agent, connection
 * and data errors, "GPP-P…" for printing) with a message template in which "{}" marks an argument
 * slot. Constants are handed to GppException constructors together with their arguments, as
 * UserBootstrap does with RMI_SEM_CONEXAO. message(args) leaves the filling of the slots to
 * ErrorCodeUtil.
 */
package br.com.ixvarix.printerproxy.user;

import br.com.ixvarix.printerproxy.ErrorCodeUtil;
import br.com.ixvarix.printerproxy.GppErrorCode;

/**
 * Classe concentradora de mensagens referentes a ERROS.
 * 
 */
public enum UserError implements GppErrorCode {

	/**
	 * Its template has one slot, so it takes exactly one argument.
	 */
	JUST_FOR_UNIT_TEST("GPP-TEST", "Mensagem de teste. Um arg = {}"),

	RMI_SEM_CONEXAO("GPP-U0001", "Não consegui me conectar ao gpp-agente. Verifique o serviço."),
	RMI_NOT_READY("GPP-U0002",
			"A conexão com gpp-agente não está ativa. Verifique o serviço. Se estiver ok, experimente fazer logoff e login novamente."),
	/**
	 * The three lookup errors expect the service name as their single argument.
	 */
	RMI_LOOKUP_CAST("GPP-U0003", "Erro interno - ClassCastException ao retornar o serviço '{}'."),
	RMI_LOOKUP_NOT_BOUND("GPP-U0004", "Erro interno - Não existe serviço com nome '{}'."),
	RMI_LOOKUP("GPP-U0005", "Erro interno - Erro ao acessar gpp-agent para obter o serviço '{}'."),
	RMI_REMOTE_EXCEPTION("GPP-U0006", "Erro interno - Erro ao utilizar serviço do gpp-agent. Verifique o serviço."),

	WRITE_USER_DATA("GPP-U0007", "Não consegui salvar os dados para o usuário. Provável causa: {}"),
	READ_USER_DATA("GPP-U0008", "Não consegui recuperar os dados para o usuário. Provável causa: {}"),

	PRINT_LOG_TO_FILE("GPP-U0009", "Erro ao salvar dados de impressão em arquivo."),
	PRINT_LOG_UNEXPECTED("GPP-U0010", "Erro inesperado ao salvar dados de impressão."),
	PRINT_LOG_SYNC_DIR("GPP-U0011", "Erro ao criar diretório para sincronização de impressões."),

	PRN_JOB_CANCELED("GPP-P0001", "A impressão foi cancelada (pelo usuário?)."),
	PRN_JOB_FAILED("GPP-P0002", "Não foi possível enviar a impressão."),
	PRN_REQUIRES_ATTENTION("GPP-P0003",
			"Não posso prosseguir com a impressão. Verifique a impressora: papel, tinta, cartucho, etc."),
	PRN_COMMAND_ERROR("GPP-P0004", "Erro ao enviar comando de impressão: {}"),

	/**
	 * Expects the printer name as its one argument.
	 */
	PRN_NOT_EXISTS("GPP-P0005", "A impressora '{}' não existe!"),
	PRN_NO_DATA("GPP-P0006", "Recebi comando de impressão sem dados. Nada a imprimir. Job: {}"),
	PRN_NOT_DEFINED("GPP-P0007", "Não há impressora definida! Verifique configurações."),
	/**
	 * The trailing slot is meant for details about the invalid request.
	 */
	PRN_BAD_REQUEST("GPP-P0008", "Requisição inválida. Verifique a estrutura dos dados enviados. {}")
	;

	private final String code;
	private final String msgTemplate;

	/**
	 * Both values are fixed per constant and never change after construction.
	 */
	private UserError(final String code, final String msgTemplate) {
		this.code = code;
		this.msgTemplate = msgTemplate;
	}

	@Override
	public String code() {
		return code;
	}

	/**
	 * Formatting is left to ErrorCodeUtil, which is given this constant and the arguments, so
	 * template rules live in one place.
	 */
	public String message(Object... args) {
		return ErrorCodeUtil.message(this, args);
	}

	public String messageTemplate() {
		return msgTemplate;
	}

}
