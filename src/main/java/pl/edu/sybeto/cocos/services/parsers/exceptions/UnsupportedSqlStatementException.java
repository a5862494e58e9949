package pl.edu.sybeto.cocos.services.parsers.exceptions;

import pl.edu.sybeto.cocos.services.api.exceptions.SqlProcessingException;

/**
 * Exception thrown when unsupported SQL statement will be detected in query
 * 
 */
public class UnsupportedSqlStatementException extends SqlProcessingException {
	/**
	 * Fixed so serialized instances stay compatible while the class shape is unchanged.
	 */
	private static final long serialVersionUID = 4338105566764425655L;

	/**
	 * The message carries the text of the rejected statement or node.
	 */
	public UnsupportedSqlStatementException(String message) {
		super(message);
	}
}
