/*
 * Raised when a query cannot be executed or handled.
 */
package pl.edu.sybeto.cocos.services.api.exceptions;

public class CocosQueryErrorException extends CocosException {

    private static final long serialVersionUID = 1L;

    public CocosQueryErrorException(String message) {
        super(message);
    }

    /**
     * With only a cause, the message becomes the cause's toString, or null if the cause is null.
     */
    public CocosQueryErrorException(Throwable cause) {
        super(cause);
    }

    /**
     * Keeps a readable message together with the underlying failure, so the cause's stack trace
     * stays attached when the error is logged.
     */
    public CocosQueryErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
