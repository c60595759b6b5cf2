/*
 * Unchecked exception that the update code throws for failures it does not report as a null
 * result, such as an invalid update host URL or a missing MD5 algorithm. Each constructor passes
 * its arguments straight to RuntimeException.
 */
package br.com.ixvarix.update;

public class GtiUpdateException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public GtiUpdateException() {
    }

    public GtiUpdateException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public GtiUpdateException(String message, Throwable cause) {
        super(message, cause);
    }

    public GtiUpdateException(String message) {
        super(message);
    }

    public GtiUpdateException(Throwable cause) {
        super(cause);
    }

}
