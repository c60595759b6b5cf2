/*
 * Serializable bean naming the unit this installation serves by an external id, together with the
 * login and password of the external user who registered it. Every field starts null and is set
 * through its own setter.
 */
package br.com.ixvarix.printerproxy.config;

import java.io.Serializable;

/**
 * The unit (station) this installation prints for, and the user who registered it.
 */
public class UnitIdentification implements Serializable {

	private static final long serialVersionUID = 1L;

	private String externalId;

	private String externalUserLogin;

	private String externalUserPassword;

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public String getExternalUserLogin() {
		return externalUserLogin;
	}

	public void setExternalUserLogin(String externalUserLogin) {
		this.externalUserLogin = externalUserLogin;
	}

	public String getExternalUserPassword() {
		return externalUserPassword;
	}

	public void setExternalUserPassword(String externalUserPassword) {
		this.externalUserPassword = externalUserPassword;
	}
}
