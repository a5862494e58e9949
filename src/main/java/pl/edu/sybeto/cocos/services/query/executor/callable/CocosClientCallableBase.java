/*
 * Drives the common lifecycle of running a query against Impala, while subclasses supply the SQL
 * text and the way results are consumed. validateQuery only switches to the simulation's database
 * and asks for an EXPLAIN of the validation SQL. call() switches database, runs the real SQL,
 * hands the open handle to processResults and records the outcome through
 * CocosQueryExecutionService. The query entity is shared with subclasses, and this class writes
 * the Impala query id, log context and final status into it.
 */
package pl.edu.sybeto.cocos.services.query.executor.callable;

import com.cloudera.beeswax.api.QueryExplanation;
import com.cloudera.beeswax.api.QueryHandle;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.transaction.annotation.Transactional;

import pl.edu.sybeto.cocos.services.api.CocosQueryExecutionService;
import pl.edu.sybeto.cocos.services.api.CocosQueryService;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecution;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecutionStatus;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus;
import pl.edu.sybeto.cocos.services.database.impala.ImpalaDatabaseClient;
import pl.edu.sybeto.cocos.services.query.events.CocosQueryExecutionStartedEvent;
import pl.edu.sybeto.cocos.services.query.executor.CocosImpalaResultsMapper;
import pl.edu.sybeto.cocos.services.user.security.Authenticated;

public abstract class CocosClientCallableBase<T extends CocosQuery> implements CocosCallable {
	protected final static Logger LOGGER = LoggerFactory.getLogger(CocosClientCallableBase.class);

	@Autowired
	protected CocosQueryExecutionService executionService;
	@Autowired
	protected CocosQueryService queryService;
	
	@Autowired
	protected ApplicationEventPublisher eventPublisher;
	@Autowired
	protected ImpalaDatabaseClient databaseClient;
	@Autowired 
	protected CocosImpalaResultsMapper resultsetExtractor;
	@Value("${cocos.impala.databasePrefix}")
	protected String databasePrefix;
	/**
	 * Optional; stays null unless set, and call() then skips it.
	 */
	private Consumer<CocosQuery> startedCallback;

	protected final T query;

	public CocosClientCallableBase(T query) {
		this.query = query;
	}
	
	
	@Override
	@Transactional(transactionManager = "impalaTransactionManager")
	public void validateQuery() {
		switchDatabase();
		explainQuery(getValidationQueryString());
	}


	protected void explainQuery(String queryString) {
		QueryExplanation explanation = databaseClient.executeExplain(queryString);
		String explanationText = explanation.getTextual();
		LOGGER.debug(explanationText);
	}


	protected void switchDatabase() {
		QueryHandle handle = null;
		try {
			// With a prefix of p_ and a simulation business id of 7 the statement becomes USE
			// p_7;.
			String databaseName = databasePrefix + query.getSimulation().getBusinessId();
			handle = databaseClient.executeQuery("USE "+ databaseName +";");
			// The response is fetched before the handle is closed; the finally block also runs
			// when executeQuery fails and handle is still null.
			databaseClient.getData(handle);
		} finally {
			databaseClient.closeQueryQuietly(handle);
		}
	}
	
	@Override
	@Authenticated
	@Transactional(transactionManager = "impalaTransactionManager")
	public Void call() {
		// The callback sees the query before any execution record exists or any database work
		// starts.
		if (startedCallback != null) {
			startedCallback.accept(query);
		}
		CocosQueryExecution result = executionService.startExecution(query);
		QueryHandle handle = null;
		try {
			switchDatabase();
	        preQuery();
			handle = databaseClient.executeQuery(getQueryString());
			query.setQueryId(handle.getId());
			query.setQueryLogContext(handle.getLog_context());
			eventPublisher.publishEvent(new CocosQueryExecutionStartedEvent(query));
			result = processResults(result, handle);
			postQuery(result);
		} catch (Throwable e) {// NOSONAR - we want to catch every single runtime exception here (and there are plenty...)
			LOGGER.warn("User query execution failed: ", e);
			result.setStatus(CocosQueryExecutionStatus.FAILURE);
			result.setFailureMessage(e.getLocalizedMessage());
			handleError(e);
			return null; //NOSONAR
		} finally {
			databaseClient.closeQueryQuietly(handle);
	        result = executionService.addExecution(result);
	        query.setStatus(CocosQueryStatus.EXECUTED);
		}
		return null;
	}
	
	protected abstract String getQueryString();
	protected abstract String getValidationQueryString();

	protected abstract CocosQueryExecution processResults(CocosQueryExecution result, QueryHandle handle);

	protected void preQuery() {
		// no pre-query logic defined by default
	}
	
	protected void handleError(Throwable e) {
		// no error handling by default
		
	}

	/**
	 * Only this sets SUCCESS, so overrides call it after their own steps.
	 */
	protected void postQuery(CocosQueryExecution result) {
		result.setStatus(CocosQueryExecutionStatus.SUCCESS);
	}
	@Override
	public void setStartedCallback(Consumer<CocosQuery> startedCallback) {
		this.startedCallback = startedCallback;
	}

}
