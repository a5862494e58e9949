/*
 * Raised when a user table is not found for its owner.
 */
package pl.edu.sybeto.cocos.services.api.exceptions;

public class CocosTableNotFoundException extends CocosException {

    private static final long serialVersionUID = 1L;

    public CocosTableNotFoundException(String tableName, Long userId) {
        super("Table " + tableName + " not found for user " + userId);
    }
}
