/*
 * Lets a listener receive the CocosQuery it reads or updates during a walk.
 */
package pl.edu.sybeto.cocos.services.parsers;

import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;

public interface QueryAwareListener {
    void setQuery(CocosQuery query);
}
