package br.com.ixvarix.tinyhttp.restclient;

/**
 * A REST resource at one URI. Headers set here go with every request; an error status is answered
 * as a response, and only a server that cannot be reached throws {@link ClientRuntimeException}.
 */
public interface Resource
{
   void contentType(String mediaType);

   void accept(String[] mediaTypes);

   /**
    * In ResourceImpl a later call for the same name replaces the earlier value.
    */
   void header(String name, String... values);

   ClientResponse get();

   /**
    * A String goes as it is; any other entity goes as JSON.
    */
   ClientResponse post(Object entity);
}
