/*
 * Template for maintenance tasks that act on a simulation's finished queries: performTask, run
 * under @Authenticated, fetches the finished queries for getSimulationId() and passes each one, in
 * list order, to the subclass's performOperationOnQuery. The day threshold is only stored here for
 * subclasses to read.
 */
package pl.edu.sybeto.cocos.services.maintenance;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

import pl.edu.sybeto.cocos.services.api.CocosQueryService;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.user.security.Authenticated;

public abstract class AbstractCocosSimulationQueryMaintenencePerformer extends CocosSimulationMaintenanceTaskPerformer {

    @Autowired
    protected CocosQueryService queryService;

    protected int tresholdInDays;

    @Override
    @Authenticated
    public void performTask() {
        List<CocosQuery> queries = queryService.getFinishedQueries(getSimulationId());

        for (CocosQuery query : queries) {
            performOperationOnQuery(query);
        }
    }

    public abstract void performOperationOnQuery(CocosQuery query);

    public void setTresholdInDays(int tresholdInDays) {
        this.tresholdInDays = tresholdInDays;
    }
}
