/*
 * Raised when a user already owns as many tables as the limit allows.
 */
package pl.edu.sybeto.cocos.services.api.exceptions;

public class CocosTableLimitException extends CocosException {

    private static final long serialVersionUID = 1L;

    public CocosTableLimitException(int limit) {
        super("Tables limit reached: " + limit);
    }
}
