/*
 * File-operation exception carrying an ErrorType and the path involved. The typed constructors
 * build the message as "TYPE: path", for example "READING: /opt/x". The other constructors leave
 * both fields null.
 */
package br.com.ixvarix.printerproxy;

public class GppFileException extends GppException {
  private static final long serialVersionUID = 1L;

  private final ErrorType errorType;
  private final String path;

  /**
   * FileRepository raises NOT_A_FILE, READ_ACCESS, READING and WRITING.
   */
  public static enum ErrorType {
    NOT_A_FILE, //
    READ_ACCESS, //
    WRITE_ACCESS, //
    READING, //
    WRITING;
  }

  public GppFileException() {
    super();
    errorType = null;
    path = null;
  }

  public GppFileException(final ErrorType errorType, final String path) {
    // errorType must be non-null, since its name builds the message.
    super(errorType.name() + ": " + path);
    this.errorType = errorType;
    this.path = path;
  }

  public GppFileException(final ErrorType errorType, final String path, final Throwable cause) {
    super(errorType.name() + ": " + path, cause);
    this.errorType = errorType;
    this.path = path;
  }

  public GppFileException(final String message) {
    super(message);
    errorType = null;
    path = null;
  }

  public GppFileException(final Throwable cause) {
    super(cause);
    errorType = null;
    path = null;
  }

  public ErrorType getErrorType() {
    return errorType;
  }

  public String getPath() {
    return path;
  }
}
