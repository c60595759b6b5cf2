/*
 * Serializable ping outcome returned over RMI, in one of two shapes. The request-time constructor
 * records host, success and elapsed request time and leaves the clock fields null. The clock
 * constructor records the server and local instants with their difference and leaves requestTime
 * null. Callers must check which fields are set, because an unset Long stays null, not zero.
 */
package br.com.ixvarix.printerproxy.agent.api;

import java.io.Serializable;
import java.time.Instant;

public class PingResult implements Serializable {
  private static final long serialVersionUID = 1L;

  private String host;
  private boolean success;
  private Instant serverTime;
  private Instant localTime;
  /**
   * Set by the clock constructor or setter; its unit and sign are whatever the caller supplies.
   */
  private Long difference;
  /**
   * Set by the three-argument constructor or setter; null in the clock form.
   */
  private Long requestTime;

  public PingResult(final String host, final boolean success, final Long requestTime) {
    this.host = host;
    this.success = success;
    this.requestTime = requestTime;
  }

  public PingResult(final String host, final boolean success, final Instant serverTime, final Instant localTime, final Long difference) {
    this.host = host;
    this.success = success;
    this.serverTime = serverTime;
    this.localTime = localTime;
    this.difference = difference;
  }

  public boolean isSuccess() {
    return success;
  }

  public void setSuccess(final boolean success) {
    this.success = success;
  }

  public Instant getServerTime() {
    return serverTime;
  }

  public void setServerTime(final Instant serverTime) {
    this.serverTime = serverTime;
  }

  public Instant getLocalTime() {
    return localTime;
  }

  public void setLocalTime(final Instant localTime) {
    this.localTime = localTime;
  }

  public Long getDifference() {
    return difference;
  }

  public void setDifference(final Long difference) {
    this.difference = difference;
  }

  public String getHost() {
    return host;
  }

  public void setHost(final String host) {
    this.host = host;
  }

  public Long getRequestTime() {
    return requestTime;
  }

  public void setRequestTime(final Long requestTime) {
    this.requestTime = requestTime;
  }

}
