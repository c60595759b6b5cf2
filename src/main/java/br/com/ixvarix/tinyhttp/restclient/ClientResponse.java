package br.com.ixvarix.tinyhttp.restclient;

/**
 * Status, status message and body of one HTTP answer.
 */
public class ClientResponse
{
   private final int statusCode;
   private final String message;
   private final String body;
   /**
    * Kept so getEntity(Class) parses with the same Gson as the request; a null body parses to
    * null.
    */
   private final JsonHelper jsonHelper;

   /**
    * Package-private: only this package builds responses.
    */
   ClientResponse(int statusCode, String message, String body, JsonHelper jsonHelper)
   {
      this.statusCode = statusCode;
      this.message = message;
      this.body = body;
      this.jsonHelper = jsonHelper;
   }

   public int getStatusCode()
   { return statusCode; }

   public String getMessage()
   { return message; }

   /**
    * The body as a String; null when there was none.
    */
   public Object getEntity()
   { return body; }

   /**
    * The body read as JSON into the given type.
    */
   public <T> T getEntity(Class<T> type)
   { return jsonHelper.fromJson(body, type); }
}
