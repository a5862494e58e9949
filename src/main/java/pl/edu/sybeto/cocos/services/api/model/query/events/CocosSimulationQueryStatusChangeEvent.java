/*
 * Published when a query's status has changed and was committed.
 */
package pl.edu.sybeto.cocos.services.api.model.query.events;

import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;

public class CocosSimulationQueryStatusChangeEvent extends CocosQueryEvent {

    private static final long serialVersionUID = 1L;

    public CocosSimulationQueryStatusChangeEvent(CocosQuery query) {
        super(query);
    }
}
