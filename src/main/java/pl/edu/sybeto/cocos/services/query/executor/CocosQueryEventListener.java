/*
 * Keeps one CocosQueryExecutor per executor business id and lets the matching executor pull queued
 * queries when a queue change event arrives. The map is filled once at startup from the
 * configuration provider and is only read afterwards by the asynchronous handler. Events for one
 * executor are handled one at a time by locking on that executor. On shutdown, running queries are
 * aborted first and only then are the executors stopped.
 */
package pl.edu.sybeto.cocos.services.query.executor;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.CocosQueryService;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryAbortInitiator;
import pl.edu.sybeto.cocos.services.api.model.query.events.CocosSimulationQueryQueueChangeEvent;
import pl.edu.sybeto.cocos.services.query.executor.config.CocosExecutorConfigurationBase;
import pl.edu.sybeto.cocos.services.query.executor.config.CocosExecutorConfigurationProvider;
import pl.edu.sybeto.cocos.services.query.executor.config.CocosExecutorConfigurationReference;
import pl.edu.sybeto.cocos.services.user.security.Authenticated;

@Component
public class CocosQueryEventListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(CocosQueryEventListener.class);
    @Autowired
    private CocosExecutorConfigurationProvider configurationProvider;
    @Autowired
    private CocosQueryService queryService;
    @Autowired
    private ApplicationContext context;

    /**
     * Keyed by configuration business id, the same value events carry as executor id; it is
     * written only in initialize.
     */
    private Map<String, CocosQueryExecutor> executors = new HashMap<>();

    @EventListener
    @Authenticated
    @Async
    public void onQueryChangeEvent(CocosSimulationQueryQueueChangeEvent event) {
        CocosQueryExecutor executor = executors.get(event.getSource().getExecutorId());
        // Locking on the executor makes concurrent asynchronous events for it wait, so two
        // handlers do not drain its queue at the same time.
        synchronized(executor) {
            // The five statuses before QUEUED trigger no work; QUEUED drains only when the
            // executor has capacity, and any other status drains unconditionally.
            switch (event.getSource().getStatus()) {
                case ABORTING:
                case EXECUTING:
                case OBSOLETE:
                case DELETED:
                case STARTING:
                    return;
                case QUEUED:
                    if(!executor.isAvailable()) {
                        return;
                    }
                    // available executor: fall through and drain the queue
                default:
                    while (executor.executeNextQuery());
            }
        }

    }

    @PostConstruct
    public void initialize() {
        // Reference entries get no executor, so with the static provider the 'small_user'
        // reference cannot replace the 'small_user' executor under the same key.
        for(CocosExecutorConfigurationBase config : configurationProvider.getConfigurations().keySet()) {
            if(config instanceof CocosExecutorConfigurationReference) {
                continue;
            }
            CocosQueryExecutor executor = context.getBean(CocosQueryExecutor.class, config);
            executors.put(executor.getConfiguration().getBusinessId(), executor);
        }
    }

    @PreDestroy
    public void cleanup() {
        // Abort failures are logged and skipped, so one failing query neither blocks the other
        // aborts nor the stopping of executors.
        for(CocosQuery query : queryService.getRunningQueries()) {
            try {
                queryService.abortQuery(query.getId(), CocosQueryAbortInitiator.SYSTEM);
            } catch (RuntimeException e) {
                LOGGER.warn("Unexpected error received while aborting query", e);
            }
        }
        for (CocosQueryExecutor executor : executors.values()) {
            executor.stop();
        }
    }
}
