/*
 * Raised on an internal failure of a service.
 */
package pl.edu.sybeto.cocos.services.api.exceptions;

public class CocosInternalServiceException extends CocosException {

    private static final long serialVersionUID = 1L;

    public CocosInternalServiceException(String message) {
        super(message);
    }

    public CocosInternalServiceException(Throwable cause) {
        super(cause);
    }
}
