package br.com.ixvarix.printerproxy.custom.clients.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Define a prioridade na ordem de busca dos clientes customizados.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Priority {

  /**
   * Lower values sort first in the client set; two enabled clients with equal values compare as
   * equal, so the set keeps only one of them.
   */
  int value();

  /**
   * When false, the client is skipped during discovery and is never instantiated.
   */
  boolean enabled() default true;

}
