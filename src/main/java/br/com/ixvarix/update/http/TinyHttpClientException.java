/*
 * Unchecked exception that TinyHttpClient wraps around failures raised while a request runs, so
 * callers need no throws clause; each constructor passes its arguments straight to
 * RuntimeException.
 */
package br.com.ixvarix.update.http;

public class TinyHttpClientException extends RuntimeException
{

   private static final long serialVersionUID = 1L;
   
   public TinyHttpClientException()
   { super(); }

   public TinyHttpClientException(String message, Throwable cause, 
      boolean enableSuppression, boolean writableStackTrace)
   { super(message, cause, enableSuppression, writableStackTrace); }

   public TinyHttpClientException(String message, Throwable cause)
   { super(message, cause); }

   public TinyHttpClientException(String message)
   { super(message); }

   public TinyHttpClientException(Throwable cause)
   { super(cause); }
   
}
