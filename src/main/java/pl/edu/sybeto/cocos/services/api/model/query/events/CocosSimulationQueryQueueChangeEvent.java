/*
 * Published when a simulation's queue has changed.
 */
package pl.edu.sybeto.cocos.services.api.model.query.events;

import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;

/**
 * Carries the query whose simulation queue changed; listeners get it back, already typed as
 * CocosQuery, through the inherited getSource.
 */
public class CocosSimulationQueryQueueChangeEvent extends CocosQueryEvent {

    private static final long serialVersionUID = 1L;

    public CocosSimulationQueryQueueChangeEvent(CocosQuery query) {
        super(query);
    }
}
