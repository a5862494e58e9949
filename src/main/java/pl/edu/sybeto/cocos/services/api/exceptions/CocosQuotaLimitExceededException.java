/*
 * Raised when a write would exceed the user's storage quota.
 */
package pl.edu.sybeto.cocos.services.api.exceptions;

public class CocosQuotaLimitExceededException extends CocosException {

    private static final long serialVersionUID = 1L;

    public CocosQuotaLimitExceededException(String message) {
        super(message);
    }
}
