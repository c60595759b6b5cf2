/*
 * Contract for serializable error codes: an identifier, a message template and the template
 * formatted with arguments.
 */
package br.com.ixvarix.printerproxy;

import java.io.Serializable;

public interface GppErrorCode extends Serializable {
  String messageTemplate();

  String message(Object... args);

  String code();
}
