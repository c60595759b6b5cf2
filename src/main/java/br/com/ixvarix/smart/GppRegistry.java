package br.com.ixvarix.smart;

import java.io.Serializable;

/**
 * Identity the remote registry gives an installation: the tenant's name and the agent id.
 */
public class GppRegistry implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Both fields are null until set.
	 */
	private String tenantName;
	private String agentId;

	public String getTenantName() {
		return tenantName;
	}

	public void setTenantName(String tenantName) {
		this.tenantName = tenantName;
	}

	public String getAgentId() {
		return agentId;
	}

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}
}
