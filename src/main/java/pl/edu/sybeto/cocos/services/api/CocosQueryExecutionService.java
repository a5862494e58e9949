/*
 * Executions of queries: starting, storing, reading rows page by page and removing results.
 */
package pl.edu.sybeto.cocos.services.api;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecution;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryResultRow;

/**
 * Result rows are read from an execution one page at a time through the Pageable. An execution is
 * looked up, added or started from its CocosQuery.
 */
public interface CocosQueryExecutionService {

    Page<CocosQueryResultRow> getResultRows(CocosQueryExecution queryExecution, Pageable request);

    CocosQueryExecution getExecution(CocosQuery query);

    CocosQueryExecution addExecution(CocosQueryExecution result);

    void removeResult(CocosQuery query);

    CocosQueryExecution startExecution(CocosQuery query);
}
