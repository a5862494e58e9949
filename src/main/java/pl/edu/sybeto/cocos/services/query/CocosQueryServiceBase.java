/*
 * Shared base for query services that gives them the injected repositories and services plus two
 * helpers. One validates a query through a callable made for it. The other publishes a
 * status-change event deferred until the current transaction commits.
 */
package pl.edu.sybeto.cocos.services.query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import pl.edu.sybeto.cocos.services.api.CocosQueryExecutionService;
import pl.edu.sybeto.cocos.services.api.CocosUserService;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.events.CocosSimulationQueryStatusChangeEvent;
import pl.edu.sybeto.cocos.services.database.repositories.CocosSimulationRepository;
import pl.edu.sybeto.cocos.services.api.CocosQueryProcessorService;
import pl.edu.sybeto.cocos.services.query.executor.callable.CocosCallable;
import pl.edu.sybeto.cocos.services.query.executor.callable.CocosCallableFactory;

public abstract class CocosQueryServiceBase {
    @Autowired
    protected ApplicationEventPublisher eventPublisher;
    @Autowired
    protected CocosSimulationRepository simulationRepository;
    @Autowired
    protected CocosQueryProcessorService queryProcessor;
    @Autowired
    private CocosCallableFactory callableFactory;

    @Autowired
    protected CocosQueryExecutionService executionService;
    @Autowired
    protected CocosUserService userService;

    protected void validateQuery(CocosQuery cocosQuery) {
        // Validation is delegated to the callable that the factory builds for this query.
        CocosCallable callable = callableFactory.createCallable(cocosQuery);
        callable.validateQuery();
    }

    /**
     * query is final so the anonymous callback below can capture it.
     */
    protected void publishQueueChangeEvent(final CocosQuery query) {
        // Registering needs active transaction synchronization, so this must run inside a
        // transaction. The event fires only after a successful commit and never on rollback.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
            @Override
            public void afterCommit() {
                eventPublisher.publishEvent(new CocosSimulationQueryStatusChangeEvent(query));
            };
        });
    }
}
