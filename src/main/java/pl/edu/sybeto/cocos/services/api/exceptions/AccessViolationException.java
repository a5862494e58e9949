/*
 * Raised when the current user may not touch the requested object.
 */
package pl.edu.sybeto.cocos.services.api.exceptions;

public class AccessViolationException extends CocosException {

    private static final long serialVersionUID = 1L;

    public AccessViolationException(String message) {
        super(message);
    }
}
