/*
 * Outcome of one run of a query.
 */
package pl.edu.sybeto.cocos.services.api.model.query;

public enum CocosQueryExecutionStatus {
    PENDING, SUCCESS, FAILURE, DELETED
}
