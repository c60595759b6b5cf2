package br.com.gradeti.gace.client;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Stand-in for the sign-in client configuration: the accounts place is the URL in the system
 * property GRADETI_GACE_URL, for example a file: URL of a properties file with one account a line,
 * <code>login=password;ecokey;userkey;status</code>.
 */
public class GaceConfig {

	static final String PROPERTY = "GRADETI_GACE_URL";

	/**
	 * @throws IllegalStateException when the property is unset or is no URL
	 */
	public void config() {
		if (accountsUrl() == null) {
			throw new IllegalStateException(PROPERTY + " is not set to a valid URL");
		}
	}

	static URL accountsUrl() {
		String url = System.getProperty(PROPERTY);
		if (url == null || url.isBlank()) {
			return null;
		}
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			return null;
		}
	}
}
