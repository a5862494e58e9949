/*
 * Raised when a query result file cannot be built.
 */
package pl.edu.sybeto.cocos.services.api.exceptions;

public class CocosBuildQueryResultFileException extends CocosException {

    private static final long serialVersionUID = 1L;

    public CocosBuildQueryResultFileException(Throwable cause) {
        super(cause);
    }
}
