/*
 * Executions of queries as the older runner stores them.
 */
package pl.edu.sybeto.cocos.services.api;

import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecution;

/**
 * The services' component scan excludes classes named CocosQueryResultServiceImpl, so a class of
 * that name is not registered as a bean through the scan.
 */
public interface CocosQueryResultService {

    CocosQueryExecution getExecution(CocosQuery query);

    CocosQueryExecution saveExecution(CocosQueryExecution result);

    void removeResult(CocosQuery query);

    CocosQueryExecution startExecution(CocosQuery query);
}
