/*
 * Immutable pair of connect and read timeouts in milliseconds. ResourceImpl passes them to
 * TinyHttpClient.setTimeouts when a config is given.
 */
package br.com.ixvarix.tinyhttp.httpclient;

/**
 * Timeouts of the REST client, in milliseconds.
 */
public class HttpClientConfig
{
   private final int connectTimeout;
   private final int readTimeout;

   public HttpClientConfig(int connectTimeout, int readTimeout)
   {
      this.connectTimeout = connectTimeout;
      this.readTimeout = readTimeout;
   }

   public int getConnectTimeout()
   { return connectTimeout; }

   public int getReadTimeout()
   { return readTimeout; }
}
