/*
 * Published when a query's results were removed and it became OBSOLETE.
 */
package pl.edu.sybeto.cocos.services.api.model.query.events;

import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;

public class CocosSimulationQueryObsoletedEvent extends CocosQueryEvent {

    private static final long serialVersionUID = 1L;

    public CocosSimulationQueryObsoletedEvent(CocosQuery query) {
        super(query);
    }
}
