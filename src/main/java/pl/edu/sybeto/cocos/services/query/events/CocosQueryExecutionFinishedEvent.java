/*
 * Event carrying the query that has finished execution, for listeners that react to the end of a
 * run.
 */
package pl.edu.sybeto.cocos.services.query.events;

import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.events.CocosQueryEvent;

public class CocosQueryExecutionFinishedEvent extends CocosQueryEvent {

    private static final long serialVersionUID = -5727999813461090118L;

    public CocosQueryExecutionFinishedEvent(CocosQuery query) {
        super(query);
    }

}
