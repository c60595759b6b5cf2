package br.com.ixvarix.printerproxy.config;

import java.io.Serializable;

/**
 * Configurações relativas ao agendamentos de ações por parte do Agente.
 * <p>
 * Os tempos são armazenados no formato inteiro de 4 dígitos. Use os métodos
 * <code>#asHourMinute</code> e <code>asShort</code>
 */
public class Schedules implements Serializable {

	/**
	 * Fixed version; changing it breaks reading previously serialized instances.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Stored as a short in the four-digit HHMM form described above, e.g. 930 for 9:30.
	 */
	private short updatePeriod;

	private short licensePeriod;

	private short metricsPeriod;

	/**
	 * Converte os parâmetros em um inteiro
	 * 
	 * @param hour
	 * @param minute
	 * @return short
	 */
	public static short asShort(int hour, int minute) {
		// Packs hour and minute as HHMM, e.g. (9, 30) gives 930 and (23, 59) gives 2359, which
		// fits in a short. Inputs are not range-checked.
		short time = (short) (hour * 100 + minute);
		return time;
	}

	/**
	 * Retorna um array de inteiros com a hora e minuto do inteiro passado.
	 * 
	 * @param time
	 * @return int[]
	 */
	public static int[] asHourMinute(short time) {
		int h = time / 100;
		// The remainder gives the minutes, e.g. 930 - 900 = 30, so the result is {9, 30}.
		int m = time - (h * 100);
		return new int[] { h, m };
	}

	public short getUpdatePeriod() {
		return updatePeriod;
	}

	public void setUpdatePeriod(short updatePeriod) {
		this.updatePeriod = updatePeriod;
	}

	public short getLicensePeriod() {
		return licensePeriod;
	}

	public void setLicensePeriod(short licensePeriod) {
		this.licensePeriod = licensePeriod;
	}

	public short getMetricsPeriod() {
		return metricsPeriod;
	}

	public void setMetricsPeriod(short metricsPeriod) {
		this.metricsPeriod = metricsPeriod;
	}

}
