/*
 * Registers a printing station with the WMS operations API. It POSTs the station name and user key
 * as JSON, with Basic authentication, to a tenant-specific path on a host read from a system
 * property. It returns the parsed response object, or a fixed failure object for any status of 400
 * or more and for any exception.
 */
package br.com.ixvarix.printerproxy.integration;

import io.vertx.core.json.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WmsOperationClient {
	
	private static final Logger logger = LoggerFactory.getLogger(WmsOperationClient.class);
	
	static final String WMS_OPERATION_HOST = System.getProperty("br.com.ixvarix.wms.operations.HOST", "http://localhost:5001");
	private static final String API_PATH = "/v1/{tenantId}/gpp/registrarEstacaoImpressao";

    public static String host() {
        return WMS_OPERATION_HOST;
    }
	
	public static JsonObject registrarEstacaoImpressao(String tenantId, String nomeEstacao, String userKey, String userName, String userPassword) {
		JsonObject erro = new JsonObject().put("success", false).put("reason", "I could not setup this station printer on WMS API");
		try {
			JsonObject postData = new JsonObject();
			postData.put("nomeEstacao", nomeEstacao);
			postData.put("userKey", userKey);
			
			String uri = String.format("%s%s", WMS_OPERATION_HOST, API_PATH.replace("{tenantId}", tenantId));
			String basicAuth = Base64.getEncoder().encodeToString((userName + ":" + userPassword).getBytes());
			
			HttpRequest request = HttpRequest.newBuilder()
					.uri(URI.create(uri))
					.timeout(Duration.ofSeconds(10))
					.header("Content-Type", "application/json")
					.header("Authorization", "Basic " + basicAuth)
					.POST(HttpRequest.BodyPublishers.ofString(postData.encode()))
					.build();
			HttpClient client = HttpClient.newHttpClient();
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			
			if (response.statusCode() >= 400) {
				return erro;
			}
			
			// A body that is not a JSON object throws here and is caught below, which returns the
			// same failure object.
			JsonObject resultado = new JsonObject(response.body());
			
			return resultado;
		} catch (Exception e) {
			logger.error("I could not setup this station printer on WMS through Operations.", e);
			return erro;
		}
	}
	
}
