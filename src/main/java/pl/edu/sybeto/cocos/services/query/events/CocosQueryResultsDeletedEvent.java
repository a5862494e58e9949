/*
 * Event carrying the query whose stored results have been deleted, for listeners that clean up
 * after that removal.
 */
package pl.edu.sybeto.cocos.services.query.events;

import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.events.CocosQueryEvent;

public class CocosQueryResultsDeletedEvent extends CocosQueryEvent {

    private static final long serialVersionUID = -3699531220674177626L;

    public CocosQueryResultsDeletedEvent(CocosQuery query) {
        super(query);
    }

}
