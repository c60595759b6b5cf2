/*
 * Tests the agent after TestEnvironment has started it once. Its services are reached by name
 * through the registry the user program uses, and the tests check their effects on system
 * properties, the default authenticator, the data folder and the files the stub process stores.
 * Most tests look up one API and call it. The job tests instead write FileRepository files into
 * the prints data folder, run a job directly, and read the newest file the stub stored in a given
 * folder. The two helpers build a fixed InstallationInfo and find that newest stored file.
 */
package br.com.ixvarix.printerproxy.agent;

import static br.com.ixvarix.printerproxy.TestEnvironment.STUB_DIR;
import static br.com.ixvarix.printerproxy.TestEnvironment.openHandles;
import static br.com.ixvarix.printerproxy.TestEnvironment.read;
import static br.com.ixvarix.printerproxy.TestEnvironment.stored;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.ixvarix.printerproxy.FileRepository;
import br.com.ixvarix.printerproxy.GppException;
import br.com.ixvarix.printerproxy.TestEnvironment;
import br.com.ixvarix.printerproxy.agent.api.AgentStateValue;
import br.com.ixvarix.printerproxy.agent.api.ClientResourceApi;
import br.com.ixvarix.printerproxy.agent.api.GppAgentStateApi;
import br.com.ixvarix.printerproxy.agent.api.PingResourceApi;
import br.com.ixvarix.printerproxy.agent.api.PingResult;
import br.com.ixvarix.printerproxy.agent.api.ProxyOptionsResourceApi;
import br.com.ixvarix.printerproxy.agent.api.RegistryResourceApi;
import br.com.ixvarix.printerproxy.agent.api.UpdatePrefsResourceApi;
import br.com.ixvarix.printerproxy.agent.jobs.GtiSmartJob;
import br.com.ixvarix.printerproxy.agent.jobs.JobUtils;
import br.com.ixvarix.printerproxy.agent.jobs.PrintingLogJob;
import br.com.ixvarix.printerproxy.agent.updaterclient.UpdateExecutor;
import br.com.ixvarix.printerproxy.config.InstallationInfo;
import br.com.ixvarix.printerproxy.config.PrinterDetail;
import br.com.ixvarix.printerproxy.config.ProxyOptions;
import br.com.ixvarix.printerproxy.config.UnitIdentification;
import br.com.ixvarix.printerproxy.config.UpdatePrefs;
import br.com.ixvarix.printerproxy.user.backend.GppClientRegistry;
import br.com.ixvarix.smart.GppRegistry;
import br.com.ixvarix.update.GtiUpdate;
import br.com.ixvarix.update.GtiUpdateVersaoInfo;
import br.com.ixvarix.update.http.TinyHttpProxyAuthenticator;

import io.vertx.core.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Authenticator;
import java.net.Authenticator.RequestorType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The agent as AgentBootstrap starts it, reached the way the user program reaches it.
 */
class AgentTest {

	/**
	 * Shared by every test and set once in start, after the agent is running.
	 */
	private static GppClientRegistry registry;

	@BeforeAll
	static void start() throws Exception {
		// The agent must run before init, because init is asserted to find the agent's registry.
		TestEnvironment.startAgent();
		registry = GppClientRegistry.instance();
		assertTrue(registry.init(), "the user program finds the agent's registry");
	}

	@Test
	void stateIsReadyAndLicenceIsRefused() throws Exception {
		GppAgentStateApi api = registry.lookup("GppAgentStateApi");
		assertEquals(AgentStateValue.PRONTO, api.state());
		// The message is matched as an exact string, so any change to the agent's wording fails
		// this test.
		assertEquals("The License is invalid or does not exist.", api.licenseStatus());
	}

	@Test
	void updateWindowIsSavedAndReadBack() throws Exception {
		UpdatePrefsResourceApi api = registry.lookup("UpdatePrefsResourceApi");
		UpdatePrefs prefs = new UpdatePrefs();
		// The window crosses midnight, from 22:15 to 04:45, so the end hour is lower than the
		// start hour; only the start hour and end minute are checked below.
		prefs.setStartTime(new UpdatePrefs.HourMinute(22, 15));
		prefs.setEndTime(new UpdatePrefs.HourMinute(4, 45));
		api.save(prefs);

		UpdatePrefs read = api.get();
		assertEquals(22, read.getStartTime().getHour());
		assertEquals(45, read.getEndTime().getMinute());
	}

	@Test
	void proxyOptionsAreSavedAndApplied() throws Exception {
		ProxyOptionsResourceApi api = registry.lookup("ProxyOptionsResourceApi");
		ProxyOptions opts = new ProxyOptions();
		opts.setHost("proxy.test");
		// No port is set, so the saved options leave the port to the agent's fallback, checked
		// below as 3128.
		opts.setNoLocal(true);
		opts.setUsr("proxyuser");
		try {
			api.save(opts);
			assertEquals("proxy.test", api.get().getHost());
			assertEquals("proxy.test", System.getProperty("http.proxyHost"));
			assertEquals("3128", System.getProperty("http.proxyPort"), "a missing port falls back to 3128");
			assertNotNull(System.getProperty("http.nonProxyHosts"));
			// Asking the default authenticator for PROXY credentials on proxy.test must give a
			// result, which shows that save also installed an authenticator for the configured
			// user.
			assertNotNull(Authenticator.requestPasswordAuthentication("proxy.test", null, 3128, "http", "", "basic", null, RequestorType.PROXY));
			assertNull(Authenticator.requestPasswordAuthentication("server.test", null, 80, "http", "", "basic", null, RequestorType.SERVER),
					"a server asking to sign in gets no proxy credentials");
		} finally {
			// Saving empty options in finally resets the proxy settings even when an assertion
			// above fails, so later tests run without a proxy.
			api.save(new ProxyOptions());
		}
		assertNull(System.getProperty("http.proxyHost"), "empty options clear the proxy");

		// The https properties are set directly rather than through the agent, to test
		// TinyHttpProxyAuthenticator on its own.
		System.setProperty("https.proxyHost", "proxy.test");
		System.setProperty("https.proxyUser", "proxyuser");
		try {
			// This overload asks the given instance rather than the default authenticator
			// installed by the agent, on port 3128 with no port property set.
			assertNotNull(Authenticator.requestPasswordAuthentication(new TinyHttpProxyAuthenticator(), "proxy.test", null, 3128, "https", "",
					"basic", null, RequestorType.PROXY), "the update client's proxy answers on the default port");
		} finally {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyUser");
		}
	}

	@Test
	void pingReachesTheRemoteService() throws Exception {
		PingResourceApi api = registry.lookup("PingResourceApi");
		// A random UUID gives each ping a distinct id.
		PingResult result = api.ping(UUID.randomUUID().toString(), "L");
		assertTrue(result.isSuccess());
		// The absolute value is compared, so the clock difference must stay under 60 seconds in
		// either direction.
		assertTrue(Math.abs(result.getDifference()) < 60_000);
	}

	@Test
	void credentialsAreCheckedWithTheSignInService() throws Exception {
		ClientResourceApi api = registry.lookup("ClientResourceApi");

		// The first argument is null in all three calls, and only the login and password vary; the
		// tenant, key and reason strings are matched exactly.
		JsonObject ok = new JsonObject(api.checkCredentials(null, "EST01", "operador", "segredo"));
		assertTrue(ok.getBoolean("success"));
		assertEquals("tenant-demo", ok.getString("tenantId"));
		assertEquals("user-0001", ok.getString("userKey"));

		JsonObject wrong = new JsonObject(api.checkCredentials(null, "EST01", "operador", "errada"));
		assertFalse(wrong.getBoolean("success"));
		assertEquals("Invalid user and/or password.", wrong.getString("reason"));

		// The blocked user gets a different reason from the wrong password, even though it uses
		// the correct password "segredo".
		JsonObject blocked = new JsonObject(api.checkCredentials(null, "EST01", "bloqueado", "segredo"));
		assertEquals("Problem logging in: blocked user.", blocked.getString("reason"));
	}

	@Test
	void registryIdentityComesFromTheRemoteRegistry() throws Exception {
		RegistryResourceApi api = registry.lookup("RegistryResourceApi");
		InstallationInfo info = installation("tenant-demo");

		// tenant-demo is known to the remote registry, whose reply carries the tenant name.
		GppRegistry reg = api.identity(info);
		assertEquals("Demo Tenant", reg.getTenantName());
		// Calling identity twice with the same installation must return the same agent id.
		assertEquals(reg.getAgentId(), api.identity(info).getAgentId(), "one agent id per installation");

		// info is changed in place, so the same object now carries a tenant the registry rejects;
		// the error is compared by code, not by message.
		info.setTenantId("unknown-tenant");
		GppException e = assertThrows(GppException.class, () -> api.identity(info));
		assertEquals(AgentError.SERVER_REGISTRY_BAD_REQUEST.code(), e.getGppErrorCode().code());
	}

	@Test
	void smartJobPostsTheCollectionAndThePorts() throws Exception {
		// The job reads its inputs from the prints data folder under the user folder, so the test
		// writes them there first.
		Path data = JobUtils.getDataPathFromUserDir(JobUtils.PRINTS_PATH);
		Files.createDirectories(data);
		PrinterDetail printer = new PrinterDetail();
		printer.setName("gpp-raw");
		printer.setSerial("SERIAL-1");
		try {
			FileRepository.write(data.resolve(JobUtils.INSTALLATION_INFO_FILENAME), installation("tenant-demo"));
			FileRepository.write(data.resolve(JobUtils.PRINTER_DETAIL_FILENAME), printer);
			// Preferences are written as a plain map with port 9191, which must then appear in the
			// ports posted for the tenant.
			FileRepository.write(data.resolve(JobUtils.PREFERENCES_FILENAME), Map.of("port", 9191));

			new GtiSmartJob().run();
			for (String file : new String[] { JobUtils.INSTALLATION_INFO_FILENAME, JobUtils.PRINTER_DETAIL_FILENAME, JobUtils.PREFERENCES_FILENAME }) {
				// After the run, each input file must have no open handle in this JVM, counted
				// through /proc/self/fd.
				assertEquals(0, openHandles(data.resolve(file)), file + " is closed after the run");
			}

			// last picks the newest file the stub stored under coleta, by the order of the leading
			// numbers in the file names.
			String coleta = read(last("coleta"));
			assertTrue(coleta.contains("\"X-GTI-MCID\":\"tenant-demo\""), coleta);
			assertTrue(coleta.contains("printer-proxy") && coleta.contains("SERIAL-1"), coleta);
			String ports = read(last("tenant-demo/installations"));
			assertTrue(ports.contains("\"port\":9191"), ports);
		} finally {
			// Only the installation file is removed afterwards; the printer and preferences files
			// stay in the data folder.
			Files.delete(data.resolve(JobUtils.INSTALLATION_INFO_FILENAME));
		}
	}

	@Test
	void printingLogJobUploadsQueuedLogsAndKeepsRefusedOnes() throws Exception {
		Path data = JobUtils.getDataPathFromUserDir(JobUtils.PRINTS_PATH);
		Files.createDirectories(data);
		Path installation = data.resolve(JobUtils.INSTALLATION_INFO_FILENAME);
		// The log file is named after the current time down to milliseconds and placed directly in
		// PRINTS_PATH, the folder the job reads from.
		Path log = JobUtils.PRINTS_PATH.resolve(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss-SSS")));
		try {
			FileRepository.write(installation, installation("tenant-demo"));
			Files.write(log, "{\"print\":\"log-1\"}".getBytes(StandardCharsets.UTF_8));
			new PrintingLogJob().run();
			// The file is gone only if the upload succeeded and the job then deleted it.
			assertFalse(Files.exists(log), "deleted once the service answered 204");
			// The handle count is taken for the queue folder itself, which shows that the job
			// closed its directory listing.
			assertEquals(0, openHandles(JobUtils.PRINTS_PATH), "the queue folder is closed after the run");
			assertEquals("{\"print\":\"log-1\"}", read(last("tenant-demo/prints")));

			// Switching the installation to an unknown tenant makes the upload fail, so the same
			// file, written again, must remain.
			FileRepository.write(installation, installation("unknown-tenant"));
			Files.write(log, "{\"print\":\"log-2\"}".getBytes(StandardCharsets.UTF_8));
			new PrintingLogJob().run();
			assertTrue(Files.exists(log), "kept when the service refuses it");
		} finally {
			// deleteIfExists because the file may already be gone if the test failed between the
			// two runs.
			Files.deleteIfExists(log);
			Files.delete(installation);
		}
	}

	@Test
	void updateIsFoundDownloadedUnzippedAndRejectedWhenItsChecksumDiffers() throws Exception {
		// The zip goes into the stub's data folder, from which the update check is expected to
		// offer version 9.9.9.
		Path zip = STUB_DIR.resolve("9.9.9.zip");
		try {
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			// The zip holds one entry, lib/extra.txt, with no separate entry for the lib folder,
			// so unzipping must create that folder itself.
			try (ZipOutputStream out = new ZipOutputStream(content)) {
				out.putNextEntry(new ZipEntry("lib/extra.txt"));
				out.write("extra".getBytes(StandardCharsets.UTF_8));
			}
			Files.write(zip, content.toByteArray());
			GtiUpdate.instance().setup("<APP_ID>", "@app_version@", "tenant-demo", "install-1");
			GtiUpdateVersaoInfo found = GtiUpdate.instance().verificar();
			assertEquals("9.9.9", found.getVer());
			File file = GtiUpdate.instance().baixar();
			// The download must match the zip written above byte for byte.
			assertArrayEquals(content.toByteArray(), Files.readAllBytes(file.toPath()));
			new UpdateExecutor(found, file).update();
			// The executor unpacks next to the download, into a folder named after the downloaded
			// file with -expanded appended.
			assertEquals("extra", read(Paths.get(file + "-expanded", "lib", "extra.txt")), "a file whose folder has no zip entry");

			// A fresh check records the current zip; rewriting the zip afterwards makes the
			// download differ from what the check announced, so baixar must return null.
			GtiUpdate.instance().verificar();
			Files.write(zip, "changed after the check".getBytes(StandardCharsets.UTF_8));
			assertNull(GtiUpdate.instance().baixar(), "a download whose MD5 does not match is dropped");
		} finally {
			Files.delete(zip);
		}
	}

	/**
	 * Builds an installation whose install id is "install-" followed by the tenant, for example
	 * install-tenant-demo, with unit EST01, the station the credential tests sign in on.
	 */
	private static InstallationInfo installation(String tenantId) {
		InstallationInfo info = new InstallationInfo();
		info.setInstallId("install-" + tenantId);
		info.setTenantId(tenantId);
		UnitIdentification unit = new UnitIdentification();
		unit.setExternalId("EST01");
		info.setUnit(unit);
		return info;
	}

	private static Path last(String folder) throws Exception {
		var files = stored(folder);
		// Fails with the folder name when the stub stored nothing, instead of an index error on an
		// empty list.
		assertFalse(files.isEmpty(), "nothing stored in " + folder);
		return files.get(files.size() - 1);
	}
}
