/*
 * Sends collected metadata to the smart server as JSON over HTTP and checks the server either with
 * an HTTP ping or with a host reachability test. Each public call builds a fresh ApiClient. It
 * holds a path that is resolved against SMART_HOST, or the full host URL for the reachability
 * test. Failures come out as GtiSmartException, carrying the server's error body or the HTTP
 * status. Gson takes JSON field names from XmlAttribute names when they are set.
 */
package br.com.ixvarix.smart;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Cliente de acesso ao serviço smart.
 * 
 * Notas: <br>
 * O controle de erro é feito através do lançamento de exceções.
 * 
 */
public class GtiSmartClient {

	/**
	 * Read once when the class loads, so the system property must be set before the class is first
	 * used, or the default applies.
	 */
	static final String SMART_HOST = System.getProperty(
			"br.com.ixvarix.smart.HOST",
			"http://coleta.example:9180");

	private static final String API_PATH = "/gti-smart/api/v1/coleta";
	/**
	 * Filled by ApiClient.ping(String, String) with id and then ts; String.format inserts them as
	 * given, without URL encoding.
	 */
	private static final String PING_PATH = "/gti-smart/api/v1/ping?id=%s&ts=%s";
	private static final int BUFF_SIZE = 4098;
	private static final int CONNECT_TIMEOUT = 30 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;
	/**
	 * A field annotated with XmlAttribute and given a name is serialized under that name, e.g.
	 * name "tp" on field tipo gives "tp". "##default" is the annotation's value when no name is
	 * given, so such fields and unannotated ones keep the Java field name.
	 */
	private Gson gson = new GsonBuilder()
			.setFieldNamingStrategy(new FieldNamingStrategy() {
				@Override
				public String translateName(Field f) {
					XmlAttribute xa = f.getAnnotation(XmlAttribute.class);
					if (xa != null) {
						String xmlName = xa.name();
						if (!"##default".equals(xmlName)
								&& !xmlName.trim().isEmpty()) {
							return xmlName;
						}
					}
					return f.getName();
				}
			}).create();

	/**
	 * Endereço do servidor smart
	 * 
	 * @return endereço do servidor
	 */
	public static String host() {
		return SMART_HOST;
	}

	/**
	 * The whole list becomes one JSON array sent in a single POST; nothing is returned on success
	 * and any failure throws.
	 */
	public void coletar(List<CoisaMetadata> meta, String mcid, String chaveApp,
			String versaoApp, String installId) {
		String dados = gson.toJson(meta);
		new ApiClient(API_PATH).send(mcid, chaveApp, versaoApp, installId,
				dados);
	}

	/**
	 * GETs the ping path and maps the JSON body onto GtiSmartPong.
	 */
	public GtiSmartPong ping(String id, String ts) {
		return gson.fromJson(
				new ApiClient(PING_PATH).ping(id, ts),
				GtiSmartPong.class
		);
	}
	
	/**
	 * Returns the milliseconds taken by a reachability check of the server host, or -1 if the host
	 * does not answer within timeout ms.
	 */
	public long ping(int timeout) {
		return new ApiClient(SMART_HOST).ping(timeout);
	}

	static class ApiClient {
		private final String apiurl;

		public ApiClient(String apiurl) {
			this.apiurl = apiurl;
		}

		public long ping(int timeout) {
			try {
				URL url = new URL(apiurl);
				// The host name is resolved before start is taken, so lookup time is not counted.
				InetAddress addr = InetAddress.getByName(url.getHost());
				long time = -1;
				long start = System.currentTimeMillis();
				if (addr.isReachable(timeout)) {
					time = System.currentTimeMillis() - start;
				}
				return time;
			} catch (IOException e) {
				throw new GtiSmartException(String.format(
						"Erro ao verificar acesso ao servidor. Ping resultou em IOException.",
						SMART_HOST));
			}
		}

		public String ping(String id, String ts) {
			HttpURLConnection con = null;
			try {

				con = (HttpURLConnection) new URL(new URL(SMART_HOST),
						String.format(this.apiurl, id, ts)).openConnection();
				con.setDoOutput(true);
				con.setRequestMethod("GET");
				con.setRequestProperty("Content-type",
						"application/json;charset=utf-8");
				con.setConnectTimeout(CONNECT_TIMEOUT);
				con.setReadTimeout(READ_TIMEOUT);
				con.connect();

				int status = con.getResponseCode();
				// envio com problema
				if (isErrorCode(status)) {
					// The error stream can be null when the server sends no body, and then the
					// status code becomes the reason.
					String motivo = asString(con.getErrorStream());
					if (motivo == null) {
						motivo = "http status " + Integer.toString(status);
					}
					throw new GtiSmartException(String.format(
							"Erro ao pingar servidor: %s", motivo));
				}
				return asString(con.getInputStream());
			} catch (Exception e) {
				throw new GtiSmartException(String.format(
						"Erro ao pingar servidor: %s", e.getMessage()));
			} finally {
				// Runs on success and on failure, releasing the connection in both cases.
				if (con != null) {
					con.disconnect();
				}
			}
		}

		public void send(String mcid, String chaveApp, String versaoApp,
				String installId, String dados) {
			HttpURLConnection con = null;
			try {

				con = (HttpURLConnection) new URL(new URL(SMART_HOST), apiurl)
						.openConnection();
				con.setDoOutput(true);
				con.setDoInput(true);
				con.setRequestMethod("POST");
				con.setRequestProperty("Content-type",
						"application/json;charset=utf-8");
				con.setRequestProperty("X-GTI-MCID", mcid);
				con.setRequestProperty("X-GTI-APP", chaveApp);
				con.setRequestProperty("X-GTI-APP-VERSION", versaoApp);
				con.setRequestProperty("X-GTI-INSTALL-ID", installId);
				con.setConnectTimeout(CONNECT_TIMEOUT);
				con.setReadTimeout(READ_TIMEOUT);
				con.connect();
				// The body is written after connect. A null dados sends an empty body. The flush
				// pushes the buffered bytes out before the response is read.
				BufferedOutputStream out = new BufferedOutputStream(
						con.getOutputStream());
				if (dados != null) {
					out.write(dados.getBytes(StandardCharsets.UTF_8));
				}
				out.flush();

				// Reading the status completes the request and waits for the server's answer.
				int status = con.getResponseCode();
				// envio com problema
				if (isErrorCode(status)) {
					String motivo = asString(con.getErrorStream());
					if (motivo == null) {
						motivo = "http status " + Integer.toString(status);
					}
					throw new GtiSmartException(String.format(
							"Erro ao enviar dados: %s", motivo));
				}

			} catch (Exception e) {
				throw new GtiSmartException(String.format(
						"Erro ao enviar dados: %s", e.getMessage()));
			} finally {
				if (con != null) {
					con.disconnect();
				}
			}
		}

		/**
		 * Only 4xx and 5xx count as failures, e.g. 404 / 100 = 4; 1xx and 3xx responses pass as
		 * success.
		 */
		private boolean isErrorCode(int statusCode) {
			int family = statusCode / 100;
			return family == 4 || family == 5;
		}

		/**
		 * Returns null for a null stream so callers can fall back to the status text; otherwise it
		 * reads to the end and closes the reader.
		 */
		private String asString(InputStream in) throws IOException {
			if (in == null) {
				return null;
			}
			// Decodes with the same UTF-8 used for sending.
			try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				StringBuilder content = new StringBuilder();
				char[] buff = new char[BUFF_SIZE];
				for (int lidos = reader.read(buff); lidos > -1; lidos = reader
						.read(buff)) {
					content.append(buff, 0, lidos);
				}
				return content.toString();
			}
		}
	}
}
