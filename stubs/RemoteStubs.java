import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the outside servers of the print proxy, for this machine only: the remote data
 * service (ping, collection, agent registry, print logs and port sync), the update server, the
 * warehouse operations API and, on a raw TCP port, the printer device behind the CUPS queue.
 * <p>
 * Run: {@code java stubs/RemoteStubs.java PORT DIR [PRINTER_PORT]} (PRINTER_PORT defaults to 9100).
 * DIR holds {@code tenants.properties} (tenantId=tenant name) and the update zips
 * ({@code <version>.zip}); everything received is stored below DIR.
 */
public class RemoteStubs {

	private static final AtomicLong SEQ = new AtomicLong();
	private static final Pattern REGISTRY = Pattern.compile("/gti-smart/api/v1/gpp-registry/([^/]+)");
	private static final Pattern BRIDGE = Pattern.compile("/gti-smart/mqtt-bridge/([^/]+)/gpp/(prints|installations)");
	private static final Pattern DOWNLOAD = Pattern.compile("/gti-update-server/api/v1/download/([^/]+)");
	private static final Pattern WMS = Pattern.compile("/v1/([^/]+)/gpp/registrarEstacaoImpressao");

	private static Path dir;

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		dir = Paths.get(args[1]).toAbsolutePath();
		int printerPort = args.length > 2 ? Integer.parseInt(args[2]) : 9100;
		Files.createDirectories(dir);

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				answer(exchange, 500, "text/plain", String.valueOf(e));
			} finally {
				exchange.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();

		ServerSocket printer = new ServerSocket(printerPort, 50, java.net.InetAddress.getByName("127.0.0.1"));
		Thread device = new Thread(() -> receivePrintJobs(printer), "printer-device");
		device.start();
		System.out.println("RemoteStubs: http://127.0.0.1:" + port + " and printer device on 127.0.0.1:" + printerPort + ", data in " + dir);
	}

	private static void handle(HttpExchange ex) throws Exception {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = query(ex.getRequestURI().getRawQuery());
		Matcher m;
		log(method + " " + ex.getRequestURI());

		if ("GET".equals(method) && path.equals("/gti-smart/api/v1/ping")) {
			answer(ex, 200, "application/json", "{\"pong\":" + quote(query.get("id")) + ",\"ts\":{\"type\":"
					+ quote(query.get("ts")) + ",\"value\":" + quote(now(query.get("ts"))) + "}}");
		} else if ("POST".equals(method) && path.equals("/gti-smart/api/v1/coleta")) {
			StringBuilder headers = new StringBuilder();
			ex.getRequestHeaders().forEach((name, values) -> {
				if (name.toUpperCase().startsWith("X-GTI-")) {
					headers.append(headers.length() == 0 ? "" : ",").append(quote(name.toUpperCase())).append(':')
							.append(quote(String.join(",", values)));
				}
			});
			store("coleta", "{\"headers\":{" + headers + "},\"body\":" + body(ex) + "}");
			answer(ex, 204, null, null);
		} else if ("POST".equals(method) && (m = REGISTRY.matcher(path)).matches()) {
			String tenantName = tenants().getProperty(m.group(1));
			String installId = field(body(ex), "installId");
			if (tenantName == null || installId == null) {
				answer(ex, tenantName == null ? 404 : 400, "text/plain", "unknown tenant or no installId");
				return;
			}
			answer(ex, 200, "application/json", "{\"tenantName\":" + quote(tenantName) + ",\"agentId\":" + quote(agentId(installId)) + "}");
		} else if ("POST".equals(method) && (m = BRIDGE.matcher(path)).matches()) {
			if (tenants().getProperty(m.group(1)) == null) {
				answer(ex, 404, "text/plain", "unknown tenant");
				return;
			}
			store(m.group(1) + "/" + m.group(2), body(ex));
			answer(ex, 204, null, null);
		} else if ("GET".equals(method) && path.equals("/gti-update-server/api/v1/update")) {
			answer(ex, 200, "application/json", versions());
		} else if ("GET".equals(method) && (m = DOWNLOAD.matcher(path)).matches()) {
			Path zip = dir.resolve(m.group(1)).normalize();
			if (!zip.startsWith(dir) || !Files.isRegularFile(zip)) {
				answer(ex, 404, "text/plain", "no such file");
				return;
			}
			ex.getResponseHeaders().set("Content-Type", "application/zip");
			ex.sendResponseHeaders(200, Files.size(zip));
			try (OutputStream out = ex.getResponseBody()) {
				Files.copy(zip, out);
			}
		} else if ("POST".equals(method) && (m = WMS.matcher(path)).matches()) {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth == null || !auth.startsWith("Basic ")) {
				answer(ex, 401, "text/plain", "credentials required");
				return;
			}
			if (tenants().getProperty(m.group(1)) == null) {
				answer(ex, 404, "application/json", "{\"type\":\"ERROR\",\"message\":\"unknown tenant\"}");
				return;
			}
			String body = body(ex);
			store(m.group(1) + "/stations", body);
			answer(ex, 200, "application/json", "{\"type\":\"OK\",\"nomeEstacao\":" + quote(field(body, "nomeEstacao"))
					+ ",\"message\":\"station registered\"}");
		} else {
			answer(ex, 404, "text/plain", "not found: " + method + " " + path);
		}
	}

	/** Each connection to the device is one print job, kept as a file below DIR/printer. */
	private static void receivePrintJobs(ServerSocket printer) {
		while (true) {
			try (Socket job = printer.accept(); InputStream in = job.getInputStream()) {
				Path file = store("printer", in.readAllBytes());
				log("print job received: " + file);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static String versions() throws Exception {
		List<String> list = new ArrayList<>();
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		try (DirectoryStream<Path> zips = Files.newDirectoryStream(dir, "*.zip")) {
			for (Path zip : zips) {
				String name = zip.getFileName().toString();
				String ver = name.substring(0, name.length() - ".zip".length());
				String[] parts = (ver + ".0.0").split("\\.");
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				String digest = String.format("%032x", new BigInteger(1, md5.digest(Files.readAllBytes(zip))));
				list.add("{\"ver\":" + quote(ver) + ",\"major\":" + number(parts[0]) + ",\"minor\":" + number(parts[1])
						+ ",\"patch\":" + number(parts[2]) + ",\"pub\":" + quote(iso.format(new Date(Files.getLastModifiedTime(zip).toMillis())))
						+ ",\"dwn\":" + quote(name) + ",\"arq\":" + quote(name) + ",\"tp\":\"zip\",\"tam\":" + Files.size(zip)
						+ ",\"md5\":" + quote(digest) + "}");
			}
		}
		return "[" + String.join(",", list) + "]";
	}

	/** The agent id kept for the installation, made on its first registration. */
	private static synchronized String agentId(String installId) throws IOException {
		Path file = dir.resolve("agents.properties");
		Properties agents = load(file);
		if (agents.getProperty(installId) == null) {
			agents.setProperty(installId, UUID.randomUUID().toString());
			try (OutputStream out = Files.newOutputStream(file)) {
				agents.store(out, "installId=agentId");
			}
		}
		return agents.getProperty(installId);
	}

	private static Properties tenants() throws IOException {
		return load(dir.resolve("tenants.properties"));
	}

	private static Properties load(Path file) throws IOException {
		Properties props = new Properties();
		if (Files.exists(file)) {
			try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				props.load(in);
			}
		}
		return props;
	}

	private static Path store(String folder, String data) throws IOException {
		return store(folder, data.getBytes(StandardCharsets.UTF_8));
	}

	private static Path store(String folder, byte[] data) throws IOException {
		Path target = dir.resolve(folder);
		Files.createDirectories(target);
		return Files.write(target.resolve(System.currentTimeMillis() + "-" + SEQ.incrementAndGet() + ".dat"), data);
	}

	private static String now(String type) {
		if ("L".equals(type)) {
			return String.valueOf(System.currentTimeMillis());
		}
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXX");
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		return iso.format(new Date());
	}

	/** The text value of a top-level JSON field, enough for the bodies the programs send. */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> params = new java.util.HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
		return params;
	}

	private static String decode(String s) {
		return java.net.URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static String number(String s) {
		return s.matches("\\d+") ? s : "0";
	}

	private static String quote(String s) {
		if (s == null) {
			return "null";
		}
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
	}

	private static void answer(HttpExchange ex, int status, String contentType, String text) throws IOException {
		byte[] data = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
		if (contentType != null) {
			ex.getResponseHeaders().set("Content-Type", contentType + ";charset=utf-8");
		}
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(data);
			}
		}
	}

	private static void log(String line) {
		System.out.println(new Date() + " RemoteStubs: " + line);
	}
}
