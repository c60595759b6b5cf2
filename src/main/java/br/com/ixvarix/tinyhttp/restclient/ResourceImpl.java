/*
 * Implements Resource over TinyHttpClient. Headers set through contentType, accept and header
 * collect in one map. Each get or post builds a new client from the URI and that map, applies the
 * optional timeouts, and lets a ResponseReader capture the answer. Every HTTP status, errors
 * included, comes back as a ClientResponse. Only a TinyHttpClientException or a malformed URL
 * becomes a ClientRuntimeException. The header map is kept by the instance and sent with every
 * later request.
 */
package br.com.ixvarix.tinyhttp.restclient;

import br.com.ixvarix.tinyhttp.httpclient.HttpClientConfig;
import br.com.ixvarix.tinyhttp.utils.Streams;
import br.com.ixvarix.update.http.TinyHttpClient;
import br.com.ixvarix.update.http.TinyHttpClientException;
import br.com.ixvarix.update.http.TinyHttpResponseHandler;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * {@link Resource} over {@link TinyHttpClient}.
 */
public class ResourceImpl implements Resource
{
   private final URI uri;
   private final HttpClientConfig config;
   private final JsonHelper jsonHelper;
   /**
    * Insertion order is kept. Setting the same name again replaces its value, so calling accept or
    * header twice for one name keeps only the last call.
    */
   private final Map<String, String> headers = new LinkedHashMap<>();

   /**
    * Without a config, the client keeps its own timeouts, and bodies are converted with a default
    * Gson.
    */
   public ResourceImpl(URI uri)
   { this(uri, null, new JsonHelper(new Gson())); }

   /**
    * A null config keeps the client's own timeouts.
    */
   public ResourceImpl(URI uri, HttpClientConfig config, JsonHelper jsonHelper)
   {
      this.uri = uri;
      this.config = config;
      this.jsonHelper = jsonHelper;
   }

   @Override
   public void contentType(String mediaType)
   { headers.put("Content-Type", mediaType); }

   @Override
   public void accept(String[] mediaTypes)
   { headers.put("Accept", String.join(",", mediaTypes)); }

   @Override
   public void header(String name, String... values)
   { headers.put(name, String.join(",", values)); }

   @Override
   public ClientResponse get()
   {
      ResponseReader reader = new ResponseReader();
      try
      { client().get(uri.toString(), null, reader); }
      catch(TinyHttpClientException e)
      { throw unreachable(e); }
      return reader.response;
   }

   @Override
   public ClientResponse post(Object entity)
   {
      // A String entity is sent as it is, and anything else is converted to JSON; the bytes are
      // always UTF-8. A null entity is not a String, so Gson turns it into the text null.
      String body = (entity instanceof String) ? (String)entity : jsonHelper.toJson(entity);
      ResponseReader reader = new ResponseReader();
      try
      { client().post(uri.toString(), null, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), reader); }
      catch(TinyHttpClientException e)
      { throw unreachable(e); }
      return reader.response;
   }

   private TinyHttpClient client()
   {
      try
      {
         // A new client is built per request, so headers changed between calls apply to the next
         // request.
         TinyHttpClient client = new TinyHttpClient(uri.toString(), headers);
         if(config != null)
            client.setTimeouts(config.getConnectTimeout(), config.getReadTimeout());
         return client;
      }
      catch(MalformedURLException e)
      { throw new ClientRuntimeException("URL inválida: " + uri, e); }
   }

   private ClientRuntimeException unreachable(TinyHttpClientException e)
   {
      // The wrapped cause is preferred when present, so the message reads "<uri>: <cause>" with
      // the underlying network error rather than the wrapper.
      Throwable cause = (e.getCause() != null) ? e.getCause() : e;
      return new ClientRuntimeException(uri + ": " + cause, cause);
   }

   /**
    * Keeps status, message and body; the body of an error status is read from the error stream.
    */
   private class ResponseReader extends TinyHttpResponseHandler
   {
      private ClientResponse response;

      @Override
      public void handle(int statusCode, HttpURLConnection connection) throws IOException
      {
         // For 4xx and 5xx the body is read from the error stream, because HttpURLConnection
         // throws when the input stream of an error response is read.
         String body = Streams.asString(TinyHttpClient.isErrorCode(statusCode)
            ? errorStream(connection) : inputStream(connection));
         response = new ClientResponse(statusCode, connection.getResponseMessage(), body, jsonHelper);
      }
   }
}
