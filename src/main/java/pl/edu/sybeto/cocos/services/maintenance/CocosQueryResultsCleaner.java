/*
 * Removes stored results of executed user queries older than a configured number of days, but
 * keeps the query records. The constructor reads the age limit from the task configuration. The
 * base class supplies the trigger. Each scheduled run builds an inquiry, loads all matching
 * queries and calls performOperationOnQuery on each.
 */
package pl.edu.sybeto.cocos.services.maintenance;

import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.CocosQueryExecutionService;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserQuery;
import pl.edu.sybeto.cocos.services.database.repositories.CocosQueryRepository;
import pl.edu.sybeto.cocos.services.maintenance.specification.CocosQuerySpecification;
import pl.edu.sybeto.cocos.services.maintenance.specification.QueryInquiry;
import pl.edu.sybeto.cocos.services.user.security.Authenticated;

/**
 * CocosQueryResultsCleaner removes query results for executed user queries, that are older
 * than the configured number of days, but leaves the queries in the DB.
 */
@Component
@Scope("prototype")
public class CocosQueryResultsCleaner extends CocosSimulationMaintenanceTaskPerformer {

    /**
     * Query results, that are older than tresholdInDays will be removed.
     */
    private int tresholdInDays;

    /**
     * Repository used with a specification built from a QueryInquiry.
     */
    @Autowired
    private CocosQueryRepository queryRepository;

    /**
     * Used only to remove results, never the queries.
     */
    @Autowired
    private CocosQueryExecutionService executionService;

    /**
     * If tresholdInDays is missing, unboxing throws NullPointerException; if it is not an Integer,
     * the cast throws ClassCastException.
     */
    public CocosQueryResultsCleaner(CocosMaintenanceTasksConfiguration conf, Collection<String> simulationBusinessIds) {
        super(conf, simulationBusinessIds);
        tresholdInDays = (Integer) conf.getParam("tresholdInDays");
    }

    /**
     * Only the result is removed, so a query can be selected again on a later run.
     */
    public void performOperationOnQuery(CocosQuery query) {
        executionService.removeResult(query);
    }

    /**
     * The age limit is computed in long. For example, 7 days gives 7 × 86,400,000 = 604,800,000 ms
     * before now.
     */
    @Override
    @Authenticated
    public void run() {
        // Selects only CocosUserQuery results, restricted to EXECUTED status and this instance's
        // simulation ids.
        QueryInquiry inquiry = new QueryInquiry()
                .setType(CocosUserQuery.class)
                .setOlderThan(new DateTime().minus(tresholdInDays * MILIS_PER_DAY).toDate())
                .setSimulationBusinessIds(simulationBusinessIds)
                .setStatus(CocosQueryStatus.EXECUTED);

        CocosQuerySpecification spec = new CocosQuerySpecification(inquiry);
        // All matches are loaded at once before any result is removed.
        List<CocosQuery> queries = queryRepository.findAll(spec);

        // An exception from one query ends the loop for the remaining ones.
        for (CocosQuery query : queries) {
            performOperationOnQuery(query);
        }
    }
}
