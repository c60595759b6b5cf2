/*
 * Authenticates users through the Gace client library and maps each outcome to a Client reply. The
 * class initializer registers the app with GaceConfig once per class load. checkCredentials then
 * sends the login and maps the returned status to success, bad credentials, a blocked, inactive or
 * expired error, or an unknown error; on success it overwrites tenantId with the user's ecokey.
 * containsServiceStatus reports false and the three service-status methods return null.
 */
package br.com.ixvarix.printerproxy.custom.clients;

import br.com.ixvarix.printerproxy.custom.clients.annotations.Priority;
import br.com.ixvarix.printerproxy.utils.ExceptionUtils;
import br.com.gradeti.gace.client.Gace;
import br.com.gradeti.gace.client.GaceConfig;
import br.com.gradeti.gace.client.entity.AuthcResult;

import io.vertx.core.json.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Priority(1)
public class GaceClient extends Client {

	private static final Logger logger = LoggerFactory.getLogger(GaceClient.class);

	/**
	 * Propriedade de sistema com a URL do GACE, usada ao registrar o aplicativo.
	 */
	private static final String GRADETI_GACE_URL = "GRADETI_GACE_URL";

	static {
		// Registra o aplicativo no Gace Config.
		try {
			// Runs once when the class loads; any failure from GaceConfig is logged and swallowed,
			// so the class still loads and instances can still be built.
			logger.info("GACE using '{}'", System.getProperty(GRADETI_GACE_URL));
			new GaceConfig().config();
			logger.info("GACE configurado");
		} catch (Exception e) {
			logger.error("Problema em registrar o Aplicativo no Gace Config.", e);
		}
    }
	
	/**
	 * Null unless passed to the constructor; checkCredentials replaces it after each OK
	 * authentication, and baseMessage reads it through getTenantId.
	 */
	private String tenantId;

	private String tenantName;
	
	@Override
	public String getTenantId() {
		return tenantId;
	}
	
	@Override
	public String getTenantName() {
		return tenantName;
	}
	
	public GaceClient() {
	}
	
	public GaceClient(String tenantId) {
		this();
		this.tenantId = tenantId;
	}
	
	@Override
	public JsonObject checkCredentials(String stationName, String userLogin, String userPassword) {
		AuthcResult auth = null;
		try {
			// When the client is reported unregistered, no login is attempted and the method ends
			// with the unknown-error reply.
			if (!Gace.ensureClientIsRegistered()) {
			    logger.debug("O Cliente GACE não está registrado");
			} else {
			    logger.debug("Iniciando autenticação gace com usuário '{}' e estação '{}' com tenantId '{}'", new Object[] { userLogin, stationName, getTenantId() });
			    // The password goes as a char array and the station name as the last argument; a
			    // null password or any Throwable from the call lands in the catch and becomes the
			    // unavailable-server reply.
			    auth = Gace.client().authenticate(userLogin, userPassword.toCharArray(), "GTI_PRINTER_PROXY", stationName);
			    if (auth.getStatus().equals(AuthcResult.AuthcStatus.OK)) {
			        logger.debug("Autenticado no gace usuário '{}' com tenantId '{}'", userLogin, auth.getUserProfile().getUserId().getEcokey());
			        // Set before building the reply, so baseMessage puts the new tenantId into the
			        // success message.
			        tenantId = auth.getUserProfile().getUserId().getEcokey();
					return defaultSuccessMessage(auth);
			    } else if (auth.getStatus().equals(AuthcResult.AuthcStatus.ERROR)) {
			        return defaultInvalidUserNameMessage();
			    } else if (auth.getStatus().equals(AuthcResult.AuthcStatus.BLOCKED)) {
			        return badStatusUserMessage("blocked user");
			    } else if (auth.getStatus().equals(AuthcResult.AuthcStatus.INACTIVE)) {
			    	return badStatusUserMessage("inactive user");
			    } else if (auth.getStatus().equals(AuthcResult.AuthcStatus.EXPIRED)) {
			    	return badStatusUserMessage("expired password");
			    }
			}
		} catch (Throwable e) {
			logger.error("Falha: {}", e.getMessage(), e);
			ExceptionUtils.logarErroDesconhecidoConexaoServidor(logger, System.getProperty(GRADETI_GACE_URL), "autenticar no Gace", e);
			return defaultUnavailableServerMessage(System.getProperty(GRADETI_GACE_URL));
		}
		return defaultUnknownErrorMessage();
	}

	/**
	 * Adds the implementing class name and the user's userkey to the default success message.
	 */
	private JsonObject defaultSuccessMessage(AuthcResult auth) {
		JsonObject o = super.defaultSuccessMessage();
		o.put("client", getClass().getName());
		o.put("userKey", auth.getUserProfile().getUserId().getUserkey());
		return o;
	}
	
	@Override
	public boolean containsServiceStatus() {
		return false;
	}
	
	@Override
	public JsonObject checkServiceStatus(String stationName) {
		return null;
	}

	@Override
	public JsonObject turnServiceOff(String stationNome, Integer port) {
		return null;
	}
	
	@Override
	public JsonObject turnServiceOn(String stationNome, Integer port) {
		return null;
	}
	
	private JsonObject badStatusUserMessage(String badStatus) {
		return customErrorMessage(new JsonObject().put(REASON, "Problem logging in: " + badStatus + ".").put(PRIORITY, -1));
	}
	
}
