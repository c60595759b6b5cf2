/*
 * Holds the state that all test classes share in one JVM. The static initializer runs once, on the
 * class's first initialization. It deletes the home folder when that folder ends in test-home,
 * recreates target/stub-data, copies the tenants file, launches stubs/RemoteStubs.java as a child
 * Java process on STUB_PORT, and waits for that port and for 9100. startAgent and startUserProgram
 * then run the programs' main methods at most once each, and the second calls the first. The other
 * helpers poll ports, list the files the stub process stored, count open file handles and send
 * HTTP requests.
 */
package br.com.ixvarix.printerproxy;

import br.com.ixvarix.printerproxy.agent.AgentBootstrap;
import br.com.ixvarix.printerproxy.user.UserBootstrap;
import br.com.ixvarix.printerproxy.user.backend.repo.PreferencesRepository;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import io.vertx.core.json.JsonObject;

/**
 * What the tests share in their one JVM: the remote-services stand-in (started as the README
 * starts it), the agent and the user program (started through their main methods), and a small
 * HTTP helper.
 */
public final class TestEnvironment {

	/**
	 * Read from the system property stub.port, which must be set: Integer.getInteger returns null
	 * when it is missing, and unboxing that into the int fails class initialization.
	 */
	public static final int STUB_PORT = Integer.getInteger("stub.port");
	public static final int PRINT_PORT = 18080;
	/**
	 * Passed to the stub process as its data folder and read back by stored; it is deleted and
	 * recreated on each initialization, so files from earlier runs never show up.
	 */
	public static final Path STUB_DIR = Paths.get("target", "stub-data").toAbsolutePath();

	private static final HttpClient HTTP = HttpClient.newHttpClient();
	/**
	 * Both flags are read and set only inside the synchronized start methods, so concurrent test
	 * classes still start each program at most once.
	 */
	private static boolean agentStarted;
	private static boolean userStarted;

	static {
		try {
			Path home = Paths.get(System.getProperty("user.home"));
			// The home folder is removed only when its path ends in test-home, so a run with an
			// ordinary user.home leaves it in place.
			if (home.endsWith("test-home")) {
				deleteTree(home);
			}
			deleteTree(STUB_DIR);
			Files.createDirectories(STUB_DIR);
			// Files.copy without options fails if the target exists, which the delete of STUB_DIR
			// just above rules out.
			Files.copy(Paths.get("stubs", "tenants.properties"), STUB_DIR.resolve("tenants.properties"));
			// Runs the stub source file directly with the java launcher of the current JVM,
			// passing the port and data folder as arguments; its output and error streams both go
			// to target/stub.log.
			Process stub = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
					"stubs/RemoteStubs.java", String.valueOf(STUB_PORT), STUB_DIR.toString())
					.redirectErrorStream(true).redirectOutput(Paths.get("target", "stub.log").toFile()).start();
			// Destroys the stub process when the test JVM exits, since nothing else stops it.
			Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
			waitForPort(STUB_PORT);
			// This class does not open 9100, yet initialization still waits up to 60 seconds for
			// something to listen on it.
			waitForPort(9100);
		} catch (IOException e) {
			// Any I/O failure aborts class initialization, so every later use of the class in this
			// JVM fails with NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
	}

	private TestEnvironment() {
	}

	public static synchronized void startAgent() {
		if (!agentStarted) {
			AgentBootstrap.main(new String[0]);
			agentStarted = true;
		}
	}

	public static synchronized void startUserProgram() throws IOException {
		startAgent();
		if (!userStarted) {
			// Saves PRINT_PORT as the preference before main runs, so the print API is expected on
			// PRINT_PORT, which is waited for just below.
			new PreferencesRepository().save(PRINT_PORT);
			UserBootstrap.main(new String[0]);
			waitForPort(7000);
			waitForPort(PRINT_PORT);
			userStarted = true;
		}
	}

	/** The files the stand-in stored below the folder of its data dir, oldest first. */
	public static List<Path> stored(String folder) throws IOException {
		Path dir = STUB_DIR.resolve(folder);
		if (!Files.isDirectory(dir)) {
			return List.of();
		}
		try (Stream<Path> files = Files.list(dir)) {
			// Sorts by the number formed by the leading digits of each name: split("\\D")[0] keeps
			// everything before the first non-digit, so "12-a.json" sorts as 12, ahead of
			// "100.json". A name starting with a non-digit gives an empty string, and parseLong
			// then throws NumberFormatException.
			return files.sorted(Comparator.comparingLong(p -> Long.parseLong(p.getFileName().toString().split("\\D")[0])))
					.collect(Collectors.toList());
		}
	}

	/** How many of this JVM's open file handles point at the file or folder. */
	public static long openHandles(Path file) throws IOException {
		// Each entry in /proc/self/fd is a symbolic link to the opened target, so this works only
		// where that procfs folder exists.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					// The link is compared with the absolute form of file; entries that vanish or
					// cannot be read count as no match.
					return Files.readSymbolicLink(fd).equals(file.toAbsolutePath());
				} catch (IOException e) {
					return false;
				}
			}).count();
		}
	}

	public static String read(Path file) throws IOException {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	/** GET with a null body, otherwise POST of the JSON body; the answer as JSON. */
	public static JsonObject call(int port, String path, JsonObject body) throws Exception {
		// With a null body, send sets no method, and HttpRequest.Builder defaults to GET; the
		// reply must be a JSON object, or the JsonObject constructor throws.
		return new JsonObject(send(port, path, "application/json", body == null ? null : body.encode()));
	}

	public static String send(int port, String path, String contentType, String body) throws Exception {
		// Always addresses the loopback address, and each request may wait up to 60 seconds for a
		// response.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).timeout(Duration.ofSeconds(60));
		if (body != null) {
			request.header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body));
		}
		return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	public static void waitForPort(int port) throws IOException {
		// Retries a plain TCP connect every 200 ms for up to 60 seconds, then rethrows the last
		// connection failure.
		long end = System.currentTimeMillis() + 60_000;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				sleep(200);
			}
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see it; the sleep simply ends
			// early.
			Thread.currentThread().interrupt();
		}
	}

	private static void deleteTree(Path root) throws IOException {
		if (Files.exists(root)) {
			try (Stream<Path> paths = Files.walk(root)) {
				// Reverse order puts every child before its parent folder, so each directory is
				// already empty when Files.delete reaches it.
				for (Path p : paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
					Files.delete(p);
				}
			}
		}
	}
}
