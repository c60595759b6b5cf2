package br.com.ixvarix.printerproxy.custom.clients;

import io.vertx.core.json.JsonObject;

/**
 * Define a interface que o Cliente desse serviço deve implementar.
 */
public interface IClient {

	/**
	 * Keys shared by every JSON result the clients produce.
	 */
	public static final String SUCCESS = "success";

	public static final String NEEDS_INSTALL = "needsInstall";

	public static final String URL = "url";

	public static final String REASON = "reason";

	/**
	 * Lower values rank lower; the Client defaults range from MIN_VALUE for success to MAX_VALUE
	 * for an unknown error.
	 */
	public static final String PRIORITY = "priority";
	
	public static final String IS_ACTIVE = "isActive";
	
	public static final String TENANT_ID = "tenantId";
	
	/**
	 * Identificador do tenant desse cliente.
	 */
	public String getTenantId();
	
	/**
	 * Nome do tenant desse cliente.
	 */
	public String getTenantName();
	
	/**
	 * Verifica as credenciais do usuário e retorna o resultado em json.
	 */
	public JsonObject checkCredentials(String clientIdentification, String userLogin, String userPassword);
	
	/**
	 * Indica se o cliente permite consultar e alterar o status do serviço.
	 */
	public boolean containsServiceStatus();
	
	/**
	 * Checa se o serviço está atendendo solicitações.
	 */
	public JsonObject checkServiceStatus(String stationName);

	/**
	 * Ativa o serviço
	 */
	public JsonObject turnServiceOn(String stationNome, Integer port);
	
	/**
	 * Desativa o serviço
	 */
	public JsonObject turnServiceOff(String stationNome, Integer port);

}
