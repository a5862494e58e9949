/*
 * Waits a fixed number of milliseconds and then aborts one query with SYSTEM as initiator. Called
 * through its Spring bean, run executes on another thread, so the caller only holds the returned
 * future.
 */
package pl.edu.sybeto.cocos.services.query.termination;

import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.CocosQueryService;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryAbortInitiator;
import pl.edu.sybeto.cocos.services.user.security.Authenticated;

/**
 * Prototype scope gives each request its own instance with its own query id and delay.
 */
@Component
@Scope(ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
public class QueryTerminatorThread {

    @Autowired
    private CocosQueryService queryService;
    private final Long queryId;
    private final Long sleep;

    public QueryTerminatorThread(Long queryId, Long sleep) {
        this.queryId = queryId;
        this.sleep = sleep;
    }


    @Async
    @Authenticated
    public Future<?> run() {
        try {
            Thread.sleep(sleep);
            queryService.abortQuery(queryId, CocosQueryAbortInitiator.SYSTEM);
        } catch (InterruptedException e) {
            // An interrupted wait skips the abort entirely.
            return null;
        }
        return null;
    }

}
