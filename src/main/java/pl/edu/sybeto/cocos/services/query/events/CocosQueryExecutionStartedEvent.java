/*
 * Event carrying the query whose execution has started, as distinct from the event published
 * before submission.
 */
package pl.edu.sybeto.cocos.services.query.events;

import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.events.CocosQueryEvent;

public class CocosQueryExecutionStartedEvent extends CocosQueryEvent {

    private static final long serialVersionUID = -5727999813461090118L;

    public CocosQueryExecutionStartedEvent(CocosQuery query) {
        super(query);
    }

}
