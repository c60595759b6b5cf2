package br.com.gradeti.gace.client;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the sign-in service client. There is no sign-in service here: the accounts are read
 * from the place named by the system property GRADETI_GACE_URL (see GaceConfig).
 */
public final class Gace {

	private Gace() {
	}

	/**
	 * True when the accounts place is set and can be read.
	 */
	public static boolean ensureClientIsRegistered() {
		if (GaceConfig.accountsUrl() == null) {
			return false;
		}
		try (InputStream in = GaceConfig.accountsUrl().openStream()) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static AuthenticationClient client() {
		return new AuthenticationClient(GaceConfig.accountsUrl());
	}
}
