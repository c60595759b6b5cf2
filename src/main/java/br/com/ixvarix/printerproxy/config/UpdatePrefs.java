/*
 * Serializable bean for the daily window in which updates may run, with start and end given as
 * HourMinute pairs. Neither field is checked, so a null end, or an end before the start, is stored
 * as it is.
 */
package br.com.ixvarix.printerproxy.config;

import java.io.Serializable;

/**
 * Window of the day in which updates may run.
 */
public class UpdatePrefs implements Serializable {

	private static final long serialVersionUID = 1L;

	private HourMinute startTime;

	private HourMinute endTime;

	public HourMinute getStartTime() {
		return startTime;
	}

	public void setStartTime(HourMinute startTime) {
		this.startTime = startTime;
	}

	public HourMinute getEndTime() {
		return endTime;
	}

	public void setEndTime(HourMinute endTime) {
		this.endTime = endTime;
	}

	/**
	 * Hour and minute of the day, held as plain ints with no range check. The no-argument
	 * constructor gives 00:00.
	 */
	public static class HourMinute implements Serializable {

		private static final long serialVersionUID = 1L;

		private int hour;

		private int minute;

		public HourMinute() {
		}

		public HourMinute(int hour, int minute) {
			this.hour = hour;
			this.minute = minute;
		}

		public int getHour() {
			return hour;
		}

		public void setHour(int hour) {
			this.hour = hour;
		}

		public int getMinute() {
			return minute;
		}

		public void setMinute(int minute) {
			this.minute = minute;
		}
	}
}
