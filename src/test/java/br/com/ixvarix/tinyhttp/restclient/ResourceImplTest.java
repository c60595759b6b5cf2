/*
 * Checks how ResourceImpl reports failure and success: a refused connection throws
 * ClientRuntimeException, an error status comes back as a response carrying its code and text, and
 * a Map posted as application/json gets a 200 answer that reads back into a GppRegistry.
 */
package br.com.ixvarix.tinyhttp.restclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.ixvarix.printerproxy.TestEnvironment;
import br.com.ixvarix.smart.GppRegistry;

import java.net.ServerSocket;
import java.net.URI;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The error paths every remote job rests on, against the remote-services stand-in.
 */
class ResourceImplTest {

	private static final String STUB = "http://127.0.0.1:" + TestEnvironment.STUB_PORT;

	@Test
	void anUnreachableServerThrows() throws Exception {
		int closedPort;
		// Binding port 0 lets the OS pick a free port, and closing the socket at the end of the
		// try leaves that port with no listener, so a connection attempt there fails.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		Resource rs = new ResourceImpl(URI.create("http://127.0.0.1:" + closedPort + "/x"));
		assertThrows(ClientRuntimeException.class, rs::get);
	}

	@Test
	void anErrorStatusIsAnswered() {
		ClientResponse resp = new ResourceImpl(URI.create(STUB + "/no/such/path")).get();
		assertEquals(404, resp.getStatusCode());
		assertTrue(((String) resp.getEntity()).startsWith("not found"));

		// A POST answered with 404 must likewise return a response rather than throw.
		resp = new ResourceImpl(URI.create(STUB + "/gti-smart/api/v1/gpp-registry/unknown-tenant")).post("{}");
		assertEquals(404, resp.getStatusCode());
	}

	@Test
	void anObjectGoesAsJsonAndTheAnswerIsReadBack() {
		Resource rs = new ResourceImpl(URI.create(STUB + "/gti-smart/api/v1/gpp-registry/tenant-demo"));
		rs.contentType("application/json");
		ClientResponse resp = rs.post(Map.of("installId", "rest-client-test"));
		assertEquals(200, resp.getStatusCode());
		assertEquals("Demo Tenant", resp.getEntity(GppRegistry.class).getTenantName());
	}
}
