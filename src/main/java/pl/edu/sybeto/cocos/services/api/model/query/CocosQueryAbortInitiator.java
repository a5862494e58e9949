/*
 * Who asked for a query to be aborted.
 */
package pl.edu.sybeto.cocos.services.api.model.query;

public enum CocosQueryAbortInitiator {
    USER, ADMIN, SYSTEM, QUOTA
}
