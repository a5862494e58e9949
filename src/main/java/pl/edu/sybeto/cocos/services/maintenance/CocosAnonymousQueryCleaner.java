/*
 * Deletes executed anonymous queries older than a configured number of days, together with their
 * stored results, limited to the simulation ids this instance was built with. The constructor
 * reads the age limit from the task configuration. The base class supplies the trigger and the
 * query service. On each scheduled run, run builds an inquiry, loads every matching query through
 * the repository, and passes each one to performOperationOnQuery, which removes the result and
 * then the query.
 */
package pl.edu.sybeto.cocos.services.maintenance;

import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.CocosQueryExecutionService;
import pl.edu.sybeto.cocos.services.api.model.query.CocosAnonymousQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus;
import pl.edu.sybeto.cocos.services.database.repositories.CocosQueryRepository;
import pl.edu.sybeto.cocos.services.maintenance.specification.CocosQuerySpecification;
import pl.edu.sybeto.cocos.services.maintenance.specification.QueryInquiry;
import pl.edu.sybeto.cocos.services.user.security.Authenticated;

/**
 * CocosAnonymousQueryCleaner removes executed anonymous queries older than
 * the configured number of days from a DB, together with their results.
 */
@Component
@Scope("prototype")
public class CocosAnonymousQueryCleaner extends CocosSimulationMaintenanceTaskPerformer {

    /**
     * Queries, that are older than tresholdInDays will be removed.
     */
    private int tresholdInDays;

    /**
     * Repository used with a specification built from a QueryInquiry.
     */
    @Autowired
    private CocosQueryRepository queryRepository;

    /**
     * Removes the stored results of a query.
     */
    @Autowired
    private CocosQueryExecutionService executionService;

    /**
     * The base constructor builds the trigger from conf first. If the tresholdInDays parameter is
     * missing, unboxing it throws NullPointerException; if it is not an Integer, the cast throws
     * ClassCastException.
     */
    public CocosAnonymousQueryCleaner(CocosMaintenanceTasksConfiguration conf, Collection<String> simulationBusinessIds) {
        super(conf, simulationBusinessIds);
        this.tresholdInDays = (Integer) conf.getParam("tresholdInDays");
    }

    /**
     * The result is removed through the query object first, and only then is the query record
     * deleted by its id.
     */
    public void performOperationOnQuery(CocosQuery query) {
        executionService.removeResult(query);
        queryService.removeQuery(query.getId());
    }

    /**
     * The age limit is an int times a long constant, so it is computed in long. For example, 30
     * days gives 30 × 86,400,000 = 2,592,000,000 ms, with no int overflow.
     */
    @Override
    @Authenticated
    public void run() {
        QueryInquiry inquiry = new QueryInquiry()
                .setType(CocosAnonymousQuery.class)
                .setOlderThan(new DateTime().minus(tresholdInDays * MILIS_PER_DAY).toDate())
                .setSimulationBusinessIds(simulationBusinessIds)
                .setStatus(CocosQueryStatus.EXECUTED);

        CocosQuerySpecification spec = new CocosQuerySpecification(inquiry);
        // All matching queries are loaded before any is removed.
        List<CocosQuery> queries = queryRepository.findAll(spec);

        // Queries are handled one at a time, and an exception from one ends the run for the rest.
        for (CocosQuery query : queries) {
            performOperationOnQuery(query);
        }
    }
}
