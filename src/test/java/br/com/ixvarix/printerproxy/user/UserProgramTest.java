/*
 * Tests the user program end to end, after startUserProgram has started the agent and the program
 * once. It reaches the program through the REST API and WebSocket on port 7000, the print API on
 * PRINT_PORT, and an MQTT broker on 1883. The tests run in the fixed order of their @Order numbers
 * and build on one another. The unit saved first supplies the tenant and station used later, and
 * the printer saved in step 4 is the one that later prints and status checks depend on. The last
 * test moves the print port and leaves it there. A print counts as arrived when a file the stub
 * process stored in its printer folder contains its text.
 */
package br.com.ixvarix.printerproxy.user;

import static br.com.ixvarix.printerproxy.TestEnvironment.PRINT_PORT;
import static br.com.ixvarix.printerproxy.TestEnvironment.call;
import static br.com.ixvarix.printerproxy.TestEnvironment.read;
import static br.com.ixvarix.printerproxy.TestEnvironment.send;
import static br.com.ixvarix.printerproxy.TestEnvironment.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.ixvarix.printerproxy.TestEnvironment;
import br.com.ixvarix.printerproxy.config.InstallationInfo;
import br.com.ixvarix.printerproxy.user.backend.repo.InstallationInfoRepository;
import br.com.ixvarix.printerproxy.user.backend.repo.PreferencesRepository;

import com.sun.net.httpserver.HttpServer;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The user program as UserBootstrap starts it, over its REST API on 7000, its WebSocket and its
 * print API, with the agent, the stand-ins, CUPS (queue gpp-raw) and mosquitto behind it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UserProgramTest {

	/**
	 * Port of both the REST API and the WebSocket.
	 */
	private static final int UI = 7000;
	/**
	 * Name of the operating system's printer queue; it must appear among the listed printers and
	 * in status replies.
	 */
	private static final String PRINTER = "gpp-raw";

	@BeforeAll
	static void start() throws Exception {
		TestEnvironment.startUserProgram();
	}

	@Test
	@Order(1)
	void installationIsReadAndItsUnitSavedThroughTheAgent() throws Exception {
		// With a null body, call sends a GET, which reads the installation; a JSON body makes it a
		// POST that saves the unit.
		JsonObject info = call(UI, "/api/v2/installation-info", null);
		assertTrue(info.getBoolean("success"));
		assertFalse(info.getJsonObject("content").getString("installId").isBlank());

		// A wrong password is refused with the sign-in service's message.
		JsonObject refused = call(UI, "/api/v2/installation-info", unit("errada"));
		assertFalse(refused.getBoolean("success"));
		assertEquals("Invalid user and/or password.", refused.getString("reason"));

		JsonObject saved = call(UI, "/api/v2/installation-info", unit("segredo"));
		assertTrue(saved.getBoolean("success"), saved.encode());

		JsonObject content = call(UI, "/api/v2/installation-info", null).getJsonObject("content");
		assertEquals("tenant-demo", content.getString("tenantId"));
		assertEquals("Demo Tenant", content.getString("tenantName"));
		assertFalse(content.getString("agentId").isBlank());
		// The first file stored under tenant-demo/stations must carry the station name EST01, the
		// unit's external id.
		assertTrue(read(stored("tenant-demo/stations").get(0)).contains("\"nomeEstacao\":\"EST01\""), "station registered");

		// Deleting the installation file under the gpp.work folder makes the next save start with
		// no installation on disk; the save must still succeed and yield tenant-demo again.
		Files.delete(Paths.get(System.getProperty("gpp.work"), "data", "InstallationInfo.dat"));
		JsonObject savedFirst = call(UI, "/api/v2/installation-info", unit("segredo"));
		assertTrue(savedFirst.getBoolean("success"), "a unit saved before any installation is read: " + savedFirst.encode());
		assertEquals("tenant-demo", call(UI, "/api/v2/installation-info", null).getJsonObject("content").getString("tenantId"));
	}

	@Test
	@Order(2)
	void printsAreRefusedWithoutPrinterOrData() throws Exception {
		// This runs before a printer is saved in order 4, so both the print call and the status
		// call report PRN_NOT_DEFINED.
		JsonObject noPrinter = call(PRINT_PORT, "/api/v2/printer", print("no printer yet"));
		assertFalse(noPrinter.getBoolean("success"));
		assertEquals(UserError.PRN_NOT_DEFINED.code(), noPrinter.getJsonObject("reason").getString("code"));
		assertEquals(UserError.PRN_NOT_DEFINED.code(),
				call(PRINT_PORT, "/api/v2/printer/status", null).getJsonObject("reason").getString("code"));

		// A body with app but no document is rejected as a bad request.
		JsonObject badRequest = call(PRINT_PORT, "/api/v2/printer", new JsonObject().put("app", "test"));
		assertEquals(UserError.PRN_BAD_REQUEST.code(), badRequest.getJsonObject("reason").getString("code"));

		// The legacy endpoint replies in plain text, here with an error line for a text/plain
		// body.
		assertEquals("ERRO Invalid body.", send(PRINT_PORT, "/gti-printer-proxy/api/printer/print", "text/plain", "nothing"));
	}

	@Test
	@Order(3)
	void printersAndModelsAreListed() throws Exception {
		// With a null body and content type, send issues a GET; the reply is parsed here because
		// it is read through send rather than call.
		JsonArray printers = new JsonObject(send(UI, "/api/v2/printers", null, null)).getJsonArray("printers");
		assertTrue(printers.stream().anyMatch(p -> PRINTER.equals(((JsonObject) p).getString("name"))), printers.encode());

		JsonArray models = new JsonObject(send(UI, "/api/v2/printers-models", null, null)).getJsonArray("content");
		// The model list must hold exactly six entries.
		assertEquals(6, models.size());
	}

	@Test
	@Order(4)
	void printerIsSavedAndRead() throws Exception {
		// The model is sent as an object whose id is the string "3"; only the name and the model
		// name are checked on the read-back.
		JsonObject model = new JsonObject().put("id", "3").put("make", "Zebra").put("model", "ZD-220");
		assertTrue(call(UI, "/api/v2/printer", new JsonObject().put("name", PRINTER).put("model", model)).getBoolean("success"));

		JsonObject content = call(UI, "/api/v2/printer", null).getJsonObject("content");
		assertEquals(PRINTER, content.getString("name"));
		assertEquals("ZD-220", content.getJsonObject("model").getString("model"));
	}

	@Test
	@Order(5)
	void printerStatusIsTheOnesOfTheOs() throws Exception {
		// Now that gpp-raw is saved, the status comes from the system queue and must show it
		// accepting jobs.
		JsonObject status = call(PRINT_PORT, "/api/v2/printer/status", null);
		assertTrue(status.getBoolean("success"), status.encode());
		assertEquals(PRINTER, status.getJsonObject("content").getString("name"));
		assertTrue(status.getJsonObject("content").getBoolean("acceptingJobs"));
	}

	@Test
	@Order(6)
	void printsReachThePrinterThroughBothApisAndEmptyOnesAreRefused() throws Exception {
		JsonObject v2 = call(PRINT_PORT, "/api/v2/printer", print("PRINT-V2"));
		assertTrue(v2.getBoolean("success"), v2.encode());
		// The legacy endpoint takes a form post with documentData and answers a successful print
		// with an empty body.
		assertEquals("", send(PRINT_PORT, "/gti-printer-proxy/api/printer/print", "application/x-www-form-urlencoded",
				"documentData=PRINT-LEGACY"));

		// An empty content string counts as no data and is refused with PRN_NO_DATA.
		JsonObject noData = call(PRINT_PORT, "/api/v2/printer", print(""));
		assertEquals(UserError.PRN_NO_DATA.code(), noData.getJsonObject("reason").getString("code"));

		// Prints arrive asynchronously, so each one is awaited by polling the stub's printer
		// folder.
		waitForPrinted("PRINT-V2");
		waitForPrinted("PRINT-LEGACY");
		assertEquals("GPP", call(PRINT_PORT, "/api/v2/status", null).getString("content"));
	}

	@Test
	@Order(7)
	void testPrintGoesThroughBothApis() throws Exception {
		JsonObject result = call(UI, "/api/v2/test-print", null);
		assertTrue(result.getJsonObject("oldApi").getBoolean("success"), result.encode());
		assertTrue(result.getJsonObject("newApi").getBoolean("success"), result.encode());

		// A throwaway server on a free port answers every path with plain text. Pointing the saved
		// port at it gives the new API a reply that does not come from the print proxy.
		HttpServer other = HttpServer.create(new InetSocketAddress(0), 0);
		other.createContext("/", exchange -> {
			byte[] body = "not the print proxy".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		other.start();
		try {
			new PreferencesRepository().save(other.getAddress().getPort());
			JsonObject conflict = call(UI, "/api/v2/test-print", null);
			assertEquals("Can't send command. Maybe a service port conflict.",
					conflict.getJsonObject("newApi").getJsonObject("reason").getString("userMessage"), conflict.encode());
		} finally {
			// Restored in finally so later tests reach the real print API again; the throwaway
			// server is stopped with no delay.
			new PreferencesRepository().save(PRINT_PORT);
			other.stop(0);
		}
	}

	@Test
	@Order(8)
	void pingAnswers() throws Exception {
		assertEquals("pong", call(UI, "/api/v2/ping", null).getString("response"));
	}

	@Test
	@Order(9)
	void updateWindowAndProxyGoToTheAgent() throws Exception {
		JsonObject window = new JsonObject().put("startTime", new JsonObject().put("hour", 23).put("minute", 0))
				.put("endTime", new JsonObject().put("hour", 5).put("minute", 30));
		assertTrue(call(UI, "/api/v2/update", window).getBoolean("success"));
		// The window read back must equal the saved one field for field, including the midnight
		// crossing from 23:00 to 05:30.
		assertEquals(window, call(UI, "/api/v2/update", null).getJsonObject("content"));

		try {
			assertTrue(call(UI, "/api/v2/proxy", new JsonObject().put("host", "proxy.ui").put("port", 8888)).getBoolean("success"));
			assertEquals(8888, call(UI, "/api/v2/proxy", null).getJsonObject("content").getInteger("port"));
		} finally {
			// An empty object clears the proxy again even if an assertion above fails.
			call(UI, "/api/v2/proxy", new JsonObject());
		}
	}

	@Test
	@Order(10)
	void webSocketAnswersPingAndDiagnostics() throws Exception {
		BlockingQueue<String> messages = new LinkedBlockingQueue<>();
		WebSocket ws = webSocket(messages);
		// The colon-separated text protocol must answer ":ping;42;" with exactly ":pong;@42;".
		ws.sendText(":ping;42;", true);
		assertEquals(":pong;@42;", messages.poll(10, TimeUnit.SECONDS));

		ws.sendText("{\"topic\":\"diagnostics\"}", true);
		// Diagnostic results may arrive over several messages; each body array is merged into
		// results by test name until all eight names are present, waiting up to 30 seconds per
		// message.
		Set<String> expected = Set.of("license", "printer", "service", "check-service", "remote-print-service", "network",
				"time", "print-service");
		JsonObject results = new JsonObject();
		while (results.size() < expected.size()) {
			String message = messages.poll(30, TimeUnit.SECONDS);
			assertTrue(message != null, "diagnostics missing, got " + results.fieldNames());
			JsonObject json = new JsonObject(message);
			assertEquals("diagnostics", json.getString("topic"));
			// A repeated test name overwrites the earlier result, so the loop ends only on eight
			// distinct names.
			json.getJsonArray("body").forEach(t -> results.put(((JsonObject) t).getString("test"), t));
		}
		assertEquals(expected, results.fieldNames());
		assertTrue(results.getJsonObject("network").getBoolean("success"), results.encode());
		assertTrue(results.getJsonObject("print-service").getBoolean("success"), results.encode());
		assertEquals(PRINTER, results.getJsonObject("printer").getString("name"));
		// abort closes the socket at once, without a close handshake.
		ws.abort();
	}

	@Test
	@Order(11)
	void webSocketPrintsOnTheSelectedPrinter() throws Exception {
		BlockingQueue<String> messages = new LinkedBlockingQueue<>();
		WebSocket ws = webSocket(messages);
		ws.sendText("{\"topic\":\"printer:print\",\"data\":\"WS-PRINT\",\"title\":\"ws job\"}", true);
		String message = messages.poll(30, TimeUnit.SECONDS);
		assertTrue(message != null && message.startsWith("{"), "no status came back: " + message);
		JsonObject status = new JsonObject(message);
		assertEquals("printer:status", status.getString("topic"));
		assertEquals(PRINTER, status.getString("printer"));
		waitForPrinted("WS-PRINT");
		ws.abort();
	}

	@Test
	@Order(12)
	void remotePrintingFollowsItsSwitch() throws Exception {
		// The topic is built from the tenant, remoteGpp and the station id saved in order 1.
		String topic = "tenant-demo/remoteGpp/EST01";
		InstallationInfoRepository installations = new InstallationInfoRepository();
		InstallationInfo saved = installations.info();
		MqttClient publisher = new MqttClient("tcp://127.0.0.1:1883", "gpp-test-publisher", new MemoryPersistence());
		publisher.connect();
		try {
			// Sending isActive false returns isActive true, and sending true returns false further
			// down, so the request carries the state being left and the reply carries the new one.
			JsonObject on = call(UI, "/api/v2/turnRemotePrintServiceOnOff", new JsonObject().put("isActive", false));
			assertTrue(on.getBoolean("isActive"), on.encode());
			assertEquals(topic, on.getString("topic"));
			// QoS 1 without the retain flag, so the broker keeps no copy to hand to a later
			// subscriber.
			publisher.publish(topic, "REMOTE-ON".getBytes(StandardCharsets.UTF_8), 1, false);
			waitForPrinted("REMOTE-ON");

			JsonObject off = call(UI, "/api/v2/turnRemotePrintServiceOnOff", new JsonObject().put("isActive", true));
			assertFalse(off.getBoolean("isActive"), off.encode());
			publisher.publish(topic, "REMOTE-OFF".getBytes(StandardCharsets.UTF_8), 1, false);
			// An absence cannot be polled for, so the test waits a fixed 3 seconds before checking
			// that the message was not printed.
			TestEnvironment.sleep(3000);
			assertFalse(printed("REMOTE-OFF"));

			// With the unit cleared, the topic can no longer be built from the station id, so the
			// topic returned in the reply is the one published to.
			InstallationInfo noUnit = installations.info();
			noUnit.setUnit(null);
			installations.save(noUnit);
			String randomTopic = call(UI, "/api/v2/turnRemotePrintServiceOnOff", new JsonObject().put("isActive", false)).getString("topic");
			publisher.publish(randomTopic, "REMOTE-NO-UNIT".getBytes(StandardCharsets.UTF_8), 1, false);
			waitForPrinted("REMOTE-NO-UNIT");
			call(UI, "/api/v2/turnRemotePrintServiceOnOff", new JsonObject().put("isActive", true));
			publisher.publish(randomTopic, "REMOTE-NO-UNIT-OFF".getBytes(StandardCharsets.UTF_8), 1, false);
			TestEnvironment.sleep(3000);
			assertFalse(printed("REMOTE-NO-UNIT-OFF"), "a station without unit unsubscribes the topic it subscribed");
		} finally {
			// The installation read before the test is saved back, which restores its unit.
			installations.save(saved);
			publisher.disconnect();
		}
	}

	@Test
	@Order(13)
	void printApiMovesToTheSavedPort() throws Exception {
		// Port 79 must be refused.
		assertFalse(call(UI, "/api/v2/preferences", new JsonObject().put("port", 79)).getBoolean("success"));

		int port;
		// Opening and closing a ServerSocket on port 0 yields a port that was free a moment
		// before, for the print API to move to.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		assertTrue(call(UI, "/api/v2/preferences", new JsonObject().put("port", port)).getBoolean("success"));
		assertEquals(port, call(UI, "/api/v2/preferences", null).getJsonObject("content").getInteger("port"));
		// The print API must start listening on the new port without a restart; this test leaves
		// it there.
		TestEnvironment.waitForPort(port);
		assertEquals("GPP", call(port, "/api/v2/status", null).getString("content"));
	}

	/**
	 * Each text frame, including each partial frame when last is false, is queued separately.
	 * request(1) asks for the next frame, which the socket does not deliver until requested.
	 */
	private static WebSocket webSocket(BlockingQueue<String> messages) throws Exception {
		return HttpClient.newHttpClient().newWebSocketBuilder()
				.buildAsync(URI.create("ws://127.0.0.1:" + UI + "/"), new WebSocket.Listener() {
					@Override
					public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
						messages.add(data.toString());
						socket.request(1);
						return null;
					}
				}).get(10, TimeUnit.SECONDS);
	}

	/**
	 * Builds a unit body for station EST01 and login operador; only the password varies between
	 * calls.
	 */
	private static JsonObject unit(String password) {
		return new JsonObject().put("externalId", "EST01").put("externalUserLogin", "operador").put("externalUserPassword", password);
	}

	/**
	 * The same string is used as the title and the content, so the text searched for on the
	 * printer can come from either field.
	 */
	private static JsonObject print(String content) {
		return new JsonObject().put("app", "test").put("document", new JsonObject().put("title", content).put("content", content));
	}

	private static boolean printed(String text) throws Exception {
		// Scans every job file the stub stored for the printer and reports whether any of them
		// contains the text.
		List<Path> jobs = stored("printer");
		for (Path job : jobs) {
			if (new String(Files.readAllBytes(job), StandardCharsets.UTF_8).contains(text)) {
				return true;
			}
		}
		return false;
	}

	private static void waitForPrinted(String text) throws Exception {
		// Polls up to 100 times at 200 ms, about 20 seconds, then asserts once more, so a print
		// that arrives after the last poll still passes.
		for (int i = 0; i < 100 && !printed(text); i++) {
			TestEnvironment.sleep(200);
		}
		assertTrue(printed(text), text + " did not reach the printer device");
	}
}
