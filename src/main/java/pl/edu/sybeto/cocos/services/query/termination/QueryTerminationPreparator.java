package pl.edu.sybeto.cocos.services.query.termination;

import java.util.concurrent.Future;

import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;

/**
 * Prepares an optional delayed abort for a query.
 */
public interface QueryTerminationPreparator {

    /**
     * Registers query for termination
     *
     * @param query query to terminate
     */
    Future<?> registerTerminator(CocosQuery query);
}
