package br.com.ixvarix.tinyhttp.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class Streams
{
   private Streams() {}

   /**
    * Reads the stream to its end as UTF-8 text, without closing it; null for a null stream.
    */
   public static String asString(InputStream in) throws IOException
   {
      if(in == null)
         return null;
      // readAllBytes blocks until the end of the stream. Malformed UTF-8 becomes replacement
      // characters rather than an exception.
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
   }
}
