/*
 * Chooses and builds the callable that will execute a stored query, picking the implementation
 * from the query's runtime type. Each call asks the Spring context for a new prototype bean and
 * passes the query as its constructor argument, so every execution gets its own instance, its own
 * query reference and its own started callback.
 */
package pl.edu.sybeto.cocos.services.query.executor.callable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserCreateTableQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserFileQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserStreamingQuery;
import pl.edu.sybeto.cocos.services.api.utils.HibernateProxyUtil;

/**
 * This factory should be used by clients who wish to create callable instances (all beans are prototype by design).
 */
@Component
public class CocosCallableFactory {
	@Autowired
	private ApplicationContext applicationContext;
	/**
	 * Creates new callable instance associated with a given query.
	 * NOTE: No authentication is done (callable execution is wrapped with full authentication).
	 * @param query query to be executed by returned callable.
	 * @return instance of callable to be submitted to underlying executor service.
	 */
	public CocosCallable createCallable(CocosQuery query) {
		// The instanceof checks below test the object returned here, not the reference passed in,
		// so they see the query's actual entity class.
		query = (CocosQuery) HibernateProxyUtil.initializeAndUnproxy(query);
		if (query instanceof CocosUserCreateTableQuery) {
			return applicationContext.getBean(CocosClientCreateTableCallable.class, query);
		} else if (query instanceof CocosUserFileQuery) {
			return applicationContext.getBean(CocosClientUserFileCallable.class, query);
		} else if (query instanceof CocosUserStreamingQuery) {
			return applicationContext.getBean(CocosClientUserStreamCallable.class, query);
		}
		// Any query that is not one of the three subtypes above runs as a plain result-mapping
		// query.
		return applicationContext.getBean(CocosClientSimpleCallable.class, query);
	}
}
