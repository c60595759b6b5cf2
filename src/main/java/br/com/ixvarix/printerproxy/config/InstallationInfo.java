/*
 * Serializable bean holding installation data: tenant id and name, install id, activation code,
 * language, install date and author, agent id, two Boolean flags, a UnitIdentification and a
 * free-text location. It has no logic. Each field is read and written only through its getter and
 * setter pair, and nothing checks or fills values, so every field stays null until it is set.
 */
package br.com.ixvarix.printerproxy.config;

import java.io.Serializable;
import java.util.Date;

/**
 * Informação sobre a instalação e a Unit desse Firm.
 */
public class InstallationInfo implements Serializable {

	/**
	 * Keeping this fixed at 1 lets Java serialization read stored instances after fields are
	 * added; the added fields then come back null.
	 */
	private static final long serialVersionUID = 1L;

	private String tenantId;
	
	private String tenantName;

	private String installId;

	private String activationCode;

	private String lang;

	private Date installDate;

	private String installedBy;
	
	private String agentId;

	/**
	 * mpfw and legacyMigrationFailed are Boolean objects, so unset (null) is distinct from false
	 * and callers must handle null before unboxing.
	 */
	private Boolean mpfw;
	
	private UnitIdentification unit;

	/**
	 * Onde foi instalado.
	 */
	private String where;

	private Boolean legacyMigrationFailed;

	public String getTenantId() {
		return tenantId;
	}
	
	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
	
	public String getTenantName() {
		return tenantName;
	}
	
	public void setTenantName(String tenantName) {
		this.tenantName = tenantName;
	}
	
	public String getInstallId() {
		return installId;
	}

	public void setInstallId(String installId) {
		this.installId = installId;
	}

	public String getActivationCode() {
		return activationCode;
	}

	public void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}

	public Date getInstallDate() {
		return installDate;
	}

	public void setInstallDate(Date installDate) {
		this.installDate = installDate;
	}

	public String getInstalledBy() {
		return installedBy;
	}

	public void setInstalledBy(String installedBy) {
		this.installedBy = installedBy;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public UnitIdentification getUnit() {
		return unit;
	}

	public void setUnit(UnitIdentification unit) {
		this.unit = unit;
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}
	
	public String getAgentId() {
		return agentId;
	}
	
	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}
	
	public Boolean getMpfw() {
		return mpfw;
	}
	
	public void setMpfw(Boolean mpfw) {
		this.mpfw = mpfw;
	}
	
	public Boolean getLegacyMigrationFailed() {
		return legacyMigrationFailed;
	}
	
	public void setLegacyMigrationFailed(Boolean legacyMigrationFailed) {
		this.legacyMigrationFailed = legacyMigrationFailed;
	}
}
