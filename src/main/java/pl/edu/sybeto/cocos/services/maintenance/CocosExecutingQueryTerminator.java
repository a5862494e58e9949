/*
 * Aborts queries that have been executing for too long. performTask walks the simulation's current
 * queue and skips anything not EXECUTING as well as every user create-table query. For each
 * remaining query it looks up the execution record and aborts the query when the time since its
 * start exceeds the limit that getThreshold picks for that query.
 */
package pl.edu.sybeto.cocos.services.maintenance;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

import pl.edu.sybeto.cocos.services.api.CocosQueryResultService;
import pl.edu.sybeto.cocos.services.api.CocosQueryService;
import pl.edu.sybeto.cocos.services.api.model.query.CocosAnonymousQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecution;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserCreateTableQuery;
import pl.edu.sybeto.cocos.services.user.security.Authenticated;

public class CocosExecutingQueryTerminator extends CocosSimulationMaintenanceTaskPerformer {

	@Autowired
	private CocosQueryService cocosQueryService;

	@Autowired
	private CocosQueryResultService cocosQueryResultService;

	private int anonymousThreshold;

	private int threshold;

	@Override
	@Authenticated
	public void performTask() {
		List<CocosQuery> queries = cocosQueryService.getCurrentQueue(getSimulationId());
		for (CocosQuery query : queries) {
			if (query.getStatus().equals(CocosQueryStatus.EXECUTING) && !(query instanceof CocosUserCreateTableQuery)) {
				CocosQueryExecution execution = cocosQueryResultService.getExecution(query);
				// The elapsed time is in milliseconds, so the thresholds are compared as
				// milliseconds: with threshold 60000, a query started 61 s ago (61000 > 60000) is
				// aborted, while one started exactly 60 s ago is not.
				if ((new Date().getTime() - execution.getExecutionStartDate().getTime()) > getThreshold(query)) {
					cocosQueryService.abortQuery(query.getId());
				}
			}
		}
	}

	/**
	 * Anonymous queries get their own limit; every other query type uses the general one.
	 */
	private long getThreshold(CocosQuery query) {
		if (query instanceof CocosAnonymousQuery) {
			return anonymousThreshold;
		}
		return threshold;
	}

	public void setAnonymousThreshold(int anonymousThreshold) {
		this.anonymousThreshold = anonymousThreshold;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}
}
