package br.com.ixvarix.license;

/**
 * Stand-in for the licence server client. There is no licence server here, so no licence is ever
 * valid.
 */
public final class GtiLicense {

	private GtiLicense() {
	}

	public static boolean licensaValida() {
		return false;
	}
}
