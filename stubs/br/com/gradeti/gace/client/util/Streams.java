package br.com.gradeti.gace.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the sign-in client's stream helper.
 */
public final class Streams {

	private Streams() {
	}

	/**
	 * Reads the whole stream as UTF-8 text and closes it; null for a null stream.
	 */
	public static String asString(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
