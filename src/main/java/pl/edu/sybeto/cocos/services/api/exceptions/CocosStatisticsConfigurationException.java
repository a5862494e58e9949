/*
 * Raised when a report column or grouping is not configured.
 */
package pl.edu.sybeto.cocos.services.api.exceptions;

public class CocosStatisticsConfigurationException extends CocosException {

    private static final long serialVersionUID = 1L;

    public CocosStatisticsConfigurationException(String message) {
        super(message);
    }
}
