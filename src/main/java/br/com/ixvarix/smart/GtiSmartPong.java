/*
 * Holds the server's ping reply: a pong string and a timestamp typed "L" (epoch milliseconds as
 * text) or "D" (ISO 8601 text). The getters turn either form into a Long or a Date and return null
 * when no timestamp is set. The constructor builds the timestamp from a Date and uses "D" when the
 * type is blank.
 */
package br.com.ixvarix.smart;

import com.obadaro.jinah.common.util.Strings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class GtiSmartPong {
	/**
	 * "XX" writes the offset as "+0000" style, and parsing honours the offset found in the text.
	 */
	private static final String ISO8601 = "yyyy-MM-dd'T'HH:mm:ss.SSSXX";
	private static final String TZ_UTC = "UTC";
	private static final String T_DATE = "D";
	private static final String T_LONG = "L";

	private String pong;
	private PongTime ts;

	public GtiSmartPong(String pong, String type, Date date) {
		super();
		this.pong = pong;
		this.ts = new PongTime(type, date);
	}

	/**
	 * Type "L" with value "1000" returns 1000. Any other type, including null, is parsed as an ISO
	 * date.
	 */
	public Long getTimeAsLong() throws ParseException {
		if (ts != null) {
			if (T_LONG.equals(this.ts.type)) {
				return timeAsLong();
			}
			return timeAsDate().getTime();
		}
		return null;
	}

	public Date getTimeAsDate() throws ParseException {
		if (ts != null) {
			if (T_LONG.equals(this.ts.type)) {
				return new Date(timeAsLong());
			}
			return timeAsDate();
		}
		return null;
	}

	private Long timeAsLong() {
		return Long.valueOf(this.ts.value);
	}

	private Date timeAsDate() throws ParseException {
		// A new formatter on each call keeps a SimpleDateFormat, which is not thread-safe, from
		// being shared.
		return new SimpleDateFormat(ISO8601).parse(ts.value);
	}

	public void setPong(String pong) {
		this.pong = pong;
	}

	public String getPong() {
		return pong;
	}

	public void setTs(PongTime ts) {
		this.ts = ts;
	}

	public PongTime getTs() {
		return ts;
	}

	/**
	 * Instante do pong, como milissegundos (tipo "L") ou data ISO 8601 em UTC
	 * (tipo "D").
	 */
	public class PongTime {
		private String type;
		private String value;

		public PongTime() {
		}

		public PongTime(String type, Date date) {
			super();
			// A blank type becomes "D". A type other than "L" or "D" leaves value null. For those
			// two types, date must not be null.
			this.type = Strings.ifBlank(type, T_DATE);
			if (this.type.equals(T_LONG)) {
				this.value = String.valueOf(date.getTime());
			} else if (this.type.equals(T_DATE)) {
				SimpleDateFormat sdf = new SimpleDateFormat(ISO8601);
				sdf.setTimeZone(TimeZone.getTimeZone(TZ_UTC));
				this.value = sdf.format(date);
			}
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

	}

}
