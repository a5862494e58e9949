/*
 * Feeds queued queries to executors. On each pass it asks every registered executor in turn
 * whether it can take work. When one can, it fetches the next query matching that executor's
 * simulation and anonymity, publishes a starting event and hands the query over, so each executor
 * receives at most one query per pass.
 */
package pl.edu.sybeto.cocos.services.query.executor;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.CocosQueryService;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.query.events.CocosQueryExecutionStartingEvent;
import pl.edu.sybeto.cocos.services.user.security.Authenticated;

@Component
public class CocosQueryPoller {

    @Autowired
    private CocosQueryService queryService;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    private List<CocosQueryExecutor> queryExecutors;

    /**
     * fixedDelay counts 1000 ms from the end of the previous pass, so passes never overlap.
     */
    @Scheduled(fixedDelay = 1000)
    @Authenticated
    public void insertIntoQueue() {
        for (CocosQueryExecutor executor : queryExecutors) {
            if (executor.isReadyToAcceptQuery()) {
                Optional<CocosQuery> query = queryService.getNextQuery(executor.getSupportedSimulationId(), executor.isAnonymous());
                if (query.isPresent()) {
                    eventPublisher.publishEvent(new CocosQueryExecutionStartingEvent(query.get()));
                    executor.executeQuery(query.get());
                }
            }
        }
    }
}
