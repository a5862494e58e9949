/*
 * Runs the processed user query and maps its full result set into the execution record through
 * CocosImpalaResultsMapper.
 */
package pl.edu.sybeto.cocos.services.query.executor.callable;

import com.cloudera.beeswax.api.QueryHandle;
import com.cloudera.beeswax.api.ResultsMetadata;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecution;
import pl.edu.sybeto.cocos.services.api.CocosQueryProcessorService;

@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class CocosClientSimpleCallable extends CocosClientCallableBase<CocosQuery> {
	@Autowired
	private CocosQueryProcessorService queryProcessor;


	public CocosClientSimpleCallable(CocosQuery query) {
		super(query);
	}

	@Override
	protected String getQueryString() {
		return queryProcessor.processQuery(query);
	}

	@Override
	protected String getValidationQueryString() {
		// This separately processed form is what validateQuery in the base class explains.
		return queryProcessor.processValidationQuery(query);
	}

	@Override
	protected CocosQueryExecution processResults(CocosQueryExecution result, QueryHandle handle) {
		// Metadata is read before the rows, and all rows are fetched into one list in memory
		// before mapping.
		ResultsMetadata metadata = databaseClient.getMetadata(handle);
		List<List<String>> results = databaseClient.getData(handle);
		return resultsetExtractor.map(result, metadata, results);
	}

}
