package br.com.gradeti.gace.client;

import br.com.gradeti.gace.client.entity.AuthcResult;
import br.com.gradeti.gace.client.entity.AuthcResult.AuthcStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Properties;

/**
 * Stand-in for the sign-in client: checks a login against the accounts file.
 */
public class AuthenticationClient {

	private final URL accounts;

	AuthenticationClient(URL accounts) {
		this.accounts = accounts;
	}

	/**
	 * An unknown login or a wrong password is ERROR; otherwise the status of the account.
	 */
	public AuthcResult authenticate(String login, char[] password, String app, String station) {
		Properties props = new Properties();
		try (InputStream in = accounts.openStream()) {
			props.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read the accounts at " + accounts, e);
		}
		String account = props.getProperty(login);
		if (account == null) {
			return new AuthcResult(AuthcStatus.ERROR, null);
		}
		// password;ecokey;userkey;status
		String[] parts = account.split(";", -1);
		if (parts.length < 4 || !parts[0].equals(new String(password))) {
			return new AuthcResult(AuthcStatus.ERROR, null);
		}
		return new AuthcResult(AuthcStatus.valueOf(parts[3].trim()),
				new AuthcResult.UserProfile(new AuthcResult.UserId(parts[1].trim(), parts[2].trim())));
	}
}
