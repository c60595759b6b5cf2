package br.com.ixvarix.tinyhttp.restclient;

import com.google.gson.Gson;

/**
 * Converts request and response bodies with the given Gson.
 */
public class JsonHelper
{
   /**
    * One Gson can be shared across threads. toJson(null) gives the text "null".
    */
   private final Gson gson;

   public JsonHelper(Gson gson)
   { this.gson = gson; }

   public String toJson(Object entity)
   { return gson.toJson(entity); }

   public <T> T fromJson(String json, Class<T> type)
   { return gson.fromJson(json, type); }
}
