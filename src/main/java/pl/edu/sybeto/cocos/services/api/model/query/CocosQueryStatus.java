/*
 * Life cycle of a query, from the queue to its end or removal.
 */
package pl.edu.sybeto.cocos.services.api.model.query;

public enum CocosQueryStatus {
    QUEUED, STARTING, EXECUTING, ABORTING, ABORTED, EXECUTED, CANCELLED, OBSOLETE, DELETED;

    /**
     * Every status but DELETED.
     */
    public static final CocosQueryStatus[] NOT_DELETED_QUERY_STATUSES = {
        QUEUED, STARTING, EXECUTING, ABORTING, ABORTED, EXECUTED, CANCELLED, OBSOLETE
    };
}
