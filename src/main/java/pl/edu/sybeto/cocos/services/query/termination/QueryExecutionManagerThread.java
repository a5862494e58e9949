/*
 * Watches one running query. It waits on the query's future for up to the configured number of
 * milliseconds; if that time runs out, it asks the query service to abort the query as SYSTEM and
 * then waits for the future to settle. Afterwards it reloads the query and publishes a
 * CocosQueryExecutionFinishedEvent. Each instance is a prototype bean built with its own query id,
 * timeout and future.
 */
package pl.edu.sybeto.cocos.services.query.termination;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Scope;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.CocosQueryService;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryAbortInitiator;
import pl.edu.sybeto.cocos.services.query.events.CocosQueryExecutionFinishedEvent;
import pl.edu.sybeto.cocos.services.user.security.Authenticated;

@Component
@Scope(value = "prototype")
public class QueryExecutionManagerThread {

    private static final Logger LOGGER = LoggerFactory.getLogger(QueryExecutionManagerThread.class);

    @Autowired
    private CocosQueryService queryService;

    @Autowired
    protected ApplicationEventPublisher eventPublisher;

    private final Long queryId;

    private final Long sleep;

    private final Future<Void> future;

    public QueryExecutionManagerThread(Long queryId, Long sleep, Future<Void> future) {
        this.queryId = queryId;
        // -1, or no timeout configured at all, means no timeout
        this.sleep = sleep == null || sleep.equals(-1L) ? Long.MAX_VALUE : sleep;
        this.future = future;
    }

    @Async
    @Authenticated
    public void run() {
        // An interrupt or a failed execution is only logged, so the finished event is still
        // published in both cases.
        try {
            waitTillFinished();
        } catch (InterruptedException e) {
            LOGGER.error("Unexpected error", e);
        } catch (ExecutionException e) {
            LOGGER.warn("Query finished with exception: ", e.getCause());
        }
        // Reloaded after the wait, so the event carries the query as stored after execution or
        // abort rather than its state at start.
        CocosQuery query = queryService.fetchQuery(queryId);
        eventPublisher.publishEvent(new CocosQueryExecutionFinishedEvent(query));
    }

    public void waitTillFinished() throws InterruptedException, ExecutionException {
        try {
            // With no timeout configured, sleep is Long.MAX_VALUE milliseconds, which in practice
            // waits until the query ends.
            future.get(sleep, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            try {
                // A failed abort is logged and the wait continues, so a failed abort still ends
                // with the finished event.
                queryService.abortQuery(queryId, CocosQueryAbortInitiator.SYSTEM);
            } catch (RuntimeException ex) {
                LOGGER.warn("Couldn't abort query", ex);
            }
            // Waits without a limit until the aborted execution really stops; an
            // ExecutionException raised here reaches run.
            future.get();
        }
    }
}
