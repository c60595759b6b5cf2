package br.com.ixvarix.tinyhttp.restclient;

/**
 * The server could not be reached or did not answer.
 */
public class ClientRuntimeException extends RuntimeException
{
   private static final long serialVersionUID = 1L;

   /**
    * Unchecked, so Resource callers need no throws clause.
    */
   public ClientRuntimeException(String message, Throwable cause)
   { super(message, cause); }
}
