package br.com.ixvarix.tinyhttp.httpclient;

import br.com.ixvarix.update.http.TinyHttpClient;

public final class ClientUtils
{
   /**
    * Static helpers only; the private constructor blocks instances.
    */
   private ClientUtils() {}

   /**
    * True for any 4xx or 5xx status.
    */
   public static boolean isErrorCode(int statusCode)
   { return TinyHttpClient.isErrorCode(statusCode); }
}
