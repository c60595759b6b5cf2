/*
 * Collects the metadata of one thing, software or hardware, sent to the smart service. It holds
 * the thing's taxonomy, name, serial, description, unit, application key and version, install id
 * and any other attributes. Taxonomy, description, unity and otherAttributes have setters but no
 * getters in this class.
 */
package br.com.ixvarix.smart;

import java.util.Map;

/**
 * Metadados de uma coisa (software ou hardware) enviados ao serviço smart.
 *
 * @see br.com.ixvarix.smart.GtiSmart#build(String, String, String, String)
 */
public class CoisaMetadata {

	private Taxonomia taxonomy;
	private String name;
	private String serial;
	private String description;
	private String unity;
	private String appKey;
	private String appVersion;
	private String installId;
	/**
	 * The setter stores the caller's map reference itself, so later changes the caller makes to
	 * that map show through here.
	 */
	private Map<Object, Object> otherAttributes;

	public void setTaxonomy(Taxonomia taxonomy) {
		this.taxonomy = taxonomy;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setUnity(String unity) {
		this.unity = unity;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getInstallId() {
		return installId;
	}

	public void setInstallId(String installId) {
		this.installId = installId;
	}

	public void setOtherAttributes(Map<Object, Object> otherAttributes) {
		this.otherAttributes = otherAttributes;
	}

	/**
	 * Taxonomia da coisa: classe, categoria, tipo e subtipo.
	 */
	public static class Taxonomia {
		private String classe;
		private String categoria;
		private String tipo;
		private String subtipo;

		public Taxonomia(String classe, String categoria, String tipo, String subtipo) {
			this.classe = classe;
			this.categoria = categoria;
			this.tipo = tipo;
			this.subtipo = subtipo;
		}
	}
}
