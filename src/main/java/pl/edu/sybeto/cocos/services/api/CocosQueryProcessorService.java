/*
 * Declares two operations, each turning a CocosQuery into a String result.
 */
package pl.edu.sybeto.cocos.services.api;

import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;

public interface CocosQueryProcessorService {
    String processQuery(CocosQuery userQuery);

    String processValidationQuery(CocosQuery userQuery);
}
