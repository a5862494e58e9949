/*
 * Raised when a simulation already runs as many queries as its limit allows.
 */
package pl.edu.sybeto.cocos.services.api.exceptions;

public class CocosConcurrencyLimitException extends CocosException {

    private static final long serialVersionUID = 1L;

    public CocosConcurrencyLimitException(int limit) {
        super("Concurrent queries limit reached: " + limit);
    }
}
