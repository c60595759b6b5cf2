/*
 * Checks users against a partner lab's HTTP JSON API, and reads and toggles a per-LC service flag
 * there. Every call builds a JSON POST and attaches a token through addAuthToken. An error status
 * code or any exception is treated as an unavailable server; otherwise the parsed body picks a
 * reply from Client's builders. The token is cached in a static CachedToken shared by all
 * instances and refreshed only when it is missing or expired, so the first call of each period
 * costs an extra request. Endpoint URLs come from system properties read once at class load, with
 * built-in defaults.
 */
package br.com.ixvarix.printerproxy.custom.clients;

import br.com.ixvarix.printerproxy.GppException;
import br.com.ixvarix.printerproxy.custom.clients.annotations.Priority;
import br.com.ixvarix.printerproxy.custom.clients.util.ClientUtils;
import br.com.ixvarix.printerproxy.utils.ExceptionUtils;
import br.com.ixvarix.tinyhttp.restclient.ClientResponse;
import br.com.ixvarix.tinyhttp.restclient.Resource;
import br.com.ixvarix.tinyhttp.restclient.ResourceImpl;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contém a verificação de usuário junto ao servidor remoto do laboratório.
 * <p>
 * As URLs usadas podem ser definidas por propriedades de sistema, por exemplo
 * 
 * <code>br.com.hermespardini.login.check.URL</code>
 * 
 * que definirá a url que será usada para verificação de login e senha.
 */
@Priority(value = 2, enabled = false)
public class HermesPardiniClient extends Client {

	private static final Logger logger = LoggerFactory.getLogger(HermesPardiniClient.class);

	/**
	 * Static, so all instances reuse one token; only addAuthToken replaces it, and only with a
	 * non-empty token.
	 */
	private static CachedToken cachedToken;
	
	/**
	 * Read once at class load; changing the system property later has no effect on this URL or the
	 * three below.
	 */
	private static final String LOGIN_CHECK_URL = System.getProperty("br.com.hermespardini.login.check.URL", "https://partner-lab.example/services/Apoio/AutenticarConvenio/");
	
	private static final String SERVICE_STATUS_GET_URL = System.getProperty("br.com.hermespardini.service.status.get.URL", "https://partner-lab.example/services/Apoio/ConsultarConvenio/");

	private static final String SERVICE_STATUS_CHANGE_URL = System.getProperty("br.com.hermespardini.service.status.change.URL", "https://partner-lab.example/services/Apoio/AlterarConvenio/");

	public static final String ANY_SERVICE_GET_HEADER_TOKEN = System.getProperty("br.com.hermespardini.service.status.get.header.token", "https://partner-lab.example/serviceshomol/AutenticaServico.Token");

	private static final String TOKEN = "token";

	private static final String TEMPO_EXPIRACAO = "tempoExpiracaoMin";

	private static final String CABTEC_PASSWORD = "<AUTH_PASS>";

	private static final String USA_APPLET = "usaApplet";

	private static final String ORIGEM = "origem";

	private static final String PORTA_GTI = "portaGTI";

	/**
	 * Sent both as authKey when requesting the token and as origem in every service call.
	 */
	private static final String CABTEC_USER = "<AUTH_KEY>";
	
	static {
		logger.info("Partner lab URLs: ");
		logger.info("br.com.hermespardini.login.check.URL: {}", LOGIN_CHECK_URL);
		logger.info("br.com.hermespardini.service.status.get.URL: {}", SERVICE_STATUS_GET_URL);
		logger.info("br.com.hermespardini.service.status.change.URL: {}", SERVICE_STATUS_CHANGE_URL);
		logger.info("br.com.hermespardini.service.status.get.header.token: {}", ANY_SERVICE_GET_HEADER_TOKEN);
	}

	@Override
	public String getTenantId() {
		return "c7c70eae-f347-43ff-9313-ddd72659efff";
	}

	@Override
	public String getTenantName() {
		return "LABORATORIO PARCEIRO LTDA";
	}

	/**
	 * The first argument, lc, is matched against the codigo values the server returns for the
	 * user.
	 */
	@Override
	public JsonObject checkCredentials(String lc, String userLogin, String userPassword) {
		String url = LOGIN_CHECK_URL;
		String shortUrl = ClientUtils.removeHttpOrHttps(url);

		JsonObject postData = new JsonObject();
		postData.put("login", userLogin);
		postData.put("senha", userPassword);
		postData.put("origem", CABTEC_USER);
		
		try {
			Resource rs = new ResourceImpl(new URI(url));
			addAuthToken(rs);
			rs.contentType("application/json");
			ClientResponse resp = rs.post(postData.encode());
			// Any error status is reported as an unavailable server, with the full url logged and
			// the shortened one returned in the reply.
			if (ClientUtils.isErrorCode(resp.getStatusCode())) {
				ExceptionUtils.logarRetornoErroConexaoServidor(logger, url, "verificar credenciais", resp);
				return defaultUnavailableServerMessage(shortUrl);
			}
			// Resultado da autenticação do usuário no servidor remoto
			JsonObject result = new JsonObject((String) resp.getEntity());
			// A zero sucesso means a bad login or password; a missing sucesso fails to unbox and
			// lands in the catch as unavailable.
			if (result.getInteger("sucesso").intValue() == 0) {
				return defaultInvalidUserNameMessage();
			}
			JsonArray convenios = result.getJsonArray("convenios");
			// The TreeSet keeps the codes sorted and without duplicates for the error text; for
			// example, codes 30, 12, 30 with lc "5" give a reason ending in [12, 30].
			Set<Integer> codigosConvenios = new TreeSet<Integer>();
			if (convenios != null) {
				for (Object o : convenios) {
					JsonObject obj = (JsonObject) o;
					codigosConvenios.add(obj.getInteger("codigo"));
					// Matches on the decimal text of codigo, so lc "12" matches code 12 but "012"
					// does not; the first match returns success at once.
					if (lc.equals("" + obj.getInteger("codigo"))) {
						return defaultSuccessMessage();
					}
				}
			}
		    // Reached when convenios is absent or no code matches; an absent list yields [] in the
		    // reason.
		    return customLcForbiddenForSuchUserErrorMessage(codigosConvenios);	
		} catch (Exception e) {
			ExceptionUtils.logarErroDesconhecidoConexaoServidor(logger, url, "verificar credenciais", e);
			return defaultUnavailableServerMessage(shortUrl);
		}
	}

	@Override
	public boolean containsServiceStatus() {
		return true;
	}
	
	@Override
	public JsonObject checkServiceStatus(String lc) {
		String url = SERVICE_STATUS_GET_URL;
		String shortUrl = ClientUtils.removeHttpOrHttps(url);

		// A blank LC is rejected before any token or network request.
		if (Strings.isBlank(lc)) {
			return customLcInfoMissingErrorMessage();
		}
		
		JsonObject postData = new JsonObject();
		postData.put("convenio", lc);
		postData.put("origem", CABTEC_USER);
		
		try {
			Resource rs = new ResourceImpl(new URI(url));
			addAuthToken(rs);
			rs.contentType("application/json");
			ClientResponse resp = rs.post(postData.encode());
			if (ClientUtils.isErrorCode(resp.getStatusCode())) {
				ExceptionUtils.logarRetornoErroConexaoServidor(logger, url, "consultar status do serviço", resp);
				return defaultUnavailableServerMessage(shortUrl);
			}
			JsonObject result = new JsonObject((String) resp.getEntity());
			// The body must hold a non-zero sucesso and a usaApplet key; otherwise the server's
			// reply counts as unexpected.
			if (!result.containsKey("sucesso") || result.getInteger("sucesso").intValue() == 0
					|| !result.containsKey(USA_APPLET)) {
				return defaultUnexpectedResponseFromServerMessage(shortUrl);
			}
			// The flag is inverted: usaApplet "N" means active, and any other value, such as "S",
			// means inactive.
			boolean isActive = "N".equals(result.getString(USA_APPLET));
			return customSuccessMessage(new JsonObject().put(IS_ACTIVE, isActive).put(URL, shortUrl));
		} catch (Exception e) {
			ExceptionUtils.logarErroDesconhecidoConexaoServidor(logger, url, "consultar status do serviço", e);
			return defaultUnavailableServerMessage(shortUrl);
		}
		
	}

	@Override
	public JsonObject turnServiceOff(String lc, Integer port) {
		return turnServiceOnOff(lc, port, true);
	}
	
	@Override
	public JsonObject turnServiceOn(String lc, Integer port) {
		return turnServiceOnOff(lc, port, false);
	}
	
	// used internally
	private JsonObject turnServiceOnOff(String lc, Integer port, boolean isCurrentActive) {
		// isCurrentActive is the state being left: true sends usaApplet "S" and reports isActive
		// false, while false sends "N" and reports true, matching how checkServiceStatus reads the
		// flag.
		if (Strings.isBlank(lc)) {
			return customLcInfoMissingErrorMessage();
		}
		String url = SERVICE_STATUS_CHANGE_URL;
		String shortUrl = ClientUtils.removeHttpOrHttps(url);

		JsonObject postData = new JsonObject();
		postData.put("convenio", lc);
		postData.put(USA_APPLET, isCurrentActive ? "S" : "N");
		postData.put("origem", CABTEC_USER);
		// The port is sent as portaGTI and may be null, in which case the JSON holds a null value.
		postData.put("portaGTI", port);
		
		try {
			Resource rs = new ResourceImpl(new URI(url));
			addAuthToken(rs);
			rs.contentType("application/json");
			ClientResponse resp = rs.post(postData.encode());
			if (ClientUtils.isErrorCode(resp.getStatusCode())) {
				ExceptionUtils.logarRetornoErroConexaoServidor(logger, url, "ativar/desativar serviço", resp);
				return defaultUnavailableServerMessage(shortUrl);
			}
			JsonObject result = new JsonObject((String) resp.getEntity());
			if (!result.containsKey("sucesso") || result.getInteger("sucesso").intValue() == 0) {
				return defaultUnexpectedResponseFromServerMessage(shortUrl);
			}
			// isActive in the reply is derived from the request, not read back from the server.
			return customSuccessMessage(new JsonObject().put(IS_ACTIVE, !isCurrentActive).put(URL, shortUrl));
		} catch (Exception e) {
			ExceptionUtils.logarErroDesconhecidoConexaoServidor(logger, url, "ativar/desativar serviço", e);
			return defaultUnavailableServerMessage(shortUrl);
		}
		
	}

	private JsonObject customLcForbiddenForSuchUserErrorMessage(Set<Integer> codigosConvenios) {
		// PRIORITY -1 overrides the Integer.MIN_VALUE of the default error through mergeIn.
		return customErrorMessage(
				new JsonObject().put(REASON, "Usuário só pode registrar as seguintes LCs: " + codigosConvenios.toString()).put(PRIORITY, -1));
	}
	
	private JsonObject customLcInfoMissingErrorMessage() {
		// No PRIORITY is given, so this reply keeps the default error priority Integer.MIN_VALUE.
		return customErrorMessage(new JsonObject().put(REASON, "Não foi informada a LC."));
	}
	
	/**
	 * Obtém o token de autenticação (reutilizando o que estiver em cache e
	 * ainda válido) e o adiciona como header da requisição.
	 * <p>
	 * O token é requisitado com os parâmetros <code>authKey</code> e
	 * <code>authPass</code> e retornado em json:<br/>
	 * 
	 * {<br/>
	 * "TokenResult": {<br/>
	 * "token": "...",<br/>
	 * "tempoExpiracaoMin": "30"<br/>
	 * }<br/>
	 * }<br/>
	 * 
	 */
	public static void addAuthToken(Resource rs) throws Exception {
		// A new token is fetched only when none is cached or getToken() returns null or empty,
		// which also covers expiry.
		if (cachedToken == null || cachedToken.getToken() == null || "".equals(cachedToken.getToken())) {
			String token = null;
			JsonObject postData = new JsonObject();
			postData.put("authKey", CABTEC_USER);
			postData.put("authPass", CABTEC_PASSWORD);

			String url = ANY_SERVICE_GET_HEADER_TOKEN;

			try {
				// setFollowRedirects is a static HttpURLConnection setting, so it turns on
				// redirect following for every connection in the JVM, not just this one.
				HttpURLConnection.setFollowRedirects(true);
				Resource otherRs = new ResourceImpl(new URI(url));
				HttpURLConnection.setFollowRedirects(true);
				otherRs.contentType("application/json");
				ClientResponse resp = otherRs.post(postData.encode());
				if (ClientUtils.isErrorCode(resp.getStatusCode())) {
					ExceptionUtils.logarRetornoErroConexaoServidor(logger, url, "obter token de autenticação", resp);
					// Exceptions from here propagate to the caller, whose catch turns them into
					// the unavailable-server reply.
					throw new GppException("Retornado código de erro na obtenção do token do laboratório parceiro");
				}
				JsonObject result = new JsonObject((String) resp.getEntity());
				if (result.containsKey("TokenResult")) {
					token = result.getJsonObject("TokenResult").getString(TOKEN);
					int expiracaoEmMinutos = result.getJsonObject("TokenResult").getInteger(TEMPO_EXPIRACAO);
					// An empty or missing token leaves the cache as it was, so the check below
					// throws.
					if (token != null && !"".equals(token)) {
						cachedToken = new CachedToken(token, expiracaoEmMinutos);
					}
				}
			} catch (Exception e) {
				throw e;
			}
		}
		// Also throws when the token just cached is already expired, for example when
		// tempoExpiracaoMin is 1 or less, because CachedToken subtracts a minute.
		if (cachedToken == null || cachedToken.getToken() == null) {
			throw new GppException("Token do laboratório parceiro não obtido");
		}
		logger.info("Adicionado o header '{}'", TOKEN);
		// The token goes into a header named token on the caller's request.
		rs.header(TOKEN, cachedToken.getToken());
	}

	/* Para fazer cache de armazenamento do valor. */
	static class CachedToken {
		private final String token;
		private final Date expiration;
		/**
		 * Expiration is now plus minutes minus one; for example, 30 gives 29 minutes of reuse.
		 */
		public CachedToken(String token, int minutes) {
			this.token = token;
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MINUTE, minutes - 1); // expira um minuto antes do tempo informado
			this.expiration = cal.getTime();
		}
		public String getToken() {
			// Returns null once the current time reaches expiration, which makes addAuthToken
			// fetch a new token.
			return (Calendar.getInstance().getTime().before(expiration) ? token : null);
		}
	}

}
