/*
 * Base for callbacks that TinyHttpClient calls with the status and the open connection after each
 * request. Subclasses read the body in handle and may expose a result through getData. They use
 * inputStream or errorStream to get a body stream, which is gunzipped when Content-Encoding is
 * gzip.
 */
package br.com.ixvarix.update.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

public abstract class TinyHttpResponseHandler 
{
   public static final int SC_OK = 200;
   public static final int SC_CREATED = 201;
   public static final int SC_ACCEPTED = 202;
   public static final int SC_NO_CONTENT = 204;
   public static final int SC_USE_PROXY = 305;
   public static final int SC_BAD_REQUEST = 400;
   public static final int SC_NOT_FOUND = 404;
   public static final int SC_PROXY_AUTHENTICATION_REQUIRED = 407;
   public static final int SC_CONFLICT = 409;
   public static final int SC_INTERNAL_SERVER_ERROR = 500;
   public static final int SC_NOT_IMPLEMENTED = 501;
   public static final int SC_SERVICE_UNAVAILABLE = 503;
   
   /**
    * Runs before the client disconnects, so the body has to be consumed here.
    */
   public abstract void handle(int statusCode, HttpURLConnection connection) throws IOException;
   
   /**
    * Null by default; subclasses override it to return what handle produced.
    */
   public Object getData()
   { return null; }
   
   protected InputStream inputStream(HttpURLConnection http) throws IOException
   {
      // getInputStream throws IOException for 4xx/5xx statuses, so those bodies are read through
      // errorStream instead.
      InputStream in = http.getInputStream();
      if(null == in)
         return null;
      // Only the exact value "gzip" triggers decompression; a null or other encoding returns the
      // raw stream.
      if(!"gzip".equals(http.getContentEncoding()))
         return in;
      return new GZIPInputStream(in);
   }
   
   protected InputStream errorStream(HttpURLConnection http) throws IOException
   {
      // getErrorStream returns null when there is no error body.
      InputStream in = http.getErrorStream();
      if(null == in)
         return null;
      if(!"gzip".equals(http.getContentEncoding()))
         return in;
      return new GZIPInputStream(http.getErrorStream());
   }
   
}
