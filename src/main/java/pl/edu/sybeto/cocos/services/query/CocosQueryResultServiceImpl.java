/*
 * Transactional Spring service that keeps each query's execution record and result rows in their
 * repositories. startExecution creates a PENDING record before a run, saveExecution stores its
 * final state, and getExecution and getResultRows read it back. removeResult marks the record
 * DELETED, drops its rows and announces the deletion with an event.
 */
package pl.edu.sybeto.cocos.services.query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.edu.sybeto.cocos.services.api.CocosQueryResultService;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecution;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecutionStatus;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryResultRow;
import pl.edu.sybeto.cocos.services.database.repositories.CocosQueryExecutionRepository;
import pl.edu.sybeto.cocos.services.database.repositories.CocosQueryResultRowRepository;
import pl.edu.sybeto.cocos.services.query.events.CocosQueryResultsDeletedEvent;

@Service
@Transactional
public class CocosQueryResultServiceImpl implements CocosQueryResultService {

    @Autowired
    private CocosQueryExecutionRepository queryExecutionRepository;

    @Autowired
    private CocosQueryResultRowRepository queryResultRowRepository;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    public Page<CocosQueryResultRow> getResultRows(CocosQueryExecution queryExecution, Pageable request) {
        return queryResultRowRepository.findByQueryResult(queryExecution, request);
    }

    @Override
    public CocosQueryExecution getExecution(CocosQuery query) {
        return queryExecutionRepository.findByQuery(query);
    }

    @Override
    public CocosQueryExecution saveExecution(CocosQueryExecution result) {
        return queryExecutionRepository.save(result);
    }

    @Override
    public void removeResult(CocosQuery query) {
        // Expects the query to already have an execution record; the status is changed on the
        // loaded entity without an explicit save call.
        CocosQueryExecution queryResult = queryExecutionRepository.findByQuery(query);
        queryResult.setStatus(CocosQueryExecutionStatus.DELETED);
        queryResultRowRepository.removeByQueryResult(queryResult);
        // The event goes out only after the rows have been removed, so listeners react to a
        // completed deletion.
        eventPublisher.publishEvent(new CocosQueryResultsDeletedEvent(query));
    }

    @Override
    public CocosQueryExecution startExecution(CocosQuery query) {
        CocosQueryExecution execution = new CocosQueryExecution();
        execution.setQuery(query);
        execution.setStatus(CocosQueryExecutionStatus.PENDING);

        // saveAndFlush writes the insert at once, so the record can be found by getExecution, for
        // example by the executing-query terminator, while the query is still running.
        return queryExecutionRepository.saveAndFlush(execution);
    }
}
