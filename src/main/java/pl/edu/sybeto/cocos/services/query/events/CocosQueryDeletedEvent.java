/*
 * Event for a deleted query: it only hands the query to CocosQueryEvent and adds a fixed
 * serialization id.
 */
package pl.edu.sybeto.cocos.services.query.events;

import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.events.CocosQueryEvent;

public class CocosQueryDeletedEvent extends CocosQueryEvent {
    private static final long serialVersionUID = -263265771684976711L;

    public CocosQueryDeletedEvent(CocosQuery query) {
        super(query);
    }

}
