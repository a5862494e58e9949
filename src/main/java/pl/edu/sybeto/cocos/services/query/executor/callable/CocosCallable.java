package pl.edu.sybeto.cocos.services.query.executor.callable;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;

/**
 * Represents executable user query from cocos client point of view.
 * After callable is started it does following actions:
 * <ul>
 * <li>switches the remote database to the one of the query's simulation</li>
 * <li>run the final query on remote impala instance</li>
 * <li>process results and store the execution in {@link CocosQueryExecutionService}</li>
 * <ul/>
 * Please note that individual callables are usually wrapped with {@link Authenticated} annotation.
 */
public interface CocosCallable extends Callable<Void> {
	/**
	 * Validates query from cocos client point of view.
	 * Once all actions are finished it is expected that query was checked from semantic point of view - it's ready to be submitted.
	 */
	void validateQuery();
	

	/**
	 * Sets callback which will be executed once query is about to be executed.
	 * @param startedCallback callback to be executed before query is executed.
	 */
	void setStartedCallback(Consumer<CocosQuery> startedCallback);

}
