package br.com.ixvarix.printerproxy.config;

import java.io.Serializable;

/**
 * HTTP proxy the agent uses to reach the remote services.
 */
public class ProxyOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	private String host;

	/**
	 * Null means the default proxy port.
	 */
	private Integer port;

	/**
	 * When true, local addresses go without proxy.
	 */
	private Boolean noLocal;

	private String usr;

	private String pwd;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * May return null; unboxing it into an int throws NullPointerException.
	 */
	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	/**
	 * Null is neither true nor false; unboxing it into a boolean throws NullPointerException.
	 */
	public Boolean getNoLocal() {
		return noLocal;
	}

	public void setNoLocal(Boolean noLocal) {
		this.noLocal = noLocal;
	}

	public String getUsr() {
		return usr;
	}

	public void setUsr(String usr) {
		this.usr = usr;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
}
