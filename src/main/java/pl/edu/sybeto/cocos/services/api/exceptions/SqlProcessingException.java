/*
 * Raised when an SQL text cannot be parsed or is not allowed.
 */
package pl.edu.sybeto.cocos.services.api.exceptions;

public class SqlProcessingException extends CocosException {

    private static final long serialVersionUID = 1L;

    public SqlProcessingException(String message) {
        super(message);
    }
}
