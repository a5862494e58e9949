/*
 * Raised when an anonymous session holds its maximum number of live queries.
 */
package pl.edu.sybeto.cocos.services.api.exceptions;

public class CocosMaxAnonymousQueriesException extends CocosException {

    private static final long serialVersionUID = 1L;

    public CocosMaxAnonymousQueriesException(int limit) {
        super("Anonymous queries limit reached: " + limit);
    }
}
