/*
 * Sends GET and POST requests through HttpURLConnection to paths resolved against one base URL,
 * applying timeouts and headers the same way on each call. Each request method opens a connection,
 * sets the default headers and then the per-call headers, and connects. It then writes any body,
 * reads the status and hands the still-open connection to an optional TinyHttpResponseHandler. The
 * connection is disconnected in a finally block. Exceptions raised in that sequence are rethrown
 * wrapped in the unchecked TinyHttpClientException, and static helpers classify 4xx/5xx codes and
 * read a stream fully into a String.
 */
package br.com.ixvarix.update.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class TinyHttpClient 
{
   private static final int CONNECT_TIMEOUT = 30 * 1000;
   private static final int READ_TIMEOUT = 30 * 1000;
   /**
    * Shared by the byte copy in post and the char reads in asString.
    */
   private static final int BUFF_SIZE = 4098;
   
   private URL contexto;
   /**
    * The map reference is kept as given, so later changes to it affect later requests.
    */
   private Map<String, String> defaultHeaders;
   private int connectTimeout = CONNECT_TIMEOUT;
   private int readTimeout = READ_TIMEOUT;
   
   // Supplies proxy credentials from the <protocol>.proxyUser/.proxyPassword system properties
   static
   { Authenticator.setDefault(new TinyHttpProxyAuthenticator()); }
   
   public TinyHttpClient(String host, Map<String, String> defaultHeaders) 
      throws MalformedURLException
   { 
      this.contexto = new URL(host);
      this.defaultHeaders = defaultHeaders; }

   /**
    * Milliseconds; both default to 30 s.
    */
   public void setTimeouts(int connectTimeout, int readTimeout)
   {
      // Applies to requests started after this call; HttpURLConnection treats zero as no timeout
      // and rejects negative values.
      this.connectTimeout = connectTimeout;
      this.readTimeout = readTimeout;
   }
   
   /**
    * Returns the status code; a handler must read the body inside handle, because the connection
    * is disconnected as soon as this method returns.
    */
   public int get(String path, Map<String, String> headers, 
      TinyHttpResponseHandler responseHandler)
   {
      HttpURLConnection con = null;
      try
      {
         con = (HttpURLConnection)new URL(contexto, path).openConnection();
         con.setRequestMethod("GET");
         con.setDoInput(true);
         con.setConnectTimeout(connectTimeout);
         con.setReadTimeout(readTimeout);
         fillHeaders(con, this.defaultHeaders);
         // Applied after the defaults, so a per-call header with the same name replaces the
         // default value.
         fillHeaders(con, headers);
         con.connect();
         // 4xx and 5xx statuses are returned normally here, and only I/O failures reach the catch.
         int status = con.getResponseCode();
         if(responseHandler != null)
            responseHandler.handle(status, con);
         return status;
      }
      catch(Exception e)
      { throw new TinyHttpClientException("Erro executando GET", e); }
      finally
      { if(con != null) con.disconnect(); }
   }
   
   /**
    * Copies data into the request body until end of stream; data is not closed here, so the caller
    * still owns it.
    */
   public int post(String path, Map<String, String> headers, InputStream data, 
      TinyHttpResponseHandler responseHandler)
   {
      if(path == null)
         throw new IllegalArgumentException("path?");
      if(data == null)
         throw new IllegalArgumentException("data?");
      HttpURLConnection con = null;
      try
      {
         con = (HttpURLConnection)new URL(contexto, path).openConnection();
         con.setRequestMethod("POST");
         con.setDoInput(true);
         con.setDoOutput(true);
         con.setConnectTimeout(connectTimeout);
         con.setReadTimeout(readTimeout);
         fillHeaders(con, this.defaultHeaders);
         fillHeaders(con, headers);
         con.connect();
         // Without a fixed-length or chunked streaming mode, HttpURLConnection buffers the whole
         // body in memory and sends it when the response code is requested.
         OutputStream out = con.getOutputStream();
         byte[] buff = new byte[BUFF_SIZE];
         int lidos = 0;
         while((lidos = data.read(buff)) != -1)
            out.write(buff, 0, lidos);
         out.flush();
         int status = con.getResponseCode();
         if(responseHandler != null)
            responseHandler.handle(status, con);
         return status;
      }
      catch(Exception e)
      { throw new TinyHttpClientException("Erro executando GET", e); }
      finally
      { if(con != null) con.disconnect(); }
   }
   
   /**
    * Lets postHandler write the body itself on the connected connection before the status is read.
    */
   public int post(String path, Map<String, String> headers, TinyHttpPostHandler postHandler, 
      TinyHttpResponseHandler responseHandler)
   {
      if(path == null)
         throw new IllegalArgumentException("path?");
      if(postHandler == null)
         throw new IllegalArgumentException("postHandler?");
      HttpURLConnection con = null;
      try
      {
         con = (HttpURLConnection)new URL(contexto, path).openConnection();
         con.setRequestMethod("POST");
         con.setDoInput(true);
         con.setDoOutput(true);
         con.setConnectTimeout(connectTimeout);
         con.setReadTimeout(readTimeout);
         fillHeaders(con, this.defaultHeaders);
         fillHeaders(con, headers);
         con.connect();
         postHandler.handle(con);
         int status = con.getResponseCode();
         if(responseHandler != null)
            responseHandler.handle(status, con);
         return status;
      }
      catch(Exception e)
      { throw new TinyHttpClientException("Erro executando GET", e); }
      finally
      { if(con != null) con.disconnect(); }
   }
   
   private void fillHeaders(HttpURLConnection con, Map<String, String> headers)
   {
      // A null map adds nothing, and a null value is sent as an empty header value.
      if(headers != null)
      {
         for(Map.Entry<String, String> entry: headers.entrySet())
         {
            String value = entry.getValue();
            con.setRequestProperty(entry.getKey(), (value != null) ? value : "");
         }
      }
   }
   
   public final class HttpHeaders
   {
      private HttpHeaders() {}
      public static final String USER_AGENT = "User-Agent";
      public static final String ACCEPT = "Accept";
      public static final String ACCEPT_ENCODING = "Accept-Encoding";
      public static final String ACCEPT_LANGUAGE = "Accept-Language";
      public static final String CONTENT_TYPE = "Content-Type";
      public static final String COOKIE = "Cookie";
   }
   
   public static final class ContentType
   {
      private ContentType() {}
      public static final String JSON = "application/json";
      public static final String TEXT = "text/plain";
      public static final String HTML = "text/html";
      public static final String OCTET_STREAM = "application/octet-stream";
      public static final String GZIP = "application/x-gzip";
      public static final String JAVASCRIPT = "text/javascript";
   }
   
   /**
    * Integer division groups codes by hundreds: 404 / 100 = 4 gives true, 302 / 100 = 3 gives
    * false, and -1 (no valid HTTP response) gives 0 and false.
    */
   public static boolean isErrorCode(int statusCode) 
   { 
      switch(statusCode / 100) 
      { 
         case 4 : 
         case 5 : return true; 
      } 
      return false; 
   }
   
   /**
    * Returns null for a null stream; decodes with the platform default charset, and
    * try-with-resources closes the stream when done.
    */
   public static String asString(InputStream in) throws IOException
   {
      if(null == in)
         return null;
      try(InputStreamReader reader = new InputStreamReader(in);)
      {
         StringBuilder content = new StringBuilder();
         char[] buff = new char[BUFF_SIZE];
         int lidos = reader.read(buff);
         while(lidos > -1)
         {
            content.append(buff, 0, lidos);
            lidos = reader.read(buff);
         }
         return content.toString();
      }
   }
}
