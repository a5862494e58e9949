/*
 * Event carrying the query just before it is submitted to an executor's thread pool for execution.
 */
package pl.edu.sybeto.cocos.services.query.events;

import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.events.CocosQueryEvent;

public class CocosQueryExecutionStartingEvent extends CocosQueryEvent {

    private static final long serialVersionUID = -5727999813461090118L;

    public CocosQueryExecutionStartingEvent(CocosQuery query) {
        super(query);
    }

}
