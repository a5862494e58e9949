/*
 * Stores query executions and their result rows through the repositories, inside transactions.
 * startExecution creates an execution as PENDING, and addExecution later saves it with its end
 * time and duration. removeResult marks it DELETED, empties its rows and metadata, and announces
 * the deletion. Pages of result rows are cached per execution id and page request, and any removal
 * clears the whole cache.
 */
package pl.edu.sybeto.cocos.services.query;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.edu.sybeto.cocos.services.api.CocosQueryExecutionService;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecution;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecutionStatus;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryResultRow;
import pl.edu.sybeto.cocos.services.database.repositories.CocosQueryExecutionRepository;
import pl.edu.sybeto.cocos.services.database.repositories.CocosQueryResultRowRepository;
import pl.edu.sybeto.cocos.services.query.events.CocosQueryResultsDeletedEvent;

@Service
@Transactional
public class CocosQueryExecutionServiceImpl implements CocosQueryExecutionService {

	@Autowired
	private CocosQueryExecutionRepository queryExecutionRepository;

	@Autowired
	private CocosQueryResultRowRepository queryResultRowRepository;

	@Autowired
	private ApplicationEventPublisher eventPublisher;

	/**
	 * The key joins the execution id and the page request, so each page of each execution is
	 * cached separately.
	 */
	@Cacheable(value = "queryResults", key = "{#queryExecution.id, #request}")
	public Page<CocosQueryResultRow> getResultRows(CocosQueryExecution queryExecution, Pageable request) {
		return queryResultRowRepository.findByQueryResult(queryExecution, request);
	}

	@Override
	public CocosQueryExecution getExecution(CocosQuery query) {
		return queryExecutionRepository.findByQuery(query);
	}

	@Override
	public CocosQueryExecution addExecution(CocosQueryExecution result) {

		CocosQueryExecution execution = queryExecutionRepository.saveAndFlush(result);
		// The start date must already be set. The duration is the difference in milliseconds: a
		// start at 1000 and an end at 4500 give 3500.
		execution.setExecutionEndDate(new Date());
		execution.setExecutionTime(execution.getExecutionEndDate().getTime() - execution.getExecutionStartDate().getTime());
		// Returns the saved entity, which holds the end-time fields even when the argument was
		// detached and saving merged it into a new instance.
		return execution;
	}

	@Override
	@CacheEvict(value = "queryResults", allEntries = true)
	public void removeResult(CocosQuery query) {
		// An execution must exist for the query, because the lookup result is used without a
		// check.
		CocosQueryExecution queryResult = queryExecutionRepository.findByQuery(query);
		queryResult.setStatus(CocosQueryExecutionStatus.DELETED);
		queryResult.getRows().clear();
		queryResult.setMetadata(null);
		queryExecutionRepository.saveAndFlush(queryResult);
		eventPublisher.publishEvent(new CocosQueryResultsDeletedEvent(query));
	}

	@Override
	public CocosQueryExecution startExecution(CocosQuery query) {
		CocosQueryExecution execution = new CocosQueryExecution();
		execution.setQuery(query);
		execution.setStatus(CocosQueryExecutionStatus.PENDING);
		return queryExecutionRepository.saveAndFlush(execution);
	}

}
