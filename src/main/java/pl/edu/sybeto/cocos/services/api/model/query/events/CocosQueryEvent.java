/*
 * Base of the application events about a query; the query is the event's source.
 */
package pl.edu.sybeto.cocos.services.api.model.query.events;

import org.springframework.context.ApplicationEvent;

import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;

public abstract class CocosQueryEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    public CocosQueryEvent(CocosQuery query) {
        super(query);
    }

    @Override
    public CocosQuery getSource() {
        return (CocosQuery) super.getSource();
    }
}
