/*
 * Base of the services' unchecked exceptions.
 */
package pl.edu.sybeto.cocos.services.api.exceptions;

/**
 * Extends RuntimeException, so this class and every subclass are unchecked and service methods
 * need no throws clause for them.
 */
public class CocosException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CocosException(String message) {
        super(message);
    }

    public CocosException(Throwable cause) {
        super(cause);
    }

    public CocosException(String message, Throwable cause) {
        super(message, cause);
    }
}
